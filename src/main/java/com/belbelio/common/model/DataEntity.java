/*
 * Abstract Lombok bean that every entity extends to inherit the audit columns; @Data generates
 * getters, setters, equals, hashCode and toString over these seven fields, so subclasses get them
 * without writing any.
 */
package com.belbelio.common.model;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the entities: the audit columns that every table carries (create_by, create_date,
 * update_by, update_date, del_flag, remarks). Subclasses extend it raw and declare their own id.
 */
@Data
public abstract class DataEntity<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;			//编号
	private String createBy;		//创建者
	private Date createDate;		//创建日期
	private String updateBy;		//更新者
	private Date updateDate;		//更新日期
	private String delFlag;		//删除标记（0：正常；1：删除）
	private String remarks;		//备注

}
