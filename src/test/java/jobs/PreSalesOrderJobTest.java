package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.goods.PreSalesOrderUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 15: pre-sale orders and activities. Data: stubs/arm/data/deposits.sql (activity PA001 with two
 * promotions; orders of member M003 in shop 1001: PS001 paid, 5 bottles of water at 2.00 and 2 loaves
 * at 5.50; PS002 not paid, 3 bottles; PS003 paid, 1 loaf; PS005 paid, 2 bottles and 1 loaf).
 */
public class PreSalesOrderJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		GoodsShiftCycleUtils.initCurrentGoodsShiftCycle();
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
	public void anOrderIsPaidThenNotCancelledAndAPaidOneIsRefunded() throws Exception {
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

		ok(PreSalesOrderUtils.refundPreSalesOrder("job15-refund", "{\"id\":\"PS003\",\"memberId\":\"M003\",\"realPay\":-550,"
				+ "\"receivedMoney\":-550,\"remarks\":\"不要了\"}", false, "cash"));
		JSONObject refunded = order("PS003").get("order");
		assertEquals("CANCEL", refunded.getString("salesFlag"));
		assertEquals("3", refunded.getString("refundStatus"));
	}

	@Test
	public void aPaidOrderBecomesASaleOnce() {
		JSONObject sale = ok(PreSalesOrderUtils.preActivityBatchSalesOrDeposit("job15-sale", "PS006")).getJSONObject("data");
		assertEquals(2, sale.getJSONArray("salesGoodsList").size());
		JSONObject order = order("PS006").get("order");
		assertEquals("OK", order.getString("salesFlag"));
		assertEquals(sale.getString("salesNo"), order.getString("orderSalesId"));
		JSONObject again = JSON.parseObject(PreSalesOrderUtils.preActivitySettlementSales("job15-sale-2", "PS006"));
		assertFalse(again.getBooleanValue("success"));
		assertTrue(again.getString("info").contains("更新活动提前享订单状态失败"));
	}
}
