/*
 * Holds one loyalty-point record as a plain bean with member, bill, store, channel and guide
 * details plus the money and point figures. Each field is read and written only through its own
 * getter and setter, and no setter checks or derives any other field. Every field starts null
 * except two: number starts at zero and isExchange starts false, so a freshly built record reads
 * as zero new points and not an exchange. Whatever else a record carries comes from DataEntity.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

public class MsLoyaltyPointRecordInfo extends DataEntity{

    /**
     * Java serialization identifier; changing it stops instances serialized under the old value
     * from being read back.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String memberId;//会员id
    /**
     * Boxed Long, so an amount that was never set stays null rather than zero, and callers that
     * unbox it must check for null first.
     */
    private Long money;//成交金额
    /**
     * Starts at 0L so callers summing new points get zero for an untouched record instead of a
     * null; setNumber(null) can still put null back.
     */
    private Long number = 0L;//新增积分数
    private String opr;//操作类型
    private String info;//备注
    private String officeId;
    private String billId;//单据id
    private String billType;//单据类型
    private String entityId;//店id
    private String entityType;//店类型
    private String entitySubType;//店子类型
    private String entityName;//店铺名称
    private String msMobile;//会员电话
    private String msName;//会员姓名
    private String officeName;
    private String exField3;//手机号
    private String exField6;
    private String pointExchangeId;
    private String channel;//渠道
    private String salesNo;//销售单号
    private String entityNo;
    /**
     * Stored as text, apart from the numeric number field; nothing in this class converts one into
     * the other or keeps them in step.
     */
    private String points;
    /**
     * Primitive, so it can never be null; with the accessors isExchange() and setExchange,
     * JavaBeans tools see the property as "exchange", not "isExchange".
     */
    private boolean isExchange = false;
    private String exField8;
    private String guideName;

    public String getExField8() {
        return exField8;
    }

    public void setExField8(String exField8) {
        this.exField8 = exField8;
    }

    public String getGuideName() {
        return guideName;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    public String getEntityNo() {
        return entityNo;
    }

    public void setEntityNo(String entityNo) {
        this.entityNo = entityNo;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public boolean isExchange() {
        return isExchange;
    }

    /**
     * The field needs no this prefix here because the parameter name exchange does not shadow
     * isExchange.
     */
    public void setExchange(boolean exchange) {
        isExchange = exchange;
    }

    public String getExField3() {
        return exField3;
    }

    public void setExField3(String exField3) {
        this.exField3 = exField3;
    }

    public String getExField6() {
        return exField6;
    }

    public void setExField6(String exField6) {
        this.exField6 = exField6;
    }

    public String getPointExchangeId() {
        return pointExchangeId;
    }

    public void setPointExchangeId(String pointExchangeId) {
        this.pointExchangeId = pointExchangeId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSalesNo() {
        return salesNo;
    }

    public void setSalesNo(String salesNo) {
        this.salesNo = salesNo;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public Long getMoney() {
        return money;
    }

    public void setMoney(Long money) {
        this.money = money;
    }

    /**
     * Returns 0L for a new record, but null once setNumber(null) has been called.
     */
    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    public String getOpr() {
        return opr;
    }

    public void setOpr(String opr) {
        this.opr = opr;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getMsMobile() {
        return msMobile;
    }

    public void setMsMobile(String msMobile) {
        this.msMobile = msMobile;
    }

    public String getMsName() {
        return msName;
    }

    public void setMsName(String msName) {
        this.msName = msName;
    }

    public String getOfficeName() {
        return officeName;
    }

    public void setOfficeName(String officeName) {
        this.officeName = officeName;
    }

    public String getEntitySubType() {
        return entitySubType;
    }

    public void setEntitySubType(String entitySubType) {
        this.entitySubType = entitySubType;
    }
}
