package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.o2o.O2OpreSalesUtils;
import com.belbelio.pos.phone.PhonePreSalesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 16: mall (O2O) orders and phone pre-sales of shop 1001. Data: stubs/arm/data/o2o.sql (PO001
 * WX20240601001 new, 2 bottles of water and a loaf; PO002 WX20240601002 stock prepared, sent by the
 * mall's courier; PO003 WX20240601003 picked, its refund asked; PO004 a YouZan order the mall has
 * shipped though its pick call failed; phone pre-sale P20240601001 of member MOO1). The back office's
 * service has expired (system/info), so the sale, pick, refund and order views stop at that check.
 */
public class O2oPreSalesJobTest {

	private static final String EXPIRED = "服务已经到期不能继续提供服务，请续费";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}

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

	private static String order(long water) {
		JSONArray lines = new JSONArray();
		lines.add(line("G001", "6900000000017", "矿泉水", water, 200, "1"));
		lines.add(line("G002", "6900000000024", "全麦面包", 1, 550, "2"));
		return lines.toJSONString();
	}

	private static String submit(String salesInfo, String lines) {
		return O2OpreSalesUtils.submitPreSales(null, null, "OO-" + System.nanoTime(), salesInfo, lines, "2001");
	}

	@Test
	public void aMallOrderIsCheckedRemarkedAndRefusedItsRefundWhileItsSaleWaitsBehindTheExpiryCheck() {
		ok(O2OpreSalesUtils.checkSubmitPreSales("PO001"));
		ok(O2OpreSalesUtils.modifyRemarks("{\"externalSaleNo\":\"WX20240601001\",\"remarks\":\"下午来取\"}"));
		ok(O2OpreSalesUtils.refuseO2oRefund("{\"externalSaleNo\":\"WX20240601003\",\"remarks\":\"商品已拆封\"}"));
		// the mall delivers WX20240601002 (a delivery record), the customer picks WX20240601001 up
		assertEquals("1", ok(O2OpreSalesUtils.queryPreDeliverInfo("WX20240601002")).getString("data"));
		assertEquals("0", ok(O2OpreSalesUtils.queryPreDeliverInfo("WX20240601001")).getString("data"));

		String order = "{\"externalSaleNo\":\"WX20240601001\",\"salesStatus\":\"1\",\"realPay\":950,\"duePay\":950,"
				+ "\"receivedMoney\":950,\"memberId\":\"MOO1\",\"pickGuideId\":\"2001\"}";
		assertEquals(EXPIRED, error(submit(order, order(2))));
		assertEquals(EXPIRED, error(O2OpreSalesUtils.pickUpGoods("SF001", "SF", null, "WX20240601002", "2001")));
		assertEquals(EXPIRED, error(O2OpreSalesUtils.refundO2oSales("OO-" + System.nanoTime(),
				"{\"externalSaleNo\":\"WX20240601003\",\"realPay\":600,\"duePay\":600,\"receivedMoney\":600}",
				"[{\"goodsId\":\"G001\",\"salesNumber\":3,\"salesReturnNo\":3,\"dealPrice\":200}]", "-1")));
		assertEquals(EXPIRED, error(O2OpreSalesUtils.queryGoodsSalesDetailByExSalesNO("WX20240601001", "1001")));
		assertEquals(EXPIRED, error(O2OpreSalesUtils.queryWebGoodsSalesInfo(null, "1001", null, null, "0", null, null, 0, 10)));
	}

	@Test
	public void aMallOrderIsNotSoldWithoutItsNumberBeyondTheStockOrTwiceAndOnlyAPickedOneHasItsRefundRefused() {
		assertEquals("提货单外部订单编号为空！", error(submit("{\"salesStatus\":\"1\",\"realPay\":950}", order(2))));
		// shop 1001 has 100 bottles and picks no mall order beyond its stock (negative.O2O.pick.flag)
		assertEquals("6900000000017(矿泉水)\n库存不足",
				error(submit("{\"externalSaleNo\":\"WX20240601001\",\"salesStatus\":\"1\",\"realPay\":950}", order(200))));
		String processed = "该商城O2O销售单已经处理,请刷新界面查看";
		assertEquals(processed, error(submit("{\"externalSaleNo\":\"WX20240601002\",\"salesStatus\":\"1\",\"realPay\":1100}", order(2))));
		assertEquals(processed, error(O2OpreSalesUtils.checkSubmitPreSales("PO002")));
		// the YouZan pick call of PO004 failed, yet the mall answers that it has shipped the order
		assertEquals("已发货！", error(O2OpreSalesUtils.checkSubmitPreSales("PO004")));
		assertEquals("未完成提货！", error(O2OpreSalesUtils.refuseO2oRefund("{\"externalSaleNo\":\"WX20240601001\"}")));
		assertEquals("未查询到单据", error(O2OpreSalesUtils.modifyRemarks("{\"externalSaleNo\":\"WX00000000000\",\"remarks\":\"x\"}")));
	}

	@Test
	public void aPhonePreSaleOfTwoLinesIsTakenListedAndShownButPickedUpOnlyBehindTheExpiryCheck() {
		JSONArray lines = new JSONArray();
		lines.add(line("G001", "6900000000017", "矿泉水", 2, 200, null));
		lines.add(line("G002", "6900000000024", "全麦面包", 2, 550, null));
		String salesNo = ok(PhonePreSalesUtils.submitPhonePreSales("OO-" + System.nanoTime(),
				"{\"memberId\":\"MOO1\",\"salesdepartId\":\"1001\",\"duePay\":1500,\"realPay\":1500,\"discount\":0,\"receivedMoney\":1500,"
						+ "\"returnChange\":0,\"remarks\":\"周末送货\"}", lines.toJSONString(), "[]", null, "cash", false, null, "false"))
				.getJSONObject("data").getString("salesNo");

		List<String> listed = new ArrayList<>();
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
		assertEquals(1500, shown.getJSONObject("goodssales").getLongValue("duePay"));
		Map<String, Long> numbers = new HashMap<>();
		JSONArray details = shown.getJSONArray("goodssalesDetail");
		for (int i = 0; i < details.size(); i++) {
			numbers.put(details.getJSONObject(i).getString("goodsName"), details.getJSONObject(i).getLong("salesNumber"));
		}
		assertEquals("{全麦面包=2, 矿泉水=2}", new TreeMap<>(numbers).toString());

		assertEquals(EXPIRED, error(PhonePreSalesUtils.phoneSalesPickUp("OO-" + System.nanoTime(),
				"{\"salesNo\":\"" + salesNo + "\",\"guideId\":\"2001\",\"realPay\":1500,\"receivedMoney\":1500,\"returnChange\":0}",
				lines.toJSONString(), "[]", null, "cash", false, null, "false")));
	}

	@Test
	public void aPhonePreSaleNeedsAMemberAndIsShownAndCancelledOnlyWhereItBelongs() {
		assertEquals("会员信息不能为空！", error(PhonePreSalesUtils.submitPhonePreSales("OO-" + System.nanoTime(),
				"{\"salesdepartId\":\"1001\",\"realPay\":1500}", "[]", "[]", null, "cash", false, null, "false")));
		assertEquals("未查询到电话提货单据", error(PhonePreSalesUtils.queryGoodsSalesDetailByPhoneSalesNO("P20240601001", "1002")));
		// shop 1001 is not the phone sales shop (type 7)
		assertEquals("只支持电话销售门店取消电销订单", error(PhonePreSalesUtils.cancelPhoneSales("P20240601001")));
	}
}
