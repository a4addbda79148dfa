/*
 * Carries one member account's settings and balances as a mutable bean that extends DataEntity. It
 * has no logic of its own: private fields are read and written only through plain getter and
 * setter pairs. No setter validates or derives anything, so related values stay consistent only if
 * callers set them together. This covers the recharge, gift and total balances, and the three
 * credit figures. Three Long fields start at zero and every other object field starts as null,
 * which callers must allow for before unboxing or doing arithmetic.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 会员账户管理
 */
public class MsAcctBookDef extends DataEntity {

	/**
	 * Java serialization compares this value when reading a stored instance back, so changing it
	 * makes copies written under the old value fail to load.
	 */
	private static final long serialVersionUID = -8234893450638173586L;
	private String id; 		// 自增ID
	private String name; 		// 名称
	private String memberId; 		// member_id用于分配给会员使用，也可用于查询
	private String acctId;	// acct_id memberDef id
	/**
	 * The amount and balance fields are boxed Long values that stay null until set, and unboxing a
	 * null one in arithmetic throws NullPointerException.
	 */
	private Long rechargelAmount; 		// 开卡充值额
	private Long giftAmount; 		// 开卡赠送额
	/**
	 * Nothing in this class keeps balance, giftBalance and totalBalance in step; setBalance leaves
	 * the other two untouched.
	 */
	private Long balance; 		// 充值账号剩余金额
	private Long giftBalance; 		// 赠送账号剩余金额
	/**
	 * effTime and expireTime are mutable Date objects stored and returned by reference, so
	 * changing a Date after passing it in or getting it back also changes this object's value.
	 */
	private Date effTime; 		// 生效时间
	private Date expireTime; 		// 有效期
	/**
	 * The ten exField slots are untyped text; this class gives them no meaning beyond the note on
	 * exField1 and does no conversion of it to a number.
	 */
	private String exField1; 		// ex_field_1 注释"充值率，为0代表赠送账户"
	private String exField2; 		// ex_field_2
	private String exField3; 		// ex_field_3
	private String exField4; 		// ex_field_4
	private String exField5; 		// ex_field_5
	private String exField6; 		// ex_field_6
	private String exField7; 		// ex_field_7
	private String exField8; 		// ex_field_8
	private String exField9; 		// ex_field_9
	private String exField10; 		// ex_field_10
	private String key; 		// key_id 用于同步
	private String useMoney; 		// 1:赠送账户使用一次即0, 0:充值赠送共用一个账户，用掉放赠送，充值才能往赠送放
	private String acctConfigId; 		//账户配置ID
	/**
	 * Plain text; the setter accepts any string, not only the two codes in the note.
	 */
	private String type; 		// 开卡充值方式 0：正常开卡充值，1：首次手动充值方式

	//账户使用记录消费的参数
	private String entityType;		//消费类型
	private String serviceList;		//消费项目
	private String goodsList;		//消费产品
	private String cardNo;
	private String cardSeq;
	
	private String useOfficeMode;		//账户使用门店规则
	private String officeId;		//开卡门店编号，可以为“”。账户使用门店参考必带 officeIds
	/**
	 * The wrapping commas make each id appear as ",id,", so for example ",12," is not a substring
	 * of ",123," and one id cannot be mistaken for a longer one that contains it.
	 */
	private String officeIds;		//账户所属门店，设定的门店编号列表，格式',officeId1,officeId1,'.非设定门店则不能在对应门店使用账户
	/**
	 * Kept as text, unlike effTime and expireTime; nothing here parses them or rejects a start
	 * that falls after the end.
	 */
	private String useStartTime;		//账户使用起始时间
	private String useEndtime;		//账户使用结束时间
	private String openCardOfficeMode;		// 开卡门店条件设定
	private String openCardOfficeId;		// 开卡门店编号
	private String openCardOfficeName;		// 开卡门店名称

	private String acctType;    //账户类型
	private String acctTypeName;    //账户类型名称
	/**
	 * No method links creditLimit, availableCredit and usedCredit. For example, calling
	 * setUsedCredit(300) while creditLimit is 1000 does not make availableCredit 700; callers must
	 * set each one.
	 */
	private Long creditLimit;    //授信额度
	private Long availableCredit;    //可用授信额度
	private Long usedCredit;    //已用授信额度
	
	/**
	 * Held as String, unlike the Long amounts around it, so it has to be converted before being
	 * added to or compared with them.
	 */
	private String giftRefundMoney ;//赠送金 退款
	
