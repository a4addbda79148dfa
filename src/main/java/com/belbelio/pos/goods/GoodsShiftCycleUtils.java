/*
 * Manages the cashier's payment-settlement cycles (缴款单). It keeps the active cycle in the shared
 * Global context keys "cycleId" and "cycleIdStatus", and it creates or reopens cycle rows in the
 * local H2 database while reading and writing the remote MySQL database. checkShiftCycle runs
 * before cashiering: it reacts to a day change through GoodsBaseUtils.LastDate, may call
 * initCurrentGoodsShiftCycle and initShiftCycle, and returns "CHECK_SUCCESS" or an error JSON.
 * Submit and update write the cycle header to both databases and the detail and child pay rows to
 * MySQL, then upload any images and commit. Query methods merge local and remote pay rows,
 * preferring the local copy, and answer with JSON built by JsonResultFactory.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.login.User;
import com.pos.datasyn.H2dbTrigger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 缴款单（班次）工具类
 *
 */

public class GoodsShiftCycleUtils {


	private static Logger LOG = LogManager.getLogger(GoodsShiftCycleUtils.class);

	/**
	 * Value kept under the "cycleId" context key when no usable cycle exists yet; checkShiftCycle
	 * reacts to it by reusing a pending cycle or inserting a new one.
	 */
	public static final String NOINITCYCLE = "NoInitCycle";
	/**
	 * Value kept under "cycleId" when an earlier cycle still has status "0" and must be submitted
	 * first; while it is set, checkShiftCycle returns an error instead of "CHECK_SUCCESS". The
	 * string is spelled as shown and is compared by equals.
	 */
	public static final String NOAPPLYCYCLE = "NoApplyCylce";
	/**
	 * Cutoff date string for the 30-day lookup in queryGoodsShiftCycle, filled lazily by
	 * getLastThirtyDate.
	 */
	public static String lastThirtyDate = null;

	/**
	 * 获取一个月前
	 * 
	 * @return String
	 */
	private static String getLastThirtyDate() {
		// Computed only on the first call, from the clock at that moment; every later call returns
		// the same stored string without recomputing it.
		if (null == lastThirtyDate) {
			lastThirtyDate = Global.addDaysDate(new Date(), -30);
		}
		return lastThirtyDate;
	}

