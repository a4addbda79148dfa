/*
 * Drives PayMent's pay, query and refund calls, plus the WangPosPay and RfCardUtils device calls,
 * through native libraries that JNA finds in target/devices. Before each scenario,
 * DeviceStandins.approve (or MisPos.setApproved for the bank_allinpay way) sets whether the device
 * behind a given interface class approves. This lets one test see a decline and then an approval.
 * Each request names its pay way by key. ok unwraps a successful reply, and fail asserts a failed
 * one and returns its data.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allinpay.aipmis.allinapy.service.MisPos;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.InterRfCardDll;
import com.belbelio.common.utils.RfCardUtils;
import com.belbelio.common.utils.WangPos;
import com.belbelio.pos.goods.WangPosPay;
import com.belbelio.pos.onlinepay.LandiPosInf;
import com.belbelio.pos.onlinepay.MisPosInf;
import com.belbelio.pos.onlinepay.MisPosZjInf;
import com.belbelio.pos.onlinepay.PayMent;
import com.belbelio.pos.onlinepay.YLPosInf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.DeviceStandins;

/**
 * Bank card terminals and card readers, on the device stand-ins of stubs/devices (built by
 * stubs/devices/build.sh into target/devices; they decline until DeviceStandins.approve). Data:
 * stubs/arm/data/payments.sql (pay ways bank_icbc, wxpay_icbc_zj, bank_ums, wxpay_ccb and bank_allinpay with their channels).
 */
