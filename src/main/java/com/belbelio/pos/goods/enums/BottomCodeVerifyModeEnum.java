package com.belbelio.pos.goods.enums;

/**
 * 券码核销校验模式
 *
 */
public enum BottomCodeVerifyModeEnum {
    //不管控
    NOCHECK,
    //不强控
    NO,
    //弱管控
    WEAK,
    //强管控
    STRONG,

}
