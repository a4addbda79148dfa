package com.belbelio.pos.promotion;

import com.belbelio.common.config.Global;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.h2.util.StringUtils;

/**
 * 促销信息控制器
 *
 */
public class GoodsSalesController {

	// 当前会员ID
	public static String memberId = null;

	/**
	 * 最低价商品处理（送、折扣或免单）
	 * 
	 * @param convertMap 原行号与拆分后行号的对应关系
	 * @return convertMap
	 * @throws Exception
	 */
	private static Map<String, String> dealLowPrice(List<GoodsPromotionRelationPojo> goodsPromotionList,
			List<GoodsSalesItemPojo> goodsSalesTempList, PromotionSelectPojo promotion,
			List<GoodsSalesItemPojo> goodsPromtionSales, Map<String, String> convertMap) throws Exception {
		List<GoodsSalesItemPojo> goodsSalesList = (List<GoodsSalesItemPojo>) PosUtils.deepClone(goodsSalesTempList);
		Integer sendNum = null;// 赠送数量
		if (!StringUtils.isNullOrEmpty(promotion.getDetailNumber())) {
			int sendNumTemp = Integer.valueOf(promotion.getDetailNumber());
			// A detail number of 1 or less counts as no send quantity, so one unit is promoted by
			// default. A non-numeric value throws NumberFormatException.
			sendNum = sendNumTemp > 1 ? sendNumTemp : null;
		}
		// 处理单品
		if (null != promotion.getGoodsId()) {
			List<GoodsSalesItemPojo> goodsList = new ArrayList<GoodsSalesItemPojo>();
			for (GoodsSalesItemPojo salseItem : goodsSalesList) {
				// 过滤组商品
				if (filterPakcagePromotion(salseItem, promotion.getPromotionType())) {
					continue;
				}
				if (PromotionUtils.isContains(promotion.getGoodsId(), salseItem.getGoodsId())) {
					boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
					if (!gpRelaFlag) {
						continue;
					}
					goodsList.add(salseItem);
				}
			}
			if (goodsList.isEmpty()) {
				return convertMap;
			}
			// A single matched row of one unit is left as it is and the map is returned unchanged.
			if (1 == goodsList.size()) {
				GoodsSalesItemPojo goodsSales = goodsList.get(0);
				if (goodsSales.getSalesNumber() == 1) {
					return convertMap;
				}
			}

			// tempNum ends as the smallest sales number among the matched rows.
			int tempNum = goodsList.get(0).getSalesNumber();
			for (GoodsSalesItemPojo salseItem : goodsList) {
				if (tempNum >= salseItem.getSalesNumber()) {
					tempNum = salseItem.getSalesNumber();
				}
			}

			// Ascending deal price, so index 0 is the cheapest row, and that row receives the
			// gift, discount or free price.
			Collections.sort(goodsList, new Comparator<GoodsSalesItemPojo>() {
				@Override
				public int compare(GoodsSalesItemPojo p1, GoodsSalesItemPojo p2) {
					return p1.getDealPrice().compareTo(p2.getDealPrice()); // 从小到大排序
				}
			});

			GoodsSalesItemPojo lowPrice = goodsList.get(0);
			String oldIndexId = lowPrice.getIndexId();
			GoodsSalesItemPojo splitItem = null;
			int num = 1;
			if (null != sendNum) {
				num = sendNum;
			}
			// With one row, num units (1, or sendNum) stay on lowPrice and the rest go to a split
			// row. For example, 5 units with sendNum 2 leave a split row of 3. With several rows,
			// the cheapest keeps tempNum units, the smallest quantity among the matched rows.
			if (1 == goodsList.size() && lowPrice.getSalesNumber() > 1) {
				splitItem = setSplitItem(lowPrice);
				splitItem.setSalesNumber(lowPrice.getSalesNumber() - num);
				splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber()); // 分单价格
																								// 分单数量
				if (null != splitItem) {
					goodsPromtionSales.add(splitItem);
				}
				lowPrice.setSalesNumber(num);
			} else {
				if (lowPrice.getSalesNumber() - tempNum > 0) {
					splitItem = setSplitItem(lowPrice);
					splitItem.setSalesNumber(lowPrice.getSalesNumber() - tempNum);
					splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber()); // 分单价格
																									// 分单数量
					if (null != splitItem) {
						goodsPromtionSales.add(splitItem);
					}
					lowPrice.setSalesNumber(tempNum);
				}
			}
			// 送
			if ("1".equals(promotion.getSendType())) {
				setSendMoney(goodsPromtionSales, lowPrice, promotion);
				if (null != goodsPromotionList) {
					GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
							lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
					goodsPromotion.setDealPrice(lowPrice.getDealPrice());
					goodsPromotion.setIndexId(lowPrice.getIndexId());
					goodsPromotionList.add(goodsPromotion);
				}
			} else if (null != promotion.getDiscount() && promotion.getDiscount() < 1
					&& promotion.getDiscount().floatValue() != 0) {
				// 折扣
				setDistcount(goodsPromtionSales, lowPrice, promotion);
				if (null != goodsPromotionList) {
					GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
							lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
					goodsPromotion.setDealPrice(lowPrice.getDealPrice());
					goodsPromotion.setIndexId(lowPrice.getIndexId());
					goodsPromotionList.add(goodsPromotion);
				}
			} else {
				// 设置锁定促销
				lowPrice.setIspromotion("1");
				lowPrice.setRecoveryFlag(true);
				lowPrice.setPromotionShare("1");
				lowPrice.setDealPrice(0L);
				lowPrice.setTotalPrice(0L);
				lowPrice.setNormalPrice(false);
				lowPrice.setProNormalPriceFlag(false);
				lowPrice.setInPromotion(false);
				lowPrice.setPromotionScope(null);
				lowPrice.setAutoDiscount(false);
				lowPrice.setAutoDisPromId(null);
				lowPrice.setDisFlag(null);
				lowPrice.setDisValue(null);
				lowPrice.setManualDiscount(null);
				setGoodsItems(goodsPromtionSales, lowPrice);
				// In this path only the free branch records the split. The send and discount
				// branches above leave convertMap unchanged.
				if (null != splitItem) {
					// An entry is added only when the split row's index id differs from the
					// original one.
					if (!oldIndexId.equals(splitItem.getIndexId())) {
						convertMap.put(oldIndexId, splitItem.getIndexId());
					}
				}
				if (null != goodsPromotionList) {
					GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
							lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
					goodsPromotion.setDealPrice(lowPrice.getDealPrice());
					goodsPromotion.setIndexId(lowPrice.getIndexId());
					goodsPromotionList.add(goodsPromotion);
				}
			}

		} else if (null != promotion.getRuleId()) {
			Map<String, List<GoodsSalesItemPojo>> ruleMap = new HashMap<String, List<GoodsSalesItemPojo>>();
			// ruleId and number are parallel comma lists. With one rule, amount[0] is its required
			// number.
			String[] ruleIds = promotion.getRuleId().split("\\,");
			String[] amount = promotion.getNumber().split("\\,");
			List<GoodsSalesItemPojo> goodsList = new ArrayList<GoodsSalesItemPojo>();
			for (String id : ruleIds) {
				List<GoodsSalesItemPojo> rGoodsList = new ArrayList<GoodsSalesItemPojo>();
				for (GoodsSalesItemPojo salseItem : goodsSalesList) {
					// 过滤组商品
					if (filterPakcagePromotion(salseItem, promotion.getPromotionType())) {
						continue;
					}
					// An item that matches several rules is added to goodsList once per rule, so
					// it can appear more than once below.
					if (excutePromotionRule(memberId, salseItem, id, new HashMap<String, GoodsBase>())) {
						boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
						if (!gpRelaFlag) {
							continue;
						}
						rGoodsList.add(salseItem);
						goodsList.add(salseItem);
					}
				}
				ruleMap.put(id, rGoodsList);
			}

			Collections.sort(goodsList, new Comparator<GoodsSalesItemPojo>() {
				@Override
				public int compare(GoodsSalesItemPojo p1, GoodsSalesItemPojo p2) {
					return p1.getDealPrice().compareTo(p2.getDealPrice()); // 从小到大排序
				}
			});
			if (1 == goodsList.size()) {
				GoodsSalesItemPojo goodsSales = goodsList.get(0);
				if (goodsSales.getSalesNumber() == 1) {
					return convertMap;
				}
			}
			if (ruleIds.length == 1) {
				int tempNum = 0;
				int num = Integer.valueOf(amount[0]);
				for (GoodsSalesItemPojo salseItem : goodsList) {
					tempNum += salseItem.getSalesNumber();
				}
				// dNum is the number of units to promote: how many whole groups of num the matched
				// quantity makes, never below 1, times sendNum when set. For example, 7 units with
				// num 3 give 2, and with sendNum 2 give 4. A num of 0 throws ArithmeticException.
				int dNum = ((tempNum / num) <= 0 ? 1 : (tempNum / num));
				if (null != sendNum) {
					dNum = dNum * sendNum;
				}

				// dealNum adds up quantity from the cheapest row upward. Rows are promoted whole
				// until dNum is reached, and rows after that are left unchanged.
				int dealNum = 0;
				for (int i = 0; i < goodsList.size(); i++) {
					GoodsSalesItemPojo lowPrice = goodsList.get(i);
					String oldIndexId = lowPrice.getIndexId();
					GoodsSalesItemPojo splitItem = null;
					dealNum += lowPrice.getSalesNumber();
					if (1 == goodsList.size() && lowPrice.getSalesNumber() > 1) {
						splitItem = setSplitItem(lowPrice);
						splitItem.setInPromotion(true);
						splitItem.setPromotionScope(promotion.getPromotionScope());
						splitItem.setSalesNumber(lowPrice.getSalesNumber() - dNum);
						splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber()); // 分单价格
																										// 分单数量
						if (null != splitItem) {
							goodsPromtionSales.add(splitItem);
						}
						lowPrice.setSalesNumber(dNum);
						// 送
						if ("1".equals(promotion.getSendType())) {
							setSendMoney(goodsPromtionSales, lowPrice, promotion);
							if (null != goodsPromotionList) {
								GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
										lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
								goodsPromotion.setDealPrice(lowPrice.getDealPrice());
								goodsPromotion.setIndexId(lowPrice.getIndexId());
								goodsPromotionList.add(goodsPromotion);
							}
						} else if (null != promotion.getDiscount() && promotion.getDiscount() < 1
								&& promotion.getDiscount().floatValue() != 0) {
							// 折扣
							setDistcount(goodsPromtionSales, lowPrice, promotion);
							if (null != goodsPromotionList) {
								GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
										lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
								goodsPromotion.setDealPrice(lowPrice.getDealPrice());
								goodsPromotion.setIndexId(lowPrice.getIndexId());
								goodsPromotionList.add(goodsPromotion);
							}
						} else {
							// 设置锁定促销
							lowPrice.setIspromotion("1");
							lowPrice.setPromotionShare("1");
							lowPrice.setRecoveryFlag(true);
							lowPrice.setAutoDiscount(false);
							lowPrice.setAutoDisPromId(null);
							lowPrice.setDealPrice(0L);
							lowPrice.setTotalPrice(0L);
							lowPrice.setNormalPrice(false);
							lowPrice.setProNormalPriceFlag(false);
							lowPrice.setInPromotion(false);
							lowPrice.setPromotionScope(null);
							lowPrice.setDisFlag(null);
							lowPrice.setDisValue(null);
							lowPrice.setManualDiscount(null);
							setGoodsItems(goodsPromtionSales, lowPrice);
							if (null != goodsPromotionList) {
								GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
										lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
								goodsPromotion.setDealPrice(lowPrice.getDealPrice());
								goodsPromotion.setIndexId(lowPrice.getIndexId());
								goodsPromotionList.add(goodsPromotion);
							}
						}
						if (null != splitItem) {
							if (!oldIndexId.equals(splitItem.getIndexId())) {
								convertMap.put(oldIndexId, splitItem.getIndexId());
							}
						}
					} else {
						// The row that pushes dealNum past dNum is split. The overflow, dealNum -
						// dNum, moves to a full-price split row and lowPrice keeps the rest. For
						// example, with dNum 4 and rows of 3 and 2, the second row keeps 1 and the
						// split row gets 1.
						if ((dealNum - dNum) > 0) {
							splitItem = setSplitItem(lowPrice);
							splitItem.setInPromotion(true);
							splitItem.setPromotionScope(promotion.getPromotionScope());
							splitItem.setSalesNumber(dealNum - dNum);
							splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber()); // 分单价格
																											// 分单数量
							lowPrice.setSalesNumber(lowPrice.getSalesNumber() - splitItem.getSalesNumber());
							if (null != splitItem) {
								goodsPromtionSales.add(splitItem);
							}
						}
						// 送
						if ("1".equals(promotion.getSendType())) {
							setSendMoney(goodsPromtionSales, lowPrice, promotion);
							if (null != goodsPromotionList) {
								GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
										lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
								goodsPromotion.setDealPrice(lowPrice.getDealPrice());
								goodsPromotion.setIndexId(lowPrice.getIndexId());
								goodsPromotionList.add(goodsPromotion);
							}
						} else if (null != promotion.getDiscount() && promotion.getDiscount() < 1
								&& promotion.getDiscount().floatValue() != 0) {
							// 折扣
							setDistcount(goodsPromtionSales, lowPrice, promotion);
							if (null != goodsPromotionList) {
								GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
										lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
								goodsPromotion.setDealPrice(lowPrice.getDealPrice());
								goodsPromotion.setIndexId(lowPrice.getIndexId());
								goodsPromotionList.add(goodsPromotion);
							}
						} else {
							// 设置锁定促销
							lowPrice.setIspromotion("1");
							lowPrice.setPromotionShare("1");
							lowPrice.setRecoveryFlag(true);
							lowPrice.setDealPrice(0L);
							lowPrice.setTotalPrice(0L);
							lowPrice.setNormalPrice(false);
							lowPrice.setProNormalPriceFlag(false);
							lowPrice.setInPromotion(false);
							lowPrice.setPromotionScope(null);
							lowPrice.setAutoDiscount(false);
							lowPrice.setAutoDisPromId(null);
							lowPrice.setDisFlag(null);
							lowPrice.setDisValue(null);
							lowPrice.setManualDiscount(null);
							setGoodsItems(goodsPromtionSales, lowPrice);
							if (null != goodsPromotionList) {
								GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
										lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
								goodsPromotion.setDealPrice(lowPrice.getDealPrice());
								goodsPromotion.setIndexId(lowPrice.getIndexId());
								goodsPromotionList.add(goodsPromotion);
							}
						}
						if (null != splitItem) {
							if (!oldIndexId.equals(splitItem.getIndexId())) {
								convertMap.put(oldIndexId, splitItem.getIndexId());
							}
						}
						// Stop as soon as dNum units are covered. With >= 0, an exact match also
						// ends the loop without a split.
						if ((dealNum - dNum) >= 0) {
							break;
						}
					}
				}
			} else if (ruleIds.length > 1) {
				// The start value 100 caps the multiple. Each rule with some matched quantity
				// lowers it to quantity divided by its required number, and rules with none are
				// skipped. For example, rule A with 5 units needing 2 gives 2, and rule B with 3
				// units needing 1 gives 3, so dNum is 2. If no rule matches anything, dNum stays
				// 100.
				int dNum = 100;
				Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
				Map<String, Integer> ruleNums = new HashMap<String, Integer>();
				for (String id : ruleIds) {
					int ruleNum = 0;
					for (GoodsSalesItemPojo goodsItem : ruleMap.get(id)) {
						ruleNum += goodsItem.getSalesNumber();
					}
					ruleNums.put(id, ruleNum);
					int num = ruleNum / Integer.valueOf(ruleAmounts.get(id));
					if (num <= dNum && ruleNum > 0) {
						dNum = num;
					}
				}
				if (null != sendNum) {
					dNum = dNum * sendNum;
				}
				int dealNum = 0;
				for (int i = 0; i < goodsList.size(); i++) {
					GoodsSalesItemPojo lowPrice = goodsList.get(i);
					String oldIndexId = lowPrice.getIndexId();
					GoodsSalesItemPojo splitItem = null;
					dealNum += lowPrice.getSalesNumber();
					if ((dealNum - dNum) > 0) {
						splitItem = setSplitItem(lowPrice);
						splitItem.setInPromotion(true);
						splitItem.setPromotionScope(promotion.getPromotionScope());
						splitItem.setSalesNumber(dealNum - dNum);
						splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber()); // 分单价格
																										// 分单数量
						lowPrice.setSalesNumber(lowPrice.getSalesNumber() - splitItem.getSalesNumber());
						if (null != splitItem) {
							goodsPromtionSales.add(splitItem);
						}
					}
					// 送
					if ("1".equals(promotion.getSendType())) {
						setSendMoney(goodsPromtionSales, lowPrice, promotion);
						if (null != goodsPromotionList) {
							GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
									lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
							goodsPromotion.setDealPrice(lowPrice.getDealPrice());
							goodsPromotion.setIndexId(lowPrice.getIndexId());
							goodsPromotionList.add(goodsPromotion);
						}
					} else if (null != promotion.getDiscount() && promotion.getDiscount() < 1
							&& promotion.getDiscount().floatValue() != 0) {
						// 折扣
						setDistcount(goodsPromtionSales, lowPrice, promotion);
						if (null != goodsPromotionList) {
							GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
									lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
							goodsPromotion.setDealPrice(lowPrice.getDealPrice());
							goodsPromotion.setIndexId(lowPrice.getIndexId());
							goodsPromotionList.add(goodsPromotion);
						}
					} else {
						// 设置锁定促销
						lowPrice.setIspromotion("1");
						lowPrice.setPromotionShare("1");
						lowPrice.setDealPrice(0L);
						lowPrice.setRecoveryFlag(true);
						lowPrice.setTotalPrice(0L);
						lowPrice.setNormalPrice(false);
						lowPrice.setProNormalPriceFlag(false);
						lowPrice.setInPromotion(false);
						lowPrice.setPromotionScope(null);
						lowPrice.setAutoDiscount(false);
						lowPrice.setAutoDisPromId(null);
						lowPrice.setDisFlag(null);
						lowPrice.setDisValue(null);
						lowPrice.setManualDiscount(null);
						setGoodsItems(goodsPromtionSales, lowPrice);
						if (null != goodsPromotionList) {
							GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(),
									lowPrice.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
							goodsPromotion.setDealPrice(lowPrice.getDealPrice());
							goodsPromotion.setIndexId(lowPrice.getIndexId());
							goodsPromotionList.add(goodsPromotion);
						}
					}
					if (null != splitItem) {
						if (!oldIndexId.equals(splitItem.getIndexId())) {
							convertMap.put(oldIndexId, splitItem.getIndexId());
						}
					}
					if ((dealNum - dNum) >= 0) {
						break;
					}
				}
			}
		}
		return convertMap;
	}

	/**
	 * 判断商品是否可参加该促销（允许重复参加，或未参加其他促销）
	 * 
	 * @throws SQLException
	 */
	private static boolean getGoodsPromotionRelaFlag(GoodsSalesItemPojo salesItem, GoodsPromotionBase proItem)
			throws SQLException {
		setPromDetail(proItem);
		// Promotions that allow repeat joining accept any item. Otherwise an item already tied to
		// a different promotion id is refused, while one with no id or the same id is accepted.
		if (getRepeatJoinFlag(proItem.getFunctions())) {
			return true;
		}
		if ((!StringUtils.isNullOrEmpty(salesItem.getInPromotionId())
				&& !salesItem.getInPromotionId().equals(proItem.getId()))) {
			return false;
		}
		return true;
	}

	/**
	 * 按规则计算组合促销可参与的倍数
	 * 
	 * @throws SQLException
	 */
	private static int dealPackageRuleDNum(PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsSalesList)
			throws SQLException {
		// 计算倍数
		int dNum = 0;
		// Without rule ids there is no multiple, so 0 is returned. Otherwise at least 100 is the
		// start, as below.
		if (StringUtils.isNullOrEmpty(promotion.getRuleId())) {
			return dNum;
		}

		// Both properties must be "true" (default "false") before the guide id is appended to the
		// barcode. Only then does the same barcode under different guides count as different
		// items.
		boolean salesGuiderFlag = "true"
				.equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false"))
				&& "true".equals(Global.getPosProperties("pos.shop.container", "false"));

		Map<String, List<GoodsSalesItemPojo>> ruleMap = new HashMap<String, List<GoodsSalesItemPojo>>();
		List<String> distinctBarcode = new ArrayList<String>();
		List<Map.Entry<String, String>> ruleEntrys = null;
		Map<String, String> ruleNumberMap = getGoodsAmount(promotion.getRuleId(), promotion.getNumber());
		ruleEntrys = new ArrayList<Map.Entry<String, String>>(ruleNumberMap.entrySet());
		// Rules are visited in ascending order of their required number, compared as strings, so
		// "10" comes before "2". This order decides which rule claims a shared item.
		Collections.sort(ruleEntrys, Comparator.comparing(Map.Entry::getValue));
		for (Map.Entry<String, String> entry : ruleEntrys) {
			String id = entry.getKey();
			List<GoodsSalesItemPojo> rGoodsList = new ArrayList<GoodsSalesItemPojo>();
			for (GoodsSalesItemPojo salesItem : goodsSalesList) {
				if (excutePromotionRule(memberId, salesItem, id, new HashMap<String, GoodsBase>())) {
					boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem, promotion);
					if (!gpRelaFlag) {
						continue;
					}
					String barCode = salesItem.getBarCode();
					if (salesGuiderFlag) {
						barCode += StringUtils.isNullOrEmpty(salesItem.getGuideId()) ? "" : salesItem.getGuideId();
					}
					// distinctBarcode is shared by every rule, so an item counts only for the
					// first rule in sorted order that matches it. A second row with the same key
					// adds nothing to any rule's quantity.
					if (!distinctBarcode.contains(barCode)) {
						rGoodsList.add(salesItem);
						distinctBarcode.add(barCode);
					}
				}
			}
			ruleMap.put(id, rGoodsList);
		}

		List<String> ruleNumList = new ArrayList<String>();
		String[] ruleIds = promotion.getRuleId().split("\\,");
		String[] amount = promotion.getNumber().split("\\,");
		for (String id : ruleIds) {
			Collections.sort(ruleMap.get(id), (p1, p2) -> Long.valueOf(p1.getDealPrice() * p1.getSalesNumber())
					.compareTo(Long.valueOf(p2.getDealPrice() * p2.getSalesNumber())));
		}

		// This uses the same 100 cap as the rule path in dealLowPrice. A rule with no items is
		// skipped rather than forcing the multiple to 0.
		dNum = 100;
		Map<String, Integer> ruleNums = new HashMap<String, Integer>();
		for (Map.Entry<String, String> entry : ruleEntrys) {
			String ruleId = entry.getKey();
			List<GoodsSalesItemPojo> pojos = ruleMap.get(ruleId);
			if (CommonUtils.isEmptyForList(pojos)) {
				continue;
			}
			Integer ruleNum = pojos.stream().map(GoodsSalesItemPojo::getSalesNumber).reduce(Integer::sum).orElse(0);
			ruleNums.put(ruleId, ruleNum);
			// A non-numeric required number throws NumberFormatException, and zero throws
			// ArithmeticException.
			int num = ruleNum / Integer.valueOf(entry.getValue());
			if (num <= dNum && ruleNum > 0) {
				dNum = num;
			}
		}

		return dNum;
	}

}
