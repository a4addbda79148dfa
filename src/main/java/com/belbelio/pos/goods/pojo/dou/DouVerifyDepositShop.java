/*
 * Serializable id and key pair; Lombok generates accessors, equality and toString.
 */
package com.belbelio.pos.goods.pojo.dou;

import lombok.Data;

import java.io.Serializable;

@Data
public class DouVerifyDepositShop implements Serializable {
    private String id;
    private String key;
}
