/*
 * Looks up one shop by id through DataBaseHelper, either over the MySQL connection or over the
 * local H2 connection. Both paths run the same named query "shop.query" with the id as its single
 * parameter. Each method opens a connection, runs queryOne and closes the connection in finally.
 * An SQLException is logged, and the method then returns null instead of throwing.
 */
package com.belbelio.pos.shop;

import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.login.Shop;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShopService {

	private static Logger LOG = LogManager.getLogger(Shop.class);

	/**
	 * 根据门店ID获取门店信息
	 * 
	 * @param shopId
	 */
	public static Shop getShopById(String shopId) {

		Connection mysqlConn = null;
		Shop currentShop = null;
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			currentShop = DataBaseHelper.queryOne(mysqlConn, Shop.class, "shop.query", new Object[]{shopId});
		} catch (SQLException e) {
			LOG.error("Failed to query shop " + shopId + " from MySQL", e);
			DataBaseHelper.closeWithoutException(mysqlConn);
		} finally {
			DataBaseHelper.closeWithoutException(mysqlConn);
		}

		return currentShop;
	}

	/**
	 * 根据门店ID获取门店信息
	 * 
	 * @param shopId
	 */
	public static Shop getShopByIdLocal(String shopId) {

		Connection conn = null;
		Shop currentShop = null;
		try {
			// This uses the same named query as the MySQL path, so the local H2 schema must answer
			// "shop.query" with the same single id parameter.
			conn = DataBaseHelper.getLocalH2DBConn();
			currentShop = DataBaseHelper.queryOne(conn, Shop.class, "shop.query", new Object[]{shopId});
		} catch (SQLException e) {
			LOG.error("Failed to query shop " + shopId + " from local H2 database", e);
			DataBaseHelper.closeWithoutException(conn);
		} finally {
			DataBaseHelper.closeWithoutException(conn);
		}

		return currentShop;
	}

}
