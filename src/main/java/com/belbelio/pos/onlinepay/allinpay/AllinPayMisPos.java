/*
 * Turns a string map from the till into requests for an Allinpay MisPos card/scan terminal and
 * turns the terminal's reply back into a string map. Each public entry point (pay, refund, query)
 * first calls its own init method, which checks the input and fills an AllinPayRequest. It then
 * calls transProcess, which copies the request into the SDK's RequestData, runs
 * MisPos.TransProcess and reads the reply into an AllinPayResponse. Nothing is shared between
 * calls, and each transaction builds its own MisPos. The chnltrxid written on success packs the
 * terminal's date, trace and host serial numbers, and refundInit later splits them apart again.
 */
package com.belbelio.pos.onlinepay.allinpay;

import com.alibaba.fastjson.JSON;
import com.allinpay.aipmis.allinapy.model.RequestData;
import com.allinpay.aipmis.allinapy.model.ResponseData;
import com.allinpay.aipmis.allinapy.service.MisPos;
import com.belbelio.common.config.Global;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.pos.onlinepay.YLPOSpay;
import com.belbelio.pos.onlinepay.allinpay.dto.AllinPayRequest;
import com.belbelio.pos.onlinepay.allinpay.dto.AllinPayResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 通联终端类
 */
public class AllinPayMisPos {
    private static Logger LOG   = LogManager.getLogger(YLPOSpay.class);

    /**
     * Pays using payWay, reqsn, authcode and trxamt. On success the result holds trxstatus 0000,
     * the caller's reqsn, the terminal's TransId as trxid, and chnltrxid.
     */
    public static Map<String, String> scanPay(Map<String, String> payMap) {
        Map<String, String> payResult = new HashMap<>();
        try {
            LOG.error("======================scanPay===================================");
            AllinPayRequest request = scanPayInit(payMap);
            AllinPayResponse response = transProcess(request);
            // A reply the terminal did not accept becomes P999999, and errmsg is the terminal's
            // rejection explanation after a fixed prefix.
            if (!response.isSuccess()) {
                payResult.put("trxstatus", "P999999");
                payResult.put("retcode", "P999999");
                payResult.put("errmsg", "刷卡机调用错误:"+response.getRejCodeExplain());
                return payResult;
            }
            payResult.put("trxstatus", "0000");
            payResult.put("retCode", "SUCCESS");
            payResult.put("reqsn", payMap.get("reqsn"));
            payResult.put("trxid", response.getTransId());
            // Joined with '|' as TransDate|PosTraceNumber|HostSerialNumber. A later refund passes
            // this back as oldchnltrxid and refundInit reads it by position, so the order of the
            // three parts must not change.
            payResult.put("chnltrxid",response.getTransDate()+"|"+response.getPosTraceNumber()+"|"+response.getHostSerialNumber());
            LOG.error("scanPay result: {}", JSON.toJSONString(payResult));
            return payResult;
        } catch (Exception e) {
            LOG.error("scanpay执行失败：", e);
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", e.getMessage());
            return payResult;
        }
    }

    /**
     * Same flow as scanPay, but the request comes from refundInit. The original trxid and
     * chnltrxid must be supplied as oldtrxid and oldchnltrxid.
     */
    public static Map<String, String> refund(Map<String, String> payMap) {
        Map<String, String> payResult = new HashMap<>();
        try {
            AllinPayRequest request = refundInit(payMap);
            AllinPayResponse response = transProcess(request);
            if (!response.isSuccess()) {
                payResult.put("trxstatus", "P999999");
                payResult.put("retcode", "P999999");
                payResult.put("errmsg", "刷卡机调用错误:"+response.getRejCodeExplain());
                return payResult;
            }
            payResult.put("trxstatus", "0000");
            payResult.put("retCode", "SUCCESS");
            payResult.put("reqsn", payMap.get("reqsn"));
            payResult.put("trxid", response.getTransId());
            payResult.put("chnltrxid",response.getTransDate()+"|"+response.getPosTraceNumber()+"|"+response.getHostSerialNumber());
            LOG.error("refund result: {}", JSON.toJSONString(payResult));
            return payResult;
        } catch (Exception e) {
            LOG.error("通联POS订单退货失败:", e);
            payResult.put("trxstatus", "P999999");
            payResult.put("retcode", "P999999");
            payResult.put("errmsg", e.getMessage());
            return payResult;
        }
    }

