package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesController {

	private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);

	// 共享促销标志
	public static final String P_SHARE_FLAG = "1";

	// 小票优惠分类
	public static Map<String, GoodsTicketClassify> tickClassMap = new HashMap<>();

	public static List<GoodsSalesItemPojo> curSalesList = null;
	// 当前商品id与商品对应的map
	public static Map<String, GoodsBase> goodsBaseMap = new HashMap<>();
	public static String memberId = null;

	/**
	 * 
	 * <p>
	 * 名称：selectPromotion
	 * </p>
	 * <p>
	 * 描述：查询当前商品信息存在的促销信息
	 * </p>
	 *
	 * @param salesInfoJStr           销售单
	 * @param salesItemListJStr       销售明细
	 * @param promotionItemJsonStr    选择的促销活动
	 * @param promotionShowFlag       是否需要展示商品拆单的促销明细
	 * @param preSalesActivity        活动类型
	 * @param preGoodsSalesFlag       1.预售活动商品销售；0.预售活动商品预约。
	 *
	 */
	public static String selectPromotion(String salesInfoJStr, String salesItemListJStr, String promotionItemJsonStr,
			Object promotionShowFlag, String preSalesActivity, Boolean preGoodsSalesFlag) {
		// Any exception is logged and turned into a JSON error result, so callers always get a
		// string back.
		try {
			return dealSalesPromotion(salesInfoJStr, salesItemListJStr, promotionItemJsonStr, preSalesActivity, preGoodsSalesFlag);
		} catch (Exception e) {
			LOG.error("查询促销信息是失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("处理促销信息失败"));
		}
	}

	/**
	 * 
	 * <p>
	 * 名称：selectedPromotionProcess
	 * </p>
	 * <p>
	 * 描述：处理选中的促销信息
	 * </p>
	 *
	 * @param promotionItemJsonStr       选中促销活动
	 * @param saleGoodsListJsonStr       商品列表
	 * @param salesInfoJStr				销售单
	 * @param choosePromotionItemJsonStr 促销活动，选中和未选中的数据
	 *
	 */
	public static String selectedPromotionProcess(String promotionItemJsonStr, String saleGoodsListJsonStr,
			String salesInfoJStr, String choosePromotionItemJsonStr) {
		try {
			return dealSelectPromotion(promotionItemJsonStr, saleGoodsListJsonStr, salesInfoJStr, choosePromotionItemJsonStr);
		} catch (Exception e) {
			LOG.error("查询促销信息是失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("处理促销信息失败"));
		}
	}

	/**
	 * 普通销售：根据后台返回的参数生成“普通”促销明细表
	 *
	 * @param salesItemListJStr
	 * @param salesPromotionItemsJStr
	 * @param ruleGiftGoodsJStr
	 * @param salesInfoJStr
	 * @param preSalesActivity
	 */
	public static String submitPromotion(String salesItemListJStr, String salesPromotionItemsJStr,
			String ruleGiftGoodsJStr, String salesInfoJStr, String preSalesActivity) {
		try {
			// A null or empty item list is rejected before any parsing.
			if (StringUtils.isNullOrEmpty(salesItemListJStr)) {
				return JSON.toJSONString(JsonResultFactory.error("参数错误，商品信息为空"));
			}
			return salesPromotionItems(salesItemListJStr, salesPromotionItemsJStr, ruleGiftGoodsJStr, salesInfoJStr,
					preSalesActivity);
		} catch (Exception e) {
			LOG.error("处理促销信息失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("处理促销信息失败"));
		}
	}

	/**
	 * checkout界面选择商品后，查找商品对应的促销活动
	 * 1、过滤掉券、GWD商品以及不参与促销的商品
	 * 2、查找门店的活动并按条件筛选
	 * 3、按活动类型整理展示的活动列表
	 * 4、结合前台选中的活动，处理选中与未选中的活动
	 *
	 * @param salesInfoJStr
	 * @param salesItemListJStr
	 *
	 */
	private static String dealSalesPromotion(String salesInfoJStr, String salesItemListJStr,
			String promotionItemJsonStr, String preSalesActivity, Boolean preGoodsSalesFlag)
			throws Exception {
		Map<String, Object> map = new HashMap<>();
		// Both the header and the item list are required.
		if (StringUtils.isNullOrEmpty(salesInfoJStr) || StringUtils.isNullOrEmpty(salesItemListJStr)) {
			return JSON.toJSONString(JsonResultFactory.error("参数错误"));
		}
		List<GoodsSalesItemPojo> salesTempList = JSON.parseArray(salesItemListJStr, GoodsSalesItemPojo.class);
		// An item array that parses to nothing is rejected.
		if (CollectionUtils.isEmpty(salesTempList)) {
			return JSON.toJSONString(JsonResultFactory.error("参数错误，解析异常！"));
		}
		// 初始化销售头单信息
		GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);
		// A missing sales date defaults to the current time, so date-based filtering always has a
		// value.
		if (null == salesInfo.getSalesDate()) {
			salesInfo.setSalesDate(new Date());
		}

		// Every call replaces these static fields, so they hold the most recent request only.
		// Helpers such as the rule checks read memberId from here.
		curSalesList = salesTempList;
		// 获取每一个商品资料
		if (CollectionUtils.isNotEmpty(curSalesList)) {
			// 获取商品资料
			List<String> goodsIdList = curSalesList.stream().map(p -> p.getGoodsId()).collect(Collectors.toList());
			goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
		}
		memberId = salesInfo.getMemberId();
        List<GoodsPromotionBase> allGoodsPromotionList = null; // 当前所有的商品促销信息

        // 查找该门店相关的各种促销活动基本信息
        allGoodsPromotionList = GoodsPromotionBaseService.findList(salesInfo.getSalesdepartId(), preSalesActivity);
        List<GoodsPromotionBase> partPromotionList = filterPromotionByCond(salesInfo, allGoodsPromotionList);

        // Returns success with no data when the store has no matching promotions.
        if (partPromotionList.isEmpty()) {
            return JSON.toJSONString(JsonResultFactory.success("商品没有对应的促销信息", null));
        }

		// 读取当前系统gwd商品
        String gwdBarCode = Global.getPosProperties("pos.gwd.barcode", "");
        // Stays null when the property is blank or unset.
        String[] gwdBarCodes = null;
        if (!StringUtils.isNullOrEmpty(gwdBarCode)) {
            gwdBarCodes = gwdBarCode.split(",");
        }

        // 过滤掉券、GWD商品以及不参与促销的商品
        List<String> allGoodsIdList = new ArrayList<>();
        // This list is the same object as curSalesList, so items removed here also disappear from
        // curSalesList.
        Iterator<GoodsSalesItemPojo> it = salesTempList.iterator();
        while (it.hasNext()) {
			GoodsSalesItemPojo item = it.next();
			if (item.isTicketFlag()) {
				it.remove();
				continue;
			}
			if (isGwd(gwdBarCodes, item.getBarCode())) {
				it.remove();
				continue;
			}
			// 回收商品需要重新处理促销
			if (item.isRecoveryFlag()) {
				item.setIspromotion(null);
			}
			// Items already marked "1" are dropped, so a promotion is never offered twice for the
			// same item.
			if ("1".equals(item.getIspromotion())) {
				it.remove();
				continue;
			}
			if (null != item.getGoodsId()) {
				allGoodsIdList.add(item.getGoodsId());
			}
		}
        // This runs after filtering, so prices are reset only for items that can still take a
        // promotion.
        setDealPriceByTwoSelectPromotion(salesInfo, salesTempList);

		if (partPromotionList.isEmpty()) {
			map.put("promotionShowList", new ArrayList<>());
			return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
		}

		List<PromotionSelectPojo> promotionShowList = new ArrayList<>();
        // 找到该商品对应的活动信息
        for (GoodsPromotionBase proItem : partPromotionList) {
            // 会员专柜限制
            if ("10".equals(proItem.getPromotionType())
                    && !getAutoJoinFlag(proItem.getFunctions()) && null != proItem.getGoodsId()) {
                // This branch does not continue, so the same promotion can also match the later
                // type checks.
                promotionShowList.addAll(checkPromMemberLevel(proItem, salesTempList, salesInfo));
            }

            // 折上折促销
            if ("25".equals(proItem.getPromotionType())
                && !getAutoJoinFlag(proItem.getFunctions()) && null != proItem.getGoodsId()) {
                promotionShowList.addAll(checkPromMemberLevel(proItem, salesTempList, salesInfo));
                continue;
            }

            if ("17".equals(proItem.getPromotionType())) {
            	// dNum stays null on the goods path. On the rule path it must come back non-null,
            	// or the promotion is skipped.
            	Long dNum = null;
                // 检查商品数量或规则条件
				if (null != proItem.getGoodsId()) {
					if (isExcessNumber(salesTempList, proItem)) continue;
				} else if (null != proItem.getRuleId()) {
					dNum = judgeExRulesList(memberId, proItem, salesTempList);
					if (null == dNum) continue;
				}

                // 抵扣类活动不传入数量
                if ("deduction".equals(proItem.getUnit())) {
                    dNum = null;
                }
                putInPromotionShowList(promotionShowList, proItem, dNum);

                continue;
            }

            if ("13".equals(proItem.getPromotionType())
                || "14".equals(proItem.getPromotionType())
                || "15".equals(proItem.getPromotionType()) && !getAutoJoinFlag(proItem.getFunctions())) {
                if (null != proItem.getGoodsId()) {
                    boolean flag = isGoodsAndNumber(salesTempList, allGoodsIdList, proItem);
                    if (flag) continue;
                } else if (null != proItem.getRuleId() && !judgeRulesList(memberId, proItem, salesTempList)) {
					continue;// 不在规则中
				}
                putInPromotionShowList(promotionShowList, proItem, null);
                continue;
            }

			// 优惠券免费赠送，需要展示
			if ("11".equals(proItem.getPromotionType())) {
				dealMoneyPromotion(promotionShowList, salesTempList, proItem, allGoodsIdList);
				continue;
			}
			// 满件打折需要先验证件数
			if ("12".equals(proItem.getPromotionType())) {
				dealNumberPromotion(promotionShowList, salesTempList, proItem, allGoodsIdList);
				continue;
			}
			// 拼团活动 需要筛选是否有多件该商品
			if ("16".equals(proItem.getPromotionType())) {
				if (null != proItem.getGoodsId()) {
					// 件数条件检查
                    boolean flag = isGoodsAndNumber(salesTempList, allGoodsIdList, proItem);
					if (flag) continue;
				} else if (null != proItem.getRuleId()) {
					// 规则条件检查
					boolean extFlag = false; // 是否有商品在规则中
					if (null != proItem.getRuleId()) {
						for (GoodsSalesItemPojo salesItem : salesTempList) {
							// A fresh empty map is passed for each item, so nothing carries over
							// between items.
							if (checkInRules(memberId, salesItem, proItem.getRuleId(), new HashMap<>())) {
								extFlag = true;
								break;
							}
						}
					}
					if (!extFlag) {
						continue;// 不在规则中
					}
				}
				putInPromotionShowList(promotionShowList, proItem, null);
				continue;
			}
        }

      	// 同步前台选中的活动状态
        List<PromotionSelectPojo> selectPromotionList = JSON.parseArray(promotionItemJsonStr, PromotionSelectPojo.class);
        // With no earlier selections, the show list is returned as built.
        if (null == selectPromotionList || null == promotionShowList || selectPromotionList.isEmpty() || promotionShowList.isEmpty()) {
            map.put("promotionShowList", promotionShowList);
            return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
        }
        List<String> selectPromotionCodes = new ArrayList<>();
        List<PromotionSelectPojo> promotionSelectList = new ArrayList<>(); // 已经选中的活动
        for (PromotionSelectPojo item : selectPromotionList) {
            // Only entries that were checked or disabled are copied. Matching is by id, and only
            // the first match is updated.
            if (item.realChecked || item.isDisabled()) {
                for (PromotionSelectPojo one : promotionShowList) {
                    if (item.getId().equals(one.getId())) {
                        one.setRealChecked(item.realChecked);
                        one.setDisabled(item.disabled);
                        // 出售返券的活动，不能将TicketClassId改为空
                        if (!StringUtils.isNullOrEmpty(item.getTicketClassId())) {
                            one.setTicketClassId(item.getTicketClassId());
                        }
                        if (item.realChecked) {
                            selectPromotionCodes.add(one.getCode());
                            promotionSelectList.add(one);
                        }
                        break;
                    }
                }
            }
        }
        // 判断选中的活动是否有变化
        if (selectPromotionList.size() == promotionShowList.size()) {
            Set<String> oldCodeSet = selectPromotionList.stream().map(item -> item.getCode()).collect(Collectors.toSet());
            Set<String> newCodeSet = promotionShowList.stream().map(item -> item.getCode()).collect(Collectors.toSet());
            Set<String> union = new HashSet<>(oldCodeSet);
            union.addAll(newCodeSet);
            Set<String> intersection = new HashSet<>(oldCodeSet);
            intersection.retainAll(newCodeSet);
            union.removeAll(intersection);
            if (union.isEmpty()) {
                selectPromotionCodes.clear();
            }
        }

        if (CommonUtils.isNotEmpty(selectPromotionCodes)) {
            List<GoodsSalesItemPojo> selectPromGoodsRelaList = new ArrayList<>(); // 选中活动商品关联表
            // Starts with every remaining item, and items unrelated to the chosen promotions are
            // removed later.
            selectPromGoodsRelaList.addAll(salesTempList); // 先初始化所有商品，再慢慢删除没关联的商品
            List<PromotionSelectPojo> promotionNotSelectList = promotionShowList.stream().filter(
                item -> !selectPromotionCodes.contains(item.getCode())
            ).collect(Collectors.toList());

            List<PromotionSelectPojo> promotionSelectListTemp = new ArrayList<>();
            sortPromotionList(promotionShowList, promotionNotSelectList, promotionSelectListTemp);
            dealSelectedPromotion(promotionShowList, salesTempList, promotionSelectList, promotionSelectListTemp, selectPromGoodsRelaList);

            dealNotSelectedPromotion(salesTempList, promotionSelectList, promotionNotSelectList, promotionSelectListTemp);
        }

		map.put("promotionShowList", promotionShowList);
		return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
	}

	/**
	 * 重新设置商品的成交价格
	 * 
	 * @param salesInfo
	 * @param salesTempList
	 */
	private static void setDealPriceByTwoSelectPromotion(GoodsSalesInfoPojo salesInfo, List<GoodsSalesItemPojo> salesTempList) {
		for (GoodsSalesItemPojo item : salesTempList) {
        	// 第一次赋值
        	if (!item.autoDiscount && !item.autoPackageDis && StringUtils.isNullOrEmpty(item.manualDiscount) || null == item.getOriDealPrice()) {
				// Members start from the member price, everyone else from the sales price.
				if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
					item.setOriDealPrice(item.getOriSMmberPrice());
				} else {
					item.setOriDealPrice(item.getOriSalesPrice());
				}
			}

            // Items that are neither in a promotion nor shared keep their current deal price.
            if (!item.isInPromotion() && !P_SHARE_FLAG.equals(item.getPromotionShare())) {
                continue;
            }
        	// 超级会员价格低的情况，使用超级会员价格
        	if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId()) && null != item.getSuperSalesPrice() && item.getSuperSalesPrice() < item.getOriDealPrice()) {
				item.setDealPrice(item.getSuperSalesPrice());
			} else if (!item.autoDiscount || !item.autoPackageDis) {
                item.setDealPrice(item.getOriDealPrice());
            }
			// For example, a deal price of 10 with 3 units gives a total of 30.
			item.setTotalPrice(item.getDealPrice() * item.getSalesNumber());
		}
	}

	/**
	 * 
	 * <p>
	 * 名称：checkTicketNo
	 * </p>
	 * <p>
	 * 描述：校验券号
	 * </p>
	 *
	 * @param ticketNo
	 * @param promtionItemJsonStr
	 * @param saleGoodsListJsonStr
	 * @param choosePromtionId
	 *
	 */
	public static String checkTicketNo(String ticketNo, String promtionItemJsonStr, String saleGoodsListJsonStr,
			String choosePromtionId) {
		try {
			return validateTicketNo(ticketNo, promtionItemJsonStr, saleGoodsListJsonStr, choosePromtionId);
		} catch (Exception e) {
			LOG.error("券码校验失败,", e);
			return JSON.toJSONString(JsonResultFactory.error("券码校验失败"));
		}
	}

}
