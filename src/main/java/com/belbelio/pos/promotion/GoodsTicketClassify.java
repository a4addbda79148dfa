/*
 * Holds one electronic voucher class as a mutable bean. It carries the face value and how that
 * value changes, the issue and use windows, the issued, used and received counters, the send, use,
 * share and lottery rule ids, and the store and goods limits. Each field is reached through a
 * getter and setter that store and return it with no checks, so callers must keep the values
 * consistent with each other. The one exception is objectCreateTime, which is fixed when the
 * object is built. The same type also nests concrete voucher instances through ticketInstanceList.
 */
package com.belbelio.pos.promotion;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Extends DataEntity, so instances also carry whatever that base declares; the fields below add
 * the voucher class data on top.
 */
public class GoodsTicketClassify extends DataEntity{
    /**
     * A fixed serial version id lets Java serialization accept streams written by builds that
     * declared the same id, even after fields here are added or removed.
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Record key, kept apart from the voucher number in no and from classifyNo and classId; the
	 * class never relates these strings to each other.
	 */
	private String id;
	
	//电子券编号
	private String no;

    /**
     * The money values in this block (moneyMode, moneyChange, money) are Strings, so any
     * arithmetic needs parsing by the caller, and a null or non-numeric value is stored without
     * complaint.
     */
    private String name;
    //面值
    private String moneyMode;
    //面值变动方式
    private String moneyChange;
    //金额
    private String money;
    
    private String info;
    //电子券分类
    private String classifyMode;
    //是否为电子券分类1数字券0非数字券
    private String isDigital;
    //发放方式
    private String type;
    //图片id
    private String pictureId;
    //商品id
    private String goodsId;
    //券开始时间
    private Date startTime;
    //券结束时间
    private Date endTime;

    //发放开始时间
	private Date sendStartTime;

	//发放结束时间
	private Date sendEndtime;
	//定时表达式
	private String cronTime;
	//已发放数量
	private int sendedNum;
	//可用张数
	private long usableNumber;
	//有效期方式
	private String effMode;
	//使用期单位
	private String effUnit;
	//有效期数量
	private String effCount;
	//零售售买
	private String isRetail;
	//跨店使用
	private String useOnly;
	//已使用数量
	private long usedNumber;

	private String rejectProm;
	//领取数量
	private long recieveNumber;

	/**
	 * Extension string with no meaning given in this class; its accessors come straight after it,
	 * ahead of the later field declarations, which Java allows.
	 */
	private String exField2;
	
	public String getExField2() {
		return exField2;
	}

	public void setExField2(String exField2) {
		this.exField2 = exField2;
	}

	//总数量
	private long totalNumber;
	//电子券总量
	private long number;
	//发放规则编号
	private String sendRuleId;
	//使用规则编号
	private String useRuleId;

	//分配规则编号
	private String shareRuleId;

	//抽奖规则编号
	private String lotteryRuleId;
	//手动标识 1:表示手动发放
	private String sendFlag;
	//是否可以打印
	private String print;
	//本批次编号
	private String series;
	//类型
	private String sendType;
	//起送金额
	private BigDecimal sendFullMoney;
	//起送数量
	private BigDecimal sendFullNum;

	//原始面值
	private String oriMoney;

	//起用金额
	private BigDecimal fullMoney;
	//起用数量
	private BigDecimal fullNum;
	//渠道<br>后台生成,微信,支付宝,美团,大众点评
	private String channel;
	//面值递增方式<br>不递增,每次递增,分段递增
	private String increase;
	//递增方式
	private String useIncrease;
	/**
	 * Like every primitive long counter here, this reads 0 when never set, so 0 cannot be told
	 * apart from "not provided"; recycleValue, declared as Long, can be null instead.
	 */
	private long useIncreaseMultiple;
	//面值折扣比例
	private BigDecimal discountRatio;
	//折扣
	private String isDiscount;
	//使用门店方式
	private String useDepartMode;
	//指定的使用门店编号列表（以逗号分隔）
	private String appointUseDepart;
	//可赠送数量
	private long sendNum;
	//会员可赠送数量
	private long memberSendNum;
	//递增倍数
	private long increaseMultiple;
	//发放时可使用
	private String sendWhenUse;
	/**
	 * By name, this is the issue-side counterpart of useDepartMode and appointUseDepart; both
	 * pairs are plain strings, and nothing checks one against the other.
	 */
	private String sendDepartMode;
	private String appointSendDepart;
	//状态
	private String status;

