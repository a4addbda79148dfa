/*
 * Mutable line of a credit order: goods code, name, bar code, service category, price, quantity,
 * amount and guide name, added to DataEntity with plain accessors.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

public class CreditOrderDetail extends DataEntity {

    private static final long serialVersionUID = -8234893450638173586L;

    private String code;//货品编码
    private String name;//货品名称
    /**
     * Price, quantity and amount are separate Long fields; salesMoney is not derived, so 3 units
     * at 50 show whatever salesMoney was set, not 150.
     */
    private Long dealPrice;//成交价
    private Long salesNumber;//销售数量
    private Long salesMoney;//销售金额
    /**
     * Holds the guide's name only, unlike CreditOrder, which also keeps guideId.
     */
    private String guideName;//导购员
    /**
     * barCode and serviceCategoryName are set independently of code; nothing here ties them
     * together.
     */
    private String barCode;
    private String serviceCategoryName;
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDealPrice() {
        return dealPrice;
    }

    public void setDealPrice(Long dealPrice) {
        this.dealPrice = dealPrice;
    }

    public Long getSalesNumber() {
        return salesNumber;
    }

    public void setSalesNumber(Long salesNumber) {
        this.salesNumber = salesNumber;
    }

    public Long getSalesMoney() {
        return salesMoney;
    }

    public void setSalesMoney(Long salesMoney) {
        this.salesMoney = salesMoney;
    }

    public String getGuideName() {
        return guideName;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getServiceCategoryName() {
        return serviceCategoryName;
    }

    public void setServiceCategoryName(String serviceCategoryName) {
        this.serviceCategoryName = serviceCategoryName;
    }
}
