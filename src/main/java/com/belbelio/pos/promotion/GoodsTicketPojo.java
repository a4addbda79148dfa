/*
 * Carries one voucher applied to one goods line as a flat Serializable value. It holds the
 * voucher's number, id, name, class id and number, its face money and money mode, the goods id and
 * detail id, the quantity sold, and the amount apportioned to the voucher. Its accessors only
 * store and return values, with no checks or conversion between fields.
 */
package com.belbelio.pos.promotion;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Implements Serializable directly instead of extending DataEntity, so it carries only the fields
 * declared here.
 */
public class GoodsTicketPojo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String ticketNo;

    private String ticketId;

    /**
     * money and ticketMoney are Strings while ticketShareMoney is a Long, so combining them
     * requires the caller to parse the Strings.
     */
    private String money;
    private String ticketMoney;

    private String goodsId;
    /**
     * Kept as a String, so a numeric position has to be parsed from it before it can be used as a
     * number.
     */
    private String index;
    private String isRetail;
    private String ruleId;
    private String ticketName;
    /**
     * These accessors sit above the classNo declaration, which Java permits because a field may be
     * referenced anywhere in its class.
     */
    public String getClassNo() {
		return classNo;
	}

	public void setClassNo(String classNo) {
		this.classNo = classNo;
	}

	public Integer getExField19() {
		return exField19;
	}

	public void setExField19(Integer exField19) {
		this.exField19 = exField19;
	}

	/**
	 * The boxed Long fields may be null; unboxing an unset value to a primitive throws a
	 * NullPointerException.
	 */
	private Long ticketShareMoney;
    private Long salesNumber;
    private String goodsDetailId;
    private String classId;
    private String classNo;
    
    private String moneyMode;
    private BigDecimal discountRatio;

    /**
     * Extension Integer with accessors near the top of the class; like the other boxed fields it
     * is null until set.
     */
    private Integer exField19;


    public String getTicketName() {
        return ticketName;
    }

    public void setTicketName(String ticketName) {
        this.ticketName = ticketName;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getIsRetail() {
        return isRetail;
    }

    public void setIsRetail(String isRetail) {
        this.isRetail = isRetail;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getTicketMoney() {
        return ticketMoney;
    }

    public void setTicketMoney(String ticketMoney) {
        this.ticketMoney = ticketMoney;
    }

    public Long getTicketShareMoney() {
        return ticketShareMoney;
    }

    public void setTicketShareMoney(Long ticketShareMoney) {
        this.ticketShareMoney = ticketShareMoney;
    }

    public Long getSalesNumber() {
        return salesNumber;
    }

    public void setSalesNumber(Long salesNumber) {
        this.salesNumber = salesNumber;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getGoodsDetailId() {
        return goodsDetailId;
    }

    public void setGoodsDetailId(String goodsDetailId) {
        this.goodsDetailId = goodsDetailId;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getMoneyMode() {
        return moneyMode;
    }

    public void setMoneyMode(String moneyMode) {
        this.moneyMode = moneyMode;
    }

    public BigDecimal getDiscountRatio() {
        return discountRatio;
    }

    public void setDiscountRatio(BigDecimal discountRatio) {
        this.discountRatio = discountRatio;
    }
}
