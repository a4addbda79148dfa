/*
 * Manual entry point that loads global settings from an inline JSON string, reads one user from
 * the local H2 database into the global context, then sends a scan payment request and prints the
 * response string.
 */
package com.belbelio.common.utils;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.login.User;
import com.belbelio.pos.onlinepay.PayMent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class  testOnlinePos {
	public static void main(String[] args) throws SQLException {
		// The JSON holds the database connection settings, the local database type and path, and a
		// funcConfig object of boolean feature flags.
		String jsonString = "{\"mysql.url\":\"jdbc:mysql://192.168.21.247:8300/armxfx?useUnicode=true&characterEncoding=utf-8&allowMultiQueries=true\",\"mysql.user\":\"root\",\"mysql.password\":\"root\",\"arm.pos.db\":\"db/arm_pos.h2db\",\"local.DB.type\":\"h2\",\""+"funcConfig"+"\":{\""+"cardSalesFunc"+"\":true,\""+"isAccountDemand"+"\":true,\""+"isAllowDiffPosRefundGoods"+"\":true,\""+"isAllowRefundGoodsSelectGuide"+"\":true,\""+"isAllowTaxSales"+"\":true,\""+"isAllowUpdateMemberMobile"+"\":true,\""+"isCashSaveFunc"+"\":true,\""+"isCheckGuideAuth"+"\":false,\""+"isCheckRefundGuideAuth"+"\":false,\""+"isCustomerFunc"+"\":false,\""+"isDepositFunc"+"\":true,\""+"isDiscountRefundGoods"+"\":true,\""+"isEditShortKey"+"\":false,\""+"isMemberNeedAddressAndHearfrom"+"\":true,\""+"isNeedMemberCard"+"\":true,\""+"isPhoneFunc"+"\":true,\""+"priceLabelFunc"+"\":true,\""+"serviceSalsesFunc"+"\":true}}";
		String appDir="D:\\SVN_ROOT\\arm\\Trunk\\arm-pos";
		Global.initGlobalCfg(jsonString,appDir);
		String userId = "20490";
		DataBaseHelper.init(appDir);
    	Connection conn = DataBaseHelper.getLocalH2DBConn();	
		// Runs the named query "userInfomation.query" with the user id as its single parameter and
		// maps the row to a User.
		User currentUser = DataBaseHelper.queryOne(conn, User.class, "userInfomation.query",new Object[]{userId});   	
    	conn.close();
    	conn.close();
    	// Stored under the "currentUser" key so that later code can read it from the global
    	// context.
    	Global.putContex("currentUser", currentUser);
		
		// Each request field is a string, and the map is serialized to a JSON string with fastjson
		// before it is passed to scanpay.
		Map<String, String> payMap = new HashMap<String,String>();
		payMap.put("payWay", "wxpay");
		payMap.put("reqsn",  "04310633888");
		payMap.put("authcode", "134615974641905896");
		payMap.put("oldtrxid", "20180816144449006904596193");
		payMap.put("trxamt", "1");

		String payRefundResult = PayMent.scanpay(JSON.toJSONString(payMap));
		
		System.out.println(".payRefundResult="+payRefundResult);
	}
}
