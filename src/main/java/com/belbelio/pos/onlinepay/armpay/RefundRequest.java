/*
 * Holds the fields of one refund request as plain strings. Each field is set through its setter
 * and read back through its getter, and no value is checked or converted. Equality, hashing and
 * the text form all cover the same twelve fields in the same order. Two requests are therefore
 * equal only when every field matches as text or both sides are null. The canEqual hook lets a
 * subclass refuse equality with a plain RefundRequest, which keeps equals symmetric across a class
 * hierarchy.
 */
package com.belbelio.pos.onlinepay.armpay;

/**
 * 退款请求数据类
 */
public class RefundRequest {

	private String merchantCode;// 为商户分配的编码，具备唯一性

	private String requestSn;// 商户订单号，唯一标识

	private String payOrderId;// 扫码支付的成功受理订单号

	private String payOrderCode;// 扫码支付的成功受理流水号

	private String oldtrxid;// 原扫码支付的交易流水号

	/**
	 * Kept as text, so equals compares spelling rather than value: "10.0" and "10.00" count as
	 * different amounts, and any parsing or rounding happens outside this class.
	 */
	private String refundAmount;// 退款金额

	private String remark;// 交易备注

	/**
	 * Stored as given; no date format is enforced, so two requests differing only in how the time
	 * is written are unequal.
	 */
	private String posDateTime;// 终端时间

	private String deviceId;// 设备ID

	/**
	 * Nothing here links this value to requestSn or checks that it names an earlier request.
	 */
	private String originalRequestSn;// 原请求单号

	private String operatorId;// 操作人id

	private String salesRefundOrderNo;// 销售退款订单号

	public String getMerchantCode() {
		return merchantCode;
	}

	public String getRequestSn() {
		return requestSn;
	}

	public String getPayOrderId() {
		return payOrderId;
	}

	public String getPayOrderCode() {
		return payOrderCode;
	}

	public String getOldtrxid() {
		return oldtrxid;
	}

	public String getRefundAmount() {
		return refundAmount;
	}

	public String getRemark() {
		return remark;
	}

