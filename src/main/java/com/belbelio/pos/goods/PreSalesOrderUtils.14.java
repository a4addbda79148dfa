package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformation;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformationPojo;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockInfoRequest;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.entity.ReceivePaymentDef;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.supermember.MsSuperMemberUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 提前享 业务处理
 *
 */
public class PreSalesOrderUtils {
    private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

    /**
     * 重新发起预售支付
     *
     * @param tranId              请求号，防止重复提交
     * @param salesInfoJson       销售单据
     * @param payWay              支付方式（混合支付时为 JSON）
     * @param combinationPay      是否混合支付
     * @param paySeq              支付流水号
     * @param paySeqInfo2         支付流水信息
     * @param ordertrxid          交易单号
     * @param payId               支付ID
     * @param paramJson           支付参数  (realBalance 实时余额，giftBalance 赠金余额)
     * @param isReturnMemberCard  是否零钱转存
     * @param salesGoodsListJson  商品明细
     * @return 处理结果 JSON
     */
    public static String repeatSettlementPreSales(String tranId, String salesInfoJson, String payWay, Boolean combinationPay,
                                                  String paySeq, String paySeqInfo2, String ordertrxid, String payId, String paramJson,
                                                  String isReturnMemberCard, String salesGoodsListJson) throws SQLException {
        Connection conn = null;
        Connection mySqlConn = null;
        if (null == salesInfoJson || salesInfoJson.isEmpty() || null == payWay || payWay.equals("")) {
            return JSON.toJSONString(JsonResultFactory.error("重新支付参数错误！"));
        }

        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            // The request number is checked before anything is parsed, so resending the same
            // tranId is rejected even after the earlier attempt has finished.
            if (!(Global.checkRequest(conn, tranId))) {
                return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
            }
            //重新构建 销售单据
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            CommonUtils.salesRemarksReplaceAll(salesInfo);
            Long realPay = salesInfo.getRealPay();
            // For home delivery realPay includes freight minus its discount. The same net freight
            // is taken back out of receivedMoney before the order row is updated.
            if (salesInfo.getSendHomeFlag()) {
                realPay += (salesInfo.getFreightPrice() - salesInfo.getFreightDiscount());
            }

            mySqlConn = DataBaseHelper.getMysqlConn();
            // 商品数据转换
            List<GoodsSalesDetail> salesGoodsDetailList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);

            if (salesGoodsDetailList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }

