/*
 * Paging defaults to page 1 with 10 rows; Lombok @Data generates the accessors.
 */
package com.belbelio.pos.sales.dto;

import lombok.Data;

@Data
public class BrandCouponParamDto {

  private long size = 10;

  private long current = 1;

  private String memberId;

  private String brandType;

  private Long exchangePayMoney;

  private Long gainsLoss;

}
