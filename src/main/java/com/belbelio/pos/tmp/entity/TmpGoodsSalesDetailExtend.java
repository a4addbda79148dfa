/*
 * Extension row of a line of a temporary (held) order. It carries the series number and security
 * code entered for the line's goods, together with the cashier, guide and terminal of the sale and
 * the goods' sales and deal price. salesId and salesDetailId tie it to the held order and to the
 * exact line.
 */
package com.belbelio.pos.tmp.entity;

import com.belbelio.common.model.DataEntity;

/**
 * 临时订单商品证券码扩展表
 */
public class TmpGoodsSalesDetailExtend extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 主键
	private String salesId; // 临时订单id
	private String salesDetailId; // 临时订单明细id
	/**
	 * Both codes are independent nullable strings; nothing here requires either of them or checks
	 * their format.
	 */
	private String seriesNumber; // 系列号
	private String securityCode; // 证券码
	private String cashierId; // 收银员
	private String guideId; // 导购员
	private String machineId; // 终端号
	private String goodsId; // 商品id
	/**
	 * The prices and number are strings, so sums or comparisons need parsing first, and unset
	 * values are null rather than 0.
	 */
	private String salesPrice; // 销售价
	private String dealPrice; // 成交价
	private String type; // 类型
	private String number; // 数量

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSalesId() {
		return salesId;
	}

	public void setSalesId(String salesId) {
		this.salesId = salesId;
	}

	public String getSalesDetailId() {
		return salesDetailId;
	}

	public void setSalesDetailId(String salesDetailId) {
		this.salesDetailId = salesDetailId;
	}

	public String getSeriesNumber() {
		return seriesNumber;
	}

	public void setSeriesNumber(String seriesNumber) {
		this.seriesNumber = seriesNumber;
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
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

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(String salesPrice) {
		this.salesPrice = salesPrice;
	}

	public String getDealPrice() {
		return dealPrice;
	}

	public void setDealPrice(String dealPrice) {
		this.dealPrice = dealPrice;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
