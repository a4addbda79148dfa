/*
 * Carries the booking rule for one service category and type: whether booking is offered, whether
 * a technician must be chosen, how many days ahead a booking may be made, the cancel, seat-change
 * and late-arrival settings, the no-show setting and the billed duration. Every value, including
 * the day and time counts, is a String with a plain getter and setter, so callers parse the
 * numbers and no range or null check happens here.
 */
package com.belbelio.pos.service;

import com.belbelio.common.model.DataEntity;

public class ServicePreserveRule extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String serviceCategory;
	private String serviceTypeId;
	private String canPreserve;
	private String mustChooseTechnician;
	/**
	 * This counts days but is stored as text, so a value like "3" must be parsed before any date
	 * arithmetic. A non-numeric value is stored as given.
	 */
	private String beforePreserveDays;
	/**
	 * ServicePreserve has a property with the same name and type, so name-based bean copying would
	 * carry this value across.
	 */
	private String preserveCanCancle;
    /**
     * This is spelled beforePreserveCancle here but beforePreserveCancel on ServicePreserve, so
     * name-based copying between the two classes does not pair these fields.
     */
    private String beforePreserveCancle;
    private String canVacate;
    private String beLateTime;
    private String breakAppointmentReply;
    private String billTime;
    /**
     * This office id sits beside the category and type ids, and nothing here links the three or
     * checks them.
     */
    private String officeId;

	/**
	 * 服务类别
	 */
	public String getServiceCategory() {
		return serviceCategory;
	}

	/**
	 * 服务类别
	 */
	public void setServiceCategory(String serviceCategory) {
		this.serviceCategory = serviceCategory;
	}

	/**
	 * 服务类型
	 */
	public String getServiceTypeId() {
		return serviceTypeId;
	}

	/**
	 * 服务类型
	 */
	public void setServiceTypeId(String serviceTypeId) {
		this.serviceTypeId = serviceTypeId;
	}

	/**
	 * 是否提供服务预约
	 */
	public String getCanPreserve() {
		return canPreserve;
	}

	/**
	 * 是否提供服务预约
	 */
	public void setCanPreserve(String canPreserve) {
		this.canPreserve = canPreserve;
	}

	/**
	 * 是否必须选择技师
	 */
	public String getMustChooseTechnician() {
		return mustChooseTechnician;
	}

	/**
	 * 是否必须选择技师
	 */
	public void setMustChooseTechnician(String mustChooseTechnician) {
		this.mustChooseTechnician = mustChooseTechnician;
	}

	/**
	 * 提前预约天数
	 */
	public String getBeforePreserveDays() {
		return beforePreserveDays;
	}

	/**
	 * 提前预约天数
	 */
	public void setBeforePreserveDays(String beforePreserveDays) {
		this.beforePreserveDays = beforePreserveDays;
	}

	/**
	 * 能否取消预约
	 */
	public String getPreserveCanCancle() {
		return preserveCanCancle;
	}

	/**
	 * 能否取消预约
	 */
	public void setPreserveCanCancle(String preserveCanCancle) {
		this.preserveCanCancle = preserveCanCancle;
	}

	/**
	 * 提前取消预约
	 */
	public String getBeforePreserveCancle() {
		return beforePreserveCancle;
	}

	/**
	 * 提前取消预约
	 */
	public void setBeforePreserveCancle(String beforePreserveCancle) {
		this.beforePreserveCancle = beforePreserveCancle;
	}

	/**
	 * 能否换位
	 */
	public String getCanVacate() {
		return canVacate;
	}

	/**
	 * 能否换位
	 */
	public void setCanVacate(String canVacate) {
		this.canVacate = canVacate;
	}

	/**
	 * 允许迟到时间
	 */
	public String getBeLateTime() {
		return beLateTime;
	}

	/**
	 * 允许迟到时间
	 */
	public void setBeLateTime(String beLateTime) {
		this.beLateTime = beLateTime;
	}

	/**
	 * 爽约
	 */
	public String getBreakAppointmentReply() {
		return breakAppointmentReply;
	}

	/**
	 * 爽约
	 */
	public void setBreakAppointmentReply(String breakAppointmentReply) {
		this.breakAppointmentReply = breakAppointmentReply;
	}

	/**
	 * 计费时长
	 */
	public String getBillTime() {
		return billTime;
	}

	/**
	 * 计费时长
	 */
	public void setBillTime(String billTime) {
		this.billTime = billTime;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}
	
}
