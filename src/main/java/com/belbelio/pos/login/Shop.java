/*
 * Holds a store's master data as plain String fields: identity, type, grade, group and area,
 * contact details, stock settings, staffing and premises figures, owning company, and the previous
 * store's ID, code and name. Every accessor is a bare get or set with no checks or conversion.
 * Numeric-looking values such as the stock quota, staff count, rent and area therefore arrive and
 * leave as text.
 */
package com.belbelio.pos.login;

import com.belbelio.common.model.DataEntity;

/**
 * 门店
 */
public class Shop extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	private String name; // 名称
	/**
	 * code carries the same label as id but is a separate field, and setting one leaves the other
	 * unchanged.
	 */
	private String code; // 编号
	private String shopType; // 门店类型
	private String grade; // 等级
	private String shopGroup; // 分组
	private String areaId; // 区域
	private String address; // 地址
	private String postCode; // 邮编
	private String master; // 负责人
	private String phone; // 电话
	private String fax; // 传真
	private String email; // 邮箱
	/**
	 * The availability flag is a String whose allowed values are not defined or checked here.
	 */
	private String useable; // 是否可用
	private String stockQuota; // 库存额度
	private String storeId; // 仓库
	/**
	 * The stock quota, warehouse and stock switch are independent fields; nothing here links the
	 * switch to the quota or the warehouse.
	 */
	private String stockSwitch; // 库存开关
	private String staffNum; // 员工人数
	private String rental; // 租金
	private String acreage; // 面积
	private String companyId; // 归属公司
	/**
	 * The three old-shop fields keep the previous store's ID, code and name. They are set
	 * separately from id, code and name, and setting the current values never clears them.
	 */
	private String oldShopId; // 切换前门店ID
	private String oldShopCode; // 切换前门店编号
	private String oldShopName; // 切换前门店名称

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getShopType() {
		return shopType;
	}

	public void setShopType(String shopType) {
		this.shopType = shopType;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getShopGroup() {
		return shopGroup;
	}

	public void setShopGroup(String shopGroup) {
		this.shopGroup = shopGroup;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getMaster() {
		return master;
	}

	public void setMaster(String master) {
		this.master = master;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUseable() {
		return useable;
	}

	public void setUseable(String useable) {
		this.useable = useable;
	}

	/**
	 * Returned as text, so callers that need a number must parse it and handle null or non-numeric
	 * values.
	 */
	public String getStockQuota() {
		return stockQuota;
	}

	public void setStockQuota(String stockQuota) {
		this.stockQuota = stockQuota;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getStockSwitch() {
		return stockSwitch;
	}

	public void setStockSwitch(String stockSwitch) {
		this.stockSwitch = stockSwitch;
	}

	public String getStaffNum() {
		return staffNum;
	}

	public void setStaffNum(String staffNum) {
		this.staffNum = staffNum;
	}

	public String getRental() {
		return rental;
	}

	public void setRental(String rental) {
		this.rental = rental;
	}

	public String getAcreage() {
		return acreage;
	}

	public void setAcreage(String acreage) {
		this.acreage = acreage;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getOldShopId() {
		return oldShopId;
	}

	public void setOldShopId(String oldShopId) {
		this.oldShopId = oldShopId;
	}

	public String getOldShopCode() {
		return oldShopCode;
	}

	public void setOldShopCode(String oldShopCode) {
		this.oldShopCode = oldShopCode;
	}

	public String getOldShopName() {
		return oldShopName;
	}

	public void setOldShopName(String oldShopName) {
		this.oldShopName = oldShopName;
	}
}
