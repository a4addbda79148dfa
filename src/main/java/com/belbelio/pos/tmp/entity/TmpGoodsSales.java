/*
 * Holds the header of a temporary sales order. It records identifiers, store, member, cashier,
 * guide, terminal and shift, the money totals as Long values, and status, flag and activity
 * markers. It has no logic: each accessor reads or overwrites one field without checks. Item lines
 * in TmpGoodsSalesDetail point back to a header through salesId and salesNo.
 */
package com.belbelio.pos.tmp.entity;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 临时订单表
 */
public class TmpGoodsSales extends DataEntity {

	/**
	 * Negative values are valid here; serialization only checks that the stored number and the
	 * current number are equal.
	 */
	private static final long serialVersionUID = -6226705212489298273L;
	/**
	 * Detail rows in TmpGoodsSalesDetail store this id in salesId and the trade number in salesNo,
	 * so both must stay as saved once lines exist.
	 */
	private String id; // 主键
	private String salesNo; // 交易号
	private String externalSaleNo; // 表ms_sales_link主键
	private Date salesDate; // 交易日期
	private String salesdepartId; // 门店id
	private String salesType;// 交易类型
	private String memberId; // 会员id
	private String oriSalesNo; // 原交易单据号
	private String cashierId; // 收银员id
	private String guideId;// 导购员id
	private String machineId; // 终端号
	private String cycleId; // 班次号
	/**
	 * The money fields are boxed Long values with no relation enforced between them. An unset one
	 * is null and throws NullPointerException if unboxed in arithmetic, and setting receivedMoney
	 * does not fill returnChange.
	 */
	private Long duePay; // 交易应付金额
	private Long realPay; // 交易实付金额
	private Long discount; // 交易优惠金额
	private Long receivedMoney; // 交易收款金额
	private Long returnChange; // 交易找零金额
	private Long gainsLoss; // 交易凑零金额
	private Long profit; // 交易利润
	/**
	 * Status, flag and pay status are free text codes with no values listed in this class; any
	 * text is stored as given.
	 */
	private String salesStatus; // 交易状态
	private String salesFlag; // 交易标识
	private String salesChannelId; // 销售渠道id
	private String payStatus; // 交易付款状态
	private String adjust; // 最后调整结果
	private String errInfo; // 上传错误原因
	private String exField1; // 冗余字段
	/**
	 * Order-level activity markers; TmpGoodsSalesDetail has no matching fields, so item lines
	 * carry no activity marker of their own.
	 */
	private String preActivityId;// 标记购物车中某商品或者交易订单是否参与活动
	private String preActivityName;// 标记购物车中某商品或者交易订单参与的活动名称
	private String activityType;// 标记购物车中某商品或者交易订单参与的活动类型
	
	public String getPreActivityId() {
		return preActivityId;
	}

	public void setPreActivityId(String preActivityId) {
		this.preActivityId = preActivityId;
	}

	public String getPreActivityName() {
		return preActivityName;
	}

	public void setPreActivityName(String preActivityName) {
		this.preActivityName = preActivityName;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSalesNo() {
		return salesNo;
	}

	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}

	public String getExternalSaleNo() {
		return externalSaleNo;
	}

	public void setExternalSaleNo(String externalSaleNo) {
		this.externalSaleNo = externalSaleNo;
	}

	public Date getSalesDate() {
		return salesDate;
	}

	public void setSalesDate(Date salesDate) {
		this.salesDate = salesDate;
	}

	public String getSalesdepartId() {
		return salesdepartId;
	}

	public void setSalesdepartId(String salesdepartId) {
		this.salesdepartId = salesdepartId;
	}

	public String getSalesType() {
		return salesType;
	}

	public void setSalesType(String salesType) {
		this.salesType = salesType;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getOriSalesNo() {
		return oriSalesNo;
	}

	public void setOriSalesNo(String oriSalesNo) {
		this.oriSalesNo = oriSalesNo;
	}

	public String getCashierId() {
		return cashierId;
	}

	public void setCashierId(String cashierId) {
		this.cashierId = cashierId;
	}

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getCycleId() {
		return cycleId;
	}

	public void setCycleId(String cycleId) {
		this.cycleId = cycleId;
	}

	public Long getDuePay() {
		return duePay;
	}

	public void setDuePay(Long duePay) {
		this.duePay = duePay;
	}

	public Long getRealPay() {
		return realPay;
	}

	public void setRealPay(Long realPay) {
		this.realPay = realPay;
	}

	public Long getDiscount() {
		return discount;
	}

	public void setDiscount(Long discount) {
		this.discount = discount;
	}

	public Long getReceivedMoney() {
		return receivedMoney;
	}

	public void setReceivedMoney(Long receivedMoney) {
		this.receivedMoney = receivedMoney;
	}

	public Long getReturnChange() {
		return returnChange;
	}

	public void setReturnChange(Long returnChange) {
		this.returnChange = returnChange;
	}

	public Long getGainsLoss() {
		return gainsLoss;
	}

	public void setGainsLoss(Long gainsLoss) {
		this.gainsLoss = gainsLoss;
	}

	public Long getProfit() {
		return profit;
	}

	public void setProfit(Long profit) {
		this.profit = profit;
	}

	public String getSalesStatus() {
		return salesStatus;
	}

	public void setSalesStatus(String salesStatus) {
		this.salesStatus = salesStatus;
	}

	public String getSalesFlag() {
		return salesFlag;
	}

	public void setSalesFlag(String salesFlag) {
		this.salesFlag = salesFlag;
	}

	public String getSalesChannelId() {
		return salesChannelId;
	}

	public void setSalesChannelId(String salesChannelId) {
		this.salesChannelId = salesChannelId;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getAdjust() {
		return adjust;
	}

	public void setAdjust(String adjust) {
		this.adjust = adjust;
	}

	public String getErrInfo() {
		return errInfo;
	}

	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}

	public String getExField1() {
		return exField1;
	}

	public void setExField1(String exField1) {
		this.exField1 = exField1;
	}
}
