package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.login.User;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GoodsSalesController{

	/**
	 * Static and shared by all callers. A non-null value lets the member-price discount branch
	 * run.
	 */
	public static String memberId = null;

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

}
