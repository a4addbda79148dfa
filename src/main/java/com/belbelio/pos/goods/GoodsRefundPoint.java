/*
 * Fills in the points to take back on each refund line, before the refund is submitted. The value
 * is written as a negated string into exField4 of the detail objects passed in, and nothing is
 * returned. Work is done only when system parameter use.pos.point.limit is "true" and the sale has
 * a member id. When the sale has an id, the original lines are loaded from H2, or from MySQL if H2
 * has none, and their exField4 is either copied whole ("FULL") or scaled by the returned quantity.
 * Without a sale id, points are recomputed from deal price, returned quantity and a rate. Every
 * exception is logged and swallowed.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsRefundPoint {
    /**
     * Static logger; it is used only to record exceptions raised by the calculation.
     */
    private static Logger LOG = LogManager.getLogger(GoodsRefundPoint.class);

    /**
     * 计算积分字段
     *
     * @param mysqlConn
     * @param h2sqlConn
     * @param refundsalesItemList
     * @param refundType          全部退积分还是部分退积分，FULL=全退,其他=按比例退
     */
    public static void calculateGoodsPoints4Refund(Connection mysqlConn,Connection h2sqlConn,List<GoodsSalesDetail>
            refundsalesItemList,GoodsSales salesInfo,String refundType) {
        try {
            // The default "false" keeps the calculation off unless the parameter is set, and the
            // comparison ignores case.
            String usePosPointLimitFlag = Global.getSystemParam("use.pos.point.limit", "false");
            if (!"true".equalsIgnoreCase(usePosPointLimitFlag)) {
                return;
            }

            //不是会员机退单没有原单号
            if(StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                return;
            }

            //会员机处理
            if(!StringUtils.isNullOrEmpty(salesInfo.getId())){
                // The local H2 store is queried first, and MySQL is asked only when H2 returns no
                // lines for this sale id.
                List<GoodsSalesDetail> orisalesItemList = DataBaseHelper.queryAll(h2sqlConn, GoodsSalesDetail.class, "goodsalesdetails.query", new Object[]{salesInfo.getId()});
                if (CommonUtils.isEmptyForList(orisalesItemList)) {
                    orisalesItemList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class, "goodsalesdetails.query", new Object[]{salesInfo.getId()});
                }
                // With no original lines in either store there is nothing to copy or scale, so
                // refund lines keep any exField4 they already had.
                if (CommonUtils.isEmptyForList(orisalesItemList)) {
                    return;
                }

                //FULL=全退
                if("FULL".equals(refundType)){
                    for (GoodsSalesDetail oriSalesDetail : orisalesItemList) {
                        for (GoodsSalesDetail detail : refundsalesItemList) {
                            // Refund lines are matched to original lines by detail id. A refund
                            // line with a null id throws here, the outer catch logs it, and any
                            // remaining lines stay unchanged.
                            if (detail.getId().equals(oriSalesDetail.getId())) {
                                if(!StringUtils.isNullOrEmpty(oriSalesDetail.getExField4())){
                                    //设置退单明细中对应的积分扣减额度
                                    detail.setExField4(new BigDecimal(oriSalesDetail.getExField4()).negate().toString());
                                }
                                // Each original line updates at most the first refund line
                                // carrying the same id.
                                break;
                            }
                        }
                    }
                    return;
                }
                //按比例退
                for (GoodsSalesDetail oriSalesDetail : orisalesItemList) {
                    // Original lines with no recorded deduction are skipped, so their refund lines
                    // keep their current exField4.
                    if(StringUtils.isNullOrEmpty(oriSalesDetail.getExField4())){
                        continue;
                    }
                    for (GoodsSalesDetail detail : refundsalesItemList) {
                        if (detail.getId().equals(oriSalesDetail.getId())) {
                            //退单明细中的积分扣减额度 = (积分扣减额度 * 退货数量) / 销售数量
                            BigDecimal decimal = new BigDecimal(oriSalesDetail.getExField4()).multiply(new BigDecimal(detail.getSalesReturnNo()))
                                    .divide(new BigDecimal(oriSalesDetail.getSalesNumber()),0, RoundingMode.HALF_UP);
                            //设置退单明细中对应的积分扣减额度
                            detail.setExField4(decimal.negate().toString());
                            break;
                        }
                    }
                }
                return;
            }

            //非会员机处理
            if(StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                return;
            }
            //获取积分计算比例，如果是0就不计算
            for (GoodsSalesDetail refundGoodsSales : refundsalesItemList) {
                // A rate that is not positive, or a deal price that is not positive, leaves that
                // line's exField4 unchanged.
                float rate = GoodsBaseUtils.calPoints(salesInfo.getMemberId(), refundGoodsSales.getGoodsId(), h2sqlConn, mysqlConn, salesInfo.getSuperMemberId());
                if (rate > 0 && refundGoodsSales.getDealPrice() > 0) {
                    //按成交价dealPrice计算
                    BigDecimal pointItem = new BigDecimal(refundGoodsSales.getDealPrice()).multiply(new BigDecimal(refundGoodsSales.getSalesReturnNo())).multiply(new BigDecimal(rate)).setScale(2, RoundingMode.HALF_UP);
                    //修改退单字段，方便提交时使用
                    refundGoodsSales.setExField4(pointItem.negate().toString());
                }
            }
        } catch (Exception e) {
            // The error is not rethrown, so lines already updated before the failure keep their
            // new values.
            LOG.error("计算积分异常", e);
        }
    }

}
