/*
 * Describes one super-member instance bought for a member. It holds the buy id and paying sales
 * number, its own grade name, price and consumption limit, the activation mode, channel and sale
 * type, the instance status, the account start and end dates, the validity settings, and the
 * office and company. All members are plain fields behind accessors that do no checks. fastjson
 * writes the buy date and both account dates to the second. Grade values are held as fields on
 * this object, not read through a grade reference.
 */
package com.belbelio.pos.supermember;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.util.Date;

public class MsSuperMemberInfo extends DataEntity {

	private static final long serialVersionUID = 1828822024200436513L;
	private String memberId;
	private String buyId;
	private String paySalesNo;

	private String gradeName; // grade_name
	/**
	 * This is a boxed Long, so it is null until set.
	 */
	private Long gradePrice; // grade_price
	private Long consumeLimit; // 内部消费限额（人民币分）

	private String activeMode; // 激活类型
	private String buyChannel; // 购买渠道(00-全部,01-会员,02-非会员）

	private String saleType; // 销售类型：00-普通销售；01-赠送
	/**
	 * Status codes are strings, so compare them with equals on the two-digit text, for example
	 * "01" and not the number 1.
	 */
	private String instanceStatus; // 实例状态。00－未激活；01－已激活；02－已过期；03、手动开始停用；04．手动开始恢复；05-手动取消停用；

	/**
	 * No check ties accountStartDate to being before accountEndDate or after buyDate. Callers set
	 * all three independently.
	 */
	private Date accountStartDate;
	private Date accountEndDate;

	private String validateUnit; // validate_unit
	/**
	 * This is text here while the grade class holds a Long, so any arithmetic on it needs parsing
	 * first. A non-numeric value is stored as given.
	 */
	private String validateCount; // 有效时间
	private String isBreak; // isBreak

	private String officeId;

	private String companyId;
	
	private Date buyDate;

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getBuyDate() {
		return buyDate;
	}

	public void setBuyDate(Date buyDate) {
		this.buyDate = buyDate;
	}

	public String getIsBreak() {
		return isBreak;
	}

	public void setIsBreak(String isBreak) {
		this.isBreak = isBreak;
	}

	public String getBuyId() {
		return buyId;
	}

	public void setBuyId(String buyId) {
		this.buyId = buyId;
	}

	public String getPaySalesNo() {
		return paySalesNo;
	}

	public void setPaySalesNo(String paySalesNo) {
		this.paySalesNo = paySalesNo;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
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

	public String getSaleType() {
		return saleType;
	}

	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}

	public String getInstanceStatus() {
		return instanceStatus;
	}

	public void setInstanceStatus(String instanceStatus) {
		this.instanceStatus = instanceStatus;
	}

	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getAccountStartDate() {
		return accountStartDate;
	}

	public void setAccountStartDate(Date accountStartDate) {
		this.accountStartDate = accountStartDate;
	}

	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getAccountEndDate() {
		return accountEndDate;
	}

	public void setAccountEndDate(Date accountEndDate) {
		this.accountEndDate = accountEndDate;
	}

	public String getValidateUnit() {
		return validateUnit;
	}

	public void setValidateUnit(String validateUnit) {
		this.validateUnit = validateUnit;
	}

	public String getValidateCount() {
		return validateCount;
	}

	public void setValidateCount(String validateCount) {
		this.validateCount = validateCount;
	}
	
}
