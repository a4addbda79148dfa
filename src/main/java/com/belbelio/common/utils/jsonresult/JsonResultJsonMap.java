/*
 * Holds a key-value payload that starts as an empty HashMap and can be filled by chained put
 * calls.
 */
package com.belbelio.common.utils.jsonresult;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：JSON返回参数
 *
 */
public class JsonResultJsonMap<K,V> implements JsonResult{

	/**
	 * 数据
	 */
	private Map<K,V> jsonMap;
	
	public JsonResultJsonMap() {
		jsonMap = new HashMap<K,V>();
	}
	public Map<K, V> getJsonMap() {
		return jsonMap;
	}

	public void setJsonMap(Map<K, V> jsonMap) {
		this.jsonMap = jsonMap;
	}
	 /**
	  * Writes into whatever map is currently set, so it throws NullPointerException after
	  * setJsonMap(null).
	  */
	 public JsonResultJsonMap<K,V>  put(K key,V value){
		 jsonMap.put(key, value);
		 return this;
	 }
	
}
