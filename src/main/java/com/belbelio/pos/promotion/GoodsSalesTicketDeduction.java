/*
 * Holds the data for one retail sale settled with a coupon deduction, as a plain mutable bean:
 * company, member, cashier, guide, machine, channel and department identifiers, the sale and
 * return numbers, and the goods, real-pay, coupon and point amounts. Every amount and flag is held
 * as a String, so any parsing or range checking falls to callers. Each setter stores its argument
 * unchanged and each getter returns it, so no call order is required.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 零售销售优惠券抵扣
 */
public class GoodsSalesTicketDeduction  extends DataEntity {
 	/**
 	 * A fixed serial version lets serialized instances be read back across builds; changing it
 	 * makes earlier serialized forms fail to deserialize.
 	 */
 	private static final long serialVersionUID =  1;
	private String id;
	private String cycleId;
	//机构
	private String companyId;
    //会员
	private String memberId;
	/**
	 * The guide is described three ways (guideNo, guideId, guideName), and none of the setters
	 * keeps them consistent with each other.
	 */
	private String guideNo;
	public String getGuideNo() {
		return guideNo;
	}

	public void setGuideNo(String guideNo) {
		this.guideNo = guideNo;
	}
	//收银员
	private String cashierId;
	//导购
	private String guideId;
	//机器号
	private String machineId;
	//实付金额
	private String realPay;
	//支付状态
	private String payStatus;
	//销售渠道
	private String salesChannelId;
	//销售标志
	private String salesFlag;
    //错误信息
	private String errInfo;
	//商品金额
	private String goodsAmount;
	//优惠劵抵扣金额
	private String ticketAmount;
	/**
	 * salesDate is the only non-String field, and its getter and setter hand over the same Date
	 * object, so mutating a returned Date changes this entity too.
	 */
	private Date salesDate;
	private String salesdepartId;
	private String memberName;
	private String guideName;
	//销售商品类型
	private String deductionGoodsType;

	private String memberNo;

    /**
     * This accessor reads goodsSalesNo, which is declared further down; Java lets methods use
     * fields regardless of declaration order.
     */
    public String getGoodsSalesNo() {
        return goodsSalesNo;
    }

    public void setGoodsSalesNo(String goodsSalesNo) {
        this.goodsSalesNo = goodsSalesNo;
    }

    /**
     * The point total is also kept as text, the same as the other amounts.
     */
    private String totalPointAmount;
	private String goodsSalesNo;
	/**
	 * The return number is stored next to the original sale number, so a return record can carry
	 * both.
	 */
	private String returnSalesNo;

    public String getReturnSalesNo() {
        return returnSalesNo;
    }

    public void setReturnSalesNo(String returnSalesNo) {
        this.returnSalesNo = returnSalesNo;
    }

    // 判断退货是否为全单退货
	private String wholeRefund;

    /**
     * The whole-refund marker is a free String, and no check limits which values it can hold.
     */
    public String getWholeRefund() {
        return wholeRefund;
    }

    public void setWholeRefund(String wholeRefund) {
        this.wholeRefund = wholeRefund;
    }

    public String getMemberNo() {
		return memberNo;
	}

	public void setMemberNo(String memberNo) {
		this.memberNo = memberNo;
	}

	public String getTotalPointAmount() {
		return totalPointAmount;
	}

	public void setTotalPointAmount(String totalPointAmount) {
		this.totalPointAmount = totalPointAmount;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCycleId() {
		return cycleId;
	}

	public void setCycleId(String cycleId) {
		this.cycleId = cycleId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getCashierId() {
		return cashierId;
	}

	public void setCashierId(String cashierId) {
		this.cashierId = cashierId;
	}

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	/**
	 * The real-pay value comes back exactly as it was set, so an empty or non-numeric value only
	 * surfaces when a caller parses it.
	 */
	public String getRealPay() {
		return realPay;
	}

	public void setRealPay(String realPay) {
		this.realPay = realPay;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}

	public String getSalesChannelId() {
		return salesChannelId;
	}

	public void setSalesChannelId(String salesChannelId) {
		this.salesChannelId = salesChannelId;
	}

	public String getSalesFlag() {
		return salesFlag;
	}

	public void setSalesFlag(String salesFlag) {
		this.salesFlag = salesFlag;
	}

	public String getErrInfo() {
		return errInfo;
	}

	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}

	public String getGoodsAmount() {
		return goodsAmount;
	}

	public void setGoodsAmount(String goodsAmount) {
		this.goodsAmount = goodsAmount;
	}

	/**
	 * The coupon deduction is not derived from goodsAmount or realPay here; callers must keep the
	 * three amounts consistent.
	 */
	public String getTicketAmount() {
		return ticketAmount;
	}

	public void setTicketAmount(String ticketAmount) {
		this.ticketAmount = ticketAmount;
	}

	public Date getSalesDate() {
		return salesDate;
	}

	public void setSalesDate(Date salesDate) {
		this.salesDate = salesDate;
	}

	public String getSalesdepartId() {
		return salesdepartId;
	}

	public void setSalesdepartId(String salesdepartId) {
		this.salesdepartId = salesdepartId;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public String getGuideName() {
		return guideName;
	}

	public void setGuideName(String guideName) {
		this.guideName = guideName;
	}

	public String getDeductionGoodsType() {
		return deductionGoodsType;
	}

	public void setDeductionGoodsType(String deductionGoodsType) {
		this.deductionGoodsType = deductionGoodsType;
	}
}
