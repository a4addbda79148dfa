/*
 * Plain holder for one consumption notice: the member, the amount spent, the remaining balance,
 * the consumption type, the sales number and the in-date. Unlike the other beans here, it does not
 * extend DataEntity and declares no serialVersionUID.
 */
package com.belbelio.pos.service;

public class StaticCodeConsumptionNotice {

	private String memberId;
	/**
	 * Both amounts are text, so a consume of "10" against a balance of "90" is never parsed or
	 * checked against each other here.
	 */
	private String consumeAmount;
	private String balanceAmount;
	private String consumeType;
	private String consumeSalesNo;
	private String inDate;

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getConsumeAmount() {
		return consumeAmount;
	}

	public void setConsumeAmount(String consumeAmount) {
		this.consumeAmount = consumeAmount;
	}

	public String getBalanceAmount() {
		return balanceAmount;
	}

	public void setBalanceAmount(String balanceAmount) {
		this.balanceAmount = balanceAmount;
	}

	public String getConsumeType() {
		return consumeType;
	}

	public void setConsumeType(String consumeType) {
		this.consumeType = consumeType;
	}

	public String getConsumeSalesNo() {
		return consumeSalesNo;
	}

	public void setConsumeSalesNo(String consumeSalesNo) {
		this.consumeSalesNo = consumeSalesNo;
	}

	public String getInDate() {
		return inDate;
	}

	public void setInDate(String inDate) {
		this.inDate = inDate;
	}

}
