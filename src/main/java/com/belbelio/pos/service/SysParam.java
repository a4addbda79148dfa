/*
 * A system parameter carrying only its value as text, with a plain getter and setter.
 */
package com.belbelio.pos.service;

import com.belbelio.common.model.DataEntity;

/**
 * 系统参数
 */
public class SysParam extends DataEntity {

	private static final long serialVersionUID = 1L;

	// 参数值
	private String itemValue;

	public String getItemValue() {
		return itemValue;
	}

	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}
}
