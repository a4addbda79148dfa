/*
 * All state is static and shared by every caller: the pool, the directory override and the stop
 * flag, with the DB path rebuilt from appDir or Global on each use. Queries resolve a key or raw
 * SQL through resolveSql, run on one shared QueryRunner that maps rows with ROW_PROCESSOR, and are
 * timed by traceQuery. copyTable is the one copy engine, used for both the back-office sync and
 * the restore of held sales. A rebuild takes the order closeH2DB, backUpDb,
 * getLocalH2DBConnCreateNew, then RestorTempSales, which reads the backup that backUpDb left.
 */
package com.belbelio.common.jdbc;

import com.belbelio.common.config.Global;
import com.belbelio.common.model.Page;
import com.pos.datasyn.DataSynForPos;
import com.pos.datasyn.H2dbTrigger;
import com.pos.datasyn.SynTableConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.store.fs.FileUtils;

/**
 * Opens the local H2 database and the back office's MySQL database, and runs the SQL of the
 * catalogue by key. The catalogue is read once from the resources sql/<area>.properties.
 * Connections are handed out with auto-commit off, so callers commit or roll back themselves.
 */
public class DataBaseHelper {
	private static Logger LOG = LogManager.getLogger(DataBaseHelper.class);

	/**
	 * While true, getLocalH2DBConn refuses to open the pool and the sync loop of DataSynForPos
	 * ends. Set around the compaction in Global.stopCheck.
	 */
	public static volatile boolean poolStop = false;

	/**
	 * Each name loads sql/<name>.properties in this order; when two files share a key, the later
	 * file's SQL wins because Properties.load overwrites it.
	 */
	private static final String[] SQL_AREAS = { "start", "login", "shift", "sync", "promotions", "services", "tickets", "deposits", "o2o",
			"refunds", "members", "platforms", "payments", "printing" };
	/**
	 * Static fields start in text order, so LOG already exists when loadSqlCatalogue logs a failed
	 * file; moving this line above LOG would make those calls hit null.
	 */
	private static final Properties SQL_CATALOGUE = loadSqlCatalogue();

	private static final String H2_USER = "pos";
	private static final String H2_PASSWORD = "CHANGE_ME_PASSWORD";
	/**
	 * MODE=MySQL lets the same catalogue SQL run locally; DB_CLOSE_DELAY=0 closes the DB once its
	 * last connection closes, and WRITE_DELAY=0 writes changes without delay.
	 */
	private static final String H2_OPTIONS = ";MODE=MySQL;DB_CLOSE_DELAY=0;WRITE_DELAY=0";
	/**
	 * Added only where the DB must already exist, so a missing file makes the connection fail
	 * instead of silently creating an empty database.
	 */
	private static final String H2_IFEXISTS = ";IFEXISTS=TRUE";
	// The backup sits beside the DB: db/arm_pos.h2db gives db/arm_pos.h2db_bak.mv.db.
	private static final String BACKUP_SUFFIX = "_bak";
	/**
	 * getDbFile tries these in order, so when both files exist the .mv.db file is the one
	 * reported.
	 */
	private static final String[] H2_FILE_SUFFIXES = { ".mv.db", ".h2.db" };
	// MySQL socket timeout in ms; DataSynForPos sets the session wait_timeout to a hundredth of it.
	private static final long SOCKET_TIMEOUT = 180000L;
	/**
	 * Rows per executeBatch in fileTodb and copyTable, and the fetch size used when the driver
	 * will not stream.
	 */
	private static final int BATCH_SIZE = 1000;
	// Held sales, restored from the backup DB after the local DB has been rebuilt.
	private static final String[] TMP_SALES_TABLES = { "TMP_GOODS_SALES", "TMP_GOODS_SALES_DETAIL",
			"TMP_GOODS_SALES_DETAIL_EXTEND", "TMP_GOODS_SALES_PROMOTION" };

	// Columns map to properties with the underscores dropped and case ignored (sales_no to salesNo).
	private static final RowProcessor ROW_PROCESSOR = new BasicRowProcessor(new GenerousBeanProcessor() {
		@Override
		protected Object processColumn(ResultSet rs, int index, Class<?> propType) throws SQLException {
			// A BigDecimal property is read with getBigDecimal rather than taking whatever object
			// the driver returns, which might not match the setter's type.
			if (BigDecimal.class.equals(propType)) {
				return rs.getBigDecimal(index);
			}
			return super.processColumn(rs, index, propType);
		}
	});
	// Parameter metadata is not asked for; a null parameter is bound as VARCHAR.
	private static final QueryRunner RUNNER = new QueryRunner(true);

