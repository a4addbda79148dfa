/*
 * Tests the member joint activity reminder on a goods scan, the sharing QR code and notice for an
 * activity, and the member property check used before member card pay. The shop's joint activities
 * are stored once before the tests; the first test pulls them back keyed by bar code and passes
 * that activity object unchanged to the QR code and notice calls, so those calls get the fields
 * the store produced. Replies are read with ok for successes and error for failures.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.memberjoint.MsMemberJointUtils;
import com.belbelio.pos.msmember.MsMemberPropertyVerifyUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Member joint activities and member property checks (data/members.sql): activity R001 of
 * platform brand FH (brand type feihe) on G001's bar code, loaded at login; M001 has booked it, M003
 * has not. The member card pay is checked for every level but the gold one (M002).
 */
public class MemberJointJobTest {

	/**
	 * Scanned goods as a fastjson object with single quotes; this bar code carries activity R001.
	 */
	private static final String WATER = "{'barCode':'6900000000017'}";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		// The pull in the first test reads what this call stores, so it must run before any test.
		MsMemberJointUtils.storeMemberJointData(PosTestSupport.SHOP_ID);
	}

	@Test
	public void remindsMembersWhoHaveNotJoinedAndSharesTheActivity() {
		// The pulled data maps each bar code to its activity.
		JSONObject activity = ok(MsMemberJointUtils.pullStoreMemberJointData()).getJSONObject("data").getJSONObject("6900000000017");
		assertEquals("R001 FH", activity.getString("ruleNo") + " " + activity.getString("brandType"));

		// M001 has booked R001 and gets no reminder; M003 has not, so its reply names the rule to
		// remind of.
		assertEquals("不需要提醒", ok(MsMemberJointUtils.checkGoodsMemberJoint("M001", WATER)).getString("info"));
		JSONObject remind = ok(MsMemberJointUtils.checkGoodsMemberJoint("M003", WATER));
		assertEquals("需要提醒 R001", remind.getString("info") + " " + remind.getJSONObject("data").getString("ruleNo"));
		// A bar code with no activity gives a successful reply without data.
		assertNull(ok(MsMemberJointUtils.checkGoodsMemberJoint("M003", "{'barCode':'6900000000024'}")).get("data"));

		// Guide number 0001 becomes shareGuideNo in the generated content, next to the activity's
		// goods id and rule number.
		JSONObject qrcode = ok(MsMemberJointUtils.getMemberJointQrcode(activity.toJSONString(), "0001", "2001")).getJSONObject("data");
		assertEquals("pages/goods/detail?goodsId=5001&ruleNo=R001&shareGuideNo=0001&channelId=CH01", qrcode.getString("qrcodeContent"));
		ok(MsMemberJointUtils.jointMemberActivityTips("{'id':'M003','no':'M0003','mobile':'13900000003'}",
				"{'barCode':'6900000000017','guideNo':'0001','guideId':'2001','activityDto':" + activity.toJSONString() + "}"));
	}

	@Test
	public void refusesMissingInputAndUnknownGuides() {
		// A null member is refused by name before the goods are looked at.
		assertEquals("会员信息未传入！", error(MsMemberJointUtils.checkGoodsMemberJoint(null, WATER)));
		assertEquals("活动信息未传入！", error(MsMemberJointUtils.getMemberJointQrcode("", "0001", "2001")));
		// An activity with only a goods id and the unknown guide 9999 gets past the input check
		// and fails at the QR code generation call.
		assertEquals("调用ERP接口生成小程序新客活动二维码失败", error(MsMemberJointUtils.getMemberJointQrcode("{'goodsId':5001}", "9999", "2001")));
		// The second argument lacks activityDto, which is what the activity check looks for.
		assertEquals("活动信息未传入！", error(MsMemberJointUtils.jointMemberActivityTips("{'id':'M003'}", WATER)));
		// the notice service knows no member M999
		assertEquals("消息通知发送失败", error(MsMemberJointUtils.jointMemberActivityTips("{'id':'M999','no':'M0999','mobile':'13900000999'}",
				"{'barCode':'6900000000017','activityDto':{'goodsId':5001,'ruleNo':'R001'}}")));
	}

	@Test
	public void checksTheMemberCardPayByLevel() {
		// M001's level gives verifyFlag 1 for memberpay, the gold level of M002 gives 0.
		assertEquals("1", ok(MsMemberPropertyVerifyUtils.selectMemberVerify("M001", "memberpay")).getJSONObject("data").getString("verifyFlag"));
		assertEquals("0", ok(MsMemberPropertyVerifyUtils.selectMemberVerify("M002", "memberpay")).getJSONObject("data").getString("verifyFlag"));
		// A business type without a rule gives success with no data; only a null type fails.
		assertNull(ok(MsMemberPropertyVerifyUtils.selectMemberVerify("M001", "pointpay")).get("data"));
		assertEquals("认证业务类型必传", error(MsMemberPropertyVerifyUtils.selectMemberVerify("M001", null)));
	}

	private static String error(String reply) {
		JSONObject json = JSON.parseObject(reply);
		// Fails the test, showing the whole reply, if the reply reports success; otherwise returns
		// its info message.
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getString("info");
	}
}
