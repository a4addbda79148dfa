/*
 * Looks up one GoodsBrand by id with the named query GoodsBrandGetId.query on a connection from
 * DataBaseHelper.getLocalH2DBConn, closing the connection after the query and also on
 * SQLException, which is then rethrown.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.jdbc.DataBaseHelper;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;

public class GoodsBrandService {
	
	public static GoodsBrand get(String id) throws SQLException {
		GoodsBrand GoodsBrandInfo = null;
		Connection conn = null;
		try {
			//根据ID查询GoodsBrand数据
			conn = DataBaseHelper.getLocalH2DBConn();
			GoodsBrandInfo = DataBaseHelper.queryOne(conn, GoodsBrand.class, "GoodsBrandGetId.query", new Object[] { id });
			DbUtils.close(conn);
			return GoodsBrandInfo;
		} catch (SQLException e) {
			DbUtils.close(conn);
			throw e;
		}
	}
}
