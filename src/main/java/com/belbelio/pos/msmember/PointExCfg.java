/*
 * Carries one configuration record as plain String fields with getters and setters, on top of the
 * DataEntity base class. Every value, including the flag-like isAllow and status, is stored as
 * text exactly as given, null included; nothing is parsed, checked or defaulted here. The class
 * defines no equals, hashCode or toString of its own, so those come from its superclass chain.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

public class PointExCfg extends DataEntity{

    /**
     * Fixed version id for Java serialization; changing it makes instances serialized earlier fail
     * to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;


    private String entityType;

    private String entityClass;

    private String entityId;

    private String entityCode;

    private String externalCode;

    private String entityName;

    /**
     * Held as a String, not a boolean, so callers must compare its text; the setter stores any
     * value, including null or an empty string.
     */
    private String isAllow;

    private String status;

    private String exField1;

    private String exField2;

    private String exField3;

    private String exField4;

    private String exField5;

    private String badGoods;//坏货处理

    private String promotionPrice;//促销价

    /**
     * Kept as a single String; this class does no splitting or checking of its content.
     */
    private String categoryIds;
    
    public String getBadGoods() {
        return badGoods;
    }

    public void setBadGoods(String badGoods) {
        this.badGoods = badGoods;
    }


    public String getPromotionPrice() {
        return promotionPrice;
    }

    public void setPromotionPrice(String promotionPrice) {
        this.promotionPrice = promotionPrice;
    }


    public String getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(String categoryIds) {
        this.categoryIds = categoryIds;
    }


    /**
     * The getters and setters below only read and write their field, with no side effects, so the
     * order in which they are called does not matter.
     */
    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getIsAllow() {
        return isAllow;
    }

    public void setIsAllow(String isAllow) {
        this.isAllow = isAllow;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExField1() {
        return exField1;
    }

    public void setExField1(String exField1) {
        this.exField1 = exField1;
    }

    public String getExField2() {
        return exField2;
    }

    public void setExField2(String exField2) {
        this.exField2 = exField2;
    }

    public String getExField3() {
        return exField3;
    }

    public void setExField3(String exField3) {
        this.exField3 = exField3;
    }

    public String getExField4() {
        return exField4;
    }

    public void setExField4(String exField4) {
        this.exField4 = exField4;
    }

    public String getExField5() {
        return exField5;
    }

    public void setExField5(String exField5) {
        this.exField5 = exField5;
    }
}
