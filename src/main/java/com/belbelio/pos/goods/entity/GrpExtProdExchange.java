/*
 * Holds one member verification record (会员核销单) as a mutable bean: identifiers, eight Long money
 * amounts, operator, time and place fields for verify, cancel and abolish (退卡), member and guide
 * details, joined serial strings and a list of GoodsTicket entries. Values come in only through
 * the setters (or through fastjson, whose JSONField annotation is used here) and go out through
 * the getters. No setter validates, derives or cross-checks anything, so callers own every
 * consistency rule between fields. equals and hashCode first defer to DataEntity and then fold in
 * every field declared here in one fixed order, while toString lists the same fields but nothing
 * from the superclass. No call order is required, and every field declared here starts as null.
 */
package com.belbelio.pos.goods.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.promotion.GoodsTicket;

import java.util.Date;
import java.util.List;

/**
 * 会员核销单实体类
 */
public class GrpExtProdExchange extends DataEntity {
	/**
	 * Fixed Java serialization version id. Keeping it at 1 while adding or removing fields lets
	 * older serialized copies still deserialize, with new fields left null. Changing it makes
	 * those copies fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Compared first in equals and mixed in first after the superclass hash. Nothing in this class
	 * generates or checks it, so it stays null until setId is called, and two otherwise identical
	 * records with different ids are unequal.
	 */
	private String id;          // 核销ID
    private String memberId;        //会员账号id
    private String platformType;      // 平台类型
    private String prodDefId;       // 产品定义ID
    private String entityType;      // 票型
    private String entitySubType;       // 子票型
    private String entityDefId;     // 实体编码
    private String billId;      // 债权ID
    private String extVerifyId;     // 票ID
    private String extCertificateId;        // 单证号
    private String extPrecertificateId;     // 预票号
    private String extEncryptedCode;        // 加密码
    /**
     * Every amount from here to extRealPayAmount is a boxed Long, so null (not set) and 0L are
     * different values. equals treats null against 0L as unequal, hashCode adds 43 for null but 0
     * for 0L, and unboxing a null amount in arithmetic throws NullPointerException.
     */
    private Long extOriginalAmount;       //原始金额
    private Long extListMarketAmount;       // 市场价
    private Long extPayAmount;      // 实际金额
    private Long extMerchantTicketAmount;       //商户券折扣金额
    private Long extPaymentDiscountAmount;      //在线支付折扣金额
    private Long extPlatformDiscountAmount;       //平台支付折扣金额
    private Long extCouponPayAmount;        //优惠券折扣金额
    /**
     * Stored independently of the discount fields above. For example, setting extPayAmount to 100
     * and extCouponPayAmount to 20 leaves this field at whatever was last set, not 80; any
     * relation between these figures is kept only by the caller.
     */
    private Long extRealPayAmount;      // 真实支付金额
    /**
     * Free-form string: no set of allowed values and no order of transitions between verify,
     * cancel and abolish is enforced anywhere in this class.
     */
    private String status;      // 核销状态
    private String machineId;       // 核销机器ID
    private String verifyBy;      // 核销人
    private String verifyByName;      // 核销人名称
    /**
     * Date fields are held by reference, so getVerifyDate returns the same object that
     * setVerifyDate received. Calling setTime on it afterwards changes this entity, its equals
     * result and its hash. Unlike abolishDate, these dates carry no JSONField pattern.
     */
    private Date verifyDate;        // 核销日期
    private String verifyOfficeId;      // 核销地点
    /**
     * The cancel fields and the verify fields are independent. Setting a cancel date neither
     * clears nor checks the verify date, so a record can hold both at once.
     */
    private String cancelBy;      // 作废人
    private String cancelByName;      // 作废人
    private Date cancelDate;        // 作废日期
    private String cancelOfficeId;        // 作废地点
    /**
     * exField1 to exField5 are plain strings with no format enforced here, and each takes part in
     * equality, hashing and toString like every other field.
     */
    private String exField1;      // 扩展条件1 (渠道)
    private String exField2;      // 扩展条件2
    private String exField3;      // 扩展条件3
    private String exField4;
    private String exField5;        //扩展字段5
    private String orderId;     // 所属订单ID
    /**
     * serialNumber and timesCount are boxed Integers, so null and 0 are distinct in equals and
     * hashCode. Nothing here bounds their range or requires a count to be positive.
     */
    private Integer serialNumber;       // 流水号
    private Integer timesCount;     // 次数
    private String entityDefCode;       // 实体编码
    private String entityDefBarCode;        // 实体条形码
    private String salesChannelId;      // 售卖渠道
    private String billSource;      // 来源
    private String entityDefName;       // 票型名称
    private String memberNo;     //会员账号
    private String memberMobile;      //会员账号手机号
    private String memberName;        //会员名称
    private String verifyNo;        //核销流水号拼接字段
    private String cancelNo;        //取消流水号拼接字段
    /**
     * Kept as one plain string: nothing in this class splits or rebuilds it, and equals compares
     * it character for character. So A|1,B|2 and B|2,A|1 count as different values even though
     * they list the same pairs.
     */
    private String verifyNoJoin;        //核销流水拼接   单号|流水号,单号|流水号...
    private String cancelNoJoin;        //取消流水拼接
    /**
     * Holds the same member facts as memberName, memberMobile and memberNo but is not derived from
     * them. Calling setMemberName leaves this string unchanged, so a caller that changes one must
     * update the other.
     */
    private String memberNoJoin;        //会员信息拼接   会员姓名|手机|账号
    private String refundMark;      //退卡备注
    private String exchangeSourceCode;        //核销来源编码
    private String exchangeSourceName;        //核销来源名称
    private String salesType;           //销售类型
    private String refundGuideId;           //退卡指导
    private String depositType;        //存单类型
    private String desShopType;        //入账营业部类型
    private String desShopValue;        //入账营业部值
    /**
     * equals compares this field with List.equals: same size, then each GoodsTicket pairwise in
     * order using GoodsTicket's own equals. An empty list and null are therefore unequal.
     */
    private List<GoodsTicket> ticketList;   //退卡流水列表信息
    /**
     * Stored as a string, so leading zeros survive. 00001 and 1 are different values in equals and
     * hashCode.
     */
    private String guideNo;        //导游编号（如：00001）
    private String guideName;      //导游名称
	/**
	 * failCode and failReason are independent strings. Nothing ties a code to its text, and
	 * nothing here clears them when status or any other field changes.
	 */
	private String failCode;	//取消或退卡错误码
	private String failReason;	//取消或退卡错误描述

    /**
     * The abolish group (operator id, number, name, joined serials, time and office) is set one
     * field at a time. Nothing here requires the group to be filled together or only after a
     * verify.
     */
    private String abolishBy;         //退卡操作者
	private String abolishByNo;		  //退卡操作者编号
    private String abolishByName;         //退卡操作者昵称

