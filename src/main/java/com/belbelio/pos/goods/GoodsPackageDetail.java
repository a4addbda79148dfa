/*
 * Describes one component line of a package product. Each row carries the package's ID, bar code
 * and name together with one contained item's goods ID, bar code and count, so the package fields
 * repeat on every row for the same package.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

/**
 * 包商品明细
 */
public class GoodsPackageDetail extends DataEntity {

	private static final long serialVersionUID = 1L;
	/** 包商品ID */
	private String packageId;
	/** 包商品条码 */
	private String packageBarCode;
	/** 包商品名称 */
	private String packageName;
	/** 商品ID */
	private String goodsId;
	/** 商品条码 */
	private String barCode;
	/** 商品数量 */
	private String goodsCount;

	public String getPackageId() {
		return packageId;
	}
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
	public String getPackageBarCode() {
		return packageBarCode;
	}
	public void setPackageBarCode(String packageBarCode) {
		this.packageBarCode = packageBarCode;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getGoodsId() {
		return goodsId;
	}
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
	public String getBarCode() {
		return barCode;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	/**
	 * Unlike the long quantity in GoodsInvStock, the count is a String, so any numeric parsing
	 * happens in the caller and a non-numeric value is kept as given.
	 */
	public String getGoodsCount() {
		return goodsCount;
	}
	public void setGoodsCount(String goodsCount) {
		this.goodsCount = goodsCount;
	}
}
