/*
 * Holds one brand-coupon use tied to a sale: the coupon's identity, code, name, type, rule and
 * source; the sale and original sale it belongs to; the member; the selling and refund shops; its
 * validity window; and its face value and usage amount limit. Lombok's @Data generates the
 * accessors, toString, equals and hashCode, and callSuper = true makes equals and hashCode also
 * call the DataEntity versions. The dates are mutable java.util.Date objects, and the generated
 * getters return the stored reference. The Long amounts are boxed and may be null.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;

/**
 * 销售-品牌券使用表Entity
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class GoodsSalesUseBrandCoupon extends DataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 单据ID
     */
    private String id;

    /**
     * 品牌券ID
     */
    private String couponId;

    /**
     * 券号
     */
    private String couponCode;

    /**
     * 券名称
     */
    private String couponName;

    /**
     * 第三方订单编号
     */
    private String externalSaleNo;

    /**
     * 销售单ID
     */
    private String salesId;

    /**
     * 原销售单ID
     */
    private String oriSalesId;

    /**
     * 销售日期
     */
    private Date salesDate;

    /**
     * 使用状态
     */
    private String status;

    /**
     * 券来源
     */
    private String brandSource;

    /**
     * 销售店铺ID
     */
    private String salesShopId;

    /**
     * 退货店铺ID
     */
    private String refundShopId;

    /**
     * 券类型
     */
    private String couponType;

    /**
     * 会员ID
     */
    private String memberId;

    /**
     * 生效日期
     */
    private Date startTime;

    /**
     * 截止日期
     */
    private Date endTime;

    /**
     * 说明
     */
    private String instruction;

    /**
     * 券使用金额限制
     */
    private Long couponQuota;

    /**
     * 券面额
     */
    private Long couponAmount;

    /**
     * 券使用规则
     */
    private String couponRule;

}