    /**
     * Another opaque joined string that only callers build or parse. Equality is an exact string
     * comparison, so spacing and the order of the |-separated groups both matter.
     */
    private String abolishNoJoin;     //退卡流水拼接字段：格式：流水号,核销过的子票ID,系统生成的唯一编号|...
    /**
     * The JSONField pattern makes fastjson render abolishDate as text of four-digit year, month,
     * day, 24-hour hour, minute and second. It applies to this field alone. toString ignores the
     * pattern and prints the output of Date.toString.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date abolishDate;         //退卡时间
    private String abolishOfficeId;       //退卡营业部

    /**
     * Value equality over the superclass state plus every field declared here, checked cheapest
     * first. The checks run in this order: same reference, type test, canEqual handshake,
     * DataEntity's equals, then each field in declaration order, returning false at the first
     * mismatch. hashCode uses the same fields and the same superclass call, so equal instances get
     * equal hashes as long as DataEntity keeps that rule too.
     */
    @Override
    public boolean equals(Object o) {
        // Identity shortcut: comparing an object with itself returns true without walking any
        // field.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false here without a separate null
        // check. Instances of any subclass pass this test.
        if (!(o instanceof GrpExtProdExchange)) return false;
        GrpExtProdExchange other = (GrpExtProdExchange) o;
        // Asks the other object whether it accepts this one. A subclass that overrides canEqual
        // and equals to require its own type returns false here. So when a is a plain
        // GrpExtProdExchange and b is such a subclass, a.equals(b) and b.equals(a) both return
        // false.
        if (!other.canEqual((Object) this)) return false;
        // The superclass comparison runs before any field here, so records whose DataEntity state
        // differs are unequal even when all fields below match. This result depends on
        // DataEntity's equals.
        if (!super.equals(o)) return false;
        // Each field from here on follows one null-safe rule: both null counts as equal, exactly
        // one null is unequal, and otherwise the value's own equals decides. Example: ids null and
        // null pass, null and "E1" fail, "E1" and "E1" pass. Values are read through the getters,
        // so a subclass that overrides a getter changes what is compared.
        Object this$id = this.getId();
        Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        Object this$memberId = this.getMemberId();
        Object other$memberId = other.getMemberId();
        if (this$memberId == null ? other$memberId != null : !this$memberId.equals(other$memberId)) return false;
        Object this$platformType = this.getPlatformType();
        Object other$platformType = other.getPlatformType();
        if (this$platformType == null ? other$platformType != null : !this$platformType.equals(other$platformType))
            return false;
        Object this$prodDefId = this.getProdDefId();
        Object other$prodDefId = other.getProdDefId();
        if (this$prodDefId == null ? other$prodDefId != null : !this$prodDefId.equals(other$prodDefId)) return false;
        Object this$entityType = this.getEntityType();
        Object other$entityType = other.getEntityType();
        if (this$entityType == null ? other$entityType != null : !this$entityType.equals(other$entityType))
            return false;
        Object this$entitySubType = this.getEntitySubType();
        Object other$entitySubType = other.getEntitySubType();
        if (this$entitySubType == null ? other$entitySubType != null : !this$entitySubType.equals(other$entitySubType))
            return false;
        Object this$entityDefId = this.getEntityDefId();
        Object other$entityDefId = other.getEntityDefId();
        if (this$entityDefId == null ? other$entityDefId != null : !this$entityDefId.equals(other$entityDefId))
            return false;
        Object this$billId = this.getBillId();
        Object other$billId = other.getBillId();
        if (this$billId == null ? other$billId != null : !this$billId.equals(other$billId)) return false;
        Object this$extVerifyId = this.getExtVerifyId();
        Object other$extVerifyId = other.getExtVerifyId();
        if (this$extVerifyId == null ? other$extVerifyId != null : !this$extVerifyId.equals(other$extVerifyId))
            return false;
        Object this$extCertificateId = this.getExtCertificateId();
        Object other$extCertificateId = other.getExtCertificateId();
        if (this$extCertificateId == null ? other$extCertificateId != null : !this$extCertificateId.equals(other$extCertificateId))
            return false;
        Object this$extPrecertificateId = this.getExtPrecertificateId();
        Object other$extPrecertificateId = other.getExtPrecertificateId();
        if (this$extPrecertificateId == null ? other$extPrecertificateId != null : !this$extPrecertificateId.equals(other$extPrecertificateId))
            return false;
        Object this$extEncryptedCode = this.getExtEncryptedCode();
        Object other$extEncryptedCode = other.getExtEncryptedCode();
        if (this$extEncryptedCode == null ? other$extEncryptedCode != null : !this$extEncryptedCode.equals(other$extEncryptedCode))
            return false;
        // Long.equals compares numeric values, so two separately created Long objects holding 500
        // match, while 500L against null fails.
        Object this$extOriginalAmount = this.getExtOriginalAmount();
        Object other$extOriginalAmount = other.getExtOriginalAmount();
        if (this$extOriginalAmount == null ? other$extOriginalAmount != null : !this$extOriginalAmount.equals(other$extOriginalAmount))
            return false;
        Object this$extListMarketAmount = this.getExtListMarketAmount();
        Object other$extListMarketAmount = other.getExtListMarketAmount();
        if (this$extListMarketAmount == null ? other$extListMarketAmount != null : !this$extListMarketAmount.equals(other$extListMarketAmount))
            return false;
        Object this$extPayAmount = this.getExtPayAmount();
        Object other$extPayAmount = other.getExtPayAmount();
        if (this$extPayAmount == null ? other$extPayAmount != null : !this$extPayAmount.equals(other$extPayAmount))
            return false;
        Object this$extMerchantTicketAmount = this.getExtMerchantTicketAmount();
        Object other$extMerchantTicketAmount = other.getExtMerchantTicketAmount();
        if (this$extMerchantTicketAmount == null ? other$extMerchantTicketAmount != null : !this$extMerchantTicketAmount.equals(other$extMerchantTicketAmount))
            return false;
        Object this$extPaymentDiscountAmount = this.getExtPaymentDiscountAmount();
        Object other$extPaymentDiscountAmount = other.getExtPaymentDiscountAmount();
        if (this$extPaymentDiscountAmount == null ? other$extPaymentDiscountAmount != null : !this$extPaymentDiscountAmount.equals(other$extPaymentDiscountAmount))
            return false;
        Object this$extPlatformDiscountAmount = this.getExtPlatformDiscountAmount();
        Object other$extPlatformDiscountAmount = other.getExtPlatformDiscountAmount();
        if (this$extPlatformDiscountAmount == null ? other$extPlatformDiscountAmount != null : !this$extPlatformDiscountAmount.equals(other$extPlatformDiscountAmount))
            return false;
        Object this$extCouponPayAmount = this.getExtCouponPayAmount();
        Object other$extCouponPayAmount = other.getExtCouponPayAmount();
        if (this$extCouponPayAmount == null ? other$extCouponPayAmount != null : !this$extCouponPayAmount.equals(other$extCouponPayAmount))
            return false;
        Object this$extRealPayAmount = this.getExtRealPayAmount();
        Object other$extRealPayAmount = other.getExtRealPayAmount();
        if (this$extRealPayAmount == null ? other$extRealPayAmount != null : !this$extRealPayAmount.equals(other$extRealPayAmount))
            return false;
        Object this$status = this.getStatus();
        Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        Object this$machineId = this.getMachineId();
        Object other$machineId = other.getMachineId();
        if (this$machineId == null ? other$machineId != null : !this$machineId.equals(other$machineId)) return false;
        Object this$verifyBy = this.getVerifyBy();
        Object other$verifyBy = other.getVerifyBy();
        if (this$verifyBy == null ? other$verifyBy != null : !this$verifyBy.equals(other$verifyBy)) return false;
        Object this$verifyByName = this.getVerifyByName();
        Object other$verifyByName = other.getVerifyByName();
        if (this$verifyByName == null ? other$verifyByName != null : !this$verifyByName.equals(other$verifyByName))
            return false;
        // Date.equals compares getTime values. Two Date objects for the same millisecond match
        // even if created separately; dates one millisecond apart do not.
        Object this$verifyDate = this.getVerifyDate();
        Object other$verifyDate = other.getVerifyDate();
        if (this$verifyDate == null ? other$verifyDate != null : !this$verifyDate.equals(other$verifyDate))
            return false;
        Object this$verifyOfficeId = this.getVerifyOfficeId();
        Object other$verifyOfficeId = other.getVerifyOfficeId();
        if (this$verifyOfficeId == null ? other$verifyOfficeId != null : !this$verifyOfficeId.equals(other$verifyOfficeId))
            return false;
        Object this$cancelBy = this.getCancelBy();
        Object other$cancelBy = other.getCancelBy();
        if (this$cancelBy == null ? other$cancelBy != null : !this$cancelBy.equals(other$cancelBy)) return false;
        Object this$cancelByName = this.getCancelByName();
        Object other$cancelByName = other.getCancelByName();
        if (this$cancelByName == null ? other$cancelByName != null : !this$cancelByName.equals(other$cancelByName))
            return false;
        Object this$cancelDate = this.getCancelDate();
        Object other$cancelDate = other.getCancelDate();
        if (this$cancelDate == null ? other$cancelDate != null : !this$cancelDate.equals(other$cancelDate))
            return false;
        Object this$cancelOfficeId = this.getCancelOfficeId();
        Object other$cancelOfficeId = other.getCancelOfficeId();
        if (this$cancelOfficeId == null ? other$cancelOfficeId != null : !this$cancelOfficeId.equals(other$cancelOfficeId))
            return false;
        Object this$exField1 = this.getExField1();
        Object other$exField1 = other.getExField1();
        if (this$exField1 == null ? other$exField1 != null : !this$exField1.equals(other$exField1)) return false;
        Object this$exField2 = this.getExField2();
        Object other$exField2 = other.getExField2();
        if (this$exField2 == null ? other$exField2 != null : !this$exField2.equals(other$exField2)) return false;
        Object this$exField3 = this.getExField3();
        Object other$exField3 = other.getExField3();
        if (this$exField3 == null ? other$exField3 != null : !this$exField3.equals(other$exField3)) return false;
        Object this$exField4 = this.getExField4();
        Object other$exField4 = other.getExField4();
        if (this$exField4 == null ? other$exField4 != null : !this$exField4.equals(other$exField4)) return false;
        Object this$exField5 = this.getExField5();
        Object other$exField5 = other.getExField5();
        if (this$exField5 == null ? other$exField5 != null : !this$exField5.equals(other$exField5)) return false;
        Object this$orderId = this.getOrderId();
        Object other$orderId = other.getOrderId();
        if (this$orderId == null ? other$orderId != null : !this$orderId.equals(other$orderId)) return false;
        // Integer.equals compares values, so serial numbers 7 and 7 match whether or not they are
        // the same boxed object; null against 0 does not.
        Object this$serialNumber = this.getSerialNumber();
        Object other$serialNumber = other.getSerialNumber();
        if (this$serialNumber == null ? other$serialNumber != null : !this$serialNumber.equals(other$serialNumber))
            return false;
        Object this$timesCount = this.getTimesCount();
        Object other$timesCount = other.getTimesCount();
        if (this$timesCount == null ? other$timesCount != null : !this$timesCount.equals(other$timesCount))
            return false;
        Object this$entityDefCode = this.getEntityDefCode();
        Object other$entityDefCode = other.getEntityDefCode();
        if (this$entityDefCode == null ? other$entityDefCode != null : !this$entityDefCode.equals(other$entityDefCode))
            return false;
        Object this$entityDefBarCode = this.getEntityDefBarCode();
        Object other$entityDefBarCode = other.getEntityDefBarCode();
        if (this$entityDefBarCode == null ? other$entityDefBarCode != null : !this$entityDefBarCode.equals(other$entityDefBarCode))
            return false;
        Object this$salesChannelId = this.getSalesChannelId();
        Object other$salesChannelId = other.getSalesChannelId();
        if (this$salesChannelId == null ? other$salesChannelId != null : !this$salesChannelId.equals(other$salesChannelId))
            return false;
        Object this$billSource = this.getBillSource();
        Object other$billSource = other.getBillSource();
        if (this$billSource == null ? other$billSource != null : !this$billSource.equals(other$billSource))
            return false;
        Object this$entityDefName = this.getEntityDefName();
        Object other$entityDefName = other.getEntityDefName();
        if (this$entityDefName == null ? other$entityDefName != null : !this$entityDefName.equals(other$entityDefName))
            return false;
        Object this$memberNo = this.getMemberNo();
        Object other$memberNo = other.getMemberNo();
        if (this$memberNo == null ? other$memberNo != null : !this$memberNo.equals(other$memberNo)) return false;
        Object this$memberMobile = this.getMemberMobile();
        Object other$memberMobile = other.getMemberMobile();
        if (this$memberMobile == null ? other$memberMobile != null : !this$memberMobile.equals(other$memberMobile))
            return false;
        Object this$memberName = this.getMemberName();
        Object other$memberName = other.getMemberName();
        if (this$memberName == null ? other$memberName != null : !this$memberName.equals(other$memberName))
            return false;
        Object this$verifyNo = this.getVerifyNo();
        Object other$verifyNo = other.getVerifyNo();
        if (this$verifyNo == null ? other$verifyNo != null : !this$verifyNo.equals(other$verifyNo)) return false;
        Object this$cancelNo = this.getCancelNo();
        Object other$cancelNo = other.getCancelNo();
        if (this$cancelNo == null ? other$cancelNo != null : !this$cancelNo.equals(other$cancelNo)) return false;
        Object this$verifyNoJoin = this.getVerifyNoJoin();
        Object other$verifyNoJoin = other.getVerifyNoJoin();
        if (this$verifyNoJoin == null ? other$verifyNoJoin != null : !this$verifyNoJoin.equals(other$verifyNoJoin))
            return false;
        Object this$cancelNoJoin = this.getCancelNoJoin();
        Object other$cancelNoJoin = other.getCancelNoJoin();
        if (this$cancelNoJoin == null ? other$cancelNoJoin != null : !this$cancelNoJoin.equals(other$cancelNoJoin))
            return false;
        Object this$memberNoJoin = this.getMemberNoJoin();
        Object other$memberNoJoin = other.getMemberNoJoin();
        if (this$memberNoJoin == null ? other$memberNoJoin != null : !this$memberNoJoin.equals(other$memberNoJoin))
            return false;
        Object this$refundMark = this.getRefundMark();
        Object other$refundMark = other.getRefundMark();
        if (this$refundMark == null ? other$refundMark != null : !this$refundMark.equals(other$refundMark))
            return false;
        Object this$exchangeSourceCode = this.getExchangeSourceCode();
        Object other$exchangeSourceCode = other.getExchangeSourceCode();
        if (this$exchangeSourceCode == null ? other$exchangeSourceCode != null : !this$exchangeSourceCode.equals(other$exchangeSourceCode))
            return false;
        Object this$exchangeSourceName = this.getExchangeSourceName();
        Object other$exchangeSourceName = other.getExchangeSourceName();
        if (this$exchangeSourceName == null ? other$exchangeSourceName != null : !this$exchangeSourceName.equals(other$exchangeSourceName))
            return false;
        Object this$salesType = this.getSalesType();
        Object other$salesType = other.getSalesType();
        if (this$salesType == null ? other$salesType != null : !this$salesType.equals(other$salesType))
            return false;
        Object this$refundGuideId = this.getRefundGuideId();
        Object other$refundGuideId = other.getRefundGuideId();
        if (this$refundGuideId == null ? other$refundGuideId != null : !this$refundGuideId.equals(other$refundGuideId))
            return false;
        Object this$depositType = this.getDepositType();
        Object other$depositType = other.getDepositType();
        if (this$depositType == null ? other$depositType != null : !this$depositType.equals(other$depositType))
            return false;
        Object this$desShopType = this.getDesShopType();
        Object other$desShopType = other.getDesShopType();
        if (this$desShopType == null ? other$desShopType != null : !this$desShopType.equals(other$desShopType))
            return false;
        Object this$desShopValue = this.getDesShopValue();
        Object other$desShopValue = other.getDesShopValue();
        if (this$desShopValue == null ? other$desShopValue != null : !this$desShopValue.equals(other$desShopValue))
            return false;
        // A reordered list holding the same tickets is unequal, because List.equals compares
        // elements position by position.
        Object this$ticketList = this.getTicketList();
        Object other$ticketList = other.getTicketList();
        if (this$ticketList == null ? other$ticketList != null : !this$ticketList.equals(other$ticketList))
            return false;
        Object this$guideNo = this.getGuideNo();
        Object other$guideNo = other.getGuideNo();
        if (this$guideNo == null ? other$guideNo != null : !this$guideNo.equals(other$guideNo)) return false;
        Object this$guideName = this.getGuideName();
        Object other$guideName = other.getGuideName();
        if (this$guideName == null ? other$guideName != null : !this$guideName.equals(other$guideName))
            return false;
        Object this$failCode = this.getFailCode();
        Object other$failCode = other.getFailCode();
        if (this$failCode == null ? other$failCode != null : !this$failCode.equals(other$failCode)) return false;
        Object this$failReason = this.getFailReason();
        Object other$failReason = other.getFailReason();
        if (this$failReason == null ? other$failReason != null : !this$failReason.equals(other$failReason))
            return false;
        Object this$abolishBy = this.getAbolishBy();
        Object other$abolishBy = other.getAbolishBy();
        if (this$abolishBy == null ? other$abolishBy != null : !this$abolishBy.equals(other$abolishBy)) return false;
        Object this$abolishByNo = this.getAbolishByNo();
        Object other$abolishByNo = other.getAbolishByNo();
        if (this$abolishByNo == null ? other$abolishByNo != null : !this$abolishByNo.equals(other$abolishByNo))
            return false;
        Object this$abolishByName = this.getAbolishByName();
        Object other$abolishByName = other.getAbolishByName();
        if (this$abolishByName == null ? other$abolishByName != null : !this$abolishByName.equals(other$abolishByName))
            return false;
        Object this$abolishNoJoin = this.getAbolishNoJoin();
        Object other$abolishNoJoin = other.getAbolishNoJoin();
        if (this$abolishNoJoin == null ? other$abolishNoJoin != null : !this$abolishNoJoin.equals(other$abolishNoJoin))
            return false;
        Object this$abolishDate = this.getAbolishDate();
        Object other$abolishDate = other.getAbolishDate();
        if (this$abolishDate == null ? other$abolishDate != null : !this$abolishDate.equals(other$abolishDate))
            return false;
        Object this$abolishOfficeId = this.getAbolishOfficeId();
        Object other$abolishOfficeId = other.getAbolishOfficeId();
        if (this$abolishOfficeId == null ? other$abolishOfficeId != null : !this$abolishOfficeId.equals(other$abolishOfficeId))
            return false;
        // Reached only when the superclass and every declared field matched. A field added to the
        // class stays out of equality unless it is also added to this method and to hashCode.
        return true;
    }

