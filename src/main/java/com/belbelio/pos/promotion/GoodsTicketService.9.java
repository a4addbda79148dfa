package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.service.MsCardTypeDef;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsTicketService {
    private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

    public static List<GoodsSalesItemPojo> curSalesGoodsList = null;

    public static Map<String, GoodsBase> goodsBaseMap = new HashMap<>();

    /**
     * Copies the shared ticket money and ticket list from salseItem onto the first matching line
     * of the list, then stops. With a line id, both line id and goods id must match. Without one,
     * only lines that also lack an id match by goods id. salseItem must have a goods id.
     */
    private static void setGoodsItems(List<GoodsSalesItemPojo> goodsPromtionSales, GoodsSalesItemPojo salseItem) {
        if(null == goodsPromtionSales || goodsPromtionSales.isEmpty()) {
            return;
        }
        for (GoodsSalesItemPojo item : goodsPromtionSales) {
            boolean flag = false;
            // flag stays false only when both lines have ids and they differ.
            if(!StringUtils.isNullOrEmpty(salseItem.getId()) && !StringUtils.isNullOrEmpty(item.getId())){
                if(item.getId().equals(salseItem.getId())){
                    flag = true;
                }
            }else
            {
                flag=true;
            }
            if(!StringUtils.isNullOrEmpty(salseItem.getId())){
                if(salseItem.getId().equals(item.getId()) &&
                        salseItem.getGoodsId().equals(item.getGoodsId()) && flag){//same line id and goods id
                    item.setShareTicketMoney(salseItem.getShareTicketMoney());
                    item.setTicketPojoList(salseItem.getTicketPojoList());
                    return;
                }
            } else {//no line id: match by goods id only
                if(StringUtils.isNullOrEmpty(item.getId()) &&
                        salseItem.getGoodsId().equals(item.getGoodsId()) && flag){
                    item.setShareTicketMoney(salseItem.getShareTicketMoney());
                    item.setTicketPojoList(salseItem.getTicketPojoList());
                    return;
                }
            }
        }
    }

    /**
     * Copies the shared ticket money and ticket list onto the first entry with the same id and the
     * same transaction price. The prices are compared as long values, and entries with a null
     * price never match.
     */
    private static void setServiceItems(List<MsCardTypeDef> servicePromtionSales, MsCardTypeDef serviceItem) {
        if(null == servicePromtionSales || servicePromtionSales.isEmpty()) {
            return;
        }
        for (MsCardTypeDef item : servicePromtionSales) {
            //same service id
            if(serviceItem.getId().equals(item.getId())){
                //and the same transaction price
                if(serviceItem.getTransactionPrice()!=null&&item.getTransactionPrice()!=null&&serviceItem.getTransactionPrice().longValue()==item.getTransactionPrice().longValue()){
                    item.setShareTicketMoney(serviceItem.getShareTicketMoney());
                    item.setTicketPojoList(serviceItem.getTicketPojoList());
                    return;
                }

            }
        }
    }

    /**
     * Computes, without saving, the tickets that the given goods would be sent.
     * @param memberId
     * @param salesGoodsListJson
     * @return
     */
    public static String testSendTicketsByGoods(String memberId, String salesGoodsListJson) {
        Connection conn = null;
        try {
            List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);

            if (salesGoodsList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("\u5f53\u524d\u6ca1\u6709\u9009\u62e9\u7684\u5546\u54c1\uff01", null));
            }

            conn = DataBaseHelper.getMysqlConn();

            List<GoodsTicket> sendTicketList = new ArrayList<>();

            // The second date parameter is the current time plus one year, formatted to the
            // second.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, 1);
            Date date = new Date(c.getTimeInMillis());
            String beginDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());

            List<GoodsTicketClassify> ticketClassList = DataBaseHelper.queryAll(conn, GoodsTicketClassify.class, "GoodsTicketClassAllTest.query", new Object[]{"1", beginDate, Global.getCurDateTime()});
            if (null == ticketClassList || ticketClassList.isEmpty()) {
                // Returns null rather than a JSON result when no ticket class is found, so callers
                // must handle null.
                return null;
            }
            List<GoodsSalesItemPojo> curSalesList = new ArrayList<>();
            for (GoodsSalesDetail item : salesGoodsList) {
                GoodsSalesItemPojo goodsItem = setGoodsItem(item);
                curSalesList.add(goodsItem);
            }

            // The converted lines are kept in the static fields, where they outlive this call.
            // goodsBaseMap is replaced only when the list is not empty.
            curSalesGoodsList = curSalesList;
            if (CollectionUtils.isNotEmpty(curSalesGoodsList)) {
                List<String> goodsIdList = curSalesGoodsList.stream().map(p -> p.getGoodsId()).collect(Collectors.toList());
                goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
            }
            List<String> classSeries = new ArrayList<>();
            List<GoodsTicket> goodsTicketUses = new ArrayList<>();
            for (GoodsTicketClassify classItem : ticketClassList) {
                //skip classes that are not sent
                if (!"1".equals(classItem.getSendFlag()))
                    continue;

                // A class flagged this way is not sent when the sale already uses a ticket of that
                // same class.
                if ("1".equals(classItem.getSendWhenUse())) {
                    //load the tickets used in this sale once
                    if (goodsTicketUses.size() == 0) {
                        String ticketIds = "";
                        List<Object> ticketIdParams = new ArrayList<>();
                        for (GoodsSalesItemPojo goodsItem : curSalesList) {
                            if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                                // One placeholder is added per goods line that carries a ticket
                                // id. The values are bound separately through ticketIdParams, so
                                // the two lists stay in the same order.
                                ticketIds += "?,";
                                ticketIdParams.add(goodsItem.getTicketId());
                            }
                        }

                        if (!StringUtils.isNullOrEmpty(ticketIds)) {
                            // Drops the trailing comma and wraps the list. For example, three ids
                            // give "(?,?,?)".
                            ticketIds = "(" + ticketIds.substring(0, ticketIds.length() - 1) + ")";
                            String sql = DataBaseHelper.getSql("GoodsTicket.classId.queryList");
                            // The named query holds {0} where the placeholder list goes, because
                            // an IN list of variable length cannot be one parameter.
                            sql = sql.replace("{0}", ticketIds);
                            goodsTicketUses = DataBaseHelper.queryAll(conn, GoodsTicket.class, sql, ticketIdParams.toArray());
                        }
                    }

                    boolean isUseTicket = false;
                    for (GoodsTicket goodsTicketUseItem : goodsTicketUses) {
                        if (classItem.getId().equals(goodsTicketUseItem.getClassId())) {
                            isUseTicket = true;
                            break;
                        }
                    }

                    //a ticket of this class is used in this sale
                    if (isUseTicket) {
                        continue;
                    }
                }

                boolean sendFlag = false;
                //empty: send for any matching goods, "2": by total money, "3": by total number
                String sendType = classItem.getSendType();
                long allMoney = 0;
                int allNumber = 0;
                // With an empty sendType the loop stops at the first goods that passes the rules.
                // For "2" and "3" it sums over every passing goods line.
                for (GoodsSalesItemPojo goodsItem : curSalesList) {
                    boolean flag = false;
                    if(!StringUtils.isNullOrEmpty(classItem.getSendRuleId())){
                        // The rule check runs once per goods line, using that line's goods data,
                        // the member and the whole sale.
                        Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItem, null,goodsBaseMap);
                        flag = checkInRules(classItem.getSendRuleId(), param, curSalesList, memberId);
                    }else{
                        flag = true;
                    }
                    if (flag && StringUtils.isNullOrEmpty(sendType)) {
                        break;
                    } else if (flag && "2".equals(sendType)) {
                        // Adds each passing line's deal price times its quantity. For example, a
                        // deal price of 1500 and a quantity of 2 adds 3000.
                        allMoney += (goodsItem.getDealPrice() * goodsItem.getSalesNumber());
                    } else if (flag && "3".equals(sendType)) {
                        allNumber += goodsItem.getSalesNumber();
                    }
                }
                if (StringUtils.isNullOrEmpty(sendType)) {
                    sendFlag = true;
                } else if ("2".equals(sendType) && null != classItem.getSendFullMoney()) {
                    if (allMoney >= classItem.getSendFullMoney().longValue()) {
                        sendFlag = true;
                    }
                } else if ("3".equals(sendType) && null != classItem.getSendFullNum()) {
                    if (allNumber >= classItem.getSendFullNum().intValue()) {
                        sendFlag = true;
                    }
                }
                //only one class per series is sent
                if (sendFlag && (StringUtils.isNullOrEmpty(classItem.getSeries()) ||
                        classSeries.isEmpty() || !classSeries.contains(classItem.getSeries()))) {
                    GoodsTicket ticket = null;
                    if ("1".equals(classItem.getIncrease())) {
                        //one ticket per full threshold reached
                        if ("2".equals(sendType) && null != classItem.getSendFullMoney() &&
                                !classItem.getSendFullMoney().equals(BigDecimal.ZERO)) {
                            // One ticket is sent per full threshold reached, and integer division
                            // drops the remainder. For example, allMoney 25000 with a threshold of
                            // 10000 gives 2 tickets.
                            for (int i = 0; i < allMoney / classItem.getSendFullMoney().longValue(); i++) {
                                ticket = buildGoodsTicket(classItem, memberId, null, null, null, null);
                                sendTicketList.add(ticket);

                                //limit the count when a multiple is set
                                if (classItem.getIncreaseMultiple() > 0 && i >= classItem.getIncreaseMultiple() - 1)
                                    break;
                            }
                        } else if ("3".equals(sendType) && null != classItem.getSendFullNum() &&
                                !classItem.getSendFullNum().equals(BigDecimal.ZERO)) {
                            for (int i = 0; i < allNumber / classItem.getSendFullNum().intValue(); i++) {
                                ticket = buildGoodsTicket(classItem, memberId, null, null, null, null);
                                sendTicketList.add(ticket);

                                //limit the count when a multiple is set
                                if (classItem.getIncreaseMultiple() > 0 && i >= classItem.getIncreaseMultiple() - 1)
                                    break;
                            }
                        }
                    } else {
                        ticket = buildGoodsTicket(classItem, memberId, null, null, null, null);
                        sendTicketList.add(ticket);
                    }
                    if (!StringUtils.isNullOrEmpty(classItem.getSeries()))
                        classSeries.add(classItem.getSeries());
                }
            }
            Map<String, Object> map = new HashMap<>();
            if (null != sendTicketList) {
                map.put("testSendTicketList", sendTicketList);
            }

            // The computed tickets are returned under testSendTicketList and are not written
            // anywhere.
            return JSON.toJSONString(JsonResultFactory.success("\u83b7\u53d6\u5238\u6210\u529f\uff01", map));
        } catch (SQLException e) {
            LOG.error("\u8d08\u9001\u4f18\u60e0\u5238\u5931\u8d25\uff1a", e);
            return JSON.toJSONString(JsonResultFactory.error("\u8d08\u9001\u4f18\u60e0\u5238\u5931\u8d25"));
        } catch (Exception e) {
            LOG.error("\u8d08\u9001\u4f18\u60e0\u5238\u5931\u8d25\uff1a", e);
            return JSON.toJSONString(JsonResultFactory.error("\u8d08\u9001\u4f18\u60e0\u5238\u5931\u8d25"));
        } finally {
            // Runs on every exit, including the early returns, so the connection opened above is
            // always released.
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
            }
        }
    }

    /**
     * Sends tickets by promotion with the source "promotion".
     *
     * @param mySqlconn
     * @param connH2DB
     * @param salesNo
     * @param memberId
     * @param salesdepartId
     * @param gpRelations
     * @param realPay
     * @param isOnlinePay
     * @param salesGoodsList
     * @return
     * @throws SQLException
     */
    public static List<GoodsTicket> sendTicketsByPromotion(Connection mySqlconn, Connection connH2DB, String salesNo, String memberId,
                                                           String salesdepartId,  List<GoodsPromotionRelationPojo> gpRelations,
                                                           Long realPay, boolean isOnlinePay, List<GoodsSalesDetail> salesGoodsList) throws SQLException {
        return sendTicketsByPromotion(mySqlconn, connH2DB, salesNo, memberId, salesdepartId, gpRelations, realPay, isOnlinePay, salesGoodsList, "promotion");
    }
}
