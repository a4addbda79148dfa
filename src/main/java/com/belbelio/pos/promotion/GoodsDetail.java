/*
 * Holds one goods master record as a mutable bean. Each field is read and written only through its
 * matching getter and setter, with no validation, defaults or derived values, so whatever a caller
 * stores is returned unchanged. Most values, including amounts and counts such as creditsMoney,
 * deptMaxNum and deptMinNum, are kept as strings; only the effective and expiry times are Date and
 * the two ratios are Double. Fields that are never set stay null.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 商品档案主表数据项
 * 
 */
public class GoodsDetail extends DataEntity{

	    private static final long serialVersionUID = 1L;
	    private String code;//商品全码
	    private String goodsId;// 商品编码     
	    private String name;  //商品名称
	    private String barCode; // 主条码
	    /**
	     * The getter and setter keep this same spelling, so any name-based mapping must use
	     * salseStockNum.
	     */
	    private String salseStockNum; // 配送基本单位条码
	    private String stockUnit;//库存单位
	    private String shippingUnit;//拆零单位
	    private String deliveryUnit;//配送单位
	    private String manageMode;//经营方式
	    private String manageClass;//管理类别
	    private String accoutingMode;//核算方式
	    private String mainWay;//主营业态
	    private String goodsType;//商品类型
	    /**
	     * Stored as text, not as a number, so callers must parse it before doing arithmetic.
	     */
	    private String creditsMoney;//积分金额
	    private String status;//状态
	    /**
	     * effetDate and expireDate are the only java.util.Date fields; publishDate is a plain
	     * string.
	     */
	    private Date effetDate;//生效时间
	    private Date expireDate;//失效时间
	    private String pictureId;//商品图片id
	    private String advertiseInfos;//商品广告词
	    /**
	     * Boxed Double that is null when never set, so unboxing an unset ratio throws
	     * NullPointerException.
	     */
	    private Double deductRatio;//提成比例
	    private Double salesRatio;//销售积分比例
	    /**
	     * deptMaxNum and deptMinNum are strings, and nothing here checks that the minimum does not
	     * exceed the maximum.
	     */
	    private String deptMaxNum;//免验货最大数量
	    private String deptMinNum;//免验货最小数量
	    /**
	     * Kept as a string, so its format is whatever the source supplied.
	     */
	    private String publishDate;//上市日期 
	    private String season;//季节
	    private String guideId;//购物导读id
	    private String guideNo;//导读编号
	    private String goodsFullName;//商品全名
		// 商品档案中数据项end
		public String getGoodsFullName() {
			return goodsFullName;
		}
		public void setGoodsFullName(String goodsFullName) {
			this.goodsFullName = goodsFullName;
		}
		public String getCode() {
			return code;
		}
		public void setCode(String code) {
			this.code = code;
		}
		public String getGoodsId() {
			return goodsId;
		}
		public void setGoodsId(String goodsId) {
			this.goodsId = goodsId;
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
		 * Returns the stored Date object itself, and the setter keeps the caller's object, so a
		 * later change to that Date on either side shows through this entity.
		 */
		public Date getEffetDate() {
			return effetDate;
		}
		public void setEffetDate(Date effetDate) {
			this.effetDate = effetDate;
		}
		public Date getExpireDate() {
			return expireDate;
		}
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
		 * Returns the stored value unchanged, which may be null.
		 */
		public Double getDeductRatio() {
			return deductRatio;
		}
		public void setDeductRatio(Double deductRatio) {
			this.deductRatio = deductRatio;
		}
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
		public String getGuideId() {
			return guideId;
		}
		public void setGuideId(String guideId) {
			this.guideId = guideId;
		}
		public String getGuideNo() {
			return guideNo;
		}
		public void setGuideNo(String guideNo) {
			this.guideNo = guideNo;
		}
		public String getPublishDate() {
			return publishDate;
		}
		public void setPublishDate(String publishDate) {
			this.publishDate = publishDate;
		}
		/**
		 * Free text; no set of allowed seasons is enforced.
		 */
		public String getSeason() {
			return season;
		}
		public void setSeason(String season) {
			this.season = season;
		}
}
