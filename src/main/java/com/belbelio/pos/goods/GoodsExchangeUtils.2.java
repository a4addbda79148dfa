package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.promotion.GoodsKind;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsExchangeUtils {
	private static Logger LOG = LogManager.getLogger(GoodsExchangeUtils.class);
	/**
	 * 本地H2数据库查询允许换货的商品
	 */
	public static String getAllowExchangeGoodsListByLocal(String goodsId, String barCode, Integer page,
			Integer pageSize) {
		// 获取门店编码
		String officeId = (String) Global.getContext("pos.shopId");

		GoodsBase goodsBase = null;
		try {
			// 获取原商品信息
			goodsBase = GoodsBaseUtils.getWithAllStatus(officeId, goodsId);
		} catch (SQLException e) {

			e.printStackTrace();
			// 输出系统异常结果
			return JSON.toJSONString(JsonResultFactory.error("数据库查询异常！"));
		}
		// 判断商品是否有效
		if (null == goodsBase) {
			// 输出失败结果
			return JSON.toJSONString(JsonResultFactory.error("商品信息不存在，请连接网络同步商品数据！"));
		}
		String brandId = goodsBase.getBrandId();
		String kindId = goodsBase.getKindId();
		long salesPrice = goodsBase.getSalesPrice();
		// The barcode is wrapped for a contains-match LIKE. A null or empty barcode selects the
		// category-only query instead.
		if(!StringUtils.isNullOrEmpty(barCode)) {
			barCode ="%"+ barCode +"%";
		}
		long startSalesPrice = salesPrice;
		long endSalesPrice = salesPrice;
		Connection conn = null;
		// 新建商品对象列表
		List<GoodsBase> goodsBaseList = new ArrayList<GoodsBase>();
		
		try {
			// 获取允许换货价差：如0,0
			String exchangeRate = Global.getPosProperties("pos.exchange.goods.rate","0,0");

			// The setting must hold two comma-separated parts, the lower-bound rate and then the
			// upper-bound rate. The default "0,0" keeps the range at the original price.
			String posExchangeGoodsUnderRate = exchangeRate.split(",")[0];
			String posExchangeGoodsExceedRate = exchangeRate.split(",")[1];
			// 判断价差是否配置
			if (!StringUtils.isNullOrEmpty(posExchangeGoodsUnderRate) && !StringUtils.isNullOrEmpty(posExchangeGoodsExceedRate)
					&& (!"0".equals(posExchangeGoodsUnderRate) || !"0".equals(posExchangeGoodsExceedRate))) {
				BigDecimal underRate = new BigDecimal(posExchangeGoodsUnderRate);
				// A rate is a percentage of the original price and is added to it. For example,
				// with "-10,20" and a price of 1000, the range becomes 900 to 1200. setScale(0)
				// has no rounding mode, so rate times price must divide by 100 to a whole number.
				long chaSalesPrice = underRate.multiply(new BigDecimal(salesPrice)).divide(new BigDecimal(100))
						.setScale(0).longValue();
				BigDecimal exceedRate = new BigDecimal(posExchangeGoodsExceedRate);
				long exceedChaSalesPrice = exceedRate.multiply(new BigDecimal(salesPrice)).divide(new BigDecimal(100))
						.setScale(0).longValue();
				//在可以换货的价格基础上，加上可以换货的价差
				startSalesPrice = startSalesPrice + chaSalesPrice;
				endSalesPrice = endSalesPrice + exceedChaSalesPrice;
			}

			// A missing or non-positive page becomes the first page. A missing or negative page
			// size becomes 50, while zero is kept.
			if (null == page || page < 1) {
				page = 1;
			}
			if (null == pageSize || pageSize < 0) {
				pageSize = 50;
			}
			// Zero-based row offset. For example, page 3 with a page size of 50 starts at row 100.
			int startIndex =  (page - 1) * pageSize;
			// 获取H2数据库连接
			conn = DataBaseHelper.getLocalH2DBConn();
			// 查原商品所在分类
			GoodsKind kindInfo = DataBaseHelper.queryOne(conn, GoodsKind.class,
					"GoodsKindGetId.query", new Object[] { kindId });
			// Only the first two characters of the kind code are kept and used as a LIKE prefix.
			// Candidates therefore share the original item's top-level category, and the code must
			// be at least two characters long.
			String firstKind = kindInfo.getCode().substring(0, 2);
			firstKind = firstKind + "%";
			
			//获取不允许换货的系统状态
			String limitStatus = Global.getPosProperties("pos.goods.limitstatus","");
			// An empty setting would leave an empty NOT IN list. A single placeholder value keeps
			// the clause well formed.
			if(StringUtils.isNullOrEmpty(limitStatus)) {
				limitStatus="99999";
			}
			//截取拼接状态不显示的状态 1,2,3
			List<String> list = Arrays.asList(limitStatus.split(","));
			// The store-level status takes precedence over the base status when it is present.
			StringBuilder sb = new StringBuilder(" ifnull(gds.status,a.status) not in (");
			for (int i = 0; i < list.size(); i++) { 
				if(i != 0) {
					sb.append(",");
				}
				sb.append("'"+list.get(i)+"'");
			}
			sb.append(") ");
			
			
			// 有条形码就按照条形码模糊查询，无条码就按照大类查询
			if (StringUtils.isNullOrEmpty(barCode)) {

				String sqlContainer = DataBaseHelper.getSql("query.allow.exchange.goodsList.noBarCode");
				// The status clause replaces the {0} placeholder before binding. The order of cond
				// must match the parameter order in the named SQL, which binds officeId twice.
				sqlContainer = sqlContainer.replace("{0}", sb.toString());
				Object[] cond = { officeId, officeId, brandId, firstKind, startSalesPrice, endSalesPrice, startIndex,
						pageSize };
				goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, sqlContainer, cond);
			} else {

				String sqlContainer = DataBaseHelper.getSql("query.allow.exchange.goodsList");
				sqlContainer = sqlContainer.replace("{0}", sb.toString());
				// The LIKE pattern is bound twice, once for each barcode condition in the SQL.
				Object[] cond = { officeId, officeId, brandId, firstKind, barCode, barCode, startSalesPrice,
						endSalesPrice, startIndex, pageSize };
				goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, sqlContainer, cond);
			}

			for (GoodsBase item : goodsBaseList) {
				//如果商品的特价价格不为空，则商品的销售价=特价价格 
				//若为空，则用原本的销售价
				if(null != item.getDealPrice()) {
					// A deal price, when present, replaces the sales price in the returned items.
					item.setSalesPrice(item.getDealPrice());
				}
				// 设置商品库存
				GoodsInvCtrl invCrtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(conn, item.getId());
				// Each item's stock is read on the same connection before it is closed.
				item.setQuantity(invCrtrl.getQuantity());
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("goodsBaseList", goodsBaseList);
			return JSON.toJSONString(JsonResultFactory.success("查询符合要求的商品成功！", map));
		} catch (SQLException e) {
			LOG.error("查询符合要求的商品失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("查询符合要求的商品失败！", new HashMap<String, Object>()));
		} finally {
			try {
				// Runs on every path. DbUtils.close ignores a null connection, which is the case
				// when the failure happened before connecting.
				org.apache.commons.dbutils.DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}
	

	/**
	 * 查询 允许退货换货的商品的数量
	 * 
	 */
	public static String getAllowExchangeGoodsCountByLocal(String goodsId, String barCode) {
		// 获取门店编码
		String officeId = (String) Global.getContext("pos.shopId");

		// 获取商品信息
		GoodsBase goodsBase = null;
		try {
			goodsBase = GoodsBaseUtils.getWithAllStatus(officeId, goodsId);
		} catch (SQLException e) {

			e.printStackTrace();
			// 输出系统异常结果
			return JSON.toJSONString(JsonResultFactory.error("数据库查询异常！"));
		}
		// 判断商品是否有效
		if (null == goodsBase) {
			// 输出失败结果
			return JSON.toJSONString(JsonResultFactory.error("商品信息不存在，请连接网络同步商品数据！"));
		}

		// 获取商品品牌、分类、价格
		String brandId = goodsBase.getBrandId();
		String kindId = goodsBase.getKindId();
		long salesPrice = goodsBase.getSalesPrice();
		if(!StringUtils.isNullOrEmpty(barCode)) {
			barCode = "%" + barCode + "%";
		}
		long startSalesPrice = salesPrice;
		long endSalesPrice = salesPrice;
		Connection conn = null;
		try {
			// 获取允许换货价差：如0,0
			String exchangeRate = Global.getPosProperties("pos.exchange.goods.rate","0,0");

			String posExchangeGoodsUnderRate = exchangeRate.split(",")[0];
			String posExchangeGoodsExceedRate = exchangeRate.split(",")[1];
			// 判断价差是否配置
			if (!StringUtils.isNullOrEmpty(posExchangeGoodsUnderRate) && !StringUtils.isNullOrEmpty(posExchangeGoodsExceedRate)
					&& (!"0".equals(posExchangeGoodsUnderRate) || !"0".equals(posExchangeGoodsExceedRate))) {
				BigDecimal underRate = new BigDecimal(posExchangeGoodsUnderRate);
				long chaSalesPrice = underRate.multiply(new BigDecimal(salesPrice)).divide(new BigDecimal(100))
						.setScale(0).longValue();
				BigDecimal exceedRate = new BigDecimal(posExchangeGoodsExceedRate);
				long exceedChaSalesPrice = exceedRate.multiply(new BigDecimal(salesPrice)).divide(new BigDecimal(100))
						.setScale(0).longValue();
				//在可以换货的价格基础上，加上可以换货的价差
				startSalesPrice = startSalesPrice + chaSalesPrice;
				endSalesPrice = endSalesPrice + exceedChaSalesPrice;
			}
			// 获取H2数据库连接
			conn = DataBaseHelper.getLocalH2DBConn();
			// 查原商品所在分类
			GoodsKind kindInfo = DataBaseHelper.queryOne(conn, GoodsKind.class,
					"GoodsKindGetId.query", new Object[] { kindId });
			String firstKind = kindInfo.getCode().substring(0, 2);
			firstKind = firstKind + "%";

			//获取不允许换货的系统状态
			String limitStatus = Global.getPosProperties("pos.goods.limitstatus","");
			if(StringUtils.isNullOrEmpty(limitStatus)) {
				limitStatus="99999";
			}
			//截取拼接状态不显示的状态 1,2,3
			List<String> list = Arrays.asList(limitStatus.split(","));
			// Unlike the list query, this filters on a.status only.
			StringBuilder sb = new StringBuilder(" a.status not in  (");
			for (int i = 0; i < list.size(); i++) { 
				if(i != 0) {
					sb.append(",");
				}
				sb.append("'"+list.get(i)+"'");
			}
			sb.append(") ");
			
			Object[] cond;
			String sqlContainer;
			long count = 0;// 初始化符合要求的商品数量
			// 查询符合要求的商品数量
			if (StringUtils.isNullOrEmpty(barCode)) {

				sqlContainer = DataBaseHelper.getSql("query.allow.exchange.goodsList.noBarCode.count");
				sqlContainer = sqlContainer.replace("{0}", sb.toString());
				cond = new Object[] { officeId, brandId, firstKind, startSalesPrice, endSalesPrice };

				// The count query returns a Long, which is unboxed into count.
				count = (Long) DataBaseHelper.queryOneColumn(conn, sqlContainer, cond);
			} else {

				sqlContainer = DataBaseHelper.getSql("query.allow.exchange.goodsList.count");
				sqlContainer = sqlContainer.replace("{0}", sb.toString());
				cond = new Object[] { officeId, brandId, firstKind, barCode, barCode, startSalesPrice, endSalesPrice };

				count = (Long) DataBaseHelper.queryOneColumn(conn, sqlContainer, cond);

			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("size", count);
			return JSON.toJSONString(JsonResultFactory.success("查询符合要求的商品成功！", map));
		} catch (SQLException e) {
			LOG.error("查询符合要求的商品失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("查询符合要求的商品失败！", new HashMap<String, Object>()));
		} finally {
			try {
				org.apache.commons.dbutils.DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}

	/**
	 * 从商品列表中筛选与原商品销售价格相同且状态允许的商品
	 * 
	 * @param oriGoodsList
	 *            总商品列表
	 * @param resultGoodsBaseList
	 *            符合要求的商品列表
	 * @param goodsBase
	 *            原商品
	 * @param officeId
	 *            门店编码
	 */
	private static void filterBySalesPrice(List<GoodsBase> oriGoodsList, 
			List<GoodsBase> resultGoodsBaseList, GoodsBase goodsBase, String officeId) {
		Long oldSalesPrice = goodsBase.getSalesPrice();
		for (GoodsBase one : oriGoodsList) {
			// 判断销售价格是否相同，状态是否在允许的状态之中
			if (oldSalesPrice.longValue() == one.getSalesPrice().longValue()
					&& (one.getStatus().equals("0") || one.getStatus().equals("1") || one.getStatus().equals("3")|| one.getStatus().equals("5")|| one.getStatus().equals("6")|| one.getStatus().equals("8")
					|| one.getStatus().equals("9")|| one.getStatus().equals("A"))) {
				resultGoodsBaseList.add(one);
			}
		}
	}
}
