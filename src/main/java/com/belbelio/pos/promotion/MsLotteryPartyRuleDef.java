/*
 * Holds one day-level rule row of a lottery gift rule: the execution date, the parent rule id,
 * overall and per-day counts, a turnover threshold, a probability and status flags. Fields are
 * exposed through plain getters and setters, and only the execution date carries serialization
 * formatting.
 */
package com.belbelio.pos.promotion;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 幸运礼日规则表
 */
public class MsLotteryPartyRuleDef extends DataEntity {

    /**
     * Fixed serialization version, compared on deserialization; change it only if the stored form
     * changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /** id */
    private String id;
    /** 执行日期：自动抽奖时，在当前日期，当前幸运礼下，没有数据，则随机产生n条数据插入（4，5周日或节日同等概率） */
    private Date executeDate;
    /** 会员抽奖规则主表id */
    private String ruleId;
    /** 幸运礼全部中奖次数 */
    private Integer cnt;
    /** 执行日期发放次数 */
    private Integer excuteDateSendCnt;
    /** 是否自动生成 0-否 1-是【全部门店公用】 */
    private Integer isUpdated;
    /** 营业额满多少送一次抽奖机会 */
    private Integer turnoverCnt;
    /** excuteDateSendTurnCnt */
    private Integer excuteDateSendTurnCnt;
    /** 概率(0-10000之间)，受每天剩余次数限制 */
    private Integer probability;
    /** 删除标志（0：正常；1:删除；2：审核；） */
    private Integer status;

    public MsLotteryPartyRuleDef() {
        super();
    }

    
    /**
     * When fastjson writes this object, the execution date comes out as day, month and year only,
     * so any time of day held in the Date is not written.
     */
    @JSONField(format = "yyyy-MM-dd")
	public Date getExecuteDate() {
		return executeDate;
	}


	public void setExecuteDate(Date executeDate) {
		this.executeDate = executeDate;
	}


	public String getRuleId() {
        return ruleId;
    }
    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * All counts here are boxed Integers that stay null until set, so a caller that unboxes one
     * before it is set gets a NullPointerException.
     */
    public Integer getCnt() {
        return cnt;
    }
    public void setCnt(Integer cnt) {
        this.cnt = cnt;
    }

    public Integer getIsUpdated() {
        return isUpdated;
    }
    public void setIsUpdated(Integer isUpdated) {
        this.isUpdated = isUpdated;
    }

    /**
     * Returns the value exactly as set; nothing here checks it against the 0 to 10000 range
     * described on the field, and it may be null.
     */
    public Integer getProbability() {
        return probability;
    }
    public void setProbability(Integer probability) {
        this.probability = probability;
    }

    public Integer getStatus() {
        return status;
    }
    public void setStatus(Integer status) {
        this.status = status;
    }

    
	public Integer getExcuteDateSendCnt() {
		return excuteDateSendCnt;
	}


	public void setExcuteDateSendCnt(Integer excuteDateSendCnt) {
		this.excuteDateSendCnt = excuteDateSendCnt;
	}


	public Integer getTurnoverCnt() {
		return turnoverCnt;
	}


	public void setTurnoverCnt(Integer turnoverCnt) {
		this.turnoverCnt = turnoverCnt;
	}


	public Integer getExcuteDateSendTurnCnt() {
		return excuteDateSendTurnCnt;
	}


	public void setExcuteDateSendTurnCnt(Integer excuteDateSendTurnCnt) {
		this.excuteDateSendTurnCnt = excuteDateSendTurnCnt;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}
}
