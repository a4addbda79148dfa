/*
 * Gift card sale header bean extending raw DataEntity; payStatus holds its state as text ("0" or
 * "1"), and its own id accessors override the inherited ones.
 */
package com.belbelio.pos.card;

import com.belbelio.common.model.DataEntity;

/**
 * 礼金卡销售单
 */
public class MsCardSales extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String machineId;
	private String salesdepartId;
	// 支付状态：0 待支付，1 已支付
	private String payStatus;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getSalesdepartId() {
		return salesdepartId;
	}

	public void setSalesdepartId(String salesdepartId) {
		this.salesdepartId = salesdepartId;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}
}
