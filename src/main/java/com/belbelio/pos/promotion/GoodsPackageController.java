/*
 * Recomputes the ticket grants of one combination package in a shopping cart.
 * goodsPackageSendTicket parses the cart, existing promotion relations and ticket-class map from
 * JSON, selects the package lines that carry a promotion and the G function, and strips that
 * promotion's earlier grant with removeTicket. It loads the rule from H2, falling back to MySQL.
 * If a selected line has function 7, it sets the package count with clacDNum and calls
 * GoodsSalesController.sendTickets, which fills the shared static
 * GoodsSalesController.tickClassMap. That map is cleared before and after each call and merged
 * into the returned map.
 */
package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsPackageDetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
 * 购物车组合包送券
 *
 */
public class GoodsPackageController {

    private static final Logger logger = LogManager.getLogger(GoodsPackageController.class);

    /**
     * 组合商品分享
     */
    public static final String P_SHARE_FLAG = "1";

    /**
     * 组合包送券
     *
     * @param goodsListJson
     * @param packageId
     * @param goodsPromotionListJson
     * @param tickClassMapJson
     * @return
     */
    public static String goodsPackageSendTicket(String goodsListJson, String packageId, String goodsPromotionListJson, String tickClassMapJson) {
        // A missing cart or package id fails at once with an error result. Empty ticket and
        // relation JSON are allowed and start from empty collections.
        if (StringUtils.isNullOrEmpty(goodsListJson) || StringUtils.isNullOrEmpty(packageId)) {
            return JSON.toJSONString(JsonResultFactory.error("参数错误"));
        }
        //商品列表
        List<GoodsSalesItemPojo> goodsSalesTempList = JSON.parseArray(goodsListJson, GoodsSalesItemPojo.class);
        if (CommonUtils.isEmptyForList(goodsSalesTempList)) {
            return JSON.toJSONString(JsonResultFactory.error("参数错误"));
        }
        //促销对应商品关系
        List<GoodsPromotionRelationPojo> goodsPromotionList = new ArrayList<>();
        //券种信息
        Map<String, GoodsTicketClassify> tickClassMap = new HashMap<>();
        if (!StringUtils.isNullOrEmpty(tickClassMapJson)) {
            tickClassMap = JSON.parseObject(tickClassMapJson, new TypeReference<Map<String, GoodsTicketClassify>>() {
            }.getType());
        }
        if (!StringUtils.isNullOrEmpty(goodsPromotionListJson)) {
            goodsPromotionList = JSON.parseArray(goodsPromotionListJson, GoodsPromotionRelationPojo.class);
        }
        //初始化送券的类对象，防止被之前的运算影响
        GoodsSalesController.tickClassMap.clear();
        //送券的商品
        List<GoodsSalesItemPojo> goodsSalesList = goodsSalesTempList.stream().filter(it -> !StringUtils.isNullOrEmpty(it.autoDisPromId)).filter(it -> packageId.equals(it.getGoodsPackageId())).filter(it -> Arrays.asList(Optional.ofNullable(it.getFunctions()).orElse("").split(",")).contains("G")).collect(Collectors.toList());
        //每个组合包送券的促销是同一个
        String promotionId = goodsSalesList.stream().map(GoodsSalesItemPojo::getAutoDisPromId).filter(Objects::nonNull).findFirst().orElse(null);
        // Only lines with a promotion id, in this package, whose comma-separated functions contain
        // G are selected. When none is selected, or no promotion id is found, the inputs are
        // echoed back unchanged as a success.
        if (StringUtils.isNullOrEmpty(promotionId)) {
            Map<String, Object> result = new HashMap<>();
            result.put("goodsPromotionRelation", goodsPromotionList);
            result.put("goodsSalesList", goodsSalesTempList);
            result.put("tickClassMap", tickClassMap);
            return JSON.toJSONString(JsonResultFactory.success(result));
        }
        //1、移除之前组合包赠送券的数据
        removeTicket(promotionId, goodsPromotionList, tickClassMap);
        Connection conn = null;
        Connection mySqlConn = null;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            //2.获取对应的促销规则
            PromotionSelectPojo base = DataBaseHelper.queryOne(conn, PromotionSelectPojo.class, "GoodsPromotionBase.query", new Object[]{promotionId});
            // An H2 miss falls back to the same query on MySQL.
            if (base == null) {
                base = DataBaseHelper.queryOne(mySqlConn, PromotionSelectPojo.class, "GoodsPromotionBase.query", new Object[]{promotionId});
            }

            //查询是否有送券
            long count = goodsSalesList.stream().filter(it -> Arrays.asList(Optional.ofNullable(it.getFunctions()).orElse("").split(",")).contains("7")).count();
            //有
            if (count > 0) {
                //3、获取到促销对应的券种信息
                List<GoodsTicketRel> ticketRelList = GoodsTicketService.queryPromTicketRelWithCache(mySqlConn, promotionId, "S");
                // Only the ticket relations of type S are used, and repeated class ids are joined
                // once: classes A, B, A become "A,B" on the rule.
                if (CommonUtils.isNotEmptyForList(ticketRelList)) {
                    String classIdJoin = ticketRelList.stream().map(it -> it.getTicketClassId()).distinct().collect(Collectors.joining(","));
                    base.setTicketClassId(classIdJoin);
                    //5. 设定组合包的份数
                    clacDNum(packageId, goodsSalesList, mySqlConn, base);
                    //获取商品基础信息
                    List<String> goodsIdList = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(goodsSalesList)) {
                        goodsIdList = goodsSalesList.stream().map(p -> p.getGoodsId()).collect(Collectors.toList());
                    }
                    Map<String, GoodsBase> goodsBaseMapParam = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);

                    //6. 送券
                    GoodsSalesController.sendTickets(goodsPromotionList, base, null, null, goodsSalesList, goodsBaseMapParam);
                }
            } else {
                //无送券时只维护促销关系
                GoodsPromotionRelationPojo goodsPromotion = new GoodsPromotionRelationPojo();
                // With no function-7 line, a type 15 relation is recorded using the functions of
                // the first selected line. The list is non-empty here because a promotion id came
                // from it.
                goodsPromotion.setPromotionType("15");
                goodsPromotion.setPromotionId(promotionId);
                goodsPromotion.setFunctions(goodsSalesList.get(0).getFunctions());
                goodsPromotionList.add(goodsPromotion);
            }
            // Every relation gets a gpRelMap, but only relations of this promotion get an entry
            // mapping the promotion id to the index ids of all selected package lines.
            if (!goodsPromotionList.isEmpty()) {
                for (GoodsPromotionRelationPojo rela : goodsPromotionList) {
                    if (null == rela.getGpRelMap()) {
                        rela.setGpRelMap(new HashMap<>());
                    }
                    if (!promotionId.equals(rela.getPromotionId())) {
                        continue;
                    }
                    List<String> list = goodsSalesList.stream().map(GoodsSalesItemPojo::getIndexId).collect(Collectors.toList());
                    rela.getGpRelMap().put(rela.getPromotionId(), list);
                }
            }
            //7. 记录商品与分享促销关系
            for (GoodsSalesItemPojo salesItem : goodsSalesList) {
                // Each selected line is marked as shared and gets its own relation carrying its
                // index id and the rule's type and functions.
                GoodsPromotionRelationPojo goodsPromotion = GoodsSalesController.addGoodsProRelation(promotionId, salesItem.getGoodsId(), P_SHARE_FLAG, null, base.isRepeatJoinFlag());
                salesItem.setPromotionShare(P_SHARE_FLAG);
                goodsPromotion.setIndexId(salesItem.getIndexId());
                goodsPromotion.setPromotionType(base.getPromotionType());
                goodsPromotion.setFunctions(base.getFunctions());
                goodsPromotionList.add(goodsPromotion);
            }
            //8、汇总券种信息
            Map<String, GoodsTicketClassify> finalTickClassMap = tickClassMap;
            // A JSON round trip copies the tickets granted in this call, so the clear in finally
            // cannot touch them. A class already in the caller's map has its sent count increased,
            // for example 2 existing plus 1 new gives 3. An unknown class is added under its own
            // id.
            if (GoodsSalesController.tickClassMap.size() > 0) {
                //放入发送的券
                String json = JSON.toJSONString(GoodsSalesController.tickClassMap);
                Map<String, GoodsTicketClassify> newTicketMap = JSON.parseObject(json, new TypeReference<Map<String, GoodsTicketClassify>>() {
                }.getType());
                newTicketMap.forEach((k, v) -> {
                    GoodsTicketClassify classify = finalTickClassMap.get(k);
                    if (null == classify) {
                        //添加
                        finalTickClassMap.put(v.getId(), v);
                    } else {
                        //累加
                        classify.setSendedNum(classify.getSendedNum() + v.getSendedNum());
                    }
                });
            }
            Map<String, Object> result = new HashMap<>();
            result.put("goodsPromotionRelation", goodsPromotionList);
            result.put("goodsSalesList", goodsSalesTempList);
            result.put("tickClassMap", finalTickClassMap);
            return JSON.toJSONString(JsonResultFactory.success(result));
        } catch (Exception e) {
            // Any exception, including a rule missing from both databases, becomes an error result
            // after logging.
            logger.error("送券失败", e);
            return JSON.toJSONString(JsonResultFactory.error("送券失败"));
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
            // Clearing the shared static map here, as well as before the calculation, keeps grants
            // from leaking into the next call even on failure.
            GoodsSalesController.tickClassMap.clear();
        }
    }

    /**
     * 设定组合包的份数
     *
     * @param packageId
     * @param goodsSalesList
     * @param mySqlConn
     * @param base
     * @throws SQLException
     */
    private static void clacDNum(String packageId, List<GoodsSalesItemPojo> goodsSalesList, Connection mySqlConn, PromotionSelectPojo base) throws SQLException {
        // The package count is the largest whole quotient of sales quantity over the required
        // count across matching goods. For example, 5 of goods A needing 2 gives 2, and 3 of goods
        // B needing 1 gives 3, so the count is 3. With no match, or a result of 0, the count falls
        // back to 1.
        List<GoodsPackageDetail> goodsPackageDetails = DataBaseHelper.queryAll(mySqlConn, GoodsPackageDetail.class, "goodsPackageDetailById.query", new Object[]{packageId});
        Integer num = null;
        for (GoodsSalesItemPojo itemPojo : goodsSalesList) {
            for (GoodsPackageDetail detail : goodsPackageDetails) {
                if (itemPojo.getGoodsId().equals(detail.getGoodsId())) {
                    // Rounding DOWN drops partial sets, so 5 divided by 2 gives 2.
                    BigDecimal decimal = new BigDecimal(String.valueOf(itemPojo.getSalesNumber())).divide(new BigDecimal(detail.getGoodsCount()), 0, RoundingMode.DOWN);
                    if (null == num) {
                        num = decimal.intValue();
                    } else {
                        if (num <= decimal.intValue()) {
                            num = decimal.intValue();
                        }
                    }
                }
            }
        }
        if (null == num || num <= 0) {
            num = 1;
        }
        base.setDNum(num.longValue());
    }

    /**
     * 移除对应组合包的赠送券
     *
     * @param promotionId
     * @param goodsPromotionList
     * @param tickClassMap
     */
    private static void removeTicket(String promotionId, List<GoodsPromotionRelationPojo> goodsPromotionList, Map<String, GoodsTicketClassify> tickClassMap) {
        // Walks the relations from the end so that removing index i does not shift entries still
        // to be visited. For each relation of the promotion, its sent count is subtracted from the
        // map entry. When the relation's count covers the entry, for example 3 against 2, the
        // class is queued for removal instead of being left at zero or below. Relations of the
        // promotion are removed even when they have no ticket classes.
        if (CommonUtils.isEmptyForList(goodsPromotionList)) {
            return;
        }
        List<String> classIdList = new ArrayList<>();
        for (int i = goodsPromotionList.size() - 1; i >= 0; i--) {
            GoodsPromotionRelationPojo pojo = goodsPromotionList.get(i);
            if (promotionId.equals(pojo.getPromotionId())) {
                List<GoodsTicketClassify> classiList = pojo.getGoodsTicketClassiList();
                if (CommonUtils.isNotEmptyForList(classiList)) {
                    for (GoodsTicketClassify classify : classiList) {
                        GoodsTicketClassify ticketClassify = tickClassMap.get(classify.getId());
                        if (null == ticketClassify) {
                            continue;
                        }
                        long relationSendedNum = classify.getSendedNum();
                        long mapSendedNum = ticketClassify.getSendedNum();
                        if (relationSendedNum >= mapSendedNum) {
                            //扣减后为0
                            classIdList.add(classify.getId());
                        } else {
                            //更新发送数量
                            ticketClassify.setSendedNum((int) (mapSendedNum - relationSendedNum));
                        }
                    }
                }
                goodsPromotionList.remove(i);
            }
        }

        // Removal waits until every relation is processed, so each later relation of the promotion
        // still finds its map entry.
        classIdList.forEach(tickClassMap::remove);
    }
}