    /**
     * Same flow as scanPay, but built by queryInit, and both failure paths report Q999999 instead
     * of P999999.
     */
    public static Map<String, String> payQuery(Map<String, String> payMap) {
        Map<String, String> payResult = new HashMap<>();
        try {
            AllinPayRequest request = queryInit(payMap);
            AllinPayResponse response = transProcess(request);
            if (!response.isSuccess()) {
                payResult.put("trxstatus", "Q999999");
                payResult.put("retcode", "Q999999");
                payResult.put("errmsg", "刷卡机调用错误:"+response.getRejCodeExplain());
                return payResult;
            }
            payResult.put("trxstatus", "0000");
            payResult.put("retCode", "SUCCESS");
            payResult.put("reqsn", payMap.get("reqsn"));
            payResult.put("trxid", response.getTransId());
            payResult.put("chnltrxid",response.getTransDate()+"|"+response.getPosTraceNumber()+"|"+response.getHostSerialNumber());
            LOG.error("payQuery result: {}", JSON.toJSONString(payResult));
            return payResult;
        } catch (Exception e) {
            LOG.error("通联POS订单支付结果查询失败", e);
            payResult.put("trxstatus", "Q999999");
            payResult.put("retcode", "Q999999");
            payResult.put("errmsg", e.getMessage());
            return payResult;
        }
    }


    /**
     * The card type comes from payWay. A bank card is sent as ORDER_PAY_BANK (code 23); anything
     * else is sent as ORDER_PAY_SCAN (code 5).
     */
    private static AllinPayRequest scanPayInit(Map<String, String> payMap) throws Exception{
        AllinPayRequest request = new AllinPayRequest();
        String payWay = payMap.get("payWay");
        String reqSn = MapUtils.getString(payMap, "reqsn", "");
        String authCode = MapUtils.getString(payMap, "authcode", "");
        String trxAmt = payMap.get("trxamt");

        CardType cardType = getCardTypeByPayWay(payWay);
        request.setCardType(cardType.code);
        if (CardType.BANK == cardType) {
            request.setTransType(TransType.ORDER_PAY_BANK.getCode());
        } else {
            request.setTransType(TransType.ORDER_PAY_SCAN.getCode());
        }
        // The checks run before any terminal call, so bad input never reaches the device.
        if (StringUtils.isBlank(trxAmt)) {
            throw new Exception("金额不能为空");
        }
        // The amount is an integer zero-padded to 12 characters, so trxamt "1500" becomes
        // "000000001500". Values such as "15.00", or anything above 2147483647, make parseInt
        // throw.
        request.setAmount(String.format("%012d", Integer.parseInt(trxAmt)));
        request.setOrderNumber(reqSn);
        // Only scan payments need the customer's code; a bank-card payment may leave authcode
        // blank.
        if (StringUtils.isBlank(authCode) && CardType.SCAN == CardType.getByCode(request.getCardType()) ) {
            throw new Exception("请扫客户二维码再进行确认支付");
        }
        request.setScanCode(authCode);

        LOG.error("scanpayInit=[" + JSON.toJSONString(request) + "]");
        return request;
    }


