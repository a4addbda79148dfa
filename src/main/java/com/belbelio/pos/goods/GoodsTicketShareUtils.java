/*
 * Spreads each single-item coupon's value across the sales lines it covers, in proportion to each
 * line's remaining payable amount, and returns how much each coupon took from each line. Coupons
 * run one after another against the same line objects, so a later coupon sees the payable amounts
 * that earlier coupons already reduced. Any share that would push a line below its floor is
 * carried into further rounds over the lines that still have room. A coupon that cannot be fully
 * placed throws and aborts the whole call.
 */
package com.belbelio.pos.goods;

import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.promotion.GoodsTicket;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 优惠券分摊工具类（单品优惠券）
 */
public class GoodsTicketShareUtils {

    private static Logger LOG = LogManager.getLogger(GoodsTicketShareUtils.class);

    /**
     * 优惠后最小售卖价格（定死）
     */
    private final static long MIN_PAY_AMOUNT = 0L;

    /**
     * One coupon-to-line allocation; the returned map holds these keyed by ticket ID and line ID
     * joined with "_".
     */
    static class ApportionRecord {
        String ticketId;
        String detailId;
        long apportionAmount;

        public ApportionRecord(String ticketId, String detailId, long apportionAmount) {
            this.ticketId = ticketId;
            this.detailId = detailId;
            this.apportionAmount = apportionAmount;
        }

        @Override
        public String toString() {
            return String.format("明细 -> 券[%s] 分摊给 商品[%s]: %d", ticketId, detailId, apportionAmount);
        }
    }

