package com.belbelio.pos.goods;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.service.MsCardTypeDef;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class ThirdPlatformGroupUtils {

	private static void batchInsertExchangeDetail(Connection mySqlConn, List<GrpExtProdExchangeDetail> exchangeDetailList) throws SQLException {
		User currentUser = (User)Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		String createBy = currentUser.getId();
		// One row per detail. All rows share one timestamp and one user, used for both the create
		// and the update columns.
		Object[][] exchangeParamDetail = new Object[exchangeDetailList.size()][];
		String sqlKey = "grpExtExchangeDetail.insert";
		for (int i = 0; i < exchangeDetailList.size(); i++) {
			GrpExtProdExchangeDetail exchangeDetail = exchangeDetailList.get(i);
			// The column order must match the parameters of the grpExtExchangeDetail.insert
			// statement.
			exchangeParamDetail[i] = new Object[19];
			exchangeParamDetail[i][0] = exchangeDetail.getId();
			exchangeParamDetail[i][1] = exchangeDetail.getExchangeId();
			exchangeParamDetail[i][2] = exchangeDetail.getMemberId();
			exchangeParamDetail[i][3] = exchangeDetail.getPlatformType();
			exchangeParamDetail[i][4] = exchangeDetail.getEntityType();
			exchangeParamDetail[i][5] = exchangeDetail.getEntitySubType();
			exchangeParamDetail[i][6] = exchangeDetail.getEntityDefId();
			exchangeParamDetail[i][7] = exchangeDetail.getEntityId();
			exchangeParamDetail[i][8] = exchangeDetail.getBillId();
			exchangeParamDetail[i][9] = exchangeDetail.getBillDetailId();
			exchangeParamDetail[i][10] = createBy;
			exchangeParamDetail[i][11] = date;
			exchangeParamDetail[i][12] = createBy;
			exchangeParamDetail[i][13] = date;
			exchangeParamDetail[i][14] = exchangeDetail.getRemarks();
			exchangeParamDetail[i][15] = "0";
			exchangeParamDetail[i][16] = exchangeDetail.getExField1();
			exchangeParamDetail[i][17] = exchangeDetail.getExField2();
			exchangeParamDetail[i][18] = exchangeDetail.getExField3();
		}
		DataBaseHelper.batchSave(mySqlConn, sqlKey, exchangeParamDetail);
	}

	private static List<GoodsDetailValue> convertSpecialPrice(Connection conn, List<GoodsDetailValue> goodsDetailValueList, String officeId) throws SQLException {
		User currentUser = (User)Global.getContext("currentUser");
		try {
			officeId = (officeId != null) ? officeId : currentUser.getOfficeId();
			String goodsIdArray = "";
			// goods ids are inlined into the SQL text, so quotes are doubled
			for (GoodsDetailValue salesOrderDetail : goodsDetailValueList)
				goodsIdArray = goodsIdArray + "'" + String.valueOf(salesOrderDetail.getGoodsId()).replace("'", "''") + "',";
			// Drops the trailing comma. An empty goods list makes this substring(0, -1) and
			// throws, so callers must pass at least one entry.
			goodsIdArray = goodsIdArray.substring(0, goodsIdArray.length() - 1);
			String specialsSql = DataBaseHelper.getSql("GoodsDeptInfoSpecial.queryList");
			specialsSql = specialsSql.replace("{0}", goodsIdArray);
			// The office id is the only bound parameter. When none is given, the current user's
			// office is used.
			List<GoodsDeptSpecials> goodsDeptSpecialsList = DataBaseHelper.queryAll(conn, GoodsDeptSpecials.class, specialsSql, new Object[] { officeId });
			for (GoodsDetailValue goodsDetailValue : goodsDetailValueList) {
				GoodsDeptSpecials goodsDeptSpecials = null;
				if (CommonUtils.isNotEmptyForList(goodsDeptSpecialsList))
					for (GoodsDeptSpecials deptSpecials : goodsDeptSpecialsList) {
						if (deptSpecials.getGoodsId().equals(goodsDetailValue.getGoodsId())) {
							goodsDeptSpecials = deptSpecials;
							break;
						}
					}
				if (goodsDeptSpecials != null) {
					// Only non-null special prices, and a non-blank status, overwrite the list
					// entries. The entries are changed in place and the same list is returned.
					if (null != goodsDeptSpecials.getSpecialSalesPrice())
						goodsDetailValue.setSalesPrice(goodsDeptSpecials.getSpecialSalesPrice());
					if (null != goodsDeptSpecials.getSpecialMsPrice())
						goodsDetailValue.setMemberPrice(goodsDeptSpecials.getSpecialMsPrice());
					if (null != goodsDeptSpecials.getSpecialPurchasePrice())
						goodsDetailValue.setPurchasePrice(goodsDeptSpecials.getSpecialPurchasePrice());
					if (StringUtils.isNotBlank(goodsDeptSpecials.getSpecialStatus()))
						goodsDetailValue.setStatus(goodsDeptSpecials.getSpecialStatus());
				}
			}
		} catch (SQLException e) {
			throw e;
		}
		return goodsDetailValueList;
	}

	/**
	 * Prices are per unit. payPrice always equals dealPrice, and salesNumber holds the unit count.
	 */
	private static class GoodsWithPrice {
		protected GoodsDetailValue goodsDetailValue;

		protected String goodsId;

		protected Long disValue;

		protected Long salesPrice;

		protected Long payPrice;

		protected Long dealPrice;

		protected Long salesNumber;
	}

	private static class CardWithPrice {
		protected MsCardTypeDef msCardType;

		protected String cardTypeDefId;

		protected Long disValue;

		protected Long salesPrice;

		protected Long payPrice;

		protected Long dealPrice;

		protected Long salesNumber;
	}

	// Splits the real paid amount over the goods in proportion to their sales price;
	// the last entry takes the remainder.
	private static List<GoodsWithPrice> countGoodsDealPrice(List<GoodsDetailValue> goodsDetailValueList, GrpExtProdExchange exchange) {
		// An empty list returns an empty result.
		List<GoodsWithPrice> goodsWithPriceList = new ArrayList<>();
		long payMoney = exchange.getExtRealPayAmount();
		long allMoney = 0L;
		// Sorts the caller's list in place, largest count first, so the entry that absorbs the
		// remainder below has the smallest count and loses the least to integer division.
		goodsDetailValueList.sort((o1, o2) -> o2.getGoodsCount().intValue() - o1.getGoodsCount().intValue());
		for (GoodsDetailValue goodsDetailValue : goodsDetailValueList)
			allMoney += goodsDetailValue.getSalesPrice() * goodsDetailValue.getGoodsCount().intValue();
		long totalDealPrice = 0L;
		for (int i = 0; i < goodsDetailValueList.size(); i++) {
			GoodsDetailValue goodsDetailValue = goodsDetailValueList.get(i);
			long salePrice = goodsDetailValue.getSalesPrice();
			long count = goodsDetailValue.getGoodsCount().intValue();
			long dealPrice = 0L;
			if (allMoney > 0L) {
				// Per-unit share of the payment. Example: pay 1000, goods 300x2 and 100x1, so
				// allMoney is 700; the first gets 1000*300/700 = 428 per unit (856 in total).
				dealPrice = payMoney * salePrice / allMoney;
			} else {
				// With no positive list total, the payment is split evenly per unit. A count of 0
				// here throws ArithmeticException.
				dealPrice = payMoney / (goodsDetailValueList.size() * count);
			} 
			// The last entry takes whatever is left. In the example that is (1000-856)/1 = 144, so
			// the totals add up to exactly 1000. When the last count is above 1, any leftover
			// below that count is dropped.
			if (i == goodsDetailValueList.size() - 1)
				dealPrice = (payMoney - totalDealPrice) / count;
			totalDealPrice += dealPrice * count;
			GoodsWithPrice goodsWithPrice = new GoodsWithPrice();
			goodsWithPrice.goodsDetailValue = goodsDetailValue;
			goodsWithPrice.goodsId = goodsDetailValue.getGoodsId();
			goodsWithPrice.salesPrice = goodsDetailValue.getSalesPrice();
			goodsWithPrice.dealPrice = dealPrice;
			goodsWithPrice.payPrice = dealPrice;
			goodsWithPrice.salesNumber = count;
			// disValue is the per-unit discount and is never negative. An entry priced below its
			// share gets 0.
			if (goodsWithPrice.salesPrice > goodsWithPrice.dealPrice) {
				goodsWithPrice.disValue = goodsWithPrice.salesPrice - goodsWithPrice.dealPrice;
			} else {
				goodsWithPrice.disValue = 0L;
			}
			goodsWithPriceList.add(goodsWithPrice);
		}
		return goodsWithPriceList;
	}

	// Splits the real paid amount over the card types in proportion to their price;
	// the last entry takes the remainder.
	private static List<CardWithPrice> countCardDealPrice(List<MsCardTypeDef> msCardTypeDefList, GrpExtProdExchange exchange) {
		List<CardWithPrice> cardWithPriceList = new ArrayList<>();
		long payMoney = exchange.getExtRealPayAmount();
		long allMoney = 0L;
		// Same ordering rule as for goods: the largest sales number goes first, so the remainder
		// lands on the smallest count.
		msCardTypeDefList.sort((o1, o2) -> o2.getSalesNumber() - o1.getSalesNumber());
		for (MsCardTypeDef msCardTypeDef : msCardTypeDefList)
			allMoney += msCardTypeDef.getPrice() * msCardTypeDef.getSalesNumber();
		long totalDealPrice = 0L;
		for (int i = 0; i < msCardTypeDefList.size(); i++) {
			MsCardTypeDef msCardTypeDef = msCardTypeDefList.get(i);
			long salePrice = msCardTypeDef.getPrice();
			long count = msCardTypeDef.getSalesNumber();
			long dealPrice = 0L;
			if (allMoney > 0L) {
				dealPrice = payMoney * salePrice / allMoney;
			} else {
				// A sales number of 0 here throws ArithmeticException.
				dealPrice = payMoney / (msCardTypeDefList.size() * count);
			} 
			if (i == msCardTypeDefList.size() - 1)
				dealPrice = (payMoney - totalDealPrice) / count;
			totalDealPrice += dealPrice * count;
			CardWithPrice cardWithPrice = new CardWithPrice();
			cardWithPrice.msCardType = msCardTypeDef;
			cardWithPrice.cardTypeDefId = msCardTypeDef.getId();
			cardWithPrice.salesPrice = msCardTypeDef.getPrice();
			cardWithPrice.dealPrice = dealPrice;
			cardWithPrice.payPrice = dealPrice;
			cardWithPrice.salesNumber = count;
			if (cardWithPrice.salesPrice > cardWithPrice.dealPrice) {
				cardWithPrice.disValue = cardWithPrice.salesPrice - cardWithPrice.dealPrice;
			} else {
				cardWithPrice.disValue = 0L;
			}
			cardWithPriceList.add(cardWithPrice);
		}
		return cardWithPriceList;
	}

	// Effect mode "0": valid from now for the card's period; mode "3": fixed start and end dates.
	private static EffEntity getServiceEffTime(MsCardTypeDef msCardTypeDef) throws Exception {
		String effTime = null;
		String expireTime = null;
		if (null != msCardTypeDef.getEffMode()) {
			if ("0".equals(msCardTypeDef.getEffMode())) {
				effTime = Global.getCurDateTime();
				Date date = new Date();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(date);
				// A null card pay type makes this switch throw NullPointerException. An unmatched
				// type leaves expireTime null.
				switch (msCardTypeDef.getCardPayType()) {
				case "M":
					// A period of "-1", or a missing unit or period, leaves expireTime null.
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode()) && null != msCardTypeDef.getPeriodUnit() && null != msCardTypeDef.getPeriodDate() && !"-1".equals(msCardTypeDef.getPeriodDate())) {
						if ("Y".equals(msCardTypeDef.getPeriodUnit())) {
							// Calendar field 1 is YEAR, 2 is MONTH and 5 is DAY_OF_MONTH. For year
							// and month periods, one day is taken back, so a one-month period
							// started on the 10th ends on the 9th at 23:59:59.
							calendar.add(1, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							calendar.add(5, -1);
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
						if ("M".equals(msCardTypeDef.getPeriodUnit())) {
							calendar.add(2, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							calendar.add(5, -1);
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
						if ("D".equals(msCardTypeDef.getPeriodUnit())) {
							// Day periods are not shortened by one day, so a 1-day period ends
							// tomorrow at 23:59:59.
							calendar.add(5, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
					} 
					break;
				case "T":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode()) && null != msCardTypeDef.getPeriodUnit() && null != msCardTypeDef.getPeriodDate() && !"-1".equals(msCardTypeDef.getPeriodDate())) {
						if ("Y".equals(msCardTypeDef.getPeriodUnit())) {
							calendar.add(1, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							calendar.add(5, -1);
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
						if ("M".equals(msCardTypeDef.getPeriodUnit())) {
							calendar.add(2, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							calendar.add(5, -1);
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
						if ("D".equals(msCardTypeDef.getPeriodUnit())) {
							calendar.add(5, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
					} 
					break;
				case "NK":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode())) {
						calendar.add(1, 1);
						calendar.add(5, -1);
						expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
					} 
					break;
				case "JK":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode())) {
						calendar.add(2, 3);
						calendar.add(5, -1);
						expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
					} 
					break;
				case "YK":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode())) {
						calendar.add(2, 1);
						calendar.add(5, -1);
						expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
					} 
					break;
				case "BNK":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode())) {
						calendar.add(2, 6);
						calendar.add(5, -1);
						expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
					} 
					break;
				} 
			} 
			// Any effect mode other than "0" or "3" returns an EffEntity whose two times are both
			// null.
			if ("3".equals(msCardTypeDef.getEffMode())) {
				effTime = DateUtils.datetoStr(msCardTypeDef.getStartDate(), DateUtils.DATA_TIME_PATTERN);
				expireTime = DateUtils.datetoStr(msCardTypeDef.getEndDate(), DateUtils.DATA_TIME_PATTERN);
			} 
			EffEntity effEntity = new EffEntity(effTime, expireTime);
			return effEntity;
		} 
		// Only a null effect mode reaches this throw.
		throw new Exception("当前兑换的服务卡生效模式有误,请检查");
	}

	/**
	 * An immutable pair of formatted times. Either field may be null.
	 */
	private static class EffEntity {
		public final String effTime;

		public final String expireTime;

		public EffEntity(String effTime, String expireTime) {
			this.effTime = effTime;
			this.expireTime = expireTime;
		}
	}
}
