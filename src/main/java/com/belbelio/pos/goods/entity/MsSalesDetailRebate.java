/*
 * Holds rebate figures for a single order line as a Serializable value object. Lombok @Data
 * generates its getters, setters, equals, hashCode and toString from every field, including the
 * nested record list.
 */
package com.belbelio.pos.goods.entity;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 订单商品返利
 */
@Data
public class MsSalesDetailRebate implements Serializable {
    /**
     * The fixed version ID keeps serialized instances readable across rebuilds. Java serialization
     * also writes rebateRecordList, so MsSalesDetailRebateRecord must be Serializable too.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 主键
     */
    private String id;
    /**
     * 返利单ID
     */
    private String salesRebateId;
    /**
     * 订单ID
     */
    private String salesId;
    /**
     * 原订单ID
     */
    private String oriSalesId;
    /**
     * 订单详情ID
     */
    private String detailId;
    /**
     * 原订单详情ID
     */
    private String oriDetailId;
    /**
     * 商品ID
     */
    private String goodsId;
    /**
     * 订单商品数量
     */
    private Long salesNumber;
    /**
     * 返利商品的成交金额
     */
    private Long dealMoney;
    /**
     * 返利金额
     */
    private Long rebateMoney;
    /**
     * 返利率
     */
    private BigDecimal rebateRate;
    /**
     * 计算出返利金额
     */
    private Long realRebate;
    /**
     * 原订单商品数量
     */
    private Long oriSalesNumber;
    /**
     * 原返利金额
     */
    private Long oriRealRebate;
    /**
     * 此商品返利记录明细
     */
    private List<MsSalesDetailRebateRecord> rebateRecordList;
    /**
     * 商品编码
     */
    private String goodsBarCode;
    /**
     * 商品名称
     */
    private String goodsName;
    /**
     * 返利计算说明
     */
    private String calculateDesc;
    /**
     * 序号
     */
    private Integer cnt;
    /**
     * 排序
     */
    private Integer sortNo;

}
