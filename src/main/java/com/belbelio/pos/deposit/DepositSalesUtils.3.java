package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class DepositSalesUtils {
	private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

	/**
	 * 单条保存防伪码
	 * 
	 * @param connH2DB
	 * @param mysqlConn
	 * @param goodsSalesDetailId
	 * @param salesId
	 * @param goodsId
	 * @param salesPrice
	 * @param dealPrice
	 * @param guidId
	 * @param machineId
	 * @param cashierId
	 * @param type
	 * @param date
	 * @param salesDepartId
	 * @param delFlag
	 * @param goodsSalesDetailExtendList
	 * @param memberId
	 * @throws Exception
	 */
	public static void saveSecurityCode(Connection connH2DB, Connection mysqlConn, String goodsSalesDetailId,
			String salesId, String goodsId, String salesPrice, String dealPrice, String guidId, String machineId,
			String cashierId, String type, String date, String salesDepartId, String delFlag,
			List<GoodsSalesDetailExtend> goodsSalesDetailExtendList,String memberId) throws Exception {
		// An empty list inserts nothing and skips the stock lookup and the user lookup.
		if (!goodsSalesDetailExtendList.isEmpty()) {
			User currentUser = (User) Global.getContext("currentUser");
			int count = 1;
			// With no inventory-control row, stock stays 0 and every "sales" row is recorded as
			// "1".
			long invQuantity = 0;
			GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
			if (null != goodInvCtrl) {
				if ("2".equals(goodInvCtrl.getManageMode())) {
					// When the manage mode is "2", stock counts as 999999, so every "sales" row
					// below gets "0".
					invQuantity = 999999;
				} else {
					invQuantity = goodInvCtrl.getQuantity();
				}
			}
			for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
				// A fresh list is built for each row. The order of added values must match the
				// placeholders of "goodsSalesDetailExtend.insert".
				List<Object> saleDetailsExtendList = new ArrayList<Object>();
				// The trailing counter keeps ids from one call distinct even when the random part
				// repeats. The third row ends in "3".
				String id = "E" + PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 3) + count;
				saleDetailsExtendList.add(id);
				saleDetailsExtendList.add(salesId);
				saleDetailsExtendList.add(goodsSalesDetailId);
				// An empty series number is stored as null, not as "".
				if (StringUtils.isNullOrEmpty(goodsSalesDetailExtend.getSeriesNumber())) {
					saleDetailsExtendList.add(null);
				} else {
					saleDetailsExtendList.add(goodsSalesDetailExtend.getSeriesNumber());
				}
				saleDetailsExtendList.add(goodsSalesDetailExtend.getSecurityCode());
				saleDetailsExtendList.add(salesDepartId);
				saleDetailsExtendList.add(cashierId);
				saleDetailsExtendList.add(guidId);
				saleDetailsExtendList.add(machineId);
				saleDetailsExtendList.add(goodsId);
				saleDetailsExtendList.add(null);
				saleDetailsExtendList.add(null);
				saleDetailsExtendList.add(type);
				saleDetailsExtendList.add(null);
				// The creator and updater are both the current user, with the same date.
				saleDetailsExtendList.add(currentUser.getId());
				saleDetailsExtendList.add(date);
				saleDetailsExtendList.add(currentUser.getId());
				saleDetailsExtendList.add(date);
				saleDetailsExtendList.add(null);
				saleDetailsExtendList.add(delFlag);
				saleDetailsExtendList.add(goodsSalesDetailExtend.getOriSalesNo());
				saleDetailsExtendList.add(goodsSalesDetailExtend.getOriDetailId());
				saleDetailsExtendList.add(goodsSalesDetailExtend.getOrderType());
				saleDetailsExtendList.add(goodsSalesDetailExtend.getRecordFlag());
				saleDetailsExtendList.add(goodsSalesDetailExtend.getPickId());
				// 销售类记录：库存足够记 "0"，否则记 "1"
				if ("sales".equals(goodsSalesDetailExtend.getOrderType())) {
					if (invQuantity >= 1) {
						saleDetailsExtendList.add("0");
					} else {
						saleDetailsExtendList.add("1");
					}
					// Stock is decremented once per "sales" row and may go negative. E.g. quantity
					// 2 and three sales rows give "0", "0", "1".
					invQuantity = invQuantity - 1;
				} else {
					saleDetailsExtendList.add(null);
				}
				saleDetailsExtendList.add(memberId);
				DataBaseHelper.save(mysqlConn, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
				count++;
				// The generated id and parent keys are written back onto the caller's objects
				// after each insert.
				goodsSalesDetailExtend.setId(id);
				goodsSalesDetailExtend.setSalesId(salesId);
				goodsSalesDetailExtend.setSalesDetailId(goodsSalesDetailId);
				goodsSalesDetailExtend.setGoodsId(goodsId);
			}
		}
	}
	
	/**
	 * 检查导入的销售单据是否存在并返回销售单信息
	 * 
	 * @param salesInfoJson
	 * @param salesGoodsListJson
	 * 
	 * @return
	 */
	public static String checkDepositNormalFlag(String salesInfoJson, String salesGoodsListJson) {
		Connection mySqlConn = null;
		Connection connH2DB = null;
		String errorMsg = "";
		try {
			// The connections are opened before the input checks. Early returns still close them
			// in finally.
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			if(StringUtils.isNullOrEmpty(salesInfoJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			if(StringUtils.isNullOrEmpty(salesGoodsListJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
			// Only a null sales number is rejected. An empty one goes on to the query.
			if(null == salesInfo.getSalesNo()) {
				return JSON.toJSONString(JsonResultFactory.error("寄存单号为空！"));
			}
			GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(
					mySqlConn,
					GoodsSalesDeposit.class,
					"GoodsSalesDepositBySaleNo.query",
					new Object[]{ salesInfo.getSalesNo() });
			if(goodsSalesDeposit == null){
				return JSON.toJSONString(JsonResultFactory.error("未查询到寄存单据"));
			}else{
				// The sales order is looked up in local H2 first, then in MySQL by number and the
				// date taken from it, then in MySQL by number alone.
				GoodsSales goodsSales = DataBaseHelper.queryOne(
						connH2DB,
						GoodsSales.class,
						"goodsSalesBySalesNo.queryOne",
						new Object[]{ salesInfo.getSalesNo() });
				if(null == goodsSales) {
					String creatDate = CommonUtils.getSubstringDate(salesInfo.getSalesNo());
					if(!StringUtils.isNullOrEmpty(creatDate)){
						goodsSales = DataBaseHelper.queryOne(mySqlConn, 
																GoodsSales.class,
																"goodsSalesBySalesNoAndCreatDate.queryOne",
																new Object[]{ salesInfo.getSalesNo(),creatDate,creatDate });
					}
					if(goodsSales == null){
						goodsSales = DataBaseHelper.queryOne(
								mySqlConn,
								GoodsSales.class,
								"goodsSalesBySalesNo.queryOne",
								new Object[]{ salesInfo.getSalesNo() });
					} 
				}
				Long depositSettleCount = (Long) DataBaseHelper.queryOneColumn(
						mySqlConn, 
						"GoodsSalesDepositBySaleNo.queryDepositSettle",
						new Object[]{goodsSalesDeposit.getId()});
				//寄存单未结算且查不到对应的销售单
				if(depositSettleCount <= 0  && null == goodsSales) {
					Map<String, String> infoMap = new HashMap<String,String>();
					infoMap.put("code", "1111");
					infoMap.put("info", "寄存数据异常，不允许取货；原因：寄存订单未关联销售订单！");
					infoMap.put("success", "false");
					return JSON.toJSONString(JsonResultFactory.success("寄存数据异常，不允许取货；原因：寄存订单未关联销售订单！", infoMap));
				}else{
					Map<String,Object> map = new HashMap<>();
					map.put("salesNo", salesInfo.getSalesNo());
					return JSON.toJSONString(JsonResultFactory.success("提货成功", map));
				}
			}
		} catch (SQLException e) {
			errorMsg = e.getMessage();
			LOG.error("保存销售单据失败！", e);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
			} catch (SQLException e1) {
				LOG.error("数据库回滚失败！", e1);
			}
		} catch (Exception e) {
			errorMsg = e.getMessage();
			LOG.error("保存提货单据失败！", e);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
			} catch (SQLException e1) {
				LOG.error("数据库回滚失败！", e1);
			}
		} finally {
			try {
				DbUtils.close(mySqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(connH2DB);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		// This is reached only after one of the catch blocks above has run.
		return JSON.toJSONString(JsonResultFactory.error("保存提货单据失败:" + errorMsg));
	}
}
