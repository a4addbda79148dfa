/*
 * Holds the POS client's process-wide static state and the routines that load it. globalCfg starts
 * as the startup JSON. It is cleared once the connection settings and shop identity are read from
 * it, then refilled with sys_office_config rows grouped as category to item key to
 * SysOfficeConfig, plus flat entries such as appDir and LOGLEVEL. globalContext carries runtime
 * values such as currentUser, remoteTime, flushData and the cached synTableCfg.
 * initGlobalCfg(jsonStr, appDir) must run first, because getAppDir, getPosProperties and
 * isFlushPosConfig read what it stores. The repair and initialisation methods rebuild local H2
 * tables from the DDL and rows described by the remote MySQL syn_table_config; on failure they
 * write an autoRepaireDB row, which the next startup turns into an initialisation error carrying
 * that code.
 */
package com.belbelio.common.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.rule.ExprSupport;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.FileHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.goods.entity.BottomCodeValidityConfig;
import com.belbelio.pos.goods.entity.PrmRuleDispatchContent;
import com.belbelio.pos.goods.pojo.PrmTSRuleDispatchContentPojo;
import com.belbelio.pos.login.LoginControl;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberLevel;
import com.belbelio.pos.msmember.PointExCfg;
import com.belbelio.pos.shop.ShopAdvert;
import com.belbelio.pos.tmp.entity.TmpGoodsSales;
import com.belbelio.pos.tmp.entity.TmpGoodsSalesDetail;
import com.belbelio.pos.tmp.entity.TmpGoodsSalesDetailExtend;
import com.belbelio.pos.tmp.entity.TmpGoodsSalesPromotion;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mysql.jdbc.StringUtils;
import com.pos.datasyn.DataSynForPos;
import com.pos.datasyn.H2dbTrigger;
import com.pos.datasyn.SynDataInfoConfig;
import com.pos.datasyn.SynTableConfig;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.store.fs.FileUtils;

public class Global {
	private static Logger LOG = LogManager.getLogger(Global.class);

	/**
	 * Plain HashMap reassigned by initGlobalCfg(jsonStr, appDir) and read by every getPos*
	 * accessor. After initialisation, each category key such as "arm-pos.properties" maps to a
	 * LinkedHashMap of item key to SysOfficeConfig. Flat keys such as appDir, posCode, LOGLEVEL
	 * and arm.systemparam sit alongside them, so the casts in the getters depend on which kind of
	 * value a key holds.
	 */
	private static Map <String,Object> globalCfg = new HashMap < String,Object>() ;
	private static String mysqlUrl;
	private static String mysqlUser;
	private static String mysqlPwd;
	private static String posDB;
	/**
	 * Copied from the "funcConfig" entry of the startup JSON before globalCfg is cleared, so it
	 * survives the clear. Stays null when the JSON had no such entry or when no JSON was passed.
	 */
	private static Map<String,Object> funcConfig;
	
	/**
	 * Written through putContex, which adds cache-clearing side effects for MEMBERINFO and
	 * currentUser. The officeCofingFlush and ExprFlush flags live here as Boolean values that
	 * isFlushPosConfig and isExprFlush unbox.
	 */
	private static Map<String,Object>  globalContext= new HashMap< String,Object>();
	//导购相关缓存，切换登录用户时清空
	private static final Map<String,Object> guiderContext = new ConcurrentHashMap<String,Object>();
	/**
	 * Maps a rule id to its expression text. putExpRule is the writer shown, and it also hands the
	 * text to ExprSupport.
	 */
	private static Map<String,String> globalRule= new HashMap<String,String>();
	/**
	 * Filled by initSystemParam with sys_param rows. Entries are added or replaced on each load
	 * but never removed, and the same map object is published in globalCfg under arm.systemparam.
	 */
	private static Map<String,String> globalSystemParam= new HashMap<String,String>();
	private static String LastTime="2000-01-01";
	/**
	 * These three switches hold the strings "true" or "false" and are refreshed from
	 * arm-pos.properties on every initGlobalCfg() run; the defaults shown apply until then.
	 */
	public static String BUYSWITCH="false";
	public static String BUYBYOTHERBARCODESWITCH="false";
	//菜单模式中是否存在订金
	public static String MENUDEPOSIT="true";
	/**
	 * Set to true by startup when the local database exceeds pos.MaxLocalH2dbSize and
	 * pos.cover.from.localDB is "true"; no code shown sets it back.
	 */
	public static boolean ISDBMAXSIZE = false;
	public static final String REBOOTPOS="REBOOTPOS";  //重启标志的ID
	public static final String NOTICMSG="NOTICMSG";  //通知消息
    public static final String FLUSHDATA="FLUSHDATA";
    public static final String FLUSHTABLE="FLUSHTABLE";
    public static final String GETPOSLOG="GETPOSLOG";  //获取日志
    public static final String REPAIREDDB="REPAIEDLOCALDB";
    public static final String REPAIREDSALES="REPAIREDSALES";  //恢复销售数据并且同步到后台
    public static final String REPAIREDEXCHANGE="REPAIREDEXCHANGE";
    public static final String RESTARTPOS="RESTARTPOS";  //重启POS
    public static final String RESTARTPOS_TYPE="RESTARTPOS_TYPE_";  //重启POS
    public static final String RESTARTPOS_TIPS="RESTARTPOS_TIPS_";  //重启POS
    public static boolean SQLlOGSWITCH=false;  //sql trace日志记录开关
    public static int SQLQUERYTIME=10;//超过时间自动写入日志文件的记录
    public static final String ASAR="ASAR";
    public static final String JAR="JAR";
    public static final String RESTARTPOS_DOWNLOAD="RESTARTPOS_DOWNLOAD";
	/**
	 * Parsed content of config/config.js. initGlobalCfg() compares it with the pos.funconfig
	 * setting, and when the two serialize differently it rewrites the file and replaces this map.
	 */
	public static Map<String, Object> mapConfig = null;
	/**
	 * Flipped to "true" before the background directory removal in initGlobalCfg(jsonStr, appDir)
	 * starts, so the removal runs once per process even if initialisation runs again.
	 */
	public static String DELFILE="false";
    /**
     * A name is added just before its download starts and removed in a finally block, so a
     * concurrent getShopAdvert call skips files that are still being fetched.
     */
    public static Set<String> advertFileSet = new HashSet<String>();//正在下载的广告文件，保证不重复下载
    public static boolean MEMBER_FLUSH = false;

	/**
	 * Both stay null until selectPrmRuleDispatchGoodsIds assigns them. Null means not loaded and
	 * triggers a load on the next lookup; an empty list means the load found no matches.
	 */
	private static List <String> prmRuleDispatchGoodsIds =null;
	private static Map <String, PrmRuleDispatchContent> prmRuleDispatchGoodsRuleMap = null;

	/**
	 * Brand merchant id, then config key, then config. Null until selectBottomCodeValidityConfig
	 * assigns it, so a lookup after a failed load tries again.
	 */
	private static Map <String, Map<String, BottomCodeValidityConfig>> bottomCodeValidityConfigMap = null;//物流码关闭属性
	public static final String BOTTOM_CODE_VALIDITY="bottom_code_validity";



	public static Object getGlobalCfg(String itemKey) {
		return globalCfg.get(itemKey);
	}
	
