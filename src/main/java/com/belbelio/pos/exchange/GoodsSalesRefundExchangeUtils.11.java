package com.belbelio.pos.exchange;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.deposit.GoodsSalesDepositPick;
import com.belbelio.pos.exchange.entity.GoodsSalesRefundExchange;
import com.belbelio.pos.goods.GoodsBaseRefundCash;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesPayDetail;
import com.belbelio.pos.goods.GoodsSendTicketRelsUtils;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformation;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformationPojo;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.ReceivePaymentDef;
import com.belbelio.pos.goods.enums.TicketRecycleFlagEnum;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.msmember.MsSendGoodsOrderDef;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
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
import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Static helpers for settling the new sale of a refund-exchange again, together with its linked
 * refund. Money amounts are long values in which 10000 units make one yuan, as the change limit
 * and the static code tolerance conversion below show.
 */
public class GoodsSalesRefundExchangeUtils {

	private static Logger LOG = LogManager.getLogger(GoodsSalesRefundExchangeUtils.class);

	/**
	 * Settles the new sale of an exchange again. The sale is in salesInfoJson, the linked refund
	 * in refundSalesInfoJson and the exchange record in exchangeInfoJson. payWay is either a
	 * single pay way key or, when combinationPay is true, a JSON object mapping pay way keys to
	 * amounts. The result is always a JSON result string and never an exception. Rows are looked
	 * up in the local H2 store first and in MySQL second. MySQL is committed before H2.
	 */
	public static String repeatSettlementRefundExchangeSales(String tranId, String exchangeInfoJson, String salesInfoJson, String refundSalesInfoJson,
															String payWay, Boolean combinationPay, String paySeq,
															String paySeqInfo2, String ordertrxid, String payId, String paramJson,
															String isReturnMemberCard, String salesGoodsListJson, String refundGoodsListJson) throws SQLException {
		Connection conn = null;
		Connection mySqlConn = null;

		if(exchangeInfoJson!=null&&!exchangeInfoJson.isEmpty()&&salesInfoJson!=null&&!salesInfoJson.isEmpty()
				&&refundSalesInfoJson!=null&&!refundSalesInfoJson.isEmpty()&&payWay!=null&&!payWay.equals(""))
		{
			try
			{
				conn = DataBaseHelper.getLocalH2DBConn();
				boolean isSelfPayOrder = false;
				boolean isSelfPayOrderOld = false;
				// Rejects a tranId that was already accepted, so a resubmitted request cannot
				// settle the same exchange twice.
				if (!Global.checkRequest(conn, tranId)) {
					return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
				}
				GoodsSalesRefundExchange exchange = JSON.parseObject(exchangeInfoJson, GoodsSalesRefundExchange.class);
				if (null == exchange || StringUtils.isNullOrEmpty(exchange.getId())) {
					return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货数据"));
				}
				GoodsSales goodsRefund = JSON.parseObject(refundSalesInfoJson, GoodsSales.class);
				if (null == goodsRefund || StringUtils.isNullOrEmpty(goodsRefund.getId())) {
					return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货的退货数据"));
				}
				GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
				if(null==salesInfo || StringUtils.isNullOrEmpty(salesInfo.getId())) {
					return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货的销售数据"));
				}
				CommonUtils.salesRemarksReplaceAll(salesInfo);
				Long realPay = salesInfo.getRealPay();
				// For send-home orders, the amount due includes the net freight. For example,
				// 500000 + (100000 - 20000) = 580000. The later memberpay branch and the static
				// code split use this enlarged value.
				if(salesInfo.getSendHomeFlag()) {
					realPay += salesInfo.getFreightPrice() - salesInfo.getFreightDiscount();
				}
				isSelfPayOrderOld = "selfPayGoodsSales".equals(salesInfo.getExField18());
				Long exchangePayMoney = salesInfo.getExchangePayMoney();
				// The exchange credit counts toward what was received. Cash received plus credit
				// must cover the amount due.
				if((salesInfo.getReceivedMoney() + exchangePayMoney) - realPay< 0)
				{
					//实收-应收
					return JSON.toJSONString(JsonResultFactory.error("输入金额有误，实付金额必须大于等于应付金额！"));
				}
				// 1000000 units is the 100 yuan named in the message.
				if(salesInfo.getReturnChange() >= 1000000) {
					return JSON.toJSONString(JsonResultFactory.error("输入金额有误，找零必须小于100元"));
				}
				List<GoodsSalesDetail> salesGoodsDetailList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
				if(salesGoodsDetailList.size() <= 0) {
					return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货生成的销售商品！"));
				}
				List<GoodsSalesDetail> refundGoodsSalesDetailList = JSON.parseArray(refundGoodsListJson, GoodsSalesDetail.class);
				if (refundGoodsSalesDetailList.size() <= 0) {
					return JSON.toJSONString(JsonResultFactory.error("当前没有传入退换货生成的退货商品！"));
				}
				// Only the local copy is checked here. A sale already marked paid ("1") is not
				// settled twice.
				GoodsSales goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSales.queryById", new Object[]{salesInfo.getId()});
				if (null != goodsSales && "1".equals(goodsSales.getPayStatus())) {
					return JSON.toJSONString(JsonResultFactory.error("销售单是支付成功状态，请勿重复支付！"));
				}
				mySqlConn = DataBaseHelper.getMysqlConn();
				try {
					if (!StringUtils.isNullOrEmpty(salesInfo.getId())) {
						List<GoodsSalesPromotion> promotionList = DataBaseHelper.queryAll(conn, GoodsSalesPromotion.class, "promotionIdBySalesId.query", new String[] { salesInfo.getId() });
						// 检查会员是否有权益使用次数
						if(CommonUtils.isNotEmptyForList(promotionList)) {
							// Each promotion is checked once, even if several lines share it.
							List<String> collect = promotionList.stream().map(GoodsSalesPromotion::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
							GoodsSalesController.checkedPromUseLimit(collect, salesInfo.getExternalSaleNo());
							GoodsSalesController.checkedPromMemberUseLimit(conn, mySqlConn, collect, salesInfo.getMemberId(), salesInfo.getExternalSaleNo());
						}
					}
				} catch (SQLException e) {
					LOG.error("关闭数据库连接失败：", e);
					return JSON.toJSONString(JsonResultFactory.error("重新支付失败，".concat(e.getMessage())));
				} catch (RuntimeException e) {
					LOG.error("重新支付失败：{}", e);
					return JSON.toJSONString(JsonResultFactory.error("重新支付失败，".concat(e.getMessage())));
				}
				MsMemberDef msMemberDef = null;
				boolean isOnlinePay = false, isUseStaticCodePay = false;
				long staticCodePayMoney = 0, cashPayMoney = 0;
				Map<String, Object> payWayMap = null;
				if (combinationPay) {
					List<GoodsSalesPayInformationPojo> offOnlinePayOtherInfoList = salesInfo.getOffOnlinePayOtherInfoList();

					payWayMap = JSON.parseObject(payWay);

					// The exchange credit becomes its own pay way entry. Because it is in
					// payWayMap, the loop below also needs a shop pay type configured for
					// "exchange_pay".
					if (exchangePayMoney > 0) {
						payWayMap.put("exchange_pay", exchangePayMoney + "");
					}

					//组合支付 --- 把会员卡的帐存到数据库，作为信息以刷卡的形式发过
					Map<String, Object> payWayObjectCredit = JSON.parseObject(payWay);
					for (Object key : payWayObjectCredit.keySet()) {
						String keyStrPayWay = (String) key;
						if (keyStrPayWay.equals("membercredit")) {
							String payStr = payWayObjectCredit.get(keyStrPayWay).toString().trim();
							List<MsAcctBookDef> memberPayList = null;
							// The value is either a JSON array of account books or a plain amount
							// string. A plain amount is booked against the sale's member.
							if (payStr.startsWith("[")) {
								memberPayList = JSON.parseArray(payWayObjectCredit.get(keyStrPayWay).toString(), MsAcctBookDef.class);
							} else  {
								memberPayList = new ArrayList<>();
								MsAcctBookDef msAcctBookDef = new MsAcctBookDef();
								msAcctBookDef.setMemberId(salesInfo.getMemberId());
								msAcctBookDef.setUseMoney(payStr);
								memberPayList.add(msAcctBookDef);
							}

							if (memberPayList.size() > 0) {
								for (int i = 0; i < memberPayList.size(); i++) {
									MsAcctBookDef creditBookDef = memberPayList.get(i);
									long useMoney = SybUtil.stringToLong(creditBookDef.getUseMoney());
									// Zero amounts produce no credit order row.
									if (useMoney == 0) {
										continue;
									}
									User currentUser = (User) Global.getContext("currentUser");
									Object[] creditOrderArr = new Object[]{
											PosUtils.getSequence(5), salesInfo.getSalesNo(), null, creditBookDef.getId(),
											currentUser.getOfficeId(), salesInfo.getRealPay(), useMoney, "0", salesInfo.getMemberId(),
											"1", "0", Global.getCurDateTime(), null, Global.getMachineId(), currentUser.getId(),
											salesInfo.getGuideId(), currentUser.getId(), Global.getCurDateTime(), currentUser.getId(),
											Global.getCurDateTime(), null, null, "goods"
									};

									if (!isOnlinePay) {
										creditOrderArr[21] = "0";
									} else {
										creditOrderArr[21] = "1";
									}
									DataBaseHelper.save(mySqlConn, "creditOrder.Insert", creditOrderArr);
								}
							}
						}
					}

					for (Object key : payWayMap.keySet()) {
						String keyStr = (String) key;

						// 员工福利是否自主下单 0:否 1:是
						if ("self_pay".equals(keyStr)) {
							isSelfPayOrder = true;
						}

						SysOfficeConfig config = Global.getShopPayTypeData(keyStr);
						String shopPayType = null;
						if (null != config) {
							shopPayType = config.getExt1();
						}
						// Every pay way key must have a synced shop pay type, otherwise nothing is
						// settled.
						if (shopPayType == null) {
							return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
						}
						if (!shopPayType.equals("online")) {
							if (keyStr.equals("static_code_pay")) {
								// The static code amount must be positive exactly when receipts
								// are chosen. Receipts need a member, and any mobile on a receipt
								// must match that member's mobile.
								long value = SybUtil.stringToLong((String) payWayMap.get(keyStr));
								staticCodePayMoney = value;
								isUseStaticCodePay = true;
								List<ReceivePaymentDef> receivePaymentDefList = salesInfo.getReceivePaymentDefList();
								if (CommonUtils.isNotEmptyForList(receivePaymentDefList)) {
									if (value <= 0) {
										return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付金额必须大于0"));
									}
									if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
										msMemberDef = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "memberById.query", new Object[]{salesInfo.getMemberId()});
										if (null == msMemberDef) {
											return JSON.toJSONString(JsonResultFactory.error("ERP系统中找不到该会员信息"));
										} else {
											long payTotalReceiveMoney = 0;
											for (ReceivePaymentDef receivePaymentDef : receivePaymentDefList) {
												payTotalReceiveMoney += receivePaymentDef.getUseMoney();
												if (!StringUtils.isNullOrEmpty(receivePaymentDef.getMemberMobile())) {
													if (null == msMemberDef || !msMemberDef.getMobile().equals(receivePaymentDef.getMemberMobile())) {
														return JSON.toJSONString(JsonResultFactory.error("静态码收款单手机号码和当前会员手机号码不一致"));
													}
												}
											}
											// A difference of under 100 units (0.01 yuan) always
											// passes. A larger one passes only within
											// static_code_pay_diff, and a setting of "0" allows no
											// larger difference.
											if (Math.abs(value - payTotalReceiveMoney) >= 100) {
												// 参数 static_code_pay_diff 的单位是元
												String itemValue = Global.getPosProperties("static_code_pay_diff", "0");
												if ("0".equals(itemValue)) {
													return JSON.toJSONString(JsonResultFactory.error("参数有误,选择的收款单此次消费总金额不等于此次静态码支付总额"));
												}
												// The setting is in yuan. For example, "0.5" becomes
												// 5000 units.
												long chaStaticMoney = new BigDecimal(itemValue).multiply(new BigDecimal(10000)).longValue();
												if (Math.abs(value - payTotalReceiveMoney) <= chaStaticMoney) {
												} else {
													return JSON.toJSONString(JsonResultFactory.error("参数有误,此次选择的收款单[消费总金额]和[静态码支付总额]的差额不在[静态码支付允许的差额" + itemValue + "元]范围内"));
												}
											}
										}
									} else {
										return JSON.toJSONString(JsonResultFactory.error("非会员销售不支持静态码支付"));
									}
								} else {
									if (value > 0) {
										return JSON.toJSONString(JsonResultFactory.error("参数有误,静态码支付未选择收款单"));
									}
								}
							}
						} else {
							// The first online pay way ends the key loop, so keys after it get no
							// offline checks. Member card or gift card amounts combined with
							// online pay are refused unless the validate property is set to
							// something other than "true".
							isOnlinePay = true;
							if((null != payWayMap.get("memberpay") || null != payWayMap.get("membercredit")) && "true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
								return JSON.toJSONString(JsonResultFactory.error("会员卡支付不能与在线支付组合支付,请选择其他支付方式"));
							} else if(null != payWayMap.get("card_pay")&&"true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
								return JSON.toJSONString(JsonResultFactory.error("礼金卡支付不能与在线支付组合支付,请选择其他支付方式"));
							}
							break;
						}
						// For an offline pay way with extra information, each entry needs a
						// positive amount and non-empty third-party information. That information
						// must not repeat within the pay way once trimmed.
						if (CommonUtils.isNotEmptyForList(offOnlinePayOtherInfoList)) {
							for (GoodsSalesPayInformationPojo goodsSalesPayInformationPojo : offOnlinePayOtherInfoList) {
								if (!keyStr.equals(goodsSalesPayInformationPojo.getType())) {
									continue;
								}
								Set<String> payInformationSet = new HashSet<>();
								List<GoodsSalesPayInformation> payList = goodsSalesPayInformationPojo.getPayList();
								for (GoodsSalesPayInformation goodsSalesPayInformation : payList) {
									if (null == goodsSalesPayInformation.getPayMoney()) {
										return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额为空，请修改"));
									}

									if (goodsSalesPayInformation.getPayMoney() <= 0) {
										return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额小于等于0，请修改"));
									}

									if (StringUtils.isNullOrEmpty(goodsSalesPayInformation.getPayInformation())) {
										return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息为空，请填写"));
									}

									if (payInformationSet.contains(goodsSalesPayInformation.getPayInformation().trim())) {
										return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息重复"));
									}
									payInformationSet.add(goodsSalesPayInformation.getPayInformation().trim());
								}
								// 只校验第一个匹配的支付方式
								break;
							}
						}
					}
					// The pay way string is rewritten so that later steps see the "exchange_pay"
					// entry.
					payWay = JSON.toJSONString(payWayMap);
				} else {
					String shopPayType = Global.getShopPayType(payWay);
					if ("online".equals(shopPayType)) {
						isOnlinePay = true;
					}
					// 员工福利是否自主下单 0:否 1:是
					if ("self_pay".equals(payWay)) {
						isSelfPayOrder = true;
					}
					if (shopPayType == null) {
						return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
					} else if (shopPayType.equals("online") && (paySeq == null || paySeq.equals(""))) {
						return JSON.toJSONString(JsonResultFactory.error("支付流水号不存在！"));
					}
					// A single pay way with exchange credit is turned into a combination: the
					// received money goes under the original key and the credit under
					// "exchange_pay". This must run before received money is raised below. For
					// example, 300000 received and 200000 credit give two entries, then received
					// becomes 500000.
					if (exchangePayMoney > 0) {
						payWayMap = new HashMap<>();
						payWayMap.put("exchange_pay", exchangePayMoney + "");
						payWayMap.put(payWay,salesInfo.getReceivedMoney()+ "");
						combinationPay = true;
						payWay = JSON.toJSONString(payWayMap);
					}
				}

				// From here on, received money includes the exchange credit.
				salesInfo.setReceivedMoney(salesInfo.getReceivedMoney()+ exchangePayMoney);

				User currentUser = (User) Global.getContext("currentUser");
				String curDateTime = Global.getCurDateTime();
				// 查询退货对应的寄存提货临时记录
				List<GoodsSalesDepositPick> returnTempPickList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositPick.class,
						"goodsSalesDepositPickTemp.queryByOccurrSalesNo", new Object[]{goodsRefund.getId()});
				// 退货时的提货类型就是销售时的提货类型
				if (null != returnTempPickList && returnTempPickList.size() != 0) {
					// The pick type and original sale number are read from the first temporary
					// pick row. All rows for one refund are taken to share them.
					String wholeFlag = returnTempPickList.get(0).getWholeFlag();
					String oriSalesNo = returnTempPickList.get(0).getSalesId();
					GoodsSales newGoodsSales = new GoodsSales();
					newGoodsSales.setSalesNo(oriSalesNo);
					List<GoodsSalesDetail> returnDepositSalesDetailList = new ArrayList<>();

					// 调整库存
					if (!"true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) {
						for (GoodsSalesDetail gsd : refundGoodsSalesDetailList) {
							Long num = gsd.getSalesNumber();
							for ( GoodsSalesDepositPick gsdp : returnTempPickList) {
								if (gsdp.getSalesDetailId().equals(gsd.getOriDetailId())) {
									// The refund quantity is netted with quantities picked from
									// the same original line, and a net of zero changes nothing.
									num = num + gsdp.getPickNumber();
								}
							}
							if (num != 0) {
								GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, gsd.getGoodsId(), goodsRefund.getSalesdepartId(), num);
							}
						}
					}

					for (GoodsSalesDepositPick pickItem : returnTempPickList) {
						String pickInfo = pickItem.getPickInfo();
						GoodsSalesDetail goodsSalesDetail = JSON.parseObject(pickInfo, GoodsSalesDetail.class);
						returnDepositSalesDetailList.add(goodsSalesDetail);
					}
					DepositSalesUtils.refundPickType(conn, mySqlConn, newGoodsSales, returnDepositSalesDetailList,
							"returnGoods", wholeFlag);

					// Marks the temporary pick rows as consumed, so the next settlement does not
					// apply them again.
					DataBaseHelper.update(mySqlConn, "goodsSalesDepositPickTemp.updateDelFlag", "退款回调成功",
							currentUser.getId(), curDateTime, goodsRefund.getId());
				} else {
					if (!"true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) { // 调整库存
						for (GoodsSalesDetail gsd : refundGoodsSalesDetailList) {
							GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, gsd.getGoodsId(), goodsRefund.getSalesdepartId(), gsd.getSalesNumber());
						}
					}
				}

				if (!"true".equals(Global.getPosProperties("salesOrReturn.onlinePay.isAdjustmentInventory", "true"))) {
					// 销售调整库存(区分普通销售与寄存销售)
					List<GoodsSalesDepositDetail> goodsSalesDepositDetailList = DataBaseHelper.queryAll(
							mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodSalesDetail.queryBySalesId",
							new Object[]{salesInfo.getId()});
					String isType = null;
					// A sale with deposit lines moves stock only by the difference between the
					// sold and deposited quantity of the line with the same id. A plain sale moves
					// stock by the full quantity.
					if (CollectionUtils.isEmpty(goodsSalesDepositDetailList)) {
						isType = "sales";
					} else {
						isType = "isDeposit";
					}
					/*
					 * 库存调整
					 */

					if ("sales".equals(isType)) {
						for (GoodsSalesDetail gsd : salesGoodsDetailList) {
							GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, gsd.getGoodsId(), salesInfo.getSalesdepartId(), gsd.getSalesNumber());
						}
					} else {
						for (GoodsSalesDetail gsd : salesGoodsDetailList) {
							for (GoodsSalesDepositDetail gsdd : goodsSalesDepositDetailList) {
								if (gsdd.getId().equals(gsd.getId())) {
									Long num = gsd.getSalesNumber() - gsdd.getSalesNumber();
									if (num != 0) {
										GoodsBaseUtils.updateGoodsInvCtrlQuantity(conn, gsd.getGoodsId(), salesInfo.getSalesdepartId(), num);
									}
								}
							}
						}
					}
				}
				// 重复支付会员限额校验
				GoodsBaseUtils.checkMemberPayLimit(conn, mySqlConn, payWay, combinationPay, salesInfo);
				// The same pattern repeats below: the local store is tried first, and MySQL is
				// used only when no local row changed.
				int updateFlag = DataBaseHelper.update(conn, "repeatSalesPay.delete", salesInfo.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "repeatSalesPay.delete", salesInfo.getId());
				}

				/* 删除已存在的支付明细信息 */
				updateFlag = DataBaseHelper.update(conn, "salesPayDetail.delete", currentUser.getId(), curDateTime, salesInfo.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "salesPayDetail.delete", currentUser.getId(), curDateTime, salesInfo.getId());
				}
				// 删除已存在的支付信息
				updateFlag = DataBaseHelper.update(conn, "salesPayInformation.delete", currentUser.getId(), curDateTime, salesInfo.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "salesPayInformation.delete", currentUser.getId(), curDateTime, salesInfo.getId());
				}
				String takeOutId = null;
				// Send-home orders also clear the pay rows kept under the take-out id. That id
				// comes from the sale or, failing that, from its first send-goods order.
				if (salesInfo.getSendHomeFlag()) {
					DataBaseHelper.update(conn, "salesPay.delete", currentUser.getId(), curDateTime, salesInfo.getId());
					if (!StringUtils.isNullOrEmpty(salesInfo.getTakeOutId())) {
						takeOutId = salesInfo.getTakeOutId();
						DataBaseHelper.update(conn, "repeatSalesPay.delete", salesInfo.getTakeOutId());
						DataBaseHelper.update(conn, "salesPayInformation.delete", currentUser.getId(), curDateTime, salesInfo.getTakeOutId());
					} else {
						List<MsSendGoodsOrderDef> msSendGoodsOrderDefList = DataBaseHelper.queryAll(mySqlConn, MsSendGoodsOrderDef.class, "msMemberDef.msSendGoodsOrderDef.selectBySalesId", new Object[]{salesInfo.getId()});
						if (null != msSendGoodsOrderDefList && !msSendGoodsOrderDefList.isEmpty()) {
							takeOutId = msSendGoodsOrderDefList.get(0).getTakeOutId();
							if (!StringUtils.isNullOrEmpty(takeOutId)) {
								DataBaseHelper.update(conn, "repeatSalesPay.delete", takeOutId);
								DataBaseHelper.update(conn, "salesPayInformation.delete", currentUser.getId(), curDateTime, takeOutId);
							}
						}
					}
				}
				// 静态码回收
				long serviceCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "receivePaymentPayDetail.count", new Object[]{salesInfo.getId()});
				if (serviceCount > 0) {
					DataBaseHelper.update(mySqlConn, "receivePaymentPayDetail.delBySalesId", currentUser.getId(), Global.getCurDateTime(), salesInfo.getId());
				}
				Map<String,Object> paramObject = new HashMap<>();
				if (!StringUtils.isNullOrEmpty(paramJson)) {
					paramObject = JSON.parseObject(paramJson);
				}
				//判断是否是会员卡支付，如果是的话，必须要预先扣除相应的额度
				if(!combinationPay && "memberpay".equals(payWay)){
					// 商品金额与运费分开扣款
					if(salesInfo.getSendHomeFlag() && salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0) {
						long goodsMoney = salesInfo.getRealPay();
						long freightMoney = salesInfo.getFreightPrice() - salesInfo.getFreightDiscount();
						long realBalance = 0,giftBalance = 0;
						if(goodsMoney > 0) {
							Map<String, Object>  map = MsMemberUtils.payForMemberCard(conn, mySqlConn,salesInfo.getMemberId(), salesInfo.getMemberNo(),  goodsMoney, "3", salesInfo.getId(), "memberpay",0L,null,salesInfo.getGuideId(), null);
							String result = map.get("result").toString();
							// A failed card charge ends settlement before any commit.
							if (!result.equals("SUCCESS")) {
								return JSON.toJSONString(JsonResultFactory.error(result));
							}
							realBalance = (Long) map.get("realBalance");
							giftBalance = (Long) map.get("giftBalance");
						}
						if(freightMoney > 0) {
							Map<String, Object>  map = MsMemberUtils.payForMemberCard(conn, mySqlConn,salesInfo.getMemberId(), salesInfo.getMemberNo(),  freightMoney, "3", takeOutId, "memberpay",0L,null,salesInfo.getGuideId(), null);
							String result = map.get("result").toString();
							if (!result.equals("SUCCESS")) {
								return JSON.toJSONString(JsonResultFactory.error(result));
							}
							realBalance = realBalance + (Long) map.get("realBalance");
							giftBalance = giftBalance + (Long) map.get("giftBalance");
						}
						paramObject.put("realBalance",realBalance);
						paramObject.put("giftBalance",giftBalance);
					} else {
						Map<String, Object>  map = MsMemberUtils.payForMemberCard(conn, mySqlConn,salesInfo.getMemberId(), salesInfo.getMemberNo(),  realPay, "3", salesInfo.getId(), "memberpay",0L,null,salesInfo.getGuideId(), null);
						String result = map.get("result").toString();
						if (!result.equals("SUCCESS")) {
							return JSON.toJSONString(JsonResultFactory.error(result));
						}
						paramObject.put("realBalance",map.get("realBalance"));
						paramObject.put("giftBalance",map.get("giftBalance"));
					}
				}
				LOG.fatal("重新发起支付购买商品,id=" + salesInfo.getId());

				// Static code money becomes only the part above the amount due. Cash is the part
				// of the member return that static code does not cover. For example, static 600000
				// with 500000 due leaves 100000, and a return of 150000 then needs 50000 cash.
				if (null != salesInfo.getReturnMemberMoney()) {
					long returnMemberMoney = Math.abs(salesInfo.getReturnMemberMoney().longValue());
					if(staticCodePayMoney > realPay){
						staticCodePayMoney = staticCodePayMoney - realPay;
					}else{
						staticCodePayMoney = 0;
					}

					if(returnMemberMoney>staticCodePayMoney){
						cashPayMoney = returnMemberMoney - staticCodePayMoney;
					}else {
						cashPayMoney = 0;
					}
				} else {
					staticCodePayMoney = 0;
					cashPayMoney = 0;
				}
				// Equals cash minus the absolute member return plus the absolute change. For
				// example, 50000 - 150000 + 20000 = -80000.
				long cashReturnChange =  cashPayMoney;
				if(null != salesInfo.getReturnMemberMoney()) {
					cashReturnChange = cashReturnChange - Math.abs(salesInfo.getReturnMemberMoney().longValue());
				}
				if(null != salesInfo.getReturnChange()) {
					cashReturnChange = cashReturnChange + Math.abs(salesInfo.getReturnChange().longValue());
				}
				// Net freight is added as a one-unit pseudo goods line "logistics_goods", so that
				// pay detail allocation also covers freight.
				if(salesInfo.getSendHomeFlag() && salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0) {
					List<GoodsSalesPayDetail> freightPayDetailList = salesInfo.getFreightPayDetailList();
					GoodsSalesDetail goodsItem = new GoodsSalesDetail();
					goodsItem.setGoodsMoney(salesInfo.getFreightPrice() - salesInfo.getFreightDiscount());
					goodsItem.setGoodsTotalMoney(goodsItem.getGoodsMoney());
					goodsItem.setSalesPrice(goodsItem.getGoodsMoney());
					goodsItem.setSalesNumber(1L);
					goodsItem.setDealPrice(goodsItem.getGoodsMoney());
					goodsItem.setGoodsId("logistics_goods");
					goodsItem.setId("logistics_goods");
					goodsItem.setGoodsSalesPayDetailList(freightPayDetailList);
					salesGoodsDetailList.add(goodsItem);
				}
				List<GoodsSalesPayDetail> payDetailList = GoodsBaseUtils.calGoodsSalesPayDetail(salesGoodsDetailList, payWay, combinationPay, salesInfo, staticCodePayMoney, cashPayMoney);
				paramObject.put("payDetailList",payDetailList);
				paramObject.put("cashReturnChange",cashReturnChange);
				paramObject.put("staticCodePayTransfer",staticCodePayMoney);
				if(salesInfo.getSendHomeFlag() && salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0) {
					paramObject.put("sendHomeFlag","Y");
					paramObject.put("takeOutId",takeOutId);
				}

				// 拆单处理静态码
				List<ReceivePaymentDef> rechargeReceivePaymentDefList = new ArrayList<>();
				List<ReceivePaymentDef> salesReceivePaymentDefList = new ArrayList<>();
				// Static code receipts are split by the leftover static code money into a recharge
				// part and a sales part. Only the sales part stays on the sale.
				GoodsBaseUtils.splitReceivePaymentDef(staticCodePayMoney, salesInfo, rechargeReceivePaymentDefList, salesReceivePaymentDefList);
				salesInfo.setReceivePaymentDefList(salesReceivePaymentDefList);

				/* 保存支付明细信息 */
				String salesType = "resales";

				Map<String, Object> goodsSalesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(conn, mySqlConn, salesInfo,
						salesInfo.getId(), combinationPay, payWay, salesType, paySeq, paySeqInfo2, ordertrxid, payId,
						JSON.toJSONString(paramObject), isReturnMemberCard);
				// The stored received money excludes net freight, so it matches the goods-only
				// amount due.
				long receivedMoney = salesInfo.getReceivedMoney();
				if (salesInfo.getSendHomeFlag()) {
					receivedMoney = receivedMoney - salesInfo.getFreightPrice() + salesInfo.getFreightDiscount();
				}
				updateFlag = DataBaseHelper.update(conn, "goodsSalesPay.updateBySalesId", currentUser.getId(), curDateTime, goodsRefund.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "goodsSalesPay.updateBySalesId", currentUser.getId(), curDateTime, goodsRefund.getId());
				}
				updateFlag = DataBaseHelper.update(conn, "salesPayDetail.update", curDateTime, currentUser.getId(), goodsRefund.getId(), "exchange_pay");
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "salesPayDetail.update", curDateTime, currentUser.getId(), goodsRefund.getId(), "exchange_pay");
				}
				updateFlag = DataBaseHelper.update(conn, "goodsSalesDetail.update", currentUser.getId(), curDateTime, exchange.getRefundSalesId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "goodsSalesDetail.update", currentUser.getId(), curDateTime, exchange.getRefundSalesId());
				}
				updateFlag = DataBaseHelper.update(conn, "godosSales.update", currentUser.getId(), curDateTime, exchange.getRefundSalesId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "godosSales.update", currentUser.getId(), curDateTime, exchange.getRefundSalesId());
				}
				updateFlag = DataBaseHelper.update(conn, "repeatSalesDetail.update", currentUser.getId(), curDateTime, salesInfo.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "repeatSalesDetail.update", currentUser.getId(), curDateTime, salesInfo.getId());
				}
				updateFlag = DataBaseHelper.update(conn, "repeatSales.update", salesInfo.getRealPay(), receivedMoney, salesInfo.getReturnChange(),
						salesInfo.getGainsLoss(), currentUser.getId(), curDateTime, salesInfo.getRemarks(), salesInfo.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn, "repeatSales.update", salesInfo.getRealPay(), receivedMoney, salesInfo.getReturnChange(),
							salesInfo.getGainsLoss(), currentUser.getId(), curDateTime, salesInfo.getRemarks(), salesInfo.getId());
				}
				//更新退换货信息，加上加价实付
				updateFlag = DataBaseHelper.update(conn,"goodsSalesRefundExchange.updateSales", salesInfo.getRealPay(), salesInfo.getRealPay() - exchange.getRefundAmount(), currentUser.getId(), curDateTime, exchange.getId());
				if (updateFlag == 0) {
					DataBaseHelper.update(mySqlConn,"ggoodsSalesRefundExchange.updateSales", salesInfo.getRealPay(), salesInfo.getRealPay() - exchange.getRefundAmount(), currentUser.getId(), curDateTime, exchange.getId());
				}
				// Send-goods orders are updated only when the network check passes.
				if (Global.networkCheck()) {
					List<GoodsSalesPayDetail> freightPayList = (List<GoodsSalesPayDetail>) goodsSalesPayInfo.get("freightDetailList");
					Boolean prepareGoods = (Boolean) paramObject.get("prepareGoods");
					GoodsBaseUtils.repeatUpdateMsSendGoodsOrderDef(mySqlConn, conn, salesInfo.getId(), prepareGoods, currentUser, salesInfo.getMemberId(), freightPayList);
				}
				// 订单状态变更
				DataBaseHelper.update(mySqlConn, "GoodsSalesHome.updateStatus", "Sending", currentUser.getId(), curDateTime, salesInfo.getId());

				// 支付成功后 -- 退货回收线上支付优惠券核销
				GoodsBaseUtils.refundUseTicketsByOnelinePay(conn, mySqlConn, goodsRefund.getId(), goodsRefund.getMemberId(), goodsRefund.getOriSalesNo());

				// 更新卡券 03 - 已回收 $line_pay
				List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "GoodTicketBySaleNo.queryByOneline", new Object[]{goodsRefund.getOriSalesNo()});
				if (null != goodsSendTicketList && !goodsSendTicketList.isEmpty()) {
					// Each ticket yields one seven-column batch row with status "03". Tickets are
					// recalled and synced before the batch update.
					int ii = 0, size = goodsSendTicketList.size();
					Object[][] ticketUpdateArray = new Object[size][7];
					for (GoodsTicket ticket : goodsSendTicketList) {
						ticket.setStatus("03");
						ticketUpdateArray[ii][0] = "03";
						ticketUpdateArray[ii][1] = null;
						ticketUpdateArray[ii][2] = ticket.getUpdateBy();
						ticketUpdateArray[ii][3] = ticket.getUpdateDate();
						ticketUpdateArray[ii][4] = ticket.getRemarks();
						ticketUpdateArray[ii][5] = "1";
						ticketUpdateArray[ii][6] = ticket.getId();
						ii++;
					}
					// 有赞撤回
					for (GoodsTicket ticket : goodsSendTicketList) {
						YouZanGoodsTicketService.recallYouZanTicket(ticket, goodsRefund.getMemberId());
					}
					// 同步回收的卡券到促销系统
					GoodsTicketSynPrmUtils.addTicket(goodsSendTicketList);
					DataBaseHelper.batchSave(mySqlConn, "salesRefundSendTicket.update", ticketUpdateArray);
				}

				// 退会员金额处理
				if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())
						&& salesInfo.isReturnMemberCard()) {
					boolean isReturnMemberMoney = false;
					if(combinationPay){
						Map<String,Object> payWayObject =JSON.parseObject(payWay);
						for(Object key : payWayObject.keySet()){
							String keyStr = (String)key;
							String shopPayType = Global.getShopPayType(keyStr);
							if(shopPayType == null){
								return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
							}else if(shopPayType.equals("online")){
								return JSON.toJSONString(JsonResultFactory.error("在线支付 暂不支持零钱转存!"));
							}else{
								if("cash".equals(keyStr)||"static_code_pay".equals(keyStr)){
									isReturnMemberMoney = true;
								}
							}
						}
					}else{
						if("cash".equals(payWay)){
							isReturnMemberMoney = true;
						}
					}
					if(isReturnMemberMoney){
						Map<String,String> paySeqWay = (Map<String,String>)goodsSalesPayInfo.get("paySeqWay");
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						String paySeqReturn = "P"+SnowIdUtils.uniqueLong();
						List<Object> salePayArgsList = new ArrayList<>();
						// Slots 0 to 2 hold the same pay sequence, slot 3 the pay way, slot 5 the
						// amount, and slot 24 the matching pay sequence key for send-home orders.
						salePayArgsList.add(paySeqReturn); salePayArgsList.add(paySeqReturn); salePayArgsList.add(paySeqReturn);
						salePayArgsList.add("cash"); salePayArgsList.add("1");
						salePayArgsList.add(salesInfo.getReturnMemberMoney());
						salePayArgsList.add(Global.getCurDateTime());
						salePayArgsList.add("");
						salePayArgsList.add(currentUser.getId());salePayArgsList.add("recharge");salePayArgsList.add("");salePayArgsList.add(salesInfo.getMemberId());
						salePayArgsList.add(salesInfo.getId());salePayArgsList.add(salesInfo.getMemberId());salePayArgsList.add(Global.getContext("cycleId"));
						salePayArgsList.add(currentUser.getId());salePayArgsList.add(Global.getCurDateTime());
						salePayArgsList.add(currentUser.getId());salePayArgsList.add(Global.getCurDateTime());salePayArgsList.add("退换货重新支付零钱转存");
						salePayArgsList.add("0");
						salePayArgsList.add(currentUser.getCompanyId());
						salePayArgsList.add(currentUser.getOfficeId());
						salePayArgsList.add(Global.getMachineId());
						salePayArgsList.add(null);

						if(cashPayMoney>0){
							salePayArgsList.set(3,"cash");salePayArgsList.set(5,cashPayMoney);
							if(salesInfo.getSendHomeFlag() && salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0) {
								for (Map.Entry<String, String> entry : paySeqWay.entrySet()) {
									if(entry.getValue().equals("cash")) {
										salePayArgsList.set(24,entry.getKey());
										break;
									}
								}
							}
							DataBaseHelper.save(conn, "salesPay.payId.insertWithOfficeInfo", salePayArgsList.toArray());
							// The amount is passed negated with type "8" and the new pay sequence,
							// so the card entry is tied to the row saved just above.
							MsMemberUtils.payForMemberCard(conn, mySqlConn,salesInfo.getMemberId(),salesInfo.getMemberNo(),-(cashPayMoney), "8", paySeqReturn,"cash",0L,null,salesInfo.getGuideId(), null);
						}
						if(staticCodePayMoney > 0) {
							// The static code row gets its own sequence. Slot 24 is reset so the
							// cash key is not carried over.
							paySeqReturn = "P" + SnowIdUtils.uniqueLong();
							salePayArgsList.set(0,paySeqReturn); salePayArgsList.set(1,paySeqReturn); salePayArgsList.set(2,paySeqReturn);
							salePayArgsList.set(3,"static_code_pay"); salePayArgsList.set(5, staticCodePayMoney);
							salePayArgsList.set(24, null);
							if(salesInfo.getSendHomeFlag() && salesInfo.getFreightPrice() - salesInfo.getFreightDiscount() > 0) {
								for (Map.Entry<String, String> entry : paySeqWay.entrySet()) {
									if(entry.getValue().equals("static_code_pay")) {
										salePayArgsList.set(24,entry.getKey());
										break;
									}
								}
							}
							DataBaseHelper.save(conn, "salesPay.payId.insertWithOfficeInfo", salePayArgsList.toArray());
							GoodsBaseUtils.insertReceivePaymentDef(mySqlConn, salesInfo, rechargeReceivePaymentDefList, currentUser, paySeqReturn);
							MsMemberUtils.payForMemberCard(conn, mySqlConn,salesInfo.getMemberId(),salesInfo.getMemberNo(),-(staticCodePayMoney), "8", paySeqReturn,"static_code_pay",0L,null,salesInfo.getGuideId(), null);
						}
					}
				}
				//销售简码回收状态置为已回收
				GoodsSendTicketRelsUtils.updateRecycleFlag(mySqlConn,exchange.getOriginalSalesId(), TicketRecycleFlagEnum.RECYCLED);

				//退换新增的销售来源，不需要重复送券/返利
				if(!"2".equals(salesInfo.getSalesType())){
					// 支付成功后 -- 更新发券状态为可用 $line_pay
					if (isOnlinePay) {
						// Ticket state failures are only logged. A result other than SUCCESS is
						// returned as it is.
						try {
							GoodsBaseUtils.dealSendTicketsByOnlinePay(salesInfo.getId());
							String result = GoodsBaseUtils.dealUseTicketsByOnelinePay(conn, mySqlConn, salesInfo.getId(),
									salesInfo.getMemberId());
							if (!"SUCCESS".equals(result)) {
								return result;
							}
						} catch (Exception e) {
							LOG.error("重新支付更新发券状态失败异常", e);
						}
					}

					// 小票扣减差价
					if ("true".equals(Global.getPosProperties("pos.discount.price", "false"))) {
						List<GoodsSalesDetail> salesGoodsList = DataBaseHelper.queryAll(conn,
								GoodsSalesDetail.class, "goodsalesdetails.query", new Object[]{salesInfo.getId()});
						if (CommonUtils.isEmptyForList(salesGoodsList)) {
							salesGoodsList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class,
									"goodsalesdetails.query", new Object[]{salesInfo.getId()});
						}
						GoodsBaseUtils.saveGoodsDiscussPriceLog(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getId(),
								salesGoodsList, Global.getCurDateTime());
					}
				}

				// 超级会员处理
				// 查找超级会员
				MsMemberDef memberDef = MsSuperMemberUtil.getMsSuperMemberInstance(conn, mySqlConn, salesInfo.getMemberId(), salesInfo.getSuperMemberId());
				if(null != memberDef) {
					salesInfo.setSuperMemberId(memberDef.getExField12());
					salesInfo.setSuperInstanceId(memberDef.getExField14());
				}
				// 退货处理超级会员余额
				if (!StringUtils.isNullOrEmpty(goodsRefund.getSuperMemberId())) {
					// Only lines with a super sales price count, each as deal price times
					// quantity. For example, 150000 × 2 = 300000. An error string aborts, while
					// exceptions are only logged.
					BigDecimal superPriceTotalDeal = refundGoodsSalesDetailList.stream()
							.filter(v -> null != v.getSuperSalesPrice())
							.map((v) -> new BigDecimal(v.getDealPrice() * v.getSalesNumber()))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					Long superPriceTotal = superPriceTotalDeal.longValue();
					try {
						String superError = MsSuperMemberUtil.AddSuperMemberBalanceByRefund(mySqlConn,goodsRefund.getExField7(),goodsRefund.getMemberId(),superPriceTotal, goodsRefund.getId(), "refund");
						if (!StringUtils.isNullOrEmpty(superError)) {
							return JSON.toJSONString(JsonResultFactory.error(superError));
						}
					} catch (Exception e) {
						LOG.error("处理处理超级会员账期以及余额度计算失败！", e);
					}
				}
				// 销售处理超级会员余额、计算账期，及余额度变更
				if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
					BigDecimal superPriceTotalDeal = salesGoodsDetailList.stream()
							.filter(v -> null != v.getSuperSalesPrice())
							.map((v) -> new BigDecimal(v.getDealPrice() * v.getSalesNumber()))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					Long superPriceTotal = superPriceTotalDeal.longValue();
					try {
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						String superError = MsSuperMemberUtil.dealSuperMemberAccountPeriodAndBalance(mySqlConn,salesInfo.getExField7(), salesInfo.getMemberId(),
								superPriceTotal, salesInfo.getId(), false, "sales");
						if (!StringUtils.isNullOrEmpty(superError)) {
							return JSON.toJSONString(JsonResultFactory.error(superError));
						}
					} catch (Exception e) {
						LOG.error("处理处理超级会员账期以及余额度计算失败！", e);
					}
				}

				// DEPOSIT sales always update the deposit state. POS sales do so only when a
				// deposit record exists, and then the due amount comes from that record.
				if ("DEPOSIT".equals(salesInfo.getSalesChannelId())) {
					if (mySqlConn == null) {
						mySqlConn = DataBaseHelper.getMysqlConn();
					}
					GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "goodsSalesDeposit.bySalesId.query", new Object[] {salesInfo.getId() });

					List<GoodsSalesDepositDetail> depositDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodSalesDetail.queryBySalesId",
							new Object[]{salesInfo.getId()});
					if (!depositDetailList.isEmpty()) {

						String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList, "1", salesInfo.getId());
						if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
							return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
						}
					}
					DepositSalesUtils.updateDepositPayStatus(salesInfo.getId(), mySqlConn);
					DepositSalesUtils.subGoodsDepositLinitForRepay(mySqlConn, currentUser.getOfficeId(), salesInfo.getDuePay());
					DepositSalesUtils.updateOnlineDepositLimitDetailForRepay(mySqlConn, goodsSalesDeposit.getSalesdepartId(), goodsSalesDeposit.getSalesNo(), conn);
				} else if ("POS".equals(salesInfo.getSalesChannelId())) {
					// 销售调整
					if (mySqlConn != null) {
						GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "goodsSalesDeposit.bySalesId.query", new Object[]{salesInfo.getId()});
						if(goodsSalesDeposit != null){
							List<GoodsSalesDepositDetail> depositDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositDetail.class, "DepositGoodSalesDetail.queryBySalesId",
									new Object[]{salesInfo.getId()});
							if (!depositDetailList.isEmpty()) {

								String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList, "1", salesInfo.getId());
								if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
									return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
								}
							}
							LOG.error("重新支付寄存额度及状态更新" + JSON.toJSONString(goodsSalesDeposit));
							DepositSalesUtils.updateDepositPayStatus(salesInfo.getId(), mySqlConn);
							DepositSalesUtils.subGoodsDepositLinitForRepay(mySqlConn, currentUser.getOfficeId(), goodsSalesDeposit.getDuePay());
							DepositSalesUtils.updateOnlineDepositLimitDetailForRepay(mySqlConn, goodsSalesDeposit.getSalesdepartId(), goodsSalesDeposit.getSalesNo(), conn);
						}
					}
				}
				// Shopping bag state is updated for both the refund and the sale. A failure here
				// is logged and does not stop settlement.
				try {
					DataBaseHelper.update(conn, "goodsSalesDetailExtend.update", goodsRefund.getId());
				} catch (Exception e) {
					LOG.error("更新购物袋的状态", e);
				}
				try {
					DataBaseHelper.update(conn, "goodsSalesDetailExtend.update", salesInfo.getId());
				} catch (Exception e) {
					LOG.error("更新购物袋的状态", e);
				}
				// 更新会员积分
				try {
					if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
						// Points of the refund are applied for the member. The sale's own points
						// below are applied only when no online pay was used.
						BigDecimal ponit = (BigDecimal) DataBaseHelper.queryOneColumn(conn, "MemberCurPoints.query", new Object[]{exchange.getRefundSalesId()});
						if (ponit.doubleValue() > 0d) {
							DataBaseHelper.update(conn, "updateMemeberPoints.update", ponit.doubleValue(), salesInfo.getMemberId());
							Global.MEMBER_FLUSH = true;
						}
					}
				} catch (Exception e) {
					LOG.error("更新本地会员积分失败", e);
				}
				// 更新会员积分
				try {
					if (!isOnlinePay && !StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
						BigDecimal ponit = (BigDecimal) DataBaseHelper.queryOneColumn(conn, "MemberCurPoints.query", new Object[]{salesInfo.getId()});
						if (ponit.doubleValue() > 0d) {
							DataBaseHelper.update(conn, "updateMemeberPoints.update", ponit.doubleValue(), salesInfo.getMemberId());
							Global.MEMBER_FLUSH = true;
						}
					}
				} catch (Exception e) {
					LOG.error("更新本地会员积分失败", e);
				}
				// 支付成功 - 更新营销活动账簿及门储值账簿
				List<GoodsSalesPromotionAcctBook> allAcctBookList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[] { goodsRefund.getId(), "0" });
				if(CommonUtils.isNotEmptyForList(allAcctBookList)) {
					// 处理退权益
					GoodsBaseUtils.rechargeForPromotionUpdate(conn, mySqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser, goodsRefund.getMemberId(), goodsRefund.getMemberNo(), goodsRefund.getId(),goodsRefund.getGuideId(), goodsRefund.getOriSalesNo(),"PR");
				}
				allAcctBookList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[] { salesInfo.getId(), "0" });
				if(CommonUtils.isNotEmptyForList(allAcctBookList)) {
					// 处理销售权益
					GoodsBaseUtils.rechargeForPromotionUpdate(conn, mySqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser, salesInfo.getMemberId(), salesInfo.getMemberNo(), salesInfo.getId(),salesInfo.getGuideId(), null,"P");
				}
				// The self-pay flag is written only when it changed: it is cleared for an old
				// self-pay order and set for a new one.
				if (isSelfPayOrderOld != isSelfPayOrder) {
					if (isSelfPayOrderOld) {
						DataBaseHelper.update(conn, "goodsSales.updateSelfPayFlag", null, null,currentUser.getId(), curDateTime, salesInfo.getId());
					}
					if (isSelfPayOrder) {
						DataBaseHelper.update(conn, "goodsSales.updateSelfPayFlag", "selfPayGoodsSales","0", currentUser.getId(), curDateTime, salesInfo.getId());
					}
				}
				// MySQL is committed first, and ticket sync runs only after that commit. A later
				// H2 failure leaves the MySQL changes in place.
				if(null != mySqlConn) {
					mySqlConn.commit();
					GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
				}
				// The refund cash record is committed on its own, and a failure here does not fail
				// settlement.
				try {
					GoodsBaseRefundCash.onlinePaySuccessSaveRefundCash(mySqlConn, conn, goodsRefund.getId());
					if(null != mySqlConn) {
						mySqlConn.commit();
					}
				} catch (Exception e) {
					LOG.error("保存返利失败：", e);
				}
				conn.commit();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("salesDate", curDateTime);
				return JSON.toJSONString(JsonResultFactory.success("更新商品退换货支付单据成功", map));
			}
			catch(SQLException sqlExp)
			{
				LOG.error("更新商品退换货支付单据失败：", sqlExp);
				return JSON.toJSONString(JsonResultFactory.error("更新商品退换货支付单据失败"));
			}
			catch(Exception exp)
			{
				LOG.error("更新商品退换货支付单据失败：", exp);
				String message = "更新商品退换货支付单据失败";
				if(exp != null){
					message = exp.getMessage();
				}
				return JSON.toJSONString(JsonResultFactory.error(message));
			}
			finally
			{
				DataBaseHelper.closeWithoutException(conn);
				DataBaseHelper.closeWithoutException(mySqlConn);
			}
		}

		// Reached when any of the exchange, sale, refund or pay way arguments is null or empty.
		return JSON.toJSONString(JsonResultFactory.error("重新支付参数错误！"));
	}

}
