/*
 * Holds one goods line's share of a coupon discount, keyed by barcode, goods ID and sales detail
 * ID, with its allocated amount and coupon-paid amount.
 */
package com.belbelio.pos.sales.dto;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString.
 */
@Data
public class AllocationDetailDto {

    /**
     * 商品条码
     */
    private String materialBarCode;

    /**
     * 商品ID
     */
    private String goodsId;

    /**
     * 分摊金额
     */
    private Long allocatedDiscountAmount;

    /**
     * 商品名称
     */
    private String goodsName;

    /**
     * 商品编码
     */
    private String goodsCode;

    /**
     * 是否为券适用商品标识
     */
    private String identification;

    /**
     * 销售流水详情ID
     */
    private String detailId;

    /**
     * 溢余金额(还券金额 - 商品支付金额(券) = 商品溢余金额)
     */
    private Long gainsLoss;

    /**
     * 商品支付(券)金额
     */
    private Long goodsShareMoney;
}
