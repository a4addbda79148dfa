/*
 * JUnit 4 tests of the bottom (logistics) code checks, run once the POS test environment is
 * started for the class. Codes entered on a sale are checked against the brand's printed codes and
 * its verify mode, then against earlier and held sales, and on refunds, deposits and exchanges
 * against the original sale; cutting codes from links and looking them up come last. Each check
 * returns a JSON reply string. ok from PosTestSupport wraps calls expected to succeed and hands
 * back the parsed reply, while reply only parses a reply so a failure's info text can be compared.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsLogisticsCodeUtils;
import com.belbelio.pos.goods.GoodsSalesDetailExtendUtils;
import com.belbelio.pos.goods.entity.BmLogisticsCode;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bottom (logistics) codes. Data: stubs/arm/data/platforms.sql (奶粉A GPF01 of brand merchant BM920, STRONG,
 * printed codes BC92000001-3, special code 0000000000; 奶粉B GPF02 of BM921, WEAK; codes are 10 capitals or digits; sale
 * SPF0001 sold BC92000001 and BC92000002, refund SPF0002 gave BC92000001 back; held sale TSPF0001 holds BC92000002 and
 * BC92000003; MC92000009 is known to the supplier system only). Codes given back are checked in shop 1002 only: those
 * checks run with shop 1002's settings, taken from the local copy of the shops' settings for the call.
 */
public class BottomCodeJobTest {

