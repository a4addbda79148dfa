/*
 * Keeps a POS terminal's local H2 database and a remote MySQL database in step through a
 * background loop that pushes local syn_pos_to_arm rows up and pulls syn_arm_to_pos rows down.
 * synCommandProcess() drives the loop, and each round calls the synchronized
 * synCommandProcess(int). That method opens the two shared static connections, pushes first,
 * checks the registered MAC and tax flag now and then, applies downloaded rows through
 * per-operation handlers or remote commands, and closes both connections. Applied rows are moved
 * into syn_arm_to_pos_log. State shared with other code, such as the REBOOTPOS, RESTARTPOS_* and
 * triggerSyn flags, travels through Global's context map, while the sale and exchange repair
 * commands open connections of their own.
 */
package com.pos.datasyn;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.rule.ExprRuleContext;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.Cryptos;
import com.belbelio.common.utils.FileHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.deposit.GoodsSalesDepositPick;
import com.belbelio.pos.exchange.entity.GoodsSalesRefundExchange;
import com.belbelio.pos.goods.GoodsBaseRefundCash;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesPay;
import com.belbelio.pos.goods.GoodsSendTicketRelsUtils;
import com.belbelio.pos.goods.PreSalesOrderUtils;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.MsGoodsTakeOut;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockInfoRequest;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.enums.TicketRecycleFlagEnum;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;


/**
 * All members are static, so the class holds one process-wide sync state. The row handlers and
 * command handlers below read the static connections and therefore only work while
 * synCommandProcess(int) has them open.
 */
public class DataSynForPos {
    /**
     * Local H2 connection for the current round. It is opened at the start of
     * synCommandProcess(int) when null or closed, and is always closed and reset to null in that
     * method's finally block, so every round starts with a fresh connection.
     */
    private static Connection connH2DB = null;
    /**
     * Remote MySQL connection with the same lifetime as connH2DB. Handlers commit on it explicitly
     * after each flushed group of rows rather than relying on auto-commit.
     */
    private static Connection connMysql = null;

    /**
     * Splits a COMMAND row's context into name and parameter, e.g. "FLUSHTABLE::goods_sales" gives
     * FLUSHTABLE and goods_sales.
     */
    private static final String COMMANDSEP = "::";
    /**
     * Splits a RESTARTPOS parameter into restart type and tip text, e.g. "JAR==text" gives type
     * JAR and tip "text".
     */
    private static final String POSCOMMANDSEP = "==";
    /**
     * Default tip for restart types other than ASAR, used when neither the command nor the context
     * supplies one.
     */
    public static final String JAR_TIPS = "系统有重要信息更新!!!\n 请关闭POS系统,重新启动登录,谢谢!";
    public static final String UPDATE_JAR_TIPS = "POS系统有重要信息更新!!!\n 请关闭POS系统,重新启动登录,谢谢!";
    /**
     * Default tip for the ASAR restart type, chosen the same way as JAR_TIPS.
     */
    public static final String ASAR_TIPS = "系统优化升级完成，请及时重启POS，不重启将会影响部分业务功能的使用!";

    private static Logger LOG = LogManager.getLogger(DataSynForPos.class);
    /**
     * Round counter that decides when checkRemoteMAC and DeleteToPOSlog run. It starts at 0 and
     * only rounds that reach the increment without an exception advance it.
     */
    private static Integer SELECT_MAC_COUNT = 0;
    /**
     * Data ids of sys_expr_def rows seen in the current download batch. processArmCommand clears
     * it at the start of each batch and afterwards reloads the matching expression rules into
     * Global from the local database.
     */
    public static List<String> ruleIdList = new ArrayList<String>();

    /**
     * Runs the sync loop for the life of the process and returns null only once
     * DataBaseHelper.poolStop turns true. If initSyn is already in the context, it returns a
     * message at once instead of starting a second loop. Exceptions inside an iteration are logged
     * and the loop carries on.
     */
    public static String synCommandProcess() throws InterruptedException {
        int fetchNumber = Global.getSynFetchNumber();
        if (null != Global.getContext("initSyn")) {
            return "重复启动";
        }
        if (null ==Global.getContext("initSyn")) {
            Global.putContex("initSyn","true");
        }
        // One-second pause before the first round. WritePosStartLog then writes a start marker
        // into the local log table on its own connections.
        Thread.sleep(1000);
        int synNumber = 0;
        boolean isContinue = true;
        WritePosStartLog();
        // syn.posarm.interval is parsed without a default, so a missing or non-numeric value
        // throws NumberFormatException here, before the loop starts.
        long sleepTime = Long.parseLong(Global.getPosProperties("syn.posarm.interval"));
        String armToPosSleepTimeStr = Global.getPosProperties("syn.armtopos.interval");
        long getDataSleepTime = 0;

        // An empty or missing syn.armtopos.interval becomes -1, which stops extra pulls within one
        // iteration. A value of 0 repeats at once. A positive value repeats after waiting
        // syn.posarm.interval; its own size only selects the mode.
        if (StringUtils.isNullOrEmpty(armToPosSleepTimeStr)) {
            getDataSleepTime = -1L;
        } else {
            getDataSleepTime = Long.parseLong(armToPosSleepTimeStr);
        }
        Global.getLoginFlag();

        Runtime currRuntime = Runtime.getRuntime();
        LOG.error("POS拉取ARM同步数据间隔(毫秒) => " + getDataSleepTime);
        LOG.error("JVM最大内存(M) => " + currRuntime.maxMemory() / 1024 / 1024);
        int gcCount = 1;
        while (!DataBaseHelper.poolStop) {
            // gcCount starts at 1 and grows once per iteration. The first System.gc call comes on
            // iteration 50. After that the reset to 1 and the increment leave it at 2, so later
            // calls come every 49 iterations.
            if (gcCount >= 50) {
                System.gc();
                gcCount = 1;
            }
            gcCount++;
            // Resetting triggerSyn at the top means only a trigger raised during this iteration
            // can cut its sleeps short.
            Global.putContex("triggerSyn", "false");
            try {
                // Syncing is skipped while flushData is true in the context or Global.networkCheck
                // reports no network. The sleeps and the network check below still run.
                boolean startFlush = (boolean) Global.getContext("flushData", false);
                if (!startFlush && Global.networkCheck()) {
                    // StopFlag reads "false" while a round is running and is set to "true" once it
                    // ends, so other code can see whether a sync is in progress.
                    Global.putContex("StopFlag", "false");

                    // The returned count adds rows moved in both directions. A full push alone is
                    // therefore enough to trigger another pull.
                    synNumber = synCommandProcess(fetchNumber);
                    isContinue = true;
                    // keep pulling while full batches come back
                    while (isContinue) {
                        // With fetchNumber 100, a round that moves 100 or more rows starts another
                        // round. One that moves 99 ends the inner loop.
                        if (synNumber >= fetchNumber) {
                            if (getDataSleepTime >= 0) {
                                if (getDataSleepTime > 0) {
                                    Global.putContex("triggerSyn", "false");
                                    dataSynSleep(sleepTime);
                                }
                                synNumber = synCommandProcess(fetchNumber);
                            } else {
                                isContinue = false;
                            }
                        } else {
                            isContinue = false;
                        }
                    }
                }
                // After the sync this waits once, runs checkNetWork, then waits again at the end
                // of the iteration. Two pauses of syn.posarm.interval therefore separate
                // iterations unless triggerSyn cuts them short.
                Global.putContex("StopFlag", "true");
                dataSynSleep(sleepTime);
                String netChecked = checkNetWork();
                // The result is stored as the string "true" or "false" under netChecked for other
                // code to read.
                Global.putContex("netChecked", netChecked);
            } catch (Exception e) {
                LOG.error(e);
            }
            dataSynSleep(sleepTime);
        }
        return null;
    }

