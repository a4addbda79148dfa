package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockInfoRequest;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import com.belbelio.pos.supermember.MsSuperMemberUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class PreSalesOrderUtils {

    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);


    /**
     * Refunds a paid pre-sales order and returns a JSON result string. With combinationPay the
     * payWay value must be a JSON object keyed by pay type; otherwise it is a single pay type key.
     * combinationPay must not be null, because it is unboxed below. Every failure after the
     * connections open is logged, rolled back on both connections and reported through the final
     * error return.
     */
    public static String refundPreSalesOrder(String tranId, String salesInfoJson, Boolean combinationPay, String payWay) {
        Connection conn = null;
        Connection mySqlConn = null;
        String errorMsg = "";

        //先检查支付方式
        if (payWay == null || payWay.equals("")) {
            return JSON.toJSONString(JsonResultFactory.error("\u652f\u4ed8\u65b9\u5f0f\u53c2\u6570\u7f3a\u5931\uff01"));
        }

        try {
            //如果网络状态异常的话,不能进行零售结转
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("\u5f53\u524d\u7f51\u7edc\u72b6\u6001\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\uff0c\u53ea\u6709\u5728\u8054\u7f51\u7684\u60c5\u51b5\u4e0b\u624d\u80fd\u7ed3\u8f6c\u9500\u552e\u5355\uff01"));
            }
            conn = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            //校验交接班周期
            String sRet = GoodsShiftCycleUtils.checkShiftCycle(conn);
            // The shift-cycle result is returned as it stands, not wrapped in a JsonResultFactory
            // error.
            if (!sRet.equals("CHECK_SUCCESS")) {
                return sRet;
            }

            User currentUser = (User) Global.getContext("currentUser");

            GoodsSales salesInfo = (GoodsSales) JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (null == salesInfo) {
                return JSON.toJSONString(JsonResultFactory.error("\u53c2\u6570\u7f3a\u5931\uff01"));
            }
            salesInfo.setSalesdepartId(currentUser.getOfficeId());

            String preSalesId = salesInfo.getId();

            if (StringUtils.isNullOrEmpty(preSalesId)) {
                return JSON.toJSONString(JsonResultFactory.error("\u9884\u552e\u5355\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01"));
            }

            //允许的金额误差
            long gainsLoss = 0L;
            // The tolerance depends on the precision type. Types 3, 5 and 6 allow 10000; anything
            // else, including the default "2", allows 1000.
            String moneyPrecisionType = Global.getPosProperties("syn.posarm.precisiontype", "2");
            if ("3".equals(moneyPrecisionType) || "5".equals(moneyPrecisionType) || "6".equals(moneyPrecisionType)) {
                gainsLoss = 10000L;
            } else {
                gainsLoss = 1000L;
            }

            // realPay and receivedMoney may differ by at most gainsLoss in either direction.
            // Example: 50000 and 49500 differ by 500, which is within 1000 and passes.
            if (salesInfo.getRealPay() - salesInfo.getReceivedMoney() < -gainsLoss ||
                    salesInfo.getRealPay() - salesInfo.getReceivedMoney() > gainsLoss) {
                return JSON.toJSONString(JsonResultFactory.error("\u9000\u6b3e\u91d1\u989d\u5c0f\u4e8e\u5e94\u9000\u91d1\u989d\uff0c\u4fee\u6539\u540e\u53ef\u91cd\u65b0\u9000\u8d27"));
            }
            //线上支付标志
            boolean isOnlinePay = false;
            //初始化支付方式及属性
            if (combinationPay) {
                long receiveMoney = 0;
                Map<String, Object> payWayObject = JSON.parseObject(payWay);
                // Each key's amount is added into receiveMoney. Every key must resolve to a shop
                // pay type, or the request is rejected.
                for (String key : payWayObject.keySet()) {
                    String keyStr = key;
                    String shopPayType = Global.getShopPayType(keyStr);
                    if (shopPayType == null) {
                        return JSON.toJSONString(JsonResultFactory.error("\u652f\u4ed8\u65b9\u5f0f\u6ca1\u6709\u5c5e\u6027\u6ca1\u6709\u540c\u6b65\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u542fPOS\u89e3\u51b3\uff01"));
                    }
                    if (shopPayType.equals("online")) {
                        //是线上支付,默认这个参数正确
                        isOnlinePay = true;
                    }
                    //一个支付类型可上传多条信息
                    if (keyStr.equals("memberpay")) {
                        // For member pay, the value is either an array of entries whose useMoney
                        // amounts are summed, or one amount string.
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
                    } else if ("parents".equals(Global.getShopPayTypeData(keyStr).getExt2())) {
                        //表示有子支付方式
                        JSONArray childPayListArr = JSON.parseArray(payWayObject.get(keyStr).toString());
                        for (int i = 0; i < childPayListArr.size(); i++) {
                            JSONObject object = (JSONObject) childPayListArr.get(i);
                            Long useMoney = object.getLong("useMoney");
                            receiveMoney += useMoney;
                        }
                    } else {
                        // The value of a plain pay type must be a JSON string. A number here fails
                        // the cast and ends in the catch block.
                        long value = SybUtil.stringToLong((String) payWayObject.get(keyStr));
                        receiveMoney += value;
                    }
                }
                //实际支付金额与提交金额相差不足100表示通过
                long chaReceiveMoney = 0L;
                if (null != salesInfo.getReceivedMoney()) {
                    // receivedMoney and the pay total are added, so they must cancel out to within
                    // 100. Example: -5000 plus 5000 gives 0 and passes; -5000 plus 4800 gives -200
                    // and is rejected.
                    chaReceiveMoney = salesInfo.getReceivedMoney() + receiveMoney;
                } else {
                    chaReceiveMoney = 0L + receiveMoney;
                }
                if (Math.abs(chaReceiveMoney) >= 100) {
                    return JSON.toJSONString(JsonResultFactory.error("\u91d1\u989d\u53c2\u6570\u6709\u8bef"));
                }
            } else {
                String shopPayType = Global.getShopPayType(payWay);
                if (shopPayType == null) {
                    return JSON.toJSONString(JsonResultFactory.error("\u652f\u4ed8\u65b9\u5f0f\u6ca1\u6709\u5c5e\u6027\u6ca1\u6709\u540c\u6b65\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u542fPOS\u89e3\u51b3\uff01"));
                }
                if (shopPayType.equals("online")) {
                    //是线上支付,默认这个参数正确
                    isOnlinePay = true;
                }
            }

            // The duplicate-request check runs only after every input check has passed, and before
            // any balance, stock or ticket change.
            if (!Global.checkRequest(conn, tranId)) {
                return JSON.toJSONString(JsonResultFactory.error("\u91cd\u590d\u8bf7\u6c42\uff1a\u8bf7\u4e0d\u8981\u91cd\u590d\u63d0\u4ea4\uff0c\u5355\u53f7\u5df2\u7ecf\u53d7\u7406\u6210\u529f", tranId));
            }

            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class,
                    "preSalesOrder.selectOneForUpdate", new Object[]{preSalesId});
            if (null == preSalesOrder) {
                LOG.error("\u4e0d\u5b58\u5728\u9884\u552e\u5355\u53f7\uff1a" + preSalesId);
                return JSON.toJSONString(JsonResultFactory.error("\u6ca1\u627e\u5230\u5bf9\u5e94\u9884\u552e\u5355\uff01"));
            }
            List<GoodsSalesDetail> salesGoodsList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class,
                    "preSalesOrderDetailsBySalesId.query", new Object[]{preSalesId});
            if (CollectionUtils.isEmpty(salesGoodsList)) {
                return JSON.toJSONString(JsonResultFactory.error("\u9884\u552e\u5355\u5546\u54c1\u4fe1\u606f\u4e22\u5931\u3002"));
            }
            if ("OK".equals(preSalesOrder.getSalesFlag())) {
                return JSON.toJSONString(JsonResultFactory.error("\u9884\u552e\u5355\u5df2\u7ecf\u51fa\u5355\uff01"));
            }

            // 判断预售单是否已取消
            if ("CANCEL".equals(preSalesOrder.getSalesFlag())) {
                return JSON.toJSONString(JsonResultFactory.error("\u9884\u552e\u5355\u5df2\u7ecf\u53d6\u6d88\uff01"));
            }
            //订单未支付
            if (!"1".equals(preSalesOrder.getPayStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("\u9884\u552e\u5355\u672a\u652f\u4ed8\uff01"));
            }
            //当前的日期
            String date = Global.getCurDateTime();
            Map<String, Object> paramObject = new HashMap<>();
            // Stored value goes back to the member card only for a single "memberpay" refund. The
            // resulting card balances are kept in paramObject and saved with the pay record.
            if (!combinationPay && "memberpay".equals(payWay)) { //储值退货,返回储值卡余额
                //存在销售单号且有实退金额就要判断会员是否用过赠送
                long giftRefundMoney = 0L;
                // The gift part is looked up only when there is a sales number and a nonzero
                // realPay; otherwise it stays 0.
                if (!StringUtils.isNullOrEmpty(salesInfo.getSalesNo())) {
                    long realPay = salesInfo.getRealPay() == null ? 0L : salesInfo.getRealPay();
                    if (realPay != 0) {
                        giftRefundMoney = GoodsBaseUtils.getMemberGiftRefundBalance(salesInfo.getSalesNo(), realPay);
                    }
                }
                Map<String, Object> map = MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(), salesInfo.getRealPay(), "B", preSalesId, "memberpay", giftRefundMoney, preSalesId, salesInfo.getGuideId(), null);
                String result = map.get("result").toString();
                if (!result.equals("SUCCESS")) {
                    return JSON.toJSONString(JsonResultFactory.error(result));
                }
                paramObject.put("realBalance", map.get("realBalance"));
                paramObject.put("giftBalance", map.get("giftBalance"));
            }

            //保存销售单支付详情
            String payBusiType = "refund_" + preSalesOrder.getActivityType();
            Map<String, Object> salesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(conn, mySqlConn, salesInfo, preSalesId, combinationPay, payWay, payBusiType, "", "", "", "", JSON.toJSONString(paramObject), "");
            // An online refund only sets the refund status to "2". Stock, tickets, bargain logs
            // and super-member balance are left unchanged on this path.
            if (isOnlinePay) {
                //处理线上支付
                /*
            * 预售单当支付状态 payStatus=='1'时：
            * 1、未出单时，退款状态为“退款中”
            * 2、已出单或无需出单时，退货批准时退款状态要为“退款中”
            * */
                DataBaseHelper.update(mySqlConn, "preSalesOrder.update.refund", salesInfo.getRemarks(), "2"
                        , currentUser.getId(), preSalesId);
            } else {
                // 使用的优惠券列表
                List<String> useTicketIds = new ArrayList<>();
                // 需要回退的超级会员金额
                long superPriceTotal = 0L;

                for (GoodsSalesDetail goodsItem : salesGoodsList) {
                    //有使用券
                    if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                        useTicketIds.add(goodsItem.getTicketId());
                    }
                    // The whole sold quantity is treated as returned. Both the super-member total
                    // below and the bargain-log rollback read this value.
                    goodsItem.setSalesReturnNo(goodsItem.getSalesNumber());

                    //使用了超级会员价
                    if (null != goodsItem.getSuperSalesPrice()) {
                        // The return quantity is negated, so the total comes out negative.
                        // Example: price 1500 times -2 gives -3000.
                        superPriceTotal += goodsItem.getDealPrice() * (0 - goodsItem.getSalesReturnNo());
                    }
                }
                //如果是线下自提或者已交付的订单则退回提货单中的门店库存
                if (StringUtils.isNullOrEmpty(preSalesOrder.getSalesPickType()) || "4".equals(preSalesOrder.getSalesPickType())) {
                    List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
                    for (GoodsSalesDetail goodsItem : salesGoodsList) {
                        // Missing pick and deposit counts count as 0, so the subtraction below
                        // never unboxes a null.
                        if (null == goodsItem.getPickNumber()) {
                            goodsItem.setPickNumber(0L);
                        }
                        if (null == goodsItem.getDepositNumber()) {
                            goodsItem.setDepositNumber(0L);
                        }
                        // Only the part neither picked nor deposited goes back, sent as a negative
                        // quantity. Example: sold 5, picked 2, deposited 1 gives -2.
                        if ((goodsItem.getSalesNumber() - goodsItem.getPickNumber() - goodsItem.getDepositNumber()) > 0) {
                            PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                            infoRequest.setGoodsId(goodsItem.getGoodsId());
                            infoRequest.setSalesNumber(-(goodsItem.getSalesNumber() - goodsItem.getPickNumber() - goodsItem.getDepositNumber()));
                            goodsList.add(infoRequest);
                        }
                    }
                    if (CommonUtils.isNotEmptyForList(goodsList)) {
                        PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
                        stockRequest.setSalesType(preSalesOrder.getActivityType());
                        stockRequest.setShopId(preSalesOrder.getSalesdepartId());
                        stockRequest.setGoodsList(goodsList);
                        changeGoodsInvStock(stockRequest);
                    }
                }
                pickRefundAll(conn, mySqlConn, preSalesOrder, salesInfo.getGuideId(), "cancelRefund", null);
                if ("pre_activity".equals(preSalesOrder.getActivityType())) {
                    if (null == mySqlConn) {
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }
                    if (CommonUtils.isNotEmptyForList(useTicketIds)) {
                        Map<String, GoodsTicket> ticketInfoMap = new HashMap<>();
                        // The ids are quoted and comma-joined for the batch query. Example: A1 and
                        // B2 become 'A1','B2'.
                        String ticketIds = useTicketIds.stream().map(id -> "'".concat(id).concat("'")).collect(Collectors.joining(","));
                        List<GoodsTicket> goodsTicketList = GoodsTicketService.batchQueryTicketInfoById(mySqlConn, ticketIds);
                        if (CommonUtils.isNotEmptyForList(goodsTicketList)) {
                            for (GoodsTicket item : goodsTicketList) {
                                ticketInfoMap.put(item.getId(), item);
                            }
                            for (String ticketId : useTicketIds) {
                                GoodsTicket ticketInfo = ticketInfoMap.get(ticketId);
                                //存在且是会员本人的, 且是不可用或者已激活
                                if (null != ticketInfo && preSalesOrder.getMemberId().equals(ticketInfo.getMemberId())
                                        && ("02".equals(ticketInfo.getStatus())
                                        || ("04".equals(ticketInfo.getStatus())))) {
                                    //将优惠券状态置为可用
                                    GoodsTicketService.refundTicket(ticketId, mySqlConn);
                                    // 将优惠券状态置为可用
                                    ticketInfo.setStatus("01");
                                    YouZanGoodsTicketService.updateTicketStatusSynToYouZan(ticketInfo, preSalesOrder.getMemberId(), preSalesOrder.getId());
                                    GoodsTicketSynPrmUtils.addTicket(ticketId);
                                }
                            }
                        }
                    }

                    //处理议价日志
                    if ("true".equals(Global.getPosProperties("pos.discount.price", "false"))) {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        GoodsBaseUtils.rollbackGoodsDiscussPriceLog(conn, mySqlConn, preSalesOrder.getId(), preSalesOrder.getId(), salesGoodsList, date);
                    }

                    //超级会员退款
                    if (!isOnlinePay && !StringUtils.isNullOrEmpty(preSalesOrder.getSuperMemberId())) {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        String superError = MsSuperMemberUtil.AddSuperMemberBalanceByRefund(mySqlConn, preSalesOrder.getSuperInstanceId(), preSalesOrder.getMemberId(), superPriceTotal, preSalesOrder.getId(), "refund_activity");
                        if (!StringUtils.isNullOrEmpty(superError)) {
                            return JSON.toJSONString(JsonResultFactory.error(superError));
                        }
                    }
                    // 赠券的处理
                    List<GoodsTicket> goodsTickets = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "goodsTicket.queryBySendSalesId",
                            new Object[]{
                                    preSalesOrder.getId(),
                                    preSalesOrder.getMemberId(),
                                    "pre_promotion"
                            });
                    if (CommonUtils.isNotEmptyForList(goodsTickets)) {
                        //赠送的优惠券已使用
                        String join = goodsTickets.stream().filter(it->"02".equals(it.getStatus())).map(it->it.getNo()).collect(Collectors.joining(","));
                        if(!StringUtils.isNullOrEmpty(join)){
                            boolean cancelPreSale = Boolean.valueOf(Global.getPosProperties("pre.sale.given.ticket.used.after.cancel", "false"));
                            if(!cancelPreSale){
                                return JSON.toJSONString(JsonResultFactory.error("\u9000\u6b3e\u5931\u8d25\uff0c\u4fc3\u9500\u8d60\u9001\u7684\u4f18\u60e0\u5238\u5df2\u88ab\u4f7f\u7528\uff0c\u5238\u7801\uff1a"+join));
                            }
                        }
                        //使用中、未使用的赠券 置为无效券
                        join = goodsTickets.stream().filter(it->!"02".equals(it.getStatus())).filter(it->!"03".equals(it.getStatus())).map(it-> it.getId()).collect(Collectors.joining("','","'","'"));
                        if (!StringUtils.isNullOrEmpty(join)) {
                            String sql = DataBaseHelper.getSql("GoodsTicket.preRefund");
                            // The quoted id list is put in place of {0} in the named SQL text.
                            sql = sql.replace("{0}", join);
                            DataBaseHelper.update(mySqlConn, sql);
                        }
                    }

                }
                // An offline refund ends with refund status "3".
                DataBaseHelper.update(mySqlConn, "preSalesOrder.update.refund", salesInfo.getRemarks(), "3"
                        , currentUser.getId(), preSalesId);
            }
            // MySQL commits before H2. If the H2 commit fails, the MySQL changes stay in place and
            // only H2 is rolled back.
            if (null != mySqlConn) {
                mySqlConn.commit();

                // Tickets are pushed to the promotion side only after the MySQL commit, so no
                // ticket is sent for a refund that was rolled back.
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
            }
            if (null != conn) {
                conn.commit();
            }
            //只有主动联网支付的时候不通知
            if (!isOnlinePay) {
                // The cancel notice is sent only after both commits, and only for offline refunds.
                preOrderCancelNotice(preSalesId);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("paySeq", salesPayInfo.get("paySeqList"));
            map.put("paySeqWay", salesPayInfo.get("paySeqWay"));
            map.put("salesNo", preSalesId);
            map.put("salesDate", date);
            return JSON.toJSONString(JsonResultFactory.success("\u4fdd\u5b58\u9000\u6b3e\u6570\u636e\u6210\u529f\uff01", map));
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("\u4fdd\u5b58\u9000\u6b3e\u6570\u636e\u5931\u8d25\uff01", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("\u6570\u636e\u5e93\u56de\u6eda\u5931\u8d25\uff01", e1);
            }
            try {
                if (null != conn) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("\u6570\u636e\u5e93\u56de\u6eda\u5931\u8d25\uff01", e1);
            }
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        // This line is reached only through the catch block; every success and validation path
        // returns earlier.
        return JSON.toJSONString(JsonResultFactory.error("\u4fdd\u5b58\u9000\u6b3e\u6570\u636e\u5931\u8d25:" + errorMsg));
    }

}
