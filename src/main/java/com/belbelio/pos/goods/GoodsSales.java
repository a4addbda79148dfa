/*
 * Holds one goods sales document as a mutable bean. It covers identifiers, amounts, member and
 * staff data, delivery and logistics details, pre-sale deposit state, freight, and refund and
 * exchange data. Every method is a plain accessor that reads or writes one field with no
 * validation or computation, so keeping related fields consistent is left to the code that fills
 * them. Lists, maps and nested objects, including other GoodsSales instances, are stored and
 * handed back by reference. A few fields start with non-null defaults, the rest start null, and
 * the salesDate getter carries a fastjson output format.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformationPojo;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.entity.ReceivePaymentDef;
import com.belbelio.pos.msmember.MsAcctBookUse;
import com.belbelio.pos.msmember.MsSendGoodsOrderDef;
import com.belbelio.pos.promotion.GoodsTicket;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 商品销售Entity
 */
public class GoodsSales extends DataEntity {

    /**
     * Overrides the inherited getter without calling super, so it returns the remarks field
     * declared in this class. A value is visible here only if it was written through the matching
     * setRemarks override below.
     */
    @Override
    public String getRemarks() {
        return remarks;
    }

    /**
     * Writes only this class's private remarks field and does not call the superclass setter. It
     * pairs with getRemarks above, and the two overrides share nothing else.
     */
    @Override
    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Fixed serialization id for the Serializable chain this entity belongs to. Changing it makes
     * previously serialized instances fail to deserialize with an InvalidClassException, so keep
     * it unchanged when fields are added or removed.
     */
    private static final long serialVersionUID = -6226705212489298273L;
    private String id; // 编号
    private String salesNo; // 销售单
    private String externalSaleNo;//外部销售单号
    private String exField10;//扩展字段10(O2O,储值售卡，是否退卡，1：退卡)
    private Date salesDate; // 销售日期
    private String salesdepartId;//销售机构
    private String salesType; // 销售类型
    private String memberId; // 会员ID
    private String superMemberId;//上级会员ID
    private String superInstanceId;//上级机构ID
    private String oriSalesNo; // 原销售单
    private String cashierId; // 员工ID
    private String cashierNo; // 员工编号
    private String guideId; // 导购员
    private String exOfficeId;//归属商户
    private String machineId; // 收银终端
    private String cycleId; // 收银班次ID
    /**
     * Money and quantity fields here are Long wrappers with no initialiser unless one is shown, so
     * they start null. Unboxing them, for example in realPay - discount, throws
     * NullPointerException on an object whose setters were never called. The class states no unit
     * and does no rounding.
     */
    private Long duePay;//POSsales未用 ; O2O应付金额,满减此处有数据，其他字段没有使用
    private Long realPay; //POS支付金额;O2O:实付金额
    private Long oriPay; //原成交金额
    private Long discount; // 优惠金额
    private Long receivedMoney; // 实收金额
    private Long returnChange;//POS找零  ;O2O营业外收入
    private Long gainsLoss;//POS溢收
    private Long profit;//毛利
    private String salesStatus; // 销售状态
    private String salesFlag;//sales销售单标志  obtained获取、empty无会员
    private String salesChannelId; //销售渠道（网点）ID
    private String msName; // 会员名字
    private String msMobile; // 会员电话
    private String memberNo; // 卡号
    private String payStatus; // 支付状态
    private String guideNo; // 导购员编号
    private String guideName; // 导购员名字
    private String shopCode;//网点编号
    private String shopName; // 网点名字
    private String cashierName; // 收益员名字
    private String adjust;
    /**
     * Primitive boolean, so it starts false and can never be null, unlike the Boolean wrapper
     * flags further down. A deserialized payload that omits it leaves it false.
     */
    private boolean returnMemberCard; //是否退卡
    private boolean useTicketFlag;//是否使用礼券
    private Long returnMemberMoney;//退回会员卡的金额
    private Long goodsAmount;//销售总数量
    /**
     * Its accessors are named isFlage and setFlage, so bean and JSON tools that derive property
     * names from accessors see a property called flage, not isFlage.
     */
    private boolean isFlage;   //商品全部发货状态验证
    private String sendTicketFlag;//是否存在赠送整单优惠券或会员优惠劵
    private String belongGuiderId;//归属导购员
    private String developGuiderId;//开发导购员
    private Long remainPointAmount;//积分余额
    private Long usedPointAmount;//使用积分
    private Long salesMemberPoint;//积分
    private String pickType;//提货方式 自提提货 配送提货
    private String desShopType;//指定提货（指定发货）分(门店, 仓库, 外部)
    private String desShopValue;//指定提货 分 对应的value
    /**
     * This list has no access modifier, so it is package-private. Other classes in
     * com.belbelio.pos.goods can read or replace it directly without going through the accessors below.
     */
    List<MsAcctBookUse> msAcctBookList;
    private Long msAcctBookGoodsMoney;//会员计时卡金额
    private GoodsTicket goodsTicket;//礼券
    private String remarks;

