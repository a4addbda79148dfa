/*
 * Gift card bean extending raw DataEntity. balance and useMoney are kept as String, so callers
 * must parse them before any arithmetic, and status holds its codes as text. Its own id field and
 * accessors override the inherited ones, so every getId or setId call, even through a DataEntity
 * reference, uses this field.
 */
package com.belbelio.pos.card;

import com.belbelio.common.model.DataEntity;

/**
 * 礼金卡
 */
public class MsCardDef extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	// 卡号
	private String cardNo;
	// 卡凭证
	private String cardCert;
	// 所属机构
	private String officeId;
	// 状态：20 待激活，30 已销售
	private String status;
	// 余额
	private String balance;
	// 本次使用金额（支付时）
	private String useMoney;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardCert() {
		return cardCert;
	}

	public void setCardCert(String cardCert) {
		this.cardCert = cardCert;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getUseMoney() {
		return useMoney;
	}

	public void setUseMoney(String useMoney) {
		this.useMoney = useMoney;
	}
}
