/*
 * Holds one member joint activity as plain serializable data, with no logic or validation. It
 * keeps the activity's goods, counts, prices and flags, and nests a MemberJointActivityInfoDto for
 * the new-user first-purchase value plus lists of shop and goods DTOs. Times are held both as Long
 * values and as start and end date strings, and shops both as an id string and as a list, with
 * nothing keeping each pair in step.
 */
package com.belbelio.pos.memberjoint.dto;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field; equality also
 * compares the nested info object and both lists, so changing any field after use as a hash key
 * changes its hash.
 */
@Data
public class MemberJointActivityDto implements Serializable {
    /**
     * Java serialization checks this value when reading objects back, and every nested object,
     * including list elements, must itself be Serializable or writing fails.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 商品id
     */
    private Long goodsId;

    /**
     * 商品名称
     */
    private String goodsName;

    /**
     * 商品主图
     */
    private String mainImgUrl;

    /**
     * 是否可用
     */
    private Integer isChecked;

    /**
     * 是否提示购买
     */
    private Integer status;

    /**
     * 创建时间
     */
    private Long createTime;

    /**
     * 更新时间
     */
    private Long updateTime;

    /**
     * 活动id
     */
    private Long activityId;

    /**
     * 是否分润
     */
    private Long isProfitShare;

    /**
     * 是否有服务费
     */
    private Long includeService;

    /**
     * 是否有卡费
     */
    private Long includeCard;

    /**
     * 是否跨境
     */
    private Long isCrossBorder;

    /**
     * 数据来源
     */
    private Long source;

    /**
     * 总活动次数
     */
    private Long totalActivityNum;

    /**
     * 已使用次数
     */
    private Long usedActivityNum;

    /**
     * 开始时间
     */
    private Long startTime;

    /**
     * 结束时间
     */
    private Long endTime;

    /**
     * 活动价格最小值
     */
    private BigDecimal activityMinPrice;

    /**
     * 活动价格最大值
     */
    private BigDecimal activityMaxPrice;

    /**
     * 排序
     */
    private Integer sort;

    /**
     * 是否手动结束活动
     */
    private Integer isForceEnd;

    /**
     * 新人首购限制
     */
    private Integer newUserBuyLimit;

    /**
     * 新人首购
     */
    private MemberJointActivityInfoDto newUserBuyValue;

    /**
     * 店铺id
     */
    private String shopIds;

    /**
     * 店铺列表
     */
    private List<MemberJointActivityShopDto> shopInfoList;

    /**
     * 商品列表
     */
    private List<MemberJointActivityGoodsDto> goodsSkuList;

    /**
     * 开始日期
     */
    private String startDate;

    /**
     * 结束日期
     */
    private String endDate;

    /**
     * 活动规则
     */
    private String ruleNo;

    /**
     * 品牌类型
     */
    private String brandType;

    /**
     * 购买提示
     */
    private String buyTipsType;

    /**
     * 渠道id
     */
    private String channelId;

}
