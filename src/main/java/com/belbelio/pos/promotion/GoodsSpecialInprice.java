/*
 * Holds a special price for goods, with separate non-member and member prices and the stores it
 * applies to. Both prices are boxed Long, so either may be null, and nothing here checks one
 * against the other.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

/**
 * 商品特价
 */
public class GoodsSpecialInprice extends DataEntity {

	private static final long serialVersionUID = 1L;

	// 适用机构，逗号分隔，为空时全部适用
	private String departIds;
	// 非会员特价
	private Long salesPrice;
	// 会员特价
	private Long memberPrice;

	public String getDepartIds() {
		return departIds;
	}

	public void setDepartIds(String departIds) {
		this.departIds = departIds;
	}

	public Long getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}

	public Long getMemberPrice() {
		return memberPrice;
	}

	public void setMemberPrice(Long memberPrice) {
		this.memberPrice = memberPrice;
	}
}
