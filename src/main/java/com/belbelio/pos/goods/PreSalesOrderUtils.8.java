package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsTicket;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 预售单工具类
 */
public class PreSalesOrderUtils {

    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

    /**
     * 填充购物袋打印价格
     */
    private static void fillGwdPrintPrice(List<GoodsSalesDetail> salesDetailList) {
        User currentUser = (User) Global.getContext("currentUser");
        String gwdBarCode = Global.getPosProperties("pos.gwd.barcode", "");
        String[] gwdBarCodes = null;

        try {
            if (!StringUtils.isNullOrEmpty(gwdBarCode)) {
                gwdBarCodes = gwdBarCode.split(",");
            }

            for (int i = 0; i < salesDetailList.size(); i++) {
                // With no barcodes configured the list is left unchanged. Rows are still walked,
                // but each one is skipped.
                if (gwdBarCodes == null || gwdBarCodes.length <= 0) {
                    continue;
                }

                // 查找匹配的购物袋条码
                for (String code : gwdBarCodes) {
                    // The match is exact and case-sensitive. Configured codes are not trimmed, so
                    // a space after a comma stops that code from matching.
                    if (code.equals(salesDetailList.get(i).getBarCode())) {
                        GoodsBase base = GoodsBaseUtils.get(salesDetailList.get(i).getGoodsId());
                        if (base != null) {
                            // Only matching rows get a print price, taken from the goods sales
                            // price. If no goods record is found, the existing print price is
                            // kept.
                            salesDetailList.get(i).setPrintPrice(base.getSalesPrice());
                        }
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            // A lookup failure ends the loop. Rows already handled keep their new print price, and
            // later rows are left as they were.
            LOG.error("填充购物袋价格失败:" + e.getMessage());
        }
    }

    /**
     * 查询预售单赠送且状态为 02 的优惠券；参数 pre.sale.given.ticket.used.after.cancel 不为 true 且存在此类优惠券时返回失败
     *
     * @param salesInfoJson GoodsSales
     */
    public static String preSaleGivenTicketUsedAfterCancel(String salesInfoJson) {
        Connection mySqlConn = null;
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能结转销售单！"));
        }
        try {
            mySqlConn = DataBaseHelper.getMysqlConn();
            User currentUser = (User) Global.getContext("currentUser");
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (null == salesInfo) {
                return JSON.toJSONString(JsonResultFactory.error("参数缺失！"));
            }
            salesInfo.setSalesdepartId(currentUser.getOfficeId());
            String preSalesId = salesInfo.getId();
            if (StringUtils.isNullOrEmpty(preSalesId)) {
                return JSON.toJSONString(JsonResultFactory.error("预售单号不能为空！"));
            }
            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class, "preSalesOrder.selectOneForUpdate", new Object[]{preSalesId});
            if (null == preSalesOrder) {
                LOG.error("不存在预售单号：" + preSalesId);
                return JSON.toJSONString(JsonResultFactory.error("没找到对应预售单！"));
            }
            List<GoodsTicket> goodsTickets = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "goodsTicket.queryBySendSalesId",
                    new Object[]{preSalesOrder.getId(),preSalesOrder.getMemberId(), "pre_promotion"});
            Map<String, Object> map = new HashMap<String, Object>();
            // Only tickets with status "02" are counted or reported.
            goodsTickets = goodsTickets.stream().filter(it -> "02".equals(it.getStatus())).collect(Collectors.toList());
            StringJoiner joiner = new StringJoiner("\n");
            if (!CommonUtils.isNotEmptyForList(goodsTickets)) {
                // With no such tickets this returns success without a data map.
                return JSON.toJSONString(JsonResultFactory.success("保存退款数据成功"));
            }
            int deductionCount = 0;
            int discountCount = 0;
            BigDecimal ticketMoney = BigDecimal.ZERO;
            for (GoodsTicket item : goodsTickets) {
                // A ticket with a deduction use type counts only as a deduction. Otherwise mode
                // "4" counts as a discount, and any other mode adds its money.
                if (StringUtils.isNullOrEmpty(item.getDeductionTicketUseType())) {
                    if ("4".equals(item.getMoneyMode())) {
                        discountCount ++;
                    } else {
                        if (!StringUtils.isNullOrEmpty(item.getMoney())) {
                            ticketMoney = ticketMoney.add(new BigDecimal(item.getMoney()));
                        }
                    }
                } else {
                    deductionCount ++;
                }
                // Every counted ticket is listed, whatever its type.
                joiner.add("【" + item.getNo() + "】" + item.getName());
            }
            map.put("ticketsNum", goodsTickets.size());
            map.put("deductionCount", deductionCount);
            map.put("discountCount", discountCount);
            map.put("ticketNos", joiner.toString());//优惠券描述
            // The summed money is divided by the money scale and rounded half up to 2 places. For
            // example, 1050 with a scale of 100 gives 10.5.
            map.put("ticketsMoney", ticketMoney.divide(new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_HALF_UP).doubleValue());
            // 参数控制存在此类优惠券时是否允许
            boolean cancelPreSale = Boolean.valueOf(Global.getPosProperties("pre.sale.given.ticket.used.after.cancel", "false"));
            // The size check always holds here, because an empty list has already returned.
            if(!cancelPreSale && goodsTickets.size() > 0) { // 不允许且存在此类优惠券
                return JSON.toJSONString(JsonResultFactory.error("保存退款数据失败", map));
            }
            return JSON.toJSONString(JsonResultFactory.success("查询成功", map));
        } catch (Exception e) {
            LOG.error("保存退款数据失败！", e);
            return JSON.toJSONString(JsonResultFactory.error("保存退款数据失败！"));
        } finally {
            // This runs on every return after the network check, including the early error
            // returns.
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
    }
}
