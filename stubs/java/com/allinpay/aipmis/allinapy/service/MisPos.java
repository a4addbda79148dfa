/*
 * Stand-in for the card terminal SDK (not served): only what AllinPayMisPos calls. The real
 * terminal library replaces this file at deployment.
 */
package com.allinpay.aipmis.allinapy.service;

import com.allinpay.aipmis.allinapy.model.RequestData;
import com.allinpay.aipmis.allinapy.model.ResponseData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Without a terminal every transaction is declined: TransProcess returns -1 with rejcode "99".
 * A test can call setApproved(true) to have transactions approved: TransProcess then returns 0
 * with rejcode "00" and the amount, card type and transaction type of the request, today's date
 * (yyyyMMdd) and time, a trace number, a host serial number and a transaction id.
 */
public class MisPos {

    private static final String APPROVED_CODE = "00";
    private static final String DECLINED_CODE = "99";

    private static volatile boolean approved = false;
    private static final AtomicLong TRACE = new AtomicLong();

    public static void setApproved(boolean approved) {
        MisPos.approved = approved;
    }

    /**
     * No terminal is contacted. The result comes only from the static approved flag, and an
     * approval echoes the request's amount, card type and transaction type instead of anything
     * read from a card.
     */
    public long TransProcess(RequestData requestData, ResponseData responseData) {
        Map<String, String> request = requestData.getRequest();
        Map<String, String> response = responseData.getResponse();
        if (!approved) {
            response.put("rejcode", DECLINED_CODE);
            response.put("rejcodeexplain", "未连接刷卡机,交易被拒绝");
            return -1;
        }
        Date now = new Date();
        long trace = TRACE.incrementAndGet();
        response.put("rejcode", APPROVED_CODE);
        response.put("rejcodeexplain", "交易成功");
        response.put("cardtype", request.get("cardType"));
        response.put("transtype", request.get("TransType"));
        response.put("amount", request.get("Amount"));
        response.put("TransDate", new SimpleDateFormat("yyyyMMdd").format(now));
        response.put("TransTime", new SimpleDateFormat("HHmmss").format(now));
        response.put("PosTraceNumber", String.format("%06d", trace % 1000000));
        response.put("HostSerialNumber", String.format("%012d", trace));
        response.put("TransId", new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%06d", trace % 1000000));
        return 0;
    }
}
