/*
 * Records one gift-ticket recycling against a sale. It links the current sale and detail line to
 * the original sale and detail line, along with the ticket, promotion, goods, shop and class
 * involved. Lombok's @Data generates the accessors, toString, equals and hashCode, and callSuper =
 * true makes equals and hashCode also call the DataEntity versions. Both amounts are boxed Long
 * values, so either may be null when unset.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 售赠券回收记录Entity
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class GoodsSalesTicketRecycleRecord extends DataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 原销售单ID
     */
    private String oriSalesId;

    /**
     * 销售单ID
     */
    private String salesId;

    /**
     * 销售店铺ID
     */
    private String shopId;

    /**
     * 商品ID
     */
    private String goodsId;

    /**
     * 原销售详细单ID
     */
    private String oriSalesDetailId;

    /**
     * 销售详细单ID
     */
    private String salesDetailId;

    /**
     * 促销券ID
     */
    private String promotionId;

    /**
     * 礼券号码
     */
    private String ticketId;

    /**
     * 礼券类型
     */
    private String ticketStatus;

    /**
     * 商品分类
     */
    private String classId;

    /**
     * 抵用金额
     */
    private Long recycleValue;

    /**
     * 礼券原值
     */
    private Long recycleAmount;

}
