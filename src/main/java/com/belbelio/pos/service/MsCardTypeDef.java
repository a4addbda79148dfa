/*
 * Holds one card type's definition as a mutable bean for the point-of-sale service, covering
 * prices, validity, sale limits, promotion and pickup-ticket state, and output options.
 * MsCardTypeService fills one from the database through the named query MsCardTypeDef.queryById.
 * ServerCardRemainingTimesInfo reads its id and card name when a sale limit is exceeded. Nearly
 * every member is a private field with a plain getter and setter, so no method validates, converts
 * or derives a value. A few fields are public and can be changed without going through their
 * setters.
 */
package com.belbelio.pos.service;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.promotion.GoodsTicketPojo;

import java.util.Date;
import java.util.List;

/**
 * Extends DataEntity, so each instance also carries whatever that base class defines; the members
 * below add only state, with no checks between related fields.
 */
public class MsCardTypeDef extends DataEntity  {

    /**
     * Java serialization compares this value when reading a stored object and rejects a stream
     * written with a different value with InvalidClassException; adding or removing fields alone
     * does not cause that rejection.
     */
    private static final long serialVersionUID = 1L;

    private String classId;

    /**
     * ServerCardRemainingTimesInfo copies this value, together with cardName, the first time a
     * limit overrun is reported to it.
     */
    private String id;
    private String cardTypeNo;
    private String cardName;
    private String cardScope;
    private String shopType;
    private String cardPayType;
    private String cardSalesType;
    /**
     * Price and amount fields here and below are Long, so an unset value is null rather than 0,
     * and unboxing it into a long throws NullPointerException; check before doing arithmetic.
     */
    private Long price;
    private Long amount;
    private Long giftAmount;
    private String giftCardNo;
    /**
     * isrefund, isgift and ispromotion are String flags, not booleans, and are stored exactly as
     * given; nothing here checks or normalises their values.
     */
    private String isrefund;
    private String isgift;
    /**
     * periodDate and periodUnit are both plain Strings; nothing here combines them into
     * expireDate, which is stored separately.
     */
    private String periodDate;
    private String periodUnit;
    /**
     * The only protected field, so subclasses can read or set it without the accessor; its getter
     * carries the JSON date format.
     */
    protected Date expireDate;
    private String ispromotion;
    /**
     * Kept apart from the boolean inPromotion below: setting one never updates the other, so code
     * must set whichever one its readers use.
     */
    private String inPromotionFlagS; //是否在促销区间
    /**
     * Public, like ticketFlag, autoDiscount, autoDisPromId and the Integer limits below, so it can
     * be assigned directly without calling setInPromotion.
     */
    public boolean inPromotion;

    /**促销分摊*/
    private String promotionShare;

    /**活动开始时间和结束时间*/
    private Date startDate;
    private Date endDate;
    private String effMode;
    /**当前售卖时间区间*/
    private Long limitSaleCount;
    /**会员总共可购买*/
    private Long limitMemberCount;

    /**
     * An int, so it reads 0 rather than null when never set, unlike the Long counts above.
     */
    private int cardNumber;// 卡赠送总张数

    /**
     * Neither discountPrice nor transactionPrice is derived from price; each holds only what its
     * setter last stored.
     */
    private Long discountPrice;
    private Long transactionPrice;
    /**此卡种是否限制会员购买*/
    private String limitMemberPurchase;
    /* 服务类型  1(次卡)*/
    private String serviceType;
    /*单次扣款金额*/
    private Long onceAmount;
    /**
     * useCardScope, useShop and retCardScope, retShop are four independent Strings; no link
     * between them is enforced here.
     */
    private String useCardScope;
    private String useShop;
    private String ticketId; //提货券ID
    private boolean inTicketFlag;// 是否在提货券区间内
    private boolean inTicketDisFlag;// 提货券是否促销中
    /**
     * Also an int, so an unset count reads as 0.
     */
    private int salesNumber;// 数量  促销或赠送
    private Long shareTicketMoney;// 分摊卡为计算分摊金额
    private Long sharePromMoney;// 分摊活动为计算活动分摊多出的金额
    /**
     * The only field with an initializer: an object whose setter is never called reports one use.
     */
    private Long ticketUseTimes = 1L;
    public boolean ticketFlag;
    public boolean autoDiscount;
    public String autoDisPromId;
    /**办卡团购办理类型 0：按单位剩余数量办理，1：按单位剩余金额办理*/
    public Integer officeLimitNum;
    /**
     * An Integer like officeLimitNum and memberLimitNum, so each can be null when unset; all three
     * are public as well as having accessors.
     */
    public Integer officeLimitBalanceNum;
    /**一个会员可累计购买最多数量*/
    public Integer memberLimitNum;

    private String weekNotUse;
    private String holidayNotUse;

    /**集团折扣活动使用 --- 是否折扣判断*/
    private String discountUserId;
    /**促销明细ID*/
    private String salesDetailId;

