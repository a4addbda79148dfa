/*
 * Holds the delivery details of one sale as a mutable bean, with a plain getter and setter for
 * each field and whatever `DataEntity` adds. Every value except the sale number is kept as a
 * string, including weight and expected send time. Nothing is parsed or validated here, so callers
 * own the format of each value.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

public class SalesDeliveryInfo extends DataEntity {
    private String deliveryMode;
    private String logisticsSendType;
    private String logisticsBill;
    /**
     * Weight is stored as text, so any arithmetic on it needs the caller to parse it first and
     * handle blank or malformed values.
     */
    private String weight;
    private String expectationSendTime;
    private String logisticsCompany;
    private String dockingWay;
    private String isTaday;
    private String expressStatus;
    /**
     * The sale number is a boxed `Long`, so it stays null until set, and unboxing it before a
     * value is assigned throws a `NullPointerException`.
     */
    private Long  salesNumber;

    public  Long getSalesNumber() {
        return salesNumber;
    }

    public  void setSalesNumber(Long  salesNumber) {
        this.salesNumber = salesNumber;
    }

    public SalesDeliveryInfo() {
    }

    public String getExpressStatus() {
        return this.expressStatus;
    }

    public void setExpressStatus(String expressStatus) {
        this.expressStatus = expressStatus;
    }

    public String getDeliveryMode() {
        return this.deliveryMode;
    }

    public void setDeliveryMode(String deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public String getLogisticsBill() {
        return this.logisticsBill;
    }

    public void setLogisticsBill(String logisticsBill) {
        this.logisticsBill = logisticsBill;
    }

    public String getWeight() {
        return this.weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getExpectationSendTime() {
        return this.expectationSendTime;
    }

    public void setExpectationSendTime(String expectationSendTime) {
        this.expectationSendTime = expectationSendTime;
    }

    public String getLogisticsCompany() {
        return this.logisticsCompany;
    }

    public void setLogisticsCompany(String logisticsCompany) {
        this.logisticsCompany = logisticsCompany;
    }

    public String getDockingWay() {
        return this.dockingWay;
    }

    public void setDockingWay(String dockingWay) {
        this.dockingWay = dockingWay;
    }

    /**
     * The accessor names follow the field as spelled, so any property-name-based mapping (JSON,
     * SQL result maps) must use `isTaday` exactly.
     */
    public String getIsTaday() {
        return this.isTaday;
    }

    public void setIsTaday(String isTaday) {
        this.isTaday = isTaday;
    }

    public String getLogisticsSendType() {
        return this.logisticsSendType;
    }

    public void setLogisticsSendType(String logisticsSendType) {
        this.logisticsSendType = logisticsSendType;
    }
}
