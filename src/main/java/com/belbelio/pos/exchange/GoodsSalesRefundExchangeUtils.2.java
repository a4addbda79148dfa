package com.belbelio.pos.exchange;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exchange.entity.GoodsSalesRefundExchange;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.entity.GoodsSalesDetailYbe;
import com.belbelio.pos.goods.entity.GoodsSalesYbeTask;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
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

}
