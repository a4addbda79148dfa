/*
 * Holds one goods exchange record: the original and refund sales it links, the shops, member,
 * cashier and machine involved, and the refunded and newly sold amounts and counts. Each accessor
 * only reads or writes its field, with no validation, conversion or derived value, so every rule
 * about these values lives in the code that fills the object. It extends DataEntity and is written
 * as JSON through fastjson, whose property names come from these getters and setters.
 */
package com.belbelio.pos.exchange.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 换货表
 */
public class GoodsSalesRefundExchange extends DataEntity {
	/**
	 * A fixed serialVersionUID keeps Java serialization stable when the class is serializable;
	 * changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
    /**
     * Identifiers and reference numbers are plain Strings with no format checks, so null and an
     * empty string are both possible and stay distinct.
     */
    private String id;
    private String exchangeNo;
    /**
     * exchangeType and exchangeStatus are free-form Strings, and this class enforces no set of
     * allowed values.
     */
    private String exchangeType;
    private String originalSalesId;
    private String oriSalesNo;
    private String refundSalesId;
    private String goodsSalesId;
    private String machineId;
    private String salesChannelId;
    private String companyId;
    private String oriShopId;
    private String exchangeShopId;
    private String memberId;
    /**
     * Amounts and counts are Long wrappers, so null means not set and differs from 0; unboxing a
     * null one into arithmetic or a primitive long throws NullPointerException.
     */
    private Long refundAmount;
    private Long refundNumber;
    private Long salesAmount;
    private Long salesNumber;
    private Long exchangeDifference;
    private String exchangeStatus;
    private String cashierId;
    private String cycleId;
    /**
     * fastjson writes exchangeDate with this pattern, which has seconds precision and no zone
     * offset, so milliseconds are lost in the JSON form.
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date exchangeDate;
    /**
     * These are five generic String slots that this class gives no meaning.
     */
    private String exField1;
    private String exField2;
    private String exField3;
    private String exField4;
    private String exField5;
    /**
     * Member and cashier display fields sit beside memberId and cashierId, and nothing here keeps
     * them consistent with those ids.
     */
    private String memberName;
    private String memberNo;
    private String memberMobile;

    /**
     * remainPointAmount is also a nullable Long, so the same null rules as the other amounts
     * apply.
     */
    private Long remainPointAmount;
    private String cashierNo;
    private String cashierName;

    private String currentPos;




    public String getCurrentPos() {
        return currentPos;
    }

    public void setCurrentPos(String currentPos) {
        this.currentPos = currentPos;
    }

    public Long getRemainPointAmount() {
        return remainPointAmount;
    }

    public void setRemainPointAmount(Long remainPointAmount) {
        this.remainPointAmount = remainPointAmount;
    }

    public String getCashierNo() {
        return cashierNo;
    }

    public void setCashierNo(String cashierNo) {
        this.cashierNo = cashierNo;
    }

    public String getCashierName() {
        return cashierName;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

    /**
     * Setters assign the argument exactly as given, including null.
     */
    public void setId(String id){
		this.id = id;
	}
	
	public String getId(){
		return id;
	}
	public void setExchangeNo(String exchangeNo){
		this.exchangeNo = exchangeNo;
	}
	
	public String getExchangeNo(){
		return exchangeNo;
	}
	public void setExchangeType(String exchangeType){
		this.exchangeType = exchangeType;
	}
	
	public String getExchangeType(){
		return exchangeType;
	}
	public void setOriginalSalesId(String originalSalesId){
		this.originalSalesId = originalSalesId;
	}
	
	public String getOriginalSalesId(){
		return originalSalesId;
	}
	public void setOriSalesNo(String oriSalesNo){
		this.oriSalesNo = oriSalesNo;
	}
	
	public String getOriSalesNo(){
		return oriSalesNo;
	}
	public void setRefundSalesId(String refundSalesId){
		this.refundSalesId = refundSalesId;
	}
	
	public String getRefundSalesId(){
		return refundSalesId;
	}
	public void setGoodsSalesId(String goodsSalesId){
		this.goodsSalesId = goodsSalesId;
	}
	
	public String getGoodsSalesId(){
		return goodsSalesId;
	}
	public void setMachineId(String machineId){
		this.machineId = machineId;
	}
	
	public String getMachineId(){
		return machineId;
	}
	public void setSalesChannelId(String salesChannelId){
		this.salesChannelId = salesChannelId;
	}
	
	public String getSalesChannelId(){
		return salesChannelId;
	}
	public void setCompanyId(String companyId){
		this.companyId = companyId;
	}
	
	public String getCompanyId(){
		return companyId;
	}
	public void setOriShopId(String oriShopId){
		this.oriShopId = oriShopId;
	}
	
	public String getOriShopId(){
		return oriShopId;
	}
	public void setExchangeShopId(String exchangeShopId){
		this.exchangeShopId = exchangeShopId;
	}
	
	public String getExchangeShopId(){
		return exchangeShopId;
	}
	public void setMemberId(String memberId){
		this.memberId = memberId;
	}
	
	public String getMemberId(){
		return memberId;
	}
	public void setRefundAmount(Long refundAmount){
		this.refundAmount = refundAmount;
	}
	
	public Long getRefundAmount(){
		return refundAmount;
	}
	public void setRefundNumber(Long refundNumber){
		this.refundNumber = refundNumber;
	}
	
	public Long getRefundNumber(){
		return refundNumber;
	}
	public void setSalesAmount(Long salesAmount){
		this.salesAmount = salesAmount;
	}
	
	public Long getSalesAmount(){
		return salesAmount;
	}
	public void setSalesNumber(Long salesNumber){
		this.salesNumber = salesNumber;
	}
	
	public Long getSalesNumber(){
		return salesNumber;
	}
	public void setExchangeDifference(Long exchangeDifference){
		this.exchangeDifference = exchangeDifference;
	}
	
	public Long getExchangeDifference(){
		return exchangeDifference;
	}
	public void setExchangeStatus(String exchangeStatus){
		this.exchangeStatus = exchangeStatus;
	}
	
	public String getExchangeStatus(){
		return exchangeStatus;
	}
	public void setCashierId(String cashierId){
		this.cashierId = cashierId;
	}
	
	public String getCashierId(){
		return cashierId;
	}
	public void setCycleId(String cycleId){
		this.cycleId = cycleId;
	}
	
	public String getCycleId(){
		return cycleId;
	}
	/**
	 * The Date is stored by reference, so the caller and this object share one mutable instance,
	 * and changing it later alters the record.
	 */
	public void setExchangeDate(Date exchangeDate){
		this.exchangeDate = exchangeDate;
	}
	
	/**
	 * Returns the same Date instance that the field holds, not a copy.
	 */
	public Date getExchangeDate(){
		return exchangeDate;
	}
	public void setExField1(String exField1){
		this.exField1 = exField1;
	}
	
	public String getExField1(){
		return exField1;
	}
	public void setExField2(String exField2){
		this.exField2 = exField2;
	}
	
	public String getExField2(){
		return exField2;
	}
	public void setExField3(String exField3){
		this.exField3 = exField3;
	}
	
	public String getExField3(){
		return exField3;
	}
	public void setExField4(String exField4){
		this.exField4 = exField4;
	}
	
	public String getExField4(){
		return exField4;
	}
	public void setExField5(String exField5){
		this.exField5 = exField5;
	}
	
	public String getExField5(){
		return exField5;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getMemberNo() {
		return memberNo;
	}

	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}

	public String getMemberMobile() {
		return memberMobile;
	}

	public void setMemberMobile(String memberMobile) {
		this.memberMobile = memberMobile;
	}
}
