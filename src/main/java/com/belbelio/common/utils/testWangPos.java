/*
 * Manual entry point that calls the native Refund with a fixed trade number and note, prints its
 * return code with the decoded result fields, and then calls Consume.
 */
package com.belbelio.common.utils;

import java.io.UnsupportedEncodingException;

public class testWangPos {
	public static void main(String[] args) throws UnsupportedEncodingException {
		int amount = 	10;
		String pirntNoteString  ="ddd";
		String no     ="3000122095420171205000000005";
		WangPos.WangPosIntDll.ConsumeResult.ByReference result = new WangPos.WangPosIntDll.ConsumeResult.ByReference();
		WangPos.WangPosIntDll.RefundResult.ByReference refundResult = new WangPos.WangPosIntDll.RefundResult.ByReference();
		int payType = 3;
		int iResult = WangPos.WangPosIntDll.Instance.Refund(no,pirntNoteString, refundResult);
		// Decodes each whole fixed-length buffer, so any unused zero bytes after the text come out
		// as NUL characters in the printed string.
		System.out.println("iResult="+iResult+"\nresult="+refundResult.errorCode+new String(refundResult.message,"GBK")+"--"+"cashierTradeNo"+"--"+new String(refundResult.cashierTradeNo,"gb2312"));
		WangPos.WangPosIntDll.Instance.Consume(payType,amount,pirntNoteString, result);
	}
}
