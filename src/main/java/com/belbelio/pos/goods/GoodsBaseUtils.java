/*
 * Static helpers that the sale, refund and online-pay flows call while saving a sale. Reads go to
 * the local H2 database (goods, prices, sale lines) and the server MySQL database (member
 * balances, credit, tickets, account books). The write methods use connections handed in by the
 * caller and do not commit, except dealSendTicketsByOnlinePay, which opens and commits its own.
 * Amounts are long values that Global.getMoneyScale() divides into yuan for display. Split helpers
 * such as calGoodsSalesPayDetail and dealGoodsTicketRels build lists that later methods save or
 * sum.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.GrpChannelRelation;
import com.belbelio.pos.goods.entity.ReceivePaymentDef;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberLevel;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.msmember.MsShopLoyaltyRuleAstrict;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSalesItemPojo;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.sales.dto.AllocationDetailDto;
import com.belbelio.pos.sales.dto.BrandCouponAvailableDto;
import com.belbelio.pos.service.ServiceCardDef;
import com.belbelio.pos.supermember.MsSuperMemberGrade;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 商品资料及销售保存的公共处理：商品查询、特价、支付分摊、促销与券记录、积分、账簿赠送等。
 * Methods that read "currentUser" from the Global context throw NullPointerException when no user
 * is set.
 */
public class GoodsBaseUtils {

	private static final Logger LOG = LogManager.getLogger(GoodsBaseUtils.class);

	/**
	 * 上次缴款单检查的营业日期，"NOINIT"表示尚未检查过
	 */
	public static String LastDate = "NOINIT";

	/** 物流运费虚拟商品ID */
	private static final String LOGISTICS_GOODS = "logistics_goods";

	// ---------------------------------------------------------------- 商品资料查询

	/**
	 * 根据商品ID查询商品资料，使用独立的本地连接
	 * @param goodsId 商品ID
	 * @return 商品资料，不存在时为null
	 * @throws SQLException
	 */
	public static GoodsBase get(String goodsId) throws SQLException {
		Connection conn = null;
		try {
			// Each lookup opens and closes its own H2 connection, so it runs outside any
			// transaction the caller holds open.
			conn = DataBaseHelper.getLocalH2DBConn();
			return DataBaseHelper.queryOne(conn, GoodsBase.class, "GoodsBaseGetId.query", new Object[] { goodsId });
		} finally {
			// DbUtils.close ignores a null connection, so a failed getLocalH2DBConn still surfaces
			// its own exception.
			DbUtils.close(conn);
		}
	}

	/**
	 * 查询门店商品资料（不限商品状态），价格按门店变价表取值
	 * @param officeId 门店
	 * @param goodsId 商品ID
	 * @return 商品资料，不存在时为null
	 * @throws SQLException
	 */
	public static GoodsBase getWithAllStatus(String officeId, String goodsId) throws SQLException {
		Connection conn = null;
		try {
			conn = DataBaseHelper.getLocalH2DBConn();
			// The query binds office first and goods second; the statement behind the key must
			// expect exactly that order.
			return DataBaseHelper.queryOne(conn, GoodsBase.class, "goods.query.withAllStatus", new Object[] { officeId, goodsId });
		} finally {
			DbUtils.close(conn);
		}
	}

	/**
	 * 根据条码查询当前门店在售的商品资料
	 * @param barCode 商品条码
	 * @return 商品资料，不存在或已下架时为null
	 * @throws SQLException
	 */
	public static GoodsBase getGoodsInfoByBarCode(String barCode) throws SQLException {
		Connection conn = null;
		try {
			conn = DataBaseHelper.getLocalH2DBConn();
			// The office filter comes from the logged-in user, not a parameter, so only goods of
			// the current store are found.
			return queryGoodsByBarCode(conn, "goods.query.byBarCode", barCode);
		} finally {
			DbUtils.close(conn);
		}
	}

	/**
	 * 根据条码查询当前门店在售的商品资料，主条码查不到时按商品的其他条码查询
	 * @param barCode 商品条码或其他条码
	 * @return 商品资料，不存在或已下架时为null
	 * @throws SQLException
	 */
	public static GoodsBase getGoodsInfoByBarCodeWithOther(String barCode) throws SQLException {
		Connection conn = null;
		try {
			conn = DataBaseHelper.getLocalH2DBConn();
			GoodsBase goodsBase = queryGoodsByBarCode(conn, "goods.query.byBarCode", barCode);
			// Only an empty result from the main barcode triggers the second query, so a code
			// matching both resolves to the main-barcode goods.
			if (null == goodsBase) {
				goodsBase = queryGoodsByBarCode(conn, "goods.query.byOtherBarCode", barCode);
			}
			return goodsBase;
		} finally {
			DbUtils.close(conn);
		}
	}

	private static GoodsBase queryGoodsByBarCode(Connection conn, String sqlKey, String barCode) throws SQLException {
		// Both barcode queries bind the office id first and the barcode second.
		User currentUser = (User) Global.getContext("currentUser");
		return DataBaseHelper.queryOne(conn, GoodsBase.class, sqlKey, new Object[] { currentUser.getOfficeId(), barCode });
	}

