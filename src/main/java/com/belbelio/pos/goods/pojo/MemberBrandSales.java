/*
 * Lombok data holder: a sales number with a count and a whole-refund count.
 */
package com.belbelio.pos.goods.pojo;

import lombok.Data;

@Data
public class MemberBrandSales {
    
    private String salesNo;
    private Long count;
    private Long wholeRefundCount;
}
