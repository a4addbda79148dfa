/*
 * Tests data sync in both directions between the local H2 and the back office's MySQL, driving
 * each round with DataSynForPos.synCommandProcess. Upward, the tests write rows locally and check
 * that they left the queue and arrived upstream. Downward, down() puts rows and commands into
 * ARM's outbox for this machine, and the tests check the local tables and the outcomes logged
 * upstream. Tests use time-based ids so they do not collide with earlier runs. One test resets a
 * static trigger flag through reflection so that a second start sets the triggers up again.
 */
package jobs;

import static jobs.PosTestSupport.ok;
import static jobs.PosTestSupport.arm;
import static jobs.PosTestSupport.awaitArm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.pos.datasyn.DataSynForPos;
import com.pos.datasyn.H2dbTrigger;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sync between the POS and the back office. A sale written locally is logged by the H2
 * triggers and sent to ARM's syn_pos_to_arm, which the back office stand-in applies to its tables;
 * the rows and commands the back office puts in syn_arm_to_pos for this POS reach the local tables
 * or are carried out, and end in syn_arm_to_pos_log with their outcome.
 */
public class SyncJobTest {

	/**
	 * Shared by all tests, and it holds no connection of its own.
	 */
	private static final QueryRunner RUNNER = new QueryRunner(true);

	@BeforeClass
	public static void start() throws Exception {
		PosTestSupport.start();
	}

	@Test
	public void aSaleGoesUpAndTheBackOfficesRowsAndCommandsComeDown() throws Exception {
		// A unique sale id for this run; every row of the sale is keyed on it.
		String sale = "SYT" + System.currentTimeMillis();
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			// the sale as its submit writes it: waiting for its online payment, two lines
			RUNNER.update(h2, "insert into goods_sales (id, sales_no, salesdepart_id, sales_type, machine_id, due_pay, real_pay, "
					+ "sales_status, pay_status, create_date, del_flag) values (?, ?, '1001', '1', ?, 750, 750, '1', '0', now(), '0')",
					sale, sale, Global.getMachineId());
			// Two detail lines of the same sale, one for each goods id.
			for (String goods : new String[] { "G001", "G002" }) {
				RUNNER.update(h2, "insert into goods_sales_detail (id, sales_id, sales_no, goods_id, sales_number, sales_status, "
						+ "create_date, del_flag) values (?, ?, ?, ?, 1, '0', now(), '0')", sale + goods, sale, sale, goods);
			}
			// The payment is online by wxpay and still unsettled.
			RUNNER.update(h2, "insert into goods_sales_pay (id, sale_id, sales_id, pay_way, pay_status, pay_money, salesdepart_id, "
					+ "create_date, del_flag) values (?, ?, ?, 'wxpay', 'online', 750, '1001', now(), '0')", sale + "P", sale, sale);
			RUNNER.update(h2, "insert into goods_sales_pay_detail (id, pay_id, sale_id, pay_way, pay_status, pay_money, create_date, "
					+ "del_flag) values (?, ?, ?, 'wxpay', '0', 750, now(), '0')", sale + "PD", sale + "P", sale);
			// The triggers have queued all five rows for upload by the time of this commit.
			h2.commit();
		}
		// The sale, its two lines, the payment and its detail make at least 5 rows in this round.
		assertTrue(DataSynForPos.synCommandProcess(500) >= 5);
		// The sent rows are gone from the local queue.
		assertEquals(0L, local("select count(1) from syn_pos_to_arm where data_id like ?", "%" + sale + "%"));
		// Waits until the back office has applied the sale, still unpaid.
		assertEquals("0", awaitArm("select pay_status from goods_sales where id = ?", "0", sale));
		assertEquals(2L, arm("select count(1) from goods_sales_detail where sales_id = ?", sale));