    /**
     * Sleeps in one-second steps and returns early once triggerSyn is "true". The loop runs
     * sleepTime/1000 + 1 times, so 5000 ms waits up to six seconds and any value under 1000 ms
     * still waits one second. An interrupt is logged and ends the wait.
     */
    private static void dataSynSleep(Long sleepTime) {
        try {
            for (int i = 0; i <= sleepTime / 1000; i++) {
                if ("true".equals(Global.getContext("triggerSyn"))) {
                    LOG.error("单据已经生成，触发立即同步={}", i);
                    return;
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            LOG.error(e);
        }
    }



    /**
     * Returns a fixed success result without touching either database.
     */
    public static String synPosAndTableData() {
        return JSON.toJSONString(JsonResultFactory.success("同步数据完成"));
    }
    /**
     * Reports reachability as the string "true" or "false" and never throws.
     */
    public static String checkNetWork() {

        // Probing is off unless network.check.interval holds something other than "false". A
        // missing key defaults to "false", which reports the network as up.
        if (Global.getPosProperties("network.check.interval", "false").equals("false")) {
            return "true";
        }
        try {
            List<String> ipList = new ArrayList<String>();
            String ipListStr=Global.getPosProperties("network.check.iplist");
            // Without a network.check.iplist property, three built-in hosts are tried. Otherwise
            // the property must be a JSON array of host names; a value that fails to parse reaches
            // the outer catch and yields "false".
            if ((null == ipListStr || ipListStr.equals("")) && (null == ipList || ipList.size() == 0)) {
                ipList.add("www.qq.com");
                ipList.add("www.baidu.com");
                ipList.add("127.0.0.1");
            } else {
                ipList = JSON.parseArray(ipListStr, String.class);
            }
            // Returns "true" at the first host that answers within 3000 ms. A host that cannot be
            // resolved or probed is logged and the next one is tried. "false" means none answered.
            for (int i = 0; i < ipList.size(); i++) {
                try {
                    InetAddress inetAddress = InetAddress.getByName(ipList.get(i));
                    boolean status = inetAddress.isReachable(3000);
                    if(status){
                        return "true";
                    }
                } catch (Exception e) {
                    LOG.error("检查网络状态失败" + ipList.get(i)+e.getMessage());
                }
            }
            return "false";
        } catch (Exception e) {
            LOG.error(e);
        }

        return "false";
    }

    /**
     * Runs one round and returns the number of rows moved both ways. Because it is synchronized,
     * only one round at a time uses the static connections. Local rows are pushed first in batches
     * of three times fetchNum, then ARM rows are pulled and applied. Any exception makes it return
     * 0 after committing whatever both connections hold.
     */
    public synchronized static int synCommandProcess(int fetchNum) {
        int iArmToPosNum = 0;
        int iPosToArmNum = 0;
        String operResult = "";
        long startTime = System.currentTimeMillis();
        try {
            String posId = Global.getMachineId();
            // A new MySQL session gets wait_timeout and interactive_timeout set to the socket
            // timeout divided by 100, e.g. 60000 gives 600.
            if (null == connMysql || connMysql.isClosed()) {
                connMysql = DataBaseHelper.getMysqlConn();
                Statement stat = connMysql.createStatement();
                int timeOut = (int) DataBaseHelper.getSocketTimeout() / 100;
                stat.execute("set session wait_timeout=" + timeOut + ";");
                stat.execute("set session interactive_timeout=" + timeOut + ";");
                stat.close();
            }
            if (null == connH2DB || connH2DB.isClosed()) {
                connH2DB = DataBaseHelper.getLocalH2DBConn();
            }
            // Pushing repeats only while a batch comes back exactly full. With fetchNum 100 the
            // batch size is 300, so runs of 300, 300 and 120 push 720 rows and then stop; a run of
            // 0 stops at once.
            int posToArmFetchNum = fetchNum * 3;
            int iNum = synPOSDataToARM(posToArmFetchNum);
            iPosToArmNum = iNum;
            while (iNum != 0 && iNum == posToArmFetchNum) {
                iNum = synPOSDataToARM(posToArmFetchNum);
                iPosToArmNum = iPosToArmNum + iNum;
            }
            // MAC check on the first round and then after every 50 rounds
            if (0 == SELECT_MAC_COUNT || SELECT_MAC_COUNT > 50) {
                checkRemoteMAC();
                SELECT_MAC_COUNT = 1;
            }
            // Pulls and applies ARM rows for this machine id. The value returned is the size of
            // the downloaded batch, not the number of rows applied.
            iArmToPosNum = processArmCommand(posId, fetchNum);
            if (1 == SELECT_MAC_COUNT) {
                DeleteToPOSlog();
            }
            SELECT_MAC_COUNT++;
            // Both connections are committed explicitly here, after the push, the check and the
            // pull.
            if (null != connMysql) {
                connMysql.commit();
            }

            if (null != connH2DB) {
                connH2DB.commit();
            }

        } catch (Exception e) {
            LOG.error(e.getMessage());
            try {
                // Only an error whose message contains both ClassCastException and COMMIT (at an
                // index above zero) raises REBOOTPOS. Other errors are only logged.
                if(e.getMessage().indexOf("ClassCastException") > 0 && e.getMessage().indexOf("COMMIT") > 0){
                    Global.putContex("REBOOTPOS", true);
                }
                // On failure, whatever each connection holds is committed, not rolled back, before
                // returning 0.
                if (null != connMysql) {
                    connMysql.commit();
                }

                if (null != connH2DB) {
                    connH2DB.commit();
                }

            } catch (SQLException e1) {
                LOG.error(e1.getMessage());
            }
            return 0;
        } finally {
            try {
                DbUtils.close(connMysql);
            } catch (Exception e) {
                LOG.error("远程数据库关闭失败:", e);
            } finally {
                connMysql = null;
            }
            try {
                DbUtils.close(connH2DB);
            } catch (Exception e) {
                LOG.error("本地数据库关闭失败:", e);
            } finally {
                connH2DB = null;
            }
        }


        // The summary is logged only when something moved. Elapsed time is in seconds as a float,
        // e.g. 2350 ms prints as 2.35.
        if (iArmToPosNum > 0 || iPosToArmNum > 0) {
            operResult = "SUCCESS: 同步ARM数据到POS共计 [" + iArmToPosNum + "]条---同步POS数据到ARM共计[" + iPosToArmNum + "]条";
            long endTime = System.currentTimeMillis();
            float excTime = (float) (endTime - startTime) / 1000;
            operResult = operResult + "耗时" + excTime + "秒";
            LOG.error(operResult);
        }
        return iArmToPosNum + iPosToArmNum;
    }

    /**
     * Downloads one batch of syn_arm_to_pos rows for posId and applies each one in order.
     * Processed rows are moved to the remote log in groups: flushes happen at table changes, for
     * every goods_inv_ctrl row and at the end. It returns the number of rows read, which the
     * caller compares with fetchNum to decide whether to pull again.
     */
    private static int processArmCommand(String posId, int fetchNum) throws SQLException {
        List<SynArmToPos> SynArmToPosList = new ArrayList<>();
        List<SynArmToPos> tempList = new ArrayList<>();


        // Rows are ordered newest transaction first and by id within a transaction. With
        // pos.syn.time.sort=true they are ordered by create_date and then operation instead of id.
        // The limit clause caps the batch at fetchNum rows.
        String findArmCommandsql = " select a.id , a.operation, a.context, a.create_date, a.table_name, a.data_id, a.tx_id ,now() as curTime from  syn_arm_to_pos a where   a.syn_to=?   order by a.tx_id desc,a.id   limit ?";

        if ("true".equals(Global.getPosProperties("pos.syn.time.sort", "false"))) {
            findArmCommandsql = " select a.id , a.operation, a.context, a.create_date, a.table_name, a.data_id, a.tx_id ,now() as curTime from  syn_arm_to_pos a where   a.syn_to=?   order by a.tx_id desc,a.create_date asc,a.operation limit ?";
        }

        try {
            PreparedStatement pstMysql = connMysql.prepareStatement(findArmCommandsql);
            pstMysql.setString(1, posId);
            pstMysql.setInt(2, fetchNum);
            ResultSet armQuery = pstMysql.executeQuery();

            // On the first batch of the process, the table configuration is loaded from the remote
            // database. This also creates local tables and triggers and posts a NOTICE row; the
            // initSynTable flag keeps it from running again.
            if (!armQuery.wasNull() && null == Global.getContext("initSynTable")) {
                initSynTableConifg("remoteDB");
                Global.putContex("initSynTable","true");
            }
            // The initial value is not a table name, so the first row always records its own table
            // here.
            String oldTableName = "start";
            int iNum = 0;
            while (armQuery.next()) {
                SynArmToPos synArmToPos = new SynArmToPos();
                synArmToPos.setId(armQuery.getLong("id"));
                synArmToPos.setSynTo(posId);
                synArmToPos.setOperation(armQuery.getString("operation"));
                synArmToPos.setContext(armQuery.getString("context"));
                synArmToPos.setCreateDate(armQuery.getString("create_date"));
                synArmToPos.setTableName(armQuery.getString("table_name"));
                synArmToPos.setDataId(armQuery.getString("data_id"));
                synArmToPos.setTxId(armQuery.getString("tx_id"));
                synArmToPos.setCurTime(armQuery.getString("curTime"));
                SynArmToPosList.add(synArmToPos);
                iNum++;

                // stop only at a table boundary once the batch is full
                if (oldTableName.equals(synArmToPos.getTableName())) {
                    continue;
                }

                oldTableName = synArmToPos.getTableName();
                if (iNum > fetchNum) {
                    break;
                }
            }

            armQuery.close();
        } catch (SQLException sqlException) {
            LOG.error(sqlException);
            throw sqlException;
        }

        // Ends the read transaction on MySQL before any handler starts writing.
        connMysql.commit();

        SynArmToPos curRow = null;
        String lastTableName = null;

        // curTime comes from the remote server's now(). It is stored as remoteTime before
        // Global.checkTime runs, and only when the batch is non-empty.
        if (SynArmToPosList.size() > 0) {
            Global.putContex("remoteTime", SynArmToPosList.get(0).getCurTime());
            Global.checkTime();
        }

        if (!ruleIdList.isEmpty()) {
            ruleIdList.clear();
        }
        // Map keyed by lower-cased table name, filled by initSynTableConifg. The per-row lookups
        // below depend on that lower-casing.
        @SuppressWarnings("unchecked")
        Map<String, SynTableConfig> synTableCfg = (Map<String, SynTableConfig>) Global.getContext("synTableCfg");
        boolean isExistCommand = false;
        boolean guiderCacheDirty = false;
        for (int i = 0; i < SynArmToPosList.size(); i++) {
            curRow = SynArmToPosList.get(i);
            // Each row starts as SUCCESS with a status time. The SQLException handler below
            // changes it to ERROR.
            curRow.setStatus("SUCCESS");
            curRow.setStatusTime(Global.getCurDateTime());

            // Changes to these tables only raise flags in Global. The rows are still applied
            // through the normal path below.
            if (curRow.getTableName().equalsIgnoreCase("sys_office_config")) {
                Global.putPosConfig(true);
            }
            // A sys_expr_def row with a data id has that id kept, so its rule can be reloaded
            // after the batch.
            if (curRow.getTableName().equalsIgnoreCase("sys_expr_def")) {
                Global.putExprFlush(true);
                if (!StringUtils.isNullOrEmpty(curRow.getDataId())) {
                    ruleIdList.add(curRow.getDataId());
                }
            }

            // Only with data.syn.pos.user.token=true: a token row whose context holds the
            // logged-in user's id followed by "^", found at an index above zero, raises REBOOTPOS.
            if (curRow.getTableName().equalsIgnoreCase("sys_user_token") && "true".equals(Global.getPosProperties("data.syn.pos.user.token", "false"))) {
                User currentUser = (User) Global.getContext("currentUser");
                if (null != currentUser && curRow.getContext().indexOf(currentUser.getId() + "^") > 0) {
                    Global.putContex("REBOOTPOS", true);
                    LOG.error("sys_user_token发生变更，重启POS");
                }
            }
            // Any sys_user row marks the guider cache dirty. It is cleared once after the loop
            // rather than once per row.
            if (curRow.getTableName().equalsIgnoreCase("sys_user")) {
                guiderCacheDirty = true;
            }
            try {
                // A COMMAND row runs at once and its local effects are committed. It skips the
                // table-change flush and reaches the log only through a later flush or the final
                // RemoveArmCommand.
                if (curRow.getOperation().toUpperCase().equals("COMMAND")) {
                    commandToPOS(curRow);
                    tempList.add(curRow);
                    connH2DB.commit();
                    isExistCommand = true;
                    continue;
                }
                // After a command, the first non-command row ends the batch. That row and the rest
                // never reach tempList, so they stay in syn_arm_to_pos and the next round reads
                // them again.
                if (isExistCommand) {
                    break;
                }
                // Rows for tables missing from syn_table_config, or with del_flag "1", are not
                // applied. They are still logged and removed from the queue, keeping status
                // SUCCESS with an explanatory status_desc.
                SynTableConfig synCfg = synTableCfg.get(curRow.getTableName().toLowerCase());
                if (null == synCfg || synCfg.getDelFlag().equals("1")) {
                    curRow.setStatusDesc("非syn_table_config中配置的有效同步表");
                    tempList.add(curRow);
                    continue;
                }


                // An UPDATE replaces the local row by delete-then-insert. It then refreshes the
                // cached user's password when the row belongs to the logged-in user.
                if (curRow.getOperation().toUpperCase().equals("UPDATE")) {
                    UpdateToPOS(curRow);
                    updateCurrentUserPassword(curRow);
                }
                // An INSERT that fails, e.g. because the key already exists locally, is retried as
                // an update, i.e. delete-then-insert.
                if (curRow.getOperation().toUpperCase().equals("INSERT")) {
                    try {
                        InsertToPOS(curRow);
                    } catch (SQLException e1) {
                        UpdateToPOS(curRow);
                    }
                }
                // The operation names are compared upper-cased, so "delete" and "DELETE" behave
                // alike. An operation matching none of these is logged as SUCCESS without any
                // local change.
                if (curRow.getOperation().toUpperCase().equals("DELETE")) {
                    DeleteToPOS(curRow);
                }


                if (curRow.getOperation().toUpperCase().equals("DB_DDL")) {
                    DBDDLToPOS(curRow);
                }

                if (curRow.getOperation().toUpperCase().equals("COVER")) {
                    CoverToPOS(curRow);
                }
                if (curRow.getOperation().toUpperCase().equals("UPFILE")) {
                    RemoteFileToPOS(curRow);
                }


            } catch (SQLException e) {
                curRow.setStatus("ERROR");
                String errmsg = e.getMessage();
                if (errmsg.length() > 4000) {
                    errmsg = errmsg.substring(1, 4000);
                }
                curRow.setStatusDesc(errmsg);
                LOG.error("table=" + curRow.getTableName() + "处理失败", e);
            }

            curRow.setStatusTime(Global.getCurDateTime());
            tempList.add(curRow);
            // flush processed rows whenever the table changes, and always for goods_inv_ctrl
            if (null != lastTableName && curRow.getTableName().equalsIgnoreCase(lastTableName) && !curRow.getTableName().equalsIgnoreCase("goods_inv_ctrl")) {
                continue;
            }
            lastTableName = curRow.getTableName();

            // Moves the group to the remote log and deletes it from the queue, then commits local
            // before remote so the applied changes are saved before the queue entries disappear.
            RemoveArmCommand(tempList);
            tempList.clear();
            connH2DB.commit();
            connMysql.commit();
        }
        if (guiderCacheDirty) {
            Global.clearGuiderCache();
        }
        // Flushes what the table-change rule still holds, including command rows, then commits
        // both sides.
        RemoveArmCommand(tempList);
        connH2DB.commit();
        connMysql.commit();
        tempList.clear();
        // Data ids look like "id='x'". After stripping "id=", ["id='a'","id='b'"] becomes " id in
        // ('a','b')", which replaces {0} in the GetExprContent.queryList SQL. Failures here are
        // logged and do not fail the round.
        if (!ruleIdList.isEmpty()) {
            try {
                List<String> idList = ruleIdList.stream().map(item -> item.replace("id=", "")).collect(Collectors.toList());
                String param = " id in (" + String.join(",", idList) + ")";
                String querySQL = DataBaseHelper.getSql("GetExprContent.queryList");
                querySQL = querySQL.replace("{0}", param);
                List<ExprRuleContext> ruleContextList = DataBaseHelper.queryAllbySql(connH2DB, ExprRuleContext.class, querySQL, new Object[0]);
                for (ExprRuleContext ruleContext : ruleContextList) {
                    Global.putExpRule(ruleContext.getRuleId(), ruleContext.getExprContent());
                }
            } catch (Exception e) {
                LOG.error("查询促销和优惠券规则失败：", e);
            }
        }
        return SynArmToPosList.size();
    }

    /**
     * Runs after a sys_user update. The exact, case-sensitive table name "sys_user" and a
     * logged-in user are both needed. It reloads the user by login name from MySQL and caches the
     * decrypted password when it changed.
     */
    private static void updateCurrentUserPassword(SynArmToPos curRow) throws SQLException {
        if ("sys_user".equals(curRow.getTableName()) && null != Global.getContext("currentUser")) {
            User currentUser = (User) Global.getContext("currentUser");
            // The data_id must be exactly id='<current user id>', the same text the delete handler
            // uses as a where clause.
            if (curRow.getDataId().equals("id='" + currentUser.getId() + "'")) {
                User afterSyncUser = DataBaseHelper.queryOne(connMysql, User.class, "user.query.loginName",
                        new Object[] { currentUser.getLoginName(), currentUser.getLoginName() });
                if (null != afterSyncUser && !currentUser.getPassword().equals(afterSyncUser.getPassword())) {
                    LOG.error("更新上下文用户密码信息 userId=" + currentUser.getId());
                    try {
                        // The remote password is decrypted with the login name as key. Only the
                        // plain-text field on the cached user changes; its stored password field
                        // keeps the old value.
                        String unEncryptPwd =Cryptos.decrypt(afterSyncUser.getPassword(), currentUser.getLoginName());
                        currentUser.setUnEncryptPwd(unEncryptPwd);
                        Global.putContex("currentUser", currentUser);
                    } catch (Exception e) {
                        LOG.error("更新上下文用户密码信息失败", e);
                    }
                }
            }
        }
    }


    /**
     * Handles UPFILE rows. The context is a relative path to a zip under the app directory, which
     * is downloaded, unpacked and loaded into the local table named by the row. Failures are
     * logged and never thrown, so the row still counts as SUCCESS.
     */
    private static void RemoteFileToPOS(SynArmToPos curRow) {
        String fileName = "";
        File directory =null;
        try {
            Map<String, SynTableConfig> synTableCfg = (Map<String, SynTableConfig>) Global.getContext("synTableCfg");
            fileName = curRow.getContext().trim();

            // For "dir/sub/t.zip" the zip lands at appDir+"dir/sub/t.zip" and is unpacked into
            // appDir+"dir/sub". A path without "/" makes lastIndexOf return -1, and substring then
            // throws into the catch.
            String filePath = Global.getAppDir()+fileName.substring(0, fileName.lastIndexOf("/"));
             directory = new File(filePath);
            if (!directory.exists()) {
                directory.getAbsoluteFile().mkdirs();
            }
            CommonUtils.downloadFileOss(fileName, Global.getAppDir() + fileName);
            String outFile = Global.getAppDir() + fileName.replace(".zip", "");
            ZipFile zipFile = new ZipFile(Global.getAppDir() + fileName);
            zipFile.extractAll(filePath);
            List<FileHeader> list = zipFile.getFileHeaders();
            // Only the first entry of the archive is used. Its extracted path replaces the guess
            // of the zip name without ".zip".
            FileHeader fileHeader = list.get(0);
            if (null != fileHeader && null != fileHeader.getFileName()) {
                outFile = filePath + File.separator + fileHeader.getFileName();
                LOG.error("正在处理文件=" + outFile);
            }
            zipFile.close();
            if (null == outFile || !new File(outFile).exists()) {
                LOG.error("文件解压失败" + fileName + "=>" + outFile);
                return;
            }
            connH2DB.setAutoCommit(false);
            DataBaseHelper.fileTodb(connH2DB, outFile, synTableCfg.get(curRow.getTableName()), true);
            // Removes the whole unpacked directory, including the downloaded zip, after loading.
            // The catch removes it as well.
            FileHelper.delFile(directory);
        } catch (Exception e1) {
            FileHelper.delFile(directory);
            LOG.error("RemoteFileToPOS 出来文件名失败 fileName=" + fileName + " id=" + curRow.getDataId() + " tableName="
                    + curRow.getTableName() + "--" + e1.getMessage());
        }
    }


    /**
     * Handles GETPOSLOG. The parameter is "days|tag": log files modified within that many days are
     * zipped into ./logs and uploaded under poslogs/. Errors are only logged.
     */
    private static void GetLogFileToOSS(SynArmToPos curRow) {
        try {
            String logPath = ".//logs//";
            String logInfo = getCommParam(curRow.getContext());
            LOG.error(logInfo);
            if (StringUtils.isNullOrEmpty(logInfo) && !logInfo.contains("|")) {
                curRow.setStatus("ERROR");
                curRow.setStatusTime(Global.getCurDateTime());
                curRow.setStatusDesc("指令未错误定义:" + curRow.getContext());
                return;
            }
            String[] commArr = logInfo.split("\\|");
            // Days become milliseconds, e.g. "3|a1" gives 3*86400000 = 259200000 ms and the
            // archive poslog_<machine id>_a1.zip.
            long logDays = Long.parseLong(commArr[0]) * 24 * 60 * 60 * 1000;
            String filePack = "poslog_" + Global.getMachineId() + "_" + commArr[1] + ".zip";
            ZipFile zipFile = new ZipFile(logPath + filePack);
            ZipParameters parameters = new ZipParameters();
            File currentFile = new File(logPath);
            File[] fs = currentFile.listFiles();
            // Only plain files whose names contain one of the listed fragments are added, so other
            // logs and subdirectories are left out.
            for (File f : fs) {
                if (!f.isDirectory() && (System.currentTimeMillis() - f.lastModified() < logDays)) {
                    if (f.getName().contains("arm.log") || f.getName().contains("arm.trace") || f.getName().contains("arm_pos_java")
                            || f.getName().contains("arm_pos_trace") || f.getName().contains("arm_pos_js")) {
                        zipFile.addFile(f, parameters);
                    }
                }
            }
            String result = CommonUtils.uploadHckjFileOss(zipFile.getFile(), "poslogs/");
            LOG.error(zipFile.getFile() + ":" + result);
        } catch (Exception zipExc) {
            LOG.error(zipExc);
        }
    }


    /**
     * Runs one remote command. The context's text before "::" selects the action and the text
     * after it is the parameter. Actions that write to the local database rely on the caller's
     * commit right after this returns.
     */
    private static void commandToPOS(SynArmToPos curRow) throws SQLException {
        // The separator must start at index 4 or later, so names shorter than four characters, and
        // contexts without "::", are marked ERROR here.
        if (!StringUtils.isNullOrEmpty(curRow.getContext()) && curRow.getContext().indexOf(COMMANDSEP) >= 4) {
            String CMD = getComm(curRow.getContext());
            switch (CMD) {
                // Sets REBOOTPOS in the context and passes the command name to Global.InitH2DbFlag
                // on the local connection.
                case "REBOOTPOS": {
                    LOG.error("ARM指令，重启POS");
                    Global.putContex(CMD, true);
                    Global.InitH2DbFlag(connH2DB, CMD);
                    break;
                }
                case "NOTICMSG": {
                    insertNoticeMsg(curRow);
                    break;
                }
                case "FLUSHDATA": {
                    flushData(curRow);
                    break;
                }

                case "FLUSHTABLE": {
                    flushTable(curRow);
                    break;
                }

                case "REPAIEDLOCALDB": {
                    repairedData(curRow);
                    break;
                }

                case "REPAIREDSALES": {
                    repairedSales(curRow);
                    break;
                }

                case "REPAIREDEXCHANGE": {
                    // The parameter is "exchangeId=payNo" or just "exchangeId". For example,
                    // "E1=P9" sets payNo to P9 and "E1" leaves it null.
                    String params = getCommParam(curRow.getContext()).trim();
                    LOG.error("修复单据参数: " + params);
                    String[] param = params.split("\\=");
                    String exchangeId = param[0];
                    String payNo = null;
                    if (param.length > 1) {
                        payNo = param[1];
                    }
                    LOG.error("修复退换货单据SALES_ID=" + exchangeId);
                    repairedExchange(exchangeId, curRow.getCreateDate(), payNo, curRow.getDataId());
                    break;
                }

                case "GETPOSLOG": {
                    GetLogFileToOSS(curRow);
                    break;
                }
                // The parameter is "TYPE==tip" or just "TYPE". For example, "asar==msg" gives type
                // ASAR and tip msg; "JAR" gives type JAR with JAR_TIPS. An empty parameter does
                // nothing.
                case "RESTARTPOS": {
                    String context = getCommParam(curRow.getContext());
                    if (!StringUtils.isNullOrEmpty(context)) {
                        String commType = getCommType(context);
                        String tips = getCommParamTips(context, commType);
                        boolean obj = (boolean) Global.getContext(CMD, false);
                        String restartPosType = CMD + "_TYPE_" + commType;
                        String restartPosTips = CMD + "_TIPS_" + commType;
                        boolean restartPosDownload = false;
                        // For ASAR only: while RESTARTPOS_DOWNLOAD is true, the command changes no
                        // flags at all.
                        if ("ASAR".equals(commType)) {
                            restartPosDownload = (boolean) Global.getContext("RESTARTPOS_DOWNLOAD", false);
                        }
                        // Both branches end with RESTARTPOS_TYPE_<type> set to true. The tip is
                        // then stored under RESTARTPOS_TIPS_<type>, where getRestartPosTips and
                        // setRestartPosTypeValueFalse read it.
                        if (!restartPosDownload) {
                            if (!obj) {
                                Global.putContex(restartPosType, true);
                            } else {
                                boolean typeBoolean = (boolean) Global.getContext(restartPosType, false);
                                if (!typeBoolean) {
                                    Global.putContex(restartPosType, true);
                                }
                            }
                            Global.putContex(restartPosTips, tips);
                        }
                    }
                    break;
                }
                // Unknown command names are logged as ERROR with the name in status_desc. The row
                // is still removed from the queue with the rest.
                default: {
                    curRow.setStatus("ERROR");
                    curRow.setStatusTime(Global.getCurDateTime());
                    curRow.setStatusDesc("指令未定义:" + CMD);
                }
            }
        } else {
            LOG.error("错误指令:" + curRow.getContext());
            curRow.setStatus("ERROR");
            curRow.setStatusTime(Global.getCurDateTime());
            curRow.setStatusDesc("错误指令");
        }
    }

    /**
     * Reports RESTARTPOS_DOWNLOAD, false when unset, wrapped in a success JSON.
     */
    public synchronized static String getRestartPosDownloadValue() {
        boolean restartPosDownload = (boolean) Global.getContext("RESTARTPOS_DOWNLOAD", false);
        String updateJarResult = JSON.toJSONString(JsonResultFactory.success("查询是否正在下载asar成功", restartPosDownload));
        return updateJarResult;
    }
    /**
     * Collects the general RESTARTPOS flag and the ASAR and JAR type flags, each false when unset,
     * into one success JSON.
     */
    public synchronized static String getRestartPosList() {
        boolean restartPos = (boolean) Global.getContext("RESTARTPOS", false);
        boolean restartPosTypeAsar = (boolean) Global.getContext("RESTARTPOS_TYPE_ASAR", false);

        boolean restartPosTypeJar = (boolean) Global.getContext("RESTARTPOS_TYPE_JAR", false);

        Map<String, Boolean> map = new HashMap<>();
        map.put("restartPos", restartPos);
        map.put("restartPosTypeAsar", restartPosTypeAsar);
        map.put("restartPosTypeJar", restartPosTypeJar);
        String posList = JSON.toJSONString(JsonResultFactory.success("获取是否需要升级成功", map));
        return posList;
    }

    /**
     * Returns the stored tip for the given type. The ASAR type defaults to ASAR_TIPS and any other
     * type to JAR_TIPS.
     */
    public static String getRestartPosTips(String restartPosType) {
        String tips = "";
        if ("ASAR".equals(restartPosType)) {
            tips = (String) Global.getContext("RESTARTPOS_TIPS_" + restartPosType, ASAR_TIPS);
        } else {
            tips = (String) Global.getContext("RESTARTPOS_TIPS_" + restartPosType, JAR_TIPS);
        }
        String updateJarResult = JSON.toJSONString(JsonResultFactory.success("查询重启提示信息成功", tips));
        return updateJarResult;
    }


    /**
     * Clears the flag for one restart type and, for ASAR, also the download flag. boolValue "true"
     * raises the general RESTARTPOS flag. The returned tip follows the same defaults as
     * getRestartPosTips.
     */
    public static synchronized String setRestartPosTypeValueFalse(String restartPosType, String boolValue) {
        Global.putContex("RESTARTPOS_TYPE_" + restartPosType, false);
        if ("ASAR".equals(restartPosType)) {
            Global.putContex("RESTARTPOS_DOWNLOAD", false);
        }
        if ("true".equals(boolValue)) {
            Global.putContex("RESTARTPOS", true);
        }
        String tips = "";
        if ("ASAR".equals(restartPosType)) {
            tips = (String) Global.getContext("RESTARTPOS_TIPS_" + restartPosType, ASAR_TIPS);
        } else {
            tips = (String) Global.getContext("RESTARTPOS_TIPS_" + restartPosType, JAR_TIPS);
        }
        String updateJarResult = JSON.toJSONString(JsonResultFactory.success("修改升级标记成功", tips));
        return updateJarResult;
    }

    public static synchronized void setRestartPosDownloadValueFalse() {
        Global.putContex("RESTARTPOS_DOWNLOAD", false);
    }


    /**
     * Handles FLUSHTABLE. The parameter names a configured table, and its config is passed as JSON
     * to Global.repairH2DB, whose result becomes the row's status_desc.
     */
    private static void flushTable(SynArmToPos curRow) throws SQLException {


        @SuppressWarnings("unchecked")
        Map<String, SynTableConfig> synTableCfg = (Map<String, SynTableConfig>) Global.getContext("synTableCfg");
        String sTableName = getCommParam(curRow.getContext());
        if (StringUtils.isNullOrEmpty(sTableName)) {
            curRow.setStatus("ERROR");
            curRow.setStatusTime(Global.getCurDateTime());
            curRow.setStatusDesc("指令未错误定义:" + curRow.getContext());
            return;
        }
        // The name is lower-cased before lookup, matching how initSynTableConifg keys the map.
        SynTableConfig tableConfig = synTableCfg.get(sTableName.toLowerCase());
        if (null == tableConfig) {
            curRow.setStatus("ERROR");
            curRow.setStatusTime(Global.getCurDateTime());
            curRow.setStatusDesc("表参数未定义错误定义:" + curRow.getContext());
            return;
        }
        curRow.setStatusDesc(Global.repairH2DB(JSON.toJSONString(tableConfig)));
    }

    /**
     * The parameter is "salesId=payNo" or just "salesId". For example, "S1=P9" repairs S1 with pay
     * number P9; "S1" passes null.
     */
    private static void repairedSales(SynArmToPos curRow) throws SQLException {
        String params = getCommParam(curRow.getContext()).trim();
        LOG.error("修复单据参数: " + params);
        String[] param = params.split("\\=");
        String salesId = param[0];
        String payNo = null;
        if (param.length > 1) {
            payNo = param[1];
        }
        LOG.error("修复单据SALES_ID=" + salesId);
        fixRefundSales(salesId, curRow.getCreateDate(), payNo, curRow.getDataId());
    }
    /**
     * Marks a sale, and the records tied to it, as paid. It opens its own local and MySQL
     * connections instead of using the shared ones. Each update tries the local database first and
     * falls back to MySQL when no local row changed. Any failed step rolls back and returns; on
     * success local commits before MySQL.
     */
    private static void fixRefundSales(String salesId, String createDate, String payNo, String dataId) {
        Connection mysqlConn = null;
        Connection conn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            conn = DataBaseHelper.getLocalH2DBConn();
            User currentUser = (User) Global.getContext("currentUser");
            int updateCount = 0;

            // Local first, remote only on zero: an update count of 0 or less means no row matched
            // locally.
            updateCount = DataBaseHelper.update(conn, "updateGoodsSalesDetail", salesId);
            if (updateCount <= 0) {
                updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesDetail", salesId);
            }
            // Needs a logged-in user in the context. Its office id scopes the pay lookup, which
            // falls back to MySQL when nothing is found locally.
            List<GoodsSalesPay> payList = DataBaseHelper.queryAll(conn, GoodsSalesPay.class, "selectGoodsSalesPay", new Object[]{salesId, currentUser.getOfficeId()});
            if (CommonUtils.isEmptyForList(payList)) {
                payList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPay.class, "selectGoodsSalesPay", new Object[]{salesId, currentUser.getOfficeId()});
            }
            // Online pay rows get payNo; all others get null. The loop stops at the first row that
            // updates nowhere, and the check below then rolls back.
            for (GoodsSalesPay salesPay : payList) {
                if ("online".equals(salesPay.getPayStatus())) {
                    updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayById", payNo, salesPay.getId());
                    if (updateCount <= 0) {
                        updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayById", payNo, salesPay.getId());
                    }
                } else {
                    updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayById", null, salesPay.getId());
                    if (updateCount <= 0) {
                        updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayById", null, salesPay.getId());
                    }
                }
                if (updateCount <= 0) {
                    break;
                }
            }

            if (updateCount <= 0) {
                LOG.error("修复单据更新goods_sales_pay失败");
                conn.rollback();
                mysqlConn.rollback();
                return;
            }


            updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayDetail", salesId);

            if (updateCount <= 0) {
                updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayDetail", salesId);
            }


            if (updateCount <= 0) {
                LOG.error("修复单据更新goods_sales_pay_detail失败");
                conn.rollback();
                mysqlConn.rollback();
                return;
            }


            // With an operator in dataId, remarks become "<createDate>-...【<dataId>】" via
            // updateGoodsSales.remarks; without one, updateGoodsSales runs.
            if (!StringUtils.isNullOrEmpty(dataId)) {
                String remarks = createDate + "-后台人工修复,操作员【" + dataId + "】";
                updateCount = DataBaseHelper.update(conn, "updateGoodsSales.remarks", remarks, salesId);
            } else {
                updateCount = DataBaseHelper.update(conn, "updateGoodsSales", salesId);
            }


            // The goods_sales update runs only on the local database, and this failure path rolls
            // back only the local connection.
            if (updateCount <= 0) {
                LOG.error("修复单据更新goods_sales失败");
                conn.rollback();
                return;
            }
            // The branches below depend on the sale reread from the local database. A null result
            // skips them and the exchange branch.
            GoodsSales goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesId});

