/*
 * Mutable record of a credit sale: sales and original sales ids, member, account definition,
 * department, till, cashier and guide, the amounts involved, status, and the credit and last
 * repayment times. It adds these fields to DataEntity and exposes each through a plain getter and
 * setter; no accessor validates, derives or links values, so keeping the amounts consistent is the
 * caller's job.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

public class CreditOrder extends DataEntity {

    /**
     * Java serialization checks this value per class; the same literal also appears in
     * CreditOrderDetail and CreditOrderRepaymentFail without conflict.
     */
    private static final long serialVersionUID = -8234893450638173586L;
    private String id;//编码ID
    private String salesId ;//销售单号
    private String oriSalesId;//原销售单号
    private String acctDefId;//账户定义ID
    private String salesDepartId;//销售部门ID
    /**
     * Amounts are whole numbers held as Long; the class never sums or compares them, and any of
     * them may be null.
     */
    private Long payMoney;//付款金额
    private Long creditMoney;//赊销金额
    private Long repaymentMoney;//已还款金额
    private String memberId;//会员ID
    private String status;//赊销订单状态
    private Date creditDate;//赊销时间
    private Date lastRepaymentDate;//最后还款时间
    private String machineId ;//收银机ID
    private String cashierId;//收银员ID
    private String guideId;//导购员ID
    /**
     * remainderMoney is stored, not computed: setting creditMoney or repaymentMoney leaves it
     * unchanged, so update it alongside them.
     */
    private Long remainderMoney;//剩余应还款金额
    private String memberMobile;//会员电话
    private String orderType;//订单类型
    /**
     * cashierName, guideName and shopName are stored next to the ids and are not filled from them
     * here.
     */
    private String cashierName;
    private String guideName;
    private String shopName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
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

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    /**
     * Returns the stored value even if it disagrees with the other amounts; with creditMoney 100
     * and repaymentMoney 30 it returns whatever was set, not 70.
     */
    public Long getRemainderMoney() {
        return remainderMoney;
    }

    public void setRemainderMoney(Long remainderMoney) {
        this.remainderMoney = remainderMoney;
    }

    public String getSalesDepartId() {
        return salesDepartId;
    }

    public void setSalesDepartId(String salesDepartId) {
        this.salesDepartId = salesDepartId;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public String getOriSalesId() {
        return oriSalesId;
    }

    public void setOriSalesId(String oriSalesId) {
        this.oriSalesId = oriSalesId;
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

    public Long getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(Long payMoney) {
        this.payMoney = payMoney;
    }

    public Long getCreditMoney() {
        return creditMoney;
    }

    public void setCreditMoney(Long creditMoney) {
        this.creditMoney = creditMoney;
    }

    public Long getRepaymentMoney() {
        return repaymentMoney;
    }

    public void setRepaymentMoney(Long repaymentMoney) {
        this.repaymentMoney = repaymentMoney;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getCashierId() {
        return cashierId;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    /**
     * The Date is held and returned as the same mutable object, so changing the returned instance
     * changes this order's value.
     */
    public Date getCreditDate() {
        return creditDate;
    }

    public void setCreditDate(Date creditDate) {
        this.creditDate = creditDate;
    }

    public Date getLastRepaymentDate() {
        return lastRepaymentDate;
    }

    public void setLastRepaymentDate(Date lastRepaymentDate) {
        this.lastRepaymentDate = lastRepaymentDate;
    }
}
