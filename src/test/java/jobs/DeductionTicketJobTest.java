package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.promotion.DeductionTicketService;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 12: deduction tickets (goods for a ticket). Data: stubs/arm/data/tickets.sql (class T0006,
 * goods G001/G002 or package 8800000000019 for a ticket; M001 holds TK09 and TK10, usable now, and
 * TK11, usable from 2030; the order TKDE01 of M001).
 */
public class DeductionTicketJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}

	@Test
	public void aMemberSeesItsTicketsAndTheGoodsButTheExpiredServiceRefusesTheExchange() throws Exception {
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
		// the back office's service has expired (system/info), so the shift check refuses the order
		assertEquals("服务已经到期不能继续提供服务，请续费", error(DeductionTicketService.deductionGoodsSubmit(
				"[{\"goodsId\":\"G001\",\"number\":1,\"ticketNo\":\"T0006\"},{\"goodsId\":\"G002\",\"number\":1,\"ticketNo\":\"T0006\"}]",
				"2001", "M001")));
		try (Connection arm = DataBaseHelper.getMysqlConn()) {
			assertEquals(2L, ((Number) DataBaseHelper.queryOneColumn(arm,
					"select count(*) from goods_ticket where id in ('TK09', 'TK10') and status = '01'")).longValue());
		}
		JSONObject order = ok(DeductionTicketService.searchDeductionOrder("1001", "13900000001", null, null, null)).getJSONArray("data")
				.getJSONObject(0);
		assertEquals("TKDE01", order.getString("id"));
		assertEquals("王会员", order.getString("memberName"));
		assertEquals("TK15", ok(DeductionTicketService.searchDeductionOrderDetail("TKDE01")).getJSONArray("data").getJSONObject(0)
				.getString("ticketId"));
	}

	@Test
	public void anExchangeNeedsGoodsAndAMemberAndAPackageGivesItsGoods() {
		assertEquals("会员信息为空", error(DeductionTicketService.deductionGoodsSubmit("[{\"goodsId\":\"G001\",\"number\":1}]", "2001", null)));
		assertEquals("没有可以兑换的商品信息", error(DeductionTicketService.deductionGoodsSubmit(null, "2001", "M001")));
		JSONArray pack = ok(DeductionTicketService.queryPackageGoods("8800000000019", "1001")).getJSONArray("data");
		assertEquals(2, pack.size());
		assertEquals(700L, pack.getJSONObject(0).getLongValue("packagePrice"));
		assertEquals(0, ok(DeductionTicketService.searchDeductionOrder("1001", "13900000003", null, null, null)).getJSONArray("data").size());
	}
}
