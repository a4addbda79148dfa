package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Getter;
import lombok.Setter;

import java.math.BigDecimal;

/**
 * @Description: 运费模版
 */
@Getter
@Setter
public class MsShippingTemplate extends DataEntity {
    /**
     * 主键
     */
    private String id;

    /**
     * 模板名称
     */
    private String templateName;

    /**
     * 配送方式
     */
    private String type;

    /**
     * 是否默认模板
     */
    private String isDefault;

    /**
     * 模板类型
     */
    private String templateType;

    /**
     * 配送距离
     */
    private BigDecimal maxDistance;

    /**
     * 配送起始时段
     */
    private String periodStart;

    /**
     * 配送结束时段
     */
    private String periodEnd;
}
