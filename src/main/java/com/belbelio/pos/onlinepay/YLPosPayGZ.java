/*
 * Drives a payment terminal through the native bankall call. Each public operation builds a
 * fixed-width text request and passes it with an 835-byte response buffer, then turns the
 * fixed-offset reply into a string map. scanPay, refund, payQuery and queryRefund share one
 * pattern: a builder (scanPayInit, refundInit or queryInit) lays out the request, a negative
 * return code short-circuits to an error map, and resultParse slices the reply with getStr.
 * Callers then adjust the map, blanking trace fields on failure and building trxid and chnltrxid
 * when the terminal leaves them empty. addSpace pads request fields and getStr decodes reply
 * fields as GBK.
 */
package com.belbelio.pos.onlinepay;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.PosUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class YLPosPayGZ {
    private static Logger LOG = LogManager.getLogger(YLPOSpay.class);
    private static final int MAX_GOODS_INFO_LENGTH = 6000;
    /**
     * Size of the reply buffer handed to bankall. resultParse reads no further than byte 607
     * (offset 557 plus 50), so every fixed offset fits inside it.
     */
    private static final int RESPONSE_CONTENT_LENGTH = 835;

    /**
     * 扫码下单
     *
     * @param payMap
     * @return
     */
    public static Map<String, String> scanPay(Map<String, String> payMap) {
        Map<String, String> payResult = new HashMap<String, String>();
        try {
            String request = scanPayInit(payMap);
            byte[] response = new byte[RESPONSE_CONTENT_LENGTH];
            // bankall writes the terminal's reply into response. A negative return means the call
            // itself failed, so no reply is parsed and the P999999 error map is returned.
            int iResult = YLPosInf.YLPosInfDll.Instance.bankall(request, response);
            if (iResult < 0) {
                payResult.put("trxstatus", "P999999");
                payResult.put("retcode", "P999999");
                payResult.put("errmsg", "刷卡机调用错误:" + iResult);
                return payResult;
            }
            // In scanpay mode resultParse sets trxstatus only to 0000 or P999999; the terminal's
            // per-transaction status byte is read only for payQuery.
            payResult = resultParse(response, "scanpay", payMap.get("payWay"));
            // A failed reply ends up with empty values for these three fields rather than whatever
            // bytes sat at their offsets.
            if (!payResult.get("trxstatus").equals("0000")) {
                payResult.put("trace", "");
                payResult.put("fintime", "");
                payResult.put("refdata", "");
            }
            if (payResult.get("trxstatus").equals("ERR")) {
                String errMsg = payResult.get("errmsg");
                payResult.put("trxstatus", "P999999");
                payResult.put("retcode", "P999999");
                payResult.put("errmsg", " 交易失败:" + iResult + errMsg);
            }
            if (payResult.get("trxstatus").equals("0000")) {
                // On success, reqsn falls back to the caller's request value when the terminal
                // returned none.
                if (StringUtils.isNullOrEmpty(payResult.get("reqsn"))) { // 必须
                    payResult.put("reqsn", payMap.get("reqsn"));
                }
                if (StringUtils.isNullOrEmpty(payResult.get("trxid"))) { // 必须
                    // A missing trxid is built by concatenation: the current year from Global, the
                    // 4-character findDate (the first four characters of fintime), the
                    // 12-character space-padded refdata and the trimmed trace of up to 6
                    // characters.
                    payResult.put("trxid", Global.getCurYear() + payResult.get("findDate") + payResult.get("refdata")
                            + payResult.get("trace"));
                    if (StringUtils.isNullOrEmpty(payResult.get("chnltrxid"))) {
                        // chnltrxid falls back to the built trxid only when the reply had none.
                        // Unlike refund, a chnltrxid that is present is not appended to trxid
                        // here.
                        payResult.put("chnltrxid", payResult.get("trxid"));
                    }
                }
            }

        } catch (Exception e) {
            // Covers exceptions from the builders, such as a missing amount or a non-numeric
            // trxamt failing Integer.parseInt. e.getMessage() becomes errmsg and may be null.
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", e.getMessage());
        } catch (Throwable e) {
            // Catches errors that are not Exceptions, for example a native library that cannot be
            // loaded or linked. The errmsg assumes that cause and does not carry the error text.
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", "加载D:\\gmc\\posinf.dll失败，请把gmc目录拷贝到本机D:盘 ");
        }
        return payResult;
    }

    /**
     * 退款 ，订单的多商品退 在这里表现不出来
     */
    public static Map<String, String> refund(Map<String, String> payMap) {
        Map<String, String> payResult = new HashMap<String, String>();

        try {
            String request = refundInit(payMap);
            byte[] response = new byte[RESPONSE_CONTENT_LENGTH];
            int iResult = YLPosInf.YLPosInfDll.Instance.bankall(request, response);
            if (iResult < 0) {
                payResult.put("trxstatus", "P999999");
                payResult.put("retcode", "P999999");
                payResult.put("errmsg", "刷卡机调用错误:" + iResult);
                return payResult;
            }
            // Parsed as refund, so success depends only on the two-byte return code at offset 0.
            payResult = resultParse(response, "refund", "");
            // A failed refund returns here, so reqsn and trxid are not filled in. errmsg gets the
            // bankall return value prepended to the terminal text.
            if (!payResult.get("trxstatus").equals("0000")) {
                payResult.put("trace", "");
                payResult.put("fintime", "");
                payResult.put("refdata", "");
                String errMsg = payResult.get("errmsg");
                payResult.put("errmsg", " 退款失败:" + iResult + errMsg);
                return payResult;
            }
            if (StringUtils.isNullOrEmpty(payResult.get("reqsn"))) { // 必须
                payResult.put("reqsn", payMap.get("reqsn"));
            }
            if (StringUtils.isNullOrEmpty(payResult.get("trxid"))) { // 必须
                payResult.put("trxid", Global.getCurYear() + payResult.get("findDate") + payResult.get("refdata")
                        + payResult.get("trace"));
                if (StringUtils.isNullOrEmpty(payResult.get("chnltrxid"))) {
                    payResult.put("chnltrxid", payResult.get("trxid"));
                } else {
                    // When the terminal supplied chnltrxid, it is appended after a pipe; for
                    // example, a built id X and chnltrxid T1 give X|T1.
                    payResult.put("trxid", payResult.get("trxid") + "|" + payResult.get("chnltrxid"));
                }
            }

        } catch (Exception e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", e.getMessage());
        } catch (Throwable e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", "加载D:\\gmc\\posinf1.dll失败，请把gmc目录拷贝到本机D:盘 ");
        }
        return payResult;
    }

    /**
     * 查询一个
     *
     * @param payMap
     * @return
     */
    public static Map<String, String> payQuery(Map<String, String> payMap) {
        Map<String, String> payResult = new HashMap<String, String>();

        try {
            String request = queryInit(payMap);
            byte[] response = new byte[RESPONSE_CONTENT_LENGTH];
            int iResult = YLPosInf.YLPosInfDll.Instance.bankall(request, response);
            if (iResult < 0) {
                // Query failures use the code Q999999 rather than P999999, both here and in the
                // catch blocks.
                payResult.put("trxstatus", "Q999999");
                payResult.put("retcode", "Q999999");
                payResult.put("errmsg", "刷卡机调用错误:" + iResult);
                return payResult;
            }
            // Passing payMap's payWay lets resultParse read the status byte at offset 556 for
            // non-bank queries, so trxstatus may come back as 0000, 1, 2, FE or another raw code.
            payResult = resultParse(response, "payQuery", payMap.get("payWay"));
            // Unlike refund, this path does not return early and never back-fills reqsn. trxid is
            // still built below from the blanked refdata and trace, so a failed query gets only
            // the year plus findDate.
            if (!payResult.get("trxstatus").equals("0000")) {
                payResult.put("trace", "");
                payResult.put("fintime", "");
                payResult.put("refdata", "");
                String errMsg = payResult.get("errmsg");
                payResult.put("errmsg", " 查询失败:" + iResult + errMsg);
            }
            if (StringUtils.isNullOrEmpty(payResult.get("trxid"))) { // 必须
                payResult.put("trxid", Global.getCurYear() + payResult.get("findDate") + payResult.get("refdata")
                        + payResult.get("trace"));
                if (StringUtils.isNullOrEmpty(payResult.get("chnltrxid"))) {
                    payResult.put("chnltrxid", payResult.get("trxid"));
                } else {
                    payResult.put("trxid", payResult.get("trxid") + "|" + payResult.get("chnltrxid"));
                }
            }

        } catch (Exception e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "Q999999");
            payResult.put("retcode", "Q999999");
            payResult.put("errmsg", e.getMessage());
        } catch (Throwable e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "Q999999");
            payResult.put("retcode", "Q999999");
            payResult.put("errmsg", "加载D:\\gmc\\posinf1.dll失败，请把gmc目录拷贝到本机D:盘 ");
        }
        return payResult;
    }

    /**
     * 查询退款与原支付是一一对应的
     */
    public static Map<String, String> queryRefund(Map<String, String> payMap) {
        Map<String, String> payResult = new HashMap<String, String>();

        try {
            // Sends the same layout as payQuery (code 0004 for a bank payWay, otherwise 0216) but
            // parses the reply as refund. The offset-556 status byte is therefore ignored, and
            // success rests on the return code alone.
            String request = queryInit(payMap);
            byte[] response = new byte[RESPONSE_CONTENT_LENGTH];
            int iResult = YLPosInf.YLPosInfDll.Instance.bankall(request, response);
            if (iResult < 0) {
                payResult.put("trxstatus", "P999999");
                payResult.put("retcode", "P999999");
                payResult.put("errmsg", "刷卡机调用错误:" + iResult);
                return payResult;
            }
            payResult = resultParse(response, "refund", "");
            if (!payResult.get("trxstatus").equals("0000")) {
                payResult.put("trace", "");
                payResult.put("fintime", "");
                payResult.put("refdata", "");
                String errMsg = payResult.get("errmsg");
                // Failures reuse the refund error prefix and return before trxid is built.
                payResult.put("errmsg", " 退款失败:" + iResult + errMsg);
                return payResult;
            }
            if (StringUtils.isNullOrEmpty(payResult.get("reqsn"))) { // 必须
                payResult.put("reqsn", payMap.get("reqsn"));
            }
            if (StringUtils.isNullOrEmpty(payResult.get("trxid"))) { // 必须
                payResult.put("trxid", Global.getCurYear() + payResult.get("findDate") + payResult.get("refdata")
                        + payResult.get("trace"));
                if (StringUtils.isNullOrEmpty(payResult.get("chnltrxid"))) {
                    payResult.put("chnltrxid", payResult.get("trxid"));
                } else {
                    payResult.put("trxid", payResult.get("trxid") + "|" + payResult.get("chnltrxid"));
                }
            }

        } catch (Exception e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", e.getMessage());
        } catch (Throwable e) {
            LOG.error(e.getMessage());
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", "加载D:\\gmc\\posinf1.dll失败，请把gmc目录拷贝到本机D:盘 ");
        }
        return payResult;
    }

    private static String scanPayInit(Map<String, String> payMap) throws Exception {
        String payWay = payMap.get("payWay");
        String reqSn = MapUtils.getString(payMap, "reqsn", "");
        String authCode = MapUtils.getString(payMap, "authcode", "");
        String trxAmt = payMap.get("trxamt");
        String request = "";
        boolean isBank = false;
        // A payWay containing bank, in any case, selects transaction code 0400 and marks the
        // request as bank. That exempts it from the wxpay auth-code check below.
        if (!StringUtils.isNullOrEmpty(payWay) && payWay.toLowerCase().indexOf("bank") != -1) {
                request += "0400";
                isBank = true;
        } else {
            request += "0200";
        }
        // An empty amount aborts with an exception, which scanPay turns into a P999999 map.
        if (StringUtils.isNullOrEmpty(trxAmt)) {
            throw new Exception("金额不能为空");
        }
        // The amount goes out as 12 zero-padded digits; for example, trxamt 1234 becomes
        // 000000001234. Non-digits or values outside the int range make parseInt throw.
        request += String.format("%012d", Integer.parseInt(trxAmt));
        // addSpace appends that many spaces rather than padding to a width, so the 16 characters
        // built so far gain 26 spaces, giving 42.
        request = addSpace(request, 26);
        request += PosUtils.getFixLenthString(3);
        // Only a non-bank wxpay request with no auth code is refused. Other non-bank ways may go
        // out with a blank auth-code field.
        if (StringUtils.isNullOrEmpty(authCode) && !isBank) {
            if (payWay.toLowerCase().contains("wxpay")) {
                LOG.error("scanPayInit=[" + request + "]");
                throw new Exception("请扫客户二维码再进行确认支付");
            }

        }
        // Pads authCode to a 50-character field, so an empty code becomes 50 spaces. A code longer
        // than 50 is sent unpadded and shifts every later field.
        request += addSpace(authCode, 50 - authCode.length());
        request = addSpace(request, 50);
        request += addSpace(reqSn, 50 - reqSn.length()); // 预约号
        // A trailing block of 92 spaces closes the request.
        request = addSpace(request, 92);
        LOG.error("scanpayInit=[" + request + "]");
        return request;
    }

    /**
     * 退款 需要上送金额
     *
     * @param payMap
     * @return
     * @throws Exception
     */
    private static String refundInit(Map<String, String> payMap) throws Exception {
        String reqSn = payMap.get("reqsn");
        String trxAmt = payMap.get("trxamt");
        String oldTrxId = payMap.get("oldtrxid");
        String isFullRefund = payMap.get("isAllRefundGoods");
        if (StringUtils.isNullOrEmpty(oldTrxId)) {
            throw new Exception("商户订单号不能为空");
        }
        String request = "";
        // Code 0001 is used only when oldtrxid starts with today's date from Global and
        // isAllRefundGoods is exactly the string true. Any other case, including an older order,
        // uses 0002.
        if (oldTrxId.startsWith(Global.getDate())) {
            if ("true".equals(isFullRefund)) {
                request += "0001";
            } else {
                request += "0002";
            }

        } else {
            request += "0002";
        }
        // A missing amount is sent as twelve zeros.
        if (StringUtils.isNullOrEmpty(trxAmt)) {
            trxAmt = "0";
        }
        request += String.format("%012d", Integer.parseInt(trxAmt));
        // oldtrxid is inserted at its own length with no padding, so the positions of the fields
        // after it depend on that length.
        request += oldTrxId;
        request += PosUtils.getFixLenthString(3);
        request = addSpace(request, 50);
        request += addSpace(reqSn, 50 - reqSn.length());
        // addSpace on an empty string returns just the spaces, here 92.
        request += addSpace("", 92);
        LOG.error("refundInit=[" + request + "]");
        return request;
    }

    private static String queryInit(Map<String, String> payMap) {
        String request = "";
        String payWay = payMap.get("payWay");
        String reqSn = MapUtils.getString(payMap, "reqsn", "");
        String trxAmt = payMap.get("trxamt");
        String oldTrxId = MapUtils.getString(payMap, "oldtrxid", "");
        // Bank payWay queries use code 0004; all others use 0216.
        if (!StringUtils.isNullOrEmpty(payWay) && payWay.toLowerCase().indexOf("bank") != -1) {
            request += "0004";
            
        } else {
            request += "0216";
        }
        if (StringUtils.isNullOrEmpty(trxAmt)) {
            trxAmt = "0";
        }
        request += String.format("%012d", Integer.parseInt(trxAmt));
        // oldtrxid is padded to a 32-character field. Unlike the other builders, no trailing
        // 92-space block follows reqsn.
        request += addSpace(oldTrxId, 32 - oldTrxId.length());
        request += PosUtils.getFixLenthString(3);
        request = addSpace(request, 50);
        request += addSpace(reqSn, 50 - reqSn.length());
        LOG.error("payQueryInit="+"["+request+"]");
        return request;
    }

    private static Map<String, String> resultParse(byte[] response, String opr, String payWay)
            throws UnsupportedEncodingException {
        Map<String, String> payResult = new HashMap<String, String>();

        byte[] responseData = response;
        // The reply is logged as GBK, the same charset getStr uses for each field.
        LOG.error("resultParse="+new String(response,"GBK"));
        if (StringUtils.isNullOrEmpty(new String(responseData))) {
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", "刷卡机调用返回为空");
            return payResult;
        } else {
            // 00成功；01失败；0l～09其它；
            String retCode = getStr(responseData, 0, 2);
            // The first two bytes are the return code, and only 00 maps to trxstatus 0000. This
            // method writes retCode with a capital C, while the error paths and the payQuery
            // branch write lowercase retcode, so both keys can appear.
            if (retCode.equals("00")) {
                payResult.put("trxstatus", "0000"); // 成功定义为0000
                payResult.put("retCode", "SUCCESS");
            } else
            {
                payResult.put("retCode", "FAILED");
                payResult.put("trxstatus", "P999999");
            }
            // Offsets are contiguous: each start is the previous start plus its length, e.g.
            // 2+8=10, 10+20=30, 30+6=36.
            payResult.put("brankCode", getStr(responseData, 2, 8)); // 银行渠道编码
            LOG.error("brankCode="+payResult.get("brankCode"));
            payResult.put("bankCardNo", getStr(responseData, 10, 20));
            payResult.put("trace", getStr(responseData, 30, 6)); // 这是个流水号
            payResult.put("realPay", getStr(responseData, 36, 12)); // 实际金额
            payResult.put("errmsg", getStr(responseData, 48, 40)); // 文本信息
            payResult.put("cusid", getStr(responseData, 88, 15)); // 银联商户号
            payResult.put("posNo", getStr(responseData, 103, 8)); // 终端号
            payResult.put("batchNo", getStr(responseData, 111, 6)); // 批次号
            payResult.put("findDate", getStr(responseData, 117, 4));
            // findDate and fintime share offset 117, so findDate is the first four characters of
            // the ten-character fintime.
            payResult.put("fintime", getStr(responseData, 117, 10));
            String refData = getStr(responseData, 127, 12);
            // getStr trims, so refdata is re-padded with spaces back to 12 characters; for
            // example, ABC123 gains 6 spaces. trxid synthesis in the callers uses this fixed
            // width.
            payResult.put("refdata", addSpace(refData, 12 - refData.length())); // 长度是12位
            String guaranteeNo = getStr(responseData, 139, 6);
            payResult.put("guaranteeNo", guaranteeNo); // 授权码
            // The same 6-byte field is exposed under both guaranteeNo and applyNo.
            payResult.put("applyNo", guaranteeNo);
            payResult.put("clearTime", getStr(responseData, 145, 4)); // 清算日期
            payResult.put("randomstr", getStr(responseData, 149, 3)); // 随机数
            // 优惠明细
            payResult.put("payMoney", getStr(responseData, 152, 12)); // 电子现金金额
            payResult.put("promotinMoney", getStr(responseData, 164, 12)); // 商家奖励金额
            payResult.put("promotinMoney1", getStr(responseData, 176, 12)); // 持卡人优惠金额
            payResult.put("promotinMoney2", getStr(responseData, 188, 12)); // 抵消金额
            payResult.put("cardType", getStr(responseData, 200, 2)); // 卡种
            payResult.put("internationalCardType", getStr(responseData, 202, 3)); // 国际卡种
            payResult.put("reserveInfo", getStr(responseData, 205, 200)); // 200位保留域
            payResult.put("thirdPlatName", getStr(responseData, 405, 50)); // 第三方平台名称
            payResult.put("chnltrxid", getStr(responseData, 455, 50)); // 第三方交易号
            payResult.put("reqsn", getStr(responseData, 505, 50)); // 第三方预约号
            payResult.put("payWayId", getStr(responseData, 555, 1)); // 支付方式识别码
            // 交易明细（单独部分）
            if (opr.equals("payQuery") && !StringUtils.isNullOrEmpty(payWay) && payWay.toLowerCase().indexOf("bank") == -1) {
                String trxstatus = getStr(responseData, 556, 1);//交易状态，0成功，1失败，2处理中
                if (trxstatus.equals("0")) {
                    payResult.put("retcode", "SUCCESS"); // 用于业务回显判断
                    payResult.put("trxstatus", "0000");
                } else if (trxstatus.equals("1")) {
                    payResult.put("trxstatus", trxstatus); // 处理出错
                }else if (trxstatus.equals("2")) {
                    payResult.put("trxstatus", trxstatus); // 处理中
                }
                else {
                    // getStr trims, so a blank or space status byte arrives empty and is reported
                    // as FE.
                    if(StringUtils.isNullOrEmpty(trxstatus)){
                        trxstatus = "FE";
                    }
                    payResult.put("trxstatus", trxstatus);
                }
                // The description is prefixed with the status: status 2 and text T give 2T, and an
                // empty status gives FE followed by the text.
                payResult.put("trxstatusDesc", trxstatus + getStr(responseData, 557, 50)); // 第一位是状态码,其它是描述，显示在前端
            }
        }
        LOG.error("payResult return=="+JSON.toJSON(payResult));
        return payResult;
    }

    /**
     * 补空
     *
     * @param str
     * @param countSpace
     * @return
     */
    public static String addSpace(String str, int countSpace) {
        // Appends countSpace spaces to str, treating null or empty as an empty string; zero or
        // negative counts add nothing. Callers build fixed-width fields with addSpace(s, width -
        // s.length()); for example, AB with width 50 gains 48 spaces.
        String resultStr = str;
        if (StringUtils.isNullOrEmpty(str)) {
            resultStr = "";
        }
        for (int i = 0; i < countSpace; i++) {
            resultStr += " ";
        }
        return resultStr;
    }

    /**
     * 从源字节数组 source的索引为start位置开始，拷贝length 个字节，按GBK解码并去掉首尾空白
     *
     * @param source
     * @param start
     * @param length
     * @return
     */
    public static String getStr(byte[] source, int start, int length) {
        // Copies length bytes into a zeroed 10010-byte scratch buffer. start+length must stay
        // within source and length must be below 10010, or arraycopy throws.
        byte[] dest = new byte[10010];
        System.arraycopy(source, start, dest, 0, length);
        dest[length] = 0x00;
        String resultStr = "";
        try {
            // The whole buffer is decoded, so the unused zero bytes become NUL characters after
            // the field text.
            resultStr = new String(dest, "GBK"); // 设置的这种编码，不然会出现乱码
        } catch (UnsupportedEncodingException e) {
        }
        if (StringUtils.isNullOrEmpty(resultStr)) {
            resultStr = "";
        }
        // trim strips every leading and trailing character at or below U+0020, which removes both
        // the NUL tail and the space padding the terminal uses.
        return resultStr.trim();
    }
}
