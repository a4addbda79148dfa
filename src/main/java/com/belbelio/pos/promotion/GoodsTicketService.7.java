package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.service.MsCardTypeDef;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Applies a coupon to a list of service sales lines. Every outcome is returned as a JSON result
 * rather than thrown.
 */
public class GoodsTicketService {

	private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

	/** 服务中用券 */
	public static String useTicketsByService(Object totalPriceObject, String ticketNo, String salesInfoJStr, String salesItemListJStr) {

		Connection mySqlconn = null;
		Map<String, GoodsTicket> funcTicketMap = new HashMap<>();

		try {
			long totalPrice = 0;
			if(null == totalPriceObject) {
				totalPrice = 0L;
			}else {
				// The value is parsed through its string form. Non-integer text throws, is caught
				// below and ends in the generic error.
				totalPrice = Long.valueOf(String.valueOf(totalPriceObject));
			}

			mySqlconn = DataBaseHelper.getMysqlConn();
			GoodsTicket ticket = null;
			GoodsTicketClassify ticketClass = null;

			if (ticketNo == null) {
				return JSON.toJSONString(JsonResultFactory.error("没获取到券码，请重新输入！", null));

			} else {

				List<MsCardTypeDef> serviceSalesTempList = JSON.parseArray(salesItemListJStr, MsCardTypeDef.class);
				MsCardTypeDef goodsTicket = null;
				GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);

				String memberId = salesInfo.getMemberId();

				// 券码第12位之后为券类型编号
				if (ticketNo.length() > 12) {
					// Characters from index 12 onward form the class number; for example, a
					// 15-character code gives its last 3 characters. A matching class issues a new
					// ticket to the member after the total and per-member limits are checked. A
					// limit of 0 or less is not checked.
					String ticketClassNo = ticketNo.substring(12, ticketNo.length());
					if (!StringUtils.isNullOrEmpty(ticketClassNo)) {
						ticketClass = DataBaseHelper.queryOne(mySqlconn, GoodsTicketClassify.class, "GoodsTicketClassByNo.query",
								new Object[] { ticketClassNo });
						if (null != ticketClass) {

							if (StringUtils.isNullOrEmpty(memberId)) {
								return JSON.toJSONString(JsonResultFactory.error("会员信息为空，如果未注册会员，请先注册再使用优惠券！", null));
								
							}

							String source = YouZanGoodsTicketService.getSource();
							if (ticketClass.getSendNum() > 0) {
								long sendTicketCount = (Long) DataBaseHelper.queryOneColumn(mySqlconn, "sendTicketCount.query",
										new Object[] { ticketClass.getId(), source, source });
								if (sendTicketCount >= ticketClass.getSendNum()) {
									return JSON.toJSONString(JsonResultFactory.error("该优惠券已领取的数量已经达到最大，不能再领取，请查看会员优惠券包是否有已领取未被使用的券！"));
								}
							}

							if (ticketClass.getMemberSendNum() > 0) {
								long sendTicketCountMem = (Long) DataBaseHelper.queryOneColumn(mySqlconn,
										"sendTicketCount.member.query",
										new Object[] { ticketClass.getId(), memberId, source, source });
								if (sendTicketCountMem >= ticketClass.getMemberSendNum()) {
									return JSON.toJSONString(JsonResultFactory.error("当前会员领取该优惠券的数量已经达到最大，不能再领取，请查看会员优惠券包是否有已领取未被使用的券！"));
								}
							}

							ticket = goodsTicket(mySqlconn, ticketClass, memberId, null, null, salesInfo.getSalesdepartId(), "POSsalesScan",
									1, null, null);					
						}
					}					
				}

				// 非有赞券或者小程序券处理
				if (null == ticket) {
					// This falls back to a lookup by the full code when no class matched or no
					// ticket was issued.
					ticket = queryTicketInfoByNo(mySqlconn, ticketNo);
				}
				if (null == ticket) {
					return JSON.toJSONString(JsonResultFactory.error("该券码不正确,请输入正确券码！", null));
				}

				if ("super".equals(ticket.getClassifyMode())) {
					return JSON.toJSONString(JsonResultFactory.error("服务不支持使用超级会员卡券！", null));
				}
					// 服务不支持运费券
				else if ("freight".equals(ticket.getClassifyMode())) {

					return JSON.toJSONString(JsonResultFactory.error("服务不支持使用运费券！", null));
				}
				if (null == ticketClass) {
					ticketClass = queryTicketClassInfoByIdCache(mySqlconn, ticket.getClassId());

				}
				if (null == ticketClass) {

					return JSON.toJSONString(JsonResultFactory.error("券类型定义数据异常，为空！", null));
				} else if (!"aftershopping".equals(ticketClass.getEffMode())) { // 判断时间
					if (null != ticket.getStartTime()) {
						// The start time must be strictly before now; an equal time is rejected.
						// The check is skipped for the "aftershopping" effect mode.
						if (ticket.getStartTime().before(Global.getCurrentDateTime())) {

						} else {

							return JSON.toJSONString(JsonResultFactory.error("该优惠券未在使用期内，不能使用！", null));
						}
					}
				}
				if (null != ticket.getEndTime()) {
					// Expiry is compared against the sale date, not the current time.
					if (ticket.getEndTime().before(salesInfo.getSalesDate())) {

						return JSON.toJSONString(JsonResultFactory.error("该优惠券已过期，不能使用！", null));
					}
				}
				if ("00".equals(ticket.getStatus())) {

					return JSON.toJSONString(JsonResultFactory.error("该优惠券状态为初始状态，不能使用！", null));
				} else if ("02".equals(ticket.getStatus())) {

					return JSON.toJSONString(JsonResultFactory.error("该优惠券已使用过！", null));
				} else if ("03".equals(ticket.getStatus())) {

					return JSON.toJSONString(JsonResultFactory.error("该优惠券状态已失效！", null));
				}

				if ("1".equals(ticket.getChannel())) {

					return JSON.toJSONString(JsonResultFactory.error("该优惠券只能在商城使用！", null));
				}


				// A ticket bound to a member can only be used with that exact member id.
				if (!StringUtils.isNullOrEmpty(ticket.getMemberId())) {
					if (StringUtils.isNullOrEmpty(memberId) || !memberId.equals(ticket.getMemberId())) {
						return JSON.toJSONString(JsonResultFactory.error("该券已绑定会员，请输入正确会员信息或点击【会员同步】按钮刷新会员信息后再使用！", null));
						
					}	
				}

				if (null != serviceSalesTempList && serviceSalesTempList.size() > 0) {


					Map<String, GoodsTicketClassify> ticketClassifyMap = new HashMap<>();

					// Ticket ids are quoted and joined for one batch query. For example, a and b'c
					// become 'a','b''c'.
					String ticketIds = serviceSalesTempList.stream().map(MsCardTypeDef::getTicketId).filter(Objects::nonNull).map(GoodsTicketService::toSqlStringLiteral).collect(Collectors.joining(","));
					if(!StringUtils.isNullOrEmpty(ticketIds)) {
						List<GoodsTicket> goodsTicketList = batchQueryTicketInfoById(mySqlconn,ticketIds);
						if(goodsTicketList != null) {
							for (GoodsTicket it: goodsTicketList) {
								funcTicketMap.put(it.getId(), it);
							}
							List<String> ticketClassIds = goodsTicketList.stream().map(GoodsTicket::getClassId).collect(Collectors.toList());
							if (CollectionUtils.isNotEmpty(ticketClassIds)){
								List<GoodsTicketClassify> goodsTicketClassifyList = queryTicketClassListWithCache(mySqlconn, ticketClassIds);
								if (CollectionUtils.isNotEmpty(goodsTicketClassifyList)){
									for (GoodsTicketClassify classify: goodsTicketClassifyList) {
										ticketClassifyMap.put(classify.getId(), classify);
									}
								}
							}
						}
					}


					
					for (MsCardTypeDef msCaradTypeDef : serviceSalesTempList) {
						if (null != msCaradTypeDef.getTicketId() && ticket.getId().equals(msCaradTypeDef.getTicketId())) {

							return JSON.toJSONString(JsonResultFactory.error("该券已经加入购物车，不能重复使用！"));
						}

						if ("1".equals(ticketClass.getRejectProm())) {
							if ("1".equals(msCaradTypeDef.getInPromotionFlagS()) || (null != msCaradTypeDef.getPromotionShare() && "1".equals(msCaradTypeDef.getPromotionShare()))) {

								return JSON.toJSONString(JsonResultFactory.error("该券配置了与促销互斥，不能与促销同时使用！", null));
							}
						}

						// 配置互斥或者是处理折价立减券
						if (!StringUtils.isNullOrEmpty(msCaradTypeDef.getTicketId())) {

							GoodsTicket useTicket = funcTicketMap.get(msCaradTypeDef.getTicketId());

							// Type 5 tickets and useOnly tickets cannot be combined with a ticket
							// of any other class already in the cart.
							if (("5".equals(ticketClass.getType()) || "1".equals(ticketClass.getUseOnly())) && null != useTicket
									&& !ticketClass.getId().equals(useTicket.getClassId())) {
								if ("1".equals(ticketClass.getUseOnly())) {

									return JSON.toJSONString(JsonResultFactory.error("配置了互斥选项,不能与其它券一起使用！"));
								} else {

									return JSON.toJSONString(JsonResultFactory.error("折价立减券不能与其它券一起使用！"));
								}
							}
							GoodsTicketClassify useTicketClass = ticketClassifyMap.get(useTicket.getClassId());
							if (("5".equals(ticketClass.getType()) || "1".equals(ticketClass.getUseOnly()))
									&& !ticketClass.getId().equals(useTicketClass.getId())) {
								if ("1".equals(ticketClass.getUseOnly())) {

									return JSON.toJSONString(JsonResultFactory.error("配置了互斥选项,不能与其它券一起使用！"));
								} else {

									return JSON.toJSONString(JsonResultFactory.error("折价立减券不能与其它券一起使用！"));
								}
							}
						}
					}
				}

				// 处理使用门店服务
				if (StringUtils.isNullOrEmpty(ticketClass.getUseDepartMode())) {

				} else if ("3".equals(ticketClass.getUseDepartMode())
						&& !StringUtils.isNullOrEmpty(ticketClass.getAppointUseDepart())) {
					// 不在指定门店范围内，不能使用
					if (!PromotionUtils.isContains(ticketClass.getAppointUseDepart(), salesInfo.getSalesdepartId())) {

						return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限指定门店使用！", null));
					}
				} else if ("2".equals(ticketClass.getUseDepartMode())
						&& !StringUtils.isNullOrEmpty(ticket.getSendDepartId())
						&& !ticket.getSendDepartId().equals(salesInfo.getSalesdepartId())) {

					Shop shop = DataBaseHelper.queryOne(mySqlconn, Shop.class, "sysoffice.query.byId",
							new Object[] { ticket.getSendDepartId() });
					String shopName = "";
					if (null != shop) {
						shopName = shop.getName();
					}

					return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限原赠送门店 (" + shopName + ")使用！", null));

				}

				// 处理金额
				// 得到服务规则中匹配的服务项目
				// 判断该服务项目是否满足使用条件
				// 1.无使用规则，直接判断金额，次数，数量
				// 2.有使用规则，根据规则判断是否可用 判断金额和次数
				String type = ticketClass.getType();
				String useRuleId = ticketClass.getUseRuleId();

				long allMoney = 0;
				int allNumber = 0;
				long dealAllMoney = 0;
				// 不匹配规则项目的总金额
				long discountAllMoney = 0;
				// 是否立减券
				boolean discountFlag = false;

				long times = 0;
				boolean useFlag = false;

				List<MsCardTypeDef> relaGoodsList = new ArrayList<>();// 商品关联券 返参用
				
				List<MsCardTypeDef> relaDiscountGoodsList = new ArrayList<>();// 商品关联券 返参用,折扣关联


				List<MsCardTypeDef> useGoodsTicketList = new ArrayList<>();// 记录使用了券的项目,抗性用

				if (null != serviceSalesTempList && serviceSalesTempList.size() > 0) {

					String errorMs = validateResistService(mySqlconn, serviceSalesTempList, memberId, useRuleId);
					if (!StringUtils.isNullOrEmpty(errorMs)) {

						return JSON.toJSONString(JsonResultFactory.error(errorMs));
					}

					// Lines carrying a ticketId are ticket lines themselves. They are kept aside
					// and never added to any amount total.
					for (MsCardTypeDef serviceItem : serviceSalesTempList) {
						if (!StringUtils.isNullOrEmpty(serviceItem.getTicketId())) {
							useGoodsTicketList.add(serviceItem);
							continue;
						}

						// Lines with a price of 0 or less join neither the matched nor the
						// unmatched totals.
						if(serviceItem.getTransactionPrice() <= 0) {
							// 过滤掉不要计算金额的项目
							continue;
						}

						boolean flag = false;
						String ruleId = null;
						// 如果无规则,则不匹配规则，金额全部就算入处理金额中
						if (!StringUtils.isNullOrEmpty(useRuleId)) {

							String useRuleIdNoTicket = getUseRuleIdNoTicket(useRuleId);
							Map<String, Object> param = PromotionUtils.buildServicePromRuleParam(memberId, serviceItem);
							// ruleId is passed by value, so it is still null when it is stored on
							// the pojo below.
							flag = checkInServiceRules(useRuleIdNoTicket, param, serviceSalesTempList, memberId, ruleId);
							
							// 券配置了零售价时，折扣共享的判断
							if (flag && ("1".equals(ticketClass.getIsRetail())) && "1".equals(serviceItem.getPromotionShare())) {

								return JSON.toJSONString(JsonResultFactory.error("该券配置要求零售价，促销折扣与用券不能共享！", null));
							}

						} else {
							flag = true;
						}

						if (flag) {
							
							if(serviceItem.getTransactionPrice() > 0) {
								serviceItem.setInTicketFlag(true);
								if(null == serviceItem.getTicketPojoList()) {
									serviceItem.setTicketPojoList(new ArrayList<>());
								}
								GoodsTicketPojo pojo = new GoodsTicketPojo();
								pojo.setTicketNo(ticketNo);			
								pojo.setTicketId(ticket.getId());
								pojo.setMoney(ticketClass.getMoney());
								pojo.setTicketMoney(ticket.getMoney());
								pojo.setIndex(serviceItem.getId());
								pojo.setIsRetail(ticketClass.getIsRetail());			
								pojo.setRuleId(ruleId);
								pojo.setTicketName(ticketClass.getName());
								pojo.setClassId(ticket.getClassId());
								pojo.setMoneyMode(ticketClass.getMoneyMode());
								pojo.setDiscountRatio(ticketClass.getDiscountRatio());
								serviceItem.getTicketPojoList().add(pojo);
								
								// 深拷贝该商品用作保存商品券信息
								relaGoodsList.add((MsCardTypeDef) PosUtils.deepClone(serviceItem));
							}
							
							// 金额累加
							dealAllMoney = dealAllMoney + serviceItem.getTransactionPrice() * serviceItem.getCardNumber()  - CommonUtils.isNullLong(serviceItem.getShareTicketMoney()) - CommonUtils.isNullLong(serviceItem.getSharePromMoney());
						}else {
							// 处理折扣券
							// 深拷贝该商品用作保存商品券信息
							if(serviceItem.getTransactionPrice() > 0) {
								relaDiscountGoodsList.add((MsCardTypeDef) PosUtils.deepClone(serviceItem));
							}
							// Unmatched lines count toward discountAllMoney at full price, with no
							// deductions.
							discountAllMoney += serviceItem.getTransactionPrice() * serviceItem.getCardNumber();
						}

						// 判断是否满足使用条件
						if (flag && "1".equals(type)) {
							// 无条件使用，命中即结束遍历
							break;

						} else if (flag && "2".equals(type)) {
							// 金额满足券使用条件
							allMoney += serviceItem.getTransactionPrice() * serviceItem.getCardNumber();
							
							// 扣除已分摊的券金额和促销金额
							if(null != serviceItem.getShareTicketMoney()) {
							
								Long shareTicketMoney = serviceItem.getShareTicketMoney();
								List<GoodsTicketPojo> ticketPojos = serviceItem.getTicketPojoList();
								// 折扣券只能作用在原来的应收金额
								if(CollectionUtils.isNotEmpty(ticketPojos)) {
									// A discount-ratio (moneyMode 4) share is kept out of the
									// deduction, so the threshold is measured before that
									// discount.
									GoodsTicketPojo disGoodsTicketPojo = ticketPojos.stream().filter(item -> "4".equals(item.getMoneyMode()) && item.getDiscountRatio() != null).findAny().orElse(null);
									if(disGoodsTicketPojo != null && disGoodsTicketPojo.getTicketShareMoney() != null) {	
										shareTicketMoney = shareTicketMoney - disGoodsTicketPojo.getTicketShareMoney();
									}
								}
								allMoney -= shareTicketMoney;
							}
							if(null != serviceItem.getSharePromMoney()) {
								allMoney -= serviceItem.getSharePromMoney();
							}

						} else if (flag && "3".equals(type)) {
							// 数量满足条件
							allNumber += serviceItem.getCardNumber();
						}
					}

					if ("1".equals(type)) {
						// 无条件使用
						useFlag = true;
					}
					if ("2".equals(type) && null != ticketClass.getFullMoney()) {
						// 满金额使用，计算可使用次数
						if (allMoney >= ticketClass.getFullMoney().longValue()) {
							useFlag = true;
							// A threshold of 0 allows 99 uses. Otherwise times is the quotient,
							// capped by useIncreaseMultiple when that is positive. For example,
							// 25000 / 10000 gives 2, and a multiple of 1 gives 1.
							if (0L == ticketClass.getFullMoney().longValue()) {
								times = 99L;
							} else {
								times = allMoney / ticketClass.getFullMoney().longValue();
								if (times > 0 && ticketClass.getUseIncreaseMultiple() > 0
										&& ticketClass.getUseIncreaseMultiple() < times) {
									times = ticketClass.getUseIncreaseMultiple();
								}
							}
						}
					} else if ("3".equals(type) && null != ticketClass.getFullNum()) {
						// 满数量使用，计算可使用次数
						if (allNumber >= ticketClass.getFullNum().intValue()) {
							useFlag = true;
							if (0L == ticketClass.getFullNum().longValue()) {
								times = 99L;
							} else {
								times = allNumber / ticketClass.getFullNum().intValue();
								if (times > 0 && ticketClass.getUseIncreaseMultiple() > 0
										&& ticketClass.getUseIncreaseMultiple() < times) {
									times = ticketClass.getUseIncreaseMultiple();
								}
							}
						}
					} else if ("5".equals(type)) {
						// 折价立减券
						if (dealAllMoney > 0) {
							useFlag = true;
							times = 99L;
						}
						if ("1".equals(ticketClass.getIsDiscount()) && null != ticketClass.getDiscountRatio()
								&& discountAllMoney > 0) {
							useFlag = true;
							times = 99L;
							discountFlag = true;
						}
					}
				}

				// When the ticket is not usable, every line's ticket mark is cleared, including
				// lines marked during matching.
				if (!useFlag) {
					for (MsCardTypeDef serviceItem : serviceSalesTempList) {
						serviceItem.setInTicketFlag(false);
					}
				}

				List<GoodsTicket> goodsTicketList = new ArrayList<>();
				Map<String, Object> map = new HashMap<>();
					

				int useTimes = 1;
				Long ticketMoney = 0L;
				if (useFlag) {
					// Without useIncrease, any cart line already holding a ticket of this class is
					// rejected.
					if (!"1".equals(ticketClass.getUseIncrease())) {
						for (MsCardTypeDef serviceItem : serviceSalesTempList) {
							if (null != serviceItem.getTicketId()) {
								GoodsTicket useTicket = queryTicketInfoById(mySqlconn, serviceItem.getTicketId(), funcTicketMap);
								if (null != useTicket) {
									if (ticketClass.getId().equals(useTicket.getClassId())) {

										return JSON.toJSONString(JsonResultFactory.error("该券类型没有配置递增使用，只能使用一张！"));
									}
								}
							}
						}
					} else {
						// useTimes starts at 1 for the ticket being added and grows by one for
						// each same-class ticket already in the cart. The allowed times is
						// replaced by the smallest ticketUseTimes among those lines, which
						// defaults to 1 when unset.
						List<MsCardTypeDef> sameTyeTikcetList = new ArrayList<>();
						for (MsCardTypeDef serviceItem : serviceSalesTempList) {
							if (null != serviceItem.getTicketId()) {
								GoodsTicket useTicket = queryTicketInfoById(mySqlconn,serviceItem.getTicketId(), funcTicketMap);
								if (null != useTicket) {
									if (ticketClass.getId().equals(useTicket.getClassId())) {
										useTimes++;
										ticketMoney += Long.valueOf(useTicket.getMoney());
										if (null == serviceItem.getTicketUseTimes()) {
											serviceItem.setTicketUseTimes(1L);
										}
										sameTyeTikcetList.add(serviceItem);
									}
								}
							}
						}
						if (null != sameTyeTikcetList && !sameTyeTikcetList.isEmpty()) {
							Collections.sort(sameTyeTikcetList, new Comparator<MsCardTypeDef>() {
								@Override
								public int compare(MsCardTypeDef p1, MsCardTypeDef p2) {
									return p1.getTicketUseTimes().compareTo(p2.getTicketUseTimes());
								}
							});
							times = sameTyeTikcetList.get(0).getTicketUseTimes();
						}
						// For example, two same-class tickets already in the cart give useTimes 3.
						// If the smallest ticketUseTimes is 2, the new ticket is rejected.
						if (useTimes > times) {
							String err = "超出递增使用张数范围:" + times + "张!";

							return JSON.toJSONString(JsonResultFactory.error(err));
						}

					}

					long money = Long.valueOf(ticket.getMoney());

					// 处理递增使用时，立减金额的计算
					if (useTimes == 1) {
						if (money > dealAllMoney) {
							ticketMoney = -1 * dealAllMoney;
						} else {
							ticketMoney = -1 * money;
						}
						// 判断使用金额是否大于交易总额
						if(Math.abs(ticketMoney) > totalPrice) {						
							ticketMoney = -1 * totalPrice;		
						}
					} else if (useTimes > 1) {
						// Past the first use, ticketMoney holds the positive sum of the same-class
						// tickets already in the cart. The new ticket is checked against
						// dealAllMoney plus that sum. Any excess is an error, unless a
						// discount-ratio path was enabled, in which case the deduction becomes 0.
						if (money * useTimes > dealAllMoney + ticketMoney) {
							//不能再使用递增使用了
							if(!discountFlag) {
								String err = "超出递增使用金额范围";
								
								return JSON.toJSONString(JsonResultFactory.error(err));
							}else {
								ticketMoney = 0L;
							}

						} else if (money * useTimes - (dealAllMoney + ticketMoney) > 0
								&& money * useTimes - (dealAllMoney + ticketMoney) < money) {

							Long dealMoney = dealAllMoney + ticketMoney - (money * (useTimes - 1));

							if (dealMoney > totalPrice) {
								ticketMoney = -1 * totalPrice;
							} else {
								ticketMoney = -1 * dealMoney;
							}
						} else if (money * useTimes - (dealAllMoney + ticketMoney) <= 0) {
							// The full face value is deducted here, capped at totalPrice. For
							// example, money 1000 and totalPrice 800 give -800.
							if (money >= totalPrice) {
								ticketMoney = -1 * totalPrice;
							} else {
								ticketMoney = -1 * money;
							}
						}
					}

					Map<String, List<GoodsTicketPojo>> linkedMap = null;
					
					if(null != serviceSalesTempList && !serviceSalesTempList.isEmpty()) {
						// 清空已分摊券金额，并更新当前券的立减金额
						Long finalTicketMoney = ticketMoney;
						serviceSalesTempList.stream().map(it -> {
							it.setShareTicketMoney(null);
							if(null == it.getTicketPojoList()) {
								return null;
							}
							return it.getTicketPojoList();
						}).filter(Objects::nonNull).flatMap(Collection::stream).forEach(item -> {
							if(ticketNo.equals(item.getTicketNo())) {
								item.setMoney(String.valueOf(finalTicketMoney));
							}
						});

						// Groups every ticket pojo by ticket number and orders the groups: fewer
						// lines first, moneyMode 4 groups last (size forced to 999999), and ties
						// broken by the summed money plus ticketMoney. The LinkedHashMap keeps
						// that order, so shares are applied group by group in this sequence.
						linkedMap = serviceSalesTempList.stream().map(MsCardTypeDef::getTicketPojoList).filter(Objects::nonNull).flatMap(Collection::stream)
						 .collect(Collectors.groupingBy(GoodsTicketPojo::getTicketNo,Collectors.toList())).entrySet().stream()
						 .sorted(((Comparator<Map.Entry<String, List<GoodsTicketPojo>>>) (o1, o2) -> {
							List<GoodsTicketPojo> list1 =  (List) o1.getValue() ;
							List<GoodsTicketPojo> list2 = (List)o2.getValue() ;
							
							int size1 = list1.size();
							int size2 = list2.size();
							
							if(size1 > 0 && "4".equals(list1.get(0).getMoneyMode())) {
								size1 = 999999;
							}
							
							if(size2 > 0 && "4".equals(list2.get(0).getMoneyMode())) {
								size2 = 999999;
							}
							return size1 - size2;
						}).thenComparing((o1,o2) -> {
							Long aLong = (Long) o1.getValue().stream().map(it -> Long.valueOf(it.getMoney()) + Long.valueOf(it.getTicketMoney())).reduce(Long::sum).orElse(0L);
							Long aLong2 =  (Long)o2.getValue().stream().map(it -> Long.valueOf(it.getMoney()) + Long.valueOf(it.getTicketMoney())).reduce(Long::sum).orElse(0L);
							return (int) (aLong - aLong2);
						})).collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue,(a,b) -> b,LinkedHashMap::new));
					}

					// A ticket with no goodsId leaves the try block without a commit and gets the
					// generic "not usable" error at the end.
					if (null == ticket.getGoodsId()) {
						// 券未关联服务卡，不满足使用条件
					} else {
						MsCardTypeDef msCardTypeDef = DataBaseHelper.queryOne(mySqlconn, MsCardTypeDef.class,
								"MsCardTypeDef.queryById", new Object[] { ticket.getGoodsId() });
	


						if(msCardTypeDef == null) {
						
							return JSON.toJSONString(JsonResultFactory.error("服务卡定义数据没有同步，请尝试重启POS解决！"));
							
						}


						if (null == msCardTypeDef) {
							String err = ticket.getName() + ": 券关联商品不存在";

							return JSON.toJSONString(JsonResultFactory.error(err));
						} else {
							
							boolean noFulFlag = false;
							// When nothing matched the rule and only unmatched amounts exist,
							// share distribution is skipped entirely.
							if(dealAllMoney == 0 && discountAllMoney > 0) {
								// 详单全部是打折券，不需要判断
								noFulFlag = true;
							}

							if(!noFulFlag) {
								for (String key : linkedMap.keySet()) {
									List<GoodsTicketPojo> pojoList = linkedMap.get(key);
									// Takes the group's first non-null money text and forces it
									// negative, so 500 and -500 both become -500.
									String moneyText =  pojoList.stream().map(GoodsTicketPojo::getMoney).filter(Objects::nonNull).distinct().findFirst().orElse(null);
									if(moneyText == null) {
										continue;
									}
									Long tMoney = Math.abs(Long.valueOf(moneyText)) * -1;

									long retailNum = pojoList.stream().filter(it-> "1".equals(it.getIsRetail())).count();

									// These are the lines carrying this ticket, ordered by
									// ascending net amount (price times count, minus the shared
									// ticket and promotion money).
									List<MsCardTypeDef> relaGoodsTicketList = serviceSalesTempList.stream().filter(goodsItem -> {
										boolean flag = false;
										List<GoodsTicketPojo> ticketPojoList = goodsItem.getTicketPojoList();
										if(CollectionUtils.isNotEmpty(ticketPojoList)){
											flag = ticketPojoList.stream().anyMatch(item -> key.equals(item.getTicketNo()));
										}
										return flag;
									}).sorted((o1,o2) -> {
										long v1 = CommonUtils.isNullLong(o1.getTransactionPrice()) * o1.getCardNumber() - CommonUtils.isNullLong(o1.getShareTicketMoney()) - CommonUtils.isNullLong(o1.getSharePromMoney());
										long v2 = CommonUtils.isNullLong(o2.getTransactionPrice()) * o2.getCardNumber() - CommonUtils.isNullLong(o2.getShareTicketMoney()) - CommonUtils.isNullLong(o2.getSharePromMoney());
										return (int) (v1-v2);
									}).collect(Collectors.toList());

									// 处理折价立减券的金额
									if(CollectionUtils.isNotEmpty(pojoList)) {
										String moneyMode = pojoList.get(0).getMoneyMode();
										BigDecimal discountRatio = pojoList.get(0).getDiscountRatio();
										if("4".equals(moneyMode) && discountRatio != null) {
											// For moneyMode 4 with a ratio, the amount is
											// recomputed from the ratio over the related lines and
											// written to every pojo of that ticket. It replaces
											// ticketMoney only when it is the ticket being added.
											tMoney = getDisServiceTicketMoney2(discountRatio,relaGoodsTicketList);
											for(GoodsTicketPojo item : pojoList) {
												item.setMoney(String.valueOf(tMoney));
											}
											if(ticketNo.equals(key)) {								
												ticketMoney = tMoney;
											}
										}
									}
									Long result;
									try {
										// A RuntimeException from sharing becomes the error
										// message, returned without a commit.
										result = setServiceItemTicketShareMoney(serviceSalesTempList, relaGoodsTicketList, tMoney, ticketNo);
									} catch (RuntimeException e) {
		
										return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
									}

									// A negative result shrinks the deduction's magnitude:
									// ticketMoney -3000 with result -500 becomes -2500.
									if(ticketNo.equals(key) && result < 0) {
										ticketMoney =  ticketMoney - result;
									}
									// 如果不是当前的ticketNo并且要处理共享券立减
									if(!ticketNo.equals(key) && result < 0) {
										GoodsTicket goodsTicketTemp = queryTicketInfoByNo(mySqlconn,key);
										if (null != goodsTicketTemp ) {											
											// 更新原来的优惠券的立减金额
											relaGoodsList.forEach(it -> {
												if (CommonUtils.isNotEmptyForList(it.getTicketPojoList())){
													it.getTicketPojoList().forEach(item -> {
														if (item.getTicketNo().equals(key)){
															item.setMoney(String.valueOf(Long.parseLong(item.getMoney()) - result));
														}
													});
												}
											});
										}
									}
								}	
							}					
                            // The new sales line is appended to the list, and a deep clone of it
                            // is returned separately as goodsTicket.
                            MsCardTypeDef salesDetail = buildTicktService(ticket, times, ticketMoney, msCardTypeDef);

                            goodsTicket = (MsCardTypeDef) PosUtils.deepClone(salesDetail);
                            serviceSalesTempList.add(salesDetail);
                            // 返回该关联的商品
                            map.put("goodsTicketRelation", relaGoodsList);
                            map.put("salesServiceList", serviceSalesTempList);
                            // 返回使用的优惠券
                            map.put("goodsTicket", goodsTicket);

                            // This is the only commit. Every other return leaves without
                            // committing, and the connection is closed in finally.
                            if (null != mySqlconn) {

                                mySqlconn.commit();
                            }
                            return JSON.toJSONString(JsonResultFactory.success("使用优惠券成功", map));
						}


					}
				}

			}

		} catch (SQLException e) {

			LOG.error("SQLException", e);
			try {
				if (mySqlconn != null) {
					mySqlconn.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("使用优惠券失败！rollback", e2);
			}
			LOG.error("连接远程服务器失败,使用优惠券失败！", e);

		} catch (Exception e) {

			LOG.error("Exception", e);
			try {
				if (mySqlconn != null) {
					mySqlconn.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("使用优惠券失败！rollback", e2);
			}

			LOG.error("使用优惠券失败！", e);
		} finally {
			try {
				// DbUtils.close accepts a null connection.
				DbUtils.close(mySqlconn);
			} catch (SQLException e) {

				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
	}	

	/** 将值转为带引号的 SQL 字符串常量，转义反斜杠和单引号 */
	private static String toSqlStringLiteral(String value) {
		// Backslashes and single quotes are doubled; for example, O'B\x becomes 'O''B\\x'. The
		// caller filters out nulls before mapping.
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}

}
