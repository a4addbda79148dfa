/*
 * Holds one goods line of an online sales order as a mutable bean. It carries product identifiers,
 * tag, payment and deal prices, quantity, the guides credited, return data, member price tiers,
 * and promotion and discount markers. Every method only reads or assigns one field, with no
 * validation or arithmetic, so callers compute prices, discounts and shares and keep them
 * consistent. Some price-like values are Strings and others Long, and several flags are primitives
 * that default to 0 or false. Five fields are public, so they can change directly as well as
 * through their accessors.
 */
package com.belbelio.pos.o2o;

import com.belbelio.common.model.DataEntity;

/**
 * Unlike PreGoodsSales, declares no id field of its own; its externalSaleNo has the header's type,
 * so a header and its lines can be matched on that value.
 */
public class PreGoodsSalesDetail extends DataEntity {

	/**
	 * Fixed serialization version; if lines are serialized, changing it makes earlier serialized
	 * forms incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 在线销售单号
	 */
	private String externalSaleNo;
	/**
	 * 品牌
	 */
	private String brandId;
	/**
	 * 产品信息ID
	 */
	private String goodsId;
	/**
	 * 商品条码
	 */
	private String barCode;
	/**
	 * 商品代码
	 */
	private String goodsCode;
	/**
	 * 款号
	 */
	private String kindCode;
	/**
	 * 品牌代码
	 */
	private String brandCode;
	/**
	 * 商品状态
	 */
	private String goodsStatus;
	/**
	 * 款号
	 */
	private String kindId;
	/**
	 * 产品型号
	 */
	private String modalId;
	/**
	 * 吊牌价
	 */
	private Long salesPrice;
	/**
	 * 付款价格
	 */
	private Long payPrice;
	/**
	 * 成交价格
	 */
	private Long dealPrice;
	/**
	 * 数量
	 */
	private Long salesNumber;
	/**
	 * 导购
	 */
	private String guideId;
	/**
	 * 导购姓名
	 */
	private String guideName;
	/**
	 * 所属导购
	 */
	private String belongGuiderId;
	/**
	 * 开发导购
	 */
	private String developGuiderId;
	/**
	 * 是否买赠
	 */
	private String ispromotion;
	/**
	 * 生产批号
	 */
	private String productionBarchNo;
	/**
	 * 销售退货单号
	 */
	private Long salesReturnNo;
	/**
	 * 总退货数量
	 */
	private long returnToltalNum;
	/**
	 * 毛利
	 */
	private Long goodProfit;
	/**
	 * 商品名称
	 */
	private String goodsName;

	/**
	 * 原销售单导购（用于退货）
	 */
	private String refundGuiderId;

	/**
	 * 原销售单导购名称（用于退货）
	 */
	private String refundGuiderName;
	/**
	 * 销售状态
	 */
	private String salesStatus;
	/**
	 * ticketId, ticket and promotionId are independent strings; nothing here links a coupon code
	 * to its id or to a promotion.
	 */
	private String ticketId;
	/**
	 * Stays null until setPromotionId is called; no default is assigned.
	 */
	private String promotionId;
	// 保存单位信息，退货时需要
	private String unit;

	// 特殊会员零售价标志，不参与配置的促销
	private boolean specialMsPriceFlag;
	// 会员价
	private Long memberPrice;
	// 会员价2
	private Long memberPrice2;
	// 会员价3
	private Long memberPrice3;
	// 会员价4
	private Long memberPrice4;
	// 会员价5
	private Long memberPrice5;
	// 验证记录ID
	private String checkSalesId;
	// 库存数量
	private long quantity;
	// 收银单是否执行过查询 Y，N
	private String checked;

	// 如果是券，该字段为券的内码或是短代码
	private String ticket;

	// 用于列表是否选择
	public boolean ticketFlag;

	// 分摊金额
	private String promotionShare;

	// 在线销量
	private Long otoSalesNumber;
	// 是否参与配置的促销
	private String inPromotion;

	// 用于列表是否选择
	private boolean inTicketFlag;

	/**
	 * pickGuideId and pickGuideName are set separately, so changing the id does not refresh the
	 * name.
	 */
	private String pickGuideId;// 取货导购
	private String pickGuideName;// 取货导购

	/**
	 * Performance office and guide are stored apart from guideId, belongGuiderId and
	 * developGuiderId; no rule here derives one from the others.
	 */
	private String performanceBelongOfficeId;// 业绩销售机构
	private String performanceBelongGuideId;// 业绩所属导购

