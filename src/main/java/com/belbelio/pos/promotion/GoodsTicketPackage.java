/*
 * A ticket package as plain data: a status string and its detail lines, each pairing a ticket
 * classify with a count. The creation time is stamped once when the object is built.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.util.List;

/**
 * 券包
 */
public class GoodsTicketPackage extends DataEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Read from the clock once at construction, for the cache in GoodsTicketService.
	 */
	private final Long objectCreateTime = System.currentTimeMillis();

	// 状态：1 有效，2 失效
	private String status;
	// 券包明细
	private List<GoodsTicketPackageDetail> detailList;

	/**
	 * There is no setter and the field is final, so the value stays fixed for the life of the
	 * object.
	 */
	public Long getObjectCreateTime() {
		return objectCreateTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<GoodsTicketPackageDetail> getDetailList() {
		return detailList;
	}

	public void setDetailList(List<GoodsTicketPackageDetail> detailList) {
		this.detailList = detailList;
	}
}
