/*
 * Drives a MIS card terminal through MisPosJwInf's misposTrans call for three operations: payment,
 * refund and transaction query. Each public operation builds a fixed-width request string with its
 * Init helper, passes it with a 2500-byte reply buffer to the terminal, decodes the reply by fixed
 * offsets in resultParse and returns a string map whose trxstatus is 0000 on success. On success
 * setTrxId packs reply fields into a trxid string, and getTrxId unpacks that same layout from an
 * oldtrxid so refunds and queries can address the original transaction. scanpay can run payQuery
 * first for a repeated payment, and both derive the same misNo from reqsn.
 */
package com.belbelio.pos.onlinepay;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.login.User;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class MisPosJwPay {

	private static Logger LOG = LogManager.getLogger(MisPosJwPay.class);

	/**
	 * Packs the reply fields of a successful transaction into one identifier and stores it under
	 * both trxid and chnltrxid; getTrxId reads this layout back, so any change to widths or order
	 * here must be mirrored there. Fields are right-padded by addStr and never cut, so a value
	 * longer than its slot shifts everything after it. A null map is ignored.
	 */
	public static void setTrxId(Map<String, String> paraMap) {
		if (paraMap != null) {
			String qRTradeNo = paraMap.containsKey("qRTradeNo") ? paraMap.get("qRTradeNo") : "";
			String misNo = paraMap.containsKey("misNo") ? paraMap.get("misNo") : "";
			StringBuilder sb = new StringBuilder();
			// A non-empty QR trade number selects the QR layout, marked by the literal type 46 at
			// offsets 8-9; otherwise the card layout uses the map's transType, defaulting to 05
			// only when the key is absent.
			if (!StringUtils.isNullOrEmpty(qRTradeNo)) {
				String bankCardNo = paraMap.containsKey("bankCardNo") ? paraMap.get("bankCardNo") : "";
				// Only the last four card digits are kept; a shorter number is padded with spaces
				// to four, which getTrxId trims away again.
				if (bankCardNo.length() > 4) {
					bankCardNo = bankCardNo.substring(bankCardNo.length() - 4);
				}
				// Example: an 8-character findDate, misNo 3ie3j4, channel 1, card ending 6789 and
				// QR number Q1 give findDate + 46 + 3ie3j4 + 1 + 6789 + Q1, so the QR number
				// starts at offset 21. A missing misNo becomes 000000, since addStr pads an empty
				// value entirely with the fill character.
				sb.append(addStr(paraMap.get("findDate"), 8, "0")).append("46").append(addStr(misNo, 6, "0")).append(addStr(paraMap.get("transChannel"), 1, " "))
						.append(addStr(bankCardNo, 4, " ")).append(paraMap.get("qRTradeNo"));
			} else {
				String transType = paraMap.containsKey("transType") ? paraMap.get("transType") : "05";
				// Card layout: date(8), type(2), misNo(6), refdata(8), then posNo unpadded to the
				// end, so posNo starts at offset 24.
				sb.append(addStr(paraMap.get("findDate"), 8, "0")).append(addStr(transType, 2, "0")).append(addStr(misNo, 6, "0")).append(addStr(paraMap.get("refdata"), 8, "0"))
						.append(paraMap.get("posNo"));
			}
			paraMap.put("trxid", sb.toString());
			paraMap.put("chnltrxid", sb.toString());
		}
	}

	/**
	 * Splits an oldtrxid built by setTrxId back into its fields by fixed offsets and trims each,
	 * so space padding is dropped while zero padding on date, misNo or refdata stays. Returns an
	 * empty map, never null, when the map is null or has no oldtrxid. An id shorter than the
	 * offsets it needs makes substring throw StringIndexOutOfBoundsException, which reaches the
	 * catch blocks of refund or payQuery.
	 */
	public static Map<String, String> getTrxId(Map<String, String> paraMap) {
		Map<String, String> retMap = new HashMap<>();
		if (paraMap != null) {
			String trxId = paraMap.containsKey("oldtrxid") ? paraMap.get("oldtrxid") : "";
			if (!StringUtils.isNullOrEmpty(trxId)) {
				retMap.put("findDate", trxId.substring(0, 8).trim());
				String transType = trxId.substring(8, 10).trim();
				retMap.put("transType", transType);
				retMap.put("misNo", trxId.substring(10, 16).trim());
				// Type 46 marks the QR layout written by setTrxId; every other type is read as the
				// card layout.
				if ("46".equals(transType)) {
					retMap.put("transChannel", trxId.substring(16, 17).trim());
					retMap.put("bankCardNo", trxId.substring(17, 21).trim());
					retMap.put("qRTradeNo", trxId.substring(21).trim());
				} else {
					retMap.put("refdata", trxId.substring(16, 24).trim());
					retMap.put("posNo", trxId.substring(24).trim());
				}
			}
		}
		return retMap;
	}

	/**
	 * Takes a payment on the terminal and returns the result map. When repeatPay is "true" it
	 * first asks payQuery whether an earlier attempt already succeeded and returns that result if
	 * so; any other query outcome, errors included, is dropped and a fresh payment is sent.
	 * Exceptions from building the request, such as a non-integer trxamt or no current user, are
	 * caught and reported as P999999 rather than thrown.
	 */
	public static Map<String, String> scanpay(Map<String, String> payMap) throws Exception {
		Map<String, String> payResult = new HashMap<>();
		if ("true".equals(payMap.get("repeatPay"))) {
			payResult = payQuery(payMap);
			// payQuery sets trxstatus on every path, so this lookup cannot return null.
			if (payResult.get("trxstatus").equals("0000")) {
				return payResult;
			}
			// If scanpayInit then throws, the catch blocks write into this cleared map, so no
			// query fields end up in the error result.
			payResult.clear();
		}
		try {
			// 调用刷卡机支付功能
			String requestStr = scanpayInit(payMap);
			// resultParse reads offsets up to 2421, so every getStr offset plus length must stay
			// within these 2500 bytes.
			byte[] response = new byte[2500];
			int iResult = MisPosJwInf.MisPosJwInfDll.Instance.misposTrans(requestStr.getBytes(), response);
			payResult = resultParse(response, "scanpay");
			// Any non-zero return counts as a call failure here, while refund and payQuery treat
			// only negative values so. The parsed reply still supplies the error text, and a
			// message containing 系统错误( is replaced with one saying a system error occurred or no
			// payment password was entered.
			if (iResult != 0) {
				String errMsg = payResult.get("errmsg");
				payResult.put("trxstatus", "P999999");
				payResult.put("retcode", payResult.get("trxstatus"));
				if (!StringUtils.isNullOrEmpty(errMsg) && errMsg.indexOf("系统错误(") > -1) {
					errMsg = "系统错误或未输入支付密码";
				}
				payResult.put("errmsg", "刷卡机调用错误:" + errMsg);
				return payResult;
			} else {
				// resultParse yields only 0000 or P999999, so on this path every failure has its
				// slip fields blanked and, in the next block, its message prefixed with 交易失败.
				if (!payResult.get("trxstatus").equals("0000")) {
					payResult.put("trace", "");
					payResult.put("finTime", "");
					payResult.put("refdata", "");
				}
				if (payResult.get("trxstatus").equals("P999999")) {
					String errMsg = payResult.get("errmsg");
					payResult.put("trxstatus", "P999999");
					payResult.put("retcode", payResult.get("trxstatus"));
					payResult.put("errmsg", " 交易失败:" + errMsg);
				}
				if (payResult.get("trxstatus").equals("0000")) {
					// resultParse sets no reqsn key, so the request's reqsn is copied into the
					// result here.
					if (StringUtils.isNullOrEmpty(payResult.get("reqsn"))) {
						payResult.put("reqsn", payMap.get("reqsn"));
					}
					payResult.put("misNo", payMap.get("misNo"));
					// misNo comes from payMap, where scanpayInit stored it; getTrxId expects the
					// resulting trxid layout when it later arrives back as oldtrxid.
					setTrxId(payResult);
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", payResult.get("trxstatus"));
			payResult.put("errmsg", e.getMessage());
		} catch (Throwable e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", payResult.get("trxstatus"));
			payResult.put("errmsg", "加载工行MIS支付功能失败，请联系管理员");

		}

		return payResult;
	}

	/**
	 * Refunds an earlier transaction identified by payMap's oldtrxid. A missing or too-short
	 * oldtrxid, or a non-integer trxamt, throws inside refundInit and ends in the P999999 catch
	 * result. Only a negative terminal return counts as a call failure; otherwise the reply's
	 * status decides, and a failed refund returns early with blanked slip fields and a 退款失败
	 * prefix.
	 */
	public static Map<String, String> refund(Map<String, String> payMap) {
		Map<String, String> payResult = new HashMap<>();
		try {
			String requestStr = refundInit(payMap);
			byte[] response = new byte[2500];
			int iResult = MisPosJwInf.MisPosJwInfDll.Instance.misposTrans(requestStr.getBytes(), response);
			payResult = resultParse(response, "refund");
			if (iResult < 0) {
				String errMsg = payResult.get("errmsg");
				payResult.put("trxstatus", "P999999");
				payResult.put("retcode", payResult.get("trxstatus"));
				payResult.put("errmsg", "刷卡机调用错误:" + errMsg);
				return payResult;
			}
			if (!payResult.get("trxstatus").equals("0000")) {
				payResult.put("trace", "");
				payResult.put("finTime", "");
				payResult.put("refdata", "");

				String errMsg = payResult.get("errmsg");
				payResult.put("errmsg", " 退款失败:" + errMsg);
				return payResult;
			}
			if (StringUtils.isNullOrEmpty(payResult.get("reqsn"))) {
				payResult.put("reqsn", payMap.get("reqsn"));
			}
			// The result has no misNo key, so setTrxId fills the misNo slot of the new trxid with
			// 000000.
			setTrxId(payResult);
		} catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", payResult.get("trxstatus"));
			payResult.put("errmsg", e.getMessage());

		} catch (Throwable e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", payResult.get("trxstatus"));
			payResult.put("errmsg", "加载工行MIS支付功能失败，请联系管理员");

		}
		return payResult;
	}

	/**
	 * Looks up an earlier transaction on the terminal by its voucher number misNo, which
	 * payQueryInit takes from oldtrxid or derives from reqsn. Unlike refund, a non-0000 status
	 * does not return early: the message gets a 查询失败 prefix and the map is returned as is.
	 * Exceptions here use status Q999999, which scanpay treats like any other non-0000 status and
	 * goes on to pay.
	 */
	public static Map<String, String> payQuery(Map<String, String> payMap) throws Exception {
		Map<String, String> payResult = new HashMap<>();
		payResult.put("trxstatus", "P999997");
		payResult.put("errmsg", "请与顾客确认是否支付成功，如确认已成功请在ERP系统内修复单据");
		payResult.put("retcode", "P999998");
		try {
			String requestStr = payQueryInit(payMap);
			byte[] response = new byte[2500];
			int iResult = MisPosJwInf.MisPosJwInfDll.Instance.misposTrans(requestStr.getBytes(), response);
			payResult = resultParse(response, "payQuery");
			payResult.put("reqsn", payMap.get("reqsn"));
			if (iResult < 0) {
				String errMsg = payResult.get("errmsg");
				payResult.put("trxstatus", "P999999");
				payResult.put("retcode", payResult.get("trxstatus"));
				payResult.put("errmsg", "刷卡机调用错误:" + errMsg);
				return payResult;
			}
			if (!payResult.get("trxstatus").equals("0000")) {
				payResult.put("trace", "");
				payResult.put("finTime", "");
				payResult.put("refdata", "");

				String errMsg = payResult.get("errmsg");
				payResult.put("errmsg", " 查询失败:" + errMsg);
			} else {
				// payQueryInit wrote misNo into payMap, so the rebuilt trxid carries the voucher
				// number that was queried.
				payResult.put("misNo", payMap.get("misNo"));
				setTrxId(payResult);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "Q999999");
			payResult.put("retcode", payResult.get("trxstatus"));
			payResult.put("errmsg", e.getMessage());

		} catch (Throwable e) {
			LOG.error(e.getMessage());
			payResult.put("trxstatus", "Q999999");
			payResult.put("retcode", payResult.get("trxstatus"));
			payResult.put("errmsg", "加载工行MIS支付功能失败，请联系管理员");

		}
		return payResult;
	}

	/**
	 * Decodes the terminal reply by fixed byte offsets into a string map, each field read by
	 * getStr as trimmed GBK text. Only the two bytes at offset 218 decide the outcome: 00 maps to
	 * trxstatus 0000 with retCode SUCCESS, anything else to P999999 with FAILED. The retCode key
	 * differs in case from the retcode key the callers set, so both can appear in one map.
	 */
	private static Map<String, String> resultParse(byte[] response, String opr) throws UnsupportedEncodingException {

		Map<String, String> payResult = new HashMap<>();
		byte[] data = response;
		LOG.error("resultParse=" + new String(response, "GBK"));
		if (StringUtils.isNullOrEmpty(new String(data))) {
			payResult.put("trxstatus", "P999999");
			payResult.put("retcode", payResult.get("trxstatus"));
			payResult.put("errmsg", "刷卡机调用返回为空");
			return payResult;
		}
		String retCode = getStr(data, 218, 2);
		if (retCode.equals("00")) {
			payResult.put("retCode", "SUCCESS");
			payResult.put("trxstatus", "0000");
		} else {
			payResult.put("retCode", "FAILED");
			payResult.put("trxstatus", "P999999");
		}
		payResult.put("brankCode", getStr(data, 626, 40));
		payResult.put("bankCardNo", getStr(data, 2, 19));
		payResult.put("refdata", getStr(data, 204, 8));// 交易参考号
		payResult.put("trace", getStr(data, 610, 6));
		payResult.put("realPay", getStr(data, 21, 12)); // 刷卡金额
		payResult.put("errmsg", getStr(data, 1506, 100)); // 错误信息
		payResult.put("qRTradeNo", getStr(data, 2048, 50));
		payResult.put("cusid", getStr(data, 235, 12));
		payResult.put("posNo", getStr(data, 220, 15));
		payResult.put("transType", getStr(data, 0, 2));
		payResult.put("transName", getStr(data, 666, 20));
		payResult.put("transChannel", getStr(data, 2421, 1)); // 其他渠道标识 0 银联 1 微信
		payResult.put("findDate", getStr(data, 51, 8)); // 原交易日期
		payResult.put("finTime", getStr(data, 45, 6)); // 原交易时间
		LOG.error(JSON.toJSON(payResult));
		return payResult;
	}

	// 0 交易类型
	// 01 消费撤销（被撤消的原消费不能为预授权类）
	// 02 消费
	// 03（预）授权撤消
	// 04 退款
	// 05 预授权
	// 06 预授权完成
	// 07 预授权完成撤消
	// 08 消费类整单撤消（被撤消的原消费不能为预授权类）
	// 09 EC预授权（预留）
	// 10 EC预授权完成（预留）
	// 11 EC预授权撤销（预留）
	// 12 EC预授权完成撤销（预留）
	// 14 余额查询
	// 21 消费（多次授权）
	// 22 预授权（多次授权）
	// 25 分期付款消费
	// 26 分期付款授权
	private static String scanpayInit(Map<String, String> payMap) throws Exception {

		// Builds the fixed-width request with type code 05; the field widths add up to 1475
		// characters when every value fits its slot, and the leading number in each trailing
		// comment is the field's offset. It also derives the voucher number misNo and stores it in
		// payMap, where scanpay picks it up after a successful payment.
		String payway = payMap.get("payWay");
		String reqsn = payMap.get("reqsn");
		String authcode = payMap.get("authcode");
		String trxamt = payMap.get("trxamt");
		String misNo = "";
		try {
			if (!StringUtils.isNullOrEmpty(reqsn) && reqsn.length() > 14) {
				// misNo is the two characters at reqsn offsets 7-8 plus its last seven, read as a
				// decimal number and rewritten in base 32 to fit the six-character voucher field.
				// Example: 12 and 0000100 give 120000100, which is 3ie3j4 in base 32; nine decimal
				// digits never need more than six base-32 digits, since 32^6 exceeds 999999999.
				// payQueryInit repeats this, so the same reqsn yields the same misNo.
				misNo = reqsn.substring(7, 9) + reqsn.substring(reqsn.length() - 7);
			} else {
				// A reqsn of 14 characters or fewer falls back to PosUtils.getFixLenthString(6),
				// whose result must also parse as a long.
				misNo = PosUtils.getFixLenthString(6);
			}
			misNo = Long.toString(Long.valueOf(misNo), 32);
			// addStr pads on the right, so a base-32 value shorter than six characters gets
			// trailing zeros.
			misNo = addStr(misNo, 6, "0");
		} catch (Exception ee) {
			// The failure is only logged: misNo keeps whatever string was assigned before the
			// exception, unconverted, and the request is still built.
			LOG.error("misNo获取出错", ee);
		}
		payMap.put("misNo", misNo);
		// Taken from the shared Global context; a null user fails at getShopCode below with
		// NullPointerException, which scanpay catches.
		User currentUser = (User) Global.getContext("currentUser");
		if (StringUtils.isNullOrEmpty(trxamt)) {
			trxamt = "0";
		}
		String request = "";
		request = request + "05"; // 0 交易类型[C 2] 默认0
		request = request + addStr("", 4, " "); // 2 转移内容 [C 4] 默认空
		// trxamt must be a plain integer string: 1500 becomes 000000001500, while 12.50 makes
		// Integer.parseInt throw NumberFormatException.
		request = request + String.format("%012d", Integer.parseInt(trxamt)); // 6交易金额[C 12]
		request = request + addStr("", 12, "0"); // 18 补充交易金额[C 12]默认0
		request = request + addStr("", 8, " "); // 30 日期[C 8] 格式YYYYMMDD 如默认为当天，原交易日期：当第3位定义为21、23、25时 返回原交易的批次号和凭证号，打印交易凭条。
		request = request + addStr(misNo, 6, "0"); // 38 凭证号[C 6] 默认空
		request = request + addStr("", 19, " "); // 44 卡号/账号[C 19] 默认空，若填写金额为补充金额 如需查询的会员卡号。
		request = request + addStr("", 4, " "); // 63 卡有效期[C 4] 格式YYMM 默认空 
		request = request + addStr("", 37, " "); // 67 磁道信息[C 37] 默认空
		request = request + addStr("", 104, " "); // 104 二磁道信息 [C 104] 默认空
		request = request + addStr("", 8, " "); // 208 原交易参考号[C 8] 默认空
		request = request + addStr("", 6, " "); // 216 原凭证号[C 6] 默认空
		request = request + addStr("", 12, " "); // 222 原交易金额 [C 12] 默认空
		request = request + addStr("", 15, " "); // 234 多收单机构号[C 15] 默认空
		request = request + addStr("", 2, " "); // 249 是否支持联机EMV操作[C 2]默认空
		request = request + addStr("", 256, " "); // 251 55域MIS差异规则消息[C 256]65域通用规则消息（发送方组MAP）
		// [C 256]
		request = request + addStr("", 256, " "); // 507 55域MIS差异规则消息[C 256]55域通用规则消息（发送方组MAP）[C 256]
		request = request + addStr("", 50, " "); // 763 商户自定义字段1[C 50] 商户自定义字段1 可填写商户流水号 返回原样返回
		request = request + addStr("", 50, " "); // 813 商户自定义字段2[C
													// 50]默认空...47不需要
		request = request + addStr("", 512, " "); // 863 商户自定义字段3[C 512]
													// 默认空
		// 重复交易 0 重复提交 1 重复打印 2 通参下载 3 TLE下载密钥(TLE发送的密钥) 4 凭证更新 5 工作密钥下载 6 公参下载
		// 7 IC卡参数下载 8 消费、消费撤销 9 预授权 10 预授权完成 11 余额查询 12 离线消费入账
		String billInfo = reqsn + "-" + currentUser.getShopCode();
		// The 60-character field carries reqsn and the shop code joined by a hyphen.
		request = request + addStr(billInfo, 60, " "); // 1375 商户自定义字段4[C 60] 默认空
		request = request + addStr(Global.getMachineId(), 20, " "); // 1435 POS机号[C 20]
		request = request + addStr(currentUser.getId(), 20, " "); // 1455 操作员号[C 20]
		LOG.error("scanpayInit=[" + request + "]");
		return request;
	}

	private static String refundInit(Map<String, String> payMap) throws Exception {

		// Builds the refund request from oldtrxid, which getTrxId splits into original date, type,
		// reference, terminal number, card digits and QR number. A QR original (type 46) gets
		// request type 47 with the amount; any other gets type 04, whose amount is left blank when
		// the original date equals Global.getDate() and isAllRefundGoods is "true". The original
		// terminal number fills the 15-character field at offset 234, card digits and QR number
		// the first two merchant fields.
		String payway = payMap.get("payWay");
		String trxamt = payMap.get("trxamt");
		String oldtrxid = payMap.get("oldtrxid");
		String isAllRefundGoods = payMap.get("isAllRefundGoods");
		String reqsn = payMap.get("reqsn");
		if (StringUtils.isNullOrEmpty(oldtrxid)) {
			throw new Exception("商户订单号错误");
		}
		// getTrxId reads payMap's oldtrxid; a too-short id throws StringIndexOutOfBoundsException
		// here, which refund catches.
		Map<String, String> trxIdMap = getTrxId(payMap);
		if (trxIdMap == null) {
			throw new Exception("商户订单号解析出错");
		}
		LOG.error("trxIdMap" + JSON.toJSONString(trxIdMap) + " isAllRefundGoods:" + isAllRefundGoods);
		String oldTransType = trxIdMap.containsKey("transType") ? trxIdMap.get("transType") : "";
		String oldReference = trxIdMap.containsKey("refdata") ? trxIdMap.get("refdata") : "";
		String oldtrxDate = trxIdMap.containsKey("findDate") ? trxIdMap.get("findDate") : "";
		String oldQRTradeNo = trxIdMap.containsKey("qRTradeNo") ? trxIdMap.get("qRTradeNo") : "";
		String oldBankCode = trxIdMap.containsKey("bankCardNo") ? trxIdMap.get("bankCardNo") : "";
		String oldTerNo = trxIdMap.containsKey("posNo") ? trxIdMap.get("posNo") : "";
		if (StringUtils.isNullOrEmpty(trxamt)) {
			trxamt = "0";
		}
		User currentUser = (User) Global.getContext("currentUser");
		String request = "";
		if ("46".equals(oldTransType)) {
			request = request + "47"; // 0 交易类型[C 2]
			request = request + addStr("", 4, " "); // 2 转移内容 [C 4]默认0.S1不需要
			request = request + String.format("%012d", Integer.parseInt(trxamt)); // 6交易金额[C
																					// 12]失败时金额不符
		} else {
			request = request + "04"; // 0 交易类型[C 2]
			request = request + addStr("", 4, " "); // 2 转移内容 [C 4]默认0.S1不需要
			if (Global.getDate().equals(oldtrxDate) && "true".equals(isAllRefundGoods)) {
				request = request + addStr("", 12, " "); // 全退
			} else {
				request = request + String.format("%012d", Integer.parseInt(trxamt)); // 6交易金额[C
																						// 12]失败时金额不符
			}
		}
		request = request + addStr("", 12, " "); // 18 补充交易金额[C 12]
		// Unlike the sale, the date field carries the original transaction date taken from
		// oldtrxid.
		request = request + addStr(oldtrxDate, 8, " "); // 30 日期[C 8] 格式YYYYMMDD 如默认为当天，原交易日期：当第3位定义为21、23、25时
														// 返回原交易的批次号和凭证号，打印交易凭条。
		request = request + addStr("", 6, " "); // 38 凭证号[C 6] 默认空
		request = request + addStr("", 19, " "); // 44 卡号/账号[C 19] 默认空，若填写金额为补充金额
													// 如需查询的会员卡号。
		request = request + addStr("", 4, " "); // 63 卡有效期[C 4] 格式YYMM 默认空
		request = request + addStr("", 37, " "); // 67 磁道信息[C 37] 默认空
		request = request + addStr("", 104, " "); // 104 二磁道信息 [C 104] 默认空
		request = request + addStr(oldReference, 8, " "); // 208 原交易参考号[C 8] 默认空
		request = request + addStr("", 6, " "); // 216 原凭证号[C 6] 默认空
		request = request + addStr("", 12, " "); // 222 原交易金额 [C 12] 默认空
		request = request + addStr(oldTerNo, 15, " "); // 234 原多收单机构号[C 15] 默认空
		request = request + addStr("", 2, " "); // 249 是否支持联机EMV操作[C 2]默认空
		request = request + addStr("", 256, " "); // 251 55域MIS差异规则消息[C 256]65域通用规则消息（发送方组MAP）
													// [C 256]
		request = request + addStr("", 256, " "); // 507 55域MIS差异规则消息[C 256]55域通用规则消息（发送方组MAP）[C
													// 256]
		request = request + addStr(oldBankCode, 50, " "); // 763 商户自定义字段1[C 50] 原交易银行编码
		request = request + addStr(oldQRTradeNo, 50, " "); // 813 商户自定义字段2[C 50] 原交易C
															// 二维码中的流水号
		request = request + addStr("", 512, " "); // 863 商户自定义字段3[C 512] 默认空
		// 重复交易 0 重复提交 1 重复打印 2 通参下载 3 TLE下载密钥(TLE发送的密钥) 4 凭证更新 5 工作密钥下载 6 公参下载
		// 7 IC卡参数下载 8 消费、消费撤销 9 预授权 10 预授权完成 11 余额查询 12 离线消费入账
		String billInfo = reqsn + "-" + currentUser.getShopCode();
		request = request + addStr(billInfo, 60, " "); // 1375 商户自定义字段4[C 60] 默认空..47
		request = request + addStr(Global.getMachineId(), 20, " "); // 1435 POS机号[C 20]
		request = request + addStr(currentUser.getId(), 20, " "); // 1455 操作员号[C 20]
		LOG.error("refundInit=[" + request + "]");
		return request;
	}

	private static String payQueryInit(Map<String, String> payMap) throws Exception {

		// Builds the voucher-history query, type 16, keyed by misNo plus terminal and operator
		// ids; amount, date and reference fields stay blank. misNo comes from oldtrxid when given,
		// otherwise from reqsn by the same base-32 derivation as scanpayInit, and is written back
		// to payMap for payQuery. At least one of oldtrxid and reqsn is required, and the method
		// throws when no misNo can be obtained.
		String payway = payMap.get("payWay");
		String reqsn = payMap.get("reqsn");
		String authcode = payMap.get("authcode");
		String trxamt = payMap.get("trxamt");
		String oldtrxid = payMap.get("oldtrxid");
		if (StringUtils.isNullOrEmpty(oldtrxid) && StringUtils.isNullOrEmpty(reqsn)) {
			throw new Exception("商户订单号错误");
		}
		Map<String, String> trxIdMap = getTrxId(payMap);
		if (trxIdMap == null && StringUtils.isNullOrEmpty(reqsn)) {
			throw new Exception("商户订单号解析出错");
		}
		// Without oldtrxid getTrxId returns an empty map, so misNo starts empty and is derived
		// from reqsn below.
		String misNo = trxIdMap != null && trxIdMap.containsKey("misNo") ? trxIdMap.get("misNo") : "";
		if (StringUtils.isNullOrEmpty(misNo)) {
			try {
				// There is no fallback here: a reqsn of 14 characters or fewer leaves misNo empty
				// and the check below throws.
				if (!StringUtils.isNullOrEmpty(reqsn) && reqsn.length() > 14) {
					misNo = reqsn.substring(7, 9) + reqsn.substring(reqsn.length() - 7);
					misNo = Long.toString(Long.valueOf(misNo), 32);
					misNo = addStr(misNo, 6, "0");
				}
			} catch (Exception ee) {
				LOG.error("misNo获取出错", ee);
			}
		}
		payMap.put("misNo", misNo);
		if (StringUtils.isNullOrEmpty(misNo)) {
			throw new Exception("商户流水号错误");
		}
		User currentUser = (User) Global.getContext("currentUser");
		// mis凭证历史查询
		// 商户进行刷卡失败后可直接通过该交易查询该笔交易是否成功。若服务器上查询不到该流水，
		// 表示该笔交易在MIS系统无记录，通常可认为该笔交易并没有成功，属正常。
		String request = "";
		request = request + "16"; // 0 交易类型[C 2] 默认0
		request = request + addStr("", 4, " "); // 2 转移内容 [C 4] 默认空
		request = request + addStr("", 12, " "); // 6交易金额[C 12]
		request = request + addStr("", 12, " "); // 18 补充交易金额[C 12]
		request = request + addStr("", 8, " "); // 30 日期[C 8] 格式YYYYMMDD 如默认为当天，原交易日期：当第3位定义为21、23、25时
												// 返回原交易的批次号和凭证号，打印交易凭条。
		request = request + addStr(misNo, 6, "0"); // 38 凭证号[C 6] 默认空
		request = request + addStr("", 19, " "); // 44 卡号/账号[C 19] 默认空，若填写金额为补充金额
													// 如需查询的会员卡号。
		request = request + addStr("", 4, " "); // 63 卡有效期[C 4] 格式YYMM 默认空
		request = request + addStr("", 37, " "); // 67 磁道信息[C 37] 默认空
		request = request + addStr("", 104, " "); // 104 二磁道信息 [C 104] 默认空
		request = request + addStr("", 8, " "); // 208 原交易参考号[C 8] 默认空
		request = request + addStr("", 6, " "); // 216 原凭证号[C 6] 默认空
		request = request + addStr("", 12, " "); // 222 原交易金额 [C 12] 默认空
		request = request + addStr("", 15, " "); // 234 多收单机构号[C 15] 默认空
		request = request + addStr("", 2, " "); // 249 是否支持联机EMV操作[C 2]默认空
		request = request + addStr("", 256, " "); // 251 55域MIS差异规则消息[C 256]65域通用规则消息（发送方组MAP）
													// [C 256]
		request = request + addStr("", 256, " "); // 507 55域MIS差异规则消息[C 256]55域通用规则消息（发送方组MAP）[C
													// 256]
		request = request + addStr("", 50, " "); // 763 商户自定义字段1[C 50] 商户自定义字段1 可填写商户流水号 返回原样返回
		request = request + addStr("", 50, " "); // 813 商户自定义字段2[C 50] 默认空...47不需要
		request = request + addStr("", 512, " "); // 863 商户自定义字段3[C 512] 默认空..47不需要
		// 重复交易 0 重复提交 1 重复打印 2 通参下载 3 TLE下载密钥(TLE发送的密钥) 4 凭证更新 5 工作密钥下载 6 公参下载
		// 7 IC卡参数下载 8 消费、消费撤销 9 预授权 10 预授权完成 11 余额查询 12 离线消费入账
		request = request + addStr("", 60, " "); // 1375 商户自定义字段4[C 60] 默认空..47不需要
		request = request + addStr(Global.getMachineId(), 20, " "); // 1435 POS机号[C 20]
		request = request + addStr(currentUser.getId(), 20, " "); // 1455 操作员号[C 20]
		LOG.error("payQueryInit=[" + request + "]");
		return request;
	}

	/**
	 * Right-pads str, with null or empty treated as "", by appending addValue until the original
	 * length reaches addCount; a null or empty addValue means a space. It never truncates, so a
	 * value at or above addCount returns unchanged and fixed-width callers rely on values fitting.
	 * Example: addStr("7", 6, "0") gives 700000 and addStr(null, 4, " ") four spaces. A
	 * multi-character addValue is appended whole each time, making the result longer than
	 * addCount.
	 */
	public static String addStr(String str, int addCount, String addValue) {
		String resultStr = str;
		if (StringUtils.isNullOrEmpty(str)) {
			resultStr = "";
		}
		addCount = addCount - resultStr.length();
		if (StringUtils.isNullOrEmpty(addValue)) {
			addValue = " ";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(resultStr);
		for (int i = 0; i < addCount; i++) {
			sb.append(addValue);
		}
		return sb.toString();
	}

	/**
	 * Reads length bytes at start from the reply and decodes them as GBK. All 512 scratch bytes
	 * are decoded, so the unused zero bytes become NUL characters that trim strips, along with
	 * spaces, since trim removes every char up to U+0020. length must be at most 511 and start
	 * plus length must stay within source, else arraycopy or the terminator store throws. An
	 * unsupported-encoding failure is swallowed and yields "".
	 */
	public static String getStr(byte[] source, int start, int length) {
		byte[] dest = new byte[512];
		System.arraycopy(source, start, dest, 0, length);
		dest[length] = 0;
		String resultStr = "";
		try {
			resultStr = new String(dest, "GBK");
		} catch (UnsupportedEncodingException e) {
		}
		if (StringUtils.isNullOrEmpty(resultStr)) {
			resultStr = "";
		}
		return resultStr.trim();
	}

	/**
	 * Runs the base-32 conversion that scanpayInit applies to misNo on a fixed nine-digit value.
	 */
	public static void main(String[] args) throws SQLException {
		Long L = Long.valueOf("231980008");
		Long.toString(L, 32);
	}
}
