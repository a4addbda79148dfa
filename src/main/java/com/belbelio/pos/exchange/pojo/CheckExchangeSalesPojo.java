/*
 * Serializable holder for an exchange sale check: gift tickets, goods limit records, deposit
 * totals and payment details, with Lombok's @Data generating accessors, equals, hashCode and
 * toString.
 */
package com.belbelio.pos.exchange.pojo;

import com.belbelio.pos.deposit.GoodsDepositLimit;
import com.belbelio.pos.deposit.GoodsDepositLimitByCode;
import com.belbelio.pos.goods.GoodsSalesPayDetail;
import com.belbelio.pos.promotion.GoodsTicket;
import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
public class CheckExchangeSalesPojo implements Serializable {


    /**
     * 商品赠送券
     */
    private List<GoodsTicket> goodsSendTicketList;

    /**
     * 购物车汇总 商品限制表
     */
    private GoodsDepositLimit goodsDepositLimit;

    /**
     * 购物车 商品限制表
     */
    private List<GoodsDepositLimitByCode> updateLimitByCode;

    /**
     *  初始值 0 用于存储 收款的押金的金额
     */
    private Long depositAmount = 0L;

    /**
     *  初始值 0 用于存储已还款的押金的金额
     */
    private Long depositRefundAmount = 0L;


    /**
     * Boxed Boolean with no initializer, so it is null until a caller sets it.
     */
    private Boolean isOnlinePay;

    private String payWay;

    /**
     * Held as a String rather than a Boolean, so callers compare its text value.
     */
    private String isReturnMemberCard;

    /**
     * Unlike the two deposit amounts, this has no initializer and stays null until set.
     */
    private List<GoodsSalesPayDetail> payDetailList;

    /**
     * Values are untyped Objects, so readers must cast each entry.
     */
    private Map<String,Object> salesPayInfo;

    private List<GoodsTicket> promotionSendTicketList;

}
