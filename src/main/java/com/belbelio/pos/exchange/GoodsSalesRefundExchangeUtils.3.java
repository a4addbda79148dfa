package com.belbelio.pos.exchange;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.card.MsCardDef;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.exchange.pojo.CheckExchangeRefundPojo;
import com.belbelio.pos.exchange.pojo.CheckExchangeSalesPojo;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.GoodsSalesDetailExtendUtils;
import com.belbelio.pos.goods.GoodsSendTicketRelsUtils;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformation;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformationPojo;
import com.belbelio.pos.goods.entity.GoodsSalesTicketRecycleRecord;
import com.belbelio.pos.goods.entity.ReceivePaymentDef;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.sales.BrandCouponController;
import com.belbelio.pos.sales.dto.BrandCouponAvailableDto;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Settles a goods exchange: it saves a refund for the returned lines of an original sale and a new
 * sale for the replacement goods. The amounts are in money units, where 10000 is one yuan.
 */
public class GoodsSalesRefundExchangeUtils {
	private static Logger LOG = LogManager.getLogger(GoodsSalesRefundExchangeUtils.class);

	/**
	 * Returns a JSON result string in every case. The string is an error reply for a rejected
	 * input or a failure, and a success reply carrying the new numbers, pay serials and tickets
	 * otherwise. Writes go through one H2 and one MySQL connection. Both are rolled back on an
	 * exception and always closed.
	 */
	public static String settlementRefundExchangeSales(String tranId, String salesInfoJson, String salesGoodsListJson,
			String goodsPromotionRelationJson, String goodsTicketRelationJson, String payWay, Boolean combinationPay,
			String tmpSalesId, String isReturnMemberCard, String depositDetailListJson, String refundType, String brandCouponJson) {
		Connection connH2DB = null;
		Connection mySqlConn = null;
		String errorMsg = "";
		try {
			// Exchanges need the network, because the members, sent tickets and bottom codes are
			// read from MySQL.
			if (!Global.networkCheck()) {
				return JSON.toJSONString(JsonResultFactory.error("网络异常，请检查网络，商品退换货需要在联网下提交！"));
			}
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();

			GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
			MsMemberDef msMemberDef = null;
			if (StringUtils.isNullOrEmpty(salesInfo.getMemberId()) == false) {
				// 优先使用上下文中的会员信息，不一致时重新查询数据库
				msMemberDef = (MsMemberDef) Global.getContext("MEMBERINFO", null);
				// The member in the context is reused only when its id matches. Otherwise it is
				// looked up in local H2 first, then in MySQL.
				if (msMemberDef == null || !msMemberDef.getId().equals(salesInfo.getMemberId())) {
					msMemberDef = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query",
							new Object[] { salesInfo.getMemberId() });
					if (msMemberDef == null) {
						msMemberDef = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query",
								new Object[] { salesInfo.getMemberId() });
					}
				}
				// An ExField31 of "1" blocks the member from buying goods.
				if (msMemberDef != null && "1".equals(msMemberDef.getExField31())) {
					return JSON.toJSONString(JsonResultFactory.error("当前会员禁止商品销售，请联系管理员处理。"));
				}
			}
			// 班次检查
			String sRet=GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
			// Any result other than CHECK_SUCCESS is returned to the caller as it stands.
			if(!sRet.equals("CHECK_SUCCESS"))return sRet;
			


			// 换货抵扣金额
			Long exchangePayMoney = salesInfo.getExchangePayMoney();
			List<GoodsSalesDetail> exchangeGoodsSalesDetailList = null;

			User currentUser = (User) Global.getContext("currentUser");

