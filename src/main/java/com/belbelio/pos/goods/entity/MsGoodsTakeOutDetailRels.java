/*
 * Holds one take-out line as a plain mutable object that extends DataEntity. It links the line to
 * its take-out header and detail, to sales and pre-sales lines, and to a goods item, and it
 * carries two prices and four quantity figures. Each field is private and is read or written only
 * through its own getter and setter, which do no checks, so callers must keep the fields
 * consistent with each other.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

/**
 * description:商品领货信息中间表（MsGoodsTakeOutDetailRels）实体对象
 */

public class MsGoodsTakeOutDetailRels extends DataEntity {

	/**
	 * The ID fields have no format or null checks, so any string, including null, is stored
	 * exactly as given.
	 */
	private String id;			// 领货信息ID
    private String takeOutId;			// 领货主表ID
    private String takeDetailId;			// 领货详情ID
    private String salesId;			// 订单ID
    private String salesDetailId;			// 订单详情ID
    private String preSalesId;			// 预订单ID
    private String preSalesDetailId;			// 预订单详情ID
    private String goodsId;			// 商品ID
    /**
     * Amounts and counts are boxed Long, so an unset value is null rather than zero, and unboxing
     * it for arithmetic throws a NullPointerException unless the caller checks first.
     */
    private Long goodsNumber;			// 该商品总领货数量
    private Long salesPrice;			// 商品实际售价
    private Long dealPrice;			// 商品最终售价
    /**
     * pickNumber, pickingNumber and cancelNumber are stored independently. Nothing in this class
     * makes them add up to goodsNumber or rejects negative values, so a caller that updates one
     * must update the related counts itself.
     */
    private Long pickNumber;			// 待领货数量
    private Long pickingNumber;			// 已领货数量
    private Long cancelNumber;			// 取消数量
    
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTakeOutId() {
		return takeOutId;
	}

	public void setTakeOutId(String takeOutId) {
		this.takeOutId = takeOutId;
	}

	public String getTakeDetailId() {
		return takeDetailId;
	}

	public void setTakeDetailId(String takeDetailId) {
		this.takeDetailId = takeDetailId;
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

	public String getPreSalesId() {
		return preSalesId;
	}

	public void setPreSalesId(String preSalesId) {
		this.preSalesId = preSalesId;
	}

	public String getPreSalesDetailId() {
		return preSalesDetailId;
	}

	public void setPreSalesDetailId(String preSalesDetailId) {
		this.preSalesDetailId = preSalesDetailId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public Long getGoodsNumber() {
		return goodsNumber;
	}

	public void setGoodsNumber(Long goodsNumber) {
		this.goodsNumber = goodsNumber;
	}

	public Long getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}

	public Long getDealPrice() {
		return dealPrice;
	}

	public void setDealPrice(Long dealPrice) {
		this.dealPrice = dealPrice;
	}

	public Long getPickNumber() {
		return pickNumber;
	}

	public void setPickNumber(Long pickNumber) {
		this.pickNumber = pickNumber;
	}

	public Long getPickingNumber() {
		return pickingNumber;
	}

	public void setPickingNumber(Long pickingNumber) {
		this.pickingNumber = pickingNumber;
	}

	public Long getCancelNumber() {
		return cancelNumber;
	}

	public void setCancelNumber(Long cancelNumber) {
		this.cancelNumber = cancelNumber;
	}

}
