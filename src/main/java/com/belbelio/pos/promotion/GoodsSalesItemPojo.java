/*
 * Carries the data of one goods line in a sale: identifiers, several parallel price tiers,
 * quantities, discount, ticket and promotion flags, guide attribution and verification settings.
 * Nearly every method is a getter or setter that reads or writes one field with no check or
 * conversion, so each value is whatever a caller last stored. Object and Long fields start as null
 * and primitive ones as false or zero, apart from a few fields given explicit starting values.
 * setPromotionScope is the one setter that derives state, turning a scope string into the
 * inPrmPromotion and inNormalPromotion flags. clone produces a copy through the superclass, and
 * several flags are public fields that callers can write without any setter.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.memberjoint.dto.MemberJointActivityDto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**商品实体类
 */
public class GoodsSalesItemPojo extends DataEntity{
	/**
	 * An explicit value keeps the serialization identity fixed, so Java does not derive a new one
	 * each time fields are added or removed; keep it unless previously serialized lines must be
	 * rejected.
	 */
	private static final long serialVersionUID = 1L;
	private String lineId; //行标识
	private String goodsCode; //商品编号
	private String  barCode;// 商品条码
	private String goodsId;	//商品id
	private String id;		//销售明细id
	private String goodsName; //商品名称
	private String modalId; //销售主表id
	private String unit; //单位
	/**
	 * Every price here is a boxed Long, so an unset price is null, not zero; unboxing one before a
	 * caller sets it throws NullPointerException, and code that checks prices must treat null and
	 * 0 as different cases.
	 */
	private Long salesPrice; //价格
	private boolean specialMsPriceFlag; // 是否匹配超市价
	/**
	 * The five specialMsPrice values are held side by side with independent accessors; nothing in
	 * this class picks one of them or ties them to specialMsPriceFlag.
	 */
	private Long specialMsPrice; //超市价
	private Long specialMsPrice2; //超市价2
	private Long specialMsPrice3; //超市价3
	private Long specialMsPrice4; //超市价4
	private Long specialMsPrice5; //超市价5
	
	/**
	 * memberPrice and memberPrice1 are separate fields with separate accessors, so setting one
	 * leaves the other null; together with memberPrice2 to memberPrice5 there are six member price
	 * slots.
	 */
	private Long memberPrice; //会员价
	private Long memberPrice1; //会员价1
	private Long memberPrice2; //会员价2
	private Long memberPrice3; //会员价3
	private Long memberPrice4; //会员价4
	private Long memberPrice5; //会员价5
	
	private Long superSalesPrice; //超市专柜售价
	private Long dealPrice; //成交价(实际售价)
	private Long payPrice; //支付价格
	/**
	 * The rate is a BigDecimal while the prices are Long, so callers must convert between them;
	 * this class performs no price arithmetic of its own.
	 */
	private BigDecimal discount; //折扣率
	/**
	 * salesNumber is a primitive int and quantity below is a Long; nothing in this class copies
	 * one to the other, so code that changes one must update the other itself.
	 */
	private int salesNumber; //销售数量
	/**
	 * Not computed here: setting dealPrice to 500 and salesNumber to 3 still leaves totalPrice
	 * null until a caller stores a total.
	 */
	private Long totalPrice; //合计价格
	private String  ispromotion;//是否优惠
	private boolean recoveryFlag;//记录是否有回收
	/**
	 * For boolean fields named isX the accessors are isX() and setX(...), so JavaBeans tools see
	 * the property as normalPrice, not isNormalPrice; the same holds for isTicketNormalPrice,
	 * isInProFlag, isProNormalPriceFlag and isSmgGoodsPrice.
	 */
	private boolean isNormalPrice;// 是否普通价格标志，对应修改价格验证操作员权限
	private boolean isTicketNormalPrice; //是否票券 普通价格标志，对应修改价格验证操作员权限
	private boolean isInProFlag ;// 是否内购标志
	/**
	 * Stored only; no setter in this class compares dealPrice against this floor.
	 */
	private Long lastDealPrice;//促销商品最低成交价
	private boolean discountFlag;//屏蔽折扣标志
	private boolean isProNormalPriceFlag;
	private boolean ruleGiftFlag = false;//销售规则做出的优惠标志
	/**
	 * A primitive long, so a line whose stock was never set reads as 0, the same as a line with no
	 * stock at all.
	 */
	private long stockNumber;//可用总库存数
	private Long quantity;//商品拆分信息：数量（等同销售数量）
	/**
	 * The ori fields are separate values; setting salesPrice or dealPrice does not copy the
	 * previous value into them, so callers must save an original before overwriting a price.
	 */
	private Long oriSalesPrice; //原销售价
	private Long oriSMmberPrice; //原超市价
	private Long oriDealPrice; //原成交价
	/**
	 * Held as a String although the other prices are Long, so a caller that calculates with it has
	 * to parse it first, and a null or non-numeric value reaches that caller unchanged.
	 */
	private String promotionPrice;//促销价格  or  合同价格
	private String ruleGiftPromotionId;//销售规则做出的优惠 方案ID
	/**
	 * promotionShare is a String while sharePromMoney below is a Long; the two are independent
	 * fields and nothing here keeps them consistent.
	 */
	private String promotionShare;//促销分担金额
	private String ticketId; //票券类型id
	private String promotionId; //活动id
	private String kindCode;//商品类别编码
	private String brandCode;
	
