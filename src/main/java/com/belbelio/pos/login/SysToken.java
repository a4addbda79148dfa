/*
 * Bean for a permission token with a name, code, value, category and availability marker, all kept
 * as plain strings on DataEntity.
 */
package com.belbelio.pos.login;

import com.belbelio.common.model.DataEntity;

/**
 * 权限token
 */
public class SysToken extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	private String name; // 名称
	private String code; // 编码
	/**
	 * The token value is an opaque string, and this class neither parses nor checks it.
	 */
	private String tokenValue; // 权限值
	private String category; // 分类
	/**
	 * Availability is a String, not a boolean, so any check must compare its value instead of
	 * testing it as true or false.
	 */
	private String useable; // 是否可用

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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTokenValue() {
		return tokenValue;
	}

	public void setTokenValue(String tokenValue) {
		this.tokenValue = tokenValue;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getUseable() {
		return useable;
	}

	public void setUseable(String useable) {
		this.useable = useable;
	}
}
