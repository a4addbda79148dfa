/*
 * Has the same field names as BrandCouponRuleDto, but holds the amounts as Strings and
 * discountType as long.
 */
package com.belbelio.pos.sales.dto;

import lombok.Data;

@Data
public class DecreaseInfoDto {

  private String amountAt;

  private String decreaseMoney;

  private String discountFee;

  private String discountRate;

  private long discountType;

}
