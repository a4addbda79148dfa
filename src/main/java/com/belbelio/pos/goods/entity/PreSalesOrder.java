/*
 * Holds one pre-sale order as a mutable record with no logic of its own: sale identity, store,
 * member, cashier and guide references, monetary totals kept as Long, pre-sale activity windows,
 * pickup settings, and two nested lists of account-book entries and sale details. Lombok generates
 * all accessors, so callers fill and read it field by field. When written by fastjson, only
 * salesDate, completeTime and statusTime are rendered with the pattern yyyy-MM-dd HH:mm:ss. The
 * other Date fields (salesStartDate, salesEndDate, preStartDate, preEndDate) use fastjson's
 * default date handling. Code that reads the JSON must expect both shapes.
 */
package com.belbelio.pos.goods.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.GoodsSalesDetail;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;
import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class PreSalesOrder extends DataEntity {

    /**
     * Under Java serialization this value is compared when a stream is read back. Keeping it at 1L
     * lets instances written before a compatible field change still load. Changing it makes
     * earlier serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    private String id;


    /**
     * 外部销售单号
     */
    private String externalSaleNo;

    /**
     * 原销售订单id
     */
    private String oriSalesId;

    /**
     * 销售时间
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date salesDate;

    /**
     * 公司id
     */
    private String companyId;


    /**
     * 销售门店id
     */
    private String salesdepartId;

    /**
     * 销售类型
     */
    private String salesType;

    /**
     * 会员id
     */
    private String memberId;

    /**
     * 上级会员id
     */
    private String superMemberId;

    /**
     * 收银员id
     */
    private String cashierId;

    /**
     * 导购人id
     */
    private String guideId;

    /**
     * 机器id
     */
    private String machineId;

    /**
     * 应付金额
     */
    private Long duePay;

    /**
     * 实付金额
     */
    private Long realPay;

    /**
     * 折扣金额
     */
    private Long discount;

    /**
     * 实收金额
     */
    private Long receivedMoney;

    /**
     * 已找零金额
     */
    private Long returnChange;

    /**
     * 盈亏金额
     */
    private Long gainsLoss;

    /**
     * 销售班次id
     */
    private String cycleId;

    /**
     * 销售状态
     */
    private String salesStatus;

    /**
     * 支付状态
     */
    private String payStatus;

    /**
     * 销售渠道id
     */
    private String salesChannelId;

    /**
     * 销售标志
     */
    private String salesFlag;

    /**
     * 销售数量
     */
    private Long goodsAmount;

    /**
     * 整单是否退款
     */
    private String wholeRefund;

    /**
     * 结束时间
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date completeTime;

    /**
     * 预留1
     */
    private String exField1;

    /**
     * 预留2
     */
    private String exField2;

    /**
     * 预留3
     */
    private String exField3;

    /**
     * 预留4
     */
    private String exField4;

    /**
     * 预留5
     */
    private String exField5;

    /**
     * 预留6
     */
    private String exField6;

    /**
     * 预留7
     */
    private String exField7;

    /**
     * 预留8
     */
    private String exField8;

    /**
     * 预留9
     */
    private String exField9;

    /**
     * 预留10
     */
    private String exField10;

    /**
     * 预留11
     */
    private String exField11;

    /**
     * 预留12
     */
    private String exField12;

    /**
     * 预留13
     */
    private String exField13;

    /**
     * 预留14
     */
    private String exField14;

    /**
     * 预留15
     */
    private String exField15;

    /**
     * 预留16
     */
    private String exField16;

    /**
     * 预留17
     */
    private String exField17;

    /**
     * 预留18
     */
    private String exField18;

    /**
     * 预留19
     */
    private String exField19;

    /**
     * 预留20
     */
    private String exField20;

    /**
     * '预售商品活动id'
     */
    private String preActivityId;

    /**
     * '销售商品开始日期'
     */
    private Date salesStartDate;

    /**
     * '销售商品结束日期'
     */
    private Date salesEndDate;

    /**
     * '预售商品开始日期'
     */
    private Date preStartDate;

    /**
     * '预售商品结束日期'
     */
    private Date preEndDate;

    /**
     * '活动类型'
     */
    private String activityType;


    /**
     * '商品营销类型'
     */
    private String goodsSalesType;

    /**
     * '状态时间'
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date statusTime;

    /**
     * '提货销售单id'
     */
    private String orderSalesId;

    /**
     * '提货退款单id'
     */
    private String orderRefundId;

    /**
     * '需要支付的金额'
     */
    private Long payMoney;

    /**
     * '待支付金额'
     */
    private Long balance;

    /**
     * '已支付金额'
     */
    private Long payBalance;

    /**
     * '已退款的金额'
     */
    private Long refundMoney;

    /**
     * '提货商品对应的可提货金额'
     */
    private Long goodsSalesMoney;

    /**
     * '提货商品对应的已经支付的金额'
     */
    private Long goodsSalesPayBalance;


    /**
     * '操作类型'
     */
    private String operateType;

    /**
     * '手机联系人姓名'
     */
    private String msName;

    /**
     * '联系人手机号'
     */
    private String msMobile;

    /**
     * '会员号'
     */
    private String memberNo;


    /**
     * '当前积分余额'
     */
    private Long remainPointAmount;

    /**
     * '导购号'
     */
    private String guideNo;

    /**
     * '导购名'
     */
    private String guideName;

    /**
     * '收银员工号'
     */
    private String cashierNo;

    /**
     * '收银员名称'
     */
    private String cashierName;

    /**
     * '门店代码'
     */
    private String shopCode;

    /**
     * '门店名称'
     */
    private String shopName;

    /**
     * '订单活动名称'
     */
    private String activityName;

    /**
     * '销售信息标志'
     */
    private String salesGoodsFlag;


    /**
     * '上级实例id'
     */
    private String superInstanceId;

    /**
     * 是否显示当前定金
     */
    private boolean showCurrentDeposit;

    /**
     * 会员账户变动记录
     */
    private List<GoodsSalesPromotionAcctBook> promotionAcctBookList;

    /**
     * 销售关联票券
     */
    private String goodsTicketRelationList;

    /**
     * 会员销售标志
     */
    private String memberSalesFlag;


    /**
     * 销售提货方式
     */
    private String salesPickType;

    /**
     * 提货方式
     */
    private String pickType;

    /**
     * 目标门店类型
     */
    private String desShopType;

    /**
     * 目标值
     */
    private String desShopValue;

    /**
     * 提货数量总计
     */
    private Long pickNumberSum;

    /**
     * '预提货商品详情'
     */
    private List<GoodsSalesDetail> goodsPickedList;

}
