/*
 * Validates, applies, issues and reports coupons (tickets) for the point of sale, working through
 * DataBaseHelper against a remote MySQL connection and a local H2 connection. The use paths parse
 * a JSON cart and run the ticket through status, date, store, member and exclusivity checks. They
 * then compute a negative ticket amount, spread it over the matching lines with
 * setGoodsItemTicketShareMoney or setServiceItemTicketShareMoney, and return a JSON result. The
 * send paths build GoodsTicket objects with buildGoodsTicket or goodsTicket and batch-insert them.
 * Static fields hold the current cart goods and goods base map for rule checks, plus four caches
 * whose entries expire after two minutes.
 */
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
import com.belbelio.common.utils.jsonresult.JsonResultSuccess;
import com.belbelio.pos.service.MsCardTypeDef;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.login.Shop;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.math.RoundingMode;
import com.belbelio.pos.login.User;
import com.belbelio.pos.goods.GoodsSalesDetail;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import com.belbelio.pos.goods.GoodsSendTicketRelsUtils;
import com.belbelio.pos.goods.enums.TicketSendBusinessEnum;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.shop.ShopService;
import java.util.Random;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.GoodsSalesTicketRecycleRecordUtils;
import com.belbelio.pos.supermember.MsSuperMemberUtil;
import com.belbelio.pos.service.ServiceCardDef;

/**
 * Every member is static, so all callers share the same caches and the same curSalesGoodsList and
 * goodsBaseMap values. There is no instance state to set up, and nothing here resets the shared
 * fields between calls; each flow simply overwrites them.
 */
public class GoodsTicketService {
	
	private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

	/**
	 * Set by validateTicketsByGoods, the private useTicketsByGoods, testSendTicketsByGoods and
	 * sendTicketsByGoods just before they evaluate rules. It holds whichever cart the latest of
	 * those calls was working on, because every one of them replaces it.
	 */
	public static List<GoodsSalesItemPojo> curSalesGoodsList=null;
	/**
	 * Maps goods id to GoodsBase for the cart being checked. It is passed to
	 * PromotionUtils.bulidPromotionRuleParam and read directly by validateResist. Each flow
	 * assigns a new map, or the caller-supplied one in the private useTicketsByGoods, before it
	 * runs any rule.
	 */
	public static Map<String,GoodsBase> goodsBaseMap = new HashMap<String, GoodsBase>();
	
	/**
	 * Two minutes in milliseconds: 2 × 60 × 1000 = 120000. Every cache below compares
	 * System.currentTimeMillis() with getObjectCreateTime() of the cached object and drops the
	 * entry once the difference passes this value.
	 */
	private static final long CACHE_TIME_OUT=2*60*1000;
	
	/**
	 * Keyed by promotionId + "##" + ticketType, for example "P1##S". A whole list shares one
	 * freshness check, which reads the creation time of its first element.
	 */
	private static final Map<String,List<GoodsTicketRel>> promTicketRelMap = new HashMap<String,List<GoodsTicketRel>>();
	/**
	 * Ticket class cache keyed by class id. queryTicketClassListWithCache stores deep clones and
	 * getTicketClassFromCache hands out deep clones, so callers that change a class, such as
	 * setMoney in the send paths, never alter the cached copy.
	 */
	public static final Map<String,GoodsTicketClassify> tickClassMap = new HashMap<String,GoodsTicketClassify>();
	/**
	 * Ticket package cache keyed by package id. Unlike tickClassMap, getTicketPackageFromCache
	 * returns the stored object itself, so any change made by a caller is seen by later reads
	 * until the entry expires.
	 */
	public static final Map<String,GoodsTicketPackage> tickPackageMap = new HashMap<String,GoodsTicketPackage>();
	/**
	 * Child ticket relations of a package, keyed by package id. An empty list is treated as a
	 * cache miss by queryPackageTicketRDetailFromCache, so packages with no children are queried
	 * again on every call.
	 */
	private static final Map<String,List<GoodsTicketRel>> packTicketRelMap = new HashMap<String,List<GoodsTicketRel>>();
	
