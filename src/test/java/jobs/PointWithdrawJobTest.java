package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.pos.msmember.PointWithdrawController;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 21: point withdraw of member M001 (data/members.sql): SALE0002 earned 200 points and SALE0003
 * 150, at 100 points to one unit of money (sys_param point.withdraw.exchange.ratio).
 */
public class PointWithdrawJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	@Test
	public void listsTheSalesToWithdrawAndWithdrawsNothingOnceTheServiceHasExpired() {
		Map<String, String> sales = new TreeMap<>();
		for (Object sale : ok(PointWithdrawController.pointWithdrawList("{'memberId':'M001','withdrawStatus':'0'}")).getJSONArray("data")) {
			JSONObject item = (JSONObject) sale;
			sales.put(item.getString("salesId"), item.getBigDecimal("number").intValue() + "=" + item.getString("exchangeMoney"));
		}
		assertEquals("200=2.00", sales.get("SALE0002"));
		assertEquals("150=1.50", sales.get("SALE0003"));

		String withdraw = "{'salesId':'SALE0002','memberId':'M001','withdrawType':'0','payWay':'cash','createDate':'"
				+ Global.addDaysDate(new Date(), -2) + "','exchangeMoney':2.0,'salesdepartId':'1001','realPay':20000}";
		assertEquals(Global.getContext("customerMessage"), error(PointWithdrawController.pointWithdrawSubmit(withdraw)));
		assertTrue(ok(PointWithdrawController.pointWithdrawList("{'memberId':'M001','withdrawStatus':'1'}")).getJSONArray("data").isEmpty());
		assertTrue(ok(PointWithdrawController.queryWithdrawRecord("M001")).getJSONArray("data").isEmpty());
	}

	@Test
	public void checksTheRequestAndRoundsCashOnly() {
		assertEquals("参数不能为空", error(PointWithdrawController.pointWithdrawList("")));
		assertEquals("销售单号为空", error(PointWithdrawController.pointWithdrawSubmit("{'memberId':'M001','withdrawType':'0'}")));
		assertEquals("支付方式为空", error(PointWithdrawController.pointWithdrawSubmit("{'salesId':'SALE0002','withdrawType':'0'}")));
		assertEquals("会员不能为空", error(PointWithdrawController.queryWithdrawRecord(null)));
		// cash is rounded to the precision type 2 (one decimal, half up); other pays keep the amount
		assertEquals("1.3", PointWithdrawController.clacGainloss("1.26", "cash"));
		assertEquals("1.26", PointWithdrawController.clacGainloss("1.26", "wxpay"));
	}

	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}
}