	/**
	 * 根据商品ID集合查询商品资料
	 * @param goodsIdList 商品ID集合
	 * @return key=商品ID，无商品时为空Map
	 * @throws SQLException
	 */
	public static Map<String, GoodsBase> getGoodsBaseInfoMapByGoodsIdList(List<String> goodsIdList) throws SQLException {
		Map<String, GoodsBase> goodsBaseMap = new HashMap<>();
		// Returning before the query means an empty list needs neither an IN list nor a logged-in
		// user.
		if (CommonUtils.isEmptyForList(goodsIdList)) {
			return goodsBaseMap;
		}
		User currentUser = (User) Global.getContext("currentUser");
		Connection conn = null;
		try {
			conn = DataBaseHelper.getLocalH2DBConn();
			// 商品ID拼入SQL，单引号转义；门店作为参数绑定
			String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
			// String.replace substitutes every "{0}" in the statement, so the id list may appear
			// more than once in the SQL.
			goodsQuerySql = goodsQuerySql.replace("{0}", PosUtils.buildInCondByList(goodsIdList));
			List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, goodsQuerySql,
					new Object[] { currentUser.getOfficeId() });
			// queryAll may give null, hence the guard; the HashMap keeps no particular order.
			if (null != goodsBaseList) {
				for (GoodsBase goodsBase : goodsBaseList) {
					// 同一商品有多行时取第一行
					if (!goodsBaseMap.containsKey(goodsBase.getId())) {
						goodsBaseMap.put(goodsBase.getId(), goodsBase);
					}
				}
			}
		} finally {
			DbUtils.close(conn);
		}
		return goodsBaseMap;
	}

	/**
	 * 查询商品的标签，多个标签以逗号分隔
	 * @param goodsId 商品ID
	 * @return 标签列表，无标签时为空字符串
	 */
	public static String getGoodsTagListByGoodsId(String goodsId) {
		Connection conn = null;
		try {
			conn = DataBaseHelper.getLocalH2DBConn();
			// A null column value and a SQL failure both become "", so callers never get null.
			Object tagList = DataBaseHelper.queryOneColumn(conn, "goods.query.tagListByGoodsId", new Object[] { goodsId });
			return null == tagList ? "" : tagList.toString();
		} catch (SQLException e) {
			LOG.error("查询商品标签失败：", e);
			return "";
		} finally {
			// closeWithoutException keeps this method free of SQLException, while get above uses
			// DbUtils.close, which can throw.
			DataBaseHelper.closeWithoutException(conn);
		}
	}

	/**
	 * 按条码、编码或名称查询在售商品
	 * @param queryCond 查询条件
	 * @param msg 查询失败或无结果时写入提示信息
	 * @param isLike true 按条件模糊查询，false 按条件精确查询
	 * @return 商品列表，查询失败时为null
	 */
	public static List<GoodsSalesDetail> queryGoodsListByCondition(String queryCond, StringBuffer msg, boolean isLike) {
		Connection conn = null;
		try {
			conn = DataBaseHelper.getLocalH2DBConn();
			User currentUser = (User) Global.getContext("currentUser");
			// With isLike the condition is wrapped, e.g. "693" becomes "%693%", and any '%' or '_'
			// typed by the user also acts as a wildcard; the same value binds all three slots, so
			// one input may match barcode, code or name.
			String cond = isLike ? "%" + queryCond + "%" : queryCond;
			List<GoodsSalesDetail> goodsList = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class, "goods.query.listByCondition",
					new Object[] { currentUser.getOfficeId(), cond, cond, cond });
			if (CommonUtils.isEmptyForList(goodsList)) {
				// msg is appended to, not cleared, so a buffer reused across calls keeps earlier
				// messages.
				msg.append("未查询到商品信息：").append(queryCond);
			}
			return goodsList;
		} catch (SQLException e) {
			LOG.error("查询商品信息失败：", e);
			// Failure is reported as null plus the message; the SQLException is logged, not
			// rethrown.
			msg.append("查询商品信息失败");
			return null;
		} finally {
			DataBaseHelper.closeWithoutException(conn);
		}
	}

	/**
	 * 登录时加载本门店的集团渠道关系，放入上下文"grpChannelRelationList"
	 */
	public static void initGrpChannelRelationList() {
		Connection mysqlConn = null;
		try {
			User currentUser = (User) Global.getContext("currentUser");
			// When connecting or querying fails the context entry is left untouched, keeping its
			// previous value or staying absent.
			mysqlConn = DataBaseHelper.getMysqlConn();
			List<GrpChannelRelation> relationList = DataBaseHelper.queryAll(mysqlConn, GrpChannelRelation.class,
					"goods.query.grpChannelRelationList", new Object[] { currentUser.getOfficeId() });
			// A null result is stored as an empty list, so readers of "grpChannelRelationList"
			// need no null check.
			Global.putContex("grpChannelRelationList", null == relationList ? new ArrayList<GrpChannelRelation>() : relationList);
		} catch (SQLException e) {
			LOG.error("初始化集团渠道关系失败：", e);
		} finally {
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
	}

	/**
	 * 按key（日期）升序排列
	 * @param map 待排序Map
	 * @return 按key升序的Map，入参为空时为null
	 */
	public static Map<String, List<GoodsSales>> sortMapByKey(Map<String, List<GoodsSales>> map) {
		if (null == map || map.isEmpty()) {
			return null;
		}
		// The TreeMap is a new map, though the lists inside are shared with the input. Keys sort
		// by String.compareTo, which matches date order only for fixed-width keys: "0105" sorts
		// before "0110", but "9" sorts after "10".
		return new TreeMap<>(map);
	}

	/**
	 * 判断商品是否参与了自动促销
	 * @param item 销售商品
	 * @return 是否自动促销
	 */
	public static boolean isAutoDisFlag(GoodsSalesDetail item) {
		// True needs both an auto flag (or promotionShare "1") and a non-empty autoDisPromId; e.g.
		// autoDiscount true without a promotion id gives false, since processAutoPromotionRecord
		// needs that id to write its record.
		if (null != item
				&& ((item.isAutoPackageDis() || item.isAutoDiscount()) || "1".equals(item.getPromotionShare()))
				&& !StringUtils.isNullOrEmpty(item.getAutoDisPromId())) {
			return true;
		}
		return false;
	}

	/**
	 * 判断商品是否为支持底码（无溯源码）的精品品牌
	 * @param goodsId 商品ID，品牌为空时按商品查询品牌
	 * @param brandId 品牌ID
	 * @return 品牌在系统参数"bottom.code.brand"配置的品牌中时为true
	 */
	public static boolean yiLiBrandChecked(String goodsId, String brandId) {
		// An unset or empty brand list turns the check off before any database work.
		String brandIds = Global.getSystemParam("bottom.code.brand", "");
		if (StringUtils.isNullOrEmpty(brandIds)) {
			return false;
		}
		// The goods is looked up only when no brand is passed; a lookup error is logged and
		// treated as a missing brand, giving false.
		if (StringUtils.isNullOrEmpty(brandId) && !StringUtils.isNullOrEmpty(goodsId)) {
			try {
				GoodsBase goodsBase = get(goodsId);
				if (null != goodsBase) {
					brandId = goodsBase.getBrandId();
				}
			} catch (SQLException e) {
				LOG.error("查询商品品牌失败：", e);
			}
		}
		if (StringUtils.isNullOrEmpty(brandId)) {
			return false;
		}
		for (String id : brandIds.split(",")) {
			// List entries are trimmed, so "B1, B2" matches "B2"; brandId itself is not trimmed
			// and matching is case-sensitive.
			if (brandId.equals(id.trim())) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- 特价

	/**
	 * 按当前门店变价表设置销售明细的售价、会员价、状态及购物袋打印价，原列表返回
	 */
	public static List<GoodsSalesDetail> convertSpecialSalesDetailPirce(Connection conn, List<GoodsSalesDetail> salesDetailList)
			throws SQLException {
		// Passing null makes the office come from the current user.
		return convertSpecialSalesDetailPirce(conn, salesDetailList, null);
	}

	/**
	 * 按门店变价表设置销售明细的售价、会员价、状态及购物袋打印价，原列表返回
	 * @param conn 本地连接
	 * @param salesDetailList 销售明细
	 * @param officeId 门店，为空时取当前用户门店
	 */
	public static List<GoodsSalesDetail> convertSpecialSalesDetailPirce(Connection conn, List<GoodsSalesDetail> salesDetailList,
			String officeId) throws SQLException {
		// An empty or null list returns as is, before currentUser is read.
		if (CommonUtils.isEmptyForList(salesDetailList)) {
			return salesDetailList;
		}
		if (null == officeId) {
			User currentUser = (User) Global.getContext("currentUser");
			officeId = currentUser.getOfficeId();
		}
		// The bag barcode list is split on commas without trimming, so in "B1, B2" the second
		// entry is " B2" with its leading space.
		String gwdBarCode = Global.getPosProperties("pos.gwd.barcode", "");
		String[] gwdBarCodes = null;
		if (!StringUtils.isNullOrEmpty(gwdBarCode)) {
			gwdBarCodes = gwdBarCode.split(",");
		}
		// Repeated goods ids simply repeat in the IN list.
		List<String> goodsIdList = new ArrayList<>();
		for (GoodsSalesDetail salesDetail : salesDetailList) {
			goodsIdList.add(salesDetail.getGoodsId());
		}
		// 查询变价表明细信息
		String specialsSql = DataBaseHelper.getSql("GoodsDeptInfoSpecial.queryList");
		specialsSql = specialsSql.replace("{0}", PosUtils.buildInCondByList(goodsIdList));
		// One query fetches the special prices of all lines, and matching then happens in memory.
		List<GoodsDeptSpecials> goodsDeptSpecialsList = DataBaseHelper.queryAll(conn, GoodsDeptSpecials.class, specialsSql,
				new Object[] { officeId });
		for (GoodsSalesDetail salesDetail : salesDetailList) {
			if (!StringUtils.isNullOrEmpty(salesDetail.getTicketId())) {
				// Any line carrying a ticket id is flagged, whether or not a special price exists.
				salesDetail.setTicketFlag(true);
			}
			GoodsDeptSpecials goodsDeptSpecials = null;
			if (CommonUtils.isNotEmptyForList(goodsDeptSpecialsList)) {
				// The first special row for a goods id wins, and every line of that goods gets the
				// same row.
				for (GoodsDeptSpecials deptSpecials : goodsDeptSpecialsList) {
					if (deptSpecials.getGoodsId().equals(salesDetail.getGoodsId())) {
						goodsDeptSpecials = deptSpecials;
						break;
					}
				}
			}
			if (null != goodsDeptSpecials) {
				// Each special field overrides only when present, so a row with only a member
				// price leaves salesPrice as loaded.
				if (null != goodsDeptSpecials.getSpecialSalesPrice()) {
					salesDetail.setSalesPrice(goodsDeptSpecials.getSpecialSalesPrice());
				}
				if (null != goodsDeptSpecials.getSpecialMsPrice()) {
					salesDetail.setMemberPrice(goodsDeptSpecials.getSpecialMsPrice());
				}
				if (null != goodsDeptSpecials.getSpecialStatus()) {
					salesDetail.setGoodsStatus(goodsDeptSpecials.getSpecialStatus());
				}
			}
			if (null != gwdBarCodes) {
				for (String code : gwdBarCodes) {
					// 购物袋按商品资料售价打印
					if (code.equals(salesDetail.getBarCode())) {
						// Runs per line, but only for bag barcodes; it reads the goods master
						// price, so the printed price ignores any special price set just above.
						GoodsBase base = DataBaseHelper.queryOne(conn, GoodsBase.class, "GoodsBaseGetId.query",
								new Object[] { salesDetail.getGoodsId() });
						if (null != base) {
							salesDetail.setPrintPrice(base.getSalesPrice());
						}
						break;
					}
				}
			}
		}
		// The same list object is returned after being changed in place, so callers may ignore the
		// return value.
		return salesDetailList;
	}

	// ---------------------------------------------------------------- 结算前校验

	/**
	 * 解析并校验品牌券：每条分摊明细须对应一行销售商品
	 * @param brandCouponJson 可用品牌券JSON数组
	 * @param salesGoodsList 销售商品
	 * @return 品牌券列表，无品牌券时为空列表
	 */
	public static List<BrandCouponAvailableDto> checkedBrandCoupon(String brandCouponJson, List<GoodsSalesDetail> salesGoodsList) {
		List<BrandCouponAvailableDto> brandCouponList = new ArrayList<>();
		// Text not starting with "[" (an object, or the text null) counts as no coupons and is not
		// parsed.
		if (StringUtils.isNullOrEmpty(brandCouponJson) || !brandCouponJson.trim().startsWith("[")) {
			return brandCouponList;
		}
		// Malformed JSON makes fastjson throw here; nothing catches it.
		brandCouponList = JSON.parseArray(brandCouponJson, BrandCouponAvailableDto.class);
		for (BrandCouponAvailableDto couponDto : brandCouponList) {
			if (CommonUtils.isEmptyForList(couponDto.getAllocationDetails())) {
				continue;
			}
			for (AllocationDetailDto detailDto : couponDto.getAllocationDetails()) {
				boolean matched = false;
				for (GoodsSalesDetail goodsItem : salesGoodsList) {
					// Matching is by identification against the line's indexId; a null
					// identification never matches, so it fails the check.
					if (null != detailDto.getIdentification() && detailDto.getIdentification().equals(goodsItem.getIndexId())) {
						matched = true;
						break;
					}
				}
				if (!matched) {
					// One unmatched allocation rejects the whole coupon list; coupons with no
					// allocations pass without a check.
					throw new ArmException("品牌券(" + couponDto.getCouponCode() + ")分摊的商品不在销售商品中，请重新选择品牌券");
				}
			}
		}
		return brandCouponList;
	}

	/**
	 * 校验会员卡支付的余额：单一会员卡支付校验会员余额，组合支付校验各储值卡余额及授信账户可用额度。
	 * 余额不足时抛出ArmException
	 */
	public static void checkMemberPayLimit(Connection connH2DB, Connection mySqlConn, String payWay, Boolean combinationPay,
			GoodsSales salesInfo) throws SQLException {
		// 会员卡余额只在服务器上，离线时不校验
		if (null == mySqlConn || StringUtils.isNullOrEmpty(salesInfo.getMemberId()) || StringUtils.isNullOrEmpty(payWay)) {
			// A missing member or pay way also skips every check.
			return;
		}
		if (!Boolean.TRUE.equals(combinationPay)) {
			if ("memberpay".equals(payWay)) {
				// A null combinationPay counts as single payment; then only a memberpay is
				// checked, for the whole realPay with null as 0, and other pay ways return with no
				// check.
				checkMemberBalance(mySqlConn, salesInfo, null == salesInfo.getRealPay() ? 0L : salesInfo.getRealPay());
			}
			return;
		}
		// For combined payment payWay is a JSON object keyed by pay way, and only the memberpay
		// and membercredit entries are inspected.
		Map<String, Object> payWayObject = JSON.parseObject(payWay);
		for (Map.Entry<String, Object> entry : payWayObject.entrySet()) {
			if (!"memberpay".equals(entry.getKey()) && !"membercredit".equals(entry.getKey())) {
				continue;
			}
			String payStr = String.valueOf(entry.getValue()).trim();
			// A plain value is one amount for the member card as a whole and gets the same balance
			// check as a single payment; a plain membercredit value is not checked.
			if (!payStr.startsWith("[")) {
				if ("memberpay".equals(entry.getKey())) {
					checkMemberBalance(mySqlConn, salesInfo, SybUtil.stringToLong(payStr));
				}
				continue;
			}
			// An array lists the use of each book; entries with a positive useMoney and an id are
			// each checked separately.
			List<MsAcctBookDef> acctBookList = JSON.parseArray(payStr, MsAcctBookDef.class);
			for (MsAcctBookDef acctBook : acctBookList) {
				long useMoney = SybUtil.stringToLong(acctBook.getUseMoney());
				if (useMoney <= 0 || StringUtils.isNullOrEmpty(acctBook.getId())) {
					continue;
				}
				if ("membercredit".equals(entry.getKey())) {
					// Credit books are checked through MsMemberUtils, and any result other than
					// "SUCCESS" becomes the exception message.
					Map<String, Object> map = MsMemberUtils.checkMemberCardAccountBalance(connH2DB, mySqlConn, salesInfo.getMemberId(),
							salesInfo.getMemberNo(), useMoney, acctBook.getId(), null);
					if (!"SUCCESS".equals(map.get("result"))) {
						throw new ArmException(String.valueOf(map.get("result")));
					}
				} else {
					// The stored-value book is read from the server with both book id and member
					// id bound, so a book of another member is not found and throws below.
					MsAcctBookDef msAcctBook = DataBaseHelper.queryOne(mySqlConn, MsAcctBookDef.class, "MsAcctBookById.queryLock",
							new Object[] { acctBook.getId(), salesInfo.getMemberId() });
					if (null == msAcctBook) {
						throw new ArmException("服务器未查询到会员储值卡信息，请确认会员是否正确：" + salesInfo.getMemberNo());
					}
					// Cash and gift balance count together, e.g. balance 3000 plus gift 500 covers
					// a use of 3200 but not 3600.
					long totalBalance = CommonUtils.isNullLong(msAcctBook.getBalance()) + CommonUtils.isNullLong(msAcctBook.getGiftBalance());
					if (totalBalance < useMoney) {
						// The amount is divided by the money scale and shown with two decimals.
						throw new ArmException("会员储值卡卡余额不够\n 当前余额：" + String.format("%.2f", ((double) totalBalance / Global.getMoneyScale())) + "元.");
					}
				}
			}
		}
	}

	private static void checkMemberBalance(Connection mySqlConn, GoodsSales salesInfo, long payMoney) throws SQLException {
		// Zero or negative amounts skip the server read entirely.
		if (payMoney <= 0) {
			return;
		}
		MsMemberDef msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query",
				new Object[] { salesInfo.getMemberId() });
		if (null == msMember) {
			throw new ArmException("服务器未查询到会员信息，请确认会员是否正确：" + salesInfo.getMemberNo());
		}
		// Balance plus exchange balance must reach payMoney, and equality passes, e.g. 1000 plus
		// 200 covers exactly 1200.
		long totalBalance = msMember.getBalance() + CommonUtils.isNullLong(msMember.getExchangeBalance());
		if (totalBalance < payMoney) {
			throw new ArmException("会员卡余额不足\n 当前余额：" + String.format("%.2f", ((double) totalBalance / Global.getMoneyScale())) + "元.");
		}
	}

	/**
	 * 校验门店授信余额：销售商品成交总额不能超过门店可用授信余额。门店未设置授信时不校验
	 * @return 校验通过为null，否则为错误结果JSON
	 */
	public static String checkRreditLimitBalance(GoodsSales salesInfo, List<GoodsSalesDetail> salesGoodsList, User currentUser,
			Connection connH2DB, Connection mySqlConn) throws SQLException {
		if (null == mySqlConn || CommonUtils.isEmptyForList(salesGoodsList)) {
			return null;
		}
		Object creditBalance = DataBaseHelper.queryOneColumn(mySqlConn, "goods.query.officeCreditBalance",
				new Object[] { currentUser.getOfficeId() });
		if (null == creditBalance) {
			return null;
		}
		// The column may arrive as any numeric type; BigDecimal of its text accepts them all, and
		// longValue drops any fraction.
		long balance = new BigDecimal(creditBalance.toString()).longValue();
		long salesMoney = 0L;
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			// Sales money is dealPrice times salesNumber summed over lines, e.g. 1500×2 + 800×1 =
			// 3800; a null price or number adds 0.
			salesMoney += CommonUtils.isNullLong(goodsItem.getDealPrice()) * CommonUtils.isNullLong(goodsItem.getSalesNumber());
		}
		// A total equal to the balance passes; a shortfall is returned as JSON text instead of
		// thrown, so callers must test for non-null.
		if (salesMoney > balance) {
			return JSON.toJSONString(JsonResultFactory.error("门店授信余额不足，当前可用余额："
					+ String.format("%.2f", ((double) balance / Global.getMoneyScale())) + "元，销售单号：" + salesInfo.getSalesNo()));
		}
		return null;
	}

	/**
	 * 退货检查：已分账结算的销售单不允许退货
	 * @param mySqlConn 服务器连接
	 * @param salesInfo 原销售单
	 * @param businessType 业务类型，如 goodsRefund
	 * @return 允许退货为null，否则为错误结果JSON
	 */
	public static String checkLedgerShopRefund(Connection mySqlConn, GoodsSales salesInfo, String businessType) throws SQLException {
		if (null == salesInfo || null == mySqlConn) {
			return null;
		}
		Object settledCount = DataBaseHelper.queryOneColumn(mySqlConn, "goods.query.ledgerSettledCount",
				new Object[] { salesInfo.getSalesNo(), businessType });
		// Any positive count blocks the refund and null or zero allows it; signum works for
		// whatever numeric type the count arrives as.
		if (null != settledCount && new BigDecimal(settledCount.toString()).signum() > 0) {
			return JSON.toJSONString(JsonResultFactory.error("该单已完成分账结算，不允许退货"));
		}
		return null;
	}

	/**
	 * 删除挂单（临时销售单）及其明细
	 */
	public static void deleteTempGoodsSalesDetail(Connection conn, String tmpSalesId) throws SQLException {
		// Child rows go first and the header last; the four deletes run on the caller's connection
		// and are not committed here.
		DataBaseHelper.update(conn, "goods.delete.tmpGoodsSalesPromotion", tmpSalesId);
		DataBaseHelper.update(conn, "goods.delete.tmpGoodsSalesDetailExtend", tmpSalesId);
		DataBaseHelper.update(conn, "goods.delete.tmpGoodsSalesDetail", tmpSalesId);
		DataBaseHelper.update(conn, "goods.delete.tmpGoodsSales", tmpSalesId);
	}

	// ---------------------------------------------------------------- 支付分摊

	/**
	 * 计算销售支付分摊明细：各支付方式的金额按商品行成交金额比例分摊到每行商品。
	 * 商品行已带的支付明细（储值卡按卡分摊、品牌券、运费支付等）直接采用，对应支付方式只分摊其余金额。
	 * 组合支付时现金扣除找零和现金转存，静态码扣除静态码转存，这部分不分摊到商品。
	 * @param salesGoodsList 销售商品
	 * @param payWay 支付方式，组合支付时为JSON
	 * @param combinationPay 是否组合支付
	 * @param salesInfo 销售单
	 * @param staticCodePayMoney 静态码转存金额，可为null
	 * @param cashPayMoney 现金转存金额，可为null
	 * @return 支付分摊明细，info2为销售明细ID
	 */
	public static List<GoodsSalesPayDetail> calGoodsSalesPayDetail(List<GoodsSalesDetail> salesGoodsList, String payWay,
			Boolean combinationPay, GoodsSales salesInfo, Long staticCodePayMoney, Long cashPayMoney) {
		List<Long> lineMoneyList = new ArrayList<>();
		List<Long> lineNumberList = new ArrayList<>();
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			long salesNumber = CommonUtils.isNullLong(goodsItem.getSalesNumber());
			// Line money, dealPrice times number, is the weight each tender is split by, e.g.
			// lines of 3000 and 1000 split a 2000 tender into 1500 and 500.
			lineMoneyList.add(CommonUtils.isNullLong(goodsItem.getDealPrice()) * salesNumber);
			lineNumberList.add(salesNumber);
		}
		// realPay is used only when payWay names a single pay way.
		Map<String, Long> tenderMap = parseTenders(payWay, combinationPay, CommonUtils.isNullLong(salesInfo.getRealPay()));
		if (Boolean.TRUE.equals(combinationPay)) {
			if (tenderMap.containsKey("cash")) {
				// Combined cash also covers change and the cash stored to the card, so both are
				// subtracted, e.g. cash 10000 with 300 stored and change 1200 leaves 8500 to
				// split; Math.abs accepts change stored with either sign.
				long cashMoney = tenderMap.get("cash") - CommonUtils.isNullLong(cashPayMoney)
						- Math.abs(CommonUtils.isNullLong(salesInfo.getReturnChange()));
				tenderMap.put("cash", cashMoney);
			}
			if (tenderMap.containsKey("static_code_pay")) {
				// The stored part of the static code payment is likewise kept off the goods lines.
				tenderMap.put("static_code_pay", tenderMap.get("static_code_pay") - CommonUtils.isNullLong(staticCodePayMoney));
			}
		}
		// The member points used are passed on so pointpay rows can also carry their points split.
		return sharePayDetail(salesGoodsList, lineMoneyList, lineNumberList, tenderMap, salesInfo.getSalesMemberPoint());
	}

	/**
	 * 计算退货支付分摊明细：各退款方式的金额按退货商品行金额（成交价 × 退货数量）比例分摊到每行商品
	 * @return 支付分摊明细，金额与数量为负数
	 */
	public static List<GoodsSalesPayDetail> calGoodsSalesPayDetailForRefund(List<GoodsSalesDetail> refundGoodsList, String payWay,
			boolean combinationPay, GoodsSales salesInfo) {
		List<Long> lineMoneyList = new ArrayList<>();
		List<Long> lineNumberList = new ArrayList<>();
		for (GoodsSalesDetail goodsItem : refundGoodsList) {
			// An unset return quantity falls back to the sale quantity, so a whole-line refund
			// needs no explicit number.
			long returnNumber = null != goodsItem.getSalesReturnNo() ? goodsItem.getSalesReturnNo()
					: CommonUtils.isNullLong(goodsItem.getSalesNumber());
			// Weights and numbers are negated, e.g. dealPrice 500 with 2 returned gives weight
			// -1000 and number -2; distribute uses absolute weights, so each share takes the sign
			// of the tender amount.
			lineMoneyList.add(0 - CommonUtils.isNullLong(goodsItem.getDealPrice()) * returnNumber);
			lineNumberList.add(0 - returnNumber);
		}
		// Unlike the sale path, no change or stored amounts are removed, so refund tenders are
		// split in full.
		Map<String, Long> tenderMap = parseTenders(payWay, combinationPay, CommonUtils.isNullLong(salesInfo.getRealPay()));
		return sharePayDetail(refundGoodsList, lineMoneyList, lineNumberList, tenderMap, salesInfo.getSalesMemberPoint());
	}

	/**
	 * 解析支付方式金额：单一支付为实付金额，组合支付按JSON逐项取值，列表（储值卡、礼金卡、子支付方式）取useMoney之和
	 */
	private static Map<String, Long> parseTenders(String payWay, Boolean combinationPay, long realPay) {
		Map<String, Long> tenderMap = new LinkedHashMap<>();
		// An empty payWay gives an empty map, so nothing is split or saved.
		if (StringUtils.isNullOrEmpty(payWay)) {
			return tenderMap;
		}
		if (!Boolean.TRUE.equals(combinationPay)) {
			// For single payment the pay way itself is the key, e.g. "cash" gives {cash: realPay}.
			tenderMap.put(payWay, realPay);
			return tenderMap;
		}
		// The map keeps entries in the order fastjson returns them, and that order later decides
		// which online tender gets the passed pay sequence and the order rows are written in.
		Map<String, Object> payWayObject = JSON.parseObject(payWay, LinkedHashMap.class);
		for (Map.Entry<String, Object> entry : payWayObject.entrySet()) {
			String payStr = null == entry.getValue() ? "" : entry.getValue().toString().trim();
			long money = 0L;
			if (payStr.startsWith("[")) {
				JSONArray payArr = JSON.parseArray(payStr);
				for (int i = 0; i < payArr.size(); i++) {
					// Array values (several cards or sub-payments) sum each entry's useMoney after
					// SybUtil.stringToLong, e.g. entries converting to 300 and 200 give 500.
					money += SybUtil.stringToLong(payArr.getJSONObject(i).getString("useMoney"));
				}
			} else if (!"null".equals(payStr)) {
				// Only the text "null" is skipped here; a JSON null value was turned into "" above
				// and still goes through stringToLong.
				money = SybUtil.stringToLong(payStr);
			}
			// 退货单（实付为负）的支付金额按退出记为负数
			tenderMap.put(entry.getKey(), realPay < 0 && money > 0 ? 0 - money : money);
		}
		return tenderMap;
	}

	/**
	 * Works in two passes: the details a line already carries are adopted and subtracted from the
	 * line's remaining weight and from that pay way's total, then each tender's leftover is
	 * distributed over the remaining weights; e.g. a memberpay tender of 1000 with a line already
	 * carrying 400 memberpay only splits 600.
	 */
	private static List<GoodsSalesPayDetail> sharePayDetail(List<GoodsSalesDetail> goodsList, List<Long> lineMoneyList,
			List<Long> lineNumberList, Map<String, Long> tenderMap, Long salesMemberPoint) {
		List<GoodsSalesPayDetail> payDetailList = new ArrayList<>();
		int size = goodsList.size();
		long[] remainMoney = new long[size];
		Map<String, Long> preAllocatedMap = new HashMap<>();
		// remainMoney starts at the line money and falls as shares are assigned, so a later tender
		// is split by what each line still owes, not by its full value.
		for (int i = 0; i < size; i++) {
			GoodsSalesDetail goodsItem = goodsList.get(i);
			remainMoney[i] = lineMoneyList.get(i);
			if (CommonUtils.isEmptyForList(goodsItem.getGoodsSalesPayDetailList())) {
				continue;
			}
			// 商品行已分摊好的支付明细直接采用
			for (GoodsSalesPayDetail payDetail : goodsItem.getGoodsSalesPayDetailList()) {
				long payMoney = CommonUtils.isNullLong(payDetail.getPayMoney());
				payDetail.setGoodsId(goodsItem.getGoodsId());
				// Adopted details are stamped with the line's goods and number, replacing any
				// values they carried.
				payDetail.setSalesNumber(lineNumberList.get(i));
				// info2 gets the line id only when missing; calMemberPoints matches pay details to
				// lines through this field.
				if (StringUtils.isNullOrEmpty(payDetail.getInfo2())) {
					payDetail.setInfo2(goodsItem.getId());
				}
				if (StringUtils.isNullOrEmpty(payDetail.getPayStatus())) {
					payDetail.setPayStatus("1");
				}
				payDetailList.add(payDetail);
				remainMoney[i] -= payMoney;
				Long allocated = preAllocatedMap.get(payDetail.getPayWay());
				preAllocatedMap.put(payDetail.getPayWay(), (null == allocated ? 0L : allocated) + payMoney);
			}
		}
		for (Map.Entry<String, Long> tender : tenderMap.entrySet()) {
			Long allocated = preAllocatedMap.get(tender.getKey());
			long payMoney = tender.getValue() - (null == allocated ? 0L : allocated);
			// A tender fully covered by adopted details adds no rows, and an empty goods list adds
			// none at all.
			if (payMoney == 0 || size == 0) {
				continue;
			}
			long[] shares = distribute(payMoney, remainMoney);
			long[] pointShares = null;
			if ("pointpay".equals(tender.getKey()) && null != salesMemberPoint) {
				// For pointpay the member points are split by the money shares, keeping points
				// proportional per line, e.g. shares 600 and 400 split 50 points into 30 and 20.
				pointShares = distribute(salesMemberPoint, shares);
			}
			for (int i = 0; i < size; i++) {
				// A line whose share is zero gets no row.
				if (shares[i] == 0) {
					continue;
				}
				GoodsSalesDetail goodsItem = goodsList.get(i);
				GoodsSalesPayDetail payDetail = new GoodsSalesPayDetail();
				payDetail.setPayWay(tender.getKey());
				payDetail.setPayStatus("1");
				payDetail.setPayMoney(shares[i]);
				payDetail.setGoodsId(goodsItem.getGoodsId());
				payDetail.setSalesNumber(lineNumberList.get(i));
				payDetail.setInfo2(goodsItem.getId());
				if (null != pointShares) {
					payDetail.setInfo4(String.valueOf(pointShares[i]));
				}
				payDetailList.add(payDetail);
				// Lowering remainMoney here changes the weights the next tender sees.
				remainMoney[i] -= shares[i];
			}
		}
		return payDetailList;
	}

	/**
	 * 按权重（取绝对值）分摊金额，各份向下取整，余数计入最后一个权重不为0的项；权重全为0时全部计入第一项
	 */
	private static long[] distribute(long amount, long[] weights) {
		long[] shares = new long[weights.length];
		BigDecimal totalWeight = BigDecimal.ZERO;
		int lastIndex = -1;
		// The total uses absolute weights so mixed signs do not cancel, and lastIndex remembers
		// the last nonzero weight.
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] != 0) {
				totalWeight = totalWeight.add(BigDecimal.valueOf(Math.abs(weights[i])));
				lastIndex = i;
			}
		}
		// With no nonzero weight the whole amount goes to slot 0, even though that weight is 0.
		if (lastIndex < 0) {
			if (weights.length > 0) {
				shares[0] = amount;
			}
			return shares;
		}
		long allocated = 0L;
		for (int i = 0; i < lastIndex; i++) {
			if (weights[i] == 0) {
				continue;
			}
			// Each share is amount × |weight| / total, truncated toward zero, with BigDecimal
			// keeping the product from overflowing a long; e.g. 100 over weights 1, 1, 1 gives 33
			// and 33.
			shares[i] = BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(Math.abs(weights[i])))
					.divide(totalWeight, 0, BigDecimal.ROUND_DOWN).longValue();
			allocated += shares[i];
		}
		// The last nonzero weight takes the rest, 100 − 66 = 34 in that example, so the shares
		// always sum exactly to amount.
		shares[lastIndex] = amount - allocated;
		return shares;
	}

	// ---------------------------------------------------------------- 支付保存

	/**
	 * 保存销售支付记录及支付分摊明细。
	 * 各支付方式超出实付的部分（找零、转存）依次从现金、静态码中扣除；在线支付使用传入的支付流水号。
	 * @param conn 本地连接
	 * @param mySqlConn 服务器连接，可为null
	 * @param salesInfo 销售单
	 * @param salesNo 销售单号
	 * @param combinationPay 是否组合支付
	 * @param payWay 支付方式，组合支付时为JSON
	 * @param salesType 销售类型（sales、refund、resales等）
	 * @param paySeq 在线支付流水号
	 * @param paySeqInfo2 在线支付扩展信息
	 * @param ordertrxid 第三方支付交易号
	 * @param payId 在线支付ID
	 * @param paramJson 扩展参数：payDetailList、realBalance、giftBalance
	 * @param isReturnMemberCard 是否零钱转存
	 * @return paySeqList 支付流水号列表，paySeqWay 支付流水号与支付方式，freightDetailList 运费支付分摊明细
	 */
	public static Map<String, Object> saveGoodsSalesPayParam(Connection conn, Connection mySqlConn, GoodsSales salesInfo,
			String salesNo, Boolean combinationPay, String payWay, String salesType, String paySeq, String paySeqInfo2,
			String ordertrxid, String payId, String paramJson, String isReturnMemberCard) throws SQLException {
		User currentUser = (User) Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		// paramJson is optional; an empty object makes the later getString and getJSONArray calls
		// return null.
		JSONObject paramObject = StringUtils.isNullOrEmpty(paramJson) ? new JSONObject() : JSON.parseObject(paramJson);
		long realPay = CommonUtils.isNullLong(salesInfo.getRealPay());
		Map<String, Long> tenderMap = parseTenders(payWay, combinationPay, realPay);
		long tenderTotal = 0L;
		for (Long money : tenderMap.values()) {
			tenderTotal += money;
		}
		// 超出实付的部分为找零或转存，不计入销售支付
		long excess = realPay >= 0 ? tenderTotal - realPay : 0L;
		for (String way : new String[] { "cash", "static_code_pay" }) {
			if (excess > 0 && tenderMap.containsKey(way)) {
				// Math.max keeps a negative tender from absorbing excess; cash is reduced first,
				// then static code pay, and excess left after both stays in the totals.
				long deduct = Math.min(excess, Math.max(tenderMap.get(way), 0L));
				tenderMap.put(way, tenderMap.get(way) - deduct);
				excess -= deduct;
			}
		}
		// Both "true" and "1" switch on the remark written into the cash row.
		boolean returnMemberCard = "true".equals(isReturnMemberCard) || "1".equals(isReturnMemberCard);
		List<String> paySeqList = new ArrayList<>();
		Map<String, String> paySeqWay = new LinkedHashMap<>();
		Map<String, String> wayPayIdMap = new HashMap<>();
		boolean onlinePaySeqUsed = false;
		for (Map.Entry<String, Long> tender : tenderMap.entrySet()) {
			String key = tender.getKey();
			boolean onlinePay = "online".equals(Global.getShopPayType(key));
			String id;
			// Only the first online tender in map order reuses the passed paySeq; every other
			// tender takes an id from SequeneceHelper's PAY_SEQ with prefix "P" on the local
			// connection.
			if (onlinePay && !onlinePaySeqUsed && !StringUtils.isNullOrEmpty(paySeq)) {
				id = paySeq;
				onlinePaySeqUsed = true;
			} else {
				id = SequeneceHelper.getSequenece("PAY_SEQ", "P", conn);
			}
			// info3 holds payId for online tenders; memberpay replaces it with the real balance
			// and puts the gift balance in info4, and pointpay puts the points used in info4.
			String info3 = onlinePay ? payId : null;
			String info4 = null;
			if ("memberpay".equals(key)) {
				info3 = paramObject.getString("realBalance");
				info4 = paramObject.getString("giftBalance");
			} else if ("pointpay".equals(key) && null != salesInfo.getSalesMemberPoint()) {
				info4 = String.valueOf(salesInfo.getSalesMemberPoint());
			}
			// Positional values for salesPay.insertWithOfficeInfo: salesNo is bound twice and the
			// user and date pairs repeat, so inserting or moving one value shifts every later
			// column.
			List<Object> salePayArgsList = new ArrayList<>();
			salePayArgsList.add(id);
			salePayArgsList.add(salesNo);
			salePayArgsList.add(salesNo);
			salePayArgsList.add(key);
			salePayArgsList.add("1");
			salePayArgsList.add(tender.getValue());
			salePayArgsList.add(date);
			salePayArgsList.add(onlinePay ? ordertrxid : null);
			salePayArgsList.add(currentUser.getId());
			salePayArgsList.add(salesType);
			salePayArgsList.add(onlinePay ? paySeqInfo2 : null);
			salePayArgsList.add(info3);
			salePayArgsList.add(info4);
			salePayArgsList.add(salesInfo.getMemberId());
			salePayArgsList.add(Global.getContext("cycleId"));
			salePayArgsList.add(currentUser.getId());
			salePayArgsList.add(date);
			salePayArgsList.add(currentUser.getId());
			salePayArgsList.add(date);
			salePayArgsList.add("cash".equals(key) && returnMemberCard ? "零钱转存" : null);
			salePayArgsList.add("0");
			salePayArgsList.add(currentUser.getCompanyId());
			salePayArgsList.add(currentUser.getOfficeId());
			salePayArgsList.add(Global.getMachineId());
			DataBaseHelper.save(conn, "salesPay.insertWithOfficeInfo", salePayArgsList.toArray());
			paySeqList.add(id);
			paySeqWay.put(id, key);
			// Only the first row id of each pay way is kept, and detail rows later link to that id
			// through their pay way.
			if (!wayPayIdMap.containsKey(key)) {
				wayPayIdMap.put(key, id);
			}
		}

		// 支付分摊明细
		List<GoodsSalesPayDetail> freightDetailList = new ArrayList<>();
		// Detail rows come only from payDetailList in paramJson; without it none are written.
		JSONArray payDetailArr = paramObject.getJSONArray("payDetailList");
		if (null != payDetailArr && !payDetailArr.isEmpty()) {
			List<GoodsSalesPayDetail> payDetailList = payDetailArr.toJavaList(GoodsSalesPayDetail.class);
			// Thirty positional values per row for salesPayDetail.ext.insert; value 1 is the pay
			// row id found by pay way, and null when that pay way had no tender row.
			Object[][] salePayDetailArgsListArray = new Object[payDetailList.size()][30];
			int n = 0;
			for (GoodsSalesPayDetail payDetail : payDetailList) {
				payDetail.setSaleId(salesNo);
				payDetail.setSaleNo(salesNo);
				payDetail.setPayId(wayPayIdMap.get(payDetail.getPayWay()));
				// Details on the logistics goods id are also returned as freightDetailList, the
				// shape repeatUpdateMsSendGoodsOrderDef takes as freightPayList.
				if (LOGISTICS_GOODS.equals(payDetail.getGoodsId())) {
					freightDetailList.add(payDetail);
				}
				salePayDetailArgsListArray[n][0] = SequeneceHelper.getSequenece("PAY_SEQ", "PD", conn);
				salePayDetailArgsListArray[n][1] = payDetail.getPayId();
				salePayDetailArgsListArray[n][2] = salesNo;
				salePayDetailArgsListArray[n][3] = salesNo;
				salePayDetailArgsListArray[n][4] = currentUser.getCompanyId();
				salePayDetailArgsListArray[n][5] = currentUser.getOfficeId();
				salePayDetailArgsListArray[n][6] = Global.getMachineId();
				salePayDetailArgsListArray[n][7] = salesInfo.getMemberId();
				salePayDetailArgsListArray[n][8] = payDetail.getGoodsId();
				salePayDetailArgsListArray[n][9] = payDetail.getSalesNumber();
				salePayDetailArgsListArray[n][10] = payDetail.getPayWay();
				salePayDetailArgsListArray[n][11] = payDetail.getPayStatus();
				salePayDetailArgsListArray[n][12] = payDetail.getPayMoney();
				salePayDetailArgsListArray[n][13] = payDetail.getBalance();
				salePayDetailArgsListArray[n][14] = payDetail.getGiftBalance();
				salePayDetailArgsListArray[n][15] = date;
				salePayDetailArgsListArray[n][16] = payDetail.getPayNo();
				salePayDetailArgsListArray[n][17] = currentUser.getId();
				salePayDetailArgsListArray[n][18] = payDetail.getInfo1();
				salePayDetailArgsListArray[n][19] = payDetail.getInfo2();
				salePayDetailArgsListArray[n][20] = payDetail.getInfo3();
				salePayDetailArgsListArray[n][21] = payDetail.getInfo4();
				salePayDetailArgsListArray[n][22] = Global.getContext("cycleId");
				salePayDetailArgsListArray[n][23] = currentUser.getId();
				salePayDetailArgsListArray[n][24] = date;
				salePayDetailArgsListArray[n][25] = currentUser.getId();
				salePayDetailArgsListArray[n][26] = date;
				salePayDetailArgsListArray[n][27] = payDetail.getRemarks();
				salePayDetailArgsListArray[n][28] = 0;
				salePayDetailArgsListArray[n][29] = payDetail.getExField1();
				n++;
			}
			// All detail rows go in one batch on the local connection.
			DataBaseHelper.batchSave(conn, "salesPayDetail.ext.insert", salePayDetailArgsListArray);
		}

		// 静态码支付消费的收款单
		String staticCodePayId = wayPayIdMap.get("static_code_pay");
		// Receive payment rows are written to the server only when static code pay was used, a
		// server connection exists and the sale lists receive payments; otherwise they are skipped
		// without notice.
		if (null != staticCodePayId && null != mySqlConn && CommonUtils.isNotEmptyForList(salesInfo.getReceivePaymentDefList())) {
			insertReceivePaymentDef(mySqlConn, salesInfo, salesInfo.getReceivePaymentDefList(), currentUser, staticCodePayId);
		}

		// paySeqWay maps each pay row id to its pay way in insertion order.
		Map<String, Object> map = new HashMap<>();
		map.put("paySeqList", paySeqList);
		map.put("paySeqWay", paySeqWay);
		map.put("freightDetailList", freightDetailList);
		return map;
	}

	/**
	 * 保存销售支付记录，无扩展参数
	 * @see #saveGoodsSalesPayParam
	 */
	public static Map<String, Object> saveGoodsSalesPay(Connection conn, Connection mySqlConn, GoodsSales salesInfo, String salesNo,
			boolean combinationPay, String payWay, String salesType, String paySeq, String paySeqInfo2, String ordertrxid,
			String payId, String isReturnMemberCard) throws SQLException {
		// Passing null paramJson means no detail rows are written and memberpay leaves info3 and
		// info4 null.
		return saveGoodsSalesPayParam(conn, mySqlConn, salesInfo, salesNo, combinationPay, payWay, salesType, paySeq, paySeqInfo2,
				ordertrxid, payId, null, isReturnMemberCard);
	}

	/**
	 * 保存服务卡销售收款明细：一笔收款按服务卡面值比例分摊到各服务卡
	 */
	public static void saveServiceSalesPayDetail(Connection mySqlConn, List<ServiceCardDef> serviceCardDefList, String payId,
			String payWay, String payStatus, Long payMoney, Long balancePayMoney, Long giftBalancePayMoney, String payDate)
			throws SQLException {
		if (CommonUtils.isEmptyForList(serviceCardDefList)) {
			return;
		}
		User currentUser = (User) Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		long[] weights = new long[serviceCardDefList.size()];
		for (int i = 0; i < weights.length; i++) {
			// Par values are the weights, and each amount is split on its own, e.g. cards of 600
			// and 400 split a payment of 1000 into 600 and 400 and a gift part of 50 into 30 and
			// 20.
			weights[i] = serviceCardDefList.get(i).getParValue();
		}
		long[] payShares = distribute(CommonUtils.isNullLong(payMoney), weights);
		long[] balanceShares = distribute(CommonUtils.isNullLong(balancePayMoney), weights);
		long[] giftShares = distribute(CommonUtils.isNullLong(giftBalancePayMoney), weights);
		Object[][] payDetailArgsArray = new Object[weights.length][18];
		for (int i = 0; i < weights.length; i++) {
			ServiceCardDef cardDef = serviceCardDefList.get(i);
			// Ids come from SnowIdUtils, so no local connection is needed, and all rows go in one
			// batch on the server connection.
			payDetailArgsArray[i][0] = "SP" + SnowIdUtils.uniqueLong();
			payDetailArgsArray[i][1] = cardDef.getServiceSalesNo();
			payDetailArgsArray[i][2] = cardDef.getId();
			payDetailArgsArray[i][3] = payId;
			payDetailArgsArray[i][4] = payWay;
			payDetailArgsArray[i][5] = payStatus;
			payDetailArgsArray[i][6] = payShares[i];
			payDetailArgsArray[i][7] = balanceShares[i];
			payDetailArgsArray[i][8] = giftShares[i];
			payDetailArgsArray[i][9] = payDate;
			payDetailArgsArray[i][10] = currentUser.getOfficeId();
			payDetailArgsArray[i][11] = Global.getMachineId();
			payDetailArgsArray[i][12] = cardDef.getMemberId();
			payDetailArgsArray[i][13] = currentUser.getId();
			payDetailArgsArray[i][14] = date;
			payDetailArgsArray[i][15] = currentUser.getId();
			payDetailArgsArray[i][16] = date;
			payDetailArgsArray[i][17] = "0";
		}
		DataBaseHelper.batchSave(mySqlConn, "goods.insert.serviceSalesPayDetail", payDetailArgsArray);
	}

	/**
	 * 按静态码转存金额拆分收款单：收款单依次先抵扣本单销售，剩余部分用于转存，跨界的收款单拆成两条
	 * @param staticCodePayMoney 静态码转存金额
	 * @param salesInfo 销售单，取其收款单
	 * @param rechargeReceivePaymentDefList 转存部分的收款单
	 * @param salesReceivePaymentDefList 销售部分的收款单
	 */
	public static void splitReceivePaymentDef(long staticCodePayMoney, GoodsSales salesInfo,
			List<ReceivePaymentDef> rechargeReceivePaymentDefList, List<ReceivePaymentDef> salesReceivePaymentDefList) {
		// The two output lists are appended to, not cleared, and payments not split are added as
		// the same objects.
		List<ReceivePaymentDef> receivePaymentDefList = salesInfo.getReceivePaymentDefList();
		if (CommonUtils.isEmptyForList(receivePaymentDefList)) {
			return;
		}
		long totalUseMoney = 0L;
		for (ReceivePaymentDef receivePaymentDef : receivePaymentDefList) {
			totalUseMoney += CommonUtils.isNullLong(receivePaymentDef.getUseMoney());
		}
		// salesMoney is the part of all receive payments that pays this sale, total use minus the
		// stored amount and never below 0, e.g. uses 3000 and 2000 with 1500 stored give 3500.
		long salesMoney = Math.max(totalUseMoney - Math.max(staticCodePayMoney, 0L), 0L);
		for (ReceivePaymentDef receivePaymentDef : receivePaymentDefList) {
			long useMoney = CommonUtils.isNullLong(receivePaymentDef.getUseMoney());
			// Payments fill the sale part in list order: in that example 3000 fits whole and
			// leaves 500.
			if (salesMoney >= useMoney) {
				salesReceivePaymentDefList.add(receivePaymentDef);
				salesMoney -= useMoney;
			} else if (salesMoney > 0) {
				// A JSON round trip makes independent copies, so the two parts can hold different
				// useMoney values.
				ReceivePaymentDef salesPart = JSON.parseObject(JSON.toJSONString(receivePaymentDef), ReceivePaymentDef.class);
				salesPart.setUseMoney(salesMoney);
				salesReceivePaymentDefList.add(salesPart);
				ReceivePaymentDef rechargePart = JSON.parseObject(JSON.toJSONString(receivePaymentDef), ReceivePaymentDef.class);
				rechargePart.setUseMoney(useMoney - salesMoney);
				rechargeReceivePaymentDefList.add(rechargePart);
				salesMoney = 0L;
			} else {
				rechargeReceivePaymentDefList.add(receivePaymentDef);
			}
		}
	}

	/**
	 * 记录静态码支付使用的收款单明细，并扣减收款单剩余可结算金额
	 * @param mySqlConn 服务器连接
	 * @param salesInfo 销售单
	 * @param receivePaymentDefList 使用的收款单
	 * @param currentUser 收银员
	 * @param paySeq 静态码支付流水号
	 */
	public static void insertReceivePaymentDef(Connection mySqlConn, GoodsSales salesInfo, List<ReceivePaymentDef> receivePaymentDefList,
			User currentUser, String paySeq) throws SQLException {
		if (CommonUtils.isEmptyForList(receivePaymentDefList)) {
			return;
		}
		String date = Global.getCurDateTime();
		// The sale id falls back to the sales number when the sale has no id yet.
		String salesId = StringUtils.isNullOrEmpty(salesInfo.getId()) ? salesInfo.getSalesNo() : salesInfo.getId();
		for (ReceivePaymentDef receivePaymentDef : receivePaymentDefList) {
			long useMoney = CommonUtils.isNullLong(receivePaymentDef.getUseMoney());
			// Only zero uses are skipped; negative uses are still written.
			if (useMoney == 0) {
				continue;
			}
			// beforeMoney comes from the object as the caller holds it, not from a fresh read,
			// e.g. surplus 5000 and use 1200 log 5000 and 3800.
			long beforeMoney = CommonUtils.isNullLong(receivePaymentDef.getSurplusSettlementMoney());
			List<Object> argsList = new ArrayList<>();
			argsList.add("R" + SnowIdUtils.uniqueLong());
			argsList.add(salesId);
			argsList.add(receivePaymentDef.getId());
			argsList.add(paySeq);
			argsList.add(currentUser.getOfficeId());
			argsList.add(Global.getMachineId());
			argsList.add(salesInfo.getMemberId());
			argsList.add(date);
			argsList.add(beforeMoney);
			argsList.add(useMoney);
			argsList.add(beforeMoney - useMoney);
			argsList.add(currentUser.getId());
			argsList.add("1");
			argsList.add(currentUser.getId());
			argsList.add(date);
			argsList.add(currentUser.getId());
			argsList.add(date);
			argsList.add(null);
			argsList.add("0");
			DataBaseHelper.save(mySqlConn, "goods.insert.receivePaymentPayDetail", argsList.toArray());
			// The surplus update receives the use amount, not the computed after value.
			DataBaseHelper.update(mySqlConn, "goods.update.receivePaymentSurplus", useMoney, currentUser.getId(), date,
					receivePaymentDef.getId());
		}
	}

	// ---------------------------------------------------------------- 促销及券记录

	/**
	 * 记录商品参与的促销：促销关系中与商品行匹配（indexId，无indexId时按商品ID）的每个促销保存一条销售促销记录
	 * @param type 1 销售单（本地库），2 预售单
	 * @param conn 保存记录的连接
	 * @param relationList 商品促销关系
	 * @param goodsItem 销售商品
	 * @param memberId 会员ID
	 * @param detailId 销售明细ID
	 * @param salesNo 销售单号
	 * @param goodsSalesPromotionList 保存的记录加入此列表，可为null
	 * @param settleFlag 结算标记，为null时取促销关系的结算标记
	 * @param remarks 备注
	 */
	public static void processPromotionRecord(String type, Connection conn, List<GoodsPromotionRelationPojo> relationList,
			GoodsSalesDetail goodsItem, String memberId, String detailId, String salesNo,
			List<GoodsSalesPromotion> goodsSalesPromotionList, String settleFlag, String remarks) throws SQLException {
		if (CommonUtils.isEmptyForList(relationList) || null == goodsItem) {
			return;
		}
		// Type "2" writes to the pre-sale table, and any other value writes the normal sales
		// promotion.
		String sqlKey = "2".equals(type) ? "goods.insert.preGoodsSalesPromotion" : "GoodsSaleSPromotion.insert";
		for (GoodsPromotionRelationPojo relation : relationList) {
			// matchRelation prefers indexId, telling apart two lines of the same goods; when it
			// falls back to goods id, every line of that goods matches.
			if (!matchRelation(relation, goodsItem)) {
				continue;
			}
			GoodsSalesPromotion salesPromotion = buildSalesPromotion(goodsItem, memberId, detailId, salesNo, relation.getPromotionId());
			// A missing share flag defaults to "1", and a non-null settleFlag argument overrides
			// each relation's own flag.
			salesPromotion.setPromotionShare(StringUtils.isNullOrEmpty(relation.getIsPromotionShare()) ? "1" : relation.getIsPromotionShare());
			salesPromotion.setSettleFlag(null != settleFlag ? settleFlag : relation.getIsSettle());
			salesPromotion.setRemarks(remarks);
			saveSalesPromotion(conn, sqlKey, salesPromotion);
			if (null != goodsSalesPromotionList) {
				goodsSalesPromotionList.add(salesPromotion);
			}
		}
	}

	/**
	 * 记录商品参与的自动优惠（自动折扣、自动包折扣、分摊促销）
	 * @param goodsSalesPromotionList 保存的记录加入此列表，可为null
	 * @param remarks 备注
	 */
	public static void processAutoPromotionRecord(Connection conn, GoodsSalesDetail goodsItem, String memberId, String detailId,
			String salesNo, List<GoodsSalesPromotion> goodsSalesPromotionList, String remarks) throws SQLException {
		if (!isAutoDisFlag(goodsItem)) {
			return;
		}
		// The promotion is the line's own autoDisPromId; the row always goes to the normal sales
		// table and its settle flag stays null.
		GoodsSalesPromotion salesPromotion = buildSalesPromotion(goodsItem, memberId, detailId, salesNo, goodsItem.getAutoDisPromId());
		salesPromotion.setPromotionShare(StringUtils.isNullOrEmpty(goodsItem.getPromotionShare()) ? "1" : goodsItem.getPromotionShare());
		salesPromotion.setRemarks(remarks);
		saveSalesPromotion(conn, "GoodsSaleSPromotion.insert", salesPromotion);
		if (null != goodsSalesPromotionList) {
			goodsSalesPromotionList.add(salesPromotion);
		}
	}

	/**
	 * 记录支持分摊的促销关系：商品行参与的每个分摊促销保存一条促销关联，
	 * 分摊金额为该促销全部商品的优惠合计按本行成交金额所占比例分得的金额
	 * @param goodsSalesPromotionRelaList 分摊记录加入此列表，可为null
	 * @param salesGoodsList 本单全部销售商品
	 * @param shareType 分摊记录类型，为null时为"rela"
	 * @param exField1 关联记录扩展字段
	 */
	public static void dealGoodsPromotionRels(Connection conn, List<GoodsPromotionRelationPojo> relationList, GoodsSalesDetail goodsItem,
			String salesNo, String detailId, List<GoodsSalesPromotion> goodsSalesPromotionRelaList, String memberId,
			List<GoodsSalesDetail> salesGoodsList, String shareType, String exField1) throws SQLException {
		if (CommonUtils.isEmptyForList(relationList) || null == goodsItem) {
			return;
		}
		User currentUser = (User) Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		for (GoodsPromotionRelationPojo relation : relationList) {
			// Only relations flagged "1" for sharing that match this line are used, and each one
			// yields one saved row.
			if (!"1".equals(relation.getIsPromotionShare()) || !matchRelation(relation, goodsItem)) {
				continue;
			}
			// 同一促销的全部商品
			long groupMoney = 0L;
			long groupDiscount = 0L;
			// Group totals cover every line of the sale that matches any relation of the same
			// promotion, e.g. lines dealt at 1000 and 3000 with discounts 200 and 600 give 4000
			// and 800.
			for (GoodsSalesDetail salesDetail : salesGoodsList) {
				boolean inPromotion = false;
				for (GoodsPromotionRelationPojo rela : relationList) {
					if (relation.getPromotionId().equals(rela.getPromotionId()) && matchRelation(rela, salesDetail)) {
						inPromotion = true;
						break;
					}
				}
				if (inPromotion) {
					long number = CommonUtils.isNullLong(salesDetail.getSalesNumber());
					groupMoney += CommonUtils.isNullLong(salesDetail.getDealPrice()) * number;
					groupDiscount += (CommonUtils.isNullLong(salesDetail.getSalesPrice()) - CommonUtils.isNullLong(salesDetail.getDealPrice())) * number;
				}
			}
			long salesNumber = CommonUtils.isNullLong(goodsItem.getSalesNumber());
			long lineMoney = CommonUtils.isNullLong(goodsItem.getDealPrice()) * salesNumber;
			// shareMoney is groupDiscount × lineMoney / groupMoney rounded half up, so the 1000
			// line gets 800 × 1000 / 4000 = 200; a zero group total gives 0.
			long shareMoney = groupMoney == 0 ? 0L : BigDecimal.valueOf(groupDiscount).multiply(BigDecimal.valueOf(lineMoney))
					.divide(BigDecimal.valueOf(groupMoney), 0, BigDecimal.ROUND_HALF_UP).longValue();
			long purchasePrice = CommonUtils.isNullLong(goodsItem.getPurchasePrice());

			List<Object> relsArgsList = new ArrayList<>();
			// The row id is the machine id plus a millisecond time and a five-digit counter tail.
			relsArgsList.add(Global.getMachineId() + PosUtils.getSequence(5));
			relsArgsList.add(salesNo);
			relsArgsList.add(salesNo);
			relsArgsList.add(currentUser.getOfficeId());
			relsArgsList.add(detailId);
			relsArgsList.add(relation.getPromotionId());
			relsArgsList.add(goodsItem.getGoodsId());
			relsArgsList.add(goodsItem.getSalesPrice());
			relsArgsList.add(goodsItem.getPayPrice());
			relsArgsList.add(goodsItem.getDealPrice());
			relsArgsList.add(salesNumber);
			// These are purchasePrice times number and line money minus that amount, e.g.
			// dealPrice 500 for 2 at purchasePrice 300 gives 600 and 400.
			relsArgsList.add(purchasePrice * salesNumber);
			relsArgsList.add(lineMoney - purchasePrice * salesNumber);
			relsArgsList.add(goodsItem.getProviderId());
			relsArgsList.add(date);
			relsArgsList.add(currentUser.getId());
			relsArgsList.add(date);
			relsArgsList.add(currentUser.getId());
			relsArgsList.add(date);
			relsArgsList.add("0");
			relsArgsList.add(exField1);
			CommonUtils.logPromotionAndTicket("GoodsSaleSPromotionRels.insert", relsArgsList);
			DataBaseHelper.save(conn, "GoodsSaleSPromotionRels.insert", relsArgsList.toArray());

			// The share is handed back only through the list; the saved row does not carry
			// shareMoney.
			if (null != goodsSalesPromotionRelaList) {
				GoodsSalesPromotion salesPromotion = buildSalesPromotion(goodsItem, memberId, detailId, salesNo, relation.getPromotionId());
				salesPromotion.setType(null == shareType ? "rela" : shareType);
				salesPromotion.setShareMoney(shareMoney);
				goodsSalesPromotionRelaList.add(salesPromotion);
			}
		}
	}

	/**
	 * indexId decides only when both sides have one; otherwise the goods id decides, and a null
	 * relation goods id never matches.
	 */
	private static boolean matchRelation(GoodsPromotionRelationPojo relation, GoodsSalesDetail goodsItem) {
		if (!StringUtils.isNullOrEmpty(relation.getIndexId()) && !StringUtils.isNullOrEmpty(goodsItem.getIndexId())) {
			return relation.getIndexId().equals(goodsItem.getIndexId());
		}
		return null != relation.getGoodsId() && relation.getGoodsId().equals(goodsItem.getGoodsId());
	}

	/**
	 * Copies the line fields every promotion record shares; type, share money, share and settle
	 * flags and remarks are left to the caller.
	 */
	private static GoodsSalesPromotion buildSalesPromotion(GoodsSalesDetail goodsItem, String memberId, String detailId, String salesNo,
			String promotionId) {
		GoodsSalesPromotion salesPromotion = new GoodsSalesPromotion();
		salesPromotion.setSalesId(salesNo);
		salesPromotion.setSalesDetailId(detailId);
		salesPromotion.setPromotionId(promotionId);
		salesPromotion.setMemberId(memberId);
		salesPromotion.setGoodsId(goodsItem.getGoodsId());
		salesPromotion.setIndexId(goodsItem.getIndexId());
		salesPromotion.setSalesPrice(goodsItem.getSalesPrice());
		salesPromotion.setDealPrice(goodsItem.getDealPrice());
		salesPromotion.setSalesNumber(goodsItem.getSalesNumber());
		return salesPromotion;
	}

	/**
	 * Both the sales and pre-sale keys take this same sixteen-value list, so their column orders
	 * must agree.
	 */
	private static void saveSalesPromotion(Connection conn, String sqlKey, GoodsSalesPromotion salesPromotion) throws SQLException {
		User currentUser = (User) Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		List<Object> goodsPromotionArgList = new ArrayList<>();
		goodsPromotionArgList.add(Global.getMachineId() + PosUtils.getSequence(5));
		goodsPromotionArgList.add(salesPromotion.getSalesId());
		goodsPromotionArgList.add(salesPromotion.getPromotionShare());
		goodsPromotionArgList.add(salesPromotion.getSalesDetailId());
		goodsPromotionArgList.add(salesPromotion.getPromotionId());
		goodsPromotionArgList.add(salesPromotion.getSalesPrice());
		goodsPromotionArgList.add(salesPromotion.getDealPrice());
		goodsPromotionArgList.add(salesPromotion.getSettleFlag());
		goodsPromotionArgList.add(salesPromotion.getSalesNumber());
		goodsPromotionArgList.add(salesPromotion.getMemberId());
		goodsPromotionArgList.add(currentUser.getId());
		goodsPromotionArgList.add(date);
		goodsPromotionArgList.add(currentUser.getId());
		goodsPromotionArgList.add(date);
		goodsPromotionArgList.add(salesPromotion.getRemarks());
		goodsPromotionArgList.add("0");
		CommonUtils.logPromotionAndTicket(sqlKey, goodsPromotionArgList);
		DataBaseHelper.save(conn, sqlKey, goodsPromotionArgList.toArray());
	}

	/**
	 * 券金额分摊：一张券（券商品行）的优惠金额按关联商品的可分摊金额（成交金额减去已分摊的券与促销金额）比例分摊。
	 * 每个关联商品生成一条券分摊明细和一条券分摊记录（19列，写入ticketRecordList），关联商品的券分摊金额累加
	 * @param salesGoodsList 本单全部销售商品，按indexId找关联商品的销售明细
	 * @param ticketRecordList 券分摊记录
	 * @param goodsTicketRelaList 券关联的商品
	 * @param ticketId 券ID
	 * @param salesNo 销售单号
	 * @param detailId 券商品行的销售明细ID
	 * @param ticketMoney 券优惠金额（可为负数）
	 * @param ticketSalesPromotionRelaList 券分摊记录加入此列表，可为null
	 * @return 券分摊明细
	 */
	public static List<GoodsSalesPromotionDetail> dealGoodsTicketRels(List<GoodsSalesDetail> salesGoodsList, List<Object[]> ticketRecordList,
			List<GoodsSalesItemPojo> goodsTicketRelaList, String ticketId, String salesNo, String detailId, Long ticketMoney,
			List<GoodsSalesPromotion> ticketSalesPromotionRelaList) {
		List<GoodsSalesPromotionDetail> promotionDetailList = new ArrayList<>();
		// Nothing is split when there are no related goods or the ticket money is null or 0, and
		// the output lists stay untouched.
		if (CommonUtils.isEmptyForList(goodsTicketRelaList) || null == ticketMoney || ticketMoney == 0) {
			return promotionDetailList;
		}
		User currentUser = (User) Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		long[] weights = new long[goodsTicketRelaList.size()];
		for (int i = 0; i < weights.length; i++) {
			GoodsSalesItemPojo relaItem = goodsTicketRelaList.get(i);
			// The weight is the related goods' shareable money: dealPrice × number minus the
			// ticket and promotion shares already taken, sign ignored and floored at 0, e.g. 2000
			// − 300 − 200 = 1500.
			weights[i] = CommonUtils.isNullLong(relaItem.getDealPrice()) * relaItem.getSalesNumber()
					- Math.abs(CommonUtils.isNullLong(relaItem.getShareTicketMoney()))
					- Math.abs(CommonUtils.isNullLong(relaItem.getSharePromMoney()));
			if (weights[i] < 0) {
				weights[i] = 0;
			}
		}
		// A negative ticketMoney gives negative shares in the same proportions; if every weight is
		// 0 the whole amount lands on the first related goods.
		long[] shares = distribute(ticketMoney, weights);
		for (int i = 0; i < weights.length; i++) {
			if (shares[i] == 0) {
				continue;
			}
			GoodsSalesItemPojo relaItem = goodsTicketRelaList.get(i);
			// The item's ticket share grows in place, so a ticket processed later sees a smaller
			// weight for it.
			relaItem.setShareTicketMoney(CommonUtils.isNullLong(relaItem.getShareTicketMoney()) + shares[i]);
			String salesDetailId = null;
			// The sale line is found by indexId; without a match salesDetailId stays null in every
			// output.
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				if (null != goodsItem.getIndexId() && goodsItem.getIndexId().equals(relaItem.getIndexId())) {
					salesDetailId = goodsItem.getId();
					break;
				}
			}
			GoodsSalesPromotionDetail promotionDetail = new GoodsSalesPromotionDetail();
			promotionDetail.setSalesId(salesNo);
			promotionDetail.setSalesNo(salesNo);
			promotionDetail.setSalesdepartId(currentUser.getOfficeId());
			promotionDetail.setType("ticket");
			promotionDetail.setSalesDetailId(salesDetailId);
			promotionDetail.setTicketId(ticketId);
			promotionDetail.setGoodsId(relaItem.getGoodsId());
			promotionDetail.setSalesPrice(relaItem.getSalesPrice());
			promotionDetail.setDealPrice(relaItem.getDealPrice());
			promotionDetail.setSalesNumber((long) relaItem.getSalesNumber());
			promotionDetail.setShareDetailId(detailId);
			promotionDetail.setShareMoney(shares[i]);
			promotionDetailList.add(promotionDetail);

			// Nineteen positional values; insertTicketShareRelation reads index 5 as the sale line
			// and index 13 as the share, so moving them breaks that sum.
			Object[] recordParam = new Object[19];
			recordParam[0] = Global.getMachineId() + SnowIdUtils.uniqueLong();
			recordParam[1] = salesNo;
			recordParam[2] = salesNo;
			recordParam[3] = currentUser.getOfficeId();
			recordParam[4] = "ticket";
			recordParam[5] = salesDetailId;
			recordParam[6] = null;
			recordParam[7] = ticketId;
			recordParam[8] = relaItem.getGoodsId();
			recordParam[9] = relaItem.getSalesPrice();
			recordParam[10] = relaItem.getDealPrice();
			recordParam[11] = relaItem.getSalesNumber();
			recordParam[12] = detailId;
			recordParam[13] = shares[i];
			recordParam[14] = currentUser.getId();
			recordParam[15] = date;
			recordParam[16] = currentUser.getId();
			recordParam[17] = date;
			recordParam[18] = "0";
			ticketRecordList.add(recordParam);

			if (null != ticketSalesPromotionRelaList) {
				GoodsSalesPromotion salesPromotion = new GoodsSalesPromotion();
				salesPromotion.setSalesId(salesNo);
				salesPromotion.setSalesDetailId(salesDetailId);
				salesPromotion.setPromotionId(ticketId);
				salesPromotion.setGoodsId(relaItem.getGoodsId());
				salesPromotion.setIndexId(relaItem.getIndexId());
				salesPromotion.setType("ticket");
				salesPromotion.setShareMoney(shares[i]);
				ticketSalesPromotionRelaList.add(salesPromotion);
			}
		}
		return promotionDetailList;
	}

	/**
	 * 保存券分摊记录（19列），并按记录汇总各销售明细的券分摊金额
	 * @param conn 保存记录的连接
	 * @param salesGoodsList 销售商品，设置券分摊金额
	 * @param ticketRecordList 券分摊记录，第6列为销售明细ID，第14列为分摊金额
	 * @param sqlKey 保存语句，为null时使用券分摊记录保存语句
	 */
	public static void insertTicketShareRelation(Connection conn, List<GoodsSalesDetail> salesGoodsList, List<Object[]> ticketRecordList,
			String sqlKey) throws SQLException {
		if (CommonUtils.isEmptyForList(ticketRecordList)) {
			return;
		}
		// Each line's ticket share is replaced, not added to, by the sum of records pointing at
		// it, e.g. 300 and 200 set 500; lines without records keep their value.
		if (CommonUtils.isNotEmptyForList(salesGoodsList)) {
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				long shareMoney = 0L;
				boolean hasShare = false;
				for (Object[] record : ticketRecordList) {
					if (null != goodsItem.getId() && goodsItem.getId().equals(record[5]) && null != record[13]) {
						// Index 13 is read as a Number, so any numeric type stored there sums.
						shareMoney += ((Number) record[13]).longValue();
						hasShare = true;
					}
				}
				if (hasShare) {
					goodsItem.setShareTicketMoney(shareMoney);
				}
			}
		}
		// The sized toArray builds the Object[][] batchSave takes, and every record goes in one
		// batch.
		DataBaseHelper.batchSave(conn, null == sqlKey ? "goods.insert.ticketShareRelation" : sqlKey,
				ticketRecordList.toArray(new Object[ticketRecordList.size()][]));
	}

	/**
	 * 汇总各销售明细的促销分摊与券分摊金额，设置到销售商品并更新销售明细的分摊金额
	 */
	public static void calGoodsSalesDetailShareMoney(Connection conn, List<GoodsSalesDetail> salesGoodsList,
			List<GoodsSalesPromotion> goodsSalesPromotionList, List<GoodsSalesPromotion> goodsSalesPromotionRelaList,
			List<GoodsSalesPromotion> ticketSalesPromotionRelaList) throws SQLException {
		if (CommonUtils.isEmptyForList(salesGoodsList)) {
			return;
		}
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			Long promShare = sumShareMoney(goodsItem.getId(), goodsSalesPromotionList);
			Long relaShare = sumShareMoney(goodsItem.getId(), goodsSalesPromotionRelaList);
			Long ticketShare = sumShareMoney(goodsItem.getId(), ticketSalesPromotionRelaList);
			// The promotion share sums the plain and relation promotion records and is set only
			// when one of them had a share; lines without records keep their values.
			if (null != promShare || null != relaShare) {
				goodsItem.setSharePromMoney(CommonUtils.isNullLong(promShare) + CommonUtils.isNullLong(relaShare));
			}
			if (null != ticketShare) {
				goodsItem.setShareTicketMoney(ticketShare);
			}
			if (null != promShare || null != relaShare || null != ticketShare) {
				// The stored total is ticket plus promotion share, using values already on the
				// line for a part with no new record, e.g. a new ticket share of 500 and an
				// earlier promotion share of 200 save 700.
				DataBaseHelper.update(conn, "goods.update.salesDetailShareMoney",
						CommonUtils.isNullLong(goodsItem.getShareTicketMoney()) + CommonUtils.isNullLong(goodsItem.getSharePromMoney()),
						goodsItem.getId());
			}
		}
	}

	private static Long sumShareMoney(String detailId, List<GoodsSalesPromotion> salesPromotionList) {
		if (null == detailId || CommonUtils.isEmptyForList(salesPromotionList)) {
			return null;
		}
		// null means no record carried a share, which differs from a sum of 0 and tells callers
		// whether to overwrite.
		Long shareMoney = null;
		for (GoodsSalesPromotion salesPromotion : salesPromotionList) {
			if (detailId.equals(salesPromotion.getSalesDetailId()) && null != salesPromotion.getShareMoney()) {
				shareMoney = CommonUtils.isNullLong(shareMoney) + salesPromotion.getShareMoney();
			}
		}
		return shareMoney;
	}

	// ---------------------------------------------------------------- 积分

	/**
	 * 计算会员购买商品的积分倍率（每单位成交金额的积分）：取会员等级的积分倍率，
	 * 超级会员取其所属会员等级与会员本身倍率中较大者；积分规则限制的商品为0
	 * @return 积分倍率，非会员或无倍率时为0
	 */
	public static float calPoints(String memberId, String goodsId, Connection connH2DB, Connection mySqlConn, String superMemberId)
			throws SQLException {
		if (StringUtils.isNullOrEmpty(memberId)) {
			return 0f;
		}
		// Goods listed under entity type "goods" earn nothing; the cast trusts the context entry
		// to be that list.
		List<MsShopLoyaltyRuleAstrict> ruleAstrictList = (List<MsShopLoyaltyRuleAstrict>) Global.getContext("loyaltyRuleAstrict");
		if (isRuleAstrict(ruleAstrictList, "goods", goodsId)) {
			return 0f;
		}
		// The member comes from the local copy first and from the server only when missing
		// locally.
		MsMemberDef msMember = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query", new Object[] { memberId });
		if (null == msMember && null != mySqlConn) {
			msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[] { memberId });
		}
		BigDecimal loyaltyMultiple = null == msMember ? null : msMember.getLoyaltyMultiple();
		// For a super member the level multiple replaces the member's own only when strictly
		// larger, e.g. own 1.5 and level 2 give 2, while a level of 1 keeps 1.5.
		if (!StringUtils.isNullOrEmpty(superMemberId) && null != mySqlConn) {
			MsSuperMemberGrade superMemberGrade = DataBaseHelper.queryOne(mySqlConn, MsSuperMemberGrade.class,
					"msSuperMemberGradeById.query", new Object[] { superMemberId });
			if (null != superMemberGrade && !StringUtils.isNullOrEmpty(superMemberGrade.getMemberLevelId())) {
				MsMemberLevel memberLevel = DataBaseHelper.queryOne(mySqlConn, MsMemberLevel.class, "goods.query.memberLevelById",
						new Object[] { superMemberGrade.getMemberLevelId() });
				if (null != memberLevel && null != memberLevel.getLoyaltyMultiple()
						&& (null == loyaltyMultiple || memberLevel.getLoyaltyMultiple().compareTo(loyaltyMultiple) > 0)) {
					loyaltyMultiple = memberLevel.getLoyaltyMultiple();
				}
			}
		}
		// Converting to float approximates decimal multiples such as 1.1.
		return null == loyaltyMultiple ? 0f : loyaltyMultiple.floatValue();
	}

	/**
	 * 按积分规则限制计算商品行积分：积分倍率 × 本行可积分的支付金额。
	 * 参与不计积分促销（pointCalculateFlag为0）或使用了限制券类的商品行不积分，限制的支付方式不计入积分金额
	 * @param detailId 销售明细ID，支付分摊明细的info2
	 * @param payDetailList 支付分摊明细
	 * @param relationList 商品促销关系
	 * @param ruleAstrictList 积分规则限制
	 * @param autoPromotionList 自动促销关系
	 * @param indexId 商品行索引
	 * @param ticketClassMap 券ID对应的券信息
	 * @param promotionDetailList 券分摊明细
	 * @return 积分
	 */
	public static double calMemberPoints(String memberId, String goodsId, Connection connH2DB, Connection mySqlConn, String detailId,
			List<GoodsSalesPayDetail> payDetailList, List<GoodsPromotionRelationPojo> relationList,
			List<MsShopLoyaltyRuleAstrict> ruleAstrictList, List<GoodsPromotionRelationPojo> autoPromotionList, String indexId,
			Map<String, GoodsTicket> ticketClassMap, List<GoodsSalesPromotionDetail> promotionDetailList, String superMemberId)
			throws SQLException {
		// calPoints checks goods against the context list; this second check uses the
		// ruleAstrictList argument.
		float rate = calPoints(memberId, goodsId, connH2DB, mySqlConn, superMemberId);
		if (rate <= 0 || isRuleAstrict(ruleAstrictList, "goods", goodsId)) {
			return 0d;
		}
		// A manual or automatic promotion with pointCalculateFlag "0" on this line cancels the
		// line's points entirely.
		if (isNoPointPromotion(relationList, indexId, goodsId) || isNoPointPromotion(autoPromotionList, indexId, goodsId)) {
			return 0d;
		}
		if (CommonUtils.isNotEmptyForList(promotionDetailList) && null != ticketClassMap) {
			for (GoodsSalesPromotionDetail promotionDetail : promotionDetailList) {
				// Only ticket shares on this sale line count, and one ticket of a restricted class
				// cancels all its points.
				if (null == detailId || !detailId.equals(promotionDetail.getSalesDetailId())) {
					continue;
				}
				GoodsTicket ticket = ticketClassMap.get(promotionDetail.getTicketId());
				if (null != ticket && isRuleAstrict(ruleAstrictList, "ticketClass", ticket.getClassId())) {
					return 0d;
				}
			}
		}
		long pointMoney = 0L;
		if (CommonUtils.isNotEmptyForList(payDetailList)) {
			for (GoodsSalesPayDetail payDetail : payDetailList) {
				// Pay details tie to the line through info2, and restricted pay ways are left out,
				// e.g. cash 800 plus a restricted pay way of 200 at rate 1.5 gives 1200.
				if (null != detailId && detailId.equals(payDetail.getInfo2()) && !isRuleAstrict(ruleAstrictList, "payWay", payDetail.getPayWay())) {
					pointMoney += CommonUtils.isNullLong(payDetail.getPayMoney());
				}
			}
		}
		// The fraction is kept; rounding is left to callers.
		return pointMoney * (double) rate;
	}

	private static boolean isNoPointPromotion(List<GoodsPromotionRelationPojo> relationList, String indexId, String goodsId) {
		if (CommonUtils.isEmptyForList(relationList)) {
			return false;
		}
		for (GoodsPromotionRelationPojo relation : relationList) {
			// Same rule as matchRelation, applied to the raw indexId and goodsId values.
			boolean matched = !StringUtils.isNullOrEmpty(relation.getIndexId()) && !StringUtils.isNullOrEmpty(indexId)
					? relation.getIndexId().equals(indexId) : null != goodsId && goodsId.equals(relation.getGoodsId());
			if (matched && "0".equals(relation.getPointCalculateFlag())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isRuleAstrict(List<MsShopLoyaltyRuleAstrict> ruleAstrictList, String entityType, String entityValue) {
		// A null value or an empty list means not restricted; type and value must both match
		// exactly.
		if (CommonUtils.isEmptyForList(ruleAstrictList) || null == entityValue) {
			return false;
		}
		for (MsShopLoyaltyRuleAstrict ruleAstrict : ruleAstrictList) {
			if (entityType.equals(ruleAstrict.getEntityType()) && entityValue.equals(ruleAstrict.getEntityValue())) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- 促销赠送账簿

	/**
	 * 整理本单的促销赠送账簿：只保留仍在促销关系中的促销，设置销售单、会员及对应的销售明细
	 * @return 赠送账簿列表，无会员或无赠送时为空列表
	 */
	public static List<GoodsSalesPromotionAcctBook> dealGoodsSalesPromotionAcctBook(String salesNo, String memberId,
			List<GoodsPromotionRelationPojo> relationList, List<GoodsSalesPromotionAcctBook> promotionAcctBookList,
			List<GoodsSalesDetail> salesGoodsList) {
		List<GoodsSalesPromotionAcctBook> allAcctBookList = new ArrayList<>();
		if (StringUtils.isNullOrEmpty(memberId) || CommonUtils.isEmptyForList(promotionAcctBookList)
				|| CommonUtils.isEmptyForList(relationList)) {
			return allAcctBookList;
		}
		for (GoodsSalesPromotionAcctBook acctBook : promotionAcctBookList) {
			GoodsPromotionRelationPojo promotionRelation = null;
			for (GoodsPromotionRelationPojo relation : relationList) {
				// A book is kept only when its promotion is among this sale's relations and its
				// gift amount is nonzero.
				if (null != acctBook.getPromotionId() && acctBook.getPromotionId().equals(relation.getPromotionId())) {
					promotionRelation = relation;
					break;
				}
			}
			if (null == promotionRelation || CommonUtils.isNullLong(acctBook.getGiftAmount()) == 0) {
				continue;
			}
			// The input objects are changed in place, and those same objects are returned.
			acctBook.setSalesId(salesNo);
			acctBook.setMemberId(memberId);
			if (CommonUtils.isNotEmptyForList(salesGoodsList)) {
				for (GoodsSalesDetail goodsItem : salesGoodsList) {
					// The first line matching the promotion's relation becomes the sale line; with
					// none, salesDetailId keeps whatever it held.
					if (matchRelation(promotionRelation, goodsItem)) {
						acctBook.setSalesDetailId(goodsItem.getId());
						break;
					}
				}
			}
			allAcctBookList.add(acctBook);
		}
		return allAcctBookList;
	}

	/**
	 * 保存促销赠送账簿记录。在线支付时记录为待充值（状态0），支付成功后由rechargeForPromotionUpdate充值；
	 * 否则立即充值到会员账簿（状态1）
	 * @param operType P 销售赠送，PR 退货扣回（金额取负）
	 */
	public static void rechargeForPromotion(Connection conn, Connection mySqlConn, List<GoodsSalesPromotionAcctBook> allAcctBookList,
			boolean isOnlinePay, String date, User currentUser, String memberId, String memberNo, String salesNo, String guideId,
			String oriSalesNo, String operType) throws SQLException {
		if (StringUtils.isNullOrEmpty(memberId) || CommonUtils.isEmptyForList(allAcctBookList)) {
			return;
		}
		for (GoodsSalesPromotionAcctBook acctBook : allAcctBookList) {
			// The sign is normalized, positive for a sale gift and negative for "PR" whatever sign
			// was passed, e.g. -300 stays -300 under PR and becomes 300 under P.
			long giftAmount = Math.abs(CommonUtils.isNullLong(acctBook.getGiftAmount()));
			if ("PR".equals(operType)) {
				giftAmount = 0 - giftAmount;
			}
			acctBook.setGiftAmount(giftAmount);
			acctBook.setSalesId(salesNo);
			acctBook.setMemberId(memberId);
			boolean recharged = false;
			// Online payment defers the recharge; rechargeAcctBook also returns false when the
			// member lacks the book, so that row is saved with status "0" as well.
			if (!isOnlinePay) {
				recharged = rechargeAcctBook(mySqlConn, acctBook, date, currentUser, memberId, memberNo, salesNo, oriSalesNo, operType);
			}
			acctBook.setStatus(recharged ? "1" : "0");
			// A new id is assigned on every call, so calling twice with the same list saves two
			// rows per book.
			acctBook.setId("AB" + SnowIdUtils.uniqueLong());
			List<Object> argsList = new ArrayList<>();
			argsList.add(acctBook.getId());
			argsList.add(acctBook.getSalesId());
			argsList.add(acctBook.getSalesDetailId());
			argsList.add(acctBook.getOriDetailId());
			argsList.add(acctBook.getPromotionId());
			argsList.add(acctBook.getAcctBookId());
			argsList.add(acctBook.getAcctDefId());
			argsList.add(memberId);
			argsList.add(acctBook.getName());
			argsList.add(acctBook.getEntityType());
			argsList.add(acctBook.getGiftAmount());
			argsList.add(acctBook.getStatus());
			argsList.add(currentUser.getId());
			argsList.add(date);
			argsList.add(currentUser.getId());
			argsList.add(date);
			argsList.add(guideId);
			argsList.add("0");
			// The record goes to the server connection, together with any balance change made
			// above.
			DataBaseHelper.save(mySqlConn, "goods.insert.salesPromotionAcctBook", argsList.toArray());
		}
	}

	/**
	 * 在线支付成功后为待充值（状态0）的促销赠送账簿充值，并更新为已充值（状态1）
	 * @param operType P 销售赠送，PR 退货扣回
	 */
	public static void rechargeForPromotionUpdate(Connection conn, Connection mySqlConn, List<GoodsSalesPromotionAcctBook> allAcctBookList,
			boolean isOnlinePay, String date, User currentUser, String memberId, String memberNo, String salesNo, String guideId,
			String oriSalesNo, String operType) throws SQLException {
		if (StringUtils.isNullOrEmpty(memberId) || CommonUtils.isEmptyForList(allAcctBookList)) {
			return;
		}
		for (GoodsSalesPromotionAcctBook acctBook : allAcctBookList) {
			// Only rows with status "0" or null are processed; recharged rows are skipped.
			if (!"0".equals(acctBook.getStatus()) && null != acctBook.getStatus()) {
				continue;
			}
			// The recharge runs only when isOnlinePay is false; the update then stores the status
			// and the acctDefId that rechargeAcctBook may have just filled in.
			if (!isOnlinePay && rechargeAcctBook(mySqlConn, acctBook, date, currentUser, memberId, memberNo, salesNo, oriSalesNo, operType)) {
				acctBook.setStatus("1");
			}
			DataBaseHelper.update(mySqlConn, "goods.update.salesPromotionAcctBookStatus", acctBook.getStatus(), acctBook.getAcctDefId(),
					currentUser.getId(), date, acctBook.getId());
		}
	}

	/**
	 * 按赠送金额变动会员账簿的赠送余额，并记录账簿变动日志
	 * @return 会员未开通该账簿时为false
	 */
	private static boolean rechargeAcctBook(Connection mySqlConn, GoodsSalesPromotionAcctBook acctBook, String date, User currentUser,
			String memberId, String memberNo, String salesNo, String oriSalesNo, String operType) throws SQLException {
		MsAcctBookDef msAcctBook;
		// A known acctDefId reads that book directly; otherwise the member's book of the given
		// acctBookId is looked up.
		if (!StringUtils.isNullOrEmpty(acctBook.getAcctDefId())) {
			msAcctBook = DataBaseHelper.queryOne(mySqlConn, MsAcctBookDef.class, "MsAcctBookById.queryLock",
					new Object[] { acctBook.getAcctDefId(), memberId });
		} else {
			msAcctBook = DataBaseHelper.queryOne(mySqlConn, MsAcctBookDef.class, "goods.query.msAcctBookDefByBookId",
					new Object[] { memberId, acctBook.getAcctBookId() });
		}
		if (null == msAcctBook) {
			LOG.error("会员未开通促销赠送的账簿：memberId={}, acctBookId={}", memberId, acctBook.getAcctBookId());
			return false;
		}
		// The found id is written back, so the caller later stores which book was credited.
		acctBook.setAcctDefId(msAcctBook.getId());
		long giftAmount = CommonUtils.isNullLong(acctBook.getGiftAmount());
		long balance = CommonUtils.isNullLong(msAcctBook.getBalance());
		long giftBalance = CommonUtils.isNullLong(msAcctBook.getGiftBalance());
		// Only the gift balance changes, e.g. balance 1000, gift 200 and gift amount 300 log a
		// total of 1200 before and 1500 after, with the gift going from 200 to 500.
		long afterGiftBalance = giftBalance + giftAmount;

		// Twenty-three positional values: 12 to 14 log the unchanged cash side and 15 to 18 the
		// gift side.
		Object[] logArgs = new Object[23];
		logArgs[0] = PosUtils.getSecondSequence(4) + SnowIdUtils.uniqueLong();
		logArgs[1] = memberId;
		logArgs[2] = memberNo;
		logArgs[3] = currentUser.getOfficeId();
		logArgs[4] = balance + giftBalance;
		logArgs[5] = giftAmount;
		logArgs[6] = balance + afterGiftBalance;
		logArgs[7] = operType;
		logArgs[8] = "promotion";
		logArgs[9] = salesNo;
		logArgs[10] = oriSalesNo;
		logArgs[11] = msAcctBook.getId();
		logArgs[12] = balance;
		logArgs[13] = 0L;
		logArgs[14] = balance;
		logArgs[15] = giftBalance;
		logArgs[16] = giftAmount;
		logArgs[17] = afterGiftBalance;
		logArgs[18] = giftAmount;
		logArgs[19] = currentUser.getId();
		logArgs[20] = date;
		logArgs[21] = acctBook.getPromotionId();
		logArgs[22] = "0";
		// The log is written before the balance update on the same server connection, and neither
		// is committed here.
		DataBaseHelper.save(mySqlConn, "msAcctBookConsumeLog.Insert", logArgs);
		DataBaseHelper.update(mySqlConn, "msAcctBookDefByIdOfConsume.update", balance, afterGiftBalance, currentUser.getId(), date,
				msAcctBook.getId(), memberId);
		return true;
	}

	/**
	 * 计算储值退货应退回的赠送金：按原单会员卡支付中赠送金所占比例计算，不超过原单使用的赠送金
	 * @param salesNo 原销售单号
	 * @param realPay 退货实付金额
	 * @return 退回赠送金金额
	 */
	public static long getMemberGiftRefundBalance(String salesNo, long realPay) throws SQLException {
		Connection mySqlConn = null;
		try {
			mySqlConn = DataBaseHelper.getMysqlConn();
			List<GoodsSalesPayDetail> payDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPayDetail.class,
					"salesPayDetail.query", new Object[] { salesNo });
			long payMoney = 0L;
			long giftBalance = 0L;
			if (null != payDetailList) {
				// Only memberpay details of the original sale count, summing their pay money and
				// gift balance.
				for (GoodsSalesPayDetail payDetail : payDetailList) {
					if ("memberpay".equals(payDetail.getPayWay())) {
						payMoney += CommonUtils.isNullLong(payDetail.getPayMoney());
						giftBalance += CommonUtils.isNullLong(payDetail.getGiftBalance());
					}
				}
			}
			if (payMoney <= 0 || giftBalance <= 0) {
				return 0L;
			}
			// The gift refund is |realPay| × gift / pay rounded down and capped at the gift used,
			// e.g. pay 1000 with gift 200 and a refund of 500 gives 100.
			long giftRefund = BigDecimal.valueOf(Math.abs(realPay)).multiply(BigDecimal.valueOf(giftBalance))
					.divide(BigDecimal.valueOf(payMoney), 0, BigDecimal.ROUND_DOWN).longValue();
			return Math.min(giftRefund, giftBalance);
		} finally {
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
	}

	// ---------------------------------------------------------------- 改价记录

	/**
	 * 记录销售明细使用的改价申请（手工折扣记录改价申请ID且折扣值不为0的明细）
	 * @param memberId 会员ID
	 * @param salesId 销售单号
	 * @param salesGoodsList 销售明细
	 * @param date 时间
	 */
	public static void saveGoodsDiscussPriceLog(Connection conn, Connection mySqlConn, String memberId, String salesId,
			List<GoodsSalesDetail> salesGoodsList, String date) throws SQLException {
		if (CommonUtils.isEmptyForList(salesGoodsList)) {
			return;
		}
		User currentUser = (User) Global.getContext("currentUser");
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			// Only lines with a price change id and a nonzero disValue are recorded.
			if (StringUtils.isNullOrEmpty(goodsItem.getManualDiscount()) || goodsItem.getDisValue() == 0) {
				continue;
			}
			GoodsDiscussPriceLog priceLog = new GoodsDiscussPriceLog();
			priceLog.setId("DP" + SnowIdUtils.uniqueLong());
			priceLog.setOfficeId(currentUser.getOfficeId());
			priceLog.setGuideId(goodsItem.getGuideId());
			priceLog.setMachineId(Global.getMachineId());
			priceLog.setMemberId(memberId);
			priceLog.setCashierId(currentUser.getId());
			priceLog.setSalesId(salesId);
			priceLog.setSalesDetailId(goodsItem.getId());
			priceLog.setGoodsDiscussId(goodsItem.getManualDiscount());
			priceLog.setDisValue(goodsItem.getDisValue());
			priceLog.setTaskSynStatus("0");
			// 本地改价记录由触发器同步到服务器
			DataBaseHelper.save(conn, "goods.insert.goodsDiscussPriceLog", priceLog.getId(), priceLog.getOfficeId(),
					priceLog.getGuideId(), priceLog.getMachineId(), priceLog.getMemberId(), priceLog.getCashierId(), priceLog.getSalesId(),
					priceLog.getSalesDetailId(), priceLog.getGoodsDiscussId(), priceLog.getDisValue(), priceLog.getTaskSynStatus(),
					currentUser.getId(), date, currentUser.getId(), date, "0");
		}
	}

	/**
	 * 退货时还原原销售明细的改价记录（标记为删除并待同步）
	 * @param oriSalesId 原销售单号
	 * @param refundSalesId 退货单号
	 * @param refundGoodsList 退货明细，oriDetailId为原销售明细ID
	 * @param date 时间
	 */
	public static void rollbackGoodsDiscussPriceLog(Connection conn, Connection mySqlConn, String oriSalesId, String refundSalesId,
			List<GoodsSalesDetail> refundGoodsList, String date) throws SQLException {
		if (CommonUtils.isEmptyForList(refundGoodsList)) {
			return;
		}
		User currentUser = (User) Global.getContext("currentUser");
		for (GoodsSalesDetail goodsItem : refundGoodsList) {
			// The original line is oriDetailId, or the refund line's own id when that is blank.
			String oriDetailId = StringUtils.isNullOrEmpty(goodsItem.getOriDetailId()) ? goodsItem.getId() : goodsItem.getOriDetailId();
			// 原单改价记录在本地库找不到时更新服务器
			int updateFlag = DataBaseHelper.update(conn, "goods.update.goodsDiscussPriceLogRollback", "0", refundSalesId,
					currentUser.getId(), date, oriSalesId, oriDetailId);
			// With no server connection, rows not found locally are left as they are.
			if (updateFlag == 0 && null != mySqlConn) {
				DataBaseHelper.update(mySqlConn, "goods.update.goodsDiscussPriceLogRollback", "0", refundSalesId, currentUser.getId(),
						date, oriSalesId, oriDetailId);
			}
		}
	}

	// ---------------------------------------------------------------- 送货上门

	/**
	 * 送货上门订单支付成功：外卖单更新为已支付，配货单按是否备货更新状态
	 * @param prepareGoods 是否需要门店备货
	 */
	public static void updateMsSendGoodsOrderDef(Connection mySqlConn, Connection conn, String salesId, boolean prepareGoods,
			User currentUser) throws SQLException {
		String date = Global.getCurDateTime();
		// 外卖单状态：1 配货中，0 待接单
		String takeOutStatus = prepareGoods ? "1" : "0";
		// Both updates run on the server connection and are keyed by salesId.
		DataBaseHelper.update(mySqlConn, "goods.update.goodsTakeOutPaid", "1", takeOutStatus, currentUser.getId(), date, salesId);
		// 配货单：exField1 支付状态，1 已支付
		DataBaseHelper.update(mySqlConn, "goods.update.msSendGoodsOrderDefPaid", "1", prepareGoods ? "prepare" : "wait",
				currentUser.getId(), date, salesId);
	}

	/**
	 * 送货上门订单重新支付成功：更新外卖单与配货单状态，并按运费支付分摊明细更新外卖单实付运费
	 * @param prepareGoods 是否需要门店备货，null视为否
	 * @param memberId 会员ID
	 * @param freightPayList 运费支付分摊明细
	 */
	public static void repeatUpdateMsSendGoodsOrderDef(Connection mySqlConn, Connection conn, String salesId, Boolean prepareGoods,
			User currentUser, String memberId, List<GoodsSalesPayDetail> freightPayList) throws SQLException {
		updateMsSendGoodsOrderDef(mySqlConn, conn, salesId, Boolean.TRUE.equals(prepareGoods), currentUser);
		if (CommonUtils.isEmptyForList(freightPayList)) {
			return;
		}
		// Real freight sums the freight pay details, e.g. 500 in cash and 300 by member card give
		// 800.
		long realFreight = 0L;
		for (GoodsSalesPayDetail payDetail : freightPayList) {
			realFreight += CommonUtils.isNullLong(payDetail.getPayMoney());
		}
		DataBaseHelper.update(mySqlConn, "goods.update.goodsTakeOutRealFreight", realFreight, memberId, currentUser.getId(),
				Global.getCurDateTime(), salesId);
	}

	// ---------------------------------------------------------------- 在线支付的券处理

	/**
	 * 在线支付成功后，本单赠送的锁定券解锁为可用
	 * @param salesId 销售单号
	 */
	public static void dealSendTicketsByOnlinePay(String salesId) throws SQLException {
		Connection mySqlConn = null;
		try {
			// Opens and commits its own server connection, so the unlock persists apart from the
			// caller's transaction.
			mySqlConn = DataBaseHelper.getMysqlConn();
			List<GoodsTicket> sendTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "GoodTicketBySaleNo.queryByOneline",
					new Object[] { salesId });
			if (CommonUtils.isEmptyForList(sendTicketList)) {
				return;
			}
			User currentUser = (User) Global.getContext("currentUser");
			String date = Global.getCurDateTime();
			Object[][] ticketUpdateArray = new Object[sendTicketList.size()][7];
			int i = 0;
			for (GoodsTicket ticket : sendTicketList) {
				// Seven values per ticket for salesRefundSendTicket.update, the last being the
				// ticket id; every ticket is written with status "01".
				ticketUpdateArray[i][0] = "01";
				ticketUpdateArray[i][1] = null;
				ticketUpdateArray[i][2] = currentUser.getId();
				ticketUpdateArray[i][3] = date;
				ticketUpdateArray[i][4] = ticket.getRemarks();
				ticketUpdateArray[i][5] = "1";
				ticketUpdateArray[i][6] = ticket.getId();
				i++;
			}
			DataBaseHelper.batchSave(mySqlConn, "salesRefundSendTicket.update", ticketUpdateArray);
			mySqlConn.commit();
		} finally {
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
	}

	/**
	 * 在线支付成功后，核销本单商品使用的券
	 * @return 成功为"SUCCESS"，否则为错误结果JSON
	 */
	public static String dealUseTicketsByOnelinePay(Connection conn, Connection mySqlConn, String salesId, String memberId)
			throws SQLException {
		List<GoodsSalesDetail> salesGoodsList = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class, "goodsalesdetails.query",
				new Object[] { salesId });
		// Sale lines are read locally first and from the server when the local copy has none.
		if (CommonUtils.isEmptyForList(salesGoodsList)) {
			salesGoodsList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "goodsalesdetails.query", new Object[] { salesId });
		}
		return consumeSalesTickets(mySqlConn, salesId, memberId, salesGoodsList);
	}

	/**
	 * 预售单在线支付成功后，核销预售商品使用的券
	 * @return 成功为"SUCCESS"，否则为错误结果JSON
	 */
	public static String dealUseTicketsByOnelinePayForPreSales(Connection mySqlConn, String salesId, String memberId,
			List<GoodsSalesDetail> salesGoodsList) throws SQLException {
		return consumeSalesTickets(mySqlConn, salesId, memberId, salesGoodsList);
	}

	private static String consumeSalesTickets(Connection mySqlConn, String salesId, String memberId, List<GoodsSalesDetail> salesGoodsList)
			throws SQLException {
		if (CommonUtils.isEmptyForList(salesGoodsList)) {
			return "SUCCESS";
		}
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
				continue;
			}
			GoodsTicket ticketInfo = GoodsTicketService.queryTicketInfoById(mySqlConn, goodsItem.getTicketId());
			// Missing tickets and those already at status "02" are skipped, so repeating the call
			// does not consume a ticket twice.
			if (null == ticketInfo || "02".equals(ticketInfo.getStatus())) {
				continue;
			}
			GoodsTicket cond = new GoodsTicket();
			cond.setId(goodsItem.getTicketId());
			cond.setStatus("02");
			if (null != goodsItem.getDealPrice() && null != goodsItem.getSalesNumber()) {
				// The consumed money is |dealPrice × number|, e.g. -500 × 1 gives "500"; a missing
				// value leaves it unset.
				cond.setMoney(String.valueOf(Math.abs(goodsItem.getDealPrice() * goodsItem.getSalesNumber())));
			}
			cond.setUsedTime(Global.getCurrentDateTime());
			cond.setPromotionId(ticketInfo.getPromotionId());
			cond.setClassId(ticketInfo.getClassId());
			cond.setNo(ticketInfo.getNo());
			cond.setExField9(salesId);
			String result = GoodsTicketService.consumeTicket(cond, memberId, mySqlConn);
			// The first non-null result stops the loop and is returned, while tickets consumed
			// before it stay consumed.
			if (null != result) {
				return result;
			}
		}
		return "SUCCESS";
	}

	/**
	 * 退货在线退款成功后，退回退货商品使用的券
	 * @param refundSalesId 退货单号
	 * @param memberId 会员ID
	 * @param oriSalesNo 原销售单号，退货明细查不到时按原单明细退回
	 */
	public static void refundUseTicketsByOnelinePay(Connection conn, Connection mySqlConn, String refundSalesId, String memberId,
			String oriSalesNo) throws SQLException {
		// Lines come from three sources in turn: local refund lines, server refund lines, then the
		// original sale's lines.
		List<GoodsSalesDetail> refundGoodsList = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class, "goodsalesdetails.query",
				new Object[] { refundSalesId });
		if (CommonUtils.isEmptyForList(refundGoodsList)) {
			refundGoodsList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "goodsalesdetails.query",
					new Object[] { refundSalesId });
		}
		if (CommonUtils.isEmptyForList(refundGoodsList) && !StringUtils.isNullOrEmpty(oriSalesNo)) {
			refundGoodsList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "goodsalesdetails.query",
					new Object[] { oriSalesNo });
		}
		if (CommonUtils.isEmptyForList(refundGoodsList)) {
			return;
		}
		for (GoodsSalesDetail goodsItem : refundGoodsList) {
			if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
				continue;
			}
			GoodsTicket ticketInfo = GoodsTicketService.queryTicketInfoById(mySqlConn, goodsItem.getTicketId());
			// 只退回本会员已核销的券
			if (null != ticketInfo && "02".equals(ticketInfo.getStatus())
					&& (StringUtils.isNullOrEmpty(memberId) || memberId.equals(ticketInfo.getMemberId()))) {
				// A blank memberId lets a consumed ticket be returned whatever member it belongs
				// to.
				GoodsTicketService.refundTicket(goodsItem.getTicketId(), mySqlConn);
			}
		}
	}

	// ---------------------------------------------------------------- 销售明细扩展及库存

	/**
	 * 保存销售明细自定义扩展信息（销售员、提货员、业绩归属）
	 */
	public static void saveGoodsSalesDetailExtendInfo(Connection conn, String salesNo, String detailId, String goodsId, String guideId,
			String pickGuideId, String performanceBelongOfficeId, String performanceBelongGuideId, String date, String delFlag)
			throws SQLException {
		// Delegates with the four extra fields set to null.
		saveGoodsSalesDetailExtendInfo(conn, salesNo, detailId, goodsId, guideId, pickGuideId, performanceBelongOfficeId,
				performanceBelongGuideId, date, delFlag, null, null, null, null);
	}

	/**
	 * 保存销售明细自定义扩展信息（销售员、提货员、业绩归属、关联导购）
	 * @param exField5 关联导购ID
	 * @param exField6 关联导购机构ID
	 * @param exField7 扩展字段7
	 * @param exField8 扩展字段8
	 */
	public static void saveGoodsSalesDetailExtendInfo(Connection conn, String salesNo, String detailId, String goodsId, String guideId,
			String pickGuideId, String performanceBelongOfficeId, String performanceBelongGuideId, String date, String delFlag,
			String exField5, String exField6, String exField7, String exField8) throws SQLException {
		User currentUser = (User) Global.getContext("currentUser");
		List<Object> saleDetailsExtendInfoList = new ArrayList<>();
		// The id comes from the local SD_SEQ sequence on conn, and the following values are
		// positional for goods.insert.salesDetailExtendInfo, with remarks left null.
		saleDetailsExtendInfoList.add(SequeneceHelper.getSequenece("SD_SEQ", "E", conn));
		saleDetailsExtendInfoList.add(salesNo);
		saleDetailsExtendInfoList.add(detailId);
		saleDetailsExtendInfoList.add(goodsId);
		saleDetailsExtendInfoList.add(guideId);
		saleDetailsExtendInfoList.add(pickGuideId);
		saleDetailsExtendInfoList.add(performanceBelongOfficeId);
		saleDetailsExtendInfoList.add(performanceBelongGuideId);
		saleDetailsExtendInfoList.add(currentUser.getId());
		saleDetailsExtendInfoList.add(date);
		saleDetailsExtendInfoList.add(currentUser.getId());
		saleDetailsExtendInfoList.add(date);
		saleDetailsExtendInfoList.add(null);
		saleDetailsExtendInfoList.add(delFlag);
		saleDetailsExtendInfoList.add(exField5);
		saleDetailsExtendInfoList.add(exField6);
		saleDetailsExtendInfoList.add(exField7);
		saleDetailsExtendInfoList.add(exField8);
		DataBaseHelper.save(conn, "goods.insert.salesDetailExtendInfo", saleDetailsExtendInfoList.toArray());
	}

	/**
	 * 保存销售商品的防伪码登记（本地库）。登记项无原单信息时使用传入的原单号与原明细ID
	 * @param oriSalesNo 原销售单号，可为null
	 * @param oriDetailId 原销售明细ID，可为null
	 */
	public static void saveSecurityCode(Connection conn, String detailId, String salesNo, String goodsId, String salesPrice,
			String dealPrice, String guideId, String machineId, String cashierId, String type, String date, String salesDepartId,
			String delFlag, List<GoodsSalesDetailExtend> goodsSalesDetailExtendList, String oriSalesNo, String oriDetailId,
			String memberId) throws Exception {
		for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
			// Only blank original fields are filled, so entries already carrying an original sale
			// keep it.
			if (StringUtils.isNullOrEmpty(goodsSalesDetailExtend.getOriSalesNo())) {
				goodsSalesDetailExtend.setOriSalesNo(oriSalesNo);
			}
			if (StringUtils.isNullOrEmpty(goodsSalesDetailExtend.getOriDetailId())) {
				goodsSalesDetailExtend.setOriDetailId(oriDetailId);
			}
		}
		// conn is passed as both connections, so the registration goes to the local database only.
		DepositSalesUtils.saveSecurityCode(conn, conn, detailId, salesNo, goodsId, salesPrice, dealPrice, guideId, machineId, cashierId,
				type, date, salesDepartId, delFlag, goodsSalesDetailExtendList, memberId);
	}

	/**
	 * 按销售数量扣减门店商品库存，数量为负时增加库存
	 * @return 影响条数
	 */
	public static long updateGoodsInvCtrlQuantity(Connection conn, String goodsId, String officeId, long number) throws SQLException {
		// Returns the row count; 0 means no stock row for this goods and office, which is not
		// treated as an error.
		return DataBaseHelper.update(conn, "GoodsInvCtrlQuantityByDeposit.update", number, goodsId, officeId);
	}
}
