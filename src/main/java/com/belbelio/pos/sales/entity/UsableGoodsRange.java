/*
 * Holds one SKU's id, name, image and coupon link, with Lombok accessors.
 */
package com.belbelio.pos.sales.entity;

import lombok.Data;

@Data
public class UsableGoodsRange {

    private String couponJumpLink;

    private String skuId;

    private String skuImg;

    private String skuName;

}
