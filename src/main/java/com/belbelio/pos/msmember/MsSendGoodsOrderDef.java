/*
 * Holds one distribution order (配货单) as a mutable bean. It carries the source sale, the member and
 * guide, the selling and dispatching stores, the dispatcher, the delivery address and coordinates,
 * logistics and stocking details, paging values and the sale line items to deliver. Every accessor
 * only reads or assigns one field, with no validation, defaults or conversion, so nulls and blank
 * strings pass through unchanged. Two accessor pairs, getExField5/setExField5 and
 * getLogisticsSendType/setLogisticsSendType, share the single exField5 field, so writing through
 * either pair changes what the other returns. Some names differ only slightly (stockUpStatus and
 * stockupStatus, wholeAddress and wholeAdress) and are separate fields that do not mirror each
 * other.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.GoodsSalesDetail;

import java.util.Date;
import java.util.List;

/**
 * 配货单对象MsSendGoodsOrderDef
 */
public class MsSendGoodsOrderDef extends DataEntity{
	/**
	 * Fixed serialization version ID; under standard Java serialization, changing it makes
	 * instances serialized with the old value fail to deserialize into this class.
	 */
	private static final long serialVersionUID = -8234893450638173586L;
	
	/**配货单ID**/
	private String id;
	
	/**订单ID**/
	private String salesId;
	
	/**配货单编号**/
	private String sendNo;
	
	/**会员ID**/
	private String memberId;
	
	/**导购员ID**/
	private String guideId;
	
	/**销售所属门店**/
	private String salesOfficeId;
	
	/**配货单所属门店**/
	private String sendOfficeId;
	
	/**配货员**/
	private String sendUserId;
	/**配货员姓名**/
	private String sendUserName;
	/**配货员手机**/
	private String sendUserMobile;
	
	/**配货单状态(普通枚举)**/
	private String status;
	
	/**渠道(普通枚举)**/
	private String channel;
	
	/**配货时间**/
	private Date sendTime;
	
	/**省**/
	private String province;
	
	/**市**/
	private String city;
	
	/**地区**/
	private String area;
	
	/**详细地址**/
	private String wholeAddress;
	
	/**详细地址**/
	private String detailAddress;
	
	/**收货人名称**/
	private String receivePersonName;
	
	/**收货人手机**/
	private String receivePersonMoblie;
	
	/**金额**/
	private String money;
	
	/**送货要求(普通枚举)**/
	private String expectationSendTime;
	
	/**送货商品描述**/
	private String sendCommodityDis;
	
	/**实际配货时间**/
	private Date factSendTime;
	
	/**收货地址经度**/
	private String receiveAddressLongitude;
	
	/**收货地址维度**/
	private String receiveAddressDimensionality;
	
	/**附件(关联附件表)**/
	private String accessory;
	/**物流送货方式 (内配/第三方物流公司)**/
	private String exField1;
	/**
	 * exField2 carries no label, unlike its neighbours; only getExField2 and setExField2 touch it,
	 * and nothing in this class gives it a meaning.
	 */
	private String exField2;
	/**第三方物流公司(普通枚举)**/
	private String exField3;
	/**物流公司名称 siteId**/
	private String exField4;
	/**物流送货方式(见getLogisticsSendType)**/
	private String exField5;
	/**代客下单者(配送单最真实的创建者)**/
	private String exField6;
	/**物流接单人**/
	private String exField7;
    /**
     * pageSize and pageNo are primitive longs, so a new instance reads 0 for both rather than
     * null, and a caller cannot tell "never set" from an explicit zero; nothing here checks them
     * or relates one to the other.
     */
    private long pageSize;
    private long pageNo;
	/**
	 * 实付
	 */
	private String realPay;
	/**
	 * 区县
	 */
	private String district;
	
	/**
	 * wholeAdress is a separate field from wholeAddress above: setWholeAdress and setWholeAddress
	 * write different fields, so a value set through one is not returned by the other's getter.
	 */
	private String wholeAdress;
	
