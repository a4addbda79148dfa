/*
 * Carries one child row of a points exchange, linking an exchange id to a member, platform, typed
 * entity and bill line, with five free-form text slots. It has only fields with plain getters and
 * setters, and Lombok generates equals, hashCode and toString over these fields together with
 * those of DataEntity.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>Title: GrpExtProdExchangeDetail</p>
 * Description：积分兑换子表
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GrpExtProdExchangeDetail extends DataEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * getId and setId below read and write this field directly, and it takes part in the generated
	 * equals and hashCode like every other field.
	 */
	private String id;
	/**
	 * Nothing here makes exchangeId unique, so many detail rows can hold the same exchange id.
	 */
	private String exchangeId;
	private String memberId;
	private String platformType;
	/**
	 * entityType, entitySubType and entityDefId are plain string codes with no checks, so compare
	 * them with equals and not with ==.
	 */
	private String entityType;
	private String entitySubType;
	private String entityDefId;
	private String entityId;
	private String billId;
	private String billDetailId;
	/**
	 * The five exField slots have no fixed meaning in this class; each setter stores its argument
	 * unchanged, null included.
	 */
	private String exField1;
	private String exField2;
	private String exField3;
	private String exField4;
	private String exField5;
	
	public String getId() {
		return id;
	}
	public String getExchangeId() {
		return exchangeId;
	}
	public String getMemberId() {
		return memberId;
	}
	public String getPlatformType() {
		return platformType;
	}
	public String getEntityType() {
		return entityType;
	}
	public String getEntitySubType() {
		return entitySubType;
	}
	public String getEntityDefId() {
		return entityDefId;
	}
	public String getEntityId() {
		return entityId;
	}
	public String getBillId() {
		return billId;
	}
	public String getBillDetailId() {
		return billDetailId;
	}
	public String getExField1() {
		return exField1;
	}
	public String getExField2() {
		return exField2;
	}
	public String getExField3() {
		return exField3;
	}
	public String getExField4() {
		return exField4;
	}
	public String getExField5() {
		return exField5;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public void setPlatformType(String platformType) {
		this.platformType = platformType;
	}
	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
	public void setEntitySubType(String entitySubType) {
		this.entitySubType = entitySubType;
	}
	public void setEntityDefId(String entityDefId) {
		this.entityDefId = entityDefId;
	}
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	public void setBillId(String billId) {
		this.billId = billId;
	}
	public void setBillDetailId(String billDetailId) {
		this.billDetailId = billDetailId;
	}
	public void setExField1(String exField1) {
		this.exField1 = exField1;
	}
	public void setExField2(String exField2) {
		this.exField2 = exField2;
	}
	public void setExField3(String exField3) {
		this.exField3 = exField3;
	}
	public void setExField4(String exField4) {
		this.exField4 = exField4;
	}
	public void setExField5(String exField5) {
		this.exField5 = exField5;
	}
		
}
