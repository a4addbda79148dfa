/*
 * Holds one dispatched long-term benefit rule for a tenant and brand merchant: its JSON content
 * and its anti-counterfeit code settings. shopIds uses "*" for all shops, "noshop" for none, or
 * comma-separated IDs, and parsing it is left to callers.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 长期受益规则分发内容Entity
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class PrmRuleDispatchContent extends DataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * 品牌商户ID
     */
    private String brandMerchantId;

    /**
     * 适用店铺(*:全部店铺,noshop:无店铺,多个以逗号分隔)
     */
    private String shopIds;

    /**
     * 规则内容(JSON)
     */
    private String content;

    /**
     * 是否校验防伪码
     */
    private String checkBottomCode;

    /**
     * 防伪码校验正则表达式
     */
    private String checkRegularExpression;

    /**
     * 特殊防伪码
     */
    private String specialBottomCode;

    /**
     * 防伪码验码模式
     */
    private String verifyMode;

}
