/*
 * Carries three summed Long amounts for a payment: the total paid, the member (named) balance and
 * the gift balance. It is a plain holder with no base class or serial version.
 */
package com.belbelio.pos.goods;

/**
 * 付款金额
 */
public class GoodsSalesPaySum {
    /**
     *付款金额
     */
    private Long payMoney;
    /**
     *记名金额
     */
    private Long memberBalance;
    /**
     *赠送金额
     */
    private Long giftBalance;

    /**
     * All three fields are Long wrappers that start null, so callers must check them before doing
     * arithmetic.
     */
    public Long getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(Long payMoney) {
        this.payMoney = payMoney;
    }

    public Long getMemberBalance() {
        return memberBalance;
    }

    public void setMemberBalance(Long memberBalance) {
        this.memberBalance = memberBalance;
    }

    public Long getGiftBalance() {
        return giftBalance;
    }

    public void setGiftBalance(Long giftBalance) {
        this.giftBalance = giftBalance;
    }
}
