/*
 * Holds the fields of one payment request as a plain serializable bean, with every value a String
 * and no validation or defaults. Callers fill it through the setters and read it back through the
 * getters. JSON libraries that serialize through getters, such as fastjson, write each field under
 * its property name.
 */
package com.belbelio.pos.onlinepay.armpay;

import java.io.Serializable;

public class PaymentRequest implements Serializable {
    /**
     * Fixed value, so Java serialization keeps matching saved or transmitted instances as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 6644065801924460832L;
    private String merchantCode;
    private String requestSn;
    private String payWay;
    private String shopCode;
    private String shopName;
    private String shopNo;
    private String operateUserId;
    private String orderId;
    private String goodsName;
    private String goodsDesc;
    /**
     * Plain text; no date pattern is enforced here, unlike the annotated queryDate in
     * QueryRequest.
     */
    private String orderTime;
    private String authCode;
    private String notifyUrl;
    /**
     * Kept as text, so the format and precision of the amount are whatever the caller sets; no
     * numeric check happens in this class.
     */
    private String orderAmount;
    private String equipmentNo;
    /**
     * Free text; this class imposes no structure on it.
     */
    private String extra;
    private String deviceId;
    private String remarks;

    /**
     * Getters return the stored references directly, and a field that was never set yields null.
     */
    public String getMerchantCode() {
        return merchantCode;
    }

    public String getRequestSn() {
        return requestSn;
    }

    public String getPayWay() {
        return payWay;
    }

    public String getShopCode() {
        return shopCode;
    }

    public String getShopName() {
        return shopName;
    }

    public String getShopNo() {
        return shopNo;
    }

    public String getOperateUserId() {
        return operateUserId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public String getEquipmentNo() {
        return equipmentNo;
    }

    public String getExtra() {
        return extra;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getRemarks() {
        return remarks;
    }

    /**
     * Setters store the value as given and accept null or empty strings; with fastjson's default
     * settings a null field is left out of the JSON output entirely.
     */
    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public void setRequestSn(String requestSn) {
        this.requestSn = requestSn;
    }

    public void setPayWay(String payWay) {
        this.payWay = payWay;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setShopNo(String shopNo) {
        this.shopNo = shopNo;
    }

    public void setOperateUserId(String operateUserId) {
        this.operateUserId = operateUserId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public void setOrderAmount(String orderAmount) {
        this.orderAmount = orderAmount;
    }

    public void setEquipmentNo(String equipmentNo) {
        this.equipmentNo = equipmentNo;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

}
