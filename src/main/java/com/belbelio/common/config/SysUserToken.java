/*
 * Bean for one row that links a user and an office to a token and the value granted to them; it
 * only holds values, as strings, on top of DataEntity.
 */
package com.belbelio.common.config;

import com.belbelio.common.model.DataEntity;

/**
 * 用户权限token关联
 */
public class SysUserToken extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	private String userId; // 用户ID
	private String officeId; // 门店ID
	/**
	 * tokenId and code both identify the token; nothing here keeps the two consistent with each
	 * other.
	 */
	private String tokenId; // tokenID
	private String code; // token编码
	/**
	 * Kept as text; any comparison or check of this value happens outside this class.
	 */
	private String tokenValue; // 权限值

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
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
}
