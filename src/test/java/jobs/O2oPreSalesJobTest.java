/*
 * Drives mall (O2O) orders and phone pre-sales through the till and checks both sides: the till's
 * sales, lines, pays and stock in the local database, and the order records, stock held for the
 * mall and coupons at the back office. Small builders produce the JSON the front end would send:
 * line, water and bread for cart lines, lines for the array, order for the order head. Each call
 * gets a fresh request id from System.nanoTime. Stock and held figures are read before a call and
 * compared after, so only differences are asserted.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static jobs.PosTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.o2o.O2OpreSalesUtils;
import com.belbelio.pos.phone.PhonePreSalesUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mall (O2O) orders and phone pre-sales of shop 1001, behind the service expiry check. Data:
 * stubs/arm/data/o2o.sql (PO001 WX20240601001 new, 2 bottles of water and a loaf; PO002 WX20240601002
 * stock prepared, sent by the mall's courier; PO003 WX20240601003 picked and sold in S20240520000003,
 * its refund asked; PO004 a YouZan order the mall has shipped though its pick call failed; PO005 new,
 * a loaf; PO006 picked, its refund asked; PO007 a YouZan order the mall has shipped already; phone
 * pre-sales P20240601001 of 2 bottles and 2 loaves and P20240601002 of a loaf; the phone sales shop
 * 1007 and its operator 2101; coupon TKOO1 and member MOO1). Water costs 1.20, bread 3.00
 * (goods_base.purchase_price).
 */
public class O2oPreSalesJobTest {

	@BeforeClass
	public static void start() throws Exception {
		// The sold orders must carry the id of the cycle opened here.
		PosTestSupport.start();
		// the front end opens the cashier's shift cycle before it sells
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
	}

