/*
 * Looks up a member's property-verification configuration for one business type and answers with a
 * JSON string. Missing arguments and caught exceptions both come back as error JSON rather than
 * being thrown, and a successful lookup wraps the queried object in success JSON.
 */
package com.belbelio.pos.msmember;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.msmember.vo.MsMemberPropertyVerifyConfigVo;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class MsMemberPropertyVerifyUtils {

	private static Logger LOG = LogManager.getLogger(MsMemberPropertyVerifyUtils.class);

	/**
	 * 查询会员资产验证
	 * @param memberId 会员ID
	 * @param businessType 业务类型
	 * @return 查询结果的JSON字符串
	 */
	public static String selectMemberVerify(String memberId, String businessType) {
		// isNullOrEmpty treats only null and the zero-length string as missing, so an ID made only
		// of spaces passes and reaches the query.
		if (StringUtils.isNullOrEmpty(memberId)) {
			return JSON.toJSONString(JsonResultFactory.error("会员ID必传"));
		}

		if (StringUtils.isNullOrEmpty(businessType)) {
			return JSON.toJSONString(JsonResultFactory.error("认证业务类型必传"));
		}

		Connection mysqlConn = null;

		try {
			mysqlConn = DataBaseHelper.getMysqlConn();

			// Parameters bind in this order, memberId then businessType, to the named statement.
			MsMemberPropertyVerifyConfigVo verifyConfigVo = DataBaseHelper.queryOne(mysqlConn,
					MsMemberPropertyVerifyConfigVo.class, "msMemberPropertyVerifyConfig.select",
					new Object[]{memberId, businessType});

			return JSON.toJSONString(JsonResultFactory.success("查询会员资产验证配置成功", verifyConfigVo));
		} catch (Exception e) {

			LOG.error("查询会员资产验证配置失败：", e);

			return JSON.toJSONString(JsonResultFactory.error("查询会员资产验证配置失败"));
		} finally {
			// Runs on both success and failure, so the connection is released before the method
			// returns.
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
	}

}
