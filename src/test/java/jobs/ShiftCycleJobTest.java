/*
 * Exercises GoodsShiftCycleUtils for the logged-in cashier 2001 of shop 1001. The tests open the
 * day's cycle locally and sync it to the MySQL back office, settle a cycle that exists only there,
 * edit a rejected cycle, and read the back office's cycle reports. Global's context carries
 * cycleId and cycleIdStatus from these calls to the assertions. Each check reads the resulting
 * rows back from one or both databases through query, which closes the connection it is given.
 */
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
import com.pos.datasyn.DataSynForPos;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shift cycle (缴款单) of the cashier, behind the service expiry check: opening one, settling
 * and editing it, and the reports of the back office's cycles of shop 1001 (data/shift.sql).
 */
public class ShiftCycleJobTest {

	/**
	 * With pmdKnownBroken set to true, the runner does not consult parameter metadata when binding
	 * the query parameters.
	 */
	private static final QueryRunner RUNNER = new QueryRunner(true);

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
		// Logging in once for the class makes 2001 the cashier recorded on the cycles created and
		// edited below.
		ok(LoginControl.login(PosTestSupport.CASHIER, PosTestSupport.PASSWORD, PosTestSupport.STORED_PASSWORD, "login", true));
	}

	@Test
	public void opensTheCycleOfTheDayAndTheSyncTakesItToTheBackOffice() throws Exception {
		// as the front end does, the cycle is looked up before the first check opens one
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			// The check opens the cycle and leaves its id in Global's context as cycleId.
			assertEquals("CHECK_SUCCESS", GoodsShiftCycleUtils.checkShiftCycle(h2));
		}
		String id = (String) Global.getContext("cycleId");
		// concat folds the four fields into one string, so a single scalar compares them all.
		// create_date >= current_date limits the match to today's row, and for MySQL current_date
		// is swapped for curdate().
		String row = "select concat(status, '/', cashier_id, '/', machine_id, '/', salesdepart_id) from goods_sales_shiftcycle "
				+ "where id = ? and create_date >= current_date";
		assertEquals("0/2001/" + Global.getMachineId() + "/1001", query(DataBaseHelper.getLocalH2DBConn(), row, id));
		// its change row goes up and the back office stand-in applies it
		DataSynForPos.synCommandProcess(500);
		Object armRow = null;
		for (int i = 0; i < 50 && null == armRow; i++) {
			Thread.sleep(200);
			armRow = query(DataBaseHelper.getMysqlConn(), row.replace("current_date", "curdate()"), id);
		}
		assertEquals("0/2001/" + Global.getMachineId() + "/1001", armRow);
	}

	@Test
	public void settlesACycleWithTwoPayLinesAndCopiesItFromTheBackOfficeWhenMissingLocally() throws Exception {
		// The header only matches once settling has set end_time equal to submit_time.
		String header = "select concat(status, '/', bank_id, '/', remarks) from goods_sales_shiftcycle where id = 'SC1001010003' "
				+ "and end_time = submit_time";
		// The cycle is absent from H2 beforehand, so settling has to bring it over from the back
		// office.
		assertEquals(0L, query(DataBaseHelper.getLocalH2DBConn(), "select count(1) from goods_sales_shiftcycle where id = 'SC1001010003'"));
		// fastjson accepts the single-quoted JSON. The bank line of 15000 is split into child
		// lines of 10000 and 5000.
		String lines = "[{'cycleId':'SC1001010003','payType':'cash','payMoney':20000},{'cycleId':'SC1001010003','payType':'bank','payMoney':15000,"
				+ "'childPayList':[{'payType':'bank','mposCode':'M01','payMoney':10000},{'payType':'bank','mposCode':'M02','payMoney':5000}]}]";
		JSONObject settled = ok(GoodsShiftCycleUtils.submitShiftCycleSettle("{'id':'SC1001010003','bankId':'B02','remarks':'交班'}", lines, "[]"))
				.getJSONObject("data");
		// After settling, cycleIdStatus is 1.
		assertEquals("SC1001010003/1", settled.getString("id") + "/" + Global.getContext("cycleIdStatus"));
		assertEquals("1/B02/交班", query(DataBaseHelper.getMysqlConn(), header));
		assertEquals("1/B02/交班", query(DataBaseHelper.getLocalH2DBConn(), header));
		// Detail lines are ordered by pay_type, so bank comes first with its child lines joined.
		// cash has no children and ends in an empty part after its colon.
		assertEquals("bank:15000:M01=10000,M02=5000;cash:20000:", query(DataBaseHelper.getMysqlConn(), "select group_concat(concat(d.pay_type, ':', "
				+ "d.pay_money, ':', ifnull((select group_concat(concat(p.payobject_code, '=', p.pay_money) order by p.payobject_code) "
				+ "from goods_sales_shiftcycle_pay_detail p where p.shift_detail_id = d.id and p.machine_id = ?), '')) order by d.pay_type "
				+ "separator ';') from goods_sales_shiftcycle_detail d where d.cycle_id = 'SC1001010003'", Global.getMachineId()));
		// the front end looks the cycle of the day up again
		ok(GoodsShiftCycleUtils.initCurrentGoodsShiftCycle());
	}

	@Test
	public void editsARejectedCycleOfItsOwnCashierOnly() throws Exception {
		String rejected = "{'id':'SC1001010002','status':'3','cashierId':'2001','cashier':'张收银','remarks':'补交现金',"
				+ "'imgInfo':'cycle/100101/SC1001010002_1.jpg;'}";
		// the cash line is there already, the bank line is new
		String lines = "[{'cycleId':'SC1001010002','payType':'cash','payMoney':52000},{'cycleId':'SC1001010002','payType':'bank','payMoney':8000}]";
		// Editing sets the status to 1 and records 2001 as update_by.
		ok(GoodsShiftCycleUtils.updateGoodsShiftCycle(rejected, lines, "[]"));
		String header = "select concat(status, '/', update_by, '/', remarks, '/', img_info) from goods_sales_shiftcycle where id = 'SC1001010002'";
		assertEquals("1/2001/补交现金/cycle/100101/SC1001010002_1.jpg;", query(DataBaseHelper.getMysqlConn(), header));
		assertEquals("1/2001/补交现金/cycle/100101/SC1001010002_1.jpg;", query(DataBaseHelper.getLocalH2DBConn(), header));
		assertEquals("bank:8000,cash:52000", query(DataBaseHelper.getMysqlConn(), "select group_concat(concat(pay_type, ':', pay_money) "
				+ "order by pay_type) from goods_sales_shiftcycle_detail where cycle_id = 'SC1001010002'"));

		// now waiting for review on the back office; a cycle not rejected; another cashier's
		assertEquals("待审核状态不可更新缴款金额，请刷新数据", info(GoodsShiftCycleUtils.updateGoodsShiftCycle(rejected, lines, "[]")));
		// A request carrying status '1' instead of '3' is refused.
		assertEquals("仅能修改审核未通过的缴款单", info(GoodsShiftCycleUtils.updateGoodsShiftCycle(rejected.replace("'3'", "'1'"), lines, "[]")));
		// Another cashier's rejected cycle is refused, and the message names that cashier.
		assertEquals("仅当前缴款单收银员：李收银操作！", info(GoodsShiftCycleUtils.updateGoodsShiftCycle(
				"{'id':'SC1001090001','status':'3','cashierId':'2002','cashier':'李收银'}", "[]", "[]")));
	}

	@Test
	public void reportsTheCyclesOfTheBackOffice() throws Exception {
		// yesterday's cycle: two sales (cash 100000 + bank 45000, cash 30000) and a refund of cash 10000
		JSONObject counts = ok(GoodsShiftCycleUtils.collectCycleChargesRefundsNum("SC1001010001")).getJSONObject("data");
		// The payments sum is 100000 + 45000 + 30000 = 175000 over two sales. The refund is
		// counted once as -10000.
		assertEquals("175000/2/-10000/1", counts.getString("paymentsSum") + "/" + counts.getString("paymentsCount") + "/"
				+ counts.getString("refundsSum") + "/" + counts.getString("refundsCount"));
		Map<String, String> perWay = new TreeMap<>();
		for (Object amount : ok(GoodsShiftCycleUtils.queryGoodsShiftCyclePayAmount("SC1001010001", "2001")).getJSONArray("data")) {
			perWay.put(((JSONObject) amount).getString("payWay"), ((JSONObject) amount).getString("payAmount"));
		}
		// Cash nets to 100000 + 30000 - 10000 = 120000, and bank stays 45000. The TreeMap sorts
		// the keys, so toString is stable.
		assertEquals("{bank=45000, cash=120000}", perWay.toString());
		// An empty first argument and a seven-day window must list both back-office cycles.
		String office = ok(GoodsShiftCycleUtils.queryOfficeGoodsShiftCycle("", Global.addDaysDate(new Date(), -7), Global.getCurDate(), true)).getString("data");
		assertTrue(office, office.contains("SC1001010001") && office.contains("SC1001090001"));
		// An empty cycle id is refused.
		assertEquals("缴款单据参数错误", info(GoodsShiftCycleUtils.queryGoodsShiftCycleDetail("")));
	}

	/** The first column of the first row, on the connection given (closed after). */
	private static Object query(Connection conn, String sql, Object... params) throws Exception {
		// query owns the connection it is given and always closes it, so callers pass a fresh one
		// each time.
		try (Connection db = conn) {
			return RUNNER.query(db, sql, new ScalarHandler<Object>(), params);
		}
	}

	private static String info(String reply) {
		JSONObject json = JSON.parseObject(reply);
		// Every call passed to info must fail, and its message is returned for comparison.
		assertEquals(reply, false, json.getBooleanValue("success"));
		return json.getString("info");
	}
}
