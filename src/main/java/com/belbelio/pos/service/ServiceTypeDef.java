/*
 * A service item reduced to its id and name, with plain getters and setters.
 */
package com.belbelio.pos.service;

import com.belbelio.common.model.DataEntity;

/**
 * 服务项目
 */
public class ServiceTypeDef extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
