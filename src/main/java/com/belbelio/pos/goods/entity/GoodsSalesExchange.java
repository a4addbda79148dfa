/*
 * Holds one goods-exchange header as a plain data record: exchange and sale numbers, shop,
 * department, device, staff and member ids, the total amount, status, a date range, a cycle id,
 * paging values and the list of GoodsSalesExchangeDetail lines. Getters and setters store and
 * return values unchanged, with no validation or computed fields, and they may be called in any
 * order.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

import java.util.List;

/**
 * 商品换货表Entity
 */
public class GoodsSalesExchange extends DataEntity {
	
	private static final long serialVersionUID = 1L;
	private String id;		// 编号
	private String exchageNo;		// 换货单号
	private String salesType;		// 销售类型
	private String salesNo;		// 销售单号
	private String shopId;		// 门店ID
	/**
	 * A boxed Long that reads null until set; it is not summed from exchangeDetailList, so whoever
	 * fills the lines must keep it in step with them.
	 */
	private Long totalAmount;		// 换货单总金额
	/**
	 * Kept as a String here, while GoodsSalesExchangeDetail keeps its exNum as a Long, so copying
	 * between the two needs an explicit conversion.
	 */
	private String exNum;		// 换货单单据数
	private String departId;		// 销售部门ID
	private String machineId;		// 机器ID
	private String guidId;		// 导购员ID
	private String casherId;		// 收银员ID
	private String memberId;		// 会员ID
	private String status;		// 状态 0=已归档 1=未归档 2=作废
	/**
	 * Both dates are plain Strings; this class neither parses nor compares them, so the format and
	 * whether startDate comes before endDate are left to callers.
	 */
	private String startDate;		// 开始日期
	private String endDate;		// 结束日期
	private String cycleId;			//周期数
	/**
	 * pageNo and pageSize are primitive ints, so unlike every other field here they read 0 rather
	 * than null when never set.
	 */
	private int pageNo;
	private String guideName;   //导购员姓名
	private String superMemberEntityId;		//超能会员ID
	private String superMemberId;		//超能会员卡号
	private int pageSize;
	/**
	 * Stored by reference: getExchangeDetailList returns this same list, so adding to or clearing
	 * it through the getter changes this object; it is null until set.
	 */
	private List<GoodsSalesExchangeDetail> exchangeDetailList; //商品换货明细表子表List
	
	public String getSuperMemberEntityId() {
		return superMemberEntityId;
	}

	public void setSuperMemberEntityId(String superMemberEntityId) {
		this.superMemberEntityId = superMemberEntityId;
	}

	public String getSuperMemberId() {
		return superMemberId;
	}

	public void setSuperMemberId(String superMemberId) {
		this.superMemberId = superMemberId;
	}

	public String getCycleId() {
		return cycleId;
	}

	public void setCycleId(String cycleId) {
		this.cycleId = cycleId;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public List<GoodsSalesExchangeDetail> getExchangeDetailList() {
		return exchangeDetailList;
	}

	public void setExchangeDetailList(
			List<GoodsSalesExchangeDetail> exchangeDetailList) {
		this.exchangeDetailList = exchangeDetailList;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getExchageNo() {
		return exchageNo;
	}

	public void setExchageNo(String exchageNo) {
		this.exchageNo = exchageNo;
	}
	
	public String getSalesType() {
		return salesType;
	}

	public void setSalesType(String salesType) {
		this.salesType = salesType;
	}
	
	public String getSalesNo() {
		return salesNo;
	}

	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}
	
	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}
	
	public Long getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(Long totalAmount) {
		this.totalAmount = totalAmount;
	}
	
	public String getExNum() {
		return exNum;
	}

	public void setExNum(String exNum) {
		this.exNum = exNum;
	}
	
	public String getDepartId() {
		return departId;
	}

	public void setDepartId(String departId) {
		this.departId = departId;
	}
	
	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}
	
	public String getGuidId() {
		return guidId;
	}

	public void setGuidId(String guidId) {
		this.guidId = guidId;
	}
	
	public String getCasherId() {
		return casherId;
	}

	public void setCasherId(String casherId) {
		this.casherId = casherId;
	}
	
	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Held separately from guidId; setting one does not look up or fill in the other.
	 */
	public String getGuideName() {
		return guideName;
	}

	public void setGuideName(String guideName) {
		this.guideName = guideName;
	}
}