	private long astrictShopNum;
	private String deductionGoodsType;

	private String deductionGoodsOutWay;
	//抵扣商品id,多个以逗号拼接
	private String deductionGoodsIds;
	
	private String deductionPackGoodsIds;
	
	private String deductionTicketUseType;
	/**
	 * Separate from status; setting one never changes the other, so code that reads both must keep
	 * them in step.
	 */
	private String ticketStatus;
	private String classifyNo;
	//卷管理来源渠道
	private String manageSource;
	
	/**
	 * The recycle flag is a String and its value a nullable Long; the class does not tie one to
	 * the other, so a value may be present while the flag is off.
	 */
	private String recycleEnabled;
	private Long recycleValue;
	
	//券实例
	private String ticketInstanceNo;
	private String ticketInstanceId;
	private String classId;
	
	/**
	 * Nests objects of this same type as voucher instances, so a class object can carry its issued
	 * instances. The list stays null until a setter call supplies it.
	 */
	private List<GoodsTicketClassify> ticketInstanceList;

	private String exField4;

	public String getTicketInstanceNo() {
		return ticketInstanceNo;
	}

	public void setTicketInstanceNo(String ticketInstanceNo) {
		this.ticketInstanceNo = ticketInstanceNo;
	}

	public String getTicketInstanceId() {
		return ticketInstanceId;
	}

