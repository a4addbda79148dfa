/*
 * Checks terminal registration against the ARM MySQL database and the local H2 database that
 * registration builds. Both tests depend on the class setup. The first re-registers and compares
 * row counts across the two databases. The second checks that a wrong password and a second
 * initialisation of an existing database are both refused.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.login.LoginControl;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/** The registration of the terminal and its local database built from ARM. */
public class RegisterJobTest {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once before both tests, and every assertion here relies on the setup it performs.
		PosTestSupport.start();
	}

	@Test
	public void registersOnceAndBuildsTheLocalDatabase() throws Exception {
		JSONObject registration = PosTestSupport.registration();
		assertEquals("1001", registration.getString("pos.shopId"));
		// a terminal already registered gets its code again
		JSONObject again = ok(LoginControl.posRegister(PosTestSupport.CASHIER, PosTestSupport.STORED_PASSWORD, "register")).getJSONObject("data");
		assertEquals(registration.getString("pos.code"), again.getString("pos.code"));
		// The sync table list is keyed by table name, and goods_sales must carry synType POS2ARM.
		assertEquals("POS2ARM", ok(Global.getSynTableList()).getJSONObject("data").getJSONObject("goods_sales").getString("synType"));
		// goods_base is repaired before the counts below, so the comparison runs on a freshly
		// rebuilt local table.
		ok(Global.repairH2DB("{\"tableName\":\"goods_base\"}"));
		// the local tables hold what ARM holds for them
		assertEquals(count(true, "goods_base where del_flag = '0'"), count(false, "goods_base"));
		assertEquals(count(true, "sys_user where office_id = '1001' and del_flag = '0'"), count(false, "sys_user"));
	}

	private static long count(boolean arm, String from) throws Exception {
		// arm picks MySQL or H2, and try-with-resources closes the connection. from is appended
		// raw after "select count(*) from", so it may carry a where clause.
		try (Connection conn = arm ? DataBaseHelper.getMysqlConn() : DataBaseHelper.getLocalH2DBConn()) {
			// The count is read through Number so that either driver's integer type converts to
			// long.
			return ((Number) DataBaseHelper.queryOneColumn(conn, "select count(*) from " + from)).longValue();
		}
	}

	@Test
	public void refusesAWrongPasswordAndAnExistingDatabase() {
		assertEquals("账号或密码错误！", JSON.parseObject(LoginControl.posRegister(PosTestSupport.CASHIER, "wrong", "register")).getString("info"));
		// With the local database already built, both initialisation calls for shop 1001 must
		// report success false.
		assertFalse(JSON.parseObject(Global.InitH2DB("1001")).getBooleanValue("success"));
		assertFalse(JSON.parseObject(Global.autoPrepaidH2DB("1001", null)).getBooleanValue("success"));
	}
}
