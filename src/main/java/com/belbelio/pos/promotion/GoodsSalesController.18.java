package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesController {

    private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);

    /**
     * Static and shared by every call. It is the member id passed to rule matching in
     * dealPackagePrice.
     */
    public static String memberId = null;

    /**
     * 计算组合促销，按组合份数拆分商品条目并记录促销关系
     */
    private static void dealPackagePrice(List<GoodsPromotionRelationPojo> goodsPromotionRelationList, List<GoodsSalesItemPojo> goodsSalesList, PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsSalesShowList, GoodsSalesInfoPojo salesInfo) throws SQLException {

        // Without a combination price there is nothing to allocate, and the lists are left
        // untouched.
        Long extraMoney = promotion.getExtraMoney();
        if (null == extraMoney) {
            return;
        }

        // Lines are told apart by sales guide only when both properties are "true".
        boolean salesGuiderFlag = ("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false")) && "true".equals(Global.getPosProperties("pos.shop.container", "false")));
        //满足组合条件的商品
        Map<String, Integer> goodsCount = new HashMap<>();
        List<GoodsSalesItemPojo> goodsList = new ArrayList<>();

        //过滤有效的商品
        for (GoodsSalesItemPojo salesItem : goodsSalesList) {
            if (filterPakcagePromotion(salesItem, promotion.getPromotionType()))
                continue;
            //不满足当前商品参数的过滤
            if (null == promotion.getGoodsId() || !PromotionUtils.isContains(promotion.getGoodsId(), salesItem.getGoodsId())) {
                continue;
            }

            boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem, promotion);
            //不参还是参加
            if (!gpRelaFlag) {
                continue;
            }

            //自动折扣-dealPrice为等级折扣后的所价格
            //处理等级价格
            if(salesItem.isAutoDiscount()) {
                // The level-discounted price is saved in oriDealPrice and totalPrice is rebuilt
                // from it. dealPrice is then replaced for the combination calculation, trying the
                // super-member price first, then the member price, then the plain sales price. It
                // is put back from oriDealPrice at the end of this method.
                salesItem.setOriDealPrice(salesItem.getDealPrice());//保存原折扣后折扣
                salesItem.setTotalPrice(salesItem.getDealPrice() * salesItem.getSalesNumber());
                if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId()) && null != salesItem.getSuperSalesPrice()) {
                    salesItem.setDealPrice(salesItem.getSuperSalesPrice());
                } else if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && null != salesItem.getMemberPrice()) {
                    salesItem.setDealPrice(salesItem.getMemberPrice());
                } else {
                    salesItem.setDealPrice(salesItem.getSalesPrice());
                }
            }

            // Several lines of the same goods add up into one count.
            Integer count = goodsCount.get(salesItem.getGoodsId());
            if (null == count) {
                count = 0;
            }
            count += salesItem.getSalesNumber();
            goodsCount.put(salesItem.getGoodsId(), count);
            goodsList.add(salesItem);
        }


        //存储规则对应的商品 k--ruleId v--商品
        Map<String, List<GoodsSalesItemPojo>> ruleMap = new HashMap<>();
        List<String> distinctBarcode = new ArrayList<>();
        // This stays null when there is no rule id. It is only read in the rule branch, which
        // requires a rule id.
        List<Map.Entry<String, String>> ruleEntrys = null;
        if (null != promotion.getRuleId()) {
            //规则对应的数量
            Map<String, String> ruleNumberMap = getGoodsAmount(promotion.getRuleId(), promotion.getNumber());
            ruleEntrys = new ArrayList<>(ruleNumberMap.entrySet());
            //规则个数从小到大排序
            Collections.sort(ruleEntrys, Comparator.comparing(e -> e.getValue()));

            for (Map.Entry<String, String> entry : ruleEntrys) {
                String id = entry.getKey();
                List<GoodsSalesItemPojo> rGoodsList = new ArrayList<>();
                for (GoodsSalesItemPojo salesItem : goodsSalesList) {

                    if (filterPakcagePromotion(salesItem, promotion.getPromotionType()))
                        continue;
                    // 不满足对应规则参数的过滤
                    boolean needAdd = excutePromotionRule(memberId, salesItem, id, new HashMap<String, Object>());
                    //满足当前规则
                    if (needAdd) {
                        boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem, promotion);//互斥和叠加
                        //不参还是参加
                        if (!gpRelaFlag) {
                            continue;
                        }

                        //自动折扣-dealPrice为等级折扣后的所价格
                        //处理等级价格
                        if(salesItem.isAutoDiscount()) {
                            salesItem.setOriDealPrice(salesItem.getDealPrice());//保存原折扣后折扣
                            salesItem.setTotalPrice(salesItem.getDealPrice() * salesItem.getSalesNumber());
                            if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId()) && null != salesItem.getSuperSalesPrice()) {
                                salesItem.setDealPrice(salesItem.getSuperSalesPrice());
                            } else if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && null != salesItem.getMemberPrice()) {
                                salesItem.setDealPrice(salesItem.getMemberPrice());
                            } else {
                                salesItem.setDealPrice(salesItem.getSalesPrice());
                            }
                        }

                        String barCode = salesItem.getBarCode();
                        if (salesGuiderFlag) {
                            barCode += StringUtils.isNullOrEmpty(salesItem.getGuideId()) ? "" : salesItem.getGuideId();
                        }
                        //相同型号的商品支持导购员
                        if (!distinctBarcode.contains(barCode)) {
                            rGoodsList.add(salesItem);
                            distinctBarcode.add(barCode);
                        }
                    }
                }
                ruleMap.put(id, rGoodsList);
            }
        }

        //不满足当前商品参数的过滤
        if (null != promotion.getGoodsId() && goodsList.isEmpty()) {
            return;
        }

        long dealAllMoney = 0;
        long totalSalesNumber = 0;

        if (null != promotion.getGoodsId() && salesGuiderFlag) {
            int multiple = 0;
            //规则对应的数量  对应多少份数
            Map<String, String> goodsNumberMap = getGoodsAmount(promotion.getGoodsId(), promotion.getNumber());

            for (Map.Entry<String, Integer> entry : goodsCount.entrySet()) {
                String key = entry.getKey();
                Integer value = entry.getValue();
                int tempNum = CommonUtils.stringToInt(goodsNumberMap.get(key));
                if (tempNum == 0 || value == 0) {
                    continue;
                }
                // This is integer division, so floor has no effect. multiple is the smallest
                // number of full sets over all goods. Example: A needs 2 and has 5, B needs 1 and
                // has 3; that gives 2 and 3, so multiple is 2.
                int floor = (int) Math.floor(value / tempNum);
                if (multiple == 0) {
                    multiple = floor;
                } else {
                    multiple = Math.min(multiple, floor);
                }
            }
            // If no goods reaches its required count, or none has one, one set is still applied.
            if (multiple == 0) {
                multiple = 1;
            }

            Map<String, Integer> goodsMultiple = new HashMap<>();
            for (Map.Entry<String, Integer> entry : goodsCount.entrySet()) {
                String key = entry.getKey();
                // This is the quantity each goods must give to the combination: its required count
                // × multiple.
                int tempNum = CommonUtils.stringToInt(goodsNumberMap.get(key)) * multiple;
                goodsMultiple.put(key, tempNum);
            }

            // The first pass consumes quota from this copy so the money totals can be summed.
            // goodsMultiple stays intact for the second pass, which splits the lines.
            Map<String, Integer> copyGoodsMultiple = (Map<String, Integer>) PosUtils.deepClone(goodsMultiple);
            // Lines consume their goods' quota in goodsList order. A line larger than the
            // remaining quota contributes only the remainder.
            for (GoodsSalesItemPojo salseItem : goodsList) {
                Integer salesNumber = copyGoodsMultiple.get(salseItem.getGoodsId());
                if (null == salesNumber || salesNumber == 0)
                    continue;
                // A negative remaining quota aborts the whole calculation after logging the
                // inputs.
                if (salesNumber < 0) {
                    LOG.error("goodsList:{}", JSON.toJSONString(goodsList));
                    LOG.error("goodsSalesList:{}", JSON.toJSONString(goodsSalesList));
                    LOG.error("promotion:{}", JSON.toJSONString(promotion));
                    throw new RuntimeException("参与组合价失败！！");
                }
                if (salesNumber >= salseItem.getSalesNumber()) {
                    dealAllMoney += salseItem.getDealPrice() * salseItem.getSalesNumber();
                    totalSalesNumber += salseItem.getSalesNumber();
                    copyGoodsMultiple.put(salseItem.getGoodsId(), salesNumber - salseItem.getSalesNumber());
                } else {
                    dealAllMoney += salseItem.getDealPrice() * salesNumber;
                    totalSalesNumber += salesNumber;
                    copyGoodsMultiple.put(salseItem.getGoodsId(), 0);
                }
            }

            for (GoodsSalesItemPojo salseItem : goodsList) {
                Integer salesNumber = goodsMultiple.get(salseItem.getGoodsId());
                if (salesNumber < 0) {
                    LOG.error("goodsList:{}", JSON.toJSONString(goodsList));
                    LOG.error("goodsSalesList:{}", JSON.toJSONString(goodsSalesList));
                    LOG.error("promotion:{}", JSON.toJSONString(promotion));
                    throw new RuntimeException("参与组合价失败！！");
                }
                GoodsSalesItemPojo splitItem = null;
                // The line holds more than its quota. The excess moves to a split copy that is
                // added to the show list, and the goods' quota drops to 0. With a quota of 0, the
                // line keeps its quantity and does not join.
                if (salesNumber < salseItem.getSalesNumber()) {
                    if (salesNumber == 0) {
                        salseItem.setSalesNumber(salseItem.getSalesNumber() - salesNumber);
                    } else {
                        splitItem = setSplitItem(salseItem);
                        splitItem.setSalesNumber(salseItem.getSalesNumber() - salesNumber);
                        splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                        salseItem.setSalesNumber(salesNumber);
                    }
                    goodsMultiple.put(salseItem.getGoodsId(), 0);
                } else {
                    salseItem.setSalesNumber(salseItem.getSalesNumber());
                    goodsMultiple.put(salseItem.getGoodsId(), salesNumber - salseItem.getSalesNumber());
                }

                // Only lines that still had quota left join the promotion.
                if (salesNumber > 0) {
                    promotion.setDNum(Long.valueOf(String.valueOf(multiple)));
                    // dNum is the number of sets applied.
                    setGoodsSalesItemPojo(dealAllMoney, totalSalesNumber, extraMoney, multiple, salseItem, promotion);

                    putInproList(promotion, salseItem);
                    setGoodsItems(goodsSalesShowList, salseItem);
                    if (null != goodsPromotionRelationList) {
                        // The relation is recorded only when the caller supplied a list.
                        GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                        goodsPromotion.setIndexId(salseItem.getIndexId());
                        goodsPromotionRelationList.add(goodsPromotion);
                    }
                }
                if (null != splitItem) {
                    goodsSalesShowList.add(splitItem);
                }
            }
        } else if (null != promotion.getRuleId() && salesGuiderFlag) {
            // The set count starts at 100, which caps it at 100 sets. Rules with no lines are
            // skipped, so if every rule is empty dNum stays 100. Example: rule r1 needs 2 and
            // holds 5, rule r2 needs 3 and holds 7; 5/2 = 2 and 7/3 = 2, so dNum is 2.
            int dNum = 100;
            Map<String, Integer> ruleNums = new HashMap<>();
            for (Map.Entry<String, String> entry : ruleEntrys) {
                String ruleId = entry.getKey();
                List<GoodsSalesItemPojo> pojos = ruleMap.get(ruleId);
                if (CommonUtils.isEmptyForList(pojos)) {
                    continue;
                }
                Integer ruleNum = pojos.stream().map(p -> p.getSalesNumber()).reduce(Integer::sum).orElse(0);
                ruleNums.put(ruleId, ruleNum);
                int num = ruleNum / Integer.valueOf(entry.getValue());
                if (num <= dNum&&ruleNum>0)
                    dNum = num;
            }

            //满足组合的份数
            promotion.setDNum(Long.valueOf(String.valueOf(dNum)));
            List<GoodsSalesItemPojo> ruleGoodsList = new ArrayList<>();
            for (Map.Entry<String, String> entry : ruleEntrys) {
                String ruleId = entry.getKey();
                // This is the number of items this rule contributes to dNum sets.
                int maxNum = Integer.parseInt(entry.getValue()) * dNum;
                List<GoodsSalesItemPojo> pojos = ruleMap.get(ruleId);
                if (CommonUtils.isEmptyForList(pojos)) {
                    continue;
                }

                GoodsSalesItemPojo splitItem = null;
                int fulNum = 0;
                // Lines fill the set up to maxNum. The line that crosses the limit is cut: the
                // excess goes to a split copy, and only the part inside the limit is counted and
                // joined.
                for (GoodsSalesItemPojo goodsItem : pojos) {
                    fulNum += goodsItem.getSalesNumber();
                    if (fulNum > maxNum) {
                        int splitNum = fulNum - maxNum;
                        if (goodsItem.getSalesNumber() > splitNum) {
                            splitItem = setSplitItem(goodsItem);
                            splitItem.setSalesNumber(splitNum);
                            splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                        }
                        dealAllMoney += goodsItem.getDealPrice() * (goodsItem.getSalesNumber() - splitNum);
                        goodsItem.setSalesNumber(goodsItem.getSalesNumber() - splitNum);
                        totalSalesNumber += goodsItem.getSalesNumber();
                        ruleGoodsList.add(goodsItem);
                        break;
                    } else {
                        dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                        totalSalesNumber += goodsItem.getSalesNumber();
                        ruleGoodsList.add(goodsItem);
                        if (fulNum == maxNum) {
                            break;
                        }
                        continue;
                    }
                }
                if (null != splitItem) {
                    goodsSalesShowList.add(splitItem);
                }
            }

            // All joined lines must be collected before allocation, because dealAllMoney and
            // totalSalesNumber span every rule.
            for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                setGoodsSalesItemPojo(dealAllMoney, totalSalesNumber, extraMoney, dNum, dealItem, promotion);
            }

            for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                putInproList(promotion, dealItem);
                setGoodsItems(goodsSalesShowList, dealItem);
                if (null != goodsPromotionRelationList) {
                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), dealItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                    // Relations from the rule branches carry the allocated dealPrice, while the
                    // goods branches carry indexId.
                    goodsPromotion.setDealPrice(dealItem.getDealPrice());
                    goodsPromotionRelationList.add(goodsPromotion);
                }
            }


        } else if (null != promotion.getGoodsId()) {

            Map<String, String> goodsNumberMap = getGoodsAmount(promotion.getGoodsId(), promotion.getNumber());
            // 计算满足当前条件的商品 互斥的 参数过滤之后

            int multiple = 0;
            //计算组合促进份数
            for (GoodsSalesItemPojo salseItem : goodsList) {
                // The set count here is taken per line, not from the per-goods totals in
                // goodsCount.
                int tempNum = CommonUtils.stringToInt(goodsNumberMap.get(salseItem.getGoodsId()));
                if (tempNum == 0 || salseItem.getSalesNumber() == 0) {
                    continue;
                }
                int floor = (int) Math.floor(salseItem.getSalesNumber() / tempNum);
                if (multiple == 0) {
                    multiple = floor;
                } else {
                    multiple = multiple < floor ? multiple : floor;
                }
            }
            if (multiple == 0) {
                multiple = 1;
            }

            //满足组合的份数 和促销金额
            for (GoodsSalesItemPojo salseItem : goodsList) {
                int tempNum = CommonUtils.stringToInt(goodsNumberMap.get(salseItem.getGoodsId())) * multiple;
                //满足组合的金额
                dealAllMoney += salseItem.getDealPrice() * tempNum;
                totalSalesNumber += tempNum;
            }

            for (GoodsSalesItemPojo salseItem : goodsList) {
                // A line with no required count gets tempNum 0. Its full quantity moves to a split
                // copy and the line itself is set to 0.
                int tempNum = CommonUtils.stringToInt(goodsNumberMap.get(salseItem.getGoodsId())) * multiple;
                GoodsSalesItemPojo splitItem = null;
                if (salseItem.getSalesNumber() - tempNum > 0) {
                    splitItem = setSplitItem(salseItem);
                    splitItem.setSalesNumber(salseItem.getSalesNumber() - tempNum);
                    splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                }
                promotion.setDNum(Long.valueOf(String.valueOf(multiple)));
                // The line is set to exactly required times multiple, whatever it held before.
                salseItem.setSalesNumber(tempNum);
                setGoodsSalesItemPojo(dealAllMoney, totalSalesNumber, extraMoney, multiple, salseItem, promotion);
                putInproList(promotion, salseItem);
                setGoodsItems(goodsSalesShowList, salseItem);
                if (null != goodsPromotionRelationList) {
                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                    goodsPromotion.setIndexId(salseItem.getIndexId());
                    goodsPromotionRelationList.add(goodsPromotion);
                }
                if (null != splitItem) {
                    goodsSalesShowList.add(splitItem);
                }
            }

        } else if (null != promotion.getRuleId()) {
            String[] ruleIds = promotion.getRuleId().split("\\,");

            for (String id : ruleIds) {
                // Within each rule, the cheapest lines by dealPrice × salesNumber come first, so
                // they fill the set before dearer ones.
                Collections.sort(ruleMap.get(id), (p1, p2) -> Long.valueOf(p1.getDealPrice() * p1.getSalesNumber()).compareTo(Long.valueOf(p2.getDealPrice() * p2.getSalesNumber())));
            }

            // The counts in number line up by position with the ids in ruleId.
            String[] amount = promotion.getNumber().split("\\,");
            if (ruleIds.length == 1) {
                GoodsSalesItemPojo splitItem = null;
                int num = Integer.valueOf(amount[0]);
                goodsList = ruleMap.get(ruleIds[0]);

                //总件数
                int tempNum = 0;
                for (GoodsSalesItemPojo salesItem : goodsList) {
                    tempNum += salesItem.getSalesNumber();
                }

                //满足组合的份数
                int dNum = tempNum / num <= 0 ? 1 : tempNum / num;
                promotion.setDNum(Long.valueOf(String.valueOf(dNum)));
                List<GoodsSalesItemPojo> ruleGoodsList = new ArrayList<>();
                int fulNum = 0;
                for (GoodsSalesItemPojo item : goodsList) {
                    fulNum += item.getSalesNumber();
                    if (fulNum <= dNum * num) {
                        dealAllMoney += item.getDealPrice() * item.getSalesNumber();
                        totalSalesNumber += item.getSalesNumber();
                        ruleGoodsList.add(item);
                    } else {
                        // Only the first line past the limit can be cut. For every later line,
                        // splitNum is at least its own quantity, so those lines stay out. The cut
                        // copy does not take part in the combination.
                        int splitNum = fulNum - dNum * num;
                        if (item.getSalesNumber() > splitNum) {
                            splitItem = setSplitItem(item);
                            splitItem.setSalesNumber(splitNum);
                            splitItem.setInPromotionId(null);//切开的条目不参与组合
                            splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                        } else if (item.getSalesNumber() == splitNum) {
                            splitNum -= item.getSalesNumber();
                            continue;
                        }
                        if (item.getSalesNumber() > splitNum) {
                            dealAllMoney += item.getDealPrice() * (item.getSalesNumber() - splitNum);
                            item.setSalesNumber(item.getSalesNumber() - splitNum);
                            totalSalesNumber += item.getSalesNumber();
                            ruleGoodsList.add(item);
                        }
                    }
                }
                Long checkTotalMoney = 0L;
                // Nothing fits into the set, so the lines are left as they are.
                if (null == ruleGoodsList || ruleGoodsList.isEmpty()) {
                    return;
                }
                for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                    setGoodsSalesItemPojo(dealAllMoney, totalSalesNumber, extraMoney, dNum, dealItem, promotion);
                    checkTotalMoney += dealItem.getTotalPrice();
                }
                // If the allocated totals fall short of extraMoney, the shortfall divided by the
                // first line's quantity is added to that line's unit price. Example: a shortfall
                // of 7 with quantity 3 adds 2 per unit, and the last 1 is not placed.
                if (checkTotalMoney < extraMoney) {
                    long exMoney = extraMoney - checkTotalMoney;
                    Long dealPrice = ruleGoodsList.get(0).getDealPrice() + exMoney / ruleGoodsList.get(0).getSalesNumber();
                    ruleGoodsList.get(0).setDealPrice(dealPrice);
                }

                for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                    putInproList(promotion, dealItem);
                    setGoodsItems(goodsSalesShowList, dealItem);
                    if (null != goodsPromotionRelationList) {
                        GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), dealItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                        goodsPromotion.setDealPrice(dealItem.getDealPrice());
                        goodsPromotionRelationList.add(goodsPromotion);
                    }
                }

                if (null != splitItem) {
                    goodsSalesShowList.add(splitItem);
                }
            } else if (ruleIds.length > 1) {
                List<GoodsSalesItemPojo> ruleGoodsList = new ArrayList<>();
                // Same 100 cap as the guide branch. A rule holding fewer items than one set gives
                // num 0, which drives dNum to 0. A rule with ruleNum 0 is ignored.
                int dNum = 100;
                // Per-rule counts are looked up by id from the positional lists.
                Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
                Map<String, Integer> ruleNums = new HashMap<>();
                //获取最小满足组合的次数
                for (String id : ruleIds) {
                    int ruleNum = 0;
                    for (GoodsSalesItemPojo goodsItem : ruleMap.get(id)) {
                        ruleNum += goodsItem.getSalesNumber();
                    }
                    ruleNums.put(id, ruleNum);
                    int num = ruleNum / Integer.valueOf(ruleAmounts.get(id));
                    if (num <= dNum&&ruleNum>0)
                        dNum = num;
                }

                //满足组合的份数
                promotion.setDNum(Long.valueOf(String.valueOf(dNum)));
                //计算组合商品
                for (String id : ruleIds) {
                    GoodsSalesItemPojo splitItem = null;
                    int fulNum = 0;
                    // Lines are taken until this rule's share of dNum sets is filled.
                    int maxNum = dNum * Integer.valueOf(ruleAmounts.get(id));
                    for (GoodsSalesItemPojo goodsItem : ruleMap.get(id)) {
                        fulNum += goodsItem.getSalesNumber();
                        if (fulNum == maxNum) {
                            dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                            totalSalesNumber += goodsItem.getSalesNumber();
                            ruleGoodsList.add(goodsItem);
                            break;
                        } else if (fulNum < maxNum) {
                            dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                            totalSalesNumber += goodsItem.getSalesNumber();
                            ruleGoodsList.add(goodsItem);
                            continue;
                        } else {
                            int splitNum = fulNum - maxNum;
                            if (goodsItem.getSalesNumber() > splitNum) {
                                splitItem = setSplitItem(goodsItem);
                                splitItem.setSalesNumber(splitNum);
                                splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                            } else if (goodsItem.getSalesNumber() == splitNum) {
                                splitNum -= goodsItem.getSalesNumber();
                                continue;
                            }
                            dealAllMoney += goodsItem.getDealPrice() * (goodsItem.getSalesNumber() - splitNum);
                            goodsItem.setSalesNumber(goodsItem.getSalesNumber() - splitNum);
                            totalSalesNumber += goodsItem.getSalesNumber();
                            ruleGoodsList.add(goodsItem);
                            break;
                        }
                    }

                    if (null != splitItem) {
                        goodsSalesShowList.add(splitItem);
                    }
                }

                Long checkTotalMoney = 0L;
                for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                    setGoodsSalesItemPojo(dealAllMoney, totalSalesNumber, extraMoney, dNum, dealItem, promotion);
                    checkTotalMoney += dealItem.getTotalPrice();
                }

                //差额补到组合套餐中的第一个条目
                if (checkTotalMoney < extraMoney) {
                    long exMoney = extraMoney - checkTotalMoney;
                    Long dealPrice = ruleGoodsList.get(0).getDealPrice() + exMoney / ruleGoodsList.get(0).getSalesNumber();
                    ruleGoodsList.get(0).setDealPrice(dealPrice);
                }

                for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                    putInproList(promotion, dealItem);
                    setGoodsItems(goodsSalesShowList, dealItem);
                    if (null != goodsPromotionRelationList) {
                        GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), dealItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                        goodsPromotion.setDealPrice(dealItem.getDealPrice());
                        goodsPromotionRelationList.add(goodsPromotion);
                    }
                }
            }
        }
        if (null != goodsSalesShowList && goodsSalesShowList.size() > 0) {
            //自动折扣商品恢复原折扣后价格
            for (GoodsSalesItemPojo item : goodsSalesShowList) {
                if (item.autoDiscount) {
                    item.setDealPrice(item.getOriDealPrice());
                }
            }
        }
    }

}
