/*
 * Spreads the amounts on GoodsSalesPromotionDetail rows over sale lines and rewrites each
 * GoodsSalesDetail's per-unit dealPrice in place. oldGoodsShareMoney reads each promoted line's
 * GoodsSalesPromotion through the given connection. newGoodsShareMoney drops negative-price lines,
 * puts lines marked "1" last and passes each line to calcGoodsSalesPromotionDetail. For lines not
 * marked "1", that helper first has calcGoodsShare set goodsShareRatioMoney on gift rows, then
 * stores the gift amounts in a map keyed by shareDetailId, which newGoodsShareMoney adds back to
 * the matching line. Both paths change the lists and row objects they receive, and unit prices use
 * long division, so remainders are truncated.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsShareUtils {
    private static Logger LOG = LogManager.getLogger(GoodsShareUtils.class);

    // 老版的分摊 缺陷：不支持退货单分摊
    public static void oldGoodsShareMoney(Connection mysqlConn, GoodsSales goodsSales, List<GoodsSalesDetail> goodsSalesDetailList, List<GoodsSalesPromotionDetail> goodsSalesPromotionDetailList) throws SQLException {
        // Nothing changes without promotion rows; otherwise every sale line is visited once and
        // its dealPrice is rewritten, and an SQLException from the lookup goes to the caller.
        if (null != goodsSalesPromotionDetailList && !goodsSalesPromotionDetailList.isEmpty()) {
            Iterator<GoodsSalesDetail> goodsSalesDetails = goodsSalesDetailList.iterator();
            while (goodsSalesDetails.hasNext()) {
                GoodsSalesDetail goodsSalesDetailItem = goodsSalesDetails.next();
                if (goodsSalesDetailItem.getDealPrice() < 0) {
                    // The line is removed from the caller's list through the iterator, which keeps
                    // the iteration valid; its dealPrice is still negative, so it falls to the
                    // else branch below.
                    goodsSalesDetails.remove();
                }
                if (!StringUtils.isNullOrEmpty(goodsSalesDetailItem.getIspromotion()) && goodsSalesDetailItem.getDealPrice() >= 0) {
                    // Promotion records are looked up by sale number and line id through the given
                    // connection, and only the first result is used.
                    List<GoodsSalesPromotion> goodsSalesPromotionList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPromotion.class, "goodsSalesPromotionBySalesId.query", new Object[]{goodsSales.getSalesNo(), goodsSalesDetailItem.getId()});
                    if (null != goodsSalesPromotionList && !goodsSalesPromotionList.isEmpty()) {
                        GoodsSalesPromotion base = goodsSalesPromotionList.get(0);
                        if ("0".equals(base.getGiftShareType())) {
                            Long giftDisMoney = 0L;
                            Iterator<GoodsSalesPromotionDetail> avshare = goodsSalesPromotionDetailList.iterator();

                            // The outer loop runs once because of the break after it; the inner
                            // loop stops at the first giftAvShare row that matches both this line
                            // and the promotion.
                            while (true) {
                                while (avshare.hasNext()) {
                                    GoodsSalesPromotionDetail promDetail = avshare.next();
                                    if ("giftAvShare".equals(promDetail.getType()) && goodsSalesDetailItem.getId().equals(promDetail.getSalesDetailId()) && base.getPromotionId().equals(promDetail.getPromotionId())) {
                                        giftDisMoney = promDetail.getShareMoney();
                                        break;
                                    }
                                }

                                if (giftDisMoney != 0) {
                                    // Starts from salesPrice, so any earlier discount on dealPrice
                                    // is replaced; integer division drops the remainder:
                                    // salesPrice 1000, giftDisMoney 250, salesNumber 2 gives 1000
                                    // - 125 = 875.
                                    Long dealPrice = goodsSalesDetailItem.getSalesPrice() - giftDisMoney / goodsSalesDetailItem.getSalesNumber();
                                    goodsSalesDetailItem.setDealPrice(dealPrice);
                                }
                                break;
                            }
                        } else {
                            // With neither ratio set, the ratio becomes 1, and the next branch
                            // then leaves dealPrice unchanged, because salesPrice - (salesPrice -
                            // dealPrice) = dealPrice.
                            if (null == base.getGiftShareRatio() && null == base.getGoodsShareRatio()) {
                                base.setGiftShareRatio(BigDecimal.ONE);
                            }
                            if (null != base.getGiftShareRatio() && base.getGiftShareRatio().compareTo(BigDecimal.ZERO) > 0) {
                                Long disMoney = goodsSalesDetailItem.getSalesPrice() - goodsSalesDetailItem.getDealPrice();
                                BigDecimal giftShareMoney = (new BigDecimal(disMoney)).multiply(base.getGiftShareRatio());
                                // The line keeps only ratio times its
                                // discount: salesPrice 1000, dealPrice 800, ratio 0.5 gives 900. A
                                // negative ratio leaves dealPrice as it is.
                                Long dealPrice = goodsSalesDetailItem.getSalesPrice() - giftShareMoney.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
                                goodsSalesDetailItem.setDealPrice(dealPrice);
                            } else if (null != base.getGiftShareRatio() && base.getGiftShareRatio().compareTo(BigDecimal.ZERO) == 0) {
                                // A zero ratio takes away the line's discount and restores the
                                // full salesPrice.
                                goodsSalesDetailItem.setDealPrice(goodsSalesDetailItem.getSalesPrice());
                            }
                        }
                    }

                    Long shareMoney = 0L;
                    Iterator<GoodsSalesPromotionDetail> promotionDetails = goodsSalesPromotionDetailList.iterator();

                    while (promotionDetails.hasNext()) {
                        GoodsSalesPromotionDetail promotionDetail = promotionDetails.next();
                        if (goodsSalesDetailItem.getId().equals(promotionDetail.getSalesDetailId()) && "ticket".equals(promotionDetail.getType())) {
                            shareMoney = shareMoney + Math.abs(promotionDetail.getShareMoney());
                        }
                    }

                    // Takes the ticket total off the line's whole amount and divides back to a
                    // unit price, truncating: dealPrice 900, salesNumber 3, ticket 100 gives (2700
                    // - 100) / 3 = 866. A salesNumber of 0 throws ArithmeticException.
                    Long dealPrice = (goodsSalesDetailItem.getDealPrice() * goodsSalesDetailItem.getSalesNumber() - shareMoney) / goodsSalesDetailItem.getSalesNumber();
                    goodsSalesDetailItem.setDealPrice(dealPrice);
                } else {
                    Long shareMoney = 0L;
                    Iterator<GoodsSalesPromotionDetail> promotionDetails = goodsSalesPromotionDetailList.iterator();

                    while (promotionDetails.hasNext()) {
                        GoodsSalesPromotionDetail promotionDetail = promotionDetails.next();
                        if (goodsSalesDetailItem.getId().equals(promotionDetail.getSalesDetailId())) {
                            // Ticket and prom rows count by absolute value, while the gift rows
                            // below count with their stored sign.
                            if ("ticket".equals(promotionDetail.getType()) || "prom".equals(promotionDetail.getType())) {
                                shareMoney = shareMoney + Math.abs(promotionDetail.getShareMoney());
                            }

                            if ("giftAvShare".equals(promotionDetail.getType()) && "0".equals(promotionDetail.getGiftShareType())) {
                                Long goodsShareMoney = promotionDetail.getShareMoney();
                                shareMoney = shareMoney + goodsShareMoney;
                            } else if ("gift".equals(promotionDetail.getType()) && null != promotionDetail.getGoodsShareRatio()) {
                                // A gift row counts only its goodsShareRatio part, rounded half
                                // up: 333 at ratio 0.5 is 166.5, which becomes 167.
                                BigDecimal goodsShareMoney = (new BigDecimal(promotionDetail.getShareMoney())).multiply(promotionDetail.getGoodsShareRatio());
                                shareMoney = shareMoney + goodsShareMoney.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
                            }
                        }
                    }

                    Long dealPrice = (goodsSalesDetailItem.getDealPrice() * goodsSalesDetailItem.getSalesNumber() - shareMoney) / goodsSalesDetailItem.getSalesNumber();
                    goodsSalesDetailItem.setDealPrice(dealPrice);
                }
            }
        }

    }

    // 新版本的分摊
    public static void newGoodsShareMoney(List<GoodsSalesDetail> goodsSalesDetailList, List<GoodsSalesPromotionDetail> goodsSalesPromotionDetailList) {
        // Both lists stay untouched when CommonUtils reports either one empty.
        if (CommonUtils.isEmptyForList(goodsSalesDetailList) || CommonUtils.isEmptyForList(goodsSalesPromotionDetailList)) {
            return;
        }

        // 先把退货的商品销售去掉，这里的分摊只分摊正常销售的
        goodsSalesDetailList.removeIf(it -> {
            // removeIf edits the caller's list itself, so the caller no longer sees these lines,
            // even when the method returns early just below.
            if (it.getDealPrice() < 0) {
                return true;
            }
            return false;
        });
        if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
            return;
        }
        // 普通促销("1")的商品排到最后计算
        goodsSalesDetailList.sort((o1, o2) -> {
            // Boolean.compare puts false before true, so lines whose ispromotion is "1" come last;
            // the lines before them can fill giftShareSurplusMoney before those lines read it.
            return Boolean.compare("1".equals(o1.getIspromotion()), "1".equals(o2.getIspromotion()));
        });
        // 记录赠品承担券分摊出问题的商品 之后需要在主商品 扣掉 价格
        Map<String, Long> giftShareSurplusMoney = new HashMap<>();
        // After its own calculation, a line with any ispromotion value reads the amount stored
        // under its id by earlier lines and adds it back. Lines with no ispromotion keep the price
        // calcGoodsSalesPromotionDetail gave them.
        for (GoodsSalesDetail detail : goodsSalesDetailList) {
            calcGoodsSalesPromotionDetail(goodsSalesPromotionDetailList, giftShareSurplusMoney, detail);
            if (!StringUtils.isNullOrEmpty(detail.getIspromotion())) {
                if (detail.getDealPrice() < 0) {
                    LOG.error("赠品承担券、立减分摊之后，为负数了：" + detail.getDealPrice());
                }
                Long giftMoney = giftShareSurplusMoney.get(detail.getId());
                // 折扣前金额-折扣后金额
                giftMoney = (detail.getSalesPrice() - detail.getDealPrice()) * detail.getSalesNumber() - Optional.ofNullable(giftMoney).orElse(0L);
                // The net effect is (dealPrice * salesNumber + recorded) / salesNumber: salesPrice
                // 1000, dealPrice 800, salesNumber 2, recorded 100 gives giftMoney 400 - 100 = 300
                // and dealPrice (2000 - 300) / 2 = 850.
                long dealPrice = (detail.getSalesPrice() * detail.getSalesNumber() - giftMoney) / detail.getSalesNumber();
                detail.setDealPrice(dealPrice);
            }
        }
    }

    /**
     * Uses only the rows whose salesDetailId equals the line's id; a line with no such rows keeps
     * its dealPrice. The map gains the gift amounts under each row's shareDetailId.
     */
    private static void calcGoodsSalesPromotionDetail(List<GoodsSalesPromotionDetail> goodsSalesPromotionDetailList, Map<String, Long> giftShareSurplusMoney, GoodsSalesDetail detail) {
        List<GoodsSalesPromotionDetail> promotionDetailList = goodsSalesPromotionDetailList.stream().filter(it -> it.getSalesDetailId().equals(detail.getId())).collect(Collectors.toList());
        if (CommonUtils.isEmptyForList(promotionDetailList)) {
            return;
        }
        if ("1".equals(detail.getIspromotion())) { // 普通促销，没有赠品分摊，这里不需要考虑承担比例了
            List<String> typeList = Arrays.asList("ticket", "prom");
            // For a "1" line only ticket and prom rows count, by absolute value; any gift rows on
            // it are ignored.
            Long promAndTicketShareMoney = promotionDetailList.stream().filter(it -> typeList.contains(it.getType())).map(it -> Math.abs(it.getShareMoney())).reduce(Long::sum).orElse(0L);
            Long dealPrice = (detail.getDealPrice() * detail.getSalesNumber() - promAndTicketShareMoney) / detail.getSalesNumber();
            detail.setDealPrice(dealPrice);
            return;
        }
        // 非普通促销的，需要考虑 券折扣、立减和 赠品承担券
        // 分摊 计算的时候，先按照 总的计算，赠品的暂时按照承担比例：100% 去计算
        calcGoodsShare(promotionDetailList);

        // By this point calcGoodsShare has set goodsShareRatioMoney on each of this line's rows
        // and set goodsShareRatio to 1 on giftAvShare rows; the loop reads those values.
        Long shareMoney = 0L;
        for (GoodsSalesPromotionDetail promotionDetail : promotionDetailList) {
            if ("ticket".equals(promotionDetail.getType()) || "prom".equals(promotionDetail.getType())) {
                shareMoney = shareMoney + Math.abs(promotionDetail.getShareMoney());
            }

            // 1. 至多累计实际承担比例（实际用券金额） ：按照赠品总应承担的券额*实际承担比例进行计算
            // 赠品承担券
            boolean isAvShare = "giftAvShare".equals(promotionDetail.getType()) && "0".equals(promotionDetail.getGiftShareType());
            // A gift row counts only with giftShareType "1" and a positive goodsShareRatio; a
            // giftAvShare row needs giftShareType "0".
            boolean isGiftShare = "gift".equals(promotionDetail.getType()) && (null != promotionDetail.getGoodsShareRatio() && "1".equals(promotionDetail.getGiftShareType()) && promotionDetail.getGoodsShareRatio().compareTo(BigDecimal.ZERO) > 0);
            if (isAvShare || isGiftShare) {
                Long money = Optional.ofNullable(promotionDetail.getGoodsShareRatioMoney()).orElse(0L);

                // 促销的的分摊规则里面的累计规则可以配置赠品承担券 的累计规则 ，账务没用的，可以不用分摊到商品里面 否则实际销售金额会和实付金额对不上
                if (!StringUtils.isNullOrEmpty(promotionDetail.getPromotionId())) {
                    // Each qualifying row with a promotionId opens its own local H2 connection
                    // here; if the lookup fails it returns null and the amount is kept.
                    GoodsPromotionBase promotionBase = getPromotionBaseById(promotionDetail.getPromotionId());
                    if (promotionBase != null) {
                        if ("2".equals(promotionBase.getGiftShareAccMode())) { // 不累计赠品承担券费用
                            money = 0L;
                        }
                    }
                }
                shareMoney = shareMoney + money;
                // Rows on this line or other lines that share one shareDetailId add up in the map;
                // a zeroed amount adds nothing.
                money = money + Optional.ofNullable(giftShareSurplusMoney.get(promotionDetail.getShareDetailId())).orElse(0L);
                giftShareSurplusMoney.put(promotionDetail.getShareDetailId(), money);
            }
        }
        // The same per-unit truncation as in oldGoodsShareMoney; a salesNumber of 0 throws
        // ArithmeticException.
        Long dealPrice = (detail.getDealPrice() * detail.getSalesNumber() - shareMoney) / detail.getSalesNumber();
        detail.setDealPrice(dealPrice);
    }

    // 按照承担比例重新算出 赠品承担的金额
    private static void calcGoodsShare(List<GoodsSalesPromotionDetail> goodsSalesPromotionDetailList) {
        // 分摊 需要 按照 承担比例计算
        if (CommonUtils.isEmptyForList(goodsSalesPromotionDetailList)) {
            return;
        }
        // Every row starts with goodsShareRatioMoney equal to its shareMoney, and that value stays
        // if either early return below is taken.
        goodsSalesPromotionDetailList.forEach(it -> it.setGoodsShareRatioMoney(it.getShareMoney()));
        // 这里是非普通促销，有商品 赠品、赠品承担券、立减，券折扣费用，已经没有book券
        // 商品总金额
        List<String> typeList = Arrays.asList("ticket", "prom");
        // Only the first row's own dealPrice and salesNumber are read to get the amount the line
        // can bear.
        Long totalDealPrice = goodsSalesPromotionDetailList.stream().map(it -> it.getDealPrice() * it.getSalesNumber()).findFirst().orElse(null);
        if (null == totalDealPrice) {
            return;
        }
        // 券折扣
        Long promAndTicketShareMoney = goodsSalesPromotionDetailList.stream().filter(it -> typeList.contains(it.getType())).map(it -> Math.abs(it.getShareMoney())).reduce(Long::sum).orElse(0L);
        // 商品可分摊额
        AtomicLong surplusDealPrice = new AtomicLong((totalDealPrice - promAndTicketShareMoney));
        // 各个 相长金额
        BigDecimal totalGiftShareMoney = filterGoodsSalesPromotionDetailList(goodsSalesPromotionDetailList).map(it -> new BigDecimal(Math.abs(it.getShareMoney())).multiply(it.getGoodsShareRatio())).reduce(BigDecimal::add).orElse(null);
        // A null means there is no gift or giftAvShare row with a shareMoney and a non-zero ratio,
        // so all rows keep their raw shareMoney.
        if (null == totalGiftShareMoney) {
            return;
        }

        // 最后一个 用 减法算出来
        AtomicInteger index = new AtomicInteger(0);
        // The filtered stream is built again for each use; the list does not change between calls,
        // so this count and the forEach order below match.
        long count = filterGoodsSalesPromotionDetailList(goodsSalesPromotionDetailList).count();
        // 所有分摊过后的总的 金额
        AtomicLong clacShareMoney = new AtomicLong(0L);
        // Atomic holders serve as mutable counters because the lambda can capture only effectively
        // final locals.
        filterGoodsSalesPromotionDetailList(goodsSalesPromotionDetailList).forEach(it -> {
            // surplusDealPrice never changes in the loop, so every row gets the same result here:
            // either all rows take their plain ratio share or all are spread over the amount left.
            // Example at ratio 1: gift rows 300 and 200 with 1000 left keep 300 and 200; an equal
            // total goes to the spreading branch.
            if (totalGiftShareMoney.longValue() < surplusDealPrice.get()) { // 当总比例申请的金额换算成 赠品申请的金额 小于 可以分摊的商品额的时候 无须
                Long goodsShareMoney = new BigDecimal(it.getShareMoney()).multiply(it.getGoodsShareRatio()).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
                it.setGoodsShareRatioMoney(goodsShareMoney);
                return;
            }
            // Rows are sorted by shareMoney ascending, so the largest comes last and takes what
            // the rounded-down shares before it left; this keeps the sum equal to
            // surplusDealPrice. The index only advances in this branch.
            if (index.getAndAdd(1) >= count - 1) { // 最后一个 算法 先从 商品可分摊额 里面 扣除 赠品已经分摊的 金额
                it.setGoodsShareRatioMoney(surplusDealPrice.get() - clacShareMoney.get());
                return;
            }
            // Floored, then cut to a multiple of 100. For example: rows
            // 500 and 1000, 1000 left to spread; the first row gets 500 * 1000 / 1500 = 333, then
            // 300, and the last gets 700.
            long goodsShareRatioMoney =
                    new BigDecimal(it.getShareMoney())
                            .multiply(it.getGoodsShareRatio())
                            .multiply(new BigDecimal(surplusDealPrice.get()))
                            .divide(totalGiftShareMoney, 0, BigDecimal.ROUND_FLOOR)
                            .divide(new BigDecimal(100), 0, BigDecimal.ROUND_FLOOR)
                            .multiply(new BigDecimal(100))
                            .longValue();
            clacShareMoney.addAndGet(goodsShareRatioMoney);
            it.setGoodsShareRatioMoney(goodsShareRatioMoney);
        });
    }

    /**
     * Before building the stream it sets goodsShareRatio to 1 on each giftAvShare row, and that
     * change stays on the row objects. The stream keeps gift and giftAvShare rows (type matched
     * ignoring case) that have a shareMoney and a non-zero ratio, ordered by shareMoney ascending.
     * The stream is lazy, so it reads the list only when a terminal operation runs.
     */
    private static Stream<GoodsSalesPromotionDetail> filterGoodsSalesPromotionDetailList(List<GoodsSalesPromotionDetail> goodsSalesPromotionDetailList) {
        for (GoodsSalesPromotionDetail item : goodsSalesPromotionDetailList) {
            if ("giftAvShare".equalsIgnoreCase(item.getType())) { // 赠品承担券，按照金额分摊处理
                item.setGoodsShareRatio(BigDecimal.valueOf(1)); // 100%
            }
        }
        // 券折扣和立减 是100%承担的,过滤出 赠品 和 赠品承担券
        return goodsSalesPromotionDetailList.stream().
                filter(it -> null != it.getShareMoney()).
                filter(it -> "gift".equalsIgnoreCase(it.getType()) || "giftAvShare".equalsIgnoreCase(it.getType()) ).
                filter(it -> null != it.getGoodsShareRatio())
                .filter(it -> it.getGoodsShareRatio().compareTo(BigDecimal.ZERO) != 0).
                sorted(Comparator.comparing(GoodsSalesPromotionDetail::getShareMoney));

    }

    /**
     * Opens a local H2 connection, reads one GoodsPromotionBase by id and closes the connection in
     * finally; any exception is logged and gives null.
     */
    private static GoodsPromotionBase getPromotionBaseById(String promId) {
        Connection conn = null;
        GoodsPromotionBase base = null;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            base = DataBaseHelper.queryOne(conn, GoodsPromotionBase.class, "promotionBase.queryById", new Object[]{promId});
        } catch (Exception e) {
            LOG.error("查询促销信息失败id=" + promId + ",", e);
        } finally {
            try {
                // DbUtils.close skips a null connection, so a failed open needs no separate check.
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return base;
    }
}