    /**
     * The refund mode is chosen from the original channel id. Both old identifiers are required,
     * and a missing one throws before any terminal call.
     */
    private static AllinPayRequest refundInit(Map<String, String> payMap) throws Exception {
        AllinPayRequest request = new AllinPayRequest();
        String payType = payMap.get("payWay");
        String reqSn = payMap.get("reqsn");
        String trxAmt = payMap.get("trxamt");
        String oldTrxId = payMap.get("oldtrxid");
        String oldChnlTrxid = payMap.get("oldchnltrxid");
        String isFullRefund = payMap.get("isAllRefundGoods");

        if (StringUtils.isBlank(oldTrxId)) {
            throw new Exception("商户订单号不能为空");
        }

        if (StringUtils.isBlank(oldChnlTrxid)) {
            throw new Exception("渠道订单号不能为空");
        }

        CardType cardType = getCardTypeByPayWay(payType);
        request.setCardType(cardType.getCode());
        request.setTransId(oldTrxId);
        // The '|' is escaped because split takes a regex. Trailing empty parts are dropped, so
        // "a|b|" yields only two elements and the refund branch would then fail on index 2.
        String[] chnlParts = oldChnlTrxid.split("\\|");

        // A full return (isAllRefundGoods "true") whose chnltrxid starts with Global.getDate() is
        // sent as CANCEL with the original POS trace number from part 1. Any other case is a
        // REFUND that sends characters 4 to 7 of part 0 as TransDate, plus the host serial from
        // part 2. For example, part 0 "abcdefgh" gives "efgh". A part 0 shorter than 8 characters
        // throws, and refund catches it.
        if (oldChnlTrxid.startsWith(Global.getDate()) && "true".equals(isFullRefund) ) {
            request.setTransType(TransType.CANCEL.getCode());
            request.setOldTraceNumber(chnlParts[1]);
        } else {
            request.setTransType(TransType.REFUND.getCode());
            request.setTransDate(chnlParts[0].substring(4,8));
            request.setHostSerialNumber(chnlParts[2]);
        }

        // A blank amount means zero and is sent as "000000000000".
        if (StringUtils.isBlank(trxAmt)) {
            trxAmt = "0";
        }

        request.setAmount(String.format("%012d", Integer.parseInt(trxAmt)));

        LOG.error("refundInit=[" + JSON.toJSONString(request) + "]");
        return request;
    }


    /**
     * The query type follows the card type: SCAN uses SCAN_QUERY (12) and BANK uses BANK_QUERY
     * (55). The order is found by reqsn plus the sale's month and day.
     */
    private static AllinPayRequest queryInit(Map<String, String> payMap) throws Exception {
        AllinPayRequest request = new AllinPayRequest();
        String payWay = payMap.get("payWay");
        CardType cardType = getCardTypeByPayWay(payWay);
        request.setCardType(cardType.getCode());
        if (CardType.SCAN == cardType) {
            request.setTransType(TransType.SCAN_QUERY.getCode());
        } else {
            request.setTransType(TransType.BANK_QUERY.getCode());
        }

        String reqSn = payMap.get("reqsn");
        request.setOrderNumber(reqSn);
        // salesDate is required and must match DateUtils.DATA_TIME_PATTERN. Only its month and day
        // are kept, as four digits in MMdd form.
        String salesDate = payMap.get("salesDate");
        if (StringUtils.isBlank(salesDate)) {
            throw new Exception("交易日期不能为空");
        }
        Date date = DateUtils.strToDate(salesDate, DateUtils.DATA_TIME_PATTERN);
        String transDate = DateUtils.datetoStr(date, "MMdd");
        request.setTransDate(transDate);
        LOG.error("queryInit=[" + JSON.toJSONString(request) + "]");
        return request;
    }


    /**
     * A payWay that contains "bank" in any letter case, such as "BankCard", maps to BANK. A null
     * or blank value, or any other text, maps to SCAN, so this method never returns UNION or
     * UNKNOWN.
     */
    private static CardType getCardTypeByPayWay(String payWay) {
        if (StringUtils.isNoneBlank(payWay) && payWay.toLowerCase().indexOf("bank") != -1) {
            return CardType.BANK;
        } else {
            return CardType.SCAN;
        }
    }



