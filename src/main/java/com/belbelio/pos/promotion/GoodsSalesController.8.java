package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.onlinepay.SybUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * The static fields hold state from the most recent dealSelectPromotion call for other methods to
 * read. Every call overwrites them.
 */
public class GoodsSalesController {
	private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);
	// 存放当前参与促销的商品信息
	public static List<GoodsSalesItemPojo> curSalesList = null;

	// 存放当前参与促销的商品信息(查询条件)
	public static Map<String, GoodsBase> goodsBaseMap = new HashMap<>();
	
	public static String memberId = null;

	/**
	 * 促销通用入口
	 * @param promotionItemJsonStr 当前商品可以参与的促销列表（bean/List）
	 * @param saleGoodsListJsonStr 销售商品信息（bean/List）
	 * @param choosePromotionId 当前议定促销 ID 用于判断优惠券时，需要用该字段
	 * 
	 * 获取优惠信息（针对商品可以参与的促销信息）
	 * 
	 */
	public static String dealSelectPromotion(String promotionItemJsonStr, String saleGoodsListJsonStr,String salesInfoJStr, String choosePromotionId) throws Exception {
	
		//当前商品参与的促销
		List<PromotionSelectPojo> promotionList;  
		promotionList = JSON.parseArray(promotionItemJsonStr, PromotionSelectPojo.class);
		setPromDetail(promotionList);
		
		GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);
		
		
		//销售商品信息
		List<GoodsSalesItemPojo> goodsSalesTempList = JSON.parseArray(saleGoodsListJsonStr, GoodsSalesItemPojo.class);
		// Deep copy, so removals and price resets below touch only selectGoodsList.
		// selectPromGoodsRelaList keeps the caller's objects and is what is returned as
		// goodsSalesList.
		List<GoodsSalesItemPojo> selectGoodsList = (List<GoodsSalesItemPojo>) PosUtils.deepClone(goodsSalesTempList);

		List<GoodsSalesItemPojo> goodsListForProOrders = new ArrayList<>();
		goodsListForProOrders.addAll(selectGoodsList);
		if(CommonUtils.isNotEmptyForList(selectGoodsList)) {
			selectGoodsList.forEach(it->{
				if(StringUtils.isNullOrEmpty(it.getIndexId())) {
					it.setIndexId(SnowIdUtils.uniqueLong());
				}
			});
		}
		
		memberId = salesInfo.getMemberId();
		
		//放入容器，被其它方法调用
		curSalesList = goodsSalesTempList;
		if(CollectionUtils.isNotEmpty(curSalesList)){			
			List<String> goodsIdList = curSalesList.stream().map(p->p.getGoodsId()).collect(Collectors.toList());			
			goodsBaseMap =  GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
		}
		
		// 指定状态下，需要重置促销数据的商品信息
		List<GoodsSalesItemPojo> selectPromGoodsRelaList = new ArrayList<>();
		selectPromGoodsRelaList.addAll(goodsSalesTempList);
		
		// 获取 不能参与抵用券参与的商品
		String gwdBarCode = Global.getPosProperties("pos.gwd.barcode", "");
		// This stays null when the property is empty, and isGwd receives that null.
		String gwdBarCodes[] = null;
		if (!StringUtils.isNullOrEmpty(gwdBarCode)) {
			gwdBarCodes = gwdBarCode.split(",");
		}
		
		// An iterator lets items be dropped while looping. Ticket goods, goods already flagged "1"
		// and goods with a configured barcode never enter the promotion calculation. Every item
		// has its in-promotion flags cleared first.
		Iterator<GoodsSalesItemPojo> it = selectGoodsList.iterator();
		while(it.hasNext()){
			
			GoodsSalesItemPojo item = it.next();
			item.setInProFlag(false);
			item.setProNormalPriceFlag(false);
			
			// 恢复商品的促销前成交价
			if (item.isRecoveryFlag()) {
				item.setIspromotion(null);
				// && binds tighter than ||, so the original deal price is reset when there is
				// neither an automatic nor a manual discount, or when it is missing. A discounted
				// original price is kept otherwise. Members get the member price and others the
				// sales price.
				if (!item.autoDiscount && StringUtils.isNullOrEmpty(item.manualDiscount)
						|| null == item.getOriDealPrice()) {
					if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
						item.setOriDealPrice(item.getOriSMmberPrice());
					} else {
						item.setOriDealPrice(item.getOriSalesPrice());
					}
				}
				if (null != item.getOriDealPrice()) {
					item.setDealPrice(item.getOriDealPrice());
				}
			}
			
			// 剔除券商品、已标记促销的商品及配置条码的商品
			if (!item.isTicketFlag() && StringUtils.isNullOrEmpty(item.getTicketId())) {
				
				if ("1".equals(item.getIspromotion())) {
					it.remove();
					continue;
				} else {
					if (isGwd(gwdBarCodes, item.getBarCode())) {
						it.remove();
						continue;
					}
				}
			} else {
				it.remove();
				continue;
			}
		}
		
		List<PromotionSelectPojo> promotionSelectList = new ArrayList<>();
		List<PromotionSelectPojo> promotionNotSelectList = new ArrayList<>();
		int typeFlag = 0;
	
		PromotionSelectPojo chooseitem = null;

		if (!StringUtils.isNullOrEmpty(choosePromotionId)) {
			
			// 获取当前议定的促销项
			chooseitem = getChoosedPromotionItem(promotionList, choosePromotionId);
			
			//判断是否可以参与促销：赠品商品是否可销
			if(chooseitem.isRealChecked() && !StringUtils.isNullOrEmpty(chooseitem.getDetailGoodsId())) {
				// 商品状态
				String limitStatus = Global.getPosProperties("pos.goods.limitstatus", "");
				String goodsIds[] = chooseitem.getDetailGoodsId().split("\\,");
				//商品基本信息
				List<GoodsBase> goodsBaseList = queryGoodsBaseStatusByGoodsId(Arrays.asList(goodsIds));
				if(CollectionUtils.isNotEmpty(goodsBaseList)){
					for (GoodsBase goodsBase : goodsBaseList) {
						if(containsCharFlag(limitStatus, ",", goodsBase.getStatus())){
							return JSON.toJSONString(JsonResultFactory.error(
									"赠品【"+goodsBase.getName()+"】商品状态不支持销售!"));
						}
					}
				}
			}		
			
			//判断当前促销使用限制
			if(chooseitem.isRealChecked() && (chooseitem.getUsePromotionLimit() != null)) {
				try {
					checkedPromUseLimit(Arrays.asList(choosePromotionId), salesInfo.getPreSalesId());					
				} catch (RuntimeException e) {
					LOG.error("参与促销失败：",e.getMessage());
					return JSON.toJSONString(JsonResultFactory.error("参与促销失败，".concat(e.getMessage())));
				}				
			}
			
			//设置促销配置信息
			setPromDetail(chooseitem);
			
			// An empty detail id after setPromDetail means the promotion's detail configuration is
			// not present locally.
			if(StringUtils.isNullOrEmpty(chooseitem.getDetailId())) {
				return JSON.toJSONString(JsonResultFactory.error("促销配置错误:促销配置未同步完"+chooseitem.getCode()));
			}

			if (!chooseitem.isRealChecked()) {

				// 未议定，使用之前参与促销的商品中包含了上一次参与的促销时，需要清除上一此参与的促销
				for (GoodsSalesItemPojo goodsRela : selectPromGoodsRelaList) {

					// An unselected promotion is unlinked from goods that carried it from the
					// previous round.
					if (choosePromotionId.equals(goodsRela.getInPromotionId())) {

						goodsRela.setInPromotionId(null);
					}

				}
			}
			
			//阶梯式促销优惠次数
			List<GoodsSalesItemPojo> pojoList = new ArrayList<>();
			// dNum is recomputed only for a selected promotion that is tiered (dNum > 1) or is
			// type 15 with rule tiers. Otherwise the stored dNum is kept.
			if (chooseitem.isRealChecked()
					&& (null != chooseitem.getDNum() && chooseitem.getDNum() > 1L ||
							("15".equals(chooseitem.getPromotionType()) && !StringUtils.isNullOrEmpty(chooseitem.getRulesId())))) {
				Long dNum = 1L;
				Long allItemMoney = 0L;
				Long allAmount = 0L;
				//是否原价买赠
	            boolean normalPriceFlag = getNormalPriceFlag(chooseitem.getFunctions());
	            boolean memberPriceFlag = getMemberPriceFlag(chooseitem.getFunctions());
				if (null != chooseitem.getRuleId()) {					

					for (GoodsSalesItemPojo salesItem : selectPromGoodsRelaList) {	
						// Type 17 leaves the loop at once, so no totals accumulate. Its dNum comes
						// from judgeExRulesList below.
						if("17".equals(chooseitem.getPromotionType())) {
							break;
						}
						//已在商品前端提示不能参与促销
						if ("1".equals(salesItem.getIspromotion())) {
							continue;
						}
						
						boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem,chooseitem);
						if(!gpRelaFlag) {
							continue;
						}
						
						//已在商品前端提示不能参与促销
						if ("1".equals(salesItem.getIspromotion())) {
							continue;
						} else {
							if(checkInRules(memberId,salesItem,chooseitem.getRuleId(),new HashMap<>())) {
								//原价买赠，取原价
								if(normalPriceFlag && null != salesItem.getSalesPrice()){
									// The price basis follows the promotion functions: original
									// price, then member price, then deal price. Each price is
									// multiplied by quantity, e.g. 1500 × 2 = 3000.
									allItemMoney += (salesItem.getSalesPrice() * salesItem.getSalesNumber());
								} else if(memberPriceFlag && null != salesItem.getMemberPrice()) {
									allItemMoney += (salesItem.getMemberPrice() * salesItem.getSalesNumber());
								} else if(null != salesItem.getDealPrice()) {
									allItemMoney += (salesItem.getDealPrice() * salesItem.getSalesNumber());
								}
								allAmount += salesItem.getSalesNumber();
							}
							
						}
					}
				} else if (null != chooseitem.getGoodsId()) {
					//所有参与促销的商品
					for (GoodsSalesItemPojo salesItem : selectPromGoodsRelaList) {
						//已在商品前端提示不能参与促销
						if ("1".equals(salesItem.getIspromotion())) {
							continue;
						}
						
						boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem,chooseitem);
						if(!gpRelaFlag) {
							continue;
						}
						
						if(PromotionUtils.isContains(chooseitem.getGoodsId(), salesItem.getGoodsId())){
							if(normalPriceFlag && null != salesItem.getSalesPrice()){
								allItemMoney += (salesItem.getSalesPrice() * salesItem.getSalesNumber());
							} else if (memberPriceFlag && null != salesItem.getMemberPrice()) {
								allItemMoney += (salesItem.getMemberPrice() * salesItem.getSalesNumber());
							} else if(null != salesItem.getDealPrice()) {
								allItemMoney += (salesItem.getDealPrice() * salesItem.getSalesNumber());
							}
							// Promotion money already shared to this item is taken off, in the
							// goods-id branch only.
							if(null != salesItem.getSharePromMoney()) {
								allItemMoney = allItemMoney - salesItem.getSharePromMoney();	
							}							
							allAmount += salesItem.getSalesNumber();

							pojoList.add(salesItem);
						}
					}
				}

				//加价购(按金额)
				if ("11".equals(chooseitem.getPromotionType()) && allItemMoney > chooseitem.getPrice()) {
					if(chooseitem.getPrice() > 0){
						dNum = allItemMoney / chooseitem.getPrice();
					}
				} else if ("12".equals(chooseitem.getPromotionType()) && allAmount > Integer.parseInt(chooseitem.getNumber())) {
					if(Integer.parseInt(chooseitem.getNumber()) > 0){
						dNum = allAmount / Integer.parseInt(chooseitem.getNumber());
					}
				} else if("15".equals(chooseitem.getPromotionType()) && !StringUtils.isNullOrEmpty(chooseitem.getNumber())) {
					//商品满n件促销
					if(StringUtils.isNullOrEmpty(chooseitem.getRuleId())) {
						String numbers[] = chooseitem.getNumber().split("\\,");
						if(numbers.length == 1 && allAmount > Integer.parseInt(numbers[0])) {
							dNum = allAmount / Integer.parseInt(numbers[0]);
						}else if(!StringUtils.isNullOrEmpty(chooseitem.getGoodsId()) && CommonUtils.isNotEmptyForList(pojoList)) {
							
							String goodsIds[] = chooseitem.getGoodsId().split(",");
							String nums[] = chooseitem.getNumber().split(",");
							
							int multiple = 0;

							// With several goods ids, dNum is the smallest full multiple across
							// them. For example, goods "A,B", numbers "2,3" and sold A=5, B=7 give
							// 5/2=2 and 7/3=2, so dNum is 2. nums needs at least as many entries
							// as goodsIds.
							for (int i = 0; i < goodsIds.length; i++) {
								String goodsId = goodsIds[i];
								int number2 = Integer.parseInt(nums[i]);
								Integer salesNumber = pojoList.stream().filter(item1 -> goodsId.equals(item1.getGoodsId())).
										map(GoodsSalesItemPojo::getSalesNumber).reduce(Integer::sum).orElse(0);
								
								if(multiple == 0) {
									multiple = salesNumber/number2;
								}else {
									multiple = salesNumber/number2 < multiple ? salesNumber/number2 : multiple;
								}
							}
							
							// dNum is never below 1.
							if(multiple <= 0) {
								multiple = 1;
							}
							
							dNum = (long)multiple;							
						}
					} else {
						// 按规则档计算优惠次数
						dNum = (long) dealPackageRuleDNum(chooseitem, selectGoodsList);
					}
				}else if("17".equals(chooseitem.getPromotionType())) {
					dNum = judgeExRulesList(memberId, chooseitem, goodsSalesTempList);
					// If no extended rule gives a count, the stored dNum is kept.
					if(null == dNum) {
						dNum = chooseitem.getDNum();
					}
					
				}
				
				chooseitem.setDNum(dNum);
			}
			
			// 校验当前促销会员消费次数限制
			if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && chooseitem.isRealChecked()) {
				
				Map<String, Object> map = new HashMap<>();
				// 校验会员是否满足累计消费组赠
				if(getConsumeNumFlag(chooseitem.getFunctions())
						&&!StringUtils.isNullOrEmpty(chooseitem.getPromotionText())) {
					String memberConsumeNum = MsMemberUtils.queryMemberConsumeCnt(memberId,salesInfo.getPreSalesId());
					// The recorded consume count must equal promotionText exactly. The message
					// shows text + 1: text "2" means the member's third purchase qualifies.
					if(!memberConsumeNum.equals(chooseitem.getPromotionText())) {
						int num = Integer.valueOf(chooseitem.getPromotionText())+1;
						String errorMsg = "该促销仅会员第" + num + "次购物可参与，"+"当前会员累计购物次数为" + memberConsumeNum + "次";
						// Every rejection clears realChecked before serializing promotionList, so
						// the client sees the promotion unselected.
						chooseitem.setRealChecked(false);
						map.put("promotionSelectList", promotionList);
						map.put("goodsSalesList", selectPromGoodsRelaList);
						return JSON.toJSONString(JsonResultFactory.error(errorMsg,map));
					}					
				}
			}
			
			// 校验当前促销单会员单店使用次数限制
			int limitNum = chooseitem.getLimitNum();					
			if (limitNum > 0 && null != salesInfo.getMemberId()) {
				
				Map<String, Object> map = new HashMap<>();
				
				// 会员单店使用次数限制
				if(chooseitem.isRealChecked()) {
					try {
						checkedPromMemberUseLimit(null,null,Arrays.asList(chooseitem.getId()),salesInfo.getMemberId(),salesInfo.getPreSalesId());
					}catch (RuntimeException e) {
						LOG.error("参与促销失败：",e.getMessage());
						chooseitem.setRealChecked(false);
						map.put("promotionSelectList", promotionList);
						map.put("goodsSalesList", selectPromGoodsRelaList);
						return JSON.toJSONString(JsonResultFactory.error("参与促销失败，".concat(e.getMessage())));
					}
				}
			}
			
			//买X送Y / 满X元，购某商品/任选N件，送某赠品
			if(("10".equals(chooseitem.getPromotionType()) || "25".equals(chooseitem.getPromotionType())) && chooseitem.isRealChecked()){
				//校验单次限制赠送
				AtomicInteger totalNum = new AtomicInteger();					
				String limitError = validatePromotionGiftLimt("0",selectGoodsList, promotionList, salesInfo,
						chooseitem,totalNum);
				if(!StringUtils.isNullOrEmpty(limitError)) {
					
					Map<String, Object> map = new HashMap<>();
					chooseitem.setRealChecked(false);
					map.put("promotionSelectList", promotionList);
					map.put("goodsSalesList", selectPromGoodsRelaList);
					return JSON.toJSONString(JsonResultFactory.error(limitError,map));
				}
			}
			
			// 校验与已选促销的互斥关系
			for(PromotionSelectPojo select: promotionList){
				
				if(select.realChecked){
					String rejectErrorMsg = null;
					
					setPromDetail(select);
					
					// 查询该促销的互斥促销
					queryGoodsPromotionRejectPromotions(select);
					
					if (null != select && !StringUtils.isNullOrEmpty(select.getRejectPromotions())
							&& select.getRejectPromotions().contains(chooseitem.getCode())) {
						rejectErrorMsg = "已选促销["+ select.getPromotionName() +"]配置了与[" + chooseitem.getPromotionName() + "]互斥关系,不能再参与当前促销";
	
						chooseitem.setRealChecked(false);
						
						Map<String, Object> map = new HashMap<>();
						map.put("promotionSelectList", promotionList);
						map.put("typeFlag", typeFlag);
						map.put("goodsSalesList", selectPromGoodsRelaList);
						return JSON.toJSONString(JsonResultFactory.error(rejectErrorMsg,map));
					}
					
					if (!StringUtils.isNullOrEmpty(select.getRejectPromotions())
							&& select.getRejectPromotions().contains(select.getCode())) {
						rejectErrorMsg = "当前促销[" + chooseitem.getPromotionName() + "]配置了与已选促销["
								+ select.getPromotionName() + "]互斥关系,不能再参与当前促销";
						chooseitem.setRealChecked(false);
						
						Map<String, Object> map = new HashMap<>();
						map.put("promotionSelectList", promotionList);
						map.put("typeFlag", typeFlag);
						map.put("goodsSalesList", selectPromGoodsRelaList);
						return JSON.toJSONString(JsonResultFactory.error(rejectErrorMsg,map));
					}
				}				
			}
			
			//积分
			if ("16".equals(chooseitem.getPromotionType())) {
				typeFlag = 4;
				chooseitem.setRealChecked(false);
				Double pointRatio = chooseitem.getPointRatio();
				String errorMsg = checkPointPromotion(salesInfo,pointRatio);
				
				Map<String, Object> map = new HashMap<>();
				map.put("promotionSelectList", promotionList);
				map.put("typeFlag", typeFlag);
				map.put("goodsSalesList", selectPromGoodsRelaList);
				
				if (null != errorMsg) {					
					return JSON.toJSONString(JsonResultFactory.error(errorMsg,map));
				}

				map.put("pointRatio", pointRatio);
				map.put("goodsSalesList", selectPromGoodsRelaList);
				return JSON.toJSONString(JsonResultFactory.success("获取积分比例成功",map));
			}
			
			// Rule-tier gift promotions return the candidate gifts for the client to choose
			// (typeFlag 3). The promotion is unchecked and not computed yet.
			if (!"17".equals(chooseitem.getPromotionType()) || "giftSend".equals(chooseitem.getUnit())) {
				if(!StringUtils.isNullOrEmpty(chooseitem.getRulesId())){
					
					if (chooseitem != null) {
						typeFlag = 3;
						if (chooseitem.isRealChecked()) {
							chooseitem.setRealChecked(false);

							Map<String, Object> map = new HashMap<>();
							map.put("promotionSelectList", promotionList);
							map.put("typeFlag", typeFlag);
							map.put("goodsSalesList", selectPromGoodsRelaList);

							int giftsNum = 0;
							
							String ruleIds[] = chooseitem.getRulesId().split("\\,");
							String promotionPrice[] = chooseitem.getPromotionPrice().split("\\,");
							//规则档内商品现价
							Map<String, String> rulePromotionPrices = getGoodsPromotionPrice(ruleIds,promotionPrice);
							//规则定最大赠送件数
							Map<String,Integer> rulePromotionNumMap = new HashMap<>();
							if(null != chooseitem.getDetailNumber()) {
								String numbers[] = chooseitem.getDetailNumber().split("\\,");
								for (String num : numbers) {
									giftsNum+=Integer.valueOf(num);
								}
								// Per-tier caps are recorded only when tier ids and detail numbers
								// line up one to one.
								if(ruleIds.length == numbers.length) {
									for (int i = 0; i < ruleIds.length; i++) {
										rulePromotionNumMap.put(ruleIds[i], Integer.valueOf(numbers[i]));
									}
								}
							}
							
							//立减买赠 
							if("17".equals(chooseitem.getPromotionType())) {
								giftsNum = 1;
							}
							if (null != chooseitem.getDNum() && chooseitem.getDNum() > 1L) {
								// Total gifts is the sum of the detail numbers times dNum. For
								// example, "1,2" with dNum 3 gives 9. Type 17 counts as 1 per time
								// before multiplying.
								giftsNum = (int) (chooseitem.getDNum() * giftsNum);
							}

							List<GoodsSalesItemPojo> ruleGifts = new ArrayList<>();
							
							//所有档赠品
							for (String ruleId : ruleIds) {
								
								List<GoodsBase> ruleGiftsTemp = getPromotionDetailGoods(ruleId);
								if(!ruleGiftsTemp.isEmpty()) {
									
									List<GoodsSalesItemPojo> oneRuleGiftList = new ArrayList<>();
									Integer ruleGiftNum = rulePromotionNumMap.get(ruleId);
									if(null == ruleGiftNum) {
										ruleGiftNum = 0;
									}
									
									for (GoodsBase goodsInfo : ruleGiftsTemp) {
										GoodsSalesItemPojo goodsItem = setGiftItem(goodsInfo,0,true);
										if(null == goodsItem.getQuantity()){
											goodsItem.setQuantity(0L);
										}
										//经营方式为 2 的商品最大销售数量设为 99
						                if("2".equals(goodsItem.getManageMode())) {
						                	goodsItem.setQuantity(99L);;
						                }
										
										if(null != rulePromotionPrices.get(ruleId)) {
											Long price = SybUtil.stringToLong(rulePromotionPrices.get(ruleId));
											
											boolean giftDisFlag = getGiftDisFlag(chooseitem.getFunctions());
											if(giftDisFlag) {
												// With the gift-discount flag set, the tier price is
												// a rate scaled by 10000 and applied to the sales
												// price, rounded half-up. For example, 8500 on a
												// price of 2000 gives 0.85 × 2000 = 1700.
												BigDecimal disValue = new BigDecimal(price).divide(new BigDecimal(10000));
												// 设置成交端 将 所换算的优惠金额 进行 四舍五入计算
												BigDecimal dealPrice = disValue.multiply(new BigDecimal(goodsItem.getSalesPrice())).setScale(0, RoundingMode.HALF_UP);
												goodsItem.setDealPrice(dealPrice.longValue());
											}else {
												goodsItem.setDealPrice(price);
											}
										}
										ruleGifts.add(goodsItem);
										oneRuleGiftList.add(goodsItem);
									}
									
									//规则档定义上限数量,单规则码档内单品
									if(oneRuleGiftList.size() == 1) {
										oneRuleGiftList.get(0).setSalesNumber(ruleGiftNum);
									}
								}
							}
							if (!ruleGifts.isEmpty()) {
								map.put("ruleGifts", ruleGifts);
							}
							map.put("giftsNum", giftsNum);
							map.put("goodsSalesList", selectPromGoodsRelaList);
							return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
						}
					}
				} else if("17".equals(chooseitem.getPromotionType()) && !StringUtils.isNullOrEmpty(chooseitem.getDetailGoodsId())&& "giftSend".equals(chooseitem.getUnit())) {
					typeFlag = 3;
					if(chooseitem.isRealChecked()) {
						
						int dNum = chooseitem.getDNum().intValue();

						Map<String, Object> map = new HashMap<>();
						map.put("goodsSalesList", selectPromGoodsRelaList);
						
						List<GoodsBase> goodsInfoList =GoodsDetailService.queryGoodsInfoByIds(chooseitem.getDetailGoodsId());
						if(CommonUtils.isNotEmptyForList(goodsInfoList)) {
							List<GoodsSalesItemPojo> giftList = goodsInfoList.stream().map(goodsInfo->{
								GoodsSalesItemPojo pojo = setGiftItem(goodsInfo,0,true);
								//立减买赠，默认成交价为 0
								pojo.setDealPrice(0L);
								return pojo;
							}).collect(Collectors.toList());
							
							//只有一个赠品时直接计算促销
							if(CommonUtils.isNotEmptyForList(giftList) && giftList.size() == 1) {
								typeFlag = 0;

								List<PromotionSelectPojo> promotionSelectListTemp = new ArrayList<>();
								sortPromotionList(promotionList,promotionNotSelectList,promotionSelectListTemp);
								dealSelectedPromotion(promotionList, selectGoodsList, promotionSelectList,
										promotionSelectListTemp, selectPromGoodsRelaList);
								dealNotSelectedPromotion(selectGoodsList, promotionSelectList, promotionNotSelectList,
										promotionSelectListTemp);
							}
							
							map.put("giftsNum", dNum);
							map.put("ruleGifts", giftList);
						}
						map.put("promotionSelectList", promotionList);
						map.put("typeFlag", typeFlag);
						return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
					}
				}
			}
			
			// 单店优惠券
			if ("1".equals(chooseitem.getIsticket()) && null != chooseitem) {
				typeFlag = 1;
				if (chooseitem.isRealChecked()) {
					chooseitem.setRealChecked(false);
					
					Map<String, Object> map = new HashMap<>();
					map.put("promotionSelectList", promotionList);
					map.put("typeFlag", typeFlag);
					map.put("goodsSalesList", selectPromGoodsRelaList);
					
					return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功",map));
				}
			}			
			
			/*
			 * 判断是会员电子券 必须检查 电子券 状态， 不可用的电子券 必须 剔除
			 */
			if (isDigiTicket(chooseitem.getFunctions()) && null != chooseitem) {
				if (chooseitem.isRealChecked()) {

					typeFlag = 2;
					
					//根据券编码 查询 电子券详情
					//校验 电子券信息
					String errorMsg = checkTicketPromotion(salesInfo,choosePromotionId,chooseitem);
					
					if (errorMsg != null) {
						chooseitem.setRealChecked(false);
						
						Map<String, Object> map = new HashMap<>();
						map.put("promotionSelectList", promotionList);
						map.put("typeFlag", typeFlag);
						map.put("goodsSalesList", selectPromGoodsRelaList);
						return JSON.toJSONString(JsonResultFactory.error(errorMsg,map));

					}							
				}
			}
		}
		//放入容器，被其它方法调用
		curSalesList = selectGoodsList;
		
		if(CollectionUtils.isNotEmpty(curSalesList)){
			List<String> goodsIdList = curSalesList.stream().map(p->p.getGoodsId()).collect(Collectors.toList());			
			goodsBaseMap =  GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
		}
		
		List<PromotionSelectPojo> promotionSelectListTemp = new ArrayList<>();
		// Promotions are split into selected and not selected. Selected ones are processed first,
		// and the rest are then evaluated against the same promotionSelectList.
		sortPromotionList(promotionList,promotionNotSelectList,promotionSelectListTemp);
		dealSelectedPromotion(promotionList, selectGoodsList, promotionSelectList,
				promotionSelectListTemp, selectPromGoodsRelaList);
		dealNotSelectedPromotion(selectGoodsList, promotionSelectList, promotionNotSelectList,
				promotionSelectListTemp);
		
		//获取最终促销列表，根据原有列表顺序
		List<PromotionSelectPojo> promotionSelectListBySort = new ArrayList<>();
		// The result is rebuilt in the order of the incoming promotion list.
		if(!promotionSelectList.isEmpty()) {
			for (PromotionSelectPojo oriItem : promotionList) {
				for (PromotionSelectPojo selectItem : promotionSelectList) {
					if(oriItem.getId().equals(selectItem.getId())) {
						promotionSelectListBySort.add(selectItem);
					}
				}
			}
		}
		Map<String, Object> map = new HashMap<>();
		// 加价购(按金额)
		//校验加价/次数限制购金额是否超标
		if(null != chooseitem && ("11".equals(chooseitem.getPromotionType()) || "12".equals(chooseitem.getPromotionType()))) {
			setPromDetail(chooseitem);
			String limitErrorType = "0";
			AtomicInteger totalNum = new AtomicInteger();						
			String limitError = validatePromotionGiftLimt(limitErrorType,selectGoodsList, promotionList, salesInfo,
					chooseitem,totalNum);
			if(!StringUtils.isNullOrEmpty(limitError)) {

				map.put("limitErrorMsg", limitError);

				// A limit error with a positive totalNum still succeeds, carrying limitErrorMsg as
				// a notice. Only a total of zero or less rejects the promotion.
				if(totalNum.get()<=0) {
					chooseitem.setRealChecked(false);
					
					map.put("promotionSelectList", promotionList);
					map.put("goodsSalesList", selectPromGoodsRelaList);
					return JSON.toJSONString(JsonResultFactory.error(limitError,map));
				}							
				
			}
		}
		
		// typeFlag: 0 computed, 1 store coupon, 2 digital ticket, 3 gift choice, 4 points.
		map.put("promotionSelectList", promotionSelectListBySort);
		map.put("typeFlag", typeFlag);
		map.put("goodsSalesList", selectPromGoodsRelaList);
		return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功",map));
	
	}
	

}
