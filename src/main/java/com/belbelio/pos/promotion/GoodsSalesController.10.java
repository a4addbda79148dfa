package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.h2.util.StringUtils;

public class GoodsSalesController {

	/**
	 * Shared static state, read by the rule checks and overwritten by each call that sets it.
	 */
	public static List<GoodsSalesItemPojo> curSalesList = null;
	public static String memberId = null;

	private static Long calculateMoney4OrderPromotion(GoodsSalesInfoPojo salesInfo,
			List<GoodsSalesItemPojo> goodsListForProOrders,List<PromotionSelectPojo> promotionSelectList,List<GoodsSalesItemPojo> goodsPromtionSales,
			String preSalesActivityJson ) throws Exception{
		// Prices are restored from the original values first, so running the calculation again
		// does not stack discounts on already discounted prices. For example, dealPrice 500 with
		// salesNumber 3 resets totalPrice to 1500.
		Long allMondey=0L;
		// 重置促销信息
		for (GoodsSalesItemPojo salseItem : goodsPromtionSales) {
			salseItem.setSalesPrice(salseItem.getOriSalesPrice());
			salseItem.setDealPrice(salseItem.getOriDealPrice());
			salseItem.setMemberPrice(salseItem.getOriSMmberPrice());
			salseItem.setTotalPrice(salseItem.getDealPrice() * salseItem.getSalesNumber());
		}
		// 单据级别促销选择
		if(!promotionSelectList.isEmpty()) {
			for (PromotionSelectPojo selectItem : promotionSelectList) {
				if(selectItem.isRealChecked()) {
					selectItem.setSalesdepartId(salesInfo.getSalesdepartId());
					setPromDetail(selectItem);
					if("10".equals(selectItem.getPromotionType())||"25".equals(selectItem.getPromotionType())) {
						for (GoodsSalesItemPojo goodsItem : goodsListForProOrders) {
							// 过滤商品
							if(null != goodsItem.getOriDealPrice()){
								// Lines flagged ispromotion "1" are skipped. Matching uses
								// String.contains on the promotion's comma-separated goods id
								// text.
								if (!"1".equals(goodsItem.getIspromotion()) && selectItem.getGoodsId().contains(goodsItem.getGoodsId()))
								{
									dealDiscountPrice(goodsPromtionSales,selectItem,goodsItem, salesInfo);
								}
							}
						}
					}
					if("13".equals(selectItem.getPromotionType())) {
						// A discount takes precedence: gifts are applied only when the discount is
						// null.
						if(null!=selectItem.getDiscount()) {
							// 折扣
							dealDiscount(null,goodsListForProOrders,selectItem,goodsPromtionSales);
						}else if(null!=selectItem.getDetailGoodsId()||null!=selectItem.getRulesId()) {
							// 赠商品
							dealGifts(salesInfo,null,goodsPromtionSales, selectItem,goodsPromtionSales, null,null, null,preSalesActivityJson);
						}else if(containsCharFlag(selectItem.getFunctions(),",","7")){
						}
					}
					if("11".equals(selectItem.getPromotionType())||"12".equals(selectItem.getPromotionType())) {
						if(null!=selectItem.getDiscount()) {
							// 折扣
							dealDiscount(null,goodsListForProOrders,selectItem,goodsPromtionSales);
						}else if(null!=selectItem.getDetailGoodsId()||null!=selectItem.getRulesId()) {
							// 赠商品
							dealGifts(salesInfo,null,goodsPromtionSales, selectItem,goodsPromtionSales, null,null, null,preSalesActivityJson);
						}else if(containsCharFlag(selectItem.getFunctions(),",","7")){
							if(null!=selectItem.getTicketId()){
							}
						}
					}
					
				}
				
			}
		
		}
		
		// The result is the sum of line totals after all checked promotions have run. An empty
		// goods list returns 0.
		for (GoodsSalesItemPojo salseItem : goodsPromtionSales) {
			allMondey+=salseItem.getTotalPrice();
		}
		return allMondey;
	}


