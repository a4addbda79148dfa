/*
 * Lists brand coupon types, each with a string code and a display name.
 */
package com.belbelio.pos.goods.enums;

/**
 * 品牌券类型
 */
public enum CouponTypeEnum {
    //代金券
    VOUCHER("1", "代金券"),
    //非代金券
    NON_VOUCHER("2", "非代金券");

    private String code;
    private String name;

    CouponTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Scans the constants in order and returns the one whose code equals the argument, so "1"
     * gives VOUCHER; an unknown or null code returns null.
     */
    public static CouponTypeEnum getCouponTypeEnum(String code) {
        for (CouponTypeEnum value : values()) {
            if (value.code.equals(code)) return value;
        }
        return null;
    }

    public String getName() {
        return name;
    }
}
