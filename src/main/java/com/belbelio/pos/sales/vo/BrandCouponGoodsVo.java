/*
 * Carries one goods line for a brand coupon: code, id, type, count, price, discounted amount and
 * gift flag, with Lombok accessors.
 */
package com.belbelio.pos.sales.vo;

import lombok.Data;

@Data
public class BrandCouponGoodsVo {

    private String goodsActualAmountAfterDiscount;

    private String goodsCode;

    private Long goodsCount;

    private Long goodsPrice;

    private String goodsType;

    private String goodsId;

    private String isGift;

    private String identification;

}
