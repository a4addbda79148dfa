package com.belbelio.pos.goods;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.goods.entity.GrpExtProdDef;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.goods.pojo.dou.CombinationPackageGroupDef;
import com.belbelio.pos.goods.pojo.dou.DouVerifyPrepareCertificate;
import com.belbelio.pos.goods.pojo.dou.DouVerifyRqItem;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.service.CombinationPackageDef;
import com.belbelio.pos.service.CombinationPackageDetailDef;
import com.belbelio.pos.service.MsCardTypeDef;
import com.belbelio.pos.service.ServiceCardDef;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;

public class ThirdPlatformGroupUtils {

    /**
     * Per-card pricing holder. All amounts are Long and may be null until a value is assigned.
     */
    private static class CardWithPrice {
        protected MsCardTypeDef msCardType;
        protected String cardTypeDefId;
        /**
         * 项目商品折扣总额
         */
        protected Long disValue;
        /**
         * 项目商品销售价（原价）
         */
        protected Long salesPrice;
        /**
         * 项目商品销售付款价
         */
        protected Long payPrice;
        /**
         * 项目商品成交价格
         */
        protected Long dealPrice;
        /**
         * 项目商品数量
         */
        protected Long salesNumber;
    }

    /**
     * Output bag shared by the verify steps. Each method fills only the fields it needs and leaves
     * the rest null.
     */
    private static class VerifyResult {
        // 核销信息
        protected List<GrpExtProdExchange> exchangeList;
        // 核销详细列表
        protected List<GrpExtProdExchangeDetail> exchangeDetailList;
        // 需要更新的核销详细列表
        protected List<GrpExtProdExchangeDetail> updateExchangeDetailList;
        // 需要发放的券
        protected List<GoodsTicket> sendTicketList;
        // 服务核销信息
        protected List<ServiceCardDef> serviceCardDefList;

        protected List<GoodsWithPrice> goodsWithPriceList;
    }

    private static Integer getNumber(List<GrpExtProdExchangeDetail> exchangeDetailList, GoodsDetailValue goodsDetail, Map<String, Integer> depositMap) throws Exception {
        if (CommonUtils.isEmptyForList(exchangeDetailList)) {
            // Returns null rather than throwing when there are no details, so callers must handle
            // a null count.
            return null;
        }
        // Matches by goods id and takes the first match. Any later detail with the same id is
        // ignored.
        GrpExtProdExchangeDetail detail = exchangeDetailList.stream()
                .filter(it -> it.getEntityDefId().equals(goodsDetail.getGoodsId()))
                .findFirst().orElse(null);
        if (null == detail) {
            throw new Exception("商品不存在");
        }
        // 判断多次核销与定金核销
        int number = 0;
        // exField1 holds the count for this item. A blank or non-positive value leaves 0, which
        // fails the check below. Text that is not a number throws NumberFormatException.
        if (StringUtils.isNotBlank(detail.getExField1()) && Integer.parseInt(detail.getExField1()) > 0) {
            number = Integer.parseInt(detail.getExField1());
        }
        // The deposit is put into depositMap before the count check. It therefore stays in the map
        // even if that check then throws.
        if (StringUtils.isNotBlank(detail.getExField2()) && Integer.parseInt(detail.getExField2()) > 0) {
            depositMap.put(goodsDetail.getGoodsId(), Integer.parseInt(detail.getExField2()));
        }
        if (number <= 0) {
            throw new Exception("商品数量不正确.");
        }
        goodsDetail.setSecurityCodes(detail.getExField3());
        return number;
    }

