/*
 * Holds one payment record under a sales-home entry, pairing the requested pay type and amount
 * with the actual type and amount. Only field accessors exist.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

/*
 *套餐内容表
 */
public class GoodsSalesHomePay extends DataEntity {
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Links this payment to its parent entry by id, and no check is made here that the parent
     * exists.
     */
    private String salesHomeId;
    private String payType;
    private String realPayType;
    /**
     * Both amounts are Long wrappers, so they are null until set and unboxing them unset throws.
     */
    private Long payMoney;
    private Long realPayMoney;

    public String getSalesHomeId() {
        return salesHomeId;
    }

    public void setSalesHomeId(String salesHomeId) {
        this.salesHomeId = salesHomeId;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getRealPayType() {
        return realPayType;
    }

    public void setRealPayType(String realPayType) {
        this.realPayType = realPayType;
    }

    public Long getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(Long payMoney) {
        this.payMoney = payMoney;
    }

    public Long getRealPayMoney() {
        return realPayMoney;
    }

    public void setRealPayMoney(Long realPayMoney) {
        this.realPayMoney = realPayMoney;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
