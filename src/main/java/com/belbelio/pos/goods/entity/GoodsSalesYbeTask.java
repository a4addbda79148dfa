/*
 * Tracks a medical-insurance sales task by sales number with a status string. Lombok generates the
 * accessors, and equality that includes the superclass fields.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 医保销售任务Entity
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class GoodsSalesYbeTask extends DataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 销售单号
     */
    private String salesNo;

    /**
     * 医保销售状态
     */
    private String salesStatus;

}
