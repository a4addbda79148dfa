/*
 * Links a promotion to one voucher or voucher package. It holds the promotion id, the voucher id,
 * detail id and class id, a type and count, a validity window, the package code and name, a
 * packageOrTicket marker and a rate. The accessors store and return values unchecked, and
 * objectCreateTime is stamped once at construction.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;
import java.util.Date;

public class GoodsTicketRel extends DataEntity{



	private static final long serialVersionUID = 1L;
	private String id;
	
	
	

	/**
	 * getId sits ahead of the other declarations, with its setter further down; the placement has
	 * no effect in Java.
	 */
	public String getId() {
		return id;
	}
	/**
	 * Set from the clock when the object is built; it is final and has no setter, so it only
	 * records construction time.
	 */
	private final Long objectCreateTime = System.currentTimeMillis();

	private String promotionId;
	private String ticketId;
	private String ticketDetailId;
	private String ticketClassId;
	private String ticketType;
	/**
	 * Boxed Integer, so it is null until set; unboxing an unset value throws a
	 * NullPointerException.
	 */
	private Integer number;
	private Date startTime;
	private Date endTime; 
	//电子券套餐编码
	private String tikcetPackageCode;
	//电子券套餐名称
	private String tikcetPackageName;

	/**
	 * Held as free text; nothing here checks that the package fields or the ticket ids match this
	 * marker.
	 */
	private String packageOrTicket;
	//电子券折扣率
	private BigDecimal ticketRage;
	

	/**
	 * The property name follows the tikcet spelling, so serialized keys use it; renaming the
	 * accessor changes the key.
	 */
	public String getTikcetPackageCode() {
		return tikcetPackageCode;
	}

	public void setTikcetPackageCode(String tikcetPackageCode) {
		this.tikcetPackageCode = tikcetPackageCode;
	}

	public String getTikcetPackageName() {
		return tikcetPackageName;
	}

	public void setTikcetPackageName(String tikcetPackageName) {
		this.tikcetPackageName = tikcetPackageName;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getTicketClassId() {
		return ticketClassId;
	}

	public void setTicketClassId(String ticketClassId) {
		this.ticketClassId = ticketClassId;
	}

	public String getTicketType() {
		return ticketType;
	}

	public void setTicketType(String ticketType) {
		this.ticketType = ticketType;
	}

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public String getPackageOrTicket() {
		return packageOrTicket;
	}

	public void setPackageOrTicket(String packageOrTicket) {
		this.packageOrTicket = packageOrTicket;
	}

	public Long getObjectCreateTime() {
		return objectCreateTime;
	}

	public String getTicketDetailId() {
		return ticketDetailId;
	}

	public void setTicketDetailId(String ticketDetailId) {
		this.ticketDetailId = ticketDetailId;
	}

	/**
	 * The accessor name follows the field's spelling; it returns null when no rate was set.
	 */
	public BigDecimal getTicketRage() {
		return ticketRage;
	}

	public void setTicketRage(BigDecimal ticketRage) {
		this.ticketRage = ticketRage;
	}
}
