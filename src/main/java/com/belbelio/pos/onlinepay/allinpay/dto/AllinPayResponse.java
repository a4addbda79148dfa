/*
 * Serializable holder of string fields describing a transaction result, with accessors generated
 * by Lombok @Data; success is derived from rejCode.
 */
package com.belbelio.pos.onlinepay.allinpay.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class AllinPayResponse implements Serializable {

    /**
     * Being final, this field gets a getter but no setter from Lombok.
     */
    private final String TRANS_SUCCESS_CODE = "00";

    private boolean success;
    private String cardType;
    private String cardName;
    private String result;
    private String rejCode;
    private String rejCodeExplain;
    private String transType;
    private String merchantName;
    private String merchantNumber;
    private String amount;
    private String issName;
    private String terminalNumber;
    private String transDate;
    private String transTime;
    private String cardNumber;
    private String posTraceNumber;
    private String batchNumber;
    private String hostSerialNumber;
    private String authNumber;
    private String expireDate;
    private String transCheck;
    private String transId;
    private String issNumber;

    /**
     * Ignores the stored success field, so setSuccess never changes the result: true only when
     * rejCode is "00", and a null rejCode gives false.
     */
    public boolean isSuccess() {
        return TRANS_SUCCESS_CODE.equals(rejCode);
    }
}
