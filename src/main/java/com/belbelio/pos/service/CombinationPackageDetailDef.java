/*
 * Holds one detail row of a combination package, linking package, group and goods ids with counts,
 * sort order and goods codes. Lombok @Data generates the accessors, and equals and hashCode also
 * compare the fields inherited from DataEntity.
 */
package com.belbelio.pos.service;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 组合包关系实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CombinationPackageDetailDef extends DataEntity {

	/**
	 * A fixed serial version id, so Java serialization does not derive one from the class's shape.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String combinationPackageDefId;
	private String combinationPackageGroupDefId;
	private String combinationPackageGoodsId;
	private String type;
	private Integer number;
	private Integer sort;
	private Integer exchangeNumber;
	private String goodsName;
	private String goodsCode;
	private String goodsBarCode;
	private String barCode;
	private String goodsId;
	private Integer totalVerifyNumber;
	private Integer verifyNumber;
	private Integer depositNumber;
	private String packageId;
	private Integer goodsCount;
	private String name;
	private List<GoodsSalesDetailExtend> goodsSalesDetailSecurityList;
	private String prmGoodsCode;
}
