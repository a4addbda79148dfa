/*
 * Checks that GoodsSalesPayConfigUtils.selectPayConfig returns the still-valid configuration
 * matching the sales type for the logged-in shop, together with its pay-way detail list; start
 * brings the POS up and logs in once before the test.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.payconfig.GoodsSalesPayConfigUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pay configuration. Data: stubs/arm/data/payments.sql (PC01 for self-checkout in shop 1001 only,
 * PC02 for the other sales of all shops with two pay ways, PC03 for both but no longer valid).
 */
public class PayConfigJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	@Test
	public void theShopsValidConfigurationOfTheSalesTypeComesWithItsPayWays() {
		JSONObject self = ok(GoodsSalesPayConfigUtils.selectPayConfig("selfPayGoodsSales")).getJSONObject("data");
		assertEquals("PC01", self.getJSONObject("goodsSalesPayConfig").getString("id"));
		assertEquals(1, self.getJSONArray("goodsSalesPayConfigDetailList").size());
		// A null sales type picks the configuration for the other sales (PC02) rather than the
		// self-checkout one. The expired PC03, which covers both, is not picked.
		JSONObject other = ok(GoodsSalesPayConfigUtils.selectPayConfig(null)).getJSONObject("data");
		assertEquals("PC02", other.getJSONObject("goodsSalesPayConfig").getString("id"));
		JSONArray payWays = other.getJSONArray("goodsSalesPayConfigDetailList");
		assertEquals(2, payWays.size());
		// The details are asserted by position, so this relies on the order in which the call
		// returns them.
		assertEquals("gateway_wxpay", payWays.getJSONObject(0).getString("payWay"));
		assertEquals("cash", payWays.getJSONObject(1).getString("defaultReturnPayWay"));
	}
}
