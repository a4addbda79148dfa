/*
 * Lists gift ticket recycle flags, each with its stored key: "0" not recycled, "1" recycled, "2"
 * recycling.
 */
package com.belbelio.pos.goods.enums;

/**
 * 赠券回收标记
 */
public enum TicketRecycleFlagEnum {
    //未回收
    NOT_RECYCLED("0"),
    //已回收
    RECYCLED("1"),
    //回收中
    RECYCLING("2");

    private String key;

    TicketRecycleFlagEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
