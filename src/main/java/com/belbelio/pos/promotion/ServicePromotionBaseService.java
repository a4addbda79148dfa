/*
 * Looks up promotions, special in-prices and rule expressions for point-of-sale service items,
 * reading a local H2 database and a MySQL database through DataBaseHelper. Rule text is cached in
 * Global: loaders check the cache first, fall back to getExprContent and, in GetFunction and
 * ExprExecute, store what they load. getServicePromotionPrice is the main pricing path; it walks
 * the candidate promotions, filters them by member flags, usage limits and gift balances, and
 * writes the lowest price onto the passed service item, using the detail, gift and join-count
 * queries below on one shared MySQL connection. Methods that take a Connection leave opening,
 * committing and closing to the caller; the others that need a database open and close their own,
 * directly or through getExprContent.
 */
package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.rule.ExprSupport;
import com.belbelio.pos.goods.GoodsInvStock;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import com.belbelio.pos.service.MsCardTypeDef;

import groovy.lang.Binding;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 促销主表Service 促销明细表Service 2中查询service写在一起
 * 
 */

public class ServicePromotionBaseService {
	private static Logger LOG = LogManager.getLogger(ServicePromotionBaseService.class);

	/**
	 * Returns the promotions read from local H2 according to the shop's type: a shop of type "6"
	 * queries with a begin bound one year after now plus the current time, and any other shop,
	 * including a missing one, passes the current time for both parameters. The connection is
	 * closed on both the success path and the SQLException path.
	 */
	public static List<GoodsPromotionBase> findList(String shopId) throws SQLException {
		Connection conn = null;
		List<GoodsPromotionBase> GoodsPromotionBaseList = null;
		try {
			// 访问本地H2数据库
			conn = DataBaseHelper.getLocalH2DBConn();
			Shop shop = DataBaseHelper.queryOne(conn, Shop.class, "shop.query", new Object[] { shopId });
			if (null != shop && "6".equals(shop.getShopType())) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.YEAR, 1);
				java.sql.Date date = new java.sql.Date(c.getTimeInMillis());
				String beginDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
				GoodsPromotionBaseList = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class,
						"ServicePromotionBaseTest.query", new Object[] { beginDate, Global.getCurDateTime() });
			} else {
				GoodsPromotionBaseList = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class,
						"ServicePromotionBaselist.query", new Object[] { Global.getCurDateTime(), Global.getCurDateTime() });
			}
		} catch (SQLException e) {
			DbUtils.close(conn);
			throw e;
		}
		DbUtils.close(conn);
		return GoodsPromotionBaseList;
	}

	/**
	 * 获取特进价，没有则返回空
	 * 
	 * @param goodsId
	 * @param salesNum
	 * @param memberId
	 * @param shopId
	 * @return
	 * @throws SQLException
	 */
	public static Long getSpecailInPriceSalse(String goodsId, int salesNum, String memberId, String shopId) throws SQLException {
		// The result stays null unless a row matches the shop, stock exceeds salesNum and the
		// price for the buyer type is set; any exception is logged, both connections are rolled
		// back and null is returned instead of thrown.
		Long specailPrice = null;
		Connection mySqlconn = null;
		Connection connH2DB = null;
		try {
			// 访问本地H2数据库
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			// 查询特进价的明细表
			List<GoodsSpecialInprice> goodsSpecialsPricelist = DataBaseHelper.queryAll(connH2DB, GoodsSpecialInprice.class,
					"GoodsSpecialSalesPrice.query", new Object[] { goodsId, Global.getCurDateTime(), Global.getCurDateTime() });
			boolean flag = false;
			GoodsSpecialInprice matchedItem = null;
			if (null != goodsSpecialsPricelist && !goodsSpecialsPricelist.isEmpty()) {
				// Takes the first row that either has no depart ids, and so applies to every shop,
				// or whose depart ids contain shopId according to PromotionUtils.isContains; later
				// rows are not looked at.
				for (GoodsSpecialInprice item : goodsSpecialsPricelist) {
					if (StringUtils.isNullOrEmpty(item.getDepartIds())) {
						flag = true;
						matchedItem = item;
						break;
					} else {
						if (null == item.getDepartIds()) {
							continue;
						} else {
							if (PromotionUtils.isContains(item.getDepartIds(), shopId)) {
								flag = true;
								matchedItem = item;
								break;
							}
						}
					}
				}
				if (flag) {
					// The MySQL connection is opened only after a match, so when no row applies it
					// stays null and is neither committed nor rolled back.
					mySqlconn = DataBaseHelper.getMysqlConn();
					// 判断库存
					GoodsInvStock goodsInvStock = DataBaseHelper.queryOne(mySqlconn, GoodsInvStock.class,
							"GoodsSpecialPriceInvStock.query", new Object[] { goodsId, shopId });

					if (null != goodsInvStock) {
						// Strictly greater: with 5 in stock a sale of 5 gets no special price,
						// while a sale of 4 does.
						if (goodsInvStock.getNumber() > salesNum) {
							// The price comes from the first row that matched the shop.
							// A member gets the member price, a non-member the sales price.
							// A null price for that case leaves the result null.
							if (StringUtils.isNullOrEmpty(memberId) && null != matchedItem.getSalesPrice()) {
								specailPrice = matchedItem.getSalesPrice();
							} else if (!StringUtils.isNullOrEmpty(memberId) && null != matchedItem.getMemberPrice()) {
								specailPrice = matchedItem.getMemberPrice();
							}
						}
					}
				}
			}
			// Commits run before the finally block closes the connections.
			connH2DB.commit();
			if (mySqlconn != null) {
				mySqlconn.commit();
			}
		} catch (SQLException e) {

			try {
				if (null != mySqlconn) {
					mySqlconn.rollback();
				}
				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("获取特进价失败！rollback", e2);
			}
			LOG.error("连接远程服务器失败,获取特进价失败！", e);
			return null;
		} catch (Exception e1) {
			try {
				if (null != mySqlconn) {
					mySqlconn.rollback();
				}
				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("获取特进价失败！rollback", e2);
			}
			LOG.error("获取特进价失败！", e1);
			return null;
		} finally {
			// Closing runs on every path, including the early returns from the catch blocks; close
			// errors are only logged.
			try {
				DbUtils.close(mySqlconn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(connH2DB);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return specailPrice;
	}

	/**
	 * Pairs ids and prices by position, so tempIds[i] maps to promotionPrice[i]. For ids A,B,C and
	 * prices 100,200 the result is {A=100, B=200} and C gets no entry. Extra prices are ignored, a
	 * repeated id keeps its last price, and an empty price array gives an empty map.
	 */
	private static Map<String, String> getGoodsPromotionPrice(String[] tempIds, String[] promotionPrice) {
		if (promotionPrice.length <= 0) {
			return new HashMap<String, String>();
		}
		Map<String, String> goodsPromotionPrices = new HashMap<String, String>();
		for (int i = 0; i < tempIds.length; i++) {
			for (int j = 0; j < promotionPrice.length; j++) {
				if (i == j) {
					goodsPromotionPrices.put(tempIds[i], promotionPrice[j]);
				}
			}
		}
		return goodsPromotionPrices;
	}

	public static void main(String[] args) throws SQLException {
	}

	/**
	 * 从local获取表达式信息
	 * 
	 * @param ruleId
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> GetFunction(String ruleId) throws Exception {
		// Returns a map whose keys are the $F-prefixed names found in the rule text, each cut from
		// $F up to the next '.', all with the value "function"; returns null when there is no rule
		// text or it is empty. Text loaded from H2 is cached in Global before parsing.
		String ruleContext = Global.getExpRule(ruleId);
		if (null == ruleContext) {
			ruleContext = getExprContent(ruleId);
			if (null != ruleContext) {
				// 将rule加载到内存中
				Global.putExpRule(ruleId, ruleContext);
			}
		}
		if (null != ruleContext && !ruleContext.isEmpty()) {
			Map<String, String> map = new HashMap<String, String>();
			String tempRuleContext = ruleContext;
			// s starts at 1 only to enter the loop. Each pass drops the text up to and including
			// the dot, so "$Fa.x+$Fb.y" yields $Fa, then $Fb from "x+$Fb.y", and the third search
			// on "y" returns -1 and ends the loop.
			int s = 1;
			while (s >= 0) {

				s = tempRuleContext.indexOf("$F");
				int d = tempRuleContext.indexOf('.', s);
				if (s >= 0) {

					map.put(tempRuleContext.substring(s, d), "function");
					tempRuleContext = tempRuleContext.substring(d + 1);

				}

			}

			return map;
		}
		return null;
	}

	/**
	 * 初始化参数，执行表达式
	 * 
	 * @param ruleId
	 * @param InParamMap
	 * @return
	 * @throws Exception
	 */
	public static boolean ExprExecute(String ruleId, Map<String, Object> InParamMap) throws Exception {
		// 生成binding
		Binding bind = ExprSupport.ExprParaInit(InParamMap);

		// 查询缓存中是否存在此规则表达式
		String ruleContext = Global.getExpRule(ruleId);
		// The binding is built before the cache lookup, so it is created even when no rule is
		// found and false is returned. A cached rule runs directly; otherwise it is loaded from
		// H2, cached and then run. The script result is cast to boolean, so it must be a non-null
		// Boolean.
		if (null != ruleContext) {
			return (boolean) ExprSupport.ExprExecute(ruleContext, bind);
		} else {
			// 从本地数据库中加载规则表达式
			ruleContext = getExprContent(ruleId);
			if (null != ruleContext) {
				// 将rule加载到内存中
				Global.putExpRule(ruleId, ruleContext);
				return (boolean) ExprSupport.ExprExecute(ruleContext, bind);
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the cached rule text, or reloads it from H2 when the cache holds null or an empty
	 * string; unlike GetFunction and ExprExecute, the loaded text is not put into the cache.
	 */
	public static String getExprContext(String ruleId) throws Exception {
		String ruleContext = Global.getExpRule(ruleId);
		if (null == ruleContext || ruleContext.isEmpty()) {
			ruleContext = getExprContent(ruleId);
		}
		return ruleContext;
	}

	/**
	 * 获取促销主表信息
	 * 
	 * @param promotionId
	 * @return
	 * @throws SQLException
	 */
	public static GoodsPromotionBase getPromotionBase(Connection conn, String promotionId) throws SQLException {

		GoodsPromotionBase base = null;
		try {
			// Runs on the caller's connection, which is neither committed nor closed here; the
			// catch only rethrows, so SQLException reaches the caller unchanged.
			base = DataBaseHelper.queryOne(conn, GoodsPromotionBase.class, "GoodsPromotionBase.query",
					new Object[] { promotionId });
		} catch (SQLException e) {
			throw e;
		}

		return base;
	}

	/**
	 * 获取促销明细
	 * 
	 * @param promotionId
	 * @return
	 * @throws SQLException
	 */
	public static List<GoodsPromotionDetail> getPromotionDetail(Connection conn, String promotionId) throws SQLException {
		try {
			// Same connection handling as getPromotionBase: caller-owned connection, SQLException
			// passed through as is.
			List<GoodsPromotionDetail> GoodsPromotionDetaillist = DataBaseHelper.queryAll(conn, GoodsPromotionDetail.class,
					"GoodsPromotionDetail.query", new Object[] { promotionId });
			return GoodsPromotionDetaillist;
		} catch (SQLException e) {
			throw e;
		}

	}

	/**
	 * 从本地数据库读取规则表达式内容
	 * 
	 * @param ruleId
	 * @return
	 * @throws Exception
	 */
	public static String getExprContent(String ruleId) throws Exception {
		Connection conn = null;
		String exprContent = null;
		try {
			// A ruleId containing a comma is rejected. That exception, like any failure here,
			// including a null ruleId, is logged and rethrown wrapped in RuntimeException, so
			// callers get an unchecked exception.
			if (ruleId.contains(",")) {
				throw new Exception("ruleId 不正确：" + ruleId);
			} else {
				// 访问本地H2数据库
				conn = DataBaseHelper.getLocalH2DBConn();
				Object column = DataBaseHelper.queryOneColumn(conn, "GetExprContent.query", new Object[] { ruleId });
				exprContent = GoodsPromotionBaseService.clobToString(column);
			}
		} catch (Exception e) {
			LOG.error("查询规则失败", e);
			throw new RuntimeException(e);
		} finally {
			// Runs even when the comma check threw before any connection was opened, so conn may
			// still be null here.
			DataBaseHelper.closeWithoutException(conn);
		}
		return exprContent;
	}

	/**
	 * 获取服务 卡项特进价，如果提升分类、商品、客户 权限内（增加批准人及批准时间），按特进价销售，没有则返回空
	 * 
	 * @param serviceItem
	 * @param memberId
	 * @param superMemberId
	 * @param shopId
	 * @return
	 * @throws SQLException
	 */
	public static Long getServicePromotionPrice(MsCardTypeDef serviceItem,

			String memberId,
			String superMemberId, 
			String shopId) throws SQLException {
		// Returns the price computed for the last promotion that lists this item, or null when
		// none does, while the lowest price, its promotion id, the discount and the limit numbers
		// are written onto serviceItem. On SQLException the connection is closed and the exception
		// rethrown.
		Long discountPrice = null;
		Connection conn = null;
		String goodsId = serviceItem.getId();
		String promotionType = "";
		String promotionFunction = ""; // 代表明细中折扣类型
		// 根据商品id和卡id查询卡事项明细
		List<GoodsPromotionBase> goodsPromotionBaseList = null;
		try {
			// 代表是特价促销类型
			promotionType = "10";
			// 代表是定价函数
			promotionFunction = "3";
			// 访问MySQL数据库
			conn = DataBaseHelper.getMysqlConn();
			// The shop is cached in the Global context under currentShop; it is reread from MySQL
			// when absent or when its id differs from shopId, then stored back.
			Shop shop = (Shop) Global.getContext("currentShop");
			if (null == shop) {
				shop = DataBaseHelper.queryOne(conn, Shop.class, "shop.query", new Object[] { shopId });
				Global.putContex("currentShop", shop);
			} else {
				if (!shopId.equals(shop.getId())) {
					shop = DataBaseHelper.queryOne(conn, Shop.class, "shop.query", new Object[] { shopId });
					Global.putContex("currentShop", shop);
				}
			}
			// Shop type "6" passes a begin bound one year ahead where other shops pass the current
			// time; both queries filter by shop, pricing function "3", goods id and promotion type
			// "10".
			if (null != shop && "6".equals(shop.getShopType())) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.YEAR, 1);
				java.sql.Date date = new java.sql.Date(c.getTimeInMillis());
				String beginDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
				goodsPromotionBaseList = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class,
						"GoodsPromotionBaselistTest.promotionPriceQuery", new Object[] { shopId, promotionFunction, goodsId, beginDate,
								Global.getCurDateTime(), promotionType });
			} else {
				goodsPromotionBaseList = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class, "GoodsPromotionBaselist.promotionPriceQuery",
						new Object[] { shopId, promotionFunction, goodsId, Global.getCurDateTime(), Global.getCurDateTime(), promotionType });
			}
			// 增加上次自动带出特进价
			serviceItem.setTransactionPrice(serviceItem.getPrice());
			// Starting from the list price means a promotion is taken only if its price is at or
			// below it, and clearing the id stops a promotion from a previous call from carrying
			// over.
			serviceItem.setAutoDisPromId(null);

			// 校验特进价
			if (null != goodsPromotionBaseList && !goodsPromotionBaseList.isEmpty()) {
				boolean oldPromotionMeetFlag = false;
				for (GoodsPromotionBase item : goodsPromotionBaseList) {

					// 获取最新promotionDetail，判断限制数量
					List<GoodsPromotionDetail> promotionDetailList = ServicePromotionBaseService.getPromotionDetail(conn, item.getId());
					if (null != promotionDetailList && !promotionDetailList.isEmpty()) {
						// Only the first detail row supplies the functions text checked below.
						GoodsPromotionDetail promotionDetail = promotionDetailList.get(0);

						// 不满足促销适用条件时跳过
						if ((StringUtils.isNullOrEmpty(memberId) && "1".equals(item.getCardSale()) && !"1".equals(item.getIsretailsale()))
								|| (!StringUtils.isNullOrEmpty(memberId) && !"1".equals(item.getCardSale()) && "1".equals(item.getIsretailsale()))
								|| (!"1".equals(item.getCardSale()) && !"1".equals(item.getIsretailsale()) && !"1".equals(item.getWholeSale()))
								|| (!"1".equals(item.getCardSale()) && !"1".equals(item.getIsretailsale()) && "1".equals(item.getWholeSale())
										&& StringUtils.isNullOrEmpty(superMemberId))
								|| (!"1".equals(item.getWholeSale()) && !StringUtils.isNullOrEmpty(superMemberId))) {
							// Skipped when: there is no member and cardSale is "1" without
							// isretailsale; there is a member and isretailsale is "1" without
							// cardSale; none of cardSale, isretailsale or wholeSale is "1"; only
							// wholeSale is "1" and superMemberId is empty; or superMemberId is set
							// and wholeSale is not "1". For example, no member, no superMemberId,
							// cardSale "0", isretailsale "1" and wholeSale "0" passes every test.
							continue;
						}

						int limitMemberNum = 0;

						/**
						 * 校验特价促销数量限制(商品特价促销：会员卡)
						 */

						List<GoodsPromotionDetail> promotionDetails = ServicePromotionBaseService.getPromotionDetail(conn, item.getId());
						if (promotionDetails != null && promotionDetails.size() > 0) {
							limitMemberNum = promotionDetails.get(0).getLimitNum();
						}
						long memberJoinMum =  ServicePromotionBaseService.queryMemberJoinPromotionNum(conn, memberId, item.getId());
						// A limit of 0, which is also what applies when there are no detail rows,
						// means no limit. With a limit of 2, a member who has already joined twice
						// is skipped.
						if (limitMemberNum > 0 && memberJoinMum >= limitMemberNum) {

							continue;
						}

						// Office limits are looked up by promotion, shop, type "1" and goods;
						// member limits are looked up by promotion and goods only.
						GoodsPromotionGift gift = new GoodsPromotionGift();
						gift.setPromotionId(item.getId());
						gift.setShopId(shop.getId());
						gift.setGoodsId(goodsId);
						gift.setType("1");
						GoodsPromotionGift officeGift = ServicePromotionBaseService.getGoodsPromotionGift(conn, gift);
						GoodsPromotionGift memberGift = ServicePromotionBaseService.getMemberGoodsPromotionGift(conn, gift);
						// A promotion with no office balance left is skipped before its price is
						// considered.
						if (officeGift != null && officeGift.getGiftMaxnumBalance() <= 0) {
							continue;
						}
						/**
						 * 已经提供按折扣促销比较
						 */
						if (!StringUtils.isNullOrEmpty(serviceItem.getAutoDisPromId())
								&& serviceItem.getAutoDisPromId().equals(item.getId())) {
							oldPromotionMeetFlag = true;
						}
						if (null != item.getGoodsId()) {
							// 促销商品包含当前商品id
							String[] goodIds = item.getGoodsId().split("\\,");
							String[] promotionPrice = item.getDiscountPrice().split("\\,");
							// 获取goodId改商品对应的促销价
							Map<String, String> proPrice = ServicePromotionBaseService.getGoodsPromotionPrice(goodIds, promotionPrice);
							// Only promotions that list this exact goodsId with a price at the
							// same position set a price.
							if (null != proPrice.get(goodsId)) {
								discountPrice = Long.valueOf(proPrice.get(goodsId));

								if (null != promotionDetail.getFunctions() && null != promotionDetail.getFunctions()
										&& promotionDetail.getFunctions().contains("D")) {
									// With "D" in functions the value is treated as a rate: list
									// price 20000 and value 8500 give 20000 * 8500 / 10000 =
									// 17000, and integer division drops any remainder.
									discountPrice = (serviceItem.getPrice() * discountPrice) / 10000;

								}
								// 获取数量最低价
								// 取最低的特价
								if (null != discountPrice) {
									
									// Uses <=, so a later promotion with an equal price replaces
									// the earlier one; memberLimitNum is reset to null when the
									// promotion has no member gift row.
									if(discountPrice<=serviceItem.getTransactionPrice()) {
										serviceItem.setTransactionPrice(discountPrice);
										serviceItem.setAutoDisPromId(item.getId());
										serviceItem.setDiscountPrice(serviceItem.getPrice() - discountPrice);
										serviceItem.setAutoDiscount(true);
										serviceItem.setPromotionShare("1");
										if (memberGift != null) {
											serviceItem.setMemberLimitNum(memberGift.getGiftMaxnum());
										} else {
											serviceItem.setMemberLimitNum(null);
										}
										if (officeGift != null) {
											serviceItem.setOfficeLimitNum(officeGift.getGiftMaxnum());
											serviceItem.setOfficeLimitBalanceNum(officeGift.getGiftMaxnumBalance());
										}
									}
								}
								LOG.error("tcls暂时保留 autoGetPromotionPrice " + "当前价格最低的特价促销ID:" + JSON.toJSONString(item.getId()) + " 价格为：" + discountPrice);
							}
						}
					}
				}
				// 未匹配到特价促销时恢复原价
				if (null == discountPrice) {
					// Runs only when some promotion rows came back; with none, only the reset
					// before the loop applies, and the discount, auto flag and share are left as
					// they were.
					serviceItem.setTransactionPrice(serviceItem.getPrice());
					serviceItem.setDiscountPrice(0l);
					serviceItem.setAutoDisPromId(null);
					serviceItem.setAutoDiscount(false);
					serviceItem.setPromotionShare(null);
				}
				
			}

		} catch (SQLException e) {
			DbUtils.close(conn);
			throw e;
		}
		DbUtils.close(conn);
		return discountPrice;
	}

	public static GoodsPromotionGift getGoodsPromotionGift(Connection conn, GoodsPromotionGift gpg) throws SQLException {
		// Reads the office limit row for the gift's promotion, shop, type and goods on the
		// caller's connection.
		return DataBaseHelper.queryOne(conn, GoodsPromotionGift.class, "goodsPromotionGiftOfficeLimit.query",
				new Object[] { gpg.getPromotionId(), gpg.getShopId(), gpg.getType(), gpg.getGoodsId() });
	}

	public static GoodsPromotionGift getMemberGoodsPromotionGift(Connection conn, GoodsPromotionGift gpg) throws SQLException {
		return DataBaseHelper.queryOne(conn, GoodsPromotionGift.class, "goodsPromotionGiftLimitMember.query",
				new Object[] { gpg.getPromotionId(), gpg.getGoodsId() });
	}

	public static void updateGoodsPromotionGift(Connection conn, GoodsPromotionGift gpg) throws SQLException {

		User currentUser = (User) Global.getContext("currentUser");
		// Writes the gift's remaining balance with the id of the currentUser held in the Global
		// context and the current time, keyed by the gift id. A missing current user fails with
		// NullPointerException, and nothing is committed here.
		DataBaseHelper.update(conn, "goodsPromotionGift.update", gpg.getGiftMaxnumBalance(), currentUser.getId(), Global.getCurDateTime(),
				gpg.getId());
	}

	
	public static long queryMemberJoinPromotionNum(Connection conn, String memberId, String promotionId) throws SQLException {
		// Counts how often the member has already joined the promotion; the result is cast to
		// long, so the query must return a non-null Long.
		return (long) DataBaseHelper.queryOneColumn(conn, "ServiceSaleSPromotion.queryByMemberAndPromitionId",
				new Object[] { memberId, promotionId });
	}
}
