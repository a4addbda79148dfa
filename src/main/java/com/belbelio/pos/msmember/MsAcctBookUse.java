/*
 * Carries one account's usage state for a purchase as a mutable bean that extends DataEntity. It
 * holds the account's identity and balances, its pricing and store rules, the goods amounts taking
 * part, the goods detail list and the balances left after the last use. There is no logic: fields
 * are read and written only through getter and setter pairs, none of which validates or derives
 * values. acctBookUse starts true and every other instance field starts null until set.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.GoodsSalesDetail;

import java.util.List;

/**
 * 会员账户管理
 */
public class MsAcctBookUse extends DataEntity {

	/**
	 * Java serialization compares this value when reading a stored instance back, so changing it
	 * makes copies written under the old value fail to load.
	 */
	private static final long serialVersionUID = -8234893450638173586L;
	private String memberId; // member_id 父级id用于分配给会员使用，也可用于查询
	private String name; // 账务名称
	private String defId; // defId memberDef id
	private String acctId; // acct_id memberDef id
	/**
	 * totalBalance is not computed from balance and giftBalance here, so callers have to set all
	 * three themselves.
	 */
	private Long totalBalance; // 账户总余额
	private Long giftBalance; // 赠送账户余额
	private Long balance; // 充值账户余额
	/**
	 * Held as text; the setter accepts any string, not only the five codes listed.
	 */
	private String usePriceMode; // 账户销售计价模式 1：销售原价 2 ：会员价 3：大客户折扣价 4：VIP折扣价 5：特价
	private String useOfficeMode; // 账户使用门店规则
	private String officeIdDef; // 门店除外   @MsAcctBookDef.officeIds
	private String officeIdConfig; // 可用门店
	private String entityType;    //使用品项
	private String serviceList;    //消费项目
	private String goodsList;    //消费产品
	/**
	 * Primitive boolean defaulting to true, so a fresh instance reads as usable until
	 * setAcctBookUse(false) is called, and it can never be null.
	 */
	private boolean acctBookUse = true; // 是否可进行账户管理


	/**
	 * goodsMoney and goodsNumber are set on their own; nothing ties them to the entries of
	 * msAcctBookGoodsList.
	 */
	private Long goodsMoney;   //商品使用金额
	private Long goodsNumber;  //商品使用数量

	/**
	 * The getter returns and the setter stores the list reference itself, so edits made through
	 * either side show up in both.
	 */
	private List<GoodsSalesDetail> msAcctBookGoodsList;	//参与会员账户产品明细表

	/**
	 * The lastUse balances are null until set, so a first use sees null rather than 0 and needs a
	 * check before unboxing.
	 */
	private Long lastUseTotalBalance;		//总余额	上次使用后账户总余额	本次使用与下次使用获取该值
	private Long leftReturnBalance;		//会员便捷下单后退货剩余金额，
	private Long lastUseBalance;		//上次使用后 充值账户结余,本次使用与下次使用获取该值
	private Long lastUseGiftBalance;	//上次使用后赠送账户结余,本次使用与下次使用获取该值
	/**
	 * Refund amounts are kept apart from goodsMoney and goodsNumber; no method here subtracts one
	 * from the other.
	 */
	private Long refundGoodsMoney;		//参与消费商品退货金额
	private Long refundGoodsNumber;		//参与消费商品退货数量
	/**
	 * Kept as text; no parsing or start-before-end check happens in this class.
	 */
	private String useStartTime;		//账户使用起始时间
	private String useEndTime;			//账户使用结束时间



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
	
	public Long getBalance() {
		return balance;
	}

	public void setBalance(Long balance) {
		this.balance = balance;
	}
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public Long getGiftBalance() {
		return giftBalance;
	}

	public void setGiftBalance(Long giftBalance) {
		this.giftBalance = giftBalance;
	}

	public String getOfficeIdDef() {
		return officeIdDef;
	}

	public void setOfficeIdDef(String officeIdDef) {
		this.officeIdDef = officeIdDef;
	}

	public String getOfficeIdConfig() {
		return officeIdConfig;
	}

	public void setOfficeIdConfig(String officeIdConfig) {
		this.officeIdConfig = officeIdConfig;
	}

	public List<GoodsSalesDetail> getMsAcctBookGoodsList() {
		return msAcctBookGoodsList;
	}

	public void setMsAcctBookGoodsList(List<GoodsSalesDetail> msAcctBookGoodsList) {
		this.msAcctBookGoodsList = msAcctBookGoodsList;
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

	public String getUseOfficeMode() {
		return useOfficeMode;
	}

	public void setUseOfficeMode(String useOfficeMode) {
		this.useOfficeMode = useOfficeMode;
	}

	public String getUsePriceMode() {
		return usePriceMode;
	}

	public void setUsePriceMode(String usePriceMode) {
		this.usePriceMode = usePriceMode;
	}

	public Long getGoodsMoney() {
		return goodsMoney;
	}

	public void setGoodsMoney(Long goodsMoney) {
		this.goodsMoney = goodsMoney;
	}

	public Long getGoodsNumber() {
		return goodsNumber;
	}

	public void setGoodsNumber(Long goodsNumber) {
		this.goodsNumber = goodsNumber;
	}

	public Long getTotalBalance() {
		return totalBalance;
	}

	public void setTotalBalance(Long totalBalance) {
		this.totalBalance = totalBalance;
	}

	public boolean isAcctBookUse() {
		return acctBookUse;
	}

	public void setAcctBookUse(boolean acctBookUse) {
		this.acctBookUse = acctBookUse;
	}

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public Long getLastUseBalance() {
		return lastUseBalance;
	}

	public void setLastUseBalance(Long lastUseBalance) {
		this.lastUseBalance = lastUseBalance;
	}

	public Long getRefundGoodsMoney() {
		return refundGoodsMoney;
	}

	public void setRefundGoodsMoney(Long refundGoodsMoney) {
		this.refundGoodsMoney = refundGoodsMoney;
	}

	public Long getRefundGoodsNumber() {
		return refundGoodsNumber;
	}

	public void setRefundGoodsNumber(Long refundGoodsNumber) {
		this.refundGoodsNumber = refundGoodsNumber;
	}

	public Long getLastUseTotalBalance() {
		return lastUseTotalBalance;
	}

	public void setLastUseTotalBalance(Long lastUseTotalBalance) {
		this.lastUseTotalBalance = lastUseTotalBalance;
	}

	public Long getLastUseGiftBalance() {
		return lastUseGiftBalance;
	}

	public void setLastUseGiftBalance(Long lastUseGiftBalance) {
		this.lastUseGiftBalance = lastUseGiftBalance;
	}

	public Long getLeftReturnBalance() {
		return leftReturnBalance;
	}

	public void setLeftReturnBalance(Long leftReturnBalance) {
		this.leftReturnBalance = leftReturnBalance;
	}

	public String getUseStartTime() {
		return useStartTime;
	}

	public void setUseStartTime(String useStartTime) {
		this.useStartTime = useStartTime;
	}

	public String getUseEndTime() {
		return useEndTime;
	}

	public void setUseEndTime(String useEndTime) {
		this.useEndTime = useEndTime;
	}

}