	// 参与活动后单件掉价计算的正常售价
	private String normalPrice;

	// 自动折扣；
	private String autoDiscount;

	// 原成交价
	private String oriDealPrice;

	// 手动折扣
	public String manualDiscount;

	// 执行状况;1,买赠执行成功;2,9折执行成功;3,掉价执行成功;
	public String proFlag;

	// 折扣类型 1:单品打折 2：单据打折
	public String disFlag;

	// 折扣值，即打9折，则为90
	public long disValue;

	/**
	 * Line number as text; PreGoodsSalesDetailPromotion holds lineNo and giftLineNo strings of the
	 * same kind, which callers can compare with this value.
	 */
	private String lineNo;

	public String getLineNo() {
		return lineNo;
	}

	public void setLineNo(String lineNo) {
		this.lineNo = lineNo;
	}

	public String getPickGuideName() {
		return pickGuideName;
	}

	public void setPickGuideName(String pickGuideName) {
		this.pickGuideName = pickGuideName;
	}

	public String getPickGuideId() {
		return pickGuideId;
	}

	public void setPickGuideId(String pickGuideId) {
		this.pickGuideId = pickGuideId;
	}

	public String getPerformanceBelongOfficeId() {
		return performanceBelongOfficeId;
	}

	public void setPerformanceBelongOfficeId(String performanceBelongOfficeId) {
		this.performanceBelongOfficeId = performanceBelongOfficeId;
	}

	public String getPerformanceBelongGuideId() {
		return performanceBelongGuideId;
	}

	public void setPerformanceBelongGuideId(String performanceBelongGuideId) {
		this.performanceBelongGuideId = performanceBelongGuideId;
	}

	public String getExternalSaleNo() {
		return externalSaleNo;
	}

	public void setExternalSaleNo(String externalSaleNo) {
		this.externalSaleNo = externalSaleNo;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public String getGoodsCode() {
		return goodsCode;
	}

	public void setGoodsCode(String goodsCode) {
		this.goodsCode = goodsCode;
	}

	public String getKindCode() {
		return kindCode;
	}

	public void setKindCode(String kindCode) {
		this.kindCode = kindCode;
	}

	public String getBrandCode() {
		return brandCode;
	}

	public void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
	}

	public String getGoodsStatus() {
		return goodsStatus;
	}

	public void setGoodsStatus(String goodsStatus) {
		this.goodsStatus = goodsStatus;
	}

	public String getKindId() {
		return kindId;
	}

	public void setKindId(String kindId) {
		this.kindId = kindId;
	}

	public String getModalId() {
		return modalId;
	}

	public void setModalId(String modalId) {
		this.modalId = modalId;
	}

	/**
	 * Prices and salesNumber are boxed Long values, null until set, and unboxing an unset one
	 * throws NullPointerException; no line total is derived from price and quantity here.
	 */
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

	public String getGuideName() {
		return guideName;
	}

