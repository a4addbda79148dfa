/*
 * Routes point-of-sale online payment requests to the payment channel configured for the request's
 * payment method: scan payment, refund, payment query and refund query, plus polling versions of
 * the two queries. Every public method takes a JSON object string and passes it through
 * checkParam. checkParam parses the string, resolves the channel code from the payment-method
 * configuration, and stamps the current operator and terminal onto the request. The caller then
 * switches on that code to call the matching channel class. Channel replies and locally built
 * errors share one map shape, keyed by trxstatus, retcode, errmsg, reqsn and, for queries,
 * payStatus. Each method wraps that map with JsonResultFactory and returns it serialized as JSON.
 */
package com.belbelio.pos.onlinepay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;
import com.belbelio.pos.onlinepay.allinpay.AllinPayMisPos;
import com.belbelio.pos.onlinepay.armpay.GateWayPay;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 支付接口
 */
public class PayMent {
    /**
     * Logger shared by every method. Routine channel calls are logged at error level too, so they
     * appear under any threshold that keeps errors.
     */
    private static Logger LOG = LogManager.getLogger(PayMent.class);
    /**
     * The trxstatus value a channel must return for scanpay or refund to count as successful. Any
     * other value, including a missing key, yields an error envelope.
     */
    public static final String PAYSUCCESS = "0000";
    public static final String PAYERROR = "P999999";
    public static final String QUERYERROR = "Q999999";
    /**
     * Used as retcode for most local failures here, but as trxstatus only for a missing payWay or
     * a bad repeat count, so trxstatus is the field that tells these failures apart.
     */
    public static final String PAYPARAMERROR = "P999998";
    /**
     * checkParam writes this into trxstatus of a fully prepared request. Callers compare against
     * it because the prepared request and an error reply come back as the same map type.
     */
    public static final String PAYPARAMSUCCESS = "P900000";    //查询支付参数成功
    public static final String PAYCHANNELERROR = "P999997";    //未配置的通道或者不支持的通道
    /**
     * The channel codes below are matched against the configuration's ext6 value after trimming
     * and upper-casing. Example: a configured " tlpay" selects TLPAY.
     */
    public static final String TLPAY = "TLPAY";    //通联支付
    public static final String YLPAY = "YLPAY";    //银联支付（无通道）
    public static final String YLPOSPAY = "YLPOSPAY";    //银联pos通道
    public static final String YLPOSPAYSD = "YLPOSPAYSD";    //银联pos通道
    public static final String YLPOSPAYGZ = "YLPOSPAYGZ";    //银联pos通道
    public static final String MYPAY = "MYPAY";    //银联pos
    public static final String MISPOSPAY = "MISPOSPAY";    //民生通道
    public static final String MISPAYROB = "MISPAYROB";
    public static final String MISPOSPAYZJ = "MISPOSPAYZJ";    //民生通道
    public static final String ALLIN_PAY_MIS_POS = "ALLINPAYMISPOS";    //通商云民生通道
    public static final String LANDI = "LANDICCB"; //建行支付
    /**
     * Gateway channel code; it is private, so it is visible only inside this class's switches.
     */
    private static final String PAY_GATEWAY = "PAY_GATEWAY";
    /**
     * 扫码支付
     *
     * @param payMapStr
     * @return String返回json
     */
    public static String scanpay(String payMapStr) {
        // Starts empty so the default and catch branches can fill it in. A channel call replaces
        // it with the channel's own map.
        Map<String, String> respPayMap = new HashMap<>();
        Map<String, String> payMap = null;
        try {
            // Preparation failures come back as a map, not an exception. Only the P900000 marker
            // means the request is ready to send.
            payMap = checkParam(payMapStr);
            if (!PAYPARAMSUCCESS.equals(payMap.get("trxstatus"))) {
                return JSON.toJSONString(JsonResultFactory.error(payMap.get("errmsg"), payMap));
            }
            // Never null here, because checkParam sets it to the upper-cased ext6 or to NOSET.
            // NOSET matches no case, so it lands in default instead of failing the switch.
            String ONLINECHANNEL = payMap.get("ONLINECHANNEL");
            // Copied into the request under payChannel so the channel class receives the resolved
            // code alongside the original fields.
            payMap.put("payChannel", ONLINECHANNEL);
            switch (ONLINECHANNEL) {
                case TLPAY: //通联通道
                    respPayMap = TLpay.scanpay(payMap);
                    LOG.error("CALL:TLPAY");
                    break;
                case YLPAY: //银联通道
                    LOG.error("CALL:YLPAY");
                    break;
                case YLPOSPAY://银联POS通道
                    respPayMap = YLPOSpay.scanpay(payMap);
                    LOG.error("CALL:YLPOSPAY");
                    break;
                case YLPOSPAYSD://银联POS通道
                    respPayMap = YLPOSpaySD.scanpay(payMap);
                    LOG.error("CALL:==:" + JSON.toJSONString(respPayMap));
                    break;
                case YLPOSPAYGZ://银联POS通道
                    LOG.error("YLPOSPAYGZ========================================gz");
                    respPayMap = YLPosPayGZ.scanPay(payMap);
                    LOG.error("CALL:==:" + JSON.toJSONString(respPayMap));
                    break;
                case MYPAY: //银联POS通道
                    respPayMap = MYpay.scanpay(payMap);
                    LOG.error("CALL:MYPAY==:" + JSON.toJSONString(respPayMap));
                    break;
                case MISPOSPAY://民生银联POS通道
                    respPayMap = MisPosPay.scanpay(payMap);
                    LOG.error("CALL:MISPOSPAY");
                    break;
                case MISPAYROB: // 民生公众平台支付
                    respPayMap = MisPosJwPay.scanpay(payMap);
                    LOG.error("CALL:MISPAYROB");
                    break;
                case MISPOSPAYZJ:// 民生银联POS通道
                    respPayMap = MisPosZjPay.scanPay(payMap);
                    LOG.error("CALL:MISPOSPAYZJ");
                    break;
                case ALLIN_PAY_MIS_POS://通商云民生
                    respPayMap = AllinPayMisPos.scanPay(payMap);
                    LOG.error("CALLALLINPAYMISPOS");
                    break;
                case LANDI://建行
                    respPayMap = LandiPosPay.scanPay(payMap);
                    LOG.error("CALLLANDICCB");
                    break;
                case PAY_GATEWAY:
                    respPayMap = GateWayPay.scanpay(payMap);
                    LOG.error("CALL:PAY_GATEWAY");
                    break;
                // Returns at once, so the success check and database log below are skipped for an
                // unknown or unset channel.
                default: //通道配置错误或者不支持该通道
                    respPayMap.put("reqsn", payMap.get("reqsn"));
                    respPayMap.put("trxstatus", PAYCHANNELERROR);
                    respPayMap.put("retcode", PAYCHANNELERROR);
                    respPayMap.put("errmsg", "支付渠道配置错误或者不支持该渠道");
                    // The envelope message and the map's errmsg are the same text, so callers may
                    // read either.
                    String s = JSON.toJSONString(JsonResultFactory.error(respPayMap.get("errmsg"), respPayMap));
                    return s;
            }
        } catch (Exception e) {
            LOG.error("交易异常: ", e);
            respPayMap.put("trxstatus", PAYERROR);
            respPayMap.put("retcode", PAYERROR);
            respPayMap.put("errmsg", "异常交易,请查看日志");
            if (null != payMap) {
                respPayMap.put("reqsn", payMap.get("reqsn"));
            }
            // Logs the exception message together with the reply map, so the log entry carries the
            // reqsn when one exists.
            LOG.error(e.getMessage() + JSON.toJSONString(respPayMap));
            return JSON.toJSONString(JsonResultFactory.error(respPayMap.get("errmsg"), respPayMap));
        } catch (Throwable e) {
            respPayMap.put("trxstatus", PAYERROR);
            respPayMap.put("retcode", PAYERROR);
            respPayMap.put("errmsg", "异常交易,请查看日志");
            if (null != payMap) {
                respPayMap.put("reqsn", payMap.get("reqsn"));
            }
            LOG.error("Throwable 交易异常: ", e);
            return JSON.toJSONString(JsonResultFactory.error(respPayMap.get("errmsg"), respPayMap));
        }
        // Only trxstatus 0000 counts as success. A channel map that lacks trxstatus also ends here
        // as an error.
        if (!(PAYSUCCESS.equals(respPayMap.get("trxstatus")))) {
            return JSON.toJSONString(JsonResultFactory.error(respPayMap.get("errmsg"), respPayMap));
        }
        // The property defaults to "true", so successful payments are written to the database log,
        // keyed by reqsn, unless pos.onlinepay.dblog is set to something else. Failed payments are
        // never written here.
        if ("true".equals(Global.getPosProperties("pos.onlinepay.dblog", "true"))) {
            Global.dblog("INFO", payMap.get("reqsn"), "[scanpay]in:" + JSON.toJSONString(payMap) + " out:" + JSON.toJSONString(respPayMap));
        }
        // The channel's errmsg becomes the envelope message even on success.
        return JSON.toJSONString(JsonResultFactory.success(respPayMap.get("errmsg"), respPayMap));
    }

