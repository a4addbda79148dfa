/*
 * Records which promotion-issued coupons each sale line earned, and uses those links when a sale
 * is voided or returned. convertSave writes one link row per issued coupon and participating line
 * on the MySQL connection, taking the sale time from the H2 connection. On a return,
 * verifyGiftCouponsConvertDiscount calls queryGiftCouponsSendRecord to map returned lines to
 * recyclable gift coupons. It then calls getGoodsTickets to check the handed-back coupons and
 * updateBySalesIdAndTicket to flag the links. Finally it apportions recycle value over lines and
 * rewrites line prices and the sale's discount. Sales with no link rows are handled as history
 * data, and methods that stamp a user read it from the global context key currentUser.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.entity.GoodsSalesTicketRecycleRecord;
import com.belbelio.pos.goods.enums.TicketRecycleFlagEnum;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSendTicketRels;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSendTicketRelsUtils {

    /**
     * Link type for coupons issued by a promotion; convertSave stores it on each row, and the link
     * queries and updateBySalesIdAndTicket filter on it.
     */
    public static String PROMOTION_SEND = "promotion_send";

    private static Logger LOG = LogManager.getLogger(GoodsSendTicketRelsUtils.class);

    /**
     * 保存优惠券关联数据[赠送]
     *
     * @param mySqlConn
     * @param h2Conn
     * @param salesGoodsList
     * @param relation
     * @param isOnlinePay    是否是线上支付
     */
    public static void convertSave(Connection mySqlConn
            , Connection h2Conn
            , List<GoodsTicket> sendTicketList
            , List<GoodsSalesDetail> salesGoodsList
            , GoodsPromotionRelationPojo relation
            , String salesNo
            , String sendDepartId
            , boolean isOnlinePay) throws SQLException {
        // Nothing is written unless coupons were issued; the next two checks likewise return when
        // the relation has no line list for its own promotion id or the sale has no lines.
        if (CommonUtils.isEmpty(sendTicketList)) {
            return;
        }
        if (null == relation.getGpRelMap() || !relation.getGpRelMap().containsKey(relation.getPromotionId())) {
            return;
        }
        if (CommonUtils.isEmpty(salesGoodsList)) {
            return;
        }

        // The current user must be present in the global context; its id fills both the creator
        // and the updater of every row.
        User currentUser = (User) Global.getContext("currentUser");
        String createBy = currentUser.getId();
        Date now = Global.getCurrentDateTime();
        // Timestamps default to the current time but switch to the sale's own creation date when
        // the sale is found in the H2 database by sales number, so link rows carry the sale time.
        GoodsSales goodsSales = DataBaseHelper.queryOne(h2Conn, GoodsSales.class, "goodsSales.queryById", new Object[]{salesNo});
        if (null != goodsSales) {
            now = goodsSales.getCreateDate();
        }
        // Lines are keyed by indexId, not id, because the relation's lists hold index ids; when
        // index ids repeat, the later line wins.
        Map<String, GoodsSalesDetail> detailMap = salesGoodsList.stream().collect(Collectors.toMap(
                GoodsSalesDetail::getIndexId, it -> it, (old, news) -> news));
        final List<GoodsSendTicketRels> list = new ArrayList<>();
        Map<String, List<String>> gpRelMap = relation.getGpRelMap();
        if (!gpRelMap.containsKey(relation.getPromotionId())) {
            return;
        }
        // distinct drops repeated index ids, so a line listed twice in the relation still gets one
        // row per coupon.
        List<String> detailIdList = gpRelMap.get(relation.getPromotionId()).stream().distinct().collect(Collectors.toList());
        LOG.info("赠送优惠券数量：{}, 参与商品数量：{}", sendTicketList.size(), detailIdList.size());

        // Builds the cross product of coupons and matched lines: 2 coupons and 3 matched lines
        // give 6 rows, and index ids with no sale line are skipped.
        for (GoodsTicket goodsTicket : sendTicketList) {
            for (String detailId : detailIdList) {
                GoodsSalesDetail detail = detailMap.get(detailId);
                if (null == detail) {
                    continue;
                }
                GoodsSendTicketRels entity = new GoodsSendTicketRels();
                entity.setSalesId(salesNo);
                entity.setSalesdepartId(sendDepartId);
                entity.setType(PROMOTION_SEND);
                entity.setTicketId(goodsTicket.getId());
                entity.setSalesDetailId(detail.getId());
                entity.setGoodsId(detail.getGoodsId());
                entity.setSalesPrice(detail.getSalesPrice());
                entity.setDealPrice(detail.getDealPrice());
                // A null sales number is stored as 0, and the Long is narrowed to int.
                entity.setSalesNumber(Optional.ofNullable(detail.getSalesNumber()).orElse(0L).intValue());
                // 新增促销id入库,后面逻辑需要用到
                entity.setPromotionId(goodsTicket.getPromotionId());
                entity.setCreateBy(createBy);
                entity.setCreateDate(now);
                entity.setUpdateBy(createBy);
                entity.setUpdateDate(now);
                if (isOnlinePay) {
                    entity.setDelFlag("1");
                } else {
                    entity.setDelFlag("0");
                }
                list.add(entity);
            }
        }
        // The list can still be empty here when none of the relation's index ids match a sale
        // line.
        if (CommonUtils.isEmpty(list)) {
            return;
        }
        // Rows go out in one batch on the MySQL connection; the H2 connection is only read above.
        batchInsert(list, mySqlConn);
    }

    /**
     * 作废
     *
     * @param mysqlConn
     * @param salesNo
     * @throws SQLException
     */
    public static void updateDelFlag(Connection mysqlConn, String salesNo) throws SQLException {
        // A null or empty sales number is ignored; otherwise the named update gets the current
        // user's id, then the sales number, bound by position.
        if (StringUtils.isNullOrEmpty(salesNo)) {
            return;
        }
        User currentUser = (User) Global.getContext("currentUser");
        DataBaseHelper.update(mysqlConn, "goodsSendTicketRels.updateDelFlag", currentUser.getId(), salesNo);
    }

    /**
     * 更新回收标志
     *
     * @param mysqlConn
     * @param oriSalesNo
     * @throws SQLException
     */
    public static void updateRecycleFlag(Connection mysqlConn, String oriSalesNo, TicketRecycleFlagEnum flagEnum) throws SQLException {
        // Wraps the original sales number in an otherwise empty GoodsSales so the overload below,
        // which reads only getOriSalesNo, does the work.
        if (StringUtils.isNullOrEmpty(oriSalesNo)) {
            return;
        }
        GoodsSales salesInfo = new GoodsSales();
        salesInfo.setOriSalesNo(oriSalesNo);
        updateRecycleFlag(mysqlConn, salesInfo, flagEnum);
    }

    /**
     * 更新回收标志
     *
     * @param mysqlConn
     * @param salesInfo
     * @throws SQLException
     */
    public static void updateRecycleFlag(Connection mysqlConn, GoodsSales salesInfo, TicketRecycleFlagEnum flagEnum) throws SQLException {
        if (null == salesInfo) {
            return;
        }
        // Links are found by original sales number and the promotion type; with none found,
        // neither the flag update nor coupon invalidation runs.
        List<GoodsSendTicketRels> relsList = DataBaseHelper.queryAll(mysqlConn, GoodsSendTicketRels.class, "goodsSendTicketRels.queryBySalesId", new Object[]{salesInfo.getOriSalesNo(), PROMOTION_SEND});
        if (CommonUtils.isEmpty(relsList)) {
            return;
        }
        User currentUser = (User) Global.getContext("currentUser");
        // Sets the given flag key on the original sale's links, with the current user as updater.
        DataBaseHelper.update(mysqlConn, "goodsSendTicketRels.updateRecycleFlag", flagEnum.getKey(), currentUser.getId(), salesInfo.getOriSalesNo());
        // 处理退货校验的券区块(赠送的券请退)
        List<String> ticketIdList = relsList.stream().filter(it -> TicketRecycleFlagEnum.RECYCLING.getKey().equals(it.getRecycleFlag())).map(GoodsSendTicketRels::getTicketId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (CommonUtils.isEmpty(ticketIdList)) {
            return;
        }
        // The stored statement's {0} placeholder receives the quoted id list as text; the remark
        // text and original sales number are bound as parameters.
        String sql = DataBaseHelper.getSql("goodsTicket.invalidBySalesIdAndIds");
        String ticketIds = toQuotedIdList(ticketIdList);
        sql = sql.replace("{0}", ticketIds);
        DataBaseHelper.update(mysqlConn, sql, "退货", salesInfo.getOriSalesNo());
    }

    /**
     * 批量添加
     *
     * @param list
     * @throws SQLException
     */
    public static void batchInsert(List<GoodsSendTicketRels> list, Connection mySqlConn) throws SQLException {
        // generateInsert always returns 17 values, so every slot of objects is filled in list
        // order.
        if (CommonUtils.isEmpty(list)) {
            return;
        }
        Object[][] objects = new Object[list.size()][];
        for (int i = 0; i < list.size(); i++) {
            Object[] obj = generateInsert(list.get(i));
            if (null == obj || obj.length == 0) {
                continue;
            }
            objects[i] = obj;
        }
        // batchSave binds each array by position to the named insert, so the value order in
        // generateInsert must match that statement.
        DataBaseHelper.batchSave(mySqlConn, "goodsSendTicketRels.insert", objects);
    }

    /**
     * 生成
     *
     * @param entity
     * @return
     */
    private static Object[] generateInsert(GoodsSendTicketRels entity) {
        // Each call draws a new snowflake id, so one entity inserted twice gets two different
        // keys.
        List<Object> list = new ArrayList<>();
        String id = SnowIdUtils.uniqueLong();
        list.add(id);
        list.add(entity.getSalesId());
        list.add(entity.getSalesdepartId());
        list.add(entity.getType());
        list.add(entity.getTicketId());
        list.add(entity.getSalesDetailId());
        list.add(entity.getGoodsId());
        list.add(entity.getSalesPrice());
        list.add(entity.getDealPrice());
        list.add(entity.getSalesNumber());
        list.add(entity.getCreateBy());
        // Dates are bound as strings in DATA_TIME_PATTERN, not as date objects.
        list.add(DateUtils.datetoStr(entity.getCreateDate(), DateUtils.DATA_TIME_PATTERN));
        list.add(entity.getUpdateBy());
        list.add(DateUtils.datetoStr(entity.getUpdateDate(), DateUtils.DATA_TIME_PATTERN));
        list.add(entity.getRemarks());
        list.add(entity.getDelFlag());

        // promotionId comes last, after delFlag; the position matters because binding is
        // positional.
        list.add(entity.getPromotionId());
        return list.toArray();
    }

    /**
     * @param mysqlConn
     * @param salesId       原销售单ID
     * @param ticketIdList  前台刷选的礼品码
     * @param type          关联类型
     * @param recycleFlag   更新标识
     * @param validDetails  可用
     * @param relsList      可用
     */
    private static void updateBySalesIdAndTicket(Connection mysqlConn, String salesId, List<String> ticketIdList,
                                                 String type, TicketRecycleFlagEnum recycleFlag, List<GoodsSalesDetail> validDetails,
                                                 List<GoodsSendTicketRels> relsList) throws SQLException {
        // tids starts as a copy of the coupon ids handed back in this return, so adding to it
        // leaves the caller's list unchanged.
        List<String> tids = new ArrayList<>();
        if (CommonUtils.isNotEmpty(ticketIdList)) {
            tids.addAll(ticketIdList);
        }
        List<String> failTicketIds = new ArrayList<>();
        List<GoodsTicket> ticketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodsTicketBySendSalseId.query", new Object[]{salesId, "01"});
        // 过滤出可能是按价值回收的礼品券
        ticketList = ticketList.stream().filter(it -> "giftCoupons".equals(it.getClassifyMode())).filter(it -> "01".equals(it.getStatus())).filter(it -> "1".equals(it.getRecycleEnabled())).collect(Collectors.toList());
        if (CommonUtils.isNotEmpty(ticketList)) {
            // 区分是否是无关联记录的历史数据
            if (CommonUtils.isEmpty(relsList)) {
                // 历史数据场景
                List<GoodsSalesTicketRecycleRecord> recycleRecordList = GoodsSalesTicketRecycleRecordUtils.queryByOriSalesId(mysqlConn, salesId);
                if (CommonUtils.isEmpty(recycleRecordList)) {
                    ticketList.forEach(it -> failTicketIds.add(it.getId()));
                }
            } else {
                // With link rows, a candidate joins when it is linked to one of the passed lines
                // and that link is still NOT_RECYCLED: T1 linked to returned line D1 joins, while
                // T2 linked only to other lines does not.
                List<String> detailIdList = validDetails.stream().map(GoodsSalesDetail::getId).collect(Collectors.toList());
                List<String> tickets = relsList.stream().filter(it -> detailIdList.contains(it.getSalesDetailId())).filter(it -> TicketRecycleFlagEnum.NOT_RECYCLED.getKey().equals(it.getRecycleFlag())).map(GoodsSendTicketRels::getTicketId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
                for (GoodsTicket goodsTicket : ticketList) {
                    if (tickets.contains(goodsTicket.getId())) {
                        failTicketIds.add(goodsTicket.getId());
                    }
                }
            }
        }
        // Handed-back ids and found ids both get the new flag; duplicates between the two lists
        // are not removed.
        tids.addAll(failTicketIds);
        if (CommonUtils.isEmpty(tids)) {
            return;
        }
        User user = (User) Global.getContext("currentUser");
        // 券ID拼入SQL前转义引号和反斜杠
        String ticketIds = toQuotedIdList(tids);
        // After the id list is spliced into {0}, the update binds the flag key, user id, sale id
        // and type in that order.
        String sql = DataBaseHelper.getSql("goodsSendTicketRels.updateBySalesIdAndTicket");
        sql = sql.replace("{0}", ticketIds);
        DataBaseHelper.update(mysqlConn, sql, recycleFlag.getKey(), user.getId(), salesId, type);
        // Only a final RECYCLED return invalidates the found coupons and queues each one through
        // GoodsTicketSynPrmUtils.addTicket; a RECYCLING return only changes the link flags.
        if (recycleFlag == TicketRecycleFlagEnum.RECYCLED && CommonUtils.isNotEmpty(failTicketIds)) {
            ticketIds = toQuotedIdList(failTicketIds);
            sql = DataBaseHelper.getSql("goodsTicket.invalidBIdAndIds");
            sql = sql.replace("{0}", ticketIds);
            DataBaseHelper.update(mysqlConn, sql, "退货");
            failTicketIds.forEach(s -> GoodsTicketSynPrmUtils.addTicket(s));
        }
    }

    /**
     * 券ID转义引号和反斜杠后拼接为 'a','b' 形式
     */
    private static String toQuotedIdList(Collection<String> ids) {
        // Doubling backslashes and single quotes keeps each id inside its quotes: ids a and b'c
        // give 'a','b''c', and an empty collection gives ''.
        return ids.stream()
                .map(it -> String.valueOf(it).replace("\\", "\\\\").replace("'", "''"))
                .collect(Collectors.joining("','", "'", "'"));
    }

    /**
     * <pre>
     *    赠送的礼品卡按价值回收，与别的赠送券有区别，所以这里单独处理
     *    无关联记录的历史数据按全退处理
     * </pre>
     * @return  key:销售明细ID。
     *          value:优惠券及可退回的金额信息
     */
    public static Map<String, Map<String, Long>> queryGiftCouponsSendRecord(Connection mysqlConn, GoodsSales goodsSales, List<GoodsSalesDetail> goodsSalesDetailList, List<GoodsSendTicketRels> relsListResult) throws SQLException {
        // Keys are sale line ids and values map gift coupon id to recycle value; an empty map
        // means nothing to recycle.
        Map<String, Map<String, Long>> resultMap = new HashMap<>();
        List<GoodsSendTicketRels> relsList = DataBaseHelper.queryAll(mysqlConn, GoodsSendTicketRels.class, "goodsSendTicketRels.queryBySalesId", new Object[]{goodsSales.getSalesNo(), PROMOTION_SEND});
        if (CommonUtils.isNotEmpty(relsList)) {
            // All promotion-issued links are handed back through relsListResult before any
            // filtering, so the caller holds them even when this method returns early or throws.
            relsListResult.addAll(relsList);
            // 单张礼品券可能与多个商品相关
            boolean hasRecycled = relsList.stream().anyMatch(it -> TicketRecycleFlagEnum.RECYCLING.getKey().equals(it.getRecycleFlag()));
            if (hasRecycled) {
                throw new ArmException("当前销售单已生成了一笔退货单，需要先处理完退货单才能继续退货");
            }
        }
        List<GoodsTicket> ticketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodsTicketBySendSalseId.query", new Object[]{goodsSales.getSalesNo(), "02"});
        if (CommonUtils.isEmpty(ticketList)) {
            return resultMap;
        }
        // 礼品券ID -->回收价值
        // 先过滤出可能是按价值回收的礼品券
        Map<String, Long> giftCouponsMap = ticketList.stream()
                .filter(ticket -> "giftCoupons".equals(ticket.getClassifyMode()))
                .peek(ticket -> {
                    if (!"1".equals(ticket.getRecycleEnabled()) || ticket.getRecycleValue() == null) {
                        LOG.error("礼品券[{}]回收配置异常：recycleEnabled={}, recycleValue={}",
                                ticket.getId(),
                                ticket.getRecycleEnabled(),
                                ticket.getRecycleValue());
                    }
                }) // 调试日志
                .filter(ticket -> "1".equals(ticket.getRecycleEnabled()) && ticket.getRecycleValue() != null)
                .collect(Collectors.toMap(GoodsTicket::getId,
                        GoodsTicket::getRecycleValue,
                        (v1, v2) -> v1 // 合并重复键策略
                ));
        if (giftCouponsMap.isEmpty()) {
            return resultMap;
        }

        if (CommonUtils.isEmpty(relsList)) {
            // 历史数据场景
            List<GoodsSalesTicketRecycleRecord> recycleRecordList = GoodsSalesTicketRecycleRecordUtils.queryByTicketIds(mysqlConn, new ArrayList<> (giftCouponsMap.keySet()), goodsSales.getId());
            if (CommonUtils.isNotEmpty(recycleRecordList)) {
                return resultMap;
            }
            LOG.error("销售单[{}]无关联记录，按历史数据处理", goodsSales.getSalesNo());
            // 将所有销售明细视为可回收目标
            for (GoodsSalesDetail detail : goodsSalesDetailList) {
                if (!resultMap.containsKey(detail.getGoodsId())) {
                    resultMap.put(detail.getId(), new HashMap<>(giftCouponsMap));
                }
            }
            return resultMap;
        }

        List<String> detailIdList = goodsSalesDetailList.stream().map(GoodsSalesDetail::getId).collect(Collectors.toList());
        long count = relsList.stream().filter(it -> TicketRecycleFlagEnum.RECYCLING.getKey().equals(it.getRecycleFlag())).filter(it -> detailIdList.contains(it.getSalesDetailId())).count();
        if (count > 0) {
            throw new ArmException(String.format("请先处理销售单 %s 的退货异常单据。该单包含礼品券赠送，处理完成后方可继续退货", goodsSales.getId()));
        }

        // From here only NOT_RECYCLED links count, so coupons already taken back by an earlier
        // return add nothing; if none remain, the map is empty.
        relsList = relsList.stream().filter(it -> TicketRecycleFlagEnum.NOT_RECYCLED.getKey().equals(it.getRecycleFlag())).collect(Collectors.toList());
        if (CommonUtils.isEmpty(relsList)) {
            return resultMap;
        }
        // 单张礼品券可能与多个商品相关
        boolean hasRecycled = relsList.stream().anyMatch(it -> TicketRecycleFlagEnum.NOT_RECYCLED.getKey().equals(it.getRecycleFlag()));
        if (!hasRecycled) {
            LOG.warn("销售单[{}]已由其它退货单回收过，跳过处理", goodsSales.getSalesNo());
            return resultMap;
        }
        // Links are narrowed to coupons present in giftCouponsMap, so coupons without a usable
        // recycle value never appear.
        List<GoodsSendTicketRels> giftCouponRels = relsList.stream()
                .filter(it -> giftCouponsMap.containsKey(it.getTicketId()))
                .collect(Collectors.toList());
        // The two groupings route line to promotion and promotion to coupon; groupingBy rejects
        // null keys, so each link here needs a non-null line id and promotion id.
        Map<String, List<String>> goodsToPromIdMap = giftCouponRels.stream()
                .collect(Collectors.groupingBy(
                        GoodsSendTicketRels::getSalesDetailId,
                        Collectors.mapping(GoodsSendTicketRels::getPromotionId, Collectors.toList())
                ));
        Map<String, List<String>> promToTicketIdMap = giftCouponRels.stream()
                .collect(Collectors.groupingBy(
                        GoodsSendTicketRels::getPromotionId,
                        Collectors.mapping(GoodsSendTicketRels::getTicketId, Collectors.toList())
                ));
        // 构建最终结果 Map<销售明细ID, Map<礼品券ID, 回收价值>>
        for (Map.Entry<String, List<String>> entry : goodsToPromIdMap.entrySet()) {
            String goodsId = entry.getKey();
            List<String> promIdList = entry.getValue();

            // A line gets every coupon of every promotion it took part in, not only coupons linked
            // to itself: if D1 links T1 and D2 links T2 under promotion P, both lines map to T1
            // and T2.
            List<String> ticketIdList = promIdList.stream()
                    .map(promToTicketIdMap::get)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());
            Map<String, Long> ticketValueMap = new HashMap<>();
            for (String ticketId : ticketIdList) {
                Long value = giftCouponsMap.get(ticketId);
                if (value != null) {
                    ticketValueMap.put(ticketId, value);
                }
            }
            // Lines whose coupons all lack a value are left out of the result.
            if (!ticketValueMap.isEmpty()) {
                resultMap.put(goodsId, ticketValueMap);
            }
        }
        return resultMap;
    }

    /**
     * 校验是否按价值回收
     * @param mysqlConn
     * @param goodsSales
     * @param refundsalesItemList
     * @param isOnlinePay
     * @throws SQLException
     */
    public static List<GoodsSalesTicketRecycleRecord> verifyGiftCouponsConvertDiscount(Connection mysqlConn, GoodsSales goodsSales, List<GoodsSalesDetail> refundsalesItemList, boolean isOnlinePay) throws SQLException {
        List<GoodsSalesTicketRecycleRecord> recycleRecordList = new ArrayList<>();
        // A sale with no handed-back coupon ids gets an empty list, which ends the method before
        // apportionment but after the flag update.
        List<String> useGiftCouponsIds = Optional.ofNullable(goodsSales.getUseGiftCouponsIds()).orElse(new ArrayList<>());
        // 赠送的优惠卷
        List<GoodsSendTicketRels> relsList = new ArrayList<>();
        // key-salesDetailId, value-礼品券ID及回收价值
        Map<String, Map<String, Long>> giftCouponsMap = queryGiftCouponsSendRecord(mysqlConn, goodsSales, refundsalesItemList, relsList);
        Set<String> goodsIdSet = giftCouponsMap.keySet();
        // 历史数据场景(无关联记录)
        boolean isHistoryData = relsList.isEmpty();
        // Lines with a null or zero deal price are left out of validation and apportionment.
        List<GoodsSalesDetail> validDetails = refundsalesItemList.stream().filter(it -> Optional.ofNullable(it.getDealPrice()).orElse(0L) > 0).collect(Collectors.toList());
        // Validation runs before any write, so a mismatch between handed-back and issued coupons
        // throws before any link flag changes.
        List<GoodsTicket> ticketList = getGoodsTickets(mysqlConn, goodsSales, validDetails, giftCouponsMap, isHistoryData);
        // Online payment sets the pending RECYCLING state; other payments set RECYCLED, which also
        // invalidates coupons.
        TicketRecycleFlagEnum recycleEnum = isOnlinePay ? TicketRecycleFlagEnum.RECYCLING : TicketRecycleFlagEnum.RECYCLED;
        // 先更新赠送券关联的回收标志
        updateBySalesIdAndTicket(mysqlConn, goodsSales.getId(), useGiftCouponsIds, PROMOTION_SEND, recycleEnum, refundsalesItemList, relsList);
        // 进行摊销算法处理
        // 一,不退货或者退货是退按实称重商品直接全退
        if (CommonUtils.isEmpty(useGiftCouponsIds) || CommonUtils.isEmpty(validDetails) || ticketList.isEmpty()) {
            return recycleRecordList;
        }
        // 二，能退则退
        // 2.1 礼品券可匹配商品基础数据初始化处理
        // 2.1.1 创建新的map,key-赠送的券,value-商品明细ID
        Map<String, List<String>> ticketToDetailIdMap = relsList.stream()
                .collect(Collectors.groupingBy(
                        GoodsSendTicketRels::getTicketId,
                        Collectors.mapping(GoodsSendTicketRels::getSalesDetailId, Collectors.toList())));
        Map<String, String> ticketToPromIdMap = relsList.stream()
                .collect(Collectors.toMap(
                        GoodsSendTicketRels::getTicketId,    // Key: 礼品券ID
                        GoodsSendTicketRels::getPromotionId, // Value: 促销ID
                        (old, news) -> news // 冲突处理：如果有重复的券，保留新的
                ));
        Map<String, List<String>> detailToTicketMap = relsList.stream()
                .collect(Collectors.groupingBy(
                        GoodsSendTicketRels::getSalesDetailId,
                        Collectors.mapping(GoodsSendTicketRels::getTicketId, Collectors.toList())));
        // History data has no links, so every valid line is paired with every handed-back coupon
        // and each coupon with every valid line, and apportionment spreads each coupon over all of
        // them.
        if (isHistoryData) {
            // 历史数据场景
            for (GoodsSalesDetail detail : validDetails) {
                detailToTicketMap.put(detail.getId(), useGiftCouponsIds);
            }
            List<String> detailIdList = new ArrayList<>(detailToTicketMap.keySet());
            for (String ticketId : useGiftCouponsIds) {
                ticketToDetailIdMap.put(ticketId, detailIdList);
            }
        }
        // 2.1.2 赋值适用商品明细
        ticketList.forEach(it -> it.setShareGoodsDetailIdList(ticketToDetailIdMap.get(it.getId())));

        // 2.2 初始化商品明细
        Map<String, GoodsSalesDetail> detailMap = validDetails.stream().collect(
                Collectors.toMap(GoodsSalesDetail:: getId, it -> it, (old, news) -> news));
        // 2.3 摊销核心处理
        Map<String, GoodsTicketShareUtils.ApportionRecord> shareMap = GoodsTicketShareUtils.executeStrictApportion(detailMap, ticketList);

        // 2.5 数据重新落盘。逻辑复杂请谨慎修改
        // 2.5.2 退货记录落盘
        GoodsTicket goodsTicket = ticketList.get(0);
        // The first coupon in ticketList supplies status, class id and recycle value for every
        // record built below.
        User currentUser = (User) Global.getContext("currentUser");
        for (GoodsSalesDetail detail : refundsalesItemList) {
            // Only lines in detailMap, those with a positive deal price, are rewritten; the others
            // keep their values.
            if (!detailMap.containsKey(detail.getId())) {
                continue;
            }
            // item is the same object as detail unless ids repeat, so the new deal price shows
            // through item in the discount step. Example: payableAmount 1000 over salesReturnNo 3
            // gives 333 by integer division, a null return number divides by 1, and a sales price
            // of 350 then gives a discount value of 17.
            GoodsSalesDetail item = detailMap.get(detail.getId());
            // 2.5.2.1 详细参数处理
            detail.setDealPrice(item.getPayableAmount() / Optional.ofNullable(item.getSalesReturnNo()).orElse(1L));
            // 差额金额相当于手动优惠, 把优惠券结算的优惠部分加到手动优惠
            detail.setDisValue(detail.getSalesPrice() - item.getDealPrice());
            detail.setDisFlag("LPDZ");//礼品抵账
            // 手动优惠信息设定
            detail.setManualDiscount(detail.getDisFlag());
            detail.setExField16(null);
            // 2.5.2.2 退货单可回收落盘
            if (!detailToTicketMap.containsKey(detail.getId())) {
                continue;
            }
            // 一个商品明细可能会用多张礼品券,于是一条商品明细可能会存多条记录
            List<String> ticketIdList = detailToTicketMap.get(detail.getId()).stream().distinct().collect(Collectors.toList());
            for (String ticketId : ticketIdList) {
                // Keys follow the ticketId_detailId form that shareMap uses; pairs without an
                // apportioned share are skipped.
                String key = ticketId.concat("_").concat(detail.getId());
                if (!shareMap.containsKey(key)) {
                    continue;
                }
                GoodsTicketShareUtils.ApportionRecord record = shareMap.get(key);
                String promotionId = ticketToPromIdMap.get(ticketId);
                GoodsSalesTicketRecycleRecord recycleRecord = new GoodsSalesTicketRecycleRecord();
                recycleRecord.setOriSalesId(goodsSales.getId());
                recycleRecord.setGoodsId(detail.getGoodsId());
                recycleRecord.setOriSalesDetailId(detail.getId());
                recycleRecord.setPromotionId(promotionId);
                recycleRecord.setTicketId(ticketId);
                recycleRecord.setTicketStatus(goodsTicket.getStatus());
                recycleRecord.setClassId(goodsTicket.getClassId());
                recycleRecord.setRecycleValue(goodsTicket.getRecycleValue());
                // Each record carries the share apportioned to this coupon on this line; records
                // are returned for the caller to store, not written here.
                recycleRecord.setRecycleAmount(record.apportionAmount);
                recycleRecord.setDelFlag("0");
                recycleRecord.setShopId(currentUser.getOfficeId());
                recycleRecord.setCreateBy(currentUser.getId());
                recycleRecord.setUpdateBy(currentUser.getId());
                recycleRecordList.add(recycleRecord);
            }
        }
        // 2.5.3 销售单抹平折扣率
        if (null == goodsSales.getDuePay() || null == goodsSales.getRealPay()) {
            return recycleRecordList;
        }
        // 折扣扣减礼品券回收金额，应付改为实付
        goodsSales.setDiscount(Optional.ofNullable(goodsSales.getDiscount()).orElse(0L)
                - Optional.ofNullable(goodsSales.getUseGiftCouponsMoney()).orElse(0L));
        goodsSales.setDuePay(goodsSales.getRealPay());

        return recycleRecordList;
    }


    /**
     * 验证礼品券获取合法性
     *
     * @param mysqlConn
     * @param goodsSales
     * @param validDetails
     * @param giftCouponsMap
     * @return
     * @throws SQLException
     */
    private static List<GoodsTicket> getGoodsTickets(Connection mysqlConn, GoodsSales goodsSales,
                                                List<GoodsSalesDetail> validDetails,
                                                Map<String, Map<String, Long>> giftCouponsMap,
                                                boolean isHistoryData) throws SQLException {
        // 本次退货使用的礼品券
        List<String> useGiftCouponsIds = Optional.ofNullable(goodsSales.getUseGiftCouponsIds()).orElse(new ArrayList<>());
        // 使用本单赠送的礼品券
        Set<String> ticketIds = new HashSet<>();
        // 退货的商品明细ID
        List<String> goodsIdList = validDetails.stream().map(GoodsSalesDetail::getId).collect(Collectors.toList());
        // Collects coupons mapped to returned lines with a positive deal price; in history data
        // every such line maps to every coupon, so the set holds all valid coupons.
        for (String goodsId: giftCouponsMap.keySet()) {
            if (!goodsIdList.contains(goodsId)) {
                continue;
            }
            ticketIds.addAll(giftCouponsMap.get(goodsId).keySet());
        }
        // 情况1：使用的礼品券与本单赠送的礼品券数量不一致
        if (useGiftCouponsIds.size() != ticketIds.size()) {
            throw new ArmException("本单赠送礼品卡状态已变更，请重新发起退款，避免门店损失。");
        }
        List<GoodsTicket> ticketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodsTicketBySendSalseId.query", new Object[]{goodsSales.getSalesNo(), "02"});
        // Outside history data only coupons in ticketIds survive; history data keeps every
        // recyclable gift coupon of the sale.
        ticketList = ticketList.stream().filter(it -> "giftCoupons".equals(it.getClassifyMode())).filter(it -> isHistoryData || ticketIds.contains(it.getId())).filter(it -> "1".equals(it.getRecycleEnabled())).collect(Collectors.toList());
        // 情况2：使用礼品券数量只能和查出的可回收礼品券数量完全相同
        if (ticketList.size() != useGiftCouponsIds.size()) {
            throw new ArmException("本单赠送礼品卡状态已变更，请重新发起退款，避免门店损失。");
        }
        // 实际到这步是可能券数量捞不到的(关联了商品但是不做回收)
        if (ticketIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The first coupon stands for all of them: its recycle value times the number of
        // handed-back coupons must equal the sale's gift coupon money, so a value of 100 with two
        // coupons requires 200.
        GoodsTicket goodsTicket = ticketList.get(0);
        if (!"1".equals(goodsTicket.getRecycleEnabled())) {
            throw new ArmException("是否按价值回收礼品卡配置已变更，请重新发起销售单退货");
        }
        long useGiftCouponsMoney = (long) Optional.ofNullable(goodsSales.getUseGiftCouponsMoney()).orElse(0L);
        long recycleValue = (long) Optional.ofNullable(goodsTicket.getRecycleValue()).orElse(0L);
        // 情况3：按价值回收金额发生变更
        if (recycleValue * useGiftCouponsIds.size() != useGiftCouponsMoney) {
            throw new ArmException("礼品卡回收价值已变更，请重新发起销售单退货");
        }

        // Returnable money is the sum of deal price times return quantity over valid lines, with
        // nulls as 0; lines of 300×2 and 150×1 give 750, which must not be below the coupon money.
        long totalMoney = validDetails.stream().mapToLong(it -> (long)Optional.ofNullable(it.getDealPrice()).orElse(0L) * (long)Optional.ofNullable(it.getSalesReturnNo()).orElse(0L)).sum();
        // 情况4：所有商品的金额都小于，当前包含的礼品券的回收价值(有可能退货的都是称重商品)
        if (totalMoney < useGiftCouponsMoney) {
            throw new ArmException("可退金额小于礼品卡回收价值，不允许退货");
        }

        return ticketList;
    }
}
