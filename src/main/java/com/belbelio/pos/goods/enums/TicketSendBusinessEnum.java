/*
 * Assigns each ticket-sending business a string code from "1" to "4".
 */
package com.belbelio.pos.goods.enums;

public enum TicketSendBusinessEnum {

    POS("1"),
    DOU("2"),
    MEI("3"),
    KWAI("4");

    private String code;

    private TicketSendBusinessEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
