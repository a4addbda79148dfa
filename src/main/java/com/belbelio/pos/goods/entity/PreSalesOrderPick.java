/*
 * Holds one pick-up record for a pre-sale order: the store, machine, member and staff involved,
 * the quantity and prices, and status codes, plus display fields for the member and staff.
 * Lombok's @Data generates the accessors, and @EqualsAndHashCode(callSuper = true) includes the
 * DataEntity superclass's equality in equals and hashCode.
 */
package com.belbelio.pos.goods.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;

@Data
@EqualsAndHashCode(callSuper = true)
public class PreSalesOrderPick extends DataEntity{
    private static final long serialVersionUID = 1L;
    private String id;          //主键id
    private String preSalesId;  //预售单id
    private String companyId;   //门店id
    private String salesdepartId;   //营业部id
    private String machineId;  //机器ID
    private String pickType;        // 支付类型
    private String oriPrePickId ;   //原提货单id（预售尾款时，关联一个预售提货单id）
    private String memberId;        // 会员id
    private String cashierId;       //收银员id
    private String guideId;         //导购id
    private String pickingChannelId;//提货渠道id
    /**
     * These are boxed Longs, so they can be null; check for null before doing arithmetic on them.
     */
    private Long pickingNumber;         // 提货数量
    private Long pickingSalesPrice;           // 提货零售价
    private Long pickingDealPrice;           // 提货结算价
    private String activityType;    //活动类型
    private String preActivityId;   //活动id
    /**
     * The status codes are kept as strings, so compare them with equals against "0", "1" and so
     * on.
     */
    private String pickFlag;        //消费或已更换宝石（0-未更换，1-消费，2-已补交差价，3-更换）
    private String payStatus;        //支付状态（0-待支付、1-已支付、2-已取消、3-已支付已取消、4-已支付已退款）
    private String exField1;       //扩展字段1
    private String exField2;       //扩展字段2
    private String exField3;       //扩展字段3
    private String exField4;   //扩展字段4
    private String exField5;      //扩展字段5
    /**
     * Fastjson writes this date in this pattern and reads it back in the same pattern.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createDate;        // 创建时间
    private String msName;
    private String msMobile;
    private String memberNo;        //会员卡号
    private String guideNo;         //导购号
    private String guideName;         //导购姓名
    private String cashierName;   //开单人姓名
    private String cashierNo;        //开单人账号
}
