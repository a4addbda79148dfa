/*
 * Carries what is needed to mark a mall O2O order as picked up or shipped: the order id, how it is
 * delivered, and either the self-pickup operator or the logistics company and tracking number. It
 * is a plain serializable holder with no validation, so every field may be null and the caller
 * decides which group of fields applies.
 */
package com.belbelio.pos.o2o;

import java.io.Serializable;

/**
 * 商城O2O订单提货（发货）请求
 */
public class PickPreGoodsSalesRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	private String preSalesId; // 订单id
	/**
	 * No check here ties the operator or logistics fields to this value, so any combination of
	 * them can be set.
	 */
	private String deliveryType; // 配送方式，self为自提
	private String selfDeliveryOperator; // 自提操作人
	private String logisticsType; // 物流类型
	private String logisticsName; // 物流公司
	private String logisticsNo; // 物流单号

	public String getPreSalesId() {
		return preSalesId;
	}

	public void setPreSalesId(String preSalesId) {
		this.preSalesId = preSalesId;
	}

	public String getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}

	public String getSelfDeliveryOperator() {
		return selfDeliveryOperator;
	}

	public void setSelfDeliveryOperator(String selfDeliveryOperator) {
		this.selfDeliveryOperator = selfDeliveryOperator;
	}

	public String getLogisticsType() {
		return logisticsType;
	}

	public void setLogisticsType(String logisticsType) {
		this.logisticsType = logisticsType;
	}

	public String getLogisticsName() {
		return logisticsName;
	}

	public void setLogisticsName(String logisticsName) {
		this.logisticsName = logisticsName;
	}

	public String getLogisticsNo() {
		return logisticsNo;
	}

	public void setLogisticsNo(String logisticsNo) {
		this.logisticsNo = logisticsNo;
	}
}
