/*
 * Serializable bar-code holder; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.belbelio.pos.memberjoint.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 联合新客活动的商品
 */
@Data
public class MemberJointActivityGoodsDto implements Serializable {

    private static final long serialVersionUID = 1L;
    private String barCode;

}
