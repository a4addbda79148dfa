/*
 * Holds the quantity limit for one gift goods item of a promotion at a shop, with its total cap
 * and the remaining balance. It is a plain bean, and nothing here decrements the balance or keeps
 * it within the cap.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

/**
 * 促销赠品（商品）限量
 */
public class GoodsPromotionGift extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String promotionId;
	private String shopId;
	private String goodsId;
	private String type;
	// effect 有效, expired 失效
	private String status;
	// 限量数
	private Integer giftMaxnum;
	// 剩余限量数
	private Integer giftMaxnumBalance;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Compared as a raw string; values other than effect and expired are not rejected.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getGiftMaxnum() {
		return giftMaxnum;
	}

	public void setGiftMaxnum(Integer giftMaxnum) {
		this.giftMaxnum = giftMaxnum;
	}

	/**
	 * Boxed Integer, so null means not set; nothing here keeps it between 0 and giftMaxnum.
	 */
	public Integer getGiftMaxnumBalance() {
		return giftMaxnumBalance;
	}

	public void setGiftMaxnumBalance(Integer giftMaxnumBalance) {
		this.giftMaxnumBalance = giftMaxnumBalance;
	}
}
