/*
 * Represents a goods brand by its code and name; it extends DataEntity and adds only plain fields
 * and accessors.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

/**
 * 商品品牌
 */
public class GoodsBrand extends DataEntity {

	private static final long serialVersionUID = 1L;

	// 品牌编号
	private String code;
	// 品牌名称
	private String brandName;
	// 按商品查询时的商品ID
	private String goodsId;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
}
