/*
 * Lombok bean filled with one terminal payment result; every amount is a plain int in the
 * terminal's units, and errorCode, payStatus and payType are carried as numbers without being read
 * here.
 */
package com.belbelio.common.utils;

import lombok.Data;

/**
 * Result of a payment on the WangPos terminal, copied from WangPos.WangPosIntDll.ConsumeResult.
 * Amounts are as the terminal reports them.
 */
@Data
public class ComsumePos {

	private int errorCode;			//错误码
	private String message;			//错误信息
	private String cashierTradeNo;	//收银流水号
	private int payStatus;			//支付状态
	private int payType;			//支付方式
	private int amount;				//订单金额
	private int actualAmount;		//实付金额
	private int discountPlatform;	//平台优惠
	private int discountChannel;	//渠道优惠
	private String bank;			//银行卡信息
	private String wxpay;			//微信支付信息
	private String alipay;			//支付宝信息

}
