/*
 * Holds special delivery, purchase, sales and member-tier prices plus a status and provider for
 * one goods id, as plain fields with getters and setters and no validation.
 */
package com.belbelio.pos.goods;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class's members, and
 * adding, removing or changing members makes earlier serialized objects unreadable.
 */
public class GoodsDeptSpecials implements Serializable {
	
	/**
	 * All fields start null; a price that was never loaded reads as null, not zero.
	 */
	private String goodsId;
	
	private Long specialDeliveryPrice;
	
	/**
	 * specialMsPrice is a Long but specialMsPrice2 to specialMsPrice5 are Strings, whereas
	 * GoodsBase holds all five as Long; copying tiers 2 to 5 across needs parsing, and a null or
	 * non-numeric String has to be handled at that step.
	 */
	private Long specialMsPrice;

	private String specialMsPrice2;

	private String specialMsPrice3;

	private String specialMsPrice4;

	private String specialMsPrice5;

	private Long specialPurchasePrice;
	
	private Long specialSalesPrice;
	
	private String specialStatus;
	
	private String specialProvider;
	
	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public Long getSpecialDeliveryPrice() {
		return specialDeliveryPrice;
	}

	public void setSpecialDeliveryPrice(Long specialDeliveryPrice) {
		this.specialDeliveryPrice = specialDeliveryPrice;
	}

	public Long getSpecialMsPrice() {
		return specialMsPrice;
	}

	public void setSpecialMsPrice(Long specialMsPrice) {
		this.specialMsPrice = specialMsPrice;
	}

	public Long getSpecialPurchasePrice() {
		return specialPurchasePrice;
	}

	public void setSpecialPurchasePrice(Long specialPurchasePrice) {
		this.specialPurchasePrice = specialPurchasePrice;
	}

	public Long getSpecialSalesPrice() {
		return specialSalesPrice;
	}

	public void setSpecialSalesPrice(Long specialSalesPrice) {
		this.specialSalesPrice = specialSalesPrice;
	}

	public String getSpecialStatus() {
		return specialStatus;
	}

	public void setSpecialStatus(String specialStatus) {
		this.specialStatus = specialStatus;
	}

	public String getSpecialProvider() {
		return specialProvider;
	}

	public void setSpecialProvider(String specialProvider) {
		this.specialProvider = specialProvider;
	}

	public String getSpecialMsPrice2() {
		return specialMsPrice2;
	}

	public void setSpecialMsPrice2(String specialMsPrice2) {
		this.specialMsPrice2 = specialMsPrice2;
	}

	public String getSpecialMsPrice3() {
		return specialMsPrice3;
	}

	public void setSpecialMsPrice3(String specialMsPrice3) {
		this.specialMsPrice3 = specialMsPrice3;
	}

	public String getSpecialMsPrice4() {
		return specialMsPrice4;
	}

	public void setSpecialMsPrice4(String specialMsPrice4) {
		this.specialMsPrice4 = specialMsPrice4;
	}

	public String getSpecialMsPrice5() {
		return specialMsPrice5;
	}

	public void setSpecialMsPrice5(String specialMsPrice5) {
		this.specialMsPrice5 = specialMsPrice5;
	}
}
