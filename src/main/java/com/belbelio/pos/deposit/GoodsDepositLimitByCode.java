/*
 * Holds a deposit limit for one office and one limit code, identified by officeId, type and
 * limitCode, with the same maximum, deposited and balance amounts as the per-office limit bean.
 * Unlike that bean it extends no base class, implements no interface and declares no
 * serialVersionUID. It is a plain bean: accessors only read or overwrite fields, and nothing
 * checks the amounts against one another.
 */
package com.belbelio.pos.deposit;

/**
 * 按照小类给与限制
 */
public class GoodsDepositLimitByCode {
    private String id;
    private String officeId; //分店或柜台ID
    /**
     * Kept as a String, so the codes must be compared as text, not as integers.
     */
    private String type;//1柜台2分店
    private String limitCode; //code
    private Long maxMoney; // 最大保证金
    private Long hasDepositeMoney; // 已存金额
    /**
     * No code here derives it from maxMoney and hasDepositeMoney; it is whatever the setter last
     * received.
     */
    private Long banlanceMoney; //  余额
    private String exField1; //扩展字段1
    private String exField2;
    private String exField3;
    private String exField4;
    private String exField5;

    /**
     * Sets nothing, so every field starts null until its setter is called.
     */
    public GoodsDepositLimitByCode(){
    }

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLimitCode() {
        return limitCode;
    }

    public void setLimitCode(String limitCode) {
        this.limitCode = limitCode;
    }

    public Long getMaxMoney() {
        return maxMoney;
    }

    public void setMaxMoney(Long maxMoney) {
        this.maxMoney = maxMoney;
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
}
