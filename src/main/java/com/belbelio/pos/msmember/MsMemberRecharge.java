/*
 * Holds one member balance log entry, such as a recharge, a consumption, a gift, a refund or a
 * credit repayment, as a plain mutable bean extending DataEntity. Callers set fields and read them
 * back. No method computes, validates or links values, so afterBalance is not derived from the
 * amounts here, and the refund-only fields are not enforced when operType marks a refund. Money
 * amounts are primitive longs that default to 0, credit fields are boxed Longs that stay null
 * until set, and both combinationPay and repeatPay start false.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.entity.ReceivePaymentDef;

import java.util.List;

/**
 * 会员充值
 */
public class MsMemberRecharge extends DataEntity {

    /**
     * If instances are serialized, Java matches stored forms against this value, so changing it
     * breaks loading of earlier serialized copies.
     */
    private static final long serialVersionUID = 767453534234L;

    private String id;//主键ID
    private String officeId;//office_id
    private String memberId;//会员ID
    private String memberNo;//会员号
    /**
     * Primitive, so an unset value reads 0 and cannot be told apart from a true zero balance.
     */
    private long beforeBalance;//充值前余额
    private long rechargeAmount;//充值金额
    private long consumeAmount;//消费金额
    /**
     * Only a caller fills this: with beforeBalance 1000 and rechargeAmount 500, nothing here
     * produces 1500, so it must be set explicitly.
     */
    private long afterBalance;//充值后余额
    private long giftAmount;//赠送金额
    /**
     * Only a string; nothing here checks it against the listed codes.
     */
    private String operType;//日志类型（10：充值 20：消费 30：赠送卡券 40 撤销充值 51 积分转余额 61：余额转积分 71 密码修改 81：赠送退货 82：积分退货 83：消费退货 83：充值退货  84：冲销赠送余额）
    private String payType;//支付方式
    private String paySeq;//流水号
    private String guideId;//导购员ID
    private String acctBookId;//账本ID
    private String giftTicketId;//赠券ID
    private String rfCardNo;//物理卡卡号
    private String rfCardSeq;//物理卡序列号
    /**
     * The comments mark refundLogId, operId and refundType as required for refunds, but the
     * setters accept null and no method here checks them.
     */
    private String refundLogId;//被退货记录ID（当前为退货日志时必填）
    private String operId;//操作人（当前为退货操作时必填）
    private String refundType;//退货类型（当前为退货操作时必填 10：赠送退货 20：积分退货 30：消费退货 40：充值退货）
    /**
     * Primitive long, so leaving it unset gives 0, which callers cannot tell from an explicit zero
     * amount.
     */
    private long rechargeAmountMod;//	用于撤销赠送余额时，充值撤销金额与原充值金额不一致（允许赠送不大于原充值赠送），通过此字段传入新的充值金额
    private String acctType;//账户类型（1：定期 2：限期 3：不限期）
    /**
     * Boxed so it can stay null where credit does not apply; unboxing a null credit value throws
     * NullPointerException.
     */
    private Long creditLimit;//授信额度（授信为公账时必填）
    private Long availableCredit;//可用余额（授信为公账时必填）
    private Long usedCredit;//已用额度（授信为公账时必填）
    /**
     * Stored alongside availableCredit but never computed from it here.
     */
    private Long beforeCredit;//充值前可用授信
    private String remarks;//备注
    private String channel;//渠道代码
    private String onlinePayId;//在线付款单ID（赠券日志）
    /**
     * Starts false, but the setter accepts null, so the getter can return null.
     */
    private Boolean combinationPay = false;//是否组合支付(true:是，false:否)
    /**
     * Raw JSON text that this class never parses.
     */
    private String ticketInfoList;//赠券集合（json）
    /**
     * Starts false like combinationPay, and callers set it through setRepeatPay.
     */
    private Boolean repeatPay = false;//是否重复支付：1是，0否
    private String acctRepaymentBillId;//对公还款付款单编码
    private String acctBookDefId;//账户定义ID
    private String acctRepaymentOrderId;//对公还款单编号

    /** 实收金额（元） */
    private long realPayMoney;

    /** 找零（元） */
    private long changeMoney;

    /** 多种支付方式信息 */
    private List<ReceivePaymentDef> receivePaymentDefList;

    public long getChangeMoney() {
        return changeMoney;
    }

    public void setChangeMoney(long changeMoney) {
        this.changeMoney = changeMoney;
    }

    public long getRealPayMoney() {
        return realPayMoney;
    }

    public void setRealPayMoney(long realPayMoney) {
        this.realPayMoney = realPayMoney;
    }

    public String getAcctRepaymentOrderId() {
        return acctRepaymentOrderId;
    }

