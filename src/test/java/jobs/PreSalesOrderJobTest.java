package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.PreSalesOrderUtils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 15: pre-sale orders and activities. Data: stubs/arm/data/deposits.sql (activity PA001 with two
 * promotions; orders of member M003 in shop 1001: PS001 paid, 5 bottles of water at 2.00 and 2 loaves
 * at 5.50; PS002 and PS004 not paid; PS003, PS005 and PS006 paid).
 */
public class PreSalesOrderJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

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
		JSONObject data = ok(PreSalesOrderUtils.queryPreSalesOrderDetailBySalesNo(false, id, "1001", null)).getJSONObject("data");
		Map<String, JSONObject> lines = new HashMap<>();
		JSONArray details = data.getJSONArray("preSalesOrderDetail");
		for (int i = 0; i < details.size(); i++) {
			lines.put(details.getJSONObject(i).getString("id"), details.getJSONObject(i));
		}
		lines.put("order", data.getJSONObject("preSalesOrder"));
		return lines;
	}

	@Test
	public void twoLinesOfAPaidOrderArePickedThenTheRestDeposited() {
		JSONArray pick = new JSONArray();
		pick.add(line("PSD0011", "G001", 5, 200, "pickingNumber", 2));
		pick.add(line("PSD0012", "G002", 2, 550, "pickingNumber", 1));
		String pickId = ok(PreSalesOrderUtils.submitPreSalesOrderPick("job15-pick", "PS001", "2001", pick.toJSONString()))
				.getJSONObject("data").getString("pickId");
		assertEquals(2, ok(PreSalesOrderUtils.queryPreSalesOrderPickInfo(pickId)).getJSONObject("data").getJSONArray("pickGoodsList").size());
		Map<String, JSONObject> lines = order("PS001");
		assertEquals(2, lines.get("PSD0011").getLongValue("pickNumber"));
		assertEquals(1, lines.get("PSD0012").getLongValue("pickNumber"));

		JSONArray deposit = new JSONArray();
		deposit.add(line("PSD0011", "G001", 5, 200, "pickingNumber", 0));
		deposit.add(line("PSD0012", "G002", 2, 550, "pickingNumber", 0));
		ok(PreSalesOrderUtils.submitPreSalesDepositPick("job15-deposit", "{\"id\":\"PS001\",\"memberId\":\"M003\",\"desShopType\":\"0\"}",
				deposit.toJSONString(), "2001", false, true));
		lines = order("PS001");
		assertEquals(3, lines.get("PSD0011").getLongValue("depositNumber"));
		assertEquals(1, lines.get("PSD0012").getLongValue("depositNumber"));
		assertEquals("3", lines.get("order").getString("salesPickType"));
	}

	@Test
	public void noMoreIsPickedThanWasSoldAndARequestIsTakenOnce() {
		JSONArray pick = new JSONArray();
		pick.add(line("PSD0051", "G001", 2, 200, "pickingNumber", 3));
		String salesInfo = "{\"id\":\"PS005\",\"memberId\":\"M003\",\"desShopType\":\"0\"}";
		JSONObject over = JSON.parseObject(PreSalesOrderUtils.submitPreSalesDepositPick("job15-over", salesInfo, pick.toJSONString(), "2001", true, false));
		assertFalse(over.getBooleanValue("success"));
		assertEquals("预售商品的销售数量小于总提货数量，请检查数据是否正确", over.getString("info"));

		pick.getJSONObject(0).put("pickingNumber", 1);
		ok(PreSalesOrderUtils.submitPreSalesOrderPick("job15-once", "PS005", "2001", pick.toJSONString()));
		JSONObject again = JSON.parseObject(PreSalesOrderUtils.submitPreSalesOrderPick("job15-once", "PS005", "2001", pick.toJSONString()));
		assertEquals("重复请求：请不要重复提交，单号已经受理成功", again.getString("info"));
		assertEquals(1, order("PS005").get("PSD0051").getLongValue("pickNumber"));
	}

	@Test
	public void anOrderIsPaidAndOnlyAnUnpaidOneIsCancelled() throws Exception {
		String unpaid = "{\"id\":\"PS002\",\"memberId\":\"M003\",\"activityType\":\"pre_activity\",\"realPay\":600,\"receivedMoney\":%d,"
				+ "\"returnChange\":0,\"gainsLoss\":0,\"salesdepartId\":\"1001\"}";
		String lines = "[" + line("PSD0021", "G001", 3, 200, "pickingNumber", 0) + "]";
		JSONObject short100 = JSON.parseObject(PreSalesOrderUtils.repeatSettlementPreSales("job15-pay-1", String.format(unpaid, 500), "cash",
				false, null, null, null, null, null, "false", lines));
		assertEquals("输入金额有误，实付金额必须大于等于应付金额！", short100.getString("info"));
		ok(PreSalesOrderUtils.repeatSettlementPreSales("job15-pay-2", String.format(unpaid, 600), "cash", false, null, null, null, null, null,
				"false", lines));
		assertEquals("1", order("PS002").get("order").getString("payStatus"));
		assertEquals("销售单据状态错误", JSON.parseObject(PreSalesOrderUtils.cancelPreSalesOrderNoPay("PS002")).getString("info"));

		// PS004 is unpaid; it is made on this terminal, whatever code the registration gave it
		Connection arm = DataBaseHelper.getMysqlConn();
		try {
			DataBaseHelper.update(arm, "update pre_sales_order set machine_id = ? where id = 'PS004'",
					new Object[] { PosTestSupport.registration().getString("pos.code") });
			arm.commit();
		} finally {
			DataBaseHelper.closeWithoutException(arm);
		}
		ok(PreSalesOrderUtils.cancelPreSalesOrderNoPay("PS004"));
		assertFalse(JSON.parseObject(PreSalesOrderUtils.queryPreSalesOrderDetailBySalesNo(false, "PS004", "1001", null)).getBooleanValue("success"));
	}

	@Test
	public void theExpiredServiceStopsRefundsAndSales() {
		// system/info says the service has expired (PosTestSupport asks it after the login), so
		// Global.checkMachineDate stops whatever turns an order into a sale or refunds it
		String expired = "服务已经到期不能继续提供服务，请续费";
		JSONObject refund = JSON.parseObject(PreSalesOrderUtils.refundPreSalesOrder("job15-refund", "{\"id\":\"PS003\",\"memberId\":\"M003\","
				+ "\"realPay\":-550,\"receivedMoney\":-550}", false, "cash"));
		assertEquals(expired, refund.getString("info"));
		JSONObject sale = JSON.parseObject(PreSalesOrderUtils.preActivityBatchSalesOrDeposit("job15-sale", "PS006"));
		assertEquals(expired, sale.getString("info"));
		assertEquals("INITAL", order("PS006").get("order").getString("salesFlag"));
		assertEquals("1", order("PS003").get("order").getString("payStatus"));
	}
}
