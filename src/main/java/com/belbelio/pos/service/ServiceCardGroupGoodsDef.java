package com.belbelio.pos.service;

import com.belbelio.common.model.DataEntity;
import lombok.Data;

/**
 * 次卡分组商品定义Entity
 */
@Data
public class ServiceCardGroupGoodsDef extends DataEntity {
    //ID
    private String id;
    //商品分组名称
    private String goodsGroupName;
    //服务卡ID
    private String serviceId;
    //初始余额（原组内商品总余额）
    private String groupTotalBalance;
    //分组全部商品初始数（原组内商品初始数总和）
    private String groupInitAmount;
    //分组商品单次使用数量
    private String onceAmount;
    //分组内商品是否必须全部使用--是/否 1/0
    private Integer mustUse;
    //分组商品单次使用数量(同单次使用数量)
    private String groupUseAmount;
}
