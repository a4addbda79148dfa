package com.belbelio.pos.exchange;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.pojo.GoodsSalesDepositPojo;
import com.belbelio.pos.exchange.pojo.CheckExchangeRefundPojo;
import com.belbelio.pos.goods.GoodsBaseRefundCash;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.GoodsSalesPayDetail;
import com.belbelio.pos.goods.GoodsSalesTicketRecycleRecordUtils;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.GoodsSalesTicketRecycleRecord;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import com.belbelio.pos.supermember.MsSuperMemberUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesRefundExchangeUtils {

    private static Logger LOG = LogManager.getLogger(GoodsSalesRefundExchangeUtils.class);

    /**
     * Contract: returns null on success, otherwise a JSON error string built by JsonResultFactory.
     * Rows already written on conn or mySqlConn before an error return are left to the caller. The
     * caller reads the pay result from refundPojo.setRefundPayInfo, not from the return value.
     */
    private static String saveGoodsRefund(Connection conn, Connection mySqlConn, User currentUser, String salesNo,
                                          String refundType, GoodsSales salesInfo, List<GoodsSalesDetail> exchangeGoodsSalesDetailList, CheckExchangeRefundPojo refundPojo
            , String date, List<GoodsSalesTicketRecycleRecord> recycleRecordList) throws Exception {
        boolean isDepoistOrderReturnFlag = refundPojo.getDepoistOrderReturnFlag();
        boolean isOnlinePay = refundPojo.getIsOnlinePay();
        String payWay = refundPojo.getPayWay();
        boolean refundFlag = refundPojo.getRefundFlag();
        boolean combinationPay = false;
        // A payWay that starts with "{" is treated as a combined payment made of several methods.
        if (payWay.startsWith("{")) {
            combinationPay = true;
        }

        long goodsCountNum = exchangeGoodsSalesDetailList.stream().mapToLong(GoodsSalesDetail::getSalesReturnNo).sum();               //退货清单商品数量
        List<GoodsSalesPromotionAcctBook> allAcctBookList = salesInfo.getPromotionAcctBookList();             //退货清单返还促销流水

        List<Object> salesArgsList = new ArrayList<Object>();

        // The values are positional and must follow the parameter order of
        // "goodssales.exchange.insert" exactly. Adding, removing or reordering an entry shifts
        // every later column. salesNo fills two columns.
        salesArgsList.add(salesNo);
        salesArgsList.add(salesNo);
        salesArgsList.add(salesInfo.getExternalSaleNo());
        salesArgsList.add(null);
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getOfficeId());
        salesArgsList.add("2");
        salesArgsList.add(salesInfo.getMemberId());
        salesArgsList.add(salesInfo.getSuperMemberId());
        salesArgsList.add(salesInfo.getSalesNo());
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(salesInfo.getGuideId());
        salesArgsList.add(Global.getMachineId());
        salesArgsList.add(salesInfo.getDuePay());
        salesArgsList.add(salesInfo.getRealPay());
        salesArgsList.add(salesInfo.getDiscount());

        salesArgsList.add(salesInfo.getReceivedMoney());
        salesArgsList.add("0");
        salesArgsList.add(salesInfo.getGainsLoss());
        salesArgsList.add(null);
        salesArgsList.add(Global.getContext("cycleId"));
        // Offline refunds are saved as already synced, and online ones as not yet synced.
        if (!isOnlinePay) {
            salesArgsList.add("1");                        //已同步云端
            salesArgsList.add("1");                        //已同步结算信息
        } else {
            salesArgsList.add("0");                       //未同步云端
            salesArgsList.add("0");                       //未同步结算信息
        }
        String salesChannelId = null;
        // Empty, O2O and WEB channels are recorded as POS. Every other channel is kept as it is.
        if (StringUtils.isNullOrEmpty(salesInfo.getSalesChannelId()) || "O2O".equals(salesInfo.getSalesChannelId())
                || "WEB".equals(salesInfo.getSalesChannelId())) {
            salesChannelId = "POS";
        } else {
            salesChannelId = salesInfo.getSalesChannelId();
        }

        //订单渠道
        salesArgsList.add(salesChannelId);
        //调整金额
        salesArgsList.add(salesInfo.getAdjust());
        //商品数量
        salesArgsList.add(goodsCountNum);
        salesArgsList.add(salesInfo.getExField1());
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(salesInfo.getRemarks());
        salesArgsList.add("0");   //已同步会员
        salesArgsList.add(null);  //会员同步时间
        salesArgsList.add(null);
        salesArgsList.add(salesInfo.getExField3());
        salesArgsList.add(salesInfo.getSuperInstanceId());
        salesArgsList.add(null);
        salesArgsList.add(salesInfo.getExField18());
        // This condition matches the one guarding the self-pay update of the original order near
        // the end of the method.
        if ("selfPayGoodsSales".equals(salesInfo.getExField18()) && "0".equals(salesInfo.getExField19())) {
            salesArgsList.add("2");
        } else {
            salesArgsList.add(null);
        }
        String wholeRefund = "";
        //商品退货类型   1：整单退货   2：明细退货   0：不是退货
        if ("FULL".equals(refundType)) {
            wholeRefund = "1";
        } else if ("PART".equals(refundType)) {
            wholeRefund = "2";
        } else {
            wholeRefund = "0";
        }
        LOG.error("退货单ID；{}，类型：{}", salesNo, wholeRefund);
        // refundFlag forces a whole refund after the log line above. The log can therefore show
        // "2" or "0" while "1" is what gets saved.
        if (refundFlag) {
            wholeRefund = "1";
        }
        salesArgsList.add(wholeRefund);
        salesArgsList.add(null);
        //record_key
        salesArgsList.add("EXCHANGE");


        //record_num字段
        salesArgsList.add(salesInfo.getExField6());
        DataBaseHelper.save(conn, "goodssales.exchange.insert", salesArgsList.toArray());

        //用于记录销售商品中所有退货商品的商品实收金额和
        Long allDetailMoney = 0L;
        //使用的优惠券ID集合
        List<String> useTicketIds = new ArrayList<>();

        //商品详细列表退货
        //设置商品销售时的进价
        GoodsSalesController.setPurchasePrice(exchangeGoodsSalesDetailList);

        // Maps each original detail id to its newly generated detail id. batchInsert uses this map
        // to relink the recycle records.
        Map<String, String> newOldDetailIdMap = new HashMap<>();
        //超级会员价格合计
        long superPriceTotal = 0;
        for (GoodsSalesDetail salesDetail : exchangeGoodsSalesDetailList) {

            // This is the positive sum of dealPrice times return quantity, for example 1500 × 2 =
            // 3000. It is the figure checked against realPay further down.
            allDetailMoney += (salesDetail.getDealPrice() * salesDetail.getSalesReturnNo());
            if (null != salesDetail.getSuperSalesPrice()) {
                // Accumulates a negative total, for example dealPrice 1500 and quantity 2 give
                // -3000. It is only counted for lines bought at a super member price, and it is
                // later passed to AddSuperMemberBalanceByRefund.
                superPriceTotal += salesDetail.getDealPrice() * (0 - salesDetail.getSalesReturnNo());
            }

            List<Object> saleDetailArgsList = new ArrayList<Object>();
            String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", conn);
            newOldDetailIdMap.put(salesDetail.getId(), detailId);
            salesDetail.setDetailId(detailId);
            saleDetailArgsList.add(detailId);
            saleDetailArgsList.add(salesNo);
            saleDetailArgsList.add(salesNo);
            // Detail lines link back to the original order and line only for a full or part
            // refund.
            if ("0".equals(wholeRefund)) {
                //商品销售退货   销售退货关联原销售单号
                saleDetailArgsList.add(null);
                //商品销售退货   关联原销售清单
                saleDetailArgsList.add(null);
            } else {
                saleDetailArgsList.add(salesInfo.getSalesNo());
                saleDetailArgsList.add(salesDetail.getId());
            }
            //整单退货  获取促销账单
            if (!"0".equals(wholeRefund)) {
                // Re-points the matching promotion books to the new sales and detail ids. They are
                // replayed by rechargeForPromotion only when wholeRefund is not "0".
                if (null != allAcctBookList && !allAcctBookList.isEmpty()) {
                    for (GoodsSalesPromotionAcctBook acctBook : allAcctBookList) {
                        if (acctBook.getOriDetailId().equals(salesDetail.getId())) {
                            acctBook.setSalesId(salesNo);
                            acctBook.setSalesDetailId(detailId);
                        }
                    }
                }
            }
            saleDetailArgsList.add(salesDetail.getBarCode());
            saleDetailArgsList.add(salesDetail.getGoodsId());

            if (null == salesDetail.getGoodsId() || salesDetail.getGoodsId().equals("")) {
                return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
            }
            saleDetailArgsList.add(salesDetail.getBelongGuiderId());
            saleDetailArgsList.add(salesDetail.getDevelopGuiderId());
            if (null != salesDetail.getSuperSalesPrice()) {
                //超级会员购买
                saleDetailArgsList.add("true");
            } else {
                saleDetailArgsList.add(null);
            }

            saleDetailArgsList.add(salesDetail.getSuperSalesPrice());
            saleDetailArgsList.add(salesDetail.getSalesPrice());
            //应收金额
            saleDetailArgsList.add(salesDetail.getPayPrice());
            //实收金额
            saleDetailArgsList.add(salesDetail.getDealPrice());

            //销售数量
            Long salesReturnNo = 0 - salesDetail.getSalesReturnNo();
            saleDetailArgsList.add(salesReturnNo);
            // The return quantity must be above 0. Zero or negative quantities are rejected.
            if (salesDetail.getSalesReturnNo() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("退换货数量必须大于0"));
            }


            saleDetailArgsList.add(salesDetail.getGuideId());
            saleDetailArgsList.add(salesDetail.getExField2());
            saleDetailArgsList.add(salesDetail.getExField3());
            saleDetailArgsList.add(salesDetail.getExField4());
            saleDetailArgsList.add(salesDetail.getExField5());
            //参与的促销id
            saleDetailArgsList.add(salesDetail.getIspromotion());
            saleDetailArgsList.add(salesDetail.isInPromotion());
            saleDetailArgsList.add(null);
            saleDetailArgsList.add(salesDetail.getSalesReturnNo());
            saleDetailArgsList.add(0);
            if (!isOnlinePay) {
                saleDetailArgsList.add("1");
            } else {
                saleDetailArgsList.add("0");
            }
            //优惠券id
            saleDetailArgsList.add(salesDetail.getTicketId());
            if (!StringUtils.isNullOrEmpty(salesDetail.getTicketId())) {
                useTicketIds.add(salesDetail.getTicketId());
            }
            //整单折扣
            saleDetailArgsList.add(salesDetail.getProFlag());
            //手动折扣率
            saleDetailArgsList.add(salesDetail.getManualDiscount());
            // disValue is parsed only when a manual discount exists. A non-numeric value throws
            // NumberFormatException.
            if (!StringUtils.isNullOrEmpty(salesDetail.getManualDiscount())) {
                saleDetailArgsList.add(Long.valueOf(salesDetail.getDisValue()));
            } else {
                saleDetailArgsList.add(null);
            }
            saleDetailArgsList.add(null);
            saleDetailArgsList.add(salesDetail.getExField8());
            saleDetailArgsList.add(currentUser.getId());
            saleDetailArgsList.add(date);
            saleDetailArgsList.add(currentUser.getId());
            saleDetailArgsList.add(date);
            //商品的盘点标记 0：正常，1：异常
            saleDetailArgsList.add(null);
            //是否是特价商品 1是  0否
            saleDetailArgsList.add("0");
            //员工开单标记
            saleDetailArgsList.add(null);
            //整单退货  关联原明细id
            salesDetail.setRetSalesDetailId(detailId);

            //更新二级货道商品数量
            if (!isOnlinePay || (isOnlinePay && "true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true")))) {
                // For deposit orders, only the part already picked up (pickReturnNo) touches
                // inventory, because the deposited part never left stock. Without a deposit pojo,
                // the whole return quantity is used.
                if (!isDepoistOrderReturnFlag) { //不是寄存销售订单
                    GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, salesDetail.getGoodsId(), currentUser.getOfficeId(), 0 - salesDetail.getSalesReturnNo());
                } else {//是寄存销售订单
                    GoodsSalesDepositPojo depositPojo = salesDetail.getDepositPojo();
                    if (null != depositPojo) {
                        if (depositPojo.getPickReturnNo() != 0) { //还有临时提货部分 需调整库存
                            GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, salesDetail.getGoodsId(), currentUser.getOfficeId(), 0 - depositPojo.getPickReturnNo());
                        }
                    } else {
                        GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, salesDetail.getGoodsId(), currentUser.getOfficeId(), 0 - salesDetail.getSalesReturnNo());
                    }

                }
            }


            saleDetailArgsList.add(null);
            //商品进价
            saleDetailArgsList.add(salesDetail.getPurchasePrice());
            // 自提退货自动退款标识
            saleDetailArgsList.add(salesDetail.getExField19());
            // 自提退货自动退款请求返回内容
            saleDetailArgsList.add(salesDetail.getExField20());

            DataBaseHelper.save(conn, "goodsalesdetails.insert", saleDetailArgsList.toArray());

            GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(conn, salesNo, detailId, salesDetail.getGoodsId(), salesDetail.getGuideId(), null, currentUser.getOfficeId(), salesDetail.getGuideId(), date, "0", salesDetail.getRecommendedGuideId(), salesDetail.getRecommendedGuideOfficeId(), null, null);

        }

        //保存票据回收记录
        GoodsSalesTicketRecycleRecordUtils.batchInsert(mySqlConn, recycleRecordList, date, salesNo, newOldDetailIdMap);

        //判断清单商品实收金额和退款金额是否一致
        if ("true".equals(Global.getPosProperties("pos.sales.checkpaymoney", "true"))) {
            Long gainsLoss = salesInfo.getGainsLoss();
            if (null == gainsLoss) {
                gainsLoss = 0L;
            }
            // The tolerance is 10000 in the stored integer money unit. Both sides are compared as
            // absolute values because the refund amounts carry signs. Example: realPay -30000,
            // gainsLoss 0 and allDetailMoney 30000 give a difference of 0, which passes.
            if (Math.abs(Math.abs((salesInfo.getRealPay() - gainsLoss)) - Math.abs(allDetailMoney)) > 10000) {
                return JSON.toJSONString(JsonResultFactory.error("实退金额 (" + (double) Math.abs(salesInfo.getRealPay()) / Global.getMoneyScale() + ")" +
                        "与商品列表统计金额 (" + (double) Math.abs(allDetailMoney) / Global.getMoneyScale() + ")不一致"));
            }
        }

        //准备防伪码插入
        String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
        //退货是否需要防伪码
        String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
        if ("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)
                && null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()) {
            //插入防伪码信息
            for (GoodsSalesDetail goodsItem : exchangeGoodsSalesDetailList) {
                // Lines carrying a ticket id never get security codes.
                if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                    continue;
                }
                if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                    //退货的商品信息
                    long codeNum = goodsItem.getSalesReturnNo();
                    //退货的商品明细ID
                    String detailId = goodsItem.getDetailId();
                    String goodsId = goodsItem.getGoodsId();
                    //取出对应的防伪码数据
                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = new ArrayList<>();
                    if (!StringUtils.isNullOrEmpty(goodsId)) {
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);

                        if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty()) {
                            continue;
                        }
                        //暂定已选中数量
                        long aleardNum = 0;
                        // Assigns up to codeNum unused codes of the same goods to this line and
                        // marks them used. A later line with the same goodsId therefore cannot
                        // take them again.
                        for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
                            if (aleardNum == codeNum) {
                                break;
                            }
                            if (goodsId.equals(goodsSalesDetailExtend.getGoodsId())) {
                                if (goodsSalesDetailExtend.getUsedFlag()) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                            goodsSalesDetailExtend.setUsedFlag(true);
                            goodsSalesDetailExtend.setSalesDetailId(detailId);
                            goodsSalesDetailExtend.setOrderType("refund");
                            goodsSalesDetailExtend.setRecordFlag(-1);
                            if (!"0".equals(wholeRefund)) {
                                goodsSalesDetailExtend.setOriSalesNo(salesInfo.getSalesNo());
                                goodsSalesDetailExtend.setOriDetailId(goodsItem.getId());
                            }
                            goodsSalesDetailExtendListData.add(goodsSalesDetailExtend);
                            aleardNum++;
                        }
                    }
                    if (!goodsSalesDetailExtendListData.isEmpty()) {
                        // A failure to save security codes is logged and swallowed, so the refund
                        // still goes ahead without them.
                        try {
                            GoodsBaseUtils.saveSecurityCode(conn, detailId, salesNo,
                                    goodsId, goodsItem.getSalesPrice().toString(),
                                    goodsItem.getDealPrice().toString(),
                                    goodsItem.getGuideId(),
                                    Global.getMachineId(),
                                    currentUser.getId(), "securitycode", date,
                                    currentUser.getOfficeId(), "0", goodsSalesDetailExtendListData,null,null,salesInfo.getMemberId());
                        } catch (Exception ex) {
                            LOG.error("退换货插入防伪码错误：", ex);
                        }
                    }
                }
            }
        }

        //处理寄存退货时 会员提货退货
        if (isDepoistOrderReturnFlag) { //寄存退换货
            List<GoodsSalesDetail> toPickupDetailList = new ArrayList<>();
            String wholeFlag = "0";
            if ("FULL".equals(refundType)) { //整单退货时库存 调整显示已有的寄存提货数
                for (GoodsSalesDetail detail : exchangeGoodsSalesDetailList) {
                    GoodsSalesDepositPojo depositPojo = detail.getDepositPojo();
                    //当前寄存提货剩余信息
                    if (null != depositPojo && 0 != depositPojo.getDepositReturnNo()) {
                        detail.setDepositSalesReturnNo(salesNo);
                        toPickupDetailList.add(detail);
                    }
                }

                wholeFlag = "1";
            }

            //部分退货时 原提货数量 和需收回的提货数量 之和需等于退货数量
            if ("PART".equals(refundType)) {
                for (GoodsSalesDetail detail : exchangeGoodsSalesDetailList) {
                    GoodsSalesDepositPojo depositPojo = detail.getDepositPojo();
                    //当前寄存提货剩余信息
                    if (null != depositPojo && 0 != depositPojo.getDepositReturnNo()) {
                        long tempDepositReturnNo = depositPojo.getDepositReturnNo();
                        long tempPickReturnNo = depositPojo.getPickReturnNo();
                        // A partial deposit return must split exactly into deposited and picked-up
                        // parts. For example, returning 5 requires deposit 3 plus pick 2. Any
                        // other refundType collects nothing here.
                        if (detail.getSalesReturnNo() != tempDepositReturnNo + tempPickReturnNo) {
                            LOG.error("换货数量异常：{}", JSON.toJSONString(detail));
                            return JSON.toJSONString(JsonResultFactory.error("寄存换货数量与已提换货数量之和不等于换货总数量！ 请检查商品换货数量"));
                        }

                        detail.setDepositSalesReturnNo(salesNo);
                        toPickupDetailList.add(detail);
                    }
                }
            }

            if (null != toPickupDetailList && toPickupDetailList.size() > 0) {
                // Online returns lock the deposit pick-up data through saveTempPickData. Offline
                // returns settle it directly through refundPickType.
                if (isOnlinePay) {
                    //联网退货需锁定下商品寄存提货信息
                    DepositSalesUtils.saveTempPickData(conn, mySqlConn, salesInfo, toPickupDetailList, "returnGoods", wholeFlag);
                } else {
                    DepositSalesUtils.refundPickType(conn, mySqlConn, salesInfo, toPickupDetailList, "returnGoods", wholeFlag);
                }
            }


        }


        //支付扩展参数  包含 realBalance（返钱）  giftBalance（返次卡）  payDetailList（支付明细）
        Map<String, Object> paramObject = new HashMap<String, Object>();
        //会员支付方式处理
        if (!combinationPay && "memberpay".equals(payWay)) {
            long giftRefundMoney = 0;
            if (!StringUtils.isNullOrEmpty(salesInfo.getSalesNo())) {
                long realPay = salesInfo.getRealPay() == null ? 0L : salesInfo.getRealPay();
                if (realPay != 0) {
                    giftRefundMoney = GoodsBaseUtils.getMemberGiftRefundBalance(salesInfo.getSalesNo(), realPay);
                }
            }

            //处理会员退钱
            Map<String, Object> map = MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                    salesInfo.getRealPay(), "B", salesNo, "memberpay", giftRefundMoney
                    , salesInfo.getSalesNo(), salesInfo.getGuideId(), null);

            String result = map.get("result").toString();
            // Any result other than "SUCCESS" aborts the method with that text as the error
            // message.
            if (!result.equals("SUCCESS")) {
                return JSON.toJSONString(JsonResultFactory.error(result));
            }
            paramObject.put("realBalance", map.get("realBalance"));
            paramObject.put("giftBalance", map.get("giftBalance"));
        }


        List<GoodsSalesPayDetail> payDetailList = GoodsBaseUtils.calGoodsSalesPayDetailForRefund(exchangeGoodsSalesDetailList,
                payWay, combinationPay, salesInfo);
        paramObject.put("payDetailList", payDetailList);
        if (isOnlinePay) {
            paramObject.put("exchangeOnlineFlag", "Y");
        }

        //插入销售支付方式及销售支付扩展参数
        Map<String, Object> salesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(conn, mySqlConn, salesInfo, salesNo
                , combinationPay, payWay, "refund", "", "", "", "", JSON.toJSONString(paramObject), "");

        if (!StringUtils.isNullOrEmpty(salesInfo.getExternalSaleNo()) && "PHONE".equals(salesInfo.getSalesChannelId())) {
            //修改电话预售状态为已退款
            int iResult = 0;
            // mySqlConn may arrive null and is opened lazily. The same happens before the super
            // member and discount-price steps.
            if (mySqlConn == null) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            iResult = DataBaseHelper.update(mySqlConn, "PreGoodsSalesPhoneStatus.update", "2", currentUser.getId(), Global.getCurDateTime(), salesInfo.getExternalSaleNo());

            // If no phone pre-sale row was updated, the external order is treated as not found.
            if (iResult <= 0) {

                return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的电话预售记录"));
            }
        }

        //离线更新超级会员余额
        if (!isOnlinePay && !StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            String superError = MsSuperMemberUtil.AddSuperMemberBalanceByRefund(mySqlConn, salesInfo.getSuperInstanceId(), salesInfo.getMemberId(), superPriceTotal, salesNo, "refund");

            if (!StringUtils.isNullOrEmpty(superError)) {
                return JSON.toJSONString(JsonResultFactory.error(superError));
            }
        }

        if ("true".equals(Global.getPosProperties("pos.discount.price", "false"))) {
            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }
            //还原改价记录状态
            GoodsBaseUtils.rollbackGoodsDiscussPriceLog(conn, mySqlConn, salesInfo.getSalesNo(), salesNo, exchangeGoodsSalesDetailList, date);
        }

        //检索历史是否赠送有优惠券
        if (("FULL".equals(refundType) && !StringUtils.isNullOrEmpty(salesInfo.getSalesNo())) || refundFlag) {
            List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class,
                    "MemberSendTickets.query", new Object[]{salesInfo.getMemberId(), salesInfo.getSalesNo(), "01", "04"});
            if (null != goodsSendTicketList && !goodsSendTicketList.isEmpty()) {
                int ticketSize = goodsSendTicketList.size();
                // Each row holds 7 values in the parameter order of
                // "salesRefundSendTicket.update", with the ticket id last.
                Object[][] ticketUpdateArray = new Object[ticketSize][7];
                int ii = 0;
                for (GoodsTicket ticket : goodsSendTicketList) {
                    // Online, tickets are only locked as "01"/"LOCK". Offline, they are closed as
                    // "03" and recalled through the external ticket service.
                    if (isOnlinePay) {
                        ticketUpdateArray[ii][0] = "01";
                        ticketUpdateArray[ii][1] = "LOCK";
                        ticketUpdateArray[ii][5] = null;
                    } else {
                        ticket.setStatus("03");
                        ticketUpdateArray[ii][0] = "03";
                        ticketUpdateArray[ii][1] = null;
                        ticketUpdateArray[ii][5] = "1";
                    }
                    ticketUpdateArray[ii][2] = currentUser.getId();
                    ticketUpdateArray[ii][3] = Global.getCurDateTime();
                    ticketUpdateArray[ii][4] = "退换货";
                    ticketUpdateArray[ii][6] = ticket.getId();
                    ii++;
                }

                if (!isOnlinePay) {
                    //告诉有赞
                    for (GoodsTicket ticket : goodsSendTicketList) {
                        YouZanGoodsTicketService.recallYouZanTicket(ticket, salesInfo.getMemberId());
                    }
                }
                //通知营销优惠券发生改变
                GoodsTicketSynPrmUtils.addTicket(goodsSendTicketList);
                DataBaseHelper.batchSave(mySqlConn, "salesRefundSendTicket.update", ticketUpdateArray);
            }
        }

        //如果是扫码退货
        List<String> ticketIdList = refundPojo.getTicketIdList();
        //当整单退货,且存在退货小票码的情况，追加小票码的处理逻辑
        if (CommonUtils.isNotEmptyForList(ticketIdList) && refundFlag) {
            //视正常退货作处理
            if (CommonUtils.isEmptyForList(useTicketIds)) {
                useTicketIds = ticketIdList;
            }
        }
        if (!isOnlinePay && CommonUtils.isNotEmptyForList(useTicketIds)) {
            //按id批量查询优惠券
            Map<String, GoodsTicket> ticketInfoMap = new HashMap<>();

            String ticketIds = useTicketIds.stream().map(GoodsSalesRefundExchangeUtils::quoteSqlLiteral)
                    .collect(Collectors.joining(","));
            List<GoodsTicket> goodsTicketList = GoodsTicketService.batchQueryTicketInfoById(mySqlConn, ticketIds);

            if (null != goodsTicketList) {
                for (GoodsTicket item : goodsTicketList) {
                    ticketInfoMap.put(item.getId(), item);
                }
            }

            for (String ticketId : useTicketIds) {
                GoodsTicket ticketInfo = ticketInfoMap.get(ticketId);
                if (null != ticketInfo) {
                    // A ticket is returned only if it belongs to the same member and its status is
                    // "02" or "04". It is then set back to "01".
                    if (!salesInfo.getMemberId().equals(ticketInfo.getMemberId())) {
                        continue;
                    }
                } else {
                    continue;
                }

                if ("02".equals(ticketInfo.getStatus()) || "04".equals(ticketInfo.getStatus())) {
                    GoodsTicketService.refundTicket(ticketId, mySqlConn);
                    ticketInfo.setStatus("01");
                    //通知有赞优惠券变化
                    YouZanGoodsTicketService.updateTicketStatusSynToYouZan(ticketInfo, salesInfo.getMemberId(), salesInfo.getSalesNo());
                    //通知营销 优惠券发生变化
                    GoodsTicketSynPrmUtils.addTicket(ticketId);
                }
            }
        }


        if (!"0".equals(wholeRefund) && null != allAcctBookList && !allAcctBookList.isEmpty()) {
            //促销返回
            GoodsBaseUtils.rechargeForPromotion(conn, mySqlConn, allAcctBookList, isOnlinePay, date, currentUser,
                    salesInfo.getMemberId(), salesInfo.getMemberNo(), salesNo, salesInfo.getGuideId(), salesInfo.getSalesNo(), "PR");
        }

        if (!isOnlinePay && "selfPayGoodsSales".equals(salesInfo.getExField18()) && "0".equals(salesInfo.getExField19())) {
            int resultCount = DataBaseHelper.update(
                    mySqlConn,
                    "goodsSales.updateExField19",
                    currentUser.getId(),
                    date,
                    salesInfo.getSalesNo()
            );
            if (resultCount <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("更新原单支付状态失败"));
            }

            DataBaseHelper.update(
                    mySqlConn,
                    "goodsSalesSelfPay.updateRefund",
                    salesNo,
                    date,
                    currentUser.getId(),
                    date,
                    salesInfo.getSalesNo()
            );
        }

        //离线退积分
        Long currentRefundPointAmount = salesInfo.getCurrentRefundPointAmount();
        // Offline only, and only for a positive amount on a known member. The amount is passed
        // negated to deduct the points.
        if (!isOnlinePay && null != currentRefundPointAmount && currentRefundPointAmount > 0 && !StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
            //扣减会员积分
            DataBaseHelper.update(conn, "updateMemeberPoints.update", -currentRefundPointAmount, salesInfo.getMemberId());
        }

        // Offline refunds save the rebate record here. Online refunds with a super member instead
        // get a status row with a new SN_SEQ id.
        if (!isOnlinePay) {  //保存实时返利
            long startTime = System.currentTimeMillis();
            GoodsBaseRefundCash.saveRemoteRefundCash(mySqlConn, JSON.toJSONString(salesInfo), JSON.toJSONString(exchangeGoodsSalesDetailList), salesNo, refundType);
            LOG.error("保存实时返利耗时：" + (System.currentTimeMillis() - startTime) + "ms");
        } else if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) { //记录超级会员自动退款状态
            String id = SequeneceHelper.getSequenece("SN_SEQ", "R", conn);
            GoodsBaseRefundCash.insertMsRefundRebatePayStatus(mySqlConn, id, date, salesNo, salesInfo.getMemberId(), currentUser.getId());
        }

        refundPojo.setRefundPayInfo(salesPayInfo);

        return null;
    }

    /**
     * Wraps the value in single quotes for a SQL IN list. Each backslash is doubled and each
     * single quote is doubled, so O'Neil becomes 'O''Neil'. A null value throws
     * NullPointerException.
     */
    private static String quoteSqlLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

}
