package com.belbelio.pos.exchange;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exchange.entity.GoodsSalesRefundExchange;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsShiftCycleAllPayAmount;
import com.belbelio.pos.msmember.MsMemberDef;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesRefundExchangeUtils {

	private static Logger LOG = LogManager.getLogger(GoodsSalesRefundExchangeUtils.class);

	public static final String MEMBERPAY = "memberpay";
	public static final String MEMBERCREDIT = "membercredit";
	public static final String CASH = "cash";
	public static final String CARDPAY = "card_pay";
	public static final String STATICCODEPAY = "static_code_pay";
	public static final String EXCHANGE_PAY = "exchange_pay";
	public static final String SELF_PAY = "self_pay";


	/**
	 * Searches refund/exchange records on this machine's local H2 database or on the remote MySQL
	 * database, depending on showCurrentMachine, and returns the page as a JSON result.
	 */
	public static String queryGoodsSalesRefundExchangeList(String officeId, String exchangeNo, String oriSalesNo,
			String mobile, String goodsCondtion, String beginTime, String endTime, int pageNo, int pageSize,
			String showGoodsSalesStatusBtn, String showCurrentMachine) {
		Connection conn = null;
		Connection connmysql = null;
		String exchangeNoAll = "";
		String oriSalesNoAll = "";
		String goodsAll = "";
		String mobileAll = "";
		try {
			// The check returns the string "true" on success; any other value is a message that
			// goes back to the caller unchanged.
			String retMsg = Global.checkMachineDate();
			if (!"true".equals(retMsg)) {
				return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
			}
			// An empty filter sets its companion flag to "ALL" so the query can skip that
			// condition. A non-empty filter is wrapped for LIKE, so "123" becomes "%123%".
			if (null != exchangeNo && !exchangeNo.equals("")) {
				exchangeNo = "%" + exchangeNo + "%";
			} else {
				exchangeNoAll = "ALL";
			}
			if (null != oriSalesNo && !oriSalesNo.equals("")) {
				oriSalesNo = "%" + oriSalesNo + "%";
			} else {
				oriSalesNoAll = "ALL";
			}
			// The mobile number is passed as given and is never wrapped in "%".
			if (null == mobile || mobile.equals("")) {
				mobileAll = "ALL";
			}
			if (null != goodsCondtion && !goodsCondtion.equals("")) {
				goodsCondtion = "%" + goodsCondtion + "%";
			} else {
				goodsAll = "ALL";
			}
			// A "false" value maps to status "0" and "ALL" maps to "ALL". Any other value,
			// including null, maps to "1".
			String exchangeStatus = "1";
			if ("false".equals(showGoodsSalesStatusBtn)) {
				exchangeStatus = "0";
			} else if ("ALL".equals(showGoodsSalesStatusBtn)) {
				exchangeStatus = "ALL";
			}
			List<GoodsSalesRefundExchange> goodsSalesList = new ArrayList<>();
			if ("true".equals(showCurrentMachine)) {
				// 1. 查询本机退换货记录
				conn = DataBaseHelper.getLocalH2DBConn();
				// Arguments bind by position, so the repeated values must keep this exact order
				// and count. The goods filter fills seven slots, split by two goodsAll flags.
				if (null != goodsCondtion && !goodsCondtion.equals("")) {
					goodsSalesList = DataBaseHelper.findPage(conn, GoodsSalesRefundExchange.class,
							"goodsSalesRefundExchange.queryExchangeGoods", pageNo, pageSize, officeId, exchangeNo,
							exchangeNoAll, oriSalesNo, oriSalesNoAll, mobile, mobileAll, exchangeStatus, exchangeStatus,
							goodsCondtion, goodsCondtion, goodsCondtion, goodsAll, goodsCondtion, goodsCondtion,
							goodsCondtion, goodsAll, beginTime, endTime);
				} else {
					goodsSalesList = DataBaseHelper.findPage(conn, GoodsSalesRefundExchange.class,
							"goodsSalesRefundExchange.queryList", pageNo, pageSize, officeId, exchangeNo, exchangeNoAll,
							oriSalesNo, oriSalesNoAll, mobile, mobileAll, exchangeStatus, exchangeStatus, beginTime,
							endTime);
				}
			} else {
				// 1. 查询远程退换货记录
				connmysql = DataBaseHelper.getMysqlConn();
				if (null != goodsCondtion && !goodsCondtion.equals("")) {
					goodsSalesList = DataBaseHelper.findPage(connmysql, GoodsSalesRefundExchange.class,
							"goodsSalesRefundExchange.queryExchangeGoods", pageNo, pageSize, officeId, exchangeNo,
							exchangeNoAll, oriSalesNo, oriSalesNoAll, mobile, mobileAll, exchangeStatus, exchangeStatus,
							goodsCondtion, goodsCondtion, goodsCondtion, goodsAll, goodsCondtion, goodsCondtion,
							goodsCondtion, goodsAll, beginTime, endTime);
				} else {
					goodsSalesList = DataBaseHelper.findPage(connmysql, GoodsSalesRefundExchange.class,
							"goodsSalesRefundExchange.queryList", pageNo, pageSize, officeId, exchangeNo, exchangeNoAll,
							oriSalesNo, oriSalesNoAll, mobile, mobileAll, exchangeStatus, exchangeStatus, beginTime,
							endTime);
				}
			}
			// Only records whose machine id equals this machine's id are marked currentPos "1";
			// all others get "0".
			if (CommonUtils.isNotEmptyForList(goodsSalesList)) {
				for (GoodsSalesRefundExchange v : goodsSalesList) {
					v.setCurrentPos("0");
					if (v.getMachineId().equals(Global.getMachineId())) {
						v.setCurrentPos("1");
					}
				}
				// 根据会员ID获取会员编号、姓名及手机号
				String memberIds = goodsSalesList.stream()
						.filter(v -> !StringUtils.isNullOrEmpty(v.getMemberId()))
						.filter(v -> StringUtils.isNullOrEmpty(v.getMemberMobile()))
						.map(e -> "'".concat(e.getMemberId()).concat("'"))
						.collect(Collectors.joining(","));
				// Member details are filled in only when the network check passes and some records
				// have a member id but no mobile. Otherwise the records keep whatever member data
				// the query returned. Ids are quoted and comma-joined, so ids a and b become
				// 'a','b'.
				if (Global.networkCheck() && !StringUtils.isNullOrEmpty(memberIds)) {
					// This reuses the remote connection if the remote branch already opened one.
					if (null == connmysql) {
						connmysql = DataBaseHelper.getMysqlConn();
					}
					String memberInfoSql = DataBaseHelper.getSql("memberByIds.query");
					// The id list is spliced into the SQL text at {0} rather than bound as a
					// parameter.
					memberInfoSql = memberInfoSql.replace("{0}", memberIds);
					List<MsMemberDef> memberInfoList = DataBaseHelper.queryAll(connmysql, MsMemberDef.class,
							memberInfoSql, new Object[0]);
					for (MsMemberDef memberDef : memberInfoList) {
						// One member can match several records, so every record is checked against
						// every member.
						for (GoodsSalesRefundExchange exchange : goodsSalesList) {
							if(!StringUtils.isNullOrEmpty(exchange.getMemberId()) 
									&& memberDef.getId().equals(exchange.getMemberId())) {
								exchange.setMemberNo(memberDef.getNo());
								exchange.setMemberName(memberDef.getName());
								exchange.setMemberMobile(memberDef.getMobile());
							}
						}
					}
				}
			}
			Map<String, Object> map = new HashMap<>();
			map.put("goodsSalesList", goodsSalesList);
			return JSON.toJSONString(JsonResultFactory.success("查询退换货记录成功", map));
		} catch (SQLException e) {
			LOG.error("查询退换货记录失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询退换货记录失败"));
		} finally {
			// Either connection may still be null here, depending on the branch taken.
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(connmysql);
		}
	}


	/**
	 * 
	 * @param exchangeNo  商品退换货记录Id
	 */
	public static String queryGoodsSalesRefundExchangeDetailList(String exchangeNo) {
		// Each lookup tries the local H2 database first and falls back to MySQL only when nothing
		// is found. The MySQL connection is opened once, on first need, and then reused.
		Connection conn = null;
		Connection connmysql = null;
		try {
			conn = DataBaseHelper.getLocalH2DBConn();
			// 1、查询退换货记录
			GoodsSalesRefundExchange exchange = DataBaseHelper.queryOne(conn, GoodsSalesRefundExchange.class,
					"goodsSalesRefundExchange.select", new Object[]{exchangeNo});
			if (null == exchange) {
				if (null == connmysql) {
					connmysql = DataBaseHelper.getMysqlConn();
				}
				exchange = DataBaseHelper.queryOne(connmysql, GoodsSalesRefundExchange.class,
						"goodsSalesRefundExchange.select", new Object[]{exchangeNo});
			}
			if (null == exchange) {
				return JSON.toJSONString(JsonResultFactory.error("未查到商品退换货记录"));
			}
			// Both document ids are required because the sale and the refund are each loaded by
			// them below.
			if (StringUtils.isNullOrEmpty(exchange.getRefundSalesId())) {
				return JSON.toJSONString(JsonResultFactory.error("商品退换货记录未保存退货单ID"));
			}
			if (StringUtils.isNullOrEmpty(exchange.getGoodsSalesId())) {
				return JSON.toJSONString(JsonResultFactory.error("商品退换货记录未保存销售单ID"));
			}
			// 2、查询销售单据信息，及其他依据
			GoodsSales goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, 
					"goodsSalesBySalesNo.queryForPrint", new Object[]{exchange.getGoodsSalesId()});
			if (null == goodsSales) {
				if (null == connmysql) {
					connmysql = DataBaseHelper.getMysqlConn();
				}
				goodsSales = DataBaseHelper.queryOne(connmysql, GoodsSales.class, 
						"goodsSalesBySalesNo.queryForPrint", new Object[]{exchange.getGoodsSalesId()});
			}
			if (null == goodsSales) {
				return JSON.toJSONString(JsonResultFactory.error("未查询到商品退换的销售单据"));
			}
			// 3、查询退货单据信息，及其他依据
			GoodsSales goodsRefund = DataBaseHelper.queryOne(conn, GoodsSales.class, 
					"goodsSalesBySalesNo.queryForPrint", new Object[]{exchange.getRefundSalesId()});
			if (null == goodsRefund) {
				if (null == connmysql) {
					connmysql = DataBaseHelper.getMysqlConn();
				}
				goodsRefund = DataBaseHelper.queryOne(connmysql, GoodsSales.class, 
						"goodsSalesBySalesNo.queryForPrint", new Object[]{exchange.getRefundSalesId()});
			}
			if (null == goodsRefund) {
				return JSON.toJSONString(JsonResultFactory.error("未查询到商品退换的退货单据"));
			}
			// 4、退货单据商品明细
            List<GoodsSalesDetail> refundSalesDetailList = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class,
            		"goodSalesDetails.queryExchangeNo", new Object[]{exchange.getRefundSalesId()});
            // If MySQL also has no rows, the empty list is kept and still returned.
            if (CommonUtils.isEmptyForList(refundSalesDetailList)) {
                if (null == connmysql) {
                    connmysql = DataBaseHelper.getMysqlConn();
                }
                refundSalesDetailList = DataBaseHelper.queryAll(connmysql, GoodsSalesDetail.class,
                		"goodSalesDetails.queryExchangeNo", new Object[]{exchange.getRefundSalesId()});
            }
            // Both detail lists are converted with the original sale's department and the local
            // connection, even when the rows came from MySQL.
            GoodsBaseUtils.convertSpecialSalesDetailPirce(conn, refundSalesDetailList, goodsSales.getSalesdepartId());
            // 5、销售单据商品明细
            List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class,
            		"goodSalesDetails.queryExchangeNo", new Object[]{exchange.getGoodsSalesId()});
            if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
                if (null == connmysql) {
                    connmysql = DataBaseHelper.getMysqlConn();
                }
                goodsSalesDetailList = DataBaseHelper.queryAll(connmysql, GoodsSalesDetail.class,
                		"goodSalesDetails.queryExchangeNo", new Object[]{exchange.getGoodsSalesId()});
            }
            GoodsBaseUtils.convertSpecialSalesDetailPirce(conn, goodsSalesDetailList, goodsSales.getSalesdepartId());
            // 6、支付方式数据
            List<GoodsShiftCycleAllPayAmount> salesPayAmountList = new ArrayList<GoodsShiftCycleAllPayAmount>();
            // A positive difference means the customer paid extra, so the sale's payments are
            // shown. A negative difference shows the refund's payments. Zero leaves the list
            // empty.
            if (exchange.getExchangeDifference() > 0L) {
            	// 差额为正时补款，查询销售单据支付明细
            	salesPayAmountList = DataBaseHelper.queryAll(conn, GoodsShiftCycleAllPayAmount.class,
            			"GoodsShiftCyclePayAmountBySalesNo.queryExchangeNo", new Object[]{exchange.getGoodsSalesId()});
                if (CommonUtils.isEmptyForList(salesPayAmountList)) {
                    if (null == connmysql) {
                        connmysql = DataBaseHelper.getMysqlConn();
                    }
                	salesPayAmountList = DataBaseHelper.queryAll(connmysql, GoodsShiftCycleAllPayAmount.class,
                			"GoodsShiftCyclePayAmountBySalesNo.queryExchangeNo", new Object[]{exchange.getGoodsSalesId()});
                }
            } else if (exchange.getExchangeDifference() < 0L) {
            	// 差额为负时退款，查询退货单据支付明细
            	salesPayAmountList = DataBaseHelper.queryAll(conn, GoodsShiftCycleAllPayAmount.class,
            			"GoodsShiftCyclePayAmountBySalesNo.queryExchangeNo", new Object[]{exchange.getRefundSalesId()});
                if (CommonUtils.isEmptyForList(salesPayAmountList)) {
                    if (null == connmysql) {
                        connmysql = DataBaseHelper.getMysqlConn();
                    }
                	salesPayAmountList = DataBaseHelper.queryAll(connmysql, GoodsShiftCycleAllPayAmount.class,
                			"GoodsShiftCyclePayAmountBySalesNo.queryExchangeNo", new Object[]{exchange.getRefundSalesId()});
                }
            }
            
			Map<String, Object> map = new HashMap<>();
			map.put("salesPayAmountList", salesPayAmountList);
			map.put("refundSalesDetailList", refundSalesDetailList);
			map.put("goodsSalesDetailList", goodsSalesDetailList);
			map.put("goodsSales", goodsSales);
			map.put("goodsRefund", goodsRefund);
			return JSON.toJSONString(JsonResultFactory.success("查询退换货商品明细成功", map));
		} catch (SQLException e) {
			LOG.error("查询退换货商品明细失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询退换货商品明细失败"));
		} finally {
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(connmysql);
		}
	}


	/**
	 * Searches sales documents on the remote MySQL database only. showCurrentShop limits results
	 * to officeId.
	 */
	public static String queryGoodsSalesList(boolean showCurrentShop, String officeId, String salesNo,
			String msCondition, String goodsCondtion, String beginTime, String endTime, int pageNo, int pageSize) {
		Connection connmysql = null;
		String msAll = "";
		String goodsAll = "";
		String salesNoAll = "";
		try {
			// The network is checked first because this method uses no local data.
			if (!Global.networkCheck()) {
				return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
			}
			String retMsg = Global.checkMachineDate();
			if (!"true".equals(retMsg)) {
				return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
			}
			if (null != salesNo && !salesNo.equals("")) {
				salesNo = "%" + salesNo + "%";
			} else {
				salesNoAll = "ALL";
			}
			if (null == msCondition || msCondition.equals("")) {
				msAll = "ALL";
			}
			if (null != goodsCondtion && !goodsCondtion.equals("")) {
				goodsCondtion = "%" + goodsCondtion + "%";
			} else {
				goodsAll = "ALL";
			}

			// 1. 查询远程销售订单
			connmysql = DataBaseHelper.getMysqlConn();
			List<GoodsSales> goodsSalesList = new ArrayList<>();
			// Passing "ALL" instead of the office id removes the shop restriction.
			String officeIdAll = officeId;
			if (!showCurrentShop) {
				officeIdAll = "ALL";
			}
			// This branch uses queryAll, so every match is returned and pageNo and pageSize are
			// not applied.
			if (null != goodsCondtion && !goodsCondtion.equals("")) {
				// Arguments bind by position. msCondition fills two slots, goodsCondtion three,
				// and the time range is passed twice.
				goodsSalesList = DataBaseHelper.queryAll(connmysql, GoodsSales.class,
						"goodsSalesRemoteBySalesNo.queryExchange", new Object[]{officeId, officeIdAll,
						msCondition, msCondition, msAll,
						salesNo, salesNoAll,
						goodsCondtion, goodsCondtion, goodsCondtion, goodsAll,
						beginTime, endTime, beginTime, endTime});
			} else {
				goodsSalesList = DataBaseHelper.findPage(connmysql, GoodsSales.class, 
						"goodsSalesRemote.queryExchange", pageNo, pageSize, 
						officeId, officeIdAll,
						msCondition, msCondition, msAll,
						salesNo, salesNoAll,
						beginTime, endTime);
				
			}
			Map<String, Object> map = new HashMap<>();
			map.put("goodsSalesList", goodsSalesList);
			return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
		} catch (SQLException e) {
			LOG.error("查询销售单据失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询销售单据失败"));
		} finally {
			DataBaseHelper.closeWithoutException(connmysql);
		}
	}

}