	/**
	 * Fails the test, showing the whole reply, if the reply reports success; otherwise returns its
	 * info message.
	 */
	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}

	/** The first column of the first row, as text, on the back office (arm) or the till. */
	private static String stock(String goodsId) throws Exception {
		// false picks the local database; tests read this before and after a sale, so only the
		// change is checked.
		return value(false, "select quantity from goods_inv_ctrl where office_id = '1001' and goods_id = ?", goodsId);
	}

	/** What the mall orders of shop 1001 hold of its stock at the back office. */
	private static String held() throws Exception {
		// ifnull turns no held rows into 0, so the sum always parses as a number.
		return value(true, "select ifnull(sum(reserved_number), 0) from pre_sales_goods_stock where shop_id = '1001' and sales_type = 'O2O'");
	}

	/**
	 * Sales, pay and deal price all take the one price given, in hundredths; lineNo may be null,
	 * as the phone pre-sales send it.
	 */
	private static JSONObject line(String goodsId, String barCode, String name, long number, long price, String lineNo) {
		JSONObject line = new JSONObject();
		line.put("goodsId", goodsId);
		line.put("barCode", barCode);
		line.put("goodsName", name);
		line.put("salesNumber", number);
		line.put("salesPrice", price);
		line.put("payPrice", price);
		line.put("dealPrice", price);
		line.put("lineNo", lineNo);
		line.put("guideId", "2001");
		return line;
	}

	private static JSONObject water(long number, String lineNo) {
		// Water's line price is 200; the 120 the sale lines show as purchase_price does not come
		// from this line.
		return line("G001", "6900000000017", "矿泉水", number, 200, lineNo);
	}

	private static JSONObject bread(long number, String lineNo) {
		// Bread at 550: 2 water + 1 bread = 2 × 200 + 550 = 950, the pay of the two-line order.
		return line("G002", "6900000000024", "全麦面包", number, 550, lineNo);
	}

	private static String lines(JSONObject... lines) {
		JSONArray array = new JSONArray();
		for (JSONObject line : lines) {
			array.add(line);
		}
		return array.toJSONString();
	}

	private static String submit(String salesInfo, String lines) {
		// Each submit has a new request id, so a repeated order is refused by the order's own
		// state, not by a reused request id.
		return O2OpreSalesUtils.submitPreSales(null, null, "OO-" + System.nanoTime(), salesInfo, lines, "2001");
	}

	private static String order(String externalSaleNo, long pay) {
		// realPay, duePay and receivedMoney all equal the pay given; salesStatus is 1.
		return "{\"externalSaleNo\":\"" + externalSaleNo + "\",\"salesStatus\":\"1\",\"realPay\":" + pay + ",\"duePay\":" + pay
				+ ",\"receivedMoney\":" + pay + ",\"memberId\":\"MOO1\",\"pickGuideId\":\"2001\"}";
	}

	/** The sale's lines on the till: goods, number, cost price and pick guide. */
	private static String saleLines(String salesNo) throws Exception {
		// concat_ws skips null columns, so a line with no pick guide ends after its cost price.
		return value(false, "select group_concat(concat_ws(' ', goods_id, sales_number, purchase_price, ex_field7) order by goods_id "
				+ "separator ', ') from goods_sales_detail where sales_id = ?", salesNo);
	}

	@Test
	public void mallOrdersOfTwoLinesAndOfOneAreSoldOnTheTillAndPickedAtTheBackOffice() throws Exception {
		// Stock and held amounts before the sale, for the differences checked after it.
		String water = stock("G001"), bread = stock("G002"), held = held();
		// Worked: 2 water at 200 and 1 bread at 550 make 950, the pay in the head.
		String salesNo = ok(submit(order("WX20240601001", 950), lines(water(2, "1"), bread(1, "2")))).getJSONObject("data").getString("salesNo");

		// goods_amount is 3, the items 2 + 1, and cycle_id is the cycle opened in setup.
		assertEquals("WX20240601001 O2O 1 mobileO2O 950 3 " + Global.getContext("cycleId"), value(false, "select concat_ws(' ', external_sale_no, "
				+ "sales_channel_id, sales_type, ex_field5, real_pay, goods_amount, cycle_id) from goods_sales where id = ?", salesNo));
		// Both lines carry cost prices, 120 and 300, and pick guide 2001.
		assertEquals("G001 2 120 2001, G002 1 300 2001", saleLines(salesNo));
		// The till records the pay as appwx with a pay reference in info2.
		assertEquals("appwx 950 WXT20240601001", value(false, "select concat_ws(' ', pay_way, pay_money, info2) from goods_sales_pay where sales_id = ?", salesNo));
		// The subtraction runs before the string concatenation, so the expected text is the two
		// new stocks: water down 2, bread down 1.
		assertEquals(Long.parseLong(water) - 2 + " " + (Long.parseLong(bread) - 1), stock("G001") + " " + stock("G002"));
		// the back office: the order is picked in shop 1001 by guide 2001, the mall's line numbers are kept
		assertEquals("1 2001 1001", value(true, "select concat_ws(' ', sales_status, pick_guide_id, pick_shop_id) from pre_goods_sales where id = 'PO001'"));
		assertEquals("2001,2001", value(true, "select group_concat(pick_guide_id) from pre_goods_sales_detail where sales_id = 'PO001'"));
		assertEquals("G001 1,G002 2", value(true, "select group_concat(concat_ws(' ', goods_id, line_no) order by line_no) "
				+ "from goods_sales_detail_shop_extend where sales_id = ?", salesNo));
		// and the mall's stock of the shop is given back what was picked
		assertEquals(Long.parseLong(held) - 3, Long.parseLong(held()));

		// The order found by its external number shows a source label and the guide's name.
		JSONObject shown = ok(O2OpreSalesUtils.queryGoodsSalesDetailByExSalesNO("WX20240601001", "1001")).getJSONObject("data");
		assertEquals("小程序 张收银", shown.getJSONObject("goodssales").getString("salesSource") + " " + shown.getJSONObject("goodssales").getString("guideName"));
		// otoSalesNumber of the first line is the 2 bottles ordered.
		assertEquals(2, shown.getJSONArray("goodssalesDetail").getJSONObject(0).getLongValue("otoSalesNumber"));
		// The same order sent again under a new request id is refused as processed.
		assertEquals("该商城O2O销售单已经处理,请刷新界面查看", error(submit(order("WX20240601001", 950), lines(water(2, "1"), bread(1, "2")))));

		// an order of one line
		String one = ok(submit(order("WX20240601005", 550), lines(bread(1, "1")))).getJSONObject("data").getString("salesNo");
		// A one-line order of a loaf gives one sale line, and PO005 reaches status 1 like PO001.
		assertEquals("G002 1 300 2001", saleLines(one));
		assertEquals("1", value(true, "select sales_status from pre_goods_sales where id = 'PO005'"));
	}

	@Test
	public void aPreparedOrderIsPickedAndItsCourierSentToTheMall() throws Exception {
		// PO002 had its stock prepared, so picking it records express number SF001 of company code
		// SF.
		ok(O2OpreSalesUtils.pickUpGoods("SF001", "SF", null, "WX20240601002", "2001"));
		// The order reaches status 1 in shop 1001 with a remark, and logistics text built from the
		// receiver, express number and company.
		assertEquals("1 1001 备货转提货 收货人:陈女士,快递编号:SF001,快递公司:SF", value(true, "select concat_ws(' ', sales_status, pick_shop_id, remarks, "
				+ "logistics_info) from pre_goods_sales where id = 'PO002'"));
		// A delivery row under the external number records the express and send status 1.
		assertEquals("SF001 SF 1", value(true, "select concat_ws(' ', express_no, express_code, send_status) from goods_sales_delivery "
				+ "where external_sale_no = 'WX20240601002'"));
		// A second pick is refused, since the order is no longer in the prepared state.
		assertEquals("未完成备货，请先备好货！", error(O2OpreSalesUtils.pickUpGoods("SF001", "SF", null, "WX20240601002", "2001")));
	}

	@Test
	public void aPickedOrderIsRefundedOnceAgainstItsSale() throws Exception {
		String water = stock("G001");
		// The refund head pays back 600, 3 bottles at 200.
		String info = "{\"externalSaleNo\":\"WX20240601003\",\"memberId\":\"MOO1\",\"guideId\":\"2001\",\"realPay\":600,\"duePay\":600,\"receivedMoney\":600}";
		String refund = "[{\"goodsId\":\"G001\",\"barCode\":\"6900000000017\",\"salesNumber\":3,\"salesReturnNo\":3,\"salesPrice\":200,"
				+ "\"payPrice\":200,\"dealPrice\":200}]";
		String salesNo = ok(O2OpreSalesUtils.refundO2oSales("OO-" + System.nanoTime(), info, refund, "2001")).getJSONObject("data").getString("salesNo");

		// The refund sale has type 2 and pay −600, points at the original sale and carries the
		// member's level L1.
		assertEquals("2 -600 S20240520000003 L1", value(false, "select concat_ws(' ', sales_type, real_pay, ori_sales_no, member_level_id) "
				+ "from goods_sales where id = ?", salesNo));
		// The refund line is −3 bottles, points at the original line and keeps guide 2001.
		assertEquals("-3 D20240520000003 2001", value(false, "select concat_ws(' ', sales_number, ori_detail_id, ex_field7) from goods_sales_detail "
				+ "where sales_id = ?", salesNo));
		// The pay goes back the way it came, as appwx, negative.
		assertEquals("appwx -600", value(false, "select concat_ws(' ', pay_way, pay_money) from goods_sales_pay where sales_id = ?", salesNo));
		// Worked: the 3 returned bottles go back into stock.
		assertEquals(String.valueOf(Long.parseLong(water) + 3), stock("G001"));
		// At the back office PO003 reaches status 3 and refund status 2, and its line records the
		// refund guide.
		assertEquals("3 2 2001", value(true, "select concat_ws(' ', p.sales_status, p.refund_status, d.refund_guider_id) from pre_goods_sales p "
				+ "join pre_goods_sales_detail d on d.sales_id = p.id where p.id = 'PO003'"));
		// A second refund of the same order is refused, even under a new request id.
		assertEquals("已经生成O2O退货单，请勿重复提交！", error(O2OpreSalesUtils.refundO2oSales("OO-" + System.nanoTime(), info, refund, "2001")));
	}

	@Test
	public void aYouZanOrderWhosePickCallFailsIsMarkedThenSoldOnTheMallShopsCycleOnceTheMallHasShippedIt() throws Exception {
		// The same head is sent twice: the first call fails at the pick call, the second goes
		// through.
		String order = order("YZ20240601007", 200);
		assertEquals("订单已发货：PO007", error(submit(order, lines(water(1, "1")))));
		// The failure leaves PO007 in status 0, flagged ERR with the message, and writes no till
		// sale.
		assertEquals("0 ERR 订单已发货：PO007", value(true, "select concat_ws(' ', sales_status, operate_flag, operate_msg) from pre_goods_sales where id = 'PO007'"));
		assertEquals("0", value(false, "select count(*) from goods_sales where external_sale_no = 'YZ20240601007'"));

		// the mall answers that it has shipped the order: it is sold without another pick call
		String salesNo = ok(submit(order, lines(water(1, "1")))).getJSONObject("data").getString("salesNo");
		// This sale goes on the open back office cycle of department 1916 and cashier 1, not on
		// the cycle opened in setup.
		assertEquals(value(true, "select id from goods_sales_shiftcycle where salesdepart_id = '1916' and cashier_id = '1' and status = '0'"),
				value(false, "select cycle_id from goods_sales where id = ?", salesNo));
		// PO007 then reaches status 1.
		assertEquals("1", value(true, "select sales_status from pre_goods_sales where id = 'PO007'"));
	}

	@Test
	public void aMallOrderIsNotSoldWithoutItsNumberBeyondTheStockOrTwiceAndOnlyAPickedOneHasItsRefundRefused() throws Exception {
		// This passes only while PO001 is unsold; a processed order fails the same check, as PO002
		// shows below.
		ok(O2OpreSalesUtils.checkSubmitPreSales("PO001"));
		// modifyRemarks finds the order by its external number and writes the remark at the back
		// office.
		ok(O2OpreSalesUtils.modifyRemarks("{\"externalSaleNo\":\"WX20240601001\",\"remarks\":\"下午来取\"}"));
		assertEquals("下午来取", value(true, "select remarks from pre_goods_sales where id = 'PO001'"));
		ok(O2OpreSalesUtils.refuseO2oRefund("{\"externalSaleNo\":\"WX20240601006\",\"remarks\":\"商品已拆封\"}"));
		// Refusing the refund of picked PO006 keeps status 1, sets refund status 3 and stores the
		// reason as the remark.
		assertEquals("1 3 商品已拆封", value(true, "select concat_ws(' ', sales_status, refund_status, remarks) from pre_goods_sales where id = 'PO006'"));
		// the mall delivers WX20240601002 (a delivery record), the customer picks WX20240601001 up
		assertEquals("1", ok(O2OpreSalesUtils.queryPreDeliverInfo("WX20240601002")).getString("data"));
		assertEquals("0", ok(O2OpreSalesUtils.queryPreDeliverInfo("WX20240601001")).getString("data"));

		// A head without externalSaleNo is refused.
		assertEquals("提货单外部订单编号为空！", error(submit("{\"salesStatus\":\"1\",\"realPay\":950}", lines(water(2, "1"), bread(1, "2")))));
		// shop 1001 has 100 bottles and picks no mall order beyond its stock (negative.O2O.pick.flag)
		assertEquals("6900000000017(矿泉水)\n库存不足", error(submit(order("WX20240601001", 950), lines(water(200, "1"), bread(1, "2")))));
		String processed = "该商城O2O销售单已经处理,请刷新界面查看";
		// Both the submit and the check refuse PO002 with the same processed message.
		assertEquals(processed, error(submit(order("WX20240601002", 1100), lines(bread(2, "1")))));
		assertEquals(processed, error(O2OpreSalesUtils.checkSubmitPreSales("PO002")));
		// the YouZan pick call of PO004 failed, yet the mall answers that it has shipped the order
		assertEquals("已发货！", error(O2OpreSalesUtils.checkSubmitPreSales("PO004")));
		// A refund can be refused only for a picked order, and WX20240601005's is refused as not
		// picked.
		assertEquals("未完成提货！", error(O2OpreSalesUtils.refuseO2oRefund("{\"externalSaleNo\":\"WX20240601005\"}")));
		// An unknown external number finds no order.
		assertEquals("未查询到单据", error(O2OpreSalesUtils.modifyRemarks("{\"externalSaleNo\":\"WX00000000000\",\"remarks\":\"x\"}")));

		List<String> listed = new ArrayList<>();
		// Shop 1001's list must hold PO004's number and leave out PO002's, the order the mall
		// delivers.
		JSONArray orders = ok(O2OpreSalesUtils.queryWebGoodsSalesInfo(null, "1001", "0", null, "0", null, null, 0, 10)).getJSONObject("data")
				.getJSONArray("goodssales");
		for (int i = 0; i < orders.size(); i++) {
			listed.add(orders.getJSONObject(i).getString("externalSaleNo"));
		}
		assertTrue(listed.toString(), listed.contains("YZ20240601004") && !listed.contains("WX20240601002"));
		// another shop finds an order by its number only, and not one the mall delivers
		assertEquals("跨店查询网上订单，必须输入提货单号", error(O2OpreSalesUtils.queryWebGoodsSalesInfo(null, "1002", null, null, "1", null, null, 0, 10)));
		// The mall delivers WX20240601002, so another shop does not find it even by its number.
		assertEquals("跨店查询网上订单:没有查到单据信息", error(O2OpreSalesUtils.queryWebGoodsSalesInfo("WX20240601002", "1002", null, null, "1", null, null, 0, 10)));
		// PO004's number does find it from shop 1002.
		assertEquals("PO004", ok(O2OpreSalesUtils.queryWebGoodsSalesInfo("YZ20240601004", "1002", null, null, "1", null, null, 0, 10))
				.getJSONObject("data").getJSONArray("goodssales").getJSONObject(0).getString("id"));
	}

	private static String pickUp(String salesNo, long pay, String lines) {
		// The pick-up head has no change and no discount, and the pick-up is paid in cash with an
		// empty second list, as in submitPhonePreSales below.
		return PhonePreSalesUtils.phoneSalesPickUp("OO-" + System.nanoTime(), "{\"salesNo\":\"" + salesNo + "\",\"guideId\":\"2001\",\"memberId\":\"MOO1\","
				+ "\"realPay\":" + pay + ",\"receivedMoney\":" + pay + ",\"returnChange\":0,\"discount\":0}", lines, "[]", null, "cash", false, null, "false");
	}

	@Test
	public void aPhonePreSaleOfTwoLinesIsTakenListedShownAndPickedUpAsOneOfOneLineIs() throws Exception {
		// Worked: 2 water and 2 bread for shop 1001, 2 × 200 + 2 × 550 = 1500, the pay in the
		// head.
		String salesNo = ok(PhonePreSalesUtils.submitPhonePreSales("OO-" + System.nanoTime(),
				"{\"memberId\":\"MOO1\",\"salesdepartId\":\"1001\",\"duePay\":1500,\"realPay\":1500,\"discount\":0,\"receivedMoney\":1500,"
						+ "\"returnChange\":0,\"remarks\":\"周末送货\"}", lines(water(2, null), bread(2, null)), "[]", null, "cash", false, null, "false"))
				.getJSONObject("data").getString("salesNo");
		// At the back office the pre-sale is channel PHONE, status 0, cashier 2001.
		assertEquals("PHONE 0 1001 2001 1500", value(true, "select concat_ws(' ', sales_channel_id, sales_status, salesdepart_id, cashier_id, real_pay) "
				+ "from pre_goods_sales where id = ?", salesNo));
		assertEquals("G001 2,G002 2", value(true, "select group_concat(concat_ws(' ', goods_id, sales_number) order by goods_id) "
				+ "from pre_goods_sales_detail where sales_id = ?", salesNo));

		List<String> listed = new ArrayList<>();
		// The list holds the new pre-sale beside the loaded P20240601001.
		JSONArray sales = ok(PhonePreSalesUtils.queryPhoneGoodsSalesInfo(null, "1001", "0", null, null, 0, 10)).getJSONObject("data")
				.getJSONArray("goodssales");
		for (int i = 0; i < sales.size(); i++) {
			listed.add(sales.getJSONObject(i).getString("salesNo"));
		}
		assertTrue(listed.toString(), listed.contains(salesNo) && listed.contains("P20240601001"));
		// found by the member's mobile too, with the guide's name filled in
		JSONObject found = ok(PhonePreSalesUtils.queryPhoneGoodsSalesInfo("13900009161", "1001", null, null, null, 0, 10))
				.getJSONObject("data").getJSONArray("goodssales").getJSONObject(0);
		assertEquals("张收银", found.getString("guideName"));
		JSONObject shown = ok(PhonePreSalesUtils.queryGoodsSalesDetailByPhoneSalesNO(salesNo, "1001")).getJSONObject("data");
		// The detail shows duePay 1500 and both lines.
		assertEquals(1500, shown.getJSONObject("goodssales").getLongValue("duePay"));
		assertEquals(2, shown.getJSONArray("goodssalesDetail").size());

		// Stocks before the pick-up, for the differences checked after.
		String water = stock("G001"), bread = stock("G002");
		String sale = ok(pickUp(salesNo, 1500, lines(water(2, null), bread(2, null)))).getJSONObject("data").getString("salesNo");
		// The till sale keeps the pre-sale number as its external number, channel PHONE, pay 1500
		// and goods_amount 4, the items 2 + 2.
		assertEquals(salesNo + " PHONE 1500 4", value(false, "select concat_ws(' ', external_sale_no, sales_channel_id, real_pay, goods_amount) "
				+ "from goods_sales where id = ?", sale));
		// These lines have no pick guide, so each ends at its cost price.
		assertEquals("G001 2 120, G002 2 300", saleLines(sale));
		assertEquals("cash 1500", value(false, "select concat_ws(' ', pay_way, pay_money) from goods_sales_pay where sales_id = ?", sale));
		// Worked: water and bread each fall by 2.
		assertEquals(Long.parseLong(water) - 2 + " " + (Long.parseLong(bread) - 2), stock("G001") + " " + stock("G002"));
		// The pre-sale reaches status 1, flag OK, and points at the till sale.
		assertEquals("1 OK " + sale, value(true, "select concat_ws(' ', sales_status, sales_flag, pick_sales_no) from pre_goods_sales where id = ?", salesNo));
		// A second pick-up of the same pre-sale is refused.
		assertEquals("该电话销售单已经处理,请刷新界面查看", error(pickUp(salesNo, 1500, lines(water(2, null), bread(2, null)))));

		// a pre-sale of one line
		String one = ok(pickUp("P20240601002", 550, lines(bread(1, null)))).getJSONObject("data").getString("salesNo");
		// Worked: one loaf paid 550 gives one line at cost 300.
		assertEquals("G002 1 300", saleLines(one));
		assertEquals("1 OK " + one, value(true, "select concat_ws(' ', sales_status, sales_flag, pick_sales_no) from pre_goods_sales where id = 'P20240601002'"));
	}

	@Test
	public void aPhonePreSaleTakenWithACouponAtThePhoneSalesShopIsCancelledThereAndGivesTheCouponBack() throws Exception {
		// A head without memberId is refused.
		assertEquals("会员信息不能为空！", error(PhonePreSalesUtils.submitPhonePreSales("OO-" + System.nanoTime(),
				"{\"salesdepartId\":\"1001\",\"realPay\":1500}", "[]", "[]", null, "cash", false, null, "false")));
		// P20240601001 belongs to shop 1001, so asked for from shop 1002 it is not found.
		assertEquals("未查询到电话提货单据", error(PhonePreSalesUtils.queryGoodsSalesDetailByPhoneSalesNO("P20240601001", "1002")));
		// shop 1001 is not the phone sales shop (type 7)
		assertEquals("只支持电话销售门店取消电销订单", error(PhonePreSalesUtils.cancelPhoneSales("P20240601001")));

		// the operator 2101 of the phone sales shop 1007 takes a pre-sale of shop 1001 with the coupon TKOO1
		Object cashier = Global.getContext("currentUser");
		try (Connection arm = DataBaseHelper.getMysqlConn()) {
			// Loads user 2101 from the back office with the userInfomation.query statement and
			// makes it the current user.
			Global.putContex("currentUser", DataBaseHelper.queryOne(arm, User.class, "userInfomation.query", "2101"));
		}
		String salesNo;
		try {
			// The line carries the coupon in ticketId; the head's discount of 200 covers the 200
			// due, so realPay is 0.
			JSONObject bottle = water(1, null);
			bottle.put("ticketId", "TKOO1");
			salesNo = ok(PhonePreSalesUtils.submitPhonePreSales("OO-" + System.nanoTime(), "{\"memberId\":\"MOO1\",\"salesdepartId\":\"1001\","
					+ "\"duePay\":200,\"realPay\":0,\"discount\":200,\"receivedMoney\":0,\"returnChange\":0}", lines(bottle), "[]", null, "cash",
					false, null, "false")).getJSONObject("data").getString("salesNo");
			// Taking the pre-sale uses the coupon: status 02, with the pre-sale number in
			// ex_field9.
			assertEquals("02 " + salesNo, value(true, "select concat_ws(' ', status, ex_field9) from goods_ticket where id = 'TKOO1'"));
			// the operator lists the pre-sales taken, not those of a shop
			JSONArray taken = ok(PhonePreSalesUtils.queryPhoneGoodsSalesInfo(null, "1001", null, null, null, 0, 10)).getJSONObject("data")
					.getJSONArray("goodssales");
			// Only the one pre-sale this operator took is listed, though shop 1001 has others.
			assertEquals(1, taken.size());
			// The operator finds it from shop 1007.
			assertEquals(salesNo, ok(PhonePreSalesUtils.queryGoodsSalesDetailByPhoneSalesNO(salesNo, "1007")).getJSONObject("data")
					.getJSONObject("goodssales").getString("id"));
			// A pre-sale this operator did not take is not found for cancelling.
			assertEquals("未查询到电话提货单据", error(PhonePreSalesUtils.cancelPhoneSales("P20240601001")));
			ok(PhonePreSalesUtils.cancelPhoneSales(salesNo));
			// A second cancel is refused as already cancelled.
			assertEquals("已经取消", error(PhonePreSalesUtils.cancelPhoneSales(salesNo)));
		} finally {
			// Restored even when an assertion above fails, so later tests run as the cashier
			// again.
			Global.putContex("currentUser", cashier);
		}
		// The pre-sale ends in status 3, flag CANCEL, updated by 2101.
		assertEquals("3 CANCEL 2101", value(true, "select concat_ws(' ', sales_status, sales_flag, update_by) from pre_goods_sales where id = ?", salesNo));
		// Cancelling gives the coupon back: status 01, still pointing at the pre-sale.
		assertEquals("01 " + salesNo, value(true, "select concat_ws(' ', status, ex_field9) from goods_ticket where id = 'TKOO1'"));
		// A cancelled pre-sale cannot be picked up.
		assertEquals("该电话销售单已经取消,请刷新界面查看", error(pickUp(salesNo, 0, lines(water(1, null)))));
	}
}
