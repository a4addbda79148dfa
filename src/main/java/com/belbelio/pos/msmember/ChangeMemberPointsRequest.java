/*
 * Mutable request bean for a change to a member's points. It carries who and where the change
 * comes from (operator, office, mobile, channel, cashier, guide), what it relates to (entity,
 * bill, original sale, refund type) and the amounts as BigDecimal. Each field has a plain getter
 * and setter with no checks, so any field may be null and callers fill only what a given request
 * needs.
 */
package com.belbelio.pos.msmember;

import java.io.Serializable;
import java.math.BigDecimal;

public class ChangeMemberPointsRequest implements Serializable {

	private String no;
	private String opr;
	private String officeId;
	private String mobile;
	private String channel;
	private String pointExchangeId;
	private String entityId;
	private String entityType;
	/**
	 * BigDecimal keeps the amount exact; the bean never compares or combines it with pointMoney,
	 * so any relation between the two is left to callers.
	 */
	private BigDecimal remainPointAmount;
	private String billId;
	private String billType;

	/**
	 * Only exField3 and exField4 exist here; the class gives them no meaning and just stores
	 * whatever string is set.
	 */
	private String  exField3;
    private String  exField4;
	private String  remarks;
	/**
	 * oriSalesNo and refundType are stored independently; nothing here requires one when the other
	 * is set.
	 */
	private String oriSalesNo;
	private String refundType;
	private String cashier;
	private BigDecimal pointMoney;
	private String guideNo;

    /**
     * Accessors below are straight reads and writes of their field; none trims, converts or
     * validates, so a value set is returned unchanged.
     */
    public String getGuideNo() {
        return guideNo;
    }

    public void setGuideNo(String guideNo) {
        this.guideNo = guideNo;
    }

	public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public BigDecimal getPointMoney() {
        return pointMoney;
    }

    public void setPointMoney(BigDecimal pointMoney) {
        this.pointMoney = pointMoney;
    }

    public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}
	
	public String getOpr() {
		return opr;
	}

	public void setOpr(String opr) {
		this.opr = opr;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getPointExchangeId() {
		return pointExchangeId;
	}

	public void setPointExchangeId(String pointExchangeId) {
		this.pointExchangeId = pointExchangeId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public BigDecimal getRemainPointAmount() {
		return remainPointAmount;
	}

	public void setRemainPointAmount(BigDecimal remainPointAmount) {
		this.remainPointAmount = remainPointAmount;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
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

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getOriSalesNo() {
		return oriSalesNo;
	}

	public void setOriSalesNo(String oriSalesNo) {
		this.oriSalesNo = oriSalesNo;
	}

	public String getRefundType() {
		return refundType;
	}

	public void setRefundType(String refundType) {
		this.refundType = refundType;
	}
}
