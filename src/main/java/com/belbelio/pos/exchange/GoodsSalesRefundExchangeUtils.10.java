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
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Cancels a settled refund/exchange by removing the local exchange record and both bills it
 * produced, then the related remote records. Nothing is committed until every step has run.
 */
public class GoodsSalesRefundExchangeUtils {
    private static Logger LOG = LogManager.getLogger(GoodsSalesRefundExchangeUtils.class);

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

}
