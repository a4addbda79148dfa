/*
 * Exercises the shop cash log through LoginControl with one cashier login shared by the whole
 * class. Each test reads the shop's summed balance first and then asserts by how much it changed,
 * so the assertions hold whatever balances earlier runs left behind. The first test submits a
 * paying-in for cashier 2001, edits it, and checks the latest entry and the shop total after each
 * step. The second test checks that a refused entry leaves the total alone.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.login.LoginControl;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop cash log, the cash the cashiers pay into the bank and keep. */
public class ShopCashLogJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		// The login runs once for the class, before any test, so the submits below can act for a
		// logged-in cashier.
		ok(LoginControl.login(PosTestSupport.CASHIER, PosTestSupport.PASSWORD, PosTestSupport.STORED_PASSWORD, "login", true));
	}

	@Test
	public void paysCashInAndAdjustsIt() {
		// The balance cashier 2001 kept last for type "1"; the new entry is built on it.
		long kept = ok(LoginControl.getLastShopCashBalance("1")).getJSONObject("data").getLongValue("totalBalance");
		long shopTotal = total();
		// With 20000 in hand and 15000 paid in, 5000 is kept, so totalBalance is the old balance
		// plus 5000.
		ok(LoginControl.submitShopCashLog("{\"type\":\"1\",\"cashierId\":\"2001\",\"amount\":15000,\"cashMoney\":20000,\"oldCashMoney\":"
				+ kept + ",\"totalBalance\":" + (kept + 5000) + ",\"bankId\":\"BK02\",\"beginTime\":\"2024-01-03 09:00:00\"}"));
		JSONObject last = ok(LoginControl.getLastShopCashBalance("1")).getJSONObject("data");
		assertEquals(kept + 5000, last.getLongValue("totalBalance"));
		// the shop keeps the latest balance of each cashier
		assertEquals(shopTotal + 5000, total());
		// Paying in 12000 of the same 20000 leaves 8000, so the edit sets totalBalance to the old
		// balance plus 8000.
		ok(LoginControl.editCashLog("{\"id\":\"" + last.getString("id") + "\",\"amount\":12000,\"totalBalance\":" + (kept + 8000) + "}"));
		JSONObject edited = ok(LoginControl.getLastShopCashLog()).getJSONObject("data");
		assertEquals(12000L, edited.getLongValue("amount"));
		assertEquals("调整现金存入", edited.getString("remarks"));
		assertEquals("张收银", edited.getString("cashierName"));
		// The total rises by 8000, not by 5000 plus 8000, because the edited entry replaces the
		// one submitted above.
		assertEquals(shopTotal + 8000, total());
	}

	@Test
	public void refusesABadTimeAndHasNoBalanceOfAnotherType() {
		long shopTotal = total();
		// "yesterday" is not a date-time, so the submit is expected to fail and write nothing.
		JSONObject reply = JSON.parseObject(LoginControl.submitShopCashLog("{\"type\":\"1\",\"cashierId\":\"2001\",\"amount\":100,\"beginTime\":\"yesterday\"}"));
		assertFalse(reply.getBooleanValue("success"));
		assertEquals(shopTotal, total());
		// No log of type "2" exists, so the reply carries no data.
		assertEquals(null, ok(LoginControl.getLastShopCashBalance("2")).get("data"));
	}

	/**
	 * The shop's sum of balances, read as a long from the reply's data.
	 */
	private static long total() {
		return ok(LoginControl.queryTotalBalance()).getJSONObject("data").getLongValue("sumTotalBalance");
	}
}
