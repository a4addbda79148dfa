/*
 * Carries one service card's data as a plain bean: its numbering (sales order, card number,
 * handwritten certificate), card type and scope, selling office, machine and guide, the member who
 * holds it and the member who bought it, amounts and balances, validity dates, usage and transfer
 * limits, refund details and per-payment share amounts. Every field is reached only through
 * getter/setter pairs that do no validation, so the object holds whatever callers put in it.
 * ServiceCardDefService builds one from just a card type id and an office id, then reads back
 * memberCardTypeId and officeId to decide whether the current shop may use or refund the card.
 * Three getters fix the fastjson output pattern of their Date values as "yyyy-MM-dd HH:mm:ss". The
 * applicable service-type list is added to by its setter rather than replaced.
 */
package com.belbelio.pos.service;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 服务卡定义 Entity
 */
public class ServiceCardDef extends DataEntity {

    /**
     * Serialization version id, also returned by the static getSerialVersionUID below, so changing
     * it changes that getter's result too.
     */
    private static final long serialVersionUID = 1L;

    /**
     * ID
     */
    private String id;

    /**
     * 服务卡类型ID
     */
    private String memberCardTypeId;

    /**
     * 服务卡销售订单号（本标对应）
     */
    private String serviceSalesNo;

    /**
     * 服务卡号（二维码）
     */
    private String serviceNo;

    /**
     * 服务卡凭证号（手写）
     */
    private String serviceCert;

    /**
     * Card type number, kept beside memberCardTypeId; nothing in this class keeps the two in step,
     * so a caller that changes one must set the other itself.
     */
    private String cardTypeNo;

    /**
     * 服务卡类型名称
     */
    private String cardName;

    /**
     * 卡适用范围
     */
    private String cardScope;

    /**
     * 卡类型
     */
    private String shopType;

    /**
     * 付款方式
     */
    private String cardPayType;

    /**
     * 销售部门
     */
    private String officeId;

    /**
     * 记账机器Id
     */
    private String machineId;

    /**
     * Display name of the selling office, stored independently of officeId; updating only one of
     * them leaves the pair disagreeing.
     */
    private String officeName;

    /**
     * 专业导购Id
     */
    private String guideId;
    /**
     * 会员ID
     */
    private String memberId;
    /**
     * 购卡会员ID
     */
    private String buyMemberId;

    /**
     * The buyer is stored separately from memberId, so the member who bought the card and the
     * member it is held under can be different ids.
     */
    public String getBuyMemberId() {
        return buyMemberId;
    }

    public void setBuyMemberId(String buyMemberId) {
        this.buyMemberId = buyMemberId;
    }

    /**
     * 服务卡状态
     */
    private String status;

    /**
     * Primitive long, so an unset face value reads as 0 rather than null and cannot be told apart
     * from a real zero.
     */
    private long parValue;

    /**
     * Stored as raw text; no accepted values are checked here.
     */
    private String effMode;

    /**
     * Card amounts and their balances are Strings, while parValue, ticketFee and the share amounts
     * are numeric, so any arithmetic on these needs parsing first; this class accepts any text,
     * including null.
     */
    private String totalAmount;
    private String amount;
    private String giftAmount;
    private String totalAmountBalance;
    private String amountBalance;
    /**
     * Primitive long, defaulting to 0 when never set, unlike the String amounts around it.
     */
    private long ticketFee;
    private String giftAmountBalance;
    private String giftCardNo;
    /**
     * These flags are Strings rather than booleans, so their meaning depends on whatever values
     * callers agree to write.
     */
    private String isrefund;
    private String isgift;

    /**
     * Full timestamps; their getters carry the JSON output pattern, the setters carry none.
     */
    private Date effTime;
    private Date expireTime;

    /**
     * 是否使用部门字段
     */
    private boolean isUseOfficeFlag;

    /**
     * 会员卡信息 会员卡号
     */
    private String memberNo;

    /**
     * 导购名
     */
    private String msName;
    /**
     * 手机号码
     */
    private String msMobile;

    /**
     * Guide and refund display values are plain text; refundPayMoney is a String like the other
     * amounts, not a number.
     */
    private String guideName;
    private String guideNo;
    private String refundOfficeName;
    private String refundGuideName;
    private String refundPayMoney;

    /**
     * Boxed Long, so both can be null; unboxing a null one into a long throws
     * NullPointerException, unlike the primitive parValue.
     */
    private Long discountPrice;
    private Long transactionPrice;
    private String type;
    /**
     * JOINT 联行， WECHAT 微信
     */
    private String serviceSeqNo;
    private String serviceType;
    /**
     * Because the getter is isEditServiceNo() and the setter setEditServiceNo(), bean and JSON
     * tools see this property as "editServiceNo".
     */
    private boolean isEditServiceNo;