    /**
     * 执行带有兜底校验的动态多券分摊
     */
    public static Map<String, ApportionRecord> executeStrictApportion(
            Map<String, GoodsSalesDetail> detailMap,
            List<GoodsTicket> ticketList) {

        // 初始化数据
        detailMap.forEach((k, v) -> {
            // Payable starts as dealPrice times salesReturnNo, with nulls read as 0. The floor is
            // MIN_PAY_AMOUNT times the same quantity, which is 0 while the constant is 0. Both
            // values overwrite whatever the line held before.
            v.setPayableAmount(Optional.ofNullable(v.getDealPrice()).orElse(0L) * Optional.ofNullable(v.getSalesReturnNo()).orElse(0L));
            // 定义最小实付底线，预防手工改数发生负数
            v.setLineMinPayAmount(MIN_PAY_AMOUNT * Optional.ofNullable(v.getSalesReturnNo()).orElse(0L));
        });

        List<ApportionRecord> finalRecords = new ArrayList<>();

        // 优惠券优先分摊给使用商品少的商品优惠券
        ticketList.sort(Comparator.comparingInt(c -> c.getShareGoodsDetailIdList().size()));

        // ticketList was reordered in place, in ascending order of applicable-line count, so
        // coupons limited to fewer lines claim their room first.
        for (GoodsTicket ticket : ticketList) {
            LOG.error(">>> 开始分摊【{}】面额: {}", ticket.getId(), ticket.getRecycleValue());

            long unallocatedAmount = ticket.getRecycleValue();
            // 记录当前优惠券在本单中实际分摊到各商品的账本
            Map<String, Long> currentCouponRecordMap = new HashMap<>();

            // 初始化本轮参与分摊的有效商品池
            List<GoodsSalesDetail> activePool = new ArrayList<>();
            // The pool leaves out lines missing from detailMap and lines with no room left,
            // including lines drained by earlier coupons; since the floor is 0, every pooled line
            // has a positive payable, so sumPayable is never 0.
            for (String pid : ticket.getShareGoodsDetailIdList()) {
                GoodsSalesDetail d = detailMap.get(pid);
                // 确保商品存在且有优惠空间（当前应付 > 兜底限制）
                if (d != null && d.getPayableAmount() > d.getLineMinPayAmount()) {
                    activePool.add(d);
                }
            }

            // 循环分摊
            while (unallocatedAmount > 0 && !activePool.isEmpty()) {
                // 计算当前活跃商品的总应付
                long sumPayable = 0L;
                for (GoodsSalesDetail p : activePool) sumPayable += p.getPayableAmount();

                long currentRoundAllocated = 0L;
                long nextRoundOverflow = 0L;
                int poolSize = activePool.size();

                for (int i = 0; i < poolSize; i++) {
                    GoodsSalesDetail detail = activePool.get(i);
                    long lineDiscount;

                    // Example: a coupon of 400 over lines with payable 300 then 50 (sum 350). Line
                    // one gets 400*300/350 = 342, which is capped to 300 with 42 overflow. The
                    // last line gets 400-342 = 58, because the running total counts the uncapped
                    // 342; this is capped to 50 with 8 overflow. The next round carries 50, but
                    // both lines are at 0, so the pool empties and the coupon throws.
                    if (i == poolSize - 1) {
                        // 最后一件商品，承接尾差
                        lineDiscount = unallocatedAmount - currentRoundAllocated;
                    } else {
                        // 正常按比例分摊
                        lineDiscount = unallocatedAmount * detail.getPayableAmount() / sumPayable;
                        currentRoundAllocated += lineDiscount;
                    }

                    // 底价拦截
                    long maxAllowableDiscount = detail.getPayableAmount() - detail.getLineMinPayAmount();
                    if (lineDiscount > maxAllowableDiscount) {
                        long overflow = lineDiscount - maxAllowableDiscount;
                        nextRoundOverflow += overflow;
                        lineDiscount = maxAllowableDiscount;
                        LOG.error("[溢出发生] {} 本轮分摊 {}，受限截断为 {}，溢出 {} 将转嫁", detail.getId(), lineDiscount + overflow, lineDiscount, overflow);
                    }

                    // 执行扣减与账本记录
                    detail.setTotalDiscount(Optional.ofNullable(detail.getTotalDiscount()).orElse(0L) + lineDiscount);
                    detail.setPayableAmount(Optional.ofNullable(detail.getPayableAmount()).orElse(0L) - lineDiscount);

                    // 记录本次扣减
                    currentCouponRecordMap.put(detail.getId(), currentCouponRecordMap.getOrDefault(detail.getId(), 0L) + lineDiscount);
                }

                // Only the capped-off overflow goes into the next round. A round either places
                // everything or caps at least one line, which then leaves the pool, so the loop
                // ends.
                unallocatedAmount = nextRoundOverflow;

                // 更新活跃池（剔除已触及底价或为0的商品）
                List<GoodsSalesDetail> nextPool = new ArrayList<>();
                for (GoodsSalesDetail p : activePool) {
                    if (p.getPayableAmount() > p.getLineMinPayAmount()) {
                        nextPool.add(p);
                    }
                }
                activePool = nextPool;
            }

            // 券100%分摊校验
            if (unallocatedAmount > 0) {
                BigDecimal divide = new BigDecimal(unallocatedAmount).divide(new BigDecimal("10000"), 4, RoundingMode.HALF_UP);
                LOG.error("[严重警告] {} 存在无法分摊的金额 {}，因所有适用商品已达底价！",
                        ticket.getId(), divide);
                throw new ArmException(String.format("优惠券：%s，存在无法分摊的金额：%s，因所有适用商品已达底价！", ticket.getId(), divide));
            } else {
                LOG.error("[成功] {} 100% 满额分摊完毕！", ticket.getId());
            }

            // 将当前优惠券的分摊结果保存到全局列表中
            for (Map.Entry<String, Long> entry : currentCouponRecordMap.entrySet()) {
                // A line that took 0 from this coupon gets no record.
                if (entry.getValue() > 0) {
                    finalRecords.add(new ApportionRecord(ticket.getId(), entry.getKey(), entry.getValue()));
                }
            }
        }

        LOG.error("====== 最终财务对账单 ======");
        long totalOrderDiscount = 0L;
        for (GoodsSalesDetail p : detailMap.values()) {
            LOG.error("商品[{}] 总原价: {}, 累计分摊优惠: {}, 最终实付: {}",
                    p.getId(), Optional.ofNullable(p.getDealPrice()).orElse(0L) * Optional.ofNullable(p.getSalesReturnNo()).orElse(0L), p.getTotalDiscount(), p.getPayableAmount());
            totalOrderDiscount += Optional.ofNullable(p.getTotalDiscount()).orElse(0L);
        }
        LOG.error("订单商品总计吸收优惠额: {}", totalOrderDiscount);

        // A key repeats only if the same ticket ID appears twice in ticketList; in that case the
        // later record replaces the earlier one.
        return finalRecords.stream().collect(Collectors.toMap(
                it -> it.ticketId.concat("_").concat(it.detailId),
                it -> it,
                (old, news) -> news));
    }

}
