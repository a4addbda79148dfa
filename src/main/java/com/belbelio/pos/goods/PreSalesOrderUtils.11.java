package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.entity.PreSalesOrderDetailExtendInfo;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsPromotionBaseService;
import com.belbelio.pos.promotion.GoodsPromotionDetail;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsSalesItemPojo;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsTicketClassify;
import com.belbelio.pos.promotion.GoodsTicketPackage;
import com.belbelio.pos.promotion.GoodsTicketPojo;
import com.belbelio.pos.promotion.GoodsTicketRel;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.PromotionSelectPojo;
import com.belbelio.pos.promotion.PromotionUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 商品预售单据.
 */
public class PreSalesOrderUtils {

	private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

    /**
     * 本地商品信息map.
     */
    public static Map<String, GoodsBase> goodsBaseMap = new HashMap<>();

	/**
	 * 根据单号查询商品预售信息.
	 * 
	 * @param preGoodsSalesId 商品预售单号
	 * @return jsonresult 是否成功
	 */
	public static String queryGoodsPreSalesOrderInfo(String preGoodsSalesId) {
		// Initialised to null so the finally block can close whichever connections were opened.
		Connection conn = null; 
		Connection mySqlConn = null;
		try {
			// 校验网络是否正常
			if (!Global.networkCheck()) {
				return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，无法查询商品预售单据！"));
			}
			// 校验商品预售单号不能为空
			if (StringUtils.isNullOrEmpty(preGoodsSalesId)) {
				LOG.error("单据号为空，无法查询商品预售单据");
				return JSON.toJSONString(JsonResultFactory.error("单据号为空，无法查询商品预售单据"));
			}

			conn = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			User currentUser = (User) Global.getContext("currentUser");

			// 查询商品预售单信息
			PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class,
					"preSalesOrder.selectById", new Object[] { preGoodsSalesId });

			if (null == preSalesOrder) {
				return JSON.toJSONString(JsonResultFactory.error("没有查询到该商品预售详情信息:" + preGoodsSalesId));
			} else { // 查到该预售单信息
				// 商品预售订单已出单不能重复出单
				if ("OK".equals(preSalesOrder.getSalesFlag())) {
					return JSON.toJSONString(JsonResultFactory.error("该商品预售订单已出单，不能重复出单:" + preGoodsSalesId));
				}
				// 商品预售订单已取消不能出单
				if ("CANCEL".equals(preSalesOrder.getSalesFlag())) {
					return JSON.toJSONString(JsonResultFactory.error("该商品预售订单已取消，不能出单:" + preGoodsSalesId));
				}
			}

			Map<String, Object> map = new HashMap<>();

			// 根据预售单号查询商品明细数据
			List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class,
					"preSalesOrderDetail.query",
							new Object[] { currentUser.getOfficeId(), preGoodsSalesId });

			// 商品列表为空，提示重新操作
			if (goodsSalesDetailList == null || goodsSalesDetailList.size() <= 0) {
				return JSON.toJSONString(JsonResultFactory.success("没查询到该商品预售的商品明细，请重新操作"));
			}


            // Work on a deep copy so that merging quantities of repeated goods into the first
            // matching line below leaves the original detail list, returned as "goodssalesDetail",
            // unchanged.
            List<GoodsSalesDetail> detailList4Picked = (List<GoodsSalesDetail>) PosUtils.deepClone(goodsSalesDetailList);

            Long pickNumberSum = 0L;
            List<GoodsSalesDetail> goodsPickedList = new ArrayList<>();
            for (GoodsSalesDetail item : detailList4Picked) {
                if (item.getPickNumber() == null) {
                    item.setPickNumber(0L);
                }
                // Only lines with a non-negative deal price and no ticket id count toward the pick
                // total and the picked list.
                if (item.getDealPrice() >= 0L && StringUtils.isNullOrEmpty(item.getTicketId())) {
                	// 总提货数量
                    pickNumberSum += item.getPickNumber();
					// Lines of the same goods collapse into the first one seen, summing sales and
					// pick numbers. For example, two lines of one goods with pick 2 and 3 become
					// one entry with pick 5.
					GoodsSalesDetail detail = goodsPickedList.stream().filter(pickedItem ->
							pickedItem.getGoodsId().equals(item.getGoodsId())
					).findFirst().orElse(null);
					
					if (detail == null) {
						goodsPickedList.add(item);
					} else {
						detail.setSalesNumber(detail.getSalesNumber() + item.getSalesNumber());
						detail.setPickNumber(detail.getPickNumber() + item.getPickNumber());
					}
                }
            }