    private static VerifyResult preVerifyServiceCard(Connection connH2DB, Connection mySqlConn, String officeId, MsMemberDef msMemberDef, DouVerifyRqItem verifyItem, GrpExtProdDef grpExtProdDef, DouVerifyPrepareCertificate certificate, Map<String, Integer> otherContext) throws Exception {
        VerifyResult result = new VerifyResult();
        User currentUser = (User) Global.getContext("currentUser");
        List<GrpExtProdExchange> exchangeList = new ArrayList<>();
        // The exchange is built before any card lookup. It only reaches the result after every
        // check below passes.
        GrpExtProdExchange exchange = makeExchange(msMemberDef, null, grpExtProdDef, certificate);
        exchangeList.add(exchange);
        String desc = PlatformTypeEnum.getDescByKey(grpExtProdDef.getPlatformType());
        // 获取服务卡信息
        List<MsCardTypeDef> msCardTypeList = new ArrayList<>();
        if ("S".equals(grpExtProdDef.getEntitySubType())) {
            MsCardTypeDef msCardTypeDef = DataBaseHelper.queryOne(mySqlConn, MsCardTypeDef.class, "MsCardTypeDef.queryById.notDel", new Object[]{grpExtProdDef.getEntityDefId()});
            commonMsCardTypeDefChecked(msCardTypeDef, currentUser, desc);
            // A single service card is always counted as one.
            msCardTypeDef.setSalesNumber(1);
            msCardTypeList.add(msCardTypeDef);
        } else if ("SP".equals(grpExtProdDef.getEntitySubType())) {
            CombinationPackageDef combinationPackageDef = getCombinationPackageDef(connH2DB, mySqlConn, grpExtProdDef.getEntityDefId(), currentUser, desc);
            List<CombinationPackageDetailDef> detailList = combinationPackageDef.getDetailDefList();
            List<String> serviceIdList = new ArrayList<>();
            if (CommonUtils.isNotEmptyForList(detailList)) {
                // One goods-type fixed detail rejects the whole package, before any optional group
                // is looked at.
                for (CombinationPackageDetailDef detail : detailList) {
                    serviceIdList.add(detail.getCombinationPackageGoodsId());
                    if ("goods".equals(detail.getType())) {
                        throw new Exception("服务套餐不支持核销，请确认或者联系总部！服务套餐：[" + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
                    }
                }
            }
            Map<String, Integer> idMap = new HashMap<>();
            if (CommonUtils.isNotEmptyForList(combinationPackageDef.getGroupDefList())) {
                idMap = checkedCombinationDetailDef(verifyItem, combinationPackageDef.getGroupDefList());
                // From here on, detailList holds only the chosen optional details. Only those
                // receive quantities in the loop below.
                detailList = new ArrayList<>();
                for (CombinationPackageGroupDef groupDef : combinationPackageDef.getGroupDefList()) {
                    if (CommonUtils.isNotEmptyForList(groupDef.getOptionalDetailList())) {
                        for (CombinationPackageDetailDef detail : groupDef.getOptionalDetailList()) {
                            if (!idMap.containsKey(detail.getCombinationPackageGoodsId())) {
                                continue;
                            }
                            if ("goods".equals(detail.getType())) {
                                throw new Exception("服务套餐不支持核销，请确认或者联系总部！服务套餐：[" + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
                            }
                            detailList.add(detail);
                        }
                    }
                }
                serviceIdList.addAll(idMap.keySet());
            }
            String serviceSql = DataBaseHelper.getSql("MsCardTypeDef.queryByIdList.notDel");
            serviceSql = serviceSql.replace("{0}", PosUtils.buildInCondByList(serviceIdList));
            List<MsCardTypeDef> serviceDefList = DataBaseHelper.queryAll(mySqlConn, MsCardTypeDef.class, serviceSql, new Object[]{});
            // Check failures are collected so that every failing card is reported in one
            // comma-separated message.
            StringJoiner joiner = new StringJoiner(",");
            for (MsCardTypeDef msCardTypeDef : serviceDefList) {
                try {
                    commonMsCardTypeDefChecked(msCardTypeDef, currentUser, desc);
                } catch (Exception e) {
                    joiner.add(e.getMessage());
                }
            }
            if (StringUtils.isNotEmpty(joiner.toString())) {
                throw new Exception(joiner.toString());
            }
            // 设置每个服务的核销数量
            for (CombinationPackageDetailDef detail : detailList) {
                MsCardTypeDef msCardTypeDef = serviceDefList.stream()
                        .filter(item -> item.getId().equals(detail.getCombinationPackageGoodsId()))
                        .findFirst().orElse(null);
                // The package quantity is the default. A chosen optional quantity from idMap
                // replaces it.
                msCardTypeDef.setSalesNumber(detail.getNumber());
                if (idMap.containsKey(detail.getCombinationPackageGoodsId())) {
                    msCardTypeDef.setSalesNumber(idMap.get(detail.getCombinationPackageGoodsId()));
                }
                // 设置项目核销时，用来保存套餐信息
                msCardTypeDef.setPackId(detail.getCombinationPackageDefId());
            }
            msCardTypeList.addAll(serviceDefList);
            List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();
            for (MsCardTypeDef msCardTypeDef : msCardTypeList) {
                GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, null, msCardTypeDef.getId(), null);
                // The quantity is stored as text in exField1. verifyServiceCard parses it back to
                // rebuild its quantity map.
                exchangeDetail.setExField1(msCardTypeDef.getSalesNumber() + "");
                exchangeDetailList.add(exchangeDetail);
            }
            // Only the SP branch sets exchangeDetailList. For S it stays null.
            result.exchangeDetailList = exchangeDetailList;
        } else {
            throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + grpExtProdDef.getEntitySubType());
        }
        if (CommonUtils.isEmptyForList(msCardTypeList)) {
            throw new Exception("未找到可核销的服务");
        }
        for (MsCardTypeDef msCardTypeDef : msCardTypeList) {
            // Member limit check. With limit 5, 3 cards held, 1 returned with rollback on, and 2
            // already taken earlier in this action: adding 1 gives 2 + 3 = 5. That is not above 5,
            // so it passes and 3 is stored.
            if (null != msCardTypeDef.getLimitMemberCount() && msCardTypeDef.getLimitMemberCount() > 0L) { // 会员限购数量
                long memberServiceCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "ServiceCardDefCountByMemberId.query", new Object[]{msCardTypeDef.getId(), msMemberDef.getId()});
                // 是否回退
                if ("1".equals(msCardTypeDef.getReturnLimitRollbackFlag())) {
                    long memberServiceReturnCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "ServiceCardDefReturnCountByMemberId.query", new Object[]{msCardTypeDef.getId(), msMemberDef.getId()});
                    memberServiceCount = memberServiceCount - memberServiceReturnCount;
                }
                // The key is shared by all items of the same action, so several certificates for
                // one card type are summed against the member limit.
                String currActionKey = "S_" + msCardTypeDef.getId();
                Integer sendNumInCurrAction = otherContext.get(currActionKey);
                if (sendNumInCurrAction == null) {
                    sendNumInCurrAction = 0;
                }
                sendNumInCurrAction += msCardTypeDef.getSalesNumber();
                // 判断购买数量是否超限
                if ((memberServiceCount) + sendNumInCurrAction > msCardTypeDef.getLimitMemberCount()) {
                    // The remaining count shown in the message is clamped at 0 when returns have
                    // not brought the total back under the limit.
                    long balanceCount = msCardTypeDef.getLimitMemberCount() - memberServiceCount;
                    if (balanceCount < 0L) {
                        balanceCount = 0L;
                    }
                    throw new Exception(msCardTypeDef.getCardName() + "当前会员可购买张数只剩下" + balanceCount + "张");
                }
                // The running total is stored only after the check passes, so a rejected item adds
                // nothing.
                otherContext.put(currActionKey, sendNumInCurrAction);
            }

