/*
 * Carries one shop cash hand-in record as a plain bean on DataEntity. Money fields are boxed Long,
 * time bounds are strings, and cashier display fields sit alongside. Accessors only store and
 * return values, with no checks or conversions.
 */
package com.belbelio.pos.login;

import com.belbelio.common.model.DataEntity;

/**
 * @description 上缴金额
 */
public class SysShopCashLog extends DataEntity {
    /**
     * A fixed serialVersionUID keeps serialized forms readable after compatible field changes.
     */
    private static final long serialVersionUID = 5669572442184508035L;

    private String id;

    private String salesdepartId;

    /**
     * Free-form string; no allowed values are enforced here.
     */
    private String type;

    private String cashierId;

    private String machineId;

    /**
     * Money fields are boxed, so an unset amount stays null rather than 0; no unit or rounding is
     * applied here.
     */
    private Long amount;

    private Long cashMoney;//现金

    /**
     * Nothing in this class keeps oldCashMoney, cashMoney and totalBalance consistent with each
     * other.
     */
    private Long oldCashMoney;//之前现金
    
    private Long totalBalance;//剩余金额

    private String bankId;

    /**
     * Time bounds are raw strings; no format is parsed or checked here.
     */
    private String beginTime;
    private String endTime;
    /**
     * Only stored and returned; this class never computes it from totalBalance.
     */
    private Long sumTotalBalance;

    /**
     * Display fields; nothing here ties them to cashierId.
     */
    private String cashierName;
    private String loginName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSalesdepartId() {
        return salesdepartId;
    }

    public void setSalesdepartId(String salesdepartId) {
        this.salesdepartId = salesdepartId;
    }

    public String getCashierId() {
        return cashierId;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public Long getCashMoney() {
        return cashMoney;
    }

    public void setCashMoney(Long cashMoney) {
        this.cashMoney = cashMoney;
    }

    public Long getTotalBalance() {
        return totalBalance;
    }

    public void setTotalBalance(Long totalBalance) {
        this.totalBalance = totalBalance;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Long getSumTotalBalance() {
        return sumTotalBalance;
    }

    public void setSumTotalBalance(Long sumTotalBalance) {
        this.sumTotalBalance = sumTotalBalance;
    }

    public String getCashierName() {
        return cashierName;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getOldCashMoney() {
		return oldCashMoney;
	}

	public void setOldCashMoney(Long oldCashMoney) {
		this.oldCashMoney = oldCashMoney;
	}

}
