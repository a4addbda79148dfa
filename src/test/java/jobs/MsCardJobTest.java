package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.InterRfCardDll;
import com.belbelio.pos.card.MsCardUtils;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.login.LoginControl;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandins;

/**
 * Member cards (礼金卡) of shop 1001 (data/members.sql): MC0001 waits to be sold and sits in
 * the unpaid card sale CS0001, MC0002 is sold with 100.00, MC0003 is sold in shop 1002, MC0004 (50.00)
 * lies on the card reader stand-in (stubs/devices/mwrf32.c, built into target/classes by build.sh).
 */
public class MsCardJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		ok(LoginControl.login(PosTestSupport.CASHIER, PosTestSupport.PASSWORD, PosTestSupport.STORED_PASSWORD, "login", true));
		// as the front end does before it sells
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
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

		// a card to sell is scanned by its certificate in the shop's own cards, a card to pay with by either
		assertEquals("MC0001", ok(MsCardUtils.queryCardByCardNo("CERT00000001", "buy")).getJSONObject("data").getString("cardNo"));
		assertEquals("该卡已销售", info(MsCardUtils.queryCardByCardNo("CERT00000002", "buy")));
		assertEquals("门店卡号不存在,请确认后输入", info(MsCardUtils.queryCardByCardNo("CERT00000003", "buy")));
		assertEquals("CD03", ok(MsCardUtils.queryCardByCardNo("MC0003", "pay")).getJSONObject("data").getString("id"));
		assertEquals("门店卡号不存在,请确认后输入", info(MsCardUtils.queryCardByCardNo("MC0001", "pay")));
	}

	@Test
	public void readsTheCardOnTheReaderAndRechargesIt() throws Exception {
		DeviceStandins.approve(InterRfCardDll.class.getName(), "true");
		// found by the first 12 digits of the 32 read, which then become its certificate
		assertEquals("MC0004", ok(MsCardUtils.readMsCard("pay")).getJSONObject("data").getString("cardNo"));
		assertEquals("该卡状态不正确，无法销售，请确认是否还未销售", info(MsCardUtils.readMsCard("buy")));

		String recharge = "{'cardNo':'MC0004','beforeBalance':5000,'rechargeAmount':3000,'giftAmount':0,'afterBalance':8000,"
				+ "'operType':'7','payType':'cash','paySeq':'MCP4','guideId':'2001'}";
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			h2.createStatement().execute("insert into goods_sales_pay (id, sales_id, pay_way, pay_status, pay_money, del_flag) "
					+ "values ('MCP4', 'MCP4', 'cash', '1', 3000, '0')");
			h2.commit();
		}
		assertEquals("8000", ok(MsCardUtils.rechargeMsCard("MCT4", recharge)).getJSONObject("data").getString("balance"));
		// sent again, it is refused and the pay of the recharge done stays paid
		assertEquals("重复请求：请不要重复提交，单号已经受理成功", info(MsCardUtils.rechargeMsCard("MCT4", recharge)));
		assertEquals("1", row(false, "select pay_status from goods_sales_pay where id = 'MCP4'"));
		assertEquals("10010000000000010000000000000000 8000 8000 8000",
				row(true, "select card_cert, balance, par_balance, card_balance from ms_card_def where id = 'CD04'"));
		assertEquals("5000 3000 8000 7 MCP4 1001",
				row(true, "select before_balance, amount, after_balance, oper_type, pay_seq, office_id from ms_card_log where card_no = 'MC0004'"));
		assertEquals("CD04 5000 3000 8000 cash INITAL",
				row(false, "select card_id, before_balance, recharge_amount, after_balance, pay_type, status from ms_card_recharge_log where pay_seq = 'MCP4'"));
	}

	@Test
	public void refusesAWrongRechargeAndTakesBackItsPay() throws Exception {
		String recharge = "{'cardNo':'MC0002','beforeBalance':%d,'rechargeAmount':%d,'giftAmount':0,'afterBalance':%d,"
				+ "'operType':'7','payType':'cash','paySeq':'%s','guideId':'2001'}";
		// before + recharge + gift must meet the balance after within 100
		assertEquals("充值前的余额:100充值金额:50赠送金额:0 《不等于》 充值后的金额160",
				info(MsCardUtils.rechargeMsCard("MCT1", String.format(recharge, 10000, 5000, 16000, "MCP1"))));
		assertEquals("充值金额错误,请重新支付", info(MsCardUtils.rechargeMsCard("MCT2", String.format(recharge, 10000, 0, 10000, "MCP2"))));
		// at most max.pay.recharge (5000.00)
		assertEquals("充值金额大于系统设置的最大金额，充值不成功",
				info(MsCardUtils.rechargeMsCard("MCT5", String.format(recharge, 10000, 500100, 510100, "MCP5"))));
		// the balance the front end saw must be the card's within 100; the pay made for it no longer counts
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			h2.createStatement().execute("insert into goods_sales_pay (id, sales_id, pay_way, pay_status, pay_money, del_flag) "
					+ "values ('MCP3', 'MCP3', 'cash', '1', 5000, '0')");
			h2.commit();
		}
		assertEquals("提交的卡余额金额与服务器卡余额不一致，服务器卡余额为：\n100.0",
				info(MsCardUtils.rechargeMsCard("MCT3", String.format(recharge, 12000, 5000, 17000, "MCP3"))));
		assertEquals("0 余额不一致", row(false, "select pay_status, remark from goods_sales_pay where id = 'MCP3'"));
		assertEquals("10000", ok(MsCardUtils.getMsCardDefBalance("MC0002")).getJSONObject("data").getString("balance"));
		assertEquals("该卡系统不存在或者状态不正确，无法充值，请确认是否已经销售", info(MsCardUtils.readMsCardByNo("MC0001")));
	}

	/** The first row of a query on the back office's database or the local one, its columns joined by spaces. */
	private static String row(boolean arm, String sql) throws Exception {
		try (Connection conn = arm ? DataBaseHelper.getMysqlConn() : DataBaseHelper.getLocalH2DBConn();
				ResultSet rs = conn.createStatement().executeQuery(sql)) {
			assertTrue(sql, rs.next());
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append(i == 1 ? "" : " ").append(rs.getString(i));
			}
			return row.toString();
		}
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
