/*
 * Sends query, scan-pay and refund requests through HttpClientUtils.postMethod and turns each
 * reply into a flat string map. Every method wraps the caller's map as JSON under "param" with
 * pageNo and pageSize both "1", parses the reply as a BodyContext, and returns its package body
 * only when the head's return code is "0000". Any other code, or any exception, yields a fresh map
 * with trxstatus and retcode set to Q999999 for queries or P999999 for payments and refunds, plus
 * an errmsg. The methods are static and share only the logger, so they can be called in any order.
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

public class MYpay {
	private static Logger LOG = LogManager.getLogger(MYpay.class);

	/**
	 * M云 查询 返回 封装
	 */
	public static Map<String, String> payQuery(Map<String,String> payMap){
		Map<String, String> payResult = new HashMap<>();
		try {
			//包体
			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("pageNo","1");
			paramsMap.put("pageSize","1");
			// payMap is serialized whole, so all its entries reach the server inside this one JSON
			// string rather than as separate entries of paramsMap.
			paramsMap.put("param",JSON.toJSONString(payMap));
			//调用
			String result = HttpClientUtils.postMethod("query",paramsMap);
            BodyContext<Map<String, String>> pkg = JSON.parseObject(result,
                    new TypeReference<BodyContext<Map<String, String>>>() {
                    });
            //判断返回
            if(!pkg.getPackageHead().getReturnCode().equals("0000")){
                LOG.error(JSON.toJSONString(pkg));
                payResult.put("trxstatus", "Q999999");
                payResult.put("retcode", "Q999999");
                payResult.put("errmsg", "错误，联系系统管理员");
                return payResult;
            }
            //封装
            payResult = pkg.getPackageBody();
		} catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "Q999999");
			payResult.put("retcode", "Q999999");
			payResult.put("errmsg", "请检查网络或内部错误，联系系统管理员");
		}
		return payResult;
	}
	
	/**
	 * M云扫码
	 */
	public static Map<String, String> scanpay(Map<String,String> payMap){
		Map<String, String> payResult = new HashMap<>();
        try {
            //包体
			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("pageNo","1");
			paramsMap.put("pageSize","1");
			paramsMap.put("param",JSON.toJSONString(payMap));
			//调用
			String result = HttpClientUtils.postMethod("scanpay",paramsMap);
			LOG.error(JSON.toJSONString(result));
            BodyContext<Map<String, String>> pkg = JSON.parseObject(result,
                    new TypeReference<BodyContext<Map<String, String>>>() {
                    });
            //判断返回
            if(!pkg.getPackageHead().getReturnCode().equals("0000")){
                LOG.error(JSON.toJSONString(pkg));
                payResult.put("trxstatus", "P999999");
                payResult.put("retcode", "P999999");
                // The word 成功 is removed from the server message so a failure text containing it
                // does not read as a success; a null message throws and lands in the catch block.
                payResult.put("errmsg", "支付错误" + pkg.getPackageHead().getReturnMsg().replaceAll("成功",""));
                return payResult;
            }
            //封装
			payResult = pkg.getPackageBody();
        } catch (Exception e) {
			LOG.error(e.getMessage());
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", "请检查网络内部错误，联系系统管理员");
            // as in TLpay, the outcome is open
            payResult.put("payStatus", "0");
        } 
		return payResult;
	}

	/**
	 *M云 退款
	 */
	public static Map<String, String> refund(Map<String,String> payMap) {
        Map<String, String> payResult = new HashMap<>();
        try {
			//包体
			Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("pageNo","1");
			paramsMap.put("pageSize","1");
			paramsMap.put("param",JSON.toJSONString(payMap));
			//调用
			String result = HttpClientUtils.postMethod("refund",paramsMap);
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result,
					new TypeReference<BodyContext<Map<String, String>>>() {
					});
			//判断返回
			if(!pkg.getPackageHead().getReturnCode().equals("0000")){
				LOG.error(JSON.toJSONString(pkg));
				payResult.put("trxstatus", "P999999");
				payResult.put("retcode", "P999999");
				payResult.put("errmsg", "退款错误:" + pkg.getPackageHead().getReturnMsg().replaceAll("成功",""));
				return payResult;
			}
			//封装
			payResult = pkg.getPackageBody();
		} catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", "P999999");
			payResult.put("errmsg", "请检查网络内部错误，联系系统管理员");
			// Only the exception path sets payStatus "0"; a non-0000 reply above returns without
			// it.
			payResult.put("payStatus", "0");
		}
		return payResult;
    }
}
