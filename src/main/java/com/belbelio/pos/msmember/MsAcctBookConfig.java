/*
 * Mutable configuration record for an account book: id, code and name, the entity it applies to, a
 * validity window, channel, status, account type, credit and single limits, office rules for use
 * and card opening, and ten generic exField slots. Fields extend DataEntity and each has a plain
 * getter and setter; the two date getters carry fastjson formats so they serialize as date-time
 * text.
 */
package com.belbelio.pos.msmember;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;
import java.util.Date;

public class MsAcctBookConfig extends DataEntity {
	private static final long serialVersionUID = -2864125840825720972L;
	private String id;
	private String code;
	private String name;
	private String entityType;
	private String entityId;
	private Date effTime;
	private Date expireTime;
	private String channel;
	private String status;
	private String exField1;
	private String exField2;
	private String exField3;
	private String exField4;
	private String exField5;
	private String exField6;
	private String exField7;
	private String exField8;
	private String exField9;
	private String exField10;
	private String acctType;
	/**
	 * creditLimit is a whole-number Long; the class does not check it against the single limits
	 * below.
	 */
	private Long creditLimit;
	
	/**
	 * singleLimitType and singleLimitValue go together, with the value held as BigDecimal unlike
	 * the Long limits; how the type selects the meaning of the value is not decided here.
	 */
	private String singleLimitType;
	private BigDecimal singleLimitValue;
	
	/**
	 * Each mode field pairs with the office id after it; the setters do not require the id when a
	 * mode is set, or the reverse.
	 */
	private String useOfficeMode;//使用机构模式
	private String officeId;//使用机构
	private String openCardOfficeMode;//开卡机构模式
	private String openCardOfficeId;//开卡机构
	
	/**
	 * These two Long limits are held separately from singleLimitValue and creditLimit; nothing
	 * here picks which one applies.
	 */
	private Long entityLimitFullMoney;//实体单品限额（单品）
	private Long singleFullMoney;//单笔限额（单品）
	
	

	public Long getEntityLimitFullMoney() {
        return entityLimitFullMoney;
    }
    public void setEntityLimitFullMoney(Long entityLimitFullMoney) {
        this.entityLimitFullMoney = entityLimitFullMoney;
    }
    public Long getSingleFullMoney() {
        return singleFullMoney;
    }
    public void setSingleFullMoney(Long singleFullMoney) {
        this.singleFullMoney = singleFullMoney;
    }
    public String getUseOfficeMode() {
		return useOfficeMode;
	}
	public void setUseOfficeMode(String useOfficeMode) {
		this.useOfficeMode = useOfficeMode;
	}
	public String getOfficeId() {
		return officeId;
	}
	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}
	public String getOpenCardOfficeMode() {
		return openCardOfficeMode;
	}
	public void setOpenCardOfficeMode(String openCardOfficeMode) {
		this.openCardOfficeMode = openCardOfficeMode;
	}
	public String getOpenCardOfficeId() {
		return openCardOfficeId;
	}
	public void setOpenCardOfficeId(String openCardOfficeId) {
		this.openCardOfficeId = openCardOfficeId;
	}
	public String getSingleLimitType() {
		return singleLimitType;
	}
	public void setSingleLimitType(String singleLimitType) {
		this.singleLimitType = singleLimitType;
	}
	public BigDecimal getSingleLimitValue() {
		return singleLimitValue;
	}
	public void setSingleLimitValue(BigDecimal singleLimitValue) {
		this.singleLimitValue = singleLimitValue;
	}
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
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEntityType() {
		return entityType;
	}
	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
	public String getEntityId() {
		return entityId;
	}
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	/**
	 * The annotation sits on the getter, so it governs how fastjson writes the value, giving text
	 * in the yyyy-MM-dd HH:mm:ss pattern with seconds but no milliseconds or zone; setEffTime
	 * carries no format of its own.
	 */
	@JSONField(format="yyyy-MM-dd HH:mm:ss")
	public Date getEffTime() {
		return effTime;
	}
	public void setEffTime(Date effTime) {
		this.effTime = effTime;
	}
	/**
	 * Same output pattern as effTime; the class does not check that expireTime falls after
	 * effTime.
	 */
	@JSONField(format="yyyy-MM-dd HH:mm:ss")
	public Date getExpireTime() {
		return expireTime;
	}
	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * The ten exField accessors only store and return strings; their meaning comes from callers,
	 * not from this class.
	 */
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
	public String getExField6() {
		return exField6;
	}
	public void setExField6(String exField6) {
		this.exField6 = exField6;
	}
	public String getExField7() {
		return exField7;
	}
	public void setExField7(String exField7) {
		this.exField7 = exField7;
	}
	public String getExField8() {
		return exField8;
	}
	public void setExField8(String exField8) {
		this.exField8 = exField8;
	}
	public String getExField9() {
		return exField9;
	}
	public void setExField9(String exField9) {
		this.exField9 = exField9;
	}
	public String getExField10() {
		return exField10;
	}
	public void setExField10(String exField10) {
		this.exField10 = exField10;
	}
	public String getAcctType() {
		return acctType;
	}
	public void setAcctType(String acctType) {
		this.acctType = acctType;
	}
	/**
	 * Returns the stored Long as is, which is null when no limit was set.
	 */
	public Long getCreditLimit() {
		return creditLimit;
	}
	public void setCreditLimit(Long creditLimit) {
		this.creditLimit = creditLimit;
	}
	
	
}