	/**
	 * Re-evaluates promotions the user has not chosen. Each is re-enabled, then either added to
	 * promotionSelectList as usable or disabled and added. The outer loop runs the checks once per
	 * chosen promotion. dealSelectFlag and addPromotionItem keep each id in the list once. A
	 * disabled state set on any pass is not cleared by a later passing check.
	 */
	private static void dealNotSelectedPromotion(List<GoodsSalesItemPojo> selectGoodsList,
											List<PromotionSelectPojo> promotionSelectList,List<PromotionSelectPojo> promotionNotSelectList,List<PromotionSelectPojo> promotionSelectListTemp) throws Exception {
		// 未选中促销活动，踢除购物车
		if(!promotionNotSelectList.isEmpty()) {
			for (PromotionSelectPojo tempItem : promotionNotSelectList) {
				// 恢复促销状态
				tempItem.setDisabled(false);
			}
			// Keyed by goods id, so when goods ids repeat the last line wins.
			List<String> goodsIds=new ArrayList<>();
			Map<String, GoodsSalesItemPojo> goodsMap = new HashMap<>();
			for (GoodsSalesItemPojo goods : selectGoodsList) {
				goodsIds.add(goods.getGoodsId());
				goodsMap.put(goods.getGoodsId(), goods);
			}
			// With an empty cart every promotion is returned to the list. Stackable ones stay
			// enabled and the rest are disabled.
			if(selectGoodsList.isEmpty()) {
				// 购物车无商品，直接跳过，结束方法
				for (PromotionSelectPojo item : promotionNotSelectList) {
					if(item.isRepeatJoinFlag()) {
						// 允许叠加的执行，购物车无商品取消状态后加入选中
						promotionSelectList.add(item);
					}else {
						// 取消状态恢复为禁用状态，并添加至已选中活动
						item.setDisabled(true);
						promotionSelectList.add(item);
					}
				}
				return;
			}
			// With nothing chosen before, every unselected promotion is added unchanged.
			if(promotionSelectListTemp.isEmpty()) {
				// 之前未执行任何选中活动，全部添加至已选中活动
				promotionSelectList.addAll(promotionNotSelectList);
				return;
			}
			// Removal goes through the iterator to avoid ConcurrentModificationException.
			// Promotions moved here are no longer checked by the loops below.
			Iterator<PromotionSelectPojo> notSelectItems = promotionNotSelectList.iterator();
			while(notSelectItems.hasNext()){
				PromotionSelectPojo item = notSelectItems.next();
				if(item.isSelectAbleFlag()){
					// 允许选中标志的，直接进入已选择中判断
					promotionSelectList.add(item);
					notSelectItems.remove();
				}
			}

			// 有已选中，也要判断剩余未选中的活动，需要排除已加入选中的活动
			for (PromotionSelectPojo chooseItem : promotionSelectListTemp) {
				for (PromotionSelectPojo item : promotionNotSelectList) {
					setPromDetail(item);
					if("10".equals(item.getPromotionType())||"25".equals(item.getPromotionType())) {
						// 全单满减 、以及加价购，如果当前商品，分配了促销进度，或者已经是第一次执行，则不再执行
						// 根据商品判断，商品与当前活动有交集，而且商品参与了促销，且商品参与的促销，并非当前遍历的促销
						boolean flag = false;
						for (String id : goodsIds) {
							if(PromotionUtils.isContains(item.getGoodsId(), id)) {
								// 说明当前商品是指定商品之一
								GoodsSalesItemPojo goodItem = goodsMap.get(id);
								// 说明商品未参与活动
								flag = isRepeatedFlag(chooseItem, item, goodItem);
							}
						}
						if(flag) {
							// 也可以适配加入当前选中活动
							if(dealSelectFlag(item, promotionSelectList)) {
								// 已选择的不要加入，如果没选中的，那么直接加入
							} else {
								promotionSelectList.add(item);
							}
						} else {
							// 不可参加的禁用，并加入已选中活动
							item.setDisabled(true);
							addPromotionItem(item, promotionSelectList);
						}
					}else if("13".equals(item.getPromotionType())) {
						//  赠品
						//  添加逻辑	通用是否空值判断，如果赠品活动参与了活动，或者尚未执行过
						// 商品数量判断
						boolean flag = isGoodsAndNumber(selectGoodsList, goodsIds, item);
						if(flag) {
							// 禁用
							item.setDisabled(true);
							// 不可以执行，禁用并加入已选中活动
							addPromotionItem(item, promotionSelectList);
						} else {
							// 根据商品判断，商品与当前活动有交集，而且商品参与了促销，且商品参与的促销，并非当前遍历的促销
							boolean judgeFlag = false;
							String[] temp = item.getGoodsId().split("\\,");
							for (String id : temp) {
								// 说明当前商品是指定商品之一
								GoodsSalesItemPojo goodItem = goodsMap.get(id);
								// 说明商品未参与活动
								 judgeFlag = isRepeatedFlag(chooseItem, item, goodItem);
							}
							if(judgeFlag) {
								// 也可以适配加入当前选中活动
								// 已选择的不要加入，如果没选中的，那么直接加入
								if(dealSelectFlag(item, promotionSelectList)) {
								}else {promotionSelectList.add(item);}
							}else {
								item.setDisabled(true);// 不可以执行，禁用并加入已选中活动
								addPromotionItem(item, promotionSelectList);
							}
						}
					}else if("11".equals(item.getPromotionType())) {
						// 区分全单满额，分类满额		由于条件，区分，导致商品满额，与全单满额的数据格式存在差异
						// 	    					全单满额		仅仅选择了规则，未选择商品
						//			分类满额		既选择了商品，又选择了规则
						Long allItemMoney = 0L;
						setPromDetail(item);
						boolean isNormalPriceFlag = getNormalPriceFlag(item.getFunctions());
						boolean isMember = getMemberPriceFlag(item.getFunctions());
						if(null!=item.getRuleId()) {
							//作用于规则
							for (GoodsSalesItemPojo salesItem : selectGoodsList) {
								// 作用商品判断			需要判断规则
								boolean ruleflag = judgeRules(memberId, salesItem, item.getRuleId());
								if(ruleflag) {
									// 满足规则的，作用商品判断			判断商品重复使用
									boolean moneyFlag = isRepeatedFlag(chooseItem, item, salesItem);
									if(moneyFlag) {
										// 可以参与，累加总金额
										if(isNormalPriceFlag) {
											allItemMoney+= (salesItem.getSalesPrice()*salesItem.getSalesNumber());
										}else {
											if(isMember){
												allItemMoney+= (salesItem.getMemberPrice()*salesItem.getSalesNumber());
											}else{
												allItemMoney+= (salesItem.getDealPrice()*salesItem.getSalesNumber());
											}
										}
									}
								}
							}
							if(allItemMoney>=item.getPrice()) {
								//  已选择的不要加入，如果没选中的，那么直接加入
								if(dealSelectFlag(item, promotionSelectList)) {
								}else {
									promotionSelectList.add(item);
								}
							} else {
								item.setDisabled(true);// 不可以执行，禁用并加入已选中活动
								addPromotionItem(item, promotionSelectList);
							}
						}else if(null!=item.getGoodsId()) {
							//作用于商品
							// 作用于分类商品		需要判断商品
							for (GoodsSalesItemPojo salesItem : selectGoodsList) {
								if(PromotionUtils.isContains(item.getGoodsId(), salesItem.getGoodsId())) {
									// 说明，当前商品是可参加商品
									// 满足规则的								判断商品重复使用
									boolean moneyFlag = isRepeatedFlag(chooseItem, item, salesItem);
									if(moneyFlag) {
										// 可以参与，累加总金额
										if(isNormalPriceFlag) {
											allItemMoney+= (salesItem.getSalesPrice()*salesItem.getSalesNumber());
										}else {
											if(isMember){
												allItemMoney+= (salesItem.getMemberPrice()*salesItem.getSalesNumber());
											}else{
												allItemMoney+= (salesItem.getDealPrice()*salesItem.getSalesNumber());
											}
										}
									}
								}
							}
							if(allItemMoney>=item.getPrice()) {
								//  已选择的不要加入，如果没选中的，那么直接加入
								if(dealSelectFlag(item, promotionSelectList)) {
								}else {
									promotionSelectList.add(item);
								}
							} else {
								item.setDisabled(true);// 不可以执行，禁用并加入已选中活动
								addPromotionItem(item, promotionSelectList);
							}
						}
					}else if("12".equals(item.getPromotionType())) {
						// 第N件商品
						int allAmount = 0;
						if(null!=item.getRuleId()) {
							boolean andFlag = getAndFlag(item.getFunctions());
							if(andFlag) {
								// 且作用规则
								boolean flag = judgeRulesList(memberId, item, selectGoodsList);
								if(!flag) {
									// 不符合规则
									item.setDisabled(true);// 不可以执行，禁用并加入已选中活动
									addPromotionItem(item, promotionSelectList);
								} else {
									if(dealSelectFlag(item, promotionSelectList)) {
									}
								}
							} else {
								// 或者作用规则
								for (GoodsSalesItemPojo salesItem : selectGoodsList) {
									// 作用商品判断			需要判断规则
									boolean ruleflag = judgeRules(memberId, salesItem, item.getRuleId());
									if(ruleflag) {
										// 满足规则的，作用商品判断			判断商品重复使用
										boolean moneyFlag = isRepeatedFlag(chooseItem, item, salesItem);
										if(moneyFlag) {
											// 可以参与，累加总数量
											allAmount += salesItem.getSalesNumber();
										}
									}
								}
								if(allAmount>=Integer.parseInt(item.getNumber())) {
									// 符合数量
									//  已选择的不要加入，如果没选中的，那么直接加入
									if(dealSelectFlag(item, promotionSelectList)) {
									}else {
										promotionSelectList.add(item);
									}
								} else {
									// 数量不足
									// 不可以执行，禁用并加入已选中活动
									item.setDisabled(true);
									addPromotionItem(item, promotionSelectList);
								}
							}
						}else if(null!=item.getGoodsId()) {
							// 作用于分类商品		需要判断商品
							boolean andFlag = getAndFlag(item.getFunctions());

							List<String> allgoodsIdList = new ArrayList<>();
							for (GoodsSalesItemPojo salesItem : selectGoodsList) {
								allgoodsIdList.add(salesItem.getGoodsId());
							}
							if(andFlag) {
								// 且作用，判断数量
								boolean flag = isGoodsAndNumber(selectGoodsList, allgoodsIdList, item);
								if(flag) {
									// 禁用
									item.setDisabled(true);
									// 不可以执行，禁用并加入已选中活动
									addPromotionItem(item, promotionSelectList);
								} else {
									//  已选择的不要加入，如果没选中的，那么直接加入
									if(dealSelectFlag(item, promotionSelectList)) {
									}else {promotionSelectList.add(item);}
								}
							} else {
								// 或者作用规则
								for (GoodsSalesItemPojo salesItem : selectGoodsList) {
									if(PromotionUtils.isContains(item.getGoodsId(), salesItem.getGoodsId())) {
										// 说明，当前商品是可参加商品
										// 满足规则的								判断商品重复使用
										boolean moneyFlag = isRepeatedFlag(chooseItem, item, salesItem);
										if(moneyFlag) {
											// 可以参与，累加总数量
											allAmount += salesItem.getSalesNumber();
										}
									}
								}
								if(allAmount>=Integer.parseInt(item.getNumber())) {
									// 符合数量
									//  已选择的不要加入，如果没选中的，那么直接加入
									if(dealSelectFlag(item, promotionSelectList)) {
									}else {
										promotionSelectList.add(item);
									}
								} else {
									item.setDisabled(true);// 数量不足，不可以执行，禁用并加入已选中活动
									addPromotionItem(item, promotionSelectList);
								}
							}
						}
					}else if("16".equals(item.getPromotionType())){
						// 组合促销				无判断，全部加入
						if(dealSelectFlag(item, promotionSelectList)) {
							//  已选择的不要加入，如果没选中的，那么直接加入
						}else {
							promotionSelectList.add(item);
						}
					}else if("14".equals(item.getPromotionType())) {
						// 捆绑促销
						boolean flag = false;
						// A stackable promotion skips the checks. Otherwise goodsId is checked
						// before ruleId, and with neither set the promotion is disabled.
						if(item.isRepeatJoinFlag()) {
							// 允许叠加的执行，不参与判断
							flag = true;
						}else { if(null != item.getGoodsId()) {
							flag = !isGoodsAndNumber(selectGoodsList, goodsIds, item);// 判断必选商品
						} else if(null != item.getRuleId()) {
							flag = judgeRulesList(memberId, item, selectGoodsList);// 判断规则
							}
						}
						if(flag) {
							//  已选择的不要加入，如果没选中的，那么直接加入
							if(dealSelectFlag(item, promotionSelectList)) {
							}else {
								promotionSelectList.add(item);
							}
						}else {
							item.setDisabled(true);// 不可以执行，禁用并加入已选中活动
							addPromotionItem(item, promotionSelectList);
						}
					}else if("15".equals(item.getPromotionType())) {	
						// 单品固定价格
						boolean flag = false;
						if(item.isRepeatJoinFlag()) {
							// 允许叠加的执行，不参与判断
							flag = true;
						}else { if(null != item.getGoodsId()) {
								flag =  !isGoodsAndNumber(selectGoodsList, goodsIds, item);// 判断必选商品
							} else if(null != item.getRuleId()) {
								flag = judgeRulesList(memberId, item, selectGoodsList);// 判断规则
							}
						}
						if(flag) {
							//  已选择的不要加入，如果没选中的，那么直接加入
							if(dealSelectFlag(item, promotionSelectList)) {
							}else {promotionSelectList.add(item);}
						}else {
							item.setDisabled(true);// 不可以执行，禁用并加入已选中活动
							addPromotionItem(item, promotionSelectList);
						}
					}else if("17".equals(item.getPromotionType())) {	
						boolean flag = false;
						if(item.isRepeatJoinFlag()) {
							// 允许叠加的执行，不参与判断
							flag = true;
						}else { if(null != item.getGoodsId()) {
								// With goodsId set, the check uses the goods quantity test.
								// Otherwise it uses the rule test, which passes only when a
								// non-null count comes back.
								flag = !isExcessNumber(selectGoodsList, item);// 超出总价不计入  未使用的总量
							} else {
								Long dNum = judgeExRulesList(memberId, item, selectGoodsList);// 超出数量不计入 使用的总量
								flag = (null != dNum);
							}
						}
						if(flag) {
							//  已选择的不要加入，如果没选中的，那么直接加入
							if(dealSelectFlag(item, promotionSelectList)) {
							}else {
								promotionSelectList.add(item);
							}
						}else {
							item.setDisabled(true);// 不可以执行，禁用并加入已选中活动
							addPromotionItem(item, promotionSelectList);
						}
					}else if("18".equals(item.getPromotionType())) {
						// 套餐				未作
						boolean flag = false;
						// Type 18 is usable here only when stackable. Every other type 18
						// promotion is disabled.
						if(item.isRepeatJoinFlag()) {
							// 允许叠加的执行，不参与判断
							flag = true;
						}
						if(flag) {
							//  已选择的不要加入，如果没选中的，那么直接加入
							if(dealSelectFlag(item, promotionSelectList)) {
							}else {promotionSelectList.add(item);}
						}else {
							item.setDisabled(true);// 不可以执行，禁用并加入已选中活动
							addPromotionItem(item, promotionSelectList);
						}
					}
				}
			}
		}
		
	}

