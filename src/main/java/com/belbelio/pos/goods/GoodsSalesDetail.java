/*
 * Holds the data for one line of a point-of-sale sales document. It carries the line's identity
 * and links back to an original sale or return line, several price and member-price slots,
 * quantities, and promotion, ticket and discount flags. It also holds the share amounts for
 * spreading discounts over lines, guide attribution, deposit, pickup and gift counts, and
 * inventory attributes. Almost every method is a plain getter or setter over one field, so callers
 * fill and read the object in any order. The field initialisers set the starting state.
 * setPromotionScope is the one method that maps an input to other fields. getSalesDate fixes how
 * fastjson writes the sale date.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.deposit.pojo.GoodsSalesDepositPojo;
import com.belbelio.pos.memberjoint.dto.MemberJointActivityDto;
import com.belbelio.pos.promotion.GoodsTicketPojo;
import com.belbelio.pos.supermember.MsSuperMemberGradeGoods;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * GoodsSalesDetail entity.
 */
public class GoodsSalesDetail extends DataEntity {

	/**
	 * Fixes the Java serialization version of this class as the DataEntity hierarchy sees it.
	 * Changing it makes streams written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 8557820429487835322L;
	private String id;
	private String salesNo;
	private String salesId;
	private String oriSalesNo;//原销售单据号
	private String oriDetailId;//原销售单明细ID
	private String brandId;
	private String goodsId;
	private String barCode;
	private String goodsCode;
	private String kindCode;
	private String brandCode;
	private String goodsStatus;
	private String kindId;
	private String modalId;
	/**
	 * The money fields here are boxed Long, so null means "not set" and is different from zero.
	 * Nothing in this class keeps salesPrice, payPrice and dealPrice in any relation to one
	 * another. Callers that unbox one of them must handle null first.
	 */
	private Long salesPrice;
	private Long payPrice;
	private Long dealPrice;
	/**
	 * Boxed, so a line whose count was never set reports null rather than 0 from getSalesNumber.
	 */
	private Long salesNumber;
	private String guideId;
	private String guideNo;
	private String guideName;
	private String ispromotion;
	private boolean recoveryFlag; //恢复原值标识 销售时置为true 清空购物车时置为false
	private String productionBarchNo;
	private Long salesReturnNo;
    /**
     * This is a primitive long, unlike salesReturnNo above it. It starts at 0 and can never be
     * null, so getReturnToltalNum always returns a number.
     */
    private long returnToltalNum;
	private Long goodProfit;
	private Long goodsDeduct1;
	private Long goodsDeduct2;
	private Long goodsDeduct3;
	private Long goodsDeduct4;
	private String goodsName;
	private String salesStatus;
	private String ticketId;//优惠券编号
	private String promotionId; //优惠活动编号 
	/**
	 * 手持产品采用
	 * out出库  in入库 card赠送卡
	 */
	private String classId;
	private String unit;
	
	private boolean specialMsPriceFlag;//是否开启特殊供价
	
	/**
	 * Five separate special-price slots, each with its own getter and setter. specialMsPriceFlag
	 * is stored on its own, and no code here reads the flag when a price is returned.
	 */
	private Long specialMsPrice;//特殊供价
	private Long specialMsPrice2;//特殊供价
	private Long specialMsPrice3;//特殊供价
	private Long specialMsPrice4;//特殊供价
	private Long specialMsPrice5;//特殊供价
	
	/**
	 * memberPrice and memberPrice1 through memberPrice5 are six independent slots, even though two
	 * carry the same label. Each getter returns only its own field. The String memberPriceList
	 * further down is not parsed into these fields.
	 */
	private Long memberPrice;//金卡
	private Long memberPrice1;//金卡
	private Long memberPrice2;//普通
	private Long memberPrice3;//班长卡
	private Long memberPrice4;//黄金
	private Long memberPrice5;//内部
	
	private Long superSalesPrice;//会员价
	private String checkSalesId;//参与活动的销售流水ID
	/**
	 * Primitive long, defaulting to 0. A detail that was never given a count reports zero gift or
	 * discount uses, not null.
	 */
	private long quantity;//可赠送次数或者折扣次数
	
	/**
	 * Boxed, so an unset order quantity reads as null. Its accessors sit right below it rather
	 * than with the others.
	 */
	private Long wmsQuantity;//WMS下单数量
	public Long getWmsQuantity() {
		return wmsQuantity;
	}
	public void setWmsQuantity(Long wmsQuantity) {
		this.wmsQuantity = wmsQuantity;
	}

	private boolean checked;
	/**
	 * The accessors are isSmgGoodsPrice and setSmgGoodsPrice. JavaBeans introspection and JSON
	 * binding therefore see a boolean property named smgGoodsPrice, not isSmgGoodsPrice.
	 */
	private boolean isSmgGoodsPrice;
	
	private String ticket;
	/**
	 * Public as well as exposed through isTicketFlag and setTicketFlag. The setter is a bare
	 * assignment, so writing the field directly gives the same state as calling it.
	 */
	public boolean ticketFlag;
	private boolean inTicketDisFlag;
	
	/**
	 * Public field with plain accessors isSpFlag and setSpFlag. A direct write and a setter call
	 * are interchangeable.
	 */
	public boolean spFlag;
	/**
	 * Starts as "normal", so a detail built without a barcode type reports that value, not null.
	 */
	private String barCodeType="normal";//商品简码，normal=正常，shortTwo=1位，shortOne=2位，concat=拼接 
	private String promotionShare;
	private String retSalesDetailId;//退货流水详情ID
	