		// the back office: a new setting, the payment of the sale, a new tip for the restart, a command the POS does not know
		arm("insert into sys_office_config (id, office_id, category, item_key, item_value, data_type, useable, create_date, del_flag) "
				+ "values (?, '*', 'arm-pos.properties', 'pos.sync.job', 'v1', 'string', '1', now(), '0')", sale);
		// The new setting row, serialised as the POS reads it.
		String setting = armContext("sys_office_config", sale);
		down("sys_office_config", "INSERT", setting, "id='" + sale + "'");
		// The data id admin is the operator, who appears in the sale's remarks below.
		down("command", "COMMAND", "REPAIREDSALES::" + sale + "=4200009999", "admin");
		down("command", "COMMAND", "RESTARTPOS::ASAR==请重启POS", null);
		down("command", "COMMAND", "HELLO::x", null);
		// The setting and the three commands make at least 4 rows in this round.
		assertTrue(DataSynForPos.synCommandProcess(500) >= 4);
		// Every row for this machine has left the outbox.
		assertEquals(0L, arm("select count(1) from syn_arm_to_pos where syn_to = ?", Global.getMachineId()));
		// The unknown command is logged as an error with its name.
		assertEquals("ERROR:指令未定义:HELLO", arm("select concat(status, ':', status_desc) from syn_arm_to_pos_log where syn_to = ? "
				+ "and context = 'HELLO::x'", Global.getMachineId()));
		// The new setting takes effect only once the configuration is flushed.
		ok(Global.flushGlobalCfg());
		assertEquals("v1", Global.getPosProperties("pos.sync.job"));
		assertEquals("请重启POS", ok(DataSynForPos.getRestartPosTips("ASAR")).getString("data"));
		// The repair settles the sale and names the operator at the end of its remarks.
		assertTrue(local("select concat(pay_status, remarks) from goods_sales where id = ?", sale).toString().matches("1.*操作员【admin】"));
		// The payment takes the pay number given in the command.
		assertEquals("1:4200009999", local("select concat(pay_status, ':', pay_no) from goods_sales_pay where id = ?", sale + "P"));
		// the repair was written locally: the next round takes it up
		assertTrue(DataSynForPos.synCommandProcess(500) >= 4);
		// The repaired sale is now paid upstream too.
		assertEquals("1", awaitArm("select pay_status from goods_sales where id = ?", "1", sale));
		// Both the payment and its detail are settled upstream.
		assertEquals("4200009999:1", arm("select concat(p.pay_no, ':', d.pay_status) from goods_sales_pay p join goods_sales_pay_detail d "
				+ "on d.pay_id = p.id where p.id = ?", sale + "P"));
	}

	@Test
	public void badRowsAndCommandsAreLoggedAndAFlushRebuildsTheTables() throws Exception {
		// A flush first, so the sync date starts out current.
		ok(Global.FlushData());
		assertFalse(ok(Global.checkSyncDate()).getBooleanValue("data"));
		// A row for a table the sync does not know.
		down("no_such_table", "INSERT", "X1^x", "id='X1'");
		down("command", "COMMAND", "FLUSHTABLE::no_such_table", null);
		// No "::" separator, so this is not a valid command.
		down("command", "COMMAND", "REBOOT POS", null);
		down("command", "COMMAND", "FLUSHDATA::", null);
		// The count is not checked; the outcomes are read from the log below.
		DataSynForPos.synCommandProcess(500);
		List<String> outcomes = new ArrayList<>();
		for (String context : new String[] { "X1^x", "FLUSHTABLE::no_such_table", "REBOOT POS", "FLUSHDATA::" }) {
			// The newest log row for each context, with ids sorted as numbers so that 10 comes
			// after 9.
			outcomes.add((String) arm("select concat(status, ':', ifnull(status_desc, '')) from syn_arm_to_pos_log where syn_to = ? and context = ? "
					+ "order by cast(id as unsigned) desc limit 1", Global.getMachineId(), context));
		}
		// The unknown table is logged as success with a note; the unknown FLUSHTABLE target and
		// the bad command are errors; FLUSHDATA succeeds.
		assertEquals("[SUCCESS:非syn_table_config中配置的有效同步表, ERROR:表参数未定义错误定义:FLUSHTABLE::no_such_table, ERROR:错误指令, "
				+ "SUCCESS:]", outcomes.toString());
		// FLUSHDATA leaves an old mark in the local log: the front end is asked for a flush, which copies the tables again
		assertTrue(ok(Global.checkSyncDate()).getBooleanValue("data"));
		ok(Global.FlushData());
		assertFalse(ok(Global.checkSyncDate()).getBooleanValue("data"));
		ok(Global.checkRefreshSynTableCfg());
		// Repairing the goods table this way is refused.
		assertFalse(JSON.parseObject(Global.repairSynH2DB("{\"tableName\":\"goods\",\"remarks\":\"商品\",\"synTable\":\"goods\"}"))
				.getBooleanValue("success"));
	}

	@Test
	public void aStartAgainOnTheSameFolderStillQueuesTheChanges() throws Exception {
		// a start in a new process sets the triggers up again (once a process: hence the flag put back), and its column type
		// check alters their tables, which re-inits the triggers
		Field once = H2dbTrigger.class.getDeclaredField("triggerInit");
		once.setAccessible(true);
		once.set(null, false);
		JSONObject settings = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/settings.json")), StandardCharsets.UTF_8));
		settings.put("posRegister", PosTestSupport.registration());
		// Starts again on the same application folder.
		ok(Global.initGlobalCfg(settings.toJSONString(), PosTestSupport.appDir()));
		String sale = "SYA" + System.currentTimeMillis();
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			RUNNER.update(h2, "insert into goods_sales (id, sales_no, salesdepart_id, machine_id, create_date, del_flag) values (?, ?, '1001', ?, now(), '0')",
					sale, sale, Global.getMachineId());
			h2.commit();
		}
		// The trigger queued the insert with the table name in upper case and the key as its data
		// id.
		assertEquals("GOODS_SALES:INSERT", local("select concat(table_name, ':', operation) from syn_pos_to_arm where data_id = ?", "id='" + sale + "'"));
	}

	@Test
	public void theBackOfficesStockLeavesOutTheLocalSalesItHasNotCountedYet() throws Exception {
		// the line the back office counted last (an id of this machine) and a later line of 2 it has not seen
		String counted = "D" + Global.getMachineId() + "INV1";
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			// The sale is paid.
			RUNNER.update(h2, "insert into goods_sales (id, sales_no, salesdepart_id, machine_id, pay_status, create_date, del_flag) "
					+ "values ('SINV1', 'SINV1', '1001', ?, '1', now(), '0')", Global.getMachineId());
			// The counted line has 1 and is created now; DINV2 has 2 and is created one second
			// later.
			RUNNER.update(h2, "insert into goods_sales_detail (id, sales_id, goods_id, sales_number, create_date, del_flag) "
					+ "values (?, 'SINV1', 'G902', 1, now(), '0'), ('DINV2', 'SINV1', 'G902', 2, dateadd('SECOND', 1, now()), '0')", counted);
			h2.commit();
		}
		// Stock 50, with the counted line as the last one the back office has seen.
		arm("update goods_inv_ctrl set quantity = 50, check_salesid = ? where id = 'I902'", counted);
		down("goods_inv_ctrl", "UPDATE", armContext("goods_inv_ctrl", "I902"), "id='I902'");
		DataSynForPos.synCommandProcess(500);
		// 50 less DINV2's 2 gives 48; the counted line's 1 is not taken off again.
		assertEquals("48:pcheck", local("select concat(quantity, ':', checked) from goods_inv_ctrl where id = 'I902'"));
	}

	@Test
	public void aRowTheBackOfficeRefusesLeavesTheRowsSentBeforeItOutOfTheQueue() throws Exception {
		// a full batch (3 for 1) whose second row the back office refuses: its key equals the first's there, where case is ignored
		String row = "0SYR" + System.currentTimeMillis();
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			// The first two ids differ only in case.
			for (String id : new String[] { row + "A", row + "a", row + "b" }) {
				RUNNER.update(h2, "insert into syn_pos_to_arm (id, syn_to, table_name, operation, context, create_date) values (?, 'ARM', 'goods_sales', 'NOTICE', '', now())", id);
			}
			h2.commit();
		}
		try {
			// Runs one round, passing 1.
			DataSynForPos.synCommandProcess(1);
			try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
				// Only the refused row stays queued.
				assertEquals("[" + row + "a]", RUNNER.query(h2, "select id from syn_pos_to_arm where id like ? order by id", new ColumnListHandler<String>(), row + "%").toString());
			}
		} finally {
			try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
				// The cleanup runs even if the assertion fails, so no later round finds these
				// rows.
				RUNNER.update(h2, "delete from syn_pos_to_arm where id like ?", row + "%");
				h2.commit();
			}
		}
	}

	/** A row of ARM's outbox for this POS. */
	private static void down(String table, String operation, String context, String dataId) throws Exception {
		// Every row is addressed to this machine and has tx_id 1.
		arm("insert into syn_arm_to_pos (syn_to, table_name, operation, context, data_id, tx_id, create_date) values (?, ?, ?, ?, ?, '1', now())",
				Global.getMachineId(), table, operation, context, dataId);
	}

	/** An ARM row as the POS takes it: its values joined by ^ in the order of the local table's columns. */
	private static String armContext(String table, String id) throws Exception {
		String columns;
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			columns = H2dbTrigger.getTableColumn(h2, table);
		}
		try (Connection db = DataBaseHelper.getMysqlConn()) {
			// The columns are taken in the local table's order and selected from the back office's
			// copy.
			Object[] row = RUNNER.query(db, "select " + columns + " from " + table + " where id = ?", new ArrayHandler(), id);
			StringBuilder context = new StringBuilder();
			for (int i = 0; i < row.length; i++) {
				// A null becomes an empty value, and a trailing ".0" is cut, so 50.0 becomes 50.
				context.append(i > 0 ? "^" : "").append(null == row[i] ? "" : String.valueOf(row[i]).replaceAll("\\.0$", ""));
			}
			return context.toString();
		}
	}

	/**
	 * The first column of the first row, or null when there is no row.
	 */
	private static Object local(String sql, Object... params) throws Exception {
		try (Connection h2 = DataBaseHelper.getLocalH2DBConn()) {
			return RUNNER.query(h2, sql, new ScalarHandler<Object>(), params);
		}
	}
}
