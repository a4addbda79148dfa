/*
 * Pairs one verify-prepare item's entity definition fields and token with its certificate list,
 * with Lombok @Data generating accessors and value equality.
 */
package com.belbelio.pos.goods.pojo.dou;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class  DouVerifyPrepareRsItem  implements Serializable {
    private  String extProdDefId;
    private  String entityType;
    private  String entitySubType;
    private  String entityDefId;
    private  String entityDefCode;
    private  String entityDefBarCode;
    private  String entityDefName;
    private  String extProductId;
    private  String verifyToken;
    /**
     * Typed as Object and List<?>, so callers must cast or inspect contents at runtime.
     */
    private  Object detail;
    private List<?> subDetailList;
    private List<DouVerifyPrepareCertificate >certificates;
}