	public void setTicketInstanceId(String ticketInstanceId) {
		this.ticketInstanceId = ticketInstanceId;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getExField4() {
		return exField4;
	}

	public void setExField4(String exField4) {
		this.exField4 = exField4;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
	 * this object's contents; it may return null.
	 */
	public List<GoodsTicketClassify> getTicketInstanceList() {
		return ticketInstanceList;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list show
	 * through this object.
	 */
	public void setTicketInstanceList(List<GoodsTicketClassify> ticketInstanceList) {
		this.ticketInstanceList = ticketInstanceList;
	}

	public String getClassifyNo() {
		return classifyNo;
	}

	public void setClassifyNo(String classifyNo) {
		this.classifyNo = classifyNo;
	}

	public String getTicketStatus() {
		return ticketStatus;
	}

	public void setTicketStatus(String ticketStatus) {
		this.ticketStatus = ticketStatus;
	}

	public String getDeductionGoodsType() {
		return deductionGoodsType;
	}

	public void setDeductionGoodsType(String deductionGoodsType) {
		this.deductionGoodsType = deductionGoodsType;
	}

	public String getDeductionGoodsOutWay() {
		return deductionGoodsOutWay;
	}

	public void setDeductionGoodsOutWay(String deductionGoodsOutWay) {
		this.deductionGoodsOutWay = deductionGoodsOutWay;
	}

	public String getDeductionGoodsIds() {
		return deductionGoodsIds;
	}

	public void setDeductionGoodsIds(String deductionGoodsIds) {
		this.deductionGoodsIds = deductionGoodsIds;
	}

	public String getDeductionPackGoodsIds() {
		return deductionPackGoodsIds;
	}

	public void setDeductionPackGoodsIds(String deductionPackGoodsIds) {
		this.deductionPackGoodsIds = deductionPackGoodsIds;
	}

	public String getDeductionTicketUseType() {
		return deductionTicketUseType;
	}

	public void setDeductionTicketUseType(String deductionTicketUseType) {
		this.deductionTicketUseType = deductionTicketUseType;
	}

	public long getSendNum() {
		return sendNum;
	}

	public void setSendNum(long sendNum) {
		this.sendNum = sendNum;
	}

	public long getMemberSendNum() {
		return memberSendNum;
	}

	public void setMemberSendNum(long memberSendNum) {
		this.memberSendNum = memberSendNum;
	}

	public long getIncreaseMultiple() {
		return increaseMultiple;
	}

	public void setIncreaseMultiple(long increaseMultiple) {
		this.increaseMultiple = increaseMultiple;
	}

	public String getIncrease() {
		return increase;
	}

	public void setIncrease(String increase) {
		this.increase = increase;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Per the field note, "1" marks a digital voucher and "0" a non-digital one, but the setter
	 * accepts any string, including null.
	 */
	public String getIsDigital() {
		return isDigital;
	}

	public void setIsDigital(String isDigital) {
		this.isDigital = isDigital;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPictureId() {
		return pictureId;
	}

	public void setPictureId(String pictureId) {
		this.pictureId = pictureId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * The fastjson format makes this date serialize as text in that pattern, so a time of 2:05:07
	 * pm appears as 14:05:07 after the date part, not as a number.
	 */
	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getSendStartTime() {
		return sendStartTime;
	}

	public void setSendStartTime(Date sendStartTime) {
		this.sendStartTime = sendStartTime;
	}

	/**
	 * The lower-case "t" in this accessor name sets the bean property name to sendEndtime;
	 * renaming it changes the JSON key that is read and written.
	 */
	public Date getSendEndtime() {
		return sendEndtime;
	}

	public void setSendEndtime(Date sendEndtime) {
		this.sendEndtime = sendEndtime;
	}

	/**
	 * The schedule expression is held as raw text and is never parsed or validated here.
	 */
	public String getCronTime() {
		return cronTime;
	}
	public void setCronTime(String cronTime) {
		this.cronTime = cronTime;
	}
	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public long getUsableNumber() {
		return usableNumber;
	}

	public void setUsableNumber(long usableNumber) {
		this.usableNumber = usableNumber;
	}

	public long getUsedNumber() {
		return usedNumber;
	}

	public void setUsedNumber(long usedNumber) {
		this.usedNumber = usedNumber;
	}

	/**
	 * The property name follows this spelling (recieveNumber), so any serialized key matches it
	 * exactly.
	 */
	public long getRecieveNumber() {
		return recieveNumber;
	}

	public void setRecieveNumber(long recieveNumber) {
		this.recieveNumber = recieveNumber;
	}

	/**
	 * totalNumber and number are two independent counters; nothing here keeps them equal or
	 * ordered.
	 */
	public long getTotalNumber() {
		return totalNumber;
	}

	public void setTotalNumber(long totalNumber) {
		this.totalNumber = totalNumber;
	}

	/**
	 * Held as int, unlike the long counters, so its range is narrower than theirs.
	 */
	public int getSendedNum() {
		return sendedNum;
	}

	public void setSendedNum(int sendedNum) {
		this.sendedNum = sendedNum;
	}

	public String getSendRuleId() {
		return sendRuleId;
	}

	public void setSendRuleId(String sendRuleId) {
		this.sendRuleId = sendRuleId;
	}

	public String getUseRuleId() {
		return useRuleId;
	}

	public void setUseRuleId(String useRuleId) {
		this.useRuleId = useRuleId;
	}

	public String getShareRuleId() {
		return shareRuleId;
	}

	public void setShareRuleId(String shareRuleId) {
		this.shareRuleId = shareRuleId;
	}

	/**
	 * Only "1" has a noted meaning (manual issue); any other value, or null, is stored as given.
	 */
	public String getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(String sendFlag) {
		this.sendFlag = sendFlag;
	}

	public String getSendType() {
		return sendType;
	}

	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	public BigDecimal getSendFullMoney() {
		return sendFullMoney;
	}

	public void setSendFullMoney(BigDecimal sendFullMoney) {
		this.sendFullMoney = sendFullMoney;
	}

	public BigDecimal getSendFullNum() {
		return sendFullNum;
	}

	public void setSendFullNum(BigDecimal sendFullNum) {
		this.sendFullNum = sendFullNum;
	}

	public BigDecimal getFullMoney() {
		return fullMoney;
	}

	public void setFullMoney(BigDecimal fullMoney) {
		this.fullMoney = fullMoney;
	}

	public BigDecimal getFullNum() {
		return fullNum;
	}

	public void setFullNum(BigDecimal fullNum) {
		this.fullNum = fullNum;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getPrint() {
		return print;
	}

	public void setPrint(String print) {
		this.print = print;
	}

	public String getUseIncrease() {
		return useIncrease;
	}

	public void setUseIncrease(String useIncrease) {
		this.useIncrease = useIncrease;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public String getLotteryRuleId() {
		return lotteryRuleId;
	}

	public void setLotteryRuleId(String lotteryRuleId) {
		this.lotteryRuleId = lotteryRuleId;
	}

	public String getEffMode() {
		return effMode;
	}

	public void setEffMode(String effMode) {
		this.effMode = effMode;
	}

	public String getEffUnit() {
		return effUnit;
	}

	public void setEffUnit(String effUnit) {
		this.effUnit = effUnit;
	}

	public String getEffCount() {
		return effCount;
	}

	public void setEffCount(String effCount) {
		this.effCount = effCount;
	}

	public String getUseDepartMode() {
		return useDepartMode;
	}

	public void setUseDepartMode(String useDepartMode) {
		this.useDepartMode = useDepartMode;
	}

	/**
	 * Returns the raw comma-separated store list; callers must split it, and an empty or null
	 * value is passed through unchanged.
	 */
	public String getAppointUseDepart() {
		return appointUseDepart;
	}

	public void setAppointUseDepart(String appointUseDepart) {
		this.appointUseDepart = appointUseDepart;
	}

	public String getMoneyMode() {
		return moneyMode;
	}

	public void setMoneyMode(String moneyMode) {
		this.moneyMode = moneyMode;
	}

	public String getMoneyChange() {
		return moneyChange;
	}

	public void setMoneyChange(String moneyChange) {
		this.moneyChange = moneyChange;
	}

	public String getOriMoney() {
		return oriMoney;
	}

	public void setOriMoney(String oriMoney) {
		this.oriMoney = oriMoney;
	}

	public long getUseIncreaseMultiple() {
		return useIncreaseMultiple;
	}

	public void setUseIncreaseMultiple(long useIncreaseMultiple) {
		this.useIncreaseMultiple = useIncreaseMultiple;
	}

	public String getSendWhenUse() {
		return sendWhenUse;
	}

	public void setSendWhenUse(String sendWhenUse) {
		this.sendWhenUse = sendWhenUse;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getSendDepartMode() {
		return sendDepartMode;
	}

	public void setSendDepartMode(String sendDepartMode) {
		this.sendDepartMode = sendDepartMode;
	}

	public String getAppointSendDepart() {
		return appointSendDepart;
	}

	public void setAppointSendDepart(String appointSendDepart) {
		this.appointSendDepart = appointSendDepart;
	}

	/**
	 * May be null when never set, so callers doing BigDecimal arithmetic need a null check first.
	 */
	public BigDecimal getDiscountRatio() {
		return discountRatio;
	}

	public void setDiscountRatio(BigDecimal discountRatio) {
		this.discountRatio = discountRatio;
	}

	public String getIsDiscount() {
		return isDiscount;
	}

	public void setIsDiscount(String isDiscount) {
		this.isDiscount = isDiscount;
	}

	public String getIsRetail() {
		return isRetail;
	}

	public void setIsRetail(String isRetail) {
		this.isRetail = isRetail;
	}

	public String getClassifyMode() {
		return classifyMode;
	}

	public void setClassifyMode(String classifyMode) {
		this.classifyMode = classifyMode;
	}

	public String getUseOnly() {
		return useOnly;
	}

	public void setUseOnly(String useOnly) {
		this.useOnly = useOnly;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRejectProm() {
		return rejectProm;
	}

	public void setRejectProm(String rejectProm) {
		this.rejectProm = rejectProm;
	}

	public long getAstrictShopNum() {
		return astrictShopNum;
	}

	public void setAstrictShopNum(long astrictShopNum) {
		this.astrictShopNum = astrictShopNum;
	}

	/**
	 * Set once from the system clock during construction and never reassignable; for example, two
	 * objects built 5 ms apart differ here by 5.
	 */
	private final Long objectCreateTime = System.currentTimeMillis();

	/**
	 * There is no setter, so callers can only read the creation stamp; it is boxed but not null
	 * after construction.
	 */
	public Long getObjectCreateTime() {
		return objectCreateTime;
	}

	public String getRecycleEnabled() {
		return recycleEnabled;
	}

	public void setRecycleEnabled(String recycleEnabled) {
		this.recycleEnabled = recycleEnabled;
	}

	/**
	 * Can return null; assigning the result to a primitive long then throws a NullPointerException
	 * on unboxing.
	 */
	public Long getRecycleValue() {
		return recycleValue;
	}

	public void setRecycleValue(Long recycleValue) {
		this.recycleValue = recycleValue;
	}
}