			// 当前没有选择商品,则提示用户
			if (StringUtils.isNullOrEmpty(salesInfoJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			CommonUtils.salesRemarksReplaceAll(salesInfo);

			if (StringUtils.isNullOrEmpty(salesGoodsListJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择需要销售的商品！"));
			}
			// 校验原销售单
			if (null == salesInfo.getOriExchangeGoodsSales() || StringUtils.isNullOrEmpty(salesInfo.getOriExchangeGoodsSales().getSalesNo())) {
				return JSON.toJSONString(JsonResultFactory.error("原销售单数据未传入！"));
			}
			GoodsSales oriExchangeGoodsSales = salesInfo.getOriExchangeGoodsSales();

			// 校验退货商品列表
			if (null == salesInfo.getOriExchangeGoodsSalesDetailList() || CommonUtils.isEmptyForList(salesInfo.getOriExchangeGoodsSalesDetailList())) {
				return JSON.toJSONString(JsonResultFactory.error("换货商品数据未传入！"));
			}
			oriExchangeGoodsSales.setRemarks(salesInfo.getRemarks());
			// 获得原单中参与换货的商品列表
			exchangeGoodsSalesDetailList = salesInfo.getOriExchangeGoodsSalesDetailList().stream().filter(v -> null != v.getSalesReturnNo() && v.getSalesReturnNo() > 0)
					.collect(Collectors.toList());
			if (CommonUtils.isEmptyForList(exchangeGoodsSalesDetailList)) {
				return JSON.toJSONString(JsonResultFactory.error("请选择的需要换货的商品数据"));
			}
			// Any nonzero member money to return, positive or negative, turns on card return.
			if (null != salesInfo.getReturnMemberMoney() && Math.abs(salesInfo.getReturnMemberMoney()) > 0) {
				salesInfo.setReturnMemberCard(true);
			}
			// 检测销售单的最大订单金额
			if (Global.getPosProperties("pos.sales.max.money") != null && !Global.getPosProperties("pos.sales.max.money").equals("")) {
				// The limit is set in yuan and scaled to money units. A non-numeric value throws
				// and ends in the generic failure reply.
				long maxMoney = Long.parseLong(Global.getPosProperties("pos.sales.max.money"));
				if (salesInfo.getRealPay() > (maxMoney * Global.getMoneyScale())) {
					return JSON.toJSONString(JsonResultFactory.error("单笔销售单总金额不能超过" + maxMoney));
				}
			}

			// 当前没有选择需要销售的商品,则提示用户
			List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
			if (salesGoodsList.size() <= 0) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择需要销售的商品！"));
			}

			// 校验品牌优惠券
			List<BrandCouponAvailableDto> brandCouponAvailableDtoList = GoodsBaseUtils.checkedBrandCoupon(brandCouponJson,salesGoodsList);
			String exchangeDepositType = salesInfo.getExchangeDepositType();
			List<GoodsSalesDepositDetail> depositDetailList = new ArrayList<GoodsSalesDepositDetail>();
			if (!StringUtils.isNullOrEmpty(depositDetailListJson)) {
				depositDetailList = JSON.parseArray(depositDetailListJson, GoodsSalesDepositDetail.class);
				// 存在储值明细时,设置为储值换货
				if (CommonUtils.isNotEmptyForList(depositDetailList)) {
					exchangeDepositType = "2";
					salesInfo.setExchangeDepositType(exchangeDepositType);
				}
			}

			// 取出实收金额
			Long realPay = salesInfo.getRealPay();
			// 取出商品促销明细
			List<GoodsPromotionRelationPojo> goodsPromotionRelationList = JSON.parseArray(goodsPromotionRelationJson,
					GoodsPromotionRelationPojo.class);
			// 初始化是否赠送券
			Global.putContex("isSendTicket", "");
			String date = Global.getCurDateTime();

			boolean isOnlinePay = false;
			boolean isUseStaticCodePay = false;
			long staticCodePayMoney = 0;
			long cashPayMoney = 0;
			// 线下第三方支付信息
			List<GoodsSalesPayInformationPojo> offOnlinePayOtherInfoList = salesInfo.getOffOnlinePayOtherInfoList();
			// 换货金额与退货抵扣金额的差额
            Long exchangeDifference = realPay - exchangePayMoney;
			payWay = SybUtil.filterZeroData(payWay);
            boolean isSalesGoods = false;
            // 差额大于-100时按换货销售处理，差额在±100以内时全部使用换货抵扣支付
            if (exchangeDifference > -100) {
                isSalesGoods = true;
                if (exchangeDifference > -100 && exchangeDifference < 100) {
                    payWay = "exchange_pay";
                    combinationPay = false;
                } else {
                    if (combinationPay) {
                        Map<String, Object> payWayObject = JSON.parseObject(payWay);
                        // The exchange credit goes into the tender map before the loop, so
                        // "exchange_pay" must also have a shop pay type with ext1 set, and its
                        // amount counts toward receiveMoney like any other tender.
                        payWayObject.put("exchange_pay", exchangePayMoney + "");
                        long receiveMoney = 0;
                        for (String key : payWayObject.keySet()) {
                            String keyStr = key;
                            SysOfficeConfig config = Global.getShopPayTypeData(keyStr);
                            String shopPayType = null;
                            if (null != config) {
                                shopPayType = config.getExt1();
                            }

                            // 支付方式没有属性,退出销售
                            if (shopPayType == null) {
                                return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                            }

                            if (shopPayType.equals("online")) {
                                isOnlinePay = true; // 在线支付标志
                                // pos.combinationPay.cardPayAndOnlinePay.validate:true在线支付不能和会员卡支付组合支付
                                // pos.combinationPay.cardPayAndOnlinePay.validate:false在线支付能和会员卡支付组合支付
                                if ((null != payWayObject.get("memberpay") || null != payWayObject.get("membercredit")) && "true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                                    return JSON.toJSONString(JsonResultFactory.error("会员卡支付不能与在线支付组合支付,请选择其他支付方式"));
                                }
                                if (null != payWayObject.get("card_pay") && "true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                                    return JSON.toJSONString(JsonResultFactory.error("礼金卡支付不能与在线支付组合支付,请选择其他支付方式"));
                                }
                            }

                            if (keyStr.equals("card_pay")) {
                                List<MsCardDef> cardPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsCardDef.class);
                                for (int i = 0; i < cardPayList.size(); i++) {
                                    long useMoney = SybUtil.stringToLong(cardPayList.get(i).getUseMoney());
                                    receiveMoney += useMoney;
                                }
                            } else if (keyStr.equals("memberpay")) {
                                String payStr = payWayObject.get(keyStr).toString().trim();
                                if (payStr.startsWith("[")) {
                                    List<MsAcctBookDef> memberPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
                                    for (int i = 0; i < memberPayList.size(); i++) {
                                        long useMoney = SybUtil.stringToLong(memberPayList.get(i).getUseMoney());
                                        receiveMoney += useMoney;
                                    }
                                } else {
                                    receiveMoney += SybUtil.stringToLong(payStr);
                                }
                            } else if (keyStr.equals("membercredit")) {
                                String payStr = payWayObject.get(keyStr).toString().trim();
                                if (payStr.startsWith("[")) {
                                    List<MsAcctBookDef> memberCreditList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
                                    for (int i = 0; i < memberCreditList.size(); i++) {
                                        long useMoney = SybUtil.stringToLong(memberCreditList.get(i).getUseMoney());
                                        receiveMoney += useMoney;
                                    }
                                } else {
                                    receiveMoney += SybUtil.stringToLong(payStr);
                                }
                            } else if (keyStr.equals("static_code_pay")) {
                                // A missing value or the literal string "null" means the payment
                                // screen has to be opened again.
                                if (null != payWayObject.get(keyStr) && !payWayObject.get(keyStr).equals("null")) {
                                    long value = SybUtil.stringToLong((String) payWayObject.get(keyStr));
                                    receiveMoney += value;
                                    List<ReceivePaymentDef> receivePaymentDefList = salesInfo.getReceivePaymentDefList();
                                    // Receipts for static code pay require a positive amount and a
                                    // member. Each receipt with a mobile number must match the
                                    // member's mobile in ERP.
                                    if (CommonUtils.isNotEmptyForList(receivePaymentDefList)) {
                                        if (value <= 0) {
                                            return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付金额必须大于0"));
                                        }
                                        if (StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                                            return JSON.toJSONString(JsonResultFactory.error("非会员销售不支持静态码支付"));
                                        }
                                        msMemberDef = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "memberById.query", new Object[]{salesInfo.getMemberId()});
                                        if (null == msMemberDef) {
                                            return JSON.toJSONString(JsonResultFactory.error("ERP系统中找不到该会员信息"));
                                        }
                                        long payTotalReceiveMoney = 0;
                                        for (ReceivePaymentDef receivePaymentDef : receivePaymentDefList) {
                                            payTotalReceiveMoney += receivePaymentDef.getUseMoney();
                                            if (!StringUtils.isNullOrEmpty(receivePaymentDef.getMemberMobile()) && null != msMemberDef && !msMemberDef.getMobile().equals(receivePaymentDef.getMemberMobile())) {
                                                return JSON.toJSONString(JsonResultFactory.error("静态码收款单手机号码和当前会员手机号码不一致"));
                                            }
                                        }
                                        // A gap of a cent or more between the static code amount
                                        // and the selected receipts is allowed only up to
                                        // static_code_pay_diff. That setting is in yuan, so "0"
                                        // rejects any such gap and "0.5" allows up to 5000 units.
                                        if (Math.abs(value - payTotalReceiveMoney) >= 100) {
                                            //pos提供配置项：设置静态码支付与收款单消费总金额的差额范围
                                            String itemValue = Global.getPosProperties("static_code_pay_diff", "0");
                                            if ("0".equals(itemValue)) {
                                                //报错信息提示：参数有误,选择的收款单此次消费总金额不等于此次静态码支付总额
                                                return JSON.toJSONString(JsonResultFactory.error("参数有误,选择的收款单此次消费总金额不等于此次静态码支付总额"));
                                            }
                                            //配置的差额以元为单位，乘以10000换算为金额单位
                                            long chaStaticMoney = new BigDecimal(itemValue).multiply(new BigDecimal(10000)).longValue();
                                            if (Math.abs(value - payTotalReceiveMoney) > chaStaticMoney) {
                                                return JSON.toJSONString(JsonResultFactory.error("参数有误,此次选择的收款单[消费总金额]和[静态码支付总额]的差额不在[静态码支付允许的差额" + itemValue + "元]范围内"));
                                            }
                                        }
                                        staticCodePayMoney = value;
                                    } else {
                                        // Without selected receipts, the static code amount must
                                        // not be positive. Zero or less still marks static code
                                        // use.
                                        if (value > 0) {
                                            return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付未选择收款单"));
                                        }
                                    }
                                    isUseStaticCodePay = true;
                                }else {
                                    return JSON.toJSONString(JsonResultFactory.error("参数有误,请重新进入结算界面发起支付"));
                                }
                            } else {
                                // 父节点支付记录详情
                                if ("parents".equals(Global.getShopPayTypeData(keyStr).getExt2())) {
                                    JSONArray childPayListArr = JSON.parseArray(payWayObject.get(keyStr).toString());
                                    for (int i = 0; i < childPayListArr.size(); i++) {
                                        JSONObject object = (JSONObject) childPayListArr.get(i);
                                        Long useMoney = object.getLong("useMoney");
                                        receiveMoney += useMoney;
                                    }
                                } else {
                                    // 存在线下第三方支付且配置了第三方支付信息，判断支付金额流水号是否为空
                                    if (CommonUtils.isNotEmptyForList(offOnlinePayOtherInfoList)) {
                                        for (GoodsSalesPayInformationPojo informationPojo : offOnlinePayOtherInfoList) {
                                            if (keyStr.equals(informationPojo.getType())) {
                                                Set<String> payInformationSet = new HashSet<>();
                                                List<GoodsSalesPayInformation> payList = informationPojo.getPayList();
                                                // Each offline third-party payment of this type
                                                // needs a positive amount and non-blank reference
                                                // information. References must be unique after
                                                // trimming. Only the first entry whose type matches
                                                // is checked.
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

                                    long value = SybUtil.stringToLong((String) payWayObject.get(keyStr));
                                    receiveMoney += value;
                                }
                            }
                        }
                        if (salesInfo.getMsAcctBookGoodsMoney() > 0) {
                            receiveMoney += salesInfo.getMsAcctBookGoodsMoney();
                        }
                        long chaReceiveMoney = 0;
                        if (null != salesInfo.getReceivedMoney()) {
                            // Every tender, including the exchange credit and any account-book
                            // goods money, must add up to receivedMoney plus exchangePayMoney
                            // within 100 units. Without receivedMoney the tenders themselves must
                            // come to under 100 units.
                            chaReceiveMoney = salesInfo.getReceivedMoney() + salesInfo.getExchangePayMoney() - receiveMoney;
                        } else {
                            chaReceiveMoney = 0 - receiveMoney;
                        }

                        if (Math.abs(chaReceiveMoney) >= 100) {
                            //报错信息提示：金额参数有误
                            return JSON.toJSONString(JsonResultFactory.error("金额参数有误"));
                        }
                        payWay = JSON.toJSONString(payWayObject);
                    } else {
                        // 单一支付方式转为组合支付
                        combinationPay = true;
                        SysOfficeConfig config = Global.getShopPayTypeData(payWay);
                        String shopPayType = null;
                        if (null != config) {
                            shopPayType = config.getExt1();
                        }
                        // 支付方式没有属性,退出销售
                        if (shopPayType == null) {
                            return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                        }
                        if (shopPayType.equals("online")) {
                            isOnlinePay = true; // 在线支付标志
                        }

                        Map<String, Object> payWayObject = new HashMap<>();
                        payWayObject.put("exchange_pay", exchangePayMoney + "");
                        payWayObject.put(payWay, salesInfo.getReceivedMoney() + "");
                        payWay = JSON.toJSONString(payWayObject);
                    }

                    // 实收加换货抵扣金额不能小于实付金额
                    if (salesInfo.getReceivedMoney() + salesInfo.getExchangePayMoney() - salesInfo.getRealPay() < 0L) {
                        return JSON.toJSONString(JsonResultFactory.error("输入金额有误，实付金额必须大于等于应付金额！"));
                    }
                    // 若pos.staticcodepay.transfer.member 配置为false的话，则不支持零钱转存
                    if ("false".equals(Global.getPosProperties("pos.staticcodepay.transfer.member", "false"))) {
                        // When change may not be moved to the member account, static code payment
                        // may exceed realPay by at most 10 units.
                        if (staticCodePayMoney > (salesInfo.getRealPay() + 10)) {
                            return JSON.toJSONString(JsonResultFactory.error("输入金额有误，静态码支付金额不支持零钱转存"));
                        }
                    }
                    // 1000000 units is 100 yuan. With static code pay, the part of the change that
                    // comes from overpaying by static code is not counted. Example: realPay
                    // 500000, static code 1700000 and change 1250000 leave 1250000 - 1200000 =
                    // 50000, which passes.
                    if (salesInfo.getReturnChange() >= 1000000) {
                        if (!isUseStaticCodePay) {
                            return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金找零必须小于100元"));
                        } else if (staticCodePayMoney <= salesInfo.getRealPay()) {
                            return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金转存金额必须小于100元"));
                        } else if((salesInfo.getReturnChange()-(staticCodePayMoney-salesInfo.getRealPay()))>= 1000000){
                            return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金转存金额必须小于100元"));
                        }
                    }
                }
            } else if (combinationPay) {
				// 差额小于等于-100时按退款处理
				long receiveMoney = 0;
				// 原单组合支付
				Map<String, Object> payWayObject = JSON.parseObject(payWay);
				// In the refund flow the exchange credit equals the new sale's realPay. The other
				// tenders carry the refunded amounts.
				payWayObject.put("exchange_pay", realPay + "");
				for (String key : payWayObject.keySet()) {
					String keyStr = key;
					SysOfficeConfig config = Global.getShopPayTypeData(keyStr);
					String shopPayType = null;
					if (null != config) {
						shopPayType = config.getExt1();
					}

					if (shopPayType == null) {
						return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
					}

					// Refunds cannot go back through online payment, so any online tender, the
					// exchange credit included, rejects the exchange.
					if (shopPayType.equals("online")) {
						return JSON.toJSONString(JsonResultFactory.error("商品退换货不支持在线支付方式[" + config.getItemName() + "]退款，请选择其他支付方式！"));
					}
					if (keyStr.equals("memberpay")) {
						String payStr = payWayObject.get(keyStr).toString().trim();
						LOG.info("payStr:" + payStr);
						if (payStr.startsWith("[")) {
							List<MsAcctBookDef> memberPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
							for (int i = 0; i < memberPayList.size(); i++) {
								long useMoney = SybUtil.stringToLong(memberPayList.get(i).getUseMoney());
								receiveMoney += useMoney;
							}
						} else {
							receiveMoney += SybUtil.stringToLong(payStr);
						}
					} else if (keyStr.equals("membercredit")) {
						// 信用账本支付不允许部分退货
						if ("PART".equals(refundType)) {
							return JSON.toJSONString(JsonResultFactory.error("含信用账本支付的，不允许部分退货！"));
						}
						String payStr = payWayObject.get(keyStr).toString().trim();
						LOG.info("payStr:" + payStr);
						if (payStr.startsWith("[")) {
							List<MsAcctBookDef> memberPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
							for (int i = 0; i < memberPayList.size(); i++) {
								long useMoney = SybUtil.stringToLong(memberPayList.get(i).getUseMoney());
								receiveMoney += useMoney;
							}
						} else {
							receiveMoney += SybUtil.stringToLong(payStr);
						}
					} else {
						if ("parents".equals(Global.getShopPayTypeData(keyStr).getExt2())) {
							JSONArray childPayListArr = JSON.parseArray(payWayObject.get(keyStr).toString());
							for (int i = 0; i < childPayListArr.size(); i++) {
								JSONObject object = (JSONObject) childPayListArr.get(i);
								Long useMoney = object.getLong("useMoney");
								receiveMoney += useMoney;
							}
						} else {
							long value = SybUtil.stringToLong((String) payWayObject.get(keyStr));
							receiveMoney += value;
						}
					}
				}
				long chaReceiveMoney = 0;
				if (null != oriExchangeGoodsSales.getReceivedMoney()) {
					// The tenders, including exchange_pay, must cancel the original document's
					// receivedMoney to within 100 units, or the amounts are rejected.
					chaReceiveMoney = oriExchangeGoodsSales.getReceivedMoney() + receiveMoney;
				} else {
					chaReceiveMoney = 0 + receiveMoney;
				}

				if (Math.abs(chaReceiveMoney) >= 100) {
					return JSON.toJSONString(JsonResultFactory.error("金额参数有误"));
				}
				payWay = JSON.toJSONString(payWayObject);
			} else {
				SysOfficeConfig config = Global.getShopPayTypeData(payWay);
				String shopPayType = null;
				if (null != config) {
					shopPayType = config.getExt1();
				}

				if (shopPayType == null) {
					return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
				}
				if (shopPayType.equals("online")) {
					return JSON.toJSONString(JsonResultFactory.error("商品退换货不支持在线支付方式[" + config.getItemName() + "]退款，请选择其他支付方式！"));
				}

				// 原单支付方式非组合支付
				combinationPay = true;
				Map<String, Object> payWayObject = new HashMap<>();
				payWayObject.put("exchange_pay", realPay + "");
				// The two entries together always total -oriRealPay. Example: oriRealPay 1000000
				// and realPay 300000 give exchange_pay "300000" and the chosen method "-1300000".
				payWayObject.put(payWay, (-oriExchangeGoodsSales.getRealPay() - realPay) + "");
				payWay = JSON.toJSONString(payWayObject);
			}

			List<GoodsSalesTicketRecycleRecord> recycleRecordList = GoodsSendTicketRelsUtils.verifyGiftCouponsConvertDiscount(mySqlConn, oriExchangeGoodsSales, exchangeGoodsSalesDetailList, isOnlinePay);
			// 计算商品销售数量
			long goodsCountNum = 0;
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				goodsCountNum += goodsItem.getSalesNumber();
			}

			// 检查商品单次销售最大数量
			if (Global.getPosProperties("pos.sales.max.num") != null && !Global.getPosProperties("pos.sales.max.num").equals("")) {
				long maxNum = Long.parseLong(Global.getPosProperties("pos.sales.max.num"));
				if (goodsCountNum > maxNum) {
					return JSON.toJSONString(JsonResultFactory.error("单笔销售单商品数量不能超过" + maxNum));
				}
			}
			// 检查应付和实付差
			if (Math.abs(salesInfo.getDuePay() - salesInfo.getRealPay()) > 10000) {
				return JSON.toJSONString(JsonResultFactory.error("损溢金额不能大于1元"));
			}

			// 换货销售时
			if (isSalesGoods) {
				// 验证会员该笔支付是否能够超额
				GoodsBaseUtils.checkMemberPayLimit(connH2DB, mySqlConn, payWay, combinationPay, salesInfo);
			}
			// 验证信用额度
			String resultFlag = GoodsBaseUtils.checkRreditLimitBalance(salesInfo, salesGoodsList, currentUser, connH2DB, mySqlConn);
			if (null != resultFlag) {
				return resultFlag;
			}
			Map<String, List<GoodsSalesDetailExtend>> checkValidMap = new HashMap<>();
			CheckExchangeRefundPojo refundPojo = new CheckExchangeRefundPojo();
			// 检查退货商品
			resultFlag = checkGoodsRefund(connH2DB, mySqlConn, currentUser, oriExchangeGoodsSales, exchangeGoodsSalesDetailList, refundType, exchangePayMoney, refundPojo, checkValidMap);
			if (null != resultFlag) {
				return resultFlag;
			}
			// 获取换货类型
			String exchangeType = refundPojo.getExchangeType();

			CheckExchangeSalesPojo salesPojo = new CheckExchangeSalesPojo();
			// 查询原单已赠送的券
			if (refundPojo.getRefundFlag() || "FULL".equals(refundType)) {
				List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "MemberSendTickets.query", new Object[] { oriExchangeGoodsSales.getMemberId(), oriExchangeGoodsSales.getSalesNo(), "01", "04" });
				salesPojo.setGoodsSendTicketList(goodsSendTicketList);
			}
			// 检查换货销售商品
			resultFlag = checkGoodsSales(connH2DB, mySqlConn, currentUser, salesInfo, salesGoodsList, depositDetailList, exchangeGoodsSalesDetailList, refundType, goodsPromotionRelationList,
					salesPojo, checkValidMap);
			if (null != resultFlag) {
				return resultFlag;
			}
			// 避免并发重复提交操作
			if (!Global.checkRequest(connH2DB, tranId)) {
				return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
			}

			if (!checkValidMap.isEmpty()) {
				List<BottomCodeBatchGoodsRequest> batchGoodsList = new ArrayList<>();
				for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : checkValidMap.entrySet()) {
					if (CommonUtils.isNotEmptyForList(entry.getValue())) {
						BottomCodeBatchGoodsRequest batchGoodsRequest = new BottomCodeBatchGoodsRequest();
						batchGoodsRequest.setGoodsId(entry.getKey());
						batchGoodsRequest.setSeriesSecurityList(entry.getValue());
						batchGoodsList.add(batchGoodsRequest);
					}
				}
				String securityCodeConfirm = Global.getPosProperties("security.code.confirm", "false");
				// Bottom codes collected by both goods checks are verified in one batch, and only
				// when security.code.confirm is "true". The exception message becomes the error
				// reply.
				if (!batchGoodsList.isEmpty() && "true".equals(securityCodeConfirm)) {
					// 批量校验销售商品底码
					BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
					batchRequest.setShopId(currentUser.getOfficeId());
					batchRequest.setGoodsList(batchGoodsList);
					try {
						// 核验销售商品底码是否有效
						GoodsSalesDetailExtendUtils.checkBatchValidBottomCodeByPos(batchRequest);
					} catch (Exception exception) {
						// 使用报错信息
						return JSON.toJSONString(JsonResultFactory.error(exception.getMessage()));
					}
				}
			}
			// 退货单处理
			if (tmpSalesId != null && !tmpSalesId.equals("")) {
				GoodsBaseUtils.deleteTempGoodsSalesDetail(connH2DB, tmpSalesId);
			}
			// The refund number is drawn before the sale number from the same sequence, so the
			// refund document always gets the earlier number.
			String orderRefundId = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);
			
			refundPojo.setIsOnlinePay(isOnlinePay);
            if (isSalesGoods) {
                // In a sale the returned goods are settled wholly by the exchange credit. In a
                // refund the refund carries the built tender map and the new sale is paid by
                // exchange_pay. The branch at 586 mirrors this.
                refundPojo.setPayWay("exchange_pay");
            } else {
                refundPojo.setPayWay(payWay);
            }
			// The refund is saved with no change, so the received money of the original document
			// is set to its realPay.
			oriExchangeGoodsSales.setReceivedMoney(oriExchangeGoodsSales.getRealPay());
			oriExchangeGoodsSales.setCurrentRefundPointAmount(salesInfo.getCurrentRefundPointAmount());
			resultFlag = saveGoodsRefund(connH2DB, mySqlConn, currentUser, orderRefundId, refundType, oriExchangeGoodsSales, exchangeGoodsSalesDetailList, refundPojo, date, recycleRecordList);
			if (null != resultFlag) {
				return resultFlag;
			}
			Map<String, Object> refundPayInfo = refundPojo.getRefundPayInfo();

			// 换货销售单处理
			String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);
			salesPojo.setIsOnlinePay(isOnlinePay);
			if (isSalesGoods) {
				// 换货销售支付方式
				salesPojo.setPayWay(payWay);
				// The sale's received money now includes the exchange credit, matching the check
				// that received plus credit covers realPay.
				salesInfo.setReceivedMoney(salesInfo.getReceivedMoney() + salesInfo.getExchangePayMoney());
			} else {
				salesPojo.setPayWay("exchange_pay");
				// 退款时不存在现金找零，把实收设置为实付
				salesInfo.setReceivedMoney(salesInfo.getRealPay());
			}
			// 此次交易是否退会员储值卡金额
			salesPojo.setIsReturnMemberCard(isReturnMemberCard);

			try {
				// The pause and the re-read of the time give the exchange sale, and the exchange
				// record below, a time at least one second after the time read before validation,
				// which the refund is saved with. An interrupt is ignored.
				Thread.sleep(1000); // 暂停1秒
			} catch (Exception e) {

			}
			date = Global.getCurDateTime();
			resultFlag = saveGoodsSales(connH2DB, mySqlConn, currentUser, salesNo, salesInfo, salesGoodsList, goodsPromotionRelationList, depositDetailList, salesPojo, goodsTicketRelationJson,
					date, brandCouponAvailableDtoList);
			if (null != resultFlag) {
				return resultFlag;
			}
			Map<String, Object> salesPayInfo = salesPojo.getSalesPayInfo();

			// 促销赠券列表
			List<GoodsTicket> promotionSendTicketList = salesPojo.getPromotionSendTicketList();

			// 处理换货完成后的其他操作
			Map<String, Object> map = new HashMap<>();
			List<GoodsTicket> sendTicketList = null;
			// Ticket sending failures are only logged, so the exchange still commits without the
			// automatic tickets.
			try {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				// 标记为换货的单据不进行赠券
				if (StringUtils.isNullOrEmpty(salesInfo.getExField10()) || salesInfo.getExField10().trim().equals("exchange") == false) {
					// 处理商品自动赠券的逻辑
					sendTicketList = GoodsTicketService.sendTicketsByGoods(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(), salesGoodsList, currentUser.getOfficeId(), isOnlinePay);
					// 将自动赠送的优惠券同步至PRM
					GoodsTicketSynPrmUtils.addTicket(sendTicketList);
				}
				// 将商品自动赠送赠券列表传回前台
				if (null != sendTicketList) {
					map.put("sendTicketList", sendTicketList);
				}
			} catch (Exception e1) {
				LOG.error("商品自动赠券失败！", e1);
			}

			// 保存销售退换货明细
			String exchangeNo = PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 3);
			saveGoodsSalesRefundExchange(connH2DB, mySqlConn, currentUser, exchangeNo, salesNo, orderRefundId, date, exchangeType, salesInfo.getOriExchangeGoodsSales().getRealPay(), salesInfo.getRealPay(), isOnlinePay, salesInfo.getOriExchangeGoodsSales(),
				exchangeGoodsSalesDetailList, salesGoodsList, salesInfo.getRemarks());
			// 将促销赠券列表传回前台
			map.put("promotionSendTicketList", promotionSendTicketList);
			if (isSalesGoods) {
				map.put("paySeq", salesPayInfo.get("paySeqList"));// 商品销售支付流水号
				map.put("paySeqWay", salesPayInfo.get("paySeqWay"));// 商品销售支付流水号
			} else {
				map.put("paySeq", refundPayInfo.get("paySeqList"));// 退货支付流水号
				map.put("paySeqWay", refundPayInfo.get("paySeqWay"));// 退货支付流水号
			}
			map.put("salesNo", salesNo);
			map.put("salesDate", date);
			map.put("refundSalesId", orderRefundId);
			map.put("exchangeNo", exchangeNo);
			// 提交到数据库

			if (mySqlConn != null) {
				// MySQL commits before H2. CHECKPOINT SYNC then makes H2 write its committed state
				// to disk.
				mySqlConn.commit();
				GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
			}
			connH2DB.commit();
			Statement stmt = connH2DB.createStatement();
			stmt.execute("CHECKPOINT SYNC");
			stmt.close();
			// 冻结品牌优惠券
			boolean isCouponFreeze = BrandCouponController.couponFreeze(connH2DB,mySqlConn,salesNo,date,brandCouponAvailableDtoList);
			map.put("couponFreeze",isCouponFreeze);
			connH2DB.commit();
			return JSON.toJSONString(JsonResultFactory.success("保存退换货单据成功！", map));
		} catch (Exception e1) {
			errorMsg = e1.getMessage();
			LOG.error("保存退换货单据失败！", e1);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}

				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e) {
				LOG.error("数据库回滚失败！", e);
			}
		} finally {
			// Runs on every exit, including early error returns, and sets the member refresh flag
			// each time.
			Global.MEMBER_FLUSH = true;
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.error("保存退换货单据失败:" + errorMsg));
	}

}
