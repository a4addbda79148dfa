/*
 * Lists the string codes for service card log operations, the source channel names and the
 * automatic log type, all as public static String fields.
 */
package com.belbelio.pos.service;

/**
 * Codes must be compared as text with equals: the expiry code is "00", so it is not equal to "0"
 * even though both parse to zero.
 */
public class ServiceCardWholeLogConstant {
	// 充值
	public static String RECHARGE_OPER_TYPE = "10";
	// 调整金额
	public static String ADJUST_OPER_TYPE = "20";
	// 服务卡核销
	public static String HX_OPER_TYPE = "30";
	// 退货
	public static String RETURN_OPER_TYPE = "40";
	// 状态变更
	public static String STATUS_OPER_TYPE = "50";
	// 冲销
	public static String CX_OPER_TYPE = "60";
	// 购卡
	public static String GK_OPER_TYPE = "70";
	// 转让
	public static String ZR_OPER_TYPE="80";
	public static String EXCHANGE_OPER_TYPE = "90";
	// 过期
	public static String EXP_OPER_TYPE = "00";

	public static String MALL_CHANNEL = "MALL";
	public static String ERP_CHANNEL = "ERP";
	public static String PALM_CHANNEL = "PALM";
	public static String POS_CHANNEL = "POS";
	// 自动日志类型
	public static String AUTO_LOG_TYPE = "auto";

}
