/*
 * Plain holder filled from a registration row: three strings with no defaults or checks, so any of
 * them stays null until set.
 */
package com.belbelio.common.config;

/**
 * Registration of a customer site in the center database, looked up by key and secret. source is
 * the content of arm-pos.properties for that site.
 */
public class PosCenter {

	private String name;		//客户名称
	/**
	 * The file text is kept whole as one string; nothing here splits it into properties.
	 */
	private String source;		//配置文件内容
	private String armTenantId;		//租户ID（空或0：通用版）

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getArmTenantId() {
		return armTenantId;
	}

	public void setArmTenantId(String armTenantId) {
		this.armTenantId = armTenantId;
	}
}
