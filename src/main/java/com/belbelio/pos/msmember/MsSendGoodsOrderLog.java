/*
 * Records one change to a distribution order, identified by sendNo. It keeps the dispatcher and
 * the status before and after the change, a free-text description and seven extension fields. Each
 * accessor reads or assigns one field with no checks, so nothing here requires before and after
 * values to differ or ties sendNo to an existing order.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

public class MsSendGoodsOrderLog extends DataEntity {
	//配货单编号
	private String sendNo;
	//操作前配货员
	private String beforeSendUserId;
	//操作后配货员
	private String afterSendUserId;
	//操作前状态
	private String beforeStatus;
	//操作后的状态
	private String afterStatus;
	//描述
	private String describeDetail;
	//扩展字段1
	private String exField1;
	//扩展字段2
	private String exField2;
	//扩展字段3
	private String exField3;
	//扩展字段4
	private String exField4;
	//扩展字段5
	private String exField5;
	/**
	 * exField6 and exField7 carry no label, unlike exField1 to exField5; only their own getters
	 * and setters touch them.
	 */
	private String exField6;
	private String exField7;
	
	
	public String getSendNo() {
		return sendNo;
	}
	public void setSendNo(String sendNo) {
		this.sendNo = sendNo;
	}
	public String getBeforeSendUserId() {
		return beforeSendUserId;
	}
	public void setBeforeSendUserId(String beforeSendUserId) {
		this.beforeSendUserId = beforeSendUserId;
	}
	public String getAfterSendUserId() {
		return afterSendUserId;
	}
	public void setAfterSendUserId(String afterSendUserId) {
		this.afterSendUserId = afterSendUserId;
	}
	/**
	 * Status values are plain strings; this log stores whatever transition it is given and
	 * enforces no allowed sequence.
	 */
	public String getBeforeStatus() {
		return beforeStatus;
	}
	public void setBeforeStatus(String beforeStatus) {
		this.beforeStatus = beforeStatus;
	}
	public String getAfterStatus() {
		return afterStatus;
	}
	public void setAfterStatus(String afterStatus) {
		this.afterStatus = afterStatus;
	}
	public String getDescribeDetail() {
		return describeDetail;
	}
	public void setDescribeDetail(String describeDetail) {
		this.describeDetail = describeDetail;
	}
	public String getExField1() {
		return exField1;
	}
	public void setExField1(String exField1) {
		this.exField1 = exField1;
	}
	public String getExField2() {
		return exField2;
	}
	public void setExField2(String exField2) {
		this.exField2 = exField2;
	}
	public String getExField3() {
		return exField3;
	}
	public void setExField3(String exField3) {
		this.exField3 = exField3;
	}
	public String getExField4() {
		return exField4;
	}
	public void setExField4(String exField4) {
		this.exField4 = exField4;
	}
	public String getExField5() {
		return exField5;
	}
	public void setExField5(String exField5) {
		this.exField5 = exField5;
	}
	public String getExField6() {
		return exField6;
	}
	public void setExField6(String exField6) {
		this.exField6 = exField6;
	}
	public String getExField7() {
		return exField7;
	}
	public void setExField7(String exField7) {
		this.exField7 = exField7;
	}
}