	/**
	 * Guarded by the class lock: both the block in getLocalH2DBConn and the synchronized closeH2DB
	 * lock DataBaseHelper.class.
	 */
	private static JdbcConnectionPool h2Pool = null;
	/**
	 * Stays null until init, and getLocalDbPath then falls back to Global.getAppDir().
	 */
	private static String appDir = null;

	/**
	 * Sets the directory the local DB lives in (instead of Global.getAppDir()) and closes the
	 * pool, so the next connection opens the DB there.
	 */
	public static void init(String dir) {
		// The pool is closed first because a pool opened on the old path would otherwise keep
		// serving connections to the old DB.
		closeH2DB();
		// A separator is added so the DB name can be appended: "C:\pos" becomes "C:\pos/". A null
		// dir leaves appDir null, which brings back the Global default.
		if (null != dir && !dir.endsWith("/") && !dir.endsWith("\\")) {
			dir = dir + "/";
		}
		appDir = dir;
	}

	/**
	 * Returns the SQL stored under key, or null when the catalogue has no such key.
	 */
	public static String getSql(String key) {
		return SQL_CATALOGUE.getProperty(key);
	}

	/**
	 * The version of the front end's library, put in the context as "posLibVersion".
	 */
	public static String getPosLibVersion() {
		// Null when absent; a value that is not a String makes this cast throw.
		return (String) Global.getContext("posLibVersion");
	}

	public static long getSocketTimeout() {
		return SOCKET_TIMEOUT;
	}

	// ---------------------------------------------------------------- local H2 database

