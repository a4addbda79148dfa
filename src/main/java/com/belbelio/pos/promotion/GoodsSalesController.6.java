package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.h2.util.StringUtils;

public class GoodsSalesController {


    /************************************************************************
     * 功能描述： <br>
     * 按执行顺序对选中的促销活动进行排序
     ************************************************************************/
    private static List<PromotionSelectPojo> sortPromotions(List<PromotionSelectPojo> promotionCheckedList) throws Exception {
        // Concatenated at the end as list0, list1, list2, list3, list4, list5; each bucket keeps
        // the input order.
        List<PromotionSelectPojo> list = new ArrayList<>();
        // 捆绑价优先于其他优惠方式执行
        List<PromotionSelectPojo> list0 = new ArrayList<>();
        // 折扣和直接减价优先于所有非指定排除方式优惠执行
        List<PromotionSelectPojo> list1 = new ArrayList<>();
        List<PromotionSelectPojo> list2 = new ArrayList<>();
        // 指定排除可叠加优惠项目在其他促销项目后执行
        List<PromotionSelectPojo> list3 = new ArrayList<>();
        // 含电子券功能的促销在可叠加优惠项目后执行
        List<PromotionSelectPojo> list4 = new ArrayList<>();
        // 含赠送余额功能的促销最后执行
        List<PromotionSelectPojo> list5 = new ArrayList<>();
        // The checks are ordered, so each promotion lands in exactly one bucket. A "K" function
        // wins over "7", "7" wins over the repeat-join flag, and only then does the promotion type
        // decide. A bundle-price promotion that also carries "7" therefore runs with the ticket
        // group, not first.
        for (PromotionSelectPojo item : promotionCheckedList) {
            setPromDetail(item);
            // 含赠送余额功能的促销最后执行
            if (containsCharFlag(item.getFunctions(), ",", "K") ) {
                list5.add(item);
            } else if (containsCharFlag(item.getFunctions(), ",", "7")
                    ) {
                // 含电子券功能的促销在可叠加优惠项目后执行
                list4.add(item);
            } else if (getRepeatJoinFlag(item.getFunctions())) {
                // 指定排除可叠加优惠项目在其他促销项目后执行
                list3.add(item);
            } else if ("15".equals(item.getPromotionType())) {
                // 捆绑价优先于其他优惠方式执行
                list0.add(item);
            } else if ("10".equals(item.getPromotionType()) || "25".equals(item.getPromotionType())
                    || "14".equals(item.getPromotionType())){
                // 折扣和直接减价优先于所有非指定排除方式优惠执行
                list1.add(item);
            } else {
                list2.add(item);
            }
        }
        if(CollectionUtils.isNotEmpty(list4)) {
            // 捆绑价排在前面
            list4.sort((o1 , o2 ) -> {
               // Type "15" maps to -1 and everything else to 0, so bundles move to the front.
               // List.sort is stable, so the others keep their relative order.
               int v1 = "15".equals(o1.getPromotionType()) ? -1 : 0;
               int v2 = "15".equals(o2.getPromotionType()) ? -1 : 0;
               return v1 - v2;
            });
        }
        list.addAll(list0);
        list.addAll(list1);
        list.addAll(list2);
        list.addAll(list3);
        list.addAll(list4);
        list.addAll(list5);
        return list;
    }

    /****************************************************************************************************************
     * 功能描述：进行促销处理 <br>
     *
     * //功能说明 <br>
     * 1、赠品优惠 (SG) <br>
     * 2、特价优惠 (RP) <br>
     * 3、插赠优惠(未实现) (IP) <br>
     * 4、折扣特价优惠（ODP） <br>
     * 5、多品特价优惠（MDP） <br>
     * 6、电子券优惠（CPM） <br>
     * 7、满量满赠（EG）<br>
     * 8、打包特价（T）<br>
     *
     ****************************************************************************************************************/