    /**
     * Lets equals ask the other side whether it accepts the comparison. Here any
     * GrpExtProdExchange, including subclasses, is accepted. A subclass with extra state can
     * override this together with equals to accept only its own type, keeping equals symmetric
     * across the hierarchy.
     */
    protected boolean canEqual(Object other) {
        return other instanceof GrpExtProdExchange;
    }

    /**
     * Computes a hash consistent with equals. It starts from DataEntity's hash and folds in the
     * same fields in the same order using result = result * 59 + fieldHash, with 43 for a null
     * field. Every mutable field contributes, so changing any field while the instance is in a
     * HashSet or used as a HashMap key moves it to another bucket, and later lookups miss it.
     */
    @Override
    public int hashCode() {
        // 59 multiplies the running value at every step, and 43 is the value added in place of a
        // null field's hash.
        final int PRIME = 59;
        // Starting from super.hashCode ties this hash to DataEntity's state, matching the
        // super.equals check in equals.
        int result = super.hashCode();
        Object $id = this.getId();
        // Worked example: if super.hashCode() were 0 and id were null, result becomes 0 * 59 + 43
        // = 43. If memberId is also null, the next step gives 43 * 59 + 43 = 2580. Field order
        // matters, so swapping two steps changes the hash values.
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        Object $memberId = this.getMemberId();
        result = result * PRIME + ($memberId == null ? 43 : $memberId.hashCode());
        Object $platformType = this.getPlatformType();
        result = result * PRIME + ($platformType == null ? 43 : $platformType.hashCode());
        Object $prodDefId = this.getProdDefId();
        result = result * PRIME + ($prodDefId == null ? 43 : $prodDefId.hashCode());
        Object $entityType = this.getEntityType();
        result = result * PRIME + ($entityType == null ? 43 : $entityType.hashCode());
        Object $entitySubType = this.getEntitySubType();
        result = result * PRIME + ($entitySubType == null ? 43 : $entitySubType.hashCode());
        Object $entityDefId = this.getEntityDefId();
        result = result * PRIME + ($entityDefId == null ? 43 : $entityDefId.hashCode());
        Object $billId = this.getBillId();
        result = result * PRIME + ($billId == null ? 43 : $billId.hashCode());
        Object $extVerifyId = this.getExtVerifyId();
        result = result * PRIME + ($extVerifyId == null ? 43 : $extVerifyId.hashCode());
        Object $extCertificateId = this.getExtCertificateId();
        result = result * PRIME + ($extCertificateId == null ? 43 : $extCertificateId.hashCode());
        Object $extPrecertificateId = this.getExtPrecertificateId();
        result = result * PRIME + ($extPrecertificateId == null ? 43 : $extPrecertificateId.hashCode());
        Object $extEncryptedCode = this.getExtEncryptedCode();
        result = result * PRIME + ($extEncryptedCode == null ? 43 : $extEncryptedCode.hashCode());
        Object $extOriginalAmount = this.getExtOriginalAmount();
        // A Long's hash is the XOR of its high and low 32 bits folded into an int, so 0L
        // contributes 0 while a null amount contributes 43.
        result = result * PRIME + ($extOriginalAmount == null ? 43 : $extOriginalAmount.hashCode());
        Object $extListMarketAmount = this.getExtListMarketAmount();
        result = result * PRIME + ($extListMarketAmount == null ? 43 : $extListMarketAmount.hashCode());
        Object $extPayAmount = this.getExtPayAmount();
        result = result * PRIME + ($extPayAmount == null ? 43 : $extPayAmount.hashCode());
        Object $extMerchantTicketAmount = this.getExtMerchantTicketAmount();
        result = result * PRIME + ($extMerchantTicketAmount == null ? 43 : $extMerchantTicketAmount.hashCode());
        Object $extPaymentDiscountAmount = this.getExtPaymentDiscountAmount();
        result = result * PRIME + ($extPaymentDiscountAmount == null ? 43 : $extPaymentDiscountAmount.hashCode());
        Object $extPlatformDiscountAmount = this.getExtPlatformDiscountAmount();
        result = result * PRIME + ($extPlatformDiscountAmount == null ? 43 : $extPlatformDiscountAmount.hashCode());
        Object $extCouponPayAmount = this.getExtCouponPayAmount();
        result = result * PRIME + ($extCouponPayAmount == null ? 43 : $extCouponPayAmount.hashCode());
        Object $extRealPayAmount = this.getExtRealPayAmount();
        result = result * PRIME + ($extRealPayAmount == null ? 43 : $extRealPayAmount.hashCode());
        Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        Object $machineId = this.getMachineId();
        result = result * PRIME + ($machineId == null ? 43 : $machineId.hashCode());
        Object $verifyBy = this.getVerifyBy();
        result = result * PRIME + ($verifyBy == null ? 43 : $verifyBy.hashCode());
        Object $verifyByName = this.getVerifyByName();
        result = result * PRIME + ($verifyByName == null ? 43 : $verifyByName.hashCode());
        Object $verifyDate = this.getVerifyDate();
        // Date.hashCode is derived from getTime, so mutating the held Date object changes this
        // record's hash.
        result = result * PRIME + ($verifyDate == null ? 43 : $verifyDate.hashCode());
        Object $verifyOfficeId = this.getVerifyOfficeId();
        result = result * PRIME + ($verifyOfficeId == null ? 43 : $verifyOfficeId.hashCode());
        Object $cancelBy = this.getCancelBy();
        result = result * PRIME + ($cancelBy == null ? 43 : $cancelBy.hashCode());
        Object $cancelByName = this.getCancelByName();
        result = result * PRIME + ($cancelByName == null ? 43 : $cancelByName.hashCode());
        Object $cancelDate = this.getCancelDate();
        result = result * PRIME + ($cancelDate == null ? 43 : $cancelDate.hashCode());
        Object $cancelOfficeId = this.getCancelOfficeId();
        result = result * PRIME + ($cancelOfficeId == null ? 43 : $cancelOfficeId.hashCode());
        Object $exField1 = this.getExField1();
        result = result * PRIME + ($exField1 == null ? 43 : $exField1.hashCode());
        Object $exField2 = this.getExField2();
        result = result * PRIME + ($exField2 == null ? 43 : $exField2.hashCode());
        Object $exField3 = this.getExField3();
        result = result * PRIME + ($exField3 == null ? 43 : $exField3.hashCode());
        Object $exField4 = this.getExField4();
        result = result * PRIME + ($exField4 == null ? 43 : $exField4.hashCode());
        Object $exField5 = this.getExField5();
        result = result * PRIME + ($exField5 == null ? 43 : $exField5.hashCode());
        Object $orderId = this.getOrderId();
        result = result * PRIME + ($orderId == null ? 43 : $orderId.hashCode());
        Object $serialNumber = this.getSerialNumber();
        result = result * PRIME + ($serialNumber == null ? 43 : $serialNumber.hashCode());
        Object $timesCount = this.getTimesCount();
        result = result * PRIME + ($timesCount == null ? 43 : $timesCount.hashCode());
        Object $entityDefCode = this.getEntityDefCode();
        result = result * PRIME + ($entityDefCode == null ? 43 : $entityDefCode.hashCode());
        Object $entityDefBarCode = this.getEntityDefBarCode();
        result = result * PRIME + ($entityDefBarCode == null ? 43 : $entityDefBarCode.hashCode());
        Object $salesChannelId = this.getSalesChannelId();
        result = result * PRIME + ($salesChannelId == null ? 43 : $salesChannelId.hashCode());
        Object $billSource = this.getBillSource();
        result = result * PRIME + ($billSource == null ? 43 : $billSource.hashCode());
        Object $entityDefName = this.getEntityDefName();
        result = result * PRIME + ($entityDefName == null ? 43 : $entityDefName.hashCode());
        Object $memberNo = this.getMemberNo();
        result = result * PRIME + ($memberNo == null ? 43 : $memberNo.hashCode());
        Object $memberMobile = this.getMemberMobile();
        result = result * PRIME + ($memberMobile == null ? 43 : $memberMobile.hashCode());
        Object $memberName = this.getMemberName();
        result = result * PRIME + ($memberName == null ? 43 : $memberName.hashCode());
        Object $verifyNo = this.getVerifyNo();
        result = result * PRIME + ($verifyNo == null ? 43 : $verifyNo.hashCode());
        Object $cancelNo = this.getCancelNo();
        result = result * PRIME + ($cancelNo == null ? 43 : $cancelNo.hashCode());
        Object $verifyNoJoin = this.getVerifyNoJoin();
        result = result * PRIME + ($verifyNoJoin == null ? 43 : $verifyNoJoin.hashCode());
        Object $cancelNoJoin = this.getCancelNoJoin();
        result = result * PRIME + ($cancelNoJoin == null ? 43 : $cancelNoJoin.hashCode());
        Object $memberNoJoin = this.getMemberNoJoin();
        result = result * PRIME + ($memberNoJoin == null ? 43 : $memberNoJoin.hashCode());
        Object $refundMark = this.getRefundMark();
        result = result * PRIME + ($refundMark == null ? 43 : $refundMark.hashCode());
        Object $exchangeSourceCode = this.getExchangeSourceCode();
        result = result * PRIME + ($exchangeSourceCode == null ? 43 : $exchangeSourceCode.hashCode());
        Object $exchangeSourceName = this.getExchangeSourceName();
        result = result * PRIME + ($exchangeSourceName == null ? 43 : $exchangeSourceName.hashCode());
        Object $salesType = this.getSalesType();
        result = result * PRIME + ($salesType == null ? 43 : $salesType.hashCode());
        Object $refundGuideId = this.getRefundGuideId();
        result = result * PRIME + ($refundGuideId == null ? 43 : $refundGuideId.hashCode());
        Object $depositType = this.getDepositType();
        result = result * PRIME + ($depositType == null ? 43 : $depositType.hashCode());
        Object $desShopType = this.getDesShopType();
        result = result * PRIME + ($desShopType == null ? 43 : $desShopType.hashCode());
        Object $desShopValue = this.getDesShopValue();
        result = result * PRIME + ($desShopValue == null ? 43 : $desShopValue.hashCode());
        Object $ticketList = this.getTicketList();
        // List.hashCode combines each element's hash in order, so this calls GoodsTicket.hashCode
        // for every ticket and takes time proportional to the list length. An empty list
        // contributes 1 and a null list 43.
        result = result * PRIME + ($ticketList == null ? 43 : $ticketList.hashCode());
        Object $guideNo = this.getGuideNo();
        result = result * PRIME + ($guideNo == null ? 43 : $guideNo.hashCode());
        Object $guideName = this.getGuideName();
        result = result * PRIME + ($guideName == null ? 43 : $guideName.hashCode());
        Object $failCode = this.getFailCode();
        result = result * PRIME + ($failCode == null ? 43 : $failCode.hashCode());
        Object $failReason = this.getFailReason();
        result = result * PRIME + ($failReason == null ? 43 : $failReason.hashCode());
        Object $abolishBy = this.getAbolishBy();
        result = result * PRIME + ($abolishBy == null ? 43 : $abolishBy.hashCode());
        Object $abolishByNo = this.getAbolishByNo();
        result = result * PRIME + ($abolishByNo == null ? 43 : $abolishByNo.hashCode());
        Object $abolishByName = this.getAbolishByName();
        result = result * PRIME + ($abolishByName == null ? 43 : $abolishByName.hashCode());
        Object $abolishNoJoin = this.getAbolishNoJoin();
        result = result * PRIME + ($abolishNoJoin == null ? 43 : $abolishNoJoin.hashCode());
        Object $abolishDate = this.getAbolishDate();
        result = result * PRIME + ($abolishDate == null ? 43 : $abolishDate.hashCode());
        Object $abolishOfficeId = this.getAbolishOfficeId();
        result = result * PRIME + ($abolishOfficeId == null ? 43 : $abolishOfficeId.hashCode());
        // The int arithmetic wraps silently on overflow, so the result may be negative. Only
        // consistency with equals matters for hash-based collections.
        return result;
    }