    public void setAcctRepaymentOrderId(String acctRepaymentOrderId) {
        this.acctRepaymentOrderId = acctRepaymentOrderId;
    }

    public String getAcctBookDefId() {
        return acctBookDefId;
    }

    public void setAcctBookDefId(String acctBookDefId) {
        this.acctBookDefId = acctBookDefId;
    }

    public String getAcctRepaymentBillId() {
        return acctRepaymentBillId;
    }

    public void setAcctRepaymentBillId(String acctRepaymentBillId) {
        this.acctRepaymentBillId = acctRepaymentBillId;
    }

    public Boolean getRepeatPay() {
        return repeatPay;
    }

    /**
     * Accepts null, so readers should check before unboxing the value returned by getRepeatPay.
     */
    public void setRepeatPay(Boolean repeatPay) {
        this.repeatPay = repeatPay;
    }

    public String getTicketInfoList() {
        return ticketInfoList;
    }

    public void setTicketInfoList(String ticketInfoList) {
        this.ticketInfoList = ticketInfoList;
    }

    public Boolean getCombinationPay() {
        return combinationPay;
    }

    public void setCombinationPay(Boolean combinationPay) {
        this.combinationPay = combinationPay;
    }

    public String getOnlinePayId() {
        return onlinePayId;
    }

    public void setOnlinePayId(String onlinePayId) {
        this.onlinePayId = onlinePayId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public long getBeforeBalance() {
        return beforeBalance;
    }

    public void setBeforeBalance(long beforeBalance) {
        this.beforeBalance = beforeBalance;
    }

    public long getRechargeAmount() {
        return rechargeAmount;
    }

    public void setRechargeAmount(long rechargeAmount) {
        this.rechargeAmount = rechargeAmount;
    }

    public long getAfterBalance() {
        return afterBalance;
    }

    public void setAfterBalance(long afterBalance) {
        this.afterBalance = afterBalance;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPaySeq() {
        return paySeq;
    }

    public void setPaySeq(String paySeq) {
        this.paySeq = paySeq;
    }

    public long getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(long giftAmount) {
        this.giftAmount = giftAmount;
    }

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    public String getAcctBookId() {
        return acctBookId;
    }

    public void setAcctBookId(String acctBookId) {
        this.acctBookId = acctBookId;
    }

    public String getGiftTicketId() {
        return giftTicketId;
    }

    public void setGiftTicketId(String giftTicketId) {
        this.giftTicketId = giftTicketId;
    }

    public String getRfCardNo() {
        return rfCardNo;
    }

    public void setRfCardNo(String rfCardNo) {
        this.rfCardNo = rfCardNo;
    }

    public String getRfCardSeq() {
        return rfCardSeq;
    }

    public void setRfCardSeq(String rfCardSeq) {
        this.rfCardSeq = rfCardSeq;
    }

    public long getConsumeAmount() {
        return consumeAmount;
    }

    public void setConsumeAmount(long consumeAmount) {
        this.consumeAmount = consumeAmount;
    }

    public String getRefundLogId() {
        return refundLogId;
    }

    public void setRefundLogId(String refundLogId) {
        this.refundLogId = refundLogId;
    }

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public String getRefundType() {
        return refundType;
    }

    public void setRefundType(String refundType) {
        this.refundType = refundType;
    }

    public long getRechargeAmountMod() {
        return rechargeAmountMod;
    }

    public void setRechargeAmountMod(long rechargeAmountMod) {
        this.rechargeAmountMod = rechargeAmountMod;
    }

    public String getAcctType() {
        return acctType;
    }

    public void setAcctType(String acctType) {
        this.acctType = acctType;
    }

    public Long getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(Long creditLimit) {
        this.creditLimit = creditLimit;
    }

    public Long getAvailableCredit() {
        return availableCredit;
    }

    public void setAvailableCredit(Long availableCredit) {
        this.availableCredit = availableCredit;
    }

    public Long getUsedCredit() {
        return usedCredit;
    }

    public void setUsedCredit(Long usedCredit) {
        this.usedCredit = usedCredit;
    }

    public Long getBeforeCredit() {
        return beforeCredit;
    }

    public void setBeforeCredit(Long beforeCredit) {
        this.beforeCredit = beforeCredit;
    }

    /**
     * Overrides the inherited accessor to read this class's own remarks field, so a value stored
     * through setRemarks here is the one returned.
     */
    @Override
    public String getRemarks() {
        return remarks;
    }

    @Override
    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Returns the same list reference the setter received, without copying it, or null if none was
     * set.
     */
    public List<ReceivePaymentDef> getReceivePaymentDefList() {
        return receivePaymentDefList;
    }

    public void setReceivePaymentDefList(List<ReceivePaymentDef> receivePaymentDefList) {
        this.receivePaymentDefList = receivePaymentDefList;
    }
}
