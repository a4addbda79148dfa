package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Getter;
import lombok.Setter;

/**********************************************
 * 快递公司：ExpressageCompany
 ***********************************************/
@Getter
@Setter
public class ExpressageCompany extends DataEntity {
    //快递公司id
    private String expressageCode;
    //快递公司名称
    private String expressageName;
    //接口类型
    private String dockingWay;
    //配送类型
    private String logisticsSendType;

}
