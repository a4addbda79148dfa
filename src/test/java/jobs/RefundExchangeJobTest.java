/*
 * Covers refunds and exchanges of sales. The terminal writes the refund sale, the new sale, their
 * pays and the stock into H2 through GoodsSalesRefundExchangeUtils.
 * DataSynForPos.synCommandProcess then sends these records to the back office, where awaitArm
 * reads MySQL until it holds the expected value. exchange() builds the settlement JSON from the
 * returned lines and adds up the refund they make, and stock() and local() read H2 before and
 * after each call. Further tests cover the credit and ledger refusals, points, the cash-back
 * refund of a super member and the grant records.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static jobs.PosTestSupport.arm;
import static jobs.PosTestSupport.awaitArm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.exchange.GoodsSalesRefundExchangeUtils;
import com.belbelio.pos.goods.GoodsBaseRefundCash;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.sales.SalesRecordUtils;
import com.pos.datasyn.DataSynForPos;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Refunds and exchanges of a sale. Data: stubs/arm/data/refunds.sql (sale RFS0001 of M001, 2 G001
 * at 2.00 and 1 G002 at 5.00; exchange RFE0001 of it made on terminal 100101, refund RFR0001 of 1 G001 and
 * new sale RFN0001 of 1 G002 waiting for 3.00 online; sale RFS0002 of the super member M002 with 0.40 cash
 * back, 0.30 in its rebate account; sales RFS0003 to RFS0005 of M001, 1 G001 at 2.00 and 1 G002 at 5.00 each;
 * the soda GRF01 at 2.00; shop 1001 may sell 2000.00 on credit).
 */
public class RefundExchangeJobTest {

	/**
	 * true makes DbUtils fill statement parameters without reading parameter metadata.
	 */
	private static final QueryRunner RUNNER = new QueryRunner(true);

	@BeforeClass
	public static void start() throws Exception {
		// Starts the shared test support once for the whole class.
		PosTestSupport.start();
		// the front end opens the cashier's shift cycle before it sells
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
	}

	private static JSONObject fail(String reply) {
		JSONObject json = JSON.parseObject(reply);
		// The whole reply is put in the assertion message, and the parsed reply is returned so its
		// info can be checked.
		assertFalse(reply, json.getBooleanValue("success"));
		return json;
	}

