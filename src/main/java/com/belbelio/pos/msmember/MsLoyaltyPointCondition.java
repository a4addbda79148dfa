/*
 * Groups the query inputs for a member's loyalty points: the member id, two condition values, a
 * validity window and a bill id. It is a plain String holder with getters and setters that does
 * not extend DataEntity, declares no serialVersionUID and starts every field as null.
 */
package com.belbelio.pos.msmember;

/**
 * 积分计算
 */
public class MsLoyaltyPointCondition  {


	private String memberId;		//会员有效id
	private String msCondition;		//msCondition 1
	private String goodsCondition;	//goodsCondition 1
	/**
	 * Times are raw strings; this class neither parses them nor checks that beginTime comes before
	 * endTime.
	 */
	private String beginTime;		//永久有效 - 规则有效开始时间
	private String endTime;			//永久有效 - 规则有效截止时间
	private String billId;			//票据编号，用于展示获取积分记录
	

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getMsCondition() {
		return msCondition;
	}

	public void setMsCondition(String msCondition) {
		this.msCondition = msCondition;
	}

	public String getGoodsCondition() {
		return goodsCondition;
	}

	public void setGoodsCondition(String goodsCondition) {
		this.goodsCondition = goodsCondition;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}
}
