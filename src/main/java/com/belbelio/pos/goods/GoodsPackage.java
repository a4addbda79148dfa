/*
 * Bean describing a goods package: id, barcode, kind id, name, status, a count, two prices and
 * five free string fields. It inherits common fields from DataEntity. The accessors only store and
 * return values, doing no validation or conversion.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

public class GoodsPackage extends DataEntity {
	/**
	 * Fixed serial version so serialized instances stay compatible while the field set is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String barCode;
	private String kindId;
	private String name;
	private String status;
	/**
	 * The count and both prices are boxed Long, so they can be null when a source gives no value,
	 * unlike a primitive that would default to 0.
	 */
	private Long goodsPackageCount;
	private Long salesPrice;
	private Long dealPrice;
	/**
	 * Five untyped extension strings whose meaning is set by whoever fills them; this class
	 * attaches none.
	 */
	private String exField1;
	private String exField2;
	private String exField3;
	private String exField4;
	private String exField5;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getBarCode() {
		return barCode;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	public String getKindId() {
		return kindId;
	}
	public void setKindId(String kindId) {
		this.kindId = kindId;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	public Long getGoodsPackageCount() {
		return goodsPackageCount;
	}
	public void setGoodsPackageCount(Long goodsPackageCount) {
		this.goodsPackageCount = goodsPackageCount;
	}
	public Long getSalesPrice() {
		return salesPrice;
	}
	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}
	public Long getDealPrice() {
		return dealPrice;
	}
	public void setDealPrice(Long dealPrice) {
		this.dealPrice = dealPrice;
	}

    public String getExField1() {
        return exField1;
    }

    public void setExField1(String exField1) {
        this.exField1 = exField1;
    }

    public String getExField2() {
        return exField2;
    }

    public void setExField2(String exField2) {
        this.exField2 = exField2;
    }

    public String getExField3() {
        return exField3;
    }

    public void setExField3(String exField3) {
        this.exField3 = exField3;
    }

    public String getExField4() {
        return exField4;
    }

    public void setExField4(String exField4) {
        this.exField4 = exField4;
    }

    public String getExField5() {
        return exField5;
    }

    public void setExField5(String exField5) {
        this.exField5 = exField5;
    }
}
