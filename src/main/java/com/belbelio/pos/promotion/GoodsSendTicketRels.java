/*
 * Links one sold goods line to a coupon and a promotion, recording the sale price, the deal price,
 * the quantity and a return marker.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;
import lombok.Data;

/**
 * Lombok generates the accessors, equals, hashCode and toString; by default the generated equality
 * ignores the DataEntity fields.
 */
@Data
public class GoodsSendTicketRels extends DataEntity {
    private static final long serialVersionUID =  1L;

    private String id;
    //销售单号
    private String salesId;
    //销售场地
    private String salesdepartId;
    //商品类型
    private String type;
    //优惠券
    private String ticketId;
    //销售明细
    private String salesDetailId;
    //商品
    private String goodsId;
    //销售价
    private Long salesPrice;
    //成交价
    private Long dealPrice;
    //销售数量
    private int salesNumber;
    //退货标记
    private String recycleFlag;
    //促销单号
    private String promotionId;
}
