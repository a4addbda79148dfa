/*
 * Carries one flat record of 32 fields: ids, numbers, names and codes for sale, department,
 * cashier, guide, member, shop and sales channel, plus status and type texts, five BigDecimal
 * amounts and two timestamps. The record is serializable and has plain getters and setters,
 * equality over every field, a matching hash code and a text form. The two Date fields carry a
 * fastjson format, so they travel as text in JSON. No method links one field to another, so
 * callers may fill and read the fields in any order, and any field may stay null.
 */
package com.belbelio.pos.msmember.vo;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * No constructor or setter checks values. Keeping related fields consistent, such as an id and its
 * matching name or number, is up to callers.
 */
public class PointWithdrawVo implements Serializable {

    /**
     * Equality does not rest on this id alone. Two records with the same id but any other
     * differing field are unequal and hash differently.
     */
    private String  id;

    private String  salesId;

    private String  salesdepartId;

    private String  departName;

    private String  departCode;

    /**
     * fastjson writes and parses this field with a four-digit year, two-digit month and day, and a
     * 24-hour clock down to seconds, with no milliseconds or zone. A Date that goes out and back
     * through JSON loses its milliseconds, so it may then fail equals against the original.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date    createDate;

    private String  cashierId;

    private String  cashierNo;

    private String  cashierName;

    private String  guideId;

    private String  guideNo;

    private String  guideName;

    private String  memberId;

    /**
     * A free-text String; any value is stored as given.
     */
    private String  withdrawStatus;

    /**
     * BigDecimal equality counts scale, so 1.0 and 1.00 stored here make two otherwise identical
     * records unequal.
     */
    private BigDecimal  number;

    /**
     * Held as text rather than boolean, so equality needs the exact same characters.
     */
    private String  wholeRefund;

    private String  salesChannelId;

    private String  salesChannelName;

    /**
     * Stored exactly as set. No rounding or scale is applied anywhere in this class.
     */
    private BigDecimal  realPay;

    /**
     * Like the other amounts, its scale takes part in equals and hashCode.
     */
    private BigDecimal  exchangeMoney;

    private String  withdrawGuideId;

    private String  payWay;

    private String  withdrawType;

    private String  info;

    /**
     * Uses the same JSON date pattern as createDate and loses milliseconds the same way.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date    withdrawDate;

    private String  shopCode;

    private String  shopName;

    private String  memberNo;

    private String  memberName;

    /**
     * Kept as a String, so leading zeros and a leading plus sign survive unchanged.
     */
    private String  mobile;

    /**
     * A BigDecimal, so fractional points are representable; the scale rule for equality applies
     * here too.
     */
    private BigDecimal  points;

    /**
     * The field name starts with a capital letter, but its accessors are getWithdrawMoney and
     * setWithdrawMoney. Bean introspection therefore names the property withdrawMoney, while
     * toString labels it WithdrawMoney.
     */
    private BigDecimal  WithdrawMoney;

    /**
     * Each getter returns the stored reference directly, with no defaulting, so an unset field
     * reads as null.
     */
    public String getId() {
        return id;
    }

    public String getSalesId() {
        return salesId;
    }

    public String getSalesdepartId() {
        return salesdepartId;
    }

    public String getDepartName() {
        return departName;
    }

    public String getDepartCode() {
        return departCode;
    }

    /**
     * Returns the Date instance held here itself. Changing it through this reference changes this
     * record's equals and hashCode results.
     */
    public Date getCreateDate() {
        return createDate;
    }

    public String getCashierId() {
        return cashierId;
    }

    public String getCashierNo() {
        return cashierNo;
    }

    public String getCashierName() {
        return cashierName;
    }

    public String getGuideId() {
        return guideId;
    }

    public String getGuideNo() {
        return guideNo;
    }

