/*
 * Holds the member, shop, terminal, goods and coupon-package fields for a brand coupon call, along
 * with a fail reason and card coupon ids. Lombok @Data generates accessors, equals, hashCode and
 * toString, so the class has no logic of its own.
 */
package com.belbelio.pos.sales.vo;

import lombok.Data;

import java.util.List;

@Data
public class BrandCouponVo {


    private  String applyPlace;

    /**
     * 会员Id
     */
    private String consumerId;

    /**
     * 消费类型
     */
    private String consumeType;

    /**
     * 商品列表
     */
    private List<BrandCouponGoodsVo> goodsList;

    /**
     * 权益包ID
     */
    private List<String> idValue;

    /**
     * 会员号
     */
    private String memberCode;

    /**
     * 店铺code
     */
    private String shopCode;

    /**
     * 终端类型
     */
    private String terminalType;

    private String brandType;

    private String shopId;

    /**
     * 失败原因
     */
    private String failReason;

    /**
     * 卡券ids
     */
    private List<String> resourceIds;

}
