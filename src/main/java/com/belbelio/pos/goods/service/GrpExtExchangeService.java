/*
 * Loads product exchange relations for a comma-separated list of IDs. It expands a stored SQL
 * template with one bind placeholder per ID and runs it through DataBaseHelper on the caller's
 * connection.
 */
package com.belbelio.pos.goods.service;

import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GrpExtExchangeService {
	
	private static Logger LOG = LogManager.getLogger(GrpExtExchangeService.class);
	
	/**
	 * 根据ID获取模板商品发送关系
	 * @param mySqlConn
	 * @param exchangeIds 逗号分隔的ID
	 * @return
	 * @throws SQLException
	 */
	public static List<GrpExtProdExchange> queryByIds(Connection mySqlConn, String exchangeIds) throws SQLException {
		// Null or empty input returns null rather than an empty list, so callers must check for
		// null.
		if (StringUtils.isNullOrEmpty(exchangeIds)) {
			return null;
		}
		// split drops trailing empty strings and does not trim, so "a,b," gives two IDs, "a, b"
		// keeps " b", and ",," gives none.
		String[] ids = exchangeIds.split(",");
		// 没有有效ID时按空字符串查询
		if (ids.length == 0) {
			ids = new String[] { "" };
		}
		// 每个ID一个绑定参数
		String exchangeIdJoins = Stream.of(ids).map(id -> "?")
				.collect(Collectors.joining(","));
		
		String exSql = DataBaseHelper.getSql("grpExtExchange.query.byIds");
		// The {0} marker becomes the placeholder list, e.g. "1,2,3" gives "?,?,?", and the IDs
		// array fills those placeholders in order.
		exSql = exSql.replace("{0}", exchangeIdJoins);
		List<GrpExtProdExchange> exList = DataBaseHelper.queryAll(mySqlConn, GrpExtProdExchange.class, exSql, (Object[]) ids);
		return exList;
	}

}
