/*
 * Bean for one area row, adding area fields to what DataEntity carries; it only holds values and
 * builds no tree itself.
 */
package com.belbelio.common.config;

import com.belbelio.common.model.DataEntity;

/**
 * One row of the area table sys_area (province, city, district ...), arranged as a tree by
 * parentId.
 */
public class SysArea extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String parentId;		//父级编号
	/**
	 * One string for the whole ancestor chain; this class fixes no separator and never parses it.
	 */
	private String parentIds;		//所有父级编号
	private String name;		//名称
	/**
	 * An Integer, so it is null when the row has no order; code that sorts by it must allow for
	 * that.
	 */
	private Integer sort;		//排序
	private String code;		//区域编码
	private String type;		//区域类型

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentIds() {
		return parentIds;
	}

	public void setParentIds(String parentIds) {
		this.parentIds = parentIds;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
