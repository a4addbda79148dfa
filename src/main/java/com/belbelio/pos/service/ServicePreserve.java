/*
 * Holds one service reservation as a plain bean. It carries the ids that pick the category, type,
 * office and technician, the booked date and period, and the status, along with display copies
 * such as office, technician and member names and start and end time strings. Every member is a
 * private field behind a getter and setter that do no checks, so nulls and any string value pass
 * through unchanged. The reservation date is the only Date field, and fastjson writes it as a
 * day-only value.
 */
package com.belbelio.pos.service;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.util.Date;

public class ServicePreserve extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id;
	private String servicePreserveDef;
	private String serviceOfficeCategory;
	private String serviceCategory;
	private String serviceType;
	private String officeId;
	private String technicianId;
	/**
	 * This is kept as a Date, unlike the time strings below. Its getter carries a day-only JSON
	 * format, so two reservations on the same day at different hours serialize to the same text.
	 */
	private Date preserveDate;
	private String preservePeriod;
	private String preserveType;
	/**
	 * memberInfo is held apart from memberName, memberMobile and memberNo, and nothing here splits
	 * one into the others or joins them.
	 */
	private String memberInfo;
	private String status;
	private String authCode;
	/**
	 * The display names below are separate from the id fields above. Setting an id does not
	 * refresh its matching name, so callers must keep each id and name pair in step themselves.
	 */
	private String officeName;
	private String technicianName;
	private String serviceCategoryName;
	private String serviceTypeName;
	/**
	 * preservePeriodName is a separate field from periodName, which is declared further down.
	 * Neither is derived from preservePeriod, and each has its own getter and setter.
	 */
	private String preservePeriodName;
	/**
	 * Reservation start and end times are plain strings, not Dates, so no format is enforced here.
	 * Any ordering or overlap check has to parse them first.
	 */
	private String preserveStartTime;
	private String preserveEndTime;
	private String serviceLogId;
	private String memberName;
	private String memberMobile;
	private String memberNo;
	private String typeName;
	private String categoryName;
	/**
	 * This is a second start and end pair, distinct from preserveStartTime and preserveEndTime.
	 * Setting one pair leaves the other untouched.
	 */
	private String startTime;
	private String endTime;
	private String serviceCardDefId;
	/**
	 * The amount is text, so any arithmetic needs the caller to parse it. A non-numeric value is
	 * accepted here unchanged.
	 */
	private String holdingAmount;
	
	/**
	 * The three cancel-related values are strings with no format enforced. This class does no
	 * cancel-time calculation; it only carries what callers set.
	 */
	private String preserveCanCancle;
	private String beforePreserveCancel;
	private String isOverCanCancelTime;
	
	// 当前时段
	private String periodName;

	public String getPreserveCanCancle() {
		return preserveCanCancle;
	}

	public void setPreserveCanCancle(String preserveCanCancle) {
		this.preserveCanCancle = preserveCanCancle;
	}

	public String getServiceCardDefId() {
		return serviceCardDefId;
	}

	public void setServiceCardDefId(String serviceCardDefId) {
		this.serviceCardDefId = serviceCardDefId;
	}

	public String getHoldingAmount() {
		return holdingAmount;
	}

	public void setHoldingAmount(String holdingAmount) {
		this.holdingAmount = holdingAmount;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getMemberMobile() {
		return memberMobile;
	}

	public void setMemberMobile(String memberMobile) {
		this.memberMobile = memberMobile;
	}

	public String getMemberNo() {
		return memberNo;
	}

	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getPeriodName() {
		return periodName;
	}

	public void setPeriodName(String periodName) {
		this.periodName = periodName;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServicePreserveDef() {
		return servicePreserveDef;
	}

	public void setServicePreserveDef(String servicePreserveDef) {
		this.servicePreserveDef = servicePreserveDef;
	}

	public String getServiceOfficeCategory() {
		return serviceOfficeCategory;
	}

	public void setServiceOfficeCategory(String serviceOfficeCategory) {
		this.serviceOfficeCategory = serviceOfficeCategory;
	}

	public String getServiceCategory() {
		return serviceCategory;
	}

	public void setServiceCategory(String serviceCategory) {
		this.serviceCategory = serviceCategory;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getTechnicianId() {
		return technicianId;
	}

	public void setTechnicianId(String technicianId) {
		this.technicianId = technicianId;
	}

	/**
	 * The annotation sits on the getter, so it governs how fastjson writes this value. Output has
	 * day precision only: a date whose time is 14:30 is written as just year-month-day.
	 */
	@JSONField(format = "yyyy-MM-dd")
	public Date getPreserveDate() {
		return preserveDate;
	}

	public void setPreserveDate(Date preserveDate) {
		this.preserveDate = preserveDate;
	}

	public String getPreservePeriod() {
		return preservePeriod;
	}

	public void setPreservePeriod(String preservePeriod) {
		this.preservePeriod = preservePeriod;
	}

	public String getPreserveType() {
		return preserveType;
	}

	public void setPreserveType(String preserveType) {
		this.preserveType = preserveType;
	}

	public String getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(String memberInfo) {
		this.memberInfo = memberInfo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	/**
	 * This is static, so it returns the class constant 1 and not any per-instance state.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public String getOfficeName() {
		return officeName;
	}

	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}

	public String getTechnicianName() {
		return technicianName;
	}

	public void setTechnicianName(String technicianName) {
		this.technicianName = technicianName;
	}

	public String getPreservePeriodName() {
		return preservePeriodName;
	}

	public void setPreservePeriodName(String preservePeriodName) {
		this.preservePeriodName = preservePeriodName;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getServiceCategoryName() {
		return serviceCategoryName;
	}

	public void setServiceCategoryName(String serviceCategoryName) {
		this.serviceCategoryName = serviceCategoryName;
	}

	public String getServiceTypeName() {
		return serviceTypeName;
	}

	public void setServiceTypeName(String serviceTypeName) {
		this.serviceTypeName = serviceTypeName;
	}

	public String getPreserveStartTime() {
		return preserveStartTime;
	}

	public void setPreserveStartTime(String preserveStartTime) {
		this.preserveStartTime = preserveStartTime;
	}

	public String getPreserveEndTime() {
		return preserveEndTime;
	}

	public void setPreserveEndTime(String preserveEndTime) {
		this.preserveEndTime = preserveEndTime;
	}

	public String getServiceLogId() {
		return serviceLogId;
	}

	public void setServiceLogId(String serviceLogId) {
		this.serviceLogId = serviceLogId;
	}

	public String getIsOverCanCancelTime() {
		return isOverCanCancelTime;
	}

	public void setIsOverCanCancelTime(String isOverCanCancelTime) {
		this.isOverCanCancelTime = isOverCanCancelTime;
	}

	public String getBeforePreserveCancel() {
		return beforePreserveCancel;
	}

	public void setBeforePreserveCancel(String beforePreserveCancel) {
		this.beforePreserveCancel = beforePreserveCancel;
	}
	
}