	/**
	 * These fields are public and also have accessors, so a value may be written either way;
	 * searching for setter calls alone will miss direct writes.
	 */
	public boolean inPromotion;
	public boolean autoDiscount;
	public String autoDisPromId;
	public  boolean autoPrmDisProm;
	public  boolean autoPackageDis;
	public String manualDiscount;
	public boolean ticketFlag;
	public boolean spFlag;
	/**
	 * A String rather than a boolean, unlike discountFlag; no particular values are enforced here.
	 */
	private String allowDiscount;
	
	private boolean inTicketFlag ; //是否使用票券
	private boolean inTicketDisFlag; //是否获取手动折扣
	private boolean checked;
	private boolean isSmgGoodsPrice = false; //判断是否符合现金，积分，积分现金组合支付
	
	/**
	 * Also public; disValue is kept as text, so any numeric use needs parsing by the caller.
	 */
	public String proFlag;
	public String disFlag;
	public String disValue;
	
	private String exField2;
	private String exField3;
	private String brandId;
	private String mainWay;
	private String kindId;
	
	private String guideId;
	private String guideNo;
	private String guideName;
	
	private Long shareTicketMoney; //票券分担金额
	private Long sharePromMoney;//商品级促销分担金额
	/**
	 * The only Long given a starting value: a new line reports 1 from getTicketUseTimes even
	 * before any ticket is applied, and the setter still accepts null.
	 */
	private Long ticketUseTimes =1L; //票券使用次数
	private String discountAccountId;//折扣促销的人ID
	private String discountUserId; //折扣人员工号
	private String goodsPackageId;  //商品套餐-订购单专用
	private String exField6;
	private String exField8;
	private String productNo;
	private String inPromotionId;
	private boolean inPrmPromotion = false;
	private boolean inNormalPromotion = false;
	
	private String securityCodeFlag;  //验证码标志
	/**
	 * Both lists start as null; the setters store the caller's list itself, so later changes made
	 * by the caller are visible through the getters and the reverse.
	 */
	private List<GoodsSalesDetailExtend> goodsSalesDetailExtendList;
	private List<GoodsSalesDetailExtend> goodsSalesDetailSecurityList;
	
	/**
	 * Independent of dealPrice and payPrice; the class never fills it from either.
	 */
	private Long printPrice;//打印价格
	private String useTicketNo;//使用的票券号
	private String memberId;
	
	private String classId;
	private String goodsFullName;
	//返回导购的业绩数量
	private String amount;
	private String memberLevel;
	/**
	 * Stored by reference like the lists and null until set, so callers must check it before
	 * reading entries.
	 */
	private Map<String,String> memberLevelPriceMap;
	private String style;
	private String colorId;
	private String size;
	private String ticketNo;
	private List<GoodsTicketPojo> ticketPojoList;
	/**
	 * Primitive long defaulting to 0, so lines never given a sort value all share the same key.
	 */
	private long sort;
	
	private String manageMode;// 经营模式
	
	private Long currentDealPrice;//当前成交价
	private Long purchasePrice;//采购价
	
	private String smgInfoStr;//超市码
	/**
	 * smgInfoStr and smgInfoNumber are separate fields; setting one does not update the other, and
	 * the number defaults to 0 while the string defaults to null.
	 */
	private long smgInfoNumber; //超市码
	
