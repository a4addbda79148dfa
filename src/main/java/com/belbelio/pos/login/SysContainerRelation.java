/*
 * Bean that links a counter to one goods item, brand or category.
 */
package com.belbelio.pos.login;

import com.belbelio.common.model.DataEntity;

/**
 * 柜台与商品、品牌、品类的关系
 */
public class SysContainerRelation extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	/**
	 * Holds the ID of a goods item, brand or category, and no field here records which of the
	 * three it is, so the kind must come from elsewhere.
	 */
	private String entityId; // 商品、品牌或品类ID
	private String containerId; // 柜台ID

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}
}
