/*
 * Holds one payment line of a sale: method, status, amount, time, voucher, cashier and links to
 * the sale. Many general text slots (info1-4, exField1-10, remark) take different meanings
 * depending on the payment kind, as the slashed field comments show. Only accessors exist. The
 * payDate getter carries a fastjson date format. Money fields are primitive long with default 0,
 * and selfPayHasPaid is a Boolean that may stay null.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.util.Date;

/*
支付方式
 */
public class GoodsSalesPay extends DataEntity {
    /**
     * Fixed serial version, so serialized instances stay readable only while it is unchanged.
     */
    private static final long serialVersionUID = -7098345456578780L;

    private String id; //明细id
    /**
     * saleId and salesId are two separate fields whose getters differ by one letter, so take care
     * to pick the right one.
     */
    private String saleId; //销售单号
    private String salesId; //pos_sales的id
    private String payName; //V01 , V02 支付方式名称 GoodsConstant.PAY_TYPE_XX
    private String payWay; //支付方式
    private String payStatus; //支付状态 1成功 0失败
    /**
     * A primitive long cannot be null, so an unset amount reads as 0.
     */
    private long payMoney; //支付金额
    private Date payDate; //支付时间
    private String payNo; //付款凭证号
    private String cashier; //收银员
    private String info1; //主管卡名字 / 车号
    private String info2; //卡券类型 / 旧车车号
    private String info3; //证  券  码 / 转入车车号
    private String info4; //卡券序列 / 开卡名字
    private String exField1; //记录卡号
    private String exField2; //开卡营业所
    private String cycleId; //班次
    private String remark; //主管卡手机号码/账号 // 存储车油价钱
    private String openCardOfficeName; //开卡营业所名称
    private String memberId; //会员id
    private String exField3; //用来关联明细
    private String exField4; //会员机交易号 rrn | 券金额
    private String exField5; //券号
    private String exField6; //非会员机

    /**
     * Both balance fields are explicitly set to 0 and are primitive, so no null check is needed.
     */
    private long chaMoney = 0L; //n次卡查余的余额
    private long chaGiftMoney = 0L; //n次卡查余的赠送余额

    private String exField7;

    private String exField8;

    private String exField9;

    private String salesPayId;

    private String companyId;

    /**
     * The lower-case d makes the bean property salesdepartId, which differs from salesDepartId in
     * GoodsSalesDetailExtend when mapping by name.
     */
    private String salesdepartId;

    private String machineId;

    private String payMessage;

    private String exField10;

    /**
     * The default is 0, so records whose index is never set all sort equal.
     */
    private int sortIndex;

    private String creditRepaymentStatus;

    /**
     * A wrapper type, so null (never set) is distinct from false.
     */
    private Boolean selfPayHasPaid;

    public String getCreditRepaymentStatus() {
        return creditRepaymentStatus;
    }

    public void setCreditRepaymentStatus(String creditRepaymentStatus) {
        this.creditRepaymentStatus = creditRepaymentStatus;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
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

    public String getSalesPayId() {
        return salesPayId;
    }

    public void setSalesPayId(String salesPayId) {
        this.salesPayId = salesPayId;
    }

    public String getExField7() {
        return exField7;
    }

    public void setExField7(String exField7) {
        this.exField7 = exField7;
    }

    public long getChaMoney() {
        return chaMoney;
    }

    public void setChaMoney(long chaMoney) {
        this.chaMoney = chaMoney;
    }

    public long getChaGiftMoney() {
        return chaGiftMoney;
    }

    public void setChaGiftMoney(long chaGiftMoney) {
        this.chaGiftMoney = chaGiftMoney;
    }

    public String getOpenCardOfficeName() {
        return openCardOfficeName;
    }

    public void setOpenCardOfficeName(String openCardOfficeName) {
        this.openCardOfficeName = openCardOfficeName;
    }



    public String getId() {
        return id;
    }

    public String getExField2() {
        return exField2;
    }

    public void setExField2(String exField2) {
        this.exField2 = exField2;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSaleId() {
        return saleId;
    }

    public void setSaleId(String saleId) {
        this.saleId = saleId;
    }

    public String getPayWay() {
        return payWay;
    }

    public void setPayWay(String payWay) {
        this.payWay = payWay;
    }

    public long getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(long payMoney) {
        this.payMoney = payMoney;
    }

    /**
     * When fastjson serializes this object, payDate is written in this pattern. The annotation
     * sits on the getter only.
     */
    @JSONField (format = "yyyy-MM-dd HH:mm:ss")
    public Date getPayDate() {
        return this.payDate;
    }
    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }
    public String getPayNo() {
        return payNo;
    }

    public void setPayNo(String payNo) {
        this.payNo = payNo;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getInfo1() {
        return info1;
    }

    public void setInfo1(String info1) {
        this.info1 = info1;
    }

    public String getInfo2() {
        return info2;
    }

    public void setInfo2(String info2) {
        this.info2 = info2;
    }

    public String getInfo3() {
        return info3;
    }

    public void setInfo3(String info3) {
        this.info3 = info3;
    }

    public String getInfo4() {
        return info4;
    }

    public void setInfo4(String info4) {
        this.info4 = info4;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

	public String getCycleId() {
		return cycleId;
	}

	public void setCycleId(String cycleId) {
		this.cycleId = cycleId;
	}

    public String getPayName() {
        return payName;
    }

    public void setPayName(String payName) {
        this.payName = payName;
    }

    public String getExField1() {
        return exField1;
    }

    public void setExField1(String exField1) {
        this.exField1 = exField1;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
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

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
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

    public String getPayMessage() {
        return payMessage;
    }

    public void setPayMessage(String payMessage) {
        this.payMessage = payMessage;
    }

    public String getExField10() {
        return exField10;
    }

    public void setExField10(String exField10) {
        this.exField10 = exField10;
    }

    public Boolean getSelfPayHasPaid() {
        return selfPayHasPaid;
    }

    public void setSelfPayHasPaid(Boolean selfPayHasPaid) {
        this.selfPayHasPaid = selfPayHasPaid;
    }
}
