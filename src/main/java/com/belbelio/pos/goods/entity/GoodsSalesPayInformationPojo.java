/*
 * Carries the payment section of a sales-order page: one type string alongside a list of
 * individual payment detail entries.
 */
package com.belbelio.pos.goods.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 销售单页面支付信息Pojo
 */
public class GoodsSalesPayInformationPojo implements Serializable {

    private static final long serialVersionUID = 1L;

	/**
	 * 支付子项合计
	 */
	private String type;
	
	/**
	 * 支付信息明细
	 */
	private List<GoodsSalesPayInformation> payList;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<GoodsSalesPayInformation> getPayList() {
		return payList;
	}

	public void setPayList(List<GoodsSalesPayInformation> payList) {
		// Keeps the caller's list reference itself, so later changes to that list show up here.
		this.payList = payList;
	}

}
