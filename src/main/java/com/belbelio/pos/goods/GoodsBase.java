/*
 * Carries one goods item between database queries and point-of-sale handling: identifying codes,
 * several parallel price tiers, packaging barcodes and counts, the state of a sale line (quantity,
 * count, deal and total price), keys for matching promotions, and settings for anti-counterfeit
 * and bottom-code checks. Every method is a plain getter or setter with no validation or
 * computation, so values are only as consistent as the code that fills them. Two accessor pairs,
 * getRealPrice/setRealPrice and getDealPrice/setDealPrice, read and write the same field.
 * setQuantity is overloaded for both long and Long. GoodsCommonQueryUtils builds instances from
 * single-row query results.
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.supermember.MsSuperMemberGradeGoods;

import java.util.List;

public class GoodsBase extends DataEntity {
	/**
	 * If instances are serialized, Java compares this number when reading a stored object back, so
	 * changing it makes objects serialized earlier fail to load.
	 */
	private static final long serialVersionUID = -7098076074126833072L;
	/**
	 * id and goodsId are separate fields with no link between them in this class; setting one
	 * leaves the other null, so callers must fill whichever one later code reads.
	 */
	private String id;
	private String goodsId;
	private String code;//助记码
	private String name;//商品名
	private String barCode;//条码
	private String kindCode;//类别
	private String brandCode;//品牌
	private String kindId;
	private String providerNo;
	private String brandId;
	private String regionId;
	private String pym;
	private String typeId;
	/**
	 * Prices are boxed Long values, so null means never set and is distinct from zero; unboxing a
	 * null price in arithmetic such as salesPrice * count throws NullPointerException.
	 */
	private Long purchasePrice;
	private Long lastPurchasePrice;
	private Long salesPrice;
	/**
	 * salesPrice1 to salesPrice3 are stored independently of salesPrice; nothing here falls back
	 * from a numbered tier to the base price when a tier is null.
	 */
	private Long salesPrice1;
	private Long salesPrice2;
	private Long salesPrice3;
	private Long deliveryPrice;
	private Long minPrice;//最低售价
	/**
	 * taxRate is a Double, unlike the Long prices, so any tax amount computed from it is a
	 * floating-point value until the caller rounds it.
	 */
	private Double taxRate;
	private String status;
	/**
	 * memberPrice through memberPrice5 are five independent tiers; no method here selects which
	 * tier applies, that choice is left to callers.
	 */
	private Long memberPrice;
	private Long memberPrice2;
	private Long memberPrice3;
	private Long memberPrice4;
	private Long memberPrice5;
	private Long superSalesPrice;//公司级别最低售价
	/**
	 * wholesalePrice is held as a String while the other prices are Long, so any arithmetic on it
	 * needs parsing first.
	 */
	private String wholesalePrice;
	private String unit;//单位
	private String modalId;//型号
	private String colorId;//颜色
	private String checkSalesId;
	/**
	 * quantity starts at 0 rather than null, so getQuantity can unbox it on a freshly built
	 * object; it is read as a primitive long but can be set through either overload of
	 * setQuantity.
	 */
	private Long quantity = 0l;
	/**
	 * checked starts as a fixed non-empty text instead of null, so code reading it before any
	 * check has run gets that text, not null.
	 */
	private String checked = "未获取到";
	private String mainWay;
	private String productCode;
	private String publishDate;
	private String season;
	private String manageMode;
	private String packageName;
	/**
	 * count and number are primitive ints that default to 0 and are separate from the Long
	 * quantity; no method here keeps the three in step.
	 */
	private int count;
    /**
     * dealPrice backs two accessor pairs, getDealPrice/setDealPrice and getRealPrice/setRealPrice,
     * so a write through either name is seen through both.
     */
    private Long dealPrice;
    /**
     * totalPrice is stored as given; nothing here derives it from dealPrice and count or quantity,
     * so it is not updated when those change after it is set.
     */
    private Long totalPrice;
    private String exField1; //名称
    /**
     * Like wholesalePrice, this price-like value is a String, not a Long, and must be parsed
     * before use in arithmetic.
     */
    private String exField5;//成本价
    private String size;
    private String exField2;
    private String exField10; //商企货号
    /**
     * The field name starts with a capital letter, so setPriceMode assigns it without this.,
     * because the parameter priceMode differs in case and does not shadow it.
     */
    private String PriceMode;
    /**
     * fixSalesPrice and fixDiscount are stored independently; no method here applies the discount
     * to the base price.
     */
    private Long fixSalesPrice; //基准售价
    private Long fixDiscount;
    private String boxBarcode;//盒码
    private String caseBarcode;//箱码
    /**
     * The medium and large pack counts are only stored; nothing in this class multiplies a
     * quantity by them when boxBarcode or caseBarcode is involved.
     */
    private Long mediumUnitNum;//中包装数量
    private Long maxUnitNum;//大包装数量
    /**
     * Stays null until set, since nothing initialises it to an empty list, so callers iterating it
     * must handle null.
     */
    private List<MsSuperMemberGradeGoods> msSuperMemberGradeGoodsList;
    private String goodsFullName;   //完整商品信息
    private String ticketNo;  //单号
    private int number;
    private String packageBarCode;//包装编号
    private Long packagePrice;//包装价格
    private String style; // 商企款号
    /**
     * specialMsPrice to specialMsPrice5 mirror the five member price tiers as Long values, with
     * specialMsPriceFlag beside them; this class never compares or picks between the two sets.
     */
    private Long specialMsPrice;
    private Long specialMsPrice2;
    private Long specialMsPrice3;
    private Long specialMsPrice4;
    private Long specialMsPrice5;
    /**
     * A primitive boolean, so it reads false when never set, which cannot be told apart from an
     * explicit false.
     */
    private boolean specialMsPriceFlag;//是否需要使用服务端价格
    private String ticketInstanceId;
    private String ticketInstanceNo;
