/*
 * Lombok @Data generates accessors for this pair of coupon code and failure reason.
 */
package com.belbelio.pos.sales.dto;

import lombok.Data;

/**
 * <p>
 * 品牌优惠券不可用
 * </p>
 */
@Data
public class BrandCouponUnavailableDto {

  private String couponCode;

  private String failReason;


}
