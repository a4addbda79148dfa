/*
 * Plain record of one grant tied to a business type and number, a shop and a user; Lombok's @Data
 * generates its accessors, equals, hashCode and toString.
 */
package com.belbelio.pos.sales.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;

import java.util.Date;

/**
 * The generated equals and hashCode compare only the fields declared here, not those inherited
 * from DataEntity.
 */
@Data
public class SalesGrantPermissionsRecord extends DataEntity{

    private static final long serialVersionUID = 202111151042101L;

    private String id;

    private String businessType;

    private String businessNo;

    private Date grantDate;

    private String shopId;

    private String grantType;

    private String grantWay;

    private String grantUserId;

    private String grantMobile;

}
