/*
 * Extends GoodsBase with one department's stock level, stock status and special-price overrides
 * for purchase, sale, delivery and minimum-salary prices, plus the management class, the
 * management mode and the goods type. The accessors for the minimum-salary price and the
 * management mode override GoodsBase methods, so callers holding a GoodsBase reference read and
 * write this class's own fields. Every other accessor simply stores or returns its field.
 */
package com.belbelio.pos.promotion;

import com.belbelio.pos.goods.GoodsBase;

/**
 * 商品价格定义值表Entity
 */
public class GoodsStockDetailValue extends GoodsBase {
    /**
     * A fixed serial version keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID =  1;
    //场地
    private String departId;
    //库存数量
    private long stockNumber;
    //状态
    private String stockStatus;
    //商品特价处理表--特价进货价 （适用于商品单品直接设置更低的进货价）
    private Long specialPurchasePrice;
    //商品特价处理表--特价销售价 （适用于商品单品直接设置更低的销售价）
    private Long specialSalesPrice;
    //商品特价处理表--特价配送价 （适用于商品单品直接设置更低的配送价）
    private Long specialDeliveryPrice;
    //商品特价处理表--特价最低薪资价格 （适用于导购低价出售的价格）
    private Long specialMsPrice;
    //商品特价处理表--促销四要素
    private String manageClass;
    //商品特价处理表--经营方式
    private String manageMode;
    //商品类型(优惠券,非优惠券)
    private String goodsType;

    public String getDepartId() {
        return departId;
    }

    public void setDepartId(String departId) {
        this.departId = departId;
    }

    /**
     * stockNumber is a primitive long, so an unset quantity reads as 0 rather than null.
     */
    public long getStockNumber() {
        return stockNumber;
    }

    public void setStockNumber(long stockNumber) {
        this.stockNumber = stockNumber;
    }

    public String getStockStatus() {
        return stockStatus;
    }

    public void setStockStatus(String stockStatus) {
        this.stockStatus = stockStatus;
    }

    /**
     * The special prices are nullable Long values; auto-unboxing an unset one into a long throws
     * NullPointerException.
     */
    public Long getSpecialPurchasePrice() {
        return specialPurchasePrice;
    }

    public void setSpecialPurchasePrice(Long specialPurchasePrice) {
        this.specialPurchasePrice = specialPurchasePrice;
    }

    public Long getSpecialSalesPrice() {
        return specialSalesPrice;
    }

    public void setSpecialSalesPrice(Long specialSalesPrice) {
        this.specialSalesPrice = specialSalesPrice;
    }

    public Long getSpecialDeliveryPrice() {
        return specialDeliveryPrice;
    }

    public void setSpecialDeliveryPrice(Long specialDeliveryPrice) {
        this.specialDeliveryPrice = specialDeliveryPrice;
    }

    /**
     * Overriding routes this getter to this class's specialMsPrice field instead of any value kept
     * by GoodsBase.
     */
    @Override
    public Long getSpecialMsPrice() {
        return specialMsPrice;
    }

    @Override
    public void setSpecialMsPrice(Long specialMsPrice) {
        this.specialMsPrice = specialMsPrice;
    }

    public String getManageClass() {
        return manageClass;
    }

    public void setManageClass(String manageClass) {
        this.manageClass = manageClass;
    }

    /**
     * As with the minimum-salary price, the management mode accessors are overridden so they use
     * this subclass's own field.
     */
    @Override
    public String getManageMode() {
        return manageMode;
    }

    @Override
    public void setManageMode(String manageMode) {
        this.manageMode = manageMode;
    }

    /**
     * The goods type tells coupon goods apart from other goods; its values are not checked here.
     */
    public String getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(String goodsType) {
        this.goodsType = goodsType;
    }
}