    private String holdingAmount;    //已支付的

    /**
     * 适用服务项目列表
     */
    private List<ServiceTypeDef> serviceTypeList = new ArrayList<ServiceTypeDef>();
    /**
     * Limits and transfer counts are kept as Strings, so any comparison against them needs parsing
     * and must allow for null.
     */
    private String limitDayCount;
    private String limitAllCount;
    private String limitTransferTimes;
    private String transferTimes;
    private String serviceTypeNames;
    private String ticketId;
    private String cardSalesType;
    private String salesDetailId;
    private String isTimeFlagUse;
    /**
     * Boxed, so it is null until set.
     */
    private Long onceAmount;
    private String superMemberId;
    /**
     * 第三方传过来服务卡退款数据要安装该字段传回给第三方
     */
    private String returnChange;
    /**
     * 实收
     */
    private String receivedMoney;

    private String ispromotion;

    /**
     * The sales date is a String, while refundDate, effTime and expireTime are Date; it therefore
     * gets no JSONField formatting and keeps whatever text was set.
     */
    private String salesDate;

    private String salesNo;

    private Date refundDate;

    /**用于临时保存传进来的 服务卡价格总额，再与实际计算金额进行比较*/
    private BigDecimal dealPriceByTotalPriceBalance;

    /**用于临时保存传进来的 (服务卡金额-服务卡赠送金额)，再与实际计算金额进行比较*/
    private BigDecimal dealPriceByNoneGiftPriceBalance;

    /**
     * Held as text, while discountPrice and transactionPrice are Long.
     */
    private String afterDiscountPrice;

    /**用于临时记录退卡金额**/
    private String cardType;

    /**用于临时记录退次服务卡需要调整次服务卡金额**/
    private BigDecimal adjustAmountTime;

    /**用于临时记录退次服务卡需要调整次服务卡赠送金额**/
    private BigDecimal adjustGiftAmountTime;

    private String classId;

    /**
     * These share values are boxed and can be null; the three payShare fields below are primitive
     * and default to 0.
     */
    private Integer shareCardNumber;

    private Long shareTicketMoney;

    private Long sharePromMoney;

    /**
     * 本次分摊金额
     */
    private long payShareMoney;

    /**
     * 本次分摊的Amount金额
     */
    private long payBalanceShareMoney;

    /**
     * 本次分摊的GiftAmount金额
     */
    private long payGiftBalanceShareMoney;

    /**
     * 服务卡使用支付方式
     */
    private String payWay;

    /**
     * Plain accessor; the pay way is whatever text the caller stored.
     */
    public  String getPayWay() {
        return payWay;
    }

    public  void setPayWay(String payWay) {
        this.payWay = payWay;
    }

    /**
     * Primitive result; returns 0 if no share was ever set.
     */
    public  long getPayShareMoney() {
        return payShareMoney;
    }

    public  void setPayShareMoney(long payShareMoney) {
        this.payShareMoney = payShareMoney;
    }

    public  long getPayBalanceShareMoney() {
        return payBalanceShareMoney;
    }

    public  void setPayBalanceShareMoney(long payBalanceShareMoney) {
        this.payBalanceShareMoney = payBalanceShareMoney;
    }

    public  long getPayGiftBalanceShareMoney() {
        return payGiftBalanceShareMoney;
    }

    public  void setPayGiftBalanceShareMoney(long payGiftBalanceShareMoney) {
        this.payGiftBalanceShareMoney = payGiftBalanceShareMoney;
    }

    /**
     * May return null when no ticket share was set.
     */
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

    public Integer getShareCardNumber() {
        return shareCardNumber;
    }

    public void setShareCardNumber(Integer shareCardNumber) {
        this.shareCardNumber = shareCardNumber;
    }

    /**
     * Null until a refund path sets it.
     */
    public BigDecimal getAdjustAmountTime() {
        return adjustAmountTime;
    }

    public void setAdjustAmountTime(BigDecimal adjustAmountTime) {
        this.adjustAmountTime = adjustAmountTime;
    }

    public BigDecimal getAdjustGiftAmountTime() {
        return adjustGiftAmountTime;
    }

    public void setAdjustGiftAmountTime(BigDecimal adjustGiftAmountTime) {
        this.adjustGiftAmountTime = adjustGiftAmountTime;
    }

