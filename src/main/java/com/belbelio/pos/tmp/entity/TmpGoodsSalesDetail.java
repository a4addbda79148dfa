/*
 * Holds one item line of a temporary sale. It records the goods by id and barcode, the quantity,
 * several prices as Long values, discount and coupon data, return and profit figures, and both the
 * serving guide and the recommending guide. It links to its TmpGoodsSales header by salesId and
 * salesNo, and to an earlier line through oriSalesNo and oriDetailId. Two fields carry list text,
 * memberPriceList and ticketPojoListJson, which callers parse themselves. Values are stored
 * without checks.
 */
package com.belbelio.pos.tmp.entity;

import com.belbelio.common.model.DataEntity;

/**
 * 临时商品销售清单 实体类
 */
public class TmpGoodsSalesDetail extends DataEntity {
	private static final long serialVersionUID = 8557820429487835322L;
    private String id; // id
    /**
     * Holds the id of the TmpGoodsSales header, not its trade number, which salesNo below repeats.
     */
    private String salesId; // tmp_goods_sales id
    private String salesNo; // 销售流水号
    private String oriSalesNo; // 原销售流水号
    /**
     * Read together with oriSalesNo; nothing here checks that this detail id belongs to that
     * earlier sale.
     */
    private String oriDetailId; // 原销售明细ID
    private Long superSalesPrice; // 超级会员卡下的原价
    private String barcode; // 商品条码
    private String goodsId; // 商品id
    /**
     * The price fields are stored separately: setting salesPrice does not update payPrice,
     * dealPrice or superSalesPrice, so the caller sets each one.
     */
    private Long salesPrice; // 商品原价
    private Long payPrice; // 商品应付价格
    private Long dealPrice; // 商品成交价
    /**
     * A Long, so only whole units fit; a fractional amount cannot be held here.
     */
    private Long salesNumber; // 商品数量
    private String guideId; // 商品导购员工
    private String exField1; // 冗余字段1
    private String exField2; // 冗余字段2
    private String exField3; // 冗余字段3
    /**
     * Unlike exField1 to exField3 these two are Long, so only whole numbers fit.
     */
    private Long exField4; // 冗余字段4
    private Long exField5; // 冗余字段5
    /**
     * The list is flat and alternates level and amount, so its length must be even:
     * ["L1","1200","L2","1100"] holds two levels, with each amount at an odd index.
     */
    private String memberPriceList; // 会员价明细，["会员级别1","会员级别1人民币","会员级别2","会员级别2人民币"......]
    /**
     * Like ispromotion, this uses the text "1" and "0" rather than a boolean, so compare by text;
     * any other value is stored unchanged.
     */
    private String allowDiscount; // 是否允许改价,1:允许,0:不允许
    private String ispromotion; // 是否是特价商品,1:是,0:否
    private String productionBarchNo; // 生产批号
    /**
     * Compared with salesNumber this gives the units not yet returned: salesNumber 5 and
     * salesReturnNo 2 leave 3.
     */
    private Long salesReturnNo; // 销售商品退货数量
    private Long goodProfit; // 商品利润
    private String salesStatus; // 交易状态
    private String ticketId; // 参加卷活动的优惠卷id
    private String discountAccountId; // 整单折扣的折扣账号（授权者的工牌号）
    private String discountUserId; // 整单折扣的折扣账号（授权者的userId）
    /**
     * Held apart from dealPrice and salesNumber; this class does not derive it from them, so the
     * caller keeps it current.
     */
    private Long currentDealPrice; // 该商品当前成交的总金额
    /**
     * Kept beside the single ticketId. The two are set separately, nothing here keeps them
     * consistent, and the caller must parse the JSON.
     */
    private String ticketPojoListJson; // 参加券活动的优惠券json
    /**
     * A String, so sorting by it is by text: "10" comes before "9".
     */
    private String indexId; // 序号ID
    private Long purchasePrice; // 会员折扣总金额
    /**
     * The four recommending-guide fields sit apart from guideId, so a line can name both the guide
     * who served it and a different guide who recommended it.
     */
    private String recommendedGuideId; // 推荐导购ID
    private String recommendedGuideNo; // 推荐导购工号
    private String recommendedGuideName; // 推荐导购姓名
    private String recommendedGuideOfficeId; // 推荐导购门店ID
    private String functions; // 商品功能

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

    public String getSalesNo() {
        return salesNo;
    }

    public void setSalesNo(String salesNo) {
        this.salesNo = salesNo;
    }

