/*
 * Shared string codes for service goods sales and refunds, yes/no and true/false flags, the
 * outbound mode for service goods sales, and the CX, RETURN and HX operation types.
 */
package com.belbelio.pos.service;

public class ServiceCommonConstant {

	public static String SERVICE_GOODS_SALES = "SERVICE_GOODS_SALES";// 服务商品销售
	public static String SERVICE_GOODS_REFUND = "SERVICE_GOODS_REFUND";// 服务商品退款
	/**
	 * These flags are strings, so "Y" and "true" never match each other with equals.
	 */
	public static String SERVICE_Y = "Y";
	public static String SERVICE_N = "N";
	public static String SERVICE_TRUE = "true";
	public static String SERVICE_FALSE = "false";

	public static String SERVICE_GOODS_SALES_OUT_WAY = "0";// 服务商品销售出库方式
	public static String SERVICE_OPER_TYPE_CX="CX";// 冲销
	public static String SERVICE_OPER_TYPE_RETURN = "RETURN";// 退货
	public static String SERVICE_OPER_TYPE_HX = "HX";// 核销


}
