/*
 * Fetches one goods row into a GoodsBase by a single parameter and a named SQL key, querying the
 * local H2 connection first and MySQL only when H2 returns null.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.jdbc.DataBaseHelper;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GoodsCommonQueryUtils {
	
	private static Logger LOG = LogManager.getLogger(GoodsLogisticsCodeUtils.class);

	// 先查本地H2库，查不到再查MySQL
	public static GoodsBase queryOneGoods(Connection myH2conn,Connection mysqlConn, String goods,
			String sqlKey) throws SQLException {
		// Uses but never closes the given connections; the caller owns them.
		GoodsBase GoodsBaseInfo = DataBaseHelper.queryOne(myH2conn, GoodsBase.class, sqlKey, new Object[] { goods });
		if (GoodsBaseInfo == null) {
			GoodsBaseInfo = DataBaseHelper.queryOne(mysqlConn, GoodsBase.class, sqlKey, new Object[] { goods });
		}
		return GoodsBaseInfo;
	}

	public static GoodsBase queryOneGoods(String goods,
			String sqlKey){
		Connection myH2conn = null;
		Connection mysqlConn = null;
		// Stays null when neither database has the row or when any step throws, since the catch
		// only logs; callers cannot tell these apart.
		GoodsBase goodsBaseInfo = null;
		try {
			myH2conn = DataBaseHelper.getLocalH2DBConn();
			mysqlConn = DataBaseHelper.getMysqlConn();
			goodsBaseInfo = GoodsCommonQueryUtils.queryOneGoods(myH2conn,mysqlConn,goods,sqlKey); 
		} catch (Exception e) {
			LOG.error("查询商品信息失败：goods：{}，sqlKey：{}", goods, sqlKey,e);
		}finally {
			// Both closes run whether or not the query succeeded, including when only the H2
			// connection was opened.
			DataBaseHelper.closeWithoutException(myH2conn);
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
		return goodsBaseInfo;
	}

}
