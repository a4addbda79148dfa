/*
 * Holds one store's stock level for one goods item: the goods ID, the store's ID and name, and a
 * quantity. All fields are set and read through plain accessors with no checks.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

/**
 * 门店商品库存
 */
public class GoodsInvStock extends DataEntity {

	private static final long serialVersionUID = 1L;
	/** 商品ID */
	private String goodsId;
	/** 门店ID */
	private String officeId;
	/** 门店名称 */
	private String officeName;
	/** 库存数量 */
	private long number;

	public String getGoodsId() {
		return goodsId;
	}
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
	public String getOfficeId() {
		return officeId;
	}
	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}
	public String getOfficeName() {
		return officeName;
	}
	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}
	/**
	 * The quantity is a primitive long, so an unset record reads as 0 rather than null, and
	 * negative values are stored as given.
	 */
	public long getNumber() {
		return number;
	}
	public void setNumber(long number) {
		this.number = number;
	}
}
