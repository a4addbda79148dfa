package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.pos.goods.ThirdPlatformGroupUtils;

import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 25: third-party group-buy vouchers. Data: stubs/arm/data/platforms.sql (抖音 code 880000000001: two unused vouchers
 * of a 10 yuan ticket; 880000000002: a voucher of a tin of 奶粉A; exchanges of member MPF01 on terminal 100102: EX920001
 * and EX920006 verifying, verified on the platform, EX920002 verifying, not verified there, EX920003 failed, EX920004
 * failed on another terminal, EX920005 verified with its ticket).
 */
public class GroupBuyJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	private static JSONObject reply(String reply) {
		return JSON.parseObject(reply);
	}

	private static JSONObject exchange(JSONObject result, String id) {
		JSONArray list = result.getJSONObject("data").getJSONArray("exchangeList");
		for (int i = 0; i < list.size(); i++) {
			if (id.equals(list.getJSONObject(i).getString("id"))) {
				return list.getJSONObject(i);
			}
		}
		throw new AssertionError(id + " not in " + result);
	}

	private static JSONObject goodsOfVoucher() {
		return ok(ThirdPlatformGroupUtils.verifyPrepare("880000000002", "01")).getJSONArray("data").getJSONObject(0).getJSONObject("detail");
	}

	@Test
	public void aCodeShowsWhatItsVouchersGive() {
		JSONObject tickets = ok(ThirdPlatformGroupUtils.verifyPrepare("880000000001", "01")).getJSONArray("data").getJSONObject(0);
		assertEquals("TCPF01", tickets.getString("entityDefId"));
		assertEquals(2, tickets.getJSONArray("certificates").size());
		JSONObject goods = goodsOfVoucher();
		// the shop's stock and the brand's bottom code rule of the goods
		assertTrue(goods.getIntValue("quantity") > 0);
		assertEquals("2", goods.getString("securityCodeFlag"));
		assertEquals("STRONG", goods.getString("verifyMode"));
	}

	@Test
	public void anUnknownOrBlankCodeIsRefused() {
		JSONObject unknown = reply(ThirdPlatformGroupUtils.verifyPrepare("889999999999", "01"));
		assertFalse(unknown.getBooleanValue("success"));
		assertEquals("该团购券不可用，请核对券码", unknown.getJSONObject("data").getString("unifiedMessage"));
		assertEquals("抖音团购券码不能为空！", reply(ThirdPlatformGroupUtils.verifyPrepare(null, "01")).getString("info"));
	}

	@Test
	public void aRetryCompletesWhatThePlatformVerified() {
		JSONObject result = ok(ThirdPlatformGroupUtils.batchRetryVerify("EX920001,EX920002", 1));
		assertEquals("2", exchange(result, "EX920001").getString("status"));
		// not verified on the platform: the exchange fails
		assertEquals("5", exchange(result, "EX920002").getString("status"));
		JSONArray tickets = ok(ThirdPlatformGroupUtils.douVerifyDetail("EX920001")).getJSONObject("data").getJSONArray("goodsTicketList");
		assertEquals(1, tickets.size());
		assertEquals("MPF01", tickets.getJSONObject(0).getString("memberId"));
		assertEquals("800", tickets.getJSONObject(0).getString("exField10"));
		assertEquals("团购券核销重试失败", reply(ThirdPlatformGroupUtils.batchRetryVerify("NOPE", 2)).getString("info"));
	}

	@Test
	public void aGoodsVoucherMakesASaleAtThePaidPrice() {
		int stock = goodsOfVoucher().getIntValue("quantity");
		String sale = exchange(ok(ThirdPlatformGroupUtils.batchRetryVerify("EX920006", 1)), "EX920006").getString("billId");
		assertEquals(stock - 1, goodsOfVoucher().getIntValue("quantity"));
		JSONObject line = ok(ThirdPlatformGroupUtils.douVerifyDetail("EX920006")).getJSONObject("data")
				.getJSONArray("goodsSalesDetailList").getJSONObject(0);
		assertEquals(sale, line.getString("salesId"));
		assertEquals("GPF01", line.getString("goodsId"));
		assertEquals(19900, line.getLongValue("dealPrice"));
		assertEquals(5900, line.getLongValue("disValue"));
	}

	@Test
	public void theRecordsOfTheDayAreListed() {
		String today = LocalDate.now().toString();
		JSONObject data = ok(ThirdPlatformGroupUtils.queryVerifyByCond("{\"platformType\":\"01\",\"verifyDateStart\":\"" + today
				+ "\",\"verifyDateEnd\":\"" + today + "\",\"showCurrentMachine\":false,\"verifyStatus\":\"2\"}")).getJSONObject("data");
		JSONArray list = data.getJSONArray("grpExtExchangeList");
		JSONObject verified = null;
		for (int i = 0; i < list.size(); i++) {
			assertEquals("2", list.getJSONObject(i).getString("status"));
			if ("EX920005".equals(list.getJSONObject(i).getString("id"))) {
				verified = list.getJSONObject(i);
			}
		}
		assertEquals("[MPF01]团购会员", verified.getString("memberNoJoin"));
		assertEquals("0", verified.getString("refundMark"));
		assertEquals("验券开始时间必须", reply(ThirdPlatformGroupUtils.queryVerifyByCond("{\"platformType\":\"01\"}")).getString("info"));
	}

	@Test
	public void onlyAFailedExchangeOfThisTerminalIsDeleted() {
		assertEquals("100102", PosTestSupport.registration().getString("pos.code"));
		ok(ThirdPlatformGroupUtils.douDelVerify("EX920003"));
		assertEquals("核销单不存在！", reply(ThirdPlatformGroupUtils.douVerifyDetail("EX920003")).getString("info"));
		assertEquals("只能删除本机受理的核销单", reply(ThirdPlatformGroupUtils.douDelVerify("EX920004")).getString("info"));
	}

	@Test
	public void verifyingAndCancellingStopAtTheServiceExpiry() {
		String expired = Global.checkMachineDate();
		String certificates = "\"certificates\":[{\"encryptedCode\":\"ENC-DY-0001\",\"preCertificateId\":\"PC-DY-0001\",\"payAmount\":8,"
				+ "\"realPayAmount\":8}]";
		String item = "{\"extProdDefId\":\"GP920T\",\"verifyCount\":1," + certificates + "}";
		String request = "{\"officeId\":\"1001\",\"memberId\":\"MPF01\",\"platformType\":\"01\",\"verifyItems\":[" + item;
		assertEquals("当前不支持购物车订单！", reply(ThirdPlatformGroupUtils.douVerify(request + "," + item + "]}")).getString("info"));
		assertEquals(expired, reply(ThirdPlatformGroupUtils.douVerify(request + "]}")).getString("info"));
		assertEquals(expired, reply(ThirdPlatformGroupUtils.douCancelVerify("EX920005", "2001")).getString("info"));
		assertTrue(ok(ThirdPlatformGroupUtils.douVerifyDetail("EX920005")).getJSONObject("data").getJSONArray("goodsTicketList")
				.getJSONObject(0).getString("status").equals("01"));
	}
}
