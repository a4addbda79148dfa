package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.service.MsCardTypeDef;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**     
 * @Description: 商品类型团购卡券相关处理
 */  
public class GoodsTicketService {

	private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);
	
	/**
	 * Static and shared by every caller; validateResist builds rule params from it.
	 */
	public static Map<String,GoodsBase> goodsBaseMap = new HashMap<String,GoodsBase>();
	
	/**
	 * 零售商品适用零售价
	 */
	private static void dealNormalPrice(List<GoodsSalesItemPojo> goodsSalesTempList,String isRetail,
			List<GoodsSalesItemPojo> relaGoodsList) {
		// Only for retail ("1"). A line matching a related goods line by id and by deal price is
		// reset to its original sales price.
		if("1".equals(isRetail)) {
			for(GoodsSalesItemPojo rela : relaGoodsList) {
				for(GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
					if(rela.getGoodsId().equals(goodsItem.getGoodsId())) {
						if(null != rela.getDealPrice() && null != goodsItem.getDealPrice() 
								&& rela.getDealPrice().longValue() == goodsItem.getDealPrice().longValue()) {
							goodsItem.setDealPrice(goodsItem.getOriSalesPrice());
							goodsItem.setTotalPrice(goodsItem.getOriSalesPrice() * goodsItem.getSalesNumber());
							goodsItem.setNormalPrice(true);
							goodsItem.setTicketNormalPrice(true);
						}
					}
				}
			}
		}
	}
	
	private static Long setDisTicktMoney(GoodsTicketClassify ticketClass,long dealAllMoney,long discountAllMoney,
			int useTimes,long money,List<GoodsSalesItemPojo> useGoodsTicketList,boolean noFulFlag) {
		Long disTicktMoney = 0L;
		BigDecimal ticktDisMoney = null;
		if(dealAllMoney > 0) {
			// With a deal amount, only the part of money * useTimes above it is discounted. For
			// example, money 5000, useTimes 2, dealAllMoney 8000 and ratio 0.5 give 1000.
			if((money * useTimes) - dealAllMoney > 0) {
				ticktDisMoney = new BigDecimal(money * useTimes - dealAllMoney)
							.multiply(ticketClass.getDiscountRatio()).setScale(0, BigDecimal.ROUND_HALF_UP);
			} else {
				ticktDisMoney = BigDecimal.ZERO;
			}
			
		} else {
			ticktDisMoney = new BigDecimal(money)
						.multiply(ticketClass.getDiscountRatio()).setScale(0, BigDecimal.ROUND_HALF_UP);
		}
		// Keeps at most two decimals of the scaled unit. With a scale of 1000, 12345 becomes 12.34
		// (HALF_DOWN on the exact half) and then 12340.
		ticktDisMoney = ticktDisMoney.divide(new BigDecimal(Global.getMoneyScale()),2,RoundingMode.HALF_DOWN);
		ticktDisMoney = ticktDisMoney.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0, RoundingMode.HALF_UP);
		
		// The discount is capped at discountAllMoney.
		if(null != ticktDisMoney && ticktDisMoney.longValue() >= discountAllMoney) {
			disTicktMoney = discountAllMoney;
		} else {
			disTicktMoney = ticktDisMoney.longValue();
		}
		Long calDisMoney = 0L;
		// When the ticket is used more than once and noFulFlag is false, the negative pay prices
		// of the tickets already used are added, which lowers the discount.
		if(!noFulFlag && !useGoodsTicketList.isEmpty() && useTimes > 1) {
			for(GoodsSalesItemPojo useTicket : useGoodsTicketList) {
				if(null != useTicket.getPayPrice() && useTicket.getPayPrice() < 0) {
					calDisMoney = calDisMoney + useTicket.getPayPrice();
				}
			}
		}
		if(calDisMoney != 0) {
			disTicktMoney = disTicktMoney + calDisMoney;
		}
		LOG.error("setDisTicktMoney.disTicktMoney is:{}",disTicktMoney);
		return disTicktMoney;
	}

	private static GoodsSalesItemPojo bulidTicktGoods(GoodsTicket ticket,
			long times,Long ticketMoney,GoodsBase goodsBase) {
		GoodsSalesItemPojo salesDetail = new GoodsSalesItemPojo();
		salesDetail.setGoodsFullName(goodsBase.getGoodsFullName());
		salesDetail.setClassId(ticket.getClassId());
		salesDetail.setBarCode(goodsBase.getBarCode());
		salesDetail.setBrandCode(goodsBase.getBrandCode());
		salesDetail.setKindCode(goodsBase.getKindCode());
		salesDetail.setGoodsCode(goodsBase.getCode());
		salesDetail.setSalesNumber(1);
		salesDetail.setGoodsId(goodsBase.getId());
		salesDetail.setKindId(goodsBase.getKindId());
		salesDetail.setMemberPrice(ticketMoney);
		salesDetail.setModalId(goodsBase.getModalId());
		String ticketName = ticket.getName();
		salesDetail.setGoodsName(ticketName);
		salesDetail.setSalesPrice(ticketMoney);
		salesDetail.setUnit(goodsBase.getUnit());
		salesDetail.setQuantity(1L);
		salesDetail.setTicketId(ticket.getId());
		salesDetail.setTicketFlag(true);
		salesDetail.setTicketUseTimes(times);
		salesDetail.setPrmDisType(goodsBase.getPrmDisType());
		salesDetail.setPrmGoodsBarcode(goodsBase.getPrmGoodsBarcode());
		salesDetail.setPrmGoodsCode(goodsBase.getPrmGoodsCode());
		salesDetail.setPrmGoodsKindCode(goodsBase.getPrmGoodsKindCode());
		salesDetail.setPrmGoodsBrandCode(goodsBase.getPrmGoodsBrandCode());
		return salesDetail;
	}
	
	private static MsCardTypeDef buildTicktService(GoodsTicket ticket,
			long times,Long ticketMoney,MsCardTypeDef msCardTypeDef) {
		// Fields are set on the value returned by PosUtils.deepClone, not on msCardTypeDef.
		MsCardTypeDef serviceCardType = (MsCardTypeDef)PosUtils.deepClone(msCardTypeDef);
		serviceCardType.setCardNumber(1);
		serviceCardType.setCardName(ticket.getName());
		serviceCardType.setTransactionPrice(ticketMoney);
		// The transaction price keeps the sign of ticketMoney; the discount price is its absolute
		// value.
		serviceCardType.setDiscountPrice(Math.abs(ticketMoney));
		serviceCardType.setPrice(0L);
		serviceCardType.setTicketId(ticket.getId());
		serviceCardType.setTicketFlag(true);
		serviceCardType.setTicketUseTimes(times);
		serviceCardType.setClassId(ticket.getClassId());
		return serviceCardType;
	}
	 
	/**
	 * Drops rule ids ending in "T". A single entry is returned unchanged, even if it ends in "T"
	 * or is empty.
	 */
	private static String getUseRuleIdNoTicket (String useRuleId) {
		String useRuleIdNoTicket = "";
		String[] useRuleList = useRuleId.split(","); 
		if(useRuleList !=null && useRuleList.length>0) {
			if(useRuleList.length == 1) {
				return useRuleId;
			}
			for(int i=0; i<useRuleList.length; i++) {
				if(StringUtils.isNullOrEmpty(useRuleList[i])) {
					continue;
				}
				if(useRuleList[i].endsWith("T")) {
					continue;
				}
				if(StringUtils.isNullOrEmpty(useRuleIdNoTicket)) {
					useRuleIdNoTicket = useRuleList[i];
				} else 
				useRuleIdNoTicket = useRuleIdNoTicket + "," +useRuleList[i];
			}
		}
		return useRuleIdNoTicket;
	}
	
	/**
	 * Returns null when there is no conflict. Otherwise it returns a message naming the first
	 * ticket whose class number fails the "T" rules.
	 */
	private static String validateResist(Connection mySqlconn,
			List<GoodsSalesItemPojo> goodsSalesTempList,String memberId,String useRuleId,
			List<GoodsTicketClassify> goodsTicketClassifyList) throws SQLException {
		String errorMs = null;
		if(StringUtils.isNullOrEmpty(useRuleId)) {
			return errorMs;
		}
		//过滤优惠券
		String useRuleIdTicket = "";
		String[] useRuleList = useRuleId.split(","); 
		if(useRuleList !=null && useRuleList.length>0) {
			for(int i=0; i<useRuleList.length; i++) {
				if(StringUtils.isNullOrEmpty(useRuleList[i])) {
					continue;
				}
				if(useRuleList[i].endsWith("T")) {
					if(StringUtils.isNullOrEmpty(useRuleIdTicket)) {
						useRuleIdTicket = useRuleList[i];
					} else 
					useRuleIdTicket = useRuleIdTicket + "," +useRuleList[i];
				}
			}
		}
		
		if(StringUtils.isNullOrEmpty(useRuleIdTicket)) {
			return errorMs;
		}
		for(GoodsSalesItemPojo pojo : goodsSalesTempList) {
			//规则参数
			Map<String,Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, pojo, null,goodsBaseMap);
			if(CommonUtils.isEmptyForList(pojo.getTicketPojoList())) {
				continue;
			}
			for(GoodsTicketPojo ticketPojo : pojo.getTicketPojoList()) {
				// One param map per goods line, with ticketNo overwritten for each of its tickets.
				param.put("ticketNo", ticketPojo.getClassNo());
				if(!checkInRules(useRuleIdTicket, param, goodsSalesTempList, memberId)) {
					errorMs = "该券无法和["+ticketPojo.getTicketName()+"]同时使用！";
					return errorMs;
				}
			}
		}
		return errorMs;
	}
	
	/**
	 * Looks up the ticket classes of the service lines and checks each class number against the
	 * "T" rules of useRuleId.
	 */
	private static String validateResistService(Connection mySqlconn,
			List<MsCardTypeDef> serviceSalesTempList,String memberId,String useRuleId) throws SQLException {
		String errorMs = null;
		if(StringUtils.isNullOrEmpty(useRuleId)) {
			return errorMs;
		}
		//过滤优惠券
		String useRuleIdTicket = "";
		String[] useRuleList = useRuleId.split(","); 
		if(useRuleList !=null && useRuleList.length>0) {
			for(int i=0; i<useRuleList.length; i++) {
				if(StringUtils.isNullOrEmpty(useRuleList[i])) {
					continue;
				}
				if(useRuleList[i].endsWith("T")) {
					if(StringUtils.isNullOrEmpty(useRuleIdTicket)) {
						useRuleIdTicket = useRuleList[i];
					} else 
					useRuleIdTicket = useRuleIdTicket + "," +useRuleList[i];
				}
			}
		}
		
		if(StringUtils.isNullOrEmpty(useRuleIdTicket)) {
			return errorMs;
		}
		
		String ticketIds = "";
		List<Object> ticketIdParams = new ArrayList<Object>();
		for (MsCardTypeDef item :  serviceSalesTempList) {
			if(!StringUtils.isNullOrEmpty(item.getTicketId())) {
				ticketIds = ticketIds + "?,";
				ticketIdParams.add(item.getTicketId());
			}
		}
		
		if(StringUtils.isNullOrEmpty(ticketIds)) {
			return errorMs;
		}
		// Two ticket ids give "(?,?)", which replaces {0}; the ids themselves are bound as
		// parameters.
		ticketIds = "(" +ticketIds.substring(0, ticketIds.length()-1)+")";
		String sql = DataBaseHelper.getSql("GoodsTicketClass.ticketId.queryList");
		sql = sql.replace("{0}", ticketIds);
		List<GoodsTicketClassify> goodsTicketClassUses = DataBaseHelper.queryAll(mySqlconn, GoodsTicketClassify.class, sql, ticketIdParams.toArray());
		List<GoodsSalesItemPojo> goodsSalesTempListTicket = new ArrayList<GoodsSalesItemPojo>();
		if(goodsTicketClassUses!=null && !goodsTicketClassUses.isEmpty()) {
			for (GoodsTicketClassify itemUse :  goodsTicketClassUses) {
				GoodsSalesItemPojo goodsPojo = new GoodsSalesItemPojo();
				// The class number goes into ticketId so the rule params see it as the ticket.
				goodsPojo.setTicketId(itemUse.getNo());
				goodsPojo.setRemarks(itemUse.getName());
				goodsSalesTempListTicket.add(goodsPojo);
			}
		}
		
		for(GoodsSalesItemPojo goodsItemTicket : goodsSalesTempListTicket) {
			//规则参数
			Map<String,Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItemTicket, null,new HashMap<String,GoodsBase>());
			if(!checkInServiceRules(useRuleIdTicket, param, serviceSalesTempList, memberId,null)) {
				errorMs = "该券无法和["+goodsItemTicket.getRemarks()+"]同时使用！";
				return errorMs;
			}
		}
		return errorMs;
	}

	private static Long setGoodsItemTicketShareMoney(List<GoodsSalesItemPojo> goodsSalesTempList,
			List<GoodsSalesItemPojo> relaGoodsList,Long ticketMoney,String ticketNo) {
		//重新获取原始优惠券使用中的金额
		Long realTicketMoney = -1L * ticketMoney;
		Long ticketInAllMoney = 0L;//优惠券关联的商品的总金额(扣除已经参与分摊的活动)
		Long sharePromMoney = 0L;//已参与分摊活动金额
		Long shareTicketMoney = 0L;//已均摊的优惠券金额
		//按可分摊金额从小到大排序
		relaGoodsList.sort((o1,o2) ->{
			Long sharePromMone1 = CommonUtils.isNullLong(o1.getSharePromMoney());
			Long shareTicketMoney1 = CommonUtils.isNullLong(o1.getShareTicketMoney());
			Long canShareMoney1 = (o1.getDealPrice() * o1.getSalesNumber()) - sharePromMone1 - shareTicketMoney1;
			Long sharePromMone2 = CommonUtils.isNullLong(o2.getSharePromMoney());
			Long shareTicketMoney2 = CommonUtils.isNullLong(o2.getShareTicketMoney());
			Long canShareMoney2 = (o2.getDealPrice() * o2.getSalesNumber()) - sharePromMone2 - shareTicketMoney2;
			return (int)(canShareMoney1 - canShareMoney2);
		});
		
		if(null != relaGoodsList && !relaGoodsList.isEmpty() && realTicketMoney > 0) {
			for(GoodsSalesItemPojo item : relaGoodsList) {
				sharePromMoney = CommonUtils.isNullLong(item.getSharePromMoney());
				shareTicketMoney = CommonUtils.isNullLong(item.getShareTicketMoney());
				//计算可均摊金额
				ticketInAllMoney = ticketInAllMoney + (item.getDealPrice() * item.getSalesNumber()) 
						- sharePromMoney - shareTicketMoney;  
			}
		}
		// Also covers an empty list or a non-positive ticket amount, and avoids dividing by zero
		// in the rate.
		if(ticketInAllMoney == 0) {
			return 0L;
		}
		Long calShareMoney = 0L;
		BigDecimal rate = new BigDecimal(realTicketMoney).divide(new BigDecimal(ticketInAllMoney), 10, RoundingMode.HALF_UP);
		BigDecimal goodsShareMoney = BigDecimal.ZERO;
		Long result = 0L;
		for(int i =0; i < relaGoodsList.size(); i++) {
			GoodsSalesItemPojo item = relaGoodsList.get(i);
			sharePromMoney = CommonUtils.isNullLong(item.getSharePromMoney());
			shareTicketMoney = CommonUtils.isNullLong(item.getShareTicketMoney());
			Long shareMoney = null;
			// The last line gets the exact remainder, so the shares add up to realTicketMoney.
			if(i == relaGoodsList.size() - 1){
				shareMoney = realTicketMoney - calShareMoney;
			} else {
				goodsShareMoney = rate.multiply(new BigDecimal((item.getDealPrice() * item.getSalesNumber()) 
						- sharePromMoney - shareTicketMoney));
				// Rounds the share to whole units through the money scale. With a scale of 100,
				// 12345.678 becomes 123.4568, then 12345.68, then 12346.
				goodsShareMoney = goodsShareMoney.divide(new BigDecimal(Global.getMoneyScale()),4,RoundingMode.HALF_DOWN);
				shareMoney = goodsShareMoney.multiply(new BigDecimal(Global.getMoneyScale())).
						setScale(0, RoundingMode.HALF_UP).longValue();
			}
			
			calShareMoney = calShareMoney + shareMoney;
			// The running total is never allowed above realTicketMoney; the excess comes off this
			// line's share.
			if(calShareMoney > realTicketMoney) {
				LOG.error("选券时->金额校准：：已分摊金额合计超过需分摊金额:"+calShareMoney+">"+realTicketMoney);
				Long diff = calShareMoney - realTicketMoney;
				calShareMoney = calShareMoney - diff;
				shareMoney = shareMoney - diff;
			}
			if(null != item.getShareTicketMoney()) {
				Long addShareMoney = shareMoney + item.getShareTicketMoney();
				item.setShareTicketMoney(addShareMoney);
			} else {
				item.setShareTicketMoney(shareMoney);
			}
			// A negative share aborts the whole sharing with a RuntimeException, after this line's
			// shareTicketMoney has already been written.
			if(shareMoney < 0) {
				LOG.error("优惠券金额为正数goodsSalesTempList：{}",JSON.toJSONString(goodsSalesTempList));
				LOG.error("优惠券金额为正数relaGoodsList：{}",JSON.toJSONString(relaGoodsList));
				LOG.error("优惠券金额为正数ticketMoney：{}",ticketMoney);
				throw new RuntimeException("优惠券分摊金额为正数, 请清空购物车商品再添加！！！");
			}
			// Over-allocation is pulled back from this line and carried as a negative result,
			// which later lines with room absorb. For example, payable 1000 with share 1200 gives
			// subtract -200, share 1000 and result -200; a later line with 500 free takes +200 and
			// result returns to 0.
			Long subtract = (item.getDealPrice() * item.getSalesNumber()) - Math.abs(CommonUtils.isNullLong(item.getShareTicketMoney()))
				- CommonUtils.isNullLong(item.getSharePromMoney());
			if(subtract < 0 && item.getShareTicketMoney() != 0) {
				item.setShareTicketMoney(item.getShareTicketMoney()+subtract);
				result = result+subtract;
			} else if (subtract > 0 && result != 0) {
				if(subtract >= Math.abs(result)) {
					item.setShareTicketMoney(item.getShareTicketMoney()+Math.abs(result));
					result = 0L;
				} else {
					item.setShareTicketMoney(item.getShareTicketMoney()+subtract);
					result = result+subtract;
				}
			}
			//优惠券信息中也进行赋值
			if(CommonUtils.isNotEmptyForList(item.getTicketPojoList()) && !StringUtils.isNullOrEmpty(ticketNo)) {
				Long finalShareMoney = shareMoney;
				item.getTicketPojoList().forEach(it -> {
					if(ticketNo.equals(it.getTicketNo())) {
						it.setTicketShareMoney(finalShareMoney);
						it.setSalesNumber(1l);
					}
				});
			}
			//放在最后赋值
			setGoodsItems(goodsSalesTempList,item);
		}
		
		// Zero when everything was placed, otherwise the negative amount that no line could take.
		return result;
		
	}
	
	private static Long setServiceItemTicketShareMoney(List<MsCardTypeDef> serviceSalesTempList,
			List<MsCardTypeDef> relaServiceList,Long ticketMoney,String ticketNo) {
		//重新获取原始优惠券使用中的金额
		LOG.error("tcls 折扣分摊前置 暂时保留方便定位 服务卡可用于分摊券折扣的卡 relaServiceList:"+JSON.toJSONString(relaServiceList));
		LOG.error("tcls 折扣分摊前置 暂时保留方便定位 服务用券的折扣金额 ticketMoney:"+JSON.toJSONString(ticketMoney));
		Long realTicketMoney = -1L * ticketMoney;
		Long ticketInAllMoney = 0L;//优惠券关联的商品的总金额(扣除已经参与分摊的活动)
		//计算可用商品均摊的金额
		if(null != relaServiceList && !relaServiceList.isEmpty() && realTicketMoney > 0) {
			for(MsCardTypeDef item : relaServiceList) {
				ticketInAllMoney = ticketInAllMoney + ((item.getTransactionPrice() * item.getCardNumber()) 
						- CommonUtils.isNullLong(item.getSharePromMoney()) - CommonUtils.isNullLong(item.getShareTicketMoney()));  
			}
		}
		if(ticketInAllMoney == 0) {
			// Unlike the goods version, this returns the original negative ticketMoney when there
			// is nothing to share, and otherwise a positive total.
			return ticketMoney;
		}
		if(realTicketMoney == 0) {
			return ticketMoney;
		}
		Long calShareMoney = 0L;
		// The ticket cannot take more than the services can absorb.
		if(realTicketMoney > ticketInAllMoney) {
			realTicketMoney = ticketInAllMoney;
		}
		for(int i =0; i < relaServiceList.size(); i++) {
			Long shareMoney = null;
			if(i == relaServiceList.size() - 1){
				shareMoney = realTicketMoney - calShareMoney;
			} else {
				Long remainingDiscount = (relaServiceList.get(i).getTransactionPrice() * relaServiceList.get(i).getCardNumber()) 
						- CommonUtils.isNullLong(relaServiceList.get(i).getSharePromMoney()) 
						- CommonUtils.isNullLong(relaServiceList.get(i).getShareTicketMoney());
				shareMoney = realTicketMoney * remainingDiscount / ticketInAllMoney;
				// Every line but the last is floored to a multiple of 100. For example, 1000 *
				// 3000 / 7000 = 428, which becomes 400.
				shareMoney = (shareMoney / 100)* 100;//向下取整为整百
				// A line never takes more than its own remaining amount.
				if(remainingDiscount <= shareMoney) {
					shareMoney = remainingDiscount;
				}
			}
			calShareMoney = calShareMoney + shareMoney;
			if(null != relaServiceList.get(i).getShareTicketMoney()) {
				Long addShareMoney = shareMoney + relaServiceList.get(i).getShareTicketMoney();
				relaServiceList.get(i).setShareTicketMoney(addShareMoney);
			} else {
				relaServiceList.get(i).setShareTicketMoney(shareMoney);
			}
			
			//优惠券信息中也进行赋值
			if(CommonUtils.isNotEmptyForList(relaServiceList.get(i).getTicketPojoList()) && !StringUtils.isNullOrEmpty(ticketNo)) {
				Long finalShareMoney = shareMoney;
				relaServiceList.get(i).getTicketPojoList().forEach(it -> {
					if(ticketNo.equals(it.getTicketNo())) {
						it.setTicketShareMoney(finalShareMoney);
						it.setSalesNumber(1l);
					}
				});
			}
			//放在最后赋值
			setServiceItems(serviceSalesTempList,relaServiceList.get(i));
		}
		return calShareMoney;
		
	}
	
}
