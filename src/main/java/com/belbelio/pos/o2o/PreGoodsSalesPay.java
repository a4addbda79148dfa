/*
 * Holds one payment line of a mall O2O order, linked to the order by its id, with the payment
 * method, the amount and spare info fields. It extends DataEntity and adds only plain fields and
 * accessors.
 */
package com.belbelio.pos.o2o;

import com.belbelio.common.model.DataEntity;

/**
 * 商城O2O订单支付明细
 */
public class PreGoodsSalesPay extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 主键
	private String preSalesId; // 订单id
	private String payWay; // 支付方式
	/**
	 * Boxed Long, so an unset amount stays null rather than 0, and unboxing it without a check
	 * throws NullPointerException.
	 */
	private Long payMoney; // 支付金额
	private String info2; // 支付信息2
	private String info3; // 支付信息3
	private String info4; // 支付信息4

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPreSalesId() {
		return preSalesId;
	}

	public void setPreSalesId(String preSalesId) {
		this.preSalesId = preSalesId;
	}

	public String getPayWay() {
		return payWay;
	}

	public void setPayWay(String payWay) {
		this.payWay = payWay;
	}

	public Long getPayMoney() {
		return payMoney;
	}

	public void setPayMoney(Long payMoney) {
		this.payMoney = payMoney;
	}

	public String getInfo2() {
		return info2;
	}

	public void setInfo2(String info2) {
		this.info2 = info2;
	}

	public String getInfo3() {
		return info3;
	}

	public void setInfo3(String info3) {
		this.info3 = info3;
	}

	public String getInfo4() {
		return info4;
	}

	public void setInfo4(String info4) {
		this.info4 = info4;
	}
}
