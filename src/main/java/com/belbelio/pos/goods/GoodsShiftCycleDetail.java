/*
 * Carries one payment-type line of a daily clearing: its cycle id, payType, payMoney, seven
 * realFee amounts, settleBalance and mposCode, plus a nested list of the same type and a list of
 * GoodsShiftCyclePayDetail entries. It is a plain holder with no logic. The amounts are primitive
 * long, so an unset amount reads as 0 rather than null, and a caller cannot tell a missing amount
 * from a zero one.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

import java.util.List;

public class GoodsShiftCycleDetail extends DataEntity {
	private static final long serialVersionUID = -109807334545789072L;
	/** ID */
	private String id;
	/** 日清ID */
	private String cycleId;
	/** 支付方式 in mall or out mall */
	private String payType;
	/** 支付金额 */
	private long payMoney;
//	billKind --> realFee1
//	kpCard --> realFee2
//	kpAmt --> realFee3
//	vipbrand --> realFee4
//	mallTicket --> realFee5
//	storeTicket --> realFee6
//	moneyCard --> realFee11
	/** 消费金额  */
	private long realFee1;
	/** 储值卡扣款  */
	private long realFee2;
	/** 优免比例扣款  */
	private long realFee3;
	/** 品牌卡扣款(卡支付)  */
	private long realFee4;
	/** 商场券消费金额  */
	private long realFee5;
	/** 品牌券消费金额   */
	private long realFee6;
	/** 购物卡消费金额   */
	private long realFee11;
	/** 实收差异 */
	private long settleBalance;
	/** pos机器号 */
	private String mposCode;
	/**
	 * Child lines of the same type, so these objects can form a tree; the field stays null until
	 * it is set.
	 */
	private List<GoodsShiftCycleDetail> childPayList;
	/** 涉及到的支付明细（一个大类对多个小类） */
	private List<GoodsShiftCyclePayDetail> childPayDetailList;
	
	/**
	 * realFee11 sits outside the realFee1 to realFee6 run; the mapping comment above pairs it with
	 * moneyCard.
	 */
	public long getRealFee11() {
		return realFee11;
	}
	public void setRealFee11(long realFee11) {
		this.realFee11 = realFee11;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCycleId() {
		return cycleId;
	}
	public void setCycleId(String cycleId) {
		this.cycleId = cycleId;
	}
	public String getPayType() {
		return payType;
	}
	public void setPayType(String payType) {
		this.payType = payType;
	}
	public long getPayMoney() {
		return payMoney;
	}
	public void setPayMoney(long payMoney) {
		this.payMoney = payMoney;
	}
	public long getRealFee1() {
		return realFee1;
	}
	public void setRealFee1(long realFee1) {
		this.realFee1 = realFee1;
	}
	public long getRealFee2() {
		return realFee2;
	}
	public void setRealFee2(long realFee2) {
		this.realFee2 = realFee2;
	}
	public long getRealFee3() {
		return realFee3;
	}
	public void setRealFee3(long realFee3) {
		this.realFee3 = realFee3;
	}
	public long getRealFee4() {
		return realFee4;
	}
	public void setRealFee4(long realFee4) {
		this.realFee4 = realFee4;
	}
	public long getRealFee5() {
		return realFee5;
	}
	public void setRealFee5(long realFee5) {
		this.realFee5 = realFee5;
	}
	public long getRealFee6() {
		return realFee6;
	}
	public void setRealFee6(long realFee6) {
		this.realFee6 = realFee6;
	}
	public long getSettleBalance() {
		return settleBalance;
	}
	public void setSettleBalance(long settleBalance) {
		this.settleBalance = settleBalance;
	}
	/**
	 * Returns the stored list itself, so changes made by a caller show up on this object.
	 */
	public List<GoodsShiftCycleDetail> getChildPayList() {
		return childPayList;
	}
	public void setChildPayList(List<GoodsShiftCycleDetail> childPayList) {
		this.childPayList = childPayList;
	}
	public String getMposCode() {
		return mposCode;
	}
	public void setMposCode(String mposCode) {
		this.mposCode = mposCode;
	}
	/**
	 * Like childPayList, this hands out the stored list, and the list is null until it is set.
	 */
	public List<GoodsShiftCyclePayDetail> getChildPayDetailList() {
		return childPayDetailList;
	}
	public void setChildPayDetailList(List<GoodsShiftCyclePayDetail> childPayDetailList) {
		this.childPayDetailList = childPayDetailList;
	}
}