	@Test
	public void anExchangeWaitingForItsPayIsPaidAgainInCash() throws Exception {
		// RFS0001 has exchange RFE0001 pending on terminal 100101, so the status check fails and
		// names that terminal in brackets.
		String status = fail(GoodsSalesRefundExchangeUtils.checkGoodsSalesRefundExchangeStatus("RFS0001")).getString("info");
		assertTrue(status, status.contains("[100101]"));
		JSONArray lines = ok(GoodsSalesRefundExchangeUtils.queryGoodsSalesDetailList("RFS0001")).getJSONObject("data")
				.getJSONArray("salesDetailList");
		assertEquals(2, lines.size());
		// Each line of the original sale already has one unit in the pending exchange.
		assertEquals(1, lines.getJSONObject(0).getLongValue("usedExchangeNum"));
		assertEquals(1, lines.getJSONObject(1).getLongValue("usedExchangeNum"));

		// The new sale's 500 is made up of 300 received in cash and the 200 that the refund
		// contributes as exchangePayMoney.
		String sale = "{\"id\":\"RFN0001\",\"salesNo\":\"RFN0001\",\"salesdepartId\":\"1001\",\"memberId\":\"M001\",\"salesType\":\"1\","
				+ "\"salesChannelId\":\"POS\",\"realPay\":500,\"duePay\":500,\"receivedMoney\":300,\"returnChange\":0,\"gainsLoss\":0,"
				+ "\"exchangePayMoney\":200}";
		// The refund returns 1 of G001 from detail RFD0101 at 200; the new sale has 1 G002 at a
		// deal price of 500.
		ok(GoodsSalesRefundExchangeUtils.repeatSettlementRefundExchangeSales("RFJ17-1", "{\"id\":\"RFE0001\",\"refundSalesId\":\"RFR0001\","
				+ "\"goodsSalesId\":\"RFN0001\",\"originalSalesId\":\"RFS0001\",\"refundAmount\":200}", sale,
				"{\"id\":\"RFR0001\",\"memberId\":\"M001\",\"oriSalesNo\":\"RFS0001\",\"salesdepartId\":\"1001\"}", "cash", false, null, null, null,
				null, null, "false", "[{\"id\":\"RFD0401\",\"goodsId\":\"G002\",\"salesPrice\":550,\"dealPrice\":500,\"salesNumber\":1}]",
				"[{\"id\":\"RFD0301\",\"goodsId\":\"G001\",\"oriDetailId\":\"RFD0101\",\"dealPrice\":200,\"salesNumber\":-1}]"));
		// Once paid, the original sale reports orderFlag "ok".
		assertEquals("ok", ok(GoodsSalesRefundExchangeUtils.checkGoodsSalesRefundExchangeStatus("RFS0001")).getJSONObject("data")
				.getString("orderFlag"));
		JSONObject detail = ok(GoodsSalesRefundExchangeUtils.queryGoodsSalesRefundExchangeDetailList("RFE0001")).getJSONObject("data");
		assertEquals("1", detail.getJSONObject("goodsSales").getString("payStatus"));
		assertEquals("1", detail.getJSONObject("goodsRefund").getString("payStatus"));
		JSONArray pays = detail.getJSONArray("salesPayAmountList");
		assertEquals(1, pays.size());
		assertEquals("cash", pays.getJSONObject(0).getString("payWay"));
		// Only the cash payment is listed, at 300.
		assertEquals(300, pays.getJSONObject(0).getLongValue("payAmount"));
		// the back office keeps the new pays only; the old ones are marked deleted
		DataSynForPos.synCommandProcess(500);
		// Rows are ordered by del_flag, then pay_way. The new cash 300 and exchange 200 come first
		// with del_flag 0, followed by the old exchange 200 and the online 300 with del_flag 1.
		String armPays = "0:cash:300,0:exchange_pay:200,1:exchange_pay:200,1:wxpay:300";
		assertEquals(armPays, awaitArm("select group_concat(del_flag, ':', pay_way, ':', pay_money order by del_flag, pay_way) "
				+ "from goods_sales_pay where sales_id = 'RFN0001'", armPays));
		// The same request again is refused.
		fail(GoodsSalesRefundExchangeUtils.repeatSettlementRefundExchangeSales("RFJ17-1", "{\"id\":\"RFE0001\"}", sale, "{\"id\":\"RFR0001\"}",
				"cash", false, null, null, null, null, null, "false", "[]", "[]"));
	}

	/** JSON written with ' for ". */
	private static String q(String json) {
		// Every single quote is replaced, so no value written this way can contain an apostrophe.
		return json.replace('\'', '"');
	}

	/**
	 * The exchange of the lines of a sale of M001 (its lines as [no, goods, bar code, deal price, units returned]) for the
	 * new lines, the new sale paying realPay with the returned money and received.
	 */
	private static String exchange(String tranId, String salesNo, String[][] returned, String newLines, long realPay, long received,
			String payWay, String refundType) {
		StringBuilder lines = new StringBuilder();
		// The refund is the sum of deal price × units returned. For example, ["RFD0501", ...,
		// "200", "1"] and ["RFD0502", ..., "500", "0"] give 200.
		long refund = 0;
		for (String[] line : returned) {
			// Each returned line is sent with salesNumber 1 and salesReturnNo as the units
			// returned; %5$s repeats the price into the three price fields.
			lines.append(lines.length() > 0 ? "," : "").append(String.format("{'id':'%s','salesNo':'%s','goodsId':'%s','barCode':'%s',"
					+ "'salesPrice':%5$s,'payPrice':%5$s,'dealPrice':%5$s,'salesNumber':1,'salesReturnNo':%6$s}", line[0], salesNo, line[1], line[2],
					line[3], line[4]));
			refund += Long.parseLong(line[3]) * Long.parseLong(line[4]);
		}
		// Arguments are used in this order: realPay (twice, for due and real pay), refund as
		// exchangePayMoney, received, salesNo, then -refund as the original sale's real, due and
		// received pay, and finally the lines. With refund 200, realPay 700 and received 500, the
		// new sale's 700 is 200 from the refund plus 500 paid.
		String sale = String.format("{'memberId':'M001','salesType':'1','salesChannelId':'POS','salesdepartId':'1001','duePay':%d,'realPay':%1$d,"
				+ "'exchangePayMoney':%d,'receivedMoney':%d,'returnChange':0,'gainsLoss':0,'discount':0,'exchangeDepositType':'0',"
				+ "'oriExchangeGoodsSales':{'id':'%s','salesNo':'%4$s','memberId':'M001','salesdepartId':'1001','realPay':%d,'duePay':%5$d,"
				+ "'receivedMoney':%5$d,'returnChange':0,'gainsLoss':0},'oriExchangeGoodsSalesDetailList':[%s]}", realPay, refund, received,
				salesNo, -refund, lines);
		// The quotes are converted only here, after formatting, so the templates can use '
		// throughout; the third list sent is empty.
		return GoodsSalesRefundExchangeUtils.settlementRefundExchangeSales(tranId, q(sale), q(newLines), "[]", null, payWay, false, null,
				"false", null, refundType, null);
	}

