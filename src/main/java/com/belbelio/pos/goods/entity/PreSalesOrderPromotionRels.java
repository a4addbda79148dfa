/*
 * Holds one row that links an order detail line to a promotion for a single goods item, with its
 * sale, pay and deal unit prices, quantity, stock-in price, profit and supplier. Lombok generates
 * its getters, setters, toString and equality, and the class has no logic of its own.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * equals and hashCode also compare the DataEntity state, so two rows with identical fields here
 * but different inherited values are unequal.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class PreSalesOrderPromotionRels extends DataEntity {
    private static final long serialVersionUID = 1L;

    /**
     * All amounts below are boxed Long and start as null, not zero.
     */
    private String id;
    /**订单id**/
    private String salesId;
    /**预售部门id**/
    private String salesdepartId;
    /**订单详情id**/
    private String salesDetailId;
    /**促销id**/
    private String promotionId;
    /**商品id**/
    private String goodsId;
    /**商品销售单价**/
    private Long salesPrice;
    /**商品支付单价**/
    private Long payPrice;
    /**商品成交单价**/
    private Long dealPrice;
    /**商品销售数量**/
    private Long salesNumber;
    /**商品入库价格**/
    private Long instockPrice;
    /**商品利润**/
    private Long goodsProfit;
    /**供货商id**/
    private String providerId;
    /**预留字段1**/
    private String exField1;
    /**预留字段2**/
    private String exField2;
    /**预留字段3**/
    private String exField3;
    /**预留字段4**/
    private String exField4;
    /**预留字段5**/
    private String exField5;

}
