/*
 * Fetches one card type definition by id, opening a MySQL connection for each call and closing it
 * afterwards.
 */
package com.belbelio.pos.service;

import com.belbelio.common.jdbc.DataBaseHelper;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsCardTypeService {

    private static Logger LOG = LogManager.getLogger(MsCardTypeService.class);

    // 从数据库中获取最新的卡种信息
    public static MsCardTypeDef getCardTypeById(String cardTypeId) {
        Connection mysqlConn = null;
        MsCardTypeDef msCardTypeDef = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            msCardTypeDef = DataBaseHelper.queryOne(mysqlConn, MsCardTypeDef.class, "MsCardTypeDef.queryById", new Object[]{cardTypeId});
        } catch (SQLException e) {
            // The exception is logged and swallowed, so callers receive null instead and must
            // check for it.
            LOG.error("数据库查询失败：", e);
        } finally {
            // Runs whether or not the query failed, so the connection is released on every path,
            // including when it is still null.
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
        return msCardTypeDef;
    }

}
