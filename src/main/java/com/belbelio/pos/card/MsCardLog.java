/*
 * Gift card ledger row extending raw DataEntity, one instance per balance change. The money fields
 * are nullable Long, unlike the primitive long in MsCardRecharge, so an unset amount stays null
 * and unboxing it into a long throws NullPointerException. Nothing here ties beforeBalance, amount
 * and afterBalance together; whoever fills the row must keep them consistent.
 */
package com.belbelio.pos.card;

import com.belbelio.common.model.DataEntity;

/**
 * 礼金卡日志
 */
public class MsCardLog extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	// 销售单号
	private String salesNo;
	/**
	 * cardId and cardNo are both stored, and the bean does not check that they name the same card.
	 */
	private String cardId;
	private String cardNo;
	private String officeId;
	private String machineId;
	private String guideId;
	// 变动前余额
	private Long beforeBalance;
	// 变动金额
	private Long amount;
	// 变动后余额
	private Long afterBalance;
	// 操作类型
	private String operType;
	// 赠送金额
	private Long giftAmount;
	// 支付方式
	private String payType;
	// 支付流水号
	private String paySeq;

	/**
	 * Overrides the inherited id accessors, so this field is the only id the row exposes.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSalesNo() {
		return salesNo;
	}

	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}

	public Long getBeforeBalance() {
		return beforeBalance;
	}

	public void setBeforeBalance(Long beforeBalance) {
		this.beforeBalance = beforeBalance;
	}

	public Long getAmount() {
		return amount;
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}

	public Long getAfterBalance() {
		return afterBalance;
	}

	public void setAfterBalance(Long afterBalance) {
		this.afterBalance = afterBalance;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public Long getGiftAmount() {
		return giftAmount;
	}

	public void setGiftAmount(Long giftAmount) {
		this.giftAmount = giftAmount;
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
}
