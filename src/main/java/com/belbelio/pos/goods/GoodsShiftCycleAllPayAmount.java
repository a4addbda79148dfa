/*
 * Holds one payment record for daily-clearing totals and classifies it with two predicates that
 * share one rule: payStatus must be "1", info1 must not be "preActivitySales" and payAmount must
 * be non-null. A positive amount counts as a credit and a negative one as a refund.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

import java.util.Objects;

/**
 * 日清 支付方式总金额信息
 *
 */
public class GoodsShiftCycleAllPayAmount extends DataEntity {
    private static final long serialVersionUID = -7098076074126833072L;
    
    /**付款方式*/
    private String payWay;
    
    /**付款金额*/
    private Long payAmount;
    
    /**付款ID*/
    private String payId;
    
    /**销售单ID*/
    private String salesId;
    
    /**销售单支付状态*/
    private String payStatus;
    
    /**
     * Only the two predicates below read info1; the value "preActivitySales" keeps the record out
     * of both.
     */
    private String info1;

    public String getInfo1() {
        return info1;
    }

    public void setInfo1(String info1) {
        this.info1 = info1;
    }

    public String getPayWay() {
        return payWay;
    }

    public void setPayWay(String payWay) {
        this.payWay = payWay;
    }

    public Long getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(Long payAmount) {
        this.payAmount = payAmount;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    /**
     *  是否累计入账
     */
    public boolean  izCreditingFlag(){
        // A zero amount fails both predicates and is counted in neither total; a null info1 does
        // not exclude the record.
        if("1".equals(payStatus) && !"preActivitySales".equals(info1) && Objects.nonNull(payAmount) && payAmount>0){
            return true;
        }
        return false;
    }

    /**
     *  是否累计退款
     */
    public boolean  izRefundFlag(){
        // Mirrors izCreditingFlag with the sign reversed, so a record never passes both checks.
        if("1".equals(payStatus) && !"preActivitySales".equals(info1) && Objects.nonNull(payAmount) && payAmount<0){
            return true;
        }
        return false;
    }
}
