package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.enums.TicketSendBusinessEnum;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Computes and stores the tickets a sale earns. The static fields below are replaced on every
 * call, so they hold data from the most recent sale only.
 */
public class GoodsTicketService {
	private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

	
	public static List<GoodsSalesItemPojo> curSalesGoodsList = null;
	
	public static Map<String, GoodsBase> goodsBaseMap = new HashMap<String, GoodsBase>();
	
	/**
	 * 商品自动赠券
	 * @param mySqlconn
	 * @param connH2DB
	 * @param salesNo
	 * @param memberId
	 * @param salesGoodsList
	 * @param departId  赠券门店
	 * @param isOnlinePay  是否在线支付
	 * @param isDeductionTicket 是否扣水
	 * @param businessEnum 业务类型
	 * @return List<GoodsTicket>
	 */
	public static List<GoodsTicket> sendTicketsByGoods(Connection mySqlconn,Connection connH2DB, String salesNo, String memberId, List<GoodsSalesDetail> salesGoodsList, String departId, boolean isOnlinePay,boolean isDeductionTicket,TicketSendBusinessEnum businessEnum) {
		// Returns null for an internal member (type "4"), when no ticket class is active, or when
		// any exception occurs. Otherwise it returns the list of issued tickets, which may be
		// empty.
		List<GoodsTicket> sendTicketList = new ArrayList<GoodsTicket>();
		
		try {
			MsMemberDef msMember = null;
			String belongDepartId = departId;
			if(!StringUtils.isNullOrEmpty(memberId)) {
				msMember = MsMemberUtils.getMemberByIdWithCache(memberId);
				
				//内部会员不发券
				if(null != msMember && "4".equals(msMember.getTypeId())) {
					LOG.error("内部会员不发券:{}, 销售单号：{}", memberId,salesNo);
					return null;
				}
				
				// The member's exField9 overrides departId as the owning store of each ticket,
				// while departId is still passed as the issuing store.
				if(null != msMember && !StringUtils.isNullOrEmpty(msMember.getExField9())) {
					belongDepartId = msMember.getExField9();
				}
			}
			
			List<GoodsTicketClassify> ticketClassList = DataBaseHelper.queryAll(mySqlconn,GoodsTicketClassify.class,"GoodsTicketClassAll.query",new Object[] {"1",Global.getCurDateTime(), Global.getCurDateTime()});
			if(null != ticketClassList && !ticketClassList.isEmpty()) {
				List<GoodsSalesItemPojo> curSalesList = new ArrayList<GoodsSalesItemPojo>();
				for (final GoodsSalesDetail item : salesGoodsList) {
					// Promotion items never enter curSalesList, so none of the rules below see
					// them.
					if ("1".equals(item.getIspromotion())) {
						continue;
					}
					GoodsSalesItemPojo goodsItem;
					if (isDeductionTicket) {
						// 处理扣水
						goodsItem = setDeductionGoodsItem(item);
					} else {
						goodsItem = setGoodsItem(item);
					}
					curSalesList.add(goodsItem);
				}
				
				
				curSalesGoodsList = curSalesList;
				if(CollectionUtils.isNotEmpty(curSalesGoodsList)) {
					List<String> goodsIdList = curSalesGoodsList.stream().map(p->p.getGoodsId()).collect(Collectors.toList());
					// goodsBaseMap is only rebuilt when there are items, so an empty sale leaves
					// the previous call's map in place.
					goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
				}
				
				List<String> classSeries = new ArrayList<String>();
				List<GoodsTicketClassify> goodsTicketClassUses = new ArrayList<GoodsTicketClassify>();    //用券时调用的券
				
				String ticketSource = "sales";
				if (isDeductionTicket) {
					ticketSource = "deduction";
				}
				
				for (GoodsTicketClassify classItem : ticketClassList) {
					if(!"1".equals(classItem.getSendFlag())) {
						continue;
					}
					
					//赠送业务未配置，默认为POS业务
					if(StringUtils.isNullOrEmpty(classItem.getExField4())) {
						LOG.info("赠送业务为空，为默认设置，券码：{}", classItem.getNo());
						// Changes the in-memory class only, so a class with no business setting is
						// treated as POS-only.
						classItem.setExField4(TicketSendBusinessEnum.POS.getCode());
					}
					
					// Matches whole codes in a comma-separated list, not substrings.
					if(!Arrays.asList(classItem.getExField4().split(",")).contains(businessEnum.getCode())) {
						LOG.info("赠送业务不匹配，不自动送券，券码：{}，赠送业务：{}，当前业务：{}", classItem.getNo(), classItem.getExField4(), businessEnum.getCode());
						continue;
					}
					
					//赠送门店控制
					if("2".equals(classItem.getSendDepartMode())) {
						if(StringUtils.isNullOrEmpty(classItem.getAppointSendDepart())) {
							continue;
						}
						User currentUser = (User) Global.getContext("currentUser");
						// Wrapping both sides in commas matches whole office ids only. For
						// example, allowed "10,110" becomes ",10,110,", so current office "1"
						// (",1,") is not found.
						String allowOfficeIds = "," + classItem.getAppointSendDepart() + ",";
						String currOfficeId = "," + currentUser.getOfficeId() + ",";
						if( allowOfficeIds.indexOf(currOfficeId) < 0 ) {
							continue;
						}
					}
					
					//不在赠送时间内的券跳过
					if((null != classItem.getSendStartTime() && !classItem.getSendStartTime().before(Global.getCurrentDateTime()))||
							(null != classItem.getSendEndtime() && classItem.getSendEndtime().before(Global.getCurrentDateTime()))) {
						continue;
					}
					
					//用券时不送券
					if("1".equals(classItem.getSendWhenUse())) {
						// Used-ticket classes are loaded once and reused for every later class. If
						// no item carries a ticketId, no query runs and the list stays empty.
						if(goodsTicketClassUses.size() == 0) {
							String ticketIds = "";
							List<Object> ticketIdParams = new ArrayList<Object>();
							for(GoodsSalesItemPojo goodsItem : curSalesList) {
								if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
									ticketIds += "?,";
									ticketIdParams.add(goodsItem.getTicketId());
								}
							}
							
							if(!StringUtils.isNullOrEmpty(ticketIds)) {
								// Builds one placeholder per used ticket, so three ids give
								// "(?,?,?)". The trailing comma is dropped and the ids are bound
								// as parameters.
								ticketIds = "(" + ticketIds.substring(0, (ticketIds.length() - 1)) + ")";
							 	String sql = DataBaseHelper.getSql("GoodsTicketClass.ticketId.queryList");	
								sql = sql.replace("{0}", ticketIds);
								goodsTicketClassUses = DataBaseHelper.queryAll(mySqlconn,GoodsTicketClassify.class,sql, ticketIdParams.toArray());
							}
						}
						boolean isUseTicket = false;
						for(GoodsTicketClassify goodsTicketClassUseItem : goodsTicketClassUses) {
							if(classItem.getId().equals(goodsTicketClassUseItem.getId())) {
								isUseTicket = true;
								break;
							}
						}
						
						if(isUseTicket) {
							LOG.error("用该券时不送该券:{}, 销售单号：{}", memberId,salesNo);
							continue;
						}
					}
					
					Map<String,String> allGoodsMap = new HashMap<String, String>();
					String sendRuleIdTicket = "";   //以T结尾的赠送规则ID
					String useTicketSendRuleIdTicket = "";   //规则内容含useTicketNo的赠送规则ID
					if (!StringUtils.isNullOrEmpty(classItem.getSendRuleId())) {
						String[] sendRuleList = classItem.getSendRuleId().split(",");
						if (null != sendRuleList && sendRuleList.length > 0) {
							for (int i = 0; i < sendRuleList.length; i++) {
								if(!StringUtils.isNullOrEmpty(sendRuleList[i]) && (sendRuleList[i].endsWith("T"))) {
									if(StringUtils.isNullOrEmpty(sendRuleIdTicket)) {
										sendRuleIdTicket = sendRuleList[i];
									}else {
										sendRuleIdTicket = sendRuleIdTicket + "," + sendRuleList[i];
									}
								}
								
								if(!StringUtils.isNullOrEmpty(sendRuleList[i])) {
									String ruleId = sendRuleList[i];
								    // Rule text is cached in Global. A rule missing from the
								    // database is not cached, so it is looked up again for each
								    // class.
								    String ruleContext = Global.getExpRule(ruleId);
									if(null == ruleContext) {
										ruleContext = GoodsPromotionBaseService.getExprContent(ruleId);
										if (null != ruleContext) {
											Global.putExpRule(ruleId, ruleContext);
										}else {
											LOG.error("查询用券规则失败，DB中表【sys_expr_def】没有这个规则：{}，规则ID：{}，销售单号：{}", classItem.getNo(), ruleId, salesNo);
										}
									}
									// In deduction mode, ALLGOODS rules are added to allGoodsMap,
									// which removes them from the per-item rule checks below.
									if (!StringUtils.isNullOrEmpty(ruleContext) && ruleContext.contains("ALLGOODS") && isDeductionTicket) {
										allGoodsMap.put(ruleId, "1");
									}
									if(null != ruleContext && !ruleContext.isEmpty()
											&& null != curSalesList) {
										String tempRuleContext = ruleContext;
										if(tempRuleContext.contains("useTicketNo")) {
											LOG.error("用券时赠送券规则：{}，券定义编号：{}，销售单号：{}", tempRuleContext, classItem.getNo(), salesNo);
											if(StringUtils.isNullOrEmpty(useTicketSendRuleIdTicket)) {
												useTicketSendRuleIdTicket = ruleId;
											}else{
												useTicketSendRuleIdTicket = useTicketSendRuleIdTicket + "," + ruleId;
											}
										}
									}
								}
							}
						}
						// Loads the used-ticket classes here too, because T rules and useTicketNo
						// rules need them even when sendWhenUse is not "1".
						if((!StringUtils.isNullOrEmpty(sendRuleIdTicket) || !StringUtils.isNullOrEmpty(useTicketSendRuleIdTicket)) && goodsTicketClassUses.size() == 0) {
							String ticketIds = "";
							List<Object> ticketIdParams = new ArrayList<Object>();
							for(GoodsSalesItemPojo goodsItem : curSalesList) {
								if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
									ticketIds += "?,";
									ticketIdParams.add(goodsItem.getTicketId());
								}
							}
							
							if(!StringUtils.isNullOrEmpty(ticketIds)) {
								ticketIds = "(" + ticketIds.substring(0, (ticketIds.length() - 1)) + ")";
								
								String sql = DataBaseHelper.getSql("GoodsTicketClass.ticketId.queryList");	
								sql = sql.replace("{0}", ticketIds);
								goodsTicketClassUses = DataBaseHelper.queryAll(mySqlconn,GoodsTicketClassify.class,sql, ticketIdParams.toArray());
							}
						}
					}
					
					boolean sendFlag = false;
					String sendType = classItem.getSendType();
					long allMoney = 0;
					int allNumber = 0;
					boolean useTicketNotSendFlag = false;
					
					List<GoodsSalesItemPojo> sendTicketRels = new ArrayList<GoodsSalesItemPojo>();
					
					/** 筛选出符合条件的明细保存到sendTicketRels，然后再校验sendFlag **/	
					for(GoodsSalesItemPojo goodsItem : curSalesList) {
						if(goodsItem.getDealPrice() < 0 || "1".equals(goodsItem.getIspromotion())) { //过滤掉负数单和推广活动的商品
							continue;
						}
						
						// A class with no send rule accepts every non-negative, non-promotion
						// item.
						boolean flag = false;
						if(StringUtils.isNullOrEmpty(classItem.getSendRuleId())) {
							flag = true;
						} else {
							// For T rules, every used ticket must satisfy the rules. The item is
							// deep-cloned so that setting ticketId does not change the sale item.
							if(!StringUtils.isNullOrEmpty(sendRuleIdTicket) && (null != goodsTicketClassUses && !goodsTicketClassUses.isEmpty())) {
								GoodsSalesItemPojo goodsItem4CheckRule = (GoodsSalesItemPojo) PosUtils.deepClone(goodsItem);
								goodsItem4CheckRule.setTicketId(null);
								for(GoodsTicketClassify useTiket : goodsTicketClassUses) {
									goodsItem4CheckRule.setTicketId(useTiket.getNo());
									
									Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItem4CheckRule, null, goodsBaseMap, isDeductionTicket);
									// If every rule id is an ALLGOODS rule, the filtered list is
									// empty and flag stays false.
									String sendRuleId = Stream.of(classItem.getSendRuleId().split(",")).filter(it -> !allGoodsMap.containsKey(it)).collect(Collectors.joining(","));
									flag = false;
									if(!StringUtils.isNullOrEmpty(sendRuleId)) {
										flag = checkInRules(sendRuleId, param, curSalesList, memberId);
									}
									
									if(!flag) {    //有用券不符合规则则停止
										break;
									}
								}
							}
							// For useTicketNo rules, one matching used ticket is enough and also
							// allows sending. When these rules are absent, the else branch runs
							// instead, even after the T-rule loop, and its result replaces flag.
							if(!StringUtils.isNullOrEmpty(useTicketSendRuleIdTicket) && (null != goodsTicketClassUses && !goodsTicketClassUses.isEmpty())) {
								GoodsSalesItemPojo goodsItem4CheckRule = (GoodsSalesItemPojo) PosUtils.deepClone(goodsItem);
								goodsItem4CheckRule.setUseTicketNo(null);
								for(GoodsTicketClassify useTiket : goodsTicketClassUses) {
									goodsItem4CheckRule.setUseTicketNo(useTiket.getNo());
									
									Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItem4CheckRule, null, goodsBaseMap, isDeductionTicket);
									String sendRuleId = Stream.of(classItem.getSendRuleId().split(",")).filter(it -> !allGoodsMap.containsKey(it)).collect(Collectors.joining(","));
									flag = false;
									if(!StringUtils.isNullOrEmpty(sendRuleId)) {
										flag = checkInRules(sendRuleId, param, curSalesList, memberId);
									}
									
									if(flag) {    //有用券符合规则则停止
										useTicketNotSendFlag = true;   //用券符合赠送规则
										break;
									}
								}
							}else {
								Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItem, null, goodsBaseMap, isDeductionTicket);
								String sendRuleId = Stream.of(classItem.getSendRuleId().split(",")).filter(it -> !allGoodsMap.containsKey(it)).collect(Collectors.joining(","));
								flag = false;
								if(!StringUtils.isNullOrEmpty(sendRuleId)) {
									flag = checkInRules(sendRuleId, param, curSalesList, memberId);
								}
							}
						}
						
