/*
 * Mutable record of a credit repayment: member mobile, repayment id, shop, amount and date, the
 * payment ids, type, way and transaction reference, the credit order it belongs to, and the amount
 * still repayable. Fields are added to DataEntity with plain accessors; remarks is redeclared here
 * and its getter and setter override the inherited ones.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

public class CreditOrderRepaymentFail extends DataEntity {

    private static final long serialVersionUID = -8234893450638173586L;


    /**
     * Money amounts are Long while balance is a String, so converting between them is left to
     * callers.
     */
    private String mobile;
    private String repaymentId;
    private String repaymentShopName;
    private Long repaymentMoney;
    private Date repaymentDate;
    private String cashierName;
    private String guideName;
    /**
     * salesShopName and repaymentShopName are separate fields, so a repayment can record a
     * different shop from the sale.
     */
    private String salesId;
    private String salesShopName;
    private String remarks;
    /**
     * payId, onlinePayId and oriTrxid are three separate identifiers; none is derived from another
     * here.
     */
    private String payId;
    private String payType;
    private String payWay;
    private String oriTrxid;
    private String balance;
    private String onlinePayId;
    private String guideId;
    /**
     * creditOrderId and creditOrderBillId are stored independently; the class does not check that
     * they agree with each other or with salesId.
     */
    private String creditOrderId;
    private String creditOrderBillId;
    /**
     * repayableMoney is stored, not derived from repaymentMoney: setting repaymentMoney to 50
     * leaves a repayableMoney of 80 at 80.
     */
    private Long repayableMoney;

    public Long getRepayableMoney() {
        return repayableMoney;
    }

    public void setRepayableMoney(Long repayableMoney) {
        this.repayableMoney = repayableMoney;
    }

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    public String getCreditOrderId() {
        return creditOrderId;
    }

    public void setCreditOrderId(String creditOrderId) {
        this.creditOrderId = creditOrderId;
    }

    public String getCreditOrderBillId() {
        return creditOrderBillId;
    }

    public void setCreditOrderBillId(String creditOrderBillId) {
        this.creditOrderBillId = creditOrderBillId;
    }

    public String getOnlinePayId() {
        return onlinePayId;
    }

    public void setOnlinePayId(String onlinePayId) {
        this.onlinePayId = onlinePayId;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPayWay() {
        return payWay;
    }

    public void setPayWay(String payWay) {
        this.payWay = payWay;
    }

    public String getOriTrxid() {
        return oriTrxid;
    }

    public void setOriTrxid(String oriTrxid) {
        this.oriTrxid = oriTrxid;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRepaymentId() {
        return repaymentId;
    }

    public void setRepaymentId(String repaymentId) {
        this.repaymentId = repaymentId;
    }

    public String getRepaymentShopName() {
        return repaymentShopName;
    }

    public void setRepaymentShopName(String repaymentShopName) {
        this.repaymentShopName = repaymentShopName;
    }

    /**
     * Returns the held Date object itself, so mutating it changes this record.
     */
    public Date getRepaymentDate() {
        return repaymentDate;
    }

    public void setRepaymentDate(Date repaymentDate) {
        this.repaymentDate = repaymentDate;
    }

    public Long getRepaymentMoney() {
        return repaymentMoney;
    }

    public void setRepaymentMoney(Long repaymentMoney) {
        this.repaymentMoney = repaymentMoney;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public String getSalesShopName() {
        return salesShopName;
    }

    public void setSalesShopName(String salesShopName) {
        this.salesShopName = salesShopName;
    }

    public String getCashierName() {
        return cashierName;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

    public String getGuideName() {
        return guideName;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    /**
     * Overriding the inherited accessors makes remarks read and write this class's own field, so a
     * value set through this class is what getRemarks returns.
     */
    @Override
    public String getRemarks() {
        return remarks;
    }

    @Override
    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