    /**
     * 退款
     *
     * @param refundMapStr
     */
    public static String refund(String refundMapStr) {
        Map<String, String> respPayMap = new HashMap<>();
        Map<String, String> payMap = null;
        try {
            // Same preparation as scanpay. The refund goes to whichever channel is configured for
            // the request's payWay at the time of the call.
            payMap = checkParam(refundMapStr);
            if (!PAYPARAMSUCCESS.equals(payMap.get("trxstatus"))) {
                return JSON.toJSONString(JsonResultFactory.error(payMap.get("errmsg"), payMap));
            }
            String ONLINECHANNEL = payMap.get("ONLINECHANNEL");
            payMap.put("payChannel", ONLINECHANNEL);
            switch (ONLINECHANNEL) {
                case TLPAY: //通联通道
                    respPayMap = TLpay.refund(payMap);
                    LOG.error("CALL:TLPAY");
                    break;
                case YLPAY: //银联通道(无)
                    LOG.error("CALL:YLPAY");
                    break;
                case YLPOSPAY://银联POS通道
                    respPayMap = YLPOSpay.refund(payMap);
                    LOG.error("CALL:YLPOSPAY");
                    break;
                case YLPOSPAYSD://银联POS通道
                    respPayMap = YLPOSpaySD.refund(payMap);
                    LOG.error("CALL:==:" + JSON.toJSONString(respPayMap));
                    break;
                case YLPOSPAYGZ://银联POS通道
                    respPayMap = YLPosPayGZ.refund(payMap);
                    LOG.error("CALL:==:" + JSON.toJSONString(respPayMap));
                    break;
                case MYPAY: //银联POS通道
                    respPayMap = MYpay.refund(payMap);
                    LOG.error("CALL:MYPAY==:" + JSON.toJSONString(respPayMap));
                    break;
                case MISPOSPAY://民生银联POS通道
                    respPayMap = MisPosPay.refund(payMap);
                    LOG.error("CALL:MISPOSPAY");
                    break;
                case MISPAYROB://民生公众平台
                    respPayMap = MisPosJwPay.refund(payMap);
                    LOG.error("CALL:MISPAYROB");
                    break;
                case MISPOSPAYZJ:// 民生通道
                    respPayMap = MisPosZjPay.refund(payMap);
                    LOG.error("CALL:MISPOSPAYZJ");
                    break;
                case ALLIN_PAY_MIS_POS://通商云民生通道
                    respPayMap = AllinPayMisPos.refund(payMap);
                    LOG.error("CALL:ALLINPAYMISPOS");
                    break;
                case LANDI://建行
                    respPayMap = LandiPosPay.refund(payMap);
                    LOG.error("CALL:LANDICCB");
                    break;
                case PAY_GATEWAY:
                    respPayMap = GateWayPay.refund(payMap);
                    LOG.error("CALL:PAY_GATEWAY");
                    break;
                // Unlike the other branches, this returns immediately with a fixed message in the
                // envelope.
                default: //通道配置错误
                    respPayMap.put("reqsn", payMap.get("reqsn"));
                    respPayMap.put("trxstatus", PAYCHANNELERROR);
                    respPayMap.put("retcode", PAYCHANNELERROR);
                    respPayMap.put("errmsg", "支付渠道配置错误或者不支持该渠道");
                    String s = JSON.toJSONString(JsonResultFactory.error("支付渠道配置错误或者不支持该渠道", respPayMap));
                    return s;
            }
        } catch (Exception e) {
            respPayMap.put("trxstatus", PAYERROR);
            respPayMap.put("retcode", PAYERROR);
            respPayMap.put("errmsg", "异常交易,请查看日志");
            if (null != payMap) {
                respPayMap.put("reqsn", payMap.get("reqsn"));
            }
            // The log line carries the exception message and the reply map, but not the stack
            // trace.
            LOG.error(e.getMessage() + JSON.toJSONString(respPayMap));
        }
        // Same rule as scanpay: only trxstatus 0000 produces a success envelope.
        if (!(PAYSUCCESS.equals(respPayMap.get("trxstatus")))) {
            return JSON.toJSONString(JsonResultFactory.error(respPayMap.get("errmsg"), respPayMap));
        }
        // The [refund] tag distinguishes these entries from scanpay's in the database log.
        if ("true".equals(Global.getPosProperties("pos.onlinepay.dblog", "true"))) {
            Global.dblog("INFO", payMap.get("reqsn"), "[refund]in:" + JSON.toJSONString(payMap) + " out:" + JSON.toJSONString(respPayMap));
        }
        return JSON.toJSONString(JsonResultFactory.success(respPayMap.get("errmsg"), respPayMap));
    }

