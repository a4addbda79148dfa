package com.belbelio.pos.goods;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.pos.goods.entity.GrpExtProdDef;
import com.belbelio.pos.goods.entity.GrpExtProdDefDetail;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.goods.pojo.dou.DouVerifyPrepareCertificate;
import com.belbelio.pos.goods.pojo.dou.DouVerifyRqItem;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketClassify;
import com.belbelio.pos.promotion.GoodsTicketRel;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import com.belbelio.pos.service.ServiceCardDef;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

public class ThirdPlatformGroupUtils {

    /**
     * Collects the results of a check or a redemption. Each method fills only some of the lists,
     * and the others stay null.
     */
    private static class VerifyResult {
        protected List<GrpExtProdExchange> exchangeList;
        protected List<GrpExtProdExchangeDetail> exchangeDetailList;
        protected List<GrpExtProdExchangeDetail> updateExchangeDetailList;
        protected List<GoodsTicket> sendTicketList;
        protected List<ServiceCardDef> serviceCardDefList;
        protected List<GoodsWithPrice> goodsWithPriceList;
    }

    /**
     * Checks that a certificate can be redeemed and counts it against the member limits. It
     * creates no tickets and fills only exchangeList in the result.
     */
    private static VerifyResult preVerifyTicket(Connection mySqlConn, String officeId, MsMemberDef msMemberDef, DouVerifyRqItem verifyItem, GrpExtProdDef grpExtProdDef, DouVerifyPrepareCertificate certificate, Map<String, Integer> otherContext) throws Exception {
        List<GrpExtProdExchange> exchangeList = new ArrayList<>();
        GrpExtProdExchange exchange = makeExchange(msMemberDef, null, grpExtProdDef, certificate);
        exchangeList.add(exchange);
        String belongDepartId = msMemberDef.getExField9();
        if (StringUtils.isBlank(belongDepartId)) {
            belongDepartId = officeId;
        }
        String desc = PlatformTypeEnum
                .getDescByKey(grpExtProdDef.getPlatformType());
        if ("T".equals(grpExtProdDef.getEntitySubType())) {
            GoodsTicketClassify ticketClassInfo = GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, grpExtProdDef.getEntityDefId());
            if (null == ticketClassInfo) {
                if (grpExtProdDef.isFromPrm()) {
                    throw new Exception("总部券定义未下发给当前合伙人或者券虚拟商品未映射");
                }
                throw new Exception("券定义不存在");
            }
            if (!"checked".equals(ticketClassInfo.getStatus())) {
                if (grpExtProdDef.isFromPrm()) {
                    throw new Exception("总部券定义已失效或者未下发给当前合伙人");
                }
                throw new Exception("券已经失效:[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            // Classes in "aftershopping" mode are never rejected here for an end time in the past.
            if (!"aftershopping".equals(ticketClassInfo.getEffMode())
                    && null != ticketClassInfo.getEndTime()
                    && ticketClassInfo.getEndTime().before(Global.getCurrentDateTime())) {
                throw new Exception("券已经过期[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            // Money mode "1" is rejected for both single tickets and package entries.
            if ("1".equals(ticketClassInfo.getMoneyMode())) {
                throw new Exception("金额模式为[成交价]的优惠券不支持核销：[" +
                        ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            int sendNum = 1;

            String source = YouZanGoodsTicketService.getSource();

            // A limit of 0 or less means no per-member limit, so the count query is skipped.
            if(ticketClassInfo.getMemberSendNum() > 0) {

                String currActionKey = "T_"+ticketClassInfo.getId();

                // otherContext carries the tickets already counted in this action under "T_" +
                // class id. Several certificates in one request therefore count against the limit
                // together, not each on its own. Single tickets and package entries share the same
                // key.
                Integer sendNumInCurrAction = otherContext.get(currActionKey);

                if(sendNumInCurrAction == null) {
                    sendNumInCurrAction = 0;
                }
                sendNumInCurrAction += sendNum;

                long sendTicketCountMem = (long) DataBaseHelper.queryOneColumn(mySqlConn, "sendTicketCount.member.query", new Object[]{ticketClassInfo.getId(), msMemberDef.getId(), source, source});

                // The stored count plus everything counted so far in this action must stay within
                // the limit. The context is updated only after the check passes.
                if(sendTicketCountMem + sendNumInCurrAction > ticketClassInfo.getMemberSendNum()) {
                    throw new Exception("优惠券【(" + ticketClassInfo.getNo() + ")" + ticketClassInfo.getName() + "】超过会员领取上限数:" + ticketClassInfo.getMemberSendNum() + "，已发放：" + sendTicketCountMem);
                }

                otherContext.put(currActionKey, sendNumInCurrAction);
            }

        } else if ("TP".equals(grpExtProdDef.getEntitySubType())) {
            // Package entries can carry their own validity window, which replaces the class window
            // before the checks.
            List<GoodsTicketRel> ticketRelList = GoodsTicketService.queryPackageTicketRDetailCache(mySqlConn, grpExtProdDef.getEntityDefId());
            if (CommonUtils.isEmptyForList(ticketRelList)) {
                throw new Exception("券包不存在或者已失效");
            }
            boolean effFlag = true;

            List<String> ticketClassifyIdListP = ticketRelList.stream().map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());
            Map<String, GoodsTicketClassify> ticketClassMapP = GoodsTicketService.queryTicketClassMapWithCache(mySqlConn, ticketClassifyIdListP);

            for (GoodsTicketRel ticketItem : ticketRelList) {
                GoodsTicketClassify ticketClassInfo =  ticketClassMapP.get(ticketItem.getTicketClassId());
                if (null == ticketClassInfo) {
                    throw new Exception("优惠券不存在[" + ticketItem.getTicketClassId() + "]");
                }
                if (!"checked".equals(ticketClassInfo.getStatus())) {
                    effFlag = false;
                }
                if (null != ticketItem.getStartTime()) {
                    ticketClassInfo.setStartTime(ticketItem.getStartTime());
                }
                if (null != ticketItem.getEndTime()) {
                    ticketClassInfo.setEndTime(ticketItem.getEndTime());
                }

                // For package entries the expiry test uses the entry's own end time. An entry with
                // no end time is not checked for expiry.
                if (!"aftershopping".equals(ticketClassInfo.getEffMode())
                        && null != ticketItem.getEndTime()
                        && ticketItem.getEndTime().before(Global.getCurrentDateTime())) {
                    effFlag = false;
                }

                if (!effFlag) {
                    throw new Exception("优惠券已经失效或者过期：[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
                }

                if ("1".equals(ticketClassInfo.getMoneyMode())) {
                    throw new Exception("金额模式为[成交价]的优惠券不支持核销：[" +
                            ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
                }
                // Each package entry counts its own number of tickets against the member limit,
                // where a single ticket counts 1.
                int sendNum = ticketItem.getNumber();

                String source = YouZanGoodsTicketService.getSource();

                if(ticketClassInfo.getMemberSendNum() > 0) {

                    String currActionKey = "T_"+ticketClassInfo.getId();

                    Integer sendNumInCurrAction = otherContext.get(currActionKey);

                    if(sendNumInCurrAction == null) {
                        sendNumInCurrAction = 0;
                    }
                    sendNumInCurrAction += sendNum;

                    long sendTicketCountMem = (long) DataBaseHelper.queryOneColumn(mySqlConn, "sendTicketCount.member.query", new Object[]{ticketClassInfo.getId(), msMemberDef.getId(), source, source});

                    if(sendTicketCountMem + sendNumInCurrAction > ticketClassInfo.getMemberSendNum()) {
                        throw new Exception("优惠券【(" + ticketClassInfo.getNo() + ")" + ticketClassInfo.getName() + "】超过会员领取上限数:" + ticketClassInfo.getMemberSendNum() + "，已发放：" + sendTicketCountMem);
                    }

                    otherContext.put(currActionKey, sendNumInCurrAction);
                }
            }
        } else {
            throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + grpExtProdDef.getEntitySubType());
        }

        VerifyResult result = new VerifyResult();
        result.exchangeList = exchangeList;
        return result;
    }

    /**
     * Issues the tickets for an exchange and writes one exchange detail per ticket. The tickets
     * are then recorded and queued for sync, and the exchange is saved. Any validation failure
     * throws before anything is written.
     */
    private static VerifyResult verifyTicket(Connection connH2DB, Connection mySqlConn, MsMemberDef msMemberDef, GrpExtProdExchange exchange) throws Exception {
        List<GoodsTicket> sendTicketList = new ArrayList<>();
        List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();
        String belongDepartId = msMemberDef.getExField9();
        String officeId = exchange.getVerifyOfficeId();
        if (StringUtils.isBlank(belongDepartId)) {
            belongDepartId = exchange.getVerifyOfficeId();
        }
        String ticketSource = PlatformTypeEnum.getTicketSourceByKey(exchange.getPlatformType());
        String desc = PlatformTypeEnum
                .getDescByKey(exchange.getPlatformType());

        GrpExtProdDef grpExtProdDef = DataBaseHelper.queryOne(mySqlConn, GrpExtProdDef.class, "grpExtProd.queryById", new Object[]{exchange.getProdDefId()});

        fillGoodsIdForPrm(connH2DB, mySqlConn, Collections.singletonList(grpExtProdDef));

        if ("T".equals(exchange.getEntitySubType())) {
            GoodsTicketClassify ticketClassInfo = GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, exchange.getEntityDefId());
            if (null == ticketClassInfo) {
                if (grpExtProdDef.isFromPrm()) {
                    throw new Exception("总部券定义未下发给当前合伙人或者券虚拟商品未映射");
                }
                throw new Exception("券定义不存在");
            }
            if (!"checked".equals(ticketClassInfo.getStatus())) {
                if (grpExtProdDef.isFromPrm()) {
                    throw new Exception("总部券定义已失效或者未下发给当前合伙人");
                }
                throw new Exception("券已经失效:[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            if (!"aftershopping".equals(ticketClassInfo.getEffMode())
                    && null != ticketClassInfo.getEndTime()
                    && ticketClassInfo.getEndTime().before(Global.getCurrentDateTime())) {
                throw new Exception("券已经过期:[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            if ("1".equals(ticketClassInfo.getMoneyMode())) {
                throw new Exception("金额模式为[成交价]的优惠券不支持核销：[" +
                        ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            int sendNum = 1;
            for (int i = 0; i < sendNum; i++) {
                GoodsTicket ticket = GoodsTicketService.buildGoodsTicket(
                        ticketClassInfo,
                        msMemberDef.getId(), null, officeId, belongDepartId,
                        ticketSource);

                // The whole paid amount goes to the one ticket, unscaled.
                if(null != exchange.getExtRealPayAmount()) {
                    ticket.setExField10(String.valueOf(exchange.getExtRealPayAmount()));
                }

                // 生成兑换券流水
                GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, null,
                        ticketClassInfo.getId(), ticket.getId());
                exchangeDetailList.add(exchangeDetail);
                sendTicketList.add(ticket);
            }
            // The source code and name come from the ticket class for a single ticket, and from
            // the package for a package.
            exchange.setExchangeSourceCode(ticketClassInfo.getNo());
            exchange.setExchangeSourceName(ticketClassInfo.getName());

        } else if ("TP".equals(exchange.getEntitySubType())) {
            List<GoodsTicketRel> ticketRelList = GoodsTicketService.queryPackageTicketRDetailCache(mySqlConn, exchange.getEntityDefId());
            if (CommonUtils.isEmptyForList(ticketRelList)) {
                throw new Exception("券包不存在或者已失效：" + exchange.getEntityDefId());
            }
            // Package code and name are taken from the first entry. The list is known to be
            // non-empty here.
            exchange.setExchangeSourceCode(ticketRelList.get(0).getTikcetPackageCode());
            exchange.setExchangeSourceName(ticketRelList.get(0).getTikcetPackageName());

            boolean effFlag = true;

            List<String> ticketClassifyIdListP = ticketRelList.stream().map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());
            Map<String, GoodsTicketClassify> ticketClassMapP = GoodsTicketService.queryTicketClassMapWithCache(mySqlConn, ticketClassifyIdListP);

            List<GrpExtProdDefDetail> grpExtProdDefDetails = DataBaseHelper.queryAll(mySqlConn, GrpExtProdDefDetail.class, "grpExtProdDetail.queryByProdDefId", new Object[] { exchange.getProdDefId() });
            boolean isExistProdDefDetail = false;
            Map<String, GrpExtProdDefDetail> goodsTicketPackageDetailIdMap = new HashMap<>();
            // Shares are split by rate only when the product has detail rows and the certificate
            // carries a paid amount. Otherwise no ticket of the package gets ExField10.
            if (CollectionUtils.isNotEmpty(grpExtProdDefDetails) && exchange.getExtRealPayAmount() != null) {
                isExistProdDefDetail = true;
                // key代表优惠券套餐明细Id
                goodsTicketPackageDetailIdMap = grpExtProdDefDetails
                        .stream()
                        .collect(Collectors.toMap(GrpExtProdDefDetail::getEntityId, Function.identity()));

                for (GoodsTicketRel goodsTicketRel : ticketRelList) {
                    GrpExtProdDefDetail grpExtProdDefDetail = goodsTicketPackageDetailIdMap.get(goodsTicketRel.getTicketDetailId());
                    if (Objects.nonNull(grpExtProdDefDetail)) {
                        goodsTicketRel.setTicketRage(grpExtProdDefDetail.getRage());
                    }
                }
                // 根据上述计算的费率进行排序
                ticketRelList.sort(Comparator.comparing(GoodsTicketRel::getTicketRage));
            }

            int count = 1;
            BigDecimal sum = BigDecimal.ZERO;
            for (GoodsTicketRel ticketItem : ticketRelList) {
                GoodsTicketClassify ticketClassInfo =  ticketClassMapP.get(ticketItem.getTicketClassId());
                if (null == ticketClassInfo) {
                    throw new Exception("优惠券不存在：" + ticketItem.getTicketClassId());
                }
                if (!"checked".equals(ticketClassInfo.getStatus())) {
                    effFlag = false;
                }
                if (null != ticketItem.getStartTime()) {
                    ticketClassInfo.setStartTime(ticketItem.getStartTime());
                }
                if (null != ticketItem.getEndTime()) {
                    ticketClassInfo.setEndTime(ticketItem.getEndTime());
                }

                if (!"aftershopping".equals(ticketClassInfo.getEffMode())
                        && null != ticketItem.getEndTime()
                        && ticketItem.getEndTime().before(Global.getCurrentDateTime())) {
                    effFlag = false;
                }
                if (!effFlag) {
                    throw new Exception("优惠券已经失效或者过期：[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
                }
                if ("1".equals(ticketClassInfo.getMoneyMode())) {
                    throw new Exception("金额模式为[成交价]的优惠券不支持核销：[" +
                            ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
                }
                // An entry with number 0 or less issues no tickets, but it still moves the share
                // counter when a detail row matches it.
                int sendNum = ticketItem.getNumber();
                List<GoodsTicket> result = Lists.newArrayList();
                for (int i = 0; i < sendNum; i++) {
                    GoodsTicket ticket = GoodsTicketService.buildGoodsTicket(ticketClassInfo,
                            msMemberDef.getId(), "", officeId, belongDepartId, ticketSource);
                    GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, null,
                            ticketClassInfo.getId(), ticket.getId());
                    exchangeDetailList.add(exchangeDetail);
                    result.add(ticket);
                }
                if (isExistProdDefDetail) {
                    GrpExtProdDefDetail grpExtProdDefDetail = goodsTicketPackageDetailIdMap.get(ticketItem.getTicketDetailId());
                    if (Objects.nonNull(grpExtProdDefDetail)) {
                        // 当前核销凭证的实际支付金额乘比例
                        BigDecimal realAmount = grpExtProdDefDetail.getRage()
                                .multiply(new BigDecimal(exchange.getExtRealPayAmount().longValue()))
                                .multiply(new BigDecimal("0.0001"))
                                .setScale(2, RoundingMode.HALF_UP);
                        // The last entry takes the total minus what was already handed out, so
                        // rounding never makes the shares add up to more or less than the paid
                        // amount.
                        if (count == ticketRelList.size()) {
                            // 最后一张券 总的实际支付金额减之前的累计金额
                            realAmount = new BigDecimal(exchange.getExtRealPayAmount().longValue())
                                    .multiply(new BigDecimal("0.0001")).subtract(sum).setScale(2, RoundingMode.HALF_UP);
                        }
                        sum = sum.add(realAmount);
                        count++;

                        if (result.size() == 1) {
                            // Multiplying by 10000 undoes the 0.0001 factor, so ExField10 holds
                            // the share in the same unit as extRealPayAmount, as in the
                            // single-ticket branch.
                            result.get(0).setExField10(realAmount.multiply(new BigDecimal("10000")).toString());
                        } else {
                            // 比率均分
                            BigDecimal realRage = BigDecimal.ONE.divide(new BigDecimal(result.size()), 4, RoundingMode.HALF_UP);
                            for (int i = 0; i < result.size(); i++) {
                                GoodsTicket ticket = result.get(i);
                                BigDecimal singleTicketAmount = realRage.multiply(realAmount).setScale(2, RoundingMode.HALF_UP);
                                if (i == result.size() - 1) {
                                    // 最后一张票减去之前的
                                    singleTicketAmount = realAmount.subtract(new BigDecimal(result.size() - 1 ).multiply(singleTicketAmount)).setScale(2, RoundingMode.HALF_UP);
                                }
                                ticket.setExField10(singleTicketAmount.multiply(new BigDecimal("10000")).toString());
                            }
                        }
                    }
                }
                sendTicketList.addAll(result);
            }
        } else {
            throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + exchange.getEntitySubType());
        }

        // Ticket writing is skipped when no ticket was built. The exchange record below is saved
        // either way.
        if (CommonUtils.isNotEmptyForList(sendTicketList)) {
            makeGoodsTicket(connH2DB, msMemberDef, exchange, "1");

            GoodsTicketService.batchInsertByAutoGenarateTickets(mySqlConn, sendTicketList, exchange.getId(), exchange.getVerifyOfficeId(), false);

            GoodsTicketSynPrmUtils.addTicket(sendTicketList);

        }
        // Runs after the tickets are inserted, so a failed insert throws before the exchange is
        // saved.
        GrpExtProdExchangeRecordUtils.save(mySqlConn, exchange);

        VerifyResult result = new VerifyResult();
        result.exchangeDetailList = exchangeDetailList;
        result.sendTicketList = sendTicketList;
        return result;
    }
}
