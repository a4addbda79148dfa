/*
 * Drives a payment terminal through the native bankall call: each public operation builds a
 * fixed-width, space-padded request string, sends it with a 1024-byte reply buffer, and turns the
 * reply into a string map. scanpay, refund, payQuery and queryRefund each pair one request builder
 * (scanpayInit, refundInit or payQueryInit) with resultParse, which slices the reply at fixed byte
 * offsets through getStr. Success is marked by trxstatus "0000"; call failures, exceptions and
 * errors instead yield P999999 (Q999999 for payQuery's own call and exception failures) with an
 * errmsg, so callers receive a map rather than an exception. When the reply lacks a trxid one is
 * synthesized, and any channel id is appended after a "|" so that refundInit can split it back out
 * later.
 */
package com.belbelio.pos.onlinepay;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.PosUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class YLPOSpaySD {
	private static Logger LOG = LogManager.getLogger(YLPOSpaySD.class);
	
	/**  
	 * 支付请求
	 */
	public static Map<String, String> scanpay(Map<String, String> payMap){
		// Reads payWay, authcode, trxamt and reqsn from payMap; every path returns a map and
		// nothing is thrown to the caller.
		Map<String, String> payResult = new HashMap<String, String>();
		try {
			// Throws when the amount is missing, or when a non-bank payment has no authcode; the
			// Exception catch below turns that message into errmsg.
			String requestStr = scanpayInit(payMap);
			//调用
			byte[]    response = new byte[1024];
			// The native call fills response in place and a negative return means the device call
			// itself failed; 1024 bytes covers the furthest field resultParse reads, which ends at
			// byte 592 (580 + 12).
			int iResult = YLPosInf.YLPosInfDll.Instance.bankall(requestStr, response);
			//出错
			if (iResult < 0) {
				payResult.put("trxstatus", "P999999");
				payResult.put("retcode", "P999999");
				payResult.put("errmsg", "刷卡机调用错误:"+iResult);
				return payResult;
			} else {
				//返回解析
				payResult = resultParse(response,"scanpay");
				// On a declined reply the trace, time and reference fields are blanked, so they
				// are not carried back as identifiers.
				if (!payResult.get("trxstatus").equals("0000")) {
					payResult.put("trace", "");
					payResult.put("fintime", "");
					payResult.put("refdata", "");
				}
				if(payResult.get("trxstatus").equals("ERR")) {
					String errMsg =  payResult.get("errmsg");
					payResult.put("trxstatus", "P999999");
					payResult.put("retcode", "P999999");
					payResult.put("errmsg", " 交易失败:"+iResult+errMsg);
				}
				
				if (payResult.get("trxstatus").equals("0000")) {
					// Falls back to the caller's own reqsn when the reply carries none.
					if (StringUtils.isNullOrEmpty(payResult.get("reqsn"))) {
						payResult.put("reqsn", payMap.get("reqsn"));
					}
					if (StringUtils.isNullOrEmpty(payResult.get("trxid"))) {
						// Worked example: findDate "0315", refdata "123456789012" plus 3 pad
						// spaces and trace "000123" give getCurYear() + "0315123456789012
						// 000123".
						payResult.put("trxid", Global.getCurYear() + payResult.get("findDate")+payResult.get("refdata")+payResult.get("trace"));
						if (StringUtils.isNullOrEmpty(payResult.get("chnltrxid"))) {
							payResult.put("chnltrxid", payResult.get("trxid"));
						}else {
                            // The "trxid|chnltrxid" form is what refundInit splits on "|" to
                            // recover both ids.
                            payResult.put("trxid", payResult.get("trxid")+"|"+payResult.get("chnltrxid"));
                        }
						
					}
					
				}
				LOG.error(payResult.get("trxid"));
				
			}
		} catch (Exception e) {
			// Runtime problems, including the validation messages thrown by scanpayInit, end up
			// here with their message as errmsg.
			LOG.error(e);
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", e.getMessage());
			return payResult;
		} catch (Throwable e) {
			// Errors that are not Exceptions land here, such as a failure to load the native
			// library when the JNA interface is first touched, so the message points at the DLL
			// location.
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", "加载D:\\gmc\\posinf.dll失败，请把gmc目录拷贝到本机D:盘 ");
			return payResult;
		}
		return payResult;
	}
	
	/** 
	 * 退款
	 */
	public static Map<String, String> refund(Map<String, String> payMap){
		Map<String, String> payResult = new HashMap<String, String>();
		try {
			// refundInit throws when a bank refund has no oldtrxid, which the Exception catch
			// reports as errmsg.
			String requestStr = refundInit(payMap);

			//调用
			byte[]    response = new byte[1024];
			int iResult = YLPosInf.YLPosInfDll.Instance.bankall(requestStr, response);

			//出错
			if (iResult < 0) {
				payResult.put("trxstatus", "P999999");
				payResult.put("retcode", "P999999");
				payResult.put("errmsg", "刷卡机调用错误:"+iResult);
				return payResult;
			} else {
				//返回解析
				payResult = resultParse(response,"refund");
				// Unlike scanpay this returns early, so reqsn and trxid are only filled in for
				// successful refunds.
				if (!payResult.get("trxstatus").equals("0000")) {
					payResult.put("trace", "");
					payResult.put("fintime", "");
					payResult.put("refdata", "");
					String errMsg =  payResult.get("errmsg");
					payResult.put("errmsg", " 退款失败:"+iResult+errMsg);
					return payResult;
				}
				if (StringUtils.isNullOrEmpty(payResult.get("reqsn"))) {
					payResult.put("reqsn", payMap.get("reqsn"));
				}
				
				if (StringUtils.isNullOrEmpty(payResult.get("trxid"))) {
					payResult.put("trxid",  Global.getCurYear() + payResult.get("findDate")+payResult.get("refdata")+payResult.get("trace"));
					if (StringUtils.isNullOrEmpty(payResult.get("chnltrxid"))) {
						payResult.put("chnltrxid", payResult.get("trxid"));
					}else {
					    payResult.put("trxid", payResult.get("trxid")+"|"+payResult.get("chnltrxid"));
					}
					
				}
			} 
		} catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", e.getMessage());
			return payResult;
		} catch (Throwable e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", "加载D:\\gmc\\posinf1.dll失败，请把gmc目录拷贝到本机D:盘 ");
			return payResult;
		}
		return payResult;
	}
	

	/**
	 * 按查询请求获取交易结果，以退款结果解析
	 */
	public static Map<String, String> queryRefund(Map<String, String> payMap){
		// Uses the query request builder, so only bank payments are accepted, but the reply is
		// parsed as a refund, meaning success depends only on the "00" code and not on refdata.
		Map<String, String> payResult = new HashMap<>();
		try {
			String requestStr = payQueryInit(payMap);

			//调用
			byte[]    response = new byte[1024];
			int iResult = YLPosInf.YLPosInfDll.Instance.bankall(requestStr, response);

			//出错
			if (iResult < 0) {
				payResult.put("trxstatus", "P999999");
				payResult.put("retcode", "P999999");
				payResult.put("errmsg", "刷卡机调用错误:"+iResult);
				return payResult;
			} else {
				//返回解析
				payResult = resultParse(response,"refund");
				// Same failure handling as refund: blank the reference fields, prefix the error
				// text and return early.
				if (!payResult.get("trxstatus").equals("0000")) {
					payResult.put("trace", "");
					payResult.put("fintime", "");
					payResult.put("refdata", "");
					String errMsg =  payResult.get("errmsg");
					payResult.put("errmsg", " 退款失败:"+iResult+errMsg);
					return payResult;
				}
				if (StringUtils.isNullOrEmpty(payResult.get("reqsn"))) {
					payResult.put("reqsn", payMap.get("reqsn"));
				}
				
				if (StringUtils.isNullOrEmpty(payResult.get("trxid"))) {
					payResult.put("trxid",  Global.getCurYear() + payResult.get("findDate")+payResult.get("refdata")+payResult.get("trace"));
					if (StringUtils.isNullOrEmpty(payResult.get("chnltrxid"))) {
						payResult.put("chnltrxid", payResult.get("trxid"));
					}else {
                        payResult.put("trxid", payResult.get("trxid")+"|"+payResult.get("chnltrxid"));
                    }
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", e.getMessage());
			return payResult;
		} catch (Throwable e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", "加载D:\\gmc\\posinf1.dll失败，请把gmc目录拷贝到本机D:盘 ");
			return payResult;
		}
		return payResult;
	}
	

	/**
	 * 查询支付结果
	 */
	public static Map<String, String> payQuery(Map<String, String> payMap){
		// Queries a bank-card payment; non-bank pay ways make payQueryInit throw, which becomes
		// Q999999 with that message.
		Map<String, String> payResult = new HashMap<String, String>();
		try {
			String requestStr = payQueryInit(payMap);

			//调用
			byte[]    response = new byte[1024];
			int iResult = YLPosInf.YLPosInfDll.Instance.bankall(requestStr, response);

			//出错
			if (iResult < 0) {
				// Query failures use the Q prefix to distinguish them from the P codes of payment
				// and refund.
				payResult.put("trxstatus", "Q999999");
				payResult.put("retcode", "Q999999");
				payResult.put("errmsg", "刷卡机调用错误:"+iResult);
				return payResult;
			} else {
				//返回解析
				payResult = resultParse(response,"payQuery");
				// There is no early return here, so the trxid block below also runs on failure.
				if (!payResult.get("trxstatus").equals("0000")) {
					payResult.put("trace", "");
					payResult.put("fintime", "");
					payResult.put("refdata", "");
					String errMsg =  payResult.get("errmsg");
					payResult.put("errmsg", " 查询失败:"+iResult+errMsg);
				}
				// On a failed query refdata and trace were blanked above, so the synthesized trxid
				// reduces to getCurYear() + findDate.
				if (StringUtils.isNullOrEmpty(payResult.get("trxid"))) {
					payResult.put("trxid", Global.getCurYear() + payResult.get("findDate")+payResult.get("refdata")+payResult.get("trace"));
					if (StringUtils.isNullOrEmpty(payResult.get("chnltrxid"))) {
						payResult.put("chnltrxid", payResult.get("trxid"));
					}else {
                        payResult.put("trxid", payResult.get("trxid")+"|"+payResult.get("chnltrxid"));
                    }
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "Q999999");
			payResult.put("retcode", "Q999999");
			payResult.put("errmsg", e.getMessage());
			return payResult;
		} catch (Throwable e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "Q999999");
			payResult.put("retcode", "Q999999");
			payResult.put("errmsg", "加载D:\\gmc\\posinf1.dll失败，请把gmc目录拷贝到本机D:盘 ");
			return payResult;
		}
		return payResult;
	}
	
	
	/**
	 * Decodes the fixed-layout GBK reply: two-character result code, then card, trace, amount,
	 * message, merchant, terminal, time and reference fields at set offsets. opr only changes the
	 * result for "payQuery".
	 */
	private static Map<String, String> resultParse(byte[] response,String opr) throws UnsupportedEncodingException {
		Map<String, String> payResult = new HashMap<String, String>();
		byte[] data = response;
		LOG.error("resultParse="+new String(response,"GBK"));
		if(StringUtils.isNullOrEmpty(new String(data)) ) {
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", "刷卡机调用返回为空");
			return payResult;
		}
		// "00" is the only success code; resultParse stores its outcome under "retCode" (capital
		// C), a different key from the "retcode" the callers set.
		String retCode = getStr(data,0,2);
		if(retCode.equals("00")) {
			payResult.put("trxstatus", "0000");
			payResult.put("retCode", "SUCCESS");
		}else {
			payResult.put("retCode", "FAILED");
			payResult.put("trxstatus", "P999999");
		}
		LOG.error("trxstatus="+payResult.get("trxstatus"));
        // Offsets and widths follow the reply layout; each field starts where the previous one
        // ends, e.g. trace 26+6 ends at 32, where realPay begins.
        payResult.put("brankCode", getStr(data, 2, 4));
        LOG.error("brankCode="+payResult.get("brankCode"));
        payResult.put("bankCardNo", getStr(data, 6, 20));
        LOG.error("bankCardNo="+payResult.get("bankCardNo"));
        payResult.put("trace", getStr(data, 26, 6));
         LOG.error("trace="+payResult.get("trace"));
        payResult.put("realPay", getStr(data, 32, 12));
            LOG.error("realPay=["+payResult.get("realPay")+"]");
        payResult.put("errmsg", getStr(data, 44, 40));
		LOG.error("errmsg=["+payResult.get("errmsg")+"]");
        payResult.put("cusid", getStr(data, 84, 15));
		 LOG.error("cusid=["+payResult.get("cusid")+"]");
        payResult.put("posNo", getStr(data, 99, 8));
            LOG.error("posNo=["+payResult.get("posNo")+"]");
        payResult.put("batchNo", getStr(data, 107, 6));
		 LOG.error("batchNo=["+payResult.get("batchNo")+"]");
        // findDate and fintime overlap: findDate is the first 4 of fintime's 10 characters at
        // offset 113.
        payResult.put("findDate", getStr(data, 113, 4));
        payResult.put("fintime", getStr(data, 113, 10));
		 LOG.error("fintime=["+payResult.get("fintime")+"]");
        String refData =getStr(data, 123, 15);
        // getStr trims, so the reference is padded back to its full 15-character width, e.g.
        // "12345" becomes "12345" plus 10 spaces, keeping synthesized trxids a fixed length.
        payResult.put("refdata", addSpace(refData, 15-refData.length()));
		 LOG.error("refdata=["+payResult.get("refdata")+"]");
        payResult.put("applyNo", getStr(data, 138, 6));
        payResult.put("clearTime", getStr(data, 144, 4));
		LOG.error("clearTime="+payResult.get("clearTime"));
        payResult.put("randomstr", getStr(data, 148, 18));
		LOG.error("randomstr="+payResult.get("randomstr"));
        payResult.put("payMoney", getStr(data, 166, 12));
		LOG.error("payMoney=["+payResult.get("payMoney")+"]");
        payResult.put("promotinMoney", getStr(data, 178, 12));
        payResult.put("cardType", getStr(data, 190, 2));
        payResult.put("promotinMessage", getStr(data, 192, 150));
        payResult.put("payOperationName", getStr(data, 342, 16));
        payResult.put("chnltrxid", getStr(data, 358, 30));
		 LOG.error("chnltrxid="+payResult.get("chnltrxid"));
		//保留字段中的金额信息
        payResult.put("discount", getStr(data, 568, 12));
        payResult.put("ticketDiscount", getStr(data, 580, 12));
        
		
		// For queries, success also needs a non-blank reference number, so a "00" reply without
		// refdata counts as failed.
		if(opr.equals("payQuery")) {
			LOG.error("resultParseQuery="+new String(response,"GBK"));
			if (!StringUtils.isNullOrEmpty(refData.trim())&&"00".equals(retCode)) {
				payResult.put("retcode", "SUCCESS");
				payResult.put("trxstatus", "0000");
			}else {
				payResult.put("retcode", "FAILED");
				payResult.put("trxstatus", "P999999");
			}
			payResult.put("trxstatusDesc", payResult.get("errmsg"));
		}

		LOG.error("payResult return=="+ JSON.toJSON(payResult));
		return payResult;
	}
	//请求初始化扫码串组建
	private static String scanpayInit(Map<String, String> payMap) throws Exception {
		String payway = payMap.get("payWay");
		String authcode = payMap.get("authcode");
		String trxamt = payMap.get("trxamt");
		//交易请求字符串
		String request = "";
		// isBank exempts bank-card payments from the authcode check below.
		boolean isBank = false;
		//一 交易序列号
		request = addSpace(request, 16);
		//二 交易类型
		if (!StringUtils.isNullOrEmpty(payway)&&payway.toLowerCase().indexOf("bank")!=-1) {
			//银行收款
			request = request + "000";
			isBank=true;
		} else {
			//扫码收款
			request = request + "035";
		}
		//三 交易金额
		if (StringUtils.isNullOrEmpty(trxamt)) {
			throw new Exception("金额不能为空");
		} else {
			
			// trxamt must be an integer string; "1234" becomes "000000001234", while a value like
			// "12.50" makes parseInt throw NumberFormatException.
			request =request + String.format("%012d", Integer.parseInt(trxamt));
		}
				
		//四 原交易全部空格 
		request = addSpace(request, 29);
		//五 付款日期  付款时间   原交易流水号     
		request = request + PosUtils.getFixLenthString(6) + PosUtils.getFixLenthString(6)+PosUtils.getFixLenthString(6);
		//六 付款码
		if (StringUtils.isNullOrEmpty(authcode) && !isBank) {
			// Scan payments cannot proceed without the customer's code, so the partial request is
			// logged and the build aborts.
			LOG.error("scanpayInit=["+request+"]");

			throw new Exception("请扫客户二维码再进行确认支付"+isBank);

		}
		
        // addSpace appends 50 spaces after the code rather than padding to 50; a null authcode
        // (bank case) yields just the 50 spaces.
        request = request + addSpace(authcode, 50);
        
        //八  打折率
        //九 支付宝无第一二期还款信息
        request = addSpace(request, 60);
		LOG.error("scanpayInit=["+request+"]");
		return request;
	}
	
	//退款请求串组建
	private static String refundInit(Map<String, String> payMap) throws Exception {
		String payway = payMap.get("payWay");
		String trxamt = payMap.get("trxamt");
		String oldtrxid = payMap.get("oldtrxid");
		String isAllRefundGoods = payMap.get("isAllRefundGoods");
		//对"原交易号|渠道交易号"拼接过的特殊处理
		String chnltrxid="";
		// A value like "A|B" splits into oldtrxid "A" and chnltrxid "B"; a leading "|" (index 0)
		// is not split.
		if(! StringUtils.isNullOrEmpty(oldtrxid)&&oldtrxid.indexOf("|")>0) {
			String[] idArr = oldtrxid.split("\\|",-1);
			oldtrxid=idArr[0];
			chnltrxid=idArr[1];
		}
		
		
		LOG.error("refundInit chnltrxid=="+chnltrxid+"  oldtrxid="+oldtrxid+" isAllRefundGoods="+isAllRefundGoods+"----refundInit=="+ JSON.toJSON(payMap));
		//交易请求字符串
		String request = "";
		boolean isBank = false;
		//一 交易序列号
		request = addSpace(request, 16);
		//二 交易类型
		if (!StringUtils.isNullOrEmpty(payway)&&payway.toLowerCase().indexOf("bank")!=-1) {
			// Bank refunds need the original order id, which also decides the transaction type.
			if(StringUtils.isNullOrEmpty(oldtrxid)) {
				throw new Exception("商户订单号不能为空");
			}
			//银行收款  
			if (oldtrxid.startsWith(Global.getDate())&&"true".equals(isAllRefundGoods)) {
				//当天退款的是撤销
                request = request + "001";
			} else {
                // Not a same-day full refund, so a bank refund request ("002") is sent instead of
                // a void ("001").
                request = request + "002";
			}
			
			isBank=true;
		} else {
		    //扫码收款
            if (oldtrxid.startsWith(Global.getDate())&&"true".equals(isAllRefundGoods)) {
                //当天退款的是撤销
                request = request + "036";
            } else {
                // Scan refunds mirror the bank rule: "036" for a same-day full refund, "037"
                // otherwise.
                request = request + "037";
            }
        }
		//三 交易金额
		if (StringUtils.isNullOrEmpty(trxamt)) {
			// A missing amount is sent as twelve zeros.
			trxamt="0";
		} 
		request = request + String.format("%012d", Integer.parseInt(trxamt));
		//四 退款的商户订单号
		if(!isBank) {
			// The original id is appended unpadded, so its length shifts the position of every
			// later field.
			request = request + oldtrxid;
		}else {
		    request = request + oldtrxid;
		}
		//五 付款日期  付款时间   原交易流水号     
		request = request + PosUtils.getFixLenthString(6) + PosUtils.getFixLenthString(6)+PosUtils.getFixLenthString(6);
		//六 渠道交易号
		if (!StringUtils.isNullOrEmpty(chnltrxid)) {
			// Pads the channel id to 50 characters in total, e.g. a 28-character id gets 22
			// spaces; with no id, 50 spaces fill the slot.
			request = request + addSpace(chnltrxid, 50-chnltrxid.length());
		} else {
			request = addSpace(request, 50);
		}
        //八  打折率
        //九 支付宝无第一二期还款信息
        request = addSpace(request, 60);
		LOG.error("refundInit=["+request+"]");
		return request;
	}
	
	//交易查询
 	private static String payQueryInit(Map<String, String> payMap) throws Exception {
		String payway = payMap.get("payWay");
		String trxamt = payMap.get("trxamt");
		String oldtrxid = payMap.get("oldtrxid");
		//交易请求字符串
		String request = "";
		//二 交易类型
		//只有银行卡支持查询
		if (!StringUtils.isNullOrEmpty(payway)&&payway.toLowerCase().indexOf("bank")!=-1) {
			
			//一 交易序列号
			request = addSpace(request, 16);
			// "004" is the query type, which is only built for bank-card pay ways.
			request = request + "004";
		} else {
			// Scan payments cannot be queried; callers report this message so the operator checks
			// the result by hand.
			throw new Exception("该支付不支持查询支付结果,请人工确认支付结果");
		}
		
		//三 交易金额
		if (StringUtils.isNullOrEmpty(trxamt)) {
			trxamt="0";
		} 
		// Same 12-digit zero-padded amount encoding as the payment request, with a missing amount
		// sent as zero.
		request =request + String.format("%012d", Integer.parseInt(trxamt));
		//四 原交易号
		request = request + oldtrxid;
		//五 付款日期  付款时间   原交易流水号      
		request += PosUtils.getFixLenthString(6) + PosUtils.getFixLenthString(6)+PosUtils.getFixLenthString(6);
		//六 付款码
		request += addSpace("", 50);
        //八  打折率
        //九 支付宝无第一二期还款信息
        request += addSpace("", 50);
		LOG.error("payQueryInit=["+request+"]");
		return request;
		
	}
	
	/**
	 * Appends countSpace spaces to text, treating null or empty text as ""; zero or negative
	 * counts append nothing.
	 */
	public static String addSpace(String text,int countSpace) {
		String resultStr=text;
		if (StringUtils.isNullOrEmpty(text)) {
			resultStr="";
		}
		
		for(int i=0;i<countSpace;i++) {
			resultStr=resultStr+" ";
		}
		
		return resultStr;
	}
	
	/**
	 * Requires start + length within data and length under 512; the copied bytes are
	 * NUL-terminated in a 512-byte buffer and decoded as GBK.
	 */
	public static String getStr(byte[] data,int start,int length) {
		byte[] dest = new byte[512];
		System.arraycopy(data, start, dest, 0, length); 
	    dest[length]=(byte)0x00;
	    String resultStr="";
	    try {
			resultStr = new String(dest,"GBK");
	    } catch (UnsupportedEncodingException e) {
	    	
		}
	    if (StringUtils.isNullOrEmpty(resultStr)) {
			resultStr="";
		}
		// trim strips the trailing NUL characters as well as spaces, since both are at or below
		// the space character.
		return resultStr.trim();
	}

}
