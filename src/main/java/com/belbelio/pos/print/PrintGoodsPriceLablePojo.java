/*
 * Holds the goods data printed on a price label: name, barcode, spec, origin, unit, retail and
 * member prices, and the number of copies. It is a plain serializable holder with no logic.
 */
package com.belbelio.pos.print;

import java.io.Serializable;

/**
 * 价签打印的商品信息
 */
public class PrintGoodsPriceLablePojo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name; // 商品名称
	private String barCode; // 条码
	private String modalId; // 规格
	private String producer; // 产地
	private String unit; // 单位
	/**
	 * Boxed Long, so either price may be null when it was not supplied.
	 */
	private Long salesPrice; // 零售价
	private Long memberPrice; // 会员价
	/**
	 * Starts at 1 so an object that never gets setCopies prints one copy; nothing stops 0 or a
	 * negative value from being set.
	 */
	private int copies = 1; // 打印份数

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public String getModalId() {
		return modalId;
	}

	public void setModalId(String modalId) {
		this.modalId = modalId;
	}

	public String getProducer() {
		return producer;
	}

	public void setProducer(String producer) {
		this.producer = producer;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Long getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}

	public Long getMemberPrice() {
		return memberPrice;
	}

	public void setMemberPrice(Long memberPrice) {
		this.memberPrice = memberPrice;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}
}