    private static String dealGoodsPromotionItems(GoodsSalesInfoPojo salesInfo,
                                                  List<GoodsSalesItemPojo> goodsSalesList,
                                                  String ruleGiftGoodsMapJStr,
                                                  List<GoodsSalesItemPojo> goodsSalesShowList,
                                                  List<PromotionSelectPojo> promotionCheckedList,
                                                  List<GoodsPromotionRelationPojo> goodsPromotionRelationList,
                                                  String ticketIds,
                                                  List<GoodsSalesDepositDetail> goodsSalesDepositDetail,
                                                  List<GoodsSalesPromotionAcctBook> promotionAcctBookList,
                                                  List<GoodsSalesPromotionAcctBook> showPromotionAcctBookList,
                                                  Map<String, List<GoodsPromotionAcctBook>> tipsMap ,
                                                  Map<String, String> convertMap,
                                                  String preSalesActivityJson) throws Exception{

        //遍历处理所有优惠项目
        for (PromotionSelectPojo promotion : promotionCheckedList) {
            //按条码、成交价、数量、导购对显示明细排序
            String result = "";
            // Re-sorted for every promotion because the previous one may have added lines or
            // changed prices. Order is bar code, then higher deal price first, then larger
            // quantity first, then guide id; guides are compared only when both lines have one,
            // otherwise they count as equal.
            goodsSalesShowList.sort(Comparator.comparing(GoodsSalesItemPojo::getBarCode).thenComparing((o1, o2) -> (int) (o2.getDealPrice() - o1.getDealPrice())).thenComparing((o1, o2) -> o2.getSalesNumber() - o1.getSalesNumber()).thenComparing((o1, o2) -> {
                if (null != o1.getGuideId() && null != o2.getGuideId()) {
                    return o1.getGuideId().compareTo(o2.getGuideId());
                } else {
                    return 0;
                }
            }));
            //设置当前营业点
            promotion.setSalesdepartId(salesInfo.getSalesdepartId());
            //处理多种促销方式
            setPromDetail(promotion);
            // Types "10" and "25" only touch lines that have an original deal price and are not
            // themselves promotion-generated lines (ispromotion "1").
            if ("10".equals(promotion.getPromotionType()) || "25".equals(promotion.getPromotionType())) {//折扣优惠

                for (GoodsSalesItemPojo salesItem : goodsSalesList
                ) {
                    if (salesItem.getOriDealPrice() != null && !"1".equals(salesItem.getIspromotion()) && PromotionUtils.isContains(promotion.getGoodsId(), salesItem.getGoodsId())) {
                        //对于一般的商品优惠还需要做商品促销设置的判断
                        boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem, promotion);
                        if (!gpRelaFlag) {
                            //不满足商品促销设置时处理下一个商品
                            continue;
                        }
                        // A false result means the discount was not applied to this line, so it is
                        // neither marked nor linked.
                        boolean flag = dealDiscountPrice(goodsSalesShowList, promotion, salesItem, salesInfo);
                        if (!flag) {
                            continue;
                        }
                        // The line now takes part in sharing, and any automatic discount set on it
                        // earlier is cleared so it is not applied twice.
                        salesItem.setPromotionShare("1");
                        salesItem.setAutoDiscount(false);
                        salesItem.setAutoDisPromId(null);

                        // With no relation list, nothing is recorded for this line, but it is
                        // still marked as in the promotion below.
                        if (null != goodsPromotionRelationList) {
                            GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salesItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());

                            //------记录实际分摊金额 ---
                            goodsPromotion.setDealPrice(salesItem.getDealPrice());
                            goodsPromotion.setIndexId(salesItem.getIndexId());
                            goodsPromotionRelationList.add(goodsPromotion);
                        }

                        salesItem.setInPromotion(true);
                        salesItem.setPromotionScope(promotion.getPromotionScope());
                        putInproList(promotion, salesItem);

                        setGoodsItems(goodsSalesShowList, salesItem);
                    }
                }
            } else if ("15".equals(promotion.getPromotionType())) {//捆绑价

                //处理捆绑价优惠
                dealPackagePrice(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList, salesInfo);
                // This is a plain substring test on the functions string, so any code containing
                // the character 7 takes this branch. It is not the comma-split check used when
                // sorting.
                if (promotion.getFunctions() != null && promotion.getFunctions().contains("7")) {//处理电子券优惠
                    dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                    dealTickets(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList);
                    sendTickets(goodsPromotionRelationList, promotion, salesInfo.getTotalPrice(), ticketIds, goodsSalesShowList, new HashMap<>());
                } else if (promotion.getDetailGoodsId() != null || promotion.getRulesId() != null) {//赠品优惠

                    result = dealGifts(salesInfo, goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList, promotion.getDNum(), ruleGiftGoodsMapJStr, goodsSalesDepositDetail,preSalesActivityJson);
                    // dealGifts must return JSON with a "result" key. Anything but "success" ends
                    // processing of all remaining promotions. Changes already made to the lists by
                    // earlier promotions stay in place.
                    JSONObject jasonObject = JSONObject.parseObject(result);
                    String flag = (String) jasonObject.get("result");
                    if (!flag.equals("success")) {
                        return JSON.toJSONString(JsonResultFactory.error(result));
                    }
                }

            } else {
                if ("13".equals(promotion.getPromotionType())) {//打折赠送

                    // A set discount takes precedence, so for this type tickets and gifts are
                    // handled only when no discount is set.
                    if (null != promotion.getDiscount()) {

                        //处理折扣优惠
                        dealDiscount(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList);

                    } else if (promotion.getFunctions() != null && promotion.getFunctions().contains("7")) {
                        dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                        dealTickets(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList);
                        sendTickets(goodsPromotionRelationList, promotion, salesInfo.getTotalPrice(), ticketIds, goodsSalesShowList, new HashMap<>());
                    } else if (promotion.getDetailGoodsId() != null || promotion.getRulesId() != null) {//赠品优惠

                        result = dealGifts(salesInfo, goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList, promotion.getDNum(), ruleGiftGoodsMapJStr, goodsSalesDepositDetail,preSalesActivityJson);
                        JSONObject jasonObject = JSONObject.parseObject(result);
                        String flag = (String) jasonObject.get("result");
                        if (!flag.equals("success")) {
                            return JSON.toJSONString(JsonResultFactory.error(result));
                        }

                        // Prices are restored to normal only after the gifts have been inserted
                        // successfully.
                        dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);

                    }
                } else if ("11".equals(promotion.getPromotionType()) || "12".equals(promotion.getPromotionType())) {//满金额促销 || 满量促销

                    if (null != promotion.getDiscount()) {

                        // The threshold is checked again against the current show list, since
                        // promotions that ran earlier may have lowered the amount below it.
                        boolean checkFlag = checkFullPrice(goodsSalesShowList, promotion);
                        if (!checkFlag) {
                            return JSON.toJSONString(JsonResultFactory.error("\u6ee1\u91d1\u989d\u4fc3\u9500:" + promotion.getPromotionName() + ",\u4e0d\u518d\u6ee1\u8db3\u91d1\u989d\u4fc3\u9500\u6761\u4ef6"));
                        }
                        dealDiscount(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList);

                        // A true result from checkTotalMoney, checked after the discount is
                        // applied, ends processing with an error.
                        boolean checkTotalFlag = checkTotalMoney(goodsSalesShowList, ticketIds);
                        if (checkTotalFlag) {
                            return JSON.toJSONString(JsonResultFactory.error("\u4fc3\u9500:" + promotion.getPromotionName() + "\u6298\u6263\u540e,\u6574\u5355\u91d1\u989d\u5c0f\u4e8e0"));
                        }

                    } else if (promotion.getFunctions() != null && promotion.getFunctions().contains("7")) {//处理电子券优惠

                        boolean checkFlag = checkFullPrice(goodsSalesShowList, promotion);
                        if (!checkFlag) {
                            return JSON.toJSONString(JsonResultFactory.error("\u6ee1\u91d1\u989d\u4fc3\u9500:" + promotion.getPromotionName() + ",\u4e0d\u518d\u6ee1\u8db3\u91d1\u989d\u4fc3\u9500\u6761\u4ef6"));
                        }
                        dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                        sendTickets(goodsPromotionRelationList, promotion, salesInfo.getTotalPrice(), ticketIds, goodsSalesShowList, new HashMap<>());
                        dealTickets(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList);
                    } else if (promotion.getDetailGoodsId() != null || promotion.getRulesId() != null) {//赠品优惠

                        boolean checkFlag = checkFullPrice(goodsSalesShowList, promotion);
                        if (!checkFlag) {
                            return JSON.toJSONString(JsonResultFactory.error("\u6ee1\u91d1\u989d\u4fc3\u9500:" + promotion.getPromotionName() + ",\u4e0d\u518d\u6ee1\u8db3\u91d1\u989d\u4fc3\u9500\u6761\u4ef6"));
                        }
                        dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                        result = dealGifts(salesInfo, goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList, promotion.getDNum(), ruleGiftGoodsMapJStr, goodsSalesDepositDetail,preSalesActivityJson);
                        JSONObject jasonObject = JSONObject.parseObject(result);
                        String flag = (String) jasonObject.get("result");
                        if (!flag.equals("success")) {
                            return JSON.toJSONString(JsonResultFactory.error(result));
                        }

                        // If dealGifts returns no "data" map, the gift limit counts as not reached
                        // and prices are restored. When the limit flag is true, the restore is
                        // skipped.
                        boolean giftLimitFlag = false;
                        Map limitMap = (Map) jasonObject.get("data");
                        if (null != limitMap) {
                            giftLimitFlag = (Boolean) limitMap.get("giftLimitFlag");
                        }

                        if(!giftLimitFlag) {
                            dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                        }
                    }
                    // Checked separately from the branches above, so a "K" promotion also runs its
                    // discount, ticket or gift handling first. The threshold is checked once more
                    // before the balance is granted.
                    if (promotion.getFunctions() != null && promotion.getFunctions().contains("K")) {//处理满金额赠送余额
                        boolean checkFlag = checkFullPrice(goodsSalesShowList, promotion);
                        if (!checkFlag) {
                            return JSON.toJSONString(JsonResultFactory.error("\u6ee1\u91d1\u989d\u4fc3\u9500:" + promotion.getPromotionName() + ",\u4e0d\u518d\u6ee1\u8db3\u91d1\u989d\u4fc3\u9500\u6761\u4ef6"));
                        }
                        dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                        sendAcctBook(goodsPromotionRelationList, promotion, promotionAcctBookList, showPromotionAcctBookList, tipsMap);//处理满金额赠送余额
                    }
                } else if ("16".equals(promotion.getPromotionType())) {//积分促销
                    // Points redemption applies only to sales with a member; otherwise this type
                    // does nothing.
                    if (null != salesInfo.getMemberId()) {
                        //进行积分兑换处理
                        int pointAmount = salesInfo.getUsedPointAmount();
                        Double pointRatio = promotion.getPointRatio();
                        String pointId = promotion.getDetailGoodsId();//积分兑换商品
                        if (null != pointId) {
                            GoodsBase promotionItem = GoodsBaseUtils.get(pointId);
                            GoodsSalesItemPojo tempItem = new GoodsSalesItemPojo();
                            tempItem.setGoodsId(pointId);
                            tempItem.setGoodsCode(promotionItem.getCode());
                            tempItem.setBarCode(promotionItem.getBarCode());
                            tempItem.setGoodsName(promotion.getPromotionName());
                            tempItem.setModalId(promotionItem.getModalId());
                            tempItem.setUnit(promotionItem.getUnit());

                            Long pointRatioMoney = 0L;
                            if (null != pointRatio) {
                                // The ratio is scaled to integer money units and truncated. For
                                // example, ratio 0.01 with scale 100 gives 1 per point, so 500
                                // points produce a line priced -500.
                                pointRatioMoney = (long) (pointRatio * Global.getMoneyScale());
                            }
                            // The redemption is added as a single negative-priced line with
                            // quantity 1, whose total equals its deal price.
                            tempItem.setSalesPrice(-1*pointRatioMoney*pointAmount);
                            tempItem.setMemberPrice(-1*pointRatioMoney*pointAmount);
                            tempItem.setDealPrice(-1*pointRatioMoney*pointAmount);
                            tempItem.setSalesNumber(1);
                            tempItem.setTotalPrice(tempItem.getDealPrice());
                            goodsSalesShowList.add(tempItem);
                            // putInproList needs the list to exist.
                            if (null == promotion.getGoodsInproList()) {
                                promotion.setGoodsInproList(new ArrayList<>());
                            }
                            tempItem.setIspromotion("1");
                            tempItem.setPromotionShare("1");
                            // A fresh unique index id keeps this synthetic line distinct from
                            // every sale line.
                            tempItem.setIndexId(SnowIdUtils.uniqueLong());
                            tempItem.setPrmDisType(promotionItem.getPrmDisType());
                            tempItem.setPrmGoodsBarcode(promotionItem.getPrmGoodsBarcode());
                            tempItem.setPrmGoodsCode(promotionItem.getPrmGoodsCode());
                            tempItem.setPrmGoodsKindCode(promotionItem.getPrmGoodsKindCode());
                            tempItem.setPrmGoodsBrandCode(promotionItem.getPrmGoodsBrandCode());

                            putInproList(promotion, tempItem);
                            if (null != goodsPromotionRelationList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), pointId, "1", null, promotion.isRepeatJoinFlag());
                                goodsPromotionRelationList.add(goodsPromotion);
                            }
                        }
                    }
                } else if ("14".equals(promotion.getPromotionType())) {//直接减价

                    dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                    dealLowPrice(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList,convertMap);
                    // convertMap maps old index ids to new ones after dealLowPrice. This rewrites
                    // the ids on goodsSalesList, not on the show list. The map is not cleared
                    // here, so entries from earlier promotions are applied again.
                    if (convertMap.size() > 0) {
                        // 按转换关系更新明细的索引
                        convertMap.forEach((k, v) -> {
                            for (GoodsSalesItemPojo itemPojo : goodsSalesList) {
                                if (k.equals(itemPojo.getIndexId())) {
                                    itemPojo.setIndexId(v);
                                }
                            }
                        });
                    }
                }else if("17".equals(promotion.getPromotionType())) {//买即送

                    String rs = dealExcess(goodsPromotionRelationList,goodsSalesList,promotion, goodsSalesShowList);
                    // A null or empty result from dealExcess counts as success.
                    if (!StringUtils.isNullOrEmpty(rs)) {
                        JSONObject jasonObject = JSONObject.parseObject(rs);
                        String flag = (String) jasonObject.get("result");
                        if (!flag.equals("success")) {
                            return JSON.toJSONString(JsonResultFactory.error(rs));
                        }
                    }
                    // Point deduction and point gifting do not change the unit price, so the
                    // normal price is restored.
                    if(null != promotion.getUnit() && ("giftSend".equals(promotion.getUnit()) || "deduction".equals(promotion.getUnit()))){//如果是积分减现或则赠送积分需要还原商品原来的单价
                        dealNormalPrice(goodsSalesList, goodsSalesShowList,promotion);
                    }
                    // Gifts are inserted only when a rule-to-gift mapping was supplied.
                    if(!StringUtils.isNullOrEmpty(ruleGiftGoodsMapJStr)) {//商品赠送插入赠品
                        result = dealGifts(salesInfo, goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList, promotion.getDNum(), ruleGiftGoodsMapJStr, goodsSalesDepositDetail,preSalesActivityJson);
                        JSONObject jasonObject = JSONObject.parseObject(result);
                        String flag = (String) jasonObject.get("result");
                        if (!flag.equals("success")) {
                            return JSON.toJSONString(JsonResultFactory.error(result));
                        }
                    }
                }
            }
            /**
             * 本次活动处理结束后,重新处理促销与交易明细的关联关系
             */
            if (!goodsPromotionRelationList.isEmpty()) {
                // Attaches this promotion's line index list to the first relation record of this
                // promotion only.
                for (GoodsPromotionRelationPojo rela : goodsPromotionRelationList) {
                    if (!promotion.getId().equals(rela.getPromotionId())) {
                        continue;
                    }
                    if (null == rela.getGpRelMap()) {
                        rela.setGpRelMap(new HashMap<>());
                    }
                    rela.getGpRelMap().put(promotion.getId(), promotion.getGoodsInproList());
                    break;
                }

                // Rebuilds every relation's index lists against the current show list, because
                // promotions may split lines or give them new index ids.
                for (GoodsPromotionRelationPojo rela : goodsPromotionRelationList) {
                    Map<String, List<String>> gpRelMap = rela.getGpRelMap();
                    if (gpRelMap != null) {
                        Set<Map.Entry<String, List<String>>> gpRelMapSet = gpRelMap.entrySet();
                        for (Map.Entry<String, List<String>> entry : gpRelMapSet) {
                            String promotionId = entry.getKey();
                            List<String> detailIdxList = entry.getValue();
                            if (CommonUtils.isNotEmptyForList(detailIdxList)) {
                                Set<String> detailIdSet = new HashSet<>();
                                for (String detailIdx : detailIdxList) {
                                    String oldIdx = null;
                                    for (GoodsSalesItemPojo goodsSalesItemPojo : goodsSalesShowList) {
                                        // For each listed index, three kinds of line are kept. The
                                        // first is the line that still has that index. The second
                                        // is any non-promotion line whose old index equals it. The
                                        // third is the non-promotion line at the old index of a
                                        // matched line. Indexes with no line left are dropped.
                                        if (detailIdx.equals(goodsSalesItemPojo.getIndexId())) {
                                            detailIdSet.add(goodsSalesItemPojo.getIndexId());
                                            oldIdx = goodsSalesItemPojo.getOldIndexId();
                                        }
                                        if (detailIdx.equals(goodsSalesItemPojo.getOldIndexId())) {
                                            if(!"1".equals(goodsSalesItemPojo.getIspromotion())){
                                                detailIdSet.add(goodsSalesItemPojo.getIndexId());
                                            }
                                        }
                                    }
                                    if(!StringUtils.isNullOrEmpty(oldIdx)) {
                                        for (GoodsSalesItemPojo goodsSalesItemPojo : goodsSalesShowList) {
                                            if (oldIdx.equals(goodsSalesItemPojo.getIndexId())) {
                                                if(!"1".equals(goodsSalesItemPojo.getIspromotion())){
                                                    detailIdSet.add(goodsSalesItemPojo.getIndexId());
                                                }
                                            }
                                        }
                                    }
                                }
                                // The list is refilled in place, so holders of the same list, such
                                // as the promotion's in-promotion list, see the change. The
                                // HashSet removes duplicates, and the original order is not kept.
                                detailIdxList.clear();
                                detailIdxList.addAll(detailIdSet);
                            }
                        }
                    }
                }
            }
        }
        // Reached only if no promotion returned an error.
        return JSON.toJSONString(JsonResultFactory.success("\u4fc3\u9500\u5904\u7406\u6210\u529f"));
    }

}
