package com.belbelio.pos.goods;

/**
 * Package-private holder for one sort entry: a column name and an asc string.
 */
class GoodsQueryCondOrdersVo {
	private String column;
	private String asc;
	public void setColumn(String column) {
		this.column = column;
	}
	public void setAsc(String asc) {
		this.asc = asc;
	}
	public String getColumn() {
		return column;
	}
	public String getAsc() {
		return asc;
	}
}
