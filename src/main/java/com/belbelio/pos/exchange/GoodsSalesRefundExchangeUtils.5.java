package com.belbelio.pos.exchange;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.deposit.pojo.GoodsSalesDepositPojo;
import com.belbelio.pos.exchange.pojo.CheckExchangeRefundPojo;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsRefundPoint;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.GoodsSalesDetailExtendUtils;
import com.belbelio.pos.goods.entity.MsGoodsTakeOutDetailRels;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsSendGoodsOrderDef;
import com.belbelio.pos.promotion.GoodsSalesTicketDeduction;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Static checks run before a refund or exchange is saved. Each check compares the request with the
 * original sale, looking at both the local H2 database and MySQL.
 */
public class GoodsSalesRefundExchangeUtils {
    private static Logger LOG = LogManager.getLogger(GoodsSalesRefundExchangeUtils.class);

    private static int countPlaceholders(String sql) {
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            if (sql.charAt(i) == '?') {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a JSON error string for the first rule that fails, or null when the request may go
     * ahead. The method also changes its inputs. On the original sale it updates realPay, duePay
     * and the security-code map. On the exchange lines it updates dealPrice, ispromotion,
     * depositPojo, securityCodeFlag and pickId. It fills refundPojo, and it adds this request's
     * codes to checkValidMap per goods id. The rebate adjustment is applied to the same objects
     * each time, so call the method once per request.
     */
    private static String checkGoodsRefund(Connection connH2DB, Connection mySqlConn, User currentUser, GoodsSales oriExchangeGoodsSales, List<GoodsSalesDetail> exchangeGoodsSalesDetailList, String refundType, Long exchangePayMoney, CheckExchangeRefundPojo refundPojo, Map<String, List<GoodsSalesDetailExtend>> checkValidMap) throws Exception {
        // Subtracting the negated rebate is the same as adding the rebate amount. For example,
        // realPay -5000 with a rebate of 200 becomes -4800. duePay is shifted by the same amount,
        // so both are on the same basis for the total-refund check below.
        if (null != oriExchangeGoodsSales.getRealRebateDiscountAmount()) {
            // 计算刨除返利金额的原单实付，用于后面计算
            oriExchangeGoodsSales.setRealPay(oriExchangeGoodsSales.getRealPay() - oriExchangeGoodsSales.getRealRebateDiscountAmount().negate().longValue());
            oriExchangeGoodsSales.setDuePay(oriExchangeGoodsSales.getDuePay() - oriExchangeGoodsSales.getRealRebateDiscountAmount().negate().longValue());
        }

        CommonUtils.salesRemarksReplaceAll(oriExchangeGoodsSales);
        // 累计退款金额不能大于原单支付金额
        BigDecimal payMoney = DataBaseHelper.queryOneColumn(connH2DB, "GoodsSalingTotalMoney.query", new Object[]{oriExchangeGoodsSales.getSalesNo(), oriExchangeGoodsSales.getSalesNo()});
        if (payMoney == null || payMoney.longValue() <= 0) {
            String creatDate = CommonUtils.getSubstringDate(oriExchangeGoodsSales.getSalesNo());
            if (!StringUtils.isNullOrEmpty(creatDate)) {
                payMoney = DataBaseHelper.queryOneColumn(mySqlConn, "GoodsSalingTotalMoneyAndCreatDate.query", new Object[]{oriExchangeGoodsSales.getSalesNo(), creatDate, creatDate, oriExchangeGoodsSales.getSalesNo()});
            } else {
                payMoney = DataBaseHelper.queryOneColumn(mySqlConn, "GoodsSalingTotalMoney.query", new Object[]{oriExchangeGoodsSales.getSalesNo(), oriExchangeGoodsSales.getSalesNo()});
            }
        }
        // This is the tolerance for the total-refund check. It is 10000 for precision types "3",
        // "5" and "6", and 1000 for every other type, including the default "2".
        long gainsLoss = 0;
        String moneyPrecisionType = Global.getPosProperties("syn.posarm.precisiontype", "2");
        // 允许的误差随金额精度类型变化
        if (!"3".equals(moneyPrecisionType) && !"5".equals(moneyPrecisionType) && !"6".equals(moneyPrecisionType)) {
            gainsLoss = 1000;
        } else {
            gainsLoss = 10000;
        }

        // A refund's realPay must be zero or negative, and together with the paid total it may go
        // below zero by at most the tolerance. For example, with payMoney 50000 and a tolerance of
        // 1000, realPay -50500 gives -500 and passes, while -51500 gives -1500 and is rejected.
        if (payMoney.longValue() + oriExchangeGoodsSales.getRealPay() < -gainsLoss || oriExchangeGoodsSales.getRealPay() > 0) {
            return JSON.toJSONString(JsonResultFactory.error("累计退款金额不能大于原单实付金额"));
        }
        // Only a full refund may return a sale made from a goods deduction ticket. It also needs
        // pos.deduction.return.goods not to be "false". A partial refund is rejected whenever any
        // deduction record exists; only the wording of the message depends on the property.
        if ("FULL".equals(refundType)) {
            // 商品抵扣券生成的销售单校验
            if (Global.getPosProperties("pos.deduction.return.goods").equals("false")) {
                Long deductTicketCount = DataBaseHelper.queryOneColumn(mySqlConn, "goodssalesticketdeduction.queryBySalesNo", new Object[]{oriExchangeGoodsSales.getSalesNo()});
                if (deductTicketCount != 0) {
                    return JSON.toJSONString(JsonResultFactory.error("商品抵扣券生成的销售单不允许退换货"));
                }
            } else {
                GoodsSalesTicketDeduction goodsSalesTicketDeduction = DataBaseHelper.queryOne(mySqlConn, GoodsSalesTicketDeduction.class, "goodssalesticketdeduction.selectBySalesNo", new Object[]{oriExchangeGoodsSales.getSalesNo()});
                if (null != goodsSalesTicketDeduction) {
                    // A ticket counts as already returned when it carries a return sales number.
                    // It also counts when a return sale linked to the ticket id exists in H2 or in
                    // MySQL. Both databases are checked, so a return not yet synced either way is
                    // still caught.
                    if (!StringUtils.isNullOrEmpty(goodsSalesTicketDeduction.getReturnSalesNo())) {
                        return JSON.toJSONString(JsonResultFactory.error("商品抵扣单已退货成功,请勿重复发起退换货"));
                    } else {
                        Long returnSalesCount = DataBaseHelper.queryOneColumn(connH2DB, "GoodsSalesByExternalSaleNo.queryReturnGoods", new Object[]{goodsSalesTicketDeduction.getId()});
                        if (returnSalesCount > 0) {
                            return JSON.toJSONString(JsonResultFactory.error("商品抵扣单已退货成功,请勿重复发起退换货"));
                        }

                        returnSalesCount = DataBaseHelper.queryOneColumn(mySqlConn, "GoodsSalesByExternalSaleNo.queryReturnGoods", new Object[]{goodsSalesTicketDeduction.getId()});
                        if (returnSalesCount > 0) {
                            return JSON.toJSONString(JsonResultFactory.error("商品抵扣单已退货成功,请勿重复发起退换货"));
                        }
                    }
                }
            }
        } else {
            Long deductTicketCount = DataBaseHelper.queryOneColumn(mySqlConn, "goodssalesticketdeduction.queryBySalesNo", new Object[]{oriExchangeGoodsSales.getSalesNo()});
            if (deductTicketCount != 0) {  // 商品抵扣单只允许全部退换货
                if (Global.getPosProperties("pos.deduction.return.goods").equals("false")) {
                    return JSON.toJSONString(JsonResultFactory.error("商品抵扣券生成的销售单不允许退换货"));
                } else {
                    return JSON.toJSONString(JsonResultFactory.error("商品抵扣单只允许全部退换货"));
                }
            }
        }

        //-->支付失败或未完成的送货上门订单不能进行退换货
        List<MsSendGoodsOrderDef> msSendGoodsOrderDefList = DataBaseHelper.queryAll(
                mySqlConn, MsSendGoodsOrderDef.class, "takeoutAndMsSendGoodsOrderDef.queryBySalesId", new Object[]{oriExchangeGoodsSales.getSalesNo(), oriExchangeGoodsSales.getSalesNo()});
        // The unpaid check runs over the whole list before the status check. That way a failed
        // payment is always reported ahead of an open delivery.
        if (null != msSendGoodsOrderDefList && !msSendGoodsOrderDefList.isEmpty()) {
            for (MsSendGoodsOrderDef msSendGoodsOrderDef : msSendGoodsOrderDefList) {
                if ("0".equals(msSendGoodsOrderDef.getExField1())) {
                    return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的销售送货上门订单，不允许退换货！"));
                }
            }

            for (MsSendGoodsOrderDef msSendGoodsOrderDef : msSendGoodsOrderDefList) {
                // Only the "cancel" and "over" statuses let a delivery order be returned. Any
                // other status blocks the whole request.
                if (!"cancel".equals(msSendGoodsOrderDef.getStatus()) && !"over".equals(msSendGoodsOrderDef.getStatus())) {  // 取消状态也可以退货
                    return JSON.toJSONString(JsonResultFactory.error("该单为送货上门订单，请派送完成或取消后再退换货!"));
                }
            }
        }

        // A non-null result is already a JSON error and is passed back unchanged.
        String checkResult = GoodsBaseUtils.checkLedgerShopRefund(mySqlConn, oriExchangeGoodsSales, "goodsRefund");//退货检查
        if (null != checkResult) {
            return checkResult;
        }
        // 从成交价中扣除返利金额
        exchangeGoodsSalesDetailList.forEach(it -> {
            if(null != it.getRealRebateDiscountAmount()){
                it.setDealPrice(it.getDealPrice() - it.getRealRebateDiscountAmount().longValue());
            }
        });
        //退货计算积分
        GoodsRefundPoint.calculateGoodsPoints4Refund(mySqlConn, connH2DB,  exchangeGoodsSalesDetailList,  oriExchangeGoodsSales,  refundType);
        // 用于退货流水时的赋值
        CommonUtils.goodsSalesDetailAddSerialNumber(exchangeGoodsSalesDetailList);

        if ("true".equals(Global.getPosProperties("pos.member.salesMust", "false")) && StringUtils.isNullOrEmpty(oriExchangeGoodsSales.getMemberId())) {
            return JSON.toJSONString(JsonResultFactory.error("会员信息不能为空！"));
        }

        // 每个商品 退货的数量
        Map<String, Long> goodsNumMap = new HashMap<>();
        // 记录每个商品对应的寄存退货数量
        Map<String, Long> goodsDepositNumMap = new HashMap<>();
        String exchangeType = null;
        long superPriceTotal = 0L; // 退换单商品超市售价总额
        // 统计每个商品的退货数量和寄存退货数量
        for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
            if (null != goodsItem.getSuperSalesPrice()) {
                superPriceTotal += goodsItem.getDealPrice() * (0 - goodsItem.getSalesReturnNo());
            }
            // A promotion flag of "false", in any case, is turned into null.
            if ("false".equalsIgnoreCase(goodsItem.getIspromotion())) {
                goodsItem.setIspromotion(null);
            }

            // This sums the returned quantity per goods id across all lines. For example, two
            // lines for the same goods returning 2 and 1 give 3. The security-code counts below
            // are checked against this total.
            Long goodsNum = goodsNumMap.get(goodsItem.getGoodsId());
            if (null == goodsNum) {
                goodsNum = goodsItem.getSalesReturnNo();
            } else {
                goodsNum += goodsItem.getSalesReturnNo();
            }
            goodsNumMap.put(goodsItem.getGoodsId(), goodsNum);

            // Deposit quantities are counted only once the goods' running total is positive and
            // the line has deposit data. A full refund counts the whole deposit number; otherwise
            // only the deposit return number is counted. Both are taken as absolute values.
            if (null != goodsNum && goodsNum > 0 && null != goodsItem.getDepositPojo()) {
                Long depositReturnTotal = 0L;
                if ("FULL".equals(refundType)) {
                    if (String.valueOf(goodsItem.getDepositPojo().getDepositNumber()) != null) {
                        depositReturnTotal += Math.abs(goodsItem.getDepositPojo().getDepositNumber());
                    }
                } else {
                    if (String.valueOf(goodsItem.getDepositPojo().getDepositReturnNo()) != null) {
                        depositReturnTotal += Math.abs(goodsItem.getDepositPojo().getDepositReturnNo());
                    }
                }
                if (depositReturnTotal > 0) {
                    Long goodsDepositNum = goodsDepositNumMap.get(goodsItem.getGoodsId());
                    if (null == goodsDepositNum) {
                        goodsDepositNum = depositReturnTotal;
                    } else {
                        goodsDepositNum += depositReturnTotal;
                    }
                    goodsDepositNumMap.put(goodsItem.getGoodsId(), goodsDepositNum);
                    // exchangeType becomes "deposit" as soon as any line returns deposit stock,
                    // and otherwise stays null. A non-empty goodsDepositNumMap later selects the
                    // deposit branch of the code checks.
                    if (null == exchangeType) {
                        exchangeType = "deposit";
                    }
                }
            }
        }

        // 如果有寄存订单，并且支付状态为开单 则不能提货和退换货
        boolean isDepoistOrderReturnFlag = false; // 是否是寄存单退换货标识
        // Any deposit record for the sale marks this as a deposit-order return, even if no line
        // returns deposit stock. A deposit pick-up delivery that is unpaid or still being picked
        // blocks the request.
        GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{oriExchangeGoodsSales.getSalesNo()});
        if (null != goodsSalesDeposit) {
            isDepoistOrderReturnFlag = true;
            List<MsGoodsTakeOutDetailRels> goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.notPay.selectBySalesId", new Object[]{oriExchangeGoodsSales.getSalesNo()});
            if (CommonUtils.isNotEmptyForList(goodsSalesDetailList)) {
                return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的寄存取货送货上门订单，不允许退换货！"));
            }

            goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.picking.selectBySalesId", new Object[]{oriExchangeGoodsSales.getSalesNo()});
            if (CommonUtils.isNotEmptyForList(goodsSalesDetailList)) {
                return JSON.toJSONString(JsonResultFactory.error("该单为寄存取货送货上门订单，请派送完成或在APP/小程序上取消后再退换货！"));
            }
        }

        List<String> ticketIdList = null;
        List<GoodsSalesDetail> goodsSalesDetailListOri = genGoodsSalesDetailOriForRefund(connH2DB, mySqlConn, oriExchangeGoodsSales.getSalesNo(), isDepoistOrderReturnFlag);
        if (CommonUtils.isNotEmptyForList(goodsSalesDetailListOri)) {
            // 初始化原单商品的可退数量
            goodsSalesDetailListOri.forEach(it -> it.setRefundNum(it.getSalesNumber() - it.getReturnToltalNum()));
            ticketIdList = goodsSalesDetailListOri.stream().map(GoodsSalesDetail::getTicketId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        }

        // When a line returns deposit or pick-up stock, the deposit return plus the pick return
        // must equal the absolute returned quantity. For example, a deposit return of 2 and a pick
        // return of 1 require salesReturnNo to be 3 or -3.
        for (GoodsSalesDetail salesDetail : exchangeGoodsSalesDetailList) {
            GoodsSalesDepositPojo depositPojo = salesDetail.getDepositPojo();
            Long depositReturnTotal = 0L;
            if (null != depositPojo) {
                if ( String.valueOf(depositPojo.getDepositReturnNo()) != null) {
                    depositReturnTotal += Math.abs(depositPojo.getDepositReturnNo());
                }
                if (String.valueOf(depositPojo.getPickReturnNo()) != null) {
                    depositReturnTotal += Math.abs(depositPojo.getPickReturnNo());
                }
            }
            if (0 != depositReturnTotal) {
                if (Math.abs(CommonUtils.isNullLong(salesDetail.getSalesReturnNo())) != depositReturnTotal) {
                    LOG.error("寄存提货退货数量计算有误==>>salesDetail:{}", JSON.toJSONString(salesDetail));
                    LOG.error("寄存提货退货数量计算有误==>>depositPojo:{}", JSON.toJSONString(depositPojo));
                    return JSON.toJSONString(JsonResultFactory.error("寄存退换货数量计算有误"));
                }
            }

            // Exchange lines are matched to original lines by detail id. A line with no match
            // passes without a quantity check.
            for (GoodsSalesDetail itemOri : goodsSalesDetailListOri) {
                if (itemOri.getId().equals(salesDetail.getId())) {
                    // 判断当前所退货数量 需要小于 （原单数量 减去 已退数量
                    if ((itemOri.getSalesNumber() - itemOri.getReturnToltalNum()) < salesDetail.getSalesReturnNo()) {
                        return JSON.toJSONString(JsonResultFactory.error("商品【" + itemOri.getGoodsName() + "】的可换数量为" + (itemOri.getSalesNumber() - itemOri.getReturnToltalNum()) + "，请重新操作商品退换货"));
                    }
                    // 赋值剩余可退数量
                    long refundNum = itemOri.getSalesNumber() - itemOri.getReturnToltalNum() - salesDetail.getSalesReturnNo();
                    // Floored at zero. For example, 5 sold, 2 returned before and 3 now gives 0.
                    itemOri.setRefundNum(refundNum < 0 ? 0 : refundNum);

                    if (isDepoistOrderReturnFlag) {
                        GoodsSalesDepositPojo salesDetailDepositPojo = salesDetail.getDepositPojo();
                        GoodsSalesDepositPojo itemOriDepositPojo = itemOri.getDepositPojo();
                        if (null != salesDetailDepositPojo && null != itemOriDepositPojo) {
                            if ("FULL".equals(refundType)) {
                                // 全部退货：寄存退货数量=寄存数量，提货退货数量=提货数量-已退数量
                                salesDetailDepositPojo.setDepositReturnNo(salesDetailDepositPojo.getDepositNumber());
                                salesDetailDepositPojo.setPickReturnNo(salesDetailDepositPojo.getPickNumber() - salesDetail.getReturnToltalNum());
                                salesDetail.setDepositPojo(salesDetailDepositPojo);
                            }
                            // 如果有寄存数量退货 判断寄存数量退货
                            if (salesDetailDepositPojo.getDepositReturnNo() > itemOriDepositPojo.getDepositNumber()) {
                                LOG.error("寄存退货数量计算有误==>>salesDetailDepositPojo:{}", JSON.toJSONString(salesDetailDepositPojo));
                                LOG.error("寄存退货数量计算有误==>>itemOriDepositPojo:{}", JSON.toJSONString(itemOriDepositPojo));
                                return JSON.toJSONString(JsonResultFactory.error("寄存退换货数量计算有误"));
                            }
                            // 如果有寄存数量提货 判断寄存提货数量退货
                            if (salesDetailDepositPojo.getPickReturnNo() > (itemOriDepositPojo.getPickNumber() - itemOri.getReturnToltalNum())) {
                                LOG.error("寄存提货退货数量计算有误==>>salesDetailDepositPojo:{}", JSON.toJSONString(salesDetailDepositPojo));
                                LOG.error("寄存提货退货数量计算有误==>>itemOriDepositPojo:{}", JSON.toJSONString(itemOriDepositPojo));
                                return JSON.toJSONString(JsonResultFactory.error("寄存退换货的提货数量计算有误"));
                            }
                        }
                    }
                    break;
                }
            }
        }

        boolean refundFlag = false;
        if (CommonUtils.isNotEmptyForList(goodsSalesDetailListOri)) {
            // Only original lines with a non-negative deal price count. The sale is treated as
            // fully refunded when their remaining quantities add up to 0. If no line qualifies,
            // orElse supplies 100 so the flag stays false.
            Long sum = goodsSalesDetailListOri.stream().filter(it -> it.getDealPrice() >= 0).map(GoodsSalesDetail::getRefundNum).filter(Objects::nonNull).reduce(Long::sum).orElse(100L);
            refundFlag = sum == 0;
        }
        // A partial request that still uses up every quantity is not flagged as fully refunded if
        // a "goodssalesOriPaid" record exists. H2 is checked first, then MySQL. A MySQL connection
        // is opened here if none was passed in.
        if (refundFlag && !"FULL".equals(refundType)) {
            long count = DataBaseHelper.queryOneColumn(connH2DB, "goodssalesOriPaid.query.bySalesNo", new Object[]{oriExchangeGoodsSales.getSalesNo()});
            if (count <= 0) {
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                count = DataBaseHelper.queryOneColumn(mySqlConn, "goodssalesOriPaid.query.bySalesNo", new Object[]{oriExchangeGoodsSales.getSalesNo()});
            }
            if (count > 0) {
                refundFlag = false;
            }
        }
        refundPojo.setRefundFlag(refundFlag);
        refundPojo.setTicketIdList(ticketIdList);
        refundPojo.setDepoistOrderReturnFlag(isDepoistOrderReturnFlag);
        refundPojo.setExchangeType(exchangeType);

        String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
        String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
        // Code checks run only when security.code.flag is "true" and refund.need.bottom.code is
        // not "nocheck", compared without case. Otherwise the else branch at the end drops the
        // codes sent for these goods.
        if ("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {
            // 再次处理，上传的数据序列号防伪码为空的商品
            List<String> goodsIdsList = new ArrayList<>();
            for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                // The bottom-code data is set on every line first. Lines that still have no code
                // type "1" or "2" after that get their type read from the goods base.
                GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);

                // 1 序列号防伪码 2 防伪码 的忽略再次处理
                if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())) {
                    goodsIdsList.add(goodsItem.getGoodsId());
                }
            }

            if (CommonUtils.isNotEmptyForList(goodsIdsList)) {
                String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
                // The "{0}" in the SQL becomes one "?" per goods id. The office id goes first when
                // a placeholder comes before "{0}", and last otherwise. For example, "office = ?
                // and id in ({0})" with ids g1 and g2 binds officeId, g1, g2. Only one parameter
                // besides the ids is ever supplied.
                int goodsIdsPos = goodsQuerySql.indexOf("{0}");
                int paramsBeforeIds = goodsIdsPos < 0 ? 0 : countPlaceholders(goodsQuerySql.substring(0, goodsIdsPos));
                goodsQuerySql = goodsQuerySql.replace("{0}", String.join(",", Collections.nCopies(goodsIdsList.size(), "?")));
                List<Object> goodsQueryParams = new ArrayList<>(goodsIdsList);
                goodsQueryParams.add(paramsBeforeIds > 0 ? 0 : goodsQueryParams.size(), currentUser.getOfficeId());
                List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB, GoodsBase.class, goodsQuerySql, goodsQueryParams.toArray());
                for (GoodsBase goodsBase : goodsBaseList) {
                    for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                        // 序列号防伪码，防伪码的不再次处理
                        if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                            continue;
                        }

                        // 有防伪码需要处理
                        if (goodsBase.getId().equals(goodsItem.getGoodsId())) {
                            // The goods-base exField10 value becomes the line's code type. Only
                            // lines still without type "1" or "2" are changed.
                            goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
                        }
                    }
                }
            }

            // Each goods id is checked only once, even when several lines share it. The entered
            // codes are kept per goods id, not per line.
            List<String> goodsIdList = new ArrayList<>();
            List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
            // extendMap holds the original sale's code records per goods id. The call also fills
            // totalRefundExtendList; a code found there is reported as already returned, by
            // deposit or by normal return depending on its orderType. If extendMap is null, the
            // sale has no records to compare against, and only the counts are checked.
            Map<String, List<GoodsSalesDetailExtend>> extendMap = GoodsSalesDetailExtendUtils.selectGoodsSalesDetailExtendList(connH2DB, mySqlConn, oriExchangeGoodsSales.getSalesNo(), "refund", totalRefundExtendList);
            if (null != extendMap) {
                boolean checkStrongFlag = true;
                // In "noStrong" mode the already-returned list is not searched. A code that
                // matches no original record goes straight to the mismatch list.
                if (BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)) {
                    checkStrongFlag = false;
                }

                StringBuilder builderInfo = new StringBuilder();
                StringBuilder builderDepositInfo = new StringBuilder();
                StringBuilder builder = new StringBuilder();
                StringBuilder refundBuilder = new StringBuilder();
                StringBuilder refundDepositBuilder = new StringBuilder();

                for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                    // Lines that carry a ticket id are left out of every code check.
                    if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                        continue;
                    }
                    // 只有 序列号防伪码和防伪码， 才判断之后的情况
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                        String goodsId = goodsItem.getGoodsId();
                        if (goodsIdList.contains(goodsId)) {
                            continue;
                        }
                        goodsIdList.add(goodsId);
                        List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
                        if (CommonUtils.isNotEmptyForList(oriExtendList)) {
                            // With no deposit returns, the number of codes entered must equal the
                            // quantity returned for the goods. Type "1" needs both the code and
                            // the serial number. Type "2" needs only the code.
                            if (goodsDepositNumMap.isEmpty()) {
                                // 从原单的扩展中选出某一个商品的销售扩展商品的list集合
                                if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                                        && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                                        && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() >= 1) {
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsId);
                                    if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                            && goodsSalesDetailExtendList.size() >= 1) {
                                        Long goodsNum = goodsNumMap.get(goodsId);
                                        if (null != goodsNum) {
                                            if (goodsNum.intValue() != goodsSalesDetailExtendList.size()) {
                                                builderInfo.append(goodsItem.getGoodsName() + ",");
                                                continue;
                                            }
                                        }
                                        // 对list内容进行判断
                                        for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                            // 序列号防伪码都不可以为空
                                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())
                                                    || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                                // 如果是序列号防伪码，则校验不通过
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                    // After the first incomplete entry the goods is
                                                    // listed once, and the rest of its entries are
                                                    // skipped.
                                                    break;
                                                } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                                    // 如果是防伪码，防伪码就不能为空，如果为空则校验不通过
                                                    if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                                        break;
                                                    }
                                                }
                                            }

                                            boolean isValid = false;
                                            for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                // 校验序列号和防伪码
                                                if (!detailExtend.getUsedFlag() && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                    salesDetailExtend.setPickId(detailExtend.getPickId());
                                                    isValid = true;
                                                    detailExtend.setUsedFlag(true);
                                                    break;
                                                }
                                            }

                                            // 检查防伪码是否出现在 totalRefundExtendList 中
                                            if (!isValid && checkStrongFlag) {
                                                if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                                                    for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                        if (goodsId.equals(detailExtend.getGoodsId())
                                                                && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                            isValid = true;
                                                            if ("deposit".equals(detailExtend.getOrderType())) {
                                                                refundDepositBuilder.append("\n商品["
                                                                        + goodsItem.getGoodsName() + "]的"
                                                                        + salesDetailExtend.getSecurityCode() + ",");
                                                            } else {
                                                                refundBuilder.append("\n商品["
                                                                        + goodsItem.getGoodsName() + "]的"
                                                                        + salesDetailExtend.getSecurityCode() + ",");
                                                            }

                                                            break;
                                                        }
                                                    }
                                                }

                                                if (isValid) {
                                                    continue;
                                                }
                                                // 输出错误信息
                                                builder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                            }
                                        }
                                    } else {
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                        continue;
                                    }
                                } else {
                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                    continue;
                                }

                            } else {
                                Long goodsNum = goodsNumMap.get(goodsId);
                                if(null == goodsNum || goodsNum < 0) {
                                    goodsNum = 0L;
                                }
                                Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                if(null == goodsDepositNum || goodsDepositNum < 0) {
                                    goodsDepositNum = 0L;
                                }

                                if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                                        && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                                        && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() >= 1) {
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsId);
                                    if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                            && goodsSalesDetailExtendList.size() >= 1) {
                                        List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                        for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) && !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                    newDetailExtendList.add(detailExtend);
                                                }
                                            } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                                if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                    newDetailExtendList.add(detailExtend);
                                                }
                                            }
                                        }

                                        if (goodsNum.intValue() != (newDetailExtendList.size() + goodsDepositNum.intValue())) {
                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                            } else {
                                                builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                            }

                                            continue;
                                        }

                                        for (GoodsSalesDetailExtend salesDetailExtend : newDetailExtendList) {
                                            // 查询oriExtendList 是否包含 GoodsSalesDetailExtend.getSercurity
                                            boolean isValid = false;
                                            for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                // 校验序列号和防伪码
                                                if (!detailExtend.getUsedFlag() && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                    salesDetailExtend.setPickId(detailExtend.getPickId());
                                                    isValid = true;
                                                    detailExtend.setUsedFlag(true);
                                                    break;
                                                }
                                            }

                                            // 检查防伪码是否出现在 totalRefundExtendList 中
                                            if (!isValid && checkStrongFlag) {
                                                if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                                                    for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                        if (goodsId.equals(detailExtend.getGoodsId())
                                                                && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                            isValid = true;
                                                            if ("deposit".equals(detailExtend.getOrderType())) {
                                                                refundDepositBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                            } else {
                                                                refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (isValid) {
                                                    continue;
                                                }
                                                // 输出错误信息
                                                builder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                            }
                                        }
                                        // The entered list is replaced by its complete entries, so
                                        // incomplete ones are dropped before saving.
                                        oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                    } else {
                                        if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                            builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为0,本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                        } else {
                                            builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为0,本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                        }

                                        continue;
                                    }
                                } else {
                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为0,本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                    } else {
                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为0,本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                    }

                                    continue;
                                }
                            }
                        } else {
                            // The original sale has no codes for this goods. A request whose whole
                            // quantity comes from deposit needs no codes at all.
                            if (!goodsDepositNumMap.isEmpty()) {
                                Long goodsNum = goodsNumMap.get(goodsId);
                                if(null == goodsNum || goodsNum < 0) {
                                    goodsNum = 0L;
                                }
                                Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                if(null == goodsDepositNum || goodsDepositNum < 0) {
                                    goodsDepositNum = 0L;
                                }
                                Long pickNumber = goodsNum - goodsDepositNum;
                                if(pickNumber <= 0) {
                                    continue;
                                }
                            }

                            if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                                    && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                                    && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() >= 1) {
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsId);
                                if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                        && goodsSalesDetailExtendList.size() >= 1) {
                                    List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                    for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                        if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                                    newDetailExtendList.add(salesDetailExtend);
                                                }
                                            }
                                        } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                newDetailExtendList.add(salesDetailExtend);
                                            }
                                        }
                                    }

                                    // 如果list的size变为0，就不校验了
                                    if(CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                                        Long goodsNum = goodsNumMap.get(goodsId);
                                        Long goodsDepositNum = goodsDepositNumMap.get(goodsId);

                                        if (null != goodsDepositNum) {
                                            if (null != goodsNum) {
                                                if (goodsNum.intValue() != (newDetailExtendList.size() + goodsDepositNum.intValue())) {
                                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                    } else {
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                    }

                                                    continue;
                                                }
                                            }
                                        } else {
                                            if (null != goodsNum) {
                                                if (goodsNum.intValue() != newDetailExtendList.size()) {
                                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退换货数量为" + goodsNum + ";");
                                                    } else {
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退换货数量为" + goodsNum + ";");
                                                    }

                                                    continue;
                                                }
                                            }
                                        }
                                    }
                                    oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);

                                    // 记录本次录入的防伪码，用于后端校验保存数据
                                    if(!newDetailExtendList.isEmpty()) {
                                        // Codes accumulate per goods id on top of whatever the
                                        // caller already put in checkValidMap.
                                        List<GoodsSalesDetailExtend> checkList = checkValidMap.get(goodsId);
                                        if (null == checkList) {
                                            checkList = new ArrayList<>();
                                        }
                                        checkList.addAll(newDetailExtendList);
                                        checkValidMap.put(goodsId, checkList);
                                    }
                                } else {
                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                    continue;
                                }
                            } else {
                                builderInfo.append(goodsItem.getGoodsName() + ",");
                                continue;
                            }
                        }
                    }
                }

                // Errors are reported in this order: incomplete entries, wrong counts, codes
                // already returned, and codes that differ from the original. Only the first group
                // found is returned. The last character, a trailing comma or semicolon, is cut
                // off.
                if (builderInfo.length() > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("下方换货商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                }

                if (builderDepositInfo.length() > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("下方换货商品的序列号或防伪码填写异常：\n" + builderDepositInfo.substring(0, builderDepositInfo.length() - 1)));
                }

                if (refundBuilder.length() > 0 || refundDepositBuilder.length() > 0) {
                    if (refundBuilder.length() > 0 && refundDepositBuilder.length() > 0) {
                        return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码已被退货退回：\n" + refundBuilder + "\n下方换货商品的识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                    } else if (refundBuilder.length() > 0) {
                        return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码已被退货退回：\n" + refundBuilder));
                    } else {
                        return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                    }
                }

                if (builder.length() > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码和原单不一致：\n" + builder));
                }
            } else {
                StringBuilder builderInfo = new StringBuilder();
                // With no original records, goods that have no entered codes pass without any
                // message.
                for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                    if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                        continue;
                    }
                    // 只有 序列号防伪码和防伪码， 才判断之后的情况
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                        String goodsId = goodsItem.getGoodsId();
                        if (goodsIdList.contains(goodsId)) {
                            continue;
                        }
                        goodsIdList.add(goodsId);
                        // 手动输入了序列号防伪码
                        if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                                && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                                && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() >= 1) {
                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsId);
                            if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                    && goodsSalesDetailExtendList.size() >= 1) {
                                List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                        if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                            if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber())) {
                                                newDetailExtendList.add(detailExtend);
                                            }
                                        }
                                    } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                        if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                            newDetailExtendList.add(detailExtend);
                                        }
                                    }
                                }

                                // 如果list的size变为0，就不校验了
                                if(CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                                    Long goodsNum = goodsNumMap.get(goodsId);
                                    Long goodsDepositNum = goodsDepositNumMap.get(goodsId);

                                    if (null != goodsDepositNum) {
                                        if (null != goodsNum) {
                                            if (goodsNum.intValue() != (newDetailExtendList.size() + goodsDepositNum.intValue())) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                } else {
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退换货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                }

                                                continue;
                                            }
                                        }
                                    } else {
                                        if (null != goodsNum) {
                                            if (goodsNum.intValue() != newDetailExtendList.size()) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退换货数量为" + goodsNum + ";");
                                                } else {
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退换货数量为" + goodsNum + ";");
                                                }

                                                continue;
                                            }
                                        }
                                    }
                                }

                                oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);

                                // 记录本次录入的防伪码，用于后端校验保存数据
                                if(!newDetailExtendList.isEmpty()) {
                                    List<GoodsSalesDetailExtend> checkList = checkValidMap.get(goodsId);
                                    if (null == checkList) {
                                        checkList = new ArrayList<>();
                                    }
                                    checkList.addAll(newDetailExtendList);
                                    checkValidMap.put(goodsId, checkList);
                                }
                            }
                        }
                    }
                }

                if (builderInfo.length() > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("下方换货商品的序列号或防伪码填写异常：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                }
            }

            // Codes may not repeat within one request, across all goods, compared without case.
            // Every copy after the first is listed. A code equal to the item's special bottom
            // code, compared without case, is exempt.
            if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                    && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                    && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() > 0) {

                Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                    if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                        continue;
                    }
                    // 只有 序列号防伪码和防伪码， 才判断之后的情况
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
                        if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)) {
                            // 底层码校验
                            goodsSalesDetailExtendList.forEach(v -> {
                                v.setCheckBottomCode(goodsItem.getCheckBottomCode());
                                v.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
                                v.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
                            });
                            allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
                        }
                    }
                }
                // 这里校验本次发起的防伪码不能重复使用
                if(allDetailExtendMap.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    List<String> bottomCodeList = new ArrayList<>();

                    for (List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()) {
                        for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                // 如果是特殊品的底层码，则不需要校验
                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                        && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                    continue;
                                }

                                if (bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
                                    builder.append(salesDetailExtend.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                } else {
                                    bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
                                }
                            }
                        }
                    }

                    if (builder.length() > 0) {
                        return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码重复:\n" + builder));
                    }
                }
            }
        } else {
            // 未开启防伪码校验时，移除本次换货商品的防伪码
            if (null != oriExchangeGoodsSales.getGoodsSalesDetailSecurityList()
                    && !oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().isEmpty()
                    && oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().size() > 0) {
                // With code checks off, codes sent for the exchanged goods are removed, so none of
                // them reach the saved data.
                for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                    String goodsId = goodsItem.getGoodsId();
                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().get(goodsId);
                    if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                            && goodsSalesDetailExtendList.size() >= 1) {
                        oriExchangeGoodsSales.getGoodsSalesDetailSecurityList().remove(goodsId);
                    }
                }
            }
        }

        // Null means every check passed.
        return null;

    }
}
