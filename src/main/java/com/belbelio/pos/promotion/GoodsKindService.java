/*
 * Reads goods-kind data from the local H2 database through DataBaseHelper's named queries. get
 * opens and closes its own connection, while getGoodsKind uses a connection the caller owns and
 * leaves it open. getKindByGoodsId turns a count from "getGoodsisZk.query" into a Y or N flag
 * wrapped in a JSON success result.
 */
package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * 功能描述 : 商品种类service <br>
 */
public class GoodsKindService {
	private static Logger LOG = LogManager.getLogger(GoodsKindService.class);
	/**
	 * The connection is closed on both the success path and the failure path, and any SQLException
	 * is rethrown unchanged.
	 */
	public static GoodsKind get(String id) throws SQLException {
		Connection conn = null;
		GoodsKind GoodsKindInfo = null;
		try {
			conn = DataBaseHelper.getLocalH2DBConn();
			// 获得商品种类对象
			GoodsKindInfo = DataBaseHelper.queryOne(conn, GoodsKind.class, "GoodsKindGetId.query", new Object[] { id });
			DbUtils.close(conn);
			return GoodsKindInfo;
		} catch (SQLException e) {
			DbUtils.close(conn);
			throw e;
		}

	}

	/**
	 * 获取商品种类对象
	 * @param id
	 * @return
	 */
	public static GoodsKind getGoodsKind(Connection conn, String id) throws SQLException {
		// The caller owns conn and must close it; this method never closes it.
		GoodsKind goodsKindInfo = null;
		try {
			goodsKindInfo = DataBaseHelper.queryOne(conn, GoodsKind.class, "GoodsKindGetId.query", new Object[] { id });
			return goodsKindInfo;
		} catch (SQLException e) {
			throw e;
		}

	}

	public static String getKindByGoodsId(String goodsId){
		Connection conn = null;
		String isZk = "N";
		try {
			conn = DataBaseHelper.getLocalH2DBConn();
			BigDecimal isZkNumber = (BigDecimal) DataBaseHelper.queryOneColumn(conn, "getGoodsisZk.query", new Object[] { goodsId });
			// A positive count sets the flag to Y, and zero or less leaves the default N.
			if(isZkNumber.longValue() > 0) {
				isZk = "Y";
			}
			DbUtils.close(conn);
			return JSON.toJSONString(JsonResultFactory.success("查询成功--",isZk.toUpperCase()));
		} catch (SQLException e) {
			// Any failure still answers success with flag Y, so errors lean toward Y rather than
			// N.
			LOG.error(e);
			return JSON.toJSONString(JsonResultFactory.success("查询成功---", "Y"));
		} catch (Exception e) {
			LOG.error(e);
			return JSON.toJSONString(JsonResultFactory.success("查询成功---", "Y"));
		} finally {
			// Closes on every path; DbUtils.close ignores a null connection, which covers a
			// failure before the connection was obtained.
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error(e);
			}
		}
	}
}
