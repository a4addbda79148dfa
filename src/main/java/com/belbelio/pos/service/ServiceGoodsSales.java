/*
 * Holds the header of one service goods sale: its own, original, external and service sale
 * numbers, the selling organization, sale type, member and super member, cashier, guide and
 * machine, the money fields, the source channel, cycle, the sale and pay statuses, the sales flag
 * and the card id. It is a plain bean with getters and setters and no checks, so any link between
 * the money fields must be kept by the code that fills it.
 */
package com.belbelio.pos.service;

public class ServiceGoodsSales {
	private String id;
	private String salesNo;
	private String oriSalesNo;
	private String externalSaleNo;
	/**
	 * The property from getSalesdepartId is named salesdepartId with a lowercase d. A copy that
	 * matches properties by name will therefore not pair it with salesDepartId in ServiceGoodsPojo
	 * or ServiceGoodsSalesSettle.
	 */
	private String salesdepartId;// 销售机构
	private String salesType;
	private String memberId;
	private String superMemberId;
	// 服务销售单号
	private String serviceSalesNo;
	private String cashierId;// 收银员Id
	private String guideId;
	// 机器码
	private String machineId;
	/**
	 * The money fields are boxed Long, so each one is null until set and must be null-checked
	 * before arithmetic; adding a null Long throws NullPointerException through unboxing.
	 */
	private Long duePay;
	private Long realPay;
	private Long discount;
	private Long receivedMoney;
	private Long returnChange;
	private String salesChannelId;// 来源渠道
	private Long profit;
	private String cycleId;
	/**
	 * The status and flag values are free strings, and nothing here limits them to a set of codes.
	 */
	private String salesStatus;
	private String payStatus;
	private String salesFlag;
	/**
	 * The card id also appears on ServiceGoodsPojo and ServiceGoodsSalesSettle under the same
	 * property name.
	 */
	private String cardId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSalesNo() {
		return salesNo;
	}

	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}

	public String getExternalSaleNo() {
		return externalSaleNo;
	}

	public void setExternalSaleNo(String externalSaleNo) {
		this.externalSaleNo = externalSaleNo;
	}

	public String getSalesdepartId() {
		return salesdepartId;
	}

	public void setSalesdepartId(String salesdepartId) {
		this.salesdepartId = salesdepartId;
	}

	public String getSalesType() {
		return salesType;
	}

	public void setSalesType(String salesType) {
		this.salesType = salesType;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getSuperMemberId() {
		return superMemberId;
	}

	public void setSuperMemberId(String superMemberId) {
		this.superMemberId = superMemberId;
	}

	public String getServiceSalesNo() {
		return serviceSalesNo;
	}

	public void setServiceSalesNo(String serviceSalesNo) {
		this.serviceSalesNo = serviceSalesNo;
	}

	public String getCashierId() {
		return cashierId;
	}

	public void setCashierId(String cashierId) {
		this.cashierId = cashierId;
	}

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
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

	public String getSalesChannelId() {
		return salesChannelId;
	}

	public void setSalesChannelId(String salesChannelId) {
		this.salesChannelId = salesChannelId;
	}

	public Long getProfit() {
		return profit;
	}

	public void setProfit(Long profit) {
		this.profit = profit;
	}

	public String getCycleId() {
		return cycleId;
	}

	public void setCycleId(String cycleId) {
		this.cycleId = cycleId;
	}

	public String getSalesStatus() {
		return salesStatus;
	}

	public void setSalesStatus(String salesStatus) {
		this.salesStatus = salesStatus;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getSalesFlag() {
		return salesFlag;
	}

	public void setSalesFlag(String salesFlag) {
		this.salesFlag = salesFlag;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getOriSalesNo() {
		return oriSalesNo;
	}

	public void setOriSalesNo(String oriSalesNo) {
		this.oriSalesNo = oriSalesNo;
	}
}