    /**
     * 支付查询
     *
     * @param queryMapStr
     * @return String 返回json
     */
    public static String query(String queryMapStr) {
        Map<String, String> respPayMap = new HashMap<>();
        Map<String, String> payMap = null;
        try {
            payMap = checkParam(queryMapStr);
            if (!PAYPARAMSUCCESS.equals(payMap.get("trxstatus"))) {
                return JSON.toJSONString(JsonResultFactory.error(payMap.get("errmsg"), payMap));
            }
            String ONLINECHANNEL = payMap.get("ONLINECHANNEL");
            payMap.put("payChannel", ONLINECHANNEL);
            // Unlike scanpay and refund, an unknown channel here does not return early. Its error
            // map flows on to the payStatus mapping and the success envelope below.
            switch (ONLINECHANNEL) {
                case TLPAY: //通联通道支付
                    respPayMap = TLpay.payQuery(payMap);
                    break;
                case YLPAY: //银联通道支付
                    LOG.error("CALL:YLPAY");
                    break;
                case YLPOSPAY://银联POS通道
                    respPayMap = YLPOSpay.payQuery(payMap);
                    LOG.error("CALL:YLPOSPAY");
                    break;
                case YLPOSPAYSD://银联POS通道SD
                    respPayMap = YLPOSpaySD.payQuery(payMap);
                    LOG.error("CALL:" + JSON.toJSONString(respPayMap));
                    break;
                case YLPOSPAYGZ://银联POS通道GZ
                    respPayMap = YLPosPayGZ.payQuery(payMap);
                    LOG.error("CALL:" + JSON.toJSONString(respPayMap));
                    break;
                case MYPAY: //银联POS通道
                    respPayMap = MYpay.payQuery(payMap);
                    LOG.error("CALL:MYPAY==:" + JSON.toJSONString(respPayMap));
                    break;
                case MISPOSPAY: // 民生银联POS通道
                    respPayMap = MisPosPay.payQuery(payMap);
                    LOG.error("CALL:MISPOSPAY");
                    break;
                case MISPAYROB: //民生公众平台
                    respPayMap = MisPosJwPay.payQuery(payMap);
                    LOG.error("CALL:MISPAYROB");
                    break;
                case MISPOSPAYZJ: //民生通道
                    respPayMap = MisPosZjPay.payQuery(payMap);
                    LOG.error("CALL:MISPOSPAYZJ");
                    break;
                case ALLIN_PAY_MIS_POS://通商云
                    respPayMap = AllinPayMisPos.payQuery(payMap);
                    LOG.error("CALL:ALLINPAYMISPOS");
                    break;
                case LANDI://建行
                    respPayMap = LandiPosPay.payQuery(payMap);
                    LOG.error("CALL:LANDICCB");
                    break;
                case PAY_GATEWAY:
                    respPayMap = GateWayPay.query(payMap);
                    LOG.error("CALL:PAY_GATEWAY");
                    break;
                default: //通道配置错误
                    respPayMap.put("reqsn", payMap.get("reqsn"));
                    respPayMap.put("trxstatus", PAYCHANNELERROR);
                    respPayMap.put("retcode", PAYCHANNELERROR);
                    // The unmatched channel code, NOSET included, is appended to the message so
                    // the configuration value can be found.
                    respPayMap.put("errmsg", "支付渠道配置错误或者不支持该渠道:" + ONLINECHANNEL);
                    break;
            }
        } catch (Exception e) {
            respPayMap.put("trxstatus", PAYERROR);
            respPayMap.put("errmsg", "异常交易,请查看日志");
            respPayMap.put("retcode", PAYPARAMERROR);
            if (null != payMap) {
                respPayMap.put("reqsn", payMap.get("reqsn"));
            }
            LOG.error(e.getMessage() + JSON.toJSONString(respPayMap));
        }
        // String.valueOf turns a missing payStatus into "null", which matches nothing, so errmsg
        // is kept. Example: payStatus 3 or 2 gets the waiting-for-password message, payStatus 4
        // gets the payment-failed message, and any other value keeps the channel's text.
        if ("3".equals(String.valueOf(respPayMap.get("payStatus"))) || "2".equals(String.valueOf(respPayMap.get("payStatus")))) {
            respPayMap.put("errmsg", "等待买家输入密码或者密码输入错误");
        } else if ("4".equals(String.valueOf(respPayMap.get("payStatus")))) {
            respPayMap.put("errmsg", "支付失败，如果顾客已付款，请点击重新支付");
        }
        // Always built with JsonResultFactory.success, even for channel errors or exceptions, so
        // callers must read trxstatus and payStatus inside the data.
        return JSON.toJSONString(JsonResultFactory.success(respPayMap.get("errmsg"), respPayMap));
    }

