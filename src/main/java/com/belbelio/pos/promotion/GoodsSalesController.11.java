package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

// Promotion-selection helpers that match sales items to promotions, fill promotion details, and compute amounts.
public class GoodsSalesController {

	private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);
	/**
	 * This value is read by the member-level and rule checks. It is static, so one value is shared
	 * by all callers.
	 */
	public static String memberId = null;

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
				proItem.setGoodsInproList(new ArrayList<GoodsSalesItemPojo>());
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

}
