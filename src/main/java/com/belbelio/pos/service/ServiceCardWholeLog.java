/*
 * Holds one change-log entry for a service card on top of the fields inherited from DataEntity: an
 * operation type code, the changed amount as text, and two BigDecimal deal-price changes, one by
 * total price and one by non-gift price. Only getters and setters are defined, with no validation.
 */
package com.belbelio.pos.service;

import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;

public class ServiceCardWholeLog extends DataEntity{
	/**
	 * Fixed serialization id, so editing the fields does not change it.
	 */
	private static final long serialVersionUID = 1L;
	private String operType;
	private String changeAmount;
	private BigDecimal changeDealPriceByTotalPrice;
	private BigDecimal changeDealPriceByNoneGiftPrice;
 
	public BigDecimal getChangeDealPriceByTotalPrice() {
		return changeDealPriceByTotalPrice;
	}

	public void setChangeDealPriceByTotalPrice(BigDecimal changeDealPriceByTotalPrice) {
		this.changeDealPriceByTotalPrice = changeDealPriceByTotalPrice;
	}

	public BigDecimal getChangeDealPriceByNoneGiftPrice() {
		return changeDealPriceByNoneGiftPrice;
	}

	public void setChangeDealPriceByNoneGiftPrice(BigDecimal changeDealPriceByNoneGiftPrice) {
		this.changeDealPriceByNoneGiftPrice = changeDealPriceByNoneGiftPrice;
	}

	public String getChangeAmount() {
		return changeAmount;
	}

	public void setChangeAmount(String changeAmount) {
		this.changeAmount = changeAmount;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}
	
}
