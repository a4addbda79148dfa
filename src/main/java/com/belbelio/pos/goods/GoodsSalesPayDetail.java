/*
 * Carries one share of a payment split across the goods lines of a sale: the payment, sale and
 * goods it belongs to, the payment way and status, the amount with its principal and gift parts,
 * and a third-party transaction number. The generic info fields take meanings only from their
 * comments: info1 is a stored-value card ID, info2 the sales detail ID, and info4 the points used
 * as cash. Money and count fields are boxed Long, so unset values are null rather than 0.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

/**
 * 销售支付分摊明细：一笔支付分摊到各销售商品行的金额
 */
public class GoodsSalesPayDetail extends DataEntity {

	private static final long serialVersionUID = 1L;
	/** 支付ID */
	private String payId;
	/** 销售单ID */
	private String saleId;
	/** 销售单号 */
	private String saleNo;
	/** 商品ID */
	private String goodsId;
	/** 商品数量 */
	private Long salesNumber;
	/** 支付方式 */
	private String payWay;
	/** 支付状态 1成功 0失败 */
	private String payStatus;
	/** 支付金额 */
	private Long payMoney;
	/** 本金部分 */
	private Long balance;
	/** 赠送金部分 */
	private Long giftBalance;
	/** 第三方支付交易号 */
	private String payNo;
	/** 其他信息1：储值卡ID */
	private String info1;
	/** 其他信息2：销售明细ID */
	private String info2;
	/** 其他信息3 */
	private String info3;
	/** 其他信息4：积分抵现的积分 */
	private String info4;
	/** 扩展字段1 */
	private String exField1;

	public String getPayId() {
		return payId;
	}
	public void setPayId(String payId) {
		this.payId = payId;
	}
	public String getSaleId() {
		return saleId;
	}
	public void setSaleId(String saleId) {
		this.saleId = saleId;
	}
	public String getSaleNo() {
		return saleNo;
	}
	public void setSaleNo(String saleNo) {
		this.saleNo = saleNo;
	}
	public String getGoodsId() {
		return goodsId;
	}
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
	public Long getSalesNumber() {
		return salesNumber;
	}
	public void setSalesNumber(Long salesNumber) {
		this.salesNumber = salesNumber;
	}
	public String getPayWay() {
		return payWay;
	}
	public void setPayWay(String payWay) {
		this.payWay = payWay;
	}
	/**
	 * Status is a String code, "1" for success and "0" for failure per the field comment, so
	 * compare it with equals; other values are not rejected.
	 */
	public String getPayStatus() {
		return payStatus;
	}
	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}
	/**
	 * balance and giftBalance hold the principal and gift parts of this amount, but nothing here
	 * checks that they add up to payMoney; callers must keep the three consistent.
	 */
	public Long getPayMoney() {
		return payMoney;
	}
	public void setPayMoney(Long payMoney) {
		this.payMoney = payMoney;
	}
	public Long getBalance() {
		return balance;
	}
	public void setBalance(Long balance) {
		this.balance = balance;
	}
	public Long getGiftBalance() {
		return giftBalance;
	}
	public void setGiftBalance(Long giftBalance) {
		this.giftBalance = giftBalance;
	}
	public String getPayNo() {
		return payNo;
	}
	public void setPayNo(String payNo) {
		this.payNo = payNo;
	}
	public String getInfo1() {
		return info1;
	}
	public void setInfo1(String info1) {
		this.info1 = info1;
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
	public String getExField1() {
		return exField1;
	}
	public void setExField1(String exField1) {
		this.exField1 = exField1;
	}
}
