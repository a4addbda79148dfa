package com.belbelio.pos.exchange;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exchange.entity.GoodsSalesRefundExchange;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsLoyaltyPointRecord;

import java.math.BigDecimal;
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

public class GoodsSalesRefundExchangeUtils {
    private static Logger LOG = LogManager.getLogger(GoodsSalesRefundExchangeUtils.class);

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
}