	/**
	 * The order line the sale checks compare entered codes against: 2 units of GPF01.
	 */
	private static final String LINE = "[{\"goodsId\":\"GPF01\",\"goodsName\":\"奶粉A\",\"barCode\":\"6900000092016\",\"salesNumber\":2}]";

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the class, before any test.
		PosTestSupport.start();
	}

	/** A sale whose lines carry the codes entered for goods GPF01 (salesNo given for a refund). */
	private static String sale(String salesNo, String... codes) {
		// Builds the JSON by hand. sale(null, "A", "B") gives
		// {"goodsSalesDetailSecurityList":{"GPF01":[{…"securityCode":"A"},{…"securityCode":"B"}]}},
		// and a salesNo puts "salesNo":"…" in front. Codes are not escaped, so they must contain
		// no quote.
		StringBuilder list = new StringBuilder();
		for (String code : codes) {
			// A comma goes only before the second and later entries.
			list.append(list.length() == 0 ? "" : ",").append("{\"goodsId\":\"GPF01\",\"goodsName\":\"奶粉A\",\"securityCode\":\"").append(code).append("\"}");
		}
		return "{" + (null == salesNo ? "" : "\"salesNo\":\"" + salesNo + "\",") + "\"goodsSalesDetailSecurityList\":{\"GPF01\":[" + list + "]}}";
	}

	/**
	 * Returns number units of GPF01 from sale SPF0001, giving back the listed codes; the third
	 * argument is always null.
	 */
	private static String refund(long number, String... codes) {
		return GoodsSalesDetailExtendUtils.checkRefundSalesBottomCode(sale("SPF0001", codes),
				"[{\"goodsId\":\"GPF01\",\"goodsName\":\"奶粉A\",\"barCode\":\"6900000092016\",\"salesReturnNo\":" + number + "}]", null);
	}

	private static JSONObject reply(String reply) {
		return JSON.parseObject(reply);
	}

	/** Runs the check with the POS settings of shop 1002 in place of the terminal's, then puts the terminal's back. */
	@SuppressWarnings("unchecked")
	private static String inShop1002(Supplier<String> check) throws Exception {
		// The live settings map is changed in place, so a copy of it is kept to restore
		// afterwards.
		Map<String, Object> settings = (Map<String, Object>) Global.getGlobalCfg("arm-pos.properties");
		Map<String, Object> own = new HashMap<>(settings);
		Connection conn = DataBaseHelper.getLocalH2DBConn();
		try {
			List<SysOfficeConfig> rows = DataBaseHelper.queryAll(conn, SysOfficeConfig.class, "select * from sys_office_config "
					+ "where office_id = ? and category = 'arm-pos.properties' and useable = '1' and del_flag = '0'", "1002");
			// Each shop 1002 row replaces the terminal's entry under its item key, and the whole
			// SysOfficeConfig row is stored as the value.
			rows.forEach(row -> settings.put(row.getItemKey(), row));
			return check.get();
		} finally {
			// The finally block restores the settings even when the check throws. Clearing before
			// putAll also drops keys that only shop 1002 added.
			DataBaseHelper.closeWithoutException(conn);
			settings.clear();
			settings.putAll(own);
		}
	}

	@Test
	public void codesOfASaleAreCheckedWithTheBrand() {
		// BC92000002 and BC92000003 were both printed by the brand, so the validity check passes
		// even though BC92000002 has been sold.
		ok(GoodsSalesDetailExtendUtils.checkSalesValidBottomCode(sale(null, "BC92000002", "BC92000003"), LINE, null));
		JSONObject data = ok(GoodsSalesDetailExtendUtils.checkValidBottomCode("GPF01", "BC92000001", "1")).getJSONObject("data");
		assertEquals("BC92000001", data.getString("newSeriesNumber"));
		assertEquals("1", data.getString("useSrmFlag"));
	}

	@Test
	public void aCodeTheBrandDidNotPrintIsRefusedOrWarnedByItsMode() {
		// GPF01 is STRONG, so the unprinted ZZ92000009 fails the whole sale and is named after its
		// goods in the info.
		JSONObject strong = reply(GoodsSalesDetailExtendUtils.checkSalesValidBottomCode(sale(null, "BC92000003", "ZZ92000009"), LINE, null));
		assertFalse(strong.getBooleanValue("success"));
		assertTrue(strong.getString("info"), strong.getString("info").contains("奶粉A【ZZ92000009】"));
		// GPF02 is WEAK, so an unprinted code still succeeds, and the reply reports verifyMode
		// WEAK.
		JSONObject weak = ok(GoodsSalesDetailExtendUtils.checkValidBottomCode("GPF02", "ZZ92100009", "1"));
		assertEquals("WEAK", weak.getJSONObject("data").getString("verifyMode"));
		// The same unprinted code entered on its own for the STRONG GPF01 is refused.
		assertFalse(reply(GoodsSalesDetailExtendUtils.checkValidBottomCode("GPF01", "ZZ92000009", "1")).getBooleanValue("success"));
		// the rule's pattern first, then the special code that needs no check
		assertEquals("识别序列号或防伪码不符合校验规则:bc-bad。",
				reply(GoodsSalesDetailExtendUtils.checkValidBottomCode("GPF01", "bc-bad", "1")).getString("info"));
		// 0000000000 is the special code, and it comes back unchanged as the new series number.
		assertEquals("0000000000", ok(GoodsSalesDetailExtendUtils.checkValidBottomCode("GPF01", "0000000000", "2"))
				.getJSONObject("data").getString("newSeriesNumber"));
	}

	@Test
	public void aCodeSoldAndNotGivenBackCannotBeSoldAgain() throws Exception {
		// SPF0001 sold BC92000002 and it was never given back, so it is reported. BC92000001
		// passes next because refund SPF0002 returned it.
		JSONObject used = reply(GoodsSalesDetailExtendUtils.checkSalesRepeatBottomCode(sale(null, "BC92000002", "BC92000003"), LINE, null));
		assertEquals("下方商品识别序列号或防伪码已被使用:\n奶粉A【BC92000002】\n", used.getString("info"));
		ok(GoodsSalesDetailExtendUtils.checkSalesRepeatBottomCode(sale(null, "BC92000001", "BC92000003"), LINE, null));
		// Held sale TSPF0001 carries the already sold BC92000002, so it cannot be paid.
		JSONObject held = reply(inShop1002(() -> GoodsSalesDetailExtendUtils.checkReSalesRepeatBottomCode("TSPF0001")));
		assertEquals("无法支付，下方商品识别序列号或防伪码已被使用:\n奶粉A【BC92000002】\n", held.getString("info"));
	}

	@Test
	public void goodsGivenBackMustCarryTheCodesOfTheOriginalSale() throws Exception {
		// SPF0001 sold BC92000002 and it is still out, so giving one unit back with it is
		// accepted.
		ok(inShop1002(() -> refund(1, "BC92000002")));
		// BC92000001 was already returned by SPF0002, so a second return with it is refused.
		assertTrue(reply(inShop1002(() -> refund(1, "BC92000001"))).getString("info").startsWith("下方商品识别序列号或防伪码已被退货退回"));
		// BC92000003 was never on SPF0001.
		assertEquals("下方商品识别序列号或防伪码和原单不一致：\n奶粉A【BC92000003】\n", reply(inShop1002(() -> refund(1, "BC92000003"))).getString("info"));
		// Two units are returned but only one code is given, so the codes are incomplete.
		assertEquals("下方商品的序列号或防伪码填写不完整：\n奶粉A", reply(inShop1002(() -> refund(2, "BC92000002"))).getString("info"));
		// A deposit carrying a code that the original sale lacks is refused with the same message
		// as a refund.
		assertEquals("下方商品识别序列号或防伪码和原单不一致：\n奶粉A【BC92000003】\n", reply(inShop1002(() -> GoodsSalesDetailExtendUtils
				.checkDepositSalesBottomCode(sale("SPF0001", "BC92000003"), "[{\"goodsId\":\"GPF01\",\"goodsName\":\"奶粉A\",\"depositNumber\":1}]")))
				.getString("info"));
		// Exchanging back one unit with a code the original sale carried passes.
		ok(inShop1002(() -> GoodsSalesDetailExtendUtils.checkExchangeRefundSalesBottomCode(sale("SPF0001", "BC92000002"),
				"[{\"goodsId\":\"GPF01\",\"goodsName\":\"奶粉A\",\"salesNo\":\"SPF0001\",\"goodsSalesExchangeDetailList\":[{\"exNum\":1}]}]")));
		// without shop 1002's settings the terminal does not ask for the codes
		ok(refund(1, "BC92000003"));
	}

	@Test
	public void logisticsCodesAreCutFromLinksAndLookedUp() {
		// The scanned link yields the code BC92000001 as its data.
		assertEquals("BC92000001", ok(GoodsLogisticsCodeUtils.splitSecurityCode("TN920", "GPF01",
				"https://scan.brand.example/q/BC92000001", null, null, null)).getString("data"));
		// Looking up by the security code S92000002 finds logistics code BC92000002 and reports
		// selectType 2.
		BmLogisticsCode bySecurityCode = GoodsLogisticsCodeUtils.queryMaterialGoodsLogisticsCode("TN920", "0", "S92000002");
		assertEquals("BC92000002", bySecurityCode.getLogisticsCode());
		assertEquals("2", bySecurityCode.getSelectType());
		// not printed by the brand: asked of the supplier system through the back office
		assertEquals("6900000092016", GoodsLogisticsCodeUtils.queryMaterialGoodsLogisticsCode("TN920", "1", "MC92000009").getGoodsBarCode());
		// A code known nowhere gives null rather than an exception.
		assertNull(GoodsLogisticsCodeUtils.queryMaterialGoodsLogisticsCode("TN920", "1", "NOPE000000"));
	}
}
