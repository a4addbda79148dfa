/*
 * Records how the discount from one ticket tied to a super-member instance is shared among brand,
 * provider and company. Each party has a ratio and an amount, and brand and provider also have an
 * id. All money and ratio fields are BigDecimal, so code that fills them chooses the scale and
 * rounding. The bean stores values as given and does not check that the three shares add up to
 * discountMoney.
 */
package com.belbelio.pos.supermember;

import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;

/**
 * 超级会员返券实例
 */
public class MsSuperMemberInstanceTicketApportion extends DataEntity {
    private static final long serialVersionUID = 1828822024200436514L;
    // 主键
    private String id;
    // 超级会员实例ID
    private String instanceId;
    // 会员ID
    private String memberId;
    // 券实例Id
	private String ticketId;
	// 折扣金额
    private BigDecimal discountMoney;
    // 品牌ID
	private String brandId;
	// 品牌承担比例
    private BigDecimal brandRadio;
    // 品牌承担金额
    private BigDecimal brandMoney;
    // 供应商ID
	private String providerId;
	// 供应商承担比例
    private BigDecimal providerRadio;
    // 供应商承担金额
    private BigDecimal providerMoney;
    // 公司承担比例
    private BigDecimal companyRadio;
    // 公司承担金额
    private BigDecimal companyMoney;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    /**
     * Holds the id of a MsSuperMemberInstance; nothing here stops several rows from sharing one
     * instance, for example one row per ticket.
     */
    public String getInstanceId() {
        return instanceId;
    }
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public BigDecimal getDiscountMoney() {
        return discountMoney;
    }

    public void setDiscountMoney(BigDecimal discountMoney) {
        this.discountMoney = discountMoney;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    /**
     * Ratio and amount are separate fields: changing a ratio does not recompute brandMoney, and
     * the same holds for the provider and company pairs.
     */
    public BigDecimal getBrandRadio() {
        return brandRadio;
    }

    public void setBrandRadio(BigDecimal brandRadio) {
        this.brandRadio = brandRadio;
    }

    /**
     * BigDecimal equals also compares scale, so 3.0 and 3.00 are unequal; use compareTo when
     * checking that amounts balance.
     */
    public BigDecimal getBrandMoney() {
        return brandMoney;
    }

    public void setBrandMoney(BigDecimal brandMoney) {
        this.brandMoney = brandMoney;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public BigDecimal getProviderRadio() {
        return providerRadio;
    }

    public void setProviderRadio(BigDecimal providerRadio) {
        this.providerRadio = providerRadio;
    }

    public BigDecimal getProviderMoney() {
        return providerMoney;
    }

    public void setProviderMoney(BigDecimal providerMoney) {
        this.providerMoney = providerMoney;
    }

    public BigDecimal getCompanyRadio() {
        return companyRadio;
    }

    public void setCompanyRadio(BigDecimal companyRadio) {
        this.companyRadio = companyRadio;
    }

    public BigDecimal getCompanyMoney() {
        return companyMoney;
    }

    public void setCompanyMoney(BigDecimal companyMoney) {
        this.companyMoney = companyMoney;
    }
}
