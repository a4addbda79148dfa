/*
 * Describes one reward rule as plain fields: the entity it applies to, the reward it gives and the
 * base it is measured against, ten spare text fields, and counters for coupons sent. Every field
 * is a String except the three counters, so any parsing or numeric comparison happens in callers.
 * fetchKey is the only method with logic; it joins three fields into a key that tells rules apart
 * by reward type, base value and entity type.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

public class MsRewardRuleConfig  extends DataEntity {



    /**
     * Fixed serial version, so serialized instances stay readable across edits to the class until
     * it is changed.
     */
    private static final long serialVersionUID = 567735399643223594L;


    private String id;
    private String companyId;

    private String entityType;

    private String entityId;

    private String rewardType;
    /**
     * rewardNum and rewardValue are text, so callers must parse them before any arithmetic; an
     * empty or null value is not handled here.
     */
    private String rewardNum;

    private String rewardValue;

    /**
     * baseType is not part of fetchKey, while baseValue is, so two rules with the same base value
     * but different base types produce the same key.
     */
    private String baseType ;

    private String baseValue;

    private String mandatory;

    private String channel;



    private String exField1;
    private String exField2;
    private String exField3;
    private String exField4;
    private String exField5;
    private String exField6;
    private String exField7;
    private String exField8;
    private String exField9;
    private String exField10;

    private String ticketName;


    private String classId;

    /**
     * sendNum, memberSendNum and canSendTiketNum are primitive longs and read 0 when never set.
     */
    private long sendNum;

    //会员领取过得次数
    private long memberSendNum;

    //可领取的优惠券数量
    private long canSendTiketNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getRewardType() {
        return rewardType;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public String getRewardNum() {
        return rewardNum;
    }

    public void setRewardNum(String rewardNum) {
        this.rewardNum = rewardNum;
    }

    public String getRewardValue() {
        return rewardValue;
    }

    public void setRewardValue(String rewardValue) {
        this.rewardValue = rewardValue;
    }

    public String getBaseType() {
        return baseType;
    }

    public void setBaseType(String baseType) {
        this.baseType = baseType;
    }

    public String getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(String baseValue) {
        this.baseValue = baseValue;
    }

    public String getMandatory() {
        return mandatory;
    }

    public void setMandatory(String mandatory) {
        this.mandatory = mandatory;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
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

    public String getTicketName() {
        return ticketName;
    }

    public void setTicketName(String ticketName) {
        this.ticketName = ticketName;
    }


    public long getMemberSendNum() {
        return memberSendNum;
    }

    public void setMemberSendNum(long memberSendNum) {
        this.memberSendNum = memberSendNum;
    }

    /**
     * Nothing here derives this count from sendNum and memberSendNum; it holds whatever the last
     * setter stored.
     */
    public long getCanSendTiketNum() {
        return canSendTiketNum;
    }

    public void setCanSendTiketNum(long canSendTiketNum) {
        this.canSendTiketNum = canSendTiketNum;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public long getSendNum() {
        return sendNum;
    }

    public void setSendNum(long sendNum) {
        this.sendNum = sendNum;
    }
    /**
     * Joins rewardType, baseValue and entityType with '#'; for "A", "100" and "B" the key is
     * "A#100#B". String concatenation turns a null field into the text "null", so a null baseValue
     * gives "A#null#B". id, entityId, companyId and channel are not included, so rules that differ
     * only there share a key.
     */
    public String fetchKey(){
        return  this.rewardType+"#"+this.baseValue+"#"+this.entityType;
    }
}
