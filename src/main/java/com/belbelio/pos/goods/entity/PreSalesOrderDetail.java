/*
 * Holds one detail line of a pre-sales order as a mutable record. Lombok's @Data generates the
 * getters, setters, toString and equals/hashCode. @EqualsAndHashCode(callSuper = true) makes
 * equality also compare the fields inherited from DataEntity. Besides the order-line fields, it
 * carries goods details, a coupon list and picking and deposit counts, all set and read by
 * callers.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.promotion.GoodsTicketPojo;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * @Description:预销售单明细
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PreSalesOrderDetail extends DataEntity{
    /**
     * Fixed class version for Java serialization; changing it makes earlier serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String salesId;
    private String oriSalesId;
    private String oriDetailId;
    private String belongGuiderId;
    private String developGuiderId;
    private String isSuperSales;
    /**
     * Every Long field starts as null rather than zero, so callers doing arithmetic must handle an
     * unset amount or count.
     */
    private Long superSalesPrice;
    private String barcode;
    private String goodsId;
    private Long salesPrice;
    private Long payPrice;
    private Long dealPrice;
    private Long salesNumber;
    private String ispromotion;
    private String promotionFlag;
    private String productionBarchNo;
    private String providerId;
    private String guideId;
    private String salesStatus;
    private String ticketId;
    private String proFlag;
    private String disFlag;
    private Long disValue;
    private String shareFlag;
    private Long shareMoney;
    private Long deductShareMoney;
    private Long supplierShareMoney;
    private Long supplierShareTicket;
    private String exField1;
    private String exField2;
    private String exField3;
    private Long exField4;
    private String exField5;
    private String exField6;
    private String exField7;
    private String exField8;
    private String exField9;
    private String exField10;
    private String exField11;
    private String exField12;
    private String exField13;
    private String exField14;
    private String brandActivityFlag;
    private Long dealTotalPrice;
    private String exField15;
    private String exField16;
    private String exField17;
    private String exField18;
    private Integer exField19;
    private String exField20;
    private Long pickNumber;
    private Long depositNumber;

    /**
     * 商品信息
     */
    private boolean inPromotion;//是否是促销商品
    private String kindId;
    private String kindCode;
    private String brandId;
    private String goodsName;
    private String goodsFullName;
    private String goodsCode;
    private String unit;
    private String manageMode;
    private String recommendedGuideId;
    private String recommendedGuideNo;
    private String recommendedGuideName;
    private Long memberPrice;
    private String guideNo;
    private String guideName;
    private String classId;
    /**
     * Public, yet Lombok still generates isTicketFlag and setTicketFlag, so it can be read or
     * written either directly or through them.
     */
    public boolean ticketFlag;
    private String goodsStatus;
    private Long printPrice;
    private Long quantity;
    private String modalId;
    /**
     * Like the other primitive flags, it is false until set and cannot hold null.
     */
    private boolean depositLimitFlag;

    /**
     * 优惠卷列表
     */
    private List<GoodsTicketPojo> ticketPojoList;

    /**
     * 拣货数量
     */
    private Long pickingNumber;

    /**
     * 寄存数量
     */
    private Long depositingNumber;

}
