/*
 * One accounting period of a super member: the grade and purchased instance it belongs to, the
 * member, the period's bounds, and the consumption limit with its remaining and used parts.
 * Through @JSONField, fastjson writes the three Date fields as yyyy-MM-dd HH:mm:ss text instead of
 * epoch milliseconds.
 */
package com.belbelio.pos.supermember;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 超级会员账期
 */
public class MsSuperMemberAccountList extends DataEntity {

    private static final long serialVersionUID = 1L;
    private String id; // 主键
    private String superGradeId; // 超级会员等级id
    private String buyId; // 超级会员实例id
    private String memberId; // 会员id
    private String accountId; // 账期编号
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date accountStartDate; // 账期开始时间
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date accountEndDate; // 账期结束时间
    /**
     * The amounts are boxed Long, so an unset limit is null, and unboxing it in arithmetic throws
     * NullPointerException.
     */
    private Long consumeLimit; // 账期消费限额
    /**
     * Nothing here keeps remaining plus used equal to the limit; each setter takes its value as
     * given, so keeping them consistent falls to the caller.
     */
    private Long remainderConsumeLimit; // 账期剩余额度
    private Long overConsumeLimit; // 账期已用额度
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date effectiveDate; // 生效时间

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSuperGradeId() {
        return superGradeId;
    }

    public void setSuperGradeId(String superGradeId) {
        this.superGradeId = superGradeId;
    }

    public String getBuyId() {
        return buyId;
    }

    public void setBuyId(String buyId) {
        this.buyId = buyId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Date is mutable and the getter returns the field itself, so changing the returned object
     * changes this record.
     */
    public Date getAccountStartDate() {
        return accountStartDate;
    }

    public void setAccountStartDate(Date accountStartDate) {
        this.accountStartDate = accountStartDate;
    }

    public Date getAccountEndDate() {
        return accountEndDate;
    }

    public void setAccountEndDate(Date accountEndDate) {
        this.accountEndDate = accountEndDate;
    }

    public Long getConsumeLimit() {
        return consumeLimit;
    }

    public void setConsumeLimit(Long consumeLimit) {
        this.consumeLimit = consumeLimit;
    }

    public Long getRemainderConsumeLimit() {
        return remainderConsumeLimit;
    }

    public void setRemainderConsumeLimit(Long remainderConsumeLimit) {
        this.remainderConsumeLimit = remainderConsumeLimit;
    }

    public Long getOverConsumeLimit() {
        return overConsumeLimit;
    }

    public void setOverConsumeLimit(Long overConsumeLimit) {
        this.overConsumeLimit = overConsumeLimit;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }
}
