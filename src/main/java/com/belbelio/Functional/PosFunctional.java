/*
 * Runs caller-supplied database callbacks inside try-with-resources blocks that open connections
 * from DataBaseHelper (local H2, MySQL, or both), so each connection is closed once the callback
 * returns or throws. Each handler returns the callback's result, or null when it catches and logs
 * a failure, so callers must null-check. h2Handler swallows every exception, h2HandlerList
 * rethrows only unchecked ones, and the rest catch only SQLException, letting runtime exceptions
 * pass to the caller.
 */
package com.belbelio.Functional;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.jdbc.DataBaseHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PosFunctional {
    private static Logger LOG = LogManager.getLogger(PosFunctional.class);


    public static Object h2Handler(DbOrm orm) {
        try (Connection dbConnection = DataBaseHelper.getLocalH2DBConn()) {
            return orm.apply(dbConnection);
        } catch (Exception e) {
            // Checked and unchecked failures alike end here, are logged as JSON, and the method
            // falls through to return null.
            LOG.info("代码或数据库异常(请检查):" + JSON.toJSONString(e));
        }
        return null;

    }

    public static List<Object> h2HandlerList(DbConnectionList list) {
        try (Connection dbConnection = DataBaseHelper.getLocalH2DBConn()) {
            return list.applyList(dbConnection);
        } catch (Exception e) {
            // An unchecked exception from the callback is rethrown as a fresh RuntimeException
            // holding only its message, so the original cause and stack trace are dropped.
            if (e instanceof RuntimeException) {
                throw new RuntimeException(e.getMessage());
            }
            if (e instanceof SQLException) {
                LOG.info("数据库异常(请检查):" + JSON.toJSONString(e));
            } else {
                LOG.info("非业务性异常(代码或数据错误等):" + JSON.toJSONString(e));
            }
        }
        return null;
    }

    public static Object mysqlHandler(DbOrm orm) {
        try (Connection dbConnection = DataBaseHelper.getMysqlConn()) {
            return orm.apply(dbConnection);
        } catch (SQLException e) {
            LOG.info("H2数据库连接失败");
        }
        return null;

    }

    public static List mysqlHandlerList(DbConnectionList list) {
        try (Connection dbConnection = DataBaseHelper.getMysqlConn()) {
            return list.applyList(dbConnection);
        } catch (SQLException e) {
            LOG.info("H2数据库连接失败");
        }
        return null;

    }

    public static Object DbHandler(DbMoreOrm orm) {
        // Resources close in reverse order, MySQL first and then H2; if opening MySQL throws, the
        // already opened H2 connection is still closed.
        try (Connection dbConnection = DataBaseHelper.getLocalH2DBConn();Connection dbConnection1 = DataBaseHelper.getMysqlConn()) {
            return orm.apply(dbConnection,dbConnection1);
        } catch (SQLException e) {
            LOG.info("H2数据库连接失败");
        }
        return null;

    }

    public static List DbHandlerList(DbMoreConnectionList list) {
        try (Connection dbConnection = DataBaseHelper.getLocalH2DBConn();Connection dbConnection1 = DataBaseHelper.getMysqlConn()) {
            return list.applyList(dbConnection,dbConnection1);
        } catch (SQLException e) {
            LOG.info("H2数据库连接失败");
        }
        return null;

    }
}