	public void setGuideName(String guideName) {
		this.guideName = guideName;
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

	/**
	 * Primitive long, so it reads 0 until set; it is not compared with salesNumber here, so any
	 * count is accepted.
	 */
	public long getReturnToltalNum() {
		return returnToltalNum;
	}

	public void setReturnToltalNum(long returnToltalNum) {
		this.returnToltalNum = returnToltalNum;
	}

	public Long getGoodProfit() {
		return goodProfit;
	}

	public void setGoodProfit(Long goodProfit) {
		this.goodProfit = goodProfit;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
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

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Defaults to false; the flag is only stored and no calculation in this class reads it.
	 */
	public boolean isSpecialMsPriceFlag() {
		return specialMsPriceFlag;
	}

	public void setSpecialMsPriceFlag(boolean specialMsPriceFlag) {
		this.specialMsPriceFlag = specialMsPriceFlag;
	}

	/**
	 * The five member price tiers are independent Long values; none falls back to another when
	 * null, so the caller picks the tier and must handle null.
	 */
	public Long getMemberPrice() {
		return memberPrice;
	}

	public void setMemberPrice(Long memberPrice) {
		this.memberPrice = memberPrice;
	}

	public Long getMemberPrice2() {
		return memberPrice2;
	}

	public void setMemberPrice2(Long memberPrice2) {
		this.memberPrice2 = memberPrice2;
	}

	public Long getMemberPrice3() {
		return memberPrice3;
	}

	public void setMemberPrice3(Long memberPrice3) {
		this.memberPrice3 = memberPrice3;
	}

	public Long getMemberPrice4() {
		return memberPrice4;
	}

	public void setMemberPrice4(Long memberPrice4) {
		this.memberPrice4 = memberPrice4;
	}

	public Long getMemberPrice5() {
		return memberPrice5;
	}

	public void setMemberPrice5(Long memberPrice5) {
		this.memberPrice5 = memberPrice5;
	}

	public String getCheckSalesId() {
		return checkSalesId;
	}

	public void setCheckSalesId(String checkSalesId) {
		this.checkSalesId = checkSalesId;
	}

	/**
	 * Primitive long defaulting to 0, unlike salesNumber, which is a nullable Long.
	 */
	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	/**
	 * Returns the Y/N text as stored; it is null until set.
	 */
	public String getChecked() {
		return checked;
	}

	public void setChecked(String checked) {
		this.checked = checked;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	/**
	 * ticketFlag is public, so this getter also sees values written straight to the field without
	 * setTicketFlag.
	 */
	public boolean isTicketFlag() {
		return ticketFlag;
	}

	public void setTicketFlag(boolean ticketFlag) {
		this.ticketFlag = ticketFlag;
	}

	/**
	 * The share is kept as a String, while the header amounts are Long; callers must parse it, and
	 * no rounding happens here.
	 */
	public String getPromotionShare() {
		return promotionShare;
	}

	public void setPromotionShare(String promotionShare) {
		this.promotionShare = promotionShare;
	}

	public String getInPromotion() {
		return inPromotion;
	}

	public void setInPromotion(String inPromotion) {
		this.inPromotion = inPromotion;
	}

	public boolean isInTicketFlag() {
		return inTicketFlag;
	}

	public void setInTicketFlag(boolean inTicketFlag) {
		this.inTicketFlag = inTicketFlag;
	}

	/**
	 * normalPrice, autoDiscount and oriDealPrice are Strings while dealPrice is Long, so moving a
	 * value between them needs explicit conversion by the caller.
	 */
	public String getNormalPrice() {
		return normalPrice;
	}

	public void setNormalPrice(String normalPrice) {
		this.normalPrice = normalPrice;
	}

	public String getAutoDiscount() {
		return autoDiscount;
	}

	public void setAutoDiscount(String autoDiscount) {
		this.autoDiscount = autoDiscount;
	}

	public String getOriDealPrice() {
		return oriDealPrice;
	}

	public void setOriDealPrice(String oriDealPrice) {
		this.oriDealPrice = oriDealPrice;
	}

	public String getManualDiscount() {
		return manualDiscount;
	}

	public void setManualDiscount(String manualDiscount) {
		this.manualDiscount = manualDiscount;
	}

	/**
	 * proFlag is public; the codes listed for it are not checked, and any string or null is
	 * returned as stored.
	 */
	public String getProFlag() {
		return proFlag;
	}

	public void setProFlag(String proFlag) {
		this.proFlag = proFlag;
	}

	public String getDisFlag() {
		return disFlag;
	}

	public String getBelongGuiderId() {
		return belongGuiderId;
	}

	public void setBelongGuiderId(String belongGuiderId) {
		this.belongGuiderId = belongGuiderId;
	}

	public String getDevelopGuiderId() {
		return developGuiderId;
	}

	public void setDevelopGuiderId(String developGuiderId) {
		this.developGuiderId = developGuiderId;
	}

	public void setDisFlag(String disFlag) {
		this.disFlag = disFlag;
	}

	/**
	 * Primitive long defaulting to 0; it is stored as given, not applied to any price in this
	 * class, and not checked against disFlag.
	 */
	public long getDisValue() {
		return disValue;
	}

	public void setDisValue(long disValue) {
		this.disValue = disValue;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Nullable Long kept apart from salesNumber; neither is updated when the other changes.
	 */
	public Long getOtoSalesNumber() {
		return otoSalesNumber;
	}

	/**
	 * Set separately from refundGuiderName; the name is not looked up from the id.
	 */
	public String getRefundGuiderId() {
		return refundGuiderId;
	}

	public void setRefundGuiderId(String refundGuiderId) {
		this.refundGuiderId = refundGuiderId;
	}

	public String getRefundGuiderName() {
		return refundGuiderName;
	}

	public void setRefundGuiderName(String refundGuiderName) {
		this.refundGuiderName = refundGuiderName;
	}

	public void setOtoSalesNumber(Long otoSalesNumber) {
		this.otoSalesNumber = otoSalesNumber;
	}
}
