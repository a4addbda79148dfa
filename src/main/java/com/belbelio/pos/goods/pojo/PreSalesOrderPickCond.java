/*
 * Carries filter and paging criteria for a pre-sales order pick query as plain Lombok @Data
 * fields.
 */
package com.belbelio.pos.goods.pojo;

import java.io.Serializable;

import lombok.Data;

@Data
public class PreSalesOrderPickCond implements Serializable {
    private Boolean showCurrentMachine;
    private String officeId;

    private String machineCode;

    private String preSalesNo;

    private String msCondition;
    private String goodsCondition;

    private String beginTime;

    private String endTime;

    private String guideNo;

    private String activityType;

    /**
     * Page fields default to 0 when unset; all other fields default to null.
     */
    private int pageNo;
    private int pageSize;
}