            // salesType "2": any deposit picks recorded against this sale are reversed. Then
            // tickets tied to the original sale, and to the external sale for preActivitySales,
            // are marked and recycled.
            if (null != goodsSales && "2".equals(goodsSales.getSalesType())) {
                List<GoodsSalesDepositPick> returnTempPickList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDepositPick.class, "goodsSalesDepositPickTemp.queryByOccurrSalesNo", new Object[]{salesId});
                if (null == returnTempPickList || returnTempPickList.size() == 0) {
                } else {
                    LOG.error("修复退货单号的数据:{}", salesId);
                    String wholeFlag = returnTempPickList.get(0).getWholeFlag();
                    String oriSalesNo = returnTempPickList.get(0).getSalesId();
                    GoodsSales newGoodsSales = new GoodsSales();
                    newGoodsSales.setSalesNo(oriSalesNo);
                    List<GoodsSalesDetail> returnDepositSalesDetailList = new ArrayList<>();
                    // Each pick stores its detail line as JSON in pickInfo. All picks are reversed
                    // against the sales number of the first pick, using its whole flag.
                    for (GoodsSalesDepositPick pickItem : returnTempPickList) {
                        String pickInfo = pickItem.getPickInfo();
                        GoodsSalesDetail goodsSalesDetail = JSON.parseObject(pickInfo, GoodsSalesDetail.class);
                        returnDepositSalesDetailList.add(goodsSalesDetail);
                    }
                    DepositSalesUtils.refundPickType(conn, mysqlConn, newGoodsSales, returnDepositSalesDetailList, "returnGoods", wholeFlag);

                    DataBaseHelper.update(mysqlConn, "goodsSalesDepositPickTemp.updateDelFlag", "退款回调成功", currentUser.getId(), Global.getCurDateTime(), salesId);
                }

