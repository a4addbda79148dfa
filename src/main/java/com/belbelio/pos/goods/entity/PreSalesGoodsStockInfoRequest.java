/*
 * Serializable request pairing a goods id with a sales number, with Lombok getters and setters.
 */
package com.belbelio.pos.goods.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
public class PreSalesGoodsStockInfoRequest implements Serializable {

    private String goodsId;

    private Long salesNumber;
}
