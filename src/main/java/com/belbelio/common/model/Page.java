/*
 * Lombok holder for one page of query results; list starts as an empty ArrayList rather than null,
 * so callers can iterate or add to it before any rows are set.
 */
package com.belbelio.common.model;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged query: the rows of the page and the total row count.
 */
@Data
public class Page<T> {

	private int pageNo;			//当前页码
	private int pageSize;		//页面大小
	private long count;			//总记录数
	private List<T> list = new ArrayList<T>();

}
