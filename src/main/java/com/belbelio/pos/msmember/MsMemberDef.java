/*
 * Holds one member's record for the point-of-sale member module: account figures (balance, points,
 * recharge, gift and consumption totals), profile and contact data, numbered extension fields,
 * links to a superior member, and per-purchase gift and limit settings. Nearly every member is a
 * plain getter/setter pair, so callers or a mapper fill the object and read the values back as
 * stored. Only a few setters change their input: the four region codes are right-padded with zeros
 * to six characters by the private helper rightZero, and a null or empty hearfrom is replaced by
 * "9". Four Date getters carry fastjson format annotations that decide how those dates appear in
 * JSON output.
 */
package com.belbelio.pos.msmember;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends DataEntity; any field here without an initializer starts at the Java default, which is
 * null for object fields and 0 for the long and double counters.
 */
public class MsMemberDef extends DataEntity {
	/**
	 * Fixed at 1 so the serialized version id stays the same when fields are added; changing it
	 * makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String no;
	private String cardId;
	private String levelId;
	private String levelNo;
	private BigDecimal loyaltyMultiple;
	private String levelName;
	private String typeId;
	/**
	 * A primitive long, so it reads 0 when never set, whereas exchangeBalance on the next line is
	 * a Long and reads null; callers must null-check that one.
	 */
	private long balance;
	private Long exchangeBalance;
	/**
	 * Point amounts are held as doubles, while the recharge, gift and consumption totals below are
	 * longs.
	 */
	private double remainPointAmount;
	private String companyId;
	private String officeId;
	private String status;
	private String password;
	private String channel;
	private Date lastestCumsumeDate;
	private Date lastestLoginDate;
	private Date expireDate;
	private String salesmanId;
	private String verifyMode;
	private double totalPointAmount;
	private long totalRechargeAmount;
	private long totalGiftAmount;
	private long totalCumsumeAmount;
	
	private String name;
	private String alias;
	private String sex;
	private Date birthday;
	private String hearfrom;
	private String idType;
	private String idNumber;
	private String mobile;
	private String email;
	private String address;
	private String zipcode;
	private String provinceNo;
	private String cityNo;
	private String areaNo;
	private String district;
	private String introducer;
	private String qq;
	private String creditRating;// 信用等级
	private String webchat;
	private String professional;
	
	// 个人（企业）信息
	private String exField1;// 如果会员是个人，此字段为关联客户的id，如果会员是企业客户，此字段为企业客户的id
	private String exField2;// 个人：0，企业：1
	private String exField3;
	private String exField4;
	private String exField5;
	private String exField6;
	private String exField7;
	private String exField8;// 个人信息时，存放个人的身份证号码
	private String exField9;// 企业信息时，存放企业的工商登记证号
	private String exField10;
	private String exField11;
	private String exField12;
	
	private String exField13;
	private String exField14;
	private String exField15;
	private String exField16;
	private String exField17;

	private String exField18; // 钱包的固定余额的流水id
	private String exField19; // 钱包的随机余额的流水的id

	/**
	 * A raw List with no element type, so callers must cast whatever they read from it.
	 */
	private List imgInfoList ;
	private String exField23;

	private String sendTicket;
	private String sendGoods;
	private String sendPoint;
	/**
	 * A nullable Long kept apart from balance and balanceTotal; nothing in this class derives one
	 * from another.
	 */
	private Long acctBalance;
	private String minBabyBirth;
	private List<MsAcctBookDef> acctBookDefList;

	private String exdata;
	private String superMemberId;// 关联上级会员id
	private String superMemberStatus;
	private String superInstanceId;// 关联上级会员所属实例
	private String superMemberLevel;//上级信息
	private String gradeName;//等级名称

	//上级会员身份过滤规则判断
	private boolean normalMemberLevelCfg = true;
	private boolean superMemberLevelCfg = true;
	private boolean memberTypeIdCfg = true;

