/*
 * Carries one goods-kind record: an id, code, name, parent kind id, a general kind rate plus four
 * numbered rates, status, a free-form field, a credits-money value, a financial code and a goods
 * id. Each is reached through a plain getter and setter pair with no checks, and GoodsKindService
 * fills instances from the named query "GoodsKindGetId.query".
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

/**
 * 商品种类设置POJO
 *
 */
public class GoodsKind extends DataEntity {

	/**
	 * Fixed serialization version for this entity; changing it makes instances serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 主键ID
	 **/
	private String id;

	/**
	 * 编号
	 **/

	private String code;

	/**
	 * 名称
	 **/
	private String kindName;

	/**
	 * 父类ID
	 **/
	private String parentKindId;
	/**
	 * 商品类折扣
	 **/
	private Double kindRate;

	/**
	 * 商品类1折扣
	 **/
	private Double kindRate1;

	/**
	 * 商品类2折扣
	 **/
	private Double kindRate2;
	/**
	 * 商品类3折扣
	 **/
	private Double kindRate3;
	/**
	 * 商品类4折扣
	 **/
	private Double kindRate4;
	/**
	 * 状态
	 **/
	private String status;

	/**
	 * 其它
	 **/
	private String other;

	/**
	 * Kept as text rather than as a number, so any arithmetic on it needs a conversion first.
	 */
	private String creditsMoney;

	/**
	 * 商品类财务编号
	 **/
	private String financialCode;

	private String	goodsId;

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * The rate fields are boxed Double, so a kind with no stored rate yields null rather than
	 * zero, and unboxing it without a check throws.
	 */
	public Double getKindRate() {
		return kindRate;
	}

	public void setKindRate(Double kindRate) {
		this.kindRate = kindRate;
	}

	public Double getKindRate1() {
		return kindRate1;
	}

	public void setKindRate1(Double kindRate1) {
		this.kindRate1 = kindRate1;
	}

	public Double getKindRate2() {
		return kindRate2;
	}

	public void setKindRate2(Double kindRate2) {
		this.kindRate2 = kindRate2;
	}

	public Double getKindRate3() {
		return kindRate3;
	}

	public void setKindRate3(Double kindRate3) {
		this.kindRate3 = kindRate3;
	}

	public Double getKindRate4() {
		return kindRate4;
	}

	public void setKindRate4(Double kindRate4) {
		this.kindRate4 = kindRate4;
	}

	public String getKindName() {
		return kindName;
	}

	public void setKindName(String kindName) {
		this.kindName = kindName;
	}

	public String getParentKindId() {
		return parentKindId;
	}

	/**
	 * Stores the parent id as given; this class does not check that the parent exists or that the
	 * kinds form no loop.
	 */
	public void setParentKindId(String parentKindId) {
		this.parentKindId = parentKindId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public String getFinancialCode() {
		return financialCode;
	}

	public void setFinancialCode(String financialCode) {
		this.financialCode = financialCode;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCreditsMoney() {
		return creditsMoney;
	}

	public void setCreditsMoney(String creditsMoney) {
		this.creditsMoney = creditsMoney;
	}
}
