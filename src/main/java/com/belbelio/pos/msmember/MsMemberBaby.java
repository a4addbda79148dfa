/*
 * Bean for a member's baby. MsMemberUtils.queryMsMemberBaBy fills in its birthday flags, using
 * babyBirth and the current date.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

/**
 * 会员宝宝
 */
public class MsMemberBaby extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	private String memberId; // 会员id
	private String babyName; // 宝宝姓名
	/**
	 * Only the first ten characters are parsed as yyyy-MM-dd, and a shorter or unparsable value
	 * leaves all three flags as loaded.
	 */
	private String babyBirth; // 宝宝生日（yyyy-MM-dd）
	/**
	 * The day and month flags ignore the birth year, while isWeek tests the Monday-to-Sunday week
	 * that contains today.
	 */
	private boolean isDay; // 今天是宝宝生日
	private boolean isWeek; // 宝宝生日在本周
	private boolean isMonth; // 宝宝生日在本月

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getBabyName() {
		return babyName;
	}

	public void setBabyName(String babyName) {
		this.babyName = babyName;
	}

	public String getBabyBirth() {
		return babyBirth;
	}

	public void setBabyBirth(String babyBirth) {
		this.babyBirth = babyBirth;
	}

	/**
	 * Boolean getters named isDay, isWeek and isMonth give the bean properties the names day, week
	 * and month.
	 */
	public boolean isDay() {
		return isDay;
	}

	public void setDay(boolean isDay) {
		this.isDay = isDay;
	}

	public boolean isWeek() {
		return isWeek;
	}

	public void setWeek(boolean isWeek) {
		this.isWeek = isWeek;
	}

	public boolean isMonth() {
		return isMonth;
	}

	public void setMonth(boolean isMonth) {
		this.isMonth = isMonth;
	}
}
