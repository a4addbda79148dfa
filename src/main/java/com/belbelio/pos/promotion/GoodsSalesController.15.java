package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesController {
	private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);
	/**
	 * The static member id is passed to checkInRules in every rule-based share calculation.
	 */
	public static String memberId = null;
	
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
}