    /**
     * The accessors from here through getAbolishOfficeId return the stored reference with no copy,
     * default value or formatting, so an unset field comes back as null. equals, hashCode and
     * toString read fields through these getters rather than directly.
     */
    public String getId() {
        return this.id;
    }

    public String getMemberId() {
        return this.memberId;
    }

    public String getPlatformType() {
        return this.platformType;
    }

    public String getProdDefId() {
        return this.prodDefId;
    }

    public String getEntityType() {
        return this.entityType;
    }

    public String getEntitySubType() {
        return this.entitySubType;
    }

    public String getEntityDefId() {
        return this.entityDefId;
    }

    public String getBillId() {
        return this.billId;
    }

    public String getExtVerifyId() {
        return this.extVerifyId;
    }

    public String getExtCertificateId() {
        return this.extCertificateId;
    }

    public String getExtPrecertificateId() {
        return this.extPrecertificateId;
    }

    public String getExtEncryptedCode() {
        return this.extEncryptedCode;
    }

    /**
     * Returns the boxed value. Assigning a null result to a primitive long throws
     * NullPointerException, so check for null before unboxing.
     */
    public Long getExtOriginalAmount() {
        return this.extOriginalAmount;
    }

    public Long getExtListMarketAmount() {
        return this.extListMarketAmount;
    }

