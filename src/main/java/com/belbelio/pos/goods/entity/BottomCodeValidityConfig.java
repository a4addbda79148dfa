/*
 * Stores one key-value setting for logistics-code validity checks for a brand merchant. Lombok
 * generates the accessors, and equality also compares DataEntity's fields.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 物流码有效性校验配置Entity
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class BottomCodeValidityConfig extends DataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 品牌商户ID
     */
    private String brandMerchantId;

    /**
     * 配置项
     */
    private String configKey;

    /**
     * 配置值(验码模式)
     */
    private String configValue;

}