    /**
     * 与刷卡机进行交易
     */
    public static AllinPayResponse transProcess(AllinPayRequest input) {
        // A new terminal client is created for every transaction.
        MisPos allinpay = new MisPos();
        AllinPayResponse data = new AllinPayResponse();
        RequestData request = new RequestData();
        ResponseData response = new ResponseData();


        // TransType and cardType are passed as they are. Each optional field has null or blank
        // replaced by "", so those keys are always present in the request.
        request.PutValue("TransType", input.getTransType());
        request.PutValue("cardType", input.getCardType());
        request.PutValue("Amount", StringUtils.defaultIfBlank(input.getAmount(), ""));
        request.PutValue("OldTraceNumber", StringUtils.defaultIfBlank(input.getOldTraceNumber(), ""));
        request.PutValue("TransCheck", StringUtils.defaultIfBlank(input.getTransCheck(), ""));
        request.PutValue("Memo", StringUtils.defaultIfBlank(input.getMemo(), ""));
        request.PutValue("TransDate", StringUtils.defaultIfBlank(input.getTransDate(), ""));
        request.PutValue("AuthNumber", StringUtils.defaultIfBlank(input.getAuthNumber(), ""));
        request.PutValue("orderNumber", StringUtils.defaultIfBlank(input.getOrderNumber(), ""));

        request.PutValue("HostSerialNumber", StringUtils.defaultIfBlank(input.getHostSerialNumber(), ""));
        // ScanCode goes only with a scan order payment, so bank payments and other transaction
        // types never carry it.
        if ( CardType.SCAN == CardType.getByCode(input.getCardType()) && TransType.ORDER_PAY_SCAN.getCode().equals(input.getTransType())) {
            request.PutValue("ScanCode", StringUtils.defaultIfBlank(input.getScanCode(), ""));
        }

        // TransId goes only with a scan cancel or refund. A bank refund is identified only by
        // trace number, date and host serial.
        if ( CardType.SCAN == CardType.getByCode(input.getCardType()) && (TransType.CANCEL.getCode().equals(input.getTransType()) || TransType.REFUND.getCode().equals(input.getTransType()))) {
            request.PutValue("TransId", StringUtils.defaultIfBlank(input.getTransId(), ""));
        }

        try {
            LOG.error("交易请求报文:{}", JSON.toJSONString(request.getRequest()));
            // The rejection code and its explanation are copied whatever the result. The remaining
            // reply fields are read only when TransProcess returns 0.
            long result = allinpay.TransProcess(request, response);
            LOG.error("交易应答报文: {}", JSON.toJSONString(response.getResponse()));
            data.setRejCode(response.GetValue("rejcode"));
            data.setRejCodeExplain(response.GetValue("rejcodeexplain"));
            if (0 == result) {
                data.setCardType(response.GetValue("cardtype"));
                data.setCardName(response.GetValue("cardname"));
                data.setTransType(response.GetValue("transtype"));
                data.setMerchantName(response.GetValue("merchantname"));
                data.setMerchantNumber(response.GetValue("merchantnumber"));
                data.setAmount(response.GetValue("amount"));
                data.setIssName(response.GetValue("issname"));
                data.setTransDate(response.GetValue("TransDate"));
                data.setTransTime(response.GetValue("TransTime"));
                data.setCardNumber(response.GetValue("CardNumber"));
                data.setPosTraceNumber(response.GetValue("PosTraceNumber"));
                data.setBatchNumber(response.GetValue("BatchNumber"));
                data.setHostSerialNumber(response.GetValue("HostSerialNumber"));
                data.setAuthNumber(response.GetValue("AuthNumber"));
                data.setTerminalNumber(response.GetValue("TerminalNumber"));
                data.setExpireDate(response.GetValue("ExpireDate"));
                data.setTransCheck(response.GetValue("TransCheck"));
                data.setIssNumber(response.GetValue("IssNumber"));
                data.setTransId(response.GetValue("TransId"));
            }
        } catch (Exception e) {
            LOG.error("调用通联MisPos失败，错误信息: {}", e);
        }
        return data;
    }
    
    /**
     * Card types whose codes are sent to the terminal as cardType, with UNKNOWN as the fallback
     * for lookups.
     */
    public enum CardType {
        BANK("01","银行卡"),SCAN("100","线下扫码"),UNION("03","网上统一收银"),  UNKNOWN("1000", "未知");

        private final String code;
        private final String desc;

        /**
         * Built once when the class loads, as a map keyed by code. Collectors.toMap throws on a
         * duplicate key, so every code must stay distinct.
         */
        private final static Map<String, CardType> CARD_TYPE_MAP = Stream.of(CardType.values()).collect(Collectors.toMap(t -> t.code, Function.identity()));

        /**
         * Any code not in the map, such as a value from an unexpected request, resolves to UNKNOWN
         * instead of null.
         */
        public static CardType getByCode(String code) {
            return CARD_TYPE_MAP.getOrDefault(code, UNKNOWN);
        }

        CardType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * Transaction codes sent to the terminal as TransType. Payment and result-query codes each
     * come in separate bank-card and scan variants.
     */
    public enum TransType {
        SIGN_IN("1","签到"),
        CONSUME("2","消费"),
        CANCEL("3","撤销"),
        REFUND("4","退货"),
        ORDER_PAY_BANK("23", "订单支付-银行卡"),
        ORDER_PAY_SCAN("5", "订单支付-扫码"),
        BANK_QUERY("55", "银行卡订单支付结果查询"),
        SCAN_QUERY("12", "扫码订单支付结果查询");

        private String code;
        private String desc;

        TransType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

    }
}
