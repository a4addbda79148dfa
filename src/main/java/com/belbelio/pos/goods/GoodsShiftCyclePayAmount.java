/*
 * Holds the amount collected through one payment way on a shift slip, with all amounts kept as
 * Strings.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

/**
 * 缴款单各支付方式收款金额
 */
public class GoodsShiftCyclePayAmount extends DataEntity {

	private static final long serialVersionUID = 1L;
	/** 支付方式 */
	private String payWay;
	/** 支付金额 */
	private String payAmount;
	/** 预销售收款金额 */
	private String realFee11;

	public String getPayWay() {
		return payWay;
	}
	public void setPayWay(String payWay) {
		this.payWay = payWay;
	}
	public String getPayAmount() {
		return payAmount;
	}
	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}
	/**
	 * The pre-sale collection amount is a String like payAmount, so any numeric parsing is left to
	 * callers.
	 */
	public String getRealFee11() {
		return realFee11;
	}
	public void setRealFee11(String realFee11) {
		this.realFee11 = realFee11;
	}
}
