/*
 * Base H2 row trigger whose subclasses differ only by name. The part of the simple class name
 * after TRG_ is used as the table name, so each nested class serves exactly one table, and every
 * fired row is handed on under that name. No state is kept between calls except that name.
 */
package com.pos.datasyn;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.api.Trigger;

/**
 * H2 row triggers of the tables whose changes go to the back office. H2dbTrigger.createTrigger
 * registers the nested class TRG_<TABLE> for each such table; every fired row is written to
 * syn_pos_to_arm by H2dbTrigger.triggerToArmTab, from where DataSynForPos sends it on.
 */
public abstract class PosTrigger implements Trigger {
    /**
     * Set in init, which H2 calls before the trigger fires.
     */
    private String tableName;

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException {
        // the table its own TRG_<TABLE> class names: H2 re-inits a trigger on a temporary copy of its table when the table is altered
        this.tableName = getClass().getSimpleName().substring("TRG_".length());
    }

    /**
     * Insert gives only newRow, delete only oldRow, update both.
     */
    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        // Any SQLException from the write propagates to H2 and makes the statement that changed
        // the row fail.
        H2dbTrigger.triggerToArmTab(conn, oldRow, newRow, tableName);
    }

    /**
     * Nothing is opened in init, so close and remove have nothing to release.
     */
    @Override
    public void close() throws SQLException {
    }

    @Override
    public void remove() throws SQLException {
    }

    /**
     * To add a table, add a class named TRG_ followed by the table name, as H2dbTrigger registers
     * them. The first four characters are always cut off, whatever the class is called.
     */
    public static class TRG_GOODS_SALES extends PosTrigger {
    }

    public static class TRG_GOODS_SALES_DETAIL extends PosTrigger {
    }

    public static class TRG_GOODS_SALES_PAY extends PosTrigger {
    }

    public static class TRG_GOODS_SALES_PAY_DETAIL extends PosTrigger {
    }

    public static class TRG_GOODS_SALES_PROMOTION extends PosTrigger {
    }

    public static class TRG_GOODS_SALES_SHIFTCYCLE extends PosTrigger {
    }

    public static class TRG_GOODS_SALES_PROMOTION_RELS extends PosTrigger {
    }

    public static class TRG_GOODS_DISCUSS_PRICE_LOG extends PosTrigger {
    }

    public static class TRG_GOODS_SALES_DETAIL_EXTEND extends PosTrigger {
    }

    public static class TRG_RECHARGE_LOACL_LOG extends PosTrigger {
    }

    public static class TRG_GOODS_SALES_DETAIL_EXTEND_INFO extends PosTrigger {
    }

    public static class TRG_MS_MEMBER_ONLINE_PAY_REFUND extends PosTrigger {
    }

    public static class TRG_GOODS_TICKET_LOG extends PosTrigger {
    }

    public static class TRG_GOODS_SEND_TICKET_RELS_LOG extends PosTrigger {
    }

    public static class TRG_SALES_PAY extends PosTrigger {
    }

    public static class TRG_GOODS_SALES_PAY_INFORMATION extends PosTrigger {
    }

    public static class TRG_GOODS_SALES_REFUND_EXCHANGE extends PosTrigger {
    }

    public static class TRG_MS_CARD_RECHARGE_LOG extends PosTrigger {
    }
}
