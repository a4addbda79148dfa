/*
 * The back office stand-in's part of the sync between the POS and the back office (DataSynForPos):
 * - the service SynToPosTable (DataSynForPos.GetTableDataFile, for a table whose syn_channel is
 *   "file"): the table's rows that match its cover_condition as a data file, one row a line, the
 *   values joined by "^" in the order of the POS's columns (column_list, or the columns of the
 *   table_ddl), zipped and put in the object store the POS downloads from (sys_param oss.*);
 * - the back office's side of the change rows the POS puts in syn_pos_to_arm (H2dbTrigger writes
 *   them locally, DataSynForPos sends them on): a thread started with the services applies each row
 *   to the table it names (INSERT and UPDATE write the row's columns, DELETE removes the row) and
 *   moves it to syn_pos_to_arm_log with its outcome (SUCCESS, or ERROR and the reason).
 * Answered from the ARM database.
 */
package standin.arm;

import com.aliyun.oss.OSSClient;
import com.obs.services.ObsClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;

import standin.ArmHttpServer;

public class SyncServices {

	private static final QueryRunner RUNNER = new QueryRunner(true);

	private static final String DB_URL = System.getProperty("arm.db.url",
			"jdbc:mysql://127.0.0.1:3306/arm?useUnicode=true&characterEncoding=utf8&useSSL=false");
	private static final String DB_USER = System.getProperty("arm.db.user", "arm");
	private static final String DB_PASSWORD = System.getProperty("arm.db.password", "arm");
	/** Rows taken from syn_pos_to_arm at a time, and the pause between two looks (ms). */
	private static final int BATCH = 500;
	private static final long INTERVAL = 1000L;

	private static Thread applier;

	public static synchronized void register(ArmHttpServer server) {
		server.register("SynToPosTable", SyncServices::synToPosTable);
		if (null == applier) {
			applier = new Thread(SyncServices::applyLoop, "arm-syn-pos-to-arm");
			applier.setDaemon(true);
			applier.start();
		}
	}

	// ---------------------------------------------------------------- SynToPosTable