			// Goods whose summed pick number is 0 are dropped from the picked list. pickNumberSum
			// is unaffected, since they add 0.
			goodsPickedList = goodsPickedList.stream().filter(item -> item.getPickNumber() > 0L).collect(Collectors.toList());

			preSalesOrder.setPickNumberSum(pickNumberSum);
            preSalesOrder.setGoodsPickedList(goodsPickedList);
			goodsSalesDetailList.forEach(it -> {
				// The ticket JSON is parsed into objects and then cleared so it is not sent twice.
				if(!StringUtils.isNullOrEmpty(it.getTicketPojoListJson())){
					List<GoodsTicketPojo> list  = JSON.parseArray(it.getTicketPojoListJson(),GoodsTicketPojo.class);
					it.setTicketPojoList(list);
					it.setTicketPojoListJson(null);
				}
				it.setRemarks(it.getTmpRemarks());
				// exField6 holds "account;user". For example, "A1;U9" sets account A1 and user U9.
				// A value without ";" sets only the account, and parts after the second are
				// ignored.
				String exField6 = it.getExField6();
				if (!StringUtils.isNullOrEmpty(exField6)) {
					String[] exField6Args = exField6.split(";");
					if (exField6Args.length > 1) {
						it.setDiscountAccountId(exField6Args[0]);
						it.setDiscountUserId(exField6Args[1]);
					} else {
						it.setDiscountAccountId(exField6Args[0]);
					}
				}
			});
			preSalesOrder.setSuperInstanceId(preSalesOrder.getExField7());
			// 查询预售单出单时不需要获取会员可用预存
			preSalesOrder.setShowCurrentDeposit(false);
			// 判断特价单品处理
			goodsSalesDetailList = GoodsBaseUtils.convertSpecialSalesDetailPirce(conn, goodsSalesDetailList);

			// 查询预售单促销关联信息
			List<GoodsPromotionRelationPojo> goodsPromotionRelationList = queryPreSalesOrderPromotionBySalesId(preGoodsSalesId, mySqlConn);

