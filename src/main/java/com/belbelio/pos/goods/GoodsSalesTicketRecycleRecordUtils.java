/*
 * Writes and reads gift-coupon recycle records for goods sales through DataBaseHelper SQL keys.
 * The batch insert turns each record into a positional parameter row, and its overload first
 * rebinds records to a refund sale. The refund check narrows the caller's ticket id list in place,
 * then looks up the sales those tickets were recorded under and blocks the refund if any of them
 * is still unpaid. The query helpers expand a {0} marker in the SQL text into one bound
 * placeholder per id.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.entity.GoodsSalesTicketRecycleRecord;
import com.belbelio.pos.goods.enums.TicketRecycleFlagEnum;
import com.belbelio.pos.promotion.GoodsSendTicketRels;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesTicketRecycleRecordUtils {
    private static Logger LOG = LogManager.getLogger(GoodsSalesTicketRecycleRecordUtils.class);

    public static void batchInsert(Connection mySqlConn, List<GoodsSalesTicketRecycleRecord> list) throws SQLException {

        if (CommonUtils.isEmpty(list)) {
            return;
        }
        // Rows keep the list's order; a null record leaves its slot null.
        Object[][] objects = new Object[list.size()][];
        for (int i = 0; i < list.size(); i++) {
            Object[] obj = generateInsert(list.get(i));
            if (null == obj || obj.length == 0) {
                continue;
            }
            objects[i] = obj;
        }
        DataBaseHelper.batchSave(mySqlConn, "goodsSalesTicketRecycleRecord.insert", objects);
    }

    /**
     * Value order must match the placeholders of "goodsSalesTicketRecycleRecord.insert": 17
     * entity-derived values plus a trailing null, 18 in all, with both dates passed as
     * DATA_TIME_PATTERN strings.
     */
    private static Object[] generateInsert(GoodsSalesTicketRecycleRecord entity) {

        if (null == entity) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        // A fresh id is made per row and is never written back to the entity, so callers cannot
        // read the stored id from the record.
        String id = SnowIdUtils.uniqueLong();
        list.add(id);
        list.add(entity.getOriSalesId());
        list.add(entity.getSalesId());
        list.add(entity.getShopId());
        list.add(entity.getGoodsId());
        list.add(entity.getOriSalesDetailId());
        list.add(entity.getSalesDetailId());
        list.add(entity.getPromotionId());
        list.add(entity.getTicketId());
        list.add(entity.getTicketStatus());
        list.add(entity.getClassId());
        list.add(entity.getRecycleValue());
        list.add(entity.getRecycleAmount());
        list.add(entity.getCreateBy());
        list.add(DateUtils.datetoStr(entity.getCreateDate(), DateUtils.DATA_TIME_PATTERN));
        list.add(entity.getUpdateBy());
        list.add(DateUtils.datetoStr(entity.getUpdateDate(), DateUtils.DATA_TIME_PATTERN));
        list.add(null);
        return list.toArray();
    }

    /**
     * Rebinds records of an original sale onto a refund sale in place, then inserts them. For
     * example, with map {"d1"->"r1"}, a record whose oriSalesDetailId is "d1" gets salesDetailId
     * "r1", and an unmapped detail id yields null.
     */
    public static void batchInsert(Connection mySqlConn, List<GoodsSalesTicketRecycleRecord> list, String salesDate, String refundSalesId, Map<String, String> newOldDetailIdMap) throws SQLException {

        if (CommonUtils.isEmpty(list)) {
            return;
        }
        // Parsed once, so every record shares this same Date instance.
        Date date = DateUtils.strToDate(salesDate, DateUtils.DATA_TIME_PATTERN);
        for (GoodsSalesTicketRecycleRecord recycleRecord : list) {
            recycleRecord.setSalesDetailId(newOldDetailIdMap.get(recycleRecord.getOriSalesDetailId()));
            recycleRecord.setSalesId(refundSalesId);
            recycleRecord.setCreateDate(date);
            recycleRecord.setUpdateDate(date);
        }
        batchInsert(mySqlConn, list);
    }

    /**
     * ticketIds is in/out: on a normal return it holds only tickets with neither a RECYCLED flag
     * nor an existing recycle record. An ArmException is thrown when a sale those records point to
     * is of type "2" with payStatus "0".
     */
    public static void recycledGiftCoupons(Connection h2Conn, Connection mysqlConn, List<String> ticketIds, String salesId) throws SQLException {

        if (CommonUtils.isEmpty(ticketIds)) {
            ticketIds.clear();
            return;
        }
        List<GoodsSendTicketRels> relsList = DataBaseHelper.queryAll(mysqlConn, GoodsSendTicketRels.class,
                "goodsSendTicketRels.queryBySalesId", new Object[]{salesId, GoodsSendTicketRelsUtils.PROMOTION_SEND});
        // List.remove drops only the first matching occurrence of each id.
        relsList.stream().filter(it -> TicketRecycleFlagEnum.RECYCLED.getKey().equals(it.getRecycleFlag()))
                .forEach(it -> ticketIds.remove(it.getTicketId()));

        if (CommonUtils.isEmpty(ticketIds)) {
            ticketIds.clear();
            return;
        }
        List<GoodsSalesTicketRecycleRecord> recycleRecordList = queryByTicketIds(mysqlConn, ticketIds, salesId);
        // A null result, which queryByTicketIds returns for an empty list, becomes empty so the
        // loops below still run.
        if (CommonUtils.isEmpty(recycleRecordList)) {
            recycleRecordList = new ArrayList<>();
        }
        for (GoodsSalesTicketRecycleRecord recycleRecord : recycleRecordList) {
            ticketIds.remove(recycleRecord.getTicketId());
        }

        // The overloaded batchInsert stores the refund sale id in salesId, so these are the refund
        // sales the recorded tickets belong to.
        List<String> refundIdList = recycleRecordList.stream().map(GoodsSalesTicketRecycleRecord::getSalesId)
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
        List<GoodsSales> goodsSales = queryGoodsSalesByIds(h2Conn, mysqlConn, refundIdList);

        if (CommonUtils.isEmpty(goodsSales)) {
            return;
        }
        // Example: refund sales A (type "2", payStatus "0") and B (type "2", payStatus "1") give
        // "A".
        String join = goodsSales.stream().filter(it -> "2".equals(it.getSalesType()))
                .filter(it -> "0".equalsIgnoreCase(it.getPayStatus())).map(GoodsSales::getId).collect(Collectors.joining(","));
        if (StringUtils.isNullOrEmpty(join)) {
            return;
        }
        throw new ArmException("有未处理的礼品卡退货订单，请处理后再退货：" + join);
    }

    /**
     * Queries h2Conn first and returns that result when its row count equals the id count.
     * Otherwise it also queries mysqlConn and merges by id, and because those rows are added last
     * they win on duplicates. Example: ids [a,b], h2 gives [a], MySQL gives [a,b], and the result
     * is MySQL's a and b. After a merge the order follows the map, not the input.
     */
    public static List<GoodsSales> queryGoodsSalesByIds(Connection h2Conn, Connection mysqlConn, List<String> idList) throws SQLException {

        if (CommonUtils.isEmpty(idList)) {
            return new ArrayList<>();
        }
        // one bound placeholder per id
        String join = idList.stream().map(it -> "?").collect(Collectors.joining(","));
        String sqlKey = DataBaseHelper.getSql("goodsSales.queryByIds");
        sqlKey = sqlKey.replace("{0}", join);
        Object[] params = idList.toArray();

        List<GoodsSales> list = DataBaseHelper.queryAll(h2Conn, GoodsSales.class, sqlKey, params);

        // The count comparison works as an "all found" test only for distinct ids, which
        // recycledGiftCoupons guarantees.
        if (list.size() == idList.size()) {
            return list;
        }
        List<GoodsSales> newList = DataBaseHelper.queryAll(mysqlConn, GoodsSales.class, sqlKey, params);

        if (CommonUtils.isEmpty(newList)) {
            return list;
        }
        list.addAll(newList);
        Map<String, GoodsSales> collect = list.stream()
                .collect(Collectors.toMap(GoodsSales::getId, it -> it, (old, news) -> news));

        return collect.values().stream().collect(Collectors.toList());
    }

    public static List<GoodsSalesTicketRecycleRecord> queryByTicketIds(Connection mysqlConn, List<String> ticketIds, String salesId) throws SQLException {

        if (CommonUtils.isEmpty(ticketIds)) {
            return null;
        }
        String sql = DataBaseHelper.getSql("goodsSalesTicketRecycleRecord.queryByTicketIds");
        // Parameters are bound against the template while {0} is still present, so their order
        // follows the template's layout.
        Object[] params = bindTicketIds(sql, ticketIds, salesId);
        // one bound placeholder per ticket id
        String ticketIdJoin = ticketIds.stream().map(it -> "?").collect(Collectors.joining(","));
        sql = sql.replace("{0}", ticketIdJoin);

        return DataBaseHelper.queryAll(mysqlConn, GoodsSalesTicketRecycleRecord.class, sql, params);
    }

    /**
     * Scans the template: the first '?' binds salesId, each {0} binds all ticket ids, and any
     * later '?' binds nothing. Example: "sales_id = ? and ticket_id in ({0})" with [t1,t2] gives
     * [salesId,t1,t2], while {0} before ? gives [t1,t2,salesId].
     */
    private static Object[] bindTicketIds(String sql, List<String> ticketIds, String salesId) {
        List<Object> params = new ArrayList<>();
        boolean salesIdBound = false;
        for (int i = 0; i < sql.length(); i++) {
            if (sql.charAt(i) == '?' && !salesIdBound) {
                params.add(salesId);
                salesIdBound = true;
            } else if (sql.startsWith("{0}", i)) {
                params.addAll(ticketIds);
                // Skips the rest of "{0}", since the loop's own increment moves past its last
                // character.
                i += 2;
            }
        }
        return params.toArray();
    }

    public static List<GoodsSalesTicketRecycleRecord> queryByOriSalesId(Connection mysqlConn, String salesId) throws SQLException {
        return DataBaseHelper.queryAll(mysqlConn, GoodsSalesTicketRecycleRecord.class,
                "goodsSalesTicketRecycleRecord.queryByOriSalesId", new Object[]{salesId});
    }


}
