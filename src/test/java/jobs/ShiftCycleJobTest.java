package jobs;

import static jobs.PosTestSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.login.LoginControl;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6: the shift cycle (缴款单) of the cashier, behind the service expiry check: opening, settling
 * and editing are refused; the reports of the back office's cycles of shop 1001 (data/shift.sql) work.
 */
public class ShiftCycleJobTest {

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		ok(LoginControl.login(PosTestSupport.CASHIER, PosTestSupport.PASSWORD, PosTestSupport.STORED_PASSWORD, "login", true));
	}

	@Test
	public void reportsCyclesAndRefusesToOpenOrSettleOnceTheServiceHasExpired() throws Exception {
		String expired = (String) Global.getContext("customerMessage");
		// no cycle is open and opening one is refused behind the expiry check
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
		try (Connection conn = DataBaseHelper.getLocalH2DBConn()) {
			assertEquals(expired, info(GoodsShiftCycleUtils.checkShiftCycle(conn)));
		}
		String details = "[{'cycleId':'SC1001010001','payType':'cash','payMoney':18500}]";
		assertEquals(expired, info(GoodsShiftCycleUtils.submitShiftCycleSettle("{'id':'SC1001010001','bankId':'B01'}", details, "[]")));

		// yesterday's cycle: two sales (cash 100000 + bank 45000, cash 30000) and a refund of cash 10000
		JSONObject counts = ok(GoodsShiftCycleUtils.collectCycleChargesRefundsNum("SC1001010001")).getJSONObject("data");
		assertEquals("175000/2/-10000/1", counts.getString("paymentsSum") + "/" + counts.getString("paymentsCount") + "/"
				+ counts.getString("refundsSum") + "/" + counts.getString("refundsCount"));
		Map<String, String> perWay = new TreeMap<>();
		for (Object amount : ok(GoodsShiftCycleUtils.queryGoodsShiftCyclePayAmount("SC1001010001", "2001")).getJSONArray("data")) {
			perWay.put(((JSONObject) amount).getString("payWay"), ((JSONObject) amount).getString("payAmount"));
		}
		assertEquals("{bank=45000, cash=120000}", perWay.toString());
		String office = ok(GoodsShiftCycleUtils.queryOfficeGoodsShiftCycle("", Global.addDaysDate(new Date(), -7), Global.getCurDate(), true)).getString("data");
		assertTrue(office, office.contains("SC1001010001") && office.contains("SC1001090001"));
		assertEquals("缴款单据参数错误", info(GoodsShiftCycleUtils.queryGoodsShiftCycleDetail("")));
	}

	@Test
	public void refusesAnEditOnceTheServiceHasExpired() throws Exception {
		String rejected = "{'id':'SC1001010002','status':'3','cashierId':'2001','cashier':'张收银'}";
		String cash = "[{'cycleId':'SC1001010002','payType':'cash','payMoney':52000}]";
		assertEquals(Global.getContext("customerMessage"), info(GoodsShiftCycleUtils.updateGoodsShiftCycle(rejected, cash, "[]")));
	}

	private static String info(String reply) {
		JSONObject json = JSON.parseObject(reply);
		assertEquals(reply, false, json.getBooleanValue("success"));
		return json.getString("info");
	}
}