    /**
     * Kept as a String, unlike the Long limitSaleCount and limitMemberCount, so any numeric use
     * needs parsing by the caller.
     */
    private String limitAllCount;
    /**多种出货方式  01 --- 混合出货   02 --- 开关控制出货*/
    private String multipleOutWay;
    /**
     * Named with an is prefix yet accessed through getIsShowOptionalPage and
     * setIsShowOptionalPage, so bean-based tools see a property named isShowOptionalPage that
     * keeps the prefix; the same holds for isShowRequiredPage.
     */
    private boolean isShowOptionalPage;
    private boolean isShowRequiredPage;
    private String ruleId;

    /**退货是否回滚限制数量*/
    private String returnLimitRollbackFlag;//Y:回滚   N:不回滚

    //活动开始时间
    private Date effDate;

    //活动价商品明细
    private List<GoodsTicketPojo> ticketPojoList;

    private  String  retCardScope;
    private  String  retShop;

    private String type;
    private String requiredOutWay;
    private String optionalOutWay;
    private String disFlag;
    private String status;
    private String  packId;


    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public String getReturnLimitRollbackFlag() {
        return returnLimitRollbackFlag;
    }

    public void setReturnLimitRollbackFlag(String returnLimitRollbackFlag) {
        this.returnLimitRollbackFlag = returnLimitRollbackFlag;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public List<GoodsTicketPojo> getTicketPojoList() {
        return ticketPojoList;
    }

    /**
     * Stores the given list itself, not a copy, and the getter returns that same list, so changes
     * made through either reference are seen by every holder of this object.
     */
    public void setTicketPojoList(List<GoodsTicketPojo> ticketPojoList) {
        this.ticketPojoList = ticketPojoList;
    }

    public boolean getIsShowOptionalPage() {
        return isShowOptionalPage;
    }

    public void setIsShowOptionalPage(boolean showOptionalPage) {
        isShowOptionalPage = showOptionalPage;
    }

    public boolean getIsShowRequiredPage() {
        return isShowRequiredPage;
    }

    public void setIsShowRequiredPage(boolean showRequiredPage) {
        isShowRequiredPage = showRequiredPage;
    }

    public String getMultipleOutWay() {
        return multipleOutWay;
    }

    public void setMultipleOutWay(String multipleOutWay) {
        this.multipleOutWay = multipleOutWay;
    }

    public String getLimitAllCount() {
        return limitAllCount;
    }

    public void setLimitAllCount(String limitAllCount) {
        this.limitAllCount = limitAllCount;
    }

    public String getWeekNotUse() {
        return weekNotUse;
    }

    public void setWeekNotUse(String weekNotUse) {
        this.weekNotUse = weekNotUse;
    }

    public String getHolidayNotUse() {
        return holidayNotUse;
    }

    public void setHolidayNotUse(String holidayNotUse) {
        this.holidayNotUse = holidayNotUse;
    }

    /**
     * fastjson writes expireDate as text in this pattern; the setter and the other Date fields
     * (startDate, endDate, effDate) carry no format, so they use fastjson's default date handling.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public String getUseCardScope() {
        return useCardScope;
    }

    public void setUseCardScope(String useCardScope) {
        this.useCardScope = useCardScope;
    }

    public String getUseShop() {
        return useShop;
    }

    public void setUseShop(String useShop) {
        this.useShop = useShop;
    }

    public String getRetCardScope() {
        return retCardScope;
    }

    public void setRetCardScope(String retCardScope) {
        this.retCardScope = retCardScope;
    }

    public String getRetShop() {
        return retShop;
    }

    public void setRetShop(String retShop) {
        this.retShop = retShop;
    }

    public String getInPromotionFlagS() {
        return inPromotionFlagS;
    }

    public void setInPromotionFlagS(String inPromotionFlagS) {
        this.inPromotionFlagS = inPromotionFlagS;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getDisFlag() {
        return disFlag;
    }
    public void setDisFlag(String disFlag) {
        this.disFlag = disFlag;
    }
    public String getCardTypeNo() {
        return cardTypeNo;
    }

    public void setCardTypeNo(String cardTypeNo) {
        this.cardTypeNo = cardTypeNo;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardScope() {
        return cardScope;
    }

    public void setCardScope(String cardScope) {
        this.cardScope = cardScope;
    }

    public String getShopType() {
        return shopType;
    }

    public void setShopType(String shopType) {
        this.shopType = shopType;
    }

    public String getCardPayType() {
        return cardPayType;
    }

    public void setCardPayType(String cardPayType) {
        this.cardPayType = cardPayType;
    }

    public String getCardSalesType() {
        return cardSalesType;
    }

    public void setCardSalesType(String cardSalesType) {
        this.cardSalesType = cardSalesType;
    }




    public Long getPrice() {
        return price;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public Long getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(Long giftAmount) {
        this.giftAmount = giftAmount;
    }

    public String getGiftCardNo() {
        return giftCardNo;
    }

    public void setGiftCardNo(String giftCardNo) {
        this.giftCardNo = giftCardNo;
    }

    public String getIsrefund() {
        return isrefund;
    }

    public void setIsrefund(String isrefund) {
        this.isrefund = isrefund;
    }

    public String getIsgift() {
        return isgift;
    }

    public void setIsgift(String isgift) {
        this.isgift = isgift;
    }

    public String getIspromotion() {
        return ispromotion;
    }

    public void setIspromotion(String ispromotion) {
        this.ispromotion = ispromotion;
    }

    public boolean isInPromotion() {
        return inPromotion;
    }

    public void setInPromotion(boolean inPromotion) {
        this.inPromotion = inPromotion;
    }

    public String getPeriodDate() {
        return periodDate;
    }

    public void setPeriodDate(String periodDate) {
        this.periodDate = periodDate;
    }

    public String getPeriodUnit() {
        return periodUnit;
    }

    public void setPeriodUnit(String periodUnit) {
        this.periodUnit = periodUnit;
    }

    public String getEffMode() {
        return effMode;
    }

    public void setEffMode(String effMode) {
        this.effMode = effMode;
    }

    public Long getLimitSaleCount() {
        return limitSaleCount;
    }

    public void setLimitSaleCount(Long limitSaleCount) {
        this.limitSaleCount = limitSaleCount;
    }

    public Long getLimitMemberCount() {
        return limitMemberCount;
    }

    public void setLimitMemberCount(Long limitMemberCount) {
        this.limitMemberCount = limitMemberCount;
    }

    public int getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(int cardNumber) {
        this.cardNumber = cardNumber;
    }

    public Long getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(Long discountPrice) {
        this.discountPrice = discountPrice;
    }

    public Long getTransactionPrice() {
        return transactionPrice;
    }

    public void setTransactionPrice(Long transactionPrice) {
        this.transactionPrice = transactionPrice;
    }

    public String getLimitMemberPurchase() {
        return limitMemberPurchase;
    }

    public void setLimitMemberPurchase(String limitMemberPurchase) {
        this.limitMemberPurchase = limitMemberPurchase;
    }

    public String getPromotionShare() {
        return promotionShare;
    }

    public void setPromotionShare(String promotionShare) {
        this.promotionShare = promotionShare;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public Long getOnceAmount() {
        return onceAmount;
    }

    public void setOnceAmount(Long onceAmount) {
        this.onceAmount = onceAmount;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public boolean isInTicketFlag() {
        return inTicketFlag;
    }

    public void setInTicketFlag(boolean inTicketFlag) {
        this.inTicketFlag = inTicketFlag;
    }

    public boolean isInTicketDisFlag() {
        return inTicketDisFlag;
    }

    public void setInTicketDisFlag(boolean inTicketDisFlag) {
        this.inTicketDisFlag = inTicketDisFlag;
    }

    public int getSalesNumber() {
        return salesNumber;
    }

    public void setSalesNumber(int salesNumber) {
        this.salesNumber = salesNumber;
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

    public String getPackId() {
        return packId;
    }

    public void setPackId(String packId) {
        this.packId = packId;
    }

    /**
     * Replaces the default of 1; passing null makes getTicketUseTimes return null, which callers
     * must handle before unboxing.
     */
    public void setTicketUseTimes(Long ticketUseTimes) {
        this.ticketUseTimes = ticketUseTimes;
    }

    public boolean isTicketFlag() {
        return ticketFlag;
    }

    public void setTicketFlag(boolean ticketFlag) {
        this.ticketFlag = ticketFlag;
    }

    public boolean isAutoDiscount() {
        return autoDiscount;
    }

    public void setAutoDiscount(boolean autoDiscount) {
        this.autoDiscount = autoDiscount;
    }

    public String getAutoDisPromId() {
        return autoDisPromId;
    }

    public void setAutoDisPromId(String autoDisPromId) {
        this.autoDisPromId = autoDisPromId;
    }

    public Integer getOfficeLimitNum() {
        return officeLimitNum;
    }

    public void setOfficeLimitNum(Integer officeLimitNum) {
        this.officeLimitNum = officeLimitNum;
    }

    public Integer getOfficeLimitBalanceNum() {
        return officeLimitBalanceNum;
    }

    public void setOfficeLimitBalanceNum(Integer officeLimitBalanceNum) {
        this.officeLimitBalanceNum = officeLimitBalanceNum;
    }

    public Integer getMemberLimitNum() {
        return memberLimitNum;
    }

    public void setMemberLimitNum(Integer memberLimitNum) {
        this.memberLimitNum = memberLimitNum;
    }

    public String getSalesDetailId() {
        return salesDetailId;
    }

    public void setSalesDetailId(String salesDetailId) {
        this.salesDetailId = salesDetailId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRequiredOutWay() {
        return requiredOutWay;
    }

    public void setRequiredOutWay(String requiredOutWay) {
        this.requiredOutWay = requiredOutWay;
    }

    public String getOptionalOutWay() {
        return optionalOutWay;
    }

    public void setOptionalOutWay(String optionalOutWay) {
        this.optionalOutWay = optionalOutWay;
    }

    public String getDiscountUserId() {
        return discountUserId;
    }

    public void setDiscountUserId(String discountUserId) {
        this.discountUserId = discountUserId;
    }

    /**
     * startDate, endDate and effDate are independent; nothing here checks that startDate precedes
     * endDate or fills effDate from either of them.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
