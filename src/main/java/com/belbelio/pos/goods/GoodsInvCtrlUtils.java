/*
 * Reads and adjusts per-store goods inventory control rows through named SQL from DataBaseHelper.
 * The store is the office of the user held in the Global context under "currentUser". The
 * single-item lookup and the batched map lookup both build an unsaved placeholder when the store
 * has no row: quantity 99 for manage mode "2" in the goods detail record, 0 otherwise. Existing
 * mode "2" rows are also reported as 99. The add and reduce helpers close the caller's connection
 * on SQL failure before rethrowing. Stock across stores is read over a separate connection and
 * returned as a JSON string.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsKind;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsInvCtrlUtils {

    private static final Logger LOG = LogManager.getLogger(GoodsInvCtrlUtils.class);
    /**
     * Passed together with the recalculated quantity to the sync update statement in
     * synGoodsInvCtrlQuantity.
     */
    public static final String POSCHECKED = "pcheck";
    
    /** in () 批量查询分批大小 */
    private static final int INV_CTRL_QUERY_BATCH_SIZE = 100;
	/**
	 * 本地在库商品库存+
	 * @param conn
	 * @param goodsId 
	 * @param officeId 门店
	 * @param number 增数量
	 * @return 影响条数
	 * @throws SQLException sql执行异常
	 */
	public static long addGoodsInvCtrlQuantity(Connection conn, String goodsId, String officeId, long number) throws SQLException {
		long caseNumber = 1;
		try {
			// Parameters are bound in the order number, goodsId, officeId, which the named
			// statement must expect; the returned count replaces the initial value.
			caseNumber = DataBaseHelper.update(conn, "GoodsInvCtrlQuantity.update", number , goodsId , officeId );
		} catch (SQLException e) {
			LOG.error("更新本地库存失败", e);
			// Closes the caller's connection before rethrowing, so after a failure the caller
			// holds a closed connection and must not commit or reuse it.
			DataBaseHelper.closeWithoutException(conn);
			throw e;
		}
		return caseNumber;
	}
	
	/**
	 * 本地在库商品库存-
	 * @param conn 不能为null
	 * @param goodsId 不能为null
	 * @param officeId 门店
	 * @param number 减数量
	 * @return 影响条数
	 * @throws SQLException sql执行异常
	 */
	public static long reduceGoodsInvCtrlQuantity(Connection conn, String goodsId, String officeId, long number) throws SQLException {
		
		long caseNumber = 0;
		try {
			// Same flow as the add method but through the deposit-named statement, with the same
			// parameter order and the same close-on-failure rule.
			caseNumber = DataBaseHelper.update(conn, "GoodsInvCtrlQuantityByDeposit.update", number , goodsId , officeId );
		} catch (SQLException e) {
			LOG.error("更新本地库存失败", e);
			DataBaseHelper.closeWithoutException(conn);
			throw e;
		}

		return caseNumber;
	}
	
	/**
	 * 根据商品id查询在售商品库存控制
	 * @param conn
	 * @param goodsId
	 * @return
	 * @throws SQLException
	 */
	public static GoodsInvCtrl queryGoodsInvCtrl(Connection conn, String goodsId) throws SQLException {
		GoodsInvCtrl goodsInvCtrl = null;
		// A null user here makes the getOfficeId calls below throw NullPointerException, so a user
		// must be stored in the context first.
		User currentUser = (User)Global.getContext("currentUser");
		try {
			goodsInvCtrl = DataBaseHelper.queryOne(conn, GoodsInvCtrl.class, 
						   "GoodsInvCtrlBygoodsId.query", new Object[]{goodsId, currentUser.getOfficeId()});
		} catch (SQLException e) {
			throw e;
		}
		if (null == goodsInvCtrl) {
			// Built only in memory; nothing in this method inserts it into the table.
			goodsInvCtrl = new GoodsInvCtrl();
			goodsInvCtrl.setGoodsId(goodsId);
			goodsInvCtrl.setOfficeId(currentUser.getOfficeId());
			//门店尚无库存记录时，管理模式为2的商品临时库存设为99，其它为0
			GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(conn, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{goodsId});

			if (null != goodsDetail) {
				if (null != goodsDetail.getManageMode() && goodsDetail.getManageMode().equals("2")) {
					goodsInvCtrl.setQuantity(99);
				} else {
					goodsInvCtrl.setQuantity(0);
				}

			} else {
				LOG.error("商品资料扩展信息未同步到POS => goodsId:{}", goodsId);
				goodsInvCtrl.setQuantity(0);
			}
			
			goodsInvCtrl.setManageMode(null == goodsDetail ? null: goodsDetail.getManageMode());
			// Placeholder id is the office id followed by the goods id, e.g. office "S01" and
			// goods "G9" give "S01G9".
			goodsInvCtrl.setId(currentUser.getOfficeId()+goodsId);
			
		} else if ("2".equals(goodsInvCtrl.getManageMode())) {
			goodsInvCtrl.setQuantity(99);
		}
	
		return goodsInvCtrl;
	}	

	/**
	 * 根据品类编码和品类来判断相关品类是否限制销售
	 * true允许销售，false不允许销售
	 * @param goodsKindCode 新增修改时，必传
	 * @param goodsKindId 其他场景，尽量传入这个参数
	 * @param goodsId 这个参数在前两个参数为空时查询kindcode，然后判断是否限制销售
	 * @return
	 * @throws SQLException
	 */
	public static boolean  negativeSalesLimitByKind(Connection conn,String goodsKindCode,String goodsKindId,String goodsId) throws SQLException {
		boolean invCtrlFlag=true;
		// Read as a comma-separated list of kind-code prefixes; when it is empty every goods may
		// be sold and no lookup runs.
		String limitByKind = Global.getPosProperties("pos.negativeSales.limitByKind", "");
		String kindcode; //必须根据品类编码是否设置，判断
		if(!StringUtils.isNullOrEmpty(limitByKind)){
			// The kind code comes from the given code first, else from a lookup by kind id, else
			// from a lookup by goods id; if all three are empty it stays empty.
			if(StringUtils.isNullOrEmpty(goodsKindCode)&&!StringUtils.isNullOrEmpty(goodsKindId)){
				GoodsKind kindInfo= DataBaseHelper.queryOne(conn, GoodsKind.class, "GoodsKindGetId.query",new Object[] {goodsKindId} );
				if(null!=kindInfo){
					kindcode=kindInfo.getCode();
				}else {
					kindcode=null;
				}
			}else if(StringUtils.isNullOrEmpty(goodsKindCode)&& StringUtils.isNullOrEmpty(goodsKindId)&&!StringUtils.isNullOrEmpty(goodsId)){
				GoodsKind kindInfo= DataBaseHelper.queryOne(conn, GoodsKind.class, "goodsKindCode.query",new Object[] {goodsId} );
				if(null!=kindInfo){
					kindcode=kindInfo.getCode();
				}else {
					kindcode=null;
				}
			}else {
				kindcode=goodsKindCode;
			}

			// With no kind code the method only logs and then returns true, because the loop below
			// skips every entry.
			if(StringUtils.isNullOrEmpty(kindcode)) {
				LOG.error("商品品类可设置成是否允许负库存销售=>kindcode:{}",kindcode);

			}
			String[] kindCodeList= limitByKind.split(",");
			for (String s : kindCodeList) {
				if (!StringUtils.isNullOrEmpty(kindcode)) {
					// Prefix match: with limit "01,02", code "0105" returns false and "1001"
					// returns true; split entries are used without trimming.
					if (kindcode.indexOf(s, 0) == 0){
						invCtrlFlag=false;
						return invCtrlFlag;
					}
				}
			}
			return invCtrlFlag;
		}
		

		return invCtrlFlag;

	}
	
	
	/**
	 * 查询各门店库存数量
	 * @param goodsId id
	 * @return
	 */
	public static String queryGoodsInvStock(String goodsId) {
		List<GoodsInvStock> goodsInvStock = null;
		Connection mysqlConn = null;
		try {
			// Uses its own connection, closed in finally, rather than one supplied by a caller.
			mysqlConn = DataBaseHelper.getMysqlConn();
			goodsInvStock = DataBaseHelper.queryAll(mysqlConn, GoodsInvStock.class, "GoodsInvStock.query", new Object[]{goodsId});
		} catch (SQLException e) {
			LOG.error("获取库存失败：", e);
			// The error result carries the list variable, which is still null because the query
			// did not complete.
			return JSON.toJSONString(JsonResultFactory.error("获取门店库存数据量失败", goodsInvStock));
		} finally {
			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		
		return JSON.toJSONString(JsonResultFactory.success("门店库存数据量查询成功", goodsInvStock));
	}	
	
	/**
	 *  对比本地商品销售,将差量同步给门店库存，然后更新本地商品库存校验
	 *  
	 * @param conn
	 * @param goodsId 不能为null
	 * @param officeId 门店
	 * @param detailId 订单明细id
	 * @param number 门店库存数量
	 * @return 扣除本地销售后的库存数量
	 */
	public static long synGoodsInvCtrlQuantity(Connection conn, String goodsId, String officeId, String detailId, long number) throws Exception {
		try {
			long posSalingNumber = 0;
			//查询本地订单上次同步时间 - 为本次减库存开始时间	
			if ((!StringUtils.isNullOrEmpty(detailId)) && (detailId.indexOf(Global.getMachineId()) > 0)) {
				User currentUser = (User)Global.getContext("currentUser");
				GoodsInvCtrl goodsInvCtrl = DataBaseHelper.queryOne(conn, GoodsInvCtrl.class, 
						"GoodsInvCtrlBygoodsId.query", new Object[]{goodsId, currentUser.getOfficeId()});

				if (null != goodsInvCtrl) {
					//是按线上支付处理库存，未支付不处理库存
					Boolean InvCtrlFlag = Boolean.valueOf(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"));

					String lastSalesTime = (String)DataBaseHelper.queryOneColumn(conn, "GoodsDetailCreateTime.query", new Object[]{detailId});
					if (!StringUtils.isNullOrEmpty(lastSalesTime)) {
						//本地待上传订单，待减库存
						BigDecimal salesNumber = (BigDecimal)DataBaseHelper.queryOneColumn(conn, "GoodsSalingTotal.query", new Object[]{goodsId, "1", lastSalesTime});
						posSalingNumber = salesNumber.longValue();

						if (InvCtrlFlag) {
							salesNumber = (BigDecimal)DataBaseHelper.queryOneColumn(conn, "GoodsSalingTotal.query", new Object[]{goodsId, "0", lastSalesTime});
							posSalingNumber += salesNumber.longValue();
						}
					}					
				}
				
			}
			
			//对比本地商品销售,将差量同步给门店库存，然后更新本地商品库存校验
			long caseAddNumber = number;
			// Example: store quantity 10 and 3 pending local sales give 7, which is written with
			// POSCHECKED; with nothing pending the store quantity is returned and nothing is
			// written.
			if(0 != posSalingNumber){
				caseAddNumber = number - posSalingNumber;
			
				DataBaseHelper.update(conn, "synGoodsInvCtrlQuantity.update", caseAddNumber, POSCHECKED, goodsId , officeId );
			}
			return caseAddNumber;

		} catch (Exception e) {
			LOG.error("更新本地库存失败", e);
			
			throw e;
		}
	}

	/**
	 * 根据商品ID集合查询来获取实体对象集合
	 * @param conn
	 * @param goodsSalesItemList
	 * @return
	 * @throws SQLException
	 */
	public static List<GoodsInvCtrl> queryGoodsInvCtrlList(Connection conn, List<GoodsSalesDetail> goodsSalesItemList) throws SQLException {
		// Returns null rather than an empty list, both for empty input and when every item has
		// manage mode "2".
		if (CommonUtils.isEmptyForList(goodsSalesItemList)) {
			return null;
		}
		
		String goodsIdArray = "";
		// Each id is quoted with inner single quotes doubled, e.g. O'K becomes 'O''K'; duplicate
		// ids are kept.
		for (GoodsSalesDetail goodsSalesDetail : goodsSalesItemList) {
			if (!"2".equals(goodsSalesDetail.getManageMode())) {
				//管理模式为2的商品不参与查询
				goodsIdArray = goodsIdArray + "'" +  String.valueOf(goodsSalesDetail.getGoodsId()).replace("'", "''") + "',";	
			}
		}
		
		if ("".equals(goodsIdArray)) {
			return null;
		}
		// Drops the trailing comma before the list is wrapped in parentheses.
		goodsIdArray= goodsIdArray.substring(0,goodsIdArray.length()-1);	
		
		//查询通过集合查询
		List<GoodsInvCtrl> goodsInvCtrlList = null;
		
		User currentUser = (User)Global.getContext("currentUser");
		try {
			//获取列表查询的sql，进行动态更改执行操作
			String sql = DataBaseHelper.getSql("GoodsInvCtrlQuantity.query");
		
			//使用字符串替换法设置in
			sql = sql.replace("{0}", "(" + goodsIdArray + ")");
			// Only the office id is bound, since the goods ids are already in the SQL text; ids
			// with no row are simply absent, with no placeholder.
			goodsInvCtrlList = DataBaseHelper.queryAll(conn, GoodsInvCtrl.class, sql, new Object[]{currentUser.getOfficeId()});

		} catch (SQLException e) {
			throw e;
		}
	
		return goodsInvCtrlList;
	}

	/**
	 * 按商品ID批量查询库存控制。
	 * 若门店尚未有库存记录：manageMode=2 时返回临时 quantity=99 且不写库；
	 * 其它管理模式落 0。
	 * 对于尚未同步到门店库存表的品：再按 goodsId 批量查资料扩展，决定临时库存 0/99。
	 *
	 * @param conn 数据库连接
	 * @param goodsIdCollection 商品ID集合
	 * @return key=goodsId，无有效ID时返回空Map
	 * @throws SQLException 查询异常
	 */
	public static Map<String, GoodsInvCtrl> queryGoodsInvCtrlMap(Connection conn, Collection<String> goodsIdCollection) throws SQLException {
		Map<String, GoodsInvCtrl> result = new HashMap<>();
		if (goodsIdCollection == null || goodsIdCollection.isEmpty()) {
			return result;
		}
		// Null and empty ids are dropped and duplicates removed, keeping first-seen order.
		List<String> goodsIds = goodsIdCollection.stream()
				.filter(id -> !StringUtils.isNullOrEmpty(id))
				.distinct()
				.collect(Collectors.toList());
		if (goodsIds.isEmpty()) {
			return result;
		}
		
		// 分批查询，每批最多 INV_CTRL_QUERY_BATCH_SIZE 个商品
		for (int i = 0; i < goodsIds.size(); i += INV_CTRL_QUERY_BATCH_SIZE) {
			int end = Math.min(i + INV_CTRL_QUERY_BATCH_SIZE, goodsIds.size());
			List<String> batchIds = goodsIds.subList(i, end);
			result.putAll(queryGoodsInvCtrlMapBatch(conn, batchIds));
		}
		return result;
	}
	
	/** 单批 IN 查询 + 缺失商品的资料扩展批量补全 */
	private static Map<String, GoodsInvCtrl> queryGoodsInvCtrlMapBatch(Connection conn, List<String> goodsIds) throws SQLException {
		Map<String, GoodsInvCtrl> result = new HashMap<>();
		User currentUser = (User) Global.getContext("currentUser");
		
		Map<String, GoodsInvCtrl> invByGoodsId = new HashMap<>();
		String goodsIdIn = PosUtils.specialCharacterConvert(goodsIds);
		String invSql = DataBaseHelper.getSql("GoodsInvCtrlByGoodsIds.query").replace("{0}", "(" + goodsIdIn + ")");
		List<GoodsInvCtrl> invList = DataBaseHelper.queryAll(conn, GoodsInvCtrl.class, invSql, new Object[]{currentUser.getOfficeId()});
		if (CommonUtils.isNotEmptyForList(invList)) {
			for (GoodsInvCtrl invCtrl : invList) {
				// If the query returns several rows for one goods id, the first one is kept.
				if (!invByGoodsId.containsKey(invCtrl.getGoodsId())) {
					invByGoodsId.put(invCtrl.getGoodsId(), invCtrl);
				}
			}
		}
		
		// Only ids without a store row need the goods detail lookup.
		List<String> missingIds = goodsIds.stream()
				.filter(id -> !invByGoodsId.containsKey(id))
				.collect(Collectors.toList());
		Map<String, GoodsDetailValue> detailByGoodsId = new HashMap<>();
		if (CommonUtils.isNotEmptyForList(missingIds)) {
			String detailSql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds").replace("{0}",
					PosUtils.specialCharacterConvert(missingIds));
			List<GoodsDetailValue> detailList = DataBaseHelper.queryAll(conn, GoodsDetailValue.class, detailSql,
					new Object[] {});
			if (CommonUtils.isNotEmptyForList(detailList)) {
				for (GoodsDetailValue detail : detailList) {
					if (!detailByGoodsId.containsKey(detail.getGoodsId())) {
						detailByGoodsId.put(detail.getGoodsId(), detail);
					}
				}
			}
		}
		
		// Every id in the batch gets an entry, either its stored row or a placeholder.
		for (String goodsId : goodsIds) {
			result.put(goodsId, resolveGoodsInvCtrl(goodsId, invByGoodsId.get(goodsId), detailByGoodsId.get(goodsId), currentUser));
		}
		return result;
	}
	
	/** 无库存表行时：按资料扩展生成临时库存；库存表存在行时：管理模式为2的商品库存设为99 */
	private static GoodsInvCtrl resolveGoodsInvCtrl(String goodsId, GoodsInvCtrl invRow, GoodsDetailValue goodsDetail,
			User currentUser) throws SQLException {
		// Changes the row object fetched for this batch, so the 99 affects only the returned
		// value.
		if (invRow != null) {
			if ("2".equals(invRow.getManageMode())) {
				invRow.setQuantity(99);
			}
			return invRow;
		}
		GoodsInvCtrl goodsInvCtrl = new GoodsInvCtrl();
		goodsInvCtrl.setGoodsId(goodsId);
		goodsInvCtrl.setOfficeId(currentUser.getOfficeId());
		if (null != goodsDetail) {
			if (null != goodsDetail.getManageMode() && goodsDetail.getManageMode().equals("2")) {
				goodsInvCtrl.setQuantity(99);
			} else {
				goodsInvCtrl.setQuantity(0);
			}
			goodsInvCtrl.setManageMode(goodsDetail.getManageMode());
		} else {
			LOG.error("商品资料扩展信息未同步到POS => goodsId:{}", goodsId);
			goodsInvCtrl.setQuantity(0);
		}
		// Same office-plus-goods id as the single-item lookup, e.g. "S01" and "G9" give "S01G9".
		goodsInvCtrl.setId(currentUser.getOfficeId() + goodsId);
		return goodsInvCtrl;
	}

}
