/*
 * Carries one promotion record for a pre-sale goods line. It links the record to a sale, a sale
 * detail line, the promotion applied and a member, and holds a settle flag. It also stores the
 * sales price, deal price and quantity as Long values. It is a plain bean with getters and setters
 * and no logic of its own.
 */
package com.belbelio.pos.phone;

import com.belbelio.common.model.DataEntity;

/**
 * 预销售商品促销信息
 */
public class PreGoodsSalesPromotion extends DataEntity {

    /**
     * A fixed serial version keeps serialized instances readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String salesId;
    private String promotionShare;
    private String salesDetailId;
    private String promotionId;
    /**
     * Price, deal price and quantity are boxed Long, so an unset value stays null, and unboxing it
     * in arithmetic throws a NullPointerException.
     */
    private Long salesPrice;//销售价
    private Long dealPrice;//成交价
    private Long salesNumber;//销售数量

    private String memberId;

    private String settleFlag;//结算标识

    public Long getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(Long salesPrice) {
        this.salesPrice = salesPrice;
    }

    public Long getDealPrice() {
        return dealPrice;
    }

    public void setDealPrice(Long dealPrice) {
        this.dealPrice = dealPrice;
    }

    public Long getSalesNumber() {
        return salesNumber;
    }

    public void setSalesNumber(Long salesNumber) {
        this.salesNumber = salesNumber;
    }

    public String getPromotionShare() {
        return promotionShare;
    }

    public void setPromotionShare(String promotionShare) {
        this.promotionShare = promotionShare;
    }

    public String getSettleFlag() {
        return settleFlag;
    }

    public void setSettleFlag(String settleFlag) {
        this.settleFlag = settleFlag;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public String getSalesDetailId() {
        return salesDetailId;
    }

    public void setSalesDetailId(String salesDetailId) {
        this.salesDetailId = salesDetailId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }
}
