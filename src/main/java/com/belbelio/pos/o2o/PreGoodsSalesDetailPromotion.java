/*
 * Holds one promotion effect on an online sales line: the promotion code, the goods bar code, and
 * either a gift item or a coupon, with prices and shared amounts as nullable Long values. Each
 * method only reads or assigns one field, and nothing checks that the gift or coupon fields agree
 * with giftTicketFlag, so callers keep them consistent.
 */
package com.belbelio.pos.o2o;

import com.belbelio.common.model.DataEntity;

public class PreGoodsSalesDetailPromotion extends DataEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * 在线销售单编号
	 */
	private String preSalesId;
	/**
	 * 促销代码
	 */
	private String promotionCode;
	/**
	 * 商品条码
	 */
	private String goodsBarCode;
	/**
	 * 赠品条码
	 */
	private String giftBarCode;
	/**
	 * 券代码
	 */
	private String ticketNo;
	/**
	 * 赠送类型（0：赠券；1：赠品）
	 */
	private String giftTicketFlag;
	/**
	 * 吊牌价
	 */
	private Long salesPrice;
	/**
	 * 成交价格
	 */
	private Long dealPrice;
	/**
	 * 优惠分摊
	 */
	private Long amount;
	/**
	 * 分摊金额
	 */
	private Long shareMoney;
	/**
	 * Text line number; no check ties it to a PreGoodsSalesDetail line, so matching is done by
	 * callers comparing values.
	 */
	private String lineNo;
	/**
	 * Independent of lineNo; both start null and nothing stops them holding the same value.
	 */
	private String giftLineNo;

	public String getPreSalesId() {
		return preSalesId;
	}

	public void setPreSalesId(String preSalesId) {
		this.preSalesId = preSalesId;
	}

	public String getPromotionCode() {
		return promotionCode;
	}

	public void setPromotionCode(String promotionCode) {
		this.promotionCode = promotionCode;
	}

	public String getGoodsBarCode() {
		return goodsBarCode;
	}

	public void setGoodsBarCode(String goodsBarCode) {
		this.goodsBarCode = goodsBarCode;
	}

	public String getGiftBarCode() {
		return giftBarCode;
	}

	public void setGiftBarCode(String giftBarCode) {
		this.giftBarCode = giftBarCode;
	}

	public String getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}

	/**
	 * Returns the code as text; values beyond the listed ones are accepted, and giftBarCode and
	 * ticketNo are not cleared to match it.
	 */
	public String getGiftTicketFlag() {
		return giftTicketFlag;
	}

	public void setGiftTicketFlag(String giftTicketFlag) {
		this.giftTicketFlag = giftTicketFlag;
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

	public Long getAmount() {
		return amount;
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}

	/**
	 * amount and shareMoney are separate nullable Longs; neither is computed from salesPrice or
	 * dealPrice here.
	 */
	public Long getShareMoney() {
		return shareMoney;
	}

	public void setShareMoney(Long shareMoney) {
		this.shareMoney = shareMoney;
	}

	public String getLineNo() {
		return lineNo;
	}

	public void setLineNo(String lineNo) {
		this.lineNo = lineNo;
	}

	public String getGiftLineNo() {
		return giftLineNo;
	}

	public void setGiftLineNo(String giftLineNo) {
		this.giftLineNo = giftLineNo;
	}
}
