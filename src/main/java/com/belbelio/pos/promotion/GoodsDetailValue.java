/*
 * Holds one goods record as a plain bean of private fields with getters and setters, with no logic
 * beyond assignment. GoodsDetailService.queryGoodsDetailInfo fills it from a GoodsDetailInfo.query
 * row. Afterwards applyDeptSpecials may overwrite salesPrice and memberPrice and fill
 * specialMsPrice to specialMsPrice5 and specialMsPriceFlag from a department special row. Prices
 * are held as Long, except wholesalePrice and creditsMoney, which are String. A new instance
 * starts with goodsCount at 1 and specialMsPriceFlag at false until a setter changes them.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

//商品详情类
public class GoodsDetailValue extends DataEntity {

	/**
	 * Java serialization reads this constant as the class version, so changing it makes previously
	 * serialized instances fail to deserialize against this class.
	 */
	private static final long serialVersionUID = 1L;

	// GoodsBase

	private String baseId;

	// 商品详情id
	private String detailId;

	// 商品id
	private String goodsId;

	// 商品编码
	private String code;

	// 商品名称
	private String name;

	// 商品条码
	private String barCode;

	// 二级分类
	private String kindId;

	// 供应商编码
	private String providerNo;

	// 品牌id
	private String brandId;

	// 品牌编码
	private String brandCode;

	// 二级分类编码
	private String kindCode;

	// 地区id
	private String regionId;

	// 拼音码
	private String pym;

	// 类别id
	private String typeId;

	// 进价
	private Long purchasePrice;

	// 上期进价
	private Long lastPurchasePrice;

	// 零售价
	private Long salesPrice;

	// 促销零售价
	private Long salesPrice1;

	// 会员号关联的会员价
	private Long salesPrice2;

	// 包装商品会员价
	private Long salesPrice3;

	// 配送价
	private Long deliveryPrice;

	// 最低限价
	private Long minPrice;

	// 税率
	private Double taxRate;

	// 会员价
	private Long memberPrice;

	// 批发价
	private String wholesalePrice;

	// 型号id
	private String modalId;

	// 颜色id
	private String colorId;

	// 最小单位id
	private String unit;

	// 销售时最小单位
	private String salseStockNum;

	// 核算单位id
	private String stockUnit;

	// 进货单位id
	private String shippingUnit;

	// 配送单位id
	private String deliveryUnit;

	// 管理方式id
	private String manageMode;

	// 管理类别id
	private String manageClass;

	// 核算方式id
	private String accoutingMode;

	// 主途径id
	private String mainWay;

	// 商品类型
	private String goodsType;

	// 代金券价格
	private String creditsMoney;

	// 状态--异常
	private String status;

	// 限价生效日期
	private Date effetDate;

	// 限价结束日期
	private Date expireDate;

	// 图片
	private String pictureId;

	// 促销信息
	private String advertiseInfos;

	// 进项税
	private Double deductRatio;

	// 销项税
	private Double salesRatio;

	// 单次最大进货
	private String deptMaxNum;

	// 最小包装量
	private String deptMinNum;

	// 账单自定义核算数据
	private String exField10;

	/**
	 * Boxed Long, so it is null when nothing sets it; unboxing it to a primitive needs a null
	 * check first.
	 */
	private Long mediumUnitNum;

	//特殊价格
	private Long memberPrice1;
	/**
	 * memberPrice1 to memberPrice5 and superSalesPrice change only through their setters.
	 * applyDeptSpecials writes memberPrice and the specialMsPrice fields instead, so these keep
	 * whatever the row or a caller gave them.
	 */
	private Long memberPrice2;
	private Long memberPrice3;
	private Long memberPrice4;
	private Long memberPrice5;
	private Long superSalesPrice;

	/**
	 * applyDeptSpecials sets this and memberPrice from the same value, so right after an override
	 * the two are equal.
	 */
	private Long specialMsPrice;

	/**
	 * specialMsPrice2 to 5 hold Long values parsed from the department row's strings. A null or
	 * empty string there leaves the field as it was.
	 */
	private Long specialMsPrice2;

	private Long specialMsPrice3;

	private Long specialMsPrice4;

	private Long specialMsPrice5;

	/**
	 * Primitive, so false until set. applyDeptSpecials only ever sets it to true, so once any
	 * special is applied it stays true unless a caller resets it.
	 */
	private boolean  specialMsPriceFlag;

	//购物车商品数量
	private Integer goodsCount=1;
	//混合包内的各个商品所属包装商品id
	private String goodsPackageId;

	//减金额
	private Integer exField19;

	//商品金额减少类型
	private String exField20;

	private String securityCodes;

	public String getSecurityCodes() {
		return securityCodes;
	}

	public void setSecurityCodes(String securityCodes) {
		this.securityCodes = securityCodes;
	}

	public String getExField20() {
		return exField20;
	}

	public void setExField20(String exField20) {
		this.exField20 = exField20;
	}

	/**
	 * Returns the boxed Integer, which may be null, so arithmetic on it needs a check before
	 * unboxing.
	 */
	public Integer getExField19() {
		return exField19;
	}

	public void setExField19(Integer exField19) {
		this.exField19 = exField19;
	}

	public Long getSpecialMsPrice() {
		return specialMsPrice;
	}

	public void setSpecialMsPrice(Long specialMsPrice) {
		this.specialMsPrice = specialMsPrice;
	}

	public Long getSpecialMsPrice2() {
		return specialMsPrice2;
	}

	public void setSpecialMsPrice2(Long specialMsPrice2) {
		this.specialMsPrice2 = specialMsPrice2;
	}

	public Long getSpecialMsPrice3() {
		return specialMsPrice3;
	}

	public void setSpecialMsPrice3(Long specialMsPrice3) {
		this.specialMsPrice3 = specialMsPrice3;
	}

	public Long getSpecialMsPrice4() {
		return specialMsPrice4;
	}

	public void setSpecialMsPrice4(Long specialMsPrice4) {
		this.specialMsPrice4 = specialMsPrice4;
	}

	public Long getSpecialMsPrice5() {
		return specialMsPrice5;
	}

	public void setSpecialMsPrice5(Long specialMsPrice5) {
		this.specialMsPrice5 = specialMsPrice5;
	}

	/**
	 * Reads true once applyDeptSpecials has copied at least one special price onto this record,
	 * which lets readers tell an overridden price from the base row.
	 */
	public boolean isSpecialMsPriceFlag() {
		return specialMsPriceFlag;
	}

	/**
	 * Passing false here is the only way shown to clear the flag once applyDeptSpecials has set
	 * it.
	 */
	public void setSpecialMsPriceFlag(boolean specialMsPriceFlag) {
		this.specialMsPriceFlag = specialMsPriceFlag;
	}

	public Long getMemberPrice1() {
		return memberPrice1;
	}

	public void setMemberPrice1(Long memberPrice1) {
		this.memberPrice1 = memberPrice1;
	}

	public Long getMemberPrice2() {
		return memberPrice2;
	}

	public void setMemberPrice2(Long memberPrice2) {
		this.memberPrice2 = memberPrice2;
	}

	public Long getMemberPrice3() {
		return memberPrice3;
	}

	public void setMemberPrice3(Long memberPrice3) {
		this.memberPrice3 = memberPrice3;
	}

	public Long getMemberPrice4() {
		return memberPrice4;
	}

	public void setMemberPrice4(Long memberPrice4) {
		this.memberPrice4 = memberPrice4;
	}

	public Long getMemberPrice5() {
		return memberPrice5;
	}

	public void setMemberPrice5(Long memberPrice5) {
		this.memberPrice5 = memberPrice5;
	}

	public Long getSuperSalesPrice() {
		return superSalesPrice;
	}

	public void setSuperSalesPrice(Long superSalesPrice) {
		this.superSalesPrice = superSalesPrice;
	}

	public String getBaseId() {
		return baseId;
	}

	public void setBaseId(String baseId) {
		this.baseId = baseId;
	}

	public String getDetailId() {
		return detailId;
	}

	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getProviderNo() {
		return providerNo;
	}

	public void setProviderNo(String providerNo) {
		this.providerNo = providerNo;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getRegionId() {
		return regionId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public String getPym() {
		return pym;
	}

	public void setPym(String pym) {
		this.pym = pym;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public Long getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(Long purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public Long getLastPurchasePrice() {
		return lastPurchasePrice;
	}

	public void setLastPurchasePrice(Long lastPurchasePrice) {
		this.lastPurchasePrice = lastPurchasePrice;
	}

	public Long getSalesPrice() {
		return salesPrice;
	}

	/**
	 * applyDeptSpecials calls this with the department's special sales price, replacing the retail
	 * price that came from the query row.
	 */
	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}

	public Long getSalesPrice1() {
		return salesPrice1;
	}

	public void setSalesPrice1(Long salesPrice1) {
		this.salesPrice1 = salesPrice1;
	}

	public Long getSalesPrice2() {
		return salesPrice2;
	}

	public void setSalesPrice2(Long salesPrice2) {
		this.salesPrice2 = salesPrice2;
	}

	public Long getSalesPrice3() {
		return salesPrice3;
	}

	public void setSalesPrice3(Long salesPrice3) {
		this.salesPrice3 = salesPrice3;
	}

	public Long getDeliveryPrice() {
		return deliveryPrice;
	}

	public void setDeliveryPrice(Long deliveryPrice) {
		this.deliveryPrice = deliveryPrice;
	}

	public Long getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(Long minPrice) {
		this.minPrice = minPrice;
	}

	/**
	 * Boxed Double, so null when unset; callers unboxing to double must check first.
	 */
	public Double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(Double taxRate) {
		this.taxRate = taxRate;
	}

	public Long getMemberPrice() {
		return memberPrice;
	}

	/**
	 * Also called by applyDeptSpecials with specialMsPrice, so this can hold either the row's
	 * member price or the department override.
	 */
	public void setMemberPrice(Long memberPrice) {
		this.memberPrice = memberPrice;
	}

	public String getWholesalePrice() {
		return wholesalePrice;
	}

	/**
	 * Stored as a String unlike the Long prices, so comparing or summing it with them needs
	 * parsing first.
	 */
	public void setWholesalePrice(String wholesalePrice) {
		this.wholesalePrice = wholesalePrice;
	}

	public String getModalId() {
		return modalId;
	}

	public void setModalId(String modalId) {
		this.modalId = modalId;
	}

	public String getColorId() {
		return colorId;
	}

	public void setColorId(String colorId) {
		this.colorId = colorId;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSalseStockNum() {
		return salseStockNum;
	}

	public void setSalseStockNum(String salseStockNum) {
		this.salseStockNum = salseStockNum;
	}

	public String getStockUnit() {
		return stockUnit;
	}

	public void setStockUnit(String stockUnit) {
		this.stockUnit = stockUnit;
	}

	public String getShippingUnit() {
		return shippingUnit;
	}

	public void setShippingUnit(String shippingUnit) {
		this.shippingUnit = shippingUnit;
	}

	public String getDeliveryUnit() {
		return deliveryUnit;
	}

	public void setDeliveryUnit(String deliveryUnit) {
		this.deliveryUnit = deliveryUnit;
	}

	public String getManageMode() {
		return manageMode;
	}

	public void setManageMode(String manageMode) {
		this.manageMode = manageMode;
	}

	public String getManageClass() {
		return manageClass;
	}

	public void setManageClass(String manageClass) {
		this.manageClass = manageClass;
	}

	public String getAccoutingMode() {
		return accoutingMode;
	}

	public void setAccoutingMode(String accoutingMode) {
		this.accoutingMode = accoutingMode;
	}

	public String getMainWay() {
		return mainWay;
	}

	public void setMainWay(String mainWay) {
		this.mainWay = mainWay;
	}

	public String getGoodsType() {
		return goodsType;
	}

	public void setGoodsType(String goodsType) {
		this.goodsType = goodsType;
	}

	public String getCreditsMoney() {
		return creditsMoney;
	}

	/**
	 * Also a String, not a Long like the other prices, so it needs conversion before use in
	 * arithmetic with them.
	 */
	public void setCreditsMoney(String creditsMoney) {
		this.creditsMoney = creditsMoney;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the stored Date itself, not a copy, so changing the returned object changes this
	 * record's effective date too.
	 */
	public Date getEffetDate() {
		return effetDate;
	}

	/**
	 * Keeps the caller's Date reference as given, so later changes to that object show through
	 * this record.
	 */
	public void setEffetDate(Date effetDate) {
		this.effetDate = effetDate;
	}

	/**
	 * Returns the stored Date reference directly, like getEffetDate.
	 */
	public Date getExpireDate() {
		return expireDate;
	}

	/**
	 * Keeps the passed Date reference rather than a copy.
	 */
	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public String getPictureId() {
		return pictureId;
	}

	public void setPictureId(String pictureId) {
		this.pictureId = pictureId;
	}

	public String getAdvertiseInfos() {
		return advertiseInfos;
	}

	public void setAdvertiseInfos(String advertiseInfos) {
		this.advertiseInfos = advertiseInfos;
	}

	/**
	 * Boxed Double that may be null; check before unboxing.
	 */
	public Double getDeductRatio() {
		return deductRatio;
	}

	public void setDeductRatio(Double deductRatio) {
		this.deductRatio = deductRatio;
	}

	/**
	 * Boxed Double that may be null; check before unboxing.
	 */
	public Double getSalesRatio() {
		return salesRatio;
	}

	public void setSalesRatio(Double salesRatio) {
		this.salesRatio = salesRatio;
	}

	public String getDeptMaxNum() {
		return deptMaxNum;
	}

	public void setDeptMaxNum(String deptMaxNum) {
		this.deptMaxNum = deptMaxNum;
	}

	public String getDeptMinNum() {
		return deptMinNum;
	}

	public void setDeptMinNum(String deptMinNum) {
		this.deptMinNum = deptMinNum;
	}

	public String getBrandCode() {
		return brandCode;
	}

	public void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
	}

	/**
	 * Static accessor for the serialization constant; it returns 1 and needs no instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getKindCode() {
		return kindCode;
	}

	public void setKindCode(String kindCode) {
		this.kindCode = kindCode;
	}

	public String getExField10() {
		return exField10;
	}

	public void setExField10(String exField10) {
		this.exField10 = exField10;
	}

	public Long getMediumUnitNum() {
		return mediumUnitNum;
	}

	public void setMediumUnitNum(Long mediumUnitNum) {
		this.mediumUnitNum = mediumUnitNum;
	}

	/**
	 * Returns 1 for a freshly built instance because of the field initializer, unless the mapper
	 * or a caller set another value.
	 */
	public Integer getGoodsCount() {
		return goodsCount;
	}

	/**
	 * Accepts null, which replaces the default of 1, so readers cannot rely on a non-null count
	 * after this call.
	 */
	public void setGoodsCount(Integer goodsCount) {
		this.goodsCount = goodsCount;
	}

	public String getGoodsPackageId() {
		return goodsPackageId;
	}

	public void setGoodsPackageId(String goodsPackageId) {
		this.goodsPackageId = goodsPackageId;
	}

	/**
	 * Declared after the accessors above but handled the same way: plain fields changed only
	 * through their setters, with no logic in this class reading them.
	 */
	private String prmDisType;
	private String prmGoodsCode;
	private String prmGoodsBarcode;
	private String prmGoodsKindCode;
	private String prmGoodsBrandCode;

	public String getPrmDisType() {
		return prmDisType;
	}

	public void setPrmDisType(String prmDisType) {
		this.prmDisType = prmDisType;
	}

	public String getPrmGoodsCode() {
		return prmGoodsCode;
	}

	public void setPrmGoodsCode(String prmGoodsCode) {
		this.prmGoodsCode = prmGoodsCode;
	}

	public String getPrmGoodsBarcode() {
		return prmGoodsBarcode;
	}

	public void setPrmGoodsBarcode(String prmGoodsBarcode) {
		this.prmGoodsBarcode = prmGoodsBarcode;
	}

	public String getPrmGoodsKindCode() {
		return prmGoodsKindCode;
	}

	public void setPrmGoodsKindCode(String prmGoodsKindCode) {
		this.prmGoodsKindCode = prmGoodsKindCode;
	}

	public String getPrmGoodsBrandCode() {
		return prmGoodsBrandCode;
	}

	public void setPrmGoodsBrandCode(String prmGoodsBrandCode) {
		this.prmGoodsBrandCode = prmGoodsBrandCode;
	}
}
