/*
 * Holds one bank that stores deposit their takings into, as an ID, name and bank code. All are
 * plain String accessors with no checks.
 */
package com.belbelio.pos.login;

import com.belbelio.common.model.DataEntity;

/**
 * 门店缴款银行
 */
public class Bank extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	private String name; // 银行名称
	private String code; // 银行编码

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
}
