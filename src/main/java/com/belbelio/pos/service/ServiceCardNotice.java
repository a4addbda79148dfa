/*
 * Carries the details of one member's service card as a plain bean: card type number, service
 * type, name, office, purchase time, validity date and the total, consumed and remaining amounts.
 * Every field is a String with a matching getter and setter. Nothing is computed or checked here,
 * so any field the caller does not set stays null.
 */
package com.belbelio.pos.service;

public class ServiceCardNotice {
    private String cardTypeNo;
    private String serviceType;
    private String cardName;
    /**
     * The total, consumed and balance amounts are stored as text, so any sum or comparison between
     * them has to parse each one first, and a null field cannot be parsed.
     */
    private String totalAmount;
    private String officeId;
    /**
     * Purchase time and validity date are also plain strings, so their format is whatever the
     * caller puts in.
     */
    private String buyCardTime;
    private String memberId;
    private String inDate;
    private String consumeAmount;
    private String balanceAmount;

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getConsumeAmount() {
        return consumeAmount;
    }

    public void setConsumeAmount(String consumeAmount) {
        this.consumeAmount = consumeAmount;
    }

    public String getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(String balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getCardTypeNo() {
        return cardTypeNo;
    }

    public void setCardTypeNo(String cardTypeNo) {
        this.cardTypeNo = cardTypeNo;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    public String getBuyCardTime() {
        return buyCardTime;
    }

    public void setBuyCardTime(String buyCardTime) {
        this.buyCardTime = buyCardTime;
    }

    public String getInDate() {
        return inDate;
    }

    public void setInDate(String inDate) {
        this.inDate = inDate;
    }
}
