/*
 * Writes ledger rows for external group-buying redemptions. save records a redemption, refund
 * records a row with the redemption's own sales type, and refundGoods and refundService record a
 * refund against the redemption found by the original sales number. All four build their arguments
 * through generateRecordData, which stamps the current user from the global context and one
 * timestamp. The refund paths act only for the two group-buying pay ways, and they also store the
 * refund guide on the redemption when one is given. Every statement runs on the caller's
 * connection, and nothing here commits.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.login.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GrpExtProdExchangeRecordUtils {

    private static Logger LOG = LogManager.getLogger(GrpExtProdExchangeRecordUtils.class);

    public static void save(Connection mysqlConn, GrpExtProdExchange exchange) throws SQLException {
        // Due pay and real pay are both the redemption's ext real pay amount, and the bill is the
        // redemption's own bill ID.
        List<Object> salesArgsList = generateRecordData(exchange, exchange.getBillId(), "1",
                exchange.getExtRealPayAmount(), exchange.getExtRealPayAmount());
        // 执行插入操作
        DataBaseHelper.save(mysqlConn, "grpExtProdExchangeRecord.insert", salesArgsList.toArray());
    }


    public static void refund(Connection mysqlConn, GrpExtProdExchange exchange, String billId, long duePay, long realPay) throws SQLException {
        List<Object> salesArgsList = generateRecordData(exchange, billId, exchange.getSalesType(),
                duePay, realPay);
        // 执行插入操作
        DataBaseHelper.save(mysqlConn, "grpExtProdExchangeRecord.insert", salesArgsList.toArray());
    }


    /**
     * Returns without writing for any other pay way. It also returns, after logging, when no
     * redemption matches salesInfo's sales number.
     */
    public static void refundGoods(Connection mysqlConn, GoodsSales salesInfo, String refundSalesId, String payWay) throws SQLException {
        if (!PlatformTypeEnum.DOU_GROUP.getPayWay().equals(payWay)
                && !PlatformTypeEnum.MEI_TUAN_GROUP.getPayWay().equals(payWay)) {
            return;
        }

        GrpExtProdExchange exchange = DataBaseHelper.queryOne(mysqlConn, GrpExtProdExchange.class,
                "grpExtProdExchange.queryByBillId", new Object[]{salesInfo.getSalesNo()});
        if (exchange == null) {
            LOG.error("未找到对应的核销记录，核销ID：{}, 退货单：{}", salesInfo.getSalesNo(), refundSalesId);
            return;
        }

        // 设置退款导购
        exchange.setRefundGuideId(salesInfo.getGuideId());

        // The guide is set on the in-memory redemption first, so generateRecordData writes it into
        // the refund-guide column even when it is empty.
        List<Object> salesArgsList = generateRecordData(exchange, refundSalesId, "3",
                salesInfo.getDuePay(), salesInfo.getRealPay());
        // 执行插入操作
        DataBaseHelper.save(mysqlConn, "grpExtProdExchangeRecord.insert", salesArgsList.toArray());

        // The stored redemption's refund guide is updated only for a non-empty guide, stamped with
        // the current user and time.
        if (StringUtils.isNotEmpty(salesInfo.getGuideId())) {
            // 更新核销导购
            User user = (User) Global.getContext("currentUser");
            DataBaseHelper.update(mysqlConn, "grpExtExchange.update.refundGuideId",
                    salesInfo.getGuideId(), user.getId(), Global.getCurDateTime(), exchange.getId());
        }
    }

    /**
     * Same flow as refundGoods, except that the amounts, guide and original sales number are
     * passed in directly instead of being read from a GoodsSales.
     */
    public static void refundService(Connection mysqlConn, String oriSalesNo, String refundServiceNo, long duePay,
                                     long realPay, String payWay, String guideId) throws SQLException {
        if (!PlatformTypeEnum.DOU_GROUP.getPayWay().equals(payWay)
                && !PlatformTypeEnum.MEI_TUAN_GROUP.getPayWay().equals(payWay)) {
            return;
        }

        GrpExtProdExchange exchange = DataBaseHelper.queryOne(mysqlConn, GrpExtProdExchange.class,
                "grpExtProdExchange.queryByBillId", new Object[]{oriSalesNo});
        if (exchange == null) {
            LOG.error("未找到对应的核销记录，核销ID：{}, 退货单：{}", oriSalesNo, refundServiceNo);
            return;
        }

        // 设置退款导购
        exchange.setRefundGuideId(guideId);

        List<Object> salesArgsList = generateRecordData(exchange, refundServiceNo, "3", duePay, realPay);
        // 执行插入操作
        DataBaseHelper.save(mysqlConn, "grpExtProdExchangeRecord.insert", salesArgsList.toArray());

        if (StringUtils.isNotEmpty(guideId)) {
            // 更新核销导购
            User user = (User) Global.getContext("currentUser");
            DataBaseHelper.update(mysqlConn, "grpExtExchange.update.refundGuideId",
                    guideId, user.getId(), Global.getCurDateTime(), exchange.getId());
        }
    }

    /**
     * The list order must match the parameter order of the insert statement; adding or moving an
     * element shifts every later column. A current user must be present in the global context. A
     * refund from refundGoods yields: sequence, redemption ID, refund sales ID, "3", entity type,
     * due, real, user, now, user, now, null, member, source code, source name, user office,
     * exField1, guide.
     */
    private static List<Object> generateRecordData(GrpExtProdExchange exchange, String billId,
                                                   String salesType, long duePay, long realPay) {
        // One timestamp serves as both the creation time and the update time, so the two always
        // match.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern(DateUtils.DATA_TIME_PATTERN));
        User user = (User) Global.getContext("currentUser");

        List<Object> salesArgsList = new ArrayList<>();
        //0 流水号
        String paySeq = "ER" + SnowIdUtils.uniqueLong();
        salesArgsList.add(paySeq);
        //1 核销ID
        salesArgsList.add(exchange.getId());
        //2 销售Id
        salesArgsList.add(billId);
        //3 销售类型：1核销，3退款
        salesArgsList.add(salesType);
        //4 交易类型：1商品，2服务，3次卡，4礼品卡，5礼品券
        salesArgsList.add(exchange.getEntityType());
        //5 应付金额(1、核销：渠道侧实核销金额 2、退款：退款案商品原价或退次卡折后金额)
        salesArgsList.add(duePay);
        //6 实付金额(1、核销：渠道侧实核销金额 2、退款：退款案商品原价或退次卡折后金额)
        salesArgsList.add(realPay);
        //7 操作员
        salesArgsList.add(user.getId());
        //8 创建时间
        salesArgsList.add(now);
        //9 更新人
        salesArgsList.add(user.getId());
        //10 更新时间
        salesArgsList.add(now);
        //11 删除标记
        salesArgsList.add(null);
        //12 会员ID
        salesArgsList.add(exchange.getMemberId());
        //13 接入来源code
        salesArgsList.add(exchange.getExchangeSourceCode());
        //14 接入来源名称
        salesArgsList.add(exchange.getExchangeSourceName());
        //15 消费门店ID
        salesArgsList.add(user.getOfficeId());
        //16 扩展字段(储值卡)
        salesArgsList.add(exchange.getExField1());
        //17 退款导购ID
        salesArgsList.add(exchange.getRefundGuideId());
        return salesArgsList;
    }

}
