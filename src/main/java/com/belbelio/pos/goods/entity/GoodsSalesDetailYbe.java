/*
 * Holds one sold line of a sale as a plain data record: links to the sale header, the earlier sale
 * and goods, separate discount amounts by source, prices, quantities and totals, staff and device
 * ids, yes/no flags and ten spare text slots. Each field is reached only through a getter and
 * setter pair that stores and returns the value unchanged. There is no validation, defaulting or
 * arithmetic between fields. It extends DataEntity, and no call order is needed: any field may be
 * set or read at any time.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.common.model.DataEntity;

/**********************************************************************
 * 题      目:GoodsSalesDetailYbe.java
 * 功 能 模 块:Pos后台
 * 功  能  描  述:每日营业主体表实体类
 *******************************************************************/
public class GoodsSalesDetailYbe extends DataEntity{

    /**
     * Fixed at 1L, so Java serialization keeps accepting saved instances after fields are added;
     * removing or retyping a field can still stop older serialized data from restoring.
     */
    private static final long serialVersionUID = 1L;
	/**
	 * Like the other ids in this record it is a String; nothing in this class generates, formats
	 * or checks it.
	 */
	private String  id;				//编号
    private String  salesId;				//销售总表ID
    private String  salesNo;				//销售单号
    /**
     * oriSalesNo, salesDetailId and oriSalesDetailId all point back to an earlier sale but are
     * independent; setting one never fills or clears the others, so callers decide which ones a
     * given line carries.
     */
    private String  oriSalesNo;				//售后原销售单号
    private String  salesDetailId;				//售后原销售明细ID
    private String  oriSalesDetailId;		//退货原销售明细Id
    private String  memberId;				//会员ID
    private String  goodsId;				//商品ID
    private String  goodsName;				//商品名称
    /**
     * Held as text, so if rows are ever ordered by comparing these Strings, "10" sorts before "9".
     */
    private String  billRowNum;				//单行流水号
    private String  barCode;				//商品编码
    private String  categoryId;				//商品分类ID
    private String  brandId;				//商品品牌ID
    private String  unitName;				//商品单位名称
    /**
     * From here on every quantity, price and amount is a boxed Long. An unset field reads back as
     * null rather than 0, and unboxing it, as in a + b, throws NullPointerException, so sums over
     * these fields need null checks first.
     */
    private Long  packageQty;				//包装数量
    /**
     * The seven discount amounts from here through onlineDiscountAmount are stored separately;
     * this class never adds them up or compares them with goodsDiscountAmount or dealTotalAmount,
     * so any total must be worked out and kept consistent by the caller.
     */
    private Long  memberDiscountAmount;			//会员折扣金额
    private Long  promotionDiscountAmount;		//促销折扣金额
    private Long  ticketDiscountAmount;			//卡券折扣金额
    private Long  pointDiscountAmount;				//积分折扣金额
    private Long  manualDiscountAmount;			//手动折扣金额
    private Long  superDiscountAmount;			//超能折扣金额
    private Long  onlineDiscountAmount;			//线上促销折扣金额
    /**
     * Long holds whole numbers only, so whatever money unit callers use must already be an integer
     * before it is set here.
     */
    private Long  salesPrice;				//销售单价
    private Long  advicePrice;				//建议零售价
    private Long  salesNumber;				//销售数量
    /**
     * Set directly rather than derived: storing salesPrice 500 and salesNumber 2 does not make
     * this 1000; it keeps whatever was last set, or null.
     */
    private Long  salesPriceTotalAmount;		//销售单价总金额
    private Long  goodsDiscountAmount;			//商品折扣金银（会员除外）
    /**
     * Also independent of the discount fields above, so lowering promotionDiscountAmount
     * afterwards leaves this value unchanged.
     */
    private Long  dealTotalAmount;				//成交总金额
    /**
     * Cost and profit are both stored, and profit is not computed as dealTotalAmount minus this
     * value, so the two can drift apart if only one is updated.
     */
    private Long  totalGoodsInprice;			//总商品成本价
    private Long  totalGoodsProfit;				//总商利润值
    /**
     * This flag, isImperfections and isSuperSales are Strings, not booleans; this class fixes no
     * set of allowed values, and each is null until set.
     */
    private String  isPresent;				//是否赠品
    private String  grantUserId;				//授权经理ID
    private String  isImperfections;			//是否有残次
    private String  virtualCode;				//虚拟码
    /**
     * Kept apart from isImperfections; neither field is set from the other.
     */
    private Long  imperfectionsPrice;			//残次品价格
    private String  companyId;				//租赁商ID
    private String  salesDepartId;				//销售部门ID
    private String  machineId;				//机器ID
    private String  guiderId;				//导购员ID
    private String  belongGuiderId;				//归属导购员ID
    private String  developGuiderId;			//开发导购员ID
    private String  refundGuiderId;				//退货导购员ID
    private String  isSuperSales;				//是否超能销售
    /**
     * Likewise independent of isSuperSales and of salesPrice; a value here does not replace
     * salesPrice in any calculation within this class.
     */
    private Long  superSalesPrice;				//超能销售价格
    /**
     * Ten generic text slots with no meaning assigned in this class; each is stored and returned
     * exactly as given.
     */
    private String  exField1;				//扩展字段1
    private String  exField2;				//扩展字段2
    private String  exField3;				//扩展字段3
    private String  exField4;				//扩展字段4
    private String  exField5;				//扩展字段5
    private String  exField6;				//扩展字段6
    private String  exField7;				//扩展字段7
    private String  exField8;				//扩展字段8
    private String  exField9;				//扩展字段9
    private String  exField10;				//扩展字段10
    /**
     * Nothing here checks that promSupplierAmount plus promCompanyAmount equals
     * promotionDiscountAmount, or that the ticket pair equals ticketDiscountAmount, so when one of
     * these changes the related ones must be updated by the caller.
     */
    private Long  promSupplierAmount;			//促销厂商金额
    private Long  ticketSupplierAmount;			//卡券厂商金额
    private Long  promCompanyAmount;			//促销公司金额
    private Long  ticketCompanyAmount;			//卡券公司金额

