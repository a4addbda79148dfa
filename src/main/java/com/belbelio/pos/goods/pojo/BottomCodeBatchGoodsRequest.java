/*
 * Serializable Lombok data item for one goods entry: id, bar code, brand, code serial list and
 * config flag.
 */
package com.belbelio.pos.goods.pojo;

import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class BottomCodeBatchGoodsRequest implements Serializable {

    private String goodsId; //商品id

    private List<GoodsSalesDetailExtend> seriesSecurityList; //券码序列

    Boolean useSysConfigFlag; //是否使用系统配置

    private String barCode;

    private String brandId;
}