    public Long getExtPayAmount() {
        return this.extPayAmount;
    }

    public Long getExtMerchantTicketAmount() {
        return this.extMerchantTicketAmount;
    }

    public Long getExtPaymentDiscountAmount() {
        return this.extPaymentDiscountAmount;
    }

    public Long getExtPlatformDiscountAmount() {
        return this.extPlatformDiscountAmount;
    }

    public Long getExtCouponPayAmount() {
        return this.extCouponPayAmount;
    }

    public Long getExtRealPayAmount() {
        return this.extRealPayAmount;
    }

    public String getStatus() {
        return this.status;
    }

    public String getMachineId() {
        return this.machineId;
    }

    public String getVerifyBy() {
        return this.verifyBy;
    }

    public String getVerifyByName() {
        return this.verifyByName;
    }

    /**
     * Returns the held Date itself, not a copy. Calling setTime on the returned object alters this
     * record and its hash.
     */
    public Date getVerifyDate() {
        return this.verifyDate;
    }

    public String getVerifyOfficeId() {
        return this.verifyOfficeId;
    }

    public String getCancelBy() {
        return this.cancelBy;
    }

    public String getCancelByName() {
        return this.cancelByName;
    }

    public Date getCancelDate() {
        return this.cancelDate;
    }

    public String getCancelOfficeId() {
        return this.cancelOfficeId;
    }

