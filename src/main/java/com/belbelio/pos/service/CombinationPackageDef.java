/*
 * Combination package (set meal) definition as plain data. Lombok @Data generates the accessors,
 * and equals and hashCode also compare the DataEntity fields. The contents are held either as
 * groups or, when not grouped, as a flat detail list.
 */
package com.belbelio.pos.service;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.pojo.dou.CombinationPackageGroupDef;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;
import java.util.List;

/**
 * 组合包（套餐）实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CombinationPackageDef extends DataEntity {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	// 套餐类型：1 商品，其它 服务
	private String combinationType;
	// 管理来源
	private String manageSource;
	private String status;
	// 销售门店范围类型：B 门店类型，Z 指定门店
	private String salesShopScopeType;
	private String salesShopScope;
	private Date salesStartDate;
	// 分组
	private List<CombinationPackageGroupDef> groupDefList;
	// 未分组时的明细
	private List<CombinationPackageDetailDef> detailDefList;
}
