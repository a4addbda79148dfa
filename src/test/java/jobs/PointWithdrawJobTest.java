/*
 * Runs PointWithdrawController end to end. It lists a member's sales with unwithdrawn points and
 * submits one as cash and one into the member card. It then checks the withdraw rows, point
 * records, card log and balances in the back office database, and the pay rows and balance in the
 * local one. The expected balances are worked out by SQL before any submit, so those reads must
 * come first. rows and error turn query results and failing replies into text that the asserts
 * compare.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.msmember.PointWithdrawController;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Point withdraw of member M001 (data/members.sql): SALE0002 earned 200 points and SALE0003
 * 150, at 100 points to one unit of money (sys_param point.withdraw.exchange.ratio).
 */
public class PointWithdrawJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		// as the front end does before it pays out
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
	}

	@Test
	public void withdrawsOneSaleInCashAndOneIntoTheMemberCard() throws Exception {
		// Kept by salesId so that each sale can be picked by id, whatever order the list comes
		// back in.
		Map<String, JSONObject> sales = new TreeMap<>();
		// The request is written with single quotes, which fastjson's parser accepts.
		for (Object sale : ok(PointWithdrawController.pointWithdrawList("{'memberId':'M001','withdrawStatus':'0'}")).getJSONArray("data")) {
			sales.put(((JSONObject) sale).getString("salesId"), (JSONObject) sale);
		}
		// 200 points at 100 per unit give 2.00, and 150 give 1.50.
		assertEquals("200=2.00", sales.get("SALE0002").getBigDecimal("number").intValue() + "=" + sales.get("SALE0002").getString("exchangeMoney"));
		assertEquals("150=1.50", sales.get("SALE0003").getBigDecimal("number").intValue() + "=" + sales.get("SALE0003").getString("exchangeMoney"));

		// 350 points fewer; the 1.50 of SALE0003 goes into the member card
		String member = "select remain_point_amount, balance, total_recharge_amount from ms_member_def where id = 'M001'";
		// The card amount is stored scaled by 10000, so 1.50 becomes 15000, the same factor that
		// turns 2.00 into -20000 in the pay rows below.
		String expected = rows(true, "select remain_point_amount - 350, balance + 15000, total_recharge_amount + 15000 from ms_member_def where id = 'M001'");
		String expectedLocal = rows(false, "select balance + 15000 from ms_member_def where id = 'M001'");

		// the sale as listed, with the way to pay it out: cash (type 0), the member card (type 1)
		JSONObject cash = sales.get("SALE0002").fluentPut("withdrawType", "0").fluentPut("payWay", "cash").fluentPut("withdrawGuideId", "2001");
		JSONObject paid = ok(PointWithdrawController.pointWithdrawSubmit(cash.toJSONString())).getJSONObject("data");
		// The reply gives the amount as 2.0, not the listed 2.00.
		assertEquals("2.0", paid.getString("exchangeMoney"));
		JSONObject card = sales.get("SALE0003").fluentPut("withdrawType", "1").fluentPut("withdrawGuideId", "2001");
		JSONObject saved = ok(PointWithdrawController.pointWithdrawSubmit(card.toJSONString())).getJSONObject("data");
		assertEquals("1.5", saved.getString("exchangeMoney"));
		assertEquals("当前销售单已提现", error(PointWithdrawController.pointWithdrawSubmit(cash.toJSONString())));
		// the sale's day must be the one listed
		assertEquals("提现销售单不存在", error(PointWithdrawController.pointWithdrawSubmit(cash.fluentPut("salesId", "SALE0003").toJSONString())));

		assertEquals(2, ok(PointWithdrawController.queryWithdrawRecord("M001")).getJSONArray("data").size());
		// Both withdraw rows record pay way cash and office 1001, the card one included.
		assertEquals("SALE0002 200.00 2.00 0 cash 1001, SALE0003 150.00 1.50 1 cash 1001", rows(true, "select sales_id, number, "
				+ "exchange_money, withdraw_type, pay_way, office_id from goods_sales_point_withdraw where member_id = 'M001' order by sales_id"));
		assertEquals("SALE0002 -200.00, SALE0003 -150.00", rows(true, "select bill_id, number from ms_loyalty_point_record "
				+ "where member_id = 'M001' and opr = 'pointWithdraw' order by bill_id"));
		assertEquals(expected, rows(true, member));
		// The card log row is found by pay_seq, which equals the id the card submit returned. Its
		// recharge and its balance change are both 15000, with oper_type 7.
		assertEquals("15000 15000 7", rows(true, "select recharge_amount, after_balance - before_balance, oper_type from ms_member_card_log "
				+ "where pay_seq = '" + saved.getString("id") + "'"));
		assertEquals(expectedLocal, rows(false, "select balance from ms_member_def where id = 'M001'"));
		// paid out: 2.00 in cash; 1.50 paid out and paid into the card
		assertEquals("cash -20000 pointWithdraw 0, cash -15000 pointWithdraw 1, cash 15000 recharge null", rows(false, "select pay_way, "
				+ "pay_money, info1, ex_field4 from goods_sales_pay where sales_id in ('" + paid.getString("id") + "', '"
				+ saved.getString("id") + "') order by pay_money, info1"));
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

	/** The rows of a query on the back office's database or the local one, columns joined by spaces, rows by commas. */
	private static String rows(boolean arm, String sql) throws Exception {
		// Rows are joined by ", " and columns by a single space. An empty result gives an empty
		// string.
		StringBuilder rows = new StringBuilder();
		try (Connection conn = arm ? DataBaseHelper.getMysqlConn() : DataBaseHelper.getLocalH2DBConn();
				ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				rows.append(rows.length() == 0 ? "" : ", ");
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					rows.append(i == 1 ? "" : " ").append(rs.getString(i));
				}
			}
		}
		return rows.toString();
	}

	/**
	 * Unlike fail in the payment test, this reads info, not data.
	 */
	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}
}
