package com.belbelio.pos.supermember;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class MsSuperMemberUtil {
	private static Logger LOG = LogManager.getLogger(MsSuperMemberUtil.class);

	/**
	 * 校验超级会员使用额度
	 */
	public static String validateSuperMemberBalance(String memberId, String superInstanceId, String salesItemListJStr)
			throws SQLException {
		Connection mysqlConn = null;
		// 校验网络
		if (!Global.networkCheck()) {
			// 返回值
			return JSON.toJSONString(JsonResultFactory.success("网络异常，不校验"));
		}
		List<GoodsSalesDetail> goodsSalesDetailList = JSON.parseArray(salesItemListJStr, GoodsSalesDetail.class);
		// 累计超级会员价商品的销售金额
		Long superPriceTotal = 0L;
		// 超级会员余额
		Long superBalanceTotal = 0L;
		// 统计超级会员价商品
		if (null != goodsSalesDetailList && !goodsSalesDetailList.isEmpty()) {
			for (GoodsSalesDetail goods : goodsSalesDetailList) {
				// Only lines carrying a super-member price count toward the quota, and they are
				// valued at deal price times quantity.
				if (null != goods.getSuperSalesPrice()) {
					// 累计加入超级会员价的实际销售金额
					superPriceTotal += goods.getDealPrice() * goods.getSalesNumber();
				}
			}
		}
		// With no super-priced lines, success is returned before any database access.
		if (superPriceTotal == 0) {
			// 返回值
			return JSON.toJSONString(JsonResultFactory.success("本单没有消费超级会员额度，不校验"));
		}
		try {
			Map<String, Object> map = new HashMap<>();
			// 获取数据库连接
			mysqlConn = DataBaseHelper.getMysqlConn();
			MsSuperMemberInstance instance = DataBaseHelper.queryOne(mysqlConn, MsSuperMemberInstance.class,
					"msSuperMemberInstanceById.query", new Object[] { superInstanceId });
			if (instance == null) {
				return JSON.toJSONString(JsonResultFactory.error("该会员没有购买超级会员！"));
			}
			List<MsSuperMemberAccountList> accountList = DataBaseHelper.queryAll(mysqlConn,
					MsSuperMemberAccountList.class, "MsSuperMemberAccountList.query", new Object[] { memberId,
							Global.getCurDateTime(), Global.getCurDateTime() });
			// 有账期时取账期剩余额度
			if (null != accountList && !accountList.isEmpty()) {
				// The account query is bounded by the current time on both sides, so only the
				// first active period is used. Without one, the instance's full consume limit
				// applies.
				superBalanceTotal = accountList.get(0).getRemainderConsumeLimit();
			} else {
				// 没有账期时取超级会员的限额
				superBalanceTotal = instance.getConsumeLimit();
			}
			Long outLimit = superBalanceTotal;
			map.put("superPriceTotal",
					new BigDecimal(superPriceTotal).divide(new BigDecimal(Global.getMoneyScale()), 2, 1));
			// 可用额度为0
			if (outLimit == 0) {
				// With no balance left, outLimit is always returned, as raw 0, whatever the order
				// amount is. Otherwise the key is present only when the order exceeds the ceiling.
				map.put("outLimit", outLimit);
			} else {
				if (null != instance.getOutLimitScale()) {
					// The usable ceiling is the balance times the instance's out-limit scale, with
					// the fraction dropped by longValue(). For example, a balance of 10000 and a
					// scale of 1.2 give 12000.
					BigDecimal outLimitTemp = new BigDecimal(superBalanceTotal).multiply(instance.getOutLimitScale());
					outLimit = outLimitTemp.longValue();
				}
				// 当前销售金额超出可享受优惠超级会员的上限
				if (superPriceTotal - outLimit >= 100) {
					map.put("outLimit", new BigDecimal(outLimit).divide(new BigDecimal(Global.getMoneyScale()), 2, 1));
				}
			}
			return JSON.toJSONString(JsonResultFactory.success("校验超级会员使用额度成功", map));
		} catch (SQLException e) {
			LOG.error("校验超级会员使用额度失败：", e);
			// The error is logged and rethrown. The finally block still closes the connection this
			// method opened.
			throw e;
		} finally {
			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * 处理超级会员账期以及余额
	 */
	public static String dealSuperMemberAccountPeriodAndBalance(Connection mysqlConn, String superInstanceId,
			String memberId, Long superPriceTotal, String salesNo, boolean isOnlinePay, String matterType)
			throws Exception {
		String errorMsg = null;
		// 购买超级会员实例
		MsSuperMemberInstance instance = DataBaseHelper.queryOne(mysqlConn, MsSuperMemberInstance.class,
				"msSuperMemberInstanceById.query", new Object[] { superInstanceId });
		// 超级会员为空
		if (instance == null) {
			errorMsg = "该会员没有购买超级会员！";
			return errorMsg;
		}
		// 购买超级会员无效
		if (!"effective".equals(instance.getInstanceStatus())
				&& !"ineffective".equals(instance.getInstanceStatus())) {
			errorMsg = "请确认超级会员是否已退卡！";
			return errorMsg;
		}
		// In multi-price mode, and for online payment below, no quota is checked or deducted.
		if (Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true")) {
			return null;
		}
		// 判断支付方式
		if (isOnlinePay) {
			return null;
		}
		MsSuperMemberAccountList account = null;
		List<MsSuperMemberAccountList> accountList = DataBaseHelper.queryAll(mysqlConn, MsSuperMemberAccountList.class,
				"MsSuperMemberAccountList.query",
				new Object[] { memberId, Global.getCurDateTime(), Global.getCurDateTime() });
		// 超级会员余额
		Long superBalanceTotal = 0L;
		// 首次购买
		boolean isFirstBuy = false;
		// 超级会员账期为空，视为初次购买权益
		if (null != accountList && !accountList.isEmpty()) {
			account = accountList.get(0);
			superBalanceTotal = account.getRemainderConsumeLimit();
		} else {
			// 没有账期时取超级会员的限额
			superBalanceTotal = instance.getConsumeLimit();
			isFirstBuy = true;
		}
		// On first use the instance is enabled, and the account is re-queried to pick up the
		// period this creates. The balance stays at the instance limit.
		if (isFirstBuy) {
			EnableMsSuperMemberInstance(mysqlConn, instance);
			// 重新查询
			List<MsSuperMemberAccountList> accountList2 = DataBaseHelper.queryAll(mysqlConn,
					MsSuperMemberAccountList.class, "MsSuperMemberAccountList.query",
					new Object[] { memberId, Global.getCurDateTime(), Global.getCurDateTime() });
			if (null != accountList2 && !accountList2.isEmpty()) {
				account = accountList2.get(0);
			}
			DataBaseHelper.update(mysqlConn, "MsSupermember.update.status", "effective", memberId);
			// 标记会员信息需刷新
			Global.MEMBER_FLUSH = true;
			// 发起赠送超级会员权益请求
			Map<String, String> paramIn = new HashMap<>();
			// A failed reward request does not stop the sale. It is logged and saved to the
			// failure log instead.
			try {
				User currentUser = (User) Global.getContext("currentUser");
				String date = Global.getCurDateTime(new Date());
				Date now = DateUtils.strToDate(date, "yyyy-MM-dd HH:mm:ss");
				paramIn.put("memberId", memberId);
				paramIn.put("salesNo", superInstanceId);// 销售单号可为实例id
				paramIn.put("superMemberId", instance.getSuperGradeId());
				paramIn.put("superMemberInstanceId", superInstanceId);
				paramIn.put("operId", currentUser.getId());
				paramIn.put("cashierId", currentUser.getId());
				paramIn.put("departId", currentUser.getOfficeId());
				paramIn.put("guideId", instance.getGuideId());
				paramIn.put("salesChannelId", "POS");
				paramIn.put("machineId", Global.getMachineId());
				paramIn.put("cycleId", String.valueOf(Global.getContext("cycleId")));
				paramIn.put("type", "sale");// 购买
				paramIn.put("oriInsId", "");// 升级的原实例id
				paramIn.put("realPay", instance.getGradePrice());
				paramIn.put("duePay", String.valueOf(instance.getPrice()));
				paramIn.put("createDate", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
				paramIn.put("payTime", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
				//首次购买的不发不生效卡权益
				paramIn.put("sendServiceCardFlag", "0");
				paramIn.put("sendCardEffectFlag", "1");
				String resultInter = HttpClientUtils.postMethod("dealSuperMemberReward", paramIn);
				BodyContext<Map<String, String>> pkg = JSON.parseObject(resultInter,
						new TypeReference<BodyContext<Map<String, String>>>() {
						});
				if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
					LOG.error("赠送超级会员权益失败：" + pkg.getPackageHead().getReturnMsg());
				}
			} catch (Exception e) {
				LOG.error("赠送超级会员权益失败,{}", e);
				// 保存赠送失败的日志
				superSendFailLog(mysqlConn, paramIn, e.getMessage());
			}
		}
		// 校验账期消费额度
		if (superPriceTotal != 0) {
			Long outLimit = superBalanceTotal;
			if (null != instance.getOutLimitScale()) {
				BigDecimal outLimitTemp = new BigDecimal(superBalanceTotal).multiply(instance.getOutLimitScale());
				outLimit = outLimitTemp.longValue();
			}
			//超级会员金额明显超出可用余额
			if (superPriceTotal - outLimit >= 100) {
				// Long division drops any fraction of a currency unit from the message.
				errorMsg = "当前消费额度为:" + superPriceTotal / Global.getMoneyScale() + "元,超出超级会员使用上限额度 : "
						+ superBalanceTotal / Global.getMoneyScale() + "元";
				return errorMsg;
			}
			// 处理超级会员账期
			if (null == account) {
				errorMsg = "超级会员账期为空！";
				return errorMsg;
			} else {
				// 已使用额度
				Long overConsumeLimit = 0L;
				// 累加已使用额度
				if (null != account.getOverConsumeLimit()) {
					overConsumeLimit = account.getOverConsumeLimit() + superPriceTotal;
				} else {
					overConsumeLimit = superPriceTotal;
				}
				// 剩余额度
				Long remainderConsumeLimit = account.getRemainderConsumeLimit() - superPriceTotal;
				if (remainderConsumeLimit < 0) {
					remainderConsumeLimit = 0L;
				}
				// 更新超级会员账期
				DataBaseHelper.update(mysqlConn, "MsSupermemberAccountList.update", remainderConsumeLimit,
						overConsumeLimit, account.getId());
				String date = Global.getCurDateTime();
				User currentUser = (User) Global.getContext("currentUser");
				// 超级会员日志
				List<Object> accountLog = new ArrayList<>();
				accountLog.add(PosUtils.getSequence(8));
				accountLog.add(memberId);
				accountLog.add(account.getId());
				accountLog.add(superBalanceTotal);
				Long afterConsumeLimit = superBalanceTotal - superPriceTotal;
				if (afterConsumeLimit < 0) {
					afterConsumeLimit = 0L;
				}
				accountLog.add(afterConsumeLimit);
				accountLog.add(matterType);
				accountLog.add(salesNo);
				accountLog.add(null);
				accountLog.add(currentUser.getId());
				accountLog.add(date);
				accountLog.add(currentUser.getId());
				accountLog.add(date);
				accountLog.add(null);
				accountLog.add(0);
				DataBaseHelper.save(mysqlConn, "MsSuperMemberAccountLog.insert", accountLog.toArray());
			}
		}
		return errorMsg;
	}

	/**
	 * 获取会员未生效的超级会员
	 */
	public static MsMemberDef getMsSuperMemberInstance(Connection conn, Connection mySqlconn, String memberId,
			String superMemberId) {
		// 会员账户为空，直接返回null
		if (StringUtils.isNullOrEmpty(memberId)) {
			return null;
		}
		// superMemberId不为空，直接返回null
		if (!StringUtils.isNullOrEmpty(superMemberId)) {
			return null;
		}
		if (Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true")) {
			return null;
		}
		// 读取pos.supermemberyh.code.qry配置
		String supermemberyh = Global.getPosConfigEnv("arm-pos.mbr-chk.properties", "pos.supermemberyh.code.qry", "");
		// 本地策略的配置为空
		if (StringUtils.isNullOrEmpty(supermemberyh)) {
			// 获取全局配置
			supermemberyh = Global.getPosProperties("pos.supermemberyh.code.qry");
		}
		// 配置不为空
		if (!StringUtils.isNullOrEmpty(supermemberyh)) {
			return null;
		}
		// 查询超级会员实例未启用
		boolean isNew = false;
		try {
			MsMemberDef msMember = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.query",
					new Object[] { memberId });
			if (null != msMember && !StringUtils.isNullOrEmpty(msMember.getExField12())
					&& "ineffective".equals(msMember.getExField13())) {
				// A connection is opened only when none was passed, and only that one is closed
				// here.
				if (null == mySqlconn) {
					mySqlconn = DataBaseHelper.getMysqlConn();
					isNew = true;
				}
				MsSuperMemberInstance instance = DataBaseHelper.queryOne(mySqlconn, MsSuperMemberInstance.class,
						"msSuperMemberInstanceById.query", new Object[] { msMember.getExField14() });
				if (null != instance && "ineffective".equals(instance.getInstanceStatus())) {
					// Flags member data for refresh before returning.
					Global.MEMBER_FLUSH = true;
					if (isNew) {
						DataBaseHelper.closeWithoutException(mySqlconn);
					}
					return msMember;
				}
			}
		} catch (Exception e) {
			LOG.error("获取会员未生效的超级会员信息", e);
		}
		if (isNew) {
			DataBaseHelper.closeWithoutException(mySqlconn);
		}
		return null;
	}

	/**
	 * 处理超级会员差异退货的账期余额
	 */
	public static String AddSuperMemberBalanceByRefund(Connection mysqlConn, String superInstanceId, String memberId,
			Long superPriceTotal, String salesNo, String matterType) throws Exception {
		String errorMsg = null;
		// A zero amount changes nothing. If there is no active period, nothing is updated and null
		// is returned.
		if (superPriceTotal == 0) {
			return errorMsg;
		}
		MsSuperMemberAccountList account = null;
		List<MsSuperMemberAccountList> accountList = DataBaseHelper.queryAll(mysqlConn, MsSuperMemberAccountList.class,
				"MsSuperMemberAccountList.query",
				new Object[] { memberId, Global.getCurDateTime(), Global.getCurDateTime() });
		// 超级会员余额
		Long superBalanceTotal = 0L;
		// 有账期时回补额度
		if (null != accountList && !accountList.isEmpty()) {
			account = accountList.get(0);
			superBalanceTotal = account.getRemainderConsumeLimit();
			// 剩余额度
			Long remainderConsumeLimit = account.getRemainderConsumeLimit() - superPriceTotal;
			if (remainderConsumeLimit > account.getConsumeLimit()) {
				// 差异退货 剩余额度超过总额的 取总额限制
				remainderConsumeLimit = account.getConsumeLimit();
			}
			// 已使用额度
			Long overConsumeLimit = account.getConsumeLimit() - remainderConsumeLimit;
			// 更新超级会员账期
			DataBaseHelper.update(mysqlConn, "MsSupermemberAccountList.update", remainderConsumeLimit, overConsumeLimit,
					account.getId());
			String date = Global.getCurDateTime();
			User currentUser = (User) Global.getContext("currentUser");
			// 超级会员日志
			List<Object> accountLog = new ArrayList<>();
			accountLog.add(PosUtils.getSequence(8));
			accountLog.add(memberId);
			accountLog.add(account.getId());
			accountLog.add(superBalanceTotal);
			Long afterConsumeLimit = superBalanceTotal - superPriceTotal;
			if (afterConsumeLimit > account.getConsumeLimit()) {
				afterConsumeLimit = account.getConsumeLimit();
			}
			accountLog.add(afterConsumeLimit);
			accountLog.add(matterType);
			accountLog.add(salesNo);
			accountLog.add(null);
			accountLog.add(currentUser.getId());
			accountLog.add(date);
			accountLog.add(currentUser.getId());
			accountLog.add(date);
			accountLog.add(null);
			accountLog.add(0);
			DataBaseHelper.save(mysqlConn, "MsSuperMemberAccountLog.insert", accountLog.toArray());
		}
		return errorMsg;
	}

}
