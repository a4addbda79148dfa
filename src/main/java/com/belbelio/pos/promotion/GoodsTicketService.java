package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSales;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsTicketService {
	
	private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

	public static List<GoodsSalesItemPojo> curSalesGoodsList=null;
	public static Map<String,GoodsBase> goodsBaseMap = new HashMap<String, GoodsBase>();
	
	private static final long CACHE_TIME_OUT=2*60*1000;
	
	private static final Map<String,List<GoodsTicketRel>> promTicketRelMap = new HashMap<String,List<GoodsTicketRel>>();
	public static final Map<String,GoodsTicketClassify> tickClassMap = new HashMap<String,GoodsTicketClassify>();
	public static final Map<String,GoodsTicketPackage> tickPackageMap = new HashMap<String,GoodsTicketPackage>();
	private static final Map<String,List<GoodsTicketRel>> packTicketRelMap = new HashMap<String,List<GoodsTicketRel>>();
	
	/**
	 * 根据id查询优惠券信息
	 * @ Param [conn, ticketId]
	 * @ return com.belbelio.pos.promotion.GoodsTicket
	 */
	public static GoodsTicket queryTicketInfoById(Connection conn, String ticketId) {
		if(null == ticketId) return null;
		try {
			// 查询底表信息
			GoodsTicket ticketInfo = DataBaseHelper.queryOne(
					conn, GoodsTicket.class,"GoodsTicketById.query", new Object[] { ticketId});
			
			if(ticketInfo == null) {
				return null;
			}
			return ticketInfo;
		} catch (SQLException e) {
			LOG.error("查询券码信息失败：",e);
		}
		return null;
	}
	/**
	 * 根据id查询优惠券信息,查询会将查到的数据放入缓存,方便下次使用
	 * 注意:通过这个方法从缓存处查到的是原始信息,如果需要修改请先复制一份.
	 * @ Param [conn, ticketId, funcCacheMap]
	 * @ return com.belbelio.pos.promotion.GoodsTicket
	 */
	public static GoodsTicket queryTicketInfoById(Connection conn, String ticketId, Map<String,GoodsTicket> funcCacheMap) {
		if(null == ticketId) return null;
		
		GoodsTicket ticket = funcCacheMap.get(ticketId);
		if(null != ticket) {
			return ticket;
		}
		
		ticket = queryTicketInfoById(conn, ticketId);
		if(ticket != null) {
			// 优惠券数据存入缓存
			funcCacheMap.put(ticketId, ticket);
		}
		return ticket;
	}
	
	/**
	 * 批量根据id查询优惠券信息
	 * @ Param [mySqlConn, ticketIds]
	 * @ return java.util.List<com.belbelio.pos.promotion.GoodsTicket>
	 */
	public static List<GoodsTicket> batchQueryTicketInfoById(Connection mySqlConn, String ticketIds) {
		if(null == ticketIds) return null;
		try {
			// 查询底表信息
			String sql = DataBaseHelper.getSql("queryGoodsTicketByIds.query");
			Object[] idParams = splitIdList(ticketIds);
			sql = sql.replace("{0}", buildPlaceholders(idParams.length));
			
			// 查询信息
			List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(
					mySqlConn, GoodsTicket.class,sql, idParams);
			if (goodsTicketList == null) {
				return null;
			}

			return goodsTicketList;
		} catch (SQLException e) {
			LOG.error("查询券码信息失败：", e);
		}
		return null;
	}

	/**
	 * 将逗号分隔的id串拆分为参数数组（兼容带单引号的写法）
	 */
	private static Object[] splitIdList(String ids) {
		return Stream.of(ids.split(",")).map(String::trim)
				.map(v -> (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
						? v.substring(1, v.length() - 1).replace("''", "'") : v)
				.toArray(Object[]::new);
	}

	private static String buildPlaceholders(int count) {
		return Stream.generate(() -> "?").limit(count).collect(Collectors.joining(","));
	}

	/**
	 * 根据券码查询券码信息
	 * @ Param [conn, ticketNo]
	 * @ return com.belbelio.pos.promotion.GoodsTicket
	 */
	public static GoodsTicket queryTicketInfoByNo(Connection conn,String ticketNo) {
		try {
			// 查询底表信息
			GoodsTicket ticketInfo = DataBaseHelper.queryOne(
					conn, GoodsTicket.class,"GoodsTicketByNo.query", new Object[] { ticketNo});
			// 查询信息
			if(ticketInfo == null) {
				return null;
			}
			return ticketInfo;
		} catch (SQLException e) {
			LOG.error("查询券码信息失败：",e);
		} catch (Exception e) {
			LOG.error("查询券码信息失败：",e);
		}
		return null;
	}
	

	/**
	 * 根据id查询券类型信息，返回list
	 * @ Param [mySqlConn, ticketClassIds]
	 * @ return java.util.List<com.belbelio.pos.promotion.GoodsTicketClassify>
	 */
	public static List<GoodsTicketClassify> batchQueryTicketClassInfoById(Connection mySqlConn,String ticketClassIds) {
		try {
			// 查询底表信息
			String sql = DataBaseHelper.getSql("queryGoodsTicketClassifyByIds.query");
			Object[] idParams = splitIdList(ticketClassIds);
			sql = sql.replace("{0}", buildPlaceholders(idParams.length));
			
			
			List<GoodsTicketClassify> ticketClassList = DataBaseHelper.queryAll(
					mySqlConn, GoodsTicketClassify.class,sql, idParams);
			// 查询信息
			if(ticketClassList == null) {
				return null;
			}
			return ticketClassList;
		} catch (SQLException e) {
			LOG.error("查询券类型信息失败：",e);
		} catch (Exception e) {
			LOG.error("查询券类型信息失败：",e);
		}
		return null;
	}
	
	/**
	 * 送券时查询券关联信息
	 * @ Param [conn, tcketRel]
	 * @ return java.util.List<com.belbelio.pos.promotion.GoodsTicketRel>
	 */
	public static List<GoodsTicketRel> queryTicketRel4SendTickets(Connection conn, GoodsTicketRel tcketRel) {
		try {
			List<GoodsTicketRel> ticketRelList = null;
			if(null != tcketRel.getTicketClassId()) {
				ticketRelList = DataBaseHelper.queryAll(
						conn, GoodsTicketRel.class, "GoodsTicketRelation.query",
						new Object[] { tcketRel.getTicketClassId(), tcketRel.getTicketType(), tcketRel.getTicketClassId(), tcketRel.getTicketType()});
			}
			// 查询信息
			if(ticketRelList == null || ticketRelList.isEmpty()) {
				return null;
			}
			return ticketRelList;
		} catch (SQLException e) {
			LOG.error("查询券码促销关联信息失败：",e);
		} catch (Exception e) {
			LOG.error("查询券码促销关联信息失败：",e);
		}
		return null;
	}
	
	/**
	 * 查询券关联信息
	 * @ Param [mySqlconn, tcketRel]
	 * @ return java.util.List<com.belbelio.pos.promotion.GoodsTicketRel>
	 */
	public static List<GoodsTicketRel> queryTicketRel(Connection mySqlconn, GoodsTicketRel tcketRel) {
		try {
			// 有缓存的查询优惠规则关联信息

			List<GoodsTicketRel> ticketRelList = null;
			if(null != tcketRel.getPromotionId()) {
				if(null != tcketRel.getTicketClassId()) {
					ticketRelList = queryPromTicketRelWithCache(mySqlconn,tcketRel.getPromotionId()
							,tcketRel.getTicketClassId(), tcketRel.getTicketType());
				}else {
					ticketRelList = queryPromTicketRelWithCache(mySqlconn,tcketRel.getPromotionId(), tcketRel.getTicketType());
				}
			}
			// 查询信息
			if(ticketRelList == null || ticketRelList.isEmpty()) {
				return null;
			}
			
			return ticketRelList;
		}  catch (Exception e1) {
			LOG.error("查询券码促销关联信息失败！", e1);
		}
		return null;
	}
	
	/**
	 * 查询用户当前可用的某个类型的券
	 * @ Param [mySqlconn, cond]
	 * @ return java.util.List<com.belbelio.pos.promotion.GoodsTicket>
	 */
	public static List<GoodsTicket> queryMemberTickets(Connection mySqlconn, GoodsTicket cond) {
		try {
			// 查询信息
			List<GoodsTicket> ticketList = DataBaseHelper.queryAll(mySqlconn, GoodsTicket.class,
					"MemberTickets.query",
					new Object[] {cond.getMemberId(), cond.getIsDigital(), cond.getStatus(), cond.getClassId() });
			if (ticketList != null) {
				return ticketList;
			}
		} catch (SQLException e) {
			LOG.error("查询券码信息失败：",e);
		}catch(Exception e1) {
			LOG.error("查询券码信息失败！", e1);
		}
		return null;
	}
	
	/**
	 * 消费优惠券,更新优惠券信息
	 * @ Param [cond, memberId, conn]
	 * @ return java.lang.String
	 */
	public static String consumeTicket(GoodsTicket cond,String memberId,Connection conn) throws SQLException {
		
		// 更新优惠券信息
		int updateFlag = 0;
		updateFlag = DataBaseHelper.update(conn, "GoodsTicket.update", 
				cond.getStatus(),cond.getUsedTime(),memberId, 
				cond.getPromotionId(),null, cond.getExField9(), cond.getId());

		if(updateFlag == 0) {
			return JSON.toJSONString(JsonResultFactory.error("更新优惠券失败,不存在此优惠券或条件不满足"));
		}
		return null;
	}
	
	/**
	 * 消费优惠券,（不绑定会员）
	 * @ Param [cond, conn]
	 * @ return java.lang.String
	 */
	public static String consumeTicketNotMember(GoodsTicket cond,Connection conn) throws SQLException {
		
		// 更新优惠券信息
		int updateFlag = 0;
		updateFlag = DataBaseHelper.update(conn, "GoodsTicket.updateByNotMember", 
				cond.getStatus(),cond.getUsedTime(), 
				cond.getPromotionId(),null, cond.getExField9(), cond.getId());

		if(updateFlag == 0) {
			return JSON.toJSONString(JsonResultFactory.error("更新优惠券失败,不存在此优惠券或条件不满足"));
		}
		return null;
	}
	
	/**
	 * 撤销中退回优惠券
	 * @ Param [ticketId, conn]
	 */
	public static void refundTicket(String ticketId,Connection conn) throws SQLException {

		// 更新优惠劵优惠券信息
		DataBaseHelper.update(conn, "GoodsTicket.refund", ticketId);
	}
	
	/**
	 * 券码获取小票号
	 * @ Param [ticketIds, classifyMode]
	 * @ return java.lang.String
	 */
	public static String goodsTicketGetSalesNo(String ticketIds,String classifyMode) {
		
    	Connection mySqlconn = null;
    	Connection h2Sqlconn = null;
    	Map<String,Object> map = new HashMap<String, Object>();
    	try {
    		h2Sqlconn = DataBaseHelper.getLocalH2DBConn();
    		mySqlconn = DataBaseHelper.getMysqlConn();
    		
    		//1 校验参数
    		if(StringUtils.isNullOrEmpty(ticketIds)) {
    			return JSON.toJSONString(JsonResultFactory.error("校验优惠券信息获取失败"));
    		}
    		// 单引号转义后拼成 SQL 字符串列表
    		ticketIds = Stream.of(ticketIds.split(",")).map(v ->"'".concat(v.replace("'", "''")).concat("'")).collect(Collectors.joining(","));
    		String sql = null;
    		List<GoodsSales> list = new ArrayList<GoodsSales>();
    	
    		if("goods".equals(classifyMode)) {
    			sql = DataBaseHelper.getSql("goodsTicketIdsGetSales.query");
    			
    			String ticketSql = DataBaseHelper.getSql("findGoodsTicketByNos.query");
    			ticketSql = ticketSql.replace("{0}",ticketIds );
    			List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlconn, GoodsTicket.class, ticketSql, new Object[] {});
    			if(CommonUtils.isNotEmptyForList(goodsTicketList)) {
    				ticketIds = goodsTicketList.stream().map(it ->"'".concat(it.getId()).concat("'"))
    						.distinct().collect(Collectors.joining(","));
    			}
    		}else if("freight".equals(classifyMode)) {
    			sql = DataBaseHelper.getSql("freightTicketIdGetSales.query");
    		}else {
    			sql = DataBaseHelper.getSql("serivceTicketIdGetSaes.query");
    		}
    		
    		sql = sql.replace("{0}", ticketIds);
    		
    		if("goods".equals(classifyMode)) {
    			list = DataBaseHelper.queryAll(h2Sqlconn, GoodsSales.class, sql, new Object[] {});
    		}
    		if(CommonUtils.isEmptyForList(list)) {
    			list = DataBaseHelper.queryAll(mySqlconn, GoodsSales.class, sql, new Object[] {});
    		}
    		
    		if (list != null) {
    			map.put("salesNoList", list);
    		}
		} catch (SQLException e) {
			LOG.error("校验优惠券失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("校验优惠券失败"));
		} catch (Exception e) {
			LOG.error("校验优惠券失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("校验优惠券失败"));
		}finally {
			DataBaseHelper.closeWithoutException(h2Sqlconn);
			try {
				DbUtils.close(mySqlconn);
			}catch(SQLException e) {
				 LOG.error("关闭数据库连接失败：",e);
			}
		}
    	
    	return JSON.toJSONString(JsonResultFactory.success("校验优惠券是否绑定未支付订单", map));
	}
	
	/**
	 * 校验优惠券是否可以使用
	 * @ Param [memberId, salesItemListJStr]
	 * @ return java.lang.String
	 */
	public static String validateTicketsByGoods(String memberId, String salesItemListJStr) {

		Connection mySqlConn = null;
		try {
			mySqlConn = DataBaseHelper.getMysqlConn();
			// 1 参数校验
			List<GoodsSalesItemPojo> goodsSalesTempList = JSON.parseArray(salesItemListJStr, GoodsSalesItemPojo.class);
			if (null == goodsSalesTempList || (goodsSalesTempList.size() < 1)) {
				return JSON.toJSONString(JsonResultFactory.success("商品列表为空！", goodsSalesTempList));
			}
			List<GoodsSalesItemPojo> goodsReturnList = new ArrayList<GoodsSalesItemPojo>();
			List<GoodsSalesItemPojo> goodsList = new ArrayList<GoodsSalesItemPojo>();
			List<GoodsSalesItemPojo> ticketList = new ArrayList<GoodsSalesItemPojo>();
			for (GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
				if (null != goodsItem.getTicketId()) {
					ticketList.add(goodsItem);
					continue;
				}
				goodsItem.setInTicketFlag(false);
				goodsList.add(goodsItem);
			}
			goodsReturnList.addAll(goodsList);

			if (ticketList.size() < 1) {
				return JSON.toJSONString(JsonResultFactory.success("没有使用优惠券！", goodsSalesTempList));
			}
			
			//2 找出当前可以享受活动的商品列表
			curSalesGoodsList = goodsList;
			if(CollectionUtils.isNotEmpty(curSalesGoodsList)) {
				List<String> goodsIdList = curSalesGoodsList.stream().map(p->p.getGoodsId()).collect(Collectors.toList());
				goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
			}
			
			//3 优惠券校验使用
			Map<String,Long> ticketClassNum = new HashMap<String,Long>();
			for(GoodsSalesItemPojo ticketPojo : ticketList) {
				boolean useFlag = false;
				//根据券码ID查询券码信息
				String ticketId = ticketPojo.getTicketId();
				GoodsTicket ticket = queryTicketInfoById(mySqlConn, ticketId);
				
				//根据券种ID查询券种信息
				GoodsTicketClassify ticketClass = queryTicketClassInfoByIdCache(mySqlConn, ticket.getClassId());
				if(null == ticketClass) {
					return JSON.toJSONString(JsonResultFactory.error("券类型定义数据异常，为空！", null));
				}
				
				if (StringUtils.isNullOrEmpty(ticket.getMemberId()) || ticket.getMemberId().equals(memberId)) {
					String type = ticketClass.getType();
					String useRuleId = ticketClass.getUseRuleId();
					
					long allMoney = 0;
					int allNumber = 0;
					
					long dealAllMoney = 0;
					long times = 0;
					if(null != goodsList && goodsList.size()>0) {
						for(GoodsSalesItemPojo goodsItem : goodsList) {
							boolean flag = false;
							goodsItem.setInTicketFlag(false);
							if(!StringUtils.isNullOrEmpty(useRuleId)) {
								//检查商品是否符合使用规则
								Map<String,Object> param = PromotionUtils.bulidPromotionRuleParam(memberId,goodsItem,null,goodsBaseMap);
								flag = checkInRules(useRuleId,param,goodsSalesTempList,memberId);
							}else {
								flag = true;
							}
							if (flag) {
								dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
							}
							
							if(flag && "1".equals(type)){
								//单品可以使用
								goodsItem.setInTicketFlag(true);
								break;
							}else if(flag && "2".equals(type)){
								//全场满NNNN可用
								goodsItem.setInTicketFlag(true);
								allMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
								continue;
							}else if(flag && "3".equals(type)){
								//单品满N件可用
								goodsItem.setInTicketFlag(true);
								allNumber += goodsItem.getSalesNumber();
								continue;
							}
						}
						
						//确定是否可以使用优惠券
						if("1".equals(type)) {
							useFlag = true;
						}
						
						if("2".equals(type) && null != ticketClass.getFullMoney() ) {
							if(0 == ticketClass.getFullMoney()) {
								useFlag = true;
								times = 99;
							}else if(allMoney >= ticketClass.getFullMoney()) {
								useFlag = true;
								times = allMoney/ticketClass.getFullMoney();
							}
						}else if("3".equals(type) && null != ticketClass.getFullNum()) {
							if(0L == ticketClass.getFullNum().longValue()) {
								useFlag = true;
								times = 99;
							}else if(allNumber >= ticketClass.getFullNum().intValue()) {
								useFlag = true;
								times = allNumber/ticketClass.getFullNum().intValue();
							}
						}else if("5".equals(type)) {
							useFlag = true;
							times = 99;
						}
						
						if(times > 0 && ticketClass.getUseIncreaseMultiple() > 0) {
							if(ticketClass.getUseIncreaseMultiple() < times) {
								times = ticketClass.getUseIncreaseMultiple();
							}
						}
						
						int useTimes = 1;
						Long ticketMoney = 0L;
						//可以使用，保存此优惠券
						if(useFlag) {
							if("1".equals(ticketClass.getUseIncrease())) {
								//允许多次累加的优惠券，一定要比对同一个券种下同时有几张可以使用的，
								for(GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
									if(null != goodsItem.getTicketId()) {
										GoodsTicket useTicket = queryTicketInfoById(mySqlConn, goodsItem.getTicketId());
										if(null != useTicket && ticketClass.getId().equals(useTicket.getClassId())) {
											useTimes = useTimes + 1;
											ticketMoney = ticketMoney + Long.valueOf(useTicket.getMoney());
										}
									}
								}
							}
							
							long money = Long.valueOf(ticket.getMoney());
							if(useTimes == 1) {
								if(money > dealAllMoney) {
									//金额大于成交金额的处理，返回负的成交金额
									ticketMoney = -1L*dealAllMoney;
								}else {
									//正常情况下，返回负的优惠券金额
									ticketMoney = -1L*money;
								}
							}else if(useTimes > 1) {
								if((money * useTimes - dealAllMoney) > 0 && (money * useTimes - dealAllMoney) < money) {
									//同一券种下，前多个优惠券之和刚好大于成交金额或等于成交金额处理
									Long dealMoney = dealAllMoney - money*(useTimes - 1);
									
									ticketMoney = -1L*dealMoney;
								}else if((money * useTimes - dealAllMoney) <= 0) {
									//同一券种下，优惠券之和未超出成交金额，按正常处理
									ticketMoney = -1L*money;
								}
							}
							
							if("1".equals(ticketClass.getUseIncrease())) {
								//记录用于校验累计次数
								if(!ticketClassNum.isEmpty() && null != ticketClassNum.get(ticketClass.getId())) {
									Long classNum = ticketClassNum.get(ticketClass.getId());
									if(null != classNum) {
										if(classNum >= times) {
											//超过次数限制就不再保存了
											continue;
										}
										
										classNum =classNum+1;
										ticketClassNum.put(ticketClass.getId(), classNum);
									}
								}else {
									ticketClassNum.put(ticketClass.getId(), 1L);
								}
							}
							
							goodsReturnList.add(ticketPojo);
						}else {
							//不满足优惠券条件，分摊金额需要清空，释放商品
							for(GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
								goodsItem.setInTicketFlag(false);
								goodsItem.setShareTicketMoney(null);
							}
						}
						continue;
					}
				}else {
					continue;
				}
			}

			return JSON.toJSONString(JsonResultFactory.success("校验优惠券成功", goodsReturnList));

		}catch (SQLException e) {
			LOG.error("校验优惠券失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("校验优惠券失败"));
		} catch (Exception e) {
			LOG.error("校验优惠券失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("校验优惠券失败"));
		} finally {
			try {
				DbUtils.close(mySqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}
	
}