    /**
     * 校验参数是否完整
     *
     * @param payMapStr
     * @return Map<String,String> 返回map
     */
    private static Map<String, String> checkParam(String payMapStr) {
        // Returns either the caller's parsed request, enriched for the channel and marked with
        // trxstatus P900000, or a separate error map carrying trxstatus, retcode, errmsg and
        // sometimes reqsn. Failures in parsing and configuration lookup are caught and returned as
        // that error map, not thrown.
        Map<String, String> respPayMap = new HashMap<>();
        Map<String, String> payMap = null;
        try {
            // Malformed JSON throws and is caught below. A null result is handled by the next
            // check.
            payMap = JSON.parseObject(payMapStr, new TypeReference<HashMap<String, String>>() {
            });
            //首先判断payway是否空，
            if (payMap == null || StringUtils.isNullOrEmpty(payMap.get("payWay"))) {
                respPayMap.put("trxstatus", PAYPARAMERROR);
                respPayMap.put("errmsg", "参数错误");
                respPayMap.put("retcode", PAYPARAMERROR);
                LOG.error("PayContext=" + payMapStr + "respPayMap=" + JSON.toJSONString(respPayMap));
                return respPayMap;
            }
            // Once payWay is present, the full raw request is logged at error level.
            LOG.error(payMapStr);
            String payWay = payMap.get("payWay");
            //根据支付方式查询支付方式参数通道号
            SysOfficeConfig cfg = Global.getPosPayConfig(payWay);
            if (null == cfg) {
                // trxstatus and retcode deliberately differ in this branch: P999997 versus
                // P999998.
                respPayMap.put("trxstatus", PAYCHANNELERROR);
                respPayMap.put("errmsg", "支付方式未配置");
                respPayMap.put("retcode", PAYPARAMERROR);
                LOG.error("PayContext=" + payMapStr + "respPayMap=" + JSON.toJSONString(respPayMap));
                return respPayMap;
            }
            //获取线上通道号。
            if (StringUtils.isNullOrEmpty(cfg.getExt6())) {
                payMap.put("ONLINECHANNEL", "NOSET");
            } else {
                // Example: an ext6 of " ylpospay " becomes YLPOSPAY.
                payMap.put("ONLINECHANNEL", cfg.getExt6().trim().toUpperCase());
            }
        } catch (Exception e) {
            respPayMap.put("trxstatus", PAYERROR);
            respPayMap.put("retcode", PAYPARAMERROR);
            respPayMap.put("errmsg", "参数错误,请查看日志");
            if (null != payMap) {
                respPayMap.put("reqsn", payMap.get("reqsn"));
            }
            LOG.error(e.getMessage() + "\r\n" + JSON.toJSONString(respPayMap) + "\r\nPayContext=" + payMapStr);
            return respPayMap;
        }
        // This check is outside the try, so it runs only after the channel is resolved. Exceptions
        // from here on are not caught in this method and reach the caller's catch.
        User user = (User) Global.getContext("currentUser");
        if (user == null) {
            respPayMap.put("trxstatus", PAYERROR);
            respPayMap.put("retcode", PAYPARAMERROR);
            respPayMap.put("errmsg", "操作员不能为空");
            if (null != payMap) {
                respPayMap.put("reqsn", payMap.get("reqsn"));
            }
            return respPayMap;
        }
        //操作员和商户id
        payMap.put("userId", user.getId());
        payMap.put("officeId", user.getOfficeId());
        // Every request prepared by this class is tagged with source 1.
        payMap.put("source", "1");
        payMap.put("shopName", user.getShopName());
        // Machine id and current time are read on each call, so each polling attempt carries a
        // fresh posDateTime.
        payMap.put("posCode", Global.getMachineId());
        payMap.put("posDateTime", Global.getCurDateTime());
        // Set last, replacing any trxstatus the client sent, so the marker appears only after
        // every step above has passed.
        payMap.put("trxstatus", PAYPARAMSUCCESS);
        return payMap;
    }

