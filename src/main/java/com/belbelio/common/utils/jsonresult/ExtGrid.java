/*
 * Carries one page or list of grid rows together with a total row count for a JSON response.
 */
package com.belbelio.common.utils.jsonresult;

import java.util.List;

/**
 * 功能：数据Grid返回参数
 *
 */
public class ExtGrid<T> implements JsonResult {
	/**
	 * Grid数据
	 */
	private List<T> gridData;
	/**
	 * Grid总条数
	 */
	private int total;
	
	public ExtGrid() {}
	
	/**
	 * Takes the total from the list size, so a null list throws NullPointerException.
	 */
	public ExtGrid(List<T> gridData) {
		this.gridData = gridData;
		this.total = gridData.size();
	}

	/**
	 * Lets total differ from the list size, for example 20 rows on a page out of 500 matching
	 * rows.
	 */
	public ExtGrid(List<T> gridData, int total) {
		this.gridData = gridData;
		this.total = total;
	}

	public List<T> getgridData() {
		return gridData;
	}

	public void setgridData(List<T> gridData) {
		this.gridData = gridData;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
