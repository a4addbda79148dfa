/*
 * Holds six string values for one goods entry: a logistics code, a barcode, a goods id, an input
 * code, a label security code and a label series number. Each field has a plain getter and setter.
 * Two instances are equal only when all six fields are equal, and hashCode is built from the same
 * six fields. Because it is Serializable, field names and types are part of its serialized form.
 */
package com.belbelio.pos.goods.dto;

import java.io.Serializable;

/**
 * 生成物流码到商品表框架
 *
 */
public class GoodsLogisticsCodeDto implements Serializable{
    /**
     * Fixed at 1 so that serialized copies still load after changes that keep the fields
     * compatible. Change it only if old serialized instances should be rejected.
     */
    private static final long serialVersionUID = 1L;
    /*
    物流码
     */
    private String logisticsCode;

    /*
    条形码
     */
    private String barCode;


    private String goodsId;

    /**  输入码   */
    private String inputCode;

    /**  商品标签防伪码（刮刮码）  */
    private String newSecurityCode;

    /**   商品标签系列码  */
    private String newSeriesNumber;


    public String getLogisticsCode() {
        return logisticsCode;
    }

    public String getBarCode() {
        return barCode;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public String getInputCode() {
        return inputCode;
    }

    public String getNewSecurityCode() {
        return newSecurityCode;
    }

    public String getNewSeriesNumber() {
        return newSeriesNumber;
    }

    public void setLogisticsCode(String logisticsCode) {
        this.logisticsCode = logisticsCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setInputCode(String inputCode) {
        this.inputCode = inputCode;
    }

    public void setNewSecurityCode(String newSecurityCode) {
        this.newSecurityCode = newSecurityCode;
    }

    public void setNewSeriesNumber(String newSeriesNumber) {
        this.newSeriesNumber = newSeriesNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof GoodsLogisticsCodeDto)) return false;
        final GoodsLogisticsCodeDto other = (GoodsLogisticsCodeDto) o;
        // Asks the other object whether it accepts this class. A subclass that overrides canEqual
        // to require its own type stops a base instance from equalling a subclass instance, which
        // keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        // Every field is compared null-safely: two nulls match, and a null against a non-null
        // value does not. The first mismatch returns false at once.
        final Object this$logisticsCode = this.getLogisticsCode();
        final Object other$logisticsCode = other.getLogisticsCode();
        if (this$logisticsCode == null ? other$logisticsCode != null : !this$logisticsCode.equals(other$logisticsCode))
            return false;
        final Object this$barCode = this.getBarCode();
        final Object other$barCode = other.getBarCode();
        if (this$barCode == null ? other$barCode != null : !this$barCode.equals(other$barCode)) return false;
        final Object this$goodsId = this.getGoodsId();
        final Object other$goodsId = other.getGoodsId();
        if (this$goodsId == null ? other$goodsId != null : !this$goodsId.equals(other$goodsId)) return false;
        final Object this$inputCode = this.getInputCode();
        final Object other$inputCode = other.getInputCode();
        if (this$inputCode == null ? other$inputCode != null : !this$inputCode.equals(other$inputCode)) return false;
        final Object this$newSecurityCode = this.getNewSecurityCode();
        final Object other$newSecurityCode = other.getNewSecurityCode();
        if (this$newSecurityCode == null ? other$newSecurityCode != null : !this$newSecurityCode.equals(other$newSecurityCode))
            return false;
        final Object this$newSeriesNumber = this.getNewSeriesNumber();
        final Object other$newSeriesNumber = other.getNewSeriesNumber();
        if (this$newSeriesNumber == null ? other$newSeriesNumber != null : !this$newSeriesNumber.equals(other$newSeriesNumber))
            return false;
        return true;
    }

    /**
     * Subclasses that add fields should override this together with equals and hashCode.
     */
    protected boolean canEqual(Object other) {
        return other instanceof GoodsLogisticsCodeDto;
    }

    @Override
    public int hashCode() {
        // Folds the six fields in declaration order as result*59 + fieldHash, with 43 for a null
        // field. With the first two fields null, the trace is 1*59+43 = 102, then 102*59+43 =
        // 6061. Overflow wraps silently under int arithmetic. Since every field is mutable,
        // calling a setter changes the hash, so an instance should not be changed while it is a
        // key in a hash-based collection.
        final int PRIME = 59;
        int result = 1;
        final Object $logisticsCode = this.getLogisticsCode();
        result = result * PRIME + ($logisticsCode == null ? 43 : $logisticsCode.hashCode());
        final Object $barCode = this.getBarCode();
        result = result * PRIME + ($barCode == null ? 43 : $barCode.hashCode());
        final Object $goodsId = this.getGoodsId();
        result = result * PRIME + ($goodsId == null ? 43 : $goodsId.hashCode());
        final Object $inputCode = this.getInputCode();
        result = result * PRIME + ($inputCode == null ? 43 : $inputCode.hashCode());
        final Object $newSecurityCode = this.getNewSecurityCode();
        result = result * PRIME + ($newSecurityCode == null ? 43 : $newSecurityCode.hashCode());
        final Object $newSeriesNumber = this.getNewSeriesNumber();
        result = result * PRIME + ($newSeriesNumber == null ? 43 : $newSeriesNumber.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field by name in declaration order, including both label codes, with "null"
        // for unset fields.
        return "GoodsLogisticsCodeDto(logisticsCode=" + this.getLogisticsCode() + ", barCode=" + this.getBarCode() + ", goodsId=" + this.getGoodsId() + ", inputCode=" + this.getInputCode() + ", newSecurityCode=" + this.getNewSecurityCode() + ", newSeriesNumber=" + this.getNewSeriesNumber() + ")";
    }
}