	/**
	 * Every getter below returns its field directly and every setter overwrites it without checks;
	 * passing null is accepted and simply clears the value.
	 */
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

	public String getSalesNo() {
		return salesNo;
	}

	public void setSalesNo(String salesNo) {
		this.salesNo = salesNo;
	}

	public String getOriSalesNo() {
		return oriSalesNo;
	}

	public void setOriSalesNo(String oriSalesNo) {
		this.oriSalesNo = oriSalesNo;
	}

	public String getSalesDetailId() {
		return salesDetailId;
	}

	public void setSalesDetailId(String salesDetailId) {
		this.salesDetailId = salesDetailId;
	}

	public String getOriSalesDetailId() {
		return oriSalesDetailId;
	}

	public void setOriSalesDetailId(String oriSalesDetailId) {
		this.oriSalesDetailId = oriSalesDetailId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getBillRowNum() {
		return billRowNum;
	}

	public void setBillRowNum(String billRowNum) {
		this.billRowNum = billRowNum;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	/**
	 * Returns null until set, so assigning the result to a primitive long without a null check
	 * throws NullPointerException.
	 */
	public Long getPackageQty() {
		return packageQty;
	}

	public void setPackageQty(Long packageQty) {
		this.packageQty = packageQty;
	}

	public Long getMemberDiscountAmount() {
		return memberDiscountAmount;
	}

	public void setMemberDiscountAmount(Long memberDiscountAmount) {
		this.memberDiscountAmount = memberDiscountAmount;
	}

	public Long getPromotionDiscountAmount() {
		return promotionDiscountAmount;
	}

	public void setPromotionDiscountAmount(Long promotionDiscountAmount) {
		this.promotionDiscountAmount = promotionDiscountAmount;
	}

	public Long getTicketDiscountAmount() {
		return ticketDiscountAmount;
	}

	public void setTicketDiscountAmount(Long ticketDiscountAmount) {
		this.ticketDiscountAmount = ticketDiscountAmount;
	}

	public Long getPointDiscountAmount() {
		return pointDiscountAmount;
	}

	public void setPointDiscountAmount(Long pointDiscountAmount) {
		this.pointDiscountAmount = pointDiscountAmount;
	}

	public Long getManualDiscountAmount() {
		return manualDiscountAmount;
	}

	public void setManualDiscountAmount(Long manualDiscountAmount) {
		this.manualDiscountAmount = manualDiscountAmount;
	}

	public Long getSuperDiscountAmount() {
		return superDiscountAmount;
	}

	public void setSuperDiscountAmount(Long superDiscountAmount) {
		this.superDiscountAmount = superDiscountAmount;
	}

	public Long getOnlineDiscountAmount() {
		return onlineDiscountAmount;
	}

	public void setOnlineDiscountAmount(Long onlineDiscountAmount) {
		this.onlineDiscountAmount = onlineDiscountAmount;
	}

	public Long getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}

	public Long getAdvicePrice() {
		return advicePrice;
	}

	public void setAdvicePrice(Long advicePrice) {
		this.advicePrice = advicePrice;
	}

	public Long getSalesNumber() {
		return salesNumber;
	}

	public void setSalesNumber(Long salesNumber) {
		this.salesNumber = salesNumber;
	}

	/**
	 * Returns exactly the last value passed to setSalesPriceTotalAmount, for example 1000, even if
	 * salesPrice is now 600 and salesNumber 2.
	 */
	public Long getSalesPriceTotalAmount() {
		return salesPriceTotalAmount;
	}

	public void setSalesPriceTotalAmount(Long salesPriceTotalAmount) {
		this.salesPriceTotalAmount = salesPriceTotalAmount;
	}

	public Long getGoodsDiscountAmount() {
		return goodsDiscountAmount;
	}

	public void setGoodsDiscountAmount(Long goodsDiscountAmount) {
		this.goodsDiscountAmount = goodsDiscountAmount;
	}

	/**
	 * Reports only the stored total; with salesPriceTotalAmount 1000 and discounts of 100 it still
	 * returns whatever was set, not 900.
	 */
	public Long getDealTotalAmount() {
		return dealTotalAmount;
	}

	public void setDealTotalAmount(Long dealTotalAmount) {
		this.dealTotalAmount = dealTotalAmount;
	}

	public Long getTotalGoodsInprice() {
		return totalGoodsInprice;
	}

	public void setTotalGoodsInprice(Long totalGoodsInprice) {
		this.totalGoodsInprice = totalGoodsInprice;
	}

	/**
	 * With dealTotalAmount 900 and totalGoodsInprice 700 this still returns only what was set, not
	 * 200.
	 */
	public Long getTotalGoodsProfit() {
		return totalGoodsProfit;
	}

	public void setTotalGoodsProfit(Long totalGoodsProfit) {
		this.totalGoodsProfit = totalGoodsProfit;
	}

	/**
	 * Compare the result with equals rather than ==, and allow for null when the flag was never
	 * set.
	 */
	public String getIsPresent() {
		return isPresent;
	}

	public void setIsPresent(String isPresent) {
		this.isPresent = isPresent;
	}

	public String getGrantUserId() {
		return grantUserId;
	}

	public void setGrantUserId(String grantUserId) {
		this.grantUserId = grantUserId;
	}

	public String getIsImperfections() {
		return isImperfections;
	}

	public void setIsImperfections(String isImperfections) {
		this.isImperfections = isImperfections;
	}

	public String getVirtualCode() {
		return virtualCode;
	}

	public void setVirtualCode(String virtualCode) {
		this.virtualCode = virtualCode;
	}

	public Long getImperfectionsPrice() {
		return imperfectionsPrice;
	}

	public void setImperfectionsPrice(Long imperfectionsPrice) {
		this.imperfectionsPrice = imperfectionsPrice;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getSalesDepartId() {
		return salesDepartId;
	}

	public void setSalesDepartId(String salesDepartId) {
		this.salesDepartId = salesDepartId;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getGuiderId() {
		return guiderId;
	}

	public void setGuiderId(String guiderId) {
		this.guiderId = guiderId;
	}

	public String getBelongGuiderId() {
		return belongGuiderId;
	}

	public void setBelongGuiderId(String belongGuiderId) {
		this.belongGuiderId = belongGuiderId;
	}

	public String getDevelopGuiderId() {
		return developGuiderId;
	}

	public void setDevelopGuiderId(String developGuiderId) {
		this.developGuiderId = developGuiderId;
	}

	public String getRefundGuiderId() {
		return refundGuiderId;
	}

	public void setRefundGuiderId(String refundGuiderId) {
		this.refundGuiderId = refundGuiderId;
	}

	public String getIsSuperSales() {
		return isSuperSales;
	}

	public void setIsSuperSales(String isSuperSales) {
		this.isSuperSales = isSuperSales;
	}

	public Long getSuperSalesPrice() {
		return superSalesPrice;
	}

	public void setSuperSalesPrice(Long superSalesPrice) {
		this.superSalesPrice = superSalesPrice;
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

	public String getExField6() {
		return exField6;
	}

	public void setExField6(String exField6) {
		this.exField6 = exField6;
	}

	public String getExField7() {
		return exField7;
	}

	public void setExField7(String exField7) {
		this.exField7 = exField7;
	}

	public String getExField8() {
		return exField8;
	}

	public void setExField8(String exField8) {
		this.exField8 = exField8;
	}

	public String getExField9() {
		return exField9;
	}

	public void setExField9(String exField9) {
		this.exField9 = exField9;
	}

	public String getExField10() {
		return exField10;
	}

	public void setExField10(String exField10) {
		this.exField10 = exField10;
	}

	public Long getPromSupplierAmount() {
		return promSupplierAmount;
	}

	public void setPromSupplierAmount(Long promSupplierAmount) {
		this.promSupplierAmount = promSupplierAmount;
	}

	public Long getTicketSupplierAmount() {
		return ticketSupplierAmount;
	}

	public void setTicketSupplierAmount(Long ticketSupplierAmount) {
		this.ticketSupplierAmount = ticketSupplierAmount;
	}

	public Long getPromCompanyAmount() {
		return promCompanyAmount;
	}

	public void setPromCompanyAmount(Long promCompanyAmount) {
		this.promCompanyAmount = promCompanyAmount;
	}

	public Long getTicketCompanyAmount() {
		return ticketCompanyAmount;
	}

	/**
	 * A new field needs its own getter and setter pair like this one; with serialVersionUID fixed
	 * at 1L, older serialized copies then restore with that new field left null.
	 */
	public void setTicketCompanyAmount(Long ticketCompanyAmount) {
		this.ticketCompanyAmount = ticketCompanyAmount;
	}

}
