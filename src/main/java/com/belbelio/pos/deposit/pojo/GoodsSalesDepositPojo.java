/*
 * Carries the quantities and reference numbers for one sales line as a plain mutable bean, with no
 * validation and no derived values.
 */
package com.belbelio.pos.deposit.pojo;

public class GoodsSalesDepositPojo {
    /**
     * The three counts are primitive ints, so an unset count reads as 0 and cannot be told apart
     * from an explicit zero.
     */
    private int salesNumber;
    private int depositNumber;
    private int pickNumber;
    private String salesDetailId;
    /**
     * Both return numbers are primitive longs that default to 0, unlike salesDetailId and salesNo,
     * which stay null until set.
     */
    private long depositReturnNo;
    private long pickReturnNo;
    private String salesNo;

    /**
     * Accessors read and write the fields directly, so the order in which setters are called never
     * changes the final state.
     */
    public int getSalesNumber() {
        return salesNumber;
    }

    public void setSalesNumber(int salesNumber) {
        this.salesNumber = salesNumber;
    }

    public int getDepositNumber() {
        return depositNumber;
    }

    public void setDepositNumber(int depositNumber) {
        this.depositNumber = depositNumber;
    }

    public int getPickNumber() {
        return pickNumber;
    }

    public void setPickNumber(int pickNumber) {
        this.pickNumber = pickNumber;
    }

    public String getSalesDetailId() {
        return salesDetailId;
    }

    public void setSalesDetailId(String salesDetailId) {
        this.salesDetailId = salesDetailId;
    }

    public String getSalesNo() {
        return salesNo;
    }

    public void setSalesNo(String salesNo) {
        this.salesNo = salesNo;
    }

    public long getDepositReturnNo() {
        return depositReturnNo;
    }

    public void setDepositReturnNo(long depositReturnNo) {
        this.depositReturnNo = depositReturnNo;
    }

    public long getPickReturnNo() {
        return pickReturnNo;
    }

    public void setPickReturnNo(long pickReturnNo) {
        this.pickReturnNo = pickReturnNo;
    }
}