	/**
	 * 根据id查询优惠券信息
	 * @ Param [conn, ticketId]
	 * @ return com.belbelio.pos.promotion.GoodsTicket
	 */
	public static GoodsTicket queryTicketInfoById(Connection conn, String ticketId) {
		// A null id returns null without touching the database. Because a SQLException is also
		// logged and turned into null, a null result means either "no such ticket" or "query
		// failed"; callers cannot tell the two apart.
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
		
		// funcCacheMap belongs to the caller and usually lives for one request, as funcTicketMap
		// does in useTicketsByService. A hit is returned as is, so changing it changes the cached
		// object too, which is what the javadoc warns about.
		GoodsTicket ticket = funcCacheMap.get(ticketId);
		if(null != ticket) {
			return ticket;
		}
		
		ticket = queryTicketInfoById(conn, ticketId);
		// Only tickets that were found are stored. A missing id is therefore looked up again every
		// time it is asked for in the same request.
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
		// Accepts a comma-separated id string whose pieces may be quoted, as built by
		// escapeSqlLiteral or toSqlStringLiteral. A null string returns null; a failed query is
		// logged and also yields null.
		if(null == ticketIds) return null;
		try {
			// 查询底表信息
			String sql = DataBaseHelper.getSql("queryGoodsTicketByIds.query");
			// splitIdList turns "'a','b'" into ["a","b"]. buildPlaceholders(2) gives "?,?", which
			// replaces "{0}" in the named query, so the ids travel as bind parameters rather than
			// as SQL text.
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
		// Each piece is trimmed. When it is at least two characters long and wrapped in single
		// quotes, the quotes are removed and any doubled quote '' becomes a single '. Example:
		// "'o''k', x" becomes ["o'k", "x"]. An empty input yields one empty-string parameter,
		// because "".split(",") returns [""].
		return Stream.of(ids.split(",")).map(String::trim)
				.map(v -> (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
						? v.substring(1, v.length() - 1).replace("''", "'") : v)
				.toArray(Object[]::new);
	}

	private static String buildPlaceholders(int count) {
		// Produces one "?" per id joined by commas: a count of 3 gives "?,?,?" and 0 gives an
		// empty string.
		return Stream.generate(() -> "?").limit(count).collect(Collectors.joining(","));
	}

	/**
	 * 根据券码查询券码信息
	 * @ Param [conn, ticketNo]
	 * @ return com.belbelio.pos.promotion.GoodsTicket
	 */
	public static GoodsTicket queryTicketInfoByNo(Connection conn,String ticketNo) {
		// Looks the ticket up by its number rather than its id. Any exception, SQL or otherwise,
		// is logged and returns null, so a null ticketNo simply reaches the query as a null
		// parameter.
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
		// Same splitting and placeholder scheme as batchQueryTicketInfoById, but it returns class
		// definitions. Any failure, including a null id string failing in split, is caught by one
		// of the handlers and returns null.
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
		// The named query receives the class id and ticket type twice, four parameters in total.
		// Without a class id no query runs, and both a null and an empty result are returned as
		// null.
		try {
			List<GoodsTicketRel> ticketRelList = null;
			// When the class id is missing the list stays null, which the check below turns into a
			// null return.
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
		// Relations come from the two-minute cache, filtered to one class when a class id is
		// given. A relation without a promotion id never queries and returns null.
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
		// Parameters are memberId, isDigital, status and classId, in that order, as the named
		// query expects. A null list or any failure ends in null.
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
		// The fifth bound value is always null. The row is updated only if the named statement's
		// conditions match, so a zero count means the ticket is missing or in the wrong state.
		// SQLException propagates so the caller can roll back; this method does not commit.
		updateFlag = DataBaseHelper.update(conn, "GoodsTicket.update", 
				cond.getStatus(),cond.getUsedTime(),memberId, 
				cond.getPromotionId(),null, cond.getExField9(), cond.getId());

		// Returns an error JSON string on failure and null on success, so callers test for a
		// non-null return to detect failure.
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
		// Same as consumeTicket but without the member id argument, so it binds six values instead
		// of seven.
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
		
    	// Both connections are opened before the parameters are checked; the finally block closes
    	// them on every path, including the early error return.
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
    		// 反斜杠与单引号转义后拼成 SQL 字符串列表
    		ticketIds = Stream.of(ticketIds.split(",")).map(v ->"'".concat(escapeSqlLiteral(v)).concat("'")).collect(Collectors.joining(","));
    		String sql = null;
    		List<GoodsSales> list = new ArrayList<GoodsSales>();
    	
    		// In "goods" mode the input holds ticket numbers, which are first resolved to ids.
    		// When none are found the quoted numbers themselves are used for the sales query.
    		if("goods".equals(classifyMode)) {
    			sql = DataBaseHelper.getSql("goodsTicketIdsGetSales.query");
    			
    			String ticketSql = DataBaseHelper.getSql("findGoodsTicketByNos.query");
    			ticketSql = ticketSql.replace("{0}",ticketIds );
    			List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlconn, GoodsTicket.class, ticketSql, new Object[] {});
    			if(CommonUtils.isNotEmptyForList(goodsTicketList)) {
    				// Rebuilds the quoted list from the ids found, removing duplicates, so the
    				// sales query below matches on ticket ids.
    				ticketIds = goodsTicketList.stream().map(it ->"'".concat(it.getId()).concat("'"))
    						.distinct().collect(Collectors.joining(","));
    			}
    		}else if("freight".equals(classifyMode)) {
    			sql = DataBaseHelper.getSql("freightTicketIdGetSales.query");
    		}else {
    			sql = DataBaseHelper.getSql("serivceTicketIdGetSaes.query");
    		}
    		
    		sql = sql.replace("{0}", ticketIds);
    		
    		// Only goods mode tries the local H2 database first; freight and service modes start
    		// with an empty list and always go to MySQL.
    		if("goods".equals(classifyMode)) {
    			list = DataBaseHelper.queryAll(h2Sqlconn, GoodsSales.class, sql, new Object[] {});
    		}
    		// An empty H2 result falls back to MySQL with the same SQL text.
    		if(CommonUtils.isEmptyForList(list)) {
    			list = DataBaseHelper.queryAll(mySqlconn, GoodsSales.class, sql, new Object[] {});
    		}
    		
    		// salesNoList is added only when the query returned a list, so the success result can
    		// carry an empty map.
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

		// Splits the cart into goods lines and ticket lines, then checks each ticket line against
		// the goods lines. The result lists the goods lines plus the ticket lines that passed; a
		// ticket that fails is left out rather than reported.
		Connection mySqlConn = null;
		try {
			mySqlConn = DataBaseHelper.getMysqlConn();
			// 1 参数校验
			List<GoodsSalesItemPojo> goodsSalesTempList = JSON.parseArray(salesItemListJStr, GoodsSalesItemPojo.class);
			// An empty or unparsable cart is a success that echoes the input back.
			if (null == goodsSalesTempList || (goodsSalesTempList.size() < 1)) {
				return JSON.toJSONString(JsonResultFactory.success("商品列表为空！", goodsSalesTempList));
			}
			List<GoodsSalesItemPojo> goodsReturnList = new ArrayList<GoodsSalesItemPojo>();
			List<GoodsSalesItemPojo> goodsList = new ArrayList<GoodsSalesItemPojo>();
			List<GoodsSalesItemPojo> ticketList = new ArrayList<GoodsSalesItemPojo>();
			// A line with a ticket id is a ticket line; every other line is a goods line and
			// starts with its in-ticket flag cleared.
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
				// With no ticket lines there is nothing to check, so the original cart is
				// returned.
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
				// Reads the ticket and its class one at a time; the class goes through the
				// two-minute cache.
				GoodsTicket ticket = queryTicketInfoById(mySqlConn, ticketId);
				
				//根据券种ID查询券种信息
				GoodsTicketClassify ticketClass = queryTicketClassInfoByIdCache(mySqlConn, ticket.getClassId());
				if(null == ticketClass) {
					return JSON.toJSONString(JsonResultFactory.error("券类型定义数据异常，为空！", null));
				}
				
				// The ticket is checked only if it has no owner or belongs to memberId; a ticket
				// bound to someone else is skipped and so not returned.
				if (StringUtils.isNullOrEmpty(ticket.getMemberId()) || ticket.getMemberId().equals(memberId)) {
					String type = ticketClass.getType();
					String useRuleId = ticketClass.getUseRuleId();
					
					long allMoney = 0;
					int allNumber = 0;
					
					long dealAllMoney = 0;
					long times = 0;
					// For each goods line the use rules decide a flag, or every line matches when
					// the class has no rules. The sum dealAllMoney collects the deal price ×
					// quantity of all matching lines, whatever the class type.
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
							
							// Type "1" stops at the first matching line. Types "2" and "3" keep
							// going to build the money and quantity totals, for example two lines
							// of 3000 × 2 give allMoney 12000.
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
						
						// A full-money threshold of zero allows 99 uses. Otherwise times is how
						// many thresholds the total covers: allMoney 25000 with fullMoney 10000
						// gives 2.
						if("2".equals(type) && null != ticketClass.getFullMoney() ) {
							if(0 == ticketClass.getFullMoney().longValue()) {
								useFlag = true;
								times = 99;
							}else if(allMoney >= ticketClass.getFullMoney().longValue()) {
								useFlag = true;
								times = allMoney/ticketClass.getFullMoney().longValue();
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
						
						// A positive useIncreaseMultiple caps times: 5 possible uses with a
						// multiple of 3 become 3.
						if(times > 0 && ticketClass.getUseIncreaseMultiple() > 0) {
							if(ticketClass.getUseIncreaseMultiple() < times) {
								times = ticketClass.getUseIncreaseMultiple();
							}
						}
						
						int useTimes = 1;
						Long ticketMoney = 0L;
						//可以使用，保存此优惠券
						if(useFlag) {
							// For stackable classes the loop counts every cart ticket of the same
							// class. It visits the ticket being checked as well, so with one such
							// ticket useTimes ends at 2, and ticketMoney sums their face values.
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
							
							// With one use the amount is the negative face value, limited by the
							// matching total: money 5000 and dealAllMoney 3000 give -3000.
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
								// With several uses the overshoot is money × useTimes −
								// dealAllMoney. When it lies between 0 and money, only the
								// remainder is taken: money 1000, useTimes 3 and deal 2500 give an
								// overshoot of 500 and an amount of -(2500 − 2000) = -500.
								if((money * useTimes - dealAllMoney) > 0 && (money * useTimes - dealAllMoney) < money) {
									//同一券种下，前多个优惠券之和刚好大于成交金额或等于成交金额处理
									Long dealMoney = dealAllMoney - money*(useTimes - 1);
									
									ticketMoney = -1L*dealMoney;
								}else if((money * useTimes - dealAllMoney) <= 0) {
									//同一券种下，优惠券之和未超出成交金额，按正常处理
									ticketMoney = -1L*money;
								}
							}
							
							// Counts accepted tickets per class. Once the count reaches times,
							// later tickets of that class are skipped without being added to the
							// result.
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

			// Ticket lines are appended after all goods lines, in cart order.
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


    /**
     * 规则验证
     */
    private static boolean checkInRules(String ruleIds,Map<String,Object> param,List<GoodsSalesItemPojo> curSalesList,String memberId){
        // Rules are OR-ed: "r1,r2" is true when either rule passes. A null or empty list returns
        // false, so callers treat "no rules" separately.
        boolean flag = false;
        if(StringUtils.isNullOrEmpty(ruleIds)){
            return flag;
        }

        String[] ruleIdList = ruleIds.split("\\,");

        for(String ruleId :ruleIdList){
            boolean excuteFlag = PromotionUtils.excutePromotionRule(ruleId,param,curSalesList, memberId);

            if(excuteFlag){
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * 规则验证
     */
    private static boolean checkInServiceRules(String ruleIds,Map<String,Object> param,List<MsCardTypeDef> curSalesList,String memberId,String ruleId){
        // Same OR logic as checkInRules, evaluated through the service variant of the rule engine
        // with the service cart list.
        boolean flag = false;
        if(StringUtils.isNullOrEmpty(ruleIds)){
            return flag;
        }

        String[] ruleIdList = ruleIds.split("\\,");

        for(String eachRuleId :ruleIdList){
            boolean executeFlag = PromotionUtils.
                    executeServicePromotionRule(eachRuleId, param, curSalesList);

            if(executeFlag){
                flag = true;
                ruleId=eachRuleId;
                break;
            }
        }

        return flag;
    }

    /**
     * 转义SQL字符串字面量中的反斜杠与单引号
     */
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled and single quotes doubled, so it's becomes it''s and a\b becomes
        // a\\b. Callers add the surrounding quotes themselves.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Opens both connections and calls the private overload with no preloaded ticket, class, cart
     * tickets or goods map, so that overload loads everything it needs. Any exception rolls back
     * MySQL and returns the generic error; both connections are always closed.
     */
    public static String useTicketsByGoods(Object totalPriceObject, String ticketNo, String salesInfoJStr,
        String salesItemListJStr, String goodsPromotionRelationJson, String preSalesActivity) {
        Connection mySqlconn = null;
        Connection h2DBConn = null;
        try {
            mySqlconn = DataBaseHelper.getMysqlConn();
            h2DBConn = DataBaseHelper.getLocalH2DBConn();
            String result = useTicketsByGoods(totalPriceObject, ticketNo, salesInfoJStr, salesItemListJStr, goodsPromotionRelationJson, preSalesActivity, mySqlconn,
                h2DBConn,null,null,null,null,null);
            return result;
        } catch (Exception e) {
            DataBaseHelper.rollbackWithoutException(mySqlconn);
            LOG.error("使用优惠券失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(mySqlconn);
            DataBaseHelper.closeWithoutException(h2DBConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
    }

    /**
     * Applies several tickets one after another. Each successful call's cart, total and ticket
     * list feed the next call, and the method stops at the first ticket that fails.
     */
    public static String batchUseTicketsByGoods(Object totalPriceObject, String ticketIds, String salesInfoJStr,
        String salesItemListJStr, String goodsPromotionRelationJson, String preSalesActivity, Object useMergeTicketCount) {
        Connection mySqlconn = null;
        Connection h2DBConn = null;
        try {
            // An empty id list is rejected before any connection is opened.
            if (StringUtils.isNullOrEmpty(ticketIds)) {
                return JSON.toJSONString(JsonResultFactory.error("没获取到券码，请重新输入！", null));
            }
            mySqlconn = DataBaseHelper.getMysqlConn();
            h2DBConn = DataBaseHelper.getLocalH2DBConn();
            DataBaseHelper.getSql("GoodsTicketByNos.query");
            List<String> list = new ArrayList<>();
            // Copied into a mutable list because the ids of tickets already in the cart are
            // appended below; Arrays.asList alone does not support add.
            list.addAll(Arrays.asList(ticketIds.split(",")));
            // useCount is only used in the success message; useMergeTicketCount overrides the
            // default of "ids given".
            int useCount = list.size();
            if (null != useMergeTicketCount) {
                useCount = Integer.parseInt(String.valueOf(useMergeTicketCount));
            }
            List<GoodsSalesItemPojo> goodsSalesTempList = JSON.parseArray(salesItemListJStr, GoodsSalesItemPojo.class);
            //购物车优惠券ids
            List<String> cartTicketIds = new ArrayList<>();
            // The early return inside forEach only skips that line; lines without a ticket id add
            // nothing.
            goodsSalesTempList.forEach(it -> {
                if (StringUtils.isNullOrEmpty(it.getTicketId())) {
                    return;
                }
                list.add(it.getTicketId());
                cartTicketIds.add(it.getTicketId());
            });
            // Requested and cart ids are deduplicated, escaped and quoted.
            // batchQueryTicketInfoById then strips the quotes again and binds them as parameters.
            String ticketJoin = list.stream().distinct().map(id -> "'".concat(escapeSqlLiteral(id)).concat("'"))
                .collect(Collectors.joining(","));
            //当前使用及购物车中的优惠券list
            List<GoodsTicket> goodsTickets = batchQueryTicketInfoById(mySqlconn, ticketJoin);
            // Classes for all tickets are loaded in one cached batch; the cart subset is derived
            // from it without another query.
            List<String> classIdList = goodsTickets.stream().map(it -> it.getClassId()).distinct().collect(Collectors.toList());
            List<GoodsTicketClassify> classifyList = queryTicketClassListWithCache(mySqlconn, classIdList);
            //购物车优惠券list
            List<GoodsTicket> cartTicketList = goodsTickets.stream().filter(it -> cartTicketIds.contains(it.getId())).distinct().collect(Collectors.toList());
            List<String> cartClassIds = cartTicketList.stream().map(it -> it.getClassId()).distinct().collect(Collectors.toList());
            List<GoodsTicketClassify> cartClassifyList = classifyList.stream().filter(it -> cartClassIds.contains(it.getId())).collect(Collectors.toList());
            Map<String, Object> resultMap = new HashMap<>();
            List<GoodsSalesItemPojo> goodsTicketPojoList = new ArrayList<>();
            Map<String, List<GoodsSalesItemPojo>> relaGoodsListMap = new HashMap<>();
            List<GoodsSalesItemPojo> salesItemList = new ArrayList<>();
            String ticketNoJoin = null;
            String result = null;
            // Goods ids from the cart and from the tickets are combined so that one bulk lookup
            // serves every call in the loop.
            List<String> goodsIdList = goodsSalesTempList.stream().map(it -> it.getGoodsId())
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
            List<String> goodsIdList2 = goodsTickets.stream().map(it -> it.getGoodsId())
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
            goodsIdList.addAll(goodsIdList2);
            Map<String, GoodsBase> mapByGoodsBaseList = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
            String errorMsg = "";
            // Ids are processed in the order given. An id with no ticket or no class is skipped
            // without a message.
            for (String ticketId : ticketIds.split(",")) {
                GoodsTicket ticket = goodsTickets.stream().filter(it -> it.getId().equals(ticketId)).findFirst().orElse(null);
                if (ticket == null) {
                    continue;
                }
                GoodsTicketClassify classify = classifyList.stream().filter(it -> it.getId().equals(ticket.getClassId())).findFirst().orElse(null);
                if (classify == null) {
                    continue;
                }
                result = useTicketsByGoods(totalPriceObject, ticket.getNo(), salesInfoJStr,
                    salesItemListJStr, goodsPromotionRelationJson, preSalesActivity, mySqlconn, h2DBConn, ticket, classify, cartTicketList, cartClassifyList, mapByGoodsBaseList);
                // Each result is parsed back from JSON. An error records its message and stops the
                // loop; tickets applied before it stay in the output.
                JsonResultSuccess jsonResult = JSON.parseObject(result, JsonResultSuccess.class);
                if ("error".equalsIgnoreCase(jsonResult.getResult())) {
                    errorMsg = "剩余优惠券无法使用原因：" + jsonResult.getInfo();
                    break;
                }
                cartTicketList.add(ticket);
                Map<String, Object> map = (Map<String, Object>) jsonResult.getData();
                // The next call needs the three lists the private overload put in its success map.
                List<GoodsSalesItemPojo> goodsSalesList = JSON.parseArray(map.get("goodsSalesList").toString(), GoodsSalesItemPojo.class);
                List<GoodsSalesItemPojo> goodsTicketList = JSON.parseArray(map.get("goodsTicketList").toString(), GoodsSalesItemPojo.class);
                List<GoodsSalesItemPojo> goodsTicketRelation = JSON.parseArray(map.get("goodsTicketRelation").toString(), GoodsSalesItemPojo.class);
                relaGoodsListMap.put(ticketId, goodsTicketRelation);
                // Records the ticket numbers attached to the first relation line; each later
                // success overwrites it, so the value reflects the last ticket applied.
                if (CollectionUtils.isNotEmpty(goodsTicketRelation) && CollectionUtils.isNotEmpty(goodsTicketRelation.get(0).getTicketPojoList())) {
                    ticketNoJoin = goodsTicketRelation.get(0).getTicketPojoList().
                        stream().map(it -> it.getTicketNo()).distinct().collect(Collectors.joining(","));
                }
                // Ticket lines get their deal price from the sales price (the negative ticket
                // amount) and their ticket number before joining the cart.
                goodsTicketList.forEach(it -> {
                    it.setDealPrice(it.getSalesPrice());
                    it.setTicketNo(ticket.getNo());
                });
                //goodsTicketPojoList增加优惠券步骤后的返回数据
                goodsSalesList.add(goodsTicketList.get(0));
                goodsTicketPojoList.add(goodsTicketList.get(0));
                salesItemList = goodsSalesList;
                // The updated cart is serialised again because the private overload takes JSON,
                // not objects.
                salesItemListJStr = JSON.toJSONString(goodsSalesList);
                new BigDecimal(goodsTicketList.get(0).getDealPrice().longValue());
                totalPriceObject = goodsSalesList.stream().map(it -> Optional.ofNullable(it.getDealPrice()).orElse(0L) * Optional.ofNullable(it.getSalesNumber()).orElse(1)).reduce(Long::sum).orElse(0L);
            }

            // When nothing was applied the last result is returned as is: the first error, or null
            // if every id was skipped.
            if (CommonUtils.isEmptyForList(goodsTicketPojoList)) {
                return result;
            }
            //salesItemList去除已使用的优惠券行
            for (Iterator<GoodsSalesItemPojo> iterator = salesItemList.iterator(); iterator.hasNext(); ) {
                GoodsSalesItemPojo goodsSalesItemPojo = iterator.next();
                long count = goodsTicketPojoList.stream().filter(it -> it.getId().equals(goodsSalesItemPojo.getId())).count();
                if (count > 0) {
                    iterator.remove();
                }
            }
            //清空优惠券行的dealPrice
            goodsTicketPojoList.forEach(it -> it.setDealPrice(null));
            resultMap.put("goodsSalesList", salesItemList);
            resultMap.put("goodsTicketRelationMap", relaGoodsListMap);
            resultMap.put("goodsTicketList", goodsTicketPojoList);
            resultMap.put("ticketNoJoin", ticketNoJoin);
            resultMap.put("useMergeTicketCount", goodsTicketPojoList.size());
            resultMap.put("errorMsg", errorMsg);
            return JSON.toJSONString(JsonResultFactory.success("批量使用优惠券" + useCount + "张，当前已使用"+goodsTicketPojoList.size()+"张\n" + errorMsg, resultMap));
        } catch (Exception e) {
            DataBaseHelper.rollbackWithoutException(mySqlconn);
            LOG.error("使用优惠券失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(mySqlconn);
            DataBaseHelper.closeWithoutException(h2DBConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
    }




    /**
     * Core of goods-cart ticket use. It checks the ticket, marks and accumulates the matching
     * lines, works out the negative ticket amount, re-spreads every ticket in the cart and returns
     * the cart, the relation lines and the new ticket line. The optional ticket, class, cart
     * ticket and goods base arguments let batch calls skip repeated queries.
     */
    private static String useTicketsByGoods(Object totalPriceObject, String ticketNo, String salesInfoJStr,
                                            String salesItemListJStr, String goodsPromotionRelationJson,
                                            String preSalesActivity, Connection mySqlconn,Connection h2DBConn,
                                            GoodsTicket ticket,GoodsTicketClassify ticketClass,List<GoodsTicket> goodsTicketList,
                                            List<GoodsTicketClassify> goodsTicketClassifyList , Map<String,GoodsBase> mapByGoodsBaseList) throws SQLException {
        PreSalesActivity salesActivity = null;
        if(!StringUtils.isNullOrEmpty(preSalesActivity)){
            salesActivity = JSON.parseObject(preSalesActivity,PreSalesActivity.class);
        }
        long totalPrice = 0;
        // The total comes in as an arbitrary object and is parsed through its string form, so
        // 12000 becomes 12000L. A non-numeric value throws, and the wrapper's catch reports it.
        if(null != totalPriceObject){
            totalPrice = Long.valueOf(String.valueOf(totalPriceObject));
        }
        if(StringUtils.isNullOrEmpty(ticketNo)) {
            return JSON.toJSONString(JsonResultFactory.error("没获取到券码，请重新输入！", null));
        }
        List<GoodsSalesItemPojo> goodsSalesTempList = JSON.parseArray(salesItemListJStr, GoodsSalesItemPojo.class);
        GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr,GoodsSalesInfoPojo.class);

        String memberId = salesInfo.getMemberId();

        boolean isGenerateTicket = false;

        // Lines without an index id get a fresh unique one, so every line can be matched later by
        // index id.
        goodsSalesTempList.forEach(it->{
            if(StringUtils.isNullOrEmpty(it.getIndexId())){
                it.setIndexId(SnowIdUtils.uniqueLong());
            }
        });

        // A number longer than 12 characters is split: the part from index 12 on is read as a
        // class number. "ABCDEFGHIJKLT001" gives "T001". If that part starts with T, a new ticket
        // of that class is issued to the member on the spot.
        if(ticketNo.length() > 12){
            //直接用优惠券券码领取优惠券
            String ticketClassNo = ticketNo.substring(12,ticketNo.length());
            if(!StringUtils.isNullOrEmpty(ticketClassNo) && ticketClassNo.toUpperCase().startsWith("T")){
                ticketClass = DataBaseHelper.queryOne(mySqlconn,GoodsTicketClassify.class
                        , "GoodsTicketClassByNo.query",new Object[]{ticketClassNo});
                if(null == ticketClass){
                    return JSON.toJSONString(JsonResultFactory.error("该券码不正确,请输入正确券码！", null));
                }
                // Issuing requires a member; service and freight classes cannot be claimed from
                // the goods cart.
                if(StringUtils.isNullOrEmpty(memberId)){
                    return JSON.toJSONString(JsonResultFactory.error("会员信息为空，如果未注册会员，请先注册再使用优惠券！", null));
                }
                if("service".equals(ticketClass.getClassifyMode())){
                    return JSON.toJSONString(JsonResultFactory.error("商品购物车不支持扫码使用服务券！", null));
                }
                if("freight".equals(ticketClass.getClassifyMode())){
                    return JSON.toJSONString(JsonResultFactory.error("商品购物车不支持扫码使用运费券！", null));
                }
                String source = YouZanGoodsTicketService.getSource();
                // A positive send limit is compared with the number already sent, counted by the
                // named query with the source passed twice; the per-member limit works the same
                // way with the member id added.
                if(ticketClass.getSendNum() > 0) {
                    long sendTicketCount = (Long) DataBaseHelper.queryOneColumn(mySqlconn,"sendTicketCount.query", new Object[]{ticketClass.getId(),source,source});
                    if(sendTicketCount >= ticketClass.getSendNum()) {
                        return JSON.toJSONString(JsonResultFactory.error("该优惠券已领取的数量已经达到最大，不能再领取，请查看会员优惠券包是否有已领取未被使用的券！"));
                    }
                }
                if(ticketClass.getMemberSendNum() > 0) {
                    long sendTicketCountMem = (Long) DataBaseHelper.queryOneColumn(mySqlconn,"sendTicketCount.member.query",
                            new Object[]{ticketClass.getId(),memberId,source,source});
                    if(sendTicketCountMem >= ticketClass.getMemberSendNum()) {
                        return JSON.toJSONString(JsonResultFactory.error("当前会员领取该优惠券的数量已经达到最大，不能再领取，请查看会员优惠券包是否有已领取未被使用的券！"));
                    }
                }
                // Issues exactly one ticket with source "POSsalesScan". A null result (issue
                // failed) makes the code below fall back to looking up the full number as an
                // existing ticket.
                ticket = goodsTicket(mySqlconn,ticketClass,memberId,null,null,
                        salesInfo.getSalesdepartId()
                        ,"POSsalesScan",1,null,null);

                isGenerateTicket = true;
            }
        }
        // The normal path: the scanned number is an existing ticket's number.
        if(null == ticket) {
            ticket = queryTicketInfoByNo(mySqlconn, ticketNo);
        }
        if(null == ticket){
            return JSON.toJSONString(JsonResultFactory.error("该券码不正确,请输入正确券码！", null));
        }
        if("super".equals(ticket.getClassifyMode())){
            return JSON.toJSONString(JsonResultFactory.error("商品购物车不支持使用超级会员卡券！", null));
        }
        if("freight".equals(ticket.getClassifyMode())){
            return JSON.toJSONString(JsonResultFactory.error("商品购物车不支持使用运费券！", null));
        }
        // 验证优惠券的有效期
        if(null != ticket.getEndTime() && ticket.getEndTime().before(salesInfo.getSalesDate())){
            return JSON.toJSONString(JsonResultFactory.error("该优惠券已过期，不能使用！", null));
        }

        // Only "00", "02" and "03" are rejected here; any other status, such as "01", goes on.
        if("00".equals(ticket.getStatus())){
            return JSON.toJSONString(JsonResultFactory.error("该优惠券状态为初始状态，不能使用！", null));
        } else if("02".equals(ticket.getStatus())){
            return JSON.toJSONString(JsonResultFactory.error("该优惠券已使用过！", null));
        } else if("03".equals(ticket.getStatus())){
            return JSON.toJSONString(JsonResultFactory.error("该优惠券状态已失效！", null));
        }
        if ("1".equals(ticket.getChannel())) {
            return JSON.toJSONString(JsonResultFactory.error("该优惠券只能在商城使用！", null));
        }

        //判断该券是否属于该会员，判断会员id是否相等
        if(!StringUtils.isNullOrEmpty(ticket.getMemberId())) {
            if(StringUtils.isNullOrEmpty(memberId) || !memberId.equals(ticket.getMemberId())) {
                return JSON.toJSONString(JsonResultFactory.error("该券已绑定会员，请输入正确会员信息或点击【会员同步】按钮刷新会员信息后再使用！", null));
            }
        }

        // The class comes from the cache as a deep clone unless the caller supplied one.
        if(null == ticketClass){
            ticketClass = queryTicketClassInfoByIdCache(mySqlconn, ticket.getClassId());
        }
        if(null == ticketClass){
            return JSON.toJSONString(JsonResultFactory.error("券类型定义数据异常，为空！", null));
        }
        // For money mode "4" the ratio stored on the ticket in ExField2 (written by
        // buildGoodsTicket) replaces the class ratio. A value that does not parse is logged and
        // the class ratio stays.
        if("4".equals(ticketClass.getMoneyMode()) && !StringUtils.isNullOrEmpty(ticket.getExField2())){
            try{
                ticketClass.setDiscountRatio(new BigDecimal(ticket.getExField2()));
            }
            catch (Exception e){
                LOG.error("转换立减折扣比例失败：{}",e);
            }
        }
        //校验使用期限
        if(!"aftershopping".equals(ticketClass.getEffMode())) {
            if(null != salesActivity) {
                if(null !=ticket.getStartTime() && ticket.getStartTime().after(salesActivity.getSalesStartDate())) {
                    return JSON.toJSONString(JsonResultFactory.error("优惠券的使用开始时间大于活动出单开始时间！", null));
                }
                if(null != ticket.getEndTime() && ticket.getEndTime().before(salesActivity.getSalesEndDate())) {
                    return JSON.toJSONString(JsonResultFactory.error("优惠券使用结束时间小于活动出单结束时间！", null));
                }
            }else {
                if(null != ticket.getStartTime() && ticket.getStartTime().compareTo(Global.getCurrentDateTime())>0) {
                    return JSON.toJSONString(JsonResultFactory.error("该优惠券未在使用期内，不能使用！", null));
                }
            }
        }else{
            //优惠券使用生效时间为购买后生效，需要如果是本次消费购买，则需要判断生效时间
            if("aftershopping".equals(ticketClass.getEffMode()) && isGenerateTicket) {
                if(null != ticket.getStartTime() && ticket.getStartTime().compareTo(Global.getCurrentDateTime())>0) {
                    return JSON.toJSONString(JsonResultFactory.error("该优惠券未在使用期内，不能使用！", null));
                }
            }
        }

        //校验使用门店：指定门店（3）或原赠送门店（2）
        if(!StringUtils.isNullOrEmpty(ticketClass.getUseDepartMode())) {
            if("3".equals(ticketClass.getUseDepartMode())) {
                if(!StringUtils.isNullOrEmpty(ticketClass.getAppointUseDepart())) {
                    if(!PromotionUtils.isContains(ticketClass.getAppointUseDepart(),salesInfo.getSalesdepartId())) {
                        return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限指定门店使用！", null));
                    }
                }
            }else if("2".equals(ticketClass.getUseDepartMode())) {
                if(!StringUtils.isNullOrEmpty(ticket.getSendDepartId())) {
                    if(!ticket.getSendDepartId().equals(salesInfo.getSalesdepartId())){
                        Shop shop = DataBaseHelper.queryOne(mySqlconn,Shop.class
                                ,"sysoffice.query.byId",new Object[]{ticket.getSendDepartId()});
                        String shopName = "";
                        if(null != shop) {
                            shopName = shop.getName();
                        }
                        return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限原赠送门店 ("+shopName+")使用！", null));
                    }
                }
            }
        }

        //不能同时使用同一张券，不能与促销同享
        boolean inPromFlag = false;
        if(null != goodsSalesTempList && goodsSalesTempList.size() > 0) {
            // Each line is checked for a repeat of this ticket, for promotion exclusion, and for
            // an automatic discount whose promotion refuses tickets.
            for(GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
                if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                    if(ticket.getId().equals(goodsItem.getTicketId())) {
                        return JSON.toJSONString(JsonResultFactory.error("该券已经加入购物车，不能重复使用！"));
                    }
                }

                //券与促销互斥
                if("1".equals(ticketClass.getRejectProm())) {
                    if("1".equals(goodsItem.getIspromotion()) || goodsItem.isInPromotion() || "1".equals(goodsItem.getPromotionShare())){
                        return JSON.toJSONString(JsonResultFactory.error("该券配置了与促销互斥，不能与促销同时使用！", null));
                    }
                }

                //记录购物车中有促销商品，用于后面的促销同享判断
                if("1".equals(goodsItem.getIspromotion()) || goodsItem.isInPromotion() || "1".equals(goodsItem.getPromotionShare())) {
                    inPromFlag = true;
                }

                //自动享受的折扣
                if(isAutoDisFlag(goodsItem)) {
                    // An auto-discount line also sets inPromFlag. If the promotion's first detail
                    // has "H" among its functions, the ticket is refused, naming the promotion and
                    // its code as the error text shows.
                    inPromFlag = true;
                    //判断促销是否同享折扣
                    List<GoodsPromotionDetail> promotionDetailList = GoodsPromotionBaseService.getPromotionDetail(h2DBConn,goodsItem.getAutoDisPromId());
                    if(null != promotionDetailList && null != promotionDetailList.get(0)
                            && !StringUtils.isNullOrEmpty(promotionDetailList.get(0).getFunctions())
                            && promotionDetailList.get(0).getFunctions().contains("H")){

                        GoodsPromotionBase base = DataBaseHelper.queryOne(h2DBConn,GoodsPromotionBase.class
                                ,"GoodsPromotionBase.query",new Object[]{goodsItem.getAutoDisPromId()});
                        return JSON.toJSONString(JsonResultFactory.error(base.getPromotionName()+"["+base.getCode()+"]不能同时使用优惠券！", null));
                    }
                }
            }

            //批量查询购物车中已使用的券
            String ticketIds = goodsSalesTempList.stream().map(GoodsSalesItemPojo::getTicketId).filter(Objects::nonNull).map(id -> "'".concat(id).concat("'")).collect(Collectors.joining(","));
            // Cart tickets and their classes are loaded only when the caller did not pass them,
            // which is what lets batch calls reuse one query.
            if(!StringUtils.isNullOrEmpty(ticketIds)) {
                if (CommonUtils.isEmptyForList(goodsTicketList)) {
                    goodsTicketList = batchQueryTicketInfoById(mySqlconn, ticketIds);
                }
                if (goodsTicketList != null
                        && CollectionUtils.isEmpty(goodsTicketClassifyList)) {
                    List<String> ticketClassIds = goodsTicketList.stream().map(GoodsTicket::getClassId).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(ticketClassIds)) {
                        goodsTicketClassifyList = queryTicketClassListWithCache(mySqlconn, ticketClassIds);
                    }
                }

                if (goodsTicketList != null) {
                    // Rejects combinations across different classes: the current class being type
                    // "5" or "use only", a used ticket of type "5", or a used class marked "use
                    // only". Tickets of the same class are never rejected here; the stacking rules
                    // later handle them.
                    for (GoodsTicket useTicket : goodsTicketList) {
                        //判断我本券是否是互斥券
                        if (("5".equals(ticketClass.getType()) || "1".equals(ticketClass.getUseOnly()))
                                && null != useTicket && !ticketClass.getId().equals(useTicket.getClassId())) {
                            if ("1".equals(ticketClass.getUseOnly())) {
                                return JSON.toJSONString(JsonResultFactory.error("优惠券[" + ticketClass.getName() + "]配置了互斥选项,不能与其它券一起使用！"));
                            } else {
                                return JSON.toJSONString(JsonResultFactory.error("折价立减券不能与其它券一起使用！"));
                            }
                        }

                        //折价立减券已经被使用
                        if ("5".equals(useTicket.getType()) && null != useTicket && !ticketClass.getId().equals(useTicket.getClassId())) {
                            return JSON.toJSONString(JsonResultFactory.error("折价立减券不能与其它券一起使用！"));
                        }
                        for (GoodsTicketClassify useTicketClass : goodsTicketClassifyList) {
                            if (!useTicketClass.getId().equals(useTicket.getClassId())) {
                                continue;
                            }
                            //当前券是互斥券或折价立减券，不能与其它类型的券一起使用
                            if (("5".equals(ticketClass.getType()) || "1".equals(ticketClass.getUseOnly()))
                                    && !ticketClass.getId().equals(useTicketClass.getId())) {
                                if ("1".equals(ticketClass.getUseOnly())) {
                                    return JSON.toJSONString(JsonResultFactory.error("优惠券[" + ticketClass.getName() + "]配置了互斥选项,不能与其它券一起使用！"));
                                } else {
                                    return JSON.toJSONString(JsonResultFactory.error("折价立减券不能与其它券一起使用！"));
                                }
                            }
                            //判断已经使用的券是否是互斥券
                            if ("1".equals(useTicketClass.getUseOnly()) && !ticketClass.getId().equals(useTicketClass.getId())) {
                                return JSON
                                        .toJSONString(JsonResultFactory.error("优惠券[" + useTicketClass.getName() + "]配置了互斥选项,不能与其它券一起使用！"));
                            }
                            // Only the class that matches this used ticket is checked, so the
                            // inner loop stops once it is found.
                            break;
                        }
                    }
                }
            }
        }

        //限定会员第几次消费才能使用
        if(ticketClass.getAstrictShopNum() > 0) {
            long goodsSalesNum = (Long) DataBaseHelper.queryOneColumn(mySqlconn,"goodsSalesNum.member.query",new Object[]{memberId});
            if((goodsSalesNum+1) != ticketClass.getAstrictShopNum()) {
                return JSON.toJSONString(JsonResultFactory.error("该优惠券只能在第"+ticketClass.getAstrictShopNum()
                        +"次消费时使用，本次是该会员的第"+(goodsSalesNum+1)+"次消费，不能使用该券！", null));
            }
        }

        // Accumulators for the main line loop. dealAllMoney sums lines that match the use rules,
        // discountAllMoney sums lines that do not, allMoney and allNumber feed the type "2" and
        // type "3" thresholds, and numbers counts every visited line.
        String type = ticketClass.getType();
        String useRuleId = ticketClass.getUseRuleId();
        long allMoney = 0L;
        int allNumber = 0;
        long dealAllMoney = 0L;
        long discountAllMoney = 0L;
        boolean discountFlag = false;//是否是折扣券
        long times = 0L;
        boolean useFlag = false;
        //当前券能关联的商品
        List<GoodsSalesItemPojo> relaGoodsList = new ArrayList<>();
        //当前券能享受券折扣关联的商品
        List<GoodsSalesItemPojo> relaDiscountGoodsList = new ArrayList<>();
        //购买商品件数
        int numbers = 0;
        List<GoodsSalesItemPojo> useGoodsTicketList = new ArrayList<>();
        // Publishes the cart and goods map in the shared static fields. The caller's map is used
        // when it has entries; otherwise the goods are loaded here.
        if (null != goodsSalesTempList && goodsSalesTempList.size() > 0) {
            curSalesGoodsList = goodsSalesTempList;
            if(CollectionUtils.isNotEmpty(curSalesGoodsList)){
                goodsBaseMap = mapByGoodsBaseList;
                if(null == mapByGoodsBaseList || mapByGoodsBaseList.isEmpty()){
                    List<String> goodsIdList = curSalesGoodsList.stream().map(p -> p.getGoodsId()).collect(Collectors.toList());
                    goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
                }
            }
            //添加校验
            String errorMs = validateResist(mySqlconn, goodsSalesTempList, memberId, useRuleId, goodsTicketClassifyList);
            if (!StringUtils.isNullOrEmpty(errorMs)) {
                return JSON.toJSONString(JsonResultFactory.error(errorMs));
            }

            // Finds a discount ticket (money mode "4" with a ratio) already on some line. Only one
            // discount ticket may be active, so a second discount class is refused.
            String disTicketId = goodsSalesTempList.stream().filter(item -> CollectionUtils.isNotEmpty(item.getTicketPojoList()))
                    .flatMap(item -> item.getTicketPojoList().stream())
                    .filter(item -> "4".equals(item.getMoneyMode()) && item.getDiscountRatio() != null)
                    .map(GoodsTicketPojo::getTicketId).findAny().orElse(null);

            if("4".equals(ticketClass.getMoneyMode()) && ticketClass.getDiscountRatio() != null && !StringUtils.isNullOrEmpty(disTicketId)){
                return JSON.toJSONString(JsonResultFactory.error("只能使用一张折扣券！"));
            }

            // Ticket lines are set aside. If one is the active discount ticket, its negative deal
            // price is subtracted from the total, which adds the discount back: 9000 − (−1000) =
            // 10000.
            for (GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
                //已经使用过优惠券的商品不参与使用再次使用优惠券
                if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                    useGoodsTicketList.add(goodsItem);
                    //减去折扣券的使用金额
                    if(!StringUtils.isNullOrEmpty(disTicketId) && goodsItem.getTicketId().equals(disTicketId)){
                        totalPrice = totalPrice - goodsItem.getDealPrice();
                    }
                    continue;
                }

                // Lines priced at zero or below are skipped entirely and do not count toward
                // numbers.
                if (goodsItem.getDealPrice() <= 0) {
                    continue;
                }
                boolean flag = false;
                String ruleId = null;
                // 规则校验
                if(null != useRuleId && !StringUtils.isNullOrEmpty(useRuleId) && goodsItem.getDealPrice() > 0){
                    //获取排除优惠券的规则id
                    String useRuleIdNoTicket = getUseRuleIdNoTicket(useRuleId);
                    Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId,goodsItem,null,goodsBaseMap);
                    // Without a super-member id the grade entry is nulled, so rules cannot match
                    // on a grade the sale does not carry.
                    if(null != salesInfo && StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())){
                        param.put("msSuperMemberGradeDef",null);
                    }
                    if(!StringUtils.isNullOrEmpty(useRuleIdNoTicket)){
                        String[] rules = useRuleIdNoTicket.split(",");
                        for(String rule : rules){
                            flag = checkInRules(rule, param,goodsSalesTempList,memberId);
                            if(flag){
                                ruleId = rule;
                                break;
                            }
                        }
                    }
                    //可能存在多个规则，其中一个达成即可；带优惠券的规则需全部检验通过
                    if(flag){
                        errorMs = null;
                        List<GoodsTicketPojo> ticketPojoList = goodsItem.getTicketPojoList();
                        if(CommonUtils.isNotEmptyForList(ticketPojoList)){
                            param.put("ticketNo", ticketClass.getNo());
                            for(GoodsTicketPojo pojo : ticketPojoList){
                                if(StringUtils.isNullOrEmpty(pojo.getRuleId())) {
                                    continue;
                                }
                                flag = checkInRules(pojo.getRuleId(), param,goodsSalesTempList,memberId);
                                if(!flag){
                                    errorMs = "该券无法和【"+pojo.getTicketName()+"】同时使用！";
                                    break;
                                }
                            }
                        }
                        if(!flag){
                            return JSON.toJSONString(JsonResultFactory.error(errorMs, null));
                        }
                    }
                    // A class that requires the retail price cannot be combined with a line whose
                    // promotion is shared.
                    if(flag && "1".equals(ticketClass.getIsRetail()) && "1".equals(goodsItem.getPromotionShare())){
                        return JSON.toJSONString(JsonResultFactory.error("该券配置要求零售价，促销折扣与用券不能共享！", null));
                    }
                }
                else {
                    flag = true;
                }

                // A matching line gets a GoodsTicketPojo for this ticket, holding both class and
                // ticket money, and a deep clone goes to relaGoodsList. For retail classes the
                // clone uses the sales price as its deal price.
                if(flag){
                    if(goodsItem.getDealPrice() > 0) {
                        goodsItem.setInTicketFlag(true);
                        if (null == goodsItem.getTicketPojoList()) {
                            goodsItem.setTicketPojoList(new ArrayList<>());
                        }
                        GoodsTicketPojo pojo = new GoodsTicketPojo();
                        pojo.setTicketNo(ticketNo);
                        pojo.setClassNo(ticketClass.getNo());
                        pojo.setTicketId(ticket.getId());
                        pojo.setMoney(ticketClass.getMoney());
                        pojo.setTicketMoney(ticket.getMoney());
                        pojo.setGoodsId(goodsItem.getGoodsId());
                        pojo.setIndex(goodsItem.getId());
                        pojo.setIsRetail(ticketClass.getIsRetail());
                        pojo.setRuleId(ruleId);
                        pojo.setTicketName(ticketClass.getName());
                        pojo.setClassId(ticket.getClassId());
                        pojo.setMoneyMode(ticketClass.getMoneyMode());
                        pojo.setDiscountRatio(ticketClass.getDiscountRatio());
                        goodsItem.getTicketPojoList().add(pojo);

                        GoodsSalesItemPojo goodsSalesItemPojo = (GoodsSalesItemPojo) PosUtils.deepClone(goodsItem);

                        //选择优惠券是零售价券，则按零售价金额使用
                        if (null != ticketClass && "1".equals(ticketClass.getIsRetail())) {
                            goodsSalesItemPojo.setNormalPrice(true);
                            goodsSalesItemPojo.setDealPrice(goodsSalesItemPojo.getSalesPrice());
                        }
                        relaGoodsList.add(goodsSalesItemPojo);
                    }
                    // Retail classes count the original price (or the sales price when none is
                    // set) and add the markdown back to the total. Normal 10000, deal 8000,
                    // quantity 2 add 20000 to dealAllMoney and 4000 to totalPrice.
                    if("1".equals(ticketClass.getIsRetail()))
                    {
                        Long normalPrice = goodsItem.getOriSalesPrice();
                        if(null == normalPrice){
                            normalPrice = goodsItem.getSalesPrice();
                        }
                        dealAllMoney += normalPrice * goodsItem.getSalesNumber();
                        if(normalPrice > goodsItem.getDealPrice()){
                            totalPrice += (normalPrice - goodsItem.getDealPrice())*goodsItem.getSalesNumber();
                        }
                    }
                    else
                    {
                        dealAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                    }
                }
                else{
                    // Non-matching positive lines are cloned into the discount list, and their
                    // value goes to discountAllMoney on the same retail or deal price basis.
                    if(goodsItem.getDealPrice() > 0){
                        relaDiscountGoodsList.add((GoodsSalesItemPojo) PosUtils.deepClone(goodsItem));
                    }
                    if("1".equals(ticketClass.getIsRetail())){
                        Long normalPrice = goodsItem.getOriSalesPrice();
                        if(null == normalPrice){
                            normalPrice = goodsItem.getSalesPrice();
                        }
                        if(normalPrice > goodsItem.getDealPrice()){
                            totalPrice += (normalPrice - goodsItem.getDealPrice()) * goodsItem.getSalesNumber();
                        }
                        discountAllMoney += normalPrice * goodsItem.getSalesNumber();
                    }
                    else{
                        discountAllMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                    }
                }
                // Type "1" stops at the first matching line, so later lines are neither marked nor
                // counted.
                if (flag && "1".equals(type)) {
                    break;
                }

                // Type "2" counts the line value minus its promotion share and minus its ticket
                // share, excluding the part owed to a discount ticket. A 10000 line with a 1500
                // ticket share, of which 500 is a discount ticket's, adds 9000.
                if (flag && "2".equals(type)) {
                    if("1".equals(ticketClass.getIsRetail())){
                        Long normalPrice = goodsItem.getOriSalesPrice();
                        if(null == normalPrice){
                            normalPrice = goodsItem.getSalesPrice();
                        }
                        allMoney += normalPrice * goodsItem.getSalesNumber();
                    }
                    else{
                        allMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                    }
                    //减去商品已分摊的券金额（折扣券分摊部分除外）
                    if(null != goodsItem.getShareTicketMoney()){
                        Long shareTicketMoney = goodsItem.getShareTicketMoney();
                        List<GoodsTicketPojo> ticketPojos = goodsItem.getTicketPojoList();
                        if(CollectionUtils.isNotEmpty(ticketPojos)){
                            GoodsTicketPojo disGoodsTicketPojo = ticketPojos.stream().filter(item -> "4".equals(item.getMoneyMode()) && item.getDiscountRatio() != null).findAny().orElse(null);
                            if(disGoodsTicketPojo != null && disGoodsTicketPojo.getTicketShareMoney() != null){
                                shareTicketMoney = shareTicketMoney - disGoodsTicketPojo.getTicketShareMoney();
                            }
                        }
                        allMoney = allMoney - shareTicketMoney;
                    }
                    if(null != goodsItem.getSharePromMoney()){
                        allMoney -= goodsItem.getSharePromMoney();
                    }
                }

                else if (flag && "3".equals(type)) {
                    allNumber += goodsItem.getSalesNumber();
                }

                // Counts the quantity of every visited priced line, matched or not; it is used as
                // slack in the type "2" threshold.
                numbers += goodsItem.getSalesNumber();
            }
            //确定使用券
            if ("1".equals(type)) {
                useFlag = true;
            }
            // 满金额或满数量时，判断是否达到使用门槛
            else if ("2".equals(type) && null != ticketClass.getFullMoney()) {
                // The threshold value is allMoney + numbers; the multiply and divide by 1000 at
                // scale 0 give back the same whole number. allMoney 9998 with 2 items reaches a
                // fullMoney of 10000.
                BigDecimal b = new BigDecimal(allMoney+numbers);
                b = b.multiply(new BigDecimal(1000));
                b = b.divide(new BigDecimal(1000),0,BigDecimal.ROUND_HALF_UP);
                long allMoneyPrecise = b .longValue();
                //通过商品可使用总金额的判断
                if (allMoneyPrecise >= ticketClass.getFullMoney().longValue()) {
                    useFlag = true;
                    // 可使用张数
                    if (0 == ticketClass.getFullMoney().longValue()) {
                        times = 99;
                    } else {
                        times = (allMoneyPrecise) / ticketClass.getFullMoney().longValue();
                        if(times > 0 && ticketClass.getUseIncreaseMultiple() > 0
                                && ticketClass.getUseIncreaseMultiple() < times) {
                            times = ticketClass.getUseIncreaseMultiple();
                        }
                    }
                }
            } else if ("3".equals(type) && null != ticketClass.getFullNum()) {
                // Quantity thresholds work the same way: 7 items with fullNum 3 give times 2
                // before the cap.
                if (allNumber >= ticketClass.getFullNum().intValue()) {
                    useFlag = true;
                    if (0 == ticketClass.getFullNum().longValue()) {
                        times = 99;
                    } else {
                        // 可使用张数
                        times = (allNumber) / ticketClass.getFullNum().intValue();
                        if(times > 0 && ticketClass.getUseIncreaseMultiple() > 0
                                && ticketClass.getUseIncreaseMultiple() < times) {
                            times = ticketClass.getUseIncreaseMultiple();
                        }
                    }
                }
            }
            else if("5".equals(type) ) {
                //按指定金额立减
                if(dealAllMoney > 0) {
                    useFlag = true;
                    times = 99;
                }
                //优惠券打折
                if("1".equals(ticketClass.getIsDiscount())
                        && null != ticketClass.getDiscountRatio()) {
                    if(discountAllMoney > 0) {
                        useFlag = true;
                        times = 99;
                        discountFlag = true;
                    }
                }
            }
        }
        // 未使用的商品关联设置为false
        if(!useFlag){
            // An unusable ticket leaves no line flagged as belonging to it.
            for(GoodsSalesItemPojo goodsItem : goodsSalesTempList){
                goodsItem.setInTicketFlag(false);
            }
        }

        // 判断促销是否与用券共享
        if(inPromFlag){
            // A promotion whose relation maps line index ids is only checked when one of those
            // lines carries this ticket number. A promotion with "H" in its functions then refuses
            // the ticket.
            List<GoodsPromotionRelationPojo> gpRelations = JSON.parseArray(goodsPromotionRelationJson, GoodsPromotionRelationPojo.class);
            if(CollectionUtils.isNotEmpty(gpRelations)){
                for(GoodsPromotionRelationPojo relation : gpRelations){
                    if(!StringUtils.isNullOrEmpty(relation.getPromotionId())){
                        Map<String, List<String>> gpRelMap = relation.getGpRelMap();

                        if(null != gpRelMap && !gpRelMap.isEmpty()){
                            List<String> indexIdList = gpRelMap.values().stream().filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
                            if(CommonUtils.isNotEmptyForList(indexIdList)){
                                //判断信息中是否有使用该券的商品
                                long count = goodsSalesTempList.stream().filter(it->indexIdList.contains(it.getIndexId())).map(GoodsSalesItemPojo::getTicketPojoList).filter(Objects::nonNull)
                                        .flatMap(Collection::stream).filter(it->it.getTicketNo().equals(ticketNo)).count();
                                //如果未使用 则不参与判断
                                if(count <= 0){
                                    continue;
                                }
                            }
                        }

                        List<GoodsPromotionDetail> promotionDetailList = GoodsPromotionBaseService.getPromotionDetail(h2DBConn,relation.getPromotionId());
                        if(CollectionUtils.isNotEmpty(promotionDetailList) && GoodsSalesController.containsCharFlag(promotionDetailList.get(0).getFunctions(), ",", "H")){
                            GoodsPromotionBase base = DataBaseHelper.queryOne(h2DBConn,GoodsPromotionBase.class
                                    ,"GoodsPromotionBase.query",new Object[]{relation.getPromotionId()});
                            return JSON.toJSONString(JsonResultFactory.error(base.getPromotionName()+"["+base.getCode()+"]不能同时使用优惠券！", null));
                        }
                    }
                }
            }
        }
        List<GoodsSalesItemPojo> list = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        int useTimes = 1;
        Long ticketMoney = 0L;
        if (useFlag) {
            // 未配置递增使用时，同类券只能使用一张
            if(!"1".equals(ticketClass.getUseIncrease())){
                if(goodsTicketList != null){
                    for(GoodsTicket useTicket : goodsTicketList) {
                        //判断已经使用的券不允许再次使用
                        if (ticketClass.getId().equals(useTicket.getClassId())) {
                            return JSON.toJSONString(JsonResultFactory.error("该券类型没有配置递增使用，只能使用一张！"));
                        }
                    }
                }
            }else{
                // Stacking classes count same-class tickets in the cart (useTimes starts at 1 for
                // the current one). The smallest ticketUseTimes recorded on those lines, missing
                // values defaulting to 1, becomes the limit. Stored limits 3 and 2 with a third
                // ticket give useTimes 3 > 2, which is refused.
                List<GoodsSalesItemPojo> sameTyeTikcetList = new ArrayList<>();
                for (GoodsSalesItemPojo goodsItem : goodsSalesTempList) {
                    if(null != goodsItem.getTicketId() && goodsTicketList != null) {
                        for(GoodsTicket useTicket : goodsTicketList) {
                            //找到相同券的商品
                            if(goodsItem.getTicketId().equals(useTicket.getId())){
                                if(null != useTicket) {
                                    //累计同类券的使用张数和金额
                                    if (ticketClass.getId().equals(useTicket.getClassId())) {
                                        useTimes ++;
                                        ticketMoney = ticketMoney + Long.valueOf(useTicket.getMoney());
                                        if(null == goodsItem.getTicketUseTimes()) {
                                            goodsItem.setTicketUseTimes(1L);
                                        }
                                        sameTyeTikcetList.add(goodsItem);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                if(null != sameTyeTikcetList && !sameTyeTikcetList.isEmpty()){
                    Collections.sort(sameTyeTikcetList, new Comparator<GoodsSalesItemPojo>() {
                        @Override
                        public int compare(GoodsSalesItemPojo p1, GoodsSalesItemPojo p2) {
                            //升序排序
                            return p1.getTicketUseTimes().compareTo(p2.getTicketUseTimes());
                        }
                    });
                    times = sameTyeTikcetList.get(0).getTicketUseTimes();
                }

                if(useTimes > times){
                    String err = "超出递增使用张数范围:"+times + "张!";
                    return JSON.toJSONString(JsonResultFactory.error(err));
                }
            }

            long money = 0;
            // Face value comes from the ticket; a ticket without money falls back to the class
            // money only in money mode "0", otherwise it stays 0.
            if(null != ticket.getMoney()) {
                money = Long.valueOf(ticket.getMoney());
            }else {
                if("0".equals(ticketClass.getMoneyMode()) && null != ticketClass.getMoney()) {
                    money = Long.valueOf(ticketClass.getMoney());
                }
            }

            // With one use, a discount class computes its amount from the lines carrying this
            // ticket. Other classes take −min(money, dealAllMoney), then no more than the total:
            // money 5000, deal 3000, total 2000 give −2000.
            if(useTimes == 1) {
                //按折扣比例计算券金额
                if("4".equals(ticketClass.getMoneyMode()) && null != ticketClass.getDiscountRatio()){
                    ticketMoney = getDisTicketMoney(goodsSalesTempList,ticket.getNo(),ticketClass.getDiscountRatio());
                }else{
                    //优惠券金额不能大于可用商品金额，也不能大于要付款的金额
                    if(money > dealAllMoney) {
                        ticketMoney = -1 * dealAllMoney;
                    }else {
                        ticketMoney = -1 * money;
                    }
                    if(Math.abs(ticketMoney) > totalPrice) {
                        ticketMoney = -1 * totalPrice;
                    }
                }
            }else if(useTimes > 1){
                if((money * useTimes - dealAllMoney) >= money ){
                    if(!discountFlag){
                        String err = "超出递增使用金额范围";
                        return JSON.toJSONString(JsonResultFactory.error(err));
                    }
                    else{
                        ticketMoney = 0L;
                    }
                }
                else if(((money * useTimes - dealAllMoney) > 0 ) && ((money * useTimes - dealAllMoney) < money) ){
                    Long dealMoney = dealAllMoney - (money * (useTimes -1));
                    if(dealMoney > totalPrice) {
                        ticketMoney = -1 * totalPrice;
                    }
                    else{
                        ticketMoney = -1 * dealMoney;
                    }
                }
                else if((money * useTimes - dealAllMoney) <= 0){
                    if(money > totalPrice) {
                        ticketMoney = -1 * totalPrice;
                    }
                    else{
                        ticketMoney = -1 * money;
                    }
                }
            }

            //清空券分摊金额，并给本券的关联记录设置券金额
            Map<String, List<GoodsTicketPojo>> linkedMap = null;
            // Every line's ticket share is cleared and this ticket's pojos get the new amount,
            // because the loop below re-spreads every ticket in the cart from scratch.
            if(null != goodsSalesTempList && !goodsSalesTempList.isEmpty()){
                Long finalTicketMoney = ticketMoney;
                goodsSalesTempList.stream().map(it->{
                    it.setShareTicketMoney(null);    //清空券分摊金额
                    if(null == it.getTicketPojoList()){
                        return null;
                    }
                    return it.getTicketPojoList();
                }).filter(Objects::nonNull).flatMap(Collection::stream).forEach(item -> {
                    if(ticketNo.equals(item.getTicketNo())){
                        item.setMoney(String.valueOf(finalTicketMoney));
                    }
                });

                // A zero amount dumps every input to the error log to help trace it; processing
                // continues.
                if (ticketMoney == 0) {
                    LOG.error("*******************优惠券金额等于0 start1********************");
                    LOG.error("totalPriceObject：{}",totalPriceObject);
                    LOG.error("ticketNo：{}",ticketNo);
                    LOG.error("salesInfoJStr：{}",salesInfoJStr);
                    LOG.error("salesItemListJStr：{}",salesItemListJStr);
                    LOG.error("goodsPromotionRelationJson：{}",goodsPromotionRelationJson);
                    LOG.error("preSalesActivity：{}",preSalesActivity);
                    LOG.error("ticket：{}",JSON.toJSONString(ticket));
                    LOG.error("ticketClass：{}",JSON.toJSONString(ticketClass));
                    LOG.error("goodsTicketList：{}",JSON.toJSONString(goodsTicketList));
                    LOG.error("goodsTicketClassifyList：{}",JSON.toJSONString(goodsTicketClassifyList));
                    LOG.error("mapByGoodsBaseList：{}",JSON.toJSONString(mapByGoodsBaseList));
                    LOG.error("*******************优惠券金额等于0 end1********************");
                }

                // Groups the pojos by ticket number and orders the groups. Fewer lines come first,
                // discount tickets (mode "4") always come last, and ties are broken by ascending
                // money plus ticket money. A LinkedHashMap keeps that order. Ticket A on 1 line, B
                // on 3 lines and discount C on 1 line give A, B, C.
                linkedMap = goodsSalesTempList.stream().map(GoodsSalesItemPojo::getTicketPojoList).filter(Objects::nonNull).flatMap(Collection::stream)
                        .collect(Collectors.groupingBy(GoodsTicketPojo::getTicketNo,Collectors.toList()))
                        .entrySet().stream().sorted(((Comparator<Map.Entry>) (o1, o2) -> {
                            List<GoodsTicketPojo> list1 = (List<GoodsTicketPojo>) o1.getValue();
                            List<GoodsTicketPojo> list2 = (List<GoodsTicketPojo>) o2.getValue();
                            int size1 = list1.size();
                            int size2 = list2.size();
                            if(size1 > 0 && "4".equals(list1.get(0).getMoneyMode())){//折扣券排在最后
                                size1 = 999999;
                            }
                            if(size2 > 0 && "4".equals(list2.get(0).getMoneyMode())){//折扣券排在最后
                                size2 = 999999;
                            }
                            return size1 - size2;
                        }).thenComparing((o1, o2) -> {
                            Long moneySum1 = ((List<GoodsTicketPojo>) o1.getValue()).stream().map(it -> Long.valueOf(it.getMoney()) + Long.valueOf(it.getTicketMoney())).reduce(Long::sum).orElse(0L);
                            Long moneySum2 = ((List<GoodsTicketPojo>) o2.getValue()).stream().map(it -> Long.valueOf(it.getMoney()) + Long.valueOf(it.getTicketMoney())).reduce(Long::sum).orElse(0L);
                            return (int) (moneySum1 - moneySum2);
                        })).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,(a,b) -> b,LinkedHashMap::new));

            }

            //券关联的商品
            if (null != ticket.getGoodsId()) {
                GoodsBase goodsBase = null;
                if(null != mapByGoodsBaseList && !mapByGoodsBaseList.isEmpty()){
                    goodsBase = mapByGoodsBaseList.get(ticket.getGoodsId());
                }
                // Without a preloaded entry the goods record is fetched by queryGoodsInfoById,
                // which opens and closes its own connections.
                if(null == goodsBase){
                    goodsBase = queryGoodsInfoById(ticket.getGoodsId());
                }

                //重新计算实付
                if (null != goodsBase) {
                    // noFulFlag means only non-matching discount money exists, so the per-ticket
                    // spreading is skipped and only the discount spreading below runs.
                    boolean noFulFlag = false;
                    if(dealAllMoney == 0 && discountAllMoney > 0){
                        noFulFlag = true;
                    }

                    if(!noFulFlag){
                        // Re-spreads each ticket in the linkedMap order. Its amount is the negated
                        // absolute value of its first non-null money ("1500" or "-1500" both give
                        // −1500), and its lines are sorted from smallest to largest remaining
                        // value.
                        for(String key : linkedMap.keySet()){
                            List<GoodsTicketPojo> pojoList = linkedMap.get(key);
                            String str = pojoList.stream().map(GoodsTicketPojo::getMoney).filter(Objects::nonNull).distinct().findFirst().orElse(null);
                            if(str == null){
                                continue;
                            }
                            Long tMoney = Math.abs(Long.valueOf(str)) * -1L;

                            long count = pojoList.stream().filter(it -> "1".equals(it.getIsRetail())).count();

                            //与商品的关联更新
                            List<GoodsSalesItemPojo> relaGoodsTicketList = goodsSalesTempList.stream().filter(goodsItem->{
                                boolean ret = false;
                                List<GoodsTicketPojo> ticketPojoList = goodsItem.getTicketPojoList();
                                if(CollectionUtils.isNotEmpty(ticketPojoList)){
                                    ret = ticketPojoList.stream().anyMatch(item->key.equals(item.getTicketNo()));
                                }
                                return ret;
                            }).sorted((o1,o2)->{
                                //排序增长，避免修改dealPrice导致部分商品0元
                                long v1 = CommonUtils.isNullLong(o1.getDealPrice()) * o1.getSalesNumber() - CommonUtils.isNullLong(o1.getShareTicketMoney()) - CommonUtils.isNullLong(o1.getSharePromMoney());
                                long v2 = CommonUtils.isNullLong(o2.getDealPrice()) * o2.getSalesNumber() - CommonUtils.isNullLong(o2.getShareTicketMoney()) - CommonUtils.isNullLong(o2.getSharePromMoney());
                                return (int) (v1 - v2);
                            }).collect(Collectors.toList());

                            //匹配零售优惠券 需要设置零售价使用 否则后续判断使用会计算所有商品（参考多张使用逻辑 ticketMoney小于0）
                            if(null != relaGoodsTicketList && !relaGoodsTicketList.isEmpty() && count > 0){
                                relaGoodsTicketList.forEach(it -> it.setDealPrice(it.getSalesPrice()));
                            }

                            //按折扣比例计算券金额
                            if(CollectionUtils.isNotEmpty(pojoList)){
                                String moneyMode = pojoList.get(0).getMoneyMode();
                                BigDecimal discountRatio = pojoList.get(0).getDiscountRatio();
                                // A discount ticket's amount is recomputed from its lines'
                                // remaining value and copied to its pojos and to the deal, member
                                // and sales prices of its own ticket line. When it is the current
                                // ticket, ticketMoney follows it.
                                if("4".equals(moneyMode) && discountRatio != null){
                                    tMoney = getDisTicketMoney2(discountRatio, relaGoodsTicketList);
                                    for(GoodsTicketPojo item : pojoList){
                                        item.setMoney(String.valueOf(tMoney));
                                    }
                                    // 设置折扣券的金额
                                    GoodsSalesItemPojo ticketGoods = goodsSalesTempList.stream().filter(item -> pojoList.get(0).getTicketId().equals(item.getTicketId())).findFirst().orElse(null);
                                    if(ticketGoods != null){
                                        ticketGoods.setDealPrice(tMoney);
                                        ticketGoods.setMemberPrice(tMoney);
                                        ticketGoods.setSalesPrice(tMoney);
                                    }
                                    if(ticketNo.equals(key)){
                                        ticketMoney = tMoney;
                                    }
                                }
                            }

                            //在关联商品上均摊券金额
                            Long result;
                            try{
                                // A spreading failure (a negative share) becomes the error result.
                                // A negative result is the part the lines could not absorb.
                                result = setGoodsItemTicketShareMoney(goodsSalesTempList,relaGoodsTicketList,tMoney,key);
                            }
                            catch (RuntimeException e){
                                return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
                            }
                            // The current ticket shrinks by what could not be absorbed: −3000 with
                            // −200 left over becomes −2800.
                            if(ticketNo.equals(key) && result < 0){
                                ticketMoney = ticketMoney - result;
                            }
                            if (ticketMoney == 0) {
                                LOG.error("*******************优惠券金额等于0 start********************");
                                LOG.error("totalPriceObject：{}",totalPriceObject);
                                LOG.error("ticketNo：{}",ticketNo);
                                LOG.error("salesInfoJStr：{}",salesInfoJStr);
                                LOG.error("salesItemListJStr：{}",salesItemListJStr);
                                LOG.error("goodsPromotionRelationJson：{}",goodsPromotionRelationJson);
                                LOG.error("preSalesActivity：{}",preSalesActivity);
                                LOG.error("ticket：{}",JSON.toJSONString(ticket));
                                LOG.error("ticketClass：{}",JSON.toJSONString(ticketClass));
                                LOG.error("goodsTicketList：{}",JSON.toJSONString(goodsTicketList));
                                LOG.error("goodsTicketClassifyList：{}",JSON.toJSONString(goodsTicketClassifyList));
                                LOG.error("mapByGoodsBaseList：{}",JSON.toJSONString(mapByGoodsBaseList));
                                LOG.error("*******************优惠券金额等于0 end********************");
                            }
                            // For another ticket, the unabsorbed part is taken off its pojo money
                            // in both the relation list and the cart ("-3000" becomes "-2800" for
                            // a −200 leftover). Its ticket line's deal price is raised by
                            // floorDiv(result, quantity).
                            if(!ticketNo.equals(key) && result < 0){
                                //均摊后更新使用的券金额
                                GoodsTicket goodsTicket = queryTicketInfoByNo(mySqlconn,key);
                                if(null != goodsTicket){
                                    relaGoodsList.forEach(it -> {
                                        if(CommonUtils.isNotEmptyForList(it.getTicketPojoList())){
                                            it.getTicketPojoList().forEach(item->{
                                                if(item.getTicketNo().equals(key)){
                                                    item.setMoney(String.valueOf(Long.parseLong(item.getMoney()) - result));
                                                }
                                            });
                                        }
                                    });

                                    goodsSalesTempList.forEach(it -> {
                                        if(goodsTicket.getId().equals(it.getTicketId())){
                                            Long dealPrice = it.getDealPrice() - Math.floorDiv(result,it.getSalesNumber());
                                            it.setDealPrice(dealPrice);
                                        }

                                        if(CommonUtils.isNotEmptyForList(it.getTicketPojoList())){
                                            it.getTicketPojoList().forEach(item->{
                                                if(item.getTicketNo().equals(key)){
                                                    item.setMoney(String.valueOf(Long.parseLong(item.getMoney()) - result));
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    }

                    //设置折扣券的金额
                    Long calDisTicktMoney = 0L;
                    // Discount tickets add an amount from setDisTicktMoney. It is spread over
                    // fresh clones of the non-matching lines, added to ticketMoney (replacing it
                    // when only discount money exists) and kept within the total.
                    if(discountFlag){
                        calDisTicktMoney = setDisTicktMoney(ticketClass,dealAllMoney,discountAllMoney,useTimes,money,useGoodsTicketList,noFulFlag);
                    }
                    if(calDisTicktMoney > 0){
                        List<GoodsSalesItemPojo> relaDisGoodsTicketList = (List<GoodsSalesItemPojo>) PosUtils.deepClone(relaDiscountGoodsList);
                        try{
                            setGoodsItemTicketShareMoney(goodsSalesTempList,relaDisGoodsTicketList,calDisTicktMoney,ticketNo);
                        }
                        catch (RuntimeException e){
                            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
                        }

                        //无金额商品时，金额为负
                        if(!noFulFlag){
                            ticketMoney = ticketMoney - calDisTicktMoney;
                        }else{
                            ticketMoney = 0 - calDisTicktMoney;
                        }

                        //商品会多减
                        if(Math.abs(ticketMoney) > totalPrice) {
                            ticketMoney = -1 * totalPrice;
                        }

                        // Cart lines with the same goods id and deal price as a discount clone are
                        // flagged and cloned into the relation list; the match is by value because
                        // the clones are not the cart objects.
                        for(GoodsSalesItemPojo disRela : relaDiscountGoodsList){
                            for(GoodsSalesItemPojo goodsItem : goodsSalesTempList){
                                if(disRela.getGoodsId().equals(goodsItem.getGoodsId()) && disRela.getDealPrice().longValue() == goodsItem.getDealPrice().longValue()){
                                    goodsItem.setInTicketDisFlag(true);
                                    goodsItem.setInTicketFlag(true);
                                    relaGoodsList.add((GoodsSalesItemPojo) PosUtils.deepClone(goodsItem));//相同的商品会出现部分享受折扣券会全部享受折扣券  此处赋值要克隆
                                }
                            }
                        }

                    }

                    // A positive ticket amount would raise the bill, so it is logged and refused.
                    if((null != ticketMoney && ticketMoney > 0)){
                        LOG.error("优惠券分摊金额为正数goodsSalesTempList>>>：{}",JSON.toJSONString(goodsSalesTempList));
                        LOG.error("优惠券分摊金额为正数relaGoodsList>>>：{}",JSON.toJSONString(relaGoodsList));
                        LOG.error("优惠券分摊金额为正数list>>>：{}",JSON.toJSONString(list));
                        LOG.error("优惠券分摊金额为正数ticketMoney>>>：{}",ticketMoney);
                        return JSON.toJSONString(JsonResultFactory.error("优惠券金额不能大于0"));
                    }

                    // A non-zero amount builds the ticket line. payPrice is −min(discount amount,
                    // total), and missing line and index ids are filled from the machine id plus a
                    // unique number.
                    if (null != ticketMoney && ticketMoney != 0) {
                        GoodsSalesItemPojo salesDetail = bulidTicktGoods(ticket,times,ticketMoney,goodsBase);
                        if (null != ticketClass && "1".equals(ticketClass.getIsRetail())) {
                            salesDetail.setNormalPrice(true);
                        }
                        if(calDisTicktMoney > totalPrice) {
                            salesDetail.setPayPrice(-1 * totalPrice);
                        }
                        else{
                            salesDetail.setPayPrice(-1 * calDisTicktMoney);
                        }
                        if (StringUtils.isNullOrEmpty(salesDetail.getId())) {
                            String seqId = Global.getMachineId() + SnowIdUtils.uniqueLong();
                            salesDetail.setId(seqId);
                        }
                        if (StringUtils.isNullOrEmpty(salesDetail.getIndexId())) {
                            String seqId = Global.getMachineId() + SnowIdUtils.uniqueLong();
                            salesDetail.setIndexId(seqId);
                        }
                        list.add(salesDetail);

                        //重新设置商品的实付
                        dealNormalPrice(goodsSalesTempList,ticketClass.getIsRetail(),relaGoodsList);

                        //券商品的实付不能为正数
                        for(GoodsSalesItemPojo pojo : goodsSalesTempList){
                            if(!StringUtils.isNullOrEmpty(pojo.getTicketId())
                                    && null != pojo.getDealPrice() && pojo.getDealPrice() >0){
                                LOG.error("优惠券分摊金额为正数goodsSalesTempList>>>：{}",JSON.toJSONString(goodsSalesTempList));
                                LOG.error("优惠券分摊金额为正数relaGoodsList>>>：{}",JSON.toJSONString(relaGoodsList));
                                LOG.error("优惠券分摊金额为正数list>>>：{}",JSON.toJSONString(list));
                                LOG.error("优惠券分摊金额为正数ticketMoney>>>：{}",ticketMoney);
                                throw new RuntimeException("优惠券金额为正数, 请清空购物车商品再添加！！！");
                            }
                        }
                        for(GoodsSalesItemPojo pojo : list){
                            if(!StringUtils.isNullOrEmpty(pojo.getTicketId())
                                    && null != pojo.getDealPrice() && pojo.getDealPrice() >0){
                                LOG.error("优惠券分摊金额为正数goodsSalesTempList>>>：{}",JSON.toJSONString(goodsSalesTempList));
                                LOG.error("优惠券分摊金额为正数relaGoodsList>>>：{}",JSON.toJSONString(relaGoodsList));
                                LOG.error("优惠券分摊金额为正数list>>>：{}",JSON.toJSONString(list));
                                LOG.error("优惠券分摊金额为正数ticketMoney>>>：{}",ticketMoney);
                                throw new RuntimeException("优惠券金额为正数, 请清空购物车商品再添加！！！");
                            }
                        }
                        map.put("goodsTicketRelation", relaGoodsList);
                        map.put("goodsSalesList", goodsSalesTempList);//为了优惠券的使用，重新返回购物车商品信息
                        map.put("goodsTicketList", list);
                        if (null != mySqlconn) {
                            // The commit is issued only on this success path; failures that reach
                            // a wrapper's catch are rolled back instead.
                            mySqlconn.commit();
                        }
                        return JSON.toJSONString(JsonResultFactory.success("使用优惠券成功", map));
                    } else {
                        //返回异常，需要清空购物车重新使用
                        LOG.error("*******************优惠券金额等于0 start********************");
                        LOG.error("hlp-totalPriceObject：{}",totalPriceObject);
                        LOG.error("hlp-ticketNo：{}",ticketNo);
                        LOG.error("hlp-salesInfoJStr：{}",salesInfoJStr);
                        LOG.error("hlp-salesItemListJStr：{}",salesItemListJStr);
                        LOG.error("hlp-goodsPromotionRelationJson：{}",goodsPromotionRelationJson);
                        LOG.error("hlp-preSalesActivity：{}",preSalesActivity);
                        LOG.error("hlp-ticket：{}",JSON.toJSONString(ticket));
                        LOG.error("hlp-ticketClass：{}",JSON.toJSONString(ticketClass));
                        LOG.error("hlp-goodsTicketList：{}",JSON.toJSONString(goodsTicketList));
                        LOG.error("hlp-goodsTicketClassifyList：{}",JSON.toJSONString(goodsTicketClassifyList));
                        LOG.error("hlp-mapByGoodsBaseList：{}",JSON.toJSONString(mapByGoodsBaseList));
                        LOG.error("hlp-ticketMoney{}",ticketMoney);
                        LOG.error("*******************优惠券金额等于0 end********************");
                        // A zero amount is treated as a failure and the cart must be cleared,
                        // after a full dump of the inputs to the log.
                        return JSON.toJSONString(JsonResultFactory.error("优惠券金额异常，请清空购物车再用券"));
                    }
                } else {
                    String err = ticket.getName() + ": 券关联商品不存在";
                    return JSON.toJSONString(JsonResultFactory.error(err));
                }
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
    }

    /**
     * Selects the cart lines carrying this ticket number and applies the discount ratio to their
     * remaining value.
     */
    private static Long getDisTicketMoney(List<GoodsSalesItemPojo> goodsSalesTempList, String ticketNo, BigDecimal discountRatio) {
        List<GoodsSalesItemPojo> relaGoodsTicketList = goodsSalesTempList.stream().filter(goodsItem -> {
            boolean ret = false;
            List<GoodsTicketPojo> ticketPojoList = goodsItem.getTicketPojoList();
            if (CollectionUtils.isNotEmpty(ticketPojoList)) {
                ret = ticketPojoList.stream().anyMatch(item -> ticketNo.equals(item.getTicketNo()));
            }
            return ret;
        }).collect(Collectors.toList());
        return getDisTicketMoney2(discountRatio, relaGoodsTicketList);
    }

    /**
     * Remaining value is price × card count minus the promotion and ticket shares. The amount is
     * −round(remaining × (1 − ratio)), half up: 10000 with ratio 0.8 gives −2000.
     */
    private static long getDisServiceTicketMoney2(BigDecimal discountRatio, List<MsCardTypeDef> relaGoodsTicketList) {
        long ticketInAllMoney = 0l;
        if (CommonUtils.isNotEmptyForList(relaGoodsTicketList)) {
            for (MsCardTypeDef item : relaGoodsTicketList) {
                Long sharePromMoney = CommonUtils.isNullLong(item.getSharePromMoney());
                Long shareTicketMoney = CommonUtils.isNullLong(item.getShareTicketMoney());
                ticketInAllMoney = ticketInAllMoney + item.getTransactionPrice() * item.getCardNumber() - sharePromMoney - shareTicketMoney;
            }
        }
        BigDecimal calTicketDisMoney = new BigDecimal(ticketInAllMoney).multiply(BigDecimal.ONE.subtract(discountRatio)).setScale(0, RoundingMode.HALF_UP);
        long ticketMoney = -1 * calTicketDisMoney.longValue();
        return ticketMoney;
    }

    /**
     * Goods version of the same formula: lines of 6000 and 4000 with a 1000 share leave 9000, and
     * ratio 0.9 gives −900.
     */
    private static long getDisTicketMoney2(BigDecimal discountRatio, List<GoodsSalesItemPojo> relaGoodsTicketList) {
        long ticketInAllMoney = 0l;
        if (CommonUtils.isNotEmptyForList(relaGoodsTicketList)) {
            for (GoodsSalesItemPojo item : relaGoodsTicketList) {
                Long sharePromMoney = CommonUtils.isNullLong(item.getSharePromMoney());
                Long shareTicketMoney = CommonUtils.isNullLong(item.getShareTicketMoney());
                ticketInAllMoney = ticketInAllMoney + item.getDealPrice() * item.getSalesNumber() - sharePromMoney - shareTicketMoney;
            }
        }
        BigDecimal calTicketDisMoney = new BigDecimal(ticketInAllMoney).multiply(BigDecimal.ONE.subtract(discountRatio)).setScale(0, RoundingMode.HALF_UP);
        long ticketMoney = -1 * calTicketDisMoney.longValue();
        return ticketMoney;
    }



	/**
	 * 使用超级会员兑换券
	 *
	 * @param memberId         会员ID
	 * @param ticketNo         券号
	 * @param msSuperMemberId  超级会员ID
	 * @param totalPriceObject 订单金额
	 * @return 结果的json串
	 */
	public static String useTicketsBySuper(Object totalPriceObject, String ticketNo, String memberId,
			String msSuperMemberId) {
		// Checks that a super-member card ticket may be used for the given total. On success it
		// returns the ticket with its share rule id set; the ticket row itself is not changed
		// here.
		String json;
		Connection mySqlconn = null;
		Connection h2DBConn = null;
		try {
			// 0.01 定义变量
			GoodsTicket ticket = null;// 提货券
			long totalPrice = 0;// 订单总金额
			if (null != totalPriceObject) {
				totalPrice = Long.valueOf(String.valueOf(totalPriceObject));
			}
			mySqlconn = DataBaseHelper.getMysqlConn();
			h2DBConn = DataBaseHelper.getLocalH2DBConn();
			// 1.判断券是否存在
			if (StringUtils.isNullOrEmpty(ticketNo)) {
				return json = JSON.toJSONString(JsonResultFactory.error("没获取到券码，请重新输入！", null));
			}
			if (StringUtils.isNullOrEmpty(memberId)) {
				return json = JSON.toJSONString(JsonResultFactory.error("没获取到会员，请重新输入！", null));
			}
			if (StringUtils.isNullOrEmpty(msSuperMemberId)) {
				return json = JSON.toJSONString(JsonResultFactory.error("没获取到需购买的超级会员，请重新输入！", null));
			}
			GoodsTicketClassify ticketClass = null;// 提货券类型
			List<GoodsTicketClassify> goodsTicketClassifyList = null;
			List<GoodsTicket> goodsTicketList = null;
			if (null == ticket) {
				ticket = queryTicketInfoByNo(mySqlconn, ticketNo);// 从MySql查询券
			}
			if (null == ticket) {
				return json = JSON.toJSONString(JsonResultFactory.error("该券码不正确,请输入正确券码！", null));
			}

			// Only tickets bound to a member are accepted on this path.
			if (StringUtils.isNullOrEmpty(ticket.getMemberId())) {// 券未绑定会员则不能使用
				return json = JSON.toJSONString(JsonResultFactory.error("会员信息为空，如果未注册会员，请先注册再使用优惠券！", null));
			}

			// 2.判断券是否可用
			if (!"super".equals(ticket.getClassifyMode())) {// 判断是否为超级会员卡
				return json = JSON.toJSONString(JsonResultFactory.error("不支持使用非超级会员卡券！", null));
			}
			// Checks expiry against the current time, then the status codes, then the channel,
			// then ownership. Only the first failing check is reported.
			if ((null != ticket.getEndTime()) && ticket.getEndTime().before(Global.getCurrentDateTime())) {// 判断券有效期是否过期
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券已过期，不能使用！", null));
			} else if ("00".equals(ticket.getStatus())) {// 判断券状态是否为初始状态
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券状态为初始状态，不能使用！", null));
			} else if ("02".equals(ticket.getStatus())) {// 判断券状态是否为已使用
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券已使用过！", null));
			} else if ("03".equals(ticket.getStatus())) {// 判断券状态是否为已失效
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券状态已失效！", null));
			} else if ("1".equals(ticket.getChannel())) {// 判断券渠道是否为线上
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券只能在线上使用！", null));
			} else if (!StringUtils.isNullOrEmpty(ticket.getMemberId()) && (StringUtils.isNullOrEmpty(memberId) // 判断券绑定的会员是否为当前会员
					|| !memberId.equals(ticket.getMemberId()))) {
				return json = JSON.toJSONString(JsonResultFactory.error("该券已绑定会员，请输入正确会员信息或点击【会员同步】按钮刷新会员信息后再使用！", null));
			}

			if (null == ticketClass) {
				ticketClass = queryTicketClassInfoByIdCache(mySqlconn, ticket.getClassId());// 查询券类型
			}
			if (null == ticketClass) {
				return json = JSON.toJSONString(JsonResultFactory.error("券类型定义数据异常，为空！", null));
			} else if (!"aftershopping".equals(ticketClass.getEffMode()) && (null != ticket.getStartTime())
					&& !ticket.getStartTime().before(Global.getCurrentDateTime())) {
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券未在使用期内，不能使用！", null));
			}
			// Only fixed-money mode "0" is supported. A full-money threshold is compared with the
			// total as BigDecimal, so a total of 9000 against a threshold of 10000 fails.
			if (!"0".equals(ticketClass.getMoneyMode())) {// 是否为固定金额模式
				return json = JSON.toJSONString(JsonResultFactory.error("超级会员卡券只支持固定金额模式", null));
			} else if ((null != ticketClass.getFullMoney())
					&& (new BigDecimal(totalPrice).compareTo(ticketClass.getFullMoney()) < 0)) { // 判断金额是否满足
				return json = JSON.toJSONString(JsonResultFactory.error("金额不满足！", null));
			}
			ticket.setShareRuleId(ticketClass.getShareRuleId());
			// Store rules use the logged-in user's office id from the global context rather than a
			// sales department.
			User currentUser = (User) Global.getContext("currentUser");
			if (!StringUtils.isNullOrEmpty(ticketClass.getUseDepartMode())) {
				if ("3".equals(ticketClass.getUseDepartMode())
						&& !StringUtils.isNullOrEmpty(ticketClass.getAppointUseDepart())
						&& !PromotionUtils.isContains(ticketClass.getAppointUseDepart(), currentUser.getOfficeId())) {
					return json = JSON.toJSONString(JsonResultFactory.error("该优惠券仅限指定门店使用！", null));
				} else if ("2".equals(ticketClass.getUseDepartMode()) && !StringUtils.isNullOrEmpty(ticket.getSendDepartId())
						&& !ticket.getSendDepartId().equals(currentUser.getOfficeId())) {
					Shop shop = DataBaseHelper.queryOne(mySqlconn, Shop.class, "sysoffice.query.byId",
							new Object[] { ticket.getSendDepartId() });
					String shopName = "";
					if (null != shop)
						shopName = shop.getName();
					return json = JSON.toJSONString(JsonResultFactory.error("该优惠券仅限原赠送门店 (" + shopName + ")使用！", null));
				}
			}
			// T-suffixed rules are dropped. If nothing is left, checkInRules returns false and the
			// ticket is refused, so this path needs a passing rule.
			String useRuleIdNoTicket = getUseRuleIdNoTicket(ticketClass.getUseRuleId());
			// 判断是否符合使用条件
            Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, null, msSuperMemberId,
					new HashMap<String, GoodsBase>());
            if (!checkInRules(useRuleIdNoTicket, param, null, memberId)) {
				return json = JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件！", null));
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("goodsTicket", ticket);
			if (null != mySqlconn)
				mySqlconn.commit();
			return json = JSON.toJSONString(JsonResultFactory.success("使用优惠券成功", map));
		} catch (SQLException e) {
			// Any failure rolls back, logs and falls through to the generic error; both
			// connections are closed in finally.
			try {
				if (mySqlconn != null) {
					mySqlconn.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("使用优惠券失败！rollback", e2);
			}
			LOG.error("连接远程服务器失败,使用优惠券失败！", e);
		} catch (Exception e1) {
			try {
				if (mySqlconn != null) {
					mySqlconn.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("使用优惠券失败！rollback", e2);
			}
			LOG.error("使用优惠券失败！", e1);
		} finally {
			try {
				DbUtils.close(mySqlconn);
			} catch (Exception e1) {
				LOG.error("关闭数据库连接失败：", e1);
			}
			try {
				DbUtils.close(h2DBConn);
			} catch (Exception e1) {
				LOG.error("关闭数据库连接失败：", e1);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
	}


	/**
	 * 校验运费券能否使用
	 * 
	 * @param freightPriceObject     运费金额
	 * @param ticketNo               券码
	 * @param memberId               会员ID
	 * @param freightTicketsListJson 已使用的运费券列表（JSON）
	 * @return 结果JSON
	 */
	public static String useTicketsByFreight(Object freightPriceObject, String ticketNo, String memberId,
			String freightTicketsListJson) {
		// Checks whether a freight ticket can be added next to the freight tickets already used.
		// On success it returns the ticket unchanged.
		Connection mySqlconn = null;
		Connection h2DBConn = null;
		try {
			long freightPrice = 0;
			if (null != freightPriceObject) {
				freightPrice = Long.valueOf(String.valueOf(freightPriceObject));
			}
			mySqlconn = DataBaseHelper.getMysqlConn();
			h2DBConn = DataBaseHelper.getLocalH2DBConn();
			if (StringUtils.isNullOrEmpty(ticketNo)) {
				return JSON.toJSONString(JsonResultFactory.error("没获取到券码，请重新输入！", null));
			}
			if (StringUtils.isNullOrEmpty(memberId)) {
				return JSON.toJSONString(JsonResultFactory.error("没获取到会员，请重新输入！", null));
			}
			// The used freight tickets arrive as JSON; an absent value leaves an empty list.
			List<GoodsTicket> freightTicketsList = new ArrayList<>();
			if (!StringUtils.isNullOrEmpty(freightTicketsListJson)) {
				freightTicketsList = JSON.parseArray(freightTicketsListJson, GoodsTicket.class);
			}
			GoodsTicket ticket = null;
			GoodsTicketClassify ticketClass = null;
			if (null == ticket) {
				ticket = queryTicketInfoByNo(mySqlconn, ticketNo);
			}
			// 校验券逻辑
			if (null == ticket) {
				return JSON.toJSONString(JsonResultFactory.error("该券码不正确,请输入正确券码！", null));
			}
			if (StringUtils.isNullOrEmpty(ticket.getMemberId())) {
				return JSON.toJSONString(JsonResultFactory.error("会员信息为空，如果未注册会员，请先注册再使用优惠券！", null));
			}
			// Only "freight" classify mode is accepted; expiry uses the current time.
			if (!"freight".equals(ticket.getClassifyMode())) {
				return JSON.toJSONString(JsonResultFactory.error("不支持使用非运费券！", null));
			}
			if (null != ticket.getEndTime() && ticket.getEndTime().before(Global.getCurrentDateTime())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券已过期，不能使用！", null));
			}
			if ("00".equals(ticket.getStatus())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券状态为初始状态，不能使用！", null));
			}
			if ("02".equals(ticket.getStatus())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券已使用过！", null));
			}
			if ("03".equals(ticket.getStatus())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券状态已失效！", null));
			}
			if ("1".equals(ticket.getChannel())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券只能在线上使用！", null));
			}
			if (!StringUtils.isNullOrEmpty(ticket.getMemberId())) {
				// 优惠券有会员信息需要校验
				if (StringUtils.isNullOrEmpty(memberId) || !memberId.equals(ticket.getMemberId())) {
					return JSON
							.toJSONString(JsonResultFactory.error("该券已绑定会员，请输入正确会员信息或点击【会员同步】按钮刷新会员信息后再使用！", null));
				}
			}
			if (null == ticketClass) {
				ticketClass = queryTicketClassInfoByIdCache(mySqlconn, ticket.getClassId());
			}
			if (null == ticketClass) {
				return JSON.toJSONString(JsonResultFactory.error("券类型定义数据异常，为空！", null));
			}
			// 非购物后生效的券需已到开始时间
			if (!"aftershopping".equals(ticketClass.getEffMode()) && null != ticket.getStartTime()
					&& !ticket.getStartTime().before(Global.getCurrentDateTime())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券未在使用期内，不能使用！", null));
			}
			User currentUser = (User) Global.getContext("currentUser");
			// 适用门店：全部门店（传空） 2--仅原赠送门店 3--仅指定门店
			if (!StringUtils.isNullOrEmpty(ticketClass.getUseDepartMode())) {
				// Store rules use the logged-in user's office id; mode "3" checks the appointed
				// list and mode "2" the issuing store.
				if ("3".equals(ticketClass.getUseDepartMode())
						&& !StringUtils.isNullOrEmpty(ticketClass.getAppointUseDepart())) {
					if (!PromotionUtils.isContains(ticketClass.getAppointUseDepart(), currentUser.getOfficeId())) {
						return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限指定门店使用！", null));
					}
				}
				if ("2".equals(ticketClass.getUseDepartMode()) && !StringUtils.isNullOrEmpty(ticket.getSendDepartId())) {
					if (!ticket.getSendDepartId().equals(currentUser.getOfficeId())) {
						Shop shop = DataBaseHelper.queryOne(mySqlconn, Shop.class, "sysoffice.query.byId",
								new Object[] { ticket.getSendDepartId() });
						String shopName = "";
						if (null != shop) {
							shopName = shop.getName();
						}
						return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限原赠送门店 (" + shopName + ")使用！", null));
					}
				}
			}
			// 配置的不能跟其他券一起使用的规则校验
			if (null != freightTicketsList && !freightTicketsList.isEmpty()) {
				// 免邮券不能和其他券一起使用
				if ("-1".equals(ticketClass.getMoneyMode())) {
					return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件:免邮券只能使用一张，且不能和其他券一起使用！"));
				}
				if (!"1".equals(ticketClass.getUseIncrease())) {
					for (GoodsTicket freightTicket : freightTicketsList) {
						if (freightTicket.getClassId().equals(ticket.getClassId())) {
							return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件:该运费券配置了不能同时使用多张！"));
						}
					}
				}
				// Each used ticket's money is taken off the freight price; freight 1000 with used
				// 600 and 500 ends at −100, which is refused below.
				for (GoodsTicket freightTicket : freightTicketsList) {
					// 免邮券只能使用一张，且不能和其他券一起使用
					if ("-1".equals(freightTicket.getMoneyMode())) {
						return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件:免邮券只能使用一张，且不能和其他券一起使用！"));
					}
					freightPrice = freightPrice - Long.valueOf(freightTicket.getMoney());
				}
				// 运费被其他运费券抵扣了
				if (freightPrice <= 0) {
					return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件:运费金额已被其他运费券抵扣！"));
				}
			}
			Map<String, Object> map = new HashMap<>();
			map.put("goodsTicket", ticket);
			if (null != mySqlconn) {
				mySqlconn.commit();
			}
			return JSON.toJSONString(JsonResultFactory.success("使用优惠券成功", map));
		} catch (SQLException e) {
			try {
				if (mySqlconn != null) {
					mySqlconn.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("使用优惠券失败！rollback", e2);
			}
			LOG.error("连接远程服务器失败,使用优惠券失败！", e);
		} catch (Exception e1) {
			try {
				if (mySqlconn != null) {
					mySqlconn.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("使用优惠券失败！rollback", e2);
			}
			LOG.error("使用优惠券失败！", e1);
		} finally {
			try {
				DbUtils.close(mySqlconn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(h2DBConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
	}

	/**
	 * 判断商品是否参与了自动促销
	 * 
	 * @param item 销售商品
	 * @return 是否自动促销
	 */
	public static boolean isAutoDisFlag(GoodsSalesItemPojo item) {
		// True when the line has an automatic package discount, an automatic discount or a shared
		// promotion, and it also names the promotion that gave the discount.
		if (null != item
				&& ((item.isAutoPackageDis() || item.isAutoDiscount()) || "1".equals(item.getPromotionShare()))
				&& !StringUtils.isNullOrEmpty(item.getAutoDisPromId())) {
			return true;
		}
		return false;
	}



	/** 服务中用券 */
	public static String useTicketsByService(Object totalPriceObject, String ticketNo, String salesInfoJStr, String salesItemListJStr) {

		// Service-cart variant of ticket use. funcTicketMap caches the tickets read during this
		// call so the stacking loops below do not query them again.
		Connection mySqlconn = null;
		Map<String, GoodsTicket> funcTicketMap = new HashMap<>();

		try {
			long totalPrice = 0;
			if(null == totalPriceObject) {
				totalPrice = 0L;
			}else {
				totalPrice = Long.valueOf(String.valueOf(totalPriceObject));
			}

			mySqlconn = DataBaseHelper.getMysqlConn();
			GoodsTicket ticket = null;
			GoodsTicketClassify ticketClass = null;

			// Only a null number is refused here; an empty string goes on and fails the lookup
			// later.
			if (ticketNo == null) {
				return JSON.toJSONString(JsonResultFactory.error("没获取到券码，请重新输入！", null));

			} else {

				List<MsCardTypeDef> serviceSalesTempList = JSON.parseArray(salesItemListJStr, MsCardTypeDef.class);
				MsCardTypeDef goodsTicket = null;
				GoodsSalesInfoPojo salesInfo = JSON.parseObject(salesInfoJStr, GoodsSalesInfoPojo.class);

				String memberId = salesInfo.getMemberId();

				// 券码第12位之后为券类型编号
				if (ticketNo.length() > 12) {
					String ticketClassNo = ticketNo.substring(12, ticketNo.length());
					if (!StringUtils.isNullOrEmpty(ticketClassNo)) {
						ticketClass = DataBaseHelper.queryOne(mySqlconn, GoodsTicketClassify.class, "GoodsTicketClassByNo.query",
								new Object[] { ticketClassNo });
						if (null != ticketClass) {

							if (StringUtils.isNullOrEmpty(memberId)) {
								return JSON.toJSONString(JsonResultFactory.error("会员信息为空，如果未注册会员，请先注册再使用优惠券！", null));
								
							}

							String source = YouZanGoodsTicketService.getSource();
							if (ticketClass.getSendNum() > 0) {
								long sendTicketCount = (Long) DataBaseHelper.queryOneColumn(mySqlconn, "sendTicketCount.query",
										new Object[] { ticketClass.getId(), source, source });
								if (sendTicketCount >= ticketClass.getSendNum()) {
									return JSON.toJSONString(JsonResultFactory.error("该优惠券已领取的数量已经达到最大，不能再领取，请查看会员优惠券包是否有已领取未被使用的券！"));
								}
							}

							if (ticketClass.getMemberSendNum() > 0) {
								long sendTicketCountMem = (Long) DataBaseHelper.queryOneColumn(mySqlconn,
										"sendTicketCount.member.query",
										new Object[] { ticketClass.getId(), memberId, source, source });
								if (sendTicketCountMem >= ticketClass.getMemberSendNum()) {
									return JSON.toJSONString(JsonResultFactory.error("当前会员领取该优惠券的数量已经达到最大，不能再领取，请查看会员优惠券包是否有已领取未被使用的券！"));
								}
							}

							ticket = goodsTicket(mySqlconn, ticketClass, memberId, null, null, salesInfo.getSalesdepartId(), "POSsalesScan",
									1, null, null);					
						}
					}					
				}

				// 非有赞券或者小程序券处理
				if (null == ticket) {
					// If no ticket was issued, the full number is looked up as an existing ticket.
					ticket = queryTicketInfoByNo(mySqlconn, ticketNo);
				}
				if (null == ticket) {
					return JSON.toJSONString(JsonResultFactory.error("该券码不正确,请输入正确券码！", null));
				}

				if ("super".equals(ticket.getClassifyMode())) {
					return JSON.toJSONString(JsonResultFactory.error("服务不支持使用超级会员卡券！", null));
				}
					// 服务不支持运费券
				else if ("freight".equals(ticket.getClassifyMode())) {

					return JSON.toJSONString(JsonResultFactory.error("服务不支持使用运费券！", null));
				}
				if (null == ticketClass) {
					ticketClass = queryTicketClassInfoByIdCache(mySqlconn, ticket.getClassId());

				}
				if (null == ticketClass) {

					return JSON.toJSONString(JsonResultFactory.error("券类型定义数据异常，为空！", null));
				} else if (!"aftershopping".equals(ticketClass.getEffMode())) { // 判断时间
					if (null != ticket.getStartTime()) {
						if (ticket.getStartTime().before(Global.getCurrentDateTime())) {

						} else {

							return JSON.toJSONString(JsonResultFactory.error("该优惠券未在使用期内，不能使用！", null));
						}
					}
				}
				if (null != ticket.getEndTime()) {
					if (ticket.getEndTime().before(salesInfo.getSalesDate())) {

						return JSON.toJSONString(JsonResultFactory.error("该优惠券已过期，不能使用！", null));
					}
				}
				if ("00".equals(ticket.getStatus())) {

					return JSON.toJSONString(JsonResultFactory.error("该优惠券状态为初始状态，不能使用！", null));
				} else if ("02".equals(ticket.getStatus())) {

					return JSON.toJSONString(JsonResultFactory.error("该优惠券已使用过！", null));
				} else if ("03".equals(ticket.getStatus())) {

					return JSON.toJSONString(JsonResultFactory.error("该优惠券状态已失效！", null));
				}

				if ("1".equals(ticket.getChannel())) {

					return JSON.toJSONString(JsonResultFactory.error("该优惠券只能在商城使用！", null));
				}


				if (!StringUtils.isNullOrEmpty(ticket.getMemberId())) {
					if (StringUtils.isNullOrEmpty(memberId) || !memberId.equals(ticket.getMemberId())) {
						return JSON.toJSONString(JsonResultFactory.error("该券已绑定会员，请输入正确会员信息或点击【会员同步】按钮刷新会员信息后再使用！", null));
						
					}	
				}

				if (null != serviceSalesTempList && serviceSalesTempList.size() > 0) {


					Map<String, GoodsTicketClassify> ticketClassifyMap = new HashMap<>();

					// Cart ticket ids are quoted and escaped, loaded in one query into
					// funcTicketMap, and their classes into ticketClassifyMap, for the exclusivity
					// checks in the next loop.
					String ticketIds = serviceSalesTempList.stream().map(MsCardTypeDef::getTicketId).filter(Objects::nonNull).map(GoodsTicketService::toSqlStringLiteral).collect(Collectors.joining(","));
					if(!StringUtils.isNullOrEmpty(ticketIds)) {
						List<GoodsTicket> goodsTicketList = batchQueryTicketInfoById(mySqlconn,ticketIds);
						if(goodsTicketList != null) {
							for (GoodsTicket it: goodsTicketList) {
								funcTicketMap.put(it.getId(), it);
							}
							List<String> ticketClassIds = goodsTicketList.stream().map(GoodsTicket::getClassId).collect(Collectors.toList());
							if (CollectionUtils.isNotEmpty(ticketClassIds)){
								List<GoodsTicketClassify> goodsTicketClassifyList = queryTicketClassListWithCache(mySqlconn, ticketClassIds);
								if (CollectionUtils.isNotEmpty(goodsTicketClassifyList)){
									for (GoodsTicketClassify classify: goodsTicketClassifyList) {
										ticketClassifyMap.put(classify.getId(), classify);
									}
								}
							}
						}
					}


					
					// Refuses a repeat of this ticket, promotion exclusion, and mixing with other
					// classes when either side is type "5" or "use only".
					for (MsCardTypeDef msCaradTypeDef : serviceSalesTempList) {
						if (null != msCaradTypeDef.getTicketId() && ticket.getId().equals(msCaradTypeDef.getTicketId())) {

							return JSON.toJSONString(JsonResultFactory.error("该券已经加入购物车，不能重复使用！"));
						}

						if ("1".equals(ticketClass.getRejectProm())) {
							if ("1".equals(msCaradTypeDef.getInPromotionFlagS()) || (null != msCaradTypeDef.getPromotionShare() && "1".equals(msCaradTypeDef.getPromotionShare()))) {

								return JSON.toJSONString(JsonResultFactory.error("该券配置了与促销互斥，不能与促销同时使用！", null));
							}
						}

						// 配置互斥或者是处理折价立减券
						if (!StringUtils.isNullOrEmpty(msCaradTypeDef.getTicketId())) {

							GoodsTicket useTicket = funcTicketMap.get(msCaradTypeDef.getTicketId());

							if (("5".equals(ticketClass.getType()) || "1".equals(ticketClass.getUseOnly())) && null != useTicket
									&& !ticketClass.getId().equals(useTicket.getClassId())) {
								if ("1".equals(ticketClass.getUseOnly())) {

									return JSON.toJSONString(JsonResultFactory.error("配置了互斥选项,不能与其它券一起使用！"));
								} else {

									return JSON.toJSONString(JsonResultFactory.error("折价立减券不能与其它券一起使用！"));
								}
							}
							GoodsTicketClassify useTicketClass = ticketClassifyMap.get(useTicket.getClassId());
							if (("5".equals(ticketClass.getType()) || "1".equals(ticketClass.getUseOnly()))
									&& !ticketClass.getId().equals(useTicketClass.getId())) {
								if ("1".equals(ticketClass.getUseOnly())) {

									return JSON.toJSONString(JsonResultFactory.error("配置了互斥选项,不能与其它券一起使用！"));
								} else {

									return JSON.toJSONString(JsonResultFactory.error("折价立减券不能与其它券一起使用！"));
								}
							}
						}
					}
				}

				// 处理使用门店服务
				if (StringUtils.isNullOrEmpty(ticketClass.getUseDepartMode())) {

				} else if ("3".equals(ticketClass.getUseDepartMode())
						&& !StringUtils.isNullOrEmpty(ticketClass.getAppointUseDepart())) {
					// 不在指定门店范围内，不能使用
					if (!PromotionUtils.isContains(ticketClass.getAppointUseDepart(), salesInfo.getSalesdepartId())) {

						return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限指定门店使用！", null));
					}
				} else if ("2".equals(ticketClass.getUseDepartMode())
						&& !StringUtils.isNullOrEmpty(ticket.getSendDepartId())
						&& !ticket.getSendDepartId().equals(salesInfo.getSalesdepartId())) {

					Shop shop = DataBaseHelper.queryOne(mySqlconn, Shop.class, "sysoffice.query.byId",
							new Object[] { ticket.getSendDepartId() });
					String shopName = "";
					if (null != shop) {
						shopName = shop.getName();
					}

					return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限原赠送门店 (" + shopName + ")使用！", null));

				}

				// 处理金额
				// 得到服务规则中匹配的服务项目
				// 判断该服务项目是否满足使用条件
				// 1.无使用规则，直接判断金额，次数，数量
				// 2.有使用规则，根据规则判断是否可用 判断金额和次数
				String type = ticketClass.getType();
				String useRuleId = ticketClass.getUseRuleId();

				long allMoney = 0;
				int allNumber = 0;
				long dealAllMoney = 0;
				// 不匹配规则项目的总金额
				long discountAllMoney = 0;
				// 是否立减券
				boolean discountFlag = false;

				long times = 0;
				boolean useFlag = false;

				List<MsCardTypeDef> relaGoodsList = new ArrayList<>();// 商品关联券 返参用
				
				List<MsCardTypeDef> relaDiscountGoodsList = new ArrayList<>();// 商品关联券 返参用,折扣关联


				List<MsCardTypeDef> useGoodsTicketList = new ArrayList<>();// 记录使用了券的项目,抗性用

				if (null != serviceSalesTempList && serviceSalesTempList.size() > 0) {

					// T-suffixed rules are checked against the classes of tickets already in the
					// service cart.
					String errorMs = validateResistService(mySqlconn, serviceSalesTempList, memberId, useRuleId);
					if (!StringUtils.isNullOrEmpty(errorMs)) {

						return JSON.toJSONString(JsonResultFactory.error(errorMs));
					}

					for (MsCardTypeDef serviceItem : serviceSalesTempList) {
						// Items that already carry a ticket are set aside, and items with no
						// positive price are ignored.
						if (!StringUtils.isNullOrEmpty(serviceItem.getTicketId())) {
							useGoodsTicketList.add(serviceItem);
							continue;
						}

						if(serviceItem.getTransactionPrice() <= 0) {
							// 过滤掉不要计算金额的项目
							continue;
						}

						boolean flag = false;
						String ruleId = null;
						// 如果无规则,则不匹配规则，金额全部就算入处理金额中
						if (!StringUtils.isNullOrEmpty(useRuleId)) {

							String useRuleIdNoTicket = getUseRuleIdNoTicket(useRuleId);
							Map<String, Object> param = PromotionUtils.buildServicePromRuleParam(memberId, serviceItem);
							flag = checkInServiceRules(useRuleIdNoTicket, param, serviceSalesTempList, memberId, ruleId);
							
							// 券配置了零售价时，折扣共享的判断
							if (flag && ("1".equals(ticketClass.getIsRetail())) && "1".equals(serviceItem.getPromotionShare())) {

								return JSON.toJSONString(JsonResultFactory.error("该券配置要求零售价，促销折扣与用券不能共享！", null));
							}

						} else {
							flag = true;
						}

						// A matching item gets a GoodsTicketPojo and a deep clone in
						// relaGoodsList. Non-matching priced items go to the discount list and
						// discountAllMoney.
						if (flag) {
							
							if(serviceItem.getTransactionPrice() > 0) {
								serviceItem.setInTicketFlag(true);
								if(null == serviceItem.getTicketPojoList()) {
									serviceItem.setTicketPojoList(new ArrayList<>());
								}
								GoodsTicketPojo pojo = new GoodsTicketPojo();
								pojo.setTicketNo(ticketNo);			
								pojo.setTicketId(ticket.getId());
								pojo.setMoney(ticketClass.getMoney());
								pojo.setTicketMoney(ticket.getMoney());
								pojo.setIndex(serviceItem.getId());
								pojo.setIsRetail(ticketClass.getIsRetail());			
								pojo.setRuleId(ruleId);
								pojo.setTicketName(ticketClass.getName());
								pojo.setClassId(ticket.getClassId());
								pojo.setMoneyMode(ticketClass.getMoneyMode());
								pojo.setDiscountRatio(ticketClass.getDiscountRatio());
								serviceItem.getTicketPojoList().add(pojo);
								
								// 深拷贝该商品用作保存商品券信息
								relaGoodsList.add((MsCardTypeDef) PosUtils.deepClone(serviceItem));
							}
							
							// 金额累加
							dealAllMoney = dealAllMoney + serviceItem.getTransactionPrice() * serviceItem.getCardNumber()  - CommonUtils.isNullLong(serviceItem.getShareTicketMoney()) - CommonUtils.isNullLong(serviceItem.getSharePromMoney());
						}else {
							// 处理折扣券
							// 深拷贝该商品用作保存商品券信息
							if(serviceItem.getTransactionPrice() > 0) {
								relaDiscountGoodsList.add((MsCardTypeDef) PosUtils.deepClone(serviceItem));
							}
							discountAllMoney += serviceItem.getTransactionPrice() * serviceItem.getCardNumber();
						}

						// 判断是否满足使用条件
						if (flag && "1".equals(type)) {
							// 无条件使用，命中即结束遍历
							break;

						} else if (flag && "2".equals(type)) {
							// 金额满足券使用条件
							allMoney += serviceItem.getTransactionPrice() * serviceItem.getCardNumber();
							
							// 扣除已分摊的券金额和促销金额
							if(null != serviceItem.getShareTicketMoney()) {
							
								Long shareTicketMoney = serviceItem.getShareTicketMoney();
								List<GoodsTicketPojo> ticketPojos = serviceItem.getTicketPojoList();
								// 折扣券只能作用在原来的应收金额
								if(CollectionUtils.isNotEmpty(ticketPojos)) {
									GoodsTicketPojo disGoodsTicketPojo = ticketPojos.stream().filter(item -> "4".equals(item.getMoneyMode()) && item.getDiscountRatio() != null).findAny().orElse(null);
									if(disGoodsTicketPojo != null && disGoodsTicketPojo.getTicketShareMoney() != null) {	
										shareTicketMoney = shareTicketMoney - disGoodsTicketPojo.getTicketShareMoney();
									}
								}
								allMoney -= shareTicketMoney;
							}
							if(null != serviceItem.getSharePromMoney()) {
								allMoney -= serviceItem.getSharePromMoney();
							}

						} else if (flag && "3".equals(type)) {
							// 数量满足条件
							allNumber += serviceItem.getCardNumber();
						}
					}

					// Thresholds work as in the goods path: allMoney 25000 with fullMoney 10000
					// gives 2 uses, capped by a positive useIncreaseMultiple, and a threshold of 0
					// gives 99.
					if ("1".equals(type)) {
						// 无条件使用
						useFlag = true;
					}
					if ("2".equals(type) && null != ticketClass.getFullMoney()) {
						// 满金额使用，计算可使用次数
						if (allMoney >= ticketClass.getFullMoney().longValue()) {
							useFlag = true;
							if (0L == ticketClass.getFullMoney().longValue()) {
								times = 99L;
							} else {
								times = allMoney / ticketClass.getFullMoney().longValue();
								if (times > 0 && ticketClass.getUseIncreaseMultiple() > 0
										&& ticketClass.getUseIncreaseMultiple() < times) {
									times = ticketClass.getUseIncreaseMultiple();
								}
							}
						}
					} else if ("3".equals(type) && null != ticketClass.getFullNum()) {
						// 满数量使用，计算可使用次数
						if (allNumber >= ticketClass.getFullNum().intValue()) {
							useFlag = true;
							if (0L == ticketClass.getFullNum().longValue()) {
								times = 99L;
							} else {
								times = allNumber / ticketClass.getFullNum().intValue();
								if (times > 0 && ticketClass.getUseIncreaseMultiple() > 0
										&& ticketClass.getUseIncreaseMultiple() < times) {
									times = ticketClass.getUseIncreaseMultiple();
								}
							}
						}
					} else if ("5".equals(type)) {
						// 折价立减券
						if (dealAllMoney > 0) {
							useFlag = true;
							times = 99L;
						}
						if ("1".equals(ticketClass.getIsDiscount()) && null != ticketClass.getDiscountRatio()
								&& discountAllMoney > 0) {
							useFlag = true;
							times = 99L;
							discountFlag = true;
						}
					}
				}

				if (!useFlag) {
					for (MsCardTypeDef serviceItem : serviceSalesTempList) {
						serviceItem.setInTicketFlag(false);
					}
				}

				List<GoodsTicket> goodsTicketList = new ArrayList<>();
				Map<String, Object> map = new HashMap<>();
					

				int useTimes = 1;
				Long ticketMoney = 0L;
				if (useFlag) {
					// Non-stacking classes refuse a second ticket of the class. Stacking classes
					// count them, add up their face values in ticketMoney, and take the smallest
					// stored use limit as times.
					if (!"1".equals(ticketClass.getUseIncrease())) {
						for (MsCardTypeDef serviceItem : serviceSalesTempList) {
							if (null != serviceItem.getTicketId()) {
								GoodsTicket useTicket = queryTicketInfoById(mySqlconn, serviceItem.getTicketId(), funcTicketMap);
								if (null != useTicket) {
									if (ticketClass.getId().equals(useTicket.getClassId())) {

										return JSON.toJSONString(JsonResultFactory.error("该券类型没有配置递增使用，只能使用一张！"));
									}
								}
							}
						}
					} else {
						List<MsCardTypeDef> sameTyeTikcetList = new ArrayList<>();
						for (MsCardTypeDef serviceItem : serviceSalesTempList) {
							if (null != serviceItem.getTicketId()) {
								GoodsTicket useTicket = queryTicketInfoById(mySqlconn,serviceItem.getTicketId(), funcTicketMap);
								if (null != useTicket) {
									if (ticketClass.getId().equals(useTicket.getClassId())) {
										useTimes++;
										ticketMoney += Long.valueOf(useTicket.getMoney());
										if (null == serviceItem.getTicketUseTimes()) {
											serviceItem.setTicketUseTimes(1L);
										}
										sameTyeTikcetList.add(serviceItem);
									}
								}
							}
						}
						if (null != sameTyeTikcetList && !sameTyeTikcetList.isEmpty()) {
							Collections.sort(sameTyeTikcetList, new Comparator<MsCardTypeDef>() {
								@Override
								public int compare(MsCardTypeDef p1, MsCardTypeDef p2) {
									return p1.getTicketUseTimes().compareTo(p2.getTicketUseTimes());
								}
							});
							times = sameTyeTikcetList.get(0).getTicketUseTimes();
						}
						if (useTimes > times) {
							String err = "超出递增使用张数范围:" + times + "张!";

							return JSON.toJSONString(JsonResultFactory.error(err));
						}

					}

					// Face value is always read from the ticket on this path.
					long money = Long.valueOf(ticket.getMoney());

					// 处理递增使用时，立减金额的计算
					if (useTimes == 1) {
						if (money > dealAllMoney) {
							ticketMoney = -1 * dealAllMoney;
						} else {
							ticketMoney = -1 * money;
						}
						// 判断使用金额是否大于交易总额
						if(Math.abs(ticketMoney) > totalPrice) {						
							ticketMoney = -1 * totalPrice;		
						}
					} else if (useTimes > 1) {
						// Several uses compare the combined face value with dealAllMoney plus the
						// face values already used. Money 1000 × 2 against 1500 + 1000 stays
						// within range and takes −1000, or the total if that is smaller.
						if (money * useTimes > dealAllMoney + ticketMoney) {
							//不能再使用递增使用了
							if(!discountFlag) {
								String err = "超出递增使用金额范围";
								
								return JSON.toJSONString(JsonResultFactory.error(err));
							}else {
								ticketMoney = 0L;
							}

						} else if (money * useTimes - (dealAllMoney + ticketMoney) > 0
								&& money * useTimes - (dealAllMoney + ticketMoney) < money) {

							Long dealMoney = dealAllMoney + ticketMoney - (money * (useTimes - 1));

							if (dealMoney > totalPrice) {
								ticketMoney = -1 * totalPrice;
							} else {
								ticketMoney = -1 * dealMoney;
							}
						} else if (money * useTimes - (dealAllMoney + ticketMoney) <= 0) {
							if (money >= totalPrice) {
								ticketMoney = -1 * totalPrice;
							} else {
								ticketMoney = -1 * money;
							}
						}
					}

					Map<String, List<GoodsTicketPojo>> linkedMap = null;
					
					// Clears every item's ticket share and orders the ticket groups as the goods
					// path does, so they can all be re-spread.
					if(null != serviceSalesTempList && !serviceSalesTempList.isEmpty()) {
						// 清空已分摊券金额，并更新当前券的立减金额
						Long finalTicketMoney = ticketMoney;
						serviceSalesTempList.stream().map(it -> {
							it.setShareTicketMoney(null);
							if(null == it.getTicketPojoList()) {
								return null;
							}
							return it.getTicketPojoList();
						}).filter(Objects::nonNull).flatMap(Collection::stream).forEach(item -> {
							if(ticketNo.equals(item.getTicketNo())) {
								item.setMoney(String.valueOf(finalTicketMoney));
							}
						});

						linkedMap = serviceSalesTempList.stream().map(MsCardTypeDef::getTicketPojoList).filter(Objects::nonNull).flatMap(Collection::stream)
						 .collect(Collectors.groupingBy(GoodsTicketPojo::getTicketNo,Collectors.toList())).entrySet().stream()
						 .sorted(((Comparator<Map.Entry<String, List<GoodsTicketPojo>>>) (o1, o2) -> {
							List<GoodsTicketPojo> list1 =  (List) o1.getValue() ;
							List<GoodsTicketPojo> list2 = (List)o2.getValue() ;
							
							int size1 = list1.size();
							int size2 = list2.size();
							
							if(size1 > 0 && "4".equals(list1.get(0).getMoneyMode())) {
								size1 = 999999;
							}
							
							if(size2 > 0 && "4".equals(list2.get(0).getMoneyMode())) {
								size2 = 999999;
							}
							return size1 - size2;
						}).thenComparing((o1,o2) -> {
							Long moneySum1 = o1.getValue().stream().map(it -> Long.valueOf(it.getMoney()) + Long.valueOf(it.getTicketMoney())).reduce(Long::sum).orElse(0L);
							Long moneySum2 = o2.getValue().stream().map(it -> Long.valueOf(it.getMoney()) + Long.valueOf(it.getTicketMoney())).reduce(Long::sum).orElse(0L);
							return (int) (moneySum1 - moneySum2);
						})).collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue,(a,b) -> b,LinkedHashMap::new));
					}

					// A ticket with no linked service card skips the rest of this block and ends
					// in the generic error.
					if (null == ticket.getGoodsId()) {
						// 券未关联服务卡，不满足使用条件
					} else {
						// A missing card definition means local data is not synced, so the user is
						// told to restart the POS.
						MsCardTypeDef msCardTypeDef = DataBaseHelper.queryOne(mySqlconn, MsCardTypeDef.class,
								"MsCardTypeDef.queryById", new Object[] { ticket.getGoodsId() });
	


						if(msCardTypeDef == null) {
						
							return JSON.toJSONString(JsonResultFactory.error("服务卡定义数据没有同步，请尝试重启POS解决！"));
							
						}


						if (null == msCardTypeDef) {
							String err = ticket.getName() + ": 券关联商品不存在";

							return JSON.toJSONString(JsonResultFactory.error(err));
						} else {
							
							boolean noFulFlag = false;
							if(dealAllMoney == 0 && discountAllMoney > 0) {
								// 详单全部是打折券，不需要判断
								noFulFlag = true;
							}

							// Spreads each ticket over its items from smallest to largest
							// remaining value. Discount tickets recompute their amount first, and
							// any unabsorbed part adjusts either the current amount or another
							// ticket's pojo money.
							if(!noFulFlag) {
								for (String key : linkedMap.keySet()) {
									List<GoodsTicketPojo> pojoList = linkedMap.get(key);
									String moneyText =  pojoList.stream().map(GoodsTicketPojo::getMoney).filter(Objects::nonNull).distinct().findFirst().orElse(null);
									if(moneyText == null) {
										continue;
									}
									Long tMoney = Math.abs(Long.valueOf(moneyText)) * -1;

									long retailNum = pojoList.stream().filter(it-> "1".equals(it.getIsRetail())).count();

									List<MsCardTypeDef> relaGoodsTicketList = serviceSalesTempList.stream().filter(goodsItem -> {
										boolean flag = false;
										List<GoodsTicketPojo> ticketPojoList = goodsItem.getTicketPojoList();
										if(CollectionUtils.isNotEmpty(ticketPojoList)){
											flag = ticketPojoList.stream().anyMatch(item -> key.equals(item.getTicketNo()));
										}
										return flag;
									}).sorted((o1,o2) -> {
										long v1 = CommonUtils.isNullLong(o1.getTransactionPrice()) * o1.getCardNumber() - CommonUtils.isNullLong(o1.getShareTicketMoney()) - CommonUtils.isNullLong(o1.getSharePromMoney());
										long v2 = CommonUtils.isNullLong(o2.getTransactionPrice()) * o2.getCardNumber() - CommonUtils.isNullLong(o2.getShareTicketMoney()) - CommonUtils.isNullLong(o2.getSharePromMoney());
										return (int) (v1-v2);
									}).collect(Collectors.toList());

									// 处理折价立减券的金额
									if(CollectionUtils.isNotEmpty(pojoList)) {
										String moneyMode = pojoList.get(0).getMoneyMode();
										BigDecimal discountRatio = pojoList.get(0).getDiscountRatio();
										if("4".equals(moneyMode) && discountRatio != null) {
											tMoney = getDisServiceTicketMoney2(discountRatio,relaGoodsTicketList);
											for(GoodsTicketPojo item : pojoList) {
												item.setMoney(String.valueOf(tMoney));
											}
											if(ticketNo.equals(key)) {								
												ticketMoney = tMoney;
											}
										}
									}
									Long result;
									try {
										result = setServiceItemTicketShareMoney(serviceSalesTempList, relaGoodsTicketList, tMoney, key);
									} catch (RuntimeException e) {
		
										return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
									}

									// setServiceItemTicketShareMoney returns the original negative
									// amount when nothing could absorb it, so subtracting it
									// brings the current ticket to zero.
									if(ticketNo.equals(key) && result < 0) {
										ticketMoney =  ticketMoney - result;
									}
									// 如果不是当前的ticketNo并且要处理共享券立减
									if(!ticketNo.equals(key) && result < 0) {
										GoodsTicket goodsTicketTemp = queryTicketInfoByNo(mySqlconn,key);
										if (null != goodsTicketTemp ) {											
											// 更新原来的优惠券的立减金额
											relaGoodsList.forEach(it -> {
												if (CommonUtils.isNotEmptyForList(it.getTicketPojoList())){
													it.getTicketPojoList().forEach(item -> {
														if (item.getTicketNo().equals(key)){
															item.setMoney(String.valueOf(Long.parseLong(item.getMoney()) - result));
														}
													});
												}
											});
										}
									}
								}	
							}					
                            // The ticket item is appended to the service cart. A deep clone of it
                            // is returned separately as goodsTicket, before the commit.
                            MsCardTypeDef salesDetail = buildTicktService(ticket, times, ticketMoney, msCardTypeDef);

                            goodsTicket = (MsCardTypeDef) PosUtils.deepClone(salesDetail);
                            serviceSalesTempList.add(salesDetail);
                            // 返回该关联的商品
                            map.put("goodsTicketRelation", relaGoodsList);
                            map.put("salesServiceList", serviceSalesTempList);
                            // 返回使用的优惠券
                            map.put("goodsTicket", goodsTicket);

                            if (null != mySqlconn) {

                                mySqlconn.commit();
                            }
                            return JSON.toJSONString(JsonResultFactory.success("使用优惠券成功", map));
						}


					}
				}

			}

		} catch (SQLException e) {

			// Failures roll back and fall through to the generic error; the connection is closed
			// in finally.
			LOG.error("SQLException", e);
			try {
				if (mySqlconn != null) {
					mySqlconn.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("使用优惠券失败！rollback", e2);
			}
			LOG.error("连接远程服务器失败,使用优惠券失败！", e);

		} catch (Exception e) {

			LOG.error("Exception", e);
			try {
				if (mySqlconn != null) {
					mySqlconn.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("使用优惠券失败！rollback", e2);
			}

			LOG.error("使用优惠券失败！", e);
		} finally {
			try {
				DbUtils.close(mySqlconn);
			} catch (SQLException e) {

				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
	}	

	/** 将值转为带引号的 SQL 字符串常量，转义反斜杠和单引号 */
	private static String toSqlStringLiteral(String value) {
		// Wraps the value in quotes after doubling backslashes and single quotes: it's becomes
		// 'it''s'.
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}


	
	
	/**
	 * 零售商品适用零售价
	 */
	private static void dealNormalPrice(List<GoodsSalesItemPojo> goodsSalesTempList,String isRetail,
			List<GoodsSalesItemPojo> relaGoodsList) {
		// For retail-price classes, cart lines that share a goods id and deal price with a
		// relation clone switch to the original sales price. That price sets both the deal price
		// and total, for example 12000 × 2 = 24000, and the line is flagged as normal-priced.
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
	
	/**
	 * Works out the positive discount-ticket amount. With matching money it is the overshoot money
	 * × useTimes − dealAllMoney times the ratio (3000 × 1 − 1000 at 0.5 gives 1000, or 0 with no
	 * overshoot); without it, money × ratio. The figure is then rounded through
	 * Global.getMoneyScale and capped at discountAllMoney.
	 */
	private static Long setDisTicktMoney(GoodsTicketClassify ticketClass,long dealAllMoney,long discountAllMoney,
			int useTimes,long money,List<GoodsSalesItemPojo> useGoodsTicketList,boolean noFulFlag) {
		Long disTicktMoney = 0L;
		BigDecimal ticktDisMoney = null;
		if(dealAllMoney > 0) {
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
		// Dividing by the money scale to 2 decimals and multiplying back rounds the figure to a
		// multiple of one hundredth of the scale.
		ticktDisMoney = ticktDisMoney.divide(new BigDecimal(Global.getMoneyScale()),2,RoundingMode.HALF_DOWN);
		ticktDisMoney = ticktDisMoney.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0, RoundingMode.HALF_UP);
		
		if(null != ticktDisMoney && ticktDisMoney.longValue() >= discountAllMoney) {
			disTicktMoney = discountAllMoney;
		} else {
			disTicktMoney = ticktDisMoney.longValue();
		}
		Long calDisMoney = 0L;
		// For repeated uses with matching money, the negative pay prices of tickets already used
		// are added, which lowers the figure by what they have already taken.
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

	/**
	 * Builds the cart line for a ticket: quantity 1, the ticket name as goods name, the negative
	 * amount as sales and member price, and the goods record's codes. The deal price is left for
	 * the caller to set.
	 */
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
	
	/**
	 * Clones the card definition into a quantity-1 ticket item. The transaction price is the
	 * negative amount, the discount price is its absolute value and the list price is 0.
	 */
	private static MsCardTypeDef buildTicktService(GoodsTicket ticket,
			long times,Long ticketMoney,MsCardTypeDef msCardTypeDef) {
		MsCardTypeDef serviceCardType = (MsCardTypeDef)PosUtils.deepClone(msCardTypeDef);
		serviceCardType.setCardNumber(1);
		serviceCardType.setCardName(ticket.getName());
		serviceCardType.setTransactionPrice(ticketMoney);
		serviceCardType.setDiscountPrice(Math.abs(ticketMoney));
		serviceCardType.setPrice(0L);
		serviceCardType.setTicketId(ticket.getId());
		serviceCardType.setTicketFlag(true);
		serviceCardType.setTicketUseTimes(times);
		serviceCardType.setClassId(ticket.getClassId());
		return serviceCardType;
	}
	 
	/**
	 * "r1,r2T,r3" gives "r1,r3" and "r1T,r2T" gives "". A single-id string is returned unchanged
	 * even if it ends with T.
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
	 * Collects the T-suffixed rule ids ("r1,r2T,r3T" gives "r2T,r3T"). Every ticket already on a
	 * cart line must pass them, checked with ticketNo set to that ticket's class number. Rule
	 * parameters use the static goodsBaseMap.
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
	 * Service version: the classes of the cart's tickets are loaded with one placeholder per
	 * ticket id, for example "(?,?)". Each class, carried as a synthetic line whose ticket id is
	 * the class number, must pass the T rules.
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
		ticketIds = "(" +ticketIds.substring(0, ticketIds.length()-1)+")";
		String sql = DataBaseHelper.getSql("GoodsTicketClass.ticketId.queryList");
		sql = sql.replace("{0}", ticketIds);
		List<GoodsTicketClassify> goodsTicketClassUses = DataBaseHelper.queryAll(mySqlconn, GoodsTicketClassify.class, sql, ticketIdParams.toArray());
		List<GoodsSalesItemPojo> goodsSalesTempListTicket = new ArrayList<GoodsSalesItemPojo>();
		if(goodsTicketClassUses!=null && !goodsTicketClassUses.isEmpty()) {
			for (GoodsTicketClassify itemUse :  goodsTicketClassUses) {
				GoodsSalesItemPojo goodsPojo = new GoodsSalesItemPojo();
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

	/**
	 * Spreads one ticket amount over lines in proportion to their remaining value (price ×
	 * quantity minus promotion and ticket shares), with the last line taking the remainder. It
	 * returns the part that could not be absorbed, which is 0 or negative.
	 */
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
		// No absorbable value, or an amount that is not negative, returns 0 and changes nothing.
		if(ticketInAllMoney == 0) {
			return 0L;
		}
		Long calShareMoney = 0L;
		// A ticket of 3000 over lines with 4000 and 8000 remaining gives a rate of 0.25: the first
		// line takes 1000 and the last takes 3000 − 1000 = 2000.
		BigDecimal rate = new BigDecimal(realTicketMoney).divide(new BigDecimal(ticketInAllMoney), 10, RoundingMode.HALF_UP);
		BigDecimal goodsShareMoney = BigDecimal.ZERO;
		Long result = 0L;
		for(int i =0; i < relaGoodsList.size(); i++) {
			GoodsSalesItemPojo item = relaGoodsList.get(i);
			sharePromMoney = CommonUtils.isNullLong(item.getSharePromMoney());
			shareTicketMoney = CommonUtils.isNullLong(item.getShareTicketMoney());
			Long shareMoney = null;
			if(i == relaGoodsList.size() - 1){
				shareMoney = realTicketMoney - calShareMoney;
			} else {
				goodsShareMoney = rate.multiply(new BigDecimal((item.getDealPrice() * item.getSalesNumber()) 
						- sharePromMoney - shareTicketMoney));
				goodsShareMoney = goodsShareMoney.divide(new BigDecimal(Global.getMoneyScale()),4,RoundingMode.HALF_DOWN);
				shareMoney = goodsShareMoney.multiply(new BigDecimal(Global.getMoneyScale())).
						setScale(0, RoundingMode.HALF_UP).longValue();
			}
			
			calShareMoney = calShareMoney + shareMoney;
			// Rounding can overshoot the ticket amount; the excess is taken off this line's share.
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
			// A negative share would add money to the bill, so it throws. Both callers turn the
			// exception into an error result.
			if(shareMoney < 0) {
				LOG.error("优惠券金额为正数goodsSalesTempList：{}",JSON.toJSONString(goodsSalesTempList));
				LOG.error("优惠券金额为正数relaGoodsList：{}",JSON.toJSONString(relaGoodsList));
				LOG.error("优惠券金额为正数ticketMoney：{}",ticketMoney);
				throw new RuntimeException("优惠券分摊金额为正数, 请清空购物车商品再添加！！！");
			}
			// The line's value left after its shares. A line with 500 left that was given 800
			// drops to 500 and carries −300. A later line with 1000 to spare then takes the 300
			// and the carry returns to 0.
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
		
		return result;
		
	}
	
	/**
	 * Service version with a different rounding scheme. Each share is amount × remaining / total,
	 * rounded down to a whole hundred and capped at the item's remaining value, and the last item
	 * takes the remainder. It returns the total spread as a positive number.
	 */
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
		// With nothing to absorb the amount, or a zero amount, the original negative amount is
		// returned.
		if(ticketInAllMoney == 0) {
			return ticketMoney;
		}
		if(realTicketMoney == 0) {
			return ticketMoney;
		}
		Long calShareMoney = 0L;
		// The amount cannot exceed what the items can absorb.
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
				// Amount 3000 over items of 1000 and 2500 remaining, in that order: 3000 × 1000 /
				// 3500 = 857, rounded down to 800; the last item takes 2200.
				shareMoney = realTicketMoney * remainingDiscount / ticketInAllMoney;
				shareMoney = (shareMoney / 100)* 100;//向下取整为整百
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




    /**
     * Finds the cart line for a relation line. When the relation line has an id, both the id and
     * the goods id must match; otherwise only a cart line without an id and with the same goods id
     * matches. Only the first match receives the share and pojo list.
     */
    private static void setGoodsItems(List<GoodsSalesItemPojo> goodsPromtionSales, GoodsSalesItemPojo salseItem) {
        if(null == goodsPromtionSales || goodsPromtionSales.isEmpty()) {
            return;
        }
        for (GoodsSalesItemPojo item : goodsPromtionSales) {
            boolean flag = false;
            if(!StringUtils.isNullOrEmpty(salseItem.getId()) && !StringUtils.isNullOrEmpty(item.getId())){
                if(item.getId().equals(salseItem.getId())){
                    flag = true;
                }
            }else
            {
                flag=true;
            }
            if(!StringUtils.isNullOrEmpty(salseItem.getId())){
                if(salseItem.getId().equals(item.getId()) &&
                        salseItem.getGoodsId().equals(item.getGoodsId()) && flag){//same line id and goods id
                    item.setShareTicketMoney(salseItem.getShareTicketMoney());
                    item.setTicketPojoList(salseItem.getTicketPojoList());
                    return;
                }
            } else {//no line id: match by goods id only
                if(StringUtils.isNullOrEmpty(item.getId()) &&
                        salseItem.getGoodsId().equals(item.getGoodsId()) && flag){
                    item.setShareTicketMoney(salseItem.getShareTicketMoney());
                    item.setTicketPojoList(salseItem.getTicketPojoList());
                    return;
                }
            }
        }
    }

    /**
     * Matches the service item by id and equal transaction price, then copies the ticket share and
     * pojo list to the first match.
     */
    private static void setServiceItems(List<MsCardTypeDef> servicePromtionSales, MsCardTypeDef serviceItem) {
        if(null == servicePromtionSales || servicePromtionSales.isEmpty()) {
            return;
        }
        for (MsCardTypeDef item : servicePromtionSales) {
            //same service id
            if(serviceItem.getId().equals(item.getId())){
                //and the same transaction price
                if(serviceItem.getTransactionPrice()!=null&&item.getTransactionPrice()!=null&&serviceItem.getTransactionPrice().longValue()==item.getTransactionPrice().longValue()){
                    item.setShareTicketMoney(serviceItem.getShareTicketMoney());
                    item.setTicketPojoList(serviceItem.getTicketPojoList());
                    return;
                }

            }
        }
    }

    /**
     * Computes, without saving, the tickets that the given goods would be sent.
     * @param memberId
     * @param salesGoodsListJson
     * @return
     */
    public static String testSendTicketsByGoods(String memberId, String salesGoodsListJson) {
        // Works out, without saving, which tickets a cart would earn.
        Connection conn = null;
        try {
            List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);

            if (salesGoodsList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("\u5f53\u524d\u6ca1\u6709\u9009\u62e9\u7684\u5546\u54c1\uff01", null));
            }

            conn = DataBaseHelper.getMysqlConn();

            List<GoodsTicket> sendTicketList = new ArrayList<>();

            // The class query is given "1", a date one year ahead and the current time.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, 1);
            Date date = new Date(c.getTimeInMillis());
            String beginDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());

            List<GoodsTicketClassify> ticketClassList = DataBaseHelper.queryAll(conn, GoodsTicketClassify.class, "GoodsTicketClassAllTest.query", new Object[]{"1", beginDate, Global.getCurDateTime()});
            // No classes returns null rather than a JSON result.
            if (null == ticketClassList || ticketClassList.isEmpty()) {
                return null;
            }
            List<GoodsSalesItemPojo> curSalesList = new ArrayList<>();
            for (GoodsSalesDetail item : salesGoodsList) {
                GoodsSalesItemPojo goodsItem = setGoodsItem(item);
                curSalesList.add(goodsItem);
            }

            curSalesGoodsList = curSalesList;
            if (CollectionUtils.isNotEmpty(curSalesGoodsList)) {
                List<String> goodsIdList = curSalesGoodsList.stream().map(p -> p.getGoodsId()).collect(Collectors.toList());
                goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
            }
            List<String> classSeries = new ArrayList<>();
            List<GoodsTicket> goodsTicketUses = new ArrayList<>();
            for (GoodsTicketClassify classItem : ticketClassList) {
                //skip classes that are not sent
                if (!"1".equals(classItem.getSendFlag()))
                    continue;

                // Classes marked "not when used" are skipped if the sale used a ticket of that
                // class. The used tickets are queried once, when the list is first needed.
                if ("1".equals(classItem.getSendWhenUse())) {
                    //load the tickets used in this sale once
                    if (goodsTicketUses.size() == 0) {
                        String ticketIds = "";
                        List<Object> ticketIdParams = new ArrayList<>();
                        for (GoodsSalesItemPojo goodsItem : curSalesList) {
                            if (!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                                ticketIds += "?,";
                                ticketIdParams.add(goodsItem.getTicketId());
                            }
                        }

                        if (!StringUtils.isNullOrEmpty(ticketIds)) {
                            ticketIds = "(" + ticketIds.substring(0, ticketIds.length() - 1) + ")";
                            String sql = DataBaseHelper.getSql("GoodsTicket.classId.queryList");
                            sql = sql.replace("{0}", ticketIds);
                            goodsTicketUses = DataBaseHelper.queryAll(conn, GoodsTicket.class, sql, ticketIdParams.toArray());
                        }
                    }

                    boolean isUseTicket = false;
                    for (GoodsTicket goodsTicketUseItem : goodsTicketUses) {
                        if (classItem.getId().equals(goodsTicketUseItem.getClassId())) {
                            isUseTicket = true;
                            break;
                        }
                    }

                    //a ticket of this class is used in this sale
                    if (isUseTicket) {
                        continue;
                    }
                }

                boolean sendFlag = false;
                //empty: send for any matching goods, "2": by total money, "3": by total number
                String sendType = classItem.getSendType();
                long allMoney = 0;
                int allNumber = 0;
                for (GoodsSalesItemPojo goodsItem : curSalesList) {
                    boolean flag = false;
                    if(!StringUtils.isNullOrEmpty(classItem.getSendRuleId())){
                        Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItem, null,goodsBaseMap);
                        flag = checkInRules(classItem.getSendRuleId(), param, curSalesList, memberId);
                    }else{
                        flag = true;
                    }
                    // With an empty send type the class qualifies whatever the rules say; the loop
                    // only stops early. Type "2" adds deal price × quantity and type "3" adds
                    // quantity for matching lines.
                    if (flag && StringUtils.isNullOrEmpty(sendType)) {
                        break;
                    } else if (flag && "2".equals(sendType)) {
                        allMoney += (goodsItem.getDealPrice() * goodsItem.getSalesNumber());
                    } else if (flag && "3".equals(sendType)) {
                        allNumber += goodsItem.getSalesNumber();
                    }
                }
                if (StringUtils.isNullOrEmpty(sendType)) {
                    sendFlag = true;
                } else if ("2".equals(sendType) && null != classItem.getSendFullMoney()) {
                    if (allMoney >= classItem.getSendFullMoney().longValue()) {
                        sendFlag = true;
                    }
                } else if ("3".equals(sendType) && null != classItem.getSendFullNum()) {
                    if (allNumber >= classItem.getSendFullNum().intValue()) {
                        sendFlag = true;
                    }
                }
                //only one class per series is sent
                if (sendFlag && (StringUtils.isNullOrEmpty(classItem.getSeries()) ||
                        classSeries.isEmpty() || !classSeries.contains(classItem.getSeries()))) {
                    GoodsTicket ticket = null;
                    // Stacking classes send one ticket per threshold reached: 35000 against 10000
                    // gives 3, or 2 with an increase multiple of 2. Other classes send one ticket.
                    if ("1".equals(classItem.getIncrease())) {
                        //one ticket per full threshold reached
                        if ("2".equals(sendType) && null != classItem.getSendFullMoney() &&
                                !classItem.getSendFullMoney().equals(BigDecimal.ZERO)) {
                            for (int i = 0; i < allMoney / classItem.getSendFullMoney().longValue(); i++) {
                                ticket = buildGoodsTicket(classItem, memberId, null, null, null, null);
                                sendTicketList.add(ticket);

                                //limit the count when a multiple is set
                                if (classItem.getIncreaseMultiple() > 0 && i >= classItem.getIncreaseMultiple() - 1)
                                    break;
                            }
                        } else if ("3".equals(sendType) && null != classItem.getSendFullNum() &&
                                !classItem.getSendFullNum().equals(BigDecimal.ZERO)) {
                            for (int i = 0; i < allNumber / classItem.getSendFullNum().intValue(); i++) {
                                ticket = buildGoodsTicket(classItem, memberId, null, null, null, null);
                                sendTicketList.add(ticket);

                                //limit the count when a multiple is set
                                if (classItem.getIncreaseMultiple() > 0 && i >= classItem.getIncreaseMultiple() - 1)
                                    break;
                            }
                        }
                    } else {
                        ticket = buildGoodsTicket(classItem, memberId, null, null, null, null);
                        sendTicketList.add(ticket);
                    }
                    if (!StringUtils.isNullOrEmpty(classItem.getSeries()))
                        classSeries.add(classItem.getSeries());
                }
            }
            Map<String, Object> map = new HashMap<>();
            if (null != sendTicketList) {
                map.put("testSendTicketList", sendTicketList);
            }

            return JSON.toJSONString(JsonResultFactory.success("\u83b7\u53d6\u5238\u6210\u529f\uff01", map));
        } catch (SQLException e) {
            LOG.error("\u8d08\u9001\u4f18\u60e0\u5238\u5931\u8d25\uff1a", e);
            return JSON.toJSONString(JsonResultFactory.error("\u8d08\u9001\u4f18\u60e0\u5238\u5931\u8d25"));
        } catch (Exception e) {
            LOG.error("\u8d08\u9001\u4f18\u60e0\u5238\u5931\u8d25\uff1a", e);
            return JSON.toJSONString(JsonResultFactory.error("\u8d08\u9001\u4f18\u60e0\u5238\u5931\u8d25"));
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
            }
        }
    }

    /**
     * Sends tickets by promotion with the source "promotion".
     *
     * @param mySqlconn
     * @param connH2DB
     * @param salesNo
     * @param memberId
     * @param salesdepartId
     * @param gpRelations
     * @param realPay
     * @param isOnlinePay
     * @param salesGoodsList
     * @return
     * @throws SQLException
     */
    public static List<GoodsTicket> sendTicketsByPromotion(Connection mySqlconn, Connection connH2DB, String salesNo, String memberId,
                                                           String salesdepartId,  List<GoodsPromotionRelationPojo> gpRelations,
                                                           Long realPay, boolean isOnlinePay, List<GoodsSalesDetail> salesGoodsList) throws SQLException {
        // Same as the full overload with the ticket source fixed to "promotion".
        return sendTicketsByPromotion(mySqlconn, connH2DB, salesNo, memberId, salesdepartId, gpRelations, realPay, isOnlinePay, salesGoodsList, "promotion");
    }



    /**
     * 促销赠券
     *
     * @param mySqlconn
     * @param connH2DB
     * @param salesNo
     * @param memberId
     * @param gpRelations
     * @return 已赠送的优惠券
     */
    public static List<GoodsTicket> sendTicketsByPromotion(Connection mySqlconn,
            Connection connH2DB, String salesNo,
            String memberId, String salesdepartId,
            List<GoodsPromotionRelationPojo> gpRelations, Long realPay,boolean isOnlinePay,List<GoodsSalesDetail> salesGoodsList,
            String ticketSource) throws SQLException {

        // Issues tickets for settled promotions on a sale. A missing member, sale number or
        // relation list, an unknown member, or a member of type "4" returns an empty list.
        List<GoodsTicket> sendTicketList = new ArrayList<>();

        try {
            //没有会员ID不能送券
            if (StringUtils.isNullOrEmpty(memberId)) {
                return sendTicketList;
            }
            //没有单号不能送券
            if (StringUtils.isNullOrEmpty(salesNo)) {
                return sendTicketList;
            }
            if (CollectionUtils.isEmpty(gpRelations)) {
                return sendTicketList;
            }

            //根据会员ID查询所属门店
            MsMemberDef msMember = MsMemberUtils.getMemberByIdWithCache(memberId);
            if (null == msMember) {
                //会员不存在
                return sendTicketList;
            }

            //类型为4的会员不送券
            if("4".equals(msMember.getTypeId())){
                return sendTicketList;
            }

            // Tickets belong to the member's department from ExField9, or to the sale's department
            // when that is empty.
            String belongDepartId = msMember.getExField9();
            if(StringUtils.isNullOrEmpty(belongDepartId)){
            	belongDepartId = salesdepartId;
            }

            List<GoodsTicket> goodsTicketUses = new ArrayList<>();
            //遍历每一个促销关系
            for (GoodsPromotionRelationPojo relation : gpRelations) {
                //非结算后活动不处理
                if (!"S".equals(relation.getIsSettle())) {
                    continue;
                }

                String promotionId = relation.getPromotionId();
                if (StringUtils.isNullOrEmpty(promotionId)) {
                    continue;
                }

                //赠优惠券
                List<GoodsTicketRel> ticketRelList = queryPromTicketRelWithCache(mySqlconn, promotionId, "S");
                if (null == ticketRelList || ticketRelList.isEmpty()) {
                    continue;
                }

                //转成map提高查询效率
                List<String> ticketClassifyIdListS = ticketRelList.stream()
                        .filter(rel -> (!"P".equals(rel.getPackageOrTicket())))
                        .map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());
                // Classes for plain relations are loaded in one cached batch; package children are
                // loaded per package.
                Map<String, GoodsTicketClassify> ticketClassMapS = queryTicketClassMapWithCache(mySqlconn, ticketClassifyIdListS);

                // When no multiplier is stored, it is worked out from the configured total. One
                // set holds plain tickets plus package children × package count, and dbNum is the
                // total divided by that, rounded up. Total 5 with a set of 3 gives 2; the minimum
                // is 1.
                if (relation.getDbSendNum() == 0 && relation.getSendNum() > 0) {//未转入系统，说明没有送券数量，需要根据配置的送券数量来计算
                    int dbNum = 1;
                    int ticketNum = 0;
                    for (GoodsTicketRel rel : ticketRelList) {
                        if("P".equals(rel.getPackageOrTicket())){
                            //查询出所有的子券
                            List<GoodsTicketRel> ticketList = queryPackageTicketRDetailCache(mySqlconn, rel.getTicketClassId());
                            int packageTicketNum = ticketList.stream().mapToInt(GoodsTicketRel::getNumber).sum();
                            ticketNum += packageTicketNum * rel.getNumber().intValue();
                        }else {
                            ticketNum += rel.getNumber().intValue();
                        }
                    }
                    if(ticketNum > 0){
                        dbNum = BigDecimal.valueOf(relation.getSendNum())
                                .divide(BigDecimal.valueOf(ticketNum), 0, RoundingMode.UP)
                                .setScale(0, RoundingMode.UP).intValue();
                    }

                    if(dbNum < 1){
                        dbNum = 1;
                    }

                    relation.setDbSendNum(dbNum);
                }

                List<GoodsTicket> relTicketList = new ArrayList<>();
                for (GoodsTicketRel rel : ticketRelList) {

                    // A package is sent all or nothing. effFlag goes false if any child class is
                    // not "checked", has an expired end time (unless "aftershopping"), or is a
                    // "not when used" class already used in the sale.
                    if ("P".equals(rel.getPackageOrTicket())) {//券包再送优惠券

                        List<GoodsTicketRel> ticketList = queryPackageTicketRDetailCache(mySqlconn, rel.getTicketClassId());
                        if (null == ticketList) {
                            continue;
                        }
                        boolean effFlag = true;
                        List<GoodsTicket> subSendTicketList = new ArrayList<>();
                        List<String> ticketClassifyIdListP = ticketList.stream().map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());

                        //有一张子券未生效，整个券包都不赠
                        Map<String, GoodsTicketClassify> ticketClassMapP = queryTicketClassMapWithCache(mySqlconn, ticketClassifyIdListP);

                        for (GoodsTicketRel ticketItem : ticketList) {
                            GoodsTicketClassify ticketClassInfo = ticketClassMapP.get(ticketItem.getTicketClassId());
                            if (null == ticketClassInfo) { //券包子券，券不存在，跳过
                                LOG.error("券包送券，券定义不存在:{}", rel.getTicketClassId());
                                continue;
                            }

                            //确认是否有状态问题
                            if (!"checked".equals(ticketClassInfo.getStatus())) {
                                effFlag = false;
                            }

                            //有效期，如果是小票后生效，那么不关心有效期
                            //券包子券有内部有效期
                            if(null != ticketItem.getStartTime()){
                            	// A child relation's own start and end times override the class
                            	// window. The class is a cache clone, so the change stays local.
                            	ticketClassInfo.setStartTime(ticketItem.getStartTime());
                            }
                            if(null != ticketItem.getEndTime()){
                            	ticketClassInfo.setEndTime(ticketItem.getEndTime());
                            }
                            if(!"aftershopping".equals(ticketClassInfo.getEffMode()) && null != ticketItem.getEndTime()){
                            	if(ticketItem.getEndTime().before(Global.getCurrentDateTime())){
	                            	effFlag = false;
	                            	LOG.error("该优惠券已经失效！");
                            	}
                            }
                            //本单已使用该类券则不再赠送
                            if("1".equals(ticketClassInfo.getSendWhenUse())){

                                //本单使用的优惠券只查询一次
                                if(goodsTicketUses.size() == 0){
                                    String ticketIds = "";
                                    List<Object> ticketIdParams = new ArrayList<>();
                                    if(salesGoodsList != null && !salesGoodsList.isEmpty()){
                                        for (GoodsSalesDetail goodsItem : salesGoodsList) {
                                            if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                                                continue;
                                            }
                                            ticketIds += "?,";
                                            ticketIdParams.add(goodsItem.getTicketId());
                                        }
                                    }

                                    if(!StringUtils.isNullOrEmpty(ticketIds)){
                                        ticketIds = "("+ticketIds.substring(0,ticketIds.length()-1)+")";
                                        String sql = DataBaseHelper.getSql("GoodsTicket.classId.queryList");
                                        sql = sql.replace("{0}",ticketIds);
                                        goodsTicketUses = DataBaseHelper.queryAll(mySqlconn,GoodsTicket.class,sql,ticketIdParams.toArray());
                                    }
                                }
                                boolean isUseTicket = false;
                                for (GoodsTicket goodsTicketUseItem : goodsTicketUses) {
                                    if(ticketClassInfo.getId().equals(goodsTicketUseItem.getClassId())){
                                        isUseTicket = true;
                                        break;
                                    }
                                }
                                if(isUseTicket){
                                    effFlag = false;
                                    break;
                                }
                            }

                            //根据买的总金额计算券面额
                            if("1".equals(ticketClassInfo.getMoneyMode())){

                            	//优惠券的金额实际是与促销活动挂钩的
                                if(null != relation.getDealPrice()){
                                    ticketClassInfo.setMoney(relation.getDealPrice().toString());
                                }else{
                                    ticketClassInfo.setMoney(realPay.toString());
                                }
                            }

                            // Child ticket count is package count × child count, multiplied again
                            // by dbSendNum when it is above 1: 1 × 2 × 3 = 6 tickets.
                            if (null != ticketClassInfo && null != rel.getNumber() && rel.getNumber() > 0) {
                                //赠送数量,券包内部赠送数量*券赠送数量
                                int sendNum = rel.getNumber() * ticketItem.getNumber();

                            	//按促销的送券倍数放大
                            	if(relation.getDbSendNum() > 1){
                                    sendNum =  sendNum * relation.getDbSendNum();
                                }

                                for (int i = 0; i < sendNum; i++) {

                                	GoodsTicket ticket = buildGoodsTicket(ticketClassInfo,memberId,salesNo,salesdepartId,belongDepartId,ticketSource);
                                	ticket.setPromotionId(promotionId);
                                    subSendTicketList.add(ticket);
                                }

                                relation.setIsSettle("SD");
                            }
                        }

                        if (effFlag) {
                            sendTicketList.addAll(subSendTicketList);
                            relTicketList.addAll(subSendTicketList);
                        }
                    } else {
                        // Plain relations skip unknown or unchecked classes, and "not when used"
                        // classes already used in the sale.
                        GoodsTicketClassify ticketClassInfo = ticketClassMapS.get(rel.getTicketClassId());
                        if (null == ticketClassInfo) {//券定义条目不存在
                            LOG.error("券定义不存在:{}", rel.getTicketClassId());
                            continue;
                        }
                        //确认是否有状态问题
                        if (!"checked".equals(ticketClassInfo.getStatus())) {
                            continue;
                        }

                        //本单已使用该类券则不再赠送
                        if("1".equals(ticketClassInfo.getSendWhenUse())){

                            //本单使用的优惠券只查询一次
                            if(goodsTicketUses.size() == 0){
                                String ticketIds = "";
                                List<Object> ticketIdParams = new ArrayList<>();
                                if(salesGoodsList != null && !salesGoodsList.isEmpty()){
                                    for (GoodsSalesDetail goodsItem : salesGoodsList) {
                                        if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                                            continue;
                                        }
                                        ticketIds += "?,";
                                        ticketIdParams.add(goodsItem.getTicketId());
                                    }
                                }

                                if(!StringUtils.isNullOrEmpty(ticketIds)){
                                    ticketIds = "("+ticketIds.substring(0,ticketIds.length()-1)+")";
                                    String sql = DataBaseHelper.getSql("GoodsTicket.classId.queryList");
                                    sql = sql.replace("{0}",ticketIds);
                                    goodsTicketUses = DataBaseHelper.queryAll(mySqlconn,GoodsTicket.class,sql,ticketIdParams.toArray());
                                }
                            }
                            boolean isUseTicket = false;
                            for (GoodsTicket goodsTicketUseItem : goodsTicketUses) {
                                if(ticketClassInfo.getId().equals(goodsTicketUseItem.getClassId())){
                                    isUseTicket = true;
                                    break;
                                }
                            }
                            if(isUseTicket){
                                continue;
                            }
                        }

                        //计算
                        if("1".equals(ticketClassInfo.getMoneyMode())){

                        	//优惠券的金额实际是与促销活动挂钩的
                            if(null != relation.getDealPrice()){
                                ticketClassInfo.setMoney(relation.getDealPrice().toString());
                            }else{
                                ticketClassInfo.setMoney(realPay.toString());
                            }
                        }

                        //普通券
                        if (null != ticketClassInfo && null != rel.getNumber() && rel.getNumber() > 0) {
                            //赠送数量
                            int sendNum = rel.getNumber();

                            //按促销的送券倍数放大
                            if(relation.getDbSendNum() > 1){
                                sendNum =  rel.getNumber() * relation.getDbSendNum();
                            }

                            for (int i = 0; i < sendNum; i++) {
                                GoodsTicket ticket = buildGoodsTicket(ticketClassInfo,memberId,salesNo,salesdepartId,belongDepartId,ticketSource);
                                ticket.setPromotionId(promotionId);
                                sendTicketList.add(ticket);
                                relTicketList.add(ticket);
                            }

                            relation.setIsSettle("SD");
                        }
                    }
                }

                // Link rows for this relation's tickets are saved per relation, even when none
                // were sent.
                GoodsSendTicketRelsUtils.convertSave(mySqlconn,connH2DB,relTicketList,salesGoodsList,relation,salesNo,salesdepartId,isOnlinePay);
            }

            if(!sendTicketList.isEmpty()){

                // Tickets from all relations are inserted in one batch at the end. The list is
                // returned even if that insert failed, since the insert method only logs its
                // errors.
                batchInsertByAutoGenarateTickets(mySqlconn, sendTicketList, salesNo,salesdepartId,isOnlinePay);
            }
        } catch (SQLException e) {
            LOG.error("促销赠券失败", e);
        } catch (Exception ex) {
            LOG.error("促销赠券失败", ex);
        }

        return sendTicketList;
    }
    /**
     * 促销赠券
     * 说明：促销赠券(服务销售)
     *
     * @param mySqlconn
     * @param salesNo
     * @param memberId
     * @param gpRelations
     */
    public static void sendTicketsByServicePromotion(Connection mySqlconn,
                                              String salesNo,
                                              String memberId,String salesdepartId,
                                              List<ServiceSalesPromotion> gpRelations,Long realPay,boolean isOnlinePay,
                                              List<MsCardTypeDef> salesServiceList) throws SQLException {

        // Service-sale version: no settlement filter and no package expansion. Package relations
        // find no class and are skipped with a log, money mode "1" always uses the amount paid,
        // and no link rows are written.
        try {
            List<GoodsTicket> sendTicketList = new ArrayList<>();
            //没有会员ID不能送券
            if (StringUtils.isNullOrEmpty(memberId)) {
                return;
            }
            //没有单号不能送券
            if (StringUtils.isNullOrEmpty(salesNo)) {
                return;
            }
            if (null == gpRelations || gpRelations.isEmpty()) {
                return;
            }

            //根据会员ID查询所属门店
            MsMemberDef msMember = MsMemberUtils.getMemberByIdWithCache(memberId);
            if (null == msMember) {
                //会员不存在
                return;
            }

            //类型为4的会员不送券
            if("4".equals(msMember.getTypeId())){
                return;
            }

            String belongDepartId = msMember.getExField9();
            if(StringUtils.isNullOrEmpty(belongDepartId)){
            	belongDepartId = salesdepartId;
            }

            List<GoodsTicket> goodsTicketUses = new ArrayList<>();
            //遍历每一个促销关系
            for (ServiceSalesPromotion relation : gpRelations) {

                String promotionId = relation.getPromotionId();
                if (StringUtils.isNullOrEmpty(promotionId)) {
                    continue;
                }

                //赠优惠券
                List<GoodsTicketRel> ticketRelList = queryPromTicketRelWithCache(mySqlconn, promotionId, "S");
                if (null == ticketRelList || ticketRelList.isEmpty()) {
                    continue;
                }

                //转成map提高查询效率
                List<String> ticketClassifyIdListS = ticketRelList.stream()
                        .filter(rel -> (!"P".equals(rel.getPackageOrTicket())))
                        .map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());
                Map<String, GoodsTicketClassify> ticketClassMapS = queryTicketClassMapWithCache(mySqlconn, ticketClassifyIdListS);

                for (GoodsTicketRel rel : ticketRelList) {

                    GoodsTicketClassify ticketClassInfo = ticketClassMapS.get(rel.getTicketClassId());
                    if (null == ticketClassInfo) {//券定义条目不存在
                        LOG.error("券定义不存在:{}", rel.getTicketClassId());
                        continue;
                    }

                    //根据买的总金额计算券面额，每次都是最新的
                    if("1".equals(ticketClassInfo.getMoneyMode())){
                        ticketClassInfo.setMoney(realPay.toString());
                    }

                    //普通券
                    if (null != ticketClassInfo && null != rel.getNumber() && rel.getNumber() > 0) {
                        //赠送数量
                        int sendNum = rel.getNumber();

                        //按促销的送券倍数放大
                        if(relation.getDbSendNum() > 1){
                            sendNum =  rel.getNumber() * relation.getDbSendNum();
                        }

                        for (int i = 0; i < sendNum; i++) {
                            GoodsTicket ticket = buildGoodsTicket(ticketClassInfo,memberId,salesNo,salesdepartId,belongDepartId,"promotion");
                            ticket.setPromotionId(promotionId);
                            sendTicketList.add(ticket);
                        }
                    }
                }
            }

            if(!sendTicketList.isEmpty()){

                batchInsertByAutoGenarateTickets(mySqlconn,sendTicketList, salesNo,salesdepartId,isOnlinePay);
            }
        } catch (Exception ex) {
            LOG.error("促销赠券失败", ex);
        }
    }

    /**
     * 商品赠券(POS业务)
     */
    public static List<GoodsTicket> sendTicketsByGoods(Connection mySqlconn, Connection connH2DB, String salesNo,
                                                       String memberId, List<GoodsSalesDetail> salesGoodsList,
                                                       String departId, boolean isOnlinePay) {
        // POS-business default: not a deduction send, with business POS.
        return sendTicketsByGoods(mySqlconn, connH2DB, salesNo, memberId, salesGoodsList, departId, isOnlinePay, false,
                TicketSendBusinessEnum.POS);
    }


	
	
	
	/**
	 * 商品自动赠券
	 * @param mySqlconn
	 * @param connH2DB
	 * @param salesNo
	 * @param memberId
	 * @param salesGoodsList
	 * @param departId  赠券门店
	 * @param isOnlinePay  是否在线支付
	 * @param isDeductionTicket 是否扣水
	 * @param businessEnum 业务类型
	 * @return List<GoodsTicket>
	 */
	public static List<GoodsTicket> sendTicketsByGoods(Connection mySqlconn,Connection connH2DB, String salesNo, String memberId, List<GoodsSalesDetail> salesGoodsList, String departId, boolean isOnlinePay,boolean isDeductionTicket,TicketSendBusinessEnum businessEnum) {
		// Issues tickets earned by the goods in a sale, possibly drawing a lottery first. It
		// writes the tickets and their goods links to H2 and MySQL. An internal member, no classes
		// or a failure return null; otherwise the list sent, possibly empty.
		List<GoodsTicket> sendTicketList = new ArrayList<GoodsTicket>();
		
		try {
			MsMemberDef msMember = null;
			String belongDepartId = departId;
			if(!StringUtils.isNullOrEmpty(memberId)) {
				msMember = MsMemberUtils.getMemberByIdWithCache(memberId);
				
				//内部会员不发券
				if(null != msMember && "4".equals(msMember.getTypeId())) {
					LOG.error("内部会员不发券:{}, 销售单号：{}", memberId,salesNo);
					return null;
				}
				
				if(null != msMember && !StringUtils.isNullOrEmpty(msMember.getExField9())) {
					belongDepartId = msMember.getExField9();
				}
			}
			
			List<GoodsTicketClassify> ticketClassList = DataBaseHelper.queryAll(mySqlconn,GoodsTicketClassify.class,"GoodsTicketClassAll.query",new Object[] {"1",Global.getCurDateTime(), Global.getCurDateTime()});
			if(null != ticketClassList && !ticketClassList.isEmpty()) {
				List<GoodsSalesItemPojo> curSalesList = new ArrayList<GoodsSalesItemPojo>();
				// Promotion lines are left out. Deduction sends build lines with only price,
				// quantity, share and ticket fields.
				for (final GoodsSalesDetail item : salesGoodsList) {
					if ("1".equals(item.getIspromotion())) {
						continue;
					}
					GoodsSalesItemPojo goodsItem;
					if (isDeductionTicket) {
						// 处理扣水
						goodsItem = setDeductionGoodsItem(item);
					} else {
						goodsItem = setGoodsItem(item);
					}
					curSalesList.add(goodsItem);
				}
				
				
				curSalesGoodsList = curSalesList;
				if(CollectionUtils.isNotEmpty(curSalesGoodsList)) {
					List<String> goodsIdList = curSalesGoodsList.stream().map(p->p.getGoodsId()).collect(Collectors.toList());
					goodsBaseMap = GoodsBaseUtils.getGoodsBaseInfoMapByGoodsIdList(goodsIdList);
				}
				
				List<String> classSeries = new ArrayList<String>();
				List<GoodsTicketClassify> goodsTicketClassUses = new ArrayList<GoodsTicketClassify>();    //用券时调用的券
				
				// The source is "sales", or "deduction" for deduction sends.
				String ticketSource = "sales";
				if (isDeductionTicket) {
					ticketSource = "deduction";
				}
				
				for (GoodsTicketClassify classItem : ticketClassList) {
					if(!"1".equals(classItem.getSendFlag())) {
						continue;
					}
					
					//赠送业务未配置，默认为POS业务
					if(StringUtils.isNullOrEmpty(classItem.getExField4())) {
						LOG.info("赠送业务为空，为默认设置，券码：{}", classItem.getNo());
						classItem.setExField4(TicketSendBusinessEnum.POS.getCode());
					}
					
					// The class's comma-separated business codes must include the current
					// business.
					if(!Arrays.asList(classItem.getExField4().split(",")).contains(businessEnum.getCode())) {
						LOG.info("赠送业务不匹配，不自动送券，券码：{}，赠送业务：{}，当前业务：{}", classItem.getNo(), classItem.getExField4(), businessEnum.getCode());
						continue;
					}
					
					//赠送门店控制
					if("2".equals(classItem.getSendDepartMode())) {
						if(StringUtils.isNullOrEmpty(classItem.getAppointSendDepart())) {
							continue;
						}
						User currentUser = (User) Global.getContext("currentUser");
						String allowOfficeIds = "," + classItem.getAppointSendDepart() + ",";
						String currOfficeId = "," + currentUser.getOfficeId() + ",";
						if( allowOfficeIds.indexOf(currOfficeId) < 0 ) {
							continue;
						}
					}
					
					//不在赠送时间内的券跳过
					if((null != classItem.getSendStartTime() && !classItem.getSendStartTime().before(Global.getCurrentDateTime()))||
							(null != classItem.getSendEndtime() && classItem.getSendEndtime().before(Global.getCurrentDateTime()))) {
						continue;
					}
					
					//用券时不送券
					if("1".equals(classItem.getSendWhenUse())) {
						if(goodsTicketClassUses.size() == 0) {
							String ticketIds = "";
							List<Object> ticketIdParams = new ArrayList<Object>();
							for(GoodsSalesItemPojo goodsItem : curSalesList) {
								if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
									ticketIds += "?,";
									ticketIdParams.add(goodsItem.getTicketId());
								}
							}
							
							if(!StringUtils.isNullOrEmpty(ticketIds)) {
								ticketIds = "(" + ticketIds.substring(0, (ticketIds.length() - 1)) + ")";
							 	String sql = DataBaseHelper.getSql("GoodsTicketClass.ticketId.queryList");	
								sql = sql.replace("{0}", ticketIds);
								goodsTicketClassUses = DataBaseHelper.queryAll(mySqlconn,GoodsTicketClassify.class,sql, ticketIdParams.toArray());
							}
						}
						boolean isUseTicket = false;
						for(GoodsTicketClassify goodsTicketClassUseItem : goodsTicketClassUses) {
							if(classItem.getId().equals(goodsTicketClassUseItem.getId())) {
								isUseTicket = true;
								break;
							}
						}
						
						if(isUseTicket) {
							LOG.error("用该券时不送该券:{}, 销售单号：{}", memberId,salesNo);
							continue;
						}
					}
					
					Map<String,String> allGoodsMap = new HashMap<String, String>();
					String sendRuleIdTicket = "";   //以T结尾的赠送规则ID
					String useTicketSendRuleIdTicket = "";   //规则内容含useTicketNo的赠送规则ID
					// Scans the send rules. Ids ending in T are collected, rule texts are fetched
					// and cached globally, ALLGOODS rules are noted for deduction sends, and rules
					// whose text mentions useTicketNo are collected.
					if (!StringUtils.isNullOrEmpty(classItem.getSendRuleId())) {
						String[] sendRuleList = classItem.getSendRuleId().split(",");
						if (null != sendRuleList && sendRuleList.length > 0) {
							for (int i = 0; i < sendRuleList.length; i++) {
								if(!StringUtils.isNullOrEmpty(sendRuleList[i]) && (sendRuleList[i].endsWith("T"))) {
									if(StringUtils.isNullOrEmpty(sendRuleIdTicket)) {
										sendRuleIdTicket = sendRuleList[i];
									}else {
										sendRuleIdTicket = sendRuleIdTicket + "," + sendRuleList[i];
									}
								}
								
								if(!StringUtils.isNullOrEmpty(sendRuleList[i])) {
									String ruleId = sendRuleList[i];
								    String ruleContext = Global.getExpRule(ruleId);
									if(null == ruleContext) {
										ruleContext = GoodsPromotionBaseService.getExprContent(ruleId);
										if (null != ruleContext) {
											Global.putExpRule(ruleId, ruleContext);
										}else {
											LOG.error("查询用券规则失败，DB中表【sys_expr_def】没有这个规则：{}，规则ID：{}，销售单号：{}", classItem.getNo(), ruleId, salesNo);
										}
									}
									if (!StringUtils.isNullOrEmpty(ruleContext) && ruleContext.contains("ALLGOODS") && isDeductionTicket) {
										allGoodsMap.put(ruleId, "1");
									}
									if(null != ruleContext && !ruleContext.isEmpty()
											&& null != curSalesList) {
										String tempRuleContext = ruleContext;
										if(tempRuleContext.contains("useTicketNo")) {
											LOG.error("用券时赠送券规则：{}，券定义编号：{}，销售单号：{}", tempRuleContext, classItem.getNo(), salesNo);
											if(StringUtils.isNullOrEmpty(useTicketSendRuleIdTicket)) {
												useTicketSendRuleIdTicket = ruleId;
											}else{
												useTicketSendRuleIdTicket = useTicketSendRuleIdTicket + "," + ruleId;
											}
										}
									}
								}
							}
						}
						// The used-ticket classes are also needed when T or useTicketNo rules
						// exist, so they are loaded here if not yet done.
						if((!StringUtils.isNullOrEmpty(sendRuleIdTicket) || !StringUtils.isNullOrEmpty(useTicketSendRuleIdTicket)) && goodsTicketClassUses.size() == 0) {
							String ticketIds = "";
							List<Object> ticketIdParams = new ArrayList<Object>();
							for(GoodsSalesItemPojo goodsItem : curSalesList) {
								if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
									ticketIds += "?,";
									ticketIdParams.add(goodsItem.getTicketId());
								}
							}
							
							if(!StringUtils.isNullOrEmpty(ticketIds)) {
								ticketIds = "(" + ticketIds.substring(0, (ticketIds.length() - 1)) + ")";
								
								String sql = DataBaseHelper.getSql("GoodsTicketClass.ticketId.queryList");	
								sql = sql.replace("{0}", ticketIds);
								goodsTicketClassUses = DataBaseHelper.queryAll(mySqlconn,GoodsTicketClassify.class,sql, ticketIdParams.toArray());
							}
						}
					}
					
					boolean sendFlag = false;
					String sendType = classItem.getSendType();
					long allMoney = 0;
					int allNumber = 0;
					boolean useTicketNotSendFlag = false;
					
					List<GoodsSalesItemPojo> sendTicketRels = new ArrayList<GoodsSalesItemPojo>();
					
					/** 筛选出符合条件的明细保存到sendTicketRels，然后再校验sendFlag **/	
					for(GoodsSalesItemPojo goodsItem : curSalesList) {
						// Negative lines and promotion lines never count.
						if(goodsItem.getDealPrice() < 0 || "1".equals(goodsItem.getIspromotion())) { //过滤掉负数单和推广活动的商品
							continue;
						}
						
						boolean flag = false;
						if(StringUtils.isNullOrEmpty(classItem.getSendRuleId())) {
							flag = true;
						} else {
							// With T rules and used tickets, the line must pass the rules once for
							// each used class, carried as that class's number in a cloned line;
							// the first failure stops it. ALLGOODS rules are left out.
							if(!StringUtils.isNullOrEmpty(sendRuleIdTicket) && (null != goodsTicketClassUses && !goodsTicketClassUses.isEmpty())) {
								GoodsSalesItemPojo goodsItem4CheckRule = (GoodsSalesItemPojo) PosUtils.deepClone(goodsItem);
								goodsItem4CheckRule.setTicketId(null);
								for(GoodsTicketClassify useTiket : goodsTicketClassUses) {
									goodsItem4CheckRule.setTicketId(useTiket.getNo());
									
									Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItem4CheckRule, null, goodsBaseMap, isDeductionTicket);
									String sendRuleId = Stream.of(classItem.getSendRuleId().split(",")).filter(it -> !allGoodsMap.containsKey(it)).collect(Collectors.joining(","));
									flag = false;
									if(!StringUtils.isNullOrEmpty(sendRuleId)) {
										flag = checkInRules(sendRuleId, param, curSalesList, memberId);
									}
									
									if(!flag) {    //有用券不符合规则则停止
										break;
									}
								}
							}
							// For useTicketNo rules, one matching used ticket is enough and also
							// allows sending. When these rules are absent and the T-rule loop did
							// not run, the else branch runs instead.
							if(!StringUtils.isNullOrEmpty(useTicketSendRuleIdTicket) && (null != goodsTicketClassUses && !goodsTicketClassUses.isEmpty())) {
								GoodsSalesItemPojo goodsItem4CheckRule = (GoodsSalesItemPojo) PosUtils.deepClone(goodsItem);
								goodsItem4CheckRule.setUseTicketNo(null);
								for(GoodsTicketClassify useTiket : goodsTicketClassUses) {
									goodsItem4CheckRule.setUseTicketNo(useTiket.getNo());
									
									Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItem4CheckRule, null, goodsBaseMap, isDeductionTicket);
									String sendRuleId = Stream.of(classItem.getSendRuleId().split(",")).filter(it -> !allGoodsMap.containsKey(it)).collect(Collectors.joining(","));
									flag = false;
									if(!StringUtils.isNullOrEmpty(sendRuleId)) {
										flag = checkInRules(sendRuleId, param, curSalesList, memberId);
									}
									
									if(flag) {    //有用券符合规则则停止
										useTicketNotSendFlag = true;   //用券符合赠送规则
										break;
									}
								}
							}else if(StringUtils.isNullOrEmpty(sendRuleIdTicket) || null == goodsTicketClassUses || goodsTicketClassUses.isEmpty()) {
								Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, goodsItem, null, goodsBaseMap, isDeductionTicket);
								String sendRuleId = Stream.of(classItem.getSendRuleId().split(",")).filter(it -> !allGoodsMap.containsKey(it)).collect(Collectors.joining(","));
								flag = false;
								if(!StringUtils.isNullOrEmpty(sendRuleId)) {
									flag = checkInRules(sendRuleId, param, curSalesList, memberId);
								}
							}
						}
						
						// Matching lines are kept and later attached to every ticket of this class
						// as its goods links.
						if(flag) {
							sendTicketRels.add(goodsItem);		
						}
						
						if(flag && StringUtils.isNullOrEmpty(sendType)) {
							break;
						} else if(flag && "2".equals(sendType)) {
							// Deduction sends count each matching line as one full threshold, or
							// set the quantity to the threshold. Normal sends add deal price ×
							// quantity minus shares, or the quantity.
							if (isDeductionTicket) {
								allMoney += classItem.getSendFullMoney().longValue();
							} else {
								allMoney += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
							}
							
							//优惠券分摊金额和促销分摊金额不参与计算
							if(null != goodsItem.getShareTicketMoney()) {
								allMoney -= goodsItem.getShareTicketMoney();
							}
							if(null != goodsItem.getSharePromMoney()) {
								allMoney -= goodsItem.getSharePromMoney();
							}
							
						} else if(flag && "3".equals(sendType)) {
							if (isDeductionTicket) {
								allNumber = classItem.getSendFullNum().intValue();
							} else {
								allNumber += goodsItem.getSalesNumber();
							}
						}
					}
					
					if(StringUtils.isNullOrEmpty(sendType)) {
						sendFlag = true;
					} else if("2".equals(sendType) && null != classItem.getSendFullMoney()) {
						// 9985 against a threshold of 10000 passes, since 9985 + 20 = 10005.
						if((allMoney + 20) >= classItem.getSendFullMoney().longValue()) {  //送券满金额允许差20以内
							sendFlag = true;
						}
						
						if(!sendFlag) {
							LOG.error("送券满金额不满足条件：{}，券定义编号：{}，销售单号：{}，单据总金额：{}，券定义金额：{}", classItem.getNo(), salesNo, allMoney, classItem.getSendFullMoney());
						}
					} else if("3".equals(sendType) && null != classItem.getSendFullNum()) {
						if(allNumber >= classItem.getSendFullNum().intValue()) {
							sendFlag = true;
						}
					}
					
					// A class with useTicketNo rules sends only when one of them matched a used
					// ticket.
					if(!StringUtils.isNullOrEmpty(useTicketSendRuleIdTicket)  && !useTicketNotSendFlag) {
						sendFlag = false;
					}
					
					if(sendFlag) {
						/** 处理抽奖送券 **/
						String currentHms = Global.getCurDateTime();
						String now = Global.getCurDate() + " 00:00:00";
						String ruleId = classItem.getLotteryRuleId();
						// Lottery classes need today's rule definition and no earlier win by this
						// member for this class. A draw must return 1 to go on, and each win
						// decrements the configured or turnover count and records the win.
						if (!StringUtils.isNullOrEmpty(ruleId)) {
							// 查询定义表是否有设置
							MsLotteryPartyRuleDef ruleDef = DataBaseHelper.queryOne(mySqlconn, MsLotteryPartyRuleDef.class,
									"MsLotteryPartyRuleDef.query", new Object[] { now, ruleId });
							if (null == ruleDef) {
								continue;
							}
							// 查询记录表中是否存在该记录
							MsLotteryGainTicketRecord record = DataBaseHelper.queryOne(mySqlconn, MsLotteryGainTicketRecord.class,
									"MsLotteryGainTicketRecord.query", new Object[] { memberId, classItem.getId() });
							if (null != record) {
								continue;
							}
							// 定义表中判断是否已更新过买中剩余数
							Integer isUpdate = ruleDef.getIsUpdated();
							Integer beforeCnt = 0;
							// Yesterday's leftover is turnover − turnover sent + configured −
							// configured sent, and is stored on today's row. Yesterday 10 − 4 + 5
							// − 5 leaves 6.
							if (null != isUpdate && 0 == isUpdate) {
								// 未更新过，计算昨天遗留数
								String beforeDay = CommonUtils.addDate("day", now, -1) + " 00:00:00";
								MsLotteryPartyRuleDef ruleDefBeforeOne = DataBaseHelper.queryOne(mySqlconn,
										MsLotteryPartyRuleDef.class, "MsLotteryPartyRuleDef.query",
										new Object[] { beforeDay, ruleId });
								if (null != ruleDefBeforeOne) {
									beforeCnt = (null != ruleDefBeforeOne.getTurnoverCnt()
											? ruleDefBeforeOne.getTurnoverCnt()
											: 0)
											- (null != ruleDefBeforeOne.getExcuteDateSendTurnCnt()
													? ruleDefBeforeOne.getExcuteDateSendTurnCnt()
													: 0)
											+ (null != ruleDefBeforeOne.getCnt() ? ruleDefBeforeOne.getCnt() : 0)
											- (null != ruleDefBeforeOne.getExcuteDateSendCnt()
													? ruleDefBeforeOne.getExcuteDateSendCnt()
													: 0);
									// 更新昨天遗留数
									DataBaseHelper.update(mySqlconn, "MsLotteryPartyRuleDef.update", beforeCnt,ruleDef.getId());
								}
							}
							
							Integer currentRemainCnt = (ruleDef.getCnt() != null ? ruleDef.getCnt() : 0)
									- (ruleDef.getExcuteDateSendCnt() != null ? ruleDef.getExcuteDateSendCnt() : 0);
							// 有配置剩余数则扣配置数，否则扣周转数
							if (null != currentRemainCnt && currentRemainCnt > 0) {
								// 计算概率
								Integer m = CommonUtils.produce(ruleDef.getProbability());
								if (m != 1) {
									continue;
								}
								// 抽中，更新定义表中数据,扣买中剩余数
								DataBaseHelper.update(mySqlconn, "MsLotteryPartyRuleDef.updateSentCnt",ruleDef.getId());
								User currentUser = (User) Global.getContext("currentUser");
								// 中奖记录表插入数据
								DataBaseHelper.update(mySqlconn, "msLotteryGainTicketRecord.insert",
										PosUtils.getSequence(8), memberId, ruleDef.getId(), classItem.getId(),
										currentHms, currentUser.getId(), currentHms, currentUser.getId(), currentHms,
										"扣配置数", "0");
							} else {
								// 周转数剩余数字
								Integer currentBeforedateRemainCnt = (ruleDef.getTurnoverCnt() != null ? ruleDef.getTurnoverCnt() : 0)
										- (ruleDef.getExcuteDateSendCnt() != null ? ruleDef.getExcuteDateSendCnt() : 0);
								if (beforeCnt > 0) {
									// 昨天残留数
									currentBeforedateRemainCnt += beforeCnt;
								}
								if (null == currentBeforedateRemainCnt || currentBeforedateRemainCnt <= 0) {
									continue;
								}
								// 计算概率
								Integer m = CommonUtils.produce(ruleDef.getProbability());
								if (m != 1) {
									continue;
								}
								// 抽中，更新定义表中数据
								DataBaseHelper.update(mySqlconn, "MsLotteryPartyRuleDef.updateSentTurnCnt",ruleDef.getId());
								User currentUser = (User) Global.getContext("currentUser");
								// 中奖记录表插入数据
								DataBaseHelper.update(mySqlconn, "msLotteryGainTicketRecord.insert",
										PosUtils.getSequence(8), memberId, ruleDef.getId(), classItem.getId(),
										currentHms, currentUser.getId(), currentHms, currentUser.getId(),
										currentHms, "扣周转数", "0");
							}
						}

						//系列判断
						if(!StringUtils.isNullOrEmpty(classItem.getSeries()) && !classSeries.isEmpty()) {
							if(classSeries.contains(classItem.getSeries())) {
								continue;
							}
						}
							
						// Remaining capacity is the smaller of the class limit and the member
						// limit: class 50 with 48 sent leaves 2, member 5 with 4 used leaves 1, so
						// 1. Unlimited classes allow up to 100000.
						String source = YouZanGoodsTicketService.getSource();
						//发券数量限制
						long canSendNum = 100000L;
						if(classItem.getSendNum() > 0) {
							long sendTicketCount = (Long) DataBaseHelper.queryOneColumn(mySqlconn,"sendTicketCount.query", new Object[] {classItem.getId(), source, source});
							if(sendTicketCount >= classItem.getSendNum()) {
								LOG.error("已超过券【{}】{}，限赠券总数：{}，已领取数量：{}，销售单号：{}", classItem.getNo(), classItem.getName(), classItem.getSendNum(), sendTicketCount,salesNo);
								continue;
							}
							canSendNum = classItem.getSendNum() - sendTicketCount;
						}
						
						if(classItem.getMemberSendNum() > 0 && !StringUtils.isNullOrEmpty(memberId)) {
							long sendTicketCountMem = (Long) DataBaseHelper.queryOneColumn(mySqlconn,"sendTicketCount.member.query", new Object[] {classItem.getId(),memberId, source, source});
							if(sendTicketCountMem >= classItem.getMemberSendNum()) {
								LOG.error("券【{}】{}，已超过会员领取上限，限会员领取数:{}，已领取数量：{}，销售单号：{}", classItem.getNo(), classItem.getName(), classItem.getMemberSendNum(), sendTicketCountMem,salesNo);
								continue;
							}
							
							long canSendNumMem = classItem.getMemberSendNum() - sendTicketCountMem;
							if(canSendNumMem < canSendNum) {
								canSendNum = canSendNumMem;
							}
						}
						
						if(canSendNum == 0) {
							LOG.error("券【{}】{}，已超过领取上限数:{}，，销售单号：{}", classItem.getNo(), classItem.getName(), salesNo);
							continue;
						}
						
						//设置赠送关联商品和券
						GoodsTicket ticket = null; 
						// Stacking classes send one ticket per threshold, limited by the remaining
						// capacity and a positive increase multiple: 35000 / 10000 = 3 limited to
						// 2.
						if("1".equals(classItem.getIncrease())) {
							if("2".equals(sendType) && null != classItem.getSendFullMoney() && !classItem.getSendFullMoney().equals(BigDecimal.ZERO)) {
								for (int i = 0; i < (allMoney/classItem.getSendFullMoney().longValue()); i++) {
									if(i < canSendNum) {
										if(classItem.getIncreaseMultiple() > 0 && i >= classItem.getIncreaseMultiple()) {
											break;
										}
										ticket = buildGoodsTicket(classItem, memberId, salesNo, departId, belongDepartId, ticketSource);
										ticket.setGoodsTicketRelaList(sendTicketRels);
										sendTicketList.add(ticket);
									}else {
										break;
									}
								}
							} else if("3".equals(sendType) && null != classItem.getSendFullNum() && !classItem.getSendFullNum().equals(BigDecimal.ZERO)) {
								for (int i = 0; i < (allNumber/classItem.getSendFullNum().intValue()); i++) {
									if(i < canSendNum) {
										if(classItem.getIncreaseMultiple() > 0 && i >= classItem.getIncreaseMultiple()) {
											break;
										}
										ticket = buildGoodsTicket(classItem, memberId, salesNo, departId, belongDepartId, ticketSource);
										ticket.setGoodsTicketRelaList(sendTicketRels);
										sendTicketList.add(ticket);
									}else {
										break;
									}
								}
							}
						}else {
							ticket = buildGoodsTicket(classItem, memberId, salesNo, departId, belongDepartId, ticketSource);
							ticket.setGoodsTicketRelaList(sendTicketRels);
							sendTicketList.add(ticket);
						}
						if(!StringUtils.isNullOrEmpty(classItem.getSeries())) {
							classSeries.add(classItem.getSeries());
						}
					}
				}
				
				if(!sendTicketList.isEmpty()) {
					// Tickets and links go to the H2 log first. Only the "goodsTicket.insert" key
					// triggers the external sync, so the log insert does not.
					batchInsertByAutoGenarateTickets(connH2DB, sendTicketList, salesNo, departId, isOnlinePay, "goodsTicketLog.insert");
					Object[][] data = batchInsertGoodsTicketsRelas(connH2DB, sendTicketList, salesNo, "goodsSendTicketRelsLog.insert");
										
					// The MySQL link rows reuse the H2 parameter rows so both stores hold the same
					// ids. If no rows were built, the builder runs again against MySQL.
					batchInsertByAutoGenarateTickets(mySqlconn, sendTicketList, salesNo, departId, isOnlinePay);
					if(null != data && data.length > 0) {
						try {
							DataBaseHelper.batchSave(mySqlconn, "goodsSendTicketRels.insert", data);
						} catch (SQLException e) {
							LOG.error("优惠券商品发券关系保存到远程失败！", e);
						} catch (Exception e) {
							LOG.error("优惠券商品发券关系保存到远程失败！", e);
						}
					}else {
						batchInsertGoodsTicketsRelas(mySqlconn, sendTicketList, salesNo);
					}
				}
				return sendTicketList;
			} else {
				LOG.error("没有可赠送的券");
			}
		} catch(SQLException e) {
			LOG.error("商品自动赠券失败，赠券单号：{}，自动赠券业务：{}", salesNo, businessEnum.getCode(),e);
		} catch(Exception e) {
			LOG.error("商品自动赠券失败，赠券单号：{}，自动赠券业务：{}", salesNo, businessEnum.getCode(),e);
		}
	
		return null;
	}


	/**
	 * 生成优惠券商品发券关系
	 */
	public static Object[][] batchInsertGoodsTicketsRelas(Connection conn,List<GoodsTicket> sendTicketList,String salesNo){
		return batchInsertGoodsTicketsRelas(conn, sendTicketList,salesNo, "goodsSendTicketRels.insert");
	}

	/**
	 * Builds one link row per goods line attached to each ticket, with 17 values in the order the
	 * named insert expects, and batch-saves them. The rows are returned even if the save failed,
	 * so callers can reuse them.
	 */
	public static Object[][] batchInsertGoodsTicketsRelas(Connection conn,List<GoodsTicket> sendTicketList,String salesNo,String sqlKey){
		User currentUser = (User) Global.getContext("currentUser");
		List<GoodsSendTicketRels> relsList = new ArrayList<GoodsSendTicketRels>();
		for(GoodsTicket ticket : sendTicketList) {
			if(null != ticket.getGoodsTicketRelaList() && !ticket.getGoodsTicketRelaList().isEmpty()) {
				for(GoodsSalesItemPojo goodsItem : ticket.getGoodsTicketRelaList()) {
					GoodsSendTicketRels relsItem = new GoodsSendTicketRels();
					relsItem.setTicketId(ticket.getId());
					relsItem.setGoodsId(goodsItem.getGoodsId());
					relsItem.setSalesDetailId(goodsItem.getId());
					relsItem.setSalesPrice(goodsItem.getSalesPrice());
					relsItem.setDealPrice(goodsItem.getDealPrice());
					relsItem.setSalesNumber(goodsItem.getSalesNumber());
					relsList.add(relsItem);
				}
			}
		}
		Object[][] goodsTicketRelsParam = new Object[relsList.size()][];
		if(!relsList.isEmpty()) {
			for(int i=0;i<relsList.size();i++) {
				GoodsSendTicketRels relaItem = relsList.get(i);
				// A random digit 0–9 is appended to the uniqueLong value to form the row id.
				String seqId = SnowIdUtils.uniqueLong() + new Random().nextInt(10);

				goodsTicketRelsParam[i] = new Object[17];
				goodsTicketRelsParam[i][0] = seqId;
				goodsTicketRelsParam[i][1] = salesNo;
				goodsTicketRelsParam[i][2] = currentUser.getOfficeId();
				goodsTicketRelsParam[i][3] = "send_ticket";
				goodsTicketRelsParam[i][4] = relaItem.getTicketId();
				goodsTicketRelsParam[i][5] = relaItem.getSalesDetailId();
				goodsTicketRelsParam[i][6] = relaItem.getGoodsId();
				goodsTicketRelsParam[i][7] = relaItem.getSalesPrice();
				goodsTicketRelsParam[i][8] = relaItem.getDealPrice();
				goodsTicketRelsParam[i][9] = relaItem.getSalesNumber();
				goodsTicketRelsParam[i][10] = currentUser.getId();
				goodsTicketRelsParam[i][11] = Global.getCurDateTime();
				goodsTicketRelsParam[i][12] = currentUser.getId();
				goodsTicketRelsParam[i][13] = Global.getCurDateTime();
				goodsTicketRelsParam[i][14] = null;
				goodsTicketRelsParam[i][15] = "0";
				goodsTicketRelsParam[i][16] = null;
			}
			try {
				DataBaseHelper.batchSave(conn,sqlKey, goodsTicketRelsParam);
				Global.MEMBER_FLUSH = true;
			} catch (SQLException e) {
				LOG.error("优惠券商品发券关系生成失败！",e);
			}catch (Exception e){
			    LOG.error("优惠券商品发券关系生成失败！",e);
            }
		}
		return goodsTicketRelsParam;
	}

	/**
	 * 生成优惠券
	 */
	public static void batchInsertByAutoGenarateTickets(Connection conn,List<GoodsTicket> sendTicketList,String salesNo,String sendDepartId,boolean isOnlinePay){
		// Uses the main ticket insert, which also syncs to the external platform, then sets the
		// member refresh flag.
		batchInsertByAutoGenarateTickets(conn, sendTicketList, salesNo,sendDepartId,isOnlinePay, "goodsTicket.insert");

		Global.MEMBER_FLUSH = true;
	}

	/**
	 * Writes 40 values per ticket with status "01" and the current time. Value 35 is 1 for online
	 * payment and 0 otherwise. Only the "goodsTicket.insert" key triggers the external sync.
	 */
	public static void batchInsertByAutoGenarateTickets(Connection conn,List<GoodsTicket> sendTicketList,String salesNo,String sendDepartId,boolean isOnlinePay,String sqlKey){
		User currentUser = (User) Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		String createBy = currentUser.getId();
		Object[][] ticketParam = new Object[sendTicketList.size()][];

		if("goodsTicket.insert".equals(sqlKey)) {
			YouZanGoodsTicketService.sendTicketSynToYouZan(sendTicketList,date,sendDepartId);
		}

		for(int i=0;i<sendTicketList.size();i++) {
			GoodsTicket ticket = sendTicketList.get(i);

			ticketParam[i] = new Object[40];
			ticketParam[i][0] = ticket.getId();
			ticketParam[i][1] = ticket.getClassId();
	        ticketParam[i][2] = ticket.getMemberId();
	        ticketParam[i][3] = "01";
	        ticketParam[i][4] = date;
	        ticketParam[i][5] = ticket.getName();
	        ticketParam[i][6] = ticket.getIsDigital();
	        ticketParam[i][7] = ticket.getNo();
	        ticketParam[i][8] = ticket.getMoney();
	        ticketParam[i][9] = ticket.getType();
	        ticketParam[i][10] = ticket.getInfo();
	        ticketParam[i][11] = ticket.getGoodsId();
	        ticketParam[i][12] = ticket.getFullMoney();
	        ticketParam[i][13] = ticket.getFullNum();
	        ticketParam[i][14] = ticket.getPrint();
	        ticketParam[i][15] = ticket.getSendFlag();
	        ticketParam[i][16] = ticket.getSendFullMoney();
	        ticketParam[i][17] = ticket.getSendFullNum();
	        ticketParam[i][18] = ticket.getSendType();
	        ticketParam[i][19] = ticket.getSendRuleId();
	        ticketParam[i][20] = ticket.getUseRuleId();
	        ticketParam[i][21] = ticket.getStartTime();
	        ticketParam[i][22] = ticket.getEndTime();
	        ticketParam[i][23] = ticket.getSource();
	        ticketParam[i][24] = createBy;
	        ticketParam[i][25] = date;
	        ticketParam[i][26] = createBy;
	        ticketParam[i][27] = date;
	        ticketParam[i][28] = "";
	        ticketParam[i][29] = ticket.getChannel();
	        ticketParam[i][30] = ticket.getPromotionId();
	        ticketParam[i][31] = salesNo;
	        ticketParam[i][32] = sendDepartId;
	        ticketParam[i][33] = ticket.getBelongDepartId();
	        ticketParam[i][34] = ticket.getClassifyMode();
	        if(!isOnlinePay) {
	        	ticketParam[i][35] = 0;
	        }else {
	        	ticketParam[i][35] = 1;
	        }
	        ticketParam[i][36] = ticket.getExField2();
	        ticketParam[i][37] = null;
	        ticketParam[i][38] = ticket.getExField3();
	        ticketParam[i][39] = ticket.getExField10();
		}
		try {
			LOG.error("开始批量发券，促销应发数量：{}，销售单号：{}",sendTicketList.size(),salesNo);
			int[] resulet = DataBaseHelper.batchSave(conn,sqlKey,ticketParam);
			LOG.error("批量发券完成，促销应发数量：{}，销售单号：{}",sendTicketList.size(),salesNo);
			LOG.error("促销实发成功数量：{}",resulet.length);
			// A row count that differs from the list size is logged but does not fail the call.
			if(sendTicketList.size() != resulet.length) {
				LOG.error("促销发券数量不一致！");
				LOG.error("促销应发数量：{}",sendTicketList.size());
				LOG.error("促销实发数量：{}",resulet.length);
			}
			Global.putContex("isSendTicket", "Y");
			Global.MEMBER_FLUSH = true;
		} catch (SQLException e) {
			LOG.error("优惠券生成失败！",e);
		}catch (Exception e){
		    LOG.error("优惠券生成失败！",e);
        }
	}

	/**
	 * Copies only what rule checks and send totals need. The quantity goes through its string
	 * form, so 3 becomes Integer 3.
	 */
	public static GoodsSalesItemPojo setGoodsItem(GoodsSalesDetail item) {
		GoodsSalesItemPojo goodsItem = new GoodsSalesItemPojo();

		goodsItem.setGoodsId(item.getGoodsId());
		goodsItem.setBrandId(item.getBrandId());
		goodsItem.setKindId(item.getKindId());
		goodsItem.setSalesPrice(item.getSalesPrice());
		goodsItem.setDealPrice(item.getDealPrice());
		goodsItem.setSalesNumber(Integer.valueOf(item.getSalesNumber().toString()));
		goodsItem.setBrandCode(item.getBrandCode());
		goodsItem.setKindCode(item.getKindCode());
		goodsItem.setGoodsName(item.getGoodsName());
		goodsItem.setGoodsCode(item.getGoodsCode());
		goodsItem.setShareTicketMoney(item.getShareTicketMoney());
		goodsItem.setSharePromMoney(item.getSharePromMoney());

		goodsItem.setTicketId(item.getTicketId());
		goodsItem.setPrmDisType(item.getPrmDisType());
		goodsItem.setPrmGoodsBarcode(item.getPrmGoodsBarcode());
		goodsItem.setPrmGoodsCode(item.getPrmGoodsCode());
		goodsItem.setPrmGoodsKindCode(item.getPrmGoodsKindCode());
		goodsItem.setPrmGoodsBrandCode(item.getPrmGoodsBrandCode());
		return goodsItem;
	}

	/**
	 * Deduction lines carry no goods, brand or kind ids, so rules only see prices, quantities,
	 * shares and the ticket id.
	 */
	public static GoodsSalesItemPojo setDeductionGoodsItem(GoodsSalesDetail item) {
		GoodsSalesItemPojo goodsItem = new GoodsSalesItemPojo();

		goodsItem.setSalesPrice(item.getSalesPrice());
		goodsItem.setDealPrice(item.getDealPrice());
		goodsItem.setSalesNumber(Integer.valueOf(item.getSalesNumber().toString()));
		goodsItem.setShareTicketMoney(item.getShareTicketMoney());
		goodsItem.setSharePromMoney(item.getSharePromMoney());
		goodsItem.setTicketId(item.getTicketId());
		goodsItem.setPrmDisType(item.getPrmDisType());
		goodsItem.setPrmGoodsBarcode(item.getPrmGoodsBarcode());
		goodsItem.setPrmGoodsCode(item.getPrmGoodsCode());
		goodsItem.setPrmGoodsKindCode(item.getPrmGoodsKindCode());
		goodsItem.setPrmGoodsBrandCode(item.getPrmGoodsBrandCode());
		return goodsItem;
	}

    //  自动生成多张券的接口,用于兑换入口
    public static List<GoodsTicket> pointExchangeTicketPackage(Connection conn, GoodsTicketPackage goodsTicketPackage, String memberId, String sendDepartId,
                                                               String belongDepartId, int num, MsMemberDef memberDef) {
	    // Issues the tickets of an exchanged package. All tickets share one exchange sales number.
	    // One summary GoodsTicket is returned per package detail, all rows are inserted in a
	    // single batch, and the list is returned even when the insert failed.
	    List<GoodsTicket> ticketList = new ArrayList<>();
        User currentUser = (User) Global.getContext("currentUser");
        String date = Global.getCurDateTime();
        String createBy = currentUser.getId();
        try {
            //兑换入口使用统一销售单号
            String exchangeSalesNo = PosUtils.getSequence(10);

            List<? extends GoodsTicketPackageDetail> details = goodsTicketPackage.getDetailList();
            List<Object[]> goodsTicketParamList = new ArrayList<Object[]>();
            String firstId = "";
            String firstNo = "";
            Shop shop = null;

            // When the external sync is on, the member is looked up in the database and then
            // through the sync service, and the shop from the send department or the user's
            // office.
            boolean flag = YouZanGoodsTicketService.hcToYzFlag();
            if(flag) {
                //根据会员id，获取会员信息
                if(null == memberDef && !StringUtils.isNullOrEmpty(memberId)){
                    if(null != conn){
                        try {
                            memberDef = DataBaseHelper.queryOne(conn, MsMemberDef.class, "memberById.query", new Object[]{memberId});
                        } catch (SQLException e) {
                            LOG.error("查询会员失败：", e);
                        }
                    }
                    if(null == memberDef){
                        memberDef = YouZanGoodsTicketService.getMemberById(memberId);
                    }
                }

                //查询发券门店
                if(!StringUtils.isNullOrEmpty(sendDepartId)){
                    shop = ShopService.getShopById(sendDepartId);
                } else if(!StringUtils.isNullOrEmpty(currentUser.getOfficeId())){
                    shop = ShopService.getShopById(currentUser.getOfficeId());
                }
            }

            for (GoodsTicketPackageDetail detail : details) {

                GoodsTicketClassify ticketClass = detail.getGoodsTicket();
                if ((null != ticketClass.getStartTime()) && (ticketClass.getStartTime().getTime() < (Global.getCurrentDateTime().getTime()))) {
                    ticketClass.setStartTime(Global.getCurrentDateTime());
                }

                //券包中数量*兑换数量=实际应发数量
                int count= detail.getNumber()*num;
                //根据券包和数量生成多张优惠券
                for (int i = 0; i < count; i++) {
                    List<Object> goodsTicket = new ArrayList<>();

                    setTicketClassTime(ticketClass);
                    //如果开始时间小于当前时间,起始时间设为当前时间
                    if ((null != ticketClass.getStartTime()) && (ticketClass.getStartTime().getTime() < (Global.getCurrentDateTime().getTime()))) {
                        ticketClass.setStartTime(Global.getCurrentDateTime());
                    }

                    //兑换时生成优惠券编码以20开头
                    String ticketNo = "20" + SnowIdUtils.uniqueLong();

                    String ticketId = YouZanGoodsTicketService.sendTicketSynToYouZan(ticketClass,date,memberId,sendDepartId,ticketNo,memberDef,shop);
                    //未返回id时，使用券编号作为id
                    if(StringUtils.isNullOrEmpty(ticketId)){
                        ticketId = ticketNo;
                    }

                    // The first ticket's id and number represent the detail in the summary.
                    if(i == 0){
                        //保存第一张券的id和编号
                        firstNo = ticketNo;
                        firstId = ticketId;
                    }

                    // A missing send department falls back to the user's office, and a missing
                    // owning department to the send department.
                    if (StringUtils.isNullOrEmpty(sendDepartId)){
                        sendDepartId = currentUser.getOfficeId();
                    }
                    if (StringUtils.isNullOrEmpty(belongDepartId)){
                        belongDepartId = sendDepartId;
                    }

                    goodsTicket.add(ticketId);
                    goodsTicket.add(ticketClass.getId());
                    goodsTicket.add(memberId);
                    goodsTicket.add("01");                       // 状态
                    goodsTicket.add(date);                       // 获取时间
                    goodsTicket.add(ticketClass.getName());
                    goodsTicket.add(ticketClass.getIsDigital());
                    goodsTicket.add(ticketNo);                   // 编号
                    goodsTicket.add(ticketClass.getMoney());     // 面额
                    goodsTicket.add(ticketClass.getType());
                    goodsTicket.add(ticketClass.getInfo());
                    goodsTicket.add(ticketClass.getGoodsId());
                    goodsTicket.add(ticketClass.getFullMoney()); // 满减金额
                    goodsTicket.add(ticketClass.getFullNum());   // 满减条件（数量）
                    if (StringUtils.isNullOrEmpty(memberId)){
                        goodsTicket.add("1");  //无会员券默认可以打印
                    }else{
                        goodsTicket.add(ticketClass.getPrint());
                    }
                    goodsTicket.add(ticketClass.getSendFlag());
                    goodsTicket.add(ticketClass.getSendFullMoney());
                    goodsTicket.add(ticketClass.getSendFullNum());
                    goodsTicket.add(ticketClass.getSendType());
                    goodsTicket.add(ticketClass.getSendRuleId());
                    goodsTicket.add(ticketClass.getUseRuleId());
                    goodsTicket.add(ticketClass.getStartTime());
                    goodsTicket.add(ticketClass.getEndTime());
                    goodsTicket.add("exchange");
                    goodsTicket.add(createBy);
                    goodsTicket.add(date);
                    goodsTicket.add(createBy);
                    goodsTicket.add(date);
                    goodsTicket.add("");                       // 备注
                    goodsTicket.add(ticketClass.getChannel());
                    goodsTicket.add(null);                     //促销id(暂时为空)
                    goodsTicket.add(null);                     //发券销售单id

                    goodsTicket.add(sendDepartId);                          //发券门店
                    goodsTicket.add(belongDepartId);                        //发券商品组织机构
                    goodsTicket.add(ticketClass.getClassifyMode());
                    goodsTicket.add(0);                        //线上线下为线下发券，默认为0
                    if(null == ticketClass.getDiscountRatio()){
                        goodsTicket.add(null);                  //折扣值
                    }else{
                        goodsTicket.add(ticketClass.getDiscountRatio().doubleValue());   //折扣值
                    }
                    goodsTicket.add(exchangeSalesNo);
                    goodsTicket.add(null);
                    goodsTicket.add(null);
                    goodsTicketParamList.add(goodsTicket.toArray());
                }

                //创建返回信息实体类
                GoodsTicket ticket = new GoodsTicket();
                ticket.setTicketNumber(count);
                ticket.setId(firstId);
                ticket.setClassId(ticketClass.getId());
                ticket.setMemberId(memberId);
                ticket.setStatus("01");
                ticket.setReceiveTime(Global.getCurrentDateTime());
                ticket.setName(ticketClass.getName());
                ticket.setIsDigital(ticketClass.getIsDigital());
                ticket.setNo(firstNo);
                ticket.setMoney(ticketClass.getMoney());
                ticket.setType(ticketClass.getType());
                ticket.setInfo(ticketClass.getInfo());
                ticket.setGoodsId(ticketClass.getGoodsId());
                ticket.setFullMoney(ticketClass.getFullMoney());
                ticket.setFullNum(ticketClass.getFullNum());
                if (StringUtils.isNullOrEmpty(memberId)){
                    ticket.setPrint("1");  //无会员券默认可以打印
                }else{
                    ticket.setPrint(ticketClass.getPrint());
                }
                ticket.setSendFlag(ticketClass.getSendFlag());
                ticket.setSendFullMoney(ticketClass.getSendFullMoney());
                ticket.setSendFullNum(ticketClass.getSendFullNum());
                ticket.setSendType(ticketClass.getSendType());
                ticket.setSendRuleId(ticketClass.getSendRuleId());
                ticket.setUseRuleId(ticketClass.getUseRuleId());
                ticket.setStartTime(ticketClass.getStartTime());
                ticket.setEndTime(ticketClass.getEndTime());
                ticket.setSource("exchange");
                ticket.setCreateBy(createBy);
                ticket.setCreateDate(Global.getCurrentDateTime());
                ticket.setUpdateBy(createBy);
                ticket.setUpdateDate(Global.getCurrentDateTime());
                ticket.setRemarks("");
                ticket.setChannel(ticketClass.getChannel());
                ticket.setPromotionId(null);
                ticket.setSendSalesId(null);
                ticket.setDelFlag("0");
                ticket.setExField6(exchangeSalesNo);  //用于存放兑换时指向兑换销售记录
                ticketList.add(ticket);
            }

            Object[][] goodsTicketParam = new Object[goodsTicketParamList.size()][];
            for (int i = 0; i < goodsTicketParamList.size(); i++) {
                Object[] param = goodsTicketParamList.get(i);
                goodsTicketParam[i] = param;
            }
            DataBaseHelper.batchSave(conn,"goodsTicket.insert",goodsTicketParam);
        } catch (SQLException e) {
            LOG.error("优惠券生成失败！",e);
        }catch (Exception e){
            LOG.error("优惠券生成失败！",e);
        }

        return ticketList;
    }



    /**
     * 按券类生成指定数量的券并保存
     * @param conn             数据库连接
     * @param ticketClass      本次赠送或生成的券的类，里面包含所有券需要的属性信息
     * @param memberId         会员ID
     * @param salesNo          销售单
     * @param sendDepartId     券的发送地
     * @param belongDepartId   券使用范围
     * @param source           券的来源方式
     * @param num              本次要生成的券的数量
     * @param memberDef        会员信息，为空时按会员ID查询
     * @param shop             门店信息，为空时按券的发送地或当前登录用户所属门店查询
     * @return 生成的第一张券，失败时返回null
     */
    public static GoodsTicket goodsTicket(Connection conn, GoodsTicketClassify ticketClass, String memberId, String salesNo,
                                          String sendDepartId, String belongDepartId, String source, int num,
                                          MsMemberDef memberDef, Shop shop) {
        // Issues num tickets of a class and returns a summary of the first, or null on failure.
        // The class start time is moved up to now if it has passed.
        GoodsTicket ticket = new GoodsTicket();
        User currentUser = (User)Global.getContext("currentUser");
        Object[][] goodsTicketParam = new Object[num][];
        String firstId = "";
        String firstNo = "";
        String date = Global.getCurDateTime();
        String createBy = currentUser.getId();
        //有效期防呆，生效日期改成小于当前日期的，会改成当前日期
        if(null != ticketClass.getStartTime() && ticketClass.getStartTime().getTime() < Global.getCurrentDateTime().getTime()){
            ticketClass.setStartTime(Global.getCurrentDateTime());
        }
        try {
            //产生优惠券
            String exchangeSalesNo = null;
            // Only the "exchange" source gets an exchange sales number.
            if("exchange".equals(source)){
                exchangeSalesNo = PosUtils.getSequence(10);
            }
            boolean flag = YouZanGoodsTicketService.hcToYzFlag();
            if(flag){
                if(null == memberDef && !StringUtils.isNullOrEmpty(memberId)){
                    if(null != conn){
                        try {
                            memberDef =  DataBaseHelper.queryOne(conn, MsMemberDef.class,"memberById.query",new Object[]{memberId});
                        } catch (SQLException e) {
                            LOG.error("查询会员失败：",e);
                        }
                    }
                    if(null == memberDef){
                        memberDef = YouZanGoodsTicketService.getMemberById(memberId);
                    }

                }
                if(null == shop){
                    if(!StringUtils.isNullOrEmpty(sendDepartId)){
                        shop = ShopService.getShopById(sendDepartId);
                    }else if(!StringUtils.isNullOrEmpty(currentUser.getOfficeId())){
                        shop = ShopService.getShopById(currentUser.getOfficeId());
                    }

                }

            }
            // Each ticket recomputes the class window, gets a "20"-prefixed number, is synced
            // externally and takes the returned id or its own number.
            for (int i = 0; i < num; i++) {
                List<Object>  goodsTicket = new ArrayList<Object>();
                setTicketClassTime(ticketClass);
                //本地产生ticketNo供异步同步优惠券至优赞平台用到
                String ticketNo = "20" + SnowIdUtils.uniqueLong();
                String ticketId = YouZanGoodsTicketService.sendTicketSynToYouZan(ticketClass, date, memberId, sendDepartId, ticketNo, memberDef, shop);
                if(StringUtils.isNullOrEmpty(ticketId)){
                    ticketId = ticketNo;
                }
                if(i == 0){
                    firstNo = ticketNo;
                    firstId = ticketId;
                }

                if(StringUtils.isNullOrEmpty(sendDepartId)){
                    sendDepartId = currentUser.getOfficeId();
                }
                if(StringUtils.isNullOrEmpty(belongDepartId)){
                    belongDepartId = sendDepartId;
                }
                goodsTicket.add( ticketId);
                goodsTicket.add( ticketClass.getId());
                goodsTicket.add( memberId);
                goodsTicket.add( "01");
                goodsTicket.add( date);
                goodsTicket.add( ticketClass.getName());
                goodsTicket.add( ticketClass.getIsDigital());
                goodsTicket.add( ticketNo);
                goodsTicket.add( ticketClass.getMoney());
                goodsTicket.add( ticketClass.getType());
                goodsTicket.add( ticketClass.getInfo());
                goodsTicket.add( ticketClass.getGoodsId());
                goodsTicket.add( ticketClass.getFullMoney());
                goodsTicket.add( ticketClass.getFullNum());
                //游客券不能打印
                if(StringUtils.isNullOrEmpty(memberId)){
                    goodsTicket.add( "1");
                }else{
                    goodsTicket.add( ticketClass.getPrint());
                }
                goodsTicket.add( ticketClass.getSendFlag());
                goodsTicket.add( ticketClass.getSendFullMoney());
                goodsTicket.add( ticketClass.getSendFullNum());
                goodsTicket.add( ticketClass.getSendType());
                goodsTicket.add( ticketClass.getSendRuleId());
                goodsTicket.add( ticketClass.getUseRuleId());
                goodsTicket.add( ticketClass.getStartTime());
                goodsTicket.add( ticketClass.getEndTime());
                goodsTicket.add( source);
                goodsTicket.add( createBy);
                goodsTicket.add( date);
                goodsTicket.add( createBy);
                goodsTicket.add( date);
                goodsTicket.add( "");
                goodsTicket.add( ticketClass.getChannel());
                goodsTicket.add( null);
                goodsTicket.add( salesNo);
                goodsTicket.add( sendDepartId);
                goodsTicket.add( belongDepartId);
                goodsTicket.add(ticketClass.getClassifyMode());
                goodsTicket.add( 0);
                if(null == ticketClass.getDiscountRatio()){
                    goodsTicket.add(null);
                }else{
                    goodsTicket.add(ticketClass.getDiscountRatio().doubleValue());
                }
                goodsTicket.add(exchangeSalesNo);
                goodsTicket.add(null);
                goodsTicket.add(null);
                goodsTicketParam[i] = goodsTicket.toArray();
            }
            // All rows are inserted in one batch before the summary is built, so a failed insert
            // returns null without a summary.
            DataBaseHelper.batchSave(conn, "goodsTicket.insert", goodsTicketParam);
            Global.MEMBER_FLUSH = true;
            ticket.setId(firstId);
            ticket.setClassId( ticketClass.getId());
            ticket.setMemberId( memberId);
            ticket.setStatus( "01");
            ticket.setReceiveTime(Global.getCurrentDateTime());
            ticket.setName( ticketClass.getName());
            ticket.setIsDigital( ticketClass.getIsDigital());
            ticket.setNo( firstNo);
            ticket.setMoney(ticketClass.getMoney());
            ticket.setType(ticketClass.getType());
            ticket.setInfo(ticketClass.getInfo());
            ticket.setGoodsId( ticketClass.getGoodsId());
            ticket.setFullMoney( ticketClass.getFullMoney());
            ticket.setFullNum( ticketClass.getFullNum());
            //游客券不能打印
            if(StringUtils.isNullOrEmpty(memberId)){
                ticket.setPrint( "1");
            }else{
                ticket.setPrint( ticketClass.getPrint());
            }
            ticket.setSendFlag( ticketClass.getSendFlag());
            ticket.setSendFullMoney( ticketClass.getSendFullMoney());
            ticket.setSendFullNum( ticketClass.getSendFullNum());
            ticket.setSendType( ticketClass.getSendType());
            ticket.setSendRuleId( ticketClass.getSendRuleId());
            ticket.setUseRuleId( ticketClass.getUseRuleId());
            ticket.setStartTime( ticketClass.getStartTime());
            ticket.setEndTime( ticketClass.getEndTime());
            ticket.setSource( source);
            ticket.setCreateBy( createBy);
            ticket.setCreateDate(Global.getCurrentDateTime());
            ticket.setUpdateBy( createBy);
            ticket.setUpdateDate(Global.getCurrentDateTime());
            ticket.setRemarks( "");
            ticket.setChannel(ticketClass.getChannel());
            ticket.setPromotionId( null);
            ticket.setSendSalesId(salesNo);
            ticket.setDelFlag("0");
            ticket.setExField6(exchangeSalesNo);
            return ticket;
        } catch (SQLException e) {
            LOG.error("优惠券生成失败！", e);
            return null;
        } catch (Exception e) {
            LOG.error("优惠券生成失败！", e);
            return null;
        }
    }


    /**
     * 设置券的生效与失效时间
     * @param ticketClass
     */
    public static void setTicketClassTime(GoodsTicketClassify ticketClass){

        //自购生效方式，且生效时间单位，生效时长不为空的，才能设置券生效与失效时间
        if("aftershopping".equals(ticketClass.getEffMode()) && !StringUtils.isNullOrEmpty(ticketClass.getEffUnit())
                && !StringUtils.isNullOrEmpty(ticketClass.getEffCount())){
            //设置日期类型
            String effType = ticketClass.getEffUnit();
            // Unit codes "0", "1" and "2" become day, month and year; any other value is passed to
            // addDate as is.
            if("0".equals(ticketClass.getEffUnit())){
                effType = "day";
            }else if("1".equals(ticketClass.getEffUnit())){
                effType = "month";
            }else if("2".equals(ticketClass.getEffUnit())){
                effType = "year";
            }
            // ExField2 "0" starts the ticket now; otherwise it starts that many days from today at
            // 00:00:00.
            if("0".equals(ticketClass.getExField2())){
                ticketClass.setStartTime(Global.getCurrentDateTime());  //设置当前时间为生效时间
            }else{
                //设置生效开始日期
                String startTime = MsSuperMemberUtil.addDate("day", Global.getCurDate(), Integer.valueOf(ticketClass.getExField2()));
                startTime = MsSuperMemberUtil.addDate("day", startTime, Integer.valueOf(0));
                startTime = startTime + " 00:00:00";
                ticketClass.setStartTime(Global.famatString2Date(startTime));
            }

            // The end is start + count units − 1 day at 23:59:59. With start tomorrow and 7 days,
            // the end is the 7th day after today at 23:59:59.
            String endDate = MsSuperMemberUtil.addDate(effType, Global.getDate(ticketClass.getStartTime()), Integer.valueOf(ticketClass.getEffCount()));
            endDate = MsSuperMemberUtil.addDate("day", endDate, Integer.valueOf(-1));
            endDate = endDate + " 23:59:59";

            ticketClass.setEndTime(Global.famatString2Date(endDate));
        }
    }


    /**
     * 根据优惠券模板 内容，生成一个空的优惠券的
     * @param ticketClass
     * @return
     */
    public static GoodsTicket buildGoodsTicket(GoodsTicketClassify ticketClass, String memberId, String salesNo,
                                               String sendDepartId, String belongDepartId, String source){
        // Builds a ticket in memory only; the send paths insert it later. The id and number are
        // the same "20"-prefixed value, ExField2 holds the class discount ratio, and an empty
        // classify mode becomes "goods".
        GoodsTicket ticket = new GoodsTicket();
        //设置实效时间到优惠券模板
        setTicketClassTime(ticketClass);
        //券的编号暂时直接用券的id
        String ticketId = "20" + SnowIdUtils.uniqueLong();
        User currentUser = (User)Global.getContext("currentUser");
        String createBy = currentUser.getId();
        ticket.setId( ticketId);
        ticket.setClassId( ticketClass.getId());
        ticket.setMemberId( memberId);
        ticket.setStatus( "01");
        ticket.setReceiveTime(Global.getCurrentDateTime());
        ticket.setName( ticketClass.getName());
        ticket.setIsDigital( ticketClass.getIsDigital());
        ticket.setNo( ticketId);
        ticket.setMoney(ticketClass.getMoney());
        ticket.setType(ticketClass.getType());
        ticket.setInfo(ticketClass.getInfo());
        ticket.setGoodsId( ticketClass.getGoodsId());
        ticket.setFullMoney( ticketClass.getFullMoney());
        ticket.setFullNum( ticketClass.getFullNum());
        ticket.setExField2(CommonUtils.bigDecimalToString(ticketClass.getDiscountRatio()) );
        if(StringUtils.isNullOrEmpty(ticketClass.getClassifyMode())){
            ticket.setClassifyMode("goods");
        }else{
            ticket.setClassifyMode(ticketClass.getClassifyMode());
        }
        //游客券不能打印
        if(StringUtils.isNullOrEmpty(memberId)){
            ticket.setPrint( "1");
        }else{
            ticket.setPrint( ticketClass.getPrint());
        }
        ticket.setSendFlag( ticketClass.getSendFlag());
        ticket.setSendFullMoney( ticketClass.getSendFullMoney());
        ticket.setSendFullNum( ticketClass.getSendFullNum());
        ticket.setSendType( ticketClass.getSendType());
        ticket.setSendRuleId( ticketClass.getSendRuleId());
        ticket.setUseRuleId( ticketClass.getUseRuleId());
        //有效期防呆，生效日期改成小于当前日期的，会改成当前日期
        if(null != ticketClass.getStartTime() && ticketClass.getStartTime().getTime() < Global.getCurrentDateTime().getTime()){
            ticketClass.setStartTime(Global.getCurrentDateTime());
        }
        ticket.setStartTime( ticketClass.getStartTime());
        ticket.setEndTime( ticketClass.getEndTime());
        ticket.setSource( source);
        ticket.setCreateBy( createBy);
        ticket.setCreateDate(Global.getCurrentDateTime());
        ticket.setUpdateBy( createBy);
        ticket.setUpdateDate(Global.getCurrentDateTime());
        ticket.setRemarks( "");
        ticket.setSendDepartId(sendDepartId);
        ticket.setBelongDepartId(belongDepartId);
        ticket.setChannel(ticketClass.getChannel());
        ticket.setPromotionId( null);
        ticket.setDelFlag("0");
        ticket.setDiscountRatio(ticketClass.getDiscountRatio());
        //券的扣款方式也要保存
        ticket.setMoneyMode(ticketClass.getMoneyMode());
        //券模板批次号也要保存
        ticket.setTicketClassNo(ticketClass.getNo());
        return ticket;
    }


    //查询商品信息
    public static GoodsBase queryGoodsInfoById(String goodsId) throws SQLException {
        // Tries local H2 first and MySQL only when the goods are missing there. Both connections
        // are closed, and a SQLException is logged and rethrown.
        Connection myH2conn = null;
        Connection mysqlConn = null;
        GoodsBase GoodsBaseInfo = null;
        try {
            //1、查询GoodsBaseInfo信息
            myH2conn =DataBaseHelper.getLocalH2DBConn();
            GoodsBaseInfo = DataBaseHelper.queryOne(myH2conn, GoodsBase.class, "GoodsQueryInfoById.query", new Object[] { goodsId });
            if (GoodsBaseInfo == null) {
                mysqlConn =DataBaseHelper.getMysqlConn();
                GoodsBaseInfo = DataBaseHelper.queryOne(mysqlConn, GoodsBase.class, "GoodsQueryInfoById.query", new Object[] { goodsId });

            }
        } catch (SQLException e) {
            LOG.error("查询商品信息失败：", e);
            throw e;
        }finally {
            try {
                //关闭数据库
                DbUtils.close(myH2conn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
               
            }
            try {
                DbUtils.close(mysqlConn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return GoodsBaseInfo;

    }

    /**
     *根据销售单号，退货类别  校验使用的券
     * @param {Object} salesId
     * @param {Object} refundSalesType
     */
    public static String validateSendTicketBySalesId(String salesId, String refundSalesType) throws SQLException {
        // Reports the used tickets a sale gave out, for a refund. With no network it returns
        // success without checking.
        Connection mysqlConn = null;
        Connection conn = null;
        List<GoodsTicket> ticketList = null;
        GoodsSales goodsSales;
        if(!Global.networkCheck()){
            return JSON.toJSONString(JsonResultFactory.success("网络异常，不校验"));
        }
        Map<String, Object> map = new HashMap<>();
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            // A leading % turns the id into a suffix pattern for the fuzzy lookups.
            String salesNo = "%" + salesId;
            //1、先查询本地数据看有没有单据明细
            conn = DataBaseHelper.getLocalH2DBConn();
            User currentUser = (User) Global.getContext("currentUser");
            goodsSales = null;
            // Lookup order: H2 exact (ids of 10 or more characters), H2 suffix, MySQL exact, MySQL
            // suffix, then by number in any store when cross-store refunds are enabled or this is
            // a goods exchange.
            if(salesId.length() >= 10){
                //单号不少于10位时按完整单号查询
                goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[] { salesId, currentUser.getOfficeId() });
            }

            if(null == goodsSales){
                goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesBySaleNo.query", new Object[] { salesNo, currentUser.getOfficeId() });
            }
            if(null == goodsSales){
                //本地没有查询到的，再查询线上数据
                if(salesId.length() >= 10){
                    //单号不少于10位时按完整单号查询
                    goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[] { salesId, currentUser.getOfficeId() });
                }

                if(null == goodsSales){
                    goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "GoodsSalesBySaleNo.query", new Object[] { salesNo, currentUser.getOfficeId() });
                }

            }
            if (goodsSales == null) {
                //系统函数中存在允许跨门店退商品的功能开关，则查询售单不走单据所在门店
                boolean isDiffPosRefund = Global.getFuncConfig() != null && Boolean.TRUE.equals(Global.getFuncConfig().get("isAllowDiffPosRefundGoods"));
                if ("goodsExchange".equals(refundSalesType)){
                    //整笔退货如果关闭了跨门店退货功能，但需满足异店换货功能
                    isDiffPosRefund = true;
                }
                if (isDiffPosRefund) {
                    goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "goodsSalesByNo.query", new Object[] { salesId});
                }
            }
            if (goodsSales == null) {
                return JSON.toJSONString(JsonResultFactory.error("没有查询到该单据销售信息"+salesId));
            }
            // Only tickets with status "02" issued by the sale are counted; pre-activity sales
            // also add those issued under their external number.
            ticketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodsTicketBySendSalseId.query", new Object[] { goodsSales.getSalesNo(), "02" });
            if(!StringUtils.isNullOrEmpty(goodsSales.getExternalSaleNo()) && "preActivitySales".equals(goodsSales.getExField18())){
                //外部单号不为空的订单，则把外部订单的单号赠送的券也查询出来退掉
                if(CommonUtils.isEmptyForList(ticketList)){
                    ticketList = new ArrayList<>();
                }
                List<GoodsTicket> goodsTickets = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodsTicketBySendSalseId.query", new Object[] { goodsSales.getExternalSaleNo(), "02" });
                if(CommonUtils.isNotEmptyForList(goodsTickets)){
                    ticketList.addAll(goodsTickets); //合并外部单号赠送的券
                }

            }
            if (null != ticketList && !ticketList.isEmpty()) {
                // -------------- 是否使用常规优惠券计算 --------------
                int deductionCount = 0;
                int discountCount = 0;
                long recycleValue = 0;
                BigDecimal ticketMoney = BigDecimal.ZERO;
                // 礼品券ID
                List<String> ticketIds = new ArrayList<>();
                // Gift coupons are counted and their ids collected. Other tickets count as
                // deduction, discount (mode "4") or plain money.
                for (GoodsTicket item : ticketList) {
                    if ("giftCoupons".equals(item.getClassifyMode())){
                        if ("1".equals(item.getRecycleEnabled()) && null != item.getRecycleValue()){
                            recycleValue = item.getRecycleValue();
                        }
                        ticketIds.add(item.getId());
                    } else{
                        if (StringUtils.isNullOrEmpty(item.getDeductionTicketUseType())){
                            if("4".equals(item.getMoneyMode())){
                                //根据扣款方式进行统计
                                discountCount ++;
                            }else if(!StringUtils.isNullOrEmpty(item.getMoney())){
                                ticketMoney = ticketMoney.add(new BigDecimal(item.getMoney()));
                            }
                        } else {
                            deductionCount ++;
                        }
                    }
                }

                // 使用了常规优惠券
                boolean normalTicketUsedFlag = false;
                // Any deduction or discount ticket, or any positive plain money, means regular
                // tickets were used.
                if (discountCount > 0 || deductionCount > 0 || BigDecimal.ZERO.compareTo(ticketMoney) < 0){
                    normalTicketUsedFlag = true;
                }
                // 回收礼品券
                GoodsSalesTicketRecycleRecordUtils.recycledGiftCoupons(conn, mysqlConn, ticketIds, salesId);
                if(ticketIds.size()>0){
                    map.put("giftCount",ticketIds.size());
                    // The value is recycleValue × count / 10000 to 2 decimals: 5000 × 3 gives
                    // 1.50. recycleValue comes from the last gift coupon with recycling enabled.
                    map.put("giftCouponsAmount", new BigDecimal(recycleValue).multiply(new BigDecimal(ticketIds.size())).divide(new BigDecimal("10000"),2,RoundingMode.HALF_UP));
                }
                map.put("normalTicketUsedFlag",normalTicketUsedFlag);
                map.put("ticketsNum", ticketList.size());
                map.put("deductionCount", deductionCount);
                map.put("discountCount", discountCount);
                // The sum is turned from stored units into an amount
                // with 2 decimals, rounded half up.
                map.put("ticketsMoney", ticketMoney.divide(new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_HALF_UP).doubleValue());

            }
            return JSON.toJSONString(JsonResultFactory.success("查询销售赠送券已使用成功", map));
        } catch (ArmException e) {
            LOG.error("查询销售赠送券已使用失败：", e.getMessage());
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        } catch (SQLException e) {
            LOG.error("查询销售赠送券已使用失败：", e);
           throw e;
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            try {
                DbUtils.close(mysqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }

        }
    }

	
	
	
	/**
	 * 退单时，查看赠送优惠券是否已经使用
	 * @param salesId
	 * @return
	 */
	public static String checkSendTicketBySalesId(String salesId) throws SQLException {
		
		// Tells the refund screen whether to check regular and gift tickets given out by the sale;
		// each flag needs its own config switch and at least one such ticket.
		if(!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.success("网络异常，不校验"));
		}
		
		Connection mysqlConn = null;
		Connection conn = null;
		Map<String, Object> map = new HashMap<>();
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			conn = DataBaseHelper.getLocalH2DBConn();
			boolean normalGoodsTicketFlag = false;
			boolean giftGoodsTicketFlag = false;
			List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodTicketBySaleNo.query", new Object[] {salesId});
			if(CommonUtils.isEmptyForList(goodsSendTicketList)) {
				map.put("normalGoodsTicketFlag", normalGoodsTicketFlag);
				map.put("giftGoodsTicketFlag", giftGoodsTicketFlag);
				// With no tickets the success result carries no flags.
				return JSON.toJSONString(JsonResultFactory.success("无销售赠券"));
			}
			//普通券是否有校验
			List<GoodsTicket> normalGoodsTickets = goodsSendTicketList.stream().filter(it->!"giftCoupons".equals(it.getClassifyMode())).collect(Collectors.toList());
			String flag = Global.getPosConfigEnv("arm-pos.properties", "pos.refund.sendTicketValidate", "false");
			if ("true".equalsIgnoreCase(flag) && normalGoodsTickets.size() > 0) {
				normalGoodsTicketFlag = true;
			}
			
			//精品券是否有校验
			List<GoodsTicket> giftGoodsTickets = goodsSendTicketList.stream().filter(it->"giftCoupons".equals(it.getClassifyMode())).collect(Collectors.toList());
			String giftCouponsCountFlag = Global.getPosConfigEnv("arm-pos.properties", "pos.refund.sendGiftTicketValidate", "false");
			if ("true".equalsIgnoreCase(giftCouponsCountFlag) && giftGoodsTickets.size() > 0) {
				giftGoodsTicketFlag = true;
			}
			map.put("normalGoodsTicketFlag", normalGoodsTicketFlag);
			map.put("giftGoodsTicketFlag", giftGoodsTicketFlag);
			return JSON.toJSONString(JsonResultFactory.success("查询销售赠送券已使用成功", map));
		} catch (SQLException e) {
			LOG.error("查询销售赠送券已使用失败：", e);
			throw e;
		} finally {
			DataBaseHelper.closeWithoutException(conn);
			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}
	
	/**
	 * 重支付校验电子券是否已经被使用
	 * @param serviceCardListJson
	 * @return
	 */
	public static String validateUseTicketStatusByRepeatPayServiceCard(String serviceCardListJson) {
		
		if(!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.success("网络异常，不校验"));
		}
		
		Connection mysqlConn = null;
	
			// Input is parsed before the try block, so malformed JSON throws to the caller instead
			// of returning an error.
			if (StringUtils.isNullOrEmpty(serviceCardListJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			List<ServiceCardDef> serviceCardDefList = JSON.parseArray(serviceCardListJson, ServiceCardDef.class);
			if(serviceCardDefList.size() <= 0) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			// Every card's ticket must exist and belong to the card's member when one is given. A
			// used ticket passes only when its ExField9 matches this card's service sale number,
			// meaning it was used by the sale being paid again.
			for (ServiceCardDef detail : serviceCardDefList) {
				String memberId = detail.getMemberId();
				String cardName = detail.getCardName();
				if (StringUtils.isNullOrEmpty(detail.getTicketId())) {
					continue;
				}
				String ticketMessage = null;
				// 查询优惠券信息
				GoodsTicket ticketInfo = queryTicketInfoById(mysqlConn, detail.getTicketId());
				if (null == ticketInfo) {
					ticketMessage = "优惠券信息不存在，不能使用券";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
				if (!StringUtils.isNullOrEmpty(memberId) && !memberId.equals(ticketInfo.getMemberId())) {
					ticketMessage = "优惠券(" + ticketInfo.getNo() +")，用户没有此优惠券或者优惠券已赠送给好友";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
				// 优惠券状态（00:初始；02：已使用；03：已失效；04：赠送中）
				if ("00".equals(ticketInfo.getStatus())) {
					ticketMessage = "优惠券(" + cardName + ")状态为初始状态，不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				} else if ("02".equals(ticketInfo.getStatus())) {
					if(StringUtils.isNullOrEmpty(ticketInfo.getExField9()) || StringUtils.isNullOrEmpty(detail.getServiceSalesNo())) {
						ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用";
						return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
					} else {
						if(!detail.getServiceSalesNo().equals(ticketInfo.getExField9())) {
							ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用,用券单号(" + ticketInfo.getExField9() + ")";
							return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
						}
					}
				}else if("03".equals(ticketInfo.getStatus())){
					ticketMessage = "优惠券(" + cardName + ")已失效，不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}else if("04".equals(ticketInfo.getStatus())) {
					ticketMessage = "优惠券(" + ticketInfo.getNo() + ")，赠送中的优惠券不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
			}
		} catch (Exception e) {
			LOG.error("订单正在处理中，请稍后再试：", e);
			return JSON.toJSONString(JsonResultFactory.error("订单正在处理中，请稍后再试！"));
		} finally {
			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}

		return JSON.toJSONString(JsonResultFactory.success("重支付校验用券状态成功"));
	}
	
	/**
	 * 重支付校验电子券是否已经被使用
	 * @param salesGoodsListJson
	 * @return
	 */
	public static String validateUseTicketStatusByRepeatPay(String salesGoodsListJson) throws SQLException {
		
		if(!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.success("网络异常，不校验"));
		}
		
		Connection mysqlConn = null;
		Connection conn = null;
			if (StringUtils.isNullOrEmpty(salesGoodsListJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
			if(salesGoodsList.size() <= 0) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
		// The sale id comes from the first line. The member is read from the sale in H2, then in
		// MySQL using a creation date derived from the id, then in MySQL by id alone.
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			conn = DataBaseHelper.getLocalH2DBConn();
			
			String salesId = salesGoodsList.stream().map(GoodsSalesDetail::getSalesId).distinct().findFirst().orElse(null);
			String memberId = null;
			if(!StringUtils.isNullOrEmpty(salesId)) {
				GoodsSales goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSales.queryById", new Object[] { salesId });
				if(null == goodsSales) {
					String creatDate = CommonUtils.getSubstringDate(salesId);
					if(!StringUtils.isNullOrEmpty(creatDate)) {
						goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "goodsSales.queryByIdAndCreatDate", new Object[] { salesId, creatDate, creatDate });
					}
					if(goodsSales == null) {
						goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "goodsSales.queryById", new Object[] { salesId });
					}
				}
				if(null != goodsSales) {
					memberId = goodsSales.getMemberId();
				}
			}
			
			// A used ticket passes only if it was used by this same sale, with ExField9 equal to
			// the sale id; the other statuses are refused.
			for (GoodsSalesDetail detail : salesGoodsList) {
				if (StringUtils.isNullOrEmpty(detail.getTicketId())) {
					continue;
				}
				String ticketMessage = null;
				// 查询优惠券信息
				GoodsTicket ticketInfo = queryTicketInfoById(mysqlConn, detail.getTicketId());
				if (null == ticketInfo) {
					ticketMessage = "优惠券信息不存在，不能使用券";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
				
				if (!StringUtils.isNullOrEmpty(memberId) && !memberId.equals(ticketInfo.getMemberId())) {
					ticketMessage = "优惠券(" + ticketInfo.getNo() +")，用户没有此优惠券或者优惠券已赠送给好友";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
				// 优惠券状态（00:初始；02：已使用；03：已失效；04：赠送中）
				if ("00".equals(ticketInfo.getStatus())) {
					ticketMessage = "优惠券(" + detail.getGoodsName() + ")状态为初始状态，不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				} else if ("02".equals(ticketInfo.getStatus())) {
					if(StringUtils.isNullOrEmpty(ticketInfo.getExField9()) || StringUtils.isNullOrEmpty(salesId)) {
						ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用";
						return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
					} else {
						if(!salesId.equals(ticketInfo.getExField9())) {
							ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用,用券单号(" + ticketInfo.getExField9() + ")";
							return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
						}
					}
				}else if("03".equals(ticketInfo.getStatus())){
					ticketMessage = "优惠券(" + detail.getGoodsName() + ")已失效，不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}else if("04".equals(ticketInfo.getStatus())) {
					ticketMessage = "优惠券(" + ticketInfo.getNo() + ")，赠送中的优惠券不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
			}
		} catch (Exception e) {
			LOG.error("订单正在处理中，请稍后再试：", e);
			return JSON.toJSONString(JsonResultFactory.error("订单正在处理中，请稍后再试！"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}

		return JSON.toJSONString(JsonResultFactory.success("重支付校验用券状态成功"));
	}

	
	/**
	 * Pushes edited ticket money into the promotion relations. A class with moneyChange "0" whose
	 * money differs from oriMoney updates every matching relation's class and deal price. A
	 * relation with no classes instead receives the whole ticket list and stops all processing.
	 */
	public static String changeTickListMoney(String ticketListJStr, String goodsPromotionRelationJson) {
		// 优惠券集合
		List<GoodsTicketClassify> ticketList = JSON.parseArray(ticketListJStr, GoodsTicketClassify.class);
		if(null == ticketList || ticketList.isEmpty()) {
			return JSON.toJSONString(JsonResultFactory.success("券信息为空"));
		}
		List<GoodsPromotionRelationPojo> gpRelations = JSON.parseArray(goodsPromotionRelationJson, GoodsPromotionRelationPojo.class);
		if(null == gpRelations || gpRelations.isEmpty()) {
			return JSON.toJSONString(JsonResultFactory.success("券促销关联信息为空"));
		}
		//赋值优惠券优惠后金额
		for(GoodsTicketClassify classItem : ticketList) {
			if(!"0".equals(classItem.getMoneyChange())) {//该券不让修改
				continue;
			}
			boolean changeFlag = false;
			if(!classItem.getMoney().equals(classItem.getOriMoney())) {//修改了金额
				// 设置营销关联信息
				if(null != gpRelations && !gpRelations.isEmpty()) {
					//赋值商品促销关联信息
					Iterator<GoodsPromotionRelationPojo> iterator = gpRelations.iterator();
					while(iterator.hasNext()) {
						GoodsPromotionRelationPojo relation = iterator.next();
						if(null == relation.getGoodsTicketClassiList() || relation.getGoodsTicketClassiList().isEmpty()) {//优惠券为空
							relation.setGoodsTicketClassiList(ticketList);
							changeFlag = true;
							break;
						} else {//修改优惠券信息
							for(GoodsTicketClassify relaClassItem : relation.getGoodsTicketClassiList()) {
								if(relaClassItem.getId().equals(classItem.getId())) {
									relaClassItem.setMoney(classItem.getMoney());
									relation.setDealPrice(Long.valueOf(classItem.getMoney()));
								}
							}
						}
						if(changeFlag) {
							break;
						}
					}
				}
			} 
			if(changeFlag) {
				break;
			}
		}
		Map<String, Object> map = new HashMap<>();
		map.put("goodsPromotionRelation", gpRelations);
		return JSON.toJSONString(JsonResultFactory.success("优惠券修改金额信息成功", map));
	}
	
	/**
	 * 发券短信
	 * @param sendSalesId
	 * @param memberId
	 * @param busiType 业务类型（regist：注册发券）
	 * @return
	 */
	public static String sendTicketSms(String sendSalesId, String memberId, String busiType) {
		// Sends a ticket-issued notice. Registration sends look up tickets by send id and status
		// "01"; other sends use the member and the sale with statuses "01" and "04".
		Connection myqldbConn = null;
		try {
			if(StringUtils.isNullOrEmpty(sendSalesId) || StringUtils.isNullOrEmpty(memberId)) {
				LOG.error("发券短信:发券单号或会员号不能为空");
				return JSON.toJSONString(JsonResultFactory.error("发券单号或会员号不能为空！"));
			}
			if(!Global.networkCheck()) {
				LOG.error("发券短信:当前网络状态异常，请检查网络！" + sendSalesId);
	      		return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
	      	}
			myqldbConn = DataBaseHelper.getMysqlConn();
			if(myqldbConn == null) {
				LOG.error("发券短信:获取远程数据连接失败！" + sendSalesId);
				return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
			}
			List<GoodsTicket> goodsTickets = null;
			if ("regist".equals(busiType)) {
				goodsTickets = DataBaseHelper.queryAll(myqldbConn, GoodsTicket.class, "MemberSendTickets.regist.query", new Object[] {sendSalesId, "01"});
			} else {
				goodsTickets = DataBaseHelper.queryAll(myqldbConn, GoodsTicket.class, "MemberSendTickets.query", new Object[] {memberId, sendSalesId, "01", "04"});
			}
			// ticket订单通知
			if (goodsTickets != null && !goodsTickets.isEmpty()) {
				CommonUtils.posNotice4Ticket("member.voucher.notification", "send", goodsTickets);
			}
			myqldbConn.commit();
		} catch (Exception e) {
			try {
				myqldbConn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			LOG.error("发券短信失败", e);
			return JSON.toJSONString(JsonResultFactory.error("发券短信失败"));
		} finally {
			try {
				DbUtils.close(myqldbConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.success("发券短信成功"));
	}






    /**
     * 功能描述: 用券短信
     *
     * @param ticketIds
     * @param memberId
     * @param busiType
     * @return
     */
    public static String useTicketSms(String ticketIds, String memberId, String busiType) {
        // Sends a ticket-used notice for the given ids with status "02". Each id is quoted with
        // quotes and backslashes doubled: a,b becomes ('a','b').
        Connection myqldbConn = null;
        try {
            if (StringUtils.isNullOrEmpty(ticketIds)) {
                LOG.error("用券短信:券号不能为空");
                return JSON.toJSONString(JsonResultFactory.error("券号不能为空！"));
            }
            if (!Global.networkCheck()) {
                LOG.error("用券短信:当前网络状态异常，请检查网络！" + ticketIds);
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
            }
            myqldbConn = DataBaseHelper.getMysqlConn();
            //连接远程服务器失败
            if (myqldbConn == null) {
                LOG.error("用券短信:获取远程数据连接失败！" + ticketIds);
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            String ticketIdsCond = "";
            String[] ticketIdsArray = ticketIds.split(",");
            if (ticketIdsArray == null) {
                LOG.error("用券短信:券号不能为空");
                return JSON.toJSONString(JsonResultFactory.error("券号不能为空！"));
            }
            for (int i = 0; i < ticketIdsArray.length; i++) {
                if (!StringUtils.isNullOrEmpty(ticketIdsArray[i])) {
                    // 转义券号中的引号和反斜杠，防止拼接SQL被注入
                    ticketIdsCond += "'" + ticketIdsArray[i].replace("\\", "\\\\").replace("'", "''") + "',";
                }
            }
            ticketIdsCond = "(" + ticketIdsCond.substring(0, ticketIdsCond.length() - 1) + ")";
            String sql = DataBaseHelper.getSql("MemberUseTickets.query");
            sql = sql.replace("{0}", ticketIdsCond);
            List<GoodsTicket> goodsTickets = DataBaseHelper.queryAll(myqldbConn, GoodsTicket.class, sql, new Object[]{memberId, "02"});
            if (goodsTickets != null && !goodsTickets.isEmpty()) {
                CommonUtils.posNotice4Ticket("member.use.notification", "use", goodsTickets);
            }
            myqldbConn.commit();
            return JSON.toJSONString(JsonResultFactory.success("用券短信成功"));
        } catch (Exception e) {
            try {
                myqldbConn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            LOG.error("用券短信失败", e);
            return JSON.toJSONString(JsonResultFactory.error("用券短信失败"));
        } finally {
            try {
                DbUtils.close(myqldbConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 功能描述: 券短信，按通知类型发券短信或用券短信
     *
     * @param memberId
     * @param busiType
     * @param noticeType
     * @param dataParams
     * @return
     */
    public static String memberTicket(String memberId, String busiType, String noticeType, String dataParams) {
        // Routes to the sending or using notice; any other type is an error.
        if ("send".equals(noticeType)) {
            return GoodsTicketService.sendTicketSms(dataParams, memberId, busiType);
        } else if ("use".equals(noticeType)) {
            return GoodsTicketService.useTicketSms(dataParams, memberId, busiType);
        }
        LOG.error("券短信入参错误");
        return JSON.toJSONString(JsonResultFactory.error("券短信入参错误！"));

    }

    /**
     * 更新优惠券记录表
     *
     * @param ticket 券记录对象
     * @param conn   连接
     * @throws SQLException SQL异常
     */
    public static void updateTicket(GoodsTicket ticket, Connection conn) throws SQLException {
        // Binds status, used time, member, money, ExField9 and id, in the order the named update
        // expects.
        DataBaseHelper.update(conn, "GoodsTicket.updateTicket",
                ticket.getStatus(),
                ticket.getUsedTime(),
                ticket.getMemberId(),
                ticket.getMoney(),
                ticket.getExField9(),
                ticket.getId());
    }

    /**
     * 功能描述: 根据ticketId去券定义中查询对应的券信息
     *
     * @param ticketId
     * @return
     */
    public static GoodsTicketClassify getTicketClassById(String ticketId) {
        // Finds the class that owns a ticket, on its own connection; any failure returns null.
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            GoodsTicketClassify ticketClass = DataBaseHelper.queryOne(mysqlConn, GoodsTicketClassify.class, "query.goodsTicketClassifyByTicketId", new Object[]{ticketId});
            return ticketClass;
        } catch (Exception e) {
            LOG.error("查询券定义失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    /**
     * 功能描述: 根据指定券id查询券信息，不使用缓存
     *
     * @param ticketIds
     * @return
     */
    public static List<GoodsTicket> findGoodsTicketByIds(String ticketIds) {
        // The ids are pasted into the SQL text as given, so the caller must supply the list in the
        // form the named query expects.
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            String sql = DataBaseHelper.getSql("findGoodsTicketById.query");
            sql = sql.replace("{0}", ticketIds);
            List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, sql);
            return goodsTicketList;
        } catch (Exception e) {
            LOG.error("查询优惠券失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }


    /**
     * Sent tickets of a member for a sale with status "01" or "04", on its own connection.
     */
    public static List<GoodsTicket> queryMemberSendTickets(String memberId, String sendSalesId) {
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "MemberSendTickets.query", new Object[]{memberId, sendSalesId, "01", "04"});
            return goodsSendTicketList;
        } catch (Exception e) {
            LOG.error("查询优惠券失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    /**
     * 功能描述: 查询促销券的券种关联关系表,带缓存
     *
     * @param promotionId
     * @return
     */
    public static List<GoodsTicketRel> queryPromTicketRelWithCache(Connection mySqlconn, String promotionId, String ticketType) {
        // Returns the cached list when it is younger than two minutes, otherwise it queries and
        // caches again. An empty result is cached but treated as missing on the next call.
        // Failures return an empty immutable list.
        try {
            String cacheKey = promotionId + "##" + ticketType;
            List<GoodsTicketRel> ticketRelList = promTicketRelMap.get(cacheKey);
            if (CollectionUtils.isNotEmpty(ticketRelList)) {
                Long cachedTime = ticketRelList.get(0).getObjectCreateTime();
                if ((System.currentTimeMillis() - cachedTime) <= CACHE_TIME_OUT) {
                    return ticketRelList;
                } else {
                    promTicketRelMap.remove(cacheKey);
                }
            }
            ticketRelList = DataBaseHelper.queryAll(mySqlconn, GoodsTicketRel.class, "GoodsTicketRela.query", promotionId, ticketType);
            promTicketRelMap.put(cacheKey, ticketRelList);
            return ticketRelList;
        } catch (SQLException e) {
            LOG.error("查询促销券关系失败：", e);
        } catch (Exception e) {
            LOG.error("查询促销券关系失败：", e);
        }
        return Collections.emptyList();
    }

    /**
     * 功能描述: 查询促销券的券种关联关系表,带缓存
     *
     * @param promotionId
     * @param ticketClassId
     * @param ticketType
     * @return
     */
    public static List<GoodsTicketRel> queryPromTicketRelWithCache(Connection mySqlconn, String promotionId, String ticketClassId, String ticketType) {
        // Relation P1 with classes C1 and C2, filtered for C2, leaves only the C2 rows.
        return queryPromTicketRelWithCache(mySqlconn, promotionId, ticketType).stream().filter(rela -> rela.getTicketClassId().equals(ticketClassId)).collect(Collectors.toList());
    }

    /**
     * 查询券名称信息
     *
     * @param mySqlconn
     * @param idList
     * @return
     */
    public static Map<String, GoodsTicketClassify> queryTicketClassMapWithCache(Connection mySqlconn, List<String> idList) {
        // Turns the class list into an id-to-class map.
        return queryTicketClassListWithCache(mySqlconn, idList).stream().collect(Collectors.toMap(GoodsTicketClassify::getId, v -> v));
    }

    /**
     * 优先缓存获取，通过id获取券定义信息
     *
     * @param mySqlconn
     * @param ticketClassId
     * @return
     */
    public static GoodsTicketClassify queryTicketClassInfoByIdCache(Connection mySqlconn, String ticketClassId) {
        // Single-id lookup through the batch cache; an unknown id gives null.
        return queryTicketClassListWithCache(mySqlconn, Arrays.asList(ticketClassId)).stream().findFirst().orElse(null);
    }

    /**
     * 查询券定义对象列表,优先缓存获取
     *
     * @param mySqlconn
     * @param idList
     * @return
     */
    private static List<GoodsTicketClassify> queryTicketClassListWithCache(Connection mySqlconn, List<String> idList) {
        // Cached classes come first, then the ones fetched from the database, not the order of
        // idList. Fetched classes are returned as is while clones go into the cache.
        if (CollectionUtils.isEmpty(idList)) {
            return Collections.emptyList();
        }
        List<GoodsTicketClassify> goodsTicketClassifyList = new ArrayList<>();
        List<String> notInCacheIds = new ArrayList<>();
        // 优先获取缓存中的券定义信息
        for (String id : idList) {
            GoodsTicketClassify classify = getTicketClassFromCache(id);
            if (classify == null) {
                notInCacheIds.add(id);
            } else {
                goodsTicketClassifyList.add(classify);
            }
        }
        // 将缓存中未查到的券定义信息列表重新查询出来，并更新缓存
        if (CollectionUtils.isNotEmpty(notInCacheIds)) {
            String ticketClassIds = CommonUtils.listToStrSplitByDot(notInCacheIds);
            List<GoodsTicketClassify> classifyList = GoodsTicketService.batchQueryTicketClassInfoById(mySqlconn, ticketClassIds);
            if (CollectionUtils.isNotEmpty(classifyList)) {
                for (GoodsTicketClassify classify : classifyList) {
                    tickClassMap.put(classify.getId(), (GoodsTicketClassify) PosUtils.deepClone(classify));
                }
                goodsTicketClassifyList.addAll(classifyList);
            }
        }
        return goodsTicketClassifyList;
    }

    /**
     * 从缓存中获取一个券定义信息
     *
     * @param ticketClassId
     * @return
     */
    private static GoodsTicketClassify getTicketClassFromCache(String ticketClassId) {
        // An entry older than two minutes is dropped and reported as missing; a live entry is
        // returned as a deep clone.
        GoodsTicketClassify classify = tickClassMap.get(ticketClassId);
        if (classify == null) {
            return null;
        }
        //超过2分钟删除券定义信息缓存
        if ((System.currentTimeMillis() - classify.getObjectCreateTime()) > CACHE_TIME_OUT) {
            tickClassMap.remove(ticketClassId);
            return null;
        }
        return (GoodsTicketClassify) PosUtils.deepClone(classify);
    }

    /**
     * 从缓存中获取一个券包信息
     *
     * @param packId
     * @return
     */
    private static GoodsTicketPackage getTicketPackageFromCache(String packId) {
        GoodsTicketPackage pack = tickPackageMap.get(packId);
        if (pack == null) {
            return null;
        }
        //超过2分钟删除券包信息缓存
        if ((System.currentTimeMillis() - pack.getObjectCreateTime()) > CACHE_TIME_OUT) {
            tickPackageMap.remove(packId);
            return null;
        }
        return pack;
    }

    /**
     * 优先缓存获取，通过id获取券包信息
     *
     * @param mySqlConn
     * @param packId
     * @return
     */
    public static GoodsTicketPackage queryTicketPackageInfoByIdCache(Connection mySqlConn, String packId) {
        // A database result, even null, is stored as is; a null entry reads back as a miss next
        // time.
        try {
            GoodsTicketPackage goodsTicketPackage = getTicketPackageFromCache(packId);
            if (goodsTicketPackage != null) {
                return goodsTicketPackage;
            }
            goodsTicketPackage = DataBaseHelper.queryOne(mySqlConn, GoodsTicketPackage.class, "GoodsTicketPackageById.query", new Object[]{packId});
            tickPackageMap.put(packId, goodsTicketPackage);
            return goodsTicketPackage;
        } catch (SQLException e) {
            LOG.error("查询券包信息失败：", e);
        } catch (Exception e) {
            LOG.error("查询券包信息失败：", e);
        }
        return null;
    }

    /**
     * 从缓存中，查询券包详情
     *
     * @param packId
     * @return
     */
    private static List<GoodsTicketRel> queryPackageTicketRDetailFromCache(String packId) {
        // Empty or expired lists are reported as empty, which sends the caller to the database.
        List<GoodsTicketRel> goodsTicketRels = packTicketRelMap.get(packId);
        if (CollectionUtils.isEmpty(goodsTicketRels)) {
            return Collections.emptyList();
        }
        //超过2分钟删除券包关联券信息缓存
        if ((System.currentTimeMillis() - goodsTicketRels.get(0).getObjectCreateTime()) > CACHE_TIME_OUT) {
            packTicketRelMap.remove(packId);
            return Collections.emptyList();
        }
        return goodsTicketRels;
    }


    /**
     * 功能描述: 优先缓存，查询券包中的对应的券信息
     *
     * @param packageId
     * @return
     */
    public static List<GoodsTicketRel> queryPackageTicketRDetailCache(Connection mySqlconn, String packageId) {
        // A blank package id returns empty without querying; any failure is logged and also
        // returns empty.
        try {
            if (StringUtils.isNullOrEmpty(packageId)) {
                return Collections.emptyList();
            }
            List<GoodsTicketRel> ticketRelList = queryPackageTicketRDetailFromCache(packageId);
            if (CollectionUtils.isEmpty(ticketRelList)) {
                ticketRelList = DataBaseHelper.queryAll(mySqlconn, GoodsTicketRel.class, "GoodsPackageTicketdetail.query", new Object[]{packageId});
                packTicketRelMap.put(packageId, ticketRelList);
            }
            return ticketRelList;
        } catch (SQLException e) {
            LOG.error("连接远程服务器失败,赠券失败！", e);
        } catch (Exception e1) {
            LOG.error("查询券码促销关联信息失败！", e1);
        }
        return Collections.emptyList();
    }

    /**
     * 功能描述:根据券id批量查询券码信息，按券id映射
     *
     * @param ticketIds
     * @return
     */
    public static Map<String, GoodsTicket> batchQueryTicketClassById(Connection mySqlConn, String ticketIds) {
        // The ids are pasted into the SQL text in place of "{0}", so they must already be in the
        // list form the query expects. The result maps ticket id to ticket.
        if (null == ticketIds) {
            return null;
        }
        try {
            String sql = DataBaseHelper.getSql("queryGoodsTicketByIds.queryClass");
            sql = sql.replace("{0}", ticketIds);
            List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, sql);
            if (goodsTicketList == null) {
                return null;
            } else {
                return goodsTicketList.stream().collect(Collectors.toMap(GoodsTicket::getId, e1 -> e1));
            }
        } catch (SQLException e) {
            LOG.error("查询券码信息失败：", e);
            return null;
        }
    }
}
