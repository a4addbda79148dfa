/*
 * Runs the pre-sale order calls of PreSalesOrderUtils end to end: picking, depositing, paying,
 * cancelling, turning orders into sales and refunding them. The calls work against the back-office
 * MySQL database and the terminal's H2 database. Each test uses its own order from the fixture
 * data, so no test depends on lines that another test changed. The helpers build detail lines in
 * the JSON shape the calls take, and read results back through queryPreSalesOrderDetailBySalesNo
 * or single SQL values, so each assertion compares state before and after a call. Several tests
 * send the same transaction id a second time and expect a refusal that leaves the data as the
 * first call left it.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static jobs.PosTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.goods.PreSalesOrderUtils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pre-sale orders and activities. Data: stubs/arm/data/deposits.sql (activity PA001 with two
 * promotions; orders of member M003 in shop 1001: PS001 paid, 5 bottles of water at 2.00 and 2 loaves
 * at 5.50; PS002 and PS004 not paid; PS003 and PS005 to PS009 paid, PS006 to PS009 with 2 bottles and 1 loaf,
 * PS007 with one of each set aside for deposit).
 */
public class PreSalesOrderJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		// The cashier's goods shift cycle is opened once for the whole class, before any test
		// turns an order into a sale; ok unwraps a reply that is expected to succeed.
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
	}

	/**
	 * Builds one order detail line. Sales, pay and deal prices all equal price, shared money is
	 * zero, the goods name is the goods id, and one extra number goes under key, so the same
	 * helper serves picks and deposits. For example, line("PSD0011", "G001", 5, 200,
	 * "pickingNumber", 2) asks to pick 2 of 5 bottles sold at 200 (2.00).
	 */
	private static JSONObject line(String id, String goodsId, long salesNumber, long price, String key, long number) {
		JSONObject line = new JSONObject();
		line.put("id", id);
		line.put("goodsId", goodsId);
		line.put("goodsName", goodsId);
		line.put("salesNumber", salesNumber);
		line.put("salesPrice", price);
		line.put("payPrice", price);
		line.put("dealPrice", price);
		line.put("shareMoney", 0);
		line.put(key, number);
		return line;
	}

	/** The order's lines by id, and the order itself under "order". */
	private static Map<String, JSONObject> order(String id) {
		// The order is looked up for shop 1001 with the same arguments every helper here uses;
		// data holds the header and its detail array.
		JSONObject data = ok(PreSalesOrderUtils.queryPreSalesOrderDetailBySalesNo(false, id, "1001", null)).getJSONObject("data");
		Map<String, JSONObject> lines = new HashMap<>();
		JSONArray details = data.getJSONArray("preSalesOrderDetail");
		for (int i = 0; i < details.size(); i++) {
			lines.put(details.getJSONObject(i).getString("id"), details.getJSONObject(i));
		}
		// The header shares the map with the lines under the key "order", so a detail id must
		// never be "order".
		lines.put("order", data.getJSONObject("preSalesOrder"));
		return lines;
	}

	@Test
	public void twoLinesOfAPaidOrderArePickedThenTheRestDeposited() {
		JSONArray pick = new JSONArray();
		// The pick asks for 2 of the 5 bottles and 1 of the 2 loaves of PS001, and the reply
		// carries the new pick's id.
		pick.add(line("PSD0011", "G001", 5, 200, "pickingNumber", 2));
		pick.add(line("PSD0012", "G002", 2, 550, "pickingNumber", 1));
		String pickId = ok(PreSalesOrderUtils.submitPreSalesOrderPick("presale-pick", "PS001", "2001", pick.toJSONString()))
				.getJSONObject("data").getString("pickId");
		// The pick record lists both lines, even though neither line is picked in full.
		assertEquals(2, ok(PreSalesOrderUtils.queryPreSalesOrderPickInfo(pickId)).getJSONObject("data").getJSONArray("pickGoodsList").size());
		Map<String, JSONObject> lines = order("PS001");
		assertEquals(2, lines.get("PSD0011").getLongValue("pickNumber"));
		assertEquals(1, lines.get("PSD0012").getLongValue("pickNumber"));

		// A second request under a different transaction id picks nothing more and deposits what
		// the pick left.
		JSONArray deposit = new JSONArray();
		deposit.add(line("PSD0011", "G001", 5, 200, "pickingNumber", 0));
		deposit.add(line("PSD0012", "G002", 2, 550, "pickingNumber", 0));
		ok(PreSalesOrderUtils.submitPreSalesDepositPick("presale-deposit", "{\"id\":\"PS001\",\"memberId\":\"M003\",\"desShopType\":\"0\"}",
				deposit.toJSONString(), "2001", false, true));
		lines = order("PS001");
		// Deposit numbers are the remainders after the pick: 5 - 2 = 3 bottles and 2 - 1 = 1 loaf.
		assertEquals(3, lines.get("PSD0011").getLongValue("depositNumber"));
		assertEquals(1, lines.get("PSD0012").getLongValue("depositNumber"));
		assertEquals("3", lines.get("order").getString("salesPickType"));
	}

	@Test
	public void noMoreIsPickedThanWasSoldAndARequestIsTakenOnce() {
		JSONArray pick = new JSONArray();
		// Asking for 3 bottles of a line that sold 2 must be refused.
		pick.add(line("PSD0051", "G001", 2, 200, "pickingNumber", 3));
		String salesInfo = "{\"id\":\"PS005\",\"memberId\":\"M003\",\"desShopType\":\"0\"}";
		// The reply is parsed directly rather than through ok, because a failure is expected here.
		JSONObject over = JSON.parseObject(PreSalesOrderUtils.submitPreSalesDepositPick("presale-over", salesInfo, pick.toJSONString(), "2001", true, false));
		assertFalse(over.getBooleanValue("success"));
		assertEquals("预售商品的销售数量小于总提货数量，请检查数据是否正确", over.getString("info"));

		// The same array is reused with the count lowered to 1, which is within what was sold.
		pick.getJSONObject(0).put("pickingNumber", 1);
		ok(PreSalesOrderUtils.submitPreSalesOrderPick("presale-once", "PS005", "2001", pick.toJSONString()));
		// Reusing the transaction id "presale-once" makes the second call a repeat, so it is
		// refused and no second bottle is picked.
		JSONObject again = JSON.parseObject(PreSalesOrderUtils.submitPreSalesOrderPick("presale-once", "PS005", "2001", pick.toJSONString()));
		assertEquals("重复请求：请不要重复提交，单号已经受理成功", again.getString("info"));
		// pickNumber stays at 1, not 2, which shows the repeated request changed nothing.
		assertEquals(1, order("PS005").get("PSD0051").getLongValue("pickNumber"));
	}

	@Test
	public void anOrderIsPaidAndOnlyAnUnpaidOneIsCancelled() throws Exception {
		// Due is 600, which is 3 bottles at 200. Each payment attempt formats receivedMoney into
		// the template.
		String unpaid = "{\"id\":\"PS002\",\"memberId\":\"M003\",\"activityType\":\"pre_activity\",\"realPay\":600,\"receivedMoney\":%d,"
				+ "\"returnChange\":0,\"gainsLoss\":0,\"salesdepartId\":\"1001\"}";
		String lines = "[" + line("PSD0021", "G001", 3, 200, "pickingNumber", 0) + "]";
		// Receiving 500 against 600 due is refused; the variable name counts the 100 that is
		// missing.
		JSONObject short100 = JSON.parseObject(PreSalesOrderUtils.repeatSettlementPreSales("presale-pay-1", String.format(unpaid, 500), "cash",
				false, null, null, null, null, null, "false", lines));
		assertEquals("输入金额有误，实付金额必须大于等于应付金额！", short100.getString("info"));
		// Exactly 600 pays the order, and this attempt uses a fresh transaction id.
		ok(PreSalesOrderUtils.repeatSettlementPreSales("presale-pay-2", String.format(unpaid, 600), "cash", false, null, null, null, null, null,
				"false", lines));
		assertEquals("1", order("PS002").get("order").getString("payStatus"));
		// Once PS002 is paid, cancelling it as unpaid is refused with a status error.
		assertEquals("销售单据状态错误", JSON.parseObject(PreSalesOrderUtils.cancelPreSalesOrderNoPay("PS002")).getString("info"));

		// PS004 is unpaid; it is made on this terminal, whatever code the registration gave it
		Connection arm = DataBaseHelper.getMysqlConn();
		try {
			// machine_id is set to the terminal's registered pos.code, so the cancel below is made
			// from the terminal that owns PS004.
			DataBaseHelper.update(arm, "update pre_sales_order set machine_id = ? where id = 'PS004'",
					new Object[] { PosTestSupport.registration().getString("pos.code") });
			// The commit comes before the cancel call, so that call sees the new machine_id.
			arm.commit();
		} finally {
			// Closing in finally releases the connection even when the update throws.
			DataBaseHelper.closeWithoutException(arm);
		}
		ok(PreSalesOrderUtils.cancelPreSalesOrderNoPay("PS004"));
		// After the cancel, PS004 can no longer be queried successfully.
		assertFalse(JSON.parseObject(PreSalesOrderUtils.queryPreSalesOrderDetailBySalesNo(false, "PS004", "1001", null)).getBooleanValue("success"));
	}

	/** One value read from the back office (arm) or the terminal's H2 database, as text. */
	private static long stock(String goodsId) throws Exception {
		// false selects the terminal's H2 database, as the H2 assertions below use it. A missing
		// row comes back as the text "null", which makes parseLong throw.
		return Long.parseLong(value(false, "select quantity from goods_inv_ctrl where office_id = '1001' and goods_id = ?", goodsId));
	}

	/** What the shop's paid orders hold of a goods in the back office. */
	private static long reserved(String goodsId) throws Exception {
		// Reads the back office's reserved count of pre_activity goods in shop 1001; settling and
		// refunding an order must lower it.
		return Long.parseLong(value(true, "select reserved_number from pre_sales_goods_stock where shop_id = '1001' and sales_type = 'pre_activity' and goods_id = ?", goodsId));
	}

	/** The sale an order became, as the back office keeps it on the order. */
	private static String saleOf(String orderId) throws Exception {
		// Returns the sale id only for orders whose sales_flag is 'OK'; with no such row the text
		// is "null".
		return value(true, "select order_sales_id from pre_sales_order where id = ? and sales_flag = 'OK'", orderId);
	}

	/** The order as the front end shows it, to be picked in this shop. */
	private static String salesInfo(String id) {
		// The header is taken as the front end receives it, plus desShopType "0", the same value
		// the hand-written headers above use.
		JSONObject order = ok(PreSalesOrderUtils.queryPreSalesOrderDetailBySalesNo(false, id, "1001", null)).getJSONObject("data")
				.getJSONObject("preSalesOrder");
		order.put("desShopType", "0");
		return order.toJSONString();
	}

	/** The order's lines as the front end shows them, each with the number to leave in the shop. */
	private static String depositing(String id, long... numbers) {
		// numbers[i] is paired with the i-th line in the order the reply lists them; passing fewer
		// numbers than there are lines throws ArrayIndexOutOfBoundsException.
		JSONArray lines = ok(PreSalesOrderUtils.queryPreSalesOrderDetailBySalesNo(false, id, "1001", null)).getJSONObject("data")
				.getJSONArray("preSalesOrderDetail");
		for (int i = 0; i < lines.size(); i++) {
			// Both the depositing and deposit fields are set to the same number.
			lines.getJSONObject(i).put("depositingNumber", numbers[i]);
			lines.getJSONObject(i).put("depositNumber", numbers[i]);
		}
		return lines.toJSONString();
	}

	@Test
	public void aPaidOrderBecomesASaleWithPartOfItKeptInTheShop() throws Exception {
		// Stock is read before the call, so the checks below measure only the change.
		long water = stock("G001");
		long bread = stock("G002");
		// PS006 has 2 bottles and 1 loaf; 1 bottle stays in the shop and no loaf does.
		ok(PreSalesOrderUtils.preActivitySalesOrDeposit("presale-sale", salesInfo("PS006"), depositing("PS006", 1, 0)));
		String sale = saleOf("PS006");
		// H2: the sale, its two lines with the member's points where refunds read them, its pay; the stock of what was taken
		assertEquals("PS006 950", value(false, "select concat(external_sale_no, ' ', real_pay) from goods_sales where id = ?", sale));
		assertEquals("2", value(false, "select count(ex_field4) from goods_sales_detail where sales_id = ?", sale));
		assertEquals("cash 950", value(false, "select concat(pay_way, ' ', pay_money) from goods_sales_pay where sales_id = ?", sale));
		// Only what the member took leaves stock: 2 - 1 = 1 bottle and 1 - 0 = 1 loaf.
		assertEquals(water - 1, stock("G001"));
		assertEquals(bread - 1, stock("G002"));
		// ARM: the deposit of one bottle, noted on the order's line
		assertEquals("200", value(true, "select real_pay from goods_sales_deposit where id = ?", sale));
		assertEquals("G001 1", value(true, "select group_concat(concat(goods_id, ' ', sales_number)) from goods_sales_deposit_detail where sales_id = ?", sale));
		assertEquals(1, order("PS006").get("PSD0061").getLongValue("depositNumber"));

		// The same transaction id is refused as a repeat.
		assertEquals("重复请求：请不要重复提交，单号已经受理成功", JSON.parseObject(PreSalesOrderUtils.preActivitySalesOrDeposit("presale-sale",
				salesInfo("PS006"), depositing("PS006", 0, 0))).getString("info"));
		// A new transaction id is refused as well, because the order has already become a sale.
		assertEquals("预售单已经出单！", JSON.parseObject(PreSalesOrderUtils.preActivitySalesOrDeposit("presale-sale-again",
				salesInfo("PS006"), depositing("PS006", 0, 0))).getString("info"));
	}

	@Test
	public void theBatchDepositsWhatTheOrderSetAside() throws Exception {
		// The batch call takes only the order id; what it deposits comes from the fixture, where
		// PS007 set aside one bottle and one loaf.
		ok(PreSalesOrderUtils.preActivityBatchSalesOrDeposit("presale-batch", "PS007"));
		String sale = saleOf("PS007");
		assertEquals("2", value(false, "select count(1) from goods_sales_detail where sales_id = ?", sale));
		// 750 is one bottle at 200 plus one loaf at 550.
		assertEquals("750", value(true, "select real_pay from goods_sales_deposit where id = ?", sale));
		assertEquals("G001 1,G002 1", value(true, "select group_concat(concat(goods_id, ' ', sales_number) order by goods_id) "
				+ "from goods_sales_deposit_detail where sales_id = ?", sale));
	}

	@Test
	public void aPaidOrderIsSettledIntoASaleOnce() throws Exception {
		long water = stock("G001");
		long held = reserved("G001");
		// The order is settled into a sale with nothing deposited.
		ok(PreSalesOrderUtils.preActivitySettlementSales("presale-settle", "PS008"));
		String sale = saleOf("PS008");
		assertEquals("PS008 950 1", value(false, "select concat(external_sale_no, ' ', real_pay, ' ', pay_status) from goods_sales where id = ?", sale));
		assertEquals("G001 2,G002 1", value(false, "select group_concat(concat(goods_id, ' ', sales_number) order by goods_id) "
				+ "from goods_sales_detail where sales_id = ?", sale));
		assertEquals("950", value(false, "select sum(pay_money) from goods_sales_pay where sales_id = ?", sale));
		// Both bottles leave the shop's stock, and the same 2 come off the back-office
		// reservation.
		assertEquals(water - 2, stock("G001"));
		assertEquals(held - 2, reserved("G001"));
		// No deposit row exists, so value returns the text "null".
		assertEquals("null", value(true, "select id from goods_sales_deposit where id = ?", sale));
		// A second settle under a new transaction id fails when it tries to update the order's
		// status.
		assertEquals("更新活动提前享订单状态失败，请检查数据是否正确",
				JSON.parseObject(PreSalesOrderUtils.preActivitySettlementSales("presale-settle-again", "PS008")).getString("info"));
		// The order still points at the first sale, so no second sale was recorded against it.
		assertEquals(sale, saleOf("PS008"));
	}

	@Test
	public void aPaidOrderIsDepositedWholeWhenItBecomesASale() throws Exception {
		long water = stock("G001");
		// The shop's deposited money is read before the call, so the check below compares only the
		// change.
		long deposited = ok(DepositSalesUtils.queryLimitByOfficeId("1001")).getJSONObject("data").getLongValue("hasDepositeMoney");
		// Depositing 2 and 1 keeps the whole order in the shop.
		ok(PreSalesOrderUtils.preActivitySalesDeposit("presale-deposit-sale", salesInfo("PS009"), depositing("PS009", 2, 1), true));
		String sale = saleOf("PS009");
		assertEquals("PS009 950", value(false, "select concat(external_sale_no, ' ', real_pay) from goods_sales where id = ?", sale));
		assertEquals("G001 2,G002 1", value(true, "select group_concat(concat(goods_id, ' ', sales_number) order by goods_id) "
				+ "from goods_sales_deposit_detail where sales_id = ?", sale));
		// Stock does not move, because nothing was taken away.
		assertEquals(water, stock("G001"));
		// The deposit limit rises by the full 950 of the order.
		assertEquals(deposited + 950, ok(DepositSalesUtils.queryLimitByOfficeId("1001")).getJSONObject("data").getLongValue("hasDepositeMoney"));
	}

	@Test
	public void aPaidOrderIsRefundedAndCancelledOnce() throws Exception {
		String refund = "{\"id\":\"PS003\",\"memberId\":\"M003\",\"realPay\":-550,\"receivedMoney\":-550}";
		// A receivedMoney of 600 against a realPay of -550 is refused, and nothing is refunded.
		assertEquals("退款金额小于应退金额，修改后可重新退货", JSON.parseObject(PreSalesOrderUtils.refundPreSalesOrder("presale-refund-short",
				"{\"id\":\"PS003\",\"memberId\":\"M003\",\"realPay\":-550,\"receivedMoney\":600}", false, "cash")).getString("info"));
		long held = reserved("G002");
		// The refund of 550 covers PS003's loaf.
		ok(PreSalesOrderUtils.refundPreSalesOrder("presale-refund", refund, false, "cash"));
		// The loaf's reservation in the back office drops by 1.
		assertEquals(held - 1, reserved("G002"));
		assertEquals("CANCEL 3", value(true, "select concat(sales_flag, ' ', refund_status) from pre_sales_order where id = 'PS003'"));
		// The refund pay is written in H2 under the order id, marked in info1 as a pre-activity
		// refund.
		assertEquals("cash -550", value(false, "select concat(pay_way, ' ', pay_money) from goods_sales_pay where sales_id = 'PS003' "
				+ "and info1 = 'refund_pre_activity'"));
		// A new transaction id is refused anyway, because the order is already cancelled.
		assertEquals("预售单已经取消！", JSON.parseObject(PreSalesOrderUtils.refundPreSalesOrder("presale-refund-again", refund, false, "cash"))
				.getString("info"));
	}
}
