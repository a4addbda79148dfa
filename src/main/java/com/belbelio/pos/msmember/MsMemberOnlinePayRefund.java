/*
 * Holds one member refund record for the POS as a plain mutable bean extending DataEntity. Its
 * getters and setters store and return each field unchanged, and it has no other logic. Callers
 * fill it through the setters and read it back through the getters; nothing here checks, converts
 * or links values, so codes such as payType, payWay and payStatus are kept as strings exactly as
 * given. Unset fields start as null, except the primitive long amounts, which start at 0, and
 * combinationPay, which starts at false. References to the current sale and payment sit beside
 * references to the original transaction, member, account book, staff and card details.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.entity.ReceivePaymentDef;

import java.util.Date;
import java.util.List;

/**
 * 会员退款
 */
public class MsMemberOnlinePayRefund extends DataEntity {

    /**
     * If instances are serialized through the DataEntity hierarchy, Java matches stored forms
     * against this value, so changing it makes earlier serialized copies fail to load.
     */
    private static final long serialVersionUID = -70983454565787811L;

    private String id;//id
    private String payType;//交易类型(1:充值2:退款3:消费4:返点5:退货6:售卡7:修改)
    private String salesId;//关联交易ID
    private String salesNo;//关联销售单号
    private String payId;//关联付款单(收款单)ID
    /**
     * The ori fields point back to the earlier transaction, while salesId, salesNo and payId point
     * to the current one; the class keeps both sets independently and never copies one into the
     * other.
     */
    private String oriSalesNo;//原销售单号
    private String oriPayId;//原交易ID
    private String oriTrxid;//原交易流水号
    private String oriLogId;//原记录ID
    private String salesdepartId;//关联销售机构id
    private String machineId;//机器id
    private String memberId;//会员ID
    private String acctDefId;//账户定义ID
    private String acctBookName;//账户名称
    private String acctBookId;//账本ID
    /**
     * payWayName is stored on its own and is not derived from this code here, so the two can
     * disagree if a caller sets only one of them.
     */
    private String payWay;//交易方式(0:现金 1:刷卡 2:支票 99:其它)
    /**
     * Boxed Long, so it stays null until set, unlike the primitive amount fields further down that
     * default to 0; callers unboxing it must handle null.
     */
    private Long balance;//账本余额
    private Long giftBalance;//赠送余额
    /**
     * java.util.Date is mutable and the setter keeps the reference it is given, so a caller that
     * later changes that Date object also changes this record's time.
     */
    private Date payDate;//交易时间
    /**
     * Kept as a string, so a success check must compare text rather than a number or a boolean.
     */
    private String payStatus;//交易状态(1:成功、0:失败)
    private String cashier;//收银员
    private String guideId;//导购ID
    private String rfCardNo;//物理卡卡号
    private String rfCardSeq;//物理卡序列号
    private String giftTicketId;//赠券号
    /**
     * The ten extension fields carry no fixed meaning in this class; each is a free string whose
     * use is decided by the callers that set and read it.
     */
    private String exField1;//扩展字段1
    private String exField2;//扩展字段2
    private String exField3;//扩展字段3
    private String exField4;//扩展字段4
    private String exField5;//扩展字段5
    private String exField6;//扩展字段6
    private String exField7;//扩展字段7
    private String exField8;//扩展字段8
    private String exField9;//扩展字段9
    private String exField10;//扩展字段10
    private String memberNo;//会员卡ID
    private String memberName;//会员姓名
    private String memberMobile;//会员电话
    private String shopName;//门店名称
    private String payWayName;//交易方式名称
    private String guideName;//导购名称
    private String cashierName;//收银员名称
    private String guideNo;//导购员工号
    /**
     * Boxed and initialised to false, so it reads false until set, but setCombinationPay(null) can
     * still make the getter return null.
     */
    private Boolean combinationPay = false;//是否组合支付(true:是，false:否)
    /**
     * Kept as raw JSON text; this class never parses it, so a malformed value only shows up where
     * a caller reads and parses it.
     */
    private String ticketInfoList;//赠券集合（json）
    private String acctRepaymentBillId;//对公还款付款单编码
    /**
     * Stored separately from acctDefId, with no code tying the two, so a caller must set each one
     * it needs.
     */
    private String acctBookDefId;//账户定义ID
    private String acctRepaymentOrderId;//对公还款单编号

    /** 交易金额 */
    private long rechargeAmount;

    /** 交易实收金额（元） */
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

    /**
     * Primitive long, so a record whose amount was never set returns 0, and an unset amount cannot
     * be told apart from a real zero.
     */
    public long getRechargeAmount() {
        return rechargeAmount;
    }

