/*
 * Records a promotion's gift into an account book for one sales line. It ties the sale, the sales
 * detail, the original detail, the promotion, the account book kind and definition, and the member
 * to a gift amount and a status. Lombok generates the accessors, and equality includes the
 * superclass fields. giftAmount is a boxed Long and may be null.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 销售单促销赠送账簿Entity
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class GoodsSalesPromotionAcctBook extends DataEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 销售单ID
     */
    private String salesId;

    /**
     * 销售明细ID
     */
    private String salesDetailId;

    /**
     * 原销售明细ID
     */
    private String oriDetailId;

    /**
     * 促销ID
     */
    private String promotionId;

    /**
     * 帐簿种类ID
     */
    private String acctBookId;

    /**
     * 帐簿定义ID
     */
    private String acctDefId;

    /**
     * 会员ID
     */
    private String memberId;

    /**
     * 帐簿种类名称
     */
    private String name;

    /**
     * 实体类型
     */
    private String entityType;

    /**
     * 赠送金额
     */
    private Long giftAmount;

    /**
     * 状态
     */
    private String status;

}