	/**
	 * 联系人
	 */
	private String linkPerson;
	/**
	 * 联系电话
	 */
	private String linkTele;
	
	/**
	 * 是否是当天单
	 */
	private String isTaday;
	/**
	 * 派货时间段
	 */
	private String sendTimeSlot;
	/**
	 * 统计备货状态
	 */
	private String stockUpStatus;
	/**
	 * 备货状态(普通枚举)
	 */
	private String stockupStatus;
	/**
	 * 转单标志  0:未转单  1：已转单
	 */
	private String transOrderFlag;
	/**
	 * 司机
	 */
	private String driver;
	/**
	 * 司机姓名
	 */
	private String driverName;
	/**
	 * 重量
	 */
	private String weight;
	/**
	 * 备货备注
	 */
	private String stockUpRemarks;
	/**
	 * 物流配送方式：1：门店自送 2：寄件（物流公司）
	 */
	private String deliveryMode;
	
	/**
	 * 物流公司(普通枚举)
	 */
	private String logisticsCompany;
	
	
	/**物流单号**/
    private String logisticsBill;
	
	/**0:互连,1：单向**/
	private String dockingWay;
	

	/**外部单号**/
	private String externalSaleNo;
	
	/**物流状态**/
	private String expressStatus;
	
	/**取货码**/
	private String takeOutId;
	
	/**配送类型 **/
	private String goodsOrderType;
	
	/**配送类型**/
	private String orderBusinessType;
	
	/**预计是否到货**/
	private String sendTiemTotal;
	
	/**物流公司名称**/
	private String logisticsCompanyName;
	
	/**订单编号**/
	private String salesNo;
	
	//配货单明细
	private List<GoodsSalesDetail> goodsSalesDetailList;
	
	
	
