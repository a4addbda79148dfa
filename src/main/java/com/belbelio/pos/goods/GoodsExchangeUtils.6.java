package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsExchangeUtils {
	private static Logger LOG = LogManager.getLogger(GoodsExchangeUtils.class);

	/** 查询单号定金状态，定金状态不为1时不可换货 */
	public static String getGoodsSalesDepositStatus(String salesNo) {
		Map<String, Object> map = new HashMap<>();
		Connection mysqlConn = null;
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class,
					"GoodsSalesDepositBySaleNo.query", new Object[] { salesNo });
			if (goodsSalesDeposit == null) {
				map.put("isFlage", true);
				return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
			}
			String depositReturnAndExchangeFuncOpernFlag = Global.getSystemParam(
					"pos.depositReturnAndExchangeFunc.isopen", "false");
			String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag",
					"false");
			if ("true".equals(depositReturnAndExchangeFuncOpernFlag)
					&& "true".equals(posDepositReturnAndExchangeFuncOpernFlag)) {
				map.put("isFlage", true);
				return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
			} else {
				if (null != goodsSalesDeposit && !"1".equals(goodsSalesDeposit.getSalesStatus())) {
					map.put("isFlage", false);
					return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
				}else {
					map.put("isFlage", true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			map.put("isFlage", true);
			return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
		} finally {
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
	}
	
	/** 批量查询单号定金状态，返回可换货的单号 */
	public static String getBatchGoodsSalesDepositStatus(String salesNoArr) {
		Set<String> salesNoSet = new HashSet<>();
		Connection mysqlConn = null;
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			if(StringUtils.isNullOrEmpty(salesNoArr)) {
				LOG.error("getBatchGoodsSalesDepositStatus salesNoArr is null ......");
				return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", JSON.toJSONString(salesNoSet)));
			}
			List<String> salesNoList = JSON.parseArray(salesNoArr, String.class);
			List<GoodsSalesDeposit> depositList = null;
			if(salesNoList != null && !salesNoList.isEmpty()) {
				String querySQL = DataBaseHelper.getSql("GoodsSalesDepositBySaleNo.queryBatch");
				querySQL=querySQL.replace("{0}", sqlPlaceholders(salesNoList.size()));
				depositList = DataBaseHelper.queryAllbySql(mysqlConn, GoodsSalesDeposit.class, querySQL, salesNoList.toArray());
			}
			// A null parse result throws here. The catch then returns the still-empty set.
			salesNoSet.addAll(salesNoList);
			if(depositList==null||depositList.size()==0) {
				return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", JSON.toJSONString(salesNoSet)));
			}
			String depositReturnAndExchangeFuncOpernFlag = Global.getSystemParam(
					"pos.depositReturnAndExchangeFunc.isopen", "false");
			String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag",
					"false");
			for (GoodsSalesDeposit deposit : depositList) {
				if (("true".equals(depositReturnAndExchangeFuncOpernFlag)
						&& "true".equals(posDepositReturnAndExchangeFuncOpernFlag)) || "1".equals(deposit.getSalesStatus())) {
					continue;
				}
				salesNoSet.remove(deposit.getSalesNo());
			}
		} catch (Exception e) {
			// On error, the numbers collected so far are still returned under a success message.
			LOG.error("查询销售单据失败：{}", e);
			return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", JSON.toJSONString(salesNoSet)));
		} finally {
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", JSON.toJSONString(salesNoSet)));
	}

	/** 根据定金状态设置销售单是否可换货
	 * @throws SQLException */
	public static void setGoodsSalesDepositStatus(List<GoodsSales> filterList, Connection mysqlConn) throws SQLException {
		if(null == filterList) {
			return;
		}
		String depositReturnAndExchangeFuncOpernFlag = Global
				.getSystemParam("pos.depositReturnAndExchangeFunc.isopen", "false");
		String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag", "false");
		
		String querySQL  = DataBaseHelper.getSql("goodsSalesDeposit.queryAllBySalesList");
		List<Object> salesNoParams = new ArrayList<Object>();
		List<GoodsSalesDeposit> goodsSalesDepositList  = new ArrayList<GoodsSalesDeposit>();
		for (GoodsSales salesItem : filterList) {
			salesItem.setFlage(false);
			if (("1".equals(salesItem.getSalesType())
					||"0".equals(salesItem.getSalesType()))
					&& ("POS".equals(salesItem.getSalesChannelId())
							||"DEPOSIT".equals(salesItem.getSalesChannelId())
							||"O2O".equals(salesItem.getSalesChannelId()))
					&& "OK".equals(salesItem.getSalesFlag())
					&& !"badgoods".equals(salesItem.getExField1())
					&& !"DKQ".equals(salesItem.getExField1())) {
				if("POS".equals(salesItem.getSalesChannelId())
						||"DEPOSIT".equals(salesItem.getSalesChannelId())) {
					
					salesNoParams.add(salesItem.getSalesNo());
				}
				salesItem.setFlage(true);
			}
		}
		// sqlPlaceholders(0) returns "", so the IN list must not be built for an empty batch.
		if(!salesNoParams.isEmpty()) {
			querySQL = querySQL.replace("{0}", sqlPlaceholders(salesNoParams.size()));
			goodsSalesDepositList = DataBaseHelper.queryAllbySql(mysqlConn, GoodsSalesDeposit.class, querySQL, salesNoParams.toArray());
		}
		if(null != goodsSalesDepositList) {
			for(GoodsSales salesItem : filterList) {
				for(GoodsSalesDeposit deposit :  goodsSalesDepositList) {
					// 全局配置或门店配置未开启定金退换货，且定金状态不为1时，不可换货
					if(salesItem.getSalesNo().equals(deposit.getId()) 
							&& ("false".equals(depositReturnAndExchangeFuncOpernFlag)||"false".equals(posDepositReturnAndExchangeFuncOpernFlag))
							&& !"1".equals(deposit.getSalesStatus())) {
						salesItem.setFlage(false);
					}
				}
			}
		}
	}
	
	/** 查询可换货的销售单据 */
	public static String queryGoodsSalesExchangeInfo(boolean showCurrentMachine, String officeId, String salesNo,
			String msCondition, String beginTime, String endTime) {
		Connection conn = null;
		Connection connmysql =null;
		String msAll = "";
		try {

			String retMsg = Global.checkMachineDate();
			if (!"true".equals(retMsg)) {
				return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
			}

			conn = DataBaseHelper.getLocalH2DBConn();

			if (msCondition == null || msCondition.equals("")) {
				msAll = "ALL";
			}
			// A null or negative limit becomes 150. A limit of 0 makes a date-range search return
			// an empty list.
			Integer dateSelectLimit = getExchangeCountLimit();
			if (null == dateSelectLimit || dateSelectLimit < 0) {
				dateSelectLimit = 150;
			}
			boolean dateSelectFlag = false;
			List<GoodsSales> goodsSalesList = null;
			if(!showCurrentMachine) {
				// conn is reassigned next, so the H2 connection must be closed here or it is never
				// closed.
				DbUtils.close(conn);
				conn = DataBaseHelper.getMysqlConn();
				connmysql=conn;
				if (salesNo != null && !salesNo.equals("")) {
					String minDate = getExchangeMinTime();
					String minDateAll = "";
					// With no minimum exchange time configured, "ALL" is passed and the current
					// time fills the date parameter.
					if (StringUtils.isNullOrEmpty(minDate)) {
						minDateAll = "ALL";
						minDate = Global.getCurDateTime();
					}
					goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
							"goodsSalesExchangeRemoteBySalesNo.queryMysql", new Object[] { salesNo, officeId, minDateAll, minDate });
				} else if (msCondition != null && !msCondition.equals("")) {
					String minDate = getExchangeMinTime();
					String minDateAll = "";
					if (StringUtils.isNullOrEmpty(minDate)) {
						minDateAll = "ALL";
						minDate = Global.getCurDateTime();
					}
					goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
							"goodsSalesExchangeRemoteByMember.queryMysql", new Object[] { msCondition, msCondition, msAll, officeId, minDateAll, minDate });
				} else {
					dateSelectFlag = true;
					// The remote query applies the limit in SQL. The local query at 243 fetches
					// everything and is trimmed at 302.
					if(dateSelectLimit>0) {
						String depositReturnAndExchangeFuncOpernFlag = Global .getSystemParam("pos.depositReturnAndExchangeFunc.isopen", "false");
						String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag", "false");
						if ("true".equals(depositReturnAndExchangeFuncOpernFlag) && "true".equals(posDepositReturnAndExchangeFuncOpernFlag)) {
							goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class, "goodsSalesExchangeRemote.queryMysql",
									new Object[] { officeId, beginTime, endTime, beginTime, endTime,dateSelectLimit });
						}else {
							goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class, "goodsSalesExchangeRemoteFilterDeposit.queryMysql",
									new Object[] { officeId, beginTime, endTime, beginTime, endTime,dateSelectLimit });
						}
					}else {
						goodsSalesList=new ArrayList<GoodsSales>();
					}
					
				}
			}else {
				if (salesNo != null && !salesNo.equals("")) {
					String minDate = getExchangeMinTime();
					String minDateAll = "";
					if (StringUtils.isNullOrEmpty(minDate)) {
						minDateAll = "ALL";
						minDate = Global.getCurDateTime();
					}
					goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
							"goodsSalesExchangeBySalesNo.query", new Object[] { salesNo, officeId, minDateAll, minDate });
				} else if (msCondition != null && !msCondition.equals("")) {
					String minDate = getExchangeMinTime();
					String minDateAll = "";
					if (StringUtils.isNullOrEmpty(minDate)) {
						minDateAll = "ALL";
						minDate = Global.getCurDateTime();
					}
					goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class,
							"goodsSalesExchangeByMember.query", new Object[] { msCondition, msCondition, msAll, officeId, minDateAll, minDate });
				} else {
					dateSelectFlag = true;
					if(dateSelectLimit>0) {
						goodsSalesList = DataBaseHelper.queryAll(conn, GoodsSales.class, "goodsSalesExchange.query",
								new Object[] { officeId, beginTime, endTime, beginTime, endTime });
					}else {
						goodsSalesList=new ArrayList<GoodsSales>();
					}
					
				}
				// Only when online: member fields and salesFlag from MySQL overwrite the local
				// values, and then only "OK" sales are kept. Offline, local rows pass through
				// unfiltered.
				if(Global.networkCheck() && CommonUtils.isNotEmptyForList(goodsSalesList)) {
					if(connmysql==null) {
						connmysql = DataBaseHelper.getMysqlConn();
					}
					Object[] salesIds = goodsSalesList.stream().map(GoodsSales::getId).toArray();
					if(salesIds.length > 0) {
						String goodssalesAndMemberInfoSql  = DataBaseHelper.getSql("goodsSalesAndMemberInfo.query");
						goodssalesAndMemberInfoSql = goodssalesAndMemberInfoSql.replace("{0}", sqlPlaceholders(salesIds.length));
						List<GoodsSales> goodssalesAndMemberInfoList = DataBaseHelper.queryAll(connmysql, GoodsSales.class, goodssalesAndMemberInfoSql, salesIds);
						for (GoodsSales memberInfoList : goodssalesAndMemberInfoList) {
							for (GoodsSales oldMemberInfoList : goodsSalesList) {
								if(memberInfoList.getId().equals(oldMemberInfoList.getId())) {
									oldMemberInfoList.setMemberNo(memberInfoList.getMemberNo());
									oldMemberInfoList.setMsName(memberInfoList.getMsName());
									oldMemberInfoList.setMsMobile(memberInfoList.getMsMobile());
									oldMemberInfoList.setSalesFlag(memberInfoList.getSalesFlag());
									oldMemberInfoList.setExField1(memberInfoList.getExField1());
									oldMemberInfoList.setExField12(memberInfoList.getExField12());
									// Ids are treated as unique, so only the first local match is
									// updated.
									break;
								}
							}
						}
						
					}
					
					goodsSalesList = goodsSalesList.stream().filter(v ->"OK".equals(v.getSalesFlag())).collect(Collectors.toList());
				}
				
				if(Global.networkCheck() && CommonUtils.isNotEmptyForList(goodsSalesList)) {
					String depositReturnAndExchangeFuncOpernFlag = Global.getSystemParam("pos.depositReturnAndExchangeFunc.isopen", "false");
					String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag", "false");
					// Sales whose deposit status is not "1" are dropped unless both switches are
					// "true".
					if (!"true".equals(depositReturnAndExchangeFuncOpernFlag) || !"true".equals(posDepositReturnAndExchangeFuncOpernFlag)) {
						if(connmysql==null) {
							connmysql = DataBaseHelper.getMysqlConn();
						}
						Object[] salesNoS=goodsSalesList.stream().map(GoodsSales::getSalesNo).toArray();
						List<GoodsSalesDeposit> depositList = null;
						if(salesNoS.length > 0) {
							String querySQL = DataBaseHelper.getSql("GoodsSalesDepositBySaleNo.queryBatch");
							querySQL=querySQL.replace("{0}", sqlPlaceholders(salesNoS.length));
							depositList = DataBaseHelper.queryAllbySql(connmysql, GoodsSalesDeposit.class, querySQL, salesNoS);
						}
						if(CommonUtils.isNotEmptyForList(depositList)) {
							List<String> depositSalesNoList = depositList.stream().filter(v ->!"1".equals(v.getSalesStatus())).map(GoodsSalesDeposit::getSalesNo).collect(Collectors.toList());
							if(CommonUtils.isNotEmptyForList(depositSalesNoList)) {
								goodsSalesList = goodsSalesList.stream().filter(v ->!depositSalesNoList.contains(v.getSalesNo())).collect(Collectors.toList());
							}
						}

						
					}
				}
				// Keeps the first dateSelectLimit rows in query order. For example, with limit 150
				// and 200 rows, rows 1 to 150 remain.
				if( CommonUtils.isNotEmptyForList(goodsSalesList) &&goodsSalesList.size()>dateSelectLimit) {
					List<GoodsSales> newGoodsSalesList=new ArrayList<GoodsSales>();
					int count=0;
					for (GoodsSales goodsSales : goodsSalesList) {
						count++;
						newGoodsSalesList.add(goodsSales);
						if(count>=dateSelectLimit) {
							break;
						}
					}
					goodsSalesList=newGoodsSalesList;
				}
				
			}
				
			
			Map<String, Object> map = new HashMap<String, Object>();

			String userType = null;
			if (Global.getContext("currentUser") != null) {

				User user = (User) Global.getContext("currentUser");
				userType = user.getUserType();
			}
			
			// Users of type "6" see only part of each day's sales, chosen by realPay against the
			// day's total times percent (default 0.2).
			if ("6".equals(userType) && CommonUtils.isNotEmptyForList(goodsSalesList)) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String percentString = Global.getPosConfigEnv("arm-pos.patrol", "arm-pos.patrol.percent", "0.2");
				double percent = Double.parseDouble(percentString);
				Map<String, List<GoodsSales>> dataMap = new HashMap<>();
				Map<String, Long> totalRealPayMap = new HashMap<>();
				
				List<GoodsSales> filterList = new ArrayList<>();
				for (GoodsSales item : goodsSalesList) {
					// Groups the sales by calendar day and sums realPay per day.
					String saleDate = format.format(item.getSalesDate());
					List<GoodsSales> salesList = dataMap.get(saleDate);
					if (null == salesList || salesList.isEmpty()) {
						salesList = new ArrayList<>();
						dataMap.put(saleDate, salesList);
					}
					salesList.add(item);
					
					Long realPay = totalRealPayMap.get(saleDate);
					if (null == realPay) {
						realPay = item.getRealPay();
					} else {
						realPay = realPay + item.getRealPay();
					}
					totalRealPayMap.put(saleDate, realPay);
				}
				
				// Days are appended to filterList in the order sortMapByKey returns.
				Map<String, List<GoodsSales>>  sortMap = GoodsBaseUtils.sortMapByKey(dataMap);
				if (null != sortMap && !sortMap.isEmpty()) {
					for (Map.Entry<String, List<GoodsSales>> entry : sortMap.entrySet()) {
						List<GoodsSales> dateSalesList = entry.getValue();
						Long dayTotalRealPay = totalRealPayMap.get(entry.getKey());
						// This reverses the list held in dataMap, so each day is walked from its
						// last row backwards.
						Collections.reverse(dateSalesList);

						List<GoodsSales> dateFilteList = new ArrayList<>();
						Double price = new Double(0);
						// Takes rows while the running sum stays at or below the day's total times
						// percent. The row that crosses the threshold is excluded. For example,
						// with a day total of 1000 and percent 0.2 the threshold is 200; payments
						// of 80, 90 and 50 give sums of 80, 170 and 220, so two rows are kept.
						for (GoodsSales sales : dateSalesList) {
							if (price <= dayTotalRealPay * percent) {
								price += sales.getRealPay();
							} else {
								break;
							}
							if (price <= dayTotalRealPay * percent) {
								dateFilteList.add(sales);
							} else {
								break;
							}
						}
						
						// Restores the day's original row order before appending.
						Collections.reverse(dateFilteList);
						filterList.addAll(dateFilteList);
					}
				}
				map.put("goodssales", filterList);
				// The tip appears once the list has reached the limit, not only when it exceeds
				// it.
				if (dateSelectFlag && dateSelectLimit>0 && dateSelectLimit<=filterList.size()) {
					map.put("tips", "满足条件的单据数量超过" + dateSelectLimit + "条，只显示最近时间的" + dateSelectLimit + "条，如有需要请调整查询时间间隔，再次查询。");
				}
			}else {
				map.put("goodssales", goodsSalesList);
				if (dateSelectFlag && dateSelectLimit>0 && dateSelectLimit<=goodsSalesList.size()) {
					map.put("tips", "满足条件的单据数量超过" + dateSelectLimit + "条，只显示最近时间的" + dateSelectLimit + "条，如有需要请调整查询时间间隔，再次查询。");
				}
			}
			return JSON.toJSONString(JsonResultFactory.success("查询可换货销售单据成功", map));

		} catch (SQLException e) {
			LOG.error("查询可换货销售单据失败：", e);

			return JSON.toJSONString(JsonResultFactory.error("查询可换货销售单据失败"));
		} finally {
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(connmysql);
		}
	}

	/** 生成指定数量的SQL参数占位符，以逗号分隔 */
	private static String sqlPlaceholders(int count) {
		// For example, a count of 3 gives "?,?,?".
		return String.join(",", Collections.nCopies(count, "?"));
	}

	
}
