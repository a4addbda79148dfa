/*
 * Holds one coupon rule with its money fields as Long and discountType as String.
 */
package com.belbelio.pos.sales.dto;

import lombok.Data;

@Data
public class BrandCouponRuleDto {

  private String amountAt;

  private Long decreaseMoney;

  private Long discountFee;

  private Long discountRate;

  private String discountType;

}
