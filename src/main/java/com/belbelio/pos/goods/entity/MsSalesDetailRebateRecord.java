/*
 * Holds one rebate outcome for a sales detail line, linking the order, its order-level and
 * detail-level rebate records, the reward and the rule applied. It also carries the multiplier and
 * where it came from, the calculated, operated and actually paid amounts as whole-number Longs,
 * the skip flag and reason, member data and a sort number.
 */
package com.belbelio.pos.goods.entity;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so two
 * records with equal field values compare equal.
 */
@Data
public class MsSalesDetailRebateRecord implements Serializable {

    /**
     * Fixed at 1, so Java serialization accepts older streams of this class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 主键
     */
    private String id;
    /**
     * 订单ID
     */
    private String salesId;
    /**
     * 订单返利记录ID
     */
    private String salesRebateId;
    /**
     * 明细返利记录ID
     */
    private String detailRebateId;
    /**
     * 返利奖励ID
     */
    private String rebateRewardId;

    /**
     * 成功应用返利规则ID
     */
    private String rebateRuleId;

    /**
     * 成功应用返利规则编号
     */
    private String rebateRuleNo;

    /**
     * 成功应用返利规则名称
     */
    private String rebateRuleName;

    /**
     * 实际奖励倍数
     */
    private BigDecimal rebateMultiple;

    /**
     * 奖励倍数来源
     */
    private String rebateMultipleResource;

    /**
     * 实际应返金额
     */
    private Long realRebate;
    /**
     * 计算描述
     */
    private String calculateDesc;

    /**
     * 实际操作类型
     */
    private String rebateOperateType;
    /**
     * 操作支付方式
     */
    private String payWay;
    /**
     * 实际操作金额
     */
    private Long dealRebateMoney;

    /**
     * 实际返利金额
     */
    private Long realRebateMoney;

    /**
     * 被跳过标识
     */
    private String rebateFlag;

    /**
     * 被跳过返利的原因
     */
    private String noRebateType;

    /**
     * 会员类型
     */
    private String memberType;

    /**
     * 返利限制描述
     */
    private String rebateLimitInfo;

    /**
     * 会员ID
     */
    private String memberId;

    /**
     * 会员账户配置ID
     */
    private String acctConfigId;

    /**
     * 排序号
     */
    private Integer sortNo;

}
