/*
 * Data bean of extra per-line details for a pre-sales order line: sale, detail and line
 * references, goods, guide and performance-ownership ids, and a recommended guide.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class PreSalesOrderDetailExtendInfo extends DataEntity {

    private static final long serialVersionUID = 1L;

    private String id;
    private String salesId;
    private String salesDetailId;
    private String lineNo;
    private String goodsId;
    private String guideId;
    private String pickGuideId;
    private String performanceBelongOfficeId;
    private String performanceBelongGuideId;
    /**
     * Ten String slots whose meaning this class does not fix.
     */
    private String exField1;
    private String exField2;
    private String exField3;
    private String exField4;
    private String exField5;
    private String exField6;
    private String exField7;
    private String exField8;
    private String exField9;
    private String exField10;
    private String recommendedGuideNo;
    private String recommendedGuideName ;
}