			Map<String, List<GoodsSalesDetailExtend>> salesGoodsDetailExtendListData = new HashMap<>();
			if(!goodsSalesDetailList.isEmpty()){
				// 查询商品预售其他信息
				List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class,
						"preSalesOrderDetailExtend.queryBySalesId", new Object[] { preGoodsSalesId });
				if(!goodsSalesDetailExtendList.isEmpty()){
					// Extension rows are grouped and returned by goods id.
					Map<String, List<GoodsSalesDetailExtend>> collect = goodsSalesDetailExtendList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
					if(!collect.isEmpty()){
						for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : collect.entrySet()) {
								//设置拓展信息金碟码信息
							GoodsBottomCodeUtils.setBottomCodeByDetail(entry);
							entry.getValue().forEach(v->{
								//srm二维码的设置inputCode和newSeriesNumber
								if ("1".equals(v.getUseSrmFlag())){
									v.setInputCode(v.getSecurityCode());
									v.setNewSeriesNumber(v.getSecurityCode());
								}
							});
						}
						salesGoodsDetailExtendListData.putAll(collect);
					}
				}
				// 推荐导购商品信息.
				List<PreSalesOrderDetailExtendInfo> extendInfoList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetailExtendInfo.class,
						"preSalesOrderDetailExtendInfo.queryRecommendedGuideId", new Object[] { preGoodsSalesId });

				if(!extendInfoList.isEmpty()){
					for (GoodsSalesDetail goodsSalesDetail : goodsSalesDetailList) {
						for (PreSalesOrderDetailExtendInfo extendInfo : extendInfoList) {
							// The first extension info matching the detail id wins.
							if (goodsSalesDetail.getId().equals(extendInfo.getSalesDetailId())) {
								goodsSalesDetail.setRecommendedGuideId(extendInfo.getExField5());
								goodsSalesDetail.setRecommendedGuideNo(extendInfo.getRecommendedGuideNo());
								goodsSalesDetail.setRecommendedGuideName(extendInfo.getRecommendedGuideName());
								goodsSalesDetail.setRecommendedGuideOfficeId(extendInfo.getExField6());
								break;
							}
						}
					}
				}
			}



			Map<String, List<GoodsSalesItemPojo>> mapPromotionGift = new HashMap<String, List<GoodsSalesItemPojo>>();
			String memberId = preSalesOrder.getMemberId();
            if(CollectionUtils.isNotEmpty(goodsSalesDetailList)){
                List<String> goodsIdList = goodsSalesDetailList.stream().map(p -> p.getGoodsId()).collect(Collectors.toList());
                // The shared goods map is replaced on each query and is read by the rule
                // evaluation below.
                goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
            }
			for (GoodsSalesDetail goodsSalesDetail : goodsSalesDetailList) {
				// 将备注信息置空
				goodsSalesDetail.setRemarks(null);
				goodsSalesDetail.setTmpRemarks(null);
				GoodsBottomCodeUtils.setBottomCodeByDetail(goodsSalesDetail);
				// Gifts are recomputed only for lines flagged "1" that have a promotion id. A
				// promotion that cannot be found skips the line.
				if ("1".equals(goodsSalesDetail.getIspromotion())
						&& !StringUtils.isNullOrEmpty(goodsSalesDetail.getInPromotionId())) {
					// 重新根据促销id去获取赠品信息
					GoodsPromotionDetail proDetail = GoodsSalesController.getPromotionDetail(goodsSalesDetail.getInPromotionId());
					if(null==proDetail) {
						continue;
					}
					if (!StringUtils.isNullOrEmpty(proDetail.getRulesId())) {
						// rulesId, number and promotionPrice are comma-separated lists read
						// position by position.
						String[] ruleIds = proDetail.getRulesId().split("\\,");
						String[] amount = proDetail.getNumber().split("\\,");
						String[] promotionPrice = proDetail.getPromotionPrice().split("\\,");
						// 获取该促销策略商品购买价格
						Map<String, String> rulePromotionPrices = GoodsSalesController.getGoodsPromotionPrice(ruleIds,
								promotionPrice);
						// 获取该促销策略购买数量
						GoodsSalesController.getGoodsAmount(ruleIds, amount);

						// 计算出的策略赠品
						List<GoodsSalesItemPojo> ruleGifts = new ArrayList<GoodsSalesItemPojo>();

						// 商品
						String json = JSON.toJSONString(goodsSalesDetail);
						// JSON round trip turns the sales detail into the item type the rule
						// evaluation expects.
						GoodsSalesItemPojo itemPojo = JSON.parseObject(json, GoodsSalesItemPojo.class);
						// 判断促销策略是否满足提示
						for (String ruleId : ruleIds) {
							// 根据规则获取赠品信息
							List<GoodsBase> ruleGiftsTemp = GoodsSalesController.getPromotionDetailGoods(ruleId);
							// 如果促销策略规则没有去查询保存的表达式计算
							if (CommonUtils.isEmptyForList(ruleGiftsTemp)) {
								// A rule with no configured gift goods is evaluated as an
								// expression. When it holds, the line's own goods is loaded as the
								// gift through a single placeholder.
								boolean flag = GoodsSalesController.excutePromotionRule(memberId,itemPojo , ruleId,goodsBaseMap);
								if (flag) {
									String sql = DataBaseHelper.getSql("query.goodsInfo.byIds");
									sql = sql.replace("{0}", "?");
									ruleGiftsTemp = DataBaseHelper.queryAll(conn, GoodsBase.class, sql,new Object[] { goodsSalesDetail.getGoodsId() });
								}
							}
							// 将计算的赠品信息设置
							if (!ruleGiftsTemp.isEmpty()) {
								for (GoodsBase goodsInfo : ruleGiftsTemp) {
									// Only gift goods equal to this line's goods are kept. The
									// gift quantity is the line's sales number.
									if (goodsInfo.getId().equals(goodsSalesDetail.getGoodsId())) {

										GoodsSalesItemPojo goodsItem = GoodsSalesController.setGiftItem(goodsInfo,
												goodsSalesDetail.getSalesNumber().intValue(), true);
										if (null != rulePromotionPrices.get(ruleId)) {
											Long price = SybUtil.stringToLong(rulePromotionPrices.get(ruleId));
											// 处理折扣情况
											boolean giftDisFlag = GoodsSalesController.getGiftDisFlag(proDetail.getFunctions());
											if (giftDisFlag) {
												// In discount mode the rule price is a rate where
												// 10000 means 100%. For example, 8500 on a sales
												// price of 2000 gives 0.85 × 2000 = 1700.
												// setScale(0) has no rounding mode, so a product
												// with a fractional part throws ArithmeticException,
												// which the outer catch turns into a failed query.
												BigDecimal disValue = new BigDecimal(price).divide(new BigDecimal(10000));
												BigDecimal dealPrice = disValue.multiply(new BigDecimal(goodsItem.getSalesPrice())).setScale(0);
												goodsItem.setDealPrice(dealPrice.longValue());
											} else {
												goodsItem.setDealPrice(price);
											}
											goodsItem.setTotalPrice(goodsItem.getDealPrice() * goodsItem.getSalesNumber());

										}
										ruleGifts.add(goodsItem);
									}
								}
							}
							// 如果该规则下已经查询过赠品，则跳出
							if (CommonUtils.isNotEmptyForList(ruleGifts)) {
								break;
							}
						}

						// 如果赠品信息不为空，设置入组合促销赠品缓存
						if(null!= ruleGifts && ruleGifts.size()>0) {
							// Gifts accumulate per promotion id, so several lines in the same
							// promotion append to one list.
							if(!mapPromotionGift.containsKey(goodsSalesDetail.getInPromotionId())) {
								mapPromotionGift.put(goodsSalesDetail.getInPromotionId(), ruleGifts);
							} else {
								List<GoodsSalesItemPojo> oriRuleGifts = new ArrayList<GoodsSalesItemPojo>();
								oriRuleGifts = mapPromotionGift.get(goodsSalesDetail.getInPromotionId());
								oriRuleGifts.addAll(ruleGifts);
								mapPromotionGift.put(goodsSalesDetail.getInPromotionId(), oriRuleGifts);
							}
						}
					} else {
						// Type "17" without rule ids takes its gifts from the promotion's
						// comma-separated goods list instead.
						if ("17".equals(proDetail.getPromotionType()) && !StringUtils.isNullOrEmpty(proDetail.getGoodsId())) {
							List<GoodsSalesItemPojo> ruleGifts = new ArrayList<GoodsSalesItemPojo>();
							String[] goods = proDetail.getGoodsId().split("\\,");
							proDetail.getNumber().split("\\,");
							String[] promotionPrices = proDetail.getPromotionPrice().split("\\,");
							// 获取该促销策略商品购买价格
							Map<String, String> goodsPromotionPrices = GoodsSalesController.getGoodsPromotionPrice(goods,
									promotionPrices);

							// Duplicate goods ids are removed so each id gets exactly one
							// placeholder in the query.
							Object[] distinctGoods = Arrays.stream(goods).distinct().toArray();
							// 获取赠品信息
							String sql = DataBaseHelper.getSql("query.goodsInfo.byIds");
							sql = sql.replace("{0}", placeholders(distinctGoods.length));
							List<GoodsBase> goodsInfoList = DataBaseHelper.queryAll(conn, GoodsBase.class, sql,
									distinctGoods);
							for (GoodsBase goodsInfo : goodsInfoList) {
								if (goodsInfo.getId().equals(goodsSalesDetail.getGoodsId())) {
									GoodsSalesItemPojo goodsItem = GoodsSalesController.setGiftItem(goodsInfo,
											goodsSalesDetail.getSalesNumber().intValue(), true);
									// Goods with no configured promotion price are given a deal
									// price of 0.
									Long promotionPrice = 0L;
									if (!StringUtils.isNullOrEmpty(goodsPromotionPrices.get(goodsInfo.getId()))) {
										promotionPrice = SybUtil
												.stringToLong(goodsPromotionPrices.get(goodsInfo.getId()));
									}
									goodsItem.setDealPrice(promotionPrice);
									goodsItem.setTotalPrice(goodsItem.getDealPrice() * goodsItem.getSalesNumber());
									ruleGifts.add(goodsItem);
								}
							}
							if (CommonUtils.isNotEmptyForList(ruleGifts)) {
								if (!mapPromotionGift.containsKey(goodsSalesDetail.getInPromotionId())) {
									mapPromotionGift.put(goodsSalesDetail.getInPromotionId(), ruleGifts);
								} else {
									List<GoodsSalesItemPojo> oriRuleGifts = new ArrayList<GoodsSalesItemPojo>();
									oriRuleGifts = mapPromotionGift.get(goodsSalesDetail.getInPromotionId());
									oriRuleGifts.addAll(ruleGifts);
									mapPromotionGift.put(goodsSalesDetail.getInPromotionId(), oriRuleGifts);
								}
							}
						}
					}
				}
			}
			// 查询促销赠送账户信息.
			List<GoodsSalesPromotionAcctBook> promotionAcctBookList
					= sendAcctBookByPrePromotion(mySqlConn, goodsPromotionRelationList);

			preSalesOrder.setPromotionAcctBookList(promotionAcctBookList);
			// 同类账户赠送进行合并展示
			if (CommonUtils.isNotEmptyForList(promotionAcctBookList)) {
				// Display list with one entry per account book id and summed gift amounts. For
				// example, two entries of book 5 with 100 and 50 show as one entry of 150. Entries
				// are new objects, so the raw list on the order keeps its amounts.
				List<GoodsSalesPromotionAcctBook> showPromotionAcctBookList = new ArrayList<>();
				for (GoodsSalesPromotionAcctBook acctBook : promotionAcctBookList) {
					// Set before merging so the first entry for book "1" carries entity type "ms"
					// into the display list.
					if ("1".equals(acctBook.getAcctBookId())) {
						acctBook.setEntityType("ms");
					}
					boolean hasAcctBook = false;
					if (CommonUtils.isNotEmptyForList(showPromotionAcctBookList)) {
						for (GoodsSalesPromotionAcctBook showAcctBook : showPromotionAcctBookList) {
							if (showAcctBook.getAcctBookId().equals(acctBook.getAcctBookId())) {
								showAcctBook.setGiftAmount(showAcctBook.getGiftAmount() + acctBook.getGiftAmount());
								hasAcctBook = true;
								break;
							}
						}
					}
					if (!hasAcctBook) {
						GoodsSalesPromotionAcctBook showAcctBook = new GoodsSalesPromotionAcctBook();
						showAcctBook.setGiftAmount(acctBook.getGiftAmount());
						showAcctBook.setName(acctBook.getName());
						showAcctBook.setEntityType(acctBook.getEntityType());
						showAcctBook.setAcctBookId(acctBook.getAcctBookId());
						showAcctBook.setAcctDefId(acctBook.getAcctDefId());
						showAcctBook.setMemberId(acctBook.getMemberId());
						showPromotionAcctBookList.add(showAcctBook);
					}
				}
				map.put("showPromotionAcctBookList", showPromotionAcctBookList);
			}

			map.put("mapPromotionGift", mapPromotionGift);
			// 商品明细其他信息
			map.put("salesGoodsDetailExtendListData", salesGoodsDetailExtendListData);
			map.put("goodssalesDetail", goodsSalesDetailList);
			// 卡券与商品关系
			if (!StringUtils.isNullOrEmpty(preSalesOrder.getGoodsTicketRelationList())) {
				Map<String, List<GoodsSalesItemPojo>> goodsTicketRelsMap = JSON
						.parseObject(preSalesOrder.getGoodsTicketRelationList(), Map.class);
				map.put("gTicketRelations", goodsTicketRelsMap);
			}
			// Cleared after parsing so the relation string is not serialised a second time inside
			// "goodssales".
			preSalesOrder.setGoodsTicketRelationList(null);
			// 商品预售单信息
			map.put("goodssales", preSalesOrder);
			Map<String, GoodsTicketClassify> tickClassMap = new HashMap<>();
			if (null != goodsPromotionRelationList && !goodsPromotionRelationList.isEmpty()) {
				// 添加提示信息
				for (GoodsPromotionRelationPojo rela : goodsPromotionRelationList) {
					// 促销信息
					if (!StringUtils.isNullOrEmpty(rela.getPromotionId())) {
						GoodsPromotionBase base = GoodsPromotionBaseService.getPromotionBase(conn,
								rela.getPromotionId());
						if (base != null) {
							// Flags an expired promotion when its end date has passed or its
							// status is not "checked".
							if (base.getEndDate().before(Global.getCurrentDateTime())
									|| !"checked".equals(base.getStatus())) {
								map.put("promotionExpired", true);
							}
							// 会员消费次数校验提示信息
							if (!StringUtils.isNullOrEmpty(base.getRuleId())) {
								String[] ruleIdList = base.getRuleId().split("\\,");
								for (String ruleId : ruleIdList) {
									// 从全局变量中取表达式
									String exprContent = Global.getExpRule(ruleId);
									if (null == exprContent) {
										Object column = DataBaseHelper.queryOneColumn(conn, "GetExprContent.query",
												new Object[] { ruleId });
										exprContent = GoodsPromotionBaseService.clobToString(column);
										if (!StringUtils.isNullOrEmpty(exprContent)) {
											Global.putExpRule(ruleId, exprContent);
										}
									}
									if (!StringUtils.isNullOrEmpty(exprContent)
											&& exprContent.contains("memberConsumeCnt")) {
										map.put("promotion_member_consume_cnt", true);
									}
									if (!StringUtils.isNullOrEmpty(exprContent)
											&& exprContent.contains("_BrandNewCust") && !StringUtils.isNullOrEmpty(memberId)) {
										try {
											// Reset the brand-new-customer context before
											// evaluating. The flag is set unless the result is
											// "PPXK". Failures are only logged.
											Global.putContex("BrandNewCust", null);
											Map<String, Object> InParamMap = new HashMap<>();
											// 判断是否品牌新客
											PromotionUtils.executeBrandNewCustFunD(InParamMap, base.getRuleId(), goodsSalesDetailList, memberId);
											if(!InParamMap.containsKey("_BrandNewCust") || !"PPXK".equals(InParamMap.get("_BrandNewCust"))){
												map.put("promotion_brand_new_cust", true);
											}
										} catch(Exception e) {
											LOG.error("判断品牌新客失败。", e);
										}
									}
								}
							}

							// 取会员与促销关系，判断是否已经达到限制条件
							int limitNum = base.getLimitNum();
							if (limitNum > 0 && null != preSalesOrder.getMemberId()) {
								List<GoodsSalesPromotion> list = GoodsSalesController
										.querySalesPromotionList(preSalesOrder.getMemberId(), base.getId(), preSalesOrder.getId());
								if (null != list && !list.isEmpty()) {
									// 去重
									Map<String, String> mapNum = new HashMap<>();
									for (GoodsSalesPromotion item : list) {
										mapNum.put(item.getSalesId(), item.getPromotionId());
									}
									if (mapNum.size() >= limitNum) {
										map.put("promotion_member_consume_cnt_num", true);
									}
								}
							}
						}
					}

					// 计数信息
					if ("S".equals(rela.getIsSettle()) && 0 != rela.getSendNum()) {
						try {
							GoodsTicketRel tcketRel = new GoodsTicketRel();
							tcketRel.setPromotionId(rela.getPromotionId());
							tcketRel.setTicketType("S");
							if (null == mySqlConn) {
								mySqlConn = DataBaseHelper.getMysqlConn();
							}
							// 判断奖品的计数数量
							List<GoodsTicketRel> tcketRelInfos = GoodsTicketService.queryTicketRel(mySqlConn, tcketRel);
							if (null != tcketRelInfos && !tcketRelInfos.isEmpty()) {
								int dbNum = 1;
								int ticketNum = 0;
								// 卡券数量
								for (GoodsTicketRel rel : tcketRelInfos) {
									if ("P".equals(rel.getPackageOrTicket())) {
										List<GoodsTicketRel> ticketList = GoodsTicketService.queryPackageTicketRDetailCache(mySqlConn, rel.getTicketClassId());
										// A package counts as the sum of its ticket numbers times
										// the relation number. For example, a package of 2 + 1
										// tickets with relation number 2 adds 6.
										int packageTicketNum = ticketList.stream().mapToInt(GoodsTicketRel::getNumber).sum();
										ticketNum += packageTicketNum * rel.getNumber();
									} else {
										ticketNum += rel.getNumber();
									}
								}
								// 计数次数
								dbNum = rela.getSendNum() / ticketNum;
								if (dbNum < 1) {
									dbNum = 1;
								}
								rela.setDbSendNum(dbNum);

								// 计算商品订单优惠券(循环处理)
								for (GoodsTicketRel rel : tcketRelInfos) {
									if (null != rel.getTicketClassId()) { // 卡劵
										if ("P".equals(rel.getPackageOrTicket())) {
											GoodsTicketPackage goodsTicketPackage = GoodsTicketService.queryTicketPackageInfoByIdCache(
													mySqlConn, rel.getTicketClassId());
											if (null != goodsTicketPackage && "1".equals(goodsTicketPackage.getStatus())) {
												// 卡卷校验是否有效
												boolean allEffFlg = true;

												List<GoodsTicketClassify> ticketClassifyList = new ArrayList<>();

												// 查询计算包下券
												List<GoodsTicketRel> ticketList
														= GoodsTicketService.queryPackageTicketRDetailCache(mySqlConn, rel.getTicketClassId());
												for (GoodsTicketRel ticketItem : ticketList) {
													GoodsTicketClassify ticketClassInfo
															= GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, ticketItem.getTicketClassId());
													// One unchecked or expired ticket invalidates the
													// whole package. Its collected tickets are discarded
													// and "promotionTicketPackageCouponExpired" is set
													// instead.
													if (!"checked".equals(ticketClassInfo.getStatus())) {
														allEffFlg = false;
														break;
													}
													// 判断卡劵有效期
													if (!"aftershopping".equals(ticketClassInfo.getEffMode())
															&& null != ticketItem.getEndTime()
															&& ticketItem.getEndTime().before(Global.getCurrentDateTime())) {
														allEffFlg = false;
														break;
													}
													// 发放数量
													ticketClassInfo.setSendedNum(ticketItem.getNumber() * rel.getNumber() * dbNum);
													// 判断卡劵金额模式
													if ("1".equals(ticketClassInfo.getMoneyMode())) {
														if (null != rela.getDealPrice()) {
															ticketClassInfo.setMoney(rela.getDealPrice().toString());
														}
														if (null != rela.getOriMoney()) {
															ticketClassInfo.setOriMoney(rela.getOriMoney().toString());
														}
													}
													ticketClassifyList.add(ticketClassInfo);
												}
												// 如果券包下的每一个促销券都有效则将优惠券信息放入促销券状态列表里
												if (allEffFlg) {
													long exitTicketNum = 0;
													for (GoodsTicketClassify ticketClassInfo : ticketClassifyList) {
														// 同类卡券类型判断
														String classId = CommonUtils.getClassId(ticketClassInfo);
														if (tickClassMap.get(ticketClassInfo.getId()) != null) {
															GoodsTicketClassify classInfo = tickClassMap.get(ticketClassInfo.getId());
															exitTicketNum = classInfo.getSendedNum();
															Long sumTicketNum = exitTicketNum + ticketClassInfo.getSendedNum();
															classInfo.setSendedNum(sumTicketNum.intValue());
															tickClassMap.put(classId, classInfo);
														} else {
															tickClassMap.put(classId, ticketClassInfo);
														}
													}
												} else {
													map.put("promotionTicketPackageCouponExpired", true);
												}
											} else {
												map.put("promotionTicketPackageExpired", true);
											}
										} else {
											long exitTicketNum = 0;
											// 同类卡券类型判断
											if (tickClassMap.get(rel.getTicketClassId()) != null) {
												GoodsTicketClassify classInfo = tickClassMap.get(rel.getTicketClassId());
												exitTicketNum = classInfo.getSendedNum();
												Long sumTicketNum = exitTicketNum + dbNum * rel.getNumber();
												classInfo.setSendedNum(sumTicketNum.intValue());
												tickClassMap.put(rel.getTicketClassId(), classInfo);
											} else {
												GoodsTicketClassify ticketClassInfo = GoodsTicketService
														.queryTicketClassInfoByIdCache(mySqlConn, rel.getTicketClassId());
												// An unchecked single ticket class is skipped
												// silently, with no expiry flag, unlike packages.
												if (!"checked".equals(ticketClassInfo.getStatus())) {
													continue;
												}
												ticketClassInfo.setSendedNum(dbNum * rel.getNumber());

												// 判断卡劵金额模式，当为1时，将金额设置进入
												if ("1".equals(ticketClassInfo.getMoneyMode())) {
													if (null != rela.getDealPrice()) {
														ticketClassInfo.setMoney(rela.getDealPrice().toString());
													}
													if (null != rela.getOriMoney()) {
														ticketClassInfo.setOriMoney(rela.getOriMoney().toString());
													}
												}

												String classId = CommonUtils.getClassId(ticketClassInfo);
												if (tickClassMap.get(classId) != null) {
													GoodsTicketClassify classInfo = tickClassMap.get(ticketClassInfo.getId());
													exitTicketNum = classInfo.getSendedNum();
													Long sumTicketNum = exitTicketNum + ticketClassInfo.getSendedNum();
													classInfo.setSendedNum(sumTicketNum.intValue());
													tickClassMap.put(classId, classInfo);
												} else {
													tickClassMap.put(classId, ticketClassInfo);
												}
											}
										}
									}
								}
							}
						} catch (SQLException e) {
							LOG.error("处理发券信息失败！", e);
						}
					}
				}
			}

			//获取促销关联信息，判断使用次数是否达到实际提示
			if(CommonUtils.isNotEmptyForList(goodsPromotionRelationList)){
				List<String> collect = goodsPromotionRelationList.stream().map(GoodsPromotionRelationPojo::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
				try{
					GoodsSalesController.checkedPromUseLimit(collect, preSalesOrder.getId());
					//查询展示类促销信息
					List<PromotionSelectPojo> promotionShowList = GoodsSalesController.selectPreGoodsSalesPromotion(conn,collect);
					if(CommonUtils.isNotEmptyForList(promotionShowList)){
						map.put("promotionshowList", promotionShowList);
					}
				}catch (RuntimeException  e){
					LOG.error("商品预售出单失败：{}",e.getMessage());
					map.put("checkUsePromLimit", true);
				}
			}
			List<GoodsPromotionRelationPojo> gpRelations = new ArrayList<>();
			if (CommonUtils.isNotEmptyForList(goodsPromotionRelationList)) {
				// Deep copy taken after dbSendNum was set, so later changes to the relation list,
				// such as by filterPacketTicket, do not reach "gpRelations".
				gpRelations = (List<GoodsPromotionRelationPojo>) PosUtils.deepClone(goodsPromotionRelationList);
			}
			// 促销关联信息
			map.put("gpRelations", gpRelations);


			// 促销券状态列表
			if (!tickClassMap.isEmpty()) {
				map.put("tickClassMap", tickClassMap);
			}

			// 券使用次数验证
			if (!StringUtils.isNullOrEmpty(preSalesOrder.getMemberId())) {
				// 查询卡券类型信息
				List<Object> ticketIdList = new ArrayList<>();
				for (GoodsSalesDetail salesDetailItem : goodsSalesDetailList) {
					if (!StringUtils.isNullOrEmpty(salesDetailItem.getTicketId())) {
						ticketIdList.add(salesDetailItem.getTicketId());
					}
				}
				if (!ticketIdList.isEmpty()) {
					String ticketIds = "(" + placeholders(ticketIdList.size()) + ")";
					String sql = DataBaseHelper.getSql("GoodsTicketClass.ticketId.queryList");
					sql = sql.replace("{0}", ticketIds);
					if (null == mySqlConn) {
						mySqlConn = DataBaseHelper.getMysqlConn();
					}
					List<GoodsTicketClassify> goodsTicketClassUses = DataBaseHelper.queryAll(mySqlConn,
							GoodsTicketClassify.class, sql, ticketIdList.toArray());
					if (goodsTicketClassUses != null && !goodsTicketClassUses.isEmpty()) {
						// -1 marks "not yet queried". The member's sale count is fetched at most
						// once, and only when some ticket has a positive shop-number limit.
						long shoppingTimes = -1;
						for (GoodsTicketClassify ticketClassify : goodsTicketClassUses) {
							if (ticketClassify.getAstrictShopNum() <= 0) {
								continue;
							}
							// 查询会员消费次数
							if (shoppingTimes == -1) {
								shoppingTimes = (long) DataBaseHelper.queryOneColumn(mySqlConn,
										"goodsSalesNum.member.query", new Object[] { preSalesOrder.getMemberId() });
							}
							// 会员消费次数加当前次数不等于卡券限制的消费次数时提示不满足
							if (shoppingTimes >= 0 && shoppingTimes + 1 != ticketClassify.getAstrictShopNum()) {
								map.put("ticketCheckedNot", true);
								break;
							}
						}
					}
				}
			}
			
			filterPacketTicket(goodsPromotionRelationList, map);
			
			// Clear the member info kept in the global context before returning.
			Global.putContex("MEMBERINFO", null);

			return JSON.toJSONString(JsonResultFactory.success("查询商品预售详情成功", map));
		} catch (Exception e) {
			LOG.error("查询商品预售详情失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("查询商品预售详情失败"));
		} finally {
			// Both connections are closed on every path, including early returns.
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}

	}

	/**
	 * For example, a count of 3 gives "?,?,?", and a count of 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}
}
