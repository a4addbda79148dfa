/*
 * Lombok-generated bean for one self-service payment of a goods sale. It links the sale, company,
 * department, member and original payment, and holds due and paid amounts as Long values, payment
 * status, channel and detail id, payment and refund dates, and the refund sale id. It also carries
 * goods and freight fees with the freight's own payment id and status, a take-out id, a
 * self-service timeout flag and five spare strings. Equality and hashing include the superclass
 * fields because callSuper is true.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 *
 * 货品销售自助付款
 * 
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class GoodsSalesSelfPay extends DataEntity {

    /**
     * Java serialization checks this value, so changing it makes earlier serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 主键
     */
    private String id;
    /**
     * 销售表ID
     */
    private String salesId;
    /**
     * 公司ID
     */
    private String companyId;
    /**
     * 部门ID
     */
    private String salesdepartId;
    /**
     * 会员ID
     */
    private String memberId;
    /**
     * 原支付ID
     */
    private String oriPayId;
    /**
     * 应付金额
     */
    private Long duePay;
    /**
     * 实付金额
     */
    private Long realPay;
    /**
     * 支付状态
     */
    private String payStatus;
    /**
     * 支付流水
     */
    private String payDetailId;
    /**
     * 支付方式
     */
    private String payChannel;
    /**
     * 支付时间
     */
    private Date payDate;
    /**
     * 退款时间
     */
    private Date refundDate;
    /**
     * 退单销售ID
     */
    private String refundSalesId;
    /**
     * 备用1
     */
    private String exField1;
    /**
     * 备用2
     */
    private String exField2;
    /**
     * 备用3
     */
    private String exField3;
    /**
     * 备用4
     */
    private String exField4;
    /**
     * 备用5
     */
    private String exField5;
    /**
     * 商品费用
     */
    private Long goodsFee;
    /**
     * 邮费
     */
    private Long freightFee;
    /**
     * 邮费支付id
     */
    private String freightPayId;
    /**
     * 外卖配送单id
     */
    private String takeOutId;
    /**
     * 邮费状态
     */
    private String freightStatus;
    /**
     * 自助机超时
     */
    private String selfTimeOut;
}
