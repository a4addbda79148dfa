/*
 * Exchange orders are driven through the same calls the front end makes, in order. A sale's lines
 * are loaded with how many units may still be swapped, and the goods that may replace them are
 * listed and counted. A swap is added to a line by scanning a bar code, the lines are checked, and
 * they are finally submitted. A submission writes the order to the back office and moves stock in
 * both the local H2 database and the back-office MySQL database. The class also covers the price
 * rate setting, finding and reprinting an existing order, and the messages sent back for refusals.
 * All tests share one started support and one open shift cycle.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsExchangeUtils;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exchange orders, goods of a sale swapped for goods of the same brand, kind and price. Data:
 * stubs/arm/data/refunds.sql (sale RFS0001 of M001: 2 G001 at 2.00, 1 of them being refunded, and 1 G002;
 * the soda GRF01 of brand B01 and kind 01 at 2.00 like G001, the rye bread GRF02 like G002; exchange order
 * RFX0001 of sale RFS0002, 1 G001 swapped for GRF01 by guide 2002; sale RFS0006 of 1 G001 and 1 G002 to swap).
 */
public class ExchangeOrderJobTest {

	/**
	 * One line of sale RFS0001 as the front end sends it, with its swap list left as %s so that
	 * each call can fill in the list held so far. nowAllowExchangeNum 1 caps the line at one unit,
	 * and the prices are in hundredths: 200 is the 2.00 of G001.
	 */
	private static final String LINE = "{\"id\":\"RFD0101\",\"salesNo\":\"RFS0001\",\"goodsId\":\"G001\",\"barCode\":\"6900000000017\","
			+ "\"goodsName\":\"矿泉水\",\"brandId\":\"B01\",\"kindId\":\"K01\",\"salesPrice\":200,\"dealPrice\":200,\"salesNumber\":2,"
			+ "\"type\":\"pick\",\"nowAllowExchangeNum\":1,\"currentExchangeAmount\":0,\"goodsSalesExchangeDetailList\":%s}";

	@BeforeClass
	public static void start() throws Exception {
		// The shift cycle is opened once for every test, since submitting an exchange needs it.
		PosTestSupport.start();
		// the front end opens the cashier's shift cycle before it sells
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
	}

	private static String fail(String reply) {
		JSONObject json = JSON.parseObject(reply);
		// Used only where a refusal is expected; it returns the info message so the caller can
		// match part of it.
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}