	private String singleLimitType;
	private BigDecimal singleLimitValue;
	private String loyaltyPointRecordId;
	// 会员注册周年奖励
	private String memberRegisterAnniv;


	public List<MsAcctBookDef> getAcctBookDefList() {
		return acctBookDefList;
	}

	public void setAcctBookDefList(List<MsAcctBookDef> acctBookDefList) {
		this.acctBookDefList = acctBookDefList;
	}

	public String getMinBabyBirth() {
		return minBabyBirth;
	}

	public void setMinBabyBirth(String minBabyBirth) {
		this.minBabyBirth = minBabyBirth;
	}

	public Long getAcctBalance() {
		return acctBalance;
	}

	public void setAcctBalance(Long acctBalance) {
		this.acctBalance = acctBalance;
	}

	public String getSendTicket() {
		return sendTicket;
	}

	public void setSendTicket(String sendTicket) {
		this.sendTicket = sendTicket;
	}

	public String getSendGoods() {
		return sendGoods;
	}

	public void setSendGoods(String sendGoods) {
		this.sendGoods = sendGoods;
	}

	public String getSendPoint() {
		return sendPoint;
	}

	public void setSendPoint(String sendPoint) {
		this.sendPoint = sendPoint;
	}

	public boolean isMemberTypeIdCfg() {
		return memberTypeIdCfg;
	}

	public void setMemberTypeIdCfg(boolean memberTypeIdCfg) {
		this.memberTypeIdCfg = memberTypeIdCfg;
	}

	public List getImgInfoList() {
		return imgInfoList;
	}

	public void setImgInfoList(List imgInfoList) {
		this.imgInfoList = imgInfoList;
	}

	public String getExField23() {
		return exField23;
	}

	public void setExField23(String exField23) {
		this.exField23 = exField23;
	}

	/**
	 * Returns exField31, which is declared further down; Java lets a method use a field declared
	 * anywhere in the class.
	 */
	public String getExField31() {
		return exField31;
	}

	public void setExField31(String exField31) {
		this.exField31 = exField31;
	}

	//会员购买单次满金额
	private Long singleFullMoney;
    private Long entityLimitFullMoney;
	//开卡大礼包
	private String  exField31;


	public Long getEntityLimitFullMoney() {
		return entityLimitFullMoney;
	}

	public void setEntityLimitFullMoney(Long entityLimitFullMoney) {
		this.entityLimitFullMoney = entityLimitFullMoney;
	}

	public Long getSingleFullMoney() {
		return singleFullMoney;
	}

	public void setSingleFullMoney(Long singleFullMoney) {
		this.singleFullMoney = singleFullMoney;
	}

	public String getMemberRegisterAnniv() {
		return memberRegisterAnniv;
	}

	public void setMemberRegisterAnniv(String memberRegisterAnniv) {
		this.memberRegisterAnniv = memberRegisterAnniv;
	}

	public String getLoyaltyPointRecordId() {
		return loyaltyPointRecordId;
	}

	public void setLoyaltyPointRecordId(String loyaltyPointRecordId) {
		this.loyaltyPointRecordId = loyaltyPointRecordId;
	}


	public String getSingleLimitType() {
		return singleLimitType;
	}

	public void setSingleLimitType(String singleLimitType) {
		this.singleLimitType = singleLimitType;
	}

	public BigDecimal getSingleLimitValue() {
		return singleLimitValue;
	}

	public void setSingleLimitValue(BigDecimal singleLimitValue) {
		this.singleLimitValue = singleLimitValue;
	}



	/**
	 * A Boolean wrapper set to false here, so the getter returns false rather than null unless the
	 * setter is passed null.
	 */
	private Boolean dtmMember = false;

	public Boolean getDtmMember() {
		return dtmMember;
	}

	public void setDtmMember(Boolean dtmMember) {
		this.dtmMember = dtmMember;
	}

