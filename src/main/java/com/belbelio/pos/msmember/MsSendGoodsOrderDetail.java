/*
 * Holds one line of a distribution order as a mutable bean. It links to the parent order through
 * sendDefId, to the sale and its line, and optionally to a pre-sale and its line, and carries
 * goods identity, prices, quantity and display fields. Every accessor reads or assigns one field
 * with no checks.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

/**
 * 配货单明细对象MsSendGoodsOrderDetail
 */
public class MsSendGoodsOrderDetail extends DataEntity {
	/**id**/
	private String id;
	
	/**配货单表ID**/
	private String sendDefId;
	
	/**外键订单表**/
	private String salesId;
	
	/**外键订单明细表**/
	private String salesDetailId;
	/**
	 * 外部订单号
	 */
	private String externalSaleNo;
	
	/**预售订单ID**/
	private String preSalesId;
	
	/**预售订单明细ID**/
	private String preSalesDetailId;
	
	/**商品ID**/
	private String goodsId;
	
	/**条码**/
	private String barcode;
	
	/**售价**/
	private Long salesPrice;
	
	/**交易价**/
	private Long dealPrice;
	
	/**件数**/
	private Long salesNumber;
	
	/**定金小票编号**/
	private String ticketId;
	
	/**商品编号**/
	private String goodsCode;
	
	/**行号**/
	private String lineNo;
	
	/**ext9**/
	private String exField9;
	/**
	 * goodsName, goodsBarcode and goodsUnit carry no label; goodsBarcode is a separate field from
	 * barcode above, so setting one leaves the other unchanged.
	 */
	private String goodsName;
	private String goodsBarcode;
	private String goodsUnit;
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSendDefId() {
		return sendDefId;
	}

	public void setSendDefId(String sendDefId) {
		this.sendDefId = sendDefId;
	}

	public String getSalesId() {
		return salesId;
	}

	public void setSalesId(String salesId) {
		this.salesId = salesId;
	}

	public String getSalesDetailId() {
		return salesDetailId;
	}

	public void setSalesDetailId(String salesDetailId) {
		this.salesDetailId = salesDetailId;
	}

	public String getExternalSaleNo() {
		return externalSaleNo;
	}

	public void setExternalSaleNo(String externalSaleNo) {
		this.externalSaleNo = externalSaleNo;
	}

	public String getPreSalesId() {
		return preSalesId;
	}

	public void setPreSalesId(String preSalesId) {
		this.preSalesId = preSalesId;
	}

	public String getPreSalesDetailId() {
		return preSalesDetailId;
	}

	public void setPreSalesDetailId(String preSalesDetailId) {
		this.preSalesDetailId = preSalesDetailId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * Reads barcode, not goodsBarcode; the two are independent.
	 */
	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/**
	 * salesPrice, dealPrice and salesNumber are boxed Long, so they read null until set, and
	 * unboxing a null into long arithmetic throws NullPointerException; nothing here derives one
	 * price from the other or multiplies by quantity.
	 */
	public Long getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}

	public Long getDealPrice() {
		return dealPrice;
	}

	public void setDealPrice(Long dealPrice) {
		this.dealPrice = dealPrice;
	}

	public Long getSalesNumber() {
		return salesNumber;
	}

	public void setSalesNumber(Long salesNumber) {
		this.salesNumber = salesNumber;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getGoodsCode() {
		return goodsCode;
	}

	public void setGoodsCode(String goodsCode) {
		this.goodsCode = goodsCode;
	}

	/**
	 * lineNo is a String, so String.compareTo orders it by text, not by number: "10" sorts before
	 * "9".
	 */
	public String getLineNo() {
		return lineNo;
	}

	public void setLineNo(String lineNo) {
		this.lineNo = lineNo;
	}

	public String getExField9() {
		return exField9;
	}

	public void setExField9(String exField9) {
		this.exField9 = exField9;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getGoodsBarcode() {
		return goodsBarcode;
	}

	public void setGoodsBarcode(String goodsBarcode) {
		this.goodsBarcode = goodsBarcode;
	}

	public String getGoodsUnit() {
		return goodsUnit;
	}

	public void setGoodsUnit(String goodsUnit) {
		this.goodsUnit = goodsUnit;
	}


}
