package com.belbelio.pos.goods.entity;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Description: 商品返现明细实体类
 */
@Data
public class GoodsCashBackDetail implements Serializable {
    /**
     * 商品返现明细ID
     */
    private String id;
    /**
     * 商品返现记录id
     */
    private String cashBackId;
    /**
     * 商品id
     */
    private String goodsId;
    /**
     * 交易单价
     */
    private BigDecimal dealPrice;
    /**
     * 交易商品总价金额 = 交易单价*售出数量
     */
    private BigDecimal totalDealPrice;
    /**
     * 商品优惠金额
     */
    private BigDecimal goodsDiscountAmount;
    /**
     * 经过优惠，交易后的总金额
     */
    private BigDecimal dealTotalAmount;
    /**
     * 排除金额
     * 商品不参与促销不返现
     */
    private BigDecimal deductionAmount;
    /**
     * 返现比率
     */
    private String rebateRatio;
    /**
     * 倍数
     */
    private BigDecimal multiple;
    /**
     * 销售返现金额
     */
    private BigDecimal rebateAmount;
    /**
     * 销售总返现金额，包含退货金额
     */
    private BigDecimal totalRebateAmount;
    /**
     * 销售数量
     */
    private Long salesNumber;
    /**
     * 交易明细id
     */
    private String detailId;

    /**
     * 旧返现的记录
     */
    private BigDecimal oldTotalRebateAmount;
}