	/**
	 * Startup entry point. With JSON, it replaces globalCfg, keeps the MySQL settings and shop
	 * identity, clears the map, reloads office configuration from H2 and decides whether the local
	 * database must be rebuilt. A rebuild is signalled by throwing inside the try, so the generic
	 * catch returns an error whose code is still "autoRepaireDB". An SQLException mentioning
	 * "already in use" changes the code to "checkDB". On success it returns all of globalCfg.
	 */
	public static String initGlobalCfg(String jsonStr,String appDir) {
		// code changes only in the SQLException branch, so every other failure, including the
		// deliberate throws below, reports "autoRepaireDB".
		String code="autoRepaireDB";
		String h2Version="";
		if(null!=jsonStr&&!jsonStr.isEmpty()) {
			//读取POS的配置文件
			globalCfg=(Map<String, Object>) JSON.parse(jsonStr);
			mysqlUrl=getPosEnv("mysql.url");
			mysqlUser=getPosEnv("mysql.user");
			mysqlPwd=getPosEnv("mysql.password");
			posDB=getPosEnv("arm.pos.db");
			h2Version=getPosEnv("h2Version");
			LOG.error("h2Version="+getPosEnv("h2Version"));
			String armTenantIdStr = getPosEnv("armTenantId");
			//根据armTentantId判断当前版本是通用版还是SAAS版本
			if(!armTenantIdIsEmpty(armTenantIdStr)){
				return JSON.toJSONString(JsonResultFactory.error("系统错误，当前POS是通用版本，客户注册信息是SAAS版本。","TenantError"));
			}
			if(null!=globalCfg.get("funcConfig")) {				
				funcConfig=(Map<String, Object>) globalCfg.get("funcConfig");
			}
			if(null!=globalCfg.get("posRegister")) {
				// Shop id and POS code go into globalContext rather than globalCfg because
				// globalCfg is cleared just below; they are copied back as posShopId and posCode
				// afterwards.
				putContex("pos.shopId",((Map<String, Object>) globalCfg.get("posRegister")).get("pos.shopId"));
				putContex("pos.code",((Map<String, Object>) globalCfg.get("posRegister")).get("pos.code"));
			}
			globalCfg.clear();
		}
		globalCfg.put("posCode", getContext("pos.code"));
		globalCfg.put("posShopId",getContext("pos.shopId"));
		// Setting both flags to true lets the first flushGlobalCfg call reload office
		// configuration and lets isExprFlush report a pending refresh. Without this,
		// isFlushPosConfig would unbox a missing value and throw NullPointerException.
		putPosConfig(true);
		putExprFlush(true);
		// The trailing slash is relied on by every caller that appends "config/..." or "advert"
		// directly to getAppDir().
		globalCfg.put("appDir",appDir+"/");
		globalCfg.put("h2Version",h2Version);
		boolean tableError = false;
		Connection myH2DBConn=null;
		try {
		    //数据库表碎片整理(初始化pos参数时做校验)
            int iRan=(int) (Math.random()*10000);
            // iRan runs from 0 to 9999. iRan % 5 == 0 defragments the main database on about one
            // start in five, and iRan % 6 == 0 later does the same for the backup. For example,
            // 1230 satisfies both tests and 1231 neither.
            LOG.error("Math.random()："+iRan+" => "+ iRan % 5);
		    if(iRan % 5==0 ){
                DBDEFRAG();
            }
            //加载展示模式的数据
            String funConfig= FileHelper.readFileByLines(getAppDir() + "config/config.js");
            // config.js holds a "var funcConfig=" assignment. All spaces are stripped before the
            // prefix is removed, so spaces inside string values are lost too; the rest is parsed
            // as JSON into mapConfig.
            if(!StringUtils.isNullOrEmpty(funConfig)) {
                funConfig=funConfig.replaceAll(" ", "");
                funConfig=funConfig.replaceAll("varfuncConfig=","").trim();
                mapConfig = (Map<String,Object>) JSON.parse(funConfig.replaceAll(" ", ""));
            }
            //获取数据库连接
			myH2DBConn=DataBaseHelper.getLocalH2DBConn();

			try {
				// A trigger installation failure marks posLibVersion as "tableError". That never
				// equals a stored initdb value, so the no-argument initSynTableConifg re-runs
				// every table's DDL from MySQL.
				H2dbTrigger.intiTriger(myH2DBConn);
			} catch (Exception e) {
				putContex("posLibVersion", "tableError");
				initSynTableConifg();
			}
			if (null != globalCfg.get("posShopId")) {
				// currentShop is loaded only when the registration JSON supplied a shop id.
				globalCfg.put("currentShop", LoginControl.getShopInfo(myH2DBConn, globalCfg.get("posShopId").toString()));
			}
			// Closed here, before initGlobalCfg() opens its own connection from the pool.
			DbUtils.close(myH2DBConn);
			if(!initGlobalCfg()) {
				DataBaseHelper.closeH2DB();
				return JSON.toJSONString(JsonResultFactory.error("POS初始化全局参数失败"));
			}
			// getBackupConn may return null when there is no backup database. Every branch closes
			// the connection, and H2's SHUTDOWN DEFRAG compacts the file while closing the
			// database.
			Connection connBackup=DataBaseHelper.getBackupConn();
			if(null!=connBackup) {
				try {
				    if(iRan % 6 ==0 ) {
                        LOG.error("stat.execute backupDb (SHUTDOWN  DEFRAG )");
                        Statement stat = connBackup.createStatement();
                        stat.execute("CHECKPOINT SYNC");
                        stat.execute("SHUTDOWN  DEFRAG");
                        stat.close();
                    }
					DataBaseHelper.closeWithoutException(connBackup);
				}catch(Exception e) {
					DataBaseHelper.closeWithoutException(connBackup);
				}
			}
			// The trace switch comes from the item value. The time threshold comes from ext1 of
			// the same key. An empty ext1 falls back to 10.
			SQLlOGSWITCH=Boolean.parseBoolean(getPosProperties("querysql_trace_log","false"));
			String queryTime=getPosPropertiesExt1("querysql_trace_log","10");
			SQLQUERYTIME=Integer.parseInt(StringUtils.isNullOrEmpty(queryTime)?"10":queryTime);
			
			// The rebuild checks below run only when no rows are waiting for upload, so a forced
			// rebuild happens only with the upload queue empty.
			int synNumber = DataSynForPos.getSynDataCount();
			LOG.error("用户："+mysqlUser+" 远程地址："+mysqlUrl.substring(21));
			LOG.error("待同步到ARM的数据数量:"+synNumber);
			if(synNumber == 0 && null!=globalCfg && null!=globalCfg.get("arm-pos.properties")){
				// An autoRepaireDB entry is the marker RestoreData writes after a failed repair.
				// The marker is deleted first. With the network reachable, H2 is closed and the
				// method throws, returning the autoRepaireDB code; without a network, startup
				// continues normally.
				if(((Map<String, Object>) globalCfg.get("arm-pos.properties")).get("autoRepaireDB")!=null) {
					DataSynForPos.DeleteRepairedCommand();
					if(DataSynForPos.checkNetWork().equals("true")) {
						DataBaseHelper.closeH2DB();
						LOG.error("强制修复本地DB");
						throw new Exception("强制修复本地DB");
					}
				}
			}
			// getDBSize divided by 1024 is compared with pos.MaxLocalH2dbSize (default 800), and
			// the log labels both as megabytes. For example, 900000 gives 878, which exceeds 800;
			// with the network up, initialisation then ends with the autoRepaireDB code.
			Long localDbSzie=DataBaseHelper.getDBSize()/1024;
			LOG.error("DataBaseHelper.getDBSize(M)="+localDbSzie+",pos.MaxLocalH2dbSize(M)="+getPosProperties("pos.MaxLocalH2dbSize","800"));
			if(synNumber == 0 && localDbSzie > Long.parseLong(getPosProperties("pos.MaxLocalH2dbSize","800"))){//数据库超过系统设置的大小
				if(DataSynForPos.checkNetWork().equals("true")) {
					DataBaseHelper.closeH2DB();
					if("true".equals(getPosProperties("pos.cover.from.localDB","false"))) {
						ISDBMAXSIZE=true;
					}
					throw new Exception("本地数据库超过最大值");
				}
			}
			if(synNumber == 0 && tableError && DataSynForPos.checkNetWork().equals("true")) {//存在表字段缺失
				File filePosReg = new File(getAppDir() + "config/posRegister.json");
				if (filePosReg.exists() && filePosReg.isFile()) {
					DataBaseHelper.closeH2DB();
					LOG.error("本地DB异常，修复本地DB");
					throw new Exception("本地DB异常，修复本地DB");
				}
			}
			initLogLevel(globalCfg);

			// DELFILE is set before the thread starts, so later calls skip this block;
			// pos.del.posjava defaults to "true". The thread runs a Windows cmd rd /s /q on a
			// fixed directory when it exists, and only logs failures.
			if("false".equals(DELFILE)&&"true".equals(getPosProperties("pos.del.posjava","true"))) {
				DELFILE="true";
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String filePath ="D:\\Program Files\\XFX POS\\resources\\app.asar.unpacked\\posJava";
							File fileJava = new File(filePath);
							if(fileJava.exists()&&fileJava.isDirectory()) {
								String cmd = "cmd /c rd /s /q \"" + filePath + "\"";
								Runtime.getRuntime().exec(cmd);
							}
						}catch (Exception e){
							e.printStackTrace();
							LOG.error("删除文件失败:",e.getMessage());
						}catch (Throwable e){
							e.printStackTrace();
							LOG.error("删除文件失败--",e.getMessage());
						}
					}
				}).start();
			}
			// The returned data is the whole globalCfg, including every loaded category map.
			return JSON.toJSONString(JsonResultFactory.success("POS初始化参数成功", globalCfg));
		} catch (SQLException e) {

            // indexOf(...) > 0 requires the text to appear after the first character of the
            // message; only this case reports code "checkDB".
            if(e.getMessage().indexOf("already in use")>0){
                code="checkDB";
            }
			try {
				LOG.error(e);
				DbUtils.close(myH2DBConn);
			}catch(Exception e1) {
				LOG.error(e1);
				DataBaseHelper.closeH2DB();
				return JSON.toJSONString(JsonResultFactory.error("POS初始化参数失败",code));
			}
			DataBaseHelper.closeH2DB();
			return JSON.toJSONString(JsonResultFactory.error("POS初始化参数失败",code));
		}catch (Exception e) {
			LOG.error(e);
			DataBaseHelper.closeH2DB();
			return JSON.toJSONString(JsonResultFactory.error("POS初始化参数失败",code));
		}finally{
			try {
				putContex("flushData",false);
				DbUtils.close(myH2DBConn);
			}catch(Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}
	/**
	 * 通过key在云端服务器获取配置信息，（不用再繁琐的手动输入ArmBootServer等配置信息）
	 * @param key
	 * @return
	 */
	public static String loadCenterData(String appDir,String key,String secret){
		// Looks up the registration row in the central MySQL by key and secret and rejects rows
		// with a tenant id other than null, empty or "0". It then writes the row's source text to
		// config/arm-pos.properties under appDir and returns the row. Every failure, including a
		// missing row, yields an error result, and the connection is closed in finally.
		Connection centerMysqlConn=null;
		try {
			centerMysqlConn=DataBaseHelper.getCenterMysqlConn();
			PosCenter posCenter = DataBaseHelper.queryOne(centerMysqlConn,PosCenter.class,"PosCenter.query",new Object[]{key,secret});
			if(posCenter == null) {
				return JSON.toJSONString(JsonResultFactory.error("局点注册失败,没有对应配置局点"));
			}
			if(!armTenantIdIsEmpty(posCenter.getArmTenantId())){
				return JSON.toJSONString(JsonResultFactory.error("注册失败，注册客户【"+ posCenter.getName()+ "】是SAAS版本，当前POS版本是通用版本"));
			}
			FileHelper.writeFile(appDir + "/config/arm-pos.properties",posCenter.getSource(),true);
			return JSON.toJSONString(JsonResultFactory.success("局点注册成功", posCenter));
		} catch (SQLException e) {
			LOG.error(e);
			return JSON.toJSONString(JsonResultFactory.error("局点注册失败"));
		}catch (Exception e) {
			LOG.error(e);
			return JSON.toJSONString(JsonResultFactory.error("局点注册失败"));
		}finally {
			try{
				DbUtils.close(centerMysqlConn);
			}catch (Exception e){
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}
	/**
	 * armTenantId 为空或者0，判断当前系统是通用版
	 */
	private static boolean armTenantIdIsEmpty(String armTenantId) {
		return StringUtils.isNullOrEmpty(armTenantId) || "0".equals(armTenantId);
	}

	/**
	 * Reloads office configuration only when the officeCofingFlush flag is set, then clears the
	 * flag. paramsIsChange tells the caller whether a reload happened, and netWorkCheck reports
	 * the cached network state. putPosConfig must have run first, or unboxing the missing flag
	 * throws NullPointerException.
	 */
	public static String flushGlobalCfg() {
		if(isFlushPosConfig()) {
			if(!initGlobalCfg()) {
				return JSON.toJSONString(JsonResultFactory.error("POS初始化全局参数失败"));
			}
			putPosConfig(false);
			globalCfg.put("paramsIsChange",true);
		}else {
			globalCfg.put("paramsIsChange",false);
		}
		
		globalCfg.put("netWorkCheck",networkCheck());
		return JSON.toJSONString(JsonResultFactory.success("POS初始化参数成功", globalCfg));
	}

	/**
	 * Waits while StopFlag is the String "false", polling every 100 ms and giving up after the
	 * 31st sleep, about 3.1 seconds; a Boolean or absent flag does not wait. It then sets
	 * flushData, closes the pool, opens a direct connection to the database file and runs
	 * CHECKPOINT SYNC followed by SHUTDOWN DEFRAG. flushData is left true; initGlobalCfg(jsonStr,
	 * appDir) resets it in its finally block. Returns false on any failure, including a Throwable.
	 */
	public static boolean DBDEFRAG() {
		try {
			int i=0;
			while(null!=getContext("StopFlag")&&getContext("StopFlag").equals("false")) {
				try {
					i++;
					Thread.sleep(100);
					if (i > 30) {
						break;
					}
				}catch (InterruptedException e){
					e.printStackTrace();
				}
			}
			putContex("flushData",true);
			DataBaseHelper.closeH2DB();
			Connection myH2DBConn=DataBaseHelper.getLocalH2DBConnDirect(Global.getAppDir()+Global.getPosDB());
			Statement stat = myH2DBConn.createStatement();
			LOG.error("stat.execute(SHUTDOWN  DEFRAG Start.)");
			stat.execute("CHECKPOINT SYNC");
			stat.execute("SHUTDOWN  DEFRAG");
			stat.close();
			DataBaseHelper.closeWithoutException(myH2DBConn);
			DataBaseHelper.closeH2DB();
			Thread.sleep(10);
			LOG.error("stat.execute(SHUTDOWN  DEFRAG End.)");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("DB碎片整理失败:",e.getMessage());
			return false;
		} catch (Throwable e) {
			LOG.error("DB碎片整理失败Throwable",e.getMessage());
			return false;
		}
	}
	/**
	 * 触发ARM数据同步，等待同步结束后整理本地DB碎片
	 * @return
	 */
	public static boolean stopCheck() {
		//保证数据同步完成，DB连接状态为释放状态
		int i=0;
		// Sets triggerSyn, then waits up to about 3.1 seconds for StopFlag to leave "false". It
		// defragments only when no rows wait for upload and the size exceeds half of ext1 of
		// pos.MaxLocalH2dbSize (default 450). If the size still exceeds the item value (default
		// 400) afterwards, RestoreData writes the autoRepaireDB marker for the next start.
		// Example: ext1 450 gives a threshold of 225, so 300 triggers defragmentation, and 420
		// afterwards exceeds 400. Always returns true; errors are only logged.
		putContex("triggerSyn","true");//触发ARM数据同步
		while(null!=getContext("StopFlag")&&getContext("StopFlag").equals("false")) {
			try {
				i++;
				Thread.sleep(100);
				if (i > 30) {
					break;
				}
			}catch (InterruptedException e){
				e.printStackTrace();
			}
		}
		//数据库表碎片整理(系统关闭时做校验：数据同步完成（解决数据同步流程中丢失的情况发生）)
		try {
			Runtime runtime = Runtime.getRuntime();
			LOG.error("JVM最大内存Xmx(M) => "+runtime.maxMemory() / 1024 / 1024);//系统JVM中最大能使用的内存
			LOG.error("JVM剩余内存(M) => "+ runtime.freeMemory() / 1024 / 1024);//系统JVM中剩余的内存
			LOG.error("JVM可用内存Xms(M) => "+ runtime.totalMemory() / 1024 / 1024);//系统JVM中可用的内存

			putContex("flushData",true);

			//数据库超过设置的值才整理碎片，缩小点，如果400设置的话，200多M还整理下
			long localDbSize = DataBaseHelper.getDBSize() / 1024; //获取DB大小
			long lDbSize  = Long.parseLong(getPosPropertiesExt1("pos.MaxLocalH2dbSize", "450"));
			if( 0 == DataSynForPos.getSynDataCount() && localDbSize > (lDbSize/2)){
				// poolStop is set back to false only in the over-limit branch below, so after a
				// plain defragmentation it stays true.
				DataBaseHelper.poolStop = true;
				DataBaseHelper.closeH2DB();
				Connection myH2DBConn = DataBaseHelper.getLocalH2DBConnDirect(Global.getAppDir() + Global.getPosDB());
				Statement stat = myH2DBConn.createStatement();
				LOG.error("stat.execute(SHUTDOWN  DEFRAG Start.)");
				stat.execute("CHECKPOINT SYNC");
				stat.execute("SHUTDOWN  DEFRAG");
				stat.close();
				DataBaseHelper.closeWithoutException(myH2DBConn);
				localDbSize = DataBaseHelper.getDBSize() / 1024; //获取DB大小
				LOG.error("stat.execute(SHUTDOWN  DEFRAG End.) localDbSize="+localDbSize +"M");
				//使用完成后，根据参数判断是否要进行DB恢复，（人工进入POS可以提示重新恢复参数表的）
				lDbSize = Long.parseLong(getPosProperties("pos.MaxLocalH2dbSize", "400"));//超过上限进行DB恢复
				if(localDbSize > lDbSize){
					LOG.error("DB碎片后大于实际配置,下次重启初始化本地DB,localDbSzie=" +localDbSize +"M--配合最大本地DB="+lDbSize+"M");
					DataBaseHelper.poolStop = false;
					myH2DBConn = DataBaseHelper.getLocalH2DBConn();
					RestoreData(myH2DBConn);
					myH2DBConn.commit();
					myH2DBConn.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("DB碎片整理失败:",e.getMessage());
		} catch (Throwable e) {
			LOG.error("DB碎片整理失败Throwable",e.getMessage());
		}
		return true;
	}

	/**
	 * Loads sys_office_config rows for one office plus the "*" rows. The office is the current
	 * user's, else pos.shopId, else "*". Rows merge into the globalCfg category maps in query
	 * order, so for a repeated category and key the last row by office_id, then ext9 descending,
	 * then id ascending wins. When H2 returns nothing, the same query runs against remote MySQL,
	 * and a remote error counts as no rows. Returns false on an SQLException from H2.
	 */
	public static boolean initGlobalCfg() {
		Connection myH2DBConn = null;
		Connection mysqlConn = null;
		boolean succeeded;

        User currentUser= (User)Global.getContext("currentUser");
		try {
			myH2DBConn=DataBaseHelper.getLocalH2DBConn();
			String sql="select *	from sys_office_config where office_id in (?,?)  and useable='1' and del_flag='0' order by office_id ,ext9 desc,id asc" ;
			PreparedStatement pst = myH2DBConn.prepareStatement(sql);
			pst.setString(2, "*");
			if(null==currentUser) {
				String officeId = (String) Global.getContext("pos.shopId");
				if (StringUtils.isNullOrEmpty(officeId)) {
					pst.setString(1, "*");
				} else {
					pst.setString(1, officeId);
				}
			}else {
				pst.setString(1, currentUser.getOfficeId());
			}
			ResultSet result = pst.executeQuery();
			PreparedStatement mysqlPs = null;
			boolean isResult=result.next();
			if(!isResult){
				LOG.error("查询远程SysOfficeConfig");
				try {
					mysqlConn = DataBaseHelper.getMysqlConn();
					mysqlPs = mysqlConn.prepareStatement(sql);
					mysqlPs.setString(2, "*");
					if(null==currentUser) {
						String officeId = (String) Global.getContext("pos.shopId");
						if (StringUtils.isNullOrEmpty(officeId)) {
							mysqlPs.setString(1, "*");
						} else {
							mysqlPs.setString(1, officeId);
						}
					}else {
						mysqlPs.setString(1, currentUser.getOfficeId());
					}
					result = mysqlPs.executeQuery();
					isResult=result.next();
				}catch (Exception e){
					LOG.error("查询远程SysOfficeConfig失败",e);
					isResult=false;
				}
			}
			if(isResult){
				do {
					SysOfficeConfig officeConfig = new SysOfficeConfig();
					String category=result.getString("category");
					officeConfig.setCategory(category);
					officeConfig.setItemKey(result.getString("item_key"));
					officeConfig.setItemValue(result.getString("item_value"));
					// The exchange rate list is normalised by replacing full-width commas with
					// ASCII commas, so "1，2" is stored as "1,2".
					if(officeConfig.getItemKey().equalsIgnoreCase("pos.exchange.goods.rate")&&!StringUtils.isNullOrEmpty(officeConfig.getItemValue())) {
						officeConfig.setItemValue(officeConfig.getItemValue().replaceAll("，",","));
					}
					officeConfig.setItemName(result.getString("item_name"));
					officeConfig.setDataType(result.getString("data_type"));
					officeConfig.setDataPattern(result.getString("data_pattern"));
					officeConfig.setExt1(result.getString("ext1"));
					officeConfig.setExt2(result.getString("ext2"));
					officeConfig.setExt3(result.getString("ext3"));
					officeConfig.setExt4(result.getString("ext4"));
					officeConfig.setExt5(result.getString("ext5"));
					officeConfig.setExt6(result.getString("ext6"));
					officeConfig.setExt7(result.getString("ext7"));
					officeConfig.setExt8(result.getString("ext8"));
					officeConfig.setExt9(result.getString("ext9"));
					officeConfig.setExt10(result.getString("ext10"));
					officeConfig.setExt11(result.getString("ext11"));
					// Existing category maps are reused, so a reload adds or replaces items but
					// never drops an item that was deleted in the database.
					if(globalCfg.get(category)==null) {
						Map<String, Object> posCfgMap=new LinkedHashMap<String, Object>();
						posCfgMap.put(officeConfig.getItemKey(), officeConfig);
						globalCfg.put(category, posCfgMap);
					}else {
						((Map<String, Object>)globalCfg.get(category)).put(officeConfig.getItemKey(),officeConfig);
					}
				}while(result.next());
			}
			String configjs = getPosProperties("pos.funconfig");
			// pos.funconfig is applied only for a logged-in user. If its compacted JSON differs
			// from mapConfig, config.js is rewritten with the same "var funcConfig=" prefix that
			// startup strips, REBOOTPOS is set and mapConfig is replaced, so the same value does
			// not trigger a second rewrite. Parse errors are logged and ignored.
			if(!StringUtils.isNullOrEmpty(configjs)&&currentUser!=null){
				try{
					String newConfigjs = configjs.trim().replaceAll(" ", "");
					Map<String,Object> newConfigMap = JSON.parseObject(newConfigjs);
					if(!JSON.toJSONString(newConfigMap).equals(JSON.toJSONString(mapConfig))){
						FileHelper.writeFile(Global.getAppDir()+"config/config.js","var funcConfig="+ JSON.toJSONString(newConfigMap),false);
						putContex("REBOOTPOS",true);
						LOG.error("funConfig----updated==old="+JSON.toJSONString(mapConfig)+"\r\n==new==="+JSON.toJSONString(newConfigMap));
						mapConfig = newConfigMap;
					}
				}catch (Exception e){
					LOG.error(e);
					e.printStackTrace();
				}
			}
			pst.close();
			if(null!=mysqlPs){
				mysqlPs.close();
			}
			// The switches below read arm-pos.properties, so they must come after the rows have
			// been merged above.
			initLogLevel(globalCfg);
			initSystemParam(myH2DBConn);
			BUYSWITCH=Global.getPosConfigEnv("arm-pos.properties", "pos.buy.byboxorcase.barcode", "false");
			BUYBYOTHERBARCODESWITCH=Global.getPosConfigEnv("arm-pos.properties", "pos.buy.byotherbarcode", "false");
			MENUDEPOSIT=Global.getPosConfigEnv("arm-pos.properties", "pos.memu.deposit.module", "true");
			succeeded = true;
		} catch (SQLException e) {
			// Only SQLException is handled; runtime exceptions propagate to the caller after
			// finally closes both connections.
			try {
				LOG.error(e);
				DbUtils.close(myH2DBConn);
				succeeded = false;
			}catch(SQLException e1) {
				LOG.error(e1);
				return false;
			}
		}finally {
			try {
				DbUtils.close(myH2DBConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：",e);
			}
            DataBaseHelper.closeWithoutException(mysqlConn);
		}
		return succeeded;
	}
	
	//初始化日志级别，默认记录ERROR日志 , 配置DEBUG记录更多日志DEBUG=更多 or ERROR=默认记录
	private static void initLogLevel(Map <String,Object> globalCfg){
		// LOGLEVEL takes the pos.log.level value, and an empty value stores "ERROR". A missing
		// category or item leaves LOGLEVEL unset, so getPosEnv("LOGLEVEL") then returns "" and
		// both dbErrLog and dbDebugLog skip dblog.
		try {
			if(null == globalCfg || globalCfg.size() == 0){
				LOG.error("POS参数为空,请检查POS参数配置");
				return;
			}
			if(null == globalCfg.get("arm-pos.properties")){
				LOG.error("POS参数arm-pos.properties为空,请检查POS参数配置");
				return;
			}
			Map <String,Object> configMap = (Map<String, Object>) globalCfg.get("arm-pos.properties");
			SysOfficeConfig officeConfig = (SysOfficeConfig) configMap.get("pos.log.level");
			if(null == officeConfig){
				LOG.error("日志级别参数为空,请检查pos.log.level");
				return;
			}
			String level  = officeConfig.getItemValue();
			if(null == level || level.isEmpty()){
				LOG.error("日志级别参数为空,请检查pos.log.level");
				globalCfg.put("LOGLEVEL", "ERROR");
				return;
			}
			globalCfg.put("LOGLEVEL",level);
		}catch (Exception e){
			LOG.error("初始化日志级别失败", e);
		}
	}
	/**
	 * 初始化系统参数
	 * @param myH2DBConn
	 */
	public static void initSystemParam(Connection myH2DBConn){
		// Each row's value is item_value, or item_big_value when item_value is null. Any error is
		// only logged, so after a failure midway the map holds only the rows read up to that
		// point.
		try{
			String sql="select item_key as itemKey,ifnull(item_value,item_big_value) as itemValue	from sys_param where del_flag='0'" ;
			PreparedStatement pst = myH2DBConn.prepareStatement(sql);
			ResultSet result = pst.executeQuery();
			while(result.next()){
				globalSystemParam.put(result.getString("itemKey"),result.getString("itemValue"));
			}
			globalCfg.put("arm.systemparam",globalSystemParam);
		}catch(Exception e){
			LOG.error("initSystemParam失败", e);
		}
	}
	/**
	 * Only a missing or null value falls back to defaultValue; an empty string is returned as
	 * stored.
	 */
	public static String getSystemParam(String key,String defaultValue){
		return null!=globalSystemParam.get(key)?globalSystemParam.get(key):defaultValue;
	}
	/**
	 * Both attempts wrap the sale time from getLatestSalesDateTime in an error-type result. After
	 * a second failure, a fixed message starting with FAILED is returned.
	 */
	public static String checkDate() {	
		try {
			return  JSON.toJSONString(JsonResultFactory.error(Global.getLatestSalesDateTime()));
		} catch (Exception e) {
			LOG.error(e.getMessage());
			try {
				return  JSON.toJSONString(JsonResultFactory.error(Global.getLatestSalesDateTime()));
			} catch (SQLException e1) {
				LOG.error(e1.getMessage());
			}
			return JSON.toJSONString(JsonResultFactory.error("FAILED获取上次销售时间失败，请检查网络是否正确，需要校准本机时间"));
		}
		
	}
	/**
	 * Unlike getPosProperties with a default, an empty item value is returned as is. Only a
	 * missing category, a missing item or a null value yields defaultValue. Items must be
	 * SysOfficeConfig, or the cast throws ClassCastException.
	 */
	public static String getPosConfigEnv(String category,String key,String defaultValue) {
		Map<String,Object> mapCategory=(Map<String, Object>) globalCfg.get(category);
		if(null==mapCategory) {
			return defaultValue;
		}
		if(null==mapCategory.get(key)) {
			return defaultValue;
		}
		SysOfficeConfig officeConfig=(SysOfficeConfig) mapCategory.get(key);
		return (null!=officeConfig.getItemValue())?officeConfig.getItemValue():defaultValue;
	}
	
	/**
	 * Null and empty values both give "", never null; a non-String value under the key throws
	 * ClassCastException.
	 */
	public static String getPosEnv(String key) {
		if(StringUtils.isNullOrEmpty((String) globalCfg.get(key))) {
			return "";
		}
		return (String) globalCfg.get(key);
	}
	/**
	 * 获取同步的条数
	 * @return
     */
	public static int getSynFetchNumber() {
		// Examples: "200" gives 200; "abc" or "" raise NumberFormatException and give 500; "0" or
		// "-5" also give 500.
		int number =0;
		try {
			number=Integer.parseInt(getPosProperties("pos.posarm.fetchnumber"));
		} catch (NumberFormatException e) {
			number=500;
		}
		if(number<=0) {
			return 500;
		}
		return number;
	}
	/**
	 * Returns "" for a missing category or item, but passes the item's value through unchanged, so
	 * the result can be null.
	 */
	public static String getPosProperties(String keyName) {
		if(globalCfg.get("arm-pos.properties")==null) {
			return "";
		}
		SysOfficeConfig cfg=(SysOfficeConfig)((Map<String, Object>) globalCfg.get("arm-pos.properties")).get(keyName);
		if(null!=cfg) {
			return cfg.getItemValue();
		}else {
			return "";
		}
		
	}
	/**
	 * 获取支付配置信息
	 * @param keyName
	 * @return
	 */
	public static SysOfficeConfig getPosPayConfig(String keyName) {
		// The arm-shop.pay.type category must be loaded, or the lookup on the missing map throws
		// NullPointerException.
		SysOfficeConfig cfg=(SysOfficeConfig)((Map<String, Object>) globalCfg.get("arm-shop.pay.type")).get(keyName);
		return cfg;
	}
	/**
	 * 获取sysOfficeConfig的keyvalue
	 */
	public static String getPosProperties(String keyName,String defaultValue) {
		// Missing, null and empty values all yield defaultValue.
		if(globalCfg.get("arm-pos.properties")==null) {
			return defaultValue;
		}
		SysOfficeConfig cfg=(SysOfficeConfig)((Map<String, Object>) globalCfg.get("arm-pos.properties")).get(keyName);
		if(null!=cfg&&!StringUtils.isNullOrEmpty(cfg.getItemValue())) {
			return cfg.getItemValue();
		}
		return defaultValue;
	}
	/**
	 * 获取sysOfficeConfig的keyvalue
	 */
	public static String getPosPropertiesExt1(String keyName,String defaultValue) {
		// Only a null ext1 falls back to the default; an empty ext1 is returned, which is why
		// startup checks the querysql_trace_log threshold for emptiness again.
		if(globalCfg.get("arm-pos.properties")==null) {
			return defaultValue;
		}
		SysOfficeConfig cfg=(SysOfficeConfig)((Map<String, Object>) globalCfg.get("arm-pos.properties")).get(keyName);
		if(null!=cfg&&null!=cfg.getExt1()) {
			return cfg.getExt1();
		}
		return defaultValue;
	}
	/**
	 * 获取POS的商户号
	 * @param keyName
	 * @return
	 */
	public static String getShopPayType(String keyName) {
		// Returns ext1 of the pay-type entry, not its item value. Like getPosPayConfig, it needs
		// the arm-shop.pay.type category loaded.
		SysOfficeConfig cfg=(SysOfficeConfig)((Map<String, Object>) globalCfg.get("arm-shop.pay.type")).get(keyName);
		if(null!=cfg) {
			return cfg.getExt1();
		}
		return null;
	}
	/**
	 * 获取POS的商户号
	 * @param keyName
	 * @return
	 */
	public static SysOfficeConfig getShopPayTypeData(String keyName) {
		SysOfficeConfig cfg=(SysOfficeConfig)((Map<String, Object>) globalCfg.get("arm-shop.pay.type")).get(keyName);
		if(null!=cfg) {
			return cfg;
		}
		return null;
	}
	/**
	 * A stored value is returned even when it is an empty string or Boolean false; only null falls
	 * back to value.
	 */
	public static Object getContext(String keyName,Object value) {
		Object keyVlaue=getContext(keyName);
		if(null!=keyVlaue) {
			return keyVlaue;
		}
		return value;
	}
	/**
	 * 获取当前的Root盘路径
	 * @return
	 */
	public static String getAppDir() {
		// After initGlobalCfg(jsonStr, appDir) this ends with "/"; before it, getPosEnv returns
		// "".
		return getPosEnv("appDir");
	}

	/**
	 * 获取当前 JVM 内存快照（单位：MB，保留两位小数），用于日志排查与体检。
	 *
	 * @return JSON 字符串；data 中含 heapUsedMB、heapTotalMB、heapMaxMB、heapFreeMB
	 */
	public static String getJvmMemorySnapshot() {
		// Each figure is bytes divided by 1048576, rounded to two decimals through Math.round of
		// the value times 100. For example, 123456789 bytes gives 117.737..., then 11774, then
		// 117.74.
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		long max = runtime.maxMemory();
		long used = total - free;
		Map<String, Object> data = new HashMap<>(4);
		data.put("heapUsedMB", Math.round(used / 1024.0 / 1024.0 * 100) / 100.0);
		data.put("heapTotalMB", Math.round(total / 1024.0 / 1024.0 * 100) / 100.0);
		data.put("heapMaxMB", Math.round(max / 1024.0 / 1024.0 * 100) / 100.0);
		data.put("heapFreeMB", Math.round(free / 1024.0 / 1024.0 * 100) / 100.0);
		return JSON.toJSONString(JsonResultFactory.success("ok", data));
	}

	/**
	 * Computed once and cached in the context as posJarPath. For a path ending in .jar, the first
	 * character is dropped and the jar name is cut off, so "/D:/pos/app.jar" becomes "D:/pos/";
	 * URL escapes such as %20 are then decoded. Other paths keep their leading slash.
	 */
	public static String getJarDir() {
		String path ="";
		if(null==Global.getContext("posJarPath")) {
			path = Global.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			if (path!=null && path.endsWith(".jar")){                                 //判断是否以.jar结尾
				path = path.substring(1,path.lastIndexOf("/")+1);                //截取路径中jar包名前的部分
			}
			try {
				path = URLDecoder.decode(path,"utf-8");                //转化中文路径
			} catch (Exception e) {
				e.printStackTrace();
			}
			Global.putContex("posJarPath", path);
		}else {
			path = (String) Global.getContext("posJarPath");
		}
		return path;
	}

	/**
	 * The scale is 10 raised to the number of digits: "2" gives 100 and "0" gives 1. An empty or
	 * missing setting also gives 1, and non-numeric text throws NumberFormatException.
	 */
	public static long getMoneyScale() {
		String digit = Global.getPosProperties("money.scale.digit");
		if(digit==null||digit.isEmpty()) {
			return 1;
		}else {
			return (long) Math.pow(10, Integer.valueOf(digit));
		}
	}

	/**
	 * Null, "", "false" and "N" map to "N"; any other value, including "true" or "Y", maps to "Y".
	 */
	public static String getCycleType() {
		String cycleType = Global.getPosProperties("pos.cycle.type");
		if(null==cycleType||cycleType.equals("")||cycleType.equals("false")||cycleType.equals("N")) {
			return "N";
		}else {
			return "Y";
		}
	}
	
	public static String getCurDateTime() {
		java.util.Date date=new java.util.Date();;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
	}

	/**
	 * time is in seconds since the epoch and is multiplied by 1000 for the formatter; the result
	 * uses the default time zone.
	 */
	public static String getDateTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time*1000l);
	}
	public static String getCurDateTime(java.util.Date date ) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
	}

	public static String addDateTime(java.util.Date date,int second) {
		if(date==null) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.SECOND, second);
		return getCurDateTime(c.getTime());
	}

	/**
	 * strDate must match yyyy-MM-dd HH:mm:ss. An unparseable value makes formatString2Date return
	 * null, and Calendar.setTime then throws NullPointerException.
	 */
	public static String addDateTime(String strDate,int second) {
		if(StringUtils.isNullOrEmpty(strDate)) {
			return "";
		}
		Date date=Global.formatString2Date(strDate, null);
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.SECOND, second);
		return getCurDateTime(c.getTime());
	}
	/**
	 * 为当前时间加上分钟
	 * @param date
	 * @param minute
	 * @return
	 */
	public static String addMinuteDate(Date date,int minute) {
		// Unlike addDateTime, which returns "" for a null date, this method and the hour and day
		// variants return null.
		if(null==date) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MINUTE, minute);
		return getCurDateTime(c.getTime());
	}
	/**
	 * 为当前时间加上小时
	 * @param date
	 * @param hour
	 * @return
	 */
	public static String addHourDate(Date date,int hour) {
		if(null==date) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.HOUR, hour);
		return getCurDateTime(c.getTime());
	}
	/**
	 * 为当前时间加上天数
	 * @param date
	 * @param day
	 * @return
	 */
	public static String addDaysDate(Date date,int day) {
		if(null==date) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, day);
		return getCurDateTime(c.getTime());
	}

	/**
	 * Counts from the current moment and returns a Date, not a formatted string; a negative day
	 * moves back in time.
	 */
	public static Date addDateDays(int day) {
		java.util.Date date=new java.util.Date();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, day);
		return c.getTime();
	}

	/**
	 * Uses the compact yyyyMMdd form, while getDate(Date) below uses yyyy-MM-dd, so the two are
	 * not interchangeable.
	 */
	public static String getDate() {
		java.util.Date date=new java.util.Date();;
		return new SimpleDateFormat("yyyyMMdd").format(date.getTime());
	}
	public static String getDate(Date date ) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
	}

	public static String getDateTime() {
		java.util.Date date=new java.util.Date();;
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date.getTime());
	}	
	
	public static String getCurDate() {
		java.util.Date date=new java.util.Date();;
		return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
	}
	
	public static String getCurYear() {
		java.util.Date date=new java.util.Date();;
		return new SimpleDateFormat("yyyy").format(date.getTime());
	}

	public static String getCurDD() {
		java.util.Date date=new java.util.Date();;
		return new SimpleDateFormat("dd").format(date.getTime());
	}
	
	public static String getCurMM() {
		java.util.Date date=new java.util.Date();;
		return new SimpleDateFormat("MM").format(date.getTime());
	}

	/**
	 * The month is 1 to 12 without a leading zero, unlike getCurMM, which pads to two digits.
	 */
	public static String getMonth() {
		Date today = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		int month = c.get(Calendar.MONTH)+1;
		return month+"";
	}

	//一年的第几周
	public static int getDayOfWeek(Date date) {
		// Only the month and day of date are used, placed in the current year, so a date from
		// another year is counted in this year's weeks. A leap day placed in a non-leap year rolls
		// over to the first of March, because SimpleDateFormat parses leniently by default.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String mmdd = new SimpleDateFormat("MM-dd").format(date);
		String yyyy = new SimpleDateFormat("yyyy").format(new Date());

		Calendar calendar = Calendar.getInstance();
		//设置一周的第一天为星期一，默认值为星期日
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		try {
			calendar.setTime(format.parse(yyyy+"-"+mmdd));
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}
	
	public static String getMonth(Date day) {
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		int month = c.get(Calendar.MONTH)+1;
		return month+"";
	}
	
	/**
	 * Monday is "1", and Sunday is remapped from 0 to "7".
	 */
	public static String getWeek() {
		Date today = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
		if(0== weekday) {
			weekday = 7;
		}
		return weekday+"";
	}
	
	/**
	 * No remapping here, so Sunday gives "0" while getWeek() gives "7" for the same day.
	 */
	public static String getWeek(Date day) {
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;	
		return weekday+"";
	}
	
	public static String getDay() {
		Date today = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		int monthday = c.get(Calendar.DAY_OF_MONTH) ;
		return monthday+"";
	}
	
	public static String getDay(Date day) {
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		int monthday = c.get(Calendar.DAY_OF_MONTH) ;
		return monthday+"";
	}
	
	/**
	 * Returns the day of the year, 1 to 366, not the year.
	 */
	public static String getYear(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int weekday = c.get(Calendar.DAY_OF_YEAR) ;
		return weekday+"";
	}
	
	/**
	 * Counts whole days, truncated toward zero: 36 hours gives 1 and minus 36 hours gives -1. A
	 * day shortened to 23 hours by a clock change counts as 0.
	 */
	public static int getDifferentDays(Date date1,Date date2) {
		int days=(int) ((date2.getTime()-date1.getTime())/(1000*3600*24));
		return days;
	}

	/**
	 * An unset flag is first stored as "true". toString lets both the String and the Boolean form
	 * work, so the Boolean false written by isHaveFreeSpace makes this return false.
	 */
	public static boolean networkCheck(){
		if(null==Global.getContext("netChecked")) {
			Global.putContex("netChecked","true");
		}

		String netChecked = Global.getContext("netChecked").toString().trim();
		return netChecked.equals("true");
	}
	
	/**
	 * Formatting and reparsing drops the milliseconds; a parse failure would leave null.
	 */
	public static Date getCurrentDateTime() {
		SimpleDateFormat format =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ); 
		java.util.Date date=new java.util.Date();
		String formatDate = format.format(date);
		Date currentDate=null;
		try {
			currentDate = format.parse(formatDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentDate;
	}
	
	/**
	 * Returns null when dateValue does not match yyyy-MM-dd HH:mm:ss; the exception is only
	 * printed.
	 */
	public static Date famatString2Date(String dateValue) {		
		SimpleDateFormat format =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ); 
		Date currentDate=null;
		try {
			currentDate = format.parse(dateValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentDate;
	}
	
	/**
	 * A null or empty formatType falls back to yyyy-MM-dd HH:mm:ss, and unparseable input returns
	 * null.
	 */
	public static Date formatString2Date(String dateValue,String formatType) {	
		if(StringUtils.isNullOrEmpty(formatType)) {
			formatType="yyyy-MM-dd HH:mm:ss";
		}
		SimpleDateFormat format =  new SimpleDateFormat( formatType ); 
		Date currentDate=null;
		try {
			currentDate = format.parse(dateValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentDate;
	}
	
	/**
	 * 获取系统时间,初始化登录的时候调用,
	 */
     static String getRemoteTime() {
		// Stores the remote NOW() text as remoteTime and returns it. On any failure it returns
		// null and leaves the previous remoteTime in place.
		Connection mySqlConn = null;
		try {
			mySqlConn=DataBaseHelper.getMysqlConn();
			Statement pst = mySqlConn.createStatement();
			ResultSet result = pst.executeQuery("select NOW() as remotetime");
			String remoteTime=null;
			boolean isResult=result.next();
			if(!isResult){
				return null;
			}
			remoteTime= result.getString(1) ;
			LOG.error("获取远程时间："+remoteTime);
			Global.putContex("remoteTime",remoteTime);
			return remoteTime;
		} catch (Exception e) {
			LOG.error("获取远程时间失败");
			return null;
		}finally{
            DataBaseHelper.closeWithoutException(mySqlConn);
		}
	}
	
	//检查本机日期是否与远程时间一致
	public static String checkMachineDate(){
	    // A forbidden login returns the server's message at once; forbidLoginFlag must hold a
	    // Boolean for the cast to succeed. Otherwise, when checkMachineDate is "true" and the
	    // known remoteTime's date part differs from today, the remote time is fetched again. If it
	    // still differs, checkTime tries to reset the clock and an error message is returned.
	    // "true" means the dates agree or no check applies.
	    if(null!=Global.getContext("forbidLoginFlag")&&(boolean)Global.getContext("forbidLoginFlag")){
            return (String)Global.getContext("customerMessage");
        }

		if(getPosProperties("checkMachineDate","true").equals("true")&&null!=getContext("remoteTime")&&(!getContext("remoteTime").toString().substring(0, 10).equals(getCurDate()))) {
			getRemoteTime();
			if(!getContext("remoteTime").toString().substring(0, 10).equals(getCurDate())) {
				checkTime();
				return "系统日期不正确，请修改机器时间，重启POS!!!";
			}
		}
		return "true";
	}

	public static String getLoginTime() {
		return (String) getContext("loginTime");
	}

	public static String getLoginDate() {
		return (String) getContext("loginDate");
	}

	/**
	 * The flag must have been set through putPosConfig, because a missing entry unboxes to
	 * NullPointerException; isExprFlush below has the same rule.
	 */
	public static boolean isFlushPosConfig() {
		return (boolean)globalContext.get("officeCofingFlush");
	}

	public static void putPosConfig(boolean flag) {
		globalContext.put("officeCofingFlush", flag);
	}

	public static void putExprFlush(boolean flag) {
		globalContext.put("ExprFlush", flag);
	}
	public static boolean isExprFlush() {
		return (boolean)globalContext.get("ExprFlush");
	}
	/**
	 * Setting MEMBERINFO also nulls BrandNewCust. Setting a User as currentUser clears the guider
	 * cache unless the previous value is a User and the new user's id is non-empty and equal to
	 * the old one. Setting null over a non-null user also clears it. For example, old id "u1" with
	 * new id "u1" keeps the cache, while new id "" or no previous user clears it. Other value
	 * types leave the cache alone.
	 */
	public static void putContex(String key,Object value) {
	    //清除会员商品折扣缓存
		if("MEMBERINFO".equals(key)){
			globalContext.put("BrandNewCust",null);
		}
		//切换网点或者登录切班的时候，清除商品机构销售缓存
        if("currentUser".equals(key)){
		    Object old = globalContext.get("currentUser");
            if(value instanceof User){
                        User newUser = (User) value;
                        boolean clear = true;
                        //老的账号不为空
                        if(old instanceof  User){
                            User oldUser = (User) old;
                            //新版本账号为空
                            if(StringUtils.isNullOrEmpty(newUser.getId())){
                                //老版本不为空且切换了账号
                            }else{
                                //登录账号没有变化
                                if(newUser.getId().equals(oldUser.getId())){
                                    clear = false;
                                }
                            }
                        }
                if (clear) {
                    clearGuiderCache();
                }
            }else if(value == null && old != null) {
                clearGuiderCache();
            }
        }
		globalContext.put(key, value);
	}
	
	/**
	 * mapObject must be a JSON object. Each entry goes through putContex, so its side effects for
	 * MEMBERINFO and currentUser apply.
	 */
	public static String putContextMap(String mapObject) {
		Map <String,Object> map=(Map<String, Object>) JSON.parseObject(mapObject, Map.class);
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
		    Map.Entry entry = (Map.Entry) iter.next();
		    String key = (String) entry.getKey();
		    Object val = entry.getValue();
		    putContex(key,val);
		}
		return JSON.toJSONString(JsonResultFactory.success("参数全局化成功"));	
	}
	
	public static Object getContext(String key) {
		return globalContext.get(key);
	}

	public static Object getGuiderContext(String key){
		return guiderContext.get(key);
	}

	/**
	 * ConcurrentHashMap rejects null keys and values with NullPointerException.
	 */
	public static void putGuiderContext(String key,Object  val){
		guiderContext.put(key,val);
	}

	public static void clearGuiderCache(){
		guiderContext.clear();
	}

	public static String getMachineId() {
		return (String) Global.getContext("pos.code");
	}

	/**
	 * Parses remoteTime as yyyy-MM-dd HH:mm:ss; a date-only value, as stored by
	 * checkCurMachineDate, fails to parse and is only logged. The millisecond difference divided
	 * by 6000 must exceed 5 in magnitude: a 60-second difference gives 10 and qualifies, a
	 * 30-second one gives 5 and does not. The time part (characters 11 to 19) and the date part (0
	 * to 10) are then passed to Windows cmd time and date commands.
	 */
	public static void checkTime(){
		String RemoteTime = (String)Global.getContext("remoteTime");
		try {
			if(null!=RemoteTime){
				SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date begin=dfs.parse(RemoteTime);
				Date end = new Date();
				long between=(end.getTime()-begin.getTime())/6000;
				if(Math.abs(between) > 5){
				    LOG.error("本机时间不正确,本地时间为:"+dfs.format(end)+"，正在修复 正确时间为:"+ dfs.format(begin));
					String cmd="cmd /c time " + RemoteTime.substring(11,19);
				    Runtime.getRuntime().exec(cmd);
					cmd="cmd /c date " + RemoteTime.substring(0,10);
					Runtime.getRuntime().exec(cmd);
				}
			}
		} catch (Exception e) {
			LOG.error("checkTime:",e);
		}
	}
	/**
	 * Reads the remote date and time and stores them as loginTime and loginDate. When the local
	 * clock differs by more than 60000 ms and the OS name contains WIN, it runs cmd time and date
	 * with the remote values. diff stays 0 when the query returns no row, so the clock is left
	 * alone. Errors close the connection and are rethrown.
	 */
	public static void modifyDate() throws Exception {
		String sTime=null;
		String sDate=null;
		String cmd=null;
		long diff=0;
		Connection mySqlconn = null;
		try {
			mySqlconn=DataBaseHelper.getMysqlConn();
			Statement pst = mySqlconn.createStatement();
			ResultSet result = pst.executeQuery("select CURRENT_DATE() as sdate , CURRENT_TIME() as stime");
			if(result.next()){
				sDate=result.getString("sdate");
				sTime=result.getString("stime");
				SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
				java.util.Date d1=df.parse(sDate+" "+sTime);
				java.util.Date d2=getCurrentDateTime();
				diff=d1.getTime()-d2.getTime();
				Global.putContex("loginTime",sTime);
				Global.putContex("loginDate",sDate);
			}
			pst.close();
			DbUtils.close(mySqlconn);
			if(Math.abs(diff) > 60000 && System.getProperty("os.name").toUpperCase().indexOf("WIN")>=0){
				cmd="cmd /c time " + sTime;
				Runtime.getRuntime().exec(cmd);
				cmd="cmd /c date " + sDate;
				Runtime.getRuntime().exec(cmd);
			}
		} catch (Exception e) {
			DbUtils.close(mySqlconn);
			throw e;
		}finally{
			try {
				DbUtils.close(mySqlconn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}

	/**
	 * Reads the sys_area rows the named query returns for the argument "0" and returns them as the
	 * result data.
	 */
	public static String getAreaInfo() {
		Connection connH2sql = null;
		try {
			connH2sql = DataBaseHelper.getLocalH2DBConn();
			List<SysArea> sysAreaList = DataBaseHelper.queryAll(connH2sql,SysArea.class,"sys.area.query",new Object[]{"0"});
			DbUtils.close(connH2sql);
			return JSON.toJSONString(JsonResultFactory.success("获取地区信息成功", sysAreaList));
		} catch (SQLException e) {
			try {
				DbUtils.close(connH2sql);
				LOG.error(e);
			}catch(SQLException e1) {
				LOG.error(e1);
			}
			return JSON.toJSONString(JsonResultFactory.error("查询地区信息失败",e));
		}finally{
			try {
				DbUtils.close(connH2sql);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}

	/**
	 * POS收银机认证
	 */
	public static String authReCheck(String userId, String tokenCode) {
		// Checks whether userId holds tokenCode in the current user's office, comparing codes
		// exactly. currentUser must be set: a null user throws NullPointerException, which the
		// SQLException handler does not catch.
		Connection conn = null;
		boolean authResult =false;
		try {
			User currentUser= (User)Global.getContext("currentUser");
			conn = DataBaseHelper.getLocalH2DBConn();
			List<SysUserToken> sysUserToken = DataBaseHelper.queryAll(conn,SysUserToken.class,"usertoken.query",new Object[]{userId,currentUser.getOfficeId()});
			DbUtils.close(conn);
			for(int i = 0; i<sysUserToken.size();i++) {
				if (sysUserToken.get(i).getCode().equals(tokenCode)) {
					authResult = true;
					break;
				}
			}
			return JSON.toJSONString(JsonResultFactory.success("查询POS初始化参数成功", authResult));
		} catch (SQLException e) {
			try {
				DbUtils.close(conn);
				LOG.error(e);
			}catch(SQLException e1) {
				LOG.error(e1);
			}
			return JSON.toJSONString(JsonResultFactory.error("查询POS初始化参数失败",e));
		}finally{
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}
	/**
	 * POS收银机权限字段值
	 */
	public static String authReValue(String userId, String tokenCode) {
		// Returns the matching token with an empty value replaced by "0", or null data when the
		// user lacks the token. Like authReCheck, it needs currentUser set.
		Connection conn = null;
		SysUserToken authResult = null;
		try {
			User currentUser= (User)Global.getContext("currentUser");
			conn = DataBaseHelper.getLocalH2DBConn();
			List<SysUserToken> sysUserToken = DataBaseHelper.queryAll(conn,SysUserToken.class,"usertoken.query",new Object[]{userId,currentUser.getOfficeId()});
			DbUtils.close(conn);
			for(int i = 0; i<sysUserToken.size();i++) {
				if (sysUserToken.get(i).getCode().equals(tokenCode)) {
					authResult = sysUserToken.get(i);
					break;
				}
			}
			//未获取权限字段值时，默认为0
			if(authResult != null && StringUtils.isNullOrEmpty(authResult.getTokenValue())){
				authResult.setTokenValue("0");
			}
			return JSON.toJSONString(JsonResultFactory.success("查询POS初始化参数成功", authResult));
		} catch (SQLException e) {
			try {
				DbUtils.close(conn);
				LOG.error(e);
			}catch(SQLException e1) {
				LOG.error(e1);
			}
			return JSON.toJSONString(JsonResultFactory.error("查询POS初始化参数失败",e));
		}finally{
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}

	//筛选字典
	private static List<Predicate<SysDict>> getDictFilters(){
	    // Returns an empty list, so the filter stage in initPosConfigure passes every dictionary
	    // row through; a predicate added here would remove rows from all the maps built there.
	    List<Predicate<SysDict>> predicates = new ArrayList<>();
        return predicates;
    }
   /**
    * POS收银机初始化
    */
   public static String initPosConfigure() {
        // Builds the front-end bootstrap map for the logged-in user: token codes and values, all
        // token codes, dictionary maps in several shapes, and member levels. Any exception,
        // including a null currentUser, returns an error result. DisableCircularReferenceDetect
        // makes fastjson write shared objects in full instead of as $ref references.
        Connection conn = null;
        Map<String, Object> mapPosConf = new HashMap<>();
        try {
            User currentUser= (User)Global.getContext("currentUser");
            conn = DataBaseHelper.getLocalH2DBConn();
            //获取权限字符串
            List<String> userTokenList = new ArrayList<String>();
            Map<String, Object> mapUserToken = new LinkedHashMap<String, Object>();
			List<SysUserToken> sysUserToken = DataBaseHelper.queryAll(conn,SysUserToken.class, "usertoken.query",new Object[]{currentUser.getId(), currentUser.getOfficeId()});
            for (int i = 0; i<sysUserToken.size();i++){
            	// A null or empty token value becomes "0", so each granted code has a non-empty
            	// entry.
            	Object value = ((sysUserToken.get(i).getTokenValue()==null)||("".equals(sysUserToken.get(i).getTokenValue())))?"0":sysUserToken.get(i).getTokenValue();
                mapUserToken.put(sysUserToken.get(i).getCode(), value);
                userTokenList.add(sysUserToken.get(i).getCode());
            }
            mapPosConf.put("mapUserToken", mapUserToken);
            mapPosConf.put("userTokenList", userTokenList);
            List<String> mapToken = new ArrayList<String>();
            List<SysUserToken> sysTokenList = DataBaseHelper.queryAll(conn,SysUserToken.class,"token.query",new Object[]{});
            for (SysUserToken token:sysTokenList) {
                mapToken.add( token.getCode());
            }
            mapPosConf.put("usableTokenList", mapToken);

            Map<String, Map<String, Object>> mapDict = new LinkedHashMap<String, Map<String, Object>>();
            //接收已经排序好后的字典表
            List<Map<String,Object>> desShopTypeDictList = new ArrayList<>();

            
            Map<String, Map<String, Object>> mapUsableDict = new LinkedHashMap<String, Map<String, Object>>();
            //获取字典信息
            List<SysDict> sysDict = DataBaseHelper.queryAll(conn,SysDict.class,"SysDict.query",new Object[]{"0"});
            //增加字典过滤
            Stream<SysDict> sysDictStream = sysDict.stream();
            List<Predicate<SysDict>> dictFilters = getDictFilters();
            if(!CommonUtils.isEmptyForList(dictFilters)){
                for (Predicate<SysDict> dictFilter : dictFilters) {
                    sysDictStream = sysDictStream.filter(dictFilter);
                }
            }
            sysDict = sysDictStream.collect(Collectors.toList());
            // mapDict keeps every row, usable or not; when a value repeats within a type, the
            // label of the last row wins.
            for (int i = 0; i <sysDict.size();i++) {
                String dictType = sysDict.get(i).getType();
                if (mapDict.get(dictType) == null) {
                    Map<String, Object> dictlistMap = new LinkedHashMap<String, Object>();
                    dictlistMap.put(sysDict.get(i).getValue(), sysDict.get(i).getLabel());
                    mapDict.put(dictType, dictlistMap);
                } else {
                    mapDict.get(dictType).put(sysDict.get(i).getValue(), sysDict.get(i).getLabel());
                }
            }
            /**
             * 增加有序的字典表数据
             */
            Map<String,List<Dict>> sortedMapDict = new LinkedHashMap<>();
            // Rows with usable "0" are skipped and a null usable is kept. List order follows the
            // query, so a repeated value appears once per row here, unlike in the maps.
            for (SysDict dict:sysDict) {
                if("0".equals(dict.getUsable())){
                    continue;
                }
                List<Dict> dictList = sortedMapDict.computeIfAbsent(dict.getType(), type -> new ArrayList<>());
                Dict dic = new Dict();
                dic.setValue(dict.getValue());
                dic.setLabel(dict.getLabel());
                dictList.add(dic);
            }
            //返回给页面已排序字典表
            List<Dict> desShopTypeList=sortedMapDict.get("des_shop_type");
            // des_shop_type entries are also exposed as key/value pairs in query order.
            if(null != desShopTypeList && desShopTypeList.size()>0 ){
                for(Dict dict:desShopTypeList){
                	HashMap<String, Object> tmpMap = new HashMap<String, Object>();;
                    tmpMap.put("key",dict.getValue());
                    tmpMap.put("value",dict.getLabel());
                    desShopTypeDictList.add(tmpMap);
                }
            }
            // Uses the same filter as sortedMapDict but is keyed by value, so a repeated value
            // keeps only the last label.
            for (SysDict dict:sysDict) {
               if("0".equals(dict.getUsable())){
                  continue;
               }
               String dictType = dict.getType();
               if (mapUsableDict.get(dictType) == null) {
                   Map<String, Object> dictlistMap = new LinkedHashMap<String, Object>();
                   dictlistMap.put(dict.getValue(), dict.getLabel());
                   mapUsableDict.put(dictType, dictlistMap);
               } else {
                   mapUsableDict.get(dictType).put(dict.getValue(), dict.getLabel());
               }
           }
            mapPosConf.put("mapDict", mapDict);
            mapPosConf.put("sortedMapDict", sortedMapDict);
            mapPosConf.put("mapUsableDict", mapUsableDict);
            mapPosConf.put("desShopTypeDictList",desShopTypeDictList);
            Map<String, Object> mapMsLevl = new LinkedHashMap<String, Object>();
            //获取会员等级信息
            List<MsMemberLevel> msMemberLevelList = DataBaseHelper.queryAll(conn,MsMemberLevel.class,"msMemberLevel.queryList",null);
            for (int i = 0 ;i<msMemberLevelList.size(); i ++){
                  mapMsLevl.put(msMemberLevelList.get(i).getId(),msMemberLevelList.get(i));
            }
            mapPosConf.put("mapMsLevl", mapMsLevl);
            DbUtils.close(conn);
        }catch(Exception e) {
            try {
                DbUtils.close(conn);
                LOG.error(e);
            }catch(SQLException e1) {
                LOG.error(e1);
            }
            return JSON.toJSONString(JsonResultFactory.error("查询POS初始化参数失败",e));
        }finally{
            try {
                DbUtils.close(conn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：",e);
            }
        }
        return JSON.toJSONString(JsonResultFactory.success("查询POS初始化参数成功", mapPosConf), SerializerFeature.DisableCircularReferenceDetect);
    }
	public static String getExpRule(String ruleId) {
		return globalRule.get(ruleId);
	}
	
	/**
	 * The expression is handed to ExprSupport.getScriptFromCache as soon as it is stored, so it is
	 * parsed and cached at store time.
	 */
	public static void putExpRule(String ruleId,String context) {
		globalRule.put(ruleId, context);
		//解析表达式，保存在缓存
		ExprSupport.getScriptFromCache(context);
	}
	
	/**
	 * Updates the sys_shop_pos row matching this POS code and the current user's office with the
	 * old and new versions and online "true", then commits. Any failure, including a missing
	 * currentUser, is rolled back and not reported to the caller.
	 */
	public static void updateVersion(final String oldVersion,String newVersion) {
		Connection mySQLDBConn = null;
		try {
			User currentUser= (User)Global.getContext("currentUser");
			mySQLDBConn=DataBaseHelper.getMysqlConn();
			PreparedStatement pstMsqlDB = mySQLDBConn.prepareStatement(
                "update sys_shop_pos set ori_version=?,version=?,online=? where code=? and shop_id=?");
			pstMsqlDB.setString(1, oldVersion );
			pstMsqlDB.setString(2, newVersion);
			pstMsqlDB.setString(3, "true");
			pstMsqlDB.setString(4,Global.getMachineId());
			pstMsqlDB.setString(5,  currentUser.getOfficeId());
			pstMsqlDB.execute();
			mySQLDBConn.commit();
		}catch(Exception e) {
			try {
				if(null!=mySQLDBConn) {					
					mySQLDBConn.rollback();
				}
			}catch(SQLException e1) {
				LOG.error("关闭数据库连接失败：",e1);
			}
		}finally{
			try {
				DbUtils.close(mySQLDBConn);
			}catch(Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
	}
	
	/**
	 * An empty goods_sales table yields the fixed fallback timestamp written in the query, not
	 * null. The value is also stored in globalCfg as lastSaleDate. A query with no row returns a
	 * local-database error message, and SQLExceptions propagate to the caller.
	 */
	public static String getLatestSalesDateTime() throws SQLException {
		Connection myH2DBConn = null;
		try {
			myH2DBConn =  DataBaseHelper.getLocalH2DBConn();
			Statement pst = myH2DBConn.createStatement();
			ResultSet result = pst.executeQuery("select ifnull( max(create_date),'2017-07-25 10:23:16') as lastestSalesDateTime from goods_sales ");
			if(result.next()){
				String lastestSalesDateTime = result.getString("lastestSalesDateTime");
				pst.close();
				DbUtils.close(myH2DBConn);
				if(lastestSalesDateTime==null) {
					return "FAILED获取上次销售时间失败，请检查网络是否正确，需要校准本机时间再启动";
				}
				Global.globalCfg.put("lastSaleDate",lastestSalesDateTime);
				return lastestSalesDateTime;
			}
		} catch (Exception e) {
			throw e;
		}finally{
			try {
				DbUtils.close(myH2DBConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
		return "本地库异常,请联系管理员";
	}
	
	
    /**
     * Inserts tranId into pos_pk_request on a fresh pooled connection and commits. Returns false
     * on any SQLException, so whether a repeated id is rejected depends on the table's
     * constraints.
     */
    public static boolean checkRequest(Connection myH2Conn,final String tranId) {
		Connection myH2DBConn = null;
		try {
			myH2DBConn =  DataBaseHelper.getLocalH2DBConn();	
            PreparedStatement pstH2DB = myH2DBConn.prepareStatement(
                "insert into pos_pk_request(pk_tranid) values(?)");
			pstH2DB.setString(1, tranId);
			pstH2DB.execute();
			myH2DBConn.commit();	
		} catch (SQLException e) {
			LOG.error(e);
            return false;
		}finally{
			try {
				DbUtils.close(myH2DBConn);
			}catch(Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
        return true;
	}
	
    /**
     * SYNDAY is the number of days since the newest create_date, or the newest status_time, in
     * syn_arm_to_pos_log, and 0 for an empty log; create_date is the oldest entry or now. Sync is
     * needed when that entry's four-character year compares lexically at or below initDate's
     * default, or when the days reach pos.data.flush.day (default 7): 9 days against 7 gives true,
     * 3 gives false.
     */
    public static String checkSyncDate() {		
		int days=0;
	    //设置默认值
		String initDate ="2017";
		Connection myH2DBConn = null;
		try {
			myH2DBConn =  DataBaseHelper.getLocalH2DBConn();
			Statement pst = myH2DBConn.createStatement();
			ResultSet result = pst.executeQuery("select ifnull(DATEDIFF('DAY' ,ifnull(max(create_date),max(status_time)) ,now()),0)  as SYNDAY,ifnull(min(create_date),now()) as create_date from syn_arm_to_pos_log");
			if(result.next()){
				days = result.getInt("SYNDAY");
				initDate = result.getString("create_date");
				pst.close();
				DbUtils.close(myH2DBConn);
			}	
			//如果长时间没有启动POS系统，并且有新的数据字典表插入，POS端的添加数据的TriGGER重新建表后，被初始化了
			//return true需要同步数据了。
			if(initDate.substring(0, 4).compareTo("2017")<=0 || days>=Long.valueOf(Global.getPosProperties("pos.data.flush.day", "7"))) {
				return JSON.toJSONString(JsonResultFactory.success("需要启动同步数据", true));
			}else {
				DbUtils.close(myH2DBConn);
				return JSON.toJSONString(JsonResultFactory.success("不需同步数据", false));
			}				
		} catch (SQLException e) {
			LOG.error("FlushData:" , e);
		}finally{
			try {
				DbUtils.close(myH2DBConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.success("无同步数据", false));		
	}
	
    /**
     * Applies the same age test as checkSyncDate, except the year must compare strictly below the
     * default, so the boundary year alone does not trigger it. When triggered, every ARM2POS table
     * is rebuilt in syn_order through repairH2DB, stopping at the first result whose text contains
     * "error" after its first character. Afterwards both connections commit and close, and
     * DBDEFRAG runs.
     */
    public static String FlushData() {		
		int days=0;
	    //设置默认值
		String initDate ="2017";
		Connection mySQLDBConn = null;
		Connection myH2DBConn = null;
		try {
			myH2DBConn =  DataBaseHelper.getLocalH2DBConn();
			Statement pst = myH2DBConn.createStatement();
			ResultSet result = pst.executeQuery("select ifnull(DATEDIFF('DAY' ,ifnull(max(create_date),max(status_time)) ,now()),0)  as SYNDAY,ifnull(min(create_date),now()) as create_date from syn_arm_to_pos_log");
			if(result.next()){
				days = result.getInt("SYNDAY");
				initDate = result.getString("create_date");
				LOG.error("initDate=="+ initDate+"-----------"+ initDate.substring(0, 4)); 	
				pst.close();
			}	
			//如果长时间没有启动POS系统，并且有新的数据字典表插入，POS端的添加数据的TriGGER重新建表后，被初始化了
			if(initDate.substring(0, 4).compareTo("2017")<0 || days>=Long.valueOf(Global.getPosProperties("pos.data.flush.day", "7"))) {
				mySQLDBConn =  DataBaseHelper.getMysqlConn();
                Statement stat = mySQLDBConn.createStatement();
                // MySQL session timeouts are given in seconds, so these keep an idle remote
                // session open for 1500 seconds during long table copies.
                stat.execute("set session wait_timeout=1500;");
                stat.execute("set session interactive_timeout=1500;");
                stat.close();
				LinkedHashMap<String, SynTableConfig> synTableCfg=initSynTableConifg(mySQLDBConn);
				Iterator<Map.Entry<String, SynTableConfig>> it = synTableCfg.entrySet().iterator();
				while (it.hasNext()) {
					SynTableConfig synTableConfig=it.next().getValue();
					if(synTableConfig.getSynType().equals("ARM2POS")) {
						String msg=repairH2DB(JSON.toJSONString(synTableConfig));
						if(msg.indexOf("error")>0) {
							LOG.error(msg);
							return JSON.toJSONString(JsonResultFactory.error("同步数据失败",msg));
						}
					}					
				}
			}
			Statement pstH2DB = myH2DBConn.createStatement();
			// The arrival log is emptied whether or not tables were rebuilt, so checkSyncDate then
			// sees an empty log and reports 0 days until new arrivals are logged.
			pstH2DB.execute("truncate table syn_arm_to_pos_log");
			myH2DBConn.commit();
			if(null!=mySQLDBConn) {
				mySQLDBConn.commit();
			}
			DbUtils.close(myH2DBConn);
			DbUtils.close(mySQLDBConn);
			//数据库表碎片整理
			Global.DBDEFRAG();

		} catch (Exception e) {
			LOG.error(e.getMessage());
			return JSON.toJSONString(JsonResultFactory.error("同步数据失败",e));
		}finally{
			try {
				DbUtils.close(myH2DBConn);
			} catch (Exception e) {
				LOG.error("关闭myH2DBConn数据库连接失败：",e);
			}
			try {
				DbUtils.close(mySQLDBConn);
			} catch (Exception e) {
				LOG.error("关闭mySQLDBConn数据库连接失败：",e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.success("同步数据成功"));		
	}
     /**
      * Rebuilds one local table from remote data and needs a logged-in user and a POS code. A
      * config without DDL is replaced by the cached synTableCfg entry with the same lower-cased
      * name. The rebuild is refused while syn_pos_to_arm still holds rows for the table. POSBASE
      * tables go through ddlToPosAndSaveData; others are dropped, recreated and refilled from
      * MySQL using the cover condition. On failure, RestoreData marks the database for repair at
      * the next start, and the error text is cut to 500 characters. flushData stays true for the
      * duration.
      */
     public static String repairH2DB(String synTableConfigStr) {
       Connection mySQLDBConn = null;
       Connection myH2DBConn = null;
       SynTableConfig synTableConfig=null;
       User currentUser=(User)Global.getContext("currentUser");
       String posCode=Global.getMachineId();
       if(null==currentUser||null==currentUser.getOfficeId()||null==posCode){
           return JSON.toJSONString(JsonResultFactory.error("参数输错,请登录后再修复对应的表"));
        }else{
          String officeId=currentUser.getOfficeId();
        }

       try {
           mySQLDBConn =  DataBaseHelper.getMysqlConn();
           Statement stat = mySQLDBConn.createStatement();
           stat.execute("set session wait_timeout=1800;");
           stat.execute("set session interactive_timeout=1800;");
           stat.close();
           Global.putContex("flushData",true);
           synTableConfig=JSON.parseObject(synTableConfigStr,SynTableConfig.class);
           if(null==synTableConfig) {
               return JSON.toJSONString(JsonResultFactory.error("参数输错,请选择需要修复的表"));
           }else if(null==synTableConfig.getTableDdl()||synTableConfig.getTableDdl().equals("")) {
				Map<String, SynTableConfig> synTableCfg=(Map<String, SynTableConfig>) getContext("synTableCfg");
				if(synTableCfg!=null) {
					synTableConfig=synTableCfg.get(synTableConfig.getTableName().toLowerCase());
				}
			}
		   if(null==synTableConfig) {
		   	    return JSON.toJSONString(JsonResultFactory.error("没有找到表的参数"));
		   }
           myH2DBConn =  DataBaseHelper.getLocalH2DBConn();
           int sum=sumSynData(myH2DBConn,synTableConfig.getTableName());
           if(sum>0) {
          	 	return JSON.toJSONString(JsonResultFactory.error("数据未同步完，不能修复 "+synTableConfig.getTableName()+"表数据还未同步到后台，暂时不能修复，请稍后在试"));
			}
		   LOG.error("正在修复--"+synTableConfig.getTableName());
		   if(!synTableConfig.getSynType().equalsIgnoreCase("POSBASE")){
			   DataBaseHelper.DBDDLToPOS(myH2DBConn,"DROP TABLE IF EXISTS "+ synTableConfig.getTableName().toUpperCase() +";");
			   //修复表结构
			   DataBaseHelper.DBDDLToPOS(myH2DBConn, synTableConfig.getTableDdl());
			   // For POS2ARM tables, the trigger is dropped before the bulk copy and recreated
			   // after it, so the copied rows load with no trigger attached. The catch block also
			   // recreates the trigger.
			   if(synTableConfig.getSynType().equalsIgnoreCase("POS2ARM")){
				   H2dbTrigger.dropTrigger(synTableConfig.getTableName().toUpperCase(),myH2DBConn);
			   }
			   DataBaseHelper.CoverToPOS(myH2DBConn, mySQLDBConn, synTableConfig.getCondition(),synTableConfig.getTableName(),false);
			   if(synTableConfig.getSynType().equalsIgnoreCase("POS2ARM")){
				   H2dbTrigger.createTrigger(synTableConfig.getTableName().toUpperCase(),myH2DBConn);
			   }
		   }else{
			   ddlToPosAndSaveData(myH2DBConn,synTableConfig);
            }
           LOG.error(synTableConfig.getTableName()+" --修复成功");
           myH2DBConn.commit();
       } catch (Exception e) {
           LOG.error("repairH2DB:" , e);
           RestoreData(myH2DBConn);
		   try {
			   if(synTableConfig.getSynType().equalsIgnoreCase("POS2ARM")){
				   H2dbTrigger.createTrigger(synTableConfig.getTableName().toUpperCase(),myH2DBConn);
			   }

			   myH2DBConn.commit();
		   } catch (SQLException e1) {
			   LOG.error("关闭数据库连接失败：",e1);
		   }
           LOG.error(synTableConfig.getTableName()+" --修复失败");
           if(!StringUtils.isNullOrEmpty(e.getMessage())&&e.getMessage().length()>500){
				return JSON.toJSONString(JsonResultFactory.error("错误",e.getMessage().substring(0, 500)));
		   }
           return JSON.toJSONString(JsonResultFactory.error("错误",e));
       } finally {
           Global.putContex("flushData",false);
           try {
               DbUtils.close(myH2DBConn);
           } catch (Exception e) {
               LOG.error("关闭数据库连接失败：",e);
           }
           try {
               DbUtils.close(mySQLDBConn);
           } catch (Exception e) {
               LOG.error("关闭数据库连接失败：",e);
           }
           
       }
       return JSON.toJSONString(JsonResultFactory.success(synTableConfig.getRemarks()+"["+synTableConfig.getTableName()+"] 数据已经修复成功"));
   }

	 /**
	  * 移除待同步数据的表找到之前的销售数据
	  * @param myH2DBConn
	  * @param synTableConfig
	  * @throws SQLException
	  */
	private static void ddlToPosAndSaveData(Connection myH2DBConn, SynTableConfig synTableConfig) throws SQLException {
		// For the four TMP_GOODS_SALES tables, rows are read before the table is dropped and
		// recreated from DDL, then reinserted one by one through the matching named insert, so
		// pending temporary orders survive a schema change. Any other table name is dropped and
		// recreated empty. Each argument list is positional, and its order must match the
		// placeholders of the named insert statement.
		List<TmpGoodsSales> tmpGoodsSalesList = null;
		List<TmpGoodsSalesDetail> tmpGoodsSalesDetailList = null;
		List<TmpGoodsSalesDetailExtend> tmpGoodsSalesDetailExtendList = null;
		List<TmpGoodsSalesPromotion> tmpGoodsSalesPromotionList = null;
		if("TMP_GOODS_SALES".equals(synTableConfig.getTableName().toUpperCase())){
			tmpGoodsSalesList = DataBaseHelper.queryAll(myH2DBConn,TmpGoodsSales.class,"tmpgoodssales.select",new Object[]{});
		}else if("TMP_GOODS_SALES_DETAIL".equals(synTableConfig.getTableName().toUpperCase())){
			tmpGoodsSalesDetailList = DataBaseHelper.queryAll(myH2DBConn,TmpGoodsSalesDetail.class,"tmpgoodssalesdetail.select",new Object[]{});
		}else if("TMP_GOODS_SALES_DETAIL_EXTEND".equals(synTableConfig.getTableName().toUpperCase())){
			tmpGoodsSalesDetailExtendList = DataBaseHelper.queryAll(myH2DBConn,TmpGoodsSalesDetailExtend.class,"tmpgoodssalesdetailextend.select",new Object[]{});
		}else if("TMP_GOODS_SALES_PROMOTION".equals(synTableConfig.getTableName().toUpperCase())){
			tmpGoodsSalesPromotionList = DataBaseHelper.queryAll(myH2DBConn,TmpGoodsSalesPromotion.class,"tmpgoodssalespromotion.select",new Object[]{});
		}

		DataBaseHelper.DBDDLToPOS(myH2DBConn,"DROP TABLE IF EXISTS "+ synTableConfig.getTableName().toUpperCase() +";");
		//修复表结构
		DataBaseHelper.DBDDLToPOS(myH2DBConn, synTableConfig.getTableDdl());
		if("TMP_GOODS_SALES".equals(synTableConfig.getTableName().toUpperCase())){
			if(CommonUtils.isNotEmptyForList(tmpGoodsSalesList)){
				LOG.error("TMP_GOODS_SALES 保留["+tmpGoodsSalesList.size()+"]条数据");
				for (TmpGoodsSales tmpGoodsSales: tmpGoodsSalesList ) {
					List<Object> salesArgsList = new ArrayList<>();
					salesArgsList.add(tmpGoodsSales.getId());
					salesArgsList.add(tmpGoodsSales.getSalesNo());
					salesArgsList.add(tmpGoodsSales.getExternalSaleNo());
					salesArgsList.add(tmpGoodsSales.getSalesDate());
					salesArgsList.add(tmpGoodsSales.getSalesdepartId());
					salesArgsList.add(tmpGoodsSales.getSalesType());
					salesArgsList.add(tmpGoodsSales.getMemberId());//添加退货的会员ID,否则无法还原会员信息
					salesArgsList.add(tmpGoodsSales.getOriSalesNo());
					salesArgsList.add(tmpGoodsSales.getCashierId());
					salesArgsList.add(tmpGoodsSales.getGuideId());
					salesArgsList.add(tmpGoodsSales.getMachineId());
					salesArgsList.add(tmpGoodsSales.getDuePay());
					salesArgsList.add(tmpGoodsSales.getRealPay());
					salesArgsList.add(tmpGoodsSales.getDiscount());
					salesArgsList.add(tmpGoodsSales.getReceivedMoney());
					salesArgsList.add(tmpGoodsSales.getReturnChange());
					salesArgsList.add(tmpGoodsSales.getGainsLoss());
					salesArgsList.add(tmpGoodsSales.getProfit());
					salesArgsList.add(tmpGoodsSales.getSalesStatus());
					salesArgsList.add(tmpGoodsSales.getPayStatus());
					salesArgsList.add(tmpGoodsSales.getSalesChannelId());
					salesArgsList.add(tmpGoodsSales.getAdjust());
					salesArgsList.add(tmpGoodsSales.getCreateBy());
					salesArgsList.add(tmpGoodsSales.getCreateDate());
					salesArgsList.add(tmpGoodsSales.getUpdateBy());
					salesArgsList.add(tmpGoodsSales.getUpdateDate());
					salesArgsList.add(tmpGoodsSales.getRemarks());
					salesArgsList.add(tmpGoodsSales.getDelFlag());
					salesArgsList.add(tmpGoodsSales.getExField1());
					salesArgsList.add(tmpGoodsSales.getPreActivityId());
					salesArgsList.add(tmpGoodsSales.getPreActivityName());
					//临时订单客户添加的活动类型都为空，导致缴纳订金无法回显,然后退货到这里
					if(StringUtils.isNullOrEmpty(tmpGoodsSales.getActivityType())
							&&StringUtils.isNullOrEmpty(tmpGoodsSales.getPreActivityId())){
						salesArgsList.add(tmpGoodsSales.getActivityType());
					}else {
						// An empty activity type with an empty pre-activity id stays empty. A
						// pre-activity id with no type stores "sales", and a non-empty type is
						// kept. For example, type null with pre-activity "p1" is inserted as
						// "sales".
						if(StringUtils.isNullOrEmpty(tmpGoodsSales.getActivityType())){
							salesArgsList.add("sales");
						}else {
							salesArgsList.add(tmpGoodsSales.getActivityType());
						}
					}
					DataBaseHelper.save(myH2DBConn,"tmpgoodssales.insert",salesArgsList.toArray());
				}
			}
		} else if("TMP_GOODS_SALES_DETAIL".equals(synTableConfig.getTableName().toUpperCase())){
			if(CommonUtils.isNotEmptyForList(tmpGoodsSalesDetailList)){
				LOG.error("TMP_GOODS_SALES_DETAIL 保留["+tmpGoodsSalesDetailList.size()+"]条数据");
				for (TmpGoodsSalesDetail detail:tmpGoodsSalesDetailList) {
					List<Object> saleDetailsList = new ArrayList<>();
					saleDetailsList.add(detail.getId());
					saleDetailsList.add(detail.getSalesId());
					saleDetailsList.add(detail.getSalesNo());
					saleDetailsList.add(detail.getOriSalesNo());
					saleDetailsList.add(detail.getOriDetailId());
					saleDetailsList.add(detail.getSuperSalesPrice());
					saleDetailsList.add(detail.getBarcode());
					saleDetailsList.add(detail.getGoodsId());
					saleDetailsList.add(detail.getSalesPrice());
					saleDetailsList.add(detail.getPayPrice());//会员价折扣，支付点
					saleDetailsList.add(detail.getDealPrice());
					saleDetailsList.add(detail.getSalesNumber());
					saleDetailsList.add(detail.getGuideId());
					saleDetailsList.add(detail.getExField2());
					saleDetailsList.add(detail.getExField3());
					saleDetailsList.add(detail.getExField5());
					saleDetailsList.add(detail.getMemberPriceList());
					saleDetailsList.add(detail.getAllowDiscount());
					saleDetailsList.add(detail.getIspromotion());
					saleDetailsList.add(detail.getProductionBarchNo());
					saleDetailsList.add(detail.getSalesReturnNo());
					saleDetailsList.add(detail.getGoodProfit());
					saleDetailsList.add(detail.getSalesStatus());
					saleDetailsList.add(detail.getTicketId());
					saleDetailsList.add(detail.getDiscountAccountId());
					saleDetailsList.add(detail.getDiscountUserId());
					saleDetailsList.add(detail.getCreateBy());
					saleDetailsList.add(detail.getCreateDate());
					saleDetailsList.add(detail.getUpdateBy());
					saleDetailsList.add(detail.getUpdateDate());
					saleDetailsList.add(detail.getRemarks());
					saleDetailsList.add(detail.getDelFlag());
					saleDetailsList.add(detail.getCurrentDealPrice());
					saleDetailsList.add(detail.getTicketPojoListJson());//恢复场景化添加的活动
					saleDetailsList.add(detail.getIndexId());
					saleDetailsList.add(detail.getPurchasePrice());
					saleDetailsList.add(detail.getRecommendedGuideId());
					saleDetailsList.add(detail.getRecommendedGuideNo());
					saleDetailsList.add(detail.getRecommendedGuideName());
					saleDetailsList.add(detail.getRecommendedGuideOfficeId());
                    saleDetailsList.add(detail.getFunctions());
					DataBaseHelper.save(myH2DBConn,"tmpgoodsalesdetails.insert",saleDetailsList.toArray());
				}
			}
		}else if("TMP_GOODS_SALES_DETAIL_EXTEND".equals(synTableConfig.getTableName().toUpperCase())){
			if(CommonUtils.isNotEmptyForList(tmpGoodsSalesDetailExtendList)){
				LOG.error("TMP_GOODS_SALES_DETAIL_EXTEND 保留["+tmpGoodsSalesDetailExtendList.size()+"]条数据");
				for (TmpGoodsSalesDetailExtend extend: tmpGoodsSalesDetailExtendList ) {
					List<Object> saleDetailsExtendList = new ArrayList<>();
					saleDetailsExtendList.add(extend.getId());
					saleDetailsExtendList.add(extend.getSalesId());
					saleDetailsExtendList.add(extend.getSalesDetailId());
					saleDetailsExtendList.add(extend.getSeriesNumber());
					saleDetailsExtendList.add(extend.getSecurityCode());
					saleDetailsExtendList.add(extend.getCashierId());
					saleDetailsExtendList.add(extend.getGuideId());
					saleDetailsExtendList.add(extend.getMachineId());
					saleDetailsExtendList.add(extend.getGoodsId());
					saleDetailsExtendList.add(extend.getSalesPrice());
					saleDetailsExtendList.add(extend.getDealPrice());
					saleDetailsExtendList.add(extend.getType());
					saleDetailsExtendList.add(extend.getNumber());
					saleDetailsExtendList.add(extend.getCreateBy());
					saleDetailsExtendList.add(extend.getCreateDate());
					saleDetailsExtendList.add(extend.getUpdateBy());
					saleDetailsExtendList.add(extend.getUpdateDate());
					saleDetailsExtendList.add(extend.getRemarks());
					saleDetailsExtendList.add(extend.getDelFlag());
					DataBaseHelper.save(myH2DBConn,"tmpgoodssalesdetailextend.insert",saleDetailsExtendList.toArray());
				}
			}
		}else if("TMP_GOODS_SALES_PROMOTION".equals(synTableConfig.getTableName().toUpperCase())){
			if(CommonUtils.isNotEmptyForList(tmpGoodsSalesPromotionList)){
				LOG.error("TMP_GOODS_SALES_PROMOTION 保留["+tmpGoodsSalesPromotionList.size()+"]条数据");
				for (TmpGoodsSalesPromotion promotion: tmpGoodsSalesPromotionList ) {
					List<Object> goodsPromotionArgList = new ArrayList<>();
					goodsPromotionArgList.add(promotion.getId());
					goodsPromotionArgList.add(promotion.getSalesId());
					goodsPromotionArgList.add(promotion.getPromotionShare());
					goodsPromotionArgList.add(promotion.getSalesDetailId());
					goodsPromotionArgList.add(promotion.getPromotionId());
					goodsPromotionArgList.add(promotion.getSalesPrice());
					goodsPromotionArgList.add(promotion.getDealPrice());
					goodsPromotionArgList.add(promotion.getSettleFlag());
					goodsPromotionArgList.add(promotion.getSalesNumber());
					goodsPromotionArgList.add(promotion.getMemberId());//会员等级优惠时需要
					goodsPromotionArgList.add(promotion.getCreateBy());
					goodsPromotionArgList.add(promotion.getCreateDate());
					goodsPromotionArgList.add(promotion.getUpdateBy());
					goodsPromotionArgList.add(promotion.getUpdateDate());
					goodsPromotionArgList.add(promotion.getRemarks());
					goodsPromotionArgList.add(promotion.getDelFlag());
					goodsPromotionArgList.add(promotion.getType());
					goodsPromotionArgList.add(promotion.getGoodsPromRels());
					goodsPromotionArgList.add(promotion.getGoodsTicketRels());
					goodsPromotionArgList.add(promotion.getIndexId());
					goodsPromotionArgList.add(promotion.getGoodsSendTicketList());
					DataBaseHelper.save(myH2DBConn,"tmpGoodsSaleSPromotion.insert",goodsPromotionArgList.toArray());
				}
			}
		}
	}

	/**
     * ARM_POS之间的数据同步修复，当出现pos参数配置只针对后台的，pos端和arm端需要保持一致的时候
     * @param synTableConfigStr
     * @return
     */
	public static String repairSynH2DB(String synTableConfigStr) {
		// Refreshes the local copies of the tables a synTable name stands for; it requires a
		// logged-in POS with the network flag up. Each table is dropped, recreated from DDL,
		// refilled from MySQL and committed on its own, so tables finished before a failure keep
		// their new data. A failure writes the autoRepaireDB marker. DBDEFRAG runs in finally on
		// both success and failure.
		Connection mySQLDBConn = null;
		Connection myH2DBConn = null;
		if(!networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.error("网络异常，不能同步数据"));
		}
		SynDataInfoConfig synDataInfoConfig = null;
		User currentUser=(User)Global.getContext("currentUser");
		String posCode=Global.getMachineId();
		if(null==currentUser||null==currentUser.getOfficeId()||null==posCode){
			return JSON.toJSONString(JsonResultFactory.error("参数输错,请登录后再同步对应的表"));
		}
		synDataInfoConfig=JSON.parseObject(synTableConfigStr,SynDataInfoConfig.class);
		if(null==synDataInfoConfig) {
			return JSON.toJSONString(JsonResultFactory.error("参数输错,请选择需要同步的表"));
		}
		//同步表数据处理(目前需要根据后台返回的synTable分割处理对应的表数据)
		List<String> tableList = getSynTableList(synDataInfoConfig.getSynTable());
		if(CommonUtils.isEmptyForList(tableList)){
			return JSON.toJSONString(JsonResultFactory.error("参数错误,没有找到对应同步表"));
		}
		try {
			Global.putContex("flushData",true);
			myH2DBConn =  DataBaseHelper.getLocalH2DBConn();

			for (String synTable: tableList ) {
				// Each table gets a fresh MySQL connection with 1500-second idle timeouts, and the
				// previous connection is closed first.
				DataBaseHelper.closeWithoutException(mySQLDBConn);
				mySQLDBConn =  DataBaseHelper.getMysqlConn();
				Statement stat = mySQLDBConn.createStatement();
				stat.execute("set session wait_timeout=1500;");
				stat.execute("set session interactive_timeout=1500;");
				SynTableConfig synTableConfig = null;
				// Uses the cached table configuration when present; otherwise
				// initSynTableConifg(Connection) loads it from MySQL and caches it.
				Map<String, SynTableConfig> synTableCfg=(Map<String, SynTableConfig>) getContext("synTableCfg");
				if(synTableCfg!=null) {
					synTableConfig=synTableCfg.get(synTable.toLowerCase());
				}else {
					//特殊场景，POS开机从未使用保持参数为NULL,如果给用户开启配置，直接初始化一份
					synTableCfg = initSynTableConifg(mySQLDBConn);
					synTableConfig = synTableCfg.get(synTable.toLowerCase());
				}
				if (null == synTableConfig) {
					LOG.error("repairSynH2DB 没有找到["+synTable+"]表的参数");
					return JSON.toJSONString(JsonResultFactory.error("没有找到["+synTable+"]表的参数"));
				}
				DataBaseHelper.DBDMLToPOS(myH2DBConn, "DROP TABLE IF EXISTS " + synTableConfig.getTableName().toUpperCase() + ";");
				DataBaseHelper.DBDDLToPOS(myH2DBConn, synTableConfig.getTableDdl());
				DataBaseHelper.CoverToPOS(myH2DBConn, mySQLDBConn, synTableConfig.getCondition(), synTableConfig.getTableName(), false);
				myH2DBConn.commit();
				LOG.error(synTableConfig.getTableName()+"同步成功");
			}
		} catch (Exception e) {
			LOG.error("repairSynH2DB:" , e);
			RestoreData(myH2DBConn);
			return JSON.toJSONString(JsonResultFactory.error(synDataInfoConfig.getTableName()+"("+synDataInfoConfig.getRemarks()+") 数据已经同步失败"));
		} finally {
			//同步结束后关闭连接并整理DB碎片
			DataBaseHelper.closeWithoutException(mySQLDBConn);
			DataBaseHelper.closeWithoutException(myH2DBConn);
			DBDEFRAG();
		}
		return JSON.toJSONString(JsonResultFactory.success(synDataInfoConfig.getTableName()+"("+synDataInfoConfig.getRemarks()+") 数据已经同步成功"));
	}

	/**
     * arm_pos数据同步表特殊处理(目前用于需要根据后台返回的synTable分割处理对应的表数据)
     * @param synTable
     */
    private static List<String> getSynTableList(String synTable) {
		// Maps a group name to the local tables to refresh. For example, "goods_promotion" gives
		// three promotion tables plus sys_expr_def, and "goods_base" gives goods_base,
		// goods_detail and goods_dept_specials. Unknown names give an empty list, which
		// repairSynH2DB reports as an error.
		List<String> tableList = new ArrayList<>();
		LOG.error("syn_table="+synTable);
		if("sys_user".equals(synTable)){//同步数据
            tableList.add("sys_user");
        }else if("goods_promotion".equals(synTable)) {
			tableList.add("goods_promotion_base");
            tableList.add("goods_promotion_detail");
            tableList.add("goods_promotion_gift");
			tableList.add("sys_expr_def");
		}else if("goods_ticket".equals(synTable)) {
			tableList.add("sys_expr_def");
		}else if("goods_inv_ctrl".equals(synTable)) {//同步数据
			tableList.add("goods_inv_ctrl");
		}else if("goods_base".equals(synTable)) {
            tableList.add("goods_base");
			tableList.add("goods_detail");
            tableList.add("goods_dept_specials");
		}
		return tableList;
	}


	/**
	 * Builds a new local database from scratch and refuses when one already exists. Each
	 * configured table's DDL is executed, and ARM2POS tables are filled from MySQL with a commit
	 * per table; RestorTempSales then restores temporary orders. On failure, RestoreData writes
	 * the repair marker, and the message is prefixed with the table in progress.
	 */
	public static String InitH2DB(String officeId) {
		Connection mySQLDBConn = null;
		Connection myH2DBConn = null;
        String sTableName="";
		try {
			if(DataBaseHelper.dbIsExisting()) {
				LOG.error("本地库存在,不能初始化，以免原来数据丢失");
				return JSON.toJSONString(JsonResultFactory.error("本地库已经存在,不能初始化，以免原来数据丢失","本地库存在,不能初始化，以免原来数据丢失"));
			}
			myH2DBConn =  DataBaseHelper.getLocalH2DBConnCreateNew();
			DbUtils.close(myH2DBConn);
			mySQLDBConn =  DataBaseHelper.getMysqlConn();
			myH2DBConn =  DataBaseHelper.getLocalH2DBConn();
			Map<String, SynTableConfig> synTableCfg=initSynTableConifg(mySQLDBConn);
			Iterator<Map.Entry<String, SynTableConfig>> it = synTableCfg.entrySet().iterator();
			
				while (it.hasNext()) {
					DataBaseHelper.closeWithoutException(mySQLDBConn);
					mySQLDBConn =  DataBaseHelper.getMysqlConn();
					Map.Entry<String, SynTableConfig> entry = it.next();
                    sTableName=entry.getValue().getTableName();
					DataBaseHelper.DBDDLToPOS(myH2DBConn,entry.getValue().getTableDdl());
					if(entry.getValue().getSynType().equals("ARM2POS")) {
						String whereSql = entry.getValue().getCondition();
						DataBaseHelper.CoverToPOS(myH2DBConn,mySQLDBConn,whereSql,entry.getKey(),false);
						myH2DBConn.commit();
					}
				}
				//增加对临时订单的初始化数据，保证崩溃以后能够还原订单信息
				DataBaseHelper.RestorTempSales(myH2DBConn);
				myH2DBConn.commit();			
		} catch (Exception e) {
			LOG.error("InitH2DB:" , e);
			RestoreData(myH2DBConn);
			try {
				if(null!=mySQLDBConn) {					
					mySQLDBConn.rollback();
				}	
			}catch(SQLException e1) {
				LOG.error("关闭数据库连接失败：",e1);
			}
			// Example: a 350-character message is cut to its first 200 characters, while a
			// 120-character one is kept whole.
			int msgLength=e.getMessage().length();
			if(msgLength>200) {
				msgLength=200;
			}			
			return JSON.toJSONString(JsonResultFactory.error(sTableName+"错误"+e.getMessage().substring(0, msgLength)));
		} finally {
            DataBaseHelper.closeWithoutException(myH2DBConn);
            DataBaseHelper.closeWithoutException(mySQLDBConn);
		}
		LOG.debug( "亲 ，大功告成，您可以注册登录POS系统了");
		return JSON.toJSONString(JsonResultFactory.success("初始化本地数据成功","亲 ，大功告成，您可以注册登录POS系统了"));
	}
	
    /**
     * Rebuilds the local database after checking that a shop id and POS code are given, MySQL is
     * reachable and no rows wait for upload. The current H2 file is backed up and a new one
     * created. Every configured table is dropped and recreated, and all but POSBASE tables are
     * filled from MySQL. It then optionally replays the trace file, restores temporary orders,
     * installs triggers, commits and defragments. Errors write the repair marker and return at
     * most the first 200 characters of the message.
     */
    public static String autoPrepaidH2DB(String officeId,String posCode) {
		Connection mySQLDBConn = null;
		Connection myH2DBConn = null;
        String sTableName="";
        if(StringUtils.isNullOrEmpty(officeId)||StringUtils.isNullOrEmpty(posCode)) {
        	LOG.error("autoPrepaidH2DB:参数异常,未获取到门店信息和收银机信息");
            return JSON.toJSONString(JsonResultFactory.error("参数异常,未获取到门店信息和收银机信息"));
        }
        //连接远程服务器，网络连接异常错误
        try {
            mySQLDBConn =  DataBaseHelper.getMysqlConn();
        } catch (SQLException e) {
            LOG.error("连接远程服务器失败，请检查网络是否正常",e);
            return JSON.toJSONString(JsonResultFactory.error("连接远程服务器失败，请检查网络是否正常"));
        }
        //有待同步到ARM的数据时不修复
        int synNumber = DataSynForPos.getSynDataCount();
        if(synNumber > 0){
            LOG.error("待同步到ARM的数据数量:"+synNumber);
            return JSON.toJSONString(JsonResultFactory.error("有数据未同步到ARM,等数据同步完后再备份本地数据库"));
        }
        //备份H2DB释放掉数据和旧的配置
        try {
           DataBaseHelper.closeH2DB();
           DataBaseHelper.backUpDb();
        }catch (Exception e){
            LOG.error("备份数据失败,请检查",e);
            return JSON.toJSONString(JsonResultFactory.error("备份本地数据库失败,请检查本地数据库"));
        }
		try {
			Global.putContex("flushData",true);
			myH2DBConn =  DataBaseHelper.getLocalH2DBConnCreateNew();
			Map<String, SynTableConfig> synTableCfg=initSynTableConifg(mySQLDBConn);
			Iterator<Map.Entry<String, SynTableConfig>> it = synTableCfg.entrySet().iterator();

			while (it.hasNext()) {
				DataBaseHelper.closeWithoutException(mySQLDBConn);
				mySQLDBConn =  DataBaseHelper.getMysqlConn();
				Map.Entry<String, SynTableConfig> entry = it.next();
				sTableName=entry.getValue().getTableName();
				LOG.error("autoPrepaidH2DB:=="+sTableName);
				//修复表结构
				DataBaseHelper.DBDMLToPOS(myH2DBConn, "DROP TABLE IF EXISTS " + sTableName.toUpperCase() + ";");
				DataBaseHelper.DBDDLToPOS(myH2DBConn, entry.getValue().getTableDdl());
				if(!entry.getValue().getSynType().equalsIgnoreCase("POSBASE")){
					DataBaseHelper.CoverToPOS(myH2DBConn, mySQLDBConn, entry.getValue().getCondition() ,sTableName,false);
				}
			}
			//增加从sql文件中恢复数据，
			if("true".equals(Global.getPosProperties("pos.restore.trace.file","false"))){
				// The last MySQL connection may be closed or absent at this point, so it is
				// reopened before the trace file is replayed.
				if(null == mySQLDBConn || mySQLDBConn.isClosed()){
					mySQLDBConn = DataBaseHelper.getMysqlConn();
				}
				DataSynForPos.restorFromTraceFile(mySQLDBConn);
			}
            //增加对临时订单的初始化数据，保证崩溃以后能够还原订单信息
            DataBaseHelper.RestorTempSales(myH2DBConn);
			H2dbTrigger.intiTriger(myH2DBConn);//放到数据库初始化完成后启动内存数据库的数据插入Triger
			myH2DBConn.commit();
			myH2DBConn.close();
            DBDEFRAG();
		} catch (Exception e) {
			LOG.error("autoPrepaidInitH2DB:" , e);
			RestoreData(myH2DBConn);
			try {
				if(null!=mySQLDBConn) {
					mySQLDBConn.rollback();
				}
			}catch(Exception e1) {
				LOG.error("rollback数据失败：",e1);
			}
			int msgLength=e.getMessage().length();
			if(msgLength>200) {
				msgLength=200;
			}
			return JSON.toJSONString(JsonResultFactory.error(sTableName+"错误"+e.getMessage().substring(0, msgLength)));
		} finally{
			try {
				DbUtils.close(myH2DBConn);
			}catch(Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
			try {
				DbUtils.close(mySQLDBConn);
			}catch(Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
        }
		return JSON.toJSONString(JsonResultFactory.success("数据检查成功完成,恢复正常", "亲,您可以登录POS系统了"));
	}

	//供后台调用，需要保证注重返回前台
	public static String getSynTableList() {
		// Returns a stripped copy keyed by lower-case table name, without DDL, column list or
		// condition. Errors are swallowed and still produce a success result holding whatever
		// entries were collected. initSynTableConifg(Connection) returns the cached map when one
		// exists.
		Connection mySQLDBConn = null;
		Map<String, SynTableConfig> synTableCfg=null;
        Map<String, SynTableConfig> synTableList=new HashMap<String,SynTableConfig>();
		try {
			mySQLDBConn =  DataBaseHelper.getMysqlConn();
			synTableCfg=initSynTableConifg(mySQLDBConn);
			//只保留需要传输给后台的字段
			Iterator<Map.Entry<String, SynTableConfig>> it = synTableCfg.entrySet().iterator();
			while (it.hasNext()) {
				SynTableConfig synTableConfig= new SynTableConfig();
				SynTableConfig tmpCfg=it.next().getValue();
				synTableConfig.setTableName(tmpCfg.getTableName());
				synTableConfig.setRemarks(tmpCfg.getRemarks());
				synTableConfig.setId(tmpCfg.getId());
				synTableConfig.setSynType(tmpCfg.getSynType());
				synTableConfig.setSynGroup(tmpCfg.getSynGroup());
				synTableConfig.setSynOrder(tmpCfg.getSynOrder());
				synTableList.put(synTableConfig.getTableName().toLowerCase(),synTableConfig);				
			}
		} catch (Exception e) {
			try {
				if(null!=mySQLDBConn) {
					mySQLDBConn.rollback();
				}
			}catch(SQLException e1) {
				LOG.error("关闭数据库连接失败：",e1);
			}
		} finally{
			try {
				DbUtils.close(mySQLDBConn);
			}catch(Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.success("获取同步数据表",synTableList));
	}
	
	/**
	 * Counts rows in syn_pos_to_arm for the upper-cased table name; repairH2DB uses the count to
	 * refuse rebuilding a table that still has unsent changes.
	 */
	private static int sumSynData(Connection conH2DB,String tableName) throws SQLException {
		String sql = "select count(*) as sum from syn_pos_to_arm where table_name=? ";
		int sum=0;
		try {
				PreparedStatement pstSql = conH2DB.prepareStatement(sql);
				pstSql.setString(1, tableName.toUpperCase());
				ResultSet rs = pstSql.executeQuery();
				while (rs.next()) {
					sum = rs.getInt("sum");
				}
				rs.close();
		} catch (SQLException e) {
			throw e;
		}
		return sum;
	}
	
	/**
	 * Returns the cached synTableCfg when one exists, without querying, so MySQL changes are seen
	 * only after the cache is replaced, for example by the no-argument overload. Otherwise it
	 * reads syn_table_config ordered by syn_order, defaults cover_condition to "1=1" and
	 * syn_channel to "db", keys each entry by its trimmed lower-case table name and caches the
	 * result.
	 */
	public static LinkedHashMap<String, SynTableConfig> initSynTableConifg(Connection connMysql) throws SQLException {
		if(null!=Global.getContext("synTableCfg")) {
			return (LinkedHashMap<String, SynTableConfig>) Global.getContext("synTableCfg");
		}
		LinkedHashMap<String, SynTableConfig> synTableCfg =new LinkedHashMap<String,SynTableConfig>();
		String sql = "select id ,syn_type,table_name,column_list,table_ddl,syn_group,syn_order,ifnull(cover_condition,'1=1') as cover_condition,remarks,ifnull(syn_channel,'db') as syn_channel,file_name,del_flag from syn_table_config order by syn_order";
		try {
				PreparedStatement pstSql = connMysql.prepareStatement(sql);
				ResultSet rs = pstSql.executeQuery();
				while (rs.next()) {
					SynTableConfig synTableConfig =new SynTableConfig();
					synTableConfig.setId(rs.getString("id"));
					synTableConfig.setSynType(rs.getString("syn_type").trim());
					synTableConfig.setTableName(rs.getString("table_name").trim().toLowerCase());
					synTableConfig.setColumnList(rs.getString("column_list"));
					synTableConfig.setTableDdl(rs.getString("table_ddl"));
					synTableConfig.setSynGroup(rs.getString("syn_group"));
					synTableConfig.setSynOrder(rs.getLong("syn_order"));
					synTableConfig.setCondition(rs.getString("cover_condition"));
					synTableConfig.setRemarks(rs.getString("remarks"));
					synTableConfig.setFileName(rs.getString("file_name"));
					synTableConfig.setSynChannel(rs.getString("syn_channel"));
					synTableConfig.setDelFlag(rs.getString("del_flag"));
					synTableCfg.put(synTableConfig.getTableName().toLowerCase(), synTableConfig);
				}
				rs.close();
				Global.putContex("synTableCfg",synTableCfg);
		} catch (SQLException e) {
			throw e;
		}
		return synTableCfg;
	}

	public static String getMysqlUrl() {
		return mysqlUrl;
	}

	public static String getMysqlUser() {
		return mysqlUser;
	}

	public static String getMysqlPwd() {
		return mysqlPwd;
	}

	public static String getPosDB() {
		return posDB;
	}

	public static Map<String, Object> getFuncConfig() {
		return funcConfig;
	}

	/**
	 * 读取文件中指定表最后一条记录的ID
	 * @param fileName
	 * @param sTableName
	 * @return
	 * @throws IOException 
	 */
	public static String readLastPayId(String fileName,String sTableName) throws IOException {
		// Scans a tab-separated file and returns the first column of the last line whose
		// lower-cased text contains sTableName after its first character and whose seventh column
		// equals sTableName ignoring case. For example, a line with first column p9 and seventh
		// column goods_pay yields p9 for "goods_pay". sTableName must be lower case for the first
		// test to match, and a matching line needs at least seven columns. Returns null when
		// nothing matches or the file is unreadable.
		String payId=null;
		File ctoFile =new File(fileName);
		if(ctoFile.exists()&&!ctoFile.isDirectory()&&ctoFile.canRead()) {
			InputStreamReader rdCto = new InputStreamReader(new FileInputStream(ctoFile));
			BufferedReader bfReader = new BufferedReader(rdCto);
			String txtline =null;
			while((txtline = bfReader.readLine())!=null){
				if(txtline.toLowerCase().indexOf(sTableName)>0) {
					String [] rowArray =txtline.split("\t");
					if(rowArray[6].equalsIgnoreCase(sTableName)) {
						payId=rowArray[0];
						LOG.error(sTableName+"---="+txtline);
					}
				}
			}			
			bfReader.close();
			rdCto.close();
		}
		return payId;
	}
	
	/**
	 * A count of zero or less becomes 20. A null connection returns an empty list, while a query
	 * failure returns success with null data.
	 */
	public static String  getNoticeMsg(int number) {
		 Connection myH2DBConn=null;
		 List<PosNoticeMessage>  noticeMessageList =null;
		try {
			myH2DBConn=DataBaseHelper.getLocalH2DBConn();
			if(null==myH2DBConn) {
				return JSON.toJSONString(JsonResultFactory.success("通知列表", new ArrayList<PosNoticeMessage>()));
			}
			if(number<=0) {
				number=20;
			}
			noticeMessageList = DataBaseHelper.queryAll(myH2DBConn,PosNoticeMessage.class,"posNoticeMsg.query",new Object[]{number});
			DbUtils.close(myH2DBConn);
		}catch(Exception e) {
			LOG.error("获取消息列表失败",e);
	    }finally{
            try {                    
                DbUtils.close(myH2DBConn);                    
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：",e);      
            }
        }
        return JSON.toJSONString(JsonResultFactory.success("通知列表", noticeMessageList));
	}



	/**
	 * LOGLEVEL is read from globalCfg, where initLogLevel stores it. The ERROR check passes for
	 * both ERROR and DEBUG; an unset level passes neither.
	 */
	public static void dbErrLog(String message,String JsonContext){
		if(Global.getPosEnv("LOGLEVEL").equals("ERROR")||Global.getPosEnv("LOGLEVEL").equals("DEBUG")){
			dblog("ERROR",message,JsonContext);
		}
	}

	public static void dbDebugLog(String message,String JsonContext){
		if(Global.getPosEnv("LOGLEVEL").equals("DEBUG")){
			dblog("DEBUG",message,JsonContext);
		}
	}
	public static void dblog(String logLevel,String message,String jSONContext){
		return;
	}

	
	/**
	 * Moves up to 50 of the oldest local runtime log rows to MySQL. The insert runs only when no
	 * row with that id exists, so rows already sent but not yet deleted locally are not
	 * duplicated. MySQL commits before H2, so a failure between the two commits leaves local rows
	 * that are sent again and filtered by that guard. SQLExceptions are only logged.
	 */
	public static void SynLogToService(Connection connMysql,Connection connH2DB){
		try {
			PreparedStatement pstMysqlInto = connMysql.prepareStatement(
					"insert into syn_pos_runtime_log(id,machine_id,log_level, message,context,create_date) "+
					"select ?,?,?,?,?,? from dual where not exists (select id from syn_pos_runtime_log where id=?)");
			PreparedStatement queryH2Sql = connH2DB.prepareStatement(
					"select id,machine_id,log_level, message,context,create_date from  syn_pos_runtime_log order by create_date limit 50");
			PreparedStatement pstH2Del = connH2DB.prepareStatement(
					"delete from  syn_pos_runtime_log where id=?");

			ResultSet rs = queryH2Sql.executeQuery();
			while (rs.next()) {
				pstMysqlInto.setString(1, rs.getString(1));
				pstMysqlInto.setString(2, rs.getString(2));
				pstMysqlInto.setString(3, rs.getString(3));
				pstMysqlInto.setString(4, rs.getString(4));
				pstMysqlInto.setString(5, rs.getString(5));
				pstMysqlInto.setString(6, rs.getString(6));
				pstMysqlInto.setString(7, rs.getString(1));
				pstMysqlInto.addBatch();
				pstH2Del.setString(1, rs.getString(1));
				pstH2Del.addBatch();
			}
			pstMysqlInto.executeBatch();
			pstH2Del.executeBatch();
			connMysql.commit();
			connH2DB.commit();
			queryH2Sql.close();
			pstH2Del.close();
			pstMysqlInto.close();
		} catch (SQLException e) {
			LOG.error(e);
		}
	}
    /**
     * 获取当前系统的固定信息
     */
	public static HashMap<String,String>  WinSystemInfo(){
		HashMap<String,String>  driverMap = new HashMap<>();
		try {
			DecimalFormat df = new DecimalFormat("#.00");
			InetAddress.getLocalHost();
			OperatingSystemMXBean osmxb = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
			long totalvirtualMemory = osmxb.getTotalPhysicalMemorySize();
			String arch = System.getenv("PROCESSOR_ARCHITECTURE");
			String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
			String realArch = arch != null && arch.endsWith("64") || wow64Arch != null && wow64Arch.endsWith("64") ? "64" : "32";
			Properties props=System.getProperties(); //系统属性
			String remoteMysql = mysqlUrl.substring(mysqlUrl.indexOf("mysql:")+8,mysqlUrl.lastIndexOf("?"));
			if(remoteMysql.length() > 32){
				remoteMysql = remoteMysql.substring(0,32);
			}
			driverMap.put("hostip", remoteMysql);
			driverMap.put("osmem", String.format("%.2f", totalvirtualMemory / 1024.0 / 1024.0/1024.0)+"");
			driverMap.put("osname", props.getProperty("os.name")+"-"+realArch+",H2="+getPosEnv("h2Version")+",JDK="+props.getProperty("java.version")+"--"+props.getProperty("sun.arch.data.model"));
			//读取更新地址配置
			try{
				String url=Global.getAppDir()+"config/updateUrl.json";
				UpdateUrl config= new ObjectMapper().readValue(new File(url), UpdateUrl.class);
				String updateUrl = (String)config.getUpdate().get("url");
				driverMap.put("updateUrl", updateUrl);
				LOG.error("updateUrl.json="+JSON.toJSONString(config));
			}catch(Exception e){
                LOG.error("updateUrl.json",e);
			}
			FileSystemView fsv = FileSystemView.getFileSystemView();
			File[] fs = File.listRoots();
			for (int i = 0; i < fs.length; i++) {
				String fsvName = fsv.getSystemDisplayName(fs[i]).toUpperCase();
				if(fsvName.indexOf("D:")>0) {
					driverMap.put("dbsize", String.valueOf(DataBaseHelper.getDBSize()/1024));
					driverMap.put("totalSize", df.format((double) fs[i].getTotalSpace() / 1024 / 1024 / 1024));
					driverMap.put("freeSize", df.format((double) fs[i].getFreeSpace() / 1024 / 1024 / 1024));
				}
			}
		}catch(Exception e){
			LOG.info("WinSystemInfo", e);
		}
		return driverMap;
	}
	
	/**
	 * Reloads syn_table_config from MySQL on every call and replaces the cached synTableCfg. When
	 * the stored initdb value (default "posversion") differs from posLibVersion in the context, or
	 * posLibVersion is null, every table's DDL except ARMPOS_SEQUENCE runs locally and POS2ARM
	 * tables get their triggers. InitH2DbFlag then stores posLibVersion, so a later run with the
	 * same posLibVersion skips this. An update also deletes the sequence database file and
	 * reinitialises the sequences.
	 */
	public static LinkedHashMap<String, SynTableConfig> initSynTableConifg() throws SQLException {
		LinkedHashMap<String, SynTableConfig> synTableCfg =new LinkedHashMap<String,SynTableConfig>();
		Connection connMysql=null;
		Connection connH2DB=null;
		boolean initFlag=true;
		String sql = "select id ,syn_type,table_name,column_list,table_ddl,syn_group,syn_order,ifnull(cover_condition,'1=1') as cover_condition "+
			",remarks,del_flag ,file_name,ifnull(syn_channel,'db') as syn_channel"+
			" from syn_table_config order by syn_order ";
		try {
			String posLibVersion =(String) getContext("posLibVersion");
			String dbLibVersion=Global.getPosProperties("initdb","posversion");
			LOG.error("initSynTableConifg: dbLibVersion="+dbLibVersion);
			boolean UpdateFlag = !(dbLibVersion.equalsIgnoreCase(posLibVersion));
			connMysql = DataBaseHelper.getMysqlConn();
			connH2DB= DataBaseHelper.getLocalH2DBConn();
			PreparedStatement pstSql = connMysql.prepareStatement(sql);
			ResultSet rs = pstSql.executeQuery();
			while (rs.next()) {
				SynTableConfig synTableConfig =new SynTableConfig();
				synTableConfig.setId(rs.getString("id"));
				synTableConfig.setSynType(rs.getString("syn_type").trim());
				synTableConfig.setTableName(rs.getString("table_name").trim().toLowerCase());
				synTableConfig.setColumnList(rs.getString("column_list"));
				synTableConfig.setTableDdl(rs.getString("table_ddl"));
				synTableConfig.setCondition(rs.getString("cover_condition"));
				// Per-table DDL errors are logged and the loop continues, so one broken definition
				// does not stop the remaining tables.
				if(null!=synTableConfig.getTableDdl()&&UpdateFlag&&!synTableConfig.getTableName().equalsIgnoreCase("ARMPOS_SEQUENCE")) {
					try {
						LOG.error("synTableConfig.getTableName(): "+synTableConfig.getTableName());
						DataBaseHelper.DBDDLToPOS(connH2DB,synTableConfig.getTableDdl());
						if(synTableConfig.getSynType().equalsIgnoreCase("POS2ARM")){
							H2dbTrigger.createTrigger(synTableConfig.getTableName().toUpperCase(),connH2DB);
						}

						// With a registered POS code, the listed reference tables are truncated
						// and refilled from MySQL; point_ex_cfg is refilled only when it has no
						// local row.
						if(!"posversion".equals(dbLibVersion)){//不是第一次版本升级，是二次版本升级
							//DB初始化时更新最新的数据
                            if(Global.getContext("pos.code")!=null) {
                                if (synTableConfig.getTableName().equalsIgnoreCase("sys_dict")
                                    || synTableConfig.getTableName().equalsIgnoreCase("sys_token")
                                    || synTableConfig.getTableName().equalsIgnoreCase("sys_user_token")
                                    || synTableConfig.getTableName().equalsIgnoreCase("sys_param")
                                    || synTableConfig.getTableName().equalsIgnoreCase("sys_office_config")
                                    || synTableConfig.getTableName().equalsIgnoreCase("ms_shop_loyalty_rule")
                                    || synTableConfig.getTableName().equalsIgnoreCase("ms_shop_loyalty_rule_astrict")
                                    || synTableConfig.getTableName().equalsIgnoreCase("sys_user_relation")
                                    || synTableConfig.getTableName().equalsIgnoreCase("sys_area")
                                    || synTableConfig.getTableName().equalsIgnoreCase("ms_member_level")
                                    || synTableConfig.getTableName().equalsIgnoreCase("goods_promotion_base")
                                    || synTableConfig.getTableName().equalsIgnoreCase("goods_promotion_detail")
                                ) {
                                    DataBaseHelper.DBDDLToPOS(connH2DB, "TRUNCATE TABLE  " + synTableConfig.getTableName().toUpperCase() + ";");
                                    DataBaseHelper.CoverToPOSDB(connH2DB, connMysql, synTableConfig.getCondition(), synTableConfig.getTableName(), false);
                                } else  if (synTableConfig.getTableName().equalsIgnoreCase("point_ex_cfg")) {//电子券版本升级增加的表，可能被清空掉
                                    //本地不存在数据时从远程更新该表
                                    PointExCfg pointExCfg = DataBaseHelper.queryOne(connH2DB, PointExCfg.class, "PointExCfg.query", new Object[]{});
                                    if (null == pointExCfg) {
                                        DataBaseHelper.CoverToPOSDB(connH2DB, connMysql, synTableConfig.getCondition(), synTableConfig.getTableName(), true);
                                    }
                                }
                            }
						}
					}catch (Exception e){
						LOG.error(synTableConfig.getTableName()+" 建表失败 ",e);
					}
					// initFlag ensures the version flag is written once per call, right after the
					// first table that takes the update path.
					if(initFlag) {
						InitH2DbFlag(connH2DB,posLibVersion);
						initFlag=false;
					}
				}
				synTableConfig.setSynGroup(rs.getString("syn_group"));
				synTableConfig.setSynOrder(rs.getLong("syn_order"));
				synTableConfig.setCondition(rs.getString("cover_condition"));
				synTableConfig.setRemarks(rs.getString("remarks"));
				synTableConfig.setDelFlag(rs.getString("del_flag"));
				synTableConfig.setFileName(rs.getString("file_name"));
				synTableConfig.setSynChannel(rs.getString("syn_channel"));			
				synTableCfg.put(synTableConfig.getTableName().toLowerCase(), synTableConfig);
			}
			connH2DB.commit();
			rs.close();
			Global.putContex("synTableCfg",synTableCfg);
			if(UpdateFlag) {
				FileUtils.delete(Global.getAppDir()+"config/arm_seq.h2db.mv.db");
				SequeneceHelper.initH2Seq();
			}
		} catch (SQLException e) {
			throw e;
		}finally {
            try {
                DbUtils.close(connH2DB);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：",e);
            }
            try {
                DbUtils.close(connMysql);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：",e);
            }
		}
		return synTableCfg;
	}
	
	/**
	 * Draws the next PAY_SEQ value with prefix "P" and commits the sequence change. A database
	 * failure returns an error result with an empty id.
	 */
	public static String  getPaySeqNo() {
		 Connection connH2DB=null;
		 String paySeq="";
		try {
			connH2DB= DataBaseHelper.getLocalH2DBConn();
			paySeq=SequeneceHelper.getSequenece("PAY_SEQ", "P", connH2DB);
			connH2DB.commit();
			return JSON.toJSONString(JsonResultFactory.success("获取支付ID成功", paySeq));
		}catch(SQLException e) {
			e.printStackTrace();
			LOG.error(e);
	    }finally{
            try {                    
                DbUtils.close(connH2DB);                    
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：",e);
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("获取支付ID失败", paySeq));
	}

	/**
	 * After a fixed 3-second pause, returns the adverts for the current office and hour. An advert
	 * is kept when no user is logged in, its office list is empty, or the list contains the user's
	 * office as a substring; it must also satisfy begin hour ≤ current hour < end hour, so begin
	 * "8" and end "22" show it from hour 8 to 21. Missing media files are downloaded synchronously
	 * into advert/. When pos.advert.showhckj is "true", bundled src/ad files fill in any missing
	 * logo, pic (names starting "ad") or video (names starting "vd") type.
	 */
	public static String getShopAdvert() {
		Connection myH2DBConn=null;
		List<ShopAdvert> shopList = new ArrayList<ShopAdvert>();
		try {
			Thread.sleep(3000);
			myH2DBConn=DataBaseHelper.getLocalH2DBConn();
			List<ShopAdvert> shopListAll = DataBaseHelper.queryAll(myH2DBConn,ShopAdvert.class,"sysShopAdvert.query",new Object[]{});
			User currentUser=(User)Global.getContext("currentUser");
			java.util.Date date=new java.util.Date();
			int curHour = Integer.parseInt(new SimpleDateFormat("HH").format(date.getTime()));
			File files = new File(Global.getAppDir()+"advert");
			if(!files.exists()||!files.isDirectory()) {
				files.mkdirs();
			}
			String[] filesName = files.list();
			Set<String> adTypeSet = new HashSet<String>();
			for (ShopAdvert item:shopListAll) {
				//不属于当前门店的广告跳过
				if(!StringUtils.isNullOrEmpty(item.getOfficeId())&&currentUser!=null&&!item.getOfficeId().contains(currentUser.getOfficeId())) {
					continue;
				}
				//不在播放时间段内的广告跳过
				if(!StringUtils.isNullOrEmpty(item.getPlayBeginTime())) {
					// A non-numeric hour throws NumberFormatException, which the outer catch logs;
					// the list built so far is then returned.
					int beginHour = Integer.parseInt(item.getPlayBeginTime());
					if(beginHour > curHour) {
						continue;
					}
				}
				if(!StringUtils.isNullOrEmpty(item.getPlayEndTime())) {
					int endHour = Integer.parseInt(item.getPlayEndTime());
					if(endHour <= curHour) {
						continue;
					}
				}
				if(!"slogan".equals(item.getAdvertType())) {
					boolean isExistFile=false;
					String fileName=null;
					if(null!=item.getAdvertInfo()) {
						fileName=org.apache.commons.lang3.StringUtils.substringAfterLast(item.getAdvertInfo(),"/");
					}
					if(filesName!=null) {
						for (String s:filesName) {
							if(item.getAdvertInfo()!=null&&s.equals(fileName)) {
								isExistFile=true;
								break;
							}
						}
					}
					//本地不存在且未在下载中的文件才下载
					if(!isExistFile&&null!=fileName&&!advertFileSet.contains(fileName)) {
						try {
							advertFileSet.add(fileName);
							LOG.error("下载文件"+item.getAdvertInfo()+"，start "+getCurDateTime());
							CommonUtils.downloadFileOss(item.getAdvertInfo(),Global.getAppDir()+"advert/"+fileName);
							LOG.error("下载文件"+item.getAdvertInfo()+"，end "+getCurDateTime());
						}catch (Exception e){
							e.printStackTrace();
							LOG.error("下载文件失败:",e.getMessage());
						}catch (Throwable e){
							e.printStackTrace();
							LOG.error("下载文件失败--",e.getMessage());
						}finally {
							advertFileSet.remove(fileName);
						}
					}
					// The path is rewritten to "/advert/" plus the file name whether or not the
					// download succeeded.
					item.setAdvertInfo("/advert/"+fileName);
				}
				shopList.add(item);
				adTypeSet.add(item.getAdvertType());
			}
			//没有配置对应类型的广告时使用默认广告
			if("true".equals(Global.getPosProperties("pos.advert.showhckj","true"))) {
				if(!adTypeSet.contains("logo")) {
					ShopAdvert item = new ShopAdvert();
					item.setAdvertType("logo");
					item.setAdvertInfo("/src/ad/hckjlogo.png");
					shopList.add(item);
				}
				if(!adTypeSet.contains("pic")||!adTypeSet.contains("video")) {
					File hckjFiles = new File(Global.getAppDir()+"src/ad");
					String[] hckjiFlesName = null;
					if(hckjFiles.exists()&&hckjFiles.isDirectory()) {
						hckjiFlesName = hckjFiles.list();
					}
					if(hckjiFlesName!=null) {
						for (String s:hckjiFlesName) {
							if(!StringUtils.isNullOrEmpty(s)) {
								if(!adTypeSet.contains("pic")&&s.toLowerCase().startsWith("ad")) {
									ShopAdvert item = new ShopAdvert();
									item.setAdvertType("pic");
									item.setAdvertInfo("/src/ad/"+s);
									shopList.add(item);
								}
								if(!adTypeSet.contains("video")&&s.toLowerCase().startsWith("vd")) {
									ShopAdvert item = new ShopAdvert();
									item.setAdvertType("video");
									item.setAdvertInfo("/src/ad/"+s);
									shopList.add(item);
								}
							}
						}
					}
				}
			}
			DbUtils.close(myH2DBConn);
		}catch(Exception e) {
			LOG.error("获取广告列表失败",e);
		}finally{
			try {
				DbUtils.close(myH2DBConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：",e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.success("广告列表", shopList));
	}

	/**
	 * Runs only when config/arm-pos.properties has content. The local date is stored as remoteTime
	 * first, then replaced by the MySQL CURDATE value, and a mismatch returns an error naming both
	 * dates. When MySQL is unreachable and the network flag is false, a success result asks the
	 * user to check the clock; with the flag true, the SQLException is rethrown. Returns null when
	 * the dates agree or the POS is unregistered.
	 */
	public static String checkCurMachineDate() throws Exception {
		String result=null;
		String properties=FileHelper.readFileByLines(Global.getAppDir()+"config/arm-pos.properties");
		if(!StringUtils.isNullOrEmpty(properties)) {
			Connection connMysql=null;
			String sql="select CURDATE() as curDate";
			String curDate=getCurDate();
			Global.putContex("remoteTime",curDate);
			String remoteDate=null;
			try {
				connMysql=DataBaseHelper.getMysqlConn();
				remoteDate=String.valueOf((Object) DataBaseHelper.queryOneColumn(connMysql,"remote.date.query",null));
				if(!curDate.equals(remoteDate)) {
					result=JSON.toJSONString(JsonResultFactory.error("今日为"+remoteDate+"号，本机的时间为"+curDate+"，请将本机时间修改为"+remoteDate+"，避免缴款错误。"));
				}
				Global.putContex("remoteTime",remoteDate);
				DbUtils.close(connMysql);
			}catch(SQLException e) {
				LOG.error("检查时间失败：",e);
				LOG.error("Global.networkCheck():{}",networkCheck());
				if(!networkCheck()) {
					result=JSON.toJSONString(JsonResultFactory.success("当前POS未联网，如果今日为"+curDate+"，请确认本机的时间是否同样为"+curDate+"，如不正确请手工修改本机的系统时间，避免缴款错误"));
				}else {
					throw e;
				}
			}finally{
				try {
					DbUtils.close(connMysql);
				} catch (Exception e) {
					LOG.error("关闭数据库连接失败：",e);
				}
			}
		}else {
			LOG.error("POS还未注册");
		}
		return result;
	}

	/**
	 * spaceFreeUse (default "50") is divided by 1000 and truncated to two decimals for the
	 * message, so "50" shows 0.05 and "5000" shows 5.00. It also stores netChecked as false, so
	 * networkCheck() returns false afterwards.
	 */
	public static String isHaveFreeSpace() {
		try {
			if(!CommonUtils.isHaveFreeSpace()) {
				String spaceFreeUse=Global.getPosProperties("spaceFreeUse","50");
				Global.putContex("netChecked",false);
				BigDecimal freeSpace=new BigDecimal(spaceFreeUse).divide(new BigDecimal(1000)).setScale(2,RoundingMode.DOWN);
				return JSON.toJSONString(JsonResultFactory.error("您电脑D盘空间不足"+freeSpace+"G,请及时清理"));
			}
		}catch(Exception e) {
			LOG.error("获取消息列表失败",e);
			return JSON.toJSONString(JsonResultFactory.error("错误",e));
		}
		return JSON.toJSONString(JsonResultFactory.success("本地磁盘空间充足，允许操作"));
	}

	/**
	 * Only the String "false" under refreshSynTableCfg produces the error result; a missing entry
	 * or any other value gives success.
	 */
	public static String checkRefreshSynTableCfg() {
		try {
			if(null!=Global.getContext("refreshSynTableCfg")&&"false".equals(Global.getContext("refreshSynTableCfg"))) {
				return JSON.toJSONString(JsonResultFactory.error("POS正在检查DB表结构,请稍等1分钟后再操作"));
			}
		}catch(Exception e) {
			LOG.error("判断是否POS正在检查DB表结构失败",e);
			return JSON.toJSONString(JsonResultFactory.error("错误",e));
		}
		return JSON.toJSONString(JsonResultFactory.success("POS正在检查DB表结构,请稍等1分钟后再操作"));
	}

	/**
	 * Reads the value straight from H2 instead of the cached globalCfg, using the current user's
	 * office, or "*" with no user, and taking the first row. Returns null when nothing matches or
	 * the query fails.
	 */
	public static String getSysOfficeConfiValue(String itemKey) {
		User currentUser=(User)Global.getContext("currentUser");
		String officeId="*";
		if(null!=currentUser) {
			officeId=currentUser.getOfficeId();
		}
		Connection conn=null;
		String value=null;
		try {
			conn=DataBaseHelper.getLocalH2DBConn();
			List<SysOfficeConfig> configList=DataBaseHelper.queryAll(conn,SysOfficeConfig.class,"sysOfficeConfig.itemKey.query",new Object[]{officeId,itemKey});
			if(CommonUtils.isNotEmptyForList(configList)) {
				value=configList.get(0).getItemValue();
			}
		}catch(SQLException e) {
			LOG.error("获取消息列表失败",e);
			return value;
		}finally{
			DataBaseHelper.closeWithoutException(conn);
		}
		return value;
	}

	//写入自动修复本地DB的标志，下次启动时修复
	private static void RestoreData(Connection H2Conn){
		// Recreates sys_office_config from its cached DDL, then inserts the autoRepaireDB row into
		// arm-pos.properties for office "*" and sets REBOOTPOS. initGlobalCfg(jsonStr, appDir)
		// finds that row on the next start and returns the autoRepaireDB code. The cached
		// synTableCfg must contain sys_office_config. SQLExceptions are only logged.
		try {
			DataBaseHelper.DBDDLToPOS(H2Conn,((Map<String, SynTableConfig>) getContext("synTableCfg")).get("sys_office_config").getTableDdl());
			String insertRepairedCommand="INSERT INTO SYS_OFFICE_CONFIG(ID,ITEM_NAME,ITEM_KEY,ITEM_VALUE,DATA_TYPE,USEABLE,CATEGORY,OFFICE_ID,CREATE_BY,CREATE_DATE,DEL_FLAG) values('RepairdDB','autoRepaireDB','autoRepaireDB','autoRepaireDB','string','1','arm-pos.properties','*',1,NOW(),'0')";
			PreparedStatement pstH2DB = H2Conn.prepareStatement(insertRepairedCommand);
			pstH2DB.execute();
			pstH2DB.close();
			H2Conn.commit();
			Global.putContex("REBOOTPOS",true);
		} catch (SQLException e) {
			LOG.error(e.getMessage());
		}
		LOG.error("RestoreData-----------------------");
	}
	
	/**
	 * Deletes and reinserts the fixed-id initdb row in arm-pos.properties with flag as its value.
	 * getPosProperties("initdb", ...) sees it after the next office configuration load, and the
	 * no-argument initSynTableConifg compares it with posLibVersion.
	 */
	public static void InitH2DbFlag(Connection H2Conn,String flag){
		try {
			String insertRepairedCommand="";
            PreparedStatement pstDelete = H2Conn.prepareStatement("delete from  sys_office_config where id='initdb6699'");
            pstDelete.execute();
            pstDelete.close();
			insertRepairedCommand="INSERT INTO SYS_OFFICE_CONFIG(ID,ITEM_NAME,ITEM_KEY,ITEM_VALUE,DATA_TYPE,USEABLE,CATEGORY,OFFICE_ID,CREATE_BY,CREATE_DATE,DEL_FLAG) values('initdb6699','是否已经更新DB结构','initdb',?,'string','1','arm-pos.properties','*',1,NOW(),'0')";
			PreparedStatement pstH2DB = H2Conn.prepareStatement(insertRepairedCommand);
			pstH2DB.setString(1, flag);
			pstH2DB.execute();
			pstH2DB.close();
			H2Conn.commit();			
		} catch (SQLException e) {
			LOG.error(e.getMessage());
		}
		LOG.error("设置DB已经初始化的标志:"+flag+"-----------------------");	
	}

	/**
	 * forbidLoginFlag and customerMessage are set to their defaults before the reply is checked,
	 * so a failed call or a return code other than "0000" leaves login allowed. On success, both
	 * values come from the response body; checkMachineDate casts the flag to boolean.
	 */
	public static void getLoginFlag(){
	    try{
            String results = HttpClientUtils.getMethod("system/info",null);
            Global.putContex("forbidLoginFlag",false);
            Global.putContex("customerMessage","服务已经到期不能继续提供服务，请续费");
            BodyContext<Map<String,Object>> pkg = JSON.parseObject(results, new TypeReference<BodyContext<Map<String, Object>>>() {}, new Feature[0]);
            if(!pkg.getPackageHead().getReturnCode().equalsIgnoreCase("0000")){
                LOG.error("system/info接口调用失败" + JSON.toJSONString(pkg));
                return;
            }
            LOG.error("forbidLoginFlag: "+pkg.getPackageBody().get("forbidLoginFlag"));
            Global.putContex("forbidLoginFlag",pkg.getPackageBody().get("forbidLoginFlag"));
            Global.putContex("customerMessage",pkg.getPackageBody().get("customerMessage"));
        }catch (Exception e){
            LOG.error("system/info接口调用失败" + e.getMessage());
        }
    }
	/**
	 * 校验商品是否为长期受益商品
	 * @param goodsId 商品ID
	 * @param securityCodeFlag 是否管理物流码
	 * @return
	 */
	public static boolean checkGoodsBottomCodeFlag(String goodsId ,String securityCodeFlag){
		// Returns true when goodsId is among the cached dispatch goods ids, loading them on first
		// use. When no load has assigned the list, this returns false and the next call tries
		// again.
		if(null == prmRuleDispatchGoodsIds){
			selectPrmRuleDispatchGoodsIds();
		}
		if(CommonUtils.isNotEmptyForList(prmRuleDispatchGoodsIds)){
			if(prmRuleDispatchGoodsIds.contains(goodsId)){
				return true;
            }
        }
		return false;
	}
	//获取当前机构长期受益商品
	private static void selectPrmRuleDispatchGoodsIds(){
		//增加网络校验，网络不存在不查询
		if(networkCheck()){
			// Loads rule dispatch contents from MySQL when the network flag is up. Empty shopIds
			// or "*" applies to every shop and "noshop" to none; otherwise the comma list must
			// contain the current office, for example "s1,s2" with office "s2". Goods ids from
			// each matching content's JSON are appended, and for a repeated id the map keeps the
			// last content. Both collections are assigned before the loop, so a failure midway
			// leaves the entries gathered so far.
			Connection mysqlConn = null;
			try {
				mysqlConn = DataBaseHelper.getMysqlConn();
				List<PrmRuleDispatchContent> dispatchContentList = DataBaseHelper.queryAll(mysqlConn,PrmRuleDispatchContent.class,"prmRuleDispatchContent.select",new Object[]{});
				if(CommonUtils.isNotEmptyForList(dispatchContentList)){
                    prmRuleDispatchGoodsIds =  new ArrayList<>();
                    prmRuleDispatchGoodsRuleMap = new HashMap<>();
                    User currentUser=(User)Global.getContext("currentUser");
				    for (PrmRuleDispatchContent content:dispatchContentList) {
				        //根据多店铺判断门店，1、全部店铺，2、多个店铺，3、排除店铺
                        boolean isContinue = true;
                        if(!StringUtils.isNullOrEmpty(content.getShopIds())&&!"*".equals(content.getShopIds())){//存在多店铺情况
                            if("noshop".equalsIgnoreCase(content.getShopIds())){//shopIds=noshop,直接跳过本次循环
                                continue;
                            }else{//判断当前账号所属门店是否在多店铺中
                                isContinue =false;
                                String[] shopIds = content.getShopIds().split(",");
                                for (String shopId:shopIds) {
                                    if(shopId.equals(currentUser.getOfficeId())){
                                        isContinue = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if(isContinue){
                            PrmTSRuleDispatchContentPojo contentPojo = JSON.parseObject(content.getContent(), PrmTSRuleDispatchContentPojo.class);
                            if(contentPojo == null ){
                                continue;
                            }
                            List<String> goodsIdList = contentPojo.getGoodsIdList();
                            if(CommonUtils.isNotEmptyForList(goodsIdList)){
                                prmRuleDispatchGoodsIds.addAll(goodsIdList);
                                for (String goodsId:goodsIdList ) {
                                    prmRuleDispatchGoodsRuleMap.put(goodsId,content);
                                }
                            }
                        }
                    }
				}else{
					prmRuleDispatchGoodsIds = new ArrayList<>();
					prmRuleDispatchGoodsRuleMap = new HashMap<>();
				}
			} catch (Exception e) {
				LOG.error("网络连接异常，查询长期受益商品失败");
			}finally{
                DataBaseHelper.closeWithoutException(mysqlConn);
			}
		}else{
			LOG.error("网络异常，查询长期受益商品失败");
		}
	}
	/**
	 * Returns the cached content for goodsId, or null when the cache is not loaded, is empty or
	 * lacks the id.
	 */
	public static PrmRuleDispatchContent getPrmRuleDispatchContentByGoodsId(String goodsId){
        if(null == prmRuleDispatchGoodsRuleMap){
            selectPrmRuleDispatchGoodsIds();
        }
        if(null != prmRuleDispatchGoodsIds && !prmRuleDispatchGoodsIds.isEmpty()&&null!=prmRuleDispatchGoodsRuleMap&&!prmRuleDispatchGoodsRuleMap.isEmpty() ){
            if(prmRuleDispatchGoodsIds.contains(goodsId)) {
                if (prmRuleDispatchGoodsRuleMap.containsKey(goodsId)) {
                    return prmRuleDispatchGoodsRuleMap.get(goodsId);
                }
            }
        }
        return null;
    }
    /**
     * True only when the cached content for goodsId has a non-empty tenant id equal to tenantId.
     */
    public static boolean getPrmRuleDispatchContentByGoodsId(String goodsId,String tenantId){
        if(null == prmRuleDispatchGoodsRuleMap){
            selectPrmRuleDispatchGoodsIds();
        }
        if(null != prmRuleDispatchGoodsIds && !prmRuleDispatchGoodsIds.isEmpty()&&null!=prmRuleDispatchGoodsRuleMap&&!prmRuleDispatchGoodsRuleMap.isEmpty() ){
            if(prmRuleDispatchGoodsIds.contains(goodsId)){
                if(prmRuleDispatchGoodsRuleMap.containsKey(goodsId)){
                    PrmRuleDispatchContent content =prmRuleDispatchGoodsRuleMap.get(goodsId);
                    if(null != content && !StringUtils.isNullOrEmpty(content.getTenantId()) &&content.getTenantId().equals(tenantId) ){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //获取关闭物流码属性
    private static void selectBottomCodeValidityConfig(){
        //增加网络校验，网络不存在不查询
        if(networkCheck()){
            // Loads the logistics-code settings for the current office from MySQL, grouping by
            // brand merchant id and then by config key; a repeated pair keeps the last row. A null
            // user or a query error is only logged.
            Connection mysqlConn = null;
            try {
                mysqlConn = DataBaseHelper.getMysqlConn();
                User currentUser=(User)Global.getContext("currentUser");
                List<BottomCodeValidityConfig> validityConfigList = DataBaseHelper.queryAll(mysqlConn,BottomCodeValidityConfig.class,"bottomCodeValidityConfig.selectList",new Object[]{currentUser.getOfficeId()});
                if(CommonUtils.isNotEmptyForList(validityConfigList)){
                	bottomCodeValidityConfigMap = new HashMap<>();
                	for (BottomCodeValidityConfig config:validityConfigList) {
                		Map<String,BottomCodeValidityConfig> configMap = bottomCodeValidityConfigMap.get(config.getBrandMerchantId());
                		if(null == configMap){
                			configMap = new HashMap<>();
						}
						configMap.put(config.getConfigKey(),config);
						bottomCodeValidityConfigMap.put(config.getBrandMerchantId(),configMap);
					}
                }else{
                	bottomCodeValidityConfigMap = new HashMap<>();
                }
                LOG.error("缓存查询物流码有效性校验数据");
            } catch (Exception e) {
                LOG.error("网络连接异常，查询物流码有效性校验数据失败");
            }finally{
                DataBaseHelper.closeWithoutException(mysqlConn);
            }
        }else{
            LOG.error("网络异常，查询物流码有效性校验数据失败");
        }
    }
	/**
	 * A null or empty merchant id returns null, and an empty key defaults to BOTTOM_CODE_VALIDITY.
	 * The cache is loaded on first use.
	 */
	public static BottomCodeValidityConfig getBottomCodeValidityConfigByBrandMerchantId(String brandMerchantId,String configKey){
		if(StringUtils.isNullOrEmpty(brandMerchantId)){
			return null;
		}
		if(StringUtils.isNullOrEmpty(configKey)){
			configKey = BOTTOM_CODE_VALIDITY;
		}
        if(null == bottomCodeValidityConfigMap){
            selectBottomCodeValidityConfig();
        }
        if(null != bottomCodeValidityConfigMap && !bottomCodeValidityConfigMap.isEmpty()){
            if (bottomCodeValidityConfigMap.containsKey(brandMerchantId)) {
            	if(bottomCodeValidityConfigMap.get(brandMerchantId).containsKey(configKey)){
					return bottomCodeValidityConfigMap.get(brandMerchantId).get(configKey);
				}
            }
        }
        return null;
    }

    public static boolean checkStartsWithHttp(String content){
    	if(StringUtils.isNullOrEmpty(content)){
    		return false;
		}
    	if(content.toLowerCase().startsWith("http://")
				||content.toLowerCase().startsWith("https://")){
    		return true;
		}
    	return false;
	}
}
