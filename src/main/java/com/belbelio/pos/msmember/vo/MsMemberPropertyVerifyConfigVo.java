/*
 * Holds three text values (member id, business type and verify flag) as a serializable value
 * object. Equality, hash code and text form each cover exactly those three fields. Null fields are
 * compared and hashed consistently, so two instances with the same three values, nulls included,
 * are interchangeable as map keys.
 */
package com.belbelio.pos.msmember.vo;

import java.io.Serializable;

public class MsMemberPropertyVerifyConfigVo implements Serializable {

    private String memberId;

    private String businessType;

    /**
     * Kept as a String, so any text is accepted and equality on it is an exact, case-sensitive
     * match.
     */
    private String verifyFlag;

    public String getMemberId() {
        return memberId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    @Override
    public boolean equals(final Object o) {
        // Identity returns at once, before any field is read.
        if (o == this) return true;
        if (!(o instanceof MsMemberPropertyVerifyConfigVo)) return false;
        final MsMemberPropertyVerifyConfigVo other = (MsMemberPropertyVerifyConfigVo) o;
        // The other object is asked as well, so a subclass that narrows canEqual refuses equality
        // in both directions, not just one.
        if (!other.canEqual((Object) this)) return false;
        final Object this$memberId = this.getMemberId();
        final Object other$memberId = other.getMemberId();
        // Two nulls count as equal, but null against any value does not.
        if (this$memberId == null ? other$memberId != null : !this$memberId.equals(other$memberId)) return false;
        final Object this$businessType = this.getBusinessType();
        final Object other$businessType = other.getBusinessType();
        if (this$businessType == null ? other$businessType != null : !this$businessType.equals(other$businessType))
            return false;
        final Object this$verifyFlag = this.getVerifyFlag();
        final Object other$verifyFlag = other.getVerifyFlag();
        if (this$verifyFlag == null ? other$verifyFlag != null : !this$verifyFlag.equals(other$verifyFlag))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields must override this to accept only its own type, or equals stops
     * being symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MsMemberPropertyVerifyConfigVo;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, or 43 for null. With all three null:
        // 1*59+43=102, then 102*59+43=6061, then 6061*59+43=357642.
        final int PRIME = 59;
        int result = 1;
        final Object $memberId = this.getMemberId();
        result = result * PRIME + ($memberId == null ? 43 : $memberId.hashCode());
        final Object $businessType = this.getBusinessType();
        result = result * PRIME + ($businessType == null ? 43 : $businessType.hashCode());
        final Object $verifyFlag = this.getVerifyFlag();
        result = result * PRIME + ($verifyFlag == null ? 43 : $verifyFlag.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as the word null.
        return "MsMemberPropertyVerifyConfigVo(memberId=" + this.getMemberId() + ", businessType=" + this.getBusinessType() + ", verifyFlag=" + this.getVerifyFlag() + ")";
    }
}