	/**
	 * 按门店、收银员、机器和缴款单状态查询近30天内的本地缴款单
	 * 
	 * @param status（0 待提交 1 待审核 2 审核通过 3 审核驳回）
	 * @return
	 * @throws SQLException
	 */
	public static GoodsShiftCycle queryGoodsShiftCycle(String status) throws SQLException {
		Connection conn = null;
		Connection mysqlConn = null;
		try {
			// The query is scoped to the logged-in user's office, the user's id and this machine's
			// id, plus the requested status and the 30-day cutoff, in the order the named SQL
			// "GoodsShiftCycle.query" expects.
			User currentUser = (User) Global.getContext("currentUser");
			conn = DataBaseHelper.getLocalH2DBConn();

			String date = getLastThirtyDate();
			// 获取当前已有的缴款单
			GoodsShiftCycle goodShiftCycle = DataBaseHelper.queryOne(conn, GoodsShiftCycle.class,
					"GoodsShiftCycle.query", new Object[] { currentUser.getOfficeId(), currentUser.getId(),
							Global.getMachineId(), status, date });
			// Closed explicitly before returning; the finally block closes again through
			// closeWithoutException, so both the success path and the failure path release the H2
			// connection.
			DbUtils.close(conn);
			return goodShiftCycle;
		} catch (SQLException e) {
			LOG.error("查询班次列表失败", e);
			throw e;
		} finally {
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
	}

	/**
	 * 查询当前发生的缴款单记录（包括其他pos机的缴款单记录）
	 * 
	 * @param status
	 * @param startTime
	 * @param endTime
	 * @param flag
	 * @return
	 * @throws SQLException
	 */
	public static String queryOfficeGoodsShiftCycle(String status, String startTime, String endTime, boolean flag)
			throws SQLException {
		Connection conn = null;
		Connection mysqlConn = null;
		try {
			// An empty status becomes the extra parameter "ALL" and any other status becomes an
			// empty string; both values are passed next to status into the office queries below.
			String all = "";
			if (status.equals(""))
				all = "ALL";
			User currentUser = (User) Global.getContext("currentUser");
			conn = DataBaseHelper.getLocalH2DBConn();
			String cycleIds = "";
			// The local query's {0} placeholder is filled with the quoted literal '0', so only
			// this office, machine and cashier's local cycles in status "0" are read.
			String newStatus = "'0'";
			String querySql = DataBaseHelper.getSql("localGoodsShiftCycle.query");
			querySql = querySql.replace("{0}", newStatus);
			// 获取当前已有的缴款单

			Map<String, String> localShiftCycleMap = new HashMap<>();
			List<GoodsShiftCycle> localShiftCycleList = DataBaseHelper.queryAll(conn, GoodsShiftCycle.class, querySql,
					new Object[] { currentUser.getOfficeId(), Global.getMachineId(), currentUser.getId() });
			if (localShiftCycleList != null && !localShiftCycleList.isEmpty()) {
				// Builds a quoted, comma-separated id list for splicing into the remote SQL; for
				// example, ids A and B give 'A','B'.
				cycleIds = localShiftCycleList.stream().map(v -> "'".concat(v.getId()).concat("'"))
						.collect(Collectors.joining(","));
				// Maps each local cycle id to its local status; if the same id appears twice, the
				// merge function keeps the first status.
				localShiftCycleMap = localShiftCycleList.stream()
						.collect(Collectors.toMap(GoodsShiftCycle::getId, GoodsShiftCycle::getStatus, (v1, v2) -> v1));
			}

			mysqlConn = DataBaseHelper.getMysqlConn();
			List<GoodsShiftCycle> goodShiftCycle = null;
			// POS property that chooses between the "officeGoodsShiftCycle.query" and
			// "officeGoodsShiftCycle.select" statements; it defaults to "true", which selects the
			// query variant.
			String shiftCycleSuccess = Global.getPosProperties("pos.select.success.shiftcycle", "true");
			// When flag is false and the context says a submission is outstanding, the remote
			// lookup is made by POS code for status "0", optionally widened to the local pending
			// ids. Global.getContext("cycleId") must be non-null here, because equals is called on
			// it.
			if (!flag && Global.getContext("cycleId").equals(GoodsShiftCycleUtils.NOAPPLYCYCLE)) {
				querySql = DataBaseHelper.getSql("posCodeGoodsShiftCycle.query");
				// With no local ids, the placeholder gets the neutral " and 1=1 " so the SQL stays
				// well formed.
				if (StringUtils.isNullOrEmpty(cycleIds)) {
					querySql = querySql.replace("{0}", " and 1=1 ");
				} else {
					querySql = querySql.replace("{0}", " or s.id in (" + cycleIds + ")");
				}
				goodShiftCycle = DataBaseHelper.queryAll(mysqlConn, GoodsShiftCycle.class, querySql,
						new Object[] { currentUser.getOfficeId(), Global.getMachineId(), currentUser.getId(), "0" });
			} else if ("true".equals(shiftCycleSuccess)) {
				querySql = DataBaseHelper.getSql("officeGoodsShiftCycle.query");
				// Office query: with no local ids or an empty status, no extra filter is added;
				// status "0" or "1" ORs in the local pending ids; any other status excludes them.
				if (StringUtils.isNullOrEmpty(cycleIds) || status.equals("")) {
					querySql = querySql.replace("{0}", " and 1=1 ");
				} else if (status.equals("0") || status.equals("1")) {
					querySql = querySql.replace("{0}", " or s.id in (" + cycleIds + ")");
				} else {
					querySql = querySql.replace("{0}", " and s.id not in (" + cycleIds + ")");
				}
				// Parameter order for both office statements: office id, status, the "ALL" marker,
				// start time, end time.
				goodShiftCycle = DataBaseHelper.queryAll(mysqlConn, GoodsShiftCycle.class, querySql, new Object[] {
						currentUser.getOfficeId(), status, all, startTime, endTime });
			} else {
				// The select variant has two placeholders, {0} and {1}, and both receive the same
				// clause. Unlike the branch above, an empty status here joins the "0"/"1" case and
				// ORs in the local ids.
				querySql = DataBaseHelper.getSql("officeGoodsShiftCycle.select");
				if (StringUtils.isNullOrEmpty(cycleIds)) {
					querySql = querySql.replace("{0}", " and 1=1 ");
					querySql = querySql.replace("{1}", " and 1=1 ");
				} else if (status.equals("0") || status.equals("1") || status.equals("")) {
					querySql = querySql.replace("{0}", " or s.id in (" + cycleIds + ")");
					querySql = querySql.replace("{1}", " or s.id in (" + cycleIds + ")");
				} else {
					querySql = querySql.replace("{0}", " and s.id not in (" + cycleIds + ")");
					querySql = querySql.replace("{1}", " and s.id not in (" + cycleIds + ")");
				}
				goodShiftCycle = DataBaseHelper.queryAll(mysqlConn, GoodsShiftCycle.class, querySql, new Object[] {
						currentUser.getOfficeId(), status, all, startTime, endTime });
			}

			// Post-processing runs only when the remote query returned rows; a null or empty
			// result is passed straight into the success JSON.
			if (goodShiftCycle != null && !goodShiftCycle.isEmpty()) {
				// The image URL base comes from system parameters, each with a built-in default
				// used when the parameter is absent.
				String endpoint = Global.getSystemParam("oss.endpoint", "http://oss-cn-shenzhen.aliyuncs.com");
				String bucketName = Global.getSystemParam("oss.bucket", "pos-bucket");
				String uploadDir = Global.getSystemParam("oss.pos.img.dir", "pos/img/");
				if (!StringUtils.isNullOrEmpty(endpoint)) {
					int pos = endpoint.indexOf("://");
					if (pos >= 0) {
						endpoint = endpoint.substring(0, pos + 3) + bucketName + "." + endpoint.substring(pos + 3);
					} else {
						endpoint = bucketName + "." + endpoint;
					}
				}
				// A non-empty tenant is prepended to the directory; for example, tenant "t" with
				// directory "pos/img/" gives "t/pos/img/".
				String tenant = Global.getSystemParam("oss.tenant", "");
				StringBuilder prefixBuilder = new StringBuilder();
				if (!StringUtils.isNullOrEmpty(tenant)) {
					prefixBuilder.append(tenant).append("/");
					prefixBuilder.append(uploadDir);
					uploadDir = prefixBuilder.toString();
				}
				for (GoodsShiftCycle item : goodShiftCycle) {
					// For cycles also held locally, the local status replaces the remote one in
					// the response.
					if (localShiftCycleMap.containsKey(item.getId())) {
						item.setStatus(localShiftCycleMap.get(item.getId()));
					}
					if (StringUtils.isNullOrEmpty(item.getImgInfo()))
						continue;

					// imgInfo holds file names joined by ";". Each non-empty piece becomes
					// endpoint + "/" + uploadDir + name, so "a.jpg;b.png;" yields two URLs and the
					// trailing empty piece is skipped.
					String[] imgList = item.getImgInfo().split(";");
					if (imgList == null || imgList.length == 0)
						continue;
					List<String> imgInfoList = new ArrayList<String>();
					for (int i = 0; i < imgList.length; i++) {
						if (StringUtils.isNullOrEmpty(imgList[i]))
							continue;
						imgInfoList.add(endpoint + "/" + uploadDir + imgList[i]);
					}
					item.setImgInfoList(imgInfoList);
				}
			}
			return JSON.toJSONString(JsonResultFactory.success("查询缴款单据成功", goodShiftCycle));
		} catch (SQLException e) {
			LOG.error("查询缴款单据失败", e);
			return JSON.toJSONString(JsonResultFactory.error("查询缴款单据失败"));
		} finally {
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
	}

	/**
	 * 根据时间查询当前缴款单
	 * 
	 * @param date
	 * @return
	 * @throws SQLException
	 */
	public static GoodsShiftCycle queryShiftCycleByDate(String date) throws SQLException {
		Connection conn = null;
		try {
			User currentUser = (User) Global.getContext("currentUser");
			conn = DataBaseHelper.getLocalH2DBConn();
			// 获取当前已有的缴款单
			GoodsShiftCycle goodShiftCycle = DataBaseHelper.queryOne(conn, GoodsShiftCycle.class,
					"ShiftCycleByDate.query", new Object[] { currentUser.getOfficeId(), currentUser.getId(),
							Global.getMachineId(), date + " 00:00:00", date + " 23:59:59" });
			DbUtils.close(conn);
			return goodShiftCycle;
		} catch (SQLException e) {
			// With no finally block here, the connection is closed on both paths: above on
			// success, and here before the exception is rethrown.
			DbUtils.close(conn);
			LOG.error("查询班次列表是吧", e);
			throw e;
		}
	}

	/**
	 * 初始化班次
	 * 
	 * @param connH2DB
	 * @throws SQLException
	 */
	public static String checkShiftCycle(Connection connH2DB) throws SQLException {
		// checkMachineDate signals success with the string "true"; any other value is a message
		// that goes back to the caller as an error JSON.
		String retMsg = Global.checkMachineDate();
		if (!"true".equals(retMsg))
			return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
		String curDate = Global.getCurDate();

		// LastDate holds "NOINIT" until the first successful check. A stored date that differs
		// from today means a day change, so the current cycle is resolved again from the
		// databases.
		if (!GoodsBaseUtils.LastDate.equals("NOINIT") && !GoodsBaseUtils.LastDate.equals(curDate)) { // 日期切换，初始化
			initCurrentGoodsShiftCycle();
		} else if (GoodsBaseUtils.LastDate.equals("NOINIT") && null != Global.getContext("cycleId")) { // 24点前已有缴款单
			String cycleId = (String) Global.getContext("cycleId");
			if (!cycleId.equals(NOINITCYCLE) && !cycleId.equals(NOAPPLYCYCLE)) { // 当前缴款单有效
				GoodsShiftCycle goodShiftCycle = DataBaseHelper.queryOne(connH2DB, GoodsShiftCycle.class,
						"GoodsShiftCycle.query.id", new Object[] { cycleId });
				if (null != goodShiftCycle) {
					User currentUser = (User) Global.getContext("currentUser");
					// A different cashier may not continue another cashier's cycle, so a new one
					// is forced.
					if (null != currentUser && !currentUser.getId().equals(goodShiftCycle.getCashierId())) { // 登录用户不同
						Global.putContex("cycleId", NOINITCYCLE);
						Global.putContex("cycleIdStatus", "0");
					} else if (Global.getCycleType().equals("N")) {
						if (Global.getDate(goodShiftCycle.getCreateDate()).equals(Global.getCurDate())) { // 订单当天生成
							Global.putContex("cycleIdStatus", goodShiftCycle.getStatus());
						} else if (goodShiftCycle.getStatus().equals("0")) { // 非Y模式，未提交，需提交
							Global.putContex("cycleId", NOAPPLYCYCLE);
							Global.putContex("cycleIdStatus", "0");
						} else { // 订单已提交，需查询新订单
							Global.putContex("cycleId", NOINITCYCLE);
							Global.putContex("cycleIdStatus", "0");
						}
					} else if (goodShiftCycle.getStatus().equals("0")) {
						Global.putContex("cycleIdStatus", goodShiftCycle.getStatus());
					} else {
						Global.putContex("cycleId", NOINITCYCLE);
						Global.putContex("cycleIdStatus", "0");
					}
				}
			}
		}
		// Requires "cycleId" to be set in the context by this point, because equals is called on
		// its value.
		if (Global.getContext("cycleId").equals(NOAPPLYCYCLE)) {
			return JSON.toJSONString(JsonResultFactory.error("有未提交的缴款单记录，请查询缴款单，提交后才能继续收银"));
		}
		if (Global.getContext("cycleId").equals(NOINITCYCLE)) { // 生成一个缴款单
			boolean isContinue = true;
			// When online, a remote cycle in status "0" for this office, cashier and machine that
			// has no local row is adopted instead of creating one. Type "Y" adopts it always; type
			// "N" adopts it only if it was created today.
			if (Global.networkCheck()) {
				try {
					Connection mysqlConn = DataBaseHelper.getMysqlConn();
					User currentUser = (User) Global.getContext("currentUser");
					GoodsShiftCycle goodShiftCycle = DataBaseHelper.queryOne(mysqlConn, GoodsShiftCycle.class,
							"GoodsShiftCycle.queryByDay", new Object[] { currentUser.getOfficeId(), currentUser.getId(),
									Global.getMachineId(), "0" });
					if (null != goodShiftCycle) {
						GoodsShiftCycle shiftCycle = DataBaseHelper.queryOne(connH2DB, GoodsShiftCycle.class,
								"GoodsShiftCycle.query.id", new Object[] { goodShiftCycle.getId() });
						if (null == shiftCycle) {
							if (Global.getCycleType().equals("Y") || (Global.getCycleType().equals("N")
									&& Global.getCurDate().equals(Global.getDate(goodShiftCycle.getCreateDate())))) {
								Global.putContex("cycleId", goodShiftCycle.getId());
								Global.putContex("cycleIdStatus", goodShiftCycle.getStatus());
								isContinue = false; // 已有订单，不生成新订单
								LOG.error("远程有未提交的缴款单:" + goodShiftCycle.getId() + ",不生成新缴款单,继续使用");
							}
						}
					}
					DataBaseHelper.closeWithoutException(mysqlConn);
				} catch (Exception e) {
					LOG.error(e);
					isContinue = true;
				}
			}
			if (isContinue) { // 本地没有未提交的订单
				// initShiftCycle either reuses a local pending cycle from the last 30 days or
				// inserts a new one; both paths set "cycleId" and "cycleIdStatus".
				GoodsShiftCycle goodsShiftCycle = initShiftCycle(connH2DB);
				connH2DB.commit();
				LOG.debug(Global.getCycleType() + "初始化缴款周期:" + goodsShiftCycle.getId());
				// 每次收银需要提交缴款单
				if (Global.getCycleType().equals("N")
						&& !Global.getDate(goodsShiftCycle.getCreateDate()).equals(Global.getCurDate())) {
					Global.putContex("cycleId", NOAPPLYCYCLE);
					return JSON.toJSONString(JsonResultFactory.error("有未提交的缴款单记录，请查询缴款单，提交后才能继续收银"));
				}
			}
		}
		// A cycle whose status is not "0" is reopened by setting its local status back to "0" with
		// the reopen remark. "cycleIdStatus" must be non-null here.
		if (!Global.getContext("cycleIdStatus").equals("0")) {
			User currentUser = (User) Global.getContext("currentUser");
			DataBaseHelper.update(connH2DB, "GoodsShiftCycleStatus.update", "0", currentUser.getId(),
					Global.getCurDateTime(), "重新启用", Global.getContext("cycleId"));
			connH2DB.commit();
		} else if (!GoodsBaseUtils.LastDate.equals("NOINIT") && !GoodsBaseUtils.LastDate.equals(curDate)) {
			String cycleId = (String) Global.getContext("cycleId");
			if (Global.networkCheck() && !cycleId.equals(NOINITCYCLE) && !cycleId.equals(NOAPPLYCYCLE)) {
				Connection mysqlConn = null;
				try {
					mysqlConn = DataBaseHelper.getMysqlConn();
					GoodsShiftCycle goodShiftCycle = DataBaseHelper.queryOne(mysqlConn, GoodsShiftCycle.class,
							"GoodsShiftCycle.query.id", new Object[] { cycleId });
					LOG.error("远程缴款单，goodShiftCycle=" + JSON.toJSONString(goodShiftCycle));
					if (null != goodShiftCycle && !goodShiftCycle.getStatus().equals("0")) {
						User currentUser = (User) Global.getContext("currentUser");
						DataBaseHelper.update(connH2DB, "GoodsShiftCycleStatus.update", "0", currentUser.getId(),
								Global.getCurDateTime(), "重新启用", cycleId);
						connH2DB.commit();
					}
				} catch (Exception e) {
					LOG.error("远程缴款单已提交，更新缴款单状态失败：", e);
				} finally {
					DataBaseHelper.closeWithoutException(mysqlConn);
				}

			}
		}
		// Only this success path records today's date; the early error returns leave LastDate
		// unchanged, so the day-change handling runs again on the next call.
		GoodsBaseUtils.LastDate = curDate;
		return "CHECK_SUCCESS";
	}

	/**
	 * 初始化缴款单
	 * 
	 * @throws SQLException
	 */
	public static List<Object> InitGoodsShiftCycle(GoodsShiftCycle goodsShiftCycle, Connection myH2DBConn)
			throws SQLException {
		// 获取当前用户
		User currentUser = (User) Global.getContext("currentUser");
		// The tax value comes from the context key "pos.tax" and is only copied into the insert
		// parameters; it is not set on the object.
		String tax = (String) Global.getContext("pos.tax");
		// 头字段
		goodsShiftCycle.setId(Global.getDate() + Global.getMachineId() + PosUtils.getFixLenthString(2)
				+ SequeneceHelper.getH2Sequenece("SHIFTSEQ", myH2DBConn));
		goodsShiftCycle.setSalesdepartId(currentUser.getOfficeId());
		goodsShiftCycle.setCashierId(currentUser.getId());
		goodsShiftCycle.setMachineId(Global.getMachineId());
		goodsShiftCycle.setBeginTime(Global.getCurrentDateTime());

		String currentDateTime = Global.getCurDateTime();
		goodsShiftCycle.setCreateBy(currentUser.getId());
		goodsShiftCycle.setCreateDate(Global.getCurrentDateTime());
		goodsShiftCycle.setStatus("0");
		goodsShiftCycle.setUpdateBy(currentUser.getId());
		goodsShiftCycle.setUpdateDate(Global.getCurrentDateTime());
		goodsShiftCycle.setDelFlag("0");

		// The order must match the placeholders of "GoodsShiftCycle.insert": id, office, cashier,
		// machine, begin time, creator, create time, tax, status, updater, update time, delete
		// flag (12 values). The begin and create times use the currentDateTime string, not the
		// object's fields.
		List<Object> goodsShiftCycleParamList = new ArrayList<>();
		goodsShiftCycleParamList.add(goodsShiftCycle.getId());
		goodsShiftCycleParamList.add(goodsShiftCycle.getSalesdepartId());
		goodsShiftCycleParamList.add(goodsShiftCycle.getCashierId());
		goodsShiftCycleParamList.add(goodsShiftCycle.getMachineId());
		goodsShiftCycleParamList.add(currentDateTime);
		goodsShiftCycleParamList.add(goodsShiftCycle.getCreateBy());
		goodsShiftCycleParamList.add(currentDateTime);
		goodsShiftCycleParamList.add(tax);
		goodsShiftCycleParamList.add(goodsShiftCycle.getStatus());
		goodsShiftCycleParamList.add(goodsShiftCycle.getUpdateBy());
		goodsShiftCycleParamList.add(goodsShiftCycle.getUpdateDate());
		goodsShiftCycleParamList.add(goodsShiftCycle.getDelFlag());

		return goodsShiftCycleParamList;
	}

	/**
	 * 初始化当前班次
	 */
	public static String initCurrentGoodsShiftCycle() {
		User currentUser = (User) Global.getContext("currentUser");
		Connection myH2DBConn = null;
		try {
			GoodsShiftCycle curGoodsShiftCycle = null;
			// For type "N", a cycle inside today's bounds is used as the current cycle. Failing
			// that, a pending cycle from the last 30 days means a submission is outstanding; if
			// there is none, the next check creates a new cycle.
			if (Global.getCycleType().equals("N")) {
				curGoodsShiftCycle = queryShiftCycleByDate(Global.getCurDate());
				if (null == curGoodsShiftCycle) {
					// 如果当前无有效的“今天”所有单据，则查询待提交的单据
					curGoodsShiftCycle = queryGoodsShiftCycle("0");
					LOG.error("获取当前未提交班次：curGoodsShiftCycle=" + JSON.toJSONString(curGoodsShiftCycle));
					if (null == curGoodsShiftCycle) {
						curGoodsShiftCycle = new GoodsShiftCycle();
						curGoodsShiftCycle.setId(NOINITCYCLE);
						Global.putContex("cycleId", NOINITCYCLE);
						return JSON.toJSONString(
								JsonResultFactory.success("缴款单已经提交,待初始化下一个缴款", curGoodsShiftCycle));
					}
					// 查询待提交的单据
					curGoodsShiftCycle.setId(NOAPPLYCYCLE);
					Global.putContex("cycleId", NOAPPLYCYCLE);
					return JSON.toJSONString(
							JsonResultFactory.success("有未提交的缴款单记录，请查询缴款单，提交后才能继续收银", curGoodsShiftCycle));
				}
			} else {
				// For other cycle types, the current cycle is the pending one from the 30-day
				// window, if any.
				curGoodsShiftCycle = queryGoodsShiftCycle("0");
			}

			// With no cycle found, NOINITCYCLE is stored so that checkShiftCycle creates one on
			// its next run.
			if (curGoodsShiftCycle == null) {
				curGoodsShiftCycle = new GoodsShiftCycle();
				curGoodsShiftCycle.setId(NOINITCYCLE);
				Global.putContex("cycleId", curGoodsShiftCycle.getId());
				return JSON.toJSONString(JsonResultFactory.success("初始化收银员班次信息成功", curGoodsShiftCycle));
			}
			// A found cycle becomes current, and its own status is mirrored into "cycleIdStatus".
			String cycleId = curGoodsShiftCycle.getId();
			Global.putContex("cycleId", cycleId);
			Global.putContex("cycleIdStatus", curGoodsShiftCycle.getStatus());
			return JSON.toJSONString(JsonResultFactory.success("获取收银员班次信息成功", curGoodsShiftCycle));
		} catch (Exception e) {
			LOG.error("获取当前班次失败：CashierId=" + currentUser.getId(), e);
			return JSON.toJSONString(JsonResultFactory.error("获取当前班次失败：CashierId=" + currentUser.getId()));
		} finally {
			try {
				DbUtils.close(myH2DBConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/** 初始化班次 **/
	public static GoodsShiftCycle initShiftCycle(Connection myH2DBConn) throws SQLException {
		// Reuse takes priority: a pending local cycle from the 30-day window is returned without
		// inserting anything.
		GoodsShiftCycle curGoodsShiftCycle = queryGoodsShiftCycle("0");
		if (curGoodsShiftCycle != null) {
			LOG.error("使用已生成缴款单:" + curGoodsShiftCycle.getId());
			Global.putContex("cycleId", curGoodsShiftCycle.getId());
			Global.putContex("cycleIdStatus", curGoodsShiftCycle.getStatus());
			return curGoodsShiftCycle;
		}
		GoodsShiftCycle goodsShiftCycle = new GoodsShiftCycle();
		List<Object> initShiftCycle = InitGoodsShiftCycle(goodsShiftCycle, myH2DBConn);
		// The insert uses the parameter list built by InitGoodsShiftCycle on the same connection,
		// and it is committed before returning.
		DataBaseHelper.save(myH2DBConn, "GoodsShiftCycle.insert", initShiftCycle.toArray());
		Global.putContex("cycleId", goodsShiftCycle.getId());
		Global.putContex("cycleIdStatus", goodsShiftCycle.getStatus());
		myH2DBConn.commit();
		return goodsShiftCycle;
	}

	/**
	 * Reopens a cycle on the caller's connection without committing, so the caller must commit. A
	 * null or empty id, a missing row, or a row already in "0" leaves everything unchanged.
	 */
	public static void checkUpdateShiftCycle(Connection myH2DBConn, String cycleId) throws SQLException {
		if (StringUtils.isNullOrEmpty(cycleId))
			return;
		GoodsShiftCycle goodShiftCycle = DataBaseHelper.queryOne(myH2DBConn, GoodsShiftCycle.class,
				"GoodsShiftCycle.query.id", new Object[] { cycleId });
		if (null == goodShiftCycle || goodShiftCycle.getStatus().equals("0")) {
			return;
		}
		User currentUser = (User) Global.getContext("currentUser");
		DataBaseHelper.update(myH2DBConn, "GoodsShiftCycleStatus.update", "0", currentUser.getId(),
				Global.getCurDateTime(), "重新启用", cycleId);
	}

	/**
	 * Returns the id when the cycle can be used (already pending, or reopened here) and null when
	 * it is missing, may not be reopened, or the lookup fails.
	 */
	public static String checkRepeatShiftCycle(String cycleId) {
		Connection myH2DBConn = null;
		try {
			myH2DBConn = DataBaseHelper.getLocalH2DBConn();
			GoodsShiftCycle goodShiftCycle = DataBaseHelper.queryOne(myH2DBConn, GoodsShiftCycle.class,
					"GoodsShiftCycle.query.id", new Object[] { cycleId });
			if (null == goodShiftCycle) {
				LOG.error("未查询到当前缴款班次：cycleId=" + cycleId);
				return null;
			}
			if (goodShiftCycle.getStatus().equals("0")) {
				return cycleId;
			}
			// 提交当天订单，可重新启用
			// 收银方式非“每日”
			if (Global.getCycleType().equals("N")) {
				// The current time string is parsed with the pattern "yyyy-MM-dd", which gives the
				// start of today. Under type "N", a cycle that began before that moment may not be
				// reopened.
				Date currentDate = Global.formatString2Date(Global.getCurDateTime(), "yyyy-MM-dd");
				if (goodShiftCycle.getBeginTime().before(currentDate)) {
					LOG.error("超过今天的缴款班次不允许启用：cycleId=" + cycleId);
					return null;
				}
				User currentUser = (User) Global.getContext("currentUser");
				DataBaseHelper.update(myH2DBConn, "GoodsShiftCycleStatus.update", "0", currentUser.getId(),
						Global.getCurDateTime(), "重新启用", cycleId);
				myH2DBConn.commit();
				return cycleId;
			}

			// Cycle types other than "N" reopen the cycle whatever its begin time.
			User currentUser = (User) Global.getContext("currentUser");
			DataBaseHelper.update(myH2DBConn, "GoodsShiftCycleStatus.update", "0", currentUser.getId(),
					Global.getCurDateTime(), "重新启用", cycleId);
			myH2DBConn.commit();
			return cycleId;
		} catch (Exception e) {
			LOG.error("获取当前缴款班次失败：cycleId=" + cycleId, e);
			return null;
		} finally {
			DataBaseHelper.closeWithoutException(myH2DBConn);
		}
	}

	/**
	 * 提交缴款单
	 * 
	 * @param goodsShiftCycleImg
	 *
	 */
	public static String submitShiftCycleSettle(String goodsShiftCycleJson, String goodsShiftCycleDetailJson,
			String goodsShiftCycleImg) {
		Connection myH2DBConn = null;
		Connection mySqlConn = null;
		try {
			// The checks run in order (machine date, connections, current time, then both JSON
			// inputs), and each failure returns an error JSON before anything is written.
			String retMsg = Global.checkMachineDate();
			if (!"true".equals(retMsg))
				return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
			mySqlConn = DataBaseHelper.getMysqlConn();
			myH2DBConn = DataBaseHelper.getLocalH2DBConn();
			String nowTime = Global.getCurDateTime();
			if (StringUtils.isNullOrEmpty(nowTime)) {
				return JSON.toJSONString(JsonResultFactory.error("获取当前时间失败，请重新提交缴款"));
			}
			User currentUser = (User) Global.getContext("currentUser");
			// 缴款单
			if (goodsShiftCycleJson == null || goodsShiftCycleJson.isEmpty()) {
				return JSON.toJSONString(JsonResultFactory.error("参数错误 ShiftCycle"));
			}

			GoodsShiftCycle goodsShiftCycle = JSON.parseObject(goodsShiftCycleJson, GoodsShiftCycle.class);
			if (goodsShiftCycleDetailJson == null || goodsShiftCycleDetailJson.isEmpty()) {
				return JSON.toJSONString(JsonResultFactory.error("参数错误ShiftCycleDetail"));
			}
			List<GoodsShiftCycleDetail> goodsShiftCycleDetailList = JSON.parseArray(goodsShiftCycleDetailJson,
					GoodsShiftCycleDetail.class);
			JSONArray uploadImgArr = null;
			// An image argument of "[]" is treated the same as no images.
			if (!StringUtils.isNullOrEmpty(goodsShiftCycleImg) && !"[]".equals(goodsShiftCycleImg)) {
				uploadImgArr = JSON.parseArray(goodsShiftCycleImg);
				if (uploadImgArr == null) {
					return JSON.toJSONString(JsonResultFactory.error("缴款单上传图片格式错误"));
				}
			}
			// The image list starts from the names already stored on the cycle, so new names are
			// appended to it.
			String imgInfo = goodsShiftCycle.getImgInfo() == null ? "" : goodsShiftCycle.getImgInfo();
			if (uploadImgArr != null) {
				// One timestamp is used for the whole batch, and the loop index keeps the names
				// distinct. For example, machine M, cycle C, time T, index 2 and "x.jpg" give
				// "cycle/M/C_T2.jpg".
				String curTime = Global.getDateTime();
				for (int i = 0; i < uploadImgArr.size(); i++) {
					JSONObject object = (JSONObject) uploadImgArr.get(i);
					if (object == null)
						continue;
					String filepath = object.getString("path");
					if (StringUtils.isNullOrEmpty(filepath)) {
						return JSON.toJSONString(JsonResultFactory.error("缴款单图片路径错误"));
					}
					String opertype = object.getString("type");
					if ("add".equals(opertype)) {
						int pos = filepath.lastIndexOf(".");
						if (pos < 0) {
							return JSON.toJSONString(JsonResultFactory.error("缴款单图片格式错误"));
						}
						String fileType = filepath.substring(pos + 1);
						StringBuilder sbUploadImg = new StringBuilder();
						sbUploadImg.append("cycle/").append(Global.getMachineId()).append("/")
								.append(object.getString("cycleId")).append("_").append(curTime).append(i).append(".")
								.append(fileType);

						// The generated name is written back into the JSON entry, so the later
						// uploadFileOss call receives it together with the local path.
						object.put("uploadName", sbUploadImg.toString());
						imgInfo = imgInfo + sbUploadImg + ";";
					} else if ("del".equals(opertype)) {
						// Removes the path text from imgInfo; filepath is applied as a
						// regular-expression pattern, and the ";" that followed it stays in the
						// string.
						imgInfo = imgInfo.replaceAll(filepath, "");
					} else {
						LOG.error("上传文件操作类型" + opertype + "错误");
					}
				}
			}
			// The header is written with status "1" (pending review), first to MySQL and then to
			// H2, with the same parameter order, which must match "GoodsShiftCycle.update".
			DataBaseHelper.update(mySqlConn, "GoodsShiftCycle.update", nowTime, "1", goodsShiftCycle.getBankId(),
					nowTime, currentUser.getId(), nowTime, goodsShiftCycle.getRemarks(), imgInfo,
					goodsShiftCycle.getId());
			int updateFlag = DataBaseHelper.update(myH2DBConn, "GoodsShiftCycle.update", nowTime, "1",
					goodsShiftCycle.getBankId(), nowTime, currentUser.getId(), nowTime, goodsShiftCycle.getRemarks(),
					imgInfo, goodsShiftCycle.getId());
			// An update count other than 1 means the local row is absent, so the remote row is
			// copied into H2. The table trigger is dropped around the copy and recreated
			// afterwards; a copy failure is only logged.
			if (updateFlag != 1) {
				LOG.error("本地缴款单丢失，启动同步:" + goodsShiftCycle.getId());
				// 覆盖
				H2dbTrigger.dropTrigger("GOODS_SALES_SHIFTCYCLE", myH2DBConn);
				try {
					DataBaseHelper.CoverToPOSDB(myH2DBConn, mySqlConn,
							" id='" + String.valueOf(goodsShiftCycle.getId()).replace("'", "''") + "'",
							"GOODS_SALES_SHIFTCYCLE", true);
				} catch (Exception e) {
					LOG.error("同步缴款单失败" + e.getMessage());
				}
				H2dbTrigger.createTrigger("GOODS_SALES_SHIFTCYCLE", myH2DBConn);
			}
			// 插入缴款详情
			Map<String, GoodsShiftCycleDetail> goodsShiftCycleDetailMap = new HashMap<>();
			for (int i = 0; i < goodsShiftCycleDetailList.size(); i++) {
				GoodsShiftCycleDetail goodsShiftCycleDetail = goodsShiftCycleDetailList.get(i);
				List<Object> goodsShiftCycleDetailParamList = new ArrayList<>();
				if (goodsShiftCycleDetailMap.size() == 0
						&& !StringUtils.isNullOrEmpty(goodsShiftCycleDetail.getCycleId())) {
					List<GoodsShiftCycleDetail> goodShiftCycleDetailList = DataBaseHelper.queryAll(mySqlConn,
							GoodsShiftCycleDetail.class, "GoodsShiftCycleDetail.query",
							new Object[] { goodsShiftCycleDetail.getCycleId() });
					for (GoodsShiftCycleDetail detail : goodShiftCycleDetailList) {
						goodsShiftCycleDetailMap.put(detail.getCycleId() + detail.getPayType(), detail);
					}
				}
				GoodsShiftCycleDetail goodShiftCycleDetail = goodsShiftCycleDetailMap
						.get(goodsShiftCycleDetail.getCycleId() + goodsShiftCycleDetail.getPayType());
				// A matching remote detail is updated in place by cycle id and pay type, and its
				// child pay rows are updated under the existing detail's id, pay type, POS code
				// and machine.
				if (goodShiftCycleDetail != null) {
					// 当前缴款单缴款详情存在
					// 更新
					goodsShiftCycleDetailParamList.add(Long.valueOf(goodsShiftCycleDetail.getPayMoney()));
					goodsShiftCycleDetailParamList.add(goodsShiftCycleDetail.getRemarks());
					goodsShiftCycleDetailParamList.add(currentUser.getId());
					goodsShiftCycleDetailParamList.add(nowTime);
					goodsShiftCycleDetailParamList.add(goodsShiftCycleDetail.getCycleId());
					goodsShiftCycleDetailParamList.add(goodsShiftCycleDetail.getPayType());
					DataBaseHelper.save(mySqlConn, "GoodsShiftCycleDetail.update",
							goodsShiftCycleDetailParamList.toArray());

					if (goodsShiftCycleDetail.getChildPayList() != null
							&& goodsShiftCycleDetail.getChildPayList().size() > 0) {

						for (int j = 0; j < goodsShiftCycleDetail.getChildPayList().size(); j++) {
							GoodsShiftCycleDetail childPay = goodsShiftCycleDetail.getChildPayList().get(j);

							List<Object> childPaygoodsShiftCycleDetailParamList = new ArrayList<>();
							childPaygoodsShiftCycleDetailParamList.add(Long.valueOf(childPay.getPayMoney()));
							childPaygoodsShiftCycleDetailParamList.add(goodShiftCycleDetail.getId());
							childPaygoodsShiftCycleDetailParamList.add(childPay.getPayType());
							childPaygoodsShiftCycleDetailParamList.add(childPay.getMposCode());
							childPaygoodsShiftCycleDetailParamList.add(Global.getMachineId());
							DataBaseHelper.save(mySqlConn, "GoodsSalesShiftcyclePayDetail.update",
									childPaygoodsShiftCycleDetailParamList.toArray());
						}
					}
				} else {
					// A new detail gets a random 8-character id, and that id becomes the parent
					// reference of each inserted child pay row.
					String id = PosUtils.getPosCodeRandom(8);
					goodsShiftCycleDetailParamList.add(id);
					goodsShiftCycleDetailParamList.add(goodsShiftCycle.getId());
					goodsShiftCycleDetailParamList.add(goodsShiftCycleDetail.getPayType());
					goodsShiftCycleDetailParamList.add(Long.valueOf(goodsShiftCycleDetail.getPayMoney()));
					goodsShiftCycleDetailParamList.add(currentUser.getId());
					goodsShiftCycleDetailParamList.add(nowTime);
					goodsShiftCycleDetailParamList.add(goodsShiftCycleDetail.getRemarks());
					goodsShiftCycleDetailParamList.add("0");
					try {
						DataBaseHelper.save(mySqlConn, "GoodsShiftCycleDetail.insert",
								goodsShiftCycleDetailParamList.toArray());
					} catch (Exception ee) {

						LOG.error("插入缴款单详情：", ee);
						// A driver message containing "Duplicate" is replaced by a message telling
						// the user not to add the same payment item twice; other messages are
						// passed through.
						if (ee.getMessage().contains("Duplicate")) {
							throw new Exception("请勿重复添加缴款项！");
						}
						throw new Exception(ee.getMessage());
					}
					if (goodsShiftCycleDetail.getChildPayList() != null
							&& goodsShiftCycleDetail.getChildPayList().size() > 0) {
						for (int j = 0; j < goodsShiftCycleDetail.getChildPayList().size(); j++) {
							GoodsShiftCycleDetail childPay = goodsShiftCycleDetail.getChildPayList().get(j);

							List<Object> childPaygoodsShiftCycleDetailParamList = new ArrayList<>();
							childPaygoodsShiftCycleDetailParamList.add(PosUtils.getPosCodeRandom(8));
							childPaygoodsShiftCycleDetailParamList.add(id);
							childPaygoodsShiftCycleDetailParamList.add(childPay.getPayType());
							childPaygoodsShiftCycleDetailParamList.add(childPay.getMposCode());
							childPaygoodsShiftCycleDetailParamList.add(Global.getMachineId());
							childPaygoodsShiftCycleDetailParamList.add(Long.valueOf(childPay.getPayMoney()));
							DataBaseHelper.save(mySqlConn, "GoodsSalesShiftcyclePayDetail.insert",
									childPaygoodsShiftCycleDetailParamList.toArray());
						}
					}
				}

			}

			// Images are uploaded after all database writes but before the commits, so an upload
			// failure returns before either commit runs.
			if (uploadImgArr != null) {
				String result = CommonUtils.uploadFileOss(uploadImgArr,
						Global.getSystemParam("oss.pos.img.dir", "pos/img/"));
				JSONObject jasonObject = JSONObject.parseObject(result);
				String flag = (String) jasonObject.get("result");
				if (!"success".equals(flag)) {
					return JSON.toJSONString(JsonResultFactory.error((String) jasonObject.get("info")));
				}
			}
			// H2 is committed before MySQL.
			myH2DBConn.commit();
			mySqlConn.commit();
			// For cycle types other than "N", the context is reset to NOINITCYCLE so the next
			// check starts a new cycle, and the response carries that marker with a null status.
			// Type "N" keeps the id with status "1", which checkShiftCycle later reopens to "0".
			if (!Global.getCycleType().equals("N")) {
				goodsShiftCycle.setId(NOINITCYCLE);
				goodsShiftCycle.setStatus(null);
				Global.putContex("cycleId", NOINITCYCLE);
			} else {
				Global.putContex("cycleId", goodsShiftCycle.getId());
				Global.putContex("cycleIdStatus", "1");
			}
			myH2DBConn.commit();
			Statement stmt = myH2DBConn.createStatement();
			// H2's CHECKPOINT SYNC flushes the committed changes to disk before the sync flag is
			// raised.
			stmt.execute("CHECKPOINT SYNC");
			stmt.close();
			// Raises the "triggerSyn" context flag after the write.
			Global.putContex("triggerSyn", "true");
			myH2DBConn.commit();
			return JSON.toJSONString(JsonResultFactory.success(goodsShiftCycle));
		} catch (Exception e) {
			LOG.error("提交缴款单失败：", e);
			return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
		} finally {
			try {
				DbUtils.close(mySqlConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(myH2DBConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * 查询缴款单各项支付金额
	 * 
	 * @param cycleId
	 * @param cashierId
	 */
	public static String queryGoodsShiftCyclePayAmount(String cycleId, String cashierId) {
		Connection myH2DBConn = null;
		Connection mysqlConn = null;
		try {
			myH2DBConn = DataBaseHelper.getLocalH2DBConn();
			List<GoodsShiftCyclePayAmount> goodShiftCyclePayAmount = new ArrayList<GoodsShiftCyclePayAmount>();
			// When online, local and remote rows are merged. A null MySQL connection is passed, so
			// the helper opens and closes its own; when offline, only the local aggregate query is
			// used.
			if (Global.networkCheck()) {
				goodShiftCyclePayAmount = GoodsShiftCycleUtils.selectGoodsSalesPayTotalList(myH2DBConn, mysqlConn,
						cashierId, cycleId);
			} else {
				goodShiftCyclePayAmount = DataBaseHelper.queryAll(myH2DBConn, GoodsShiftCyclePayAmount.class,
						"GoodsShiftCyclePayAmount.query", new Object[] { cashierId, cycleId });
			}
			if (CommonUtils.isNotEmptyForList(goodShiftCyclePayAmount)) {
				for (GoodsShiftCyclePayAmount payAmount : goodShiftCyclePayAmount) {
					// realFee11 carries the pre-sale amount for a pay way and is subtracted from
					// that way's total, then cleared so it is not returned. For example, total
					// 1000 and realFee11 300 give "700".
					if (!StringUtils.isNullOrEmpty(payAmount.getRealFee11())) {//预销售收款渠道减掉当前订单预销售单的钱
						payAmount.setPayAmount(Long.valueOf(payAmount.getPayAmount())
								- Long.valueOf(payAmount.getRealFee11()) + "");
						payAmount.setRealFee11(null);
					}
				}
			}
			DbUtils.close(myH2DBConn);
			DbUtils.close(mysqlConn);
			return JSON.toJSONString(JsonResultFactory.success(goodShiftCyclePayAmount));
		} catch (SQLException e) {
			LOG.error("获取缴款单支付金额失败：", e);
		} finally {
			try {
				DbUtils.close(myH2DBConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(mysqlConn);
			} catch (Exception e) {
				LOG.error("关闭远程数据库连接失败：", e);
			}
		}
		// Reached only after an SQLException, because the success path returns inside the try
		// block.
		return JSON.toJSONString(JsonResultFactory.error("获取缴款单支付金额失败"));
	}

	/**
	 * 查询支付方式总额
	 * 
	 * @param myH2DBConn
	 * @param mysqlConn
	 * @param cashierId
	 * @param cycleId
	 * @throws SQLException
	 */
	private static List<GoodsShiftCyclePayAmount> selectGoodsSalesPayTotalList(Connection myH2DBConn,
			Connection mysqlConn, String cashierId, String cycleId) throws SQLException {

		// Local pay rows come first; the remote query below only adds rows or confirms the status
		// of local ones.
		List<GoodsShiftCycleAllPayAmount> payAmountList = DataBaseHelper.queryAll(myH2DBConn,
				GoodsShiftCycleAllPayAmount.class, "GoodsShiftCyclePayAmount.query.h2", new Object[] { cashierId, cycleId });

		List<GoodsShiftCyclePayAmount> goodShiftCyclePayAmount = new ArrayList<GoodsShiftCyclePayAmount>();
		List<GoodsShiftCycleAllPayAmount> salesPayAmountList = null;
		boolean isMysqlConn = false;
		try {
			// A connection is opened here only when none was passed in, and only a connection
			// opened here is closed in the finally block.
			if (null == mysqlConn) {
				mysqlConn = DataBaseHelper.getMysqlConn();
				isMysqlConn = true;
			}
			salesPayAmountList = DataBaseHelper.queryAll(mysqlConn, GoodsShiftCycleAllPayAmount.class,
					"GoodsShiftCyclePayAmount.query.mysql", new Object[] { cashierId, cycleId });
		} catch (Exception ee) {
			LOG.error("获取远程缴款单支付金额失败：", ee);
			salesPayAmountList = new ArrayList<GoodsShiftCycleAllPayAmount>();

		} finally {
			if (isMysqlConn)
				DataBaseHelper.closeWithoutException(mysqlConn);
		}
		// Remote rows are indexed by payId + payWay so that each local row can look up its remote
		// copy.
		Map<String, GoodsShiftCycleAllPayAmount> payAmountMap = new HashMap<String, GoodsShiftCycleAllPayAmount>();
		if (null != salesPayAmountList && salesPayAmountList.size() > 0) {
			for (GoodsShiftCycleAllPayAmount salesPayAmount : salesPayAmountList) {
				payAmountMap.put(salesPayAmount.getPayId() + salesPayAmount.getPayWay(), salesPayAmount);
			}
		}
		Map<String, Long> amountMap = new HashMap<String, Long>();
		Map<String, Long> preMoneyMap = new HashMap<String, Long>();		
		Long amount = 0L;
		Long preMoney = 0L;
		GoodsShiftCycleAllPayAmount salesPayAmount = null;
		List<String> existedList = new ArrayList<String>();

		if (null != payAmountList && payAmountList.size() > 0) {
			for (GoodsShiftCycleAllPayAmount payAmount : payAmountList) {
				amount = amountMap.get(payAmount.getPayWay());
				if (null == amount) {
					amount = 0L;
				}
				// A local row in pay status "0" counts only through its remote copy, and only when
				// that copy has pay status "1" and a non-null amount. Rows with any other local
				// status count their own amount.
				if ("0".equals(payAmount.getPayStatus())) {
					salesPayAmount = payAmountMap.get(payAmount.getPayId() + payAmount.getPayWay());
					if (null != salesPayAmount && "1".equals(salesPayAmount.getPayStatus())
							&& null != salesPayAmount.getPayAmount()) {
						amountMap.put(payAmount.getPayWay(), amount + salesPayAmount.getPayAmount());
						// Amounts tagged "preActivitySales" in info1 are also summed per pay way
						// into preMoneyMap, and callers later subtract that sum from the way's
						// total.
						if ("preActivitySales".equals(salesPayAmount.getInfo1())) {
							preMoney = preMoneyMap.get(payAmount.getPayWay());
							if (null == preMoney) {
								preMoney = 0L;
							}
							preMoneyMap.put(payAmount.getPayWay(), preMoney + salesPayAmount.getPayAmount());
						}
					}
				} else {
					if (null != payAmount.getPayAmount()) {
						amountMap.put(payAmount.getPayWay(), amount + payAmount.getPayAmount());
						if ("preActivitySales".equals(payAmount.getInfo1())) {
							preMoney = preMoneyMap.get(payAmount.getPayWay());
							if (null == preMoney) {
								preMoney = 0L;
							}
							preMoneyMap.put(payAmount.getPayWay(), preMoney + payAmount.getPayAmount());
						}
					}
				}
				// Each local key is recorded even when it added nothing, so a remote row with the
				// same key is never counted a second time below.
				existedList.add(payAmount.getPayId() + payAmount.getPayWay());
			}
		}
		// Remote rows with no local counterpart are added. For example, local (p1, cash, status
		// 0), remote (p1, cash, status 1, 500) and remote (p2, cash, 200) give cash = 700.
		for (GoodsShiftCycleAllPayAmount payAmount : salesPayAmountList) {
			if (!existedList.contains(payAmount.getPayId() + payAmount.getPayWay())) {
				if (null != payAmount.getPayAmount()) {
					amount = amountMap.get(payAmount.getPayWay());
					if (null == amount) {
						amount = 0L;
					}
					amountMap.put(payAmount.getPayWay(), amount + payAmount.getPayAmount());

					if ("preActivitySales".equals(payAmount.getInfo1())) {
						preMoney = preMoneyMap.get(payAmount.getPayWay());
						if (null == preMoney) {
							preMoney = 0L;
						}
						preMoneyMap.put(payAmount.getPayWay(), preMoney + payAmount.getPayAmount());
					}
				}
			}

		}
		// One result is produced per pay way. realFee11 is set only for ways that had pre-sale
		// amounts, and the output order follows HashMap iteration order.
		if (!amountMap.isEmpty()) {
			for (Map.Entry<String, Long> values : amountMap.entrySet()) {
				GoodsShiftCyclePayAmount payAmount = new GoodsShiftCyclePayAmount();
				payAmount.setPayWay(values.getKey());
				payAmount.setPayAmount(values.getValue().toString());
				
				if(preMoneyMap.containsKey(values.getKey())){
					payAmount.setRealFee11(preMoneyMap.get(values.getKey()).toString());
				}
				goodShiftCyclePayAmount.add(payAmount);
			}
		}
		return goodShiftCyclePayAmount;
	}

	/**
	 * 根据缴款单id查询详情
	 */
	public static String queryGoodsShiftCycleDetail(String cycleId) {
		Connection conn = null;
		Connection myH2DBConn = null;
		try {
			// An empty id is rejected before any connection is opened.
			if (StringUtils.isNullOrEmpty(cycleId))
				return JSON.toJSONString(JsonResultFactory.error("缴款单据参数错误"));
			myH2DBConn = DataBaseHelper.getLocalH2DBConn();
			conn = DataBaseHelper.getMysqlConn();
			List<GoodsShiftCycleDetail> goodShiftCycleDetail = DataBaseHelper.queryAll(conn,
					GoodsShiftCycleDetail.class, "GoodsShiftCycleDetail.query", new Object[] { cycleId });

			// 查询对应的详情
			List<GoodsShiftCyclePayDetail> goodsSalesShiftcyclePayDetailList = DataBaseHelper.queryAll(conn,
					GoodsShiftCyclePayDetail.class, "GoodsSalesShiftcyclePayDetailTotal.query",
					new Object[] { cycleId });
			if (null != goodsSalesShiftcyclePayDetailList && goodsSalesShiftcyclePayDetailList.size() > 0) {
				for (GoodsShiftCycleDetail goodsShiftCycle : goodShiftCycleDetail) {
					List<GoodsShiftCyclePayDetail> payDetailList = new ArrayList<GoodsShiftCyclePayDetail>();
					for (GoodsShiftCyclePayDetail payDetail : goodsSalesShiftcyclePayDetailList) {
						if (Objects.equals(payDetail.getShiftDetailId(), goodsShiftCycle.getId())) {
							payDetailList.add(payDetail);
						}
					}
					if (payDetailList.size() > 0) {
						goodsShiftCycle.setChildPayDetailList(payDetailList);
					}
				}
			}

			// With details present, the response also carries pay totals. The cashier id is taken
			// from the cycle header, read from H2 first and from MySQL when there is no local row.
			if (CommonUtils.isNotEmptyForList(goodShiftCycleDetail)) {
				Map<String, Object> map = new HashMap<String, Object>();
				GoodsShiftCycle goodShiftCycle = DataBaseHelper.queryOne(myH2DBConn, GoodsShiftCycle.class,
						"GoodsShiftCycle.query.id", new Object[] { cycleId });
				if (null == goodShiftCycle) {
					goodShiftCycle = DataBaseHelper.queryOne(conn, GoodsShiftCycle.class, "GoodsShiftCycle.query.id",
							new Object[] { cycleId });
				}
				List<GoodsShiftCyclePayAmount> goodShiftCyclePayAmount = new ArrayList<GoodsShiftCyclePayAmount>();
				if (Global.networkCheck()) {
					goodShiftCyclePayAmount = GoodsShiftCycleUtils.selectGoodsSalesPayTotalList(myH2DBConn, conn,
							goodShiftCycle.getCashierId(), cycleId);
				} else {
					goodShiftCyclePayAmount = DataBaseHelper.queryAll(myH2DBConn, GoodsShiftCyclePayAmount.class,
							"GoodsShiftCyclePayAmount.query",
							new Object[] { goodShiftCycle.getCashierId(), cycleId });
				}
				if (CommonUtils.isNotEmptyForList(goodShiftCyclePayAmount)) {
					for (GoodsShiftCyclePayAmount payAmount : goodShiftCyclePayAmount) {
						// The same pre-sale subtraction as in queryGoodsShiftCyclePayAmount is
						// applied, so the payAmount values match between the two calls.
						if (!StringUtils.isNullOrEmpty(payAmount.getRealFee11())) {//预销售正常订单收入渠道金额减掉预销售收款渠道对应的金额
							payAmount.setPayAmount(Long.valueOf(payAmount.getPayAmount())
									- Long.valueOf(payAmount.getRealFee11()) + "");
							payAmount.setRealFee11(null);
						}
					}
				}				
				map.put("payAmountList", goodShiftCyclePayAmount);
				map.put("demandDetail", goodShiftCycleDetail);
				return JSON.toJSONString(JsonResultFactory.success("查询缴款单详情成功", map));
			} else {
				return JSON.toJSONString(JsonResultFactory.success("查询缴款单详情成功", goodShiftCycleDetail));
			}
		} catch (SQLException e) {
			LOG.error("查询缴款单详情失败", e);
			return JSON.toJSONString(JsonResultFactory.error("查询缴款单详情失败"));
		} finally {
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(myH2DBConn);
		}
	}

	/**
	 * 统计缴款单收款/退款笔数
	 * 
	 * */
	public static String collectCycleChargesRefundsNum(String cycleId) {
		Connection myH2DBConn = null;
		Connection mysqlConn = null;
		try {
			myH2DBConn = DataBaseHelper.getLocalH2DBConn();
			mysqlConn = DataBaseHelper.getMysqlConn();
			// The header is used only for its cashier id, read from H2 first and from MySQL as a
			// fallback.
			GoodsShiftCycle goodShiftCycle = DataBaseHelper.queryOne(myH2DBConn, GoodsShiftCycle.class,
					"GoodsShiftCycle.query.id", new Object[] { cycleId });
			if (null == goodShiftCycle) {
				goodShiftCycle = DataBaseHelper.queryOne(mysqlConn, GoodsShiftCycle.class, "GoodsShiftCycle.query.id",
						new Object[] { cycleId });
			}
			GoodsShiftCycleStatisticsAmountDto goodsShiftCycleStatisticsAmountDto = new GoodsShiftCycleStatisticsAmountDto();
			goodsShiftCycleStatisticsAmountDto.init(cycleId);
			new HashMap<>();

			// When online, the counts come from merging local and remote rows; when offline, a
			// single local aggregate query fills the DTO.
			if (Global.networkCheck()) {
				goodsShiftCycleStatisticsAmountDto = mergeLocalAndRemoteAmountCount(myH2DBConn, mysqlConn, goodShiftCycle.getCashierId(), cycleId);
			} else {
				goodsShiftCycleStatisticsAmountDto = DataBaseHelper.queryOne(myH2DBConn,
						GoodsShiftCycleStatisticsAmountDto.class, "goodsSalesPay.query.total.byCycleId",
						new Object[] { cycleId });
			}
			return JSON.toJSONString(
					JsonResultFactory.success("查询缴款单收款/退款笔数成功", goodsShiftCycleStatisticsAmountDto));
		} catch (SQLException e) {
			LOG.error("查询缴款单收款/退款笔数失败", e);
			return JSON.toJSONString(JsonResultFactory.error("查询缴款单收款/退款笔数失败"));
		} finally {
			DataBaseHelper.closeWithoutException(mysqlConn);
			DataBaseHelper.closeWithoutException(myH2DBConn);
		}
	}

	/**
	 * 合并远程和本地的支付统计信息
	 *
	 * @param myH2DBConn
	 * @param mysqlConn
	 * @param cashierId
	 * @param cycleId
	 * @throws SQLException
	 */
	private static GoodsShiftCycleStatisticsAmountDto mergeLocalAndRemoteAmountCount(Connection myH2DBConn,
																					 Connection mysqlConn, String cashierId,
																					 String cycleId) throws SQLException {
		// The same local and remote statements as in selectGoodsSalesPayTotalList are used; on a
		// remote failure only the local rows are counted.
		List<GoodsShiftCycleAllPayAmount> loacalPayAmountList = DataBaseHelper.queryAll(myH2DBConn, GoodsShiftCycleAllPayAmount.class,
				"GoodsShiftCyclePayAmount.query.h2", new Object[] { cashierId, cycleId });

		List<GoodsShiftCycleAllPayAmount> remoteSalesPayAmountList = null;
		boolean isMysqlConn = false;
		try {
			if (null == mysqlConn) {
				mysqlConn = DataBaseHelper.getMysqlConn();
				isMysqlConn = true;
			}
			remoteSalesPayAmountList = DataBaseHelper.queryAll(mysqlConn, GoodsShiftCycleAllPayAmount.class,
					"GoodsShiftCyclePayAmount.query.mysql", new Object[] { cashierId, cycleId });
		} catch (Exception ee) {
			LOG.error("获取远程缴款单支付金额失败：", ee);
			remoteSalesPayAmountList = new ArrayList<>();
		} finally {
			if (isMysqlConn) DataBaseHelper.closeWithoutException(mysqlConn);
		}
		GoodsShiftCycleStatisticsAmountDto goodsShiftCycleStatisticsAmountDto = new GoodsShiftCycleStatisticsAmountDto();
		goodsShiftCycleStatisticsAmountDto.init(cycleId);

		// 如果本地和远端都有，则优先取本地

		List<GoodsShiftCycleAllPayAmount> localCreditingPays = loacalPayAmountList
				.stream().filter(GoodsShiftCycleAllPayAmount::izCreditingFlag)
				.collect(Collectors.toList());

		List<GoodsShiftCycleAllPayAmount> remoteCreditingPays = remoteSalesPayAmountList
				.stream().filter(GoodsShiftCycleAllPayAmount::izCreditingFlag)
				.collect(Collectors.toList());

		// Charge rows and refund rows are aggregated separately, and both results are written into
		// the same DTO.
		collectPayAmount(goodsShiftCycleStatisticsAmountDto, localCreditingPays, remoteCreditingPays);

		List<GoodsShiftCycleAllPayAmount> localReturnPays = loacalPayAmountList
				.stream().filter(GoodsShiftCycleAllPayAmount::izRefundFlag)
				.collect(Collectors.toList());

		List<GoodsShiftCycleAllPayAmount> remoteReturnAmounts = remoteSalesPayAmountList
				.stream().filter(GoodsShiftCycleAllPayAmount::izRefundFlag)
				.collect(Collectors.toList());

		collectPayAmount(goodsShiftCycleStatisticsAmountDto, localReturnPays, remoteReturnAmounts);

		return goodsShiftCycleStatisticsAmountDto;
	}

	/**
	 * Unions the two lists by payId, preferring the local row, then records either the payment or
	 * the refund totals according to the sign of the combined sum.
	 */
	private static void collectPayAmount(GoodsShiftCycleStatisticsAmountDto goodsShiftCycleStatisticsAmountDto,
										 List<GoodsShiftCycleAllPayAmount> localCreditingPays,
										 List<GoodsShiftCycleAllPayAmount> remoteCreditingPays) {

		// When both lists are empty, the DTO keeps the values set by init.
		if (CollectionUtils.isEmpty(localCreditingPays) && CollectionUtils.isEmpty(remoteCreditingPays)) return;

		// Collectors.toMap without a merge function throws IllegalStateException if one list holds
		// the same payId twice.
		Map<String, GoodsShiftCycleAllPayAmount> localPayIdMap = localCreditingPays.stream().
				collect(Collectors.toMap(GoodsShiftCycleAllPayAmount::getPayId, Function.identity()));

		Map<String, GoodsShiftCycleAllPayAmount> remotePayIdMap = remoteCreditingPays.stream().
				collect(Collectors.toMap(GoodsShiftCycleAllPayAmount::getPayId, Function.identity()));

		Set<String> payIdSet = new HashSet<>();
		payIdSet.addAll(localPayIdMap.keySet());
		payIdSet.addAll(remotePayIdMap.keySet());

		List<GoodsShiftCycleAllPayAmount> goodsShiftCycleAllPayAmounts = new ArrayList<>();
		for (String payId : payIdSet) {
			boolean addFlag = false;
			if (localPayIdMap.containsKey(payId)) {
				goodsShiftCycleAllPayAmounts.add(localPayIdMap.get(payId));
				addFlag = true;
			}
			if (!addFlag && remotePayIdMap.containsKey(payId)) {
				goodsShiftCycleAllPayAmounts.add(remotePayIdMap.get(payId));
			}
		}

		// A positive sum fills the payment fields, a negative sum fills the refund fields, and
		// zero fills neither. The count is the number of distinct salesIds; for example, 300 and
		// 200 from the same sale give sum 500 and count 1.
		long sum = goodsShiftCycleAllPayAmounts.stream().mapToLong(GoodsShiftCycleAllPayAmount::getPayAmount).sum();
		if (sum > 0) {
			goodsShiftCycleStatisticsAmountDto.setPaymentsSum(sum + "");
			goodsShiftCycleStatisticsAmountDto.setPaymentsCount(goodsShiftCycleAllPayAmounts.stream()
					.map(GoodsShiftCycleAllPayAmount::getSalesId).distinct().count() + "");
		}
		if (sum < 0) {
			goodsShiftCycleStatisticsAmountDto.setRefundsSum(sum + "");
			goodsShiftCycleStatisticsAmountDto.setRefundsCount(goodsShiftCycleAllPayAmounts.stream()
					.map(GoodsShiftCycleAllPayAmount::getSalesId).distinct().count() + "");
		}
	}

	/**
	 * 更新缴款单详情
	 * 
	 * @throws SQLException
	 *
	 */
	public static String updateGoodsShiftCycle(String goodsShiftCycleJson, String goodsShiftCycleDetailJson,
			String goodsShiftCycleImg) throws SQLException {
		Connection myH2DBConn = null;
		Connection mysqlConn = null;
		String message = "";
		try {
			String retMsg = Global.checkMachineDate();
			if (!"true".equals(retMsg))
				return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
			// Empty JSON strings are rejected before any connection is opened.
			if (goodsShiftCycleJson.equals("") || goodsShiftCycleDetailJson.equals("")) {
				return JSON.toJSONString(JsonResultFactory.error("缴款单据参数错误"));
			}
			mysqlConn = DataBaseHelper.getMysqlConn();
			myH2DBConn = DataBaseHelper.getLocalH2DBConn();
			User currentUser = (User) Global.getContext("currentUser");
			GoodsShiftCycle goodsShiftCycle = JSON.parseObject(goodsShiftCycleJson, GoodsShiftCycle.class);
			List<GoodsShiftCycleDetail> goodsShiftCycleDetailList = JSON.parseArray(goodsShiftCycleDetailJson,
					GoodsShiftCycleDetail.class);
			// Only statuses "3" or "5", as sent in the JSON, may be edited; the Javadoc of
			// queryGoodsShiftCycle lists "3" as rejected.
			if (!(goodsShiftCycle.getStatus().equals("3") || goodsShiftCycle.getStatus().equals("5"))) {
				return JSON.toJSONString(JsonResultFactory.error("仅能修改审核未通过的缴款单"));
			}
			// Only the cashier who owns the cycle may edit it.
			if (!currentUser.getId().equals(goodsShiftCycle.getCashierId())) {
				return JSON.toJSONString(
						JsonResultFactory.error("仅当前缴款单收银员：" + goodsShiftCycle.getCashier() + "操作！"));
			}

			JSONArray uploadImgArr = null;
			if (!StringUtils.isNullOrEmpty(goodsShiftCycleImg) && !"[]".equals(goodsShiftCycleImg)) {
				uploadImgArr = JSON.parseArray(goodsShiftCycleImg);
				if (uploadImgArr == null) {
					return JSON.toJSONString(JsonResultFactory.error("缴款单上传图片格式错误"));
				}
			}
			String imgInfo = goodsShiftCycle.getImgInfo() == null ? "" : goodsShiftCycle.getImgInfo();
			if (uploadImgArr != null) {
				String curTime = Global.getDateTime();
				for (int i = 0; i < uploadImgArr.size(); i++) {
					JSONObject object = (JSONObject) uploadImgArr.get(i);
					if (object == null)
						continue;
					String filepath = object.getString("path");
					if (StringUtils.isNullOrEmpty(filepath)) {
						return JSON.toJSONString(JsonResultFactory.error("缴款单图片路径错误"));
					}
					String opertype = object.getString("type");
					if ("add".equals(opertype)) {
						int pos = filepath.lastIndexOf(".");
						if (pos < 0) {
							return JSON.toJSONString(JsonResultFactory.error("缴款单图片格式错误"));
						}
						String fileType = filepath.substring(pos + 1);
						StringBuilder sbUploadImg = new StringBuilder();
						sbUploadImg.append("cycle/").append(Global.getMachineId()).append("/")
								.append(object.getString("cycleId")).append("_").append(curTime).append(i).append(".")
								.append(fileType);

						object.put("uploadName", sbUploadImg.toString());
						imgInfo = imgInfo + sbUploadImg + ";";
					} else if ("del".equals(opertype)) {
						imgInfo = imgInfo.replaceAll(filepath, "");
					} else {
						LOG.error("上传文件操作类型" + opertype + "错误");
					}
				}
			}

			// The remote row is checked again, so an edit is refused if the cycle has meanwhile
			// moved to "1", "2" or "4". When the remote row is missing, the edit is allowed to
			// continue.
			GoodsShiftCycle oldCycle = DataBaseHelper.queryOne(mysqlConn, GoodsShiftCycle.class,
					"GoodsShiftCycle.query.id", new Object[] { goodsShiftCycle.getId() });
			if (null != oldCycle) {
				if ("1".equals(oldCycle.getStatus())) {
					return JSON.toJSONString(JsonResultFactory.error("待审核状态不可更新缴款金额，请刷新数据"));
				} else if ("2".equals(oldCycle.getStatus()) || "4".equals(oldCycle.getStatus())) {
					return JSON.toJSONString(JsonResultFactory.error("通过状态不可更新缴款金额，请刷新数据"));
				}
			}
			// Each edit puts the cycle back into status "1" along with the new remarks and image
			// list, first in MySQL and then in H2.
			DataBaseHelper.update(mysqlConn, "GoodsShiftCycleStatusImg.update", "1", currentUser.getId(),
					Global.getCurDateTime(), goodsShiftCycle.getRemarks(), imgInfo, goodsShiftCycle.getId());

			int updateFlag = DataBaseHelper.update(myH2DBConn, "GoodsShiftCycleStatusImg.update", "1",
					currentUser.getId(), Global.getCurDateTime(), goodsShiftCycle.getRemarks(), imgInfo,
					goodsShiftCycle.getId());
			if (updateFlag != 1) {
				LOG.error("本地缴款单丢失，启动同步:" + goodsShiftCycle.getId());
				// 覆盖
				H2dbTrigger.dropTrigger("GOODS_SALES_SHIFTCYCLE", myH2DBConn);
				try {
					DataBaseHelper.CoverToPOSDB(myH2DBConn, mysqlConn,
							" id='" + String.valueOf(goodsShiftCycle.getId()).replace("'", "''") + "'",
							"GOODS_SALES_SHIFTCYCLE", true);
				} catch (Exception e) {
					LOG.error("同步缴款单失败" + e.getMessage());
				}
				H2dbTrigger.createTrigger("GOODS_SALES_SHIFTCYCLE", myH2DBConn);
			}
			// 插入缴款详情
			Map<String, GoodsShiftCycleDetail> goodsShiftCycleDetailMap = new HashMap<>();
			for (int i = 0; i < goodsShiftCycleDetailList.size(); i++) {
				GoodsShiftCycleDetail goodsShiftCycleDetail = goodsShiftCycleDetailList.get(i);
				List<Object> goodsShiftCycleDetailParamList = new ArrayList<>();
				// Unlike submit, the map is loaded without checking whether the cycleId is empty,
				// and it is reloaded for each detail while the remote has no details.
				if (goodsShiftCycleDetailMap.size() == 0) {
					List<GoodsShiftCycleDetail> goodShiftCycleDetailList = DataBaseHelper.queryAll(mysqlConn,
							GoodsShiftCycleDetail.class, "GoodsShiftCycleDetail.query",
							new Object[] { goodsShiftCycleDetail.getCycleId() });
					for (GoodsShiftCycleDetail detail : goodShiftCycleDetailList) {
						goodsShiftCycleDetailMap.put(detail.getCycleId() + detail.getPayType(), detail);
					}
				}
				GoodsShiftCycleDetail goodShiftCycleDetail = goodsShiftCycleDetailMap
						.get(goodsShiftCycleDetail.getCycleId() + goodsShiftCycleDetail.getPayType());

				if (goodShiftCycleDetail != null) {
					// 当前缴款单缴款详情存在
					// 更新
					goodsShiftCycleDetailParamList.add(Long.valueOf(goodsShiftCycleDetail.getPayMoney()));
					goodsShiftCycleDetailParamList.add(goodsShiftCycleDetail.getRemarks());
					goodsShiftCycleDetailParamList.add(currentUser.getId());
					goodsShiftCycleDetailParamList.add(Global.getCurDateTime());
					goodsShiftCycleDetailParamList.add(goodsShiftCycleDetail.getCycleId());
					goodsShiftCycleDetailParamList.add(goodsShiftCycleDetail.getPayType());
					DataBaseHelper.save(mysqlConn, "GoodsShiftCycleDetail.update",
							goodsShiftCycleDetailParamList.toArray());

					if (goodsShiftCycleDetail.getChildPayList() != null
							&& goodsShiftCycleDetail.getChildPayList().size() > 0) {

						for (int j = 0; j < goodsShiftCycleDetail.getChildPayList().size(); j++) {
							GoodsShiftCycleDetail childPay = goodsShiftCycleDetail.getChildPayList().get(j);

							List<Object> childPaygoodsShiftCycleDetailParamList = new ArrayList<>();

							childPaygoodsShiftCycleDetailParamList.add(Long.valueOf(childPay.getPayMoney()));
							childPaygoodsShiftCycleDetailParamList.add(goodShiftCycleDetail.getId());
							childPaygoodsShiftCycleDetailParamList.add(childPay.getPayType());
							childPaygoodsShiftCycleDetailParamList.add(childPay.getMposCode());
							childPaygoodsShiftCycleDetailParamList.add(Global.getMachineId());
							DataBaseHelper.save(mysqlConn, "GoodsSalesShiftcyclePayDetail.update",
									childPaygoodsShiftCycleDetailParamList.toArray());

						}
					}

				} else {
					String id = PosUtils.getPosCodeRandom(8);

					goodsShiftCycleDetailParamList.add(id);
					goodsShiftCycleDetailParamList.add(goodsShiftCycle.getId());
					goodsShiftCycleDetailParamList.add(goodsShiftCycleDetail.getPayType());
					goodsShiftCycleDetailParamList.add(Long.valueOf(goodsShiftCycleDetail.getPayMoney()));
					goodsShiftCycleDetailParamList.add(currentUser.getId());
					goodsShiftCycleDetailParamList.add(Global.getCurDateTime());
					goodsShiftCycleDetailParamList.add(goodsShiftCycleDetail.getRemarks());
					goodsShiftCycleDetailParamList.add("0");
					try {
						DataBaseHelper.save(mysqlConn, "GoodsShiftCycleDetail.insert",
								goodsShiftCycleDetailParamList.toArray());
					} catch (Exception ee) {
						LOG.error("插入缴款单详情：", ee);
						if (ee.getMessage().contains("Duplicate")) {
							throw new Exception("请勿重复添加缴款项！");
						}
						// Any insert failure other than a duplicate is reported with a generic
						// retry message.
						throw new Exception("操作异常，请稍后再试！");
					}

					if (goodsShiftCycleDetail.getChildPayList() != null
							&& goodsShiftCycleDetail.getChildPayList().size() > 0) {

						for (int j = 0; j < goodsShiftCycleDetail.getChildPayList().size(); j++) {
							GoodsShiftCycleDetail childPay = goodsShiftCycleDetail.getChildPayList().get(j);

							List<Object> childPaygoodsShiftCycleDetailParamList = new ArrayList<>();
							childPaygoodsShiftCycleDetailParamList.add(PosUtils.getPosCodeRandom(8));
							childPaygoodsShiftCycleDetailParamList.add(id);
							childPaygoodsShiftCycleDetailParamList.add(childPay.getPayType());
							childPaygoodsShiftCycleDetailParamList.add(childPay.getMposCode());
							childPaygoodsShiftCycleDetailParamList.add(Global.getMachineId());
							childPaygoodsShiftCycleDetailParamList.add(Long.valueOf(childPay.getPayMoney()));
							DataBaseHelper.save(mysqlConn, "GoodsSalesShiftcyclePayDetail.insert",
									childPaygoodsShiftCycleDetailParamList.toArray());
						}
					}

				}

			}

			if (uploadImgArr != null) {
				String result = CommonUtils.uploadFileOss(uploadImgArr,
						Global.getSystemParam("oss.pos.img.dir", "pos/img/"));
				JSONObject jasonObject = JSONObject.parseObject(result);
				String flag = (String) jasonObject.get("result");
				if (!"success".equals(flag)) {
					return JSON.toJSONString(JsonResultFactory.error((String) jasonObject.get("info")));
				}
			}
			// H2 is committed before MySQL, as in submit. Both connections are closed here and
			// again in the finally block.
			myH2DBConn.commit();
			mysqlConn.commit();
			DbUtils.close(myH2DBConn);
			DbUtils.close(mysqlConn);
			Global.putContex("triggerSyn", "true");
			return JSON.toJSONString(JsonResultFactory.success("更新缴款单详情成功"));
		} catch (Exception e) {
			message = e.getMessage();
			LOG.error("更新缴款单详情失败", e);
		} finally {
			try {
				DbUtils.close(mysqlConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(myH2DBConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		// Reached only after an exception, with its message appended to the error text.
		return JSON.toJSONString(JsonResultFactory.error("更新缴款单详情失败:" + message));
	}
	/**
	 * 获取线下pos机排序pos机
	 * 
	 *
	 */
	public static String getPosMachine() {
		Connection mysqlConn = null;
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			User currentUser = (User) Global.getContext("currentUser");
			// Reads the remote POS machines registered to the current user's office.
			List<SysOfficeMpos> sysOfficeMposList = DataBaseHelper.queryAll(mysqlConn, SysOfficeMpos.class,
					"SysOfficeMpos.query", new Object[] { currentUser.getOfficeId() });
			return JSON.toJSONString(JsonResultFactory.success(sysOfficeMposList));
		} catch (SQLException e) {
			LOG.error("获取线下POS机失败：", e);
		} finally {
			try {
				DbUtils.close(mysqlConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("获取线下POS机失败"));
	}

	/**
	 * 获取线下pos机排序的子缴款项
	 * 
	 *
	 */
	public static String getChildPay(String type) {
		Connection mysqlConn = null;
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			// Reads remote sales pay rows of the given pay type for the cycle currently stored
			// under "cycleId".
			List<GoodsSalesPay> goodsSalesPayList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPay.class,
					"GoodsSalesPayByPayType.query", new Object[] { type, Global.getContext("cycleId") });
			return JSON.toJSONString(JsonResultFactory.success(goodsSalesPayList));
		} catch (SQLException e) {
			LOG.error("获取子缴款失败：", e);
		} finally {
			try {
				DbUtils.close(mysqlConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("获取子缴款失败"));
	}

	/**
	 * 获取其他默认缴款金额
	 * 
	 * @return
	 *
	 */
	public static String getOtherDefaultDemand() {
		Connection mysqlConn = null;
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			User currentUser = (User) Global.getContext("currentUser");
			// Each query returns a single column cast to BigDecimal; a null result is placed in
			// the map as null.
			BigDecimal deliveryUnreceivablePayMoney = (BigDecimal) DataBaseHelper.queryOneColumn(mysqlConn,
					"GoodsSalesHomeUnreceivablePay.query", new Object[] { Global.getContext("cycleId"), currentUser.getOfficeId() });	
			// The cycle id is passed twice because the statement takes it in two places, followed
			// by the office id.
			BigDecimal deliveryHistoryPayMoney = (BigDecimal) DataBaseHelper.queryOneColumn(mysqlConn,
					"GoodsSalesHomeFromHistoryPay.query", new Object[] { Global.getContext("cycleId"), Global.getContext("cycleId") , currentUser.getOfficeId()});

			Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
			map.put("history_pay", deliveryHistoryPayMoney);
			map.put("unreceivable_pay", deliveryUnreceivablePayMoney);
			return JSON.toJSONString(JsonResultFactory.success(map));
		} catch (SQLException e) {
			LOG.error("获取其他默认缴款值失败：", e);
		} finally {
			try {
				DbUtils.close(mysqlConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("获取其他默认缴款值失败"));
	}

}