	//记录推荐导购ID、工号、姓名
	private String  recommendedGuideId;
	private String  recommendedGuideNo;
	private String  recommendedGuideName;
	private String  recommendedGuideOfficeId;
	
	private String superMemberType; //超市会员卡类型区分
	/**
	 * Two separate fields; setIndexId does not move the previous value into oldIndexId, so a
	 * caller that needs the earlier index must copy it across before overwriting.
	 */
	private String indexId;
	private String oldIndexId;
	private String functions;
	//串号
	private String exField1;
	
	private MemberJointActivityDto activityDto;
	private String activityFlag;

	private String prmDisType;
	private String prmGoodsCode;
	private String prmGoodsBarcode;
	private String prmGoodsKindCode;
 	private String prmGoodsBrandCode;
 	//特殊商品验证标识
 	private String specialBottomCode;
 	//校验码
 	private String checkBottomCode;
 	//校验法则
 	private String checkRegularExpression;
 	//校验方式 
 	private String verifyMode;
 	
	/**
	 * The four verification fields are stored only; this class never compares checkBottomCode with
	 * specialBottomCode or applies checkRegularExpression, so all validation is up to callers.
	 */
	public String getSpecialBottomCode() {
		return specialBottomCode;
	}

	public void setSpecialBottomCode(String specialBottomCode) {
		this.specialBottomCode = specialBottomCode;
	}

	public String getCheckBottomCode() {
		return checkBottomCode;
	}

	public void setCheckBottomCode(String checkBottomCode) {
		this.checkBottomCode = checkBottomCode;
	}

	public String getCheckRegularExpression() {
		return checkRegularExpression;
	}

	/**
	 * The pattern is stored as given without compiling it, so a malformed expression only fails
	 * where a caller compiles or matches it.
	 */
	public void setCheckRegularExpression(String checkRegularExpression) {
		this.checkRegularExpression = checkRegularExpression;
	}

	public String getVerifyMode() {
		return verifyMode;
	}

	public void setVerifyMode(String verifyMode) {
		this.verifyMode = verifyMode;
	}

	/**
	 * A String flag with starting value "0", declared among the methods; unlike the boolean flags
	 * it can also hold null if a caller sets that.
	 */
	private String useSrmFlag = "0";

	public String getUseSrmFlag() {
		return useSrmFlag;
	}

	public void setUseSrmFlag(String useSrmFlag) {
		this.useSrmFlag = useSrmFlag;
	}
	
