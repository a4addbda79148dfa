/*
 * Holds one record of a member gaining a ticket through a lottery: the rule flow, the member, the
 * ticket and the gain date, plus its own id. Each instance field is read and written only through
 * its getter and setter, with no checks or defaults.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 抽奖得券记录
 */
public class MsLotteryGainTicketRecord extends DataEntity {

    /**
     * Fixed serialization version, compared on deserialization, so it needs changing only if the
     * stored form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /** id */
    private String id;
    /** 幸运礼规则流程id */
    private String ruleFlowId;
    /** 会员id */
    private String memberId;
    /** 券id */
    private String ticketId;
    /** 当前得奖日期 */
    private Date gainDate;

    public MsLotteryGainTicketRecord() {
        super();
    }


    public String getRuleFlowId() {
        return ruleFlowId;
    }
    public void setRuleFlowId(String ruleFlowId) {
        this.ruleFlowId = ruleFlowId;
    }

    public String getMemberId() {
        return memberId;
    }
    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getTicketId() {
        return ticketId;
    }
    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it changes this record too.
     */
    public Date getGainDate() {
        return gainDate;
    }
    public void setGainDate(Date gainDate) {
        this.gainDate = gainDate;
    }

	

	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}
}
