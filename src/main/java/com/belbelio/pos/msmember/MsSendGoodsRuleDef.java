/*
 * Holds the distribution rules as a mutable bean: a minimum order amount, an address note, a lead
 * time in minutes, a time interval, a list of delivery time slots and seven extension fields. The
 * numeric-looking settings are all Strings, so callers must parse them, and nothing here validates
 * or converts them.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

import java.util.List;

/**
 * 配货单规则对象MsSendGoodsRuleDef
 */
public class MsSendGoodsRuleDef extends DataEntity{
	/**
	 * Fixed serialization version ID for Java serialization; changing it makes rule objects
	 * serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 8234893450638173586L;

	/**最小金额**/
	private String minOrderMoney;
	
	/**地址说明**/
	private String addressRemark;
	
	/**配货前几分钟**/
	private String beforeMinutes;
	
	/**配货时间间隔**/
	private String timeInterval;
	
	/**配货时间**/
	private List<MsSendGoodsTimes> msSendGoodsTimesList;
	
	/**扩展字段1**/
	private String exField1;
	
	/**扩展字段2**/
	private String exField2;
	
	/**扩展字段3**/
	private String exField3;
	
	/**扩展字段4**/
	private String exField4;
	
	/**扩展字段5**/
	private String exField5;
	
	/**扩展字段6**/
	private String exField6;
	
	/**扩展字段7**/
	private String exField7;

	/**
	 * minOrderMoney is returned as stored, possibly null or non-numeric; comparing it with an
	 * order total requires parsing by the caller.
	 */
	public String getMinOrderMoney() {
		return minOrderMoney;
	}

	public void setMinOrderMoney(String minOrderMoney) {
		this.minOrderMoney = minOrderMoney;
	}

	public String getAddressRemark() {
		return addressRemark;
	}

	public void setAddressRemark(String addressRemark) {
		this.addressRemark = addressRemark;
	}

	/**
	 * beforeMinutes is a String: "30" must be parsed before use, and a non-numeric value such as
	 * "" makes Integer.parseInt throw NumberFormatException.
	 */
	public String getBeforeMinutes() {
		return beforeMinutes;
	}

	public void setBeforeMinutes(String beforeMinutes) {
		this.beforeMinutes = beforeMinutes;
	}

	/**
	 * timeInterval is likewise an unparsed String with no unit or range enforced here.
	 */
	public String getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(String timeInterval) {
		this.timeInterval = timeInterval;
	}

	/**
	 * Returns the stored list object itself, or null if never set, so changes to the returned list
	 * alter these rules.
	 */
	public List<MsSendGoodsTimes> getMsSendGoodsTimesList() {
		return msSendGoodsTimesList;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list are seen
	 * here.
	 */
	public void setMsSendGoodsTimesList(
			List<MsSendGoodsTimes> msSendGoodsTimesList) {
		this.msSendGoodsTimesList = msSendGoodsTimesList;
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
}
