/*
 * A local cache entry: one string key and one string value, so anything stored must be turned into
 * text by its caller.
 */
package com.belbelio.pos.tmp.entity;

import com.belbelio.common.model.DataEntity;

/**
 * 本地缓存项
 */
public class StorageItem extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String itemKey; // 缓存键
	private String itemValue; // 缓存值

	public String getItemKey() {
		return itemKey;
	}

	public void setItemKey(String itemKey) {
		this.itemKey = itemKey;
	}

	public String getItemValue() {
		return itemValue;
	}

	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}
}
