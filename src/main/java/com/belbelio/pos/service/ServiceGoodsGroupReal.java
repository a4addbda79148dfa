/*
 * Goods group of a service card (box set): its id, its name, and how many of its goods may be used
 * in total and per use.
 */
package com.belbelio.pos.service;

import com.belbelio.common.model.DataEntity;

/**
 * 服务卡（套盒）商品分组定义
 */
public class ServiceGoodsGroupReal extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	// 商品分组名称
	private String goodsGroupName;
	// 分组商品总数量
	private String totalAmount;
	// 分组商品单次使用数量
	private String onceAmount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGoodsGroupName() {
		return goodsGroupName;
	}

	public void setGoodsGroupName(String goodsGroupName) {
		this.goodsGroupName = goodsGroupName;
	}

	/**
	 * Both quantities are strings, so callers must parse them before doing arithmetic. An unset
	 * quantity is null rather than 0.
	 */
	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getOnceAmount() {
		return onceAmount;
	}

	public void setOnceAmount(String onceAmount) {
		this.onceAmount = onceAmount;
	}
}
