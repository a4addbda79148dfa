package com.belbelio.pos.goods;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.goods.entity.GrpExtProdDef;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.goods.pojo.dou.DouVerifyPrepareCertificate;
import com.belbelio.pos.goods.pojo.dou.DouVerifyRqItem;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.service.CombinationPackageDef;
import com.belbelio.pos.service.ServiceCardDef;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;

public class ThirdPlatformGroupUtils {

    /**
     * Holds what pre-verification produces for one certificate; preVerifyGoods fills the exchange,
     * exchange detail and priced goods lists.
     */
    private static class VerifyResult {
        protected List<GrpExtProdExchange> exchangeList;
        protected List<GrpExtProdExchangeDetail> exchangeDetailList;
        protected List<GrpExtProdExchangeDetail> updateExchangeDetailList;
        protected List<GoodsTicket> sendTicketList;
        protected List<ServiceCardDef> serviceCardDefList;
        protected List<GoodsWithPrice> goodsWithPriceList;
    }

    // 保存团购券
    private static void makeGoodsTicket(Connection connH2DB, MsMemberDef msMemberDef, GrpExtProdExchange exchange, String type) throws SQLException {
        // Type "2" writes the same record with a negated amount, e.g. a real pay amount of 1500 is
        // stored as -1500.
        Long money = exchange.getExtRealPayAmount();
        if ("2".equals(type)) {
            money = exchange.getExtRealPayAmount() * -1;
        }
        String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());

        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern(DateUtils.DATA_TIME_PATTERN));
        User user = (User)Global.getContext("currentUser");
        // The "P" prefix plus a snowflake id gives each payment row its own sequence.
        String paySeq = "P" + SnowIdUtils.uniqueLong();

        // 团购核销支付记录
        List<Object> salePayArgsList = new ArrayList<>();
        // Argument order must match the column order of salesPay.insertGrpExchange; inserting or
        // moving an entry shifts every later column.
        salePayArgsList.add(paySeq);                                              //PAY_SEQ
        // The exchange id serves as both POS_SN and INVOICE_NO, which links the payment row to its
        // exchange.
        salePayArgsList.add(exchange.getId());                                    //POS_SN
        salePayArgsList.add(exchange.getId());                                    //INVOICE_NO
        salePayArgsList.add(PlatformTypeEnum.getPayWayByKey(exchange.getPlatformType()));           //PAY WAY
        salePayArgsList.add("1");                                            //PAY_MODE
        salePayArgsList.add(money);                                               //PAY_AMOUNT
        salePayArgsList.add(now);                                                 //PAY_DATE
        salePayArgsList.add(null);                                                //FEE_CODE
        salePayArgsList.add(user.getId());                                        //PAY_CASHIER
        salePayArgsList.add("ticket");                                            //PAY_CODE
        salePayArgsList.add(null);                                                //PAY_PHONE
        salePayArgsList.add(msMemberDef.getId());                                 //MEMBER_ID
        salePayArgsList.add(null);                                                //PAY_TICKET
        salePayArgsList.add(msMemberDef.getId());                                 //TICKET_SN
        salePayArgsList.add(Global.getContext("cycleId"));                                  //CYCLE_ID
        salePayArgsList.add(user.getId());             //CREATE_BY
        salePayArgsList.add(now);                                 //CREATE_DATE
        salePayArgsList.add(user.getId());             //UPDATE_BY
        salePayArgsList.add(now);                                 //UPDATE_DATE
        salePayArgsList.add(desc + "团购核销");                //REMARKS
        salePayArgsList.add("0");                                                 //DEL_FLAG
        salePayArgsList.add(user.getCompanyId());      //COMPANY_ID
        salePayArgsList.add(user.getOfficeId());       //OFFICE_ID
        salePayArgsList.add(Global.getMachineId());                                       // MACHINE_ID
        salePayArgsList.add("POS");                                               // DATA_SOURCE
        DataBaseHelper.save(connH2DB, "salesPay.insertGrpExchange", salePayArgsList.toArray());
    }

    // 核销前准备：构建核销记录和明细，扣减关联赠品数量（会修改depositMap），并校验商品状态和库存
    private static VerifyResult preVerifyGoods(Connection connH2DB, Connection mySqlConn, String officeId,
                                               MsMemberDef msMemberDef, DouVerifyRqItem verifyItem,
                                               GrpExtProdDef grpExtProdDef, DouVerifyPrepareCertificate certificate,
                                               Integer size, Map<String, Integer> depositMap,
                                               Map<String, Integer> copyDepositMap) throws Exception {

        VerifyResult result = new VerifyResult();
        User currentUser = (User) Global.getContext("currentUser");

        List<GrpExtProdExchange> exchangeList = new ArrayList<>();
        GrpExtProdExchange exchange = makeExchange(msMemberDef, null, grpExtProdDef, certificate);
        // Deposit settings are copied onto the exchange only when the certificate has related
        // gifts to hand out.
        if(!depositMap.isEmpty()){
            exchange.setDepositType(grpExtProdDef.getDepositType());
            exchange.setDesShopType(grpExtProdDef.getDesShopType());
            exchange.setDesShopValue(grpExtProdDef.getDesShopValue());
        }
        // Stays 1 unless platform "01" sends groupon type 7 with a pickup buy number, which then
        // multiplies every goods count below.
        int pickupTicketBuyNumber = 1;
        if ("01".equals(grpExtProdDef.getPlatformType()) && Objects.nonNull(verifyItem.getGrouponType()) && verifyItem.getGrouponType() == 7) {
            if (Objects.nonNull(verifyItem.getPickupTicketBuyNumber())) {
                exchange.setTimesCount(verifyItem.getPickupTicketBuyNumber());
                pickupTicketBuyNumber = verifyItem.getPickupTicketBuyNumber();
            }

        }
        exchangeList.add(exchange);
        String desc = PlatformTypeEnum.getDescByKey(grpExtProdDef.getPlatformType());

        // 这边把集中不同类型的数据全部映射成GoodsDetailValue
        List<GoodsDetailValue> goodsDetailValueList = new ArrayList<>();
        if ("G".equals(grpExtProdDef.getEntitySubType())) {
            GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{grpExtProdDef.getEntityDefId()});
            if (null == goodsDetail) {
                throw new Exception("没有找到可兑换的商品，请确认或联系总部");
            }
            // A missing number counts as one unit.
            Integer goodsCount = Optional.ofNullable(verifyItem.getNumber()).orElse(1);
            goodsDetail.setGoodsCount(goodsCount);
            // 设置商品数量
            goodsDetailValueList.add(goodsDetail);
        } else if ("GP".equals(grpExtProdDef.getEntitySubType())) {
            List<GoodsPackageDetail> goodsPackageDetails = DataBaseHelper.queryAll(mySqlConn, GoodsPackageDetail.class, "goodsPackageDetailById.query", new Object[]{grpExtProdDef.getEntityDefId()});
            if (CommonUtils.isEmptyForList(goodsPackageDetails)) {
                throw new Exception("包商品不存在或者已失效，请确认或联系总部");
            }
            List<String> goodsIds = goodsPackageDetails.stream().map(GoodsPackageDetail::getGoodsId).collect(Collectors.toList());
            String sql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds");
            sql = sql.replace("{0}", PosUtils.buildInCondByList(goodsIds));
            List<GoodsDetailValue> goodsDetails = DataBaseHelper.queryAll(connH2DB, GoodsDetailValue.class, sql, new Object[0]);

            StringJoiner joiner = new StringJoiner(",");
            for (GoodsPackageDetail detail : goodsPackageDetails) {
                // Goods are matched by id, and all missing barcodes are gathered so one error can
                // list every one of them.
                GoodsDetailValue goods = goodsDetails.stream().filter(item -> item.getGoodsId().equals(detail.getGoodsId())).findFirst().orElse(null);
                if (goods == null) {
                    joiner.add(detail.getBarCode());
                    continue;
                }
                // The package count is a string, so a non-numeric value throws
                // NumberFormatException; if a goods id appears on two package lines, the later
                // count overwrites the earlier one.
                int goodsCount = Integer.parseInt(detail.getGoodsCount());
                goods.setGoodsCount(goodsCount);
                goods.setGoodsPackageId(detail.getPackageId());
            }
            // 有商品信息不存在
            if (StringUtils.isNotEmpty(joiner.toString())) {
                throw new Exception("包商品内商品信息不存在，商品条码：" + joiner);
            }
            goodsDetailValueList.addAll(goodsDetails);
        } else if ("GC".equals(grpExtProdDef.getEntitySubType())) {
            CombinationPackageDef combinationPackageDef = getCombinationPackageDef(connH2DB, mySqlConn, grpExtProdDef.getEntityDefId(), currentUser, desc);
            // 校验组合商品数量
            Map<String, Integer> idMap = checkedCombinationDetailDef(verifyItem, combinationPackageDef.getGroupDefList());
            String sql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds");
            sql = sql.replace("{0}", PosUtils.buildInCondByList(new ArrayList<>(idMap.keySet())));
            List<GoodsDetailValue> goodsDetails = DataBaseHelper.queryAll(connH2DB, GoodsDetailValue.class, sql, new Object[0]);
            // A size mismatch means at least one combination goods is missing from the local
            // database.
            if (goodsDetails.size() != idMap.size()) {
                throw new Exception("本地商品和远程商品不一致，请同步商品信息");
            }
            goodsDetails.forEach(it -> it.setGoodsCount(idMap.get(it.getGoodsId())));
            goodsDetailValueList.addAll(goodsDetails);
        } else {
            throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + grpExtProdDef.getEntitySubType());
        }
        List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();
        for (GoodsDetailValue salesDetail : goodsDetailValueList) {
            // 构建核销详细记录
            GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, null, salesDetail.getGoodsId(), null);
            // ExField1 keeps the count for a single ticket before the pickup multiplier; e.g.
            // count 2 with buy number 3 stores "2" and then sets the count to 6.
            exchangeDetail.setExField1(salesDetail.getGoodsCount() + "");
            salesDetail.setGoodsCount(salesDetail.getGoodsCount() * pickupTicketBuyNumber);
            exchangeDetailList.add(exchangeDetail);
            //计算关联商品
            //如果该商品是关联关系的赠品组,那么需要排除关联赠送策略后的粒度
            if (depositMap.containsKey(salesDetail.getGoodsId())) {
                //核销了多少，就赠送多少赠品
                int depositNumber = Optional.ofNullable(depositMap.get(salesDetail.getGoodsId())).orElse(0);
                if(depositNumber <=0){
                    continue;
                }
                // With 5 gifts left and a count of 3, ExField2 is "3" and 2 remain; with 2 left
                // and a count of 3, ExField2 is "2" and the entry is removed.
                int i = depositNumber - salesDetail.getGoodsCount();
                if(i < 0){
                    exchangeDetail.setExField2(depositNumber + "");
                    //赠品已赠送完毕
                    depositMap.remove(salesDetail.getGoodsId());
                }else{
                    exchangeDetail.setExField2(salesDetail.getGoodsCount() + "");
                    depositMap.put(salesDetail.getGoodsId(),i);
                    if(i ==0){
                        //刚好相等
                        depositMap.remove(salesDetail.getGoodsId());
                    }
                }
            }

        }
        result.exchangeDetailList = exchangeDetailList;

        // Special prices are applied first so that the deal price calculation works from them and
        // from the already multiplied counts.
        convertSpecialPrice(connH2DB, goodsDetailValueList, officeId);
        // 计算处理后的价格
        result.goodsWithPriceList = countGoodsDealPrice(goodsDetailValueList, exchange);
        // 校验商品状态和库存
        StringJoiner joinerStatus = new StringJoiner("\n");
        StringJoiner joinerInv = new StringJoiner("\n");
        // Every goods is checked before anything is thrown, so one message lists all failing
        // items.
        for (GoodsDetailValue goodsDetailValue : goodsDetailValueList) {
            String limitStatus = Global.getPosProperties("pos.goods.limitstatus", "");
            // A goods with a restricted status is reported and skips the stock check.
            if (GoodsSalesController.containsCharFlag(limitStatus, ",", goodsDetailValue.getStatus())) {
                joinerStatus.add("[" + goodsDetailValue.getBarCode() + "]" + goodsDetailValue.getName());
                continue;
            }
            // Uses copyDepositMap, because depositMap was already reduced above and no longer
            // holds the original gift quantity.
            Integer depositNumber = Optional.ofNullable(copyDepositMap.get(goodsDetailValue.getGoodsId())).orElse(0);
            GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsDetailValue.getGoodsId());
            //如果不能为负库存则报库存不足异常
            if (Global.getPosProperties("negative.stock.flag").equals("false")) {
                if (null != goodInvCtrl) {
                    // Shortage means stock is below the demand of count times size minus gifts,
                    // unless gifts cover the demand exactly; e.g. stock 1, count 2, size 3 and no
                    // gifts gives 1 < 6. The long cast keeps the product from overflowing int.
                    if (goodInvCtrl.getQuantity() < (long) goodsDetailValue.getGoodsCount() * size - depositNumber && goodsDetailValue.getGoodsCount() * size != depositNumber) {
                        boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(
                                connH2DB, goodsDetailValue.getKindCode(), goodsDetailValue.getKindId(), goodsDetailValue.getGoodsId());
                        if (invCtrlFlag) {
                            // When the shop stock switch is "0", the message leaves out the
                            // current quantity.
                            if(!"0".equals(currentUser.getShopStockSwitch())){
                                joinerInv.add("[" + goodsDetailValue.getBarCode() + "]" + goodsDetailValue.getName()
                                        + "库存不足,当前库存数量：" + goodInvCtrl.getQuantity());
                            }else{
                                joinerInv.add("[" + goodsDetailValue.getBarCode() + "]" + goodsDetailValue.getName()
                                        + "库存不足");
                            }
                        }
                    }
                }
            }
        }
        // 有的商品状态不支持销售
        if (StringUtils.isNotEmpty(joinerStatus.toString())) {
            throw new Exception("商品状态不支持销售：" + joinerStatus);
        }
        // 有库存不足的商品
        if (StringUtils.isNotEmpty(joinerInv.toString())) {
            throw new Exception(joinerInv.toString());
        }

        // The exchange list is set only after every check has passed.
        result.exchangeList = exchangeList;
        return result;
    }
}