    /**
     * Reads stockupStatus (lower-case u), not stockUpStatus; the two getters differ only in letter
     * case, so check which field a caller is meant to use before wiring it.
     */
    public String getStockupStatus() {
		return stockupStatus;
	}
	/**
	 * Writes only stockupStatus; stockUpStatus keeps whatever it held before.
	 */
	public void setStockupStatus(String stockupStatus) {
		this.stockupStatus = stockupStatus;
	}
	public String getSalesNo() {
		return salesNo;
	}
	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}
	/**
	 * Returns the stored list object itself, or null if it was never set, so changes the caller
	 * makes to the returned list are seen by this order too.
	 */
	public List<GoodsSalesDetail> getGoodsSalesDetailList() {
		return goodsSalesDetailList;
	}
	/**
	 * Keeps the caller's list reference rather than a copy, so later additions or removals on that
	 * list show up here; passing null clears the line items.
	 */
	public void setGoodsSalesDetailList(List<GoodsSalesDetail> goodsSalesDetailList) {
		this.goodsSalesDetailList = goodsSalesDetailList;
	}
	public String getLogisticsCompanyName() {
		return logisticsCompanyName;
	}
	public void setLogisticsCompanyName(String logisticsCompanyName) {
		this.logisticsCompanyName = logisticsCompanyName;
	}
	/**
	 * sendTiemTotal is kept exactly as given; nothing in this class parses or interprets it.
	 */
	public String getSendTiemTotal() {
		return sendTiemTotal;
	}
	public void setSendTiemTotal(String sendTiemTotal) {
		this.sendTiemTotal = sendTiemTotal;
	}
	public String getTakeOutId() {
		return takeOutId;
	}
	public void setTakeOutId(String takeOutId) {
		this.takeOutId = takeOutId;
	}
	public String getGoodsOrderType() {
		return goodsOrderType;
	}
	public void setGoodsOrderType(String goodsOrderType) {
		this.goodsOrderType = goodsOrderType;
	}
	public String getOrderBusinessType() {
		return orderBusinessType;
	}
	public void setOrderBusinessType(String orderBusinessType) {
		this.orderBusinessType = orderBusinessType;
	}
	public String getExpressStatus() {
		return expressStatus;
	}
	public void setExpressStatus(String expressStatus) {
		this.expressStatus = expressStatus;
	}
	
	public String getExternalSaleNo() {
		return externalSaleNo;
	}
	public void setExternalSaleNo(String externalSaleNo) {
		this.externalSaleNo = externalSaleNo;
	}
	public String getDockingWay() {
		return dockingWay;
	}
	public void setDockingWay(String dockingWay) {
		this.dockingWay = dockingWay;
	}
	public String getLogisticsBill() {
		return logisticsBill;
	}
	public void setLogisticsBill(String logisticsBill) {
		this.logisticsBill = logisticsBill;
	}
	/**
	 * deliveryMode is a free String; it is not checked against the codes listed on the field, so
	 * any value, including null, is stored.
	 */
	public String getDeliveryMode() {
		return deliveryMode;
	}
	public void setDeliveryMode(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}
	public String getLogisticsCompany() {
		return logisticsCompany;
	}
	public void setLogisticsCompany(String logisticsCompany) {
		this.logisticsCompany = logisticsCompany;
	}
	public String getStockUpRemarks() {
		return stockUpRemarks;
	}
	public void setStockUpRemarks(String stockUpRemarks) {
		this.stockUpRemarks = stockUpRemarks;
	}
	public String getWeight() {
		return weight;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
	public String getId() {
		return id;
	}
	public String getDriver() {
		return driver;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public void setDriver(String driver) {
		this.driver = driver;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getTransOrderFlag() {
		return transOrderFlag;
	}
	public void setTransOrderFlag(String transOrderFlag) {
		this.transOrderFlag = transOrderFlag;
	}
	/**
	 * Reads stockUpStatus (upper-case U), which is independent of stockupStatus returned by
	 * getStockupStatus.
	 */
	public String getStockUpStatus() {
		return stockUpStatus;
	}
	public void setStockUpStatus(String stockUpStatus) {
		this.stockUpStatus = stockUpStatus;
	}
	public String getSendTimeSlot() {
		return sendTimeSlot;
	}
	public void setSendTimeSlot(String sendTimeSlot) {
		this.sendTimeSlot = sendTimeSlot;
	}
	public String getSendUserName() {
		return sendUserName;
	}
	public void setSendUserName(String sendUserName) {
		this.sendUserName = sendUserName;
	}
	public String getSendUserMobile() {
		return sendUserMobile;
	}
	public void setSendUserMobile(String sendUserMobile) {
		this.sendUserMobile = sendUserMobile;
	}
	/**
	 * isTaday is a String rather than a boolean, so a new instance reads null, not false, and
	 * nothing here interprets its value.
	 */
	public String getIsTaday() {
		return isTaday;
	}
	public void setIsTaday(String isTaday) {
		this.isTaday = isTaday;
	}
	
	public String getLinkPerson() {
		return linkPerson;
	}
	public void setLinkPerson(String linkPerson) {
		this.linkPerson = linkPerson;
	}
	public String getLinkTele() {
		return linkTele;
	}
	public void setLinkTele(String linkTele) {
		this.linkTele = linkTele;
	}
	/**
	 * Reads wholeAdress, not wholeAddress; see the note on the field.
	 */
	public String getWholeAdress() {
		return wholeAdress;
	}
	public void setWholeAdress(String wholeAdress) {
		this.wholeAdress = wholeAdress;
	}
	
	public String getDistrict() {
		return district;
	}
	public void setDistrict(String district) {
		this.district = district;
	}
	/**
	 * set属性salesId
	 * @param salesId salesId
	 */
	public void setSalesId(String salesId) {
	    this.salesId  =  salesId;
	}	

	/**
	 * 得到属性salesId
	 * @return salesId
	 */
	public String getSalesId() {
	    return salesId;
	}
	
	/**
	 * set属性sendNo
	 * @param sendNo sendNo
	 */
	public void setSendNo(String sendNo) {
	    this.sendNo  =  sendNo;
	}	

	/**
	 * 得到属性sendNo
	 * @return sendNo
	 */
	public String getSendNo() {
	    return sendNo;
	}
	
	/**
	 * set属性memberId
	 * @param memberId memberId
	 */
	public void setMemberId(String memberId) {
	    this.memberId  =  memberId;
	}	

	/**
	 * 得到属性memberId
	 * @return memberId
	 */
	public String getMemberId() {
	    return memberId;
	}
	
	/**
	 * set属性guideId
	 * @param guideId guideId
	 */
	public void setGuideId(String guideId) {
	    this.guideId  =  guideId;
	}	

	/**
	 * 得到属性guideId
	 * @return guideId
	 */
	public String getGuideId() {
	    return guideId;
	}
	
	/**
	 * set属性salesOfficeId
	 * @param salesOfficeId salesOfficeId
	 */
	public void setSalesOfficeId(String salesOfficeId) {
	    this.salesOfficeId  =  salesOfficeId;
	}	

	/**
	 * 得到属性salesOfficeId
	 * @return salesOfficeId
	 */
	public String getSalesOfficeId() {
	    return salesOfficeId;
	}
	
	/**
	 * set属性sendOfficeId
	 * @param sendOfficeId sendOfficeId
	 */
	public void setSendOfficeId(String sendOfficeId) {
	    this.sendOfficeId  =  sendOfficeId;
	}	

	/**
	 * 得到属性sendOfficeId
	 * @return sendOfficeId
	 */
	public String getSendOfficeId() {
	    return sendOfficeId;
	}
	
	/**
	 * set属性sendUserId
	 * @param sendUserId sendUserId
	 */
	public void setSendUserId(String sendUserId) {
	    this.sendUserId  =  sendUserId;
	}	

	/**
	 * 得到属性sendUserId
	 * @return sendUserId
	 */
	public String getSendUserId() {
	    return sendUserId;
	}
	
	/**
	 * set属性status
	 * @param status status
	 */
	public void setStatus(String status) {
	    this.status  =  status;
	}	

	/**
	 * 得到属性status
	 * @return status
	 */
	public String getStatus() {
	    return status;
	}
	
	/**
	 * set属性channel
	 * @param channel channel
	 */
	public void setChannel(String channel) {
	    this.channel  =  channel;
	}	

	/**
	 * 得到属性channel
	 * @return channel
	 */
	public String getChannel() {
	    return channel;
	}
	
	/**
	 * set属性sendTime
	 * @param sendTime sendTime
	 */
	public void setSendTime(Date sendTime) {
	    // Stores the caller's Date object itself, so if the caller later mutates that Date, this
	    // order's send time changes with it.
	    this.sendTime  =  sendTime;
	}	

	/**
	 * 得到属性sendTime
	 * @return sendTime
	 */
	public Date getSendTime() {
	    // Returns the same Date object held here, so mutating the result changes the stored send
	    // time.
	    return sendTime;
	}
	
	/**
	 * set属性province
	 * @param province province
	 */
	public void setProvince(String province) {
	    this.province  =  province;
	}	

	/**
	 * 得到属性province
	 * @return province
	 */
	public String getProvince() {
	    return province;
	}
	
	/**
	 * set属性city
	 * @param city city
	 */
	public void setCity(String city) {
	    this.city  =  city;
	}	

	/**
	 * 得到属性city
	 * @return city
	 */
	public String getCity() {
	    return city;
	}
	
	/**
	 * set属性area
	 * @param area area
	 */
	public void setArea(String area) {
	    this.area  =  area;
	}	

	/**
	 * 得到属性area
	 * @return area
	 */
	public String getArea() {
	    return area;
	}
	
	/**
	 * set属性wholeAddress
	 * @param wholeAddress wholeAddress
	 */
	public void setWholeAddress(String wholeAddress) {
	    // Writes wholeAddress only; wholeAdress, read by getWholeAdress, is left untouched.
	    this.wholeAddress  =  wholeAddress;
	}	

	/**
	 * 得到属性wholeAddress
	 * @return wholeAddress
	 */
	public String getWholeAddress() {
	    return wholeAddress;
	}
	
	/**
	 * set属性detailAddress
	 * @param detailAddress detailAddress
	 */
	public void setDetailAddress(String detailAddress) {
	    this.detailAddress  =  detailAddress;
	}	

	/**
	 * 得到属性detailAddress
	 * @return detailAddress
	 */
	public String getDetailAddress() {
	    return detailAddress;
	}
	
	/**
	 * set属性receivePersonName
	 * @param receivePersonName receivePersonName
	 */
	public void setReceivePersonName(String receivePersonName) {
	    this.receivePersonName  =  receivePersonName;
	}	

	/**
	 * 得到属性receivePersonName
	 * @return receivePersonName
	 */
	public String getReceivePersonName() {
	    return receivePersonName;
	}
	
	/**
	 * set属性receivePersonMoblie
	 * @param receivePersonMoblie receivePersonMoblie
	 */
	public void setReceivePersonMoblie(String receivePersonMoblie) {
	    this.receivePersonMoblie  =  receivePersonMoblie;
	}	

	/**
	 * 得到属性receivePersonMoblie
	 * @return receivePersonMoblie
	 */
	public String getReceivePersonMoblie() {
	    return receivePersonMoblie;
	}
	
	/**
	 * set属性money
	 * @param money money
	 */
	public void setMoney(String money) {
	    // money is held as a String, so no parsing, rounding or currency handling happens here;
	    // its format is whatever the caller supplied.
	    this.money  =  money;
	}	

	/**
	 * 得到属性money
	 * @return money
	 */
	public String getMoney() {
	    return money;
	}
	
	/**
	 * set属性expectationSendTime
	 * @param expectationSendTime expectationSendTime
	 */
	public void setExpectationSendTime(String expectationSendTime) {
	    this.expectationSendTime  =  expectationSendTime;
	}	

	/**
	 * 得到属性expectationSendTime
	 * @return expectationSendTime
	 */
	public String getExpectationSendTime() {
	    return expectationSendTime;
	}
	
	/**
	 * set属性sendCommodityDis
	 * @param sendCommodityDis sendCommodityDis
	 */
	public void setSendCommodityDis(String sendCommodityDis) {
	    this.sendCommodityDis  =  sendCommodityDis;
	}	

	/**
	 * 得到属性sendCommodityDis
	 * @return sendCommodityDis
	 */
	public String getSendCommodityDis() {
	    return sendCommodityDis;
	}
	
	/**
	 * set属性factSendTime
	 * @param factSendTime factSendTime
	 */
	public void setFactSendTime(Date factSendTime) {
	    // Keeps the caller's Date reference, as setSendTime does, so later mutation of that Date
	    // alters the recorded actual send time.
	    this.factSendTime  =  factSendTime;
	}	

	/**
	 * 得到属性factSendTime
	 * @return factSendTime
	 */
	public Date getFactSendTime() {
	    return factSendTime;
	}
	
	/**
	 * set属性receiveAddressLongitude
	 * @param receiveAddressLongitude receiveAddressLongitude
	 */
	public void setReceiveAddressLongitude(String receiveAddressLongitude) {
	    this.receiveAddressLongitude  =  receiveAddressLongitude;
	}	

	/**
	 * 得到属性receiveAddressLongitude
	 * @return receiveAddressLongitude
	 */
	public String getReceiveAddressLongitude() {
	    return receiveAddressLongitude;
	}
	
	/**
	 * set属性receiveAddressDimensionality
	 * @param receiveAddressDimensionality receiveAddressDimensionality
	 */
	public void setReceiveAddressDimensionality(String receiveAddressDimensionality) {
	    // Stored as a String next to the longitude, with no range check or numeric conversion in
	    // this class.
	    this.receiveAddressDimensionality  =  receiveAddressDimensionality;
	}	

	/**
	 * 得到属性receiveAddressDimensionality
	 * @return receiveAddressDimensionality
	 */
	public String getReceiveAddressDimensionality() {
	    return receiveAddressDimensionality;
	}
	
	/**
	 * set属性accessory
	 * @param accessory accessory
	 */
	public void setAccessory(String accessory) {
	    this.accessory  =  accessory;
	}	

	/**
	 * 得到属性accessory
	 * @return accessory
	 */
	public String getAccessory() {
	    return accessory;
	}
	
	/**
	 * set属性exField1
	 * @param exField1 exField1
	 */
	public void setExField1(String exField1) {
	    this.exField1  =  exField1;
	}	

	/**
	 * 得到属性exField1
	 * @return exField1
	 */
	public String getExField1() {
	    return exField1;
	}
	
	/**
	 * set属性exField2
	 * @param exField2 exField2
	 */
	public void setExField2(String exField2) {
	    this.exField2  =  exField2;
	}	

	/**
	 * 得到属性exField2
	 * @return exField2
	 */
	public String getExField2() {
	    return exField2;
	}
	
	/**
	 * set属性exField3
	 * @param exField3 exField3
	 */
	public void setExField3(String exField3) {
	    this.exField3  =  exField3;
	}	

	/**
	 * 得到属性exField3
	 * @return exField3
	 */
	public String getExField3() {
	    return exField3;
	}
	
	/**
	 * set属性exField4
	 * @param exField4 exField4
	 */
	public void setExField4(String exField4) {
	    this.exField4  =  exField4;
	}	

	/**
	 * 得到属性exField4
	 * @return exField4
	 */
	public String getExField4() {
	    return exField4;
	}
	
	/**
	 * set属性exField5
	 * @param exField5 exField5
	 */
	public void setExField5(String exField5) {
	    // Writes the same field as setLogisticsSendType, so whichever of the two is called last
	    // decides the value.
	    this.exField5  =  exField5;
	}	

	/**
	 * 得到属性exField5
	 * @return exField5
	 */
	public String getExField5() {
	    // Returns the same value as getLogisticsSendType, however it was set.
	    return exField5;
	}
	
	/**
	 * set属性exField6
	 * @param exField6 exField6
	 */
	public void setExField6(String exField6) {
	    this.exField6  =  exField6;
	}	

	/**
	 * 得到属性exField6
	 * @return exField6
	 */
	public String getExField6() {
	    return exField6;
	}
	
	/**
	 * set属性exField7
	 * @param exField7 exField7
	 */
	public void setExField7(String exField7) {
	    this.exField7  =  exField7;
	}	

	/**
	 * 得到属性exField7
	 * @return exField7
	 */
	public String getExField7() {
	    return exField7;
	}

	/**
	 * 得到属性realPay
	 * @return realPay
	 */
	public String getRealPay() {
		return realPay;
	}

	/**
	 * set属性realPay
	 * @param realPay realPay
	 */
	public void setRealPay(String realPay) {
		// realPay, like money, is kept as a String with no numeric handling; this class does not
		// relate the two.
		this.realPay = realPay;
	}

	/**
	 * Returns 0 until setPageSize is called, since the field is a primitive long.
	 */
	public long getPageSize() {
		return pageSize;
	}

	public void setPageSize(long pageSize) {
		this.pageSize = pageSize;
	}

	public long getPageNo() {
		return pageNo;
	}

	public void setPageNo(long pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * get 物流送货方式(与exField5共用)
	 * @return exField5
	 */
	public String getLogisticsSendType() {
		// Alias for exField5: returns that field directly, so a value written with setExField5
		// appears here too.
		return exField5;
	}
	
	/**
	 * set 物流送货方式(与exField5共用)
	 * @param logisticsSendType exField5
	 */
	public void setLogisticsSendType(String logisticsSendType) {
		// Overwrites exField5. For example, setExField5("a") followed by setLogisticsSendType("b")
		// leaves both getExField5 and getLogisticsSendType returning "b".
		this.exField5 = logisticsSendType;
	}
}
