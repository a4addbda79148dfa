/*
 * Serializable holder for the outcome of an exchange refund check: coupon IDs to void, flow flags,
 * payment way and refund payment details; Lombok's @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.belbelio.pos.exchange.pojo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
public class CheckExchangeRefundPojo implements Serializable {

    /**
     * 退单作废券的列表
     */
    private List<String> ticketIdList;
    private Boolean depoistOrderReturnFlag;

    /**
     * 退款走完流程标识
     */
    private Boolean refundFlag;

    /**
     *  退货流程类型
     */
    private String exchangeType;

    /**
     * Boxed Boolean, so it stays null until set, and unboxing it then throws NullPointerException.
     */
    private Boolean isOnlinePay;

    private String payWay;
    /**
     * Values are untyped Objects, so readers must cast each entry.
     */
    private Map<String,Object> refundPayInfo;

}
