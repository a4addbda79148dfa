/*
 * One card line of a gift card sale: salesId links it to a sale while msCardId and msCardNo name
 * the card; the bean checks none of these links, and its id accessors override those of
 * DataEntity.
 */
package com.belbelio.pos.card;

import com.belbelio.common.model.DataEntity;

/**
 * 礼金卡销售明细
 */
public class MsCardSalesDetail extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String salesId;
	private String msCardId;
	private String msCardNo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSalesId() {
		return salesId;
	}

	public void setSalesId(String salesId) {
		this.salesId = salesId;
	}

	public String getMsCardId() {
		return msCardId;
	}

	public void setMsCardId(String msCardId) {
		this.msCardId = msCardId;
	}

	public String getMsCardNo() {
		return msCardNo;
	}

	public void setMsCardNo(String msCardNo) {
		this.msCardNo = msCardNo;
	}
}
