/*
 * Carries coupon data between the POS and the remote coupon platform. YouZanGoodsTicketService
 * fills one instance per request and passes it to HttpClientUtils.postMethod. For the coupon-code
 * lookup, it parses the reply body back into this same type. The class has only getters and
 * setters and does no validation. Every field starts null except the primitive invalidTicketFlag,
 * which starts false.
 */
package com.belbelio.pos.promotion;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 有赞优惠卷同步参数
 *
 */
public class YouZanGoodsTicketClassifyParamDto implements Serializable {
    
    private String          no;                     //优惠券编号     

     private boolean        invalidTicketFlag;
    
    private String          appId;                  //有赞应用ID                              
    
    /**
     * Worked values from the service: moneyMode "0" with money "2550" gives 2550/100 = 25.50, and
     * longValue truncates that to 25. Mode "4" with ratio 0.85 gives 0.85×100 = 85. Any other mode
     * sends 0.
     */
    private Long            denomination;           //优惠券面值                             
                                                    // 当优惠券类型为满减券时，denomination表示满减券面值；当优惠券类型为折扣券时，denomination表示折扣券的折扣比例
    
    private Date            sentAt;                 //优惠券发送时间          
    
    private Date            validStartTime;         //优惠券生效时间          
    
    private Date            validEndTime;           //优惠券失效时间          
    
    /**
     * Send paths map moneyMode "4" to 2 and every other mode to 1. The cancel path maps only "0"
     * to 1 and every other mode to 2.
     */
    private Integer         couponType;             //1表示为满减券，2表示折扣券 |    
    
    private String          outActivityId;          //活动ID|                   
    
    /**
     * Holds the member's number when a member record is found, and otherwise the raw member id.
     * The batch send skips tickets that have no record, so it never sends the raw id.
     */
    private String          outOpenId;              //客户ID|                      
    
    private String          outCouponId;            //优惠券ID|                      
    
    /**
     * On outbound calls this is the local ticket number. In the code-lookup reply it is the value
     * handed back to the POS as the result data.
     */
    private String          outCouponNo;            //外部优惠券编号               
    
    /**
     * Shop code. Send paths take it from the sending department's shop; every other call takes it
     * from the current user's shop code.
     */
    private String          outStoreId;             //发放优惠券的店铺ID|                       
    
    /**
     * Set only by the cancel path, from the ticket's used time.
     */
    private Date            verifyAt;
    
    private String          outOrderNo;             //销售单号
    
    /**
     * Set only by queryTicketByYouZanCouponNo, where it is the search key.
     */
    private String          couponNo;               //有赞核销码
    
    /**
     * A String rather than a boolean. Only the cancel path sets it, and it sets it to "true".
     */
    private String          failFast;
    
    /**
     * Scale 2: money divided by 100 with HALF_UP rounding, e.g. "1234" gives 12.34 and "5" gives
     * 0.05. It stays null when the ticket's money is blank.
     */
    private BigDecimal      preferentialValue;      //优惠抵扣金额
    
    public String getFailFast() {
        return failFast;
    }

    public void setFailFast(String failFast) {
        this.failFast = failFast;
    }

    public BigDecimal getPreferentialValue() {
        return preferentialValue;
    }

    public void setPreferentialValue(BigDecimal preferentialValue) {
        this.preferentialValue = preferentialValue;
    }

    public String getCouponNo() {
        return couponNo;
    }

    public void setCouponNo(String couponNo) {
        this.couponNo = couponNo;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public boolean isInvalidTicketFlag() {
        return invalidTicketFlag;
    }

    public void setInvalidTicketFlag(boolean invalidTicketFlag) {
        this.invalidTicketFlag = invalidTicketFlag;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getDenomination() {
        return denomination;
    }

    public void setDenomination(Long denomination) {
        this.denomination = denomination;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public Date getValidStartTime() {
        return validStartTime;
    }

    public void setValidStartTime(Date validStartTime) {
        this.validStartTime = validStartTime;
    }

    public Date getValidEndTime() {
        return validEndTime;
    }

    public void setValidEndTime(Date validEndTime) {
        this.validEndTime = validEndTime;
    }

    public Integer getCouponType() {
        return couponType;
    }

    public void setCouponType(Integer couponType) {
        this.couponType = couponType;
    }

    public String getOutActivityId() {
        return outActivityId;
    }

    public void setOutActivityId(String outActivityId) {
        this.outActivityId = outActivityId;
    }

    public String getOutOpenId() {
        return outOpenId;
    }

    public void setOutOpenId(String outOpenId) {
        this.outOpenId = outOpenId;
    }

    public String getOutCouponId() {
        return outCouponId;
    }

    public void setOutCouponId(String outCouponId) {
        this.outCouponId = outCouponId;
    }

    public String getOutCouponNo() {
        return outCouponNo;
    }

    public void setOutCouponNo(String outCouponNo) {
        this.outCouponNo = outCouponNo;
    }

    public String getOutStoreId() {
        return outStoreId;
    }

    public void setOutStoreId(String outStoreId) {
        this.outStoreId = outStoreId;
    }

    public Date getVerifyAt() {
        return verifyAt;
    }

    public void setVerifyAt(Date verifyAt) {
        this.verifyAt = verifyAt;
    }

    public String getOutOrderNo() {
        return outOrderNo;
    }

    public void setOutOrderNo(String outOrderNo) {
        this.outOrderNo = outOrderNo;
    }
}
