/*
 * Checks DepositSalesUtils, where goods of a paid sale are left in the shop and picked up later.
 * It covers depositing lines of a sale, picking them in the shop or through the back office, and
 * returning deposited goods by refund. It also covers finding deposits by shop, shop group, phone,
 * number or goods name. Each step is checked in the service replies, in the shop's deposited money
 * against its limit, and in rows of the back-office and terminal databases read through
 * PosTestSupport.value. Money is in cents. Tests read totals before acting and compare
 * differences, so they hold whatever ran earlier.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static jobs.PosTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deposits. Data: stubs/arm/data/deposits.sql (sale S20240301000001 of member M003, 6 bottles
 * of water at 2.00 and 2 loaves at 5.50, not deposited yet; deposit S20240201000001 of M003, 4 bottles
 * with 1 picked and 2 loaves, to be picked in the shops of group BG01; deposit S20240203000001 of M003,
 * 2 bottles and 1 loaf, nothing picked; sale S20240304000001 of M003 like S20240301000001; sale
 * S20240302000001 of M003, refunded; shop 1001 has 7000.00 of its 10000.00 deposit limit left).
 */
public class DepositJobTest {

	/**
	 * SALE is a paid sale not yet deposited, and DEPOSIT an existing, partly picked deposit. FROM
	 * and TO bound the searches widely enough to take in all of the data.
	 */
	private static final String SALE = "S20240301000001";
	private static final String DEPOSIT = "S20240201000001";
	private static final String FROM = "2024-01-01 00:00:00";
	private static final String TO = "2099-12-31 23:59:59";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		// The shift cycle is opened before any deposit or pick is written.
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
	}

	/**
	 * Header of SALE with the given pay status, so one helper builds both the paid request and the
	 * unpaid one that must be refused.
	 */
	private static String sale(String payStatus) {
		return "{\"id\":\"" + SALE + "\",\"salesNo\":\"" + SALE + "\",\"payStatus\":\"" + payStatus + "\",\"pickType\":\"0\","
				+ "\"desShopType\":\"0\",\"memberId\":\"M003\",\"guideId\":\"2001\",\"salesDate\":\"2024-03-01 10:00:00\"}";
	}

	/**
	 * Builds one line of SALE. salesNo copies salesId, the name is the goods id, and the single
	 * price fills the sales, pay and deal prices. key names the quantity field the call reads:
	 * depositNumber, pickInNumber or pickNumber. Tests on another sale override salesNo but leave
	 * salesId as SALE.
	 */
	private static JSONObject line(String id, String goodsId, long salesNumber, long price, String key, long number) {
		JSONObject line = new JSONObject();
		line.put("id", id);
		line.put("salesId", SALE);
		line.put("salesNo", line.getString("salesId"));
		line.put("goodsId", goodsId);
		line.put("goodsName", goodsId);
		line.put("salesNumber", salesNumber);
		line.put("salesPrice", price);
		line.put("payPrice", price);
		line.put("dealPrice", price);
		line.put(key, number);
		return line;
	}

	/** One value read from the back office (arm) or the terminal's H2 database, as text. */
	private static long stock(String goodsId) throws Exception {
		// Terminal stock of one goods in shop 1001, parsed from the text value into a number.
		return Long.parseLong(value(false, "select quantity from goods_inv_ctrl where office_id = '1001' and goods_id = ?", goodsId));
	}

	/** What is deposited against the brand 01 (water) and the kind 02 (bread) limits of shop 1001. */
	private static String codeLimits() throws Exception {
		// The amounts are joined by commas in limit_code order, so index 0 is the water limit and
		// index 1 the bread limit.
		return value(true, "select group_concat(has_deposite_money order by limit_code) from goods_deposit_limit_by_code where office_id = '1001'");
	}

	private static long depositedMoney() {
		return ok(DepositSalesUtils.queryLimitByOfficeId("1001")).getJSONObject("data").getLongValue("hasDepositeMoney");
	}

	/** The deposit's lines by id. */
	private static Map<String, JSONObject> lines(String salesNo) {
		JSONArray details = ok(DepositSalesUtils.queryDepositSalesDetailBySalesNO(salesNo)).getJSONObject("data")
				.getJSONArray("goodssalesDetail");
		Map<String, JSONObject> lines = new HashMap<>();
		// A later line with the same id replaces an earlier one in the map.
		for (int i = 0; i < details.size(); i++) {
			lines.put(details.getJSONObject(i).getString("id"), details.getJSONObject(i));
		}
		return lines;
	}

	/** The sales numbers of a reply's "goodssales" list. */
	private static String salesNos(String reply) {
		JSONArray sales = ok(reply).getJSONObject("data").getJSONArray("goodssales");
		StringBuilder nos = new StringBuilder();
		for (int i = 0; i < sales.size(); i++) {
			nos.append(sales.getJSONObject(i).getString("salesNo")).append(' ');
		}
		// Joined by spaces and trimmed, so an empty list gives the empty string that the
		// refunded-sale lookup expects.
		return nos.toString().trim();
	}

	@Test
	public void twoLinesOfASaleAreDepositedThenPickedInTheShop() throws Exception {
		assertTrue(salesNos(DepositSalesUtils.queryGoodsSalesInfo(false, "1001", null, "13900000003", null, null, null, 0, 10)).contains(SALE));
		long before = depositedMoney();
		long water = stock("G001");
		// Starting totals are read first, so the asserts compare differences and hold whatever
		// deposits earlier tests left.
		String[] codes = codeLimits().split(",");
		JSONArray deposit = new JSONArray();
		deposit.add(line("D20240301000001", "G001", 6, 200, "depositNumber", 3));
		deposit.add(line("D20240301000002", "G002", 2, 550, "depositNumber", 1));
		// Deposits 3 of the 6 bottles and 1 of the 2 loaves, and the reply echoes both lines.
		JSONObject reply = ok(DepositSalesUtils.goodsSalesDeposit(sale("1"), deposit.toJSONString())).getJSONObject("data");
		assertEquals(2, reply.getJSONArray("salesDepositDetailList").size());
		Map<String, JSONObject> lines = lines(SALE);
		assertEquals(3, lines.get("D20240301000001").getLongValue("salesNumber"));
		assertEquals(1, lines.get("D20240301000002").getLongValue("salesNumber"));
		// The shop's deposited money grows by 3 × 200 + 550 = 1150. The same amount is stored as
		// the deposit's real_pay.
		assertEquals(before + 3 * 200 + 550, depositedMoney());
		assertEquals("1150", value(true, "select real_pay from goods_sales_deposit where sales_no = ?", SALE));
		// Depositing takes the 3 bottles out of terminal stock. Each limit code grows by its own
		// goods: 600 for water and 550 for bread.
		assertEquals(water - 3, stock("G001"));
		assertEquals((Long.parseLong(codes[0]) + 600) + "," + (Long.parseLong(codes[1]) + 550), codeLimits());
		assertTrue(salesNos(DepositSalesUtils.queryDepositSalesInfo("矿泉水", null, "1001", null, "0", "2024-03-01 00:00:00", TO, 0, 10, true)).contains(SALE));

		JSONArray pick = new JSONArray();
		pick.add(line("D20240301000001", "G001", 3, 200, "pickInNumber", 2));
		pick.add(line("D20240301000002", "G002", 1, 550, "pickInNumber", 1));
		// Picks 2 of the 3 deposited bottles and the single loaf, with pick type 0.
		ok(DepositSalesUtils.Deposit2PickUp("{\"salesNo\":\"" + SALE + "\",\"guideId\":\"2001\"}", pick.toJSONString(), "0"));
		lines = lines(SALE);
		assertEquals(2, lines.get("D20240301000001").getLongValue("pickNumber"));
		assertEquals(1, lines.get("D20240301000002").getLongValue("pickNumber"));
		// Only 1 bottle stays deposited, so the money falls from 1150 to 200 above the start. The
		// bread limit returns to its start and the water limit keeps 200.
		assertEquals(before + 200, depositedMoney());
		assertEquals((Long.parseLong(codes[0]) + 200) + "," + codes[1], codeLimits());
		// The pick takes its 2 bottles from stock as well, 5 below the start in all.
		assertEquals(water - 5, stock("G001"));
		// A bottle is still deposited, so the deposit is flagged PART. The DEPOSIT_PICK rows hold
		// the 2 + 1 = 3 units picked.
		assertEquals("PART", value(true, "select sales_flag from goods_sales_deposit where sales_no = ?", SALE));
		assertEquals("3", value(true, "select sum(pick_number) from goods_sales_deposit_pick where sales_id = ? and business_type = 'DEPOSIT_PICK'", SALE));
		assertEquals(2, ok(DepositSalesUtils.queryLastPickSalesDetailBySalesNo(SALE)).getJSONObject("data").getJSONArray("goodsSalesPick").size());
	}

	@Test
	public void aSaleIsDepositedAgainOnceTheBackOfficeHasTakenTheFirstDeposit() throws Exception {
		// Works on its own sale so the first test's deposit of SALE is left alone. The header's id
		// and salesNo are swapped by text replacement.
		String sale = sale("1").replace(SALE, "S20240304000001");
		JSONArray first = new JSONArray();
		first.add(line("D20240304000001", "G001", 6, 200, "depositNumber", 3));
		first.getJSONObject(0).put("salesNo", "S20240304000001");
		ok(DepositSalesUtils.goodsSalesDeposit(sale, first.toJSONString()));
		JSONArray more = new JSONArray();
		more.add(line("D20240304000001", "G001", 6, 200, "depositNumber", 1));
		more.add(line("D20240304000002", "G002", 2, 550, "depositNumber", 2));
		for (int i = 0; i < more.size(); i++) {
			more.getJSONObject(i).put("salesNo", "S20240304000001");
		}
		// A second deposit while the first still has adjust set is refused. The later totals of 4
		// and 2 show it added nothing.
		assertEquals("该单还有寄存单据正在处理中，请稍后再重试", JSON.parseObject(DepositSalesUtils.goodsSalesDeposit(sale, more.toJSONString()))
				.getString("info"));

		// the back office has taken the first deposit in
		try (Connection arm = DataBaseHelper.getMysqlConn()) {
			// Clearing adjust on the header is what lets another deposit through. It is committed
			// explicitly so that the service, on its own connection, sees the change.
			DataBaseHelper.update(arm, "update goods_sales_deposit set adjust = null where id = 'S20240304000001'");
			arm.commit();
		}
		ok(DepositSalesUtils.goodsSalesDeposit(sale, more.toJSONString()));
		assertEquals("G001 4,G002 2", value(true, "select group_concat(concat(goods_id, ' ', sales_number) order by goods_id) "
				+ "from goods_sales_deposit_detail where sales_no = 'S20240304000001'"));
		// The second deposit adds 1 bottle to the 3 already there, plus 2 loaves: 4 × 200 + 2 ×
		// 550 = 1900 cents of real_pay.
		assertEquals("1900", value(true, "select real_pay from goods_sales_deposit where id = 'S20240304000001'"));
	}

	@Test
	public void depositsAreFoundInTheirShopOrAcrossTheirShopGroupAndRefundedSalesAreNotOffered() {
		// Pick type 0 searches the given shop only and finds both of the member's deposits in
		// 1001.
		String inShop = salesNos(DepositSalesUtils.queryDepositSalesInfo(null, "13900000003", "1001", null, "0", null, null, 0, 10, true));
		assertTrue(inShop, inShop.contains(DEPOSIT) && inShop.contains("S20240203000001"));
		// from shop 1002 only the deposit to be picked in the shop group BG01 (1001 and 1002) is found
		assertEquals(DEPOSIT, salesNos(DepositSalesUtils.queryDepositSalesInfo(null, "13900000003", "1002", null, "1", null, null, 0, 10, true)));
		// Shop 1003 is outside group BG01, so the cross-shop search finds nothing and replies with
		// a message.
		assertEquals("没有查到满足条件的寄存单据,请重新选择条件查询!", JSON.parseObject(DepositSalesUtils.queryDepositSalesInfo(null,
				"13900000003", "1003", null, "1", null, null, 0, 10, true)).getString("info"));
		// A cross-shop search needs the phone or the deposit number; a date window alone is
		// refused.
		assertEquals("跨店查询寄存单据，必须输入会员手机号/寄存单号", JSON.parseObject(DepositSalesUtils.queryDepositSalesInfo(null, null,
				"1001", null, "1", FROM, TO, 0, 10, true)).getString("info"));

		// Sales are searched for deposit by goods name within the window. Both deposits' sales are
		// listed, and the refunded sale never is, whether looked up by name, phone or its own
		// number.
		String offered = salesNos(DepositSalesUtils.queryGoodsSalesInfo(false, "1001", null, null, "全麦", FROM, TO, 0, 50));
		assertTrue(offered, offered.contains(DEPOSIT) && offered.contains("S20240203000001") && !offered.contains("S20240302000001"));
		assertFalse(salesNos(DepositSalesUtils.queryGoodsSalesInfo(false, "1001", null, "13900000003", null, null, null, 0, 10))
				.contains("S20240302000001"));
		assertEquals("", salesNos(DepositSalesUtils.queryGoodsSalesInfo(false, "1001", "S20240302000001", null, null, null, null, 0, 10)));
	}

	@Test
	public void aRefundTakesTheReturnedGoodsOutOfTheDeposit() throws Exception {
		long before = depositedMoney();
		GoodsSales sales = JSON.parseObject("{\"salesNo\":\"S20240203000001\"}", GoodsSales.class);
		GoodsSalesDetail water = JSON.parseObject("{\"id\":\"D20240203000001\",\"salesNo\":\"S20240203000001\",\"goodsId\":\"G001\","
				+ "\"salesPrice\":200,\"dealPrice\":200,\"guideId\":\"2001\",\"depositPojo\":{\"salesNumber\":2,\"depositReturnNo\":2}}", GoodsSalesDetail.class);
		GoodsSalesDetail bread = JSON.parseObject("{\"id\":\"D20240203000002\",\"salesNo\":\"S20240203000001\",\"goodsId\":\"G002\",\"goodsName\":\"全麦面包\","
				+ "\"salesPrice\":550,\"dealPrice\":550,\"guideId\":\"2001\",\"depositPojo\":{\"salesNumber\":1,\"depositReturnNo\":2}}", GoodsSalesDetail.class);
		try (Connection local = DataBaseHelper.getLocalH2DBConn(); Connection arm = DataBaseHelper.getMysqlConn()) {
			try {
				// Water returns its 2 deposited bottles, but bread asks for 2 where 1 is
				// deposited, so the whole call throws. The rollback drops whatever MySQL rows were
				// written before the bread line failed.
				DepositSalesUtils.refundPickType(local, arm, sales, Arrays.asList(water, bread), "refund", "0");
				fail("more returned than is deposited");
			} catch (Exception e) {
				assertEquals("全麦面包当前提货数(2)超出寄存未提货数(1)", e.getMessage());
				arm.rollback();
			}
			// With bread cut to 1, the same call succeeds and is committed, so both lines are
			// returned in full.
			bread.getDepositPojo().setDepositReturnNo(1);
			DepositSalesUtils.refundPickType(local, arm, sales, Arrays.asList(water, bread), "refund", "0");
			arm.commit();
		}
		assertEquals("2 1", value(true, "select concat(sum(case when goods_id = 'G001' then pick_number end), ' ', "
				+ "sum(case when goods_id = 'G002' then pick_number end)) from goods_sales_deposit_pick where sales_id = ? and business_type = 'RETURN_PICK'",
				"S20240203000001"));
		// RETURN_PICK logs 2 bottles and 1 loaf, and the deposit lines now count 3 picked, the
		// whole deposit.
		assertEquals("3", value(true, "select sum(pick_number) from goods_sales_deposit_detail where sales_no = ?", "S20240203000001"));
		// every line is picked whole, so the deposit is done
		assertEquals("1 WHOLE", value(true, "select concat(sales_status, ' ', sales_flag) from goods_sales_deposit where sales_no = ?", "S20240203000001"));
		// Deposited money falls by the value of the returned goods: 2 × 200 + 550 = 950.
		assertEquals(before - 950, depositedMoney());
	}

	@Test
	public void anUnpaidSaleIsNotDepositedAndNoMoreIsPickedThanIsLeft() {
		JSONArray deposit = new JSONArray();
		deposit.add(line("D20240301000001", "G001", 6, 200, "depositNumber", 3));
		// A sale whose payStatus is 0 is refused with the not-paid message.
		JSONObject unpaid = JSON.parseObject(DepositSalesUtils.goodsSalesDeposit(sale("0"), deposit.toJSONString()));
		assertFalse(unpaid.getBooleanValue("success"));
		assertEquals("销售单未支付成功，不能进行寄存操作！", unpaid.getString("info"));

		JSONArray pick = new JSONArray();
		pick.add(line("D20240201000001", "G001", 4, 200, "pickInNumber", 4));
		pick.getJSONObject(0).put("pickNumber", 1);
		// DEPOSIT's water line holds 4 bottles with pickNumber 1 already picked, leaving 3, so
		// asking for 4 is refused. The message names the goods id because the line's goods name is
		// the id.
		JSONObject tooMany = JSON.parseObject(DepositSalesUtils.Deposit2PickUp("{\"salesNo\":\"" + DEPOSIT + "\"}", pick.toJSONString(), "0"));
		assertFalse(tooMany.getBooleanValue("success"));
		assertEquals("G001当前提货数(4)超出寄存未提货数(3)", tooMany.getString("info"));
		// a later line of the same goods that is not picked (no pick-in number) is left out
		pick.add(line("D20240201000009", "G001", 4, 200, "pickNumber", 0));
		// The message is unchanged, so the added line with pickNumber 0 and no pickInNumber did
		// not count toward the 4.
		assertEquals("G001当前提货数(4)超出寄存未提货数(3)", JSON.parseObject(DepositSalesUtils.Deposit2PickUp("{\"salesNo\":\"" + DEPOSIT + "\"}",
				pick.toJSONString(), "0")).getString("info"));
	}

	@Test
	public void theBackOfficeHandsOutDepositedGoodsAndLogsTheTakeOut() {
		JSONArray pick = new JSONArray();
		pick.add(line("D20240201000002", "G002", 2, 550, "pickInNumber", 3));
		String security = "{\"goodsSalesDetailSecurityList\":{}}";
		// Back-office pick with an empty security list. Asking for 3 loaves of the 2 left on
		// DEPOSIT is refused.
		JSONObject over = JSON.parseObject(DepositSalesUtils.depositPickingUp(security, pick.toJSONString(), "13900000003", "1001", "0001"));
		assertFalse(over.getBooleanValue("success"));
		assertEquals("全麦面包当前提货数(3)超出寄存未提货数(2)", over.getString("info"));

		pick.getJSONObject(0).put("pickInNumber", 1);
		// One loaf is picked, and the reply gives the take-out id that the pick logs are keyed by.
		JSONObject taken = ok(DepositSalesUtils.depositPickingUp(security, pick.toJSONString(), "13900000003", "1001", "0001"))
				.getJSONObject("data");
		String takeOutId = taken.getString("takeOutId");
		assertEquals("1", taken.getString("pickNumber"));
		// The log is found by phone alone, and its detail holds the single loaf at 550.
		assertTrue(ok(DepositSalesUtils.findDepositPickLog("13900000003", null, null, null, null)).toJSONString().contains(takeOutId));
		JSONArray logged = JSON.parseArray(ok(DepositSalesUtils.findDepositPickLogDetail(takeOutId, null)).getJSONObject("data")
				.getString("pickLogDetailList"));
		assertEquals(1, logged.size());
		assertEquals(550, logged.getJSONObject(0).getLongValue("pickMoney"));
		// The SMS code check fails for the code sent here.
		assertFalse(JSON.parseObject(DepositSalesUtils.Deposit2PickUpCheckSmsCode("{\"msMobile\":\"13900000003\"}", "000000"))
				.getBooleanValue("success"));
	}
}
