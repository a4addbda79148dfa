package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.common.utils.jsonresult.JsonResultSuccess;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.service.MsCardTypeDef;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Applies goods tickets to a sales list, either one ticket or a batch. Each public call opens its
 * own MySQL and local H2 connections and closes both in finally.
 */
public class GoodsTicketService {
    private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

    /**
     * 规则验证
     */
    private static boolean checkInRules(String ruleIds,Map<String,Object> param,List<GoodsSalesItemPojo> curSalesList,String memberId){
        // Returns true as soon as one rule passes. A null or empty id string gives false without
        // evaluating any rule.
        boolean flag = false;
        if(StringUtils.isNullOrEmpty(ruleIds)){
            return flag;
        }

        String[] ruleIdList = ruleIds.split("\\,");

        for(String ruleId :ruleIdList){
            boolean excuteFlag = PromotionUtils.excutePromotionRule(ruleId,param,curSalesList, memberId);

            if(excuteFlag){
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * 规则验证
     */
    private static boolean checkInServiceRules(String ruleIds,Map<String,Object> param,List<MsCardTypeDef> curSalesList,String memberId,String ruleId){
        boolean flag = false;
        if(StringUtils.isNullOrEmpty(ruleIds)){
            return flag;
        }

        String[] ruleIdList = ruleIds.split("\\,");

        for(String eachRuleId :ruleIdList){
            boolean executeFlag = PromotionUtils.
                    executeServicePromotionRule(eachRuleId, param, curSalesList);

            if(executeFlag){
                flag = true;
                ruleId=eachRuleId;
                break;
            }
        }

        return flag;
    }

    /**
     * 转义SQL字符串字面量中的反斜杠与单引号
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal.
        // For example, a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public static String useTicketsByGoods(Object totalPriceObject, String ticketNo, String salesInfoJStr,
        String salesItemListJStr, String goodsPromotionRelationJson, String preSalesActivity) {
        Connection mySqlconn = null;
        Connection h2DBConn = null;
        try {
            mySqlconn = DataBaseHelper.getMysqlConn();
            h2DBConn = DataBaseHelper.getLocalH2DBConn();
            // The five trailing nulls fill the ticket, classify, cart and goods-map arguments that
            // the batch path loads in advance.
            String result = useTicketsByGoods(totalPriceObject, ticketNo, salesInfoJStr, salesItemListJStr, goodsPromotionRelationJson, preSalesActivity, mySqlconn,
                h2DBConn,null,null,null,null,null);
            return result;
        } catch (Exception e) {
            // Any failure rolls back only the MySQL connection, logs the error and falls through
            // to the generic error result below.
            DataBaseHelper.rollbackWithoutException(mySqlconn);
            LOG.error("使用优惠券失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(mySqlconn);
            DataBaseHelper.closeWithoutException(h2DBConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
    }

    public static String batchUseTicketsByGoods(Object totalPriceObject, String ticketIds, String salesInfoJStr,
        String salesItemListJStr, String goodsPromotionRelationJson, String preSalesActivity, Object useMergeTicketCount) {
        Connection mySqlconn = null;
        Connection h2DBConn = null;
        try {
            // An empty id list returns before any connection is opened.
            if (StringUtils.isNullOrEmpty(ticketIds)) {
                return JSON.toJSONString(JsonResultFactory.error("没获取到券码，请重新输入！", null));
            }
            mySqlconn = DataBaseHelper.getMysqlConn();
            h2DBConn = DataBaseHelper.getLocalH2DBConn();
            DataBaseHelper.getSql("GoodsTicketByNos.query");
            List<String> list = new ArrayList<>();
            list.addAll(Arrays.asList(ticketIds.split(",")));
            // Defaults to the number of ids supplied. useMergeTicketCount replaces it only in the
            // message text. A non-numeric value throws and ends in the generic error.
            int useCount = list.size();
            if (null != useMergeTicketCount) {
                useCount = Integer.parseInt(String.valueOf(useMergeTicketCount));
            }
            List<GoodsSalesItemPojo> goodsSalesTempList = JSON.parseArray(salesItemListJStr, GoodsSalesItemPojo.class);
            //购物车优惠券ids
            List<String> cartTicketIds = new ArrayList<>();
            // Tickets already on cart rows join the query list, so they load in the same query.
            // They are also tracked on their own as cart tickets.
            goodsSalesTempList.forEach(it -> {
                if (StringUtils.isNullOrEmpty(it.getTicketId())) {
                    return;
                }
                list.add(it.getTicketId());
                cartTicketIds.add(it.getTicketId());
            });
            // Removes duplicate ids, then escapes and quotes each one. For example, ids a and b'c
            // become 'a','b''c'.
            String ticketJoin = list.stream().distinct().map(id -> "'".concat(escapeSqlLiteral(id)).concat("'"))
                .collect(Collectors.joining(","));
            //当前使用及购物车中的优惠券list
            List<GoodsTicket> goodsTickets = batchQueryTicketInfoById(mySqlconn, ticketJoin);
            List<String> classIdList = goodsTickets.stream().map(it -> it.getClassId()).distinct().collect(Collectors.toList());
            List<GoodsTicketClassify> classifyList = queryTicketClassListWithCache(mySqlconn, classIdList);
            //购物车优惠券list
            List<GoodsTicket> cartTicketList = goodsTickets.stream().filter(it -> cartTicketIds.contains(it.getId())).distinct().collect(Collectors.toList());
            List<String> cartClassIds = cartTicketList.stream().map(it -> it.getClassId()).distinct().collect(Collectors.toList());
            List<GoodsTicketClassify> cartClassifyList = classifyList.stream().filter(it -> cartClassIds.contains(it.getId())).collect(Collectors.toList());
            Map<String, Object> resultMap = new HashMap<>();
            List<GoodsSalesItemPojo> goodsTicketPojoList = new ArrayList<>();
            Map<String, List<GoodsSalesItemPojo>> relaGoodsListMap = new HashMap<>();
            List<GoodsSalesItemPojo> salesItemList = new ArrayList<>();
            String ticketNoJoin = null;
            String result = null;
            List<String> goodsIdList = goodsSalesTempList.stream().map(it -> it.getGoodsId())
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
            List<String> goodsIdList2 = goodsTickets.stream().map(it -> it.getGoodsId())
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
            // Goods from cart rows and from tickets are resolved in a single lookup.
            goodsIdList.addAll(goodsIdList2);
            Map<String, GoodsBase> mapByGoodsBaseList = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
            String errorMsg = "";
            // Follows the caller's id order. An unknown ticket or class is skipped without a
            // message. The first error stops the loop, and tickets applied before it are kept.
            for (String ticketId : ticketIds.split(",")) {
                GoodsTicket ticket = goodsTickets.stream().filter(it -> it.getId().equals(ticketId)).findFirst().orElse(null);
                if (ticket == null) {
                    continue;
                }
                GoodsTicketClassify classify = classifyList.stream().filter(it -> it.getId().equals(ticket.getClassId())).findFirst().orElse(null);
                if (classify == null) {
                    continue;
                }
                // Each call gets the sales list and total produced by the previous ticket, so
                // discounts stack in id order.
                result = useTicketsByGoods(totalPriceObject, ticket.getNo(), salesInfoJStr,
                    salesItemListJStr, goodsPromotionRelationJson, preSalesActivity, mySqlconn, h2DBConn, ticket, classify, cartTicketList, cartClassifyList, mapByGoodsBaseList);
                JsonResultSuccess jsonResult = JSON.parseObject(result, JsonResultSuccess.class);
                if ("error".equalsIgnoreCase(jsonResult.getResult())) {
                    errorMsg = "剩余优惠券无法使用原因：" + jsonResult.getInfo();
                    break;
                }
                // Adding the applied ticket to the cart list lets later tickets be checked against
                // it.
                cartTicketList.add(ticket);
                Map<String, Object> map = (Map<String, Object>) jsonResult.getData();
                List<GoodsSalesItemPojo> goodsSalesList = JSON.parseArray(map.get("goodsSalesList").toString(), GoodsSalesItemPojo.class);
                List<GoodsSalesItemPojo> goodsTicketList = JSON.parseArray(map.get("goodsTicketList").toString(), GoodsSalesItemPojo.class);
                List<GoodsSalesItemPojo> goodsTicketRelation = JSON.parseArray(map.get("goodsTicketRelation").toString(), GoodsSalesItemPojo.class);
                relaGoodsListMap.put(ticketId, goodsTicketRelation);
                // Holds only the value from the last ticket that had a relation list.
                if (CollectionUtils.isNotEmpty(goodsTicketRelation) && CollectionUtils.isNotEmpty(goodsTicketRelation.get(0).getTicketPojoList())) {
                    ticketNoJoin = goodsTicketRelation.get(0).getTicketPojoList().
                        stream().map(it -> it.getTicketNo()).distinct().collect(Collectors.joining(","));
                }
                goodsTicketList.forEach(it -> {
                    it.setDealPrice(it.getSalesPrice());
                    it.setTicketNo(ticket.getNo());
                });
                //goodsTicketPojoList增加优惠券步骤后的返回数据
                goodsSalesList.add(goodsTicketList.get(0));
                goodsTicketPojoList.add(goodsTicketList.get(0));
                salesItemList = goodsSalesList;
                salesItemListJStr = JSON.toJSONString(goodsSalesList);
                new BigDecimal(goodsTicketList.get(0).getDealPrice().longValue());
                // The new total is the sum of dealPrice × salesNumber, with a null price counted
                // as 0 and a null number as 1. For example, rows (500, 2) and (300, null) give
                // 1300.
                totalPriceObject = goodsSalesList.stream().map(it -> (Long) Optional.ofNullable(it.getDealPrice()).orElse(0L) * ((Integer) Optional.ofNullable(it.getSalesNumber()).orElse(1))).reduce(Long::sum).orElse(0L);
            }

            // When no ticket was applied, returns the last per-ticket result. This is the error
            // that stopped the loop, or null if every id was skipped.
            if (CommonUtils.isEmptyForList(goodsTicketPojoList)) {
                return result;
            }
            //salesItemList去除已使用的优惠券行
            for (Iterator<GoodsSalesItemPojo> iterator = salesItemList.iterator(); iterator.hasNext(); ) {
                GoodsSalesItemPojo goodsSalesItemPojo = iterator.next();
                long count = goodsTicketPojoList.stream().filter(it -> it.getId().equals(goodsSalesItemPojo.getId())).count();
                if (count > 0) {
                    iterator.remove();
                }
            }
            //清空优惠券行的dealPrice
            goodsTicketPojoList.forEach(it -> it.setDealPrice(null));
            resultMap.put("goodsSalesList", salesItemList);
            resultMap.put("goodsTicketRelationMap", relaGoodsListMap);
            resultMap.put("goodsTicketList", goodsTicketPojoList);
            resultMap.put("ticketNoJoin", ticketNoJoin);
            resultMap.put("useMergeTicketCount", goodsTicketPojoList.size());
            resultMap.put("errorMsg", errorMsg);
            return JSON.toJSONString(JsonResultFactory.success("批量使用优惠券" + useCount + "张，当前已使用"+goodsTicketPojoList.size()+"张\n" + errorMsg, resultMap));
        } catch (Exception e) {
            DataBaseHelper.rollbackWithoutException(mySqlconn);
            LOG.error("使用优惠券失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(mySqlconn);
            DataBaseHelper.closeWithoutException(h2DBConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
    }
}
