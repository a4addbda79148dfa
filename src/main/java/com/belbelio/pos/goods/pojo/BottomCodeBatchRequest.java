/*
 * Batch request for one shop: a goods list plus a refund flag that defaults to false.
 */
package com.belbelio.pos.goods.pojo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class BottomCodeBatchRequest implements Serializable {

    private String shopId;

    private List<BottomCodeBatchGoodsRequest> goodsList;
    /**
     * 是否是 退款
     */
    private boolean refundFlag =false;
}