    public String getExField1() {
        return this.exField1;
    }

    public String getExField2() {
        return this.exField2;
    }

    public String getExField3() {
        return this.exField3;
    }

    public String getExField4() {
        return this.exField4;
    }

    public String getExField5() {
        return this.exField5;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public Integer getSerialNumber() {
        return this.serialNumber;
    }

    public Integer getTimesCount() {
        return this.timesCount;
    }

    public String getEntityDefCode() {
        return this.entityDefCode;
    }

    public String getEntityDefBarCode() {
        return this.entityDefBarCode;
    }

    public String getSalesChannelId() {
        return this.salesChannelId;
    }

    public String getBillSource() {
        return this.billSource;
    }

    public String getEntityDefName() {
        return this.entityDefName;
    }

    public String getMemberNo() {
        return this.memberNo;
    }

    public String getMemberMobile() {
        return this.memberMobile;
    }

    public String getMemberName() {
        return this.memberName;
    }

    public String getVerifyNo() {
        return this.verifyNo;
    }

    public String getCancelNo() {
        return this.cancelNo;
    }

    public String getVerifyNoJoin() {
        return this.verifyNoJoin;
    }

    public String getCancelNoJoin() {
        return this.cancelNoJoin;
    }

    public String getMemberNoJoin() {
        return this.memberNoJoin;
    }

    public String getRefundMark() {
        return this.refundMark;
    }

    public String getExchangeSourceCode() {
        return this.exchangeSourceCode;
    }

    public String getExchangeSourceName() {
        return this.exchangeSourceName;
    }

    public String getSalesType() {
        return this.salesType;
    }

    public String getRefundGuideId() {
        return this.refundGuideId;
    }

    public String getDepositType() {
        return this.depositType;
    }

    public String getDesShopType() {
        return this.desShopType;
    }

    public String getDesShopValue() {
        return this.desShopValue;
    }

    /**
     * Returns the live list, which may be null. Iterating a null result throws
     * NullPointerException, and changes made through the returned list show up in this entity
     * immediately.
     */
    public List<GoodsTicket> getTicketList() {
        return this.ticketList;
    }

    public String getGuideNo() {
        return this.guideNo;
    }

    public String getGuideName() {
        return this.guideName;
    }

    public String getFailCode() {
        return this.failCode;
    }

    public String getFailReason() {
        return this.failReason;
    }

    public String getAbolishBy() {
        return this.abolishBy;
    }

    public String getAbolishByNo() {
        return this.abolishByNo;
    }

    public String getAbolishByName() {
        return this.abolishByName;
    }

    public String getAbolishNoJoin() {
        return this.abolishNoJoin;
    }

    /**
     * Returns the stored Date. The JSONField pattern on the field affects only how fastjson
     * renders it, not the value returned here.
     */
    public Date getAbolishDate() {
        return this.abolishDate;
    }

    public String getAbolishOfficeId() {
        return this.abolishOfficeId;
    }

    /**
     * The setters from here through setAbolishOfficeId assign the argument as is: no trimming,
     * validation or null rejection, and no update of related fields. They can be called in any
     * order. Each one changes hashCode, so don't call them on an instance currently stored in a
     * hash-based collection.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }

    public void setProdDefId(String prodDefId) {
        this.prodDefId = prodDefId;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setEntitySubType(String entitySubType) {
        this.entitySubType = entitySubType;
    }

    public void setEntityDefId(String entityDefId) {
        this.entityDefId = entityDefId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public void setExtVerifyId(String extVerifyId) {
        this.extVerifyId = extVerifyId;
    }

    public void setExtCertificateId(String extCertificateId) {
        this.extCertificateId = extCertificateId;
    }

    public void setExtPrecertificateId(String extPrecertificateId) {
        this.extPrecertificateId = extPrecertificateId;
    }

    public void setExtEncryptedCode(String extEncryptedCode) {
        this.extEncryptedCode = extEncryptedCode;
    }

    /**
     * Accepts null, negative or zero amounts alike. Nothing here recomputes extRealPayAmount or
     * any other total when one amount changes.
     */
    public void setExtOriginalAmount(Long extOriginalAmount) {
        this.extOriginalAmount = extOriginalAmount;
    }

    public void setExtListMarketAmount(Long extListMarketAmount) {
        this.extListMarketAmount = extListMarketAmount;
    }

    public void setExtPayAmount(Long extPayAmount) {
        this.extPayAmount = extPayAmount;
    }

    public void setExtMerchantTicketAmount(Long extMerchantTicketAmount) {
        this.extMerchantTicketAmount = extMerchantTicketAmount;
    }

    public void setExtPaymentDiscountAmount(Long extPaymentDiscountAmount) {
        this.extPaymentDiscountAmount = extPaymentDiscountAmount;
    }

    public void setExtPlatformDiscountAmount(Long extPlatformDiscountAmount) {
        this.extPlatformDiscountAmount = extPlatformDiscountAmount;
    }

    public void setExtCouponPayAmount(Long extCouponPayAmount) {
        this.extCouponPayAmount = extCouponPayAmount;
    }

    public void setExtRealPayAmount(Long extRealPayAmount) {
        this.extRealPayAmount = extRealPayAmount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setVerifyBy(String verifyBy) {
        this.verifyBy = verifyBy;
    }

    public void setVerifyByName(String verifyByName) {
        this.verifyByName = verifyByName;
    }

    /**
     * Keeps the caller's Date object rather than a copy, so later changes the caller makes to that
     * object also change this record.
     */
    public void setVerifyDate(Date verifyDate) {
        this.verifyDate = verifyDate;
    }

    public void setVerifyOfficeId(String verifyOfficeId) {
        this.verifyOfficeId = verifyOfficeId;
    }

    public void setCancelBy(String cancelBy) {
        this.cancelBy = cancelBy;
    }

    public void setCancelByName(String cancelByName) {
        this.cancelByName = cancelByName;
    }

    public void setCancelDate(Date cancelDate) {
        this.cancelDate = cancelDate;
    }

    public void setCancelOfficeId(String cancelOfficeId) {
        this.cancelOfficeId = cancelOfficeId;
    }

    public void setExField1(String exField1) {
        this.exField1 = exField1;
    }

    public void setExField2(String exField2) {
        this.exField2 = exField2;
    }

    public void setExField3(String exField3) {
        this.exField3 = exField3;
    }

    public void setExField4(String exField4) {
        this.exField4 = exField4;
    }

    public void setExField5(String exField5) {
        this.exField5 = exField5;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setTimesCount(Integer timesCount) {
        this.timesCount = timesCount;
    }

    public void setEntityDefCode(String entityDefCode) {
        this.entityDefCode = entityDefCode;
    }

    public void setEntityDefBarCode(String entityDefBarCode) {
        this.entityDefBarCode = entityDefBarCode;
    }

    public void setSalesChannelId(String salesChannelId) {
        this.salesChannelId = salesChannelId;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public void setEntityDefName(String entityDefName) {
        this.entityDefName = entityDefName;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setVerifyNo(String verifyNo) {
        this.verifyNo = verifyNo;
    }

    public void setCancelNo(String cancelNo) {
        this.cancelNo = cancelNo;
    }

    /**
     * The value is stored unparsed, so it must already be in the joined format described on the
     * field; a value in another shape is kept as given.
     */
    public void setVerifyNoJoin(String verifyNoJoin) {
        this.verifyNoJoin = verifyNoJoin;
    }

    public void setCancelNoJoin(String cancelNoJoin) {
        this.cancelNoJoin = cancelNoJoin;
    }

    /**
     * Does not split the value into memberName, memberMobile or memberNo, and those setters do not
     * rebuild it.
     */
    public void setMemberNoJoin(String memberNoJoin) {
        this.memberNoJoin = memberNoJoin;
    }

    public void setRefundMark(String refundMark) {
        this.refundMark = refundMark;
    }

    public void setExchangeSourceCode(String exchangeSourceCode) {
        this.exchangeSourceCode = exchangeSourceCode;
    }

    public void setExchangeSourceName(String exchangeSourceName) {
        this.exchangeSourceName = exchangeSourceName;
    }

    public void setSalesType(String salesType) {
        this.salesType = salesType;
    }

    public void setRefundGuideId(String refundGuideId) {
        this.refundGuideId = refundGuideId;
    }

    public void setDepositType(String depositType) {
        this.depositType = depositType;
    }

    public void setDesShopType(String desShopType) {
        this.desShopType = desShopType;
    }

    public void setDesShopValue(String desShopValue) {
        this.desShopValue = desShopValue;
    }

    /**
     * Stores the list reference directly. With an unmodifiable list, later adds through
     * getTicketList throw UnsupportedOperationException; with null, getTicketList returns null and
     * equals treats the field as unset.
     */
    public void setTicketList(List<GoodsTicket> ticketList) {
        this.ticketList = ticketList;
    }

    public void setGuideNo(String guideNo) {
        this.guideNo = guideNo;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    public void setFailCode(String failCode) {
        this.failCode = failCode;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setAbolishBy(String abolishBy) {
        this.abolishBy = abolishBy;
    }

    public void setAbolishByNo(String abolishByNo) {
        this.abolishByNo = abolishByNo;
    }

    public void setAbolishByName(String abolishByName) {
        this.abolishByName = abolishByName;
    }

    public void setAbolishNoJoin(String abolishNoJoin) {
        this.abolishNoJoin = abolishNoJoin;
    }

    /**
     * Sets the date that fastjson renders with the field's pattern. The stored object is the
     * caller's Date, not a copy.
     */
    public void setAbolishDate(Date abolishDate) {
        this.abolishDate = abolishDate;
    }

    public void setAbolishOfficeId(String abolishOfficeId) {
        this.abolishOfficeId = abolishOfficeId;
    }

    /**
     * Builds a one-line description listing each field declared here as name=value, in declaration
     * order. Dates use Date.toString, and ticketList uses List.toString, which calls toString on
     * every GoodsTicket. It does not call super.toString, so DataEntity's state is absent even
     * though equals and hashCode include it.
     */
    @Override
    public String toString() {
        // String concatenation converts each getter result with String.valueOf, so null fields
        // print as null instead of throwing. The output grows with the ticket list and the length
        // of the joined strings.
        return "GrpExtProdExchange(id=" + this.getId() + ", memberId=" + this.getMemberId() + ", platformType=" + this.getPlatformType() + ", prodDefId=" + this.getProdDefId() + ", entityType=" + this.getEntityType() + ", entitySubType=" + this.getEntitySubType() + ", entityDefId=" + this.getEntityDefId() + ", billId=" + this.getBillId() + ", extVerifyId=" + this.getExtVerifyId() + ", extCertificateId=" + this.getExtCertificateId() + ", extPrecertificateId=" + this.getExtPrecertificateId() + ", extEncryptedCode=" + this.getExtEncryptedCode() + ", extOriginalAmount=" + this.getExtOriginalAmount() + ", extListMarketAmount=" + this.getExtListMarketAmount() + ", extPayAmount=" + this.getExtPayAmount() + ", extMerchantTicketAmount=" + this.getExtMerchantTicketAmount() + ", extPaymentDiscountAmount=" + this.getExtPaymentDiscountAmount() + ", extPlatformDiscountAmount=" + this.getExtPlatformDiscountAmount() + ", extCouponPayAmount=" + this.getExtCouponPayAmount() + ", extRealPayAmount=" + this.getExtRealPayAmount() + ", status=" + this.getStatus() + ", machineId=" + this.getMachineId() + ", verifyBy=" + this.getVerifyBy() + ", verifyByName=" + this.getVerifyByName() + ", verifyDate=" + this.getVerifyDate() + ", verifyOfficeId=" + this.getVerifyOfficeId() + ", cancelBy=" + this.getCancelBy() + ", cancelByName=" + this.getCancelByName() + ", cancelDate=" + this.getCancelDate() + ", cancelOfficeId=" + this.getCancelOfficeId() + ", exField1=" + this.getExField1() + ", exField2=" + this.getExField2() + ", exField3=" + this.getExField3() + ", exField4=" + this.getExField4() + ", exField5=" + this.getExField5() + ", orderId=" + this.getOrderId() + ", serialNumber=" + this.getSerialNumber() + ", timesCount=" + this.getTimesCount() + ", entityDefCode=" + this.getEntityDefCode() + ", entityDefBarCode=" + this.getEntityDefBarCode() + ", salesChannelId=" + this.getSalesChannelId() + ", billSource=" + this.getBillSource() + ", entityDefName=" + this.getEntityDefName() + ", memberNo=" + this.getMemberNo() + ", memberMobile=" + this.getMemberMobile() + ", memberName=" + this.getMemberName() + ", verifyNo=" + this.getVerifyNo() + ", cancelNo=" + this.getCancelNo() + ", verifyNoJoin=" + this.getVerifyNoJoin() + ", cancelNoJoin=" + this.getCancelNoJoin() + ", memberNoJoin=" + this.getMemberNoJoin() + ", refundMark=" + this.getRefundMark() + ", exchangeSourceCode=" + this.getExchangeSourceCode() + ", exchangeSourceName=" + this.getExchangeSourceName() + ", salesType=" + this.getSalesType() + ", refundGuideId=" + this.getRefundGuideId() + ", depositType=" + this.getDepositType() + ", desShopType=" + this.getDesShopType() + ", desShopValue=" + this.getDesShopValue() + ", ticketList=" + this.getTicketList() + ", guideNo=" + this.getGuideNo() + ", guideName=" + this.getGuideName() + ", failCode=" + this.getFailCode() + ", failReason=" + this.getFailReason() + ", abolishBy=" + this.getAbolishBy() + ", abolishByNo=" + this.getAbolishByNo() + ", abolishByName=" + this.getAbolishByName() + ", abolishNoJoin=" + this.getAbolishNoJoin() + ", abolishDate=" + this.getAbolishDate() + ", abolishOfficeId=" + this.getAbolishOfficeId() + ")";
    }
}
