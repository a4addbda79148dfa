/*
 * One line of a ticket package: which ticket classify it gives and how many. The count is a
 * primitive int, so an unset count reads as 0, not null.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

/**
 * 券包明细
 */
public class GoodsTicketPackageDetail extends DataEntity {

	private static final long serialVersionUID = 1L;

	// 券类型
	private GoodsTicketClassify goodsTicket;
	// 数量
	private int number;

	public GoodsTicketClassify getGoodsTicket() {
		return goodsTicket;
	}

	public void setGoodsTicket(GoodsTicketClassify goodsTicket) {
		this.goodsTicket = goodsTicket;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
