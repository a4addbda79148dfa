package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.service.MsCardTypeDef;
import com.belbelio.pos.service.ServiceCardDef;
import com.belbelio.pos.service.ServiceCardGoodsReal;
import com.belbelio.pos.service.ServiceCardNotice;
import com.belbelio.pos.service.ServiceCardWholeLogConstant;
import com.belbelio.pos.service.ServiceGoodsGroupReal;
import com.belbelio.pos.service.ServiceGoodsReal;
import com.belbelio.pos.service.ServiceUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThirdPlatformGroupUtils {

    private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);

    /**
     * Effective and expiry times as formatted strings. Either may be null, and callers check for
     * that before parsing.
     */
    private static class EffEntity {

        public final String effTime;

        public final String expireTime;

        public EffEntity(String effTime, String expireTime) {
            this.effTime = effTime;
            this.expireTime = expireTime;
        }
    }

    /**
     * 服务卡信息
     */
    private static class CardWithPrice {
        /**
         * 服务卡信息
         */
        protected MsCardTypeDef msCardType;

        /**
         * 服务卡类型id
         */
        protected String cardTypeDefId;

        /**
         * 优惠金额
         */
        protected Long disValue;

        /**
         * 原价
         */
        protected Long salesPrice;

        /**
         * Written only to the sales detail column labelled 营销折扣, not to the card rows.
         */
        protected Long payPrice;

        /**
         * 成交金额
         */
        protected Long dealPrice;

        /**
         * 该服务卡类型购买张数
         */
        protected Long salesNumber;
    }

    /**
     * Turns a group-buy exchange into a service card sale. It clears the exchange's old details,
     * then writes the sales header, then, for each card type, the cards, logs and detail. It then
     * writes the payment and its per-card breakdown, and finally box goods and group logs. It
     * returns the sales number. currentUser must be present in the global context.
     */
    private static String makeServiceCard(Connection mysqlConn, Connection h2DbConn, MsMemberDef msMember, GrpExtProdExchange exchange,
                                          List<CardWithPrice> cardWithPriceList) throws Exception {
        long payAmount = exchange.getExtRealPayAmount();
        long allDiscount = 0L;
        for (CardWithPrice cardWithPrice : cardWithPriceList) {
            // disValue and salesNumber must be non-null, because unboxing null throws. Example: a
            // discount of 500 on 2 cards adds 1000.
            allDiscount += cardWithPrice.disValue * cardWithPrice.salesNumber;
        }
        // Captured once and reused for the payment rows. Other timestamps call getCurDateTime
        // again, so they can differ slightly from this one.
        String date = Global.getCurDateTime();
        // 生成销售单
        String serviceSalesNo = PosUtils.getSequence(8);
        User currentUser = (User) Global.getContext("currentUser");
        // Falls back to exField12 when the member has no superMemberId.
        String superMemberId = StringUtils.isBlank(msMember.getSuperMemberId()) ? msMember.getExField12() : msMember.getSuperMemberId();
        // 插入的服务卡商品信息
        List<Object[]> cardGoodsList = new ArrayList<>();
        // 插入的服务卡信息
        List<Object[]> cardParamList = new ArrayList<>();
        // 如果兑换单已经生成过商品或服务卡销售，先删除涉及到的明细
        DataBaseHelper.delete(mysqlConn, "grpExtProdExchangeDetail.delByExchangeId", new Object[]{exchange.getId()});
        List<String> serviceSalesIdList = new ArrayList<>();
        // 1 服务卡销售单
        Object[] serviceSalesParam = new Object[36];
        serviceSalesParam[0] = serviceSalesNo;
        serviceSalesParam[1] = serviceSalesNo;
        serviceSalesParam[2] = Global.getCurDateTime();
        serviceSalesParam[3] = currentUser.getOfficeId();
        serviceSalesParam[4] = "1";
        serviceSalesParam[5] = msMember.getId();
        // 上级会员
        serviceSalesParam[6] = superMemberId;
        serviceSalesParam[7] = null;
        serviceSalesParam[8] = currentUser.getId();
        // A blank guide id is stored as null in the sales header and detail, but as "" in the card
        // rows and whole log.
        if (StringUtils.isNotBlank(exchange.getExField1())) {
            serviceSalesParam[9] = exchange.getExField1();
        } else {
            serviceSalesParam[9] = null;
        }
        serviceSalesParam[10] = Global.getMachineId();
        // 应收金额 不减优惠价
        serviceSalesParam[11] = payAmount + allDiscount;
        serviceSalesParam[12] = payAmount;
        // 实收金额 为实际支付金额
        serviceSalesParam[13] = payAmount;
        serviceSalesParam[14] = 0;
        serviceSalesParam[15] = null;
        serviceSalesParam[16] = null;
        serviceSalesParam[17] = Global.getContext("cycleId");
        serviceSalesParam[18] = "1";
        serviceSalesParam[19] = "OK";
        serviceSalesParam[20] = "POS";
        serviceSalesParam[21] = null;
        serviceSalesParam[22] = null;
        serviceSalesParam[23] = null;
        serviceSalesParam[24] = currentUser.getId();
        serviceSalesParam[25] = Global.getCurDateTime();
        serviceSalesParam[26] = currentUser.getId();
        serviceSalesParam[27] = Global.getCurDateTime();
        String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());
        serviceSalesParam[28] = desc + "\u56e2\u8d2d\u6838\u9500";
        serviceSalesParam[29] = "0";
        serviceSalesParam[30] = allDiscount;
        serviceSalesParam[31] = "1";
        // 销售渠道
        serviceSalesParam[32] = PlatformTypeEnum.getSaleSourceByKey(exchange.getPlatformType());
        serviceSalesParam[33] = currentUser.getCompanyId();
        serviceSalesParam[34] = null;
        serviceSalesParam[35] = 0L;
        DataBaseHelper.save(mysqlConn, "serviceSales.insert", serviceSalesParam);
        // 储存并返回成功的卡
        List<ServiceCardDef> serviceCardDefAllList = new ArrayList<>();
        // 2 服务卡销售明细
        for (CardWithPrice cardWithPrice : cardWithPriceList) {
            MsCardTypeDef msCardTypeDef = cardWithPrice.msCardType;
            // The number of cards issued per type comes from the card type definition, not from
            // cardWithPrice.salesNumber. A value of 0 still issues one card.
            int count = msCardTypeDef.getSalesNumber();
            if (count == 0) {
                count = 1;
            }
            String salesDetailId = PosUtils.getSequence(8);
            // 判断服务卡售卖是否超过限购
            // 如果买完了会员限购的数量，不允许出售
            if (null != msCardTypeDef.getLimitMemberCount() && msCardTypeDef.getLimitMemberCount() > 0) {
                // 查询该会员，该服务卡已经购买的数量
                long memberServiceCount = (Long) DataBaseHelper.queryOneColumn(mysqlConn, "ServiceCardDefCountByMemberId.query",
                        new Object[]{msCardTypeDef.getId(), msMember.getId()});
                // 判断退单是否允许回滚限购数量
                if ("1".equals(msCardTypeDef.getReturnLimitRollbackFlag())) {
                    // 原服务卡变为状态为退单的数量
                    long memberServiceReturnCount = (Long) DataBaseHelper.queryOneColumn(mysqlConn, "ServiceCardDefReturnCountByMemberId.query",
                            new Object[]{msCardTypeDef.getId(), msMember.getId()});
                    // Returned cards give quota back only when the card type's rollback flag is
                    // "1".
                    memberServiceCount -= memberServiceReturnCount;
                }

                // Example: limit 5, 4 already bought net of returns, count 2. Then 4 + 2 > 5, so
                // this throws and reports 1 remaining. The remainder is floored at 0 when returns
                // push the count negative.
                if ((memberServiceCount + count) > msCardTypeDef.getLimitMemberCount()) {
                    long balanceCount = Long.valueOf(msCardTypeDef.getLimitMemberCount().longValue()) - memberServiceCount;
                    if (balanceCount < 0) {
                        balanceCount = 0;
                    }
                    // Throwing here leaves the sales header from the insert above already written
                    // on mysqlConn. Undoing it depends on how the caller handles the connection.
                    throw new Exception(msCardTypeDef.getCardName() + "\u5f53\u524d\u4f1a\u5458\u53ef\u8d2d\u4e70\u5f20\u6570\u53ea\u5269\u4e0b" + balanceCount + "\u5f20");
                }
            }
            // A null amount or gift amount counts as 0. The card's balance fields start equal to
            // these amounts.
            long amount = null != msCardTypeDef.getAmount() ? msCardTypeDef.getAmount().longValue() : 0L;
            long giftAmount = null != msCardTypeDef.getGiftAmount() ? msCardTypeDef.getGiftAmount().longValue() : 0L;
            long totalAmount = amount + giftAmount;
            EffEntity effEntity = getServiceEffTime(msCardTypeDef);
            // All cards of this type are inserted in one batch after the loop.
            Object[][] serviceCardParm = new Object[count][];
            List<ServiceCardNotice> timeCardParam = new ArrayList<>();
            List<ServiceCardDef> serviceCardDefList = new ArrayList<>();
            String returnServiceNo = "";
            List<String> cardIdList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Object[] cardParam = new Object[45];
                // Shared across all card types. After the payment insert, element 0 of each entry
                // (the card id) drives the group-goods lookup.
                cardParamList.add(cardParam);
                String service_id = PosUtils.getSequence(8);
                String serviceNo = SequeneceHelper.getServiceSequenece("serviceno", mysqlConn);
                // Only the first card's serial number is kept.
                if (i == 0) {
                    returnServiceNo = serviceNo;
                }
                cardParam[0] = service_id;
                cardParam[1] = msCardTypeDef.getId();
                cardParam[2] = serviceSalesNo;
                cardParam[3] = serviceNo;
                cardParam[4] = "";
                cardParam[5] = msCardTypeDef.getCardTypeNo();
                cardParam[6] = msCardTypeDef.getServiceType();
                cardParam[7] = msCardTypeDef.getCardName();
                cardParam[8] = msCardTypeDef.getCardScope();
                cardParam[9] = msCardTypeDef.getShopType();
                cardParam[10] = msCardTypeDef.getCardPayType();
                // 开卡门店
                cardParam[11] = currentUser.getOfficeId();
                cardParam[12] = Global.getMachineId();
                if (StringUtils.isNotBlank(exchange.getExField1())) {
                    cardParam[13] = exchange.getExField1();
                } else {
                    cardParam[13] = "";
                }
                cardParam[14] = msMember.getId();
                // Status defaults to "10". It becomes "20" for effMode "1", or for effMode "3"
                // when the start date is still in the future.
                cardParam[15] = "10";
                if ("1".equals(msCardTypeDef.getEffMode())) {
                    cardParam[15] = "20";
                } else if ("3".equals(msCardTypeDef.getEffMode())) {
                    if (DateUtils.compareTo(new Date(), msCardTypeDef.getStartDate()) < 0) {
                        cardParam[15] = "20";
                    }
                }
                cardParam[16] = msCardTypeDef.getPrice();
                // 优惠价
                cardParam[17] = cardWithPrice.disValue;
                // 成交价格
                cardParam[18] = cardWithPrice.dealPrice;
                cardParam[19] = totalAmount;
                cardParam[20] = amount;
                cardParam[21] = giftAmount;
                cardParam[22] = totalAmount;
                cardParam[23] = amount;
                cardParam[24] = giftAmount;
                cardParam[25] = "";
                cardParam[26] = msCardTypeDef.getIsrefund();
                cardParam[27] = msCardTypeDef.getIsgift();
                cardParam[28] = effEntity.effTime;
                cardParam[29] = effEntity.expireTime;
                cardParam[30] = currentUser.getId();
                cardParam[31] = Global.getCurDateTime();
                cardParam[32] = currentUser.getId();
                cardParam[33] = Global.getCurDateTime();
                cardParam[34] = desc + "\u6838\u9500";
                // 计划次数
                cardParam[35] = "0";
                // 销售渠道
                cardParam[36] = PlatformTypeEnum.getSaleSourceByKey(exchange.getPlatformType());
                cardParam[37] = msMember.getId();
                // 上级会员
                cardParam[38] = null;
                cardParam[39] = "0";
                cardParam[40] = "false";
                cardParam[41] = salesDetailId;
                // 转赠状态
                cardParam[42] = "sales";
                cardParam[43] = null;
                cardParam[44] = null;
                serviceCardParm[i] = cardParam;
                ServiceCardNotice serviceCardNotice = new ServiceCardNotice();
                serviceCardNotice.setCardName(msCardTypeDef.getCardName());
                // For "T" the total is shown as is. For "M" it is divided by 10000 with integer
                // division: 50000 shows as 5 and 15000 as 1. Other pay types show "--".
                if ("T".equals(msCardTypeDef.getCardPayType())) {
                    serviceCardNotice.setTotalAmount(totalAmount + "\u6b21");
                } else if ("M".equals(msCardTypeDef.getCardPayType())) {
                    serviceCardNotice.setTotalAmount(totalAmount / 10000 + "\u6b21");
                } else {
                    serviceCardNotice.setTotalAmount("--");
                }
                serviceCardNotice.setOfficeId(currentUser.getOfficeId());
                serviceCardNotice.setBuyCardTime(Global.getCurDateTime());
                serviceCardNotice.setMemberId(msMember.getId());
                ServiceCardDef tempServiceCardDef = new ServiceCardDef();
                tempServiceCardDef.setId(service_id);
                tempServiceCardDef.setTransactionPrice(cardWithPrice.dealPrice.longValue());
                if (StringUtils.isNotBlank(exchange.getExField1())) {
                    tempServiceCardDef.setGuideId(exchange.getExField1());
                } else {
                    tempServiceCardDef.setGuideId("");
                }
                tempServiceCardDef.setMemberId(msMember.getId());
                tempServiceCardDef.setAmountBalance(new BigDecimal(amount).toString());
                // Reads the status chosen above, so the status branch must run before this.
                tempServiceCardDef.setStatus(cardParam[15].toString());
                tempServiceCardDef.setTotalAmountBalance(new BigDecimal(totalAmount).toString());
                tempServiceCardDef.setTotalAmount(Long.valueOf(totalAmount).toString());
                tempServiceCardDef.setAmount(new BigDecimal(amount).toString());
                tempServiceCardDef.setGiftAmount(new BigDecimal(giftAmount).toString());
                tempServiceCardDef.setGiftAmountBalance(new BigDecimal(giftAmount).toString());
                tempServiceCardDef.setCardPayType(msCardTypeDef.getCardPayType());
                if (effEntity.expireTime != null) {
                    // effTime and expireTime must match this pattern, or a ParseException aborts
                    // the sale. Either may be null, and then it is skipped.
                    tempServiceCardDef.setExpireTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(effEntity.expireTime));
                }
                if (effEntity.effTime != null) {
                    tempServiceCardDef.setEffTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(effEntity.effTime));
                }
                serviceCardDefList.add(tempServiceCardDef);
                serviceCardDefAllList.add(tempServiceCardDef);
                // A validity length in days is shown only for effMode "0" with an expiry time.
                // Otherwise "--".
                if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode())
                        && null != effEntity.expireTime) {
                    serviceCardNotice.setInDate(ServiceUtils.getBetweenDays(effEntity.effTime, effEntity.expireTime) + "\u5929");
                } else {
                    serviceCardNotice.setInDate("--");
                }
                timeCardParam.add(serviceCardNotice);

                cardIdList.add(service_id);
                LOG.error(JSON.toJSONString(serviceCardNotice));

            }
            // 服务卡明细插入
            DataBaseHelper.batchSave(mysqlConn, "ServiceCardDef.insert", serviceCardParm);

            // 将核销而生的服务卡数据推送到公众号
            if (null != timeCardParam && !timeCardParam.isEmpty()) {
                // A failed notification is only logged, so it never aborts the sale. It is sent
                // before the whole log and sales detail are written, so a later failure still
                // leaves it sent.
                try {
                    String results = HttpClientUtils.postMethod("serviceCardHandleNotice", timeCardParam);
                    LOG.error("\u8c03\u5fae\u4fe1\u670d\u52a1\u5361\u5151\u6362\u901a\u77e5\u63a5\u53e3\u53cd\u9988:{}", results);
                } catch (Exception e) {
                    LOG.error("\u8c03\u5fae\u4fe1\u670d\u52a1\u5361\u5151\u6362\u901a\u77e5\u63a5\u53e3\u53cd\u9988", e);
                }
            }

            // The old snapshot has zero balances, so each log entry records the card going from
            // nothing to its full amount.
            for (ServiceCardDef cardDefItem : serviceCardDefList) {
                ServiceCardDef oldServiceCardDef = new ServiceCardDef();
                oldServiceCardDef.setAmountBalance("0");
                oldServiceCardDef.setTotalAmountBalance("0");
                oldServiceCardDef.setGiftAmountBalance("0");
                oldServiceCardDef.setTransactionPrice(0L);
                oldServiceCardDef.setMemberId(cardDefItem.getMemberId());
                Map<String, Object> wholeLogParamMap = new HashMap<>();
                if (StringUtils.isNotBlank(exchange.getExField1())) {
                    wholeLogParamMap.put("guideId", exchange.getExField1());
                } else {
                    wholeLogParamMap.put("guideId", "");
                }
                ServiceUtils.saveWholeLog(mysqlConn, wholeLogParamMap, cardDefItem, oldServiceCardDef,
                        ServiceCardWholeLogConstant.GK_OPER_TYPE, new BigDecimal(cardDefItem.getTotalAmount()),
                        new BigDecimal(cardDefItem.getGiftAmount()), serviceSalesNo);
            }

            // 3 服务卡销售详情
            Object[] salesDetailsParam = new Object[30];
            salesDetailsParam[0] = salesDetailId;
            salesDetailsParam[1] = serviceSalesNo;
            // 会员价
            salesDetailsParam[2] = null;
            // 会员类型折扣
            salesDetailsParam[3] = null;
            salesDetailsParam[4] = currentUser.getCompanyId();
            salesDetailsParam[5] = msCardTypeDef.getId();
            salesDetailsParam[6] = currentUser.getOfficeId();
            salesDetailsParam[7] = Global.getMachineId();
            salesDetailsParam[8] = msMember.getId();
            // 营销单价
            salesDetailsParam[9] = msCardTypeDef.getPrice();
            // 营销折扣
            salesDetailsParam[10] = cardWithPrice.payPrice;
            // 营销价
            salesDetailsParam[11] = cardWithPrice.dealPrice;
            // 营销优惠
            salesDetailsParam[12] = cardWithPrice.disValue;
            salesDetailsParam[13] = count;
            // 售卖批号
            salesDetailsParam[14] = null;
            salesDetailsParam[15] = "0";
            if (StringUtils.isNotBlank(exchange.getExField1())) {
                salesDetailsParam[16] = exchange.getExField1();
            } else {
                salesDetailsParam[16] = null;
            }
            // 手动提成，百分比
            salesDetailsParam[17] = null;
            salesDetailsParam[18] = null;
            // The "ZZ" marker is set only when the per-card discount is positive.
            if (cardWithPrice.disValue > 0) {
                salesDetailsParam[19] = "ZZ";
            } else {
                salesDetailsParam[19] = null;
            }
            // 整单优惠金额
            salesDetailsParam[20] = cardWithPrice.disValue;
            salesDetailsParam[21] = null;
            salesDetailsParam[22] = null;
            salesDetailsParam[23] = currentUser.getId();
            salesDetailsParam[24] = Global.getCurDateTime();
            salesDetailsParam[25] = currentUser.getId();
            salesDetailsParam[26] = Global.getCurDateTime();
            salesDetailsParam[27] = null;
            salesDetailsParam[28] = "0";
            salesDetailsParam[29] = null;
            DataBaseHelper.save(mysqlConn, "serviceSalesDetail.insert", salesDetailsParam);
            // 处理销售的为服务卡是套盒的逻辑，查询出套盒次卡商品明细，生成服务卡商品明细
            if ("box".equals(msCardTypeDef.getType()) && cardIdList.size() > 0) {
                List<ServiceGoodsReal> serviceGoodsRealList = DataBaseHelper.queryAll(mysqlConn, ServiceGoodsReal.class,
                        "viewServiceBoxDetail.query", new Object[]{currentUser.getOfficeId(), msCardTypeDef.getId(), "box"});
                if (serviceGoodsRealList != null && serviceGoodsRealList.size() > 0) {
                    for (String cardId : cardIdList) {
                        for (ServiceGoodsReal serviceGoodsReal : serviceGoodsRealList) {
                            Object[] cardGoodsParam = new Object[18];
                            cardGoodsParam[0] = PosUtils.getSequence(8);
                            cardGoodsParam[1] = cardId;
                            cardGoodsParam[2] = serviceGoodsReal.getGoodsId();
                            cardGoodsParam[3] = serviceGoodsReal.getGoodsType();
                            cardGoodsParam[4] = serviceGoodsReal.getOnceAmount();
                            cardGoodsParam[5] = serviceGoodsReal.getTotalAmount();
                            cardGoodsParam[6] = serviceGoodsReal.getTotalAmount();
                            cardGoodsParam[7] = serviceGoodsReal.getTotalAmount();
                            cardGoodsParam[8] = currentUser.getId();
                            cardGoodsParam[9] = Global.getCurDateTime();
                            cardGoodsParam[10] = currentUser.getId();
                            cardGoodsParam[11] = Global.getCurDateTime();
                            cardGoodsParam[12] = "0";
                            cardGoodsParam[13] = "1";
                            cardGoodsParam[14] = serviceGoodsReal.getTotalAmount();
                            cardGoodsParam[15] = serviceGoodsReal.getTotalAmount();
                            cardGoodsParam[17] = 0;
                            cardGoodsParam[16] = serviceGoodsReal.getGroupId();
                            cardGoodsList.add(cardGoodsParam);
                        }
                    }
                }
            }
        }

        // 收款记录
        String paySeq = "P" + SnowIdUtils.uniqueLong();
        // Positional argument list for the payment insert. Indices 0, 3, 4, 5 and 6 are read back
        // below as pay id, pay way, status, amount and date, so the order of these adds must not
        // change.
        List<Object> salePayArgsList = new ArrayList<>();
        salePayArgsList.add(paySeq);
        // saleId
        salePayArgsList.add(serviceSalesNo);
        salePayArgsList.add(serviceSalesNo);
        // 付款方式
        salePayArgsList.add(PlatformTypeEnum.getPayWayByKey(exchange.getPlatformType()));
        // 付款状态 1-支付成功
        salePayArgsList.add("1");
        // 付款金额
        salePayArgsList.add(payAmount);
        salePayArgsList.add(date);
        salePayArgsList.add(null);
        salePayArgsList.add(currentUser.getId());
        // 商品类型 服务卡对应service
        salePayArgsList.add("service");
        // 销售明细单id
        salePayArgsList.add(null);
        salePayArgsList.add(msMember.getId());
        // 上级会员id
        salePayArgsList.add(null);
        salePayArgsList.add(msMember.getId());
        salePayArgsList.add(Global.getContext("cycleId"));
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add(date);
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add(date);
        salePayArgsList.add(desc + "\u56e2\u8d2d\u6838\u9500");
        salePayArgsList.add("0");
        salePayArgsList.add(currentUser.getCompanyId());
        salePayArgsList.add(currentUser.getOfficeId());
        salePayArgsList.add(Global.getMachineId());
        salePayArgsList.add("POS");
        // The payment row goes to h2DbConn while every other write here uses mysqlConn. No single
        // transaction spans both connections.
        DataBaseHelper.save(h2DbConn, "salesPay.insertGrpExchange", salePayArgsList.toArray());

        // 服务卡销售收款明细
        String servicePayId = (String) salePayArgsList.get(0);
        String servicePayWay = (String) salePayArgsList.get(3);
        String servicePayStatus = (String) salePayArgsList.get(4);
        // The cast to Long holds because payAmount is a primitive long boxed into the list.
        // Changing its type breaks this cast and the one on the next line.
        Long servicePayMoney = (Long) salePayArgsList.get(5);
        Long serviceBalancePayMoney = (Long) salePayArgsList.get(5);
        List<ServiceCardDef> serviceCardDefListTemp = new ArrayList<>();
        if (serviceCardDefAllList != null && serviceCardDefAllList.size() > 0) {
            for (ServiceCardDef cardDef : serviceCardDefAllList) {
                serviceCardDefListTemp.add(cardDef);
            }
        }
        if (salePayArgsList.get(5) != null) {
            serviceBalancePayMoney = (Long) salePayArgsList.get(5);
        }
        Long serviceGiftBalancePayMoney = 0L;
        String servicePayDate = (String) salePayArgsList.get(6);
        GoodsBaseUtils.saveServiceSalesPayDetail(mysqlConn, serviceCardDefListTemp, servicePayId, servicePayWay,
                servicePayStatus, servicePayMoney, serviceBalancePayMoney, serviceGiftBalancePayMoney,
                servicePayDate);

        // Runs only when box goods were collected, so group logs are written only in that case.
        if (!cardGoodsList.isEmpty() && cardGoodsList.size() > 0) {
            Object[][] cardGoodsListParam = new Object[cardGoodsList.size()][];
            for (int i = 0; i < cardGoodsList.size(); i++) {
                cardGoodsListParam[i] = cardGoodsList.get(i);
            }
            DataBaseHelper.batchSave(mysqlConn, "serviceCardGoods.insert", cardGoodsListParam);
            // 处理多选一商品服务卡允许同一group_id多次售卖的日志字段ServiceCardGroupGoodsDef
            for (int i = 0; i < cardParamList.size(); i++) {
                StringBuffer groupIdStr = new StringBuffer();
                List<ServiceCardGoodsReal> serviceGoodsRealList = DataBaseHelper.queryAll(mysqlConn, ServiceCardGoodsReal.class,
                        "ServiceCardGoodsReal.query", new Object[]{currentUser.getOfficeId(), cardParamList.get(i)[0]});
                if (Optional.ofNullable(serviceGoodsRealList).isPresent()) {
                    for (ServiceCardGoodsReal sggr : serviceGoodsRealList) {
                        if (Optional.ofNullable(groupIdStr).isPresent() && Optional.ofNullable(sggr.getGroupId()).isPresent()
                                && groupIdStr.toString().length() > 0 && groupIdStr.toString().indexOf(sggr.getGroupId()) == -1) {
                            groupIdStr.append(",").append("'").append(sggr.getGroupId()).append("'");
                        } else if(Optional.ofNullable(sggr.getGroupId()).isPresent() &&
                                (groupIdStr.toString().indexOf(sggr.getGroupId()) == -1)){
                            groupIdStr.append("'").append(sggr.getGroupId()).append("'");
                        }
                    }
                    if (StringUtils.isNotBlank(groupIdStr.toString())) {
                            String querySQL = DataBaseHelper.getSql("getServiceGoodsGroupRealList.query");
                            // The id list is spliced into the SQL text in place of {0} rather than
                            // bound, so each id appears as a quoted literal.
                            querySQL = querySQL.replace("{0}", groupIdStr);
                            List<ServiceGoodsGroupReal> groupList = DataBaseHelper.queryAllbySql(mysqlConn, ServiceGoodsGroupReal.class, querySQL, new Object[]
                                    {});
                            // A null result aborts the whole method. An empty list inserts no
                            // group rows and does not throw.
                            if(Optional.ofNullable(groupList).isPresent()){
                                for (ServiceGoodsGroupReal sggr : groupList) {
                                    List<Object> serviceLogParamList = new ArrayList<>();
                                    serviceLogParamList.add(sggr.getId());
                                    serviceLogParamList.add(sggr.getGoodsGroupName());
                                    serviceLogParamList.add(cardParamList.get(i)[0]);
                                    serviceLogParamList.add(sggr.getTotalAmount());
                                    serviceLogParamList.add(sggr.getTotalAmount());
                                    serviceLogParamList.add(sggr.getOnceAmount());
                                    serviceLogParamList.add("0");
                                    serviceLogParamList.add(currentUser.getId());
                                    serviceLogParamList.add(currentUser.getId());
                                    DataBaseHelper.save(mysqlConn, "ServiceCardGroupGoodsDef.insert", serviceLogParamList.toArray());
                                }
                            }else{
                                throw new Exception("\u672a\u83b7\u53d6\u5230\u591a\u9009\u4e00\u5546\u54c1\u5173\u8054\u4fe1\u606f\uff0c\u8bf7\u6838\u5bf9\u670d\u52a1\u5957\u76d2\u4fe1\u606f");
                            }
                    }
                }
            }
        }
        // The sales number also serves as the sale id in the header and payment rows.
        return serviceSalesNo;
    }

}
