/*
 * Holds one sales order header as a mutable bean. It carries order numbers, the member, cashier
 * and guide involved, money totals, status codes, point counts, and delivery and logistics
 * details. Every method is a plain getter or setter that reads or assigns one field, with no
 * validation, conversion or side effect, so calls can come in any order and any field may stay
 * unset. Boxed fields such as the Long amounts start as null, while the two int point counts start
 * at 0. PreGoodsSalesDetail holds the same externalSaleNo field, so a header and its goods lines
 * can be matched on that value.
 */
package com.belbelio.pos.o2o;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

public class PreGoodsSales extends DataEntity {

	/**
	 * Fixed serialization version; if instances are serialized, changing this value makes earlier
	 * serialized forms incompatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Declared in this class and read and written only through getId and setId; nothing here
	 * generates or checks it, so it stays null until a caller assigns it.
	 */
	private String id;
	/**
	 * 销售单据号
	 */
	private String salesNo;
	/**
	 * 在线销售单号
	 */
	private String externalSaleNo;
	/**
	 * 销售日期
	 */
	private Date salesDate;
	/**
	 * 营业机构
	 */
	private String salesdepartId;
	/**
	 * 销售类型
	 */
	private String salesType;
	/**
	 * 会员
	 */
	private String memberId;
	/**
	 * 上级会员
	 */
	private String superMemberId;
	/**
	 * 原始销售流水号
	 */
	private String oriSalesNo;
	/**
	 * 收银人员
	 */
	private String cashierId;
	/**
	 * 导购
	 */
	private String guideId;
	/**
	 * POS机器
	 */
	private String machineId;
	/**
	 * 营业班次
	 */
	private String cycleId;
	/**
	 * 应付金额
	 */
	private Long duePay;
	/**
	 * 实收金额
	 */
	private Long realPay;
	/**
	 * 优惠金额
	 */
	private Long discount;
	/**
	 * 实际收取现金
	 */
	private Long receivedMoney;
	/**
	 * 找零
	 */
	private Long returnChange;
	/**
	 * 溢余扣点
	 */
	private Long gainsLoss;
	/**
	 * 毛利
	 */
	private Long profit;
	/**
	 * 销售状态
	 */
	private String salesStatus;

	/**
	 * 销售/已退/部分退
	 */
	private String refundStatus;

	/**
	 * 购物券标志
	 */
	private String salesFlag;

	/**
	 * Kept apart from guideId and guideName; no method derives one from another, so a caller that
	 * changes the guide must set all three.
	 */
	private String guideNo;

	/**
	 * 销售渠道
	 */
	private String salesChannelId;
	/**
	 * 会员姓名
	 */
	private String msName;
	/**
	 * 会员电话
	 */
	private String msMobile;
	/**
	 * 会员卡号
	 */
	private String memberNo;
	/**
	 * 付款状态
	 */
	private String payStatus;
	/**
	 * 导购姓名
	 */
	private String guideName;
	/**
	 * 门店代码
	 */
	private String shopCode;
	/**
	 * 门店名称
	 */
	private String shopName;
	/**
	 * 收银员姓名
	 */
	private String cashierName;
	/**
	 * 会员剩余积分
	 */
	private int remainPointAmount;
	/**
	 * 本次消费使用积分
	 */
	private int usedPointAmount;
	/**
	 * 备注信息
	 */
	private String remarks;
	/**
	 * 是否门店发货(Y,是,N,否)
	 */
	private String isShopDeliver;

	// 物流数据序列化
	private String logisticsInfo;

	/**
	 * 单据来源
	 */
	private String salesSource;

	/**
	 * 货品配送方式(1.门店自提,2.平台自配,3:第三方物流)
	 */
	private String deliveryType;

	/**
	 * 自配运营方式(1,自营;2,承包)
	 */
	private String selfDeliveryOperator;

	/**
	 * 物流方式
	 */
	private String logisticsType;

	/**
	 * 物流名称
	 */
	private String logisticsName;

	/**
	 * 物流单号
	 */
	private String logisticsNo;

	/**
	 * 运营方式信息
	 */
	private String selfDeliveryOperatorInfo;

