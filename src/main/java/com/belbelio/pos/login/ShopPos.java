/*
 * Bean for a till registered to a store, holding the till's record ID and its till code, built on
 * DataEntity.
 */
package com.belbelio.pos.login;

import com.belbelio.common.model.DataEntity;

/**
 * 门店收银机注册信息
 */
public class ShopPos extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	private String code; // 收银机编号

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
