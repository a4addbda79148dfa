/*
 * Keeps one sold super-member card as a plain bean. It records who bought the card, which guide
 * and cashier handled it, its money amounts, its life dates and status, and the grade settings for
 * spending, activation, purchase window, validity and reconciliation. There is no logic: every
 * getter returns its field and every setter overwrites it without checks, so null, empty or
 * unknown codes are stored as given. Most codes are strings and are compared as text. Fastjson
 * reads the @JSONField on the five date getters when it writes the object as JSON.
 */
package com.belbelio.pos.supermember;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 超级会员卡
 */
public class MsSuperMemberInstance extends DataEntity {
    /**
     * Java serialization compares this value with the one stored in a serialized copy; changing it
     * makes copies written earlier fail to load, so keep it while the fields stay compatible.
     */
    private static final long serialVersionUID = 1828822024200436513L;
    // 主键
    private String id;
    // 付款单据号
    private String paySalesNo;
    // 会员ID
    private String memberId;
    // 会员等级
    private String memberLevelId;
    // 会员卡号
    private String memberNo;
    // 会员名称
    private String memberName;
    // 会员手机号
    private String memberMobile;
    // 导购ID
    private String guideId;
    // 导购部门ID
    private String exOfficeId;
    // 导购工号
    private String guideNo;
    // 导购姓名
    private String guideName;
    // 卡价格
    private Long price;
    // 支付时间
    private Date payDate;
    // 生效时间
    private Date effectiveDate;
    // 失效时间
    private Date invalidateDate;
    // 发展门店ID
    private String officeId;
    // 折扣金额
    private Long discountMoney;
    // 返券金额
    private Long ticketMoney;
    // 类型 -- 1:售卖,2:续费,3:升级
    private String saleType;
    // 实例状态 -- 1:正常,2:过期,3:升级废除,9:退款作废
    private String instanceStatus;
    // 超级会员ID
    private String superGradeId;
    // 名称
    private String gradeName;
    // 会员价 -- 100.00
    private String gradePrice;
    // 当月消费额度，单位：分
    private Long consumeLimit;
    // 超出消费自费比例，例：170 即 170%
    private BigDecimal outLimitScale;
    // 激活方式 1：首次消费、2：立即生效
    private String activeMode;
    // 允许购买渠道，例：‘pos,wechat,taobao’
    private String buyChannel;
    // 开始购买时间 ，例：09:30:00
    private Date buyStartDate;
    // 结束购买时间 ，例：23:59:59
    private Date buyEndDate;
    // 使用有效期单位，1：日、2：周、3：月、4：年
    private String validateUnit;
    // 使用时间长度，例：180
    private Long validateCount;
    // 对账方式: 1-自然月、2-购卡日信用期、3-购卡日签到制
    private String accountMode;
    // 对账方式步进值, 自然月填0，信用期和签到制此字段有效。
    private Long accountModeStep;
    // 是否升级，1：否、2：是
    private String isComeOn;
    // 是否允许中断
    private String isBreak;
    // 附加介绍
    private String description;
    // 对账日
    private Integer accountDay;
    // 生效时间描述，例：现在卖出至现在隔一小时生效
    private String validTime;
    // 原超级会员实例ID
    private String orgInstanceId;
    private String cashierNo;// 收银员号
    private String cashierName;// 收银员名称

    public String getCashierNo() {
        return cashierNo;
    }

    public void setCashierNo(String cashierNo) {
        this.cashierNo = cashierNo;
    }

