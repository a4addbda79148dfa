/*
 * Tracks the online payment status of a sales rebate by linking a sales ID and a member ID to a
 * status.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

/**
 * 销售返利在线支付状态记录
 */
public class MsRefundRebatePayStatus extends DataEntity {

	private static final long serialVersionUID = 1L;
	/** 销售单ID */
	private String salesId;
	/** 会员ID */
	private String memberId;
	/** 状态 */
	private String status;

	public String getSalesId() {
		return salesId;
	}
	public void setSalesId(String salesId) {
		this.salesId = salesId;
	}
	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	/**
	 * The status is not restricted here; any string is stored as given.
	 */
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
