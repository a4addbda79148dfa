/*
 * Bean for one configuration item on top of DataEntity, with every column held as a string.
 * category and itemKey together name the item, itemValue holds its value, and dataType and
 * dataPattern describe how that value is meant to be read. Nothing here converts or validates the
 * value, so readers parse itemValue themselves. The eleven ext fields are free extra columns whose
 * meaning this class does not fix.
 */
package com.belbelio.common.config;

import com.belbelio.common.model.DataEntity;

/**
 * One row of sys_office_config: a configuration item of an office (or of every office, "*"),
 * grouped by category. Global keeps them in globalCfg by category and item key.
 */
public class SysOfficeConfig extends DataEntity {

	/**
	 * Fixed at 1L, so the serialization check still treats objects as compatible after fields are
	 * added or removed.
	 */
	private static final long serialVersionUID = 1L;

	private String category;		//类别
	private String itemKey;		//配置项键
	private String itemValue;		//配置项值
	private String itemName;		//配置项名称
	/**
	 * This only describes itemValue's type; itemValue itself stays a string whatever this field
	 * says.
	 */
	private String dataType;		//数据类型
	private String dataPattern;		//数据格式
	/**
	 * ext1 to ext11 are opaque here: no getter or setter gives them meaning, so their use is
	 * decided by whoever reads the row.
	 */
	private String ext1;		//扩展字段1
	private String ext2;		//扩展字段2
	private String ext3;		//扩展字段3
	private String ext4;		//扩展字段4
	private String ext5;		//扩展字段5
	private String ext6;		//扩展字段6
	private String ext7;		//扩展字段7
	private String ext8;		//扩展字段8
	private String ext9;		//扩展字段9
	private String ext10;		//扩展字段10
	private String ext11;		//扩展字段11

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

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

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataPattern() {
		return dataPattern;
	}

	public void setDataPattern(String dataPattern) {
		this.dataPattern = dataPattern;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public String getExt3() {
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	public String getExt4() {
		return ext4;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}

	public String getExt5() {
		return ext5;
	}

	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}

	public String getExt6() {
		return ext6;
	}

	public void setExt6(String ext6) {
		this.ext6 = ext6;
	}

	public String getExt7() {
		return ext7;
	}

	public void setExt7(String ext7) {
		this.ext7 = ext7;
	}

	public String getExt8() {
		return ext8;
	}

	public void setExt8(String ext8) {
		this.ext8 = ext8;
	}

	public String getExt9() {
		return ext9;
	}

	public void setExt9(String ext9) {
		this.ext9 = ext9;
	}

	public String getExt10() {
		return ext10;
	}

	public void setExt10(String ext10) {
		this.ext10 = ext10;
	}

	public String getExt11() {
		return ext11;
	}

	public void setExt11(String ext11) {
		this.ext11 = ext11;
	}
}