    private String homeId;
    /**
     * Exposed through isDelivery and setDelivery, so accessor-based tools name this property
     * delivery. It is unrelated in code to deliveryStatus, deliveryMode or the send-home flags,
     * and nothing here keeps them in step.
     */
    private boolean isDelivery;//是否为送货单
    private String deliveryStatus;
    private String deliveryStatusName;
    private String address;
    private boolean showCurrentDeposit;//用来控制POS界面定金行是否显示
    private String superMemberCode;//根据此字段来判断是否存在审核 转入会员验证
    private String superMemberChecked;//审核状态
    /**
     * The explicit false only restates the primitive default. This field is read by both
     * getSendHomeFlag and isSendHomeFlag and written only by setSendHomeFlag.
     */
    private boolean sendHomeFlag=false;
    private String exField1;
    private MsSendGoodsOrderDef saveSendParams;  //封装的配送信息
    private String salesReturnFlag;    //销售单退货标志
    private String sendStaffName;    //接单员工姓名
    private String sendStaffMobile; //接单员工电话
    private String sendOrderStatus; //订单配送状态（待发货，已派单，已签收，已取消）
    /**
     * A String kept apart from the boolean sendHomeFlag above. Its accessors getIsSendHomeFlag and
     * setIsSendHomeFlag never touch sendHomeFlag, so the two can hold different answers unless
     * callers set both.
     */
    private String isSendHomeFlag;
    private String wholeAdress;//详细地址省市区的全路径
    private String detailAddress;//详细地址
    private String receivePersonName; //收货人
    private String receivePersonMoblie;//收货人电话
    private String exField5;//预计送货完成时间
    private String sendTimeSlot;//送货时间段
    private Date sendTime;//送货日期
    private String sendTiemTotal;//送货时间
    private String stockUpStatus;//备货状态 stockUp:待备货  ,hasGoodsReady: 已备货
    private String sendHomeId;//配送单ID
    private String depositSendHomeFlag;
    private String sendHomeDepositFlag;  //针对定金是否配送标志  已配送：sended
    private boolean turnSendHomeFlag;     //是否转配送
    private String driver; //司机编号
    private String driverName;//司机姓名
    private String exField8;//预约送货时间
    private String exField9;//预约送货时间段
    private String exField3;//配送类型（转单模式，同步WMS、同步供应商）
    private String pickGuideId;//（提货）配送操作员
    private String superMemberSalesType;//销售类别
    private Date completeTime;//订单完成时间
    private String exField6;//订单提货状态（自提，配送）
    private String stockUpRemarks;//备货备注
    private String deliveryMode;//配送方式
    private String logisticsSendType;//线下物流配送方式
    private String logisticsCompany;//物流公司
    private String logisticsCompanyId;//物流公司code
    private String logisticsBill;//物流单号
    private List<SalesDeliveryInfo> salesDeliveryModeList;//配送方式id并拼接字段
    /**
     * Boolean wrapper initialised to false, so a new object unboxes without error. Calling
     * setPrepareGoods(null) brings back the null case, and then unboxing throws.
     */
    private Boolean prepareGoods = false; //添加是否上门提货标志   (否：false，是:true)
    private String dockingWay ;//对接方式
    private String exField7;//调用WMS状态
    private Long dealPrice;//成交价
    /**
     * Plain String holding the codes its comment lists. No conversion or check exists, so a value
     * such as "2" or null is stored as given and callers must compare text.
     */
    private String combine;//是否组合搭配单 (1:是;0：否)
    /**
     * Starts false like prepareGoods, for the same unboxing reason. Its setter accepts null too.
     */
    private Boolean coordinationSalesSendFlag=false; //是否补差价（协同销售单与发货单）
    /**
     * BigDecimal, while most amounts in this class are Long. Moving a value between the two kinds
     * needs an explicit conversion such as longValue() or BigDecimal.valueOf, and longValue()
     * drops any fractional part, so 12.7 becomes 12.
     */
    private BigDecimal realRebateDiscountAmount; //实际的返现折扣金额(多项金额，包含以下几项：退货会员卡，线下线下支付金额及金额便利贴金额，礼券抵扣金额)

    /**
     * Holds true or false as text, not as a boolean. Tests must compare strings, for example
     * "true".equals(getExField11()), which also treats null as not true.
     */
    private String exField11;//POS退货时调用WMS可退状态，true可退，false不可退
    /**
     * Same text-encoded flag as exField11. Null means the value was never set, which is distinct
     * from "false".
     */
    private String exField12;//是否商品全部退货 全部退货则认为 true 部分退货则认为false
    private String exField13;//线下售卖
    private String expressStatus;//快递状态

    /**
     * Any String is accepted, including null and codes outside the ones listed in the comment.
     * Nothing in this class checks the value against those codes or limits the moves between them.
     */
    private String status;//预售单流程状态     待付款-order_inap，定金已付-order_deposit,全款已付-order_payment，已失效定金关闭-order_deFailure，已失效尾款关闭-order_teFailure

    private Long totalSalesPay;

    /**
     * Holds further GoodsSales objects, so one sale can carry child sales of the same type. Each
     * child has its own lists and flags, and the list is stored exactly as passed to
     * setGoodsSalesList.
     */
    private List<GoodsSales> goodsSalesList;//拼接出的商品销售单

    /**
     * Starts false so it can be unboxed on a new object. It is not derived from freightPrice or
     * freightPayDetailList, so a caller that adds freight must set it as well.
     */
    private Boolean freightSales = false; //混合销售单中是否有运费数据，true代表有。
    private Long salesNumber;//商品数量包装数量
    private Long depositNumber;//定金数量
    private String takeOutId;//外卖单ID  修改标志
    private List<GoodsSalesPayDetail> freightPayDetailList;//运费付款明细

    /**
     * Starts at 0 rather than null, so unboxing it on a new object does not throw. A new instance
     * reports freight 0 until setFreightPrice is called.
     */
    private Long freightPrice=0L;          //运费金额。
    /**
     * Also starts at 0, matching freightPrice. Nothing here subtracts it from freightPrice or
     * checks that it stays no larger than freightPrice.
     */
    private Long freightDiscount=0L;    // 运费优惠金额
    private List<GoodsTicket> freightTicketsList;  //线下支付运费选择的优惠券List

    private String freightPriceReason;   //运费调整原因
    private String freightTemplateId;  //物流模板ID
    private String freightRuleId;      //物流模板规则ID
    private List<GoodsSalesPromotionAcctBook> promotionAcctBookList; //优惠账户变化明细

    private List<ReceivePaymentDef> receivePaymentDefList; //支付明细

    private String takeOutCreateDate;

    /**
     * Unlike the other Boolean flags in this class it starts true. A caller that never calls the
     * setter therefore gets true, not false or null.
     */
    private Boolean specialDeliverGoods = true;//特殊送货标志  目前包括无货需要采购， 预售订单

    //配送单-发货指令推送主表
    private String defaultDeliveryModeWms="3";
    /**
     * Kept as a String, so its comment's codes are compared as text and an unset order type reads
     * as null.
     */
    private String orderType; //销售单单据类型， 配送单：5；提货单：6


     //线下售卖：线上支付状态
    private List<GoodsSalesPayInformationPojo> offOnlinePayOtherInfoList;

