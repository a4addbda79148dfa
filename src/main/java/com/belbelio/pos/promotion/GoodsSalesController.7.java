package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Holds the order being worked on and the current member in static fields, so every caller shares
 * one order and one member at a time.
 */
public class GoodsSalesController {
    
	private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);
	
    //当前正在操作的订单-用于保存当前正在进行操作的订单信息
	public static List<GoodsSalesItemPojo> curSalesList = null;
    //当前是否存在会员
	public static String memberId = null;
    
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
}
