/*
 * Describes one usable brand coupon: its face value, validity window, usage rule and per-goods
 * allocation details. The deductible amount is the face value less the coupon's own surplus, so a
 * quota of 5000 with a surplus of 300 gives a couponAmount of 4700.
 */
package com.belbelio.pos.sales.dto;

import java.util.List;

import lombok.Data;

@Data
public class BrandCouponAvailableDto {

    /**
     * 分摊详情
     */
    private List<AllocationDetailDto> allocationDetails;

    /**
     * 可用券：可用抵扣面额（实际抵扣面额=优惠券面值-自身溢余）
     */
    private Long couponAmount;

    /**
     * 券编号
     */
    private String couponCode;

    /**
     * 名称
     */
    private String couponName;

    /**
     * 优惠券面值
     */
    private Long couponQuota;

    /**
     * 券使用规则
     */
    private BrandCouponRuleDto couponRule;

    /**
     * 券类型
     */
    private String couponType;

    /**
     * 券类型名称
     */
    private String couponTypeName;

    /**
     * 有效期止
     */
    private String endTime;

    /**
     * 券唯一id
     */
    private String idValue;

    /**
     * 使用说明
     */
    private String instruction;

    /**
     * 描述说明
     */
    private String memo;

    /**
     * 有效期起
     */
    private String startTime;

    /**
     * 说明
     */
    private String desc;

}