	/** The data file of a table (tableName) for the POS (machineId): {"fileName": the object's key}. */
	private static Object synToPosTable(ArmHttpServer.Request request) throws Exception {
		String tableName = request.param("tableName");
		String machineId = request.param("machineId");
		Map<String, Object> config = RUNNER.query(request.db(), "select column_list, table_ddl, ifnull(cover_condition, '1=1') as "
				+ "cover_condition from syn_table_config where table_name = ? and del_flag = '0'", new MapHandler(), tableName);
		if (null == config || null == machineId) {
			throw new ArmHttpServer.Failure("没有找到[" + tableName + "]表的同步参数");
		}
		String columnList = (String) config.get("column_list");
		List<String> columns = null == columnList || columnList.trim().isEmpty() || columnList.trim().equals("*")
				? ddlColumns((String) config.get("table_ddl")) : Arrays.asList(columnList.split(","));
		List<Object[]> rows = RUNNER.query(request.db(), "select " + String.join(",", columns) + " from " + tableName + " where "
				+ config.get("cover_condition"), new ArrayListHandler());
		StringBuilder data = new StringBuilder();
		for (Object[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				data.append(i > 0 ? "^" : "").append(null == row[i] ? "" : row[i]);
			}
			data.append("\n");
		}
		String name = tableName + "_" + machineId + "_" + System.currentTimeMillis();
		File dir = Files.createTempDirectory("syn-to-pos").toFile();
		File text = new File(dir, name + ".txt");
		Files.write(text.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		ZipFile zip = new ZipFile(new File(dir, name + ".zip"));
		zip.addFile(text);
		zip.close();
		String key = "syndata/" + machineId + "/" + name + ".zip";
		upload(request.db(), key, zip.getFile());
		zip.getFile().delete();
		text.delete();
		dir.delete();
		Map<String, String> reply = new HashMap<>();
		reply.put("fileName", key);
		return reply;
	}

	/** The column names of a CREATE TABLE statement, in order (its constraints left out). */
	private static List<String> ddlColumns(String ddl) {
		String body = ddl.substring(ddl.indexOf('(') + 1, ddl.lastIndexOf(')'));
		List<String> columns = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= body.length(); i++) {
			char c = i < body.length() ? body.charAt(i) : ',';
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0) {
				String name = body.substring(start, i).trim().split("\\s+")[0];
				if (!name.matches("(?i)PRIMARY|UNIQUE|KEY|INDEX|CONSTRAINT|FOREIGN|CHECK")) {
					columns.add(name.toLowerCase());
				}
				start = i + 1;
			}
		}
		return columns;
	}

	/** Puts the file in the object store the POS downloads from, as CommonUtils.downloadFileOss reads it. */
	private static void upload(Connection db, String key, File file) throws SQLException {
		Map<String, String> oss = new HashMap<>();
		for (Map<String, Object> row : RUNNER.query(db, "select item_key, item_value from sys_param where item_key like 'oss.%' "
				+ "and del_flag = '0'", new MapListHandler())) {
			oss.put((String) row.get("item_key"), (String) row.get("item_value"));
		}
		String endpoint = oss.getOrDefault("oss.endpoint", "http://oss-cn-shenzhen.aliyuncs.com");
		String accessKeyId = oss.getOrDefault("oss.accesskeyid", "YOUR_ACCESS_KEY_ID");
		String accessKeySecret = oss.getOrDefault("oss.accesskeysecret", "YOUR_ACCESS_KEY_SECRET");
		String bucket = oss.getOrDefault("oss.bucket", "hckjdk");
		if ("huawei".equals(oss.get("oss.platform.type"))) {
			ObsClient client = new ObsClient(accessKeyId, accessKeySecret, endpoint);
			try {
				client.putObject(bucket, key, file);
			} finally {
				try {
					client.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			OSSClient client = new OSSClient(endpoint, accessKeyId, accessKeySecret);
			try {
				client.putObject(bucket, key, file);
			} finally {
				client.shutdown();
			}
		}
	}

	// ---------------------------------------------------------------- the change rows of the POS

	private static void applyLoop() {
		while (!Thread.currentThread().isInterrupted()) {
			try (Connection db = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD)) {
				while (applyBatch(db) == BATCH) {
					// a full batch: look again at once
				}
			} catch (Exception e) {
				System.err.println("syn_pos_to_arm: " + e);
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Applies the oldest waiting rows, each in its own transaction; returns how many it took. */
	private static int applyBatch(Connection db) throws SQLException {
		List<Map<String, Object>> rows = RUNNER.query(db, "select id, syn_to, operation, context, create_date, table_name, "
				+ "table_cols, data_id, tx_id, status_desc from syn_pos_to_arm order by create_date, id limit " + BATCH,
				new MapListHandler());
		if (rows.isEmpty()) {
			return 0;
		}
		Set<String> tables = new HashSet<>(RUNNER.query(db, "select lower(table_name) from syn_table_config "
				+ "where syn_type = 'POS2ARM' and del_flag = '0'", new ColumnListHandler<String>()));
		db.setAutoCommit(false);
		try {
			for (Map<String, Object> row : rows) {
				String status = "SUCCESS";
				String desc = (String) row.get("status_desc");
				try {
					apply(db, row, tables);
				} catch (SQLException e) {
					db.rollback();
					status = "ERROR";
					desc = e.getMessage();
				}
				RUNNER.update(db, "insert into syn_pos_to_arm_log (id, syn_to, operation, context, create_date, table_name, "
						+ "table_cols, data_id, tx_id, status, status_desc, status_time) values (?,?,?,?,?,?,?,?,?,?,?,now())",
						row.get("id"), row.get("syn_to"), row.get("operation"), row.get("context"), row.get("create_date"),
						row.get("table_name"), row.get("table_cols"), row.get("data_id"), row.get("tx_id"), status, desc);
				RUNNER.update(db, "delete from syn_pos_to_arm where id = ?", row.get("id"));
				db.commit();
			}
		} finally {
			db.setAutoCommit(true);
		}
		return rows.size();
	}

	/**
	 * One change row: INSERT and UPDATE write the row's values (context, split at "^", an empty
	 * value as null) into the columns it names (table_cols), DELETE removes the row of the id; a
	 * NOTICE (the POS's start) changes nothing.
	 */
	private static void apply(Connection db, Map<String, Object> row, Set<String> tables) throws SQLException {
		String operation = String.valueOf(row.get("operation")).toUpperCase();
		String table = String.valueOf(row.get("table_name")).toLowerCase();
		String context = null == row.get("context") ? "" : (String) row.get("context");
		if ("NOTICE".equals(operation)) {
			return;
		}
		if (!tables.contains(table)) {
			throw new SQLException("非syn_table_config中配置的POS2ARM表: " + table);
		}
		if ("DELETE".equals(operation)) {
			RUNNER.update(db, "delete from `" + table + "` where id = ?", context);
			return;
		}
		if (!"INSERT".equals(operation) && !"UPDATE".equals(operation)) {
			throw new SQLException("未知的操作: " + operation);
		}
		String[] columns = String.valueOf(row.get("table_cols")).split(",");
		String[] values = context.split("\\^", -1);
		if (columns.length != values.length) {
			throw new SQLException("字段数" + columns.length + "与数据项数" + values.length + "不一致");
		}
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		StringBuilder updates = new StringBuilder();
		String[] params = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i].trim().toLowerCase();
			if (!column.matches("[a-z0-9_]+")) {
				throw new SQLException("字段名错误: " + column);
			}
			names.append(i > 0 ? "," : "").append('`').append(column).append('`');
			marks.append(i > 0 ? "," : "").append('?');
			updates.append(i > 0 ? "," : "").append('`').append(column).append("`=values(`").append(column).append("`)");
			params[i] = values[i].isEmpty() ? null : values[i];
		}
		PreparedStatement statement = db.prepareStatement("insert into `" + table + "` (" + names + ") values (" + marks
				+ ") on duplicate key update " + updates);
		try {
			for (int i = 0; i < params.length; i++) {
				statement.setString(i + 1, params[i]);
			}
			statement.executeUpdate();
		} finally {
			statement.close();
		}
	}
}
