/*
 * Holds a data record tying a coupon to a sale, its detail line and goods, with two Long amounts;
 * Lombok generates accessors, and equals and hashCode also compare the inherited DataEntity
 * fields.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 商品销售使用品牌折扣券分摊
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GoodsSalesUseBrandCouponShare extends DataEntity {
    private static final long serialVersionUID = 1L;

    private String brandCouponId;

    private String couponId;

    private String couponCode;

    private String couponName;

    private String couponType;

    private String salesId;

    private String oriSalesId;

    private String detailId;

    private String oriDetailId;

    private String barCode;

    private String goodsId;

    /**
     * Stored as a Long, so this amount holds whole numbers only.
     */
    private Long shareMoney;

    private Long gainsLoss;
}
