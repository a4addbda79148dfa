/*
 * Holds one row of promotion data tied to a sale: ids linking it to a sale, a sale line, a
 * promotion and a member, two Long prices, a Long quantity, flag and type strings, and three text
 * fields for related promotion and ticket data. Every field is a nullable wrapper or String with a
 * plain getter and setter. Nothing here validates, converts or derives a value, and any shared
 * state comes from DataEntity.
 */
package com.belbelio.pos.tmp.entity;

import com.belbelio.common.model.DataEntity;

public class TmpGoodsSalesPromotion extends DataEntity {
    private String id;

    private String salesId;

    private String promotionShare;

    private String salesDetailId;

    private String promotionId;

    /**
     * Prices are stored exactly as set; this class applies no unit, scale or rounding, and a null
     * price stays null.
     */
    private Long salesPrice;

    private Long dealPrice;

    private String settleFlag;

    /**
     * salesNumber is a Long wrapper, so a quantity can be unset (null) as well as zero.
     */
    private Long salesNumber;

    private String memberId;

    private String type;

    /**
     * goodsPromRels, goodsTicketRels and goodsSendTicketList are held as opaque Strings; any
     * structure inside them is neither parsed nor checked by this class.
     */
    private String goodsPromRels;

    private String goodsTicketRels;

    private String indexId;

    private String goodsSendTicketList;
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

    public String getPromotionShare() {
        return promotionShare;
    }

    public void setPromotionShare(String promotionShare) {
        this.promotionShare = promotionShare;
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

    public String getSettleFlag() {
        return settleFlag;
    }

    public void setSettleFlag(String settleFlag) {
        this.settleFlag = settleFlag;
    }

    public Long getSalesNumber() {
        return salesNumber;
    }

    public void setSalesNumber(Long salesNumber) {
        this.salesNumber = salesNumber;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGoodsPromRels() {
        return goodsPromRels;
    }

    public void setGoodsPromRels(String goodsPromRels) {
        this.goodsPromRels = goodsPromRels;
    }

    public String getGoodsTicketRels() {
        return goodsTicketRels;
    }

    public void setGoodsTicketRels(String goodsTicketRels) {
        this.goodsTicketRels = goodsTicketRels;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getGoodsSendTicketList() {
        return goodsSendTicketList;
    }

    public void setGoodsSendTicketList(String goodsSendTicketList) {
        this.goodsSendTicketList = goodsSendTicketList;
    }
}
