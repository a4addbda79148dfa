/*
 * Serializable value holding a shop's ids and name; Lombok's @Data generates its getters, setters,
 * equals, hashCode and toString.
 */
package com.belbelio.pos.memberjoint.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class MemberJointActivityShopDto implements Serializable{

    private static final long serialVersionUID = 1L;
    private String shopId;
    private String shopName;
    private String erpShopId;
    private String erpShopNo;

}
