/*
 * Carries filter and paging criteria for a pre-sales order query, with Lombok @Data generating
 * accessors, equals, hashCode and toString.
 */
package com.belbelio.pos.goods.pojo;

import java.io.Serializable;

import lombok.Data;

@Data
public class PreSalesOrderCond implements Serializable {
    /**
     * Boxed, so it stays null rather than false when not set.
     */
    private Boolean showCurrentMachine;
    private String officeId;

    private String machineCode;

    private String preSalesNo;
    private String msCondition;
    private String goodsCondition;

    private String beginTime;

    private String endTime;

    private String guideNo;

    private String payStatus;

    private String preActivityId;

    private String salesFlag;

    private String dateType;

    private String activityType;

    /**
     * Primitive, so unset paging values read as 0 rather than null.
     */
    private int pageNo;
    private int pageSize;

}
