package com.belbelio.pos.onlinepay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.PosUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Static helpers that turn a payMap into the fixed-width request string for the native bankall
 * call and parse its fixed-offset GBK response into a result map. Failures use P999999 for payment
 * and refund, Q999999 for query.
 */
public class YLPOSpay {
	
	private static Logger LOG = LogManager.getLogger(YLPOSpay.class);
	
	private static final String CHINA_UMS_VERSION_THREE = "3.3";
	
	private static final String CHINA_UMS_VERSION_FOUR = "3.4";

	/**
	 * Width of the goods field in every request, and also the maximum length of the serialized
	 * goods JSON.
	 */
	private static final int MAX_GOODS_INFO_LENGTH = 6000;

	/**
	 * 刷卡启动交易
	 * @param payMap
	 * 		payWay 支付方式
	 * 		trxamt 交易金额（分）
	 * 		authcode 授权码/动态码
	 * 		reqsn 商户订单号
	 * 		payGoodsInfo 商品信息
	 * 		
	 * @return Map<String,String> payResult
	 * 		trxstatus 交易状态码
	 * 		cusid 交易编号
	 * 		chnltrxid 第三方支付订单号
	 * 		trxid 商户订单号
	 * 		refdata 银行强制参考号/第三方支付凭证编号
	 * 		trace 银联流水
	 * 		applyNo 参考号
	 * 		clearTime 清算日期
	 * 		fintime 交易完成时间
	 * 		randomstr 随机参数
	 * 		posNo 终端编号
	 * 		batchNo 批次号
	 * 		realPay 交易实际支付金额
	 * 		promotinMessage 优惠明细
	 * 		promotinMoney 交易优惠金额
	 * 		errmsg 错误信息
	 * 		cardType 卡类型（枚举）
	 * 		payWayId 平台支付方式（枚举）
	 * 		retCode 交易执行结果
	 * 		thirdPlatName 充值目标手机号/第三方平台名称
	 * 
	 * 
	 */
	public static Map<String,String> scanpay(Map<String,String> payMap) {
		Map<String,String> payResult = new HashMap<String, String>();
		try {
			String requestStr=scanpayInit(payMap);
			// Must be at least 10792 bytes, the end of the longest field resultParse reads
			// (792+10000).
			byte[] response = new byte[20000];
			// A negative return means the native call itself failed. The code is appended to
			// errmsg.
			int iResult = YLPosInf.YLPosInfDll.Instance.bankall(requestStr,response);
			if (iResult < 0) {
				payResult.put("trxstatus", "P999999");
				payResult.put("retcode", "P999999");
				payResult.put("errmsg", "刷卡机调用错误:" + iResult);
			} else {
				payResult = resultParse(response,"scanpay",payMap.get("payWay"));
			    // Failed payments clear trace, fintime and refdata so no partial reference is
			    // passed on.
			    if(!payResult.get("trxstatus").equals("0000")) {
			    	payResult.put("trace","");
				    payResult.put("fintime","");
				    payResult.put("refdata","");
			    }
			    if(payResult.get("trxstatus").equals("ERR")) {
			    	String errMsg = payResult.get("errmsg");
			    	payResult.put("trxstatus", "P999999");
					payResult.put("retcode", "P999999");
					payResult.put("errmsg", " 交易失败:" + iResult+errMsg);
			    }
			    if(payResult.get("trxstatus").equals("0000")) {
			    	// The reqsn returned by the device wins. The caller's order number is used
			    	// only when none came back.
			    	if(StringUtils.isNullOrEmpty(payResult.get("reqsn"))) {
			    		payResult.put("reqsn",payMap.get("reqsn"));
			    	}
			    	if(StringUtils.isNullOrEmpty(payResult.get("trxid"))) {
			    		// Fallback id is year + 4-char findDate + 12-char refdata + 6-char trace.
			    		// With full-width fields the trace is the last 6 characters, which
			    		// payQueryInit later extracts from oldtrxid.
			    		payResult.put("trxid", Global.getCurYear() + payResult.get("findDate") + payResult.get("refdata") + payResult.get("trace"));
					    payResult.put("chnltrxid",payResult.get("trxid"));
			    	}
			    }
			}
		}catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", e.getMessage());
		}catch(Throwable e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg","加载D:\\gmc\\posinf.dll失败，请把gmc目录拷贝到本机D:盘 ");
		}
		return payResult;
	}
	
	/**
	 * 刷卡启动退款交易
	 * @param payMap
	 * 		payWay 支付方式
	 * 		trxamt 交易金额（分）
	 * 		oldtrxid 原交易参考号/原交易支付宝号
	 * 		isAllRefundGoods 是否全部退货
	 * 		reqsn 商户订单号
	 * @return Map<String,String> payResult
	 * 		trxstatus 交易状态码
	 * 		cusid 交易编号
	 * 		chnltrxid 第三方支付订单号
	 * 		trxid 商户订单号
	 * 		refdata 银行强制参考号/第三方支付凭证编号
	 * 		trace 银联流水
	 * 		applyNo 参考号
	 * 		clearTime 清算日期
	 * 		fintime 交易完成时间
	 * 		randomstr 随机参数
	 * 		posNo 终端编号
	 * 		batchNo 批次号
	 * 		realPay 交易实际支付金额
	 * 		promotinMessage 优惠明细
	 * 		promotinMoney 交易优惠金额
	 * 		errmsg 错误信息
	 * 		cardType 卡类型（枚举）
	 * 		payWayId 平台支付方式（枚举） 
	 * 		retCode 交易执行结果
	 * 		thirdPlatName 充值目标手机号/第三方平台名称
	 * 
	 * 
	 */
	public static Map<String,String> refund(Map<String,String> payMap) {
		Map<String,String> payResult = new HashMap<String, String>();
		try {
			String requestStr=refundInit(payMap);
			byte[] response = new byte[20000];
			int iResult = YLPosInf.YLPosInfDll.Instance.bankall(requestStr,response);
			if (iResult < 0) {
				payResult.put("trxstatus", "P999999");
				payResult.put("retcode", "P999999");
				payResult.put("errmsg", "刷卡机调用错误:" + iResult);
			} else {
				payResult = resultParse(response,"refund",payMap.get("payWay"));
				if(!payResult.get("trxstatus").equals("0000")) {
			    	payResult.put("trace","");
				    payResult.put("fintime","");
				    payResult.put("refdata","");
				    String errMsg = payResult.get("errmsg");
					payResult.put("errmsg", " 退款失败:" + iResult+errMsg);
			    } else {
			    	
			    	if(StringUtils.isNullOrEmpty(payResult.get("reqsn"))) {
			    		payResult.put("reqsn",payMap.get("reqsn"));
			    	}
			    	if(StringUtils.isNullOrEmpty(payResult.get("trxid"))) {
			    		payResult.put("trxid", Global.getCurYear() + payResult.get("findDate") + payResult.get("refdata") + payResult.get("trace"));
					    payResult.put("chnltrxid",payResult.get("trxid"));
			    	}
			    }
			}
		}catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", e.getMessage());
		}catch(Throwable e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg","加载D:\\gmc\\posinf1.dll失败，请把gmc目录拷贝到本机D:盘 ");
		}
		return payResult;
	}
	
	/**
	 * 刷卡启动退款查询交易
	 * @param payMap
	 * 		payWay 支付方式
	 * 		trxamt 交易金额（分）
	 * 		authcode 授权码/动态码
	 * 		oldtrxid 原交易参考号/原交易支付宝号
	 * 		reqsn 商户订单号
	 * @return Map<String,String> payResult
	 * 		trxstatus 交易状态码
	 * 		refdata 银行强制参考号/第三方支付凭证编号
	 * 		trace 银联流水
	 * 		applyNo 参考号
	 * 		clearTime 清算日期
	 * 		fintime 交易完成时间
	 * 		randomstr 随机参数
	 * 		posNo 终端编号
	 * 		batchNo 批次号
	 * 		cusid 交易编号
	 * 		realPay 交易实际支付金额
	 * 		promotinMessage 优惠明细
	 * 		promotinMoney 交易优惠金额
	 * 		errmsg 错误信息
	 * 		cardType 卡类型（枚举）
	 * 		payWayId 平台支付方式（枚举）
	 * 		chnltrxid 第三方支付订单号
	 * 		trxid 商户订单号
	 * 		retCode 交易执行结果
	 * 		thirdPlatName 充值目标手机号/第三方平台名称
	 * 
	 * 
	 */
	public static Map<String,String> queryRefund(Map<String,String> payMap) {
		Map<String,String> payResult = new HashMap<String, String>();
		try {
			String requestStr=payQueryInit(payMap);
			byte[] response = new byte[20000];
			int iResult = YLPosInf.YLPosInfDll.Instance.bankall(requestStr,response);
			if (iResult < 0) {
				payResult.put("trxstatus", "P999999");
				payResult.put("retcode", "P999999");
				payResult.put("errmsg", "刷卡机调用错误:" + iResult);
			} else {
				// Sends the same request as payQuery and parses with opr "payQuery", so the status
				// byte at 513 decides success, as for a payment query.
				payResult = resultParse(response,"payQuery",payMap.get("payWay"));
				if(!payResult.get("trxstatus").equals("0000")) {
			    	payResult.put("trace","");
				    payResult.put("fintime","");
				    payResult.put("refdata","");
				    String errMsg = payResult.get("errmsg");
					payResult.put("errmsg", " 退款失败:" + iResult+errMsg);
			    } else {
			    	
			    	if(StringUtils.isNullOrEmpty(payResult.get("reqsn"))) {
			    		payResult.put("reqsn",payMap.get("reqsn"));
			    	}
			    	if(StringUtils.isNullOrEmpty(payResult.get("trxid"))) {
			    		payResult.put("trxid", Global.getCurYear() + payResult.get("findDate") + payResult.get("refdata") + payResult.get("trace"));
					    payResult.put("chnltrxid",payResult.get("trxid"));
			    	}
			    }
			}
		}catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", e.getMessage());
		}catch(Throwable e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg","加载D:\\gmc\\posinf1.dll失败，请把gmc目录拷贝到本机D:盘 ");
		}
		return payResult;
	}
	
	/**
	 * 刷卡启动交易查询交易
	 * @param payMap
	 * 		payWay 支付方式
	 * 		trxamt 交易金额（分）
	 * 		authcode 授权码/动态码
	 * 		oldtrxid 原交易参考号/原交易支付宝号
	 * 		reqsn 商户订单号
	 * @return Map<String,String> payResult
	 * 		trxstatus 交易状态码
	 * 		refdata 银行强制参考号/第三方支付凭证编号
	 * 		trace 银联流水
	 * 		applyNo 参考号
	 * 		clearTime 清算日期
	 * 		fintime 交易完成时间
	 * 		randomstr 随机参数
	 * 		posNo 终端编号
	 * 		batchNo 批次号
	 * 		cusid 交易编号
	 * 		realPay 交易实际支付金额
	 * 		promotinMessage 优惠明细
	 * 		promotinMoney 交易优惠金额
	 * 		errmsg 错误信息
	 * 		cardType 卡类型（枚举）
	 * 		payWayId 平台支付方式（枚举）
	 * 		chnltrxid 第三方支付订单号
	 * 		trxid 商户订单号
	 * 		trxstatusDesc 交易状态描述
	 * 		retCode 交易执行结果
	 * 		thirdPlatName 充值目标手机号/第三方平台名称
	 * 
	 * 
	 */
	public static Map<String,String> payQuery(Map<String,String> payMap) {
		Map<String,String> payResult = new HashMap<String, String>();
		try {
			String requestStr=payQueryInit(payMap);
			byte[] response = new byte[20000];
			int iResult = YLPosInf.YLPosInfDll.Instance.bankall(requestStr,response);
			if (iResult < 0) {
				payResult.put("trxstatus", "Q999999");
				payResult.put("retcode", "Q999999");
				payResult.put("errmsg", "刷卡机调用错误:" + iResult);
			} else {
				payResult = resultParse(response,"payQuery",payMap.get("payWay"));
				if(!payResult.get("trxstatus").equals("0000")) {
			    	payResult.put("trace","");
				    payResult.put("fintime","");
				    payResult.put("refdata","");
				    String errMsg = payResult.get("errmsg");
					payResult.put("errmsg", " 查询失败:" + iResult+errMsg);
			    }
			}
		}catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "Q999999");
			payResult.put("retcode", "Q999999");
			payResult.put("errmsg", e.getMessage());
		}catch(Throwable e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "Q999999");
			payResult.put("retcode", "Q999999");
			payResult.put("errmsg","加载D:\\gmc\\posinf1.dll失败，请把gmc目录拷贝到本机D:盘 ");
		}
		return payResult;
	}
	
	
	/**
	 * 返回值 解析
	 * @param response 刷卡机返回的字节数据（GBK）
	 * @param opr 操作类型 scanpay/refund/payQuery
	 * @param payway 支付方式
	 * @return Map<String,String> payResult
	 * 		trxstatus 交易状态码
	 * 		refdata 银行强制参考号/第三方支付凭证编号
	 * 		trace 银联流水
	 * 		applyNo 参考号
	 * 		clearTime 清算日期
	 * 		fintime 交易完成时间
	 * 		randomstr 随机参数
	 * 		posNo 终端编号
	 * 		batchNo 批次号
	 * 		cusid 交易编号
	 * 		realPay 交易实际支付金额
	 * 		promotinMessage 优惠明细
	 * 		promotinMoney 交易优惠金额
	 * 		errmsg 错误信息
	 * 		cardType 卡类型（枚举）
	 * 		payWayId 平台支付方式（枚举）
	 * 		chnltrxid 第三方支付订单号
	 * 		trxid 商户订单号
	 * 		trxstatusDesc 交易状态描述
	 * 		retCode 交易执行结果
	 * 		thirdPlatName 充值目标手机号/第三方平台名称
	 * 		promotionDetail 单品营销优惠活动列表
	 * 
	 * 
	 * 返回值 说明
	 * 		brankcode    C	银行卡编号
	 * 		bankcardno    C	银行卡卡号 也是刷卡/刷码类型
	 * 		trace    C	银联流水
	 * 		realpay    C	交易实际支付金额
	 * 		errmsg    C	错误信息
	 * 		cusid    C	交易编号
	 * 		posno    C	终端编号
	 * 		batchno    C	批次号
	 * 		findate    C	清算日期
	 * 		fintime    C	交易完成日期
	 * 		refdata    C	参考号
	 * 		applyno    C	授权号
	 * 		clearttime    C	清算日期
	 * 		randomstr    C	随机参数
	 * 		promotinmoney    C	交易优惠金额
	 * 		cardtype    C	卡类型
	 * 		promotinmessage    C	优惠明细
	 *		thirdName    C	第三方平台名称
	 *		trxid   C	商户订单号
	 *		reqsn  C 交易流水 
	 * 		paywayid	C	平台支付方式 
	 * 		state	C	交易状态 查询接口才有 
	 * 		memo  C 交易状态描述  
	 * 
	 * @throws UnsupportedEncodingException 
	 * 
	 */
	private static Map<String,String> resultParse(byte[] response,String opr,String payway) throws UnsupportedEncodingException{
		Map<String,String> payResult = new HashMap<String, String>();
		byte[] bytes = response;
		LOG.error("resultParse=" + new String(response,"GBK").trim());
		if(StringUtils.isNullOrEmpty(new String(bytes))) {
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", "刷卡机调用返回为空");
			return payResult;
		}
		// The offsets below are fixed byte positions in the GBK response. retCode "00" is the only
		// success code.
		String retCode = getStr(bytes,0,2);
		if(retCode.equals("00")) {
			payResult.put("trxstatus", "0000");
			// HashMap keys are case-sensitive: this stores retCode, while the payQuery branch and
			// the callers' failure paths store retcode.
			payResult.put("retCode", "SUCCESS");
		}else {
			payResult.put("retCode", "FAILED");
			payResult.put("trxstatus", "P999999");
		}
		payResult.put("brankCode", getStr(bytes,2,4));
		payResult.put("bankCardNo", getStr(bytes,6,20));
		payResult.put("trace", getStr(bytes,26,6));
		payResult.put("realPay", getStr(bytes,32,12));
		payResult.put("errmsg", getStr(bytes,44,40));
		payResult.put("cusid", getStr(bytes,84,15));
		payResult.put("posNo", getStr(bytes,99,8));
		payResult.put("batchNo", getStr(bytes,107,6));
		// findDate is the first 4 bytes of the 10-byte fintime field starting at the same offset.
		payResult.put("findDate", getStr(bytes,113,4));
		payResult.put("fintime", getStr(bytes,113,10));
		payResult.put("refdata", getStr(bytes,123,12));
		payResult.put("applyNo", getStr(bytes,135,6));
		payResult.put("clearTime", getStr(bytes,141,4));
		payResult.put("randomstr", getStr(bytes,145,3));
		payResult.put("promotinMoney", getStr(bytes,148,12));
		payResult.put("cardType", getStr(bytes,160,2));
		payResult.put("promotinMessage", getStr(bytes,162,200));
		payResult.put("thirdPlatName", getStr(bytes,362,50));
		payResult.put("trxid", getStr(bytes,412,50));
		payResult.put("chnltrxid",payResult.get("trxid"));
		payResult.put("reqsn",getStr(bytes,462,50));
		payResult.put("payWayId", getStr(bytes,512,1));
		// Only payQuery reads the status byte at 513, and it overrides the header result. A "00"
		// header with a status other than "0" is reported with that status as trxstatus. An empty
		// status becomes "FE".
		if(opr.equals("payQuery")) {
			String trxstatus = getStr(bytes,513,1);
			if(trxstatus.equals("0")){
				payResult.put("retcode", "SUCCESS");
				payResult.put("trxstatus", "0000");
			}else {
				if(StringUtils.isNullOrEmpty(trxstatus)) {
					trxstatus = "FE";
				}
				payResult.put("trxstatus", trxstatus);
			}
			payResult.put("trxstatusDesc", trxstatus+getStr(bytes,514,50));
		}
        if(!StringUtils.isNullOrEmpty(payway) && payway.toLowerCase().indexOf("wxpay_yl") != -1) {
        	String promoInfo="";
        	//是否拼接appid决定优惠活动列表的读取长度
        	if(!shouldContainAppId()) {
        		// The list starts at byte 792 and may be up to 10000 bytes without the app id, or
        		// only 4096 with it.
        		promoInfo = getStr(bytes,792,10000);
        	} else {
        		promoInfo = getStr(bytes,792,4096);
        	}
			if(!StringUtils.isNullOrEmpty(promoInfo)){
				LOG.error("单品营销优惠活动列表:"+promoInfo);
				// Drops everything up to the first ':' and renames keys, e.g. "discountId" becomes
				// "promotion_id". With no colon, indexOf gives -1, so the whole string is kept.
				promoInfo = promoInfo.substring(promoInfo.indexOf(":")+1)
						.replaceAll("discountId","promotion_id")
						.replaceAll("eventNo","scope")
						.replaceAll("eventDiscountAmount","amount");
				payResult.put("promotionDetail",promoInfo);
			}
        }
		LOG.error(JSON.toJSON(payResult));
		return payResult;
	}
	/**
	 * 刷卡启动扣款格式化
	 * 说明
	 *  brankcode    C	机构标识
	 *	trxamt    C	交易金额
	 *	authcode    C	授权码(条码)
	 *	reqsn    C	交易流水号
	 * @param payMap
	 * 		payWay 支付方式
	 * 		trxamt 交易金额（分）
	 * 		authcode 授权码/动态码
	 * 		reqsn 商户订单号
	 * 		payGoodsInfo 商品信息
	 * @throws Exception 
	 */
	private static String scanpayInit(Map<String,String> payMap) throws Exception{
		String payway = payMap.get("payWay");
		String reqsn = payMap.get("reqsn") != null ? payMap.get("reqsn") : "";
		String authcode = payMap.get("authcode") != null ? payMap.get("authcode") : "";
		String trxamt = payMap.get("trxamt");
		String request = "";
		boolean isBank = false;
		// Produces a 2-char type code plus 16 spaces. "sanbao" is only checked inside the bank
		// branch, so a pay way containing "sanbao" but not "bank" gets "02".
		if(!StringUtils.isNullOrEmpty(payway) && payway.toLowerCase().indexOf("bank") != -1) {
			if(payway.toLowerCase().indexOf("sanbao") != -1) {
				request = addSpace("01",16);
			}else {
				request = addSpace("00",16);
			}
			isBank = true;
		}else {
			request = addSpace("02",16);
		}
		request += "00";
		if(StringUtils.isNullOrEmpty(trxamt)) {
			throw new Exception("金额不能为空");
		}
		// Amount in fen as 12 zero-padded digits, e.g. "1234" becomes "000000001234". A
		// non-numeric value or one above Integer.MAX_VALUE throws NumberFormatException, which
		// scanpay reports as P999999.
		request += String.format("%012d", Integer.parseInt(trxamt));
		// addSpace appends the given count rather than padding to a width, so this adds 26 blanks
		// after the amount.
		request = addSpace(request, 26);
		request += PosUtils.getFixLenthString(3);//随机参数
		// Non-bank payments need a scanned code. Bank card payments may send an empty authcode.
		if(StringUtils.isNullOrEmpty(authcode) && !isBank) {
			LOG.error("scanpayInit=["+request+"]");
			throw new Exception("请扫客户二维码再进行确认支付" + isBank);
		}
		// Pads authcode to 50 characters. A longer value gets no padding and shifts every later
		// field.
		request += addSpace(authcode,50 - authcode.length());
		request = addSpace(request, 50);
		request += addSpace(reqsn,50 - reqsn.length());
		request = addSpace(request, 32);
		request += getAppIdKey();
		String emptyGoodsInfo  = "\"goods\":[]";
		if(!StringUtils.isNullOrEmpty(payway) && payway.toLowerCase().indexOf("wxpay_yl") != -1) {
			JSONArray objectGoodsArr = new JSONArray();
			if(!StringUtils.isNullOrEmpty(payMap.get("payGoodsInfo"))){
				JSONObject payGoodsInfo = JSONObject.parseObject(payMap.get("payGoodsInfo"));
				if(payGoodsInfo != null){
					// A non-empty payGoodsInfo must carry goods_detail; otherwise toString()
					// throws and the payment fails.
					JSONArray payGoodsArray = JSON.parseArray(payGoodsInfo.get("goods_detail").toString());
					if(payGoodsArray != null){
						for(int i=0; i<payGoodsArray.size(); i++){
							JSONObject object = (JSONObject)payGoodsArray.get(i);
							if(object != null){
								JSONObject objectGoodsDetail = new JSONObject();
								objectGoodsDetail.put("goodsId", object.get("goods_id"));
								objectGoodsDetail.put("goodsName", object.get("goods_name"));
								objectGoodsDetail.put("quantity", object.get("quantity"));
								// Price is rounded to a whole number, e.g. 12.5 becomes 13.
								objectGoodsDetail.put("price", Math.round(object.getDoubleValue("price")));
								objectGoodsArr.add(objectGoodsDetail);
							}
						}
					}
				}
			}
			String goodsInfo = "{\"goods\":[]}";
			if(!objectGoodsArr.isEmpty()){
				JSONObject objectGoods = new JSONObject();
				objectGoods.put("goods", objectGoodsArr);
				goodsInfo = JSON.toJSONString(objectGoods);
			}
			// The limit applies to the JSON with braces. After removing them the field is padded
			// to exactly 6000 characters, e.g. {"goods":[]} becomes "goods":[] plus 5990 spaces.
			if(goodsInfo.length() > MAX_GOODS_INFO_LENGTH){
				throw new Exception("商品信息长度超过限制，请拆单购买");
			}
			String validGoodsInfo =  goodsInfo.substring(1,goodsInfo.length()-1);
			request += addSpace(validGoodsInfo,MAX_GOODS_INFO_LENGTH - validGoodsInfo.length());
		}else if(!StringUtils.isNullOrEmpty(payway) && payway.toLowerCase().indexOf("dekpay") !=-1){
			// Other pay ways send the same empty list in brace-less form, so the 6000-char field
			// width stays constant.
			request += addSpace(emptyGoodsInfo,MAX_GOODS_INFO_LENGTH - emptyGoodsInfo.length());
		}else{
			request += addSpace(emptyGoodsInfo,MAX_GOODS_INFO_LENGTH - emptyGoodsInfo.length());
		}
		LOG.error("scanpayInit length=" + request.length());
		return request;
	}
	/**
	 * 刷卡启动退款
	 * brankcode    C	机构标识
	 *	trxamt    C	交易金额
	 *	oldtrxid    C	原商户订单号
	 * @param payMap
	 * 		payWay 支付方式
	 * 		trxamt 交易金额（分）
	 * 		oldtrxid 原交易参考号/原交易支付宝号
	 * 		isAllRefundGoods 是否全部退货
	 * @throws Exception 
	 */
	private static String refundInit(Map<String,String> payMap) throws Exception{
		String payway = payMap.get("payWay");
		String trxamt = payMap.get("trxamt");
		String oldtrxid = payMap.get("oldtrxid");
		String isAllRefundGoods = payMap.get("isAllRefundGoods");
		LOG.error("refundInit oldtrxid="+ oldtrxid +" isAllRefundGoods="+ isAllRefundGoods+"----refundInit==" + JSON.toJSON(payMap));
		String request = "";
		boolean isBank = false;
		if(!StringUtils.isNullOrEmpty(payway) && payway.toLowerCase().indexOf("bank") != -1) {
			if(payway.toLowerCase().indexOf("sanbao") != -1) {
				request = addSpace("01",16);
			}else {
				request = addSpace("00",16);
			}
			isBank = true;
		}else {
			request = addSpace("02",16);
		}
		if(StringUtils.isNullOrEmpty(oldtrxid)) {
			throw new Exception("商户订单号不能为空");
		}
		//判断是否为请求当天的流水退货 全部退货或者单品退货
		if(oldtrxid.startsWith(Global.getDate()) && "true".equals(isAllRefundGoods)){
			request +="01";
		}else{
			request += "02";
		}
		if(StringUtils.isNullOrEmpty(trxamt)) {
			trxamt = "0";
		}
		request += String.format("%012d", Integer.parseInt(trxamt));//交易金额
		// Bank refunds carry oldtrxid in a 26-char field. Other refunds send 26 blanks there and
		// the id only in the later 50-char field.
		if(!isBank) {
			request = addSpace(request, 26);
		}else {
			request += addSpace(oldtrxid,26 - oldtrxid.length());
		}
		request += PosUtils.getFixLenthString(3);//随机参数
		request = addSpace(request, 50);
		request += addSpace(oldtrxid,50 - oldtrxid.length());
		request = addSpace(request, 50);
		request = addSpace(request, 32);
		// getAppIdKey already returns either "" or a 300-wide field, so this always yields exactly
		// 300 characters. In scanpayInit the field is absent entirely when the app id is not sent.
		request += addSpace(getAppIdKey(),300 - getAppIdKey().length());
		request = addSpace(request, MAX_GOODS_INFO_LENGTH);
		LOG.error("refundInit length=" + request.length());
		return request;
	}
	/**
	 * 支付查询
	 * 说明
	 * 		brankcode    C	机构标识
	 *		trxamt    C	交易金额
	 *		authcode    C	授权码
	 *		oldtrxid    C	原交易参考号
	 *		reqsn    C	交易流水号 
	 * @param payMap
	 * 		payWay 支付方式
	 * 		trxamt 交易金额（分）
	 * 		authcode 授权码/动态码
	 * 		oldtrxid 原交易参考号/原交易支付宝号
	 * 		reqsn 商户订单号
	 */
	private static String payQueryInit(Map<String,String> payMap) {
		String payway = payMap.get("payWay");
		String reqsn = payMap.get("reqsn") != null ? payMap.get("reqsn") : "";
		String authcode = payMap.get("authcode") != null ? payMap.get("authcode") : "";
		String trxamt = payMap.get("trxamt");
		String oldtrxid = payMap.get("oldtrxid") != null ? payMap.get("oldtrxid") : "";
		String request = "";
		if(!StringUtils.isNullOrEmpty(payway) && payway.toLowerCase().indexOf("bank") != -1) {
			if(payway.toLowerCase().indexOf("sanbao") != -1) {
				request = addSpace("01",16);
			}else {
				request = addSpace("00",16);
			}
		}else {
			request = addSpace("02",16);
		}
		// Operation code for the query request. scanpay sends "00" here and refund sends "01" or
		// "02".
		request += "04";
		if(StringUtils.isNullOrEmpty(trxamt)) {
			trxamt = "0";
		}
		request += String.format("%012d", Integer.parseInt(trxamt));
		request = addSpace(request, 20);
		if(!StringUtils.isNullOrEmpty(oldtrxid)) {
			// Takes the last 6 characters as the trace, e.g. "ABC123456" gives "123456". An
			// oldtrxid shorter than 6 characters throws StringIndexOutOfBoundsException, which
			// payQuery reports as Q999999.
			String trace = oldtrxid.substring(oldtrxid.length()-6);
			request += trace;
		}else {
			request = addSpace(request, 6);
		}
		request += PosUtils.getFixLenthString(3);
		request += addSpace(authcode,50 - authcode.length());
		request += addSpace(oldtrxid,50 - oldtrxid.length());
		// reqsn is sent only when there is no oldtrxid; otherwise the field is blank.
		if(StringUtils.isNullOrEmpty(oldtrxid)) {
			request += addSpace(reqsn,50 - reqsn.length());
		}else {
			request = addSpace(request, 50);
		}
		request = addSpace(request, 32);
		// The query never sends the app id; this 300-char field is always blank.
		request = addSpace(request, 300);
		request = addSpace(request, MAX_GOODS_INFO_LENGTH);
		LOG.error("payQueryInit=["+request+"]");
		return request;
	}
	
	
	/**
     * append the given number of spaces to the initial string.
     * @param str--initial string
     * @param countSpace--number of spaces appended
     * @return String
     */
    public static String addSpace(String str,int countSpace){
    	String resultStr = str;
    	// A null or empty str is treated as "". A countSpace of zero or less appends nothing.
    	if(StringUtils.isNullOrEmpty(str)) {
    		resultStr = "";
    	}
    	for(int i = 0;i < countSpace;i++) {
    		resultStr = resultStr + " ";
    	}
        return resultStr;
    }

    /**
	 * 将bytes中指定区段按GBK转换为String格式
	 * 
	 * @param bytes
	 *            要转换的GBK编码bytes
	 * @param start 起始位置
	 * @param length 长度
	 * @return String
	 */
	public static String getStr(byte[] bytes, int start,int length) {
		// Holds up to 10009 bytes plus the terminating zero. length must stay below 10010 and
		// start+length within bytes, or arraycopy throws. 10000 is the longest read, the promotion
		// list.
		byte[] dest = new byte[10010];//容纳单品营销优惠活动列表的最大读取长度
		System.arraycopy(bytes, start, dest, 0, length); 
		dest[length] = 0;
		String resultStr = "";
		try {
			// Decodes the whole buffer. The zero bytes after length become NUL characters, which
			// trim() strips from the ends along with padding spaces.
			resultStr = new String(dest,"GBK");
		} catch (UnsupportedEncodingException e) {
		}
		if(StringUtils.isNullOrEmpty(resultStr)){
			resultStr = "";
		}
		return resultStr.trim();
	}

	/**
	 * 判断是否需要进行拼接appkey参数（appid & key）
	 * */
	private static boolean shouldContainAppId() {
		// Returns true only if the exclude list is non-empty and the version is not a substring of
		// it. Version "3.4" with exclude "3.3,3.4" gives false, and with exclude "3.3" gives true.
		// Substring matching means "3.41" also excludes "3.4".
		String version = Global.getPosProperties("chinaums.interface.version",CHINA_UMS_VERSION_THREE);
		String excludeVersion = Global.getPosProperties("chinaums.interface.exclude.versions","");
		if(!StringUtils.isNullOrEmpty(excludeVersion)){
			if(!StringUtils.isNullOrEmpty(version) && !excludeVersion.contains(version)){
				return true;
			}
		}
		return false;
	}

	private static String getAppIdKey(){
		boolean shouldContainAppId = YLPOSpay.shouldContainAppId();
		if(shouldContainAppId){
			String appId= Global.getPosProperties("chinaums.app.id","");
			String appSecret = Global.getPosProperties("chinaums.app.key","");
			String appIdKey = appId+appSecret;
			// appId and key are concatenated and padded to 300. A combined value longer than 300
			// gets no padding.
			return addSpace(appIdKey,300 - appIdKey.length());
		}else{
			return "";
		}
	}
}
