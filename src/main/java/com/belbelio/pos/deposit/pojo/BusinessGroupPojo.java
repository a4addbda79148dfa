/*
 * Plain bean for one pickup-store group offered for selection; defaultSelect is a primitive
 * boolean, so it reads false until set, and shopId records the store the entry belongs to.
 */
package com.belbelio.pos.deposit.pojo;

/**
 * 寄存取货门店分组
 */
public class BusinessGroupPojo {

    private String id; // 分组id
    private String name; // 分组名称
    private String shopId; // 门店id
    private boolean defaultSelect; // 当前门店所在分组，默认选中

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public boolean isDefaultSelect() {
        return defaultSelect;
    }

    public void setDefaultSelect(boolean defaultSelect) {
        this.defaultSelect = defaultSelect;
    }
}
