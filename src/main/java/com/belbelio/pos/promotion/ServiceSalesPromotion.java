/*
 * Holds the state of one promotion applied to a service sale line: the sale and detail ids, the
 * member and card, the promotion's id and name, its prices, flags, counts and functions text. Each
 * field is reached only through a plain getter and setter, with no checks or derived values.
 */
package com.belbelio.pos.promotion;

import java.util.List;
import java.util.Map;

public class ServiceSalesPromotion {
    private String serviceSalesNo;
    private String serviceDetailId;
    private String memberId;
    private String cardId;
    private String promotionId;
    private Long price; //原价
    private Long transactionPrice; //成交价
    private Long discountPrice; ///折扣价
    private Long cardNumber;
    private String shareFlag;
    /**
     * Starts false, whereas the other flags are Strings that start as null.
     */
    private boolean repeatJoinFlag = false;
    private String sendTicketFlag;
    /**
     * sendNum and dbSendNum are separate int counters that both start at 0; their setters set each
     * one alone, and nothing in the class keeps them in step.
     */
    private int sendNum;
    private int dbSendNum;
    /**
     * Maps a String key to a list of Strings; the getter and setter pass the same map object, so a
     * change made through either side is seen by both.
     */
    private Map<String, List<String>> gpRelMap;
    private String promotionName;
    /**
     * A primitive that defaults to 0, so an unset limit cannot be told apart from an explicit 0.
     */
    private int limitNum;
    private String functions;
    
    
    
	public String getServiceSalesNo() {
		return serviceSalesNo;
	}
	public void setServiceSalesNo(String serviceSalesNo) {
		this.serviceSalesNo = serviceSalesNo;
	}
	public String getServiceDetailId() {
		return serviceDetailId;
	}
	public void setServiceDetailId(String serviceDetailId) {
		this.serviceDetailId = serviceDetailId;
	}
	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public String getCardId() {
		return cardId;
	}
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	public String getPromotionId() {
		return promotionId;
	}
	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}
	public Long getPrice() {
		return price;
	}
	public void setPrice(Long price) {
		this.price = price;
	}
	public Long getTransactionPrice() {
		return transactionPrice;
	}
	public void setTransactionPrice(Long transactionPrice) {
		this.transactionPrice = transactionPrice;
	}
	public Long getDiscountPrice() {
		return discountPrice;
	}
	public void setDiscountPrice(Long discountPrice) {
		this.discountPrice = discountPrice;
	}
	public Long getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(Long cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getShareFlag() {
		return shareFlag;
	}
	public void setShareFlag(String shareFlag) {
		this.shareFlag = shareFlag;
	}
	public boolean isRepeatJoinFlag() {
		return repeatJoinFlag;
	}
	public void setRepeatJoinFlag(boolean repeatJoinFlag) {
		this.repeatJoinFlag = repeatJoinFlag;
	}
	public String getSendTicketFlag() {
		return sendTicketFlag;
	}
	public void setSendTicketFlag(String sendTicketFlag) {
		this.sendTicketFlag = sendTicketFlag;
	}
	/**
	 * Returns the stored map itself rather than a copy.
	 */
	public Map<String, List<String>> getGpRelMap() {
		return gpRelMap;
	}
	public void setGpRelMap(Map<String, List<String>> gpRelMap) {
		this.gpRelMap = gpRelMap;
	}
	public int getSendNum() {
		return sendNum;
	}
	public void setSendNum(int sendNum) {
		this.sendNum = sendNum;
	}
	public String getPromotionName() {
		return promotionName;
	}
	public void setPromotionName(String promotionName) {
		this.promotionName = promotionName;
	}
	public int getDbSendNum() {
		return dbSendNum;
	}
	public void setDbSendNum(int dbSendNum) {
		this.dbSendNum = dbSendNum;
	}
	public int getLimitNum() {
		return limitNum;
	}
	public void setLimitNum(int limitNum) {
		this.limitNum = limitNum;
	}
	public String getFunctions() {
		return functions;
	}
	public void setFunctions(String functions) {
		this.functions = functions;
	}
    
    
    
    
    
	

}
