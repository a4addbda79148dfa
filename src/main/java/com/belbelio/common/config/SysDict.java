/*
 * Bean for one dictionary entry on top of DataEntity; it only holds values and does no filtering
 * of its own.
 */
package com.belbelio.common.config;

import com.belbelio.common.model.DataEntity;

/**
 * One row of the dictionary table sys_dict: a value and its label within a type. Entries with
 * usable "0" are left out of the lists offered for selection.
 */
public class SysDict extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String value;		//数据值
	private String label;		//标签名
	private String type;		//类型
	/**
	 * Kept as text, so a filter must compare it with the string "0"; nothing here turns it into a
	 * boolean.
	 */
	private String usable;		//是否可用（0：不可用）

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUsable() {
		return usable;
	}

	public void setUsable(String usable) {
		this.usable = usable;
	}
}
