/*
 * Models a cashier shift's payment slip: the store, cashier and machine, the shift start time, a
 * status, the deposit bank and slip images. The fields are independent and accessors do no
 * conversion.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

import java.util.Date;
import java.util.List;

/**
 * 缴款单（收银班次）
 */
public class GoodsShiftCycle extends DataEntity {

	private static final long serialVersionUID = 1L;
	/** ID */
	private String id;
	/** 门店ID */
	private String salesdepartId;
	/** 收银员ID */
	private String cashierId;
	/** 收银员名称 */
	private String cashier;
	/** 机器号 */
	private String machineId;
	/** 班次开始时间 */
	private Date beginTime;
	/** 状态 0:未提交 1:待审核 */
	private String status;
	/** 缴款银行 */
	private String bankId;
	/** 缴款单图片，';'分隔 */
	private String imgInfo;
	/** 缴款单图片地址 */
	private List<String> imgInfoList;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSalesdepartId() {
		return salesdepartId;
	}
	public void setSalesdepartId(String salesdepartId) {
		this.salesdepartId = salesdepartId;
	}
	public String getCashierId() {
		return cashierId;
	}
	public void setCashierId(String cashierId) {
		this.cashierId = cashierId;
	}
	public String getCashier() {
		return cashier;
	}
	public void setCashier(String cashier) {
		this.cashier = cashier;
	}
	public String getMachineId() {
		return machineId;
	}
	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}
	/**
	 * The Date is stored by reference, so later changes to the passed object also change this
	 * value.
	 */
	public Date getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}
	/**
	 * Status is a String code, "0" not yet submitted and "1" awaiting review per the field
	 * comment; no other values are checked.
	 */
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getBankId() {
		return bankId;
	}
	public void setBankId(String bankId) {
		this.bankId = bankId;
	}
	/**
	 * imgInfo holds image entries joined by ';' while imgInfoList holds image addresses. Neither
	 * setter updates the other, so code that changes one must set the other itself.
	 */
	public String getImgInfo() {
		return imgInfo;
	}
	public void setImgInfo(String imgInfo) {
		this.imgInfo = imgInfo;
	}
	public List<String> getImgInfoList() {
		return imgInfoList;
	}
	public void setImgInfoList(List<String> imgInfoList) {
		this.imgInfoList = imgInfoList;
	}
}
