/*
 * Carries one batch verification request: the session office and member, the guider credited with
 * the commission, the platform source, the per-ticket items, and deposit and destination-shop
 * settings.
 */
package com.belbelio.pos.goods.pojo.dou;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, and unset
 * fields stay null.
 */
@Data
public class DouVerifyRequest implements Serializable {
    /**
     * session office id
     */
    private String officeId;

    /**
     * session member id
     */
    private String memberId;

    /**
     * 任务核销提成分配导购
     */
    private String guiderId;

    /**
     * 平台来源, dou
     */
    private String platformType;

    // 批量取票码验证的信息列表
    private List<DouVerifyRqItem> verifyItems;

    private String depositType;

    private String desShopType;

    private List<DouVerifyDepositShop> desShopValue;

    /**
     * 是否是卡包核销二维码
     */
    private Boolean isVerifyBottonCodeFlag;

}