	private static final String GRF01 = "[{'goodsId':'GRF01','barCode':'6900000009011','salesPrice':200,'payPrice':200,'dealPrice':200,"
			+ "'salesNumber':1}]";
	/**
	 * substring(1) drops GRF01's opening bracket, so the soda joins G002 as the second element of
	 * the same array.
	 */
	private static final String G002_AND_GRF01 = "[{'goodsId':'G002','barCode':'6900000000024','salesPrice':550,'payPrice':500,'dealPrice':500,"
			+ "'salesNumber':1}," + GRF01.substring(1);

	@Test
	public void anExchangeWithMoneyToPayWritesTheRefundTheSaleAndTheStock() throws Exception {
		// Stock is read before the call, so the checks below measure only the change.
		long[] stock = stock();
		// Returns 1 G001 of RFS0003 (the G002 line has 0 units) for G002 and GRF01, which cost
		// 700: 200 from the refund and 500 in cash.
		JSONObject data = ok(exchange("RFJ17-2", "RFS0003", new String[][] { { "RFD0501", "G001", "6900000000017", "200", "1" },
				{ "RFD0502", "G002", "6900000000024", "500", "0" } }, G002_AND_GRF01, 700, 500, "cash", "PART")).getJSONObject("data");
		String refund = data.getString("refundSalesId");
		String sale = data.getString("salesNo");
		// The refund is a sale of type 2 with real_pay -200, linked to RFS0003.
		assertEquals("2:-200:RFS0003", local("select concat(sales_type, ':', real_pay, ':', ori_sales_no) from goods_sales where id = ?", refund));
		// The whole refund goes into the new sale as exchange pay.
		assertEquals("exchange_pay:-200", local("select group_concat(pay_way || ':' || pay_money) from goods_sales_pay where sales_id = ?", refund));
		assertEquals("1:700", local("select concat(pay_status, ':', real_pay) from goods_sales where id = ?", sale));
		assertEquals("cash:500,exchange_pay:200", local("select group_concat(pay_way || ':' || pay_money order by pay_way) from goods_sales_pay "
				+ "where sales_id = ?", sale));
		// the purchase prices of both goods of the new sale
		assertEquals("G002:300,GRF01:120", local("select group_concat(goods_id || ':' || purchase_price order by goods_id) "
				+ "from goods_sales_detail where sales_id = ?", sale));
		// G001 came back, G002 and GRF01 went out
		long[] now = stock();
		// The returned G001 comes back into stock, while the G002 and GRF01 of the new sale go
		// out.
		assertEquals(stock[0] + 1, now[0]);
		assertEquals(stock[1] - 1, now[1]);
		assertEquals(stock[2] - 1, now[2]);
		DataSynForPos.synCommandProcess(500);
		// The exchange difference is what the customer paid on top of the refund: 700 - 200 = 500.
		assertEquals("1:500", awaitArm("select concat(exchange_status, ':', exchange_difference) from goods_sales_refund_exchange "
				+ "where goods_sales_id = ?", "1:500", sale));
		// In the back office, the refund and the sale add up to the same -200 + 700.
		assertEquals(-200L + 700, number(arm("select sum(real_pay) from goods_sales where id in (?, ?)", refund, sale)));
	}

