/*
 * Serializable Lombok data holder for one sale's per-goods price, deduction, discount, total and
 * rebate amounts, all kept as BigDecimal values.
 */
package com.belbelio.pos.goods.entity;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Equality here covers only the fields declared below, since the class extends nothing beyond
 * Object.
 */
@Data
public class GoodsCashBack implements Serializable {
	
	private String id;

	private String salesId;

	private String salesType;

	private BigDecimal dealPrice;

	private BigDecimal deductionAmount;

	private BigDecimal goodsDiscountAmount;

	private BigDecimal dealTotalAmount;

	private BigDecimal totalRebateAmount;

	private BigDecimal refundRebateAmount;
}
