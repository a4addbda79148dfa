/*
 * Stores one line of a member's loyalty-point history as a mutable bean that extends DataEntity.
 * It records the amount and points involved, the operation, and the bill, office and item they
 * came from. It also holds member display details and links to exchanges, sales and coupons. There
 * is no logic, only getter and setter pairs. Points are kept as double and the balance as a
 * primitive long, so on a fresh instance these read 0 rather than null, unlike the object fields.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

/**
 * 积分明细记录表
 */
public class MsLoyaltyPointRecord extends DataEntity {

	
	/**
	 * Java serialization compares this value when reading a stored instance back, so changing it
	 * makes copies written under the old value fail to load.
	 */
	private static final long serialVersionUID = 767453534234L;
	private String id;				//编号
	private String memberId;		//会员主键id
	/**
	 * Boxed Long, so unlike balance it can be null and must be checked before unboxing.
	 */
	private Long money;		//	记录时的金额
	/**
	 * A double, so fractional points are kept, but sums can pick up binary rounding error; for
	 * example 0.1 + 0.2 gives 0.30000000000000004.
	 */
	private double number;			//	记录时积分
	/**
	 * Free text; the setter accepts any value, not only the three listed codes.
	 */
	private String opr;				//	用户操作1：增加积分 2：使用积分 3:修改积分
	private String info;			//	备注
	private String officeId;		//	销售，退货office
	private String billId;			//	销售，退货 billNo
	private String billType;		//	积分获取记录类型 销售-退货
	/**
	 * A primitive long, so getBalance boxes it and never returns null; a fresh record reads 0.
	 */
	private long balance;			//   积分账户结余
	/**
	 * Starts at 0.0, the same value the note treats as having no value, so a fresh record already
	 * reads as having none.
	 */
	private double addTotalNumber;  //   用户操作时积分账户结余merge 如果 0 为 没有此字段值 合并时最大时间 为
	private String entityId;		// 	积分获取对应项目编号
	private String entityType;		//	积分获取对应项目类型
	private String entityName;		// 	积分获取对应项目名称 或 积分规则名
	private String msMobile;		// 	会员手机号
	private String msName;			//	会员姓名	
	private String officeName;		//	门店
	/**
	 * Only exField3, exField6, exField7 and exField8 exist in this class; other slot numbers have
	 * no field here.
	 */
	private String exField3;		//私有储值卡 和 储值金额
	private String exField6;		//指定商品抽成几元现金
	private String pointExchangeId;		//积分兑换ID 关联使用明细
	private String channel;		// 渠道  线上  线下
	private String salesNo;		// 关联销售的商品单据
	private String exField7;	// 关联兑换券的code码
	private String guideNo;     //导购编号
	private String exField8;  //原交易单号

	public String getExField7() {
		return exField7;
	}

	public void setExField7(String exField7) {
		this.exField7 = exField7;
	}

	public String getExField3() {
		return exField3;
	}
	public void setExField3(String exField3) {
		this.exField3 = exField3;
	}

	public String getExField6() {
		return exField6;
	}
	public void setExField6(String exField6) {
		this.exField6 = exField6;
	}

	public String getPointExchangeId() {
		return pointExchangeId;
	}
	public void setPointExchangeId(String pointExchangeId) {
		this.pointExchangeId = pointExchangeId;
	}

	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getSalesNo() {
		return salesNo;
	}
	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public Long getMoney() {
		return money;
	}

	public void setMoney(Long money) {
		this.money = money;
	}

	public double getNumber() {
		return number;
	}

	public void setNumber(double number) {
		this.number = number;
	}

	public String getOpr() {
		return opr;
	}

	public void setOpr(String opr) {
		this.opr = opr;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public Long getBalance() {
		return balance;
	}

	/**
	 * Unboxes its argument into the primitive field, so setBalance(null) throws
	 * NullPointerException instead of storing null.
	 */
	public void setBalance(Long balance) {
		this.balance = balance;
	}

	public double getAddTotalNumber() {
		return addTotalNumber;
	}

	public void setAddTotalNumber(double addTotalNumber) {
		this.addTotalNumber = addTotalNumber;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getMsMobile() {
		return msMobile;
	}

	public void setMsMobile(String msMobile) {
		this.msMobile = msMobile;
	}

	public String getMsName() {
		return msName;
	}

	public void setMsName(String msName) {
		this.msName = msName;
	}

	public String getOfficeName() {
		return officeName;
	}

	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}

	public String getGuideNo() {
		return guideNo;
	}

	public void setGuideNo(String guideNo) {
		this.guideNo = guideNo;
	}

	public String getExField8() {
		return exField8;
	}

	public void setExField8(String exField8) {
		this.exField8 = exField8;
	}
}
