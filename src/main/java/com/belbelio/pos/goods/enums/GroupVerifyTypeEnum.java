/*
 * Three verification kinds, each with a one-letter code and a label, plus a lookup from code to
 * label.
 */
package com.belbelio.pos.goods.enums;

/**
 * 核销方式
 */
public enum GroupVerifyTypeEnum {
    /**
     * 核销方式
     */
    G("G","商品"),
    S("S","服务卡"),
    T("T","优惠券");
    private String code;
    private String desc;

    GroupVerifyTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Returns null when no code matches, null input included.
     */
    public static String getDesc(String code){
        for (GroupVerifyTypeEnum value : values()) {
            if (value.code.equals(code)) return value.desc;

        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