            // 校验促销券使用次数是否达到最大次数
            if (!StringUtils.isNullOrEmpty(salesInfo.getId())) {
                List<GoodsSalesPromotion> promotionList = null;
                try {
                    promotionList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class,
                            "preSalesOrderPromotionBySalesId.query", new String[]{salesInfo.getId()});
                    if (CommonUtils.isNotEmptyForList(promotionList)) {
                        // 判断促销券剩余使用次数
                        List<String> collect = promotionList.stream().map(GoodsSalesPromotion::getPromotionId)
                                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
                        GoodsSalesController.checkedPromUseLimit(collect, salesInfo.getId());

                        // 判断当前用户能否使用促销券
                        GoodsSalesController.checkedPromMemberUseLimit(conn, mySqlConn, collect,
                                salesInfo.getMemberId(), salesInfo.getId());
                    }
                } catch (SQLException e) {
                    LOG.error("关闭数据库连接失败：", e);
                    return JSON.toJSONString(JsonResultFactory.error("重新支付失败，".concat(e.getMessage())));
                } catch (RuntimeException e) {
                    LOG.error("重新支付失败：{}", e);
                    return JSON.toJSONString(JsonResultFactory.error("重新支付失败，".concat(e.getMessage())));
                }
            }

            boolean isUseStaticCodePay = false;// 是否使用静态码支付
            long staticCodePayMoney = 0L; //静态码支付金额
            long cashPayMoney = 0L; // 现金转存金额
            Map<String, Object> payWayMap = null;
            //混合支付
            if (combinationPay) {

                //线下其他支付信息
                List<GoodsSalesPayInformationPojo> offOnlinePayOtherInfoList = salesInfo.getOffOnlinePayOtherInfoList();

                //混合结算
                payWayMap = JSON.parseObject(payWay);

                // Keys are checked in the map's iteration order. Once the first online pay way is
                // reached the loop stops, so keys after it get neither the static code nor the
                // third-party information checks.
                for (Object key : payWayMap.keySet()) {
                    String keyStr = (String) key;
                    SysOfficeConfig config = Global.getShopPayTypeData(keyStr);
                    String shopPayType = null;
                    if (null != config) {
                        shopPayType = config.getExt1();
                    }
                    if (null == shopPayType) {
                        return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                    }
                    if (shopPayType.equals("online")) { //在线支付
                        // Member card, member credit and card_pay can be combined with online pay
                        // only when pos.combinationPay.cardPayAndOnlinePay.validate is set to
                        // something other than "true". Its default is "true".
                        if (payWayMap.get("memberpay") != null || payWayMap.get("membercredit") != null) {
                            if ("true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                                // 会员卡不能与在线支付组合
                                return JSON.toJSONString(JsonResultFactory.error("会员卡支付不能与在线支付组合支付,请选择其他支付方式"));
                            }
                        }


                        if (payWayMap.get("card_pay") != null) {
                            if ("true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                                // 礼金卡不能与在线支付组合
                                return JSON.toJSONString(JsonResultFactory.error("礼金卡支付不能与在线支付组合支付,请选择其他支付方式"));
                            }
                        }
                        // 遇到在线支付后不再校验其余支付方式
                        break;
                    } else {
                        if (keyStr.equals("static_code_pay")) {
                            long value = SybUtil.stringToLong((String) payWayMap.get(keyStr));
                            staticCodePayMoney = value;
                            isUseStaticCodePay = true; //使用静态码支付
                            // 获取收款单数据
                            List<ReceivePaymentDef> receivePaymentDefList = salesInfo.getReceivePaymentDefList();
                            // When receive payment vouchers are attached, the static code amount
                            // must be positive and match their total use money within tolerance.
                            // Without vouchers, any positive static code amount is rejected.
                            if (CommonUtils.isNotEmptyForList(receivePaymentDefList)) {
                                if (value <= 0) {
                                    return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付金额必须大于0"));
                                }
                                long payTotalReceiveMoney = 0L;
                                for (ReceivePaymentDef receivePaymentDef : receivePaymentDefList) {
                                    payTotalReceiveMoney += receivePaymentDef.getUseMoney();
                                }
                                // A difference below 100 units (0.01 yuan at 10000 units per yuan)
                                // is always accepted. Only larger differences consult
                                // static_code_pay_diff, and its default "0" rejects them outright.
                                if (Math.abs(value - payTotalReceiveMoney) >= 100L) {
                                    String itemValue = Global.getPosProperties("static_code_pay_diff", "0");
                                    if ("0".equals(itemValue)) {
                                        return JSON.toJSONString(JsonResultFactory.error("参数有误,选择的收款单此次消费总金额不等于此次静态码支付总额"));
                                    } else {
                                        // static_code_pay_diff is read in yuan and scaled by 10000
                                        // to the unit used for amounts here, so 100 yuan is 10000
                                        // * 100 elsewhere. For example, "0.5" gives a tolerance of
                                        // 5000. A difference of 3000 passes and one of 6000 is
                                        // rejected.
                                        long chaStaticMoney = new BigDecimal(itemValue).multiply(new BigDecimal(10000)).longValue();
                                        if (Math.abs(value - payTotalReceiveMoney) > chaStaticMoney) {
                                            return JSON.toJSONString(JsonResultFactory.error("参数有误,此次选择的收款单[消费总金额]和[静态码支付总额]的差额不在[静态码支付允许的差额" + itemValue + "元]范围内"));
                                        }
                                    }
                                }
                            } else {
                                if (value > 0) {//静态码支付且使用了
                                    return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付未选择收款单"));
                                }
                            }

                        }

                        if (CommonUtils.isNotEmptyForList(offOnlinePayOtherInfoList)) {
                            // 只校验第一个与当前支付方式对应的支付信息
                            for (GoodsSalesPayInformationPojo informationPojo : offOnlinePayOtherInfoList) {
                                if (!keyStr.equals(informationPojo.getType())) {
                                    continue;
                                }
                                //防止重复填写
                                Set<String> payInformationSet = new HashSet<>();
                                List<GoodsSalesPayInformation> payList = informationPojo.getPayList();
                                for (GoodsSalesPayInformation information : payList) {
                                    if (null == information.getPayMoney()) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额为空，请修改"));
                                    }
                                    if (information.getPayMoney() <= 0) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额小于等于0，请修改"));
                                    }
                                    if (StringUtils.isNullOrEmpty(information.getPayInformation())) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息为空，请填写"));
                                    }
                                    if (payInformationSet.contains(information.getPayInformation().trim())) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息重复"));
                                    }
                                    payInformationSet.add(information.getPayInformation().trim());
                                }
                                break;
                            }
                        }
                    }

                }


            }
            // payMoney is capped at receivedMoney. For pre_goods this allows a partial payment,
            // and the remainder is stored as balance = realPay - payMoney. Other activity types
            // store a null balance.
            if (realPay > salesInfo.getReceivedMoney()) {
                salesInfo.setPayMoney(salesInfo.getReceivedMoney());
            } else {
                salesInfo.setPayMoney(realPay);
            }

            // 商品预售
            if ("pre_goods".equals(salesInfo.getActivityType())) {
                if (salesInfo.getPayMoney() <= 0) {
                    return JSON.toJSONString(JsonResultFactory.error("输入金额有误，支付金额必须大于0！"));
                }
                // For pre_goods, payMoney must be positive and no more than realPay. Other types
                // require receivedMoney >= realPay instead.
                if (salesInfo.getPayMoney() - realPay > 0) {
                    return JSON.toJSONString(JsonResultFactory.error("输入金额有误，支付金额不能大于应付金额！"));
                }

            } else {
                if (salesInfo.getReceivedMoney() - realPay < 0) {
                    return JSON.toJSONString(JsonResultFactory.error("输入金额有误，实付金额必须大于等于应付金额！"));
                }

                //找零金额必须小于100元
                if (salesInfo.getReturnChange() >= 10000 * 100L) {
                    if (!isUseStaticCodePay) { //判断单独是否使用静态码支付
                        return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金找零必须小于100元"));
                    }
                    // With static code pay that does not exceed realPay there is no excess to
                    // offset the change, so change of 100 yuan or more is rejected.
                    if (staticCodePayMoney <= realPay) {
                        return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金转存金额必须小于100元"));
                    }
                    if (salesInfo.getReturnChange() - (staticCodePayMoney - realPay) >= 10000 * 100L) {
                        return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金转存金额必须小于100元"));
                    }
                }

            }

            //单支付
            if (!combinationPay) {
                String shopPayType = Global.getShopPayType(payWay);
                if (shopPayType == null) {
                    return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                }
                if ((shopPayType.equals("online"))) {
                    if (paySeq == null || paySeq.equals("")) {
                        return JSON.toJSONString(JsonResultFactory.error("支付流水号不存在！"));
                    }
                }
            }

            PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class,
                    "preSalesOrder.selectOne", new Object[]{salesInfo.getId()});
            // Pay status "1" means already paid. Such orders are refused before any old payment
            // data is touched.
            if ((null != preSalesOrder) && "1".equals(preSalesOrder.getPayStatus())) {
                if ("pre_goods".equals(preSalesOrder.getActivityType())) {
                    return JSON.toJSONString(JsonResultFactory.error("该商品预售订单是支付成功状态，请勿重复支付！"));
                } else {
                    return JSON.toJSONString(JsonResultFactory.error("该活动提前享订单是支付成功状态，请勿重复支付！"));
                }
            }
            /**
             * 预售订单重新支付：
             * 1、检验校验
             * 2、删除旧的支付数据，保存新的支付数据
             */
            //校验储值卡余额是否足够
            GoodsBaseUtils.checkMemberPayLimit(conn, mySqlConn, payWay, combinationPay, salesInfo);

            long cashReturnChange;//现金找零
            String curDateTime = Global.getCurDateTime();
            User currentUser = (User) Global.getContext("currentUser");
            // 原来存在 支付数据的情况先删除 重新支付
            LOG.fatal("重新发起预售，删除旧的支付数据：id= " + salesInfo.getId());
            // The old payment rows are deleted only after every check above has passed, so a
            // rejected request leaves the previous payment data in place. Any return after this
            // point skips both commits at the end.
            DataBaseHelper.update(conn, "repeatSalesPay.delete", salesInfo.getId());

            DataBaseHelper.update(mySqlConn, "preSalesOrderPayDetail.delete",
                    currentUser.getId(), curDateTime, salesInfo.getId());

            DataBaseHelper.update(mySqlConn, "preSalesOrderPayInformation.delete",
                    currentUser.getId(), curDateTime, salesInfo.getId());

            // Voucher pay details are deleted only when some exist for this order.
            long serviceCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "receivePaymentPayDetail.count", new Object[]{salesInfo.getId()});
            if (serviceCount > 0) {
                DataBaseHelper.update(mySqlConn, "receivePaymentPayDetail.delBySalesId",
                        currentUser.getId(), Global.getCurDateTime(), salesInfo.getId());
            }

            Map<String, Object> paramObject = new HashMap<>();
            // An empty paramJson gives an empty map, so the keys added later always have a target.
            if (StringUtils.isNullOrEmpty(paramJson)) {
                paramObject = new HashMap<>();
            } else {
                paramObject = JSON.parseObject(paramJson);
            }
            //储值卡支付
            if (!combinationPay && "memberpay".equals(payWay)) {
                // A pre_goods order charges only the amount being paid now, while other types
                // charge the full realPay. The returned balances go into paramObject and are
                // serialized into the pay record.
                long amount = realPay;
                if ("pre_goods".equals(preSalesOrder.getActivityType())) {
                    amount = salesInfo.getPayMoney();
                }
                Map<String, Object> map = MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(),
                        salesInfo.getMemberNo(), amount, "3", preSalesOrder.getId(), "memberpay", 0L, null, salesInfo.getGuideId(), null); //储值卡支付
                String result = map.get("result").toString();
                if (!result.equals("SUCCESS")) {
                    return JSON.toJSONString(JsonResultFactory.error(result));
                }
                paramObject.put("realBalance", map.get("realBalance"));
                paramObject.put("giftBalance", map.get("giftBalance"));
            }
            LOG.fatal("重新发起支付预售订单,id=" + salesInfo.getId());
            /*************************生成现金找零+ 转存金额 ***************************/
            if (salesInfo.getReturnMemberMoney() != null) {
                long returnMemberMoney = Math.abs(salesInfo.getReturnMemberMoney().longValue());
                // From here staticCodePayMoney holds only the part of the static code payment
                // above realPay, which is the amount to transfer. Example: realPay 300000, static
                // 500000, returnMemberMoney 250000 gives static 200000 and cashPayMoney 50000.
                if (staticCodePayMoney > realPay) {
                    staticCodePayMoney -= realPay;
                } else {
                    staticCodePayMoney = 0L;
                }
                // The cash part of the transfer is whatever returnMemberMoney the static excess
                // does not cover. It never goes negative.
                if (returnMemberMoney > staticCodePayMoney) {
                    cashPayMoney = returnMemberMoney - staticCodePayMoney;
                } else {
                    cashPayMoney = 0L;
                }
            } else {
                // 选择静态码支付时候，全部抵扣，不进行退回转存操作
                staticCodePayMoney = 0L;
                cashPayMoney = 0L;
            }


            //找零金额累计转存金额，现金金额
            cashReturnChange = cashPayMoney;
            //转存金额
            if (null != salesInfo.getReturnMemberMoney()) {
                cashReturnChange -= Math.abs(salesInfo.getReturnMemberMoney().longValue());
            }
            if (null != salesInfo.getReturnChange()) {
                cashReturnChange += Math.abs(salesInfo.getReturnChange().longValue());
            }


            /*************************************************/
            List<GoodsSalesPayDetail> payDetailList = null;
            // Pay details are built only for non-pre_goods orders. For pre_goods, payDetailList is
            // stored as null.
            if (!"pre_goods".equals(preSalesOrder.getActivityType())) {
                payDetailList = GoodsBaseUtils.calGoodsSalesPayDetail(salesGoodsDetailList, payWay, combinationPay, salesInfo, staticCodePayMoney, cashPayMoney);
            }
            paramObject.put("payDetailList", payDetailList);
            paramObject.put("cashReturnChange", cashReturnChange);
            paramObject.put("staticCodePayTransfer", staticCodePayMoney);

            if (salesInfo.getSendHomeFlag() && (salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0)) {
                paramObject.put("sendHomeFlag", "Y");
            }
            /*-------------------------------------------
              转存金额小于应付金额，直接支付
              转存金额大于应付金额
                  支付金额= 应付金额
                  转存金额= 转存金额 - 应付金额
             -------------------------------------------*/
            List<ReceivePaymentDef> rechargeReceivePaymentDefList = new ArrayList<>();
            List<ReceivePaymentDef> salesReceivePaymentDefList = new ArrayList<>();
            // The receive payment vouchers are split by the transferred static amount. Only the
            // sales part stays on salesInfo for the pay record, and the recharge part is written
            // with the static code transfer record.
            GoodsBaseUtils.splitReceivePaymentDef(staticCodePayMoney, salesInfo, rechargeReceivePaymentDefList, salesReceivePaymentDefList);
            salesInfo.setReceivePaymentDefList(salesReceivePaymentDefList);

            // The sales type passed to the pay record tells a repeated goods presale apart from a
            // repeated activity payment.
            String salesType = "rePreActivity";
            if ("pre_goods".equals(preSalesOrder.getActivityType())) {
                salesType = "rePreGoods";
            }
            // 生成 GOODS_SALES_PAY
            Map<String, Object> goodsSalesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(conn, mySqlConn, salesInfo, salesInfo.getId(),
                    combinationPay, payWay, salesType, paySeq, paySeqInfo2, ordertrxid, payId, JSON.toJSONString(paramObject),
                    isReturnMemberCard);

            long receivedMoney = salesInfo.getReceivedMoney();
            if (salesInfo.getSendHomeFlag()) {
                receivedMoney = receivedMoney - salesInfo.getFreightPrice() + salesInfo.getFreightDiscount();
            }

            Long balance = realPay - salesInfo.getPayMoney();
            Long payMoney = salesInfo.getPayMoney();
            if (!"pre_goods".equals(preSalesOrder.getActivityType())) {
                balance = null;
            }

            DataBaseHelper.update(mySqlConn, "repeatPreSalesOrder.update",
                    salesInfo.getRealPay(), receivedMoney, salesInfo.getReturnChange(),
                    salesInfo.getGainsLoss(), payMoney, balance, currentUser.getId(),
                    salesInfo.getRemarks(), salesInfo.getId()
            );

            //更新活动明细表为 支付成功
            DataBaseHelper.update(mySqlConn, "preSalesOrderDetail.update",
                    currentUser.getId(), salesInfo.getId());

            if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                if (salesInfo.isReturnMemberCard()) {
                    //单据退回会员卡
                    boolean isReturnMemberMoney = false;
                    // A change transfer needs cash or static_code_pay among the pay ways. Any
                    // online pay way in a combination rejects the whole request.
                    if (combinationPay) {
                        //混合支付
                        Map<String, Object> payWayObject = JSON.parseObject(payWay);
                        for (Object key : payWayObject.keySet()) {
                            String keyStr = (String) key;
                            String shopPayType = Global.getShopPayType(keyStr);
                            if (shopPayType == null) {
                                return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                            }
                            if (shopPayType.equals("online")) {
                                return JSON.toJSONString(JsonResultFactory.error("在线支付 暂不支持零钱转存!"));
                            }
                            if ("cash".equals(keyStr) || "static_code_pay".equals(keyStr)) {
                                isReturnMemberMoney = true;
                            }
                        }
                    } else {
                        //单独支付
                        if ("cash".equals(payWay)) {
                            isReturnMemberMoney = true;
                        }
                    }

                    if (isReturnMemberMoney) {
                        // 支付流水号与支付方式的对应关系
                        Map<String, String> paySeqWay = (Map<String, String>) goodsSalesPayInfo.get("paySeqWay");
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        // The insert takes positional arguments. Later set() calls rely on index
                        // 0-2 for the ids, 3 for PAY_WAY, 5 for PAY_MONEY and 24 for exField13.
                        // Adding or removing an element shifts all of them.
                        String paySeqReturn = "P" + SnowIdUtils.uniqueLong();
                        // 零钱转存支付记录
                        List<Object> salePayArgsList = new ArrayList<Object>();
                        salePayArgsList.add(paySeqReturn);//ID
                        salePayArgsList.add(paySeqReturn); //PAY_SEQ
                        salePayArgsList.add(paySeqReturn);//PAY_SEQ_INFO
                        salePayArgsList.add("cash");//PAY_WAY
                        salePayArgsList.add("1");//STATUS
                        salePayArgsList.add(salesInfo.getReturnMemberMoney());//PAY_MONEY
                        salePayArgsList.add(Global.getCurDateTime());//PAY_DATE
                        salePayArgsList.add("");//REMARK
                        salePayArgsList.add(currentUser.getId());//CREATE_BY
                        salePayArgsList.add("recharge");//DELIVERY_TYPE
                        salePayArgsList.add("");//DELIVERY_INFORMATION
                        salePayArgsList.add(salesInfo.getMemberId());//MOBILE
                        salePayArgsList.add(salesInfo.getId());//RELATED_ID
                        salePayArgsList.add(salesInfo.getMemberId());//RELATED_MEMBER
                        salePayArgsList.add(Global.getContext("cycleId"));//CYCLE_ID
                        salePayArgsList.add(currentUser.getId());//CREATED_BY
                        salePayArgsList.add(Global.getCurDateTime());//CREATE_DATE
                        salePayArgsList.add(currentUser.getId());//UPDATED_BY
                        salePayArgsList.add(Global.getCurDateTime());//UPDATED_DATE
                        salePayArgsList.add("预售重新支付零钱转存");//REMARKS
                        salePayArgsList.add("0");//DEL_FLAG
                        salePayArgsList.add(currentUser.getCompanyId());//COMPANY_ID
                        salePayArgsList.add(currentUser.getOfficeId());//OFFICE_ID
                        salePayArgsList.add(Global.getMachineId());//exField12
                        salePayArgsList.add(null);//exField13
                        // A cash transfer record is written only when part of the transfer is not
                        // covered by the static code excess.
                        if (cashPayMoney > 0) {
                            salePayArgsList.set(3, "cash");
                            salePayArgsList.set(5, cashPayMoney);
                            if (salesInfo.getSendHomeFlag() && (salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0)) {
                                for (Map.Entry<String, String> entry : paySeqWay.entrySet()) {
                                    if (entry.getValue().equals("cash")) {
                                        // For home delivery with a positive net freight, exField13
                                        // links the transfer record to the pay sequence of the
                                        // original cash payment, taken from paySeqWay (pay
                                        // sequence to pay way).
                                        salePayArgsList.set(24, entry.getKey());
                                        break;
                                    }
                                }
                            }
                            DataBaseHelper.save(conn, "salesPay.payId.insertWithOfficeInfo", salePayArgsList.toArray());
                            //会员卡扣款
                            MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(),
                                    salesInfo.getMemberNo(), -cashPayMoney, "8", paySeqReturn, "cash", 0L, null, salesInfo.getGuideId(), null); //零钱转存
                        }

                        //静态码支付
                        if (staticCodePayMoney > 0) {
                            // The static code record reuses the cash record's argument list. It
                            // needs fresh ids, and exField13 is reset so the cash record's link is
                            // not carried over.
                            paySeqReturn = "P" + SnowIdUtils.uniqueLong();
                            salePayArgsList.set(0, paySeqReturn);

                            salePayArgsList.set(1, paySeqReturn);

                            salePayArgsList.set(2, paySeqReturn);
                            salePayArgsList.set(3, "static_code_pay");

                            salePayArgsList.set(5, staticCodePayMoney);
                            salePayArgsList.set(24, null);
                            if (salesInfo.getSendHomeFlag() && (salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0)) {
                                for (Map.Entry<String, String> entry : paySeqWay.entrySet()) {
                                    if (entry.getValue().equals("static_code_pay")) {
                                        salePayArgsList.set(24, entry.getKey());
                                        break;
                                    }
                                }
                            }

                            DataBaseHelper.save(conn, "salesPay.payId.insertWithOfficeInfo", salePayArgsList.toArray());

                            // 转存分类处理付款部分
                            GoodsBaseUtils.insertReceivePaymentDef(mySqlConn, salesInfo, rechargeReceivePaymentDefList, currentUser, paySeqReturn);

                            //会员卡扣款
                            MsMemberUtils.payForMemberCard(conn, mySqlConn, salesInfo.getMemberId(),
                                    salesInfo.getMemberNo(), -staticCodePayMoney, "8", paySeqReturn, "static_code_pay", 0L, null, salesInfo.getGuideId(), null); //零钱转存
                        }
                    }
                }
            }
            /************************************************** 生成现金找零+ 转存金额 end***********/
            // 添加在线支付赠券
            if (!"pre_goods".equals(preSalesOrder.getActivityType())) {
                // Failures while sending or using tickets are logged and do not stop the payment.
                // A result other than SUCCESS ends the request.
                try {
                    GoodsBaseUtils.dealSendTicketsByOnlinePay(preSalesOrder.getId());

                    //在线支付使用优惠券
                    String result = GoodsBaseUtils.dealUseTicketsByOnelinePayForPreSales(mySqlConn, salesInfo.getId(), salesInfo.getMemberId(), salesGoodsDetailList);
                    if (!"SUCCESS".equals(result)) {
                        return result;
                    }
                } catch (Exception e) {
                    LOG.error("重新支付更新发券状态失败异常", e);
                }
            }

            if (!"pre_goods".equals(preSalesOrder.getActivityType())
                    && "true".equals(Global.getPosProperties("pos.discount.price", "false"))) {
                GoodsBaseUtils.saveGoodsDiscussPriceLog(conn, mySqlConn, salesInfo.getMemberId(),
                        preSalesOrder.getId(), salesGoodsDetailList, curDateTime);
            }

            // Super member ids are refreshed from the member data before the account period check
            // below uses them.
            if (!"pre_goods".equals(preSalesOrder.getActivityType())) {
                //获取会员超级会员信息更新到销售单里面
                MsMemberDef memberDef = MsSuperMemberUtil.getMsSuperMemberInstance(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getSuperMemberId());
                if (null != memberDef) {
                    salesInfo.setSuperMemberId(memberDef.getExField12());
                    salesInfo.setSuperInstanceId(memberDef.getExField14());
                }
            }
            if (!"pre_goods".equals(preSalesOrder.getActivityType())) {
                //超级会员账期以及余额度计算
                if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
                    // The super member total sums dealPrice * salesNumber over items that have a
                    // super sales price. For example, 12000 * 3 gives 36000. Each product is
                    // computed as a long before being added.
                    BigDecimal superPriceTotalDeal = salesGoodsDetailList.stream().filter(v -> null != v.getSuperSalesPrice()).map(v -> new BigDecimal(v.getDealPrice().longValue() * v.getSalesNumber().longValue())).reduce(BigDecimal.ZERO, BigDecimal::add);
                    Long superPriceTotal = superPriceTotalDeal.longValue();
                    try {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        // Exceptions here are only logged and payment continues, but an error
                        // message returned by the call stops the request.
                        String superError = MsSuperMemberUtil.dealSuperMemberAccountPeriodAndBalance(mySqlConn, salesInfo.getExField7()
                                , salesInfo.getMemberId(), superPriceTotal, salesInfo.getId(), false, "pre_activity");
                        if (!StringUtils.isNullOrEmpty(superError)) {
                            return JSON.toJSONString(JsonResultFactory.error(superError));
                        }
                    } catch (Exception e) {
                        LOG.error("处理处理超级会员账期以及余额度计算失败！", e);
                    }
                }
            }

            //更新购物袋的状态
            try {
                // A failure to update the shopping bag status is logged and does not stop the
                // payment.
                DataBaseHelper.update(mySqlConn, "preSalesOrderDetailExtend.update",
                        preSalesOrder.getId());
            } catch (Exception e) {
                LOG.error("更新购物袋的状态", e);
            }

            //未指定提货方式时调整商品库存
            String salesPickType = preSalesOrder.getSalesPickType();
            // Stock is adjusted here only when the order has no pick type.
            if (StringUtils.isNullOrEmpty(salesPickType)) {
                PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
                stockRequest.setSalesType(preSalesOrder.getActivityType());
                stockRequest.setShopId(salesInfo.getSalesdepartId());
                List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
                for (GoodsSalesDetail preSalesOrderDetails : salesGoodsDetailList) {
                    PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                    infoRequest.setGoodsId(preSalesOrderDetails.getGoodsId());
                    infoRequest.setSalesNumber(preSalesOrderDetails.getSalesNumber());
                    goodsList.add(infoRequest);
                }
                stockRequest.setGoodsList(goodsList);
                changeGoodsInvStock(stockRequest);
            }

            //如果支付成功 发送推送信息
            preOrderSubmitNotice(salesInfo.getId());
            //已提货处理
            if ("2".equals(salesPickType)) {
                DataBaseHelper.update(mySqlConn, "preSalesOrderPick.update", currentUser.getId(), preSalesOrder.getId());
                if (!"true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) {
                    //对商品库存数进行调整
                    for (GoodsSalesDetail gsd : salesGoodsDetailList) {
                        GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, gsd.getGoodsId(), salesInfo.getSalesdepartId(), gsd.getSalesNumber());
                    }
                }
            }

            // MySQL is committed before H2, and tickets are synced only after the MySQL commit.
            if (null != mySqlConn) {
                mySqlConn.commit();
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
            }

            conn.commit();
            return JSON.toJSONString(JsonResultFactory.success("更新支付单据成功"));
        } catch (SQLException e) {
            LOG.fatal("重新发起支付预售失败：", e);
            LOG.error("更新支付预售单据失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("更新支付预售单据失败"));
        } catch (Exception e) {
            LOG.fatal("重新发起支付预售失败：", e);
            LOG.error("更新支付预售单据失败：", e);
            String message = "更新支付预售单据失败";
            if (e != null) {
                message = e.getMessage();
            }
            return JSON.toJSONString(JsonResultFactory.error(message));
        } finally {
            // Both connections are closed here on every path, including the early returns.
            try {
                DbUtils.close(conn);
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }
}
