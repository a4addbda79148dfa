package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.h2.util.StringUtils;

public class GoodsSalesController {

    /**
     * Static, so one value is passed to checkInRules for every call.
     */
    public static String memberId = null;

    /**
     * Applies an excess-quantity promotion. It updates matched sale lines in place, adds rows to
     * goodsSalesShowList, and adds relations to goodsPromotionList when that list is non-null. A
     * set goodsId selects the single-goods form; otherwise lines are matched by rule. Returns ""
     * when applied or when no line qualifies, and a JSON error string otherwise.
     */
    private static String dealExcess(List<GoodsPromotionRelationPojo> goodsPromotionList, List<GoodsSalesItemPojo> goodsSalesList,
                                     PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsSalesShowList) throws Exception {
        // Single-goods form: only one line is ever priced, with the tier price taken as the total
        // for that quantity.
        if (null != promotion.getGoodsId()) { // 单品超量换价
            GoodsSalesItemPojo salseItem = null;

            /**
             * 获取商品促销关系表信息
             */
            for (GoodsSalesItemPojo item : goodsSalesList) {
                // 过滤套餐促销信息
                if (filterPakcagePromotion(item, promotion.getPromotionType())) {
                    continue;
                }
                // Only the first line that passes both checks is priced. Other lines of the same
                // goods stay as they are.
                if (PromotionUtils.isContains(promotion.getGoodsId(), item.getGoodsId())) {
                    boolean gpRelaFlag = getGoodsPromotionRelaFlag(item, promotion);
                    if (gpRelaFlag) {
                        salseItem = item;
                        break;
                    }
                }
            }
            if (null == salseItem) {
                return "";
            }
            String[] numbers = promotion.getNumber().split("\\,");
            List<Integer> numberList = new ArrayList<Integer>();
            for (String n : numbers) {
                // Integer.valueOf rejects blank or padded entries such as "1, 2" with
                // NumberFormatException, and that exception leaves this method.
                int num = Integer.valueOf(n);
                numberList.add(num);
            }
            // The descending sort makes numberList.get(0) the largest tier, and every later
            // top-tier fallback relies on that. It only reorders numberList; the raw numbers array
            // passed on below keeps its order.
            Collections.sort(numberList, new Comparator<Integer>() {
                public int compare(Integer p1, Integer p2) {
                    return p2.compareTo(p1);
                }
            });
            //获取对应数量后的折换价定义
            String[] promotionPrice = promotion.getDiscountPrice().split("\\,");
            // The lookups below use the tier count as text, such as "3". A count with no entry
            // returns null, and Long.valueOf then throws NumberFormatException.
            Map<String, String> discountPrices = getGoodsPromotionPrice(numbers, promotionPrice);
            int amount = salseItem.getSalesNumber();
            if (numberList.contains(amount)) {
                // disPrice is the tier's price for the whole quantity. The unit price is truncated
                // but the total is kept as disPrice, so dealPrice * amount can fall short of it.
                // Example: 3 for 1000 gives 333 each, with a total of 1000.
                Long disPrice = Long.valueOf(discountPrices.get(String.valueOf(amount)));
                salseItem.setDealPrice(disPrice / amount);
                salseItem.setTotalPrice(disPrice);
                salseItem.setPromotionShare("1");
                salseItem.setInPromotion(true);
                salseItem.setPromotionScope(promotion.getPromotionScope());
                salseItem.setAutoDiscount(false);
                salseItem.setAutoDisPromId(null);
                setGoodsItems(goodsSalesShowList, salseItem);
                if (null != goodsPromotionList) {
                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                    goodsPromotion.setIndexId(salseItem.getIndexId());
                    goodsPromotionList.add(goodsPromotion);
                }
                return "";
            } else {
                /**
                 * 如果商品的销售数量不能与规则中数量对应起来，则与规则中数量最大的数字折扣
                 */
                int number = getExcessNum(numberList, amount);
                Long disPrice = Long.valueOf(discountPrices.get(String.valueOf(number)));
                // The unit price comes from the chosen tier, and the total multiplies that
                // truncated unit price by the real quantity. Example: tier 3 for 1000 with 5
                // bought gives 333 each and a total of 1665.
                salseItem.setDealPrice(disPrice / number);
                salseItem.setTotalPrice(disPrice / number * amount);
                setGoodsItems(goodsSalesShowList, salseItem);
                salseItem.setPromotionShare("1");
                salseItem.setInPromotion(true);
                salseItem.setPromotionScope(promotion.getPromotionScope());
                salseItem.setAutoDiscount(false);
                salseItem.setAutoDisPromId(null);
                if (null != goodsPromotionList) {
                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                    goodsPromotion.setIndexId(salseItem.getIndexId());
                    goodsPromotionList.add(goodsPromotion);
                }
                return "";
            }
        } else {
            /**
             * 多品超量
             * 首先获取对应商品范围（品类、商品（详细商品定义））,规则表ID
             * 在商品中找出符合范围的商品
             */
            List<GoodsSalesItemPojo> salseItemList = new ArrayList<>();
            for (GoodsSalesItemPojo item : goodsSalesList) {
                // 过滤套餐促销信息等
                if (filterPakcagePromotion(item, promotion.getPromotionType())) {
                    continue;
                }
                //对应品类、商品判断
                if (checkInRules(memberId,item, promotion.getRuleId(), new HashMap<>())) {
                    boolean gpRelaFlag = getGoodsPromotionRelaFlag(item, promotion);
                    if (!gpRelaFlag) {
                        continue;
                    }
                    salseItemList.add(item);
                }
            }
            if (null == salseItemList || salseItemList.isEmpty()) {
                return "";
            }
            // 促销规则中所有数量定义
            String[] numbers = promotion.getNumber().split("\\,");
            List<Integer> numberList = new ArrayList<>();
            for (String n : numbers) {
                int num = Integer.valueOf(n);
                numberList.add(num);
            }
            // 降序排列
            Collections.sort(numberList, new Comparator<Integer>() {
                public int compare(Integer p1, Integer p2) {
                    return p2.compareTo(p1);
                }
            });
            //折换类型  0-超量换价，1-超量折扣，2 超量定额，3,单品超量折扣，4 多品超量折扣，5超量换购

            String exessValue = "0";
            // A null or unrecognised unit falls back to "0", the change-price handling. Codes "3"
            // and "4" price units one at a time; the other codes work on group totals.
            if (null != promotion.getUnit() && "discount".equals(promotion.getUnit())) {
                exessValue = "1";
            } else if (null != promotion.getUnit() && "deduction".equals(promotion.getUnit())) {
                exessValue = "2";
            } else if (null != promotion.getUnit() && "singleDeduct".equals(promotion.getUnit())) {
                exessValue = "3";
            } else if (null != promotion.getUnit() && "orderByDeduct".equals(promotion.getUnit())){
                exessValue = "4";
            } else if (null != promotion.getUnit() && "giftSend".equals(promotion.getUnit())){
                exessValue = "5";
            }
            //获取对应数量后的折换价定义
            String[] promotionPrice = promotion.getDiscountPrice().split("\\,");
            Map<String, String> discountPrices = getGoodsPromotionPrice(numbers, promotionPrice);
            if ("3".equals(exessValue)) {
                // 单品超量折扣
                for ( GoodsSalesItemPojo salseItem : salseItemList) {
                    int disNum = salseItem.getSalesNumber();
                    // Runs before any split row for this line is appended to either list.
                    removeSameGoods(goodsSalesShowList,goodsPromotionList,salseItem );

                    // Unit i gets tier i's price only while tier i+1 also exists. At the first
                    // unit where it does not, that unit and all later ones become one row at the
                    // top tier, and the loop stops. With tiers 1,2,3 and 5 units: unit 1 is priced
                    // at tier 1, unit 2 at tier 2, and units 3 to 5 form one row of 3 at tier 3.
                    // With tiers 1,3, every unit goes straight to tier 3.
                    for (int i = 1; i <= disNum; i++) {
                        String iNum = String.valueOf(i);
                        if (numberList.contains(i + 1)) {
                            String discount = discountPrices.get(iNum);
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            GoodsSalesItemPojo splitItem = setSplitItem(salseItem);
                            splitItem.setDealPrice(dealPrice);
                            splitItem.setSalesNumber(1);
                            splitItem.setKindId(salseItem.getKindId());
                            splitItem.setBrandId(salseItem.getBrandId());
                            splitItem.setGuideId(salseItem.getGuideId());
                            splitItem.setGuideNo(salseItem.getGuideNo());
                            splitItem.setGuideName(salseItem.getGuideName());
                            splitItem.setExField2(salseItem.getExField2());
                            splitItem.setExField3(salseItem.getExField3());
                            splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                            splitItem.setPromotionShare("1");
                            splitItem.setInPromotion(true);
                            splitItem.setPromotionScope(promotion.getPromotionScope());
                            splitItem.setAutoDiscount(false);
                            splitItem.setAutoDisPromId(null);
                            splitItem.setIndexId(salseItem.getIndexId());
                            goodsSalesShowList.add(splitItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), splitItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(splitItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        } else  {
                            iNum = String.valueOf(numberList.get(0));
                            String discount = discountPrices.get(iNum);
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            GoodsSalesItemPojo splitItem = setSplitItem(salseItem);
                            splitItem.setDealPrice(dealPrice);
                            splitItem.setKindId(salseItem.getKindId());
                            splitItem.setBrandId(salseItem.getBrandId());
                            splitItem.setGuideId(salseItem.getGuideId());
                            splitItem.setGuideNo(salseItem.getGuideNo());
                            splitItem.setGuideName(salseItem.getGuideName());
                            splitItem.setExField2(salseItem.getExField2());
                            splitItem.setExField3(salseItem.getExField3());
                            splitItem.setSalesNumber(disNum - i + 1);
                            splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                            splitItem.setPromotionShare("1");
                            splitItem.setInPromotion(true);
                            splitItem.setPromotionScope(promotion.getPromotionScope());
                            splitItem.setAutoDiscount(false);
                            splitItem.setAutoDisPromId(null);
                            goodsSalesShowList.add(splitItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), splitItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(splitItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                            break;
                        }
                    }
                }
            } else if ("4".equals(exessValue)) {
                // 多品超量折扣，排序降序
                Collections.sort(salseItemList, new Comparator<GoodsSalesItemPojo>() {
                    public int compare(GoodsSalesItemPojo p1, GoodsSalesItemPojo p2) {
                        return p2.getDealPrice().compareTo(p1.getDealPrice());
                    }
                });
                // Lines are sorted by deal price, highest first, so the dearest lines take the
                // lowest positions. iNum is the running unit count in that order. After a line is
                // added, iNum is the position of that line's last unit, and positions are what get
                // matched against tiers.
                int iNum = 0;
                for ( GoodsSalesItemPojo salseItem : salseItemList) {
                    iNum += salseItem.getSalesNumber();
                    if (numberList.contains(iNum)) {
                        if (salseItem.getSalesNumber() == 1) {
                            String discount = discountPrices.get(String.valueOf(iNum - salseItem.getSalesNumber() + 1));
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setSalesNumber(1);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            salseItem.setAutoDiscount(false);
                            salseItem.setAutoDisPromId(null);
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        } else {
                            // 拆单
                            removeSameGoods(goodsSalesShowList, goodsPromotionList, salseItem );

                            for (int i = 1; i <= salseItem.getSalesNumber(); i++) {
                                // This line's units fill positions iNum-qty+1 to iNum and are
                                // handed out from the top down. With 1 unit before it and a line
                                // of 2 ending at position 3, the first split row takes tier 3 and
                                // the second takes tier 2. Every position in that range needs its
                                // own tier price.
                                String discount = discountPrices.get(String.valueOf(iNum - i + 1));
                                Long dis = Long.valueOf(discount);
                                Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                                GoodsSalesItemPojo splitItem = setSplitItem(salseItem);
                                splitItem.setDealPrice(dealPrice);
                                splitItem.setSalesNumber(1);
                                splitItem.setKindId(salseItem.getKindId());
                                splitItem.setBrandId(salseItem.getBrandId());
                                splitItem.setGuideId(salseItem.getGuideId());
                                splitItem.setGuideNo(salseItem.getGuideNo());
                                splitItem.setGuideName(salseItem.getGuideName());
                                splitItem.setExField2(salseItem.getExField2());
                                splitItem.setExField3(salseItem.getExField3());
                                splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                                splitItem.setPromotionShare("1");
                                splitItem.setInPromotion(true);
                                splitItem.setPromotionScope(promotion.getPromotionScope());
                                splitItem.setAutoDiscount(false);
                                splitItem.setAutoDisPromId(null);
                                splitItem.setStyle(salseItem.getStyle());
                                goodsSalesShowList.add(splitItem);
                                if (null != goodsPromotionList) {
                                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), splitItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                    goodsPromotion.setIndexId(splitItem.getIndexId());
                                    goodsPromotionList.add(goodsPromotion);
                                }
                            }
                        }
                    } else {
                        int numax = numberList.get(0);
                        // This line crosses the top tier: the count before it is below numax and
                        // the count after it is above. Example with tiers 1,2,3 and lines of 1
                        // then 4 units: the second line ends at iNum 5. exnum = 3 - 1 = 2 units
                        // are priced one by one at tiers 2 and 3. leftNum = 5 - 3 = 2 units form
                        // one row at tier 3.
                        if (iNum > numax && (iNum - salseItem.getSalesNumber()) < numax) {
                            // 大于目前范围最大值，需要拆单处理
                            removeSameGoods(goodsSalesShowList,goodsPromotionList,salseItem );

                            int exnum = numax - (iNum - salseItem.getSalesNumber());
                            int leftNum = iNum - numax;
                            for (int j = 1; j <= exnum; j++) {
                                String discount = null;
                                if (salseItemList.size() == 1) {
                                    discount = discountPrices.get(String.valueOf(j));
                                }else{
                                    int index = Math.min(iNum - salseItem.getSalesNumber() + j,numax);
                                    discount = discountPrices.get(String.valueOf(index));
                                }
                                Long dis = Long.valueOf(discount);
                                Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                                GoodsSalesItemPojo splitItem = setSplitItem(salseItem);
                                splitItem.setDealPrice(dealPrice);
                                splitItem.setKindId(salseItem.getKindId());
                                splitItem.setBrandId(salseItem.getBrandId());
                                splitItem.setGuideId(salseItem.getGuideId());
                                splitItem.setGuideNo(salseItem.getGuideNo());
                                splitItem.setGuideName(salseItem.getGuideName());
                                splitItem.setExField2(salseItem.getExField2());
                                splitItem.setExField3(salseItem.getExField3());
                                splitItem.setSalesNumber(1);
                                splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                                splitItem.setPromotionShare("1");
                                splitItem.setAutoDiscount(false);
                                splitItem.setAutoDisPromId(null);
                                splitItem.setInPromotion(true);
                                splitItem.setPromotionScope(promotion.getPromotionScope());
                                splitItem.setStyle(salseItem.getStyle());
                                goodsSalesShowList.add(splitItem);
                                if (null != goodsPromotionList) {
                                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), splitItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                    goodsPromotion.setIndexId(splitItem.getIndexId());
                                    goodsPromotionList.add(goodsPromotion);
                                }
                            }
                            if (leftNum > 0) {
                                String discount = discountPrices.get(String.valueOf(numax));
                                Long dis = Long.valueOf(discount);
                                Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                                GoodsSalesItemPojo splitItem = setSplitItem(salseItem);
                                splitItem.setDealPrice(dealPrice);
                                splitItem.setKindId(salseItem.getKindId());
                                splitItem.setBrandId(salseItem.getBrandId());
                                splitItem.setGuideId(salseItem.getGuideId());
                                splitItem.setGuideNo(salseItem.getGuideNo());
                                splitItem.setGuideName(salseItem.getGuideName());
                                splitItem.setExField2(salseItem.getExField2());
                                splitItem.setExField3(salseItem.getExField3());
                                splitItem.setSalesNumber(leftNum);
                                splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                                splitItem.setPromotionShare("1");
                                splitItem.setAutoDiscount(false);
                                splitItem.setAutoDisPromId(null);
                                splitItem.setInPromotion(true);
                                splitItem.setPromotionScope(promotion.getPromotionScope());
                                splitItem.setStyle(salseItem.getStyle());
                                goodsSalesShowList.add(splitItem);
                                if (null != goodsPromotionList) {
                                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), splitItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                    goodsPromotion.setIndexId(splitItem.getIndexId());
                                    goodsPromotionList.add(goodsPromotion);
                                }
                            }
                        } else {
                            // 如果商品的销售数量不能与规则中数量对应起来，则与规则中数量最大的数字折扣
                            int nunmax = numberList.get(0);
                            // Reached when the line lies wholly past the top tier, or when the
                            // running count matches no tier without crossing it. In both cases the
                            // whole line takes the top tier and is not split.
                            String discount = discountPrices.get(String.valueOf(nunmax));
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setAutoDiscount(false);
                            salseItem.setAutoDisPromId(null);
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        }
                    }
                }
            } else  {
                // Function code "2" weights the sharing by sales price instead of the current deal
                // price. allMoney below uses the same choice, so the shares are taken of a
                // matching total.
                boolean isRetailPrice = false; // 判断是否需要按零售价金额分摊
                if (!StringUtils.isNullOrEmpty(promotion.getFunctions())) {
                    if (Arrays.asList(promotion.getFunctions().split(",")).contains("2")) {
                        isRetailPrice = true;
                    }
                }
                int amount = 0;
                Long allMoney = 0l;
                for ( GoodsSalesItemPojo salseItem : salseItemList) {
                    amount += salseItem.getSalesNumber();
                    if (isRetailPrice) {
                        allMoney += salseItem.getSalesPrice() * salseItem.getSalesNumber();
                    } else {
                        allMoney += salseItem.getDealPrice() * salseItem.getSalesNumber();
                    }
                }
                // amount counts the units across all matched lines, so the tiers apply to the
                // combined quantity, not to each line.
                if (numberList.contains(amount)) {
                    if ("0".equals(exessValue)) {
                        //获取对应数量后的折换价定义
                        Long disPrice = Long.valueOf(discountPrices.get(String.valueOf(amount)));
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            Long dealPrice = 0L;
                            // If every weight is zero, all lines drop to price 0 rather than
                            // dividing by zero.
                            if (allMoney != 0 ) {
                                if (isRetailPrice) {
                                    // Each line's unit price is its weight's share of the tier
                                    // price. Multiplying before dividing keeps precision. Example:
                                    // lines of 600x1 and 200x2 give allMoney 1000; with a tier
                                    // price of 800 the unit prices are 480 and 160, and the totals
                                    // are 480 + 320 = 800. Truncation can leave the sum slightly
                                    // under disPrice.
                                    dealPrice = disPrice * salseItem.getSalesPrice() /allMoney;
                                } else {
                                    dealPrice = disPrice * salseItem.getDealPrice() / allMoney;
                                }
                            }
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setAutoDiscount(false);
                            salseItem.setAutoDisPromId(null);
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        }
                    } else if ("1".equals(exessValue)) {
                        //获取对应数量后的折换价定义
                        String discount = discountPrices.get(String.valueOf(amount));
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            salseItem.setAutoDiscount(false);
                            // Function code "6" keeps the line's auto-discount promotion id. When
                            // there are no function codes at all, the id is kept too. The path for
                            // a non-matching count clears it regardless.
                            if(!StringUtils.isNullOrEmpty(promotion.getFunctions())){
                                if(!Arrays.asList(promotion.getFunctions().split(",")).contains("6")){
                                    salseItem.setAutoDisPromId(null);
                                }
                            }
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        }
                    } else if ("2".equals(exessValue)) {
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                        }
                        //获取对应数量后的折换价定义
                        String deduction = discountPrices.get(String.valueOf(amount));
                        if (null != deduction && (null != promotion.getDetailGoodsId() || promotion.getRulesId() != null)) {
                            GoodsDetailValue goodsDetail = null;
                            if (!StringUtils.isNullOrEmpty(promotion.getDetailGoodsId())) {
                                goodsDetail = getGoodsDetailInfo(promotion.getDetailGoodsId());
                            }
                            // When both ids are set, the rulesId lookup replaces the detail-goods
                            // lookup.
                            if (!StringUtils.isNullOrEmpty(promotion.getRulesId())) {
                                goodsDetail = getExcessDeductionGoods(promotion.getRulesId());
                            }
                            // Also reached when both ids are non-null but empty, because then
                            // neither lookup runs.
                            if (null == goodsDetail) {
                                return JSON.toJSONString(JsonResultFactory.error("促销参与失败:[" + promotion.getCode() + "]" + promotion.getPromotionName() + "，赠送商品信息未同步到POS"));
                            }
                            // The deduction goes on a new one-unit line, not onto the matched
                            // lines. Those lines are only flagged above.
                            GoodsSalesItemPojo tempItem = setPromotionGoodsValue(goodsDetail.getGoodsId(), goodsDetail);
                            tempItem.setDealPrice(Long.valueOf(deduction));
                            tempItem.setSalesNumber(1);
                            // A negative price marks a deduction line, which is shown under the
                            // promotion's name.
                            if (tempItem.getDealPrice() < 0) {
                                //设置票券名称
                                String ticketName = promotion.getPromotionName();
                                tempItem.setGoodsName(ticketName);
                            }
                            tempItem.setIspromotion("1");
                            tempItem.setPromotionShare("1");
                            tempItem.setAutoDiscount(false);
                            tempItem.setAutoDisPromId(null);
                            goodsSalesShowList.add(tempItem);
                            putInproList(promotion, tempItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), tempItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(tempItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                            // 负价商品立减优惠金额分摊到各商品项
                            if (tempItem.getDealPrice() < 0) {
                                Long shareMoney = tempItem.getDealPrice() * tempItem.getSalesNumber();
                                boolean ret = setGoodsItemPromotionShareMoney(promotion, goodsSalesList, shareMoney, goodsSalesShowList);
                                // By the time this error is returned, the new line and its
                                // relation are already in goodsSalesShowList and
                                // goodsPromotionList, and they stay there.
                                if (!ret) {
                                    return JSON.toJSONString(JsonResultFactory.error("促销【" + promotion.getPromotionName() + "】不再满足参与条件，立减优惠金额过大，请重新选择促销或者商品。"));
                                }
                            }
                        }
                    } else if ("5".equals(exessValue)) {
                        // Code "5" only marks the lines as in the promotion; no price changes
                        // here.
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                        }
                    }
                } else {
                    /**
                     * 如果商品的销售数量不能与规则中数量对应起来，则与规则中数量最大的数字折扣
                     */
                    int number = getExcessNum(numberList, amount);
                    if ("0".equals(exessValue)) {
                        //获取对应数量后的折换价定义
                        Long disPrice = Long.valueOf(discountPrices.get(String.valueOf(number)));
                        // Scales the chosen tier's price to the real quantity before sharing it
                        // out. Example: tier 3 for 900 with 5 bought gives 1500, which is then
                        // split like the exact-match case.
                        Long dealDisPrice = amount * disPrice / number;
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            Long dealPrice = 0L;
                            if (allMoney != 0 ) {
                                if (isRetailPrice) {
                                    dealPrice = dealDisPrice * salseItem.getSalesPrice() / allMoney;
                                } else {
                                    dealPrice = dealDisPrice * salseItem.getDealPrice() / allMoney;
                                }
                            }
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setAutoDiscount(false);
                            salseItem.setAutoDisPromId(null);
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        }
                    } else if ("1".equals(exessValue)) {
                        //获取对应数量后的折换价定义
                        String discount = discountPrices.get(String.valueOf(number));
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            salseItem.setAutoDiscount(false);
                            salseItem.setAutoDisPromId(null);
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        }
                    } else if ("2".equals(exessValue)) {
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                        }
                        //获取对应数量后的折换价定义
                        String deduction = discountPrices.get(String.valueOf(number));

                        // 获取对应的商品信息
                        if (null != deduction && (null != promotion.getDetailGoodsId() || promotion.getRulesId() != null)) {
                            GoodsDetailValue goodsDetail = null;
                            if (!StringUtils.isNullOrEmpty(promotion.getDetailGoodsId())) {
                                goodsDetail = getGoodsDetailInfo(promotion.getDetailGoodsId());
                            }
                            if (!StringUtils.isNullOrEmpty(promotion.getRulesId())) {
                                goodsDetail = getExcessDeductionGoods(promotion.getRulesId());
                            }
                            // 获取不到商品，应直接返回结果，提示单品数据未同步
                            if (null == goodsDetail) {
                                return  JSON.toJSONString(JsonResultFactory.error("促销参与失败:[" + promotion.getCode() + "]" + promotion.getPromotionName() + "，赠送商品信息未同步到POS"));
                            }
                            GoodsSalesItemPojo tempItem = setPromotionGoodsValue(goodsDetail.getGoodsId(), goodsDetail);
                            // The deduction is the chosen tier's value as is. Unlike the
                            // change-price path, it is not scaled by the quantity bought.
                            tempItem.setDealPrice(Long.valueOf(deduction));
                            tempItem.setSalesNumber(1);
                            if (tempItem.getDealPrice() < 0) {
                                //设置票券名称
                                String ticketName = promotion.getPromotionName();
                                tempItem.setGoodsName(ticketName);
                            }
                            tempItem.setIspromotion("1");
                            tempItem.setPromotionShare("1");
                            tempItem.setAutoDiscount(false);
                            tempItem.setAutoDisPromId(null);
                            goodsSalesShowList.add(tempItem);
                            putInproList(promotion, tempItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), tempItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(tempItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                            // 负价商品立减优惠金额分摊到各商品项
                            if (tempItem.getDealPrice() < 0) {
                                Long shareMoney = tempItem.getDealPrice() * tempItem.getSalesNumber();
                                boolean ret = setGoodsItemPromotionShareMoney(promotion, goodsSalesList, shareMoney, goodsSalesShowList);
                                // As in the exact-match path, the deduction line and its relation
                                // remain in the lists when this error is returned.
                                if (!ret) {
                                    return JSON.toJSONString(JsonResultFactory.error("促销【" + promotion.getPromotionName() + "】不再满足参与条件，立减优惠金额过大，请重新选择促销或者商品。"));
                                }
                            }
                        }
                    } else if ("5".equals(exessValue)) {
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                        }
                    }
                }
            }
            return "";
        }
    }

}
