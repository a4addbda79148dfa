/*
 * Holds one take-out order: shop and member, channel and order type, delivery address, freight and
 * payment amounts, status codes, and who handled each stage and when. Every getter and setter
 * reads or writes a single field with no checks and no derived values. Amounts are nullable Long
 * values and codes are strings, so callers keep related fields consistent themselves.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * <p>Title: MsGoodsTakeOut</p>
 * Description：外卖
 */
public class MsGoodsTakeOut extends DataEntity {

	private String id;
	private String shopId;//门店
	private String memberId;
	/**
	 * channel, orderType and orderBusinessType are independent string codes; nothing here checks
	 * that a combination of them makes sense.
	 */
	private String channel;     //渠道 			0-线下门店           1-线下app            2-饿了么
	private String orderType;		//配送渠道
	private String orderBusinessType;//订单类型 0:配送单， 1:自提单，2:堂食单
	/**
	 * shopPick and pickShopId are separate fields, and setting one leaves the other unchanged.
	 */
	private String shopPick;		//是否到店取货
	private String pickShopId;	//自提门店ID 堂食单时为指定门店ID
	/**
	 * pickTime is free text, while the other times here are Date values, so it is neither parsed
	 * nor validated in this class.
	 */
	private String pickTime;	//到店取货时间
	private Long goodsNumber;
	/**
	 * dueFreight and realFreight are kept apart, so an order can hold, for example, 800 due and 0
	 * real; no code here derives one from the other.
	 */
	private Long dueFreight;
	private Long realFreight;

	/**
	 * Nothing here computes totalDealPay: with totalSalesPay 10000 and discountMoney 1500, the
	 * caller has to set 8500 itself, because each setter only stores its argument.
	 */
	private Long totalSalesPay;//订单金额
	private Long totalDealPay;//实付金额(订单金额 减去 优惠金额)

	/**
	 * status and payStatus are separate strings, so calling setStatus alone leaves the pay state
	 * as it was.
	 */
	private String status;	//	订单状态(0：待接单，1：配货中，2：配送中，10：完成，11:待支付，12:已取消)
	private String payStatus;
	private String replaceMember;	//代客标记（0：否，1：是）
	private String operatorId;	//	操作人id
	private String machineId;	//	操作机器编号

	private String guideId;//	收银导购id
	private String cashierId;//	外卖开单员
	private String province;//	省
	private String city;//	地市
	private String area;//区县
	private String wholeAdress;//地址
	private String detailAddress;//	详细地址
	private String receivePersonName;	//	收货人
	private String receivePersonMoblie;//	收货人手机号

	/**
	 * Neither setter touches the other field, so a freeCondition value is kept even when
	 * freeFreight is "0".
	 */
	private String freeFreight;//	是否免运费  0：否 ，1：是
	private String freeCondition;//	免运费条件(1：下单免运费、2：消费满运费免运费、3：消费满额免运费)

	/**
	 * Each handling stage pairs an operator id with a Date set through its own setter, so a stage
	 * can hold an operator and a null date until both are set.
	 */
	private String stockUpOperator;//	备货操作人
	//备货操作时间
	private Date stockUpDate;
	private String cancelOperator;//	取消操作人
	//取消操作时间
	private Date cancelDate;
	private String receivedOperator;//	签收操作人
	//	签收操作时间
	private Date receivedDate;
	private String takeConfirmOperator;//	签收确认操作人
	private Date takeConfirmDate;//	签收确认操作时间

	/**
	 * Like the other amounts these are boxed Longs; reading an unset one into a long throws
	 * NullPointerException.
	 */
	private Long gainsLoss;//	溢亏金额
	private Long returnChange;//	找零金额

	private Long discountMoney;//优惠金额
	private Long transferMoney;//支付金额

	/**
	 * Both dates can stay null, as nothing here sets them from status or payStatus.
	 */
	private Date payDate; //配送单支付时间
	private Date pickDate; //堂食单、自提单回执时间

	/**
	 * These member details sit beside memberId as separate fields, so changing memberId does not
	 * update them.
	 */
	private String memberNo;
	private String memberMobile;
	private String memberName;

	private String salesNo;

