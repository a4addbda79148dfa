/*
 * Serializable refund-status holder; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.belbelio.pos.memberjoint.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 会员参与联合新客活动的记录
 */
@Data
public class MemberJointRecordDto implements Serializable {

    private static final long serialVersionUID = 1L;
    private String refundStatus;

}
