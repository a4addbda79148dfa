package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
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

/**
 * 活动销售处理
 */
public class GoodsSalesController {

	private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);

	
	/**
	 * Shared by all callers; each validate or resume call replaces the list with the one it just
	 * parsed.
	 */
	public static List<GoodsSalesItemPojo> 	curSalesList = null;           		//当前的销售列表
	public static Map<String,GoodsBase> 	goodsBaseMap = new HashMap<String, GoodsBase>();     //当前的商品基础信息
	
	
 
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

	
	
}
