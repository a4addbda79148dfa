/*
 * Carries one sold service goods line: the sale and detail ids, goods identity and unit, outbound
 * date, quantity, channel, selling organization, batch, outbound price, accounting mode, provider,
 * tax, card id and a shop stock switch. It is a plain bean with getters and setters only, and its
 * one piece of behaviour is the fastjson date format on the outbound date. Many of its property
 * names match ServiceGoodsSalesSettle, so a copy by property name would pair the goods, quantity,
 * card, batch, price, sale, detail, organization and accounting fields.
 */
package com.belbelio.pos.service;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class ServiceGoodsPojo {

	// TB_SALES_DETAIL明细
	private String salesNo;
	private String salesDetailId;
	private String goodsId;
	private String goodsCode;
	private String goodsBarCode;
	private String goodsName;
	private String goodsModalId;
	private String goodsUnit;
	private Date outDate;
	// 销售数量
	private long salesNumber;
	private String allowNativeStockFlag;
	// 来源渠道
	private String salesChannelId;
	// 销售机构
	private String salesDepartId;
	// 批次
	private String batchNo;
	// 出库价
	private Long stockPrice;
	// 核算方式
	private String manageMode;
	// 供应商
	private String providerNo;
	/**
	 * This is a boxed Double, so it is nullable, unlike the primitive quantity.
	 */
	private Double tax;
	private String cardId;
	private String shopStockSwitch;




	/**
	 * When serializing, fastjson writes outDate in this pattern: a four-digit year, month and day
	 * joined by hyphens, then 24-hour hours, minutes and seconds joined by colons.
	 */
	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getOutDate() {
		return outDate;
	}

	public void setOutDate(Date outDate) {
		this.outDate = outDate;
	}

	public String getShopStockSwitch() {
		return shopStockSwitch;
	}

	public void setShopStockSwitch(String shopStockSwitch) {
		this.shopStockSwitch = shopStockSwitch;
	}

	public String getSalesNo() {
		return salesNo;
	}

	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}

	public String getSalesDetailId() {
		return salesDetailId;
	}

	public void setSalesDetailId(String salesDetailId) {
		this.salesDetailId = salesDetailId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsCode() {
		return goodsCode;
	}

	public void setGoodsCode(String goodsCode) {
		this.goodsCode = goodsCode;
	}

	public String getGoodsBarCode() {
		return goodsBarCode;
	}

	public void setGoodsBarCode(String goodsBarCode) {
		this.goodsBarCode = goodsBarCode;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getGoodsModalId() {
		return goodsModalId;
	}

	public void setGoodsModalId(String goodsModalId) {
		this.goodsModalId = goodsModalId;
	}

	public String getGoodsUnit() {
		return goodsUnit;
	}

	public void setGoodsUnit(String goodsUnit) {
		this.goodsUnit = goodsUnit;
	}

	public long getSalesNumber() {
		return salesNumber;
	}

	public void setSalesNumber(long salesNumber) {
		this.salesNumber = salesNumber;
	}

	public String getAllowNativeStockFlag() {
		return allowNativeStockFlag;
	}

	public void setAllowNativeStockFlag(String allowNativeStockFlag) {
		this.allowNativeStockFlag = allowNativeStockFlag;
	}

	public String getSalesChannelId() {
		return salesChannelId;
	}

	public void setSalesChannelId(String salesChannelId) {
		this.salesChannelId = salesChannelId;
	}

	public String getSalesDepartId() {
		return salesDepartId;
	}

	public void setSalesDepartId(String salesDepartId) {
		this.salesDepartId = salesDepartId;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public Long getStockPrice() {
		return stockPrice;
	}

	public void setStockPrice(Long stockPrice) {
		this.stockPrice = stockPrice;
	}

	public String getManageMode() {
		return manageMode;
	}

	public void setManageMode(String manageMode) {
		this.manageMode = manageMode;
	}

	public String getProviderNo() {
		return providerNo;
	}

	public void setProviderNo(String providerNo) {
		this.providerNo = providerNo;
	}

	public Double getTax() {
		return tax;
	}

	public void setTax(Double tax) {
		this.tax = tax;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}




}
