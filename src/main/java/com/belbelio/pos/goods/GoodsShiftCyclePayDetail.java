/*
 * Holds one sub-category payment entry. It is tied to its parent line by shiftDetailId, and
 * GoodsShiftCycleDetail keeps these entries in childPayDetailList. It is a plain holder with
 * accessors only.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

/**
 * 日清入账的小类入账情况
 */
public class GoodsShiftCyclePayDetail extends DataEntity {
    private static final long serialVersionUID = 1L;
    /** 日清明细ID */
    private String shiftDetailId;
    /** 支付方式 in mall or out mall */
    private String payType;
    private String payobjectCode;
    private String machineId;
    /** 支付金额 */
    private String payMoney;

    public String getShiftDetailId() {
        return shiftDetailId;
    }

    public void setShiftDetailId(String shiftDetailId) {
        this.shiftDetailId = shiftDetailId;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPayobjectCode() {
        return payobjectCode;
    }

    public void setPayobjectCode(String payobjectCode) {
        this.payobjectCode = payobjectCode;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    /**
     * payMoney is a String here, unlike the long payMoney on GoodsShiftCycleDetail, so callers
     * must parse it before doing arithmetic.
     */
    public String getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(String payMoney) {
        this.payMoney = payMoney;
    }
}
