/*
 * Records one goods line of a retail sale whose price was reduced by a coupon: the deduction it
 * belongs to, the sales store, member, goods, list and deal prices, quantity, guide, coupon,
 * package barcode and serial numbers. It is a plain bean extending DataEntity, with no logic.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

/**
 * 零售销售优惠券抵扣明细
 */
public class GoodsSalesTicketDeductionDetail extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	// 抵扣单
	private String deductionId;
	private String salesdepartId;
	private String memberId;
	private String goodsId;
	// 销售价
	private Long salesPrice;
	// 成交价
	private Long dealPrice;
	// 销售数量
	private Long salesNumber;
	// 导购
	private String guideId;
	// 优惠券
	private String ticketId;
	// 套餐条码
	private String packageBarCode;
	// 序列号
	private String securityCodes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeductionId() {
		return deductionId;
	}

	public void setDeductionId(String deductionId) {
		this.deductionId = deductionId;
	}

	public String getSalesdepartId() {
		return salesdepartId;
	}

	public void setSalesdepartId(String salesdepartId) {
		this.salesdepartId = salesdepartId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public Long getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}

	/**
	 * Both prices are boxed Long and may be null; the class neither computes the deducted amount
	 * nor requires dealPrice to be at most salesPrice.
	 */
	public Long getDealPrice() {
		return dealPrice;
	}

	public void setDealPrice(Long dealPrice) {
		this.dealPrice = dealPrice;
	}

	/**
	 * A Long quantity, so fractional amounts cannot be stored here.
	 */
	public Long getSalesNumber() {
		return salesNumber;
	}

	public void setSalesNumber(Long salesNumber) {
		this.salesNumber = salesNumber;
	}

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getPackageBarCode() {
		return packageBarCode;
	}

	public void setPackageBarCode(String packageBarCode) {
		this.packageBarCode = packageBarCode;
	}

	/**
	 * A single string even though the name is plural; any separator between codes is up to the
	 * caller.
	 */
	public String getSecurityCodes() {
		return securityCodes;
	}

	public void setSecurityCodes(String securityCodes) {
		this.securityCodes = securityCodes;
	}
}
