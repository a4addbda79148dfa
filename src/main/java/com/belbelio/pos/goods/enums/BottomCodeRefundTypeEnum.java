/*
 * Three refund check levels, declared as bare constants with no values.
 */
package com.belbelio.pos.goods.enums;

public enum BottomCodeRefundTypeEnum {

    nocheck,
    noStrong,
    strong
}
