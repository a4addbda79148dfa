/*
 * Sends payment queries, scan payments and refunds to a remote gateway and turns each reply into a
 * flat string map. Each method serialises the caller's map to JSON under "param", adds fixed
 * paging of one, posts it through HttpClientUtils to a named operation and parses the reply into a
 * BodyContext. Only a head return code of "0000" hands the gateway's body back unchanged. Other
 * codes get a locally built error map, with Q codes for queries and P codes for payments and
 * refunds. The methods share only the logger, so they can be called in any order.
 */
package com.belbelio.pos.onlinepay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thin client for three gateway endpoints. Each method catches exceptions and returns a map in the
 * same shape, with trxstatus, retcode and errmsg. A payment or refund that fails with an
 * exception also gets payStatus "0": its outcome is open.
 */
public class TLpay {
	private static Logger LOG = LogManager.getLogger(TLpay.class);
	/**
	 * On success the prepared map is discarded and the caller gets the body map exactly as parsed.
	 */
	public static Map<String, String> payQuery(Map<String, String> payMap){			
		Map<String,String> payResult = new HashMap<String, String>();		
		try{			
			Map<String,String> paramsMap = new HashMap<String,String>();
			paramsMap.put("pageNo","1");
			paramsMap.put("pageSize","1");
			paramsMap.put("param",  JSON.toJSONString(payMap));
			String result = HttpClientUtils.postMethod("query", paramsMap);
			// The anonymous TypeReference subclass keeps the generic type, so fastjson parses the
			// body as Map<String, String> rather than a raw JSON object.
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result,new TypeReference<BodyContext<Map<String, String>>>(){});
			// A reply with no head or no return code throws here, so it gets the catch block's
			// network message, not this branch's.
			if(!pkg.getPackageHead().getReturnCode().equals("0000")) {
				LOG.error(JSON.toJSONString(pkg));
				payResult.put("trxstatus","Q999999");
				payResult.put("retcode","Q999999");
				payResult.put("errmsg","错误，联系系统管理员");
				return payResult;
			}
			payResult = pkg.getPackageBody();			
			return payResult;		
		}catch(Exception e){
			LOG.error(e.getMessage());
			payResult.put("trxstatus","Q999999");
			payResult.put("retcode","Q999999");
			payResult.put("errmsg","请检查网络或内部错误，联系系统管理员");
			return payResult;
		}			
	}
	
	/**
	 * Follows the same flow as payQuery against the "scanpay" operation.
	 */
	public static Map<String, String> scanpay(Map<String, String> payMap){			
		Map<String,String> payResult = new HashMap<String, String>();
		
		try{			
			Map<String,String> paramsMap = new HashMap<String,String>();
			paramsMap.put("pageNo","1");
			paramsMap.put("pageSize","1");
			paramsMap.put("param",  JSON.toJSONString(payMap));
			String result = HttpClientUtils.postMethod("scanpay", paramsMap);
			// Logging the raw reply before parsing keeps it on record even when parsing then
			// throws.
			LOG.error(JSON.toJSONString(result));
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result,new TypeReference<BodyContext<Map<String, String>>>(){});
			if(!pkg.getPackageHead().getReturnCode().equals("0000")) {
				LOG.error(JSON.toJSONString(pkg));
				payResult.put("trxstatus","P999999");
				payResult.put("retcode","P999999");
				// replaceAll strips every occurrence of the word from the gateway message before
				// appending it. A null message throws instead, so the caller receives payStatus
				// "0" from the catch block.
				payResult.put("errmsg","支付错误"+pkg.getPackageHead().getReturnMsg().replaceAll("成功", ""));
				return payResult;
			}
			payResult = pkg.getPackageBody();			
			return payResult;		
		}catch(Exception e){
			LOG.error(e.getMessage());
			payResult.put("trxstatus","P999999");
			payResult.put("retcode","P999999");
			payResult.put("errmsg","请检查网络内部错误，联系系统管理员");
			// The gateway may have taken the request before it failed: payStatus "0" leaves the
			// outcome open, to be queried, as the gateway channel does.
			payResult.put("payStatus","0");
			return payResult;
		}			
	}
	
	/**
	 * Follows the same flow as scanpay against the "refund" operation, but the error message puts
	 * a colon after its prefix.
	 */
	public static Map<String, String> refund(Map<String, String> payMap){			
		Map<String,String> payResult = new HashMap<String, String>();
		
		try{			
			Map<String,String> paramsMap = new HashMap<String,String>();
			paramsMap.put("pageNo","1");
			paramsMap.put("pageSize","1");
			paramsMap.put("param",  JSON.toJSONString(payMap));
			String result = HttpClientUtils.postMethod("refund", paramsMap);
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result,new TypeReference<BodyContext<Map<String, String>>>(){});
			if(!pkg.getPackageHead().getReturnCode().equals("0000")) {
				LOG.error(JSON.toJSONString(pkg));
				payResult.put("trxstatus","P999999");
				payResult.put("retcode","P999999");
				// A null gateway message throws here as well, which likewise ends with payStatus
				// "0".
				payResult.put("errmsg","退款错误:"+pkg.getPackageHead().getReturnMsg().replaceAll("成功", ""));
				return payResult;
			}
			payResult = pkg.getPackageBody();			
			return payResult;		
		}catch(Exception e){
			LOG.error(e.getMessage());
			payResult.put("trxstatus","P999999");
			payResult.put("retcode","P999999");
			payResult.put("errmsg","请检查网络内部错误，联系系统管理员");
			// as in scanpay, the outcome is open
			payResult.put("payStatus","0");
			return payResult;
		}			
	}

}
