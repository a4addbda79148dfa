/*
 * Computes service-card promotions for a point-of-sale page. Static entry methods take JSON
 * strings, parse them with fastjson into service rows (MsCardTypeDef), promotion choices
 * (PromotionSelectPojo) and sale info, and return a JsonResultFactory result serialized to JSON.
 * Listing runs through dealSalesPromotion. A click on a promotion runs through dealSelectPromotion
 * and the sortPromotionList, dealSelectedPromotion, dealNotSelectedPromotion pipeline. Checkout
 * runs through salesPromotionItems, which orders the checked promotions and applies prices,
 * discounts, bundles, gifts and tickets in that order. Promotion details are read over a local H2
 * connection, and service, ticket and history data over MySQL, each connection opened and closed
 * per lookup. The static memberId and curServilceList are written by the entry methods and read by
 * every rule test, so they must be set before rules run.
 */
package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.service.MsCardTypeDef;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class ServiceSalesController {

    private static Logger LOG = LogManager.getLogger(com.belbelio.pos.promotion.ServiceSalesController.class);

    /**
     * Written into promotionShare by the price, discount, bundle and ticket steps. At the next
     * checkout, salesPromotionItems puts a non-automatic row that carries this flag back to its
     * list price before recomputing.
     */
    public static final String P_SHARE_FLAG = "1";//参与同类商品的分摊折扣金额

    /**
     * Ticket classes to hand out for the current checkout, keyed by class id. salesPromotionItems
     * replaces the map before applying promotions, sendTickets adds to it or increases sendedNum,
     * and the result includes it when it is not empty. Being static, it keeps the last checkout's
     * contents until the next checkout replaces it.
     */
    public static Map<String, GoodsTicketClassify> tickClassMap = new HashMap<>();

    /**
     * Cache of service definitions, filled by getPromotionDetailServices when it is empty and then
     * reused without reloading. The query keeps only rows whose effective window contains the
     * query time, with status '1' and del_flag '0'.
     */
    public static List<MsCardTypeDef> serviceDefList = new ArrayList<>();

    public static GoodsSalesInfoPojo curSalesInfo = null;

    /**
     * This sale's service list. PromotionUtils.executeServicePromotionRule receives it as context
     * for every rule test. dealSalesPromotion, validateTicketNo and salesPromotionItems set it.
     * Other entry points, such as dealSelectPromotion, leave whatever the previous call stored.
     */
    public static List<MsCardTypeDef> curServilceList = null;

    /**
     * Member of the current sale, used as rule input by excuteServicePromotionRule.
     * dealSalesPromotion, dealSelectPromotion and salesPromotionItems copy it from the sale info.
     * checkRuleGiftService and checkRuleGiftItemNum read it without setting it, so they depend on
     * an earlier call.
     */
    public static String memberId = null;

    /**
     * web API ：获取可用服务项目促销列表
     *
     * @param serviceInfoJStr
     * @param salesServiceListJStr
     * @param promotionItemJsonStr
     * @param promotionShowFlag    查询调用标记
     * @return
     */
    public static String selectPromotion(String serviceInfoJStr, String salesServiceListJStr, String promotionItemJsonStr, String promotionShowFlag) {
        // Any exception from parsing, queries or rule tests is logged and turned into a generic
        // error result, so the page always gets a JSON string back.
        try {
            // When promotionShowFlag is '1' and a non-empty list is sent, dealSalesPromotion
            // returns that list unchanged instead of recomputing it.
            return dealSalesPromotion(serviceInfoJStr, salesServiceListJStr, promotionItemJsonStr, promotionShowFlag);
        } catch (Exception e) {
            LOG.error("查询促销信息是失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("处理促销信息失败"));
        }
    }


    /**
     * web API : 服务项目选择后重新获取可用促销
     *
     * @param promtionItemJsonStr
     * @param salesServiceListJStr
     * @param salesInfoJStr
     * @param choosePromtionItemJsonStr
     * @return
     */
    public static String selectedPromotionProcess(String promtionItemJsonStr, String salesServiceListJStr, String salesInfoJStr, String choosePromtionItemJsonStr) {
        try {
            // The answer is either the re-evaluated selectable list, or a dialog payload (typeFlag
            // 4, 11 or 1) when the clicked promotion needs more input before it can be checked.
            return dealSelectPromotion(promtionItemJsonStr, salesServiceListJStr, salesInfoJStr, choosePromtionItemJsonStr);
        } catch (Exception e) {
            LOG.error("选择促销信息处理失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("选择促销处理失败"));
        }
    }


    /**
     * web API : 处理服务项目促销
     *
     * @param salesPromotionItemsJStr
     * @param salesServiceListJStr
     * @return
     */
    public static String submitPromotion(String salesServiceListJStr, String salesPromotionItemsJStr, String ruleGiftServiceJStr, String salesInfoJStr) {

        try {
            // When a gift step fails, the inner result string, itself JSON, becomes the message of
            // the error returned here.
            return salesPromotionItems(salesServiceListJStr, salesPromotionItemsJStr, ruleGiftServiceJStr, salesInfoJStr);
        } catch (Exception e) {
            LOG.error("处理促销信息失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("处理促销信息失败"));
        }
    }


    /**
     * web API： 校验券码
     *
     * @param ticketNo
     * @param promtionItemJsonStr
     * @param saleGoodsListJsonStr
     * @param choosePromtionId
     * @return
     */
    public static String checkTicketNo(String ticketNo, String promtionItemJsonStr, String saleGoodsListJsonStr, String choosePromtionId) {
        try {
            // Ticket validation opens its own MySQL connection and closes it in its own finally
            // block, so nothing stays open after this call.
            return validateTicketNo(ticketNo, promtionItemJsonStr, saleGoodsListJsonStr, choosePromtionId);
        } catch (Exception e) {
            LOG.error("券码校验失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("券码校验失败"));
        }
    }

    /**
     * web API : 校验选择的赠送是否符合赠送条件
     *
     * @param giftServiceId
     * @param promtion
     * @return
     */
    public static String checkRuleGiftService(String giftServiceId, String promtion, String ruleGiftGoodsMapJStr) {
        // Validates one gift service picked for a range-gift promotion. It finds the first rule of
        // the promotion that the gift satisfies. It then adds this gift's count to the counts of
        // already picked gifts that satisfy the same rule, and compares the sum with that rule's
        // quantity times dNum. On success the gift's transaction price is set to the rule's
        // promotion price.
        try {

            // 收钱员选择的赠送商品信息
            MsCardTypeDef serviceDetail = getServiceInfo(giftServiceId);
            // getServiceInfo also returns null when the query fails, so a database error is
            // reported here as a missing service.
            if (serviceDetail == null) {
                return JSON.toJSONString(JsonResultFactory.error("服务信息不存在!"));
            } else {
                // 收钱员选择的范围促销信息
                PromotionSelectPojo choosePromtion = JSON.parseObject(promtion, PromotionSelectPojo.class);
                if (null == choosePromtion) {
                    return JSON.toJSONString(JsonResultFactory.error("促销信息不存在!"));
                }

                // 范围促销信息
                GoodsPromotionDetail checkPromotionDetail = getPromotionDetail(choosePromtion.getId());
                String giftRule = null;

                // getPromotionDetail returns null when there is no detail row. Reading its rules
                // then throws, and the catch below turns that into the not-eligible message.
                if (checkPromotionDetail.getRulesId() != null) {
                    // RulesId, Number and PromotionPrice are parallel comma lists: the i-th number
                    // and the i-th price belong to the i-th rule.
                    String[] ruleIds = checkPromotionDetail.getRulesId().split("\\,");
                    // Rules are tried in their stored order and the first one the gift satisfies
                    // wins, so a gift that fits several rules is counted under the earliest one.
                    for (String ruleId : ruleIds) {
                        if (excuteServicePromotionRule(memberId, serviceDetail, ruleId)) {
                            giftRule = ruleId;
                            break;
                        }
                    }

                    // No matching rule ends here with the error. A null RulesId skips this block
                    // and reaches the same message at the end of the method.
                    if (null == giftRule) {
                        return JSON.toJSONString(JsonResultFactory.error("该赠品不满足赠送条件!"));
                    } else {

                        List<MsCardTypeDef> giftList = new ArrayList<>();
                        giftList.add(serviceDetail);
                        //主营只会传一个规则赠品
                        Map<String, List<JSONObject>> ruleGiftGoodsMap = JSON.parseObject(ruleGiftGoodsMapJStr, Map.class);
                        // Maps promotion id to the gift rows already picked in the dialog. If
                        // there is no list for this promotion, the loop throws and the catch
                        // returns the not-eligible message.
                        List<JSONObject> ruleGiftGoodsList = ruleGiftGoodsMap.get(choosePromtion.getId());
                        for (JSONObject item : ruleGiftGoodsList) {
                            MsCardTypeDef aa = JSON.toJavaObject(item, MsCardTypeDef.class);
                            // getPromotionDetailServices offers candidates with cardNumber 0, so
                            // only rows that were given a positive count are counted.
                            if (aa.getCardNumber() > 0)
                                giftList.add(aa);
                        }

                        // 范围促销中的赠品
                        String[] amount = checkPromotionDetail.getNumber().split("\\,");
                        String[] promotionPrice = checkPromotionDetail.getPromotionPrice().split("\\,");

                        // Example: RulesId 'r1,r2' with Number '2,3' maps r1 to 2 and r2 to 3. A
                        // rule with no number at its position has no entry, and its limit check is
                        // skipped.
                        Map<String, String> ruleAmounts = getServiceAmount(ruleIds, amount);
                        Map<String, String> rulePromotionPrices = getServicePromotionPrice(ruleIds, promotionPrice);

                        int num = 0;
                        // Only picked rows that also satisfy giftRule count toward the limit, so
                        // gifts picked under other rules of the same promotion do not use up this
                        // rule's allowance.
                        for (MsCardTypeDef item : giftList) {
                            if (excuteServicePromotionRule(memberId, item, giftRule)) {
                                num = item.getCardNumber() + num;
                            }
                        }

                        if (null != ruleAmounts.get(giftRule)) {
                            int ruleNum = Integer.valueOf(ruleAmounts.get(giftRule));

                            long dnum = 1L;
                            // dNum is the number of times the promotion was earned. Example: rule
                            // quantity 2 with dNum 3 allows 6 gifts. A null dNum or a dNum of 1
                            // keeps the single allowance.
                            if (null != choosePromtion.getDNum() && choosePromtion.getDNum() > 1) {
                                dnum = choosePromtion.getDNum();
                                ruleNum = (int) (ruleNum * dnum);
                            }
                            if (num > ruleNum) {
                                return JSON.toJSONString(JsonResultFactory.error("赠品项数量不能大于" + ruleNum));
                            }
                            // The rule's promotion price replaces the gift's transaction price
                            // only when the price list has an entry at that rule's position.
                            // Otherwise the fetched service keeps its own price.
                            if (null != rulePromotionPrices.get(giftRule)) {
                                Long price = Long.valueOf(rulePromotionPrices.get(giftRule));
                                serviceDetail.setTransactionPrice(price);
                            }
                        }
                        // 返回服务信息
                        Map<String, Object> map = new HashMap<>();
                        map.put("giftServiceItem", serviceDetail);
                        return JSON.toJSONString(JsonResultFactory.success("获取赠品信息成功", map));
                    }
                }

            }

        } catch (Exception e) {
            // Any failure, including a missing promotion detail or gift map, is logged and falls
            // through to the same not-eligible message as an unmatched gift.
            LOG.error("该赠品不满足赠送条件,", e);
        }
        return JSON.toJSONString(JsonResultFactory.error("该赠品不满足赠送条件"));
    }

    /**
     * web API: 校验范围促销选择的赠送数量是否符合规定
     *
     * @param promtion
     * @param serviceItem
     * @param serviceListJStr
     * @return
     */
    public static String checkRuleGiftItemNum(String promtion, String serviceItem, String serviceListJStr) {
        // Checks a gift that already sits in the dialog list, rather than loading it from the
        // database. The rule comes from the gift itself. All listed gifts that satisfy that rule
        // are summed and compared with the rule's quantity times dNum. On success the gift is
        // returned with the rule's promotion price.
        try {

            PromotionSelectPojo choosePromtion = JSON.parseObject(promtion, PromotionSelectPojo.class);
            if (null == choosePromtion) {
                return JSON.toJSONString(JsonResultFactory.error("促销信息不存在!"));
            }
            MsCardTypeDef service = JSON.parseObject(serviceItem, MsCardTypeDef.class);
            if (null == service) {
                return JSON.toJSONString(JsonResultFactory.error("服务项信息不存在!"));
            }
            // 范围促销信息
            GoodsPromotionDetail checkPromotionDetail = getPromotionDetail(choosePromtion.getId());
            // If no rule matches, giftRule stays null. The amount map has no null key, so the
            // quantity check below is skipped.
            String giftRule = null;
            if (checkPromotionDetail.getRulesId() != null) {
                String[] ruleIds = checkPromotionDetail.getRulesId().split("\\,");

                for (String ruleId : ruleIds) {
                    if (excuteServicePromotionRule(memberId, service, ruleId)) {
                        giftRule = ruleId;
                        break;
                    }
                }
                // 已选择的范围促销赠品
                List<MsCardTypeDef> ruleGifts = new ArrayList<>();
                // A null list means no earlier picks, and salesNum then stays 0.
                if (null != serviceListJStr) {
                    List<MsCardTypeDef> serviceList = JSON.parseArray(serviceListJStr, MsCardTypeDef.class);
                    if (null != serviceList && !serviceList.isEmpty()) {
                        for (MsCardTypeDef aa : serviceList) {
                            if (excuteServicePromotionRule(memberId, aa, giftRule)) {
                                ruleGifts.add(aa);
                            }
                        }
                    }
                }

                // 范围促销中的赠品
                String[] amount = checkPromotionDetail.getNumber().split("\\,");
                String[] promotionPrice = checkPromotionDetail.getPromotionPrice().split("\\,");

                Map<String, String> rulePromotionPrices = getServicePromotionPrice(ruleIds, promotionPrice);
                Map<String, String> ruleAmounts = getServiceAmount(ruleIds, amount);
                if (null != ruleAmounts.get(giftRule)) {
                    int ruleNum = Integer.valueOf(ruleAmounts.get(giftRule));

                    long dnum = 1L;
                    if (null != choosePromtion.getDNum() && choosePromtion.getDNum() > 1) {
                        dnum = choosePromtion.getDNum();
                        ruleNum = (int) (ruleNum * dnum);
                    }

                    int salesNum = 0;
                    for (MsCardTypeDef gift : ruleGifts) {
                        salesNum += gift.getCardNumber();
                    }

                    // The gift being checked counts only through serviceListJStr; it is not added
                    // to ruleGifts separately. Example: limit 4 with listed matching counts 2 and
                    // 3 gives 5 and fails.
                    if (salesNum > ruleNum) {
                        return JSON.toJSONString(JsonResultFactory.error("赠品项数量不能大于" + ruleNum));
                    } else {
                        if (null != rulePromotionPrices.get(giftRule)) {
                            Long price = Long.valueOf(rulePromotionPrices.get(giftRule));
                            service.setTransactionPrice(price);
                        }
                    }
                }
            }
            // 返回服务信息
            Map<String, Object> map = new HashMap<>();
            map.put("giftServiceItem", service);
            return JSON.toJSONString(JsonResultFactory.success("数量校验成功", map));
        } catch (SQLException e) {
            LOG.error("数量校验失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("数量校验失败"));
        } catch (Exception e) {
            LOG.error("数量校验失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("数量校验失败"));
        }

    }

    /**
     * web API ：校验范围赠送品是否已选择并重新计算促销列表
     *
     * @param ruleGiftGoodsMapJStr
     * @return
     */
    public static String checkRuleGiftServicesNum(String ruleGiftGoodsMapJStr, String promtionItemJsonStr, String salesServiceListJStr, String choosePromtionId) {
        // Confirms the range-gift dialog. It requires a non-empty pick list for the chosen
        // promotion, marks that promotion checked and reruns the list pipeline so that
        // selectability reflects the choice. typeFlag '3' tells the page which step answered.
        try {
            // 已选择的范围促销
            Map<String, List<JSONObject>> ruleGiftGoodsMap = JSON.parseObject(ruleGiftGoodsMapJStr, Map.class);
            // A null map string parses to null and throws here, and the catch turns that into the
            // failure result.
            if (ruleGiftGoodsMap.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("没有选择赠品!"));
            }
            // A missing key for choosePromtionId gives null, and isEmpty then throws into the same
            // failure result.
            List<JSONObject> ruleGiftGoodsList = ruleGiftGoodsMap.get(choosePromtionId);
            if (ruleGiftGoodsList.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("没有选择赠品!"));
            }
            GoodsPromotionDetail checkPromotionDetail = getPromotionDetail(choosePromtionId);
            // Per-rule limits are not checked again here; only a non-null quantity list decides
            // success.
            if (checkPromotionDetail.getNumber() != null) {
                List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);
                PromotionSelectPojo chooseitem = getChoosedPromotionItem(promtionList, choosePromtionId);
                // Marking it checked before sorting puts it in the checked branch of
                // sortPromotionList, so its services are consumed like those of any other checked
                // promotion.
                chooseitem.setRealChecked(true);
                List<MsCardTypeDef> selectServiceList = JSON.parseArray(salesServiceListJStr, MsCardTypeDef.class);

                // The three calls below must run in order: sorting fills the temp lists,
                // dealSelectedPromotion removes consumed services from selectServiceList, and
                // dealNotSelectedPromotion judges the unchecked promotions against what is left.
                List<PromotionSelectPojo> promotionSelectList = new ArrayList<>();
                List<PromotionSelectPojo> promotionNotSelectList = new ArrayList<>();
                List<PromotionSelectPojo> promotionSelectListTemp = new ArrayList<>();
                List<PromotionSelectPojo> tempList1 = new ArrayList<>();
                List<PromotionSelectPojo> tempList2 = new ArrayList<>();

                // 转换促销列表
                sortPromotionList(promtionList, promotionNotSelectList, promotionSelectListTemp, tempList1, tempList2);
                // 处理已选择的促销
                dealSelectedPromotion(promtionList, selectServiceList, promotionSelectList, promotionSelectListTemp);
                // 未选择促销的处理
                dealNotSelectedPromotion(selectServiceList, promotionSelectList, promotionNotSelectList, promotionSelectListTemp);

                Map<String, Object> map = new HashMap<>();
                map.put("promotionSelectList", promotionSelectList);
                map.put("typeFlag", "3");
                return JSON.toJSONString(JsonResultFactory.success("范围赠送品满足要求!", map));
            }
            return JSON.toJSONString(JsonResultFactory.error("没有选择赠品!"));
        } catch (Exception e) {
            LOG.error("范围赠送校验失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("范围赠送校验失败"));
        }
    }

    /**
     * web API : 校验会员积分是否满足积分兑换促销
     *
     * @param points
     * @param promtionItemJsonStr
     * @param choosePromtionId
     * @return
     */
    public static String checkMemberPoints(String points, String promtionItemJsonStr, String choosePromtionId) {
        // Confirms the points dialog. The typed points must be at least the promotion's
        // pointRatio. On success the promotion is marked checked and the whole list is returned
        // with typeFlag '4'.
        try {
            if (points == null) {
                return JSON.toJSONString(JsonResultFactory.error("积分数为空!"));
            }
            List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);
            // An id that is not in the list gives null, and the next lookup throws into the
            // failure result.
            PromotionSelectPojo chooseitem = getChoosedPromotionItem(promtionList, choosePromtionId);

            // 积分促销详情
            GoodsPromotionDetail promotionDetail = getPromotionDetail(chooseitem.getId());
            // Example: points '50' with pointRatio 100 fails, and '100' passes. A non-numeric
            // string throws NumberFormatException and ends in the failure result.
            if (Double.valueOf(points) < promotionDetail.getPointRatio()) {
                return JSON.toJSONString(JsonResultFactory.error("会员积分数小于兑换单位!"));
            }
            chooseitem.setRealChecked(true);

            Map<String, Object> map = new HashMap<>();
            map.put("promotionSelectList", promtionList);
            map.put("typeFlag", "4");
            return JSON.toJSONString(JsonResultFactory.success("积分处理成功", map));

        } catch (Exception e) {
            LOG.error("积分处理失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("积分处理失败"));
        }
    }

    /**
     * Validates a typed ticket code for the chosen promotion. The ticket must exist, must not have
     * status '02' and must belong to a class linked to the promotion with relation type 'U'. The
     * promotion is then marked checked with the ticket id, the selectable list is rebuilt, and the
     * answer carries typeFlag '1'.
     */
    private static String validateTicketNo(String ticketNo, String promtionItemJsonStr, String salesServiceListJStr, String choosePromtionId) {

        Connection mySqlConn = null;
        try {

            if (null == ticketNo) {
                return JSON.toJSONString(JsonResultFactory.error("没有券码!"));
            }
            // One connection serves both ticket queries. It is closed in finally on every path,
            // including the early returns.
            mySqlConn = DataBaseHelper.getMysqlConn();
            GoodsTicket ticket = GoodsTicketService.queryTicketInfoByNo(mySqlConn, ticketNo);
            if (null == ticket) {
                return JSON.toJSONString(JsonResultFactory.error(ticketNo + " 券码不存在!"));
            }
            // Only status '02' blocks the ticket here; the ticket's start and end dates are not
            // checked on this path.
            if ("02".equals(ticket.getStatus())) {
                return JSON.toJSONString(JsonResultFactory.error(ticketNo + " 券码已经使用!"));
            }

            GoodsTicketRel tcketRel = new GoodsTicketRel();
            // 查询商品券规则
            tcketRel.setPromotionId(choosePromtionId);
            tcketRel.setTicketClassId(ticket.getClassId());
            // The query matches promotion id, ticket class and relation type 'U'.
            // checkTicketPromotion queries type 'S' first and falls back to 'U' only when no 'S'
            // rows exist.
            tcketRel.setTicketType("U");

            List<GoodsTicketRel> tcketRelInfos = null;
            tcketRelInfos = GoodsTicketService.queryTicketRel(mySqlConn, tcketRel);
            if (null == tcketRelInfos || tcketRelInfos.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error(ticketNo + " 券码没有参与该促销!"));
            }
            List<MsCardTypeDef> selectServiceList = JSON.parseArray(salesServiceListJStr, MsCardTypeDef.class);
            // Stored so that rule tests inside the pipeline see this sale's services.
            curServilceList = selectServiceList;
            List<PromotionSelectPojo> promotionSelectList = new ArrayList<>();
            List<PromotionSelectPojo> promotionNotSelectList = new ArrayList<>();
            List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);
            List<PromotionSelectPojo> promotionSelectListTemp = new ArrayList<>();

            List<PromotionSelectPojo> tempList1 = new ArrayList<>();
            List<PromotionSelectPojo> tempList2 = new ArrayList<>();

            // A chosen id that is missing from the list leaves every promotion unchecked, but the
            // list is still rebuilt and returned as a success.
            PromotionSelectPojo chooseitem = getChoosedPromotionItem(promtionList, choosePromtionId);
            if (null != chooseitem) {
                chooseitem.setRealChecked(true);
                chooseitem.setTicketId(ticket.getId());
            }

            // 转换促销列表
            sortPromotionList(promtionList, promotionNotSelectList, promotionSelectListTemp, tempList1, tempList2);
            // 处理已选择的促销
            dealSelectedPromotion(promtionList, selectServiceList, promotionSelectList, promotionSelectListTemp);
            // 未选择促销的处理
            dealNotSelectedPromotion(selectServiceList, promotionSelectList, promotionNotSelectList, promotionSelectListTemp);

            Map<String, Object> map = new HashMap<>();
            map.put("promotionSelectList", promotionSelectList);
            map.put("typeFlag", "1");
            return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
        } catch (SQLException e) {
            LOG.error("获取促销信息失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("获取促销信息失败"));
        } catch (Exception e) {
            LOG.error("获取促销信息失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("获取促销信息失败"));
        } finally {
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }

        }
    }


    /**
     * 恢复商品列表
     *
     * @param promtionItemJsonStr
     * @param saleGoodsListJsonStr
     * @return
     */
    public static String resumeGoodsSalesList(String promtionItemJsonStr, String saleGoodsListJsonStr) {
        // Undoes applied promotions on a goods list. If any promotion was checked, rows added by
        // promotions (ispromotion '1') are dropped, and the remaining rows get their original
        // sales, deal and member prices back with totals recomputed. Every nothing-to-do case
        // returns success with null data, so the page keeps its current list.
        try {
            if (null == promtionItemJsonStr) {
                return JSON.toJSONString(JsonResultFactory.success("没有选择促销", null));
            }

            List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);
            if (promtionList.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.success("没有选择促销", null));
            }

            boolean selectFlag = false;
            for (PromotionSelectPojo item : promtionList) {
                if (item.isRealChecked()) {
                    selectFlag = true;
                    break;
                }
            }
            if (!selectFlag) {
                return JSON.toJSONString(JsonResultFactory.success("没有选择促销", null));
            }

            // A null goods string parses to null and throws, which ends in the failure result.
            List<GoodsSalesItemPojo> goodsSalesList = JSON.parseArray(saleGoodsListJsonStr, GoodsSalesItemPojo.class);
            if (goodsSalesList.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.success("没有选择促销", null));
            }

            Iterator<GoodsSalesItemPojo> it = goodsSalesList.iterator();
            while (it.hasNext()) {
                GoodsSalesItemPojo item = it.next();
                if ("1".equals(item.getIspromotion())) {
                    it.remove();
                } else {
                    // Example: oriDealPrice 1500 with salesNumber 2 gives dealPrice 1500 and
                    // totalPrice 3000.
                    item.setSalesPrice(item.getOriSalesPrice());
                    item.setDealPrice(item.getOriDealPrice());
                    item.setMemberPrice(item.getOriSMmberPrice());
                    // 计算总金额
                    item.setTotalPrice(item.getDealPrice() * item.getSalesNumber());
                }
            }

            Map<String, Object> map = new HashMap<>();
            map.put("goodsSalesList", goodsSalesList);
            return JSON.toJSONString(JsonResultFactory.success("恢复商品信息成功", map));
        } catch (Exception e) {
            LOG.error("恢复商品信息失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("恢复商品信息失败"));
        }
    }


    /**
     * Checkout calculation. It resets every service row and orders the checked range promotions
     * with sortPromotions. dealServicePromotionItems then rewrites prices, adds gift and split
     * rows and collects relation records. The method returns the adjusted list, the ordered
     * relations and the ticket classes to hand out. With nothing checked, each row only gets its
     * automatic price back.
     */
    private static String salesPromotionItems(String salesServiceListJStr, String salesPromotionItemsJStr, String ruleGiftServiceJStr, String salesInfoJStr) throws Exception {

        if (salesServiceListJStr == null || salesServiceListJStr.isEmpty())
            return JSON.toJSONString(JsonResultFactory.error("参数错误"));

        List<MsCardTypeDef> salesServiceCardList = JSON.parseArray(salesServiceListJStr, MsCardTypeDef.class);

        // An empty array is rejected the same way as a missing string.
        if (salesServiceCardList.isEmpty() || !(salesServiceCardList.size() > 0))
            return JSON.toJSONString(JsonResultFactory.error("参数错误"));
        curServilceList = salesServiceCardList;

        //客户信息
        GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);
        // The member and service list are stored before any rule runs, because every rule test
        // reads them from the static fields.
        memberId = salesInfo.getMemberId();

        // 前台选择的可用商品范围促销
        List<PromotionSelectPojo> promotionSelectList = JSON.parseArray(salesPromotionItemsJStr, PromotionSelectPojo.class);

        // 判断范围促销是否有至少一个被选中
        List<PromotionSelectPojo> promotionCheckedList = new ArrayList<>();
        for (PromotionSelectPojo selectItem : promotionSelectList) {
            // Only checked level '2' (range, according to the level comment in
            // filterPromotionByCond) promotions are applied here; checked order-level promotions
            // have no effect on this path.
            if (selectItem.isRealChecked() && "2".equals(selectItem.getLevel())) {
                promotionCheckedList.add(selectItem);
            }
        }

        List<MsCardTypeDef> salesServiceList = new ArrayList<>();
        Iterator<MsCardTypeDef> it = salesServiceCardList.iterator();
        while (it.hasNext()) {
            MsCardTypeDef item = it.next();
            // Gift rows added by an earlier run carry ispromotion '1' and are dropped, so the
            // calculation starts again from what the customer picked.
            if ("1".equals(item.getIspromotion())) {
                it.remove();
            } else {
                // 非自动优惠的服务项目，在参与分摊或没有选中促销时恢复原价
                if (!item.autoDiscount && ("1".equals(item.getPromotionShare()) || promotionCheckedList.isEmpty())) {
                    // Example: a card with list price 10000, lowered to 8000 by a shared
                    // promotion, goes back to 10000 with discountPrice 0. A row priced by an
                    // automatic discount keeps its price.
                    item.setTransactionPrice(item.getPrice());
                    item.setDiscountPrice(0L);
                }

                // inPromotion is cleared on every row and set again only by the promotions that
                // touch that row.
                item.setInPromotion(false);

                salesServiceList.add(item);
            }
        }

        // 处理后的最终经营商品销售列表
        List<MsCardTypeDef> goodsPromotionSalesList = new ArrayList<>();
        // Both lists hold the same row objects, so a price change made through either one shows in
        // both. Gift and split rows are added only to goodsPromotionSalesList.
        goodsPromotionSalesList.addAll(salesServiceList);

        // 促销被移除
        if (promotionCheckedList.isEmpty()) {
            // With no promotion checked, ServicePromotionBaseService recomputes each row's
            // automatic price from member, wholesale member and store, and all share money is
            // cleared.
            if (!goodsPromotionSalesList.isEmpty()) {
                // 恢复折扣价
                for (MsCardTypeDef serviceItem : goodsPromotionSalesList) {
                    // 获取商品优惠价
                    ServicePromotionBaseService.getServicePromotionPrice(serviceItem, memberId, salesInfo.getSuperMemberId(), salesInfo.getSalesdepartId());
                    serviceItem.setSharePromMoney(0L);
                }
            }

            Map<String, Object> map = new HashMap<>();
            map.put("goodsSalesList", goodsPromotionSalesList);

            return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
        }

        // A fresh map for each checkout, so the ticket counts from sendTickets cover only this
        // calculation.
        tickClassMap = new HashMap<>();
        List<PromotionSelectPojo> promotionSortList = sortPromotions(promotionCheckedList);
        List<ServiceSalesPromotion> servicePromotionList = new ArrayList<>();

        String result = dealServicePromotionItems(salesInfo, salesServiceList, ruleGiftServiceJStr, goodsPromotionSalesList, promotionSortList, servicePromotionList);
        // Gift failures come back as a nested JSON result, and its 'result' field tells success
        // from failure.
        JSONObject jasonObject = JSONObject.parseObject(result);
        String flag = (String) jasonObject.get("result");
        if (!flag.equals("success")) {
            return JSON.toJSONString(JsonResultFactory.error(result));
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("goodsSalesList", goodsPromotionSalesList);
            if (null != servicePromotionList && !servicePromotionList.isEmpty()) {
                List<ServiceSalesPromotion> list = new ArrayList<>();
                List<ServiceSalesPromotion> list1 = new ArrayList<>();
                List<ServiceSalesPromotion> list2 = new ArrayList<>();
                List<ServiceSalesPromotion> list3 = new ArrayList<>();
                // Relations are regrouped: repeatable promotions first, then ordinary ones, then
                // those with sendTicketFlag 'S'. The original order is kept inside each group.
                for (ServiceSalesPromotion gItem : servicePromotionList) {
                    if (gItem.isRepeatJoinFlag()) {
                        list1.add(gItem);
                    } else if ("S".equals(gItem.getSendTicketFlag())) {
                        list3.add(gItem);
                    } else {
                        list2.add(gItem);
                    }
                }
                if (!list1.isEmpty())
                    list.addAll(list1);
                if (!list2.isEmpty())
                    list.addAll(list2);

                if (!list3.isEmpty())
                    list.addAll(list3);
                map.put("goodsPromotionRelation", list);
            }
            if (!tickClassMap.isEmpty()) {
                map.put("tickClassMap", tickClassMap);
            }
            return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
        }
    }

    /**
     * Fixes the order in which checked promotions are applied: bundles (15), then types 10 and 14,
     * then other single-use promotions, then repeatable ones (function 1), then ticket issuers
     * (function 7), then those with function K. Each item is first filled from its detail so that
     * the function flags exist. The order matters because each step reads the transaction prices
     * left by the steps before it.
     */
    private static List<PromotionSelectPojo> sortPromotions(List<PromotionSelectPojo> promotionCheckedList) throws Exception {

        List<PromotionSelectPojo> list = new ArrayList<>();

        // 搭售（15）
        List<PromotionSelectPojo> list0 = new ArrayList<>();
        // 优惠价（10）、14 类促销
        List<PromotionSelectPojo> list1 = new ArrayList<>();
        // 其他不可重复参与的促销
        List<PromotionSelectPojo> list2 = new ArrayList<>();
        // 可重复参与的促销
        List<PromotionSelectPojo> list3 = new ArrayList<>();
        // 发券（功能含 7）
        List<PromotionSelectPojo> list4 = new ArrayList<>();

        // 功能含 K 的排在最后
        List<PromotionSelectPojo> list5 = new ArrayList<>();

        for (PromotionSelectPojo item : promotionCheckedList) {

            setPromDetail(item);

            // Flags are matched as whole comma-separated tokens, so 'K' matches in '1,K' but not
            // inside a longer token.
            if (containsCharFlag(item.getFunctions(), ",", "K")) {

                list5.add(item);

            } else {
                // A promotion with both 7 and 1 goes to the ticket group, because 7 is tested
                // first.
                if (containsCharFlag(item.getFunctions(), ",", "7")) {
                    list4.add(item);
                } else if (getRepeatJoinFlag(item.getFunctions())) {
                    list3.add(item);
                } else {

                    if ("15".equals(item.getPromotionType())) {
                        list0.add(item);
                    } else {
                        if ("10".equals(item.getPromotionType()) || "14".equals(item.getPromotionType())) {
                            list1.add(item);
                        } else {
                            list2.add(item);
                        }
                    }
                }
            }

        }

        // 搭配销售排在前面
        if (CollectionUtils.isNotEmpty(list4)) {
            // Within the ticket group, bundles move to the front. List.sort is stable, so the
            // other items keep their checked order.
            list4.sort((o1, o2) -> {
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

    /**
     * Copies the detail fields only once. A non-empty detailId means the item was already filled,
     * so no query is made. A promotion without a detail row is left unchanged.
     */
    private static void setPromDetail(GoodsPromotionBase proItem) throws SQLException {
        if (StringUtils.isNullOrEmpty(proItem.getDetailId())) {
            GoodsPromotionDetail proDetail = getPromotionDetail(proItem.getId());
            if (null != proDetail) {
                fillPromDetail(proItem, proDetail);
            }
        }
    }

    /**
     * Copies the detail's rules, goods, quantities, prices and flag fields onto the base item, so
     * later steps can read them from the item without another query.
     */
    private static void fillPromDetail(GoodsPromotionBase proItem, GoodsPromotionDetail proDetail) {
        proItem.setDetailId(proDetail.getId());
        proItem.setPromotionId(proDetail.getPromotionId());
        proItem.setRulesId(proDetail.getRulesId());
        proItem.setDetailGoodsId(proDetail.getGoodsId());
        proItem.setDetailNumber(proDetail.getNumber());
        proItem.setPromotionPrice(proDetail.getPromotionPrice());
        proItem.setDetailUnit(proDetail.getUnit());
        proItem.setExtraMoney(proDetail.getExtraMoney());
        proItem.setDiscount(proDetail.getDiscount());
        proItem.setMaxDiscount(proDetail.getMaxDiscount());
        proItem.setFunctions(proDetail.getFunctions());

        proItem.setPriorityId(proDetail.getPriorityId());
        proItem.setIsticket(proDetail.getIsticket());
        proItem.setPointRatio(proDetail.getPointRatio());
        proItem.setLimitNum(proDetail.getLimitNum());
        proItem.setRejectPromotions(proDetail.getRejectPromotions());
    }

    /**
     * sep is a regular expression, because it is passed to String.split. Example: ('1,2,K', ',',
     * '2') gives true and ('12', ',', '1') gives false. Null or empty input gives false.
     */
    public static boolean containsCharFlag(String strSep, String sep, String str) {

        if (StringUtils.isNullOrEmpty(strSep)) {
            return false;
        }

        return Arrays.asList(strSep.split(sep)).contains(str);
    }

    /**
     * Matches the whole token '1', whereas getRepeatJoinFlag(GoodsPromotionDetail) below uses a
     * substring test on the functions string.
     */
    private static boolean getRepeatJoinFlag(String promFunctions) {

        return containsCharFlag(promFunctions, ",", "1");
    }

    /**
     * Applies each ordered promotion to the rows. Type 10 sets listed prices. Types 11 and 12
     * pick, from the detail, between a rate discount, ticket issue and gifts. Type 15 applies the
     * bundle price and then gifts. Each handled promotion adds a ServiceSalesPromotion relation,
     * and the ids of the rows it touched are stored in that relation under the promotion's id.
     * Returns success, or the first gift error wrapped as an error.
     */
    private static String dealServicePromotionItems(GoodsSalesInfoPojo salesInfo, List<MsCardTypeDef> salesServiceList, String ruleGiftServiceJStr
            , List<MsCardTypeDef> goodsPromotionSales, List<PromotionSelectPojo> promotionCheckedList, List<ServiceSalesPromotion> servicePromotionList) throws Exception {

        // 重置计算服务项目的已分摊金额
        for (MsCardTypeDef salesItem : goodsPromotionSales) {
            // sharePromMoney builds up across promotions during one calculation, so it is zeroed
            // first; setGoodsItemPromotionShareMoney relies on it starting from 0.
            salesItem.setSharePromMoney(0L);
        }

        // 排好序后按序依次执行促销
        for (PromotionSelectPojo promotion : promotionCheckedList) {

            // The detail is queried again from H2 for every promotion, even when sortPromotions
            // already copied it onto the item.
            promotion.setSalesdepartId(salesInfo.getSalesdepartId());

            // 促销详情
            GoodsPromotionDetail promotionDetail = getPromotionDetail(promotion.getId());

            if ("10".equals(promotion.getPromotionType())) {//优惠价
                for (MsCardTypeDef salesItem : salesServiceList) {
                    if (PromotionUtils.isContains(promotion.getGoodsId(), salesItem.getId())) {
                        dealDiscountPrice(goodsPromotionSales, promotionDetail, promotion, salesItem);

                        salesItem.setPromotionShare(P_SHARE_FLAG);
                        salesItem.setInPromotion(true);
                        putInproList(promotion, salesItem);
                    }
                }

                if (null != servicePromotionList) {
                    ServiceSalesPromotion servicePromotion = addServiceProRelation(promotion.getId(), null, "1", promotion.isRepeatJoinFlag());
                    servicePromotionList.add(servicePromotion);
                }

            } else if ("11".equals(promotion.getPromotionType()) || "12".equals(promotion.getPromotionType())) {
                // 满额、满数：折扣、发券或赠送
                if (null != promotionDetail.getDiscount()) {
                    // Order of choice: a discount wins over function 7 (tickets), which wins over
                    // gifts. A type 11 or 12 promotion with none of these changes nothing and adds
                    // no relation. For gifts, dNum scales quantities only when the doubling
                    // function 4 is set.
                    dealDiscount(servicePromotionList, salesServiceList, promotion, promotionDetail, goodsPromotionSales);
                } else if (null != promotionDetail.getFunctions() && promotionDetail.getFunctions().contains("7")) {
                    sendTickets(servicePromotionList, promotion, promotionDetail, salesServiceList);
                } else if (null != promotionDetail.getGoodsId() || null != promotionDetail.getRulesId()) {

                    // 赠送商品
                    String result = dealGifts(promotion, promotionDetail, goodsPromotionSales, promotion.getDNum(), ruleGiftServiceJStr);
                    JSONObject jasonObject = JSONObject.parseObject(result);
                    String flag = (String) jasonObject.get("result");

                    if (!flag.equals("success"))
                        return JSON.toJSONString(JsonResultFactory.error(result));

                    // After the gifts, rows matching the promotion's rules are marked as in the
                    // promotion. A gift promotion defined only by goods ids has no rule id and
                    // marks no row.
                    for (MsCardTypeDef saleServiceItem : salesServiceList) {
                        if (checkInServiceRules(memberId, saleServiceItem, promotion.getRuleId())) {
                            saleServiceItem.setInPromotion(true);
                            putInproList(promotion, saleServiceItem);
                        }
                    }

                    if (null != servicePromotionList) {
                        ServiceSalesPromotion servicePromotion = addServiceProRelation(promotion.getId(), null, null, promotion.isRepeatJoinFlag());
                        servicePromotionList.add(servicePromotion);
                    }
                }
            } else if ("15".equals(promotion.getPromotionType())) {//搭售
                // The bundle price is set before the gifts, so the gift step sees the bundle
                // prices when it looks for rows with a positive price.
                dealPackagePrice(servicePromotionList, salesServiceList, promotion, promotionDetail, goodsPromotionSales);
                //赠送
                String result = dealGifts(promotion, promotionDetail, goodsPromotionSales, promotion.getDNum(), ruleGiftServiceJStr);
                JSONObject jasonObject = JSONObject.parseObject(result);
                String flag = (String) jasonObject.get("result");

                if (!flag.equals("success"))
                    return JSON.toJSONString(JsonResultFactory.error(result));
            }

            // 记录促销关联的服务项目
            if (!servicePromotionList.isEmpty()) {
                for (ServiceSalesPromotion rela : servicePromotionList) {
                    if (promotion.getId().equals(rela.getPromotionId())) {
                        if (null == rela.getGpRelMap()) {
                            rela.setGpRelMap(new HashMap<>());
                        }
                        if (null != promotion.getGoodsInproList() && !promotion.getGoodsInproList().isEmpty()) {
                            rela.getGpRelMap().put(promotion.getId(), promotion.getGoodsInproList());
                        }
                    }
                }
            }
        }

        return JSON.toJSONString(JsonResultFactory.success("促销处理成功"));
    }


    /**
     * Records a row id under the promotion without duplicates; the list is created on first use.
     */
    public static void putInproList(PromotionSelectPojo promotion, MsCardTypeDef salseItem) {
        if (null == promotion.getGoodsInproList()) {
            promotion.setGoodsInproList(new ArrayList<String>());
        }

        if (!promotion.getGoodsInproList().contains(salseItem.getId())) {
            promotion.getGoodsInproList().add(salseItem.getId());
        }
    }

    /**
     * Sets a type-10 price. goodsId and discountPrice are parallel comma lists, so the price at
     * the row id's position is used. With function D the value is a ratio in which 10000 is the
     * full price: price 20000 with value 8500 gives 17000. The price is applied only when it is
     * lower than the current transaction price, so an earlier cheaper price stays.
     */
    private static void dealDiscountPrice(List<MsCardTypeDef> goodsPromotionSales, GoodsPromotionDetail promotionDetail, PromotionSelectPojo promotion, MsCardTypeDef salesItem) {

        String[] tempIds = promotion.getGoodsId().split("\\,");
        String[] promotionPrice = promotion.getDiscountPrice().split("\\,");
        Map<String, String> discountPrices = getServicePromotionPrice(tempIds, promotionPrice);

        // An id past the end of the price list has no entry, and the row is left unchanged.
        if (!StringUtils.isNullOrEmpty(discountPrices.get(salesItem.getId()))) {
            Long disPrice = Long.valueOf(discountPrices.get(salesItem.getId()));
            boolean promDisFlag = false;
            // 功能含 D 时优惠价按折扣比例计算
            if (null != promotionDetail.getFunctions() && null != promotionDetail.getFunctions() && promotionDetail.getFunctions().contains("D")) {
                promDisFlag = true;
            }
            if (promDisFlag) {
                disPrice = salesItem.getPrice() * disPrice / Long.valueOf("10000").longValue();
            }
            if (disPrice < salesItem.getTransactionPrice()) {//优惠价低于当前成交价时才使用
                salesItem.setTransactionPrice(disPrice);
            }
            setServiceItems(goodsPromotionSales, salesItem);
        }
    }

    //选择服务项目后的处理，获取可用促销列表
    public static String dealSelectPromotion(String promtionItemJsonStr, String salesServiceListJStr, String salesInfoJStr, String choosePromtionId) throws Exception {

        List<MsCardTypeDef> selectServiceList = JSON.parseArray(salesServiceListJStr, MsCardTypeDef.class);

        List<PromotionSelectPojo> promotionSelectList = new ArrayList<>();
        List<PromotionSelectPojo> promotionNotSelectList = new ArrayList<>();
        List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);

        GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);
        memberId = salesInfo.getMemberId();


        // 处理赠送后的选中商品列表 返回给前端
        Iterator<MsCardTypeDef> it = selectServiceList.iterator();
        // Gift rows from a previous checkout are removed, so they do not count toward thresholds.
        while (it.hasNext()) {
            MsCardTypeDef item = it.next();
            if ("1".equals(item.getIspromotion())) {
                it.remove();
            }
        }

        int typeFlag = 0;//默认0 1,电子券 2,数字券 4,积分兑换 11,范围赠送品

        PromotionSelectPojo chooseitem = null;

        Map<String, Object> map = new HashMap<>();

        if (null != choosePromtionId) {
            // An unknown id leaves chooseitem null. The limit check or the type-16 test then
            // throws, and selectedPromotionProcess returns the error.
            chooseitem = getChoosedPromotionItem(promtionList, choosePromtionId);

            GoodsPromotionDetail checkPromotionDetail = getPromotionDetail(choosePromtionId);
            if (checkPromotionDetail == null) {
                return JSON.toJSONString(JsonResultFactory.error("促销配置错误:" + choosePromtionId));
            }

            // getLimitNum is unboxed to int. The limit applies only to members, and only when the
            // click checks the promotion.
            int limitNum = checkPromotionDetail.getLimitNum();
            if (limitNum > 0 && null != salesInfo.getMemberId() && chooseitem.isRealChecked()) {
                // History rows are grouped by serviceSalesNo, so several relation rows from one
                // sale count as one use. Example: limit 2 with rows from sales A, A and B gives 2
                // uses, and the promotion is blocked.
                List<ServiceSalesPromotion> list = querySalesPromotionList(salesInfo.getMemberId(), chooseitem.getId());
                // 次数超出判断
                if (null != list && !list.isEmpty()) {
                    Map<String, String> mapNum = new HashMap<>();
                    for (ServiceSalesPromotion item : list) {
                        mapNum.put(item.getServiceSalesNo(), item.getPromotionId());
                    }
                    String errorMsg = "会员参与该促销活动次数超出限制次数[" + limitNum + "]";
                    if (mapNum.size() >= limitNum) {
                        // The click is undone and the full list is returned with the error, so the
                        // page can redraw the promotion unchecked.
                        chooseitem.setRealChecked(false);
                        map.put("promotionSelectList", promtionList);
                        return JSON.toJSONString(JsonResultFactory.error(errorMsg, map));
                    }

                }

            }

            if ("16".equals(chooseitem.getPromotionType())) {
                // 范围促销 积分处理 直接获取积分比例
                typeFlag = 4;
                // 积分不能直接选择 需要弹框确定
                chooseitem.setRealChecked(false);

                Double pointRatio = checkPromotionDetail.getPointRatio();
                // checkPointPromotion returns null when points can be used. The page then opens
                // the points dialog with pointRatio, and checkMemberPoints confirms the choice.
                String errorMsg = checkPointPromotion(salesInfo, pointRatio);

                map.put("promotionSelectList", promtionList);
                map.put("typeFlag", typeFlag);

                if (null != errorMsg) {
                    return JSON.toJSONString(JsonResultFactory.error(errorMsg, map));
                }
                map.put("pointRatio", pointRatio);
                return JSON.toJSONString(JsonResultFactory.success("获取积分比例成功", map));

            } else if (null != checkPromotionDetail.getRulesId() && chooseitem != null) {
                //范围赠送品 选中则打开弹窗
                typeFlag = 11;

                // The gift dialog opens only when the click checks the promotion; unchecking falls
                // through to the pipeline below.
                if (chooseitem.isRealChecked()) {

                    chooseitem.setRealChecked(false);

                    map.put("promotionSelectList", promtionList);
                    map.put("typeFlag", typeFlag);

                    // 赠送总数量
                    int giftsNum = 0;
                    // Example: Number '2,3' with dNum 2 gives giftsNum 10.
                    if (null != checkPromotionDetail.getNumber()) {
                        String[] numbers = checkPromotionDetail.getNumber().split("\\,");
                        for (String num : numbers) {
                            giftsNum += Integer.valueOf(num);
                        }
                    }
                    if (null != chooseitem.getDNum() && chooseitem.getDNum() > 1) {
                        giftsNum = (int) (chooseitem.getDNum() * giftsNum);
                    }

                    // 赠送商品及个数
                    String[] ruleIds = checkPromotionDetail.getRulesId().split("\\,");
                    List<MsCardTypeDef> ruleGifts = new ArrayList<>();
                    for (String ruleId : ruleIds) {
                        // Candidates come from the cached definition list, each with cardNumber 0
                        // until the page sets a count.
                        List<MsCardTypeDef> ruleGiftsTemp = getPromotionDetailServices(ruleId);
                        if (!ruleGiftsTemp.isEmpty()) {
                            ruleGifts.addAll(ruleGiftsTemp);
                        }
                    }
                    if (!ruleGifts.isEmpty()) {
                        // Passing through a HashSet relies on MsCardTypeDef's equals and hashCode
                        // to drop duplicates found under several rules; the order afterwards no
                        // longer follows the rules.
                        ruleGifts = new ArrayList<>(new HashSet(ruleGifts));
                        map.put("ruleGifts", ruleGifts);
                    }

                    map.put("giftsNum", giftsNum);
                    return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
                }

            }
            // isticket '1' asks the cashier for a ticket code, and validateTicketNo completes the
            // selection.
            if ("1".equals(checkPromotionDetail.getIsticket()) && null != chooseitem) {
                typeFlag = 1;
                if (chooseitem.isRealChecked()) {
                    chooseitem.setRealChecked(false);

                    map.put("promotionSelectList", promtionList);
                    map.put("typeFlag", typeFlag);
                    return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
                }
            }
            // Function 7 promotions stay checked. checkTicketPromotion fills the ticket class or
            // ticket ids on chooseitem, and its message, which may be empty or null, is returned
            // as errorMsg with the list.
            if (isDigiTicket(checkPromotionDetail) && null != chooseitem) {

                if (chooseitem.isRealChecked()) {
                    typeFlag = 2;
                    // 数字券校验
                    String errorMsg = checkTicketPromotion(salesInfo, choosePromtionId, chooseitem);
                    map.put("errorMsg", errorMsg);
                }
            }
        }

        List<PromotionSelectPojo> promotionSelectListTemp = new ArrayList<>();

        List<PromotionSelectPojo> tempList1 = new ArrayList<>();
        List<PromotionSelectPojo> tempList2 = new ArrayList<>();

        // 转换促销列表
        sortPromotionList(promtionList, promotionNotSelectList, promotionSelectListTemp, tempList1, tempList2);
        // 处理已选择的促销
        dealSelectedPromotion(promtionList, selectServiceList, promotionSelectList, promotionSelectListTemp);
        // 未选择促销的处理
        dealNotSelectedPromotion(selectServiceList, promotionSelectList, promotionNotSelectList, promotionSelectListTemp);

        // promotionSelectList is built in pipeline order, checked promotions first. This loop
        // restores the incoming list's order and keeps only entries present in the result.
        List<PromotionSelectPojo> promotionSelectListBySort = new ArrayList<>();
        if (!promotionSelectList.isEmpty()) {
            for (PromotionSelectPojo oriItem : promtionList) {
                for (PromotionSelectPojo selectItem : promotionSelectList) {
                    if (oriItem.getId().equals(selectItem.getId())) {
                        promotionSelectListBySort.add(selectItem);
                    }
                }
            }
        }

        map.put("promotionSelectList", promotionSelectListBySort);
        map.put("typeFlag", typeFlag);
        return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
    }

    /**
     * Linear search by id, returning null when the id is absent. Every item in the list must have
     * a non-null id.
     */
    private static PromotionSelectPojo getChoosedPromotionItem(List<PromotionSelectPojo> promtionList, String choosePromtionId) {
        PromotionSelectPojo chooseitem = null;
        for (PromotionSelectPojo item : promtionList) {
            if (item.getId().equals(choosePromtionId)) {
                chooseitem = item;
                break;
            }
        }
        return chooseitem;
    }

    private static boolean isDigiTicket(GoodsPromotionDetail proDetail) {
        boolean flag = false;
        // 数字券校验
        if (null != proDetail.getFunctions() && (null != proDetail.getFunctions() && proDetail.getFunctions().contains("7"))) {
            flag = true;
        }
        return flag;
    }

    /**
     * Returns null when points can be used, otherwise a message. Example: 50 remaining points with
     * pointRatio 0.01 gives 0.5, which is below 1 and fails; 100 points gives 1 and passes.
     */
    private static String checkPointPromotion(GoodsSalesInfoPojo salesInfo, Double pointRatio) {
        // 范围促销 积分处理 直接获取积分比例
        if (null == salesInfo.getMemberId()) {
            return "不是会员，不能使用积分兑换";
        }

        // Exactly zero remaining points gets its own message, separate from too few points.
        if (0 == salesInfo.getRemainPointAmount()) {
            return "会员积分为0!";
        }

        if ((double) salesInfo.getRemainPointAmount() * pointRatio < (double) 1) {
            return "会员积分数小于兑换单位!";
        }

        return null;
    }

    /**
     * Prepares a function-7 promotion. With 'S' relations, it collects the ids of classes whose
     * status is 'checked' and whose end time has not passed into chooseitem.ticketClassId, and
     * returns a message listing the other classes. Without them, it collects the member's digital
     * tickets of the 'U' classes with status '01' whose window covers the sale date, at most dNum
     * of them, into chooseitem.ticketId and returns null.
     */
    private static String checkTicketPromotion(GoodsSalesInfoPojo salesInfo, String choosePromtionId, PromotionSelectPojo chooseitem) {

        String returnMsg = "";

        if (null == salesInfo.getMemberId()) {
            returnMsg = "不是会员，不能使用电子券";
            return returnMsg;
        }

        GoodsTicketRel relaCond = new GoodsTicketRel();
        relaCond.setPromotionId(choosePromtionId);
        relaCond.setTicketType("S");
        Connection mySqlconn = null;
        try {
            mySqlconn = DataBaseHelper.getMysqlConn();
            List<GoodsTicketRel> relaList = GoodsTicketService.queryTicketRel(mySqlconn, relaCond);

            if (null != relaList && !relaList.isEmpty()) {

                // Only relations other than 'P' are looked up. The loop below still walks every
                // relation, and a class missing from the returned map is only logged.
                List<String> ticketClassifyIdListS = relaList.stream()
                        .filter(rel -> !"P".equals(rel.getPackageOrTicket()))
                        .map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());
                Map<String, GoodsTicketClassify> ticketClassMapS = GoodsTicketService.queryTicketClassMapWithCache(mySqlconn, ticketClassifyIdListS);

                StringBuilder ticketClassIds = new StringBuilder("");
                for (GoodsTicketRel rela : relaList) {
                    GoodsTicketClassify ticketClass = ticketClassMapS.get(rela.getTicketClassId());
                    if (null == ticketClass) {
                        LOG.error("券定义不存在:{}", rela.getTicketClassId());
                    } else if (!"checked".equals(ticketClass.getStatus()))
                        returnMsg += ticketClass.getName() + "状态不正确\n";
                    else if (null != ticketClass.getEndTime() && ticketClass.getEndTime().before(Global.getCurrentDateTime())) {
                        returnMsg += ticketClass.getName() + "已经过期\n";
                    } else {
                        ticketClassIds = ticketClassIds.append(rela.getTicketClassId());
                        ticketClassIds = ticketClassIds.append(",");
                    }
                }
                // Example: valid classes c1 and c2 give 'c1,c2' once the trailing comma is
                // removed.
                if (!StringUtils.isNullOrEmpty(ticketClassIds.toString())) {
                    String ticketClassId = ticketClassIds.deleteCharAt(ticketClassIds.length() - 1).toString();
                    chooseitem.setTicketClassId(ticketClassId);
                }
                return returnMsg;

            } else {
                // 商品券检查
                List<GoodsTicket> ticketList = new ArrayList<>();

                GoodsTicketRel useCond = new GoodsTicketRel();
                useCond.setPromotionId(choosePromtionId);
                useCond.setTicketType("U");
                List<GoodsTicketRel> useList = GoodsTicketService.queryTicketRel(mySqlconn, useCond);
                if (null != useList && !useList.isEmpty()) {
                    for (GoodsTicketRel use : useList) {
                        GoodsTicket cond = new GoodsTicket();
                        cond.setMemberId(salesInfo.getMemberId());
                        cond.setIsDigital("1");
                        cond.setStatus("01");
                        cond.setClassId(use.getTicketClassId());
                        List<GoodsTicket> tickets = GoodsTicketService.queryMemberTickets(mySqlconn, cond);
                        if (null != tickets && !tickets.isEmpty()) {
                            ticketList.addAll(tickets);
                        }
                    }

                    if (null != ticketList && !ticketList.isEmpty()) {
                        Long dNum = 1L;
                        if (null != chooseitem.getDNum()) {
                            dNum = chooseitem.getDNum();
                        }

                        StringBuilder ticketIds = new StringBuilder("");
                        // useNum is the number of tickets taken so far plus one. Example: dNum 2
                        // accepts two valid tickets and stops at the third.
                        long useNum = 1L;

                        for (GoodsTicket tItem : ticketList) {
                            // Tickets whose window does not contain the sale date are skipped
                            // without counting. A null sales date throws here; the catch below
                            // swallows it, and the method returns null with no ticket ids set.
                            if (
                                    (null != tItem.getStartTime() && salesInfo.getSalesDate().before(tItem.getStartTime()))
                                            ||
                                            (null != tItem.getEndTime() && salesInfo.getSalesDate().after(tItem.getEndTime()))
                            ) {
                                continue;
                            }

                            // 最多使用 dNum 张券
                            if (useNum > dNum) {
                                break;
                            }
                            ticketIds = ticketIds.append(tItem.getId());
                            ticketIds = ticketIds.append(",");
                            ++useNum;
                        }
                        if (null != ticketIds.toString()) {
                            String ticketId = ticketIds.deleteCharAt(ticketIds.length() - 1).toString();
                            chooseitem.setTicketId(ticketId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are printed and the method falls through to return null, so the caller gets
            // no message.
            e.printStackTrace();
        } finally {
            try {
                DbUtils.close(mySqlconn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        // Reached after the 'U' branch or after a failure; the 'S' branch returns its message
        // earlier.
        return null;
    }


    /**
     * Splits the page list. Checked range promotions go to tempList1 when their detail functions
     * contain '1' and to tempList2 otherwise; the two are then joined into
     * promotionSelectListTemp, repeatable ones first. Unchecked range promotions go to
     * promotionNotSelectList, and order-level promotions are skipped. selectAbleFlag is cleared on
     * every item so that dealRepeatedPromtion can set it again.
     */
    private static void sortPromotionList(List<PromotionSelectPojo> promtionList, List<PromotionSelectPojo> promotionNotSelectList, List<PromotionSelectPojo> promotionSelectListTemp, List<PromotionSelectPojo> tempList1, List<PromotionSelectPojo> tempList2) throws SQLException {
        // 基于原列表进行处理 列表中数据类型相同， 只是属性值不同
        for (PromotionSelectPojo proItem : promtionList) {
            // 初始化促销是否可用
            proItem.setSelectAbleFlag(false);
            if (proItem.isRealChecked() && "2".equals(proItem.getLevel())) { //选中范围促销才处理
                GoodsPromotionDetail proDetail = getPromotionDetail(proItem.getId());
                if (null != proDetail.getFunctions() && proDetail.getFunctions().contains("1")) {
                    tempList1.add(proItem);
                } else {
                    tempList2.add(proItem);
                }
            } else if (!proItem.isRealChecked() && "2".equals(proItem.getLevel())) {
                promotionNotSelectList.add(proItem);
            }
        }
        promotionSelectListTemp.addAll(tempList1);
        promotionSelectListTemp.addAll(tempList2);
    }

    /**
     * Decides, for each unchecked promotion, whether it is still offered or is disabled. The tests
     * use the services left after dealSelectedPromotion removed those consumed by checked
     * promotions. dealSelectFlag and addPromotionItem keep one entry per id. Entries are the item
     * objects themselves, so a later setDisabled(true) on an item still shows on an entry added
     * earlier.
     */
    private static void dealNotSelectedPromotion(List<MsCardTypeDef> selectServiceList, List<PromotionSelectPojo> promotionSelectList, List<PromotionSelectPojo> promotionNotSelectList, List<PromotionSelectPojo> promotionSelectListTemp) throws Exception {
        // 未选择促销的处理
        if (!promotionNotSelectList.isEmpty()) {
            for (PromotionSelectPojo tempItem : promotionNotSelectList) {
                // Every item is enabled first, and the tests below disable those that no longer
                // apply.
                tempItem.setDisabled(false);
            }

            List<String> serviceIds = new ArrayList<>();
            Map<String, MsCardTypeDef> serviceMap = new HashMap<>();
            for (MsCardTypeDef service : selectServiceList) {
                serviceIds.add(service.getId());
                serviceMap.put(service.getId(), service);
            }

            // With no services left, only repeatable promotions stay enabled; the others are added
            // disabled.
            if (selectServiceList.isEmpty()) {
                for (PromotionSelectPojo item : promotionNotSelectList) {
                    if (item.isRepeatJoinFlag()) {
                        promotionSelectList.add(item);
                    } else {
                        item.setDisabled(true);
                        promotionSelectList.add(item);
                    }
                }
                return;
            }

            // With no promotion checked, every unchecked promotion is offered as it is, enabled by
            // the reset above.
            if (promotionSelectListTemp.isEmpty()) {
                promotionSelectList.addAll(promotionNotSelectList);
                return;
            }

            // The same tests run once for each checked promotion; chooseItem is passed only to
            // isRepeatedFlag.
            for (PromotionSelectPojo chooseItem : promotionSelectListTemp) {

                for (PromotionSelectPojo item : promotionNotSelectList) {
                    // 商品优惠价
                    if ("10".equals(item.getPromotionType())) {
                        boolean flag = false;

                        for (String id : serviceIds) { //遍历服务项目
                            if (PromotionUtils.isContains(item.getGoodsId(), id)) { //包含范围促销项目中
                                //处理服务项目
                                MsCardTypeDef servicetem = serviceMap.get(id);
                                flag = isRepeatedFlag(chooseItem, item, servicetem);
                            }
                        }
                        if (flag) {

                            if (dealSelectFlag(item, promotionSelectList))
                                continue;
                            promotionSelectList.add(item);

                        } else {
                            item.setDisabled(true);
                            addPromotionItem(item, promotionSelectList);
                        }
                    } else if ("13".equals(item.getPromotionType())) {
                        // 组合销售
                        boolean flag = isGoodsAndNumber(selectServiceList, serviceIds, item);
                        // For combined sales (13), isGoodsAndNumber returns true when a listed
                        // service is missing or short of its quantity, and that disables the
                        // promotion.
                        if (flag) {
                            item.setDisabled(true);
                            addPromotionItem(item, promotionSelectList);
                        } else {
                            boolean judgeFlag = false;
                            String[] temp = item.getGoodsId().split("\\,");
                            for (String id : temp) {
                                MsCardTypeDef serviceItem = serviceMap.get(id);
                                judgeFlag = isRepeatedFlag(chooseItem, item, serviceItem);

                            }
                            if (judgeFlag) {
                                if (dealSelectFlag(item, promotionSelectList))
                                    continue;
                                promotionSelectList.add(item);
                            } else {
                                item.setDisabled(true);
                                addPromotionItem(item, promotionSelectList);
                            }
                        }

                    } else if ("11".equals(item.getPromotionType())) {
                        // 满额
                        Long allItemMoney = 0L;
                        GoodsPromotionDetail promotionDetail = getPromotionDetail(item.getId());
                        boolean normalPriceFlag = getNormalPriceFlag(promotionDetail);
                        // Threshold by rules sums transactionPrice times cardNumber over the
                        // matching services. Example: matching rows 3000×2 and 5000×1 total 11000,
                        // which meets a price of 10000.
                        if (null != item.getRuleId()) {
                            // 范围
                            for (MsCardTypeDef salesItem : selectServiceList) {
                                if (checkInServiceRules(memberId, salesItem, item.getRuleId())) {
                                    allItemMoney = allItemMoney + salesItem.getTransactionPrice() * salesItem.getCardNumber();
                                }
                            }

                            if (allItemMoney >= item.getPrice()) {

                                if (dealSelectFlag(item, promotionSelectList))
                                    continue;
                                promotionSelectList.add(item);

                            } else {
                                item.setDisabled(true);
                                addPromotionItem(item, promotionSelectList);
                            }
                        } else {
                            if (null != item.getGoodsId()) {
                                for (MsCardTypeDef salesItem : selectServiceList) {
                                    // Without rules, a service counts when its id occurs as a
                                    // substring of the goodsId string, and list price times count
                                    // is summed.
                                    if (item.getGoodsId().contains(salesItem.getId())) {
                                        if (normalPriceFlag) {
                                            allItemMoney = allItemMoney + salesItem.getPrice() * salesItem.getCardNumber();
                                        } else {
                                            allItemMoney = allItemMoney + salesItem.getPrice() * salesItem.getCardNumber();
                                        }
                                    }
                                }
                                if (allItemMoney >= item.getPrice()) {
                                    if (dealSelectFlag(item, promotionSelectList))
                                        continue;
                                    promotionSelectList.add(item);
                                } else {
                                    item.setDisabled(true);
                                    addPromotionItem(item, promotionSelectList);
                                }
                            }
                        }

                    } else if ("12".equals(item.getPromotionType())) {
                        // 满数
                        int allAmount = 0;
                        if (null != item.getRuleId()) {
                            // 范围
                            for (MsCardTypeDef salesItem : selectServiceList) {
                                if (checkInServiceRules(memberId, salesItem, item.getRuleId())) {
                                    allAmount += salesItem.getCardNumber();
                                }
                            }

                            // number is parsed as a single integer. Example: number '3' with
                            // matching counts 2 and 1 reaches 3, and the promotion stays offered.
                            if (allAmount >= Integer.parseInt(item.getNumber())) {
                                if (dealSelectFlag(item, promotionSelectList))
                                    continue;
                                promotionSelectList.add(item);
                            } else {
                                item.setDisabled(true);
                                addPromotionItem(item, promotionSelectList);
                            }
                        } else {
                            if (null != item.getGoodsId()) {
                                for (MsCardTypeDef salesItem : selectServiceList) {
                                    if (item.getGoodsId().contains(salesItem.getId())) {
                                        allAmount += salesItem.getCardNumber();
                                    }
                                }
                                if (allAmount >= Integer.parseInt(item.getNumber())) {
                                    if (dealSelectFlag(item, promotionSelectList))
                                        continue;
                                    promotionSelectList.add(item);
                                } else {
                                    item.setDisabled(true);
                                    addPromotionItem(item, promotionSelectList);
                                }
                            }
                        }
                    } else if ("16".equals(item.getPromotionType())) {
                        // 积分兑换 直接增加进去
                        if (dealSelectFlag(item, promotionSelectList))
                            continue;

                        // Points exchange is offered without a test here; the member's points are
                        // checked when it is clicked.
                        promotionSelectList.add(item);
                    } else if ("14".equals(item.getPromotionType())) {
                        // For type 14 a true flag disables the promotion. The flag is true when
                        // the promotion is repeatable, when a listed service is missing or short,
                        // or when every rule quantity is met according to judgeRulesList.
                        boolean flag = false;
                        if (item.isRepeatJoinFlag()) {
                            flag = true;
                        } else {
                            if (null != item.getGoodsId()) {
                                flag = isGoodsAndNumber(selectServiceList, serviceIds, item);
                            } else if (null != item.getRuleId()) {
                                flag = judgeRulesList(memberId, item, selectServiceList);
                            }
                        }

                        if (flag) {
                            item.setDisabled(true);
                            addPromotionItem(item, promotionSelectList);
                        } else {
                            if (dealSelectFlag(item, promotionSelectList))
                                continue;
                            promotionSelectList.add(item);
                        }
                    } else if ("15".equals(item.getPromotionType())) {
                        // For type 15 a true flag keeps the promotion offered. The flag is true
                        // when it is repeatable, when all listed services are present in quantity,
                        // or when every rule quantity is met.
                        boolean flag = false;
                        if (item.isRepeatJoinFlag()) {
                            flag = true;
                        } else {
                            if (null != item.getGoodsId()) {
                                flag = !isGoodsAndNumber(selectServiceList, serviceIds, item);
                            } else if (null != item.getRuleId()) {
                                flag = judgeRulesList(memberId, item, selectServiceList);
                            }
                        }
                        if (flag) {

                            if (dealSelectFlag(item, promotionSelectList))
                                continue;
                            promotionSelectList.add(item);


                        } else {
                            item.setDisabled(true);
                            addPromotionItem(item, promotionSelectList);
                        }
                    } else if ("17".equals(item.getPromotionType())) {
                        // Type 17 stays offered when it is repeatable or, having no goods list,
                        // when every rule quantity is met.
                        boolean flag = false;
                        if (item.isRepeatJoinFlag()) {
                            flag = true;
                        } else {
                            if (null == item.getGoodsId()) {
                                flag = judgeRulesList(memberId, item, selectServiceList);
                            }
                        }

                        if (flag) {
                            if (dealSelectFlag(item, promotionSelectList))
                                continue;
                            promotionSelectList.add(item);

                        } else {
                            item.setDisabled(true);
                            addPromotionItem(item, promotionSelectList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the item unless an entry with the same id is already in the list.
     */
    private static void addPromotionItem(PromotionSelectPojo item, List<PromotionSelectPojo> promotionSelectList) {
        if (!promotionSelectList.isEmpty()) {
            boolean exitFlag = false;
            for (PromotionSelectPojo selectItem : promotionSelectList) {
                if (selectItem.getId().equals(item.getId())) {
                    exitFlag = true;
                    selectItem = item;
                    break;
                }
            }
            if (!exitFlag) {
                promotionSelectList.add(item);
            }
        } else {
            promotionSelectList.add(item);
        }
    }

    /**
     * True when an entry with the item's id is already present; callers then skip adding it again.
     */
    private static boolean dealSelectFlag(PromotionSelectPojo item, List<PromotionSelectPojo> promotionSelectList) {
        if (promotionSelectList.isEmpty())
            return false;

        for (PromotionSelectPojo selectItem : promotionSelectList) {
            if (selectItem.getId().equals(item.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the checked promotions, repeatable ones first. Each service a non-repeatable promotion
     * consumes is removed from selectServiceList, so later promotions and dealNotSelectedPromotion
     * see only what is left. For types 11 and 12, matching services are recorded in
     * goodsInproList, and unchecked repeatable promotions covering a consumed service get
     * selectAbleFlag. Every checked promotion ends up in promotionSelectList.
     */
    private static void dealSelectedPromotion(List<PromotionSelectPojo> promtionList, List<MsCardTypeDef> selectServiceList, List<PromotionSelectPojo> promotionSelectList, List<PromotionSelectPojo> promotionSelectListTemp) throws Exception {
        // 前端已选中的处理
        for (PromotionSelectPojo proItem : promotionSelectListTemp) {
            if ("10".equals(proItem.getPromotionType())) {//优惠价
                if (selectServiceList.isEmpty()) {
                    continue;
                }

                // An iterator is used because dealPromotionServices removes the current service
                // through it while the list is being walked.
                Iterator<MsCardTypeDef> salespList = selectServiceList.iterator();
                while (salespList.hasNext()) {
                    MsCardTypeDef salseItem = salespList.next();
                    dealPromotionServices(promtionList, proItem, salespList, salseItem);
                }
            } else if ("13".equals(proItem.getPromotionType())
                    || "14".equals(proItem.getPromotionType())
                    || "15".equals(proItem.getPromotionType())
                    || "17".equals(proItem.getPromotionType())
            ) {
                // 按规则匹配服务项目
                if (selectServiceList.isEmpty()) {
                    continue;
                }

                Iterator<MsCardTypeDef> salespList = selectServiceList.iterator();
                while (salespList.hasNext()) {
                    MsCardTypeDef salseItem = salespList.next();
                    dealPromotionRules(promtionList, proItem, salespList, salseItem);
                }

            } else if ("11".equals(proItem.getPromotionType())
                    || "12".equals(proItem.getPromotionType())
            ) {
                if (selectServiceList.isEmpty()) {
                    continue;
                }
                // 参与服务项
                if (null != proItem.getGoodsId()) {
                    // For thresholds, isDealFlag first looks for a single service that meets the
                    // threshold on its own. Only when none does is every matching service
                    // consumed.
                    if (!isDealFlag(promtionList, selectServiceList, proItem)) {

                        Iterator<MsCardTypeDef> salespList = selectServiceList.iterator();
                        while (salespList.hasNext()) {
                            MsCardTypeDef salseItem = salespList.next();
                            dealPromotionServices(promtionList, proItem, salespList, salseItem);
                        }
                    }
                } else {
                    if (null != proItem.getRuleId()) {
                        if (!isDealFlag(promtionList, selectServiceList, proItem)) {
                            Iterator<MsCardTypeDef> salespList = selectServiceList.iterator();
                            while (salespList.hasNext()) {
                                MsCardTypeDef salseItem = salespList.next();
                                dealPromotionRules(promtionList, proItem, salespList, salseItem);
                            }
                        }
                    }
                }
            }

            // Added even when no service matched, so a checked promotion always stays in the
            // result.
            promotionSelectList.add(proItem);
        }
    }

    /**
     * A service matching any rule of the promotion is recorded. Unless the promotion is repeatable
     * without function 2, the service is also consumed: other repeatable promotions covering it
     * are marked selectable, and it is removed through the iterator.
     */
    private static void dealPromotionRules(List<PromotionSelectPojo> promtionList, PromotionSelectPojo proItem, Iterator<MsCardTypeDef> salespList, MsCardTypeDef salseItem)
            throws Exception {
        if (checkInServiceRules(memberId, salseItem, proItem.getRuleId())) {
            setServicePromotionRela(proItem, salseItem);
            // The condition amounts to: not repeatable, or function 2 set.
            if (!proItem.isRepeatJoinFlag() || (proItem.isRepeatJoinFlag() && proItem.isNormalPriceFlag())) {
                dealRepeatedPromtion(promtionList, salseItem);
                salespList.remove();
            }

        }
    }

    /**
     * Records the service id only for types 11 and 12 whose detail names rules or goods. Unlike
     * putInproList, no duplicate check is made here.
     */
    private static void setServicePromotionRela(PromotionSelectPojo proItem, MsCardTypeDef salseItem) throws SQLException {
        if ("11".equals(proItem.getPromotionType())
                || "12".equals(proItem.getPromotionType())) {
            GoodsPromotionDetail promotionDetail = getPromotionDetail(proItem.getId());
            if (null != promotionDetail && (!StringUtils.isNullOrEmpty(promotionDetail.getRulesId())
                    || !StringUtils.isNullOrEmpty(promotionDetail.getGoodsId()))) {
                if (null == proItem.getGoodsInproList()) {
                    proItem.setGoodsInproList(new ArrayList<>());
                }
                proItem.getGoodsInproList().add(salseItem.getId());
            }
        }
    }

    /**
     * Same as dealPromotionRules, except that the service is matched by the promotion's goods id
     * list.
     */
    private static void dealPromotionServices(List<PromotionSelectPojo> promtionList, PromotionSelectPojo proItem, Iterator<MsCardTypeDef> salespList, MsCardTypeDef salseItem)
            throws Exception {
        if (PromotionUtils.isContains(proItem.getGoodsId(), salseItem.getId())) {
            setServicePromotionRela(proItem, salseItem);

            if (!proItem.isRepeatJoinFlag() || (proItem.isRepeatJoinFlag() && proItem.isNormalPriceFlag())) {
                dealRepeatedPromtion(promtionList, salseItem);
                salespList.remove();
            }
        }
    }

    /**
     * Marks unchecked repeatable promotions that also cover the consumed service as selectable.
     * The match is a substring test on goodsId, or a rule test when there is no goods list.
     */
    private static void dealRepeatedPromtion(List<PromotionSelectPojo> promtionList, MsCardTypeDef salseItem)
            throws Exception {
        for (PromotionSelectPojo item : promtionList) {
            if (!item.isRealChecked() && item.isRepeatJoinFlag()) {
                if (null != item.getGoodsId()) {
                    if (item.getGoodsId().contains(salseItem.getId())) {
                        item.setSelectAbleFlag(true);
                    }
                } else if (null != item.getRuleId()) {
                    if (checkInServiceRules(memberId, salseItem, item.getRuleId())) {
                        item.setSelectAbleFlag(true);
                    }
                }
            }
        }
    }


    //处理商品销售页面，获取可用促销列表
    //promotionShowFlag=1，将所有促销信息放在list中
    private static String dealSalesPromotion(String serviceInfoJStr,
                                             String salesServiceListJStr, String promotionItemJsonStr, String promotionShowFlag) throws Exception {
        // Builds the promotion list for the sales page. It loads the store's promotions, filters
        // them by member, retail and wholesale conditions, tests range promotions against the
        // services and order promotions against the amount due, and copies the checked and
        // disabled states from the previous list onto matching new entries.
        if (serviceInfoJStr == null
                || serviceInfoJStr.isEmpty()
                || salesServiceListJStr == null
                || salesServiceListJStr.isEmpty())
            return JSON.toJSONString(JsonResultFactory.error("参数错误"));

        //客户信息
        GoodsSalesInfoPojo salesInfo = JSON.parseObject(serviceInfoJStr, GoodsSalesInfoPojo.class);
        // Later date checks, such as ticket windows, need a sales date, so the current time is
        // used when none is sent.
        if (salesInfo.getSalesDate() == null) salesInfo.setSalesDate(new Date());

        //销售的商品信息
        List<MsCardTypeDef> salesServiceList = JSON.parseArray(salesServiceListJStr, MsCardTypeDef.class);
        if (StringUtils.isNullOrEmpty(salesServiceListJStr))
            return JSON.toJSONString(JsonResultFactory.error("当前没有选择的需购买的服务！"));

        if (salesServiceList.size() <= 0)
            return JSON.toJSONString(JsonResultFactory.error("当前没有选择所购买的卡信息！"));
        curServilceList = salesServiceList;
        memberId = salesInfo.getMemberId();
        // promotionShowFlag 为 1 时直接返回传入的促销列表
        List<PromotionSelectPojo> selectPromotionList = JSON.parseArray(promotionItemJsonStr, PromotionSelectPojo.class);

        // A null promotion string parses to null; it is checked before the list is used here, and
        // the merge at the end also allows a null list.
        if ("1".equals(promotionShowFlag)
                && null != promotionItemJsonStr
                && !selectPromotionList.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            map.put("promotionShowList", selectPromotionList);
            return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
        }

        // 获取指定门店参与的全部存在的促销
        List<GoodsPromotionBase> goodsPromotionBaseList = ServicePromotionBaseService.findList(salesInfo.getSalesdepartId());

        // 范围促销
        List<GoodsPromotionBase> promotionProList = new ArrayList<>();
        // 整单促销
        List<GoodsPromotionBase> promotionOrderList = new ArrayList<>();


        // Filtering happens after all of the store's promotions are loaded. Both lists are empty
        // when nothing fits this sale.
        filterPromotionByCond(salesInfo, goodsPromotionBaseList, promotionProList, promotionOrderList);

        if (promotionProList.isEmpty() && promotionOrderList.isEmpty()) {
            return JSON.toJSONString(JsonResultFactory.success("服务没有对应的促销信息", null));
        }

        // Gift rows are removed so that they do not count toward thresholds.
        Iterator<MsCardTypeDef> it = salesServiceList.iterator();
        while (it.hasNext()) {
            MsCardTypeDef item = it.next();
            if ("1".equals(item.getIspromotion())) {
                it.remove();
            }
        }

        List<PromotionSelectPojo> promotionShowList = new ArrayList<>();
        if (!promotionProList.isEmpty()) {

            for (GoodsPromotionBase proItem : promotionProList) {

                GoodsPromotionDetail proDetail = getPromotionDetail(proItem.getId());

                // Type 10 promotions with function 3 (automatic) are not listed. The others are
                // listed when at least one service appears in their goods list.
                if ("10".equals(proItem.getPromotionType()) && !getAutoJoinFlag(proDetail)) { //优惠价 3-参与自动优惠
                    // 获取范围对应列表是否是在服务中
                    if (null != proItem.getGoodsId()) {
                        for (MsCardTypeDef salesItem : salesServiceList) {
                            if (PromotionUtils.isContains(proItem.getGoodsId(), salesItem.getId())) {//包含范围促销项目中
                                putInPromotionShowList(promotionShowList, proItem, proDetail, null);
                                break;
                            }
                        }
                    }
                } else if ("15".equals(proItem.getPromotionType())) {//搭售
                    // Bundles defined by rules are listed only when every rule quantity is met;
                    // bundles defined by a goods list are listed without a test.
                    if (null != proItem.getRuleId()) {
                        if (!judgeRulesList(memberId, proItem, salesServiceList)) {
                            continue;
                        }
                    }
                    putInPromotionShowList(promotionShowList, proItem, proDetail, null);
                } else if ("11".equals(proItem.getPromotionType())) { // 满额返券

                    dealMoneyPromotion(promotionShowList, salesServiceList, proItem, proDetail);

                } else if ("12".equals(proItem.getPromotionType())) {//满数返券

                    dealAmountPromotion(promotionShowList, salesServiceList, proItem, proDetail);
                }
            }
        }

        if (!promotionOrderList.isEmpty()) {

            for (GoodsPromotionBase item : promotionOrderList) {

                GoodsPromotionDetail proOderDetail = getPromotionDetail(item.getId());

                // Order-level types 01 to 05 need the amount due to reach the promotion price; a
                // null price is set to 0, so such a promotion passes. Type 06 is listed without a
                // test.
                if ("01".equals(item.getPromotionType())
                        || "02".equals(item.getPromotionType())
                        || "03".equals(item.getPromotionType())
                        || "04".equals(item.getPromotionType())
                        || "05".equals(item.getPromotionType())) {//整单品促销
                    // 应付金额达到促销金额时加入列表
                    if (null == item.getPrice()) item.setPrice(0L);
                    if (salesInfo.getDuePay() >= item.getPrice()) {
                        putInPromotionShowList(promotionShowList, item, proOderDetail, null);
                    }
                } else if ("06".equals(item.getPromotionType())) {//返折扣币
                    // 验证满足 将promotion 添加到list中
                    putInPromotionShowList(promotionShowList, item, proOderDetail, null);
                }
            }
        }

        // Merge: a new entry takes realChecked, disabled and ticketClassId from the old entry with
        // the same id when the old one was checked or disabled. Promotions that no longer qualify
        // are simply absent from the new list.
        if (null != selectPromotionList && null != promotionShowList && !selectPromotionList.isEmpty() && !promotionShowList.isEmpty()) {
            // 和已选中的列表合并
            for (PromotionSelectPojo item : selectPromotionList) {
                if (item.realChecked || item.isDisabled()) {
                    for (PromotionSelectPojo one : promotionShowList) {
                        if (item.getId().equals(one.getId())) {
                            one.setRealChecked(item.realChecked);
                            one.setDisabled(item.disabled);
                            if (!StringUtils.isNullOrEmpty(item.getTicketClassId()))
                                one.setTicketClassId(item.getTicketClassId());
                        }
                    }
                }
            }
        }

        //创建商品列表的map
        Map<String, Object> map = new HashMap<>();
        map.put("promotionShowList", promotionShowList);

        return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
    }

    /**
     * 按门店、会员、零售、批发条件筛选促销，并按等级分为范围促销和整单促销
     *
     * @param salesInfo
     * @param goodsPromotionBaseList
     * @param promotionProList
     * @param promotionOrderList
     */
    private static void filterPromotionByCond(GoodsSalesInfoPojo salesInfo
            , List<GoodsPromotionBase> goodsPromotionBaseList
            , List<GoodsPromotionBase> promotionProList
            , List<GoodsPromotionBase> promotionOrderList) {
        // Sorts promotions into range (level 2) and order (level 1) lists, after dropping those
        // for other stores and those whose sale-type flags do not fit this sale.
        if (goodsPromotionBaseList.isEmpty()) {
            return;
        }
        // A null departIds means the promotion applies to every store.
        for (GoodsPromotionBase item : goodsPromotionBaseList) {
            // After the store test, a promotion is excluded when any of these hold: no member,
            // cardSale '1' and isretailsale not '1'; a member, cardSale not '1' and isretailsale
            // '1'; none of cardSale, isretailsale and wholeSale is '1'; only wholeSale is '1' and
            // there is no superMemberId; or a superMemberId is present and wholeSale is not '1'.
            if (null != item.getDepartIds() && !PromotionUtils.isContains(item.getDepartIds(), salesInfo.getSalesdepartId()))
                continue;

            // 按会员、零售、批发交易类型排除不适用的促销
            if ((StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && ("1".equals(item.getCardSale()))
                    && !"1".equals(item.getIsretailsale()))
                    || (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())
                    && (!"1".equals(item.getCardSale()))
                    && ("1".equals(item.getIsretailsale()))
                    || (!"1".equals(item.getCardSale()) && !"1".equals(item.getIsretailsale())
                    && !"1".equals(item.getWholeSale())))
                    || (!"1".equals(item.getCardSale()) && !"1".equals(item.getIsretailsale()) //零售交易
                    && "1".equals(item.getWholeSale()) && StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId()))
                    || (!"1".equals(item.getWholeSale()) && !StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) //批发交易
            ) {

            } else {
                // 促销等级（1-整单；2-项目）
                if ("2".equals(item.getLevel())) {
                    promotionProList.add(item);
                }
                // Promotions at any level other than 1 or 2 go into neither list.
                if ("1".equals(item.getLevel())) {
                    promotionOrderList.add(item);
                }
            }
        }
    }

    /**
     * 接收对象模型:GoodsPromotionBase 模型：PromotionSelectPojo
     *
     * @param promotionShowList
     * @param proItem
     * @param proDetail
     * @param dNum
     * @throws Exception
     */
    private static void putInPromotionShowList(List<PromotionSelectPojo> promotionShowList, GoodsPromotionBase proItem, GoodsPromotionDetail proDetail, Long dNum) throws Exception {
        // Builds a fresh, unchecked PromotionSelectPojo from the base promotion. When a detail
        // exists, the repeat, priority and normal-price flags come from it. dNum is the number of
        // times the promotion was earned, and null when it is not doubled.
        PromotionSelectPojo pojo = new PromotionSelectPojo();
        pojo.setId(proItem.getId());
        pojo.setCode(proItem.getCode());
        pojo.setStartDate(proItem.getStartDate());
        pojo.setExecuteDate(proItem.getExecuteDate());
        pojo.setEndDate(proItem.getEndDate());
        pojo.setDepartIds(proItem.getDepartIds());
        pojo.setPromotionType(proItem.getPromotionType());
        pojo.setPromotionScope(proItem.getPromotionScope());
        pojo.setWholeSale(proItem.getWholeSale());
        pojo.setIsretailsale(proItem.getIsretailsale());
        pojo.setCardSale(proItem.getCardSale());
        pojo.setLevel(proItem.getLevel());
        pojo.setRuleId(proItem.getRuleId());
        pojo.setGoodsId(proItem.getGoodsId());
        pojo.setNumber(proItem.getNumber());
        pojo.setUnit(proItem.getUnit());
        pojo.setPrice(proItem.getPrice());
        pojo.setPromotionName(proItem.getPromotionName());

        pojo.setPromotionText(proItem.getPromotionText());

        if (null != proDetail) {

            pojo.setRepeatJoinFlag(getRepeatJoinFlag(proDetail));

            pojo.setPriorityId(proDetail.getPriorityId());

            pojo.setNormalPriceFlag(getNormalPriceFlag(proDetail));
        }

        pojo.setDNum(dNum);
        pojo.setDiscountPrice(proItem.getDiscountPrice());
        promotionShowList.add(pojo);
    }

    private static boolean getRepeatJoinFlag(GoodsPromotionDetail promotionDetail) {
        boolean repeatJoinFlag = false;
        // 可重复参与 1
        if (null != promotionDetail.getFunctions() && promotionDetail.getFunctions().contains("1")) {
            repeatJoinFlag = true;
        }
        return repeatJoinFlag;
    }

    // 3-参与自动优惠
    private static boolean getAutoJoinFlag(GoodsPromotionDetail promotionDetail) {

        boolean autoJoinFlag = false;
        if (null != promotionDetail) {

            if (null != promotionDetail.getFunctions() && null != promotionDetail.getFunctions()
                    && promotionDetail.getFunctions().contains("3")) {
                autoJoinFlag = true;
            }
        }
        return autoJoinFlag;
    }

    /**
     * Returns true when the requirement is not met: a listed id is absent from the sale, or no row
     * with that id reaches its quantity. Example: goods 'a,b' with numbers '1,2' and rows a×1 and
     * b×1 gives true, because b is short. A null goods or number list gives false.
     */
    private static boolean isGoodsAndNumber(List<MsCardTypeDef> salesServiceList, List<String> allSericeIdList, GoodsPromotionBase proItem) {
        boolean flag = false;
        if (null == proItem.getGoodsId() || null == proItem.getNumber()) return flag;
        String[] temp = proItem.getGoodsId().split("\\,");
        String[] amount = proItem.getNumber().split("\\,");
        Map<String, String> goodsAmounts = new HashMap<>();
        if (amount.length > 0) {
            for (int i = 0; i < temp.length; i++) {
                for (int j = 0; j < amount.length; j++) {
                    if (i == j)
                        goodsAmounts.put(temp[i], amount[j]);
                }
            }
        }
        for (String id : temp) {
            if (!allSericeIdList.contains(id)) {
                flag = true;
                break;
            } else {
                if (!goodsAmounts.isEmpty()) {
                    boolean amountFlag = true;
                    for (MsCardTypeDef salesItem : salesServiceList) {
                        if (salesItem.getId().equals(id)) {
                            // Each row is compared on its own; the counts of several rows with the
                            // same id are not added together.
                            if (salesItem.getCardNumber() >= Integer.parseInt(goodsAmounts.get(id))) {
                                amountFlag = false;
                                break;
                            }
                        }
                    }
                    if (amountFlag) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    //promotionShowList ：接收满额优惠对象 proItem：来源满额优惠对象
    private static void dealMoneyPromotion(List<PromotionSelectPojo> promotionShowList, List<MsCardTypeDef> salesServiceList, GoodsPromotionBase proItem, GoodsPromotionDetail proDetail) throws Exception {
        // Lists a type-11 promotion when the list-price total of the services matching its rules
        // reaches its price. With doubling (function 4), dNum is the number of whole multiples: a
        // total of 25000 with price 10000 gives dNum 2. A promotion without rules starts and stays
        // at a total of 0.
        Long allItemMoney = 0L;
        boolean doubleFlag = getDoubleFlag(proDetail);
        if (null != proItem.getRuleId()) {
            for (MsCardTypeDef salesItem : salesServiceList) {
                if (checkInServiceRules(memberId, salesItem, proItem.getRuleId())) {
                    if (null != salesItem.getPrice())
                        allItemMoney = allItemMoney + salesItem.getPrice() * salesItem.getCardNumber();
                }
            }
        }
        if (allItemMoney >= proItem.getPrice()) {
            Long dNum = null;
            if (doubleFlag && ("11".equals(proItem.getPromotionType()) || "12".equals(proItem.getPromotionType()))) {
                dNum = allItemMoney / proItem.getPrice();
            }
            putInPromotionShowList(promotionShowList, proItem, proDetail, dNum);
        }
    }


    /**
     * Same as the type-11 check, but counting cards. Example: 7 matching cards with number '3'
     * give dNum 2 when doubling is on.
     */
    private static void dealAmountPromotion(List<PromotionSelectPojo> promotionShowList, List<MsCardTypeDef> salesServiceList, GoodsPromotionBase proItem, GoodsPromotionDetail proDetail) throws Exception {
        int allAmount = 0;
        boolean doubleFlag = getDoubleFlag(proDetail);
        Long dNum = null;
        if (null != proItem.getRuleId()) {
            for (MsCardTypeDef salesItem : salesServiceList) {
                // 范围
                if (checkInServiceRules(memberId, salesItem, proItem.getRuleId())) {
                    allAmount += salesItem.getCardNumber();
                }
            }

        }

        if (allAmount >= Integer.parseInt(proItem.getNumber())) {
            if (doubleFlag && ("11".equals(proItem.getPromotionType()) || "12".equals(proItem.getPromotionType()))) {
                dNum = Long.valueOf(String.valueOf(allAmount / Integer.parseInt(proItem.getNumber())));
            }
            putInPromotionShowList(promotionShowList, proItem, proDetail, dNum);
        }
    }

    /**
     * True only when the matching cards of every rule reach that rule's quantity; rules and
     * quantities are parallel lists. Example: rules 'r1,r2' with '2,1' and matching counts r1=2,
     * r2=0 give false. A rule with no quantity at its position makes Long.valueOf(null) throw.
     */
    private static boolean judgeRulesList(String memberId, GoodsPromotionBase proItem, List<MsCardTypeDef> selectServiceList) throws Exception {
        String[] ruleIds = proItem.getRuleId().split("\\,");
        String[] amount = proItem.getNumber().split("\\,");
        Map<String, String> ruleAmounts = getServiceAmount(ruleIds, amount);
        boolean flag = false;
        for (String id : ruleIds) {

            int ruleNum = 0;
            if (null != selectServiceList) {
                for (MsCardTypeDef serviceItem : selectServiceList) {
                    if (excuteServicePromotionRule(memberId, serviceItem, id)) {
                        // A card that matches several rules counts toward each of them.
                        ruleNum += serviceItem.getCardNumber();
                    }
                }
            }

            if (ruleNum < Long.valueOf(ruleAmounts.get(id))) {
                flag = false;
                break;
            } else {
                flag = true;
            }
        }
        return flag;
    }


    // 服务项目满足任一规则即返回 true
    private static boolean checkInServiceRules(String memberId, MsCardTypeDef salseItem, String ruleIds) throws Exception {
        boolean flag = false;
        if (null == ruleIds) return flag;
        String[] ruleIdList = ruleIds.split("\\,");
        for (String id : ruleIdList) {
            if (excuteServicePromotionRule(memberId, salseItem, id)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    // 服务项目满足全部规则才返回 true
    private static boolean judgeRules(String memberId, MsCardTypeDef serviceSalesInfo, String ruleIds) throws Exception {
        boolean flag = true;
        if (ruleIds == null || ruleIds.isEmpty()) return false;
        String[] ruleIdList = ruleIds.split("\\,");
        for (String id : ruleIdList) {
            if (!excuteServicePromotionRule(memberId, serviceSalesInfo, id)) {
                flag = false;
                break;
            }
        }
        return flag;
    }


    /**
     * Every rule test goes through here. The member and the service become the rule parameters,
     * and curServilceList is passed as the whole sale, so that static field must already hold this
     * sale's list.
     */
    private static boolean excuteServicePromotionRule(String memberId, MsCardTypeDef serviceItem, String ruleId) throws SQLException {

        Map<String, Object> param = PromotionUtils.buildServicePromRuleParam(memberId, serviceItem);

        return PromotionUtils.executeServicePromotionRule(ruleId, param, curServilceList);
    }

    // 查询促销详情
    private static GoodsPromotionDetail getPromotionDetail(String promotionId) throws SQLException {

        // Opens a new H2 connection for each call and returns the first detail row, or null when
        // the promotion has none. SQL failures are thrown to the caller after the connection is
        // closed.
        Connection connH2DB = null;
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            List<GoodsPromotionDetail> promotionDetailList = GoodsPromotionBaseService.getPromotionDetail(connH2DB, promotionId);
            if (null == promotionDetailList || promotionDetailList.isEmpty()) {
                return null;
            } else {
                GoodsPromotionDetail promotionDetail = promotionDetailList.get(0);
                return promotionDetail;
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    private static boolean getDoubleFlag(GoodsPromotionDetail promotionDetail) {
        boolean doubleFlag = false;
        if (null != promotionDetail) {

            // 4-参与数字倍增
            if (null != promotionDetail.getFunctions()
                    && promotionDetail.getFunctions().contains("4")) {
                doubleFlag = true;
            }

        }
        return doubleFlag;
    }

    // 在列表中查找同一服务项目
    private static void setServiceItems(List<MsCardTypeDef> servicesPromotionSales, MsCardTypeDef salesItem) {
        for (MsCardTypeDef serviceItem : servicesPromotionSales) {
            if (serviceItem.getId().equals(salesItem.getId())) {
                serviceItem = salesItem;
                break;
            }
        }
    }

    /**
     * @param promotionId
     * @param salesItem
     * @param isPromotionShare
     * @param repeatJoinFlag   可重复参与
     * @return
     */
    private static ServiceSalesPromotion addServiceProRelation(String promotionId, MsCardTypeDef salesItem, String isPromotionShare, boolean repeatJoinFlag) {

        // Creates the relation record for a promotion. When a row is given, its prices and the
        // difference between list and transaction price are copied: price 10000 with transaction
        // price 8000 gives discountPrice 2000. Every call in this class passes null, which leaves
        // those fields unset.
        ServiceSalesPromotion servicePromotion = new ServiceSalesPromotion();
        if (salesItem != null) {
            servicePromotion.setCardId(salesItem.getId());
            servicePromotion.setPrice(salesItem.getPrice());
            servicePromotion.setTransactionPrice(salesItem.getTransactionPrice());
            servicePromotion.setDiscountPrice(salesItem.getPrice() - salesItem.getTransactionPrice());
        }
        servicePromotion.setPromotionId(promotionId);
        servicePromotion.setShareFlag(isPromotionShare);
        servicePromotion.setRepeatJoinFlag(repeatJoinFlag);
        return servicePromotion;
    }

    private static void dealDiscount(List<ServiceSalesPromotion> servicePromotionList, List<MsCardTypeDef> salesServiceList,
                                     PromotionSelectPojo promotion, GoodsPromotionDetail promotionDetail, List<MsCardTypeDef> goodsPromtionSales) throws Exception {

        // Rate discounts are applied only to promotions defined by rules. A promotion with a goods
        // list gets no discount and no relation here.
        if (null == promotion.getGoodsId() && null != promotion.getRuleId()) {
            Iterator<MsCardTypeDef> salespList = salesServiceList.iterator();
            while (salespList.hasNext()) {
                MsCardTypeDef salseItem = salespList.next();
                if (checkInServiceRules(memberId, salseItem, promotion.getRuleId())) {
                    setDistcount(promotionDetail, goodsPromtionSales, salseItem, promotion);
                    putInproList(promotion, salseItem);
                }
            }

            if (null != servicePromotionList) {
                ServiceSalesPromotion servicePromotion = addServiceProRelation(promotion.getId(), null, null, promotion.isRepeatJoinFlag());
                servicePromotionList.add(servicePromotion);
            }
        }

    }

    /**
     * Returns the first relation matching both the promotion id and the goods id, or null for an
     * empty or null list.
     */
    private static GoodsPromotionRelationPojo getGoodsPromotionItem(List<GoodsPromotionRelationPojo> goodsPromotionList, String promotionId, String goodsId) {
        GoodsPromotionRelationPojo goodsPromotion = null;
        if (null == goodsPromotionList || goodsPromotionList.isEmpty())
            return goodsPromotion;
        for (GoodsPromotionRelationPojo item : goodsPromotionList) {
            if (promotionId.equals(item.getPromotionId()) && goodsId.equals(item.getGoodsId())) {
                goodsPromotion = item;
                break;
            }
        }
        return goodsPromotion;
    }

    /**
     * The same any-rule test as checkInServiceRules; a null rule list gives false.
     */
    private static boolean checkInRules(String memberId, MsCardTypeDef salseItem, String ruleIds) throws Exception {
        boolean flag = false;
        if (null == ruleIds) return flag;
        String[] ruleIdList = ruleIds.split("\\,");
        for (String id : ruleIdList) {
            if (excuteServicePromotionRule(memberId, salseItem, id)) {
                flag = true;
                break;
            }
        }
        return flag;
    }


    // 发券促销处理
    private static void sendTickets(List<ServiceSalesPromotion> servicePromotionList, PromotionSelectPojo promotion, GoodsPromotionDetail promotionDetail, List<MsCardTypeDef> salesServiceList) throws Exception {
        // Marks rule-matching rows as in the promotion and adds one relation carrying the number
        // of sends, which is dNum or 1. Then, for each chosen ticket class, it adds the quantity
        // to hand out to tickClassMap. Example: dNum 2 and a relation number 3 give sendNum 6.
        for (MsCardTypeDef salseItem : salesServiceList) {
            if (checkInRules(memberId, salseItem, promotion.getRuleId())) { // 适用范围
                salseItem.setInPromotion(true);
                putInproList(promotion, salseItem);
            }
        }

        if (null != servicePromotionList) {
            ServiceSalesPromotion servicePromotion = addServiceProRelation(promotionDetail.getPromotionId(), null, "0", promotion.isRepeatJoinFlag());

            int DbSendNum = null != promotion.getDNum() ? promotion.getDNum().intValue() : 1;
            servicePromotion.setDbSendNum(DbSendNum);

            servicePromotionList.add(servicePromotion);
        }

        // ticketClassId is filled by checkTicketPromotion; without it no class is counted.
        if (null == promotion.getTicketClassId()) return;
        int dNum = 1;
        if (null != promotion.getDNum()) {
            dNum = promotion.getDNum().intValue();
        }

        String[] classIds = promotion.getTicketClassId().split("\\,");
        Connection mySqlConn = null;
        try {
            mySqlConn = DataBaseHelper.getMysqlConn();
            for (String classId : classIds) {
                int sendNum = 1;
                GoodsTicketClassify ticketClassInfo = GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, classId);

                GoodsTicketRel relaCond = new GoodsTicketRel();
                relaCond.setPromotionId(promotion.getId());
                relaCond.setTicketType("S");
                relaCond.setTicketClassId(classId);
                List<GoodsTicketRel> relaList = GoodsTicketService.queryTicketRel(mySqlConn, relaCond);
                if (null != relaList && !relaList.isEmpty() && null != relaList.get(0).getNumber()) {
                    sendNum = dNum * relaList.get(0).getNumber().intValue();
                }

                if (null != ticketClassInfo) {
                    ticketClassInfo.setSendedNum(sendNum);
                    // A class already in the map has its sendedNum increased, so two promotions
                    // that give the same class add up. Otherwise the fetched class is stored.
                    GoodsTicketClassify gtc = tickClassMap.get(classId);
                    if (gtc != null)
                        gtc.setSendedNum(gtc.getSendedNum() + sendNum);
                    else
                        tickClassMap.put(classId, ticketClassInfo);
                }
            }

        } catch (SQLException e) {
        } catch (Exception e) {
        }
        // Reached after query failures as well, since those are caught above; the connection is
        // closed here in either case.
        try {
            DbUtils.close(mySqlConn);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // 将券转为促销商品行
    private static void dealTickets(List<ServiceSalesPromotion> servicePromotionList, List<GoodsSalesItemPojo> goodsSalesList, PromotionSelectPojo promotion, GoodsPromotionDetail promotionDetail, List<GoodsSalesItemPojo> goodsPromtionSales) throws Exception {
        // Turns each ticket id of the promotion into a goods row for the ticket's goods. The row
        // has quantity 1 and a deal price equal to the negated ticket money, or the sales price
        // when no money is set, and is marked as a promotion and shared. Returns at once without
        // ticket ids; query failures are logged.
        if (null == promotion.getTicketId()) return;

        String[] ticketIds = promotion.getTicketId().split("\\,");
        Connection mySqlConn = null;
        try {
            mySqlConn = DataBaseHelper.getMysqlConn();

            for (String ticketId : ticketIds) {

                GoodsTicket ticketInfo = GoodsTicketService.queryTicketInfoById(mySqlConn, ticketId);
                if (null != ticketInfo) {
                    GoodsDetailValue goodsDetail = getGoodsDetailInfo(ticketInfo.getGoodsId());
                    if (null != goodsDetail) {

                        GoodsSalesItemPojo tempItem = setPromotionGoodsValue(ticketInfo.getGoodsId(), goodsDetail);
                        tempItem.setSalesNumber(1);
                        if (null != ticketInfo.getMoney()) {
                            // Example: ticket money '500' gives dealPrice -500 and totalPrice
                            // -500.
                            tempItem.setDealPrice(-1 * Long.valueOf(ticketInfo.getMoney()));
                        } else {
                            tempItem.setDealPrice(tempItem.getSalesPrice());
                        }
                        tempItem.setTicketId(ticketId);
                        tempItem.setPromotionId(promotion.getId());
                        tempItem.setTotalPrice(tempItem.getDealPrice() * tempItem.getSalesNumber());
                        tempItem.setIspromotion("1");
                        tempItem.setPromotionShare(P_SHARE_FLAG);

                        goodsPromtionSales.add(tempItem);

                        if (null == promotion.getGoodsInproList()) {
                            promotion.setGoodsInproList(new ArrayList<>());
                        }
                        promotion.getGoodsInproList().add(tempItem.getGoodsId());
                    }
                }
            }

        } catch (SQLException e) {
            LOG.error(e);
        } catch (Exception e) {
            LOG.error(e);
        } finally {
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }

        }
    }

    // 赠品处理：按指定服务项目或按规则赠送
    private static String dealGifts(PromotionSelectPojo promotion, GoodsPromotionDetail promotionDetail, List<MsCardTypeDef> goodsPromotionSales, Long dNum, String ruleGiftServiceMapJStr) throws Exception {

        // Adds gift rows. With a goods list in the detail, each listed service is loaded, priced
        // at its promotion price and given its quantity (times dNum when doubling), and that value
        // is passed to setGoodsItemPromotionShareMoney to set the gift row's price. With rules
        // instead, the rows picked in the gift dialog for this promotion are added as they are. An
        // unknown or expired service stops the method with an error result.
        boolean doubleFlag = getDoubleFlag(promotionDetail);
        if (null != promotionDetail.getGoodsId()) {
            String[] tempIds = promotionDetail.getGoodsId().split("\\,");
            // GoodsId, Number and PromotionPrice are parallel lists. Each listed id needs a number
            // and a price at its position, or the parsing below throws.
            String[] amount = promotionDetail.getNumber().split("\\,");
            String[] promotionPrice = promotionDetail.getPromotionPrice().split("\\,");
            Map<String, String> serviceAmounts = getServiceAmount(tempIds, amount);
            Map<String, String> servicePromotionPrices = getServicePromotionPrice(tempIds, promotionPrice);
            for (String serviceId : tempIds) {
                MsCardTypeDef serviceDetail = getServiceInfo(serviceId);

                if (null == serviceDetail) {
                    return JSON.toJSONString(JsonResultFactory.error("找不到服务信息！"));
                } else {
                    if (null != serviceDetail.getExpireDate() && serviceDetail.getExpireDate().before(Global.getCurrentDateTime())) {
                        return JSON.toJSONString(JsonResultFactory.error(serviceDetail.getId()
                                + "(" + serviceDetail.getCardName()
                                + ")\n不能赠送,售卡结束时间："
                                + new SimpleDateFormat("yyyy-MM-dd")
                                .format(serviceDetail.getExpireDate())));
                    }
                    serviceDetail.setTransactionPrice(Long.valueOf(servicePromotionPrices.get(serviceId)));
                    if (doubleFlag && null != dNum) {
                        // Example: quantity 2 with dNum 3 gives 6 cards.
                        Long num = (Long.valueOf(serviceAmounts.get(serviceId)) * dNum);
                        serviceDetail.setCardNumber(num.intValue());
                    } else {
                        serviceDetail.setCardNumber(Integer.valueOf(serviceAmounts.get(serviceId)));
                    }

                    serviceDetail.setIspromotion("1");
                    if (null == promotion.getGoodsInproList()) {
                        promotion.setGoodsInproList(new ArrayList<>());
                    }
                    promotion.getGoodsInproList().add(serviceDetail.getId());

                    // Example: promotion price 3000 for 2 cards gives 6000. The helper receives
                    // it, spreads -6000, which is negative, so nothing is spread, and returns
                    // -6000. The row's price then becomes -(-6000 / 2 / 100 * 100) = 3000.
                    Long shareMoney = serviceDetail.getTransactionPrice() * serviceDetail.getCardNumber();

                    // The whole goodsPromotionSales list serves both as candidates and as the list
                    // to update. The gift row is not in it yet, and earlier rows with a price of 0
                    // or less are not candidates.
                    Long calShareMoney = setGoodsItemPromotionShareMoney(promotion, goodsPromotionSales, shareMoney, goodsPromotionSales);
                    // Integer division, then truncation toward zero to a multiple of 100; example:
                    // -3350 for 1 card gives -3300.
                    Long shareTransactionPrice = calShareMoney / serviceDetail.getCardNumber() / 100 * 100;
                    serviceDetail.setTransactionPrice(shareTransactionPrice * -1L);
                    goodsPromotionSales.add(serviceDetail);
                }
            }
        } else if (null != promotionDetail.getRulesId() && null != ruleGiftServiceMapJStr && null != ruleGiftServiceMapJStr) {
            Map<String, List<JSONObject>> ruleGiftGoodsMap = JSON.parseObject(ruleGiftServiceMapJStr, Map.class);
            if (!ruleGiftGoodsMap.isEmpty()) {
                List<JSONObject> ruleGiftGoodsList = ruleGiftGoodsMap.get(promotion.getId());
                if (null != ruleGiftGoodsList && !ruleGiftGoodsList.isEmpty()) {
                    for (JSONObject item : ruleGiftGoodsList) {
                        MsCardTypeDef serviceItem = JSON.toJavaObject(item, MsCardTypeDef.class);
                        if (serviceItem.getCardNumber() == 0) continue;

                        if (null != serviceItem.getExpireDate() && serviceItem.getExpireDate().before(Global.getCurrentDateTime())) {
                            return JSON.toJSONString(JsonResultFactory.error(serviceItem.getId()
                                    + "(" + serviceItem.getCardName()
                                    + ")\n不能赠送,售卡结束时间为："
                                    + new SimpleDateFormat("yyyy-MM-dd")
                                    .format(serviceItem.getExpireDate())));
                        }

                        serviceItem.setIspromotion("1");
                        goodsPromotionSales.add(serviceItem);

                        if (null == promotion.getGoodsInproList()) {
                            promotion.setGoodsInproList(new ArrayList<>());
                        }
                        promotion.getGoodsInproList().add(serviceItem.getId());
                    }
                }
            }
        }
        return JSON.toJSONString(JsonResultFactory.success("赠品促销成功"));
    }

    /**
     * 对某中商品进行促销分摊，最后一个项目的分摊金额使用总金额减去之前所有商品已分摊
     *
     * @param promotion 当前促销
     * @param goodsSalesList 参与本次促销的商品列表
     * @param totalShareMoney 传入分摊的总金额
     * @param goodsPromtionSales 整个交易所有商品
     * @return 实际分摊金额
     */
    private static Long setGoodsItemPromotionShareMoney(PromotionSelectPojo promotion, List<MsCardTypeDef> goodsSalesList, Long totalShareMoney, List<MsCardTypeDef> goodsPromtionSales) throws Exception {

        // Spreads the negated input over the rows the promotion covers that still have a positive
        // transaction price, capped at what they can still take: price × count minus share already
        // recorded. Rows with the least room go first. Each row except the last gets its
        // proportional part rounded down to a multiple of 100, and the last takes the remainder.
        // Shares add up in sharePromMoney. Returns the amount spread, or the negated input when
        // that is negative.
        Long realPromtionMoney = -1 * totalShareMoney;
        List<MsCardTypeDef> relaGoodsList = new ArrayList<>();

        Long promInAllMoney = 0L; //最高能折扣多少

        for (MsCardTypeDef salesItem : goodsSalesList) {
            if (null != promotion.getGoodsId()) {
                if (PromotionUtils.isContains(promotion.getGoodsId(), salesItem.getId()) && salesItem.getTransactionPrice() > 0L) {
                    relaGoodsList.add(salesItem);
                }

            } else if (null != promotion.getRuleId()) {
                if (checkInRules(memberId, salesItem, promotion.getRuleId()) && salesItem.getTransactionPrice() > 0L) {
                    relaGoodsList.add(salesItem);
                }
            }
        }

        LOG.error("hqz 折扣分摊前置 暂时保留方便定位 服务可用于分摊立减折扣的卡 relaGoodsList:" + JSON.toJSONString(relaGoodsList));
        LOG.error("hqz 折扣分摊前置 暂时保留方便定位 服务立减的折扣金额 realPromtionMoney:" + JSON.toJSONString(realPromtionMoney));

        for (MsCardTypeDef salseItem : relaGoodsList) {//计算能分摊折扣的总额 已分摊了多少
            // A row's room is transaction price times count, minus the share it already received
            // from earlier promotions.
            Long sharePromMoney = CommonUtils.isNullLong(salseItem.getSharePromMoney());
            Long canShareMoney = (salseItem.getTransactionPrice() * salseItem.getCardNumber()) - sharePromMoney;
            promInAllMoney = promInAllMoney + canShareMoney;
        }

        if (promInAllMoney < realPromtionMoney) {//折扣金额大于可用于折扣的总额，折扣金额按可用于折扣的总额计算
            realPromtionMoney = promInAllMoney;
        }

        Long calShareMoney = 0L;
        // A negative amount to spread is returned as it is, and the distribution below is skipped.
        if (realPromtionMoney < 0L) {
            calShareMoney = realPromtionMoney;
        }

        // Distribution needs candidate rows, a positive amount and positive room; otherwise the
        // result is 0 or the negative amount set above.
        if (null != relaGoodsList && !relaGoodsList.isEmpty() && realPromtionMoney > 0 && promInAllMoney > 0) {

            //可分摊金额小的先分摊
            relaGoodsList.sort((o1, o2) -> {
                Long sharePromMone1 = CommonUtils.isNullLong(o1.getSharePromMoney());
                Long canShareMoney1 = (o1.getTransactionPrice() * o1.getCardNumber()) - sharePromMone1;
                Long sharePromMone2 = CommonUtils.isNullLong(o2.getSharePromMoney());
                Long canShareMoney2 = (o2.getTransactionPrice() * o2.getCardNumber()) - sharePromMone2;
                return (int) (canShareMoney1 - canShareMoney2);
            });

            BigDecimal goodsDetailShareMoney = BigDecimal.ZERO;

            for (int i = 0; i < relaGoodsList.size(); i++) {
                MsCardTypeDef pojo = relaGoodsList.get(i);

                Long shareMoney = null;

                BigDecimal rate = null;
                //最后一个项目
                if (i == (relaGoodsList.size() - 1)) {
                    // The last row takes the remainder, so the parts add up exactly to
                    // realPromtionMoney. Example: spreading 1000 over rooms 3000 and 7000 gives
                    // the first row 300, which is already a multiple of 100, and the last row 1000
                    // - 300 = 700.
                    shareMoney = realPromtionMoney - calShareMoney;
                } else {
                    Long oldSharePromMoney = CommonUtils.isNullLong(pojo.getSharePromMoney());
                    rate = (new BigDecimal((pojo.getTransactionPrice() * pojo.getCardNumber())
                            - oldSharePromMoney)).divide(new BigDecimal((promInAllMoney)), 10, RoundingMode.HALF_UP);
                    goodsDetailShareMoney = (new BigDecimal(realPromtionMoney)).multiply(rate);
                    // 每个商品单独存在分摊比例
                    goodsDetailShareMoney = goodsDetailShareMoney.divide(new BigDecimal(Global.getMoneyScale()), 2, RoundingMode.HALF_DOWN);

                    // The share is divided by Global.getMoneyScale() to two decimals and
                    // multiplied back, so precision finer than that step is lost before the
                    // rounding to 100.
                    shareMoney = goodsDetailShareMoney.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
                    // 按 100 取整
                    shareMoney = (shareMoney / 100) * 100;
                }

                // SharePromMoney 属性是全局的，如果某货品在多个促销方案中被分摊则累加其属性值
                calShareMoney = calShareMoney + shareMoney;
                if (null != pojo.getSharePromMoney()) {
                    Long addShareMoney = shareMoney + pojo.getSharePromMoney();
                    pojo.setSharePromMoney(addShareMoney);
                } else {
                    pojo.setSharePromMoney(shareMoney);
                }

                // Copies the accumulated share to every entry with the same id, which includes
                // rows split off from the same service.
                for (MsCardTypeDef goodsSalesItemPojo : goodsSalesList) {
                    if (goodsSalesItemPojo.getId().equals(pojo.getId())) {
                        goodsSalesItemPojo.setSharePromMoney(pojo.getSharePromMoney());
                    }
                }
            }

        }


        return calShareMoney;
    }

    /**
     * Builds a goods row from the goods detail's codes, names, unit, prices and promotion-match
     * fields; quantity and deal price are left for the caller.
     */
    private static GoodsSalesItemPojo setPromotionGoodsValue(String goodsId, GoodsDetailValue goodsDetailInfo) {
        GoodsSalesItemPojo tempItem = new GoodsSalesItemPojo();
        tempItem.setGoodsId(goodsId);
        tempItem.setGoodsCode(goodsDetailInfo.getCode());
        tempItem.setBarCode(goodsDetailInfo.getBarCode());
        tempItem.setGoodsName(goodsDetailInfo.getName());
        tempItem.setModalId(goodsDetailInfo.getModalId());
        tempItem.setUnit(goodsDetailInfo.getUnit());
        tempItem.setSalesPrice(goodsDetailInfo.getSalesPrice());
        tempItem.setMemberPrice(goodsDetailInfo.getMemberPrice());

        tempItem.setPrmDisType(goodsDetailInfo.getPrmDisType());
        tempItem.setPrmGoodsBarcode(goodsDetailInfo.getPrmGoodsBarcode());
        tempItem.setPrmGoodsCode(goodsDetailInfo.getPrmGoodsCode());
        tempItem.setPrmGoodsKindCode(goodsDetailInfo.getPrmGoodsKindCode());
        tempItem.setPrmGoodsBrandCode(goodsDetailInfo.getPrmGoodsBrandCode());
        return tempItem;
    }


    /**
     * Pairs ids with quantities by position. An id beyond the end of the quantity list gets no
     * entry, and extra quantities are ignored. Example: 'a,b' with '1' maps only a to 1.
     */
    private static Map<String, String> getServiceAmount(String[] ruleIdArray, String[] numberArray) {

        Map<String, String> serviceAmounts = new HashMap<>();
        if (numberArray.length <= 0) {
            return serviceAmounts;
        }
        for (int i = 0; i < ruleIdArray.length; i++) {
            for (int j = 0; j < numberArray.length; j++) {
                if (i == j) {
                    serviceAmounts.put(ruleIdArray[i], numberArray[j]);
                    break;
                }
            }
        }
        return serviceAmounts;
    }

    /**
     * The same positional pairing for prices. Example: ids 'a,b,c' with prices '100,200' map a to
     * 100 and b to 200, and leave c out.
     */
    private static Map<String, String> getServicePromotionPrice(String[] tempIds, String[] promotionPrice) {
        Map<String, String> servicePromotionPrices = new HashMap<String, String>();
        if (promotionPrice.length > 0) {
            for (int i = 0; i < tempIds.length; i++) {
                for (int j = 0; j < promotionPrice.length; j++) {
                    if (i == j) {
                        servicePromotionPrices.put(tempIds[i], promotionPrice[j]);
                    }
                }
            }
        }
        return servicePromotionPrices;
    }

    /**
     * 根据服务项目ID查询一项服务项目
     *
     * @param serviceId
     * @return
     */
    public static MsCardTypeDef getServiceInfo(String serviceId) throws SQLException {

        // Loads one service definition by id with the 'MsCardTypeDef.queryById' statement over a
        // fresh MySQL connection. Any failure is logged and gives null, the same result as an
        // unknown id.
        Connection mysqlConn = null;
        MsCardTypeDef msCardTypeInfo = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            msCardTypeInfo = DataBaseHelper.queryOne(mysqlConn, MsCardTypeDef.class, "MsCardTypeDef.queryById", new Object[]{serviceId});
            return msCardTypeInfo;
        } catch (Exception e) {
            LOG.error("查询失败：", e);
            return null;
        } finally {
            try {
                DbUtils.close(mysqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * Applies a rate discount to one row. The stored discount times 100 is the percentage kept.
     * With doubling and a known dNum, each extra earning lowers it by pointRatio times 100, but
     * not below maxDiscount times 100. The new price is used only when it is lower, after which
     * the row is marked shared and in promotion and its automatic discount is cleared.
     */
    private static void setDistcount(GoodsPromotionDetail promotionDetail, List<MsCardTypeDef> goodsPromtionSales, MsCardTypeDef salseItem, PromotionSelectPojo promotion) {

        Long dNum = promotion.getDNum();

        //discount
        Float discount = promotionDetail.getDiscount() * 100;
        // 倍增时按参与次数递减折扣，且不低于最大折扣
        if (null != dNum
                && getDoubleFlag(promotionDetail)
        ) {
            // Example: discount 0.9, pointRatio 0.05, dNum 3 and maxDiscount 0.8 give 90 - 2×5 =
            // 80, so a price of 10000 becomes 8000.
            Double increase = promotionDetail.getPointRatio();
            Long increaseValue = (long) (increase * 100);
            discount = discount - ((dNum - 1) * increaseValue);
            if (null != promotionDetail.getMaxDiscount()) {
                Float maxDis = promotionDetail.getMaxDiscount() * 100;
                if (maxDis > discount) {
                    discount = maxDis;
                }
            }
        }

        // The product is truncated to a long before the division by 100, so fractions drop.
        // Example: 9999 at 85 gives 849915 / 100 = 8499.
        long price = (long) ((salseItem.getPrice() * discount)) / 100;

        // A row whose transaction price is null takes the discounted price.
        if (null != salseItem.getTransactionPrice() && salseItem.getTransactionPrice() <= price) {//折扣价和之前的价格对比
            return;
        }

        salseItem.setTransactionPrice(price);
        salseItem.setPromotionShare(P_SHARE_FLAG);
        salseItem.setInPromotion(true);

        salseItem.setAutoDiscount(false);

        // 先清除已设置自动优惠
        salseItem.setAutoDisPromId(null);

        setServiceItems(goodsPromtionSales, salseItem);
    }

    // 功能含 2 时为 normalPriceFlag
    private static boolean getNormalPriceFlag(GoodsPromotionDetail promotionDetail) {
        boolean normalPriceFlag = false;
        if (null != promotionDetail && null != promotionDetail.getFunctions() && promotionDetail.getFunctions().contains("2")) {
            normalPriceFlag = true;
        }
        return normalPriceFlag;
    }

    /**
     * Finds the first service that meets a threshold on its own according to isFlag. That service
     * is recorded and, unless the promotion is repeatable without function 2, consumed and removed
     * by index. Returns whether such a service was found.
     */
    private static boolean isDealFlag(List<PromotionSelectPojo> promtionList, List<MsCardTypeDef> selectServiceList, PromotionSelectPojo proItem) throws Exception {
        boolean flag = false;
        for (int i = 0; i < selectServiceList.size(); i++) {
            // The goodsId match is a substring test on the comma list.
            if (null != proItem.getGoodsId() && proItem.getGoodsId().contains(selectServiceList.get(i).getId())
            ) {
                if (isFlag(proItem, selectServiceList.get(i))) {
                    flag = true;
                    setServicePromotionRela(proItem, selectServiceList.get(i));
                    if (!proItem.isRepeatJoinFlag() || (proItem.isRepeatJoinFlag() && proItem.isNormalPriceFlag())) {
                        dealRepeatedPromtion(promtionList, selectServiceList.get(i));
                        // The loop ends right after the removal, so the shifted indexes are never
                        // read.
                        selectServiceList.remove(i);
                    }
                    break;
                }
            } else if (null != proItem.getRuleId() && (checkInServiceRules(memberId, selectServiceList.get(i), proItem.getRuleId()))
            ) {
                if (isFlag(proItem, selectServiceList.get(i))) {
                    flag = true;
                    setServicePromotionRela(proItem, selectServiceList.get(i));
                    if (!proItem.isRepeatJoinFlag() || (proItem.isRepeatJoinFlag() && proItem.isNormalPriceFlag())) {
                        dealRepeatedPromtion(promtionList, selectServiceList.get(i));
                        selectServiceList.remove(i);
                    }
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Type 11 needs a single service's list price times count to reach the promotion price: 3000 ×
     * 4 = 12000 meets 10000. Type 12 needs its count to reach number. Other types give false.
     */
    private static boolean isFlag(PromotionSelectPojo proItem, MsCardTypeDef salseItem) throws SQLException {
        boolean flag = false;
        if ("11".equals(proItem.getPromotionType())) {
            GoodsPromotionDetail promotionDetail = getPromotionDetail(proItem.getId());
            boolean normalPriceFlag = getNormalPriceFlag(promotionDetail);
            if (normalPriceFlag) {
                if ((salseItem.getPrice() * Long.valueOf(salseItem.getCardNumber())) >= proItem.getPrice()) {
                    flag = true;
                    return flag;
                }
            } else {
                if ((salseItem.getPrice() * Long.valueOf(salseItem.getCardNumber())) >= proItem.getPrice()) {
                    flag = true;
                    return flag;
                }
            }
        }
        if ("12".equals(proItem.getPromotionType())) {
            if (salseItem.getCardNumber() >= Integer.parseInt(proItem.getNumber())) {
                flag = true;
                return flag;
            }
        }
        return flag;
    }


    // 当前始终返回 false
    private static boolean isRepeatedFlag(PromotionSelectPojo chooseitem, PromotionSelectPojo item, MsCardTypeDef serviceItem) {
        boolean flag = false;
        return flag;
    }

    /**
     * Applies a bundle (type 15) price, extraMoney. With a goods list, the smallest count among
     * the listed rows is the number of bundles: each listed row keeps that count, the excess is
     * split off at full price, and each row's price becomes its share of extraMoney in proportion
     * to its price. With rules, rows are sorted by price, as many whole bundles as the counts
     * allow are formed, surplus cards are split off, and extraMoney times the bundle count is
     * spread over the cards used.
     */
    private static void dealPackagePrice(List<ServiceSalesPromotion> servicePromotionList
            , List<MsCardTypeDef> salesServiceList
            , PromotionSelectPojo promotion
            , GoodsPromotionDetail promotionDetail
            , List<MsCardTypeDef> goodsPromotionSales)
            throws SQLException, IllegalAccessException, InvocationTargetException {
        //指定服务项目的搭售但没有服务项目
        if (null != promotion.getGoodsId() && salesServiceList.isEmpty()) return;

        Long extraMoney = promotionDetail.getExtraMoney();
        LOG.error("hqz 折扣分摊前置 暂时保留方便定位 促销详情promotionDetail:" + JSON.toJSONString(promotionDetail));
        // No bundle price means nothing to apply, and no relation is added.
        if (null == extraMoney) return;

        List<MsCardTypeDef> serviceList = new ArrayList<>();
        for (MsCardTypeDef salesItem : salesServiceList) {
            if (null != promotion.getGoodsId() && promotion.getGoodsId().contains(salesItem.getId())) {
                serviceList.add(salesItem);
            }
        }

        // 规则ID - 满足该规则的服务集合
        Map<String, List<MsCardTypeDef>> ruleSalesServiceCardMap = new HashMap<>();
        if (null != promotion.getRuleId()) {
            String[] ruleIds = promotion.getRuleId().split("\\,");
            for (String ruleId : ruleIds) {
                List<MsCardTypeDef> rGoodsList = new ArrayList<>();
                for (MsCardTypeDef salesItem : salesServiceList) {
                    if (excuteServicePromotionRule(memberId, salesItem, ruleId)) {
                        rGoodsList.add(salesItem);
                    }
                }
                ruleSalesServiceCardMap.put(ruleId, rGoodsList);
            }
        }

        //count total price
        long dealAllMoney = 0l;
        //包含商品促销项目
        if (null != promotion.getGoodsId()) {
            //取出最小服务数
            int tempNum = serviceList.isEmpty() ? 0 : serviceList.get(0).getCardNumber();
            // Example: rows a×3 and b×1 give tempNum 1.
            for (MsCardTypeDef salesItem : serviceList) {
                if (tempNum >= salesItem.getCardNumber()) {
                    tempNum = salesItem.getCardNumber();
                }
            }

            //计算此参与服务商品所有同类的总成交价之和
            for (MsCardTypeDef salesItem : serviceList) {
                dealAllMoney += salesItem.getTransactionPrice() * tempNum;
            }

            for (MsCardTypeDef salesItem : serviceList) {
                MsCardTypeDef splitItem = null;
                // Example: a×3 with tempNum 1 splits off a×2 at full list price through
                // setSplitItem.
                if (salesItem.getCardNumber() - tempNum > 0) {
                    splitItem = setSplitItem(salesItem);
                    splitItem.setCardNumber(salesItem.getCardNumber() - tempNum);
                }
                // tempNum cancels out, leaving a per-card price. Example: extraMoney 12000 with a
                // at 10000 and b at 5000 gives dealAllMoney 15000 for tempNum 1, so a becomes 8000
                // and b 4000. With tempNum 2 the totals double and the prices stay the same.
                salesItem.setTransactionPrice(salesItem.getTransactionPrice() * tempNum * extraMoney / dealAllMoney);
                salesItem.setCardNumber(tempNum);
                salesItem.setPromotionShare(P_SHARE_FLAG);
                salesItem.setInPromotion(true);
                putInproList(promotion, salesItem);
                setServiceItems(goodsPromotionSales, salesItem);

                if (null != splitItem) {
                    goodsPromotionSales.add(splitItem);
                }
            }
        } else if (null != promotion.getRuleId()) { //规则

            String[] ruleIdArray = promotion.getRuleId().split("\\,");
            for (String id : ruleIdArray) {

                // 按价格升序
                Collections.sort(ruleSalesServiceCardMap.get(id), new Comparator<MsCardTypeDef>() {
                    @Override
                    public int compare(MsCardTypeDef p1, MsCardTypeDef p2) {
                        return p1.getPrice().compareTo(p2.getPrice());
                    }
                });
            }

            String[] numberArray = promotion.getNumber().split("\\,");
            int serviceCardSalesTotalNumber;
            if (ruleIdArray.length == 1) {
                //服务
                int ruleByNum = Integer.valueOf(numberArray[0]);
                // From here salesServiceList refers to the price-sorted rows of the single rule.
                salesServiceList = ruleSalesServiceCardMap.get(ruleIdArray[0]);
                serviceCardSalesTotalNumber = 0;
                for (MsCardTypeDef salesItem : salesServiceList) {
                    serviceCardSalesTotalNumber = serviceCardSalesTotalNumber + salesItem.getCardNumber();
                }

                // Example: 5 matching cards with rule quantity 2 give 2 bundles and 1 surplus
                // card.
                int dNum = serviceCardSalesTotalNumber / ruleByNum;//可参与组合的组数

                MsCardTypeDef splitItem = null;
                int salesCardNumber = 0;
                List<MsCardTypeDef> ruleGoodsList = new ArrayList<>();

                for (MsCardTypeDef item : salesServiceList) {
                    salesCardNumber += item.getCardNumber();
                    // The cheapest rows fill the bundles first. The row that crosses the limit
                    // keeps only the cards that fit, and the rest is copied into splitItem. Rows
                    // lying wholly beyond the limit are skipped and keep their prices.
                    if (salesCardNumber <= dNum * ruleByNum) {
                        dealAllMoney += item.getTransactionPrice() * item.getCardNumber();
                        ruleGoodsList.add(item);
                    } else {

                        int splitNum = (salesCardNumber - dNum * ruleByNum);
                        if (item.getCardNumber() > splitNum) {
                            splitItem = new MsCardTypeDef();
                            BeanUtils.copyProperties(splitItem, item);
                            splitItem.setCardNumber(splitNum);
                        } else if (item.getCardNumber() <= splitNum) {
                            continue;
                        }
                        dealAllMoney += item.getTransactionPrice() * (item.getCardNumber() - splitNum);
                        item.setCardNumber((item.getCardNumber() - splitNum));

                        ruleGoodsList.add(item);
                    }
                }
                if (ruleGoodsList.size() > 1) {
                    Collections.sort(ruleGoodsList, new Comparator<MsCardTypeDef>() {
                        @Override
                        public int compare(MsCardTypeDef o1, MsCardTypeDef o2) {
                            return o1.getTransactionPrice().compareTo(o2.getTransactionPrice());
                        }
                    });
                }

                // allExtraMoney is the price of all bundles together; the last row takes what the
                // earlier rounded shares leave.
                long allExtraMoney = extraMoney * dNum;
                int index = 1;
                long tPriceTotal = 0L;

                for (MsCardTypeDef dealItem : ruleGoodsList) {

                    //成交价等于成交价乘以促销金额除以总成交价 默认平摊
                    long transactionPrice = 0;
                    // When every used card has a price of 0, one bundle price is split evenly by
                    // the rule quantity.
                    if (0 == dealAllMoney) {
                        transactionPrice = extraMoney / ruleByNum;
                    } else {
                        // Example: 2 bundles at 8000, rows 6000×2 and 10000×2, dealAllMoney 32000.
                        // The first row gets 6000×8000×2/32000 = 3000, and the last gets (16000 -
                        // 3000×2)/2 = 5000.
                        transactionPrice = dealItem.getTransactionPrice() * extraMoney * dNum / dealAllMoney;
                        BigDecimal tPrice = new BigDecimal(transactionPrice);
                        tPrice = tPrice.divide(new BigDecimal(100), 0, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));
                        transactionPrice = tPrice.longValue();
                        if (index == ruleGoodsList.size()) {
                            transactionPrice = (allExtraMoney - tPriceTotal) / dealItem.getCardNumber();
                        }
                        tPriceTotal += transactionPrice * dealItem.getCardNumber();
                    }

                    LOG.error("hqz 折扣分摊前置 暂时保留方便定位 参与服务促销的次数dNum:" + JSON.toJSONString(dNum));
                    LOG.error("hqz 折扣分摊前置 暂时保留方便定位 所有参与该组合价服务卡总成交价dealAllMoney:" + JSON.toJSONString(dealAllMoney));

                    dealItem.setTransactionPrice(transactionPrice);
                    dealItem.setInPromotion(true);
                    putInproList(promotion, dealItem);
                    setServiceItems(goodsPromotionSales, dealItem);
                    index++;
                }
                if (null != splitItem) {
                    goodsPromotionSales.add(splitItem);
                }

            } else if (ruleIdArray.length > 1) {

                // ruleNumberMap ：规则对应数量
                List<MsCardTypeDef> ruleGoodsList = new ArrayList<>();
                // dNum starts at 100 and ends as the smallest number of bundles any rule supports.
                // Example: r1 needs 2 and has 5 cards (2 bundles) and r2 needs 1 and has 1 card (1
                // bundle), so dNum is 1.
                int dNum = 100;
                Map<String, String> ruleNumberMap = getServiceAmount(ruleIdArray, numberArray);
                Map<String, Integer> ruleNums = new HashMap<>();
                Long salesCardTotalNumber = 0L;
                for (String ruleId : ruleIdArray) {
                    int ruleNum = 0;
                    for (MsCardTypeDef goodsItem : ruleSalesServiceCardMap.get(ruleId)) {
                        ruleNum += goodsItem.getCardNumber();
                    }
                    ruleNums.put(ruleId, ruleNum);

                    int num = ruleNum / Integer.valueOf(ruleNumberMap.get(ruleId));
                    if (num <= dNum) {
                        dNum = num;
                    }
                    salesCardTotalNumber = salesCardTotalNumber + dNum * Integer.valueOf(ruleNumberMap.get(ruleId));
                }
                //按最少可组合的组数计算每个规则参与的服务数量，超出部分拆分
                for (String id : ruleIdArray) {
                    MsCardTypeDef splitItem = null;
                    int fulNum = 0;
                    int maxNum = dNum * Integer.valueOf(ruleNumberMap.get(id));
                    for (MsCardTypeDef goodsItem : ruleSalesServiceCardMap.get(id)) {
                        // The rule id is stored on the row so that the zero-price fallback below
                        // can find the rule's quantity.
                        goodsItem.setRuleId(id);
                        fulNum += goodsItem.getCardNumber();

                        if (fulNum == maxNum) {
                            dealAllMoney += goodsItem.getTransactionPrice() * goodsItem.getCardNumber();
                            ruleGoodsList.add(goodsItem);
                            break;
                        } else if (fulNum < maxNum) {
                            dealAllMoney += goodsItem.getTransactionPrice() * goodsItem.getCardNumber();
                            ruleGoodsList.add(goodsItem);
                        } else {
                            int splitNum = (fulNum - maxNum);
                            if (goodsItem.getCardNumber() > splitNum) {
                                splitItem = new MsCardTypeDef();
                                BeanUtils.copyProperties(splitItem, goodsItem);
                                splitItem.setCardNumber(splitNum);
                            } else if (goodsItem.getCardNumber() <= splitNum) {
                                continue;
                            }
                            dealAllMoney += goodsItem.getTransactionPrice() * (goodsItem.getCardNumber() - splitNum);
                            goodsItem.setCardNumber((goodsItem.getCardNumber() - splitNum));
                            ruleGoodsList.add(goodsItem);
                        }
                    }

                    if (null != splitItem) {
                        goodsPromotionSales.add(splitItem);
                    }
                }

                for (MsCardTypeDef dealItem : ruleGoodsList) {
                    //成交价等于成交价乘以促销金额除以总成交价 默认平摊
                    long transactionPrice = 0;
                    if (0 == dealAllMoney) {
                        transactionPrice = extraMoney / Integer.valueOf(ruleNumberMap.get(dealItem.getRuleId()));
                    } else {
                        // Unlike the single-rule case, shares here are not rounded to 100, and no
                        // remainder goes to a last row.
                        transactionPrice = dealItem.getTransactionPrice() * extraMoney * dNum / dealAllMoney;
                    }
                    dealItem.setTransactionPrice(transactionPrice);
                    dealItem.setInPromotion(true);
                    putInproList(promotion, dealItem);
                    setServiceItems(goodsPromotionSales, dealItem);
                }
            }
        }

        if (null != servicePromotionList) {
            ServiceSalesPromotion servicePromotion = addServiceProRelation(promotionDetail.getPromotionId(), null, null, promotion.isRepeatJoinFlag());
            servicePromotionList.add(servicePromotion);
        }
    }

    /**
     * Builds a new row at full list price for cards left outside a bundle. It copies identity and
     * money fields; counts, promotion flags and share money are not copied.
     */
    private static MsCardTypeDef setSplitItem(MsCardTypeDef salseItem) {
        MsCardTypeDef splitItem = new MsCardTypeDef();
        splitItem.setId(salseItem.getId());
        splitItem.setCardName(salseItem.getCardName());
        splitItem.setCardTypeNo(salseItem.getCardTypeNo());
        splitItem.setPrice(salseItem.getPrice());//原价
        splitItem.setTransactionPrice(salseItem.getPrice());//成交价
        splitItem.setCardPayType(salseItem.getCardPayType());//支付类别1制卡费，2次卡，3疗程卡
        splitItem.setIsrefund(salseItem.getIsrefund());//是否可退

        splitItem.setAmount(salseItem.getAmount());//售卡总金额 线下线上付款金额
        splitItem.setGiftAmount(salseItem.getGiftAmount());//售卡赠送金额
        splitItem.setGiftCardNo(salseItem.getGiftCardNo());//赠送卡号
        return splitItem;
    }

    // 从销售列表和促销关系列表中移除同一商品
    private static void removeSameGoods(List<GoodsSalesItemPojo> goodsPromtionSales, List<GoodsPromotionRelationPojo> goodsPromotionList, GoodsSalesItemPojo salseItem) {

        // Removes every entry with the row's goodsId from both lists; null or empty lists are
        // skipped.
        if (null != goodsPromtionSales && !goodsPromtionSales.isEmpty()) {
            Iterator<GoodsSalesItemPojo> it = goodsPromtionSales.iterator();
            while (it.hasNext()) {
                GoodsSalesItemPojo item = it.next();
                if (salseItem.getGoodsId().equals(item.getGoodsId())) {
                    it.remove();
                }
            }
        }

        if (null != goodsPromotionList && !goodsPromotionList.isEmpty()) {
            Iterator<GoodsPromotionRelationPojo> rela = goodsPromotionList.iterator();
            while (rela.hasNext()) {
                GoodsPromotionRelationPojo relaItem = rela.next();
                if (salseItem.getGoodsId().equals(relaItem.getGoodsId())) {
                    rela.remove();
                }
            }
        }
    }

    /**
     * 查询会员参与该促销的销售记录
     *
     * @param memberId
     * @param promotionId
     * @return
     */
    private static List<ServiceSalesPromotion> querySalesPromotionList(String memberId, String promotionId) throws SQLException {
        // Loads a member's relation records for one promotion with 'serviceSalesPromotion.query'.
        // A query failure is logged, a rollback is attempted and an empty list is returned, so the
        // limit check then lets the promotion through.
        Connection mySqlConn = null;

        List<ServiceSalesPromotion> serviceSalesPromotionList = new ArrayList<>();
        try {
            mySqlConn = DataBaseHelper.getMysqlConn();
            List<ServiceSalesPromotion> list = DataBaseHelper.queryAll(mySqlConn, ServiceSalesPromotion.class, "serviceSalesPromotion.query", new Object[]{memberId, promotionId});
            serviceSalesPromotionList.addAll(list);
        } catch (SQLException e) {
            LOG.error("会员参与该促销活动次数查询失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } finally {
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return serviceSalesPromotionList;
    }

    /**
     * Returns the active service definitions that satisfy one rule, each with cardNumber set to 0
     * for the gift dialog. Definitions are loaded into the static serviceDefList on first use and
     * reused after that. The rule script receives each definition's id, type number and name, plus
     * the '_AllServices' marker. Failures are logged, and whatever matched so far is returned.
     */
    public static List<MsCardTypeDef> getPromotionDetailServices(String ruleId) {

        List<MsCardTypeDef> matchServiceDefList = new ArrayList<>();
        Connection mySqlconn = null;

        try {
            // 失效的服务项目取不到
            if (serviceDefList == null || serviceDefList.size() == 0 || serviceDefList.isEmpty()) {
                mySqlconn = DataBaseHelper.getMysqlConn();
                String sql = "select * from ms_card_type_def where eff_date<now() and expire_date>now() and status='1' and del_flag='0'";
                serviceDefList = DataBaseHelper.queryAllbySql(mySqlconn, MsCardTypeDef.class, sql, null);
            }
            Map<String, Object> InParamMap = new HashMap<>();
            for (MsCardTypeDef tmpCardTypeDef : serviceDefList) {
                InParamMap.clear();
                InParamMap.put("serviceCode", tmpCardTypeDef.getId());
                InParamMap.put("serviceType", tmpCardTypeDef.getCardTypeNo());
                InParamMap.put("serviceName", tmpCardTypeDef.getCardName());
                InParamMap.put("_AllServices", "AllSERVICES");
                // 判断服务项目是否满足规则
                if (GoodsPromotionBaseService.ExprExecute(ruleId, InParamMap)) { //执行规则脚本
                    // The cached definition itself is reset and returned, so the dialog rows are
                    // the same objects as the cache entries.
                    tmpCardTypeDef.setCardNumber(0);
                    matchServiceDefList.add(tmpCardTypeDef);
                }
            }
        } catch (Exception e) {
            LOG.error("查询失败：", e);
        } finally {
            try {
                DbUtils.close(mySqlconn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return matchServiceDefList;
    }


    /**
     * Lists all of a store's promotions, with repeat and normal-price flags taken from their
     * details. departIds must contain shopId as a substring, so promotions with a null departIds
     * are left out here, unlike in filterPromotionByCond.
     */
    public static String findAllPromotionList(String shopId) {
        try {
            List<GoodsPromotionBase> allpromotionList = new ArrayList<>();
            // 获取指定门店参与的全部存在的促销
            List<GoodsPromotionBase> tempList = GoodsPromotionBaseService.findList(shopId, null);
            if (null != tempList && !tempList.isEmpty()) {
                for (GoodsPromotionBase item : tempList) {
                    if (null != item.getDepartIds() && item.getDepartIds().contains(shopId)) {

                        GoodsPromotionDetail proDetail = getPromotionDetail(item.getId());
                        if (null != proDetail) {
                            item.setRepeatJoinFlag(getRepeatJoinFlag(proDetail));// 1-可重复参与
                            item.setNormalPriceFlag(getNormalPriceFlag(proDetail));// 功能含 2
                        }
                        allpromotionList.add(item);

                    }
                }
            }
            Map<String, Object> map = new HashMap<>();
            map.put("AllpromotionList", allpromotionList);
            return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
        } catch (Exception e) {
            LOG.error("促销查询失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("促销查询失败"));
        }

    }

    /**
     * Converts a stored goods sales detail into a page row. salesNumber passes through toString
     * and Integer.valueOf, so its text must be a plain integer.
     */
    public static GoodsSalesItemPojo setGoodsItem(GoodsSalesDetail item) {
        GoodsSalesItemPojo goodsItem = new GoodsSalesItemPojo();
        goodsItem.setGoodsId(item.getGoodsId());
        goodsItem.setSalesPrice(item.getSalesPrice());//原价
        goodsItem.setDealPrice(item.getDealPrice());//成交价
        goodsItem.setSalesNumber(Integer.valueOf(item.getSalesNumber().toString()));
        goodsItem.setBrandCode(item.getBrandCode());
        goodsItem.setKindCode(item.getKindCode());
        goodsItem.setGoodsName(item.getGoodsName());
        goodsItem.setGoodsCode(item.getGoodsCode());

        goodsItem.setPrmDisType(item.getPrmDisType());
        goodsItem.setPrmGoodsBarcode(item.getPrmGoodsBarcode());
        goodsItem.setPrmGoodsCode(item.getPrmGoodsCode());
        goodsItem.setPrmGoodsKindCode(item.getPrmGoodsKindCode());
        goodsItem.setPrmGoodsBrandCode(item.getPrmGoodsBrandCode());
        return goodsItem;
    }

    /**
     * True when no promotion in the list has the given code; an empty list gives true.
     */
    private static boolean notInPromotionCheckList(List<GoodsPromotionBase> promotionCheckList, String code) {
        boolean flag = true;
        if (promotionCheckList.isEmpty()) return flag;

        for (GoodsPromotionBase item : promotionCheckList) {
            if (code.equals(item.getCode())) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    private static GoodsDetailValue getGoodsDetailInfo(String goodsId) throws SQLException {
        GoodsDetailValue goodsDetail = GoodsDetailService.queryGoodsDetailInfo(goodsId);

        return goodsDetail;
    }

    //自动获取优惠价
    public static String autoGetPromotionPrice(String serviceItemStr, String memberId, String superMemberId, String shopId) {

        // Fills one service's automatic promotion price through ServicePromotionBaseService and
        // returns the same parsed object as autoDiscountService. The member ids may be null, but
        // the service string and the shop id may not.
        try {
            if (null == serviceItemStr) {
                return JSON.toJSONString(JsonResultFactory.error("服务卡信息为空"));
            }
            if (null == shopId) {
                return JSON.toJSONString(JsonResultFactory.error("门店id为空"));
            }
            MsCardTypeDef serviceItem = JSON.parseObject(serviceItemStr, MsCardTypeDef.class);
            if (null == serviceItem) {
                return JSON.toJSONString(JsonResultFactory.error("服务卡信息错误"));
            }

            // 判断是否能有优惠价
            ServicePromotionBaseService.getServicePromotionPrice(serviceItem, memberId, superMemberId, shopId);

            Map<String, Object> map = new HashMap<>();
            map.put("autoDiscountService", serviceItem);
            return JSON.toJSONString(JsonResultFactory.success("获取促销优惠价成功", map));

        } catch (Exception e) {
            LOG.error("获取促销优惠价失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("获取促销优惠价失败"));
        }

    }

}