	/**
	 * 货品配送信息
	 */
	private String deliveryTypeName;

	// 取货日期
	private String pickDate;
	// 取货导购
	private String pickGuideId;

	// 当前单据操作标返志（A 新增，M在同日加导购，N不是同日加导购)
	private String operateFlag;

	// 预约取货单号
	private String pickSalesNo;
	/**
	 * 单据来源
	 */
	private String exField1;
	/**
	 * 线上发货状态
	 */
	private String exField2;
	/**
	 * 线上发货时间
	 */
	private String exField3;
	/**
	 * 线上发货物流公司名称
	 */
	private String exField4;
	/**
	 * 线上发货物流单号
	 */
	private String exField5;
	/**
	 * 线上订单备注
	 */
	private String exField7;
	
	/**
	 * Kept as raw text in the noted pattern; nothing here parses or validates it, so a malformed
	 * value is stored unchanged.
	 */
	private String exField11;//指定配送上门的日期:yyyyxxdd
	/**
	 * Stored as an unparsed string next to exField11; turning the two into one point in time is
	 * left to callers.
	 */
	private String exField12;//指定配送上门的时间:xxxxxxxx 精确到秒
	/**
	 * No set of allowed values is enforced; any string, including null, is accepted.
	 */
	private String exField14;//指定配送方

	/**
	 * Returns the flag exactly as stored; the A, M and N codes are not checked, so any other
	 * string or null can come back.
	 */
	public String getOperateFlag() {
		return operateFlag;
	}

	public void setOperateFlag(String operateFlag) {
		this.operateFlag = operateFlag;
	}

	public String getPickGuideId() {
		return pickGuideId;
	}

	public void setPickGuideId(String pickGuideId) {
		this.pickGuideId = pickGuideId;
	}

	/**
	 * pickDate is a String, while salesDate is a Date, so no date parsing or formatting happens on
	 * either path.
	 */
	public String getPickDate() {
		return pickDate;
	}

	public void setPickDate(String pickDate) {
		this.pickDate = pickDate;
	}

