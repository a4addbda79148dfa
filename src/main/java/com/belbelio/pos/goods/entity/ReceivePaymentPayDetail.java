/*
 * Records one payment drawn against a received-payment balance. It ties a retail order, the
 * receipt row, a pay record, the department, the POS machine, the member and the cashier together.
 * It also keeps the balance before the payment, the amount paid and the balance after it. It is a
 * plain bean with direct accessors, so nothing here checks that the three amounts agree.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * Refers to its receipt row only by the receivePaymentId string and holds no object reference, so
 * loading that row is left to callers.
 */
public class ReceivePaymentPayDetail extends DataEntity{
    /**
     * 主键id
     *
     */
    private String id;
    /**
     * 零售订单ID
     */
    private String salesId;
    /**
     * 收款表ID
     */
    private String receivePaymentId;
    /**
     * 支付表ID
     */
    private String payId;

    /**
     *预售部门id
     */
    private String salesdepartId;

    /**
     *POS机器id
     */
    private String machineId;

    /**
     *会员编号
     */
    private String memberId;

    /**
     * 支付时间
     */
    private Date payDate;
    /**
     * 当前额度金额
     */
    private Long beforeMoney;
    /**
     * 支付金额
     */
    private Long payMoney;
    /**
     * 支付后额度
     */
    private Long afterMoney;
    /**
     * 收银员
     */
    private String cashier;
    /**
     * 支付状态
     */
    private String payStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public String getReceivePaymentId() {
        return receivePaymentId;
    }

    public void setReceivePaymentId(String receivePaymentId) {
        this.receivePaymentId = receivePaymentId;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getSalesdepartId() {
        return salesdepartId;
    }

    public void setSalesdepartId(String salesdepartId) {
        this.salesdepartId = salesdepartId;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    /**
     * Boxed and null until set, like every amount in this class.
     */
    public Long getBeforeMoney() {
        return beforeMoney;
    }

    public void setBeforeMoney(Long beforeMoney) {
        this.beforeMoney = beforeMoney;
    }

    public Long getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(Long payMoney) {
        this.payMoney = payMoney;
    }

    public Long getAfterMoney() {
        return afterMoney;
    }

    /**
     * Going by the field comments, a balance of 500 with a payment of 200 would leave 300 here,
     * but the setter stores whatever value the caller passes.
     */
    public void setAfterMoney(Long afterMoney) {
        this.afterMoney = afterMoney;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    /**
     * A free-form String; unlike ReceivePaymentDef, no allowed values are listed for this flag.
     */
    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }
}
