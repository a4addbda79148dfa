package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.h2.util.StringUtils;

public class GoodsSalesController {

    /**
     * 处理赠品促销：校验赠品限量、库存及寄存规则后生成赠品明细和促销关系。
     */
    private static String dealGifts(GoodsSalesInfoPojo goodsSalesInfo, List<GoodsPromotionRelationPojo> goodsPromotionList, List<GoodsSalesItemPojo> goodsSalesList,
                                    PromotionSelectPojo promotion,  List<GoodsSalesItemPojo> goodsPromtionSales, Long dNum, String ruleGiftGoodsMapStr,
                                    List<GoodsSalesDepositDetail> goodsSalesDepositDetail, String preSalesActivityObj) throws Exception {

        // When set, the gift quantity is multiplied by dNum below.
        boolean fangongflag = getDoubleFlag(promotion.getFunctions());
        // Stays true until at least one gift line is added. It is returned as giftLimitFlag.
        boolean flag = true;

        int giftNumber = 0;

        if(!StringUtils.isNullOrEmpty(promotion.getDetailGoodsId()) && "giftSend".equals(promotion.getUnit())) {
            // Counts comma-separated ids, for example "a,b" gives 2. It stays 0 unless the unit is
            // "giftSend".
            giftNumber = promotion.getDetailGoodsId().split(",").length;

        }
        PreSalesActivity preSalesActivity = null;
        if(!StringUtils.isNullOrEmpty(preSalesActivityObj)) {
            preSalesActivity = JSON.parseObject(preSalesActivityObj,PreSalesActivity.class);
        }
        // Type 17 takes this branch only with exactly one gift id under unit "giftSend". Every
        // other promotion with detail goods ids takes it regardless of unit.
        if((null != promotion.getDetailGoodsId() && !"17".equals(promotion.getPromotionType())) || ("17".equals(promotion.getPromotionType()) && giftNumber ==1)) {

            String[] tempIds = promotion.getDetailGoodsId().split("\\,");
            String[] amount = null;
            String[] promotionPrice = null;
            // A single type 17 gift uses dNum as the quantity at price 0 and ignores the
            // configured number and price lists. Without dNum it falls back to those lists.
            if("17".equals(promotion.getPromotionType()) && giftNumber == 1 && null != dNum) {
                amount = new String[]{String.valueOf(dNum)};
                promotionPrice = new String[]{"0"};
            }else{
                // The number and price lists are split on commas in the same order as
                // detailGoodsId and paired with its ids below.
                amount = promotion.getDetailNumber().split("\\,");
                promotionPrice = promotion.getPromotionPrice().split("\\,");
            }
            List<GoodsPromotionGift> limitList = null;
            List<GoodsPromotionGift> companylimitList = null;
            List<GoodsPromotionGift> memberLimitList = null ;
            // 会员query memberPromotionGiftLimit
            Map<String,List<GoodsSalesPromotion>> memberPromotionGiftLimitCache = new HashMap<>();
            List<GoodsSalesPromotion> shopPromotionGiftLimits = new ArrayList<>();
            List<GoodsSalesPromotion> companyPromotionGiftLimits = new ArrayList<>();
            // Limits load only when functions contain "A". Otherwise the three limit lists stay
            // null and the used-quantity lists stay empty.
            if(containsCharFlag(promotion.getFunctions(), ",", "A")) {
                // 含有A
                limitList  = getShopLimit(goodsSalesInfo.getSalesdepartId(), promotion.getId(), promotion.getDetailGoodsId());
                companylimitList  = getCompanyLimit(promotion.getId(), promotion.getDetailGoodsId());
                memberLimitList = getMemberGiftLimit(promotion.getId(),promotion.getDetailGoodsId());
                // 过滤limitList
                if(null != limitList && limitList.stream().anyMatch(l->!"expired".equals(l.getStatus()))) {
                    shopPromotionGiftLimits = queryShopPromotionGiftLimit(goodsSalesInfo.getSalesdepartId(), promotion.getId(), promotion.getDetailGoodsId(), goodsSalesInfo.getPreSalesId());
                }
                if(null != companylimitList && companylimitList.stream().anyMatch(l->!"expired".equals(l.getStatus()))) {
                    companyPromotionGiftLimits = queryCompanyPromotionGiftLimit(goodsSalesInfo.getSalesdepartId(), promotion.getId(), promotion.getDetailGoodsId(), goodsSalesInfo.getPreSalesId());
                }
            }
            Map<String, String> goodsAmounts = getGoodsAmount(tempIds, amount);

            Map<String, String> goodsPromtionPrices = getGoodsPromotionPrice(tempIds, promotionPrice);
            for(String goodsId: tempIds) {
                // 本单中该商品已售数量合计
                Integer goodsNumberSum = goodsSalesList.stream().filter(it -> goodsId.equals(it.getGoodsId())).map(GoodsSalesItemPojo::getSalesNumber).reduce((o1, o2) -> o1 + o2).orElse(0);
                GoodsDetailValue goodsDetail = getGoodsDetailInfo(goodsId);
                if(null == goodsDetail) {
                    // Returns in the middle of the loop. Gifts already added for earlier ids stay
                    // in the caller's lists.
                    return JSON.toJSONString(JsonResultFactory.error("找不到商品信息！"));
                }
                GoodsSalesItemPojo tempItem = setPromotionGoodsValue(goodsId, goodsDetail);
                // A gift is free unless a promotion price is configured for this goods id.
                tempItem.setDealPrice(0L);
                if(null != goodsPromtionPrices && null!= goodsPromtionPrices.get(goodsId)) {
                    boolean flag1 = getGiftDisFlag(promotion.getFunctions());
                    boolean flag2 = getNormalPriceFlag(promotion.getFunctions());
                    boolean flag3 = getMemberPriceFlag(promotion.getFunctions());

                    setDealPrice(flag3, flag2, flag1, goodsSalesList, promotion, goodsPromtionPrices,
                            goodsId, tempItem);
                }

                //金额赠送
                if (tempItem.getDealPrice() <0 ){
                    // 抓取促销名称，替换GoodsName
                    String ticketName = promotion.getPromotionName();
                    // An amount-off line shows the promotion name instead of the goods name.
                    tempItem.setGoodsName(ticketName);
                }
                // 翻倍或类型15的促销，赠送数量乘以倍数
                if((fangongflag || "15".equals(promotion.getPromotionType())) && null !=dNum ) {
                    // Example: detail number 2 with dNum 3 gives 6. intValue keeps only the low 32
                    // bits of a larger product.
                    Long num = Long.valueOf(goodsAmounts.get(goodsId)) * dNum;
                    tempItem.setSalesNumber(num.intValue());
                }else{
                    // The configured amount for each goods id must parse as an int. A null or
                    // non-numeric value throws.
                    tempItem.setSalesNumber(Integer.valueOf(goodsAmounts.get(goodsId)));
                }
                // 会员送
                if(!StringUtils.isNullOrEmpty(goodsSalesInfo.getMemberId())) {
                    // Limits apply in the order member, shop, company. Each one can only lower the
                    // quantity or skip the gift. The member limit is checked only when the sale
                    // has a member id.
                    boolean skipCurrent = false;
                    GoodsPromotionGift memberLimit = getLimitItem(memberLimitList,goodsId);
                    if(null != memberLimit) {
                        if("expired".equals(memberLimit.getStatus())) {
                            skipCurrent = true;
                        }else {
                            Long balanceNum = 0L;
                            // Used member quantities are cached per goods id for this call, so a
                            // goods id repeated in detailGoodsId queries the database once.
                            List<GoodsSalesPromotion> list = memberPromotionGiftLimitCache.get(goodsId);
                            if(null == list ) {
                                list  = queryMemberPromotionGiftLimit(goodsSalesInfo.getMemberId(), promotion.getId(), goodsId, goodsSalesInfo.getPreSalesId());
                                memberPromotionGiftLimitCache.put(goodsId,list);
                            }
                            if(null != list && !list.isEmpty()) {
                                // Used quantities are keyed by sale id, so each sale contributes
                                // only one record's quantity (the last one seen for that id).
                                Map<String, GoodsSalesPromotion> mapNum = new HashMap<String, GoodsSalesPromotion>();
                                for(GoodsSalesPromotion item : list) {
                                    mapNum.put(item.getSalesId(), item);
                                }
                                for(String salesId : mapNum.keySet()) {
                                    balanceNum += mapNum.get(salesId).getSalesNumber();
                                }
                            }

                            // Worked example: max 10, used 7, requested 5. Since 7+5 exceeds 10,
                            // the remaining 3 is given. With used 10, the remainder is 0 and the
                            // gift is skipped. A null max means no member cap.
                            if (null != memberLimit.getGiftMaxnum() && (balanceNum + tempItem.getSalesNumber())-memberLimit.getGiftMaxnum().intValue()>0) {
                                // 超过会员赠品限量时，只送出剩余的数量
                                if((memberLimit.getGiftMaxnum().intValue() - balanceNum)> 0 && (memberLimit.getGiftMaxnum().intValue() - balanceNum) <= tempItem.getSalesNumber()) {
                                    tempItem.setSalesNumber(memberLimit.getGiftMaxnum().intValue()-balanceNum.intValue());
                                }else {
                                    skipCurrent = true;
                                }
                            }
                        }
                    }

                    // A skipped gift adds no item and no relation, and leaves flag unchanged.
                    if(skipCurrent) {
                        // 进入下次循环
                        continue;
                    }



                }
                // 门店赠品限量
                boolean skipCurrent = false;
                GoodsPromotionGift shopLimit= getLimitItem(limitList, goodsId);
                if(null != shopLimit) {
                    // An expired shop limit drops this gift entirely.
                    if("expired".equals(shopLimit.getStatus())) {
                        skipCurrent = true;
                    }else {
                        int giftMaxnumBalance = shopPromotionGiftLimits.stream().filter(item-> item.getGoodsId().equals(shopLimit.getGoodsId())).map(GoodsSalesPromotion::getSalesNumber).reduce(Long::sum).orElse(0L).intValue();
                        // Worked example: shop max 10, already given 8, requested 5. The quantity
                        // is cut to the 2 that remain.
                        int salesNumber =  shopLimit.getGiftMaxnum().intValue() - giftMaxnumBalance;
                        if(salesNumber - tempItem.getSalesNumber()<0){
                            if(tempItem.getSalesNumber() -salesNumber > 0){
                                tempItem.setSalesNumber(salesNumber);
                            }else{
                                skipCurrent = true;
                            }

                        }
                    }
                }
                if(skipCurrent) {
                    // 进入下次循环
                    continue;
                }

                //判断公司赠品是否受限
                skipCurrent =false;
                GoodsPromotionGift companyLimit= getLimitItem(companylimitList, goodsId);
                if(null != companyLimit) {
                    if("expired".equals(companyLimit.getStatus())) {
                        skipCurrent = true;
                    }else{
                        int giftMaxnumBalance = companyPromotionGiftLimits.stream().filter(item-> item.getGoodsId().equals(companyLimit.getGoodsId())).map(GoodsSalesPromotion::getSalesNumber).reduce(Long::sum).orElse(0L).intValue();
                        // Same remaining-quantity rule as the shop limit, applied after it, so the
                        // company cap can only lower the quantity further. Example: max 6, used 5,
                        // requested 2 gives 1.
                        int salesNumber =  companyLimit.getGiftMaxnum().intValue() - giftMaxnumBalance;
                        if(salesNumber - tempItem.getSalesNumber()<0){

                            if(tempItem.getSalesNumber() -salesNumber > 0){
                                tempItem.setSalesNumber(salesNumber);
                            }else{
                                skipCurrent = true;
                            }

                        }
                    }
                }
                if(skipCurrent) {
                    continue;
                }

                // The ticket and promotion id are copied only when the promotion carries a ticket.
                if(null != promotion.getTicketId()) {
                    tempItem.setTicketId(promotion.getTicketId());
                    tempItem.setPromotionId(promotion.getId());
                }
                // Inventory is checked only for manage mode "1".
                if("1".equals(goodsDetail.getManageMode())) {
                    Connection connH2DB = null;
                    try{
                        connH2DB = DataBaseHelper.getLocalH2DBConn();
                        GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, tempItem.getGoodsId());
                        // Stock is checked only with no pre-sale activity, when current deposit is
                        // not shown, when negative.stock.flag is "false", and when an inventory
                        // row exists. Example: stock 3, already in order 2, gift 2; since 3 < 4,
                        // the check proceeds.
                        if(null == preSalesActivity && !goodsSalesInfo.isShowCurrentDeposit() && Global.getPosProperties("negative.stock.flag").equals("false") && null != goodInvCtrl && goodInvCtrl.getQuantity() < (tempItem.getSalesNumber() + goodsNumberSum)) {
                            //验证是否有管控-判断大类中是否存在
                            boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, tempItem.getKindCode(), tempItem.getKindId(), tempItem.getGoodsId());
                            DbUtils.close(connH2DB);
                            if(invCtrlFlag) {
                                String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                                String kindCode = goodsDetail.getKindCode();
                                boolean limitDepositFlag = false;
                                if (!StringUtils.isNullOrEmpty(limitByKind) && !StringUtils.isNullOrEmpty(kindCode)) {
                                    String[] kindCodeList = limitByKind.split(",");
                                    for(String n : kindCodeList) {
                                        // Prefix match: an entry "01" in limitByKind blocks kind
                                        // code "0102".
                                        if(kindCode.indexOf(n, 0) == 0 ) {
                                            limitDepositFlag = true;
                                            break;
                                        }
                                    }
                                }
                                // isDepositFunc must equal Boolean true. A missing key with a
                                // non-null config throws here.
                                boolean isDiffPosRefund = Global.getFuncConfig() != null && Global.getFuncConfig().get("isDepositFunc").equals(true);
                                String depositType = Global.getPosConfigEnv("arm-pos.properties", "pos.depositFuncOpen.type", "");
                                //不能寄存
                                if (limitDepositFlag || StringUtils.isNullOrEmpty(goodsSalesInfo.getMemberId()) || !"true".equals(Global.MENUDEPOSIT) || !isDiffPosRefund || depositType.indexOf("3") <= -1) {
                                    // The specific kind message is used only when the kind limit
                                    // is the sole reason deposit is blocked.
                                    if (limitDepositFlag && !StringUtils.isNullOrEmpty(goodsSalesInfo.getMemberId()) && "true".equals(Global.MENUDEPOSIT) && isDiffPosRefund && depositType.indexOf("3") > -1) {
                                        //该品类不能寄存
                                        return JSON.toJSONString(JsonResultFactory.error(tempItem.getBarCode() + "(" + tempItem.getGoodsName() + ")" + "\n库存不足，且该品类不能寄存"));
                                    }
                                    User currentUser = (User) Global.getContext("currentUser");
                                    // Any shop stock switch other than "0" adds the current stock
                                    // quantity to the message.
                                    if (!"0".equals(currentUser.getShopStockSwitch())){
                                        return JSON.toJSONString(JsonResultFactory.error(tempItem.getBarCode()+"("+tempItem.getGoodsName()+")"+"\n库存不足,当前库存数量："+goodInvCtrl.getQuantity()));
                                    } else{
                                        return JSON.toJSONString(JsonResultFactory.error(tempItem.getBarCode()+"("+tempItem.getGoodsName()+")"+"\n库存不足"));
                                    }
                                } else {
                                    // Worked example: stock 3, already in the order 2, gift 4.
                                    // Then balance is 1, giftNum is 4-1=3, and depositNumber is
                                    // 4+2-3=3. With stock 0 or below, the whole gift (4) and the
                                    // whole order quantity (6) are deposited.
                                    long balanceQuantity = goodInvCtrl.getQuantity() - goodsNumberSum;
                                    long giftNum = balanceQuantity <= 0 ? tempItem.getSalesNumber() : tempItem.getSalesNumber() - balanceQuantity;
                                    // depositNumber covers the whole shortfall of paid plus gift
                                    // quantity. giftNum at the line above is only the part of that
                                    // shortfall charged to this gift.
                                    long num = goodInvCtrl.getQuantity() <= 0 ? tempItem.getSalesNumber() + goodsNumberSum : tempItem.getSalesNumber() + goodsNumberSum - goodInvCtrl.getQuantity();
                                    GoodsSalesDepositDetail depositDetail = new GoodsSalesDepositDetail();
                                    depositDetail.setGoodsId(goodsId);
                                    depositDetail.setQuantity(goodInvCtrl.getQuantity());
                                    depositDetail.setSalesNumber((long) (tempItem.getSalesNumber() + goodsNumberSum));
                                    depositDetail.setDepositNumber(num);
                                    depositDetail.setKindCode(kindCode);
                                    depositDetail.setBarCode(goodsDetail.getBarCode());
                                    depositDetail.setGoodsName(tempItem.getGoodsName());
                                    depositDetail.setGiftNumber((long) tempItem.getSalesNumber());
                                    depositDetail.setGiftDepositNumber(giftNum);
                                    // The gift is still added to the order. The shortfall is
                                    // recorded in the caller's deposit list.
                                    goodsSalesDepositDetail.add(depositDetail);
                                }
                            }
                        }
                        DbUtils.close(connH2DB);
                        if (null != goodInvCtrl) {
                            // The item carries the current stock quantity whether or not deposit
                            // applied.
                            tempItem.setQuantity(goodInvCtrl.getQuantity());
                        }
                    }catch(Exception ex) {
                        // Closes the local connection before rethrowing so a failed check does not
                        // hold it open.
                        DbUtils.close(connH2DB);
                        throw ex;
                    }
                }

                //对明细增加促销标识
                tempItem.setIspromotion("1");
                // Marks the line as a promotion line that takes part in sharing.
                tempItem.setPromotionShare("1");//是否分摊 是

                // Relation rows are recorded only when the caller passes a list. The item is added
                // either way.
                if (null != goodsPromotionList){
                    GoodsPromotionRelationPojo goodsPromotion =  addGoodsProRelation(promotion.getId(), goodsId,"1", null, promotion.isRepeatJoinFlag() );
                    goodsPromotion.setDealPrice(tempItem.getDealPrice());
                    goodsPromotion.setIndexId(tempItem.getIndexId());
                    goodsPromotionList.add(goodsPromotion);
                }
                // At least one gift was given, so the limit flag reports false.
                flag = false;
                goodsPromtionSales.add(tempItem);

                //记录本单参与促销的商品及数量
                putInproList(promotion, tempItem);

                // A negative deal price is an amount-off line. Example: -500 per unit times 2
                // units shares -1000 across the order lines.
                if(tempItem.getDealPrice() < 0){
                    //分摊排除促销金额
                    Long shareMoney = tempItem.getDealPrice() * (tempItem.getSalesNumber());
                    boolean ret = setGoodsItemPromotionShareMoney(promotion, goodsSalesList, shareMoney,goodsPromtionSales);
                    // Items, relations and deposit details added earlier in this call are already
                    // in the caller's lists when this error returns.
                    if(!ret) {
                        //直接终止
                        return JSON.toJSONString(JsonResultFactory.error("促销【"+promotion.getPromotionName()+"】不再满足参与条件，立减优惠金额过大，请重新选择促销或者商品。"));
                    }
                }

            }

        } else if (null != promotion.getRulesId() && null != ruleGiftGoodsMapStr || "17".equals(promotion.getPromotionType())) {
            // 取出规则赠品商品信息
            if(null != ruleGiftGoodsMapStr) {
                // This branch is reached when both rulesId and the map string are set, or for any
                // type 17 promotion not handled above, because && binds tighter than ||. With no
                // map string, nothing is added and giftLimitFlag stays true.
                Map<String, List<JSONObject>> ruleGiftGoodsMap = (Map<String, List<JSONObject>>) JSON.parseObject(ruleGiftGoodsMapStr, Map.class);
                if (!ruleGiftGoodsMap.isEmpty()) {
                    // key 促销ID
                    List<JSONObject> ruleGiftGoodsList = ruleGiftGoodsMap.get(promotion.getId());
                    if (null != ruleGiftGoodsList && !ruleGiftGoodsList.isEmpty()) {
                        for (JSONObject item : ruleGiftGoodsList) {
                            GoodsSalesItemPojo goodsItem = JSON.toJavaObject(item, GoodsSalesItemPojo.class);
                            // Zero-quantity rule gifts are skipped before any lookup or stock
                            // check.
                            if(goodsItem.getSalesNumber() == 0){
                                continue;
                            }
                            // 本单中该商品已售数量合计
                            Integer goodsNumberSum = goodsSalesList.stream().filter(it -> goodsItem.getGoodsId().equals(it.getGoodsId())).map(GoodsSalesItemPojo::getSalesNumber).reduce((o1, o2) -> o1 + o2).orElse(0);
                            goodsItem.setSalesNumber(goodsItem.getSalesNumber());
                            if (StringUtils.isNullOrEmpty(goodsItem.getIndexId())) {
                                // Index ids are generated when absent so the relation row below
                                // can reference the item.
                                goodsItem.setIndexId(SnowIdUtils.uniqueLong());
                            }
                            GoodsDetailValue goodsDetail = getGoodsDetailInfo(goodsItem.getGoodsId());
                            if (null == goodsDetail) {
                                return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")" + "\n 商品信息未同步POS!"));
                            }

                            // Prices are refreshed from local goods data, overriding the values
                            // carried in the JSON.
                            goodsItem.setSalesPrice(goodsDetail.getSalesPrice());
                            goodsItem.setPurchasePrice(goodsDetail.getPurchasePrice());

                            goodsItem.setMemberPrice1(goodsDetail.getMemberPrice1());
                            // A special member price replaces the tier price when present. The
                            // same rule applies to each of tiers 1 to 5.
                            if (null != goodsDetail.getSpecialMsPrice()) {
                                goodsItem.setMemberPrice1(goodsDetail.getSpecialMsPrice());
                                goodsItem.setSpecialMsPriceFlag(goodsDetail.isSpecialMsPriceFlag());
                            }
                            goodsItem.setMemberPrice2(goodsDetail.getMemberPrice2());
                            if (null != goodsDetail.getSpecialMsPrice2()) {
                                goodsItem.setMemberPrice2(goodsDetail.getSpecialMsPrice2());
                                goodsItem.setSpecialMsPriceFlag(goodsDetail.isSpecialMsPriceFlag());
                            }
                            goodsItem.setMemberPrice3(goodsDetail.getMemberPrice3());
                            if (null != goodsDetail.getSpecialMsPrice3()) {
                                goodsItem.setMemberPrice3(goodsDetail.getSpecialMsPrice3());
                                goodsItem.setSpecialMsPriceFlag(goodsDetail.isSpecialMsPriceFlag());
                            }

                            goodsItem.setMemberPrice4(goodsDetail.getMemberPrice4());
                            if (null != goodsDetail.getSpecialMsPrice4()) {
                                goodsItem.setMemberPrice4(goodsDetail.getSpecialMsPrice4());
                                goodsItem.setSpecialMsPriceFlag(goodsDetail.isSpecialMsPriceFlag());
                            }
                            goodsItem.setMemberPrice5(goodsDetail.getMemberPrice5());
                            if (null != goodsDetail.getSpecialMsPrice5()) {
                                goodsItem.setMemberPrice5(goodsDetail.getSpecialMsPrice5());
                                goodsItem.setSpecialMsPriceFlag(goodsDetail.isSpecialMsPriceFlag());
                            }

                            if ("1".equals(goodsDetail.getManageMode())) {
                                Connection connH2DB = null;
                                try {
                                    connH2DB = DataBaseHelper.getLocalH2DBConn();
                                    GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
                                    // Same stock and deposit rules as for configured gifts, using
                                    // the rule gift's own quantity.
                                    if (null == preSalesActivity && !goodsSalesInfo.isShowCurrentDeposit() && Global.getPosProperties("negative.stock.flag").equals("false") && null != goodInvCtrl && goodInvCtrl.getQuantity() < (goodsItem.getSalesNumber() + goodsNumberSum)) {
                                        //验证是否有管控-判断大类中是否存在
                                        boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsItem.getKindCode(), goodsItem.getKindId(), goodsItem.getGoodsId());
                                        DbUtils.close(connH2DB);
                                        if (invCtrlFlag) {
                                            String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                                            String kindCode = goodsDetail.getKindCode();
                                            boolean limitDepositFlag = false;
                                            if (!StringUtils.isNullOrEmpty(limitByKind) && !StringUtils.isNullOrEmpty(kindCode)) {
                                                String[] kindCodeList = limitByKind.split(",");
                                                for (String n : kindCodeList) {
                                                    if (kindCode.indexOf(n, 0) == 0) {
                                                        limitDepositFlag = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            String goodsId = goodsItem.getGoodsId();
                                            boolean isDiffPosRefund = Global.getFuncConfig() != null && Global.getFuncConfig().get("isDepositFunc").equals(true);
                                            String depositType = Global.getPosConfigEnv("arm-pos.properties", "pos.depositFuncOpen.type", "");
                                            //不能寄存
                                            if (limitDepositFlag || StringUtils.isNullOrEmpty(goodsSalesInfo.getMemberId()) || !"true".equals(Global.MENUDEPOSIT) || !isDiffPosRefund || depositType.indexOf("3") <= -1) {
                                                if (limitDepositFlag && !StringUtils.isNullOrEmpty(goodsSalesInfo.getMemberId()) && "true".equals(Global.MENUDEPOSIT) && isDiffPosRefund && depositType.indexOf("3") > -1) {
                                                    //该品类不能寄存
                                                    return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")" + "\n库存不足，且该品类不能寄存"));
                                                }
                                                User currentUser = (User) Global.getContext("currentUser");
                                                if (!"0".equals(currentUser.getShopStockSwitch())){
                                                    return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode()+"("+goodsItem.getGoodsName()+")"+"\n库存不足,当前库存数量："+goodInvCtrl.getQuantity()));
                                                } else{
                                                    return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")" + "\n库存不足"));
                                                }
                                            } else {
                                                long balanceQuantity = goodInvCtrl.getQuantity() - goodsNumberSum;
                                                long giftNum = balanceQuantity <= 0 ? goodsItem.getSalesNumber() : goodsItem.getSalesNumber() - balanceQuantity;
                                                long num = goodInvCtrl.getQuantity() <= 0 ? goodsItem.getSalesNumber() + goodsNumberSum : goodsItem.getSalesNumber() + goodsNumberSum - goodInvCtrl.getQuantity();
                                                GoodsSalesDepositDetail depositDetail = new GoodsSalesDepositDetail();
                                                depositDetail.setGoodsId(goodsId);
                                                depositDetail.setQuantity(goodInvCtrl.getQuantity());
                                                depositDetail.setSalesNumber((long) (goodsItem.getSalesNumber() + goodsNumberSum));
                                                depositDetail.setDepositNumber(num);
                                                depositDetail.setKindCode(kindCode);
                                                depositDetail.setBarCode(goodsDetail.getBarCode());
                                                depositDetail.setGoodsName(goodsItem.getGoodsName());
                                                depositDetail.setGiftNumber((long) goodsItem.getSalesNumber());
                                                depositDetail.setGiftDepositNumber(giftNum);
                                                goodsSalesDepositDetail.add(depositDetail);
                                            }
                                        }
                                    }
                                    DbUtils.close(connH2DB);
                                    if (null != goodInvCtrl) {
                                        goodsItem.setQuantity(goodInvCtrl.getQuantity());
                                    }
                                } catch (Exception ex) {
                                    DbUtils.close(connH2DB);
                                    throw ex;
                                }
                            }

                            //对明细增加促销标识，记录促销主键
                            goodsItem.setIspromotion("1");
                            goodsItem.setPromotionShare("1");//是否分摊 是
                            // Rule gifts also record the owning promotion id on the item.
                            goodsItem.setInPromotionId(promotion.getId());

                            if (null != goodsPromotionList){
                                GoodsPromotionRelationPojo goodsPromotion =  addGoodsProRelation(promotion.getId(),goodsItem.getGoodsId(),"1", null, promotion.isRepeatJoinFlag() );
                                // The deal price comes from the rule gift JSON and is not reset to
                                // 0 as it is for configured gifts.
                                goodsPromotion.setDealPrice(goodsItem.getDealPrice());
                                goodsPromotion.setIndexId(goodsItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }

                            flag = false;
                            goodsPromtionSales.add(goodsItem);

                            //记录本单参与促销的商品及数量
                            putInproList(promotion ,goodsItem);

                            if (goodsItem.getDealPrice() < 0) {
                                //分摊排除促销金额, 减免金额当做负数处理
                                Long shareMoney = goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                                boolean ret = setGoodsItemPromotionShareMoney(promotion, goodsSalesList, shareMoney,goodsPromtionSales);
                                if(!ret) {
                                    //直接终止
                                    return JSON.toJSONString(JsonResultFactory.error("促销【"+promotion.getPromotionName()+"】不再满足参与条件，立减优惠金额过大，请重新选择促销或者商品。"));
                                }
                            }
                        }
                    }

                }
            }



        }
        // giftLimitFlag true on success means no gift line was added.
        Map<String, Object> map = new HashMap<>();
        map.put("giftLimitFlag", flag);
        return JSON.toJSONString(JsonResultFactory.success("赠品促销成功", map ));
    }

}