    //预售单
    private String logisticsName;//物流名称
    private String deliveryType;//配送方式
    private String selfDeliveryOperator;//自行配送物流
    private String logisticsType;//物流类型（1：统仓统配；2：分仓分配）
    private String logisticsNo;
    private Long payMoney;//支付金额
    private String preActivityId;//推送活动ID
    private String preActivityName;//推送活动名称
    private String activityType;//业务类型
    /**
     * Nested pre-sale object held by reference. Changes made to the returned PreSalesOrder show up
     * in this sale without another set call.
     */
    private PreSalesOrder preSalesOrder;

    private String exField18;//预售模式（POS_SINGLE：全款，POS_MERGE：尾款补差价，POS_SPLIT：尾款独立销售）

    private String refundPayWay;//退货原支付方式

    /*定金尾款退款状态*/
    private String selfPayStatus;
    private Long selfPayDuePay;//退定金金额
    private Long selfPayRealPay;//已收定金金额
    private Date selfPayDate;//自费定金支付时间
    private Date selfPayRefundDate;//自费定金退款时间
    /**
     * Initialised to Boolean.FALSE, so getSelfPayCanPay returns false rather than null on a new
     * object.
     */
    private Boolean selfPayCanPay = Boolean.FALSE;//是否可支付
    private String selfPayChannel;//自费定金可用支付渠道

    /**
     * Starts at 0 like the other freight amounts. It is stored independently of freightPrice, and
     * no code here relates the two.
     */
    private Long freightRealPrice=0L;//物流原价

    private Long selfGoodsFee;//自费定金商品金额（实际为定金总额： 预收定金 + 预计应补差 = 定金总额）
    private Long selfFreightFee;//自费定金运费金额（实际为订单总额： 商品金额 + 运费金额 = 订单总额）

    private String exField19;  //线下售卖，线上支付渠道

    private String exField17;  //售卖地-指定提货类型（market：商城，crm，tm：天猫超市）


    private String companyId;//门店所在公司ID

    private String salesPickType;//货品提货方式 POSSALE_OFFPICK:现场给货， POSSALE_DESPICK:上门提货


    /**
     * Starts at 0 so a running count can be added to directly, for example 0 + 3 gives 3 after a
     * first pickup of three items. Nothing in this class increments it, so accumulating is left to
     * callers.
     */
    private Long pickNumberSum=0L;             //商品部份发货累计数量
    private String exField4;    //传入发货单id
    private String exField20; //与销售明细第二次发货单id分组使用（自提、配送不同）

    private String exField14;    // 单渠道提货传入发货单id
    private String wholeRefund; //整单退
    /**
     * Another BigDecimal amount, alongside realRebateDiscountAmount. The same explicit conversion
     * is needed when combining it with the Long amount fields.
     */
    private BigDecimal remainingCashShareMoney;//POS退货会员构成金额
    private String exchangeDepositType;//POS换货定金方式
    private Long exchangePayMoney;//POS换货差额
    private String refundGuideId;//退货导购工牌

    /**
     * Refers to another complete GoodsSales, which has its own oriExchangeGoodsSales field, so
     * exchange chains can nest. Code walking the chain should stop at null.
     */
    private GoodsSales oriExchangeGoodsSales;//原销售单

    /**
     * Held by reference and separate from any detail list inside oriExchangeGoodsSales. Setting
     * one does not fill the other.
     */
    private List<GoodsSalesDetail> oriExchangeGoodsSalesDetailList;//换单原单所有商品明细

    private String selfPayFlag;//线下售卖定金类型

    /**
     * Wrapper with no initialiser, so it is null until set. Test it with Boolean.TRUE.equals(...)
     * rather than unboxing.
     */
    private Boolean verifyBottonCodeFlag;//是否经过底码验证

    private String selfTimeOut;//售卖定金失效期类型

    private Long currentRefundPointAmount; //积分抵现附带退货时退货金额
    private Long useGiftCouponsMoney; //线下赠券可抵扣问题 可用赠券面额
    /**
     * The list of ids is kept as given, so duplicates or an empty list are stored unchanged.
     */
    private List<String> useGiftCouponsIds;// POS退货选择赠券ID集合

    /**
     * Despite its name, this is a Map from a String key to a list of detail extensions. The
     * meaning of the key is chosen by the code that fills it, and the map is stored by reference.
     */
    private Map<String,List<GoodsSalesDetailExtend>> goodsSalesDetailSecurityList;   //序列号列表

    /**
     * Returns null when the flag was never set. Callers that unbox the result with an if or a !
     * get a NullPointerException in that case.
     */
    public Boolean getVerifyBottonCodeFlag() {
        return verifyBottonCodeFlag;
    }

    public void setVerifyBottonCodeFlag(Boolean verifyBottonCodeFlag) {
        this.verifyBottonCodeFlag = verifyBottonCodeFlag;
    }

    /**
     * Returns null until set, since the field has no default. It is not tied to useGiftCouponsIds,
     * so the amount and the id list can disagree.
     */
    public Long getUseGiftCouponsMoney() {
        return useGiftCouponsMoney;
    }

    public void setUseGiftCouponsMoney(Long useGiftCouponsMoney) {
        this.useGiftCouponsMoney = useGiftCouponsMoney;
    }

    /**
     * Returns the stored list itself, so adding or removing ids through it changes this object
     * directly.
     */
    public List<String> getUseGiftCouponsIds() {
        return useGiftCouponsIds;
    }

    public void setUseGiftCouponsIds(List<String> useGiftCouponsIds) {
        this.useGiftCouponsIds = useGiftCouponsIds;
    }

    public Long getCurrentRefundPointAmount() {
        return currentRefundPointAmount;
    }

    public void setCurrentRefundPointAmount(Long currentRefundPointAmount) {
        this.currentRefundPointAmount = currentRefundPointAmount;
    }

    public String getSelfTimeOut() {
        return selfTimeOut;
    }

    public void setSelfTimeOut(String selfTimeOut) {
        this.selfTimeOut = selfTimeOut;
    }

    public String getSelfPayFlag() {
        return selfPayFlag;
    }

    public void setSelfPayFlag(String selfPayFlag) {
        this.selfPayFlag = selfPayFlag;
    }

    public String getExchangeDepositType() {
        return exchangeDepositType;
    }

    public void setExchangeDepositType(String exchangeDepositType) {
        this.exchangeDepositType = exchangeDepositType;
    }

