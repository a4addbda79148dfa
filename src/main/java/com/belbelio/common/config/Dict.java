/*
 * Plain holder of two strings; the setters store exactly what they are given and nothing converts
 * or checks them, so either may be null.
 */
package com.belbelio.common.config;

/**
 * A value and its label, as the dictionary lists are handed to the front end.
 */
public class Dict {

	private String value;		//数据值
	private String label;		//标签名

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
}
