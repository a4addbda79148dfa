/*
 * Carries one deposit limit record for a shop or counter: a maximum amount, a time limit, the
 * amount already deposited and a balance, plus descriptive office fields and five free extension
 * strings. It is a plain bean with no logic; each getter returns its field and each setter
 * overwrites it, so nothing checks that the amounts agree or are non-negative. Money fields are
 * nullable Long values that callers must test before arithmetic, and the code gives maxTimeLimit
 * no unit.
 */
package com.belbelio.pos.deposit;

import com.belbelio.common.model.DataEntity;

/**
 * 商品保证金限制Entity
 */
public class GoodsDepositLimit extends DataEntity{

	/**
	 * Fixed so the serialization version check does not depend on a compiler-computed default when
	 * fields change.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String officeId; //分店或柜台ID
	private Long maxMoney; //最大保证金
	/**
	 * No range or unit is enforced here; null simply means the value was never set.
	 */
	private Integer maxTimeLimit;
	private String exField1; //扩展字段1
	/**
	 * Further extension slots with no meaning assigned by this class.
	 */
	private String exField2;
	private String exField3;
	private String exField4;
	private String exField5;
	private String officeType; //分店或柜台类型
	private String companyId; //分公司
	private String officeName; //分店或柜台名称
	private String officeGrade; //分店或柜台等级
	private String officeNo; //分店或柜台编号
	private String officeGroup; //分店或柜台分组
	/**
	 * Stored as given; nothing here adds deposits to it or compares it with maxMoney.
	 */
	private Long hasDepositeMoney; //已存金额
	/**
	 * Held independently of maxMoney and hasDepositeMoney, and no setter derives it, so whoever
	 * fills the record must keep the three amounts consistent.
	 */
	private Long banlanceMoney; //余额


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public Long getMaxMoney() {
		return maxMoney;
	}

	public void setMaxMoney(Long maxMoney) {
		this.maxMoney = maxMoney;
	}

	public Integer getMaxTimeLimit() {
		return maxTimeLimit;
	}

	public void setMaxTimeLimit(Integer maxTimeLimit) {
		this.maxTimeLimit = maxTimeLimit;
	}

	public String getExField1() {
		return exField1;
	}

	public void setExField1(String exField1) {
		this.exField1 = exField1;
	}

	public String getExField2() {
		return exField2;
	}

	public void setExField2(String exField2) {
		this.exField2 = exField2;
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

	public String getExField5() {
		return exField5;
	}

	public void setExField5(String exField5) {
		this.exField5 = exField5;
	}

    public String getOfficeType() {
        return officeType;
    }

    public void setOfficeType(String officeType) {
        this.officeType = officeType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

	public String getOfficeName() {
		return officeName;
	}

	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}

	public String getOfficeGrade() {
		return officeGrade;
	}

	public void setOfficeGrade(String officeGrade) {
		this.officeGrade = officeGrade;
	}

    public String getOfficeNo() {
		return officeNo;
	}

	public void setOfficeNo(String officeNo) {
		this.officeNo = officeNo;
	}

	public String getOfficeGroup() {
		return officeGroup;
	}

	public void setOfficeGroup(String officeGroup) {
		this.officeGroup = officeGroup;
	}

	public Long getHasDepositeMoney() {
		return hasDepositeMoney;
	}

	public void setHasDepositeMoney(Long hasDepositeMoney) {
		this.hasDepositeMoney = hasDepositeMoney;
	}

	public Long getBanlanceMoney() {
		return banlanceMoney;
	}

	public void setBanlanceMoney(Long banlanceMoney) {
		this.banlanceMoney = banlanceMoney;
	}
}
