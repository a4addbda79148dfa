/*
 * Describes one ticket within a batch verification. It holds the platform token, the order and
 * product ids, the prepared certificates and the combination-package group and detail definitions,
 * along with the counts and result fields for the reply.
 */
package com.belbelio.pos.goods.pojo.dou;

import com.belbelio.pos.service.CombinationPackageDetailDef;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * With Lombok's generated equals and hashCode, two items with the same field values compare equal.
 */
@Data
public class DouVerifyRqItem implements Serializable {
    private String verifyToken; // 平台核销凭证
    private String orderId; // 平台订单id
    private String extProdDefId; // 核销商品id

    /**
     * Boxed Integer, so it may be null when no stock count was supplied.
     */
    private Integer verifyCount; // 核销前的存量
    private List<DouVerifyPrepareCertificate> certificates;
    private Long result; // 这个没有传，填入验证失败
    /**
     * Message text that goes with result.
     */
    private String msg;

    private List<CombinationPackageGroupDef> groupDefList;
    private List<CombinationPackageDetailDef> detailList;

    /**
     * 单品套餐 实际核销份数
     * 单品的时候这个实际份数=dou的数量
     */
    private Integer number;

    private Integer pickupTicketBuyNumber;

    /**
     *  拼购  单独购买
     *  卡包单品拼购逻辑， 0 拼购，非 0 单独购买
     */
    private Integer grouponType;

    // 扫码核销，存在的状态码，如：商家库存不足，
    private String resultErrorCode;

}