            // The sale limit compares against getCardNumber, not the sales number. It is not
            // tracked in otherContext, so items in one action are not summed here.
            if (null != msCardTypeDef.getLimitSaleCount() && msCardTypeDef.getLimitSaleCount() > 0L) { //服务卡可售卖张数
                long serviceCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "ServiceCardDefCountByCardTypeId.query", new Object[]{msCardTypeDef.getId()});
                if ("1".equals(msCardTypeDef.getReturnLimitRollbackFlag())) {
                    long memberServiceReturnCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "ServiceCardDefReturnCountByCardTypeId.query", new Object[]{msCardTypeDef.getId()});
                    serviceCount = serviceCount - memberServiceReturnCount;
                }

                // 判断购买数量是否超限
                if ((serviceCount) + msCardTypeDef.getCardNumber() > msCardTypeDef.getLimitSaleCount()) {
                    long balanceCount = msCardTypeDef.getLimitSaleCount() - serviceCount;
                    if (balanceCount < 0L) {
                        balanceCount = 0L;
                    }
                    throw new Exception(msCardTypeDef.getCardName() + "当前服务卡可购买张数只剩下" + balanceCount + "张");
                }
            }
        }
        result.exchangeList = exchangeList;
        return result;
    }

    private static VerifyResult verifyServiceCard(Connection connH2DB, Connection mySqlConn, MsMemberDef msMemberDef, GrpExtProdExchange exchange) throws Exception {
        User currentUser = (User) Global.getContext("currentUser");
        List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();
        String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());
        // 获取服务卡信息
        List<MsCardTypeDef> msCardTypeList = new ArrayList<>();
        // The same card checks run again here against current data before any card is created.
        if ("S".equals(exchange.getEntitySubType())) {
            MsCardTypeDef msCardTypeDef = DataBaseHelper.queryOne(mySqlConn, MsCardTypeDef.class, "MsCardTypeDef.queryById.notDel", new Object[]{exchange.getEntityDefId()});
            commonMsCardTypeDefChecked(msCardTypeDef, currentUser, desc);
            msCardTypeDef.setSalesNumber(1);
            msCardTypeList.add(msCardTypeDef);
            // The source code is the card id for S but the package code for SP.
            exchange.setExchangeSourceCode(msCardTypeDef.getId());
            exchange.setExchangeSourceName(msCardTypeDef.getCardName());
        } else if ("SP".equals(exchange.getEntitySubType())) {
            CombinationPackageDef combinationPackageDef = getCombinationPackageDef(connH2DB, mySqlConn, exchange.getEntityDefId(), currentUser, desc);
            exchange.setExchangeSourceCode(combinationPackageDef.getCode());
            exchange.setExchangeSourceName(combinationPackageDef.getName());
            List<CombinationPackageDetailDef> detailList = combinationPackageDef.getDetailDefList();
            List<String> serviceIdList = new ArrayList<>();
            if (CommonUtils.isNotEmptyForList(detailList)) {
                for (CombinationPackageDetailDef detail : detailList) {
                    serviceIdList.add(detail.getCombinationPackageGoodsId());
                    if ("goods".equals(detail.getType())) {
                        throw new Exception("服务套餐不支持核销，请确认或者联系总部！服务套餐：[" + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
                    }
                }
            }
            Map<String, Integer> idMap = new HashMap<>();
            if (CommonUtils.isNotEmptyForList(combinationPackageDef.getGroupDefList())) {
                // Quantities come from the rows saved at pre-verify (exField1), not from the
                // request. Rows without exField1 are skipped.
                List<GrpExtProdExchangeDetail> exchangeDetails = DataBaseHelper.queryAll(mySqlConn, GrpExtProdExchangeDetail.class, "grpExtProdExchangeDetail.queryByExchangeId", new Object[]{exchange.getId()});
                for (GrpExtProdExchangeDetail detail : exchangeDetails) {
                    if (null == detail.getExField1()) {
                        continue;
                    }
                    idMap.put(detail.getEntityDefId(), Integer.parseInt(detail.getExField1()));
                }
                serviceIdList.addAll(idMap.keySet());
                // The rows are read before this delete, so their quantities survive in idMap.
                // Swapping the order would lose them.
                DataBaseHelper.delete(mySqlConn, "grpExtProdExchangeDetail.delByExchangeId", new Object[]{exchange.getId()});
                detailList = combinationPackageDef.getGroupDefList().stream()
                        .flatMap(it -> it.getOptionalDetailList().stream())
                        .filter(it -> idMap.containsKey(it.getCombinationPackageGoodsId()))
                        .collect(Collectors.toList());
            }
            String serviceSql = DataBaseHelper.getSql("MsCardTypeDef.queryByIdList.notDel");
            serviceSql = serviceSql.replace("{0}", PosUtils.buildInCondByList(serviceIdList));
            List<MsCardTypeDef> serviceDefList = DataBaseHelper.queryAll(mySqlConn, MsCardTypeDef.class, serviceSql, new Object[]{});
            StringJoiner joiner = new StringJoiner(",");
            for (MsCardTypeDef msCardTypeDef : serviceDefList) {
                try {
                    commonMsCardTypeDefChecked(msCardTypeDef, currentUser, desc);
                } catch (Exception e) {
                    joiner.add(e.getMessage());
                }
            }
            if (StringUtils.isNotEmpty(joiner.toString())) {
                throw new Exception(joiner.toString());
            }
            // 设置每个服务的核销数量
            for (CombinationPackageDetailDef detail : detailList) {
                MsCardTypeDef msCardTypeDef = serviceDefList.stream()
                        .filter(item -> item.getId().equals(detail.getCombinationPackageGoodsId()))
                        .findFirst().orElse(null);
                msCardTypeDef.setSalesNumber(detail.getNumber());
                if (idMap.containsKey(detail.getCombinationPackageGoodsId())) {
                    msCardTypeDef.setSalesNumber(idMap.get(detail.getCombinationPackageGoodsId()));
                }
                // 设置项目核销时，用来保存套餐信息
                msCardTypeDef.setPackId(detail.getCombinationPackageDefId());
            }
            msCardTypeList.addAll(serviceDefList);
        } else {
            throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + exchange.getEntitySubType());
        }
        if (CommonUtils.isEmptyForList(msCardTypeList)) {
            throw new Exception("未找到可核销的服务");
        }
        // 计算成交价信息
        List<CardWithPrice> cardWithPriceList = countCardDealPrice(msCardTypeList, exchange);
        // The returned sales number becomes the exchange's bill id. It is also the key for reading
        // back the created cards.
        String serviceSalesNo = makeServiceCard(mySqlConn, connH2DB, msMemberDef, exchange, cardWithPriceList);
        exchange.setBillId(serviceSalesNo);
        // 服务核销完,需要把项目核销信息补充进去
        List<ServiceCardDef> serviceList = DataBaseHelper.queryAll(mySqlConn, ServiceCardDef.class, "ServiceListDetailWithMbr.query", new Object[]{serviceSalesNo});
        // One detail is built per created service card, linking sales detail, card type and card
        // id.
        for (ServiceCardDef serviceCardDef : serviceList) {
            GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, serviceCardDef.getSalesDetailId(), serviceCardDef.getMemberCardTypeId(), serviceCardDef.getId());
            exchangeDetailList.add(exchangeDetail);
        }
        //  删除原有的明细
        DataBaseHelper.delete(mySqlConn, "grpExtProdExchangeDetail.delByExchangeId", new Object[]{exchange.getId()});
        //  保存最终信息
        GrpExtProdExchangeRecordUtils.save(mySqlConn, exchange);
        VerifyResult result = new VerifyResult();
        result.exchangeDetailList = exchangeDetailList;
        result.serviceCardDefList = serviceList;
        return result;
    }
}
