/*
 * Records the promotion-use limits for one sale. It keeps the member code, the sale and original
 * sale number, the sale type, an accumulated limit, several whole-order discount flags, and counts
 * of settlements and whole refunds. Fields are plain and unvalidated, and the limit and counts are
 * Long wrappers that stay null until set.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

/**
 * 促销使用限制Entity
 */
public class GoodsPromotionUseLimit extends DataEntity {

    private static final long serialVersionUID = 1L;
    private String id;// '主键',
    private String code;//'会员码',
    private String salesId;//'销售单ID',
    private String oriSalesNo;//'原销售单号',
    private String salesType;//'销售单类型',
    //累计限制促销
    private Long usePromotionLimit;
    //是否使用整单打折限制
    private String useKickWholeFlag;
    /**
     * 整单折扣下的会员打折
     */
    private String memberKickWholeFlag;
    //整单打折
    private String wholeRefund;
    //本次结算的次数
    private Long count;

    //累计退货的次数
    private Long wholeRefundCount;

    /**
     * Only delegates to the parent, so every field declared here starts null; code that compares
     * count or wholeRefundCount as numbers must set them first or check for null.
     */
    public GoodsPromotionUseLimit() {
        super();
    }

    /**
     * The flag fields are Strings, so any value is accepted; compare them with equals rather than
     * ==, which tests identity.
     */
    public String getUseKickWholeFlag() {
        return useKickWholeFlag;
    }

    public void setUseKickWholeFlag(String useKickWholeFlag) {
        this.useKickWholeFlag = useKickWholeFlag;
    }

    public String getSalesType() {
        return salesType;
    }

    public void setSalesType(String salesType) {
        this.salesType = salesType;
    }

    public String getWholeRefund() {
        return wholeRefund;
    }

    public void setWholeRefund(String wholeRefund) {
        this.wholeRefund = wholeRefund;
    }

    /**
     * Overrides the parent's id accessors but keeps the value in this class's own id field, so
     * getId returns only what setId stored here.
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }


    public Long getUsePromotionLimit() {
        return usePromotionLimit;
    }

    public void setUsePromotionLimit(Long usePromotionLimit) {
        this.usePromotionLimit = usePromotionLimit;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public String getMemberKickWholeFlag() {
        return memberKickWholeFlag;
    }

    public void setMemberKickWholeFlag(String memberKickWholeFlag) {
        this.memberKickWholeFlag = memberKickWholeFlag;
    }

    public Long getWholeRefundCount() {
        return wholeRefundCount;
    }

    public void setWholeRefundCount(Long wholeRefundCount) {
        this.wholeRefundCount = wholeRefundCount;
    }

    public String getOriSalesNo() {
        return oriSalesNo;
    }

    public void setOriSalesNo(String oriSalesNo) {
        this.oriSalesNo = oriSalesNo;
    }

}
