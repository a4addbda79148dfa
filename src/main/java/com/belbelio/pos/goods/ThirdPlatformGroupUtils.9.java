package com.belbelio.pos.goods;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.goods.entity.GrpExtProdDef;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.goods.pojo.dou.DouVerifyPrepareCertificate;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.promotion.GoodsDetailValue;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

public class ThirdPlatformGroupUtils {

    /**
     * Holds one sold goods line with its prices and quantity; makeGoodsSales needs disValue and
     * salesNumber to be set.
     */
    private static class GoodsWithPrice {
        protected GoodsDetailValue goodsDetailValue;
        protected String goodsId;
        protected Long disValue;
        protected Long salesPrice;
        protected Long payPrice;
        protected Long dealPrice;
        protected Long salesNumber;


    }

    /**
     * Turns a whole amount into cents, and a null becomes 0, so 12 becomes 1200. The
     * multiplication is not checked for overflow.
     */
    private static Long longMul100(Long v) {
        if (v == null) {
            return 0L;
        }
        return v * 100L;
    }

    /**
     * 生成团购核销的销售单、销售明细和支付记录
     *
     * @param h2DbConn
     * @param msMember
     * @param exchange
     * @param goodsWithPriceList
     * @param depositMap
     * @param date
     * @return 销售单号
     * @throws Exception
     */
    private static String makeGoodsSales(Connection h2DbConn,  MsMemberDef msMember,
                                       GrpExtProdExchange exchange, List<GoodsWithPrice> goodsWithPriceList, Map<String, Integer> depositMap, String date) throws Exception {
        PlatformTypeEnum platformType = PlatformTypeEnum.getByKey(exchange.getPlatformType());
        // The header's amount columns take the platform's real paid amount, already in cents after
        // longMul100, and not a sum of the line prices.
        long payAmount = exchange.getExtRealPayAmount();
        long allDiscount = 0, allGoodsCount = 0;
        for (GoodsWithPrice goodsWithPrice : goodsWithPriceList) {
            // Every element's disValue and salesNumber must be non-null, because the Longs are
            // unboxed here. A discount of 300 on 2 units adds 600 to allDiscount.
            allDiscount += goodsWithPrice.disValue * goodsWithPrice.salesNumber;
            allGoodsCount += goodsWithPrice.salesNumber;
        }
        // The super member id falls back to exField12 when the member's own value is blank.
        String superMemberId = StringUtils.isBlank(msMember.getSuperMemberId()) ? msMember.getExField12() : msMember.getSuperMemberId();
        // A "currentUser" must be in the global context before this runs, since its id and office
        // are read without a null check.
        User currentUser = (User) Global.getContext("currentUser");
        List<Object> salesArgsList = new ArrayList<>();
        String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", h2DbConn);
        salesArgsList.add(salesNo);
        salesArgsList.add(salesNo);
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getOfficeId());
        salesArgsList.add("1");
        salesArgsList.add(msMember.getId());
        salesArgsList.add(superMemberId);
        salesArgsList.add(null);
        salesArgsList.add(currentUser.getId());
        // A blank exField1 is stored as null, not as an empty string; the detail and extend rows
        // below follow the same rule.
        if (StringUtils.isNotBlank(exchange.getExField1())) {
            salesArgsList.add(exchange.getExField1());
        } else {
            salesArgsList.add(null);
        }
        salesArgsList.add(Global.getMachineId());
        salesArgsList.add(payAmount);
        salesArgsList.add(payAmount);
        salesArgsList.add(allDiscount);
        salesArgsList.add(payAmount);
        salesArgsList.add("0");
        salesArgsList.add("0");
        salesArgsList.add(null);
        salesArgsList.add(Global.getContext("cycleId"));
        salesArgsList.add("1");
        salesArgsList.add("1");
        // Deposit type "1" labels the sale "DEPOSIT"; any other value, including null, labels it
        // "POS".
        if ("1".equals(exchange.getDepositType())) {
            salesArgsList.add("DEPOSIT");
        } else {
            salesArgsList.add("POS");
        }
        salesArgsList.add(null);
        salesArgsList.add(allGoodsCount);//购买数量 sales_number
        salesArgsList.add(null);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(platformType.getDesc() + "团购核销");
        salesArgsList.add("0");
        salesArgsList.add(null);//fast_status
        salesArgsList.add(null);//reject_remark
        salesArgsList.add(null);//pos_master_id
        salesArgsList.add(msMember.getSuperInstanceId());//sign_Store_Id 签约门店Id
        //exField5
        salesArgsList.add(PlatformTypeEnum.getSaleSourceByKey(exchange.getPlatformType()));
        // Maps the platform's sale source to banner_type: meiTuanVerify to "8", douVerify to "7",
        // kwaiVerify to "9".
        if("meiTuanVerify".equals(platformType.getSaleSource())){
            salesArgsList.add("8");//banner_type
        }else if("douVerify".equals(platformType.getSaleSource())){
            salesArgsList.add("7");//banner_type
        }else if("kwaiVerify".equals(platformType.getSaleSource())){
            salesArgsList.add("9");//banner_type
        }
        salesArgsList.add(msMember.getLevelId());

