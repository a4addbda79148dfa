package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.pos.goods.GoodsBase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 根据规则控制商品销售,处理商品的促销
 */
public class GoodsSalesController {
    private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);
    /**
     * 当前销售商品
     */
    public static List<GoodsSalesItemPojo> curSalesList = null;

    /**
     * Shared goods data, used by excutePromotionRule whenever the caller passes an empty map.
     */
    public static Map<String, GoodsBase> goodsBaseMap = new HashMap<>();

    /**
     * 当前会员
     */
    public static String memberId = null;

    /**
     * 处理 买 一组 件商品， 或者必须是 一组商品一起购买
     *
     * @param promotionShowList
     * @param salesTempList
     * @param proItem
     * @param allGoodsIdList
     * @throws Exception
     */
    private static void dealNumberPromotion(List<PromotionSelectPojo> promotionShowList, List<GoodsSalesItemPojo> salesTempList,
                                            GoodsPromotionBase proItem, List<String> allGoodsIdList) throws Exception {
        // dNum stays null unless doubleFlag is set. A non-null dNum is the number of times the
        // promotion applies.
        boolean doubleFlag = getDoubleFlag(proItem.getFunctions());
        Long dNum = null;
        if (getAndFlag(proItem.getFunctions())) { // 必须一次性购买一个组合的商品才能促销
            if (null != proItem.getRuleId()) {// 规则适用
                // Every rule must reach its own quantity, otherwise nothing is shown for this
                // promotion.
                boolean resultFlag = judgeRulesList(memberId, proItem, salesTempList);
                if (!resultFlag) {
                    return;
                }
                if (doubleFlag) {// 多次执行
                    String[] ruleIds = proItem.getRuleId().split(",");
                    String[] amount = proItem.getNumber().split(",");
                    Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
                    for (String ruleId : ruleIds) {
                        Long salesTotalNumber = 0L;
                        if (null != salesTempList) {
                            for (GoodsSalesItemPojo goodsItem : salesTempList) {
                                // 是否满足规则
                                if (excutePromotionRule(memberId, goodsItem, ruleId, new HashMap<String, GoodsBase>())) {
                                    salesTotalNumber += goodsItem.getSalesNumber();// 购买的订单商品数量
                                }
                            }
                        }
                        // Integer division truncates, and dNum keeps the smallest multiple over
                        // all rules. Example: amounts 2 and 3 with matching quantities 5 and 7
                        // give counts 2 and 2, so dNum is 2.
                        Long count = salesTotalNumber / Long.valueOf(ruleAmounts.get(ruleId));
                        if (null != dNum) {
                            if (count <= dNum) {
                                dNum = count;
                            }
                        } else {
                            dNum = count;
                        }
                    }
                }
            } else if (null != proItem.getGoodsId()) { // 商品适用
                // A true result ends the method without adding the promotion.
                boolean resultFlag = isGoodsAndNumber(salesTempList, allGoodsIdList, proItem);
                if (resultFlag) {
                    return;
                }

                if (doubleFlag) {// 是否叠加 多次执行
                    String[] goodsIdArray = proItem.getGoodsId().split(",");
                    String[] amount = proItem.getNumber().split(",");
                    Map<String, String> goodsAmounts = getGoodsAmount(goodsIdArray, amount);
                    for (String goodsId : goodsIdArray) {
                        for (GoodsSalesItemPojo salesItem : salesTempList) { // 判断是否存在
                            if (salesItem.getGoodsId().equals(goodsId)) {
                                // Each sales line is divided on its own, so two lines of the same
                                // goods id are not summed. A goods id absent from the sale leaves
                                // dNum unchanged.
                                Long count = salesItem.getSalesNumber() / Long.valueOf(goodsAmounts.get(goodsId)); // 策略倍数
                                if (null != dNum) {
                                    if (count <= dNum) {
                                        dNum = count;
                                    }
                                } else {
                                    dNum = count;
                                }
                            }
                        }
                    }
                }
            }

            // When doubleFlag is false, dNum is still null here and the promotion is added with a
            // null multiple.
            putInPromotionShowList(promotionShowList, proItem, dNum);

        } else { // 满足其中一个商品即可促销
            int salesTotalNumber = 0;

            if (null != proItem.getRuleId()) {// 规则适用
                for (GoodsSalesItemPojo salesItem : salesTempList) {
                    // Any single rule is enough here, unlike the combined branch, where each rule
                    // must reach its own amount.
                    if (checkInRules(memberId, salesItem, proItem.getRuleId(), new HashMap<String, GoodsBase>())) {
                        salesTotalNumber += salesItem.getSalesNumber();
                    }
                }
            } else if (null != proItem.getGoodsId()) { // 商品适用
                for (GoodsSalesItemPojo salesItem : salesTempList) { // 判断是否存在
                    if (PromotionUtils.isContains(proItem.getGoodsId(), salesItem.getGoodsId())) {
                        salesTotalNumber += salesItem.getSalesNumber();
                    }
                }
            }
            // This check runs only after summing. An empty number aborts the whole calculation
            // with an exception rather than skipping this promotion.
            if (StringUtils.isNullOrEmpty(proItem.getNumber())) {
                throw new Exception("促销配置错误，促销商品数量不能为空, 促销编码：" + proItem.getCode());
            }
            // The positive check keeps the division below from ever dividing by zero. Example:
            // number 3 and 7 matching pieces give dNum 2. The number is parsed as one integer, so
            // a comma list like the one used in the combined branch throws NumberFormatException.
            if (salesTotalNumber >= Integer.parseInt(proItem.getNumber()) && Integer.parseInt(proItem.getNumber()) > 0) {
                if (doubleFlag) {
                    dNum = Long.valueOf(String.valueOf(salesTotalNumber / Integer.parseInt(proItem.getNumber())));
                }
                putInPromotionShowList(promotionShowList, proItem, dNum);
            }
        }
    }

    /**
     * 按满足第一个规则的商品数量，从数量阶梯中取对应的值
     *
     * @param memberId
     * @param proItem
     * @param selectGoodsList
     * @return
     * @throws Exception
     */
    private static Long judgeExRulesList(String memberId, GoodsPromotionBase proItem, List<GoodsSalesItemPojo> selectGoodsList) throws Exception {
        Long dNum = null;
        if (null != proItem.getNumber() && null != proItem.getRuleId()) {
            String[] ruleIdList = proItem.getRuleId().split(",");
            String[] numberArray = proItem.getNumber().split(",");
            String[] discountPriceList = proItem.getDiscountPrice().split(",");
            int salesTotalNumber = 0;
            if (null != selectGoodsList) {
                for (GoodsSalesItemPojo goodsItem : selectGoodsList) {
                    if (filterPakcagePromotion(goodsItem, proItem.getPromotionType())) {
                        continue;
                    }
                    // For promotion type "17", lines already marked with ispromotion "1" do not
                    // count.
                    if ("17".equals(proItem.getPromotionType()) && "1".equals(goodsItem.getIspromotion())) {
                        continue;
                    }
                    // Only the first rule id counts toward the quantity; further ids in the list
                    // are ignored.
                    if (!excutePromotionRule(memberId, goodsItem, ruleIdList[0], new HashMap<String, GoodsBase>())) {
                        continue;
                    }
                    salesTotalNumber += goodsItem.getSalesNumber();
                }
            }
            // 从大到小排序
            Map<Integer, Long> map = new TreeMap<Integer, Long>((o1, o2) -> o2 - o1);

            for (int i = 0; i < numberArray.length; i++) {
                // Thresholds and discount prices pair by index, and each price is divided by 10000
                // and truncated by longValue. Example: numbers "2,5" with prices "100000,250000"
                // give tiers 5→25 and 2→10, so 3 pieces yield 10. A repeated threshold keeps the
                // later price.
                map.put(Integer.valueOf(numberArray[i]), new BigDecimal(discountPriceList[i]).divide(new BigDecimal("10000")).longValue());
            }
            // Keys run from largest down, so the first threshold not above the total is the
            // highest tier reached. Below every threshold, dNum stays null.
            for (Integer key : map.keySet()) {
                if (salesTotalNumber >= key) {
                    dNum = map.get(key);
                    break;
                }
            }
            return dNum;
        }
        return dNum;
    }

    /**
     * 判断多个规则同时满足
     *
     * @param memberId
     * @param proItem
     * @param selectGoodsList
     * @return
     * @throws Exception
     */
    private static boolean judgeRulesList(String memberId, GoodsPromotionBase proItem, List<GoodsSalesItemPojo> selectGoodsList) throws Exception {
        String[] ruleIds = proItem.getRuleId().split(",");
        String[] amount = proItem.getNumber().split(",");
        Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
        boolean resultFlag = false;
        for (String id : ruleIds) {
            int salesTotalNumber = 0;
            if (null != selectGoodsList) { // 必须同时满足
                for (GoodsSalesItemPojo goodsItem : selectGoodsList) {
                    if (filterPakcagePromotion(goodsItem, proItem.getPromotionType())) {
                        continue;
                    }
                    if (!excutePromotionRule(memberId, goodsItem, id, new HashMap<String, GoodsBase>())) {
                        continue;
                    }
                    salesTotalNumber += goodsItem.getSalesNumber();
                }
            }
            // The loop stops at the first rule whose quantity falls short. The result is true only
            // if every rule is met.
            if (salesTotalNumber >= Long.valueOf(ruleAmounts.get(id))) {
                resultFlag = true;
            } else {
                resultFlag = false;
                break;
            }
        }
        return resultFlag;
    }

    /**
     * 商品是否在规则范围
     *
     * @param salesItem
     * @param ruleIds
     * @return
     * @throws Exception
     */
    public static boolean checkInRules(String memberId, GoodsSalesItemPojo salesItem, String ruleIds, Map<String, GoodsBase> goodsBaseMapParam) throws Exception {
        boolean resultFlag = false;
        // A null rule list never matches. Otherwise any one rule in the comma list is enough.
        if (null == ruleIds) {
            return resultFlag;
        }
        String[] ruleIdList = ruleIds.split(",");
        for (String ruleId : ruleIdList) { // 规则，判断是否只要是其中一个规则满足就算满足条件
            if (excutePromotionRule(memberId, salesItem, ruleId, goodsBaseMapParam)) {
                resultFlag = true;
                break;
            }
        }
        return resultFlag;
    }

    /**
     * 判断是否满足规则
     *
     * @param memberId
     * @param goodsSalesInfo
     * @param ruleIds
     * @return
     * @throws Exception
     */
    private static boolean judgeRules(String memberId, GoodsSalesItemPojo goodsSalesInfo, String ruleIds) throws Exception {
        // Same as checkInRules, except that an empty string also yields false and the shared
        // goodsBaseMap is always used.
        if (ruleIds != null && !ruleIds.isEmpty()) {
            boolean meetFlag = false;
            String[] ruleIdList = ruleIds.split(",");
            for (String id : ruleIdList) {
                if (excutePromotionRule(memberId, goodsSalesInfo, id, new HashMap<String, GoodsBase>())) {
                    meetFlag = true;
                    break;
                }
            }
            return meetFlag;
        }
        return false;
    }

    /**
     * 执行规则
     *
     * @param goodsItem
     * @param ruleId
     * @return
     * @throws SQLException
     */
    public static boolean excutePromotionRule(String memberId, GoodsSalesItemPojo goodsItem, String ruleId, Map<String, GoodsBase> goodsBaseMapParam) throws SQLException {
        // An empty map falls back to the shared static goodsBaseMap, and that includes the fresh
        // HashMap most callers pass. Only a non-empty map overrides it.
        if (goodsBaseMapParam.isEmpty()) {
            goodsBaseMapParam = GoodsSalesController.goodsBaseMap;
        }
        Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItem, null, goodsBaseMapParam);
        // Rule evaluation also sees the static curSalesList as well as the given memberId.
        return PromotionUtils.excutePromotionRule(ruleId, param, curSalesList, memberId);
    }

    public static GoodsPromotionDetail getPromotionDetail(String promotionId) throws SQLException {
        GoodsPromotionDetail promotionCond = new GoodsPromotionDetail();
        promotionCond.setPromotionId(promotionId);
        // 商品促销明细
        Connection connH2DB = null;
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();

            List<GoodsPromotionDetail> promotionDetailList = GoodsPromotionBaseService.getPromotionDetail(connH2DB,
                    promotionId);
            if (null != promotionDetailList && !promotionDetailList.isEmpty()) {
                // Only the first detail row is returned; no row gives null.
                GoodsPromotionDetail promotionDetail = promotionDetailList.get(0);
                return promotionDetail;
            }

        } catch (SQLException e) {
            throw e;
        } finally {
            // The connection is closed on every path. A failure to close is logged, not thrown, so
            // it never replaces the result or the SQLException.
            try {
                DbUtils.close(connH2DB);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return null;
    }

    /**
     * 根据促销ID集合批量查询促销明细信息
     * @param promotionIds 促销ID集合
     * @return Map<促销ID, 促销明细对象>，查询不到数据的促销ID不在结果中
     * @throws SQLException
     */
    public static Map<String, GoodsPromotionDetail> getPromotionDetailMap(Collection<String> promotionIds) throws SQLException {
        if (promotionIds == null || promotionIds.isEmpty()) {
            // The empty results are immutable, so callers must not add to them.
            return Collections.emptyMap();
        }
        
        // 过滤掉无效的促销ID（null或空字符串）
        List<String> ids = promotionIds.stream()
                .filter(id -> !StringUtils.isNullOrEmpty(id))
                .distinct()
                .collect(Collectors.toList());
        
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        
        Connection connH2DB = null;
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            
            // 使用IN条件批量查询
            String promIds = CommonUtils.listToStrSplitByDot(ids);
            String sql = DataBaseHelper.getSql("GoodsPromotionDetail.queryByPromIds");
            // The id list is spliced into the SQL text at {0}, and no bind parameters are passed.
            // The list format from listToStrSplitByDot must therefore fit the query text.
            sql = sql.replace("{0}", promIds);
            
            List<GoodsPromotionDetail> detailList = DataBaseHelper.queryAll(connH2DB, GoodsPromotionDetail.class, sql, new Object[0]);
            
            if (detailList == null || detailList.isEmpty()) {
                return Collections.emptyMap();
            }
            
            // 转换为Map，key为promotionId，value为GoodsPromotionDetail对象
            // 如果同一个promotionId有多个记录，保留第一个
            return detailList.stream()
                    .collect(Collectors.toMap(
                            GoodsPromotionDetail::getPromotionId,
                            detail -> detail,
                            (existing, replacement) -> existing // 如果有重复，保留第一个
                    ));
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 用销售商品替换促销商品列表中对应的未促销商品，数量和成交价取两者中较小的值
     *
     * @param goodsPromtionSales
     * @param salseItem
     */
    private static void setGoodsItems(List<GoodsSalesItemPojo> goodsPromtionSales, GoodsSalesItemPojo salseItem) {
        if (null != goodsPromtionSales && !goodsPromtionSales.isEmpty()) {
            Iterator<GoodsSalesItemPojo> it = goodsPromtionSales.iterator();
            while (it.hasNext()) {
                GoodsSalesItemPojo item = it.next();
                boolean guideFlag = true;
                // Guide ids only have to match when both settings are "true". In that case they
                // must both be empty or be equal.
                if ("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false")) &&
                        "true".equals(Global.getPosProperties("pos.shop.container", "false"))) {
                    guideFlag = (StringUtils.isNullOrEmpty(item.getGuideId()) && StringUtils.isNullOrEmpty(salseItem.getGuideId()))
                            || (!StringUtils.isNullOrEmpty(item.getGuideId()) && item.getGuideId().equals(salseItem.getGuideId()));
                }
                // Only the first unpromoted line with the same goods id and index id is replaced.
                if (salseItem.getGoodsId().equals(item.getGoodsId()) && salseItem.getIndexId().equals(item.getIndexId()) && !"1".equals(item.getIspromotion()) && guideFlag) {
                    // The incoming item is clamped down to the existing line and is itself
                    // changed. Example: an existing line of 2 pieces at 50 and an incoming 3
                    // pieces at 60 leave the incoming item at 2 pieces at 50.
                    if (salseItem.getSalesNumber() > item.getSalesNumber()) {
                        salseItem.setSalesNumber(item.getSalesNumber());
                    }
                    if (salseItem.getDealPrice() > item.getDealPrice()) {
                        salseItem.setDealPrice(item.getDealPrice());
                    }
                    // The replacement goes to the end, so list order changes. Adding makes the
                    // iterator stale, and the break right after stops it being used again, which
                    // would throw ConcurrentModificationException.
                    it.remove();
                    goodsPromtionSales.add(salseItem);
                    break;
                }
            }
        }
    }

    /**
     * 新增 或者重置商品促销
     *
     * @param promotionId
     * @param goodsId
     * @param isPromotionShare
     * @param isSettle
     * @return
     */
    public static GoodsPromotionRelationPojo addGoodsProRelation(String promotionId, String goodsId, String isPromotionShare, String isSettle, boolean repeartedFlag) {
        // Each call returns a new object. Deal price and index id are left for the caller to set.
        GoodsPromotionRelationPojo goodsPromotion = new GoodsPromotionRelationPojo();
        goodsPromotion.setIsPromotionShare(isPromotionShare);
        goodsPromotion.setIsSettle(isSettle);
        goodsPromotion.setGoodsId(goodsId);
        goodsPromotion.setPromotionId(promotionId);
        goodsPromotion.setRepeatJoinFlag(repeartedFlag);
        return goodsPromotion;
    }

    /**
     * 指定打折商品范围
     *
     * @param goodsPromotionList
     * @param goodsSalesList
     * @param promotion
     * @param goodsPromtionSales
     * @throws Exception
     */
    private static void dealDiscount(List<GoodsPromotionRelationPojo> goodsPromotionList, List<GoodsSalesItemPojo> goodsSalesList, PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsPromtionSales) throws Exception {
        if (null != promotion.getGoodsId()) {
            for (GoodsSalesItemPojo salseItem : goodsSalesList) {
                if (PromotionUtils.isContains(promotion.getGoodsId(), salseItem.getGoodsId())) {
                    boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
                    if(!gpRelaFlag){
                        continue;
                    }
                    boolean flag = setDistcount(goodsPromtionSales, salseItem, promotion);
                    GoodsPromotionRelationPojo goodsPromotion;
                    // A relation is built only when a list is given. setDDiscoutPrice is still
                    // called with a null list, and it then returns without changes.
                    if (null != goodsPromotionList) {
                        goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                        goodsPromotion.setDealPrice(salseItem.getDealPrice());
                        // 追加重复价格
                        if (flag) {
                            // This runs before the new relation is appended below, so the new
                            // relation itself is never touched here.
                            goodsPromotionList.forEach(item -> {
                                if (!StringUtils.isNullOrEmpty(item.getGoodsId()) && item.getGoodsId().equals(goodsPromotion.getGoodsId())) {
                                    item.setDealPrice(goodsPromotion.getDealPrice());
                                    // Returning from the lambda only ends the step for this
                                    // element, not the forEach. Every earlier relation for the
                                    // same goods id therefore gets the new deal price.
                                    return;
                                }
                            });
                        }
                        goodsPromotion.setIndexId(salseItem.getIndexId());
                        goodsPromotionList.add(goodsPromotion); // 促销商品列表
                    }
                    // 设置原始金额或者成交金额
                    setDDiscoutPrice(goodsPromotionList, promotion, salseItem);
                }
            }
        } else if (null != promotion.getRuleId()) {
            boolean andFlag = getAndFlag(promotion.getFunctions());
            Iterator<GoodsSalesItemPojo> salespList = goodsSalesList.iterator();
            while (salespList.hasNext()) {
                GoodsSalesItemPojo salseItem = salespList.next();
                if (andFlag) {
                    if (checkInRules(memberId, salseItem, promotion.getRuleId(), new HashMap<String, GoodsBase>())) {
                        boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
                        if (!gpRelaFlag) {
                            continue;
                        }
                        boolean flag = setDistcount(goodsPromtionSales, salseItem, promotion);
                        GoodsPromotionRelationPojo goodsPromotion;
                        if (null != goodsPromotionList) {
                            goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                            goodsPromotion.setDealPrice(salseItem.getDealPrice());
                            // 追加重复价格
                            if (flag) {
                                goodsPromotionList.forEach(item -> {
                                    if (!StringUtils.isNullOrEmpty(item.getGoodsId()) && item.getGoodsId().equals(goodsPromotion.getGoodsId()) && Objects.equals(item.getDealPrice(), goodsPromotion.getDealPrice())) {
                                        item.setDealPrice(goodsPromotion.getDealPrice());
                                        return;
                                    }
                                });
                            }
                            goodsPromotion.setIndexId(salseItem.getIndexId());
                            goodsPromotionList.add(goodsPromotion); // 促销商品列表
                        }
                        // 设置原始金额或者成交金额
                        setDDiscoutPrice(goodsPromotionList, promotion, salseItem);
                    }
                } else {
                    if (checkInRules(memberId, salseItem, promotion.getRuleId(), new HashMap<String, GoodsBase>())) {
                        boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
                        if (!gpRelaFlag) {
                            continue;
                        }
                        boolean flag = setDistcount(goodsPromtionSales, salseItem, promotion);
                        GoodsPromotionRelationPojo goodsPromotion;
                        if (null != goodsPromotionList) {
                            goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                            goodsPromotion.setDealPrice(salseItem.getDealPrice());
                            // 追加重复价格
                            if (flag) {
                                goodsPromotionList.forEach(item -> {
                                    if (!StringUtils.isNullOrEmpty(item.getGoodsId()) && item.getGoodsId().equals(goodsPromotion.getGoodsId()) && Objects.equals(item.getDealPrice(), goodsPromotion.getDealPrice())) {
                                        item.setDealPrice(goodsPromotion.getDealPrice());
                                        return;
                                    }
                                });
                            }
                            goodsPromotion.setIndexId(salseItem.getIndexId());
                            goodsPromotionList.add(goodsPromotion); // 促销商品列表
                        }
                        // 设置原始金额或者成交金额
                        setDDiscoutPrice(goodsPromotionList, promotion, salseItem);
                    }
                }
            }
        }
    }

    /**
     * 设置原始金额和成交金额
     *
     * @param goodsPromotionList
     * @param promotion
     * @param salseItem
     */
    private static void setDDiscoutPrice(List<GoodsPromotionRelationPojo> goodsPromotionList, PromotionSelectPojo promotion, GoodsSalesItemPojo salseItem) {
        // 多个折扣
        if (getRepeatJoinFlag(promotion.getFunctions()) && salseItem.isDiscountFlag()) {
            // This applies only to promotions that allow repeated joining and to items already
            // flagged as discounted. It copies the item's last and current deal price onto the
            // first matching relation.
            GoodsPromotionRelationPojo goodsPromotion = getGoodsPromotionItem(goodsPromotionList, promotion.getId(), salseItem.getGoodsId());
            // The lookup gives null when the list is null or empty, or holds no relation for this
            // promotion and goods.
            if (null == goodsPromotion) {
                return;
            }
            goodsPromotion.setLastDealPrice(salseItem.getLastDealPrice());
            goodsPromotion.setDealPrice(salseItem.getDealPrice());
            salseItem.setDiscountFlag(true);
        }
    }

    /**
     * 查找指定促销和商品对应的促销关系
     *
     * @param goodsPromotionList
     * @param promotionId
     * @param goodsId
     * @return
     */
    private static GoodsPromotionRelationPojo getGoodsPromotionItem(List<GoodsPromotionRelationPojo> goodsPromotionList, String promotionId, String goodsId) {
        GoodsPromotionRelationPojo goodsPromotion = null;
        if (null != goodsPromotionList && !goodsPromotionList.isEmpty()) {
            for (GoodsPromotionRelationPojo item : goodsPromotionList) {
                // promotionId and goodsId must be non-null, and the first matching relation wins.
                if (promotionId.equals(item.getPromotionId()) && goodsId.equals(item.getGoodsId())) {
                    goodsPromotion = item;
                    break;
                }
            }
        }
        return goodsPromotion;
    }

}
