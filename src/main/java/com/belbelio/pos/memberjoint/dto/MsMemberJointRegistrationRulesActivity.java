package com.belbelio.pos.memberjoint.dto;

import com.belbelio.common.model.DataEntity;
import lombok.Data;

/**
 * 入会规则中的入会活动子表
 */
@Data
public class MsMemberJointRegistrationRulesActivity extends DataEntity {

    /**
     * 活动类型
     */
    private String activityType;

    /**
     * 规则ID
     */
    private String ruleId;

    /**
     * 背景图
     */
    private String backgroundImagePath;

    /**
     * 活动支持条件
     */
    private String supportCondition;

    /**
     * 活动渠道
     */
    private String activityChannels;

    /**
     * 赠送礼品标识 - 是否赠送礼品
     */
    private String giftGoodsFlag;

    /**
     * 赠送礼品范围
     */
    private String giftGoodsScope;

    /**
     * 礼品商品的key值
     */
    private String giftGoodsValue;

    /**
     * 活动参与次数限制
     */
    private String activityQuantityLimits;

    /**
     * 活动参与次数限制单位
     */
    private String activityQuantityLimitsMode;

    /**
     * 扩展字段1
     */
    private String exField1;

    /**
     * 扩展字段2
     */
    private String exField2;

    /**
     * 扩展字段3
     */
    private String exField3;

    /**
     * 扩展字段4
     */
    private String exField4;

    /**
     * 扩展字段5
     */
    private String exField5;

    /**
     * 奖项ID列表
     */
    private String rewardIds;

    /**
     * 奖项名称列表
     */
    private String rewardNames;

    /**
     * 奖项编号列表
     */
    private String rewardNos;

    /**
     * 品牌ID
     */
    private String brandId;

    /**
     * 规则编号
     */
    private String ruleNo;

    /**
     * 平台品牌
     */
    private String platformBrand;

    /**
     * 品牌类型
     */
    private String brandType;

    /**
     * 发货方式
     */
    private String sendGoodsType;

    /**
     * 活动门店判断方式
     */
    private String activityCheckShopMode;

    /**
     * 领取礼品类型
     */
    private String receiveGiftGoodsType;

    /**
     * 领取礼品地址类型
     */
    private String receiveGiftGoodsAddressType;

    /**
     * 领取礼品标识
     */
    private String receiveGiftGoodsFlag;

    /**
     * 领取礼品配置
     */
    private String receiveGiftGoodsConfig;

    /**
     * 领取礼品物流
     */
    private String receiveGiftGoodsLogistics;

    /**
     * 领取礼品地址链接
     */
    private String receiveGiftGoodsAddressUrl;

    /**
     * 领取礼品地址方式
     */
    private String receiveGiftGoodsAddressMode;

    /**
     * 领取礼品物流链接
     */
    private String receiveGiftGoodsLogisticsUrl;

    /**
     * 活动码类型
     */
    private String activityCodeType;

    /**
     * 购买提示类型
     */
    private String buyTipsType;

}
