/*
 * Holds one line of a goods exchange as a plain data record: links to the exchange header and the
 * sold line, the old and new goods with names, barcodes and extension lists, quantities, prices,
 * staff and member ids, and anti-counterfeit code settings. Values go in and come out through
 * getter and setter pairs unchanged, and nothing here derives one field from another or validates
 * it. Only useSrmFlag has a starting value, so a new instance reads "0" there and null in every
 * other field.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;

import java.util.Date;
import java.util.List;

/**********************************************************************
 * 客户端换货实体类
 ***********************************************************************/
public class GoodsSalesExchangeDetail extends DataEntity {
	/**
	 * Only the id of the header is kept, not a GoodsSalesExchange object, so navigating to the
	 * header needs a separate lookup.
	 */
	private String    exchangeId	;//换货表ID
	private String    salesId	;//销售单Id
	private String    salesDetailId	;//销售单明细Id
	/**
	 * Old and new goods are kept as parallel id, name and barcode fields plus two extension lists;
	 * none is looked up from another, so each side must be filled together.
	 */
	private String    newGoodsId	;//新商品Id
	private String    oldGoodsId	;//旧商品Id
	/**
	 * Date is mutable and the getter returns the stored instance, so calling setTime on the result
	 * changes this record; the same holds for oldOrderTime.
	 */
	private Date     exchangeDate	;//换货日期
	private String    exchangeDepartId	;//换货部门Id
	/**
	 * exNum, leftExNum and quantity are separate boxed Longs with no check tying them together
	 * here, and any of them may be null.
	 */
	private Long      exNum	;//换货数量
	private String machineId;//机器Id
	private String brandId;//品牌Id
	private String guidId;//导购员id
	private String casherId;//收银员id
	private String memberId;//会员id
	/**
	 * These goods fields are separate from the old and new name and barcode fields below; setting
	 * one group never copies into the other.
	 */
	private String    barCode	;//商品条码
	private String    brandName	;//品牌名
	private String    kindName	;//商品类别名
	private String    name	;//商品名称
	private String    unit	;//商品单位
	private Long      leftExNum	;//剩余可换货数量
	/**
	 * dealPrice, salesPrice and memberPrice are independent whole-number Longs; none is picked or
	 * computed from the others, so a reader gets exactly what was set, or null.
	 */
	private Long      dealPrice	;//成交价
	private Long      salesPrice	;//销售价
	private Long      memberPrice	;//会员价
	private Long      quantity	;//数量
	private String kindId;//商品分类ID
	private String oldGoodsName;  //旧商品名称
	private String oldGoodsBarCode;  //旧商品条码
	private String newGoodsName;  //新商品名称
	private String newGoodsBarCode;  //新商品条码
	private Date oldOrderTime;   //旧单时间
	/**
	 * A free String whose allowed values are not defined in this class.
	 */
	private String type;//换入物品
	/**
	 * Compared as a String, so use equals rather than ==; null is also possible when it was never
	 * set.
	 */
	private String securityCodeFlag;//防伪码标示 = '0'没有用过防伪码 ，'1'通过防伪码结算
	/**
	 * The only field with an initial value: a new instance reports "0" until setUseSrmFlag is
	 * called, and passing null to the setter replaces that default with null.
	 */
	private String useSrmFlag = "0";//是否使用了超能会员付款
	/**
	 * Both extension lists are stored and returned by reference, so changes made through a
	 * getter's result show up in this object.
	 */
	private List<GoodsSalesDetailExtend> oldGoodsExtendList;				// 旧商品扩展子表List
	private List<GoodsSalesDetailExtend> newGoodsExtendList;				// 新商品扩展子表List
	/**
	 * The four anti-counterfeit fields are plain Strings; checkRegularExpression is never compiled
	 * or applied to checkBottomCode in this class.
	 */
	private String    specialBottomCode	;//特殊防伪码
	private String    checkBottomCode	;//通过匹配表抽取的15位或18位或20位防伪码
	private String    checkRegularExpression	;//通过匹配表抽取的正则表达式
	/**
	 * Its allowed values are not listed here; it is a free String.
	 */
	private String    verifyMode	;//防伪码验码模式（单个SKU/所有SKU）
	