    /**
     * 主动查询退款状态
     *
     * @param queryMapStr
     */
    public static String queryRefund(String queryMapStr) {
        Map<String, String> respPayMap = new HashMap<>();
        Map<String, String> payMap = null;
        try {
            payMap = checkParam(queryMapStr);
            if (!PAYPARAMSUCCESS.equals(payMap.get("trxstatus"))) {
                return JSON.toJSONString(JsonResultFactory.error(payMap.get("errmsg"), payMap));
            }
            String ONLINECHANNEL = payMap.get("ONLINECHANNEL");
            payMap.put("payChannel", ONLINECHANNEL);
            // Five channels are refused explicitly here. MISPOSPAYZJ, ALLINPAYMISPOS and LANDICCB
            // are not listed, so they fall to the default branch with the unsupported-channel
            // message.
            switch (ONLINECHANNEL) {
                case TLPAY: //以下通道不支持退款查询
                case MISPAYROB:
                case MISPOSPAY:
                case MYPAY:
                case YLPAY:
                    // Refusals are logged with the channel code but, unlike preparation failures,
                    // still end in a success envelope.
                    LOG.error("支付渠道不支持退款查询:" + ONLINECHANNEL);
                    respPayMap.put("reqsn", payMap.get("reqsn"));
                    respPayMap.put("trxstatus", PAYCHANNELERROR);
                    respPayMap.put("retcode", PAYCHANNELERROR);
                    respPayMap.put("errmsg", "支付渠道不支持退款查询:" + ONLINECHANNEL);
                    break;
                case YLPOSPAY://银联POS通道
                    respPayMap = YLPOSpay.queryRefund(payMap);
                    LOG.error("CALL:YLPOSPAY");
                    break;
                case YLPOSPAYSD://银联POS通道SD
                    respPayMap = YLPOSpaySD.queryRefund(payMap);
                    LOG.error("CALL:" + JSON.toJSONString(respPayMap));
                    break;
                case YLPOSPAYGZ://银联POS通道GZ
                    respPayMap = YLPosPayGZ.queryRefund(payMap);
                    LOG.error("CALL:" + JSON.toJSONString(respPayMap));
                    break;
                case PAY_GATEWAY:
                    respPayMap = GateWayPay.queryRefund(payMap);
                    LOG.error("CALL:PAY_GATEWAY");
                    break;
                default: //通道配置错误
                    respPayMap.put("reqsn", payMap.get("reqsn"));
                    respPayMap.put("trxstatus", PAYCHANNELERROR);
                    respPayMap.put("retcode", PAYCHANNELERROR);
                    respPayMap.put("errmsg", "支付渠道配置错误或者不支持该渠道:" + ONLINECHANNEL);
                    break;
            }
        } catch (Exception e) {
            // Same code pairing as query: exception code in trxstatus, parameter-error code in
            // retcode.
            respPayMap.put("trxstatus", PAYERROR);
            respPayMap.put("errmsg", "异常交易,请查看日志");
            respPayMap.put("retcode", PAYPARAMERROR);
            if (null != payMap) {
                respPayMap.put("reqsn", payMap.get("reqsn"));
            }
            LOG.error(e.getMessage() + JSON.toJSONString(respPayMap));
        }
        // Like query, every outcome, including refusals and exceptions, is wrapped with
        // JsonResultFactory.success.
        return JSON.toJSONString(JsonResultFactory.success(respPayMap.get("errmsg"), respPayMap));
    }