    /**
     * Null until a caller stores the incoming figure; nothing in this class performs the
     * comparison.
     */
    public BigDecimal getDealPriceByTotalPriceBalance() {
        return dealPriceByTotalPriceBalance;
    }

    public void setDealPriceByTotalPriceBalance(BigDecimal dealPriceByTotalPriceBalance) {
        this.dealPriceByTotalPriceBalance = dealPriceByTotalPriceBalance;
    }

    public BigDecimal getDealPriceByNoneGiftPriceBalance() {
        return dealPriceByNoneGiftPriceBalance;
    }

    public void setDealPriceByNoneGiftPriceBalance(BigDecimal dealPriceByNoneGiftPriceBalance) {
        this.dealPriceByNoneGiftPriceBalance = dealPriceByNoneGiftPriceBalance;
    }

    public String getAfterDiscountPrice() {
        return afterDiscountPrice;
    }

    public void setAfterDiscountPrice(String afterDiscountPrice) {
        this.afterDiscountPrice = afterDiscountPrice;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * fastjson writes refundDate with this pattern, for example a Date at 14:05:09 on the first
     * day of a month becomes "…-01 14:05:09"; the setter has no annotation.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getRefundDate() {
        return refundDate;
    }

    public void setRefundDate(Date refundDate) {
        this.refundDate = refundDate;
    }

    public String getSalesDate() {
        return salesDate;
    }

    public void setSalesDate(String salesDate) {
        this.salesDate = salesDate;
    }

    public String getSalesNo() {
        return salesNo;
    }

    public void setSalesNo(String salesNo) {
        this.salesNo = salesNo;
    }

    public String getReturnChange() {
        return returnChange;
    }

    public void setReturnChange(String returnChange) {
        this.returnChange = returnChange;
    }

    public String getReceivedMoney() {
        return receivedMoney;
    }

    public void setReceivedMoney(String receivedMoney) {
        this.receivedMoney = receivedMoney;
    }

    public String getIsTimeFlagUse() {
        return isTimeFlagUse;
    }

    public void setIsTimeFlagUse(String isTimeFlagUse) {
        this.isTimeFlagUse = isTimeFlagUse;
    }

    /**
     * Static, so it returns the constant and is not read as an instance property.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Returns the live list, not a copy: adding to the result changes this object's list. It is
     * created with the object and never reassigned, so this getter never returns null.
     */
    public List<ServiceTypeDef> getServiceTypeList() {
        return serviceTypeList;
    }

    /**
     * Appends instead of replacing: calling with [A] and then [B] leaves [A, B]. Null or empty
     * input leaves the list as it was, so this setter cannot clear it.
     */
    public void setServiceTypeList(List<ServiceTypeDef> serviceTypeList) {
        if ((serviceTypeList != null) && (serviceTypeList.size() > 0)) {
            this.serviceTypeList.addAll(serviceTypeList);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMemberCardTypeId() {
        return memberCardTypeId;
    }

    public void setMemberCardTypeId(String memberCardTypeId) {
        this.memberCardTypeId = memberCardTypeId;
    }

    public String getServiceSalesNo() {
        return serviceSalesNo;
    }

    public void setServiceSalesNo(String serviceSalesNo) {
        this.serviceSalesNo = serviceSalesNo;
    }

    public String getServiceNo() {
        return serviceNo;
    }

    public void setServiceNo(String serviceNo) {
        this.serviceNo = serviceNo;
    }

    public String getServiceCert() {
        return serviceCert;
    }

    public void setServiceCert(String serviceCert) {
        this.serviceCert = serviceCert;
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

    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns 0 when the face value was never set.
     */
    public long getParValue() {
        return parValue;
    }

    public void setParValue(long parValue) {
        this.parValue = parValue;
    }

    public String getEffMode() {
        return effMode;
    }

    public void setEffMode(String effMode) {
        this.effMode = effMode;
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

    /**
     * Serialized with the same pattern as refundDate.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getEffTime() {
        return effTime;
    }

    public void setEffTime(Date effTime) {
        this.effTime = effTime;
    }

    /**
     * Serialized with the same pattern as refundDate and effTime.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Boolean "is" getter, so the bean property is named "useOfficeFlag".
     */
    public boolean isUseOfficeFlag() {
        return isUseOfficeFlag;
    }

    /**
     * Matches isUseOfficeFlag() so bean tools pair them under "useOfficeFlag".
     */
    public void setUseOfficeFlag(boolean isUseOfficeFlag) {
        this.isUseOfficeFlag = isUseOfficeFlag;
    }

    public String getOfficeName() {
        return officeName;
    }

    public void setOfficeName(String officeName) {
        this.officeName = officeName;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getMsName() {
        return msName;
    }

    public void setMsName(String msName) {
        this.msName = msName;
    }

    public String getMsMobile() {
        return msMobile;
    }

    public void setMsMobile(String msMobile) {
        this.msMobile = msMobile;
    }

    public String getGuideName() {
        return guideName;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    public String getRefundGuideName() {
        return refundGuideName;
    }

    public void setRefundGuideName(String refundGuideName) {
        this.refundGuideName = refundGuideName;
    }

    public String getRefundOfficeName() {
        return refundOfficeName;
    }

    public void setRefundOfficeName(String refundOfficeName) {
        this.refundOfficeName = refundOfficeName;
    }

    public String getRefundPayMoney() {
        return refundPayMoney;
    }

    public void setRefundPayMoney(String refundPayMoney) {
        this.refundPayMoney = refundPayMoney;
    }

    public long getTicketFee() {
        return ticketFee;
    }

    public void setTicketFee(long ticketFee) {
        this.ticketFee = ticketFee;
    }

    /**
     * May return null; callers that unbox it need a null check.
     */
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public boolean isEditServiceNo() {
        return isEditServiceNo;
    }

    public void setEditServiceNo(boolean isEditServiceNo) {
        this.isEditServiceNo = isEditServiceNo;
    }

    public String getGuideNo() {
        return guideNo;
    }

    public void setGuideNo(String guideNo) {
        this.guideNo = guideNo;
    }

    public String getHoldingAmount() {
        return holdingAmount;
    }

    public void setHoldingAmount(String holdingAmount) {
        this.holdingAmount = holdingAmount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(String giftAmount) {
        this.giftAmount = giftAmount;
    }

    public String getTotalAmountBalance() {
        return totalAmountBalance;
    }

    public void setTotalAmountBalance(String totalAmountBalance) {
        this.totalAmountBalance = totalAmountBalance;
    }

    public String getAmountBalance() {
        return amountBalance;
    }

    public void setAmountBalance(String amountBalance) {
        this.amountBalance = amountBalance;
    }

    public String getGiftAmountBalance() {
        return giftAmountBalance;
    }

    public void setGiftAmountBalance(String giftAmountBalance) {
        this.giftAmountBalance = giftAmountBalance;
    }

    public String getServiceSeqNo() {
        return serviceSeqNo;
    }

    public void setServiceSeqNo(String serviceSeqNo) {
        this.serviceSeqNo = serviceSeqNo;
    }

    public String getLimitDayCount() {
        return limitDayCount;
    }

    public void setLimitDayCount(String limitDayCount) {
        this.limitDayCount = limitDayCount;
    }

    public String getLimitAllCount() {
        return limitAllCount;
    }

    public void setLimitAllCount(String limitAllCount) {
        this.limitAllCount = limitAllCount;
    }

    public String getServiceTypeNames() {
        return serviceTypeNames;
    }

    public void setServiceTypeNames(String serviceTypeNames) {
        this.serviceTypeNames = serviceTypeNames;
    }

    public String getLimitTransferTimes() {
        return limitTransferTimes;
    }

    public void setLimitTransferTimes(String limitTransferTimes) {
        this.limitTransferTimes = limitTransferTimes;
    }

    public String getTransferTimes() {
        return transferTimes;
    }

    public void setTransferTimes(String transferTimes) {
        this.transferTimes = transferTimes;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getCardSalesType() {
        return cardSalesType;
    }

    public void setCardSalesType(String cardSalesType) {
        this.cardSalesType = cardSalesType;
    }

    public String getSalesDetailId() {
        return salesDetailId;
    }

    public void setSalesDetailId(String salesDetailId) {
        this.salesDetailId = salesDetailId;
    }

    /**
     * May return null when no per-use amount was stored.
     */
    public Long getOnceAmount() {
        return onceAmount;
    }

    public void setOnceAmount(Long onceAmount) {
        this.onceAmount = onceAmount;
    }

    public String getSuperMemberId() {
        return superMemberId;
    }

    public void setSuperMemberId(String superMemberId) {
        this.superMemberId = superMemberId;
    }

    public String getIspromotion() {
        return ispromotion;
    }

    public void setIspromotion(String ispromotion) {
        this.ispromotion = ispromotion;
    }

    /**
     * Plain accessor with no validation, like the rest of this class.
     */
    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }
}