	public String getUseSrmFlag() {
		return useSrmFlag;
	}
	public void setUseSrmFlag(String useSrmFlag) {
		this.useSrmFlag = useSrmFlag;
	}
	public String getVerifyMode() {
		return verifyMode;
	}
	public void setVerifyMode(String verifyMode) {
		this.verifyMode = verifyMode;
	}
	public String getSpecialBottomCode() {
		return specialBottomCode;
	}
	public void setSpecialBottomCode(String specialBottomCode) {
		this.specialBottomCode = specialBottomCode;
	}
	public String getCheckBottomCode() {
		return checkBottomCode;
	}
	public void setCheckBottomCode(String checkBottomCode) {
		this.checkBottomCode = checkBottomCode;
	}
	public String getCheckRegularExpression() {
		return checkRegularExpression;
	}
	public void setCheckRegularExpression(String checkRegularExpression) {
		this.checkRegularExpression = checkRegularExpression;
	}
	public List<GoodsSalesDetailExtend> getOldGoodsExtendList() {
		return oldGoodsExtendList;
	}
	public void setOldGoodsExtendList(
			List<GoodsSalesDetailExtend> oldGoodsExtendList) {
		this.oldGoodsExtendList = oldGoodsExtendList;
	}
	public List<GoodsSalesDetailExtend> getNewGoodsExtendList() {
		return newGoodsExtendList;
	}
	public void setNewGoodsExtendList(
			List<GoodsSalesDetailExtend> newGoodsExtendList) {
		this.newGoodsExtendList = newGoodsExtendList;
	}
	
	public String getSecurityCodeFlag() {
		return securityCodeFlag;
	}
	public void setSecurityCodeFlag(String securityCodeFlag) {
		this.securityCodeFlag = securityCodeFlag;
	}
	public String getNewGoodsBarCode() {
		return newGoodsBarCode;
	}
	public void setNewGoodsBarCode(String newGoodsBarCode) {
		this.newGoodsBarCode = newGoodsBarCode;
	}
	public String getOldGoodsBarCode() {
		return oldGoodsBarCode;
	}
	public void setOldGoodsBarCode(String oldGoodsBarCode) {
		this.oldGoodsBarCode = oldGoodsBarCode;
	}
	public String getOldGoodsName() {
		return oldGoodsName;
	}
	public void setOldGoodsName(String oldGoodsName) {
		this.oldGoodsName = oldGoodsName;
	}
	public String getNewGoodsName() {
		return newGoodsName;
	}
	public void setNewGoodsName(String newGoodsName) {
		this.newGoodsName = newGoodsName;
	}
	public Date getOldOrderTime() {
		return oldOrderTime;
	}
	public void setOldOrderTime(Date oldOrderTime) {
		this.oldOrderTime = oldOrderTime;
	}
	public Long getQuantity() {
		return quantity;
	}
	public void setQuantity(Long quantity) {
		this.quantity = quantity;
	}
	public Long getMemberPrice() {
		return memberPrice;
	}
	public void setMemberPrice(Long memberPrice) {
		this.memberPrice = memberPrice;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBarCode() {
		return barCode;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	public String getBrandName() {
		return brandName;
	}
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
	public String getKindName() {
		return kindName;
	}
	public void setKindName(String kindName) {
		this.kindName = kindName;
	}
	public Long getLeftExNum() {
		return leftExNum;
	}
	public void setLeftExNum(Long leftExNum) {
		this.leftExNum = leftExNum;
	}
	public Long getDealPrice() {
		return dealPrice;
	}
	public void setDealPrice(Long dealPrice) {
		this.dealPrice = dealPrice;
	}
	public Long getSalesPrice() {
		return salesPrice;
	}
	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}
	public String getKindId() {
		return kindId;
	}
	public void setKindId(String kindId) {
		this.kindId = kindId;
	}
	public String getExchangeId() {
		return exchangeId;
	}
	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}
	public String getSalesId() {
		return salesId;
	}
	public void setSalesId(String salesId) {
		this.salesId = salesId;
	}
	public String getSalesDetailId() {
		return salesDetailId;
	}
	public void setSalesDetailId(String salesDetailId) {
		this.salesDetailId = salesDetailId;
	}
	public String getNewGoodsId() {
		return newGoodsId;
	}
	public void setNewGoodsId(String newGoodsId) {
		this.newGoodsId = newGoodsId;
	}
	public String getOldGoodsId() {
		return oldGoodsId;
	}
	public void setOldGoodsId(String oldGoodsId) {
		this.oldGoodsId = oldGoodsId;
	}
	public Date getExchangeDate() {
		return exchangeDate;
	}
	public void setExchangeDate(Date exchangeDate) {
		this.exchangeDate = exchangeDate;
	}
	public String getExchangeDepartId() {
		return exchangeDepartId;
	}
	public void setExchangeDepartId(String exchangeDepartId) {
		this.exchangeDepartId = exchangeDepartId;
	}
	public Long getExNum() {
		return exNum;
	}
	public void setExNum(Long exNum) {
		this.exNum = exNum;
	}
	public String getMachineId() {
		return machineId;
	}
	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}
	public String getBrandId() {
		return brandId;
	}
	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}
	public String getGuidId() {
		return guidId;
	}
	public void setGuidId(String guidId) {
		this.guidId = guidId;
	}
	public String getCasherId() {
		return casherId;
	}
	public void setCasherId(String casherId) {
		this.casherId = casherId;
	}
	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	/**
	 * Returns the stored value as set, or null if setType was never called.
	 */
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
