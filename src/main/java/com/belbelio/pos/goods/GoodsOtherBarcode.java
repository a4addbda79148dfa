/*
 * Bean pairing a goods id with an extra barcode and a status string. It inherits common fields
 * from DataEntity and has plain accessors with no checks.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

public class GoodsOtherBarcode extends DataEntity {
	private static final long serialVersionUID = 1L;
	private String goodsId;
	private String barCodeOther;
	private String status;
	
	public String getGoodsId() {
		return goodsId;
	}
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
	public String getBarCodeOther() {
		return barCodeOther;
	}
	public void setBarCodeOther(String barCodeOther) {
		this.barCodeOther = barCodeOther;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	
}
