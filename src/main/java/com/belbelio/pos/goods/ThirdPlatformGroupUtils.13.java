package com.belbelio.pos.goods;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles refunds and revocations of third-party group-buy verifications. It writes a negative
 * sale with its details and payments, and recalls the coupons that the original sale gave out.
 */
public class ThirdPlatformGroupUtils {


    private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);

    /**
     * @discription: 团购退货核销赠送优惠券
     */
    private static void refundSalesRefundTicket(Connection mySqlConn, Connection connH2DB, String salesId, String memberId, String type, String platformType) throws SQLException {
        // Recalls the coupons issued by sale salesId. type "1" means revocation and anything else
        // means return; it only changes the wording of messages and remarks. Both checks below
        // stay off unless their property is "true", case ignored.
        List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "GoodTicketBySaleNo.query", new Object[]{salesId});
        if (CommonUtils.isEmptyForList(goodsSendTicketList)) {
            return;
        }
        User currentUser = (User) Global.getContext("currentUser");
        // Status "02" counts as used. Gift-card and other coupons are checked under separate
        // switches, so one kind can block the refund while the other is allowed through.
        List<GoodsTicket> normalGoodsTickets = goodsSendTicketList.stream().filter(it -> !"giftCoupons".equals(it.getClassifyMode())).collect(Collectors.toList());
        long normalCount = normalGoodsTickets.stream().filter(it -> "02".equals(it.getStatus())).count();
        String flag = Global.getPosConfigEnv("arm-pos.properties", "pos.refund.sendTicketValidate", "false");
        if ("true".equalsIgnoreCase(flag) && normalCount > 0) {
            throw new ArmException(String.format("团购核销商品赠送优惠券（不含礼品卡）：%d张，已使用：%d张，不允许%s", goodsSendTicketList.size(), normalCount, "1".equals(type) ? "撤销" : "退货"));
        }
        //过滤出礼品卡的数量
        List<GoodsTicket> giftGoodsTickets = goodsSendTicketList.stream().filter(it -> "giftCoupons".equals(it.getClassifyMode())).collect(Collectors.toList());
        //过滤出已使用的
        long giftCouponsUsedCount = giftGoodsTickets.stream().filter(it -> "02".equals(it.getStatus())).count();
        String giftCouponsCountFlag = Global.getPosConfigEnv("arm-pos.properties", "pos.refund.sendGiftTicketValidate", "false");
        if ("true".equalsIgnoreCase(giftCouponsCountFlag) && giftCouponsUsedCount > 0) {
            throw new ArmException(String.format("团购核销商品赠送礼品卡：%d张，已使用：%d张，不允许%s", giftGoodsTickets.size(), giftCouponsUsedCount, "1".equals(type) ? "撤销" : "退货"));
        }
        // Only tickets owned by memberId with status "01" or "04" are recalled. memberId must not
        // be null here, or equals throws NullPointerException. Used tickets whose check is
        // switched off are left untouched. Example: with four tickets, one used and three in "01",
        // and both switches off, three are recalled.
        goodsSendTicketList = goodsSendTicketList.stream().filter(it -> memberId.equals(it.getMemberId())).filter(it -> Arrays.asList("01", "04").contains(it.getStatus())).collect(Collectors.toList());
        if (CommonUtils.isEmptyForList(goodsSendTicketList)) {
            return;
        }
        String desc = PlatformTypeEnum.getDescByKey(platformType);
        String typeName = "1".equals(type) ? "团购撤销" : "团购退货";
        int ticketSize = goodsSendTicketList.size();
        // Columns follow the parameter order of "salesRefundSendTicket.update", not the order they
        // are assigned in: status, a null, operator, time, remark, "1", ticket id.
        Object[][] ticketUpdateArray = new Object[ticketSize][7];
        int ii = 0;
        for (GoodsTicket ticket : goodsSendTicketList) {
            // The in-memory status is changed as well, so addTicket below receives the tickets
            // already marked "03".
            ticket.setStatus("03");
            ticketUpdateArray[ii][0] = "03";
            ticketUpdateArray[ii][1] = null;
            ticketUpdateArray[ii][5] = "1";
            ticketUpdateArray[ii][2] = currentUser.getId();
            ticketUpdateArray[ii][3] = Global.getCurDateTime();
            ticketUpdateArray[ii][4] = desc + typeName;
            ticketUpdateArray[ii][6] = ticket.getId();
            ii++;
        }
        // The try wraps the whole loop. The first failing recall skips the remaining tickets, and
        // the error is only logged, so the promotion sync and the status update below still run.
        try {
            for (GoodsTicket ticket : goodsSendTicketList) {
                YouZanGoodsTicketService.recallYouZanTicket(ticket, memberId);
            }
        } catch (Exception e) {
            LOG.error("有赞回收自动发券", e);
        }
        GoodsTicketSynPrmUtils.addTicket(goodsSendTicketList);
        DataBaseHelper.batchSave(mySqlConn, "salesRefundSendTicket.update", ticketUpdateArray);
    }


    /**
     * @discription: 三方退货保存退货单
     */
    private static String refundGoodsSale(Connection mySqlConn, Connection connH2DB, GrpExtProdExchange exchange, String salesId, MsMemberDef msMember, String guideId, String msg) throws Exception {
        // Builds the return sale in the local H2 store from the original sale and returns the new
        // sale number. msg is the action word placed in error messages and remarks. Nothing here
        // commits or rolls back; that is left to the caller's connections.
        PlatformTypeEnum platformType = PlatformTypeEnum.getByKey(exchange.getPlatformType());
        // When a date can be cut from salesId, MySQL reads use the date-bounded queries, which
        // take that date twice.
        String dateString = CommonUtils.getSubstringDate(salesId);
        // Any existing sale that points to salesId as its original, found locally or in MySQL,
        // blocks a second return.
        List<GoodsSales> otherRefundSalesListLocal = DataBaseHelper.queryAll(connH2DB, GoodsSales.class, "goodssalesOriInfo.query.bySalesNo", new Object[]{salesId});
        if (CommonUtils.isEmptyForList(otherRefundSalesListLocal)) {
            otherRefundSalesListLocal = DataBaseHelper.queryAll(mySqlConn, GoodsSales.class, "goodssalesOriInfo.query.bySalesNo", new Object[]{salesId});
        }
        if (CommonUtils.isNotEmptyForList(otherRefundSalesListLocal)) {
            throw new ArmException("当前单据已退货不允许" + msg + "！");
        }
        GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{salesId});
        // A deposit record in any status other than "1" blocks the return.
        if (null != goodsSalesDeposit) {
            if (!"1".equals(goodsSalesDeposit.getSalesStatus())) {
                throw new ArmException("该单还有寄存未提货商品，请先完成提货");
            }
        }
        GoodsSales goodsSales;
        if (StringUtils.isNotEmpty(dateString)) {
            goodsSales = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesById.query.data.mysql", new Object[]{salesId, dateString, dateString});
        } else {
            goodsSales = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesById.query.data", new Object[]{salesId});
        }
        if (null == goodsSales) {
            throw new ArmException("单据未生成，请稍后再试");
        }
        // Details and payments are read from H2 first, and from MySQL only when H2 has none. An
        // empty result from both aborts with a try-later message.
        List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class, "goodsSalesDetail.queryBySalesId", new Object[]{salesId});
        if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
            if (StringUtils.isNotEmpty(dateString)) {
                goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "goodsSalesDetail.queryBySalesIdAndDate", new Object[]{salesId, dateString, dateString});
            } else {
                goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "goodsSalesDetail.queryBySalesId", new Object[]{salesId});
            }
        }
        if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
            throw new ArmException("单据明细未生成，请稍后再试");
        }
        List<GoodsSalesPay> goodsSalesPay = DataBaseHelper.queryAll(connH2DB, GoodsSalesPay.class, "salesPayBySalesNo.query", new Object[]{salesId});
        if (CommonUtils.isEmptyForList(goodsSalesPay)) {
            if (StringUtils.isNotEmpty(dateString)) {
                goodsSalesPay = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "salesPayBySalesNo.query.mysql", new Object[]{salesId, dateString, dateString});
            } else {
                goodsSalesPay = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "salesPayBySalesNo.query", new Object[]{salesId});
            }
        }
        if (CommonUtils.isEmptyForList(goodsSalesPay)) {
            throw new ArmException("支付数据未生成，请稍后再试");
        }
        User currentUser = (User) Global.getContext("currentUser");
        // Values are positional and must match the column order of "goodssales.exField5.insert".
        // Adding or dropping one shifts every later column.
        List<Object> salesArgsList = new ArrayList<>();
        String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);
        String date = Global.getCurDateTime();
        // The new salesNo fills both the sale id and the related-sale id.
        salesArgsList.add(salesNo);
        salesArgsList.add(salesNo);
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getOfficeId());
        //退货
        salesArgsList.add("2");
        salesArgsList.add(goodsSales.getMemberId());
        //大会员
        salesArgsList.add(goodsSales.getSuperMemberId());
        //退货原单
        salesArgsList.add(salesId);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(guideId);
        //机器号
        salesArgsList.add(Global.getMachineId());

        // Money fields are negated, so an original due pay of 120.0 is stored as -120.0.
        salesArgsList.add(-goodsSales.getDuePay());
        salesArgsList.add(-goodsSales.getRealPay());
        salesArgsList.add(-goodsSales.getDiscount());
        salesArgsList.add(-goodsSales.getReceivedMoney());
        //未审核
        salesArgsList.add("0");
        //未完成
        salesArgsList.add("0");
        //配送地址
        salesArgsList.add(null);
        salesArgsList.add(Global.getContext("cycleId"));
        //塞入线上提醒已发货
        salesArgsList.add("1");
        //是否打印小票 已打印 1 退货不打小票
        salesArgsList.add("1");
        //销售渠道
        salesArgsList.add(goodsSales.getSalesChannelId());
        salesArgsList.add(null);
        //商品数
        salesArgsList.add(goodsSales.getGoodsAmount());

        salesArgsList.add(null);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(platformType.getDesc() + "团购核销" + msg);

        salesArgsList.add("0");
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(platformType.getSaleSource());
        // Sale source codes: meiTuanVerify gives 8, douVerify gives 7, kwaiVerify gives 9.
        if ("meiTuanVerify".equals(platformType.getSaleSource())) {
            salesArgsList.add("8");
        } else if ("douVerify".equals(platformType.getSaleSource())) {
            salesArgsList.add("7");
        } else if ("kwaiVerify".equals(platformType.getSaleSource())) {
            salesArgsList.add("9");
        }
        salesArgsList.add(goodsSales.getExField6());
        DataBaseHelper.save(connH2DB, "goodssales.exField5.insert", salesArgsList.toArray());

        // Extension rows of the original sale are grouped below by original detail id, so each new
        // detail can copy its own security codes.
        List<GoodsSalesDetailExtend> newDetailExtendList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class, "goodsSalesDetailExtend.selectOriAll", new Object[]{salesId});

        List<GoodsSalesDetailExtend> newDetailExtendPickList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class, "goodsSalesDetailExtend.selectPick", new Object[]{salesId});

        // Pick rows are grouped by security code. Only the first row's pickId for each code is
        // used.
        Map<String, List<GoodsSalesDetailExtend>> goodsSalesDetailExtendPickMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(newDetailExtendPickList)) {
            for (GoodsSalesDetailExtend key : newDetailExtendPickList) {
                if (goodsSalesDetailExtendPickMap.get(key.getSecurityCode()) == null) {
                    List<GoodsSalesDetailExtend> temp = new ArrayList<>();
                    temp.add(key);
                    goodsSalesDetailExtendPickMap.put(key.getSecurityCode(), temp);
                } else {
                    List<GoodsSalesDetailExtend> temp = goodsSalesDetailExtendPickMap.get(key.getSecurityCode());
                    temp.add(key);
                    goodsSalesDetailExtendPickMap.put(key.getSecurityCode(), temp);
                }
            }
        }

        Map<String, List<GoodsSalesDetailExtend>> goodsSalesDetailExtendMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(newDetailExtendList)) {
            for (GoodsSalesDetailExtend key : newDetailExtendList) {
                if (goodsSalesDetailExtendMap.get(key.getSalesDetailId()) == null) {
                    List<GoodsSalesDetailExtend> temp = new ArrayList<>();
                    temp.add(key);
                    goodsSalesDetailExtendMap.put(key.getSalesDetailId(), temp);
                } else {
                    List<GoodsSalesDetailExtend> temp = goodsSalesDetailExtendMap.get(key.getSalesDetailId());
                    temp.add(key);
                    goodsSalesDetailExtendMap.put(key.getSalesDetailId(), temp);
                }
            }
        }

        for (GoodsSalesDetail goodsDetail : goodsSalesDetailList) {
            List<Object> saleDetailsList = new ArrayList<>();
            // Each original detail gets a new D-sequence id under the return sale. Its quantity is
            // negated, so 2 sold becomes -2, and the same -2 is passed to the inventory update.
            String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", connH2DB);
            //明细id
            saleDetailsList.add(detailId);
            //退货销售单id
            saleDetailsList.add(salesNo);
            saleDetailsList.add(salesNo);
            //退货原单id及原单销售明细id
            saleDetailsList.add(goodsDetail.getSalesId());
            saleDetailsList.add(goodsDetail.getId());
            //重录条码
            saleDetailsList.add(goodsDetail.getBarCode());
            saleDetailsList.add(goodsDetail.getGoodsId());
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(goodsDetail.getSalesPrice());
            saleDetailsList.add(goodsDetail.getPayPrice());
            saleDetailsList.add(goodsDetail.getDealPrice());
            saleDetailsList.add(-goodsDetail.getSalesNumber());
            //导购
            saleDetailsList.add(guideId);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            //商品辅营类型
            saleDetailsList.add(null);
            //商品搭配金额 关联 商品辅营
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            //折上折金额
            saleDetailsList.add(null);
            saleDetailsList.add(0);
            saleDetailsList.add("1");
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            //是否线上超卖核销
            saleDetailsList.add(null);
            saleDetailsList.add(goodsDetail.getGoodsPackageId());
            saleDetailsList.add(currentUser.getId());
            saleDetailsList.add(date);
            saleDetailsList.add(currentUser.getId());
            saleDetailsList.add(date);
            saleDetailsList.add("");
            //是否赠品
            saleDetailsList.add("0");
            //生效日期
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(goodsDetail.getPurchasePrice());
            saleDetailsList.add(goodsDetail.getExField19());
            saleDetailsList.add(goodsDetail.getExField20());

            //退货库存
            GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, goodsDetail.getGoodsId(), currentUser.getOfficeId(), -goodsDetail.getSalesNumber());


            DataBaseHelper.save(connH2DB, "goodsalesdetails.insert", saleDetailsList.toArray());

            GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(connH2DB, salesNo, detailId, goodsDetail.getGoodsId(), null, null, currentUser.getOfficeId(), null, date, "0");


            List<GoodsSalesDetailExtend> goodsSalesDetailExtendListTem = goodsSalesDetailExtendMap.get(goodsDetail.getId());

            // 是否开启退货扣减防伪码关联信息
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            if ("true".equals(securityCodeFlag) && null != goodsSalesDetailExtendListTem && !goodsSalesDetailExtendListTem.isEmpty()) {
                if (goodsSalesDetailExtendListTem != null && !goodsSalesDetailExtendListTem.isEmpty()) {
                    long invQuantity = 0;
                    for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendListTem) {
                        //扣除原始的数据
                        int count = 0;
                        List<Object> saleDetailsExtendList = new ArrayList<>();
                        String id = "E" + PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 3) + count;
                        //明细扩展id
                        saleDetailsExtendList.add(id);
                        //销售单id
                        saleDetailsExtendList.add(salesNo);
                        //销售明细id
                        saleDetailsExtendList.add(detailId);
                        //序列号
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSeriesNumber());
                        //商品防伪码
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSecurityCode());

                        //门店id
                        saleDetailsExtendList.add(currentUser.getOfficeId());
                        //操作员、导购
                        saleDetailsExtendList.add(currentUser.getId());
                        saleDetailsExtendList.add(guideId);
                        saleDetailsExtendList.add(Global.getMachineId());
                        //关联sku
                        saleDetailsExtendList.add(goodsDetail.getGoodsId());
                        //绑定客户
                        saleDetailsExtendList.add(null);
                        // 商品防伪码规则
                        saleDetailsExtendList.add(null);
                        // 解码方式
                        saleDetailsExtendList.add("securitycode");
                        //展示状态
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(currentUser.getId());
                        saleDetailsExtendList.add(date);
                        saleDetailsExtendList.add(currentUser.getId());
                        saleDetailsExtendList.add(date);

                        saleDetailsExtendList.add(null);
                        //状态
                        saleDetailsExtendList.add("0");
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesId());
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesDetailId());
                        saleDetailsExtendList.add("refund");
                        //已退货成功
                        saleDetailsExtendList.add("-1");
                        if (goodsSalesDetailExtendPickMap.get(goodsSalesDetailExtend.getSecurityCode()) != null) {
                            saleDetailsExtendList.add(goodsSalesDetailExtendPickMap.get(goodsSalesDetailExtend.getSecurityCode()).get(0).getPickId());
                        } else {
                            saleDetailsExtendList.add(null);
                        }
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(goodsSales.getMemberId());
                        DataBaseHelper.save(connH2DB, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());

                        count++;
                    }
                }
            }
        }

        // One negative payment row is written per original payment, for example 80.0 paid becomes
        // -80.0. msMember must not be null. After this loop, the exchange is recorded with both
        // payment and refund set to the negated platform real-pay amount, so 59.9 becomes -59.9.
        for (GoodsSalesPay salesPay : goodsSalesPay) {
            String paySeq = "P" + SnowIdUtils.uniqueLong();
            List<Object> salePayArgsList = new ArrayList<>();
            //支付Id
            salePayArgsList.add(paySeq);
            //销售id
            salePayArgsList.add(salesNo);
            // 关联销售id
            salePayArgsList.add(salesNo);
            //支付类型
            salePayArgsList.add(salesPay.getPayWay());
            // 0:销售明细，1:线上支付
            salePayArgsList.add("1");
            //付款金额
            salePayArgsList.add(-salesPay.getPayMoney());
            //支付时间
            salePayArgsList.add(date);

            salePayArgsList.add(null);
            salePayArgsList.add(currentUser.getId());
            //支付来源 sales销售付款，，service服务（美容），lessonmanage课程管理
            salePayArgsList.add("sales");
            //线下支付扫码返回序号
            salePayArgsList.add(null);
            salePayArgsList.add(msMember.getId());
            //服务计划 tb_service_plan id
            salePayArgsList.add(null);
            salePayArgsList.add(salesPay.getMemberId());
            salePayArgsList.add(Global.getContext("cycleId"));
            salePayArgsList.add(currentUser.getId());
            salePayArgsList.add(date);
            salePayArgsList.add(currentUser.getId());
            salePayArgsList.add(date);
            salePayArgsList.add(platformType.getDesc() + "团购核销" + msg);
            salePayArgsList.add("0");
            salePayArgsList.add(currentUser.getCompanyId());
            salePayArgsList.add(currentUser.getOfficeId());
            salePayArgsList.add(Global.getMachineId());
            salePayArgsList.add("POS");
            DataBaseHelper.save(connH2DB, "salesPay.insertGrpExchange", salePayArgsList.toArray());
        }
        // 记录支付和退款金额
        GrpExtProdExchangeRecordUtils.refund(mySqlConn, exchange, salesNo, exchange.getExtRealPayAmount() * -1, exchange.getExtRealPayAmount() * -1);
        return salesNo;
    }
}
