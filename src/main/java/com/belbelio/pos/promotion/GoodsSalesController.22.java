package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 商品销售商品组合,优惠价格接口服务
 *
 */
public class GoodsSalesController {
	private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);

	public static List<GoodsSalesItemPojo> curSalesList = null;

	public static String memberId = null;

	/**
	 * 获取商品零售购买优惠价[手动+自动]
	 * 
	 * @param goodsItemJStr 商品条目
	 * @param memberId      会员id
	 * @param superMemberId 推荐会员
	 * @param shopId        商品销售门店id
	 * @return
	 */
	public static String autoGetPromotionPrice(String goodsItemJStr, String memberId, String superMemberId,
			String shopId, String preSalesActivity, String preSalesId) {
		// Any exception below is logged and returned as a generic error result, so callers always
		// receive JSON.
		try {
			if (null == goodsItemJStr) {
				return JSON.toJSONString(JsonResultFactory.error("商品信息为空"));
			}
			if (null == shopId) {
				return JSON.toJSONString(JsonResultFactory.error("门店id为空"));
			}
			GoodsSalesItemPojo goodsItem = JSON.parseObject(goodsItemJStr, GoodsSalesItemPojo.class);
			if (null == goodsItem) {
				return JSON.toJSONString(JsonResultFactory.error("商品信息错误"));
			}
			// An item without an index id gets a fresh one, so every returned item carries an id.
			if (StringUtils.isNullOrEmpty(goodsItem.getIndexId())){
				goodsItem.setIndexId(SnowIdUtils.uniqueLong());
			}
			MsMemberDef msMemberDef = null;
			if (!StringUtils.isNullOrEmpty(memberId)) {
				msMemberDef = MsMemberUtils.getMemberByIdWithCache(memberId);
			}
			// These flags are cleared first so that an item priced again does not keep the state
			// of an earlier promotion when no discount applies now.
			goodsItem.setAutoDiscount(false);
			goodsItem.setPromotionShare("0");
			goodsItem.setAutoDisPromId(null);
			goodsItem.setSpFlag(false);
			Long discountPrice = GoodsPromotionBaseService.getPromotionPrice(goodsItem, msMemberDef, superMemberId,
					shopId, preSalesActivity, preSalesId);

			Long specialSalesPrice = null;
			// A failed special price lookup is only logged, so the ordinary promotion price still
			// applies.
			try {
				specialSalesPrice = GoodsPromotionBaseService.getSpecailInPriceSalse(goodsItem.getGoodsId(),
						goodsItem.getSalesNumber(), memberId, shopId);
			} catch (Exception e) {
				LOG.error("获取特进价失败！", e);
			}
			if (null != specialSalesPrice) {
				if (null != discountPrice) {//比较那种优惠价格更好
					// When both prices exist, the lower one wins.
					discountPrice = specialSalesPrice < discountPrice ? specialSalesPrice : discountPrice;
				} else {
					discountPrice = specialSalesPrice;
				}
			}

			// Package items take the promotion price even when it is higher than the current deal
			// price. Other items take it only when it does not raise the price.
			if(null != discountPrice && !StringUtils.isNullOrEmpty(goodsItem.getGoodsPackageId())) {
				goodsItem.setDealPrice(discountPrice);
				// This runs after setDealPrice, so oriDealPrice records the discounted price
				// rather than the incoming one.
				goodsItem.setOriDealPrice(goodsItem.getDealPrice());
				goodsItem.setPromotionShare("1");
				goodsItem.setInPromotion(true);
				goodsItem.setAutoPackageDis(true);
			}else if (null != discountPrice && discountPrice <= goodsItem.getDealPrice()) {
				goodsItem.setDealPrice(discountPrice);
				goodsItem.setOriDealPrice(goodsItem.getDealPrice());
				goodsItem.setAutoDiscount(true);
				goodsItem.setMemberId(memberId);
				goodsItem.setPromotionShare("1");
				if (goodsItem.getDealPrice() == specialSalesPrice) {
					goodsItem.setSpFlag(true);
				}
			}

			Map<String, Object> map = new HashMap<>();
			map.put("autoDiscountGoods", goodsItem);
			return JSON.toJSONString(JsonResultFactory.success("获取促销优惠价成功", map));
		} catch (Exception e) {
			LOG.error("获取促销优惠价失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("获取促销优惠价失败"));
		}
	}

	/**
	 * 查询当前门店 促销(手动和自动) 
	 * 
	 * @param shopId 门店查询优惠信息
	 * @return
	 */
	public static String findAllPromotionList(String shopId) {

		try {
			List<GoodsPromotionBase> allpromotionList = new ArrayList<>();
			List<GoodsPromotionBase> tempList = GoodsPromotionBaseService.findList(shopId, null);

			if (null != tempList && !tempList.isEmpty()) {
				for (GoodsPromotionBase item : tempList) {
					// departIds is a comma-separated shop list. Promotions that do not list this
					// shop are dropped.
					if (!containsCharFlag(item.getDepartIds(), ",", shopId)) {
						continue;
					}
					item.setRepeatJoinFlag(getRepeatJoinFlag(item.getFunctions()));
					item.setNormalPriceFlag(getNormalPriceFlag(item.getFunctions()));
					// "D" among the functions marks discount prices as rates to be applied to the
					// sales price when a goods discount price is computed.
					if (containsCharFlag(item.getFunctions(), ",", "D")) {
						item.setGoodsDisPriceFlag("D");
					}
					allpromotionList.add(item);
				}
			}

			Map<String, Object> map = new HashMap<>();
			map.put("AllpromotionList", allpromotionList);

			return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
		} catch (Exception e) {
			LOG.error("促销查询失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("促销查询失败"));
		}
	}

	/**
	 * 根据多个商品查询其参与的商品促销优惠(手动和自动)
	 * 
	 * @param allpromotionListJStr 所有促销信息
	 * @param queryCond 商品搜索条件
	 * @return
	 */
	public static String checkPromotionsByGoods(String allpromotionListJStr, String queryCond) {
		try {
			List<GoodsPromotionBase> allpromotionList = JSON.parseArray(allpromotionListJStr,
					GoodsPromotionBase.class);
			if (null != allpromotionList && !allpromotionList.isEmpty()) {
				if (null != queryCond && !"".equals(queryCond)) {

					// 查询商品信息
					StringBuffer msg = new StringBuffer("");
					List<GoodsSalesDetail> goods = GoodsBaseUtils.queryGoodsListByCondition(queryCond, msg, true);
					if (null != goods && !goods.isEmpty()) {

						List<GoodsPromotionBase> promotionCheckList = new ArrayList<>();
						Set<String> goodsCheckSet = new HashSet<>();
						for (GoodsSalesDetail item : goods) {
							// The limit is checked only before each goods, so promotions matched
							// by the current goods are all added first.
							if (promotionCheckList.size() > 50) {// 商品参与的促销信息不能超过50个
								break;
							}
							if (!allpromotionList.isEmpty()) {
								for (GoodsPromotionBase proItem : allpromotionList) {

									// 1.查询特定商品/满赠/满减/捆绑的促销信息
									if (("10".equals(proItem.getPromotionType())
											|| "25".equals(proItem.getPromotionType()))) {
										if (null != proItem.getGoodsId()) {
											if (PromotionUtils.isContains(proItem.getGoodsId(), item.getGoodsId())) {
												goodsCheckSet.add(item.getGoodsId());
												// The same promotion can match several goods, so
												// entries are kept unique by code.
												if (notInPromotionCheckList(promotionCheckList, proItem.getCode())) {
													promotionCheckList.add(proItem);
												}
											}
										}
										// 2.查询消费满赠/满减/捆绑商品的促销信息
									} else if ( 	"11".equals(proItem.getPromotionType()) 
											||	"12".equals(proItem.getPromotionType()) 
                                            ||	"13".equals(proItem.getPromotionType())
											||	"14".equals(proItem.getPromotionType())
                                            ||	"15".equals(proItem.getPromotionType())
											||	"16".equals(proItem.getPromotionType())
                                            ||	"17".equals(proItem.getPromotionType())) {
										if (null != proItem.getRuleId()) {// 存在条件

											// 3.查询规则满赠/满减/捆绑信息
											String[] ruleIds = proItem.getRuleId().split("\\,");
											GoodsSalesItemPojo goodsItem = setGoodsItem(item);
											Map<String, GoodsBase> goodsBaseMapParam = GoodsBaseUtils
													.getGoodsBaseInfoMapByGoodsIdList(Arrays.asList(goodsItem.getGoodsId()));
											for (String ruleId : ruleIds) {
												if (GoodsSalesController.checkInRules(memberId, goodsItem, ruleId,
														goodsBaseMapParam)) {
													goodsCheckSet.add(item.getGoodsId());
													// 避免重复存入
													if (notInPromotionCheckList(promotionCheckList, proItem.getCode())) {
														promotionCheckList.add(proItem);
													}
													// One matching rule is enough to include the
													// promotion, so the remaining rules are skipped.
													break;
												}
											}

										} else {
											if (null != proItem.getGoodsId()) {
												if (PromotionUtils.isContains(proItem.getGoodsId(), item.getGoodsId())) {
													goodsCheckSet.add(item.getGoodsId());
													if (notInPromotionCheckList(promotionCheckList, proItem.getCode())) {
														promotionCheckList.add(proItem);
													}
												}
											}
										}

										// 5 消费售后[购买特定商品赠送特定商品]活动
									} else if ("18".equals(proItem.getPromotionType())) {
										if (null != proItem.getRuleId()) {// 存在条件
											// The list is replaced with this single goods, so
											// executeFun evaluates the rule functions against this
											// item alone.
											curSalesList = new ArrayList<>();
											GoodsSalesItemPojo goodsItem = setGoodsItem(item);
											curSalesList.add(goodsItem);
											String[] ruleIds = proItem.getRuleId().split("\\,");
											for (String ruleId : ruleIds) {
												boolean flag = false;
												Map<String, String> funMap = GoodsPromotionBaseService.GetFunction(ruleId);
												if (null != funMap && funMap.size() > 0) {
													for (String key : funMap.keySet()) {
														BigDecimal result = PromotionUtils.executeFun(curSalesList, key);
														if (null != result && BigDecimal.ZERO != result) {
															goodsCheckSet.add(item.getGoodsId());
															//避免重复存入
															if (notInPromotionCheckList(promotionCheckList, proItem.getCode())) {
																promotionCheckList.add(proItem);
																flag = true;
																break;
															}
														}
													}
												}
												// Stop checking further rules once this promotion
												// has been added.
												if (flag) {
													break;
												}
											}
										}
									}

								}
							}

						}

						if (null != promotionCheckList && !promotionCheckList.isEmpty()) {
							Map<String, Object> map = new HashMap<>();
							map.put("promotionListCheckByGoods", promotionCheckList);
							if (null != goodsCheckSet && !goodsCheckSet.isEmpty()) {
								
								List<GoodsSalesDetail> goodsCheckList = new ArrayList<>();
								// The result keeps the order of the query results and holds each
								// matched goods once.
								for (GoodsSalesDetail item : goods) {
									Iterator<String> it = goodsCheckSet.iterator();
									while (it.hasNext()) {
										String goodsId = it.next();
										if (!StringUtils.isNullOrEmpty(goodsId)) {
											if (goodsId.equals(item.getGoodsId())) {
												goodsCheckList.add(item);
												break;
											}
										}
									}
								}
								map.put("goods", goodsCheckList);
								// A per-goods discount price is filled in only when exactly one
								// goods matched, since the field holds a single price per
								// promotion.
								if(goodsCheckList != null && goodsCheckList.size() == 1 && !StringUtils.isNullOrEmpty(goodsCheckList.get(0).getGoodsId())) {
									//[10-特定商品]或者特定商品的捆绑通用[25-可拆分捆绑]的情况下，返回限时优惠的商品价格
									for (GoodsPromotionBase goodsPromoBase : promotionCheckList) {
										if(("10".equals(goodsPromoBase.getPromotionType()) || "25".equals(goodsPromoBase.getPromotionType()))
												&& !StringUtils.isNullOrEmpty(goodsPromoBase.getDiscountPrice())) {
											String[] discountPriceArray = goodsPromoBase.getDiscountPrice().split(",");
											if(discountPriceArray != null && discountPriceArray.length > 0) {
												if(StringUtils.isNullOrEmpty(goodsPromoBase.getGoodsId())) {
													continue;
												}
												String[] goodsIdArray = goodsPromoBase.getGoodsId().split(",");
												if(goodsIdArray != null && goodsIdArray.length > 0) {
													for (int i = 0; i < goodsIdArray.length; i++) {
														if(goodsCheckList.get(0).getGoodsId().equals(goodsIdArray[i])) {
															// Discount prices are positional: the i-th goods id
															// uses the i-th price. A goods listed past the end
															// of the price list gets no goods discount price.
															if (i < discountPriceArray.length) {
																if ("D".equals(goodsPromoBase.getGoodsDisPriceFlag())) {
																	// With flag "D" the stored entry is a rate scaled by
																	// Global.getMoneyScale(), not a price. For example,
																	// with a scale of 100, entry 85 and sales price 2000
																	// give 85 * 2000 / 100 = 1700. Long division drops
																	// any remainder. A non-numeric entry throws, and the
																	// outer catch turns the whole call into an error.
																	goodsPromoBase.setGoodsDisPrice(String.valueOf((Long.parseLong(discountPriceArray[i]) * goodsCheckList.get(0).getSalesPrice())/ Global.getMoneyScale()));
																} else {
																	goodsPromoBase.setGoodsDisPrice(discountPriceArray[i]);
																}
															}
															break;
														}
													}
												}
											}
										}
									}
								}
								
							}

							
							
							return JSON.toJSONString(JsonResultFactory.success("获取商品促销信息成功", map));
						} else {
							return JSON.toJSONString(JsonResultFactory.error("该商品没有参与促销"));
						}

					} else {
						return JSON.toJSONString(JsonResultFactory.error("商品信息不存在", msg.toString()));
					}
				} else {
					// With no query condition, every promotion is returned unfiltered.
					Map<String, Object> map = new HashMap<>();
					map.put("promotionListCheckByGoods", allpromotionList);
					return JSON.toJSONString(JsonResultFactory.success("获取所有促销信息成功", map));
				}
			} else {
				return JSON.toJSONString(JsonResultFactory.error("促销不存在"));
			}
		} catch (Exception e) {
			LOG.error("商品促销查询失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("商品促销查询失败"));
		}

	}


	/**
	 * Copies the price, quantity, brand, kind and prm fields that the rule checks read. Other
	 * fields of the detail are not carried over.
	 */
	public static GoodsSalesItemPojo setGoodsItem(GoodsSalesDetail item) {
		GoodsSalesItemPojo goodsItem = new GoodsSalesItemPojo();
		goodsItem.setGoodsId(item.getGoodsId());
		goodsItem.setSalesPrice(item.getSalesPrice());
		goodsItem.setDealPrice(item.getDealPrice());
		// The sales number must print as a plain integer, otherwise Integer.valueOf throws.
		goodsItem.setSalesNumber(Integer.valueOf(item.getSalesNumber().toString()));
		goodsItem.setBrandCode(item.getBrandCode());
		goodsItem.setKindCode(item.getKindCode());
		goodsItem.setMainWay(item.getMainWay());
		goodsItem.setGoodsName(item.getGoodsName());
		goodsItem.setGoodsCode(item.getGoodsCode());
		goodsItem.setBrandId(item.getBrandId());
		goodsItem.setKindId(item.getKindId());
		goodsItem.setSecurityCodeFlag(item.getSecurityCodeFlag());
		goodsItem.setUseSrmFlag(item.getUseSrmFlag());
		goodsItem.setStyle(item.getStyle());
		goodsItem.setPrmDisType(item.getPrmDisType());
		goodsItem.setPrmGoodsBarcode(item.getPrmGoodsBarcode());
		goodsItem.setPrmGoodsCode(item.getPrmGoodsCode());
		goodsItem.setPrmGoodsKindCode(item.getPrmGoodsKindCode());
		goodsItem.setPrmGoodsBrandCode(item.getPrmGoodsBrandCode());
		return goodsItem;
	}
	/**判断该促销编码是否尚未存在于已选促销列表中
	 * 
	 * @param promotionCheckList
	 * @param code
	 * @return
	 */
	private static boolean notInPromotionCheckList(List<GoodsPromotionBase> promotionCheckList, String code) {
		boolean flag = true;
		if (promotionCheckList.isEmpty()) {
			return flag;
		}
		
		for (GoodsPromotionBase item : promotionCheckList) {
			if (code.equals(item.getCode())) {
				flag = false;
				break;
			}
		}
		return flag;
	}

}
