package com.belbelio.pos.goods;

import java.util.List;

/**
 * Package-private holder of goods search criteria: name, barcode, article number, brand and kind
 * id lists, and sort entries. Setters store values as given, without copying or validation. Each
 * list field stays null until it is set.
 */
class GoodsQueryCondVo {
	private String goodsName;
	private String barCode;
	private String articleNo;
	private List<String> brandIds;
	private List<String> kindIds;
	/**
	 * Sort entries, each a column name and an asc string, kept in list order.
	 */
	private List<GoodsQueryCondOrdersVo> orders;
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	public void setArticleNo(String articleNo) {
		this.articleNo = articleNo;
	}
	public void setBrandIds(List<String> brandIds) {
		this.brandIds = brandIds;
	}
	public void setKindIds(List<String> kindIds) {
		this.kindIds = kindIds;
	}
	public void setOrders(List<GoodsQueryCondOrdersVo> orders) {
		this.orders = orders;
	}
	public String getGoodsName() {
		return goodsName;
	}
	public String getBarCode() {
		return barCode;
	}
	public String getArticleNo() {
		return articleNo;
	}
	public List<String> getBrandIds() {
		return brandIds;
	}
	public List<String> getKindIds() {
		return kindIds;
	}
	public List<GoodsQueryCondOrdersVo> getOrders() {
		return orders;
	}
	
	
}
