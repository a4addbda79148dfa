/*
 * Recharge record bean extending raw DataEntity; unlike the other card beans it declares no id, so
 * the inherited DataEntity id is its identifier. Amounts are primitive long, so an unset amount
 * reads as 0 instead of null.
 */
package com.belbelio.pos.card;

import com.belbelio.common.model.DataEntity;

/**
 * 礼金卡充值
 */
public class MsCardRecharge extends DataEntity {

	private static final long serialVersionUID = 1L;

	// 卡号
	private String cardNo;
	// 充值前余额
	private long beforeBalance;
	// 充值金额
	private long rechargeAmount;
	// 赠送金额
	private long giftAmount;
	// 充值后余额
	private long afterBalance;
	// 操作类型
	private String operType;
	// 支付方式
	private String payType;
	// 支付流水号
	private String paySeq;
	// 导购
	private String guideId;

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public long getBeforeBalance() {
		return beforeBalance;
	}

	public void setBeforeBalance(long beforeBalance) {
		this.beforeBalance = beforeBalance;
	}

	public long getRechargeAmount() {
		return rechargeAmount;
	}

	public void setRechargeAmount(long rechargeAmount) {
		this.rechargeAmount = rechargeAmount;
	}

	public long getGiftAmount() {
		return giftAmount;
	}

	/**
	 * Without a gift this stays 0, since a long cannot be null.
	 */
	public void setGiftAmount(long giftAmount) {
		this.giftAmount = giftAmount;
	}

	public long getAfterBalance() {
		return afterBalance;
	}

	/**
	 * Not derived from the other amounts; a caller setting before, recharge and gift values must
	 * also compute and set this one.
	 */
	public void setAfterBalance(long afterBalance) {
		this.afterBalance = afterBalance;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getPaySeq() {
		return paySeq;
	}

	public void setPaySeq(String paySeq) {
		this.paySeq = paySeq;
	}

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}
}
