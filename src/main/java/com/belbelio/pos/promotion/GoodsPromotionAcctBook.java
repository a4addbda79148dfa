/*
 * Holds one account-book entry tied to a promotion: the book kind it uses, the gift amount, the
 * book's name, type and nature, the entity type, service and goods lists kept as text, office
 * scopes for use and for card opening, and a usage period. Every field is private and reached only
 * through a matching getter and setter, with no checks or derived values, so each setter stores
 * what it is given, including null.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 *
 *账本内容信息表实体
 */
public class GoodsPromotionAcctBook extends DataEntity {
    /**
     * id
     */
    private String id;

    /**
     * 促销id
     */
    private String promotionId;

    /**
     * 帐簿种类id
     */
    private String acctBookId;

    /**
     * 赠送金额
     */
    private Long giftAmount;

    /**
     * 帐簿种类名称
     */
    private String name;

    /**
     * 实体类型
     */
    private String entityType;

    /**
     * Held as one string rather than a collection; this class does not split or interpret its
     * contents.
     */
    private String serviceList;

    /**
     * Like serviceList, a single string whose inner structure this class never reads.
     */
    private String goodsList;

    /**
     * 使用机构范围
     */
    private String useOfficeMode;

    /**
     * 机构id
     */
    private String officeId;

    /**
     * 使用期间-开始日期
     */
    private Date useStartTime;

    /**
     * 使用期间-结束日期
     */
    private Date useEndTime;

    /**
     * 账本使用范围
     */
    private String openCardOfficeMode;

    /**
     * Stored beside openCardOfficeMode; this class does not check the two against each other.
     */
    private String openCardOfficeId;

    /**
     * 账本类型
     */
    private String type;

    /**
     *  账本性质
     */
    private String acctType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getAcctBookId() {
        return acctBookId;
    }

    public void setAcctBookId(String acctBookId) {
        this.acctBookId = acctBookId;
    }

    /**
     * The gift amount is a boxed Long, so an unset amount returns null rather than zero, and
     * unboxing it needs a check.
     */
    public Long getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(Long giftAmount) {
        this.giftAmount = giftAmount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getServiceList() {
        return serviceList;
    }

    public void setServiceList(String serviceList) {
        this.serviceList = serviceList;
    }

    public String getGoodsList() {
        return goodsList;
    }

    public void setGoodsList(String goodsList) {
        this.goodsList = goodsList;
    }

    public String getUseOfficeMode() {
        return useOfficeMode;
    }

    public void setUseOfficeMode(String useOfficeMode) {
        this.useOfficeMode = useOfficeMode;
    }

    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    /**
     * Returns the stored Date object itself, so changing the returned value changes this entity's
     * start time too.
     */
    public Date getUseStartTime() {
        return useStartTime;
    }

    public void setUseStartTime(Date useStartTime) {
        this.useStartTime = useStartTime;
    }

    public Date getUseEndTime() {
        return useEndTime;
    }

    /**
     * The end time is not compared with the start time; the pair is stored exactly as given.
     */
    public void setUseEndTime(Date useEndTime) {
        this.useEndTime = useEndTime;
    }

    public String getOpenCardOfficeMode() {
        return openCardOfficeMode;
    }

    public void setOpenCardOfficeMode(String openCardOfficeMode) {
        this.openCardOfficeMode = openCardOfficeMode;
    }

    public String getOpenCardOfficeId() {
        return openCardOfficeId;
    }

    public void setOpenCardOfficeId(String openCardOfficeId) {
        this.openCardOfficeId = openCardOfficeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAcctType() {
        return acctType;
    }

    public void setAcctType(String acctType) {
        this.acctType = acctType;
    }
}
