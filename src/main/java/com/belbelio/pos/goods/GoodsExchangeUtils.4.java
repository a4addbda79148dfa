package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.goods.entity.GoodsExchangeDetail;
import com.belbelio.pos.goods.entity.GoodsSalesExchange;
import com.belbelio.pos.goods.entity.GoodsSalesExchangeDetail;
import com.belbelio.pos.goods.entity.MsGoodsTakeOutDetailRels;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsSendGoodsOrderDef;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsExchangeUtils {
	
	private static Logger LOG = LogManager.getLogger(GoodsExchangeUtils.class);

    public static String checkExchangeDate(String GoodsExchangeDetailString) {
        Connection connH2DB = null;
        Connection mysqlConn = null;
        String returnMsg = null;
        try {
            if (StringUtils.isNullOrEmpty(GoodsExchangeDetailString)) {
                return JSON.toJSONString(JsonResultFactory.error("换货信息为空！"));
            }
            // An empty JSON array parses to an empty list, hence the size check. Malformed JSON
            // throws and ends in the generic failure result.
            List<GoodsExchangeDetail> goodsExchangeDetailList = JSON.parseArray(GoodsExchangeDetailString, GoodsExchangeDetail.class);
            if (null == goodsExchangeDetailList || goodsExchangeDetailList.size() == 0) {
                return JSON.toJSONString(JsonResultFactory.error("换货信息为空"));
            }
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mysqlConn = DataBaseHelper.getMysqlConn();
            // 首先查询原销售单信息
            String salesId = goodsExchangeDetailList.get(0).getSalesNo();
            GoodsSales goodsSales = DataBaseHelper.queryOne(connH2DB, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesId});
            // MySQL is consulted only when the local H2 copy lacks the sale and the network is
            // reachable.
            if (null == goodsSales && Global.networkCheck()) {
                // 本地没有，去mysql中查(网络畅通的情况下去mysql中查询)
                goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesId});
            }
            if (null == goodsSales) {
                return JSON.toJSONString(JsonResultFactory.error("获取不到销售单信息！"));
            }
            //====================支付失败的销售送货上门单 不允许换货 start ==============================
            List<MsSendGoodsOrderDef> msSendGoodsOrderDefList = DataBaseHelper.queryAll(mysqlConn, MsSendGoodsOrderDef.class, "takeoutAndMsSendGoodsOrderDef.queryBySalesId", new Object[]{salesId, salesId});
            if (null != msSendGoodsOrderDefList && !msSendGoodsOrderDefList.isEmpty()) {
                for (MsSendGoodsOrderDef msSendGoodsOrderDef : msSendGoodsOrderDefList) {
                    // 0表示 支付失败
                    if ("0".equals(msSendGoodsOrderDef.getExField1())) {
                        return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的销售送货上门订单，不允许换货！"));
                    }
                }
                // Reached only when no order is payment-failed, so that message takes priority. A
                // single order in any status other than cancel or over is enough to block the
                // exchange.
                for (MsSendGoodsOrderDef msSendGoodsOrderDef : msSendGoodsOrderDefList) {
                    if ("cancel".equals(msSendGoodsOrderDef.getStatus()) || "over".equals(msSendGoodsOrderDef.getStatus())) {
                        continue;
                    }
                    return JSON.toJSONString(JsonResultFactory.error("该单为送货上门订单，请派送完成或取消后再换货!"));
                }
            }
            //====================支付失败的销售送货上门单 end ==============================

            //======================提货或是 送货上门 start =========================
            GoodsSalesDeposit GoodsSalesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{salesId});
            //存在 寄存取货 或者 送货上门不允许换货
            if (null != GoodsSalesDeposit) {
                // Unpaid take-out lines are checked before lines still being picked, so the
                // payment-failure message takes priority.
                List<MsGoodsTakeOutDetailRels> goodsSalesDetailList = DataBaseHelper.queryAll(mysqlConn, MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.notPay.selectBySalesId", new Object[]{salesId});
                if (CommonUtils.isNotEmptyForList(goodsSalesDetailList)) {
                    return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的寄存取货送货上门订单，不允许换货！"));
                }
                goodsSalesDetailList = DataBaseHelper.queryAll(mysqlConn, MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.picking.selectBySalesId", new Object[]{salesId});
                if (CommonUtils.isNotEmptyForList(goodsSalesDetailList)) {
                    return JSON.toJSONString(JsonResultFactory.error("该单为寄存取货送货上门订单，请派送完成或在APP/小程序上取消后再换货！"));
                }
            }
            //======================提货或是 送货上门 end =========================
            return JSON.toJSONString(JsonResultFactory.success("校验换货数据成功"));

        } catch (Exception e) {
            LOG.error("校验换货数据失败：", e);
            returnMsg = JSON.toJSONString(JsonResultFactory.error("校验换货数据失败"));
            return returnMsg;
        } finally {
            // Runs on every return, including the early ones before the connections are opened,
            // when both are still null.
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    private static void dealPosStock(GoodsSalesExchange goodsSalesExchange, String officeId, Connection connH2DB) throws Exception {
        List<GoodsSalesExchangeDetail> detailList = goodsSalesExchange.getExchangeDetailList();
        // For each line, stock of the old goods drops by exNum and stock of the new goods rises by
        // the same amount, both for officeId and through the given H2 connection. Both flags are
        // read again for every line.
        for(GoodsSalesExchangeDetail detail:detailList){
            String depositReturnAndExchangeFuncOpernFlag =Global.getSystemParam("pos.depositReturnAndExchangeFunc.isopen", "false");
            String posDepositReturnAndExchangeFuncOpernFlag =Global.getPosProperties("pos.depositToRetAndExch.flag", "false");
            // 判断库存扣减规则  寄存不用扣减
            if (!"false".equals(depositReturnAndExchangeFuncOpernFlag) && !"false".equals(posDepositReturnAndExchangeFuncOpernFlag)) {
                // 有非寄存部分
                if (!"deposit".equals(detail.getType())) {
                    LOG.error("非寄存部分需要扣库存=====>>>>{}",JSON.toJSONString(detail));
                    // 减少原商品库存
                    GoodsInvCtrlUtils.reduceGoodsInvCtrlQuantity(connH2DB,detail.getOldGoodsId(),officeId,detail.getExNum());
                    // 增加新商品库存
                    GoodsInvCtrlUtils.addGoodsInvCtrlQuantity(connH2DB,detail.getNewGoodsId(),officeId,detail.getExNum());
                }
            } else {
                GoodsInvCtrlUtils.reduceGoodsInvCtrlQuantity(connH2DB,detail.getOldGoodsId(),officeId,detail.getExNum());
                GoodsInvCtrlUtils.addGoodsInvCtrlQuantity(connH2DB,detail.getNewGoodsId(),officeId,detail.getExNum());
            }
        }

    }

    /**
     * 验证时间是否符合条件
     *
     * @param goodsSales
     */
    private static boolean validateTime(GoodsSales goodsSales) {
        Date salesDate = goodsSales.getSalesDate();
        int daysLimit = 30;
        String dateLimit = Global.getPosProperties("exchange.goods.time.limit");
        // The default of 30 is never applied: with the property unset or empty, any age is
        // allowed, and a non-numeric value throws NumberFormatException.
        if (!StringUtils.isNullOrEmpty(dateLimit)) {
            daysLimit = Integer.parseInt(dateLimit);
            //如果设置为0，则为不限制
            if (0 == daysLimit) {
                return true;
            }
            // 30 days gives 30 × 86,400,000 = 2,592,000,000 ms. The check is strict, so a sale
            // exactly at the limit still passes, and a negative setting makes every past sale
            // fail.
            long millisecondLimit = daysLimit * 1000 * 60 * 60 * 24l;
            long currentTime = System.currentTimeMillis();
            if (currentTime - salesDate.getTime() > millisecondLimit) {
                return false;
            }
            return true;
        } else {
            //如果没有设置，则不限制
            return true;
        }
    }

    public static String getNowMinTime() {
        try {
            String minDate = getExchangeMinTime();
            // Callers receive an empty string rather than null when there is no limit.
            if (null == minDate) {
                minDate = "";
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("minTime", minDate);

            return JSON.toJSONString(JsonResultFactory.success("换货时间获取成功", map));
        } catch (Exception e) {
            LOG.error("换货时间获取失败", e);
            return JSON.toJSONString(JsonResultFactory.error("换货时间获取失败"));
        }

    }

    /**
     * 获取换货最小日期
     *
     * @return
     */
    public static String getExchangeMinTime() {
        String dateLimit = Global.getPosProperties("exchange.goods.time.limit");
        int daysLimit = 0;
        String minDate = null;
        if (!StringUtils.isNullOrEmpty(dateLimit)) {
            daysLimit = Integer.parseInt(dateLimit);
        }
        // Null means no limit, both when the property is unset and when it is 0. A limit of 30
        // gives the calendar date 30 days before today as yyyy-MM-dd, with no time of day.
        // validateTime, by contrast, counts elapsed milliseconds from the sale time.
        if (daysLimit != 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Calendar ca = Calendar.getInstance();
            //从当前日期往前推 daysLimit 天
            ca.add(Calendar.DATE, -1 * daysLimit);
            Date d = ca.getTime();
            minDate = format.format(d);
        }
        return minDate;
    }

    /**
     * 换货数量限制
     *
     * @return
     */
    public static Integer getExchangeCountLimit() {
        // Null means no count limit; a non-numeric value throws NumberFormatException.
        String countLimit = Global.getPosProperties("exchange.goods.count.limit");
        if (!StringUtils.isNullOrEmpty(countLimit)) {
            return Integer.parseInt(countLimit);
        } else {
            return null;
        }

    }


    public static String searchExchangeGoodsOrder(String officeId, String mobileNo, String salesNo, String exchangeId, String beginTime, String endTime, int pageNo, int pageSize) throws SQLException {
        // Returns an error result without contacting the server when the network check fails.
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.error("网络异常，不能进行换货操作" ));
        }
        GoodsSalesExchange goodsSalesExchange = new GoodsSalesExchange();
        goodsSalesExchange.setShopId(officeId);
        goodsSalesExchange.setExchageNo(exchangeId);
        goodsSalesExchange.setSalesNo(salesNo);
        // The mobile number is sent in the memberId field.
        goodsSalesExchange.setMemberId(mobileNo);
        // 手机号、销售单号、换货单号都为空时，按时间段分页查询
        if (StringUtils.isNullOrEmpty(mobileNo) && StringUtils.isNullOrEmpty(salesNo) && StringUtils.isNullOrEmpty(exchangeId)) {
            goodsSalesExchange.setStartDate(beginTime);
            goodsSalesExchange.setEndDate(endTime);
            goodsSalesExchange.setPageNo(pageNo);
            goodsSalesExchange.setPageSize(pageSize);
        }
        String result = null;
        try {
            result = HttpClientUtils.postMethod("searchExchangeGoodsOrder", goodsSalesExchange);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BodyContext<List<JSONObject>> pkg = (BodyContext<List<JSONObject>>) JSON.parseObject(result, new TypeReference<BodyContext<List<JSONObject>>>() {});
        List<JSONObject> resultList = pkg.getPackageBody();

        List<GoodsSalesExchange> goodsSalesExchangeList = new ArrayList<GoodsSalesExchange>();
        if (null != resultList && resultList.size() > 0) {
            for (JSONObject item : resultList) {
                GoodsSalesExchange exchange = JSON.toJavaObject(item, GoodsSalesExchange.class);
                // Guide names come from the local H2 user table, using one connection per returned
                // row. Rows whose guide is not found there keep whatever guide name the response
                // carried.
                if (!StringUtils.isNullOrEmpty(exchange.getGuidId())) {
                    Connection connH2DB = null;
                    try {
                        connH2DB = DataBaseHelper.getLocalH2DBConn();
                        // 导购  销售
                        User user = DataBaseHelper.queryOne(connH2DB, User.class, "userInfomation.query", new Object[]{exchange.getGuidId()});
                        // The finally block closes the connection a second time. Closing an
                        // already closed JDBC connection does nothing, and DbUtils.close ignores
                        // null.
                        DbUtils.close(connH2DB);
                        if(null != user){
                            exchange.setGuideName(user.getName());
                        }
                    } finally {
                        try {
                            DbUtils.close(connH2DB);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                goodsSalesExchangeList.add(exchange);
            }
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("goodsSalesExchangeList", goodsSalesExchangeList);


        String result1 = JSON.toJSONString(JsonResultFactory.success("查询换货订单成功", map));
        return  result1;
    }
}