	public String getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}

	public String getColorId() {
		return colorId;
	}

	public void setColorId(String colorId) {
		this.colorId = colorId;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Returns the stored activity object itself, so changes made through the returned object
	 * affect this line.
	 */
	public MemberJointActivityDto getActivityDto() {
		return activityDto;
	}

	public void setActivityDto(MemberJointActivityDto activityDto) {
		this.activityDto = activityDto;
	}

	public String getActivityFlag() {
		return activityFlag;
	}

	public void setActivityFlag(String activityFlag) {
		this.activityFlag = activityFlag;
	}

	public String getExField1() {
		return exField1;
	}

	public void setExField1(String exField1) {
		this.exField1 = exField1;
	}
	public String getFunctions() {
		return functions;
	}

	public void setFunctions(String functions) {
		this.functions = functions;
	}

	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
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

	public Long getCurrentDealPrice() {
		return currentDealPrice;
	}

	public void setCurrentDealPrice(Long currentDealPrice) {
		this.currentDealPrice = currentDealPrice;
	}
	public String getManageMode() {
		return manageMode;
	}

	public void setManageMode(String manageMode) {
		this.manageMode = manageMode;
	}

	public long getSort() {
		return sort;
	}

	public void setSort(long sort) {
		this.sort = sort;
	}

	public String getGoodsFullName() {
		return goodsFullName;
	}

	public void setGoodsFullName(String goodsFullName) {
		this.goodsFullName = goodsFullName;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	
	public List<GoodsSalesDetailExtend> getGoodsSalesDetailSecurityList() {
		return goodsSalesDetailSecurityList;
	}
	
	/**
	 * Keeps the caller's list reference rather than a copy.
	 */
	public void setGoodsSalesDetailSecurityList(
			List<GoodsSalesDetailExtend> goodsSalesDetailSecurityList) {
		this.goodsSalesDetailSecurityList = goodsSalesDetailSecurityList;
	}
	
	public String getSecurityCodeFlag() {
		return securityCodeFlag;
	}
	
	public void setSecurityCodeFlag(String securityCodeFlag) {
		this.securityCodeFlag = securityCodeFlag;
	}
	
	public List<GoodsSalesDetailExtend> getGoodsSalesDetailExtendList() {
		return goodsSalesDetailExtendList;
	}
	
	public void setGoodsSalesDetailExtendList(
			List<GoodsSalesDetailExtend> goodsSalesDetailExtendList) {
		this.goodsSalesDetailExtendList = goodsSalesDetailExtendList;
	}

	public String getExField6() {
		return exField6;
	}

	public void setExField6(String exField6) {
		this.exField6 = exField6;
	}

	public String getManualDiscount() {
		return manualDiscount;
	}

	public void setManualDiscount(String manualDiscount) {
		this.manualDiscount = manualDiscount;
	}

	public String getProFlag() {
		return proFlag;
	}

	public void setProFlag(String proFlag) {
		this.proFlag = proFlag;
	}

	public String getDisFlag() {
		return disFlag;
	}

	public void setDisFlag(String disFlag) {
		this.disFlag = disFlag;
	}

	public String getDisValue() {
		return disValue;
	}

	public void setDisValue(String disValue) {
		this.disValue = disValue;
	}

	/**
	 * Accessor for the public autoDiscount field; the method and direct field access read and
	 * write the same value.
	 */
	public boolean isAutoDiscount() {
		return autoDiscount;
	}

	public void setAutoDiscount(boolean autoDiscount) {
		this.autoDiscount = autoDiscount;
	}

	public boolean isRuleGiftFlag() {
		return ruleGiftFlag;
	}

	public void setRuleGiftFlag(boolean ruleGiftFlag) {
		this.ruleGiftFlag = ruleGiftFlag;
	}

	/**
	 * Returns null until set, since quantity is a boxed Long with no starting value.
	 */
	public Long getQuantity() {
		return quantity;
	}

	public void setQuantity(Long quantity) {
		this.quantity = quantity;
	}

	public boolean isInPromotion() {
		return inPromotion;
	}

	public void setInPromotion(boolean inPromotion) {
		this.inPromotion = inPromotion;
	}

	public boolean isRecoveryFlag() {
		return recoveryFlag;
	}

	public void setRecoveryFlag(boolean recoveryFlag) {
		this.recoveryFlag = recoveryFlag;
	}

	public Long getPayPrice() {
		return payPrice;
	}

	public void setPayPrice(Long payPrice) {
		this.payPrice = payPrice;
	}

	public long getStockNumber() {
		return stockNumber;
	}

	public void setStockNumber(long stockNumber) {
		this.stockNumber = stockNumber;
	}

	public boolean isProNormalPriceFlag() {
		return isProNormalPriceFlag;
	}

	public void setProNormalPriceFlag(boolean isProNormalPriceFlag) {
		this.isProNormalPriceFlag = isProNormalPriceFlag;
	}

	public boolean isInProFlag() {
		return isInProFlag;
	}

	public void setInProFlag(boolean isInProFlag) {
		this.isInProFlag = isInProFlag;
	}

	/**
	 * ispromotion is a String, not a boolean, so callers compare its text; no set of values is
	 * enforced here.
	 */
	public String getIspromotion() {
		return ispromotion;
	}

	public void setIspromotion(String ispromotion) {
		this.ispromotion = ispromotion;
	}

	public String getLineId() {
		return lineId;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public String getGoodsCode() {
		return goodsCode;
	}

	public void setGoodsCode(String goodsCode) {
		this.goodsCode = goodsCode;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getModalId() {
		return modalId;
	}

	public void setModalId(String modalId) {
		this.modalId = modalId;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Long getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}

	public Long getMemberPrice() {
		return memberPrice;
	}

	public void setMemberPrice(Long memberPrice) {
		this.memberPrice = memberPrice;
	}

	public Long getDealPrice() {
		return dealPrice;
	}

	public void setDealPrice(Long dealPrice) {
		this.dealPrice = dealPrice;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	/**
	 * Static accessor for the serialization constant; it always returns 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public Long getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(Long totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getSalesNumber() {
		return salesNumber;
	}

	public void setSalesNumber(int salesNumber) {
		this.salesNumber = salesNumber;
	}

	public Long getOriSalesPrice() {
		return oriSalesPrice;
	}

	public void setOriSalesPrice(Long oriSalesPrice) {
		this.oriSalesPrice = oriSalesPrice;
	}

	public Long getOriSMmberPrice() {
		return oriSMmberPrice;
	}

	public void setOriSMmberPrice(Long oriSMmberPrice) {
		this.oriSMmberPrice = oriSMmberPrice;
	}

	public Long getOriDealPrice() {
		return oriDealPrice;
	}

	public void setOriDealPrice(Long oriDealPrice) {
		this.oriDealPrice = oriDealPrice;
	}

	public String getPromotionPrice() {
		return promotionPrice;
	}

	public void setPromotionPrice(String promotionPrice) {
		this.promotionPrice = promotionPrice;
	}

	public String getRuleGiftPromotionId() {
		return ruleGiftPromotionId;
	}

	public void setRuleGiftPromotionId(String ruleGiftPromotionId) {
		this.ruleGiftPromotionId = ruleGiftPromotionId;
	}

	public String getPromotionShare() {
		return promotionShare;
	}

	public void setPromotionShare(String promotionShare) {
		this.promotionShare = promotionShare;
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

	public boolean isNormalPrice() {
		return isNormalPrice;
	}

	public void setNormalPrice(boolean isNormalPrice) {
		this.isNormalPrice = isNormalPrice;
	}

	public boolean isDiscountFlag() {
		return discountFlag;
	}

	public void setDiscountFlag(boolean discountFlag) {
		this.discountFlag = discountFlag;
	}

	public Long getLastDealPrice() {
		return lastDealPrice;
	}

	public void setLastDealPrice(Long lastDealPrice) {
		this.lastDealPrice = lastDealPrice;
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

	public boolean isSpecialMsPriceFlag() {
		return specialMsPriceFlag;
	}

	public void setSpecialMsPriceFlag(boolean specialMsPriceFlag) {
		this.specialMsPriceFlag = specialMsPriceFlag;
	}

	public void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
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

	public boolean isTicketFlag() {
		return ticketFlag;
	}

	public void setTicketFlag(boolean ticketFlag) {
		this.ticketFlag = ticketFlag;
	}

	

	public boolean isInTicketFlag() {
		return inTicketFlag;
	}

	public void setInTicketFlag(boolean inTicketFlag) {
		this.inTicketFlag = inTicketFlag;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isSpFlag() {
		return spFlag;
	}

	public void setSpFlag(boolean spFlag) {
		this.spFlag = spFlag;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}
	public String getKindId() {
		return kindId;
	}

	public void setKindId(String kindId) {
		this.kindId = kindId;
	}

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}

	public String getGuideNo() {
		return guideNo;
	}

	public void setGuideNo(String guideNo) {
		this.guideNo = guideNo;
	}

	public String getGuideName() {
		return guideName;
	}

	public void setGuideName(String guideName) {
		this.guideName = guideName;
	}

	public String getExField3() {
		return exField3;
	}

	public void setExField3(String exField3) {
		this.exField3 = exField3;
	}

	public String getExField2() {
		return exField2;
	}

	public void setExField2(String exField2) {
		this.exField2 = exField2;
	}

	/**
	 * Returns a single String despite the name; the field is declared further down, which Java
	 * allows because fields are in scope throughout the class body.
	 */
	public String getGoodsTagList() {
		return goodsTagList;
	}

	public void setGoodsTagList(String goodsTagList) {
		this.goodsTagList = goodsTagList;
	}

	private String goodsTagList;
	

	public String getAutoDisPromId() {
		return autoDisPromId;
	}

	public void setAutoDisPromId(String autoDisPromId) {
		this.autoDisPromId = autoDisPromId;
	}
	/**
	 * 重写clone方法
	 */
	@Override
	public Object clone() { 
		// Starts as null so that the method still has a value to return after the catch block.
		GoodsSalesItemPojo o = null;
		try { 
			// Delegates the copying to the superclass and casts the result; nothing here copies
			// the list, map or DTO fields separately, so how deeply they are copied depends on
			// that superclass clone.
			o = (GoodsSalesItemPojo) super.clone(); 
		} catch (CloneNotSupportedException e) { 
			// If the superclass refuses to clone, the trace is printed and null is returned
			// instead of an exception, so callers should check the result before using it.
			e.printStackTrace(); 
		} 
		return o; 
	} 
	
	
	public Long getSuperSalesPrice() {
		return superSalesPrice;
	}

	public void setSuperSalesPrice(Long superSalesPrice) {
		this.superSalesPrice = superSalesPrice;
	}

	public String getAllowDiscount() {
		return allowDiscount;
	}

	public void setAllowDiscount(String allowDiscount) {
		this.allowDiscount = allowDiscount;
	}

	
	public String getMainWay() {
		return mainWay;
	}

	public void setMainWay(String mainWay) {
		this.mainWay = mainWay;
	}
	
	public Long getShareTicketMoney() {
		return shareTicketMoney;
	}

	public void setShareTicketMoney(Long shareTicketMoney) {
		this.shareTicketMoney = shareTicketMoney;
	}

	public Long getSharePromMoney() {
		return sharePromMoney;
	}

	public void setSharePromMoney(Long sharePromMoney) {
		this.sharePromMoney = sharePromMoney;
	}

	public Long getTicketUseTimes() {
		return ticketUseTimes;
	}

	public void setTicketUseTimes(Long ticketUseTimes) {
		this.ticketUseTimes = ticketUseTimes;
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

	public Long getSpecialMsPrice() {
		return specialMsPrice;
	}

	public void setSpecialMsPrice(Long specialMsPrice) {
		this.specialMsPrice = specialMsPrice;
	}

	public Long getSpecialMsPrice2() {
		return specialMsPrice2;
	}

	public void setSpecialMsPrice2(Long specialMsPrice2) {
		this.specialMsPrice2 = specialMsPrice2;
	}

	public Long getSpecialMsPrice3() {
		return specialMsPrice3;
	}

	public void setSpecialMsPrice3(Long specialMsPrice3) {
		this.specialMsPrice3 = specialMsPrice3;
	}

	public Long getSpecialMsPrice4() {
		return specialMsPrice4;
	}

	public void setSpecialMsPrice4(Long specialMsPrice4) {
		this.specialMsPrice4 = specialMsPrice4;
	}

	public Long getSpecialMsPrice5() {
		return specialMsPrice5;
	}

	public void setSpecialMsPrice5(Long specialMsPrice5) {
		this.specialMsPrice5 = specialMsPrice5;
	}

	public Long getMemberPrice1() {
		return memberPrice1;
	}

	public void setMemberPrice1(Long memberPrice1) {
		this.memberPrice1 = memberPrice1;
	}

	public boolean isInTicketDisFlag() {
		return inTicketDisFlag;
	}

	public void setInTicketDisFlag(boolean inTicketDisFlag) {
		this.inTicketDisFlag = inTicketDisFlag;
	}

	public boolean isTicketNormalPrice() {
		return isTicketNormalPrice;
	}

	public void setTicketNormalPrice(boolean isTicketNormalPrice) {
		this.isTicketNormalPrice = isTicketNormalPrice;
	}

	public boolean isSmgGoodsPrice() {
		return isSmgGoodsPrice;
	}

	public void setSmgGoodsPrice(boolean isSmgGoodsPrice) {
		this.isSmgGoodsPrice = isSmgGoodsPrice;
	}

	public String getGoodsPackageId() {
		return goodsPackageId;
	}

	public void setGoodsPackageId(String goodsPackageId) {
		this.goodsPackageId = goodsPackageId;
	}

	public String getExField8() {
		return exField8;
	}

	public void setExField8(String exField8) {
		this.exField8 = exField8;
	}

	public String getProductNo() {
		return productNo;
	}

	public void setProductNo(String productNo) {
		this.productNo = productNo;
	}

	public String getInPromotionId() {
		return inPromotionId;
	}

	public void setInPromotionId(String inPromotionId) {
		this.inPromotionId = inPromotionId;
	}

	public boolean isAutoPackageDis() {
		return autoPackageDis;
	}

	public void setAutoPackageDis(boolean autoPackageDis) {
		this.autoPackageDis = autoPackageDis;
	}

	public Long getPrintPrice() {
		return printPrice;
	}

	public void setPrintPrice(Long printPrice) {
		this.printPrice = printPrice;
	}

	public String getUseTicketNo() {
		return useTicketNo;
	}

	public void setUseTicketNo(String useTicketNo) {
		this.useTicketNo = useTicketNo;
	}

	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getMemberLevel() {
		return memberLevel;
	}
	public void setMemberLevel(String memberLevel) {
		this.memberLevel = memberLevel;
	}
	/**
	 * Returns the stored map itself, so edits through it change this line's data.
	 */
	public Map<String, String> getMemberLevelPriceMap() {
		return memberLevelPriceMap;
	}
	public void setMemberLevelPriceMap(Map<String, String> memberLevelPriceMap) {
		this.memberLevelPriceMap = memberLevelPriceMap;
	}
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public List<GoodsTicketPojo> getTicketPojoList() {
		return ticketPojoList;
	}

	/**
	 * Stores the caller's list itself; the field is null until this is called.
	 */
	public void setTicketPojoList(List<GoodsTicketPojo> ticketPojoList) {
		this.ticketPojoList = ticketPojoList;
	}

	/**
	 * @return the purchasePrice
	 */
	public Long getPurchasePrice() {
		return purchasePrice;
	}

	/**
	 * @param purchasePrice the purchasePrice to set
	 */
	public void setPurchasePrice(Long purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public String getSuperMemberType() {
		return superMemberType;
	}

	public void setSuperMemberType(String superMemberType) {
		this.superMemberType = superMemberType;
	}

	public String getSmgInfoStr() {
		return smgInfoStr;
	}

	public void setSmgInfoStr(String smgInfoStr) {
		this.smgInfoStr = smgInfoStr;
	}

	public long getSmgInfoNumber() {
		return smgInfoNumber;
	}

	public void setSmgInfoNumber(long smgInfoNumber) {
		this.smgInfoNumber = smgInfoNumber;
	}

	public String getOldIndexId() {
		return oldIndexId;
	}

	public void setOldIndexId(String oldIndexId) {
		this.oldIndexId = oldIndexId;
	}

	public String getPrmDisType() {
		return prmDisType;
	}

	public void setPrmDisType(String prmDisType) {
		this.prmDisType = prmDisType;
	}

	public String getPrmGoodsCode() {
		return prmGoodsCode;
	}

	public void setPrmGoodsCode(String prmGoodsCode) {
		this.prmGoodsCode = prmGoodsCode;
	}

	public String getPrmGoodsBarcode() {
		return prmGoodsBarcode;
	}

	public void setPrmGoodsBarcode(String prmGoodsBarcode) {
		this.prmGoodsBarcode = prmGoodsBarcode;
	}

	public String getPrmGoodsKindCode() {
		return prmGoodsKindCode;
	}

	public void setPrmGoodsKindCode(String prmGoodsKindCode) {
		this.prmGoodsKindCode = prmGoodsKindCode;
	}

	public String getPrmGoodsBrandCode() {
		return prmGoodsBrandCode;
	}

	public void setPrmGoodsBrandCode(String prmGoodsBrandCode) {
		this.prmGoodsBrandCode = prmGoodsBrandCode;
	}


	/**
	 * Set either directly by setInPrmPromotion or as a side effect of setPromotionScope, so both
	 * paths must be considered when tracing its value.
	 */
	public boolean isInPrmPromotion() {
		return inPrmPromotion;
	}
	
	public void setInPrmPromotion(boolean inPrmPromotion) {
		this.inPrmPromotion = inPrmPromotion;
	}
	
	public boolean isInNormalPromotion() {
		return inNormalPromotion;
	}

	
	public void setInNormalPromotion(boolean inNormalPromotion) {
		this.inNormalPromotion = inNormalPromotion;
	}
	
	public boolean isAutoPrmDisProm() {
		return autoPrmDisProm;
	}

	public void setAutoPrmDisProm(boolean autoPrmDisProm) {
		this.autoPrmDisProm = autoPrmDisProm;
	}

	/***
	 * 促销标志 
	 */
	public void setPromotionScope(String promotionScope) {
		// Compares with the literal first so a null scope does not throw; null falls through to
		// the last branch. For example, calling with "prm" and then "chain" leaves both flags
		// true, because each branch sets only its own flag and never clears the other.
		if ("prm".equals(promotionScope)) {
			this.inPrmPromotion = true;
		} else if ("chain".equals(promotionScope)) {
			// Only inNormalPromotion changes here; an inPrmPromotion that is already true stays
			// true.
			this.inNormalPromotion = true;
		} else {
			// Any other value, including null, resets both flags to false; this is the only branch
			// of the method that clears a flag set by an earlier call.
			this.inPrmPromotion = false;
			this.inNormalPromotion = false;
		}
	}
}