    public Long getExchangePayMoney() {
        return exchangePayMoney;
    }

    public void setExchangePayMoney(Long exchangePayMoney) {
        this.exchangePayMoney = exchangePayMoney;
    }

    public String getRefundGuideId() {
        return refundGuideId;
    }

    public void setRefundGuideId(String refundGuideId) {
        this.refundGuideId = refundGuideId;
    }

    /**
     * Returns the nested original sale object, not a copy. Edits to it affect every holder of that
     * reference.
     */
    public GoodsSales getOriExchangeGoodsSales() {
        return oriExchangeGoodsSales;
    }

    public void setOriExchangeGoodsSales(GoodsSales oriExchangeGoodsSales) {
        this.oriExchangeGoodsSales = oriExchangeGoodsSales;
    }

    public List<GoodsSalesDetail> getOriExchangeGoodsSalesDetailList() {
        return oriExchangeGoodsSalesDetailList;
    }

    public void setOriExchangeGoodsSalesDetailList(List<GoodsSalesDetail> oriExchangeGoodsSalesDetailList) {
        this.oriExchangeGoodsSalesDetailList = oriExchangeGoodsSalesDetailList;
    }

    /**
     * May return null, since the field has no initialiser. Check before calling BigDecimal methods
     * on the result.
     */
    public BigDecimal getRemainingCashShareMoney() {
        return remainingCashShareMoney;
    }

    public void setRemainingCashShareMoney(BigDecimal remainingCashShareMoney) {
        this.remainingCashShareMoney = remainingCashShareMoney;
    }

    public BigDecimal getRealRebateDiscountAmount() {
        return realRebateDiscountAmount;
    }

    public void setRealRebateDiscountAmount(BigDecimal realRebateDiscountAmount) {
        this.realRebateDiscountAmount = realRebateDiscountAmount;
    }

    public String getWholeRefund() {
        return wholeRefund;
    }

    public void setWholeRefund(String wholeRefund) {
        this.wholeRefund = wholeRefund;
    }

    public String getExField14() {
        return exField14;
    }

    public void setExField14(String exField14) {
        this.exField14 = exField14;
    }

    public String getExField4() {
        return exField4;
    }

    public void setExField4(String exField4) {
        this.exField4 = exField4;
    }

    public String getExField20() {
        return exField20;
    }

    public void setExField20(String exField20) {
        this.exField20 = exField20;
    }

    public String getSalesPickType() {
        return salesPickType;
    }

