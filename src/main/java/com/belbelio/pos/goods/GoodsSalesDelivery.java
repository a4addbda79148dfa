/*
 * Records how a sale is delivered, keyed by an external order number, with a delivery type. Both
 * are strings stored without validation.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

/**
 * 销售单物流配送记录
 */
public class GoodsSalesDelivery extends DataEntity {

	private static final long serialVersionUID = 1L;
	/** 外部订单号 */
	private String externalSaleNo;
	/** 配送方式 */
	private String deliveryType;

	public String getExternalSaleNo() {
		return externalSaleNo;
	}
	public void setExternalSaleNo(String externalSaleNo) {
		this.externalSaleNo = externalSaleNo;
	}
	/**
	 * The delivery type is a free string; no set of allowed values is enforced here.
	 */
	public String getDeliveryType() {
		return deliveryType;
	}
	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}
}
