/*
 * Tests super member grades and instances through MsSuperMemberUtil against fixed members M001 to
 * M003 and grades SG1 and SG2. Sales and refunds are checked both in their replies and in the rows
 * they leave, using rows() on the back office's MySQL or the local H2. Money is in cents, so 8800
 * is 88.00. The shift cycle is opened once for the class, and the sell and refund test depends on
 * that. The cash test sells SG1 to M003 and then refunds it, so the member is left holding no
 * grade, as before the test.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.supermember.MsSuperMemberUtil;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Super members (data/members.sql): M002 holds SI0001 of grade SG1 (30 days in three periods,
 * 300.00 each at an out-limit scale of 1.2, 50.00 of the first used), bought for 88.00 in cash; SG1
 * renews to SG2 at 15.00; M001 and M003 hold none.
 */
public class SuperMemberJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		// as the front end does before it sells
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
	}

	@Test
	public void showsAnInstanceItsPeriodsAndItsRenewal() {
		// SI0001 has three periods.
		JSONArray periods = ok(MsSuperMemberUtil.querySuperMemberAcctList("M002", "SI0001")).getJSONArray("data");
		assertEquals(3, periods.size());
		// The first period's limit of 300.00 less the 50.00 used leaves 250.00, read as 25000
		// cents.
		assertEquals(25000L, periods.getJSONObject(0).getLongValue("remainderConsumeLimit"));
		// This lookup takes the member number, M0002, not the member id M002.
		JSONObject info = ok(MsSuperMemberUtil.querySuperMemberInfo("M0002", null)).getJSONObject("data");
		assertEquals("SI0001", info.getJSONArray("msMemberSuperInfo").getJSONObject(0).getString("buyId"));

		// The check passes because M002 holds an instance in effect.
		ok(MsSuperMemberUtil.checkSuperMemberBuy("manualRenew", "M002"));
		JSONObject renew = ok(MsSuperMemberUtil.queryRenewSuperMemberInfo("M002")).getJSONObject("data");
		JSONObject grade = renew.getJSONArray("superMemberList").getJSONObject(0);
		// the renewal reward of the current grade, then the shop reward of the new one
		JSONArray rewards = grade.getJSONArray("rewardList");
		// The renewal to SG2 costs 1500 cents, that is 15.00.
		assertEquals("SG2 1500 SR2 SR3", grade.getString("id") + " " + grade.getString("gradePrice") + " "
				+ rewards.getJSONObject(0).getString("id") + " " + rewards.getJSONObject(1).getString("id"));
		// the refund is the whole payment of the purchase (pos.supermember.refundmoney 1)
		JSONObject refund = ok(MsSuperMemberUtil.refundSuperMemberPayMoney("M002", "SI0001", "SI0001")).getJSONObject("data");
		// Both the original payment and the refund come to 88.0.
		assertEquals("88.0/88.0", refund.getString("oriPayMoney") + "/" + refund.getString("refundPayMoney"));
		// With no office filter, the list includes SI0001.
		assertTrue(ok(MsSuperMemberUtil.querySuperMemberByOfficeId(null, null, null)).getString("data").contains("SI0001"));
	}

	@Test
	public void checksTheLimitOfTheCurrentPeriod() throws Exception {
		// 380.00 at super prices against 250.00 left times 1.2: over the limit of 300.00
		JSONObject over = ok(MsSuperMemberUtil.validateSuperMemberBalance("M002", "SI0001",
				"[{'goodsId':'G001','dealPrice':180,'salesNumber':100,'superSalesPrice':180},"
						+ "{'goodsId':'G002','dealPrice':500,'salesNumber':40,'superSalesPrice':500}]")).getJSONObject("data");
		// G001 costs 180 × 100 = 18000 and G002 costs 500 × 40 = 20000, together 38000 cents =
		// 380.00. The limit is 250.00 × 1.2 = 300.00, and 380.00 is over it.
		assertEquals("380.00/300.00", over.getString("superPriceTotal") + "/" + over.getString("outLimit"));
		JSONObject within = ok(MsSuperMemberUtil.validateSuperMemberBalance("M002", "SI0001",
				"[{'goodsId':'G001','dealPrice':180,'salesNumber':10,'superSalesPrice':180}]")).getJSONObject("data");
		// 180 × 10 = 1800 cents = 18.00 is within 300.00, so the reply has no outLimit key.
		assertFalse(within.toJSONString(), within.containsKey("outLimit"));
	}

	@Test
	public void sellsAGradeInCashAndRefundsIt() throws Exception {
		// the grades on sale in shop 1001, SG1 at its special price there
		JSONArray grades = ok(MsSuperMemberUtil.queryMsSupperMember()).getJSONArray("data");
		// SG2 at 19.90 is listed first, then SG1 at 88.00, valid for 30 days.
		assertEquals("SG2 1990 SG1 8800 30天", grades.getJSONObject(0).getString("id") + " " + grades.getJSONObject(0).getString("gradePrice") + " "
				+ grades.getJSONObject(1).getString("id") + " " + grades.getJSONObject(1).getString("gradePrice") + " " + grades.getJSONObject(1).getString("validTime"));

		// 10000 received less the 8800 paid leaves the 1200 returned as change; 9900 less 8800 is
		// the 1100 discount checked below.
		String sale = "{'memberId':'M003','memberNo':'M0003','guideId':'2001','realPay':8800,'receivedMoney':10000,"
				+ "'returnChange':1200,'oriPay':9900,'superMemberSalesType':'sale'}";
		// SMT0001 identifies the request; the sales number it returns is also the id of the new
		// instance.
		String id = ok(MsSuperMemberUtil.settlementSupperMember("SMT0001", "SG1", sale, "cash", false, null)).getJSONObject("data").getString("salesNo");
		// The same request number a second time is refused as a duplicate.
		assertEquals("重复请求：请不要重复提交，单号已经受理成功", error(MsSuperMemberUtil.settlementSupperMember("SMT0001", "SG1", sale, "cash", false, null)));
		// effective at once, 1100 below the grade's price, in three periods of 300.00
		assertEquals("sale effective 8800 1100 M003", rows(true, "select sale_type, instance_status, price, discount_money, member_id "
				+ "from ms_super_member_instance where id = '" + id + "'"));
		// Three periods at 30000 each make 90000.
		assertEquals("3 90000", rows(true, "select count(1), sum(consume_limit) from ms_super_member_account_list where buy_id = '" + id + "' and del_flag = '0'"));
		// The member row records the grade, the status and the instance id.
		assertEquals("SG1 effective " + id, rows(true, "select ex_field12, ex_field13, ex_field14 from ms_member_def where id = 'M003'"));
		// The same three values must also reach the local copy of the member.
		assertEquals("SG1 effective " + id, rows(false, "select ex_field12, ex_field13, ex_field14 from ms_member_def where id = 'M003'"));
		// The local payment row is cash, 8800, marked supermember.
		assertEquals("cash 8800 supermember", rows(false, "select pay_way, pay_money, info1 from goods_sales_pay where sales_id = '" + id + "'"));

		// the whole 88.00 back in cash: the instance and its periods end, the member holds none
		String refundNo = ok(MsSuperMemberUtil.refundSuperMember("2001", "M003", id, "8800", "cash", "退卡", null)).getJSONObject("data").getString("salesNo");
		// Rows are ordered by sale_type descending, so the sale comes before the refund. The
		// refund row holds -8800 and points back to the sale.
		assertEquals("sale refund 8800 null, refund refund -8800 " + id, rows(true, "select sale_type, instance_status, price, return_instance_id "
				+ "from ms_super_member_instance where member_id = 'M003' order by sale_type desc"));
		// The refund removes every period of the instance from the live rows.
		assertEquals("0", rows(true, "select count(1) from ms_super_member_account_list where buy_id = '" + id + "' and del_flag = '0'"));
		// The member's grade fields are cleared on the back office's row.
		assertEquals("null null null", rows(true, "select ex_field12, ex_field13, ex_field14 from ms_member_def where id = 'M003'"));
		// The local copy of the member is cleared as well.
		assertEquals("null null null", rows(false, "select ex_field12, ex_field13, ex_field14 from ms_member_def where id = 'M003'"));
		// The refund's payment row is the negative of the sale's.
		assertEquals("cash -8800 supermember", rows(false, "select pay_way, pay_money, info1 from goods_sales_pay where sales_id = '" + refundNo + "'"));
		// An instance that has already been refunded cannot be refunded again.
		assertEquals("超级会员状态不正确，请确认是否已退卡", error(MsSuperMemberUtil.refundSuperMember("2001", "M003", id, "8800", "cash", "退卡", null)));
	}

	@Test
	public void refusesRenewalsAndSalesItMayNotMake() throws Exception {
		// M001 holds no instance in effect, so it has nothing to renew.
		assertEquals("非正在生效的超级会员不可续费", error(MsSuperMemberUtil.checkSuperMemberBuy("manualRenew", "M001")));
		// M999 does not exist.
		assertEquals("会员信息不存在！", error(MsSuperMemberUtil.checkSuperMemberBuy("sale", "M999")));
		// The first %d is the money received and the second is the change.
		String sale = "{'memberId':'M001','memberNo':'M0001','guideId':'2001','realPay':8800,'receivedMoney':%d,"
				+ "'returnChange':%d,'oriPay':9900,'superMemberSalesType':'sale'}";
		// 8000 received is less than the 8800 due.
		assertEquals("输入金额有误，实付金额必须大于等于应付金额！",
				error(MsSuperMemberUtil.settlementSupperMember("SMT0002", "SG1", String.format(sale, 8000, 0), "cash", false, null)));
		// 1008800 received less 8800 gives change of 1000000 cents, that is 10000.00, which is
		// over the 100 limit.
		assertEquals("输入金额有误，现金找零必须小于100元",
				error(MsSuperMemberUtil.settlementSupperMember("SMT0003", "SG1", String.format(sale, 1008800, 1000000), "cash", false, null)));
		// SG9 is not a grade on sale.
		assertEquals("购买超级会员数据不存在,请重新选择！",
				error(MsSuperMemberUtil.settlementSupperMember("SMT0004", "SG9", String.format(sale, 8800, 0), "cash", false, null)));
		assertEquals("超级会员记录不存在", error(MsSuperMemberUtil.refundSuperMember("2001", "M001", "SI9999", "0", "cash", "退卡", null)));
		// None of the refused calls created an instance for M001.
		assertEquals("", rows(true, "select id from ms_super_member_instance where member_id = 'M001'"));
	}

	/** The rows of a query on the back office's database or the local one, columns joined by spaces, rows by commas. */
	private static String rows(boolean arm, String sql) throws Exception {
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
	 * Asserts that the call failed and returns its message for comparison.
	 */
	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}
}
