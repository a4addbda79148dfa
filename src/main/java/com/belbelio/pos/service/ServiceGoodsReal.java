/*
 * One goods of a service card (box set): which goods and of what type, how many may be used at
 * once and in total, and the goods group it belongs to, matched against ServiceGoodsGroupReal's
 * id.
 */
package com.belbelio.pos.service;

import com.belbelio.common.model.DataEntity;

/**
 * 服务卡（套盒）商品定义
 */
public class ServiceGoodsReal extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String goodsId;
	private String goodsType;
	// 单次使用数量
	private String onceAmount;
	// 总数量
	private String totalAmount;
	// 商品分组ID
	private String groupId;

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsType() {
		return goodsType;
	}

	public void setGoodsType(String goodsType) {
		this.goodsType = goodsType;
	}

	/**
	 * The quantities are kept as text, as in the group definition, so parsing them and handling a
	 * blank value are left to the caller.
	 */
	public String getOnceAmount() {
		return onceAmount;
	}

	public void setOnceAmount(String onceAmount) {
		this.onceAmount = onceAmount;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