        // The values are bound by position, so every add above must stay in the column order of
        // the "goodssales.exField5.insert" statement.
        DataBaseHelper.save(h2DbConn, "goodssales.exField5.insert", salesArgsList.toArray());
        //增加销售记录.
        for (GoodsWithPrice goodsWithPrice : goodsWithPriceList) {
            GoodsDetailValue goodsDetail = goodsWithPrice.goodsDetailValue;
            List<Object> saleDetailsList = new ArrayList<Object>();
            String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", h2DbConn);
            saleDetailsList.add(detailId);
            saleDetailsList.add(salesNo);
            saleDetailsList.add(salesNo);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(goodsDetail.getBarCode());
            saleDetailsList.add(goodsDetail.getGoodsId());
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(goodsWithPrice.salesPrice);
            saleDetailsList.add(goodsWithPrice.payPrice);
            saleDetailsList.add(goodsWithPrice.dealPrice);
            saleDetailsList.add(goodsWithPrice.salesNumber);
            if (StringUtils.isNotBlank(exchange.getExField1())) {
                saleDetailsList.add(exchange.getExField1());
            } else {
                saleDetailsList.add(null);
            }
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(0);
            saleDetailsList.add("1");
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            // Detail amounts go in as given and are not recomputed here; a positive per-unit
            // discount marks the line with discount type "ZZ", and zero or negative leaves the
            // type null.
            if (goodsWithPrice.disValue > 0l) {
                saleDetailsList.add("ZZ"); //折扣类别
            }else {
                saleDetailsList.add(null); //折扣类别
            }
            saleDetailsList.add(goodsWithPrice.disValue);
            saleDetailsList.add(null);//是否有附属品
            saleDetailsList.add(goodsDetail.getGoodsPackageId());//来源于哪个组合商品
            saleDetailsList.add(currentUser.getId());
            saleDetailsList.add(date);
            saleDetailsList.add(currentUser.getId());
            saleDetailsList.add(date);
            saleDetailsList.add("");
            saleDetailsList.add("0");
            saleDetailsList.add(null);
            saleDetailsList.add(null);//smallType 卡相关类型(商品卡、礼券码)
            saleDetailsList.add(goodsDetail.getPurchasePrice());//采购价(取商品或库存价)exField1
            saleDetailsList.add(goodsDetail.getExField19());//deposit_corv
            saleDetailsList.add(goodsDetail.getExField20());//dep_validate_type
            //库存-----------------------------------
            if(!"1".equals(exchange.getDepositType())){
                //非定金核销情况下，先判断是否是定金商品
                long salesNumber = goodsWithPrice.salesNumber;
                // Deposit verification (type "1") never deducts stock. Otherwise units already
                // covered by a deposit are excluded: 3 sold with 1 in depositMap deducts 2, and a
                // result of zero or less deducts nothing.
                if (depositMap.containsKey(goodsDetail.getGoodsId())) {
                    salesNumber = salesNumber - depositMap.get(goodsDetail.getGoodsId());
                }
                if(salesNumber>0){
                    GoodsBaseUtils.updateGoodsInvCtrlQuantity(h2DbConn, goodsDetail.getGoodsId(),currentUser.getOfficeId(), salesNumber);
                }
            }
            //安全码
            List<GoodsSalesDetailExtend> goodsSalesDetailExtendListTem = new ArrayList<>();
            if (StringUtils.isNotBlank(goodsDetail.getSecurityCodes())) {
                // Codes are split on commas, and each piece, including an empty one from ",,",
                // becomes its own extend row.
                String[] securityCodeArr = goodsDetail.getSecurityCodes().split(",");
                for (String securityCode : securityCodeArr) {
                    GoodsSalesDetailExtend goodsSalesDetailExtend = new GoodsSalesDetailExtend();
                    goodsSalesDetailExtend.setGoodsId(goodsDetail.getGoodsId());
                    goodsSalesDetailExtend.setSecurityCode(securityCode);
                    goodsSalesDetailExtendListTem.add(goodsSalesDetailExtend);
                }
            }

            // Security-code rows are written only when the POS property is exactly "true"; any
            // other value, or a missing property (default "false"), skips them.
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            if ("true".equals(securityCodeFlag)) {
                if (null != goodsSalesDetailExtendListTem && !goodsSalesDetailExtendListTem.isEmpty()) {
                    if (!goodsSalesDetailExtendListTem.isEmpty()) {
                        //sales_quantity
                        long invQuantity = 0;
                        GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(
                                h2DbConn, goodsDetail.getGoodsId());
                        if (null != goodInvCtrl) {
                            // Manage mode "2" counts as 999999 in stock. With no stock-control
                            // record the count stays 0, so every security code below is flagged
                            // "1".
                            if ("2".equals(goodInvCtrl.getManageMode())) {
                                invQuantity = 999999;
                            } else {
                                invQuantity = goodInvCtrl.getQuantity();
                            }
                        }
                        for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendListTem) {
                            List<Object> saleDetailsExtendList = new ArrayList<Object>();
                            int count = 0;
                            String id = "E"
                                    + PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 3) + count;
                            saleDetailsExtendList.add(id);
                            saleDetailsExtendList.add(salesNo);
                            saleDetailsExtendList.add(detailId);
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add(goodsSalesDetailExtend
                                    .getSecurityCode());
                            //sales_office_id
                            saleDetailsExtendList.add(currentUser.getOfficeId());
                            //sales_user_id
                            saleDetailsExtendList.add(currentUser.getId());
                            if (StringUtils.isNotBlank(exchange.getExField1())) {
                                saleDetailsExtendList.add(exchange.getExField1());
                            } else {
                                saleDetailsExtendList.add(null);
                            }
                            saleDetailsExtendList.add(Global.getMachineId());
                            saleDetailsExtendList.add(goodsDetail.getGoodsId());
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add("securitycode");
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add(currentUser.getId());
                            saleDetailsExtendList.add(date);
                            saleDetailsExtendList.add(currentUser.getId());
                            saleDetailsExtendList.add(date);
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add("0");
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add("sales");

                            saleDetailsExtendList.add("1");
                            saleDetailsExtendList.add(null);
                            // Each security code uses one unit of the counted stock. With a stock
                            // of 1 and two codes, the first row gets "0" and the second gets "1".
                            if (invQuantity >= 1) {
                                saleDetailsExtendList.add("0");
                            } else {
                                saleDetailsExtendList.add("1");
                            }
                            invQuantity -= 1;
                            saleDetailsExtendList.add(msMember.getId());
                            DataBaseHelper.save(h2DbConn, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
                            count++;
                        }
                    }
                }
            }

