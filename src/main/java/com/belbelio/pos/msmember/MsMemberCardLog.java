/*
 * Holds one member-card or account operation log entry: the member, operator and guide involved,
 * the card and account book, how it was paid, and before/after snapshots of total balance,
 * recharge balance, gift balance and credit alongside the amounts used. Every field is a plain
 * property behind a getter and setter. Nothing here computes an after value from a before value
 * and an amount, so whoever fills the entry must set each snapshot to match. All numeric fields
 * are boxed Long and start null, so a figure that was never set can be told apart from zero.
 */
package com.belbelio.pos.msmember;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

public class MsMemberCardLog extends DataEntity {
	/**
	 * Java serialization identifier; changing it stops entries serialized under the old value from
	 * being read back.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String memberId;//会员ＩＤ
	private String memberNo;//会员编号
    /**
     * No code ties beforeBalance, rechargeAmount, giftAmount and afterBalance together: setting
     * beforeBalance to 100 and rechargeAmount to 50 leaves afterBalance null, not 150, until it is
     * set explicitly.
     */
    private Long beforeBalance;//操作前余额
    private Long rechargeAmount;//充值金额
    private Long afterBalance;//操作后余额
    private String operType;//操作类型
    private Long giftAmount;//赠送余额（冗余）
    private String payType;//支付类型
    private String paySeq;//结算号
    private String officeId;//归属部门
	/**
	 * The Date setters keep the caller's object and the getters hand the same object back, so
	 * changing a returned Date also changes this entry.
	 */
	private Date beginTime;//开始时间
	private Date endTime;//结束时间
	private String memberName;//会员名称
	private String officeName;//归属部门
    private Long pocketMoney;//零花金
    private String cardId;//会员卡信息
    private String guideId;
    private String guideNo;
    private String guideName;
    private String acctDefId;//账本id
    private String acctBookName;//账本名称
    /**
     * Kept apart from useGiftBalance, and no field holds their sum; a caller needing the total
     * paid adds them itself, for example 30 from recharge plus 20 from gift is 50.
     */
    private Long useRechargeBalance;//支付储值金
    private Long useGiftBalance;//支付赠送金
    /**
     * The recharge and gift before/after pairs are independent of beforeBalance and afterBalance;
     * nothing checks that the two sub-balances add up to the total.
     */
    private Long beforeRechargeBalance;//操作前储值金
    private Long afterRechargeBalance;//操作后储值金
    private Long beforeGiftBalance;//操作前赠送金
    private Long afterGiftBalance;//操作后赠送金
    private String acctType;//账本类型
    /**
     * Same pattern as the balances: a beforeCredit of 200 and a useCredit of 80 leave afterCredit
     * null until the caller sets it, say to 120.
     */
    private Long beforeCredit;//操作前积分
	private Long useCredit;//使用积分
	private Long afterCredit;//操作后积分
	private String exField4;
    private String exField5;
    private String user;//操作员代码
    /**
     * Stored independently of acctDefId; nothing here links an account id to an account book
     * definition id.
     */
    private String acctId;//会员账户id

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Returns whatever was last set; this class never generates an id.
     */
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

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public Long getBeforeBalance() {
        return beforeBalance;
    }

    public void setBeforeBalance(Long beforeBalance) {
        this.beforeBalance = beforeBalance;
    }

    public Long getRechargeAmount() {
        return rechargeAmount;
    }

    public void setRechargeAmount(Long rechargeAmount) {
        this.rechargeAmount = rechargeAmount;
    }

    public Long getAfterBalance() {
        return afterBalance;
    }

    public void setAfterBalance(Long afterBalance) {
        this.afterBalance = afterBalance;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    public Long getGiftAmount() {
        return giftAmount;
    }

    public void setGiftAmount(Long giftAmount) {
        this.giftAmount = giftAmount;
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

    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

	public Date getBeginTime() {
		return beginTime;
	}

	/**
	 * A null argument clears the start time; no copy of the given Date is made.
	 */
	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	/**
	 * Does not compare against beginTime, so an end time earlier than the start is accepted as
	 * given.
	 */
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}
    /**
     * officeName and officeId are set separately, and nothing keeps the name matching the id.
     */
    public String getOfficeName() {
        return officeName;
    }
    public void setOfficeName(String officeName) {
        this.officeName = officeName;
    }

    public Long getPocketMoney() {
        return pocketMoney;
    }

    public void setPocketMoney(Long pocketMoney) {
        this.pocketMoney = pocketMoney;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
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

    public String getAcctDefId() {
        return acctDefId;
    }

    public void setAcctDefId(String acctDefId) {
        this.acctDefId = acctDefId;
    }

    public String getAcctBookName() {
        return acctBookName;
    }

    public void setAcctBookName(String acctBookName) {
        this.acctBookName = acctBookName;
    }

    /**
     * Null means the amount was never set, which differs from an explicit 0L for "nothing used".
     */
    public Long getUseRechargeBalance() {
        return useRechargeBalance;
    }

    public void setUseRechargeBalance(Long useRechargeBalance) {
        this.useRechargeBalance = useRechargeBalance;
    }

    public Long getUseGiftBalance() {
        return useGiftBalance;
    }

    public void setUseGiftBalance(Long useGiftBalance) {
        this.useGiftBalance = useGiftBalance;
    }

    public String getAcctType() {
        return acctType;
    }

    public void setAcctType(String acctType) {
        this.acctType = acctType;
    }

    public Long getBeforeCredit() {
        return beforeCredit;
    }

    public void setBeforeCredit(Long beforeCredit) {
        this.beforeCredit = beforeCredit;
    }

    public Long getUseCredit() {
        return useCredit;
    }

    public void setUseCredit(Long useCredit) {
        this.useCredit = useCredit;
    }

    /**
     * Like every other numeric getter here, this can return null, so callers must check before
     * unboxing to long.
     */
    public Long getAfterCredit() {
        return afterCredit;
    }

    public void setAfterCredit(Long afterCredit) {
        this.afterCredit = afterCredit;
    }

    public String getExField4() {
        return exField4;
    }

    public void setExField4(String exField4) {
        this.exField4 = exField4;
    }

	public Long getBeforeRechargeBalance() {
		return beforeRechargeBalance;
	}

	public void setBeforeRechargeBalance(Long beforeRechargeBalance) {
		this.beforeRechargeBalance = beforeRechargeBalance;
	}

	public Long getAfterRechargeBalance() {
		return afterRechargeBalance;
	}

	public void setAfterRechargeBalance(Long afterRechargeBalance) {
		this.afterRechargeBalance = afterRechargeBalance;
	}

	public Long getBeforeGiftBalance() {
		return beforeGiftBalance;
	}

	public void setBeforeGiftBalance(Long beforeGiftBalance) {
		this.beforeGiftBalance = beforeGiftBalance;
	}

	public Long getAfterGiftBalance() {
		return afterGiftBalance;
	}

	public void setAfterGiftBalance(Long afterGiftBalance) {
		this.afterGiftBalance = afterGiftBalance;
	}

    public String getAcctId() {
        return acctId;
    }

    public void setAcctId(String acctId) {
        this.acctId = acctId;
    }

    /**
     * The value is stored and returned unchanged; no code in this class reads it.
     */
    public String getExField5() {
        return exField5;
    }

    public void setExField5(String exField5) {
        this.exField5 = exField5;
    }
}
