/*
 * Checks the guide, shop and deposit bank lookups the till makes, by turning each reply into the
 * list of its rows' ids and comparing that list as text, so the order of rows is checked too. The
 * default cashier is logged in once before both tests, so every query runs with a current user.
 * The first test covers rows that are found; the second covers unknown, empty and unmatched input.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.pos.login.LoginControl;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/** The guides (of the shop and of the goods' counters), the shops and the deposit banks. */
public class GuidesShopsBanksJobTest {

	/**
	 * Goods lines as the front end sends them: each carries goods, brand and kind ids, since a
	 * counter may sell a goods by its brand or by its kind.
	 */
	private static final String G001 = "{\"goodsId\":\"G001\",\"brandId\":\"B01\",\"kindId\":\"K01\"}";
	private static final String G002 = "{\"goodsId\":\"G002\",\"brandId\":\"B02\",\"kindId\":\"K02\"}";

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		// The login must succeed here, or every guide and shop query below runs without a current
		// user.
		ok(LoginControl.login(PosTestSupport.CASHIER, PosTestSupport.PASSWORD, PosTestSupport.STORED_PASSWORD, "login", true));
	}

	@Test
	public void findsGuidesShopsAndBanks() {
		assertEquals("[2001, 2002]", ids(ok(LoginControl.queryGuider(null))));
		assertEquals("[2002]", ids(ok(LoginControl.queryGuider("0002"))));
		assertEquals("[2001, 2002]", ids(ok(LoginControl.queryGuiderExchange("shop"))));
		// G002 is sold at CT01 (by its kind) and at CT02 (by its brand); with G001 only CT01 sells both
		assertEquals("[2001, 2002]", ids(ok(LoginControl.queryGoodsGuider("[" + G002 + "]", null))));
		// Adding G001 narrows the guides from [2001, 2002] to [2001], those of the one counter
		// that sells every line sent.
		assertEquals("[2001]", ids(ok(LoginControl.queryGoodsGuider("[" + G001 + "," + G002 + "]", null))));
		// The name filter keeps only 2002 of the same goods' guides.
		assertEquals("[2002]", ids(ok(LoginControl.queryGoodsGuider("[" + G002 + "]", "李"))));
		assertEquals("[2001, 2002]", ids(ok(LoginControl.queryGoodsGuiderExchange("[" + G002 + "]"))));
		assertEquals("[BK01, BK02]", ids(ok(LoginControl.queryBankInfo())));
		JSONArray shops = ok(LoginControl.getAllUseableShop()).getJSONArray("data");
		// Shop names come back with the shop code in brackets before the name.
		assertEquals("【1001】测试门店", shops.getJSONObject(0).getString("name"));
		assertEquals("[1001, 1002, 1003]", ids(ok(LoginControl.getAllUseableShop())));
		// This list keeps 1001 and 1002 of the three usable shops.
		assertEquals("[1001, 1002]", ids(ok(LoginControl.getZyUseableShop())));
		// cashier03's shop is 1002; the reply also carries 1001 as oldShopId.
		JSONObject shop = ok(LoginControl.getShopByUserInfo("cashier03")).getJSONObject("data");
		assertEquals("1002", shop.getString("id"));
		assertEquals("1001", shop.getString("oldShopId"));
	}

	@Test
	public void answersWhatItCannotFind() {
		assertEquals("[]", ids(ok(LoginControl.queryGuider("zzz"))));
		// An empty goods string gives a failed reply, unlike an unknown guide number, which gives
		// an empty list.
		assertFalse(JSON.parseObject(LoginControl.queryGoodsGuider("", null)).getBooleanValue("success"));
		JSONObject noCounter = ok(LoginControl.queryGoodsGuiderExchange("[{\"goodsId\":\"G009\",\"brandId\":\"B09\",\"kindId\":\"K09\"}]"));
		// Goods that no counter sells give a successful reply with no data at all, not an empty
		// array.
		assertNull(noCounter.get("data"));
		// An unknown user still gets a successful reply; the failure is only in data.code.
		assertEquals("error", ok(LoginControl.getShopByUserInfo("nobody")).getJSONObject("data").getString("code"));
	}

	private static String ids(JSONObject reply) {
		// Takes the id of every row under data in reply order; a reply without a data array would
		// throw a NullPointerException here instead of failing an assertion.
		List<Object> ids = reply.getJSONArray("data").stream().map(o -> ((JSONObject) o).get("id")).collect(Collectors.toList());
		return ids.toString();
	}
}
