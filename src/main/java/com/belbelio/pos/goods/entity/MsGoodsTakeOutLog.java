/*
 * Records one change made to a take-out order, tied to that order by takeOutId. It stores the
 * change type, the member and the operator who made it, the time, and before and after values for
 * the delivery address, receiver name and receiver phone. It extends DataEntity, adds no behaviour
 * of its own, and exposes each private field through a getter and setter with no checks.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * description:领货单日志的（ms_goods_take_out_log）实体对象
 */

public class MsGoodsTakeOutLog extends DataEntity {
    private String id;			// 领货单日志ID
    private String takeOutId;			// 领货单ID
    /**
     * logType is a plain string, and the class does not limit it to the kinds listed in the
     * comment. Which old and new pairs hold values depends entirely on the code that builds the
     * entry.
     */
    private String logType;			// 领货单日志类型：取消、修改地址、修改收货人信息
    private String operateMemberId;			// 操作会员ID
    private String operatorId;			// 操作经手人ID
    /**
     * The getter and setter pass the same Date reference through, so changing that Date object
     * after setting it also changes the stored operate time.
     */
    private Date operateDate;			// 操作经手日期
    /**
     * Each old and new pair is set separately, so an address change can leave the name and phone
     * pairs null. Readers should check each pair before comparing its two values.
     */
    private String oldWholeAdress;			// 之前的完整收货地址
    private String newWholeAdress;			//之后改完的完整收货地址
    private String oldReceivePersonName;			// 之前的收货人姓名
    private String newReceivePersonName;			// 之后改完的收货人姓名
    private String oldReceivePersonMoblie;			// 之前收货人电话
    private String newReceivePersonMoblie;			// 之后改完的收货人电话

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTakeOutId() {
		return takeOutId;
	}

	public void setTakeOutId(String takeOutId) {
		this.takeOutId = takeOutId;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getOperateMemberId() {
		return operateMemberId;
	}

	public void setOperateMemberId(String operateMemberId) {
		this.operateMemberId = operateMemberId;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public Date getOperateDate() {
		return operateDate;
	}

	public void setOperateDate(Date operateDate) {
		this.operateDate = operateDate;
	}

	public String getOldWholeAdress() {
		return oldWholeAdress;
	}

	public void setOldWholeAdress(String oldWholeAdress) {
		this.oldWholeAdress = oldWholeAdress;
	}

	public String getNewWholeAdress() {
		return newWholeAdress;
	}

	public void setNewWholeAdress(String newWholeAdress) {
		this.newWholeAdress = newWholeAdress;
	}

	public String getOldReceivePersonName() {
		return oldReceivePersonName;
	}

	public void setOldReceivePersonName(String oldReceivePersonName) {
		this.oldReceivePersonName = oldReceivePersonName;
	}

	public String getNewReceivePersonName() {
		return newReceivePersonName;
	}

	public void setNewReceivePersonName(String newReceivePersonName) {
		this.newReceivePersonName = newReceivePersonName;
	}

	public String getOldReceivePersonMoblie() {
		return oldReceivePersonMoblie;
	}

	public void setOldReceivePersonMoblie(String oldReceivePersonMoblie) {
		this.oldReceivePersonMoblie = oldReceivePersonMoblie;
	}

	public String getNewReceivePersonMoblie() {
		return newReceivePersonMoblie;
	}

	public void setNewReceivePersonMoblie(String newReceivePersonMoblie) {
		this.newReceivePersonMoblie = newReceivePersonMoblie;
	}
	
}
