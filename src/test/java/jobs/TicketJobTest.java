/*
 * Tests ticket (coupon) handling in GoodsTicketService and YouZanGoodsTicketService against rows
 * in the ARM database. The tests apply tickets to a cart, refuse tickets outside their terms, send
 * tickets after a sale, report a ticket's use, return and recall to the YouZan mall, and check the
 * sale that sent tickets. Each service call returns a JSON reply string: ok unwraps a success and
 * error unwraps a failure. Money is in fen throughout, so 950 means 9.50. PosTestSupport.start
 * runs once before any test, and tests that add rows delete them in a finally block so the shared
 * data stays as the other tests expect.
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
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesTicketRecycleRecordUtils;
import com.belbelio.pos.goods.entity.GoodsSalesTicketRecycleRecord;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tickets (coupons). Data: stubs/arm/data/tickets.sql (member M001's tickets 880000000001
 * 满100减20 and 880000000002 5元, the sale TKS01 that sent a used 5元券 and a used 50元 gift card,
 * class T0008 sent for 5元 of the juice TKG02).
 */
public class TicketJobTest {

	/**
	 * Member, shop and sale time sent as the sale info with every cart ticket call below.
	 */
	private static final String INFO = "{\"memberId\":\"M001\",\"salesdepartId\":\"1001\",\"salesDate\":\"2030-01-01 10:00:00\"}";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	/**
	 * Amounts are in fen: L1 is 2 x 200 = 400 and L2 is breads x 550. So cart(1) totals 950 and
	 * cart(20) totals 400 + 11000 = 11400, the amounts passed alongside each cart below.
	 */
	private static String cart(int breads) {
		JSONArray cart = new JSONArray();
		cart.add(JSON.parseObject("{\"id\":\"L1\",\"indexId\":\"L1\",\"goodsId\":\"G001\",\"goodsCode\":\"100001\",\"salesPrice\":200,"
				+ "\"dealPrice\":200,\"salesNumber\":2}"));
		cart.add(JSON.parseObject("{\"id\":\"L2\",\"indexId\":\"L2\",\"goodsId\":\"G002\",\"goodsCode\":\"100002\",\"salesPrice\":550,"
				+ "\"dealPrice\":550,\"salesNumber\":" + breads + "}"));
		return cart.toJSONString();
	}

