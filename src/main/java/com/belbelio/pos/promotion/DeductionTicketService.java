/*
 * Serves member deduction tickets at the POS: it lists a member's usable and unusable ticket
 * classes with their instances, looks up the goods or package goods a ticket can be exchanged for,
 * checks local stock, and submits a deduction order. Each public method opens its own connections
 * (remote MySQL from getMysqlConn, local H2 from getLocalH2DBConn), returns a fastjson-serialized
 * JsonResultFactory result instead of throwing, and closes the connections in finally.
 * deductionGoodsSubmit is the only write path. It updates H2 inventory, matches each chosen item
 * to a concrete ticket id, writes the order header and detail rows, marks the tickets used,
 * optionally sends follow-up tickets, then commits H2 before MySQL. The current user and the cycle
 * id are read from Global's context, so they must be set before these methods run.
 */
package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.goods.enums.TicketSendBusinessEnum;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * A holder of static service methods with no state of its own beyond the logger, so calls from
 * different screens share nothing here except Global's context.
 */
public class DeductionTicketService {
    private static Logger LOG = LogManager.getLogger(DeductionTicketService.class);

    /**
     * Returns a map with two lists, goodsTicketClassifyList and goodsTicketClassifyNotUseList,
     * where each classify carries its ticket instances. An empty memberId is rejected before any
     * connection is opened. A missing currentUser raises an exception that the catch reports as a
     * query failure.
     */
    public static String queryDeductionTickets(String memberId) {
        if (StringUtils.isNullOrEmpty(memberId)) {
            return JSON.toJSONString(JsonResultFactory.error("会员信息不能为空！"));
        }
        Connection myqldbConn = null;
        try {
            User currentUser = (User)Global.getContext("currentUser");
            String currOfficeId = currentUser.getOfficeId();
            myqldbConn = DataBaseHelper.getMysqlConn();

            if (myqldbConn == null) {
                LOG.error("queryDeductionTickets:获取远程数据连接失败！");
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            Map<String,Object> map = new HashMap<>();
            // The usable-class query takes three parameters: the member first, then the current
            // office id twice.
            List<GoodsTicketClassify> goodsTicketClassifyList = DataBaseHelper.queryAll(myqldbConn, GoodsTicketClassify.class, "ticket.queryDeductionTickets", new Object[] {memberId,currOfficeId,currOfficeId});
            List<GoodsTicketClassify> goodsTicketClassifyNotUseList = DataBaseHelper.queryAll(myqldbConn, GoodsTicketClassify.class, "ticket.nouse.queryDeductionTickets", new Object[] {memberId});
            // Instances are queried only when at least one class exists, so there is no lookup
            // whose rows would attach to nothing.
            if(CollectionUtils.isNotEmpty(goodsTicketClassifyList)){
                List<GoodsTicketClassify> useTicketInstanceList = DataBaseHelper.queryAll(myqldbConn, GoodsTicketClassify.class, "ticket.instance.queryDeductionTickets", new Object[] {memberId,currOfficeId,currOfficeId});
                // Usable instances are grouped by getNo and joined on the classify's getNo. A
                // classify with no matching instances gets null rather than an empty list, because
                // Map.get returns null for a missing key.
                Map<String,List<GoodsTicketClassify>> mapTicketInstanceList = useTicketInstanceList.stream().collect(Collectors.groupingBy(GoodsTicketClassify::getNo));
                goodsTicketClassifyList.forEach(item -> item.setTicketInstanceList(mapTicketInstanceList.get(item.getNo())));
            }

            if(CollectionUtils.isNotEmpty(goodsTicketClassifyNotUseList)){
                List<GoodsTicketClassify> noUseTicketInstanceList = DataBaseHelper.queryAll(myqldbConn, GoodsTicketClassify.class, "ticket.nouse.instance.queryDeductionTickets", new Object[] {memberId});
                // Unusable instances are grouped by getClassifyNo but looked up by the classify's
                // getNo, so the two lists join on different fields. Example: an instance whose
                // classifyNo is "A" attaches to the not-use classify whose no is "A".
                Map<String,List<GoodsTicketClassify>> mapTicketInstanceList = noUseTicketInstanceList.stream().collect(Collectors.groupingBy(GoodsTicketClassify::getClassifyNo));
                goodsTicketClassifyNotUseList.forEach(item -> item.setTicketInstanceList(mapTicketInstanceList.get(item.getNo())));
            }
            map.put("goodsTicketClassifyList",goodsTicketClassifyList);
            map.put("goodsTicketClassifyNotUseList",goodsTicketClassifyNotUseList);

            myqldbConn.commit();
            return JSON.toJSONString(JsonResultFactory.success("查询会员抵扣券信息成功",map));
        } catch (Exception e) {
            LOG.error("queryDeductionTickets失败", e);
            return JSON.toJSONString(JsonResultFactory.error("查询会员抵扣券信息失败"));
        } finally {
            try {
                DbUtils.close(myqldbConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }


    /**
     * 获取要兑换的商品信息
     */
    public static String queryGoodsBase(String goodsIds,String officeId) {
        // goodsIds is a comma-separated list of ids that is inlined into the SQL. officeId is the
        // only bound parameter.
        if (StringUtils.isNullOrEmpty(goodsIds)) {
            return JSON.toJSONString(JsonResultFactory.error("没有可以兑换的商品信息"));
        }
        Connection h2dbConn = null;
        try {
            // Reads from the local H2 database, not from MySQL.
            h2dbConn = DataBaseHelper.getLocalH2DBConn();
            if (h2dbConn == null) {
                LOG.error("queryGoodsBase:获取远程数据连接失败！");
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            // 转义单引号，避免拼接的 SQL 被注入
            goodsIds = goodsIds.replace("'", "''");
            // Builds the IN list. "a,b" becomes "('a','b')" and "a" becomes "('a')". Because
            // indexOf must be greater than 0, a leading comma is treated as a single id: ",a"
            // becomes "(',a')".
            if (goodsIds.indexOf(",") > 0) {
                goodsIds = "('" + goodsIds.replaceAll(",", "','") + "')";
            } else {
                goodsIds = "('" + goodsIds + "')";
            }
            // The named SQL holds a literal {0} that is replaced with the parenthesised list built
            // above.
            String sql = DataBaseHelper.getSql("ticket.queryGoodsBase").replace("{0}", goodsIds);
            List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(h2dbConn, GoodsBase.class, sql, new Object[] {officeId});
            // Fills the bottom codes and security lists on the loaded goods before they are
            // serialized into the response.
            GoodsBottomCodeUtils.setBottomCodeByDetail(goodsBaseList);
            GoodsBottomCodeUtils.setSecurityList(goodsBaseList);
            h2dbConn.commit();
            return JSON.toJSONString(JsonResultFactory.success("查询兑换的商品信息成功", goodsBaseList));
        } catch (Exception e) {
            LOG.error("queryGoodsBase失败", e);
            return JSON.toJSONString(JsonResultFactory.error("查询兑换的商品信息失败"));
        } finally {
            try {
                DbUtils.close(h2dbConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }


    /**
     * 获取要兑换的包商品信息
     */
    public static String queryPackageGoodsBase(String goodsIds) {
        // The same lookup as queryGoodsBase, but against MySQL and with every id bound as its own
        // parameter rather than inlined.
        if (StringUtils.isNullOrEmpty(goodsIds)) {
            return JSON.toJSONString(JsonResultFactory.error("没有可以兑换的包商品信息"));
        }
        Connection myqldbConn = null;
        try {
            myqldbConn = DataBaseHelper.getMysqlConn();
            if (myqldbConn == null) {
                LOG.error("queryPackageGoodsBase:获取远程数据连接失败！");
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            // A limit of -1 keeps trailing empty strings, so "a,b," yields three ids, including
            // "", and three placeholders. This keeps the placeholder count equal to the array
            // length. Example: "a,b" produces "(?,?)".
            String[] goodsIdArray = goodsIds.indexOf(",") > 0 ? goodsIds.split(",", -1) : new String[] { goodsIds };
            String placeholders = "(" + String.join(",", Collections.nCopies(goodsIdArray.length, "?")) + ")";
            String sql = DataBaseHelper.getSql("ticket.queryPackageGoodsBase").replace("{0}", placeholders);
            // The String array is passed whole as the parameter array, so each id binds to one
            // placeholder in order.
            List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(myqldbConn, GoodsBase.class, sql, (Object[]) goodsIdArray);

            myqldbConn.commit();
            return JSON.toJSONString(JsonResultFactory.success("查询兑换的包商品信息成功", goodsBaseList));
        } catch (Exception e) {
            LOG.error("queryPackageGoodsBase:失败", e);
            return JSON.toJSONString(JsonResultFactory.error("查询兑换的包商品信息失败"));
        } finally {
            try {
                DbUtils.close(myqldbConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * Loads the goods of one package barcode for the given office from MySQL, then checks their
     * stock against local H2 inventory. It reports the first short item instead of returning the
     * goods.
     */
    public static String queryPackageGoods(String packageBarCode,String officeId) {
        if (StringUtils.isNullOrEmpty(packageBarCode)) {
            return JSON.toJSONString(JsonResultFactory.error("没有包商品信息"));
        }
        Connection myqldbConn = null;
        Connection connH2DB = null;
        try {
            myqldbConn = DataBaseHelper.getMysqlConn();
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            if (myqldbConn == null) {
                LOG.error("queryPackageGoods:获取远程数据连接失败！");
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(myqldbConn, GoodsBase.class, "ticket.queryPackageGoods", new Object[] { officeId, packageBarCode });

            // The stock check runs before the bottom codes are filled in. On a shortage the method
            // returns without committing either connection.
            String errInfo = batchValidateDeductTicketGoodsStock(goodsBaseList, connH2DB);
            GoodsBottomCodeUtils.setBottomCodeByDetail(goodsBaseList);
            GoodsBottomCodeUtils.setSecurityList(goodsBaseList);
            if (!StringUtils.isNullOrEmpty(errInfo)) {
                return JSON.toJSONString(JsonResultFactory.error("包商品中" + errInfo + "库存不足"));
            }
            myqldbConn.commit();
            // Both connections are committed only on the success path, after the stock check has
            // passed.
            connH2DB.commit();
            return JSON.toJSONString(JsonResultFactory.success("查询兑换的包商品信息成功", goodsBaseList));
        } catch (Exception e) {
            LOG.error("queryPackageGoods失败", e);
            return JSON.toJSONString(JsonResultFactory.error("查询兑换的包商品信息失败"));
        } finally {
            try {
                DbUtils.close(myqldbConn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(connH2DB);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * Expects a JSON array of GoodsBase carrying goodsId, number, barCode and name. It returns
     * success when every item has enough stock, or the short item's label followed by "库存不足".
     */
    public static String validateDeductTicketGoodsStock(String goodsJson) {
        LOG.error("goodsJson:{}", goodsJson);
        Connection connH2DB = null;

        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            if (StringUtils.isNullOrEmpty(goodsJson)) {
                return JSON.toJSONString(JsonResultFactory.error("没有可以兑换的商品信息"));
            }
            // Rows with the same goodsId are allowed here; batchValidateDeductTicketGoodsStock
            // sums them before comparing.
            List<GoodsBase> goodsBaseList = JSON.parseArray(goodsJson, GoodsBase.class);
            String errInfo = batchValidateDeductTicketGoodsStock(goodsBaseList, connH2DB);
            if (StringUtils.isNullOrEmpty(errInfo)) {
                return JSON.toJSONString(JsonResultFactory.success());
            }

            return JSON.toJSONString(JsonResultFactory.error(errInfo + "库存不足"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }

        return JSON.toJSONString(JsonResultFactory.success());
    }

    /**
     * Sums the requested quantity per goodsId, then compares each total with the H2 inventory
     * record. It returns a label for the first id that is short and whose kind limits negative
     * sales, or null when every id passes. Example: two rows for goods G with numbers 2 and 3 give
     * a total of 5. A stock of 4 is less than 5, so if negativeSalesLimitByKind returns true the
     * result is "商品【barCode(name)】". HashMap key order is unspecified, so which short item is
     * reported first is not fixed.
     */
    private static String batchValidateDeductTicketGoodsStock(List<GoodsBase> goodsBaseList, Connection connH2DB) {
        try {
            Map<String, Integer> GoodsMap = new HashMap<String, Integer>();
            Map<String, String> goodsIdCodeMap = new HashMap<String, String>();
            for (GoodsBase goodsBase : goodsBaseList) {
                String goodsId = goodsBase.getGoodsId();
                if (GoodsMap.containsKey(goodsId)) {
                    Integer num = GoodsMap.get(goodsId);
                    num = num + goodsBase.getNumber();
                    GoodsMap.put(goodsId, num);
                } else {
                    GoodsMap.put(goodsId, goodsBase.getNumber());
                }
                // For duplicate ids, the label built from the last row wins.
                goodsIdCodeMap.put(goodsId, goodsBase.getBarCode() + "(" + goodsBase.getName() + ")");
            }
            Set<String> goodsIdSet = GoodsMap.keySet();
            for (String goodsId : goodsIdSet) {
                // The stock check applies only when the POS property is exactly "false"; any other
                // value lets every id pass. The property is read again for each id.
                if (Global.getPosProperties("negative.stock.flag").equals("false")) {
                    GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
                    // A goods with no inventory record (null) is never reported as short.
                    if (null != goodInvCtrl && goodInvCtrl.getQuantity() < GoodsMap.get(goodsId)) {
                        boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, null, null, goodsId);
                        if (invCtrlFlag) {
                            return "商品【" + goodsIdCodeMap.get(goodsId) + "】";
                        }
                    }
                }
            }
        } catch (SQLException e) {
            LOG.error("deductionGoodsSubmit", e);
            return JSON.toJSONString(JsonResultFactory.error("抵扣失败"));
        }
        // Null means no item was short.
        return null;
    }

    /**
     * 选中抵扣商品，提交订单抵扣
     */
    public static String deductionGoodsSubmit(String deductionGoodsListStr, String guideId, String memberId) {
        // Both the goods JSON and memberId are required. Each goods row is expected to carry
        // goodsId, number, barCode, ticketNo (a ticket class number), and optionally
        // ticketInstanceId and packageBarCode.
        if (StringUtils.isNullOrEmpty(deductionGoodsListStr)) {
            return JSON.toJSONString(JsonResultFactory.error("没有可以兑换的商品信息"));
        }
        if (StringUtils.isNullOrEmpty(memberId)) {
            return JSON.toJSONString(JsonResultFactory.error("会员信息为空"));
        }
        // 订单id
        String returnId = null;
        Connection myqldbConn = null;
        Connection connH2DB = null;
        String salesDate = null;
        // currentUser is read outside the try, but it is first dereferenced inside it, so a
        // missing user ends up in the catch.
        User currentUser = (User)Global.getContext("currentUser");
        try {
            myqldbConn = DataBaseHelper.getMysqlConn();
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            // Collects the ids of the tickets used, each followed by a comma, for the SMS sent
            // after commit.
            StringBuilder sb = new StringBuilder();
            List<GoodsBase> deductionGoodsList = JSON.parseArray(deductionGoodsListStr, GoodsBase.class);
            String useTicketNo = null;
            String useTicketName = null;
            LOG.info("deductionGoodsList : {}", JSON.toJSONString(deductionGoodsList));
            // When the parsed list is null or empty the whole block is skipped. The method then
            // commits and returns success with a null salesNo.
            if (deductionGoodsList != null && deductionGoodsList.size() > 0) {
                GoodsSalesTicketDeduction goodsSalesTicketDeduction = new GoodsSalesTicketDeduction();
                List<Object[]> details = new ArrayList<Object[]>();
                List<String> useTickets = new ArrayList<String>();
                // useTicketMonys maps each consumed ticket id to the money recorded when it is
                // marked used. ticketPackageMap maps a package barcode to the single ticket that
                // package consumes.
                Map<String, Long> useTicketMonys = new HashMap<String, Long>();
                Map<String, String> ticketPackageMap = new HashMap<String, String>();
                Map<String, Integer> ticketGoodsMap = new HashMap<String, Integer>();
                Map<String, String> goodsIdCodeMap = new HashMap<String, String>();
                // Same per-goods aggregation as batchValidateDeductTicketGoodsStock, but the label
                // here is the barcode alone.
                for (GoodsBase goodsBase : deductionGoodsList) {
                    String goodsId = goodsBase.getGoodsId();
                    if (ticketGoodsMap.containsKey(goodsId)) {
                        Integer num = ticketGoodsMap.get(goodsId);
                        num = num + goodsBase.getNumber();
                        ticketGoodsMap.put(goodsId, num);
                    } else {
                        ticketGoodsMap.put(goodsId, goodsBase.getNumber());
                    }
                    goodsIdCodeMap.put(goodsId, goodsBase.getBarCode());
                }
                Date date = Global.getCurrentDateTime();
                salesDate = Global.getCurDateTime(date);
                Set<String> goodsIdSet = ticketGoodsMap.keySet();
                // Checking and updating are interleaved per id. Each id is checked and its
                // inventory updated before the next id is checked, so a shortage on a later id
                // returns after earlier updates were applied but not committed.
                for (String goodsId : goodsIdSet) {
                    if (Global.getPosProperties("negative.stock.flag").equals("false")) {
                        GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
                        if (null != goodInvCtrl && goodInvCtrl.getQuantity() < ticketGoodsMap.get(goodsId)) {
                            boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, null, null, goodsId);
                            if (invCtrlFlag) {
                                return JSON.toJSONString(JsonResultFactory.error("商品【" + goodsIdCodeMap.get(goodsId) + "】超出库存,请重新选择！"));
                            }
                        }
                    }
                    // The summed quantity for this goods is applied to the local inventory record
                    // for the user's office, whatever the negative-stock flag is.
                    GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, goodsId, currentUser.getOfficeId(), ticketGoodsMap.get(goodsId));
                }
                // Collects the distinct ticket class numbers named by the chosen goods, for a
                // single query of available tickets.
                Set<String> ticketNoSet = new HashSet<>();
                for (GoodsBase goodsBase : deductionGoodsList) {
                    ticketNoSet.add(goodsBase.getTicketNo());
                }
                StringBuilder tickeNoBuilder = new StringBuilder();
                for (String ticketNo : ticketNoSet) {
                    // 转义反斜杠和单引号，避免拼接的 SQL 被注入
                    tickeNoBuilder.append("'").append(ticketNo == null ? null : ticketNo.replace("\\", "\\\\").replace("'", "''")).append("'").append(",");
                }
                // Drops the trailing comma. Example: classes A and B give "('A','B')". The set is
                // non-empty here because the goods list is non-empty.
                String tickeNoStr = "(" + tickeNoBuilder.toString().substring(0, tickeNoBuilder.toString().length()-1) + ")";

                String currOfficeId = currentUser.getOfficeId();
                String sql = DataBaseHelper.getSql("ticket.queryTicketsByClassNo").replace("{0}", tickeNoStr);
                // Binds the member, then the office id twice, in the order the named query
                // expects.
                List<GoodsTicket> tickets = DataBaseHelper.queryAll(myqldbConn, GoodsTicket.class, sql, new Object[] {memberId,currOfficeId,currOfficeId});
                Map<String, List<String>> classNoTickets = new HashMap<>();
                List<String> tickList = null;
                // Groups the available ticket ids by class number in query order. initTicketId
                // takes ids from the front of these lists.
                if (tickets != null && tickets.size() > 0) {
                    for (GoodsTicket ticket : tickets) {
                        String no = ticket.getTicketClassNo();
                        if (classNoTickets.containsKey(no)) {
                            tickList = classNoTickets.get(no);
                            tickList.add(ticket.getId());
                        } else {
                            tickList = new ArrayList<String>();
                            tickList.add(ticket.getId());
                            classNoTickets.put(no, tickList);
                        }
                    }
                }
                // None of the requested classes has an available ticket for this member and
                // office.
                if (classNoTickets.isEmpty()) {
                    // 获取不到可用的优惠券
                    return JSON.toJSONString(JsonResultFactory.error("获取不到可用的优惠券，请检查数据"));
                }
                // The 8-character sequence is the order id. It is the header id, the salesNo in
                // the response and the exField9 stored on every used ticket.
                String id = PosUtils.getSequence(8);
                returnId = id;
                String userId = currentUser.getId();
                String officeId = currentUser.getOfficeId();
                goodsSalesTicketDeduction.setId(id);
                goodsSalesTicketDeduction.setSalesdepartId(officeId);
                goodsSalesTicketDeduction.setCashierId(userId);
                goodsSalesTicketDeduction.setMachineId(Global.getMachineId());
                goodsSalesTicketDeduction.setGuideId(guideId);
                goodsSalesTicketDeduction.setMemberId(memberId);
                // The header records a zero real payment, because the goods are paid for by
                // tickets.
                goodsSalesTicketDeduction.setPayStatus("1");
                goodsSalesTicketDeduction.setRealPay("0");
                goodsSalesTicketDeduction.setSalesChannelId("POS");
                goodsSalesTicketDeduction.setSalesFlag("INITAL");
                goodsSalesTicketDeduction.setSalesDate(date);
                goodsSalesTicketDeduction.setCreateDate(date);
                goodsSalesTicketDeduction.setUpdateDate(date);
                goodsSalesTicketDeduction.setCreateBy(userId);
                goodsSalesTicketDeduction.setUpdateBy(userId);
                int goodsNum = 0;
                int ticketNum = 0;
                String deductionGoodsType = "";
                // Builds a quoted, distinct id list for inlining into SQL. Example: goods a, a and
                // b give "'a','b'".
                String ids = deductionGoodsList.stream().map(GoodsBase::getGoodsId).distinct().map(it -> "'".concat(it.replace("'", "''")).concat("'")).collect(Collectors.joining(","));
                List<GoodsBase> baseList = queryGoodsBaseByIds(connH2DB, myqldbConn, ids);
                for (GoodsBase goodsBase : deductionGoodsList) {
                    if (CollectionUtils.isNotEmpty(baseList)) {
                        // Replaces each row's sales price with the price of the matching base
                        // record. Rows with no match keep the price they arrived with.
                        baseList.stream().filter(it -> it.getId().equals(goodsBase.getGoodsId())).findFirst().ifPresent(it -> goodsBase.setSalesPrice(it.getSalesPrice()));
                    }
                }
                // A package's price is the sum of salesPrice times number over its rows. Example:
                // package P with an item priced 100 times 2 and one priced 50 times 1 gives 250.
                // This total becomes the money of the single ticket the package consumes.
                Map<String, Long> packagePriceMap = deductionGoodsList.stream().filter(it -> !StringUtils.isNullOrEmpty(it.getPackageBarCode()))
                        .collect(Collectors.groupingBy(GoodsBase::getPackageBarCode, Collectors.summingLong(it -> it.getSalesPrice() * it.getNumber())));
                for (GoodsBase goodsBase : deductionGoodsList) {
                    Long packagePrice = packagePriceMap.get(goodsBase.getPackageBarCode());
                    if (null != packagePrice) {
                        goodsBase.setPackagePrice(packagePrice);
                    }

                    goodsNum += goodsBase.getNumber();
                    String ticketNo = goodsBase.getTicketNo();
                    String ticketInstanceId = goodsBase.getTicketInstanceId();

                    // Only rows naming an explicit ticket instance are validated against its
                    // status. Other rows take the first remaining id of their class.
                    if (!StringUtils.isNullOrEmpty(ticketInstanceId)) {
                        GoodsTicket ticketInfo = DataBaseHelper.queryOne(myqldbConn, GoodsTicket.class, "GoodsTicketById.query", new Object[] { ticketInstanceId });
                        if (null == ticketInfo) {
                            // 优惠券不存在，不能使用券！
                            return JSON.toJSONString(JsonResultFactory.error("优惠券信息不存在，不能使用券"));
                        }
                        // Statuses 00, 02, 03 and 04 are rejected. Any other status, including
                        // null, lets the ticket be used.
                        if ("00".equals(ticketInfo.getStatus())) {
                            // 优惠券状态为初始状态，不能使用
                            return JSON.toJSONString(JsonResultFactory.error("优惠券(" + ticketInfo.getNo() + ")状态为初始状态，不能使用"));
                        }
                        if ("02".equals(ticketInfo.getStatus())) {
                            return JSON.toJSONString(JsonResultFactory.error("优惠券(" + ticketInfo.getNo() + ")已使用"));
                        }
                        if ("03".equals(ticketInfo.getStatus())) {
                            return JSON.toJSONString(JsonResultFactory.error("优惠券(" + ticketInfo.getNo() + ")已失效，不能使用"));
                        }
                        if ("04".equals(ticketInfo.getStatus())) {
                            return JSON.toJSONString(JsonResultFactory.error("优惠券(" + ticketInfo.getNo() + ")，赠送中的优惠券不能使用"));
                        }
                    }

                    // A row without a package consumes one ticket per unit. Example: a number of 3
                    // gives three ticket ids, three detail rows with quantity 1, and each ticket's
                    // money equals the sales price.
                    if (StringUtils.isNullOrEmpty(goodsBase.getPackageBarCode())) {
                        int num = goodsBase.getNumber();
                        for (int i = 0; i < num; i++) {
                            ticketNum++;
                            String ticketId = initTicketId(ticketInstanceId, ticketNo, classNoTickets);
                            useTicketMonys.put(ticketId, goodsBase.getSalesPrice());
                            useTickets.add(ticketId);
                            sb.append(ticketId).append(",");
                            // The detail row id is the machine id followed by a 5-character
                            // sequence.
                            String seqId = Global.getMachineId() + PosUtils.getSequence(5);
                            // Each detail row has 18 positional slots. Here slot 0 is the row id,
                            // 7 the quantity, 9 the ticket id and 16 the package barcode ("" for
                            // single items). initTicketRecordParam fills the rest. The slot order
                            // must match goodsSalesTicketDeductionDetail.insert.
                            Object[] ticketRecordParam = new Object[18];
                            ticketRecordParam[0] = seqId;
                            ticketRecordParam[7] = 1;
                            ticketRecordParam[9] = ticketId;
                            ticketRecordParam[16] = "";
                            initTicketRecordParam(ticketRecordParam, id, memberId, guideId, goodsBase);
                            details.add(ticketRecordParam);
                            // Keeps the number and name of the ticket matched last. The response
                            // therefore shows only the last ticket used.
                            if (!StringUtils.isNullOrEmpty(ticketId) && tickets != null && tickets.size() > 0) {
                                for (GoodsTicket ticket : tickets) {
                                    if (ticket.getId().equals(ticketId)) {
                                        useTicketNo = ticket.getNo();
                                        useTicketName = ticket.getName();
                                    }
                                }
                            }
                        }
                        // deductionGoodsType ends up as the kind of the last processed row, so a
                        // mixed order is labelled by its final row.
                        deductionGoodsType = "item";
                    } else {
                        String ticketId = null;
                        String packageBarCode = goodsBase.getPackageBarCode();
                        // All rows of one package share a single ticket. The first row of the
                        // package consumes it and records the package price; later rows reuse it.
                        // Example: package P with three rows gives one ticket and three detail
                        // rows, each holding that row's own number.
                        if (ticketPackageMap.containsKey(packageBarCode)) {
                            ticketId = ticketPackageMap.get(packageBarCode);
                        } else {
                            ticketId = initTicketId(ticketInstanceId, ticketNo, classNoTickets);
                            ticketPackageMap.put(packageBarCode, ticketId);
                            ticketNum++;
                            useTickets.add(ticketId);
                            sb.append(ticketId).append(",");
                            useTicketMonys.put(ticketId, goodsBase.getPackagePrice());
                        }
                        String seqId = Global.getMachineId() + PosUtils.getSequence(5);
                        Object[] ticketRecordParam = new Object[18];
                        ticketRecordParam[0] = seqId;
                        ticketRecordParam[7] = goodsBase.getNumber();
                        ticketRecordParam[9] = ticketId;
                        ticketRecordParam[16] = packageBarCode;
                        initTicketRecordParam(ticketRecordParam, id, memberId, guideId, goodsBase);
                        details.add(ticketRecordParam);
                        deductionGoodsType = "packageitem";
                        if (!StringUtils.isNullOrEmpty(ticketId) && tickets != null && tickets.size() > 0) {
                            for (GoodsTicket ticket : tickets) {
                                if (ticket.getId().equals(ticketId)) {
                                    useTicketNo = ticket.getNo();
                                    useTicketName = ticket.getName();
                                }
                            }
                        }
                    }
                }
                // goodsNum counts units and ticketNum counts consumed tickets. Example: a single
                // item with number 2 plus a package of three rows with number 1 each gives 5 goods
                // and 3 tickets.
                goodsSalesTicketDeduction.setGoodsAmount(String.valueOf(goodsNum));
                goodsSalesTicketDeduction.setTicketAmount(String.valueOf(ticketNum));
                goodsSalesTicketDeduction.setDeductionGoodsType(deductionGoodsType);
                // 检查交接班
                String shiftCycleResult = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
                if (!shiftCycleResult.equals("CHECK_SUCCESS")) {
                    return shiftCycleResult;
                }
                // cycleId must be present in the context; a null value throws, and the catch
                // reports "抵扣失败".
                goodsSalesTicketDeduction.setCycleId(Global.getContext("cycleId").toString());
                // Header, details and ticket status updates all go through one MySQL connection
                // and are committed together further down.
                saveGoodsSalesTicketDeductionList(myqldbConn, goodsSalesTicketDeduction);
                saveGoodsSalesTicketDeductionDetailList(myqldbConn, details);
                updateTicketsStatus(myqldbConn, useTicketMonys, memberId, returnId);
                // Auto-sending is on unless the system parameter is set to something other than
                // "true". Any failure is logged and swallowed, so the deduction itself still
                // commits.
                if (Global.getSystemParam("goods:ticket:auto:sendflag", "true").equals("true")) {
                    List<GoodsTicket> sendTicketList = null;
                    try {
                        if(null == myqldbConn){
                            myqldbConn = DataBaseHelper.getMysqlConn();
                        }
                        // Reads back the detail rows just inserted on the same connection, so they
                        // are visible before commit.
                        List<GoodsSalesDetail> salesGoodsList = DataBaseHelper.queryAll(myqldbConn, GoodsSalesDetail.class, "goodsSalesTicketDeductionDetail.query", new Object[] { id });
                        sendTicketList = GoodsTicketService.sendTicketsByGoods(myqldbConn, connH2DB, id, memberId, salesGoodsList, currentUser.getOfficeId(), false, true, TicketSendBusinessEnum.POS);
                        GoodsTicketSynPrmUtils.addTicket(sendTicketList);
                    } catch (Exception e) {
                        LOG.error("抵扣券自动赠券失败！", e);
                    }
                }

            }
            // H2 inventory changes are committed first, then the MySQL order and ticket writes.
            connH2DB.commit();
            myqldbConn.commit();
            // Ticket synchronisation runs only after the MySQL commit has succeeded.
            GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(myqldbConn);
            LOG.error("用券id：{}", sb.toString());
            // The id list still ends with a comma when passed to the SMS call.
            GoodsTicketService.useTicketSms(sb.toString(), memberId, null);
            Map<String, Object> map = new HashMap<>();
            map.put("salesNo", returnId);
            map.put("useTicketNo", useTicketNo);
            map.put("useTicketName", useTicketName);
            // salesDate is null only when the goods list was empty; the current time is used
            // instead.
            if(null == salesDate){
                map.put("salesDate", Global.getCurDateTime());
            }else{
                map.put("salesDate", salesDate);
            }
            return JSON.toJSONString(JsonResultFactory.success("抵扣成功", map));
        } catch (Exception e) {
            LOG.error("deductionGoodsSubmit", e);
            return JSON.toJSONString(JsonResultFactory.error("抵扣失败"));
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(myqldbConn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * Returns the explicit instance id if one is given, otherwise the first remaining id of the
     * class. It then removes that id from the class's list, so the next call gets a different
     * ticket. Example: class A holds [t1, t2]. A call without an instance returns t1 and leaves
     * [t2]. A call with instance t2 instead returns t2 and leaves [t1].
     */
    private static String initTicketId(String ticketInstanceId, String ticketNo, Map<String, List<String>> classNoTickets) {
        List<String> tickIdList = classNoTickets.get(ticketNo);
        String ticketId = "";
        if (!StringUtils.isNullOrEmpty(ticketInstanceId)) {
            ticketId = ticketInstanceId;
        } else {
            ticketId = classNoTickets.get(ticketNo).get(0);
        }
        // Iterating a CopyOnWriteArrayList copy allows removal inside the loop, and every equal
        // entry is removed. The copy replaces the map entry.
        CopyOnWriteArrayList<String> cowList = new CopyOnWriteArrayList<>(tickIdList);
        for (String item : cowList) {
            if (item.equals(ticketId)) {
                cowList.remove(item);
            }
        }
        tickIdList = cowList;
        classNoTickets.put(ticketNo, tickIdList);
        return ticketId;
    }

    /**
     * Fills the detail slots shared by single and package rows. Slots 5 and 6 both hold the sales
     * price, slots 11 and 13 hold the same timestamp, slot 14 is "" and slot 15 is "0". The caller
     * sets slots 0, 7, 9 and 16.
     */
    private static void initTicketRecordParam(Object[] ticketRecordParam, String id, String memberId, String guideId, GoodsBase goodsBase) {
        User currentUser = (User)Global.getContext("currentUser");
        String userId = currentUser.getId();
        String officeId = currentUser.getOfficeId();
        String dateTime = Global.getCurDateTime();
        ticketRecordParam[1] = id;
        ticketRecordParam[2] = officeId;
        ticketRecordParam[3] = memberId;
        ticketRecordParam[4] = goodsBase.getGoodsId();
        ticketRecordParam[5] = goodsBase.getSalesPrice();
        ticketRecordParam[6] = goodsBase.getSalesPrice();
        ticketRecordParam[8] = guideId;
        ticketRecordParam[10] = userId;
        ticketRecordParam[11] = dateTime;
        ticketRecordParam[12] = userId;
        ticketRecordParam[13] = dateTime;
        ticketRecordParam[14] = "";
        ticketRecordParam[15] = "0";
        // 处理序列号
        if (CommonUtils.isNotEmpty(goodsBase.getSecurityList())) {
            List<Map<String, String>> securityList = new ArrayList<>();
            for (GoodsSalesDetailExtend security : goodsBase.getSecurityList()) {
                Map<String, String> securityMap = new HashMap<>();
                securityMap.put("securityCode", security.getSecurityCode());
                securityMap.put("seriesNumber", security.getSeriesNumber());
                securityList.add(securityMap);
            }
            ticketRecordParam[17] = JSON.toJSONString(securityList);
        } else {
            ticketRecordParam[17] = null;
        }
    }

    /**
     * The 21 values must stay in the column order of goodsSalesTicketDeduction.insert. A failure
     * is rethrown as a RuntimeException, which the caller's catch turns into "抵扣失败".
     */
    private static void saveGoodsSalesTicketDeductionList(Connection myqldbConn, GoodsSalesTicketDeduction goodsSalesTicketDeduction) {
        List<Object> deductionList = new ArrayList<>();
        deductionList.add(goodsSalesTicketDeduction.getId());
        deductionList.add(goodsSalesTicketDeduction.getSalesDate());
        deductionList.add(goodsSalesTicketDeduction.getSalesdepartId());
        deductionList.add(goodsSalesTicketDeduction.getMemberId());
        deductionList.add(goodsSalesTicketDeduction.getCashierId());
        deductionList.add(goodsSalesTicketDeduction.getGuideId());
        deductionList.add(goodsSalesTicketDeduction.getMachineId());
        deductionList.add(goodsSalesTicketDeduction.getRealPay());
        deductionList.add(goodsSalesTicketDeduction.getPayStatus());
        deductionList.add(goodsSalesTicketDeduction.getSalesChannelId());
        deductionList.add(goodsSalesTicketDeduction.getSalesFlag());
        deductionList.add(goodsSalesTicketDeduction.getErrInfo());
        deductionList.add(goodsSalesTicketDeduction.getGoodsAmount());
        deductionList.add(goodsSalesTicketDeduction.getTicketAmount());
        deductionList.add(goodsSalesTicketDeduction.getCycleId());
        deductionList.add(goodsSalesTicketDeduction.getCreateBy());
        deductionList.add(goodsSalesTicketDeduction.getCreateDate());
        deductionList.add(goodsSalesTicketDeduction.getUpdateBy());
        deductionList.add(goodsSalesTicketDeduction.getUpdateDate());
        deductionList.add(goodsSalesTicketDeduction.getRemarks());
        deductionList.add(goodsSalesTicketDeduction.getDeductionGoodsType());
        try {
            DataBaseHelper.save(myqldbConn, "goodsSalesTicketDeduction.insert", deductionList.toArray());
        } catch (Exception e) {
            LOG.error(e);
            throw new RuntimeException("保存抵扣单数据表失败");
        }
    }

    /**
     * Converts every row to a String[18] for batchSave. Non-null slots use toString and null slots
     * stay null. Example: slot 7 holding Integer 1 becomes "1". An empty list writes nothing.
     */
    private static void saveGoodsSalesTicketDeductionDetailList(Connection mySqlConn, List<Object[]> details) throws SQLException {
        if (null != details && !details.isEmpty()) {
            String[][] recordArray = new String[details.size()][18];
            Iterator<Object[]> detailIterator = details.iterator();

            int i = 0;
            while(detailIterator.hasNext()) {
                Object[] arr = detailIterator.next();

                for(int j = 0; j < arr.length; ++j) {
                    if (null != arr[j]) {
                        recordArray[i][j] = arr[j].toString();
                    }
                }

                ++i;
            }

            DataBaseHelper.batchSave(mySqlConn, "goodsSalesTicketDeductionDetail.insert", recordArray);
        }

    }

    /**
     * Issues one update per consumed ticket. Each sets status "02" (which deductionGoodsSubmit
     * then rejects on reuse), the recorded money, the use time, the member, and exField9 as the
     * order id.
     */
    private static void updateTicketsStatus(Connection myqldbConn, Map<String, Long> useTickets, String memberId, String salesId) throws SQLException {
        Iterator<Map.Entry<String, Long>> entryIterator = useTickets.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Long> entry = entryIterator.next();
            GoodsTicket ticket = new GoodsTicket();
            ticket.setId(entry.getKey());
            ticket.setMoney(String.valueOf(entry.getValue()));
            ticket.setUsedTime(Global.getCurrentDateTime());
            ticket.setMemberId(memberId);
            ticket.setStatus("02");
            ticket.setExField9(salesId);
            GoodsTicketService.updateTicket(ticket, myqldbConn);
        }

    }

    /**
     * Without a mobile and without an id, the search filters by time range and office. Otherwise a
     * blank mobile or id is replaced by "ALL", and the values are bound in the named query's
     * order: id, id, mobile, mobile, office.
     */
    public static String searchDeductionOrder(String officeId, String mobile, String id, String beginTime, String endTime) {
        Connection myqldbConn = null;
        try {
            myqldbConn = DataBaseHelper.getMysqlConn();
            if (myqldbConn == null) {
                LOG.error("searchDeductionOrder:获取远程数据连接失败！");
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            List<GoodsSalesTicketDeduction> deductionList = null;
            if (StringUtils.isNullOrEmpty(mobile) && StringUtils.isNullOrEmpty(id)) {
                deductionList = DataBaseHelper.queryAll(myqldbConn, GoodsSalesTicketDeduction.class, "ticket.searchDeductionOrder.time", new Object[] {beginTime, endTime, officeId});
            } else {
                mobile = StringUtils.isNullOrEmpty(mobile) ? "ALL" : mobile;
                id = StringUtils.isNullOrEmpty(id) ? "ALL" : id;
                deductionList = DataBaseHelper.queryAll(myqldbConn, GoodsSalesTicketDeduction.class, "ticket.searchDeductionOrder.mobileOrId", new Object[] {id, id, mobile, mobile, officeId});
            }

            myqldbConn.commit();
            return JSON.toJSONString(JsonResultFactory.success("查询抵扣订单信息成功", deductionList));
        } catch (Exception e) {
            LOG.error("searchDeductionOrder失败", e);
            return JSON.toJSONString(JsonResultFactory.error("查询抵扣订单信息失败"));
        } finally {
            try {
                DbUtils.close(myqldbConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * Returns the stored detail rows of one deduction order by its id.
     */
    public static String searchDeductionOrderDetail(String deductionId) {
        Connection myqldbConn = null;
        try {
            myqldbConn = DataBaseHelper.getMysqlConn();
            if (myqldbConn == null) {
                LOG.error("searchDeductionOrderDetail:获取远程数据连接失败！");
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            List<GoodsSalesTicketDeductionDetail> deductionDetailList = DataBaseHelper.queryAll(myqldbConn, GoodsSalesTicketDeductionDetail.class, "ticket.GoodsSalesTicketDeductionDetail", new Object[] { deductionId});
            myqldbConn.commit();
            return JSON.toJSONString(JsonResultFactory.success("查询抵扣订单明细信息成功", deductionDetailList));
        } catch (Exception e) {
            LOG.error("searchDeductionOrderDetail失败", e);
            return JSON.toJSONString(JsonResultFactory.error("查询抵扣订单明细信息失败"));
        } finally {
            try {
                DbUtils.close(myqldbConn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 查找商品信息
     */
    public static List<GoodsBase> queryGoodsBaseByIds(Connection h2Conn, Connection mysqlConn, String ids) {
        // ids must already be a quoted, comma-separated list, which is inlined into the SQL.
        // Returns null for empty ids or on any error. Callers that use CollectionUtils.isNotEmpty
        // treat null as no result.
        try {
            if (StringUtils.isNullOrEmpty(ids)) {
                return null;
            }
            String sqlTemplate = DataBaseHelper.getSql("goodsBase.queryByIds");
            String sql = sqlTemplate.replace("{0}", ids);
            List<GoodsBase> baseList = DataBaseHelper.queryAll(h2Conn, GoodsBase.class, sql, null);
            // Falls back to MySQL only when H2 returned nothing and Global.networkCheck() is
            // false. Backslashes in the list are doubled for the MySQL copy of the SQL.
            if (CommonUtils.isEmptyForList(baseList) && !Global.networkCheck()) {
                String mysqlSql = sqlTemplate.replace("{0}", ids.replace("\\", "\\\\"));
                baseList = DataBaseHelper.queryAll(mysqlConn, GoodsBase.class, mysqlSql, new Object[] { ids});
            }
            return baseList;
        } catch (Exception e) {
            LOG.error("查询商品信息失败：", e);
            return null;
        }
    }

}
