package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.pos.card.MsCardUtils;
import com.belbelio.pos.login.LoginControl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 19: member cards (礼金卡) of shop 1001 (data/members.sql): MC0001 waits to be sold and sits in
 * the unpaid card sale CS0001, MC0002 is sold with 100.00, MC0003 is sold in shop 1002.
 */
public class MsCardJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		ok(LoginControl.login(PosTestSupport.CASHIER, PosTestSupport.PASSWORD, PosTestSupport.STORED_PASSWORD, "login", true));
	}

	@Test
	public void queriesCardsTheirLogsAndSales() {
		assertEquals("10000", ok(MsCardUtils.getMsCardDefBalance("MC0002")).getJSONObject("data").getString("balance"));
		JSONArray logs = ok(MsCardUtils.queryMsCardLog("MC0002")).getJSONArray("data");
		assertEquals("CL02 3 -2000, CL01 7 10000", log(logs.getJSONObject(0)) + ", " + log(logs.getJSONObject(1)));
		assertEquals("CL02 3 -2000", log(ok(MsCardUtils.getCurrentUseMsCardLog("SALE0009")).getJSONArray("data").getJSONObject(0)));

		// a card number matches the sales holding it, the paid ones only by default
		JSONArray paid = ok(MsCardUtils.queryMsCardSalesInfoList(false, "1001", "MC000", null, null, null, null, 0, 10, null))
				.getJSONObject("data").getJSONArray("cardSalesList");
		assertEquals(1, paid.size());
		assertEquals("CS0002 1", sale(paid.getJSONObject(0)));
		JSONObject details = ok(MsCardUtils.queryMsCardSalesDetails("CS0002")).getJSONObject("data");
		assertEquals("MC0002", details.getJSONArray("cardSalesDetailList").getJSONObject(0).getString("msCardNo"));
	}

	@Test
	public void checksCardsBeforeASaleAndCancelsAnUnpaidSale() {
		assertEquals("MC0002礼金卡已销售，不能再次销售", info(MsCardUtils.queryCardListByCardInfo("[{'cardNo':'MC0001'},{'cardNo':'MC0002'}]")));
		assertEquals("卡号:MC0001 相同不能重复销售", info(MsCardUtils.queryCardListByCardInfo("[{'cardNo':'MC0001'},{'cardNo':'MC0001'}]")));
		// MC0003 belongs to another shop and is left out; MC0001 sits in the unpaid sale CS0001
		JSONObject unpaid = ok(MsCardUtils.queryCardListByCardInfo("[{'cardNo':'MC0001'},{'cardNo':'MC0003'}]")).getJSONObject("data");
		assertEquals("MC0001", unpaid.getString("cardNos"));

		assertEquals("CS0001 0, CS0002 1", sales());
		ok(MsCardUtils.cancelSettlementCard("CS0001"));
		assertEquals("找不到礼金卡销售单据", info(MsCardUtils.cancelSettlementCard("CS0001")));
		assertEquals("CS0002 1", sales());
		JSONObject free = ok(MsCardUtils.queryCardListByCardInfo("[{'cardNo':'MC0001'},{'cardNo':'MC0003'}]"));
		assertFalse(free.toJSONString(), free.containsKey("data"));
	}

	@Test
	public void refusesAWrongRechargeAndRechargesNothingOnceTheServiceHasExpired() {
		String recharge = "{'cardNo':'MC0002','beforeBalance':10000,'rechargeAmount':5000,'giftAmount':0,'afterBalance':%d,"
				+ "'operType':'7','payType':'cash','paySeq':'%s','guideId':'2001'}";
		// before + recharge + gift must meet the balance after within 100
		assertEquals("充值前的余额:100充值金额:50赠送金额:0 《不等于》 充值后的金额160",
				info(MsCardUtils.rechargeMsCard("MCT1", String.format(recharge, 16000, "MCP1"))));
		assertEquals("充值金额错误,请重新支付", info(MsCardUtils.rechargeMsCard("MCT2",
				"{'cardNo':'MC0002','beforeBalance':10000,'rechargeAmount':0,'afterBalance':10000,'payType':'cash','paySeq':'MCP2'}")));
		assertEquals(Global.getContext("customerMessage"), info(MsCardUtils.rechargeMsCard("MCT3", String.format(recharge, 15000, "MCP3"))));
		assertEquals("10000", ok(MsCardUtils.getMsCardDefBalance("MC0002")).getJSONObject("data").getString("balance"));
		assertEquals(Global.getContext("customerMessage"), info(MsCardUtils.readMsCardByNo("MC0002")));
	}

	private static String log(JSONObject log) {
		return log.getString("id") + " " + log.getString("operType") + " " + log.getString("amount");
	}

	/** The card sales of shop 1001 on every machine, paid or not. */
	private static String sales() {
		StringBuilder sales = new StringBuilder();
		for (Object sale : ok(MsCardUtils.queryMsCardSalesInfoList(false, "1001", null, null, null, null, null, 0, 10, "ALL"))
				.getJSONObject("data").getJSONArray("cardSalesList")) {
			sales.append(sales.length() == 0 ? "" : ", ").append(sale((JSONObject) sale));
		}
		return sales.toString();
	}

	private static String sale(JSONObject sale) {
		return sale.getString("id") + " " + sale.getString("payStatus");
	}

	private static String info(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}
}
