package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.deposit.DepositSalesUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 14: deposits. Data: stubs/arm/data/deposits.sql (sale S20240301000001 of member M003, 6 bottles
 * of water at 2.00 and 2 loaves at 5.50, not deposited yet; deposit S20240201000001 of M003, 4 bottles
 * with 1 picked and 2 loaves; shop 1001 has 7000.00 of its 10000.00 deposit limit left).
 */
public class DepositJobTest {

	private static final String SALE = "S20240301000001";
	private static final String DEPOSIT = "S20240201000001";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	private static String sale(String payStatus) {
		return "{\"id\":\"" + SALE + "\",\"salesNo\":\"" + SALE + "\",\"payStatus\":\"" + payStatus + "\",\"pickType\":\"0\","
				+ "\"desShopType\":\"0\",\"memberId\":\"M003\",\"guideId\":\"2001\",\"salesDate\":\"2024-03-01 10:00:00\"}";
	}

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

	private static long depositedMoney() {
		return ok(DepositSalesUtils.queryLimitByOfficeId("1001")).getJSONObject("data").getLongValue("hasDepositeMoney");
	}

	/** The deposit's lines by id. */
	private static Map<String, JSONObject> lines(String salesNo) {
		JSONArray details = ok(DepositSalesUtils.queryDepositSalesDetailBySalesNO(salesNo)).getJSONObject("data")
				.getJSONArray("goodssalesDetail");
		Map<String, JSONObject> lines = new HashMap<>();
		for (int i = 0; i < details.size(); i++) {
			lines.put(details.getJSONObject(i).getString("id"), details.getJSONObject(i));
		}
		return lines;
	}

	@Test
	public void twoLinesOfASaleAreDepositedThenPickedInTheShop() {
		long before = depositedMoney();
		JSONArray deposit = new JSONArray();
		deposit.add(line("D20240301000001", "G001", 6, 200, "depositNumber", 3));
		deposit.add(line("D20240301000002", "G002", 2, 550, "depositNumber", 1));
		JSONObject reply = ok(DepositSalesUtils.goodsSalesDeposit(sale("1"), deposit.toJSONString())).getJSONObject("data");
		assertEquals(2, reply.getJSONArray("salesDepositDetailList").size());
		Map<String, JSONObject> lines = lines(SALE);
		assertEquals(3, lines.get("D20240301000001").getLongValue("salesNumber"));
		assertEquals(1, lines.get("D20240301000002").getLongValue("salesNumber"));
		assertEquals(before + 3 * 200 + 550, depositedMoney());

		JSONArray pick = new JSONArray();
		pick.add(line("D20240301000001", "G001", 3, 200, "pickInNumber", 2));
		pick.add(line("D20240301000002", "G002", 1, 550, "pickInNumber", 1));
		ok(DepositSalesUtils.Deposit2PickUp("{\"salesNo\":\"" + SALE + "\",\"guideId\":\"2001\"}", pick.toJSONString(), "0"));
		lines = lines(SALE);
		assertEquals(2, lines.get("D20240301000001").getLongValue("pickNumber"));
		assertEquals(1, lines.get("D20240301000002").getLongValue("pickNumber"));
		assertEquals(before + 200, depositedMoney());
		assertEquals(2, ok(DepositSalesUtils.queryLastPickSalesDetailBySalesNo(SALE)).getJSONObject("data").getJSONArray("goodsSalesPick").size());
	}

	@Test
	public void anUnpaidSaleIsNotDepositedAndNoMoreIsPickedThanIsLeft() {
		JSONArray deposit = new JSONArray();
		deposit.add(line("D20240301000001", "G001", 6, 200, "depositNumber", 3));
		JSONObject unpaid = JSON.parseObject(DepositSalesUtils.goodsSalesDeposit(sale("0"), deposit.toJSONString()));
		assertFalse(unpaid.getBooleanValue("success"));
		assertEquals("销售单未支付成功，不能进行寄存操作！", unpaid.getString("info"));

		JSONArray pick = new JSONArray();
		pick.add(line("D20240201000001", "G001", 4, 200, "pickInNumber", 4));
		pick.getJSONObject(0).put("pickNumber", 1);
		JSONObject tooMany = JSON.parseObject(DepositSalesUtils.Deposit2PickUp("{\"salesNo\":\"" + DEPOSIT + "\"}", pick.toJSONString(), "0"));
		assertFalse(tooMany.getBooleanValue("success"));
		assertEquals("G001当前提货数(4)超出寄存未提货数(3)", tooMany.getString("info"));
	}

	@Test
	public void theBackOfficeHandsOutDepositedGoodsAndLogsTheTakeOut() {
		JSONArray pick = new JSONArray();
		pick.add(line("D20240201000002", "G002", 2, 550, "pickInNumber", 3));
		String security = "{\"goodsSalesDetailSecurityList\":{}}";
		JSONObject over = JSON.parseObject(DepositSalesUtils.depositPickingUp(security, pick.toJSONString(), "13900000003", "1001", "0001"));
		assertFalse(over.getBooleanValue("success"));
		assertEquals("全麦面包当前提货数(3)超出寄存未提货数(2)", over.getString("info"));

		pick.getJSONObject(0).put("pickInNumber", 1);
		JSONObject taken = ok(DepositSalesUtils.depositPickingUp(security, pick.toJSONString(), "13900000003", "1001", "0001"))
				.getJSONObject("data");
		String takeOutId = taken.getString("takeOutId");
		assertEquals("1", taken.getString("pickNumber"));
		assertTrue(ok(DepositSalesUtils.findDepositPickLog("13900000003", null, null, null, null)).toJSONString().contains(takeOutId));
		JSONArray logged = JSON.parseArray(ok(DepositSalesUtils.findDepositPickLogDetail(takeOutId, null)).getJSONObject("data")
				.getString("pickLogDetailList"));
		assertEquals(1, logged.size());
		assertEquals(550, logged.getJSONObject(0).getLongValue("pickMoney"));
		assertFalse(JSON.parseObject(DepositSalesUtils.Deposit2PickUpCheckSmsCode("{\"msMobile\":\"13900000003\"}", "000000"))
				.getBooleanValue("success"));
	}
}