    public String getGuideName() {
        return guideName;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getWithdrawStatus() {
        return withdrawStatus;
    }

    /**
     * BigDecimal is immutable, so callers cannot alter the stored amount through the returned
     * reference.
     */
    public BigDecimal getNumber() {
        return number;
    }

    public String getWholeRefund() {
        return wholeRefund;
    }

    public String getSalesChannelId() {
        return salesChannelId;
    }

    public String getSalesChannelName() {
        return salesChannelName;
    }

    public BigDecimal getRealPay() {
        return realPay;
    }

    public BigDecimal getExchangeMoney() {
        return exchangeMoney;
    }

    public String getWithdrawGuideId() {
        return withdrawGuideId;
    }

    public String getPayWay() {
        return payWay;
    }

    public String getWithdrawType() {
        return withdrawType;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Same sharing as getCreateDate: the caller receives the stored Date instance, not a copy.
     */
    public Date getWithdrawDate() {
        return withdrawDate;
    }

    public String getShopCode() {
        return shopCode;
    }

    public String getShopName() {
        return shopName;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getMobile() {
        return mobile;
    }

    public BigDecimal getPoints() {
        return points;
    }

    /**
     * Reads the capitalised field, so JSON and bean tools see this value under withdrawMoney.
     */
    public BigDecimal getWithdrawMoney() {
        return WithdrawMoney;
    }

    /**
     * Every setter overwrites unconditionally; null is accepted and clears the field.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public void setSalesdepartId(String salesdepartId) {
        this.salesdepartId = salesdepartId;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public void setDepartCode(String departCode) {
        this.departCode = departCode;
    }

    /**
     * Stores the caller's Date reference. Later changes the caller makes to that Date show up here
     * and shift the hash code.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public void setCashierNo(String cashierNo) {
        this.cashierNo = cashierNo;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    public void setGuideNo(String guideNo) {
        this.guideNo = guideNo;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setWithdrawStatus(String withdrawStatus) {
        this.withdrawStatus = withdrawStatus;
    }

    /**
     * No normalisation is done, so the scale passed in decides equality with other records.
     */
    public void setNumber(BigDecimal number) {
        this.number = number;
    }

    public void setWholeRefund(String wholeRefund) {
        this.wholeRefund = wholeRefund;
    }

    public void setSalesChannelId(String salesChannelId) {
        this.salesChannelId = salesChannelId;
    }

    public void setSalesChannelName(String salesChannelName) {
        this.salesChannelName = salesChannelName;
    }

    public void setRealPay(BigDecimal realPay) {
        this.realPay = realPay;
    }

    public void setExchangeMoney(BigDecimal exchangeMoney) {
        this.exchangeMoney = exchangeMoney;
    }

    public void setWithdrawGuideId(String withdrawGuideId) {
        this.withdrawGuideId = withdrawGuideId;
    }

    public void setPayWay(String payWay) {
        this.payWay = payWay;
    }

    public void setWithdrawType(String withdrawType) {
        this.withdrawType = withdrawType;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Stores the reference as given, with the same sharing as setCreateDate.
     */
    public void setWithdrawDate(Date withdrawDate) {
        this.withdrawDate = withdrawDate;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPoints(BigDecimal points) {
        this.points = points;
    }

    /**
     * The parameter shadows the field of the same name, so the this. qualifier is what makes the
     * assignment reach the field.
     */
    public void setWithdrawMoney(BigDecimal WithdrawMoney) {
        this.WithdrawMoney = WithdrawMoney;
    }

    /**
     * Fields are compared in declaration order and the method returns at the first difference.
     * True is reached only when all 32 match.
     */
    @Override
    public boolean equals(final Object o) {
        // Identity returns at once and skips the 32 comparisons.
        if (o == this) return true;
        if (!(o instanceof PointWithdrawVo)) return false;
        final PointWithdrawVo other = (PointWithdrawVo) o;
        // Asking the other side's canEqual keeps equals symmetric if a subclass narrows canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        // In each of these checks, two nulls count as equal and null against a value does not.
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$salesId = this.getSalesId();
        final Object other$salesId = other.getSalesId();
        if (this$salesId == null ? other$salesId != null : !this$salesId.equals(other$salesId)) return false;
        final Object this$salesdepartId = this.getSalesdepartId();
        final Object other$salesdepartId = other.getSalesdepartId();
        if (this$salesdepartId == null ? other$salesdepartId != null : !this$salesdepartId.equals(other$salesdepartId))
            return false;
        final Object this$departName = this.getDepartName();
        final Object other$departName = other.getDepartName();
        if (this$departName == null ? other$departName != null : !this$departName.equals(other$departName))
            return false;
        final Object this$departCode = this.getDepartCode();
        final Object other$departCode = other.getDepartCode();
        if (this$departCode == null ? other$departCode != null : !this$departCode.equals(other$departCode))
            return false;
        // Date equality compares the millisecond instant, so two dates equal to the second but
        // different in milliseconds are unequal.
        final Object this$createDate = this.getCreateDate();
        final Object other$createDate = other.getCreateDate();
        if (this$createDate == null ? other$createDate != null : !this$createDate.equals(other$createDate)) return false;
        final Object this$cashierId = this.getCashierId();
        final Object other$cashierId = other.getCashierId();
        if (this$cashierId == null ? other$cashierId != null : !this$cashierId.equals(other$cashierId)) return false;
        final Object this$cashierNo = this.getCashierNo();
        final Object other$cashierNo = other.getCashierNo();
        if (this$cashierNo == null ? other$cashierNo != null : !this$cashierNo.equals(other$cashierNo)) return false;
        final Object this$cashierName = this.getCashierName();
        final Object other$cashierName = other.getCashierName();
        if (this$cashierName == null ? other$cashierName != null : !this$cashierName.equals(other$cashierName))
            return false;
        final Object this$guideId = this.getGuideId();
        final Object other$guideId = other.getGuideId();
        if (this$guideId == null ? other$guideId != null : !this$guideId.equals(other$guideId)) return false;
        final Object this$guideNo = this.getGuideNo();
        final Object other$guideNo = other.getGuideNo();
        if (this$guideNo == null ? other$guideNo != null : !this$guideNo.equals(other$guideNo)) return false;
        final Object this$guideName = this.getGuideName();
        final Object other$guideName = other.getGuideName();
        if (this$guideName == null ? other$guideName != null : !this$guideName.equals(other$guideName)) return false;
        final Object this$memberId = this.getMemberId();
        final Object other$memberId = other.getMemberId();
        if (this$memberId == null ? other$memberId != null : !this$memberId.equals(other$memberId)) return false;
        final Object this$withdrawStatus = this.getWithdrawStatus();
        final Object other$withdrawStatus = other.getWithdrawStatus();
        if (this$withdrawStatus == null ? other$withdrawStatus != null : !this$withdrawStatus.equals(other$withdrawStatus))
            return false;
        final Object this$number = this.getNumber();
        final Object other$number = other.getNumber();
        // Uses BigDecimal.equals, which compares value and scale: 5 and 5.0 differ here.
        if (this$number == null ? other$number != null : !this$number.equals(other$number)) return false;
        final Object this$wholeRefund = this.getWholeRefund();
        final Object other$wholeRefund = other.getWholeRefund();
        if (this$wholeRefund == null ? other$wholeRefund != null : !this$wholeRefund.equals(other$wholeRefund))
            return false;
        final Object this$salesChannelId = this.getSalesChannelId();
        final Object other$salesChannelId = other.getSalesChannelId();
        if (this$salesChannelId == null ? other$salesChannelId != null : !this$salesChannelId.equals(other$salesChannelId))
            return false;
        final Object this$salesChannelName = this.getSalesChannelName();
        final Object other$salesChannelName = other.getSalesChannelName();
        if (this$salesChannelName == null ? other$salesChannelName != null : !this$salesChannelName.equals(other$salesChannelName))
            return false;
        final Object this$realPay = this.getRealPay();
        final Object other$realPay = other.getRealPay();
        if (this$realPay == null ? other$realPay != null : !this$realPay.equals(other$realPay)) return false;
        final Object this$exchangeMoney = this.getExchangeMoney();
        final Object other$exchangeMoney = other.getExchangeMoney();
        if (this$exchangeMoney == null ? other$exchangeMoney != null : !this$exchangeMoney.equals(other$exchangeMoney))
            return false;
        final Object this$withdrawGuideId = this.getWithdrawGuideId();
        final Object other$withdrawGuideId = other.getWithdrawGuideId();
        if (this$withdrawGuideId == null ? other$withdrawGuideId != null : !this$withdrawGuideId.equals(other$withdrawGuideId))
            return false;
        final Object this$payWay = this.getPayWay();
        final Object other$payWay = other.getPayWay();
        if (this$payWay == null ? other$payWay != null : !this$payWay.equals(other$payWay)) return false;
        final Object this$withdrawType = this.getWithdrawType();
        final Object other$withdrawType = other.getWithdrawType();
        if (this$withdrawType == null ? other$withdrawType != null : !this$withdrawType.equals(other$withdrawType))
            return false;
        final Object this$info = this.getInfo();
        final Object other$info = other.getInfo();
        if (this$info == null ? other$info != null : !this$info.equals(other$info)) return false;
        // Same millisecond comparison as createDate.
        final Object this$withdrawDate = this.getWithdrawDate();
        final Object other$withdrawDate = other.getWithdrawDate();
        if (this$withdrawDate == null ? other$withdrawDate != null : !this$withdrawDate.equals(other$withdrawDate))
            return false;
        final Object this$shopCode = this.getShopCode();
        final Object other$shopCode = other.getShopCode();
        if (this$shopCode == null ? other$shopCode != null : !this$shopCode.equals(other$shopCode)) return false;
        final Object this$shopName = this.getShopName();
        final Object other$shopName = other.getShopName();
        if (this$shopName == null ? other$shopName != null : !this$shopName.equals(other$shopName)) return false;
        final Object this$memberNo = this.getMemberNo();
        final Object other$memberNo = other.getMemberNo();
        if (this$memberNo == null ? other$memberNo != null : !this$memberNo.equals(other$memberNo)) return false;
        final Object this$memberName = this.getMemberName();
        final Object other$memberName = other.getMemberName();
        if (this$memberName == null ? other$memberName != null : !this$memberName.equals(other$memberName))
            return false;
        final Object this$mobile = this.getMobile();
        final Object other$mobile = other.getMobile();
        if (this$mobile == null ? other$mobile != null : !this$mobile.equals(other$mobile)) return false;
        final Object this$points = this.getPoints();
        final Object other$points = other.getPoints();
        // Points follow the same scale-sensitive rule as the other amounts.
        if (this$points == null ? other$points != null : !this$points.equals(other$points)) return false;
        final Object this$WithdrawMoney = this.getWithdrawMoney();
        final Object other$WithdrawMoney = other.getWithdrawMoney();
        if (this$WithdrawMoney == null ? other$WithdrawMoney != null : !this$WithdrawMoney.equals(other$WithdrawMoney))
            return false;
        // Reached only after every field pair has matched.
        return true;
    }

    /**
     * A subclass that adds fields must override this to accept only its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PointWithdrawVo;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, or 43 for null. With every field null: 1
        // gives 102, then 6061, 357642, 21100921 and 1244954382. The sixth step exceeds the int
        // range and wraps silently, which Java int arithmetic allows and which still gives equal
        // records equal hashes.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        // Every field is folded in, so any single setter call can change the hash. A record used
        // as a hash key must not be modified while stored.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $salesId = this.getSalesId();
        result = result * PRIME + ($salesId == null ? 43 : $salesId.hashCode());
        final Object $salesdepartId = this.getSalesdepartId();
        result = result * PRIME + ($salesdepartId == null ? 43 : $salesdepartId.hashCode());
        final Object $departName = this.getDepartName();
        result = result * PRIME + ($departName == null ? 43 : $departName.hashCode());
        final Object $departCode = this.getDepartCode();
        result = result * PRIME + ($departCode == null ? 43 : $departCode.hashCode());
        final Object $createDate = this.getCreateDate();
        result = result * PRIME + ($createDate == null ? 43 : $createDate.hashCode());
        final Object $cashierId = this.getCashierId();
        result = result * PRIME + ($cashierId == null ? 43 : $cashierId.hashCode());
        final Object $cashierNo = this.getCashierNo();
        result = result * PRIME + ($cashierNo == null ? 43 : $cashierNo.hashCode());
        final Object $cashierName = this.getCashierName();
        result = result * PRIME + ($cashierName == null ? 43 : $cashierName.hashCode());
        final Object $guideId = this.getGuideId();
        result = result * PRIME + ($guideId == null ? 43 : $guideId.hashCode());
        final Object $guideNo = this.getGuideNo();
        result = result * PRIME + ($guideNo == null ? 43 : $guideNo.hashCode());
        final Object $guideName = this.getGuideName();
        result = result * PRIME + ($guideName == null ? 43 : $guideName.hashCode());
        final Object $memberId = this.getMemberId();
        result = result * PRIME + ($memberId == null ? 43 : $memberId.hashCode());
        final Object $withdrawStatus = this.getWithdrawStatus();
        result = result * PRIME + ($withdrawStatus == null ? 43 : $withdrawStatus.hashCode());
        final Object $number = this.getNumber();
        // BigDecimal.hashCode depends on scale as well as value, which keeps it consistent with
        // the scale-sensitive equals.
        result = result * PRIME + ($number == null ? 43 : $number.hashCode());
        final Object $wholeRefund = this.getWholeRefund();
        result = result * PRIME + ($wholeRefund == null ? 43 : $wholeRefund.hashCode());
        final Object $salesChannelId = this.getSalesChannelId();
        result = result * PRIME + ($salesChannelId == null ? 43 : $salesChannelId.hashCode());
        final Object $salesChannelName = this.getSalesChannelName();
        result = result * PRIME + ($salesChannelName == null ? 43 : $salesChannelName.hashCode());
        final Object $realPay = this.getRealPay();
        result = result * PRIME + ($realPay == null ? 43 : $realPay.hashCode());
        final Object $exchangeMoney = this.getExchangeMoney();
        result = result * PRIME + ($exchangeMoney == null ? 43 : $exchangeMoney.hashCode());
        final Object $withdrawGuideId = this.getWithdrawGuideId();
        result = result * PRIME + ($withdrawGuideId == null ? 43 : $withdrawGuideId.hashCode());
        final Object $payWay = this.getPayWay();
        result = result * PRIME + ($payWay == null ? 43 : $payWay.hashCode());
        final Object $withdrawType = this.getWithdrawType();
        result = result * PRIME + ($withdrawType == null ? 43 : $withdrawType.hashCode());
        final Object $info = this.getInfo();
        result = result * PRIME + ($info == null ? 43 : $info.hashCode());
        final Object $withdrawDate = this.getWithdrawDate();
        // Date.hashCode derives from the millisecond instant, matching how equals compares dates.
        result = result * PRIME + ($withdrawDate == null ? 43 : $withdrawDate.hashCode());
        final Object $shopCode = this.getShopCode();
        result = result * PRIME + ($shopCode == null ? 43 : $shopCode.hashCode());
        final Object $shopName = this.getShopName();
        result = result * PRIME + ($shopName == null ? 43 : $shopName.hashCode());
        final Object $memberNo = this.getMemberNo();
        result = result * PRIME + ($memberNo == null ? 43 : $memberNo.hashCode());
        final Object $memberName = this.getMemberName();
        result = result * PRIME + ($memberName == null ? 43 : $memberName.hashCode());
        final Object $mobile = this.getMobile();
        result = result * PRIME + ($mobile == null ? 43 : $mobile.hashCode());
        final Object $points = this.getPoints();
        result = result * PRIME + ($points == null ? 43 : $points.hashCode());
        final Object $WithdrawMoney = this.getWithdrawMoney();
        result = result * PRIME + ($WithdrawMoney == null ? 43 : $WithdrawMoney.hashCode());
        // Fields are folded in the same order that equals compares them, so equal records always
        // produce the same value.
        return result;
    }

    @Override
    public String toString() {
        // Dates print through Date.toString, not the JSON pattern, and amounts through
        // BigDecimal.toString, which can use exponent notation. Null fields print as the word
        // null.
        return "PointWithdrawVo(id=" + this.getId() + ", salesId=" + this.getSalesId() + ", salesdepartId=" + this.getSalesdepartId() + ", departName=" + this.getDepartName() + ", departCode=" + this.getDepartCode() + ", createDate=" + this.getCreateDate() + ", cashierId=" + this.getCashierId() + ", cashierNo=" + this.getCashierNo() + ", cashierName=" + this.getCashierName() + ", guideId=" + this.getGuideId() + ", guideNo=" + this.getGuideNo() + ", guideName=" + this.getGuideName() + ", memberId=" + this.getMemberId() + ", withdrawStatus=" + this.getWithdrawStatus() + ", number=" + this.getNumber() + ", wholeRefund=" + this.getWholeRefund() + ", salesChannelId=" + this.getSalesChannelId() + ", salesChannelName=" + this.getSalesChannelName() + ", realPay=" + this.getRealPay() + ", exchangeMoney=" + this.getExchangeMoney() + ", withdrawGuideId=" + this.getWithdrawGuideId() + ", payWay=" + this.getPayWay() + ", withdrawType=" + this.getWithdrawType() + ", info=" + this.getInfo() + ", withdrawDate=" + this.getWithdrawDate() + ", shopCode=" + this.getShopCode() + ", shopName=" + this.getShopName() + ", memberNo=" + this.getMemberNo() + ", memberName=" + this.getMemberName() + ", mobile=" + this.getMobile() + ", points=" + this.getPoints() + ", WithdrawMoney=" + this.getWithdrawMoney() + ")";
    }
}