	/**
	 * Starts at 0 rather than null, so getTotalBalance on a fresh instance returns 0;
	 * setTotalBalance(null) can still bring back the null case.
	 */
	private Long totalBalance = 0l; //总余额
	
	/**
	 * Starts null, unlike totalBalance, so it must be checked before unboxing.
	 */
	private Long realBalance;
	
	/**
	 * Only stored; no setter in this class compares a balance or amount against it.
	 */
	private Long maxMoney;//最大充值金额
	
	/**
	 * Text, so ordering by it without parsing is lexical, where "10" sorts before "9".
	 */
	private String index;//顺序参数
	
	private String status;//账户状态
	
	private String singleLimitType; //账户适用范围
	
	/**
	 * The BigDecimal fields start null until their setters are called.
	 */
	private BigDecimal singleLimitValue; //折扣范围值
	
	private BigDecimal entityLimitRate; //兑换比例
	
	/**
	 * Starts at 0 like totalBalance, so adding to it on a fresh instance needs no null check;
	 * passing null to the setter brings back the null case.
	 */
	private Long  beforeTotalBalance = 0l; //限制消费累计值
	private Long  entityLimitFullMoney; //限制消费金额
	private Long  singleFullMoney; //充值折扣满额
	
	/**
	 * Boxed Integer that is null until set, so unboxing it for a comparison throws
	 * NullPointerException before a value is stored.
	 */
	private Integer payDetailShareHandleSort;  //储值卡分摊顺序
	/**
	 * Starts at 0 rather than null; the setter still accepts null.
	 */
	private Long  refundExchangeBalance = 0l; //退换货金额该字段的结余扣减后就不会在退款单里产生赠送金退款项了
	
	public Long getRefundExchangeBalance() {
		return refundExchangeBalance;
	}

	public void setRefundExchangeBalance(Long refundExchangeBalance) {
		this.refundExchangeBalance = refundExchangeBalance;
	}

	public Long getEntityLimitFullMoney() {
		return entityLimitFullMoney;
	}

	public void setEntityLimitFullMoney(Long entityLimitFullMoney) {
		this.entityLimitFullMoney = entityLimitFullMoney;
	}

	public Integer getPayDetailShareHandleSort() {
		return payDetailShareHandleSort;
	}

	public void setPayDetailShareHandleSort(Integer payDetailShareHandleSort) {
		this.payDetailShareHandleSort = payDetailShareHandleSort;
	}

	public Long getSingleFullMoney() {
		return singleFullMoney;
	}

	public void setSingleFullMoney(Long singleFullMoney) {
		this.singleFullMoney = singleFullMoney;
	}

	public Long getBeforeTotalBalance() {
		return beforeTotalBalance;
	}

	public void setBeforeTotalBalance(Long beforeTotalBalance) {
		this.beforeTotalBalance = beforeTotalBalance;
	}

	public String getSingleLimitType() {
		return singleLimitType;
	}

	public void setSingleLimitType(String singleLimitType) {
		this.singleLimitType = singleLimitType;
	}

	public BigDecimal getSingleLimitValue() {
		return singleLimitValue;
	}

	public void setSingleLimitValue(BigDecimal singleLimitValue) {
		this.singleLimitValue = singleLimitValue;
	}

	public BigDecimal getEntityLimitRate() {
		return entityLimitRate;
	}

