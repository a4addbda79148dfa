/*
 * Looks up the refund payment-way configuration for the logged-in user's shop and returns it as a
 * JSON result string. The single method opens a MySQL connection and loads every configuration row
 * for the user's office id. It picks the first row whose valid sales type contains the code for
 * the requested kind of sale, then loads that row's detail entries. Both outcomes go back wrapped
 * by JsonResultFactory, as success or error, and no exception leaves the method.
 */
package com.belbelio.pos.payconfig;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesPayConfigUtils {

	private static Logger LOG = LogManager.getLogger(GoodsSalesPayConfigUtils.class);
	
	/**
	 * 查询支付处理配置
	 * @param selfPayGoodsSales	是否为自主结算商品
	 */
	public static String selectPayConfig(String selfPayGoodsSales) {
		Connection mysqlConn = null;
		try {
			User currentUser = (User)Global.getContext("currentUser");
			mysqlConn = DataBaseHelper.getMysqlConn();
			List<GoodsSalesPayConfig> payConfigList=DataBaseHelper.queryAll(mysqlConn, GoodsSalesPayConfig.class, "goodsSalesPayConfig.selectByShopId", new Object[] {currentUser.getOfficeId()});
			if(CommonUtils.isEmptyForList(payConfigList)) {
				return JSON.toJSONString(JsonResultFactory.success("获取退款支付方式处理配置成功！", null));
			}
			GoodsSalesPayConfig goodsSalesPayConfig=null;
			// Only the exact string "selfPayGoodsSales" selects code "1"; any other value, null
			// included, searches for "2". Matching is by substring, so a type such as "1,2" serves
			// both kinds, and the first match in query order wins.
			if("selfPayGoodsSales".equals(selfPayGoodsSales)) {
				//查询自主结算退款支付方式配置
				for(GoodsSalesPayConfig payConfig:payConfigList) {
					if(StringUtils.isNullOrEmpty(payConfig.getValidSalesType())) {
						continue;
					}
					if(payConfig.getValidSalesType().indexOf("1")>-1) {
						goodsSalesPayConfig=payConfig;
						break;
					}
				}
			}else{
				//查询其他销售类型的退款支付方式配置
				for(GoodsSalesPayConfig payConfig:payConfigList) {
					if(StringUtils.isNullOrEmpty(payConfig.getValidSalesType())) {
						continue;
					}
					if(payConfig.getValidSalesType().indexOf("2")>-1) {
						goodsSalesPayConfig=payConfig;
						break;
					}
				}
			}
			// A shop with configurations but none carrying the code is not an error, so the caller
			// gets success with null data.
			if(null==goodsSalesPayConfig) {
				return JSON.toJSONString(JsonResultFactory.success("获取退款支付方式处理配置成功！", null));
			}
			List<GoodsSalesPayConfigDetail> payConfigDetailList=DataBaseHelper.queryAll(mysqlConn, GoodsSalesPayConfigDetail.class, "goodsSalesPayConfigDetail.selectByConfigId", new Object[] {goodsSalesPayConfig.getId()});
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("goodsSalesPayConfig", goodsSalesPayConfig);
			map.put("goodsSalesPayConfigDetailList", payConfigDetailList);
			return JSON.toJSONString(JsonResultFactory.success("获取退款支付方式处理配置成功！", map));
		} catch (Exception e) {
			LOG.error("获取退款支付方式处理配置失败", e);
			return JSON.toJSONString(JsonResultFactory.error("获取退款支付方式处理配置失败："+e.getMessage()));
		}finally {
			// Runs on every return path, including the two early successes and the error path.
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
	}
}
