/*
 * Holds one received payment for a pre-sales shop: the request serial number, the amount received,
 * the refund and settlement amounts, three status flags and the used and unused parts of the
 * balance. Every accessor reads or writes its own field directly, with no checks or derived
 * values. Nothing here ties receiveMoney, useMoney, afterMoney and the settlement amounts
 * together, so code that changes one amount must set the related ones itself. The matching
 * per-payment rows are ReceivePaymentPayDetail objects, which point back here only by id.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * No equals, hashCode or toString is declared here, unlike the Lombok entity beside it, so those
 * come from DataEntity or Object.
 */
public class ReceivePaymentDef extends DataEntity {

    private String id;
    /**
     * 支付请求原流水号
     */
    private String requestSn;
    /**
     * 预售公司ID
     */
    private String shopId;
    /**
     * 接收时间
     */
    private Date receiveTime ;
    /**
     * 接收总金额
     */
    private Long receiveMoney ;
    /**
     * 退货时金额
     */
    private Long refundMoney ;
    /**
     * 退货时入账金额
     */
    private Long refundInMoney ;
    /**
     * 预售公司收入金额（入账金额）
     */
    private Long settlementMoney ;
    /**
     *  剩余入账金额（退货且入账后减少，不会减少入账总金额）
     */
    private Long surplusSettlementMoney ;
    /**
     * 退货状态（0:未退货,1：已退货）
     */
    private String refundStatus ;
    /**
     * 接收状态(0:未接收金额,1:已接收金额)
     */
    private String receiveStatus ;
    /**
     * 支付状态(0:未使用，1：已使用)
     */
    private String payStatus ;
    /**
     * 已使用金额
     */
    private Long useMoney;
    /**
     * 未使用金额
     */
    private Long afterMoney;

    private String channelOrderNo;

    private String orgTransNo;

    /**
     *付款人电话
     */
    private String memberMobile;

    private String shopInfo;

    public String getShopInfo() {
        return shopInfo;
    }

    public void setShopInfo(String shopInfo) {
        this.shopInfo = shopInfo;
    }

    public String getChannelOrderNo() {
        return channelOrderNo;
    }

    public void setChannelOrderNo(String channelOrderNo) {
        this.channelOrderNo = channelOrderNo;
    }

    public String getOrgTransNo() {
        return orgTransNo;
    }

    public void setOrgTransNo(String orgTransNo) {
        this.orgTransNo = orgTransNo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRequestSn() {
        return requestSn;
    }

    public void setRequestSn(String requestSn) {
        this.requestSn = requestSn;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }

    /**
     * Returns the stored boxed value, which is null until set, so arithmetic on it must check for
     * null before unboxing or it throws NullPointerException.
     */
    public Long getReceiveMoney() {
        return receiveMoney;
    }

    public void setReceiveMoney(Long receiveMoney) {
        this.receiveMoney = receiveMoney;
    }

    public Long getRefundMoney() {
        return refundMoney;
    }

    public void setRefundMoney(Long refundMoney) {
        this.refundMoney = refundMoney;
    }

    public Long getRefundInMoney() {
        return refundInMoney;
    }

    public void setRefundInMoney(Long refundInMoney) {
        this.refundInMoney = refundInMoney;
    }

    public Long getSettlementMoney() {
        return settlementMoney;
    }

    public void setSettlementMoney(Long settlementMoney) {
        this.settlementMoney = settlementMoney;
    }

    public Long getSurplusSettlementMoney() {
        return surplusSettlementMoney;
    }

    /**
     * Stored as given; nothing here lowers it when refundInMoney is set, so the caller keeps the
     * two in step.
     */
    public void setSurplusSettlementMoney(Long surplusSettlementMoney) {
        this.surplusSettlementMoney = surplusSettlementMoney;
    }

    public String getRefundStatus() {
        return refundStatus;
    }

    /**
     * Status flags are plain Strings, so any value is accepted, not only the "0" and "1" named on
     * the field; compare them with equals, not ==.
     */
    public void setRefundStatus(String refundStatus) {
        this.refundStatus = refundStatus;
    }

    public String getReceiveStatus() {
        return receiveStatus;
    }

    public void setReceiveStatus(String receiveStatus) {
        this.receiveStatus = receiveStatus;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public Long getUseMoney() {
        return useMoney;
    }

    /**
     * Setting the used amount does not change afterMoney, so a caller recording a spend has to
     * update both.
     */
    public void setUseMoney(Long useMoney) {
        this.useMoney = useMoney;
    }

    public Long getAfterMoney() {
        return afterMoney;
    }

    /**
     * As an example of keeping the balance consistent, if receiveMoney is 1000 and useMoney
     * becomes 300, the caller would pass 700 here; this setter stores whatever it is given.
     */
    public void setAfterMoney(Long afterMoney) {
        this.afterMoney = afterMoney;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }
}