						if(flag) {
							sendTicketRels.add(goodsItem);		
						}
						
						// With no send type, the first matching item is enough, so sendTicketRels
						// holds that single item.
						if(flag && StringUtils.isNullOrEmpty(sendType)) {
							break;
						} else if(flag && "2".equals(sendType)) {
							if (isDeductionTicket) {
								// In deduction mode, each matching item adds the class threshold
								// rather than its price. For example, a threshold of 100 with two
								// matching items gives 200 before the shares are subtracted.
								allMoney += classItem.getSendFullMoney().longValue();
							} else {
								// For example, a dealPrice of 1500 with salesNumber 2 adds 3000.
								allMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
							}
							
							//优惠券分摊金额和促销分摊金额不参与计算
							if(null != goodsItem.getShareTicketMoney()) {
								allMoney -= goodsItem.getShareTicketMoney();
							}
							if(null != goodsItem.getSharePromMoney()) {
								allMoney -= goodsItem.getSharePromMoney();
							}
							
						} else if(flag && "3".equals(sendType)) {
							if (isDeductionTicket) {
								// In deduction mode, the count is set (not added) to the
								// threshold, so one matching item is enough to meet it.
								allNumber = classItem.getSendFullNum().intValue();
							} else {
								allNumber += goodsItem.getSalesNumber();
							}
						}
					}
					
					if(StringUtils.isNullOrEmpty(sendType)) {
						sendFlag = true;
					} else if("2".equals(sendType) && null != classItem.getSendFullMoney()) {
						// A sale up to 20 below the threshold still qualifies. With a threshold of
						// 1000, 980 passes and 979 does not.
						if((allMoney + 20) >= classItem.getSendFullMoney().longValue()) {  //送券满金额允许差20以内
							sendFlag = true;
						}
						
						if(!sendFlag) {
							LOG.error("送券满金额不满足条件：{}，券定义编号：{}，销售单号：{}，单据总金额：{}，券定义金额：{}", classItem.getNo(), salesNo, allMoney, classItem.getSendFullMoney());
						}
					} else if("3".equals(sendType) && null != classItem.getSendFullNum()) {
						if(allNumber >= classItem.getSendFullNum().intValue()) {
							sendFlag = true;
						}
					}
					
					// A class with useTicketNo rules is only sent when some used ticket matched
					// those rules.
					if(!StringUtils.isNullOrEmpty(useTicketSendRuleIdTicket)  && !useTicketNotSendFlag) {
						sendFlag = false;
					}
					
					if(sendFlag) {
						/** 处理抽奖送券 **/
						String currentHms = Global.getCurDateTime();
						// Today's midnight is the key for the daily lottery rule row.
						String now = Global.getCurDate() + " 00:00:00";
						String ruleId = classItem.getLotteryRuleId();
						if (!StringUtils.isNullOrEmpty(ruleId)) {
							// 查询定义表是否有设置
							MsLotteryPartyRuleDef ruleDef = DataBaseHelper.queryOne(mySqlconn, MsLotteryPartyRuleDef.class,
									"MsLotteryPartyRuleDef.query", new Object[] { now, ruleId });
							if (null == ruleDef) {
								continue;
							}
							// 查询记录表中是否存在该记录
							MsLotteryGainTicketRecord record = DataBaseHelper.queryOne(mySqlconn, MsLotteryGainTicketRecord.class,
									"MsLotteryGainTicketRecord.query", new Object[] { memberId, classItem.getId() });
							if (null != record) {
								// A member wins a given ticket class at most once.
								continue;
							}
							// 定义表中判断是否已更新过买中剩余数
							Integer isUpdate = ruleDef.getIsUpdated();
							Integer beforeCnt = 0;
							// On the day's first draw, yesterday's leftover is turnover minus
							// turnover sent, plus configured count minus configured sent. For
							// example, 10 − 4 + 5 − 5 = 6, which is written to today's row.
							if (null != isUpdate && 0 == isUpdate) {
								// 未更新过，计算昨天遗留数
								String beforeDay = CommonUtils.addDate("day", now, -1) + " 00:00:00";
								MsLotteryPartyRuleDef ruleDefBeforeOne = DataBaseHelper.queryOne(mySqlconn,
										MsLotteryPartyRuleDef.class, "MsLotteryPartyRuleDef.query",
										new Object[] { beforeDay, ruleId });
								if (null != ruleDefBeforeOne) {
									beforeCnt = (null != ruleDefBeforeOne.getTurnoverCnt()
											? ruleDefBeforeOne.getTurnoverCnt()
											: 0)
											- (null != ruleDefBeforeOne.getExcuteDateSendTurnCnt()
													? ruleDefBeforeOne.getExcuteDateSendTurnCnt()
													: 0)
											+ (null != ruleDefBeforeOne.getCnt() ? ruleDefBeforeOne.getCnt() : 0)
											- (null != ruleDefBeforeOne.getExcuteDateSendCnt()
													? ruleDefBeforeOne.getExcuteDateSendCnt()
													: 0);
									// 更新昨天遗留数
									DataBaseHelper.update(mySqlconn, "MsLotteryPartyRuleDef.update", beforeCnt,ruleDef.getId());
								}
							}
							
							// The configured count is drawn from first. The turnover pool plus any
							// carry-over is used only once the configured count is used up.
							Integer currentRemainCnt = (ruleDef.getCnt() != null ? ruleDef.getCnt() : 0)
									- (ruleDef.getExcuteDateSendCnt() != null ? ruleDef.getExcuteDateSendCnt() : 0);
							// 有配置剩余数则扣配置数，否则扣周转数
							if (null != currentRemainCnt && currentRemainCnt > 0) {
								// 计算概率
								Integer m = CommonUtils.produce(ruleDef.getProbability());
								// Only a result of 1 counts as a win. Any other value skips this
								// class.
								if (m != 1) {
									continue;
								}
								// 抽中，更新定义表中数据,扣买中剩余数
								DataBaseHelper.update(mySqlconn, "MsLotteryPartyRuleDef.updateSentCnt",ruleDef.getId());
								User currentUser = (User) Global.getContext("currentUser");
								// 中奖记录表插入数据
								DataBaseHelper.update(mySqlconn, "msLotteryGainTicketRecord.insert",
										PosUtils.getSequence(8), memberId, ruleDef.getId(), classItem.getId(),
										currentHms, currentUser.getId(), currentHms, currentUser.getId(), currentHms,
										"扣配置数", "0");
							} else {
								// 周转数剩余数字
								Integer currentBeforedateRemainCnt = (ruleDef.getTurnoverCnt() != null ? ruleDef.getTurnoverCnt() : 0)
										- (ruleDef.getExcuteDateSendCnt() != null ? ruleDef.getExcuteDateSendCnt() : 0);
								// beforeCnt is non-zero only when the carry-over was computed in
								// this call.
								if (beforeCnt > 0) {
									// 昨天残留数
									currentBeforedateRemainCnt += beforeCnt;
								}
								if (null == currentBeforedateRemainCnt || currentBeforedateRemainCnt <= 0) {
									continue;
								}
								// 计算概率
								Integer m = CommonUtils.produce(ruleDef.getProbability());
								if (m != 1) {
									continue;
								}
								// 抽中，更新定义表中数据
								DataBaseHelper.update(mySqlconn, "MsLotteryPartyRuleDef.updateSentTurnCnt",ruleDef.getId());
								User currentUser = (User) Global.getContext("currentUser");
								// 中奖记录表插入数据
								DataBaseHelper.update(mySqlconn, "msLotteryGainTicketRecord.insert",
										PosUtils.getSequence(8), memberId, ruleDef.getId(), classItem.getId(),
										currentHms, currentUser.getId(), currentHms, currentUser.getId(),
										currentHms, "扣周转数", "0");
							}
						}

						//系列判断
						if(!StringUtils.isNullOrEmpty(classItem.getSeries()) && !classSeries.isEmpty()) {
							if(classSeries.contains(classItem.getSeries())) {
								continue;
							}
						}
							
						String source = YouZanGoodsTicketService.getSource();
						//发券数量限制
						long canSendNum = 100000L;
						if(classItem.getSendNum() > 0) {
							// Counts tickets already issued for this class and source. source is
							// bound twice.
							long sendTicketCount = (Long) DataBaseHelper.queryOneColumn(mySqlconn,"sendTicketCount.query", new Object[] {classItem.getId(), source, source});
							if(sendTicketCount >= classItem.getSendNum()) {
								LOG.error("已超过券【{}】{}，限赠券总数：{}，已领取数量：{}，销售单号：{}", classItem.getNo(), classItem.getName(), classItem.getSendNum(), sendTicketCount,salesNo);
								continue;
							}
							canSendNum = classItem.getSendNum() - sendTicketCount;
						}
						
						if(classItem.getMemberSendNum() > 0 && !StringUtils.isNullOrEmpty(memberId)) {
							long sendTicketCountMem = (Long) DataBaseHelper.queryOneColumn(mySqlconn,"sendTicketCount.member.query", new Object[] {classItem.getId(),memberId, source, source});
							if(sendTicketCountMem >= classItem.getMemberSendNum()) {
								LOG.error("券【{}】{}，已超过会员领取上限，限会员领取数:{}，已领取数量：{}，销售单号：{}", classItem.getNo(), classItem.getName(), classItem.getMemberSendNum(), sendTicketCountMem,salesNo);
								continue;
							}
							
							// The member limit can only lower canSendNum. For example, a total
							// limit of 50 with 48 issued leaves 2, and a member limit of 5 with 4
							// issued leaves 1, so canSendNum is 1.
							long canSendNumMem = classItem.getMemberSendNum() - sendTicketCountMem;
							if(canSendNumMem < canSendNum) {
								canSendNum = canSendNumMem;
							}
						}
						
						if(canSendNum == 0) {
							LOG.error("券【{}】{}，已超过领取上限数:{}，，销售单号：{}", classItem.getNo(), classItem.getName(), salesNo);
							continue;
						}
						
						//设置赠送关联商品和券
						GoodsTicket ticket = null; 
						// Incremental classes issue one ticket per full multiple, capped by
						// canSendNum and by increaseMultiple when it is positive. For example,
						// 2500 against a 1000 threshold gives 2 tickets, or 1 if increaseMultiple
						// is 1. A sale passing only through the 20 tolerance gives a quotient of
						// 0, so no ticket is issued, but its series is still recorded.
						if("1".equals(classItem.getIncrease())) {
							if("2".equals(sendType) && null != classItem.getSendFullMoney() && !classItem.getSendFullMoney().equals(BigDecimal.ZERO)) {
								for (int i = 0; i < (allMoney/classItem.getSendFullMoney().longValue()); i++) {
									if(i < canSendNum) {
										if(classItem.getIncreaseMultiple() > 0 && i >= classItem.getIncreaseMultiple()) {
											break;
										}
										ticket = buildGoodsTicket(classItem, memberId, salesNo, departId, belongDepartId, ticketSource);
										// Every ticket of a class shares the same sendTicketRels
										// list.
										ticket.setGoodsTicketRelaList(sendTicketRels);
										sendTicketList.add(ticket);
									}else {
										break;
									}
								}
							} else if("3".equals(sendType) && null != classItem.getSendFullNum() && !classItem.getSendFullNum().equals(BigDecimal.ZERO)) {
								for (int i = 0; i < (allNumber/classItem.getSendFullNum().intValue()); i++) {
									if(i < canSendNum) {
										if(classItem.getIncreaseMultiple() > 0 && i >= classItem.getIncreaseMultiple()) {
											break;
										}
										ticket = buildGoodsTicket(classItem, memberId, salesNo, departId, belongDepartId, ticketSource);
										ticket.setGoodsTicketRelaList(sendTicketRels);
										sendTicketList.add(ticket);
									}else {
										break;
									}
								}
							}
						}else {
							// Non-incremental classes issue exactly one ticket once any quota
							// remains.
							ticket = buildGoodsTicket(classItem, memberId, salesNo, departId, belongDepartId, ticketSource);
							ticket.setGoodsTicketRelaList(sendTicketRels);
							sendTicketList.add(ticket);
						}
						if(!StringUtils.isNullOrEmpty(classItem.getSeries())) {
							classSeries.add(classItem.getSeries());
						}
					}
				}
				
				if(!sendTicketList.isEmpty()) {
					// Writes to H2 come first. The relation rows built for H2 are reused for the
					// remote batch, and the other overload is used only when none came back.
					batchInsertByAutoGenarateTickets(connH2DB, sendTicketList, salesNo, departId, isOnlinePay, "goodsTicketLog.insert");
					Object[][] data = batchInsertGoodsTicketsRelas(connH2DB, sendTicketList, salesNo, "goodsSendTicketRelsLog.insert");
										
					batchInsertByAutoGenarateTickets(mySqlconn, sendTicketList, salesNo, departId, isOnlinePay);
					if(null != data && data.length > 0) {
						try {
							DataBaseHelper.batchSave(mySqlconn, "goodsSendTicketRels.insert", data);
						} catch (SQLException e) {
							// A failed remote relation save is only logged, and the tickets are
							// still returned.
							LOG.error("优惠券商品发券关系保存到远程失败！", e);
						} catch (Exception e) {
							LOG.error("优惠券商品发券关系保存到远程失败！", e);
						}
					}else {
						batchInsertGoodsTicketsRelas(mySqlconn, sendTicketList, salesNo);
					}
				}
				return sendTicketList;
			} else {
				LOG.error("没有可赠送的券");
			}
		} catch(SQLException e) {
			// Any failure returns null. Writes already made through mySqlconn in this call, such
			// as lottery updates, are not undone here.
			LOG.error("商品自动赠券失败，赠券单号：{}，自动赠券业务：{}", salesNo, businessEnum.getCode(),e);
		} catch(Exception e) {
			LOG.error("商品自动赠券失败，赠券单号：{}，自动赠券业务：{}", salesNo, businessEnum.getCode(),e);
		}
	
		return null;
	}
	
}