    public String getCashierName() {
        return cashierName;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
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

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    /**
     * Price, discountMoney and ticketMoney are whole-number Long values, while gradePrice is text
     * with two decimals, so moving between them needs an explicit conversion; as boxed values they
     * may be null and throw NullPointerException if unboxed in arithmetic.
     */
    public Long getPrice() {
        return price;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    /**
     * Fastjson writes this date as text in the pattern yyyy-MM-dd HH:mm:ss, where HH is the
     * 24-hour field, so 2 p.m. comes out as 14:00:00.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    /**
     * Written in the same pattern as the pay date; nothing here checks that it precedes
     * getInvalidateDate, so a reversed pair is stored unchanged.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getInvalidateDate() {
        return invalidateDate;
    }

    public void setInvalidateDate(Date invalidateDate) {
        this.invalidateDate = invalidateDate;
    }

    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    public Long getDiscountMoney() {
        return discountMoney;
    }

    public void setDiscountMoney(Long discountMoney) {
        this.discountMoney = discountMoney;
    }

    /**
     * Values are text codes, so test them with equals on "1", "2" or "3" rather than by parsing;
     * any other text is stored unchanged.
     */
    public String getSaleType() {
        return saleType;
    }

    public void setSaleType(String saleType) {
        this.saleType = saleType;
    }

    /**
     * The codes are 1, 2, 3 and 9, not a dense range, so a check such as value <= 3 leaves out the
     * refund-voided state.
     */
    public String getInstanceStatus() {
        return instanceStatus;
    }

    public void setInstanceStatus(String instanceStatus) {
        this.instanceStatus = instanceStatus;
    }

    public String getSuperGradeId() {
        return superGradeId;
    }

    public void setSuperGradeId(String superGradeId) {
        this.superGradeId = superGradeId;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    /**
     * Text such as 100.00, unlike the Long price; parse it, for example with new BigDecimal,
     * before any arithmetic, since string comparison would put 90.00 after 100.00.
     */
    public String getGradePrice() {
        return gradePrice;
    }

    public void setGradePrice(String gradePrice) {
        this.gradePrice = gradePrice;
    }

    /**
     * The limit is in fen, so 10000 stands for 100.00 yuan; compare it only with other amounts in
     * fen.
     */
    public Long getConsumeLimit() {
        return consumeLimit;
    }

    public void setConsumeLimit(Long consumeLimit) {
        this.consumeLimit = consumeLimit;
    }

    /**
     * A percentage rather than a factor: 170 means 170%, so divide by 100 to get 1.7 before
     * multiplying an amount by it.
     */
    public BigDecimal getOutLimitScale() {
        return outLimitScale;
    }

    public void setOutLimitScale(BigDecimal outLimitScale) {
        this.outLimitScale = outLimitScale;
    }

    public String getActiveMode() {
        return activeMode;
    }

    public void setActiveMode(String activeMode) {
        this.activeMode = activeMode;
    }

    /**
     * One comma-separated string such as pos,wechat,taobao; split on commas to test a channel,
     * because a plain contains check would also match a channel whose name holds another as a
     * part.
     */
    public String getBuyChannel() {
        return buyChannel;
    }

    public void setBuyChannel(String buyChannel) {
        this.buyChannel = buyChannel;
    }

    /**
     * Written with the full date-time pattern even though the field note gives only a time of day
     * such as 09:30:00; together with getBuyEndDate it bounds when the card may be bought.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getBuyStartDate() {
        return buyStartDate;
    }

    public void setBuyStartDate(Date buyStartDate) {
        this.buyStartDate = buyStartDate;
    }

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getBuyEndDate() {
        return buyEndDate;
    }

    public void setBuyEndDate(Date buyEndDate) {
        this.buyEndDate = buyEndDate;
    }

    /**
     * Read together with validateCount: unit 1 with count 180 means 180 days, while unit 3 with
     * the same count means 180 months.
     */
    public String getValidateUnit() {
        return validateUnit;
    }

    public void setValidateUnit(String validateUnit) {
        this.validateUnit = validateUnit;
    }

    public Long getValidateCount() {
        return validateCount;
    }

    public void setValidateCount(Long validateCount) {
        this.validateCount = validateCount;
    }

    public String getAccountMode() {
        return accountMode;
    }

    public void setAccountMode(String accountMode) {
        this.accountMode = accountMode;
    }

    /**
     * Under account mode 1 this is 0 and carries no meaning; nothing here enforces that, so a
     * nonzero step is stored as given.
     */
    public Long getAccountModeStep() {
        return accountModeStep;
    }

    public void setAccountModeStep(Long accountModeStep) {
        this.accountModeStep = accountModeStep;
    }

    /**
     * Uses 1 for no and 2 for yes rather than 0 and 1, so a value of "1" means not upgraded.
     */
    public String getIsComeOn() {
        return isComeOn;
    }

    public void setIsComeOn(String isComeOn) {
        this.isComeOn = isComeOn;
    }

    public String getIsBreak() {
        return isBreak;
    }

    public void setIsBreak(String isBreak) {
        this.isBreak = isBreak;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPaySalesNo() {
        return paySalesNo;
    }

    public void setPaySalesNo(String paySalesNo) {
        this.paySalesNo = paySalesNo;
    }

    public String getValidTime() {
        return validTime;
    }

    public void setValidTime(String validTime) {
        this.validTime = validTime;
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

    public String getGuideNo() {
        return guideNo;
    }

    public void setGuideNo(String guideNo) {
        this.guideNo = guideNo;
    }

    public String getGuideName() {
        return guideName;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    public Integer getAccountDay() {
        return accountDay;
    }

    public void setAccountDay(Integer accountDay) {
        this.accountDay = accountDay;
    }

    public String getMemberLevelId() {
        return memberLevelId;
    }

    public void setMemberLevelId(String memberLevelId) {
        this.memberLevelId = memberLevelId;
    }

    public String getExOfficeId() {
        return exOfficeId;
    }

    public void setExOfficeId(String exOfficeId) {
        this.exOfficeId = exOfficeId;
    }

    /**
     * Holds another instance's id; nothing here checks that it exists or that it differs from this
     * record's own id.
     */
    public String getOrgInstanceId() {
        return orgInstanceId;
    }

    public void setOrgInstanceId(String orgInstanceId) {
        this.orgInstanceId = orgInstanceId;
    }

    /**
     * MsSuperMemberInstanceTicketApportion rows refer back to this record through instanceId and
     * hold their money as BigDecimal, so converting between them and this Long needs a fixed scale
     * and rounding.
     */
    public Long getTicketMoney() {
        return ticketMoney;
    }

    public void setTicketMoney(Long ticketMoney) {
        this.ticketMoney = ticketMoney;
    }
}
