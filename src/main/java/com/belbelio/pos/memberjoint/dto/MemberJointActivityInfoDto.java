/*
 * Serializable holder of a brand type, brand name and rule number, nested in the activity DTO as
 * its new-user first-purchase value.
 */
package com.belbelio.pos.memberjoint.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class MemberJointActivityInfoDto implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 品牌类型
     */
    private String brandType;

    /**
     * 品牌名称
     */
    private String brandName;

    /**
     * 活动规则
     */
    private String ruleNo;
}
