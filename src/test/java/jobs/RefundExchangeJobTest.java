package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.exchange.GoodsSalesRefundExchangeUtils;
import com.belbelio.pos.goods.GoodsBaseRefundCash;
import com.belbelio.pos.sales.SalesRecordUtils;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 17: refunds and exchanges of a sale. Data: stubs/arm/data/refunds.sql (sale RFS0001 of M001, 2 G001
 * at 2.00 and 1 G002 at 5.00; exchange RFE0001 of it made on terminal 100101, refund RFR0001 of 1 G001 and
 * new sale RFN0001 of 1 G002 waiting for 3.00 online; sale RFS0002 of the super member M002 with 0.40 cash
 * back, 0.30 in its rebate account).
 */
public class RefundExchangeJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	private static JSONObject fail(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json;
	}

	@Test
	public void anExchangeWaitingForItsPayIsPaidAgainInCash() throws Exception {
		String status = fail(GoodsSalesRefundExchangeUtils.checkGoodsSalesRefundExchangeStatus("RFS0001")).getString("info");
		assertTrue(status, status.contains("[100101]"));
		JSONArray lines = ok(GoodsSalesRefundExchangeUtils.queryGoodsSalesDetailList("RFS0001")).getJSONObject("data")
				.getJSONArray("salesDetailList");
		assertEquals(2, lines.size());
		assertEquals(1, lines.getJSONObject(0).getLongValue("usedExchangeNum"));
		assertEquals(1, lines.getJSONObject(1).getLongValue("usedExchangeNum"));

		String sale = "{\"id\":\"RFN0001\",\"salesNo\":\"RFN0001\",\"salesdepartId\":\"1001\",\"memberId\":\"M001\",\"salesType\":\"1\","
				+ "\"salesChannelId\":\"POS\",\"realPay\":500,\"duePay\":500,\"receivedMoney\":300,\"returnChange\":0,\"gainsLoss\":0,"
				+ "\"exchangePayMoney\":200}";
		ok(GoodsSalesRefundExchangeUtils.repeatSettlementRefundExchangeSales("RFJ17-1", "{\"id\":\"RFE0001\",\"refundSalesId\":\"RFR0001\","
				+ "\"goodsSalesId\":\"RFN0001\",\"originalSalesId\":\"RFS0001\",\"refundAmount\":200}", sale,
				"{\"id\":\"RFR0001\",\"memberId\":\"M001\",\"oriSalesNo\":\"RFS0001\",\"salesdepartId\":\"1001\"}", "cash", false, null, null, null,
				null, null, "false", "[{\"id\":\"RFD0401\",\"goodsId\":\"G002\",\"salesPrice\":550,\"dealPrice\":500,\"salesNumber\":1}]",
				"[{\"id\":\"RFD0301\",\"goodsId\":\"G001\",\"oriDetailId\":\"RFD0101\",\"dealPrice\":200,\"salesNumber\":-1}]"));
		assertEquals("ok", ok(GoodsSalesRefundExchangeUtils.checkGoodsSalesRefundExchangeStatus("RFS0001")).getJSONObject("data")
				.getString("orderFlag"));
		JSONObject detail = ok(GoodsSalesRefundExchangeUtils.queryGoodsSalesRefundExchangeDetailList("RFE0001")).getJSONObject("data");
		assertEquals("1", detail.getJSONObject("goodsSales").getString("payStatus"));
		assertEquals("1", detail.getJSONObject("goodsRefund").getString("payStatus"));
		JSONArray pays = detail.getJSONArray("salesPayAmountList");
		assertEquals(1, pays.size());
		assertEquals("cash", pays.getJSONObject(0).getString("payWay"));
		assertEquals(300, pays.getJSONObject(0).getLongValue("payAmount"));
		// The same request again is refused.
		fail(GoodsSalesRefundExchangeUtils.repeatSettlementRefundExchangeSales("RFJ17-1", "{\"id\":\"RFE0001\"}", sale, "{\"id\":\"RFR0001\"}",
				"cash", false, null, null, null, null, null, "false", "[]", "[]"));
	}

	@Test
	public void aNewExchangeStaysBehindTheServiceExpiry() {
		String reply = fail(GoodsSalesRefundExchangeUtils.settlementRefundExchangeSales("RFJ17-2", "{\"realPay\":0,\"exchangePayMoney\":0}",
				"[]", null, null, "cash", false, null, "false", null, "PART", null)).getString("info");
		assertTrue(reply, reply.contains("服务已经到期"));
	}

	@Test
	public void pointsAndTheOriginalSaleOfAnExchange() {
		JSONObject points = ok(GoodsSalesRefundExchangeUtils.getMemberSalesCurPoints("RFE0001", "M001", "false")).getJSONObject("data");
		assertEquals(3.0, points.getDoubleValue("curPoint"), 0.001);
		assertEquals(1003.0, points.getDoubleValue("remainPointTotal"), 0.001);
		JSONObject ori = ok(GoodsSalesRefundExchangeUtils.selectOriGoodsSalesInfo("RFS0001",
				"[{\"oriDetailId\":\"RFD0101\",\"salesNumber\":-1}]")).getJSONObject("data");
		assertEquals("PART", ori.getString("refundType"));
		assertEquals(1, ori.getJSONArray("oriGoodsSalesDetailList").size());
		assertEquals(1, ori.getJSONArray("oriGoodsSalesDetailList").getJSONObject(0).getLongValue("salesReturnNo"));
	}

	@Test
	public void theCashBackOfARefundIsCoveredByTheRebateAccountOrTheRefundIsRefused() {
		String sale = "{\"id\":\"RFS0002\",\"memberId\":\"M002\",\"superMemberId\":\"SG1\",\"exField7\":\"SI0001\"}";
		JSONObject reply = ok(GoodsBaseRefundCash.refundCash(sale, "[{\"id\":\"RFD0201\",\"goodsId\":\"G001\",\"dealPrice\":200,\"salesReturnNo\":1}]",
				"PART"));
		assertEquals("0", reply.getString("info"));
		assertEquals(20, reply.getJSONObject("data").getLongValue("cashMoney"));
		String refused = fail(GoodsBaseRefundCash.refundCash(sale,
				"[{\"id\":\"RFD0201\",\"goodsId\":\"G001\",\"dealPrice\":200,\"salesReturnNo\":2}]", "FULL")).getString("info");
		assertTrue(refused, refused.contains("不允许退货"));
	}

	@Test
	public void grantsOfAManagerAreKept() throws Exception {
		ok(SalesRecordUtils.addSalesGrantPermissionsRecord("{\"businessType\":\"refund\",\"businessNo\":\"RFJ17\",\"recordList\":["
				+ "{\"grantDate\":\"2024-06-01 10:00:00\",\"grantType\":\"refund\",\"grantWay\":\"account\"},{\"grantDate\":\"2024-06-01 10:01:00\","
				+ "\"grantType\":\"discount\",\"grantWay\":\"sms\",\"grantUserId\":\"2002\",\"grantMobile\":\"13800000002\"}]}"));
		Connection conn = DataBaseHelper.getMysqlConn();
		try {
			Object users = DataBaseHelper.queryOneColumn(conn, "select group_concat(grant_user_id order by id) from sales_grant_permissions_record "
					+ "where business_no = ?", "RFJ17");
			assertEquals("2001,2002", users);
		} finally {
			DataBaseHelper.closeWithoutException(conn);
		}
		fail(SalesRecordUtils.addSalesGrantPermissionsRecord("{\"businessType\":\"refund\",\"businessNo\":\"RFJ17\",\"recordList\":[]}"));
	}
}
