/*
 * Holds one pick-up record for a deposit sales order line. It links a deposit order and detail
 * line to an original sales order and detail line, and records the shop, date, goods identity,
 * picked quantity, prices, profit, guide and a log text. Every instance field has a getter and a
 * setter that only return or assign it. Because every field is an object type, each reads null
 * until set.
 */
package com.belbelio.pos.deposit;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 商品销售单提货信息Entity
 */
public class GoodsSalesDepositPick extends DataEntity {

	/**
	 * Fixed version constant for Java serialization if DataEntity makes the class serializable. It
	 * is also returned by getSerialversionuid.
	 */
	private static final long serialVersionUID = 1L;

    private String id;

    // 商品预售单ID
    private String salesId;

    // 商品销售单ID
    private String oriSalesId;

    // 店铺ID
    private String shopId;

    // 提货日期
    private Date pickDate;

    // 商品预售单详情ID
    private String salesDetailId;

    // 商品销售单详情ID
    private String oriDetailId;

    private String goodsId;

    // 提货数
    private Long pickNumber;

    // 商品标牌价
    private Long salesPrice;

    // 商品成交价
    private Long dealPrice;

    // 退货成功标识
	private String stockFlag;

    // 商品毛利额
    private Long pickProfit;

    private String goodsCode;

    private String barCode;

    private String goodsName;

    private String unit;

	// 导购员ID
    private String guideId;

	private Long memberPrice;

    // 提货门店名称
    private String pickShopName;

    // 导购员名称
    private String guideName;

    //部分提货日志
    private String pickInfo;
    /**
     * 1：整单提货
     */
    private String wholeFlag;




	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSalesId() {
		return salesId;
	}

	public void setSalesId(String salesId) {
		this.salesId = salesId;
	}

    public String getOriSalesId() {
        return oriSalesId;
    }

    public void setOriSalesId(String oriSalesId) {
        this.oriSalesId = oriSalesId;
    }

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	/**
	 * Returns the stored Date object itself without copying it, so changing the returned Date
	 * changes this record's date.
	 */
	public Date getPickDate() {
		return pickDate;
	}

	/**
	 * Keeps the caller's Date object itself, so later changes to it by the caller show up here.
	 */
	public void setPickDate(Date pickDate) {
		this.pickDate = pickDate;
	}

	public String getSalesDetailId() {
		return salesDetailId;
	}

	public void setSalesDetailId(String salesDetailId) {
		this.salesDetailId = salesDetailId;
	}

    public String getOriDetailId() {
        return oriDetailId;
    }

    public void setOriDetailId(String oriDetailId) {
        this.oriDetailId = oriDetailId;
    }

    public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * Nullable Long. Unboxing before the field is set throws NullPointerException.
	 */
	public Long getPickNumber() {
		return pickNumber;
	}

	public void setPickNumber(Long pickNumber) {
		this.pickNumber = pickNumber;
	}

	public Long getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}

	/**
	 * dealPrice and salesPrice are set independently. pickProfit is not computed from them here.
	 */
	public Long getDealPrice() {
		return dealPrice;
	}

	public void setDealPrice(Long dealPrice) {
		this.dealPrice = dealPrice;
	}

	/**
	 * Stored as text with no check, so any string is accepted.
	 */
	public String getStockFlag() {
		return stockFlag;
	}

	public void setStockFlag(String stockFlag) {
		this.stockFlag = stockFlag;
	}

	public Long getPickProfit() {
		return pickProfit;
	}

	public void setPickProfit(Long pickProfit) {
		this.pickProfit = pickProfit;
	}

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * A single member price, not the five variants kept on a deposit detail line.
     */
    public Long getMemberPrice() {
        return memberPrice;
    }

    public void setMemberPrice(Long memberPrice) {
        this.memberPrice = memberPrice;
    }

    /**
     * Static, so it reports the class constant 1 without needing an instance.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getPickShopName() {
        return pickShopName;
    }

    public void setPickShopName(String pickShopName) {
        this.pickShopName = pickShopName;
    }

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}

    /**
     * guideName is stored apart from guideId and is never filled from it here.
     */
    public String getGuideName() {
        return guideName;
    }

    public void setGuideName(String guideName) {
        this.guideName = guideName;
    }

    public String getPickInfo() {
        return pickInfo;
    }

    public void setPickInfo(String pickInfo) {
        this.pickInfo = pickInfo;
    }

    /**
     * Only "1" has a documented meaning. Other values, and null, are stored and returned without
     * interpretation.
     */
    public String getWholeFlag() {
        return wholeFlag;
    }

    public void setWholeFlag(String wholeFlag) {
        this.wholeFlag = wholeFlag;
    }
}