public class CardTerminalJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		// jna.library.path is set to the absolute target/devices folder, so the native interfaces
		// resolve there whatever the working directory is. It has to be set before those libraries
		// are first loaded.
		System.setProperty("jna.library.path", Paths.get("target/devices").toAbsolutePath().toString());
		// WangPos loads its library from the app folder
		Files.copy(Paths.get("target/devices/WangShouYinDll64.dll"), Paths.get(PosTestSupport.appDir(), "posLib\\WangShouYinDll64.dll"),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Failed payment replies carry errmsg inside data, so this returns the data object rather than
	 * an info text.
	 */
	private static JSONObject fail(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertFalse(reply, json.getBooleanValue("success"));
		return json.getJSONObject("data");
	}

	/**
	 * Builds the request by plain concatenation. more must be empty or begin with a comma, and no
	 * value is escaped, so none may contain a quote.
	 */
	private static String pay(String payWay, String reqsn, String more) {
		return "{\"payWay\":\"" + payWay + "\",\"reqsn\":\"" + reqsn + "\"" + more + "}";
	}

	@Test
	public void aCardPaymentIsDeclinedUntilTheTerminalApprovesThenRevokedTheSameDay() throws Exception {
		// With the MisPosInf device set to decline, the bank_icbc payment fails. The same reqsn
		// J27S1 is then sent again once the device approves.
		DeviceStandins.approve(MisPosInf.MisPosInfDll.class.getName(), "false");
		assertEquals("交易被拒绝", fail(PayMent.scanpay(pay("bank_icbc", "J27S1", ",\"trxamt\":\"1200\""))).getString("errmsg"));
		DeviceStandins.approve(MisPosInf.MisPosInfDll.class.getName(), "true");
		JSONObject paid = ok(PayMent.scanpay(pay("bank_icbc", "J27S1", ",\"trxamt\":\"1200\""))).getJSONObject("data");
		// Amounts come back as 12-digit zero-padded cents: trxamt 1200 gives 000000001200.
		assertEquals("000000001200", paid.getString("realPay"));
		String trxid = paid.getString("trxid");
		// The transaction id joins today's date, 05, the terminal's refdata and a fixed terminal
		// code. It is what the refunds take as oldtrxid.
		assertEquals(Global.getDate() + "05" + paid.getString("refdata") + "ICBC0001", trxid);
		// a full refund of a sale of today revokes it (03), a part refund is a refund (04)
		String refund = ",\"oldtrxid\":\"" + trxid + "\",\"trxamt\":\"1200\",\"isAllRefundGoods\":\"";
		assertEquals("03", ok(PayMent.refund(pay("bank_icbc", "J27S1R", refund + "true\""))).getJSONObject("data").getString("transType"));
		assertEquals("04", ok(PayMent.refund(pay("bank_icbc", "J27S1R", refund + "false\""))).getJSONObject("data").getString("transType"));
		// A refund without oldtrxid is refused with an order-number error.
		assertEquals("商户订单号错误", fail(PayMent.refund(pay("bank_icbc", "J27S1R", ",\"trxamt\":\"1200\""))).getString("errmsg"));
	}

	@Test
	public void aBarcodeSaleKeepsItsChannelOrderForTheRefundAndTheQuery() throws Exception {
		DeviceStandins.approve(MisPosZjInf.MisPosZjInfDll.class.getName(), "true");
		JSONObject paid = ok(PayMent.scanpay(pay("wxpay_icbc_zj", "J27S2", ",\"authcode\":\"134600000000000027\",\"trxamt\":\"600\"")))
				.getJSONObject("data");
		// The barcode trxid packs several fields joined by |. Field 1 is the channel's order
		// number and field 3 today's date, and the query and refund take the whole string back as
		// oldtrxid.
		String[] trxid = paid.getString("trxid").split("\\|");
		assertEquals(paid.getString("chnltrxid"), trxid[1]);
		assertEquals(Global.getDate(), trxid[3]);
		String original = ",\"oldtrxid\":\"" + paid.getString("trxid") + "\"";
		// The query reports the original 600 cents. The refund of 200 is partial and reports only
		// its own amount.
		assertEquals("000000000600", ok(PayMent.query(pay("wxpay_icbc_zj", "J27S2", original))).getJSONObject("data").getString("payMoney"));
		assertEquals("000000000200", ok(PayMent.refund(pay("wxpay_icbc_zj", "J27S2R", original + ",\"trxamt\":\"200\""))).getJSONObject("data")
				.getString("payMoney"));
	}

	@Test
	public void theUnionPayTerminalsFindAPaymentByTheIdTheyGaveIt() throws Exception {
		DeviceStandins.approve(YLPosInf.YLPosInfDll.class.getName(), "true");
		JSONObject paid = ok(PayMent.scanpay(pay("bank_ums", "J27S3", ",\"trxamt\":\"1100\""))).getJSONObject("data");
		assertTrue(paid.getString("trxid"), paid.getString("trxid").startsWith(Global.getDate()));
		JSONObject found = ok(PayMent.query(pay("bank_ums", "J27S3", ",\"oldtrxid\":\"" + paid.getString("trxid") + "\""))).getJSONObject("data");
		assertEquals("0000", found.getString("trxstatus"));
		assertEquals("000000001100", found.getString("realPay"));
		// An id for today that the terminal never issued is answered with trxstatus 1 inside a
		// successful reply, not with a failure.
		assertEquals("1", ok(PayMent.query(pay("bank_ums", "J27S3", ",\"oldtrxid\":\"" + Global.getDate() + "000000000999000999\"")))
				.getJSONObject("data").getString("trxstatus"));
	}

	@Test
	public void aLandiQrQueryWithoutTheOrderIdAsksTheTerminal() throws Exception {
		DeviceStandins.approve(LandiPosInf.LandiPosInfDll.class.getName(), "true");
		// With no oldtrxid the query still succeeds and carries the terminal's own errmsg. The
		// leading space is part of the expected text.
		assertEquals(" 交易失败:原交易不存在", ok(PayMent.query(pay("wxpay_ccb", "J27S6", ""))).getJSONObject("data").getString("errmsg"));
	}

	@Test
	public void anAllinPayRefundNeedsTheChannelOrder() throws Exception {
		// This way's device is approved through MisPos.setApproved rather than DeviceStandins. Its
		// refund must also carry oldchnltrxid, taken from the payment's chnltrxid, or it is
		// refused.
		MisPos.setApproved(true);
		JSONObject paid = ok(PayMent.scanpay(pay("bank_allinpay", "J27S5", ",\"trxamt\":\"1600\""))).getJSONObject("data");
		String refund = ",\"oldtrxid\":\"" + paid.getString("trxid") + "\",\"trxamt\":\"1600\"";
		assertEquals("渠道订单号不能为空", fail(PayMent.refund(pay("bank_allinpay", "J27S5R", refund))).getString("errmsg"));
		assertEquals("0000", ok(PayMent.refund(pay("bank_allinpay", "J27S5R", refund + ",\"oldchnltrxid\":\"" + paid.getString("chnltrxid") + "\"")))
				.getJSONObject("data").getString("trxstatus"));
	}

	@Test
	public void aWangPosTradeIsRefundedOnce() throws Exception {
		DeviceStandins.approve(WangPos.WangPosIntDll.class.getName(), "true");
		JSONObject paid = ok(WangPosPay.posConsume(2, 1200, "小票")).getJSONObject("data");
		assertEquals(1, paid.getIntValue("payStatus"));
		assertEquals(2, paid.getIntValue("payType"));
		assertEquals(1200, paid.getIntValue("actualAmount"));
		// The trade number is trimmed of surrounding spaces before both refunds send it back.
		String no = paid.getString("cashierTradeNo").trim();
		assertEquals(1200, ok(WangPosPay.posRefund(no, "小票")).getJSONObject("data").getIntValue("refundAmount"));
		// Refunding the same trade a second time gives errorCode 3 instead of a second
		// refundAmount.
		assertEquals(3, ok(WangPosPay.posRefund(no, "小票")).getJSONObject("data").getIntValue("errorCode"));
	}

	@Test
	public void theCardReaderReadsOnlyACardLyingOnIt() throws Exception {
		DeviceStandins.approve(InterRfCardDll.class.getName(), "false");
		// A failed read is not a success reply, so it is parsed directly for its info message.
		// Once approved, mode 1 returns a 16-character hex value and mode 2 a 32-character one.
		assertEquals("读卡出错，请检查卡片是否正常！", JSON.parseObject(RfCardUtils.readRfCard(1)).getString("info"));
		DeviceStandins.approve(InterRfCardDll.class.getName(), "true");
		assertEquals("000000008e193c5a", ok(RfCardUtils.readRfCard(1)).getString("info"));
		assertEquals("10010000000000010000000000000000", ok(RfCardUtils.readRfCard(2)).getString("info"));
	}
}