	/**
	 * Four independent promotion booleans, all false on a new instance. inPrmPromotion and
	 * inNormalPromotion can also be changed by setPromotionScope, which may set or clear them.
	 */
	private boolean inPromotion;
	private boolean inPrmPromotion;
	private boolean inNormalPromotion;
	private boolean inTicketFlag;
	/**
	 * Reads verifyMode, which is declared further down the class. Java lets methods use fields
	 * declared later. Several accessor pairs in this class come before their fields in this way.
	 */
	public String getVerifyMode() {
		return verifyMode;
	}
	public void setVerifyMode(String verifyMode) {
		this.verifyMode = verifyMode;
	}

	public String getSecurityCode() {
		return securityCode;
	}
	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}

	/**
	 * Returns the boxed Boolean. It starts as false from its initialiser, but the setter accepts
	 * null. A caller that unboxes the result straight into a boolean gets a NullPointerException
	 * once null has been stored.
	 */
	public Boolean getUseReturnGoods() {
		return useReturnGoods;
	}
	public void setUseReturnGoods(Boolean useReturnGoods) {
		this.useReturnGoods = useReturnGoods;
	}


	public String getInputCode() {
		return inputCode;
	}
	public void setInputCode(String inputCode) {
		this.inputCode = inputCode;
	}
	public String getNewSecurityCode() {
		return newSecurityCode;
	}
	public void setNewSecurityCode(String newSecurityCode) {
		this.newSecurityCode = newSecurityCode;
	}
	public String getNewSeriesNumber() {
		return newSeriesNumber;
	}
	public void setNewSeriesNumber(String newSeriesNumber) {
		this.newSeriesNumber = newSeriesNumber;
	}
	/**
	 * The list price is kept as a String, while most other prices are Long. No conversion between
	 * the two happens here.
	 */
	private String normalPrice; //原价
	/**
	 * Both fields start with "is", and their accessors drop it:
	 * isProNormalPriceFlag/setProNormalPriceFlag and isTicketNormalPrice/setTicketNormalPrice.
	 * Bean tools therefore map them to properties without the prefix.
	 */
	private boolean isProNormalPriceFlag;
	private boolean isTicketNormalPrice;
	private boolean autoDiscount; //是否自动折扣;
	/**
	 * Public, and also reachable through getAutoDisPromId and setAutoDisPromId.
	 */
	public String autoDisPromId;//自动折扣ID
	private boolean autoPrmDisProm; //是否自动折扣给厂家的；
	/**
	 * Public boolean, false by default. isAutoPackageDis and setAutoPackageDis read and write the
	 * same field.
	 */
	public boolean autoPackageDis; //自动捞佣金的折扣
	
	/**
	 * Like normalPrice, this deal-price record is a String and is not tied to the Long dealPrice
	 * by any code here.
	 */
	private String oriDealPrice; //记录实际成交价
	/**
	 * These discount markers are public fields with matching accessors. disValue is a primitive
	 * long, so it defaults to 0 and cannot be null, while the flags default to null.
	 */
	public String manualDiscount; //记录手工折扣
	public String proFlag;
	public String disFlag;
	public long disValue;
	private String mainWay;   //手持采用:out出库   in入库 zero 0库存
	private String providerId;
	private String exField1;
	private String exField2;//管理限购商品
	private String exField3; // 记录限时折扣的折扣ID
	private String exField4; // 记录限时折扣标识
	private String productNo;
	private String exField5; //手持用
	/**
	 * Defaults to the string "0", not null.
	 */
	private String useSrmFlag = "0";
	public String getUseSrmFlag() {
		return useSrmFlag;
	}
	public void setUseSrmFlag(String useSrmFlag) {
		this.useSrmFlag = useSrmFlag;
	}
	/**
	 * totalDiscount is declared just below. Its getter and setter only store and return it, and do
	 * not add up any of the share fields.
	 */
	public Long getTotalDiscount() {
		return totalDiscount;
	}
	public void setTotalDiscount(Long totalDiscount) {
		this.totalDiscount = totalDiscount;
	}
	private String exField7; //手持用
	private String memberPriceList; //电销用
	private String size;
	private String colorId;
	private String exField10;
	private String securityCode;
	private String inputCode;
	private String verifyMode;
	private String newSecurityCode;
	private String newSeriesNumber;
	/**
	 * These two public fields are separate from sharePromMoney and shareTicketMoney declared
	 * later, despite the similar names. Nothing in this class copies one into another, so a caller
	 * must read the same field it wrote.
	 */
	public Long promShareMoney;
	public Long ticketShareMoney;
	/**
	 * Starts as Boolean.FALSE, so getUseReturnGoods returns false, not null, until someone sets
	 * it.
	 */
	private Boolean  useReturnGoods=false;
	/**
	 * Three independent boxed amounts. payableAmount, totalDiscount and lineMinPayAmount are not
	 * checked against each other or against the prices.
	 */
	private Long payableAmount;
	private Long totalDiscount;
	private Long lineMinPayAmount;
	public Long getPayableAmount() {
		return payableAmount;
	}
	public void setPayableAmount(Long payableAmount) {
		this.payableAmount = payableAmount;
	}
	public Long getLineMinPayAmount() {
		return lineMinPayAmount;
	}
	public void setLineMinPayAmount(Long lineMinPayAmount) {
		this.lineMinPayAmount = lineMinPayAmount;
	}
	public Boolean getUseSysConfigFlag() {
		return useSysConfigFlag;
	}
	public void setUseSysConfigFlag(Boolean useSysConfigFlag) {
		this.useSysConfigFlag = useSysConfigFlag;
	}
	/**
	 * Package-private Boolean with no initialiser, so it starts as null. Its public accessors come
	 * before it.
	 */
	Boolean useSysConfigFlag;
	
	/**
	 * Public, and also reached through getShareMoney and setShareMoney. It is distinct from
	 * promShareMoney, sharePromMoney and the ticket share fields.
	 */
	public Long shareMoney;//基准分摊金额
	private Long sharePromMoney;//促销活动优惠分摊金额
	/**
	 * These boxed counts are separate from the int depositNum and pickNum and from the Long
	 * depositNumber, depositingNumber and pickNumber. Each has its own accessors, and none is
	 * derived from another here.
	 */
	private Long hasDepositNum;//该具体流水已经存在的寄存条数
	private Long hasPickNum;//该具体流水已经存在的取货条数
	private String allowDiscount;   //是否允许单品打折    true：允许单品打折
	private String newAllowDiscount;//service,store
	
	private String belongGuiderId;   //所属导购员ID
	private String developGuiderId;   //开发导购员ID
	/**
	 * Initialised to true, so a new detail reports true from isAcctBookUse until it is explicitly
	 * set false.
	 */
	private boolean acctBookUse=true;    //是否计提佣金
	private Long shareTicketMoney;   //券分摊金额
	private boolean depositLimitFlag;   //是否能寄存的标记
	/**
	 * Starts at 1 rather than null, so a detail never given a value reports one group. The setter
	 * can still store null.
	 */
	private Long ticketUseTimes=1L;   //活动券中涉及到某商品的总组数
	private String discountAccountId;//下单参与折扣人员id
	private String discountUserId; //下单参加打折操作人id
	private String goodsPackageId;   //拆分打折单据标记
	private String exField6;   //是否转入积分,0否,1是
	private String exField8;   //成本折扣
	private String exField9;   //老会员积分
    private String inPromotionId;//商品级别
	private String giftPromotion;//赠送促销
	private String exField16;//积分字段,针对于小票赠送积分,在pos端触发。0：可积分 ； 1：不可积分
	private String exField17;//积分字段,针对于小票赠送并可以积分的一些促销活动Id，导数据标识。1：返回导购员账户
	private String promotionFlag;//标识该商品是否参与了该张小票所参与的所有促销的0：没有 ； 1：有商品参与了促销,供调取交易流向时使用
	private Long printPrice;
	private String zDiscountAccountId;//刷券后,,折扣导购Id
	private String zDiscountUserId;//刷券后,处理折扣人员
	/**
	 * The deposit object is stored and returned by reference. Changes a caller makes to it after
	 * setDepositPojo are visible through getDepositPojo.
	 */
	private GoodsSalesDepositPojo depositPojo;
	
	public Long getPrintPrice() {
		return printPrice;
	}
	public void setPrintPrice(Long printPrice) {
		this.printPrice = printPrice;
	}
	public String getExField8() {
		return exField8;
	}
	public void setExField8(String exField8) {
		this.exField8 = exField8;
	}
	public String getInPromotionId() {
		return inPromotionId;
	}
	public void setInPromotionId(String inPromotionId) {
		this.inPromotionId = inPromotionId;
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
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	/**
	 * This is the only setter here for oriSalesNo, and its name differs from the getter's. Bean
	 * introspection derives property names from method names, so it sees a writable oraSalesNo and
	 * a readable oriSalesNo.
	 */
	public void setOraSalesNo(String oriSalesNo) {
		this.oriSalesNo = oriSalesNo;
	}
	public String getSalesId() {
		return salesId;
	}
	public void setSalesId(String salesId) {
		this.salesId = salesId;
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
		return salesNumber;     //销售流水显示该数量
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
	public String getExField2() {
		return exField2;
	}
	public void setExField2(String exField2) {
		this.exField2 = exField2;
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
	
	public String getGoodsName() {
		return goodsName;
	}
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}
	public Long getGoodsDeduct1() {
		return goodsDeduct1;
	}
	public void setGoodsDeduct1(Long goodsDeduct1) {
		this.goodsDeduct1 = goodsDeduct1;
	}
	public Long getGoodsDeduct2() {
		return goodsDeduct2;
	}
	public void setGoodsDeduct2(Long goodsDeduct2) {
		this.goodsDeduct2 = goodsDeduct2;
	}
	public Long getGoodsDeduct3() {
		return goodsDeduct3;
	}
	public void setGoodsDeduct3(Long goodsDeduct3) {
		this.goodsDeduct3 = goodsDeduct3;
	}
	public Long getGoodsDeduct4() {
		return goodsDeduct4;
	}
	public void setGoodsDeduct4(Long goodsDeduct4) {
		this.goodsDeduct4 = goodsDeduct4;
	}
	public String getSalesStatus() {
		return salesStatus;
	}
	public void setSalesStatus(String salesStatus) {
		this.salesStatus = salesStatus;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	/**
	 * Primitive accessors, so callers get 0 rather than null for a line with no recorded returns.
	 */
	public long getReturnToltalNum() {
		return returnToltalNum;
	}
	public void setReturnToltalNum(long returnToltalNum) {
		this.returnToltalNum = returnToltalNum;
	}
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
	public String getBrandId() {
		return brandId;
	}
	public void setBrandId(String brandId) {
		this.brandId = brandId;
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
	public String getKindId() {
		return kindId;
	}
	public void setKindId(String kindId) {
		this.kindId = kindId;
	}
	/**
	 * Writes the same kindId field as setKindId. Input that arrives under the name goodsKindId and
	 * input under kindId end up in one place. Whichever setter runs last wins.
	 */
	public void setGoodsKindId(String kindId) {
		this.kindId =kindId;
	}
	public String getModalId() {
		return modalId;
	}
	public void setModalId(String modalId) {
		this.modalId = modalId;
	}
	public String getTicketId() {
		return ticketId;
	}
	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
	public String getGoodsStatus() {
		return goodsStatus;
	}
	public void setGoodsStatus(String goodsStatus) {
		this.goodsStatus = goodsStatus;
	}
	 
	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getPromotionShare() {
		return promotionShare;
	}

	public void setPromotionShare(String promotionShare) {
		this.promotionShare = promotionShare;
	}

	public String getCheckSalesId() {
		return checkSalesId;
	}

	public void setCheckSalesId(String checkSalesId) {
		this.checkSalesId = checkSalesId;
	}

	/**
	 * Primitive getter for the gift or discount count. It returns 0 on a fresh instance.
	 */
	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public boolean isInPromotion() {
		return inPromotion;
	}

	public void setInPromotion(boolean inPromotion) {
		this.inPromotion = inPromotion;
	}

	public String getNormalPrice() {
		return normalPrice;
	}

	public void setNormalPrice(String normalPrice) {
		this.normalPrice = normalPrice;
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

	public boolean isAutoDiscount() {
		return autoDiscount;
	}

	public void setAutoDiscount(boolean autoDiscount) {
		this.autoDiscount = autoDiscount;
	}

	public String getOriDealPrice() {
		return oriDealPrice;
	}

	public void setOriDealPrice(String oriDealPrice) {
		this.oriDealPrice = oriDealPrice;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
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

	public boolean isSpecialMsPriceFlag() {
		return specialMsPriceFlag;
	}

	public void setSpecialMsPriceFlag(boolean specialMsPriceFlag) {
		this.specialMsPriceFlag = specialMsPriceFlag;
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

	public String getDisFlag() {
		return disFlag;
	}

	public void setDisFlag(String disFlag) {
		this.disFlag = disFlag;
	}

	public long getDisValue() {
		return disValue;
	}

	public void setDisValue(long disValue) {
		this.disValue = disValue;
	}

	public String getProFlag() {
		return proFlag;
	}

	public void setProFlag(String proFlag) {
		this.proFlag = proFlag;
	}

	public String getMainWay() {
		return mainWay;
	}

	public void setMainWay(String mainWay) {
		this.mainWay = mainWay;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public String getExField3() {
		return exField3;
	}

	public void setExField3(String exField3) {
		this.exField3 = exField3;
	}

	public String getExField4() {
		return exField4;
	}

	public void setExField4(String exField4) {
		this.exField4 = exField4;
	}

	public boolean isSpFlag() {
		return spFlag;
	}

	public void setSpFlag(boolean spFlag) {
		this.spFlag = spFlag;
	}
 

	public String getExField1() {
		return exField1;
	}

	public void setExField1(String exField1) {
		this.exField1 = exField1;
	}


	public String getProductNo() {
		return productNo;
	}

	public void setProductNo(String productNo) {
		this.productNo = productNo;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public Long getPromShareMoney() {
		return promShareMoney;
	}

	public void setPromShareMoney(Long promShareMoney) {
		this.promShareMoney = promShareMoney;
	}

	public Long getTicketShareMoney() {
		return ticketShareMoney;
	}

	public void setTicketShareMoney(Long ticketShareMoney) {
		this.ticketShareMoney = ticketShareMoney;
	}

	public String getColorId() {
		return colorId;
	}

	public void setColorId(String colorId) {
		this.colorId = colorId;
	}

	public Long getHasDepositNum() {
		return hasDepositNum;
	}

	public void setHasDepositNum(Long hasDepositNum) {
		this.hasDepositNum = hasDepositNum;
	}

	public Long getHasPickNum() {
		return hasPickNum;
	}

	public void setHasPickNum(Long hasPickNum) {
		this.hasPickNum = hasPickNum;
	}

 	public String getAutoDisPromId() {
		return autoDisPromId;
	}

	public void setAutoDisPromId(String autoDisPromId) {
		this.autoDisPromId = autoDisPromId;
	}

	public Long getSuperSalesPrice() {
		return superSalesPrice;
	}

	public void setSuperSalesPrice(Long superSalesPrice) {
		this.superSalesPrice = superSalesPrice;
	}
  
  
	public String getBarCodeType() {
		return barCodeType;
	}
	public void setBarCodeType(String barCodeType) {
		this.barCodeType = barCodeType;
	}
	public String getExField5() {
		return exField5;
	}
	public void setExField5(String exField5) {
		this.exField5 = exField5;
	}
	public String getAllowDiscount() {
		return allowDiscount;
	}
	public void setAllowDiscount(String allowDiscount) {
		this.allowDiscount = allowDiscount;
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
	public boolean isAcctBookUse() {
		return acctBookUse;
	}
	public void setAcctBookUse(boolean acctBookUse) {
		this.acctBookUse = acctBookUse;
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
	public Long getShareMoney() {
		return shareMoney;
	}
	public void setShareMoney(Long shareMoney) {
		this.shareMoney = shareMoney;
	}
	public String getDiscountAccountId() {
		// Reads the account id of the person taking part in the discount. zDiscountAccountId holds
		// the one recorded after a ticket is applied.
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
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public String getMemberPriceList() {
		return memberPriceList;
	}
	public void setMemberPriceList(String memberPriceList) {
		this.memberPriceList = memberPriceList;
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
	
	
	public boolean isRecoveryFlag() {
		return recoveryFlag;
	}
	public void setRecoveryFlag(boolean recoveryFlag) {
		this.recoveryFlag = recoveryFlag;
	}
	/**
	 * Accessors for the field isProNormalPriceFlag. The "is" in the field name is not repeated in
	 * the method names.
	 */
	public boolean isProNormalPriceFlag() {
		return isProNormalPriceFlag;
	}
	public void setProNormalPriceFlag(boolean isProNormalPriceFlag) {
		this.isProNormalPriceFlag = isProNormalPriceFlag;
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
	public boolean isDepositLimitFlag() {
		return depositLimitFlag;
	}
	public void setDepositLimitFlag(boolean depositLimitFlag) {
		this.depositLimitFlag = depositLimitFlag;
	}
	public String getGoodsPackageId() {
		return goodsPackageId;
	}
	public void setGoodsPackageId(String goodsPackageId) {
		this.goodsPackageId = goodsPackageId;
	}
	
	public boolean isAutoPrmDisProm() {
		return autoPrmDisProm;
	}
	public void setAutoPrmDisProm(boolean autoPrmDisProm) {
		this.autoPrmDisProm = autoPrmDisProm;
	}
	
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
	
	
	public boolean isAutoPackageDis() {
		return autoPackageDis;
	}
	public void setAutoPackageDis(boolean autoPackageDis) {
		this.autoPackageDis = autoPackageDis;
	}
	public String getExField10() {
		return exField10;
	}
	public void setExField10(String exField10) {
		this.exField10 = exField10;
	}

	/**
	 * Returns the stored list itself, not a copy. Callers that add to it change this detail's
	 * state.
	 */
	public List<MsSuperMemberGradeGoods> getMsSuperMemberGradeGoodsList() {
		return msSuperMemberGradeGoodsList;
	}
	public void setMsSuperMemberGradeGoodsList(List<MsSuperMemberGradeGoods> msSuperMemberGradeGoodsList) {
		this.msSuperMemberGradeGoodsList = msSuperMemberGradeGoodsList;
	}
	
	public String getGoodsFullName() {
		return goodsFullName;
	}
	public void setGoodsFullName(String goodsFullName) {
		this.goodsFullName = goodsFullName;
	}
	
	
	/**
	 * Turns a scope string into the two promotion flags, without keeping the string itself. "prm"
	 * sets inPrmPromotion to true. "chain" sets inNormalPromotion to true. Anything else,
	 * including null, clears both. A match never clears the other flag: calling with "prm" and
	 * then "chain" leaves both true. Passing any other value resets the pair. equals is called on
	 * the literal, so a null argument is handled without an exception.
	 */
	public void setPromotionScope(String promotionScope) {
		if("prm".equals(promotionScope)){
			this.inPrmPromotion=true;
		}else if("chain".equals(promotionScope)){
			this.inNormalPromotion=true;
		}else{
			this.inPrmPromotion=false;
			this.inNormalPromotion=false;
		}
	}	
	/**
	 * Reads type, whose allowed values are listed at its declaration further down.
	 */
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Primitive int, unlike the Long hasDepositNum and depositNumber, so it reads 0 when unset.
	 */
	public int getDepositNum() {
		return depositNum;
	}
	public void setDepositNum(int depositNum) {
		this.depositNum = depositNum;
	}
	
	/**
	 * Primitive int count that defaults to 0. It is separate from hasPickNum and pickNumber.
	 */
	public int getPickNum() {
		return pickNum;
	}
	public void setPickNum(int pickNum) {
		this.pickNum = pickNum;
	}

	public GoodsSalesDepositPojo getDepositPojo() {
		return depositPojo;
	}
	public void setDepositPojo(GoodsSalesDepositPojo depositPojo) {
		this.depositPojo = depositPojo;
	}
	/**
	 * The returned id belongs to a deposit return. It is independent of the Long salesReturnNo.
	 */
	public String getDepositSalesReturnNo() {
		return depositSalesReturnNo;
	}
	public void setDepositSalesReturnNo(String depositSalesReturnNo) {
		this.depositSalesReturnNo = depositSalesReturnNo;
	}
	public String getClassId() {
		return classId;
	}
	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getExField14() {
		return exField14;
	}
	public void setExField14(String exField14) {
		this.exField14 = exField14;
	}
	public String getStyle() {
		return style;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	/**
	 * The list is held by reference. ticketPojoListJson is a separate String, and neither field is
	 * built from the other in this class.
	 */
	public List<GoodsTicketPojo> getTicketPojoList() {
		return ticketPojoList;
	}
	public void setTicketPojoList(List<GoodsTicketPojo> ticketPojoList) {
		this.ticketPojoList = ticketPojoList;
	}
	public String getManageMode() {
		return manageMode;
	}
	public void setManageMode(String manageMode) {
		this.manageMode = manageMode;
	}
	/**
	 * Stored as given. Nothing here serialises ticketPojoList into it or parses it back.
	 */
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
	
	/**
	 * Boxed purchase price. It is unrelated in code to salesPrice or the special prices.
	 */
	public Long getPurchasePrice() {
		return purchasePrice;
	}
	public void setPurchasePrice(Long purchasePrice) {
		this.purchasePrice = purchasePrice;
	}
	public Long getExField13() {
		return exField13;
	}
	public void setExField13(Long exField13) {
		this.exField13 = exField13;
	}
	public String getOriDetailId() {
		return oriDetailId;
	}
	public void setOriDetailId(String oriDetailId) {
		this.oriDetailId = oriDetailId;
	}
	private String type;//类型：normal(普通进销存),drug(医药公司专用进销存)
	private int depositNum;//可寄存次数
	private int pickNum;//可取货次数
	private String depositSalesReturnNo; //寄存退货时记录退货寄存的流水ID
	private String exField14;//赠送商品,表明是参与了的满赠活动返回的1 , 没有则为null
	private String exField15;//门店调取交易流水时,标识退款时使用的支付方式
	private String pickGuideId;//取货导购id
	private String performanceBelongOfficeId;//业绩所属机构id
	private String performanceBelongGuideId;//业绩所属导购id
	
	private String brandNameT;
	
	private String oneKindCode;
	private String twoKindCode;
	private String threeKindCode;
	private Long refundNum;//剩余数量;//退货用结束

	private String salesChannelId;
	/**
	 * Explicitly starts at 0, and being primitive it can never be null.
	 */
	private long exchangeTotalNum = 0;//推送ERP 换货时的可换货总数量
	private String cashierName;
	private Date salesDate;
	/**
	 * Stored as given. It is not computed from dealPrice and salesNumber here.
	 */
	private Long dealTotalPrice;//成交总价
	private Long depositNumber;//一键寄存时使用&可寄存数量
	private Long sendNumber;//赠送数量
	/**
	 * The line number is a String, so it sorts as text, not numerically, wherever it is compared
	 * as stored.
	 */
	private String lineNo;//商品行号
	/**
	 * exField19 is a boxed Integer, while exField20 and most other exField slots are Strings.
	 */
	private Integer exField19;//是否二级导购的省份
	private String  exField20;//是否二级导购的城市

	/**
	 * Kept as BigDecimal, unlike the Long share amounts. Mixing the two needs an explicit
	 * conversion by the caller.
	 */
	private BigDecimal realRebateDiscountAmount;
	private BigDecimal remainingCashShareMoney;
	private String isSendGift;
	private String publishDate;
	private String season;
	
	/**
	 * These three Strings are only stored. No code here applies checkRegularExpression to a code
	 * or compares the bottom codes.
	 */
	private String specialBottomCode;
	private String checkBottomCode;
	private String checkRegularExpression;
	
	private Long brandCouponShareMoney;//优惠券品牌折扣券分摊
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
	public void setCheckRegularExpression(String checkRegularExpression) {
		this.checkRegularExpression = checkRegularExpression;
	}
	public String getSeason() {
		return season;
	}
	public void setSeason(String season) {
		this.season = season;
	}
	public String getPublishDate() {
		return publishDate;
	}
	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}
	
	/**
	 * A list of the same element type as goodsSalesDetailSecurityList, held in its own field.
	 * Filling one does not fill the other.
	 */
	private List<GoodsSalesDetailExtend> refundSecurityList;



	public List<GoodsSalesDetailExtend> getRefundSecurityList() {
		return refundSecurityList;
	}
	public void setRefundSecurityList(List<GoodsSalesDetailExtend> refundSecurityList) {
		this.refundSecurityList = refundSecurityList;
	}
	public BigDecimal getRemainingCashShareMoney() {
		return remainingCashShareMoney;
	}
	public void setRemainingCashShareMoney(BigDecimal remainingCashShareMoney) {
		this.remainingCashShareMoney = remainingCashShareMoney;
	}
	public BigDecimal getRealRebateDiscountAmount() {
		return realRebateDiscountAmount;
	}
	public void setRealRebateDiscountAmount(BigDecimal realRebateDiscountAmount) {
		this.realRebateDiscountAmount = realRebateDiscountAmount;
	}
	public String getExField20() {
		return exField20;
	}
	public void setExField20(String exField20) {
		this.exField20 = exField20;
	}
	public Integer getExField19() {
		return exField19;
	}
	public void setExField19(Integer exField19) {
		this.exField19 = exField19;
	}
	public String getLineNo() {
		return lineNo;
	}
	public void setLineNo(String lineNo) {
		this.lineNo = lineNo;
	}
	public String getGiftPromotion() {
		return giftPromotion;
	}
	public void setGiftPromotion(String giftPromotion) {
		this.giftPromotion = giftPromotion;
	}
	public Long getSendNumber() {
		return sendNumber;
	}
	public void setSendNumber(Long sendNumber) {
		this.sendNumber = sendNumber;
	}
	public Long getDealTotalPrice() {
		return dealTotalPrice;
	}
	public void setDealTotalPrice(Long dealTotalPrice) {
		this.dealTotalPrice = dealTotalPrice;
	}
	public Long getDepositNumber() {
		return depositNumber;
	}
	public void setDepositNumber(Long depositNumber) {
		this.depositNumber = depositNumber;
	}
	/**
	 * fastjson writes salesDate in the pattern year-month-day hour:minute:second when it
	 * serialises through this getter. The setter carries no annotation.
	 */
	@JSONField(format="yyyy-MM-dd HH:mm:ss")
	public Date getSalesDate() {
		return salesDate;
	}
	public void setSalesDate(Date salesDate) {
		this.salesDate = salesDate;
	}
	public String getCashierName() {
		return cashierName;
	}
	public void setCashierName(String cashierName) {
		this.cashierName = cashierName;
	}
	
	public String getExField9() {
		return exField9;
	}
	public void setExField9(String exField9) {
		this.exField9 = exField9;
	}
	/**
	 * Primitive accessors for the exchangeable total. A fresh detail returns 0.
	 */
	public long getExchangeTotalNum() {
		return exchangeTotalNum;
	}
	public void setExchangeTotalNum(long exchangeTotalNum) {
		this.exchangeTotalNum = exchangeTotalNum;
	}
	
	
	public String getSalesChannelId() {
		return salesChannelId;
	}
	public void setSalesChannelId(String salesChannelId) {
		this.salesChannelId = salesChannelId;
	}
	public Long getRefundNum() {
		return refundNum;
	}
	public void setRefundNum(Long refundNum) {
		this.refundNum = refundNum;
	}
	

	public String getBrandNameT() {
		return brandNameT;
	}
	public void setBrandNameT(String brandNameT) {
		this.brandNameT = brandNameT;
	}
	
	public String getOneKindCode() {
		return oneKindCode;
	}
	public void setOneKindCode(String oneKindCode) {
		this.oneKindCode = oneKindCode;
	}
	public String getTwoKindCode() {
		return twoKindCode;
	}
	public void setTwoKindCode(String twoKindCode) {
		this.twoKindCode = twoKindCode;
	}
	public String getThreeKindCode() {
		return threeKindCode;
	}
	public void setThreeKindCode(String threeKindCode) {
		this.threeKindCode = threeKindCode;
	}	
	
	
	/**
	 * Getter for a field declared near the end of the class. Its setter is also placed far below,
	 * just before that field.
	 */
	public List<GoodsSalesDetailExtend> getGoodsSalesDetailSecurityList() {
		return goodsSalesDetailSecurityList;
	}
	public String getRetSalesDetailId() {
		return retSalesDetailId;
	}
	public void setRetSalesDetailId(String retSalesDetailId) {
		this.retSalesDetailId = retSalesDetailId;
	}
	public Long getBrandCouponShareMoney() {
		return brandCouponShareMoney;
	}
	public void setBrandCouponShareMoney(Long brandCouponShareMoney) {
		this.brandCouponShareMoney = brandCouponShareMoney;
	}
	
	/**
	 * Boxed Integer starting at 0, so getAcctNum returns 0 rather than null until a setter stores
	 * null.
	 */
	private Integer acctNum = 0;//核销数量

	/**
	 * These three money totals start at 0L, not null, so they can be unboxed safely until a caller
	 * sets one of them to null.
	 */
	private Long acctTotalMoney = 0L;
	private Long goodsMoney = 0L;
	private Long goodsTotalMoney = 0L;

	/**
	 * A settlement detail id that is separate from id, salesDetailId, oriDetailId and
	 * retSalesDetailId. Each has its own accessor pair.
	 */
	private String detailId;      //结款流水详情表ID
	private String style;      //手持商品款式

	private List<GoodsTicketPojo> ticketPojoList;
	private String ticketPojoListJson;
	
	/**
	 * Kept as a String, so the codes are compared as text.
	 */
	private String manageMode;      //进销存商品管理模式：0-序列号；1-批次；2-无批无序列号
	
	
	private String indexId;    //库存表id
	private Long purchasePrice;       //进销存进货价
	private Long exField13;       //请货价格2

	
	public Long getGoodsMoney() {
		return goodsMoney;
	}
	public void setGoodsMoney(Long goodsMoney) {
		this.goodsMoney = goodsMoney;
	}
	public Long getAcctTotalMoney() {
		return acctTotalMoney;
	}
	public void setAcctTotalMoney(Long acctTotalMoney) {
		this.acctTotalMoney = acctTotalMoney;
	}

	/**
	 * Starts true, so isPointDeductionCfg reports true on a new detail until it is set false.
	 */
	private boolean pointDeductionCfg = true;   //扣减门店积分
	private Long currentDealPrice;       //记录当前成交价，目前记录下转账折扣前的价格，用于结算时分摊比例

	private String recommendedGuideId;   //关联导购ID
	private String recommendedGuideNo;   //关联导购编号
	private String recommendedGuideName;  //关联导购名称
	private String recommendedGuideOfficeId; //关联导购机构ID
	
	private String salesDetailId;   //下单单据号
	
	/**
	 * shopSendNum, logisticsSendNum and wmsSendNum each start at 0L and are set on their own.
	 */
	private Long shopSendNum = 0L;  //门店赠送数量

	private Long logisticsSendNum = 0L; //物流赠送数量

	private Long wmsSendNum = 0L; //物流赠送数量

	private Long ticketDeductionSalesPrice;   //活动券减免后的标准供价之和
	
	private String functions; 
	/**
	 * Starts at 0L. Nothing in this class adds shopSendNum and logisticsSendNum into it, so any
	 * caller that changes those must set this total itself.
	 */
	private Long totalSendNum = 0L; //赠送总数量(物流赠送+门店赠送)
	private Long pickNumber;
	private Long depositingNumber;
	private String tmpRemarks;
	private String discussRemark;
	/**
	 * Defaults to false.
	 */
	private boolean smsAuth = false;
	private Long usedExchangeNum;
	private String guideOfficeId;
	/**
	 * Held by reference, like the other nested objects and lists here.
	 */
	private MemberJointActivityDto activityDto;
	private String activityFlag;
	/**
	 * The payment-detail list is stored and returned as the same reference. An unset list reads as
	 * null, not empty.
	 */
	private List<GoodsSalesPayDetail> goodsSalesPayDetailList;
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
	public String getGuideOfficeId() {
		return guideOfficeId;
	}
	public void setGuideOfficeId(String guideOfficeId) {
		this.guideOfficeId = guideOfficeId;
	}
	public Long getUsedExchangeNum() {
		return usedExchangeNum;
	}
	public void setUsedExchangeNum(Long usedExchangeNum) {
		this.usedExchangeNum = usedExchangeNum;
	}
	public boolean isSmsAuth() {
		return smsAuth;
	}
	public void setSmsAuth(boolean smsAuth) {
		this.smsAuth = smsAuth;
	}
	public String getDiscussRemark() {
		return discussRemark;
	}
	public void setDiscussRemark(String discussRemark) {
		this.discussRemark = discussRemark;
	}
	public Long getDepositingNumber() {
		return depositingNumber;
	}
	public void setDepositingNumber(Long depositingNumber) {
		this.depositingNumber = depositingNumber;
	}
	public String getTmpRemarks() {
		return tmpRemarks;
	}
	public void setTmpRemarks(String tmpRemarks) {
		this.tmpRemarks = tmpRemarks;
	}
	public Long getTotalSendNum() {
		return totalSendNum;
	}
	public void setTotalSendNum(Long totalSendNum) {
		this.totalSendNum = totalSendNum;
	}
	public String getFunctions() {
		return functions;
	}
	public void setFunctions(String functions) {
		this.functions = functions;
	}
	public Long getTicketDeductionSalesPrice() {
		return ticketDeductionSalesPrice;
	}
	public void setTicketDeductionSalesPrice(Long ticketDeductionSalesPrice) {
		this.ticketDeductionSalesPrice = ticketDeductionSalesPrice;
	}
	public Long getShopSendNum() {
		return shopSendNum;
	}
	public void setShopSendNum(Long shopSendNum) {
		this.shopSendNum = shopSendNum;
	}
	public Long getLogisticsSendNum() {
		return logisticsSendNum;
	}
	public void setLogisticsSendNum(Long logisticsSendNum) {
		this.logisticsSendNum = logisticsSendNum;
	}
	
	public Long getWmsSendNum() {
		return wmsSendNum;
	}
	public void setWmsSendNum(Long wmsSendNum) {
		this.wmsSendNum = wmsSendNum;
	}
	public String getSalesDetailId() {
		return salesDetailId;
	}
	public void setSalesDetailId(String salesDetailId) {
		this.salesDetailId = salesDetailId;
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
	public String getRecommendedGuideId() {
		return recommendedGuideId;
	}
	public void setRecommendedGuideId(String recommendedGuideId) {
		this.recommendedGuideId = recommendedGuideId;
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
	public boolean isPointDeductionCfg() {
		return pointDeductionCfg;
	}
	public void setPointDeductionCfg(boolean pointDeductionCfg) {
		this.pointDeductionCfg = pointDeductionCfg;
	}

	public Long getGoodsTotalMoney() {
		return goodsTotalMoney;
	}

	public void setGoodsTotalMoney(Long goodsTotalMoney) {
		this.goodsTotalMoney = goodsTotalMoney;
	}
	public String getDetailId() {
		return detailId;
	}
	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	public List<GoodsSalesPayDetail> getGoodsSalesPayDetailList() {
		return goodsSalesPayDetailList;
	}

	public void setGoodsSalesPayDetailList(List<GoodsSalesPayDetail> goodsSalesPayDetailList) {
		this.goodsSalesPayDetailList = goodsSalesPayDetailList;
	}

	/**
	 * Returns the boxed count, 0 by default.
	 */
	public Integer getAcctNum() {
		return acctNum;
	}

	public void setAcctNum(Integer acctNum) {
		this.acctNum = acctNum;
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
	/**
	 * Stores the caller's list without copying it.
	 */
	public void setGoodsSalesDetailSecurityList(List<GoodsSalesDetailExtend> goodsSalesDetailSecurityList) {
		this.goodsSalesDetailSecurityList = goodsSalesDetailSecurityList;
	}
	public String getSecurityCodeFlag() {
		return securityCodeFlag;
	}
	public void setSecurityCodeFlag(String securityCodeFlag) {
		this.securityCodeFlag = securityCodeFlag;
	}
	/**
	 * These three fields back accessors defined earlier in the class. Their position after the
	 * methods has no effect.
	 */
	private String securityCodeFlag;//防伪码扫码标志
	private String goodsFullName;
	private List<GoodsSalesDetailExtend> goodsSalesDetailSecurityList;
	private List<MsSuperMemberGradeGoods> msSuperMemberGradeGoodsList;
	public String getExField16() {
		return exField16;
	}
	public void setExField16(String exField16) {
		this.exField16 = exField16;
	}
	public String getExField17() {
		return exField17;
	}
	public void setExField17(String exField17) {
		this.exField17 = exField17;
	}
	/**
	 * The field starts with a lowercase z followed by a capital. The accessors are
	 * getZDiscountAccountId and setZDiscountAccountId, so bean tools may derive a property name
	 * for this field and the one below that differs from the field name.
	 */
	public String getZDiscountAccountId() {
		return zDiscountAccountId;
	}
	public void setZDiscountAccountId(String zDiscountAccountId) {
		this.zDiscountAccountId = zDiscountAccountId;
	}
	public String getZDiscountUserId() {
		return zDiscountUserId;
	}
	public void setZDiscountUserId(String zDiscountUserId) {
		this.zDiscountUserId = zDiscountUserId;
	}
	public String getExField15() {
		return exField15;
	}
	public void setExField15(String exField15) {
		this.exField15 = exField15;
	}
	public String getPromotionFlag() {
		return promotionFlag;
	}
	public void setPromotionFlag(String promotionFlag) {
		this.promotionFlag = promotionFlag;
	}
	public Long getPickNumber() {
		return pickNumber;
	}
	public void setPickNumber(Long pickNumber) {
		this.pickNumber = pickNumber;
	}
	public String getIsSendGift() {
		return isSendGift;
	}
	public void setIsSendGift(String isSendGift) {
		this.isSendGift = isSendGift;
	}
	public String getExField7() {
		return exField7;
	}
	public void setExField7(String exField7) {
		this.exField7 = exField7;
	}
	public String getNewAllowDiscount() {
		return newAllowDiscount;
	}
	public void setNewAllowDiscount(String newAllowDiscount) {
		this.newAllowDiscount = newAllowDiscount;
	}
	/**
	 * prmDisType and the four prm goods fields are declared after these accessors, at the end of
	 * the class.
	 */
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
	 * Five Strings stored as given. They are not copied from or checked against goodsCode,
	 * barCode, kindCode or brandCode.
	 */
	private String prmDisType;
	private String prmGoodsCode;
	private String prmGoodsBarcode;
	private String prmGoodsKindCode;
	private String prmGoodsBrandCode;
 }