    public String getOriSalesNo() {
        return oriSalesNo;
    }

    public void setOriSalesNo(String oriSalesNo) {
        this.oriSalesNo = oriSalesNo;
    }

    public String getOriDetailId() {
        return oriDetailId;
    }

    public void setOriDetailId(String oriDetailId) {
        this.oriDetailId = oriDetailId;
    }

    public Long getSuperSalesPrice() {
        return superSalesPrice;
    }

    public void setSuperSalesPrice(Long superSalesPrice) {
        this.superSalesPrice = superSalesPrice;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public Long getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(Long salesPrice) {
        this.salesPrice = salesPrice;
    }

    public Long getPayPrice() {
        return payPrice;
    }

    public void setPayPrice(Long payPrice) {
        this.payPrice = payPrice;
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

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    public String getExField1() {
        return exField1;
    }

    public void setExField1(String exField1) {
        this.exField1 = exField1;
    }

    public String getExField2() {
        return exField2;
    }

    public void setExField2(String exField2) {
        this.exField2 = exField2;
    }

    public String getExField3() {
        return exField3;
    }

    public void setExField3(String exField3) {
        this.exField3 = exField3;
    }

    public Long getExField4() {
        return exField4;
    }

    public void setExField4(Long exField4) {
        this.exField4 = exField4;
    }

    public Long getExField5() {
        return exField5;
    }

    public void setExField5(Long exField5) {
        this.exField5 = exField5;
    }

    public String getMemberPriceList() {
        return memberPriceList;
    }

    public void setMemberPriceList(String memberPriceList) {
        this.memberPriceList = memberPriceList;
    }

    public String getAllowDiscount() {
        return allowDiscount;
    }

    public void setAllowDiscount(String allowDiscount) {
        this.allowDiscount = allowDiscount;
    }

    public String getIspromotion() {
        return ispromotion;
    }

    public void setIspromotion(String ispromotion) {
        this.ispromotion = ispromotion;
    }

    public String getProductionBarchNo() {
        return productionBarchNo;
    }

    public void setProductionBarchNo(String productionBarchNo) {
        this.productionBarchNo = productionBarchNo;
    }

    public Long getSalesReturnNo() {
        return salesReturnNo;
    }

    public void setSalesReturnNo(Long salesReturnNo) {
        this.salesReturnNo = salesReturnNo;
    }

    public Long getGoodProfit() {
        return goodProfit;
    }

    public void setGoodProfit(Long goodProfit) {
        this.goodProfit = goodProfit;
    }

    public String getSalesStatus() {
        return salesStatus;
    }

    public void setSalesStatus(String salesStatus) {
        this.salesStatus = salesStatus;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getDiscountAccountId() {
        return discountAccountId;
    }

    public void setDiscountAccountId(String discountAccountId) {
        this.discountAccountId = discountAccountId;
    }

    public String getDiscountUserId() {
        return discountUserId;
    }

    public void setDiscountUserId(String discountUserId) {
        this.discountUserId = discountUserId;
    }

    public Long getCurrentDealPrice() {
        return currentDealPrice;
    }

    public void setCurrentDealPrice(Long currentDealPrice) {
        this.currentDealPrice = currentDealPrice;
    }

    public String getTicketPojoListJson() {
        return ticketPojoListJson;
    }

    public void setTicketPojoListJson(String ticketPojoListJson) {
        this.ticketPojoListJson = ticketPojoListJson;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public Long getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(Long purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public String getRecommendedGuideId() {
        return recommendedGuideId;
    }

    public void setRecommendedGuideId(String recommendedGuideId) {
        this.recommendedGuideId = recommendedGuideId;
    }

    public String getRecommendedGuideNo() {
        return recommendedGuideNo;
    }

    public void setRecommendedGuideNo(String recommendedGuideNo) {
        this.recommendedGuideNo = recommendedGuideNo;
    }

    public String getRecommendedGuideName() {
        return recommendedGuideName;
    }

    public void setRecommendedGuideName(String recommendedGuideName) {
        this.recommendedGuideName = recommendedGuideName;
    }

    public String getRecommendedGuideOfficeId() {
        return recommendedGuideOfficeId;
    }

    public void setRecommendedGuideOfficeId(String recommendedGuideOfficeId) {
        this.recommendedGuideOfficeId = recommendedGuideOfficeId;
    }

    public String getFunctions() {
        return functions;
    }

    public void setFunctions(String functions) {
        this.functions = functions;
    }
}
