/*
 * Serializable holder of string fields describing a payment request; Lombok @Data generates
 * getters, setters, equals, hashCode and toString, and each field stays null until set.
 */
package com.belbelio.pos.onlinepay.allinpay.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class AllinPayRequest  implements Serializable{

    private String cardType;
    private String transType;
    private String amount;
    private String oldTraceNumber;
    private String transCheck;
    private String memo;
    private String transDate;
    private String authNumber;
    private String orderNumber;
    private String hostSerialNumber;
    private String scanCode;
    private String transId;
}
