/*
 * Carries the header of one sale: its number, date, department, member and cashier, the payment
 * amounts, point usage, and a flag for showing stored-value card use. Unlike the classes around
 * it, it does not extend DataEntity. It is a standalone bean with a public no-arg constructor and
 * getter/setter pairs, which is the shape fastjson needs to build and read it. salesDate carries a
 * fastjson format annotation, so it is written as text rather than as the default numeric
 * timestamp.
 */
package com.belbelio.pos.promotion;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

/**
 * 销售单信息
 */
public class GoodsSalesInfoPojo {
	
	private static final long serialVersionUID = 1L;
	private String salesNo;// '销售编号',
	private String preSalesId;
	/**
	 * Date is mutable and the getter returns the stored object, so a caller that changes the
	 * returned Date changes this sale's date too.
	 */
	private Date salesDate;//'销售日期',
	private String salesdepartId;//'销售部门ID',
	private String memberId;//'会员ID',
	private String superMemberId;//'上级会员卡号'
	private String cashierId;//'销售员ID',
	/**
	 * The amount fields are Long wrappers and start null, while the point amounts below are int
	 * and start at 0; a sale built without setters therefore reports null amounts but zero points.
	 */
	private Long duePay;//'应付标价',
	private Long realPay;// '实付售价',
	private Long discount;//'折扣',
	private Long receivedMoney;//'实收金额',
	private Long returnChange;//'找零',
    private Long totalPrice;//'商品总价'
	private String salesType;//'销售单类型',
	private int remainPointAmount; // '剩余可使用积分'
	private int  usedPointAmount; // '本次使用积分'
	/**
	 * Exposed through isShowCurrentDeposit, so bean and JSON tools name the property
	 * showCurrentDeposit; it starts false.
	 */
	private boolean showCurrentDeposit; //'是否显示本单储值卡使用金额'
	private String authenticLevelId;


    public String getPreSalesId() {
        return preSalesId;
    }

    public void setPreSalesId(String preSalesId) {
        this.preSalesId = preSalesId;
    }

    public GoodsSalesInfoPojo() {
		super();
	}


	public String getSalesNo() {
		return salesNo;
	}

	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}


	/**
	 * The annotation sits on the getter, so it shapes how salesDate is written out: year-month-day
	 * then hours:minutes:seconds text, with no milliseconds or zone, so those are lost on output.
	 */
	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getSalesDate() {
		return salesDate;
	}

	public void setSalesDate(Date salesDate) {
		this.salesDate = salesDate;
	}

	/**
	 * The property is spelled salesdepartId with a lowercase d, so JSON keys and mappings must use
	 * that exact spelling.
	 */
	public String getSalesdepartId() {
		return salesdepartId;
	}

	public void setSalesdepartId(String salesdepartId) {
		this.salesdepartId = salesdepartId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getCashierId() {
		return cashierId;
	}

	public void setCashierId(String cashierId) {
		this.cashierId = cashierId;
	}

	public Long getDuePay() {
		return duePay;
	}

	public void setDuePay(Long duePay) {
		this.duePay = duePay;
	}

	public Long getRealPay() {
		return realPay;
	}

	public void setRealPay(Long realPay) {
		this.realPay = realPay;
	}

	public Long getDiscount() {
		return discount;
	}

	public void setDiscount(Long discount) {
		this.discount = discount;
	}

	public Long getReceivedMoney() {
		return receivedMoney;
	}

	public void setReceivedMoney(Long receivedMoney) {
		this.receivedMoney = receivedMoney;
	}

	public Long getReturnChange() {
		return returnChange;
	}

	public void setReturnChange(Long returnChange) {
		this.returnChange = returnChange;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getSalesType() {
		return salesType;
	}

	public void setSalesType(String salesType) {
		this.salesType = salesType;
	}

	public int getRemainPointAmount() {
		return remainPointAmount;
	}

	public void setRemainPointAmount(int remainPointAmount) {
		this.remainPointAmount = remainPointAmount;
	}

	public int getUsedPointAmount() {
		return usedPointAmount;
	}

	public void setUsedPointAmount(int usedPointAmount) {
		this.usedPointAmount = usedPointAmount;
	}

	public boolean isShowCurrentDeposit() {
		return showCurrentDeposit;
	}

	public void setShowCurrentDeposit(boolean showCurrentDeposit) {
		this.showCurrentDeposit = showCurrentDeposit;
	}

	public String getSuperMemberId() {
		return superMemberId;
	}

	public void setSuperMemberId(String superMemberId) {
		this.superMemberId = superMemberId;
	}

	public Long getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(Long totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getAuthenticLevelId() {
		return authenticLevelId;
	}

	public void setAuthenticLevelId(String authenticLevelId) {
		this.authenticLevelId = authenticLevelId;
	}
}