	public String getPosDateTime() {
		return posDateTime;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getOriginalRequestSn() {
		return originalRequestSn;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public String getSalesRefundOrderNo() {
		return salesRefundOrderNo;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public void setRequestSn(String requestSn) {
		this.requestSn = requestSn;
	}

	public void setPayOrderId(String payOrderId) {
		this.payOrderId = payOrderId;
	}

	public void setPayOrderCode(String payOrderCode) {
		this.payOrderCode = payOrderCode;
	}

	public void setOldtrxid(String oldtrxid) {
		this.oldtrxid = oldtrxid;
	}

	public void setRefundAmount(String refundAmount) {
		this.refundAmount = refundAmount;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setPosDateTime(String posDateTime) {
		this.posDateTime = posDateTime;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setOriginalRequestSn(String originalRequestSn) {
		this.originalRequestSn = originalRequestSn;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public void setSalesRefundOrderNo(String salesRefundOrderNo) {
		this.salesRefundOrderNo = salesRefundOrderNo;
	}

	/**
	 * Checks identity, then type, then the canEqual handshake, then the fields one by one in
	 * declaration order, returning false at the first mismatch.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof RefundRequest))
			return false;
		RefundRequest other = (RefundRequest) o;
		// Asks the other object rather than this one. A subclass that overrides canEqual to accept
		// only its own type then makes both base.equals(sub) and sub.equals(base) false.
		if (!other.canEqual(this))
			return false;
		Object this$merchantCode = this.getMerchantCode();
		Object other$merchantCode = other.getMerchantCode();
		// The same null-safe test repeats for every field: two nulls count as equal, null against
		// non-null is unequal, and otherwise String.equals decides, which is case-sensitive.
		if (this$merchantCode == null ? other$merchantCode != null : !this$merchantCode.equals(other$merchantCode))
			return false;
		Object this$requestSn = this.getRequestSn();
		Object other$requestSn = other.getRequestSn();
		if (this$requestSn == null ? other$requestSn != null : !this$requestSn.equals(other$requestSn))
			return false;
		Object this$payOrderId = this.getPayOrderId();
		Object other$payOrderId = other.getPayOrderId();
		if (this$payOrderId == null ? other$payOrderId != null : !this$payOrderId.equals(other$payOrderId))
			return false;
		Object this$payOrderCode = this.getPayOrderCode();
		Object other$payOrderCode = other.getPayOrderCode();
		if (this$payOrderCode == null ? other$payOrderCode != null : !this$payOrderCode.equals(other$payOrderCode))
			return false;
		Object this$oldtrxid = this.getOldtrxid();
		Object other$oldtrxid = other.getOldtrxid();
		if (this$oldtrxid == null ? other$oldtrxid != null : !this$oldtrxid.equals(other$oldtrxid))
			return false;
		Object this$refundAmount = this.getRefundAmount();
		Object other$refundAmount = other.getRefundAmount();
		if (this$refundAmount == null ? other$refundAmount != null : !this$refundAmount.equals(other$refundAmount))
			return false;
		Object this$remark = this.getRemark();
		Object other$remark = other.getRemark();
		if (this$remark == null ? other$remark != null : !this$remark.equals(other$remark))
			return false;
		Object this$posDateTime = this.getPosDateTime();
		Object other$posDateTime = other.getPosDateTime();
		if (this$posDateTime == null ? other$posDateTime != null : !this$posDateTime.equals(other$posDateTime))
			return false;
		Object this$deviceId = this.getDeviceId();
		Object other$deviceId = other.getDeviceId();
		if (this$deviceId == null ? other$deviceId != null : !this$deviceId.equals(other$deviceId))
			return false;
		Object this$originalRequestSn = this.getOriginalRequestSn();
		Object other$originalRequestSn = other.getOriginalRequestSn();
		if (this$originalRequestSn == null ? other$originalRequestSn != null
				: !this$originalRequestSn.equals(other$originalRequestSn))
			return false;
		Object this$operatorId = this.getOperatorId();
		Object other$operatorId = other.getOperatorId();
		if (this$operatorId == null ? other$operatorId != null : !this$operatorId.equals(other$operatorId))
			return false;
		Object this$salesRefundOrderNo = this.getSalesRefundOrderNo();
		Object other$salesRefundOrderNo = other.getSalesRefundOrderNo();
		if (this$salesRefundOrderNo == null ? other$salesRefundOrderNo != null
				: !this$salesRefundOrderNo.equals(other$salesRefundOrderNo))
			return false;
		// Reached only when all twelve fields matched.
		return true;
	}

	/**
	 * A subclass that adds fields to equals must override this as well, or equality between base
	 * and subclass objects stops being symmetric.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof RefundRequest;
	}

	/**
	 * Uses the same twelve fields as equals, so equal requests always hash alike; a field added to
	 * one method must be added to the other.
	 */
	@Override
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		Object $merchantCode = this.getMerchantCode();
		// Worked step: with merchantCode null, result goes from 1 to 1*59+43 = 102. Each later
		// field multiplies by 59 again, so swapping two field values usually changes the hash.
		// Overflow wraps silently in int arithmetic.
		result = result * PRIME + ($merchantCode == null ? 43 : $merchantCode.hashCode());
		Object $requestSn = this.getRequestSn();
		result = result * PRIME + ($requestSn == null ? 43 : $requestSn.hashCode());
		Object $payOrderId = this.getPayOrderId();
		result = result * PRIME + ($payOrderId == null ? 43 : $payOrderId.hashCode());
		Object $payOrderCode = this.getPayOrderCode();
		result = result * PRIME + ($payOrderCode == null ? 43 : $payOrderCode.hashCode());
		Object $oldtrxid = this.getOldtrxid();
		result = result * PRIME + ($oldtrxid == null ? 43 : $oldtrxid.hashCode());
		Object $refundAmount = this.getRefundAmount();
		result = result * PRIME + ($refundAmount == null ? 43 : $refundAmount.hashCode());
		Object $remark = this.getRemark();
		result = result * PRIME + ($remark == null ? 43 : $remark.hashCode());
		Object $posDateTime = this.getPosDateTime();
		result = result * PRIME + ($posDateTime == null ? 43 : $posDateTime.hashCode());
		Object $deviceId = this.getDeviceId();
		result = result * PRIME + ($deviceId == null ? 43 : $deviceId.hashCode());
		Object $originalRequestSn = this.getOriginalRequestSn();
		result = result * PRIME + ($originalRequestSn == null ? 43 : $originalRequestSn.hashCode());
		Object $operatorId = this.getOperatorId();
		result = result * PRIME + ($operatorId == null ? 43 : $operatorId.hashCode());
		Object $salesRefundOrderNo = this.getSalesRefundOrderNo();
		result = result * PRIME + ($salesRefundOrderNo == null ? 43 : $salesRefundOrderNo.hashCode());
		return result;
	}

	/**
	 * Null fields print as the word null. Every field, including the amount, remark and operator
	 * id, appears in the output.
	 */
	@Override
	public String toString() {
		return "RefundRequest(merchantCode=" + this.getMerchantCode() + ", requestSn=" + this.getRequestSn()
				+ ", payOrderId=" + this.getPayOrderId() + ", payOrderCode=" + this.getPayOrderCode() + ", oldtrxid="
				+ this.getOldtrxid() + ", refundAmount=" + this.getRefundAmount() + ", remark=" + this.getRemark()
				+ ", posDateTime=" + this.getPosDateTime() + ", deviceId=" + this.getDeviceId()
				+ ", originalRequestSn=" + this.getOriginalRequestSn() + ", operatorId=" + this.getOperatorId()
				+ ", salesRefundOrderNo=" + this.getSalesRefundOrderNo() + ")";
	}

}