	@Test
	public void goodsOfASaleAreSwappedForGoodsOfTheSameBrandKindAndPrice() {
		JSONArray lines = ok(GoodsExchangeUtils.queryExchangeGoodsSalesDetailBySalesNo("RFS0001", "1001")).getJSONObject("data")
				.getJSONArray("exchangeDetailList");
		assertEquals(2, lines.size());
		// G001 was sold twice and one unit is being refunded, which leaves 1 to swap.
		assertEquals(1, lines.getJSONObject(0).getLongValue("allowExchangeNum"));
		JSONArray goods = ok(GoodsExchangeUtils.getAllowExchangeGoodsListByLocal("G001", null, 1, 10)).getJSONObject("data")
				.getJSONArray("goodsBaseList");
		// The goods' own entry is listed first, then the only other good of the same brand, kind
		// and price.
		assertEquals("G001", goods.getJSONObject(0).getString("id"));
		assertEquals("GRF01", goods.getJSONObject(1).getString("id"));
		assertEquals(2, goods.size());
		// The filter 9011 narrows the two candidates to one, GRF01, whose bar code 6900000009011
		// contains it.
		assertEquals(1, ok(GoodsExchangeUtils.getAllowExchangeGoodsCountByLocal("G001", "9011")).getJSONObject("data").getLongValue("size"));

		// Scanning GRF01's bar code against an empty swap list adds an entry for it.
		JSONArray swapped = ok(GoodsExchangeUtils.addExchangeGoodsByBarCode("6900000009011", String.format(LINE, "[]"))).getJSONObject("data")
				.getJSONArray("goodsSalesExchangeDetailList");
		assertEquals("GRF01", swapped.getJSONObject(0).getString("newGoodsId"));
		// Scanning the same good again, with the list returned by the first scan, raises that
		// entry's exNum to 2 instead of adding a second entry; the allowed count is not enforced
		// at this step.
		swapped = ok(GoodsExchangeUtils.addExchangeGoodsByBarCode("6900000009011", String.format(LINE, swapped.toJSONString())))
				.getJSONObject("data").getJSONArray("goodsSalesExchangeDetailList");
		assertEquals(1, swapped.size());
		assertEquals(2, swapped.getJSONObject(0).getLongValue("exNum"));
		// 6900000000024 is G002's bar code, which belongs to another brand, so the scan is
		// refused.
		assertTrue(fail(GoodsExchangeUtils.addExchangeGoodsByBarCode("6900000000024", String.format(LINE, "[]"))).contains("品牌不一样"));

		ok(GoodsExchangeUtils.checkExchangeDate("[" + String.format(LINE, "[]") + "]"));
		// two units of a line of which one is left are refused
		String two = "[{\"newGoodsId\":\"GRF01\",\"exNum\":2,\"kindId\":\"K01\"}]";
		// An exNum of 2 against nowAllowExchangeNum 1 is refused only on submission.
		assertTrue(fail(GoodsExchangeUtils.submitExchangeDate("{}", "[" + String.format(LINE, two) + "]", "2002", "M001"))
				.contains("大于剩余可换货数量"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aPriceRateWidensTheRangeOfGoodsOffered() {
		// The map returned here is changed in place, so a copy is kept and restored in finally;
		// otherwise the rate would leak into the other tests.
		Map<String, Object> settings = (Map<String, Object>) Global.getGlobalCfg("arm-pos.properties");
		Map<String, Object> own = new HashMap<>(settings);
		try {
			SysOfficeConfig rate = new SysOfficeConfig();
			rate.setItemValue("-1,1");
			// The rate is -1,1 around the good's own price. G002, at 5.00, falls outside the
			// range, so only GRF02 itself is offered.
			settings.put("pos.exchange.goods.rate", rate);
			// 1% of 5.50 (the rye bread) is 0.055, taken as 0.06: goods from 5.44 to 5.56
			JSONArray goods = ok(GoodsExchangeUtils.getAllowExchangeGoodsListByLocal("GRF02", null, 1, 10)).getJSONObject("data")
					.getJSONArray("goodsBaseList");
			assertEquals(1, goods.size());
			assertEquals("GRF02", goods.getJSONObject(0).getString("id"));
			assertEquals(1, ok(GoodsExchangeUtils.getAllowExchangeGoodsCountByLocal("GRF02", null)).getJSONObject("data").getLongValue("size"));
		} finally {
			// The contents are swapped back rather than the reference, because Global keeps this
			// same map object.
			settings.clear();
			settings.putAll(own);
		}
	}

	@Test
	public void twoLinesOfASaleAreSwappedAndTheStockMovesHereAndInTheBackOffice() throws Exception {
		// Both lines of sale RFS0006, each already carrying a one-unit swap. Single quotes keep
		// the text readable and are turned into double quotes for the JSON.
		String lines = ("[{'id':'RFD0801','salesNo':'RFS0006','goodsId':'G001','barCode':'6900000000017','kindId':'K01','salesPrice':200,"
				+ "'dealPrice':200,'salesNumber':1,'type':'pick','goodsSalesExchangeDetailList':[{'newGoodsId':'GRF01','exNum':1,'kindId':'K01'}]},"
				+ "{'id':'RFD0802','salesNo':'RFS0006','goodsId':'G002','barCode':'6900000000024','kindId':'K02','salesPrice':500,'dealPrice':500,"
				+ "'salesNumber':1,'type':'pick','goodsSalesExchangeDetailList':[{'newGoodsId':'GRF02','exNum':1,'kindId':'K02'}]}]")
				.replace('\'', '"');
		// The snapshots are taken before submitting, in the order G001, G002, GRF01, GRF02, which
		// matches the order of moved below.
		long[] here = stock("select quantity from goods_inv_ctrl where office_id = '1001' and goods_id = ?", true);
		long[] there = stock("select quantity from goods_inv_ctrl where office_id = '1001' and goods_id = ?", false);
		String exchangeNo = ok(GoodsExchangeUtils.submitExchangeDate("{}", lines, "2002", "M001")).getJSONObject("data").getString("exchangeNo");
		// ex_num 2 is one unit from each line, and total_amount 700 is 200 + 500, the deal prices
		// of G001 and G002.
		assertEquals("2:700:M001", query(false, "select concat(ex_num, ':', total_amount, ':', member_id) from goods_sales_exchange "
				+ "where exchage_no = ?", exchangeNo));
		assertEquals("G001>GRF01,G002>GRF02", query(false, "select group_concat(concat(old_goods_id, '>', new_goods_id) order by old_goods_id) "
				+ "from goods_sales_exchange_detail where exchange_id = ?", exchangeNo));
		// the goods handed back (G001, G002) come in, the goods handed out (GRF01, GRF02) go out
		long[] moved = { 1, 1, -1, -1 };
		long[] hereNow = stock("select quantity from goods_inv_ctrl where office_id = '1001' and goods_id = ?", true);
		long[] thereNow = stock("select quantity from goods_inv_ctrl where office_id = '1001' and goods_id = ?", false);
		// Every good moves by the same amount in both databases, so each store has been updated
		// once.
		for (int i = 0; i < moved.length; i++) {
			assertEquals(here[i] + moved[i], hereNow[i]);
			assertEquals(there[i] + moved[i], thereNow[i]);
		}
		// nothing is left to swap: the back office refuses and the stock stays
		fail(GoodsExchangeUtils.submitExchangeDate("{}", lines, "2002", "M001"));
		// G001 was handed back and GRF01 handed out; both local quantities are unchanged after the
		// refused submission.
		assertEquals(hereNow[0], stock("select quantity from goods_inv_ctrl where office_id = '1001' and goods_id = ?", true)[0]);
		assertEquals(hereNow[2], stock("select quantity from goods_inv_ctrl where office_id = '1001' and goods_id = ?", true)[2]);
	}

	/** The stock of G001, G002, GRF01 and GRF02, here or in the back office. */
	private static long[] stock(String sql, boolean local) throws Exception {
		String[] goods = { "G001", "G002", "GRF01", "GRF02" };
		long[] stock = new long[goods.length];
		for (int i = 0; i < goods.length; i++) {
			// The value is read through Number because the H2 and MySQL drivers may return
			// different numeric types for quantity.
			stock[i] = ((Number) query(local, sql, goods[i])).longValue();
		}
		return stock;
	}

	/** The first column of the first row, here or in the back office. */
	private static Object query(boolean local, String sql, Object... params) throws Exception {
		// A new connection is opened for each query and closed by try-with-resources, so reads
		// never share a transaction.
		try (Connection conn = local ? DataBaseHelper.getLocalH2DBConn() : DataBaseHelper.getMysqlConn()) {
			return new QueryRunner().query(conn, sql, new ScalarHandler<Object>(), params);
		}
	}

	@Test
	public void exchangeOrdersAreFoundAndPrinted() throws Exception {
		JSONArray orders = ok(GoodsExchangeUtils.searchExchangeGoodsOrder("1001", null, "RFS0002", null, null, null, 1, 10))
				.getJSONObject("data").getJSONArray("goodsSalesExchangeList");
		assertEquals(1, orders.size());
		assertEquals("RFX0001", orders.getJSONObject(0).getString("exchageNo"));
		// The order's guide 2002 comes back as a name, so the search joins in the guide.
		assertEquals("李收银", orders.getJSONObject(0).getString("guideName"));
		JSONArray details = ok(GoodsExchangeUtils.searchExchangeGoodsDetail("RFS0002", null)).getJSONObject("data")
				.getJSONArray("exchangeDetailList");
		assertEquals(1, details.size());
		assertEquals("矿泉水", details.getJSONObject(0).getString("oldGoodsName"));
		assertEquals("苏打水", details.getJSONObject(0).getString("newGoodsName"));
		JSONObject print = ok(GoodsExchangeUtils.getRePrintMsg(details.toJSONString())).getJSONObject("data");
		// The reprint is built from the found detail lines and totals one exchanged unit.
		assertEquals(1, print.getLongValue("exNum"));
		JSONArray printed = print.getJSONArray("goodsSaleList");
		// The reprint lists the returned G001 as a line of -1 and the new good second, under code
		// 100901.
		assertEquals(-1, printed.getJSONObject(0).getLongValue("salesNumber"));
		assertEquals("100901", printed.getJSONObject(1).getString("goodsCode"));
		// Searching with neither a sale nor another key is refused with a prompt to enter one.
		assertTrue(fail(GoodsExchangeUtils.searchExchangeGoodsDetail(null, null)).contains("请输入"));
	}
}