                List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodTicketBySaleNo.queryByOneline", new Object[]{goodsSales.getOriSalesNo()});
                if (CommonUtils.isEmpty(goodsSendTicketList)) {
                    goodsSendTicketList = new ArrayList<>();
                }
                if (!StringUtils.isNullOrEmpty(goodsSales.getExternalSaleNo()) && "preActivitySales".equals(goodsSales.getExField18())) {
                    List<GoodsTicket> preTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodTicketBySaleNo.queryByOneline", new Object[]{goodsSales.getExternalSaleNo()});
                    if (CommonUtils.isNotEmpty(preTicketList)) {
                        goodsSendTicketList.addAll(preTicketList);
                    }
                }
                if (CommonUtils.isNotEmpty(goodsSendTicketList)) {
                    int ticketSize = goodsSendTicketList.size();
                    // Each row binds the seven parameters of salesRefundSendTicket.update in this
                    // order: status, null, update by, update date, remarks, "1", ticket id.
                    Object[][] ticketUpdateArray = new Object[ticketSize][7];
                    int ii = 0;
                    for (GoodsTicket ticket : goodsSendTicketList) {
                        ticket.setStatus("03");
                        ticketUpdateArray[ii][0] = "03";
                        ticketUpdateArray[ii][1] = null;
                        ticketUpdateArray[ii][2] = ticket.getUpdateBy();
                        ticketUpdateArray[ii][3] = ticket.getUpdateDate();
                        ticketUpdateArray[ii][4] = ticket.getRemarks();
                        ticketUpdateArray[ii][5] = "1";
                        ticketUpdateArray[ii][6] = ticket.getId();
                        ii++;
                    }
                    // Every ticket is recalled through the ticket service with the sale's member
                    // id, then queued with addTicket. The batch update on MySQL comes last.
                    for (GoodsTicket ticket : goodsSendTicketList) {
                        YouZanGoodsTicketService.recallYouZanTicket(ticket, goodsSales.getMemberId());
                    }
                    GoodsTicketSynPrmUtils.addTicket(goodsSendTicketList);
                    DataBaseHelper.batchSave(mysqlConn, "salesRefundSendTicket.update", ticketUpdateArray);
                }
                GoodsSendTicketRelsUtils.updateRecycleFlag(mysqlConn, goodsSales.getOriSalesNo(), TicketRecycleFlagEnum.RECYCLED);
            } else if (null != goodsSales && !"2".equals(goodsSales.getSalesType())) {
                MsGoodsTakeOut takeOut = DataBaseHelper.queryOne(mysqlConn, MsGoodsTakeOut.class, "goodsTakeOut.selectBySalesNo", new Object[]{salesId});
                if (takeOut != null && "0".equals(takeOut.getPayStatus()) && !"cancel".equals(takeOut.getStatus()) && "0".equals(takeOut.getDelFlag())) {
                    DataBaseHelper.update(conn, "salesPay.updateBySalesId", currentUser.getId(), Global.getCurDateTime(), salesId);
                    DataBaseHelper.update(conn, "goodsSalesPay.updateBySalesId", currentUser.getId(), Global.getCurDateTime(), takeOut.getId());
                    try {
                        String posPrepareGoods = Global.getPosProperties("pos.prepare.goods", "false");
                        // pos.prepare.goods=true passes true to updateMsSendGoodsOrderDef;
                        // otherwise false.
                        if ("true".equals(posPrepareGoods)) {
                            GoodsBaseUtils.updateMsSendGoodsOrderDef(mysqlConn, conn, salesId, true, currentUser);
                        } else {
                            GoodsBaseUtils.updateMsSendGoodsOrderDef(mysqlConn, conn, salesId, false, currentUser);
                        }
                    } catch (Exception exception) {
                        LOG.error("提取单数据修复失败", exception);
                    }
                }

                // For a preGoodsSales sale with an external number, the pre-sales order is marked
                // done and its stock is returned.
                if (null != goodsSales && "preGoodsSales".equals(goodsSales.getExField18()) && !StringUtils.isNullOrEmpty(goodsSales.getExternalSaleNo())) {
                    PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mysqlConn, PreSalesOrder.class, "preSalesOrder.selectOne", new Object[]{goodsSales.getExternalSaleNo()});
                    if (null == preSalesOrder) {
                        LOG.error("不存在预售单号：" + goodsSales.getExternalSaleNo());
                    } else {
                        DataBaseHelper.update(mysqlConn, "preSalesOrder.updateOrderOk", currentUser.getId(), preSalesOrder.getId());

                        List<GoodsSalesDetail> preSalesGoodsList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class, "preSalesOrderDetail.selectList", new Object[]{preSalesOrder.getId()});
                        if (CommonUtils.isNotEmptyForList(preSalesGoodsList)) {
                            PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
                            stockRequest.setSalesType(preSalesOrder.getActivityType());
                            stockRequest.setShopId(goodsSales.getSalesdepartId());
                            List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
                            for (GoodsSalesDetail goodsItem : preSalesGoodsList) {
                                PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                                infoRequest.setGoodsId(goodsItem.getGoodsId());
                                // Quantities are sent negated, e.g. a detail line with salesNumber
                                // 2 becomes -2.
                                infoRequest.setSalesNumber(-goodsItem.getSalesNumber());
                                goodsList.add(infoRequest);
                            }
                            stockRequest.setGoodsList(goodsList);
                            PreSalesOrderUtils.changeGoodsInvStock(stockRequest);
                        }
                    }
                } else if (null != goodsSales && "1".equals(goodsSales.getSalesType())) {
                    GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class, "goodsSalesDeposit.bySalesId.query", new Object[]{salesId});
                    if (null != goodsSalesDeposit && "0".equals(goodsSalesDeposit.getPayStatus())) {
                        DepositSalesUtils.updateDepositPayStatus(salesId, mysqlConn);
                        Long duePay = 0L;
                        // The DEPOSIT channel takes duePay from the sale; every other channel
                        // takes it from the deposit record.
                        if ("DEPOSIT".equals(goodsSales.getSalesChannelId())) {
                            duePay = goodsSales.getDuePay();
                        } else {
                            duePay = goodsSalesDeposit.getDuePay();
                        }
                        DepositSalesUtils.subGoodsDepositLinit(mysqlConn, currentUser.getOfficeId(), duePay);
                        DepositSalesUtils.updateOnlineDepositLimitDetail(mysqlConn, goodsSalesDeposit.getSalesdepartId(), goodsSalesDeposit.getSalesNo());
                    }
                }
            }

            // For an EXCHANGE sale, the linked exchange record is marked and its other sale is
            // repaired with the same local-then-remote steps. A missing exchange record ends the
            // method without a commit.
            if (null != goodsSales && "EXCHANGE".equals(goodsSales.getExField5())) {
                GoodsSalesRefundExchange exchange = DataBaseHelper.queryOne(conn, GoodsSalesRefundExchange.class, "goodsSalesRefundExchange.selectFromSalesId", new Object[]{salesId});
                if (null == exchange) {
                    LOG.error("查询商品退换货记录失败");
                    return;
                }
                // Sale type "2" repairs the exchange's goods sale; any other type repairs its
                // refund sale.
                if ("2".equals(goodsSales.getSalesType())) {
                    GoodsSales exchangeSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{exchange.getGoodsSalesId()});
                    DataBaseHelper.update(conn, "goodsSalesRefundExchange.update", currentUser.getId(), Global.getCurDateTime(), exchange.getId());
                    updateCount = DataBaseHelper.update(conn, "updateGoodsSalesDetail", exchange.getGoodsSalesId());
                    if (updateCount <= 0) {
                        updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesDetail", exchange.getGoodsSalesId());
                    }

                    payList = DataBaseHelper.queryAll(conn, GoodsSalesPay.class, "selectGoodsSalesPay", new Object[]{exchange.getGoodsSalesId(), currentUser.getOfficeId()});
                    if (CommonUtils.isEmptyForList(payList)) {
                        payList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPay.class, "selectGoodsSalesPay", new Object[]{exchange.getGoodsSalesId(), currentUser.getOfficeId()});
                    }
                    for (GoodsSalesPay salesPay : payList) {
                        if ("online".equals(salesPay.getPayStatus())) {
                            updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayById", payNo, salesPay.getId());
                            if (updateCount <= 0) {
                                updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayById", payNo, salesPay.getId());
                            }
                        } else {
                            updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayById", null, salesPay.getId());
                            if (updateCount <= 0) {
                                updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayById", null, salesPay.getId());
                            }
                        }
                        if (updateCount <= 0) {
                            break;
                        }
                    }
                    if (updateCount <= 0) {
                        LOG.error("修复单据更新goods_sales_pay失败");
                        conn.rollback();
                        mysqlConn.rollback();
                        return;
                    }

                    updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayDetail", exchange.getGoodsSalesId());
                    if (updateCount <= 0) {
                        updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayDetail", exchange.getGoodsSalesId());
                    }

                    if (updateCount <= 0) {
                        LOG.error("修复单据更新goods_sales_pay_detail失败");
                        conn.rollback();
                        mysqlConn.rollback();
                        return;
                    }

                    if (!StringUtils.isNullOrEmpty(dataId)) {
                        String remarks = createDate + "-后台人工修复,操作员【" + dataId + "】";
                        updateCount = DataBaseHelper.update(conn, "updateGoodsSales.remarks", remarks, exchange.getGoodsSalesId());
                    } else {
                        updateCount = DataBaseHelper.update(conn, "updateGoodsSales", exchange.getGoodsSalesId());
                    }
                    if (updateCount <= 0) {
                        LOG.error("修复单据更新goods_sales失败");
                        conn.rollback();
                        return;
                    }

                    MsGoodsTakeOut takeOut = DataBaseHelper.queryOne(mysqlConn, MsGoodsTakeOut.class, "goodsTakeOut.selectBySalesNo", new Object[]{salesId});
                    if (takeOut != null && "0".equals(takeOut.getPayStatus()) && !"cancel".equals(takeOut.getStatus()) && "0".equals(takeOut.getDelFlag())) {
                        DataBaseHelper.update(conn, "salesPay.updateBySalesId", currentUser.getId(), Global.getCurDateTime(), exchange.getGoodsSalesId());
                        DataBaseHelper.update(conn, "goodsSalesPay.updateBySalesId", currentUser.getId(), Global.getCurDateTime(), takeOut.getId());
                        try {
                            String posPrepareGoods = Global.getPosProperties("pos.prepare.goods", "false");
                            if ("true".equals(posPrepareGoods)) {
                                GoodsBaseUtils.updateMsSendGoodsOrderDef(mysqlConn, conn, exchange.getGoodsSalesId(), true, currentUser);
                            } else {
                                GoodsBaseUtils.updateMsSendGoodsOrderDef(mysqlConn, conn, exchange.getGoodsSalesId(), false, currentUser);
                            }
                        } catch (Exception exception) {
                            LOG.error("提取单数据修复失败", exception);
                        }
                    }

                    if (null != exchangeSales && "1".equals(exchangeSales.getSalesType())) {
                        GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class, "goodsSalesDeposit.bySalesId.query", new Object[]{exchange.getGoodsSalesId()});
                        if (null != goodsSalesDeposit && "0".equals(goodsSalesDeposit.getPayStatus())) {
                            DepositSalesUtils.updateDepositPayStatus(exchange.getGoodsSalesId(), mysqlConn);
                            Long duePay = 0L;
                            if ("DEPOSIT".equals(exchangeSales.getSalesChannelId())) {
                                duePay = exchangeSales.getDuePay();
                            } else {
                                duePay = goodsSalesDeposit.getDuePay();
                            }

                            DepositSalesUtils.subGoodsDepositLinit(mysqlConn, currentUser.getOfficeId(), duePay);
                            DepositSalesUtils.updateOnlineDepositLimitDetail(mysqlConn, goodsSalesDeposit.getSalesdepartId(), goodsSalesDeposit.getSalesNo());
                        }
                    }

                    // Promotion account rows with status "0" are settled. A sale of type "2" uses
                    // operType "PR" with its original sales number; others use "P" with null.
                    List<GoodsSalesPromotionAcctBook> allAcctBookList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[]{salesId, "0"});
                    if (CommonUtils.isNotEmptyForList(allAcctBookList)) {
                        String oriSalesNo = null;
                        String operType = "P";
                        if ("2".equals(goodsSales.getSalesType())) {
                            operType = "PR";
                            oriSalesNo = goodsSales.getOriSalesNo();
                        }
                        GoodsBaseUtils.rechargeForPromotionUpdate(conn, mysqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser,
                                goodsSales.getMemberId(), goodsSales.getMemberNo(), goodsSales.getId(), goodsSales.getGuideId(), oriSalesNo, operType);
                    }
                    if (null != exchangeSales) {
                        allAcctBookList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[]{exchangeSales.getId(), "0"});
                        if (CommonUtils.isNotEmptyForList(allAcctBookList)) {
                            String oriSalesNo = null;
                            String operType = "P";
                            if ("2".equals(exchangeSales.getSalesType())) {
                                operType = "PR";
                                oriSalesNo = exchangeSales.getOriSalesNo();
                            }
                            GoodsBaseUtils.rechargeForPromotionUpdate(conn, mysqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser,
                                    exchangeSales.getMemberId(), exchangeSales.getMemberNo(), exchangeSales.getId(), exchangeSales.getGuideId(), oriSalesNo, operType);
                        }
                    }

                    // Refund cash is saved only for a type "2" sale, on both connections.
                    if (null != goodsSales && "2".equals(goodsSales.getSalesType())) {
                        GoodsBaseRefundCash.onlinePaySuccessSaveRefundCash(mysqlConn, conn, salesId);
                    }
                } else {
                    DataBaseHelper.update(conn, "goodsSalesRefundExchange.update", currentUser.getId(), Global.getCurDateTime(), exchange.getId());
                    updateCount = DataBaseHelper.update(conn, "updateGoodsSalesDetail", exchange.getRefundSalesId());
                    if (updateCount <= 0) {
                        updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesDetail", exchange.getRefundSalesId());
                    }

                    payList = DataBaseHelper.queryAll(conn, GoodsSalesPay.class, "selectGoodsSalesPay", new Object[]{exchange.getRefundSalesId(), currentUser.getOfficeId()});
                    if (CommonUtils.isEmptyForList(payList)) {
                        payList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPay.class, "selectGoodsSalesPay", new Object[]{exchange.getRefundSalesId(), currentUser.getOfficeId()});
                    }
                    for (GoodsSalesPay salesPay : payList) {
                        if ("online".equals(salesPay.getPayStatus())) {
                            updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayById", payNo, salesPay.getId());
                            if (updateCount <= 0) {
                                updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayById", payNo, salesPay.getId());
                            }
                        } else {
                            updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayById", null, salesPay.getId());
                            if (updateCount <= 0) {
                                updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayById", null, salesPay.getId());
                            }
                        }
                        if (updateCount <= 0) {
                            break;
                        }
                    }
                    if (updateCount <= 0) {
                        LOG.error("修复单据更新goods_sales_pay失败");
                        conn.rollback();
                        mysqlConn.rollback();
                        return;
                    }

                    updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayDetail", exchange.getRefundSalesId());
                    if (updateCount <= 0) {
                        updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayDetail", exchange.getRefundSalesId());
                    }

                    if (updateCount <= 0) {
                        LOG.error("修复单据更新goods_sales_pay_detail失败");
                        conn.rollback();
                        mysqlConn.rollback();
                        return;
                    }

                    if (!StringUtils.isNullOrEmpty(dataId)) {
                        String remarks = createDate + "-后台人工修复,操作员【" + dataId + "】";
                        updateCount = DataBaseHelper.update(conn, "updateGoodsSales.remarks", remarks, exchange.getRefundSalesId());
                    } else {
                        updateCount = DataBaseHelper.update(conn, "updateGoodsSales", exchange.getRefundSalesId());
                    }
                    if (updateCount <= 0) {
                        LOG.error("修复单据更新goods_sales失败");
                        conn.rollback();
                        return;
                    }
                    List<GoodsSalesDepositPick> returnTempPickList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDepositPick.class, "goodsSalesDepositPickTemp.queryByOccurrSalesNo", new Object[]{exchange.getRefundSalesId()});
                    if (null == returnTempPickList || returnTempPickList.size() == 0) {
                    } else {
                        LOG.error("修复退货单号的数据:{}", salesId);
                        String wholeFlag = returnTempPickList.get(0).getWholeFlag();
                        String oriSalesNo = returnTempPickList.get(0).getSalesId();
                        GoodsSales newGoodsSales = new GoodsSales();
                        newGoodsSales.setSalesNo(oriSalesNo);
                        List<GoodsSalesDetail> returnDepositSalesDetailList = new ArrayList<GoodsSalesDetail>();
                        for (GoodsSalesDepositPick pickItem : returnTempPickList) {
                            String pickInfo = pickItem.getPickInfo();
                            GoodsSalesDetail goodsSalesDetail = JSON.parseObject(pickInfo, GoodsSalesDetail.class);
                            returnDepositSalesDetailList.add(goodsSalesDetail);
                        }
                        DepositSalesUtils.refundPickType(conn, mysqlConn, newGoodsSales, returnDepositSalesDetailList, "returnGoods", wholeFlag);

                        DataBaseHelper.update(mysqlConn, "goodsSalesDepositPickTemp.updateDelFlag", "退款回调成功", currentUser.getId(), Global.getCurDateTime(), exchange.getRefundSalesId());
                    }

                    GoodsSales exchangeSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{exchange.getRefundSalesId()});
                    if (null != exchangeSales) {
                        List<GoodsSalesPromotionAcctBook> allAcctBookList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[]{exchangeSales.getId(), "0"});
                        if (CommonUtils.isNotEmptyForList(allAcctBookList)) {
                            String oriSalesNo = null;
                            String operType = "P";
                            if ("2".equals(exchangeSales.getSalesType())) {
                                operType = "PR";
                                oriSalesNo = exchangeSales.getOriSalesNo();
                            }
                            GoodsBaseUtils.rechargeForPromotionUpdate(conn, mysqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser,
                                    exchangeSales.getMemberId(), exchangeSales.getMemberNo(), exchangeSales.getId(), exchangeSales.getGuideId(), oriSalesNo, operType);
                        }
                    }
                    List<GoodsSalesPromotionAcctBook> allAcctBookList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[]{goodsSales.getId(), "0"});
                    if (CommonUtils.isNotEmptyForList(allAcctBookList)) {
                        String oriSalesNo = null;
                        String operType = "P";
                        if ("2".equals(goodsSales.getSalesType())) {
                            operType = "PR";
                            oriSalesNo = goodsSales.getOriSalesNo();
                        }
                        GoodsBaseUtils.rechargeForPromotionUpdate(conn, mysqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser,
                                goodsSales.getMemberId(), goodsSales.getMemberNo(), goodsSales.getId(), goodsSales.getGuideId(), oriSalesNo, operType);
                    }
                    if (null != exchangeSales && "2".equals(exchangeSales.getSalesType())) {
                        GoodsBaseRefundCash.onlinePaySuccessSaveRefundCash(mysqlConn, conn, exchange.getRefundSalesId());
                    }
                }
            } else {
                // Without an exchange, only the promotion settlement and, for type "2", the refund
                // cash step remain.
                if (null != goodsSales) {
                    List<GoodsSalesPromotionAcctBook> allAcctBookList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[]{salesId, "0"});
                    if (CommonUtils.isNotEmptyForList(allAcctBookList)) {
                        String oriSalesNo = null;
                        String operType = "P";
                        if ("2".equals(goodsSales.getSalesType())) {
                            operType = "PR";
                            oriSalesNo = goodsSales.getOriSalesNo();
                        }
                        GoodsBaseUtils.rechargeForPromotionUpdate(conn, mysqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser,
                                goodsSales.getMemberId(), goodsSales.getMemberNo(), salesId, goodsSales.getGuideId(), oriSalesNo, operType);
                    }
                }
                if (null != goodsSales && "2".equals(goodsSales.getSalesType())) {
                    GoodsBaseRefundCash.onlinePaySuccessSaveRefundCash(mysqlConn, conn, salesId);
                }
            }
            // Local commits before MySQL. Ticket sync runs only after the MySQL commit so it sees
            // the saved ticket updates.
            if (null != conn) {
                conn.commit();
            }

            if (null != mysqlConn) {
                mysqlConn.commit();
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mysqlConn);
            }
        } catch (Exception e) {
            LOG.error("退货寄存数据修复失败");
            e.printStackTrace();
            try {
                conn.rollback();
                mysqlConn.rollback();
            } catch (Exception e1) {
                LOG.error("事务回滚失败");
                e.printStackTrace();
            }
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    /**
     * Repairs both sales of an exchange record: first its goods sale, then its refund sale. Each
     * gets the local-then-remote updates used by fixRefundSales. Follow-up steps then cover
     * tickets, deposits, pre-sales stock, promotions and refund cash. A logged-in user is needed.
     */
    private static void repairedExchange(String exchangeId, String createDate, String payNo, String dataId) {
        Connection mysqlConn = null;
        Connection conn = null;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            mysqlConn = DataBaseHelper.getMysqlConn();
            GoodsSalesRefundExchange exchange = DataBaseHelper.queryOne(conn, GoodsSalesRefundExchange.class, "goodsSalesRefundExchange.select", new Object[]{exchangeId});
            if (null == exchange) {
                LOG.error("查询商品退换货记录失败");
                return;
            }

            String salesId = exchange.getGoodsSalesId();
            String date = Global.getCurDateTime();
            User currentUser = (User) Global.getContext("currentUser");
            int updateCount = 0;

            // The exchange record itself is marked updated by the current user before any sale is
            // touched.
            DataBaseHelper.update(conn, "goodsSalesRefundExchange.update", currentUser.getId(), date, exchangeId);
            updateCount = DataBaseHelper.update(conn, "updateGoodsSalesDetail", salesId);
            if (updateCount <= 0) {
                updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesDetail", salesId);
            }

            // Ticket recycling is keyed by the exchange's original sales id, not by either
            // repaired sale.
            GoodsSendTicketRelsUtils.updateRecycleFlag(mysqlConn, exchange.getOriginalSalesId(), TicketRecycleFlagEnum.RECYCLED);

            List<GoodsSalesPay> payList = DataBaseHelper.queryAll(conn, GoodsSalesPay.class, "selectGoodsSalesPay", new Object[]{salesId, currentUser.getOfficeId()});
            if (CommonUtils.isEmptyForList(payList)) {
                payList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPay.class, "selectGoodsSalesPay", new Object[]{salesId, currentUser.getOfficeId()});
            }
            for (GoodsSalesPay salesPay : payList) {
                if ("online".equals(salesPay.getPayStatus())) {
                    updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayById", payNo, salesPay.getId());
                    if (updateCount <= 0) {
                        updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayById", payNo, salesPay.getId());
                    }
                } else {
                    updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayById", null, salesPay.getId());
                    if (updateCount <= 0) {
                        updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayById", null, salesPay.getId());
                    }
                }
                if (updateCount <= 0) {
                    break;
                }
            }

            if (updateCount <= 0) {
                LOG.error("修复单据更新goods_sales_pay失败");
                conn.rollback();
                mysqlConn.rollback();
                return;
            }

            updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayDetail", salesId);
            if (updateCount <= 0) {
                updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayDetail", salesId);
            }


            if (updateCount <= 0) {
                LOG.error("修复单据更新goods_sales_pay_detail失败");
                conn.rollback();
                mysqlConn.rollback();
                return;
            }

            if (!StringUtils.isNullOrEmpty(dataId)) {
                String remarks = createDate + "-后台人工修复,操作员【" + dataId + "】";
                updateCount = DataBaseHelper.update(conn, "updateGoodsSales.remarks", remarks, salesId);
            } else {
                updateCount = DataBaseHelper.update(conn, "updateGoodsSales", salesId);
            }

            if (updateCount <= 0) {
                LOG.error("修复单据更新goods_sales失败");
                conn.rollback();
                return;
            }

            // The same pay, pay-detail and goods_sales sequence now runs for the refund sale. A
            // failure here rolls back both connections (only local for goods_sales).
            String refundSalesId = exchange.getRefundSalesId();
            updateCount = DataBaseHelper.update(conn, "updateGoodsSalesDetail", refundSalesId);
            if (updateCount <= 0) {
                updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesDetail", refundSalesId);
            }


            payList = DataBaseHelper.queryAll(conn, GoodsSalesPay.class, "selectGoodsSalesPay", new Object[]{refundSalesId, currentUser.getOfficeId()});
            if (CommonUtils.isEmptyForList(payList)) {
                payList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPay.class, "selectGoodsSalesPay", new Object[]{refundSalesId, currentUser.getOfficeId()});
            }
            for (GoodsSalesPay salesPay : payList) {
                if ("online".equals(salesPay.getPayStatus())) {
                    updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayById", payNo, salesPay.getId());
                    if (updateCount <= 0) {
                        updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayById", payNo, salesPay.getId());
                    }
                } else {
                    updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayById", null, salesPay.getId());
                    if (updateCount <= 0) {
                        updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayById", null, salesPay.getId());
                    }
                }
                if (updateCount <= 0) {
                    break;
                }
            }

            if (updateCount <= 0) {
                LOG.error("修复退货单据更新goods_sales_pay失败");
                conn.rollback();
                mysqlConn.rollback();
                return;
            }


            updateCount = DataBaseHelper.update(conn, "updateGoodsSalesPayDetail", refundSalesId);
            if (updateCount <= 0) {
                updateCount = DataBaseHelper.update(mysqlConn, "updateGoodsSalesPayDetail", refundSalesId);
            }

            if (updateCount <= 0) {
                LOG.error("修复退货单据更新goods_sales_pay_detail失败");
                conn.rollback();
                mysqlConn.rollback();
                return;
            }


            if (!StringUtils.isNullOrEmpty(dataId)) {
                String remarks = createDate + "-后台人工修复,操作员【" + dataId + "】";
                updateCount = DataBaseHelper.update(conn, "updateGoodsSales.remarks", remarks, refundSalesId);
            } else {
                updateCount = DataBaseHelper.update(conn, "updateGoodsSales", refundSalesId);
            }

            if (updateCount <= 0) {
                LOG.error("修复退货单据更新goods_sales失败");
                conn.rollback();
                return;
            }
            // Deposit picks recorded against the refund sale are reversed and then marked done in
            // MySQL.
            List<GoodsSalesDepositPick> returnTempPickList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDepositPick.class, "goodsSalesDepositPickTemp.queryByOccurrSalesNo", new Object[]{refundSalesId});
            if (null == returnTempPickList || returnTempPickList.size() == 0) {

            } else {
                LOG.error("修复退货单号的数据:{}", refundSalesId);
                String wholeFlag = returnTempPickList.get(0).getWholeFlag();
                String oriSalesNo = returnTempPickList.get(0).getSalesId();
                GoodsSales goodsSales = new GoodsSales();
                goodsSales.setSalesNo(oriSalesNo);
                List<GoodsSalesDetail> returnDepositSalesDetailList = new ArrayList<GoodsSalesDetail>();
                for (GoodsSalesDepositPick pickItem : returnTempPickList) {
                    String pickInfo = pickItem.getPickInfo();
                    GoodsSalesDetail goodsSalesDetail = JSON.parseObject(pickInfo, GoodsSalesDetail.class);
                    returnDepositSalesDetailList.add(goodsSalesDetail);
                }
                DepositSalesUtils.refundPickType(conn, mysqlConn, goodsSales, returnDepositSalesDetailList, "returnGoods", wholeFlag);

                DataBaseHelper.update(mysqlConn, "goodsSalesDepositPickTemp.updateDelFlag", "退款回调成功", currentUser.getId(), Global.getCurDateTime(), refundSalesId);
            }

            // The take-out check is made for the goods sale, not the refund sale.
            MsGoodsTakeOut takeOut = DataBaseHelper.queryOne(mysqlConn, MsGoodsTakeOut.class, "goodsTakeOut.selectBySalesNo", new Object[]{salesId});
            if (takeOut != null && "0".equals(takeOut.getPayStatus()) && !"cancel".equals(takeOut.getStatus()) && "0".equals(takeOut.getDelFlag())) {
                DataBaseHelper.update(conn, "salesPay.updateBySalesId", currentUser.getId(), Global.getCurDateTime(), salesId);
                DataBaseHelper.update(conn, "goodsSalesPay.updateBySalesId", currentUser.getId(), Global.getCurDateTime(), takeOut.getId());
                try {
                    String posPrepareGoods = Global.getPosProperties("pos.prepare.goods", "false");
                    if ("true".equals(posPrepareGoods)) {
                        GoodsBaseUtils.updateMsSendGoodsOrderDef(mysqlConn, conn, salesId, true, currentUser);
                    } else {
                        GoodsBaseUtils.updateMsSendGoodsOrderDef(mysqlConn, conn, salesId, false, currentUser);
                    }
                } catch (Exception exception) {
                    LOG.error("提取单数据修复失败", exception);
                }
            }

            GoodsSales goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesId});
            if (null != goodsSales && "preGoodsSales".equals(goodsSales.getExField18()) && !StringUtils.isNullOrEmpty(goodsSales.getExternalSaleNo())) {
                PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mysqlConn, PreSalesOrder.class, "preSalesOrder.selectOne", new Object[]{goodsSales.getExternalSaleNo()});
                if (null == preSalesOrder) {
                    LOG.error("不存在预售单号：" + goodsSales.getExternalSaleNo());
                } else {
                    DataBaseHelper.update(mysqlConn, "preSalesOrder.updateOrderOk", currentUser.getId(), preSalesOrder.getId());

                    List<GoodsSalesDetail> preSalesGoodsList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class, "preSalesOrderDetail.selectList", new Object[]{preSalesOrder.getId()});
                    if (CommonUtils.isNotEmptyForList(preSalesGoodsList)) {
                        PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
                        stockRequest.setSalesType(preSalesOrder.getActivityType());
                        stockRequest.setShopId(goodsSales.getSalesdepartId());
                        List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
                        for (GoodsSalesDetail goodsItem : preSalesGoodsList) {
                            PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
                            infoRequest.setGoodsId(goodsItem.getGoodsId());
                            infoRequest.setSalesNumber(-goodsItem.getSalesNumber());
                            goodsList.add(infoRequest);
                        }
                        stockRequest.setGoodsList(goodsList);
                        PreSalesOrderUtils.changeGoodsInvStock(stockRequest);
                    }
                }
            } else if (null != goodsSales && "1".equals(goodsSales.getSalesType())) {
                GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class, "goodsSalesDeposit.bySalesId.query", new Object[]{salesId});
                if (null != goodsSalesDeposit && "0".equals(goodsSalesDeposit.getPayStatus())) {
                    DepositSalesUtils.updateDepositPayStatus(salesId, mysqlConn);
                    Long duePay = 0L;
                    if ("DEPOSIT".equals(goodsSales.getSalesChannelId())) {
                        duePay = goodsSales.getDuePay();
                    } else {
                        duePay = goodsSalesDeposit.getDuePay();
                    }
                    DepositSalesUtils.subGoodsDepositLinit(mysqlConn, currentUser.getOfficeId(), duePay);
                    DepositSalesUtils.updateOnlineDepositLimitDetail(mysqlConn, goodsSalesDeposit.getSalesdepartId(), goodsSalesDeposit.getSalesNo());
                }
            }

            // For the refund sale: promotions are settled, and tickets linked to its original sale
            // (and to its external sale for preActivitySales) are recalled and marked.
            GoodsSales goodsRefund = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{refundSalesId});
            if (null != goodsRefund) {
                List<GoodsSalesPromotionAcctBook> allAcctBookList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[]{refundSalesId, "0"});
                if (CommonUtils.isNotEmptyForList(allAcctBookList)) {
                    String oriSalesNo = null;
                    String operType = "P";
                    if ("2".equals(goodsRefund.getSalesType())) {
                        operType = "PR";
                        oriSalesNo = goodsRefund.getOriSalesNo();
                    }
                    GoodsBaseUtils.rechargeForPromotionUpdate(conn, mysqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser,
                            goodsRefund.getMemberId(), goodsRefund.getMemberNo(), refundSalesId, goodsRefund.getGuideId(), oriSalesNo, operType);
                }

                List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodTicketBySaleNo.queryByOneline", new Object[]{goodsRefund.getOriSalesNo()});
                if (CommonUtils.isEmpty(goodsSendTicketList)) {
                    goodsSendTicketList = new ArrayList<>();
                }
                if (!StringUtils.isNullOrEmpty(goodsRefund.getExternalSaleNo()) && "preActivitySales".equals(goodsRefund.getExField18())) {
                    List<GoodsTicket> preTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodTicketBySaleNo.queryByOneline", new Object[]{goodsRefund.getExternalSaleNo()});
                    if (CommonUtils.isNotEmpty(preTicketList)) {
                        goodsSendTicketList.addAll(preTicketList);
                    }
                }
                if (CommonUtils.isNotEmpty(goodsSendTicketList)) {
                    int ticketSize = goodsSendTicketList.size();
                    Object[][] ticketUpdateArray = new Object[ticketSize][7];
                    int ii = 0;
                    for (GoodsTicket ticket : goodsSendTicketList) {
                        ticket.setStatus("03");
                        ticketUpdateArray[ii][0] = "03";
                        ticketUpdateArray[ii][1] = null;
                        ticketUpdateArray[ii][2] = ticket.getUpdateBy();
                        ticketUpdateArray[ii][3] = ticket.getUpdateDate();
                        ticketUpdateArray[ii][4] = ticket.getRemarks();
                        ticketUpdateArray[ii][5] = "1";
                        ticketUpdateArray[ii][6] = ticket.getId();
                        ii++;
                    }
                    for (GoodsTicket ticket : goodsSendTicketList) {
                        YouZanGoodsTicketService.recallYouZanTicket(ticket, goodsRefund.getMemberId());
                    }
                    GoodsTicketSynPrmUtils.addTicket(goodsSendTicketList);
                    DataBaseHelper.batchSave(mysqlConn, "salesRefundSendTicket.update", ticketUpdateArray);
                }
            }

            if (null != goodsSales) {
                List<GoodsSalesPromotionAcctBook> allAcctBookList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPromotionAcctBook.class, "GoodsSalesPromotionAcctBook.selectBySalesIdAndStatus", new Object[]{salesId, "0"});
                if (CommonUtils.isNotEmptyForList(allAcctBookList)) {
                    String oriSalesNo = null;
                    String operType = "P";
                    if ("2".equals(goodsSales.getSalesType())) {
                        operType = "PR";
                        oriSalesNo = goodsSales.getOriSalesNo();
                    }
                    GoodsBaseUtils.rechargeForPromotionUpdate(conn, mysqlConn, allAcctBookList, false, Global.getCurDateTime(), currentUser,
                            goodsSales.getMemberId(), goodsSales.getMemberNo(), salesId, goodsSales.getGuideId(), oriSalesNo, operType);
                }
            }
            // Refund cash is saved for the refund sale whenever it exists locally, whatever its
            // type.
            if (null != goodsRefund) {
                GoodsBaseRefundCash.onlinePaySuccessSaveRefundCash(mysqlConn, conn, refundSalesId);
            }
            if (null != conn) {
                conn.commit();
            }

            if (null != mysqlConn) {
                mysqlConn.commit();
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mysqlConn);
            }
        } catch (Exception e) {
            LOG.error("退货寄存数据修复失败");
            e.printStackTrace();
            try {
                conn.rollback();
                mysqlConn.rollback();
            } catch (Exception e1) {
                LOG.error("事务回滚失败");
                e.printStackTrace();
            }
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mysqlConn);
        }

    }



    /**
     * Handles NOTICMSG. Notices older than two days are purged, then one notice row is inserted
     * from the context. The caller's commit saves it.
     */
    private static void insertNoticeMsg(SynArmToPos curRow) throws SQLException {
        DeleteNoticeMsg();
        String insertPosNotice = "insert into POS_NOTICE_MESSAGE(id,MESSAGE,MESSAGE_PARAM,STATUS,CREATE_TIME,RECEIVE_TIME,STATUS_TIME) values (?,?,?,?,?,?,?)";
        // This default array is used only when the context is empty. Its entries are null, so
        // message and parameter are then stored as null.
        String[] messages = new String[16];
        if (!StringUtils.isNullOrEmpty(curRow.getContext())) {
            // The whole context is split, command name included. For "NOTICMSG::hello::x::p" the
            // message is "hello" and the parameter "p".
            messages = curRow.getContext().split("::");
        }

        PreparedStatement pstH2DB = connH2DB.prepareStatement(insertPosNotice);
        // The id is the current date-time string followed by the next KEYSEQ value from the local
        // database.
        pstH2DB.setString(1, Global.getCurDateTime() + SequeneceHelper.getH2Sequenece("KEYSEQ",connH2DB));
        if (messages.length >= 2 && !StringUtils.isNullOrEmpty(messages[1])) {
            pstH2DB.setString(2, messages[1]);
        } else {
            pstH2DB.setString(2, null);
        }
        if (messages.length >= 4 && !StringUtils.isNullOrEmpty(messages[3])) {
            pstH2DB.setString(3, messages[3]);
        } else {
            pstH2DB.setString(3, null);
        }
        pstH2DB.setString(4, "0");
        pstH2DB.setString(5, curRow.getCreateDate());
        pstH2DB.setString(6, Global.getCurDateTime());
        pstH2DB.setString(7, Global.getCurDateTime());
        pstH2DB.execute();
        pstH2DB.close();
    }


    /**
     * Deletes notices whose RECEIVE_TIME is more than two days old, using H2's DATEADD.
     */
    private static void DeleteNoticeMsg() throws SQLException {
        String deleteNoticeMsg = "DELETE FROM POS_NOTICE_MESSAGE WHERE RECEIVE_TIME<DATEADD('DAY', -2, NOW())";
        Statement pstH2DB = connH2DB.createStatement();
        pstH2DB.execute(deleteNoticeMsg);
        pstH2DB.close();
    }

    /**
     * Returns the upper-cased text before the first "::". It throws when the separator is missing,
     * a case commandToPOS rules out before calling it.
     */
    private static String getComm(String cmd) {
        return cmd.substring(0, cmd.indexOf(COMMANDSEP)).toUpperCase();
    }

    /**
     * Returns the text after the first "::", possibly empty; e.g. "GETPOSLOG::3|x" gives "3|x".
     */
    private static String getCommParam(String cmd) {
        return cmd.substring(cmd.indexOf(COMMANDSEP) + COMMANDSEP.length(), cmd.length());
    }

    /**
     * Returns the upper-cased text before "==", or the whole string upper-cased when there is no
     * "==".
     */
    private static String getCommType(String cmd) {
        if (!StringUtils.isNullOrEmpty(cmd) && cmd.indexOf(POSCOMMANDSEP) > -1) {
            return cmd.substring(0, cmd.indexOf(POSCOMMANDSEP)).toUpperCase();
        } else {
            return cmd.toUpperCase();
        }
    }

    /**
     * Returns the text after "==". Without "==" it falls back to ASAR_TIPS for ASAR and JAR_TIPS
     * for any other type.
     */
    private static String getCommParamTips(String cmd, String restartPosType) {
        if (!StringUtils.isNullOrEmpty(cmd) && cmd.indexOf(POSCOMMANDSEP) > -1) {
            return cmd.substring(cmd.indexOf(POSCOMMANDSEP) + POSCOMMANDSEP.length(), cmd.length());
        } else {
            if ("ASAR".equals(restartPosType)) {
                return ASAR_TIPS;
            } else {
                return JAR_TIPS;
            }
        }
    }



    /**
     * Deletes local rows using the row's data_id as a raw where clause, e.g. "id='x'". Any SQL
     * error is logged as a warning and swallowed, so an UPDATE still goes on to insert.
     */
    private static void DeleteToPOS(SynArmToPos curRow) throws SQLException {
        try {

            String deletePosSql = "delete from " + curRow.getTableName();
            deletePosSql = deletePosSql + " where " + curRow.getDataId();
            Statement pstH2DB = connH2DB.createStatement();
            pstH2DB.execute(deletePosSql);
            pstH2DB.close();
        } catch (SQLException sqlExec) {
            LOG.warn("删除表" + curRow.getTableName() + "id=" + curRow.getDataId() + " 时记录不存在,忽略错误，继续执行 ");
        }

    }




    /**
     * Housekeeping run on the rounds where SELECT_MAC_COUNT is 1. It drops local log rows whose
     * status_time is over ten days old, and pos_pk_request rows older than one day. Errors are
     * only logged.
     */
    private static void DeleteToPOSlog() {

        Calendar rightNow = Calendar.getInstance();
        Calendar nowTime = Calendar.getInstance();
        try {
            rightNow.add(Calendar.DAY_OF_MONTH, -10);

            String deletePosLogSql = "delete from syn_arm_to_pos_log where status_time < ? ";
            // pk_tranid is compared with the millisecond time of one day ago, bound as a string,
            // so the comparison follows the column's type.
            String deleteRequestPkg = "delete from pos_pk_request  where pk_tranid < ? ";
            PreparedStatement pstH2DB = connH2DB.prepareStatement(deletePosLogSql);
            Date sqlDate = new Date(rightNow.getTimeInMillis());
            pstH2DB.setDate(1, sqlDate);
            pstH2DB.execute();
            pstH2DB = connH2DB.prepareStatement(deleteRequestPkg);
            nowTime.add(Calendar.DAY_OF_MONTH, -1);
            pstH2DB.setString(1, String.valueOf(nowTime.getTimeInMillis()));
            pstH2DB.execute();

            pstH2DB.close();

        } catch (SQLException sqlExec) {
            LOG.warn("删除表 syn_arm_to_pos_log Date=" + rightNow.getTime() + " 时记录不存在,忽略错误，继续执行 ", sqlExec);
        }

    }




    /**
     * Handles FLUSHDATA. It writes a marker row into the local log and raises REBOOTPOS. Because
     * DeleteToPOSlog removes only rows with status_time more than ten days old, a marker with a
     * later status_time survives that cleanup.
     */
    private static void flushData(SynArmToPos curRow) {


        try {
            // marker row with a far-future status time and an old create date
            String deletePosLogSql = "insert into syn_arm_to_pos_log(id,status_time,create_date) values (?,?,?)";
            PreparedStatement pstH2DB = connH2DB.prepareStatement(deletePosLogSql);
            pstH2DB.setLong(1, System.currentTimeMillis());
            pstH2DB.setString(2, "3016-08-01");
            pstH2DB.setString(3, "2000-08-08");
            pstH2DB.execute();
            pstH2DB.close();
            Global.putContex("REBOOTPOS", true);
            LOG.error("刷新表数据，重启POS");

        } catch (SQLException sqlExec) {
            LOG.error(sqlExec.getMessage());
        }

    }


    /**
     * Same marker insert as flushData, on a connection the caller owns. It neither commits nor
     * raises REBOOTPOS.
     */
    public static void FlushData(Connection connH2DB) {
        try {
            String deletePosLogSql = "insert into syn_arm_to_pos_log(id,status_time,create_date) values (?,?,?)";
            PreparedStatement pstH2DB = connH2DB.prepareStatement(deletePosLogSql);
            pstH2DB.setLong(1, System.currentTimeMillis());
            pstH2DB.setString(2, "3016-08-01");
            pstH2DB.setString(3, "2000-08-08");
            pstH2DB.execute();
            pstH2DB.close();

        } catch (SQLException sqlExec) {
            LOG.error(sqlExec.getMessage());
        }
    }

    /**
     * Writes a start-up row into the local log with the current time as both status and create
     * date, and commits it. Both connections it opens are closed in finally.
     */
    private static void WritePosStartLog() {
        Connection connH2 = null;
        Connection connMysql = null;
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            connH2 = DataBaseHelper.getLocalH2DBConn();
            String deletePosLogSql = "insert into syn_arm_to_pos_log(id,status_time,create_date) values (?,?,?)";
            PreparedStatement pstH2DB = connH2.prepareStatement(deletePosLogSql);
            pstH2DB.setLong(1, System.currentTimeMillis());
            pstH2DB.setString(2, Global.getCurDateTime());
            pstH2DB.setString(3, Global.getCurDateTime());
            pstH2DB.execute();
            connH2.commit();
            pstH2DB.close();

        } catch (SQLException sqlExec) {
            LOG.error(sqlExec.getMessage());
        } finally {
            try {
                DbUtils.close(connMysql);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(connH2);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }




    /**
     * Handles REPAIEDLOCALDB. It inserts the RepairdDB row into SYS_OFFICE_CONFIG and raises
     * REBOOTPOS. A second insert with the same id fails and is only logged.
     */
    private static void repairedData(SynArmToPos curRow) {
        try {
            String insertRepairedCommand = "INSERT INTO SYS_OFFICE_CONFIG(ID,ITEM_NAME,ITEM_KEY,ITEM_VALUE,DATA_TYPE,USEABLE,CATEGORY,OFFICE_ID,CREATE_BY,CREATE_DATE,DEL_FLAG) values('RepairdDB','autoRepaireDB','autoRepaireDB','autoRepaireDB','string','1','arm-pos.properties','*',1,NOW(),'0')";
            PreparedStatement pstH2DB = connH2DB.prepareStatement(insertRepairedCommand);
            pstH2DB.execute();
            pstH2DB.close();
            Global.putContex("REBOOTPOS", true);
            LOG.error("修单repairedData，重启POS");

        } catch (SQLException sqlExec) {
            LOG.error(sqlExec.getMessage());
        }

    }


    /**
     * Same insert and reboot flag as repairedData, on a caller-owned connection that the caller
     * must commit.
     */
    public static void initAllData(Connection connH2DB) {
        try {
            String insertRepairedCommand = "INSERT INTO SYS_OFFICE_CONFIG(ID,ITEM_NAME,ITEM_KEY,ITEM_VALUE,DATA_TYPE,USEABLE,CATEGORY,OFFICE_ID,CREATE_BY,CREATE_DATE,DEL_FLAG) values('RepairdDB','autoRepaireDB','autoRepaireDB','autoRepaireDB','string','1','arm-pos.properties','*',1,NOW(),'0')";
            PreparedStatement pstH2DB = connH2DB.prepareStatement(insertRepairedCommand);
            pstH2DB.execute();
            pstH2DB.close();
            Global.putContex("REBOOTPOS", true);
            LOG.error("修单repairedData，重启POS");

        } catch (SQLException sqlExec) {
            LOG.error(sqlExec.getMessage());
        }

    }
    /**
     * Removes the RepairdDB row inserted by repairedData or initAllData, on its own connection,
     * and commits.
     */
    public static void DeleteRepairedCommand() {
        Connection myH2DBConn = null;
        try {
            myH2DBConn = DataBaseHelper.getLocalH2DBConn();
            String deleteRepairedCommand = "DELETE FROM  SYS_OFFICE_CONFIG WHERE ID='RepairdDB'";
            PreparedStatement pstH2DB = myH2DBConn.prepareStatement(deleteRepairedCommand);
            pstH2DB.execute();
            myH2DBConn.commit();
            pstH2DB.close();
            DbUtils.close(myH2DBConn);

        } catch (SQLException sqlExec) {
            LOG.error(sqlExec.getMessage());
        } finally {
            try {
                DbUtils.close(myH2DBConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * Counts rows still waiting in the local syn_pos_to_arm queue. It returns 0 on any SQL error.
     */
    public static int getSynDataCount() {
        Connection myH2DBConn = null;
        try {
            myH2DBConn = DataBaseHelper.getLocalH2DBConn();
            String querySynPosTOARM = "select count(*) as dataNumber  from syn_pos_to_arm";
            PreparedStatement pst = myH2DBConn.prepareStatement(querySynPosTOARM);
            ResultSet result = pst.executeQuery();

            while (result.next()) {
                return result.getInt("dataNumber");
            }

            return 0;

        } catch (SQLException sqlExec) {
            LOG.error(sqlExec.getMessage());
            return 0;
        } finally {
            try {
                DbUtils.close(myH2DBConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }

    }



    /**
     * Replaces a local row by delete-then-insert. goods_inv_ctrl rows first pass their quantity
     * through GoodsInvCtrlUtils.synGoodsInvCtrlQuantity; when the returned number differs, the
     * local row is kept.
     */
    private static void UpdateToPOS(SynArmToPos curRow) throws SQLException {

        if (curRow.getTableName().equalsIgnoreCase("goods_inv_ctrl")) {
            try {
                Map<String, SynTableConfig> synTableCfg = (Map<String, SynTableConfig>) Global.getContext("synTableCfg");
                String columnStr = synTableCfg.get("goods_inv_ctrl").getColumnList();
                // Values map to columns by position. With columns "goods_id,office_id,quantity"
                // and context "g1^o1^5", quantity is read from index 2 as 5. Errors here are
                // logged and the replace goes ahead.
                String[] columnList = columnStr.split(",", -1);
                String tmpValue = curRow.getContext();
                String[] valueList = tmpValue.split("\\^", -1);
                Map<String, Integer> colMap = new HashMap<String, Integer>();
                for (int i = 0; i < columnList.length; i++) {
                    colMap.put(columnList[i].toLowerCase().trim(), i);
                }


                long quantity = Long.parseLong(valueList[colMap.get("quantity")]);
                long number = GoodsInvCtrlUtils.synGoodsInvCtrlQuantity(connH2DB, valueList[colMap.get("goods_id")], valueList[colMap.get("office_id")], valueList[colMap.get("check_salesid")], quantity);

                // stock still in transit: keep the local row
                if (quantity != number) {
                    LOG.error("quantity=" + quantity + " 计算在途后结果number=" + number);
                    return;
                }
            } catch (Exception e) {
                LOG.error("UpdateToPOS同步处理库存表失败", e);
            }
        }

        DeleteToPOS(curRow);
        InsertToPOS(curRow);
    }


    /**
     * Runs the row's context as DDL on the local database through DataBaseHelper.
     */
    private static void DBDDLToPOS(SynArmToPos curRow)
            throws SQLException {

        DataBaseHelper.DBDDLToPOS(connH2DB, curRow.getContext());
    }

    /**
     * An empty context becomes the condition " 1 = 1 ", so the whole table is covered. Both
     * connections go to DataBaseHelper.CoverToPOS.
     */
    private static void CoverToPOS(SynArmToPos curRow)
            throws SQLException {

        if (StringUtils.isNullOrEmpty(curRow.getContext())) {
            curRow.setContext(" 1 = 1 ");
        }
        DataBaseHelper.CoverToPOS(connH2DB, connMysql, curRow.getContext(), curRow.getTableName(), true);
    }

    /**
     * Asks the server, through the SynToPosTable call, for a data file of one table. It then
     * downloads and unpacks the file the same way RemoteFileToPOS does. It returns the reply body
     * with outFile and filePath added, or null on any failure.
     */
    public static Map<String, String> GetTableDataFile(String tableName) {
        Map<String, Object> paramObject = new HashMap<String, Object>();
        paramObject.put("tableName", tableName);
        paramObject.put("machineId", Global.getMachineId());
        paramObject.put("posShopId", Global.getContext("pos.shopId"));
        LOG.error("GetTableDataFile table_name=" + tableName);
        try {
            // An empty remote address in the POS config triggers Global.initGlobalCfg before the
            // call.
            if (Global.getPosConfigEnv("pos.http.config", "pos.http.remote.ip", "").equals("")) {
                Global.initGlobalCfg();
            }
            String results = HttpClientUtils.postMethod("SynToPosTable", paramObject);
            BodyContext<Map<String, String>> pkg = JSON.parseObject(results, new TypeReference<BodyContext<Map<String, String>>>() {
            });
            // A return code of "1111", case ignored, is treated as failure and yields null.
            if (pkg.getPackageHead().getReturnCode().equalsIgnoreCase("1111")) {
                LOG.error("SynToPosTable接口调用失败" + pkg.getPackageHead().getReturnMsg());
                return null;
            } else {
                LOG.error(JSON.toJSONString(results));
            }
            String fileName = pkg.getPackageBody().get("fileName");
            String filePath = Global.getAppDir()+fileName.substring(0, fileName.lastIndexOf("/"));
            File directory = new File(filePath);
            if (!directory.exists()) {
                directory.getAbsoluteFile().mkdirs();
            }

            LOG.error("调用SynToPosTable:" + fileName + "----" + filePath);
            CommonUtils.downloadFileOss(fileName, Global.getAppDir() + fileName);
            String outFile = Global.getAppDir() + fileName.replace(".zip", "");
            ZipFile zipFile = new ZipFile(Global.getAppDir() + fileName);
            zipFile.extractAll(filePath);
            List<FileHeader> list = zipFile.getFileHeaders();
            FileHeader fileHeader = list.get(0);
            if (null != fileHeader && null != fileHeader.getFileName()) {
                outFile = filePath + File.separator + fileHeader.getFileName();
                LOG.error("正在处理文件=" + outFile);
            }

            zipFile.close();
            if (null == outFile || !new File(outFile).exists()) {
                LOG.error("文件解压失败" + fileName);
                return null;
            }
            LOG.error("文件获取成功" + outFile);
            pkg.getPackageBody().put("outFile", outFile);
            pkg.getPackageBody().put("filePath", filePath);
            return pkg.getPackageBody();
        } catch (Exception e) {
            LOG.error("调用SynToPosTable:", e);
            return null;
        }

    }


    /**
     * Builds a literal insert from the row's context. Values are split on "^" with trailing
     * empties kept, single quotes are doubled and empty strings become NULL. For example "a^^O'B"
     * becomes values ('a',null,'O''B'). An empty or "*" column list inserts without column names,
     * so the values must follow the table's column order.
     */
    private static void InsertToPOS(SynArmToPos curRow) throws SQLException {
        String sqlTableAndField = "";
        String insertValue = "";
        String tmpValue = curRow.getContext().trim();

        String columnList = "*";
        @SuppressWarnings("unchecked")
        Map<String, SynTableConfig> synTableCfg = (Map<String, SynTableConfig>) Global.getContext("synTableCfg");
        columnList = synTableCfg.get(curRow.getTableName().toLowerCase()).getColumnList();
        if (columnList.isEmpty() || columnList.equals("*")) {
            sqlTableAndField = curRow.getTableName();
        } else {
            sqlTableAndField = curRow.getTableName() + " ( " + columnList + " )";
        }
        String[] valueList = tmpValue.split("\\^", -1);
        for (String value : valueList) {
            value = value.replaceAll("'", "''");
            if (value.equals("")) {
                insertValue = insertValue + "," + null;
            } else {
                insertValue = insertValue + ",'" + value + "'";
            }
        }
        insertValue = insertValue.substring(1);
        String insertPosSql = "insert into " + sqlTableAndField + " values (" + insertValue + ")";
        PreparedStatement pstH2DB = connH2DB.prepareStatement(insertPosSql);
        pstH2DB.execute();
        pstH2DB.close();
    }

    /**
     * Loads syn_table_config, ordered by syn_order, from the local (localDB) or remote database
     * into a LinkedHashMap. It creates each configured table locally, adds triggers for POS2ARM
     * tables, publishes the map as synTableCfg and then posts a NOTICE row to MySQL.
     */
    private static void initSynTableConifg(String type) throws SQLException {
        LinkedHashMap<String, SynTableConfig> synTableCfg = new LinkedHashMap<>();
        String sql = "select id ,syn_type,table_name,column_list,table_ddl,syn_group,syn_order,ifnull(cover_condition,'1=1') as cover_condition ,file_name,ifnull(syn_channel,'db') as syn_channel," +
                "remarks,del_flag from syn_table_config order by syn_order ";
        String initSyn = "insert into syn_pos_to_arm(id,syn_to,operation,table_name,tx_id,status_desc,context) values (?,'ARM','NOTICE','goods_sales',?,?,?)";
        try {
            Global.putContex("refreshSynTableCfg", "false");
            PreparedStatement pstSql;
            if (type.equals("localDB")) {
                pstSql = connH2DB.prepareStatement(sql);
            } else {
                pstSql = connMysql.prepareStatement(sql);
            }
            ResultSet rs = pstSql.executeQuery();
            while (rs.next()) {
                SynTableConfig synTableConfig = new SynTableConfig();
                synTableConfig.setId(rs.getString("id"));
                synTableConfig.setSynType(rs.getString("syn_type").trim());
                synTableConfig.setTableName(rs.getString("table_name").trim().toLowerCase());
                synTableConfig.setColumnList(rs.getString("column_list"));
                synTableConfig.setTableDdl(rs.getString("table_ddl"));
                // Every table with DDL except ARMPOS_SEQUENCE is created locally. A failure is
                // logged per table, so one bad DDL does not stop the others.
                if (null != synTableConfig.getTableDdl() && !synTableConfig.getTableName().equalsIgnoreCase("ARMPOS_SEQUENCE")) {
                    try {
                        LOG.error("syn Table: " + synTableConfig.getTableName());
                        DataBaseHelper.DBDDLToPOS(connH2DB, synTableConfig.getTableDdl());
                        if (synTableConfig.getSynType().equalsIgnoreCase("POS2ARM")) {
                            H2dbTrigger.createTrigger(synTableConfig.getTableName().toUpperCase(), connH2DB);
                        }
                    } catch (Exception e) {
                        LOG.error(synTableConfig.getTableName() + " 建表失败 ", e);
                    }
                }
                synTableConfig.setSynGroup(rs.getString("syn_group"));
                synTableConfig.setSynOrder(rs.getLong("syn_order"));
                synTableConfig.setCondition(rs.getString("cover_condition"));
                synTableConfig.setRemarks(rs.getString("remarks"));
                synTableConfig.setDelFlag(rs.getString("del_flag"));
                synTableConfig.setFileName(rs.getString("file_name"));
                synTableConfig.setSynChannel(rs.getString("syn_channel"));
                // Keys are lower-cased table names. The LinkedHashMap keeps syn_order as the
                // iteration order.
                synTableCfg.put(synTableConfig.getTableName().toLowerCase(), synTableConfig);
            }
            rs.close();

            Global.putContex("synTableCfg", synTableCfg);
            // refreshSynTableCfg reads "false" while loading and "true" afterwards; the catch also
            // sets "true" before rethrowing.
            Global.putContex("refreshSynTableCfg", "true");
            // The NOTICE row's id is date + machine id + the next local SYNSEQ value. It carries
            // the POS library version and system info.
            PreparedStatement mysqlPst = connMysql.prepareStatement(initSyn);
            mysqlPst.setString(1, Global.getDate() + Global.getMachineId() + SequeneceHelper.getH2Sequenece("SYNSEQ",connH2DB));
            mysqlPst.setString(2, Global.getMachineId());
            mysqlPst.setString(3, DataBaseHelper.getPosLibVersion());
            mysqlPst.setString(4, JSON.toJSONString(Global.WinSystemInfo()));
            mysqlPst.execute();
            connMysql.commit();
            mysqlPst.close();
        } catch (SQLException sqlExec) {
            Global.putContex("refreshSynTableCfg", "true");
            throw sqlExec;
        }

    }

    /**
     * For each processed row, inserts a log copy and then deletes the queue entry, with a
     * five-second timeout on each statement. A commit follows every row, so a failure part-way
     * leaves earlier rows moved and later ones still queued. An empty list does nothing.
     */
    private static void RemoveArmCommand(List<SynArmToPos> tempList) throws SQLException {
        if (tempList.size() <= 0) {
            return;
        }
        String deleteSql = "delete from  syn_arm_to_pos where id =? and syn_to=?";
        String insertSql = "insert into syn_arm_to_pos_log(id,syn_to,operation,context,create_date,table_name,data_id,tx_id,status,status_time,status_desc) values (?,?,?,?,?,?,?,?,?,now(),?)";
        PreparedStatement pstMysqlDel = connMysql.prepareStatement(deleteSql);
        PreparedStatement pstMysqlInto = connMysql.prepareStatement(insertSql);
        for (int i = 0; i < tempList.size(); i++) {
            pstMysqlInto.setLong(1, tempList.get(i).getId());
            pstMysqlInto.setString(2, tempList.get(i).getSynTo());
            pstMysqlInto.setString(3, tempList.get(i).getOperation());
            pstMysqlInto.setString(4, tempList.get(i).getContext());
            pstMysqlInto.setString(5, tempList.get(i).getCreateDate());
            pstMysqlInto.setString(6, tempList.get(i).getTableName());
            pstMysqlInto.setString(7, tempList.get(i).getDataId());
            pstMysqlInto.setString(8, tempList.get(i).getTxId());
            pstMysqlInto.setString(9, tempList.get(i).getStatus());
            pstMysqlInto.setString(10, tempList.get(i).getStatusDesc());
            pstMysqlDel.setLong(1, tempList.get(i).getId());
            pstMysqlDel.setString(2, tempList.get(i).getSynTo());
            pstMysqlInto.setQueryTimeout(5);
            pstMysqlDel.setQueryTimeout(5);
            pstMysqlInto.execute();
            pstMysqlDel.execute();
            connMysql.commit();
        }
        connMysql.commit();
    }


    /**
     * Public and mutable, and used by replaceEmoji to mask characters in uploaded context text.
     */
    public static Pattern emoji = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    /**
     * Replaces every match of the emoji pattern with "*". Null stays null and text without a match
     * comes back unchanged.
     */
    private static String replaceEmoji(String source) {

        if (source != null) {
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                source = emojiMatcher.replaceAll("*");
                return source;
            }
            return source;
        }
        return null;
    }

    /**
     * Moves up to iFetchNum rows from the local syn_pos_to_arm queue to MySQL, ordered by id. Each
     * row is inserted remotely and then deleted locally. The return value counts moved rows, which
     * the caller compares with the batch size.
     */
    private static int synPOSDataToARM(int iFetchNum)
            throws Exception {

        int iNum = 0;
        String findPosCommandsql = "select id,syn_to,operation,context,create_date,table_name,table_cols,data_id,tx_id ,status_desc  from syn_pos_to_arm  order by id  limit ?";
        String synPosCommandToArm = "insert into syn_pos_to_arm(id,syn_to,operation,context,create_date,table_name,table_cols,data_id,tx_id,status_desc,status_time)values(?,?,?,?,?,?,?,?,?,?,now())";
        String deletePosCommand_sql = "delete from syn_pos_to_arm where id=? ";


        String txId = Global.getMachineId();
        try {
            PreparedStatement pstH2DB = connH2DB.prepareStatement(findPosCommandsql);
            PreparedStatement pstMysql = connMysql.prepareStatement(synPosCommandToArm);
            pstMysql.setQueryTimeout(30);
            PreparedStatement DelH2DB = connH2DB.prepareStatement(deletePosCommand_sql);
            pstH2DB.setInt(1, iFetchNum);
            ResultSet posQuery = pstH2DB.executeQuery();
            while (posQuery.next()) {
                try {
                    pstMysql.setString(1, posQuery.getString("id"));
                    pstMysql.setString(2, posQuery.getString("syn_to"));
                    pstMysql.setString(3, posQuery.getString("operation"));
                    pstMysql.setString(4, replaceEmoji(posQuery.getString("context")));
                    pstMysql.setString(5, posQuery.getString("create_date"));
                    pstMysql.setString(6, posQuery.getString("table_name"));
                    pstMysql.setString(7, posQuery.getString("table_cols"));
                    pstMysql.setString(8, posQuery.getString("data_id"));
                    // tx_id is always replaced with this machine's id, whatever the local row
                    // held.
                    pstMysql.setString(9, txId);
                    pstMysql.setString(10, posQuery.getString("status_desc"));
                    pstMysql.execute();
                    DelH2DB.setString(1, posQuery.getString("id"));
                    DelH2DB.execute();
                    iNum++;
                } catch (SQLException e1) {
                    LOG.error(e1.getMessage() + " id =" + posQuery.getString("id") + " table_name =" + posQuery.getString("table_name"));
                    connMysql.commit();
                    connH2DB.commit();
                }
            }

            connMysql.commit();
            connH2DB.commit();
            return iNum;
        } catch (SQLException sqlExec) {
            try {
                connMysql.commit();
                connH2DB.commit();
            } catch (SQLException e2) {
                LOG.error(e2);
            }
            LOG.error(sqlExec);
            throw new Exception(sqlExec);
        }

    }

    /**
     * Sets MAC_CHECK and TAX_CHECK to true, then compares the remote sys_shop_pos entry for this
     * machine code with the local MAC and tax values. A mismatch sets the matching flag to false.
     * Errors are only logged.
     */
    private static void checkRemoteMAC() {
        String remoteMac = "未注册POS";
        String remoteTax = "";
        try {

            Global.putContex("MAC_CHECK", true);
            Global.putContex("TAX_CHECK", true);
            String localMac = (String) Global.getContext("pos.macId");
            String macListStr = (String) Global.getContext("macList");

            String localTax = (null != Global.getContext("pos.tax")?(String) Global.getContext("pos.tax"):"");
            PreparedStatement pstMysql = connMysql.prepareStatement("select ifnull(mac_id,'33333') as macid,ifnull(is_tax,'') as isTax, USEABLE,del_flag from sys_shop_pos where  code=?  and useable='1' and del_flag='0' limit 1");
            pstMysql.setString(1, Global.getMachineId());
            ResultSet posQuery = pstMysql.executeQuery();
            while (posQuery.next()) {
                remoteMac = posQuery.getString("macid").trim();
                remoteTax = posQuery.getString("isTax").trim();
            }

            // MAC_CHECK turns false unless the remote MAC equals the trimmed local MAC or appears
            // anywhere inside the macList string. With no usable remote row, remoteMac keeps its
            // initial text.
            if (!remoteMac.equals(localMac.trim()) && !macListStr.contains(remoteMac)) {
                Global.putContex("MAC_CHECK", false);
                LOG.error("remoteMac=" + remoteMac + "_localMac" + localMac);
            }

            // A tax mismatch matters only with pos.tax.sales=true.
            if (!remoteTax.equals(localTax.trim()) && "true".equals(Global.getPosProperties("pos.tax.sales", "false"))) {
                Global.putContex("TAX_CHECK", false);
                LOG.error("remoteTax=" + remoteTax + "_localTax" + localTax);
            }

        } catch (SQLException sqlExec) {
            LOG.error(sqlExec);
        } catch (Exception e) {
            LOG.error(e);
        }
    }


    /**
     * Returns every line after the first line containing startContext. A missing or unreadable
     * file gives an empty list after logging.
     */
    private static List<String> readTraceData(String pathFileName, String startContext) {
        File file = new File(pathFileName);
        BufferedReader reader = null;
        List<String> synRowList = new ArrayList<String>();
        LOG.error("文件名：" + file.getName() + " ---" + file.getAbsoluteFile());
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            boolean startFlag = false;
            // collect every line after the first one containing startContext
            while ((tempString = reader.readLine()) != null) {
                // Trace: for lines "x", "K1", "y", "K1" and startContext "K1", the result is "y"
                // and "K1". Lines after the first match are kept even if they match again.
                if (tempString.contains(startContext) && !startFlag) {
                    startFlag = true;
                } else if (startFlag) {
                    synRowList.add(tempString);
                }
            }
            reader.close();
            reader = null;
            return synRowList;
        } catch (Exception e) {
            LOG.error(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        return synRowList;
    }

    /**
     * Re-posts rows found in ./logs/arm_pos_trace.hc after the last row MySQL already holds for
     * this machine, one insert and commit per row. Errors are only logged.
     */
    public static void restorFromTraceFile(Connection connMysql) {
        String pathFileName = "./logs/arm_pos_trace.hc";
        LOG.error("pathFileName：" + pathFileName);
        String synPosCommandToArm = "insert into syn_pos_to_arm(id,syn_to,operation,context,create_date,table_name,table_cols,data_id,tx_id,status_desc,status_time)values(?,?,?,?,?,?,?,?,?,?,now())";

        try {

            SynPosToArm lastRow = DataBaseHelper.queryOne(connMysql, SynPosToArm.class, "LastSynRow.query",
                    new Object[]{Global.getMachineId(), Global.getMachineId(), Global.getMachineId(), Global.getMachineId()});
            if (null != lastRow) {
                List<String> rowList = readTraceData(pathFileName, lastRow.getContext());
                LOG.error("lastRow：" + lastRow.getId() + " ---- 未上传的记录数：" + rowList.size());
                if (null != rowList && rowList.size() > 0) {
                    PreparedStatement pstMysql = connMysql.prepareStatement(synPosCommandToArm);
                    for (String rowStr : rowList) {
                        // Lines split on tabs with empty fields kept. Only lines whose second
                        // field starts with the machine id are used; that field becomes the row
                        // id.
                        String[] arr = rowStr.split("\\t", -1);
                        if (arr.length < 10 || !arr[1].startsWith(Global.getMachineId())) {
                            LOG.error("非单据数据,跳过：" + rowStr);
                            continue;
                        }
                        LOG.error("补充同步内容：" + rowStr);
                        pstMysql.setString(1, arr[1]);
                        pstMysql.setString(2, "ARM");
                        pstMysql.setString(3, arr[3]);
                        pstMysql.setString(4, arr[4]);
                        pstMysql.setString(5, arr[5]);
                        pstMysql.setString(6, arr[6]);
                        pstMysql.setString(7, arr[7]);
                        pstMysql.setString(8, arr[8]);
                        pstMysql.setString(9, arr[9]);
                        // status_desc gets the eleventh field plus a restore note and the current
                        // time.
                        pstMysql.setString(10, arr[10] + ": trace文件恢复数据 " + Global.getCurDateTime());
                        pstMysql.setQueryTimeout(10);
                        pstMysql.execute();
                        connMysql.commit();
                    }
                }
            }
        } catch (Exception e) {
            LOG.error(e);
        }


    }

    /**
     * Prints the command split for a sample. "RebootPos1::" prints REBOOTPOS1 and then an empty
     * parameter.
     */
    public static void main(String[] args) throws SQLException {
        String comm = "RebootPos1::";
        System.out.println(getComm(comm));
        System.out.println(getCommParam(comm));
    }

}