            DataBaseHelper.save(h2DbConn, "goodsalesdetails.insert", saleDetailsList.toArray());
            GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(h2DbConn, salesNo, detailId, goodsDetail.getGoodsId(), null, null, currentUser.getOfficeId(), null, date, "0");
        }
        //插入的支付信息
        String paySeq = "P" + SnowIdUtils.uniqueLong();
        List<Object> salePayArgsList = new ArrayList<Object>();
        salePayArgsList.add(paySeq);
        salePayArgsList.add(salesNo);
        salePayArgsList.add(salesNo);
        // One payment row carries the whole real paid amount, with the pay way chosen by platform
        // type.
        salePayArgsList.add(PlatformTypeEnum.getPayWayByKey(exchange.getPlatformType()));
        salePayArgsList.add("1");
        salePayArgsList.add(payAmount);//金额
        salePayArgsList.add(date);

        salePayArgsList.add(null);
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add("sales");
        salePayArgsList.add(null);
        salePayArgsList.add(msMember.getId());
        salePayArgsList.add(null);
        salePayArgsList.add(msMember.getId());
        salePayArgsList.add(Global.getContext("cycleId"));
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add(date);
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add(date);
        salePayArgsList.add(platformType.getDesc() + "团购核销");
        salePayArgsList.add("0");
        salePayArgsList.add(currentUser.getCompanyId());
        salePayArgsList.add(currentUser.getOfficeId());
        salePayArgsList.add(Global.getMachineId());
        //sales_channle_id
        salePayArgsList.add("POS");

        // The values are bound by position and must follow the column order of
        // "salesPay.insertGrpExchange".
        DataBaseHelper.save(h2DbConn, "salesPay.insertGrpExchange", salePayArgsList.toArray());
        return salesNo;
    }



    /**
     * 组装团购核销数据
     *
     * @param msMemberDef
     * @param salesNo
     * @param grpExtProdDef
     * @param certificate
     * @return
     */
    private static GrpExtProdExchange makeExchange(MsMemberDef msMemberDef, String salesNo, GrpExtProdDef grpExtProdDef,
                                                   DouVerifyPrepareCertificate certificate) {
        // Builds an exchange record in status "1" for one certificate and links it to the sale
        // salesNo. The amount fields are stored in cents.
        GrpExtProdExchange exchange = new GrpExtProdExchange();
        User currentUser = (User) Global.getContext("currentUser");
        Date now = new Date();
        String id = SnowIdUtils.uniqueLong();
        exchange.setId(id);

        // This writes the new exchange id back into the caller's certificate, which is how the
        // certificate is tied to the exchange.
        certificate.setExchangeId(id);
        //会员id
        exchange.setMemberId(msMemberDef.getId());
        //平台类型
        exchange.setPlatformType(grpExtProdDef.getPlatformType());
        //团购商品ID
        exchange.setProdDefId(grpExtProdDef.getId());
        //兑换实体
        exchange.setEntityType(grpExtProdDef.getEntityType());
        //兑换实体的子类型
        exchange.setEntitySubType(grpExtProdDef.getEntitySubType());
        //兑换的实体定义ID
        exchange.setEntityDefId(grpExtProdDef.getEntityDefId());
        //对应的销售间ID
        exchange.setBillId(salesNo);
        //预领码
        exchange.setExtPrecertificateId(certificate.getPreCertificateId());
        //密文编号
        exchange.setExtEncryptedCode(certificate.getEncryptedCode());
        //原价，单位分
        exchange.setExtOriginalAmount(longMul100(certificate.getOriginalAmount()));
        //市场价
        exchange.setExtListMarketAmount(longMul100(certificate.getListMarketAmount()));
        //交易金额（应付）
        exchange.setExtPayAmount(longMul100(certificate.getPayAmount()));
        //商家券
        exchange.setExtMerchantTicketAmount(longMul100(certificate.getMerchantTicketAmount()));
        //平台红包
        exchange.setExtPaymentDiscountAmount(longMul100(certificate.getPaymentDiscountAmount()));
        //平台立减
        exchange.setExtPlatformDiscountAmount(longMul100(certificate.getPlatformDiscountAmount()));
        //平台券
        exchange.setExtCouponPayAmount(longMul100(certificate.getCouponPayAmount()));
        //实款
        exchange.setExtRealPayAmount(longMul100(certificate.getRealPayAmount()));
        //状态：1、正常
        exchange.setStatus("1");
        //核销人ID
        exchange.setVerifyBy(currentUser.getId());
        //核销日期
        exchange.setVerifyDate(now);
        //核销人机构
        exchange.setVerifyOfficeId(currentUser.getOfficeId());
        //创建人ID
        exchange.setCreateBy(currentUser.getId());
        //创建日期
        exchange.setCreateDate(now);
        //更新人ID
        exchange.setUpdateBy(currentUser.getId());
        //更新日期
        exchange.setUpdateDate(now);
        //删除标识
        exchange.setDelFlag("0");
        //销售渠道
        exchange.setSalesChannelId("POS");
        //销售单来源
        exchange.setBillSource("");

        exchange.setOrderId(certificate.getOrderId());
        exchange.setSerialNumber(certificate.getSerialNumber());
        exchange.setTimesCount(certificate.getTimesCount());

        String machineId = Global.getMachineId();
        exchange.setMachineId(machineId);

        return exchange;

    }

    /**
     * Copies member, platform, entity type and bill from the exchange, so the exchange must
     * already have its id and bill id set.
     */
    private static GrpExtProdExchangeDetail makeExchangeDetail(GrpExtProdExchange exchange, String detailId,
                                                               String entityDefId, String entityId) {
        GrpExtProdExchangeDetail detail = new GrpExtProdExchangeDetail();
        User currentUser = (User) Global.getContext("currentUser");
        Date now = new Date();
        String id = SnowIdUtils.uniqueLong();
        detail.setId(id);
        //对应团购核销ID
        detail.setExchangeId(exchange.getId());
        //会员id
        detail.setMemberId(exchange.getMemberId());
        //平台类型
        detail.setPlatformType(exchange.getPlatformType());
        //兑换实体
        detail.setEntityType(exchange.getEntityType());
        //兑换实体的子类型
        detail.setEntitySubType(exchange.getEntitySubType());
        //兑换的实体定义ID
        detail.setEntityDefId(entityDefId);
        //商品ID 生成的商品ID 非团购商品ID
        detail.setEntityId(entityId);
        //对应的销售间ID
        detail.setBillId(exchange.getBillId());
        //对应的销售间明细ID
        detail.setBillDetailId(detailId);
        //创建人ID
        detail.setCreateBy(currentUser.getId());
        //创建日期
        detail.setCreateDate(now);
        //更新人ID
        detail.setUpdateBy(currentUser.getId());
        //更新日期
        detail.setUpdateDate(now);
        //删除标识
        detail.setDelFlag("0");

        return detail;

    }


    /**
     * One row of 38 positional parameters is built per exchange, in the column order of
     * "grpExtExchange.insert".
     */
    private static void batchInsertExchange(Connection mySqlConn, List<GrpExtProdExchange> exchangeList) throws SQLException {
        User currentUser = (User) Global.getContext("currentUser");
        String date = Global.getCurDateTime();
        String createBy = currentUser.getId();
        // An empty list gives a zero-row array to batchSave.
        Object[][] exchangeParam = new Object[exchangeList.size()][];
        String sqlKey = "grpExtExchange.insert";
        for (int i = 0; i < exchangeList.size(); i++) {
            GrpExtProdExchange exchange = exchangeList.get(i);
            exchangeParam[i] = new Object[38];
            exchangeParam[i][0] = exchange.getId();
            exchangeParam[i][1] = exchange.getMemberId();
            exchangeParam[i][2] = exchange.getPlatformType();
            exchangeParam[i][3] = exchange.getProdDefId();
            exchangeParam[i][4] = exchange.getEntityType();
            exchangeParam[i][5] = exchange.getEntitySubType();
            exchangeParam[i][6] = exchange.getEntityDefId();
            exchangeParam[i][7] = exchange.getBillId();
            exchangeParam[i][8] = exchange.getExtPrecertificateId();
            exchangeParam[i][9] = exchange.getExtEncryptedCode();
            exchangeParam[i][10] = exchange.getStatus();

            // Verifier, creator and updater are all the current user, and every date is the
            // current time, whatever values the exchange object holds; the delete flag is always
            // "0".
            exchangeParam[i][11] = createBy;
            exchangeParam[i][12] = date;
            exchangeParam[i][13] = exchange.getVerifyOfficeId();
            exchangeParam[i][14] = createBy;
            exchangeParam[i][15] = date;
            exchangeParam[i][16] = createBy;
            exchangeParam[i][17] = date;
            exchangeParam[i][18] = exchange.getRemarks();
            exchangeParam[i][19] = "0";
            exchangeParam[i][20] = exchange.getMachineId();

            exchangeParam[i][21] = exchange.getSalesChannelId();
            exchangeParam[i][22] = exchange.getBillSource();
            exchangeParam[i][23] = exchange.getExtOriginalAmount();
            exchangeParam[i][24] = exchange.getExtListMarketAmount();
            exchangeParam[i][25] = exchange.getExtPayAmount();

            exchangeParam[i][26] = exchange.getExtMerchantTicketAmount();
            exchangeParam[i][27] = exchange.getExtPaymentDiscountAmount();
            exchangeParam[i][28] = exchange.getExtPlatformDiscountAmount();
            exchangeParam[i][29] = exchange.getExtCouponPayAmount();
            exchangeParam[i][30] = exchange.getExtRealPayAmount();

            exchangeParam[i][31] = exchange.getOrderId();
            exchangeParam[i][32] = exchange.getTimesCount();
            exchangeParam[i][33] = exchange.getSerialNumber();
            exchangeParam[i][34] = exchange.getExField1();
            exchangeParam[i][35] = exchange.getDepositType();

            exchangeParam[i][36] = exchange.getDesShopType();
            exchangeParam[i][37] = exchange.getDesShopValue();
        }

        DataBaseHelper.batchSave(mySqlConn, sqlKey, exchangeParam);
    }

    /**
     * Issues one update per detail rather than a batch, binding the bill detail id, the current
     * user id and the detail id in that order.
     */
    private static void batchUpdateExchangeDetail(Connection mySqlConn, List<GrpExtProdExchangeDetail> exchangeDetailList) throws SQLException {
        User currentUser = (User) Global.getContext("currentUser");
        String createBy = currentUser.getId();
        for (GrpExtProdExchangeDetail detail : exchangeDetailList) {
            DataBaseHelper.update(mySqlConn, "grpExtExchangeDetail.update", detail.getBillDetailId(), createBy, detail.getId());
        }
    }

}
