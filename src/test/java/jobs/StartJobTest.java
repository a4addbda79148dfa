/*
 * Checks the POS start and the values it loads: the shop parameters, adverts, start-up with an
 * empty trace threshold, an expired service, and loading a site by its secret. Two tests change
 * shared state, the trace threshold in the local H2 config and the forbidLoginFlag context value.
 * Each restores it in a finally block so later tests start as before.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.apache.commons.dbutils.QueryRunner;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start, its parameters and the checks the front end asks for. */
public class StartJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	@Test
	public void startsWithTheShopsParameters() {
		// Flushing the configuration returns the current shop, which must be 1001.
		JSONObject cfg = ok(Global.flushGlobalCfg()).getJSONObject("data");
		assertEquals("1001", cfg.getJSONObject("currentShop").getString("id"));
		assertEquals("测试公司", Global.getSystemParam("company.name", "-"));
		// item_value is null: item_big_value stands in
		assertEquals("谢谢惠顾，欢迎再次光临", Global.getSystemParam("receipt.footer", "-"));
		// The default is returned when no row holds the key.
		assertEquals("-", Global.getSystemParam("no.such.param", "-"));
		// the shop's own row overrides the '*' default, so no built-in logo is added
		assertEquals("false", Global.getPosProperties("pos.advert.showhckj"));
		// Two adverts are expected, and the second one carries the shop's own text.
		JSONArray adverts = ok(Global.getShopAdvert()).getJSONArray("data");
		assertEquals(2, adverts.size());
		assertEquals("本店新品上市", adverts.getJSONObject(1).getString("advertInfo"));
	}

	@Test
	public void startsWithAnEmptyTraceThreshold() throws Exception {
		// the SQL trace's time threshold (ext1) left empty: the start takes 10
		traceThreshold("");
		// The finally block puts 10 back even if the start fails, so later starts see the usual
		// threshold.
		try {
			// The same settings a start normally gets, with this machine's registration added.
			JSONObject settings = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/settings.json")), StandardCharsets.UTF_8));
			settings.put("posRegister", PosTestSupport.registration());
			ok(Global.initGlobalCfg(settings.toJSONString(), PosTestSupport.appDir()));
		} finally {
			traceThreshold("10");
		}
	}

	@Test
	public void theExpiredServiceRefusesTheGuardedOperations() throws Exception {
		// the back office's service has expired: system/info forbids the login and the check reports it
		Global.getLoginFlag();
		try {
			String expired = "服务已经到期不能继续提供服务，请续费";
			// With the service expired, the machine check returns this message instead of passing.
			assertEquals(expired, Global.checkMachineDate());
			// A guarded operation is refused and reports the same message as its info.
			JSONObject reply = JSON.parseObject(GoodsShiftCycleUtils.updateGoodsShiftCycle("{'id':'SC1001010002','status':'3'}", "[]", "[]"));
			assertFalse(reply.getBooleanValue("success"));
			assertEquals(expired, reply.getString("info"));
		} finally {
			// Clears the flag the expired service set, so later tests can log in and sell.
			Global.putContex("forbidLoginFlag", false);
		}
	}

	@Test
	public void loadsASiteOnlyWithItsSecret() {
		String dir = PosTestSupport.appDir();
		// The wrong secret is refused.
		assertFalse(JSON.parseObject(Global.loadCenterData(dir, "demo", "wrong")).getBooleanValue("success"));
		assertEquals("测试局点", ok(Global.loadCenterData(dir, "demo", "demo-secret")).getJSONObject("data").getString("name"));
		// Loading the site writes config/arm-pos.properties into the application folder, and the
		// file must not be empty.
		assertTrue(new File(dir, "config/arm-pos.properties").length() > 0);
	}

	/**
	 * Changes the ext1 of the querysql_trace_log row in the local H2 config and commits before the
	 * connection closes.
	 */
	private static void traceThreshold(String ext1) throws Exception {
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			new QueryRunner(true).update(h2, "update sys_office_config set ext1 = ? where item_key = 'querysql_trace_log'", ext1);
			h2.commit();
		}
	}
}
