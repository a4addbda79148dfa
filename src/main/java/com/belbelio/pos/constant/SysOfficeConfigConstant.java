/*
 * One configuration key string, implicitly static and final as an interface field.
 */
package com.belbelio.pos.constant;

public interface SysOfficeConfigConstant {
    public String PRE_SALE_GIVEN_TICKET_USED_AFTER_CANCEL="pre.sale.given.ticket.used.after.cancel";//预售券，他销售单的预售券退货后可以使用此预售
}
