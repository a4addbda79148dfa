/*
 * Prepares the embedded H2 database for change capture and records each captured row change.
 * intiTriger creates four cycling sequences, optionally redeclares VARCHAR columns through
 * checkTableType, and installs AFTER INSERT and AFTER UPDATE row triggers on a fixed table list,
 * each calling a nested class of PosTrigger named after the table. triggerToArmTab turns one row
 * change into a caret-joined payload, inserts it into syn_pos_to_arm on the same connection and
 * queues a tab-separated copy. A single daemon thread started in the static block writes queued
 * lines to the trace file until a sentinel arrives, and a shutdown hook flushes the rest.
 */
package com.pos.datasyn;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.FileHelper;
import com.belbelio.common.utils.SnowIdUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class H2dbTrigger {
    private static Logger LOG                          = LogManager.getLogger(H2dbTrigger.class);
    /**
     * Placed between consecutive column values in the payload built by triggerToArmTab; no
     * separator follows the last value.
     */
    private static String synSplit                     = "^";                                    //数据异步同步分隔符
    /**
     * Set at the end of intiTriger so later calls in the same JVM skip all DDL; it is a plain
     * field, so concurrent first calls may both run the setup, which the IF NOT EXISTS clauses
     * tolerate.
     */
    private static boolean triggerInit                 = false;
    /**
     * syn_to is fixed to 'ARM' in the SQL itself; the eighth placeholder, status_desc, receives
     * the library version from DataBaseHelper.
     */
    private static String  synSql                      = "INSERT INTO syn_pos_to_arm(id,syn_to,table_name,table_cols,operation,context,data_id,create_date,status_desc)  values(?,'ARM',?,?,?,?,?,?,?)";
    private static String  synSeqName                  = "SYNSEQ";
    /**
     * Every sequence here cycles, so after MAXVALUE it restarts at MINVALUE; for example
     * PRESALSESEQ yields 1000 through 9999 and then 1000 again, so its values repeat over time.
     */
    private static String  SYNSEQ                      = "CREATE SEQUENCE IF NOT EXISTS " + synSeqName + " START WITH 1 MINVALUE 1 MAXVALUE 999999 CYCLE";
    private static String  PRESALSESEQ                 = "CREATE SEQUENCE IF NOT EXISTS PRESALSESEQ START WITH 1000 MINVALUE 1000 MAXVALUE 9999 CYCLE";
    private static String  SHIFTSEQ                    = "CREATE SEQUENCE IF NOT EXISTS SHIFTSEQ START WITH 1001 MINVALUE 1001 MAXVALUE 99999 CYCLE";
    private static String  KEYSEQ                      = "CREATE SEQUENCE IF NOT EXISTS KEYSEQ START WITH 1000 MINVALUE 1000 MAXVALUE 99999999 CYCLE";

    /**
     * Appended to by writeTraceLineToFile; intiTriger renames it with a date suffix once it grows
     * past 2 MiB.
     */
    private static String TRACELOGFILE = "./logs/arm_pos_trace.hc";

    /** trace 日志异步写入队列及写入线程 */
    private static final int QUEUE_CAPACITY = 200;
    /**
     * Put on the queue by shutdownTraceLogWriter; the writer loop stops when it takes it, and
     * drainRemainingTraceLines skips it.
     */
    private static final String TRACE_SHUTDOWN_SENTINEL = "SHUTDOWN";
    /**
     * Used both for waiting to enqueue the sentinel and for awaiting writer termination, so a
     * shutdown can block roughly 5 + 5 + 2 seconds at worst.
     */
    private static final long TRACE_WRITER_SHUTDOWN_TIMEOUT_SEC = 5;

    /**
     * Bounded at 200 lines; when full, enqueueTraceLine writes on the caller's thread instead of
     * blocking the trigger.
     */
    private static final BlockingQueue<String> traceLogQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * Lets the shutdown hook and any explicit call share one flag so the shutdown sequence runs
     * once.
     */
    private static final AtomicBoolean traceLogWriterShutdown = new AtomicBoolean(false);
    /**
     * One thread means trace lines reach the file in queue order; the daemon flag keeps it from
     * holding the JVM open.
     */
    private static final ExecutorService traceLogWriter = Executors.newSingleThreadExecutor(new ThreadFactory() {
        private final AtomicInteger threadNum = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "H2dbTrigger-TraceLogWriter-" + threadNum.incrementAndGet());
            t.setDaemon(true);
            LOG.warn("traceLogQueue 异步日志写入线程启动");
            return t;
        }
    });

    static {
        // The task blocks on take() until a line arrives; a failed write is logged and the loop
        // continues, while an interrupt ends the loop after restoring the interrupt flag.
        traceLogWriter.submit(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    String logLine = traceLogQueue.take();
                    // Lines queued behind the sentinel are still written before the task returns.
                    if (TRACE_SHUTDOWN_SENTINEL.equals(logLine)) {
                        drainRemainingTraceLines();
                        return;
                    }
                    try {
                        writeTraceLineToFile(logLine);
                    } catch (Exception e) {
                        LOG.error("异步写 trace 日志失败", e);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(H2dbTrigger::shutdownTraceLogWriter, "H2dbTrigger-TraceShutdown"));
    }

    /**
     * Each line goes both to the error-level log and, with a CRLF terminator, appended to the
     * trace file.
     */
    private static void writeTraceLineToFile(String logLine) {
        LOG.error(logLine);
        FileHelper.writeFile(TRACELOGFILE, logLine + "\r\n", true);
    }

    /**
     * poll() returns null once the queue is empty, so this ends without waiting for new lines;
     * both the writer thread and shutdownTraceLogWriter call it.
     */
    private static void drainRemainingTraceLines() {
        String logLine;
        while ((logLine = traceLogQueue.poll()) != null) {
            if (TRACE_SHUTDOWN_SENTINEL.equals(logLine)) {
                continue;
            }
            try {
                writeTraceLineToFile(logLine);
            } catch (Exception e) {
                LOG.error("drain trace 日志失败", e);
            }
        }
    }

    private static void enqueueTraceLine(String traceContext) {
        if (!traceLogQueue.offer(traceContext)) {
            LOG.warn("Trace 日志队列已满（容量=" + QUEUE_CAPACITY + "），降级为同步写入");
            writeTraceLineToFile(traceContext);
        }
    }

    /**
     * 关闭 trace 日志写入线程（可重复调用，仅生效一次）。
     */
    public static void shutdownTraceLogWriter() {
        // Only the first caller gets past compareAndSet; every later call returns here
        // immediately.
        if (!traceLogWriterShutdown.compareAndSet(false, true)) {
            return;
        }
        try {
            // Waits up to 5 seconds for queue space; if that fails the writer never sees the
            // sentinel and is stopped by the executor shutdown below instead.
            if (!traceLogQueue.offer(TRACE_SHUTDOWN_SENTINEL, TRACE_WRITER_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                LOG.warn("投递 trace 关闭哨兵超时（队列满或写线程已停止），改为直接 drain");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.warn("投递 trace 关闭哨兵被中断，改为直接 drain");
        }
        // shutdown() alone does not stop a task blocked in take(); if the writer has not returned
        // in time, shutdownNow() interrupts it, which exits the loop through its
        // InterruptedException path.
        traceLogWriter.shutdown();
        try {
            if (!traceLogWriter.awaitTermination(TRACE_WRITER_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                traceLogWriter.shutdownNow();
                traceLogWriter.awaitTermination(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            traceLogWriter.shutdownNow();
        }
        // Runs on the calling thread and writes whatever is still queued, such as lines left when
        // the writer was interrupted or the sentinel could not be enqueued.
        drainRemainingTraceLines();
    }

    /**
     * Order matters: sequences first, the optional column conversion before any trigger exists,
     * then commit, then trace file rotation.
     */
    public static void intiTriger(Connection conn) throws SQLException {
        if (!triggerInit) {
            Statement stat = conn.createStatement();
            stat.execute(SYNSEQ);
            stat.execute(SHIFTSEQ);
            stat.execute(KEYSEQ);
            stat.execute(PRESALSESEQ);

            //H2版本升级处理
            if (Global.getPosEnv("h2Version").equalsIgnoreCase("h2-1")) {
                checkTableType(conn);
            }
            // Each listed table gets an INSERT and an UPDATE trigger; this list is mirrored in
            // dropTriger, and H2 loads the nested PosTrigger class named for each table.
            createTrigger("GOODS_SALES", conn);
            createTrigger("GOODS_SALES_DETAIL", conn);
            createTrigger("GOODS_SALES_PAY", conn);
            createTrigger("GOODS_SALES_PAY_DETAIL", conn);
            createTrigger("GOODS_SALES_PROMOTION", conn);
            createTrigger("GOODS_SALES_SHIFTCYCLE", conn);
            createTrigger("GOODS_SALES_PROMOTION_RELS", conn);
            createTrigger("GOODS_DISCUSS_PRICE_LOG", conn);
            createTrigger("GOODS_SALES_DETAIL_EXTEND", conn);
            createTrigger("RECHARGE_LOACL_LOG", conn);
            //增加货品单品券关系表
            createTrigger("GOODS_SALES_DETAIL_EXTEND_INFO", conn);
            //增加线上支付退款操作表
            createTrigger("MS_MEMBER_ONLINE_PAY_REFUND", conn);
            //29.优惠券日志表
            createTrigger("GOODS_TICKET_LOG", conn);
            //31.优惠券关联记录表日志记录
            createTrigger("GOODS_SEND_TICKET_RELS_LOG", conn);

            //新增pos机储值卡支付
            createTrigger("SALES_PAY", conn);
            createTrigger("GOODS_SALES_PAY_INFORMATION", conn);
            //新增退换货表
            createTrigger("GOODS_SALES_REFUND_EXCHANGE",conn);
            conn.commit();

            try {
                File file = new File(TRACELOGFILE);
                // Rotation is checked once per JVM, when the file exceeds 2 MiB (2,097,152 bytes);
                // a missing file reports length 0 and is left alone.
                if (file.length() > 1024 * 1024 * 2) {
                    file.renameTo(new File(TRACELOGFILE + "_" + Global.getCurDate()));
                }
            }catch (Exception e){
                LOG.error(e);
            }
            // Reached only when everything above succeeded, so an SQLException leaves the flag
            // false and the next call retries the whole setup.
            triggerInit = true;
        }
    }

    /**
     * Drops every trigger intiTriger creates but does not reset triggerInit, so a later intiTriger
     * call in the same JVM will not recreate them.
     */
    public static void dropTriger(Connection conn) throws SQLException {
        dropTrigger("GOODS_SALES", conn);
        dropTrigger("GOODS_SALES_DETAIL", conn);
        dropTrigger("GOODS_SALES_PAY", conn);
        dropTrigger("GOODS_SALES_PAY_DETAIL", conn);
        dropTrigger("GOODS_SALES_PROMOTION", conn);
        dropTrigger("GOODS_SALES_SHIFTCYCLE", conn);
        dropTrigger("GOODS_SALES_PROMOTION_RELS", conn);
        dropTrigger("GOODS_DISCUSS_PRICE_LOG", conn);
        dropTrigger("GOODS_SALES_DETAIL_EXTEND", conn);
        dropTrigger("RECHARGE_LOACL_LOG", conn);
        //增加货品单品券关系表
        dropTrigger("GOODS_SALES_DETAIL_EXTEND_INFO", conn);
        //增加线上支付退款操作表
        dropTrigger("MS_MEMBER_ONLINE_PAY_REFUND", conn);
        //29.优惠券日志表
        dropTrigger("GOODS_TICKET_LOG", conn);
        //31.优惠券关联记录表日志记录
        dropTrigger("GOODS_SEND_TICKET_RELS_LOG", conn);

        //新增pos机储值卡支付
        dropTrigger("SALES_PAY", conn);
        dropTrigger("GOODS_SALES_PAY_INFORMATION", conn);
        //新增退换货表
        dropTrigger("GOODS_SALES_REFUND_EXCHANGE",conn);
    }

    /**
     * 查询表字段是否存在
     *
     * @param connH2DB
     * @param tableName
     * @param colName
     * @return
     * @throws SQLException
     */
    public static int initTable(Connection connH2DB, String tableName, String colName) throws SQLException {

        // The result is the count of matching rows for the upper-cased names, so 0 means the
        // column is absent; it can exceed 1 if the same table exists in several schemas.
        String Sql = "select count(*) as count from INFORMATION_SCHEMA.COLUMNS  where table_name=? and column_name=?";
        PreparedStatement pstH2DB = connH2DB.prepareStatement(Sql);
        pstH2DB.setString(1, tableName.toUpperCase());
        pstH2DB.setString(2, colName.toUpperCase());
        ResultSet posQuery = pstH2DB.executeQuery();
        int count = 0;
        while (posQuery.next()) {
            count = posQuery.getInt(1);
        }
        posQuery.close();
        return count;
    }

    public static String getTableColumn(Connection connH2DB, String tableName) throws SQLException {

        String cols = "";
        // Column names come back lower-cased in ordinal order, matching the positions of values in
        // the trigger row arrays; for columns ID and NAME the result is "id,name".
        String Sql = "select  lower (COLUMN_NAME) as col  from INFORMATION_SCHEMA.COLUMNS  where table_name=? ORDER BY ORDINAL_POSITION ASC";
        PreparedStatement pstH2DB = connH2DB.prepareStatement(Sql);
        pstH2DB.setString(1, tableName.toUpperCase());
        ResultSet posQuery = pstH2DB.executeQuery();
        while (posQuery.next()) {
            cols = cols + posQuery.getString(1) + ",";
        }
        // With no matching columns cols is empty and substring(0, -1) throws
        // StringIndexOutOfBoundsException, so tableName must name an existing table.
        cols = cols.substring(0, cols.length() - 1);
        posQuery.close();
        pstH2DB.close();

        return cols;
    }

    public static String createTrigger(String tableName, Connection conn) throws SQLException {
        Statement stat = conn.createStatement();
        String triggerDDLSql = "";
        String operType = "INSERT";
        // The CALL target is the binary name PosTrigger$TRG_<table>, so H2 loads the nested class;
        // no DELETE trigger is created here.
        triggerDDLSql = "CREATE TRIGGER IF NOT EXISTS TRG_" + tableName + "_" + operType + " AFTER " + operType + " ON " + tableName + " FOR EACH ROW CALL \"" + PosTrigger.class.getName() + "$TRG_" + tableName + "\"";
        stat.execute(triggerDDLSql);
        operType = "UPDATE";
        triggerDDLSql = "CREATE TRIGGER IF NOT EXISTS TRG_" + tableName + "_" + operType + " AFTER " + operType + " ON " + tableName + " FOR EACH ROW CALL \"" + PosTrigger.class.getName() + "$TRG_" + tableName + "\"";
        stat.execute(triggerDDLSql);

        // Returns the last DDL executed, the UPDATE one.
        return triggerDDLSql;
    }


    public static String dropTrigger(String tableName, Connection conn) throws SQLException {
        Statement stat = conn.createStatement();
        String triggerDDLSql = "";
        String operType = "INSERT";
        // DELETE triggers are dropped too, though createTrigger never creates them; IF EXISTS
        // makes each drop a no-op when the trigger is absent.
        triggerDDLSql = "DROP TRIGGER IF EXISTS TRG_" + tableName + "_" + operType;
        stat.execute(triggerDDLSql);
        operType = "UPDATE";
        triggerDDLSql = "DROP TRIGGER IF EXISTS TRG_" + tableName + "_" + operType;
        stat.execute(triggerDDLSql);
        operType = "DELETE";
        triggerDDLSql = "DROP TRIGGER IF EXISTS TRG_" + tableName + "_" + operType;
        stat.execute(triggerDDLSql);
        return triggerDDLSql;
    }

    /**
     * 同步数据：将变更行写入 syn_pos_to_arm 表
     * @param oldRow
     * @param newRow
     * @throws SQLException
     */
    public static void triggerToArmTab(Connection conn, Object[] oldRow, Object[] newRow, String tableName) throws SQLException {

        //id,syn_to,table_name,table_cols,operation,context,data_id, create_date,status_desc
        StringBuilder context = new StringBuilder();
        // The operation follows from which rows are present: new only gives INSERT, old only gives
        // DELETE, both give UPDATE; passing both null throws NullPointerException at oldRow[0].
        String operType = "INSERT";
        String id = "";
        if (newRow != null) {
            // Column 0 is cast to String as the row id, so the first column of each triggered
            // table must hold a String or null.
            id = (String) newRow[0];
            // Nulls become empty strings and values are joined by the separator; for a row {"A1",
            // null, 5} the payload is A1^^5.
            for (int i = 0; i < newRow.length; i++) {
                Object data = newRow[i];
                if (null == data) {
                    data = "";
                }
                if (i != newRow.length - 1) {
                    context.append(data).append(synSplit);
                } else {
                    context.append(data);
                }
            }
        } else {
            operType = "DELETE";
            id = (String) oldRow[0];
            // For a delete the payload carries only the id.
            context.append(oldRow[0]);
        }
        if (newRow != null && oldRow != null) {
            operType = "UPDATE";
        }

        // Read from INFORMATION_SCHEMA on every change, on the trigger's own connection.
        String tableCols = getTableColumn(conn, tableName);
        String idSeq = Global.getMachineId() + SnowIdUtils.uniqueLong();
        // The same key and timestamp go into both the trace line and the inserted row, so the two
        // can be matched up.
        String curDateTime = Global.getCurDateTime();

        try {
        	// A failure while building or queuing the trace line is only logged and does not stop
        	// the insert below.
        	String traceContext=id+"\t"+idSeq+"\t"+"ARM"+"\t"+operType+"\t"+context.toString()
            	+"\t"+curDateTime+"\t"+tableName+"\t"+tableCols+"\t"+"id='"+id+"'"
            	+"\t"+Global.getMachineId()
            	+"\t"+DataBaseHelper.getPosLibVersion();
            enqueueTraceLine(traceContext);
        }catch (Exception e){
            LOG.error(e);
        }

        // An SQLException from this insert propagates out of the trigger to the statement that
        // fired it.
        PreparedStatement pstH2 = conn.prepareStatement(synSql);
        pstH2.setString(1, idSeq);
        pstH2.setString(2, tableName);
        pstH2.setString(3, tableCols);
        pstH2.setString(4, operType);
        pstH2.setString(5, context.toString());
        // data_id stores a ready-made predicate of the form id='<id>'.
        pstH2.setString(6, "id='" + id + "'");

        pstH2.setString(7, curDateTime);
        pstH2.setString(8, DataBaseHelper.getPosLibVersion());
        pstH2.execute();
        pstH2.close();
    }

    /**
     * @param H2Conn H2数据库连接
     */
    public static void checkTableType(Connection H2Conn) {
        /*查询出修改类型语句*/
        String lastTableName = "init";
        //从已构建的SQL语句中查询出表 判断类型
        String SQL = "SELECT  TABLE_NAME,COLUMN_TYPE,'ALTER TABLE ' ||TABLE_NAME||'  ALTER COLUMN  ' ||" +
                " COLUMN_NAME||' '||TYPE_NAME|| '(' || CHARACTER_MAXIMUM_LENGTH || ');'  FROM INFORMATION_SCHEMA.COLUMNS " +
                "A WHERE A.TABLE_SCHEMA ='PUBLIC' " +
                "  AND TYPE_NAME='VARCHAR' " +
                " ORDER BY TABLE_NAME ,ORDINAL_POSITION DESC";
        // The query builds one ALTER COLUMN statement per VARCHAR column in PUBLIC, redeclaring it
        // as VARCHAR of its maximum length, ordered by table and then from the last column to the
        // first.
        Statement stat;
        PreparedStatement QueryDataTYpe;
        try {
            stat = H2Conn.createStatement();
            QueryDataTYpe = H2Conn.prepareStatement(SQL);
            ResultSet data = QueryDataTYpe.executeQuery();
            while (data.next()) {
                String curTableName = data.getString(1);
                String curColType = data.getString(2).toUpperCase();
                //判断该表字段 是否已被处理过
                if (!(curTableName.equalsIgnoreCase(lastTableName)) || curColType.indexOf("CASESENSITIVE") > 0) {
                    String alterSql = data.getString(3);
                    LOG.error("checkTableType =" + curTableName + "=>修改类型统一转换：" + alterSql);
                    stat.execute(alterSql);
                    lastTableName = curTableName;
                }
            }
            data.close();
            stat.close();
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }

    }
}
