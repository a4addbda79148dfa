/*
 * Data holder for one store's inventory control record for a goods item: store, goods, quantity,
 * check fields, update date, policy level and manage mode. GoodsInvCtrlUtils fills it from queries
 * and can also build unsaved instances when a store has no row. Those instances get an id made of
 * the office id followed by the goods id. When manageMode is "2", that code reports the quantity
 * as 99.
 */
package com.belbelio.pos.goods;

public class GoodsInvCtrl {
	
	private String id;
	private String officeId;
	private String goodsId;
	/**
	 * Primitive long, so it is 0 unless set; the utility lookups overwrite it with 99 for manage
	 * mode "2" before returning.
	 */
	private long quantity;
	private String checkSalesId;
	private String updateDate;
	private long policyLevel;
	private String checked;
	private String manageMode;
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getOfficeId() {
		return officeId;
	}
	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}
	public String getGoodsId() {
		return goodsId;
	}
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
	public long getQuantity() {
		return quantity;
	}
	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}
	public String getCheckSalesId() {
		return checkSalesId;
	}
	public void setCheckSalesId(String checkSalesId) {
		this.checkSalesId = checkSalesId;
	}
	public String getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
	public long getPolicyLevel() {
		return policyLevel;
	}
	public void setPolicyLevel(long policyLevel) {
		this.policyLevel = policyLevel;
	}
	public String getChecked() {
		return checked;
	}
	public void setChecked(String checked) {
		this.checked = checked;
	}
	public String getManageMode() {
		return manageMode;
	}
	public void setManageMode(String manageMode) {
		this.manageMode = manageMode;
	}

	
	

}
