/*
 * Stores one detail row linking a product definition, an entity and a class id with a BigDecimal
 * rage value, as a DataEntity subclass. Lombok's @Data skips the accessors already written here,
 * and @EqualsAndHashCode also compares the DataEntity fields.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;

/**
 * <p>Title: GrpExtProdDefDetail</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GrpExtProdDefDetail extends DataEntity {

	private static final long serialVersionUID = 1L;
	
	private String prodDefId;
	
	private String entityId;
	
	/**
	 * BigDecimal equality counts scale, so the generated equals treats a rage of 1.0 and 1.00 as
	 * different values.
	 */
	private BigDecimal rage;
	
	private String classId;

	public String getProdDefId() {
		return prodDefId;
	}

	public void setProdDefId(String prodDefId) {
		this.prodDefId = prodDefId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public BigDecimal getRage() {
		return rage;
	}

	public void setRage(BigDecimal rage) {
		this.rage = rage;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}
	
	
}
