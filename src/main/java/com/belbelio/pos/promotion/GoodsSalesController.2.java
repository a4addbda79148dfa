package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.login.User;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Checks and prices gift goods chosen for a promotion, including stock and deposit handling.
 */
public class GoodsSalesController {
    private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);

    /**
     * Passed as the member to both rule checks. This method only reads it.
     */
    public static String memberId = null;

    /**
     * 判断赠品是否满足赠送条件
     *
     * @param giftBarCode          赠品条形码
     * @param promtion             当前选择的促销信息
     * @param ruleGiftGoodsMapJStr 当前选取的规则里面，已设置的赠品
     * @return
     */
    public static String checkRuleGiftGoods(String giftBarCode, String promtion, String ruleGiftGoodsMapJStr, String salesInfoJStr, String salesGoodsListStr, String giftNumberStr, String preSalesActivityJson) {
        // Every path returns a JSON result string. Exceptions are logged and turned into the
        // generic "not eligible" error.
        try {
            if (StringUtils.isNullOrEmpty(giftBarCode)) {
                return JSON.toJSONString(JsonResultFactory.error("商品条码不能为空!"));
            }
            //预售活动信息，不为空时不做库存校验
            PreSalesActivity preSalesActivity = null;
            // A pre-sales activity makes the stock check below be skipped.
            if (!StringUtils.isNullOrEmpty(preSalesActivityJson)) {
                preSalesActivity = JSON.parseObject(preSalesActivityJson, PreSalesActivity.class);
            }
            GoodsBase goodsInfo = GoodsBaseUtils.getGoodsInfoByBarCodeWithOther(giftBarCode);
            if (goodsInfo == null) {
                return JSON.toJSONString(JsonResultFactory.error("商品信息不存在或者状态不正确!"));
            }

            // The status from this query replaces the status from the barcode lookup. If the query
            // returns nothing, the lookup status is kept.
            List<GoodsBase> goodsBaseList = queryGoodsBaseStatusByGoodsId(Arrays.asList(goodsInfo.getId()));
            if (null != goodsBaseList && !goodsBaseList.isEmpty()) {
                goodsInfo.setStatus(goodsBaseList.get(0).getStatus());
            }
            String limitStatus = Global.getPosProperties("pos.goods.limitstatus", "");
            // The limit status config is checked as a comma-separated list. A gift whose status is
            // in it is refused.
            if (containsCharFlag(limitStatus, ",", goodsInfo.getStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("商品状态不支持销售!"));
            }

            GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);
            boolean showCurrentDeposit = false;
            if (null != salesInfo) {
                // A deposit order also skips the stock check.
                if (salesInfo.isShowCurrentDeposit()) {//当前商品是否是订单 是订单则不处理
                    showCurrentDeposit = true;
                }
            }
            //当前选择的促销信息
            PromotionSelectPojo choosePromtion = JSON.parseObject(promtion, PromotionSelectPojo.class);
            if (null == choosePromtion) {
                return JSON.toJSONString(JsonResultFactory.error("促销信息不存在!"));
            }
            setPromDetail(choosePromtion);
            String giftRule = null;

            int giftNumber = 1;
            // Defaults to one gift. A non-numeric value throws and ends in the generic error at
            // the bottom.
            if (!StringUtils.isNullOrEmpty(giftNumberStr)) {
                giftNumber = Integer.parseInt(giftNumberStr);
            }
            GoodsSalesItemPojo goodsItem = setGiftItem(goodsInfo, giftNumber, false);

            // With no rule ids there is nothing to check, and the generic error is returned.
            if (null != choosePromtion.getRulesId()) {
                Map<String, GoodsBase> goodsBaseMapParam = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(Arrays.asList(goodsItem.getGoodsId()));
                String[] ruleIds = choosePromtion.getRulesId().split("\\,");//规则id
                // The first rule id that accepts the gift wins, so the order in rulesId decides
                // which rule limits and prices it.
                for (String ruleId : ruleIds) {
                    if (excutePromotionRule(memberId, goodsItem, ruleId, goodsBaseMapParam)) {
                        giftRule = ruleId;
                        break;
                    }
                }
                if (null == giftRule) {
                    return JSON.toJSONString(JsonResultFactory.error("该赠品不满足赠送条件!"));
                }

                //已设置的赠品信息
                List<GoodsSalesItemPojo> giftList = new ArrayList<>();
                // The candidate goes first. Gifts already set for this promotion follow, and only
                // those with a positive quantity are included.
                giftList.add(goodsItem);

                Map<String, List<JSONObject>> ruleGiftGoodsMap = JSON.parseObject(ruleGiftGoodsMapJStr, Map.class);
                List<JSONObject> ruleGiftGoodsList = ruleGiftGoodsMap.get(choosePromtion.getId());
                for (JSONObject item : ruleGiftGoodsList) {
                    GoodsSalesItemPojo aa = JSON.toJavaObject(item, GoodsSalesItemPojo.class);
                    if (aa.getSalesNumber() > 0) {
                        giftList.add(aa);
                    }
                }

                String[] amount = choosePromtion.getDetailNumber().split("\\,");
                String[] promotionPrice = choosePromtion.getPromotionPrice().split("\\,");

                // Rule ids, detail numbers and promotion prices are comma lists that are passed
                // together so each rule gets its own amount and price.
                Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
                Map<String, String> rulePromotionPrices = getGoodsPromotionPrice(ruleIds, promotionPrice);

                int num = 0;
                int giftCheckNum = 0;

                List<String> goodsIdList = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(giftList)) {
                    goodsIdList = giftList.stream().map(p -> p.getGoodsId()).collect(Collectors.toList());
                }
                // The map is rebuilt for every gift goods, because the rule check below needs base
                // info for each item, not just the candidate.
                goodsBaseMapParam = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
                for (GoodsSalesItemPojo item : giftList) {
                    // giftCheckNum sums every gift entry with the same barcode and is used for the
                    // stock check. num sums every gift accepted by the chosen rule and is used for
                    // the rule limit.
                    if (goodsInfo.getBarCode().equals(item.getBarCode())) {//判断是否是同一个
                        giftCheckNum += item.getSalesNumber();
                    }
                    if (excutePromotionRule(memberId, item, giftRule, goodsBaseMapParam)) {
                        num = item.getSalesNumber() + num;
                    }
                }
                //判断库存
                List<GoodsSalesDepositDetail> goodsSalesDepositDetail = new ArrayList<>();
                Connection connH2DB = null;
                try {
                    connH2DB = DataBaseHelper.getLocalH2DBConn();
                    //获取库存信息
                    GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
                    //当前订单所选择的商品信息
                    List<GoodsSalesItemPojo> goodsSalesList = new ArrayList<>();
                    //商品已扫进列表的数量
                    Integer goodsNumberSum = 0;
                    //获取当前订单所选择的商品信息
                    if (!StringUtils.isNullOrEmpty(salesGoodsListStr)) {
                        goodsSalesList = JSON.parseArray(salesGoodsListStr, GoodsSalesItemPojo.class);
                    }
                    String goodsId = goodsItem.getGoodsId();
                    //统计该商品已在列表中的数量
                    goodsNumberSum = goodsSalesList.stream().filter(it -> goodsId.equals(it.getGoodsId())).map(GoodsSalesItemPojo::getSalesNumber).reduce((o11, o2) -> o11 + o2).orElse(0);
                    //非预售、非寄存订单且不允许负库存时，校验库存
                    if (null == preSalesActivity && !showCurrentDeposit) {
                        if (Global.getPosProperties("negative.stock.flag").equals("false")) {
                            // Stock check: it fails when stock is below this gift's quantity
                            // (giftCheckNum) plus the same goods already in the sales list. For
                            // example, stock 3, 2 in the list and a gift of 2 gives 3 < 4, so it
                            // fails.
                            if (null != goodInvCtrl && goodInvCtrl.getQuantity() < giftCheckNum + goodsNumberSum) {
                                //判断品类是否限制负库存销售
                                boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsItem.getKindCode(), goodsItem.getKindId(), goodsId);
                                //关闭数据库连接
                                DbUtils.close(connH2DB);
                                if (invCtrlFlag) {
                                    GoodsDetailValue goodsDetail = getGoodsDetailInfo(goodsId);
                                    //这里取得是品类的参数,如果参数为空,就是全部支持寄存
                                    String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                                    String kindCode = goodsDetail.getKindCode();
                                    boolean limitDepositFlag = false;
                                    if (!StringUtils.isNullOrEmpty(limitByKind) && !StringUtils.isNullOrEmpty(kindCode)) {
                                        String[] kindCodeList = limitByKind.split(",");
                                        for (String code : kindCodeList) {
                                            // Prefix match: kind code "0102" matches a configured
                                            // code "01".
                                            if (kindCode.indexOf(code, 0) == 0) {
                                                limitDepositFlag = true;
                                                break;
                                            }
                                        }
                                    }
                                    //获取寄存功能的配置开关
                                    boolean isDiffPosRefund = Global.getFuncConfig() != null ? Global.getFuncConfig().get("isDepositFunc").equals(true) : false;
                                    String depositType = Global.getPosConfigEnv("arm-pos.properties", "pos.depositFuncOpen.type", "");
                                    // Deposit is the fallback only when every condition holds: the
                                    // kind is not blocked, a member is set, the deposit menu is
                                    // "true", the deposit function is on, and the type contains
                                    // "3". In any other case an out-of-stock error is returned.
                                    if (limitDepositFlag || StringUtils.isNullOrEmpty(salesInfo.getMemberId()) || !"true".equals(Global.MENUDEPOSIT) || !isDiffPosRefund || depositType.indexOf("3") <= -1) {
                                        // This message is chosen only when the blocked kind is the
                                        // sole reason deposit is refused.
                                        if (limitDepositFlag && !StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && "true".equals(Global.MENUDEPOSIT) && isDiffPosRefund && depositType.indexOf("3") > -1) {
                                            return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")\n库存不足，且该品类不能寄存"));
                                        }
                                        User currentUser = (User) Global.getContext("currentUser");
                                        // Any switch value other than "0" shows the current stock
                                        // quantity in the message.
                                        if (!"0".equals(currentUser.getShopStockSwitch())) {
                                            return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")\n库存不足,当前库存数量：" + goodInvCtrl.getQuantity()));
                                        }
                                        return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")\n库存不足"));
                                    } else {
                                        //剩余库存数量
                                        long balanceQuantity = goodInvCtrl.getQuantity() - goodsNumberSum;
                                        //寄存单需要保存的数量
                                        long giftNum = 0;
                                        long totalNum = 0;
                                        if (balanceQuantity <= 0) {
                                            giftNum = goodsItem.getSalesNumber();
                                        } else {
                                            giftNum = goodsItem.getSalesNumber() - balanceQuantity;
                                        }
                                        if (goodInvCtrl.getQuantity() <= 0) {
                                            totalNum = goodsItem.getSalesNumber() + goodsNumberSum;
                                        } else {
                                            totalNum = goodsItem.getSalesNumber() + goodsNumberSum - goodInvCtrl.getQuantity();
                                        }
                                        // A deposit line is built only when the gift itself
                                        // exceeds the remaining stock.
                                        if (giftNum > 0) {
                                            GoodsSalesDepositDetail depositDetail = new GoodsSalesDepositDetail();
                                            depositDetail.setGoodsId(goodsId);
                                            //库存数量
                                            depositDetail.setQuantity(goodInvCtrl.getQuantity());
                                            //需要销售的数量
                                            depositDetail.setSalesNumber((long) (goodsItem.getSalesNumber() + goodsNumberSum));
                                            //可寄存数量 = 需要销售的数量 - 当前库存的数量
                                            depositDetail.setDepositNumber(totalNum);
                                            depositDetail.setKindCode(kindCode);
                                            depositDetail.setBarCode(goodsDetail.getBarCode());
                                            depositDetail.setGoodsName(goodsItem.getGoodsName());
                                            depositDetail.setGiftNumber((long) goodsItem.getSalesNumber());
                                            depositDetail.setGiftDepositNumber(giftNum);
                                            //购买单位
                                            depositDetail.setManageMode(goodsItem.getManageMode());
                                            goodsSalesDepositDetail.add(depositDetail);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    DbUtils.close(connH2DB);
                    //如果库存不为空，就设置库存的数量，若为空的话不处理
                    if (null != goodInvCtrl) {
                        // Stock from the inventory control record replaces the base quantity
                        // copied in setGiftItem. Without a record, that quantity is kept.
                        goodsItem.setQuantity(goodInvCtrl.getQuantity());
                    }
                } catch (Exception e) {
                    // The connection is closed on failure and the exception is rethrown. The outer
                    // catch logs it and returns the generic error.
                    DbUtils.close(connH2DB);
                    throw e;
                }
                // If the rule has no configured amount, neither the quantity limit nor the price
                // is applied.
                if (null != ruleAmounts.get(giftRule)) {
                    //规则允许的赠品数量，超出则返回提示
                    int ruleNum = Integer.valueOf(ruleAmounts.get(giftRule));
                    //多倍促销时按倍数放大规则数量
                    long dnum = 1;
                    // For multiple promotions the allowed gift count is scaled, so rule 2 with
                    // DNum 3 allows 6.
                    if (null != choosePromtion.getDNum() && choosePromtion.getDNum() > 1) {
                        dnum = choosePromtion.getDNum();
                        ruleNum = (int) (ruleNum * dnum);
                    }

                    // num counts the candidate gift plus the already set gifts that satisfy the
                    // same rule.
                    if (num > ruleNum) {
                        return JSON.toJSONString(JsonResultFactory.error("赠品项数量不能大于" + ruleNum));
                    } else {
                        if (null != rulePromotionPrices.get(giftRule)) {
                            Long price = Long.valueOf(rulePromotionPrices.get(giftRule));
                            boolean giftDisFlag = getGiftDisFlag(choosePromtion.getFunctions());
                            if (giftDisFlag) {//是否赠品打折
                                // The configured price is read as a ratio over 10000 when gifts
                                // are discounted. For example, 8000 means 0.8, so sales price 1500
                                // becomes 1200.
                                BigDecimal disValue = (new BigDecimal(price)).divide(new BigDecimal(10000));
                                BigDecimal dealPrice = disValue.multiply(new BigDecimal(goodsItem.getSalesPrice())).setScale(0);
                                goodsItem.setDealPrice(dealPrice.longValue());
                            } else {
                                goodsItem.setDealPrice(price);
                            }
                            // The total is recomputed as deal price times quantity once a rule
                            // price has been applied.
                            goodsItem.setTotalPrice(goodsItem.getDealPrice() * goodsItem.getSalesNumber());
                        }
                    }
                }
                Map<String, Object> map = new HashMap<>();
                map.put("giftGoodsItem", goodsItem);
                // "mapAuto" is present only when a deposit line was built.
                if (!goodsSalesDepositDetail.isEmpty()) {
                    map.put("mapAuto", goodsSalesDepositDetail);
                }
                return JSON.toJSONString(JsonResultFactory.success("获取赠品信息成功", map));
            }
        } catch (Exception e) {
            LOG.error("该赠品不满足赠送条件,", e);
        }
        return JSON.toJSONString(JsonResultFactory.error("该赠品不满足赠送条件"));
    }

    /**
     * 根据商品信息生成赠品明细
     *
     * @param goodsInfo    商品信息
     * @param salesNum     赠品数量
     * @param ruleGiftFlag 是否规则赠品
     * @return
     */
    public static GoodsSalesItemPojo setGiftItem(GoodsBase goodsInfo, int salesNum, boolean ruleGiftFlag) {
        // Builds a gift line from base goods data. The deal price starts at the sales price and is
        // overwritten by rule pricing in checkRuleGiftGoods.
        GoodsSalesItemPojo goodsItem = new GoodsSalesItemPojo();
        goodsItem.setGoodsId(goodsInfo.getId());
        goodsItem.setGoodsCode(goodsInfo.getCode());
        goodsItem.setBarCode(goodsInfo.getBarCode());
        goodsItem.setGoodsName(goodsInfo.getName());
        goodsItem.setModalId(goodsInfo.getModalId());
        goodsItem.setUnit(goodsInfo.getUnit());
        goodsItem.setSalesPrice(goodsInfo.getSalesPrice());
        goodsItem.setMemberPrice(goodsInfo.getMemberPrice());
        goodsItem.setSpecialMsPrice(goodsInfo.getSpecialMsPrice());
        goodsItem.setSpecialMsPrice2(goodsInfo.getSpecialMsPrice2());
        goodsItem.setSpecialMsPrice3(goodsInfo.getSpecialMsPrice3());
        goodsItem.setSpecialMsPrice4(goodsInfo.getSpecialMsPrice4());
        goodsItem.setSpecialMsPrice5(goodsInfo.getSpecialMsPrice5());
        goodsItem.setSpecialMsPriceFlag(goodsInfo.isSpecialMsPriceFlag());

        goodsItem.setDealPrice(goodsInfo.getSalesPrice());
        goodsItem.setSalesNumber(salesNum);
        goodsItem.setRuleGiftFlag(ruleGiftFlag);
        goodsItem.setTotalPrice(goodsItem.getDealPrice());
        goodsItem.setBrandCode(goodsInfo.getBrandCode());
        goodsItem.setKindCode(goodsInfo.getKindCode());
        goodsItem.setBrandId(goodsInfo.getBrandId());
        goodsItem.setKindId(goodsInfo.getKindId());
        goodsItem.setQuantity(goodsInfo.getQuantity());
        goodsItem.setSecurityCodeFlag(goodsInfo.getExField10());

        goodsItem.setStyle(goodsInfo.getStyle());
        goodsItem.setManageMode(goodsInfo.getManageMode());
        goodsItem.setBrandCode(goodsInfo.getBrandCode());
        goodsItem.setKindCode(goodsInfo.getKindCode());

        goodsItem.setPrmDisType(goodsInfo.getPrmDisType());
        goodsItem.setPrmGoodsBarcode(goodsInfo.getPrmGoodsBarcode());
        goodsItem.setPrmGoodsCode(goodsInfo.getPrmGoodsCode());
        goodsItem.setPrmGoodsKindCode(goodsInfo.getPrmGoodsKindCode());
        goodsItem.setPrmGoodsBrandCode(goodsInfo.getPrmGoodsBrandCode());
        return goodsItem;
    }

}
