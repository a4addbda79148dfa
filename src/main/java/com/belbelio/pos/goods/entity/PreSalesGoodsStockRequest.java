/*
 * Carries a shop ID, a sales type and a list of goods entries for a pre-sale stock request. Lombok
 * generates only getters and setters.
 */
package com.belbelio.pos.goods.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
public class PreSalesGoodsStockRequest implements Serializable {

    private String shopId;

    private String salesType;

    private List<PreSalesGoodsStockInfoRequest> goodsList;
}
