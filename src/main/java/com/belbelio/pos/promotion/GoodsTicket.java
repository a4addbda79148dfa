/*
 * Models one coupon as a flat bean: identity and type, face value or discount, status, owner, how
 * and where it was issued, the rules for issuing, using and sharing it, thresholds, recycle
 * settings on return, and validity and usage times. It also holds the goods the coupon can be used
 * on and the sales detail ids its value is spread over. There is no logic beyond accessors;
 * status, mode and flag values are plain strings, and amounts mix String, Long and BigDecimal, so
 * callers convert them.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 优惠券
 */
public class GoodsTicket extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	// 券号
	private String no;
	// 券名称
	private String name;
	// 券类型ID
	private String classId;
	// 券类型编号
	private String ticketClassNo;
	// 券分类（giftCoupons 赠品券）
	private String classifyMode;
	private String type;
	// 面值方式
	private String moneyMode;
	// 面值
	private String money;
	// 折扣率
	private BigDecimal discountRatio;
	private String info;
	// 是否电子券
	private String isDigital;
	private String print;
	private String channel;
	// 来源
	private String source;
	// 状态：00 初始，02 已使用，03 已失效，04 赠送中
	private String status;
	// 会员
	private String memberId;
	private String goodsId;
	// 发券促销
	private String promotionId;
	// 发券销售单
	private String sendSalesId;
	// 发券门店
	private String sendDepartId;
	// 所属门店
	private String belongDepartId;
	private String sendFlag;
	private String sendType;
	// 发券规则
	private String sendRuleId;
	// 用券规则
	private String useRuleId;
	// 分摊规则
	private String shareRuleId;
	private BigDecimal sendFullMoney;
	private BigDecimal sendFullNum;
	// 满额可用
	private BigDecimal fullMoney;
	// 满件可用
	private BigDecimal fullNum;
	// 抵扣券使用方式
	private String deductionTicketUseType;
	// 退货是否回收
	private String recycleEnabled;
	// 回收金额
	private Long recycleValue;
	// 有效期开始
	private Date startTime;
	// 有效期结束
	private Date endTime;
	// 领取时间
	private Date receiveTime;
	// 使用时间
	private Date usedTime;
	// 张数
	private int ticketNumber;
	private String exField2;
	private String exField3;
	private String exField6;
	// 使用销售单
	private String exField9;
	private String exField10;
	// 可用商品
	private List<GoodsSalesItemPojo> goodsTicketRelaList;
	// 分摊的销售明细ID
	private List<String> shareGoodsDetailIdList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getTicketClassNo() {
		return ticketClassNo;
	}

	public void setTicketClassNo(String ticketClassNo) {
		this.ticketClassNo = ticketClassNo;
	}

	/**
	 * Any string is accepted; giftCoupons is not a constant in this class, so callers compare
	 * literals.
	 */
	public String getClassifyMode() {
		return classifyMode;
	}

	public void setClassifyMode(String classifyMode) {
		this.classifyMode = classifyMode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMoneyMode() {
		return moneyMode;
	}

	public void setMoneyMode(String moneyMode) {
		this.moneyMode = moneyMode;
	}

	/**
	 * Face value is held as a String, while recycleValue is a Long and the thresholds are
	 * BigDecimal, so it must be parsed before any arithmetic.
	 */
	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	/**
	 * BigDecimal and may be null; no range is enforced here.
	 */
	public BigDecimal getDiscountRatio() {
		return discountRatio;
	}

	public void setDiscountRatio(BigDecimal discountRatio) {
		this.discountRatio = discountRatio;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * A string flag, not a boolean, so its spellings for yes and no are set by whoever fills the
	 * object.
	 */
	public String getIsDigital() {
		return isDigital;
	}

	public void setIsDigital(String isDigital) {
		this.isDigital = isDigital;
	}

	public String getPrint() {
		return print;
	}

	public void setPrint(String print) {
		this.print = print;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Accepts any string; the codes listed on the field are not checked, and no transition order
	 * such as 00 to 02 is enforced.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getSendSalesId() {
		return sendSalesId;
	}

	/**
	 * The issuing sale; the sale that used the coupon is stored separately in exField9.
	 */
	public void setSendSalesId(String sendSalesId) {
		this.sendSalesId = sendSalesId;
	}

	public String getSendDepartId() {
		return sendDepartId;
	}

	public void setSendDepartId(String sendDepartId) {
		this.sendDepartId = sendDepartId;
	}

	/**
	 * Separate from sendDepartId; the two are stored independently, so a coupon can be issued at
	 * one store and belong to another.
	 */
	public String getBelongDepartId() {
		return belongDepartId;
	}

	public void setBelongDepartId(String belongDepartId) {
		this.belongDepartId = belongDepartId;
	}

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

	/**
	 * sendRuleId, useRuleId and shareRuleId are stored as ids only; the rule objects they name are
	 * not loaded here.
	 */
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
	 * Kept next to fullMoney and fullNum but stored separately; this class does not relate the two
	 * pairs.
	 */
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

	/**
	 * Threshold as BigDecimal, unlike the Long recycleValue; null means not set, and no comparison
	 * with a sale total happens here.
	 */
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

	public String getDeductionTicketUseType() {
		return deductionTicketUseType;
	}

	public void setDeductionTicketUseType(String deductionTicketUseType) {
		this.deductionTicketUseType = deductionTicketUseType;
	}

	public String getRecycleEnabled() {
		return recycleEnabled;
	}

	public void setRecycleEnabled(String recycleEnabled) {
		this.recycleEnabled = recycleEnabled;
	}

	/**
	 * Boxed Long; nothing here checks it against recycleEnabled, so it may hold a value whatever
	 * recycleEnabled holds.
	 */
	public Long getRecycleValue() {
		return recycleValue;
	}

	public void setRecycleValue(Long recycleValue) {
		this.recycleValue = recycleValue;
	}

	/**
	 * Returns the stored Date itself, so changing the returned object changes this coupon; the
	 * same applies to endTime, receiveTime and usedTime.
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * No check that startTime precedes endTime or that either one is set.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}

	public Date getUsedTime() {
		return usedTime;
	}

	public void setUsedTime(Date usedTime) {
		this.usedTime = usedTime;
	}

	/**
	 * Primitive int, so it reads 0 until set, and 0 cannot be told apart from not set.
	 */
	public int getTicketNumber() {
		return ticketNumber;
	}

	public void setTicketNumber(int ticketNumber) {
		this.ticketNumber = ticketNumber;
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

	public String getExField6() {
		return exField6;
	}

	public void setExField6(String exField6) {
		this.exField6 = exField6;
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

	/**
	 * Returns the stored list itself, so adding or removing items through it changes this coupon;
	 * null until set.
	 */
	public List<GoodsSalesItemPojo> getGoodsTicketRelaList() {
		return goodsTicketRelaList;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes the caller makes to
	 * that list show up here.
	 */
	public void setGoodsTicketRelaList(List<GoodsSalesItemPojo> goodsTicketRelaList) {
		this.goodsTicketRelaList = goodsTicketRelaList;
	}

	/**
	 * Same sharing rule as the goods list: the stored list is returned as is and may be null.
	 */
	public List<String> getShareGoodsDetailIdList() {
		return shareGoodsDetailIdList;
	}

	public void setShareGoodsDetailIdList(List<String> shareGoodsDetailIdList) {
		this.shareGoodsDetailIdList = shareGoodsDetailIdList;
	}
}