	/**
	 * The whole reply is the assertion message, so an unexpected success shows what came back.
	 * Only the info text is returned for the caller to compare.
	 */
	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}

	@Test
	public void ticketsAreUsedOnACartAndTheSaleThatSentThemIsChecked() throws Exception {
		// 5元 on the first line of 2 x 2.00: the ticket takes no more than the line's 4.00
		JSONObject used = ok(GoodsTicketService.useTicketsByGoods(950, "880000000002", INFO, cart(1), null, null)).getJSONObject("data");
		JSONObject line = used.getJSONArray("goodsTicketList").getJSONObject(0);
		assertEquals("TK02", line.getString("ticketId"));
		assertEquals(-400L, line.getLongValue("salesPrice"));
		// The first sale line records the same 400 as its share of the ticket money.
		assertEquals(400L, used.getJSONArray("goodsSalesList").getJSONObject(0).getLongValue("shareTicketMoney"));
		// both tickets on a cart of 114.00
		JSONObject batch = ok(GoodsTicketService.batchUseTicketsByGoods(11400, "TK01,TK02", INFO, cart(20), null, null, null))
				.getJSONObject("data");
		assertEquals(2, batch.getIntValue("useMergeTicketCount"));
		// The first ticket entry is expected at -2000, the 20.00 off of the 满100减20 ticket.
		assertEquals(-2000L, batch.getJSONArray("goodsTicketList").getJSONObject(0).getLongValue("salesPrice"));
		// TKS01 sent a used 5元券 and a used gift card worth 50.00 (recycle value 0.50 each)
		JSONObject sent = ok(GoodsTicketService.validateSendTicketBySalesId("TKS01", null)).getJSONObject("data");
		assertEquals(2, sent.getIntValue("ticketsNum"));
		assertEquals(1, sent.getIntValue("giftCount"));
		// One gift card at a recycle value of 0.50 gives 0.50. Comparing the plain string also
		// pins the scale at two decimals.
		assertEquals("0.50", sent.getBigDecimal("giftCouponsAmount").toPlainString());
		assertEquals(5.0, sent.getDoubleValue("ticketsMoney"), 0);
		assertEquals(true, sent.getBooleanValue("normalTicketUsedFlag"));
	}

	@Test
	public void aTicketsOwnDiscountStaysOffItsClass() throws Exception {
		// class T0091 gives 10% off; its ticket 880000000093 carries its own 50%, 880000000094 none (each on the 4.00 line)
		arm("insert into goods_ticket_classify (id, no, name, classify_mode, type, money_mode, money, discount_ratio, goods_id, start_time, end_time,"
				+ " status, del_flag) values ('TCX91', 'T0091', '9折券', 'goods', '1', '4', 0, 0.9, 'TKG01', '2024-01-01', '2030-12-31', 'checked', '0')");
		arm("insert into goods_ticket (id, class_id, member_id, status, no, money, goods_id, ex_field2, start_time, end_time, classify_mode, del_flag) values"
				+ " ('TKX93', 'TCX91', 'M001', '01', '880000000093', 0, 'TKG01', '0.5', '2024-01-01', '2030-12-31', 'goods', '0'),"
				+ " ('TKX94', 'TCX91', 'M001', '01', '880000000094', 0, 'TKG01', null, '2024-01-01', '2030-12-31', 'goods', '0')");
		try {
			JSONObject half = ok(GoodsTicketService.useTicketsByGoods(950, "880000000093", INFO, cart(1), null, null)).getJSONObject("data");
			// 50% of the 400 line is 200, so the ticket's own ratio wins over the class's 0.9.
			assertEquals(-200L, half.getJSONArray("goodsTicketList").getJSONObject(0).getLongValue("salesPrice"));
			JSONObject tenth = ok(GoodsTicketService.useTicketsByGoods(950, "880000000094", INFO, cart(1), null, null)).getJSONObject("data");
			// With no ratio of its own, the class's 0.9 applies: 10% of 400 is 40.
			assertEquals(-40L, tenth.getJSONArray("goodsTicketList").getJSONObject(0).getLongValue("salesPrice"));
		} finally {
			// This runs even when an assertion fails, so TKX93, TKX94 and TCX91 never stay behind
			// for a later run or another test.
			arm("delete from goods_ticket where id in ('TKX93', 'TKX94')");
			arm("delete from goods_ticket_classify where id = 'TCX91'");
		}
	}

	@Test
	public void ticketsOutsideTheirTermsAreRefused() {
		assertEquals("该优惠券已过期，不能使用！", error(GoodsTicketService.useTicketsByGoods(950, "880000000004", INFO, cart(1), null, null)));
		// Ticket 880000000001 needs 100.00, but cart(1) is only 9.50, so it fails on its
		// condition, not its term.
		assertEquals("该券不满足使用条件", error(GoodsTicketService.useTicketsByGoods(950, "880000000001", INFO, cart(1), null, null)));
		// M001 already holds 3 tickets of class T0002 from the YouZan mall, its limit
		assertEquals("当前会员领取该优惠券的数量已经达到最大，不能再领取，请查看会员优惠券包是否有已领取未被使用的券！",
				error(GoodsTicketService.useTicketsByGoods(950, "000000000000T0002", INFO, cart(1), null, null)));
		// Ticket 880000000008 is bound to a member other than M001, so the same call with M002
		// below must succeed.
		assertEquals("该券已绑定会员，请输入正确会员信息或点击【会员同步】按钮刷新会员信息后再使用！",
				error(GoodsTicketService.useTicketsBySuper(5000, "880000000008", "M001", "SG1")));
		ok(GoodsTicketService.useTicketsBySuper(5000, "880000000008", "M002", "SG1"));
		// The last argument lists a freight ticket already in use, TK07 of class TC04. Against it,
		// 880000000006 must be refused.
		assertEquals("该券不满足使用条件:该运费券配置了不能同时使用多张！", error(GoodsTicketService.useTicketsByFreight(1000, "880000000006",
				"M001", "[{\"id\":\"TK07\",\"classId\":\"TC04\",\"moneyMode\":\"0\",\"money\":\"600\"}]")));
		assertEquals("880000000002", ok(YouZanGoodsTicketService.queryTicketByYouZanCouponNo("YZ880000000002")).getString("data"));
	}

	@Test
	public void aSaleOverTheThresholdSendsTicketsTiedToItsGoods() throws Exception {
		// The time in the sale number gives every run new ids. Every count below filters on it, so
		// rows from earlier runs are never counted.
		String salesNo = "TKSEND" + System.currentTimeMillis();
		List<GoodsSalesDetail> lines = JSON.parseArray("[{\"id\":\"" + salesNo + "1\",\"goodsId\":\"TKG02\",\"goodsCode\":\"990002\","
				+ "\"salesPrice\":300,\"dealPrice\":300,\"salesNumber\":4},{\"id\":\"" + salesNo + "2\",\"goodsId\":\"G002\",\"goodsCode\":\"100002\","
				+ "\"salesPrice\":550,\"dealPrice\":550,\"salesNumber\":1}]", GoodsSalesDetail.class);
		try (Connection arm = DataBaseHelper.getMysqlConn(); Connection local = DataBaseHelper.getLocalH2DBConn()) {
			// 12.00 of the juice (the bread does not count) reaches 5.00 twice; class T0008 sends at most 2
			List<GoodsTicket> sent = GoodsTicketService.sendTicketsByGoods(arm, local, salesNo, "M003", lines, "1001", false);
			arm.commit();
			local.commit();
			assertEquals(2, sent.size());
			assertEquals("TC08", sent.get(0).getClassId());
			assertEquals(2L, count(arm, "select count(*) from goods_ticket where send_sales_id = ? and member_id = 'M003' and status = '01'", salesNo));
			assertEquals(2L, count(arm, "select count(*) from goods_send_ticket_rels where sales_id = ? and goods_id = 'TKG02'", salesNo));
			// Counting all links of the sale, whatever the goods, shows the bread line G002 got
			// none.
			assertEquals(2L, count(arm, "select count(*) from goods_send_ticket_rels where sales_id = ?", salesNo));
			// and reach the YouZan mall with the member's number, the shop's code and their value in yuan
			assertEquals(2L, count(arm, "select count(*) from yz_ticket_sync y join goods_ticket t on t.no = y.out_coupon_no where t.send_sales_id = ?"
					+ " and y.service = 'sendTicketSynToYouZan' and y.out_open_id = 'M0003' and y.out_store_id = '1001' and y.denomination = 3", salesNo));
		}
	}

	@Test
	public void aTicketsUseGivingBackAndRecallReachTheYouZanMall() throws Exception {
		try (Connection arm = DataBaseHelper.getMysqlConn()) {
			// TK03 was used by TKS04, TK14 is unused (given back), TK12 is recalled
			for (String id : new String[] { "TK03", "TK14" }) {
				// Each ticket is loaded fresh by id and reported for member M001 and sale TKS04.
				// TK03 was used and TK14 was not, so each is expected under a different service
				// below.
				GoodsTicket ticket = DataBaseHelper.queryOne(arm, GoodsTicket.class, "GoodsTicketById.query", id);
				YouZanGoodsTicketService.updateTicketStatusSynToYouZan(ticket, "M001", "TKS04");
			}
			YouZanGoodsTicketService.recallYouZanTicket(DataBaseHelper.queryOne(arm, GoodsTicket.class, "GoodsTicketById.query", "TK12"), "M001");
			// a member the lookup does not find is sent by its id
			YouZanGoodsTicketService.updateTicketStatusSynToYouZan(DataBaseHelper.queryOne(arm, GoodsTicket.class, "GoodsTicketById.query", "TK14"),
					"M404", "TKS04");
			arm.commit();
			// Shared filter: each sync row must carry M0001, the number of member M001, and the
			// shop 1001.
			String synced = "select count(*) from yz_ticket_sync where service = ? and out_coupon_no = ? and out_open_id = 'M0001' and out_store_id = '1001'";
			assertEquals(1L, count(arm, synced + " and out_order_no = 'TKS04' and out_activity_id = 'TC02'", "cancelTicketSynToYouZan", "880000000003"));
			assertEquals(1L, count(arm, synced + " and out_order_no = 'TKS04'", "goBackCancelYouZanTicket", "880000000014"));
			assertEquals(1L, count(arm, synced + " and out_activity_id = 'TC07'", "recallYouZanTicket", "880000000012"));
			// M404 has no member number, so its own id is expected as out_open_id.
			assertEquals(1L, count(arm, "select count(*) from yz_ticket_sync where service = 'goBackCancelYouZanTicket' and out_open_id = 'M404'"));
		}
	}

	@Test
	public void anUnpaidRefundThatRecycledAGiftCardBlocksTheCheck() throws Exception {
		GoodsSalesTicketRecycleRecord record = new GoodsSalesTicketRecycleRecord();
		record.setOriSalesId("TKS01");
		record.setSalesId("TKSR1");
		record.setTicketId("TK12");
		// 5000 fen is the 50.00 gift card that refund TKSR1 recycled from sale TKS01.
		record.setRecycleValue(5000L);
		try (Connection arm = DataBaseHelper.getMysqlConn()) {
			GoodsSalesTicketRecycleRecordUtils.batchInsert(arm, Collections.singletonList(record));
			arm.commit();
			// The record is removed in finally even on failure. Otherwise
			// ticketsAreUsedOnACartAndTheSaleThatSentThemIsChecked, which expects the same check
			// on TKS01 to succeed, would fail whenever JUnit runs it after this test.
			try {
				assertEquals("有未处理的礼品卡退货订单，请处理后再退货：TKSR1", error(GoodsTicketService.validateSendTicketBySalesId("TKS01", null)));
			} finally {
				DataBaseHelper.delete(arm, "delete from goods_sales_ticket_recycle_record where ori_sales_id = ?", "TKS01");
				arm.commit();
			}
		}
	}

	private static long count(Connection conn, String sql, Object... params) throws Exception {
		// count(*) comes back as whatever Number the driver picks, so it is read through Number
		// rather than cast to one type.
		return ((Number) DataBaseHelper.queryOneColumn(conn, sql, params)).longValue();
	}
}
