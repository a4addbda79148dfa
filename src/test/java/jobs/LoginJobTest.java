/*
 * Logs the cashier in through LoginControl, then checks the user lookups and the permission tokens
 * read through UserController. A second test checks that unknown users and users of another shop
 * are refused. That test expects user 2001 to stay current after its refused logins. Both tests
 * rely on the shared stub data that PosTestSupport.start sets up.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.pos.login.LoginControl;
import com.belbelio.pos.login.UserController;

import org.junit.BeforeClass;
import org.junit.Test;

/** The login, the user checks and the user's tokens. */
public class LoginJobTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the shared test environment once for the class.
		PosTestSupport.start();
	}

	@Test
	public void logsInAndChecksUsersAndTokens() {
		// Logs in the test cashier with both the plain and the stored password.
		JSONObject user = ok(LoginControl.login(PosTestSupport.CASHIER, PosTestSupport.PASSWORD, PosTestSupport.STORED_PASSWORD, "login", true))
				.getJSONObject("data");
		assertEquals("1001", user.getString("shopCode"));
		// After the login, user 2001 is the current user.
		assertEquals("2001", ok(UserController.currentUser()).getJSONObject("data").getString("id"));
		// by number, on the local copy of the shop's users
		assertEquals("cashier02", ok(LoginControl.authUser("0002", "login")).getJSONObject("data").getString("loginName"));
		// Looks the user up by id.
		assertEquals("李收银", ok(LoginControl.queryUser("2002")).getJSONObject("data").getString("name"));
		// cashier03 is found with office 1002, though this terminal's shop is 1001.
		assertEquals("1002", ok(LoginControl.queryLoginFromShop("cashier03")).getJSONObject("data").getString("officeId"));
		// User 2001 holds pos.discount in office 1001; user 2002 does not.
		assertEquals(true, ok(UserController.authReCheck("2001", "pos.discount", "1001")).getBoolean("data"));
		assertEquals(false, ok(UserController.authReCheck("2002", "pos.discount", "1001")).getBoolean("data"));
		// no office: the local tokens; a token without value reads "0"
		assertEquals("0", ok(UserController.authReValue("2001", "pos.refund", null)).getJSONObject("data").getString("tokenValue"));
		assertEquals("90", ok(UserController.authReValue("2001", "pos.discount", "1001")).getJSONObject("data").getString("tokenValue"));
		// so it does in the terminal's configuration
		JSONObject tokens = ok(Global.initPosConfigure()).getJSONObject("data").getJSONObject("mapUserToken");
		assertEquals("0 90", tokens.getString("pos.refund") + " " + tokens.getString("pos.discount"));
		// another office: the back office's tokens of that user there, not every token
		assertNull(ok(UserController.authReValue("2003", "pos.discount", "1002")).get("data"));
		// The users for SMS captcha authorisation, 2001 first and 2002 second.
		JSONArray smsUsers = ok(UserController.posSmsCaptchaAuthUserList()).getJSONArray("data");
		assertEquals("2001", smsUsers.getJSONObject(0).getString("id"));
		assertEquals("2002", smsUsers.getJSONObject(1).getString("id"));
	}

	@Test
	public void refusesStrangersAndUsersOfOtherShops() {
		// An unknown login still passes ok, but its reply carries no data.
		JSONObject unknown = ok(LoginControl.login("nobody", "x", "x", "login", true));
		assertNull(unknown.get("data"));
		// Parsed directly because this reply must fail: cashier03 belongs to another shop.
		JSONObject otherShop = JSON.parseObject(LoginControl.login("cashier03", "111111", "7A3F90BE0D7B6E83B07BE572B0500B7C", "login", true));
		assertFalse(otherShop.getBooleanValue("success"));
		assertEquals("操作员【王收银】不属于该门店，不能登录本机器POS收银", otherShop.getString("info"));
		// The refused logins leave 2001 as the current user.
		assertEquals("2001", ok(UserController.currentUser()).getJSONObject("data").getString("id"));
		assertEquals("鉴权失败", JSON.parseObject(LoginControl.authUser("nobody", "login")).getString("info"));
		assertEquals("请输入注册用户信息！", JSON.parseObject(LoginControl.queryLoginFromShop("")).getString("info"));
		// An unknown login name gives an info that starts with this text.
		assertTrue(JSON.parseObject(LoginControl.queryLoginFromShop("nobody")).getString("info").startsWith("用户不存在"));
	}
}
