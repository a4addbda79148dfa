/*
 * Holds one certificate of a verify-prepare result: amounts as nullable Long values, identifiers
 * and codes as strings, plus a times-card flag with serial and count, while Lombok @Data supplies
 * accessors, equals, hashCode and toString.
 */
package com.belbelio.pos.goods.pojo.dou;

import java.io.Serializable;

import lombok.Data;

@Data
public class DouVerifyPrepareCertificate implements Serializable {
    private   Long originalAmount;
    private   Long listMarketAmount;
    private    Long payAmount;
    private    Long merchantTicketAmount;
    private     Long paymentDiscountAmount;
    private  Long platformDiscountAmount;
    private  Long couponPayAmount;
    private  Long realPayAmount;
    private  String encryptedCode;

    private  String preCertificateId;
    private  Long result;
    private  String resultMsg;
    private  String verifyId;
    private  String certificateId;
    private  String dealId;
    private  String groupDealId;
    private  String exchangeId;
    private  String orderId;
    private  Long extPayAmount;
    /**
     * Primitive, so unlike the boxed fields it is never null and reads false until set.
     */
    private boolean tgTimesCardFlag = false;
    private  Integer serialNumber;
    private  Integer timesCount;
}