	/**
	 * 过滤已加入的相同促销
	 */
	private static void addPromotionItem(PromotionSelectPojo item, List<PromotionSelectPojo> promotionSelectList) {
		if (!promotionSelectList.isEmpty()) {
			boolean exitFlag = false;
			for (PromotionSelectPojo selectItem : promotionSelectList) {
				if (selectItem.getId().equals(item.getId())) {
					exitFlag = true;
					selectItem = item;
					break;
				}
			}
			if (!exitFlag) {
				promotionSelectList.add(item);
			}
		} else {
			promotionSelectList.add(item);
		}
	}

	// 判断促销是否已在选中列表中
	private static boolean dealSelectFlag(PromotionSelectPojo item, List<PromotionSelectPojo> promotionSelectList) {
		if(promotionSelectList.isEmpty()) {
			return false;
		}else {
			for (PromotionSelectPojo selectItem : promotionSelectList) {
				if(selectItem.getId().equals(item.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Walks the chosen promotions in list order. Each one removes the cart lines it claims from
	 * selectGoodsList, so earlier promotions get first claim on goods. A promotion that reaches
	 * the end of its branch is appended to promotionSelectList. The empty-cart and failed type 18
	 * rule paths use continue, so those promotions are not appended.
	 */
	private static void dealSelectedPromotion(List<PromotionSelectPojo> promtionList,
											  List<GoodsSalesItemPojo> selectGoodsList,List<PromotionSelectPojo> promotionSelectList,List<PromotionSelectPojo> promotionSelectListTemp,List<GoodsSalesItemPojo> selectPromGoodsRelaList) throws Exception {

		for (PromotionSelectPojo proItem : promotionSelectListTemp) {// 获取当前所有已选择的促销活动集合
			// 设置促销活动进度						跟新promotionSelectListTemp节点的进度
			if("10".equals(proItem.getPromotionType())||"25".equals(proItem.getPromotionType())) {
				// 用能满减				更新状态，同时，把当前商品，加入已执行促销集合
				if(selectGoodsList.isEmpty()) {
					// 全部遍历完毕，说明购物车里没有参与的商品，直接结束
					continue;
				}
				Iterator<GoodsSalesItemPojo> salespList = selectGoodsList.iterator();
				while(salespList.hasNext()) {// 这里是删除当前正处理商品后，需要遍历的所有商品(当前商品正整行在操作中，所以不需要再进行遍历处理)
					GoodsSalesItemPojo salseItem = salespList.next();
						dealPromotionGoods(promtionList,proItem,salespList,salseItem,selectPromGoodsRelaList);
				}
			}else if("13".equals(proItem.getPromotionType())||"14".equals(proItem.getPromotionType())
					||"15".equals(proItem.getPromotionType())||"17".equals(proItem.getPromotionType())) {
				//  赠品、捆绑、单品固定价格及满减活动					更新状态，同时，把当前商品，加入已执行促销集合
				//	如果是规则，则逐个按规则处理，如果是商品，则直接按商品处理
				if(selectGoodsList.isEmpty()) {
					// 全部遍历完毕，说明购物车里没有参与的商品，直接结束
					continue;
				}
				if(null != proItem.getGoodsId()) {// 说明促销是单一商品的处理
					Iterator<GoodsSalesItemPojo> salespList = selectGoodsList.iterator();
					while(salespList.hasNext()) {// 这里是删除当前正处理商品后，需要遍历的所有商品(当前商品正整行在操作中，所以不需要再进行遍历处理)
						GoodsSalesItemPojo salseItem = salespList.next();
						dealPromotionGoods(promtionList,proItem,salespList,salseItem,selectPromGoodsRelaList);
					}
				}else {// 说明促销是规则式的处理
					Iterator<GoodsSalesItemPojo> salespList = selectGoodsList.iterator();
					while(salespList.hasNext()) {
						GoodsSalesItemPojo salseItem = salespList.next();
						// 规则式，跳过现金购买商品
						if(filterPakcagePromotion(salseItem, proItem.getPromotionType())) {
						}else {
							dealPromotionRules(promtionList, proItem, salespList, salseItem,selectPromGoodsRelaList);
						}
					}
				}
			}else if("11".equals(proItem.getPromotionType())
					||"12".equals(proItem.getPromotionType())) {
				//  分类满件/满额      分类满额   ---- 在用能满减基础上 叠加   分类满件/第N件商品折扣	与商品促销，商品折扣，有区别，存在累加计算基数
				if(selectGoodsList.isEmpty()) {
					// 全部遍历完毕，说明购物车里没有参与的商品，直接结束
					continue;
				}
				setPromDetail(proItem);
				// Types 11/12 run only when isDealFlag reports no conflict, or when the promotion
				// allows stacking.
				boolean isRepeat = getDoubleFlag(proItem.getFunctions());// 判断分类活动是否可以叠加
				if(null != proItem.getGoodsId()) {
					//	如果分类活动不冲突，或者存在叠加状态，则执行加入操作
					if( !isDealFlag(promtionList,selectGoodsList, proItem, selectPromGoodsRelaList) || isRepeat) {
						Iterator<GoodsSalesItemPojo> salespList = selectGoodsList.iterator();
						while(salespList.hasNext()) {
							GoodsSalesItemPojo salseItem = salespList.next();
							dealPromotionGoods(promtionList,proItem,salespList,salseItem,selectPromGoodsRelaList);
						}
					}
				}else if(null != proItem.getRuleId()) {
					//	//  作用于规则
					//		如果不是可重复参与的活动   &&     选择的活动包含所有商品时，停止加单
					//		先加入进来，并把商品设置为已参与促销状态，等于不允许同商品叠加
					//		如果活动可重复参与，则有可能刚好也有商品只参与这个促销

					//	如果分类活动不冲突，或者存在叠加状态，则执行加入操作
					if( !isDealFlag(promtionList,selectGoodsList, proItem, selectPromGoodsRelaList) || isRepeat) {
						Iterator<GoodsSalesItemPojo> salespList = selectGoodsList.iterator();
						while(salespList.hasNext()) {
							GoodsSalesItemPojo salseItem = salespList.next();
							dealPromotionRules(promtionList,proItem,salespList,salseItem,selectPromGoodsRelaList);
						}
					}
					// Only the first rule with non-empty text is examined. If that text contains
					// "_AllGoods", the whole remaining cart is cleared, so every later promotion
					// in the loop sees an empty cart and is skipped.
					if( !proItem.isRepeatJoinFlag() && null != selectGoodsList && selectGoodsList.size() > 0) {
						// 遍历规则，取第一条非空规则
						String[] ruleIdList = proItem.getRuleId().split("\\,");
						for (String ruleId : ruleIdList) {
							// 如果此规则，包含所有商品，则清空商品，表示已加入所有商品
							String ruleContext = Global.getExpRule(ruleId);
							// Rule text comes from the Global cache first and falls back to the
							// service lookup. A non-empty result is written back to the cache.
							if(null == ruleContext) {
								ruleContext = GoodsPromotionBaseService.getExprContent(ruleId);
							}
							if(!StringUtils.isNullOrEmpty(ruleContext)){
								Global.putExpRule(ruleId, ruleContext);
								if(ruleContext.contains("_AllGoods")){
									selectGoodsList.clear();
								}
								break;
							}
						}
					}
				}
			}else if("18".equals(proItem.getPromotionType())) {
				//  先遍历规则
				if(selectGoodsList.isEmpty()) {
					// 全部遍历完毕，说明购物车里没有参与的商品，直接结束
					continue;
				}
				// Shared static field, overwritten on every type 18 pass with a snapshot of the
				// remaining lines taken before any removal below.
				curSalesList = new ArrayList<>();
				curSalesList.addAll(selectGoodsList);
				if(!StringUtils.isNullOrEmpty(proItem.getRuleId())){
					// 允许作用于规则，套餐
					String[] ruleIdList = proItem.getRuleId().split("\\,");
					// 不允许重复参与的，判断规则
					boolean isOk = PromotionUtils.judgeRules(memberId,curSalesList,Arrays.asList(ruleIdList));// 如果商品不满足，则直接结束循环
					if(!isOk){// 规则不符合，跳到下一个促销活动
						continue;
					}
					// 再遍历商品
					Iterator<GoodsSalesItemPojo> salespList = selectGoodsList.iterator();
					while(salespList.hasNext()) {
						GoodsSalesItemPojo salseItem = salespList.next();
						if(!curSalesList.isEmpty()){
							for(GoodsSalesItemPojo item : curSalesList){
								if(salseItem.getGoodsId().equals(item.getGoodsId())){
									// A line already held by another promotion is dropped from the
									// remaining goods unless this promotion is stackable.
									// putInproList still runs for it afterwards.
									if(item.isInProFlag() && !proItem.isRepeatJoinFlag()){
										salespList.remove();
									}
								}
							}
							// 加入执行进度
							putInproList(proItem, salseItem);
						}
					}
				}
			}
			// Only reached when no continue fired above; see the method comment.
			promotionSelectList.add(proItem);
		}
	}


	/**
	 * 作用于规则
	 */
	private static void dealPromotionRules(List<PromotionSelectPojo> promtionList,PromotionSelectPojo proItem, Iterator<GoodsSalesItemPojo> salespList, GoodsSalesItemPojo salseItem, List<GoodsSalesItemPojo> selectPromGoodsRelaList) throws Exception {
		// Applies a rule-based promotion to one cart line. salespList is the caller's live
		// iterator, so any removal here also shrinks selectGoodsList.
		boolean flag = false;
		flag = checkInRules(memberId, salseItem, proItem.getRuleId(), new HashMap<>());
		if(flag) {
			// 某商品，属于当前活动支持规则之一
			// 加入执行进度
			if(null==proItem.getGoodsInproList()) {
				proItem.setGoodsInproList(new ArrayList<>());
			}
			// 属于当前活动覆盖商品，且当前活动 允许重复参与，同时没有正常价格		直接加入当前商品，在当前活动的已参与商品集合
			// 属于当前活动覆盖商品，且当前活动 允许重复参与，有正常价格或者不允许重复参与，直接处理		加入已参与商品集合
			if(proItem.isRepeatJoinFlag() && (proItem.isRepeatJoinFlag() && !proItem.isNormalPriceFlag())) {
				putInproList(proItem, salseItem);
				salseItem.setInProFlag(true);
				if(proItem.isNormalPriceFlag()) {
					// 当前活动，只允许商品正常价格 参与其他促销
					salseItem.setProNormalPriceFlag(true);
				}
			}else {
				// 不能重复参与，或者是允许重复，但是有正常价格，则处理商品是否可参与当前活动
				dealRepeatedPromtion(promtionList, salseItem);
				// 新建商品和促销活动关系
				setPromGoodsRelation(selectPromGoodsRelaList, salseItem, proItem.getId());
				// 判断当前促销活动，是否匹配商品促销进度优先级
				if(proItem.getId().equals(salseItem.getInPromotionId())) {
					// The line is removed from the remaining goods only when this promotion is the
					// one recorded as the line's winning promotion. Otherwise later promotions can
					// still claim it.
					putInproList(proItem, salseItem);
					salespList.remove();
				}
				// Type 15 and stackable promotions leave the remaining goods in place, so other
				// promotions can share them.
				if("15".equals(proItem.getPromotionType())||proItem.isRepeatJoinFlag()) {
					// 单品固定价格：作用于指定规则，商品不删除 （指定规则，所有商品都可以叠加参与）
				}else {
					// 此处无法继续判断规则，规则包含所有商品时，删除剩余全部商品
					String[] ruleIdList = proItem.getRuleId().split("\\,");
					for (String ruleId : ruleIdList) {
						// 如果此规则，包含所有商品，则删除剩余商品，表示已加入所有商品
						String ruleContext = Global.getExpRule(ruleId);
						if(null==ruleContext) {
							ruleContext = GoodsPromotionBaseService.getExprContent(ruleId);
						}
						if(!StringUtils.isNullOrEmpty(ruleContext)){
							Global.putExpRule(ruleId, ruleContext);
						}else {
							continue;//规则为空
						}
						// Draining the caller's iterator here ends the caller's while loop. Every
						// remaining line counts as consumed by this promotion.
						if(ruleContext.contains("_AllGoods")){
							while(salespList.hasNext()) {
								salespList.next();
								salespList.remove();
							}
							break;
						}
					}
				}
			}
		}
	}

}
