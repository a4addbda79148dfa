/*
 * Holds one sales settlement row: the goods sold, its quantity, the service card it occupies, the
 * batch, the outbound cost, the sale number, the detail id, the selling organization and the
 * accounting mode, plus the returned and written-off quantities. Only getters and setters are
 * defined, with no validation.
 */
package com.belbelio.pos.service;

/**
 * 销售结算表对象model
 *
 */
public class ServiceGoodsSalesSettle {
	private String id;
	// 商品id
	private String goodsId;
	// 商品销售数量
	private long salesNumber;
	// 占用服务卡id
	private String cardId;
	// 批次号
	private String batchNo;
	// 出库成本
	private long stockPrice;
	//销售单号id
	private String salesNo;
	//销售结算明细id
	private String salesDetailId;
	//销售机构id
	private String salesDepartId;
	// 销售核算方式
	private String manageMode;

	//退货数量
	private Long returnNumber;
	//核销数量
	private Long hxNumber;


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * salesNumber and stockPrice are primitive long and default to 0, so an unset value looks like
	 * a real zero. returnNumber and hxNumber are boxed Long and stay null until set.
	 */
	public long getSalesNumber() {
		return salesNumber;
	}

	public void setSalesNumber(long salesNumber) {
		this.salesNumber = salesNumber;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public long getStockPrice() {
		return stockPrice;
	}

	public void setStockPrice(long stockPrice) {
		this.stockPrice = stockPrice;
	}

	public String getManageMode() {
		return manageMode;
	}

	public void setManageMode(String manageMode) {
		this.manageMode = manageMode;
	}

	public String getSalesNo() {
		return salesNo;
	}

	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}

	public String getSalesDetailId() {
		return salesDetailId;
	}

	public void setSalesDetailId(String salesDetailId) {
		this.salesDetailId = salesDetailId;
	}

	public String getSalesDepartId() {
		return salesDepartId;
	}

	public void setSalesDepartId(String salesDepartId) {
		this.salesDepartId = salesDepartId;
	}

	/**
	 * Code that combines the returned or written-off count with salesNumber must handle null
	 * first. For example, salesNumber 5 with a null returnNumber throws NullPointerException on 5
	 * - returnNumber.
	 */
	public Long getReturnNumber() {
		return returnNumber;
	}

	public void setReturnNumber(Long returnNumber) {
		this.returnNumber = returnNumber;
	}

	public Long getHxNumber() {
		return hxNumber;
	}

	public void setHxNumber(Long hxNumber) {
		this.hxNumber = hxNumber;
	}
}
