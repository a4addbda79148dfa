/*
 * Lombok bean for one terminal refund result; refundAmount is an int in the terminal's own units.
 */
package com.belbelio.common.utils;

import lombok.Data;

/**
 * Result of a refund on the WangPos terminal, copied from WangPos.WangPosIntDll.RefundResult.
 * The amount is as the terminal reports it.
 */
@Data
public class RefundPos {

	private int errorCode;			//错误码
	private String message;			//错误信息
	private String cashierTradeNo;	//收银流水号
	private int refundAmount;		//退款金额

}
