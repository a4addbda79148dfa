/*
 * Runs the shared POS startup once for all job tests and gives helpers for replies and the back
 * office database. start runs its steps in a fixed order because each needs the one before it: the
 * local database before the registration, and the registration before the second initGlobalCfg.
 * appDir, registration and cashier hold the state. cashier is assigned last, so a non-null cashier
 * marks a finished start. awaitArm polls the back office until the rows the POS sent have arrived.
 */
package jobs;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.login.LoginControl;

import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;

import standin.ArmHttpServer;

/**
 * Brings a test run up behind the start, once per JVM, the way the front end does: the ARM HTTP
 * stand-in in-process, a fresh app dir, Global.initGlobalCfg with stubs/settings.json, the local
 * database built from ARM (InitH2DB), the terminal's registration, the start again with that
 * registration, the login of the test cashier and the service expiry check. The ARM database (stubs/arm/arm-db.sh) must be up.
 */
public final class PosTestSupport {

	public static final String SHOP_ID = "1001";
	public static final String CASHIER = "cashier01";
	public static final String PASSWORD = "123456";
	/** The password as ARM stores it (sys_user.password) and as the front end sends it to posRegister and login. */
	public static final String STORED_PASSWORD = "1DFF9B8E4DA620141934B53180F81A0B";

	/**
	 * true tells commons-dbutils not to rely on JDBC parameter metadata when it fills in
	 * parameters.
	 */
	private static final QueryRunner RUNNER = new QueryRunner(true);

	private static String appDir;
	private static JSONObject registration;
	private static JSONObject cashier;

	private PosTestSupport() {
	}

	/** Starts the POS and logs the test cashier in; later calls return at once. */
	public static synchronized void start() throws Exception {
		// cashier is set only at the very end, so a start that throws part way leaves it null, and
		// the next call runs every step again, with a new temp dir.
		if (null != cashier) {
			return;
		}
		try {
			ArmHttpServer.start(18080);
		} catch (BindException e) {
			// a stand-in started by the start (stubs/start.sh) already answers on this port
		}
		// A new temp dir each run means no local database from an earlier run is found.
		appDir = Files.createTempDirectory("pos-app").toString();
		JSONObject settings = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/settings.json")), StandardCharsets.UTF_8));
		// A fresh terminal has no local database yet: the start answers autoRepaireDB.
		Global.initGlobalCfg(settings.toJSONString(), appDir);
		ok(Global.InitH2DB(SHOP_ID));
		registration = ok(LoginControl.posRegister(CASHIER, STORED_PASSWORD, "register")).getJSONObject("data");
		// The front end keeps the registration and starts again with it.
		Global.putContextMap(registration.toJSONString());
		// The registration is stored under posRegister and re-serialized, so the second
		// initGlobalCfg starts as a registered terminal.
		settings.put("posRegister", registration);
		ok(Global.initGlobalCfg(settings.toJSONString(), appDir));
		cashier = ok(LoginControl.login(CASHIER, PASSWORD, STORED_PASSWORD, "login", true)).getJSONObject("data");
		// As the front end's sync loop does first, ask the back office whether the service has
		// expired (it always answers that it has); the tests then set the context back as it was
		// before that answer, so that they begin behind the check.
		Global.getLoginFlag();
		Global.putContex("forbidLoginFlag", false);
	}

	public static String appDir() {
		return appDir;
	}

	/** The reply of the registration: pos.code, pos.shopId, pos.macId. */
	public static JSONObject registration() {
		return registration;
	}

	/** The logged-in cashier as the login returned it. */
	public static JSONObject cashier() {
		return cashier;
	}

	/** Parses a reply of the program and asserts that it is a success. */
	public static JSONObject ok(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertTrue(reply, json.getBooleanValue("success"));
		return json;
	}

	/** The first column of the first row of a query on the back office's database (arm) or the local one, as text. */
	public static String value(boolean arm, String sql, Object... params) throws Exception {
		try (Connection conn = arm ? DataBaseHelper.getMysqlConn() : DataBaseHelper.getLocalH2DBConn()) {
			// The cast selects String.valueOf(Object), so a null result comes back as the text
			// "null".
			return String.valueOf((Object) DataBaseHelper.queryOneColumn(conn, sql, params));
		}
	}

	/** Runs a query (first column of the first row) or, for other SQL, an update on the back office's database. */
	public static Object arm(String sql, Object... params) throws Exception {
		try (Connection db = DataBaseHelper.getMysqlConn()) {
			// Only SQL starting with lowercase "select" is run as a query; anything else goes
			// through update. The commit runs after queries as well.
			Object result = sql.startsWith("select") ? RUNNER.query(db, sql, new ScalarHandler<Object>(), params) : RUNNER.update(db, sql, params);
			db.commit();
			return result;
		}
	}

	/** Waits (10 s at most) until the back office stand-in has applied the POS's rows and the query gives the value. */
	public static Object awaitArm(String sql, String value, Object... params) throws Exception {
		Object result = null;
		// 50 tries of 200 ms each give the 10 s limit. The loop sleeps before its first query. It
		// matches by equals against the raw object, so the column must come back as a String, and
		// the last result is returned even if it never matched.
		for (int i = 0; i < 50 && !value.equals(result); i++) {
			Thread.sleep(200);
			result = arm(sql, params);
		}
		return result;
	}
}