	/**
	 * A pooled connection to the local DB, which must already exist. Closing it gives it back to
	 * the pool and rolls back what was not committed.
	 */
	public static Connection getLocalH2DBConn() throws SQLException {
		JdbcConnectionPool pool;
		// Checking and creating inside one lock means two threads cannot both see null and build
		// two pools.
		synchronized (DataBaseHelper.class) {
			if (poolStop) {
				throw new SQLException("本地数据库连接池已停止");
			}
			if (null == h2Pool) {
				h2Pool = JdbcConnectionPool.create(h2Url(getLocalDbPath()) + H2_IFEXISTS, H2_USER, H2_PASSWORD);
			}
			pool = h2Pool;
		}
		Connection conn = pool.getConnection();
		// Every connection handed out has auto-commit off, so nothing written on it persists until
		// the caller commits.
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * A connection outside the pool to the existing DB at dbPath (no file suffix), for statements
	 * such as SHUTDOWN DEFRAG.
	 */
	public static Connection getLocalH2DBConnDirect(String dbPath) throws SQLException {
		Connection conn = DriverManager.getConnection(h2Url(dbPath) + H2_IFEXISTS, H2_USER, H2_PASSWORD);
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * A connection outside the pool to the local DB, creating an empty DB when none exists.
	 */
	public static Connection getLocalH2DBConnCreateNew() throws SQLException {
		// Without IFEXISTS, H2 creates the DB file when none is there.
		Connection conn = DriverManager.getConnection(h2Url(getLocalDbPath()), H2_USER, H2_PASSWORD);
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * A connection to the backup made by backUpDb, or null when there is no backup.
	 */
	public static Connection getBackupConn() throws SQLException {
		String backupPath = getLocalDbPath() + BACKUP_SUFFIX;
		// The file is checked first because the direct connection, which uses IFEXISTS, would
		// throw rather than return null.
		if (null == getDbFile(backupPath)) {
			return null;
		}
		return getLocalH2DBConnDirect(backupPath);
	}

	public static boolean dbIsExisting() {
		return null != getDbFile(getLocalDbPath());
	}

	/**
	 * Size of the local DB file in KB, 0 when there is none.
	 */
	public static long getDBSize() {
		String dbFile = getDbFile(getLocalDbPath());
		if (null == dbFile) {
			return 0L;
		}
		// Bytes divided by 1024 with integer division truncate: 1500 bytes gives 1, and 1023 gives
		// 0.
		return FileUtils.size(dbFile) / 1024;
	}

	/**
	 * Closes the pool. Connections still out stay open until their holders close them; the next
	 * getLocalH2DBConn opens a new pool.
	 */
	public static synchronized void closeH2DB() {
		if (null != h2Pool) {
			h2Pool.dispose();
			// Cleared so the next getLocalH2DBConn builds a new pool, which also picks up a path
			// changed by init.
			h2Pool = null;
		}
	}

	/**
	 * Moves the local DB files to the backup name, replacing an older backup, so that a new DB
	 * can be created in their place. Close the pool first.
	 */
	public static void backUpDb() {
		String dbPath = getLocalDbPath();
		String backupPath = dbPath + BACKUP_SUFFIX;
		// Both suffixes are cleared first, so a backup left in the other format cannot be found
		// beside the new one.
		for (String suffix : H2_FILE_SUFFIXES) {
			FileUtils.delete(backupPath + suffix);
		}
		for (String suffix : H2_FILE_SUFFIXES) {
			if (FileUtils.exists(dbPath + suffix)) {
				FileUtils.move(dbPath + suffix, backupPath + suffix);
				LOG.error("备份本地数据库：" + dbPath + suffix + " => " + backupPath + suffix);
			}
		}
		// The trace file is deleted rather than kept with the backup.
		FileUtils.delete(dbPath + ".trace.db");
	}

	/**
	 * Copies the held sales of the backup DB into the TMP tables of conn, so orders held before
	 * the rebuild can still be recalled. Does nothing when there is no backup.
	 */
	public static void RestorTempSales(Connection conn) throws SQLException {
		Connection backupConn = getBackupConn();
		if (null == backupConn) {
			return;
		}
		try {
			for (String tableName : TMP_SALES_TABLES) {
				// Each table has its own try, so one failing table is logged and the rest are
				// still copied. With cover false, rows are appended to what conn already holds,
				// and nothing is committed here.
				try {
					copyTable(backupConn, conn, "1=1", tableName, false);
				} catch (SQLException e) {
					LOG.error("恢复临时订单失败 " + tableName + "：" + e.getMessage());
				}
			}
		} finally {
			closeWithoutException(backupConn);
		}
	}

	/**
	 * Runs DDL (one or more statements separated by semicolons) on the local DB.
	 */
	public static void DBDDLToPOS(Connection conn, String ddl) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			stat.execute(ddl);
		} finally {
			// Closed in finally, so the statement is released even when execute throws; the caller
			// still owns the commit.
			DbUtils.close(stat);
		}
	}

	/**
	 * Runs a DML statement on the local DB.
	 */
	public static void DBDMLToPOS(Connection conn, String dml) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			stat.executeUpdate(dml);
		} finally {
			DbUtils.close(stat);
		}
	}

	/**
	 * Fills tableName of the local DB from the back office. A table whose sync channel is "file"
	 * is loaded from the data file the back office prepares (DataSynForPos.GetTableDataFile);
	 * otherwise, or when no file comes, the rows matching condition are copied from MySQL.
	 * With cover, the local rows are deleted first (matching condition, or all rows for a file).
	 */
	public static void CoverToPOS(Connection h2Conn, Connection mysqlConn, String condition, String tableName,
			boolean cover) throws SQLException {
		// The context value is cast without a check; when it is absent, synTableConfig stays null
		// and the table goes to the database copy.
		Map<String, SynTableConfig> synTableCfg = (Map<String, SynTableConfig>) Global.getContext("synTableCfg");
		// Looked up in lower case, so the keys of the map must be lower case for a table to match.
		SynTableConfig synTableConfig = null == synTableCfg ? null : synTableCfg.get(tableName.toLowerCase());
		if (null != synTableConfig && "file".equalsIgnoreCase(synTableConfig.getSynChannel())) {
			Map<String, String> dataFile = DataSynForPos.GetTableDataFile(tableName);
			// Both the map and its outFile entry must be present; otherwise the code logs and
			// falls through to the database copy below.
			if (null != dataFile && null != dataFile.get("outFile")) {
				try {
					fileTodb(h2Conn, dataFile.get("outFile"), synTableConfig, cover);
				} catch (IOException e) {
					// The IOException is wrapped, so callers deal with SQLException only.
					throw new SQLException("读取数据文件失败：" + dataFile.get("outFile"), e);
				} finally {
					// The prepared file's folder is removed whether the load succeeded or failed.
					FileUtils.deleteRecursive(dataFile.get("filePath"), true);
				}
				return;
			}
			LOG.error(tableName + " 获取数据文件失败，改为从数据库同步");
		}
		CoverToPOSDB(h2Conn, mysqlConn, condition, tableName, cover);
	}

	/**
	 * Copies the rows of tableName matching condition from MySQL into the local DB, for the
	 * columns both tables have. With cover, the local rows matching condition are deleted first.
	 */
	public static void CoverToPOSDB(Connection h2Conn, Connection mysqlConn, String condition, String tableName,
			boolean cover) throws SQLException {
		// copyTable takes the source first, so the MySQL connection goes first here although it is
		// second in this method's parameters.
		copyTable(mysqlConn, h2Conn, condition, tableName, cover);
	}

	/**
	 * Loads a sync data file into the table of synTableConfig. Each line is one row, its values
	 * joined by "^" in the order of the configured column list (or of the table's columns when
	 * the list is empty or "*"); an empty value is stored as null. With cover, the table is
	 * emptied first.
	 */
	public static void fileTodb(Connection conn, String fileName, SynTableConfig synTableConfig, boolean cover)
			throws SQLException, IOException {
		String tableName = synTableConfig.getTableName();
		String columnList = synTableConfig.getColumnList();
		if (null == columnList || columnList.trim().isEmpty() || columnList.trim().equals("*")) {
			// The result is split on commas below, so it must be a comma-separated column list.
			columnList = H2dbTrigger.getTableColumn(conn, tableName);
		}
		// The column count decides how many placeholders there are: "id,name,price" gives 3 and
		// "values (?,?,?)".
		int columnCount = columnList.split(",").length;
		StringBuilder insertSql = new StringBuilder("insert into ").append(tableName).append(" (").append(columnList)
				.append(") values (");
		for (int i = 0; i < columnCount; i++) {
			insertSql.append(i == 0 ? "?" : ",?");
		}
		insertSql.append(")");
		if (cover) {
			// The delete runs before the file is read; if reading fails afterwards, a rollback by
			// the caller brings the old rows back, since nothing here commits.
			DBDMLToPOS(conn, "delete from " + tableName);
		}
		int rowCount = 0;
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
		PreparedStatement pst = null;
		try {
			pst = conn.prepareStatement(insertSql.toString());
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are skipped and do not count toward rowCount.
				if (line.isEmpty()) {
					continue;
				}
				// The -1 keeps trailing empty values. With 4 columns, "7^^x" gives 7, null, x,
				// null: missing positions are padded as empty, and extra values past columnCount
				// are ignored.
				String[] values = line.split("\\^", -1);
				for (int i = 0; i < columnCount; i++) {
					String value = i < values.length ? values[i] : "";
					// Every value is bound as a string, so the database converts it to the
					// column's type on insert.
					pst.setString(i + 1, value.isEmpty() ? null : value);
				}
				pst.addBatch();
				// With 2500 rows the batch is sent at 1000 and 2000, and the last 500 go in the
				// executeBatch after the loop.
				if (++rowCount % BATCH_SIZE == 0) {
					pst.executeBatch();
				}
			}
			pst.executeBatch();
		} finally {
			// The reader is closed in the same finally, so it is released even when
			// prepareStatement fails.
			DbUtils.closeQuietly(pst);
			reader.close();
		}
		LOG.error("文件导入 " + tableName + " " + rowCount + " 条：" + fileName);
	}

	// ---------------------------------------------------------------- back office's MySQL

	public static Connection getMysqlConn() throws SQLException {
		Properties props = new Properties();
		// A null user or password becomes an empty string because Properties rejects null values.
		props.setProperty("user", null == Global.getMysqlUser() ? "" : Global.getMysqlUser());
		props.setProperty("password", null == Global.getMysqlPwd() ? "" : Global.getMysqlPwd());
		props.setProperty("socketTimeout", String.valueOf(SOCKET_TIMEOUT));
		Connection conn = DriverManager.getConnection(Global.getMysqlUrl(), props);
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * The connection used to look up a site's registration, from the same mysql.url settings.
	 */
	public static Connection getCenterMysqlConn() throws SQLException {
		return getMysqlConn();
	}

	/**
	 * Commits conn and gives it back, for the caller to keep and close.
	 */
	public static Connection mysqlConfirmCommit(Connection conn) throws SQLException {
		// The same connection is returned open; closing it stays with the caller.
		conn.commit();
		return conn;
	}

	// ---------------------------------------------------------------- queries and DML by key

	/**
	 * The first row of the key's SQL as a bean, or null when there is none.
	 */
	public static <T> T queryOne(Connection conn, Class<T> type, String sqlKey, Object... params) throws SQLException {
		String sql = resolveSql(sqlKey);
		long start = System.currentTimeMillis();
		// BeanHandler maps only the first row; any further rows are dropped.
		T bean = RUNNER.query(conn, sql, new BeanHandler<T>(type, ROW_PROCESSOR), params);
		// Timing is logged only after a query succeeds; a query that throws is never traced.
		traceQuery(sqlKey, params, start);
		return bean;
	}

	public static <T> List<T> queryAll(Connection conn, Class<T> type, String sqlKey, Object... params)
			throws SQLException {
		String sql = resolveSql(sqlKey);
		long start = System.currentTimeMillis();
		List<T> list = RUNNER.query(conn, sql, new BeanListHandler<T>(type, ROW_PROCESSOR), params);
		traceQuery(sqlKey, params, start);
		return list;
	}

	/**
	 * Like queryAll, for SQL text the caller has built.
	 */
	public static <T> List<T> queryAllbySql(Connection conn, Class<T> type, String sql, Object... params)
			throws SQLException {
		long start = System.currentTimeMillis();
		List<T> list = RUNNER.query(conn, sql, new BeanListHandler<T>(type, ROW_PROCESSOR), params);
		traceQuery(sql, params, start);
		return list;
	}

	/**
	 * The first column of the first row, as the driver returns it (count gives Long, sum gives
	 * BigDecimal), or null when there is no row.
	 */
	public static <T> T queryOneColumn(Connection conn, String sqlKey, Object... params) throws SQLException {
		String sql = resolveSql(sqlKey);
		long start = System.currentTimeMillis();
		// The unchecked T must match the driver's type, or the caller's assignment throws a
		// ClassCastException.
		T value = RUNNER.query(conn, sql, new ScalarHandler<T>(), params);
		traceQuery(sqlKey, params, start);
		return value;
	}

	/**
	 * One page of the key's SQL. pageNo counts from 0; a pageSize of 0 or less returns every row.
	 */
	public static <T> List<T> findPage(Connection conn, Class<T> type, String sqlKey, int pageNo, int pageSize,
			Object... params) throws SQLException {
		String sql = resolveSql(sqlKey);
		if (pageSize > 0) {
			// Page 2 of size 20 gives LIMIT 20 OFFSET 40; a negative pageNo counts as 0, and the
			// long product keeps large offsets from overflowing. Trailing semicolons are trimmed
			// so they do not end the statement before LIMIT.
			sql = trimSql(sql) + " LIMIT " + pageSize + " OFFSET " + ((long) Math.max(pageNo, 0) * pageSize);
		}
		// The SQL is now text, not a key, so it goes through queryAllbySql, which logs the full
		// SQL when tracing.
		return queryAllbySql(conn, type, sql, params);
	}

	/**
	 * Like findPage, with the total row count of the SQL.
	 */
	public static <T> Page<T> findEntityPage(Connection conn, Class<T> type, String sqlKey, int pageNo, int pageSize,
			Object... params) throws SQLException {
		String sql = resolveSql(sqlKey);
		// Counting wraps the SQL as a derived table named t_count, and the trim keeps a semicolon
		// out of the parentheses. The result is read as a Number because drivers return Long,
		// Integer or BigDecimal. This count is not traced.
		Number count = RUNNER.query(conn, "select count(1) from (" + trimSql(sql) + ") t_count",
				new ScalarHandler<Number>(), params);
		Page<T> page = new Page<T>();
		// The raw pageNo is stored even when it is negative, although the offset treats a negative
		// value as 0.
		page.setPageNo(pageNo);
		page.setPageSize(pageSize);
		page.setCount(null == count ? 0L : count.longValue());
		// The resolved SQL text, not the key, is passed on; findPage accepts it because resolveSql
		// treats text containing whitespace as SQL.
		page.setList(findPage(conn, type, sql, pageNo, pageSize, params));
		return page;
	}

	public static int save(Connection conn, String sqlKey, Object... params) throws SQLException {
		// save, update and delete all run the same RUNNER.update and return the number of affected
		// rows; the names only tell callers what is meant.
		return RUNNER.update(conn, resolveSql(sqlKey), params);
	}

	/**
	 * With isKey false, sql is taken as SQL text instead of a catalogue key.
	 */
	public static int save(Connection conn, String sql, boolean isKey, Object... params) throws SQLException {
		// With isKey true, keySql never accepts raw SQL and throws on it, unlike the overload
		// without the flag, which falls back to raw SQL.
		return RUNNER.update(conn, isKey ? keySql(sql) : sql, params);
	}

	public static int update(Connection conn, String sqlKey, Object... params) throws SQLException {
		return RUNNER.update(conn, resolveSql(sqlKey), params);
	}

	public static int update(Connection conn, String sql, boolean isKey, Object... params) throws SQLException {
		return RUNNER.update(conn, isKey ? keySql(sql) : sql, params);
	}

	public static int delete(Connection conn, String sqlKey, Object... params) throws SQLException {
		return RUNNER.update(conn, resolveSql(sqlKey), params);
	}

	public static int delete(Connection conn, String sql, boolean isKey, Object... params) throws SQLException {
		return RUNNER.update(conn, isKey ? keySql(sql) : sql, params);
	}

	/**
	 * Runs the key's SQL once per row of params, as one batch.
	 */
	public static int[] batchSave(Connection conn, String sqlKey, Object[][] params) throws SQLException {
		// Each inner array is the parameters for one row, and the result holds one update count
		// per row.
		return RUNNER.batch(conn, resolveSql(sqlKey), params);
	}

	// ---------------------------------------------------------------- closing

	public static void closeWithoutException(Connection conn) {
		try {
			// DbUtils.close does nothing when conn is null, so this can be called on a connection
			// that was never opened.
			DbUtils.close(conn);
		} catch (SQLException e) {
			LOG.error("关闭数据库连接失败：", e);
		}
	}

	public static void rollbackWithoutException(Connection conn) {
		try {
			// DbUtils.rollback also ignores null; a failed rollback is logged, not thrown.
			DbUtils.rollback(conn);
		} catch (SQLException e) {
			LOG.error("数据库回滚失败：", e);
		}
	}

	// ---------------------------------------------------------------- internals

	private static Properties loadSqlCatalogue() {
		Properties catalogue = new Properties();
		for (String area : SQL_AREAS) {
			InputStream in = DataBaseHelper.class.getClassLoader().getResourceAsStream("sql/" + area + ".properties");
			if (null == in) {
				// A missing resource file is skipped without any log.
				continue;
			}
			// Reading through a UTF-8 reader keeps Chinese text in the SQL intact; Properties.load
			// on a raw stream would read it as ISO-8859-1. If a file fails halfway, the keys
			// loaded before the error stay in the catalogue.
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				catalogue.load(reader);
			} catch (IOException e) {
				LOG.error("读取SQL文件失败 sql/" + area + ".properties", e);
			}
		}
		return catalogue;
	}

	/**
	 * The catalogue's SQL for a key. A string that is not a key but holds whitespace is SQL the
	 * caller built (often from getSql) and is used as it is.
	 */
	private static String resolveSql(String sqlKey) throws SQLException {
		String sql = getSql(sqlKey);
		if (null != sql) {
			return sql;
		}
		// "select * from t" holds spaces and is used as SQL, while "login.findUser", with none, is
		// a missing key and throws. The trim stops a key with stray spaces from passing as SQL,
		// and (?s) lets SQL whose only whitespace is newlines match.
		if (null != sqlKey && sqlKey.trim().matches("(?s).*\\s.*")) {
			return sqlKey;
		}
		throw new SQLException("SQL不存在：" + sqlKey);
	}

	private static String keySql(String sqlKey) throws SQLException {
		String sql = getSql(sqlKey);
		if (null == sql) {
			throw new SQLException("SQL不存在：" + sqlKey);
		}
		return sql;
	}

	private static String trimSql(String sql) {
		sql = sql.trim();
		// The loop handles repeated endings: "select 1; ;" becomes "select 1".
		while (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1).trim();
		}
		return sql;
	}

	/**
	 * Logs a query that took at least Global.SQLQUERYTIME ms while the querysql_trace_log switch
	 * is on.
	 */
	private static void traceQuery(String sql, Object[] params, long start) {
		long time = System.currentTimeMillis() - start;
		// Both values are static fields on Global; with the switch off, nothing is logged however
		// long the query takes.
		if (Global.SQLlOGSWITCH && time >= Global.SQLQUERYTIME) {
			LOG.error("SQL耗时(ms)=" + time + " sql=" + sql + " params=" + Arrays.toString(params));
		}
	}

	private static String getLocalDbPath() {
		return (null != appDir ? appDir : Global.getAppDir()) + Global.getPosDB();
	}

	private static String h2Url(String dbPath) {
		return "jdbc:h2:" + dbPath + H2_OPTIONS;
	}

	/**
	 * The file that holds the DB at dbPath, or null when there is none.
	 */
	private static String getDbFile(String dbPath) {
		for (String suffix : H2_FILE_SUFFIXES) {
			// isFile means a directory with that name does not count as a DB.
			if (new File(dbPath + suffix).isFile()) {
				return dbPath + suffix;
			}
		}
		return null;
	}

	/**
	 * Copies the rows of tableName matching condition from source to target, for the columns
	 * both tables have, in batches. With cover, the target's rows matching condition go first.
	 */
	private static void copyTable(Connection source, Connection target, String condition, String tableName,
			boolean cover) throws SQLException {
		if (null == condition || condition.trim().isEmpty()) {
			// An empty condition copies, and with cover deletes, every row.
			condition = "1=1";
		}
		Set<String> targetColumns = new HashSet<String>();
		Statement targetStat = target.createStatement();
		try {
			// where 1=0 fetches column metadata only. Names are lower-cased so matching ignores
			// the different letter case each database reports.
			ResultSet rs = targetStat.executeQuery("select * from " + tableName + " where 1=0");
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				targetColumns.add(meta.getColumnLabel(i).toLowerCase());
			}
			rs.close();
			if (cover) {
				// The delete on the target runs before any read from the source and is not
				// committed here.
				targetStat.executeUpdate("delete from " + tableName + " where " + condition);
			}
		} finally {
			DbUtils.close(targetStat);
		}

		Statement sourceStat = source.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		PreparedStatement insert = null;
		int rowCount = 0;
		try {
			try {
				// MySQL streams the rows instead of reading the whole table into memory.
				sourceStat.setFetchSize(Integer.MIN_VALUE);
			} catch (SQLException e) {
				sourceStat.setFetchSize(BATCH_SIZE);
			}
			ResultSet rs = sourceStat.executeQuery("select * from " + tableName + " where " + condition);
			ResultSetMetaData meta = rs.getMetaData();
			List<Integer> sourceIndexes = new ArrayList<Integer>();
			StringBuilder columns = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			// Only source columns the target also has are kept, in source order: source a,b,c
			// against target b,c,d gives "(b,c)" bound from source indexes 2 and 3. With no shared
			// column, the list is empty and preparing the insert fails.
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String column = meta.getColumnLabel(i).toLowerCase();
				if (targetColumns.contains(column)) {
					sourceIndexes.add(i);
					columns.append(columns.length() == 0 ? "" : ",").append(column);
					marks.append(marks.length() == 0 ? "?" : ",?");
				}
			}
			insert = target.prepareStatement("insert into " + tableName + " (" + columns + ") values (" + marks + ")");
			while (rs.next()) {
				for (int i = 0; i < sourceIndexes.size(); i++) {
					// The driver's object is passed through as it is, and the target database
					// converts it to the column's type.
					insert.setObject(i + 1, rs.getObject(sourceIndexes.get(i)));
				}
				insert.addBatch();
				if (++rowCount % BATCH_SIZE == 0) {
					insert.executeBatch();
				}
			}
			insert.executeBatch();
			rs.close();
		} finally {
			DbUtils.closeQuietly(insert);
			DbUtils.closeQuietly(sourceStat);
		}
		// The count is logged only when the copy finishes; an exception skips this line.
		LOG.error("同步表 " + tableName + " " + rowCount + " 条，条件：" + condition);
	}
}
