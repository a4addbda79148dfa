/*
 * Carries one promotion share record. It holds an object and type classification, the entity it
 * targets, five generic money amounts, an optional ticket with its amount, and the supplier,
 * company, department, brand, kind, goods and barcode that scope it. It is a pure data holder:
 * getters return exactly what setters stored, and nothing is derived. The checked flag is a
 * Boolean wrapper, so it has three states: null, true and false.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;

//促销分摊类
public class GoodsPromotionShare extends DataEntity {

    /**
     * Fixed serial version, so serialized records stay readable as long as the field set is not
     * changed incompatibly.
     */
    private static final long serialVersionUID = 1L;
    private String id;// '主键',
    private String object;//'对象类型',
    private String type;//'类型',
    private String entityType;//'实体类型',
    private String entityId;//'实体ID',
    /**
     * All five money slots are Long and start null; nothing here fixes which amount each slot
     * holds, so callers must agree on that and guard against null before unboxing.
     */
    private Long money1;//'金额1',
    private Long money2;//'金额2',
    private Long money3;//'金额3',
    private Long money4;//'金额4',
    private Long money5;//'金额5',
    /**
     * ticketMoney is a BigDecimal while the money slots are Long, so combining them needs a
     * conversion such as BigDecimal.valueOf(getMoney1()), which itself throws NullPointerException
     * when money1 is unset.
     */
    private BigDecimal ticketMoney;//'券金额',
    private String ticketId;//'券ID',
    /**
     * The flag and the scoping ids are free Strings; any value, including null or an empty string,
     * is stored as given.
     */
    private String specificFlag;
    private String providerId;
    private String companyId;
    private String kindDepartId;
    private String shareGoodsType;
    private String barCode;
    private String goodsId;
    private String brandId;
    private String kindId;

    //展示的时候用来标识是否选中的标志。
    private Boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getMoney1() {
        return money1;
    }

    public void setMoney1(Long money1) {
        this.money1 = money1;
    }

    public Long getMoney2() {
        return money2;
    }

    public void setMoney2(Long money2) {
        this.money2 = money2;
    }

    public Long getMoney3() {
        return money3;
    }

    public void setMoney3(Long money3) {
        this.money3 = money3;
    }

    public Long getMoney4() {
        return money4;
    }

    public void setMoney4(Long money4) {
        this.money4 = money4;
    }

    public Long getMoney5() {
        return money5;
    }

    public void setMoney5(Long money5) {
        this.money5 = money5;
    }

    public BigDecimal getTicketMoney() {
        return ticketMoney;
    }

    public void setTicketMoney(BigDecimal ticketMoney) {
        this.ticketMoney = ticketMoney;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getSpecificFlag() {
        return specificFlag;
    }

    public void setSpecificFlag(String specificFlag) {
        this.specificFlag = specificFlag;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getKindDepartId() {
        return kindDepartId;
    }

    public void setKindDepartId(String kindDepartId) {
        this.kindDepartId = kindDepartId;
    }

    public String getShareGoodsType() {
        return shareGoodsType;
    }

    public void setShareGoodsType(String shareGoodsType) {
        this.shareGoodsType = shareGoodsType;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getKindId() {
        return kindId;
    }

    public void setKindId(String kindId) {
        this.kindId = kindId;
    }

    /**
     * Returns the Boolean as stored, so an unset flag comes back null and if (getChecked()) on it
     * throws NullPointerException; Boolean.TRUE.equals(getChecked()) treats null as unchecked.
     */
    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }
}
