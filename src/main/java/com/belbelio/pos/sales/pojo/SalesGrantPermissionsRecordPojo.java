/*
 * Groups a list of grant records under one business type and number, and is serializable, with
 * Lombok-generated accessors, equals, hashCode and toString.
 */
package com.belbelio.pos.sales.pojo;

import com.belbelio.pos.sales.entity.SalesGrantPermissionsRecord;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class SalesGrantPermissionsRecordPojo implements Serializable{

    private static final long serialVersionUID = 202111151042201L;

    private String businessType;

    private String businessNo;

    private List<SalesGrantPermissionsRecord> recordList;

}
