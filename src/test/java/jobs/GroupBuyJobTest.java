/*
 * Drives the third-party group-buy voucher utilities for platform type 01. The tests check their
 * JSON replies, the shop's stock of the voucher goods, and the rows written to the back office's
 * MySQL database and the terminal's local H2 database. verifyPrepare reads a code, and douVerify
 * verifies its vouchers and creates exchanges. batchRetryVerify completes exchanges left
 * verifying, while douCancelVerify and douDelVerify undo or remove them. Stock changes are
 * measured as differences: the quantity is read through goodsOfVoucher before and after a call.
 * The class setup starts the shared environment and opens the current goods shift cycle before any
 * test runs.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.goods.ThirdPlatformGroupUtils;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;

import com.pos.datasyn.DataSynForPos;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Third-party group-buy vouchers. Data: stubs/arm/data/platforms.sql (抖音 code 880000000001: two unused vouchers
 * of a 10 yuan ticket of the partner system, as 880000000007; 880000000002: a voucher of a tin of 奶粉A, 880000000008:
 * two of them; exchanges of member MPF01 on terminal 100102: EX920001 and EX920006 verifying, verified on the platform,
 * EX920002 verifying, not verified there, EX920003 failed, EX920004 failed on another terminal, EX920005 verified with
 * its ticket).
 */
