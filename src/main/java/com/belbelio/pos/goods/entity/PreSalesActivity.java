/*
 * Carries one pre-sale activity record as a plain data bean: identifiers, names, two date windows,
 * string flags and a status code.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;

/**
 * Lombok generates accessors, toString, equals and hashCode; callSuper makes equality also compare
 * the inherited DataEntity state.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PreSalesActivity extends DataEntity {


    private String id;

    private String companyId;

    private String activityNo;

    private String activityName;

    private String activityType;

    private Date preStartDate;

    private Date preEndDate;

    private Date salesStartDate;

    private Date salesEndDate;

    private String promotionFlag;

    private String preGoodsMustNotStartFlag;

    private String activityStatus;

    private String activityTypeName;

    private String sendTicketMode;

}
