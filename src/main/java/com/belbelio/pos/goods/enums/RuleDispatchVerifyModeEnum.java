package com.belbelio.pos.goods.enums;

/**
 *调拨规则核销模式
 */
public enum RuleDispatchVerifyModeEnum {
    //弱管控
    WEAK,
    //强管控
    STRONG,

}
