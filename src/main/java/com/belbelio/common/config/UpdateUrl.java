/*
 * Bound by Jackson from JSON: unknown top-level keys are skipped, and update stays a map of raw
 * values, so a reader must cast its "url" entry itself.
 */
package com.belbelio.common.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Map;

/**
 * Content of config/updateUrl.json; the update section holds the update url under "url".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateUrl {

	private Map<String, Object> update;		//更新配置

	public Map<String, Object> getUpdate() {
		return update;
	}

	public void setUpdate(Map<String, Object> update) {
		this.update = update;
	}
}
