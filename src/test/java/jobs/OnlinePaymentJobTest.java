/*
 * Drives the POS online-payment entry points (scan pay, query, refund, refund query) end to end
 * against a gateway whose orders stay unpaid until PayGateway.setPaid marks them. Each test builds
 * a request with pay, sends it through PayMent and unpacks the reply with ok or fail. The reply's
 * data object holds the statuses and ids the test checks. One test changes the shared back-office
 * address and must put it back.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.onlinepay.PayMent;

import java.sql.Connection;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PayGateway;

/**
 * Online payment through the gateway. Data: stubs/arm/data/payments.sql (pay way
 * gateway_wxpay on the payment gateway stand-in with shop 1001's merchant code M1001, tl_scanpay and
 * my_scanpay through the back office, yl_scanpay with no handler, wxpay with no channel; the POS asks
 * a waiting payment 3 times, 1 second apart). The gateway leaves a payment unpaid until
 * PayGateway.setPaid.
 */
public class OnlinePaymentJobTest {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the class, so every test shares the one started environment and its seeded
		// data.
		PosTestSupport.start();
	}

	/**
	 * The raw reply is the assertion message, so a failure shows the whole reply; returns only the
	 * data object for the caller to check.
	 */
	private static JSONObject fail(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getJSONObject("data");
	}

	/**
	 * Builds the JSON by concatenation with no escaping, so more must be empty or begin with a
	 * comma and hold valid name/value pairs.
	 */
	private static String pay(String payWay, String payId, String reqsn, String more) {
		return "{\"payWay\":\"" + payWay + "\",\"payId\":\"" + payId + "\",\"reqsn\":\"" + reqsn + "\"" + more + "}";
	}

	@Test
	public void aScanPaymentWaitsForTheBuyerIsPaidThenPartlyRefunded() throws Exception {
		String before = Global.getCurDateTime();
		JSONObject waiting = fail(PayMent.scanpay(pay("gateway_wxpay", "J26P1", "J26S1", ",\"authcode\":\"134600000000000001\",\"trxamt\":\"1500\"")));
		assertEquals("2", waiting.getString("payStatus"));
		assertEquals("等待买家输入密码或者密码输入错误", waiting.getString("errmsg"));
		// the request reached the gateway with the terminal's order time
		try (Connection arm = DataBaseHelper.getMysqlConn()) {
			// The gateway row is keyed by request_sn 'J26P1', the payId, not the reqsn J26S1.
			String orderTime = new QueryRunner().query(arm, "select order_time from pay_gateway_order where request_sn = 'J26P1'", new ScalarHandler<String>());
			// Plain string comparison places the stored time between the two clock readings, which
			// holds only while both use the same fixed-width format.
			assertTrue(before + " " + orderTime, null != orderTime && orderTime.compareTo(before) >= 0 && orderTime.compareTo(Global.getCurDateTime()) <= 0);
		}
		PayGateway.setPaid("J26P1");
		// Querying after setPaid lets the same payId and reqsn move the open payment to paid.
		JSONObject paid = ok(PayMent.queryManyScanpay(pay("gateway_wxpay", "J26P1", "J26S1", ""))).getJSONObject("data");
		assertEquals("0000", paid.getString("trxstatus"));
		assertEquals("GWJ26P1", paid.getString("trxid"));
		assertEquals("4200J26P1", paid.getString("ordertrxid"));

		String refund = ",\"oldtrxid\":\"GWJ26P1\",\"originalRequestSn\":\"J26P1\",\"trxamt\":\"500\"";
		JSONObject refunded = ok(PayMent.refund(pay("gateway_wxpay", "J26R1", "J26S1R", refund))).getJSONObject("data");
		assertEquals("RFJ26R1", refunded.getString("trxid"));
		assertEquals("500", refunded.getString("refundAmount"));
		assertEquals("0000", ok(PayMent.queryRefund(pay("gateway_wxpay", "J26R1", "J26S1R", ""))).getJSONObject("data").getString("trxstatus"));
		// 10.00 of the 15.00 are left to refund
		JSONObject tooMuch = fail(PayMent.refund(pay("gateway_wxpay", "J26R2", "J26S1R2", refund.replace("500", "1001"))));
		assertEquals("4", tooMuch.getString("payStatus"));
		assertEquals("退款金额错误：可退1000分", tooMuch.getString("errmsg"));
	}

	@Test
	public void theBackOfficeHandsScanPaymentsOnToTheGateway() throws Exception {
		// With an empty payId the back office carries the payment, so the later setPaid and the GW
		// and RF ids use the reqsn J26S3.
		assertEquals("2000", fail(PayMent.scanpay(pay("tl_scanpay", "", "J26S3", ",\"authcode\":\"134600000000000003\",\"trxamt\":\"800\"")))
				.getString("trxstatus"));
		String refund = ",\"oldtrxid\":\"GWJ26S3\",\"trxamt\":\"800\"";
		// Refunding before setPaid must fail with an unpaid-order error; the same fragment then
		// succeeds once paid.
		assertEquals("退款错误:原支付订单未支付", fail(PayMent.refund(pay("my_scanpay", "", "J26S3R", refund))).getString("errmsg"));
		PayGateway.setPaid("J26S3");
		JSONObject paid = ok(PayMent.query(pay("tl_scanpay", "", "J26S3", ""))).getJSONObject("data");
		assertEquals("0000", paid.getString("trxstatus"));
		assertEquals("4200J26S3", paid.getString("chnltrxid"));
		assertEquals("RFJ26S3R", ok(PayMent.refund(pay("my_scanpay", "", "J26S3R", refund))).getJSONObject("data").getString("trxid"));
	}

	@Test
	public void aScanPaymentCutOffFromTheBackOfficeIsLeftOpenToBeQueried() {
		SysOfficeConfig remote = (SysOfficeConfig) ((Map<?, ?>) Global.getGlobalCfg("pos.http.config")).get("pos.http.remote.ip");
		String address = remote.getItemValue();
		// Port 1 on the loopback address refuses the connection, cutting off the back office; the
		// finally block restores the shared address so later tests see the real one.
		remote.setItemValue("http://127.0.0.1:1/");
		try {
			for (String payWay : new String[] { "tl_scanpay", "my_scanpay" }) {
				JSONObject open = fail(PayMent.scanpay(pay(payWay, "", "J26S6", ",\"authcode\":\"134600000000000006\",\"trxamt\":\"800\"")));
				assertEquals(payWay, "0", open.getString("payStatus"));
			}
		} finally {
			remote.setItemValue(address);
		}
	}

	@Test
	public void aPayWayNeedsAConfiguredChannel() {
		// Without a payWay the request fails as a parameter error before any channel lookup.
		assertEquals("参数错误", fail(PayMent.scanpay("{\"reqsn\":\"J26S5\",\"trxamt\":\"100\"}")).getString("errmsg"));
		assertEquals("支付方式未配置", fail(PayMent.scanpay(pay("alipay_face", "J26P5", "J26S5", ""))).getString("errmsg"));
		assertEquals("P999997", fail(PayMent.scanpay(pay("wxpay", "J26P5", "J26S5", ""))).getString("trxstatus"));
		// An unsupported refund query still comes back through ok, with the reason only in data's
		// errmsg.
		assertEquals("支付渠道不支持退款查询:TLPAY", ok(PayMent.queryRefund(pay("tl_scanpay", "", "J26S5", ""))).getJSONObject("data")
				.getString("errmsg"));
	}
}
