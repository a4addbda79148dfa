package com.belbelio.pos.goods.entity;

/**
 * Records who gave a manual discount and how much, as a plain object outside the DataEntity
 * hierarchy with hand-written accessors.
 */
public class ManualDiscountInfo {
    private String discountAccountId;
    private String discountUserId;

    /**
     * A primitive long, so an unset amount reads as 0 and never as null, unlike the Long amounts
     * in the other entities.
     */
    private long discountMoney;

    public String getDiscountAccountId() {
        return discountAccountId;
    }

    public void setDiscountAccountId(String discountAccountId) {
        this.discountAccountId = discountAccountId;
    }

    public String getDiscountUserId() {
        return discountUserId;
    }

    public void setDiscountUserId(String discountUserId) {
        this.discountUserId = discountUserId;
    }

    public long getDiscountMoney() {
        return discountMoney;
    }

    public void setDiscountMoney(long discountMoney) {
        this.discountMoney = discountMoney;
    }
}