public class GroupBuyJobTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the shared test environment once for the class.
		PosTestSupport.start();
		// as the front end does before it sells
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
	}

	/**
	 * Parses a reply without checking success, for tests that expect a refusal and read its info
	 * or data.
	 */
	private static JSONObject reply(String reply) {
		return JSON.parseObject(reply);
	}

	/**
	 * Finds an exchange by id in data.exchangeList of a verify or retry reply; a missing id fails
	 * the test and shows the whole reply.
	 */
	private static JSONObject exchange(JSONObject result, String id) {
		JSONArray list = result.getJSONObject("data").getJSONArray("exchangeList");
		for (int i = 0; i < list.size(); i++) {
			if (id.equals(list.getJSONObject(i).getString("id"))) {
				return list.getJSONObject(i);
			}
		}
		throw new AssertionError(id + " not in " + result);
	}

	/**
	 * The goods item of voucher code 880000000002 as verifyPrepare gives it; read before and after
	 * a sale, its quantity shows the shop's stock change.
	 */
	private static JSONObject goodsOfVoucher() {
		return ok(ThirdPlatformGroupUtils.verifyPrepare("880000000002", "01")).getJSONArray("data").getJSONObject(0).getJSONObject("detail");
	}

	@Test
	public void aCodeShowsWhatItsVouchersGive() {
		// The first item for a code of ticket vouchers carries the ticket class and one
		// certificate per unused voucher.
		JSONObject tickets = ok(ThirdPlatformGroupUtils.verifyPrepare("880000000001", "01")).getJSONArray("data").getJSONObject(0);
		assertEquals("TCPF01", tickets.getString("entityDefId"));
		assertEquals(2, tickets.getJSONArray("certificates").size());
		JSONObject goods = goodsOfVoucher();
		// the shop's stock and the brand's bottom code rule of the goods
		assertTrue(goods.getIntValue("quantity") > 0);
		assertEquals("2", goods.getString("securityCodeFlag"));
		assertEquals("STRONG", goods.getString("verifyMode"));
	}

	@Test
	public void anUnknownOrBlankCodeIsRefused() {
		// An unknown code fails with its message in data.unifiedMessage rather than in info.
		JSONObject unknown = reply(ThirdPlatformGroupUtils.verifyPrepare("889999999999", "01"));
		assertFalse(unknown.getBooleanValue("success"));
		assertEquals("该团购券不可用，请核对券码", unknown.getJSONObject("data").getString("unifiedMessage"));
		assertEquals("抖音团购券码不能为空！", reply(ThirdPlatformGroupUtils.verifyPrepare(null, "01")).getString("info"));
	}

	@Test
	public void aRetryCompletesWhatThePlatformVerified() throws Exception {
		// Retries two exchanges at once, their ids joined by a comma; status 2 marks EX920001 as
		// completed.
		JSONObject result = ok(ThirdPlatformGroupUtils.batchRetryVerify("EX920001,EX920002", 1));
		assertEquals("2", exchange(result, "EX920001").getString("status"));
		// not verified on the platform: the exchange fails
		assertEquals("5", exchange(result, "EX920002").getString("status"));
		// The completed exchange gave its member one ticket with 800 in exField10, and the local
		// pay of 800 matches it.
		JSONArray tickets = ok(ThirdPlatformGroupUtils.douVerifyDetail("EX920001")).getJSONObject("data").getJSONArray("goodsTicketList");
		assertEquals(1, tickets.size());
		assertEquals("MPF01", tickets.getJSONObject(0).getString("memberId"));
		assertEquals("800", tickets.getJSONObject(0).getString("exField10"));
		try (Connection arm = DataBaseHelper.getMysqlConn(); Connection local = DataBaseHelper.getLocalH2DBConn()) {
			// The back office keeps the platform's verify id on the completed exchange.
			assertEquals(1L, count(arm, "select count(*) from grp_ext_prod_exchange where id = 'EX920001' and status = '2' and ext_verify_id = 'VF-DY-0003'"));
			assertEquals(1L, count(arm, "select count(*) from grp_ext_prod_exchange where id = 'EX920002' and status = '5'"));
			assertEquals(1L, count(local, "select count(*) from goods_sales_pay where sales_id = 'EX920001' and pay_money = 800"));
		}
		// An id that matches no exchange makes the whole retry fail.
		assertEquals("团购券核销重试失败", reply(ThirdPlatformGroupUtils.batchRetryVerify("NOPE", 2)).getString("info"));
	}

	@Test
	public void aGoodsVoucherMakesASaleAtThePaidPrice() {
		// Stock before the retry; completing the goods voucher EX920006 sells one tin, so stock
		// falls by one.
		int stock = goodsOfVoucher().getIntValue("quantity");
		String sale = exchange(ok(ThirdPlatformGroupUtils.batchRetryVerify("EX920006", 1)), "EX920006").getString("billId");
		assertEquals(stock - 1, goodsOfVoucher().getIntValue("quantity"));
		JSONObject line = ok(ThirdPlatformGroupUtils.douVerifyDetail("EX920006")).getJSONObject("data")
				.getJSONArray("goodsSalesDetailList").getJSONObject(0);
		// The sale line belongs to the bill that the retry returned.
		assertEquals(sale, line.getString("salesId"));
		assertEquals("GPF01", line.getString("goodsId"));
		// The line's deal price 19900 and discount value 5900, in cents.
		assertEquals(19900, line.getLongValue("dealPrice"));
		assertEquals(5900, line.getLongValue("disValue"));
	}

	@Test
	public void theRecordsOfTheDayAreListed() {
		// Both ends of the date range are today's date in ISO form.
		String today = LocalDate.now().toString();
		JSONObject data = ok(ThirdPlatformGroupUtils.queryVerifyByCond("{\"platformType\":\"01\",\"verifyDateStart\":\"" + today
				+ "\",\"verifyDateEnd\":\"" + today + "\",\"showCurrentMachine\":false,\"verifyStatus\":\"2\"}")).getJSONObject("data");
		JSONArray list = data.getJSONArray("grpExtExchangeList");
		JSONObject verified = null;
		// With verifyStatus 2, every listed record must have status 2, which the loop checks while
		// it picks out EX920005.
		for (int i = 0; i < list.size(); i++) {
			assertEquals("2", list.getJSONObject(i).getString("status"));
			if ("EX920005".equals(list.getJSONObject(i).getString("id"))) {
				verified = list.getJSONObject(i);
			}
		}
		assertEquals("[MPF01]团购会员", verified.getString("memberNoJoin"));
		assertEquals("0", verified.getString("refundMark"));
		// A query without verifyDateStart is refused.
		assertEquals("验券开始时间必须", reply(ThirdPlatformGroupUtils.queryVerifyByCond("{\"platformType\":\"01\"}")).getString("info"));
	}

	@Test
	public void onlyAFailedExchangeOfThisTerminalIsDeleted() {
		// This terminal is 100102, the one that took EX920003, while EX920004 came from another
		// terminal.
		assertEquals("100102", PosTestSupport.registration().getString("pos.code"));
		// Deleting the failed exchange EX920003 removes it, so its detail is no longer found.
		ok(ThirdPlatformGroupUtils.douDelVerify("EX920003"));
		assertEquals("核销单不存在！", reply(ThirdPlatformGroupUtils.douVerifyDetail("EX920003")).getString("info"));
		// EX920004 also failed, but on another terminal, so deletion is refused.
		assertEquals("只能删除本机受理的核销单", reply(ThirdPlatformGroupUtils.douDelVerify("EX920004")).getString("info"));
	}

	/** What the front end sends to verify the vouchers of a code: the item verifyPrepare gave, all of its certificates. */
	private static String request(String code, String details) {
		// Starts from the first item verifyPrepare returns for the code and sends it back with
		// verify fields added.
		JSONObject item = ok(ThirdPlatformGroupUtils.verifyPrepare(code, "01")).getJSONArray("data").getJSONObject(0);
		// verifyCount asks for every certificate of the code at once.
		item.put("verifyCount", item.getJSONArray("certificates").size());
		// detailList holds the goods lines a goods voucher gives; for ticket codes the tests pass
		// null.
		item.put("detailList", JSON.parseArray(details));
		// Fixed office 1001, member MPF01 and guider 2001; the tests later find the guider in
		// ex_field1.
		JSONObject request = JSON.parseObject("{\"officeId\":\"1001\",\"memberId\":\"MPF01\",\"platformType\":\"01\",\"guiderId\":\"2001\"}");
		// Exactly one verify item is sent, since a request with more is refused as a cart order.
		request.put("verifyItems", new JSONArray(Collections.singletonList(item)));
		return request.toJSONString();
	}

	/**
	 * Runs a count query with positional parameters and returns it as a long, whatever Number type
	 * the driver gives.
	 */
	private static long count(Connection conn, String sql, Object... params) throws Exception {
		return ((Number) DataBaseHelper.queryOneColumn(conn, sql, params)).longValue();
	}

	@Test
	public void twoTicketVouchersAreVerifiedAndAVerifiedOneIsCancelled() throws Exception {
		// a partner ticket that a transaction on another thread queued waits for that transaction's own commit
		ExecutorService other = Executors.newSingleThreadExecutor();
		// get() blocks until the other thread has queued the ticket.
		other.submit(() -> GoodsTicketSynPrmUtils.addTicket("TKPF00000051")).get();
		String queued = "select count(*) from prm_ticket_sync where ticket_id = 'TKPF00000051'";
		// The number of sync rows for that ticket before anything is sent on.
		long sent = ((Number) PosTestSupport.arm(queued)).longValue();
		String request = request("880000000007", null);
		JSONObject cart = JSON.parseObject(request);
		// A copy of the request that holds the same item twice.
		cart.getJSONArray("verifyItems").add(cart.getJSONArray("verifyItems").get(0));
		assertEquals("当前不支持购物车订单！", reply(ThirdPlatformGroupUtils.douVerify(cart.toJSONString())).getString("info"));
		JSONArray exchanges = ok(ThirdPlatformGroupUtils.douVerify(request)).getJSONObject("data").getJSONArray("exchangeList");
		// One exchange per certificate, because the code had two unused vouchers.
		assertEquals(2, exchanges.size());
		try (Connection arm = DataBaseHelper.getMysqlConn(); Connection local = DataBaseHelper.getLocalH2DBConn()) {
			for (int i = 0; i < 2; i++) {
				String id = exchanges.getJSONObject(i).getString("id");
				// Each exchange is verified and carries the request's guider 2001 in ex_field1.
				assertEquals(1L, count(arm, "select count(*) from grp_ext_prod_exchange where id = ? and status = '2' and ex_field1 = '2001'", id));
				assertEquals(1L, count(arm, "select count(*) from goods_ticket where send_sales_id = ? and member_id = 'MPF01' and status = '01'"
						+ " and class_id = 'TCPF01'", id));
				assertEquals(1L, count(local, "select count(*) from goods_sales_pay where sales_id = ? and pay_money = 800", id));
			}
			// Both vouchers of the code are now verified.
			assertEquals(2L, count(arm, "select count(*) from grp_ext_voucher where verify_code = '880000000007' and status = '2'"));
			// the class of the tickets is the partner system's: they are passed on to it
			assertEquals(2L, count(arm, "select count(*) from prm_ticket_sync p join goods_ticket t on t.id = p.ticket_id where t.send_sales_id in (?, ?)",
					exchanges.getJSONObject(0).getString("id"), exchanges.getJSONObject(1).getString("id")));
		}
		// Verifying on this thread has not sent the ticket the other thread queued.
		assertEquals(sent, ((Number) PosTestSupport.arm(queued)).longValue());
		// The other thread's own after-commit step sends it, which raises the count by one.
		other.submit(() -> {
			try (Connection arm = DataBaseHelper.getMysqlConn()) {
				GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(arm);
			}
			return null;
		}).get();
		// Ends the executor's thread now that its tasks are done.
		other.shutdown();
		assertEquals(sent + 1, ((Number) PosTestSupport.arm(queued)).longValue());
		String cancelled = exchanges.getJSONObject(0).getString("id");
		// Cancels the first exchange as guider 2001.
		ok(ThirdPlatformGroupUtils.douCancelVerify(cancelled, "2001"));
		try (Connection arm = DataBaseHelper.getMysqlConn(); Connection local = DataBaseHelper.getLocalH2DBConn()) {
			// Cancelling sets the exchange and its voucher to status 3, voids the ticket (03), and
			// writes a record and a pay of -800.
			assertEquals(1L, count(arm, "select count(*) from grp_ext_prod_exchange where id = ? and status = '3'", cancelled));
			assertEquals(1L, count(arm, "select count(*) from goods_ticket where send_sales_id = ? and status = '03'", cancelled));
			assertEquals(1L, count(arm, "select count(*) from grp_ext_voucher where exchange_id = ? and status = '3'", cancelled));
			assertEquals(1L, count(arm, "select count(*) from grp_ext_prod_exchange_record where exchange_id = ? and real_pay = -800", cancelled));
			assertEquals(1L, count(local, "select count(*) from goods_sales_pay where sales_id = ? and pay_money = -800", cancelled));
			// the YouZan mall got the ticket and hears that it is void
			assertEquals("sendTicketSynToYouZan,failureYouZanTicket", DataBaseHelper.queryOneColumn(arm, "select group_concat(y.service order by y.id)"
					+ " from yz_ticket_sync y join goods_ticket t on t.no = y.out_coupon_no where t.send_sales_id = ?", cancelled));
		}
		// A cancelled exchange cannot be cancelled again.
		assertEquals("核销单状态不正确，不可撤销!", reply(ThirdPlatformGroupUtils.douCancelVerify(cancelled, "2001")).getString("info"));
	}

	@Test
	public void goodsVouchersMakeSalesThatACancelAndARefundGiveBack() throws Exception {
		int stock = goodsOfVoucher().getIntValue("quantity");
		// Verifies code 880000000008 with one GPF01 per voucher; its two vouchers give two
		// exchanges, each with its own sale.
		JSONArray exchanges = ok(ThirdPlatformGroupUtils.douVerify(request("880000000008", "[{\"goodsId\":\"GPF01\",\"goodsCount\":1}]")))
				.getJSONObject("data").getJSONArray("exchangeList");
		// Two tins leave the stock, one per exchange.
		assertEquals(stock - 2, goodsOfVoucher().getIntValue("quantity"));
		String cancelled = exchanges.getJSONObject(0).getString("id");
		String refunded = exchanges.getJSONObject(1).getString("id");
		String[] sales = { exchanges.getJSONObject(0).getString("billId"), exchanges.getJSONObject(1).getString("billId") };
		// the sales reach the back office
		DataSynForPos.synCommandProcess(500);
		try (Connection arm = DataBaseHelper.getMysqlConn()) {
			// Waits at most 50 × 200 ms, or 10 seconds, for both sales' pays to reach the back
			// office. The commit ends the read transaction so that each count can see newly synced
			// rows.
			for (int i = 0; i < 50 && count(arm, "select count(*) from goods_sales_pay where sales_id in (?, ?)", sales[0], sales[1]) < 2; i++) {
				Thread.sleep(200);
				arm.commit();
			}
		}
		// A third argument of 1 cancels the first exchange, and 2 refunds the second.
		ok(ThirdPlatformGroupUtils.douCancelVerify(cancelled, "2001", "1"));
		ok(ThirdPlatformGroupUtils.douCancelVerify(refunded, "2001", "2"));
		// Both tins are back in stock.
		assertEquals(stock, goodsOfVoucher().getIntValue("quantity"));
		try (Connection arm = DataBaseHelper.getMysqlConn(); Connection local = DataBaseHelper.getLocalH2DBConn()) {
			for (String sale : sales) {
				// For each sale there is a return sale (type 2) with a -1 line of GPF01 at 19900
				// and a pay of -19900 that refers back to it.
				assertEquals(1L, count(local, "select count(*) from goods_sales s join goods_sales_detail d on d.sales_id = s.id where s.ori_sales_no = ?"
						+ " and s.sales_type = '2' and d.ori_sales_no = ? and d.goods_id = 'GPF01' and d.sales_number = -1 and d.deal_price = 19900", sale, sale));
				assertEquals(1L, count(local, "select count(*) from goods_sales s join goods_sales_pay p on p.sales_id = s.id where s.ori_sales_no = ?"
						+ " and p.pay_money = -19900", sale));
			}
			// Only the cancelled exchange and its voucher go to status 3; the refunded ones stay
			// verified (2), with the refund guider recorded.
			assertEquals(1L, count(arm, "select count(*) from grp_ext_prod_exchange where id = ? and status = '3'", cancelled));
			assertEquals(1L, count(arm, "select count(*) from grp_ext_prod_exchange where id = ? and status = '2' and refund_guide_id = '2001'", refunded));
			assertEquals(1L, count(arm, "select count(*) from grp_ext_voucher where exchange_id = ? and status = '3'", cancelled));
			assertEquals(1L, count(arm, "select count(*) from grp_ext_voucher where exchange_id = ? and status = '2'", refunded));
			// Both undo paths write a record of -19900.
			assertEquals(2L, count(arm, "select count(*) from grp_ext_prod_exchange_record where exchange_id in (?, ?) and real_pay = -19900",
					cancelled, refunded));
		}
		// a sale given back once is not given back again
		assertEquals("团购券撤销失败:当前单据已退货不允许退货！", reply(ThirdPlatformGroupUtils.douCancelVerify(refunded, "2001", "2")).getString("info"));
	}
}