    /**
     * 多次查询
     *
     * @return String返回json
     */
    public static String queryManyScanpay(String queryMapStr) {
        Map<String, String> respPayMap = new HashMap<>();
        Map<String, String> payMap = null;
        try {
            // Sets the number of query attempts. The default "0" sends the method to the
            // parameter-error branch below, so polling requires pos.repeat.times. A non-numeric
            // value throws here and is handled by the outer catch.
            String posRepeatTimes = Global.getPosProperties("pos.repeat.times", "0");
            int repeatTimes = Integer.parseInt(posRepeatTimes);
            if (repeatTimes > 0) {
                String posRepeatIntervalTime = Global.getPosProperties("pos.repeat.interval.time", "0");
                // The interval is configured in seconds and converted to milliseconds. Example:
                // times 3 and interval 2 give at most three queries, with two 2000 ms sleeps
                // between them.
                int repeatIntervalTime = Integer.parseInt(posRepeatIntervalTime) * 1000;
                for (int i = 0; i < repeatTimes; i++) {
                    try {
                        // A fresh map per attempt, so a previous attempt's fields never leak into
                        // the next result.
                        respPayMap = new HashMap<>();
                        // checkParam runs again on every attempt, so the configuration lookup, the
                        // operator check and posDateTime are all refreshed each time.
                        payMap = checkParam(queryMapStr);
                        if (!PAYPARAMSUCCESS.equals(payMap.get("trxstatus"))) {
                            // A preparation failure ends polling at once; payStatus -1 is added so
                            // callers see a final state.
                            payMap.put("payStatus", "-1");
                            return JSON.toJSONString(JsonResultFactory.error(payMap.get("errmsg"), payMap));
                        }
                        String ONLINECHANNEL = payMap.get("ONLINECHANNEL");
                        payMap.put("payChannel", ONLINECHANNEL);
                        switch (ONLINECHANNEL) {
                            case TLPAY: //通联通道支付
                                respPayMap = TLpay.payQuery(payMap);
                                break;
                            case YLPAY: //银联通道支付
                                LOG.error("CALL:YLPAY");
                                break;
                            case YLPOSPAY://银联POS通道
                                respPayMap = YLPOSpay.payQuery(payMap);
                                LOG.error("CALL:YLPOSPAY");
                                break;
                            case YLPOSPAYSD://银联POS通道SD
                                respPayMap = YLPOSpaySD.payQuery(payMap);
                                LOG.error("CALL:" + JSON.toJSONString(respPayMap));
                                break;
                            case YLPOSPAYGZ://银联POS通道GZ
                                respPayMap = YLPosPayGZ.payQuery(payMap);
                                LOG.error("CALL:" + JSON.toJSONString(respPayMap));
                                break;
                            case MYPAY: //银联POS通道
                                respPayMap = MYpay.payQuery(payMap);
                                LOG.error("CALL:MYPAY==:" + JSON.toJSONString(respPayMap));
                                break;
                            case MISPOSPAY: // 民生银联POS通道
                                respPayMap = MisPosPay.payQuery(payMap);
                                LOG.error("CALL:MISPOSPAY");
                                break;
                            case MISPAYROB: //民生公众平台
                                respPayMap = MisPosJwPay.payQuery(payMap);
                                LOG.error("CALL:MISPAYROB");
                                break;
                            case MISPOSPAYZJ: //民生通道
                                respPayMap = MisPosZjPay.payQuery(payMap);
                                LOG.error("CALL:MISPOSPAYZJ");
                                break;
                            case ALLIN_PAY_MIS_POS://通商云
                                respPayMap = AllinPayMisPos.payQuery(payMap);
                                LOG.error("CALL:ALLINPAYMISPOS");
                                break;
                            case PAY_GATEWAY:
                                respPayMap = GateWayPay.query(payMap);
                                LOG.error("CALL:PAY_GATEWAY");
                                break;
                            default: //通道配置错误
                                // payStatus -1 is not a pending value, so an unsupported channel
                                // stops polling instead of being retried.
                                respPayMap.put("payStatus", "-1");
                                respPayMap.put("reqsn", payMap.get("reqsn"));
                                respPayMap.put("trxstatus", PAYCHANNELERROR);
                                respPayMap.put("retcode", PAYCHANNELERROR);
                                respPayMap.put("errmsg", "支付渠道配置错误或者不支持该渠道:" + ONLINECHANNEL);
                                break;
                        }
                    } catch (Exception e) {
                        respPayMap.put("trxstatus", PAYERROR);
                        respPayMap.put("errmsg", "异常交易,请查看日志");
                        respPayMap.put("retcode", PAYPARAMERROR);
                        if (null != payMap) {
                            respPayMap.put("reqsn", payMap.get("reqsn"));
                        }
                        respPayMap.put("payStatus", "-1");
                        LOG.error(e.getMessage() + JSON.toJSONString(respPayMap));
                    }
                    // The last attempt skips this block, so its result, pending or not, falls out
                    // of the loop to the message mapping.
                    if (i < repeatTimes - 1) {
                        // 仍在处理中的状态，等待后再次查询
                        if (respPayMap.containsKey("payStatus") &&
                                ("0".equals(respPayMap.get("payStatus")) || "2".equals(respPayMap.get("payStatus")) || "3".equals(respPayMap.get("payStatus")))) {
                            try {
                                // Blocks the calling thread for the interval. An interrupt ends
                                // the sleep early and the next attempt runs immediately.
                                Thread.sleep(repeatIntervalTime);
                            } catch (InterruptedException e) {
                            }
                        } else {
                            return JSON.toJSONString(JsonResultFactory.success(respPayMap.get("errmsg"), respPayMap));
                        }
                    }
                }
            } else {
                // Reached when repeatTimes is zero or negative: no query is sent, and this
                // parameter error is returned inside a success envelope.
                respPayMap.put("payStatus", "-1");
                respPayMap.put("trxstatus", PAYPARAMERROR);
                respPayMap.put("errmsg", "参数错误");
                respPayMap.put("retcode", PAYPARAMERROR);
            }
            // Applies only to the last attempt's result or to the parameter-error map, using the
            // same payStatus-to-message rules as query.
            if ("3".equals(String.valueOf(respPayMap.get("payStatus"))) || "2".equals(String.valueOf(respPayMap.get("payStatus")))) {
                respPayMap.put("errmsg", "等待买家输入密码或者密码输入错误");
            } else if ("4".equals(String.valueOf(respPayMap.get("payStatus")))) {
                respPayMap.put("errmsg", "支付失败，如果顾客已付款，请点击重新支付");
            }
            return JSON.toJSONString(JsonResultFactory.success(respPayMap.get("errmsg"), respPayMap));
        } catch (Exception exception) {
            // payMap is still null if reading the repeat properties failed before the first
            // attempt.
            if (payMap == null) {
                payMap = new HashMap<>();
            }
            // This path and the preparation failure above are the only ones here that return an
            // error envelope.
            payMap.put("payStatus", "-1");
            payMap.put("trxstatus", PAYPARAMERROR);
            payMap.put("errmsg", "参数错误");
            payMap.put("retcode", PAYPARAMERROR);
            return JSON.toJSONString(JsonResultFactory.error(payMap.get("errmsg"), payMap));
        }
    }

