/*
 * Serializable record of points withdrawn against a sale. It links the sale, the member, the two
 * stores and the guide to the points used and the money paid out. It does not extend DataEntity.
 * Its amounts are BigDecimal, not the long money-scale units MsMemberUtils works with, so values
 * passed between the two need converting.
 */
package com.belbelio.pos.msmember.vo;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 积分提现记录
 */
public class GoodsSalesPointWithdrawRecordVo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id; // 提现记录id
    private String salesId; // 销售单号
    /**
     * fastjson writes and reads salesDate with the pattern yyyy-MM-dd HH:mm:ss.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date salesDate; // 销售时间
    /**
     * Two separate store IDs are kept, so a withdrawal can be recorded at a store other than the
     * one that made the sale.
     */
    private String officeId; // 提现门店
    private String salesdepartId; // 销售门店
    /**
     * realPay is the sale's paid amount and is stored alongside the withdrawal; it is not derived
     * from the points here.
     */
    private BigDecimal realPay; // 销售单实付金额
    private String memberId; // 会员id
    /**
     * number holds the points and exchangeMoney the money they became. exchangeRatio is kept only
     * as a String and is never applied to them in this class.
     */
    private BigDecimal number; // 提现积分
    private BigDecimal exchangeMoney; // 提现金额
    private String exchangeRatio; // 积分提现比例
    /**
     * withdrawType and payWay are free strings whose allowed values are not defined here.
     */
    private String withdrawType; // 提现类型
    private String payWay; // 支付方式
    private String withdrawGuideId; // 提现导购
    private String info; // 说明
    /**
     * withdrawDate uses the same fastjson date pattern as salesDate.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date withdrawDate; // 提现时间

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

    public Date getSalesDate() {
        return salesDate;
    }

    public void setSalesDate(Date salesDate) {
        this.salesDate = salesDate;
    }

    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    public String getSalesdepartId() {
        return salesdepartId;
    }

    public void setSalesdepartId(String salesdepartId) {
        this.salesdepartId = salesdepartId;
    }

    public BigDecimal getRealPay() {
        return realPay;
    }

    public void setRealPay(BigDecimal realPay) {
        this.realPay = realPay;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public BigDecimal getNumber() {
        return number;
    }

    public void setNumber(BigDecimal number) {
        this.number = number;
    }

    public BigDecimal getExchangeMoney() {
        return exchangeMoney;
    }

    public void setExchangeMoney(BigDecimal exchangeMoney) {
        this.exchangeMoney = exchangeMoney;
    }

    public String getExchangeRatio() {
        return exchangeRatio;
    }

    public void setExchangeRatio(String exchangeRatio) {
        this.exchangeRatio = exchangeRatio;
    }

    public String getWithdrawType() {
        return withdrawType;
    }

    public void setWithdrawType(String withdrawType) {
        this.withdrawType = withdrawType;
    }

    public String getPayWay() {
        return payWay;
    }

    public void setPayWay(String payWay) {
        this.payWay = payWay;
    }

    public String getWithdrawGuideId() {
        return withdrawGuideId;
    }

    public void setWithdrawGuideId(String withdrawGuideId) {
        this.withdrawGuideId = withdrawGuideId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Date getWithdrawDate() {
        return withdrawDate;
    }

    public void setWithdrawDate(Date withdrawDate) {
        this.withdrawDate = withdrawDate;
    }
}
