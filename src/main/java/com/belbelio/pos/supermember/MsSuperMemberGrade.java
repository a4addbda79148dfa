/*
 * Describes one sellable super-member grade: its name, price and special price, internal
 * consumption limit and outer limit scale, activation, upgrade and renewal settings, the purchase
 * window and channel, the validity length, and the rewards it grants. Fields are set and read
 * through accessors that do no checks, and fastjson writes the buy start and end dates to the
 * second. rewardList starts as an empty ArrayList, so a new grade returns an empty list rather
 * than null until setRewardList replaces it. The getter hands out that live list, so adding to it
 * changes this grade.
 */
package com.belbelio.pos.supermember;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MsSuperMemberGrade extends DataEntity {

	private static final long serialVersionUID = 1828822024200436513L;
	private String id; // 会员ID
	private String gradeName; // grade_name
	/**
	 * Prices are boxed Longs with no unit checked here. An unset price is null, and unboxing it in
	 * arithmetic throws NullPointerException.
	 */
	private Long gradePrice; // grade_price
	private Long gradeSpecialPrice;
	
	private Long consumeLimit; // 内部消费限额（人民币分）
	/**
	 * BigDecimal keeps this scale exact, so combine it with amounts using BigDecimal arithmetic
	 * rather than double to avoid rounding drift.
	 */
	private BigDecimal outLimitScale; // 外部消费额度折扣（千分之一）
	private String activeMode; // 激活类型

	private String buyChannel; // 购买渠道(00-全部,01-会员,02-非会员）

	/**
	 * This and buyEndDate bound the purchase window. Nothing here checks that either one is set or
	 * that start comes before end.
	 */
	private Date buyStartDate; // 开始购买时间
	private Date buyEndDate; // 结束购买时间
	private String status; // 状态
	private String validateUnit; // validate_unit
	/**
	 * validateCount is a Long here but a String in MsSuperMemberInfo, so copying it between the
	 * two needs an explicit conversion, for example Long 12 to "12".
	 */
	private Long validateCount; // 有效时间
	private String accountMode; // 升级规则
	private Long accountModeStep; // 升级步骤

	private String isComeOn; // 是否可续费
	private String isBreak; // isBreak
	private String description; // description
	/**
	 * This is a boxed Integer rather than a Long, and it is null until set.
	 */
	private Integer accountDay; // accountDay
	private String validTime; // 生效方式：00-激活时生效；01-下单时生效
	private String memberLevelId; // 所属会员等级ID
	/**
	 * The shop ids are held as one String, not a list. Any separator between ids is left to the
	 * code that fills and reads it.
	 */
	private String salesShopIds;

	private List<MsSuperMemberReward> rewardList = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public Long getGradePrice() {
		return gradePrice;
	}

	public void setGradePrice(Long gradePrice) {
		this.gradePrice = gradePrice;
	}

	public Long getConsumeLimit() {
		return consumeLimit;
	}

	public void setConsumeLimit(Long consumeLimit) {
		this.consumeLimit = consumeLimit;
	}

	public BigDecimal getOutLimitScale() {
		return outLimitScale;
	}

	public void setOutLimitScale(BigDecimal outLimitScale) {
		this.outLimitScale = outLimitScale;
	}

	public String getActiveMode() {
		return activeMode;
	}

	public void setActiveMode(String activeMode) {
		this.activeMode = activeMode;
	}

	public String getBuyChannel() {
		return buyChannel;
	}

	public void setBuyChannel(String buyChannel) {
		this.buyChannel = buyChannel;
	}

	/**
	 * The annotation on the getter controls fastjson output only. The time is written to the
	 * second, so half past two in the afternoon appears as 14:30:00 after the day.
	 */
	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getBuyStartDate() {
		return buyStartDate;
	}

	public void setBuyStartDate(Date buyStartDate) {
		this.buyStartDate = buyStartDate;
	}

	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getBuyEndDate() {
		return buyEndDate;
	}

	public void setBuyEndDate(Date buyEndDate) {
		this.buyEndDate = buyEndDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getValidateUnit() {
		return validateUnit;
	}

	public void setValidateUnit(String validateUnit) {
		this.validateUnit = validateUnit;
	}

	public Long getValidateCount() {
		return validateCount;
	}

	public void setValidateCount(Long validateCount) {
		this.validateCount = validateCount;
	}

	public String getAccountMode() {
		return accountMode;
	}

	public void setAccountMode(String accountMode) {
		this.accountMode = accountMode;
	}

	public Long getAccountModeStep() {
		return accountModeStep;
	}

	public void setAccountModeStep(Long accountModeStep) {
		this.accountModeStep = accountModeStep;
	}

	public String getIsComeOn() {
		return isComeOn;
	}

	public void setIsComeOn(String isComeOn) {
		this.isComeOn = isComeOn;
	}

	public String getIsBreak() {
		return isBreak;
	}

	public void setIsBreak(String isBreak) {
		this.isBreak = isBreak;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValidTime() {
		return validTime;
	}

	public void setValidTime(String validTime) {
		this.validTime = validTime;
	}

	public Integer getAccountDay() {
		return accountDay;
	}

	public void setAccountDay(Integer accountDay) {
		this.accountDay = accountDay;
	}

	public String getMemberLevelId() {
		return memberLevelId;
	}

	public void setMemberLevelId(String memberLevelId) {
		this.memberLevelId = memberLevelId;
	}

	public Long getGradeSpecialPrice() {
		return gradeSpecialPrice;
	}

	public void setGradeSpecialPrice(Long gradeSpecialPrice) {
		this.gradeSpecialPrice = gradeSpecialPrice;
	}

	public List<MsSuperMemberReward> getRewardList() {
		return rewardList;
	}

	/**
	 * This replaces the list reference outright. Passing null makes getRewardList return null from
	 * then on, and a list passed in stays shared with the caller.
	 */
	public void setRewardList(List<MsSuperMemberReward> rewardList) {
		this.rewardList = rewardList;
	}

	public String getSalesShopIds() {
		return salesShopIds;
	}

	public void setSalesShopIds(String salesShopIds) {
		this.salesShopIds = salesShopIds;
	}

}
