/*
 * Lombok-generated data holder for one logistics-code record, tying case, in-case and goods
 * barcodes to product details, inspection batch, dealer, outbound order, shipment and channel
 * delivery for a tenant.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Date;

@Data
@EqualsAndHashCode(callSuper = true)
public class BmLogisticsCode extends DataEntity {

    private static final long serialVersionUID = 1L;

    private String logisticsCode; // 物流码

    private String caseCode; // 箱码

    private String caseBarCode; // 箱内码

    private String goodsBarCode; // 商品码

    private String goodsName; // 产品名称

    private String productCode; // 品牌码

    private String inspectionReports; // 检验批次

    private Date productDate; // 产品日期

    private String dealerCode; // 经销商id

    private String dealerName; // 经销商名称

    private String salesOutOrderId; // 出库单号

    private String billCode; // 物流单号

    private Date billDate; // 物流时间

    private Date channelOutTime; // 渠道配送时间

    private String brandChannelId; // 渠道id

    private String tenantId; // 租户id

    private String securityCode;//效期码

    private String selectType;//查询类型
}
