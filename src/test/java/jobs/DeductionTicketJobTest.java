/*
 * Checks DeductionTicketService, which exchanges a member's goods tickets of a class for goods. It
 * lists usable and not-yet-usable tickets, prices goods and packages for a shop, submits exchanges
 * and searches past exchange orders. A submit writes a header and one detail per goods line to the
 * back-office MySQL database, marks the tickets used and takes the goods out of the terminal's H2
 * stock. The tests check each of these with counting SQL. The package test inserts its own tickets
 * and deletes them and its order afterwards, so a rerun starts the same way.
 */
package jobs;

import static jobs.PosTestSupport.arm;
import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.promotion.DeductionTicketService;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deduction tickets (goods for a ticket). Data: stubs/arm/data/tickets.sql (class T0006,
 * goods G001/G002 or package 8800000000019 for a ticket; M001 holds TK09 and TK10, usable now, and
 * TK11, usable from 2030; the order TKDE01 of M001).
 */
public class DeductionTicketJobTest {

	@BeforeClass
	public static void start() throws Exception {
		// The shift cycle must exist before a submit, since the exchange header written later is
		// checked for a non-null cycle_id.
		PosTestSupport.start();
		// as the front end does before it sells
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
	}

	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}

	/**
	 * The cast to Number and longValue accept whatever numeric type the driver returns for
	 * count(*) or sum(...). A null result throws NullPointerException here.
	 */
	private static long count(Connection conn, String sql, Object... params) throws Exception {
		return ((Number) DataBaseHelper.queryOneColumn(conn, sql, params)).longValue();
	}

	@Test
	public void aMemberExchangesTwoTicketsForTwoGoods() throws Exception {
		// Tickets are grouped by class. T0006 has two usable now, TK09 and TK10, while TK11 is
		// usable only later and sits in the not-use list.
		JSONObject tickets = ok(DeductionTicketService.queryDeductionTickets("M001")).getJSONObject("data");
		JSONObject usable = tickets.getJSONArray("goodsTicketClassifyList").getJSONObject(0);
		assertEquals("T0006", usable.getString("no"));
		assertEquals(2, usable.getIntValue("usableNumber"));
		// the one that ends first comes first
		assertEquals("TK10", usable.getJSONArray("ticketInstanceList").getJSONObject(0).getString("ticketInstanceId"));
		assertEquals("TK11", tickets.getJSONArray("goodsTicketClassifyNotUseList").getJSONObject(0).getJSONArray("ticketInstanceList")
				.getJSONObject(0).getString("ticketInstanceId"));
		// G002 costs 5.00 in shop 1001 (its special price), not 5.50
		JSONArray goods = ok(DeductionTicketService.queryGoodsBase("G001,G002", "1001")).getJSONArray("data");
		assertEquals(500L, goods.getJSONObject(1).getLongValue("salesPrice"));
		String stock = "select sum(quantity) from goods_inv_ctrl where goods_id in ('G001', 'G002')";
		long before;
		try (Connection local = DataBaseHelper.getLocalH2DBConn()) {
			// Stock of both goods is summed before any exchange so the net drop can be checked
			// afterwards.
			before = count(local, stock);
		}
		// TK15 was used by TKDE01: refused, and the stock stays as it was
		assertEquals("优惠券(880000000015)已使用", error(DeductionTicketService.deductionGoodsSubmit(
				"[{\"goodsId\":\"G001\",\"number\":1,\"ticketNo\":\"T0006\",\"ticketInstanceId\":\"TK15\"}]", "2001", "M001")));
		// No ticketInstanceId is given, so the service picks the member's T0006 tickets itself.
		// The reply's salesNo is the exchange id used in every later query.
		String id = ok(DeductionTicketService.deductionGoodsSubmit(
				"[{\"goodsId\":\"G001\",\"number\":1,\"ticketNo\":\"T0006\"},{\"goodsId\":\"G002\",\"number\":1,\"ticketNo\":\"T0006\"}]",
				"2001", "M001")).getJSONObject("data").getString("salesNo");
		// TK10 (the one that ends first) goes for G001, TK09 for G002 at its list price
		try (Connection arm = DataBaseHelper.getMysqlConn(); Connection local = DataBaseHelper.getLocalH2DBConn()) {
			// One G001 and one G002 left stock, so the sum falls by exactly 2. This also shows the
			// refused TK15 submit took nothing.
			assertEquals(before - 2, count(local, stock));
			assertEquals(1L, count(arm, "select count(*) from goods_sales_ticket_deduction where id = ? and member_id = 'M001' and goods_amount = '2'"
					+ " and ticket_amount = '2' and cycle_id is not null", id));
			assertEquals(1L, count(arm, "select count(*) from goods_sales_ticket_deduction_detail where deduction_id = ? and ticket_id = 'TK10'"
					+ " and goods_id = 'G001' and deal_price = 200", id));
			assertEquals(1L, count(arm, "select count(*) from goods_sales_ticket_deduction_detail where deduction_id = ? and ticket_id = 'TK09'"
					+ " and goods_id = 'G002' and deal_price = 550", id));
			// Both tickets end in status 02, with ex_field9 holding the new exchange id.
			assertEquals(2L, count(arm, "select count(*) from goods_ticket where id in ('TK09', 'TK10') and status = '02' and ex_field9 = ?", id));
		}
		// the member's orders, the newest first
		JSONObject order = ok(DeductionTicketService.searchDeductionOrder("1001", "13900000001", null, null, null)).getJSONArray("data")
				.getJSONObject(0);
		// A search by shop and phone returns the member's orders, so the exchange just made comes
		// first. Its detail has the two lines, and TKDE01's detail names the used TK15.
		assertEquals(id, order.getString("id"));
		assertEquals("王会员", order.getString("memberName"));
		assertEquals(2, ok(DeductionTicketService.searchDeductionOrderDetail(id)).getJSONArray("data").size());
		assertEquals("TK15", ok(DeductionTicketService.searchDeductionOrderDetail("TKDE01")).getJSONArray("data").getJSONObject(0)
				.getString("ticketId"));
	}

	@Test
	public void aPackageTicketIsWorthItsOwnGoodsOnly() throws Exception {
		// fresh tickets of M001: TKDP1 for the package 8800000000019 (G001 2.00 + G002 5.50), TKDP2 for one more G001
		arm("insert into goods_ticket (id, class_id, member_id, status, no, money, start_time, end_time, del_flag) values"
				+ " ('TKDP1', 'TC06', 'M001', '01', '880000000091', 0, '2024-01-01', '2030-12-31', '0'),"
				+ " ('TKDP2', 'TC06', 'M001', '01', '880000000092', 0, '2024-01-01', '2030-12-31', '0')");
		// id starts as null so the finally block can still run if the submit fails. A delete with
		// id = null matches no row in SQL.
		String id = null;
		try {
			// The first two lines share TKDP1 and name the package bar code 8800000000019. The
			// third uses TKDP2 alone.
			id = ok(DeductionTicketService.deductionGoodsSubmit("[{\"goodsId\":\"G001\",\"number\":1,\"ticketNo\":\"T0006\",\"ticketInstanceId\":\"TKDP1\","
					+ "\"packageBarCode\":\"8800000000019\"},{\"goodsId\":\"G002\",\"number\":1,\"ticketNo\":\"T0006\",\"ticketInstanceId\":\"TKDP1\","
					+ "\"packageBarCode\":\"8800000000019\"},{\"goodsId\":\"G001\",\"number\":1,\"ticketNo\":\"T0006\",\"ticketInstanceId\":\"TKDP2\"}]",
					"2001", "M001")).getJSONObject("data").getString("salesNo");
			// the package's ticket is worth its two goods, not all three
			assertEquals(750L, ((Number) arm("select money from goods_ticket where id = 'TKDP1'")).longValue());
			// From the money 0 they were inserted with, TKDP1 ends at 200 + 550 = 750 and TKDP2 at
			// the 200 of its single G001.
			assertEquals(200L, ((Number) arm("select money from goods_ticket where id = 'TKDP2'")).longValue());
		} finally {
			// The inserted tickets and the exchange are removed whether or not the asserts passed.
			arm("delete from goods_ticket where id in ('TKDP1', 'TKDP2')");
			arm("delete from goods_sales_ticket_deduction_detail where deduction_id = ?", id);
			arm("delete from goods_sales_ticket_deduction where id = ?", id);
		}
	}

	@Test
	public void anExchangeNeedsGoodsAndAMemberAndAPackageGivesItsGoods() {
		// A null member is refused even with goods, and null goods are refused even with a member.
		assertEquals("会员信息为空", error(DeductionTicketService.deductionGoodsSubmit("[{\"goodsId\":\"G001\",\"number\":1}]", "2001", null)));
		assertEquals("没有可以兑换的商品信息", error(DeductionTicketService.deductionGoodsSubmit(null, "2001", "M001")));
		// M002 holds no ticket of the class
		assertEquals("获取不到可用的优惠券，请检查数据", error(DeductionTicketService.deductionGoodsSubmit(
				"[{\"goodsId\":\"G001\",\"number\":1,\"ticketNo\":\"T0006\"}]", "2001", "M002")));
		JSONArray pack = ok(DeductionTicketService.queryPackageGoods("8800000000019", "1001")).getJSONArray("data");
		assertEquals(2, pack.size());
		// The package lists its two goods, the first carrying packagePrice 700 for shop 1001.
		assertEquals(700L, pack.getJSONObject(0).getLongValue("packagePrice"));
		// A phone with no exchange orders yields an empty data list, not an error.
		assertEquals(0, ok(DeductionTicketService.searchDeductionOrder("1001", "13900000003", null, null, null)).getJSONArray("data").size());
	}
}