    public void setSalesPickType(String salesPickType) {
        this.salesPickType = salesPickType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getExField13() {
        return exField13;
    }

    public void setExField13(String exField13) {
        this.exField13 = exField13;
    }

    public String getExField17() {
        return exField17;
    }

    public void setExField17(String exField17) {
        this.exField17 = exField17;
    }

    public String getExField19() {
        return exField19;
    }

    public void setExField19(String exField19) {
        this.exField19 = exField19;
    }

    public String getSelfPayChannel() {
        return selfPayChannel;
    }

    public void setSelfPayChannel(String selfPayChannel) {
        this.selfPayChannel = selfPayChannel;
    }

    /**
     * Returns false on a new object because of the Boolean.FALSE initialiser. It returns null only
     * after an explicit setSelfPayCanPay(null).
     */
    public Boolean getSelfPayCanPay() {
        return selfPayCanPay;
    }

    public void setSelfPayCanPay(Boolean selfPayCanPay) {
        this.selfPayCanPay = selfPayCanPay;
    }

    public String getSelfPayStatus() {
        return selfPayStatus;
    }

    public void setSelfPayStatus(String selfPayStatus) {
        this.selfPayStatus = selfPayStatus;
    }

    public Long getSelfPayDuePay() {
        return selfPayDuePay;
    }

    public void setSelfPayDuePay(Long selfPayDuePay) {
        this.selfPayDuePay = selfPayDuePay;
    }

    public Long getSelfPayRealPay() {
        return selfPayRealPay;
    }

    public void setSelfPayRealPay(Long selfPayRealPay) {
        this.selfPayRealPay = selfPayRealPay;
    }

    public Date getSelfPayDate() {
        return selfPayDate;
    }

    public void setSelfPayDate(Date selfPayDate) {
        this.selfPayDate = selfPayDate;
    }

    public Date getSelfPayRefundDate() {
        return selfPayRefundDate;
    }

    public void setSelfPayRefundDate(Date selfPayRefundDate) {
        this.selfPayRefundDate = selfPayRefundDate;
    }

    public String getRefundPayWay() {
        return refundPayWay;
    }

    public void setRefundPayWay(String refundPayWay) {
        this.refundPayWay = refundPayWay;
    }

    public String getExField18() {
        return exField18;
    }

    public void setExField18(String exField18) {
        this.exField18 = exField18;
    }

    public PreSalesOrder getPreSalesOrder() {
        return preSalesOrder;
    }

    public void setPreSalesOrder(PreSalesOrder preSalesOrder) {
        this.preSalesOrder = preSalesOrder;
    }

    public String getPreActivityId() {
        return preActivityId;
    }

    public void setPreActivityId(String preActivityId) {
        this.preActivityId = preActivityId;
    }

    public String getPreActivityName() {
        return preActivityName;
    }

    public void setPreActivityName(String preActivityName) {
        this.preActivityName = preActivityName;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public Long getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(Long payMoney) {
        this.payMoney = payMoney;
    }

    public String getLogisticsName() {
        return logisticsName;
    }

    public void setLogisticsName(String logisticsName) {
        this.logisticsName = logisticsName;
    }

    public String getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(String deliveryType) {
        this.deliveryType = deliveryType;
    }

    public String getSelfDeliveryOperator() {
        return selfDeliveryOperator;
    }

    public void setSelfDeliveryOperator(String selfDeliveryOperator) {
        this.selfDeliveryOperator = selfDeliveryOperator;
    }

    public String getLogisticsType() {
        return logisticsType;
    }

    public void setLogisticsType(String logisticsType) {
        this.logisticsType = logisticsType;
    }

    public String getLogisticsNo() {
        return logisticsNo;
    }

    public void setLogisticsNo(String logisticsNo) {
        this.logisticsNo = logisticsNo;
    }

    public List<GoodsSalesPayInformationPojo> getOffOnlinePayOtherInfoList() {
        return offOnlinePayOtherInfoList;
    }

    public void setOffOnlinePayOtherInfoList(List<GoodsSalesPayInformationPojo> offOnlinePayOtherInfoList) {
        this.offOnlinePayOtherInfoList = offOnlinePayOtherInfoList;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * Returns "3" until setDefaultDeliveryModeWms is called, because the field is initialised to
     * that string. After setDefaultDeliveryModeWms(null) it returns null.
     */
    public String getDefaultDeliveryModeWms() {
        return defaultDeliveryModeWms;
    }

    public void setDefaultDeliveryModeWms(String defaultDeliveryModeWms) {
        this.defaultDeliveryModeWms = defaultDeliveryModeWms;
    }

    public String getTakeOutCreateDate() {
        return takeOutCreateDate;
    }

    public void setTakeOutCreateDate(String takeOutCreateDate) {
        this.takeOutCreateDate = takeOutCreateDate;
    }

    /**
     * Returns whatever setStatus stored, with no mapping to a display name or validation against
     * known codes.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExField12() {
        return exField12;
    }

    public void setExField12(String exField12) {
        this.exField12 = exField12;
    }

    public Long getTotalSalesPay() {
        return totalSalesPay;
    }

    public void setTotalSalesPay(Long totalSalesPay) {
        this.totalSalesPay = totalSalesPay;
    }

    /**
     * Returns the live child list or null. Callers iterating it should handle the null case, since
     * no empty list is created here.
     */
    public List<GoodsSales> getGoodsSalesList() {
        return goodsSalesList;
    }

    public void setGoodsSalesList(List<GoodsSales> goodsSalesList) {
        this.goodsSalesList = goodsSalesList;
    }

    /**
     * Returns false on a new object. A null can appear only if setFreightSales(null) was called.
     */
    public Boolean getFreightSales() {
        return freightSales;
    }

    public void setFreightSales(Boolean freightSales) {
        this.freightSales = freightSales;
    }

    public Long getSalesNumber() {
        return salesNumber;
    }

    public void setSalesNumber(Long salesNumber) {
        this.salesNumber = salesNumber;
    }

    public Long getDepositNumber() {
        return depositNumber;
    }

    public void setDepositNumber(Long depositNumber) {
        this.depositNumber = depositNumber;
    }

    public String getTakeOutId() {
        return takeOutId;
    }

    public void setTakeOutId(String takeOutId) {
        this.takeOutId = takeOutId;
    }

    public List<GoodsSalesPayDetail> getFreightPayDetailList() {
        return freightPayDetailList;
    }

    public void setFreightPayDetailList(List<GoodsSalesPayDetail> freightPayDetailList) {
        this.freightPayDetailList = freightPayDetailList;
    }

    /**
     * Returns 0 on a new object because of the 0L initialiser, not null as for most other Long
     * getters in this class.
     */
    public Long getFreightPrice() {
        return freightPrice;
    }

    public void setFreightPrice(Long freightPrice) {
        this.freightPrice = freightPrice;
    }

    public Long getFreightDiscount() {
        return freightDiscount;
    }

    public void setFreightDiscount(Long freightDiscount) {
        this.freightDiscount = freightDiscount;
    }

    public List<GoodsTicket> getFreightTicketsList() {
        return freightTicketsList;
    }

    public void setFreightTicketsList(List<GoodsTicket> freightTicketsList) {
        this.freightTicketsList = freightTicketsList;
    }

    public String getFreightPriceReason() {
        return freightPriceReason;
    }

    public void setFreightPriceReason(String freightPriceReason) {
        this.freightPriceReason = freightPriceReason;
    }

    public String getFreightTemplateId() {
        return freightTemplateId;
    }

    public void setFreightTemplateId(String freightTemplateId) {
        this.freightTemplateId = freightTemplateId;
    }

    public String getFreightRuleId() {
        return freightRuleId;
    }

    public void setFreightRuleId(String freightRuleId) {
        this.freightRuleId = freightRuleId;
    }

    /**
     * Returns the stored list of account-book change records by reference, or null when never set.
     */
    public List<GoodsSalesPromotionAcctBook> getPromotionAcctBookList() {
        return promotionAcctBookList;
    }

    public void setPromotionAcctBookList(List<GoodsSalesPromotionAcctBook> promotionAcctBookList) {
        this.promotionAcctBookList = promotionAcctBookList;
    }

    public List<ReceivePaymentDef> getReceivePaymentDefList() {
        return receivePaymentDefList;
    }

    public void setReceivePaymentDefList(List<ReceivePaymentDef> receivePaymentDefList) {
        this.receivePaymentDefList = receivePaymentDefList;
    }

    public Date getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(Date completeTime) {
        this.completeTime = completeTime;
    }

    public String getExField6() {
        return exField6;
    }

    public void setExField6(String exField6) {
        this.exField6 = exField6;
    }

    public Boolean getCoordinationSalesSendFlag() {
        return coordinationSalesSendFlag;
    }

    public void setCoordinationSalesSendFlag(Boolean coordinationSalesSendFlag) {
        this.coordinationSalesSendFlag = coordinationSalesSendFlag;
    }

    public List<SalesDeliveryInfo> getSalesDeliveryModeList() {
        return salesDeliveryModeList;
    }

    public void setSalesDeliveryModeList(List<SalesDeliveryInfo> salesDeliveryModeList) {
        this.salesDeliveryModeList = salesDeliveryModeList;
    }

    public Long getDealPrice() {
        return dealPrice;
    }

    public void setDealPrice(Long dealPrice) {
        this.dealPrice = dealPrice;
    }

    public String getCombine() {
        return combine;
    }

    public void setCombine(String combine) {
        this.combine = combine;
    }

    public String getExField7() {
        return exField7;
    }

    public void setExField7(String exField7) {
        this.exField7 = exField7;
    }

    public String getExpressStatus() {
        return expressStatus;
    }

    public void setExpressStatus(String expressStatus) {
        this.expressStatus = expressStatus;
    }

    public String getExField11() {
        return exField11;
    }

    public void setExField11(String exField11) {
        this.exField11 = exField11;
    }

    public String getDockingWay() {
        return dockingWay;
    }

    public void setDockingWay(String dockingWay) {
        this.dockingWay = dockingWay;
    }

    public String getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(String deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public String getLogisticsCompany() {
        return logisticsCompany;
    }

    public void setLogisticsCompany(String logisticsCompany) {
        this.logisticsCompany = logisticsCompany;
    }

    public String getLogisticsBill() {
        return logisticsBill;
    }

    public void setLogisticsBill(String logisticsBill) {
        this.logisticsBill = logisticsBill;
    }

    public String getStockUpRemarks() {
        return stockUpRemarks;
    }

    public void setStockUpRemarks(String stockUpRemarks) {
        this.stockUpRemarks = stockUpRemarks;
    }

    public String getPickGuideId() {
        return pickGuideId;
    }

    public void setPickGuideId(String pickGuideId) {
        this.pickGuideId = pickGuideId;
    }

    public String getExField3() {
        return exField3;
    }

    public void setExField3(String exField3) {
        this.exField3 = exField3;
    }

    /**
     * Returns the map itself, so putting entries through the result modifies this sale.
     */
    public Map<String, List<GoodsSalesDetailExtend>> getGoodsSalesDetailSecurityList() {
        return goodsSalesDetailSecurityList;
    }

    public void setGoodsSalesDetailSecurityList(Map<String, List<GoodsSalesDetailExtend>> goodsSalesDetailSecurityList) {
        this.goodsSalesDetailSecurityList = goodsSalesDetailSecurityList;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getSendHomeId() {
        return sendHomeId;
    }

    public void setSendHomeId(String sendHomeId) {
        this.sendHomeId = sendHomeId;
    }

    /**
     * Primitive, so it is false by default and never null.
     */
    public boolean isTurnSendHomeFlag() {
        return turnSendHomeFlag;
    }

    public void setTurnSendHomeFlag(boolean turnSendHomeFlag) {
        this.turnSendHomeFlag = turnSendHomeFlag;
    }

    public String getStockUpStatus() {
        return stockUpStatus;
    }

    public void setStockUpStatus(String stockUpStatus) {
        this.stockUpStatus = stockUpStatus;
    }

    public String getSendTiemTotal() {
        return sendTiemTotal;
    }

    public void setSendTiemTotal(String sendTiemTotal) {
        this.sendTiemTotal = sendTiemTotal;
    }

    public String getWholeAdress() {
        return wholeAdress;
    }

    /**
     * Bean-style reader for the isFlage field. Because of the is prefix, tools treat the property
     * name as flage.
     */
    public boolean isFlage() {
        return isFlage;
    }

    /**
     * Assigns the field directly. The parameter is named flage, not isFlage, so no this. prefix is
     * needed to tell them apart.
     */
    public void setFlage(boolean flage) {
        isFlage = flage;
    }

    /**
     * Writer for wholeAdress, placed apart from its getter. It stores the text as given, with no
     * joining of province, city or district parts.
     */
    public void setWholeAdress(String wholeAdress) {
        this.wholeAdress = wholeAdress;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getReceivePersonName() {
        return receivePersonName;
    }

    public void setReceivePersonName(String receivePersonName) {
        this.receivePersonName = receivePersonName;
    }

    public String getReceivePersonMoblie() {
        return receivePersonMoblie;
    }

    public void setReceivePersonMoblie(String receivePersonMoblie) {
        this.receivePersonMoblie = receivePersonMoblie;
    }

    public String getSendTimeSlot() {
        return sendTimeSlot;
    }

    public void setSendTimeSlot(String sendTimeSlot) {
        this.sendTimeSlot = sendTimeSlot;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getSendStaffName() {
        return sendStaffName;
    }

    public void setSendStaffName(String sendStaffName) {
        this.sendStaffName = sendStaffName;
    }

    public String getSendStaffMobile() {
        return sendStaffMobile;
    }

    public void setSendStaffMobile(String sendStaffMobile) {
        this.sendStaffMobile = sendStaffMobile;
    }

    public String getSendOrderStatus() {
        return sendOrderStatus;
    }

    public void setSendOrderStatus(String sendOrderStatus) {
        this.sendOrderStatus = sendOrderStatus;
    }

    public String getIsSendHomeFlag() {
        return isSendHomeFlag;
    }

    public void setIsSendHomeFlag(String isSendHomeFlag) {
        this.isSendHomeFlag = isSendHomeFlag;
    }

    public String getSalesReturnFlag() {
        return salesReturnFlag;
    }

    public void setSalesReturnFlag(String salesReturnFlag) {
        this.salesReturnFlag = salesReturnFlag;
    }

    /**
     * Reads the same field as isSendHomeFlag further down. Whichever accessor a tool picks, both
     * always return the same value.
     */
    public boolean getSendHomeFlag() {
        return sendHomeFlag;
    }

    public void setSendHomeFlag(boolean sendHomeFlag) {
        this.sendHomeFlag = sendHomeFlag;
    }

    public MsSendGoodsOrderDef getSaveSendParams() {
        return saveSendParams;
    }

    public void setSaveSendParams(MsSendGoodsOrderDef saveSendParams) {
        this.saveSendParams = saveSendParams;
    }

    /**
     * Only delegates to the parent's no-argument constructor. All defaults come from the field
     * initialisers, so a new instance has freightPrice 0, specialDeliverGoods true,
     * defaultDeliveryModeWms "3", selfPayCanPay false, and every object field without an
     * initialiser null.
     */
    public GoodsSales() {
        super();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSalesNo() {
        return salesNo;
    }

    public void setSalesNo(String salesNo) {
        this.salesNo = salesNo;
    }

    /**
     * When fastjson serializes this object, it writes salesDate with this pattern, where HH is the
     * 24-hour clock, so 3 pm appears as 15:00:00. No other Date field in this class carries a
     * format, so those use fastjson's default output.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getSalesDate() {
        return salesDate;
    }

    public void setSalesDate(Date salesDate) {
        this.salesDate = salesDate;
    }

    public String getSalesdepartId() {
        return salesdepartId;
    }

    public void setSalesdepartId(String salesdepartId) {
        this.salesdepartId = salesdepartId;
    }

    public String getSalesType() {
        return salesType;
    }

    public void setSalesType(String salesType) {
        this.salesType = salesType;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getOriSalesNo() {
        return oriSalesNo;
    }

    public void setOriSalesNo(String oriSalesNo) {
        this.oriSalesNo = oriSalesNo;
    }

    public String getCashierId() {
        return cashierId;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getCycleId() {
        return cycleId;
    }

    public void setCycleId(String cycleId) {
        this.cycleId = cycleId;
    }

    /**
     * Returns null unless set. Its comment notes that only some flows fill it, so a null here is a
     * normal case to handle.
     */
    public Long getDuePay() {
        return duePay;
    }

    public void setDuePay(Long duePay) {
        this.duePay = duePay;
    }

    public Long getRealPay() {
        return realPay;
    }

    public void setRealPay(Long realPay) {
        this.realPay = realPay;
    }

    public Long getDiscount() {
        return discount;
    }

    public void setDiscount(Long discount) {
        this.discount = discount;
    }

    /**
     * Plain reader. Nothing ties receivedMoney, realPay and returnChange together: receivedMoney
     * 100 with realPay 80 does not set returnChange to 20, and the caller must do that.
     */
    public Long getReceivedMoney() {
        return receivedMoney;
    }

    public void setReceivedMoney(Long receivedMoney) {
        this.receivedMoney = receivedMoney;
    }

    /**
     * Returns only what setReturnChange stored. It is never computed from other amounts in this
     * class.
     */
    public Long getReturnChange() {
        return returnChange;
    }

    public void setReturnChange(Long returnChange) {
        this.returnChange = returnChange;
    }

    public Long getGainsLoss() {
        return gainsLoss;
    }

    public void setGainsLoss(Long gainsLoss) {
        this.gainsLoss = gainsLoss;
    }

    public Long getProfit() {
        return profit;
    }

    public void setProfit(Long profit) {
        this.profit = profit;
    }

    public String getMsMobile() {
        return msMobile;
    }

    public void setMsMobile(String msMobile) {
        this.msMobile = msMobile;
    }

    public String getMsName() {
        return msName;
    }

    public void setMsName(String msName) {
        this.msName = msName;
    }

    public String getExternalSaleNo() {
        return externalSaleNo;
    }

    public void setExternalSaleNo(String externalSaleNo) {
        this.externalSaleNo = externalSaleNo;
    }

    public String getSalesStatus() {
        return salesStatus;
    }

    public void setSalesStatus(String salesStatus) {
        this.salesStatus = salesStatus;
    }

    public String getSalesChannelId() {
        return salesChannelId;
    }

    public void setSalesChannelId(String salesChannelId) {
        this.salesChannelId = salesChannelId;
    }

    public Long getRemainPointAmount() {
        return remainPointAmount;
    }

    public void setRemainPointAmount(Long remainPointAmount) {
        this.remainPointAmount = remainPointAmount;
    }

    public Long getUsedPointAmount() {
        return usedPointAmount;
    }

    public void setUsedPointAmount(Long usedPointAmount) {
        this.usedPointAmount = usedPointAmount;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getGuideName() {
        return guideName;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    public String getShopCode() {
        return shopCode;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getAdjust() {
        return adjust;
    }

    public void setAdjust(String adjust) {
        this.adjust = adjust;
    }

    public String getCashierName() {
        return cashierName;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

    public Long getSalesMemberPoint() {
        return salesMemberPoint;
    }

    public void setSalesMemberPoint(Long salesMemberPoint) {
        this.salesMemberPoint = salesMemberPoint;
    }

    /**
     * Primitive flag, false by default. It is not linked to exField10, whose comment also covers
     * card return.
     */
    public boolean isReturnMemberCard() {
        return returnMemberCard;
    }

    public void setReturnMemberCard(boolean returnMemberCard) {
        this.returnMemberCard = returnMemberCard;
    }

    public Long getReturnMemberMoney() {
        return returnMemberMoney;
    }

    public void setReturnMemberMoney(Long returnMemberMoney) {
        this.returnMemberMoney = returnMemberMoney;
    }

    public String getPickType() {
        return pickType;
    }

    public void setPickType(String pickType) {
        this.pickType = pickType;
    }

    public String getDesShopType() {
        return desShopType;
    }

    public void setDesShopType(String desShopType) {
        this.desShopType = desShopType;
    }

    public String getDesShopValue() {
        return desShopValue;
    }

    public void setDesShopValue(String desShopValue) {
        this.desShopValue = desShopValue;
    }

    /**
     * Reader named isDelivery for the isDelivery field, so accessor-based tools expose it as the
     * property delivery.
     */
    public boolean isDelivery() {
        return isDelivery;
    }

    /**
     * The parameter shares the field's name, so the this. prefix is what makes the assignment
     * reach the field.
     */
    public void setDelivery(boolean isDelivery) {
        this.isDelivery = isDelivery;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public String getDeliveryStatusName() {
        return deliveryStatusName;
    }

    public void setDeliveryStatusName(String deliveryStatusName) {
        this.deliveryStatusName = deliveryStatusName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isShowCurrentDeposit() {
        return showCurrentDeposit;
    }

    public void setShowCurrentDeposit(boolean showCurrentDeposit) {
        this.showCurrentDeposit = showCurrentDeposit;
    }

    public String getCashierNo() {
        return cashierNo;
    }

    public void setCashierNo(String cashierNo) {
        this.cashierNo = cashierNo;
    }

    public Long getGoodsAmount() {
        return goodsAmount;
    }

    public void setGoodsAmount(Long goodsAmount) {
        this.goodsAmount = goodsAmount;
    }

    public String getSuperMemberId() {
        return superMemberId;
    }

    public void setSuperMemberId(String superMemberId) {
        this.superMemberId = superMemberId;
    }

    public String getBelongGuiderId() {
        return belongGuiderId;
    }

    public void setBelongGuiderId(String belongGuiderId) {
        this.belongGuiderId = belongGuiderId;
    }

    public String getDevelopGuiderId() {
        return developGuiderId;
    }

    public void setDevelopGuiderId(String developGuiderId) {
        this.developGuiderId = developGuiderId;
    }

    public String getSuperInstanceId() {
        return superInstanceId;
    }

    public void setSuperInstanceId(String superInstanceId) {
        this.superInstanceId = superInstanceId;
    }

    public String getGuideNo() {
        return guideNo;
    }

    public void setGuideNo(String guideNo) {
        this.guideNo = guideNo;
    }

    public String getSuperMemberCode() {
        return superMemberCode;
    }

    public void setSuperMemberCode(String superMemberCode) {
        this.superMemberCode = superMemberCode;
    }

    public String getSuperMemberChecked() {
        return superMemberChecked;
    }

    public void setSuperMemberChecked(String superMemberChecked) {
        this.superMemberChecked = superMemberChecked;
    }

    /**
     * Returns the list by reference. The field itself is package-private, so classes in this
     * package may also change it without calling these accessors.
     */
    public List<MsAcctBookUse> getMsAcctBookList() {
        return msAcctBookList;
    }

    /**
     * Stores the given list directly. Later changes by the caller to that list are visible through
     * this object.
     */
    public void setMsAcctBookList(List<MsAcctBookUse> msAcctBookList) {
        this.msAcctBookList = msAcctBookList;
    }

    public Long getMsAcctBookGoodsMoney() {
        return msAcctBookGoodsMoney;
    }

    public void setMsAcctBookGoodsMoney(Long msAcctBookGoodsMoney) {
        this.msAcctBookGoodsMoney = msAcctBookGoodsMoney;
    }

    public String getExField10() {
        return exField10;
    }

    public void setExField10(String exField10) {
        this.exField10 = exField10;
    }

    /**
     * Primitive flag, false by default. It is not tied to goodsTicket being set, so the flag and
     * the ticket object can disagree.
     */
    public boolean isUseTicketFlag() {
        return useTicketFlag;
    }

    public void setUseTicketFlag(boolean useTicketFlag) {
        this.useTicketFlag = useTicketFlag;
    }

    public String getSalesFlag() {
        return salesFlag;
    }

    public void setSalesFlag(String salesFlag) {
        this.salesFlag = salesFlag;
    }

    public String getSendTicketFlag() {
        return sendTicketFlag;
    }

    public void setSendTicketFlag(String sendTicketFlag) {
        this.sendTicketFlag = sendTicketFlag;
    }

    public String getExField1() {
        return exField1;
    }

    public void setExField1(String exField1) {
        this.exField1 = exField1;
    }

    public String getDepositSendHomeFlag() {
        return depositSendHomeFlag;
    }

    public void setDepositSendHomeFlag(String depositSendHomeFlag) {
        this.depositSendHomeFlag = depositSendHomeFlag;
    }

    public String getSendHomeDepositFlag() {
        return sendHomeDepositFlag;
    }

    public void setSendHomeDepositFlag(String sendHomeDepositFlag) {
        this.sendHomeDepositFlag = sendHomeDepositFlag;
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

    public String getExField5() {
        return exField5;
    }

    public void setExField5(String exField5) {
        this.exField5 = exField5;
    }

    public String getSuperMemberSalesType() {
        return superMemberSalesType;
    }

    public void setSuperMemberSalesType(String superMemberSalesType) {
        this.superMemberSalesType = superMemberSalesType;
    }

    public String getExOfficeId() {
        return exOfficeId;
    }

    public void setExOfficeId(String exOfficeId) {
        this.exOfficeId = exOfficeId;
    }

    /**
     * Returns false on a new object. It returns null only if setPrepareGoods(null) was called.
     */
    public Boolean getPrepareGoods() {
        return prepareGoods;
    }

    public void setPrepareGoods(Boolean prepareGoods) {
        this.prepareGoods = prepareGoods;
    }

    public Long getOriPay() {
        return oriPay;
    }

    public void setOriPay(Long oriPay) {
        this.oriPay = oriPay;
    }

    /**
     * Returns the single ticket object. Freight tickets are kept apart in freightTicketsList, and
     * this getter does not consult that list.
     */
    public GoodsTicket getGoodsTicket() {
        return goodsTicket;
    }

    public void setGoodsTicket(GoodsTicket goodsTicket) {
        this.goodsTicket = goodsTicket;
    }

    /**
     * Returns true on a new object because of the true initialiser.
     */
    public Boolean getSpecialDeliverGoods() {
        return specialDeliverGoods;
    }

    public void setSpecialDeliverGoods(Boolean specialDeliverGoods) {
        this.specialDeliverGoods = specialDeliverGoods;
    }

    /**
     * Returns 0 until changed, so callers can add to the result without a null check unless
     * setPickNumberSum(null) was called.
     */
    public Long getPickNumberSum() {
        return pickNumberSum;
    }

    /**
     * Replaces the running total outright. Adding to it means reading with getPickNumberSum first,
     * for example 3 + 2 gives 5.
     */
    public void setPickNumberSum(Long pickNumberSum) {
        this.pickNumberSum = pickNumberSum;
    }

    /**
     * Second reader of sendHomeFlag alongside getSendHomeFlag. setSendHomeFlag remains the only
     * writer of the field.
     */
    public boolean isSendHomeFlag() {
        return sendHomeFlag;
    }

    public String getLogisticsSendType() {
        return logisticsSendType;
    }

    public void setLogisticsSendType(String logisticsSendType) {
        this.logisticsSendType = logisticsSendType;
    }

    public String getLogisticsCompanyId() {
        return logisticsCompanyId;
    }

    public void setLogisticsCompanyId(String logisticsCompanyId) {
        this.logisticsCompanyId = logisticsCompanyId;
    }

    public Long getSelfGoodsFee() {
        return selfGoodsFee;
    }

    public void setSelfGoodsFee(Long selfGoodsFee) {
        this.selfGoodsFee = selfGoodsFee;
    }

    public Long getSelfFreightFee() {
        return selfFreightFee;
    }

    public void setSelfFreightFee(Long selfFreightFee) {
        this.selfFreightFee = selfFreightFee;
    }

    /**
     * Returns 0 on a new object, matching the other freight amounts initialised to 0L.
     */
    public Long getFreightRealPrice() {
        return freightRealPrice;
    }

    public void setFreightRealPrice(Long freightRealPrice) {
        this.freightRealPrice = freightRealPrice;
    }
}
