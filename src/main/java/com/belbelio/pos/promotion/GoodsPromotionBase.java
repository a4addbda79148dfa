/*
 * Models one goods promotion record as a flat bean: its identity, type and scope, its time window,
 * the stores, members and goods it applies to, pricing and discount terms, gift and point rules,
 * and some detail-level columns in the same object. Many multi-valued settings are kept as
 * comma-separated strings rather than lists. Numbers use a mix of Long, String, Float, Double and
 * BigDecimal, so readers must convert them. Apart from accessors there is no logic, and every
 * field is private except disabled.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 商品促销
 */
public class GoodsPromotionBase extends DataEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Separate from promotionId further down; the class does not tie the two together.
	 */
	private String id;
	// 促销编号
	private String code;
	// 促销名称
	private String promotionName;
	// 促销类型
	private String promotionType;
	/**
	 * Kept alongside promotionType but never derived from it here, so setting the type leaves this
	 * name unchanged.
	 */
	private String promotionTypeName;
	// 促销范围
	private String promotionScope;
	private String promotionClass;
	// 促销说明（会员消费次数等）
	private String promotionText;
	// 开始时间
	private Date startDate;
	// 执行时间
	private Date executeDate;
	// 结束时间
	private Date endDate;
	// 适用机构，逗号分隔
	private String departIds;
	// 是否批发
	private String wholeSale;
	// 是否零售
	private String isretailsale;
	// 是否会员卡销售
	private String cardSale;
	// 促销级别
	private String level;
	// 促销规则
	private String ruleId;
	/**
	 * A second rule field next to ruleId; the two are stored and returned separately with no link
	 * between them.
	 */
	private String rulesId;
	private String status;
	/**
	 * Independent of status; nothing in this class keeps the two in step.
	 */
	private String statusName;
	// 适用会员等级，逗号分隔
	private String memberLevel;
	// 适用超级会员类型
	private String superMemberType;
	// 促销功能，逗号分隔（1 可重复参与）
	private String functions;
	// 赠送方式
	private String sendType;
	// 优先级
	private String priorityId;
	// 互斥促销
	private String rejectPromotions;
	// 参与次数限制
	private Integer usePromotionLimit;
	private String preTypeStatus;
	// 是否计算积分
	private String pointCalculateFlag;
	// 赠品承担券费用方式（2 不累计）
	private String giftShareAccMode;
	// 赠品分摊比例
	private BigDecimal giftShareRatio;
	// 商品分摊比例
	private BigDecimal goodsShareRatio;
	// 促销商品，逗号分隔
	private String goodsId;
	// 数量，逗号分隔
	private String number;
	// 单位
	private String unit;
	// 金额
	private Long price;
	// 折扣价，逗号分隔
	private String discountPrice;
	// 促销明细
	private String detailId;
	private String detailGoodsId;
	private String detailNumber;
	private String detailUnit;
	private String goodsDisPrice;
	private String goodsDisPriceFlag;
	private String promotionId;
	private String promotionPrice;
	private String isticket;
	// 限购数量
	private int limitNum;
	// 折扣
	private Float discount;
	// 最大折扣
	private Float maxDiscount;
	// 积分倍率
	private Double pointRatio;
	// 加价金额
	private Long extraMoney;
	// 是否允许重复参与
	private boolean repeatJoinFlag;
	// 是否原价
	private boolean normalPriceFlag;
	// 不可选；同包的类直接读取
	boolean disabled;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPromotionName() {
		return promotionName;
	}

	public void setPromotionName(String promotionName) {
		this.promotionName = promotionName;
	}

	public String getPromotionType() {
		return promotionType;
	}

	public void setPromotionType(String promotionType) {
		this.promotionType = promotionType;
	}

	public String getPromotionTypeName() {
		return promotionTypeName;
	}

	public void setPromotionTypeName(String promotionTypeName) {
		this.promotionTypeName = promotionTypeName;
	}

	public String getPromotionScope() {
		return promotionScope;
	}

	public void setPromotionScope(String promotionScope) {
		this.promotionScope = promotionScope;
	}

	public String getPromotionClass() {
		return promotionClass;
	}

	public void setPromotionClass(String promotionClass) {
		this.promotionClass = promotionClass;
	}

	public String getPromotionText() {
		return promotionText;
	}

	public void setPromotionText(String promotionText) {
		this.promotionText = promotionText;
	}

	/**
	 * Returns the stored Date itself, not a copy, so a caller that changes it also changes this
	 * promotion; the same holds for executeDate and endDate.
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Keeps the passed reference; nothing checks that start comes before executeDate or endDate,
	 * or that any of them is non-null.
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getExecuteDate() {
		return executeDate;
	}

	public void setExecuteDate(Date executeDate) {
		this.executeDate = executeDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getDepartIds() {
		return departIds;
	}

	/**
	 * Takes the comma-separated list as one string with no trimming or splitting, so a caller
	 * matching a store id has to split it.
	 */
	public void setDepartIds(String departIds) {
		this.departIds = departIds;
	}

	public String getWholeSale() {
		return wholeSale;
	}

	public void setWholeSale(String wholeSale) {
		this.wholeSale = wholeSale;
	}

	public String getIsretailsale() {
		return isretailsale;
	}

	public void setIsretailsale(String isretailsale) {
		this.isretailsale = isretailsale;
	}

	public String getCardSale() {
		return cardSale;
	}

	public void setCardSale(String cardSale) {
		this.cardSale = cardSale;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRulesId() {
		return rulesId;
	}

	public void setRulesId(String rulesId) {
		this.rulesId = rulesId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getMemberLevel() {
		return memberLevel;
	}

	/**
	 * Same comma-separated form as departIds, stored unparsed.
	 */
	public void setMemberLevel(String memberLevel) {
		this.memberLevel = memberLevel;
	}

	public String getSuperMemberType() {
		return superMemberType;
	}

	public void setSuperMemberType(String superMemberType) {
		this.superMemberType = superMemberType;
	}

	public String getFunctions() {
		return functions;
	}

	/**
	 * Stored as a raw string, so checking for a flag value means splitting on commas;
	 * repeatJoinFlag is not derived from it.
	 */
	public void setFunctions(String functions) {
		this.functions = functions;
	}

	public String getSendType() {
		return sendType;
	}

	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	public String getPriorityId() {
		return priorityId;
	}

	public void setPriorityId(String priorityId) {
		this.priorityId = priorityId;
	}

	public String getRejectPromotions() {
		return rejectPromotions;
	}

	public void setRejectPromotions(String rejectPromotions) {
		this.rejectPromotions = rejectPromotions;
	}

	/**
	 * Boxed Integer, so null (not set) is distinct from 0; unboxing a null here throws
	 * NullPointerException.
	 */
	public Integer getUsePromotionLimit() {
		return usePromotionLimit;
	}

	public void setUsePromotionLimit(Integer usePromotionLimit) {
		this.usePromotionLimit = usePromotionLimit;
	}

	public String getPreTypeStatus() {
		return preTypeStatus;
	}

	public void setPreTypeStatus(String preTypeStatus) {
		this.preTypeStatus = preTypeStatus;
	}

	/**
	 * A string flag, unlike the boolean flags further down; the class does not convert between the
	 * two styles.
	 */
	public String getPointCalculateFlag() {
		return pointCalculateFlag;
	}

	public void setPointCalculateFlag(String pointCalculateFlag) {
		this.pointCalculateFlag = pointCalculateFlag;
	}

	public String getGiftShareAccMode() {
		return giftShareAccMode;
	}

	public void setGiftShareAccMode(String giftShareAccMode) {
		this.giftShareAccMode = giftShareAccMode;
	}

	/**
	 * BigDecimal ratios may be null when unset, and no range such as 0 to 1 is enforced here.
	 */
	public BigDecimal getGiftShareRatio() {
		return giftShareRatio;
	}

	public void setGiftShareRatio(BigDecimal giftShareRatio) {
		this.giftShareRatio = giftShareRatio;
	}

	public BigDecimal getGoodsShareRatio() {
		return goodsShareRatio;
	}

	public void setGoodsShareRatio(BigDecimal goodsShareRatio) {
		this.goodsShareRatio = goodsShareRatio;
	}

	public String getGoodsId() {
		return goodsId;
	}

	/**
	 * goodsId, number and discountPrice are each comma-separated strings; nothing here checks that
	 * they split into the same count of items.
	 */
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * A whole Long amount, unlike discountPrice, promotionPrice and goodsDisPrice, which are
	 * strings and must be parsed before any arithmetic with it.
	 */
	public Long getPrice() {
		return price;
	}

	public void setPrice(Long price) {
		this.price = price;
	}

	public String getDiscountPrice() {
		return discountPrice;
	}

	public void setDiscountPrice(String discountPrice) {
		this.discountPrice = discountPrice;
	}

	public String getDetailId() {
		return detailId;
	}

	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	/**
	 * detailGoodsId, detailNumber and detailUnit are stored next to goodsId, number and unit, with
	 * no link between the two sets.
	 */
	public String getDetailGoodsId() {
		return detailGoodsId;
	}

	public void setDetailGoodsId(String detailGoodsId) {
		this.detailGoodsId = detailGoodsId;
	}

	public String getDetailNumber() {
		return detailNumber;
	}

	public void setDetailNumber(String detailNumber) {
		this.detailNumber = detailNumber;
	}

	public String getDetailUnit() {
		return detailUnit;
	}

	public void setDetailUnit(String detailUnit) {
		this.detailUnit = detailUnit;
	}

	public String getGoodsDisPrice() {
		return goodsDisPrice;
	}

	public void setGoodsDisPrice(String goodsDisPrice) {
		this.goodsDisPrice = goodsDisPrice;
	}

	public String getGoodsDisPriceFlag() {
		return goodsDisPriceFlag;
	}

	public void setGoodsDisPriceFlag(String goodsDisPriceFlag) {
		this.goodsDisPriceFlag = goodsDisPriceFlag;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getPromotionPrice() {
		return promotionPrice;
	}

	public void setPromotionPrice(String promotionPrice) {
		this.promotionPrice = promotionPrice;
	}

	public String getIsticket() {
		return isticket;
	}

	public void setIsticket(String isticket) {
		this.isticket = isticket;
	}

	/**
	 * Primitive int, so an unset limit reads as 0 and cannot be told apart from an explicit 0.
	 */
	public int getLimitNum() {
		return limitNum;
	}

	public void setLimitNum(int limitNum) {
		this.limitNum = limitNum;
	}

	/**
	 * Float and may be null; float cannot hold most decimal fractions exactly, so a value such as
	 * 0.85 is stored as its nearest binary float.
	 */
	public Float getDiscount() {
		return discount;
	}

	public void setDiscount(Float discount) {
		this.discount = discount;
	}

	public Float getMaxDiscount() {
		return maxDiscount;
	}

	public void setMaxDiscount(Float maxDiscount) {
		this.maxDiscount = maxDiscount;
	}

	/**
	 * Double rather than Float or BigDecimal, and null when unset.
	 */
	public Double getPointRatio() {
		return pointRatio;
	}

	public void setPointRatio(Double pointRatio) {
		this.pointRatio = pointRatio;
	}

	/**
	 * Boxed Long, null when no extra amount is set.
	 */
	public Long getExtraMoney() {
		return extraMoney;
	}

	public void setExtraMoney(Long extraMoney) {
		this.extraMoney = extraMoney;
	}

	/**
	 * Primitive boolean, so it reads as false until set.
	 */
	public boolean isRepeatJoinFlag() {
		return repeatJoinFlag;
	}

	public void setRepeatJoinFlag(boolean repeatJoinFlag) {
		this.repeatJoinFlag = repeatJoinFlag;
	}

	/**
	 * Also false until set.
	 */
	public boolean isNormalPriceFlag() {
		return normalPriceFlag;
	}

	public void setNormalPriceFlag(boolean normalPriceFlag) {
		this.normalPriceFlag = normalPriceFlag;
	}

	/**
	 * Returns the package-private field, which same-package code may also change directly, so the
	 * value read here can differ from what was last passed to setDisabled.
	 */
	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
