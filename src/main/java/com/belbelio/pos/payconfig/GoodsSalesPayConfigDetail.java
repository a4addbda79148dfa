/*
 * Holds one payment-way row of a payment handling configuration, with its refund-way settings and
 * five generic extension fields. Lombok generates the accessors, and equals and hashCode that
 * include the superclass state.
 */
package com.belbelio.pos.payconfig;

import com.belbelio.common.model.DataEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GoodsSalesPayConfigDetail extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String id;
	private String payConfigId;//支付处理配置ID
	private String payWay;	//支付方式
	private String useReturnPayWay;//退款方式是否必须使用原支付方式退款
	private String defaultReturnPayWay;//默认退款方式
	private String exField1;
	private String exField2;
	private String exField3;
	private String exField4;
	private String exField5;
}
