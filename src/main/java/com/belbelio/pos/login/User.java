/*
 * Bean for the operator logged in at the till, joining account, organisation and store details in
 * one object. MsMemberUtils reads it from the global context under "currentUser". It writes getId
 * into the updater and creator columns, writes getOfficeId as the office on card logs and point
 * records, and uses getCompanyId to look up the company logo. With fastjson, every field is
 * serialized except the unencrypted password.
 */
package com.belbelio.pos.login;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 用户（当前登录的收银员、导购员等门店操作员）
 */
public class User extends DataEntity {

	private static final long serialVersionUID = 1L;
	private String id; // 编号
	/**
	 * companyId picks the company whose root logo MsMemberUtils.getCompanyRootLogo fetches and
	 * stores in the global context.
	 */
	private String companyId; // 归属公司
	private String officeType; // 归属部门类型
	private String officeId; // 归属部门（门店）
	private String loginName; // 登录名
	private String password; // 密码
	private String no; // 工号
	private String name; // 姓名
	private String email; // 邮箱
	private String phone; // 电话
	private String mobile; // 手机
	/**
	 * useable and loginFlag are two separate String markers, and this class does not interpret
	 * either one.
	 */
	private String useable; // 是否可用
	private String userType; // 用户类型
	private String photo; // 头像
	private String loginIp; // 最后登录IP
	/**
	 * loginDate has no JSONField format, so fastjson writes it in its default date form, unlike
	 * the patterned dates in GoodsSalesPointWithdrawRecordVo.
	 */
	private Date loginDate; // 最后登录日期
	private String loginFlag; // 是否允许登录
	/**
	 * The shop fields sit beside officeId, and nothing in this class keeps shopId and officeId in
	 * step.
	 */
	private String shopId; // 门店ID
	private String shopCode; // 门店编号
	private String shopName; // 门店名称
	private String shopType; // 门店类型
	/**
	 * shopStockSwitch is a String flag, and its allowed values are not defined here.
	 */
	private String shopStockSwitch; // 门店库存开关
	/**
	 * serialize = false only drops unEncryptPwd from fastjson output; the getter and setter still
	 * expose it to any code holding the object.
	 */
	@JSONField(serialize = false)
	private String unEncryptPwd; // 未加密的登录密码，不输出到json

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getOfficeType() {
		return officeType;
	}

	public void setOfficeType(String officeType) {
		this.officeType = officeType;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getUseable() {
		return useable;
	}

	public void setUseable(String useable) {
		this.useable = useable;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getLoginIp() {
		return loginIp;
	}

	public void setLoginIp(String loginIp) {
		this.loginIp = loginIp;
	}

	public Date getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(Date loginDate) {
		this.loginDate = loginDate;
	}

	public String getLoginFlag() {
		return loginFlag;
	}

	public void setLoginFlag(String loginFlag) {
		this.loginFlag = loginFlag;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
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

	public String getShopType() {
		return shopType;
	}

	public void setShopType(String shopType) {
		this.shopType = shopType;
	}

	public String getShopStockSwitch() {
		return shopStockSwitch;
	}

	public void setShopStockSwitch(String shopStockSwitch) {
		this.shopStockSwitch = shopStockSwitch;
	}

	public String getUnEncryptPwd() {
		return unEncryptPwd;
	}

	public void setUnEncryptPwd(String unEncryptPwd) {
		this.unEncryptPwd = unEncryptPwd;
	}
}