	/**
	 * Does nothing itself, but the field initializers still run, so the lists start empty and the
	 * flags start at their defaults.
	 */
	public MsMemberDef() {
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getLevelId() {
		return levelId;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public long getBalance() {
		return balance;
	}

	public void setBalance(long balance) {
		this.balance = balance;
	}

	public String getOfficeId() {
		return officeId;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * When fastjson serializes the object, this Date is written as text using the pattern, down to
	 * the second; the setter takes a Date and is not affected.
	 */
	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getLastestCumsumeDate() {
		return lastestCumsumeDate;
	}

	public void setLastestCumsumeDate(Date lastestCumsumeDate) {
		this.lastestCumsumeDate = lastestCumsumeDate;
	}

	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getLastestLoginDate() {
		return lastestLoginDate;
	}

	public void setLastestLoginDate(Date lastestLoginDate) {
		this.lastestLoginDate = lastestLoginDate;
	}

	public String getSalesmanId() {
		return salesmanId;
	}

	public void setSalesmanId(String salesmanId) {
		this.salesmanId = salesmanId;
	}

	public String getVerifyMode() {
		return verifyMode;
	}

	public void setVerifyMode(String verifyMode) {
		this.verifyMode = verifyMode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	/**
	 * The pattern has no time part, so any time of day stored in birthday is left out of the JSON
	 * output.
	 */
	@JSONField(format = "yyyy-MM-dd")
	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getHearfrom() {
		return hearfrom;
	}

	public void setHearfrom(String hearfrom) {
		// Only null and the exact empty string are replaced; a whitespace-only value is stored as
		// given. If the setter is never called the field stays null.
		if(null == hearfrom || hearfrom.equals("")){
			hearfrom = "9";
		}
		this.hearfrom = hearfrom;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getProvinceNo() {
		return provinceNo;
	}

	public void setProvinceNo(String provinceNo) {
		// Pads to six characters, for example "44" becomes "440000"; longer values are kept whole,
		// and null or blank values are stored unchanged.
		this.provinceNo = rightZero(provinceNo,6);
	}

	public String getCityNo() {
		return cityNo;
	}

	public void setCityNo(String cityNo) {
		// Padded to six characters the same way as provinceNo.
		this.cityNo = rightZero(cityNo,6);
	}

	public String getAreaNo() {
		return areaNo;
	}

	public void setAreaNo(String areaNo) {
		// Padded to six characters the same way as provinceNo.
		this.areaNo = rightZero(areaNo,6);
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		// Padded to six characters the same way as provinceNo.
		this.district = rightZero(district,6);
	}

	public String getIntroducer() {
		return introducer;
	}

	public void setIntroducer(String introducer) {
		this.introducer = introducer;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getWebchat() {
		return webchat;
	}

	public void setWebchat(String webchat) {
		this.webchat = webchat;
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

	public String getExField11() {
		return exField11;
	}

	public void setExField11(String exField11) {
		this.exField11 = exField11;
	}

	public String getExField12() {
		return exField12;
	}

	public void setExField12(String exField12) {
		this.exField12 = exField12;
	}

	public String getExField13() {
		return exField13;
	}

	public void setExField13(String exField13) {
		this.exField13 = exField13;
	}

	public String getExField14() {
		return exField14;
	}

	public void setExField14(String exField14) {
		this.exField14 = exField14;
	}

	/**
	 * Serialized with the same date-and-time pattern as the other timestamps.
	 */
	@JSONField(format = "yyyy-MM-dd HH:mm:ss")
	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public double getRemainPointAmount() {
		return remainPointAmount;
	}

	public void setRemainPointAmount(double remainPointAmount) {
		this.remainPointAmount = remainPointAmount;
	}

	public double getTotalPointAmount() {
		return totalPointAmount;
	}

	public void setTotalPointAmount(double totalPointAmount) {
		this.totalPointAmount = totalPointAmount;
	}

	public long getTotalRechargeAmount() {
		return totalRechargeAmount;
	}

	public void setTotalRechargeAmount(long totalRechargeAmount) {
		this.totalRechargeAmount = totalRechargeAmount;
	}

	public long getTotalCumsumeAmount() {
		return totalCumsumeAmount;
	}

	public void setTotalCumsumeAmount(long totalCumsumeAmount) {
		this.totalCumsumeAmount = totalCumsumeAmount;
	}

	public long getTotalGiftAmount() {
		return totalGiftAmount;
	}

	public void setTotalGiftAmount(long totalGiftAmount) {
		this.totalGiftAmount = totalGiftAmount;
	}

	public String getExdata() {
		return exdata;
	}

	public void setExdata(String exdata) {
		this.exdata = exdata;
	}


	private String salesmanName;
	/**
	 * Package-private with a capitalized name; it starts as an empty list so the getter returns a
	 * non-null list until the setter is passed null.
	 */
	List<MsMemberBaby> Babylist =new ArrayList<>();
	
	
	public String getSalesmanName() {
		return salesmanName;
	}

	public void setSalesmanName(String salesmanName) {
		this.salesmanName = salesmanName;
	}

	public List<MsMemberBaby> getBabylist() {
		return Babylist;
	}

	/**
	 * Stores the caller's list object itself, so later changes the caller makes to that list are
	 * visible through getBabylist.
	 */
	public void setBabylist(List<MsMemberBaby> babylist) {
		Babylist = babylist;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public BigDecimal getLoyaltyMultiple() {
		return loyaltyMultiple;
	}

	public void setLoyaltyMultiple(BigDecimal loyaltyMultiple) {
		this.loyaltyMultiple = loyaltyMultiple;
	}

	private long balanceTotal;
	private long ticketCount;
	/**
	 * The field name starts with "is", but its accessors are isMemberBirthDay and
	 * setMemberBirthDay, so the bean property is named memberBirthDay.
	 */
	private boolean isMemberBirthDay=false ;
	public long getTicketCount() {
		return ticketCount;
	}

	public void setTicketCount(long ticketCount) {
		this.ticketCount = ticketCount;
	}

	public boolean isMemberBirthDay() {
		return isMemberBirthDay;
	}

	public void setMemberBirthDay(boolean isMemberBirthDay) {
		this.isMemberBirthDay = isMemberBirthDay;
	}

	public String getLevelNo() {
		return levelNo;
	}

	public void setLevelNo(String levelNo) {
		this.levelNo = levelNo;
	}




	public String getSuperMemberId() {
		return superMemberId;
	}

	public void setSuperMemberId(String superMemberId) {
		this.superMemberId = superMemberId;
	}

	public String getSuperMemberStatus() {
		return superMemberStatus;
	}

	public void setSuperMemberStatus(String superMemberStatus) {
		this.superMemberStatus = superMemberStatus;
	}

	public long getBalanceTotal() {
		return balanceTotal;
	}

	public void setBalanceTotal(long balanceTotal) {
		this.balanceTotal = balanceTotal;
	}

	public String getPregnantStatus() {
		return pregnantStatus;
	}

	public void setPregnantStatus(String pregnantStatus) {
		this.pregnantStatus = pregnantStatus;
	}

	public String getSuperInstanceId() {
		return superInstanceId;
	}

	public void setSuperInstanceId(String superInstanceId) {
		this.superInstanceId = superInstanceId;
	}



	/**
	 * Declared after its accessors, which is legal because fields are visible to every method in
	 * the class.
	 */
	private String pregnantStatus;

	public String getInvaliDate() {
		return invaliDate;
	}

	public void setInvaliDate(String invaliDate) {
		this.invaliDate = invaliDate;
	}

	private String invaliDate;

	public String getExField15() {
		return exField15;
	}

	public void setExField15(String exField15) {
		this.exField15 = exField15;
	}

	public String getExField16() {
		return exField16;
	}

	public void setExField16(String exField16) {
		this.exField16 = exField16;
	}

	public String getExField17() {
		return exField17;
	}

	public void setExField17(String exField17) {
		this.exField17 = exField17;
	}

	public String getCreditRating() {
		return creditRating;
	}

	public void setCreditRating(String creditRating) {
		this.creditRating = creditRating;
	}

	public List<MsMemberRelation> getMoreRelation() {
		return moreRelation;
	}

	public void setMoreRelation(List<MsMemberRelation> moreRelation) {
		this.moreRelation = moreRelation;
	}

	/**
	 *方法简述： 将指定字符串的最右端补齐'0' 
	 * @param str 原字符串
	 * @param length 补齐后的总长度
	 * @return String
	 */
	private static String rightZero(String str,int length){
		// isBlank is true for null, empty and whitespace-only strings, and each of those is
		// returned as is without padding.
		if(StringUtils.isBlank(str)){
			return str;
		}
		// When the string is already length characters or longer, it is returned unchanged and
		// never truncated.
		if(length>str.length()){
			// The padding width is length minus the current length, always at least 1 here; for
			// "3201" and 6 the format becomes "%1$02d", which turns 0 into "00", giving "320100".
			return str+String.format("%1$0"+(length - str.length())+"d", 0);
		}else{
			return str;
		}
	}

	public String getProfessional() {
		return professional;
	}

	public void setProfessional(String professional) {
		this.professional = professional;
	}

	public String getExField18() {
		return exField18;
	}

	public void setExField18(String exField18) {
		this.exField18 = exField18;
	}

	public String getExField19() {
		return exField19;
	}

	public void setExField19(String exField19) {
		this.exField19 = exField19;
	}

	/**
	 * Starts as an empty list, so getMoreRelation is non-null unless the setter is passed null.
	 */
	private List<MsMemberRelation> moreRelation = new ArrayList<>();

	public String getMemberConsumeCnt() {
		return memberConsumeCnt;
	}

	public void setMemberConsumeCnt(String memberConsumeCnt) {
		this.memberConsumeCnt = memberConsumeCnt;
	}

	private String memberConsumeCnt; // 会员交易次数

	public Long getExchangeBalance() {
		return exchangeBalance;
	}
	public void setExchangeBalance(Long exchangeBalance) {
		this.exchangeBalance = exchangeBalance;
	}

	public String getSuperMemberLevel() {
		return superMemberLevel;
	}

	public void setSuperMemberLevel(String superMemberLevel) {
		this.superMemberLevel = superMemberLevel;
	}

	public boolean isNormalMemberLevelCfg() {
		return normalMemberLevelCfg;
	}

	public void setNormalMemberLevelCfg(boolean normalMemberLevelCfg) {
		this.normalMemberLevelCfg = normalMemberLevelCfg;
	}

	public boolean isSuperMemberLevelCfg() {
		return superMemberLevelCfg;
	}

	public void setSuperMemberLevelCfg(boolean superMemberLevelCfg) {
		this.superMemberLevelCfg = superMemberLevelCfg;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	//会员导购员信息
	private String guideNo;

	public String getGuideNo() {
		return guideNo;
	}

	public void setGuideNo(String guideNo) {
		this.guideNo = guideNo;
	}

	/**
	 * The accessor is named getGetDataGift because the field itself is called getDataGift, so the
	 * bean property is named getDataGift.
	 */
	public String getGetDataGift() {
		return getDataGift;
	}

	public void setGetDataGift(String getDataGift) {
		this.getDataGift = getDataGift;
	}

	public List<MsMemberRelation> getLinkmanList() {
		return linkmanList;
	}

	public void setLinkmanList(List<MsMemberRelation> linkmanList) {
		this.linkmanList = linkmanList;
	}

	/**
	 * Starts empty like moreRelation and uses the same element type, but it is a separate list;
	 * the two are set independently.
	 */
	private List<MsMemberRelation> linkmanList = new ArrayList<>();
	//会员购买单次送礼信息
	private String getDataGift;

}
