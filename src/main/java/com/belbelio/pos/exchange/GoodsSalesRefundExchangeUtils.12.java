package com.belbelio.pos.exchange;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.deposit.GoodsSalesDepositPick;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesRefundExchangeUtils {
    private static Logger LOG = LogManager.getLogger(GoodsSalesRefundExchangeUtils.class);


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
