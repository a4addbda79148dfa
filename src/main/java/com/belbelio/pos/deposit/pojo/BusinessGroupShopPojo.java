/*
 * Plain bean for one group-to-store link; a store in several groups appears as several instances.
 */
package com.belbelio.pos.deposit.pojo;

/**
 * 门店分组与门店的关系
 */
public class BusinessGroupShopPojo {

    private String groupId; // 分组id
    private String shopId; // 门店id

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }
}
