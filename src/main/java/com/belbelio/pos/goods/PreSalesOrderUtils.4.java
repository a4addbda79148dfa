package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.entity.PreSalesOrderDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsTicketPojo;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class PreSalesOrderUtils {
	private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);



	/**
	 * 获取处理包商品之后的商品详情列表
	 *
	 * @param mysqlConn              数据库连接
	 * @param preSalesOrderDetailList 商品详情列表
	 * @param salesId                订单号
	 * @return 包商名称处理后的商品详情列表
	 */
	private static List<PreSalesOrderDetail> convertOrderDetailGoodsPackageName(Connection mysqlConn, List<PreSalesOrderDetail> preSalesOrderDetailList, String salesId) {
		// isConn is true only when the caller passed no connection. In that case this method opens
		// its own connection and closes it in finally. A connection the caller supplies is left
		// open.
		boolean isConn = (mysqlConn == null);
		try {
			if (null != preSalesOrderDetailList && !preSalesOrderDetailList.isEmpty()) {
				// The joined ids only show whether any detail has a package id (ExField8). If none
				// does, no query is made and the list comes back untouched.
				String packageIds = preSalesOrderDetailList.stream().filter(s -> !StringUtils.isNullOrEmpty(s.getExField8())).map(s -> s.getExField8()).distinct().collect(Collectors.joining(","));

				if (!StringUtils.isNullOrEmpty(packageIds)) {
					if (isConn) {
						mysqlConn = DataBaseHelper.getMysqlConn();
					}
					List<GoodsPackage> goodsPackageList = null;

					// The date is derived from salesId. Without one, the lookup goes straight to
					// the query that is not date-bound.
					String dateString = CommonUtils.getSubstringDate(salesId);
					boolean isSelectSum = false;
					if (StringUtils.isNullOrEmpty(dateString)) {
						//查询所有表
						isSelectSum = true;
					} else {
						//连表查询包商品信息
						goodsPackageList = DataBaseHelper.queryAll(mysqlConn, GoodsPackage.class, "goodsPackage.preSales.queryList.mysql", salesId, dateString, dateString);
						// If the dated query returns nothing, the lookup falls back to the query
						// that takes salesId only.
						if (null == goodsPackageList || goodsPackageList.isEmpty()) {
							isSelectSum = true;
						}
					}

					if (isSelectSum) {
						//查询包商品信息
						goodsPackageList = DataBaseHelper.queryAll(mysqlConn, GoodsPackage.class, "goodsPackage.preSales.queryList", salesId);

					}


					if (null != goodsPackageList && !goodsPackageList.isEmpty()) {
						// toMap throws if two packages share an id or a name is null. The generic
						// catch then logs it, and no detail is renamed.
						Map<String, String> goodsPackageMap = goodsPackageList.stream().collect(Collectors.toMap(GoodsPackage::getId, s -> s.getName()));

						if (null != goodsPackageMap && !goodsPackageMap.isEmpty()) {
							for (PreSalesOrderDetail goodsSalesDetail : preSalesOrderDetailList) {
								if (null != goodsSalesDetail && !StringUtils.isNullOrEmpty(goodsSalesDetail.getExField8())) {
									String packageName = goodsPackageMap.get(goodsSalesDetail.getExField8());
									if (!StringUtils.isNullOrEmpty(packageName) && !StringUtils.isNullOrEmpty(goodsSalesDetail.getGoodsName())) {
										// This guard keeps the short name from being prefixed
										// twice. For example, package "A" and goods "Tea" give
										// "[A]-Tea", and "[A]-Tea" is kept as is.
										if (!goodsSalesDetail.getGoodsName().startsWith("[" + packageName + "]-")) {
											goodsSalesDetail.setGoodsName("[" + packageName + "]-" + goodsSalesDetail.getGoodsName());
										}
										if (!StringUtils.isNullOrEmpty(goodsSalesDetail.getGoodsFullName())) {
											goodsSalesDetail.setGoodsFullName("[" + packageName + "]-" + goodsSalesDetail.getGoodsFullName());
										}
									}
								}
							}
						}
					}
				}

			}

		} catch (SQLException e) {
			LOG.error("查询包商品信息失败：", e);
		} catch (Exception e) {
			LOG.error("查询包商品信息失败：", e);
		} finally {
			try {
				if (isConn && null != mysqlConn) {
					DbUtils.close(mysqlConn);
				}
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}

		// The same list instance is returned, changed in place. After a failure it is returned as
		// it stood.
		return preSalesOrderDetailList;
	}

	 /**取消等待支付的单据*/
	public static String cancelPreSalesOrderNoPay(String salesId){
		Connection myqldbConn = null;
		Connection connH2DB = null;
		try{

			// The network is checked before any connection is opened, so an offline POS touches
			// neither database.
			if(!Global.networkCheck()){
				return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能取消订单！"));
			}
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			myqldbConn = DataBaseHelper.getMysqlConn();
			String salesDepartId = ((User)Global.getContext("currentUser")).getOfficeId();
			String machineCode = Global.getMachineId();
			if(myqldbConn==null){
				return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
			}
			User currentUser = (User)Global.getContext("currentUser");

			//只能取消自己门店POS的预售订单
			PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(myqldbConn,PreSalesOrder.class,"preSalesOrderById.query",salesId,salesDepartId,machineCode,machineCode);
			if(preSalesOrder==null){
				return JSON.toJSONString(JsonResultFactory.error("非本机预售的单据无法取消"));
			}
			// Only unpaid orders (payStatus "0") of sales type "0" or "1" can be cancelled. A null
			// status or type throws here and ends in the generic failure result.
			if(!(preSalesOrder.getPayStatus().equals("0") && (preSalesOrder.getSalesType().equals("0") || preSalesOrder.getSalesType().equals("1")))){
				return JSON.toJSONString(JsonResultFactory.error("销售单据状态错误"));
			}
			List<PreSalesOrderDetail> preSalesOrderDetailList = DataBaseHelper.queryAll(myqldbConn,PreSalesOrderDetail.class,"preSalesOrderDetailsBySalesId.query",salesId);
			if(CollectionUtils.isEmpty(preSalesOrderDetailList)){
				return JSON.toJSONString(JsonResultFactory.error("非本机预售的单据无法取消！"));
			}

			String curDateTime = Global.getCurDateTime();
			DataBaseHelper.update(myqldbConn,"preSalesOrder.del",currentUser.getId(),curDateTime, salesId);
			DataBaseHelper.update(myqldbConn,"preSalesOrderDetail.del",currentUser.getId(),curDateTime,salesId);
			// This is the only step run on the local H2 database. Every other deletion goes to
			// MySQL.
			DataBaseHelper.update(connH2DB,"goodsSalesPay.del",currentUser.getId(),curDateTime,salesId);
			DataBaseHelper.update(myqldbConn,"preSalesOrderPayDetail.delete",currentUser.getId(),curDateTime,salesId);
			DataBaseHelper.update(myqldbConn,"preSalesOrderPromotion.del",currentUser.getId(),curDateTime,salesId);
			DataBaseHelper.update(myqldbConn,"preSalesOrderPromotionRels.del",currentUser.getId(),curDateTime,salesId);
			DataBaseHelper.update(myqldbConn,"preSalesOrderPayInformation.delete",currentUser.getId(),curDateTime,salesId);
			Long serviceCount = (Long) DataBaseHelper.queryOneColumn(myqldbConn, "receivePaymentPayDetail.count", salesId);
			if(serviceCount>0){
				//删除收款支付明细
				DataBaseHelper.update(myqldbConn,"receivePaymentPayDetail.delBySalesId",currentUser.getId(),curDateTime,salesId);
			}
			Long pickCount = (Long) DataBaseHelper.queryOneColumn(myqldbConn, "preSalesOrderPick.selectCount", salesId);
			if(pickCount > 0){
				//提货单相关信息删除
				DataBaseHelper.update(myqldbConn, "preSalesOrderPick.del", currentUser.getId(), curDateTime,salesId);
				DataBaseHelper.update(myqldbConn, "preSalesOrderPickDetail.del", currentUser.getId(), curDateTime,salesId);
			}

			// Nothing is committed until every update has run. An exception before this point
			// rolls back both connections in the catch.
			myqldbConn.commit();
			connH2DB.commit();
			return  JSON.toJSONString(JsonResultFactory.success("取消待支付的单据成功"));
		}catch (Exception e){
            try {
                if (null != myqldbConn) {
                    myqldbConn.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            try {
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
			LOG.error("取消待支付的单据失败",e);
			return  JSON.toJSONString(JsonResultFactory.error("取消待支付的单据失败"));
		}finally{
            try {
                DbUtils.close(myqldbConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
		}
	}

	/**
	 * Success is returned when the order is not found or belongs to this machine. An empty or
	 * different machine id is an error. checkType "cancel" picks the cancel message, and any other
	 * value picks the re-pay message.
	 */
	public static String checkSamePosPreSalesOrder(String salesNo, String checkType) {
		Connection connMysql = null;
		try {
			if (StringUtils.isNullOrEmpty(salesNo)) {
				LOG.error("单据号为空，无法查询数据");
				return JSON.toJSONString(JsonResultFactory.error("单据号为空，无法检查预售订单数据"));
			}

			connMysql = DataBaseHelper.getMysqlConn();
			PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(connMysql, PreSalesOrder.class, "preSalesOrderBySalesID.queryOne", salesNo);
			if (null != preSalesOrder && (StringUtils.isNullOrEmpty(preSalesOrder.getMachineId()) || !Global.getMachineId().equals(preSalesOrder.getMachineId()))) {
				if ("cancel".equals(checkType)) {
					return JSON.toJSONString(JsonResultFactory.error("不是当前POS机的预售订单，请去[" + preSalesOrder.getMachineId() + "]POS机操作取消"));
				} else {
					return JSON.toJSONString(JsonResultFactory.error("不是当前POS机的预售订单，请去[" + preSalesOrder.getMachineId() + "]POS机操作重新支付"));
				}
			}


		} catch (Exception e) {
			LOG.error("检查预售订单数据失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("检查预售订单数据失败"));
		} finally {
			DataBaseHelper.closeWithoutException(connMysql);
		}

		return JSON.toJSONString(JsonResultFactory.success("检查预售订单数据成功"));
	}

	/***
	 * 查询预售活动列表
	 */
	public static String queryPreActivityListAll(String activityType){
		Connection connmysql = null;
		if (!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
		}
		try {
			// The value is wrapped for a LIKE match. A null activityType becomes "%null%".
			activityType = "%"+activityType+"%";
			connmysql = DataBaseHelper.getMysqlConn();
			List<PreSalesActivity> preActivityList = DataBaseHelper.queryAll(connmysql, PreSalesActivity.class, "preSalesActivity.queryHalfYear", activityType);
			Map<String, Object> map = new HashMap<>();
			map.put("preActivityListAll",preActivityList);
			return JSON.toJSONString(JsonResultFactory.success("查询预售活动成功",map));
		}  catch (SQLException e) {
			LOG.error("查询预售活动失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询预售活动失败"));
		}finally {
			DataBaseHelper.closeWithoutException(connmysql);
		}
	}

	/**
	 * Loads the order and its details from MySQL, attaches coupon shares to each detail, then
	 * hands both as JSON to the overload that takes connections.
	 */
	public static String preActivityBatchSalesOrDeposit(String tranId, String preSalesId) {
		String errorMsg = "";
		Connection connH2DB = null;
		Connection mySqlConn = null;
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			//查询预售订单信息表
			GoodsSales salesInfo = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "preSalesOrderBySalesID.queryOne", preSalesId);
			if (salesInfo == null) {
				return JSON.toJSONString(JsonResultFactory.error("没有查询到该预售单信息：" + preSalesId));
			}

			//查询预售订单商品表数据
			List<GoodsSalesDetail> salesGoodsList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "preSalesOrderDetailsBySalesId.query", preSalesId);
			if (CommonUtils.isEmptyForList(salesGoodsList)) {
				return JSON.toJSONString(JsonResultFactory.error("预售单商品信息丢失。"));
			}
			// Only details with a ticket id are kept, so the equals call below never meets a null
			// ticket id on the detail side.
			List<GoodsSalesDetail> ticketList = salesGoodsList.stream().filter(it -> it.getTicketId() != null).collect(Collectors.toList());
			//查询优惠券信息
			List<GoodsTicketPojo> ticketPojoList = DataBaseHelper.queryAll(mySqlConn, GoodsTicketPojo.class, "query.preSales.goodsTicketShareMoney", salesInfo.getId());
			if (CommonUtils.isNotEmptyForList(ticketPojoList)) {
				if (CommonUtils.isNotEmptyForList(ticketList)) {
					ticketPojoList.forEach(it -> {
						// 999 is the sort key for coupons with no matching detail line. A match
						// overwrites it with that line's ExField19 and takes the line's goods
						// name.
						it.setExField19(999);
						GoodsSalesDetail salesDetail = ticketList.stream().filter(item -> item.getTicketId().equals(it.getTicketId())).findFirst().orElse(null);
						if (null != salesDetail) {
							it.setExField19(salesDetail.getExField19());
							it.setTicketName(salesDetail.getGoodsName());
						}
					});
				}
				// Coupons are grouped by goodsDetailId. Each group keeps the ascending ExField19
				// order from the sort.
				Map<String, List<GoodsTicketPojo>> listMap =
						ticketPojoList.stream().sorted(Comparator.comparingInt(GoodsTicketPojo::getExField19)).collect(Collectors.groupingBy(GoodsTicketPojo::getGoodsDetailId, Collectors.toList()));
				// A detail with no coupons gets null, not an empty list.
				salesGoodsList.forEach(it -> it.setTicketPojoList(listMap.get(it.getId())));
			}

			for (GoodsSalesDetail goodsSalesDetail : salesGoodsList) {
				// The depositing number starts equal to the deposit number for every line.
				goodsSalesDetail.setDepositingNumber(goodsSalesDetail.getDepositNumber());
			}

			String salesInfoJson = JSON.toJSONString(salesInfo);
			String salesGoodsListJson = JSON.toJSONString(salesGoodsList);

			// Connections opened here are passed on. The finally below closes them whatever the
			// overload does.
			return preActivitySalesOrDeposit(tranId, connH2DB, mySqlConn, salesInfoJson, salesGoodsListJson);
		} catch (Exception e1) {
			LOG.fatal("寄存购买商品失败:", e1);
			errorMsg = e1.getMessage();
			LOG.error("保存销售单据失败！", e1);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e) {
				LOG.error("数据库回滚失败！", e);
			}
		}finally {
			// This flag is set on every exit, including success and the early error returns.
			Global.MEMBER_FLUSH = true;
			DataBaseHelper.closeWithoutException(mySqlConn);
			DataBaseHelper.closeWithoutException(connH2DB);
		}
		return JSON.toJSONString(JsonResultFactory.error("保存销售单据失败:" + errorMsg));
	}

	/***预售活动销售单据处理、寄存预售商品*/
	public static String preActivitySalesOrDeposit(String tranId, String salesInfoJson, String salesGoodsListJson) {
		String errorMsg = "";
		Connection connH2DB = null;
		Connection mySqlConn = null;
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			// This method owns both connections. It rolls them back on an exception and always
			// closes them.
			return preActivitySalesOrDeposit(tranId, connH2DB, mySqlConn, salesInfoJson, salesGoodsListJson);
		} catch (Exception e1) {
			LOG.fatal("寄存购买商品失败:", e1);
			errorMsg = e1.getMessage();
			LOG.error("保存销售单据失败！", e1);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e) {
				LOG.error("数据库回滚失败！", e);
			}
		} finally {
			Global.MEMBER_FLUSH = true;
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}

		return JSON.toJSONString(JsonResultFactory.error("保存销售单据失败:" + errorMsg));
	}
}
