/*
 * Carries the four filters for choosing which goods get price labels, each held as a single string
 * rather than as a collection, so any list format inside them is fixed by whoever builds and reads
 * the object. It is a plain serializable bean with no validation, and any field may be null.
 */
package com.belbelio.pos.print;

import java.io.Serializable;

/**
 * 打印价签数据查询条件 - 品牌、商品类目或货品条码
 */
public class PriceLabelQueryCondition  implements Serializable{
	
	private static final long serialVersionUID = 6519602745649793130L;

	/** 货品条件集合 */
	private String goodsCondition;
	
	/** 类目条件集合 */
	private String kindsCondition;
	
	/** 品牌条件集合 */
	private String brandCondition;
	
	/** 直接勾选货品获取对应的条码 */
	private String barCodeListCon;
	
	public String getGoodsCondition() {
		return goodsCondition;
	}
	public void setGoodsCondition(String goodsCondition) {
		this.goodsCondition = goodsCondition;
	}
	public String getKindsCondition() {
		return kindsCondition;
	}
	public void setKindsCondition(String kindsCondition) {
		this.kindsCondition = kindsCondition;
	}
	public String getBrandCondition() {
		return brandCondition;
	}
	public void setBrandCondition(String brandCondition) {
		this.brandCondition = brandCondition;
	}
	public String getBarCodeListCon() {
		return barCodeListCon;
	}
	public void setBarCodeListCon(String barCodeListCon) {
		this.barCodeListCon = barCodeListCon;
	}
}
