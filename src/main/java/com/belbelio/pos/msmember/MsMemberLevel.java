/*
 * Holds one member level's settings: number, name, discount, validity period, starting loyalty
 * points, multiplier, auto-upgrade setting and a recommendation limit. Every member is a plain
 * getter/setter pair with no checks or conversion, so the values are read back exactly as they
 * were set.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;

public class MsMemberLevel extends DataEntity {
	private static final long serialVersionUID = 1L;
	private String id;
	private String no;
	private String name;
	private String alias;		// 别名
	/**
	 * The BigDecimal fields stay null until set, so callers must check for null before doing
	 * arithmetic with them.
	 */
	private BigDecimal discount;
	private BigDecimal validityPeriod;		//会员有效期
	private BigDecimal loyaltyPointStart;

	private BigDecimal loyaltyMultiple;//充值倍率

	private String autoUpgrad;

	/**
	 * A primitive int, so a level whose limit is never set reads 0.
	 */
	private int recommendRewardLimit;//推荐次数
	public MsMemberLevel() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public BigDecimal getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(BigDecimal validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public BigDecimal getLoyaltyPointStart() {
		return loyaltyPointStart;
	}

	public void setLoyaltyPointStart(BigDecimal loyaltyPointStart) {
		this.loyaltyPointStart = loyaltyPointStart;
	}

	/**
	 * Returns the fixed serialization version constant, 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public BigDecimal getLoyaltyMultiple() {
		return loyaltyMultiple;
	}

	public void setLoyaltyMultiple(BigDecimal loyaltyMultiple) {
		this.loyaltyMultiple = loyaltyMultiple;
	}

	public String getAutoUpgrad() {
		return autoUpgrad;
	}

	public void setAutoUpgrad(String autoUpgrad) {
		this.autoUpgrad = autoUpgrad;
	}

	public int getRecommendRewardLimit() {
		return recommendRewardLimit;
	}

	public void setRecommendRewardLimit(int recommendRewardLimit) {
		this.recommendRewardLimit = recommendRewardLimit;
	}
}