	@Test
	public void anExchangeWithMoneyBackPaysItOutOfTheRefund() throws Exception {
		long[] stock = stock();
		// Returns both lines of RFS0004, worth 200 + 500 = 700, for one soda at 200, with refund
		// type FULL.
		JSONObject data = ok(exchange("RFJ17-3", "RFS0004", new String[][] { { "RFD0601", "G001", "6900000000017", "200", "1" },
				{ "RFD0602", "G002", "6900000000024", "500", "1" } }, GRF01, 200, 200, "cash", "FULL")).getJSONObject("data");
		String refund = data.getString("refundSalesId");
		String sale = data.getString("salesNo");
		// 2.00 of the 7.00 returned pay the new sale, 5.00 go back in cash
		assertEquals("cash:-500,exchange_pay:-200", local("select group_concat(pay_way || ':' || pay_money order by pay_way) "
				+ "from goods_sales_pay where sales_id = ?", refund));
		// The pay details of the refund add up to its -700, that is -500 in cash plus -200 of
		// exchange pay.
		assertEquals(-700L, number(local("select sum(pay_money) from goods_sales_pay_detail where sale_id = ?", refund)));
		// The new sale is paid entirely from the refund.
		assertEquals("exchange_pay:200", local("select group_concat(pay_way || ':' || pay_money) from goods_sales_pay where sales_id = ?", sale));
		long[] now = stock();
		assertEquals(stock[0] + 1, now[0]);
		// Both returned goods come back into stock, and only the soda goes out.
		assertEquals(stock[1] + 1, now[1]);
		assertEquals(stock[2] - 1, now[2]);
		DataSynForPos.synCommandProcess(500);
		// The difference is negative when money goes back: 200 - 700 = -500.
		assertEquals("700:-500", awaitArm("select concat(refund_amount, ':', exchange_difference) from goods_sales_refund_exchange "
				+ "where refund_sales_id = ?", "700:-500", refund));
		// the lines are returned: the same exchange again is refused
		String again = fail(exchange("RFJ17-3b", "RFS0004", new String[][] { { "RFD0601", "G001", "6900000000017", "200", "1" } }, GRF01,
				200, 200, "cash", "PART")).getString("info");
		assertTrue(again, again.contains("可换数量为0"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anExchangeWaitingForItsOnlinePayIsCheckedAndCancelled() throws Exception {
		long[] stock = stock();
		// The same kind of exchange as before, but the 500 is to be paid online.
		JSONObject data = ok(exchange("RFJ17-4", "RFS0005", new String[][] { { "RFD0701", "G001", "6900000000017", "200", "1" },
				{ "RFD0702", "G002", "6900000000024", "500", "0" } }, G002_AND_GRF01, 700, 500, "wxpay", "PART")).getJSONObject("data");
		String refund = data.getString("refundSalesId");
		String sale = data.getString("salesNo");
		// Neither the refund nor the sale is paid while the online pay is pending.
		assertEquals("0:0", local("select concat(r.pay_status, ':', s.pay_status) from goods_sales r, goods_sales s where r.id = ? and s.id = ?",
				refund, sale));
		// The soda has already left stock, even though the exchange is still pending.
		assertEquals(stock[2] - 1, stock()[2]);

		String saleJson = q("{'id':'" + sale + "'}");
		String lines = q("[{'goodsId':'G002','barCode':'6900000000024','goodsName':'全麦面包','salesNumber':1},{'goodsId':'GRF01',"
				+ "'barCode':'6900000009011','goodsName':'苏打水','kindId':'K01','salesNumber':1}]");
		String refundJson = q("{'id':'" + refund + "'}");
		String refundLines = q("[{'goodsId':'G001','oriDetailId':'RFD0701','salesNumber':-1}]");
		// With the settings as loaded, the check to pay again passes.
		ok(GoodsSalesRefundExchangeUtils.repeatSettlementExchangeGoodsCheck(saleJson, lines, refundJson, refundLines));
		// when a pending exchange leaves the stock alone, paying it again needs the goods in stock
		Map<String, Object> settings = (Map<String, Object>) Global.getGlobalCfg("arm-pos.properties");
		Map<String, Object> own = new HashMap<>(settings);
		try {
			// Values are wrapped in SysOfficeConfig, in the same form the configuration holds
			// them.
			settings.put("salesOrReturn.onlinePay.isAdjustmentInventory", setting("false"));
			settings.put("negative.stock.flag", setting("false"));
			// Setting the soda's stock to 0 makes the stock check fail, since negative stock is
			// switched off.
			local("update goods_inv_ctrl set quantity = 0 where goods_id = 'GRF01'");
			String info = fail(GoodsSalesRefundExchangeUtils.repeatSettlementExchangeGoodsCheck(saleJson, lines, refundJson, refundLines))
					.getString("info");
			assertTrue(info, info.startsWith("如下商品库存不足：6900000009011(苏打水)"));
		} finally {
			// The soda is restored to its stock after the exchange took one, which is stock[2] -
			// 1.
			local("update goods_inv_ctrl set quantity = ? where goods_id = 'GRF01'", stock[2] - 1);
			// The map is cleared before it is refilled, so the two switched settings revert,
			// including any that were absent before.
			settings.clear();
			settings.putAll(own);
		}

		// The exchange is cancelled by its exchange number from the settlement reply.
		ok(GoodsSalesRefundExchangeUtils.cancelSettlementRefundExchangeSales(data.getString("exchangeNo")));
		// The cancel marks the exchange, the refund and the new sale as deleted together.
		assertEquals("1:1:1", local("select concat(e.del_flag, ':', r.del_flag, ':', s.del_flag) from goods_sales_refund_exchange e "
				+ "join goods_sales r on r.id = e.refund_sales_id join goods_sales s on s.id = e.goods_sales_id where e.id = ?",
				data.getString("exchangeNo")));
		long[] now = stock();
		// All three goods are back at their stock from before the exchange.
		assertEquals(stock[0], now[0]);
		assertEquals(stock[1], now[1]);
		assertEquals(stock[2], now[2]);
		// the back office is to send the stock of the goods again
		assertEquals(3L, number(arm("select count(1) from goods_inv_ctrl where office_id = '1001' and goods_id in ('G001', 'G002', 'GRF01') "
				+ "and update_date > now() - interval 1 minute")));
		// Cancelling the same exchange a second time fails.
		fail(GoodsSalesRefundExchangeUtils.cancelSettlementRefundExchangeSales(data.getString("exchangeNo")));
	}

	@Test
	public void theShopsCreditAndALedgerSettlementStopAnExchange() throws Exception {
		String[][] returned = { { "RFD0501", "G001", "6900000000017", "200", "1" } };
		try {
			// 600 cents appears in the refusal as 6.00.
			arm("update sys_office_credit set credit_balance = 600 where office_id = '1001'");
			String info = fail(exchange("RFJ17-5", "RFS0003", returned, G002_AND_GRF01, 700, 500, "cash", "PART")).getString("info");
			assertTrue(info, info.startsWith("门店授信余额不足，当前可用余额：6.00元"));
			// The credit is raised again, so the next attempt reaches the ledger check instead of
			// the credit check.
			arm("update sys_office_credit set credit_balance = 200000 where office_id = '1001'");
			// A settled ledger record for RFS0003 stops any refund of that sale.
			arm("insert into ledger_shop_settle (id, sales_no, office_id, business_type, settle_money, settle_status, del_flag) "
					+ "values ('RFLS1', 'RFS0003', '1001', 'goodsRefund', 700, '1', '0')");
			assertEquals("该单已完成分账结算，不允许退货", fail(exchange("RFJ17-6", "RFS0003", returned, G002_AND_GRF01, 700, 500, "cash", "PART"))
					.getString("info"));
		} finally {
			// The cleanup runs in finally, so later tests see the normal credit and no ledger
			// record.
			arm("update sys_office_credit set credit_balance = 200000 where office_id = '1001'");
			arm("delete from ledger_shop_settle where id = 'RFLS1'");
		}
	}

	/** The local stock of G001, G002 and GRF01 in shop 1001. */
	private static long[] stock() throws Exception {
		// Indices 0, 1 and 2 are G001, G002 and GRF01; every test compares them by position.
		long[] stock = new long[3];
		String[] goods = { "G001", "G002", "GRF01" };
		for (int i = 0; i < goods.length; i++) {
			stock[i] = number(local("select quantity from goods_inv_ctrl where office_id = '1001' and goods_id = ?", goods[i]));
		}
		return stock;
	}

	private static SysOfficeConfig setting(String value) {
		// Builds a configuration entry that carries only its item value.
		SysOfficeConfig setting = new SysOfficeConfig();
		setting.setItemValue(value);
		return setting;
	}

	private static long number(Object value) {
		// Query results come back as different Number types, so the value is converted to long; a
		// null result throws NullPointerException.
		return ((Number) value).longValue();
	}

	/** Runs a query (first column of the first row) or an update on the local database. */
	private static Object local(String sql, Object... params) throws Exception {
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			// Only SQL that starts with lowercase "select" is treated as a query and returns its
			// first column; anything else runs as an update and returns the row count.
			Object result = sql.startsWith("select") ? RUNNER.query(h2, sql, new ScalarHandler<Object>(), params) : RUNNER.update(h2, sql, params);
			// The commit follows reads as well as updates, so an update is visible to the code
			// under test on its own connections.
			h2.commit();
			return result;
		}
	}

	@Test
	public void pointsAndTheOriginalSaleOfAnExchange() {
		JSONObject points = ok(GoodsSalesRefundExchangeUtils.getMemberSalesCurPoints("RFE0001", "M001", "false")).getJSONObject("data");
		// The exchange is worth 3 points, and the member has 1003 in total.
		assertEquals(3.0, points.getDoubleValue("curPoint"), 0.001);
		assertEquals(1003.0, points.getDoubleValue("remainPointTotal"), 0.001);
		// Returning one unit of RFD0101 makes the refund type PART, with only that line and 1 unit
		// to return.
		JSONObject ori = ok(GoodsSalesRefundExchangeUtils.selectOriGoodsSalesInfo("RFS0001",
				"[{\"oriDetailId\":\"RFD0101\",\"salesNumber\":-1}]")).getJSONObject("data");
		assertEquals("PART", ori.getString("refundType"));
		assertEquals(1, ori.getJSONArray("oriGoodsSalesDetailList").size());
		assertEquals(1, ori.getJSONArray("oriGoodsSalesDetailList").getJSONObject(0).getLongValue("salesReturnNo"));
	}

	@Test
	public void theCashBackOfARefundIsCoveredByTheRebateAccountOrTheRefundIsRefused() {
		String sale = "{\"id\":\"RFS0002\",\"memberId\":\"M002\",\"superMemberId\":\"SG1\",\"exField7\":\"SI0001\"}";
		// M002 returns one G001 at 200; 20 of the cash back is reported, and 0.30 is held in the
		// member's rebate account.
		JSONObject reply = ok(GoodsBaseRefundCash.refundCash(sale, "[{\"id\":\"RFD0201\",\"goodsId\":\"G001\",\"dealPrice\":200,\"salesReturnNo\":1}]",
				"PART"));
		assertEquals("0", reply.getString("info"));
		assertEquals(20, reply.getJSONObject("data").getLongValue("cashMoney"));
		// Returning 2 units as FULL is refused, because the rebate account does not cover the cash
		// back, as the test name states.
		String refused = fail(GoodsBaseRefundCash.refundCash(sale,
				"[{\"id\":\"RFD0201\",\"goodsId\":\"G001\",\"dealPrice\":200,\"salesReturnNo\":2}]", "FULL")).getString("info");
		assertTrue(refused, refused.contains("不允许退货"));
	}

	@Test
	public void grantsOfAManagerAreKept() throws Exception {
		// The first record has no grantUserId; the second names 2002.
		ok(SalesRecordUtils.addSalesGrantPermissionsRecord("{\"businessType\":\"refund\",\"businessNo\":\"RFJ17\",\"recordList\":["
				+ "{\"grantDate\":\"2024-06-01 10:00:00\",\"grantType\":\"refund\",\"grantWay\":\"account\"},{\"grantDate\":\"2024-06-01 10:01:00\","
				+ "\"grantType\":\"discount\",\"grantWay\":\"sms\",\"grantUserId\":\"2002\",\"grantMobile\":\"13800000002\"}]}"));
		Connection conn = DataBaseHelper.getMysqlConn();
		try {
			// Read ordered by id, the record without a user is stored with 2001.
			Object users = DataBaseHelper.queryOneColumn(conn, "select group_concat(grant_user_id order by id) from sales_grant_permissions_record "
					+ "where business_no = ?", "RFJ17");
			assertEquals("2001,2002", users);
		} finally {
			// Closing in finally releases the MySQL connection even when the assertion fails.
			DataBaseHelper.closeWithoutException(conn);
		}
		// An empty recordList is refused.
		fail(SalesRecordUtils.addSalesGrantPermissionsRecord("{\"businessType\":\"refund\",\"businessNo\":\"RFJ17\",\"recordList\":[]}"));
	}
}
