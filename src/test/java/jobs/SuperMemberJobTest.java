package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.pos.supermember.MsSuperMemberUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 22: super members (data/members.sql): M002 holds SI0001 of grade SG1 (30 days in three periods,
 * 300.00 each at an out-limit scale of 1.2, 50.00 of the first used), bought for 88.00 in cash; SG1
 * renews to SG2 at 15.00; M003 holds none.
 */
public class SuperMemberJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	@Test
	public void showsAnInstanceItsPeriodsAndItsRenewal() {
		JSONArray periods = ok(MsSuperMemberUtil.querySuperMemberAcctList("M002", "SI0001")).getJSONArray("data");
		assertEquals(3, periods.size());
		assertEquals(25000L, periods.getJSONObject(0).getLongValue("remainderConsumeLimit"));
		JSONObject info = ok(MsSuperMemberUtil.querySuperMemberInfo("M0002", null)).getJSONObject("data");
		assertEquals("SI0001", info.getJSONArray("msMemberSuperInfo").getJSONObject(0).getString("buyId"));

		ok(MsSuperMemberUtil.checkSuperMemberBuy("manualRenew", "M002"));
		JSONObject renew = ok(MsSuperMemberUtil.queryRenewSuperMemberInfo("M002")).getJSONObject("data");
		JSONObject grade = renew.getJSONArray("superMemberList").getJSONObject(0);
		// the renewal reward of the current grade, then the shop reward of the new one
		JSONArray rewards = grade.getJSONArray("rewardList");
		assertEquals("SG2 1500 SR2 SR3", grade.getString("id") + " " + grade.getString("gradePrice") + " "
				+ rewards.getJSONObject(0).getString("id") + " " + rewards.getJSONObject(1).getString("id"));
		// the refund is the whole payment of the purchase (pos.supermember.refundmoney 1)
		JSONObject refund = ok(MsSuperMemberUtil.refundSuperMemberPayMoney("M002", "SI0001", "SI0001")).getJSONObject("data");
		assertEquals("88.0/88.0", refund.getString("oriPayMoney") + "/" + refund.getString("refundPayMoney"));
		assertTrue(ok(MsSuperMemberUtil.querySuperMemberByOfficeId(null, null, null)).getString("data").contains("SI0001"));
	}

	@Test
	public void checksTheLimitOfTheCurrentPeriod() throws Exception {
		// 380.00 at super prices against 250.00 left times 1.2: over the limit of 300.00
		JSONObject over = ok(MsSuperMemberUtil.validateSuperMemberBalance("M002", "SI0001",
				"[{'goodsId':'G001','dealPrice':180,'salesNumber':100,'superSalesPrice':180},"
						+ "{'goodsId':'G002','dealPrice':500,'salesNumber':40,'superSalesPrice':500}]")).getJSONObject("data");
		assertEquals("380.00/300.00", over.getString("superPriceTotal") + "/" + over.getString("outLimit"));
		JSONObject within = ok(MsSuperMemberUtil.validateSuperMemberBalance("M002", "SI0001",
				"[{'goodsId':'G001','dealPrice':180,'salesNumber':10,'superSalesPrice':180}]")).getJSONObject("data");
		assertFalse(within.toJSONString(), within.containsKey("outLimit"));
	}

	@Test
	public void refusesRenewalsSalesAndRefundsItMayNotMake() {
		assertEquals("非正在生效的超级会员不可续费", error(MsSuperMemberUtil.checkSuperMemberBuy("manualRenew", "M003")));
		assertEquals("会员信息不存在！", error(MsSuperMemberUtil.checkSuperMemberBuy("sale", "M999")));
		String expired = (String) Global.getContext("customerMessage");
		assertEquals(expired, error(MsSuperMemberUtil.queryMsSupperMember()));
		String sale = "{'memberId':'M003','memberNo':'M0003','guideId':'2001','realPay':8800,'receivedMoney':10000,"
				+ "'returnChange':1200,'oriPay':9900,'superMemberSalesType':'sale'}";
		assertEquals(expired, error(MsSuperMemberUtil.settlementSupperMember("SMT0001", "SG1", sale, "cash", false, null)));
		assertEquals(expired, error(MsSuperMemberUtil.refundSuperMember("2001", "M002", "SI0001", "8800", "cash", "退卡", null)));
		assertEquals("effective", ok(MsSuperMemberUtil.querySuperMemberInfo(null, "M002")).getJSONObject("data")
				.getJSONArray("msMemberSuperInfo").getJSONObject(0).getString("instanceStatus"));
	}

	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}
}