    /**
     * 多次主动查询退款状态
     *
     * @param queryMapStr
     */
    public static String queryManyRefund(String queryMapStr) {
        Map<String, String> respPayMap = new HashMap<>();
        Map<String, String> payMap = null;
        try {
            // Reads the same repeat count and interval properties as queryManyScanpay, with the
            // same seconds-to-milliseconds conversion.
            String posRepeatTimes = Global.getPosProperties("pos.repeat.times", "0");
            int repeatTimes = Integer.parseInt(posRepeatTimes);
            if (repeatTimes > 0) {
                String posRepeatIntervalTime = Global.getPosProperties("pos.repeat.interval.time", "0");
                int repeatIntervalTime = Integer.parseInt(posRepeatIntervalTime) * 1000;
                for (int i = 0; i < repeatTimes; i++) {
                    try {
                        respPayMap = new HashMap<>();
                        // Each attempt re-prepares the request and uses a fresh reply map, as in
                        // queryManyScanpay.
                        payMap = checkParam(queryMapStr);
                        if (!PAYPARAMSUCCESS.equals(payMap.get("trxstatus"))) {
                            payMap.put("payStatus", "-1");
                            return JSON.toJSONString(JsonResultFactory.error(payMap.get("errmsg"), payMap));
                        }
                        String ONLINECHANNEL = payMap.get("ONLINECHANNEL");
                        payMap.put("payChannel", ONLINECHANNEL);
                        // Same channel split as queryRefund, except that each local refusal also
                        // sets payStatus -1 so polling stops after it.
                        switch (ONLINECHANNEL) {
                            case TLPAY: //以下通道不支持退款查询
                            case MISPAYROB:
                            case MISPOSPAY:
                            case MYPAY:
                            case YLPAY:
                                LOG.error("支付渠道不支持退款查询:" + ONLINECHANNEL);
                                respPayMap.put("reqsn", payMap.get("reqsn"));
                                respPayMap.put("trxstatus", PAYCHANNELERROR);
                                respPayMap.put("retcode", PAYCHANNELERROR);
                                respPayMap.put("errmsg", "支付渠道不支持退款查询:" + ONLINECHANNEL);
                                respPayMap.put("payStatus", "-1");
                                break;
                            case YLPOSPAY://银联POS通道
                                respPayMap = YLPOSpay.queryRefund(payMap);
                                LOG.error("CALL:YLPOSPAY");
                                break;
                            case YLPOSPAYSD://银联POS通道SD
                                respPayMap = YLPOSpaySD.queryRefund(payMap);
                                LOG.error("CALL:" + JSON.toJSONString(respPayMap));
                                break;
                            case YLPOSPAYGZ://银联POS通道GZ
                                respPayMap = YLPosPayGZ.queryRefund(payMap);
                                LOG.error("CALL:" + JSON.toJSONString(respPayMap));
                                break;
                            case PAY_GATEWAY:
                                respPayMap = GateWayPay.queryRefund(payMap);
                                LOG.error("CALL:PAY_GATEWAY");
                                break;
                            default: //通道配置错误
                                respPayMap.put("reqsn", payMap.get("reqsn"));
                                respPayMap.put("trxstatus", PAYCHANNELERROR);
                                respPayMap.put("retcode", PAYCHANNELERROR);
                                respPayMap.put("errmsg", "支付渠道配置错误或者不支持该渠道:" + ONLINECHANNEL);
                                respPayMap.put("payStatus", "-1");
                                break;
                        }
                    } catch (Exception e) {
                        respPayMap.put("trxstatus", PAYERROR);
                        respPayMap.put("errmsg", "异常交易,请查看日志");
                        respPayMap.put("retcode", PAYPARAMERROR);
                        if (null != payMap) {
                            respPayMap.put("reqsn", payMap.get("reqsn"));
                        }
                        respPayMap.put("payStatus", "-1");
                        LOG.error(e.getMessage() + JSON.toJSONString(respPayMap));
                    }
                    // Same pending rule as queryManyScanpay: payStatus 0, 2 or 3 waits and
                    // retries, and anything else returns the current result.
                    if (i < repeatTimes - 1) {
                        // 仍在处理中的状态，等待后再次查询
                        if (respPayMap.containsKey("payStatus") &&
                                ("0".equals(respPayMap.get("payStatus")) || "2".equals(respPayMap.get("payStatus")) || "3".equals(respPayMap.get("payStatus")))) {
                            try {
                                // The sleep blocks the calling thread; an interrupt skips straight
                                // to the next attempt.
                                Thread.sleep(repeatIntervalTime);
                            } catch (InterruptedException e) {
                            }
                        } else {
                            return JSON.toJSONString(JsonResultFactory.success(respPayMap.get("errmsg"), respPayMap));
                        }
                    }
                }
            }
            // Reached after the last attempt, or without any attempt when repeatTimes is zero or
            // below, in which case the map is still empty. No payStatus message mapping is applied
            // here.
            return JSON.toJSONString(JsonResultFactory.success(respPayMap.get("errmsg"), respPayMap));
        } catch (Exception exception) {
            // Handles a non-numeric repeat setting and anything thrown outside an attempt. Unlike
            // queryManyScanpay, it reports the exception code and echoes reqsn.
            respPayMap.put("payStatus", "-1");
            respPayMap.put("trxstatus", PAYERROR);
            respPayMap.put("errmsg", "异常交易,请查看日志");
            respPayMap.put("retcode", PAYPARAMERROR);
            if (null != payMap) {
                respPayMap.put("reqsn", payMap.get("reqsn"));
            }
            LOG.error(exception.getMessage() + JSON.toJSONString(respPayMap));
            return JSON.toJSONString(JsonResultFactory.error(respPayMap.get("errmsg"), respPayMap));
        }
    }
}
