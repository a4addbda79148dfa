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
import com.belbelio.pos.goods.entity.GoodsSalesDetailYbe;
import com.belbelio.pos.goods.entity.GoodsSalesYbeTask;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;
import java.math.BigDecimal;
import java.util.Iterator;
import org.apache.commons.collections4.CollectionUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.card.MsCardDef;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.exchange.pojo.CheckExchangeRefundPojo;
import com.belbelio.pos.exchange.pojo.CheckExchangeSalesPojo;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.GoodsSalesDetailExtendUtils;
import com.belbelio.pos.goods.GoodsSendTicketRelsUtils;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformation;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformationPojo;
import com.belbelio.pos.goods.entity.GoodsSalesTicketRecycleRecord;
import com.belbelio.pos.goods.entity.ReceivePaymentDef;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.sales.BrandCouponController;
import com.belbelio.pos.sales.dto.BrandCouponAvailableDto;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.GoodsDepositLimit;
import com.belbelio.pos.deposit.GoodsDepositLimitByCode;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.promotion.GoodsKindService;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.service.SysParam;
import java.util.Collections;
import java.util.Objects;
import org.apache.commons.beanutils.BeanUtils;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.deposit.pojo.GoodsSalesDepositPojo;
import com.belbelio.pos.goods.GoodsRefundPoint;
import com.belbelio.pos.goods.entity.MsGoodsTakeOutDetailRels;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.msmember.MsSendGoodsOrderDef;
import com.belbelio.pos.promotion.GoodsSalesTicketDeduction;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.goods.GoodsSalesPayDetail;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.msmember.MsAcctBookUtils;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.msmember.MsShopLoyaltyRuleAstrict;
import com.belbelio.pos.promotion.GoodsSalesItemPojo;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import com.belbelio.pos.sales.dto.AllocationDetailDto;
import com.belbelio.pos.supermember.MsSuperMemberUtil;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import com.belbelio.pos.goods.GoodsBaseRefundCash;
import com.belbelio.pos.goods.GoodsSalesTicketRecycleRecordUtils;
import com.belbelio.pos.msmember.MsLoyaltyPointRecord;
import org.apache.commons.dbutils.DbUtils;
import com.belbelio.pos.deposit.GoodsSalesDepositPick;
import com.belbelio.pos.goods.enums.TicketRecycleFlagEnum;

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



    /**
     * 查询销售单商品明细
     *
     * @param salesNo 销售单号
     * @return JSON 结果
     */
    public static String queryGoodsSalesDetailList(String salesNo) {
        Connection conn = null;
        Connection connmysql = null;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            connmysql = DataBaseHelper.getMysqlConn();
            // The local H2 store is tried first. MySQL is queried only when H2 has no rows.
            List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(conn,
                    GoodsSalesDetail.class, "goodSalesDetails.queryExchangeNo", new Object[]{salesNo});
            if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
                goodsSalesDetailList = DataBaseHelper.queryAll(connmysql,
                        GoodsSalesDetail.class, "goodSalesDetails.queryExchangeNo", new Object[]{salesNo});
            }
            if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
                return JSON.toJSONString(JsonResultFactory.error("未查询到销售单商品数据"));
            }
            // Return quantities are read from both stores, since a return may be recorded in
            // either one.
            List<GoodsSalesDetail> goodsSalesDetailReturnListLocal = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class,
                    "GoodSalesDetailsReturnNum.query.new", new Object[]{salesNo});
            List<GoodsSalesDetail> goodsSalesDetailReturnListMysql = DataBaseHelper.queryAll(connmysql, GoodsSalesDetail.class,
                    "GoodSalesDetailsReturnNum.query.new", new Object[]{salesNo});
            Map<String, GoodsSalesDetail> detailMap = new HashMap<>();
            if (null != goodsSalesDetailReturnListLocal && !goodsSalesDetailReturnListLocal.isEmpty()) {
                for (GoodsSalesDetail item : goodsSalesDetailReturnListLocal) {
                    detailMap.put(item.getDetailId(), item);
                }
            }
            if (null != goodsSalesDetailReturnListMysql && !goodsSalesDetailReturnListMysql.isEmpty()) {
                for (GoodsSalesDetail item : goodsSalesDetailReturnListMysql) {
                    // When both stores hold the same detail id, the local H2 row wins.
                    if (!detailMap.containsKey(item.getDetailId())) {
                        detailMap.put(item.getDetailId(), item);
                    }
                }
            }

            //结合已退货数量，处理此商品的退货数量，动态设置原价
            for (GoodsSalesDetail item : goodsSalesDetailList) {
                // When no original deal price is stored, the current deal price is used as the
                // original.
                if (StringUtils.isNullOrEmpty(item.getOriDealPrice())) {
                    // 原价
                    item.setOriDealPrice(String.valueOf(item.getDealPrice()));
                }
                if (!detailMap.isEmpty()) {
                    for (GoodsSalesDetail itemLocal : detailMap.values()) {
                        // The map is keyed by detail id, but matching here is by id, and every map
                        // entry is scanned for each item.
                        if (item.getId().equals(itemLocal.getId())) {
                            item.setReturnToltalNum(item.getReturnToltalNum() + itemLocal.getReturnToltalNum());
                        }
                    }
                }
            }

            Map<String, Long> returnNumMap = new HashMap<>();
            if (null != goodsSalesDetailList && goodsSalesDetailList.size() > 0) {
                for (GoodsSalesDetail detail : goodsSalesDetailList) {
                    returnNumMap.put(detail.getId(), detail.getReturnToltalNum());
                }
            }

            //计算商品可退换数量
            for (GoodsSalesDetail saleDetail : goodsSalesDetailList) {
                // The pay price is taken before any promotion adjustment below, so it keeps the
                // stored deal price.
                saleDetail.setPayPrice(saleDetail.getDealPrice());//实际付款金额
                Long alreadyUseNumLong = returnNumMap.get(saleDetail.getId());
                if (null == alreadyUseNumLong) {
                    alreadyUseNumLong = 0L;
                }
                // The exchangeable quantity is the sold quantity minus everything already returned
                // in either store. A detail with no return record counts as 0 returned.
                saleDetail.setUsedExchangeNum(saleDetail.getSalesNumber() - alreadyUseNumLong);
            }
            //Ybe 销售单查询处理
            GoodsSalesYbeTask goodsSalesYbeTask = DataBaseHelper.queryOne(connmysql, GoodsSalesYbeTask.class,
                    "goodsSalesYbeTask.queryBySalesId", new Object[]{salesNo});
            // Promotion sharing is recomputed only when there is no Ybe task or its status is not
            // "OK". Otherwise the Ybe detail amounts are used as they are.
            if (null == goodsSalesYbeTask || !"OK".equals(goodsSalesYbeTask.getSalesStatus())) {
                //单品券销售处理
                List<GoodsSalesPromotionDetail> goodsSalesPromotionDetailList = DataBaseHelper.queryAll(connmysql,
                        GoodsSalesPromotionDetail.class, "GoodsSalesPromotionDetail.query", new Object[]{salesNo});

                // With no promotion detail rows, deal prices are left exactly as stored.
                if (null != goodsSalesPromotionDetailList && !goodsSalesPromotionDetailList.isEmpty()) {
                    Iterator<GoodsSalesDetail> goodsSalesDetails = goodsSalesDetailList.iterator();
                    while (goodsSalesDetails.hasNext()) {
                        GoodsSalesDetail goodsSalesDetailItem = goodsSalesDetails.next();
                        if (goodsSalesDetailItem.getDealPrice() < 0) {
                            goodsSalesDetails.remove();
                        }
                        // Rows with a negative deal price are removed from the list above, but
                        // they still reach this branch and have their price recomputed on the
                        // object.
                        if (StringUtils.isNullOrEmpty(goodsSalesDetailItem.getIspromotion()) || goodsSalesDetailItem.getDealPrice() < 0) {

                            Long shareMoney = 0L;//分摊金额
                            for (GoodsSalesPromotionDetail promotionDetail : goodsSalesPromotionDetailList) { //存在此商品id,则表明参与了优惠活动
                                if (goodsSalesDetailItem.getId().equals(promotionDetail.getSalesDetailId())) {
                                    if ("ticket".equals(promotionDetail.getType()) || "prom".equals(promotionDetail.getType())) {//优惠券都累加后为负数，要取反
                                        shareMoney = shareMoney + Math.abs(promotionDetail.getShareMoney());
                                    }
                                    if ("gift".equals(promotionDetail.getType())) {
                                        //赠送商品,按商品分摊比例计算
                                        GoodsPromotionBase base = DataBaseHelper.queryOne(connmysql,
                                                GoodsPromotionBase.class, "GoodsPromotionBase.query", new Object[]{promotionDetail.getPromotionId()});
                                        if (null != base && null != base.getGoodsShareRatio()) {
                                            BigDecimal goodsShareMoney = new BigDecimal(promotionDetail.getShareMoney()).multiply(base.getGoodsShareRatio());
                                            // Gift promotions add only the goods-ratio part of the
                                            // share, rounded half up. Example: share 333 with
                                            // ratio 0.5 gives 166.5, which rounds to 167. Unlike
                                            // ticket and prom rows, no absolute value is taken, so
                                            // a negative share lowers the total.
                                            shareMoney = shareMoney + goodsShareMoney.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
                                        }
                                    }
                                }
                            }
                            // Spreads the total promotion share evenly over the units, truncating
                            // toward zero. Example: price 1000, quantity 3, share 100 gives (3000
                            // - 100) / 3 = 966. A negative result is clamped to 0 below.
                            Long dealPrice = (goodsSalesDetailItem.getDealPrice() * goodsSalesDetailItem.getSalesNumber() -
                                    shareMoney) / goodsSalesDetailItem.getSalesNumber();
                            if (dealPrice < 0) {
                                dealPrice = 0l;
                            }
                            goodsSalesDetailItem.setDealPrice(dealPrice);
                        } else {
                            //满减活动只需要处理满减，并不会增加商品数量
                            List<GoodsSalesPromotion> goodsSalesPromotionList = DataBaseHelper.queryAll(connmysql, GoodsSalesPromotion.class
                                    , "goodsSalesPromotionBySalesId.query", new Object[]{salesNo, goodsSalesDetailItem.getId()});
                            if (null != goodsSalesPromotionList && !goodsSalesPromotionList.isEmpty()) {
                                GoodsPromotionBase base = DataBaseHelper.queryOne(connmysql, GoodsPromotionBase.class,
                                        "GoodsPromotionBase.query", new Object[]{
                                                goodsSalesPromotionList.get(0).getPromotionId()});
                                if (null != base) {
                                    // With neither ratio configured, the whole discount is shared,
                                    // which is the same as a gift ratio of 1.
                                    if (null == base.getGiftShareRatio() && null == base.getGoodsShareRatio()) {//未设置分摊比例时按全部分摊
                                        base.setGiftShareRatio(BigDecimal.ONE);
                                    }
                                    if (null != base.getGiftShareRatio() && base.getGiftShareRatio().compareTo(BigDecimal.ZERO) > 0) {
                                        //优惠金额=原价-折扣价
                                        Long disMoney = goodsSalesDetailItem.getSalesPrice() - goodsSalesDetailItem.getDealPrice();
                                        //减除优惠金额后的，可能实付的金额
                                        BigDecimal giftShareMoney = new BigDecimal(disMoney).multiply(base.getGiftShareRatio());
                                        Long dealPrice = goodsSalesDetailItem.getSalesPrice() - giftShareMoney.setScale(0, BigDecimal
                                                .ROUND_HALF_UP).longValue();
                                        //再减优惠券分摊金额

                                        Long shareMoney = 0l;
                                        for (GoodsSalesPromotionDetail promotionDetail : goodsSalesPromotionDetailList) {
                                            if (goodsSalesDetailItem.getId().equals(promotionDetail.getSalesDetailId())) {
                                                if ("ticket".equals(promotionDetail.getType())) {//代金券分摊,累加后为负数，要取反
                                                    shareMoney = shareMoney + Math.abs(promotionDetail.getShareMoney());
                                                }
                                            }
                                        }
                                        // Voucher share is split per unit with integer division,
                                        // so any remainder is dropped. Example: 50 over 3 units
                                        // takes 16 off each unit.
                                        dealPrice = dealPrice - (shareMoney / goodsSalesDetailItem.getSalesNumber());
                                        goodsSalesDetailItem.setDealPrice(dealPrice);
                                    } else if (null != base.getGiftShareRatio() && base.getGiftShareRatio().compareTo(BigDecimal.ZERO) == 0) {//赠送按0分摊，代表返回原价进行退货操作
                                        goodsSalesDetailItem.setDealPrice(goodsSalesDetailItem.getSalesPrice());
                                    }
                                }
                            }
                        }

                    }

                }
            } else {

                //按 Ybe 销售单的商品明细来处理
                List<GoodsSalesDetailYbe> detailYbeList = DataBaseHelper.queryAll(connmysql, GoodsSalesDetailYbe.class
                        , "goodsSalesDetailYbeTask.queryBySalesId", new Object[]{salesNo});
                // When no Ybe details exist, every item is kept with its unadjusted deal price.
                if (CollectionUtils.isNotEmpty(detailYbeList)) {

                    Iterator<GoodsSalesDetail> goodsSalesDetails = goodsSalesDetailList.iterator();
                    while (goodsSalesDetails.hasNext()) {
                        GoodsSalesDetail goodsSalesDetailItem = goodsSalesDetails.next();
                        GoodsSalesDetailYbe detailYbeItem = detailYbeList.stream().filter(item ->
                                item.getSalesDetailId().equals(goodsSalesDetailItem.getId())).findFirst().orElse(null);
                        // An item is dropped when it has no matching Ybe detail or its deal price
                        // is negative, so it cannot be returned.
                        if (null != detailYbeItem && goodsSalesDetailItem.getDealPrice() >= 0) {//无对应明细或负金额的商品不允许退
                            // The price becomes the per-unit amount from the Ybe detail,
                            // truncated. Example: 2999 over 2 gives 1499. The Ybe sales number
                            // must be non-zero, because an ArithmeticException is not handled by
                            // the SQLException catch.
                            goodsSalesDetailItem.setDealPrice(detailYbeItem.getDealTotalAmount() / detailYbeItem.getSalesNumber());
                        } else {
                            goodsSalesDetails.remove();
                        }
                    }
                }
            }

            Map<String, Object> map = new HashMap<>();
            map.put("salesDetailList", goodsSalesDetailList);
            return JSON.toJSONString(JsonResultFactory.success("查询销售单商品明细成功", map));
        } catch (SQLException e) {
            LOG.error("查询销售单商品明细失败：", e);
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(connmysql);
        }
        // Reached only after an SQLException, which is logged, and reported as a generic failure.
        return JSON.toJSONString(JsonResultFactory.error("查询销售单商品明细失败"));
    }

    /**
     * 校验是否存在订单商品退换货支付异常数据
     *
     * @param salesNo 销售单号
     * @return JSON 结果
     */
    public static String checkGoodsSalesRefundExchangeStatus(String salesNo) {
        Connection connMysql = null;
        Connection connH2DB = null;
        try {
            // An empty sales number returns before any connection is opened.
            if (StringUtils.isNullOrEmpty(salesNo)) {
                LOG.error("单据号为空，无法查询数据");
                return JSON.toJSONString(JsonResultFactory.error("单据号为空，无法检查商品退换货数据"));
            }
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            connMysql = DataBaseHelper.getMysqlConn();
            List<GoodsSalesRefundExchange> exchangeList = DataBaseHelper.queryAll(connH2DB, GoodsSalesRefundExchange.class,
                    "goodsSalesRefundExchange.selectFailList", new Object[]{salesNo});
            if (CommonUtils.isNotEmptyForList(exchangeList)) {
                List<GoodsSalesRefundExchange> newExchangeList = exchangeList.stream()
                        .filter(v -> "0".equals(v.getDelFlag())).collect(Collectors.toList());
                // When every local row is marked deleted, MySQL is consulted and its rows are
                // merged in by id.
                if (CommonUtils.isEmptyForList(newExchangeList)) {
                    List<GoodsSalesRefundExchange> sqlExchangeList = DataBaseHelper.queryAll(connMysql,
                            GoodsSalesRefundExchange.class, "goodsSalesRefundExchange.selectFailList", new Object[]{salesNo});
                    if (CommonUtils.isEmptyForList(exchangeList)) {
                        exchangeList = sqlExchangeList;
                    } else if (CommonUtils.isNotEmptyForList(sqlExchangeList)) {
                        // A MySQL row is added only when no local row shares its id, so duplicates
                        // are skipped.
                        boolean isAdd = false;
                        for (GoodsSalesRefundExchange exchange : sqlExchangeList) {
                            isAdd = true;
                            for (GoodsSalesRefundExchange refundExchange : exchangeList) {
                                if (exchange.getId().equals(refundExchange.getId())) {
                                    isAdd = false;
                                    break;
                                }
                            }
                            if (isAdd) {
                                exchangeList.add(exchange);
                            }
                        }
                    }
                    if (CommonUtils.isNotEmptyForList(exchangeList)) {
                        // After merging, only rows whose delete flag is "0" count as pending.
                        exchangeList = exchangeList.stream().filter(v -> "0".equals(v.getDelFlag())).collect(Collectors.toList());
                    }
                } else {
                    // Active local rows are used as they are, and MySQL is not queried.
                    exchangeList = newExchangeList;
                }
            } else {
                // When there are no local rows at all, the MySQL result alone decides, filtered by
                // delete flag.
                exchangeList = DataBaseHelper.queryAll(connMysql, GoodsSalesRefundExchange.class,
                        "goodsSalesRefundExchange.selectFailList", new Object[]{salesNo});
                if (CommonUtils.isNotEmptyForList(exchangeList)) {
                    exchangeList = exchangeList.stream().filter(v -> "0".equals(v.getDelFlag())).collect(Collectors.toList());
                }
            }

            Map<String, String> map = new HashMap<>();
            if (CommonUtils.isEmptyForList(exchangeList)) {
                map.put("orderFlag", "ok");
                return JSON.toJSONString(JsonResultFactory.success("检查商品退换货数据成功", map));
            } else {
                map.put("orderFlag", "fail");
                // Only the first pending record is reported, even if several exist.
                map.put("exchangeNo", exchangeList.get(0).getExchangeNo());
                // A pending record created on another POS machine must be handled on that machine,
                // so its machine id is named in the error.
                if (!Global.getMachineId().equals(exchangeList.get(0).getMachineId())) {
                    return JSON.toJSONString(JsonResultFactory.error("此销售单已生成商品退换货记录，但支付异常，不是当前POS机的单据，请去[" +
                            exchangeList.get(0).getMachineId() + "]POS机操作取消或重新支付"));
                }
                return JSON.toJSONString(JsonResultFactory.error("此销售单已生成商品退换货记录，但支付异常，请在[退换货记录]" +
                        "菜单的待支付列表中处理"));
            }
        } catch (Exception e) {
            LOG.error("检查商品退换货数据失败：", e);
        } finally {
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(connMysql);
        }
        return JSON.toJSONString(JsonResultFactory.error("检查商品退换货数据失败"));
    }


	/**
	 * Returns a JSON result string in every case. The string is an error reply for a rejected
	 * input or a failure, and a success reply carrying the new numbers, pay serials and tickets
	 * otherwise. Writes go through one H2 and one MySQL connection. Both are rolled back on an
	 * exception and always closed.
	 */
	public static String settlementRefundExchangeSales(String tranId, String salesInfoJson, String salesGoodsListJson,
			String goodsPromotionRelationJson, String goodsTicketRelationJson, String payWay, Boolean combinationPay,
			String tmpSalesId, String isReturnMemberCard, String depositDetailListJson, String refundType, String brandCouponJson) {
		Connection connH2DB = null;
		Connection mySqlConn = null;
		String errorMsg = "";
		try {
			// Exchanges need the network, because the members, sent tickets and bottom codes are
			// read from MySQL.
			if (!Global.networkCheck()) {
				return JSON.toJSONString(JsonResultFactory.error("网络异常，请检查网络，商品退换货需要在联网下提交！"));
			}
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();

			GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
			MsMemberDef msMemberDef = null;
			if (StringUtils.isNullOrEmpty(salesInfo.getMemberId()) == false) {
				// 优先使用上下文中的会员信息，不一致时重新查询数据库
				msMemberDef = (MsMemberDef) Global.getContext("MEMBERINFO", null);
				// The member in the context is reused only when its id matches. Otherwise it is
				// looked up in local H2 first, then in MySQL.
				if (msMemberDef == null || !msMemberDef.getId().equals(salesInfo.getMemberId())) {
					msMemberDef = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query",
							new Object[] { salesInfo.getMemberId() });
					if (msMemberDef == null) {
						msMemberDef = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query",
								new Object[] { salesInfo.getMemberId() });
					}
				}
				// An ExField31 of "1" blocks the member from buying goods.
				if (msMemberDef != null && "1".equals(msMemberDef.getExField31())) {
					return JSON.toJSONString(JsonResultFactory.error("当前会员禁止商品销售，请联系管理员处理。"));
				}
			}
			// 班次检查
			String sRet=GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
			// Any result other than CHECK_SUCCESS is returned to the caller as it stands.
			if(!sRet.equals("CHECK_SUCCESS"))return sRet;
			


			// 换货抵扣金额
			Long exchangePayMoney = salesInfo.getExchangePayMoney();
			List<GoodsSalesDetail> exchangeGoodsSalesDetailList = null;

			User currentUser = (User) Global.getContext("currentUser");

			// 当前没有选择商品,则提示用户
			if (StringUtils.isNullOrEmpty(salesInfoJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			CommonUtils.salesRemarksReplaceAll(salesInfo);

			if (StringUtils.isNullOrEmpty(salesGoodsListJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择需要销售的商品！"));
			}
			// 校验原销售单
			if (null == salesInfo.getOriExchangeGoodsSales() || StringUtils.isNullOrEmpty(salesInfo.getOriExchangeGoodsSales().getSalesNo())) {
				return JSON.toJSONString(JsonResultFactory.error("原销售单数据未传入！"));
			}
			GoodsSales oriExchangeGoodsSales = salesInfo.getOriExchangeGoodsSales();

			// 校验退货商品列表
			if (null == salesInfo.getOriExchangeGoodsSalesDetailList() || CommonUtils.isEmptyForList(salesInfo.getOriExchangeGoodsSalesDetailList())) {
				return JSON.toJSONString(JsonResultFactory.error("换货商品数据未传入！"));
			}
			oriExchangeGoodsSales.setRemarks(salesInfo.getRemarks());
			// 获得原单中参与换货的商品列表
			exchangeGoodsSalesDetailList = salesInfo.getOriExchangeGoodsSalesDetailList().stream().filter(v -> null != v.getSalesReturnNo() && v.getSalesReturnNo() > 0)
					.collect(Collectors.toList());
			if (CommonUtils.isEmptyForList(exchangeGoodsSalesDetailList)) {
				return JSON.toJSONString(JsonResultFactory.error("请选择的需要换货的商品数据"));
			}
			// Any nonzero member money to return, positive or negative, turns on card return.
			if (null != salesInfo.getReturnMemberMoney() && Math.abs(salesInfo.getReturnMemberMoney()) > 0) {
				salesInfo.setReturnMemberCard(true);
			}
			// 检测销售单的最大订单金额
			if (Global.getPosProperties("pos.sales.max.money") != null && !Global.getPosProperties("pos.sales.max.money").equals("")) {
				// The limit is set in yuan and scaled to money units. A non-numeric value throws
				// and ends in the generic failure reply.
				long maxMoney = Long.parseLong(Global.getPosProperties("pos.sales.max.money"));
				if (salesInfo.getRealPay() > (maxMoney * Global.getMoneyScale())) {
					return JSON.toJSONString(JsonResultFactory.error("单笔销售单总金额不能超过" + maxMoney));
				}
			}

			// 当前没有选择需要销售的商品,则提示用户
			List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
			if (salesGoodsList.size() <= 0) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择需要销售的商品！"));
			}

			// 校验品牌优惠券
			List<BrandCouponAvailableDto> brandCouponAvailableDtoList = GoodsBaseUtils.checkedBrandCoupon(brandCouponJson,salesGoodsList);
			String exchangeDepositType = salesInfo.getExchangeDepositType();
			List<GoodsSalesDepositDetail> depositDetailList = new ArrayList<GoodsSalesDepositDetail>();
			if (!StringUtils.isNullOrEmpty(depositDetailListJson)) {
				depositDetailList = JSON.parseArray(depositDetailListJson, GoodsSalesDepositDetail.class);
				// 存在储值明细时,设置为储值换货
				if (CommonUtils.isNotEmptyForList(depositDetailList)) {
					exchangeDepositType = "2";
					salesInfo.setExchangeDepositType(exchangeDepositType);
				}
			}

			// 取出实收金额
			Long realPay = salesInfo.getRealPay();
			// 取出商品促销明细
			List<GoodsPromotionRelationPojo> goodsPromotionRelationList = JSON.parseArray(goodsPromotionRelationJson,
					GoodsPromotionRelationPojo.class);
			// 初始化是否赠送券
			Global.putContex("isSendTicket", "");
			String date = Global.getCurDateTime();

			boolean isOnlinePay = false;
			boolean isUseStaticCodePay = false;
			long staticCodePayMoney = 0;
			long cashPayMoney = 0;
			// 线下第三方支付信息
			List<GoodsSalesPayInformationPojo> offOnlinePayOtherInfoList = salesInfo.getOffOnlinePayOtherInfoList();
			// 换货金额与退货抵扣金额的差额
            Long exchangeDifference = realPay - exchangePayMoney;
			payWay = SybUtil.filterZeroData(payWay);
            boolean isSalesGoods = false;
            // 差额大于-100时按换货销售处理，差额在±100以内时全部使用换货抵扣支付
            if (exchangeDifference > -100) {
                isSalesGoods = true;
                if (exchangeDifference > -100 && exchangeDifference < 100) {
                    payWay = "exchange_pay";
                    combinationPay = false;
                } else {
                    if (combinationPay) {
                        Map<String, Object> payWayObject = JSON.parseObject(payWay);
                        // The exchange credit goes into the tender map before the loop, so
                        // "exchange_pay" must also have a shop pay type with ext1 set, and its
                        // amount counts toward receiveMoney like any other tender.
                        payWayObject.put("exchange_pay", exchangePayMoney + "");
                        long receiveMoney = 0;
                        for (String key : payWayObject.keySet()) {
                            String keyStr = key;
                            SysOfficeConfig config = Global.getShopPayTypeData(keyStr);
                            String shopPayType = null;
                            if (null != config) {
                                shopPayType = config.getExt1();
                            }

                            // 支付方式没有属性,退出销售
                            if (shopPayType == null) {
                                return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                            }

                            if (shopPayType.equals("online")) {
                                isOnlinePay = true; // 在线支付标志
                                // pos.combinationPay.cardPayAndOnlinePay.validate:true在线支付不能和会员卡支付组合支付
                                // pos.combinationPay.cardPayAndOnlinePay.validate:false在线支付能和会员卡支付组合支付
                                if ((null != payWayObject.get("memberpay") || null != payWayObject.get("membercredit")) && "true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                                    return JSON.toJSONString(JsonResultFactory.error("会员卡支付不能与在线支付组合支付,请选择其他支付方式"));
                                }
                                if (null != payWayObject.get("card_pay") && "true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                                    return JSON.toJSONString(JsonResultFactory.error("礼金卡支付不能与在线支付组合支付,请选择其他支付方式"));
                                }
                            }

                            if (keyStr.equals("card_pay")) {
                                List<MsCardDef> cardPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsCardDef.class);
                                for (int i = 0; i < cardPayList.size(); i++) {
                                    long useMoney = SybUtil.stringToLong(cardPayList.get(i).getUseMoney());
                                    receiveMoney += useMoney;
                                }
                            } else if (keyStr.equals("memberpay")) {
                                String payStr = payWayObject.get(keyStr).toString().trim();
                                if (payStr.startsWith("[")) {
                                    List<MsAcctBookDef> memberPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
                                    for (int i = 0; i < memberPayList.size(); i++) {
                                        long useMoney = SybUtil.stringToLong(memberPayList.get(i).getUseMoney());
                                        receiveMoney += useMoney;
                                    }
                                } else {
                                    receiveMoney += SybUtil.stringToLong(payStr);
                                }
                            } else if (keyStr.equals("membercredit")) {
                                String payStr = payWayObject.get(keyStr).toString().trim();
                                if (payStr.startsWith("[")) {
                                    List<MsAcctBookDef> memberCreditList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
                                    for (int i = 0; i < memberCreditList.size(); i++) {
                                        long useMoney = SybUtil.stringToLong(memberCreditList.get(i).getUseMoney());
                                        receiveMoney += useMoney;
                                    }
                                } else {
                                    receiveMoney += SybUtil.stringToLong(payStr);
                                }
                            } else if (keyStr.equals("static_code_pay")) {
                                // A missing value or the literal string "null" means the payment
                                // screen has to be opened again.
                                if (null != payWayObject.get(keyStr) && !payWayObject.get(keyStr).equals("null")) {
                                    long value = SybUtil.stringToLong((String) payWayObject.get(keyStr));
                                    receiveMoney += value;
                                    List<ReceivePaymentDef> receivePaymentDefList = salesInfo.getReceivePaymentDefList();
                                    // Receipts for static code pay require a positive amount and a
                                    // member. Each receipt with a mobile number must match the
                                    // member's mobile in ERP.
                                    if (CommonUtils.isNotEmptyForList(receivePaymentDefList)) {
                                        if (value <= 0) {
                                            return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付金额必须大于0"));
                                        }
                                        if (StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                                            return JSON.toJSONString(JsonResultFactory.error("非会员销售不支持静态码支付"));
                                        }
                                        msMemberDef = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "memberById.query", new Object[]{salesInfo.getMemberId()});
                                        if (null == msMemberDef) {
                                            return JSON.toJSONString(JsonResultFactory.error("ERP系统中找不到该会员信息"));
                                        }
                                        long payTotalReceiveMoney = 0;
                                        for (ReceivePaymentDef receivePaymentDef : receivePaymentDefList) {
                                            payTotalReceiveMoney += receivePaymentDef.getUseMoney();
                                            if (!StringUtils.isNullOrEmpty(receivePaymentDef.getMemberMobile()) && null != msMemberDef && !msMemberDef.getMobile().equals(receivePaymentDef.getMemberMobile())) {
                                                return JSON.toJSONString(JsonResultFactory.error("静态码收款单手机号码和当前会员手机号码不一致"));
                                            }
                                        }
                                        // A gap of a cent or more between the static code amount
                                        // and the selected receipts is allowed only up to
                                        // static_code_pay_diff. That setting is in yuan, so "0"
                                        // rejects any such gap and "0.5" allows up to 5000 units.
                                        if (Math.abs(value - payTotalReceiveMoney) >= 100) {
                                            //pos提供配置项：设置静态码支付与收款单消费总金额的差额范围
                                            String itemValue = Global.getPosProperties("static_code_pay_diff", "0");
                                            if ("0".equals(itemValue)) {
                                                //报错信息提示：参数有误,选择的收款单此次消费总金额不等于此次静态码支付总额
                                                return JSON.toJSONString(JsonResultFactory.error("参数有误,选择的收款单此次消费总金额不等于此次静态码支付总额"));
                                            }
                                            //配置的差额以元为单位，乘以10000换算为金额单位
                                            long chaStaticMoney = new BigDecimal(itemValue).multiply(new BigDecimal(10000)).longValue();
                                            if (Math.abs(value - payTotalReceiveMoney) > chaStaticMoney) {
                                                return JSON.toJSONString(JsonResultFactory.error("参数有误,此次选择的收款单[消费总金额]和[静态码支付总额]的差额不在[静态码支付允许的差额" + itemValue + "元]范围内"));
                                            }
                                        }
                                        staticCodePayMoney = value;
                                    } else {
                                        // Without selected receipts, the static code amount must
                                        // not be positive. Zero or less still marks static code
                                        // use.
                                        if (value > 0) {
                                            return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付未选择收款单"));
                                        }
                                    }
                                    isUseStaticCodePay = true;
                                }else {
                                    return JSON.toJSONString(JsonResultFactory.error("参数有误,请重新进入结算界面发起支付"));
                                }
                            } else {
                                // 父节点支付记录详情
                                if ("parents".equals(Global.getShopPayTypeData(keyStr).getExt2())) {
                                    JSONArray childPayListArr = JSON.parseArray(payWayObject.get(keyStr).toString());
                                    for (int i = 0; i < childPayListArr.size(); i++) {
                                        JSONObject object = (JSONObject) childPayListArr.get(i);
                                        Long useMoney = object.getLong("useMoney");
                                        receiveMoney += useMoney;
                                    }
                                } else {
                                    // 存在线下第三方支付且配置了第三方支付信息，判断支付金额流水号是否为空
                                    if (CommonUtils.isNotEmptyForList(offOnlinePayOtherInfoList)) {
                                        for (GoodsSalesPayInformationPojo informationPojo : offOnlinePayOtherInfoList) {
                                            if (keyStr.equals(informationPojo.getType())) {
                                                Set<String> payInformationSet = new HashSet<>();
                                                List<GoodsSalesPayInformation> payList = informationPojo.getPayList();
                                                // Each offline third-party payment of this type
                                                // needs a positive amount and non-blank reference
                                                // information. References must be unique after
                                                // trimming. Only the first entry whose type matches
                                                // is checked.
                                                for (GoodsSalesPayInformation information : payList) {
                                                    if (null == information.getPayMoney()) {
                                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额为空，请修改"));
                                                    }
                                                    if (information.getPayMoney() <= 0) {
                                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额小于等于0，请修改"));
                                                    }
                                                    if (StringUtils.isNullOrEmpty(information.getPayInformation())) {
                                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息为空，请填写"));
                                                    }
                                                    if (payInformationSet.contains(information.getPayInformation().trim())) {
                                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息重复"));
                                                    }
                                                    payInformationSet.add(information.getPayInformation().trim());
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    long value = SybUtil.stringToLong((String) payWayObject.get(keyStr));
                                    receiveMoney += value;
                                }
                            }
                        }
                        if (salesInfo.getMsAcctBookGoodsMoney() > 0) {
                            receiveMoney += salesInfo.getMsAcctBookGoodsMoney();
                        }
                        long chaReceiveMoney = 0;
                        if (null != salesInfo.getReceivedMoney()) {
                            // Every tender, including the exchange credit and any account-book
                            // goods money, must add up to receivedMoney plus exchangePayMoney
                            // within 100 units. Without receivedMoney the tenders themselves must
                            // come to under 100 units.
                            chaReceiveMoney = salesInfo.getReceivedMoney() + salesInfo.getExchangePayMoney() - receiveMoney;
                        } else {
                            chaReceiveMoney = 0 - receiveMoney;
                        }

                        if (Math.abs(chaReceiveMoney) >= 100) {
                            //报错信息提示：金额参数有误
                            return JSON.toJSONString(JsonResultFactory.error("金额参数有误"));
                        }
                        payWay = JSON.toJSONString(payWayObject);
                    } else {
                        // 单一支付方式转为组合支付
                        combinationPay = true;
                        SysOfficeConfig config = Global.getShopPayTypeData(payWay);
                        String shopPayType = null;
                        if (null != config) {
                            shopPayType = config.getExt1();
                        }
                        // 支付方式没有属性,退出销售
                        if (shopPayType == null) {
                            return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                        }
                        if (shopPayType.equals("online")) {
                            isOnlinePay = true; // 在线支付标志
                        }

                        Map<String, Object> payWayObject = new HashMap<>();
                        payWayObject.put("exchange_pay", exchangePayMoney + "");
                        payWayObject.put(payWay, salesInfo.getReceivedMoney() + "");
                        payWay = JSON.toJSONString(payWayObject);
                    }

                    // 实收加换货抵扣金额不能小于实付金额
                    if (salesInfo.getReceivedMoney() + salesInfo.getExchangePayMoney() - salesInfo.getRealPay() < 0L) {
                        return JSON.toJSONString(JsonResultFactory.error("输入金额有误，实付金额必须大于等于应付金额！"));
                    }
                    // 若pos.staticcodepay.transfer.member 配置为false的话，则不支持零钱转存
                    if ("false".equals(Global.getPosProperties("pos.staticcodepay.transfer.member", "false"))) {
                        // When change may not be moved to the member account, static code payment
                        // may exceed realPay by at most 10 units.
                        if (staticCodePayMoney > (salesInfo.getRealPay() + 10)) {
                            return JSON.toJSONString(JsonResultFactory.error("输入金额有误，静态码支付金额不支持零钱转存"));
                        }
                    }
                    // 1000000 units is 100 yuan. With static code pay, the part of the change that
                    // comes from overpaying by static code is not counted. Example: realPay
                    // 500000, static code 1700000 and change 1250000 leave 1250000 - 1200000 =
                    // 50000, which passes.
                    if (salesInfo.getReturnChange() >= 1000000) {
                        if (!isUseStaticCodePay) {
                            return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金找零必须小于100元"));
                        } else if (staticCodePayMoney <= salesInfo.getRealPay()) {
                            return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金转存金额必须小于100元"));
                        } else if((salesInfo.getReturnChange()-(staticCodePayMoney-salesInfo.getRealPay()))>= 1000000){
                            return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金转存金额必须小于100元"));
                        }
                    }
                }
            } else if (combinationPay) {
				// 差额小于等于-100时按退款处理
				long receiveMoney = 0;
				// 原单组合支付
				Map<String, Object> payWayObject = JSON.parseObject(payWay);
				// In the refund flow the exchange credit equals the new sale's realPay. The other
				// tenders carry the refunded amounts.
				payWayObject.put("exchange_pay", realPay + "");
				for (String key : payWayObject.keySet()) {
					String keyStr = key;
					SysOfficeConfig config = Global.getShopPayTypeData(keyStr);
					String shopPayType = null;
					if (null != config) {
						shopPayType = config.getExt1();
					}

					if (shopPayType == null) {
						return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
					}

					// Refunds cannot go back through online payment, so any online tender, the
					// exchange credit included, rejects the exchange.
					if (shopPayType.equals("online")) {
						return JSON.toJSONString(JsonResultFactory.error("商品退换货不支持在线支付方式[" + config.getItemName() + "]退款，请选择其他支付方式！"));
					}
					if (keyStr.equals("memberpay")) {
						String payStr = payWayObject.get(keyStr).toString().trim();
						LOG.info("payStr:" + payStr);
						if (payStr.startsWith("[")) {
							List<MsAcctBookDef> memberPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
							for (int i = 0; i < memberPayList.size(); i++) {
								long useMoney = SybUtil.stringToLong(memberPayList.get(i).getUseMoney());
								receiveMoney += useMoney;
							}
						} else {
							receiveMoney += SybUtil.stringToLong(payStr);
						}
					} else if (keyStr.equals("membercredit")) {
						// 信用账本支付不允许部分退货
						if ("PART".equals(refundType)) {
							return JSON.toJSONString(JsonResultFactory.error("含信用账本支付的，不允许部分退货！"));
						}
						String payStr = payWayObject.get(keyStr).toString().trim();
						LOG.info("payStr:" + payStr);
						if (payStr.startsWith("[")) {
							List<MsAcctBookDef> memberPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
							for (int i = 0; i < memberPayList.size(); i++) {
								long useMoney = SybUtil.stringToLong(memberPayList.get(i).getUseMoney());
								receiveMoney += useMoney;
							}
						} else {
							receiveMoney += SybUtil.stringToLong(payStr);
						}
					} else {
						if ("parents".equals(Global.getShopPayTypeData(keyStr).getExt2())) {
							JSONArray childPayListArr = JSON.parseArray(payWayObject.get(keyStr).toString());
							for (int i = 0; i < childPayListArr.size(); i++) {
								JSONObject object = (JSONObject) childPayListArr.get(i);
								Long useMoney = object.getLong("useMoney");
								receiveMoney += useMoney;
							}
						} else {
							long value = SybUtil.stringToLong((String) payWayObject.get(keyStr));
							receiveMoney += value;
						}
					}
				}
				long chaReceiveMoney = 0;
				if (null != oriExchangeGoodsSales.getReceivedMoney()) {
					// The tenders, including exchange_pay, must cancel the original document's
					// receivedMoney to within 100 units, or the amounts are rejected.
					chaReceiveMoney = oriExchangeGoodsSales.getReceivedMoney() + receiveMoney;
				} else {
					chaReceiveMoney = 0 + receiveMoney;
				}

				if (Math.abs(chaReceiveMoney) >= 100) {
					return JSON.toJSONString(JsonResultFactory.error("金额参数有误"));
				}
				payWay = JSON.toJSONString(payWayObject);
			} else {
				SysOfficeConfig config = Global.getShopPayTypeData(payWay);
				String shopPayType = null;
				if (null != config) {
					shopPayType = config.getExt1();
				}

				if (shopPayType == null) {
					return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
				}
				if (shopPayType.equals("online")) {
					return JSON.toJSONString(JsonResultFactory.error("商品退换货不支持在线支付方式[" + config.getItemName() + "]退款，请选择其他支付方式！"));
				}

				// 原单支付方式非组合支付
				combinationPay = true;
				Map<String, Object> payWayObject = new HashMap<>();
				payWayObject.put("exchange_pay", realPay + "");
				// The two entries together always total -oriRealPay. Example: oriRealPay 1000000
				// and realPay 300000 give exchange_pay "300000" and the chosen method "-1300000".
				payWayObject.put(payWay, (-oriExchangeGoodsSales.getRealPay() - realPay) + "");
				payWay = JSON.toJSONString(payWayObject);
			}

			List<GoodsSalesTicketRecycleRecord> recycleRecordList = GoodsSendTicketRelsUtils.verifyGiftCouponsConvertDiscount(mySqlConn, oriExchangeGoodsSales, exchangeGoodsSalesDetailList, isOnlinePay);
			// 计算商品销售数量
			long goodsCountNum = 0;
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				goodsCountNum += goodsItem.getSalesNumber();
			}

			// 检查商品单次销售最大数量
			if (Global.getPosProperties("pos.sales.max.num") != null && !Global.getPosProperties("pos.sales.max.num").equals("")) {
				long maxNum = Long.parseLong(Global.getPosProperties("pos.sales.max.num"));
				if (goodsCountNum > maxNum) {
					return JSON.toJSONString(JsonResultFactory.error("单笔销售单商品数量不能超过" + maxNum));
				}
			}
			// 检查应付和实付差
			if (Math.abs(salesInfo.getDuePay() - salesInfo.getRealPay()) > 10000) {
				return JSON.toJSONString(JsonResultFactory.error("损溢金额不能大于1元"));
			}

			// 换货销售时
			if (isSalesGoods) {
				// 验证会员该笔支付是否能够超额
				GoodsBaseUtils.checkMemberPayLimit(connH2DB, mySqlConn, payWay, combinationPay, salesInfo);
			}
			// 验证信用额度
			String resultFlag = GoodsBaseUtils.checkRreditLimitBalance(salesInfo, salesGoodsList, currentUser, connH2DB, mySqlConn);
			if (null != resultFlag) {
				return resultFlag;
			}
			Map<String, List<GoodsSalesDetailExtend>> checkValidMap = new HashMap<>();
			CheckExchangeRefundPojo refundPojo = new CheckExchangeRefundPojo();
			// 检查退货商品
			resultFlag = checkGoodsRefund(connH2DB, mySqlConn, currentUser, oriExchangeGoodsSales, exchangeGoodsSalesDetailList, refundType, exchangePayMoney, refundPojo, checkValidMap);
			if (null != resultFlag) {
				return resultFlag;
			}
			// 获取换货类型
			String exchangeType = refundPojo.getExchangeType();

			CheckExchangeSalesPojo salesPojo = new CheckExchangeSalesPojo();
			// 查询原单已赠送的券
			if (refundPojo.getRefundFlag() || "FULL".equals(refundType)) {
				List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "MemberSendTickets.query", new Object[] { oriExchangeGoodsSales.getMemberId(), oriExchangeGoodsSales.getSalesNo(), "01", "04" });
				salesPojo.setGoodsSendTicketList(goodsSendTicketList);
			}
			// 检查换货销售商品
			resultFlag = checkGoodsSales(connH2DB, mySqlConn, currentUser, salesInfo, salesGoodsList, depositDetailList, exchangeGoodsSalesDetailList, refundType, goodsPromotionRelationList,
					salesPojo, checkValidMap);
			if (null != resultFlag) {
				return resultFlag;
			}
			// 避免并发重复提交操作
			if (!Global.checkRequest(connH2DB, tranId)) {
				return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
			}

			if (!checkValidMap.isEmpty()) {
				List<BottomCodeBatchGoodsRequest> batchGoodsList = new ArrayList<>();
				for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : checkValidMap.entrySet()) {
					if (CommonUtils.isNotEmptyForList(entry.getValue())) {
						BottomCodeBatchGoodsRequest batchGoodsRequest = new BottomCodeBatchGoodsRequest();
						batchGoodsRequest.setGoodsId(entry.getKey());
						batchGoodsRequest.setSeriesSecurityList(entry.getValue());
						batchGoodsList.add(batchGoodsRequest);
					}
				}
				String securityCodeConfirm = Global.getPosProperties("security.code.confirm", "false");
				// Bottom codes collected by both goods checks are verified in one batch, and only
				// when security.code.confirm is "true". The exception message becomes the error
				// reply.
				if (!batchGoodsList.isEmpty() && "true".equals(securityCodeConfirm)) {
					// 批量校验销售商品底码
					BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
					batchRequest.setShopId(currentUser.getOfficeId());
					batchRequest.setGoodsList(batchGoodsList);
					try {
						// 核验销售商品底码是否有效
						GoodsSalesDetailExtendUtils.checkBatchValidBottomCodeByPos(batchRequest);
					} catch (Exception exception) {
						// 使用报错信息
						return JSON.toJSONString(JsonResultFactory.error(exception.getMessage()));
					}
				}
			}
			// 退货单处理
			if (tmpSalesId != null && !tmpSalesId.equals("")) {
				GoodsBaseUtils.deleteTempGoodsSalesDetail(connH2DB, tmpSalesId);
			}
			// The refund number is drawn before the sale number from the same sequence, so the
			// refund document always gets the earlier number.
			String orderRefundId = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);
			
			refundPojo.setIsOnlinePay(isOnlinePay);
            if (isSalesGoods) {
                // In a sale the returned goods are settled wholly by the exchange credit. In a
                // refund the refund carries the built tender map and the new sale is paid by
                // exchange_pay. The branch at 586 mirrors this.
                refundPojo.setPayWay("exchange_pay");
            } else {
                refundPojo.setPayWay(payWay);
            }
			// The refund is saved with no change, so the received money of the original document
			// is set to its realPay.
			oriExchangeGoodsSales.setReceivedMoney(oriExchangeGoodsSales.getRealPay());
			oriExchangeGoodsSales.setCurrentRefundPointAmount(salesInfo.getCurrentRefundPointAmount());
			resultFlag = saveGoodsRefund(connH2DB, mySqlConn, currentUser, orderRefundId, refundType, oriExchangeGoodsSales, exchangeGoodsSalesDetailList, refundPojo, date, recycleRecordList);
			if (null != resultFlag) {
				return resultFlag;
			}
			Map<String, Object> refundPayInfo = refundPojo.getRefundPayInfo();

			// 换货销售单处理
			String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);
			salesPojo.setIsOnlinePay(isOnlinePay);
			if (isSalesGoods) {
				// 换货销售支付方式
				salesPojo.setPayWay(payWay);
				// The sale's received money now includes the exchange credit, matching the check
				// that received plus credit covers realPay.
				salesInfo.setReceivedMoney(salesInfo.getReceivedMoney() + salesInfo.getExchangePayMoney());
			} else {
				salesPojo.setPayWay("exchange_pay");
				// 退款时不存在现金找零，把实收设置为实付
				salesInfo.setReceivedMoney(salesInfo.getRealPay());
			}
			// 此次交易是否退会员储值卡金额
			salesPojo.setIsReturnMemberCard(isReturnMemberCard);

			try {
				// The pause and the re-read of the time give the exchange sale, and the exchange
				// record below, a time at least one second after the time read before validation,
				// which the refund is saved with. An interrupt is ignored.
				Thread.sleep(1000); // 暂停1秒
			} catch (Exception e) {

			}
			date = Global.getCurDateTime();
			resultFlag = saveGoodsSales(connH2DB, mySqlConn, currentUser, salesNo, salesInfo, salesGoodsList, goodsPromotionRelationList, depositDetailList, salesPojo, goodsTicketRelationJson,
					date, brandCouponAvailableDtoList);
			if (null != resultFlag) {
				return resultFlag;
			}
			Map<String, Object> salesPayInfo = salesPojo.getSalesPayInfo();

			// 促销赠券列表
			List<GoodsTicket> promotionSendTicketList = salesPojo.getPromotionSendTicketList();

			// 处理换货完成后的其他操作
			Map<String, Object> map = new HashMap<>();
			List<GoodsTicket> sendTicketList = null;
			// Ticket sending failures are only logged, so the exchange still commits without the
			// automatic tickets.
			try {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				// 标记为换货的单据不进行赠券
				if (StringUtils.isNullOrEmpty(salesInfo.getExField10()) || salesInfo.getExField10().trim().equals("exchange") == false) {
					// 处理商品自动赠券的逻辑
					sendTicketList = GoodsTicketService.sendTicketsByGoods(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(), salesGoodsList, currentUser.getOfficeId(), isOnlinePay);
					// 将自动赠送的优惠券同步至PRM
					GoodsTicketSynPrmUtils.addTicket(sendTicketList);
				}
				// 将商品自动赠送赠券列表传回前台
				if (null != sendTicketList) {
					map.put("sendTicketList", sendTicketList);
				}
			} catch (Exception e1) {
				LOG.error("商品自动赠券失败！", e1);
			}

			// 保存销售退换货明细
			String exchangeNo = PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 3);
			saveGoodsSalesRefundExchange(connH2DB, mySqlConn, currentUser, exchangeNo, salesNo, orderRefundId, date, exchangeType, salesInfo.getOriExchangeGoodsSales().getRealPay(), salesInfo.getRealPay(), isOnlinePay, salesInfo.getOriExchangeGoodsSales(),
				exchangeGoodsSalesDetailList, salesGoodsList, salesInfo.getRemarks());
			// 将促销赠券列表传回前台
			map.put("promotionSendTicketList", promotionSendTicketList);
			if (isSalesGoods) {
				map.put("paySeq", salesPayInfo.get("paySeqList"));// 商品销售支付流水号
				map.put("paySeqWay", salesPayInfo.get("paySeqWay"));// 商品销售支付流水号
			} else {
				map.put("paySeq", refundPayInfo.get("paySeqList"));// 退货支付流水号
				map.put("paySeqWay", refundPayInfo.get("paySeqWay"));// 退货支付流水号
			}
			map.put("salesNo", salesNo);
			map.put("salesDate", date);
			map.put("refundSalesId", orderRefundId);
			map.put("exchangeNo", exchangeNo);
			// 提交到数据库

			if (mySqlConn != null) {
				// MySQL commits before H2. CHECKPOINT SYNC then makes H2 write its committed state
				// to disk.
				mySqlConn.commit();
				GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
			}
			connH2DB.commit();
			Statement stmt = connH2DB.createStatement();
			stmt.execute("CHECKPOINT SYNC");
			stmt.close();
			// 冻结品牌优惠券
			boolean isCouponFreeze = BrandCouponController.couponFreeze(connH2DB,mySqlConn,salesNo,date,brandCouponAvailableDtoList);
			map.put("couponFreeze",isCouponFreeze);
			connH2DB.commit();
			return JSON.toJSONString(JsonResultFactory.success("保存退换货单据成功！", map));
		} catch (Exception e1) {
			errorMsg = e1.getMessage();
			LOG.error("保存退换货单据失败！", e1);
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
			// Runs on every exit, including early error returns, and sets the member refresh flag
			// each time.
			Global.MEMBER_FLUSH = true;
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.error("保存退换货单据失败:" + errorMsg));
	}


	/**
	 * 检测售货：营销活动限制、库存、识别序列号/防伪码及寄存限额的校验
	 * 
	 * @return 校验失败时的错误信息JSON，校验通过时为null
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static String checkGoodsSales(Connection connH2DB, Connection mySqlConn, User currentUser,
			GoodsSales salesInfo, List<GoodsSalesDetail> salesGoodsList,
			List<GoodsSalesDepositDetail> depositDetailList, List<GoodsSalesDetail> exchangeGoodsSalesDetailList,
			String refundType, List<GoodsPromotionRelationPojo> goodsPromotionRelationList, CheckExchangeSalesPojo salesPojo,
			Map<String,List<GoodsSalesDetailExtend>> checkValidMap) throws Exception {
		// 会员营销活动优惠券校验
		if (CommonUtils.isNotEmptyForList(goodsPromotionRelationList)) {
			// Each promotion is checked once, even when several lines carry it.
			List<String> collect = goodsPromotionRelationList.stream().map(GoodsPromotionRelationPojo::getPromotionId)
					.filter(Objects::nonNull).distinct().collect(Collectors.toList());
			// Only RuntimeException from these checks turns into an error result. Checked
			// exceptions still reach the caller.
			try {
				// 营销活动使用次数校验
				GoodsSalesController.checkedPromUseLimit(collect, salesInfo.getExternalSaleNo());
				// 营销活动有效期结束时间校验
				GoodsSalesController.checkedPromEndDate(collect);
				// 会员营销活动可使用次数校验
				GoodsSalesController.checkedPromMemberUseLimit(connH2DB, mySqlConn, collect, salesInfo.getMemberId(),
						salesInfo.getExternalSaleNo());
			} catch (RuntimeException e) {
				LOG.error("结算校验失败：{}", e);
				return JSON.toJSONString(JsonResultFactory.error("结算校验失败，".concat(e.getMessage())));
			}
		}
		// 校验退货原单提货的信息
		Map<String, Long> goodsNumMap = new HashMap<String, Long>();
		Map<String, Long> goodsDepositNumMap = new HashMap<String, Long>();
		Long depositRefundAmount = 0L;
		for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
			Long goodsNum = goodsNumMap.get(goodsItem.getGoodsId());
			if (null == goodsNum) {
				goodsNum = goodsItem.getSalesReturnNo();
			} else {
				goodsNum = goodsNum + goodsItem.getSalesReturnNo();
			}
			goodsNumMap.put(goodsItem.getGoodsId(), goodsNum);
			// The check uses the running total for the goods, not this line's quantity. A goods
			// whose total so far is not positive adds nothing to deposit accounting.
			if (null == goodsNum || goodsNum <= 0) {
				continue;
			}
			if (null == goodsItem.getDepositPojo()) {
				continue;
			}
			Long depositReturnTotal = 0L;
			// A FULL refund returns the whole deposited quantity, while other types return only
			// the deposit return number. Math.abs adds either sign as a positive quantity.
			if ("FULL".equals(refundType)) {
				if (String.valueOf(goodsItem.getDepositPojo().getDepositNumber()) != null) {
					depositReturnTotal = depositReturnTotal + Math.abs(goodsItem.getDepositPojo().getDepositNumber());
				}
			} else {
				if (String.valueOf(goodsItem.getDepositPojo().getDepositReturnNo()) != null) {
					depositReturnTotal = depositReturnTotal + Math.abs(goodsItem.getDepositPojo().getDepositReturnNo());
				}
			}
			if (depositReturnTotal <= 0) {
				continue;
			}
			Long goodsDepositNum = goodsDepositNumMap.get(goodsItem.getGoodsId());
			if (null == goodsDepositNum) {
				goodsDepositNum = depositReturnTotal;
			} else {
				goodsDepositNum = goodsDepositNum + depositReturnTotal;
			}
			goodsDepositNumMap.put(goodsItem.getGoodsId(), goodsDepositNum);
			// This is money in minor units. For example, 2 deposited units at deal price 1500 add
			// 3000, which later offsets the store-wide deposit limit.
			depositRefundAmount += depositReturnTotal * goodsItem.getDealPrice();
		}
		List<GoodsTicket> goodsSendTicketList = salesPojo.getGoodsSendTicketList();
		// 判断赠送的优惠券是否无效
		StringBuilder numberBuilder = new StringBuilder();
		// This holds the quantity sold per goods id in the new sale, summed over lines, with
		// coupon lines left out.
		Map<String, Long> sameGoodsMap = new HashMap<>();
		for (GoodsSalesDetail salesDetail : salesGoodsList) {
			// Negative-price lines are coupon lines and are not counted as goods. If the coupon is
			// one the original order handed out, it will be taken back, so using it is rejected.
			if(salesDetail.getDealPrice() < 0L) {
				if(!StringUtils.isNullOrEmpty(salesDetail.getTicketId()) && CommonUtils.isNotEmptyForList(goodsSendTicketList)) {
					for (GoodsTicket goodsTicket : goodsSendTicketList) {
						if(salesDetail.getTicketId().equals(goodsTicket.getId())) {
							numberBuilder.append("[" + goodsTicket.getNo() + "]" + goodsTicket.getName() + ",");
							break;
						}
					}
				}
				continue;
			}
			
			String goodsId = salesDetail.getGoodsId();
			if(sameGoodsMap.get(goodsId) != null) {
				Long number = sameGoodsMap.get(goodsId);
				number += salesDetail.getSalesNumber();
				sameGoodsMap.put(goodsId, number);
			}else {
				sameGoodsMap.put(goodsId, salesDetail.getSalesNumber());
			}
		}
		if(numberBuilder.length() > 0) {
			// The trailing comma is dropped from the coupon list.
			return JSON.toJSONString(JsonResultFactory.error("如下优惠券因为原单商品全部退换货将要被回收，不可使用：" + numberBuilder.substring(0, numberBuilder.length()-1)));
		}
		
		// 检验库存
		String exchangeDepositType = salesInfo.getExchangeDepositType();
		Map<String, Long> goodsDepositNumberMap = new HashMap<String, Long>();
		numberBuilder = new StringBuilder();
		List<String> depositGoodsIdList = new ArrayList<>();
		if (CommonUtils.isNotEmptyForList(depositDetailList)) {
			for (GoodsSalesDepositDetail depositDetail : depositDetailList) {
				String goodsId = depositDetail.getGoodsId();
				depositGoodsIdList.add(goodsId);
				// A goods cannot have more units deposited than were sold in this sale.
				if(sameGoodsMap.get(goodsId) < depositDetail.getDepositNumber()) {
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[] { goodsId });
					return JSON.toJSONString(JsonResultFactory.error(goodsDetail.getName() + "寄存数量不合理，最多寄存："+sameGoodsMap.get(goodsId)));
				}
				Long goodsNumber = goodsDepositNumberMap.get(depositDetail.getGoodsId());
				if (null == goodsNumber) {
					goodsNumber = 0L;
				}
				goodsDepositNumberMap.put(depositDetail.getGoodsId(), goodsNumber + depositDetail.getDepositNumber());
				
				// Units that must come from stock are the units sold, minus the units deposited
				// now, minus the units returned, plus the returned units that had been deposited.
				// For example, sold 5, deposit 2, return 3 with 1 of them deposited gives 5-2-3+1
				// = 1.
				long remainingSalesNumber = sameGoodsMap.get(goodsId) - depositDetail.getDepositNumber();
				if (goodsNumMap.containsKey(goodsId)) {
					remainingSalesNumber = remainingSalesNumber - goodsNumMap.get(goodsId);
				}
				if (goodsDepositNumMap.containsKey(goodsId)) {
					remainingSalesNumber = remainingSalesNumber + goodsDepositNumMap.get(goodsId);
				}
				if (remainingSalesNumber > 0) {
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[] { goodsId });
					GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
					// The stock check applies only when negative stock is switched off, an
					// inventory-control row exists, the manage mode is not "2", and stock is below
					// the units needed. If negativeSalesLimitByKind returns false, the goods
					// passes without error.
					if (Global.getPosProperties("negative.stock.flag").equals("false")
							&& null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode()) && goodInvCtrl.getQuantity() < remainingSalesNumber) {
						boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(), goodsDetail.getKindId(), goodsId);
						if (!invCtrlFlag) {
							continue;
						} else {
							if (!"0".equals(currentUser.getShopStockSwitch())) {
								numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() +
										"),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
							} else {
								numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),");
							}
						}
					}
				}
			}
			if(numberBuilder.length() > 0) {
				return JSON.toJSONString(JsonResultFactory.error("如下退换货销售商品库存不足：" + numberBuilder.substring(0, numberBuilder.length()-1)));
			}
		}
		// Goods with a deposit line were checked above. When the type is not "1", every other
		// goods is checked against its full sold quantity, adjusted by returns.
		if (!"1".equals(exchangeDepositType)) {
			for(Map.Entry<String, Long> entry : sameGoodsMap.entrySet()) {
				if(!depositGoodsIdList.contains(entry.getKey())) {
					String goodsId = entry.getKey();
					long remainingSalesNumber = entry.getValue();
					if (goodsNumMap.containsKey(goodsId)) {
						remainingSalesNumber = remainingSalesNumber - goodsNumMap.get(goodsId);
					}
					if (goodsDepositNumMap.containsKey(goodsId)) {
						remainingSalesNumber = remainingSalesNumber + goodsDepositNumMap.get(goodsId);
					}
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[] { goodsId });
					GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
					if (Global.getPosProperties("negative.stock.flag").equals("false") && null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode())
							&& goodInvCtrl.getQuantity() < remainingSalesNumber) {
						boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(), goodsDetail.getKindId(), goodsId);
						if (!invCtrlFlag) {
							continue;
						} else {
							if (!"0".equals(currentUser.getShopStockSwitch())) {
								numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
							} else {
								numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),");
							}
						}
					}
				}
			}
			if(numberBuilder.length() > 0) {
				return JSON.toJSONString(JsonResultFactory.error("如下退换货销售商品库存不足：" + numberBuilder.substring(0, numberBuilder.length()-1)));
			}
		}

		/**
		 * 1.商品的正则表达式和前缀需要做处理
		 * 2.校验商品是否有提货信息
		 */
		String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
		if (!"1".equals(exchangeDepositType)
				&& "true".equals(securityCodeFlag)) {
			List<String> goodsIdsList = new ArrayList<String>();
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
                // The bottom-code settings must be on each line before its flag is read and copied
                // below.
                GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);

				// Lines already flagged keep their flag. Only the others get the flag from their
				// goods record, in ExField10.
				if ("1".equals(goodsItem.getSecurityCodeFlag())
						|| "2".equals(goodsItem.getSecurityCodeFlag())) {
					// 已有序列号或防伪码标识的商品不用查询
					continue;
				}
				goodsIdsList.add(goodsItem.getGoodsId());
			}
			if (CommonUtils.isNotEmptyForList(goodsIdsList)) {
				String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
				// The query text holds "{0}" where the id list belongs, and it is expanded into
				// one "?" per goods id, so three ids become "?,?,?". If a "?" comes before "{0}",
				// the office id is bound first; otherwise it is bound after the ids. This works
				// only while the template has exactly one other parameter.
				int idsPos = goodsQuerySql.indexOf("{0}");
				boolean officeIdFirst = idsPos > 0 && goodsQuerySql.substring(0, idsPos).indexOf('?') >= 0;
				String goodsIdsPlaceholders = String.join(",", Collections.nCopies(goodsIdsList.size(), "?"));
				goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsPlaceholders);
				List<Object> queryParams = new ArrayList<Object>();
				if (officeIdFirst) {
					queryParams.add(currentUser.getOfficeId());
				}
				queryParams.addAll(goodsIdsList);
				if (!officeIdFirst) {
					queryParams.add(currentUser.getOfficeId());
				}
				List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB, GoodsBase.class, goodsQuerySql,
						queryParams.toArray());
				for (GoodsBase goodsBase : goodsBaseList) {
					for (GoodsSalesDetail goodsItem : salesGoodsList) {
						if ("1".equals(goodsItem.getSecurityCodeFlag())
								|| "2".equals(goodsItem.getSecurityCodeFlag())) {
							continue;
						}
						if (goodsBase.getId().equals(goodsItem.getGoodsId())) {
							goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
						}
					}
				}
			}
		}
		Long salesNumber = 0L;
		Long depositNumber = 0L;
		Long duePickNumber = 0L;
		StringBuilder pickBuilder = new StringBuilder();
		Set<String> goodsIdSet = new HashSet<String>();
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			if (!"1".equals(exchangeDepositType)
					&& ("1".equals(goodsItem.getSecurityCodeFlag())
					|| "2".equals(goodsItem.getSecurityCodeFlag()))
					&& "true".equals(securityCodeFlag)) {
				String goodsId = goodsItem.getGoodsId();
				if(goodsIdSet.contains(goodsId)) {
					continue;
				}
				goodsIdSet.add(goodsId);
				salesNumber = sameGoodsMap.get(goodsId);
				if(null == salesNumber) {
					salesNumber = 0L;
				}
				depositNumber = goodsDepositNumberMap.get(goodsId);
				if(null == depositNumber) {
					depositNumber = 0L;
				}
				// Only units not deposited need codes. For example, 4 sold with 1 deposited needs
				// exactly 3 entries. The totals come from sameGoodsMap, so goodsIdSet makes sure
				// each goods is checked once, however many lines it has.
				duePickNumber = salesNumber - depositNumber;
				if(duePickNumber > 0L) {
					if (null == salesInfo.getGoodsSalesDetailSecurityList() || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
						if("1".equals(goodsItem.getSecurityCodeFlag())) {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为0,小于本次提货数量"+duePickNumber+";");
						}else {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为0,小于本次提货数量"+duePickNumber+";");
						}
						continue;
					}
					List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
					if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
						if("1".equals(goodsItem.getSecurityCodeFlag())) {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为0,小于本次提货数量"+duePickNumber+";");
						}else {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为0,小于本次提货数量"+duePickNumber+";");
						}
						continue;
					}
					List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();

					for(GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
						// Flag "1" counts an entry only when both serial number and security code
						// are filled in. Flag "2" needs the security code alone. Entries that fall
						// short are not counted.
						if("1".equals(goodsItem.getSecurityCodeFlag())) {
							// 勾选序列号时，必须包含序列号和防伪码两项内容
							if(StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber())
									|| StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
								continue;
							}
							newDetailExtendList.add(detailExtend);
						}else if("2".equals(goodsItem.getSecurityCodeFlag())
								&& !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
							newDetailExtendList.add(detailExtend);
						}
					}
					// The count must match exactly, and both more and fewer are reported. Errors
					// for all goods are collected and shown together after the loop.
					if(duePickNumber > newDetailExtendList.size()) {
						if("1".equals(goodsItem.getSecurityCodeFlag())) {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+"，小于本次提货数量"+duePickNumber+"，请重新填写;");
						}else {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+"，小于本次提货数量"+duePickNumber+"，请重新填写;");
						}
					}else if(duePickNumber < newDetailExtendList.size()) {
						if("1".equals(goodsItem.getSecurityCodeFlag())) {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+"，大于本次提货数量"+duePickNumber+"，请重新填写;");
						}else {
							pickBuilder.append("\n商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+"，大于本次提货数量"+duePickNumber+"，请重新填写;");
						}
					}else {
						// On an exact count, the filtered list replaces the stored one. This way
						// the duplicate and already-used checks below see only complete entries.
						salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
					}
				}
			}
			// Every line must have a positive quantity. This error returns at once, ahead of any
			// code errors collected so far.
			if (goodsItem.getSalesNumber() <= 0) {
				return JSON.toJSONString(
						JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")\n购买数量必须大于0"));
			}
			// For type "1", any kind code starting with an entry of pos.deposit.limitByKind cannot
			// be deposited. For example, "01,03" rejects "0102" and "0301". The kind code is taken
			// from the line or looked up by kind id, and it must not be empty.
			if ("1".equals(exchangeDepositType)
					&& goodsItem.getDealPrice() >= 0) {
				String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
				if (!StringUtils.isNullOrEmpty(limitByKind)) {
					String kindcode = null;
					if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
						GoodsKind kindInfo = GoodsKindService.get(goodsItem.getKindId());
						if (null != kindInfo) {
							kindcode = kindInfo.getCode();
						}
					} else {
						kindcode = goodsItem.getKindCode();
					}
					if (StringUtils.isNullOrEmpty(kindcode)) {
						return JSON.toJSONString(
								JsonResultFactory.error("商品[" + goodsItem.getBarCode() + "]分类为空，请同步POS商品分类"));
					}
					String[] kindCodeList = limitByKind.split(",");
					for (String code : kindCodeList) {
						if (kindcode.indexOf(code, 0) == 0) {
							return JSON.toJSONString(
									JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")不支持寄存"));
						}
					}
				}
			}
		}
		if(pickBuilder.length() > 0) {
			return JSON.toJSONString(
					JsonResultFactory.error("下方退换货销售商品的序列号或防伪码填写异常：\n" + pickBuilder.substring(0, pickBuilder.length()-1)));
		}

		// 校验识别序列号或防伪码是否重复、是否已被使用
		if (!"1".equals(exchangeDepositType)
				&& "true".equals(securityCodeFlag)
				&& null != salesInfo.getGoodsSalesDetailSecurityList()
				&& !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
				&& salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
			// 1.判断识别码是否存在重复的
			Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap =new HashMap<String, List<GoodsSalesDetailExtend>>();
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				// Coupon lines are skipped. Each entry gets its line's bottom-code settings, so
				// pickup codes can be recognized below.
				if(StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && ("1".equals(goodsItem.getSecurityCodeFlag())
						|| "2".equals(goodsItem.getSecurityCodeFlag()))) {
					List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
					if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)) {
						goodsSalesDetailExtendList.forEach(v->{
							v.setCheckBottomCode(goodsItem.getCheckBottomCode());
							v.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
							v.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
						});
						allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
					}
				}
			}
			if(allDetailExtendMap.size()>0) {
				StringBuilder builder = new StringBuilder();
				List<String> bottomCodeList = new ArrayList<>();
				List<String> extendGoodsIdList = new ArrayList<>();
				
				for(Map.Entry<String, List<GoodsSalesDetailExtend>> entry : allDetailExtendMap.entrySet()) {
					List<GoodsSalesDetailExtend> extendInfo = entry.getValue();
					for(GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
						if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
							// 不是提货码才判断序列号是否重复
							if (StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
								// 如果重复，提示给用户
								if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
									builder.append(salesDetailExtend.getGoodsName()+"【"+salesDetailExtend.getSecurityCode()+"】" + "\n");
								}else {
									bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
									if(!extendGoodsIdList.contains(salesDetailExtend.getGoodsId())) {
										extendGoodsIdList.add(salesDetailExtend.getGoodsId());
									}
									// 3.没有提示重复的序列号，都添加到校验有效性的map中
									List<GoodsSalesDetailExtend> checkList = checkValidMap.get(salesDetailExtend.getGoodsId());
									if(null == checkList) {
										checkList = new ArrayList<>();
									}
									checkList.add(salesDetailExtend);
									checkValidMap.put(salesDetailExtend.getGoodsId(), checkList);
								}
							}
						}
					}
				}
				// Duplicates within this sale are reported before the database is asked about
				// earlier use.
				if(builder.length()>0) {
					return JSON.toJSONString(
							JsonResultFactory.error("下方退换货销售商品的识别序列号或防伪码重复:\n" + builder));
				}
				// 2. 判断序列号是否被使用过
				if(null==mySqlConn) {
					// Reassigning the parameter opens a connection for this method only. The
					// caller's reference stays null.
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				Map<String,List<GoodsSalesDetailExtend>> usedMap = GoodsSalesDetailExtendUtils.checkRepeatBottomCode(connH2DB, mySqlConn,
						extendGoodsIdList, bottomCodeList);
				if(null != usedMap) {
					builder = new StringBuilder();
					for(Map.Entry<String,List<GoodsSalesDetailExtend>> entry : usedMap.entrySet()) {
						// Only codes that were actually entered for this goods are reported. They
						// are matched case-insensitively, and pickup codes are left out.
						List<String> securityCodeList = salesInfo.getGoodsSalesDetailSecurityList().get(entry.getKey()).stream().filter(v->!StringUtils.isNullOrEmpty(v.getSecurityCode()) && !v.getSecurityCode().equalsIgnoreCase(v.getSpecialBottomCode())).map(GoodsSalesDetailExtend::getSecurityCode).map(String::toLowerCase).collect(Collectors.toList());
						List<String> newSecurityCodeList = new ArrayList<>();
						for(GoodsSalesDetailExtend detailExtend : entry.getValue()) {
							if (!securityCodeList.contains(detailExtend.getSecurityCode().toLowerCase())) {
								continue;
							}
							newSecurityCodeList.add(detailExtend.getSecurityCode());
						}
						if(!newSecurityCodeList.isEmpty()) {
							String goodsName = "";
							for (GoodsSalesDetail goodsItem : salesGoodsList) {
								if(entry.getKey().equals(goodsItem.getGoodsId())) {
									goodsName = goodsItem.getGoodsName();
									break;
								}
							}
							for(String securityCode : newSecurityCodeList) {
								builder.append(goodsName+"【"+securityCode+"】" + "\n");
							}
						}
					}
					if(builder.length()>0) {
						return JSON.toJSONString(
								JsonResultFactory.error("下方退换货销售商品的识别序列号或防伪码已被使用:\n" + builder));
					}
				}
			}
		}
		// 判断寄存完整性
		if (!"0".equals(exchangeDepositType)) {
			if ("2".equals(exchangeDepositType)) {
				String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList,
						"2", salesInfo.getSalesNo());
				if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
					return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
				}
			} else {
				String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList,
						"1", salesInfo.getSalesNo());
				if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
					return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
				}
			}

			GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class,
					"goodsDepositLimit.query", new Object[] { currentUser.getOfficeId() });
			List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn, GoodsDepositLimitByCode.class,
					"goodsDepositLimitByCode.query", new Object[] { currentUser.getOfficeId() });
			List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<GoodsDepositLimitByCode>();
			List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<GoodsDepositLimitByCode>();

			int kindCodeLength = 0;
			if (!(goodsDepositLimitByCodeList == null || goodsDepositLimitByCodeList.size() == 0)) {
				for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
					if ("1".equals(item.getType())) {
						limitByBrands.add(item);
					} else {
						limitByKinds.add(item);
					}
				}
			}
			// 判断寄存最大限额
			boolean checkDepositLimit = false;
			// A store-level row with maximum 0 rejects any deposit. A negative amount already
			// deposited marks it as not yet loaded. It is then queried and floored at 0, and the
			// balance is the maximum minus that amount, also floored at 0. For example, maximum
			// 100000 with 120000 deposited gives 0.
			if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
				checkDepositLimit = true;
				if (goodsDepositLimit.getMaxMoney() == 0L) {
					return JSON.toJSONString(JsonResultFactory.error("门店寄存最大限额为0，不支持寄存"));
				}
				if (goodsDepositLimit.getHasDepositeMoney() < 0) {
					Long hasDepositeMoney = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "goodsDepositLimit.selectAllByOfficeId",
							new Object[] { currentUser.getOfficeId() });
					if (hasDepositeMoney < 0) {
						hasDepositeMoney = 0L;
					}
					goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
					Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
					if (banlanceMoney < 0) {
						banlanceMoney = 0L;
					}
					goodsDepositLimit.setBanlanceMoney(banlanceMoney);
				}
				if (goodsDepositLimit.getBanlanceMoney() < 0) {
					goodsDepositLimit.setBanlanceMoney(0L);
				}
			}

			// 本次的寄存金额
			Long depositAmount = 0L;
			Map<String, Long> brandLimitMap = new HashMap<String, Long>();
			Map<String, Long> kindLimitMap = new HashMap<String, Long>();

			SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query",
					new Object[] { "pos.depositKindLimit.level" });
			String kindCodeStr = param.getItemValue();
			kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
			// The kind-limit level sets the length of the kind-code prefix, at two characters per
			// level, so level "2" keys totals by the first 4 characters. An empty value counts as
			// level 1. Kind codes shorter than the prefix are left out of the kind totals.
			kindCodeLength = Integer.parseInt(kindCodeStr) * 2;

			// 更新寄存分类寄存品牌的信息
			List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<GoodsDepositLimitByCode>();

			// 存放售货明细本次退货的寄存品牌信息
			Map<String, Long> refundBrandLimitMap = new HashMap<String, Long>();
			// 存放售货明细本次退货的寄存品类信息
			Map<String, Long> refundKindLimitMap = new HashMap<String, Long>();
			// 本次退款依次计算寄存信息
			if (!(limitByBrands == null || limitByBrands.size() == 0) || !(limitByKinds == null || limitByKinds.size() == 0)) {
				// These maps hold the deposit money returned by this refund per brand and per kind
				// prefix. It is subtracted from the new deposit before comparing with each
				// balance.
				for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
					if (null == goodsItem.getDepositPojo()) {
						continue;
					}
					Long depositReturnTotal = 0L;
					if ("FULL".equals(refundType)) {
						if (String.valueOf(goodsItem.getDepositPojo().getDepositNumber()) != null) {
							depositReturnTotal = depositReturnTotal
									+ Math.abs(goodsItem.getDepositPojo().getDepositNumber());
						}
					} else {
						if (String.valueOf(goodsItem.getDepositPojo().getDepositReturnNo()) != null) {
							depositReturnTotal = depositReturnTotal
									+ Math.abs(goodsItem.getDepositPojo().getDepositReturnNo());
						}
					}
					if (depositReturnTotal <= 0) {
						continue;
					}
					long currentMoney = depositReturnTotal * goodsItem.getDealPrice();
					if (!(limitByBrands == null || limitByBrands.size() == 0)) {
						String brandCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
							GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == brandInfo) {
								throw new Exception("未找到商品的品牌信息");
							}
							brandCode = brandInfo.getCode();
						}else {
							brandCode = goodsItem.getBrandCode();
						}
						if (refundBrandLimitMap.get(brandCode) != null) {
							long beforeMoney = refundBrandLimitMap.get(brandCode);
							refundBrandLimitMap.put(brandCode, currentMoney + beforeMoney);
						} else {
							refundBrandLimitMap.put(brandCode, currentMoney);
						}
					}
					if (!(limitByKinds == null || limitByKinds.size() == 0)) {
						String kindCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == KindInfo) {
								throw new Exception("未找到商品的品类信息");
							}
							kindCode = KindInfo.getCode();
						}else {
							kindCode = goodsItem.getKindCode();
						}
						if (kindCode.length() >= kindCodeLength) {
							kindCode = kindCode.substring(0, kindCodeLength);
							if (refundKindLimitMap.get(kindCode) != null) {
								long beforeMoney = refundKindLimitMap.get(kindCode);
								refundKindLimitMap.put(kindCode, currentMoney + beforeMoney);
							} else {
								refundKindLimitMap.put(kindCode, currentMoney);
							}
						}
					}
				}
			}
			// Type "2" deposits only part of the sale. Sale lines are turned into deposit details,
			// and amounts come from the parts createPartDepositDetail returns. Here depositAmount
			// is summed but not compared with the store balance.
			if ("2".equals(exchangeDepositType)) {
				List<GoodsSalesDepositDetail> detailList = new ArrayList<>();
				for (GoodsSalesDetail goodsItem : salesGoodsList) {
					// 把商品销售明细转成寄存明细
					GoodsSalesDepositDetail item = new GoodsSalesDepositDetail();
					item.setBarCode(goodsItem.getBarCode());
					item.setGoodsId(goodsItem.getGoodsId());
					item.setSalesPrice(goodsItem.getSalesPrice());
					item.setPayPrice(goodsItem.getPayPrice());
					item.setDealPrice(goodsItem.getDealPrice());
					item.setSalesNumber(goodsItem.getSalesNumber());
					detailList.add(item);
				}
				List<GoodsSalesDepositDetail> partDepositDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, false);
				// 计算寄存金额
				for (GoodsSalesDepositDetail item : partDepositDetail) {
					Long currentMoney = item.getDealPrice() * item.getDepositNumber();
					depositAmount = depositAmount + currentMoney;
					if (!(limitByBrands == null || limitByBrands.size() == 0)) {
						String brandCode = null;
						if (StringUtils.isNullOrEmpty(item.getBrandCode())) {
							GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
									new Object[] { item.getGoodsId() });
							if (null == brandInfo) {
								throw new Exception("未找到商品的品牌信息");
							}
							brandCode = brandInfo.getCode();
						}else {
							brandCode = item.getBrandCode();
						}
						if (brandLimitMap.get(brandCode) != null) {
							long beforeMoney = brandLimitMap.get(brandCode);
							brandLimitMap.put(brandCode, currentMoney + beforeMoney);
						} else {
							brandLimitMap.put(brandCode, currentMoney);
						}
					}
					if (!(limitByKinds == null || limitByKinds.size() == 0)) {
						String kindCode = null;
						if (StringUtils.isNullOrEmpty(item.getKindCode())) {
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
									new Object[] { item.getGoodsId() });
							if (null == KindInfo) {
								throw new Exception("未找到商品的品类信息");
							}
							kindCode = KindInfo.getCode();
						}else {
							kindCode = item.getKindCode();
						}
						if (kindCode.length() >= kindCodeLength) {
							kindCode = kindCode.substring(0, kindCodeLength);
							if (kindLimitMap.get(kindCode) != null) {
								long beforeMoney = kindLimitMap.get(kindCode);
								kindLimitMap.put(kindCode, currentMoney + beforeMoney);
							} else {
								kindLimitMap.put(kindCode, currentMoney);
							}
						}
					}
				}
			} else {
				// 计算寄存金额
				for (GoodsSalesDetail goodsItem : salesGoodsList) {
					if (checkDepositLimit) {
						if (goodsItem.getDealPrice() >= 0) {
							depositAmount += goodsItem.getSalesNumber() * goodsItem.getDealPrice();
						}
						// The running total is compared after each line, so the check fails at the
						// first line that pushes it over. Deposit money returned by this refund
						// counts as freed balance, and up to 100 money units over is tolerated.
						// For example, balance 50000, refund 10000 and deposit 60050 leave 50,
						// which passes. The shown balance is divided by the money scale and
						// rounded to 2 decimals.
						if ((depositAmount - goodsDepositLimit.getBanlanceMoney() - depositRefundAmount) > 100) {
							return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:" + new BigDecimal(goodsDepositLimit.getBanlanceMoney())
									.divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP) + "元"));
						}
					}
					// Negative-price lines are never counted. Without a store-level limit row,
					// brand and kind totals are not built in this branch.
					if (goodsDepositLimit == null || goodsItem.getDealPrice() < 0) {
						continue;
					}
					// 根据品牌和品类判断寄存限额
					long currentMoney = goodsItem.getSalesNumber() * goodsItem.getDealPrice();
					if (!(limitByBrands == null || limitByBrands.size() == 0)) {
						String brandCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
							GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == brandInfo) {
								throw new Exception("未找到商品的品牌信息");
							}
							brandCode = brandInfo.getCode();
						}else {
							brandCode = goodsItem.getBrandCode();
						}
						if (brandLimitMap.get(brandCode) != null) {
							long beforeMoney = brandLimitMap.get(brandCode);
							brandLimitMap.put(brandCode, currentMoney + beforeMoney);
						} else {
							brandLimitMap.put(brandCode, currentMoney);
						}
					}

					if (!(limitByKinds == null || limitByKinds.size() == 0)) {
						String kindCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == KindInfo) {
								throw new Exception("未找到商品的品类信息");
							}
							kindCode = KindInfo.getCode();
						}else {
							kindCode = goodsItem.getKindCode();
						}
						if (kindCode.length() >= kindCodeLength) {
							kindCode = kindCode.substring(0, kindCodeLength);
							if (kindLimitMap.get(kindCode) != null) {
								long beforeMoney = kindLimitMap.get(kindCode);
								kindLimitMap.put(kindCode, currentMoney + beforeMoney);
							} else {
								kindLimitMap.put(kindCode, currentMoney);
							}
						}
					}
				}
			}
			// 接着判断分类和品牌的信息
			if (!(limitByBrands == null || limitByBrands.size() == 0)) {
				// Each configured brand limit is matched to its total by code. A maximum of 0
				// rejects, and a net amount more than 100 over the balance rejects. Otherwise a
				// copy carrying the updated balance and deposited amount is queued, and the loaded
				// row is not changed. For example, balance 8000 with net 3000 queues balance 5000.
				for (GoodsDepositLimitByCode item : limitByBrands) {
					for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
						if (!item.getLimitCode().equals(entry.getKey())) {
							continue;
						}
						long banlanceMoney = item.getBanlanceMoney();
						long hasDepositMoney = item.getHasDepositeMoney();
						long currentMoney = entry.getValue();
						// 退货是否有寄存
						Long refundDepositMoney = refundBrandLimitMap.get(entry.getKey());
						if (null != refundDepositMoney) {
							currentMoney -= refundDepositMoney;
						}
						if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
							GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class,
									"goodsBrandInfoByCode.query", new Object[] { item.getLimitCode() });
							return JSON.toJSONString(
									JsonResultFactory.error(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存"));
						}
						if ((currentMoney - banlanceMoney) > 100) {
							GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class,
									"goodsBrandInfoByCode.query", new Object[] { item.getLimitCode() });
							return JSON.toJSONString(JsonResultFactory.error("已超出 " + BrandInfo.getBrandName()
									+ "品牌 的寄存最大限额，剩余可寄存金额为:"
									+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2,
											BigDecimal.ROUND_HALF_UP)
									+ "元"));
						}
						GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
						// BeanUtils.copyProperties takes the destination first, so this copies
						// item into tempItem.
						BeanUtils.copyProperties(tempItem, item);
						tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
						tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
						updateLimitByCode.add(tempItem);
					}
				}
			}
			// Kind limits follow the same rules as brand limits, keyed by the kind-code prefix.
			if (!(limitByKinds == null || limitByKinds.size() == 0)) {
				for (GoodsDepositLimitByCode item : limitByKinds) {
					for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
						if (!item.getLimitCode().equals(entry.getKey())) {
							continue;
						}
						long banlanceMoney = item.getBanlanceMoney();
						long hasDepositMoney = item.getHasDepositeMoney();
						long currentMoney = entry.getValue();
						// 退货是否有寄存
						Long refundDepositMoney = refundKindLimitMap.get(entry.getKey());
						if (null != refundDepositMoney) {
							currentMoney -= refundDepositMoney;
						}
						if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
									new Object[] { item.getLimitCode() });
							return JSON.toJSONString(JsonResultFactory.error(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存"));
						}
						if ((currentMoney - banlanceMoney) > 100) {
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
									new Object[] { item.getLimitCode() });
							return JSON.toJSONString(JsonResultFactory.error("已超出 " + KindInfo.getKindName()
									+ "品类 的寄存最大限额，剩余可寄存金额为:"
									+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2,
											BigDecimal.ROUND_HALF_UP)
									+ "元"));
						}
						GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
						BeanUtils.copyProperties(tempItem, item);
						tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
						tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
						updateLimitByCode.add(tempItem);
					}
				}
			}
			// Results go back to the caller through salesPojo, and a null return means every check
			// passed.
			salesPojo.setGoodsDepositLimit(goodsDepositLimit);
			salesPojo.setUpdateLimitByCode(updateLimitByCode);
			salesPojo.setDepositAmount(depositAmount);
			salesPojo.setDepositRefundAmount(depositRefundAmount);
		}
		return null;
	}


    private static int countPlaceholders(String sql) {
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            if (sql.charAt(i) == '?') {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a JSON error string for the first rule that fails, or null when the request may go
     * ahead. The method also changes its inputs. On the original sale it updates realPay, duePay
     * and the security-code map. On the exchange lines it updates dealPrice, ispromotion,
     * depositPojo, securityCodeFlag and pickId. It fills refundPojo, and it adds this request's
     * codes to checkValidMap per goods id. The rebate adjustment is applied to the same objects
     * each time, so call the method once per request.
     */
    private static String checkGoodsRefund(Connection connH2DB, Connection mySqlConn, User currentUser, GoodsSales oriExchangeGoodsSales, List<GoodsSalesDetail> exchangeGoodsSalesDetailList, String refundType, Long exchangePayMoney, CheckExchangeRefundPojo refundPojo, Map<String, List<GoodsSalesDetailExtend>> checkValidMap) throws Exception {
        // Subtracting the negated rebate is the same as adding the rebate amount. For example,
        // realPay -5000 with a rebate of 200 becomes -4800. duePay is shifted by the same amount,
        // so both are on the same basis for the total-refund check below.
        if (null != oriExchangeGoodsSales.getRealRebateDiscountAmount()) {
            // 计算刨除返利金额的原单实付，用于后面计算
            oriExchangeGoodsSales.setRealPay(oriExchangeGoodsSales.getRealPay() - oriExchangeGoodsSales.getRealRebateDiscountAmount().negate().longValue());
            oriExchangeGoodsSales.setDuePay(oriExchangeGoodsSales.getDuePay() - oriExchangeGoodsSales.getRealRebateDiscountAmount().negate().longValue());
        }

        CommonUtils.salesRemarksReplaceAll(oriExchangeGoodsSales);
        // 累计退款金额不能大于原单支付金额
        BigDecimal payMoney = DataBaseHelper.queryOneColumn(connH2DB, "GoodsSalingTotalMoney.query", new Object[]{oriExchangeGoodsSales.getSalesNo(), oriExchangeGoodsSales.getSalesNo()});
        if (payMoney == null || payMoney.longValue() <= 0) {
            String creatDate = CommonUtils.getSubstringDate(oriExchangeGoodsSales.getSalesNo());
            if (!StringUtils.isNullOrEmpty(creatDate)) {
                payMoney = DataBaseHelper.queryOneColumn(mySqlConn, "GoodsSalingTotalMoneyAndCreatDate.query", new Object[]{oriExchangeGoodsSales.getSalesNo(), creatDate, creatDate, oriExchangeGoodsSales.getSalesNo()});
            } else {
                payMoney = DataBaseHelper.queryOneColumn(mySqlConn, "GoodsSalingTotalMoney.query", new Object[]{oriExchangeGoodsSales.getSalesNo(), oriExchangeGoodsSales.getSalesNo()});
            }
        }
        // This is the tolerance for the total-refund check. It is 10000 for precision types "3",
        // "5" and "6", and 1000 for every other type, including the default "2".
        long gainsLoss = 0;
        String moneyPrecisionType = Global.getPosProperties("syn.posarm.precisiontype", "2");
        // 允许的误差随金额精度类型变化
        if (!"3".equals(moneyPrecisionType) && !"5".equals(moneyPrecisionType) && !"6".equals(moneyPrecisionType)) {
            gainsLoss = 1000;
        } else {
            gainsLoss = 10000;
        }

        // A refund's realPay must be zero or negative, and together with the paid total it may go
        // below zero by at most the tolerance. For example, with payMoney 50000 and a tolerance of
        // 1000, realPay -50500 gives -500 and passes, while -51500 gives -1500 and is rejected.
        if (payMoney.longValue() + oriExchangeGoodsSales.getRealPay() < -gainsLoss || oriExchangeGoodsSales.getRealPay() > 0) {
            return JSON.toJSONString(JsonResultFactory.error("累计退款金额不能大于原单实付金额"));
        }
        // Only a full refund may return a sale made from a goods deduction ticket. It also needs
        // pos.deduction.return.goods not to be "false". A partial refund is rejected whenever any
        // deduction record exists; only the wording of the message depends on the property.
        if ("FULL".equals(refundType)) {
            // 商品抵扣券生成的销售单校验
            if (Global.getPosProperties("pos.deduction.return.goods").equals("false")) {
                Long deductTicketCount = DataBaseHelper.queryOneColumn(mySqlConn, "goodssalesticketdeduction.queryBySalesNo", new Object[]{oriExchangeGoodsSales.getSalesNo()});
                if (deductTicketCount != 0) {
                    return JSON.toJSONString(JsonResultFactory.error("商品抵扣券生成的销售单不允许退换货"));
                }
            } else {
                GoodsSalesTicketDeduction goodsSalesTicketDeduction = DataBaseHelper.queryOne(mySqlConn, GoodsSalesTicketDeduction.class, "goodssalesticketdeduction.selectBySalesNo", new Object[]{oriExchangeGoodsSales.getSalesNo()});
                if (null != goodsSalesTicketDeduction) {
                    // A ticket counts as already returned when it carries a return sales number.
                    // It also counts when a return sale linked to the ticket id exists in H2 or in
                    // MySQL. Both databases are checked, so a return not yet synced either way is
                    // still caught.
                    if (!StringUtils.isNullOrEmpty(goodsSalesTicketDeduction.getReturnSalesNo())) {
                        return JSON.toJSONString(JsonResultFactory.error("商品抵扣单已退货成功,请勿重复发起退换货"));
                    } else {
                        Long returnSalesCount = DataBaseHelper.queryOneColumn(connH2DB, "GoodsSalesByExternalSaleNo.queryReturnGoods", new Object[]{goodsSalesTicketDeduction.getId()});
                        if (returnSalesCount > 0) {
                            return JSON.toJSONString(JsonResultFactory.error("商品抵扣单已退货成功,请勿重复发起退换货"));
                        }

                        returnSalesCount = DataBaseHelper.queryOneColumn(mySqlConn, "GoodsSalesByExternalSaleNo.queryReturnGoods", new Object[]{goodsSalesTicketDeduction.getId()});
                        if (returnSalesCount > 0) {
                            return JSON.toJSONString(JsonResultFactory.error("商品抵扣单已退货成功,请勿重复发起退换货"));
                        }
                    }
                }
            }
        } else {
            Long deductTicketCount = DataBaseHelper.queryOneColumn(mySqlConn, "goodssalesticketdeduction.queryBySalesNo", new Object[]{oriExchangeGoodsSales.getSalesNo()});
            if (deductTicketCount != 0) {  // 商品抵扣单只允许全部退换货
                if (Global.getPosProperties("pos.deduction.return.goods").equals("false")) {
                    return JSON.toJSONString(JsonResultFactory.error("商品抵扣券生成的销售单不允许退换货"));
                } else {
                    return JSON.toJSONString(JsonResultFactory.error("商品抵扣单只允许全部退换货"));
                }
            }
        }

        //-->支付失败或未完成的送货上门订单不能进行退换货
        List<MsSendGoodsOrderDef> msSendGoodsOrderDefList = DataBaseHelper.queryAll(
                mySqlConn, MsSendGoodsOrderDef.class, "takeoutAndMsSendGoodsOrderDef.queryBySalesId", new Object[]{oriExchangeGoodsSales.getSalesNo(), oriExchangeGoodsSales.getSalesNo()});
        // The unpaid check runs over the whole list before the status check. That way a failed
        // payment is always reported ahead of an open delivery.
        if (null != msSendGoodsOrderDefList && !msSendGoodsOrderDefList.isEmpty()) {
            for (MsSendGoodsOrderDef msSendGoodsOrderDef : msSendGoodsOrderDefList) {
                if ("0".equals(msSendGoodsOrderDef.getExField1())) {
                    return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的销售送货上门订单，不允许退换货！"));
                }
            }

            for (MsSendGoodsOrderDef msSendGoodsOrderDef : msSendGoodsOrderDefList) {
                // Only the "cancel" and "over" statuses let a delivery order be returned. Any
                // other status blocks the whole request.
                if (!"cancel".equals(msSendGoodsOrderDef.getStatus()) && !"over".equals(msSendGoodsOrderDef.getStatus())) {  // 取消状态也可以退货
                    return JSON.toJSONString(JsonResultFactory.error("该单为送货上门订单，请派送完成或取消后再退换货!"));
                }
            }
        }

        // A non-null result is already a JSON error and is passed back unchanged.
        String checkResult = GoodsBaseUtils.checkLedgerShopRefund(mySqlConn, oriExchangeGoodsSales, "goodsRefund");//退货检查
        if (null != checkResult) {
            return checkResult;
        }
        // 从成交价中扣除返利金额
        exchangeGoodsSalesDetailList.forEach(it -> {
            if(null != it.getRealRebateDiscountAmount()){
                it.setDealPrice(it.getDealPrice() - it.getRealRebateDiscountAmount().longValue());
            }
        });
        //退货计算积分
        GoodsRefundPoint.calculateGoodsPoints4Refund(mySqlConn, connH2DB,  exchangeGoodsSalesDetailList,  oriExchangeGoodsSales,  refundType);
        // 用于退货流水时的赋值
        CommonUtils.goodsSalesDetailAddSerialNumber(exchangeGoodsSalesDetailList);

        if ("true".equals(Global.getPosProperties("pos.member.salesMust", "false")) && StringUtils.isNullOrEmpty(oriExchangeGoodsSales.getMemberId())) {
            return JSON.toJSONString(JsonResultFactory.error("会员信息不能为空！"));
        }

        // 每个商品 退货的数量
        Map<String, Long> goodsNumMap = new HashMap<>();
        // 记录每个商品对应的寄存退货数量
        Map<String, Long> goodsDepositNumMap = new HashMap<>();
        String exchangeType = null;
        long superPriceTotal = 0L; // 退换单商品超市售价总额
        // 统计每个商品的退货数量和寄存退货数量
        for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
            if (null != goodsItem.getSuperSalesPrice()) {
                superPriceTotal += goodsItem.getDealPrice() * (0 - goodsItem.getSalesReturnNo());
            }
            // A promotion flag of "false", in any case, is turned into null.
            if ("false".equalsIgnoreCase(goodsItem.getIspromotion())) {
                goodsItem.setIspromotion(null);
            }

            // This sums the returned quantity per goods id across all lines. For example, two
            // lines for the same goods returning 2 and 1 give 3. The security-code counts below
            // are checked against this total.
            Long goodsNum = goodsNumMap.get(goodsItem.getGoodsId());
            if (null == goodsNum) {
                goodsNum = goodsItem.getSalesReturnNo();
            } else {
                goodsNum += goodsItem.getSalesReturnNo();
            }
            goodsNumMap.put(goodsItem.getGoodsId(), goodsNum);

            // Deposit quantities are counted only once the goods' running total is positive and
            // the line has deposit data. A full refund counts the whole deposit number; otherwise
            // only the deposit return number is counted. Both are taken as absolute values.
            if (null != goodsNum && goodsNum > 0 && null != goodsItem.getDepositPojo()) {
                Long depositReturnTotal = 0L;
                if ("FULL".equals(refundType)) {
                    if (String.valueOf(goodsItem.getDepositPojo().getDepositNumber()) != null) {
                        depositReturnTotal += Math.abs(goodsItem.getDepositPojo().getDepositNumber());
                    }
                } else {
                    if (String.valueOf(goodsItem.getDepositPojo().getDepositReturnNo()) != null) {
                        depositReturnTotal += Math.abs(goodsItem.getDepositPojo().getDepositReturnNo());
                    }
                }
                if (depositReturnTotal > 0) {
                    Long goodsDepositNum = goodsDepositNumMap.get(goodsItem.getGoodsId());
                    if (null == goodsDepositNum) {
                        goodsDepositNum = depositReturnTotal;
                    } else {
                        goodsDepositNum += depositReturnTotal;
                    }
                    goodsDepositNumMap.put(goodsItem.getGoodsId(), goodsDepositNum);
                    // exchangeType becomes "deposit" as soon as any line returns deposit stock,
                    // and otherwise stays null. A non-empty goodsDepositNumMap later selects the
                    // deposit branch of the code checks.
                    if (null == exchangeType) {
                        exchangeType = "deposit";
                    }
                }
            }
        }

        // 如果有寄存订单，并且支付状态为开单 则不能提货和退换货
        boolean isDepoistOrderReturnFlag = false; // 是否是寄存单退换货标识
        // Any deposit record for the sale marks this as a deposit-order return, even if no line
        // returns deposit stock. A deposit pick-up delivery that is unpaid or still being picked
        // blocks the request.
        GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{oriExchangeGoodsSales.getSalesNo()});
        if (null != goodsSalesDeposit) {
            isDepoistOrderReturnFlag = true;
            List<MsGoodsTakeOutDetailRels> goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.notPay.selectBySalesId", new Object[]{oriExchangeGoodsSales.getSalesNo()});
            if (CommonUtils.isNotEmptyForList(goodsSalesDetailList)) {
                return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的寄存取货送货上门订单，不允许退换货！"));
            }

            goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.picking.selectBySalesId", new Object[]{oriExchangeGoodsSales.getSalesNo()});
            if (CommonUtils.isNotEmptyForList(goodsSalesDetailList)) {
                return JSON.toJSONString(JsonResultFactory.error("该单为寄存取货送货上门订单，请派送完成或在APP/小程序上取消后再退换货！"));
            }
        }

        List<String> ticketIdList = null;
        List<GoodsSalesDetail> goodsSalesDetailListOri = genGoodsSalesDetailOriForRefund(connH2DB, mySqlConn, oriExchangeGoodsSales.getSalesNo(), isDepoistOrderReturnFlag);
        if (CommonUtils.isNotEmptyForList(goodsSalesDetailListOri)) {
            // 初始化原单商品的可退数量
            goodsSalesDetailListOri.forEach(it -> it.setRefundNum(it.getSalesNumber() - it.getReturnToltalNum()));
            ticketIdList = goodsSalesDetailListOri.stream().map(GoodsSalesDetail::getTicketId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        }

        // When a line returns deposit or pick-up stock, the deposit return plus the pick return
        // must equal the absolute returned quantity. For example, a deposit return of 2 and a pick
        // return of 1 require salesReturnNo to be 3 or -3.
        for (GoodsSalesDetail salesDetail : exchangeGoodsSalesDetailList) {
            GoodsSalesDepositPojo depositPojo = salesDetail.getDepositPojo();
            Long depositReturnTotal = 0L;
            if (null != depositPojo) {
                if ( String.valueOf(depositPojo.getDepositReturnNo()) != null) {
                    depositReturnTotal += Math.abs(depositPojo.getDepositReturnNo());
                }
                if (String.valueOf(depositPojo.getPickReturnNo()) != null) {
                    depositReturnTotal += Math.abs(depositPojo.getPickReturnNo());
                }
            }
            if (0 != depositReturnTotal) {
                if (Math.abs(CommonUtils.isNullLong(salesDetail.getSalesReturnNo())) != depositReturnTotal) {
                    LOG.error("寄存提货退货数量计算有误==>>salesDetail:{}", JSON.toJSONString(salesDetail));
                    LOG.error("寄存提货退货数量计算有误==>>depositPojo:{}", JSON.toJSONString(depositPojo));
                    return JSON.toJSONString(JsonResultFactory.error("寄存退换货数量计算有误"));
                }
            }

            // Exchange lines are matched to original lines by detail id. A line with no match
            // passes without a quantity check.
            for (GoodsSalesDetail itemOri : goodsSalesDetailListOri) {
                if (itemOri.getId().equals(salesDetail.getId())) {
                    // 判断当前所退货数量 需要小于 （原单数量 减去 已退数量
                    if ((itemOri.getSalesNumber() - itemOri.getReturnToltalNum()) < salesDetail.getSalesReturnNo()) {
                        return JSON.toJSONString(JsonResultFactory.error("商品【" + itemOri.getGoodsName() + "】的可换数量为" + (itemOri.getSalesNumber() - itemOri.getReturnToltalNum()) + "，请重新操作商品退换货"));
                    }
                    // 赋值剩余可退数量
                    long refundNum = itemOri.getSalesNumber() - itemOri.getReturnToltalNum() - salesDetail.getSalesReturnNo();
                    // Floored at zero. For example, 5 sold, 2 returned before and 3 now gives 0.
                    itemOri.setRefundNum(refundNum < 0 ? 0 : refundNum);

                    if (isDepoistOrderReturnFlag) {
                        GoodsSalesDepositPojo salesDetailDepositPojo = salesDetail.getDepositPojo();
                        GoodsSalesDepositPojo itemOriDepositPojo = itemOri.getDepositPojo();
                        if (null != salesDetailDepositPojo && null != itemOriDepositPojo) {
                            if ("FULL".equals(refundType)) {
                                // 全部退货：寄存退货数量=寄存数量，提货退货数量=提货数量-已退数量
                                salesDetailDepositPojo.setDepositReturnNo(salesDetailDepositPojo.getDepositNumber());
                                salesDetailDepositPojo.setPickReturnNo(salesDetailDepositPojo.getPickNumber() - salesDetail.getReturnToltalNum());
                                salesDetail.setDepositPojo(salesDetailDepositPojo);
                            }
                            // 如果有寄存数量退货 判断寄存数量退货
                            if (salesDetailDepositPojo.getDepositReturnNo() > itemOriDepositPojo.getDepositNumber()) {
                                LOG.error("寄存退货数量计算有误==>>salesDetailDepositPojo:{}", JSON.toJSONString(salesDetailDepositPojo));
                                LOG.error("寄存退货数量计算有误==>>itemOriDepositPojo:{}", JSON.toJSONString(itemOriDepositPojo));
                                return JSON.toJSONString(JsonResultFactory.error("寄存退换货数量计算有误"));
                            }
                            // 如果有寄存数量提货 判断寄存提货数量退货
                            if (salesDetailDepositPojo.getPickReturnNo() > (itemOriDepositPojo.getPickNumber() - itemOri.getReturnToltalNum())) {
                                LOG.error("寄存提货退货数量计算有误==>>salesDetailDepositPojo:{}", JSON.toJSONString(salesDetailDepositPojo));
                                LOG.error("寄存提货退货数量计算有误==>>itemOriDepositPojo:{}", JSON.toJSONString(itemOriDepositPojo));
                                return JSON.toJSONString(JsonResultFactory.error("寄存退换货的提货数量计算有误"));
                            }
                        }
                    }
                    break;
                }
            }
        }

        boolean refundFlag = false;
        if (CommonUtils.isNotEmptyForList(goodsSalesDetailListOri)) {
            // Only original lines with a non-negative deal price count. The sale is treated as
            // fully refunded when their remaining quantities add up to 0. If no line qualifies,
            // orElse supplies 100 so the flag stays false.
            Long sum = goodsSalesDetailListOri.stream().filter(it -> it.getDealPrice() >= 0).map(GoodsSalesDetail::getRefundNum).filter(Objects::nonNull).reduce(Long::sum).orElse(100L);
            refundFlag = sum == 0;
        }
        // A partial request that still uses up every quantity is not flagged as fully refunded if
        // a "goodssalesOriPaid" record exists. H2 is checked first, then MySQL. A MySQL connection
        // is opened here if none was passed in.
        if (refundFlag && !"FULL".equals(refundType)) {
            long count = DataBaseHelper.queryOneColumn(connH2DB, "goodssalesOriPaid.query.bySalesNo", new Object[]{oriExchangeGoodsSales.getSalesNo()});
            if (count <= 0) {
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                count = DataBaseHelper.queryOneColumn(mySqlConn, "goodssalesOriPaid.query.bySalesNo", new Object[]{oriExchangeGoodsSales.getSalesNo()});
            }
            if (count > 0) {
                refundFlag = false;
            }
        }
        refundPojo.setRefundFlag(refundFlag);
        refundPojo.setTicketIdList(ticketIdList);
        refundPojo.setDepoistOrderReturnFlag(isDepoistOrderReturnFlag);
        refundPojo.setExchangeType(exchangeType);

        String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
        String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
        // Code checks run only when security.code.flag is "true" and refund.need.bottom.code is
        // not "nocheck", compared without case. Otherwise the else branch at the end drops the
        // codes sent for these goods.
        if ("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {
            // 再次处理，上传的数据序列号防伪码为空的商品
            List<String> goodsIdsList = new ArrayList<>();
            for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                // The bottom-code data is set on every line first. Lines that still have no code
                // type "1" or "2" after that get their type read from the goods base.
                GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);

                // 1 序列号防伪码 2 防伪码 的忽略再次处理
                if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())) {
                    goodsIdsList.add(goodsItem.getGoodsId());
                }
            }

            if (CommonUtils.isNotEmptyForList(goodsIdsList)) {
                String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
                // The "{0}" in the SQL becomes one "?" per goods id. The office id goes first when
                // a placeholder comes before "{0}", and last otherwise. For example, "office = ?
                // and id in ({0})" with ids g1 and g2 binds officeId, g1, g2. Only one parameter
                // besides the ids is ever supplied.
                int goodsIdsPos = goodsQuerySql.indexOf("{0}");
                int paramsBeforeIds = goodsIdsPos < 0 ? 0 : countPlaceholders(goodsQuerySql.substring(0, goodsIdsPos));
                goodsQuerySql = goodsQuerySql.replace("{0}", String.join(",", Collections.nCopies(goodsIdsList.size(), "?")));
                List<Object> goodsQueryParams = new ArrayList<>(goodsIdsList);
                goodsQueryParams.add(paramsBeforeIds > 0 ? 0 : goodsQueryParams.size(), currentUser.getOfficeId());
                List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB, GoodsBase.class, goodsQuerySql, goodsQueryParams.toArray());
                for (GoodsBase goodsBase : goodsBaseList) {
                    for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                        // 序列号防伪码，防伪码的不再次处理
                        if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                            continue;
                        }

                        // 有防伪码需要处理
                        if (goodsBase.getId().equals(goodsItem.getGoodsId())) {
                            // The goods-base exField10 value becomes the line's code type. Only
                            // lines still without type "1" or "2" are changed.
                            goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
                        }
                    }
                }
            }

            // Each goods id is checked only once, even when several lines share it. The entered
            // codes are kept per goods id, not per line.
            List<String> goodsIdList = new ArrayList<>();
            List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
            // extendMap holds the original sale's code records per goods id. The call also fills
            // totalRefundExtendList; a code found there is reported as already returned, by
            // deposit or by normal return depending on its orderType. If extendMap is null, the
            // sale has no records to compare against, and only the counts are checked.
            Map<String, List<GoodsSalesDetailExtend>> extendMap = GoodsSalesDetailExtendUtils.selectGoodsSalesDetailExtendList(connH2DB, mySqlConn, oriExchangeGoodsSales.getSalesNo(), "refund", totalRefundExtendList);
            if (null != extendMap) {
                boolean checkStrongFlag = true;
                // In "noStrong" mode the already-returned list is not searched. A code that
                // matches no original record goes straight to the mismatch list.
                if (BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)) {
                    checkStrongFlag = false;
                }

                StringBuilder builderInfo = new StringBuilder();
                StringBuilder builderDepositInfo = new StringBuilder();
                StringBuilder builder = new StringBuilder();
                StringBuilder refundBuilder = new StringBuilder();
                StringBuilder refundDepositBuilder = new StringBuilder();

                for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                    // Lines that carry a ticket id are left out of every code check.
                    if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                        continue;
                    }
                    // 只有 序列号防伪码和防伪码， 才判断之后的情况
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                        String goodsId = goodsItem.getGoodsId();
                        if (goodsIdList.contains(goodsId)) {
                            continue;
                        }
                        goodsIdList.add(goodsId);
                        List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
                        if (CommonUtils.isNotEmptyForList(oriExtendList)) {
                            // With no deposit returns, the number of codes entered must equal the
                            // quantity returned for the goods. Type "1" needs both the code and
                            // the serial number. Type "2" needs only the code.
                            if (goodsDepositNumMap.isEmpty()) {
                                // 从原单的扩展中选出某一个商品的销售扩展商品的list集合
                                if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                                        && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                                        && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() >= 1) {
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsId);
                                    if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                            && goodsSalesDetailExtendList.size() >= 1) {
                                        Long goodsNum = goodsNumMap.get(goodsId);
                                        if (null != goodsNum) {
                                            if (goodsNum.intValue() != goodsSalesDetailExtendList.size()) {
                                                builderInfo.append(goodsItem.getGoodsName() + ",");
                                                continue;
                                            }
                                        }
                                        // 对list内容进行判断
                                        for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                            // 序列号防伪码都不可以为空
                                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())
                                                    || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                                // 如果是序列号防伪码，则校验不通过
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                    // After the first incomplete entry the goods is
                                                    // listed once, and the rest of its entries are
                                                    // skipped.
                                                    break;
                                                } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                                    // 如果是防伪码，防伪码就不能为空，如果为空则校验不通过
                                                    if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                                        break;
                                                    }
                                                }
                                            }

                                            boolean isValid = false;
                                            for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                // 校验序列号和防伪码
                                                if (!detailExtend.getUsedFlag() && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                    salesDetailExtend.setPickId(detailExtend.getPickId());
                                                    isValid = true;
                                                    detailExtend.setUsedFlag(true);
                                                    break;
                                                }
                                            }

                                            // 检查防伪码是否出现在 totalRefundExtendList 中
                                            if (!isValid && checkStrongFlag) {
                                                if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                                                    for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                        if (goodsId.equals(detailExtend.getGoodsId())
                                                                && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                            isValid = true;
                                                            if ("deposit".equals(detailExtend.getOrderType())) {
                                                                refundDepositBuilder.append("\n商品["
                                                                        + goodsItem.getGoodsName() + "]的"
                                                                        + salesDetailExtend.getSecurityCode() + ",");
                                                            } else {
                                                                refundBuilder.append("\n商品["
                                                                        + goodsItem.getGoodsName() + "]的"
                                                                        + salesDetailExtend.getSecurityCode() + ",");
                                                            }

                                                            break;
                                                        }
                                                    }
                                                }

                                                if (isValid) {
                                                    continue;
                                                }
                                                // 输出错误信息
                                                builder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                            }
                                        }
                                    } else {
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                        continue;
                                    }
                                } else {
                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                    continue;
                                }

                            } else {
                                Long goodsNum = goodsNumMap.get(goodsId);
                                if(null == goodsNum || goodsNum < 0) {
                                    goodsNum = 0L;
                                }
                                Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                if(null == goodsDepositNum || goodsDepositNum < 0) {
                                    goodsDepositNum = 0L;
                                }

                                if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                                        && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                                        && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() >= 1) {
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsId);
                                    if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                            && goodsSalesDetailExtendList.size() >= 1) {
                                        List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                        for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) && !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                    newDetailExtendList.add(detailExtend);
                                                }
                                            } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                                if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                    newDetailExtendList.add(detailExtend);
                                                }
                                            }
                                        }

                                        if (goodsNum.intValue() != (newDetailExtendList.size() + goodsDepositNum.intValue())) {
                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                            } else {
                                                builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                            }

                                            continue;
                                        }

                                        for (GoodsSalesDetailExtend salesDetailExtend : newDetailExtendList) {
                                            // 查询oriExtendList 是否包含 GoodsSalesDetailExtend.getSercurity
                                            boolean isValid = false;
                                            for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                // 校验序列号和防伪码
                                                if (!detailExtend.getUsedFlag() && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                    salesDetailExtend.setPickId(detailExtend.getPickId());
                                                    isValid = true;
                                                    detailExtend.setUsedFlag(true);
                                                    break;
                                                }
                                            }

                                            // 检查防伪码是否出现在 totalRefundExtendList 中
                                            if (!isValid && checkStrongFlag) {
                                                if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                                                    for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                        if (goodsId.equals(detailExtend.getGoodsId())
                                                                && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                            isValid = true;
                                                            if ("deposit".equals(detailExtend.getOrderType())) {
                                                                refundDepositBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                            } else {
                                                                refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (isValid) {
                                                    continue;
                                                }
                                                // 输出错误信息
                                                builder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                            }
                                        }
                                        // The entered list is replaced by its complete entries, so
                                        // incomplete ones are dropped before saving.
                                        oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                    } else {
                                        if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                            builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为0,本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                        } else {
                                            builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为0,本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                        }

                                        continue;
                                    }
                                } else {
                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为0,本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                    } else {
                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为0,本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                    }

                                    continue;
                                }
                            }
                        } else {
                            // The original sale has no codes for this goods. A request whose whole
                            // quantity comes from deposit needs no codes at all.
                            if (!goodsDepositNumMap.isEmpty()) {
                                Long goodsNum = goodsNumMap.get(goodsId);
                                if(null == goodsNum || goodsNum < 0) {
                                    goodsNum = 0L;
                                }
                                Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                if(null == goodsDepositNum || goodsDepositNum < 0) {
                                    goodsDepositNum = 0L;
                                }
                                Long pickNumber = goodsNum - goodsDepositNum;
                                if(pickNumber <= 0) {
                                    continue;
                                }
                            }

                            if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                                    && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                                    && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() >= 1) {
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsId);
                                if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                        && goodsSalesDetailExtendList.size() >= 1) {
                                    List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                    for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                        if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                                    newDetailExtendList.add(salesDetailExtend);
                                                }
                                            }
                                        } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                newDetailExtendList.add(salesDetailExtend);
                                            }
                                        }
                                    }

                                    // 如果list的size变为0，就不校验了
                                    if(CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                                        Long goodsNum = goodsNumMap.get(goodsId);
                                        Long goodsDepositNum = goodsDepositNumMap.get(goodsId);

                                        if (null != goodsDepositNum) {
                                            if (null != goodsNum) {
                                                if (goodsNum.intValue() != (newDetailExtendList.size() + goodsDepositNum.intValue())) {
                                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                    } else {
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                    }

                                                    continue;
                                                }
                                            }
                                        } else {
                                            if (null != goodsNum) {
                                                if (goodsNum.intValue() != newDetailExtendList.size()) {
                                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退换货数量为" + goodsNum + ";");
                                                    } else {
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退换货数量为" + goodsNum + ";");
                                                    }

                                                    continue;
                                                }
                                            }
                                        }
                                    }
                                    oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);

                                    // 记录本次录入的防伪码，用于后端校验保存数据
                                    if(!newDetailExtendList.isEmpty()) {
                                        // Codes accumulate per goods id on top of whatever the
                                        // caller already put in checkValidMap.
                                        List<GoodsSalesDetailExtend> checkList = checkValidMap.get(goodsId);
                                        if (null == checkList) {
                                            checkList = new ArrayList<>();
                                        }
                                        checkList.addAll(newDetailExtendList);
                                        checkValidMap.put(goodsId, checkList);
                                    }
                                } else {
                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                    continue;
                                }
                            } else {
                                builderInfo.append(goodsItem.getGoodsName() + ",");
                                continue;
                            }
                        }
                    }
                }

                // Errors are reported in this order: incomplete entries, wrong counts, codes
                // already returned, and codes that differ from the original. Only the first group
                // found is returned. The last character, a trailing comma or semicolon, is cut
                // off.
                if (builderInfo.length() > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("下方换货商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                }

                if (builderDepositInfo.length() > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("下方换货商品的序列号或防伪码填写异常：\n" + builderDepositInfo.substring(0, builderDepositInfo.length() - 1)));
                }

                if (refundBuilder.length() > 0 || refundDepositBuilder.length() > 0) {
                    if (refundBuilder.length() > 0 && refundDepositBuilder.length() > 0) {
                        return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码已被退货退回：\n" + refundBuilder + "\n下方换货商品的识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                    } else if (refundBuilder.length() > 0) {
                        return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码已被退货退回：\n" + refundBuilder));
                    } else {
                        return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                    }
                }

                if (builder.length() > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码和原单不一致：\n" + builder));
                }
            } else {
                StringBuilder builderInfo = new StringBuilder();
                // With no original records, goods that have no entered codes pass without any
                // message.
                for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                    if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                        continue;
                    }
                    // 只有 序列号防伪码和防伪码， 才判断之后的情况
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                        String goodsId = goodsItem.getGoodsId();
                        if (goodsIdList.contains(goodsId)) {
                            continue;
                        }
                        goodsIdList.add(goodsId);
                        // 手动输入了序列号防伪码
                        if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                                && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                                && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() >= 1) {
                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsId);
                            if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                    && goodsSalesDetailExtendList.size() >= 1) {
                                List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                        if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                            if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber())) {
                                                newDetailExtendList.add(detailExtend);
                                            }
                                        }
                                    } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                        if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                            newDetailExtendList.add(detailExtend);
                                        }
                                    }
                                }

                                // 如果list的size变为0，就不校验了
                                if(CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                                    Long goodsNum = goodsNumMap.get(goodsId);
                                    Long goodsDepositNum = goodsDepositNumMap.get(goodsId);

                                    if (null != goodsDepositNum) {
                                        if (null != goodsNum) {
                                            if (goodsNum.intValue() != (newDetailExtendList.size() + goodsDepositNum.intValue())) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                } else {
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                }

                                                continue;
                                            }
                                        }
                                    } else {
                                        if (null != goodsNum) {
                                            if (goodsNum.intValue() != newDetailExtendList.size()) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退换货数量为" + goodsNum + ";");
                                                } else {
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退换货数量为" + goodsNum + ";");
                                                }

                                                continue;
                                            }
                                        }
                                    }
                                }

                                oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);

                                // 记录本次录入的防伪码，用于后端校验保存数据
                                if(!newDetailExtendList.isEmpty()) {
                                    List<GoodsSalesDetailExtend> checkList = checkValidMap.get(goodsId);
                                    if (null == checkList) {
                                        checkList = new ArrayList<>();
                                    }
                                    checkList.addAll(newDetailExtendList);
                                    checkValidMap.put(goodsId, checkList);
                                }
                            }
                        }
                    }
                }

                if (builderInfo.length() > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("下方换货商品的序列号或防伪码填写异常：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                }
            }

            // Codes may not repeat within one request, across all goods, compared without case.
            // Every copy after the first is listed. A code equal to the item's special bottom
            // code, compared without case, is exempt.
            if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                    && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                    && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() > 0) {

                Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                    if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                        continue;
                    }
                    // 只有 序列号防伪码和防伪码， 才判断之后的情况
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
                        if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)) {
                            // 底层码校验
                            goodsSalesDetailExtendList.forEach(v -> {
                                v.setCheckBottomCode(goodsItem.getCheckBottomCode());
                                v.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
                                v.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
                            });
                            allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
                        }
                    }
                }
                // 这里校验本次发起的防伪码不能重复使用
                if(allDetailExtendMap.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    List<String> bottomCodeList = new ArrayList<>();

                    for (List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()) {
                        for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                // 如果是特殊品的底层码，则不需要校验
                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                        && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                    continue;
                                }

                                if (bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
                                    builder.append(salesDetailExtend.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                } else {
                                    bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
                                }
                            }
                        }
                    }

                    if (builder.length() > 0) {
                        return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码重复:\n" + builder));
                    }
                }
            }
        } else {
            // 未开启防伪码校验时，移除本次换货商品的防伪码
            if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                    && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                    && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() > 0) {
                // With code checks off, codes sent for the exchanged goods are removed, so none of
                // them reach the saved data.
                for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                    String goodsId = goodsItem.getGoodsId();
                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsId);
                    if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                            && goodsSalesDetailExtendList.size() >= 1) {
                        oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().remove(goodsId);
                    }
                }
            }
        }

        // Null means every check passed.
        return null;

    }

	
	/**
	 * 生成退货时原单明细信息
	 * @param isDepoistOrderReturnFlag 是否时预定单退货
	 */
	private static List<GoodsSalesDetail> genGoodsSalesDetailOriForRefund(Connection conn, Connection mySqlConn , String salesNo, boolean isDepoistOrderReturnFlag) throws Exception {
		if( mySqlConn == null ){
			mySqlConn = DataBaseHelper.getMysqlConn();
		}
		List<GoodsSalesDetail> goodsSalesDetailListOri = null;
		// Without a network connection this throws before any query is run.
		if(Global.networkCheck()) {
			//验证网络
			//获取原有售卖单的明细信息
			goodsSalesDetailListOri =  DataBaseHelper.queryAll(mySqlConn,GoodsSalesDetail.class,"GoodSalesDetailsBySaleNo.query.new" , new Object[]{ salesNo });
		} else {
			throw new Exception("网络异常，必须连接网络才能退换货");
		}
		// If MySQL has no lines for this sale, the local database is used instead.
		if (goodsSalesDetailListOri==null || goodsSalesDetailListOri.isEmpty()) {
		    goodsSalesDetailListOri=DataBaseHelper.queryAll(conn,GoodsSalesDetail.class,"GoodSalesDetailsBySaleNo.query.new" , new Object[]{ salesNo });
		}
		//获取已经退换货过的明细
		List<GoodsSalesDetail> goodsSalesDetailReturnListLocal = DataBaseHelper.queryAll(conn,GoodsSalesDetail.class,"GoodSalesDetailsReturnNum.query.new" , new Object[]{ salesNo });
		List<GoodsSalesDetail> goodsSalesDetailReturnListMysql = DataBaseHelper.queryAll(mySqlConn,GoodsSalesDetail.class,"GoodSalesDetailsReturnNum.query.new" , new Object[]{ salesNo });
		//按明细id统计已经退货的数量
		Map<String,GoodsSalesDetail> map = new HashMap<>();
		// Returned quantities are keyed by detail id. Local rows go in first, so a MySQL row with
		// the same detail id is ignored and is not counted twice.
		if(null!=goodsSalesDetailReturnListLocal&&!goodsSalesDetailReturnListLocal.isEmpty()){
			for (GoodsSalesDetail item : goodsSalesDetailReturnListLocal) {
				map.put(item.getDetailId(),item);
			}
		}
		if(null!=goodsSalesDetailReturnListMysql&&!goodsSalesDetailReturnListMysql.isEmpty()){
			for (GoodsSalesDetail item : goodsSalesDetailReturnListMysql) {
				if( !map.containsKey(item.getDetailId())){
					map.put(item.getDetailId(),item);
				}
			}
		}
    String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
		for (GoodsSalesDetail item : goodsSalesDetailListOri) {
		    if ("true".equals(securityCodeFlag)) {
		      GoodsBottomCodeUtils.setBottomCodeByDetail(item);
		    }
			// A missing original price defaults to the deal price.
			if (StringUtils.isNullOrEmpty(item.getOriDealPrice())) {
			  item.setOriDealPrice(String.valueOf(item.getDealPrice()));
			}

			if(!map.isEmpty()){
				for (GoodsSalesDetail itemLocal : map.values()) {
					if(item.getId().equals(itemLocal.getId())){
						//已退货总数累加
						item.setReturnToltalNum(item.getReturnToltalNum()+itemLocal.getReturnToltalNum());
						// Exchanged quantities are counted in the return total and also in the
						// exchange total.
						if ("EXCHANGE".equals(itemLocal.getSalesChannelId())) {
							item.setExchangeTotalNum(item.getExchangeTotalNum()+itemLocal.getReturnToltalNum());
						}
					}
				}
			}
		}
		//根据小票id查询相应的小票语言信息
		String collect = goodsSalesDetailListOri.stream().map(GoodsSalesDetail::getTicketId).filter(Objects::nonNull).map(id -> "'".concat(id.replace("'", "''")).concat("'")).collect(Collectors.joining(","));
		if (!StringUtils.isNullOrEmpty(collect)) {
			String sql = DataBaseHelper.getSql("findGoodsTicketById.query");
			sql = sql.replace("{0}",collect);
			List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, sql, new Object[]{});
			for (GoodsSalesDetail model : goodsSalesDetailListOri) {
				for (GoodsTicket ticket : goodsTicketList) {
					// The first ticket with a matching id sets the name and class.
					if (ticket.getId().equals(model.getTicketId())) {
						model.setGoodsName(ticket.getName());
						model.setClassId(ticket.getClassId());
						break;
					}
				}
			}
		}
		//预定单退货时补充提货明细
		if (isDepoistOrderReturnFlag) {
			List<GoodsSalesDepositPojo> pojoList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositPojo.class,
					"GoodSalesDetailsBySaleNo.queryPickDetail", new Object[]{ salesNo });
			for (GoodsSalesDepositPojo pojo : pojoList) {
				for (GoodsSalesDetail detail : goodsSalesDetailListOri) {
					if (pojo.getSalesDetailId().equals(detail.getId())) {
						// When the quantities differ, the pick number is recomputed as sold minus
						// deposited, e.g. 5 sold and 2 deposited gives 3.
						if (pojo.getSalesNumber() != detail.getSalesNumber()) {
							pojo.setPickNumber(Long.valueOf(detail.getSalesNumber() - pojo.getDepositNumber()).intValue());
						}
						detail.setDepositPojo(pojo);
					}
				}
			}
		}
		return goodsSalesDetailListOri;
	}


    private static String saveGoodsSales(Connection conn, Connection mySqlConn, User currentUser, String salesNo,
                                         GoodsSales salesInfo, List<GoodsSalesDetail> salesGoodsList,
                                         List<GoodsPromotionRelationPojo> goodsPromotionRelationList,
                                         List<GoodsSalesDepositDetail> depositDetailList,
                                         CheckExchangeSalesPojo salesPojo, String goodsTicketRelationJson, String date,
                                         List<BrandCouponAvailableDto> brandCouponAvailableDtoList) throws Exception {

        long goodsCountNum = 0;
        for (GoodsSalesDetail goodsSalesDetail : salesGoodsList) {
            goodsCountNum += goodsSalesDetail.getSalesNumber();
        }
        // 在线支付
        boolean isOnlinePay = salesPojo.getIsOnlinePay();
        String payWay = salesPojo.getPayWay();
        String isReturnMemberCard = salesPojo.getIsReturnMemberCard();
        boolean combinationPay = false;
        if (payWay.startsWith("{")) {
            combinationPay = true;
        }
        Double curPoints = 0d;

        // 按超级会员价销售的商品总金额
        Long superPriceTotal = 0L;
        MsMemberDef memberDef = MsSuperMemberUtil.getMsSuperMemberInstance(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getSuperMemberId());
        if (null != memberDef) {
            salesInfo.setSuperMemberId(memberDef.getExField12());
            salesInfo.setSuperInstanceId(memberDef.getExField14());
        } else {
            if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                Object memberInfo = Global.getContext("MEMBERINFO", null);
                if (null != memberInfo) {
                    memberDef = (MsMemberDef) memberInfo;
                    if (!memberDef.getId().equals(salesInfo.getMemberId())) {
                        memberDef = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.query",
                                new Object[]{salesInfo.getMemberId()});
                        if (null == memberDef) {
                            memberDef = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
                        }
                    }
                } else {
                    memberDef = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
                    if (null == memberDef) {
                        memberDef = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
                    }
                }
            }
        }
        String exchangeDepositType = salesInfo.getExchangeDepositType(); // 1 为全款，2为部分
        List<Object> salesArgsList = new ArrayList<>(); // 存储主单的数组

        salesArgsList.add(salesNo);
        salesArgsList.add(salesNo);

        salesArgsList.add(salesInfo.getExternalSaleNo());
        salesArgsList.add(salesInfo.getExField10());
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getOfficeId());
        if (null != salesInfo.getMemberId() && !salesInfo.getMemberId().equals("")) {
            salesArgsList.add("1");
        } else {
            salesArgsList.add("0");
        }
        salesArgsList.add(salesInfo.getMemberId());
        salesArgsList.add(salesInfo.getSuperMemberId());
        salesArgsList.add(null);

        salesArgsList.add(currentUser.getId());
        //POS.container=true SP 销售
        if ("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false"))
                && "true".equals(Global.getPosProperties("pos.shop.container", "false"))) {
            salesArgsList.add(null);
        } else if ("false".equals(Global.getPosProperties("pos.shop.container", "false"))) {
            salesArgsList.add(salesInfo.getGuideId());
        } else {
            salesArgsList.add(null);
        }
        salesArgsList.add(Global.getMachineId());
        salesArgsList.add(salesInfo.getDuePay());
        salesArgsList.add(salesInfo.getRealPay());
        salesArgsList.add(salesInfo.getDiscount());
        salesArgsList.add(salesInfo.getReceivedMoney());
        salesArgsList.add(salesInfo.getReturnChange());
        //盈亏
        salesArgsList.add(salesInfo.getGainsLoss());
        salesArgsList.add(null);
        salesArgsList.add(Global.getContext("cycleId"));
        String payStatus = "0"; // 如果不是在线支付定义为0
        if (!isOnlinePay) {
            salesArgsList.add("1");
            salesArgsList.add("1");
            payStatus = "1";
        } else {
            salesArgsList.add("0");
            salesArgsList.add("0");
        }
        if (!"1".equals(exchangeDepositType)) {
            salesArgsList.add("POS");
        } else {
            salesArgsList.add("DEPOSIT");
        }
        salesArgsList.add(salesInfo.getAdjust());
        salesArgsList.add(goodsCountNum);
        salesArgsList.add(null);
        //创建人
        salesArgsList.add(currentUser.getId());
        //创建时间
        salesArgsList.add(date);
        //更新人
        salesArgsList.add(currentUser.getId());
        //更新时间
        salesArgsList.add(date);
        //备注
        if (StringUtils.isNullOrEmpty(salesInfo.getRemarks()) && StringUtils.isNullOrEmpty(salesInfo.getMsMobile())) {
            // remarks + phone 为null 存null
            salesArgsList.add(null);
        } else {
            salesArgsList.add(salesInfo.getRemarks());
        }
        //删除标记
        salesArgsList.add("0");
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(salesInfo.getSuperInstanceId());
        salesArgsList.add(salesInfo.getExField11());
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(null);
        //销售类型
        if (StringUtils.isNullOrEmpty(salesInfo.getExField4())) {
            salesArgsList.add(null);
        } else {
            salesArgsList.add(salesInfo.getExField4());
        }
        //销售方式 SalesMode
        salesArgsList.add("EXCHANGE");
        //会员等级
        if (null == memberDef) {
            salesArgsList.add(null);
        } else {
            salesArgsList.add(memberDef.getLevelId());
        }
        DataBaseHelper.save(conn, "goodssales.exchange.insert", salesArgsList.toArray());
        // 添加寄存数据
        if (!"0".equals(exchangeDepositType)) {

            //是否在线支付置为 false
            salesArgsList.set(21, "0");
            //支付状态
            salesArgsList.set(22, payStatus);
            List<Object> depositArgsList = new ArrayList<>();
            depositArgsList = salesArgsList;
            //如果是部分寄存 金额 置为 0
            if ("2".equals(exchangeDepositType)) {
                depositArgsList.set(13, 0);
                depositArgsList.set(14, 0);
                depositArgsList.set(16, 0);
                depositArgsList.set(23, "DEPOSIT");
                depositArgsList.set(24, "DEPOSIT");
                depositArgsList.set(25, null);
            }
            depositArgsList.add(salesInfo.getPickType());
            String desShopType = salesInfo.getDesShopType();
            depositArgsList.add(desShopType);
            if ("2".equals(desShopType) || "1".equals(desShopType) || "3".equals(desShopType)) {
                depositArgsList.add(salesInfo.getDesShopValue());
            } else {
                depositArgsList.add(null);
            }
            depositArgsList.remove(43);
            depositArgsList.remove(42);
            depositArgsList.remove(41);
            depositArgsList.remove(40);
            depositArgsList.remove(39);
            depositArgsList.remove(38);
            depositArgsList.remove(37);
            depositArgsList.remove(36);
            depositArgsList.remove(35);
            depositArgsList.remove(34);
            depositArgsList.remove(33);
            depositArgsList.add(date);
            depositArgsList.add(salesNo); // 源寄存单号
            depositArgsList.add("POS");
            DataBaseHelper.save(mySqlConn, "goodsdeposit.insert", depositArgsList.toArray());
        }
        List<GoodsSalesPromotion> goodsSalesPromotionList = new ArrayList<>();
        List<GoodsSalesPromotion> goodsSalesPromotionRelaList = new ArrayList<>();
        List<GoodsSalesPromotion> ticketSalesPromotionRelaList = new ArrayList<>();
        //优惠券、商品交易明细的优惠券ID、优惠券分享金额
        List<Object[]> ticketRecordList = new ArrayList<>();
        Long allDetailMoney = 0L;
        // 自动促销 商品、促销信息
        List<GoodsPromotionRelationPojo> autoPromotionList = new ArrayList<>();
        // 该功能默认关闭(false)
        String usePosPointLimit = "false";
        String itemKey = "use.pos.point.limit";
        SysParam multiParam = DataBaseHelper.queryOne(conn, SysParam.class, "sysParamItemValue.queryOne",
                new Object[]{itemKey});
        if (null != multiParam) {
            usePosPointLimit = multiParam.getItemValue();
        }
        LOG.error("usePosPointLimit => " + usePosPointLimit);
        //是否启用防伪码
        String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
        for (GoodsSalesDetail goodsItem : salesGoodsList) {
            String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", conn);
            goodsItem.setDetailId(goodsItem.getId());
            goodsItem.setId(detailId);
            if (!StringUtils.isNullOrEmpty(goodsItem.getAutoDisPromId())) {
                //自动优惠的促销ID
                GoodsPromotionRelationPojo autoPromotion = new GoodsPromotionRelationPojo();
                autoPromotion.setGoodsId(goodsItem.getGoodsId());
                autoPromotion.setPromotionId(goodsItem.getAutoDisPromId());
                autoPromotionList.add(autoPromotion);
            }
        }
        if (CommonUtils.isNotEmptyForList(autoPromotionList)) {
            List<String> collect = autoPromotionList.stream()
                    .map(GoodsPromotionRelationPojo::getPromotionId)
                    .filter(Objects::nonNull).distinct()
                    .collect(Collectors.toList());
            try {
                GoodsSalesController.checkedPromEndDate(collect);
            } catch (RuntimeException e) {
                LOG.error("支付失败：{}", e);
                return JSON.toJSONString(JsonResultFactory.error("支付失败，".concat(e.getMessage())));
            }
        }
        long staticCodePayMoney = 0L; //静态码支付金额
        long cashPayMoney = 0L; //现金支付金额
        if (null != salesInfo.getReturnMemberMoney()) {
            long returnMemberMoney = Math.abs(salesInfo.getReturnMemberMoney());//零钱转存金额
            if (staticCodePayMoney > salesInfo.getRealPay()) {
                staticCodePayMoney = staticCodePayMoney - salesInfo.getRealPay();
            } else {
                staticCodePayMoney = 0L;
            }
            if (returnMemberMoney > staticCodePayMoney) {
                cashPayMoney = returnMemberMoney - staticCodePayMoney;
            } else {
                cashPayMoney = 0L;
            }
        } else {
            staticCodePayMoney = 0L;
            cashPayMoney = 0L;
        }
        long cashReturnChange = cashPayMoney;
        if (null != salesInfo.getReturnMemberMoney()) {
            cashReturnChange -= Math.abs(salesInfo.getReturnMemberMoney());
        }
        if (null != salesInfo.getReturnChange()) {
            cashReturnChange += Math.abs(salesInfo.getReturnChange());
        }
        List<GoodsSalesPayDetail> payDetailList = GoodsBaseUtils.calGoodsSalesPayDetail(salesGoodsList, payWay, combinationPay, salesInfo, staticCodePayMoney, cashPayMoney);
        // 验证积分抵现和积分总和
        if (CommonUtils.isNotEmptyForList(payDetailList)) {
            Long salesMemberPoint = salesInfo.getSalesMemberPoint();
            if (null != salesMemberPoint) {
                long pointNum = 0L;
                for (GoodsSalesPayDetail payDetail : payDetailList) {
                    if ("pointpay".equals(payDetail.getPayWay())) {
                        pointNum += SybUtil.stringToLong(payDetail.getInfo4());
                    }
                }
                if (Math.abs(Math.abs(salesMemberPoint) - Math.abs(pointNum)) > 1) {
                    LOG.error("积分抵现校验异常：结算积分{}，支付积分{}", salesMemberPoint, pointNum);
                    return JSON.toJSONString(JsonResultFactory.error("积分抵现输入的积分分摊异常，请重新操作积分抵现！"));
                }
            }
        }
        // 深拷贝促销关系，后续处理不修改原列表
        List<GoodsPromotionRelationPojo> relationList = null;
        if (null != goodsPromotionRelationList && !goodsPromotionRelationList.isEmpty()) {
            relationList = (List<GoodsPromotionRelationPojo>) PosUtils.deepClone(goodsPromotionRelationList);
        }
        List<GoodsSalesPromotionAcctBook> allAcctBookList = GoodsBaseUtils.
                dealGoodsSalesPromotionAcctBook(salesNo, salesInfo.getMemberId(), relationList, salesInfo.getPromotionAcctBookList(), salesGoodsList);
        //初始化规则限制
        List<MsShopLoyaltyRuleAstrict> ruleAstrictList = null;
        if ((StringUtils.isNullOrEmpty(salesInfo.getExField4()) || (!"1".equals(salesInfo.getExField4()) &&
                !"10".equals(salesInfo.getExField4()))) && !"false".equals(usePosPointLimit)) {
            if (null != Global.getContext("loyaltyRuleAstrict", null)) {
                ruleAstrictList = (List<MsShopLoyaltyRuleAstrict>) Global.getContext("loyaltyRuleAstrict");
            } else {
                ruleAstrictList = DataBaseHelper.queryAll(conn, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query", new Object[]{});
                if (CommonUtils.isEmptyForList(ruleAstrictList)) {
                    ruleAstrictList = DataBaseHelper.queryAll(mySqlConn, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query", new Object[]{});
                }
                if (null == ruleAstrictList) {
                    ruleAstrictList = new ArrayList<>();
                }
                Global.putContex("loyaltyRuleAstrict", ruleAstrictList);
            }
            List<String> promotionIds = new ArrayList<>();
            if (CommonUtils.isNotEmptyForList(relationList)) {
                for (GoodsPromotionRelationPojo relationPojo : relationList) {
                    if (!StringUtils.isNullOrEmpty(relationPojo.getPromotionId()) && !promotionIds.contains(relationPojo.getPromotionId())) {
                        promotionIds.add(relationPojo.getPromotionId());
                    }
                }
            }
            if (CommonUtils.isNotEmptyForList(autoPromotionList)) {
                for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
                    if (!StringUtils.isNullOrEmpty(autoPromotion.getPromotionId()) && !promotionIds.contains(autoPromotion.getPromotionId())) {
                        promotionIds.add(autoPromotion.getPromotionId());
                    }
                }
            }
            if (promotionIds.size() > 0) {
                for (String promotionId : promotionIds) {
                    GoodsPromotionBase base = DataBaseHelper.queryOne(conn, GoodsPromotionBase.class, "GoodsPromotionBase.query", new Object[]{promotionId});
                    if (null == base) continue;
                    if (CommonUtils.isNotEmptyForList(relationList)) {
                        for (GoodsPromotionRelationPojo relationPojo : relationList) {
                            if (promotionId.equals(relationPojo.getPromotionId())) {
                                relationPojo.setPointCalculateFlag(base.getPointCalculateFlag());
                            }
                        }
                    }
                    if (CommonUtils.isNotEmptyForList(autoPromotionList)) {
                        for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
                            if (promotionId.equals(autoPromotion.getPromotionId())) {
                                autoPromotion.setPointCalculateFlag(base.getPointCalculateFlag());
                            }
                        }
                    }
                }
            }
        }
        //记录优惠送的优惠券的List
        List<GoodsTicket> promotionSendTicketList = new ArrayList<>();
        //金额寄存，保存多条数据
        List<GoodsSalesDepositDetail> detailList = new ArrayList<>();

        //设置商品进价
        GoodsSalesController.setPurchasePrice(salesGoodsList);

        // 优惠券限制相关
        List<GoodsSalesPromotionDetail> promotionDetailList = new ArrayList<>();
        Map<String, List<GoodsSalesItemPojo>> goodsTicketMap = new HashMap<>();
        if (!StringUtils.isNullOrEmpty(goodsTicketRelationJson) && goodsTicketRelationJson.startsWith("{")) {
            goodsTicketMap = JSON.parseObject(goodsTicketRelationJson, new TypeReference<Map<String, List<GoodsSalesItemPojo>>>() {
            });
        }
        // 排序
        LinkedHashMap<String, List<GoodsSalesItemPojo>> listLinkedHashMap =
                goodsTicketMap.entrySet().stream()
                        .filter(it -> null != it && null != it.getValue() && !it.getValue().isEmpty())
                        .map(it -> {
                            for (GoodsSalesItemPojo itemPojo : it.getValue()) {
                                itemPojo.setShareTicketMoney(null);
                            }
                            return it;
                        })
                        .sorted(Comparator.comparingInt(ticketEntry -> ticketEntry.getValue().size()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                (oldValue, newValue) -> newValue, LinkedHashMap::new));
        List<GoodsSalesDetail> salesGoodsListSort = new ArrayList<>();
        for (String key : listLinkedHashMap.keySet()) {
            for (GoodsSalesDetail goodsItem : salesGoodsList) {
                if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && key.equals(goodsItem.getTicketId())) {
                    salesGoodsListSort.add(goodsItem);
                }
            }
        }
        // 按优惠券分摊金额
        for (GoodsSalesDetail goodsItem : salesGoodsListSort) {
            String detailId = goodsItem.getId();
            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                continue;
            }
            List<GoodsSalesItemPojo> goodsTicketRelatioList = listLinkedHashMap.get(goodsItem.getTicketId());
            if ("true".equals(Global.getPosProperties("pos.goods.promotion.validate", "false"))
                    && (null == goodsTicketRelatioList || goodsTicketRelatioList.isEmpty())) {
                return JSON.toJSONString(JsonResultFactory.error("亲，商品优惠券有变化,请返回重新选择优惠券"));
            }
            if (null == goodsTicketRelatioList || goodsTicketRelatioList.isEmpty()) {
                continue;
            }
            // 将 goodsTicketRelatioList 按照排序计算，有数值大的就往后排序
            Collections.sort(goodsTicketRelatioList, (left, right) -> {
                long v1 = CommonUtils.isNullLong(left.getDealPrice())
                        - CommonUtils.isNullLong(left.getShareTicketMoney())
                        - CommonUtils.isNullLong(left.getSharePromMoney());
                long v2 = CommonUtils.isNullLong(right.getDealPrice())
                        - CommonUtils.isNullLong(right.getShareTicketMoney())
                        - CommonUtils.isNullLong(right.getSharePromMoney());
                return (int) (v1 - v2);
            });
            List<GoodsSalesPromotionDetail> newPromotionDetailList;
            if (null != goodsItem.getPayPrice() && goodsItem.getPayPrice() < 0) {
                List<GoodsSalesItemPojo> goodsTicketRelaList = new ArrayList<>();
                List<GoodsSalesItemPojo> goodsDisTicketRelaList = new ArrayList<>();
                // 区分折扣券与其他券
                for (GoodsSalesItemPojo relaItem : goodsTicketRelatioList) {
                    if (relaItem.isInTicketFlag() && relaItem.isInTicketDisFlag()) {
                        goodsDisTicketRelaList.add(relaItem);
                    } else {
                        goodsTicketRelaList.add(relaItem);
                    }
                }
                if (null != goodsTicketRelaList && !goodsTicketRelaList.isEmpty()
                        && Math.abs(goodsItem.getDealPrice() - goodsItem.getPayPrice()) > 0) {
                    newPromotionDetailList = GoodsBaseUtils.dealGoodsTicketRels(salesGoodsList,
                            ticketRecordList,
                            goodsTicketRelaList,
                            goodsItem.getTicketId(),
                            salesNo,
                            detailId,
                            goodsItem.getDealPrice() - goodsItem.getPayPrice(),
                            ticketSalesPromotionRelaList);
                    if (null != newPromotionDetailList) {
                        promotionDetailList.addAll(newPromotionDetailList);
                    }
                }
                if (null != goodsDisTicketRelaList && !goodsDisTicketRelaList.isEmpty()
                        && Math.abs(goodsItem.getPayPrice()) > 0) {
                    newPromotionDetailList = GoodsBaseUtils.dealGoodsTicketRels(salesGoodsList,
                            ticketRecordList,
                            goodsDisTicketRelaList,
                            goodsItem.getTicketId(),
                            salesNo,
                            detailId,
                            goodsItem.getPayPrice(),
                            ticketSalesPromotionRelaList);
                    if (null != newPromotionDetailList) {
                        promotionDetailList.addAll(newPromotionDetailList);
                    }
                }
            } else {
                newPromotionDetailList = GoodsBaseUtils.dealGoodsTicketRels(salesGoodsList,
                        ticketRecordList,
                        goodsTicketRelatioList,
                        goodsItem.getTicketId(),
                        salesNo,
                        detailId,
                        goodsItem.getDealPrice(),
                        ticketSalesPromotionRelaList);
                if (null != newPromotionDetailList) {
                    promotionDetailList.addAll(newPromotionDetailList);
                }
            }
            for (GoodsSalesItemPojo item : goodsTicketRelatioList) {
                listLinkedHashMap.values()
                        .stream()
                        .flatMap(Collection::stream)
                        .forEach(it -> {
                            if (null != item.getId() && item.getId().equals(it.getId())) {
                                it.setShareTicketMoney(item.getShareTicketMoney());
                            }
                        });
            }
        }
        // 根据上述对应记录，查询优惠券类型
        Map<String, GoodsTicket> ticketClassMap = new HashMap<>();
        if (!"false".equals(usePosPointLimit) && CommonUtils.isNotEmptyForList(promotionDetailList)) {
            String ticketIds = salesGoodsList.stream()
                    .map(GoodsSalesDetail::getTicketId)
                    .filter(Objects::nonNull)
                    .map(ticketIdValue -> "'".concat(ticketIdValue).concat("'"))
                    .collect(Collectors.joining(","));
            if (!StringUtils.isNullOrEmpty(ticketIds)) {
                ticketClassMap = GoodsTicketService.batchQueryTicketClassById(mySqlConn, ticketIds);
            }
        }
        // 防伪码登记表相关变量
        List<GoodsSalesDetailExtend> goodsSalesDetailExtends = new ArrayList<>(); //购物袋登记
        // gwd.barcode 按设置条形码卖出，产生购物袋登记
        String gwdBarCode = Global.getPosProperties("pos.gwd.barcode", "");
        String[] gwdBarCodes = null;
        if (!StringUtils.isNullOrEmpty(gwdBarCode)) {
            gwdBarCodes = gwdBarCode.split(",");
        }

        //补充序号
        CommonUtils.goodsSalesDetailAddSerialNumber(salesGoodsList);
        for (GoodsSalesDetail goodsItem : salesGoodsList) {
            allDetailMoney += (goodsItem.getDealPrice() * goodsItem.getSalesNumber());
            List<Object> saleDetailsList = new ArrayList<>();
            //主键ID
            String detailId = goodsItem.getId();
            saleDetailsList.add(detailId);
            //零售单ID
            saleDetailsList.add(salesNo);
            saleDetailsList.add(salesNo);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            //商品条码
            saleDetailsList.add(goodsItem.getBarCode());
            //商品ID
            saleDetailsList.add(goodsItem.getGoodsId());
            if (null != goodsItem.getGoodsId() && !goodsItem.getGoodsId().equals("")) {
                //归属导购ID
                saleDetailsList.add(salesInfo.getBelongGuiderId());
                //开发导购ID
                saleDetailsList.add(salesInfo.getDevelopGuiderId());
                if (null != goodsItem.getSuperSalesPrice()) {
                    //是否按超级会员价进行销售
                    saleDetailsList.add("true");
                    superPriceTotal += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                } else {
                    saleDetailsList.add(null);
                }
                //超级会员价格
                saleDetailsList.add(goodsItem.getSuperSalesPrice());
                //吊牌价格
                saleDetailsList.add(goodsItem.getSalesPrice());
                //结算价格
                saleDetailsList.add(goodsItem.getPayPrice());
                //成交价格
                saleDetailsList.add(goodsItem.getDealPrice());
                //销售数量
                saleDetailsList.add(goodsItem.getSalesNumber());
                // 商品销售数量必须大于0
                if (goodsItem.getSalesNumber() < 1) {
                    return JSON.toJSONString(JsonResultFactory.error("商品销售数量必须大于0"));
                }
                //POS.container=true SP 销售
                if ("false".equals(Global.getPosProperties("pos.shop.container", "false"))
                        && !StringUtils.isNullOrEmpty(salesInfo.getGuideId())) {
                    goodsItem.setGuideId(salesInfo.getGuideId());
                }
                //导购ID
                saleDetailsList.add(goodsItem.getGuideId());
                //附加字段2
                saleDetailsList.add(goodsItem.getExField2());
                //继承字段3
                saleDetailsList.add(goodsItem.getExField3());
                //促销合作标记
                String discountType = null;
                //不参与促销
                if ((null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare()))
                        || GoodsBaseUtils.isAutoDisFlag(goodsItem)) {
                    discountType = "C";
                }
                //是否参与促销
                boolean promotionFlag = goodsItem.isInPromotion();
                //自动优惠视为参与促销
                if (GoodsBaseUtils.isAutoDisFlag(goodsItem)) {
                    promotionFlag = true;
                }
                if (StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                    saleDetailsList.add(null);
                } else {
                    // 销售类型为 1 或 10 时不计算积分
                    if (!StringUtils.isNullOrEmpty(salesInfo.getExField4())
                            && ("1".equals(salesInfo.getExField4()) || "10".equals(salesInfo.getExField4()))) {
                        saleDetailsList.add(null);
                    } else {
                        long points = 0L;
                        if ("false".equals(usePosPointLimit)) {
                            points = (long) (goodsItem.getDealPrice() * goodsItem.getSalesNumber() *
                                    GoodsBaseUtils.calPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), conn, mySqlConn
                                            , salesInfo.getSuperMemberId()));
                        } else if (Global.networkCheck()) {    // 有网络时按积分规则计算
                            points = (long) GoodsBaseUtils.calMemberPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), conn
                                    , mySqlConn, detailId, payDetailList, relationList, ruleAstrictList,
                                    autoPromotionList, goodsItem.getIndexId(), ticketClassMap, promotionDetailList,
                                    salesInfo.getSuperMemberId());
                        } else {
                            LOG.error("没有网络，不计算积分");
                        }
                        curPoints += points;
                        saleDetailsList.add(points);
                    }
                }
                saleDetailsList.add(goodsItem.getExField5());
                //是否促销商品
                if ("1".equals(goodsItem.getIspromotion())) {
                    saleDetailsList.add(goodsItem.getIspromotion());
                } else {
                    // 超级会员超级特例
                    if (goodsItem.isSpFlag()) {
                        saleDetailsList.add("SP");
                    } else {
                        saleDetailsList.add(null);
                    }
                }
                //是否参与其他活动
                saleDetailsList.add(promotionFlag);
                saleDetailsList.add(null);
                saleDetailsList.add(null);
                saleDetailsList.add(0);
                if (!"1".equals(exchangeDepositType)) {
                    saleDetailsList.add("1");
                } else {
                    //在线支付
                    if (!isOnlinePay) {
                        saleDetailsList.add("1");
                    } else {
                        saleDetailsList.add("0");
                    }
                }
                //优惠券ID
                saleDetailsList.add(goodsItem.getTicketId());

                if (Global.getPosProperties("POS.goodsLowPrice.check").equals("true") && !"C".equals(discountType)
                        && !"1".equals(goodsItem.getIspromotion()) && goodsItem.getDealPrice() >= 0) {

                    GoodsBase goodsDeptInfo = DataBaseHelper.queryOne(conn, GoodsBase.class,
                            "GoodsDeptInfoSpecialByGoodsId.query", new Object[]{currentUser.getOfficeId(), goodsItem.getGoodsId()});
                    if (goodsDeptInfo.getMinPrice() != null && goodsItem.getDealPrice() < goodsDeptInfo.getMinPrice()) {
                        return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName()
                                + ")\n成交价小于最低售价：" + new BigDecimal(goodsDeptInfo.getMinPrice())
                                .divide(new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_DOWN)));
                    }
                }
                saleDetailsList.add(discountType);
                if (goodsItem.getDisValue() == 0) {
                    goodsItem.setManualDiscount(null);
                    goodsItem.setDiscountAccountId(null);
                    goodsItem.setDiscountUserId(null);
                }
                String exField6 = null;
                saleDetailsList.add(goodsItem.getManualDiscount());
                saleDetailsList.add(goodsItem.getDisValue());
                if (!StringUtils.isNullOrEmpty(goodsItem.getDiscountAccountId())) {
                    exField6 = goodsItem.getDiscountAccountId();
                    if (!StringUtils.isNullOrEmpty(goodsItem.getDiscountUserId())) {
                        exField6 += ";" + goodsItem.getDiscountUserId();
                    }
                }
                saleDetailsList.add(exField6);
                if (!StringUtils.isNullOrEmpty(goodsItem.getGoodsPackageId())) {
                    saleDetailsList.add(goodsItem.getGoodsPackageId());
                } else {
                    saleDetailsList.add(null);
                }
                //创建人
                saleDetailsList.add(currentUser.getId());
                //创建时间
                saleDetailsList.add(date);
                //更新人
                saleDetailsList.add(currentUser.getId());
                //更新时间
                saleDetailsList.add(date);
                //备注
                saleDetailsList.add(null);
                saleDetailsList.add("0");
                //SendCount
                saleDetailsList.add(null);
                //ShareTicketMoney
                if (!goodsItem.isInTicketFlag() && !goodsItem.isInPromotion()) {
                    saleDetailsList.add(null);
                } else if (goodsItem.isInTicketFlag() && goodsItem.isInPromotion()) {
                    if (null != goodsItem.getShareTicketMoney() &&
                            null != goodsItem.getSharePromMoney()) {
                        saleDetailsList.add(goodsItem.getShareTicketMoney() + goodsItem.getSharePromMoney());
                    } else {
                        if (null != goodsItem.getShareTicketMoney()) {
                            saleDetailsList.add(goodsItem.getShareTicketMoney());
                        } else {
                            saleDetailsList.add(goodsItem.getSharePromMoney());
                        }
                    }
                } else if (goodsItem.isInTicketFlag()) {
                    saleDetailsList.add(goodsItem.getShareTicketMoney());
                } else {
                    saleDetailsList.add(goodsItem.getSharePromMoney());
                }
                //原进价
                saleDetailsList.add(goodsItem.getPurchasePrice());
                // 5.促销送券
                if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                    try {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        List<GoodsTicket> sendTicketList = GoodsTicketService.
                                sendTicketsByPromotion(mySqlConn, conn, salesNo, salesInfo.getMemberId(),
                                        currentUser.getOfficeId(), goodsPromotionRelationList, salesInfo.getRealPay(), isOnlinePay, salesGoodsList);
                        if (CommonUtils.isNotEmptyForList(sendTicketList)) {
                            promotionSendTicketList.addAll(sendTicketList);
                        }
                        GoodsTicketSynPrmUtils.addTicket(sendTicketList);
                    } catch (Exception e) {
                        LOG.error("赠券失败！", e);
                    }
                }
                //6.记录优惠信息
                GoodsBaseUtils.processPromotionRecord(
                        "1", conn, goodsPromotionRelationList, goodsItem,
                        salesInfo.getMemberId(), detailId, salesNo, goodsSalesPromotionList,
                        null, null
                );
                //7.记录自动优惠信息
                GoodsBaseUtils.processAutoPromotionRecord(conn, goodsItem, salesInfo.getMemberId(),
                        detailId,
                        salesNo,
                        null,
                        null);
                // 记录支持分享的促销的相关关系
                GoodsBaseUtils.dealGoodsPromotionRels(conn, relationList, goodsItem, salesNo,
                        detailId,
                        goodsSalesPromotionRelaList,
                        salesInfo.getMemberId(),
                        salesGoodsList,
                        null,
                        null
                );
                //8.记录优惠券信息
                if (null != goodsItem.getTicketId()) {
                    try {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        String ticketMessage = null;
                        GoodsTicket ticketInfo = GoodsTicketService.queryTicketInfoById(mySqlConn, goodsItem.getTicketId());
                        if (null == ticketInfo) {
                            ticketMessage = "优惠券信息不存在，不能使用券";
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        }
                        if ("00".equals(ticketInfo.getStatus())) {
                            ticketMessage = "优惠券(" + ticketInfo.getNo() + ")状态为初始状态，不能使用";
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        }
                        if ("02".equals(ticketInfo.getStatus())) {
                            ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用";
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        }
                        if ("03".equals(ticketInfo.getStatus())) {
                            ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已失效，不能使用";
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        }
                        //优惠券id，状态，时间
                        GoodsTicket cond = new GoodsTicket();
                        cond.setId(goodsItem.getTicketId());
                        if (!isOnlinePay) cond.setStatus("02");
                        else cond.setStatus("01");
                        if (!isOnlinePay && null != goodsItem.getDealPrice() && null != goodsItem.getSalesNumber()) {
                            //记录优惠券使用金额
                            cond.setMoney(String.valueOf(Math.abs(goodsItem.getDealPrice() * goodsItem.getSalesNumber())));
                        }
                        cond.setUsedTime(Global.getCurrentDateTime());
                        cond.setPromotionId(ticketInfo.getPromotionId());
                        cond.setClassId(ticketInfo.getClassId());
                        //记录优惠券信息
                        cond.setNo(ticketInfo.getNo());
                        // 将零售单号记录至优惠券信息
                        cond.setExField9(salesNo);
                        //修改优惠券状态推送到有赞
                        YouZanGoodsTicketService.updateTicketStatusSynToYouZan(cond, salesInfo.getMemberId(), salesNo);
                        //修改优惠券状态
                        GoodsTicketService.consumeTicket(cond, salesInfo.getMemberId(), mySqlConn);
                        GoodsTicketSynPrmUtils.addTicket(cond);
                    } catch (SQLException e1) {
                        LOG.error("修改服务器券状态失败！", e1);
                        return JSON.toJSONString(JsonResultFactory.error("连接远程服务器失败，不能使用券"));
                    }
                }

                saleDetailsList.add(goodsItem.getExField16());
                saleDetailsList.add(goodsItem.getExField17());
                String exField15 = null;
                //手工转折机构、工号
                if (!StringUtils.isNullOrEmpty(goodsItem.getZDiscountAccountId())) {
                    exField15 = goodsItem.getZDiscountAccountId();
                    if (!StringUtils.isNullOrEmpty(goodsItem.getZDiscountUserId())) {
                        exField15 += ";" + goodsItem.getZDiscountUserId();
                    }
                }
                saleDetailsList.add(exField15);
                saleDetailsList.add(null);
                saleDetailsList.add(goodsItem.getExField19());
                saleDetailsList.add(goodsItem.getExField20());
                DataBaseHelper.save(conn, "goodsalesdetailsZDis.insert", saleDetailsList.toArray());

                GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(conn, salesNo, detailId, goodsItem.getGoodsId(),
                        goodsItem.getGuideId(), null,
                        currentUser.getOfficeId(), goodsItem.getGuideId(), date, "0",
                        goodsItem.getRecommendedGuideId(), goodsItem.getRecommendedGuideOfficeId(),
                        null, null);
                // 如果参加寄存，会记录多条明细
                if ("2".equals(exchangeDepositType)) {
                    //部分寄存数据库存memsql
                    GoodsSalesDepositDetail item = new GoodsSalesDepositDetail();
                    item.setId(detailId);
                    //零售单ID
                    item.setSalesId(salesNo);
                    item.setSalesNo(salesNo);
                    item.setBarCode(goodsItem.getBarCode());
                    //商品ID
                    item.setGoodsId(goodsItem.getGoodsId());
                    //是否按超级会员价销售
                    if (null != saleDetailsList.get(9)) {
                        item.setIsSuperSales(saleDetailsList.get(9) + "");
                    } else {
                        item.setIsSuperSales(null);
                    }
                    //吊牌价格
                    item.setSalesPrice(goodsItem.getSalesPrice());
                    //结算价格
                    item.setPayPrice(goodsItem.getPayPrice());
                    //成交价格
                    item.setDealPrice(goodsItem.getDealPrice());
                    //销售数量
                    item.setSalesNumber(goodsItem.getSalesNumber());
                    //导购ID
                    item.setGuideId(goodsItem.getGuideId());
                    //附加字段2
                    item.setExField2(null);
                    //继承字段3
                    item.setExField3(null);
                    if (null != saleDetailsList.get(18)) {
                        item.setExField4(saleDetailsList.get(18) + "");
                    } else {
                        item.setExField4(null);
                    }
                    //是否超级
                    String isSuperSalesStr = "";
                    if (saleDetailsList.get(9) == null) {
                        isSuperSalesStr = null;
                    } else {
                        isSuperSalesStr = saleDetailsList.get(9) + "";
                    }
                    String isPromotionStr = "";
                    if (saleDetailsList.get(20) == null) {
                        isPromotionStr = null;
                    } else {
                        isPromotionStr = saleDetailsList.get(20) + "";
                    }
                    item.setIsSuperSales(isSuperSalesStr);
                    item.setIspromotion(isPromotionStr);
                    if (null == goodsItem.getTicketId() && goodsItem.getDealPrice() >= 0) {
                        //优惠卷ID
                        item.setTicketId(goodsItem.getTicketId());
                    } else {
                        item.setTicketId(null);
                    }
                    item.setProFlag(discountType);
                    item.setDisFlag(goodsItem.getManualDiscount());
                    item.setDisValue(goodsItem.getDisValue());
                    detailList.add(item);
                } else if ("1".equals(exchangeDepositType)) { // 全款寄存
                    List<Object> depositDetailsList = new ArrayList<>();
                    depositDetailsList = saleDetailsList;
                    depositDetailsList.remove(46);
                    depositDetailsList.remove(45);
                    depositDetailsList.remove(44);
                    depositDetailsList.remove(43);
                    depositDetailsList.remove(42);
                    depositDetailsList.remove(41);
                    depositDetailsList.remove(40);
                    depositDetailsList.remove(39);
                    depositDetailsList.remove(38);
                    depositDetailsList.remove(31);
                    depositDetailsList.remove(30);
                    depositDetailsList.remove(19);
                    depositDetailsList.remove(21);
                    depositDetailsList.set(16, null);
                    depositDetailsList.set(17, null);
                    LOG.error("all deposit detail is :{}", JSON.toJSONString(depositDetailsList));
                    if (null == goodsItem.getTicketId() && goodsItem.getDealPrice() >= 0) {
                        depositDetailsList.add(goodsItem.getSalesNumber() + "");
                        DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", depositDetailsList.toArray());
                    } else {
                        saleDetailsList.remove(14);
                        saleDetailsList.add(14, 0L);
                        depositDetailsList.add(goodsItem.getSalesNumber() + "");
                        DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", depositDetailsList.toArray());
                    }
                } else {
                    if (gwdBarCodes != null && gwdBarCodes.length > 0) {
                        for (String code : gwdBarCodes) {
                            if (code.equals(goodsItem.getBarCode())) {
                                //条码符合购物袋条码，只产生一条购物袋登记记录
                                GoodsSalesDetailExtend goodsSalesDetailExtend = new GoodsSalesDetailExtend();
                                goodsSalesDetailExtend.setSalesId(salesNo);
                                goodsSalesDetailExtend.setSalesDetailId(detailId);
                                goodsSalesDetailExtend.setType("shopbags");
                                goodsSalesDetailExtend.setSecurityCode("");
                                goodsSalesDetailExtend.setSalesDepartId(currentUser.getOfficeId());
                                goodsSalesDetailExtend.setNumber(goodsItem.getSalesNumber().toString());
                                goodsSalesDetailExtend.setGoodsId(goodsItem.getGoodsId());
                                goodsSalesDetailExtend.setCashierId(currentUser.getId());
                                goodsSalesDetailExtend.setGuidId(goodsItem.getGuideId());
                                goodsSalesDetailExtend.setSalesPrice(String.valueOf(goodsItem.getPrintPrice()));
                                goodsSalesDetailExtend.setDealPrice(String.valueOf(goodsItem.getDealPrice()));
                                // 在线支付时记录为删除状态
                                if (!isOnlinePay) {
                                    goodsSalesDetailExtend.setDelFlag("0");
                                } else {
                                    goodsSalesDetailExtend.setDelFlag("1");
                                }
                                goodsSalesDetailExtends.add(goodsSalesDetailExtend);
                                break;
                            }
                        }
                    }
                }
                if (CommonUtils.isNotEmptyForList(brandCouponAvailableDtoList)) {
                    for (BrandCouponAvailableDto dto : brandCouponAvailableDtoList) {
                        if (CommonUtils.isEmptyForList(dto.getAllocationDetails())) {
                            continue;
                        }
                        for (AllocationDetailDto detailDto : dto.getAllocationDetails()) {
                            if (detailDto.getIdentification().equals(goodsItem.getIndexId())) {
                                detailDto.setDetailId(detailId);
                            }
                        }
                    }
                }
            } else {
                return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
            }
        }
        // 寄存记录
        GoodsDepositLimit goodsDepositLimit = salesPojo.getGoodsDepositLimit();
        List<GoodsDepositLimitByCode> updateLimitByCode = salesPojo.getUpdateLimitByCode();
        Long depositAmount = salesPojo.getDepositAmount();
        if ("2".equals(exchangeDepositType)) {
            // 插入部分寄存明细
            List<GoodsSalesDepositDetail> partDepositDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, false);
            // 需要更新库存的明细
            List<GoodsSalesDepositDetail> updateStockDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, true);
            for (GoodsSalesDepositDetail item : partDepositDetail) {
                List<Object> list = new ArrayList<>();
                list.add(item.getId());
                list.add(item.getSalesId());
                list.add(item.getSalesNo());
                list.add(null);
                list.add(null);
                list.add(item.getBarCode());
                list.add(item.getGoodsId());
                list.add(null);
                list.add(null);
                list.add(item.getIsSuperSales());
                list.add(item.getSuperSalesPrice());
                list.add(item.getSalesPrice());
                list.add(item.getPayPrice());
                list.add(item.getDealPrice());
                list.add(item.getDepositNumber());
                list.add(item.getGuideId());
                list.add(item.getExField2());
                list.add(item.getExField3());
                list.add(item.getExField4());
                list.add(item.getIspromotion());
                list.add(null);
                list.add(null);
                list.add(0);
                list.add(1);
                list.add(item.getTicketId());
                list.add(item.getProFlag());
                list.add(item.getDisFlag());
                list.add(item.getDisValue());
                list.add(currentUser.getId());
                list.add(date);
                list.add(currentUser.getId());
                list.add(date);
                list.add(null);
                //删除标记
                list.add("0");
                // 部分 寄存设置
                list.add(item.getDepositNumber() + "");
                LOG.error("销售时部分寄存的明细 :{}", JSON.toJSONString(list));
                DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", list.toArray());
            }
            int updateResult = 0;
            updateResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDealPrice.update", depositAmount,
                    depositAmount, depositAmount, "DEPOSIT", "DEPOSIT", salesNo);
            if (updateResult <= 0) {
                LOG.error("部分寄存更新 寄存单的寄存金额失败");
                return JSON.toJSONString(JsonResultFactory.error("部分寄存更新 寄存单的寄存金额和状态失败"));
            }
            // 部分寄存 更新库存
            if (updateStockDetail.size() > 0) {
                for (GoodsSalesDepositDetail item : updateStockDetail) {
                    if (!isOnlinePay || (isOnlinePay &&
                            "true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true")))) {
                        GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, item.getGoodsId(), currentUser.getOfficeId(), item.getSalesNumber());
                    }
                }
            }
            // 部分寄存 未寄存的部分产生防伪码
            if ("true".equals(securityCodeFlag) && null != salesInfo.getGoodsSalesDetailSecurityList()
                    && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()) {
                Map<String, List<GoodsSalesDetailExtend>> goodsExtendMap = new HashMap<>();
                long codeNum = 0;
                // 扣除寄存数量后计算需登记的防伪码数量
                for (GoodsSalesDetail goodsItem : salesGoodsList) {
                    codeNum = goodsItem.getSalesNumber();
                    for (GoodsSalesDepositDetail item : partDepositDetail) {
                        if (item.getId().equals(goodsItem.getId())) {
                            codeNum = goodsItem.getSalesNumber() - item.getDepositNumber();
                            break;
                        }
                    }
                    if (codeNum > 0 &&
                            ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))) {
                        //销售明细ID
                        String detailId = goodsItem.getId();
                        String goodsId = goodsItem.getGoodsId();
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = new ArrayList<>();
                        if (!StringUtils.isNullOrEmpty(goodsId)) {
                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                            if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()) {
                                long aleardNum = 0;
                                for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
                                    if (aleardNum == codeNum) {
                                        break;
                                    }
                                    //可能存在异常单的已使用防伪码，不能进行重复插入
                                    if (goodsId.equals(goodsSalesDetailExtend.getGoodsId()) && !goodsSalesDetailExtend.getUsedFlag() &&
                                            !("1".equals(goodsItem.getSecurityCodeFlag()) && (StringUtils.isNullOrEmpty(goodsSalesDetailExtend.getSecurityCode())
                                                    || StringUtils.isNullOrEmpty(goodsSalesDetailExtend.getSeriesNumber())))
                                            && !("2".equals(goodsItem.getSecurityCodeFlag()) && (StringUtils.isNullOrEmpty(goodsSalesDetailExtend.getSecurityCode())))
                                    ) {
                                        goodsSalesDetailExtend.setUsedFlag(true);
                                        goodsSalesDetailExtend.setSalesDetailId(goodsItem.getId());
                                        goodsSalesDetailExtend.setOrderType("sales");
                                        goodsSalesDetailExtend.setRecordFlag(1);
                                        goodsSalesDetailExtendListData.add(goodsSalesDetailExtend);
                                        aleardNum++;
                                    }
                                }
                                if (aleardNum > 0) {
                                    goodsExtendMap.put(detailId, goodsSalesDetailExtendListData);
                                }
                            }
                        }
                    }
                }
                if (!goodsExtendMap.isEmpty()) {
                    for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : goodsExtendMap.entrySet()) {
                        for (GoodsSalesDetail goodsItem : salesGoodsList) {
                            if (entry.getKey().equals(goodsItem.getId())) {
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = entry.getValue();
                                if (!goodsSalesDetailExtendListData.isEmpty()) {
                                    try {
                                        DepositSalesUtils.saveSecurityCode(conn, conn, goodsItem.getId(), salesNo, goodsItem.getGoodsId(),
                                                goodsItem.getSalesPrice().toString(),
                                                goodsItem.getDealPrice().toString(), goodsItem.getGuideId(),
                                                Global.getMachineId(), currentUser.getId(), "securitycode", date, currentUser.getOfficeId(),
                                                "0", goodsSalesDetailExtendListData, salesInfo.getMemberId());
                                    } catch (Exception ex) {
                                        LOG.debug("插入防伪码错误：", ex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if ("0".equals(exchangeDepositType)) {
            //按商品汇总数量减库存
            Map<String, Long> goodsNumberMap = new HashMap<>();
            for (GoodsSalesDetail goodsItem : salesGoodsList) {
                Long salesNumber = goodsNumberMap.get(goodsItem.getGoodsId());
                if (null == salesNumber) {
                    goodsNumberMap.put(goodsItem.getGoodsId(), goodsItem.getSalesNumber());
                } else {
                    goodsNumberMap.put(goodsItem.getGoodsId(), salesNumber + goodsItem.getSalesNumber());
                }
            }
            if (!goodsNumberMap.isEmpty()) {
                for (Map.Entry<String, Long> entry : goodsNumberMap.entrySet()) {
                    //在线支付时按配置决定是否调整库存
                    if (!isOnlinePay || (isOnlinePay &&
                            "true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true")))) {
                        GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, entry.getKey(),
                                currentUser.getOfficeId(), entry.getValue());
                    }

                }
            }

            //防伪码信息保存
            if ("true".equals(securityCodeFlag) && null != salesInfo.getGoodsSalesDetailSecurityList()
                    && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()) {
                long codeNum = 0;
                for (GoodsSalesDetail goodsItem : salesGoodsList) {
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                        codeNum = goodsItem.getSalesNumber();
                        //销售明细ID
                        String detailId = goodsItem.getId();
                        String goodsId = goodsItem.getGoodsId();
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = new ArrayList<>();
                        if (!StringUtils.isNullOrEmpty(goodsId)) {
                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
                            if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()) {
                                long aleardNum = 0;
                                for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
                                    if (aleardNum == codeNum) {
                                        break;
                                    }
                                    //可能存在异常单的已使用防伪码，不能进行重复插入
                                    if (goodsId.equals(goodsSalesDetailExtend.getGoodsId()) && !goodsSalesDetailExtend.getUsedFlag()) {
                                        goodsSalesDetailExtend.setUsedFlag(true);
                                        goodsSalesDetailExtend.setSalesDetailId(goodsItem.getId());
                                        goodsSalesDetailExtend.setOrderType("sales");
                                        goodsSalesDetailExtend.setRecordFlag(1);
                                        goodsSalesDetailExtendListData.add(goodsSalesDetailExtend);
                                        aleardNum++;
                                    }
                                }
                            }
                        }
                        if (!goodsSalesDetailExtendListData.isEmpty()) {
                            try {
                                GoodsBaseUtils.saveSecurityCode(conn, detailId, salesNo, goodsItem.getGoodsId(),
                                        goodsItem.getSalesPrice().toString(),
                                        goodsItem.getDealPrice().toString(), goodsItem.getGuideId(),
                                        Global.getMachineId(), currentUser.getId(), "securitycode", date, currentUser.getOfficeId(),
                                        "0", goodsSalesDetailExtendListData, null, null, salesInfo.getMemberId());
                            } catch (Exception ex) {
                                LOG.debug("插入防伪码错误：", ex);
                            }
                        }
                    }
                }
            }
            // 购物袋登记记录
            if (goodsSalesDetailExtends != null && goodsSalesDetailExtends.size() > 0) {
                try {
                    for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtends) {
                        List<Object> saleDetailsExtendList = new ArrayList<>();
                        String id = "E" + PosUtils.getPosRandom(8);
                        //主键ID
                        saleDetailsExtendList.add(id);
                        //零售单号
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesId());
                        //销售明细ID
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesDetailId());
                        saleDetailsExtendList.add("");
                        saleDetailsExtendList.add("");
                        //销售部门Id
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesDepartId());
                        //收银员Id
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getCashierId());
                        //导购Id
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getGuidId());
                        //收银 机号
                        saleDetailsExtendList.add(Global.getMachineId());
                        //商品ID
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getGoodsId());
                        //商品单价
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesPrice());
                        //商品实价
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getDealPrice());
                        //登记类型
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getType());
                        //商品数量
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getNumber());
                        //创建人
                        saleDetailsExtendList.add(currentUser.getId());
                        //创建时间
                        saleDetailsExtendList.add(date);
                        //更新人
                        saleDetailsExtendList.add(currentUser.getId());
                        //更新时间
                        saleDetailsExtendList.add(date);
                        //备注
                        saleDetailsExtendList.add("");
                        //删除标记
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getDelFlag());
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(salesInfo.getMemberId());//增加会员ID
                        DataBaseHelper.save(conn, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
                    }
                } catch (Exception ex) {
                    LOG.debug("保存购物袋信息错误：", ex);
                }
            }
        }

        //盈亏
        Long loss = 1000L;
        Long gainsLoss = salesInfo.getGainsLoss();
        if (null == gainsLoss) gainsLoss = 0L;
        if (Math.abs(salesInfo.getRealPay() - gainsLoss - allDetailMoney) > loss) {
            //金额严重有问题，大于约定的盈亏误差
            return JSON.toJSONString(JsonResultFactory.error("实收金额 (" +
                    (double) salesInfo.getRealPay().longValue() / Global.getMoneyScale() + ")与商品列表统计金额 ("
                    + (double) allDetailMoney.longValue() / Global.getMoneyScale()
                    + ")不一致"));
        }
        //保存优惠券关系
        if (null != ticketRecordList && !ticketRecordList.isEmpty()) {
            try {
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                GoodsBaseUtils.insertTicketShareRelation(mySqlConn, salesGoodsList, ticketRecordList, null);
            } catch (Exception e) {
                LOG.error("处理券分摊计算失败！", e);
            }
        }
        GoodsBaseUtils.calGoodsSalesDetailShareMoney(conn, salesGoodsList,
                goodsSalesPromotionList,
                goodsSalesPromotionRelaList,
                ticketSalesPromotionRelaList);
        //保存支付明细
        Map<String, Object> paramObject = new HashMap<>();

        //零钱支付
        if (!combinationPay && "memberpay".equals(payWay)) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            Map<String, Object> map = MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                    salesInfo.getRealPay(), "3", salesNo, "memberpay", 0L, null, salesInfo.getGuideId(), null);
            String result = map.get("result").toString();
            if (!result.equals("SUCCESS")) {
                return JSON.toJSONString(JsonResultFactory.error(result));
            }
            paramObject.put("realBalance", map.get("realBalance"));
            paramObject.put("giftBalance", map.get("giftBalance"));
        }

        if (combinationPay) {

            Map<String, Object> payWayObject = JSON.parseObject(payWay);
            for (Object key : payWayObject.keySet()) {
                String keyStr = (String) key;
                if ("static_code_pay".equals(keyStr) || "card_pay".equals(keyStr)
                        || "memberpay".equals(keyStr) || keyStr.equals("membercredit")) {
                    if (null == mySqlConn) {
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }
                }
            }
        }

        paramObject.put("payDetailList", payDetailList);
        paramObject.put("cashReturnChange", cashReturnChange);
        paramObject.put("staticCodePayTransfer", staticCodePayMoney);
        if (isOnlinePay) {
            paramObject.put("exchangeOnlineFlag", "Y");
        }

        //充值和销售金额分摊
        List<ReceivePaymentDef> rechargeReceivePaymentDefList = new ArrayList<>();
        List<ReceivePaymentDef> salesReceivePaymentDefList = new ArrayList<>();
        GoodsBaseUtils.splitReceivePaymentDef(staticCodePayMoney, salesInfo, rechargeReceivePaymentDefList, salesReceivePaymentDefList);
        salesInfo.setReceivePaymentDefList(salesReceivePaymentDefList);

        String salesType = "sales";
        Map<String, Object> goodsSalesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(conn, mySqlConn, salesInfo, salesNo,
                combinationPay,
                payWay,
                salesType,
                "",
                "",
                "",
                "",
                JSON.toJSONString(paramObject), isReturnMemberCard
        );

        if (combinationPay) {
            Map<String, Object> payWayObjectCredit = JSON.parseObject(payWay);
            for (Object key : payWayObjectCredit.keySet()) {
                String keyStrPayWay = (String) key;
                if (keyStrPayWay.equals("membercredit")) {
                    // 支持账户列表或单一金额
                    String payStr = payWayObjectCredit.get(keyStrPayWay).toString().trim();
                    List<MsAcctBookDef> memberPayList = null;
                    if (payStr.startsWith("[")) {
                        memberPayList = JSON.parseArray(payWayObjectCredit.get(keyStrPayWay).toString(), MsAcctBookDef.class);
                    } else {
                        memberPayList = new ArrayList<>();
                        MsAcctBookDef msAcctBookDef = new MsAcctBookDef();
                        msAcctBookDef.setMemberId(salesInfo.getMemberId());
                        msAcctBookDef.setUseMoney(payStr);
                        memberPayList.add(msAcctBookDef);
                    }
                    if (memberPayList.size() > 0) {
                        for (int i = 0; i < memberPayList.size(); i++) {
                            MsAcctBookDef creditBookDef = memberPayList.get(i);
                            long useMoney = SybUtil.stringToLong(creditBookDef.getUseMoney());
                            if (useMoney == 0) continue;
                            String result = "SUCCESS";
                            if (!StringUtils.isNullOrEmpty(creditBookDef.getId())) {
                                Map<String, Object> map = MsMemberUtils.checkMemberCardAccountBalance(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                                        useMoney, creditBookDef.getId(), null);
                                result = map.get("result").toString();
                            }
                            if (!result.equals("SUCCESS")) {
                                return JSON.toJSONString(JsonResultFactory.error(result));
                            }
                            Object[] creditOrderArr = new Object[23];
                            creditOrderArr[0] = PosUtils.getSequence(5);//Id-流水号
                            creditOrderArr[1] = salesNo;//零售单号
                            creditOrderArr[2] = null;
                            creditOrderArr[3] = creditBookDef.getId();//账户Id
                            creditOrderArr[4] = currentUser.getOfficeId();
                            creditOrderArr[5] = salesInfo.getRealPay();//支付金额
                            creditOrderArr[6] = useMoney;//账户现金流水
                            creditOrderArr[7] = "0";
                            creditOrderArr[8] = salesInfo.getMemberId();
                            creditOrderArr[9] = "1";
                            creditOrderArr[10] = "0";
                            creditOrderArr[11] = Global.getCurDateTime();//创建时间
                            creditOrderArr[12] = null;//备注
                            creditOrderArr[13] = Global.getMachineId();//收银机机号
                            creditOrderArr[14] = currentUser.getId(); // 收银员ID
                            creditOrderArr[15] = salesInfo.getGuideId();//导购ID
                            creditOrderArr[16] = currentUser.getId();//创建人ID
                            creditOrderArr[17] = Global.getCurDateTime();//创建时间
                            creditOrderArr[18] = currentUser.getId();//更新人
                            creditOrderArr[19] = Global.getCurDateTime();//更新时间
                            creditOrderArr[20] = null;
                            if (!isOnlinePay) {
                                creditOrderArr[21] = "0";
                            } else {
                                creditOrderArr[21] = "1";
                            }
                            creditOrderArr[22] = "goods";//订单类型
                            DataBaseHelper.save(mySqlConn, "creditOrder.Insert", creditOrderArr);
                        }
                    }
                }
            }
        }

        //退会员
        if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && salesInfo.isReturnMemberCard()) {
            boolean isReturnMemberMoney = false;
            if (combinationPay) {

                Map<String, Object> payWayObject = JSON.parseObject(payWay);
                for (Object key : payWayObject.keySet()) {
                    String keyStr = (String) key;
                    if ("cash".equals(keyStr) || "static_code_pay".equals(keyStr)) {
                        isReturnMemberMoney = true;
                    }
                }

            } else if ("cash".equals(payWay)) {
                isReturnMemberMoney = true;
            }
            if (isReturnMemberMoney) {
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                //零钱转存
                String paySeq = "P" + SnowIdUtils.uniqueLong();
                List<Object> salePayArgsList = new ArrayList<>();
                salePayArgsList.add(paySeq);
                salePayArgsList.add(paySeq);
                salePayArgsList.add(paySeq);
                salePayArgsList.add("cash");
                salePayArgsList.add("1");
                salePayArgsList.add(salesInfo.getReturnMemberMoney());
                salePayArgsList.add(Global.getCurDateTime());
                salePayArgsList.add("");
                salePayArgsList.add(currentUser.getId());
                salePayArgsList.add("recharge");
                salePayArgsList.add("");
                salePayArgsList.add(salesInfo.getMemberId());
                salePayArgsList.add(salesNo);
                salePayArgsList.add(salesInfo.getMemberId());
                salePayArgsList.add(Global.getContext("cycleId"));
                salePayArgsList.add(currentUser.getId());
                salePayArgsList.add(Global.getCurDateTime());
                salePayArgsList.add(currentUser.getId());
                salePayArgsList.add(Global.getCurDateTime());
                salePayArgsList.add("退换货零钱转存");
                salePayArgsList.add("0");
                salePayArgsList.add(currentUser.getCompanyId());
                salePayArgsList.add(currentUser.getOfficeId());
                salePayArgsList.add(Global.getMachineId());
                if (cashPayMoney > 0) {
                    salePayArgsList.set(3, "cash");
                    salePayArgsList.set(5, cashPayMoney);
                    DataBaseHelper.save(conn, "salesPay.insertWithOfficeInfo", salePayArgsList.toArray());
                    String returnMessage = String.valueOf(MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                            -salesInfo.getReturnMemberMoney(), "8", paySeq, "cash", 0L, null, salesInfo.getGuideId(), null).get("result"));
                    if (!"SUCCESS".equals(returnMessage)) {
                        throw new Exception(returnMessage);
                    }
                }
                if (staticCodePayMoney > 0) {
                    paySeq = "P" + SnowIdUtils.uniqueLong();
                    salePayArgsList.set(0, paySeq);
                    salePayArgsList.set(1, paySeq);
                    salePayArgsList.set(2, paySeq);
                    salePayArgsList.set(3, "static_code_pay");
                    salePayArgsList.set(5, staticCodePayMoney);
                    DataBaseHelper.save(conn, "salesPay.insertWithOfficeInfo", salePayArgsList.toArray());
                    //记录静态码收款明细
                    GoodsBaseUtils.insertReceivePaymentDef(mySqlConn, salesInfo, rechargeReceivePaymentDefList, currentUser, paySeq);
                    //充值零钱
                    String returnMessage = String.valueOf(MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                            -staticCodePayMoney, "8", paySeq, "static_code_pay", 0L, null, salesInfo.getGuideId(), null).get("result"));
                    if (!"SUCCESS".equals(returnMessage)) {
                        throw new Exception(returnMessage);
                    }
                }
            }
        }
        //在线支付不增加会员积分
        if (!isOnlinePay && 0.0 != curPoints && !StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
            //计算积分
            double curNewPoints = curPoints / Double.valueOf(10000);
            String precisionType = Global.getSystemParam("ms.loyalt.ponit.precision", "20");
            switch (precisionType) {
                case "01":
                    curNewPoints = Math.floor(curNewPoints);
                    break;
                case "02":
                    curNewPoints = Math.round(curNewPoints);
                    break;
                case "03":
                    curNewPoints = Math.ceil(curNewPoints);
                default:
                    break;
            }
            DataBaseHelper.update(conn, "updateMemeberPoints.update", curNewPoints, salesInfo.getMemberId());
        }
        //会员扣除积分
        if (null != salesInfo.getMemberId() && null != salesInfo.getUsedPointAmount() && 0 != salesInfo.getUsedPointAmount()) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            String result = MsMemberUtils.rechargeMemberPointAPI(mySqlConn, salesNo, PosUtils.getSequence(8),
                    salesInfo.getMemberId(), salesInfo.getMemberNo(), salesInfo.getUsedPointAmount(), "促销积分抵现");
            JSONObject jasonObject = JSONObject.parseObject(result);
            //返回状态成功与否
            String flag = (String) jasonObject.get("result");
            if (!flag.equals("success")) {
                return JSON.toJSONString(JsonResultFactory.error(result));
            }
        }
        if (!isOnlinePay && null != salesInfo.getMsAcctBookList() && !salesInfo.getMsAcctBookList().isEmpty() && null != salesInfo.getMsAcctBookGoodsMoney() && salesInfo.getMsAcctBookGoodsMoney() > 0) {
            LOG.error("salesInfo.getMsAcctBookList(){}", JSON.toJSONString(salesInfo.getMsAcctBookList()));
            String channelId = "DEPOSIT";
            if (!"1".equals(exchangeDepositType)) {
                channelId = "POS";
            }
            String msAcctBookError = MsAcctBookUtils.dealMsAcctBookBalanceConsume(conn, mySqlConn, salesInfo.getMemberId(), salesNo, salesInfo.getMsAcctBookList(), channelId);
            if (!StringUtils.isNullOrEmpty(msAcctBookError)) {
                return JSON.toJSONString(JsonResultFactory.error(msAcctBookError));
            }
        }
        if (isOnlinePay && null != salesInfo.getMsAcctBookList() && !salesInfo.getMsAcctBookList().isEmpty() && null != salesInfo.getMsAcctBookGoodsMoney() && salesInfo.getMsAcctBookGoodsMoney() > 0) {
            return JSON.toJSONString(JsonResultFactory.error("储值卡支付不能与在线支付组合支付,请选择其他支付方式"));
        }
        //处理超级会员账单记录 important!!!
        if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            String superError = MsSuperMemberUtil.dealSuperMemberAccountPeriodAndBalance(mySqlConn, salesInfo.getSuperInstanceId(),
                    salesInfo.getMemberId(), superPriceTotal, salesNo, isOnlinePay, "sales");
            if (!StringUtils.isNullOrEmpty(superError)) {
                return JSON.toJSONString(JsonResultFactory.error(superError));
            }
        }
        if (!"0".equals(exchangeDepositType) && !isOnlinePay) {
            if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
                // 扣减寄存额度
                DepositSalesUtils.subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), depositAmount);
            }
            // 更新寄存商品种类
            if (updateLimitByCode != null && updateLimitByCode.size() != 0) {
                DepositSalesUtils.subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
            }
        }
        if (!isOnlinePay && "true".equals(Global.getPosProperties("pos.discount.price", "false"))) {
            //处理商品改价申请信息
            GoodsBaseUtils.saveGoodsDiscussPriceLog(conn, mySqlConn, salesInfo.getMemberId(), salesNo, salesGoodsList, date);
        }

        // 促销账本充值
        if (allAcctBookList.size() > 0) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            GoodsBaseUtils.rechargeForPromotion(conn, mySqlConn, allAcctBookList, isOnlinePay,
                    date, currentUser, salesInfo.getMemberId(), salesInfo.getMemberNo(), salesNo, salesInfo.getGuideId(), null, "P");
        }
        // 返回支付信息
        salesPojo.setSalesPayInfo(goodsSalesPayInfo);
        salesPojo.setPromotionSendTicketList(promotionSendTicketList);
        return null;
    }



    /**
     * Contract: returns null on success, otherwise a JSON error string built by JsonResultFactory.
     * Rows already written on conn or mySqlConn before an error return are left to the caller. The
     * caller reads the pay result from refundPojo.setRefundPayInfo, not from the return value.
     */
    private static String saveGoodsRefund(Connection conn, Connection mySqlConn, User currentUser, String salesNo,
                                          String refundType, GoodsSales salesInfo, List<GoodsSalesDetail> exchangeGoodsSalesDetailList, CheckExchangeRefundPojo refundPojo
            , String date, List<GoodsSalesTicketRecycleRecord> recycleRecordList) throws Exception {
        boolean isDepoistOrderReturnFlag = refundPojo.getDepoistOrderReturnFlag();
        boolean isOnlinePay = refundPojo.getIsOnlinePay();
        String payWay = refundPojo.getPayWay();
        boolean refundFlag = refundPojo.getRefundFlag();
        boolean combinationPay = false;
        // A payWay that starts with "{" is treated as a combined payment made of several methods.
        if (payWay.startsWith("{")) {
            combinationPay = true;
        }

        long goodsCountNum = exchangeGoodsSalesDetailList.stream().mapToLong(GoodsSalesDetail::getSalesReturnNo).sum();               //退货清单商品数量
        List<GoodsSalesPromotionAcctBook> allAcctBookList = salesInfo.getPromotionAcctBookList();             //退货清单返还促销流水

        List<Object> salesArgsList = new ArrayList<Object>();

        // The values are positional and must follow the parameter order of
        // "goodssales.exchange.insert" exactly. Adding, removing or reordering an entry shifts
        // every later column. salesNo fills two columns.
        salesArgsList.add(salesNo);
        salesArgsList.add(salesNo);
        salesArgsList.add(salesInfo.getExternalSaleNo());
        salesArgsList.add(null);
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getOfficeId());
        salesArgsList.add("2");
        salesArgsList.add(salesInfo.getMemberId());
        salesArgsList.add(salesInfo.getSuperMemberId());
        salesArgsList.add(salesInfo.getSalesNo());
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(salesInfo.getGuideId());
        salesArgsList.add(Global.getMachineId());
        salesArgsList.add(salesInfo.getDuePay());
        salesArgsList.add(salesInfo.getRealPay());
        salesArgsList.add(salesInfo.getDiscount());

        salesArgsList.add(salesInfo.getReceivedMoney());
        salesArgsList.add("0");
        salesArgsList.add(salesInfo.getGainsLoss());
        salesArgsList.add(null);
        salesArgsList.add(Global.getContext("cycleId"));
        // Offline refunds are saved as already synced, and online ones as not yet synced.
        if (!isOnlinePay) {
            salesArgsList.add("1");                        //已同步云端
            salesArgsList.add("1");                        //已同步结算信息
        } else {
            salesArgsList.add("0");                       //未同步云端
            salesArgsList.add("0");                       //未同步结算信息
        }
        String salesChannelId = null;
        // Empty, O2O and WEB channels are recorded as POS. Every other channel is kept as it is.
        if (StringUtils.isNullOrEmpty(salesInfo.getSalesChannelId()) || "O2O".equals(salesInfo.getSalesChannelId())
                || "WEB".equals(salesInfo.getSalesChannelId())) {
            salesChannelId = "POS";
        } else {
            salesChannelId = salesInfo.getSalesChannelId();
        }

        //订单渠道
        salesArgsList.add(salesChannelId);
        //调整金额
        salesArgsList.add(salesInfo.getAdjust());
        //商品数量
        salesArgsList.add(goodsCountNum);
        salesArgsList.add(salesInfo.getExField1());
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(salesInfo.getRemarks());
        salesArgsList.add("0");   //已同步会员
        salesArgsList.add(null);  //会员同步时间
        salesArgsList.add(null);
        salesArgsList.add(salesInfo.getExField3());
        salesArgsList.add(salesInfo.getSuperInstanceId());
        salesArgsList.add(null);
        salesArgsList.add(salesInfo.getExField18());
        // This condition matches the one guarding the self-pay update of the original order near
        // the end of the method.
        if ("selfPayGoodsSales".equals(salesInfo.getExField18()) && "0".equals(salesInfo.getExField19())) {
            salesArgsList.add("2");
        } else {
            salesArgsList.add(null);
        }
        String wholeRefund = "";
        //商品退货类型   1：整单退货   2：明细退货   0：不是退货
        if ("FULL".equals(refundType)) {
            wholeRefund = "1";
        } else if ("PART".equals(refundType)) {
            wholeRefund = "2";
        } else {
            wholeRefund = "0";
        }
        LOG.error("退货单ID；{}，类型：{}", salesNo, wholeRefund);
        // refundFlag forces a whole refund after the log line above. The log can therefore show
        // "2" or "0" while "1" is what gets saved.
        if (refundFlag) {
            wholeRefund = "1";
        }
        salesArgsList.add(wholeRefund);
        salesArgsList.add(null);
        //record_key
        salesArgsList.add("EXCHANGE");


        //record_num字段
        salesArgsList.add(salesInfo.getExField6());
        DataBaseHelper.save(conn, "goodssales.exchange.insert", salesArgsList.toArray());

        //用于记录销售商品中所有退货商品的商品实收金额和
        Long allDetailMoney = 0L;
        //使用的优惠券ID集合
        List<String> useTicketIds = new ArrayList<>();

        //商品详细列表退货
        //设置商品销售时的进价
        GoodsSalesController.setPurchasePrice(exchangeGoodsSalesDetailList);

        // Maps each original detail id to its newly generated detail id. batchInsert uses this map
        // to relink the recycle records.
        Map<String, String> newOldDetailIdMap = new HashMap<>();
        //超级会员价格合计
        long superPriceTotal = 0;
        for (GoodsSalesDetail salesDetail : exchangeGoodsSalesDetailList) {

            // This is the positive sum of dealPrice times return quantity, for example 1500 × 2 =
            // 3000. It is the figure checked against realPay further down.
            allDetailMoney += (salesDetail.getDealPrice() * salesDetail.getSalesReturnNo());
            if (null != salesDetail.getSuperSalesPrice()) {
                // Accumulates a negative total, for example dealPrice 1500 and quantity 2 give
                // -3000. It is only counted for lines bought at a super member price, and it is
                // later passed to AddSuperMemberBalanceByRefund.
                superPriceTotal += salesDetail.getDealPrice() * (0 - salesDetail.getSalesReturnNo());
            }

            List<Object> saleDetailArgsList = new ArrayList<Object>();
            String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", conn);
            newOldDetailIdMap.put(salesDetail.getId(), detailId);
            salesDetail.setDetailId(detailId);
            saleDetailArgsList.add(detailId);
            saleDetailArgsList.add(salesNo);
            saleDetailArgsList.add(salesNo);
            // Detail lines link back to the original order and line only for a full or part
            // refund.
            if ("0".equals(wholeRefund)) {
                //商品销售退货   销售退货关联原销售单号
                saleDetailArgsList.add(null);
                //商品销售退货   关联原销售清单
                saleDetailArgsList.add(null);
            } else {
                saleDetailArgsList.add(salesInfo.getSalesNo());
                saleDetailArgsList.add(salesDetail.getId());
            }
            //整单退货  获取促销账单
            if (!"0".equals(wholeRefund)) {
                // Re-points the matching promotion books to the new sales and detail ids. They are
                // replayed by rechargeForPromotion only when wholeRefund is not "0".
                if (null != allAcctBookList && !allAcctBookList.isEmpty()) {
                    for (GoodsSalesPromotionAcctBook acctBook : allAcctBookList) {
                        if (acctBook.getOriDetailId().equals(salesDetail.getId())) {
                            acctBook.setSalesId(salesNo);
                            acctBook.setSalesDetailId(detailId);
                        }
                    }
                }
            }
            saleDetailArgsList.add(salesDetail.getBarCode());
            saleDetailArgsList.add(salesDetail.getGoodsId());

            if (null == salesDetail.getGoodsId() || salesDetail.getGoodsId().equals("")) {
                return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
            }
            saleDetailArgsList.add(salesDetail.getBelongGuiderId());
            saleDetailArgsList.add(salesDetail.getDevelopGuiderId());
            if (null != salesDetail.getSuperSalesPrice()) {
                //超级会员购买
                saleDetailArgsList.add("true");
            } else {
                saleDetailArgsList.add(null);
            }

            saleDetailArgsList.add(salesDetail.getSuperSalesPrice());
            saleDetailArgsList.add(salesDetail.getSalesPrice());
            //应收金额
            saleDetailArgsList.add(salesDetail.getPayPrice());
            //实收金额
            saleDetailArgsList.add(salesDetail.getDealPrice());

            //销售数量
            Long salesReturnNo = 0 - salesDetail.getSalesReturnNo();
            saleDetailArgsList.add(salesReturnNo);
            // The return quantity must be above 0. Zero or negative quantities are rejected.
            if (salesDetail.getSalesReturnNo() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("退换货数量必须大于0"));
            }


            saleDetailArgsList.add(salesDetail.getGuideId());
            saleDetailArgsList.add(salesDetail.getExField2());
            saleDetailArgsList.add(salesDetail.getExField3());
            saleDetailArgsList.add(salesDetail.getExField4());
            saleDetailArgsList.add(salesDetail.getExField5());
            //参与的促销id
            saleDetailArgsList.add(salesDetail.getIspromotion());
            saleDetailArgsList.add(salesDetail.isInPromotion());
            saleDetailArgsList.add(null);
            saleDetailArgsList.add(salesDetail.getSalesReturnNo());
            saleDetailArgsList.add(0);
            if (!isOnlinePay) {
                saleDetailArgsList.add("1");
            } else {
                saleDetailArgsList.add("0");
            }
            //优惠券id
            saleDetailArgsList.add(salesDetail.getTicketId());
            if (!StringUtils.isNullOrEmpty(salesDetail.getTicketId())) {
                useTicketIds.add(salesDetail.getTicketId());
            }
            //整单折扣
            saleDetailArgsList.add(salesDetail.getProFlag());
            //手动折扣率
            saleDetailArgsList.add(salesDetail.getManualDiscount());
            // disValue is parsed only when a manual discount exists. A non-numeric value throws
            // NumberFormatException.
            if (!StringUtils.isNullOrEmpty(salesDetail.getManualDiscount())) {
                saleDetailArgsList.add(Long.valueOf(salesDetail.getDisValue()));
            } else {
                saleDetailArgsList.add(null);
            }
            saleDetailArgsList.add(null);
            saleDetailArgsList.add(salesDetail.getExField8());
            saleDetailArgsList.add(currentUser.getId());
            saleDetailArgsList.add(date);
            saleDetailArgsList.add(currentUser.getId());
            saleDetailArgsList.add(date);
            //商品的盘点标记 0：正常，1：异常
            saleDetailArgsList.add(null);
            //是否是特价商品 1是  0否
            saleDetailArgsList.add("0");
            //员工开单标记
            saleDetailArgsList.add(null);
            //整单退货  关联原明细id
            salesDetail.setRetSalesDetailId(detailId);

            //更新二级货道商品数量
            if (!isOnlinePay || (isOnlinePay && "true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true")))) {
                // For deposit orders, only the part already picked up (pickReturnNo) touches
                // inventory, because the deposited part never left stock. Without a deposit pojo,
                // the whole return quantity is used.
                if (!isDepoistOrderReturnFlag) { //不是寄存销售订单
                    GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, salesDetail.getGoodsId(), currentUser.getOfficeId(), 0 - salesDetail.getSalesReturnNo());
                } else {//是寄存销售订单
                    GoodsSalesDepositPojo depositPojo = salesDetail.getDepositPojo();
                    if (null != depositPojo) {
                        if (depositPojo.getPickReturnNo() != 0) { //还有临时提货部分 需调整库存
                            GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, salesDetail.getGoodsId(), currentUser.getOfficeId(), 0 - depositPojo.getPickReturnNo());
                        }
                    } else {
                        GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, salesDetail.getGoodsId(), currentUser.getOfficeId(), 0 - salesDetail.getSalesReturnNo());
                    }

                }
            }


            saleDetailArgsList.add(null);
            //商品进价
            saleDetailArgsList.add(salesDetail.getPurchasePrice());
            // 自提退货自动退款标识
            saleDetailArgsList.add(salesDetail.getExField19());
            // 自提退货自动退款请求返回内容
            saleDetailArgsList.add(salesDetail.getExField20());

            DataBaseHelper.save(conn, "goodsalesdetails.insert", saleDetailArgsList.toArray());

            GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(conn, salesNo, detailId, salesDetail.getGoodsId(), salesDetail.getGuideId(), null, currentUser.getOfficeId(), salesDetail.getGuideId(), date, "0", salesDetail.getRecommendedGuideId(), salesDetail.getRecommendedGuideOfficeId(), null, null);

        }

        //保存票据回收记录
        GoodsSalesTicketRecycleRecordUtils.batchInsert(mySqlConn, recycleRecordList, date, salesNo, newOldDetailIdMap);

        //判断清单商品实收金额和退款金额是否一致
        if ("true".equals(Global.getPosProperties("pos.sales.checkpaymoney", "true"))) {
            Long gainsLoss = salesInfo.getGainsLoss();
            if (null == gainsLoss) {
                gainsLoss = 0L;
            }
            // The tolerance is 10000 in the stored integer money unit. Both sides are compared as
            // absolute values because the refund amounts carry signs. Example: realPay -30000,
            // gainsLoss 0 and allDetailMoney 30000 give a difference of 0, which passes.
            if (Math.abs(Math.abs((salesInfo.getRealPay() - gainsLoss)) - Math.abs(allDetailMoney)) > 10000) {
                return JSON.toJSONString(JsonResultFactory.error("实退金额 (" + (double) Math.abs(salesInfo.getRealPay()) / Global.getMoneyScale() + ")" +
                        "与商品列表统计金额 (" + (double) Math.abs(allDetailMoney) / Global.getMoneyScale() + ")不一致"));
            }
        }

        //准备防伪码插入
        String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
        //退货是否需要防伪码
        String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
        if ("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)
                && null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()) {
            //插入防伪码信息
            for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                // Lines carrying a ticket id never get security codes.
                if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                    continue;
                }
                if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                    //退货的商品信息
                    long codeNum = goodsItem.getSalesReturnNo();
                    //退货的商品明细ID
                    String detailId = goodsItem.getDetailId();
                    String goodsId = goodsItem.getGoodsId();
                    //取出对应的防伪码数据
                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = new ArrayList<>();
                    if (!StringUtils.isNullOrEmpty(goodsId)) {
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);

                        if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty()) {
                            continue;
                        }
                        //暂定已选中数量
                        long aleardNum = 0;
                        // Assigns up to codeNum unused codes of the same goods to this line and
                        // marks them used. A later line with the same goodsId therefore cannot
                        // take them again.
                        for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
                            if (aleardNum == codeNum) {
                                break;
                            }
                            if (goodsId.equals(goodsSalesDetailExtend.getGoodsId())) {
                                if (goodsSalesDetailExtend.getUsedFlag()) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                            goodsSalesDetailExtend.setUsedFlag(true);
                            goodsSalesDetailExtend.setSalesDetailId(detailId);
                            goodsSalesDetailExtend.setOrderType("refund");
                            goodsSalesDetailExtend.setRecordFlag(-1);
                            if (!"0".equals(wholeRefund)) {
                                goodsSalesDetailExtend.setOriSalesNo(salesInfo.getSalesNo());
                                goodsSalesDetailExtend.setOriDetailId(goodsItem.getId());
                            }
                            goodsSalesDetailExtendListData.add(goodsSalesDetailExtend);
                            aleardNum++;
                        }
                    }
                    if (!goodsSalesDetailExtendListData.isEmpty()) {
                        // A failure to save security codes is logged and swallowed, so the refund
                        // still goes ahead without them.
                        try {
                            GoodsBaseUtils.saveSecurityCode(conn, detailId, salesNo,
                                    goodsId, goodsItem.getSalesPrice().toString(),
                                    goodsItem.getDealPrice().toString(),
                                    goodsItem.getGuideId(),
                                    Global.getMachineId(),
                                    currentUser.getId(), "securitycode", date,
                                    currentUser.getOfficeId(), "0", goodsSalesDetailExtendListData,null,null,salesInfo.getMemberId());
                        } catch (Exception ex) {
                            LOG.error("退换货插入防伪码错误：", ex);
                        }
                    }
                }
            }
        }

        //处理寄存退货时 会员提货退货
        if (isDepoistOrderReturnFlag) { //寄存退换货
            List<GoodsSalesDetail> toPickupDetailList = new ArrayList<>();
            String wholeFlag = "0";
            if ("FULL".equals(refundType)) { //整单退货时库存 调整显示已有的寄存提货数
                for (GoodsSalesDetail detail : exchangeGoodsSalesDetailList) {
                    GoodsSalesDepositPojo depositPojo = detail.getDepositPojo();
                    //当前寄存提货剩余信息
                    if (null != depositPojo && 0 != depositPojo.getDepositReturnNo()) {
                        detail.setDepositSalesReturnNo(salesNo);
                        toPickupDetailList.add(detail);
                    }
                }

                wholeFlag = "1";
            }

            //部分退货时 原提货数量 和需收回的提货数量 之和需等于退货数量
            if ("PART".equals(refundType)) {
                for (GoodsSalesDetail detail : exchangeGoodsSalesDetailList) {
                    GoodsSalesDepositPojo depositPojo = detail.getDepositPojo();
                    //当前寄存提货剩余信息
                    if (null != depositPojo && 0 != depositPojo.getDepositReturnNo()) {
                        long tempDepositReturnNo = depositPojo.getDepositReturnNo();
                        long tempPickReturnNo = depositPojo.getPickReturnNo();
                        // A partial deposit return must split exactly into deposited and picked-up
                        // parts. For example, returning 5 requires deposit 3 plus pick 2. Any
                        // other refundType collects nothing here.
                        if (detail.getSalesReturnNo() != tempDepositReturnNo + tempPickReturnNo) {
                            LOG.error("换货数量异常：{}", JSON.toJSONString(detail));
                            return JSON.toJSONString(JsonResultFactory.error("寄存换货数量与已提换货数量之和不等于换货总数量！ 请检查商品换货数量"));
                        }

                        detail.setDepositSalesReturnNo(salesNo);
                        toPickupDetailList.add(detail);
                    }
                }
            }

            if (null != toPickupDetailList && toPickupDetailList.size() > 0) {
                // Online returns lock the deposit pick-up data through saveTempPickData. Offline
                // returns settle it directly through refundPickType.
                if (isOnlinePay) {
                    //联网退货需锁定下商品寄存提货信息
                    DepositSalesUtils.saveTempPickData(conn, mySqlConn, salesInfo, toPickupDetailList, "returnGoods", wholeFlag);
                } else {
                    DepositSalesUtils.refundPickType(conn, mySqlConn, salesInfo, toPickupDetailList, "returnGoods", wholeFlag);
                }
            }


        }


        //支付扩展参数  包含 realBalance（返钱）  giftBalance（返次卡）  payDetailList（支付明细）
        Map<String, Object> paramObject = new HashMap<String, Object>();
        //会员支付方式处理
        if (!combinationPay && "memberpay".equals(payWay)) {
            long giftRefundMoney = 0;
            if (!StringUtils.isNullOrEmpty(salesInfo.getSalesNo())) {
                long realPay = salesInfo.getRealPay() == null ? 0L : salesInfo.getRealPay();
                if (realPay != 0) {
                    giftRefundMoney = GoodsBaseUtils.getMemberGiftRefundBalance(salesInfo.getSalesNo(), realPay);
                }
            }

            //处理会员退钱
            Map<String, Object> map = MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                    salesInfo.getRealPay(), "B", salesNo, "memberpay", giftRefundMoney
                    , salesInfo.getSalesNo(), salesInfo.getGuideId(), null);

            String result = map.get("result").toString();
            // Any result other than "SUCCESS" aborts the method with that text as the error
            // message.
            if (!result.equals("SUCCESS")) {
                return JSON.toJSONString(JsonResultFactory.error(result));
            }
            paramObject.put("realBalance", map.get("realBalance"));
            paramObject.put("giftBalance", map.get("giftBalance"));
        }


        List<GoodsSalesPayDetail> payDetailList = GoodsBaseUtils.calGoodsSalesPayDetailForRefund(exchangeGoodsSalesDetailList,
                payWay, combinationPay, salesInfo);
        paramObject.put("payDetailList", payDetailList);
        if (isOnlinePay) {
            paramObject.put("exchangeOnlineFlag", "Y");
        }

        //插入销售支付方式及销售支付扩展参数
        Map<String, Object> salesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(conn, mySqlConn, salesInfo, salesNo
                , combinationPay, payWay, "refund", "", "", "", "", JSON.toJSONString(paramObject), "");

        if (!StringUtils.isNullOrEmpty(salesInfo.getExternalSaleNo()) && "PHONE".equals(salesInfo.getSalesChannelId())) {
            //修改电话预售状态为已退款
            int iResult = 0;
            // mySqlConn may arrive null and is opened lazily. The same happens before the super
            // member and discount-price steps.
            if (mySqlConn == null) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            iResult = DataBaseHelper.update(mySqlConn, "PreGoodsSalesPhoneStatus.update", "2", currentUser.getId(), Global.getCurDateTime(), salesInfo.getExternalSaleNo());

            // If no phone pre-sale row was updated, the external order is treated as not found.
            if (iResult <= 0) {

                return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的电话预售记录"));
            }
        }

        //离线更新超级会员余额
        if (!isOnlinePay && !StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            String superError = MsSuperMemberUtil.AddSuperMemberBalanceByRefund(mySqlConn, salesInfo.getSuperInstanceId(), salesInfo.getMemberId(), superPriceTotal, salesNo, "refund");

            if (!StringUtils.isNullOrEmpty(superError)) {
                return JSON.toJSONString(JsonResultFactory.error(superError));
            }
        }

        if ("true".equals(Global.getPosProperties("pos.discount.price", "false"))) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            //还原改价记录状态
            GoodsBaseUtils.rollbackGoodsDiscussPriceLog(conn, mySqlConn, salesInfo.getSalesNo(), salesNo, exchangeGoodsSalesDetailList, date);
        }

        //检索历史是否赠送有优惠券
        if (("FULL".equals(refundType) && !StringUtils.isNullOrEmpty(salesInfo.getSalesNo())) || refundFlag) {
            List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class,
                    "MemberSendTickets.query", new Object[]{salesInfo.getMemberId(), salesInfo.getSalesNo(), "01", "04"});
            if (null != goodsSendTicketList && !goodsSendTicketList.isEmpty()) {
                int ticketSize = goodsSendTicketList.size();
                // Each row holds 7 values in the parameter order of
                // "salesRefundSendTicket.update", with the ticket id last.
                Object[][] ticketUpdateArray = new Object[ticketSize][7];
                int ii = 0;
                for (GoodsTicket ticket : goodsSendTicketList) {
                    // Online, tickets are only locked as "01"/"LOCK". Offline, they are closed as
                    // "03" and recalled through the external ticket service.
                    if (isOnlinePay) {
                        ticketUpdateArray[ii][0] = "01";
                        ticketUpdateArray[ii][1] = "LOCK";
                        ticketUpdateArray[ii][5] = null;
                    } else {
                        ticket.setStatus("03");
                        ticketUpdateArray[ii][0] = "03";
                        ticketUpdateArray[ii][1] = null;
                        ticketUpdateArray[ii][5] = "1";
                    }
                    ticketUpdateArray[ii][2] = currentUser.getId();
                    ticketUpdateArray[ii][3] = Global.getCurDateTime();
                    ticketUpdateArray[ii][4] = "退换货";
                    ticketUpdateArray[ii][6] = ticket.getId();
                    ii++;
                }

                if (!isOnlinePay) {
                    //告诉有赞
                    for (GoodsTicket ticket : goodsSendTicketList) {
                        YouZanGoodsTicketService.recallYouZanTicket(ticket, salesInfo.getMemberId());
                    }
                }
                //通知营销优惠券发生改变
                GoodsTicketSynPrmUtils.addTicket(goodsSendTicketList);
                DataBaseHelper.batchSave(mySqlConn, "salesRefundSendTicket.update", ticketUpdateArray);
            }
        }

        //如果是扫码退货
        List<String> ticketIdList = refundPojo.getTicketIdList();
        //当整单退货,且存在退货小票码的情况，追加小票码的处理逻辑
        if (CommonUtils.isNotEmptyForList(ticketIdList) && refundFlag) {
            //视正常退货作处理
            if (CommonUtils.isEmptyForList(useTicketIds)) {
                useTicketIds = ticketIdList;
            }
        }
        if (!isOnlinePay && CommonUtils.isNotEmptyForList(useTicketIds)) {
            //按id批量查询优惠券
            Map<String, GoodsTicket> ticketInfoMap = new HashMap<>();

            String ticketIds = useTicketIds.stream().map(GoodsSalesRefundExchangeUtils::quoteSqlLiteral)
                    .collect(Collectors.joining(","));
            List<GoodsTicket> goodsTicketList = GoodsTicketService.batchQueryTicketInfoById(mySqlConn, ticketIds);

            if (null != goodsTicketList) {
                for (GoodsTicket item : goodsTicketList) {
                    ticketInfoMap.put(item.getId(), item);
                }
            }

            for (String ticketId : useTicketIds) {
                GoodsTicket ticketInfo = ticketInfoMap.get(ticketId);
                if (null != ticketInfo) {
                    // A ticket is returned only if it belongs to the same member and its status is
                    // "02" or "04". It is then set back to "01".
                    if (!salesInfo.getMemberId().equals(ticketInfo.getMemberId())) {
                        continue;
                    }
                } else {
                    continue;
                }

                if ("02".equals(ticketInfo.getStatus()) || "04".equals(ticketInfo.getStatus())) {
                    GoodsTicketService.refundTicket(ticketId, mySqlConn);
                    ticketInfo.setStatus("01");
                    //通知有赞优惠券变化
                    YouZanGoodsTicketService.updateTicketStatusSynToYouZan(ticketInfo, salesInfo.getMemberId(), salesInfo.getSalesNo());
                    //通知营销 优惠券发生变化
                    GoodsTicketSynPrmUtils.addTicket(ticketId);
                }
            }
        }


        if (!"0".equals(wholeRefund) && null != allAcctBookList && !allAcctBookList.isEmpty()) {
            //促销返回
            GoodsBaseUtils.rechargeForPromotion(conn, mySqlConn, allAcctBookList, isOnlinePay, date, currentUser,
                    salesInfo.getMemberId(), salesInfo.getMemberNo(), salesNo, salesInfo.getGuideId(), salesInfo.getSalesNo(), "PR");
        }

        if (!isOnlinePay && "selfPayGoodsSales".equals(salesInfo.getExField18()) && "0".equals(salesInfo.getExField19())) {
            int resultCount = DataBaseHelper.update(
                    mySqlConn,
                    "goodsSales.updateExField19",
                    currentUser.getId(),
                    date,
                    salesInfo.getSalesNo()
            );
            if (resultCount <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("更新原单支付状态失败"));
            }

            DataBaseHelper.update(
                    mySqlConn,
                    "goodsSalesSelfPay.updateRefund",
                    salesNo,
                    date,
                    currentUser.getId(),
                    date,
                    salesInfo.getSalesNo()
            );
        }

        //离线退积分
        Long currentRefundPointAmount = salesInfo.getCurrentRefundPointAmount();
        // Offline only, and only for a positive amount on a known member. The amount is passed
        // negated to deduct the points.
        if (!isOnlinePay && null != currentRefundPointAmount && currentRefundPointAmount > 0 && !StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
            //扣减会员积分
            DataBaseHelper.update(conn, "updateMemeberPoints.update", -currentRefundPointAmount, salesInfo.getMemberId());
        }

        // Offline refunds save the rebate record here. Online refunds with a super member instead
        // get a status row with a new SN_SEQ id.
        if (!isOnlinePay) {  //保存实时返利
            long startTime = System.currentTimeMillis();
            GoodsBaseRefundCash.saveRemoteRefundCash(mySqlConn, JSON.toJSONString(salesInfo), JSON.toJSONString(exchangeGoodsSalesDetailList), salesNo, refundType);
            LOG.error("保存实时返利耗时：" + (System.currentTimeMillis() - startTime) + "ms");
        } else if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) { //记录超级会员自动退款状态
            String id = SequeneceHelper.getSequenece("SN_SEQ", "R", conn);
            GoodsBaseRefundCash.insertMsRefundRebatePayStatus(mySqlConn, id, date, salesNo, salesInfo.getMemberId(), currentUser.getId());
        }

        refundPojo.setRefundPayInfo(salesPayInfo);

        return null;
    }

    /**
     * Wraps the value in single quotes for a SQL IN list. Each backslash is doubled and each
     * single quote is doubled, so O'Neil becomes 'O''Neil'. A null value throws
     * NullPointerException.
     */
    private static String quoteSqlLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }


    /**
     * 保存商品销售数据对应的退换货数据单据
     *
     * @param connH2DB                     本地数据库连接
     * @param mySqlConn                    远程mysql数据库连接
     * @param currentUser                  当前pos机机User
     * @param exchangeNo                   退换货单据编号
     * @param salesNo                      当前POS收银销售单据编号
     * @param orderRefundId                退换货关联订单退款流水号
     * @param date                         当前日期
     * @param exchangeType                 退换货类型
     * @param exchangePayMoney             本次交易实付金额负数金额
     * @param salesPayMoney                本次交易实付正数金额
     * @param isOnlinePay                  是否线上支付
     * @param oriExchangeGoodsSales        退货商品对于的GoodSales信息
     * @param exchangeGoodsSalesDetailList 退款商品 明细
     * @param salesDetailList              换货商品列表
     */

    private static void saveGoodsSalesRefundExchange(Connection connH2DB, Connection mySqlConn, User currentUser, String exchangeNo,
                                                     String salesNo, String orderRefundId, String date, String exchangeType, Long exchangePayMoney, Long salesPayMoney,
                                                     boolean isOnlinePay, GoodsSales oriExchangeGoodsSales, List<GoodsSalesDetail> exchangeGoodsSalesDetailList, List<GoodsSalesDetail> salesDetailList, String remarks) throws Exception {
        //记录一次完整交易中的第一次单据数据
        GoodsSalesRefundExchange exchange = DataBaseHelper.queryOne(connH2DB, GoodsSalesRefundExchange.class, "goodsSalesRefundExchange.selectOne", new Object[]{oriExchangeGoodsSales.getSalesNo()});
        // The first exchange in a chain may be stored only on the server, so the remote database
        // is checked when the local one has no record.
        if (null == exchange) {
            exchange = DataBaseHelper.queryOne(mySqlConn, GoodsSalesRefundExchange.class, "goodsSalesRefundExchange.selectOne", new Object[]{oriExchangeGoodsSales.getSalesNo()});
        }
        // The refund amount arrives negative and is stored as a positive total. The difference
        // below relies on this.
        exchangePayMoney = Math.abs(exchangePayMoney);
        List<Object> argsList = new ArrayList<Object>();
        argsList.add(exchangeNo); //  退货/换货编号
        argsList.add(exchangeNo); // 第一笔退货/换货单据编号
        argsList.add(exchangeType); //  退货/换货类型
        // The original sale id is carried over from an earlier exchange. Without one, the sale
        // being returned is itself the original.
        if (null != exchange) {
            argsList.add(exchange.getOriginalSalesId()); //  原销售编号
        } else {
            argsList.add(oriExchangeGoodsSales.getSalesNo());
        }
        argsList.add(oriExchangeGoodsSales.getSalesNo());   //  上次销售编号
        argsList.add(orderRefundId);   //  退款单据编号
        argsList.add(salesNo);   //  被关联销售单据编号（换货单据编号）
        argsList.add(Global.getMachineId());   //  pos机编号
        argsList.add("POS");  //  渠道来源:POS
        argsList.add(currentUser.getCompanyId());//  公司编号
        argsList.add(oriExchangeGoodsSales.getSalesdepartId());//  门店编号
        argsList.add(currentUser.getOfficeId());//  营业办公室编号
        argsList.add(oriExchangeGoodsSales.getMemberId());//  会员编号
        argsList.add(exchangePayMoney);//  累计退款总金额
        // 退货数量
        Long refundNumber = exchangeGoodsSalesDetailList.stream().filter(v -> null != v.getSalesReturnNo()).mapToLong(GoodsSalesDetail::getSalesReturnNo).sum();
        argsList.add(refundNumber);//  累计退货数量
        argsList.add(salesPayMoney);// 累计换货总额
        // 换货数量
        Long salesNumber = salesDetailList.stream().mapToLong(GoodsSalesDetail::getSalesNumber).sum();
        argsList.add(salesNumber);// 累计换货数量
        // Example: exchange sale 500 and refund -300 give 500 - 300 = 200 to be paid in addition.
        argsList.add(salesPayMoney - exchangePayMoney); //  累计补差额
        if (isOnlinePay) {
            argsList.add("0"); //   是否现金交易0否1是
        } else {
            argsList.add("1"); //   是否现金交易0否1是
        }
        argsList.add(currentUser.getId());//  退款单据收银员工号
        argsList.add(Global.getContext("cycleId"));//  营业日编号
        argsList.add(date);//  退货/换货申请日期
        argsList.add(date);//  退货/换货日期
        argsList.add(currentUser.getId());//  退货/换货操作员工号
        argsList.add(currentUser.getId());//  退货/换货余兑换券操作人工号
        argsList.add(date);//  退货/换货余兑换券操作时间
        argsList.add(remarks);//  退货/换货余兑换券操作备注信息
        argsList.add("0");//  退货/换货余兑换券操作状态
        // The close fields stay null until the record is closed and sent.
        argsList.add(null);       //  工号-未关闭 未发送 任务执行前
        argsList.add(null);    //  机器编号-未关闭 未发送 任务执行前
        argsList.add(null);        //  关闭时间-未关闭 未发送 任务执行前
        argsList.add(null);      //  关闭方式-未关闭 未发送 任务执行前
        argsList.add(null);
        // The argument order must match the placeholders of goodsSalesRefundExchange.insert.
        DataBaseHelper.save(connH2DB, "goodsSalesRefundExchange.insert", argsList.toArray());
    }

    /**
     * 查询POS会员当前所有交易最终积分情况
     *
     * @param exchangeNo    退货或换货的号码
     * @param memberId      会员编号
     */
    public static String getMemberSalesCurPoints(String exchangeNo, String memberId, String isRePrint) {
        Connection h2dbConn = null;
        Connection myqldbConn = null;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            h2dbConn = DataBaseHelper.getLocalH2DBConn();
            GoodsSalesRefundExchange exchange = DataBaseHelper.queryOne(h2dbConn, GoodsSalesRefundExchange.class, "goodsSalesRefundExchange.select", new Object[]{exchangeNo});
            // The server is queried only when the exchange is missing locally and the network is
            // up.
            if (null == exchange && Global.networkCheck()) {
                myqldbConn = DataBaseHelper.getMysqlConn();
                exchange = DataBaseHelper.queryOne(myqldbConn, GoodsSalesRefundExchange.class, "goodsSalesRefundExchange.select", new Object[]{exchangeNo});
            }
            if (null == exchange) {
                // A missing exchange still returns a success wrapper, with null data.
                return JSON.toJSONString(JsonResultFactory.success("查询商品退换货记录失败", null));
            }
            BigDecimal ponit = DataBaseHelper.queryOneColumn(h2dbConn, "MemberCurPoints.query", new Object[]{exchange.getGoodsSalesId()});
            // The caller's isRePrint value is always overwritten here. Reprint mode is decided
            // only by the lookups below.
            isRePrint = "false";
            //从数据库获取不到积分做小票重打印
            if (ponit.doubleValue() == 0) {
                //查询数据库的销售单据是否存在
                GoodsSales goodsSales = DataBaseHelper.queryOne(h2dbConn, GoodsSales.class, "goodsSales.queryById", new Object[]{exchange.getGoodsSalesId()});
                if (null == goodsSales) {
                    isRePrint = "true";
                }
            }
            // The default "20" matches none of 01/02/03, so points keep two decimals unless the
            // parameter is set.
            String precisionType = Global.getSystemParam("ms.loyalt.ponit.precision", "20");
            BigDecimal refundPonit = new BigDecimal(0);
            double curRefundPoint = 0.00;
            if (isRePrint.equals("false")) {
                //根据查询退货单据结算情况
                boolean flag = Boolean.parseBoolean(Global.getSystemParam("use.pos.point.limit", "false"));
                //系统中是否启动了POS端进行获取我们pos上限积分的控制
                if (!flag) {
                    // Without the POS point limit switch, no points are computed and the data is
                    // null.
                    return JSON.toJSONString(JsonResultFactory.success("查询退货单据积分失败", null));
                }
                if (null == myqldbConn) {
                    myqldbConn = DataBaseHelper.getMysqlConn();
                }
                refundPonit = DataBaseHelper.queryOneColumn(myqldbConn, "msSalesPoint.queryPoint", new Object[]{exchange.getRefundSalesId()});
                if (null == refundPonit) {
                    //远程没有退货积分时从本地实时获取积分
                    refundPonit = DataBaseHelper.queryOneColumn(h2dbConn, "MemberCurPoints.query", new Object[]{exchange.getRefundSalesId()});
                    if (null != refundPonit) {
                        // The nudge pushes negative halves away from zero before Math.round, which
                        // otherwise rounds them toward positive infinity: -2.005 becomes
                        // -2.005001, giving -201/100 = -2.01 and then 2.01 after abs.
                        refundPonit = refundPonit.add(new BigDecimal(-0.000001));
                        curRefundPoint = Math.round(refundPonit.doubleValue() * 100) / 100.00;
                        curRefundPoint = Math.abs(curRefundPoint);
                        //按积分精度类型取整
                        switch (precisionType) {
                            case "01":
                                curRefundPoint = Math.floor(curRefundPoint);
                                break;
                            case "02":
                                curRefundPoint = Math.round(curRefundPoint);
                                break;
                            case "03":
                                curRefundPoint = Math.ceil(curRefundPoint);
                                break;
                            default:
                                curRefundPoint = Math.round(curRefundPoint * 100) / 100.00;
                                break;
                        }
                        ponit = ponit.subtract(new BigDecimal(curRefundPoint));
                    }
                } else {
                    //服务端扣减同时增加退货积分
                    ponit = ponit.add(refundPonit);
                }
                // This is reached only when both the remote and the local refund point lookups
                // found nothing.
                if (null == refundPonit) {
                    LOG.error("查询退货单据积分失败:" + exchange.getRefundSalesId());
                    return JSON.toJSONString(JsonResultFactory.success("查询退货单据积分失败", null));
                }
            }
            BigDecimal remainPointTotal = new BigDecimal(0);
            //重打印时从远程积分记录获取积分和剩余积分
            if (isRePrint.equals("true") && Global.networkCheck()) {
                ponit = new BigDecimal(0);
                try {
                    if (null == myqldbConn) {
                        myqldbConn = DataBaseHelper.getMysqlConn();
                    }
                    MsLoyaltyPointRecord pointRecord = DataBaseHelper.queryOne(myqldbConn, MsLoyaltyPointRecord.class,
                            "loyaltypointrecord.query", new Object[]{memberId, exchange.getRefundSalesId()});
                    if (pointRecord != null) {
                        ponit = new BigDecimal(pointRecord.getNumber());
                        if (!StringUtils.isNullOrEmpty(pointRecord.getRemarks())) {
                            // Remarks hold the balance before this record, so the remaining total
                            // is that balance plus the record's number. A second record found
                            // below replaces this total.
                            remainPointTotal = new BigDecimal(pointRecord.getRemarks());
                            remainPointTotal = remainPointTotal.add(new BigDecimal(pointRecord.getNumber()));
                        }
                    }
                    pointRecord = DataBaseHelper.queryOne(myqldbConn, MsLoyaltyPointRecord.class,
                            "loyaltypointrecord.query", new Object[]{memberId, exchange.getGoodsSalesId()});
                    if (pointRecord != null) {
                        // The points become the sum of the refund record and the sale record.
                        ponit = ponit.add(new BigDecimal(pointRecord.getNumber()));
                        if (!StringUtils.isNullOrEmpty(pointRecord.getRemarks())) {
                            remainPointTotal = new BigDecimal(pointRecord.getRemarks());
                            remainPointTotal = remainPointTotal.add(new BigDecimal(pointRecord.getNumber()));
                        }
                    } else {
                        LOG.error("重打印小票查询远程商品退换货单据积分日志无记录：" + exchangeNo);
                    }
                } catch (Exception e) {
                    LOG.error("重打印小票查询远程商品退换货单据积分日志失败：" + exchangeNo, e);
                }
            } else {
                remainPointTotal = DataBaseHelper.queryOneColumn(h2dbConn, "remainPointTotal.query",
                        new Object[]{memberId});
            }
            LOG.error("getMemberSalesCurPoints remainPointTotal=" + remainPointTotal);
            // The nudge stops a positive half that is stored just below itself in binary from
            // rounding down: 2.005 becomes 2.005001, giving 201/100 = 2.01.
            ponit = ponit.add(new BigDecimal(0.000001));
            double curPoint = Math.round(ponit.doubleValue() * 100) / 100.00;
            double remainPointTotalOut = 0.00;
            if (null != remainPointTotal) {
                // curRefundPoint is non-zero only when the refund points came from the local
                // fallback, so only then is it taken off the local remaining total.
                if (curRefundPoint != 0) {
                    remainPointTotal = remainPointTotal.subtract(new BigDecimal(curRefundPoint + 0.000001));
                }
                remainPointTotalOut = Math.round(remainPointTotal.doubleValue() * 100) / 100.00;
            }
            // The sign is removed so that floor and ceil act on the magnitude. It is restored when
            // the map is filled.
            boolean isPositiveNumber = true;
            if (curPoint < 0) {
                isPositiveNumber = false;
                curPoint = Math.abs(curPoint);
            }
            switch (precisionType) {
                case "01":
                    curPoint = Math.floor(curPoint);
                    remainPointTotalOut = Math.floor(remainPointTotalOut);
                    break;
                case "02":
                    curPoint = Math.round(curPoint);
                    remainPointTotalOut = Math.round(remainPointTotalOut);
                    break;
                case "03":
                    curPoint = Math.ceil(curPoint);
                    remainPointTotalOut = Math.ceil(remainPointTotalOut);
                    break;
                default:
                    // remainPointTotalOut was already rounded to two decimals above, so only
                    // curPoint is rounded here.
                    curPoint = Math.round(curPoint * 100) / 100.00;
                    break;
            }
            //系统积分开关: 可用积分为负数时置为0
            if(Global.getSystemParam("ms.loyalt.specialgoods.point", "true").equals("true")){
                if(remainPointTotalOut<0){
                    remainPointTotalOut=0;
                }
            }
            if (isPositiveNumber) {
                map.put("curPoint", curPoint);
            } else {
                map.put("curPoint", -curPoint);
            }
            map.put("remainPointTotal", remainPointTotalOut);
            LOG.error("getMemberSalesCurPoints points=" + JSON.toJSONString(map));
        } catch (Exception e) {
            LOG.error("查询商品退换货单据积分失败：" + exchangeNo, e);
            // On any failure the caller receives zero points inside a success wrapper.
            map.put("curPoint", 0);
            //可用积分余额
            map.put("remainPointTotal", 0);
            return JSON.toJSONString(JsonResultFactory.success("查询商品退换货单据积分失败", map));
        } finally {
            // Each connection is closed in its own try, so a failure on one does not skip the
            // other. DbUtils.close does nothing on null.
            try {
                DbUtils.close(h2dbConn);
            } catch (SQLException sqle) {
                LOG.error("关闭数据库连接失败：", sqle);
            }
            try {
                DbUtils.close(myqldbConn);
            } catch (SQLException sqle) {
                LOG.error("关闭数据库连接失败：", sqle);
            }
        }
        return JSON.toJSONString(JsonResultFactory.success("查询商品退换货单据积分成功", map));
    }


    /**
     * 取消已结算的商品退换货记录
     *
     * @param exchangeNo 商品退换货记录ID
     * @return 处理结果的JSON字符串
     */
    public static String cancelSettlementRefundExchangeSales(String exchangeNo) {
        Connection myqldbConn = null;
        Connection connH2DB = null;
        try {
            // 检查网络状态
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能取消订单！"));
            }
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            myqldbConn = DataBaseHelper.getMysqlConn();
            // The local connection is already open at this point. The finally block closes it on
            // this early return too.
            if (myqldbConn == null) {
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            User currentUser = (User) Global.getContext("currentUser");
            GoodsSalesRefundExchange exchange = DataBaseHelper.queryOne(connH2DB, GoodsSalesRefundExchange.class, "goodsSalesRefundExchange.select", new Object[]{exchangeNo});
            if (null == exchange) {
                return JSON.toJSONString(JsonResultFactory.error("查询商品退换货记录失败"));
            }
            if (StringUtils.isNullOrEmpty(exchange.getRefundSalesId())) {
                return JSON.toJSONString(JsonResultFactory.error("商品退换货记录未保存退货单ID"));
            }
            if (StringUtils.isNullOrEmpty(exchange.getGoodsSalesId())) {
                return JSON.toJSONString(JsonResultFactory.error("商品退换货记录未保存销售单ID"));
            }
            // 查询本机退货单
            GoodsSales goodsRefundInfo = DataBaseHelper.queryOne(connH2DB, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{exchange.getRefundSalesId()});
            if (goodsRefundInfo == null) {
                return JSON.toJSONString(JsonResultFactory.error("非本机退换货的单据无法取消"));
            }
            // The refund bill must have pay status "0" and a sales type other than "0" or "1". The
            // paired sale bill below must have pay status "0" and a sales type of "0" or "1".
            if (!goodsRefundInfo.getPayStatus().equals("0") || goodsRefundInfo.getSalesType().equals("0") ||
                    goodsRefundInfo.getSalesType().equals("1")) {
                return JSON.toJSONString(JsonResultFactory.error("商品退换货生成的退货单据状态错误"));
            }
            List<GoodsSalesDetail> refundSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class, "goodsalesdetails.query", new Object[]{goodsRefundInfo.getId()});
            // Each bill needs local detail lines. They drive the stock adjustment and the id list
            // for the remote update.
            if (CommonUtils.isEmptyForList(refundSalesDetailList)) {
                return JSON.toJSONString(JsonResultFactory.error("非本机销售的单据无法取消！"));
            }
            // 查询本机销售记录
            GoodsSales goodsSalesInfo = DataBaseHelper.queryOne(connH2DB, GoodsSales.class, "goodsSalesBySalesNo.queryOne",
                    new Object[]{exchange.getGoodsSalesId()});
            if (goodsSalesInfo == null) {
                return JSON.toJSONString(JsonResultFactory.error("非本机退换货的单据无法取消"));
            }
            if (!goodsSalesInfo.getPayStatus().equals("0") || (!goodsSalesInfo.getSalesType().equals("0") &&
                    !goodsSalesInfo.getSalesType().equals("1"))) {
                return JSON.toJSONString(JsonResultFactory.error("商品退换货生成的销售单据状态错误"));
            }
            List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class, "goodsalesdetails.query", new Object[]{goodsSalesInfo.getId()});
            if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
                return JSON.toJSONString(JsonResultFactory.error("非本机销售的单据无法取消！"));
            }
            // One timestamp marks the local deletes, the remote stock time update and the other
            // remote deletes. Only the remote promotion deletes read the clock again.
            String curDateTime = Global.getCurDateTime();
            // 删除本地退换货记录
            DataBaseHelper.update(connH2DB, "goodsSalesRefundExchange.delete", currentUser.getId(),
                    curDateTime, exchange.getId());
            // 删除本地退货单
            DataBaseHelper.update(connH2DB, "goodsSales.del", currentUser.getId(), curDateTime,
                    goodsRefundInfo.getId());
            DataBaseHelper.update(connH2DB, "goodsSalesDetail.del", currentUser.getId(), curDateTime,
                    goodsRefundInfo.getId());
            DataBaseHelper.update(connH2DB, "goodsSalesPay.del", currentUser.getId(), curDateTime,
                    goodsRefundInfo.getId());
            DataBaseHelper.update(connH2DB, "salesPayDetail.delete", currentUser.getId(), curDateTime,
                    goodsRefundInfo.getId());
            DataBaseHelper.update(connH2DB, "goodsSalesPromotion.del", currentUser.getId(), curDateTime,
                    goodsRefundInfo.getId());
            DataBaseHelper.update(connH2DB, "goodsSalesPromotionRels.del", currentUser.getId(), curDateTime,
                    goodsRefundInfo.getId());
            DataBaseHelper.update(connH2DB, "salesPayInformation.delete", currentUser.getId(), curDateTime,
                    goodsRefundInfo.getId());
            // 删除本地销售单
            DataBaseHelper.update(connH2DB, "goodsSales.del", currentUser.getId(), curDateTime,
                    goodsSalesInfo.getId());
            DataBaseHelper.update(connH2DB, "goodsSalesDetail.del", currentUser.getId(), curDateTime,
                    goodsSalesInfo.getId());
            DataBaseHelper.update(connH2DB, "goodsSalesPay.del", currentUser.getId(), curDateTime,
                    goodsSalesInfo.getId());
            DataBaseHelper.update(connH2DB, "salesPayDetail.delete", currentUser.getId(), curDateTime,
                    goodsSalesInfo.getId());
            DataBaseHelper.update(connH2DB, "goodsSalesPromotion.del", currentUser.getId(), curDateTime,
                    goodsSalesInfo.getId());
            DataBaseHelper.update(connH2DB, "goodsSalesPromotionRels.del", currentUser.getId(), curDateTime,
                    goodsSalesInfo.getId());
            DataBaseHelper.update(connH2DB, "salesPayInformation.delete", currentUser.getId(), curDateTime,
                    goodsSalesInfo.getId());

            // 收集涉及的商品ID，用于更新远程库存的修改时间
            String goodIds = "";
            // 调整退货单据的商品库存
            for (GoodsSalesDetail item : refundSalesDetailList) {
                // The setting is read again for every line and defaults to "true". When it is
                // anything else, stock is left unchanged, but ids are still collected, so the
                // remote time update still runs.
                if ("true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) {
                    GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, item.getGoodsId(), currentUser.getOfficeId(),
                            0L - item.getSalesNumber());
                }
                // Single quotes are doubled because the id is spliced into the SQL text as a
                // literal, not bound as a parameter.
                goodIds += "'" + String.valueOf(item.getGoodsId()).replace("'", "''") + "',";
            }
            // 调整销售单据的商品库存
            for (GoodsSalesDetail item : goodsSalesDetailList) {
                if ("true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) {
                    GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, item.getGoodsId(), currentUser.getOfficeId(),
                            0L - item.getSalesNumber());
                }
                goodIds += "'" + String.valueOf(item.getGoodsId()).replace("'", "''") + "',";
            }
            // Both detail lists were checked as non-empty above, so goodIds holds at least one
            // entry and cutting the trailing comma is safe. For example, "'7','9'," becomes
            // "('7','9')". An id found on both bills appears twice.
            goodIds = "(" + goodIds.substring(0, goodIds.length() - 1) + ")";
            String sql = DataBaseHelper.getSql("GoodsInvCtrlDate.update");
            // The {0} placeholder takes the bracketed id list. The time and office are bound as
            // normal parameters.
            sql = sql.replace("{0}", goodIds);
            DataBaseHelper.update(myqldbConn, sql, curDateTime, currentUser.getOfficeId());
            // 删除远程的营销记录
            DataBaseHelper.update(myqldbConn, "goodsSalesPromotion.del", currentUser.getId(),
                    Global.getCurDateTime(), goodsRefundInfo.getId());
            DataBaseHelper.update(myqldbConn, "goodsSalesPromotion.del", currentUser.getId(),
                    Global.getCurDateTime(), goodsSalesInfo.getId());
            // 删除收款支付明细
            long serviceCount = (Long) DataBaseHelper.queryOneColumn(myqldbConn, "receivePaymentPayDetail.count",
                    new Object[]{goodsSalesInfo.getId()});
            // Remote payment details and deposits are keyed by the sale bill only. Each delete
            // runs only when its count finds rows.
            if (serviceCount > 0) {
                DataBaseHelper.update(myqldbConn, "receivePaymentPayDetail.delBySalesId", currentUser.getId(),
                        curDateTime, goodsSalesInfo.getId());
            }
            // 删除订金记录
            long depositCount = (Long) DataBaseHelper.queryOneColumn(myqldbConn, "goodsSalesDeposit.count",
                    new Object[]{goodsSalesInfo.getId()});
            if (depositCount > 0) {
                DataBaseHelper.update(myqldbConn, "goodsSalesDeposit.del", currentUser.getId(), curDateTime,
                        goodsSalesInfo.getId());
                DataBaseHelper.update(myqldbConn, "goodsSalesDepositDetail.del", currentUser.getId(), curDateTime,
                        goodsSalesInfo.getId());
            }
            // 删除入账记录
            long acctBookCount = (Long) DataBaseHelper.queryOneColumn(myqldbConn, "GoodsSalesPromotionAcctBook.count",
                    new Object[]{goodsRefundInfo.getId()});
            // Promotion account-book rows are checked and removed for the refund bill first, then
            // for the sale bill.
            if (acctBookCount > 0) {
                DataBaseHelper.update(myqldbConn, "GoodsSalesPromotionAcctBook.delBySalesId",
                        currentUser.getId(), curDateTime, goodsRefundInfo.getId());
            }
            acctBookCount = (Long) DataBaseHelper.queryOneColumn(myqldbConn, "GoodsSalesPromotionAcctBook.count",
                    new Object[]{goodsSalesInfo.getId()});
            if (acctBookCount > 0) {
                DataBaseHelper.update(myqldbConn, "GoodsSalesPromotionAcctBook.delBySalesId",
                        currentUser.getId(), curDateTime, goodsSalesInfo.getId());
            }
            // The remote commit runs before the local one. The catch block rolls back both
            // connections, but once the remote commit has succeeded, its changes stay even if the
            // local commit then fails.
            myqldbConn.commit();
            connH2DB.commit();
            return JSON.toJSONString(JsonResultFactory.success("取消待支付的退换货记录成功"));
        } catch (Exception e) {
            // Any exception, including a null status or a failed remote step, rolls back
            // uncommitted work on both connections before the error result is returned.
            try {
                myqldbConn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            try {
                connH2DB.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            LOG.error("取消待支付的退换货记录失败", e);
            return JSON.toJSONString(JsonResultFactory.error("取消待支付的退换货记录失败"));
        } finally {
            DataBaseHelper.closeWithoutException(myqldbConn);
            DataBaseHelper.closeWithoutException(connH2DB);
        }
    }



	/**
	 * Settles the new sale of an exchange again. The sale is in salesInfoJson, the linked refund
	 * in refundSalesInfoJson and the exchange record in exchangeInfoJson. payWay is either a
	 * single pay way key or, when combinationPay is true, a JSON object mapping pay way keys to
	 * amounts. The result is always a JSON result string and never an exception. Rows are looked
	 * up in the local H2 store first and in MySQL second. MySQL is committed before H2.
	 */
	public static String repeatSettlementRefundExchangeSales(String tranId, String exchangeInfoJson, String salesInfoJson, String refundSalesInfoJson,
															String payWay, Boolean combinationPay, String paySeq,
															String paySeqInfo2, String ordertrxid, String payId, String paramJson,
															String isReturnMemberCard, String salesGoodsListJson, String refundGoodsListJson) throws SQLException {
		Connection conn = null;
		Connection mySqlConn = null;

		if(exchangeInfoJson!=null&&!exchangeInfoJson.isEmpty()&&salesInfoJson!=null&&!salesInfoJson.isEmpty()
				&&refundSalesInfoJson!=null&&!refundSalesInfoJson.isEmpty()&&payWay!=null&&!payWay.equals(""))
		{
			try
			{
				conn = DataBaseHelper.getLocalH2DBConn();
				boolean isSelfPayOrder = false;
				boolean isSelfPayOrderOld = false;
				// Rejects a tranId that was already accepted, so a resubmitted request cannot
				// settle the same exchange twice.
				if (!Global.checkRequest(conn, tranId)) {
					return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
				}
				GoodsSalesRefundExchange exchange = JSON.parseObject(exchangeInfoJson, GoodsSalesRefundExchange.class);
				if (null == exchange || StringUtils.isNullOrEmpty(exchange.getId())) {
					return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货数据"));
				}
				GoodsSales goodsRefund = JSON.parseObject(refundSalesInfoJson, GoodsSales.class);
				if (null == goodsRefund || StringUtils.isNullOrEmpty(goodsRefund.getId())) {
					return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货的退货数据"));
				}
				GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
				if(null==salesInfo || StringUtils.isNullOrEmpty(salesInfo.getId())) {
					return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货的销售数据"));
				}
				CommonUtils.salesRemarksReplaceAll(salesInfo);
				Long realPay = salesInfo.getRealPay();
				// For send-home orders, the amount due includes the net freight. For example,
				// 500000 + (100000 - 20000) = 580000. The later memberpay branch and the static
				// code split use this enlarged value.
				if(salesInfo.getSendHomeFlag()) {
					realPay += salesInfo.getFreightPrice() - salesInfo.getFreightDiscount();
				}
				isSelfPayOrderOld = "selfPayGoodsSales".equals(salesInfo.getExField18());
				Long exchangePayMoney = salesInfo.getExchangePayMoney();
				// The exchange credit counts toward what was received. Cash received plus credit
				// must cover the amount due.
				if((salesInfo.getReceivedMoney() + exchangePayMoney) - realPay< 0)
				{
					//实收-应收
					return JSON.toJSONString(JsonResultFactory.error("输入金额有误，实付金额必须大于等于应付金额！"));
				}
				// 1000000 units is the 100 yuan named in the message.
				if(salesInfo.getReturnChange() >= 1000000) {
					return JSON.toJSONString(JsonResultFactory.error("输入金额有误，找零必须小于100元"));
				}
				List<GoodsSalesDetail> salesGoodsDetailList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
				if(salesGoodsDetailList.size() <= 0) {
					return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货生成的销售商品！"));
				}
				List<GoodsSalesDetail> refundGoodsSalesDetailList = JSON.parseArray(refundGoodsListJson, GoodsSalesDetail.class);
				if (refundGoodsSalesDetailList.size() <= 0) {
					return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货生成的退货商品！"));
				}
				// Only the local copy is checked here. A sale already marked paid ("1") is not
				// settled twice.
				GoodsSales goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSales.queryById", new Object[]{salesInfo.getId()});
				if (null != goodsSales && "1".equals(goodsSales.getPayStatus())) {
					return JSON.toJSONString(JsonResultFactory.error("销售单是支付成功状态，请勿重复支付！"));
				}
				mySqlConn = DataBaseHelper.getMysqlConn();
				try {
					if (!StringUtils.isNullOrEmpty(salesInfo.getId())) {
						List<GoodsSalesPromotion> promotionList = DataBaseHelper.queryAll(conn, GoodsSalesPromotion.class, "promotionIdBySalesId.query", new String[] { salesInfo.getId() });
						// 检查会员是否有权益使用次数
						if(CommonUtils.isNotEmptyForList(promotionList)) {
							// Each promotion is checked once, even if several lines share it.
							List<String> collect = promotionList.stream().map(GoodsSalesPromotion::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
							GoodsSalesController.checkedPromUseLimit(collect, salesInfo.getExternalSaleNo());
							GoodsSalesController.checkedPromMemberUseLimit(conn, mySqlConn, collect, salesInfo.getMemberId(), salesInfo.getExternalSaleNo());
						}
					}
				} catch (SQLException e) {
					LOG.error("关闭数据库连接失败：", e);
					return JSON.toJSONString(JsonResultFactory.error("重新支付失败，".concat(e.getMessage())));
				} catch (RuntimeException e) {
					LOG.error("重新支付失败：{}", e);
					return JSON.toJSONString(JsonResultFactory.error("重新支付失败，".concat(e.getMessage())));
				}
				MsMemberDef msMemberDef = null;
				boolean isOnlinePay = false, isUseStaticCodePay = false;
				long staticCodePayMoney = 0, cashPayMoney = 0;
				Map<String, Object> payWayMap = null;
				if (combinationPay) {
					List<GoodsSalesPayInformationPojo> offOnlinePayOtherInfoList = salesInfo.getOffOnlinePayOtherInfoList();

					payWayMap = JSON.parseObject(payWay);

					// The exchange credit becomes its own pay way entry. Because it is in
					// payWayMap, the loop below also needs a shop pay type configured for
					// "exchange_pay".
					if (exchangePayMoney > 0) {
						payWayMap.put("exchange_pay", exchangePayMoney + "");
					}

					//组合支付 --- 把会员卡的帐存到数据库，作为信息以刷卡的形式发过
					Map<String, Object> payWayObjectCredit = JSON.parseObject(payWay);
					for (Object key : payWayObjectCredit.keySet()) {
						String keyStrPayWay = (String) key;
						if (keyStrPayWay.equals("membercredit")) {
							String payStr = payWayObjectCredit.get(keyStrPayWay).toString().trim();
							List<MsAcctBookDef> memberPayList = null;
							// The value is either a JSON array of account books or a plain amount
							// string. A plain amount is booked against the sale's member.
							if (payStr.startsWith("[")) {
								memberPayList = JSON.parseArray(payWayObjectCredit.get(keyStrPayWay).toString(), MsAcctBookDef.class);
							} else  {
								memberPayList = new ArrayList<>();
								MsAcctBookDef msAcctBookDef = new MsAcctBookDef();
								msAcctBookDef.setMemberId(salesInfo.getMemberId());
								msAcctBookDef.setUseMoney(payStr);
								memberPayList.add(msAcctBookDef);
							}

							if (memberPayList.size() > 0) {
								for (int i = 0; i < memberPayList.size(); i++) {
									MsAcctBookDef creditBookDef = memberPayList.get(i);
									long useMoney = SybUtil.stringToLong(creditBookDef.getUseMoney());
									// Zero amounts produce no credit order row.
									if (useMoney == 0) {
										continue;
									}
									User currentUser = (User) Global.getContext("currentUser");
									Object[] creditOrderArr = new Object[]{
											PosUtils.getSequence(5), salesInfo.getSalesNo(), null, creditBookDef.getId(),
											currentUser.getOfficeId(), salesInfo.getRealPay(), useMoney, "0", salesInfo.getMemberId(),
											"1", "0", Global.getCurDateTime(), null, Global.getMachineId(), currentUser.getId(),
											salesInfo.getGuideId(), currentUser.getId(), Global.getCurDateTime(), currentUser.getId(),
											Global.getCurDateTime(), null, null, "goods"
									};

									if (!isOnlinePay) {
										creditOrderArr[21] = "0";
									} else {
										creditOrderArr[21] = "1";
									}
									DataBaseHelper.save(mySqlConn, "creditOrder.Insert", creditOrderArr);
								}
							}
						}
					}

					for (Object key : payWayMap.keySet()) {
						String keyStr = (String) key;

						// 员工福利是否自主下单 0:否 1:是
						if ("self_pay".equals(keyStr)) {
							isSelfPayOrder = true;
						}

						SysOfficeConfig config = Global.getShopPayTypeData(keyStr);
						String shopPayType = null;
						if (null != config) {
							shopPayType = config.getExt1();
						}
						// Every pay way key must have a synced shop pay type, otherwise nothing is
						// settled.
						if (shopPayType == null) {
							return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
						}
						if (!shopPayType.equals("online")) {
							if (keyStr.equals("static_code_pay")) {
								// The static code amount must be positive exactly when receipts
								// are chosen. Receipts need a member, and any mobile on a receipt
								// must match that member's mobile.
								long value = SybUtil.stringToLong((String) payWayMap.get(keyStr));
								staticCodePayMoney = value;
								isUseStaticCodePay = true;
								List<ReceivePaymentDef> receivePaymentDefList = salesInfo.getReceivePaymentDefList();
								if (CommonUtils.isNotEmptyForList(receivePaymentDefList)) {
									if (value <= 0) {
										return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付金额必须大于0"));
									}
									if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
										msMemberDef = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "memberById.query", new Object[]{salesInfo.getMemberId()});
										if (null == msMemberDef) {
											return JSON.toJSONString(JsonResultFactory.error("ERP系统中找不到该会员信息"));
										} else {
											long payTotalReceiveMoney = 0;
											for (ReceivePaymentDef receivePaymentDef : receivePaymentDefList) {
												payTotalReceiveMoney += receivePaymentDef.getUseMoney();
												if (!StringUtils.isNullOrEmpty(receivePaymentDef.getMemberMobile())) {
													if (null == msMemberDef || !msMemberDef.getMobile().equals(receivePaymentDef.getMemberMobile())) {
														return JSON.toJSONString(JsonResultFactory.error("静态码收款单手机号码和当前会员手机号码不一致"));
													}
												}
											}
											// A difference of under 100 units (0.01 yuan) always
											// passes. A larger one passes only within
											// static_code_pay_diff, and a setting of "0" allows no
											// larger difference.
											if (Math.abs(value - payTotalReceiveMoney) >= 100) {
												// 参数 static_code_pay_diff 的单位是元
												String itemValue = Global.getPosProperties("static_code_pay_diff", "0");
												if ("0".equals(itemValue)) {
													return JSON.toJSONString(JsonResultFactory.error("参数有误,选择的收款单此次消费总金额不等于此次静态码支付总额"));
												}
												// The setting is in yuan. For example, "0.5" becomes
												// 5000 units.
												long chaStaticMoney = new BigDecimal(itemValue).multiply(new BigDecimal(10000)).longValue();
												if (Math.abs(value - payTotalReceiveMoney) <= chaStaticMoney) {
												} else {
													return JSON.toJSONString(JsonResultFactory.error("参数有误,此次选择的收款单[消费总金额]和[静态码支付总额]的差额不在[静态码支付允许的差额" + itemValue + "元]范围内"));
												}
											}
										}
									} else {
										return JSON.toJSONString(JsonResultFactory.error("非会员销售不支持静态码支付"));
									}
								} else {
									if (value > 0) {
										return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付未选择收款单"));
									}
								}
							}
						} else {
							// The first online pay way ends the key loop, so keys after it get no
							// offline checks. Member card or gift card amounts combined with
							// online pay are refused unless the validate property is set to
							// something other than "true".
							isOnlinePay = true;
							if((null != payWayMap.get("memberpay") || null != payWayMap.get("membercredit")) && "true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
								return JSON.toJSONString(JsonResultFactory.error("会员卡支付不能与在线支付组合支付,请选择其他支付方式"));
							} else if(null != payWayMap.get("card_pay")&&"true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
								return JSON.toJSONString(JsonResultFactory.error("礼金卡支付不能与在线支付组合支付,请选择其他支付方式"));
							}
							break;
						}
						// For an offline pay way with extra information, each entry needs a
						// positive amount and non-empty third-party information. That information
						// must not repeat within the pay way once trimmed.
						if (CommonUtils.isNotEmptyForList(offOnlinePayOtherInfoList)) {
							for (GoodsSalesPayInformationPojo goodsSalesPayInformationPojo : offOnlinePayOtherInfoList) {
								if (!keyStr.equals(goodsSalesPayInformationPojo.getType())) {
									continue;
								}
								Set<String> payInformationSet = new HashSet<>();
								List<GoodsSalesPayInformation> payList = goodsSalesPayInformationPojo.getPayList();
								for (GoodsSalesPayInformation goodsSalesPayInformation : payList) {
									if (null == goodsSalesPayInformation.getPayMoney()) {
										return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额为空，请修改"));
									}

									if (goodsSalesPayInformation.getPayMoney() <= 0) {
										return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额小于等于0，请修改"));
									}

									if (StringUtils.isNullOrEmpty(goodsSalesPayInformation.getPayInformation())) {
										return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息为空，请填写"));
									}

									if (payInformationSet.contains(goodsSalesPayInformation.getPayInformation().trim())) {
										return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息重复"));
									}
									payInformationSet.add(goodsSalesPayInformation.getPayInformation().trim());
								}
								// 只校验第一个匹配的支付方式
								break;
							}
						}
					}
					// The pay way string is rewritten so that later steps see the "exchange_pay"
					// entry.
					payWay = JSON.toJSONString(payWayMap);
				} else {
					String shopPayType = Global.getShopPayType(payWay);
					if ("online".equals(shopPayType)) {
						isOnlinePay = true;
					}
					// 员工福利是否自主下单 0:否 1:是
					if ("self_pay".equals(payWay)) {
						isSelfPayOrder = true;
					}
					if (shopPayType == null) {
						return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
					} else if (shopPayType.equals("online") && (paySeq == null || paySeq.equals(""))) {
						return JSON.toJSONString(JsonResultFactory.error("支付流水号不存在！"));
					}
					// A single pay way with exchange credit is turned into a combination: the
					// received money goes under the original key and the credit under
					// "exchange_pay". This must run before received money is raised below. For
					// example, 300000 received and 200000 credit give two entries, then received
					// becomes 500000.
					if (exchangePayMoney > 0) {
						payWayMap = new HashMap<>();
						payWayMap.put("exchange_pay", exchangePayMoney + "");
						payWayMap.put(payWay,salesInfo.getReceivedMoney()+ "");
						combinationPay = true;
						payWay = JSON.toJSONString(payWayMap);
					}
				}

				// From here on, received money includes the exchange credit.
				salesInfo.setReceivedMoney(salesInfo.getReceivedMoney()+ exchangePayMoney);

				User currentUser = (User) Global.getContext("currentUser");
				String curDateTime = Global.getCurDateTime();
				// 查询退货对应的寄存提货临时记录
				List<GoodsSalesDepositPick> returnTempPickList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositPick.class,
						"goodsSalesDepositPickTemp.queryByOccurrSalesNo", new Object[]{goodsRefund.getId()});
				// 退货时的提货类型就是销售时的提货类型
				if (null != returnTempPickList && returnTempPickList.size() != 0) {
					// The pick type and original sale number are read from the first temporary
					// pick row. All rows for one refund are taken to share them.
					String wholeFlag = returnTempPickList.get(0).getWholeFlag();
					String oriSalesNo = returnTempPickList.get(0).getSalesId();
					GoodsSales newGoodsSales = new GoodsSales();
					newGoodsSales.setSalesNo(oriSalesNo);
					List<GoodsSalesDetail> returnDepositSalesDetailList = new ArrayList<>();

					// 调整库存
					if (!"true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) {
						for (GoodsSalesDetail gsd : refundGoodsSalesDetailList) {
							Long num = gsd.getSalesNumber();
							for ( GoodsSalesDepositPick gsdp : returnTempPickList) {
								if (gsdp.getSalesDetailId().equals(gsd.getOriDetailId())) {
									// The refund quantity is netted with quantities picked from
									// the same original line, and a net of zero changes nothing.
									num = num + gsdp.getPickNumber();
								}
							}
							if (num != 0) {
								GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, gsd.getGoodsId(), goodsRefund.getSalesdepartId(), num);
							}
						}
					}

					for (GoodsSalesDepositPick pickItem : returnTempPickList) {
						String pickInfo = pickItem.getPickInfo();
						GoodsSalesDetail goodsSalesDetail = JSON.parseObject(pickInfo, GoodsSalesDetail.class);
						returnDepositSalesDetailList.add(goodsSalesDetail);
					}
					DepositSalesUtils.refundPickType(conn, mySqlConn, newGoodsSales, returnDepositSalesDetailList,
							"returnGoods", wholeFlag);

					// Marks the temporary pick rows as consumed, so the next settlement does not
					// apply them again.
					DataBaseHelper.update(mySqlConn, "goodsSalesDepositPickTemp.updateDelFlag", "退款回调成功",
							currentUser.getId(), curDateTime, goodsRefund.getId());
				} else {
					if (!"true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) { // 调整库存
						for (GoodsSalesDetail gsd : refundGoodsSalesDetailList) {
							GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, gsd.getGoodsId(), goodsRefund.getSalesdepartId(), gsd.getSalesNumber());
						}
					}
				}

				if (!"true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) {
					// 销售调整库存(区分普通销售与寄存销售)
					List<GoodsSalesDepositDetail> goodsSalesDepositDetailList = DataBaseHelper.queryAll(
							mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodSalesDetail.queryBySalesId",
							new Object[]{salesInfo.getId()});
					String isType = null;
					// A sale with deposit lines moves stock only by the difference between the
					// sold and deposited quantity of the line with the same id. A plain sale moves
					// stock by the full quantity.
					if (CollectionUtils.isEmpty(goodsSalesDepositDetailList)) {
						isType = "sales";
					} else {
						isType = "isDeposit";
					}
					/*
					 * 库存调整
					 */

					if ("sales".equals(isType)) {
						for (GoodsSalesDetail gsd : salesGoodsDetailList) {
							GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, gsd.getGoodsId(), salesInfo.getSalesdepartId(), gsd.getSalesNumber());
						}
					} else {
						for (GoodsSalesDetail gsd : salesGoodsDetailList) {
							for (GoodsSalesDepositDetail gsdd : goodsSalesDepositDetailList) {
								if (gsdd.getId().equals(gsd.getId())) {
									Long num = gsd.getSalesNumber() - gsdd.getSalesNumber();
									if (num != 0) {
										GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, gsd.getGoodsId(), salesInfo.getSalesdepartId(), num);
									}
								}
							}
						}
					}
				}
				// 重复支付会员限额校验
				GoodsBaseUtils.checkMemberPayLimit(conn, mySqlConn, payWay, combinationPay, salesInfo);
				// The same pattern repeats below: the local store is tried first, and MySQL is
				// used only when no local row changed.
				int updateFlag = DataBaseHelper.update(conn, "repeatSalesPay.delete", salesInfo.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "repeatSalesPay.delete", salesInfo.getId());
				}

				/* 删除已存在的支付明细信息 */
				updateFlag = DataBaseHelper.update(conn, "salesPayDetail.delete", currentUser.getId(), curDateTime, salesInfo.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "salesPayDetail.delete", currentUser.getId(), curDateTime, salesInfo.getId());
				}
				// 删除已存在的支付信息
				updateFlag = DataBaseHelper.update(conn, "salesPayInformation.delete", currentUser.getId(), curDateTime, salesInfo.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "salesPayInformation.delete", currentUser.getId(), curDateTime, salesInfo.getId());
				}
				String takeOutId = null;
				// Send-home orders also clear the pay rows kept under the take-out id. That id
				// comes from the sale or, failing that, from its first send-goods order.
				if (salesInfo.getSendHomeFlag()) {
					DataBaseHelper.update(conn, "salesPay.delete", currentUser.getId(), curDateTime, salesInfo.getId());
					if (!StringUtils.isNullOrEmpty(salesInfo.getTakeOutId())) {
						takeOutId = salesInfo.getTakeOutId();
						DataBaseHelper.update(conn, "repeatSalesPay.delete", salesInfo.getTakeOutId());
						DataBaseHelper.update(conn, "salesPayInformation.delete", currentUser.getId(), curDateTime, salesInfo.getTakeOutId());
					} else {
						List<MsSendGoodsOrderDef> msSendGoodsOrderDefList = DataBaseHelper.queryAll(mySqlConn, MsSendGoodsOrderDef.class, "msMemberDef.msSendGoodsOrderDef.selectBySalesId", new Object[]{salesInfo.getId()});
						if (null != msSendGoodsOrderDefList && !msSendGoodsOrderDefList.isEmpty()) {
							takeOutId = msSendGoodsOrderDefList.get(0).getTakeOutId();
							if (!StringUtils.isNullOrEmpty(takeOutId)) {
								DataBaseHelper.update(conn, "repeatSalesPay.delete", takeOutId);
								DataBaseHelper.update(conn, "salesPayInformation.delete", currentUser.getId(), curDateTime, takeOutId);
							}
						}
					}
				}
				// 静态码回收
				long serviceCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "receivePaymentPayDetail.count", new Object[]{salesInfo.getId()});
				if (serviceCount > 0) {
					DataBaseHelper.update(mySqlConn, "receivePaymentPayDetail.delBySalesId", currentUser.getId(), Global.getCurDateTime(), salesInfo.getId());
				}
				Map<String,Object> paramObject = new HashMap<>();
				if (!StringUtils.isNullOrEmpty(paramJson)) {
					paramObject = JSON.parseObject(paramJson);
				}
				//判断是否是会员卡支付，如果是的话，必须要预先扣除相应的额度
				if(!combinationPay && "memberpay".equals(payWay)){
					// 商品金额与运费分开扣款
					if(salesInfo.getSendHomeFlag() && salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0) {
						long goodsMoney = salesInfo.getRealPay();
						long freightMoney = salesInfo.getFreightPrice() - salesInfo.getFreightDiscount();
						long realBalance = 0,giftBalance = 0;
						if(goodsMoney > 0) {
							Map<String, Object>  map = MsMemberUtils.payForMemberCard(conn, mySqlConn,salesInfo.getMemberId(), salesInfo.getMemberNo(),  goodsMoney, "3", salesInfo.getId(), "memberpay",0L,null,salesInfo.getGuideId(), null);
							String result = map.get("result").toString();
							// A failed card charge ends settlement before any commit.
							if (!result.equals("SUCCESS")) {
								return JSON.toJSONString(JsonResultFactory.error(result));
							}
							realBalance = (Long) map.get("realBalance");
							giftBalance = (Long) map.get("giftBalance");
						}
						if(freightMoney > 0) {
							Map<String, Object>  map = MsMemberUtils.payForMemberCard(conn, mySqlConn,salesInfo.getMemberId(), salesInfo.getMemberNo(),  freightMoney, "3", takeOutId, "memberpay",0L,null,salesInfo.getGuideId(), null);
							String result = map.get("result").toString();
							if (!result.equals("SUCCESS")) {
								return JSON.toJSONString(JsonResultFactory.error(result));
							}
							realBalance = realBalance + (Long) map.get("realBalance");
							giftBalance = giftBalance + (Long) map.get("giftBalance");
						}
						paramObject.put("realBalance",realBalance);
						paramObject.put("giftBalance",giftBalance);
					} else {
						Map<String, Object>  map = MsMemberUtils.payForMemberCard(conn, mySqlConn,salesInfo.getMemberId(), salesInfo.getMemberNo(),  realPay, "3", salesInfo.getId(), "memberpay",0L,null,salesInfo.getGuideId(), null);
						String result = map.get("result").toString();
						if (!result.equals("SUCCESS")) {
							return JSON.toJSONString(JsonResultFactory.error(result));
						}
						paramObject.put("realBalance",map.get("realBalance"));
						paramObject.put("giftBalance",map.get("giftBalance"));
					}
				}
				LOG.fatal("重新发起支付购买商品,id=" + salesInfo.getId());

				// Static code money becomes only the part above the amount due. Cash is the part
				// of the member return that static code does not cover. For example, static 600000
				// with 500000 due leaves 100000, and a return of 150000 then needs 50000 cash.
				if (null != salesInfo.getReturnMemberMoney()) {
					long returnMemberMoney = Math.abs(salesInfo.getReturnMemberMoney().longValue());
					if(staticCodePayMoney > realPay){
						staticCodePayMoney = staticCodePayMoney - realPay;
					}else{
						staticCodePayMoney = 0;
					}

					if(returnMemberMoney>staticCodePayMoney){
						cashPayMoney = returnMemberMoney - staticCodePayMoney;
					}else {
						cashPayMoney = 0;
					}
				} else {
					staticCodePayMoney = 0;
					cashPayMoney = 0;
				}
				// Equals cash minus the absolute member return plus the absolute change. For
				// example, 50000 - 150000 + 20000 = -80000.
				long cashReturnChange =  cashPayMoney;
				if(null != salesInfo.getReturnMemberMoney()) {
					cashReturnChange = cashReturnChange - Math.abs(salesInfo.getReturnMemberMoney().longValue());
				}
				if(null != salesInfo.getReturnChange()) {
					cashReturnChange = cashReturnChange + Math.abs(salesInfo.getReturnChange().longValue());
				}
				// Net freight is added as a one-unit pseudo goods line "logistics_goods", so that
				// pay detail allocation also covers freight.
				if(salesInfo.getSendHomeFlag() && salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0) {
					List<GoodsSalesPayDetail> freightPayDetailList = salesInfo.getFreightPayDetailList();
					GoodsSalesDetail goodsItem = new GoodsSalesDetail();
					goodsItem.setGoodsMoney(salesInfo.getFreightPrice() - salesInfo.getFreightDiscount());
					goodsItem.setGoodsTotalMoney(goodsItem.getGoodsMoney());
					goodsItem.setSalesPrice(goodsItem.getGoodsMoney());
					goodsItem.setSalesNumber(1L);
					goodsItem.setDealPrice(goodsItem.getGoodsMoney());
					goodsItem.setGoodsId("logistics_goods");
					goodsItem.setId("logistics_goods");
					goodsItem.setGoodsSalesPayDetailList(freightPayDetailList);
					salesGoodsDetailList.add(goodsItem);
				}
				List<GoodsSalesPayDetail> payDetailList = GoodsBaseUtils.calGoodsSalesPayDetail(salesGoodsDetailList, payWay, combinationPay, salesInfo, staticCodePayMoney, cashPayMoney);
				paramObject.put("payDetailList",payDetailList);
				paramObject.put("cashReturnChange",cashReturnChange);
				paramObject.put("staticCodePayTransfer",staticCodePayMoney);
				if(salesInfo.getSendHomeFlag() && salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0) {
					paramObject.put("sendHomeFlag","Y");
					paramObject.put("takeOutId",takeOutId);
				}

				// 拆单处理静态码
				List<ReceivePaymentDef> rechargeReceivePaymentDefList = new ArrayList<>();
				List<ReceivePaymentDef> salesReceivePaymentDefList = new ArrayList<>();
				// Static code receipts are split by the leftover static code money into a recharge
				// part and a sales part. Only the sales part stays on the sale.
				GoodsBaseUtils.splitReceivePaymentDef(staticCodePayMoney, salesInfo, rechargeReceivePaymentDefList, salesReceivePaymentDefList);
				salesInfo.setReceivePaymentDefList(salesReceivePaymentDefList);

				/* 保存支付明细信息 */
				String salesType = "resales";

				Map<String, Object> goodsSalesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(conn, mySqlConn, salesInfo,
						salesInfo.getId(), combinationPay, payWay, salesType, paySeq, paySeqInfo2, ordertrxid, payId,
						JSON.toJSONString(paramObject), isReturnMemberCard);
				// The stored received money excludes net freight, so it matches the goods-only
				// amount due.
				long receivedMoney = salesInfo.getReceivedMoney();
				if (salesInfo.getSendHomeFlag()) {
					receivedMoney = receivedMoney - salesInfo.getFreightPrice() + salesInfo.getFreightDiscount();
				}
				updateFlag = DataBaseHelper.update(conn, "goodsSalesPay.updateBySalesId", currentUser.getId(), curDateTime, goodsRefund.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "goodsSalesPay.updateBySalesId", currentUser.getId(), curDateTime, goodsRefund.getId());
				}
				updateFlag = DataBaseHelper.update(conn, "salesPayDetail.update", curDateTime, currentUser.getId(), goodsRefund.getId(), "exchange_pay");
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "salesPayDetail.update", curDateTime, currentUser.getId(), goodsRefund.getId(), "exchange_pay");
				}
				updateFlag = DataBaseHelper.update(conn, "goodsSalesDetail.update", currentUser.getId(), curDateTime, exchange.getRefundSalesId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "goodsSalesDetail.update", currentUser.getId(), curDateTime, exchange.getRefundSalesId());
				}
				updateFlag = DataBaseHelper.update(conn, "godosSales.update", currentUser.getId(), curDateTime, exchange.getRefundSalesId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "godosSales.update", currentUser.getId(), curDateTime, exchange.getRefundSalesId());
				}
				updateFlag = DataBaseHelper.update(conn, "repeatSalesDetail.update", currentUser.getId(), curDateTime, salesInfo.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "repeatSalesDetail.update", currentUser.getId(), curDateTime, salesInfo.getId());
				}
				updateFlag = DataBaseHelper.update(conn, "repeatSales.update", salesInfo.getRealPay(), receivedMoney, salesInfo.getReturnChange(),
						salesInfo.getGainsLoss(), currentUser.getId(), curDateTime, salesInfo.getRemarks(), salesInfo.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "repeatSales.update", salesInfo.getRealPay(), receivedMoney, salesInfo.getReturnChange(),
							salesInfo.getGainsLoss(), currentUser.getId(), curDateTime, salesInfo.getRemarks(), salesInfo.getId());
				}
				//更新退换货信息，加上加价实付
				updateFlag = DataBaseHelper.update(conn,"goodsSalesRefundExchange.updateSales", salesInfo.getRealPay(), salesInfo.getRealPay() - exchange.getRefundAmount(), currentUser.getId(), curDateTime, exchange.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn,"ggoodsSalesRefundExchange.updateSales", salesInfo.getRealPay(), salesInfo.getRealPay() - exchange.getRefundAmount(), currentUser.getId(), curDateTime, exchange.getId());
				}
				// Send-goods orders are updated only when the network check passes.
				if (Global.networkCheck()) {
					List<GoodsSalesPayDetail> freightPayList = (List<GoodsSalesPayDetail>) goodsSalesPayInfo.get("freightDetailList");
					Boolean prepareGoods = (Boolean) paramObject.get("prepareGoods");
					GoodsBaseUtils.repeatUpdateMsSendGoodsOrderDef(mySqlConn, conn, salesInfo.getId(), prepareGoods, currentUser, salesInfo.getMemberId(), freightPayList);
				}
				// 订单状态变更
				DataBaseHelper.update(mySqlConn, "GoodsSalesHome.updateStatus", "Sending", currentUser.getId(), curDateTime, salesInfo.getId());

				// 支付成功后 -- 退货回收线上支付优惠券核销
				GoodsBaseUtils.refundUseTicketsByOnelinePay(conn, mySqlConn, goodsRefund.getId(), goodsRefund.getMemberId(), goodsRefund.getOriSalesNo());

				// 更新卡券 03 - 已回收 $line_pay
				List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "GoodTicketBySaleNo.queryByOneline", new Object[]{goodsRefund.getOriSalesNo()});
				if (null != goodsSendTicketList && !goodsSendTicketList.isEmpty()) {
					// Each ticket yields one seven-column batch row with status "03". Tickets are
					// recalled and synced before the batch update.
					int ii = 0, size = goodsSendTicketList.size();
					Object[][] ticketUpdateArray = new Object[size][7];
					for (GoodsTicket ticket : goodsSendTicketList) {
						ticket.setStatus("03");
						ticketUpdateArray[ii][0] = "03";
						ticketUpdateArray[ii][1] = null;
						ticketUpdateArray[ii][2] = ticket.getUpdateBy();
						ticketUpdateArray[ii][3] = ticket.getUpdateDate();
						ticketUpdateArray[ii][4] = ticket.getRemarks();
						ticketUpdateArray[ii][5] = "1";
						ticketUpdateArray[ii][6] = ticket.getId();
						ii++;
					}
					// 有赞撤回
					for (GoodsTicket ticket : goodsSendTicketList) {
						YouZanGoodsTicketService.recallYouZanTicket(ticket, goodsRefund.getMemberId());
					}
					// 同步回收的卡券到促销系统
					GoodsTicketSynPrmUtils.addTicket(goodsSendTicketList);
					DataBaseHelper.batchSave(mySqlConn, "salesRefundSendTicket.update", ticketUpdateArray);
				}

				// 退会员金额处理
				if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())
						&& salesInfo.isReturnMemberCard()) {
					boolean isReturnMemberMoney = false;
					if(combinationPay){
						Map<String,Object> payWayObject =JSON.parseObject(payWay);
						for(Object key : payWayObject.keySet()){
							String keyStr = (String)key;
							String shopPayType = Global.getShopPayType(keyStr);
							if(shopPayType == null){
								return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
							}else if(shopPayType.equals("online")){
								return JSON.toJSONString(JsonResultFactory.error("在线支付 暂不支持零钱转存!"));
							}else{
								if("cash".equals(keyStr)||"static_code_pay".equals(keyStr)){
									isReturnMemberMoney = true;
								}
							}
						}
					}else{
						if("cash".equals(payWay)){
							isReturnMemberMoney = true;
						}
					}
					if(isReturnMemberMoney){
						Map<String,String> paySeqWay = (Map<String,String>)goodsSalesPayInfo.get("paySeqWay");
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						String paySeqReturn = "P"+SnowIdUtils.uniqueLong();
						List<Object> salePayArgsList = new ArrayList<>();
						// Slots 0 to 2 hold the same pay sequence, slot 3 the pay way, slot 5 the
						// amount, and slot 24 the matching pay sequence key for send-home orders.
						salePayArgsList.add(paySeqReturn); salePayArgsList.add(paySeqReturn); salePayArgsList.add(paySeqReturn);
						salePayArgsList.add("cash"); salePayArgsList.add("1");
						salePayArgsList.add(salesInfo.getReturnMemberMoney());
						salePayArgsList.add(Global.getCurDateTime());
						salePayArgsList.add("");
						salePayArgsList.add(currentUser.getId());salePayArgsList.add("recharge");salePayArgsList.add("");salePayArgsList.add(salesInfo.getMemberId());
						salePayArgsList.add(salesInfo.getId());salePayArgsList.add(salesInfo.getMemberId());salePayArgsList.add(Global.getContext("cycleId"));
						salePayArgsList.add(currentUser.getId());salePayArgsList.add(Global.getCurDateTime());
						salePayArgsList.add(currentUser.getId());salePayArgsList.add(Global.getCurDateTime());salePayArgsList.add("退换货重新支付零钱转存");
						salePayArgsList.add("0");
						salePayArgsList.add(currentUser.getCompanyId());
						salePayArgsList.add(currentUser.getOfficeId());
						salePayArgsList.add(Global.getMachineId());
						salePayArgsList.add(null);

						if(cashPayMoney>0){
							salePayArgsList.set(3,"cash");salePayArgsList.set(5,cashPayMoney);
							if(salesInfo.getSendHomeFlag() && salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0) {
								for (Map.Entry<String, String> entry : paySeqWay.entrySet()) {
									if(entry.getValue().equals("cash")) {
										salePayArgsList.set(24,entry.getKey());
										break;
									}
								}
							}
							DataBaseHelper.save(conn, "salesPay.payId.insertWithOfficeInfo", salePayArgsList.toArray());
							// The amount is passed negated with type "8" and the new pay sequence,
							// so the card entry is tied to the row saved just above.
							String returnMessage = String.valueOf(MsMemberUtils.payForMemberCard(conn, mySqlConn,salesInfo.getMemberId(),salesInfo.getMemberNo(),-(cashPayMoney), "8", paySeqReturn,"cash",0L,null,salesInfo.getGuideId(), null).get("result"));
							if (!"SUCCESS".equals(returnMessage)) {
								throw new Exception(returnMessage);
							}
						}
						if(staticCodePayMoney > 0) {
							// The static code row gets its own sequence. Slot 24 is reset so the
							// cash key is not carried over.
							paySeqReturn = "P" + SnowIdUtils.uniqueLong();
							salePayArgsList.set(0,paySeqReturn); salePayArgsList.set(1,paySeqReturn); salePayArgsList.set(2,paySeqReturn);
							salePayArgsList.set(3,"static_code_pay"); salePayArgsList.set(5, staticCodePayMoney);
							salePayArgsList.set(24, null);
							if(salesInfo.getSendHomeFlag() && salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0) {
								for (Map.Entry<String, String> entry : paySeqWay.entrySet()) {
									if(entry.getValue().equals("static_code_pay")) {
										salePayArgsList.set(24,entry.getKey());
										break;
									}
								}
							}
							DataBaseHelper.save(conn, "salesPay.payId.insertWithOfficeInfo", salePayArgsList.toArray());
							GoodsBaseUtils.insertReceivePaymentDef(mySqlConn, salesInfo, rechargeReceivePaymentDefList, currentUser, paySeqReturn);
							String returnMessage = String.valueOf(MsMemberUtils.payForMemberCard(conn, mySqlConn,salesInfo.getMemberId(),salesInfo.getMemberNo(),-(staticCodePayMoney), "8", paySeqReturn,"static_code_pay",0L,null,salesInfo.getGuideId(), null).get("result"));
							if (!"SUCCESS".equals(returnMessage)) {
								throw new Exception(returnMessage);
							}
						}
					}
				}
				//销售简码回收状态置为已回收
				GoodsSendTicketRelsUtils.updateRecycleFlag(mySqlConn,exchange.getOriginalSalesId(), TicketRecycleFlagEnum.RECYCLED);

				//退换新增的销售来源，不需要重复送券/返利
				if(!"2".equals(salesInfo.getSalesType())){
					// 支付成功后 -- 更新发券状态为可用 $line_pay
					if (isOnlinePay) {
						// Ticket state failures are only logged. A result other than SUCCESS is
						// returned as it is.
						try {
							GoodsBaseUtils.dealSendTicketsByOnlinePay(salesInfo.getId());
							String result = GoodsBaseUtils.dealUseTicketsByOnelinePay(conn, mySqlConn, salesInfo.getId(),
									salesInfo.getMemberId());
							if (!"SUCCESS".equals(result)) {
								return result;
							}
						} catch (Exception e) {
							LOG.error("重新支付更新发券状态失败异常", e);
						}
					}

					// 小票扣减差价
					if ("true".equals(Global.getPosProperties("pos.discount.price", "false"))) {
						List<GoodsSalesDetail> salesGoodsList = DataBaseHelper.queryAll(conn,
								GoodsSalesDetail.class, "goodsalesdetails.query", new Object[]{salesInfo.getId()});
						if (CommonUtils.isEmptyForList(salesGoodsList)) {
							salesGoodsList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class,
									"goodsalesdetails.query", new Object[]{salesInfo.getId()});
						}
						GoodsBaseUtils.saveGoodsDiscussPriceLog(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getId(),
								salesGoodsList, Global.getCurDateTime());
					}
				}

				// 超级会员处理
				// 查找超级会员
				MsMemberDef memberDef = MsSuperMemberUtil.getMsSuperMemberInstance(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getSuperMemberId());
				if(null != memberDef) {
					salesInfo.setSuperMemberId(memberDef.getExField12());
					salesInfo.setSuperInstanceId(memberDef.getExField14());
				}
				// 退货处理超级会员余额
				if (!StringUtils.isNullOrEmpty(goodsRefund.getSuperMemberId())) {
					// Only lines with a super sales price count, each as deal price times
					// quantity. For example, 150000 × 2 = 300000. An error string aborts, while
					// exceptions are only logged.
					BigDecimal superPriceTotalDeal = refundGoodsSalesDetailList.stream()
							.filter(v -> null != v.getSuperSalesPrice())
							.map((v) -> new BigDecimal(v.getDealPrice() * v.getSalesNumber()))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					Long superPriceTotal = superPriceTotalDeal.longValue();
					try {
						String superError = MsSuperMemberUtil.AddSuperMemberBalanceByRefund(mySqlConn,goodsRefund.getExField7(),goodsRefund.getMemberId(),superPriceTotal, goodsRefund.getId(), "refund");
						if (!StringUtils.isNullOrEmpty(superError)) {
							return JSON.toJSONString(JsonResultFactory.error(superError));
						}
					} catch (Exception e) {
						LOG.error("处理处理超级会员账期以及余额度计算失败！", e);
					}
				}
				// 销售处理超级会员余额、计算账期，及余额度变更
				if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
					BigDecimal superPriceTotalDeal = salesGoodsDetailList.stream()
							.filter(v -> null != v.getSuperSalesPrice())
							.map((v) -> new BigDecimal(v.getDealPrice() * v.getSalesNumber()))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					Long superPriceTotal = superPriceTotalDeal.longValue();
					try {
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						String superError = MsSuperMemberUtil.dealSuperMemberAccountPeriodAndBalance(mySqlConn,salesInfo.getExField7(), salesInfo.getMemberId(),
								superPriceTotal, salesInfo.getId(), false, "sales");
						if (!StringUtils.isNullOrEmpty(superError)) {
							return JSON.toJSONString(JsonResultFactory.error(superError));
						}
					} catch (Exception e) {
						LOG.error("处理处理超级会员账期以及余额度计算失败！", e);
					}
				}

				// DEPOSIT sales always update the deposit state. POS sales do so only when a
				// deposit record exists, and then the due amount comes from that record.
				if ("DEPOSIT".equals(salesInfo.getSalesChannelId())) {
					if (mySqlConn == null) {
						mySqlConn = DataBaseHelper.getMysqlConn();
					}
					GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "goodsSalesDeposit.bySalesId.query", new Object[] {salesInfo.getId() });

					List<GoodsSalesDepositDetail> depositDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodSalesDetail.queryBySalesId",
							new Object[]{salesInfo.getId()});
					if (!depositDetailList.isEmpty()) {

						String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList, "1", salesInfo.getId());
						if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
							return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
						}
					}
					DepositSalesUtils.updateDepositPayStatus(salesInfo.getId(), mySqlConn);
					DepositSalesUtils.subGoodsDepositLinitForRepay(mySqlConn, currentUser.getOfficeId(), salesInfo.getDuePay());
					DepositSalesUtils.updateOnlineDepositLimitDetailForRepay(mySqlConn, goodsSalesDeposit.getSalesdepartId(), goodsSalesDeposit.getSalesNo(), conn);
				} else if ("POS".equals(salesInfo.getSalesChannelId())) {
					// 销售调整
					if (mySqlConn != null) {
						GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "goodsSalesDeposit.bySalesId.query", new Object[]{salesInfo.getId()});
						if(goodsSalesDeposit != null){
							List<GoodsSalesDepositDetail> depositDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodSalesDetail.queryBySalesId",
									new Object[]{salesInfo.getId()});
							if (!depositDetailList.isEmpty()) {

								String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList, "1", salesInfo.getId());
								if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
									return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
								}
							}
							LOG.error("重新支付寄存额度及状态更新" + JSON.toJSONString(goodsSalesDeposit));
							DepositSalesUtils.updateDepositPayStatus(salesInfo.getId(), mySqlConn);
							DepositSalesUtils.subGoodsDepositLinitForRepay(mySqlConn, currentUser.getOfficeId(), goodsSalesDeposit.getDuePay());
							DepositSalesUtils.updateOnlineDepositLimitDetailForRepay(mySqlConn, goodsSalesDeposit.getSalesdepartId(), goodsSalesDeposit.getSalesNo(), conn);
						}
					}
				}
				// Shopping bag state is updated for both the refund and the sale. A failure here
				// is logged and does not stop settlement.
				try {
					DataBaseHelper.update(conn, "goodsSalesDetailExtend.update", goodsRefund.getId());
				} catch (Exception e) {
					LOG.error("更新购物袋的状态", e);
				}
				try {
					DataBaseHelper.update(conn, "goodsSalesDetailExtend.update", salesInfo.getId());
				} catch (Exception e) {
					LOG.error("更新购物袋的状态", e);
				}
				// 更新会员积分
				try {
					if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
						// Points of the refund are applied for the member. The sale's own points
						// below are applied only when no online pay was used.
						BigDecimal ponit = (BigDecimal) DataBaseHelper.queryOneColumn(conn, "MemberCurPoints.query", new Object[]{exchange.getRefundSalesId()});
						if (ponit.doubleValue() > 0d) {
							DataBaseHelper.update(conn, "updateMemeberPoints.update", ponit.doubleValue(), salesInfo.getMemberId());
							Global.MEMBER_FLUSH = true;
						}
					}
				} catch (Exception e) {
					LOG.error("更新本地会员积分失败", e);
				}
				// 更新会员积分
				try {
					if (!isOnlinePay && !StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
						BigDecimal ponit = (BigDecimal) DataBaseHelper.queryOneColumn(conn, "MemberCurPoints.query", new Object[]{salesInfo.getId()});
						if (ponit.doubleValue() > 0d) {
							DataBaseHelper.update(conn, "updateMemeberPoints.update", ponit.doubleValue(), salesInfo.getMemberId());
							Global.MEMBER_FLUSH = true;
						}
					}
				} catch (Exception e) {
					LOG.error("更新本地会员积分失败", e);
				}
				// 支付成功 - 更新营销活动账簿及门储值账簿
				List<GoodsSalesPromotionAcctBook> allAcctBookList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[] { goodsRefund.getId(), "0" });
				if(CommonUtils.isNotEmptyForList(allAcctBookList)) {
					// 处理退权益
					GoodsBaseUtils.rechargeForPromotionUpdate(conn, mySqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser, goodsRefund.getMemberId(), goodsRefund.getMemberNo(), goodsRefund.getId(),goodsRefund.getGuideId(), goodsRefund.getOriSalesNo(),"PR");
				}
				allAcctBookList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[] { salesInfo.getId(), "0" });
				if(CommonUtils.isNotEmptyForList(allAcctBookList)) {
					// 处理销售权益
					GoodsBaseUtils.rechargeForPromotionUpdate(conn, mySqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser, salesInfo.getMemberId(), salesInfo.getMemberNo(), salesInfo.getId(),salesInfo.getGuideId(), null,"P");
				}
				// The self-pay flag is written only when it changed: it is cleared for an old
				// self-pay order and set for a new one.
				if (isSelfPayOrderOld != isSelfPayOrder) {
					if (isSelfPayOrderOld) {
						DataBaseHelper.update(conn, "goodsSales.updateSelfPayFlag", null, null,currentUser.getId(), curDateTime, salesInfo.getId());
					}
					if (isSelfPayOrder) {
						DataBaseHelper.update(conn, "goodsSales.updateSelfPayFlag", "selfPayGoodsSales","0", currentUser.getId(), curDateTime, salesInfo.getId());
					}
				}
				// MySQL is committed first, and ticket sync runs only after that commit. A later
				// H2 failure leaves the MySQL changes in place.
				if(null != mySqlConn) {
					mySqlConn.commit();
					GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
				}
				// The refund cash record is committed on its own, and a failure here does not fail
				// settlement.
				try {
					GoodsBaseRefundCash.onlinePaySuccessSaveRefundCash(mySqlConn, conn, goodsRefund.getId());
					if(null != mySqlConn) {
						mySqlConn.commit();
					}
				} catch (Exception e) {
					LOG.error("保存返利失败：", e);
				}
				conn.commit();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("salesDate", curDateTime);
				return JSON.toJSONString(JsonResultFactory.success("更新商品退换货支付单据成功", map));
			}
			catch(SQLException sqlExp)
			{
				LOG.error("更新商品退换货支付单据失败：", sqlExp);
				return JSON.toJSONString(JsonResultFactory.error("更新商品退换货支付单据失败"));
			}
			catch(Exception exp)
			{
				LOG.error("更新商品退换货支付单据失败：", exp);
				String message = "更新商品退换货支付单据失败";
				if(exp != null){
					message = exp.getMessage();
				}
				return JSON.toJSONString(JsonResultFactory.error(message));
			}
			finally
			{
				DataBaseHelper.closeWithoutException(conn);
				DataBaseHelper.closeWithoutException(mySqlConn);
			}
		}

		// Reached when any of the exchange, sale, refund or pay way arguments is null or empty.
		return JSON.toJSONString(JsonResultFactory.error("重新支付参数错误！"));
	}



    /**
     * @param salesInfoJson      未支付销售单据
     * @param salesGoodsListJson 未支付销售单据对应的商品
     * @Description: 重新发起支付，校验需重新支付商品库存数量
     */
    public static String repeatSettlementExchangeGoodsCheck(String salesInfoJson, String salesGoodsListJson, String refundSalesInfoJson, String refundGoodsListJson) {
        Connection conn = null;
        Connection mySqlConn = null;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            if (salesInfoJson == null || salesInfoJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("重新支付参数错误！"));
            }
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (null == salesInfo || StringUtils.isNullOrEmpty(salesInfo.getId())) {
                return JSON.toJSONString(JsonResultFactory.error("销售单据数据错误"));
            }
            List<GoodsSalesDetail> salesGoodsDetailList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
            if (salesGoodsDetailList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货生成的销售商品！"));
            }
            GoodsSales goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSales.queryById", new Object[]{salesInfo.getId()});
            if (null == goodsSales) {
                return JSON.toJSONString(JsonResultFactory.error("找不到退换货生成的销售单数据！"));
            }
            if ("1".equals(goodsSales.getPayStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("销售单是支付成功状态，请勿重复支付！"));
            }
            GoodsSales goodsRefund = JSON.parseObject(refundSalesInfoJson, GoodsSales.class);
            if (null == goodsRefund || StringUtils.isNullOrEmpty(goodsRefund.getId())) {
                return JSON.toJSONString(JsonResultFactory.error("销售单据数据错误"));
            }
            List<GoodsSalesDetail> refundGoodsSalesDetailList = JSON.parseArray(refundGoodsListJson, GoodsSalesDetail.class);
            if (refundGoodsSalesDetailList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货生成的退货商品！"));
            }
            //未开启库存调整时校验库存
            if (!"true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) {
                User currentUser = (User) Global.getContext("currentUser");
                Map<String, Long> refundGoodsMap = new HashMap<>();
                // Pick records are looked up by the refund document's id. With none, refund
                // quantities are summed per goods id as they stand. Otherwise each refund line is
                // first offset by the pick numbers recorded against its original detail.
                List<GoodsSalesDepositPick> returnTempPickList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositPick.class, "goodsSalesDepositPickTemp.queryByOccurrSalesNo", new Object[]{goodsRefund.getId()});
                if (null == returnTempPickList || returnTempPickList.size() == 0) {
                    for (GoodsSalesDetail gsd : refundGoodsSalesDetailList) {
                        Long salesNumber = refundGoodsMap.get(gsd.getGoodsId());
                        if (null == salesNumber) {
                            salesNumber = 0L;
                        }
                        refundGoodsMap.put(gsd.getGoodsId(), salesNumber + gsd.getSalesNumber());
                    }
                } else {
                    for (GoodsSalesDetail gsd : refundGoodsSalesDetailList) {
                        Long num = gsd.getSalesNumber();
                        for (GoodsSalesDepositPick gsdp : returnTempPickList) {
                            if (gsdp.getSalesDetailId().equals(gsd.getOriDetailId())) {
                                num += gsdp.getPickNumber();
                            }
                        }
                        // A refund line fully offset by picks adds nothing. For example, a refund
                        // of -2 with picks totalling 2 gives 0 and is skipped.
                        if (num == 0) {
                            continue;
                        }
                        Long salesNumber = refundGoodsMap.get(gsd.getGoodsId());
                        if (null == salesNumber) {
                            salesNumber = 0L;
                        }
                        refundGoodsMap.put(gsd.getGoodsId(), salesNumber + num);
                    }
                }
                // Deposit details recorded for this sale choose the branch. With none, the plain
                // sale total is checked. Otherwise quantities already covered by the deposit are
                // taken off first.
                List<GoodsSalesDepositDetail> goodsSalesDepositDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodSalesDetail.queryBySalesId", new Object[]{salesInfo.getId()});
                String isType = null;
                if (CollectionUtils.isEmpty(goodsSalesDepositDetailList)) {
                    isType = "sales";
                } else {
                    isType = "isDeposit";
                }
                if ("sales".equals(isType)) {
                    StringBuilder numberBuilder = new StringBuilder();
                    // Lines with goods id "logistics_goods" are never stock-checked. Lines are
                    // grouped by goods id, and the first line of each group supplies barcode, name
                    // and kind for the message.
                    Map<String, List<GoodsSalesDetail>> sumGoodsList = salesGoodsDetailList.stream().filter(v -> !"logistics_goods".equals(v.getGoodsId())).collect(Collectors.groupingBy(GoodsSalesDetail::getGoodsId));
                    for (Map.Entry<String, List<GoodsSalesDetail>> entry : sumGoodsList.entrySet()) {
                        GoodsSalesDetail goodsItem = entry.getValue().get(0);
                        long count = entry.getValue().stream().mapToLong(GoodsSalesDetail::getSalesNumber).sum();
                        Long salesNumber = refundGoodsMap.get(goodsItem.getGoodsId());
                        if (null != salesNumber) {
                            // The refund total is added to the sale total, so when refund
                            // quantities are negative they lower the stock needed. For example, a
                            // sale of 5 with a refund of -3 for the same goods checks only 2.
                            count += salesNumber;
                        }
                        if (count <= 0) {
                            continue;
                        }
                        GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(conn, goodsItem.getGoodsId());
                        // No shortage is reported when negative.stock.flag is anything but
                        // "false", when the goods has no inventory control record, when its manage
                        // mode is "2", or when the quantity on hand covers the count.
                        if (!Global.getPosProperties("negative.stock.flag").equals("false")
                                || null == goodInvCtrl
                                || "2".equals(goodInvCtrl.getManageMode()) ||
                                goodInvCtrl.getQuantity() >= count) {
                            continue;
                        }
                        // Even a real shortage is reported only when negative sales are limited
                        // for this goods' kind.
                        boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(conn, goodsItem.getKindCode(), goodsItem.getKindId(), goodsItem.getGoodsId());
                        if (invCtrlFlag) {
                            // The on-hand quantity is shown unless the shop stock switch is "0".
                            if (!"0".equals(currentUser.getShopStockSwitch())) {
                                numberBuilder.append(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + "),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
                            } else {
                                numberBuilder.append(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + "),");
                            }
                        }
                    }
                    if (numberBuilder.length() > 0) {
                        // The last character is dropped to remove the trailing comma from the
                        // final entry.
                        return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
                    }
                } else {
                    StringBuilder numberBuilder = new StringBuilder();
                    Map<String, List<GoodsSalesDetail>> sumGoodsList = salesGoodsDetailList.stream().filter(v -> !"logistics_goods".equals(v.getGoodsId())).collect(Collectors.groupingBy(GoodsSalesDetail::getGoodsId));
                    for (Map.Entry<String, List<GoodsSalesDetail>> entry : sumGoodsList.entrySet()) {
                        GoodsSalesDetail gsd = entry.getValue().get(0);
                        long count = entry.getValue().stream().mapToLong(GoodsSalesDetail::getSalesNumber).sum();
                        for (GoodsSalesDepositDetail gsdd : goodsSalesDepositDetailList) {
                            if (gsd.getGoodsId().equals(gsdd.getGoodsId())) {
                                // Every deposit detail for the same goods reduces the count. For
                                // example, a sale of 5 with 3 on deposit needs only 2 from stock,
                                // before any refund is added.
                                count -= (gsdd.getSalesNumber());
                            }
                        }
                        Long salesNumber = refundGoodsMap.get(gsd.getGoodsId());
                        if (null != salesNumber) {
                            count += salesNumber;
                        }
                        if (count <= 0) {
                            continue;
                        }
                        GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(conn, gsd.getGoodsId());
                        if (!Global.getPosProperties("negative.stock.flag").equals("false")
                                || null == goodInvCtrl
                                || "2".equals(goodInvCtrl.getManageMode())
                                || goodInvCtrl.getQuantity() >= count) {
                            continue;
                        }
                        boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(conn, gsd.getKindCode(), gsd.getKindId(), gsd.getGoodsId());
                        if (invCtrlFlag) {
                            if (!"0".equals(currentUser.getShopStockSwitch())) {
                                numberBuilder.append(gsd.getBarCode() + "(" + gsd.getGoodsName() + "),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
                            } else {
                                numberBuilder.append(gsd.getBarCode() + "(" + gsd.getGoodsName() + "),");
                            }
                        }
                    }
                    if (numberBuilder.length() > 0) {
                        return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
                    }
                }
            }
        } catch (Exception e) {
            LOG.fatal("重新发起支付校验商品库存数量失败：", e);
            LOG.error("重新发起支付校验商品库存数量失败：", e);
            String message = "重新发起支付校验商品库存数量失败";
            if (e != null) {
                message = e.getMessage();
            }
            return JSON.toJSONString(JsonResultFactory.error(message));
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        // Also reached without any stock check when inventory adjustment is enabled.
        return JSON.toJSONString(JsonResultFactory.success("重新发起支付校验商品库存数量成功"));
    }

    /**
     * @param oriSalesNo         原单号
     * @param refundGoodsListJson 退款商品信息
     * @Description: 根据线上原单号 获取原单销售及商品明细信息
     */
    public static String selectOriGoodsSalesInfo(String oriSalesNo, String refundGoodsListJson) {
        Connection conn = null;
        Connection mySqlConn = null;
        try {
            //传入退换货生成的退货商品
            List<GoodsSalesDetail> refundGoodsSalesDetailList = JSON.parseArray(refundGoodsListJson, GoodsSalesDetail.class);
            if (refundGoodsSalesDetailList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货生成的退货商品！"));
            }
            conn = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            // The local H2 database is tried first, and MySQL only when nothing is found there.
            GoodsSales goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesByRemoteSaleNo.query", new Object[]{oriSalesNo});
            if (null == goodsSales) {
                goodsSales = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "GoodsSalesByRemoteSaleNo.query", new Object[]{oriSalesNo});
            }
            if (null == goodsSales) {
                return JSON.toJSONString(JsonResultFactory.error("没有查询到原单销售信息"));
            }
            List<GoodsSalesDetail> goodsSalesDetailList = genGoodsSalesDetailOriForRefund(conn, mySqlConn, oriSalesNo, false);
            if (goodsSalesDetailList == null || goodsSalesDetailList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("没有查询到原单据销售详情信息" + oriSalesNo));
            }


            // Each original line takes the absolute quantity of the first refund line pointing at
            // its id. Lines with no match keep whatever return number they already had.
            for (GoodsSalesDetail oriDetail : goodsSalesDetailList) {
                for (GoodsSalesDetail detail : refundGoodsSalesDetailList) {
                    if (oriDetail.getId().equals(detail.getOriDetailId())) {
                        oriDetail.setSalesReturnNo(Math.abs(detail.getSalesNumber().longValue()));
                        break;
                    }
                }
            }

            // The refund is FULL unless a line with a non-negative deal price has a return number
            // different from its sold number. Lines with a negative deal price never make it PART.
            String refundType = "FULL";
            for (GoodsSalesDetail oriDetail : goodsSalesDetailList) {
                if (oriDetail.getDealPrice() >= 0 && !oriDetail.getSalesNumber().equals(oriDetail.getSalesReturnNo())) {
                    refundType = "PART";
                    break;
                }
            }
            if ("FULL".equals(refundType)) {
                for (GoodsSalesDetail oriDetail : goodsSalesDetailList) {
                    // In a FULL refund, every line still lacking a return number, or holding 0, is
                    // returned for its whole sold quantity.
                    if (null == oriDetail.getSalesReturnNo() || oriDetail.getSalesReturnNo() == 0) {
                        oriDetail.setSalesReturnNo(oriDetail.getSalesNumber());
                    }
                }
            } else {
                //部分退款去掉数量为0的商品
                goodsSalesDetailList = goodsSalesDetailList.stream().filter(v -> null != v.getSalesReturnNo() && v.getSalesReturnNo() > 0).collect(Collectors.toList());
            }
            Map<String, Object> map = new HashMap<>();
            map.put("oriGoodsSales", goodsSales);
            map.put("oriGoodsSalesDetailList", goodsSalesDetailList);
            map.put("refundType", refundType);
            return JSON.toJSONString(JsonResultFactory.success("重新发起支付获取原单数据成功", map));
        } catch (Exception e) {
            LOG.error("重新发起支付获取原单数据失败：", e);
            String message = "重新发起支付获取原单数据失败";
            if (e != null) {
                message = e.getMessage();
            }
            return JSON.toJSONString(JsonResultFactory.error(message));
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
    }
}
