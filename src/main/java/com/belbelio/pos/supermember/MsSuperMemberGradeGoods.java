/*
 * Ties a super-member id to one goods id and office id, and records how that goods item is priced.
 * It holds a price mode plus a super sales price, a fixed sales price and a fixed discount. All
 * are plain fields behind accessors that do no checks. The three amounts are boxed Longs, so any
 * left unset read back as null. Nothing here picks which amount applies for a given price mode.
 */
package com.belbelio.pos.supermember;

import com.belbelio.common.model.DataEntity;

public class MsSuperMemberGradeGoods extends DataEntity {

	private static final long serialVersionUID = 1828822024200436513L;
	private String id;
	private String priceMode;
	private Long superSalesPrice;
	private Long fixSalesPrice;
	private Long fixDiscount;
	private String officeId;
	/**
	 * The super member and the goods item are referenced only by id strings, and no object
	 * reference to either is kept.
	 */
	private String superMemberId;
	private String goodsId;

	public Long getSuperSalesPrice() {
		return superSalesPrice;
	}

	public void setSuperSalesPrice(Long superSalesPrice) {
		this.superSalesPrice = superSalesPrice;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPriceMode() {
		return priceMode;
	}

	public void setPriceMode(String priceMode) {
		this.priceMode = priceMode;
	}

	public Long getFixSalesPrice() {
		return fixSalesPrice;
	}

	public void setFixSalesPrice(Long fixSalesPrice) {
		this.fixSalesPrice = fixSalesPrice;
	}

	public Long getFixDiscount() {
		return fixDiscount;
	}

	public void setFixDiscount(Long fixDiscount) {
		this.fixDiscount = fixDiscount;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getSuperMemberId() {
		return superMemberId;
	}

	public void setSuperMemberId(String superMemberId) {
		this.superMemberId = superMemberId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

}
