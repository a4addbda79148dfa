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
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.login.User;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Arrays;
import org.apache.commons.dbutils.DbUtils;
import com.belbelio.common.utils.SnowIdUtils;
import java.sql.SQLException;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.StringJoiner;
import com.belbelio.pos.onlinepay.SybUtil;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Collection;
import java.util.TreeMap;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.shop.ShopService;
import java.util.TreeSet;
import java.text.SimpleDateFormat;
import com.belbelio.pos.msmember.MsAcctBookConfig;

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


    /**
     * Passed as the member to both rule checks. This method only reads it.
     */

    /**
     * 判断赠品是否满足赠送条件
     *
     * @param giftBarCode          赠品条形码
     * @param promtion             当前选择的促销信息
     * @param ruleGiftGoodsMapJStr 当前选取的规则里面，已设置的赠品
     * @return
     */
    public static String checkRuleGiftGoods(String giftBarCode, String promtion, String ruleGiftGoodsMapJStr, String salesInfoJStr, String salesGoodsListStr, String giftNumberStr, String preSalesActivityJson) {
        // Every path returns a JSON result string. Exceptions are logged and turned into the
        // generic "not eligible" error.
        try {
            if (StringUtils.isNullOrEmpty(giftBarCode)) {
                return JSON.toJSONString(JsonResultFactory.error("商品条码不能为空!"));
            }
            //预售活动信息，不为空时不做库存校验
            PreSalesActivity preSalesActivity = null;
            // A pre-sales activity makes the stock check below be skipped.
            if (!StringUtils.isNullOrEmpty(preSalesActivityJson)) {
                preSalesActivity = JSON.parseObject(preSalesActivityJson, PreSalesActivity.class);
            }
            GoodsBase goodsInfo = GoodsBaseUtils.getGoodsInfoByBarCodeWithOther(giftBarCode);
            if (goodsInfo == null) {
                return JSON.toJSONString(JsonResultFactory.error("商品信息不存在或者状态不正确!"));
            }

            // The status from this query replaces the status from the barcode lookup. If the query
            // returns nothing, the lookup status is kept.
            List<GoodsBase> goodsBaseList = queryGoodsBaseStatusByGoodsId(Arrays.asList(goodsInfo.getId()));
            if (null != goodsBaseList && !goodsBaseList.isEmpty()) {
                goodsInfo.setStatus(goodsBaseList.get(0).getStatus());
            }
            String limitStatus = Global.getPosProperties("pos.goods.limitstatus", "");
            // The limit status config is checked as a comma-separated list. A gift whose status is
            // in it is refused.
            if (containsCharFlag(limitStatus, ",", goodsInfo.getStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("商品状态不支持销售!"));
            }

            GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);
            boolean showCurrentDeposit = false;
            if (null != salesInfo) {
                // A deposit order also skips the stock check.
                if (salesInfo.isShowCurrentDeposit()) {//当前商品是否是订单 是订单则不处理
                    showCurrentDeposit = true;
                }
            }
            //当前选择的促销信息
            PromotionSelectPojo choosePromtion = JSON.parseObject(promtion, PromotionSelectPojo.class);
            if (null == choosePromtion) {
                return JSON.toJSONString(JsonResultFactory.error("促销信息不存在!"));
            }
            setPromDetail(choosePromtion);
            String giftRule = null;

            int giftNumber = 1;
            // Defaults to one gift. A non-numeric value throws and ends in the generic error at
            // the bottom.
            if (!StringUtils.isNullOrEmpty(giftNumberStr)) {
                giftNumber = Integer.parseInt(giftNumberStr);
            }
            GoodsSalesItemPojo goodsItem = setGiftItem(goodsInfo, giftNumber, false);

            // With no rule ids there is nothing to check, and the generic error is returned.
            if (null != choosePromtion.getRulesId()) {
                Map<String, GoodsBase> goodsBaseMapParam = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(Arrays.asList(goodsItem.getGoodsId()));
                String[] ruleIds = choosePromtion.getRulesId().split("\\,");//规则id
                // The first rule id that accepts the gift wins, so the order in rulesId decides
                // which rule limits and prices it.
                for (String ruleId : ruleIds) {
                    if (excutePromotionRule(memberId, goodsItem, ruleId, goodsBaseMapParam)) {
                        giftRule = ruleId;
                        break;
                    }
                }
                if (null == giftRule) {
                    return JSON.toJSONString(JsonResultFactory.error("该赠品不满足赠送条件!"));
                }

                //已设置的赠品信息
                List<GoodsSalesItemPojo> giftList = new ArrayList<>();
                // The candidate goes first. Gifts already set for this promotion follow, and only
                // those with a positive quantity are included.
                giftList.add(goodsItem);

                Map<String, List<JSONObject>> ruleGiftGoodsMap = JSON.parseObject(ruleGiftGoodsMapJStr, Map.class);
                List<JSONObject> ruleGiftGoodsList = ruleGiftGoodsMap.get(choosePromtion.getId());
                for (JSONObject item : ruleGiftGoodsList) {
                    GoodsSalesItemPojo aa = JSON.toJavaObject(item, GoodsSalesItemPojo.class);
                    if (aa.getSalesNumber() > 0) {
                        giftList.add(aa);
                    }
                }

                String[] amount = choosePromtion.getDetailNumber().split("\\,");
                String[] promotionPrice = choosePromtion.getPromotionPrice().split("\\,");

                // Rule ids, detail numbers and promotion prices are comma lists that are passed
                // together so each rule gets its own amount and price.
                Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
                Map<String, String> rulePromotionPrices = getGoodsPromotionPrice(ruleIds, promotionPrice);

                int num = 0;
                int giftCheckNum = 0;

                List<String> goodsIdList = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(giftList)) {
                    goodsIdList = giftList.stream().map(p -> p.getGoodsId()).collect(Collectors.toList());
                }
                // The map is rebuilt for every gift goods, because the rule check below needs base
                // info for each item, not just the candidate.
                goodsBaseMapParam = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
                for (GoodsSalesItemPojo item : giftList) {
                    // giftCheckNum sums every gift entry with the same barcode and is used for the
                    // stock check. num sums every gift accepted by the chosen rule and is used for
                    // the rule limit.
                    if (goodsInfo.getBarCode().equals(item.getBarCode())) {//判断是否是同一个
                        giftCheckNum += item.getSalesNumber();
                    }
                    if (excutePromotionRule(memberId, item, giftRule, goodsBaseMapParam)) {
                        num = item.getSalesNumber() + num;
                    }
                }
                //判断库存
                List<GoodsSalesDepositDetail> goodsSalesDepositDetail = new ArrayList<>();
                Connection connH2DB = null;
                try {
                    connH2DB = DataBaseHelper.getLocalH2DBConn();
                    //获取库存信息
                    GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
                    //当前订单所选择的商品信息
                    List<GoodsSalesItemPojo> goodsSalesList = new ArrayList<>();
                    //商品已扫进列表的数量
                    Integer goodsNumberSum = 0;
                    //获取当前订单所选择的商品信息
                    if (!StringUtils.isNullOrEmpty(salesGoodsListStr)) {
                        goodsSalesList = JSON.parseArray(salesGoodsListStr, GoodsSalesItemPojo.class);
                    }
                    String goodsId = goodsItem.getGoodsId();
                    //统计该商品已在列表中的数量
                    goodsNumberSum = goodsSalesList.stream().filter(it -> goodsId.equals(it.getGoodsId())).map(GoodsSalesItemPojo::getSalesNumber).reduce((o1, o2) -> o1 + o2).orElse(0);
                    //非预售、非寄存订单且不允许负库存时，校验库存
                    if (null == preSalesActivity && !showCurrentDeposit) {
                        if (Global.getPosProperties("negative.stock.flag").equals("false")) {
                            // Stock check: it fails when stock is below this gift's quantity
                            // (giftCheckNum) plus the same goods already in the sales list. For
                            // example, stock 3, 2 in the list and a gift of 2 gives 3 < 4, so it
                            // fails.
                            if (null != goodInvCtrl && goodInvCtrl.getQuantity() < giftCheckNum + goodsNumberSum) {
                                //判断品类是否限制负库存销售
                                boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsItem.getKindCode(), goodsItem.getKindId(), goodsId);
                                //关闭数据库连接
                                DbUtils.close(connH2DB);
                                if (invCtrlFlag) {
                                    GoodsDetailValue goodsDetail = getGoodsDetailInfo(goodsId);
                                    //这里取得是品类的参数,如果参数为空,就是全部支持寄存
                                    String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                                    String kindCode = goodsDetail.getKindCode();
                                    boolean limitDepositFlag = false;
                                    if (!StringUtils.isNullOrEmpty(limitByKind) && !StringUtils.isNullOrEmpty(kindCode)) {
                                        String[] kindCodeList = limitByKind.split(",");
                                        for (String code : kindCodeList) {
                                            // Prefix match: kind code "0102" matches a configured
                                            // code "01".
                                            if (kindCode.indexOf(code, 0) == 0) {
                                                limitDepositFlag = true;
                                                break;
                                            }
                                        }
                                    }
                                    //获取寄存功能的配置开关
                                    boolean isDiffPosRefund = Global.getFuncConfig() != null ? Global.getFuncConfig().get("isDepositFunc").equals(true) : false;
                                    String depositType = Global.getPosConfigEnv("arm-pos.properties", "pos.depositFuncOpen.type", "");
                                    // Deposit is the fallback only when every condition holds: the
                                    // kind is not blocked, a member is set, the deposit menu is
                                    // "true", the deposit function is on, and the type contains
                                    // "3". In any other case an out-of-stock error is returned.
                                    if (limitDepositFlag || StringUtils.isNullOrEmpty(salesInfo.getMemberId()) || !"true".equals(Global.MENUDEPOSIT) || !isDiffPosRefund || depositType.indexOf("3") <= -1) {
                                        // This message is chosen only when the blocked kind is the
                                        // sole reason deposit is refused.
                                        if (limitDepositFlag && !StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && "true".equals(Global.MENUDEPOSIT) && isDiffPosRefund && depositType.indexOf("3") > -1) {
                                            return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")\n库存不足，且该品类不能寄存"));
                                        }
                                        User currentUser = (User) Global.getContext("currentUser");
                                        // Any switch value other than "0" shows the current stock
                                        // quantity in the message.
                                        if (!"0".equals(currentUser.getShopStockSwitch())) {
                                            return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")\n库存不足,当前库存数量：" + goodInvCtrl.getQuantity()));
                                        }
                                        return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")\n库存不足"));
                                    } else {
                                        //剩余库存数量
                                        long balanceQuantity = goodInvCtrl.getQuantity() - goodsNumberSum;
                                        //寄存单需要保存的数量
                                        long giftNum = 0;
                                        long totalNum = 0;
                                        if (balanceQuantity <= 0) {
                                            giftNum = goodsItem.getSalesNumber();
                                        } else {
                                            giftNum = goodsItem.getSalesNumber() - balanceQuantity;
                                        }
                                        if (goodInvCtrl.getQuantity() <= 0) {
                                            totalNum = goodsItem.getSalesNumber() + goodsNumberSum;
                                        } else {
                                            totalNum = goodsItem.getSalesNumber() + goodsNumberSum - goodInvCtrl.getQuantity();
                                        }
                                        // A deposit line is built only when the gift itself
                                        // exceeds the remaining stock.
                                        if (giftNum > 0) {
                                            GoodsSalesDepositDetail depositDetail = new GoodsSalesDepositDetail();
                                            depositDetail.setGoodsId(goodsId);
                                            //库存数量
                                            depositDetail.setQuantity(goodInvCtrl.getQuantity());
                                            //需要销售的数量
                                            depositDetail.setSalesNumber((long) (goodsItem.getSalesNumber() + goodsNumberSum));
                                            //可寄存数量 = 需要销售的数量 - 当前库存的数量
                                            depositDetail.setDepositNumber(totalNum);
                                            depositDetail.setKindCode(kindCode);
                                            depositDetail.setBarCode(goodsDetail.getBarCode());
                                            depositDetail.setGoodsName(goodsItem.getGoodsName());
                                            depositDetail.setGiftNumber((long) goodsItem.getSalesNumber());
                                            depositDetail.setGiftDepositNumber(giftNum);
                                            //购买单位
                                            depositDetail.setManageMode(goodsItem.getManageMode());
                                            goodsSalesDepositDetail.add(depositDetail);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    DbUtils.close(connH2DB);
                    //如果库存不为空，就设置库存的数量，若为空的话不处理
                    if (null != goodInvCtrl) {
                        // Stock from the inventory control record replaces the base quantity
                        // copied in setGiftItem. Without a record, that quantity is kept.
                        goodsItem.setQuantity(goodInvCtrl.getQuantity());
                    }
                } catch (Exception e) {
                    // The connection is closed on failure and the exception is rethrown. The outer
                    // catch logs it and returns the generic error.
                    DbUtils.close(connH2DB);
                    throw e;
                }
                // If the rule has no configured amount, neither the quantity limit nor the price
                // is applied.
                if (null != ruleAmounts.get(giftRule)) {
                    //规则允许的赠品数量，超出则返回提示
                    int ruleNum = Integer.valueOf(ruleAmounts.get(giftRule));
                    //多倍促销时按倍数放大规则数量
                    long dnum = 1;
                    // For multiple promotions the allowed gift count is scaled, so rule 2 with
                    // DNum 3 allows 6.
                    if (null != choosePromtion.getDNum() && choosePromtion.getDNum() > 1) {
                        dnum = choosePromtion.getDNum();
                        ruleNum = (int) (ruleNum * dnum);
                    }

                    // num counts the candidate gift plus the already set gifts that satisfy the
                    // same rule.
                    if (num > ruleNum) {
                        return JSON.toJSONString(JsonResultFactory.error("赠品项数量不能大于" + ruleNum));
                    } else {
                        if (null != rulePromotionPrices.get(giftRule)) {
                            Long price = Long.valueOf(rulePromotionPrices.get(giftRule));
                            boolean giftDisFlag = getGiftDisFlag(choosePromtion.getFunctions());
                            if (giftDisFlag) {//是否赠品打折
                                // The configured price is read as a ratio over 10000 when gifts
                                // are discounted. For example, 8000 means 0.8, so sales price 1500
                                // becomes 1200.
                                BigDecimal disValue = (new BigDecimal(price)).divide(new BigDecimal(10000));
                                BigDecimal dealPrice = disValue.multiply(new BigDecimal(goodsItem.getSalesPrice())).setScale(0);
                                goodsItem.setDealPrice(dealPrice.longValue());
                            } else {
                                goodsItem.setDealPrice(price);
                            }
                            // The total is recomputed as deal price times quantity once a rule
                            // price has been applied.
                            goodsItem.setTotalPrice(goodsItem.getDealPrice() * goodsItem.getSalesNumber());
                        }
                    }
                }
                Map<String, Object> map = new HashMap<>();
                map.put("giftGoodsItem", goodsItem);
                // "mapAuto" is present only when a deposit line was built.
                if (!goodsSalesDepositDetail.isEmpty()) {
                    map.put("mapAuto", goodsSalesDepositDetail);
                }
                return JSON.toJSONString(JsonResultFactory.success("获取赠品信息成功", map));
            }
        } catch (Exception e) {
            LOG.error("该赠品不满足赠送条件,", e);
        }
        return JSON.toJSONString(JsonResultFactory.error("该赠品不满足赠送条件"));
    }

    /**
     * 根据商品信息生成赠品明细
     *
     * @param goodsInfo    商品信息
     * @param salesNum     赠品数量
     * @param ruleGiftFlag 是否规则赠品
     * @return
     */
    public static GoodsSalesItemPojo setGiftItem(GoodsBase goodsInfo, int salesNum, boolean ruleGiftFlag) {
        // Builds a gift line from base goods data. The deal price starts at the sales price and is
        // overwritten by rule pricing in checkRuleGiftGoods.
        GoodsSalesItemPojo goodsItem = new GoodsSalesItemPojo();
        goodsItem.setGoodsId(goodsInfo.getId());
        goodsItem.setGoodsCode(goodsInfo.getCode());
        goodsItem.setBarCode(goodsInfo.getBarCode());
        goodsItem.setGoodsName(goodsInfo.getName());
        goodsItem.setModalId(goodsInfo.getModalId());
        goodsItem.setUnit(goodsInfo.getUnit());
        goodsItem.setSalesPrice(goodsInfo.getSalesPrice());
        goodsItem.setMemberPrice(goodsInfo.getMemberPrice());
        goodsItem.setSpecialMsPrice(goodsInfo.getSpecialMsPrice());
        goodsItem.setSpecialMsPrice2(goodsInfo.getSpecialMsPrice2());
        goodsItem.setSpecialMsPrice3(goodsInfo.getSpecialMsPrice3());
        goodsItem.setSpecialMsPrice4(goodsInfo.getSpecialMsPrice4());
        goodsItem.setSpecialMsPrice5(goodsInfo.getSpecialMsPrice5());
        goodsItem.setSpecialMsPriceFlag(goodsInfo.isSpecialMsPriceFlag());

        goodsItem.setDealPrice(goodsInfo.getSalesPrice());
        goodsItem.setSalesNumber(salesNum);
        goodsItem.setRuleGiftFlag(ruleGiftFlag);
        goodsItem.setTotalPrice(goodsItem.getDealPrice());
        goodsItem.setBrandCode(goodsInfo.getBrandCode());
        goodsItem.setKindCode(goodsInfo.getKindCode());
        goodsItem.setBrandId(goodsInfo.getBrandId());
        goodsItem.setKindId(goodsInfo.getKindId());
        goodsItem.setQuantity(goodsInfo.getQuantity());
        goodsItem.setSecurityCodeFlag(goodsInfo.getExField10());

        goodsItem.setStyle(goodsInfo.getStyle());
        goodsItem.setManageMode(goodsInfo.getManageMode());
        goodsItem.setBrandCode(goodsInfo.getBrandCode());
        goodsItem.setKindCode(goodsInfo.getKindCode());

        goodsItem.setPrmDisType(goodsInfo.getPrmDisType());
        goodsItem.setPrmGoodsBarcode(goodsInfo.getPrmGoodsBarcode());
        goodsItem.setPrmGoodsCode(goodsInfo.getPrmGoodsCode());
        goodsItem.setPrmGoodsKindCode(goodsInfo.getPrmGoodsKindCode());
        goodsItem.setPrmGoodsBrandCode(goodsInfo.getPrmGoodsBrandCode());
        return goodsItem;
    }

	
	/**
	 * 当前销售商品列表 <br/>
	 */
	/**
	 * 商品ID对应的商品基础信息 <br/>
	 */
	
	
	/**
	 * 前端选择赠品之后，校验赠品数量 <br/>
	 */
	public static String  checkRuleGiftItemNum(String promtion,String goodsItem,String goodsListJStr,String salesInfoJStr,String salesGoodsListStr,String preSalesActivityJson){
		try {
			PromotionSelectPojo choosePromtion = JSON.parseObject(promtion,PromotionSelectPojo.class);
			if (null == choosePromtion) {
				return JSON.toJSONString(JsonResultFactory.error("促销信息不存在!"));
			}
			GoodsSalesItemPojo goods = JSON.parseObject(goodsItem,GoodsSalesItemPojo.class);
			if (null == goods) {
				return JSON.toJSONString(JsonResultFactory.error("商品项信息不存在!"));
			}
			PreSalesActivity preSalesActivity = null;
			if(!StringUtils.isNullOrEmpty(preSalesActivityJson)){
				preSalesActivity = JSON.parseObject(preSalesActivityJson,PreSalesActivity.class);
			}
			GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);
			List<GoodsBase>  goodsBaseList = queryGoodsBaseStatusByBarcode(Arrays.asList(goods.getBarCode()));
			
			if (CollectionUtils.isNotEmpty(goodsBaseList)) {
				GoodsBase goodsInfo = goodsBaseList.get(0);
				String limitStatus = Global.getPosProperties("pos.goods.limitstatus","");
				// Goods whose status is in the comma separated limit list cannot be sold.
				if (containsCharFlag(limitStatus,",",goodsInfo.getStatus())) {
					return JSON.toJSONString(JsonResultFactory.error("商品状态不支持销售!"));
				}
				boolean showCurrentDeposit = false;
				if(null != salesInfo && salesInfo.isShowCurrentDeposit()){
					showCurrentDeposit = true;
				}
				List<GoodsSalesDepositDetail> goodsSalesDepositDetail = new ArrayList<GoodsSalesDepositDetail>();
				// The stock check runs only with no presale activity, with current deposit not
				// shown, and when negative stock is turned off.
				if (null == preSalesActivity && !showCurrentDeposit && Global.getPosProperties("negative.stock.flag").equals("false")) {
					Connection connH2DB=null;
					try {
						connH2DB= DataBaseHelper.getLocalH2DBConn();
						GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goods.getGoodsId());
						List<GoodsSalesItemPojo> goodsSalesList = new ArrayList<>();
						Integer goodsNumberSum = 0;
						if (!StringUtils.isNullOrEmpty(salesGoodsListStr)) {
							goodsSalesList = JSON.parseArray(salesGoodsListStr, GoodsSalesItemPojo.class);
						}
						String goodsId = goods.getGoodsId();
						// Counts the same goods already in the cart, 0 when the cart list is empty
						// or holds none of it.
						goodsNumberSum = goodsSalesList.stream().filter(it -> goodsId.equals(it.getGoodsId()))
								.map(GoodsSalesItemPojo::getSalesNumber).reduce((sum, number) -> sum + number).orElse(0);//统计商品总数量
						//处理寄存开关
						if(!(salesInfo.isShowCurrentDeposit())) {
							// Stock is short when the stock count is below this row plus the same
							// goods already in the cart; manage mode "2" skips the check. Example:
							// stock 5, cart 3, this row 4 gives 5 < 7, so it is short.
							if (null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode()) && goodInvCtrl.getQuantity() < goods.getSalesNumber() + goodsNumberSum) {
								boolean invCtrlFlag=GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB,goods.getKindCode(),goods.getKindId(),goodsId);
								// The connection is closed before the deposit branch, which may
								// return early; closing it again later has no effect on an already
								// closed JDBC connection.
								DbUtils.close(connH2DB);
								if(invCtrlFlag) {
									GoodsDetailValue goodsDetail=getGoodsDetailInfo(goodsId);
									String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
									String kindCode= goodsDetail.getKindCode();
									boolean limitDepositFlag=false;
									if(!StringUtils.isNullOrEmpty(limitByKind) && !StringUtils.isNullOrEmpty(kindCode)) {
										String[] kindCodeList = limitByKind.split(",");
										for (String code : kindCodeList) {
											// A kind code matches when it starts with any
											// configured code, so "01" matches "0102".
											if (kindCode.indexOf(code, 0) == 0) {
												limitDepositFlag = true;
												break;
											}
										}
									}
									boolean isDiffPosRefund =  Global.getFuncConfig() != null && Global.getFuncConfig().get("isDepositFunc").equals(true) ? true: false;
									String depositType=Global.getPosConfigEnv("arm-pos.properties", "pos.depositFuncOpen.type", "");
									//寄存权限
									if(!limitDepositFlag && !StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && "true".equals(Global.MENUDEPOSIT) && isDiffPosRefund && depositType.indexOf('3') > -1) {//可寄存购买
										// Example: stock 5, cart 3, this row 4 gives balance 2,
										// giftNum 4 - 2 = 2 and num 4 + 3 - 5 = 2. With stock 0,
										// giftNum is the whole row (4) and num is the whole total
										// (7).
										long balanceQuantity = goodInvCtrl.getQuantity() - goodsNumberSum;//剩余可以销售数量
										//根据剩余数量计算赠品寄存数
										long giftNum = balanceQuantity <= 0 ? goods.getSalesNumber() : goods.getSalesNumber() - balanceQuantity;//库存不够则该行商品中全部为寄存，不足部分则为寄存，其他为正常销售
										long num = goodInvCtrl.getQuantity()<=0?(goods.getSalesNumber()+goodsNumberSum):(goods.getSalesNumber()+goodsNumberSum-goodInvCtrl.getQuantity());//有库存则部分寄存;
										if(giftNum>0){
											GoodsSalesDepositDetail depositDetail = new GoodsSalesDepositDetail();
											depositDetail.setGoodsId(goodsId);
											depositDetail.setQuantity(goodInvCtrl.getQuantity());
											depositDetail.setSalesNumber((long) (goods.getSalesNumber() + goodsNumberSum));//销售+库存不够商品所有数量
											depositDetail.setDepositNumber(num);//寄存数量
											depositDetail.setKindCode(kindCode);
											depositDetail.setBarCode(goodsDetail.getBarCode());
											depositDetail.setGoodsName(goods.getGoodsName());
											depositDetail.setGiftNumber((long)goods.getSalesNumber());//赠品数量
											depositDetail.setGiftDepositNumber(giftNum);//赠品寄存数
											depositDetail.setManageMode(goodInvCtrl.getManageMode());
											goodsSalesDepositDetail.add(depositDetail);
										}
									}else if(limitDepositFlag && !StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && "true".equals(Global.MENUDEPOSIT) && isDiffPosRefund && depositType.indexOf('3') > -1){//限于分类禁止寄存
										return JSON.toJSONString(JsonResultFactory.error(goods.getBarCode() + "(" + goods.getGoodsName() + ")\n库存不足，且该品类不能寄存"));
									}else {
										//无寄存权限情况下
										User currentUser = (User)Global.getContext("currentUser");
										// Only a shop stock switch other than "0" shows the stock
										// count in the message.
										if(!"0".equals(currentUser.getShopStockSwitch())) {
											return JSON.toJSONString(JsonResultFactory.error(goods.getBarCode() + "(" + goods.getGoodsName() + ")\n库存不足,当前库存数量："+ goodInvCtrl.getQuantity()));
										}else {
											return JSON.toJSONString(JsonResultFactory.error(goods.getBarCode() + "(" + goods.getGoodsName() + ")\n库存不足"));
										}
									}
								}
							}
						}
						//释放H2数据库连接
						DbUtils.close(connH2DB);
					}catch (Exception e) {
						//释放H2数据库连接
						DbUtils.close(connH2DB);
						// The rethrown error reaches the outer catch, which logs it and returns
						// the generic failure.
						throw e;
					}
				}
				//设置促销明细
				setPromDetail(choosePromtion);
				String giftRule = null;
				Map<String,GoodsBase> goodsBaseMapParam = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(Arrays.asList(goods.getGoodsId()));
				if (choosePromtion.getRulesId() != null) {
					// Rule ids are comma separated; the first rule the current goods satisfies
					// becomes the gift rule, and it stays null when none match.
					String[] ruleIds = choosePromtion.getRulesId().split("\\,");
					for (String ruleId : ruleIds) {
						//当前商品是否满足该规则
						if (excutePromotionRule(memberId,goods, ruleId, goodsBaseMapParam)) {
							giftRule = ruleId;
							break;
						}
					}
					// 购物车中同一个ruleId的赠品选中的数量。
					List<GoodsSalesItemPojo> ruleGifts = new ArrayList<>();
					if(null != goodsListJStr){
						List<GoodsSalesItemPojo> goodsList = JSON.parseArray(goodsListJStr,GoodsSalesItemPojo.class);
						if(null != goodsList && !goodsList.isEmpty()){
							List<String> goodsIdList = goodsList.stream().map(p->p.getGoodsId()).collect( Collectors.toList());
							// The base info map is rebuilt for the whole cart so every cart line
							// can be checked against the gift rule.
							goodsBaseMapParam = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
							for(GoodsSalesItemPojo aa : goodsList){
								if (excutePromotionRule(memberId,aa, giftRule, goodsBaseMapParam)) {
									ruleGifts.add(aa);
								}
							}
						}
					}
					// Gift counts and promotion prices line up by position with the rule ids.
					String[] amount = choosePromtion.getDetailNumber().split("\\,");
					// 每个rule对应一个DetailNumber（赠送数量）和促销价
					String[] promotionPrice = choosePromtion.getPromotionPrice().split("\\,");
					Map<String, String> rulePromotionPrices = getGoodsPromotionPrice(ruleIds, promotionPrice);
					Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
					if (null != ruleAmounts.get(giftRule)) {
						int ruleNum = Integer.valueOf(ruleAmounts.get(giftRule));
						long dnum = 1;
						// A dNum above 1 multiplies the allowed gift count: 2 gifts with dNum 3
						// allow 6.
						if((null != choosePromtion.getDNum()) && (choosePromtion.getDNum() > 1)){
							dnum = choosePromtion.getDNum();
							ruleNum = (int)(ruleNum * dnum);
						}
						int salesNum = 0;
						for(GoodsSalesItemPojo gift : ruleGifts){
							salesNum += gift.getSalesNumber();
						}
						// Every cart line that meets the same rule counts toward the limit.
						if(salesNum > ruleNum){
							return JSON.toJSONString(JsonResultFactory.error("赠品项数量不能大于"+ruleNum));
						}
						if (null != rulePromotionPrices.get(giftRule)) {
							// 按规则促销价修改当前赠品的成交价
							Long price = Long.valueOf(rulePromotionPrices.get(giftRule));
							boolean giftDisFlag = getGiftDisFlag(choosePromtion.getFunctions());
							if (giftDisFlag) {
								// 折扣赠送：按销售价乘以折扣率（万分比）计算成交价
								BigDecimal disValue = new BigDecimal(price).divide(new BigDecimal(10000));
								BigDecimal dealPrice = disValue
										.multiply(new BigDecimal(goods.getSalesPrice())).setScale(0);
								goods.setDealPrice(dealPrice.longValue());
							} else {
								goods.setDealPrice(price);
							}
							// 更新当前赠品的成交总金额
							goods.setTotalPrice(goods.getDealPrice() * goods.getSalesNumber());
						}
					}
				}
				Map<String,Object> map = new HashMap<>();
				map.put("giftGoodsItem", goods);
				if(!goodsSalesDepositDetail.isEmpty()){
					// "mapAuto" is sent only when a row has to be partly or fully deposited.
					map.put("mapAuto", goodsSalesDepositDetail);
				}
				return JSON.toJSONString(JsonResultFactory.success("数量校验成功",map));
			}else {
				return JSON.toJSONString(JsonResultFactory.error("商品信息不存在!"));
			}
		} catch (SQLException e) {
			LOG.error("数量校验失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("数量校验失败"));
		}catch(Exception e){
			LOG.error("数量校验失败：",e);
			return JSON.toJSONString(JsonResultFactory.error("数量校验失败"));
		}
	}
	
	/**
	 * 校验范围赠送赠品数量 <br/>
	 */
	public static String checkRuleGiftGoodsNum(String ruleGiftGoodsMapJStr,String promtionItemJsonStr, String saleGoodsListJsonStr,String choosePromtionId){
		try {
			// Selected gifts are keyed by promotion id; only the list under the chosen id is
			// checked.
			Map<String,List<JSONObject>> ruleGiftGoodsMap = JSON.parseObject(ruleGiftGoodsMapJStr,Map.class);//选中的赠品
			if (ruleGiftGoodsMap.isEmpty()) {
				return JSON.toJSONString(JsonResultFactory.error("没有选择赠品!"));
			}
			List<JSONObject> ruleGiftGoodsList = ruleGiftGoodsMap.get(choosePromtionId);
			if (ruleGiftGoodsList == null || ruleGiftGoodsList.isEmpty()) {
				return JSON.toJSONString(JsonResultFactory.error("没有选择赠品!"));
			}
			GoodsPromotionDetail checkPromotionDetail = getPromotionDetail(choosePromtionId);
			// A promotion detail with no number is treated as having no gift chosen.
			if (checkPromotionDetail.getNumber() != null) {
				List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);//促销集合
				setPromDetail(promtionList);
				//选中的促销
				PromotionSelectPojo chooseitem = getChoosedPromotionItem(promtionList, choosePromtionId);
				chooseitem.setRealChecked(true);
				List<GoodsSalesItemPojo> selectGoodsList = JSON.parseArray(saleGoodsListJsonStr, GoodsSalesItemPojo.class);//销售集合
				if (CommonUtils.isNotEmptyForList(selectGoodsList)) {
					selectGoodsList.forEach(it -> {
						// Lines without an index id get a unique one before being stored.
						if (StringUtils.isNullOrEmpty(it.getIndexId())) {
							it.setIndexId(SnowIdUtils.uniqueLong());
						}
					});
				}
				//将前端保存的销售商品赋值给curSalesList
				curSalesList=selectGoodsList;
				if (CollectionUtils.isNotEmpty(curSalesList)) {
					List<String> goodsIdList = curSalesList.stream().map(p->p.getGoodsId()).collect( Collectors.toList());
					goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
				}
				List<GoodsSalesItemPojo> goodsListForProOrders = new ArrayList<>(); //前端传递的商品
				// Both copies are taken before gift lines are removed, so they still hold the gift
				// rows.
				goodsListForProOrders.addAll(selectGoodsList);
				//选中的促销对应的商品
				List<GoodsSalesItemPojo> selectPromGoodsRelaList = new ArrayList<>(); //参与促销的商品
				selectPromGoodsRelaList.addAll(selectGoodsList);
				//选中关联的促销集合
				List<PromotionSelectPojo> promotionSelectList = new ArrayList<>();
				// 未选中的促销集合
				List<PromotionSelectPojo> promotionNotSelectList = new ArrayList<>();
				// Flags are reset on every line, and lines marked "1" as promotion gifts are
				// removed from the working list.
				Iterator<GoodsSalesItemPojo> it = selectGoodsList.iterator(); // 初始化标志
				while(it.hasNext()){
					GoodsSalesItemPojo item = it.next();
					item.setInProFlag(false);
					item.setProNormalPriceFlag(false);
					if("1".equals(item.getIspromotion())) { //移除对应的赠品
						it.remove();
					}
				}
				//保存符合条件的促销
				List<PromotionSelectPojo> promotionSelectListTemp = new ArrayList<>();
				// 促销排序并区分选中和未选中
				sortPromotionList(promtionList,promotionNotSelectList, promotionSelectListTemp);
				dealSelectedPromotion(promtionList, selectGoodsList, promotionSelectList, promotionSelectListTemp,selectPromGoodsRelaList);
				dealNotSelectedPromotion(selectGoodsList, promotionSelectList, promotionNotSelectList, promotionSelectListTemp);
				Map<String,Object> map = new HashMap<>();
				map.put("promotionSelectList", promotionSelectList);
				map.put("typeFlag", "3");
				map.put("goodsSalesList", selectPromGoodsRelaList);
				return JSON.toJSONString(JsonResultFactory.success("范围赠送品满足要求!",map));
			}else {
				return JSON.toJSONString(JsonResultFactory.error("没有选择赠品!"));
			}
		} catch (Exception e) {
			LOG.error("范围赠送校验失败,",e);
			return JSON.toJSONString(JsonResultFactory.error("范围赠送校验失败"));
		}
	}
	
	/**
	 * 校验会员积分<br/>
	 */
	public static String checkMemberPoints(String points,String promtionItemJsonStr, String choosePromtionId){
		try {
			if (points == null) {
				return JSON.toJSONString(JsonResultFactory.error("积分数为空!"));
			}else{
				List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);
				PromotionSelectPojo chooseitem = getChoosedPromotionItem(promtionList, choosePromtionId);//选中的促销
				//查询促销明细
				GoodsPromotionDetail promotionDetail = getPromotionDetail(chooseitem.getId());
				//查询数据库中单位的积分与会员积分比较，不满足则提示无法使用，如会员可使用积分大于赠送的单位积分，则允许选择
				if(Double.valueOf(points) < promotionDetail.getPointRatio()){
					return JSON.toJSONString(JsonResultFactory.error("会员积分数小于兑换单位!"));
				}
				chooseitem.setRealChecked(true);
				Map<String,Object> map = new HashMap<>();
				map.put("promotionSelectList", promtionList);
				map.put("typeFlag", "4");
				return JSON.toJSONString(JsonResultFactory.success("积分处理成功",map));
			}
		} catch (Exception e) {
			LOG.error("积分处理失败,",e);
			return JSON.toJSONString(JsonResultFactory.error("积分处理失败"));
		}
	}



	
	/**
	 * Shared by all callers; each validate or resume call replaces the list with the one it just
	 * parsed.
	 */
	
	
 
	/**
	 * 验证优惠券号码是否有效，是否参与促销，返回 JSON 结果
	 */
	private static String validateTicketNo(String ticketNo,String promtionItemJsonStr, String saleGoodsListJsonStr,String choosePromtionId){
		Connection mySqlConn = null;
		try {
			// Checked before a connection is taken, so this early return opens nothing.
			if(null == ticketNo) return JSON.toJSONString(JsonResultFactory.error("没有券码!"));
			
			mySqlConn = DataBaseHelper.getMysqlConn();
			
			GoodsTicket ticket = GoodsTicketService.queryTicketInfoByNo(mySqlConn, ticketNo);
			if(null == ticket)  return JSON.toJSONString(JsonResultFactory.error( ticketNo+" 券码不存在!"));
			if("02".equals(ticket.getStatus()))  return JSON.toJSONString(JsonResultFactory.error(ticketNo+" 券码已经使用!"));
			   
			GoodsTicketRel tcketRel = new GoodsTicketRel();
			tcketRel.setPromotionId(choosePromtionId);
			tcketRel.setTicketClassId(ticket.getClassId());
			tcketRel.setTicketType("U");
			List<GoodsTicketRel> tcketRelInfos = null;
			
			tcketRelInfos = GoodsTicketService.queryTicketRel(mySqlConn, tcketRel);
			if(null == tcketRelInfos || tcketRelInfos.isEmpty()) return JSON.toJSONString(JsonResultFactory.error(ticketNo+" 券码没有参与该促销!"));
			List<PromotionSelectPojo> promotionSelectList    = new ArrayList<PromotionSelectPojo>();
			List<PromotionSelectPojo> promotionNotSelectList    = new ArrayList<PromotionSelectPojo>();
	 
			// 当前销售商品
			List<GoodsSalesItemPojo> selectGoodsList = JSON.parseArray(saleGoodsListJsonStr, GoodsSalesItemPojo.class);
			
			List<GoodsSalesItemPojo>  goodsListForProOrders= new ArrayList<GoodsSalesItemPojo>();
			goodsListForProOrders.addAll(selectGoodsList);
			// curSalesList becomes the same list object as selectGoodsList, so the promotion-item
			// removal below also shrinks curSalesList.
			curSalesList =  selectGoodsList;
			
			//获取当前销售商品的基础信息
			if(CollectionUtils.isNotEmpty(curSalesList)) {
				List<String> goodsIdList = curSalesList.stream().map(p->p.getGoodsId()).collect(Collectors.toList());
				// The map is built before promotion-generated items are removed, so it also holds
				// their ids. It is replaced only when the list is non-empty; otherwise the
				// previous call's map stays.
				goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList); 
			}
			
			

			List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);
			
			
			
			List<PromotionSelectPojo> promotionSelectListTemp = new ArrayList<>();

			// If choosePromtionId matches no entry, nothing is marked checked and the ticket id is
			// not attached to any promotion.
			PromotionSelectPojo chooseitem = getChoosedPromotionItem(promtionList,choosePromtionId);
			if(null != chooseitem){
				chooseitem.setRealChecked(true);
				chooseitem.setTicketId(ticket.getId());
			}
			// 重置促销标记，去掉促销产生的商品
			Iterator<GoodsSalesItemPojo> it = selectGoodsList.iterator();
			while (it.hasNext()) {
				GoodsSalesItemPojo item = it.next();
				item.setInProFlag(false);
				item.setProNormalPriceFlag(false);
				if ("1".equals(item.getIspromotion())) {
					it.remove();
				}
			}
			// 促销列表排序分组
			sortPromotionList(promtionList, promotionNotSelectList, promotionSelectListTemp);

			// 先处理已选中的，选中的优先级高
			dealSelectedPromotion(promtionList, selectGoodsList, promotionSelectList, promotionSelectListTemp,null);

			
			// 处理未选中的
			dealNotSelectedPromotion(selectGoodsList, promotionSelectList,promotionNotSelectList, promotionSelectListTemp);

			Map<String,Object> map = new HashMap<String,Object>();
			map.put("promotionSelectList", promotionSelectList);
			map.put("typeFlag", "1");
			return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功",map));		
		}catch (SQLException e) {
			return JSON.toJSONString(JsonResultFactory.success("获取促销信息失败"));
		}catch (Exception e) {
			return JSON.toJSONString(JsonResultFactory.success("获取促销信息失败"));
		}
		 finally {
			// Runs on every return path, including the early ones after the connection is
			// obtained.
			try {
				DbUtils.close(mySqlConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		
	}


	/**
	 * Removes promotion-generated items and restores original prices. Returns success with null
	 * data when there is no promotion list, nothing is checked, or there are no goods.
	 */
	public static String resumeGoodsSalesList(String promtionItemJsonStr, String saleGoodsListJsonStr) {
		try {
			if(null == promtionItemJsonStr)  return JSON.toJSONString(JsonResultFactory.success("没有选择促销", null));
			List<PromotionSelectPojo> promtionList = JSON.parseArray(promtionItemJsonStr, PromotionSelectPojo.class);
			
			if(promtionList.isEmpty())  return JSON.toJSONString(JsonResultFactory.success("没有选择促销", null));
			
			boolean selectFlag = false;
			for(PromotionSelectPojo item:promtionList) {
				if(item.isRealChecked()) {
					selectFlag = true;
					break;
				}
			}
			if(!selectFlag)  return JSON.toJSONString(JsonResultFactory.success("没有选择促销", null));
			
			List<GoodsSalesItemPojo>  goodsSalesList = JSON.parseArray(saleGoodsListJsonStr, GoodsSalesItemPojo.class);
			if(goodsSalesList.isEmpty())   return JSON.toJSONString(JsonResultFactory.success("没有选择促销", null));
			
			curSalesList =  goodsSalesList;
			
			//获取当前销售商品的基础信息
			if(CollectionUtils.isNotEmpty(curSalesList)) {
				List<String> goodsIdList = curSalesList.stream().map(p->p.getGoodsId()).collect(Collectors.toList());
				goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList); 
			}
			// 去掉促销产生的商品，其余恢复原价
			Iterator<GoodsSalesItemPojo> it = goodsSalesList.iterator();
			while (it.hasNext()) {
				GoodsSalesItemPojo item = it.next();
				if ("1".equals(item.getIspromotion())) {
					it.remove();
				}else {
					item.setSalesPrice(item.getOriSalesPrice());
					item.setDealPrice(item.getOriDealPrice());
					item.setMemberPrice(item.getOriSMmberPrice());
					// Total is recomputed from the restored deal price, e.g. deal price 12.5 ×
					// quantity 3 gives 37.5.
					item.setTotalPrice(item.getDealPrice() * item.getSalesNumber());
				}
			}
			
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("goodsSalesList", goodsSalesList);
			
			return JSON.toJSONString(JsonResultFactory.success("恢复商品信息成功",map));
		} catch (Exception e) {
			LOG.error("恢复商品信息失败,",e);
			return JSON.toJSONString(JsonResultFactory.error("恢复商品信息失败"));
		}
		 
	}


    /**
     * Static state holds only the latest call. tickClassMap is replaced with a new map before
     * promotion processing, and memberId, curSalesList and goodsBaseMap are overwritten on each
     * call.
     */

    
    //会员id
    


    /**
     * Prices the cart and returns a JSON result. Lines are first split into staff cards (barcodes
     * from pos.gwd.barcode), coupon lines, gift lines and ordinary goods. Ordinary lines are
     * repriced and merged. If no level-2 promotion is checked, the lowest promotion price is
     * applied and the result is returned at once; otherwise dealGoodsPromotionItems runs.
     */
    private static String salesPromotionItems(String salesItemListJStr, String salesPromotionItemsJStr,
                                              String ruleGiftGoodsMapJStr, String salesInfoJStr, String preSalesActivity) throws Exception {
        List<GoodsSalesItemPojo> goodsSalesTempList = JSON.parseArray(salesItemListJStr, GoodsSalesItemPojo.class);
        if(CollectionUtils.isEmpty(goodsSalesTempList)){
            return JSON.toJSONString(JsonResultFactory.error("参数错误"));
        }
        List<PromotionSelectPojo> promotionSelectList = JSON.parseArray(salesPromotionItemsJStr, PromotionSelectPojo.class);
        GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);
        String ticketIds = "";
        for (GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
            if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                // Builds a quoted list with a trailing comma, e.g. "'T1','T2',".
                ticketIds = ticketIds + "'" + goodsItem.getTicketId()+"',";
            }
            if (StringUtils.isNullOrEmpty(goodsItem.getIndexId())) {
                // Ids are assigned before any line is split off, so every line, including removed
                // ones, carries an index id.
                goodsItem.setIndexId(SnowIdUtils.uniqueLong());
            }
        }
        // This is the same list object that the loop below removes lines from, so afterwards it
        // holds only ordinary goods. goodsBaseMap is built first and covers every goods id.
        curSalesList = goodsSalesTempList;
        if (CollectionUtils.isNotEmpty(curSalesList)) {
            List<String> goodsIdList = curSalesList.stream().map(p -> p.getGoodsId())
                    .collect(Collectors.toList());
        	goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
        }
    	memberId = salesInfo.getMemberId();//会员id
    	
        MsMemberDef msMemberDef = null;
    	if(!StringUtils.isNullOrEmpty(memberId)) {
    		msMemberDef = MsMemberUtils.getMemberByIdWithCache(memberId);
    	}
        // Only checked promotions at level "2" are processed; all other levels are ignored.
        List<PromotionSelectPojo> promotionCheckedList = promotionSelectList.stream().filter(item -> item.isRealChecked() && "2".equals(item.getLevel()))
                .collect(Collectors.toList());
        List<GoodsSalesItemPojo> goodsSalesList = new ArrayList<>();
        List<GoodsSalesItemPojo> ticketSalesList = new ArrayList<>();
        List<GoodsSalesItemPojo> gwdList = new ArrayList<>();
        String gwdBarCode = Global.getPosProperties("pos.gwd.barcode", "");
        String[] gwdBarCodes = null;
        if(!StringUtils.isNullOrEmpty(gwdBarCode)){
            gwdBarCodes = gwdBarCode.split(",");
        }
        Iterator<GoodsSalesItemPojo> it = goodsSalesTempList.iterator();
        List<GoodsSalesItemPojo> sendGiftList = new ArrayList<>();
        while(it.hasNext()) {
            GoodsSalesItemPojo item = it.next();
            // Staff cards are checked before coupons. A staff-card line flagged as a promotion
            // gift is dropped and never returned.
            if(isGwd(gwdBarCodes, item.getBarCode())){
                if(!"1".equals(item.getIspromotion())){
                    //过滤营业员卡 赠送次卡
                    gwdList.add(item);
                }
                it.remove();
            } else if(item.isTicketFlag() && !"1".equals(item.getIspromotion())){
            	ticketSalesList.add(item);
            	it.remove();
            }else {
                // Clearing the gift flag sends a recovered line through normal pricing instead of
                // the gift branch below.
                if(item.isRecoveryFlag()) {//需要执行优惠作废商品
                    item.setIspromotion(null);
                }
                // Only "SEND" gifts are kept and re-added at the end. Other gift lines are removed
                // and not re-added here.
                if("1".equals(item.getIspromotion())) {
                	if ("SEND".equalsIgnoreCase(item.getManualDiscount())) {
                		sendGiftList.add(item);
                	}
                    it.remove();
                    continue;
                }
                if((item.autoDiscount || !StringUtils.isNullOrEmpty(item.manualDiscount)) && null != item.getOriDealPrice()) {
                    //自动计算优惠/人工手动计算优惠, 保留原有成交价
                } else {
                    //其他则默认为会员价/零售价
                    if(!StringUtils.isNullOrEmpty(memberId)) {
                        item.setOriDealPrice(item.getOriSMmberPrice());
                    }else {
                        item.setOriDealPrice(item.getOriSalesPrice());
                    }
                }
                item.setMemberPrice(item.getOriSMmberPrice());
                item.setSalesPrice(item.getOriSalesPrice());//重置为原零售价
                item.setNormalPrice(false);
                item.setProNormalPriceFlag(false); //重置不参与平价计算
                item.setSharePromMoney(null);
                // 非当前的促销的商品 重置成手工或者自动标识
                if((!item.isInPromotion() && !"1".equals(item.getPromotionShare()) && CollectionUtils.isNotEmpty(promotionCheckedList) )
                    || (!StringUtils.isNullOrEmpty(item.getGoodsPackageId()) && item.autoPackageDis )) {
                    //其余商品保持原有成交价格
                } else {
                    // The super-member price replaces the deal price only when it is strictly
                    // lower than the original deal price.
                    if(!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId()) && !(null == item.getSuperSalesPrice()) && item.getSuperSalesPrice() < item.getOriDealPrice()){
                        //原有交易价格属于当前没选中的促销品。但本次交易有超级会员，取超级会员价格重新计算
                        item.setDealPrice(item.getSuperSalesPrice());
                    } else {
                        // Auto-discounted lines keep their current deal price.
                        if(!item.autoDiscount) {
                            item.setDealPrice(item.getOriDealPrice());//成交价格刷新为系统原有价格
                        }
                    }
                    // Total is deal price times quantity, e.g. 1250 × 3 = 3750.
                    item.setTotalPrice(item.getDealPrice() * item.getSalesNumber());
                }
                //判断是否打折
	    		boolean isDiscount = false;
	    		// A line counts as discounted only if disValue parses to a positive long. A
	    		// non-numeric value throws NumberFormatException.
	    		if (!StringUtils.isNullOrEmpty(item.getManualDiscount()) && !StringUtils.isNullOrEmpty(item.getDisValue())
	    				&& Long.valueOf(item.getDisValue()) > 0) {
	    			isDiscount = true;
	    		}
				// Outside auto-priced packages, promotion markers are cleared. The promotion price
				// is applied only when it is strictly lower than the deal price.
				if ((StringUtils.isNullOrEmpty(item.getGoodsPackageId()) || !item.autoPackageDis)) {
					item.setPromotionShare(null);
					item.setInPromotion(false);
					item.setPromotionScope(null);
					// 计算优惠价格
					if(!isDiscount) {
						Long discountPrice = GoodsPromotionBaseService.getPromotionPrice(item,
								msMemberDef, salesInfo.getSuperMemberId(), salesInfo.getSalesdepartId(),preSalesActivity,salesInfo.getPreSalesId());
						if(null != discountPrice) {
							if(null != item.getDealPrice() && item.getDealPrice() > discountPrice) {
								item.setDealPrice(discountPrice);
								item.setAutoDiscount(true);
							}
						}
					}
				}
				// Auto-priced package lines take the promotion price even when it is higher.
				if(!StringUtils.isNullOrEmpty(item.getGoodsPackageId())){
				    if( item.autoPackageDis && !isDiscount) {
				        //套餐中的数据，刷新成交价格
						Long discountPrice = GoodsPromotionBaseService.getPromotionPrice(item,
								msMemberDef, salesInfo.getSuperMemberId(), salesInfo.getSalesdepartId(),preSalesActivity,salesInfo.getPreSalesId());
						if(null != discountPrice){
						    item.setPromotionShare("1");
						    item.setDealPrice(discountPrice);
                        }
				    }
                }
                //判断是否存在该商品，不存在，则重新生成新的构建商品数据;
                //存在，则计算金额及数量
                if (goodsSalesList.isEmpty()) {
                    goodsSalesList.add(item);
                } else {
                    // Lines merge only when they have the same goods id, equal non-null deal
                    // prices and the same package (or none). When both properties are "true", the
                    // guide must also match. The earlier line keeps its own fields and absorbs the
                    // quantity, e.g. 2 @ 500 + 1 @ 500 gives 3 with a total of 1500.
                    boolean recordFlag = true;
                    for (GoodsSalesItemPojo dealItem : goodsSalesList) {
                    	boolean guideFlag = true;
                    	//判断巡货/超市商场模式及判断是否区分开导购员
                    	if("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false"))
    							&& "true".equals(Global.getPosProperties("pos.shop.container", "false"))) {
                    		guideFlag = (StringUtils.isNullOrEmpty(item.getGuideId()) && StringUtils.isNullOrEmpty(dealItem.getGuideId()))
                    				|| (!StringUtils.isNullOrEmpty(item.getGuideId()) && item.getGuideId().equals(dealItem.getGuideId()));

    					}
                        if (dealItem.getGoodsId().equals(item.getGoodsId()) &&
                                !(null == dealItem.getDealPrice()) && !(null == item.getDealPrice())
                                && guideFlag && dealItem.getDealPrice().longValue() == item.getDealPrice().longValue()
                                && ((!StringUtils.isNullOrEmpty(item.getGoodsPackageId()) && item.getGoodsPackageId().equals(dealItem.getGoodsPackageId()) )
                                    || StringUtils.isNullOrEmpty(item.getGoodsPackageId()))) {
                            recordFlag = false;
                            int num = dealItem.getSalesNumber() + item.getSalesNumber();
                            dealItem.setSalesNumber(num);
                            dealItem.setTotalPrice(dealItem.getSalesNumber() * dealItem.getDealPrice());
                        }
                    }
                    if (recordFlag) {
                        goodsSalesList.add(item);
                    }
                }
            }
        }
        // With no checked promotion, a promotion price equal to the deal price is applied too.
        // Both deal and original deal price take it.
        if(CollectionUtils.isEmpty(promotionCheckedList)) {
            //无传入的促销项 则要比较 是否能否被未选择的促销刷新出来最低金额
            if(!goodsSalesList.isEmpty()) {
                for (GoodsSalesItemPojo goodsItem : goodsSalesList) {
                	Long discountPrice = GoodsPromotionBaseService.getPromotionPrice(goodsItem,
							msMemberDef, salesInfo.getSuperMemberId(), salesInfo.getSalesdepartId(),preSalesActivity,salesInfo.getPreSalesId());
                    if(null != discountPrice){
                        if(discountPrice <= goodsItem.getDealPrice()){
                            goodsItem.setDealPrice(discountPrice);
                            goodsItem.setOriDealPrice(goodsItem.getDealPrice());
                            if(!StringUtils.isNullOrEmpty(goodsItem.getGoodsPackageId()) && goodsItem.autoPackageDis){
                                goodsItem.setAutoDiscount(false);
                                goodsItem.setInPromotion(true);
                            } else {
                                goodsItem.setAutoDiscount(true);
                            }
                            goodsItem.setPromotionShare("1");
                        }
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(ticketSalesList)){
                //销售商品加上优惠券商品返回
                goodsSalesList.addAll(ticketSalesList);
            }
            if(CollectionUtils.isNotEmpty(gwdList)){
                //销售商品加上营业员卡商品返回
                goodsSalesList.addAll(gwdList);
            }
            if(CollectionUtils.isNotEmpty(sendGiftList)) {
            	goodsSalesList.addAll(sendGiftList);
            }
            // 设置商品的bottomCode处理
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            if(CommonUtils.isNotEmptyForList(goodsSalesList) && "true".equals(securityCodeFlag)) {
                goodsSalesList.forEach( v -> {
                    GoodsBottomCodeUtils.setBottomCodeByDetail(v);
                });
            }
            Map<String, Object> map = new HashMap<>();
            map.put("goodsSalesList", goodsSalesList);
            map.put("promotionAcctBookList", new ArrayList<>());
            return JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map));
        }

        //重置促销的参与商品列表
        for(PromotionSelectPojo promotionSelectPojo:promotionCheckedList){
            // Cleared so the participating goods of each promotion are rebuilt from this cart
            // only.
            promotionSelectPojo.setGoodsInproList(null);
        }
        List<GoodsSalesItemPojo> goodsSalesShowList = new ArrayList<>();
        goodsSalesShowList.addAll(goodsSalesList);
        List<GoodsSalesPromotionAcctBook> promotionAcctBookList = new ArrayList<>();
        List<GoodsSalesPromotionAcctBook> showPromotionAcctBookList = new ArrayList<>();
        Map<String, List<GoodsPromotionAcctBook>> tipsMap = new HashMap<>();
        List<GoodsPromotionRelationPojo> goodsPromotionList = new ArrayList<>();
        List<GoodsSalesDepositDetail> goodsSalesDepositDetail = new ArrayList<>();
        tickClassMap = new HashMap<>();
        //将促销根据指定规则进行排序
        List<PromotionSelectPojo> promotionSortList = sortPromotions(promotionCheckedList);
        //根据条码-数量(降序)-成交价-指导员id进行排序
        goodsSalesList.sort(Comparator.comparing(GoodsSalesItemPojo::getBarCode)
                .thenComparing((o1, o2) -> o2.getSalesNumber() - o1.getSalesNumber())
                .thenComparing(GoodsSalesItemPojo::getDealPrice)
                .thenComparing((o1, o2) -> {
					//均有指导员时按指导员id排序
					if (!(null == o1.getGuideId() || null == o2.getGuideId())) {
						return o1.getGuideId().compareTo(o2.getGuideId());
					}
					return 0;
                }));
        Map<String, String>  convertMap = new HashMap<>();
        String result = dealGoodsPromotionItems(salesInfo, goodsSalesList, ruleGiftGoodsMapJStr, goodsSalesShowList,
                promotionSortList, goodsPromotionList, ticketIds, goodsSalesDepositDetail, promotionAcctBookList,
                showPromotionAcctBookList, tipsMap, convertMap, preSalesActivity);
        JSONObject jasonObject = JSONObject.parseObject(result);
        String resultFlag = (String) jasonObject.get("result");
        // Any result whose "result" is not "success" is returned with the whole result string as
        // the error message.
        if(!resultFlag.equals("success")) {
            return JSON.toJSONString(JsonResultFactory.error(result));
        }
        // convertMap maps an index id to another one. A relation list holding a key also gets its
        // value, then duplicates are dropped, e.g. [A] with {A→B} becomes [A, B].
        if(convertMap.size() > 0 && CommonUtils.isNotEmptyForList(goodsPromotionList)) {
            //判断组合选用的促销id是否存在该关系，若存在，新增归集关联id
            for(GoodsPromotionRelationPojo relationPojo: goodsPromotionList) {
                if(StringUtils.isNullOrEmpty(relationPojo.getIndexId())){
                    continue;
                }
                Map<String, List<String>> gpRelMap = relationPojo.getGpRelMap();
                if(null != gpRelMap && gpRelMap.size() > 0) {
                    List<String> indexIdList = gpRelMap.get(relationPojo.getPromotionId());
                    if(CommonUtils.isEmptyForList(indexIdList)){
                        continue;
                    }
                    convertMap.forEach((k ,v) -> {
                        if(indexIdList.contains(k)) {
                            indexIdList.add(v);
                        }
                    });
                    List<String> newIds = indexIdList.stream().distinct().collect(Collectors.toList());
                    gpRelMap.put(relationPojo.getPromotionId(), newIds);
                }
            }
        }
        if (!ticketSalesList.isEmpty()) {
            //销售商品加上优惠券商品返回
            goodsSalesShowList.addAll(ticketSalesList);
        }
        if (!gwdList.isEmpty()) {
            //销售商品加上营业员卡商品返回
            goodsSalesShowList.addAll(gwdList);
        }
        // 过滤售罄商品
        List<String> barCodes = goodsSalesShowList.stream().filter(item -> "1".equals(item.getIspromotion())).map(GoodsSalesItemPojo::getBarCode)
                .collect(Collectors.toList());
        List<GoodsBase> goodsBaseList = queryGoodsBaseStatusByBarcode(barCodes);
        Iterator<GoodsSalesItemPojo> iterator = goodsSalesShowList.iterator();
        StringJoiner joiner = new StringJoiner(",", "【", "】");
        // 遍历售罄商品
        while (iterator.hasNext()) {
            GoodsSalesItemPojo pojo = iterator.next();
            // 非促销商品条码不过滤
            if (!"1".equals(pojo.getIspromotion())) { continue; }

            GoodsBase goodsBase = goodsBaseList.stream()
                    .filter(item -> pojo.getBarCode().equals(item.getBarCode()))
                    .findFirst()
                    .orElse(null);
            // 售罄商品，从集合中移除，同时记录日志
            String limitStatus = Global.getPosProperties("pos.goods.limitstatus", "");
            if (null != goodsBase && containsCharFlag(limitStatus, ",", goodsBase.getStatus())) {
                joiner.add(goodsBase.getBarCode().concat("[").concat(goodsBase.getName()).concat("]"));
                iterator.remove();
            }
        }
        // An empty joiner prints "【】" (length 2), so a greater length means at least one line was
        // removed.
        if (joiner.length() > 2) {
            LOG.error("赠品状态不支持销售已剔除的商品：{}", joiner.toString());
        }

        Map<String, Object> map = new HashMap<>();
        if (CommonUtils.isNotEmptyForList(sendGiftList)) {
        	goodsSalesShowList.addAll(sendGiftList);
        }
        String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
        if(CommonUtils.isNotEmptyForList(goodsSalesShowList) && "true".equals(securityCodeFlag)) {
            goodsSalesShowList.forEach( v -> {
                GoodsBottomCodeUtils.setBottomCodeByDetail(v);
            });
        }
        map.put("goodsSalesList", goodsSalesShowList);
        if(null != goodsPromotionList && !goodsPromotionList.isEmpty()) {
            List<GoodsPromotionRelationPojo> list = new ArrayList<GoodsPromotionRelationPojo>();
            List<GoodsPromotionRelationPojo> list1 = new ArrayList<GoodsPromotionRelationPojo>();
            List<GoodsPromotionRelationPojo> list2 = new ArrayList<GoodsPromotionRelationPojo>();
            List<GoodsPromotionRelationPojo> list3 = new ArrayList<GoodsPromotionRelationPojo>();
            // Relations are returned with repeat-join ones first, then settled ("S"), then the
            // rest. The order inside each group is kept.
            for(GoodsPromotionRelationPojo gItem: goodsPromotionList) {
            	if(gItem.isRepeatJoinFlag()) {
            		list1.add(gItem);
            		continue;
            	}
            	if("S".equals(gItem.getIsSettle())) {
            		list2.add(gItem);
            		continue;
            	}
            	list3.add(gItem);
            }
            if(!list1.isEmpty()) {
            	list.addAll(list1);
            }
            if(!list2.isEmpty()) {
            	list.addAll(list2);
            }
            if(!list3.isEmpty()) {
            	list.addAll(list3);
            }
            map.put("goodsPromotionRelation", list);
        }
        if(!tickClassMap.isEmpty()) {
			MsMemberDef curMember = MsMemberUtils.getMemberByIdWithCache(memberId);
			// Members of type "4" get no coupons. Every relation is zeroed, and a tip is returned
			// instead of tickClassMap.
			if(null != curMember && "4".equals(curMember.getTypeId()) ) {
				List<GoodsPromotionRelationPojo> promRelaList = (List<GoodsPromotionRelationPojo>)map.get("goodsPromotionRelation");
				if(CollectionUtils.isNotEmpty(promRelaList)) {
					for(GoodsPromotionRelationPojo promRela: promRelaList) {
						promRela.setGoodsTicketClassiList(Collections.emptyList());
						promRela.setSendNum(0);
					}
				}
				map.put("ticketTips", "内部会员不赠送优惠券！");
			}else {
				// The result carries a clone made by PosUtils.deepClone, not the static map
				// itself.
				map.put("tickClassMap", PosUtils.deepClone(tickClassMap));
			}
        }
        if (!goodsSalesDepositDetail.isEmpty()) {//如果有赠送押金商品，同步赠送押金信息
        	map.put("mapAuto", goodsSalesDepositDetail);
        }
        map.put("promotionAcctBookList", promotionAcctBookList);
        map.put("showPromotionAcctBookList", showPromotionAcctBookList);
        map.put("tipsMap", tipsMap);
        // Without this feature, fastjson writes "$ref" references for objects that appear more
        // than once, such as a line held in several lists.
        return  JSON.toJSONString(JsonResultFactory.success("获取促销信息成功", map), SerializerFeature.DisableCircularReferenceDetect);
    }


    /**
     * 设置商品的进货价格
     *
     * @param salesGoodsList 所有商品
     */
    public static void setPurchasePrice(List<GoodsSalesDetail> salesGoodsList) {
        // Only lines without a purchase price are filled. A line whose barcode is not found gets
        // 0. If the query returns nothing, all lines stay unset.
        if (CommonUtils.isEmptyForList(salesGoodsList)) { return; }

        List<String> barCodes = salesGoodsList.stream().filter(pojo -> null == pojo.getPurchasePrice())
                .map(GoodsSalesDetail::getBarCode).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        List<GoodsBase> goodsBaseList = queryGoodsBaseStatusByBarcode(barCodes);
        if (CommonUtils.isEmptyForList(goodsBaseList)) { return; }

        salesGoodsList.forEach(it -> {
            // 进货价格处理
            if (null == it.getPurchasePrice()) {
                Long purchasePrice = goodsBaseList.stream().filter(item -> item.getBarCode().equals(it.getBarCode()))
                        .map(GoodsBase::getPurchasePrice)
                        .findFirst()
                        .orElse(0L);
                it.setPurchasePrice(purchasePrice);
            }

        });
    }

    /**
     * 查询商品的状态信息
     *
     * @param codes barcodes
     * @return 商品的状态信息
     */
    private static List<GoodsBase> queryGoodsBaseStatusByBarcode(List<String> codes) {
        List<GoodsBase> goodsBaseList = new ArrayList<>();
        if (null == codes || codes.isEmpty()) { return goodsBaseList; }

        Connection h2Conn = null;
        try {
            // 转义单引号，防止拼接SQL注入
            String codeJoin = codes.stream().map(code -> "'" + String.valueOf(code).replace("'", "''") + "'")
                    .collect(Collectors.joining(","));
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            String sql = DataBaseHelper.getSql("queryGoodsBaseStatusByBarcode.query");
            sql = sql.replace("{0}", codeJoin);
            User currentUser = (User) Global.getContext("currentUser");
            goodsBaseList = DataBaseHelper.queryAll(h2Conn, GoodsBase.class, sql, new Object[]{currentUser.getShopId()});
        } catch (Exception e) {
            LOG.error("查询商品信息失败:{}", e);
        }  finally {
            DataBaseHelper.closeWithoutException(h2Conn);
        }
        return goodsBaseList;
    }

    /**
     * Ids are deduplicated, quoted one by one with inner quotes doubled, and replace {0}, e.g. [a,
     * b, a] becomes 'a','b'. Returns an empty list on empty input or failure.
     */
    private static List<GoodsBase> queryGoodsBaseStatusByGoodsId(List<String> goodsIds) {
        List<GoodsBase> goodsBaseList = new ArrayList<>();
        if (null == goodsIds || goodsIds.isEmpty()) { return goodsBaseList; }

        Connection h2Conn = null;
        try {
            // 转义单引号，防止拼接SQL注入
            String goodsJoin = goodsIds.stream().distinct().map(it -> "'".concat(it.replace("'", "''")).concat("'"))
                    .collect(Collectors.joining(","));
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            String sql = DataBaseHelper.getSql("queryGoodsBaseStatusByGoodsId.query");
            sql = sql.replace("{0}", goodsJoin);
            User currentUser = (User) Global.getContext("currentUser");
            goodsBaseList = DataBaseHelper.queryAll(h2Conn, GoodsBase.class, sql, new Object[]{currentUser.getShopId()});
        } catch (Exception e) {
            LOG.error("查询商品信息失败:{}", e);
        }  finally {
            DataBaseHelper.closeWithoutException(h2Conn);
        }
        return goodsBaseList;
    }



    /************************************************************************
     * 功能描述： <br>
     * 按执行顺序对选中的促销活动进行排序
     ************************************************************************/
    private static List<PromotionSelectPojo> sortPromotions(List<PromotionSelectPojo> promotionCheckedList) throws Exception {
        // Concatenated at the end as list0, list1, list2, list3, list4, list5; each bucket keeps
        // the input order.
        List<PromotionSelectPojo> list = new ArrayList<>();
        // 捆绑价优先于其他优惠方式执行
        List<PromotionSelectPojo> list0 = new ArrayList<>();
        // 折扣和直接减价优先于所有非指定排除方式优惠执行
        List<PromotionSelectPojo> list1 = new ArrayList<>();
        List<PromotionSelectPojo> list2 = new ArrayList<>();
        // 指定排除可叠加优惠项目在其他促销项目后执行
        List<PromotionSelectPojo> list3 = new ArrayList<>();
        // 含电子券功能的促销在可叠加优惠项目后执行
        List<PromotionSelectPojo> list4 = new ArrayList<>();
        // 含赠送余额功能的促销最后执行
        List<PromotionSelectPojo> list5 = new ArrayList<>();
        // The checks are ordered, so each promotion lands in exactly one bucket. A "K" function
        // wins over "7", "7" wins over the repeat-join flag, and only then does the promotion type
        // decide. A bundle-price promotion that also carries "7" therefore runs with the ticket
        // group, not first.
        for (PromotionSelectPojo item : promotionCheckedList) {
            setPromDetail(item);
            // 含赠送余额功能的促销最后执行
            if (containsCharFlag(item.getFunctions(), ",", "K") ) {
                list5.add(item);
            } else if (containsCharFlag(item.getFunctions(), ",", "7")
                    ) {
                // 含电子券功能的促销在可叠加优惠项目后执行
                list4.add(item);
            } else if (getRepeatJoinFlag(item.getFunctions())) {
                // 指定排除可叠加优惠项目在其他促销项目后执行
                list3.add(item);
            } else if ("15".equals(item.getPromotionType())) {
                // 捆绑价优先于其他优惠方式执行
                list0.add(item);
            } else if ("10".equals(item.getPromotionType()) || "25".equals(item.getPromotionType())
                    || "14".equals(item.getPromotionType())){
                // 折扣和直接减价优先于所有非指定排除方式优惠执行
                list1.add(item);
            } else {
                list2.add(item);
            }
        }
        if(CollectionUtils.isNotEmpty(list4)) {
            // 捆绑价排在前面
            list4.sort((o1 , o2 ) -> {
               // Type "15" maps to -1 and everything else to 0, so bundles move to the front.
               // List.sort is stable, so the others keep their relative order.
               int v1 = "15".equals(o1.getPromotionType()) ? -1 : 0;
               int v2 = "15".equals(o2.getPromotionType()) ? -1 : 0;
               return v1 - v2;
            });
        }
        list.addAll(list0);
        list.addAll(list1);
        list.addAll(list2);
        list.addAll(list3);
        list.addAll(list4);
        list.addAll(list5);
        return list;
    }

    /****************************************************************************************************************
     * 功能描述：进行促销处理 <br>
     *
     * //功能说明 <br>
     * 1、赠品优惠 (SG) <br>
     * 2、特价优惠 (RP) <br>
     * 3、插赠优惠(未实现) (IP) <br>
     * 4、折扣特价优惠（ODP） <br>
     * 5、多品特价优惠（MDP） <br>
     * 6、电子券优惠（CPM） <br>
     * 7、满量满赠（EG）<br>
     * 8、打包特价（T）<br>
     *
     ****************************************************************************************************************/

    private static String dealGoodsPromotionItems(GoodsSalesInfoPojo salesInfo,
                                                  List<GoodsSalesItemPojo> goodsSalesList,
                                                  String ruleGiftGoodsMapJStr,
                                                  List<GoodsSalesItemPojo> goodsSalesShowList,
                                                  List<PromotionSelectPojo> promotionCheckedList,
                                                  List<GoodsPromotionRelationPojo> goodsPromotionRelationList,
                                                  String ticketIds,
                                                  List<GoodsSalesDepositDetail> goodsSalesDepositDetail,
                                                  List<GoodsSalesPromotionAcctBook> promotionAcctBookList,
                                                  List<GoodsSalesPromotionAcctBook> showPromotionAcctBookList,
                                                  Map<String, List<GoodsPromotionAcctBook>> tipsMap ,
                                                  Map<String, String> convertMap,
                                                  String preSalesActivityJson) throws Exception{

        //遍历处理所有优惠项目
        for (PromotionSelectPojo promotion : promotionCheckedList) {
            //按条码、成交价、数量、导购对显示明细排序
            String result = "";
            // Re-sorted for every promotion because the previous one may have added lines or
            // changed prices. Order is bar code, then higher deal price first, then larger
            // quantity first, then guide id; guides are compared only when both lines have one,
            // otherwise they count as equal.
            goodsSalesShowList.sort(Comparator.comparing(GoodsSalesItemPojo::getBarCode).thenComparing((o1, o2) -> (int) (o2.getDealPrice() - o1.getDealPrice())).thenComparing((o1, o2) -> o2.getSalesNumber() - o1.getSalesNumber()).thenComparing((o1, o2) -> {
                if (null != o1.getGuideId() && null != o2.getGuideId()) {
                    return o1.getGuideId().compareTo(o2.getGuideId());
                } else {
                    return 0;
                }
            }));
            //设置当前营业点
            promotion.setSalesdepartId(salesInfo.getSalesdepartId());
            //处理多种促销方式
            setPromDetail(promotion);
            // Types "10" and "25" only touch lines that have an original deal price and are not
            // themselves promotion-generated lines (ispromotion "1").
            if ("10".equals(promotion.getPromotionType()) || "25".equals(promotion.getPromotionType())) {//折扣优惠

                for (GoodsSalesItemPojo salesItem : goodsSalesList
                ) {
                    if (salesItem.getOriDealPrice() != null && !"1".equals(salesItem.getIspromotion()) && PromotionUtils.isContains(promotion.getGoodsId(), salesItem.getGoodsId())) {
                        //对于一般的商品优惠还需要做商品促销设置的判断
                        boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem, promotion);
                        if (!gpRelaFlag) {
                            //不满足商品促销设置时处理下一个商品
                            continue;
                        }
                        // A false result means the discount was not applied to this line, so it is
                        // neither marked nor linked.
                        boolean flag = dealDiscountPrice(goodsSalesShowList, promotion, salesItem, salesInfo);
                        if (!flag) {
                            continue;
                        }
                        // The line now takes part in sharing, and any automatic discount set on it
                        // earlier is cleared so it is not applied twice.
                        salesItem.setPromotionShare("1");
                        salesItem.setAutoDiscount(false);
                        salesItem.setAutoDisPromId(null);

                        // With no relation list, nothing is recorded for this line, but it is
                        // still marked as in the promotion below.
                        if (null != goodsPromotionRelationList) {
                            GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salesItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());

                            //------记录实际分摊金额 ---
                            goodsPromotion.setDealPrice(salesItem.getDealPrice());
                            goodsPromotion.setIndexId(salesItem.getIndexId());
                            goodsPromotionRelationList.add(goodsPromotion);
                        }

                        salesItem.setInPromotion(true);
                        salesItem.setPromotionScope(promotion.getPromotionScope());
                        putInproList(promotion, salesItem);

                        setGoodsItems(goodsSalesShowList, salesItem);
                    }
                }
            } else if ("15".equals(promotion.getPromotionType())) {//捆绑价

                //处理捆绑价优惠
                dealPackagePrice(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList, salesInfo);
                // This is a plain substring test on the functions string, so any code containing
                // the character 7 takes this branch. It is not the comma-split check used when
                // sorting.
                if (promotion.getFunctions() != null && promotion.getFunctions().contains("7")) {//处理电子券优惠
                    dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                    dealTickets(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList);
                    sendTickets(goodsPromotionRelationList, promotion, salesInfo.getTotalPrice(), ticketIds, goodsSalesShowList, new HashMap<>());
                } else if (promotion.getDetailGoodsId() != null || promotion.getRulesId() != null) {//赠品优惠

                    result = dealGifts(salesInfo, goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList, promotion.getDNum(), ruleGiftGoodsMapJStr, goodsSalesDepositDetail,preSalesActivityJson);
                    // dealGifts must return JSON with a "result" key. Anything but "success" ends
                    // processing of all remaining promotions. Changes already made to the lists by
                    // earlier promotions stay in place.
                    JSONObject jasonObject = JSONObject.parseObject(result);
                    String flag = (String) jasonObject.get("result");
                    if (!flag.equals("success")) {
                        return JSON.toJSONString(JsonResultFactory.error(result));
                    }
                }

            } else {
                if ("13".equals(promotion.getPromotionType())) {//打折赠送

                    // A set discount takes precedence, so for this type tickets and gifts are
                    // handled only when no discount is set.
                    if (null != promotion.getDiscount()) {

                        //处理折扣优惠
                        dealDiscount(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList);

                    } else if (promotion.getFunctions() != null && promotion.getFunctions().contains("7")) {
                        dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                        dealTickets(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList);
                        sendTickets(goodsPromotionRelationList, promotion, salesInfo.getTotalPrice(), ticketIds, goodsSalesShowList, new HashMap<>());
                    } else if (promotion.getDetailGoodsId() != null || promotion.getRulesId() != null) {//赠品优惠

                        result = dealGifts(salesInfo, goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList, promotion.getDNum(), ruleGiftGoodsMapJStr, goodsSalesDepositDetail,preSalesActivityJson);
                        JSONObject jasonObject = JSONObject.parseObject(result);
                        String flag = (String) jasonObject.get("result");
                        if (!flag.equals("success")) {
                            return JSON.toJSONString(JsonResultFactory.error(result));
                        }

                        // Prices are restored to normal only after the gifts have been inserted
                        // successfully.
                        dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);

                    }
                } else if ("11".equals(promotion.getPromotionType()) || "12".equals(promotion.getPromotionType())) {//满金额促销 || 满量促销

                    if (null != promotion.getDiscount()) {

                        // The threshold is checked again against the current show list, since
                        // promotions that ran earlier may have lowered the amount below it.
                        boolean checkFlag = checkFullPrice(goodsSalesShowList, promotion);
                        if (!checkFlag) {
                            return JSON.toJSONString(JsonResultFactory.error("\u6ee1\u91d1\u989d\u4fc3\u9500:" + promotion.getPromotionName() + ",\u4e0d\u518d\u6ee1\u8db3\u91d1\u989d\u4fc3\u9500\u6761\u4ef6"));
                        }
                        dealDiscount(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList);

                        // A true result from checkTotalMoney, checked after the discount is
                        // applied, ends processing with an error.
                        boolean checkTotalFlag = checkTotalMoney(goodsSalesShowList, ticketIds);
                        if (checkTotalFlag) {
                            return JSON.toJSONString(JsonResultFactory.error("\u4fc3\u9500:" + promotion.getPromotionName() + "\u6298\u6263\u540e,\u6574\u5355\u91d1\u989d\u5c0f\u4e8e0"));
                        }

                    } else if (promotion.getFunctions() != null && promotion.getFunctions().contains("7")) {//处理电子券优惠

                        boolean checkFlag = checkFullPrice(goodsSalesShowList, promotion);
                        if (!checkFlag) {
                            return JSON.toJSONString(JsonResultFactory.error("\u6ee1\u91d1\u989d\u4fc3\u9500:" + promotion.getPromotionName() + ",\u4e0d\u518d\u6ee1\u8db3\u91d1\u989d\u4fc3\u9500\u6761\u4ef6"));
                        }
                        dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                        sendTickets(goodsPromotionRelationList, promotion, salesInfo.getTotalPrice(), ticketIds, goodsSalesShowList, new HashMap<>());
                        dealTickets(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList);
                    } else if (promotion.getDetailGoodsId() != null || promotion.getRulesId() != null) {//赠品优惠

                        boolean checkFlag = checkFullPrice(goodsSalesShowList, promotion);
                        if (!checkFlag) {
                            return JSON.toJSONString(JsonResultFactory.error("\u6ee1\u91d1\u989d\u4fc3\u9500:" + promotion.getPromotionName() + ",\u4e0d\u518d\u6ee1\u8db3\u91d1\u989d\u4fc3\u9500\u6761\u4ef6"));
                        }
                        dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                        result = dealGifts(salesInfo, goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList, promotion.getDNum(), ruleGiftGoodsMapJStr, goodsSalesDepositDetail,preSalesActivityJson);
                        JSONObject jasonObject = JSONObject.parseObject(result);
                        String flag = (String) jasonObject.get("result");
                        if (!flag.equals("success")) {
                            return JSON.toJSONString(JsonResultFactory.error(result));
                        }

                        // If dealGifts returns no "data" map, the gift limit counts as not reached
                        // and prices are restored. When the limit flag is true, the restore is
                        // skipped.
                        boolean giftLimitFlag = false;
                        Map limitMap = (Map) jasonObject.get("data");
                        if (null != limitMap) {
                            giftLimitFlag = (Boolean) limitMap.get("giftLimitFlag");
                        }

                        if(!giftLimitFlag) {
                            dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                        }
                    }
                    // Checked separately from the branches above, so a "K" promotion also runs its
                    // discount, ticket or gift handling first. The threshold is checked once more
                    // before the balance is granted.
                    if (promotion.getFunctions() != null && promotion.getFunctions().contains("K")) {//处理满金额赠送余额
                        boolean checkFlag = checkFullPrice(goodsSalesShowList, promotion);
                        if (!checkFlag) {
                            return JSON.toJSONString(JsonResultFactory.error("\u6ee1\u91d1\u989d\u4fc3\u9500:" + promotion.getPromotionName() + ",\u4e0d\u518d\u6ee1\u8db3\u91d1\u989d\u4fc3\u9500\u6761\u4ef6"));
                        }
                        dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                        sendAcctBook(goodsPromotionRelationList, promotion, promotionAcctBookList, showPromotionAcctBookList, tipsMap);//处理满金额赠送余额
                    }
                } else if ("16".equals(promotion.getPromotionType())) {//积分促销
                    // Points redemption applies only to sales with a member; otherwise this type
                    // does nothing.
                    if (null != salesInfo.getMemberId()) {
                        //进行积分兑换处理
                        int pointAmount = salesInfo.getUsedPointAmount();
                        Double pointRatio = promotion.getPointRatio();
                        String pointId = promotion.getDetailGoodsId();//积分兑换商品
                        if (null != pointId) {
                            GoodsBase promotionItem = GoodsBaseUtils.get(pointId);
                            GoodsSalesItemPojo tempItem = new GoodsSalesItemPojo();
                            tempItem.setGoodsId(pointId);
                            tempItem.setGoodsCode(promotionItem.getCode());
                            tempItem.setBarCode(promotionItem.getBarCode());
                            tempItem.setGoodsName(promotion.getPromotionName());
                            tempItem.setModalId(promotionItem.getModalId());
                            tempItem.setUnit(promotionItem.getUnit());

                            Long pointRatioMoney = 0L;
                            if (null != pointRatio) {
                                // The ratio is scaled to integer money units and truncated. For
                                // example, ratio 0.01 with scale 100 gives 1 per point, so 500
                                // points produce a line priced -500.
                                pointRatioMoney = (long) (pointRatio * Global.getMoneyScale());
                            }
                            // The redemption is added as a single negative-priced line with
                            // quantity 1, whose total equals its deal price.
                            tempItem.setSalesPrice(-1*pointRatioMoney*pointAmount);
                            tempItem.setMemberPrice(-1*pointRatioMoney*pointAmount);
                            tempItem.setDealPrice(-1*pointRatioMoney*pointAmount);
                            tempItem.setSalesNumber(1);
                            tempItem.setTotalPrice(tempItem.getDealPrice());
                            goodsSalesShowList.add(tempItem);
                            // putInproList needs the list to exist.
                            if (null == promotion.getGoodsInproList()) {
                                promotion.setGoodsInproList(new ArrayList<>());
                            }
                            tempItem.setIspromotion("1");
                            tempItem.setPromotionShare("1");
                            // A fresh unique index id keeps this synthetic line distinct from
                            // every sale line.
                            tempItem.setIndexId(SnowIdUtils.uniqueLong());
                            tempItem.setPrmDisType(promotionItem.getPrmDisType());
                            tempItem.setPrmGoodsBarcode(promotionItem.getPrmGoodsBarcode());
                            tempItem.setPrmGoodsCode(promotionItem.getPrmGoodsCode());
                            tempItem.setPrmGoodsKindCode(promotionItem.getPrmGoodsKindCode());
                            tempItem.setPrmGoodsBrandCode(promotionItem.getPrmGoodsBrandCode());

                            putInproList(promotion, tempItem);
                            if (null != goodsPromotionRelationList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), pointId, "1", null, promotion.isRepeatJoinFlag());
                                goodsPromotionRelationList.add(goodsPromotion);
                            }
                        }
                    }
                } else if ("14".equals(promotion.getPromotionType())) {//直接减价

                    dealNormalPrice(goodsSalesList, goodsSalesShowList, promotion);
                    dealLowPrice(goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList,convertMap);
                    // convertMap maps old index ids to new ones after dealLowPrice. This rewrites
                    // the ids on goodsSalesList, not on the show list. The map is not cleared
                    // here, so entries from earlier promotions are applied again.
                    if (convertMap.size() > 0) {
                        // 按转换关系更新明细的索引
                        convertMap.forEach((k, v) -> {
                            for (GoodsSalesItemPojo itemPojo : goodsSalesList) {
                                if (k.equals(itemPojo.getIndexId())) {
                                    itemPojo.setIndexId(v);
                                }
                            }
                        });
                    }
                }else if("17".equals(promotion.getPromotionType())) {//买即送

                    String rs = dealExcess(goodsPromotionRelationList,goodsSalesList,promotion, goodsSalesShowList);
                    // A null or empty result from dealExcess counts as success.
                    if (!StringUtils.isNullOrEmpty(rs)) {
                        JSONObject jasonObject = JSONObject.parseObject(rs);
                        String flag = (String) jasonObject.get("result");
                        if (!flag.equals("success")) {
                            return JSON.toJSONString(JsonResultFactory.error(rs));
                        }
                    }
                    // Point deduction and point gifting do not change the unit price, so the
                    // normal price is restored.
                    if(null != promotion.getUnit() && ("giftSend".equals(promotion.getUnit()) || "deduction".equals(promotion.getUnit()))){//如果是积分减现或则赠送积分需要还原商品原来的单价
                        dealNormalPrice(goodsSalesList, goodsSalesShowList,promotion);
                    }
                    // Gifts are inserted only when a rule-to-gift mapping was supplied.
                    if(!StringUtils.isNullOrEmpty(ruleGiftGoodsMapJStr)) {//商品赠送插入赠品
                        result = dealGifts(salesInfo, goodsPromotionRelationList, goodsSalesList, promotion, goodsSalesShowList, promotion.getDNum(), ruleGiftGoodsMapJStr, goodsSalesDepositDetail,preSalesActivityJson);
                        JSONObject jasonObject = JSONObject.parseObject(result);
                        String flag = (String) jasonObject.get("result");
                        if (!flag.equals("success")) {
                            return JSON.toJSONString(JsonResultFactory.error(result));
                        }
                    }
                }
            }
            /**
             * 本次活动处理结束后,重新处理促销与交易明细的关联关系
             */
            if (!goodsPromotionRelationList.isEmpty()) {
                // Attaches this promotion's line index list to the first relation record of this
                // promotion only.
                for (GoodsPromotionRelationPojo rela : goodsPromotionRelationList) {
                    if (!promotion.getId().equals(rela.getPromotionId())) {
                        continue;
                    }
                    if (null == rela.getGpRelMap()) {
                        rela.setGpRelMap(new HashMap<>());
                    }
                    rela.getGpRelMap().put(promotion.getId(), promotion.getGoodsInproList());
                    break;
                }

                // Rebuilds every relation's index lists against the current show list, because
                // promotions may split lines or give them new index ids.
                for (GoodsPromotionRelationPojo rela : goodsPromotionRelationList) {
                    Map<String, List<String>> gpRelMap = rela.getGpRelMap();
                    if (gpRelMap != null) {
                        Set<Map.Entry<String, List<String>>> gpRelMapSet = gpRelMap.entrySet();
                        for (Map.Entry<String, List<String>> entry : gpRelMapSet) {
                            String promotionId = entry.getKey();
                            List<String> detailIdxList = entry.getValue();
                            if (CommonUtils.isNotEmptyForList(detailIdxList)) {
                                Set<String> detailIdSet = new HashSet<>();
                                for (String detailIdx : detailIdxList) {
                                    String oldIdx = null;
                                    for (GoodsSalesItemPojo goodsSalesItemPojo : goodsSalesShowList) {
                                        // For each listed index, three kinds of line are kept. The
                                        // first is the line that still has that index. The second
                                        // is any non-promotion line whose old index equals it. The
                                        // third is the non-promotion line at the old index of a
                                        // matched line. Indexes with no line left are dropped.
                                        if (detailIdx.equals(goodsSalesItemPojo.getIndexId())) {
                                            detailIdSet.add(goodsSalesItemPojo.getIndexId());
                                            oldIdx = goodsSalesItemPojo.getOldIndexId();
                                        }
                                        if (detailIdx.equals(goodsSalesItemPojo.getOldIndexId())) {
                                            if(!"1".equals(goodsSalesItemPojo.getIspromotion())){
                                                detailIdSet.add(goodsSalesItemPojo.getIndexId());
                                            }
                                        }
                                    }
                                    if(!StringUtils.isNullOrEmpty(oldIdx)) {
                                        for (GoodsSalesItemPojo goodsSalesItemPojo : goodsSalesShowList) {
                                            if (oldIdx.equals(goodsSalesItemPojo.getIndexId())) {
                                                if(!"1".equals(goodsSalesItemPojo.getIspromotion())){
                                                    detailIdSet.add(goodsSalesItemPojo.getIndexId());
                                                }
                                            }
                                        }
                                    }
                                }
                                // The list is refilled in place, so holders of the same list, such
                                // as the promotion's in-promotion list, see the change. The
                                // HashSet removes duplicates, and the original order is not kept.
                                detailIdxList.clear();
                                detailIdxList.addAll(detailIdSet);
                            }
                        }
                    }
                }
            }
        }
        // Reached only if no promotion returned an error.
        return JSON.toJSONString(JsonResultFactory.success("\u4fc3\u9500\u5904\u7406\u6210\u529f"));
    }

    
	
    //当前正在操作的订单-用于保存当前正在进行操作的订单信息
    //当前是否存在会员
    
    /**
	 * 处理正价和会员价
	 * @description  
	 * (1)筛选出参与该优惠活动的订单商品,按活动设置处理为正价或会员价
	 * (2)处理为正价后重新设置优惠的金额
	 * @param goodsSalesList 订单商品
	 * @param goodsPromtionSales 过滤出只在该优惠促销活动内的商品
	 * @param promotion
	 */
	private static void dealNormalPrice(List<GoodsSalesItemPojo> goodsSalesList,List<GoodsSalesItemPojo> goodsPromtionSales, PromotionSelectPojo promotion) throws Exception{
		// The current user is read here only so its office can be passed to the member-price
		// lookup further down.
		User currentUser = (User) Global.getContext("currentUser");
        //用于累计优惠的累计值
        Long promMoney=0L;
		// Goes over the whole order, and setGoodsItems copies each changed item into the promotion
		// list so both lists carry the same prices.
		for(GoodsSalesItemPojo salseItem : goodsSalesList){
			//过滤套餐商品
			if (filterPakcagePromotion(salseItem, promotion.getPromotionType())) {
				continue;
			}
			// A goods-id list takes precedence; the member rule is used only when the promotion
			// has no goods ids.
			if(null != promotion.getGoodsId()){ //部分商品活动
				//判断商品是否在活动内商品
				if(PromotionUtils.isContains(promotion.getGoodsId(), salseItem.getGoodsId())){
					//判断是否需要处理
					boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
					if(!gpRelaFlag){
						continue;
					}
					// The item is marked and its indexId registered before the price branches, so
					// it counts as in the promotion even when neither normal nor member price
					// applies.
					salseItem.setInPromotion(true);//标记该商品已经参与活动
					salseItem.setPromotionScope(promotion.getPromotionScope());
					putInproList(promotion, salseItem);
					//判断优惠是否选择了按照正价处理
					if(getNormalPriceFlag(promotion.getFunctions())){
						// The current deal price is kept before it is overwritten, so the earlier
						// price stays available.
						salseItem.setOriDealPrice(salseItem.getDealPrice());
						//设置该商品处理为正价,并标识该商品参与了正价处理
						salseItem.setDealPrice(salseItem.getOriSalesPrice());
						// For example, an original sales price of 1200 and a quantity of 3 give a
						// total of 3600.
						salseItem.setTotalPrice(salseItem.getOriSalesPrice()*salseItem.getSalesNumber());
						salseItem.setNormalPrice(true);
						//标识该商品参与了促销正价处理
					    salseItem.setProNormalPriceFlag(true);
					    //设置未选择折扣优惠
					    salseItem.setAutoDiscount(false);
					    //清除自动参与的折扣
					    salseItem.setAutoDisPromId(null);
					    //清除手动享受的优惠
					    salseItem.setManualDiscount(null);
					    //设置未应用该优惠
					    salseItem.setDisValue(null);
					    //设置该商品未应用折扣处理折让方式
					    salseItem.setDisFlag(null);
	
					    //刷新订单商品
					    setGoodsItems(goodsPromtionSales, salseItem);
					    // Only normal-price items add to this sum; the member-price branch never
					    // does.
					    promMoney +=salseItem.getTotalPrice();
					}else if(getMemberPriceFlag(promotion.getFunctions())){ //判断优惠是否选择了按照会员价处理
						//判断是否存在会员
						if(null != memberId){
							//获取该商品的会员价
							GoodsBase goodsInfo = PromotionUtils.queryMemberPriceByGoodsId(currentUser.getOfficeId(), salseItem.getGoodsId());
							//判断该商品是否存在会员价，存在则将该商品处理为会员价
							if(null != goodsInfo && null != goodsInfo.getMemberPrice()){
								// The member-price path sets neither normal-price flag and adds
								// nothing to promMoney.
								salseItem.setOriDealPrice(salseItem.getDealPrice());
								salseItem.setDealPrice(goodsInfo.getMemberPrice());
								salseItem.setMemberPrice(goodsInfo.getMemberPrice());
								salseItem.setTotalPrice(goodsInfo.getMemberPrice()*salseItem.getSalesNumber());
								salseItem.setAutoDiscount(false);
								//清除自动参与的折扣
								salseItem.setAutoDisPromId(null);
								//清除手动享受的优惠
								salseItem.setManualDiscount(null);
								//设置未应用该优惠
								salseItem.setDisValue(null);
								//设置该商品未应用折扣处理折让方式
								salseItem.setDisFlag(null);
								//刷新订单商品
								setGoodsItems(goodsPromtionSales, salseItem);
							}
						}
					}
				}
			}else if(null != promotion.getRuleId()){
				//判断商品是否在会员规则内
				if(checkInRules(memberId, salseItem, promotion.getRuleId(),new HashMap<String, GoodsBase>())){
					//判断是否需要处理
					boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
					if(!gpRelaFlag){
						continue;
					}
					salseItem.setInPromotion(true); //标记该商品已经参与活动
					salseItem.setPromotionScope(promotion.getPromotionScope());
					putInproList(promotion, salseItem);
					//判断优惠是否选择了按照正价处理
					if(getNormalPriceFlag(promotion.getFunctions())){
						salseItem.setOriDealPrice(salseItem.getDealPrice());
						//设置该商品处理为正价,并标识该商品参与了正价处理
						salseItem.setDealPrice(salseItem.getOriSalesPrice());
						salseItem.setTotalPrice(salseItem.getOriSalesPrice()*salseItem.getSalesNumber());
						salseItem.setNormalPrice(true);
					    salseItem.setProNormalPriceFlag(true);
					    //设置未选择折扣优惠
					    salseItem.setAutoDiscount(false);
					    salseItem.setAutoDisPromId(null); //清除自动参与的折扣
					    salseItem.setManualDiscount(null); //清除手动享受的优惠
					    salseItem.setDisValue(null); //设置未应用该优惠
					    salseItem.setDisFlag(null); //设置该商品未应用折扣处理折让方式
	
					    //刷新订单商品
					    setGoodsItems(goodsPromtionSales, salseItem);
					    promMoney +=salseItem.getTotalPrice();
					}else if(getMemberPriceFlag(promotion.getFunctions())){ //判断优惠是否选择了按照会员价处理
						//判断是否存在会员
						if(null != memberId){
							//获取该商品的会员价
							GoodsBase goodsInfo = PromotionUtils.queryMemberPriceByGoodsId(currentUser.getOfficeId(), salseItem.getGoodsId());
							//判断该商品是否存在会员价，存在则将该商品处理为会员价
							if(null != goodsInfo && null != goodsInfo.getMemberPrice()){
								salseItem.setOriDealPrice(salseItem.getDealPrice());
								salseItem.setDealPrice(goodsInfo.getMemberPrice());
								salseItem.setMemberPrice(goodsInfo.getMemberPrice());
								salseItem.setTotalPrice(goodsInfo.getMemberPrice()*salseItem.getSalesNumber());
								salseItem.setAutoDiscount(false);
								//清除自动参与的折扣 
								salseItem.setAutoDisPromId(null);
								//清除手动享受的优惠 
								salseItem.setManualDiscount(null);
								//设置未应用该优惠
								salseItem.setDisValue(null);
								//设置该商品未应用折扣处理折让方式
								salseItem.setDisFlag(null);
								//刷新订单商品
								setGoodsItems(goodsPromtionSales, salseItem);
							}
						}
					}
				}
			}
		}
		//判断是否要更新保存的促销金额
		if(null!=promotion.getPromMoney()&&promMoney>0){
			// The saved amount is replaced only when one was already set and this pass summed more
			// than zero.
			promotion.setPromMoney(promMoney);
		}
		//标记活动内商品已参与活动
		for(GoodsSalesItemPojo salseItem : goodsPromtionSales){
			//过滤套餐商品
			if(filterPakcagePromotion(salseItem, promotion.getPromotionType())){
			    continue;
		    }
			
			if(null != promotion.getGoodsId()){ //部分商品活动
				//判断商品是否在活动内商品
				if(PromotionUtils.isContains(promotion.getGoodsId(), salseItem.getGoodsId())){
				//判断是否需要处理
					boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
					if(!gpRelaFlag){
						continue;
					}
					// Items flagged "1" in ispromotion keep their existing in-promotion state and
					// scope.
					if ( !"1".equals(salseItem.getIspromotion())) {
						salseItem.setInPromotion(true); //标记该商品已经参与活动
						salseItem.setPromotionScope(promotion.getPromotionScope());
					}
				}
			}else if(null != promotion.getRuleId()){
				//判断商品是否在会员规则内
				if(checkInRules(memberId, salseItem, promotion.getRuleId(),new HashMap<String, GoodsBase>())){
					//判断是否需要处理
					boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
					if(!gpRelaFlag){
						continue;
					}
					if ( !"1".equals(salseItem.getIspromotion())) {
						salseItem.setInPromotion(true); //标记该商品已经参与活动
						salseItem.setPromotionScope(promotion.getPromotionScope());
					}
				}
			}
		}
	}
	
	/**
	 * 向促销活动的商品列表中添加商品唯一标识
	 * @param promotion
	 * @param salseItem
	 */
	public static void putInproList(PromotionSelectPojo promotion, GoodsSalesItemPojo salseItem) {
		// Creates the list on first use, so callers need not set it up.
		if(null==promotion.getGoodsInproList()){
			promotion.setGoodsInproList(new ArrayList<String>());
		}
		// An item without indexId cannot be tracked, so this fails the whole call with a
		// RuntimeException.
		if(StringUtils.isNullOrEmpty(salseItem.getIndexId())){
			throw new RuntimeException("获取商品唯一标识失败，indexId为空");
		}
		// Each indexId is stored once, however often the item is processed.
		if(!promotion.getGoodsInproList().contains(salseItem.getIndexId())){
			promotion.getGoodsInproList().add(salseItem.getIndexId());
		}
	}
	/**
	 * 检测是否满足满x元的支付总额
	 * @param goodsPromotionSales	
	 * @param promotion
	 * @return
	 * @throws Exception 
	 */
	private static boolean checkFullPrice(List<GoodsSalesItemPojo> goodsPromotionSales,PromotionSelectPojo promotion) throws Exception{
		//初始默认设置满足该优惠活动
    	boolean fullFlag  = true;
    	// Only type "11" has a minimum total; any other type always counts as satisfied and leaves
    	// promMoney unchanged.
    	if(!"11".equals(promotion.getPromotionType())) {
    		return fullFlag;
    	}
        //累计商品的总额
		Long allItemMoney = 0L;
        //用于累计优惠的累计值
        Long allPromMoney=0L;
		
    	//判断该优惠活动是否选择按照正价处理
		boolean normalPriceFlag = getNormalPriceFlag(promotion.getFunctions());
		//判断该优惠活动是否选择按照会员价处理
		boolean memberPriceFlag = getMemberPriceFlag(promotion.getFunctions());
		// The quantity is added before the promotion and relation checks, so count also includes
		// items that are later skipped.
		int count = 0;
		for(GoodsSalesItemPojo salesItem : goodsPromotionSales){
			//跳过交易价为负数的商品
			if(salesItem.getDealPrice() < 0){
				continue;
			}
			//优惠促销的订单数量 
			count+=salesItem.getSalesNumber();
			//判断是否为部分优惠
			if(null != promotion.getGoodsId()){
				//判断商品是否在活动内商品
				if(PromotionUtils.isContains(promotion.getGoodsId(), salesItem.getGoodsId())){
					//判断是否需要处理
					boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem, promotion);
					if(!gpRelaFlag){
						continue;
					}
					// Price order: sales price when normal price is selected, then member price
					// when selected, then deal price.
					if(normalPriceFlag && null != salesItem.getSalesPrice()){
						//优先计算正价
						allItemMoney = allItemMoney+salesItem.getSalesPrice()*salesItem.getSalesNumber();
                        //用于累计优惠的累计值 也是正价
                        allPromMoney+=salesItem.getSalesPrice()*salesItem.getSalesNumber();
					}else if(memberPriceFlag && null != salesItem.getMemberPrice()){ //判断是否需要计算会员价
						allItemMoney = allItemMoney+salesItem.getMemberPrice()*salesItem.getSalesNumber();
                        //用于累计优惠的累计值 也是会员价
                        allPromMoney+=salesItem.getMemberPrice()*salesItem.getSalesNumber();
					}else if(null != salesItem.getDealPrice()){
						allItemMoney = allItemMoney+salesItem.getDealPrice()*salesItem.getSalesNumber();
						//用于累计优惠的累计值 也是处理价
                        allPromMoney+=salesItem.getDealPrice()*salesItem.getSalesNumber();
					}
					//已分摊的优惠和券金额从消费之和中减去，不从促销之和中减去
					if(salesItem.getSharePromMoney()!=null){
						allItemMoney-=salesItem.getSharePromMoney();
					}
					if(salesItem.getShareTicketMoney()!=null){
						allItemMoney-=salesItem.getShareTicketMoney();
					}
				}
			}else if(null != promotion.getRuleId()){ //判断是否为规则优惠
				//判断商品是否在会员规则内
				if(checkInRules(memberId, salesItem, promotion.getRuleId(),new HashMap<String, GoodsBase>())){
					//判断是否需要处理
					boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem, promotion);
					if(!gpRelaFlag){
						continue;
					}
					if(normalPriceFlag && null != salesItem.getSalesPrice()){
						allItemMoney = allItemMoney+salesItem.getSalesPrice()*salesItem.getSalesNumber();
						//用于累计优惠的累计值 也是正价
                        allPromMoney+=salesItem.getSalesPrice()*salesItem.getSalesNumber();
					}else if(memberPriceFlag && null != salesItem.getMemberPrice()){ //判断是否需要计算会员价
						allItemMoney = allItemMoney+salesItem.getMemberPrice()*salesItem.getSalesNumber();
						//用于累计优惠的累计值 也是会员价
                        allPromMoney+=salesItem.getMemberPrice()*salesItem.getSalesNumber();

					}else if(null != salesItem.getDealPrice()){
						allItemMoney = allItemMoney+salesItem.getDealPrice()*salesItem.getSalesNumber();
						//用于累计优惠的累计值 也是处理价
                        allPromMoney+=salesItem.getDealPrice()*salesItem.getSalesNumber();
					}
					//已分摊的优惠和券金额从消费之和中减去，不从促销之和中减去
					if(salesItem.getSharePromMoney()!=null){
						allItemMoney-=salesItem.getSharePromMoney();
					}
					if(salesItem.getShareTicketMoney()!=null){
						allItemMoney-=salesItem.getShareTicketMoney();
					}
				}
			}
		}
        //设置本次满x元 累加之和
        promotion.setPromMoney(allPromMoney);
    	if(!"11".equals(promotion.getPromotionType())) {
    		return fullFlag;
    	}
    	
		// The threshold is met when amount plus quantity reaches the price, and the price must be
		// above zero.
		if(( allItemMoney+count) >= promotion.getPrice() && promotion.getPrice() > 0){ 
			//是否翻倍
			boolean doubleFlag = getDoubleFlag(promotion.getFunctions());
			if(doubleFlag){
				//计算翻倍份数
				Long dNum = (allItemMoney+count)/promotion.getPrice();
				promotion.setDNum(dNum);
			}
		}else{
			fullFlag = false;
		}
    	return fullFlag;
	}

	/**
	 * 判断活动内商品与订单内用券商品的交易总额是否小于0
	 * @param goodsPromtionSales
	 * @param ticketIds
	 * @return
	 */
	private static boolean checkTotalMoney(List<GoodsSalesItemPojo> goodsPromtionSales, String ticketIds) {
		boolean totalMoneyFlag  = false;
		//累计商品的总额
		Long allItemMoney = 0L;
		// Adds up the promotion items and then every order item that has a ticket, taking each
		// deal price times quantity.
		for (GoodsSalesItemPojo salseItem : goodsPromtionSales) {
			allItemMoney = allItemMoney+salseItem.getDealPrice()*salseItem.getSalesNumber();
		}
		for (GoodsSalesItemPojo salse : curSalesList) {
			if(!StringUtils.isNullOrEmpty(salse.getTicketId())){
				//有券
				allItemMoney = allItemMoney+salse.getDealPrice()*salse.getSalesNumber();
				
			}
		}
		// The result is true only when the combined amount is below zero.
		if(allItemMoney<0){
			//金额小于0
			totalMoneyFlag = true;
		}
		return totalMoneyFlag;
	}

    /**
     * 处理折扣价 
     * @description
     * （1）活动选择折扣方式时按销售价计算折扣价
     * （2）开启超级会员配置时按超级会员价调整
     * @param goodsPromtionSales
     * @param promotion
     * @param salseItem
     * @param salesInfo 
     * @throws Exception 
     */
    private static boolean dealDiscountPrice(List<GoodsSalesItemPojo> goodsPromtionSales,
            PromotionSelectPojo promotion, GoodsSalesItemPojo salseItem, GoodsSalesInfoPojo salesInfo) throws Exception {
        //处理折扣
        String[] tempIds = promotion.getGoodsId().split("\\,");
        // Goods ids and discount prices are both comma-separated lists; getGoodsPromotionPrice
        // builds the goods-to-price map from them.
        String[] promotionPrice = promotion.getDiscountPrice().split("\\,");
        //获取各商品的优惠价
        Map<String, String> discountPrices = getGoodsPromotionPrice(tempIds, promotionPrice);
        // Items without a discount entry are left unchanged, and the method still returns true.
        if (!StringUtils.isNullOrEmpty(discountPrices.get(salseItem.getGoodsId()))) {
            //从map中获取优惠所对应的商品优惠价 
            Long disPrice = Long.valueOf(discountPrices.get(salseItem.getGoodsId()));

            //判断当前优惠方式
            boolean promDisFlag = false;
            //活动选择了折扣方式
            if (null != promotion.getFunctions() && promotion.getFunctions().contains("D")) {
                // Any "D" anywhere in the functions string switches to percentage mode.
                promDisFlag = true;
            }
            // Example: a sales price of 2000 with a value of 8500 gives 2000*8500/10000 = 1700;
            // the integer division drops any fraction.
            if (promDisFlag) {
                //折扣值以万分之一为单位
                disPrice = salseItem.getSalesPrice() * disPrice / 10000L;
            }

            //判断是否开启超级会员价格调整
            String posSupermemberFoldThe = Global.getPosProperties("pos.supermember.fold.the", "false");
            if ("true".equals(posSupermemberFoldThe) && !StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
                // The connection is passed as null, and the finally block still closes it.
                Connection mysqlConn = null;
                try {
                    User currentUser = (User) Global.getContext("currentUser");
                    disPrice = GoodsPromotionBaseService.getGoodsSuperMemberPrice(salseItem.getGoodsId(),currentUser.getOfficeId(), disPrice, salesInfo.getSuperMemberId(),mysqlConn);
                } catch (SQLException e) {
                    // SQL failures are rethrown so the caller sees them, and the connection is
                    // closed before that.
                    throw e;
                } finally {
                    try {
                        DbUtils.close(mysqlConn);
                    } catch (Exception e) {
                    	LOG.error("关闭数据库连接失败：", e);
                    }
                }
            }
            //自动参与折扣且当前交易价不高于该优惠价时，不参与当前优惠
            if(salseItem.autoDiscount && salseItem.getDealPrice() <= disPrice){
                return false;
            }
            //折扣价小于正常交易价
            if(disPrice < salseItem.getDealPrice()){
            	salseItem.setDealPrice(disPrice);
            }
            //更新商品总价
            salseItem.setTotalPrice(salseItem.getDealPrice() * salseItem.getSalesNumber());
        }
        return true;
    }

	// 存放当前参与促销的商品信息

	// 存放当前参与促销的商品信息(查询条件)
	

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

    
	
    
    
    /**
     * 拼接限购检查用的商品ID，以逗号分隔
     */
    private static String getCheckLimitGoodsIds(List<GoodsSalesItemPojo> goodIds) {
        // Items with empty ids are left out, and ids "A" and "B" give "A,B". Returns null for a
        // null or empty list, or when no item has an id.
        String temps = "";
        String  goodsIds  =null;
        if(null!=goodIds && !goodIds.isEmpty()) {
            for (GoodsSalesItemPojo tempValues : goodIds) {
                if(!StringUtils.isNullOrEmpty(tempValues.getGoodsId())) {
                    temps = temps +tempValues.getGoodsId()+",";
                }
            }
            if(!StringUtils.isNullOrEmpty(temps)) {
                goodsIds = temps.substring(0, temps.length()-1);
            }
            return goodsIds;
        }
        return goodsIds;
    }
    /**
     * 通过商品ID获取未参与促销的商品，同一商品的销售数量合并到第一条上
     */
    private  static GoodsSalesItemPojo getLimitGoodsItem(String goodsId, List<GoodsSalesItemPojo> selectGoodsList) {
        // Items with inPromotion "1" are skipped. The first matching item is returned, and later
        // matches add their sales number to it, which changes that list element. For example,
        // numbers 2 and 3 leave 5 on the first. goodsId must not be null.
        GoodsSalesItemPojo pojo = null;       
        for (GoodsSalesItemPojo tempValues : selectGoodsList) {
            if("1".equals(tempValues.inPromotion)) {
                continue;
            }
           if(goodsId.equals(tempValues.getGoodsId())) {
               if (null == pojo) {
                   pojo = tempValues;
               } else {
                   if (!StringUtils.isNullOrEmpty(pojo.getGoodsId()) && pojo.getGoodsId().equals(tempValues.getGoodsId())) {
                       pojo.setSalesNumber(pojo.getSalesNumber() + tempValues.getSalesNumber());
                   }
               }
           }
        }
        return pojo;
    }  
    
    /**
     * 获取所选的优惠
     */
    private static PromotionSelectPojo getChoosedPromotionItem(List<PromotionSelectPojo> promotionList,
                                                               String choosePromotionId) {
        // Returns the first promotion whose id matches, or null if none does. Every id in the list
        // must be non-null.
        PromotionSelectPojo chooseitem = null;
        for(PromotionSelectPojo item:promotionList) {
            if(item.getId().equals(choosePromotionId)) {
                chooseitem = item;
                break;
            }
        }
        return chooseitem;
    }
    
    /**
     * 是否有电子券
     */
    private static boolean isDigiTicket(String promFunctions) {
        boolean flag = false;
        // True when the character "7" appears anywhere in the string. Null gives false.
        if (null!=promFunctions && promFunctions.contains("7")) {
            flag = true;
        }
        return flag;
    }

    /**
     * Returns null when points may be used. Example: 50 points at ratio 0.01 is 0.5, which is
     * below one unit, so it is rejected.
     */
    private static String checkPointPromotion(GoodsSalesInfoPojo salesInfo,
    		Double pointRatio) {
        // 积分优惠检测
        if (null == salesInfo.getMemberId()) {
            return "不是会员，不能使用积分兑换";
        } else if (0 == salesInfo.getRemainPointAmount()) {
            return "会员积分为0!";
        } else if ((salesInfo.getRemainPointAmount() * pointRatio) < 1) {
            return "会员积分数小于兑换单位!";
        }
        return null;
    }
    
    /**
     * 检测商品优惠劵是否已处于可参加活动的情况
     */
    private static String checkTicketPromotion(GoodsSalesInfoPojo salesInfo,
            String choosePromtionId, PromotionSelectPojo chooseitem) {
            // Returns null when the promotion can be used, otherwise a message giving the reason.
            if (null == salesInfo.getMemberId()) {
                return "不是会员，不能使用或者赠送电子券";
            }
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.success("网络异常，不能进行促销发券操作"));
            }
            GoodsTicketRel relaCond = new GoodsTicketRel();
            relaCond.setPromotionId(choosePromtionId);
            relaCond.setTicketType("S");
            Connection mySqlconn = null;
            try {                
                mySqlconn = DataBaseHelper.getMysqlConn();
                // Send relations ("S") are checked first. If any of them gives a usable id, the
                // method returns before the member's use relations ("U") are looked at.
                List<GoodsTicketRel> relaList = GoodsTicketService.queryTicketRel(mySqlconn,relaCond);
                //判断优惠券(包)是否有效
                if (null != relaList && !relaList.isEmpty()) {
                    // This class map covers single tickets only. Packages ("P") are resolved
                    // through their own detail lists inside the loop.
                    List<String> ticketClassifyIdListS = relaList.stream()
                            .filter(rel->!"P".equals(rel.getPackageOrTicket()))
                            .map(GoodsTicketRel::getTicketClassId)
                            .collect(Collectors.toList());
                    Map<String, GoodsTicketClassify> ticketClassMapS = GoodsTicketService.queryTicketClassMapWithCache(mySqlconn,
                            ticketClassifyIdListS);
                    StringBuilder ticketClassIds = new StringBuilder("");
                    for (GoodsTicketRel rela : relaList) {
                        if ("P".equals(rela.getPackageOrTicket())) {
                            GoodsTicketPackage goodsTicketPackage = GoodsTicketService.queryTicketPackageInfoByIdCache(mySqlconn,rela.getTicketClassId());
                            if (null == goodsTicketPackage || "2".equals(goodsTicketPackage.getStatus())) {
                                return "优惠券包：含有失效状态的优惠券包，不支持促销赠券";
                            }
                            // A package passes only if every ticket in it has a known class with
                            // status "checked". A class missing from the map ends the loop and
                            // rejects the package with the expired message. An empty package
                            // passes.
                            int packageTicketNum = 0;
                            boolean allTicketsValid = false;
                              //判断优惠券包中优惠券是否有效
                            List<GoodsTicketRel>  ticketList =  GoodsTicketService.queryPackageTicketRDetailCache(mySqlconn,rela.getTicketClassId());
                            List<String> ticketClassifyIdListP = ticketList.stream()
                                    .map(GoodsTicketRel::getTicketClassId)
                                    .collect(Collectors.toList());
                            Map<String, GoodsTicketClassify> ticketClassMapP = GoodsTicketService.queryTicketClassMapWithCache(
                                    mySqlconn, ticketClassifyIdListP);
                            if (ticketList != null) {
                                    allTicketsValid = true;
                                for (GoodsTicketRel ticketItem : ticketList) {
                                    GoodsTicketClassify ticketClass = ticketClassMapP.get(ticketItem.getTicketClassId());
                                    if (null != ticketClass) {
                                        if (!"checked".equals(ticketClass.getStatus())) {
                                            allTicketsValid = false;
                                            return "优惠券：含有失效状态的优惠券，不支持促销赠券";
                                        } else if (!"aftershopping".equals(ticketClass.getEffMode())
                                            && null != ticketClass.getEndTime() && ticketItem.getEndTime()
                                                    .before(Global.getCurrentDateTime())) {
                                            allTicketsValid = false;
                                            return "优惠券：使用时间已经过期，不支持促销赠券";
                                        }
                                    } else {
                                        allTicketsValid = false;
                                        break;
                                    }
                                }
                            }
                            if (allTicketsValid) {
                                // An id is added only if the built string does not already contain
                                // it, so repeated relations give one entry.
                                if (ticketClassIds.indexOf(rela.getTicketClassId()) < 0) {
                                        ticketClassIds = ticketClassIds.append(rela.getTicketClassId());
                                        ticketClassIds = ticketClassIds.append(",");
                                }
                            } else {
                                return "优惠券：使用时间已经过期，不支持促销用券";
                            }
                        }else {
                            GoodsTicketClassify ticketClass = ticketClassMapS.get(rela.getTicketClassId());
                            if (null == ticketClass) {
                                    return "赠送的优惠券已失效，定义不存在，不支持促销赠券";
                            } else if (!"checked".equals(ticketClass.getStatus())) {
                                    return "赠送的优惠券已失效，状态不正确，不支持促销赠券";
                            } else if (null != ticketClass.getEndTime()
                                       && ticketClass.getEndTime().before(Global.getCurrentDateTime())) {
                                    return "赠送的优惠券已失效，已经过期，不支持促销赠券";
                            } else {
                                if (ticketClassIds.indexOf(rela.getTicketClassId()) < 0) {
                                    ticketClassIds = ticketClassIds.append(rela.getTicketClassId()) ;
                                    ticketClassIds = ticketClassIds.append(",");
                                }
                            }
                        }
                    }
                    // This drops the trailing comma, so "A,B," becomes "A,B". A null return means
                    // the promotion may proceed.
                    if (!StringUtils.isNullOrEmpty(ticketClassIds.toString())) {
                        String ticketClassId = ticketClassIds.deleteCharAt(ticketClassIds.length()-1).toString();
                        chooseitem.setTicketClassId(ticketClassId);
                        return null;
                    }
                }

                // 检测会员使用优惠券
                List<GoodsTicket> ticketList = new ArrayList<GoodsTicket>();
                GoodsTicketRel useCond = new GoodsTicketRel();
                useCond.setPromotionId(choosePromtionId);
                useCond.setTicketType("U");
                List<GoodsTicketRel> useList = GoodsTicketService.queryTicketRel(mySqlconn,useCond);
                if (null != useList && !useList.isEmpty()) {
                    for(GoodsTicketRel use:useList) {
                        // For each used class, only the member's digital tickets with status "01"
                        // are collected.
                        GoodsTicket cond = new GoodsTicket();
                        cond.setMemberId(salesInfo.getMemberId());
                        cond.setIsDigital("1");
                        cond.setStatus("01");
                        cond.setClassId(use.getTicketClassId());
                        List<GoodsTicket> tickets = GoodsTicketService.queryMemberTickets(mySqlconn,cond);
                        if (null != tickets && !tickets.isEmpty()) {
                            ticketList.addAll(tickets);
                        }
                    }
                }
                // Every send relation above either returns a message or adds an id and then
                // returns, so relaList is always empty here. The check rejects only when the
                // member also holds no matching ticket.
                if ((null == relaList || relaList.isEmpty())
                        && (null == ticketList || ticketList.isEmpty())) {
                    return "当前会员无此促销使用的券，无法参与促销";
                }
                if (null != ticketList && !ticketList.isEmpty()) {
                    // At most dNum tickets are taken. When the promotion sets no dNum, one ticket
                    // is taken.
                    Long dNum = 1L;
                    if (null != chooseitem.getDNum()) {
                        dNum = chooseitem.getDNum();
                    }
                    StringBuilder ticketIds = new StringBuilder("");
                    // useNum starts at 1, so if it is still 1 after the loop, no ticket was inside
                    // its start and end window. Example: dNum 2 and three valid tickets give
                    // "t1,t2" and leave useNum at 3.
                    long useNum = 1;
                    for (GoodsTicket tItem : ticketList) {
                        if (((null != tItem.getStartTime() && Global.getCurrentDateTime().before(tItem.getStartTime())) ||
                                null != tItem.getEndTime() && Global.getCurrentDateTime().after(tItem.getEndTime()))) {
                            continue;
                        }
                        if (useNum <= dNum) {
                            ticketIds = ticketIds.append(tItem.getId());
                            ticketIds = ticketIds.append(",");
                            useNum++;
                        } else {
                            break;
                        }
                    }
                    if (useNum == 1) {
                        return ticketList.get(0).getName() + "优惠券：使用时间已经过期，不支持促销用券";
                    } else {
                        if (null != ticketIds.toString()) {
                            String ticketId = ticketIds.deleteCharAt(ticketIds.length()-1).toString();
                            chooseitem.setTicketId(ticketId);
                        }
                    }
                } else {
                    return "该会员没有领取满足条件电子券，不能参与用券促销";
                }
            } catch (Exception e) {
                LOG.error("促销赠券校验失败：", e);
            } finally {
                // This runs on every return path above, so the connection is closed even after an
                // early rejection.
                try {
                    DbUtils.close(mySqlconn);
                } catch (Exception e) {
                    LOG.error("关闭数据库连接失败：", e);
                }
            }
            return null;
        }
    
  
    /**
     * 将选中的优惠按带券、积分抵扣、其它的顺序放入暂存列表，未选中的优惠放入未选中列表
     */
    private static void sortPromotionList(List<PromotionSelectPojo> promotionList,List<PromotionSelectPojo> promotionNotSelectList, List<PromotionSelectPojo> promotionSelectListTemp) throws SQLException {
            List<PromotionSelectPojo> tempList1 = new ArrayList<PromotionSelectPojo>();
            List<PromotionSelectPojo> tempList2 = new ArrayList<PromotionSelectPojo>();
            List<PromotionSelectPojo> tempList3 = new ArrayList<PromotionSelectPojo>();
            for (PromotionSelectPojo proItem : promotionList) {
            	// Every promotion is reset to not selectable. Only checked ones get setPromDetail
            	// and are sorted into a bucket.
            	proItem.setSelectAbleFlag(false);
            	//如果优惠选中，根据优惠类别进行相应的分类，主要针对于优惠券和积分抵扣
            	if(proItem.isRealChecked()) {
            		setPromDetail(proItem);
            		
            		if(containsCharFlag(proItem.getFunctions(),",","1")){//带有券
            			tempList1.add(proItem);
            		}else if("10".equals(proItem.getPromotionType()) || 
            				"25".equals(proItem.getPromotionType()) || 
            						"14".equals(proItem.getPromotionType()) || 
            								"15".equals(proItem.getPromotionType())){//带有积分抵扣
            			tempList2.add(proItem);
            		}else {//其它
            			tempList3.add(proItem);
            		}
            	}else if(!proItem.isRealChecked()) {
            		promotionNotSelectList.add(proItem);
            	}
            }
            // Results are appended to the caller's list without clearing it. Ticket promotions
            // come first, then point deductions, then the rest.
            promotionSelectListTemp.addAll(tempList1);
            promotionSelectListTemp.addAll(tempList2);
            promotionSelectListTemp.addAll(tempList3);
    }


	/**
	 * Shared static state, read by the rule checks and overwritten by each call that sets it.
	 */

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


	/**
	 * This value is read by the member-level and rule checks. It is static, so one value is shared
	 * by all callers.
	 */

	// 将促销信息与销售主商品关联起来（只关联第一个匹配的商品）
	private static void setPromGoodsRelation(List<GoodsSalesItemPojo> selectPromGoodsRelaList,
			GoodsSalesItemPojo salseItem, String selectPromId) {

		// Only an item not yet in a promotion is bound, and the first matching relation entry
		// wins.
		if (null != selectPromGoodsRelaList //
				&& StringUtils.isNullOrEmpty(salseItem.getInPromotionId()) //
				&& !selectPromGoodsRelaList.isEmpty()) {
			for (GoodsSalesItemPojo tempGoods : selectPromGoodsRelaList) {
				// A binding requires the same goods id and the same deal price, compared as long
				// values.
				if (null == salseItem.getDealPrice() //
						|| null == tempGoods.getDealPrice() //
						|| StringUtils.isNullOrEmpty(salseItem.getGoodsId()) //
						|| StringUtils.isNullOrEmpty(tempGoods.getGoodsId()) //
						|| !tempGoods.getGoodsId().equals(salseItem.getGoodsId()) //
						|| tempGoods.getDealPrice().longValue() != salseItem.getDealPrice().longValue()) {
					continue;
				}
				tempGoods.setInPromotionId(selectPromId);
				salseItem.setInPromotionId(selectPromId);
				break;
			}
		}
	}

	private static void dealPromotionGoods(List<PromotionSelectPojo> promtionList, //
			PromotionSelectPojo proItem, //
			Iterator<GoodsSalesItemPojo> salespList, //
			GoodsSalesItemPojo salseItem, //
			List<GoodsSalesItemPojo> selectPromGoodsRelaList) throws Exception {
		if (PromotionUtils.isContains(proItem.getGoodsId(), salseItem.getGoodsId())) {
			if (null == proItem.getGoodsInproList()) {
				proItem.setGoodsInproList(new ArrayList<String>());
			}

			// This branch is taken only when the promotion allows repeat joining and is not a
			// normal-price promotion. Such items stay in the sale iteration. Otherwise the item is
			// bound to this one promotion and removed from the iteration.
			if (proItem.isRepeatJoinFlag() && (!proItem.isRepeatJoinFlag() || !proItem.isNormalPriceFlag())) {
				putInproList(proItem, salseItem);
				salseItem.setInProFlag(true);

				if (proItem.isNormalPriceFlag()) {
					salseItem.setProNormalPriceFlag(true);
				}
			} else {
				dealRepeatedPromtion(promtionList, salseItem);
				setPromGoodsRelation(selectPromGoodsRelaList, salseItem, proItem.getId());
				if (proItem.getId().equals(salseItem.getInPromotionId())) {
					putInproList(proItem, salseItem);
					// This removes the current element through the caller's iterator, so the
					// iterator must be positioned on salseItem and must support removal.
					salespList.remove();
				}
			}
		}
	}

	// 处理叠加促销
	private static void dealRepeatedPromtion(List<PromotionSelectPojo> promtionList, GoodsSalesItemPojo salseItem)
			throws Exception {
		for (PromotionSelectPojo item : promtionList) {
			// Only unchecked repeat-join promotions become selectable. They are matched by goods
			// id when one is set, otherwise by rule. A promotion with neither set is left
			// unchanged.
			if (!item.isRealChecked() && item.isRepeatJoinFlag()) {
				if (null != item.getGoodsId()) {
					if (PromotionUtils.isContains(item.getGoodsId(), salseItem.getGoodsId())) {
						item.setSelectAbleFlag(true);
					}
				} else {
					// A fresh empty map is passed on each call, so nothing is shared between
					// items.
					if (null != item.getRuleId() && checkInRules(memberId, salseItem, item.getRuleId(), new HashMap<String, GoodsBase>())) {
						item.setSelectAbleFlag(true);
					}
				}
			}
		}
	}

	// 根据会员级别检查促销是否可用
	private static List<PromotionSelectPojo> checkPromMemberLevel(GoodsPromotionBase proItem,
			List<GoodsSalesItemPojo> salesTempList, GoodsSalesInfoPojo salesInfo) {
		List<PromotionSelectPojo> promotionShowList;
		List<GoodsSalesItemPojo> promotionContextList = getPromotionContext(proItem);

		// groupingBy rejects null keys, so every context item must have a non-null goods id.
		Map<String, List<GoodsSalesItemPojo>> promotionContextMap = promotionContextList.stream()
				.collect(Collectors.groupingBy(GoodsSalesItemPojo::getGoodsId));

		boolean multiPriceFlag = "true".equals(Global.getSystemParam("ms.suppermember.multi.price", "false"));

		List<GoodsSalesItemPojo> resultList = new ArrayList<>();

		// For each goods, the first entry matching the buyer is kept. The checks run in this
		// order: unlimited, then nonMember when there is no member, then super, then the authentic
		// level.
		for (List<GoodsSalesItemPojo> itemList : promotionContextMap.values()) {
			for (GoodsSalesItemPojo pItem : itemList) {
				if (PromotionUtils.isContains(pItem.getMemberLevel(), "unlimited")) {
					resultList.add(pItem);
					break;
				} else if (StringUtils.isNullOrEmpty(memberId)) {
					if (PromotionUtils.isContains(pItem.getMemberLevel(), "nonMember")) {
						resultList.add(pItem);
						break;
					}
				} else if (!multiPriceFlag && !StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())
						&& PromotionUtils.isContains(pItem.getMemberLevel(), "super")) {
					if (StringUtils.isNullOrEmpty(pItem.getSuperMemberType())) {
						resultList.add(pItem);
						break;
					} else if (PromotionUtils.isContains(pItem.getSuperMemberType(), salesInfo.getSuperMemberId())) {
						resultList.add(pItem);
					}
					// Once a super-level entry is found, the scan of this goods stops even if its
					// super member type did not match. Later entries for the same goods are not
					// tried.
					break;
				} else if (PromotionUtils.isContains(pItem.getMemberLevel(), salesInfo.getAuthenticLevelId())) {
					resultList.add(pItem);
					break;
				}
			}
		}
		promotionShowList = new ArrayList<>();
		// At most one select pojo is produced, from the first sales item with a matching result.
		// If no item matches, the list is empty.
		for (GoodsSalesItemPojo salesItem : salesTempList) {
			GoodsSalesItemPojo pojo = resultList.stream().filter(pItem -> {
				return PromotionUtils.isContains(pItem.getGoodsId(), salesItem.getGoodsId());
			}).findFirst().orElse(null);
			if (null == pojo) {
				continue;
			}
			// The chosen promotion price is copied onto every context entry of that goods.
			for (GoodsSalesItemPojo item : promotionContextList) {
				if (pojo.getGoodsId().equals(item.getGoodsId())) {
					item.setPromotionPrice(pojo.getPromotionPrice());
				}
			}
			PromotionSelectPojo selectPojo = getPromotionSelectPojo(proItem, null);
			// The price, goods id and amount strings are joined over the whole resultList, not
			// only the matched item. Two goods A and B give "A,B".
			String promotionPrice = resultList.stream().map(GoodsSalesItemPojo::getPromotionPrice)
					.collect(Collectors.joining(","));
			String goodsId = resultList.stream().map(GoodsSalesItemPojo::getGoodsId)
					.collect(Collectors.joining(","));
			String number = resultList.stream().map(GoodsSalesItemPojo::getAmount)
					.collect(Collectors.joining(","));

			selectPojo.setDiscountPrice(promotionPrice);
			selectPojo.setGoodsId(goodsId);
			selectPojo.setNumber(number);
			// 有多个会员符合，只添加一个
			promotionShowList.add(selectPojo);
			break;
		}
		return promotionShowList;
	}

	// 设置促销明细信息
	private static void setPromDetail(GoodsPromotionBase proItem) throws SQLException {
		// The detail is loaded only once, and a promotion that already has a detail id is left as
		// is.
		if (StringUtils.isNullOrEmpty(proItem.getDetailId())) {
			GoodsPromotionDetail proDetail = getPromotionDetail(proItem.getId());

			if (null != proDetail) {
				fillPromDetail(proItem, proDetail);
			}
		}
	}

    // 设置促销明细信息
    private static void fillPromDetail(GoodsPromotionBase proItem, GoodsPromotionDetail proDetail) {

        proItem.setDetailId(proDetail.getId());
        proItem.setPromotionId(proDetail.getPromotionId());
        proItem.setRulesId(proDetail.getRulesId());// 规则编号（RulesId）
        proItem.setDetailGoodsId(proDetail.getGoodsId());
        proItem.setDetailNumber(proDetail.getNumber());
        proItem.setPromotionPrice(proDetail.getPromotionPrice());
        proItem.setDetailUnit(proDetail.getUnit());

        proItem.setExtraMoney(proDetail.getExtraMoney());// 价外费用（ExtraMoney）
        proItem.setDiscount(proDetail.getDiscount());
        proItem.setMaxDiscount(proDetail.getMaxDiscount());

        proItem.setFunctions(proDetail.getFunctions());//促销功能（Functions）
        proItem.setPriorityId(proDetail.getPriorityId());

        proItem.setIsticket(proDetail.getIsticket());// 积分类型（IsBoon）
        proItem.setPointRatio(proDetail.getPointRatio());// 积分比率（PointRatio）
        proItem.setLimitNum(proDetail.getLimitNum());//限购数量（LimitNum）
        proItem.setRejectPromotions(proDetail.getRejectPromotions());//冲突促销ID（RejectPromotions）
    }


	// 设置促销明细信息
	private static void setPromDetail(List<? extends GoodsPromotionBase> proItemList) throws SQLException {
		Connection connH2DB = null;
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			// Only promotions still lacking a detail id are queried.
			List<String> needDetailIdList = proItemList.stream()
					.filter(promItem -> StringUtils.isNullOrEmpty(promItem.getDetailId())).map(GoodsPromotionBase::getId)
					.collect(Collectors.toList());

			if (CollectionUtils.isEmpty(needDetailIdList)) {
				return;
			}

			String promIds = CommonUtils.listToStrSplitByDot(needDetailIdList);
			String sql = DataBaseHelper.getSql("GoodsPromotionDetail.queryByPromIds");
			// The id list is substituted textually into the {0} placeholder of the stored query.
			sql = sql.replace("{0}", promIds);
			
			List<GoodsPromotionDetail> detailList = DataBaseHelper.queryAll(connH2DB, GoodsPromotionDetail.class, sql,
					new Object[0]);

			for (GoodsPromotionDetail goodsPromotionDetail : detailList) {
				// Only one promotion with that id is filled. When several details share a
				// promotion id, the later one overwrites the earlier.
				GoodsPromotionBase goodsPromotionBase = proItemList.stream()
						.filter(item -> item.getId().equals(goodsPromotionDetail.getPromotionId())).findAny()
						.orElse(null);

				if (goodsPromotionBase != null) {
					fillPromDetail(goodsPromotionBase, goodsPromotionDetail);
				}
			}


		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				// DbUtils.close accepts null, so this also covers a failed getLocalH2DBConn.
				DbUtils.close(connH2DB);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	private static void putInPromotionShowList(List<PromotionSelectPojo> promotionShowList, GoodsPromotionBase proItem,
			Long dNum) throws Exception {
		PromotionSelectPojo pojo = getPromotionSelectPojo(proItem, dNum);
		promotionShowList.add(pojo);
	}

	private static PromotionSelectPojo getPromotionSelectPojo(GoodsPromotionBase proItem, Long dNum) {
		PromotionSelectPojo pojo = new PromotionSelectPojo();
		pojo.setId(proItem.getId());
		pojo.setCode(proItem.getCode());
		pojo.setStartDate(proItem.getStartDate());
		pojo.setExecuteDate(proItem.getExecuteDate());
		pojo.setEndDate(proItem.getEndDate());
		pojo.setDepartIds(proItem.getDepartIds());
		pojo.setPromotionType(proItem.getPromotionType());
		pojo.setPromotionScope(proItem.getPromotionScope());
		pojo.setWholeSale(proItem.getWholeSale());
		pojo.setIsretailsale(proItem.getIsretailsale());
		pojo.setCardSale(proItem.getCardSale());
		pojo.setLevel(proItem.getLevel());
		pojo.setRuleId(proItem.getRuleId());
		pojo.setGoodsId(proItem.getGoodsId());
		pojo.setNumber(proItem.getNumber());
		pojo.setUnit(proItem.getUnit());
		pojo.setPrice(proItem.getPrice());
		pojo.setPromotionName(proItem.getPromotionName());
		pojo.setPromotionText(proItem.getPromotionText());
		pojo.setPromotionClass(proItem.getPromotionClass());
		pojo.setDisabled(proItem.isDisabled());
		pojo.setRepeatJoinFlag(getRepeatJoinFlag(proItem.getFunctions()));
		pojo.setPriorityId(proItem.getPriorityId());
		pojo.setNormalPriceFlag(getNormalPriceFlag(proItem.getFunctions()));
		pojo.setDNum(dNum);
		pojo.setDiscountPrice(proItem.getDiscountPrice());
		pojo.setRemarks(proItem.getRemarks());
		pojo.setDetailGoodsId(proItem.getDetailGoodsId());
		pojo.setUsePromotionLimit(proItem.getUsePromotionLimit());
		pojo.setPreTypeStatus(proItem.getPreTypeStatus());
		pojo.setSendType(proItem.getSendType());
		pojo.setRejectPromotions(proItem.getRejectPromotions());
		return pojo;
	}

	private static boolean getAndFlag(String promFunctions) {
		return containsCharFlag(promFunctions, ",", "B");
	}

	private static boolean getRepeatJoinFlag(String promFunctions) {
		// The functions field is comma-separated, and the code "1" marks repeat joining.
		return containsCharFlag(promFunctions, ",", "1");
	}

	private static boolean getAutoJoinFlag(String promFunctions) {
		// The codes "3" and "G" both mark auto joining.
		return (containsCharFlag(promFunctions, ",", "3") || containsCharFlag(promFunctions, ",", "G"));
	}

	// 更具条件过滤促销列表
	private static List<GoodsPromotionBase> filterPromotionByCond(GoodsSalesInfoPojo salesInfo,
			List<GoodsPromotionBase> allGoodsPromotionList) {
		// Empty input gives a new empty list, not the argument itself.
		if (allGoodsPromotionList.isEmpty()) {
			return new ArrayList<GoodsPromotionBase>();
		}

		List<GoodsPromotionBase> partPromotionList = new ArrayList<GoodsPromotionBase>();
		for (GoodsPromotionBase item : allGoodsPromotionList) {
			// The promotion is dropped when the sales department is outside its department ids, or
			// when the card, retail and wholesale flags do not fit the member and super member
			// state. With a super member present, only wholesale promotions remain.
			if (((null != item.getDepartIds()
					&& !PromotionUtils.isContains(item.getDepartIds(), salesInfo.getSalesdepartId())) //
					|| (StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && "1".equals(item.getCardSale())
							&& !"1".equals(item.getIsretailsale()))//
					|| (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && !"1".equals(item.getCardSale())
							&& !"1".equals(item.getWholeSale()) && "1".equals(item.getIsretailsale()))//
					|| (!"1".equals(item.getCardSale()) && !"1".equals(item.getIsretailsale())
							&& !"1".equals(item.getWholeSale())) //
					|| (!"1".equals(item.getCardSale()) && !"1".equals(item.getIsretailsale())
							&& "1".equals(item.getWholeSale())
							&& StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId()))
					|| (!"1".equals(item.getWholeSale()) && !StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId()))))
				continue;

			partPromotionList.add(item);
		}
		return partPromotionList;
	}

	/**
	 * 返回true表示超过促销数量
	 * 
	 * @param salesTempList
	 * @param proItem
	 * @return
	 */
	private static boolean isExcessNumber(List<GoodsSalesItemPojo> salesTempList, GoodsPromotionBase proItem) {
		boolean resultFlag = true;
		// Without a number, the promotion counts as exceeded.
		if (null == proItem.getNumber()) {
			return resultFlag;
		}

		String[] numberArray = proItem.getNumber().split("\\,");
		GoodsSalesItemPojo goodsItem = null;
		// Only the first non-package sales item matching the promotion goods is measured.
		for (GoodsSalesItemPojo salesItem : salesTempList) {
			if (filterPakcagePromotion(salesItem, proItem.getPromotionType())) {
				continue;
			}

			if (PromotionUtils.isContains(proItem.getGoodsId(), salesItem.getGoodsId())) {
				goodsItem = salesItem;
				break;
			}
		}

		if (null == goodsItem) {
			return resultFlag;
		}

		// 任意一个数量满足, 返回false
		for (String numberStr : numberArray) {
			// Any one threshold is enough. With number "2,5" and 3 sold, the result is false. A
			// non-numeric part throws NumberFormatException.
			if (goodsItem.getSalesNumber() >= Integer.valueOf(numberStr).intValue()) {
				resultFlag = false;
				break;
			}
		}

		return resultFlag;

	}

	/**
	 * 返回true表示没有对应的商品数量
	 * 
	 * @param salesTempList
	 * @param proItem
	 * @return
	 */
	private static boolean isGoodsAndNumber(List<GoodsSalesItemPojo> salesTempList, List<String> allGoodsIdList,
			GoodsPromotionBase proItem) {
		boolean resultFlag = false;
		// A promotion without goods ids or numbers is never reported as lacking goods.
		if (null == proItem.getGoodsId() || null == proItem.getNumber()) {
			return resultFlag;
		}

		String[] goodsIdArray = proItem.getGoodsId().split("\\,");
		String[] numberArray = proItem.getNumber().split("\\,");

		Map<String, String> goodsNumberMap = getGoodsAmount(goodsIdArray, numberArray);

		// Quantities are summed across lines only when both properties are "true". With lines of 2
		// and 3 of goods A and a required 4, A passes when summed. Otherwise a single line must
		// reach 4 on its own.
		boolean supportDifferentSalesGuidFlag = "true"
				.equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false"))
				&& "true".equals(Global.getPosProperties("pos.shop.container", "false"));

		Map<String, Integer> goodsCount = new HashMap<String, Integer>();

		if (supportDifferentSalesGuidFlag) {
			for (GoodsSalesItemPojo salesItem : salesTempList) {
				if (filterPakcagePromotion(salesItem, proItem.getPromotionType())) {
					continue;
				}
				Integer count = goodsCount.get(salesItem.getGoodsId());
				if (null == count) {
					count = 0;
				}

				count += salesItem.getSalesNumber();
				goodsCount.put(salesItem.getGoodsId(), count);
			}
		}

		// 任意一个不包含，返回true
		for (String goodsId : goodsIdArray) {
			// If any required goods is absent from the sale, the promotion fails.
			if (!allGoodsIdList.contains(goodsId)) {
				resultFlag = true;
				break;
			}

			// 为空， 符合条件
			if (goodsNumberMap.isEmpty())
				break;

			if (supportDifferentSalesGuidFlag) {
				boolean amountFlag = true;
				for (Map.Entry<String, Integer> entry : goodsCount.entrySet()) {
					String goodsIdKey = entry.getKey();

					Integer numberValue = entry.getValue();

					if (goodsIdKey.equals(goodsId)) {
						// 当前数量满足需要的数量
						if (numberValue >= Integer.parseInt(goodsNumberMap.get(goodsId))) {
							amountFlag = false;
							break;
						}
					}
				}

				if (amountFlag) {
					resultFlag = true;
					break;
				}

				continue;
			}

			if (goodsNumberMap.isEmpty())
				continue;

			boolean amountFlag = true;
			for (GoodsSalesItemPojo salesItem : salesTempList) {
				if (filterPakcagePromotion(salesItem, proItem.getPromotionType())) {
					continue;
				}
				if (salesItem.getGoodsId().equals(goodsId)//
						&& salesItem.getSalesNumber() >= Integer.parseInt(goodsNumberMap.get(goodsId))) {
					amountFlag = false;
					break;
				}
			}

			if (amountFlag) {
				resultFlag = true;
				break;
			}
		}

		return resultFlag;
	}

	private static void dealMoneyPromotion(List<PromotionSelectPojo> promotionShowList,
			List<GoodsSalesItemPojo> salesTempList, GoodsPromotionBase proItem, List<String> allGoodsIdList)
			throws Exception {
		Long allItemMoney = 0L;
		boolean normalPriceFlag = getNormalPriceFlag(proItem.getFunctions());
		boolean memberPriceFlag = getMemberPriceFlag(proItem.getFunctions());

		if (null != proItem.getRuleId()) {
			for (GoodsSalesItemPojo salesItem : salesTempList) {
				if (checkInRules(memberId, salesItem, proItem.getRuleId(), new HashMap<String, GoodsBase>())) {
					if (normalPriceFlag && null != salesItem.getSalesPrice()) {
						// The price precedence is the sales price under the normal-price flag,
						// then the member price, then the deal price. An item with none of these
						// adds nothing.
						allItemMoney = allItemMoney + salesItem.getSalesPrice() * salesItem.getSalesNumber();
					} else if (memberPriceFlag && null != salesItem.getMemberPrice()) {
						allItemMoney = allItemMoney + salesItem.getMemberPrice() * salesItem.getSalesNumber();
					} else if (null != salesItem.getDealPrice()) {
						allItemMoney = allItemMoney + salesItem.getDealPrice() * salesItem.getSalesNumber();
					}
				}
			}
		} else if (null != proItem.getGoodsId()) {
			// The promotion is skipped when a required goods or quantity is missing.
			boolean flag = isGoodsAndNumber(salesTempList, allGoodsIdList, proItem);
			if (flag) {
				return;
			}

			for (GoodsSalesItemPojo salesItem : salesTempList) {
				if (PromotionUtils.isContains(proItem.getGoodsId(), salesItem.getGoodsId())) {
					// 取原价
					if (normalPriceFlag && null != salesItem.getSalesPrice()) {
						allItemMoney = allItemMoney + salesItem.getSalesPrice() * salesItem.getSalesNumber();
					} else if (memberPriceFlag && null != salesItem.getMemberPrice()) {
						// 取会员价格
						allItemMoney = allItemMoney + salesItem.getMemberPrice() * salesItem.getSalesNumber();
					} else if (null != salesItem.getDealPrice()) {
						// 实际销售
						allItemMoney = allItemMoney + salesItem.getDealPrice() * salesItem.getSalesNumber();
					}

					// 去分摊的金额
					if (salesItem.getSharePromMoney() != null) {
						// Money already apportioned to this item is subtracted from the total.
						allItemMoney = allItemMoney - salesItem.getSharePromMoney();
					}
				}
			}
		}

		// The total may fall up to 10 units short of the threshold and still qualify. For example,
		// a price of 1000 accepts a total of 990. The price must be non-null here, because it is
		// unboxed.
		if (allItemMoney + 10 >= proItem.getPrice()) {
			Long dNum = null;
			// The price > 0 guard avoids division by zero. Integer division truncates, so a total
			// of 2500 against a price of 1000 gives dNum 2.
			if (getDoubleFlag(proItem.getFunctions()) && proItem.getPrice() > 0) {
				dNum = allItemMoney / proItem.getPrice();
			}

			putInPromotionShowList(promotionShowList, proItem, dNum);
		}
	}

    /**
     * 当前销售商品
     */

    /**
     * Shared goods data, used by excutePromotionRule whenever the caller passes an empty map.
     */

    /**
     * 当前会员
     */

    /**
     * 处理 买 一组 件商品， 或者必须是 一组商品一起购买
     *
     * @param promotionShowList
     * @param salesTempList
     * @param proItem
     * @param allGoodsIdList
     * @throws Exception
     */
    private static void dealNumberPromotion(List<PromotionSelectPojo> promotionShowList, List<GoodsSalesItemPojo> salesTempList,
                                            GoodsPromotionBase proItem, List<String> allGoodsIdList) throws Exception {
        // dNum stays null unless doubleFlag is set. A non-null dNum is the number of times the
        // promotion applies.
        boolean doubleFlag = getDoubleFlag(proItem.getFunctions());
        Long dNum = null;
        if (getAndFlag(proItem.getFunctions())) { // 必须一次性购买一个组合的商品才能促销
            if (null != proItem.getRuleId()) {// 规则适用
                // Every rule must reach its own quantity, otherwise nothing is shown for this
                // promotion.
                boolean resultFlag = judgeRulesList(memberId, proItem, salesTempList);
                if (!resultFlag) {
                    return;
                }
                if (doubleFlag) {// 多次执行
                    String[] ruleIds = proItem.getRuleId().split(",");
                    String[] amount = proItem.getNumber().split(",");
                    Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
                    for (String ruleId : ruleIds) {
                        Long salesTotalNumber = 0L;
                        if (null != salesTempList) {
                            for (GoodsSalesItemPojo goodsItem : salesTempList) {
                                // 是否满足规则
                                if (excutePromotionRule(memberId, goodsItem, ruleId, new HashMap<String, GoodsBase>())) {
                                    salesTotalNumber += goodsItem.getSalesNumber();// 购买的订单商品数量
                                }
                            }
                        }
                        // Integer division truncates, and dNum keeps the smallest multiple over
                        // all rules. Example: amounts 2 and 3 with matching quantities 5 and 7
                        // give counts 2 and 2, so dNum is 2.
                        Long count = salesTotalNumber / Long.valueOf(ruleAmounts.get(ruleId));
                        if (null != dNum) {
                            if (count <= dNum) {
                                dNum = count;
                            }
                        } else {
                            dNum = count;
                        }
                    }
                }
            } else if (null != proItem.getGoodsId()) { // 商品适用
                // A true result ends the method without adding the promotion.
                boolean resultFlag = isGoodsAndNumber(salesTempList, allGoodsIdList, proItem);
                if (resultFlag) {
                    return;
                }

                if (doubleFlag) {// 是否叠加 多次执行
                    String[] goodsIdArray = proItem.getGoodsId().split(",");
                    String[] amount = proItem.getNumber().split(",");
                    Map<String, String> goodsAmounts = getGoodsAmount(goodsIdArray, amount);
                    for (String goodsId : goodsIdArray) {
                        for (GoodsSalesItemPojo salesItem : salesTempList) { // 判断是否存在
                            if (salesItem.getGoodsId().equals(goodsId)) {
                                // Each sales line is divided on its own, so two lines of the same
                                // goods id are not summed. A goods id absent from the sale leaves
                                // dNum unchanged.
                                Long count = salesItem.getSalesNumber() / Long.valueOf(goodsAmounts.get(goodsId)); // 策略倍数
                                if (null != dNum) {
                                    if (count <= dNum) {
                                        dNum = count;
                                    }
                                } else {
                                    dNum = count;
                                }
                            }
                        }
                    }
                }
            }

            // When doubleFlag is false, dNum is still null here and the promotion is added with a
            // null multiple.
            putInPromotionShowList(promotionShowList, proItem, dNum);

        } else { // 满足其中一个商品即可促销
            int salesTotalNumber = 0;

            if (null != proItem.getRuleId()) {// 规则适用
                for (GoodsSalesItemPojo salesItem : salesTempList) {
                    // Any single rule is enough here, unlike the combined branch, where each rule
                    // must reach its own amount.
                    if (checkInRules(memberId, salesItem, proItem.getRuleId(), new HashMap<String, GoodsBase>())) {
                        salesTotalNumber += salesItem.getSalesNumber();
                    }
                }
            } else if (null != proItem.getGoodsId()) { // 商品适用
                for (GoodsSalesItemPojo salesItem : salesTempList) { // 判断是否存在
                    if (PromotionUtils.isContains(proItem.getGoodsId(), salesItem.getGoodsId())) {
                        salesTotalNumber += salesItem.getSalesNumber();
                    }
                }
            }
            // This check runs only after summing. An empty number aborts the whole calculation
            // with an exception rather than skipping this promotion.
            if (StringUtils.isNullOrEmpty(proItem.getNumber())) {
                throw new Exception("促销配置错误，促销商品数量不能为空, 促销编码：" + proItem.getCode());
            }
            // The positive check keeps the division below from ever dividing by zero. Example:
            // number 3 and 7 matching pieces give dNum 2. The number is parsed as one integer, so
            // a comma list like the one used in the combined branch throws NumberFormatException.
            if (salesTotalNumber >= Integer.parseInt(proItem.getNumber()) && Integer.parseInt(proItem.getNumber()) > 0) {
                if (doubleFlag) {
                    dNum = Long.valueOf(String.valueOf(salesTotalNumber / Integer.parseInt(proItem.getNumber())));
                }
                putInPromotionShowList(promotionShowList, proItem, dNum);
            }
        }
    }

    /**
     * 按满足第一个规则的商品数量，从数量阶梯中取对应的值
     *
     * @param memberId
     * @param proItem
     * @param selectGoodsList
     * @return
     * @throws Exception
     */
    private static Long judgeExRulesList(String memberId, GoodsPromotionBase proItem, List<GoodsSalesItemPojo> selectGoodsList) throws Exception {
        Long dNum = null;
        if (null != proItem.getNumber() && null != proItem.getRuleId()) {
            String[] ruleIdList = proItem.getRuleId().split(",");
            String[] numberArray = proItem.getNumber().split(",");
            String[] discountPriceList = proItem.getDiscountPrice().split(",");
            int salesTotalNumber = 0;
            if (null != selectGoodsList) {
                for (GoodsSalesItemPojo goodsItem : selectGoodsList) {
                    if (filterPakcagePromotion(goodsItem, proItem.getPromotionType())) {
                        continue;
                    }
                    // For promotion type "17", lines already marked with ispromotion "1" do not
                    // count.
                    if ("17".equals(proItem.getPromotionType()) && "1".equals(goodsItem.getIspromotion())) {
                        continue;
                    }
                    // Only the first rule id counts toward the quantity; further ids in the list
                    // are ignored.
                    if (!excutePromotionRule(memberId, goodsItem, ruleIdList[0], new HashMap<String, GoodsBase>())) {
                        continue;
                    }
                    salesTotalNumber += goodsItem.getSalesNumber();
                }
            }
            // 从大到小排序
            Map<Integer, Long> map = new TreeMap<Integer, Long>((o1, o2) -> o2 - o1);

            for (int i = 0; i < numberArray.length; i++) {
                // Thresholds and discount prices pair by index, and each price is divided by 10000
                // and truncated by longValue. Example: numbers "2,5" with prices "100000,250000"
                // give tiers 5→25 and 2→10, so 3 pieces yield 10. A repeated threshold keeps the
                // later price.
                map.put(Integer.valueOf(numberArray[i]), new BigDecimal(discountPriceList[i]).divide(new BigDecimal("10000")).longValue());
            }
            // Keys run from largest down, so the first threshold not above the total is the
            // highest tier reached. Below every threshold, dNum stays null.
            for (Integer key : map.keySet()) {
                if (salesTotalNumber >= key) {
                    dNum = map.get(key);
                    break;
                }
            }
            return dNum;
        }
        return dNum;
    }

    /**
     * 判断多个规则同时满足
     *
     * @param memberId
     * @param proItem
     * @param selectGoodsList
     * @return
     * @throws Exception
     */
    private static boolean judgeRulesList(String memberId, GoodsPromotionBase proItem, List<GoodsSalesItemPojo> selectGoodsList) throws Exception {
        String[] ruleIds = proItem.getRuleId().split(",");
        String[] amount = proItem.getNumber().split(",");
        Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
        boolean resultFlag = false;
        for (String id : ruleIds) {
            int salesTotalNumber = 0;
            if (null != selectGoodsList) { // 必须同时满足
                for (GoodsSalesItemPojo goodsItem : selectGoodsList) {
                    if (filterPakcagePromotion(goodsItem, proItem.getPromotionType())) {
                        continue;
                    }
                    if (!excutePromotionRule(memberId, goodsItem, id, new HashMap<String, GoodsBase>())) {
                        continue;
                    }
                    salesTotalNumber += goodsItem.getSalesNumber();
                }
            }
            // The loop stops at the first rule whose quantity falls short. The result is true only
            // if every rule is met.
            if (salesTotalNumber >= Long.valueOf(ruleAmounts.get(id))) {
                resultFlag = true;
            } else {
                resultFlag = false;
                break;
            }
        }
        return resultFlag;
    }

    /**
     * 商品是否在规则范围
     *
     * @param salesItem
     * @param ruleIds
     * @return
     * @throws Exception
     */
    public static boolean checkInRules(String memberId, GoodsSalesItemPojo salesItem, String ruleIds, Map<String, GoodsBase> goodsBaseMapParam) throws Exception {
        boolean resultFlag = false;
        // A null rule list never matches. Otherwise any one rule in the comma list is enough.
        if (null == ruleIds) {
            return resultFlag;
        }
        String[] ruleIdList = ruleIds.split(",");
        for (String ruleId : ruleIdList) { // 规则，判断是否只要是其中一个规则满足就算满足条件
            if (excutePromotionRule(memberId, salesItem, ruleId, goodsBaseMapParam)) {
                resultFlag = true;
                break;
            }
        }
        return resultFlag;
    }

    /**
     * 判断是否满足规则
     *
     * @param memberId
     * @param goodsSalesInfo
     * @param ruleIds
     * @return
     * @throws Exception
     */
    private static boolean judgeRules(String memberId, GoodsSalesItemPojo goodsSalesInfo, String ruleIds) throws Exception {
        // Same as checkInRules, except that an empty string also yields false and the shared
        // goodsBaseMap is always used.
        if (ruleIds != null && !ruleIds.isEmpty()) {
            boolean meetFlag = false;
            String[] ruleIdList = ruleIds.split(",");
            for (String id : ruleIdList) {
                if (excutePromotionRule(memberId, goodsSalesInfo, id, new HashMap<String, GoodsBase>())) {
                    meetFlag = true;
                    break;
                }
            }
            return meetFlag;
        }
        return false;
    }

    /**
     * 执行规则
     *
     * @param goodsItem
     * @param ruleId
     * @return
     * @throws SQLException
     */
    public static boolean excutePromotionRule(String memberId, GoodsSalesItemPojo goodsItem, String ruleId, Map<String, GoodsBase> goodsBaseMapParam) throws SQLException {
        // An empty map falls back to the shared static goodsBaseMap, and that includes the fresh
        // HashMap most callers pass. Only a non-empty map overrides it.
        if (goodsBaseMapParam.isEmpty()) {
            goodsBaseMapParam = GoodsSalesController.goodsBaseMap;
        }
        Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItem, null, goodsBaseMapParam);
        // Rule evaluation also sees the static curSalesList as well as the given memberId.
        return PromotionUtils.excutePromotionRule(ruleId, param, curSalesList, memberId);
    }

    public static GoodsPromotionDetail getPromotionDetail(String promotionId) throws SQLException {
        GoodsPromotionDetail promotionCond = new GoodsPromotionDetail();
        promotionCond.setPromotionId(promotionId);
        // 商品促销明细
        Connection connH2DB = null;
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();

            List<GoodsPromotionDetail> promotionDetailList = GoodsPromotionBaseService.getPromotionDetail(connH2DB,
                    promotionId);
            if (null != promotionDetailList && !promotionDetailList.isEmpty()) {
                // Only the first detail row is returned; no row gives null.
                GoodsPromotionDetail promotionDetail = promotionDetailList.get(0);
                return promotionDetail;
            }

        } catch (SQLException e) {
            throw e;
        } finally {
            // The connection is closed on every path. A failure to close is logged, not thrown, so
            // it never replaces the result or the SQLException.
            try {
                DbUtils.close(connH2DB);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return null;
    }

    /**
     * 根据促销ID集合批量查询促销明细信息
     * @param promotionIds 促销ID集合
     * @return Map<促销ID, 促销明细对象>，查询不到数据的促销ID不在结果中
     * @throws SQLException
     */
    public static Map<String, GoodsPromotionDetail> getPromotionDetailMap(Collection<String> promotionIds) throws SQLException {
        if (promotionIds == null || promotionIds.isEmpty()) {
            // The empty results are immutable, so callers must not add to them.
            return Collections.emptyMap();
        }
        
        // 过滤掉无效的促销ID（null或空字符串）
        List<String> ids = promotionIds.stream()
                .filter(id -> !StringUtils.isNullOrEmpty(id))
                .distinct()
                .collect(Collectors.toList());
        
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        
        Connection connH2DB = null;
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            
            // 使用IN条件批量查询
            String promIds = CommonUtils.listToStrSplitByDot(ids);
            String sql = DataBaseHelper.getSql("GoodsPromotionDetail.queryByPromIds");
            // The id list is spliced into the SQL text at {0}, and no bind parameters are passed.
            // The list format from listToStrSplitByDot must therefore fit the query text.
            sql = sql.replace("{0}", promIds);
            
            List<GoodsPromotionDetail> detailList = DataBaseHelper.queryAll(connH2DB, GoodsPromotionDetail.class, sql, new Object[0]);
            
            if (detailList == null || detailList.isEmpty()) {
                return Collections.emptyMap();
            }
            
            // 转换为Map，key为promotionId，value为GoodsPromotionDetail对象
            // 如果同一个promotionId有多个记录，保留第一个
            return detailList.stream()
                    .collect(Collectors.toMap(
                            GoodsPromotionDetail::getPromotionId,
                            detail -> detail,
                            (existing, replacement) -> existing // 如果有重复，保留第一个
                    ));
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 用销售商品替换促销商品列表中对应的未促销商品，数量和成交价取两者中较小的值
     *
     * @param goodsPromtionSales
     * @param salseItem
     */
    private static void setGoodsItems(List<GoodsSalesItemPojo> goodsPromtionSales, GoodsSalesItemPojo salseItem) {
        if (null != goodsPromtionSales && !goodsPromtionSales.isEmpty()) {
            Iterator<GoodsSalesItemPojo> it = goodsPromtionSales.iterator();
            while (it.hasNext()) {
                GoodsSalesItemPojo item = it.next();
                boolean guideFlag = true;
                // Guide ids only have to match when both settings are "true". In that case they
                // must both be empty or be equal.
                if ("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false")) &&
                        "true".equals(Global.getPosProperties("pos.shop.container", "false"))) {
                    guideFlag = (StringUtils.isNullOrEmpty(item.getGuideId()) && StringUtils.isNullOrEmpty(salseItem.getGuideId()))
                            || (!StringUtils.isNullOrEmpty(item.getGuideId()) && item.getGuideId().equals(salseItem.getGuideId()));
                }
                // Only the first unpromoted line with the same goods id and index id is replaced.
                if (salseItem.getGoodsId().equals(item.getGoodsId()) && salseItem.getIndexId().equals(item.getIndexId()) && !"1".equals(item.getIspromotion()) && guideFlag) {
                    // The incoming item is clamped down to the existing line and is itself
                    // changed. Example: an existing line of 2 pieces at 50 and an incoming 3
                    // pieces at 60 leave the incoming item at 2 pieces at 50.
                    if (salseItem.getSalesNumber() > item.getSalesNumber()) {
                        salseItem.setSalesNumber(item.getSalesNumber());
                    }
                    if (salseItem.getDealPrice() > item.getDealPrice()) {
                        salseItem.setDealPrice(item.getDealPrice());
                    }
                    // The replacement goes to the end, so list order changes. Adding makes the
                    // iterator stale, and the break right after stops it being used again, which
                    // would throw ConcurrentModificationException.
                    it.remove();
                    goodsPromtionSales.add(salseItem);
                    break;
                }
            }
        }
    }

    /**
     * 新增 或者重置商品促销
     *
     * @param promotionId
     * @param goodsId
     * @param isPromotionShare
     * @param isSettle
     * @return
     */
    public static GoodsPromotionRelationPojo addGoodsProRelation(String promotionId, String goodsId, String isPromotionShare, String isSettle, boolean repeartedFlag) {
        // Each call returns a new object. Deal price and index id are left for the caller to set.
        GoodsPromotionRelationPojo goodsPromotion = new GoodsPromotionRelationPojo();
        goodsPromotion.setIsPromotionShare(isPromotionShare);
        goodsPromotion.setIsSettle(isSettle);
        goodsPromotion.setGoodsId(goodsId);
        goodsPromotion.setPromotionId(promotionId);
        goodsPromotion.setRepeatJoinFlag(repeartedFlag);
        return goodsPromotion;
    }

    /**
     * 指定打折商品范围
     *
     * @param goodsPromotionList
     * @param goodsSalesList
     * @param promotion
     * @param goodsPromtionSales
     * @throws Exception
     */
    private static void dealDiscount(List<GoodsPromotionRelationPojo> goodsPromotionList, List<GoodsSalesItemPojo> goodsSalesList, PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsPromtionSales) throws Exception {
        if (null != promotion.getGoodsId()) {
            for (GoodsSalesItemPojo salseItem : goodsSalesList) {
                if (PromotionUtils.isContains(promotion.getGoodsId(), salseItem.getGoodsId())) {
                    boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
                    if(!gpRelaFlag){
                        continue;
                    }
                    boolean flag = setDistcount(goodsPromtionSales, salseItem, promotion);
                    GoodsPromotionRelationPojo goodsPromotion;
                    // A relation is built only when a list is given. setDDiscoutPrice is still
                    // called with a null list, and it then returns without changes.
                    if (null != goodsPromotionList) {
                        goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                        goodsPromotion.setDealPrice(salseItem.getDealPrice());
                        // 追加重复价格
                        if (flag) {
                            // This runs before the new relation is appended below, so the new
                            // relation itself is never touched here.
                            goodsPromotionList.forEach(item -> {
                                if (!StringUtils.isNullOrEmpty(item.getGoodsId()) && item.getGoodsId().equals(goodsPromotion.getGoodsId())) {
                                    item.setDealPrice(goodsPromotion.getDealPrice());
                                    // Returning from the lambda only ends the step for this
                                    // element, not the forEach. Every earlier relation for the
                                    // same goods id therefore gets the new deal price.
                                    return;
                                }
                            });
                        }
                        goodsPromotion.setIndexId(salseItem.getIndexId());
                        goodsPromotionList.add(goodsPromotion); // 促销商品列表
                    }
                    // 设置原始金额或者成交金额
                    setDDiscoutPrice(goodsPromotionList, promotion, salseItem);
                }
            }
        } else if (null != promotion.getRuleId()) {
            boolean andFlag = getAndFlag(promotion.getFunctions());
            Iterator<GoodsSalesItemPojo> salespList = goodsSalesList.iterator();
            while (salespList.hasNext()) {
                GoodsSalesItemPojo salseItem = salespList.next();
                if (andFlag) {
                    if (checkInRules(memberId, salseItem, promotion.getRuleId(), new HashMap<String, GoodsBase>())) {
                        boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
                        if (!gpRelaFlag) {
                            continue;
                        }
                        boolean flag = setDistcount(goodsPromtionSales, salseItem, promotion);
                        GoodsPromotionRelationPojo goodsPromotion;
                        if (null != goodsPromotionList) {
                            goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                            goodsPromotion.setDealPrice(salseItem.getDealPrice());
                            // 追加重复价格
                            if (flag) {
                                goodsPromotionList.forEach(item -> {
                                    if (!StringUtils.isNullOrEmpty(item.getGoodsId()) && item.getGoodsId().equals(goodsPromotion.getGoodsId()) && Objects.equals(item.getDealPrice(), goodsPromotion.getDealPrice())) {
                                        item.setDealPrice(goodsPromotion.getDealPrice());
                                        return;
                                    }
                                });
                            }
                            goodsPromotion.setIndexId(salseItem.getIndexId());
                            goodsPromotionList.add(goodsPromotion); // 促销商品列表
                        }
                        // 设置原始金额或者成交金额
                        setDDiscoutPrice(goodsPromotionList, promotion, salseItem);
                    }
                } else {
                    if (checkInRules(memberId, salseItem, promotion.getRuleId(), new HashMap<String, GoodsBase>())) {
                        boolean gpRelaFlag = getGoodsPromotionRelaFlag(salseItem, promotion);
                        if (!gpRelaFlag) {
                            continue;
                        }
                        boolean flag = setDistcount(goodsPromtionSales, salseItem, promotion);
                        GoodsPromotionRelationPojo goodsPromotion;
                        if (null != goodsPromotionList) {
                            goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                            goodsPromotion.setDealPrice(salseItem.getDealPrice());
                            // 追加重复价格
                            if (flag) {
                                goodsPromotionList.forEach(item -> {
                                    if (!StringUtils.isNullOrEmpty(item.getGoodsId()) && item.getGoodsId().equals(goodsPromotion.getGoodsId()) && Objects.equals(item.getDealPrice(), goodsPromotion.getDealPrice())) {
                                        item.setDealPrice(goodsPromotion.getDealPrice());
                                        return;
                                    }
                                });
                            }
                            goodsPromotion.setIndexId(salseItem.getIndexId());
                            goodsPromotionList.add(goodsPromotion); // 促销商品列表
                        }
                        // 设置原始金额或者成交金额
                        setDDiscoutPrice(goodsPromotionList, promotion, salseItem);
                    }
                }
            }
        }
    }

    /**
     * 设置原始金额和成交金额
     *
     * @param goodsPromotionList
     * @param promotion
     * @param salseItem
     */
    private static void setDDiscoutPrice(List<GoodsPromotionRelationPojo> goodsPromotionList, PromotionSelectPojo promotion, GoodsSalesItemPojo salseItem) {
        // 多个折扣
        if (getRepeatJoinFlag(promotion.getFunctions()) && salseItem.isDiscountFlag()) {
            // This applies only to promotions that allow repeated joining and to items already
            // flagged as discounted. It copies the item's last and current deal price onto the
            // first matching relation.
            GoodsPromotionRelationPojo goodsPromotion = getGoodsPromotionItem(goodsPromotionList, promotion.getId(), salseItem.getGoodsId());
            // The lookup gives null when the list is null or empty, or holds no relation for this
            // promotion and goods.
            if (null == goodsPromotion) {
                return;
            }
            goodsPromotion.setLastDealPrice(salseItem.getLastDealPrice());
            goodsPromotion.setDealPrice(salseItem.getDealPrice());
            salseItem.setDiscountFlag(true);
        }
    }

    /**
     * 查找指定促销和商品对应的促销关系
     *
     * @param goodsPromotionList
     * @param promotionId
     * @param goodsId
     * @return
     */
    private static GoodsPromotionRelationPojo getGoodsPromotionItem(List<GoodsPromotionRelationPojo> goodsPromotionList, String promotionId, String goodsId) {
        GoodsPromotionRelationPojo goodsPromotion = null;
        if (null != goodsPromotionList && !goodsPromotionList.isEmpty()) {
            for (GoodsPromotionRelationPojo item : goodsPromotionList) {
                // promotionId and goodsId must be non-null, and the first matching relation wins.
                if (promotionId.equals(item.getPromotionId()) && goodsId.equals(item.getGoodsId())) {
                    goodsPromotion = item;
                    break;
                }
            }
        }
        return goodsPromotion;
    }




	/**
	 * 记录发为同一个卡卷班级的送券,实现叠加送出,并将结果缓存起来.
	 */

	/**
	 * Static and shared by every call; checkInRules gets this value as the member id.
	 */

	/**
	 * 送券处理
	 * @param goodsPromotionList 返回的商品促销关系对象列表
	 * @param promotion 当前所对应的促销决策
	 * @param ticketIds 本次交易使用的卡券标识
	 * @param goodsPromotionSales 本次交易所产生的商品列表
	 */
	public static void sendTickets(List<GoodsPromotionRelationPojo> goodsPromotionList,
                                   PromotionSelectPojo promotion, Long totalPrice, String ticketIds, List<GoodsSalesItemPojo> goodsPromotionSales, Map<String, GoodsBase> goodsBaseMapParam){
		if(null == promotion.getTicketClassId()){
			return;
		}


		//赠送的数量默认为1
		int sendNum = 1;

		// DNum scales every ticket count below; with DNum 3 each configured number is sent three
		// times.
		if(null != promotion.getDNum()){
			sendNum = (int)(promotion.getDNum() * sendNum);
		}

		List<GoodsTicketClassify> ticketClassList = new ArrayList<>();
		String[] classIds = promotion.getTicketClassId().split("\\,");
		Connection mySqlConn = null;
		int allSendNum = 0;
		boolean moneyTicketFlag = false;
		try{
			mySqlConn = DataBaseHelper.getMysqlConn();
			List<GoodsTicket> goodsTicketUses = new ArrayList<>();
			for (String classId : classIds) {
				GoodsTicketRel relaCond = new GoodsTicketRel();
				relaCond.setPromotionId(promotion.getId());
				relaCond.setTicketType("S");
				relaCond.setTicketClassId(classId);
				List<GoodsTicketRel> relaList = GoodsTicketService.queryTicketRel(mySqlConn, relaCond);

				for (GoodsTicketRel goodsTicketRel : relaList) {
					//券包
					if ("P".equals(goodsTicketRel.getPackageOrTicket())){
						List<GoodsTicketClassify> subTicketClassList = new ArrayList<>();
						boolean alleffect = true;
						int subAllSendNum = 0;
						int realSendNum = 0;
						List<GoodsTicketRel> ticketList = GoodsTicketService.queryPackageTicketRDetailCache(mySqlConn,goodsTicketRel.getTicketClassId());
						if(ticketList != null){
							for (GoodsTicketRel ticketItem : ticketList) {
								//取得卡券类别的内容
								GoodsTicketClassify ticketClassInfo = GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, ticketItem.getTicketClassId());
								// Classes in "aftershopping" mode skip the end-time check.
								if(!"aftershopping".equals(ticketClassInfo.getEffMode())){
									if(null != ticketItem.getEndTime()){
										if(Global.getCurrentDateTime().after(ticketItem.getEndTime())){
											// One expired, unchecked or already-used ticket drops
											// the whole package. break leaves the remaining items
											// unchecked.
											alleffect = false;
											break;
										}
									}
								}
								if(!"checked".equals(ticketClassInfo.getStatus())){
									alleffect = false;
									break;
								}else if ("1".equals(ticketClassInfo.getSendWhenUse())){//判断如果赠券跟用券直聪的话,该用券流水如果包含这张券那么不再赠送券
									// Used tickets are loaded once, when first needed, and reused
									// for the rest of this call. The query runs again only while
									// the list is still empty.
									if (goodsTicketUses.size() == 0 && !StringUtils.isNullOrEmpty(ticketIds)){//加这个计算判断避免循环去访问数据库降低效率
										goodsTicketUses = queryUsedTickets(mySqlConn, ticketIds);
									}

									boolean isUseTicket = false;
									for (GoodsTicket goodsTicketUseItem : goodsTicketUses) {
										if (ticketClassInfo.getId().equals(goodsTicketUseItem.getClassId())){
											isUseTicket = true;
											break;
										}
									}
									if (isUseTicket){
									   	alleffect = false;
									   	break;
								    }
								}
								// Package count times item count times sendNum; package 2, item 3,
								// sendNum 1 gives 6.
								realSendNum =  goodsTicketRel.getNumber().intValue()*ticketItem.getNumber().intValue()*sendNum;
								subAllSendNum += realSendNum;
								//参数设置发的数量
								ticketClassInfo.setSendedNum(realSendNum);
								// Money mode "1": the coupon value becomes the total price of the
								// sold items this promotion covers. goodsId is checked before
								// ruleId.
								if ("1".equals(ticketClassInfo.getMoneyMode())){
									Long promMoney = 0L;
									for ( GoodsSalesItemPojo salseItem: goodsPromotionSales) {
										if (null != promotion.getGoodsId()){
											if (PromotionUtils.isContains(promotion.getGoodsId(),salseItem.getGoodsId())){
												promMoney += salseItem.getTotalPrice();
											}
										}else if(null != promotion.getRuleId()){
											boolean flag = checkInRules(memberId,salseItem,promotion.getRuleId(),goodsBaseMapParam);
											if (flag){
												promMoney += salseItem.getTotalPrice();
											}
										}
									}
									// With no matching sales the configured money stays.
									// promPromMoney on the promotion keeps the value from the last
									// money-mode class.
									if (promMoney > 0){
										ticketClassInfo.setMoney(promMoney.toString());
										promotion.setPromMoney(promMoney);
									}
									moneyTicketFlag = true;
								}
								// Taken after any money-mode overwrite, so it holds the value
								// actually sent.
								ticketClassInfo.setOriMoney(ticketClassInfo.getMoney());
								if(null != ticketClassInfo){
									subTicketClassList.add(ticketClassInfo);
								}
							}
						}
						//因为并不是所有的都可以赠送成功,只有当全部的都可以时候才加入返回列表里面
						if(alleffect && null != subTicketClassList){
							for (GoodsTicketClassify subticketClassInfo : subTicketClassList) {
								String key = CommonUtils.getClassId(subticketClassInfo);
								if(null != tickClassMap.get(key)){
									//同一券类累计发送数量
									int calNum = subticketClassInfo.getSendedNum() + (tickClassMap.get(key).getSendedNum());
									subticketClassInfo.setSendedNum(calNum);
								}
								tickClassMap.put(key, subticketClassInfo);
								ticketClassList.add(subticketClassInfo);
							}
							allSendNum += subAllSendNum;
						}
					}else{
						int realSendNum = 0;
						//取得卡券类别的内容
						GoodsTicketClassify ticketClassInfo = GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, classId);
						if ("1".equals(ticketClassInfo.getSendWhenUse())){//判断如果赠券跟用券直聪的话,该用券流水如果包含这张券那么不再赠送券
							if (goodsTicketUses.size() == 0 && !StringUtils.isNullOrEmpty(ticketIds)){//加这个计算判断避免循环去访问数据库降低效率
								goodsTicketUses = queryUsedTickets(mySqlConn, ticketIds);
							}

							boolean isUseTicket = false;
							for (GoodsTicket goodsTicketUseItem : goodsTicketUses) {
								if (ticketClassInfo.getId().equals(goodsTicketUseItem.getClassId())){
									isUseTicket = true;
									break;
								}
							}
							if (isUseTicket){
								// Skips only this relation; other relations and classes still go
								// on.
								continue;
							}
						}
						relaCond.setPromotionId(promotion.getId());
						relaCond.setTicketType("S");
						relaCond.setTicketClassId(classId);
						List<GoodsTicketRel> relaList2 = GoodsTicketService.queryTicketRel(mySqlConn, relaCond);

						if (null != relaList2 && !relaList2.isEmpty()){
							for(int i = 0; i <relaList2.size(); i++){
								if(null != relaList2.get(i).getNumber()){
									// Sums every relation row for this class; numbers 2 and 1 with
									// sendNum 1 give 3. Rows with a null number add nothing.
									realSendNum += sendNum*relaList2.get(i).getNumber().intValue();
								}
							}
						}
						allSendNum += realSendNum;
						//参数设置发的数量
						ticketClassInfo.setSendedNum(realSendNum);
						if ("1".equals(ticketClassInfo.getMoneyMode())){
							Long promMoney = 0L;
							for ( GoodsSalesItemPojo salseItem: goodsPromotionSales) {
								// Lines the promotion produced itself are left out of the base
								// amount.
								if (!"1".equals(salseItem.getIspromotion())) {
									List<String> goodsInproList = promotion.getGoodsInproList();
									if (CommonUtils.isNotEmptyForList(goodsInproList)) {
										// When the promotion has in-scope lines, only those line
										// indexes count.
										if (!goodsInproList.contains(salseItem.getIndexId())) {
											continue;
										}
									}
									Long sharePromMoney = salseItem.getSharePromMoney();
									if (null == sharePromMoney){
										sharePromMoney = 0L;
									}
									if (null != promotion.getGoodsId()) {
										if (PromotionUtils.isContains(promotion.getGoodsId(), salseItem.getGoodsId())) {
											// Share already taken by other promotions is removed;
											// total 1000 with share 200 adds 800.
											promMoney += (salseItem.getTotalPrice() - sharePromMoney);
										}
									} else if (null != promotion.getRuleId()) {
										boolean flag = checkInRules(memberId, salseItem, promotion.getRuleId(), goodsBaseMapParam);
										if (flag) {
											promMoney += (salseItem.getTotalPrice() - sharePromMoney);
										}
									}
								}
							}
							if (promMoney > 0){
								ticketClassInfo.setMoney(promMoney.toString());
								promotion.setPromMoney(promMoney);
							}
							moneyTicketFlag = true;
						}
						ticketClassInfo.setOriMoney(ticketClassInfo.getMoney());
						if(null != ticketClassInfo){
							String key = CommonUtils.getClassId(ticketClassInfo);
							if(null != tickClassMap.get(key)){
								//同一券类累计发送数量
								int calNum = ticketClassInfo.getSendedNum() + (tickClassMap.get(key).getSendedNum());
								ticketClassInfo.setSendedNum(calNum);
							}
							tickClassMap.put(key, ticketClassInfo);
							ticketClassList.add(ticketClassInfo);
						}
					}
				}
			}
		}catch(SQLException e){
			LOG.error("送券报错：",e);
		}catch(Exception e){
			LOG.error("送券报错：",e);
		}
		// Runs after either catch, so a failed query still closes the connection. The relation
		// below is still added with the counts reached so far.
		try {
			DbUtils.close(mySqlConn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(null != goodsPromotionList){
			// "S" marks a ticket-gift relation.
			GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), null, null, "S",promotion.isRepeatJoinFlag());
			// Sum of all tickets sent in this call, packages included.
			goodsPromotion.setSendNum(allSendNum);
			if(null != promotion.getDNum()){
				goodsPromotion.setDbSendNum(promotion.getDNum().intValue());
			}
			if (moneyTicketFlag){
				//使用券所带的金额
				goodsPromotion.setDealPrice(promotion.getPromMoney());
				goodsPromotion.setOriMoney(promotion.getPromMoney());
			}

			goodsPromotion.setGoodsTicketClassiList(ticketClassList);
			goodsPromotion.setPromotionType(promotion.getPromotionType());

			goodsPromotion.setFunctions(promotion.getFunctions());

			goodsPromotionList.add(goodsPromotion);
		}
	}


	private static List<GoodsTicket> queryUsedTickets(Connection conn, String ticketIds) throws Exception {
		// ticketIds must end with one trailing separator, which is cut off before splitting;
		// "a,b," gives ids "a" and "b". Callers only reach here with a non-empty string.
		String[] ids = ticketIds.substring(0, ticketIds.length() - 1).split(",");
		// Builds one "?" per id, e.g. "(?,?)" for two ids, and puts it in place of "{0}" in the
		// stored SQL so every id goes in as a bound parameter.
		StringBuilder holders = new StringBuilder("(");
		Object[] params = new Object[ids.length];
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				holders.append(",");
			}
			holders.append("?");
			params[i] = ids[i].trim();
		}
		holders.append(")");
		String sql = DataBaseHelper.getSql("GoodsTicket.classId.queryList");
		sql = sql.replace("{0}", holders.toString());
		return DataBaseHelper.queryAll(conn, GoodsTicket.class, sql, params);
	}

	/**
	 * 送账户
	 *
	 * @param goodsPromotionList 促销与活动的关联关系
	 * @param promotion 当前所对应的促销决策
	 *
	 */
	public static void sendAcctBook(List<GoodsPromotionRelationPojo> goodsPromotionList,
									PromotionSelectPojo promotion,
									List<GoodsSalesPromotionAcctBook> promotionAcctBookList,
									List<GoodsSalesPromotionAcctBook> showPromotionAcctBookList, Map<String, List<GoodsPromotionAcctBook>> tipsMap){

		Connection mySqlConn = null;
		int allSendNum = 0;
		try {
			//赠送的数量默认为1
			int sendNum = 1;
			if(null != promotion.getDNum()){
				sendNum = (int)(promotion.getDNum() * sendNum);
			}
			mySqlConn = DataBaseHelper.getMysqlConn();
			List<GoodsPromotionAcctBook> goodsPromotionAcctBooks = DataBaseHelper.queryAll(mySqlConn, GoodsPromotionAcctBook.class, "GoodsPromotionAcctBook.select", new Object[]{promotion.getId()});
			if(CommonUtils.isNotEmptyForList(goodsPromotionAcctBooks)){
				User currentUser = (User) Global.getContext("currentUser");
				for(GoodsPromotionAcctBook goodsPromotionAcctBook : goodsPromotionAcctBooks){
					boolean isContinue = false;
					// Empty mode leaves isContinue false, so the book goes to the tips list and is
					// not sent. Mode "2" sends only when the current user's office is in the comma
					// list; any other mode sends.
					if(!StringUtils.isNullOrEmpty(goodsPromotionAcctBook.getOpenCardOfficeMode())){
						if("2".equals(goodsPromotionAcctBook.getOpenCardOfficeMode())){
							if(StringUtils.isNullOrEmpty(goodsPromotionAcctBook.getOpenCardOfficeId())){
								isContinue = false;
							}else{
								if(null != currentUser){
									String[] officeIds = goodsPromotionAcctBook.getOpenCardOfficeId().split(",");
									for(String officeId : officeIds){
										if(!StringUtils.isNullOrEmpty(officeId) && officeId.equals(currentUser.getOfficeId())){
											isContinue = true;
											break;
										}
									}
								}
							}
						}else{
							isContinue = true;
						}
					}
					if(!isContinue){
						// tipsMap must be non-null. openList keeps each acctBookId only once.
						List<GoodsPromotionAcctBook> openList = tipsMap.get("openList");
						if(CommonUtils.isNotEmptyForList(openList)){
							boolean isExists = false;
							for(GoodsPromotionAcctBook openAcctBook : openList){
								if(openAcctBook.getAcctBookId().equals(goodsPromotionAcctBook.getAcctBookId())){
									isExists = true;
									break;
								}
							}
							if(!isExists){
								openList.add(goodsPromotionAcctBook);
							}
						}else{
							openList = new ArrayList<>();
							openList.add(goodsPromotionAcctBook);
							tipsMap.put("openList",openList);
						}
						continue;
					}

					isContinue = false;
					GoodsSalesPromotionAcctBook acctBook = new GoodsSalesPromotionAcctBook();
					acctBook.setAcctBookId(goodsPromotionAcctBook.getAcctBookId());
					// e.g. gift 50 with sendNum 2 gives 100.
					acctBook.setGiftAmount(goodsPromotionAcctBook.getGiftAmount() * sendNum);
					acctBook.setName(goodsPromotionAcctBook.getName());
					acctBook.setPromotionId(promotion.getId());
					// Account book id "1" always gets entity type "ms".
					if ("1".equals(goodsPromotionAcctBook.getAcctBookId())){
						acctBook.setEntityType("ms");
					}else {
						acctBook.setEntityType(goodsPromotionAcctBook.getEntityType());
					}
					promotionAcctBookList.add(acctBook);

					boolean hasAcctBook = false;
					if(CommonUtils.isNotEmptyForList(showPromotionAcctBookList)){
						// The display list holds one row per acctBookId and adds amounts together;
						// 50 then 30 shows 80.
						for(GoodsSalesPromotionAcctBook showAcctBook : showPromotionAcctBookList){
							if(showAcctBook.getAcctBookId().equals(acctBook.getAcctBookId())){
								showAcctBook.setGiftAmount(showAcctBook.getGiftAmount() + acctBook.getGiftAmount());
								hasAcctBook = true;
								break;
							}
						}
					}
					if(!hasAcctBook){
						GoodsSalesPromotionAcctBook showAcctBook = new GoodsSalesPromotionAcctBook();
						showAcctBook.setGiftAmount(acctBook.getGiftAmount());
						showAcctBook.setName(acctBook.getName());
						showAcctBook.setEntityType(acctBook.getEntityType());
						showAcctBook.setAcctBookId(acctBook.getAcctBookId());
						showPromotionAcctBookList.add(showAcctBook);
					}
				}
				// Counts distinct books in the display list, including rows added by earlier
				// calls.
				allSendNum = showPromotionAcctBookList.size();
			}
		} catch (SQLException e) {
			LOG.error("送储值报错：",e);
		} catch (Exception e) {
			LOG.error("送储值报错：",e);
		}
		try {
			DbUtils.close(mySqlConn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(null != goodsPromotionList){
			// "C" marks an account-book relation.
			GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), null, null, "C",promotion.isRepeatJoinFlag());
			goodsPromotion.setSendNum(allSendNum);
			if (promotion.getDNum() != null) {
				goodsPromotion.setDbSendNum(promotion.getDNum().intValue());
			}
			goodsPromotion.setPromotionType(promotion.getPromotionType());
			goodsPromotion.setFunctions(promotion.getFunctions());
			goodsPromotionList.add(goodsPromotion);
		}

	}

	/**
	 * 卡券处理
	 * @param goodsPromotionList 促销与活动的关联关系
	 * @param goodsSalesList 本次交易的产生的商品明细
	 * @param promotion promotion 当前所对应的促销决策
	 * @param goodsPromtionSales 促销所衍生出来的商品列表
	 * @throws Exception
	 */
	private static void dealTickets(List<GoodsPromotionRelationPojo> goodsPromotionList, List<GoodsSalesItemPojo> goodsSalesList,
									PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsPromtionSales) throws Exception{

		if(null == promotion.getTicketId()){
			return;
		}

		String[] ticketIds = promotion.getTicketId().split("\\,");
		Connection mySqlConn = null;
		try{
			long dealAllMoney = 0;
			Long ticketMoney = 0L;
			//首先得取得该促销符合要求的金额
			for( GoodsSalesItemPojo goodsItem: goodsSalesList){
				// An empty goods map is passed, so checkInRules gets no preloaded goods data here.
				if(checkInRules(memberId,goodsItem, promotion.getRuleId(), new HashMap<String, GoodsBase>())){
					// Base to cover: deal price times quantity over the matching lines.
					dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
				}
			}

			mySqlConn = DataBaseHelper.getMysqlConn();
			// 取得券的价格之后,需要根据面值去给用户封券,如果转到最后的结果是卡卷肯定能覆盖商品的金额. 那么就算结束了 ,如果转到最后面都不能覆盖,
			// 那么就直接将所有的卡券封掉
			for(int i = 0; i < ticketIds.length; i++){
				String ticketId = ticketIds[i];
				// Tickets are used in their listed order until their total covers the base; any
				// left over are not issued.
				if(ticketMoney >= dealAllMoney){
					break;
				}
				GoodsTicket ticketInfo = GoodsTicketService.queryTicketInfoById(mySqlConn, ticketId);
				if(null != ticketInfo){
					GoodsDetailValue goodsDetail = getGoodsDetailInfo(ticketInfo.getGoodsId());
					if(null != goodsDetail){
						GoodsSalesItemPojo tempItem = setPromotionGoodsValue(ticketInfo.getGoodsId(), goodsDetail);
						//赠送的数量默认为1
						tempItem.setSalesNumber(1);
						Long money = 0L;
						Long dealTicketMoney = 0L;
						// A ticket with no money adds 0 yet is still issued as a line.
						if(null != ticketInfo.getMoney()){
							money = Long.valueOf(ticketInfo.getMoney());
						}
						ticketMoney = ticketMoney + money;
						// The ticket that goes past the base covers only what is left. Base 100
						// with tickets 60 and 60: the second gives -(100 - 60) = -40.
						if(ticketMoney > dealAllMoney){
							//最后一张券只抵扣剩余金额
							dealTicketMoney = -1L * (dealAllMoney - (ticketMoney - money));
						}else{
							dealTicketMoney = -1L * money;
						}
						//加减赠方式，金额或者百分比会出现负值
						tempItem.setDealPrice(dealTicketMoney);
						tempItem.setTicketId(ticketId);
						tempItem.setPromotionId(promotion.getId());
						tempItem.setTotalPrice(tempItem.getDealPrice() * tempItem.getSalesNumber());

						tempItem.setGoodsName(promotion.getPromotionName());
						tempItem.setIspromotion("1");
						tempItem.setPromotionShare("1");

						if(null != goodsPromotionList){
							GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), ticketInfo.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
							goodsPromotionList.add(goodsPromotion);
						}
						goodsPromtionSales.add(tempItem);
						putInproList(promotion,tempItem);
					}
				}
			}
		}catch(SQLException e){
			LOG.error(e);
		}catch(Exception e){
			LOG.error(e);
		}finally {
			try {
				DbUtils.close(mySqlConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}


    /**
     * 处理赠品促销：校验赠品限量、库存及寄存规则后生成赠品明细和促销关系。
     */
    private static String dealGifts(GoodsSalesInfoPojo goodsSalesInfo, List<GoodsPromotionRelationPojo> goodsPromotionList, List<GoodsSalesItemPojo> goodsSalesList,
                                    PromotionSelectPojo promotion,  List<GoodsSalesItemPojo> goodsPromtionSales, Long dNum, String ruleGiftGoodsMapStr,
                                    List<GoodsSalesDepositDetail> goodsSalesDepositDetail, String preSalesActivityObj) throws Exception {

        // When set, the gift quantity is multiplied by dNum below.
        boolean fangongflag = getDoubleFlag(promotion.getFunctions());
        // Stays true until at least one gift line is added. It is returned as giftLimitFlag.
        boolean flag = true;

        int giftNumber = 0;

        if(!StringUtils.isNullOrEmpty(promotion.getDetailGoodsId()) && "giftSend".equals(promotion.getUnit())) {
            // Counts comma-separated ids, for example "a,b" gives 2. It stays 0 unless the unit is
            // "giftSend".
            giftNumber = promotion.getDetailGoodsId().split(",").length;

        }
        PreSalesActivity preSalesActivity = null;
        if(!StringUtils.isNullOrEmpty(preSalesActivityObj)) {
            preSalesActivity = JSON.parseObject(preSalesActivityObj,PreSalesActivity.class);
        }
        // Type 17 takes this branch only with exactly one gift id under unit "giftSend". Every
        // other promotion with detail goods ids takes it regardless of unit.
        if((null != promotion.getDetailGoodsId() && !"17".equals(promotion.getPromotionType())) || ("17".equals(promotion.getPromotionType()) && giftNumber ==1)) {

            String[] tempIds = promotion.getDetailGoodsId().split("\\,");
            String[] amount = null;
            String[] promotionPrice = null;
            // A single type 17 gift uses dNum as the quantity at price 0 and ignores the
            // configured number and price lists. Without dNum it falls back to those lists.
            if("17".equals(promotion.getPromotionType()) && giftNumber == 1 && null != dNum) {
                amount = new String[]{String.valueOf(dNum)};
                promotionPrice = new String[]{"0"};
            }else{
                // The number and price lists are split on commas in the same order as
                // detailGoodsId and paired with its ids below.
                amount = promotion.getDetailNumber().split("\\,");
                promotionPrice = promotion.getPromotionPrice().split("\\,");
            }
            List<GoodsPromotionGift> limitList = null;
            List<GoodsPromotionGift> companylimitList = null;
            List<GoodsPromotionGift> memberLimitList = null ;
            // 会员query memberPromotionGiftLimit
            Map<String,List<GoodsSalesPromotion>> memberPromotionGiftLimitCache = new HashMap<>();
            List<GoodsSalesPromotion> shopPromotionGiftLimits = new ArrayList<>();
            List<GoodsSalesPromotion> companyPromotionGiftLimits = new ArrayList<>();
            // Limits load only when functions contain "A". Otherwise the three limit lists stay
            // null and the used-quantity lists stay empty.
            if(containsCharFlag(promotion.getFunctions(), ",", "A")) {
                // 含有A
                limitList  = getShopLimit(goodsSalesInfo.getSalesdepartId(), promotion.getId(), promotion.getDetailGoodsId());
                companylimitList  = getCompanyLimit(promotion.getId(), promotion.getDetailGoodsId());
                memberLimitList = getMemberGiftLimit(promotion.getId(),promotion.getDetailGoodsId());
                // 过滤limitList
                if(null != limitList && limitList.stream().anyMatch(l->!"expired".equals(l.getStatus()))) {
                    shopPromotionGiftLimits = queryShopPromotionGiftLimit(goodsSalesInfo.getSalesdepartId(), promotion.getId(), promotion.getDetailGoodsId(), goodsSalesInfo.getPreSalesId());
                }
                if(null != companylimitList && companylimitList.stream().anyMatch(l->!"expired".equals(l.getStatus()))) {
                    companyPromotionGiftLimits = queryCompanyPromotionGiftLimit(goodsSalesInfo.getSalesdepartId(), promotion.getId(), promotion.getDetailGoodsId(), goodsSalesInfo.getPreSalesId());
                }
            }
            Map<String, String> goodsAmounts = getGoodsAmount(tempIds, amount);

            Map<String, String> goodsPromtionPrices = getGoodsPromotionPrice(tempIds, promotionPrice);
            for(String goodsId: tempIds) {
                // 本单中该商品已售数量合计
                Integer goodsNumberSum = goodsSalesList.stream().filter(it -> goodsId.equals(it.getGoodsId())).map(GoodsSalesItemPojo::getSalesNumber).reduce((o1, o2) -> o1 + o2).orElse(0);
                GoodsDetailValue goodsDetail = getGoodsDetailInfo(goodsId);
                if(null == goodsDetail) {
                    // Returns in the middle of the loop. Gifts already added for earlier ids stay
                    // in the caller's lists.
                    return JSON.toJSONString(JsonResultFactory.error("找不到商品信息！"));
                }
                GoodsSalesItemPojo tempItem = setPromotionGoodsValue(goodsId, goodsDetail);
                // A gift is free unless a promotion price is configured for this goods id.
                tempItem.setDealPrice(0L);
                if(null != goodsPromtionPrices && null!= goodsPromtionPrices.get(goodsId)) {
                    boolean flag1 = getGiftDisFlag(promotion.getFunctions());
                    boolean flag2 = getNormalPriceFlag(promotion.getFunctions());
                    boolean flag3 = getMemberPriceFlag(promotion.getFunctions());

                    setDealPrice(flag3, flag2, flag1, goodsSalesList, promotion, goodsPromtionPrices,
                            goodsId, tempItem);
                }

                //金额赠送
                if (tempItem.getDealPrice() <0 ){
                    // 抓取促销名称，替换GoodsName
                    String ticketName = promotion.getPromotionName();
                    // An amount-off line shows the promotion name instead of the goods name.
                    tempItem.setGoodsName(ticketName);
                }
                // 翻倍或类型15的促销，赠送数量乘以倍数
                if((fangongflag || "15".equals(promotion.getPromotionType())) && null !=dNum ) {
                    // Example: detail number 2 with dNum 3 gives 6. intValue keeps only the low 32
                    // bits of a larger product.
                    Long num = Long.valueOf(goodsAmounts.get(goodsId)) * dNum;
                    tempItem.setSalesNumber(num.intValue());
                }else{
                    // The configured amount for each goods id must parse as an int. A null or
                    // non-numeric value throws.
                    tempItem.setSalesNumber(Integer.valueOf(goodsAmounts.get(goodsId)));
                }
                // 会员送
                if(!StringUtils.isNullOrEmpty(goodsSalesInfo.getMemberId())) {
                    // Limits apply in the order member, shop, company. Each one can only lower the
                    // quantity or skip the gift. The member limit is checked only when the sale
                    // has a member id.
                    boolean skipCurrent = false;
                    GoodsPromotionGift memberLimit = getLimitItem(memberLimitList,goodsId);
                    if(null != memberLimit) {
                        if("expired".equals(memberLimit.getStatus())) {
                            skipCurrent = true;
                        }else {
                            Long balanceNum = 0L;
                            // Used member quantities are cached per goods id for this call, so a
                            // goods id repeated in detailGoodsId queries the database once.
                            List<GoodsSalesPromotion> list = memberPromotionGiftLimitCache.get(goodsId);
                            if(null == list ) {
                                list  = queryMemberPromotionGiftLimit(goodsSalesInfo.getMemberId(), promotion.getId(), goodsId, goodsSalesInfo.getPreSalesId());
                                memberPromotionGiftLimitCache.put(goodsId,list);
                            }
                            if(null != list && !list.isEmpty()) {
                                // Used quantities are keyed by sale id, so each sale contributes
                                // only one record's quantity (the last one seen for that id).
                                Map<String, GoodsSalesPromotion> mapNum = new HashMap<String, GoodsSalesPromotion>();
                                for(GoodsSalesPromotion item : list) {
                                    mapNum.put(item.getSalesId(), item);
                                }
                                for(String salesId : mapNum.keySet()) {
                                    balanceNum += mapNum.get(salesId).getSalesNumber();
                                }
                            }

                            // Worked example: max 10, used 7, requested 5. Since 7+5 exceeds 10,
                            // the remaining 3 is given. With used 10, the remainder is 0 and the
                            // gift is skipped. A null max means no member cap.
                            if (null != memberLimit.getGiftMaxnum() && (balanceNum + tempItem.getSalesNumber())-memberLimit.getGiftMaxnum().intValue()>0) {
                                // 超过会员赠品限量时，只送出剩余的数量
                                if((memberLimit.getGiftMaxnum().intValue() - balanceNum)> 0 && (memberLimit.getGiftMaxnum().intValue() - balanceNum) <= tempItem.getSalesNumber()) {
                                    tempItem.setSalesNumber(memberLimit.getGiftMaxnum().intValue()-balanceNum.intValue());
                                }else {
                                    skipCurrent = true;
                                }
                            }
                        }
                    }

                    // A skipped gift adds no item and no relation, and leaves flag unchanged.
                    if(skipCurrent) {
                        // 进入下次循环
                        continue;
                    }



                }
                // 门店赠品限量
                boolean skipCurrent = false;
                GoodsPromotionGift shopLimit= getLimitItem(limitList, goodsId);
                if(null != shopLimit) {
                    // An expired shop limit drops this gift entirely.
                    if("expired".equals(shopLimit.getStatus())) {
                        skipCurrent = true;
                    }else {
                        int giftMaxnumBalance = shopPromotionGiftLimits.stream().filter(item-> item.getGoodsId().equals(shopLimit.getGoodsId())).map(GoodsSalesPromotion::getSalesNumber).reduce(Long::sum).orElse(0L).intValue();
                        // Worked example: shop max 10, already given 8, requested 5. The quantity
                        // is cut to the 2 that remain.
                        int salesNumber =  shopLimit.getGiftMaxnum().intValue() - giftMaxnumBalance;
                        if(salesNumber - tempItem.getSalesNumber()<0){
                            if(tempItem.getSalesNumber() -salesNumber > 0){
                                tempItem.setSalesNumber(salesNumber);
                            }else{
                                skipCurrent = true;
                            }

                        }
                    }
                }
                if(skipCurrent) {
                    // 进入下次循环
                    continue;
                }

                //判断公司赠品是否受限
                skipCurrent =false;
                GoodsPromotionGift companyLimit= getLimitItem(companylimitList, goodsId);
                if(null != companyLimit) {
                    if("expired".equals(companyLimit.getStatus())) {
                        skipCurrent = true;
                    }else{
                        int giftMaxnumBalance = companyPromotionGiftLimits.stream().filter(item-> item.getGoodsId().equals(companyLimit.getGoodsId())).map(GoodsSalesPromotion::getSalesNumber).reduce(Long::sum).orElse(0L).intValue();
                        // Same remaining-quantity rule as the shop limit, applied after it, so the
                        // company cap can only lower the quantity further. Example: max 6, used 5,
                        // requested 2 gives 1.
                        int salesNumber =  companyLimit.getGiftMaxnum().intValue() - giftMaxnumBalance;
                        if(salesNumber - tempItem.getSalesNumber()<0){

                            if(tempItem.getSalesNumber() -salesNumber > 0){
                                tempItem.setSalesNumber(salesNumber);
                            }else{
                                skipCurrent = true;
                            }

                        }
                    }
                }
                if(skipCurrent) {
                    continue;
                }

                // The ticket and promotion id are copied only when the promotion carries a ticket.
                if(null != promotion.getTicketId()) {
                    tempItem.setTicketId(promotion.getTicketId());
                    tempItem.setPromotionId(promotion.getId());
                }
                // Inventory is checked only for manage mode "1".
                if("1".equals(goodsDetail.getManageMode())) {
                    Connection connH2DB = null;
                    try{
                        connH2DB = DataBaseHelper.getLocalH2DBConn();
                        GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, tempItem.getGoodsId());
                        // Stock is checked only with no pre-sale activity, when current deposit is
                        // not shown, when negative.stock.flag is "false", and when an inventory
                        // row exists. Example: stock 3, already in order 2, gift 2; since 3 < 4,
                        // the check proceeds.
                        if(null == preSalesActivity && !goodsSalesInfo.isShowCurrentDeposit() && Global.getPosProperties("negative.stock.flag").equals("false") && null != goodInvCtrl && goodInvCtrl.getQuantity() < (tempItem.getSalesNumber() + goodsNumberSum)) {
                            //验证是否有管控-判断大类中是否存在
                            boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, tempItem.getKindCode(), tempItem.getKindId(), tempItem.getGoodsId());
                            DbUtils.close(connH2DB);
                            if(invCtrlFlag) {
                                String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                                String kindCode = goodsDetail.getKindCode();
                                boolean limitDepositFlag = false;
                                if (!StringUtils.isNullOrEmpty(limitByKind) && !StringUtils.isNullOrEmpty(kindCode)) {
                                    String[] kindCodeList = limitByKind.split(",");
                                    for(String n : kindCodeList) {
                                        // Prefix match: an entry "01" in limitByKind blocks kind
                                        // code "0102".
                                        if(kindCode.indexOf(n, 0) == 0 ) {
                                            limitDepositFlag = true;
                                            break;
                                        }
                                    }
                                }
                                // isDepositFunc must equal Boolean true. A missing key with a
                                // non-null config throws here.
                                boolean isDiffPosRefund = Global.getFuncConfig() != null && Global.getFuncConfig().get("isDepositFunc").equals(true);
                                String depositType = Global.getPosConfigEnv("arm-pos.properties", "pos.depositFuncOpen.type", "");
                                //不能寄存
                                if (limitDepositFlag || StringUtils.isNullOrEmpty(goodsSalesInfo.getMemberId()) || !"true".equals(Global.MENUDEPOSIT) || !isDiffPosRefund || depositType.indexOf("3") <= -1) {
                                    // The specific kind message is used only when the kind limit
                                    // is the sole reason deposit is blocked.
                                    if (limitDepositFlag && !StringUtils.isNullOrEmpty(goodsSalesInfo.getMemberId()) && "true".equals(Global.MENUDEPOSIT) && isDiffPosRefund && depositType.indexOf("3") > -1) {
                                        //该品类不能寄存
                                        return JSON.toJSONString(JsonResultFactory.error(tempItem.getBarCode() + "(" + tempItem.getGoodsName() + ")" + "\n库存不足，且该品类不能寄存"));
                                    }
                                    User currentUser = (User) Global.getContext("currentUser");
                                    // Any shop stock switch other than "0" adds the current stock
                                    // quantity to the message.
                                    if (!"0".equals(currentUser.getShopStockSwitch())){
                                        return JSON.toJSONString(JsonResultFactory.error(tempItem.getBarCode()+"("+tempItem.getGoodsName()+")"+"\n库存不足,当前库存数量："+goodInvCtrl.getQuantity()));
                                    } else{
                                        return JSON.toJSONString(JsonResultFactory.error(tempItem.getBarCode()+"("+tempItem.getGoodsName()+")"+"\n库存不足"));
                                    }
                                } else {
                                    // Worked example: stock 3, already in the order 2, gift 4.
                                    // Then balance is 1, giftNum is 4-1=3, and depositNumber is
                                    // 4+2-3=3. With stock 0 or below, the whole gift (4) and the
                                    // whole order quantity (6) are deposited.
                                    long balanceQuantity = goodInvCtrl.getQuantity() - goodsNumberSum;
                                    long giftNum = balanceQuantity <= 0 ? tempItem.getSalesNumber() : tempItem.getSalesNumber() - balanceQuantity;
                                    // depositNumber covers the whole shortfall of paid plus gift
                                    // quantity. giftNum at the line above is only the part of that
                                    // shortfall charged to this gift.
                                    long num = goodInvCtrl.getQuantity() <= 0 ? tempItem.getSalesNumber() + goodsNumberSum : tempItem.getSalesNumber() + goodsNumberSum - goodInvCtrl.getQuantity();
                                    GoodsSalesDepositDetail depositDetail = new GoodsSalesDepositDetail();
                                    depositDetail.setGoodsId(goodsId);
                                    depositDetail.setQuantity(goodInvCtrl.getQuantity());
                                    depositDetail.setSalesNumber((long) (tempItem.getSalesNumber() + goodsNumberSum));
                                    depositDetail.setDepositNumber(num);
                                    depositDetail.setKindCode(kindCode);
                                    depositDetail.setBarCode(goodsDetail.getBarCode());
                                    depositDetail.setGoodsName(tempItem.getGoodsName());
                                    depositDetail.setGiftNumber((long) tempItem.getSalesNumber());
                                    depositDetail.setGiftDepositNumber(giftNum);
                                    // The gift is still added to the order. The shortfall is
                                    // recorded in the caller's deposit list.
                                    goodsSalesDepositDetail.add(depositDetail);
                                }
                            }
                        }
                        DbUtils.close(connH2DB);
                        if (null != goodInvCtrl) {
                            // The item carries the current stock quantity whether or not deposit
                            // applied.
                            tempItem.setQuantity(goodInvCtrl.getQuantity());
                        }
                    }catch(Exception ex) {
                        // Closes the local connection before rethrowing so a failed check does not
                        // hold it open.
                        DbUtils.close(connH2DB);
                        throw ex;
                    }
                }

                //对明细增加促销标识
                tempItem.setIspromotion("1");
                // Marks the line as a promotion line that takes part in sharing.
                tempItem.setPromotionShare("1");//是否分摊 是

                // Relation rows are recorded only when the caller passes a list. The item is added
                // either way.
                if (null != goodsPromotionList){
                    GoodsPromotionRelationPojo goodsPromotion =  addGoodsProRelation(promotion.getId(), goodsId,"1", null, promotion.isRepeatJoinFlag() );
                    goodsPromotion.setDealPrice(tempItem.getDealPrice());
                    goodsPromotion.setIndexId(tempItem.getIndexId());
                    goodsPromotionList.add(goodsPromotion);
                }
                // At least one gift was given, so the limit flag reports false.
                flag = false;
                goodsPromtionSales.add(tempItem);

                //记录本单参与促销的商品及数量
                putInproList(promotion, tempItem);

                // A negative deal price is an amount-off line. Example: -500 per unit times 2
                // units shares -1000 across the order lines.
                if(tempItem.getDealPrice() < 0){
                    //分摊排除促销金额
                    Long shareMoney = tempItem.getDealPrice() * (tempItem.getSalesNumber());
                    boolean ret = setGoodsItemPromotionShareMoney(promotion, goodsSalesList, shareMoney,goodsPromtionSales);
                    // Items, relations and deposit details added earlier in this call are already
                    // in the caller's lists when this error returns.
                    if(!ret) {
                        //直接终止
                        return JSON.toJSONString(JsonResultFactory.error("促销【"+promotion.getPromotionName()+"】不再满足参与条件，立减优惠金额过大，请重新选择促销或者商品。"));
                    }
                }

            }

        } else if (null != promotion.getRulesId() && null != ruleGiftGoodsMapStr || "17".equals(promotion.getPromotionType())) {
            // 取出规则赠品商品信息
            if(null != ruleGiftGoodsMapStr) {
                // This branch is reached when both rulesId and the map string are set, or for any
                // type 17 promotion not handled above, because && binds tighter than ||. With no
                // map string, nothing is added and giftLimitFlag stays true.
                Map<String, List<JSONObject>> ruleGiftGoodsMap = (Map<String, List<JSONObject>>) JSON.parseObject(ruleGiftGoodsMapStr, Map.class);
                if (!ruleGiftGoodsMap.isEmpty()) {
                    // key 促销ID
                    List<JSONObject> ruleGiftGoodsList = ruleGiftGoodsMap.get(promotion.getId());
                    if (null != ruleGiftGoodsList && !ruleGiftGoodsList.isEmpty()) {
                        for (JSONObject item : ruleGiftGoodsList) {
                            GoodsSalesItemPojo goodsItem = JSON.toJavaObject(item, GoodsSalesItemPojo.class);
                            // Zero-quantity rule gifts are skipped before any lookup or stock
                            // check.
                            if(goodsItem.getSalesNumber() == 0){
                                continue;
                            }
                            // 本单中该商品已售数量合计
                            Integer goodsNumberSum = goodsSalesList.stream().filter(it -> goodsItem.getGoodsId().equals(it.getGoodsId())).map(GoodsSalesItemPojo::getSalesNumber).reduce((o1, o2) -> o1 + o2).orElse(0);
                            goodsItem.setSalesNumber(goodsItem.getSalesNumber());
                            if (StringUtils.isNullOrEmpty(goodsItem.getIndexId())) {
                                // Index ids are generated when absent so the relation row below
                                // can reference the item.
                                goodsItem.setIndexId(SnowIdUtils.uniqueLong());
                            }
                            GoodsDetailValue goodsDetail = getGoodsDetailInfo(goodsItem.getGoodsId());
                            if (null == goodsDetail) {
                                return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")" + "\n 商品信息未同步POS!"));
                            }

                            // Prices are refreshed from local goods data, overriding the values
                            // carried in the JSON.
                            goodsItem.setSalesPrice(goodsDetail.getSalesPrice());
                            goodsItem.setPurchasePrice(goodsDetail.getPurchasePrice());

                            goodsItem.setMemberPrice1(goodsDetail.getMemberPrice1());
                            // A special member price replaces the tier price when present. The
                            // same rule applies to each of tiers 1 to 5.
                            if (null != goodsDetail.getSpecialMsPrice()) {
                                goodsItem.setMemberPrice1(goodsDetail.getSpecialMsPrice());
                                goodsItem.setSpecialMsPriceFlag(goodsDetail.isSpecialMsPriceFlag());
                            }
                            goodsItem.setMemberPrice2(goodsDetail.getMemberPrice2());
                            if (null != goodsDetail.getSpecialMsPrice2()) {
                                goodsItem.setMemberPrice2(goodsDetail.getSpecialMsPrice2());
                                goodsItem.setSpecialMsPriceFlag(goodsDetail.isSpecialMsPriceFlag());
                            }
                            goodsItem.setMemberPrice3(goodsDetail.getMemberPrice3());
                            if (null != goodsDetail.getSpecialMsPrice3()) {
                                goodsItem.setMemberPrice3(goodsDetail.getSpecialMsPrice3());
                                goodsItem.setSpecialMsPriceFlag(goodsDetail.isSpecialMsPriceFlag());
                            }

                            goodsItem.setMemberPrice4(goodsDetail.getMemberPrice4());
                            if (null != goodsDetail.getSpecialMsPrice4()) {
                                goodsItem.setMemberPrice4(goodsDetail.getSpecialMsPrice4());
                                goodsItem.setSpecialMsPriceFlag(goodsDetail.isSpecialMsPriceFlag());
                            }
                            goodsItem.setMemberPrice5(goodsDetail.getMemberPrice5());
                            if (null != goodsDetail.getSpecialMsPrice5()) {
                                goodsItem.setMemberPrice5(goodsDetail.getSpecialMsPrice5());
                                goodsItem.setSpecialMsPriceFlag(goodsDetail.isSpecialMsPriceFlag());
                            }

                            if ("1".equals(goodsDetail.getManageMode())) {
                                Connection connH2DB = null;
                                try {
                                    connH2DB = DataBaseHelper.getLocalH2DBConn();
                                    GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
                                    // Same stock and deposit rules as for configured gifts, using
                                    // the rule gift's own quantity.
                                    if (null == preSalesActivity && !goodsSalesInfo.isShowCurrentDeposit() && Global.getPosProperties("negative.stock.flag").equals("false") && null != goodInvCtrl && goodInvCtrl.getQuantity() < (goodsItem.getSalesNumber() + goodsNumberSum)) {
                                        //验证是否有管控-判断大类中是否存在
                                        boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsItem.getKindCode(), goodsItem.getKindId(), goodsItem.getGoodsId());
                                        DbUtils.close(connH2DB);
                                        if (invCtrlFlag) {
                                            String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                                            String kindCode = goodsDetail.getKindCode();
                                            boolean limitDepositFlag = false;
                                            if (!StringUtils.isNullOrEmpty(limitByKind) && !StringUtils.isNullOrEmpty(kindCode)) {
                                                String[] kindCodeList = limitByKind.split(",");
                                                for (String n : kindCodeList) {
                                                    if (kindCode.indexOf(n, 0) == 0) {
                                                        limitDepositFlag = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            String goodsId = goodsItem.getGoodsId();
                                            boolean isDiffPosRefund = Global.getFuncConfig() != null && Global.getFuncConfig().get("isDepositFunc").equals(true);
                                            String depositType = Global.getPosConfigEnv("arm-pos.properties", "pos.depositFuncOpen.type", "");
                                            //不能寄存
                                            if (limitDepositFlag || StringUtils.isNullOrEmpty(goodsSalesInfo.getMemberId()) || !"true".equals(Global.MENUDEPOSIT) || !isDiffPosRefund || depositType.indexOf("3") <= -1) {
                                                if (limitDepositFlag && !StringUtils.isNullOrEmpty(goodsSalesInfo.getMemberId()) && "true".equals(Global.MENUDEPOSIT) && isDiffPosRefund && depositType.indexOf("3") > -1) {
                                                    //该品类不能寄存
                                                    return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")" + "\n库存不足，且该品类不能寄存"));
                                                }
                                                User currentUser = (User) Global.getContext("currentUser");
                                                if (!"0".equals(currentUser.getShopStockSwitch())){
                                                    return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode()+"("+goodsItem.getGoodsName()+")"+"\n库存不足,当前库存数量："+goodInvCtrl.getQuantity()));
                                                } else{
                                                    return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")" + "\n库存不足"));
                                                }
                                            } else {
                                                long balanceQuantity = goodInvCtrl.getQuantity() - goodsNumberSum;
                                                long giftNum = balanceQuantity <= 0 ? goodsItem.getSalesNumber() : goodsItem.getSalesNumber() - balanceQuantity;
                                                long num = goodInvCtrl.getQuantity() <= 0 ? goodsItem.getSalesNumber() + goodsNumberSum : goodsItem.getSalesNumber() + goodsNumberSum - goodInvCtrl.getQuantity();
                                                GoodsSalesDepositDetail depositDetail = new GoodsSalesDepositDetail();
                                                depositDetail.setGoodsId(goodsId);
                                                depositDetail.setQuantity(goodInvCtrl.getQuantity());
                                                depositDetail.setSalesNumber((long) (goodsItem.getSalesNumber() + goodsNumberSum));
                                                depositDetail.setDepositNumber(num);
                                                depositDetail.setKindCode(kindCode);
                                                depositDetail.setBarCode(goodsDetail.getBarCode());
                                                depositDetail.setGoodsName(goodsItem.getGoodsName());
                                                depositDetail.setGiftNumber((long) goodsItem.getSalesNumber());
                                                depositDetail.setGiftDepositNumber(giftNum);
                                                goodsSalesDepositDetail.add(depositDetail);
                                            }
                                        }
                                    }
                                    DbUtils.close(connH2DB);
                                    if (null != goodInvCtrl) {
                                        goodsItem.setQuantity(goodInvCtrl.getQuantity());
                                    }
                                } catch (Exception ex) {
                                    DbUtils.close(connH2DB);
                                    throw ex;
                                }
                            }

                            //对明细增加促销标识，记录促销主键
                            goodsItem.setIspromotion("1");
                            goodsItem.setPromotionShare("1");//是否分摊 是
                            // Rule gifts also record the owning promotion id on the item.
                            goodsItem.setInPromotionId(promotion.getId());

                            if (null != goodsPromotionList){
                                GoodsPromotionRelationPojo goodsPromotion =  addGoodsProRelation(promotion.getId(),goodsItem.getGoodsId(),"1", null, promotion.isRepeatJoinFlag() );
                                // The deal price comes from the rule gift JSON and is not reset to
                                // 0 as it is for configured gifts.
                                goodsPromotion.setDealPrice(goodsItem.getDealPrice());
                                goodsPromotion.setIndexId(goodsItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }

                            flag = false;
                            goodsPromtionSales.add(goodsItem);

                            //记录本单参与促销的商品及数量
                            putInproList(promotion ,goodsItem);

                            if (goodsItem.getDealPrice() < 0) {
                                //分摊排除促销金额, 减免金额当做负数处理
                                Long shareMoney = goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                                boolean ret = setGoodsItemPromotionShareMoney(promotion, goodsSalesList, shareMoney,goodsPromtionSales);
                                if(!ret) {
                                    //直接终止
                                    return JSON.toJSONString(JsonResultFactory.error("促销【"+promotion.getPromotionName()+"】不再满足参与条件，立减优惠金额过大，请重新选择促销或者商品。"));
                                }
                            }
                        }
                    }

                }
            }



        }
        // giftLimitFlag true on success means no gift line was added.
        Map<String, Object> map = new HashMap<>();
        map.put("giftLimitFlag", flag);
        return JSON.toJSONString(JsonResultFactory.success("赠品促销成功", map ));
    }

	/**
	 * The static member id is passed to checkInRules in every rule-based share calculation.
	 */
	
	/**
	 * Returns the first entry whose goodsId matches. It returns null for a null or empty list, or
	 * when nothing matches.
	 */
	public static GoodsPromotionGift getLimitItem(List<GoodsPromotionGift> limitList, String goodsId) {
		if(null == limitList || limitList.isEmpty()) {
			return null;
		}
		for (GoodsPromotionGift giftItem : limitList) {
			if (goodsId.equals(giftItem.getGoodsId())) {
				return giftItem;
			}
		}
		return null;
	}
	private static void setGoodsItemPromotionShareMoney0(PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsSalesList, Long totalShareMoney, List<GoodsSalesItemPojo> goodsPromtionSales) throws Exception {
		Long realPromtionMoney = -1 * totalShareMoney;// 金额是如果是负数，需转为正数
		List<GoodsSalesItemPojo> relaGoodsList = new ArrayList<GoodsSalesItemPojo>();
		Long promInAllMoney = 0L;
		for (GoodsSalesItemPojo salseItem : goodsSalesList) {
			if (null != promotion.getGoodsId()) {// 对整个商品进行分摊
				if (PromotionUtils.isContains(promotion.getGoodsId(), salseItem.getGoodsId())) {
					promInAllMoney += (salseItem.getDealPrice()*salseItem.getSalesNumber());
					relaGoodsList.add(salseItem);
				}
			} else if (null != promotion.getRuleId()) {// 对规则范围内的商品金额进行分摊
				// 判断在不在规则内
				if (checkInRules(memberId, salseItem, promotion.getRuleId(), new HashMap<String, GoodsBase>())) {
					promInAllMoney += (salseItem.getDealPrice()*salseItem.getSalesNumber());
					relaGoodsList.add(salseItem);
				}
			}
		}
		if (null == relaGoodsList || relaGoodsList.isEmpty() || realPromtionMoney <= 0 || promInAllMoney <= 0) {
			return;
		}
		relaGoodsList.sort((o1, o2) -> {
			return (int) ((o1.getDealPrice()*o1.getSalesNumber()) - (o2.getDealPrice()*o2.getSalesNumber()));
		});
		Long calShareMoney = 0L;
		BigDecimal rate = new BigDecimal(realPromtionMoney).divide(new BigDecimal(promInAllMoney), 10, RoundingMode.HALF_UP);
		BigDecimal goodsDetailShareMoney = BigDecimal.ZERO;
		for(int i=0; i< relaGoodsList.size(); i++) {
			GoodsSalesItemPojo pojo = relaGoodsList.get(i);
			Long shareMoney = null; 
			// The last row gets the remainder so the per-row shares sum exactly to the discount.
			// The list is sorted ascending by line total before this loop.
			if(i == (relaGoodsList.size() - 1)) {
				shareMoney = realPromtionMoney - calShareMoney;
			}else {
				// The share is rate times line total, cut to two decimals of the money scale with
				// HALF_DOWN, then scaled back and rounded to a whole long.
				goodsDetailShareMoney = rate.multiply(new BigDecimal(pojo.getDealPrice()*pojo.getSalesNumber()));
				goodsDetailShareMoney = goodsDetailShareMoney.divide(new BigDecimal(Global.getMoneyScale()),2, RoundingMode.HALF_DOWN);
				shareMoney = goodsDetailShareMoney.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0, RoundingMode.HALF_UP).longValue();
			}
			calShareMoney += shareMoney;
			// Shares add up across promotions instead of replacing the earlier value.
			if(null != pojo.getSharePromMoney()) {
				// 如果已分摊过金额，将现在分摊的金额与过去分摊的金额累加
				Long addShareMoney = shareMoney + pojo.getSharePromMoney();
				pojo.setSharePromMoney(addShareMoney);
			}else {
				pojo.setSharePromMoney(shareMoney);
			}
			// 统一设置起来
			setSharePromMoney(goodsPromtionSales, pojo);
		}
	}
	
	private static boolean setGoodsItemPromotionShareMoney(PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsSalesList, Long totalShareMoney, List<GoodsSalesItemPojo> goodsPromtionSales) throws Exception {
		Long realPromtionMoney = -1 * totalShareMoney;// 金额是如果是负数，需转为正数
		List<GoodsSalesItemPojo> relaGoodsListOri = new ArrayList<GoodsSalesItemPojo>();
		Long promInAllMoney = 0L;
		for (GoodsSalesItemPojo salesItem : goodsSalesList) {
			if (null != promotion.getGoodsId()) {// 对整个商品进行分摊
				if (PromotionUtils.isContains(promotion.getGoodsId(), salesItem.getGoodsId())) {
					relaGoodsListOri.add(salesItem);
				}
			} else if (null != promotion.getRuleId()) {// 对规则范围内的商品金额进行分摊
				// 判断在不在规则内
				if (checkInRules(memberId, salesItem, promotion.getRuleId(), new HashMap<String, GoodsBase>())) {
					relaGoodsListOri.add(salesItem);
				}
			}
		}
		// 可参与分摊的商品（拆分过的需要找到没有进行拆分的数据或者，没拆分过的就是本身）
		List<GoodsSalesItemPojo> relaGoodsList = new ArrayList<GoodsSalesItemPojo>();
		for(GoodsSalesItemPojo notSplitGoods : relaGoodsListOri) {
			String idx = notSplitGoods.getIndexId();
			String oldIdx = null;
			if(!StringUtils.isNullOrEmpty(idx)) {
				// A row whose indexId matches is always taken. Rows split off from it (their
				// oldIndexId matches) are taken only when they are not flagged "1" as promotion
				// rows and their deal price is above zero.
				for(GoodsSalesItemPojo showSalesGoods : goodsPromtionSales) {
					if(idx.equals(showSalesGoods.getIndexId())) {
						oldIdx = showSalesGoods.getOldIndexId();
						relaGoodsList.add(showSalesGoods);
						continue;
					}
					if(idx.equals(showSalesGoods.getOldIndexId())) {
						if(!"1".equals(showSalesGoods.getIspromotion()) && showSalesGoods.getDealPrice() > 0) {
							relaGoodsList.add(showSalesGoods);
						}
						continue;
					}
				}
			}
			// This also takes the unsplit row that the matched row came from, under the same flag
			// and price rule.
			if(!StringUtils.isNullOrEmpty(oldIdx)) {
				for(GoodsSalesItemPojo showSalesGoods : goodsPromtionSales) {
					if(oldIdx.equals(showSalesGoods.getIndexId())) {
						if(!"1".equals(showSalesGoods.getIspromotion()) && showSalesGoods.getDealPrice() > 0) {
							relaGoodsList.add(showSalesGoods);
						}
						continue;
					}
				}
			}
		}
		for (GoodsSalesItemPojo salseItem : relaGoodsList) {
			Long sharePromMoney = CommonUtils.isNullLong(salseItem.getSharePromMoney());
			// The shareable amount is the line total minus what earlier promotions already shared
			// onto this row.
			Long canShareMoney = (salseItem.getDealPrice()*salseItem.getSalesNumber() - sharePromMoney);
			promInAllMoney += canShareMoney;
		}
		// 如果分摊金额大于可参与分摊金额，则返回
		if(realPromtionMoney>promInAllMoney) {
			return false;
		}
		if (null == relaGoodsList || relaGoodsList.isEmpty() || realPromtionMoney <= 0 || promInAllMoney <= 0) {
			return true;
		}
		// Sorting ascending by remaining shareable amount puts the largest line last, so the
		// rounding remainder lands on the row that can best absorb it.
		relaGoodsList.sort((o1, o2) -> {
			Long sharePromMone1 = CommonUtils.isNullLong(o1.getSharePromMoney());
			Long canShareMoney1 = (o1.getDealPrice()*o1.getSalesNumber() - sharePromMone1);
			Long sharePromMone2 = CommonUtils.isNullLong(o2.getSharePromMoney());
			Long canShareMoney2 = (o2.getDealPrice()*o2.getSalesNumber() - sharePromMone2);
			return (int) (canShareMoney1 - canShareMoney2);
		});
		Long calShareMoney = 0L;
		BigDecimal rate = new BigDecimal(realPromtionMoney).divide(new BigDecimal(promInAllMoney), 10, RoundingMode.HALF_UP);
		BigDecimal goodsDetailShareMoney = BigDecimal.ZERO;
		for(int i=0; i< relaGoodsList.size(); i++) {
			GoodsSalesItemPojo pojo = relaGoodsList.get(i);
			Long shareMoney = null; 
			// The last row takes the remainder rather than its own rounded share, so the shares
			// always add up to exactly realPromtionMoney. For example, with 1000 to share over
			// lines of 3000 and 7000, the rate is 0.1, the first row gets about 300 and the last
			// row gets 1000 minus 300, which is 700.
			if(i == (relaGoodsList.size() - 1)) {
				shareMoney = realPromtionMoney - calShareMoney;
			}else {
				Long oldSharePromMoney = CommonUtils.isNullLong(pojo.getSharePromMoney());
				goodsDetailShareMoney = rate.multiply(new BigDecimal(pojo.getDealPrice()*pojo.getSalesNumber()-oldSharePromMoney));
				goodsDetailShareMoney = goodsDetailShareMoney.divide(new BigDecimal(Global.getMoneyScale()),2, RoundingMode.HALF_DOWN);
				shareMoney = goodsDetailShareMoney.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0, RoundingMode.HALF_UP).longValue();
			}
			calShareMoney += shareMoney;
			if(null != pojo.getSharePromMoney()) {
				// 如果已分摊过金额，将现在分摊的金额与过去分摊的金额累加
				Long addShareMoney = shareMoney + pojo.getSharePromMoney();
				pojo.setSharePromMoney(addShareMoney);
			}else {
				pojo.setSharePromMoney(shareMoney);
			}
			
			// Copies the accumulated share back to the original rows, matching by indexId. Rows
			// with an empty index are logged and skipped.
			for(GoodsSalesItemPojo goodsSalesItemPojo: goodsSalesList) {
				String idx = goodsSalesItemPojo.getIndexId();
				if(StringUtils.isNullOrEmpty(idx)) {
					LOG.error("促销立减分摊计算时，原始商品明细记录Index为空");
					continue;
				}
				if(idx.equals(pojo.getIndexId())) {
					goodsSalesItemPojo.setSharePromMoney(pojo.getSharePromMoney());
				}
			}
		}
		return true;
	}
	
	private static void setSharePromMoney(List<GoodsSalesItemPojo> goodsPromtionSales, GoodsSalesItemPojo relaGoodsItem) {
		if(null == goodsPromtionSales || goodsPromtionSales.isEmpty()) {
			return;
		}
		for(GoodsSalesItemPojo item : goodsPromtionSales) {
			if(!relaGoodsItem.getGoodsId().equals(item.getGoodsId())) {
				continue;
			}
			// 商品Id一样，然后价格也一样，就认为同一条数据吧
			if(relaGoodsItem.getDealPrice().longValue() != item.getDealPrice().longValue()) {
				continue;
			}
			item.setSharePromMoney(relaGoodsItem.getSharePromMoney());
			item.setCurrentDealPrice(relaGoodsItem.getDealPrice());
			break;
		}
	}
	
	/**
	 * 计算成交价格
	 * @param memberPriceFlag
	 * @param normalPriceFlag
	 * @param giftDisFlag
	 * @param goodsSalesList
	 * @param promotion
	 * @param goodsPromotionPrices
	 * @param goodsId
	 * @param tempItem
	 * @throws Exception
	 */
	private static void setDealPrice(boolean memberPriceFlag, boolean normalPriceFlag, boolean giftDisFlag, List<GoodsSalesItemPojo> goodsSalesList, PromotionSelectPojo promotion, Map<String, String> goodsPromotionPrices, String goodsId, GoodsSalesItemPojo tempItem) throws Exception {
		// goodsPromotionPrices must hold a numeric entry for goodsId, or Long.valueOf throws
		// NumberFormatException.
		Long proPrice = Long.valueOf(goodsPromotionPrices.get(goodsId));
		if (proPrice < 0) {// 表明是价格立减或比例优惠
			Long totalDealPrice = 0L;
			for (GoodsSalesItemPojo salseItem : goodsSalesList) {
				if (null != promotion.getGoodsId()) {// 对整个商品进行分摊
					if (PromotionUtils.isContains(promotion.getGoodsId(), salseItem.getGoodsId())) {
						// The base price is chosen by flag: salesPrice when normalPriceFlag is
						// set, otherwise memberPrice when memberPriceFlag is set, otherwise
						// dealPrice.
						if (normalPriceFlag) {
							totalDealPrice += (salseItem.getSalesPrice()*salseItem.getSalesNumber());
						} else {
							if (memberPriceFlag) {//存在会员价格
								totalDealPrice += (salseItem.getMemberPrice()*salseItem.getSalesNumber());
							} else {
								totalDealPrice += (salseItem.getDealPrice()*salseItem.getSalesNumber());
							}
						}
					}
				} else if (null != promotion.getRuleId()) {// 对规则范围内的商品金额进行分摊
					// 判断在不在规则内
					if (checkInRules(memberId, salseItem, promotion.getRuleId(), new HashMap<String, GoodsBase>())) {
						if (normalPriceFlag) {// 基础价格
							totalDealPrice += (salseItem.getSalesPrice()*salseItem.getSalesNumber());
						} else {// 会员价格
							if (memberPriceFlag) {
								totalDealPrice += (salseItem.getMemberPrice()*salseItem.getSalesNumber());
							} else {
								totalDealPrice += (salseItem.getDealPrice()*salseItem.getSalesNumber());
							}
						}
					}
				}
			}
			// 若优惠金额大于支付金额，则按全部支付金额进行优惠
			if((totalDealPrice + proPrice) < 0) {
				tempItem.setDealPrice(-1 * totalDealPrice);
			}else {
				tempItem.setDealPrice(proPrice);
			}
		} else {//此时是折扣，需处理精度问题
			//包含“E”功能
			if(giftDisFlag && (null != Long.valueOf(goodsPromotionPrices.get(goodsId)))) {
				//销售价格*折扣
				BigDecimal disValue = new BigDecimal(Long.valueOf(goodsPromotionPrices.get(goodsId))).divide(new BigDecimal(10000));
				// setScale(0) without a rounding mode throws ArithmeticException when the product
				// has a nonzero fraction.
				BigDecimal dealPrice = disValue.multiply(new BigDecimal(tempItem.getSalesPrice())).setScale(0);
				//根据小数点位数进行截取
				dealPrice = dealPrice.divide(new BigDecimal(Global.getMoneyScale()),2, RoundingMode.HALF_DOWN);
				long shareMoney = dealPrice.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0, RoundingMode.HALF_UP).longValue();
				tempItem.setDealPrice(shareMoney);
			}else {
				tempItem.setDealPrice(Long.valueOf(goodsPromotionPrices.get(goodsId)));
			}
		}
	}
	
	/**
	 * 将商品详情字段值设置到实体对象
	 * @param goodsId
	 * @param goodsDetailInfo
	 * @return
	 */
	private static GoodsSalesItemPojo setPromotionGoodsValue(String goodsId, GoodsDetailValue goodsDetailInfo) {
		GoodsSalesItemPojo tempItem = new GoodsSalesItemPojo();
		tempItem.setGoodsId(goodsId);
		tempItem.setGoodsCode(goodsDetailInfo.getCode());
		tempItem.setBarCode(goodsDetailInfo.getBarCode());		
		tempItem.setGoodsName(goodsDetailInfo.getName());
		
		tempItem.setModalId(goodsDetailInfo.getModalId());
		tempItem.setUnit(goodsDetailInfo.getUnit());
		tempItem.setMainWay(goodsDetailInfo.getMainWay());
		tempItem.setSalesPrice(goodsDetailInfo.getSalesPrice());		
		tempItem.setMemberPrice(goodsDetailInfo.getMemberPrice());
		tempItem.setBrandId(goodsDetailInfo.getBrandId());
		tempItem.setKindId(goodsDetailInfo.getKindId());
		tempItem.setManageMode(goodsDetailInfo.getManageMode());
		tempItem.setSecurityCodeFlag(goodsDetailInfo.getExField10());
		// 在商品详情中没有维护底码验证方式，则从配置文件中获取
		if(!"2".equals(tempItem.getSecurityCodeFlag())) {
			String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
			// 在商品规则存在底码验证的情况下，才设置具体的底码数据
			if("true".equals(securityCodeFlag)) {//开启商品底码匹配的情况下
				GoodsBottomCodeUtils.setBottomCodeByDetail(tempItem);
			}
		}
		
		tempItem.setPurchasePrice(goodsDetailInfo.getPurchasePrice());
		tempItem.setMemberPrice1(goodsDetailInfo.getMemberPrice1());
		tempItem.setMemberPrice2(goodsDetailInfo.getMemberPrice2());
		tempItem.setMemberPrice3(goodsDetailInfo.getMemberPrice3());
		tempItem.setMemberPrice4(goodsDetailInfo.getMemberPrice4());
		tempItem.setMemberPrice5(goodsDetailInfo.getMemberPrice5());
		
		tempItem.setSpecialMsPrice(goodsDetailInfo.getSpecialMsPrice());
		tempItem.setSpecialMsPrice2(goodsDetailInfo.getSpecialMsPrice2());
		tempItem.setSpecialMsPrice3(goodsDetailInfo.getSpecialMsPrice3());
		tempItem.setSpecialMsPrice4(goodsDetailInfo.getSpecialMsPrice4());
		tempItem.setSpecialMsPrice5(goodsDetailInfo.getSpecialMsPrice5());
		tempItem.setSpecialMsPriceFlag(goodsDetailInfo.isSpecialMsPriceFlag());
		
		tempItem.setBrandCode(goodsDetailInfo.getBrandCode());
		tempItem.setKindCode(goodsDetailInfo.getKindCode());

		tempItem.setPrmDisType(goodsDetailInfo.getPrmDisType());	
		tempItem.setPrmGoodsBarcode(goodsDetailInfo.getPrmGoodsBarcode());
		tempItem.setPrmGoodsCode(goodsDetailInfo.getPrmGoodsCode());
		tempItem.setPrmGoodsKindCode(goodsDetailInfo.getPrmGoodsKindCode());
		tempItem.setPrmGoodsBrandCode(goodsDetailInfo.getPrmGoodsBrandCode());
		//Index索引设置
		tempItem.setIndexId(SnowIdUtils.uniqueLong());
		return tempItem;
	}
	/**
	 * 是否产生双倍积分
	 * @param promFunctions
	 * @return
	 */
	private static boolean getDoubleFlag(String promFunctions) {
		boolean doubleFlag = false;
		// This is a substring test, so "4" anywhere in promFunctions enables the flag.
		if(null != promFunctions && promFunctions.contains("4")) {
			doubleFlag = true;
		}
		return doubleFlag;
	}
	/**
	 * 判断促销中是否包含“E”功能
	 * @param promFunctions
	 * @return
	 */
	public static boolean getGiftDisFlag(String promFunctions) {
		boolean giftDisFlag = false;
		// This is a substring test, so "E" anywhere in promFunctions enables the flag.
		if(null != promFunctions && promFunctions.contains("E")) {
			giftDisFlag = true;
		}
		return giftDisFlag;
	}
	/**
	 * 获取可促销数量
	 * @param keys
	 * @param values
	 * @return
	 */
	public static Map<String, String> getGoodsAmount(String keys, String values) {
    	return getGoodsAmount(keys.split(","),values.split(","));
    }
	/**
	 * 获取可促销数量
	 * @param tempIds
	 * @param numberArray
	 * @return
	 */
	public static Map<String, String> getGoodsAmount( String[] tempIds, String[] numberArray) {		
		// Ids and numbers are paired by position, and entries beyond the shorter array are
		// dropped. A repeated id keeps its last value. String.split drops trailing empty items, so
		// "1,2," yields two numbers.
		Map<String, String> goodsAmounts = new HashMap<String, String>();
		if (numberArray.length > 0) {
			for (int i = 0; i < tempIds.length; i++) {
				for (int j = 0; j < numberArray.length; j++) {
					if (i == j) {
						goodsAmounts.put(tempIds[i], numberArray[j]);
					}
				}
			}
		}
		return goodsAmounts;
	}
	/**
	 * 获取促销价格缓存值
	 * @param tempIds
	 * @param promotionPrice
	 * @return
	 */
	public static Map<String, String> getGoodsPromotionPrice( String[] tempIds, String[] promotionPrice) {
		// Pairs the arrays by position in the same way as getGoodsAmount.
		Map<String, String> goodsPromotionPrices = new HashMap<String, String>();
		if (promotionPrice.length > 0) {
			for (int i = 0; i < tempIds.length; i++) {
				for (int j = 0; j < promotionPrice.length; j++) {
					if (i == j) {
						goodsPromotionPrices.put(tempIds[i], promotionPrice[j]);
					}
				}
			}
		}
		return goodsPromotionPrices;
	}
	/**
	 * 查询商品详情信息
	 * @param goodsId
	 * @return
	 * @throws SQLException
	 */
	private static GoodsDetailValue getGoodsDetailInfo(String goodsId) throws SQLException {
		GoodsDetailValue goodsDetail = GoodsDetailService.queryGoodsDetailInfo(goodsId);
		return goodsDetail;
	}
	/**
	 * 计算赠送商品中的赠送现金或赠送卡点数
	 * 
	 * @param goodsPromtionSales
	 * @param salseItem
	 * @param promotion
	 */
	private static void setSendMoney(List<GoodsSalesItemPojo> goodsPromtionSales, GoodsSalesItemPojo salseItem,
			PromotionSelectPojo promotion) {
		// A null discount is stored back on the promotion as 0, so the gift cash is 0.
		if (null == promotion.getDiscount()) {
			promotion.setDiscount(0f); //赠送现金是以促销表里的折扣字段记录的
		}
		// The float is widened to double before the multiply, and longValue truncates. For
		// example, 1.1f becomes 1.100000023841858, which times 10000 gives 11000.
		long dealPrice = BigDecimal.valueOf(promotion.getDiscount()).multiply(new BigDecimal("10000")).longValue();
		salseItem.setDealPrice(dealPrice);
		// setting total price
		salseItem.setTotalPrice((salseItem.getDealPrice()*salseItem.getSalesNumber()));
		salseItem.setPromotionShare("1");
		// 设置设置促销参普标识
		salseItem.setInPromotion(true);

		// 设置促销范围
		salseItem.setPromotionScope(promotion.getPromotionScope());

		// 不设置主促销ID
		salseItem.setAutoDisPromId(null);
		// 表明不是赠送商品
		salseItem.setAutoDiscount(false);

		// 将参与的促销活动放入列表中
		putInproList(promotion, salseItem);
		setGoodsItems(goodsPromtionSales, salseItem);
	}


	/**
	 * Static and shared by all callers. A non-null value lets the member-price discount branch
	 * run.
	 */

	/**商品促销：折扣
	 * @param goodsPromtionSales
	 * @param salseItem
	 * @param promotion
	 * @return
	 * @throws SQLException 
	 */
	private static boolean setDistcount(List<GoodsSalesItemPojo> goodsPromtionSales, GoodsSalesItemPojo salseItem, PromotionSelectPojo promotion) throws SQLException {
		Long dNum = promotion.getDNum();//密折参与下降
		// Scaled by 100, so 0.85 becomes 85. The price formulas below divide by 10000 to undo
		// this.
		Float discount = promotion.getDiscount()*100;
		User currentUser = (User)Global.getContext("currentUser");
		if(null != dNum && getDoubleFlag(promotion.getFunctions())) {
			Double increase = promotion.getPointRatio();//密折递增
			Long increaseValue = (long) (increase*100);
			// Each further dNum step lowers the discount by increaseValue. For example, 90 with
			// ratio 0.05 and dNum 3 gives 90 − 2 × 5 = 80.
			discount = discount - (dNum-1) * increaseValue;
			//判断促销商品折扣总和是否小于最低折扣，若小于则设定为最低折扣
			if(null != promotion.getMaxDiscount()) {
				// maxDiscount is a floor here: the stepped discount never drops below it.
				Float maxDis = promotion.getMaxDiscount()*100;
				if(maxDis > discount) {
					discount = maxDis;
				}
			}
		}
		//设置密折成交价
		boolean dealPriceFlag = false;
		
		//促销功能判断为固定价
		if(getDealPriceFlag(promotion.getFunctions())) {
			dealPriceFlag = true;
			// Example: deal price 12345 at discount 85 gives 12345 × 85 / 10000 = 104.9325,
			// truncated to 104, then × 100 = 10400. The result is always a whole multiple of 100.
			long dealPrice =new BigDecimal(salseItem.getDealPrice().longValue()).multiply(new BigDecimal(discount)).divide(new BigDecimal("10000")).longValue();
			//实收到100位
			dealPrice = dealPrice*100;
			//设置成交价
			salseItem.setDealPrice(dealPrice);
			//成交总额
			salseItem.setTotalPrice( salseItem.getDealPrice()*salseItem.getSalesNumber());
		}else{
			long disPrice = 0;
			if(getMemberPriceDisFlag(promotion.getFunctions()) && null != memberId){
				GoodsBase goodsInfo = PromotionUtils.queryMemberPriceByGoodsId(currentUser.getOfficeId(), salseItem.getGoodsId());
				Long memberPrice = salseItem.getMemberPrice();
				// With the default "false", a member price found by the query replaces the item's
				// own member price.
				String discountbymemberprice = Global.getPosConfigEnv("arm-pos.properties", "pos.discount.bymemberprice", "false");
				if(goodsInfo != null && "false".equals(discountbymemberprice)) {
					memberPrice = goodsInfo.getMemberPrice();
				}
				disPrice =new BigDecimal(memberPrice.longValue()).multiply(new BigDecimal(discount)).divide(new BigDecimal("10000")).longValue();
				//实收到100位
				disPrice = disPrice*100;
				// The member discount applies only when it lowers the price. The previous deal
				// price is kept in OriDealPrice.
				if(salseItem.getDealPrice()>disPrice) {
					salseItem.setOriDealPrice(salseItem.getDealPrice());
					salseItem.setMemberPrice(memberPrice);
					salseItem.setDealPrice(disPrice);
					//成交总额
					salseItem.setTotalPrice( salseItem.getDealPrice()*salseItem.getSalesNumber());
				}
			}else{
				// The base is the sales price, not the current deal price. With function "2", the
				// result is applied even if it raises the price.
				disPrice =new BigDecimal(salseItem.getSalesPrice().longValue()).multiply(new BigDecimal(discount)).divide(new BigDecimal("10000")).longValue();
				//实收到100位
				disPrice = disPrice*100;
				//判断是否为原价折扣
				if(getNormalPriceFlag(promotion.getFunctions())) {
					//设置原价参与折扣标识
					salseItem.setNormalPrice(true);
					//设置促销为原价促销标识
					salseItem.setProNormalPriceFlag(true);
					//设置成交价
					salseItem.setDealPrice(disPrice);
					//成交总额
					salseItem.setTotalPrice( salseItem.getDealPrice()*salseItem.getSalesNumber());
					
				}else if(salseItem.getDealPrice()>disPrice) {
					//设置成交价
					salseItem.setDealPrice(disPrice);
					//成交总额
					salseItem.setTotalPrice( salseItem.getDealPrice()*salseItem.getSalesNumber());
				}
			}
		}
		//设置参与促销标识
		salseItem.setPromotionShare("1");
		//设置单品在促销中标识
		salseItem.setInPromotion(true);
		//范围
		salseItem.setPromotionScope(promotion.getPromotionScope());
		//去掉自动折扣促销ID
		if(!dealPriceFlag) {
			// The auto-discount promotion id is kept only on the fixed-price path.
			salseItem.setAutoDisPromId(null);
		}
		
		salseItem.setAutoDiscount(false);
		putInproList(promotion,salseItem);

        //得到最终促销的商品信息
        setGoodsItems(goodsPromtionSales,salseItem);
   
        // True means the fixed-price path was taken.
        return dealPriceFlag;
	
	}
	
	
	
	/**
	 * 获取固定价标识
	 * @param promFunctions
	 * @return
	 */
	private static boolean getDealPriceFlag(String promFunctions) {
		boolean dealPriceFlag = false;
		// Functions is a string of one-character codes matched anywhere in it. A null string never
		// sets a flag.
		if(null != promFunctions && promFunctions.contains("6")) {
			dealPriceFlag = true;
		}
		return dealPriceFlag;
	}

	/**
	 * 获取是否原价标志  (限制原价)
	 */
	private static boolean getNormalPriceFlag(String promFunctions) {
		boolean normalPriceFlag = false;
		if(null != promFunctions && promFunctions.contains("2")) {
			normalPriceFlag = true;
		}
		return normalPriceFlag;
	}
	
	/**
	 * 获取消费件数标志
	 */
	public static boolean getConsumeNumFlag(String promFunctions) {
		boolean consumeNumFlag = false;
		if(null != promFunctions && promFunctions.contains("I")) {
			consumeNumFlag = true;
		}
		return consumeNumFlag;
	}
	
	/**
	 * 获取会员价标志  (限制会员价参与)
	 */
	private static boolean getMemberPriceFlag(String promFunctions) {
		boolean normalPriceFlag = false;
		if(null != promFunctions && promFunctions.contains("F")) {
			normalPriceFlag = true;
		}
		return normalPriceFlag;
	}
	
	/**
	 * 获取会员价标志  (会员价参与折扣)
	 */
	private static boolean getMemberPriceDisFlag(String promFunctions) {
		boolean normalPriceFlag = false;
		if(null != promFunctions && promFunctions.contains("5")) {
			normalPriceFlag = true;
		}
		return normalPriceFlag;
	}

	
	/**
	 * 判断清单中是否有单品属于此促销，并处理其促销标识
	 * @param promtionList
	 * @param selectGoodsList
	 * @param proItem
	 * @param selectPromGoodsRelaList
	 * @return
	 * @throws Exception
	 */
	private static boolean isDealFlag(List<PromotionSelectPojo> promtionList, List<GoodsSalesItemPojo> selectGoodsList,
			PromotionSelectPojo proItem, List<GoodsSalesItemPojo> selectPromGoodsRelaList) throws Exception {
		boolean flag = false;
		int size  = selectGoodsList.size();
		// Runs backwards because remove(i) below would otherwise skip the element after each
		// removal.
		for(int i = size-1; i >= 0; i--) {
			//判断单品是否属于此促销商品或满足促销规则
			if((null != proItem.getGoodsId() && PromotionUtils.isContains(proItem.getGoodsId(),selectGoodsList.get(i).getGoodsId())) || (null != proItem.getRuleId() && judgeRules(memberId, selectGoodsList.get(i),proItem.getRuleId()))) {
				flag = true;
				if(null == proItem.getGoodsInproList()) {
					proItem.setGoodsInproList(new ArrayList<>());
				}
				//判断是否可以与其他促销共用标识
				if(proItem.isRepeatJoinFlag() && (!proItem.isRepeatJoinFlag() || !proItem.isNormalPriceFlag())) {
					//设置此单品在促销中有的标识
					selectGoodsList.get(i).setInProFlag(true);
					if(proItem.isNormalPriceFlag()){
						//设置此单品在原价促销中
						selectGoodsList.get(i).setProNormalPriceFlag(true);
					}
				}else{
					//同时满足的两种情况：
					//1.加入促销为重复参与本次促销为非重复参与本次促销  (则此单品加入非重复参与的促销)
					//2.加入促销为非重复参与本次促销为重复参与本次促销，则此单品加入此再次重新加入的促销
					dealRepeatedPromtion(promtionList, selectGoodsList.get(i));
					setPromGoodsRelation(selectPromGoodsRelaList, selectGoodsList.get(i),proItem.getId());
					// The item leaves the list only when its in-promotion id matches this
					// promotion.
					if(proItem.getId().equals(selectGoodsList.get(i).getInPromotionId())) {
						putInproList(proItem, selectGoodsList.get(i));
						//从清单中去除此单品，安排加入促销
						selectGoodsList.remove(i);
					}
					
				}
			}
		}
		return flag;
	}
	
	/**
	 * @param proItem
	 * @param salseItem
	 * @return
	 */
	private static boolean isFlag(PromotionSelectPojo proItem, GoodsSalesItemPojo salseItem) throws SQLException {
		boolean flag = false;
		//判断当前促销是否为满金额
		if("11".equals(proItem.getPromotionType())){
			//判断此单品是否限制原价
			boolean normalPriceFlag = getNormalPriceFlag(proItem.getFunctions());
			
			//判断此单品是否限制会员价
			boolean memberPriceFlag = getMemberPriceFlag(proItem.getFunctions());
			//判断当前商品金额是否达到促销门槛值
			if(normalPriceFlag) {
				// The normal-price check wins over the member-price check when both flags are set.
				if(salseItem.getSalesPrice()*Long.valueOf(salseItem.getSalesNumber()) >= proItem.getPrice()) {
					flag = true;
				}else {
					return flag;
				}
			}else if(memberPriceFlag) {
				if(salseItem.getMemberPrice()*Long.valueOf(salseItem.getSalesNumber()) >= proItem.getPrice()) {
					flag = true;
				}else {
					return flag;
				}
			}else{
				if(salseItem.getDealPrice()*Long.valueOf(salseItem.getSalesNumber()) >= proItem.getPrice()) {
					flag = true;
				}else {
					return flag;
				}
			}
		}
		//判断当前促销是否为满件数
		if("12".equals(proItem.getPromotionType())){
			//判断促销商品是否为与关系，与关系则为true，或关系为false
			flag = getAndFlag(proItem.getFunctions());
			// A promotion with the "and" relation is never met by one item alone.
			if(flag) {
				return false;
			}
			//判断当前商品件数是否达到促销门槛值
			if(salseItem.getSalesNumber() >= Integer.parseInt(proItem.getNumber()) ) {
				flag = true;
			}else {
				return flag;
			}
		}
		return flag;
	}
	
	/**
	 * 判断此单品是否可以参与此促销，可以则返回true，不可以返回false
	 * @param chooseitem
	 * @param item
	 * @param goodItem
	 * @return
	 */
	private static boolean isRepeatedFlag(PromotionSelectPojo chooseitem, PromotionSelectPojo item,
			GoodsSalesItemPojo goodItem) {
		boolean flag = false;
		//判断此单品是否在促销中
		if(goodItem.isInProFlag()) {
			//如果已选中并且允许与其他重复参与
			if(chooseitem.isRealChecked() && chooseitem.isRepeatJoinFlag()) {
				flag = true;
			}else if(goodItem.isProNormalPriceFlag()) {
				if(item.isRepeatJoinFlag() && !item.isNormalPriceFlag() ) {
					flag = true;
				}else {
					flag = false;
				}
			}else if(item.isRepeatJoinFlag()) {
				flag = true;
			}else {
				flag = false;
			}
		}else {
			flag = true;
		}
		return flag;
	}


	// 当前会员ID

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



    /**
     * Static and shared by every call. It is the member id passed to rule matching in
     * dealPackagePrice.
     */

    /**
     * 计算组合促销，按组合份数拆分商品条目并记录促销关系
     */
    private static void dealPackagePrice(List<GoodsPromotionRelationPojo> goodsPromotionRelationList, List<GoodsSalesItemPojo> goodsSalesList, PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsSalesShowList, GoodsSalesInfoPojo salesInfo) throws SQLException {

        // Without a combination price there is nothing to allocate, and the lists are left
        // untouched.
        Long extraMoney = promotion.getExtraMoney();
        if (null == extraMoney) {
            return;
        }

        // Lines are told apart by sales guide only when both properties are "true".
        boolean salesGuiderFlag = ("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false")) && "true".equals(Global.getPosProperties("pos.shop.container", "false")));
        //满足组合条件的商品
        Map<String, Integer> goodsCount = new HashMap<>();
        List<GoodsSalesItemPojo> goodsList = new ArrayList<>();

        //过滤有效的商品
        for (GoodsSalesItemPojo salesItem : goodsSalesList) {
            if (filterPakcagePromotion(salesItem, promotion.getPromotionType()))
                continue;
            //不满足当前商品参数的过滤
            if (null == promotion.getGoodsId() || !PromotionUtils.isContains(promotion.getGoodsId(), salesItem.getGoodsId())) {
                continue;
            }

            boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem, promotion);
            //不参还是参加
            if (!gpRelaFlag) {
                continue;
            }

            //自动折扣-dealPrice为等级折扣后的所价格
            //处理等级价格
            if(salesItem.isAutoDiscount()) {
                // The level-discounted price is saved in oriDealPrice and totalPrice is rebuilt
                // from it. dealPrice is then replaced for the combination calculation, trying the
                // super-member price first, then the member price, then the plain sales price. It
                // is put back from oriDealPrice at the end of this method.
                salesItem.setOriDealPrice(salesItem.getDealPrice());//保存原折扣后折扣
                salesItem.setTotalPrice(salesItem.getDealPrice() * salesItem.getSalesNumber());
                if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId()) && null != salesItem.getSuperSalesPrice()) {
                    salesItem.setDealPrice(salesItem.getSuperSalesPrice());
                } else if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && null != salesItem.getMemberPrice()) {
                    salesItem.setDealPrice(salesItem.getMemberPrice());
                } else {
                    salesItem.setDealPrice(salesItem.getSalesPrice());
                }
            }

            // Several lines of the same goods add up into one count.
            Integer count = goodsCount.get(salesItem.getGoodsId());
            if (null == count) {
                count = 0;
            }
            count += salesItem.getSalesNumber();
            goodsCount.put(salesItem.getGoodsId(), count);
            goodsList.add(salesItem);
        }


        //存储规则对应的商品 k--ruleId v--商品
        Map<String, List<GoodsSalesItemPojo>> ruleMap = new HashMap<>();
        List<String> distinctBarcode = new ArrayList<>();
        // This stays null when there is no rule id. It is only read in the rule branch, which
        // requires a rule id.
        List<Map.Entry<String, String>> ruleEntrys = null;
        if (null != promotion.getRuleId()) {
            //规则对应的数量
            Map<String, String> ruleNumberMap = getGoodsAmount(promotion.getRuleId(), promotion.getNumber());
            ruleEntrys = new ArrayList<>(ruleNumberMap.entrySet());
            //规则个数从小到大排序
            Collections.sort(ruleEntrys, Comparator.comparing(e -> e.getValue()));

            for (Map.Entry<String, String> entry : ruleEntrys) {
                String id = entry.getKey();
                List<GoodsSalesItemPojo> rGoodsList = new ArrayList<>();
                for (GoodsSalesItemPojo salesItem : goodsSalesList) {

                    if (filterPakcagePromotion(salesItem, promotion.getPromotionType()))
                        continue;
                    // 不满足对应规则参数的过滤
                    boolean needAdd = excutePromotionRule(memberId, salesItem, id, new HashMap<String, GoodsBase>());
                    //满足当前规则
                    if (needAdd) {
                        boolean gpRelaFlag = getGoodsPromotionRelaFlag(salesItem, promotion);//互斥和叠加
                        //不参还是参加
                        if (!gpRelaFlag) {
                            continue;
                        }

                        //自动折扣-dealPrice为等级折扣后的所价格
                        //处理等级价格
                        if(salesItem.isAutoDiscount()) {
                            salesItem.setOriDealPrice(salesItem.getDealPrice());//保存原折扣后折扣
                            salesItem.setTotalPrice(salesItem.getDealPrice() * salesItem.getSalesNumber());
                            if (!StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId()) && null != salesItem.getSuperSalesPrice()) {
                                salesItem.setDealPrice(salesItem.getSuperSalesPrice());
                            } else if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && null != salesItem.getMemberPrice()) {
                                salesItem.setDealPrice(salesItem.getMemberPrice());
                            } else {
                                salesItem.setDealPrice(salesItem.getSalesPrice());
                            }
                        }

                        String barCode = salesItem.getBarCode();
                        if (salesGuiderFlag) {
                            barCode += StringUtils.isNullOrEmpty(salesItem.getGuideId()) ? "" : salesItem.getGuideId();
                        }
                        //相同型号的商品支持导购员
                        if (!distinctBarcode.contains(barCode)) {
                            rGoodsList.add(salesItem);
                            distinctBarcode.add(barCode);
                        }
                    }
                }
                ruleMap.put(id, rGoodsList);
            }
        }

        //不满足当前商品参数的过滤
        if (null != promotion.getGoodsId() && goodsList.isEmpty()) {
            return;
        }

        long dealAllMoney = 0;
        long totalSalesNumber = 0;

        if (null != promotion.getGoodsId() && salesGuiderFlag) {
            int multiple = 0;
            //规则对应的数量  对应多少份数
            Map<String, String> goodsNumberMap = getGoodsAmount(promotion.getGoodsId(), promotion.getNumber());

            for (Map.Entry<String, Integer> entry : goodsCount.entrySet()) {
                String key = entry.getKey();
                Integer value = entry.getValue();
                int tempNum = CommonUtils.stringToInt(goodsNumberMap.get(key));
                if (tempNum == 0 || value == 0) {
                    continue;
                }
                // This is integer division, so floor has no effect. multiple is the smallest
                // number of full sets over all goods. Example: A needs 2 and has 5, B needs 1 and
                // has 3; that gives 2 and 3, so multiple is 2.
                int floor = (int) Math.floor(value / tempNum);
                if (multiple == 0) {
                    multiple = floor;
                } else {
                    multiple = Math.min(multiple, floor);
                }
            }
            // If no goods reaches its required count, or none has one, one set is still applied.
            if (multiple == 0) {
                multiple = 1;
            }

            Map<String, Integer> goodsMultiple = new HashMap<>();
            for (Map.Entry<String, Integer> entry : goodsCount.entrySet()) {
                String key = entry.getKey();
                // This is the quantity each goods must give to the combination: its required count
                // × multiple.
                int tempNum = CommonUtils.stringToInt(goodsNumberMap.get(key)) * multiple;
                goodsMultiple.put(key, tempNum);
            }

            // The first pass consumes quota from this copy so the money totals can be summed.
            // goodsMultiple stays intact for the second pass, which splits the lines.
            Map<String, Integer> copyGoodsMultiple = (Map<String, Integer>) PosUtils.deepClone(goodsMultiple);
            // Lines consume their goods' quota in goodsList order. A line larger than the
            // remaining quota contributes only the remainder.
            for (GoodsSalesItemPojo salseItem : goodsList) {
                Integer salesNumber = copyGoodsMultiple.get(salseItem.getGoodsId());
                if (null == salesNumber || salesNumber == 0)
                    continue;
                // A negative remaining quota aborts the whole calculation after logging the
                // inputs.
                if (salesNumber < 0) {
                    LOG.error("goodsList:{}", JSON.toJSONString(goodsList));
                    LOG.error("goodsSalesList:{}", JSON.toJSONString(goodsSalesList));
                    LOG.error("promotion:{}", JSON.toJSONString(promotion));
                    throw new RuntimeException("参与组合价失败！！");
                }
                if (salesNumber >= salseItem.getSalesNumber()) {
                    dealAllMoney += salseItem.getDealPrice() * salseItem.getSalesNumber();
                    totalSalesNumber += salseItem.getSalesNumber();
                    copyGoodsMultiple.put(salseItem.getGoodsId(), salesNumber - salseItem.getSalesNumber());
                } else {
                    dealAllMoney += salseItem.getDealPrice() * salesNumber;
                    totalSalesNumber += salesNumber;
                    copyGoodsMultiple.put(salseItem.getGoodsId(), 0);
                }
            }

            for (GoodsSalesItemPojo salseItem : goodsList) {
                Integer salesNumber = goodsMultiple.get(salseItem.getGoodsId());
                if (salesNumber < 0) {
                    LOG.error("goodsList:{}", JSON.toJSONString(goodsList));
                    LOG.error("goodsSalesList:{}", JSON.toJSONString(goodsSalesList));
                    LOG.error("promotion:{}", JSON.toJSONString(promotion));
                    throw new RuntimeException("参与组合价失败！！");
                }
                GoodsSalesItemPojo splitItem = null;
                // The line holds more than its quota. The excess moves to a split copy that is
                // added to the show list, and the goods' quota drops to 0. With a quota of 0, the
                // line keeps its quantity and does not join.
                if (salesNumber < salseItem.getSalesNumber()) {
                    if (salesNumber == 0) {
                        salseItem.setSalesNumber(salseItem.getSalesNumber() - salesNumber);
                    } else {
                        splitItem = setSplitItem(salseItem);
                        splitItem.setSalesNumber(salseItem.getSalesNumber() - salesNumber);
                        splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                        salseItem.setSalesNumber(salesNumber);
                    }
                    goodsMultiple.put(salseItem.getGoodsId(), 0);
                } else {
                    salseItem.setSalesNumber(salseItem.getSalesNumber());
                    goodsMultiple.put(salseItem.getGoodsId(), salesNumber - salseItem.getSalesNumber());
                }

                // Only lines that still had quota left join the promotion.
                if (salesNumber > 0) {
                    promotion.setDNum(Long.valueOf(String.valueOf(multiple)));
                    // dNum is the number of sets applied.
                    setGoodsSalesItemPojo(dealAllMoney, totalSalesNumber, extraMoney, multiple, salseItem, promotion);

                    putInproList(promotion, salseItem);
                    setGoodsItems(goodsSalesShowList, salseItem);
                    if (null != goodsPromotionRelationList) {
                        // The relation is recorded only when the caller supplied a list.
                        GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                        goodsPromotion.setIndexId(salseItem.getIndexId());
                        goodsPromotionRelationList.add(goodsPromotion);
                    }
                }
                if (null != splitItem) {
                    goodsSalesShowList.add(splitItem);
                }
            }
        } else if (null != promotion.getRuleId() && salesGuiderFlag) {
            // The set count starts at 100, which caps it at 100 sets. Rules with no lines are
            // skipped, so if every rule is empty dNum stays 100. Example: rule r1 needs 2 and
            // holds 5, rule r2 needs 3 and holds 7; 5/2 = 2 and 7/3 = 2, so dNum is 2.
            int dNum = 100;
            Map<String, Integer> ruleNums = new HashMap<>();
            for (Map.Entry<String, String> entry : ruleEntrys) {
                String ruleId = entry.getKey();
                List<GoodsSalesItemPojo> pojos = ruleMap.get(ruleId);
                if (CommonUtils.isEmptyForList(pojos)) {
                    continue;
                }
                Integer ruleNum = pojos.stream().map(p -> p.getSalesNumber()).reduce(Integer::sum).orElse(0);
                ruleNums.put(ruleId, ruleNum);
                int num = ruleNum / Integer.valueOf(entry.getValue());
                if (num <= dNum&&ruleNum>0)
                    dNum = num;
            }

            //满足组合的份数
            promotion.setDNum(Long.valueOf(String.valueOf(dNum)));
            List<GoodsSalesItemPojo> ruleGoodsList = new ArrayList<>();
            for (Map.Entry<String, String> entry : ruleEntrys) {
                String ruleId = entry.getKey();
                // This is the number of items this rule contributes to dNum sets.
                int maxNum = Integer.parseInt(entry.getValue()) * dNum;
                List<GoodsSalesItemPojo> pojos = ruleMap.get(ruleId);
                if (CommonUtils.isEmptyForList(pojos)) {
                    continue;
                }

                GoodsSalesItemPojo splitItem = null;
                int fulNum = 0;
                // Lines fill the set up to maxNum. The line that crosses the limit is cut: the
                // excess goes to a split copy, and only the part inside the limit is counted and
                // joined.
                for (GoodsSalesItemPojo goodsItem : pojos) {
                    fulNum += goodsItem.getSalesNumber();
                    if (fulNum > maxNum) {
                        int splitNum = fulNum - maxNum;
                        if (goodsItem.getSalesNumber() > splitNum) {
                            splitItem = setSplitItem(goodsItem);
                            splitItem.setSalesNumber(splitNum);
                            splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                        }
                        dealAllMoney += goodsItem.getDealPrice() * (goodsItem.getSalesNumber() - splitNum);
                        goodsItem.setSalesNumber(goodsItem.getSalesNumber() - splitNum);
                        totalSalesNumber += goodsItem.getSalesNumber();
                        ruleGoodsList.add(goodsItem);
                        break;
                    } else {
                        dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                        totalSalesNumber += goodsItem.getSalesNumber();
                        ruleGoodsList.add(goodsItem);
                        if (fulNum == maxNum) {
                            break;
                        }
                        continue;
                    }
                }
                if (null != splitItem) {
                    goodsSalesShowList.add(splitItem);
                }
            }

            // All joined lines must be collected before allocation, because dealAllMoney and
            // totalSalesNumber span every rule.
            for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                setGoodsSalesItemPojo(dealAllMoney, totalSalesNumber, extraMoney, dNum, dealItem, promotion);
            }

            for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                putInproList(promotion, dealItem);
                setGoodsItems(goodsSalesShowList, dealItem);
                if (null != goodsPromotionRelationList) {
                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), dealItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                    // Relations from the rule branches carry the allocated dealPrice, while the
                    // goods branches carry indexId.
                    goodsPromotion.setDealPrice(dealItem.getDealPrice());
                    goodsPromotionRelationList.add(goodsPromotion);
                }
            }


        } else if (null != promotion.getGoodsId()) {

            Map<String, String> goodsNumberMap = getGoodsAmount(promotion.getGoodsId(), promotion.getNumber());
            // 计算满足当前条件的商品 互斥的 参数过滤之后

            int multiple = 0;
            //计算组合促进份数
            for (GoodsSalesItemPojo salseItem : goodsList) {
                // The set count here is taken per line, not from the per-goods totals in
                // goodsCount.
                int tempNum = CommonUtils.stringToInt(goodsNumberMap.get(salseItem.getGoodsId()));
                if (tempNum == 0 || salseItem.getSalesNumber() == 0) {
                    continue;
                }
                int floor = (int) Math.floor(salseItem.getSalesNumber() / tempNum);
                if (multiple == 0) {
                    multiple = floor;
                } else {
                    multiple = multiple < floor ? multiple : floor;
                }
            }
            if (multiple == 0) {
                multiple = 1;
            }

            //满足组合的份数 和促销金额
            for (GoodsSalesItemPojo salseItem : goodsList) {
                int tempNum = CommonUtils.stringToInt(goodsNumberMap.get(salseItem.getGoodsId())) * multiple;
                //满足组合的金额
                dealAllMoney += salseItem.getDealPrice() * tempNum;
                totalSalesNumber += tempNum;
            }

            for (GoodsSalesItemPojo salseItem : goodsList) {
                // A line with no required count gets tempNum 0. Its full quantity moves to a split
                // copy and the line itself is set to 0.
                int tempNum = CommonUtils.stringToInt(goodsNumberMap.get(salseItem.getGoodsId())) * multiple;
                GoodsSalesItemPojo splitItem = null;
                if (salseItem.getSalesNumber() - tempNum > 0) {
                    splitItem = setSplitItem(salseItem);
                    splitItem.setSalesNumber(salseItem.getSalesNumber() - tempNum);
                    splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                }
                promotion.setDNum(Long.valueOf(String.valueOf(multiple)));
                // The line is set to exactly required times multiple, whatever it held before.
                salseItem.setSalesNumber(tempNum);
                setGoodsSalesItemPojo(dealAllMoney, totalSalesNumber, extraMoney, multiple, salseItem, promotion);
                putInproList(promotion, salseItem);
                setGoodsItems(goodsSalesShowList, salseItem);
                if (null != goodsPromotionRelationList) {
                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                    goodsPromotion.setIndexId(salseItem.getIndexId());
                    goodsPromotionRelationList.add(goodsPromotion);
                }
                if (null != splitItem) {
                    goodsSalesShowList.add(splitItem);
                }
            }

        } else if (null != promotion.getRuleId()) {
            String[] ruleIds = promotion.getRuleId().split("\\,");

            for (String id : ruleIds) {
                // Within each rule, the cheapest lines by dealPrice × salesNumber come first, so
                // they fill the set before dearer ones.
                Collections.sort(ruleMap.get(id), (p1, p2) -> Long.valueOf(p1.getDealPrice() * p1.getSalesNumber()).compareTo(Long.valueOf(p2.getDealPrice() * p2.getSalesNumber())));
            }

            // The counts in number line up by position with the ids in ruleId.
            String[] amount = promotion.getNumber().split("\\,");
            if (ruleIds.length == 1) {
                GoodsSalesItemPojo splitItem = null;
                int num = Integer.valueOf(amount[0]);
                goodsList = ruleMap.get(ruleIds[0]);

                //总件数
                int tempNum = 0;
                for (GoodsSalesItemPojo salesItem : goodsList) {
                    tempNum += salesItem.getSalesNumber();
                }

                //满足组合的份数
                int dNum = tempNum / num <= 0 ? 1 : tempNum / num;
                promotion.setDNum(Long.valueOf(String.valueOf(dNum)));
                List<GoodsSalesItemPojo> ruleGoodsList = new ArrayList<>();
                int fulNum = 0;
                for (GoodsSalesItemPojo item : goodsList) {
                    fulNum += item.getSalesNumber();
                    if (fulNum <= dNum * num) {
                        dealAllMoney += item.getDealPrice() * item.getSalesNumber();
                        totalSalesNumber += item.getSalesNumber();
                        ruleGoodsList.add(item);
                    } else {
                        // Only the first line past the limit can be cut. For every later line,
                        // splitNum is at least its own quantity, so those lines stay out. The cut
                        // copy does not take part in the combination.
                        int splitNum = fulNum - dNum * num;
                        if (item.getSalesNumber() > splitNum) {
                            splitItem = setSplitItem(item);
                            splitItem.setSalesNumber(splitNum);
                            splitItem.setInPromotionId(null);//切开的条目不参与组合
                            splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                        } else if (item.getSalesNumber() == splitNum) {
                            splitNum -= item.getSalesNumber();
                            continue;
                        }
                        if (item.getSalesNumber() > splitNum) {
                            dealAllMoney += item.getDealPrice() * (item.getSalesNumber() - splitNum);
                            item.setSalesNumber(item.getSalesNumber() - splitNum);
                            totalSalesNumber += item.getSalesNumber();
                            ruleGoodsList.add(item);
                        }
                    }
                }
                Long checkTotalMoney = 0L;
                // Nothing fits into the set, so the lines are left as they are.
                if (null == ruleGoodsList || ruleGoodsList.isEmpty()) {
                    return;
                }
                for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                    setGoodsSalesItemPojo(dealAllMoney, totalSalesNumber, extraMoney, dNum, dealItem, promotion);
                    checkTotalMoney += dealItem.getTotalPrice();
                }
                // If the allocated totals fall short of extraMoney, the shortfall divided by the
                // first line's quantity is added to that line's unit price. Example: a shortfall
                // of 7 with quantity 3 adds 2 per unit, and the last 1 is not placed.
                if (checkTotalMoney < extraMoney) {
                    long exMoney = extraMoney - checkTotalMoney;
                    Long dealPrice = ruleGoodsList.get(0).getDealPrice() + exMoney / ruleGoodsList.get(0).getSalesNumber();
                    ruleGoodsList.get(0).setDealPrice(dealPrice);
                }

                for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                    putInproList(promotion, dealItem);
                    setGoodsItems(goodsSalesShowList, dealItem);
                    if (null != goodsPromotionRelationList) {
                        GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), dealItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                        goodsPromotion.setDealPrice(dealItem.getDealPrice());
                        goodsPromotionRelationList.add(goodsPromotion);
                    }
                }

                if (null != splitItem) {
                    goodsSalesShowList.add(splitItem);
                }
            } else if (ruleIds.length > 1) {
                List<GoodsSalesItemPojo> ruleGoodsList = new ArrayList<>();
                // Same 100 cap as the guide branch. A rule holding fewer items than one set gives
                // num 0, which drives dNum to 0. A rule with ruleNum 0 is ignored.
                int dNum = 100;
                // Per-rule counts are looked up by id from the positional lists.
                Map<String, String> ruleAmounts = getGoodsAmount(ruleIds, amount);
                Map<String, Integer> ruleNums = new HashMap<>();
                //获取最小满足组合的次数
                for (String id : ruleIds) {
                    int ruleNum = 0;
                    for (GoodsSalesItemPojo goodsItem : ruleMap.get(id)) {
                        ruleNum += goodsItem.getSalesNumber();
                    }
                    ruleNums.put(id, ruleNum);
                    int num = ruleNum / Integer.valueOf(ruleAmounts.get(id));
                    if (num <= dNum&&ruleNum>0)
                        dNum = num;
                }

                //满足组合的份数
                promotion.setDNum(Long.valueOf(String.valueOf(dNum)));
                //计算组合商品
                for (String id : ruleIds) {
                    GoodsSalesItemPojo splitItem = null;
                    int fulNum = 0;
                    // Lines are taken until this rule's share of dNum sets is filled.
                    int maxNum = dNum * Integer.valueOf(ruleAmounts.get(id));
                    for (GoodsSalesItemPojo goodsItem : ruleMap.get(id)) {
                        fulNum += goodsItem.getSalesNumber();
                        if (fulNum == maxNum) {
                            dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                            totalSalesNumber += goodsItem.getSalesNumber();
                            ruleGoodsList.add(goodsItem);
                            break;
                        } else if (fulNum < maxNum) {
                            dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                            totalSalesNumber += goodsItem.getSalesNumber();
                            ruleGoodsList.add(goodsItem);
                            continue;
                        } else {
                            int splitNum = fulNum - maxNum;
                            if (goodsItem.getSalesNumber() > splitNum) {
                                splitItem = setSplitItem(goodsItem);
                                splitItem.setSalesNumber(splitNum);
                                splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                            } else if (goodsItem.getSalesNumber() == splitNum) {
                                splitNum -= goodsItem.getSalesNumber();
                                continue;
                            }
                            dealAllMoney += goodsItem.getDealPrice() * (goodsItem.getSalesNumber() - splitNum);
                            goodsItem.setSalesNumber(goodsItem.getSalesNumber() - splitNum);
                            totalSalesNumber += goodsItem.getSalesNumber();
                            ruleGoodsList.add(goodsItem);
                            break;
                        }
                    }

                    if (null != splitItem) {
                        goodsSalesShowList.add(splitItem);
                    }
                }

                Long checkTotalMoney = 0L;
                for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                    setGoodsSalesItemPojo(dealAllMoney, totalSalesNumber, extraMoney, dNum, dealItem, promotion);
                    checkTotalMoney += dealItem.getTotalPrice();
                }

                //差额补到组合套餐中的第一个条目
                if (checkTotalMoney < extraMoney) {
                    long exMoney = extraMoney - checkTotalMoney;
                    Long dealPrice = ruleGoodsList.get(0).getDealPrice() + exMoney / ruleGoodsList.get(0).getSalesNumber();
                    ruleGoodsList.get(0).setDealPrice(dealPrice);
                }

                for (GoodsSalesItemPojo dealItem : ruleGoodsList) {
                    putInproList(promotion, dealItem);
                    setGoodsItems(goodsSalesShowList, dealItem);
                    if (null != goodsPromotionRelationList) {
                        GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), dealItem.getGoodsId(), "1", null, promotion.isRepeatJoinFlag());
                        goodsPromotion.setDealPrice(dealItem.getDealPrice());
                        goodsPromotionRelationList.add(goodsPromotion);
                    }
                }
            }
        }
        if (null != goodsSalesShowList && goodsSalesShowList.size() > 0) {
            //自动折扣商品恢复原折扣后价格
            for (GoodsSalesItemPojo item : goodsSalesShowList) {
                if (item.autoDiscount) {
                    item.setDealPrice(item.getOriDealPrice());
                }
            }
        }
    }


    /**
     * Spreads extraMoney over one line and marks it as promotion-shared, dropping any auto
     * discount. extraMoney must not be null, since it is unboxed.
     */
    private static void setGoodsSalesItemPojo(long dealAllMoney, long totalSalesNumber, Long extraMoney, long dNum, GoodsSalesItemPojo dealItem, PromotionSelectPojo promotion) {
        // 计算分摊后的成交价和总金额
        // 如果总成交金额为零，则成交价为额外金额乘以实际数量除以总销售数量
        if (dealAllMoney == 0) {
            // With no deal total to weight by, the split follows quantity: extraMoney 1000, dNum
            // 2, totalSalesNumber 4 gives 500. totalSalesNumber must not be zero here. Multiplying
            // before dividing keeps precision, and the integer division drops any remainder.
            dealItem.setDealPrice(extraMoney * dNum / totalSalesNumber);
        } else {
            // 否则，成交价为原成交价乘以额外金额乘以实际数量除以总成交金额
            dealItem.setDealPrice(dealItem.getDealPrice() * extraMoney * dNum / dealAllMoney);
        }
        // 总金额为成交价乘以销售数量
        dealItem.setTotalPrice(dealItem.getDealPrice() * dealItem.getSalesNumber());
        // 设置分摊标志为1
        dealItem.setPromotionShare("1");
        // 设置是否在促销中为true
        dealItem.setInPromotion(true);
        // 设置促销范围
        dealItem.setPromotionScope(promotion.getPromotionScope());
        // 取消自动折扣
        dealItem.setAutoDiscount(false);
        // 清除自动折扣促销ID
        dealItem.setAutoDisPromId(null);
    }

    /**
     * Builds a copy of a sales line with a fresh id and index. Sales number, total price and share
     * fields are not copied, so the caller must set them.
     */
    private static GoodsSalesItemPojo setSplitItem(GoodsSalesItemPojo salseItem) {

        GoodsSalesItemPojo splitItem = new GoodsSalesItemPojo();
        splitItem.setLineId(salseItem.getLineId());
        splitItem.setBarCode(salseItem.getBarCode());
        splitItem.setGoodsCode(salseItem.getGoodsCode());
        splitItem.setGoodsId(salseItem.getGoodsId());
        //更换主键
        String seqId = Global.getMachineId()+ SnowIdUtils.uniqueLong();
        splitItem.setId(seqId);
        splitItem.setGoodsName(salseItem.getGoodsName());// 商品名称
        splitItem.setModalId(salseItem.getModalId());
        splitItem.setUnit(salseItem.getUnit());
        splitItem.setSalesPrice(salseItem.getSalesPrice());
        splitItem.setMemberPrice(salseItem.getMemberPrice());
        splitItem.setMemberPrice1(salseItem.getMemberPrice1());
        splitItem.setMemberPrice2(salseItem.getMemberPrice2());
        splitItem.setMemberPrice3(salseItem.getMemberPrice3());
        splitItem.setMemberPrice4(salseItem.getMemberPrice4());
        splitItem.setMemberPrice5(salseItem.getMemberPrice5());
        splitItem.setSuperSalesPrice(salseItem.getSuperSalesPrice());
        splitItem.setDealPrice(salseItem.getDealPrice());
        splitItem.setPayPrice(salseItem.getPayPrice());// 实际单价
        splitItem.setDiscount(salseItem.getDiscount());
        splitItem.setOriDealPrice(salseItem.getOriDealPrice());
        splitItem.setOriSalesPrice(salseItem.getOriSalesPrice());
        splitItem.setOriSMmberPrice(salseItem.getOriSMmberPrice());
        splitItem.setGuideId(salseItem.getGuideId());
        splitItem.setQuantity(salseItem.getQuantity());
        splitItem.setGuideNo(salseItem.getGuideNo());
        splitItem.setMainWay(salseItem.getMainWay());
        splitItem.setGuideName(salseItem.getGuideName());
        splitItem.setBrandId(salseItem.getBrandId());
        splitItem.setKindId(salseItem.getKindId());
        splitItem.setBrandCode(salseItem.getBrandCode());
        splitItem.setKindCode(salseItem.getKindCode());
        splitItem.setAutoDiscount(salseItem.autoDiscount);
        splitItem.setAutoDisPromId(salseItem.getAutoDisPromId());
        splitItem.setAutoPrmDisProm(salseItem.isAutoPrmDisProm());
        splitItem.setSpFlag(salseItem.isSpFlag());
        boolean normalFlag = salseItem.isNormalPrice();
        splitItem.setNormalPrice(normalFlag);
        // 同时记录原正常价标志
        splitItem.setProNormalPriceFlag(normalFlag);
        splitItem.setInPromotion(salseItem.isInPromotion());
        splitItem.setInPrmPromotion(salseItem.isInPrmPromotion());
        splitItem.setInNormalPromotion(salseItem.isInNormalPromotion());
        splitItem.setInPromotionId(salseItem.getInPromotionId());
        splitItem.setSecurityCodeFlag(salseItem.getSecurityCodeFlag());
        splitItem.setUseSrmFlag(salseItem.getUseSrmFlag());
        // 是否是特价
        splitItem.setSpecialMsPriceFlag(salseItem.isSpecialMsPriceFlag());
        // 特价
        splitItem.setSpecialMsPrice(salseItem.getSpecialMsPrice());
        splitItem.setSpecialMsPrice2(salseItem.getSpecialMsPrice2());
        splitItem.setSpecialMsPrice3(salseItem.getSpecialMsPrice3());
        splitItem.setSpecialMsPrice4(salseItem.getSpecialMsPrice4());
        splitItem.setSpecialMsPrice5(salseItem.getSpecialMsPrice5());
        splitItem.setStyle(salseItem.getStyle());
        splitItem.setIndexId(SnowIdUtils.uniqueLong());
        splitItem.setManualDiscount(salseItem.getManualDiscount());
        splitItem.setDisValue(salseItem.getDisValue());
        // Keeps a link from the split line back to the line it came from.
        splitItem.setOldIndexId(salseItem.getIndexId());
        splitItem.setExField1(salseItem.getExField1());
        splitItem.setAllowDiscount(salseItem.getAllowDiscount());
        splitItem.setPrmDisType(salseItem.getPrmDisType());
        splitItem.setPrmGoodsBarcode(salseItem.getPrmGoodsBarcode());
        splitItem.setPrmGoodsCode(salseItem.getPrmGoodsCode());
        splitItem.setPrmGoodsKindCode(salseItem.getPrmGoodsKindCode());
        splitItem.setPrmGoodsBrandCode(salseItem.getPrmGoodsBrandCode());
        return splitItem;
    }


    /**
     * Static, so one value is passed to checkInRules for every call.
     */

    /**
     * Applies an excess-quantity promotion. It updates matched sale lines in place, adds rows to
     * goodsSalesShowList, and adds relations to goodsPromotionList when that list is non-null. A
     * set goodsId selects the single-goods form; otherwise lines are matched by rule. Returns ""
     * when applied or when no line qualifies, and a JSON error string otherwise.
     */
    private static String dealExcess(List<GoodsPromotionRelationPojo> goodsPromotionList, List<GoodsSalesItemPojo> goodsSalesList,
                                     PromotionSelectPojo promotion, List<GoodsSalesItemPojo> goodsSalesShowList) throws Exception {
        // Single-goods form: only one line is ever priced, with the tier price taken as the total
        // for that quantity.
        if (null != promotion.getGoodsId()) { // 单品超量换价
            GoodsSalesItemPojo salseItem = null;

            /**
             * 获取商品促销关系表信息
             */
            for (GoodsSalesItemPojo item : goodsSalesList) {
                // 过滤套餐促销信息
                if (filterPakcagePromotion(item, promotion.getPromotionType())) {
                    continue;
                }
                // Only the first line that passes both checks is priced. Other lines of the same
                // goods stay as they are.
                if (PromotionUtils.isContains(promotion.getGoodsId(), item.getGoodsId())) {
                    boolean gpRelaFlag = getGoodsPromotionRelaFlag(item, promotion);
                    if (gpRelaFlag) {
                        salseItem = item;
                        break;
                    }
                }
            }
            if (null == salseItem) {
                return "";
            }
            String[] numbers = promotion.getNumber().split("\\,");
            List<Integer> numberList = new ArrayList<Integer>();
            for (String n : numbers) {
                // Integer.valueOf rejects blank or padded entries such as "1, 2" with
                // NumberFormatException, and that exception leaves this method.
                int num = Integer.valueOf(n);
                numberList.add(num);
            }
            // The descending sort makes numberList.get(0) the largest tier, and every later
            // top-tier fallback relies on that. It only reorders numberList; the raw numbers array
            // passed on below keeps its order.
            Collections.sort(numberList, new Comparator<Integer>() {
                public int compare(Integer p1, Integer p2) {
                    return p2.compareTo(p1);
                }
            });
            //获取对应数量后的折换价定义
            String[] promotionPrice = promotion.getDiscountPrice().split("\\,");
            // The lookups below use the tier count as text, such as "3". A count with no entry
            // returns null, and Long.valueOf then throws NumberFormatException.
            Map<String, String> discountPrices = getGoodsPromotionPrice(numbers, promotionPrice);
            int amount = salseItem.getSalesNumber();
            if (numberList.contains(amount)) {
                // disPrice is the tier's price for the whole quantity. The unit price is truncated
                // but the total is kept as disPrice, so dealPrice * amount can fall short of it.
                // Example: 3 for 1000 gives 333 each, with a total of 1000.
                Long disPrice = Long.valueOf(discountPrices.get(String.valueOf(amount)));
                salseItem.setDealPrice(disPrice / amount);
                salseItem.setTotalPrice(disPrice);
                salseItem.setPromotionShare("1");
                salseItem.setInPromotion(true);
                salseItem.setPromotionScope(promotion.getPromotionScope());
                salseItem.setAutoDiscount(false);
                salseItem.setAutoDisPromId(null);
                setGoodsItems(goodsSalesShowList, salseItem);
                if (null != goodsPromotionList) {
                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                    goodsPromotion.setIndexId(salseItem.getIndexId());
                    goodsPromotionList.add(goodsPromotion);
                }
                return "";
            } else {
                /**
                 * 如果商品的销售数量不能与规则中数量对应起来，则与规则中数量最大的数字折扣
                 */
                int number = getExcessNum(numberList, amount);
                Long disPrice = Long.valueOf(discountPrices.get(String.valueOf(number)));
                // The unit price comes from the chosen tier, and the total multiplies that
                // truncated unit price by the real quantity. Example: tier 3 for 1000 with 5
                // bought gives 333 each and a total of 1665.
                salseItem.setDealPrice(disPrice / number);
                salseItem.setTotalPrice(disPrice / number * amount);
                setGoodsItems(goodsSalesShowList, salseItem);
                salseItem.setPromotionShare("1");
                salseItem.setInPromotion(true);
                salseItem.setPromotionScope(promotion.getPromotionScope());
                salseItem.setAutoDiscount(false);
                salseItem.setAutoDisPromId(null);
                if (null != goodsPromotionList) {
                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                    goodsPromotion.setIndexId(salseItem.getIndexId());
                    goodsPromotionList.add(goodsPromotion);
                }
                return "";
            }
        } else {
            /**
             * 多品超量
             * 首先获取对应商品范围（品类、商品（详细商品定义））,规则表ID
             * 在商品中找出符合范围的商品
             */
            List<GoodsSalesItemPojo> salseItemList = new ArrayList<>();
            for (GoodsSalesItemPojo item : goodsSalesList) {
                // 过滤套餐促销信息等
                if (filterPakcagePromotion(item, promotion.getPromotionType())) {
                    continue;
                }
                //对应品类、商品判断
                if (checkInRules(memberId,item, promotion.getRuleId(), new HashMap<>())) {
                    boolean gpRelaFlag = getGoodsPromotionRelaFlag(item, promotion);
                    if (!gpRelaFlag) {
                        continue;
                    }
                    salseItemList.add(item);
                }
            }
            if (null == salseItemList || salseItemList.isEmpty()) {
                return "";
            }
            // 促销规则中所有数量定义
            String[] numbers = promotion.getNumber().split("\\,");
            List<Integer> numberList = new ArrayList<>();
            for (String n : numbers) {
                int num = Integer.valueOf(n);
                numberList.add(num);
            }
            // 降序排列
            Collections.sort(numberList, new Comparator<Integer>() {
                public int compare(Integer p1, Integer p2) {
                    return p2.compareTo(p1);
                }
            });
            //折换类型  0-超量换价，1-超量折扣，2 超量定额，3,单品超量折扣，4 多品超量折扣，5超量换购

            String exessValue = "0";
            // A null or unrecognised unit falls back to "0", the change-price handling. Codes "3"
            // and "4" price units one at a time; the other codes work on group totals.
            if (null != promotion.getUnit() && "discount".equals(promotion.getUnit())) {
                exessValue = "1";
            } else if (null != promotion.getUnit() && "deduction".equals(promotion.getUnit())) {
                exessValue = "2";
            } else if (null != promotion.getUnit() && "singleDeduct".equals(promotion.getUnit())) {
                exessValue = "3";
            } else if (null != promotion.getUnit() && "orderByDeduct".equals(promotion.getUnit())){
                exessValue = "4";
            } else if (null != promotion.getUnit() && "giftSend".equals(promotion.getUnit())){
                exessValue = "5";
            }
            //获取对应数量后的折换价定义
            String[] promotionPrice = promotion.getDiscountPrice().split("\\,");
            Map<String, String> discountPrices = getGoodsPromotionPrice(numbers, promotionPrice);
            if ("3".equals(exessValue)) {
                // 单品超量折扣
                for ( GoodsSalesItemPojo salseItem : salseItemList) {
                    int disNum = salseItem.getSalesNumber();
                    // Runs before any split row for this line is appended to either list.
                    removeSameGoods(goodsSalesShowList,goodsPromotionList,salseItem );

                    // Unit i gets tier i's price only while tier i+1 also exists. At the first
                    // unit where it does not, that unit and all later ones become one row at the
                    // top tier, and the loop stops. With tiers 1,2,3 and 5 units: unit 1 is priced
                    // at tier 1, unit 2 at tier 2, and units 3 to 5 form one row of 3 at tier 3.
                    // With tiers 1,3, every unit goes straight to tier 3.
                    for (int i = 1; i <= disNum; i++) {
                        String iNum = String.valueOf(i);
                        if (numberList.contains(i + 1)) {
                            String discount = discountPrices.get(iNum);
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            GoodsSalesItemPojo splitItem = setSplitItem(salseItem);
                            splitItem.setDealPrice(dealPrice);
                            splitItem.setSalesNumber(1);
                            splitItem.setKindId(salseItem.getKindId());
                            splitItem.setBrandId(salseItem.getBrandId());
                            splitItem.setGuideId(salseItem.getGuideId());
                            splitItem.setGuideNo(salseItem.getGuideNo());
                            splitItem.setGuideName(salseItem.getGuideName());
                            splitItem.setExField2(salseItem.getExField2());
                            splitItem.setExField3(salseItem.getExField3());
                            splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                            splitItem.setPromotionShare("1");
                            splitItem.setInPromotion(true);
                            splitItem.setPromotionScope(promotion.getPromotionScope());
                            splitItem.setAutoDiscount(false);
                            splitItem.setAutoDisPromId(null);
                            splitItem.setIndexId(salseItem.getIndexId());
                            goodsSalesShowList.add(splitItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), splitItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(splitItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        } else  {
                            iNum = String.valueOf(numberList.get(0));
                            String discount = discountPrices.get(iNum);
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            GoodsSalesItemPojo splitItem = setSplitItem(salseItem);
                            splitItem.setDealPrice(dealPrice);
                            splitItem.setKindId(salseItem.getKindId());
                            splitItem.setBrandId(salseItem.getBrandId());
                            splitItem.setGuideId(salseItem.getGuideId());
                            splitItem.setGuideNo(salseItem.getGuideNo());
                            splitItem.setGuideName(salseItem.getGuideName());
                            splitItem.setExField2(salseItem.getExField2());
                            splitItem.setExField3(salseItem.getExField3());
                            splitItem.setSalesNumber(disNum - i + 1);
                            splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                            splitItem.setPromotionShare("1");
                            splitItem.setInPromotion(true);
                            splitItem.setPromotionScope(promotion.getPromotionScope());
                            splitItem.setAutoDiscount(false);
                            splitItem.setAutoDisPromId(null);
                            goodsSalesShowList.add(splitItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), splitItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(splitItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                            break;
                        }
                    }
                }
            } else if ("4".equals(exessValue)) {
                // 多品超量折扣，排序降序
                Collections.sort(salseItemList, new Comparator<GoodsSalesItemPojo>() {
                    public int compare(GoodsSalesItemPojo p1, GoodsSalesItemPojo p2) {
                        return p2.getDealPrice().compareTo(p1.getDealPrice());
                    }
                });
                // Lines are sorted by deal price, highest first, so the dearest lines take the
                // lowest positions. iNum is the running unit count in that order. After a line is
                // added, iNum is the position of that line's last unit, and positions are what get
                // matched against tiers.
                int iNum = 0;
                for ( GoodsSalesItemPojo salseItem : salseItemList) {
                    iNum += salseItem.getSalesNumber();
                    if (numberList.contains(iNum)) {
                        if (salseItem.getSalesNumber() == 1) {
                            String discount = discountPrices.get(String.valueOf(iNum - salseItem.getSalesNumber() + 1));
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setSalesNumber(1);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            salseItem.setAutoDiscount(false);
                            salseItem.setAutoDisPromId(null);
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        } else {
                            // 拆单
                            removeSameGoods(goodsSalesShowList, goodsPromotionList, salseItem );

                            for (int i = 1; i <= salseItem.getSalesNumber(); i++) {
                                // This line's units fill positions iNum-qty+1 to iNum and are
                                // handed out from the top down. With 1 unit before it and a line
                                // of 2 ending at position 3, the first split row takes tier 3 and
                                // the second takes tier 2. Every position in that range needs its
                                // own tier price.
                                String discount = discountPrices.get(String.valueOf(iNum - i + 1));
                                Long dis = Long.valueOf(discount);
                                Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                                GoodsSalesItemPojo splitItem = setSplitItem(salseItem);
                                splitItem.setDealPrice(dealPrice);
                                splitItem.setSalesNumber(1);
                                splitItem.setKindId(salseItem.getKindId());
                                splitItem.setBrandId(salseItem.getBrandId());
                                splitItem.setGuideId(salseItem.getGuideId());
                                splitItem.setGuideNo(salseItem.getGuideNo());
                                splitItem.setGuideName(salseItem.getGuideName());
                                splitItem.setExField2(salseItem.getExField2());
                                splitItem.setExField3(salseItem.getExField3());
                                splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                                splitItem.setPromotionShare("1");
                                splitItem.setInPromotion(true);
                                splitItem.setPromotionScope(promotion.getPromotionScope());
                                splitItem.setAutoDiscount(false);
                                splitItem.setAutoDisPromId(null);
                                splitItem.setStyle(salseItem.getStyle());
                                goodsSalesShowList.add(splitItem);
                                if (null != goodsPromotionList) {
                                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), splitItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                    goodsPromotion.setIndexId(splitItem.getIndexId());
                                    goodsPromotionList.add(goodsPromotion);
                                }
                            }
                        }
                    } else {
                        int numax = numberList.get(0);
                        // This line crosses the top tier: the count before it is below numax and
                        // the count after it is above. Example with tiers 1,2,3 and lines of 1
                        // then 4 units: the second line ends at iNum 5. exnum = 3 - 1 = 2 units
                        // are priced one by one at tiers 2 and 3. leftNum = 5 - 3 = 2 units form
                        // one row at tier 3.
                        if (iNum > numax && (iNum - salseItem.getSalesNumber()) < numax) {
                            // 大于目前范围最大值，需要拆单处理
                            removeSameGoods(goodsSalesShowList,goodsPromotionList,salseItem );

                            int exnum = numax - (iNum - salseItem.getSalesNumber());
                            int leftNum = iNum - numax;
                            for (int j = 1; j <= exnum; j++) {
                                String discount = null;
                                if (salseItemList.size() == 1) {
                                    discount = discountPrices.get(String.valueOf(j));
                                }else{
                                    int index = Math.min(iNum - salseItem.getSalesNumber() + j,numax);
                                    discount = discountPrices.get(String.valueOf(index));
                                }
                                Long dis = Long.valueOf(discount);
                                Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                                GoodsSalesItemPojo splitItem = setSplitItem(salseItem);
                                splitItem.setDealPrice(dealPrice);
                                splitItem.setKindId(salseItem.getKindId());
                                splitItem.setBrandId(salseItem.getBrandId());
                                splitItem.setGuideId(salseItem.getGuideId());
                                splitItem.setGuideNo(salseItem.getGuideNo());
                                splitItem.setGuideName(salseItem.getGuideName());
                                splitItem.setExField2(salseItem.getExField2());
                                splitItem.setExField3(salseItem.getExField3());
                                splitItem.setSalesNumber(1);
                                splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                                splitItem.setPromotionShare("1");
                                splitItem.setAutoDiscount(false);
                                splitItem.setAutoDisPromId(null);
                                splitItem.setInPromotion(true);
                                splitItem.setPromotionScope(promotion.getPromotionScope());
                                splitItem.setStyle(salseItem.getStyle());
                                goodsSalesShowList.add(splitItem);
                                if (null != goodsPromotionList) {
                                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), splitItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                    goodsPromotion.setIndexId(splitItem.getIndexId());
                                    goodsPromotionList.add(goodsPromotion);
                                }
                            }
                            if (leftNum > 0) {
                                String discount = discountPrices.get(String.valueOf(numax));
                                Long dis = Long.valueOf(discount);
                                Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                                GoodsSalesItemPojo splitItem = setSplitItem(salseItem);
                                splitItem.setDealPrice(dealPrice);
                                splitItem.setKindId(salseItem.getKindId());
                                splitItem.setBrandId(salseItem.getBrandId());
                                splitItem.setGuideId(salseItem.getGuideId());
                                splitItem.setGuideNo(salseItem.getGuideNo());
                                splitItem.setGuideName(salseItem.getGuideName());
                                splitItem.setExField2(salseItem.getExField2());
                                splitItem.setExField3(salseItem.getExField3());
                                splitItem.setSalesNumber(leftNum);
                                splitItem.setTotalPrice(splitItem.getDealPrice() * splitItem.getSalesNumber());
                                splitItem.setPromotionShare("1");
                                splitItem.setAutoDiscount(false);
                                splitItem.setAutoDisPromId(null);
                                splitItem.setInPromotion(true);
                                splitItem.setPromotionScope(promotion.getPromotionScope());
                                splitItem.setStyle(salseItem.getStyle());
                                goodsSalesShowList.add(splitItem);
                                if (null != goodsPromotionList) {
                                    GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), splitItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                    goodsPromotion.setIndexId(splitItem.getIndexId());
                                    goodsPromotionList.add(goodsPromotion);
                                }
                            }
                        } else {
                            // 如果商品的销售数量不能与规则中数量对应起来，则与规则中数量最大的数字折扣
                            int nunmax = numberList.get(0);
                            // Reached when the line lies wholly past the top tier, or when the
                            // running count matches no tier without crossing it. In both cases the
                            // whole line takes the top tier and is not split.
                            String discount = discountPrices.get(String.valueOf(nunmax));
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setAutoDiscount(false);
                            salseItem.setAutoDisPromId(null);
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        }
                    }
                }
            } else  {
                // Function code "2" weights the sharing by sales price instead of the current deal
                // price. allMoney below uses the same choice, so the shares are taken of a
                // matching total.
                boolean isRetailPrice = false; // 判断是否需要按零售价金额分摊
                if (!StringUtils.isNullOrEmpty(promotion.getFunctions())) {
                    if (Arrays.asList(promotion.getFunctions().split(",")).contains("2")) {
                        isRetailPrice = true;
                    }
                }
                int amount = 0;
                Long allMoney = 0l;
                for ( GoodsSalesItemPojo salseItem : salseItemList) {
                    amount += salseItem.getSalesNumber();
                    if (isRetailPrice) {
                        allMoney += salseItem.getSalesPrice() * salseItem.getSalesNumber();
                    } else {
                        allMoney += salseItem.getDealPrice() * salseItem.getSalesNumber();
                    }
                }
                // amount counts the units across all matched lines, so the tiers apply to the
                // combined quantity, not to each line.
                if (numberList.contains(amount)) {
                    if ("0".equals(exessValue)) {
                        //获取对应数量后的折换价定义
                        Long disPrice = Long.valueOf(discountPrices.get(String.valueOf(amount)));
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            Long dealPrice = 0L;
                            // If every weight is zero, all lines drop to price 0 rather than
                            // dividing by zero.
                            if (allMoney != 0 ) {
                                if (isRetailPrice) {
                                    // Each line's unit price is its weight's share of the tier
                                    // price. Multiplying before dividing keeps precision. Example:
                                    // lines of 600x1 and 200x2 give allMoney 1000; with a tier
                                    // price of 800 the unit prices are 480 and 160, and the totals
                                    // are 480 + 320 = 800. Truncation can leave the sum slightly
                                    // under disPrice.
                                    dealPrice = disPrice * salseItem.getSalesPrice() /allMoney;
                                } else {
                                    dealPrice = disPrice * salseItem.getDealPrice() / allMoney;
                                }
                            }
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setAutoDiscount(false);
                            salseItem.setAutoDisPromId(null);
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        }
                    } else if ("1".equals(exessValue)) {
                        //获取对应数量后的折换价定义
                        String discount = discountPrices.get(String.valueOf(amount));
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            salseItem.setAutoDiscount(false);
                            // Function code "6" keeps the line's auto-discount promotion id. When
                            // there are no function codes at all, the id is kept too. The path for
                            // a non-matching count clears it regardless.
                            if(!StringUtils.isNullOrEmpty(promotion.getFunctions())){
                                if(!Arrays.asList(promotion.getFunctions().split(",")).contains("6")){
                                    salseItem.setAutoDisPromId(null);
                                }
                            }
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        }
                    } else if ("2".equals(exessValue)) {
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                        }
                        //获取对应数量后的折换价定义
                        String deduction = discountPrices.get(String.valueOf(amount));
                        if (null != deduction && (null != promotion.getDetailGoodsId() || promotion.getRulesId() != null)) {
                            GoodsDetailValue goodsDetail = null;
                            if (!StringUtils.isNullOrEmpty(promotion.getDetailGoodsId())) {
                                goodsDetail = getGoodsDetailInfo(promotion.getDetailGoodsId());
                            }
                            // When both ids are set, the rulesId lookup replaces the detail-goods
                            // lookup.
                            if (!StringUtils.isNullOrEmpty(promotion.getRulesId())) {
                                goodsDetail = getExcessDeductionGoods(promotion.getRulesId());
                            }
                            // Also reached when both ids are non-null but empty, because then
                            // neither lookup runs.
                            if (null == goodsDetail) {
                                return JSON.toJSONString(JsonResultFactory.error("促销参与失败:[" + promotion.getCode() + "]" + promotion.getPromotionName() + "，赠送商品信息未同步到POS"));
                            }
                            // The deduction goes on a new one-unit line, not onto the matched
                            // lines. Those lines are only flagged above.
                            GoodsSalesItemPojo tempItem = setPromotionGoodsValue(goodsDetail.getGoodsId(), goodsDetail);
                            tempItem.setDealPrice(Long.valueOf(deduction));
                            tempItem.setSalesNumber(1);
                            // A negative price marks a deduction line, which is shown under the
                            // promotion's name.
                            if (tempItem.getDealPrice() < 0) {
                                //设置票券名称
                                String ticketName = promotion.getPromotionName();
                                tempItem.setGoodsName(ticketName);
                            }
                            tempItem.setIspromotion("1");
                            tempItem.setPromotionShare("1");
                            tempItem.setAutoDiscount(false);
                            tempItem.setAutoDisPromId(null);
                            goodsSalesShowList.add(tempItem);
                            putInproList(promotion, tempItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), tempItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(tempItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                            // 负价商品立减优惠金额分摊到各商品项
                            if (tempItem.getDealPrice() < 0) {
                                Long shareMoney = tempItem.getDealPrice() * tempItem.getSalesNumber();
                                boolean ret = setGoodsItemPromotionShareMoney(promotion, goodsSalesList, shareMoney, goodsSalesShowList);
                                // By the time this error is returned, the new line and its
                                // relation are already in goodsSalesShowList and
                                // goodsPromotionList, and they stay there.
                                if (!ret) {
                                    return JSON.toJSONString(JsonResultFactory.error("促销【" + promotion.getPromotionName() + "】不再满足参与条件，立减优惠金额过大，请重新选择促销或者商品。"));
                                }
                            }
                        }
                    } else if ("5".equals(exessValue)) {
                        // Code "5" only marks the lines as in the promotion; no price changes
                        // here.
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                        }
                    }
                } else {
                    /**
                     * 如果商品的销售数量不能与规则中数量对应起来，则与规则中数量最大的数字折扣
                     */
                    int number = getExcessNum(numberList, amount);
                    if ("0".equals(exessValue)) {
                        //获取对应数量后的折换价定义
                        Long disPrice = Long.valueOf(discountPrices.get(String.valueOf(number)));
                        // Scales the chosen tier's price to the real quantity before sharing it
                        // out. Example: tier 3 for 900 with 5 bought gives 1500, which is then
                        // split like the exact-match case.
                        Long dealDisPrice = amount * disPrice / number;
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            Long dealPrice = 0L;
                            if (allMoney != 0 ) {
                                if (isRetailPrice) {
                                    dealPrice = dealDisPrice * salseItem.getSalesPrice() / allMoney;
                                } else {
                                    dealPrice = dealDisPrice * salseItem.getDealPrice() / allMoney;
                                }
                            }
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setAutoDiscount(false);
                            salseItem.setAutoDisPromId(null);
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        }
                    } else if ("1".equals(exessValue)) {
                        //获取对应数量后的折换价定义
                        String discount = discountPrices.get(String.valueOf(number));
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            Long dis = Long.valueOf(discount);
                            Long dealPrice = dealExcessDis(promotion.getFunctions(), salseItem, dis);
                            salseItem.setDealPrice(dealPrice);
                            salseItem.setTotalPrice(dealPrice * salseItem.getSalesNumber());
                            salseItem.setPromotionShare("1");
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                            salseItem.setAutoDiscount(false);
                            salseItem.setAutoDisPromId(null);
                            setGoodsItems(goodsSalesShowList, salseItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), salseItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(salseItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                        }
                    } else if ("2".equals(exessValue)) {
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                        }
                        //获取对应数量后的折换价定义
                        String deduction = discountPrices.get(String.valueOf(number));

                        // 获取对应的商品信息
                        if (null != deduction && (null != promotion.getDetailGoodsId() || promotion.getRulesId() != null)) {
                            GoodsDetailValue goodsDetail = null;
                            if (!StringUtils.isNullOrEmpty(promotion.getDetailGoodsId())) {
                                goodsDetail = getGoodsDetailInfo(promotion.getDetailGoodsId());
                            }
                            if (!StringUtils.isNullOrEmpty(promotion.getRulesId())) {
                                goodsDetail = getExcessDeductionGoods(promotion.getRulesId());
                            }
                            // 获取不到商品，应直接返回结果，提示单品数据未同步
                            if (null == goodsDetail) {
                                return  JSON.toJSONString(JsonResultFactory.error("促销参与失败:[" + promotion.getCode() + "]" + promotion.getPromotionName() + "，赠送商品信息未同步到POS"));
                            }
                            GoodsSalesItemPojo tempItem = setPromotionGoodsValue(goodsDetail.getGoodsId(), goodsDetail);
                            // The deduction is the chosen tier's value as is. Unlike the
                            // change-price path, it is not scaled by the quantity bought.
                            tempItem.setDealPrice(Long.valueOf(deduction));
                            tempItem.setSalesNumber(1);
                            if (tempItem.getDealPrice() < 0) {
                                //设置票券名称
                                String ticketName = promotion.getPromotionName();
                                tempItem.setGoodsName(ticketName);
                            }
                            tempItem.setIspromotion("1");
                            tempItem.setPromotionShare("1");
                            tempItem.setAutoDiscount(false);
                            tempItem.setAutoDisPromId(null);
                            goodsSalesShowList.add(tempItem);
                            putInproList(promotion, tempItem);
                            if (null != goodsPromotionList) {
                                GoodsPromotionRelationPojo goodsPromotion = addGoodsProRelation(promotion.getId(), tempItem.getGoodsId(), "1", null,promotion.isRepeatJoinFlag());
                                goodsPromotion.setIndexId(tempItem.getIndexId());
                                goodsPromotionList.add(goodsPromotion);
                            }
                            // 负价商品立减优惠金额分摊到各商品项
                            if (tempItem.getDealPrice() < 0) {
                                Long shareMoney = tempItem.getDealPrice() * tempItem.getSalesNumber();
                                boolean ret = setGoodsItemPromotionShareMoney(promotion, goodsSalesList, shareMoney, goodsSalesShowList);
                                // As in the exact-match path, the deduction line and its relation
                                // remain in the lists when this error is returned.
                                if (!ret) {
                                    return JSON.toJSONString(JsonResultFactory.error("促销【" + promotion.getPromotionName() + "】不再满足参与条件，立减优惠金额过大，请重新选择促销或者商品。"));
                                }
                            }
                        }
                    } else if ("5".equals(exessValue)) {
                        for ( GoodsSalesItemPojo salseItem : salseItemList) {
                            salseItem.setInPromotion(true);
                            salseItem.setPromotionScope(promotion.getPromotionScope());
                        }
                    }
                }
            }
            return "";
        }
    }


    /**
     * Shared static state. The member-price branches in dealExcessDis apply only while this is
     * non-null.
     */

    private static GoodsDetailValue getExcessDeductionGoods(String ruleIds) throws SQLException {


        if (StringUtils.isNullOrEmpty(ruleIds)) {
            return null;
        }

        // Only the first rule id in the comma-separated list is used.
        String[] ruleIdArr = ruleIds.split(",");

        String ruleId = ruleIdArr[0];

        List<GoodsBase> goodsBaseList = getPromotionDetailGoods(ruleId);

        if (CollectionUtils.isEmpty(goodsBaseList)) {
            return null;
        } else {
            // Only the first matching goods item is looked up. Null is returned when there is no
            // rule id or the rule names no goods.
            return getGoodsDetailInfo(goodsBaseList.get(0).getId());
        }
    }

    private static void removeSameGoods(List<GoodsSalesItemPojo> goodsPromtionSales,
                                        List<GoodsPromotionRelationPojo> goodsPromotionList, GoodsSalesItemPojo salseItem) {

        if (null != goodsPromtionSales && !goodsPromtionSales.isEmpty()) {

            Iterator<GoodsSalesItemPojo> it = goodsPromtionSales.iterator();
            while (it.hasNext()) {
                GoodsSalesItemPojo item = it.next();
                boolean guideFlag = true;
                // Guide matching applies only when both properties are "true". Otherwise lines
                // match on goods id alone. A match needs either both guide ids blank or equal
                // guide ids, and a blank guide on the existing line never matches a non-blank one.
                if ("true".equals(Global.getPosProperties("pos.identicalPriceGoods.supportDifferentSalesGuid", "false")) && "true".equals(Global.getPosProperties("pos.shop.container", "false"))) {
                    guideFlag = (StringUtils.isNullOrEmpty(item.getGuideId()) && StringUtils.isNullOrEmpty(salseItem.getGuideId())) || ((!StringUtils.isNullOrEmpty(item.getGuideId())) && item.getGuideId().equals(salseItem.getGuideId()));
                }
                // Lines flagged as promotion ("1") are kept; only ordinary lines for the same
                // goods are removed.
                if (salseItem.getGoodsId().equals(item.getGoodsId()) && !"1".equals(item.getIspromotion()) && guideFlag) {
                    it.remove();
                }
            }
        }

        if (null != goodsPromotionList && !goodsPromotionList.isEmpty()) {

            Iterator<GoodsPromotionRelationPojo> rela = goodsPromotionList.iterator();
            while (rela.hasNext()) {
                GoodsPromotionRelationPojo relaItem = rela.next();
                // A relation is removed only when both its goods id and its promotion id match the
                // sales item.
                if (salseItem.getGoodsId().equals(relaItem.getGoodsId())
                        && relaItem.getPromotionId().equals(salseItem.getInPromotionId())) {
                    rela.remove();
                }
            }
        }
    }

    /**
     *  按超出数量阶梯
     */
    private static int getExcessNum(List<Integer> numberList, int amount) {

        int number = 0;

        // Returns the first threshold that amount strictly exceeds, so the list order decides the
        // tier. For [10, 5, 2], an amount of 7 gives 5, an amount of 5 gives 2, and an amount of 2
        // or an empty list gives 0.
        for (int n : numberList) {

            if (amount > n) {
                number = n;
                break;
            }
        }

        return number;
    }

    /**
     * 超出折扣部分计算
     */
    private static Long dealExcessDis(String functions, GoodsSalesItemPojo salseItem, Long discount) throws SQLException {

        User currentUser = (User) Global.getContext("currentUser");

        Long dealPrice = salseItem.getSalesPrice();

        // Only the first matching flag applies. A deal-price discount takes precedence over both
        // member-price branches, and the member branches run only while the static memberId is
        // set.
        if (getDealPriceFlag(functions)) { //成交价打折

            dealPrice = salseItem.getDealPrice() * discount;

        } else if (getMemberPriceDisFlag(functions) && null != memberId) { //会员价打折

            dealPrice = salseItem.getMemberPrice() * discount;

        } else if (getMemberPriceFlag(functions) && null != memberId) { //此处处理超出商品使用会员价

            // On this branch the member price is looked up for the current user's office and
            // copied back onto the sales item.
            GoodsBase goodsInfo = PromotionUtils.queryMemberPriceByGoodsId(currentUser.getOfficeId(), salseItem.getGoodsId());
            if (null != goodsInfo && null != goodsInfo.getMemberPrice()) {

                dealPrice = goodsInfo.getMemberPrice() * discount;
                salseItem.setMemberPrice(goodsInfo.getMemberPrice());
            }

        } else {

            dealPrice = salseItem.getSalesPrice() * discount;
        }


        // The product is divided by 10000 with integer division, so fractions are dropped. For
        // example, a price of 2000 with a discount of 8500 gives 2000 * 8500 / 10000 = 1700.
        return (dealPrice / 10000);
    }

    public static List<GoodsSalesPromotion> querySalesPromotionList(String memberId, String promotionId, String preSalesId) throws SQLException {

        Connection mySqlConn = null;
        Connection conn = null;
        List<GoodsSalesPromotion> goodsSalesPromotionList = new ArrayList<>();
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            // Local H2 rows are added before MySQL rows. When preSalesId is given, the MySQL query
            // also receives it so that document is excluded.
            List<GoodsSalesPromotion> list1 = DataBaseHelper.queryAll(conn, GoodsSalesPromotion.class, "goodsSalesPromotion.query", new Object[]{memberId, promotionId});
            goodsSalesPromotionList.addAll(list1);
            mySqlConn = DataBaseHelper.getMysqlConn();

            if (StringUtils.isNullOrEmpty(preSalesId)) {
                List<GoodsSalesPromotion> list2 = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "goodsSalesPromotion.queryAll", new Object[]{memberId, promotionId, memberId, promotionId});
                goodsSalesPromotionList.addAll(list2);
            } else {
                List<GoodsSalesPromotion> list2 = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "goodsSalesPromotion.queryAllByNotPreSales", new Object[]{memberId, promotionId, memberId, promotionId, preSalesId});
                goodsSalesPromotionList.addAll(list2);
            }
        } catch (SQLException e) {
            LOG.error("会员参与该促销活动次数查询失败！", e);

            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
                if (null != conn) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } finally {
            try {
                DbUtils.close(conn);
            } catch (Exception e) {
                LOG.error("conn关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (Exception e) {
                LOG.error("mySqlConn关闭数据库连接失败：", e);
            }
        }
        return goodsSalesPromotionList;
    }

    /**
     * 会员参与该商品赠送活动赠品数量查询
     */
    public static List<GoodsSalesPromotion> queryMemberPromotionGiftLimit(String memberId, String promotionId, String goodsId, String preSalesId) throws SQLException {

        Connection mySqlConn = null;
        Connection conn = null;
        List<GoodsSalesPromotion> goodsSalesPromotionList = new ArrayList<>();
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            List<GoodsSalesPromotion> list1 = DataBaseHelper.queryAll(conn, GoodsSalesPromotion.class, "MemberPromotionGiftLimit.query", new Object[]{memberId, promotionId, goodsId});
            goodsSalesPromotionList.addAll(list1);
            mySqlConn = DataBaseHelper.getMysqlConn();
            if (StringUtils.isNullOrEmpty(preSalesId)) {
                List<GoodsSalesPromotion> list2 = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "MemberPromotionGiftLimit.queryAll", new Object[]{memberId, promotionId, goodsId, memberId, promotionId, goodsId});
                goodsSalesPromotionList.addAll(list2);
            } else {
                List<GoodsSalesPromotion> list2 = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "MemberPromotionGiftLimit.queryAllByNotPreSales", new Object[]{memberId, promotionId, goodsId, memberId, promotionId, goodsId, preSalesId});
                goodsSalesPromotionList.addAll(list2);
            }
        } catch (SQLException e) {
            LOG.error("会员参与该促销活动赠品数量查询失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
                if (null != conn) {
                    conn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } finally {
            try {
                DbUtils.close(conn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return goodsSalesPromotionList;
    }

    /**
     * 门店参与该商品赠送活动赠品数量查询
     */
    public static List<GoodsSalesPromotion> queryShopPromotionGiftLimit(String shopId, String promotionId, String goodsIds, String preSalesId) {

        String sql = DataBaseHelper.getSql("shopPromotionGiftLimit.query");
        Object[] objects = new Object[]{promotionId, shopId};
        String allSql = DataBaseHelper.getSql("shopPromotionGiftLimit.queryAll");
        Object[] allObjects = new Object[]{promotionId, shopId, promotionId, shopId};

        return queryPromotionGiftLimitCommon(sql, goodsIds, objects, allSql, allObjects, preSalesId);
    }

    /**
     * 公司参与该商品赠送活动赠品数量查询
     */
    public static List<GoodsSalesPromotion> queryCompanyPromotionGiftLimit(String shopId, String promotionId, String goodsIds, String preSalesId) {

        Shop shop = ShopService.getShopById(shopId);
        // An unknown shop leaves the company id empty rather than null.
        String companyId = "";
        if (null != shop) {
            companyId = shop.getCompanyId();
        }

        String sql = DataBaseHelper.getSql("companyPromotionGiftLimit.query");
        Object[] objects = new Object[]{promotionId, companyId};
        String allSql = DataBaseHelper.getSql("companyPromotionGiftLimit.queryAll");
        Object[] allObjects = new Object[]{promotionId, companyId, promotionId, companyId};

        return queryPromotionGiftLimitCommon(sql, goodsIds, objects, allSql, allObjects, preSalesId);
    }

    public static List<GoodsSalesPromotion> queryPromotionGiftLimitCommon(String sql, String goodsIds, Object[] objects,
                                                                          String allSql, Object[] allObjects, String preSalesId) {
        Connection mySqlConn = null;
        Connection conn = null;
        List<GoodsSalesPromotion> goodsSalesPromotionList = new ArrayList<>();

        // Turns a comma-separated id string into a quoted IN list: "A,B" becomes ('A','B'). Single
        // quotes inside ids are doubled first. With no ids the placeholder becomes ('') so the
        // statement stays well formed.
        StringJoiner goodsIdJoin = new StringJoiner(",", "('", "')");
        if (!StringUtils.isNullOrEmpty(goodsIds)) {
            goodsIdJoin.add(goodsIds.replace("'", "''").replace(",", "','"));
        }
        sql = sql.replace("{0}", goodsIdJoin.toString());
        allSql = allSql.replace("{0}", goodsIdJoin.toString());
        allSql = allSql.replace("{1}", goodsIdJoin.toString());
        if (StringUtils.isNullOrEmpty(preSalesId)) {
            // {2} is a condition slot. It is either an always-true filter or one that excludes the
            // given sales document.
            allSql = allSql.replace("{2}", " 1=1 ");
        } else {
            allSql = allSql.replace("{2}", " gs.id != '" + preSalesId.replace("'", "''") + "'");
        }

        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            List<GoodsSalesPromotion> list1 = DataBaseHelper.queryAll(conn, GoodsSalesPromotion.class, sql, objects);
            goodsSalesPromotionList.addAll(list1);
            mySqlConn = DataBaseHelper.getMysqlConn();
            List<GoodsSalesPromotion> list2 = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, allSql, allObjects);
            goodsSalesPromotionList.addAll(list2);
        } catch (SQLException e) {
            LOG.error("门店参与该促销活动赠品数量查询失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(mySqlConn);
            DataBaseHelper.closeWithoutException(conn);
        }
        // Rows with the same salesId followed by goodsId collapse into one. TreeSet keeps the
        // first one added, so a local H2 row wins over a MySQL row with the same key, and the
        // result comes back sorted by that key. Both ids must be non-null.
        if (goodsSalesPromotionList.size() > 1) {
            // 按销售单ID与商品ID去重
            goodsSalesPromotionList = new ArrayList<>(goodsSalesPromotionList.stream().collect(
                    Collectors.toCollection(() -> new TreeSet<>(
                            Comparator.comparing(item -> item.getSalesId().concat(item.getGoodsId())
                            )))));
        }
        return goodsSalesPromotionList;
    }

    /**
     * 获取优惠明细商品(规则商品)
     */
    public static List<GoodsBase> getPromotionDetailGoods(String ruleId) {

        List<GoodsBase> goodsBaseList = new ArrayList<GoodsBase>();

        String goodsCodeKey = "goodsCode.in(";
        String goodsBarCodeKey = "goodsBarCode.in(";
        String prmGoodsCodeKey = "prmGoodsCode.in(";
        String prmGoodsBarcodeKey = "prmGoodsBarcode.in(";

        String goodsCodeStr = null;
        String goodsBarCodeStr = null;
        String prmGoodsCodeStr = null;
        String prmGoodsBarcodeStr = null;

        String tempContext = null;
        String ruleContext = null;
        int startPos = 0;
        int endPos = 0;
        Connection H2dBconn = null;
        try {

            ruleContext = GoodsPromotionBaseService.getExprContext(ruleId);

            // Only the first occurrence of each key is read, and its value runs up to the first
            // ")" after the key. Each of the four keys is parsed independently.
            startPos = ruleContext.indexOf(goodsCodeKey);
            if (startPos >= 0) {
                tempContext = ruleContext.substring(startPos + goodsCodeKey.length());
                endPos = tempContext.indexOf(")");
                goodsCodeStr = tempContext.substring(0, endPos);
            }

            startPos = ruleContext.indexOf(goodsBarCodeKey);
            if (startPos >= 0) {

                tempContext = ruleContext.substring(startPos + goodsBarCodeKey.length());
                endPos = tempContext.indexOf(")");
                goodsBarCodeStr = tempContext.substring(0, endPos);
            }

            startPos = ruleContext.indexOf(prmGoodsCodeKey);
            if (startPos >= 0) {

                tempContext = ruleContext.substring(startPos + prmGoodsCodeKey.length());
                endPos = tempContext.indexOf(")");
                prmGoodsCodeStr = tempContext.substring(0, endPos);
            }

            startPos = ruleContext.indexOf(prmGoodsBarcodeKey);
            if (startPos >= 0) {
                tempContext = ruleContext.substring(startPos + prmGoodsBarcodeKey.length());
                endPos = tempContext.indexOf(")");
                prmGoodsBarcodeStr = tempContext.substring(0, endPos);
            }

            if (!StringUtils.isNullOrEmpty(goodsCodeStr) || !StringUtils.isNullOrEmpty(goodsBarCodeStr)
                    || !StringUtils.isNullOrEmpty(prmGoodsCodeStr) || !StringUtils.isNullOrEmpty(prmGoodsBarcodeStr)) {

                User currentUser = (User) Global.getContext("currentUser");

                String sql = "select a.*,b.quantity as quantity,gd.manage_mode as manageMode,t.code as brandCode, k.code as kindCode from goods_base a LEFT JOIN goods_detail gd on a.id = gd.goods_id left join goods_kind k on k.id = a.kind_id left join goods_brand t on t.id = a.brand_id LEFT JOIN goods_inv_ctrl b on a.id = b.goods_id and b.office_id = '" + currentUser.getOfficeId() + "' where ";

                if (null != goodsCodeStr) {

                    goodsCodeStr = toSqlInValues(goodsCodeStr);
                    sql = sql + " a.code in ('" + goodsCodeStr + "') and  a.del_flag = '0'";
                }

                if (null != goodsBarCodeStr) {

                    goodsBarCodeStr = toSqlInValues(goodsBarCodeStr);
                    sql = sql + " a.bar_code in ('" + goodsBarCodeStr + "') and  a.del_flag = '0'";
                }

                if (null != prmGoodsCodeStr) {

                    prmGoodsCodeStr = toSqlInValues(prmGoodsCodeStr);
                    sql = sql + " a.prm_goods_code in ('" + prmGoodsCodeStr + "') and  a.del_flag = '0'";
                }

                if (null != prmGoodsBarcodeStr) {

                    prmGoodsBarcodeStr = toSqlInValues(prmGoodsBarcodeStr);
                    sql = sql + " a.prm_goods_barcode in ('" + prmGoodsBarcodeStr + "') and  a.del_flag = '0'";
                }

                H2dBconn = DataBaseHelper.getLocalH2DBConn();

                goodsBaseList = DataBaseHelper.queryAllbySql(H2dBconn, GoodsBase.class, sql, null);
                if (null != goodsBaseList && !goodsBaseList.isEmpty()) {
                    // Statuses are fetched once for all distinct non-null barcodes, not once per
                    // goods item.
                    List<String> barCodeList = goodsBaseList.stream().map(GoodsBase::getBarCode).filter(Objects::nonNull).distinct().collect(Collectors.toList());
                    List<GoodsBase> goodsBases = queryGoodsBaseStatusByBarcode(barCodeList);
                    String limitStatus = Global.getPosProperties("pos.goods.limitstatus", "");
                    // Drops goods whose status occurs as a substring of the pos.goods.limitstatus
                    // property. The i-- keeps the index on the element that shifted into the
                    // removed slot.
                    for (int i = 0; i < goodsBaseList.size(); i++) {
                        String barCode = goodsBaseList.get(i).getBarCode();
                        GoodsBase goodsBase = goodsBases.stream().filter(item -> barCode.equals(item.getBarCode())).findFirst().orElse(null);
                        if (limitStatus != null && null != goodsBase && limitStatus.contains(goodsBase.getStatus())) {
                            goodsBaseList.remove(i);
                            i--;
                        }
                    }
                }

            }

        } catch (Exception e) {
            LOG.error("查询失败：", e);
        } finally {
            try {
                DbUtils.close(H2dBconn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }

        return goodsBaseList;
    }

    /**
     * 将规则中的编码列表转换为SQL in 条件的值（去除首尾引号，转义单引号）
     */
    private static String toSqlInValues(String codes) {
        String values = codes.trim();
        // Removes the first and last characters, which are taken to be the surrounding quotes, so
        // the input needs at least two characters. For example, "A01,B02" becomes A01','B02, ready
        // to sit inside ('...').
        values = values.substring(1, values.length() - 1);
        values = values.replace("'", "''");
        return values.replace(",", "','");
    }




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


    /**
     * Checks the chosen promotion against member, shop and company limits in that order. Returns
     * null when nothing is exceeded. Otherwise it returns every exceeded line, joined by "\n",
     * with the first line having no leading newline. totalNum accumulates each row's remaining
     * quantity across all three levels.
     */
    public static String validatePromotionGiftLimt(String limitErrorType,List<GoodsSalesItemPojo> selectGoodsList,List<PromotionSelectPojo> promtionList,GoodsSalesInfoPojo salesInfo,PromotionSelectPojo chooseitem,AtomicInteger totalNum) throws Exception {
        //对选择的赠品优惠 进行赠品限购验证: 会员 / 门店 / 公司
        String limitErrorMsg=null;
        // Nothing is checked unless containsCharFlag accepts "A" among the comma-separated
        // functions, in which case null is returned.
        if(containsCharFlag(chooseitem.getFunctions(),",","A")){
            String limitGoods =null;
            Map<String,String> prmGoodsCodeMap = new HashMap<>();
            if("10".equals(chooseitem.getPromotionType()) || "25".equals(chooseitem.getPromotionType())){
                //优惠单品优惠 或多品优惠
                List<GoodsSalesItemPojo> checkGoodsList = new ArrayList<>();
                for(GoodsSalesItemPojo checkLimitItem : selectGoodsList){
                    if(PromotionUtils.isContains(chooseitem.getGoodsId(),checkLimitItem.getGoodsId())){
                        checkGoodsList.add(checkLimitItem);
                    }
                }
                if(!checkGoodsList.isEmpty()){
                    limitGoods = getCheckLimitGoodsIds(checkGoodsList);
                }
                //多品价
                if("25".equals(chooseitem.getPromotionType())){
                    // Maps prmGoodsCode to goodsId. When two selected items share a code, the
                    // later item's goodsId wins.
                    prmGoodsCodeMap = checkGoodsList.stream().collect(Collectors.toMap(GoodsSalesItemPojo::getPrmGoodsCode, GoodsSalesItemPojo::getGoodsId,(oldValue, newValue) -> newValue));
                }
            }else if("11".equals(chooseitem.getPromotionType()) || "12".equals(chooseitem.getPromotionType())){
                //统一特价 或者 组合特价
                if(!StringUtils.isNullOrEmpty(chooseitem.getDetailGoodsId())){
                    limitGoods = chooseitem.getDetailGoodsId();
                }
            }
            // If no selected goods matched, or no detail goods are set, limitGoods stays null and
            // all three checks are skipped.
            if(!StringUtils.isNullOrEmpty(limitGoods)){
                //会员限购
                if(!StringUtils.isNullOrEmpty(salesInfo.getMemberId())){
                    List<GoodsPromotionGift> memberLimitList = null;
                    //多品优惠
                    if("25".equals(chooseitem.getPromotionType())){
                        // Type "25" limits are looked up by prmGoodsCode rather than goods id. The
                        // loop below rewrites each row's goods id so that the selected item and
                        // the sold records can be matched.
                        memberLimitList = getMemberGiftLimit(chooseitem.getId(),String.join(",",prmGoodsCodeMap.keySet()));
                        //这里把key替换成实际的goodsId...为了计算限购数量
                        for(GoodsPromotionGift giftLimit : memberLimitList){
                            String goodsId = prmGoodsCodeMap.get(giftLimit.getGoodsId());
                            // A code with no entry in prmGoodsCodeMap keeps its original goods id.
                            if(!StringUtils.isNullOrEmpty(goodsId)){
                                giftLimit.setGoodsId(goodsId);
                            }
                        }
                    }
                    else{
                        memberLimitList = getMemberGiftLimit(chooseitem.getId(),limitGoods);
                    }
                    // An empty or null member limit list adds no messages and nothing to totalNum.
                    if(null!=memberLimitList && !memberLimitList.isEmpty()){
                        for(GoodsPromotionGift limit : memberLimitList){
                            String barCode = null;
                            String goodsName = null;
                            int leftNum =0;
                            //选择的数量
                            int salesNum = 1;
                            if("effect".equals(limit.getStatus())){
                                Long balanceNum = (long)0;
                                //根据会员id,优惠id,商品id查询已经销售出去的数量
                                List<GoodsSalesPromotion> list=queryMemberPromotionGiftLimit(salesInfo.getMemberId(),chooseitem.getId(),limit.getGoodsId(),salesInfo.getPreSalesId());
                                if(null!=list && !list.isEmpty()){
                                    Map<String,GoodsSalesPromotion> mapNum=new HashMap<>();
                                    for(GoodsSalesPromotion item : list){
                                        //每个赠品的都加起来
                                        mapNum.put(item.getSalesId(),item);
                                    }
                                    // Only one record per sales id survives in mapNum, because a
                                    // later put with the same key replaces the earlier one. For
                                    // example, rows (S1,2), (S1,3) and (S2,1) count as 3 + 1 = 4,
                                    // not 6.
                                    for(String salesId : mapNum.keySet()){
                                        balanceNum = balanceNum +mapNum.get(salesId).getSalesNumber();
                                    }
                                }
                                // The remaining member quota is the gift maximum minus the sold
                                // quantity, floored at zero. For example, a maximum of 5 with 7
                                // already sold gives 0, not -2.
                                leftNum = limit.getGiftMaxnum().intValue() - balanceNum.intValue();
                                if(leftNum<0){
                                    leftNum = 0;
                                }
                            }
                            //根据商品id查找选择的数量
                            if("10".equals(chooseitem.getPromotionType()) || "25".equals(chooseitem.getPromotionType())){
                                //优惠单品优惠,多品优惠 选择的数量 循环
                                GoodsSalesItemPojo goodsSalesItem = getLimitGoodsItem(limit.getGoodsId(),selectGoodsList);
                                salesNum = goodsSalesItem.getSalesNumber();
                                //限制的多品优惠,要取实际选择的商品名称,条码进行提示信息构建
                                barCode =  goodsSalesItem.getBarCode();
                                goodsName = goodsSalesItem.getGoodsName();
                            }else{
                                //优惠 统一价 或组合优惠
                                String[] tempIds = chooseitem.getDetailGoodsId().split("\\,");
                                String[] amount = chooseitem.getDetailNumber().split("\\,");
                                Map<String,String> goodsAmounts = getGoodsAmount(tempIds,amount);
                                if(!StringUtils.isNullOrEmpty(goodsAmounts.get(limit.getGoodsId()))){
                                    salesNum = Integer.valueOf(goodsAmounts.get(limit.getGoodsId()));
                                    if(null != chooseitem.getDNum()){
                                        // The detail amount is scaled by getDNum and truncated by
                                        // the int cast. For example, 2 × 1.5 gives 3, and 2 × 0.4
                                        // gives 0.
                                        salesNum = (int)(salesNum*chooseitem.getDNum());
                                    }
                                    GoodsBase goodsBase = GoodsTicketService.queryGoodsInfoById(limit.getGoodsId());
                                    if(null != goodsBase){
                                        barCode = goodsBase.getBarCode();
                                        goodsName = goodsBase.getName();
                                    }
                                }
                            }
                            //选择的数量已经超出剩余的数量
                            if((leftNum-salesNum)<0){
                                    //判断是否是第一次
                                    if(StringUtils.isNullOrEmpty(limitErrorMsg)){
                                        if("10".equals(chooseitem.getPromotionType()) || "25".equals(chooseitem.getPromotionType())){
                                            limitErrorMsg = "优惠价商品(" +goodsName +")["+barCode + "]超出会员可购买数量 :当前剩余可购买"+leftNum+",此次购买:"+salesNum+",可购买总数:"+limit.getGiftMaxnum();
                                        }else{
                                            limitErrorMsg = "赠品(" +goodsName +")["+barCode + "]超出会员可赠送数量 :当前剩余可赠送 :"+leftNum+",此次赠送:"+salesNum+",可赠送总数:"+limit.getGiftMaxnum();
                                        }

                                    }else{
                                        if("10".equals(chooseitem.getPromotionType()) || "25".equals(chooseitem.getPromotionType())){
                                            limitErrorMsg = limitErrorMsg +"\n优惠价商品(" +goodsName +")["+barCode + "]超出会员可购买数量 :当前剩余可购买 :"+leftNum+",此次购买:"+salesNum+"可购买总数:"+limit.getGiftMaxnum();
                                        }else{
                                            limitErrorMsg = limitErrorMsg +"\n赠品(" +goodsName +")["+barCode + "]超出会员可赠送数量 :当前剩余可赠送 :"+leftNum+",此次赠送:"+salesNum+"可赠送总数:"+limit.getGiftMaxnum();
                                        }

                                    }
                            }
                            // Adds this row's remaining quantity to the caller's shared counter.
                            totalNum.set(totalNum.addAndGet(leftNum));
                        }
                    }
                }
                //门店限购
                List<GoodsPromotionGift> limitList = getShopLimit(salesInfo.getSalesdepartId(),chooseitem.getId(),limitGoods);
                boolean effectFlag=true;
                if(null!=limitList && !limitList.isEmpty()) {
                    //有有效的限购商品时,才查询已经销售出去的数量
                    long effectCount = limitList.stream().map(GoodsPromotionGift::getStatus).filter(given -> "effect".equals(given)).count();
                    List<GoodsSalesPromotion> goodsSalesPromotions = new ArrayList<>();
                    // The sold-records query runs only if at least one row is effective. Otherwise
                    // the list stays empty and every row keeps leftNum 0.
                    if(effectCount > 0) {
                        goodsSalesPromotions = queryShopPromotionGiftLimit(salesInfo.getSalesdepartId(), chooseitem.getId(), limitGoods, salesInfo.getPreSalesId());

                    }
                    for (GoodsPromotionGift limit : limitList) {
                        String barCode = null;
                        String goodsName = null;
                        int leftNum = 0;
                        //选择的数量
                        int salesNum = 1;
                        // A row whose status is not "effect" keeps leftNum at 0. Any selected
                        // quantity of 1 or more is therefore reported as over the limit for that
                        // row.
                        if ("effect".equals(limit.getStatus())) {
                            //获取某个限购赠品 - 的已经销售出去的数量
                            int giftMaxnumBalance = goodsSalesPromotions.stream()
                                    .filter(item -> item.getGoodsId().equals(limit.getGoodsId()))
                                    .map(GoodsSalesPromotion::getSalesNumber)
                                    .reduce(Long::sum)
                                    .orElse(0L)
                                    .intValue();

                            //计算余额时，用总数-现有累加的数
                            leftNum = limit.getGiftMaxnum().intValue() - giftMaxnumBalance;

                            if (leftNum <= 0) {
                                leftNum = 0;
                            } else {
                                // effectFlag turns false as soon as any effective shop row still
                                // has quota left. A row that is exactly used up counts as
                                // exhausted, because of the <= test.
                                effectFlag = false;
                            }
                        }
                        // Only type "10" takes the quantity from the selected item in the shop and
                        // company checks. Type "25" falls through to the detail-goods path here,
                        // unlike in the member check.
                        if ("10".equals(chooseitem.getPromotionType())) {
                            //优惠单品优惠 选择的数量 循环
                            GoodsSalesItemPojo goodsSalesItem = getLimitGoodsItem(limit.getGoodsId(), selectGoodsList);
                            salesNum = goodsSalesItem.getSalesNumber();
                            //取实际选择的商品名称,条码进行提示信息构建
                            barCode = goodsSalesItem.getBarCode();
                            goodsName = goodsSalesItem.getGoodsName();
                        } else {
                            //优惠 统一价 或组合优惠
                            String[] tempIds = chooseitem.getDetailGoodsId().split("\\,");
                            String[] amount = chooseitem.getDetailNumber().split("\\,");
                            Map<String, String> goodsAmounts = getGoodsAmount(tempIds, amount);
                            if (!StringUtils.isNullOrEmpty(goodsAmounts.get(limit.getGoodsId()))) {
                                salesNum = Integer.valueOf(goodsAmounts.get(limit.getGoodsId()));
                                if (null != chooseitem.getDNum()) {
                                    salesNum = (int) (salesNum * chooseitem.getDNum());
                                }
                                GoodsBase goodsBase = GoodsTicketService.queryGoodsInfoById(limit.getGoodsId());
                                if (null != goodsBase) {
                                    barCode = goodsBase.getBarCode();
                                    goodsName = goodsBase.getName();
                                }
                            }
                        }
                        if ((leftNum - salesNum) < 0) {
                            // The first message starts the text. Later ones are appended after a
                            // newline, so the messages from all three levels end up in one string.
                            if (StringUtils.isNullOrEmpty(limitErrorMsg)) {
                                if ("10".equals(chooseitem.getPromotionType())) {
                                    limitErrorMsg = "优惠价商品(" + goodsName + ")[" + barCode + "]超出门店可购买数量 :当前剩余可购买" + leftNum + ",此次购买:" + salesNum + ",可购买总数:" + limit.getGiftMaxnum();
                                } else {
                                    limitErrorMsg = "赠品(" + goodsName + ")[" + barCode + "]超出门店可赠送数量 :当前剩余可赠送 :" + leftNum + ",此次赠送:" + salesNum + ",可赠送总数:" + limit.getGiftMaxnum();
                                }

                            } else {
                                if ("10".equals(chooseitem.getPromotionType())) {
                                    limitErrorMsg = limitErrorMsg + "\n优惠价商品(" + goodsName + ")[" + barCode + "]超出门店可购买数量 :当前剩余可购买 :" + leftNum + ",此次购买:" + salesNum + "可购买总数:" + limit.getGiftMaxnum();
                                } else {
                                    limitErrorMsg = limitErrorMsg + "\n赠品(" + goodsName + ")[" + barCode + "]超出门店可赠送数量 :当前剩余可赠送 :" + leftNum + ",此次赠送:" + salesNum + "可赠送总数:" + limit.getGiftMaxnum();
                                }

                            }

                        }
                        totalNum.set(totalNum.addAndGet(leftNum));
                    }
                }
                if(!effectFlag){
                    //门店有仍有剩余数量的有效限购商品
                    limitErrorType="1";
                }

                //公司限购
                List<GoodsPromotionGift> companylimitList = getCompanyLimit(chooseitem.getId(),limitGoods);
                if(null!=companylimitList && !companylimitList.isEmpty()){
                    //有有效的限购商品时,才查询已经销售出去的数量
                    long effectCount=companylimitList.stream().map(GoodsPromotionGift::getStatus).filter(given -> "effect".equals(given)).count();
                    List<GoodsSalesPromotion> goodsSalesPromotions = new ArrayList<>();
                    if(effectCount > 0){

                        // The company sold quantity is queried with the sales department id, while
                        // the company limit rows themselves are fetched without one.
                        goodsSalesPromotions = queryCompanyPromotionGiftLimit(salesInfo.getSalesdepartId(),chooseitem.getId(),limitGoods,salesInfo.getPreSalesId());
                    }
                    for(GoodsPromotionGift limit : companylimitList){
                        String barCode = null;
                        String goodsName = null;
                        int leftNum =0;
                        //选择的数量
                        int salesNum = 1;
                        if("effect".equals(limit.getStatus())){
                            //获取某个限购赠品 - 的已经销售的数量（已经销售出去的数量）
                            int giftMaxnumBalance = goodsSalesPromotions.stream()
                                                .filter(item->item.getGoodsId().equals(limit.getGoodsId()))
                                                .map(GoodsSalesPromotion::getSalesNumber)
                                                .reduce(Long::sum)
                                                .orElse(0L)
                                                .intValue();
                            //计算余额时，用总数-现有累加的数
                            leftNum = limit.getGiftMaxnum().intValue() - giftMaxnumBalance;
                            if(leftNum<0){
                                leftNum = 0;
                            }
                        }
                        if("10".equals(chooseitem.getPromotionType())){
                            //优惠单品优惠 选择的数量 循环
                            GoodsSalesItemPojo goodsSalesItem = getLimitGoodsItem(limit.getGoodsId(),selectGoodsList);
                            salesNum = goodsSalesItem.getSalesNumber();
                            //取实际选择的商品名称,条码进行提示信息构建
                            barCode =  goodsSalesItem.getBarCode();
                            goodsName = goodsSalesItem.getGoodsName();
                        }else{
                            //优惠 统一价 或组合优惠
                            String[] tempIds = chooseitem.getDetailGoodsId().split("\\,");
                            String[] amount = chooseitem.getDetailNumber().split("\\,");
                            Map<String,String> goodsAmounts = getGoodsAmount(tempIds,amount);
                            if(!StringUtils.isNullOrEmpty(goodsAmounts.get(limit.getGoodsId()))){
                                salesNum = Integer.valueOf(goodsAmounts.get(limit.getGoodsId()));
                                if(null != chooseitem.getDNum()){
                                    salesNum = (int)(salesNum*chooseitem.getDNum());
                                }
                                GoodsBase goodsBase = GoodsTicketService.queryGoodsInfoById(limit.getGoodsId());
                                if(null != goodsBase){
                                    barCode = goodsBase.getBarCode();
                                    goodsName = goodsBase.getName();
                                }
                            }
                        }

                        //选择的数量已经超出剩余的数量
                        if((leftNum-salesNum)<0){
                                //判断是否是第一次
                                if(StringUtils.isNullOrEmpty(limitErrorMsg)){
                                    if("10".equals(chooseitem.getPromotionType())){
                                        limitErrorMsg = "优惠价商品(" +goodsName +")["+barCode + "]超出公司可购买数量 :当前剩余可购买"+leftNum+",此次购买:"+salesNum+",可购买总数:"+limit.getGiftMaxnum();
                                    }else{
                                        limitErrorMsg = "赠品(" +goodsName +")["+barCode + "]超出公司可赠送数量 :当前剩余可赠送 :"+leftNum+",此次赠送:"+salesNum+",可赠送总数:"+limit.getGiftMaxnum();
                                    }

                                }else{
                                    if("10".equals(chooseitem.getPromotionType())){
                                        limitErrorMsg = limitErrorMsg +"\n优惠价商品(" +goodsName +")["+barCode + "]超出公司可购买数量 :当前剩余可购买 :"+leftNum+",此次购买:"+salesNum+"可购买总数:"+limit.getGiftMaxnum();
                                    }else{
                                        limitErrorMsg = limitErrorMsg +"\n赠品(" +goodsName +")["+barCode + "]超出公司可赠送数量 :当前剩余可赠送 :"+leftNum+",此次赠送:"+salesNum+"可赠送总数:"+limit.getGiftMaxnum();
                                    }

                                }
                        }
                        totalNum.set(totalNum.addAndGet(leftNum));
                    }
                }
            }
        }
        return limitErrorMsg;
    }

    /**
     * limitGoods must be non-null. Single quotes are doubled before the commas are turned into
     * quote-separated items. For example, A1,B'2 becomes goods_id in ('A1','B''2'). The result
     * replaces {0} in the stored query text.
     */
    public static List<GoodsPromotionGift> getCompanyLimit(String promotionId, String limitGoods) throws SQLException {
        String limitSql = DataBaseHelper.getSql("goodsPromotionGiftCompanyLimit.query");
        StringBuffer limitBuffer = new StringBuffer("goods_id in (");
        //转义单引号,防止SQL注入
        limitGoods=limitGoods.replace("'","''");
        if(limitGoods.indexOf(",")>0){
            limitGoods=limitGoods.replace(",","\',\'");
        }
        limitBuffer.append("'");
        limitBuffer.append(limitGoods);
        limitBuffer.append("'");
        String limitTemp = limitBuffer.toString();
        String companyLimitGoodsIdsSql = limitTemp+")";
        limitSql = limitSql.replace("{0}",companyLimitGoodsIdsSql);
        // The department argument is null here, whereas getShopLimit passes the sales department.
        List<GoodsPromotionGift> companylimitList = GoodsPromotionBaseService.goodsPromotionLimitQuery(promotionId,null,limitSql);
        return companylimitList;
    }

    /**
     * Builds the same goods_id in (...) clause as getCompanyLimit, but passes salesDepartId so
     * that the rows are limited to that shop.
     */
    public static List<GoodsPromotionGift> getShopLimit(String salesDepartId, String promotionId,String limitGoods) throws SQLException {
        String sql = DataBaseHelper.getSql("goodsPromotionGiftLimit.query");
        StringBuffer buffer = new StringBuffer("goods_id in (");
        //转义单引号,防止SQL注入
        limitGoods=limitGoods.replace("'","''");
        if(limitGoods.indexOf(",")>0){
            limitGoods=limitGoods.replace(",","\',\'");
        }
        buffer.append("'");
        buffer.append(limitGoods);
        buffer.append("'");
        String temp = buffer.toString();
        String limitGoodsIdsSql = temp+")";
        sql = sql.replace("{0}",limitGoodsIdsSql);
        List<GoodsPromotionGift> limitList = GoodsPromotionBaseService.goodsPromotionLimitQuery(promotionId,salesDepartId,sql);
        return limitList;
    }

    /**
     * This is the member-level counterpart of getShopLimit. It also uses no department, and the
     * quoting rules are the same.
     */
    private static List<GoodsPromotionGift> getMemberGiftLimit(String promotionId,String limitGoods) throws SQLException {
        String sql = DataBaseHelper.getSql("goodsPromotionGiftMemberLimit.query");
        StringBuffer buffer = new StringBuffer("goods_id in (");
        //转义单引号,防止SQL注入
        limitGoods=limitGoods.replace("'","''");
        if(limitGoods.indexOf(",")>0){
            limitGoods=limitGoods.replace(",","\',\'");
        }
        buffer.append("'");
        buffer.append(limitGoods);
        buffer.append("'");
        String temp = buffer.toString();
        String limitGoodsIdsSql = temp+")";
        sql = sql.replace("{0}",limitGoodsIdsSql);
        List<GoodsPromotionGift> limitList = GoodsPromotionBaseService.goodsPromotionLimitQuery(promotionId,null,sql);
        return limitList;
    }

    /**
     * This builds the same clause as the inline builders but appends the closing parenthesis
     * itself, so callers must not add another one.
     */
    private static String buildLimitGoodsIdsSql(String limitGoods) {
        StringBuffer buffer = new StringBuffer("goods_id in (");
        //转义单引号,防止SQL注入
        limitGoods=limitGoods.replace("'","''");
        if(limitGoods.indexOf(",")>0){
            limitGoods=limitGoods.replace(",","\',\'");
        }
        buffer.append("'");
        buffer.append(limitGoods);
        buffer.append("')");
        return buffer.toString();
    }

    /**
     * Blank or null ids are dropped and duplicates removed. Each id is single-quoted with embedded
     * quotes doubled, so p1, p1 and o'k give 'p1','o''k'. An input with no usable ids yields an
     * empty string.
     */
    private static String buildPromotionIdsInSql(Collection<String> promotionIds) {
        return promotionIds.stream()
                .filter(id -> !StringUtils.isNullOrEmpty(id))
                .distinct()
                .map(id -> "'" + id.replace("'", "''") + "'")
                .collect(Collectors.joining(","));
    }

    /**
     * 批量查询门店赠品限购，按 promotionId 分组。
     */
    public static Map<String,List<GoodsPromotionGift>> getShopLimitsBatch(String salesDepartId, Collection<String> promotionIds, String limitGoods) throws SQLException {
        String promotionIdsIn = buildPromotionIdsInSql(promotionIds);
        // With no usable promotion ids, this returns an empty map without querying.
        if(StringUtils.isNullOrEmpty(promotionIdsIn)){
            return Collections.emptyMap();
        }
        String sql = DataBaseHelper.getSql("goodsPromotionGiftLimitBatch.query");
        // {0} receives the promotion id list and {1} the full goods_id clause, including its
        // parentheses.
        sql = sql.replace("{0}",promotionIdsIn).replace("{1}",buildLimitGoodsIdsSql(limitGoods));
        List<GoodsPromotionGift> limitList = GoodsPromotionBaseService.goodsPromotionLimitBatchQuery(salesDepartId,sql);
        if(limitList==null || limitList.isEmpty()){
            return Collections.emptyMap();
        }
        // Every row needs a promotion id, because groupingBy throws on a null key. Promotions that
        // have no rows are absent from the map.
        return limitList.stream().collect(Collectors.groupingBy(GoodsPromotionGift::getPromotionId));
    }


    public static Map<String, List<GoodsPromotionGift>> getCompanyLimitsBatch(Collection<String> promotionIds, String limitGoods) throws SQLException {
        String promotionIdsIn = buildPromotionIdsInSql(promotionIds);
        if (StringUtils.isNullOrEmpty(promotionIdsIn)) {
            return Collections.emptyMap();
        }
        String sql = DataBaseHelper.getSql("goodsPromotionGiftCompanyLimitBatch.query");
        sql = sql.replace("{0}", promotionIdsIn).replace("{1}", buildLimitGoodsIdsSql(limitGoods));
        List<GoodsPromotionGift> limitList = GoodsPromotionBaseService.goodsPromotionLimitBatchQuery(null, sql);
        if (limitList != null && !limitList.isEmpty()) {
            return limitList.stream().collect(Collectors.groupingBy(GoodsPromotionGift::getPromotionId));
        }
        return Collections.emptyMap();
    }

    public static Map<String, List<GoodsPromotionGift>> getMemberLimitsBatch(Collection<String> promotionIds, String limitGoods) throws SQLException {
        String promotionIdsIn = buildPromotionIdsInSql(promotionIds);
        if (StringUtils.isNullOrEmpty(promotionIdsIn)) {
            return Collections.emptyMap();
        }
        String sql = DataBaseHelper.getSql("goodsPromotionGiftMemberLimitBatch.query");
        sql = sql.replace("{0}", promotionIdsIn).replace("{1}", buildLimitGoodsIdsSql(limitGoods));
        List<GoodsPromotionGift> limitList = GoodsPromotionBaseService.goodsPromotionLimitBatchQuery(null, sql);
        if (limitList != null && !limitList.isEmpty()) {
            return limitList.stream().collect(Collectors.groupingBy(GoodsPromotionGift::getPromotionId));
        }
        return Collections.emptyMap();
    }

    //条码是否在给定的条码列表中
    private static boolean isGwd(String[] gwdBarCodes, String barCode) {
        if (gwdBarCodes == null || gwdBarCodes.length == 0)
            return false;
        boolean isGwd = false;
        for (String code : gwdBarCodes) {
            isGwd = false;
            if (code.equals(barCode)) {
                isGwd = true;
                break;
            }
        }
        return isGwd;
    }

    private static void queryGoodsPromotionRejectPromotions(PromotionSelectPojo selectItem) throws SQLException {
        Connection connMysql = null;
        try {
            User currentUser = (User) Global.getContext("currentUser");
            connMysql = DataBaseHelper.getLocalH2DBConn();
            List<GoodsPromotionBase> promotionDetailList = DataBaseHelper.queryAll(connMysql, GoodsPromotionBase.class, "queryGoodsPromotionRejectPromotions"
                    , new Object[] {"%" + selectItem.getCode() + "%", "%" + currentUser.getOfficeId() + "%"});

            String rejectPromotions = selectItem.getRejectPromotions();
            if (promotionDetailList != null) {
                for (GoodsPromotionBase goodsPromotionBase : promotionDetailList) {
                    if (StringUtils.isNullOrEmpty(rejectPromotions))
                        rejectPromotions = goodsPromotionBase.getCode();
                    else
                        rejectPromotions += "," + goodsPromotionBase.getCode();
                }
            }
            selectItem.setRejectPromotions(rejectPromotions);
        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                DbUtils.close(connMysql);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    public static List<GoodsSalesItemPojo> getPromotionContext(GoodsPromotionBase proItem) {
        String goodsId = proItem.getGoodsId();
        if (StringUtils.isNullOrEmpty(goodsId)) {
            return new ArrayList<GoodsSalesItemPojo>();
        }
        String[] goodsIds = goodsId.split(",");
        String number = proItem.getNumber();
        String[] numbers = new String[]{};
        if (!StringUtils.isNullOrEmpty(number))
            numbers = number.split(",");
        String discountPrice = proItem.getDiscountPrice();
        String[] discountPrices = new String[]{};
        if (!StringUtils.isNullOrEmpty(discountPrice))
            discountPrices = discountPrice.split(",");
        String memberLevel = proItem.getMemberLevel();
        String[] memberLevels = new String[]{};
        if (!StringUtils.isNullOrEmpty(memberLevel))
            memberLevels = memberLevel.split("\\)-\\(");
        String superMemberTypes = proItem.getSuperMemberType();
        String[] superMemberType = new String[]{};
        if (!StringUtils.isNullOrEmpty(superMemberTypes))
            superMemberType = superMemberTypes.split("\\)-\\(");

        int numberCount = numbers.length;
        int memberLevelCount = memberLevels.length;
        int discountPriceCount = discountPrices.length;
        int superMemberTypeCount = superMemberType.length;

        List<GoodsSalesItemPojo> result = new ArrayList<GoodsSalesItemPojo>();
        for (int i = 0; i < goodsIds.length; i++) {
            GoodsSalesItemPojo pojo = new GoodsSalesItemPojo();
            pojo.setGoodsId(goodsIds[i]);
            pojo.setAmount("1");

            if (numberCount > i)
                pojo.setAmount(numbers[i]);  //消费数量

            if (discountPriceCount > i)
                pojo.setPromotionPrice(discountPrices[i]);  //消费价格

            pojo.setMemberLevel("unlimited");   //会员等级限制
            if (memberLevelCount > i)
                pojo.setMemberLevel(memberLevels[i].replaceAll("\\(", "").replaceAll("\\)", ""));   //会员等级限制

            pojo.setSuperMemberType("");   //超级会员等级
            if (superMemberTypeCount > i)
                pojo.setSuperMemberType(superMemberType[i].replaceAll("\\(", "").replaceAll("\\)", ""));   //超级会员等级

            result.add(pojo);
        }

        //排序-当价格为数字
        result.sort((GoodsSalesItemPojo o1, GoodsSalesItemPojo o2) -> {
            int price1 = 0;
            int price2 = 0;
            try {
                price1 = Integer.valueOf(o1.getPromotionPrice());
            }catch (Exception ignored){
            }
            try {
                price2 = Integer.valueOf(o2.getPromotionPrice());
            }catch (Exception ignored){
            }
            return price1 - price2;
        });
        return result;
    }

    private static void queryPromotionBaseMemberLevelSaveH2(GoodsPromotionBase proItem) {
        if (!StringUtils.isNullOrEmpty(proItem.getMemberLevel()) || (!"10".equals(proItem.getPromotionType()) && !"25".equals(proItem.getPromotionType())))
            return;
        String code = proItem.getCode();
        Connection conn = null;
        Connection mySqlConn = null;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            GoodsPromotionBase base = DataBaseHelper.queryOne(mySqlConn, GoodsPromotionBase.class, "promotionBase.queryByCode", new Object[]{code});
            if (null == base)
                return;
            proItem.setMemberLevel(base.getMemberLevel());
            if (!StringUtils.isNullOrEmpty(base.getMemberLevel())) {
                DataBaseHelper.update(conn, "promotionBase.queryMemberLevelByCode", new Object[]{base.getMemberLevel(), code});
                conn.commit();
            }
        } catch (Exception e) {
            LOG.error("查询促销失败：", e);
        } finally {
            try {
                DbUtils.close(conn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    public static String checkedPromUseLimit(String json, String preSalesId) {
        if(json==null || json.isEmpty()){
            return JSON.toJSONString(JsonResultFactory.success("校验成功"));
        }
        List<GoodsPromotionRelationPojo> goodsSalesTempList = JSON.parseArray(json, GoodsPromotionRelationPojo.class);
        if(CommonUtils.isEmptyForList(goodsSalesTempList)){
            return JSON.toJSONString(JsonResultFactory.success("校验成功"));
        }
        List<String> collect = goodsSalesTempList.stream().map(GoodsPromotionRelationPojo::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        try {
            checkedPromUseLimit(collect, preSalesId);
            checkedPromEndDate(collect);
        }catch (Exception e){
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        }
        return JSON.toJSONString(JsonResultFactory.success("校验成功"));
    }

    public static String checkedPromMemberUseLimit(String salesId, String memberId, String preSalesId) {
        if(StringUtils.isNullOrEmpty(salesId) || StringUtils.isNullOrEmpty(memberId)){
            return JSON.toJSONString(JsonResultFactory.success("校验成功"));
        }
        Connection h2Conn = null;
        Connection mysqlComm = null;
        try {
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            List<GoodsSalesPromotion> promotionList = DataBaseHelper.queryAll(h2Conn, GoodsSalesPromotion.class, "promotionIdBySalesId.query", new String[]{salesId});
            if(CommonUtils.isEmptyForList(promotionList) && Global.networkCheck()){
                mysqlComm = DataBaseHelper.getMysqlConn();
                promotionList = DataBaseHelper.queryAll(mysqlComm, GoodsSalesPromotion.class, "promotionIdBySalesId.query", new String[]{salesId});
            }
            if(CommonUtils.isNotEmptyForList(promotionList)) {
                List<String> collect = promotionList.stream().map(GoodsSalesPromotion::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
                checkedPromMemberUseLimit(h2Conn, mysqlComm, collect, memberId, preSalesId);
            }
        }catch (Exception e){
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        }finally {
            DataBaseHelper.closeWithoutException(h2Conn);
            DataBaseHelper.closeWithoutException(mysqlComm);
        }
        return JSON.toJSONString(JsonResultFactory.success("校验成功"));
    }

    public static void checkedPromMemberUseLimit(Connection h2Conn, Connection mysqlComm, List<String> promotionIds, String memberId, String preSalesId) {
        if(CommonUtils.isEmptyForList(promotionIds) || StringUtils.isNullOrEmpty(memberId)){
            return;
        }
        String ids = quoteIdList(promotionIds, false);
        String mysqlIds = quoteIdList(promotionIds, true);
        boolean isH2Conn = false;
        boolean isMysqlComm = false;
        try {
            if(null == h2Conn){
                h2Conn = DataBaseHelper.getLocalH2DBConn();
                isH2Conn = true;
            }
            String sqlPromMinTime = DataBaseHelper.getSql("goodsPromotionBase.minStartTime");
            sqlPromMinTime = sqlPromMinTime.replace("{0}",ids);
            Date minPromStartTime = (Date)DataBaseHelper.queryOneColumn(h2Conn, sqlPromMinTime);
            String bgTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(minPromStartTime);
            String edTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String sql = DataBaseHelper.getSql("goodsPromotionBase.promMemberUseLimit.query");
            sql = sql.replace("{0}", ids);
            List<GoodsPromotionUseLimit> list = new ArrayList<>();
            list.addAll(DataBaseHelper.queryAll(h2Conn, GoodsPromotionUseLimit.class, sql, new Object[]{
                    bgTime, edTime, bgTime, edTime, memberId
            }));
            if(Global.networkCheck()){
                if(null == mysqlComm){
                    mysqlComm = DataBaseHelper.getMysqlConn();
                    isMysqlComm = true;
                }
                String allSql = DataBaseHelper.getSql("goodsPromotionBase.promMemberUseLimit.queryAll");
                allSql = allSql.replace("{0}", mysqlIds);
                allSql = allSql.replace("{1}", mysqlIds);
                if(StringUtils.isNullOrEmpty(preSalesId)){
                    allSql = allSql.replace("{2}", " 1=1 ");
                }else {
                    //转义后拼入MySQL语句
                    allSql = allSql.replace("{2}", " gs.id != '" + preSalesId.replace("\\", "\\\\").replace("'", "''") + "' ");
                }
                List<GoodsPromotionUseLimit> listRemote = DataBaseHelper.queryAll(mysqlComm, GoodsPromotionUseLimit.class, allSql, new Object[]{
                        bgTime, edTime, memberId, bgTime, edTime, memberId
                });
                if(CommonUtils.isNotEmptyForList(listRemote)){
                    listRemote.stream().filter(item -> item.getWholeRefundCount() > 0).forEach(item -> {
                        listRemote.stream().filter(it -> it.getSalesId().equals(item.getOriSalesNo())).findFirst().ifPresent(it -> it.setWholeRefundCount(item.getWholeRefundCount()));
                    });
                    list.addAll(listRemote.stream().filter(item -> item.getCount() > 0).collect(Collectors.toList()));
                }
            }
            if(CommonUtils.isEmptyForList(list)){
                return;
            }
            Set<String> keys = new HashSet<>();
            List<GoodsPromotionUseLimit> collect = list.stream()
                    .filter(it -> keys.add(it.getCode().concat(it.getSalesId()))).collect(Collectors.toMap(GoodsPromotionUseLimit::getCode, a -> a, (o1, o2) -> {
                        o1.setCount(o1.getCount()+o2.getCount());
                        o1.setWholeRefundCount(o1.getWholeRefundCount()+o2.getWholeRefundCount());
                        return o1;
                    })).values().stream().filter(it -> {
                        long count = it.getCount();
                        if("1".equals(it.getMemberKickWholeFlag())){
                            count -= it.getWholeRefundCount();
                        }
                        return it.getUsePromotionLimit() <= count;
                    }).collect(Collectors.toList());
            if(!CommonUtils.isEmptyForList(collect)){
                StringJoiner stringJoiner = new StringJoiner(";");
                for (GoodsPromotionUseLimit limit : collect) {
                    stringJoiner.add("促销："+limit.getCode()+"，参与次数已达到会员限制的总次数："+limit.getUsePromotionLimit()+"，不能再参与");
                }
                throw new RuntimeException(stringJoiner.toString());
            }
        } catch (SQLException e) {
            LOG.error("关闭数据库连接失败：", e);
        }finally {
            if(isH2Conn) {
                DataBaseHelper.closeWithoutException(h2Conn);
            }
            if(isMysqlComm) {
                DataBaseHelper.closeWithoutException(mysqlComm);
            }
        }
    }

    private static String quoteIdList(List<String> ids, boolean escapeBackslash) {
        return ids.stream().map(it -> {
            String value = escapeBackslash ? it.replace("\\", "\\\\") : it;
            return "'" + value.replace("'", "''") + "'";
        }).collect(Collectors.joining(","));
    }

    public static void checkedPromUseLimit(List<String> promotionIds, String preSalesId) {
        if(CommonUtils.isEmptyForList(promotionIds)){
            return;
        }
        Connection h2Conn = null;
        Connection mysqlComm = null;
        try {
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            if(Global.networkCheck()){
                mysqlComm = DataBaseHelper.getMysqlConn();
            }
            checkedPromUseLimit(h2Conn, mysqlComm, promotionIds, preSalesId);
        } catch (SQLException e) {
            LOG.error("关闭数据库连接失败：", e);
        } finally {
            DataBaseHelper.closeWithoutException(h2Conn);
            DataBaseHelper.closeWithoutException(mysqlComm);
        }
    }


    /**
     * 校验活动使用上限
     * @param h2Conn 本地H2连接,为空时自行获取并关闭
     * @param mysqlComm 远程MySQL连接,为空时自行获取并关闭
     * @param promotionIds 促销Id
     * @param preSalesId 排除的销售单Id
     */
    public static void checkedPromUseLimit(Connection h2Conn, Connection mysqlComm, List<String> promotionIds, String preSalesId) {
        if (CommonUtils.isEmptyForList(promotionIds)) {
            return;
        }
        // Single quotes are doubled to build the H2 IN-list. Backslashes are kept as they are
        // here, unlike the MySQL list built further down.
        String ids = promotionIds.stream().map(it -> "'".concat(it.replace("'", "''")).concat("'")).collect(Collectors.joining(","));
        // These flags record which connections this method opened itself, so the finally block
        // closes only those. Connections passed in by the caller are left open.
        boolean isH2Conn = false;
        boolean isMysqlComm = false;
        try {
            //h2数据库
            if (null == h2Conn) {
                h2Conn = DataBaseHelper.getLocalH2DBConn();
                isH2Conn = true;
            }
            String sqlPromMinTime = DataBaseHelper.getSql("goodsPromotionBase.minStartTime");
            sqlPromMinTime = sqlPromMinTime.replace("{0}", ids);
            // The earliest start time among the given promotions sets the start of the window, and
            // now sets its end. Both queries count uses only inside this window.
            Date minPromStartTime = (Date) DataBaseHelper.queryOneColumn(h2Conn, sqlPromMinTime);

            String bgTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(minPromStartTime);
            String edTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());

            String sql = DataBaseHelper.getSql("goodsPromotionBase.promUseLimit.query");
            sql = sql.replace("{0}", ids);
            List<GoodsPromotionUseLimit> list = new ArrayList<>();
            //h2的未完成或未同步
            list.addAll(DataBaseHelper.queryAll(h2Conn, GoodsPromotionUseLimit.class, sql, bgTime, edTime, bgTime, edTime));
            // Remote usage is counted only when the network check passes. Offline, only the rows
            // in local H2 count.
            if (Global.networkCheck()) {
                if (null == mysqlComm) {
                    mysqlComm = DataBaseHelper.getMysqlConn();
                    isMysqlComm = true;
                }
                String mysqlIds = promotionIds.stream().map(GoodsSalesController::toMysqlLiteral).collect(Collectors.joining(","));
                String allSql = DataBaseHelper.getSql("goodsPromotionBase.promUseLimit.queryAll");
                allSql = allSql.replace("{0}", mysqlIds);
                allSql = allSql.replace("{1}", mysqlIds);
                if(StringUtils.isNullOrEmpty(preSalesId)) {
                    allSql = allSql.replace("{2}", " 1=1 ");
                }else {
                    allSql = allSql.replace("{2}", " gs.id != "+toMysqlLiteral(preSalesId)+" ");
                }
                List<GoodsPromotionUseLimit> listRemote = DataBaseHelper.queryAll(mysqlComm, GoodsPromotionUseLimit.class, allSql, bgTime, edTime, bgTime, edTime);
                if (CommonUtils.isNotEmptyForList(listRemote)) {
                    // Each refund row copies its whole-refund count onto the remote row whose
                    // salesId equals its oriSalesNo. This credits the refund to the original sale.
                    // The refund row's own count is not changed.
                    listRemote.stream().filter(item -> item.getWholeRefundCount() > 0).forEach(
                            item -> {
                               listRemote.stream().filter(it->it.getSalesId().equals(item.getOriSalesNo())).findFirst().ifPresent(
                                        it-> it.setWholeRefundCount(item.getWholeRefundCount())
                                );
                            }
                    );
                    // Only remote rows with a positive count are merged in. Refund rows with count
                    // 0 drop out after passing their refund count on.
                    list.addAll(listRemote.stream().filter(item->item.getCount()>0).collect(Collectors.toList()));
                }
            }
            if (CommonUtils.isEmptyForList(list)) {
                return;
            }
            Set<String> keys = new HashSet<>();
            // Keying on code plus salesId keeps a sale that appears in both H2 and MySQL from
            // being counted twice. H2 rows were added first, so an H2 row wins over a matching
            // remote row.
            List<GoodsPromotionUseLimit> collect = list.stream().filter(it -> keys.add(it.getCode().concat(it.getSalesId())))
                    .collect(Collectors.toMap(GoodsPromotionUseLimit::getCode, a -> a, (o1, o2) -> {
                        o1.setCount(o1.getCount() + o2.getCount());
                        o1.setWholeRefundCount(o1.getWholeRefundCount() + o2.getWholeRefundCount());
                        return o1;
                    })).values().stream().filter(it -> {
                        // With useKickWholeFlag "1", whole refunds do not count as uses. For
                        // example, limit 3, count 4 and 2 refunds give a net of 2, which passes.
                        // The limit counts as reached once the net equals the limit, so no further
                        // use is allowed.
                        long count = it.getCount();
                        if("1".equals(it.getUseKickWholeFlag())) {
                            count -= it.getWholeRefundCount();
                        }
                        return it.getUsePromotionLimit() <= count;
                    }).collect(Collectors.toList());
            if (!CommonUtils.isEmptyForList(collect)) {
                StringJoiner stringJoiner = new StringJoiner(";");
                for (GoodsPromotionUseLimit limit : collect) {
                    stringJoiner.add("促销："+ limit.getCode() + "，参与次数已达到限制的总次数："+ limit.getUsePromotionLimit()+ "，不能再参与");
                }
                // The exception carries one message per blocked promotion, separated by ";". It is
                // not caught below, but the finally block still closes the connections.
                throw new RuntimeException(stringJoiner.toString());
            }

        } catch (SQLException e) {
            LOG.error("关闭数据库连接失败：", e);
        } finally {
            if (isH2Conn) {
                DataBaseHelper.closeWithoutException(h2Conn);
            }
            if (isMysqlComm){
                DataBaseHelper.closeWithoutException(mysqlComm);
            }
        }
    }

    /**
     * 校验活动终止日期
     * @param promotionIds 促销Id
     */
    public static List<GoodsPromotionBase> checkedPromEndDate(List<String> promotionIds) {
        if (CommonUtils.isEmptyForList(promotionIds)) {
            // Empty input returns null, while a query with no rows returns an empty list.
            return null;
        }
        String ids = promotionIds.stream().map(it -> "'".concat(it.replace("'", "''")).concat("'")).collect(Collectors.joining(","));
        Connection h2Conn = null;
        Connection mysqlComm = null;
        List<GoodsPromotionBase> list = new ArrayList<>();
        try {
            String sql = DataBaseHelper.getSql("goodsPromotionBase.checkedPromEndDate.query");
            sql = sql.replace("{0}", ids);
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            list.addAll(DataBaseHelper.queryAll(h2Conn, GoodsPromotionBase.class, sql));
            if (CommonUtils.isEmptyForList(list)) {
                return list;
            }
            Set<String> keys = new HashSet<>();
            List<GoodsPromotionBase> collect = new ArrayList<>();
            for (GoodsPromotionBase base:list){
                // Rows are taken once per id. A row with a null end date never counts as invalid,
                // even when its status is expired or cancel.
                if(keys.add(base.getId())
                        && null!=base.getEndDate()
                        && ("expired".equals(base.getStatus()) ||
                        "cancel".equals(base.getStatus()) ||
                        base.getEndDate().before(Global.getCurrentDateTime()) ||
                        "1".equals(base.getDelFlag())
                )){ collect.add(base); }
            }

             if(!CommonUtils.isEmptyForList(collect)){
                 StringJoiner stringJoiner = new StringJoiner(";");
                 for(GoodsPromotionBase limit : collect){
                     stringJoiner.add("促销："+ limit.getCode() + "，已失效，不能再参与");
                 }
                 throw new RuntimeException(stringJoiner.toString());
             }
        } catch (SQLException e) {
            LOG.error("关闭数据库连接失败：", e);
        } finally {
            DataBaseHelper.closeWithoutException(h2Conn);
            DataBaseHelper.closeWithoutException(mysqlComm);
        }
        // This returns every queried row, including duplicate ids.
        return list;
    }

    /**
     * 校验促销储值卡类型
     *
     * @param showPromotionAcctBookJson 储值促销集合JSON
     * @return json
     */
    public static String checkedPromAcctBook(String showPromotionAcctBookJson) {
        if(showPromotionAcctBookJson==null|| showPromotionAcctBookJson.isEmpty()){
            return JSON.toJSONString(JsonResultFactory.success("校验成功"));
        }
        List<GoodsSalesPromotionAcctBook> promotionAcctBookList = JSON.parseArray(
                showPromotionAcctBookJson, GoodsSalesPromotionAcctBook.class);
        if(CommonUtils.isEmptyForList(promotionAcctBookList)) {
            return JSON.toJSONString(JsonResultFactory.success("校验成功"));
        }
        Connection mysqlConn = null;
        try {
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.success("网络异常，不能进行促销送储值操作"));
            }
            mysqlConn = DataBaseHelper.getMysqlConn();

            String ids = promotionAcctBookList.stream().map(it -> toMysqlLiteral(it.getAcctBookId()))
                    .collect(Collectors.joining(","));
            String acctBookConfigSql = DataBaseHelper.getSql("MsAcctBookConfigById.queryBatch");
            acctBookConfigSql = acctBookConfigSql.replace("{0}", ids);
            List<MsAcctBookConfig> msAcctBookConfigList = DataBaseHelper.queryAll(mysqlConn, MsAcctBookConfig.class,acctBookConfigSql);
            Map<String, MsAcctBookConfig> configMap = new HashMap<>();
            if(CommonUtils.isNotEmptyForList(msAcctBookConfigList)) {
                // If an account book id appears more than once, the first config is kept.
                configMap = msAcctBookConfigList.stream().collect(Collectors.toMap(MsAcctBookConfig::getId, v -> v, (v1, v2) -> v1));
            }
            List<GoodsSalesPromotionAcctBook> openList = new ArrayList<>();
            User currentUser = (User) Global.getContext("currentUser");
            for(GoodsSalesPromotionAcctBook promotionAcctBook : promotionAcctBookList){
                MsAcctBookConfig msAcctBookConfig = configMap.get(promotionAcctBook.getAcctBookId());
                // An account book with no config row fails the check.
                if(null==msAcctBookConfig){
                    openList.add(promotionAcctBook);
                    continue;
                }
                // With an empty open mode the book fails. With mode "2" it passes only if the
                // current user's office id is in the comma-separated office list. With no user, or
                // an empty list, it fails. Any other mode passes.
                boolean isContinue = false;
                if (!StringUtils.isNullOrEmpty(msAcctBookConfig.getOpenCardOfficeMode())) {
                    if("2".equals(msAcctBookConfig.getOpenCardOfficeMode())) {
                        if(StringUtils.isNullOrEmpty(msAcctBookConfig.getOpenCardOfficeId())) {
                            isContinue = false;
                        }else {
                            if(null != currentUser) {
                                String[] officeIds = msAcctBookConfig.getOpenCardOfficeId().split(",");
                                for(String officeId : officeIds) {
                                    if(!StringUtils.isNullOrEmpty(officeId) && officeId.equals(currentUser.getOfficeId())) {
                                        isContinue = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }else {
                        isContinue = true;
                    }
                }
                if(!isContinue) {
                    openList.add(promotionAcctBook);
                }
            }
            if(!openList.isEmpty()) {
                String openTips = openList.stream().map(it ->it.getName()).collect(Collectors.joining(","));
                String tipsString = "不满足开卡门店的储值卡：" + openTips;
                return JSON.toJSONString(JsonResultFactory.error(tipsString));
            }
        } catch (Exception e) {
            // Any exception becomes an error response carrying the exception's message.
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        }finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.success("校验成功"));
    }


    /**
     * 生成MySQL字符串字面量
     * @param value 原始值
     * @return 带引号的字面量
     */
    private static String toMysqlLiteral(String value) {
        // Backslashes are doubled because MySQL treats a backslash in a string literal as an
        // escape character by default.
        return "'".concat(value.replace("\\", "\\\\").replace("'", "''")).concat("'");
    }

    /**
     * 过滤组合优惠
     * @param salseItem 销售明细
     * @param promotionType 促销类型
     * @return 是否为自动组合优惠的组合促销
     */
    private static boolean filterPakcagePromotion(GoodsSalesItemPojo salseItem, String promotionType) {
        List<String> promotionTypeFilter = Arrays.asList("15", "17", "14");
        // This is true only when all four conditions hold, and only for promotion types 15, 17 and
        // 14.
        return !StringUtils.isNullOrEmpty(salseItem.getGoodsPackageId())  && salseItem.autoPackageDis && !StringUtils.isNullOrEmpty(salseItem.getAutoDisPromId()) && promotionTypeFilter.contains(promotionType);
    }

    /**
     * 判断字符是否被符号分割为集合
     * @param strSep 传入的字符串
     * @param sep 被分割的符号
     * @param str 找的字符
     * @return 是否存在
     */
    public static boolean containsCharFlag(String strSep, String sep, String str) {
        if (StringUtils.isNullOrEmpty(strSep)) {
            return false;
        }
        // String.split takes a regular expression, so separators such as "|" or "." must be
        // escaped by the caller. Items must match exactly.
        return Arrays.asList(strSep.split(sep)).contains(str);
    }

    /**
     * 查询已选商品促销信息
     * @param h2Conn 本地H2连接
     * @param promotionIds  促销Id
     * @return  选过得促销集合
     */
    public static List<PromotionSelectPojo> selectPreGoodsSalesPromotion(Connection h2Conn, List<String> promotionIds) {
        List<PromotionSelectPojo> promotionShowList = new ArrayList<>();
        if (CommonUtils.isEmptyForList(promotionIds)) {
            return promotionShowList;
        }
        String ids = promotionIds.stream().map(it -> "'".concat(it.replace("'", "''")).concat("'")).collect(Collectors.joining(","));
        // The caller owns h2Conn, and it is not closed here.
        try {
            String sql = DataBaseHelper.getSql("goodsPromotionBase.checkedPromEndDate.query");
            sql = sql.replace("{0}", ids);
            List<GoodsPromotionBase> partPromotionList = DataBaseHelper.queryAll(h2Conn, GoodsPromotionBase.class, sql);
            if (CommonUtils.isEmptyForList(partPromotionList)) {
                return promotionShowList;
            }
            for (GoodsPromotionBase proItem : partPromotionList) {
                //放入集合
                putInPromotionShowList(promotionShowList, proItem, null);
            }
            // Every promotion returned here was already chosen, so each one is marked as really
            // checked.
            for(PromotionSelectPojo one:promotionShowList) {
                one.setRealChecked(true);
            }
        } catch (Exception e) {
            LOG.error("获取商品预售出单已选促销", e);
        }
        return promotionShowList;
    }
}
