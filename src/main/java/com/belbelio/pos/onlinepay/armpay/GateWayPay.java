/*
 * Connects the POS to a payment gateway for four operations: barcode payment, refund, payment
 * query and refund query. Each public method first reads the merchant code from POS configuration
 * and stops if it is blank. Otherwise it copies fields from the caller's string map into a request
 * object, posts it through HttpClientUtils and parses the JSON reply into a BodyContext with a
 * head (return code and message) and a body map. That reply is turned into a flat result map with
 * retcode, trxstatus, errmsg, payStatus, trxid, ordertrxid and reqsn. Nothing is shared between
 * calls except the logger.
 */
package com.belbelio.pos.onlinepay.armpay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GateWayPay {
	private static Logger LOG = LogManager.getLogger(GateWayPay.class);

	/**
	 * Returns the map built by parseResult with reqsn added. If the merchant code is blank it
	 * returns payStatus "-1"; a socket failure is retried once, and any other failure gives
	 * buildErrorResult.
	 */
	public static Map<String, String> scanpay(Map<String, String> payMap) {
		Map<String, String> payResult = new HashMap<String, String>();
		PaymentRequest request = new PaymentRequest();
		try {
			String merchantCode = Global.getPosConfigEnv("arm-shop.pay.param","pos.pay.gateway.merchant.code", "");//获取商户号
			// No request is sent in this case, so payStatus "-1" means configuration, not the
			// gateway, stopped the payment.
			if(StringUtils.isBlank(merchantCode)){
				payResult.put("retcode", "P999999");
				payResult.put("errmsg", "商户号未配置");
				payResult.put("trxstatus","P999999");
				payResult.put("payStatus","-1");
				return payResult;
			}
			
			// 请求序列号
			request.setRequestSn(payMap.get("payId"));
			// 订单流水号
			request.setOrderId(payMap.get("reqsn"));
			request.setAuthCode(payMap.get("authcode"));// 付款码
			request.setOrderAmount(payMap.get("trxamt"));
			request.setGoodsName(payMap.get("body"));
			request.setShopName(payMap.get("remark"));
			request.setOrderTime(payMap.get("posDateTime"));
			// 商品详情
			if (StringUtils.isNotEmpty(payMap.get("payGoodsInfo"))) {
				JSONObject payGoodsInfo = JSONObject.parseObject(payMap.get("payGoodsInfo"));
				if (payGoodsInfo != null) {
					// If payGoodsInfo has no goods_detail key, toString on null throws here, and
					// the outer catch returns the generic error map.
					JSONArray payGoodsArray = JSON.parseArray(payGoodsInfo.get("goods_detail").toString());
					if (payGoodsArray != null) {
						JSONArray newGoodsArray=new JSONArray();
						for (int i = 0; i < payGoodsArray.size(); i++) {
							JSONObject object=(JSONObject) payGoodsArray.get(i);
							if(object!=null){
								//大于0的保存
								long price=Math.round(object.getDoubleValue("price"));//价格四舍五入
								if(price>0){//过滤价格为0的商品
									object.put("price", price);
									newGoodsArray.add(object);
								}
							}
						}
						// The new array holds the same element objects, now carrying the rounded
						// prices.
						payGoodsInfo.put("goods_detail", newGoodsArray);//过滤后赋值
					}	
					// The whole payGoodsInfo object, including any keys besides goods_detail, is
					// sent as the extra field.
					request.setExtra(JSONObject.toJSONString(payGoodsInfo));
				}
			}
			request.setMerchantCode(merchantCode);
			request.setShopCode(payMap.get("shopId"));// 门店
			request.setShopNo(payMap.get("shopNo"));// 卖场
			request.setOperateUserId(payMap.get("operateUserId"));// 收银员
			String payway = payMap.get("payWay");
			request.setPayWay(payway);

			// equipmentNo is set only when the setting is exactly "true", but deviceId always
			// carries the machine id.
			String needPosCode = Global.getPosConfigEnv("arm-shop.pay.param","pos.pay.needPosCode", "false");
			if ("true".equals(needPosCode)) {
				request.setEquipmentNo(Global.getMachineId());// 设备编号
			}
			request.setDeviceId(Global.getMachineId());// 设备号
			if(payMap.containsKey("remarks")){
				request.setRemarks(payMap.get("remarks"));
			}			
			
			String result = HttpClientUtils.postMethod("/payment/sync", request);
			// The raw gateway reply is logged in full.
			LOG.error( "pay result============= " + result+"");
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result,
					new TypeReference<BodyContext<Map<String, String>>>() {
					});
			// An empty body is put in place so that parseResult can write result keys into it
			// without a null check.
			if (pkg.getPackageBody() == null) {
				Map<String, String> bodyMap = new HashMap<String, String>();
				pkg.setPackageBody(bodyMap);
			}
			payResult = parseResult(pkg);
			payResult.put("reqsn", payMap.get("reqsn"));
		} catch (SocketException se) {
			// 网络异常时重试一次
			String result = null;
			// request was built outside the try, so the retry posts the same fields once more. Any
			// failure in the retry gives buildErrorResult with payStatus "0".
			try {
				result = HttpClientUtils.postMethod("/payment/sync", request);				
				BodyContext<Map<String, String>> pkg = JSON.parseObject(result,
						new TypeReference<BodyContext<Map<String, String>>>() {
						});
				payResult = parseResult(pkg);
				payResult.put("reqsn", payMap.get("reqsn"));
			} catch (Exception ne) {
				payResult = buildErrorResult();
			}
		} catch (Exception e) {
			// This covers every other exception, including a reply that fails to parse, and yields
			// payStatus "0".
			LOG.error( "调用支付平台出错============",e);
			payResult = buildErrorResult();
		}
		return payResult;
	}

	// 退款
	
	public static Map<String, String> refund(Map<String, String> payMap) {
		// Refund uses salesRefundOrderNo, payId, posDateTime, originalRequestSn, oldtrxid (the
		// gateway order number), trxamt and userId from the caller's map.
		Map<String, String> payResult = new HashMap<String, String>();
		try {
			RefundRequest request = new RefundRequest();
			String merchantCode = Global.getPosConfigEnv("arm-shop.pay.param","pos.pay.gateway.merchant.code", "");//获取商户号
			if(StringUtils.isBlank(merchantCode)){
				payResult.put("retcode", "P999999");
				payResult.put("trxstatus","P999999");
				payResult.put("errmsg", "商户号未配置");
				payResult.put("payStatus","-1");
				return payResult;
			}
			request.setSalesRefundOrderNo(payMap.get("salesRefundOrderNo"));
			request.setMerchantCode(merchantCode);
			request.setRequestSn(payMap.get("payId"));
			request.setPosDateTime(payMap.get("posDateTime"));
		
			request.setOriginalRequestSn(payMap.get("originalRequestSn"));
			request.setPayOrderCode(payMap.get("oldtrxid"));// 网关订单号
			request.setRefundAmount(payMap.get("trxamt"));
			request.setDeviceId(Global.getMachineId());// 设备号
			request.setOperatorId(payMap.get("userId"));// 收银员

			String result = HttpClientUtils.postMethod("/refund", request);
			LOG.error("refund result===========> " + result+"");
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result,
					new TypeReference<BodyContext<Map<String, String>>>() {
					});
			if (pkg.getPackageBody() == null) {
				Map<String, String> bodyMap = new HashMap<String, String>();
				pkg.setPackageBody(bodyMap);
			}
			// A code other than "0000" gives payStatus "4". The gateway's generic message "调用成功"
			// (call succeeded) is replaced with advice to check the refund result in the document
			// list.
			if (!pkg.getPackageHead().getReturnCode().equals("0000")) {
				payResult.put("retcode", "P999999");
				payResult.put("trxstatus","P999999");
				if("调用成功".equals(pkg.getPackageHead().getReturnMsg())){
					payResult.put("errmsg", "退款失败，如果顾客已收到款，请去单据列表中点击查询退款结果");
				}else {
					payResult.put("errmsg", pkg.getPackageHead().getReturnMsg());
				}
				payResult.put("payStatus", "4");
				return payResult;
			}
			// On success the gateway body becomes the result, so its fields pass through. The
			// gateway trxid moves to ordertrxid, and trxid is set to refundCode.
			payResult = pkg.getPackageBody();
			payResult.put("errmsg", pkg.getPackageHead().getReturnMsg());
			payResult.put("ordertrxid", pkg.getPackageBody().get("trxid"));
			payResult.put("trxid", pkg.getPackageBody().get("refundCode"));
			payResult.put("reqsn", payMap.get("reqsn"));
			// String.valueOf turns a missing refundStatus into "null", so only "1" gives trxstatus
			// "0000". A missing status therefore gives P999999 and payStatus "null".
			payResult.put("trxstatus",
					String.valueOf(payResult.get("refundStatus")).equals("1") ? "0000" : "P999999");
			payResult.put("payStatus", String.valueOf(payResult.get("refundStatus")));
		} catch (Exception e) {
			// payStatus "0" here sets a thrown exception apart from a gateway refusal ("4") and a
			// missing merchant code ("-1").
			LOG.error("退款失败=======",e);
			payResult.put("retcode","P999999");
			payResult.put("trxstatus", "P999999");
			payResult.put("errmsg", "请检查网络内部错误，联系系统管理员");
			payResult.put("payStatus","0");
		}
		return payResult;
	}

	// 查询支付结果
	public static Map<String, String> query(Map<String, String> payMap) {
		// Asks for a payment's state by payId and the gateway order number oldtrxid, with query
		// type PAY.
		Map<String, String> payResult = new HashMap<String, String>();
		try {
			String merchantCode = Global.getPosConfigEnv("arm-shop.pay.param","pos.pay.gateway.merchant.code", "");//获取商户号
			if(StringUtils.isBlank(merchantCode)){
				payResult.put("retcode", "P999999");
				payResult.put("errmsg", "商户号未配置");
				payResult.put("trxstatus","P999999");
				payResult.put("payStatus","-1");
				return payResult;
			}
			QueryRequest queryRequest = new QueryRequest();
			queryRequest.setMerchantCode(merchantCode);
			queryRequest.setRequestSn(payMap.get("payId"));
			queryRequest.setTranId(payMap.get("oldtrxid"));
			queryRequest.setQueryType("PAY");
			queryRequest.setDeviceId(Global.getMachineId());// 设备号

			String result = HttpClientUtils.postMethod("/query", queryRequest);
			LOG.error("query result=>>>>>>>>>>>>>"+result+"");
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result,
					new TypeReference<BodyContext<Map<String, String>>>() {
					});
			if (pkg.getPackageBody() == null) {
				Map<String, String> bodyMap = new HashMap<String, String>();
				pkg.setPackageBody(bodyMap);
			}
			// The renaming is done on the body before the return code is checked. On the failure
			// path payResult is a fresh map, so these values are not returned.
			pkg.getPackageBody().put("ordertrxid", pkg.getPackageBody().get("trxid"));
			pkg.getPackageBody().put("trxid", pkg.getPackageBody().get("payOrderCode"));
			if (!pkg.getPackageHead().getReturnCode().equals("0000")) {	
				LOG.error(JSON.toJSONString(pkg));
				payResult.put("retcode", "Q999999");
				payResult.put("trxstatus","Q999999");
				if("调用成功".equals(pkg.getPackageHead().getReturnMsg())){
					payResult.put("errmsg", "支付失败，如果顾客已付款，请点击重新支付");
				} else {
					payResult.put("errmsg", pkg.getPackageHead().getReturnMsg());
				}
				payResult.put("payStatus", "4");
				return payResult;
			}
			payResult = pkg.getPackageBody();
			payResult.put("errmsg", pkg.getPackageHead().getReturnMsg());
			// payStatus "1" maps to trxstatus "0000", and every other value, including a missing
			// one, maps to P999999.
			payResult.put("trxstatus",
					String.valueOf(payResult.get("payStatus")).equals("1") ? "0000" : "P999999");
			payResult.put("reqsn", payMap.get("reqsn"));
			payResult.put("payStatus", String.valueOf(payResult.get("payStatus")));			
		} catch (Exception e) {
			LOG.error(e.getMessage());
			// Query failures use the Q999999 codes, unlike the P999999 codes used by pay and
			// refund.
			payResult.put("trxstatus", "Q999999");
			payResult.put("retcode","Q999999");
			payResult.put("errmsg", "请检查网络或内部错误，联系系统管理员");
			payResult.put("payStatus","0");
		}
		return payResult;
	}

	/**
	 * Converts a pay reply. With code "0000" the body map becomes the result and payStatus chooses
	 * the message: "2" or "3" means waiting for the buyer's password or a wrong password, and "4"
	 * means the payment failed. Any other code gives payStatus "-1" and the gateway message.
	 */
	private static Map<String, String> parseResult(BodyContext<Map<String, String>> pkg) {
		Map<String, String> resultMap = new HashMap<String, String>();
		if (null != pkg && pkg.getPackageHead().getReturnCode().equals("0000")) {
			resultMap = pkg.getPackageBody();
			resultMap.put("trxstatus",
					String.valueOf(resultMap.get("payStatus")).equals("1") ? "0000" : "P999999");
			if ("3".equals(String.valueOf(resultMap.get("payStatus"))) || "2".equals(String.valueOf(resultMap.get("payStatus")))) {
				resultMap.put("errmsg", "等待买家输入密码或者密码输入错误");
			} else if ("4".equals(String.valueOf(resultMap.get("payStatus")))){
				if ("调用成功".equals(pkg.getPackageHead().getReturnMsg())) {
					resultMap.put("errmsg", "支付失败，如果顾客已付款，请点击重新支付");
				} else {
					resultMap.put("errmsg", pkg.getPackageHead().getReturnMsg());
				}
			} else {
				resultMap.put("errmsg", pkg.getPackageHead().getReturnMsg());
			}
			// trxid must be copied to ordertrxid before the next line overwrites it with
			// payOrderCode.
			resultMap.put("ordertrxid", resultMap.get("trxid"));
			resultMap.put("trxid", pkg.getPackageBody().get("payOrderCode"));
			resultMap.put("payStatus", String.valueOf(pkg.getPackageBody().get("payStatus")));
		} else {
			resultMap.put("retcode", "P999999");
			resultMap.put("trxstatus", "P999999");
			resultMap.put("errmsg", pkg.getPackageHead().getReturnMsg());
			resultMap.put("payStatus","-1");
		}
		return resultMap;
	}

	/**
	 * Builds the map returned when a pay call throws. Its payStatus is "0", as opposed to "-1" for
	 * a rejected reply.
	 */
	private static Map<String, String> buildErrorResult() {
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("trxstatus", "P999999");
		resultMap.put("retcode","P999999");
		resultMap.put("errmsg", "请检查网络内部错误，联系系统管理员");
		resultMap.put("payStatus", "0");
		return resultMap;
	}
	
	//查询退款结果
	public static Map<String, String> queryRefund(Map<String, String> payMap) {
		// Looks up a refund by payId alone with query type REFUND; no gateway order number is
		// sent.
		Map<String, String> payResult = new HashMap<String, String>();
		try {
			String merchantCode = Global.getPosConfigEnv("arm-shop.pay.param","pos.pay.gateway.merchant.code", "");//获取商户号
			if(StringUtils.isBlank(merchantCode)){
				payResult.put("retcode", "P999999");
				payResult.put("errmsg", "商户号未配置");
				payResult.put("trxstatus","P999999");
				payResult.put("payStatus","-1");
				return payResult;
			}
			
			QueryRequest queryRequest = new QueryRequest();
			queryRequest.setMerchantCode(merchantCode);
			queryRequest.setRequestSn(payMap.get("payId"));
			queryRequest.setQueryType("REFUND");
			queryRequest.setDeviceId(Global.getMachineId());// 设备号

			String result = HttpClientUtils.postMethod("/query", queryRequest);
			LOG.error("queryRefund result=>>>>>>>>>>>>>" + result+"");
			BodyContext<Map<String, String>> pkg = JSON.parseObject(result,
					new TypeReference<BodyContext<Map<String, String>>>() {
					});
			if (pkg.getPackageBody() == null) {
				Map<String, String> bodyMap = new HashMap<String, String>();
				pkg.setPackageBody(bodyMap);
			}
			// A code other than "0000" gives payStatus "4", and the generic "调用成功" message becomes
			// advice to check the refund result.
			if (!pkg.getPackageHead().getReturnCode().equals("0000")) {
				payResult.put("retcode", "P999999");
				payResult.put("trxstatus","P999999");
				payResult.put("errmsg", pkg.getPackageHead().getReturnMsg().replaceAll("成功", ""));
				if ("调用成功".equals(pkg.getPackageHead().getReturnMsg())) {
					payResult.put("errmsg", "退款失败，如果顾客已收到款，请去单据列表中点击查询退款结果");
				} else {
					payResult.put("errmsg", pkg.getPackageHead().getReturnMsg());
				}
				payResult.put("payStatus", "4");
				return payResult;
			}
			// Mirrors the refund success path: trxid moves to ordertrxid, refundCode becomes
			// trxid, and refundStatus "1" alone gives trxstatus "0000".
			payResult = pkg.getPackageBody();
			payResult.put("ordertrxid", pkg.getPackageBody().get("trxid"));
			payResult.put("errmsg", pkg.getPackageHead().getReturnMsg());
			payResult.put("trxid", pkg.getPackageBody().get("refundCode"));
			payResult.put("reqsn", payMap.get("reqsn"));
			payResult.put("trxstatus", String.valueOf(payResult.get("refundStatus")).equals("1") ? "0000" : "P999999");
			payResult.put("payStatus", String.valueOf(payResult.get("refundStatus")));
		} catch (Exception e) {
			LOG.error("查询退款失败=======",e);
			payResult.put("retcode","P999999");
			payResult.put("trxstatus", "P999999");
			payResult.put("errmsg", "请检查网络内部错误，联系系统管理员");
			payResult.put("payStatus", "0");
		}
		return payResult;
	}

}