//    商品送的销售规则
	private String prmDisType;//促销折扣类型
	private String prmGoodsCode;//商品编码
	private String prmGoodsBarcode;//商品条码
	private String prmGoodsKindCode;//商品类别
	private String prmGoodsBrandCode;//商品品牌

	private String securityCodeFlag;
	private String specialBottomCode; //当前指定商品有底码
	private String checkBottomCode;   //是否需要判断底码
	private String checkRegularExpression; //正则表达式判断是否落单
	private String verifyMode;         //移动端校验促销方式
	/**
	 * Held as a String, so compare it by value with equals; a setUseSrmFlag(null) call replaces
	 * the initial value with null.
	 */
	private String useSrmFlag = "0";//商品的销售规则是否从服务端获取，默认"0"

	/**
	 * Like the member grade list, this stays null until setSecurityList is called.
	 */
	private List<GoodsSalesDetailExtend> securityList;//防伪码集合
	public String getSecurityCodeFlag() {
		return securityCodeFlag;
	}

	public void setSecurityCodeFlag(String securityCodeFlag) {
		this.securityCodeFlag = securityCodeFlag;
	}

	public String getSpecialBottomCode() {
		return specialBottomCode;
	}

	public void setSpecialBottomCode(String specialBottomCode) {
		this.specialBottomCode = specialBottomCode;
	}

	public String getCheckBottomCode() {
		return checkBottomCode;
	}

	public void setCheckBottomCode(String checkBottomCode) {
		this.checkBottomCode = checkBottomCode;
	}

	public String getCheckRegularExpression() {
		return checkRegularExpression;
	}

	public void setCheckRegularExpression(String checkRegularExpression) {
		this.checkRegularExpression = checkRegularExpression;
	}

	public String getVerifyMode() {
		return verifyMode;
	}

	public void setVerifyMode(String verifyMode) {
		this.verifyMode = verifyMode;
	}

	public String getUseSrmFlag() {
		return useSrmFlag;
	}

	public void setUseSrmFlag(String useSrmFlag) {
		this.useSrmFlag = useSrmFlag;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding or removing entries through the result
	 * changes this object's list.
	 */
	public List<GoodsSalesDetailExtend> getSecurityList() {
		return securityList;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list show up
	 * here too.
	 */
	public void setSecurityList(List<GoodsSalesDetailExtend> securityList) {
		this.securityList = securityList;
	}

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

	public String getTicketInstanceId() {
		return ticketInstanceId;
	}

	public void setTicketInstanceId(String ticketInstanceId) {
		this.ticketInstanceId = ticketInstanceId;
	}

	public String getTicketInstanceNo() {
		return ticketInstanceNo;
	}

	public void setTicketInstanceNo(String ticketInstanceNo) {
		this.ticketInstanceNo = ticketInstanceNo;
	}

	/**
	 * Uses the is prefix because the field is a primitive boolean; JavaBeans-style property tools
	 * see it as the property specialMsPriceFlag.
	 */
	public boolean isSpecialMsPriceFlag() {
		return specialMsPriceFlag;
	}

	public void setSpecialMsPriceFlag(boolean specialMsPriceFlag) {
		this.specialMsPriceFlag = specialMsPriceFlag;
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

	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public String getPackageBarCode() {
		return packageBarCode;
	}
	public void setPackageBarCode(String packageBarCode) {
		this.packageBarCode = packageBarCode;
	}
	public Long getPackagePrice() {
		return packagePrice;
	}
	public void setPackagePrice(Long packagePrice) {
		this.packagePrice = packagePrice;
	}
	public String getTicketNo() {
		return ticketNo;
	}
	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}
	public String getGoodsFullName() {
		return goodsFullName;
	}
	public void setGoodsFullName(String goodsFullName) {
		this.goodsFullName = goodsFullName;
	}
	public String getExField10() {
		return exField10;
	}
	public void setExField10(String exField10) {
		this.exField10 = exField10;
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
	public Double getTaxRate() {
		return taxRate;
	}
	public void setTaxRate(Double taxRate) {
		this.taxRate = taxRate;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Long getMemberPrice() {
		return memberPrice;
	}
	public void setMemberPrice(Long memberPrice) {
		this.memberPrice = memberPrice;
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
	public String getWholesalePrice() {
		return wholesalePrice;
	}
	public void setWholesalePrice(String wholesalePrice) {
		this.wholesalePrice = wholesalePrice;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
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
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	/**
	 * Reads dealPrice; there is no separate realPrice field.
	 */
	public Long getRealPrice() {
		return dealPrice;
	}
	/**
	 * Writes dealPrice, so setRealPrice(1200L) followed by getDealPrice() returns 1200, and a
	 * later setDealPrice overwrites what was set here.
	 */
	public void setRealPrice(Long realPrice) {
		this.dealPrice = realPrice;
	}
	public Long getTotalPrice() {
		return totalPrice;
	}
	public void setTotalPrice(Long totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getExField1() {
		return exField1;
	}

	public void setExField1(String exField1) {
		this.exField1 = exField1;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCheckSalesId() {
		return checkSalesId;
	}

	public void setCheckSalesId(String checkSalesId) {
		this.checkSalesId = checkSalesId;
	}

	/**
	 * Unboxes the Long field to a primitive long; this can only throw if setQuantity(Long) was
	 * earlier given null, since the field starts at 0.
	 */
	public long getQuantity() {
		return quantity;
	}

	/**
	 * Chosen for primitive arguments: setQuantity(3) widens the int 3 to long, picks this
	 * overload, and autoboxes the value into the field.
	 */
	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public String getChecked() {
		return checked;
	}

	public void setChecked(String checked) {
		this.checked = checked;
	}

	public String getKindCode() {
		return kindCode;
	}

	public void setKindCode(String kindCode) {
		this.kindCode = kindCode;
	}

	public String getBrandCode() {
		return brandCode;
	}

	public void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
	}

	public String getMainWay() {
		return mainWay;
	}

	public void setMainWay(String mainWay) {
		this.mainWay = mainWay;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	/**
	 * Returns the same field as getRealPrice.
	 */
	public Long getDealPrice() {
		return dealPrice;
	}

	public void setDealPrice(Long dealPrice) {
		this.dealPrice = dealPrice;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getExField2() {
		return exField2;
	}

	public void setExField2(String exField2) {
		this.exField2 = exField2;
	}

	/**
	 * Chosen when the argument is already a Long object; it stores the reference as given,
	 * including null.
	 */
	public void setQuantity(Long quantity) {
		this.quantity = quantity;
	}

	public Long getSuperSalesPrice() {
		return superSalesPrice;
	}

	public void setSuperSalesPrice(Long superSalesPrice) {
		this.superSalesPrice = superSalesPrice;
	}

	public String getPriceMode() {
		return PriceMode;
	}

	public void setPriceMode(String priceMode) {
		PriceMode = priceMode;
	}

	public Long getFixSalesPrice() {
		return fixSalesPrice;
	}

	public void setFixSalesPrice(Long fixSalesPrice) {
		this.fixSalesPrice = fixSalesPrice;
	}

	public Long getFixDiscount() {
		return fixDiscount;
	}

	public void setFixDiscount(Long fixDiscount) {
		this.fixDiscount = fixDiscount;
	}

	public String getBoxBarcode() {
		return boxBarcode;
	}

	public void setBoxBarcode(String boxBarcode) {
		this.boxBarcode = boxBarcode;
	}

	public String getCaseBarcode() {
		return caseBarcode;
	}

	public void setCaseBarcode(String caseBarcode) {
		this.caseBarcode = caseBarcode;
	}

	public Long getMediumUnitNum() {
		return mediumUnitNum;
	}

	public void setMediumUnitNum(Long mediumUnitNum) {
		this.mediumUnitNum = mediumUnitNum;
	}

	public Long getMaxUnitNum() {
		return maxUnitNum;
	}

	public void setMaxUnitNum(Long maxUnitNum) {
		this.maxUnitNum = maxUnitNum;
	}

	/**
	 * Returns the raw String; no conversion to a numeric cost happens here.
	 */
	public String getExField5() {
		return exField5;
	}

	public void setExField5(String exField5) {
		this.exField5 = exField5;
	}

	/**
	 * Returns the stored list reference, or null if never set; changes made through it affect this
	 * object.
	 */
	public List<MsSuperMemberGradeGoods> getMsSuperMemberGradeGoodsList() {
		return msSuperMemberGradeGoodsList;
	}

	public void setMsSuperMemberGradeGoodsList(List<MsSuperMemberGradeGoods> msSuperMemberGradeGoodsList) {
		this.msSuperMemberGradeGoodsList = msSuperMemberGradeGoodsList;
	}

	public String getManageMode() {
		return manageMode;
	}

	public void setManageMode(String manageMode) {
		this.manageMode = manageMode;
	}

	/**
	 * packageName, packageBarCode and packagePrice are independent fields; setting one neither
	 * fills nor clears the others.
	 */
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}
}
