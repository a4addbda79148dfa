/*
 * Serves POS user queries as static methods, each returning a fastjson string of a
 * JsonResultFactory result. Two methods look up a user's permission tokens. They read the local H2
 * database when the office matches the logged-in user's office, and otherwise read MySQL only if
 * the network check passes. Another lists the SMS-captcha authorizing users named in a POS
 * property, and the last returns the current user from the Global context. Connections are opened
 * per call and closed in finally.
 */
package com.belbelio.pos.login;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class UserController {
	private static Logger LOG = LogManager.getLogger(UserController.class);

	/**
	 * 手机验证码短信授权业务：授权人员列表查询
	 * 
	 * @return
	 */
	public static String posSmsCaptchaAuthUserList() {
		// An unset or empty property returns a plain success result with no data rather than an
		// error.
		String properties = Global.getPosProperties("pos.sms.captcha.auth.user");
		if (StringUtils.isNullOrEmpty(properties)) {
			return JSON.toJSONString(JsonResultFactory.success());
		}

		List<String> list = Arrays.asList(properties.split(","));
		// Each configured ID is quoted and joined, e.g. "a,b" gives 'a','b', which replaces the
		// {0} marker, so the query runs with an empty parameter array.
		String params = list.stream().map(it -> "'".concat(it).concat("'")).collect(Collectors.joining(","));
		Connection conn = null;
		try {
			conn = DataBaseHelper.getMysqlConn();
			String sqlContainer = DataBaseHelper.getSql("user.queryByIds");
			sqlContainer = sqlContainer.replace("{0}", params);
			List<User> users = DataBaseHelper.queryAll(conn, User.class, sqlContainer, new Object[0]);
			LOG.error("短信授权用户：{}", users.size());
			return JSON.toJSONString(JsonResultFactory.success("查询营业员成功", users));
		} catch (Exception e) {
			LOG.error("POS短信验证码业务授权员工工号查询失败：", e);
			return JSON.toJSONString(JsonResultFactory.error("POS短信验证码业务授权员工工号查询失败"));
		} finally {
			DataBaseHelper.closeWithoutException(conn);
		}
	}

	/**
	 * 校验用户是否拥有指定的权限令牌
	 * 
	 * @return
	 */
	public static String authReCheck(String userId, String tokenCode, String officeId) {
		Connection conn = null;
		Connection mysqlConn = null;
		boolean authResult = false;
		try {
			User currentUser = (User) Global.getContext("currentUser");
			List<com.belbelio.common.config.SysUserToken> sysUserToken = new ArrayList<com.belbelio.common.config.SysUserToken>();
			// Same office as the logged-in user: tokens come from H2 under the current user's
			// office; a null currentUser or office throws and ends in the error result.
			if (currentUser.getOfficeId().equals(officeId)) {
				conn = DataBaseHelper.getLocalH2DBConn();
				sysUserToken = DataBaseHelper.queryAll(conn, com.belbelio.common.config.SysUserToken.class, "usertoken.query",
						new Object[] { userId, currentUser.getOfficeId() });
			} else {
				LOG.error("网络状态：{}", Global.networkCheck());
				// When the network check fails, the token list stays empty and the result is
				// false, not an error.
				if (Global.networkCheck()) {
					mysqlConn = DataBaseHelper.getMysqlConn();
					sysUserToken = DataBaseHelper.queryAll(mysqlConn, com.belbelio.common.config.SysUserToken.class, "usertoken.query",
							new Object[] { userId, officeId });
				}
			}

			// The first token whose code equals tokenCode grants access; a token with a null code
			// throws and yields the error result.
			for (int i = 0; i < sysUserToken.size(); i++) {
				if (sysUserToken.get(i).getCode().equals(tokenCode)) {
					authResult = true;
					break;
				}
			}
			// The data carried is the boolean authResult.
			return JSON.toJSONString(JsonResultFactory.success("查询POS初始化参数成功", authResult));
		} catch (Exception e) {
			return JSON.toJSONString(JsonResultFactory.error("查询POS初始化参数失败", e));
		} finally {
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
	}

	/**
	 * 查询用户指定的权限令牌，令牌值为空时置为"0"
	 * 
	 * @return
	 */
	public static String authReValue(String userId, String tokenCode, String officeId) {
		Connection conn = null;
		Connection mysqlConn = null;
		com.belbelio.common.config.SysUserToken authResult = null;
		try {
			User currentUser = (User) Global.getContext("currentUser");
			List<com.belbelio.common.config.SysUserToken> sysUserToken = new ArrayList<com.belbelio.common.config.SysUserToken>();
			// Unlike authReCheck, a null or empty officeId is answered from H2 instead of going to
			// MySQL.
			if (StringUtils.isNullOrEmpty(officeId) || currentUser.getOfficeId().equals(officeId)) {// officeId为空时用本地查询
				conn = DataBaseHelper.getLocalH2DBConn();
				sysUserToken = DataBaseHelper.queryAll(conn, com.belbelio.common.config.SysUserToken.class, "usertoken.query",
						new Object[] { userId, currentUser.getOfficeId() });
			} else {
				if (Global.networkCheck()) {
					mysqlConn = DataBaseHelper.getMysqlConn();
					// This branch runs "usertoken.query" narrowed by userId and officeId.
					sysUserToken = DataBaseHelper.queryAll(mysqlConn, com.belbelio.common.config.SysUserToken.class, "usertoken.query",
							new Object[] { userId, officeId });
				}
			}

			// Keeps the matching token object itself so its tokenValue can be defaulted below.
			for (int i = 0; i < sysUserToken.size(); i++) {
				if (sysUserToken.get(i).getCode().equals(tokenCode)) {
					authResult = sysUserToken.get(i);
					break;
				}
			}
			// No match leaves authResult null, still returned as success; a match with a null or
			// empty value reports "0".
			if (null != authResult) {
				if (StringUtils.isNullOrEmpty(authResult.getTokenValue())) {
					authResult.setTokenValue("0");
				}
			}
			return JSON.toJSONString(JsonResultFactory.success("查询POS初始化参数成功", authResult));
		} catch (Exception e) {
			return JSON.toJSONString(JsonResultFactory.error("查询POS初始化参数失败", e));
		} finally {
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
	}

	/**
	 * 
	 * @Description: 获取当前用户
	 */
	public static String currentUser() {
		// Returns whatever the context holds under currentUser, null included, always as success.
		User currentUser = (User) Global.getContext("currentUser");
		return JSON.toJSONString(JsonResultFactory.success("获取用户成功", currentUser));
	}
}
