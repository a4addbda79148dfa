package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 集团下外部商品定义
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GrpExtProdDef extends DataEntity {
	private static final long serialVersionUID = 1L;

	private String id;// '引用',

	private String platformType;// '来源类型',

	private String entityType;// '实物类',

	private String entitySubType;// '实物子类',

	private String entityDefId;// 实物引用ID'

	private String extProductId;// '外部商品Id',

	private String extProductType;// '外部商品类型',

	private String extProductName;// '外部商品名称',

	private String extSkuId;// '外部品SKU id',

	private String extSkuName;// '外部品SKU名称',

	private String exField1;// '扩展字段1',

	private Integer exField2;// '扩展字段2',

	private String exField3;// '扩展字段3',

	private String exField4;// '扩展字段4',

	private String exField5;// '扩展字段5',

	private String status;// '状态',
	private String batchNo;// '发券批次',

	/**
	 * Boxed Integer, so a missing quantity is null rather than zero.
	 */
	private Integer number; // '商品数量',
	private String depositType; // '押金类型'
	private String desShopType;// '指定门店类型',
	private String desShopValue;// '指定门店',
	private String manageSource;// 来源，prm：来自prm平台
	private String prmEntityDefCode; // prm实物定义编号

	/**
	 * Without JsonIgnore, Jackson would serialize this getter as a "fromPrm" property alongside
	 * the fields.
	 */
	@JsonIgnore
	public boolean isFromPrm(){
		// Exact, case-sensitive match, so a null or "PRM" manageSource yields false.
		return "prm".equals(this.manageSource);
	}

}