	public String getSalesNo() {
		return salesNo;
	}

	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}

	public String getMemberNo() {
		return memberNo;
	}

	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}

	public String getMemberMobile() {
		return memberMobile;
	}

	public void setMemberMobile(String memberMobile) {
		this.memberMobile = memberMobile;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getOrderBusinessType() {
		return orderBusinessType;
	}

	public void setOrderBusinessType(String orderBusinessType) {
		this.orderBusinessType = orderBusinessType;
	}

	public String getShopPick() {
		return shopPick;
	}

	public void setShopPick(String shopPick) {
		this.shopPick = shopPick;
	}

	public String getPickShopId() {
		return pickShopId;
	}

	public void setPickShopId(String pickShopId) {
		this.pickShopId = pickShopId;
	}

	public String getPickTime() {
		return pickTime;
	}

	public void setPickTime(String pickTime) {
		this.pickTime = pickTime;
	}

	public Long getGoodsNumber() {
		return goodsNumber;
	}

	public void setGoodsNumber(Long goodsNumber) {
		this.goodsNumber = goodsNumber;
	}

	public Long getDueFreight() {
		return dueFreight;
	}

	public void setDueFreight(Long dueFreight) {
		this.dueFreight = dueFreight;
	}

	public Long getRealFreight() {
		return realFreight;
	}

	public void setRealFreight(Long realFreight) {
		this.realFreight = realFreight;
	}

	public Long getTotalSalesPay() {
		return totalSalesPay;
	}

	public void setTotalSalesPay(Long totalSalesPay) {
		this.totalSalesPay = totalSalesPay;
	}

	public Long getTotalDealPay() {
		return totalDealPay;
	}

	public void setTotalDealPay(Long totalDealPay) {
		this.totalDealPay = totalDealPay;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getReplaceMember() {
		return replaceMember;
	}

	public void setReplaceMember(String replaceMember) {
		this.replaceMember = replaceMember;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}

	public String getCashierId() {
		return cashierId;
	}

	public void setCashierId(String cashierId) {
		this.cashierId = cashierId;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getWholeAdress() {
		return wholeAdress;
	}

	public void setWholeAdress(String wholeAdress) {
		this.wholeAdress = wholeAdress;
	}

	public String getDetailAddress() {
		return detailAddress;
	}

	public void setDetailAddress(String detailAddress) {
		this.detailAddress = detailAddress;
	}

	public String getReceivePersonName() {
		return receivePersonName;
	}

	public void setReceivePersonName(String receivePersonName) {
		this.receivePersonName = receivePersonName;
	}

	public String getReceivePersonMoblie() {
		return receivePersonMoblie;
	}

	public void setReceivePersonMoblie(String receivePersonMoblie) {
		this.receivePersonMoblie = receivePersonMoblie;
	}

	public String getFreeFreight() {
		return freeFreight;
	}

	public void setFreeFreight(String freeFreight) {
		this.freeFreight = freeFreight;
	}

	public String getFreeCondition() {
		return freeCondition;
	}

	public void setFreeCondition(String freeCondition) {
		this.freeCondition = freeCondition;
	}

	public String getStockUpOperator() {
		return stockUpOperator;
	}

	public void setStockUpOperator(String stockUpOperator) {
		this.stockUpOperator = stockUpOperator;
	}

	/**
	 * Date getters return the stored object itself, so changing the returned Date also changes
	 * this order; the same holds for every Date field here.
	 */
	public Date getStockUpDate() {
		return stockUpDate;
	}

	public void setStockUpDate(Date stockUpDate) {
		this.stockUpDate = stockUpDate;
	}

	public String getCancelOperator() {
		return cancelOperator;
	}

	public void setCancelOperator(String cancelOperator) {
		this.cancelOperator = cancelOperator;
	}

	public Date getCancelDate() {
		return cancelDate;
	}

	public void setCancelDate(Date cancelDate) {
		this.cancelDate = cancelDate;
	}

	public String getReceivedOperator() {
		return receivedOperator;
	}

	public void setReceivedOperator(String receivedOperator) {
		this.receivedOperator = receivedOperator;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}

	public String getTakeConfirmOperator() {
		return takeConfirmOperator;
	}

	public void setTakeConfirmOperator(String takeConfirmOperator) {
		this.takeConfirmOperator = takeConfirmOperator;
	}

	public Date getTakeConfirmDate() {
		return takeConfirmDate;
	}

	public void setTakeConfirmDate(Date takeConfirmDate) {
		this.takeConfirmDate = takeConfirmDate;
	}

	public Long getGainsLoss() {
		return gainsLoss;
	}

	public void setGainsLoss(Long gainsLoss) {
		this.gainsLoss = gainsLoss;
	}

	public Long getReturnChange() {
		return returnChange;
	}

	public void setReturnChange(Long returnChange) {
		this.returnChange = returnChange;
	}

	/**
	 * A nullable Long, unlike the primitive long in ManualDiscountInfo, so a missing discount
	 * reads as null, not 0.
	 */
	public Long getDiscountMoney() {
		return discountMoney;
	}

	public void setDiscountMoney(Long discountMoney) {
		this.discountMoney = discountMoney;
	}

	public Long getTransferMoney() {
		return transferMoney;
	}

	public void setTransferMoney(Long transferMoney) {
		this.transferMoney = transferMoney;
	}

	public Date getPayDate() {
		return payDate;
	}

	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}

	public Date getPickDate() {
		return pickDate;
	}

	/**
	 * The argument Date is stored as given, so later changes the caller makes to it show up in
	 * this order.
	 */
	public void setPickDate(Date pickDate) {
		this.pickDate = pickDate;
	}
}