    public void setRechargeAmount(long rechargeAmount) {
        this.rechargeAmount = rechargeAmount;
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

    public Boolean getCombinationPay() {
        return combinationPay;
    }

    public void setCombinationPay(Boolean combinationPay) {
        this.combinationPay = combinationPay;
    }

    public String getTicketInfoList() {
        return ticketInfoList;
    }

    public void setTicketInfoList(String ticketInfoList) {
        this.ticketInfoList = ticketInfoList;
    }

    /**
     * Returns the same list reference that was passed to the setter, or null if none was set, so
     * changes made through the returned list affect this record.
     */
    public List<ReceivePaymentDef> getReceivePaymentDefList
            () {
        return receivePaymentDefList;
    }

    /**
     * Stores the list without copying it, so the caller and this record share one list.
     */
    public void setReceivePaymentDefList(List<ReceivePaymentDef> receivePaymentDefList) {
        this.receivePaymentDefList = receivePaymentDefList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public String getSalesNo() {
        return salesNo;
    }

    public void setSalesNo(String salesNo) {
        this.salesNo = salesNo;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getOriSalesNo() {
        return oriSalesNo;
    }

    public void setOriSalesNo(String oriSalesNo) {
        this.oriSalesNo = oriSalesNo;
    }

    public String getOriPayId() {
        return oriPayId;
    }

    public void setOriPayId(String oriPayId) {
        this.oriPayId = oriPayId;
    }

    public String getOriTrxid() {
        return oriTrxid;
    }

    public void setOriTrxid(String oriTrxid) {
        this.oriTrxid = oriTrxid;
    }

    public String getOriLogId() {
        return oriLogId;
    }

    public void setOriLogId(String oriLogId) {
        this.oriLogId = oriLogId;
    }

    public String getSalesdepartId() {
        return salesdepartId;
    }

    public void setSalesdepartId(String salesdepartId) {
        this.salesdepartId = salesdepartId;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getAcctDefId() {
        return acctDefId;
    }

    public void setAcctDefId(String acctDefId) {
        this.acctDefId = acctDefId;
    }

    public String getAcctBookId() {
        return acctBookId;
    }

    public void setAcctBookId(String acctBookId) {
        this.acctBookId = acctBookId;
    }

    public String getPayWay() {
        return payWay;
    }

    public void setPayWay(String payWay) {
        this.payWay = payWay;
    }

    /**
     * Returns null when no balance was set, so auto-unboxing the result into a long throws
     * NullPointerException.
     */
    public Long getBalance() {
        return balance;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
    }

    /**
     * The same null rule as getBalance applies to the gift balance.
     */
    public Long getGiftBalance() {
        return giftBalance;
    }

    public void setGiftBalance(Long giftBalance) {
        this.giftBalance = giftBalance;
    }

    /**
     * Returns the stored Date object itself, not a copy.
     */
    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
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

    public String getGiftTicketId() {
        return giftTicketId;
    }

    public void setGiftTicketId(String giftTicketId) {
        this.giftTicketId = giftTicketId;
    }

    public String getExField1() {
        return exField1;
    }

    public void setExField1(String exField1) {
        this.exField1 = exField1;
    }

    public String getExField2() {
        return exField2;
    }

    public void setExField2(String exField2) {
        this.exField2 = exField2;
    }

    public String getExField3() {
        return exField3;
    }

    public void setExField3(String exField3) {
        this.exField3 = exField3;
    }

    public String getExField4() {
        return exField4;
    }

    public void setExField4(String exField4) {
        this.exField4 = exField4;
    }

    public String getExField5() {
        return exField5;
    }

    public void setExField5(String exField5) {
        this.exField5 = exField5;
    }

    public String getExField6() {
        return exField6;
    }

    public void setExField6(String exField6) {
        this.exField6 = exField6;
    }

    public String getExField7() {
        return exField7;
    }

    public void setExField7(String exField7) {
        this.exField7 = exField7;
    }

    public String getExField8() {
        return exField8;
    }

    public void setExField8(String exField8) {
        this.exField8 = exField8;
    }

    public String getExField9() {
        return exField9;
    }

    public void setExField9(String exField9) {
        this.exField9 = exField9;
    }

    public String getExField10() {
        return exField10;
    }

    public void setExField10(String exField10) {
        this.exField10 = exField10;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public String getAcctBookName() {
        return acctBookName;
    }

    public void setAcctBookName(String acctBookName) {
        this.acctBookName = acctBookName;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getPayWayName() {
        return payWayName;
    }

    public void setPayWayName(String payWayName) {
        this.payWayName = payWayName;
    }

    public String getGuideName() {
        return guideName;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    public String getCashierName() {
        return cashierName;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

    public String getGuideNo() {
        return guideNo;
    }

    public void setGuideNo(String guideNo) {
        this.guideNo = guideNo;
    }
}
