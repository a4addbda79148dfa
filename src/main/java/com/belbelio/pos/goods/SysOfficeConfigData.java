/*
 * Groups per-office configuration values: three string flags (exchange goods, deposit, pick-up
 * code requirement) and a list of group–channel relations. It is a plain holder with no base class
 * and no logic. The list is stored as passed and stays null until set.
 */
package com.belbelio.pos.goods;

import com.belbelio.pos.goods.entity.GrpChannelRelation;

import java.util.List;

public class SysOfficeConfigData {
	private String exchangeGoods;
	private String deposit;
	private String getGoodsNeedCode;
	/**
	 * The setter keeps the caller's list instance, so later changes to that list are seen through
	 * this object.
	 */
	private List<GrpChannelRelation> grpChannelRelationList;

	public List<GrpChannelRelation> getGrpChannelRelationList() {
		return grpChannelRelationList;
	}

	public void setGrpChannelRelationList(List<GrpChannelRelation> grpChannelRelationList) {
		this.grpChannelRelationList = grpChannelRelationList;
	}

	public String getExchangeGoods() {
		return exchangeGoods;
	}
	public void setExchangeGoods(String exchangeGoods) {
		this.exchangeGoods = exchangeGoods;
	}
	public String getDeposit() {
		return deposit;
	}
	public void setDeposit(String deposit) {
		this.deposit = deposit;
	}
	public String getGetGoodsNeedCode() {
		return getGoodsNeedCode;
	}
	public void setGetGoodsNeedCode(String getGoodsNeedCode) {
		this.getGoodsNeedCode = getGoodsNeedCode;
	}


}
