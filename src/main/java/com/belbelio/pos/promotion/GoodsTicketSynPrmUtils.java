package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Queues coupon ids during a transaction. After commit, it posts the ids that the
 * prmTicketByIdList query returns to "ticketSynToPrm". Each thread has its own queue, so a commit
 * sends only the ids its own transaction queued.
 */
public class GoodsTicketSynPrmUtils {

    private static Logger LOG = LogManager.getLogger(GoodsTicketSynPrmUtils.class);

    /**
     * 是否需要同步PRM
     */
    private static Boolean needSyn2Prm = null;

    /**
     * 要同步到PRM的优惠券
     */
    private static final ThreadLocal<Set<String>> threadTicketIdSet = ThreadLocal.withInitial(HashSet::new);

    /**
     * 添加（要同步到PRM）优惠券
     */
    public static void addTicket(String ticketId) {
        if (StringUtils.isBlank(ticketId)) {
            return;
        }
        threadTicketIdSet.get().add(ticketId);
    }

    /**
     * 添加（要同步到PRM）优惠券
     */
    public static void addTicket(GoodsTicket goodsTicket) {
        if (goodsTicket == null) {
            return;
        }
        addTicket(goodsTicket.getId());
    }

    /**
     * 添加（要同步到PRM）优惠券
     */
    public static void addTicket(List<GoodsTicket> goodsTicketList) {
        if (CollectionUtils.isEmpty(goodsTicketList)) {
            return;
        }
        goodsTicketList.forEach(GoodsTicketSynPrmUtils::addTicket);
    }

    /**
     * 事务提交后执行
     */
    public static void synTicket2PrmAfterCommit(Connection mysqlConn) {
        Set<String> ticketIdSet = threadTicketIdSet.get();
        // With nothing queued, neither the query nor the HTTP call runs.
        if (CollectionUtils.isEmpty(ticketIdSet)) {
            return;
        }
        // 需要同步到PRM
        if (!getPartnerSystemFlag(mysqlConn)){
            // A failed lookup leaves the flag unset, so the queue waits for the next call.
            if (null != needSyn2Prm) {
                ticketIdSet.clear();
            }
            return;
        }

        try {
            // 查询优惠券是否PRM优惠券
            String placeholders = ticketIdSet.stream().
                    map(it->"?").collect(Collectors.joining(","));
            // Each queued id becomes one "?" in place of {0}, so three ids give "?,?,?". The ids
            // are then bound in the set's own iteration order by toArray().
            String sql = DataBaseHelper.getSql("prmTicketByIdList.query");
            sql = sql.replace("{0}", placeholders);

            List<GoodsTicket> prmGoodsTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, sql, ticketIdSet.toArray());
            List<String> prmTicketIdList = prmGoodsTicketList.stream().map(GoodsTicket::getId).collect(Collectors.toList());
            // Only ids the query returns are posted. If none match, nothing is sent, but the
            // finally block still clears the queue.
            if (CollectionUtils.isEmpty(prmTicketIdList)) {
                LOG.error("优惠券是自营券，无需同步PRM：{}", StringUtils.join(ticketIdSet, ","));
                return;
            }
            String resultStr = HttpClientUtils.postMethod("ticketSynToPrm", prmTicketIdList);
            BodyContext<?> pkg = JSON.parseObject(resultStr, BodyContext.class);
            // Only the return code "0000" counts as success. Any other code is logged with its
            // message.
            if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                LOG.error("优惠券同步到PRM失败：{}", pkg.getPackageHead().getReturnMsg());
            } else {
                LOG.error("优惠券同步到PRM成功：{}", StringUtils.join(prmTicketIdList, ","));
            }
        } catch (Exception e) {
            LOG.error("优惠券同步到PRM失败：{}", e);
        } finally {
            // This runs only once the flag check has passed. The empty-queue return above leaves
            // the queue as it is, and a flag settled to false clears it before returning.
            ticketIdSet.clear();
        }
    }

    /**
     * 是否需要同步到PRM
     */
    public static Boolean getPartnerSystemFlag(Connection mysqlConn) {
        // Once decided, the flag is cached for the process, and later calls ignore the connection.
        if (needSyn2Prm != null) {
            return needSyn2Prm;
        }
        // Only the exact string "true" turns this on. A missing parameter defaults to "false".
        boolean openPrm = Global.getSystemParam("inv.prm.agency.goods.order","false").equals("true");
        if(!openPrm) {
            LOG.error("未对接PRM，优惠券不同步PRM");
            needSyn2Prm = false;
            return needSyn2Prm;
        }

        try {
            // 查询是否合伙人系统，非合伙人系统不同步PRM
            long prmSupplierMappingCount = DataBaseHelper.queryOneColumn(mysqlConn, "prmSupplierMappingCount.query");
            if (prmSupplierMappingCount == 0L) {
                LOG.error("非合伙人系统，优惠券不同步PRM");
                needSyn2Prm = false;
                return needSyn2Prm;
            }
            needSyn2Prm = true;
            return needSyn2Prm;
        } catch (Exception e) {
            LOG.error("查询PRM总部供应商映射关系数量：", e);
            // The cache stays unset, so the next call queries again, while this call reports
            // false.
            needSyn2Prm = null;
            return false;
        }
    }
}
