/*
 * Describes one selectable group in a combination package, linked by combinationPackageDefId and
 * holding candidate items plus the choice rules.
 */
package com.belbelio.pos.goods.pojo.dou;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.service.CombinationPackageDetailDef;
import lombok.Data;

import java.util.List;

/**
 * By Lombok's default, equals and hashCode use only the fields declared here, not those inherited
 * from DataEntity.
 */
@Data
public class CombinationPackageGroupDef extends DataEntity {

    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * 商品组合包商品主表数据库id
     */
    private String combinationPackageDefId;

    /**
     * 分组名称
     */
    private String name;

    /**
     * 组内可选数量
     */
    private Integer optionalNumber;

    /**
     * 商品是否可以重复选择(Y:是,N:否)
     */
    private String singleRepeatFlag;

    /**
     * 分组商品排序
     */
    private Integer sort;

    /**
     * 分组下可选商品详细
     */
    private List<CombinationPackageDetailDef> optionalDetailList;

}