	/**
	 * deliveryType and deliveryTypeName are set independently; changing the code does not update
	 * the name, so callers must set both.
	 */
	public String getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}

	/**
	 * selfDeliveryOperator and selfDeliveryOperatorInfo are likewise independent; neither setter
	 * touches the other field.
	 */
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

	public String getSelfDeliveryOperatorInfo() {
		return selfDeliveryOperatorInfo;
	}

	public void setSelfDeliveryOperatorInfo(String selfDeliveryOperatorInfo) {
		this.selfDeliveryOperatorInfo = selfDeliveryOperatorInfo;
	}

	public String getDeliveryTypeName() {
		return deliveryTypeName;
	}

	public void setDeliveryTypeName(String deliveryTypeName) {
		this.deliveryTypeName = deliveryTypeName;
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

	/**
	 * Returns the stored Date object itself, not a copy, so a caller that mutates it changes this
	 * record's date too.
	 */
	public Date getSalesDate() {
		return salesDate;
	}

	/**
	 * Keeps the caller's Date reference as given; later changes to that object show through
	 * getSalesDate.
	 */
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

	/**
	 * The money amounts are boxed Long values that stay null until set; unboxing an unset one into
	 * a long throws NullPointerException.
	 */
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

	/**
	 * Stored on its own; nothing here recomputes change from receivedMoney or realPay, so callers
	 * that alter either must set this too.
	 */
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

	public String getSalesChannelId() {
		return salesChannelId;
	}

	public void setSalesChannelId(String salesChannelId) {
		this.salesChannelId = salesChannelId;
	}

	public String getMsName() {
		return msName;
	}

	public void setMsName(String msName) {
		this.msName = msName;
	}

	public String getMsMobile() {
		return msMobile;
	}

	public void setMsMobile(String msMobile) {
		this.msMobile = msMobile;
	}

	public String getMemberNo() {
		return memberNo;
	}

	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getGuideName() {
		return guideName;
	}

	public void setGuideName(String guideName) {
		this.guideName = guideName;
	}

	public String getShopCode() {
		return shopCode;
	}

	public void setShopCode(String shopCode) {
		this.shopCode = shopCode;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getCashierName() {
		return cashierName;
	}

	public void setCashierName(String cashierName) {
		this.cashierName = cashierName;
	}

	/**
	 * Primitive int, so an unset value reads as 0 rather than null, and a stored 0 cannot be told
	 * apart from a value that was never set.
	 */
	public int getRemainPointAmount() {
		return remainPointAmount;
	}

	public void setRemainPointAmount(int remainPointAmount) {
		this.remainPointAmount = remainPointAmount;
	}

	public int getUsedPointAmount() {
		return usedPointAmount;
	}

	public void setUsedPointAmount(int usedPointAmount) {
		this.usedPointAmount = usedPointAmount;
	}

	/**
	 * Overrides the supertype accessor, so a call made even through a DataEntity reference returns
	 * this class's remarks field.
	 */
	@Override
	public String getRemarks() {
		return remarks;
	}

	/**
	 * Writes this class's remarks field; because getRemarks is overridden the same way, the pair
	 * stays consistent for callers of either type.
	 */
	@Override
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * Static accessor for the serialization constant; it belongs to the class, not to any
	 * instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getRefundStatus() {
		return refundStatus;
	}

	public void setRefundStatus(String refundStatus) {
		this.refundStatus = refundStatus;
	}

	public String getGuideNo() {
		return guideNo;
	}

	public void setGuideNo(String guideNo) {
		this.guideNo = guideNo;
	}

	public String getSalesFlag() {
		return salesFlag;
	}

	public void setSalesFlag(String salesFlag) {
		this.salesFlag = salesFlag;
	}

	/**
	 * Returns the Y/N text as stored; no boolean conversion is done, so null or any other string
	 * passes through.
	 */
	public String getIsShopDeliver() {
		return isShopDeliver;
	}

	public void setIsShopDeliver(String isShopDeliver) {
		this.isShopDeliver = isShopDeliver;
	}

	/**
	 * Holds the serialized logistics data as a single string; nothing here serializes or parses
	 * it, and it is not kept in step with logisticsType, logisticsName or logisticsNo.
	 */
	public String getLogisticsInfo() {
		return logisticsInfo;
	}

	public void setLogisticsInfo(String logisticsInfo) {
		this.logisticsInfo = logisticsInfo;
	}

	public String getPickSalesNo() {
		return pickSalesNo;
	}

	public void setPickSalesNo(String pickSalesNo) {
		this.pickSalesNo = pickSalesNo;
	}

	public String getExField3() {
		return exField3;
	}

	public void setExField3(String exField3) {
		this.exField3 = exField3;
	}

	public String getExField4() {
		return exField4;
	}

	public void setExField4(String exField4) {
		this.exField4 = exField4;
	}

	/**
	 * exField1 and salesSource carry the same description but are separate fields with separate
	 * setters, so setting one leaves the other unchanged.
	 */
	public String getExField1() {
		return exField1;
	}

	public void setExField1(String exField1) {
		this.exField1 = exField1;
	}

	public String getExField2() {
		return exField2;
	}

	public void setExField2(String exField2) {
		this.exField2 = exField2;
	}

	public String getExField5() {
		return exField5;
	}

	public void setExField5(String exField5) {
		this.exField5 = exField5;
	}

	public String getSalesSource() {
		return salesSource;
	}

	public void setSalesSource(String salesSource) {
		this.salesSource = salesSource;
	}

	public String getExField7() {
		return exField7;
	}

	public void setExField7(String exField7) {
		this.exField7 = exField7;
	}

	public String getSuperMemberId() {
		return superMemberId;
	}

	public void setSuperMemberId(String superMemberId) {
		this.superMemberId = superMemberId;
	}

	public String getExField11() {
		return exField11;
	}

	public void setExField11(String exField11) {
		this.exField11 = exField11;
	}

	public String getExField12() {
		return exField12;
	}

	public void setExField12(String exField12) {
		this.exField12 = exField12;
	}

	public String getExField14() {
		return exField14;
	}

	public void setExField14(String exField14) {
		this.exField14 = exField14;
	}
}