	public void setEntityLimitRate(BigDecimal entityLimitRate) {
		this.entityLimitRate = entityLimitRate;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public Long getRealBalance() {
		return realBalance;
	}

	public void setRealBalance(Long realBalance) {
		this.realBalance = realBalance;
	}

	public Long getMaxMoney() {
		return maxMoney;
	}

	public void setMaxMoney(Long maxMoney) {
		this.maxMoney = maxMoney;
	}

	public Long getTotalBalance() {
		return totalBalance;
	}

	public void setTotalBalance(Long totalBalance) {
		this.totalBalance = totalBalance;
	}

	public String getGiftRefundMoney() {
		return giftRefundMoney;
	}

	public void setGiftRefundMoney(String giftRefundMoney) {
		this.giftRefundMoney = giftRefundMoney;
	}

	public String getOpenCardOfficeName() {
		return openCardOfficeName;
	}

	public void setOpenCardOfficeName(String openCardOfficeName) {
		this.openCardOfficeName = openCardOfficeName;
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

	public String getAcctId() {
		return acctId;
	}

	public void setAcctId(String acctId) {
		this.acctId = acctId;
	}
 
	public Long getRechargelAmount() {
		return rechargelAmount;
	}

	public void setRechargelAmount(Long rechargelAmount) {
		this.rechargelAmount = rechargelAmount;
	}
	
	public Long getGiftAmount() {
		return giftAmount;
	}

	public void setGiftAmount(Long giftAmount) {
		this.giftAmount = giftAmount;
	}
	
	public Long getBalance() {
		return balance;
	}

	public void setBalance(Long balance) {
		this.balance = balance;
	}

	public Date getEffTime() {
		return effTime;
	}

	public void setEffTime(Date effTime) {
		this.effTime = effTime;
	}
	
	public Date getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}
	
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
	
	public String getExField5() {
		return exField5;
	}

	public void setExField5(String exField5) {
		this.exField5 = exField5;
	}
	
	public String getExField6() {
		return exField6;
	}

	public void setExField6(String exField6) {
		this.exField6 = exField6;
	}
	
	public String getExField7() {
		return exField7;
	}

	public void setExField7(String exField7) {
		this.exField7 = exField7;
	}
	
	public String getExField8() {
		return exField8;
	}

	public void setExField8(String exField8) {
		this.exField8 = exField8;
	}
	
	public String getExField9() {
		return exField9;
	}

	public void setExField9(String exField9) {
		this.exField9 = exField9;
	}
	
	public String getExField10() {
		return exField10;
	}

	public void setExField10(String exField10) {
		this.exField10 = exField10;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getUseMoney() {
		return useMoney;
	}

	public void setUseMoney(String useMoney) {
		this.useMoney = useMoney;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getServiceList() {
		return serviceList;
	}

	public void setServiceList(String serviceList) {
		this.serviceList = serviceList;
	}

	public String getGoodsList() {
		return goodsList;
	}

	public void setGoodsList(String goodsList) {
		this.goodsList = goodsList;
	}

	public Long getGiftBalance() {
		return giftBalance;
	}

	public void setGiftBalance(Long giftBalance) {
		this.giftBalance = giftBalance;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardSeq() {
		return cardSeq;
	}

	public void setCardSeq(String cardSeq) {
		this.cardSeq = cardSeq;
	}

	public String getAcctConfigId() {
		return acctConfigId;
	}

	public void setAcctConfigId(String acctConfigId) {
		this.acctConfigId = acctConfigId;
	}

	public String getUseOfficeMode() {
		return useOfficeMode;
	}

	public void setUseOfficeMode(String useOfficeMode) {
		this.useOfficeMode = useOfficeMode;
	}

	public String getOfficeIds() {
		return officeIds;
	}

	public void setOfficeIds(String officeIds) {
		this.officeIds = officeIds;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUseStartTime() {
		return useStartTime;
	}

	public void setUseStartTime(String useStartTime) {
		this.useStartTime = useStartTime;
	}

	public String getUseEndtime() {
		return useEndtime;
	}

	public void setUseEndtime(String useEndtime) {
		this.useEndtime = useEndtime;
	}

	public String getOpenCardOfficeMode() {
		return openCardOfficeMode;
	}

	public void setOpenCardOfficeMode(String openCardOfficeMode) {
		this.openCardOfficeMode = openCardOfficeMode;
	}

	public String getOpenCardOfficeId() {
		return openCardOfficeId;
	}

	public void setOpenCardOfficeId(String openCardOfficeId) {
		this.openCardOfficeId = openCardOfficeId;
	}

	public String getAcctType() {
		return acctType;
	}

	public void setAcctType(String acctType) {
		this.acctType = acctType;
	}

	public Long getCreditLimit() {
		return creditLimit;
	}

	public void setCreditLimit(Long creditLimit) {
		this.creditLimit = creditLimit;
	}

	public Long getAvailableCredit() {
		return availableCredit;
	}

	public void setAvailableCredit(Long availableCredit) {
		this.availableCredit = availableCredit;
	}

	public Long getUsedCredit() {
		return usedCredit;
	}

	public void setUsedCredit(Long usedCredit) {
		this.usedCredit = usedCredit;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAcctTypeName() {
		return acctTypeName;
	}

	public void setAcctTypeName(String acctTypeName) {
		this.acctTypeName = acctTypeName;
	}
	
}
