/*
 * Holds one goods line of a pre-sales order pick as a Lombok bean with generated accessors, and
 * its equals and hashCode also compare the fields inherited from DataEntity.
 */
package com.belbelio.pos.goods.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;

/**
 * 下单拣货明细
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PreSalesOrderPickDetail extends DataEntity {

    /**
     * Kept fixed so Java serialization still accepts stored instances after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    
    private String id;
    private String prePickId;       //预购单拣货表ID
    private String preSalesId;      //预购销售表ID
    private String preSalesDetailId;  //预购销售明细详情ID
    private String oriPrePickId;	    //原始拣货表ID
    private String oriPrePickDetailId;	  //原始拣货表详情ID
    private String goodsId;			//商品ID
    /**
     * Quantities are boxed Long, so an unset value is null rather than zero.
     */
    private Long   salesNumber;		//销售数量(含赠送)
    private Long   pickedNumber;	//拣货数量(含赠送)
    private Long   pickingNumber;   //待配货数量(含赠送)
    /**
     * Prices and amounts are boxed Long as well, so callers must handle null.
     */
    private Long   salesPrice;	    //销售价格
    private Long   salesDealPrice;  //销售总金额
    private Long   dealPrice;       //单套成交价
    private Long   dealTotalPrice;  //成交总金额

    private String exField1;        //扩展字段1
    private String exField2;        //扩展字段2
    private String exField3;        //扩展字段3
    private String exField4;        //扩展字段4
    private String exField5;        //扩展字段5

    /**
     * fastjson writes and parses this date as text in this pattern instead of a numeric timestamp.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createDate; 		//数据生成日期

    private String goodsName;       //商品名称
    private String goodsFullName;   //商品全称
    private String goodsCode;       //商品编码
    private String barCode;         //商品条码
    private String unit;            //单位
}
