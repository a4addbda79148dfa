/*
 * Holds one payment entry for a sale as a plain data record: the sale id, payment method id,
 * department and device ids, amount paid and free-text payment details, each read and written
 * through a getter and setter pair that stores values unchanged.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

/**********************************************************************
 * 题      目:GoodsSalesPayInformation.java
 * 功 能 模 块:Pos后台
 * 功  能  描  述:消费方式信息保存表实体类
 ***********************************************************************/
public class GoodsSalesPayInformation extends DataEntity{

    private static final long serialVersionUID = 1L;
	private String    id;				//编号
    private String    salesId;				//销售总表ID
    private String    payId;				//支付方式ID
    /**
     * Spelt salesdepartId with a lower-case d, unlike salesDepartId in GoodsSalesDetailYbe, so
     * mapping properties by name treats the two as different properties.
     */
    private String    salesdepartId;				//销售部门ID
    private String   machineId ;				//机器ID
    /**
     * A boxed Long that is null until set; it is not checked against any sale total here.
     */
    private Long      payMoney;				//支付金额
    private String    payInformation;				//付款信息
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSalesId() {
		return salesId;
	}
	public void setSalesId(String salesId) {
		this.salesId = salesId;
	}
	public String getPayId() {
		return payId;
	}
	public void setPayId(String payId) {
		this.payId = payId;
	}
	public String getSalesdepartId() {
		return salesdepartId;
	}
	public void setSalesdepartId(String salesdepartId) {
		this.salesdepartId = salesdepartId;
	}
	public String getMachineId() {
		return machineId;
	}
	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}
	public Long getPayMoney() {
		return payMoney;
	}
	public void setPayMoney(Long payMoney) {
		this.payMoney = payMoney;
	}
	public String getPayInformation() {
		return payInformation;
	}
	public void setPayInformation(String payInformation) {
		this.payInformation = payInformation;
	}

}
