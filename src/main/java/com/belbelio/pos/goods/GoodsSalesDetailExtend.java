/*
 * Holds the data of one extension record tied to a sale line, and a receipt number may have many
 * such records. It links the record to the sale and sale-line ids and carries goods, price and
 * quantity as strings. It also carries price-change and order details and the settings used when
 * checking codes (bottom code, prefix regex, input code). Only field accessors exist, with no
 * parsing or validation. Every field starts null except usedFlag, which is false, and useSrmFlag,
 * which is "0".
 */
package com.belbelio.pos.goods;

import com.belbelio.common.model.DataEntity;

/*
一个小票单号对应多个记录
 */
public class GoodsSalesDetailExtend extends DataEntity {

    /**
     * Fixed serial version. Changing it makes instances serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 8557820429487835322L;
    private String id;  //对应本地库 pos_goods_saledetails  pos_goods_saledetails_ck
    private String salesNo;  //小票号码
    private String salesId; //pos_sales 表的id
    private String salesDetailId;  //pos_goods_saledetails 的id
    private String securityCode; //通用商品条码 证券码
    private String seriesNumber; //系列号
    private String cashierId; //收银员
    private String guidId; //商品的唯一id pos_goods_class 表的 id
    private String goodsId;  //商品id
    private String goodsName; //商品名称
    /**
     * Prices are stored as text, so callers must parse them, and no number format is enforced
     * here.
     */
    private String dealPrice; //成交价
    private String salesPrice; //销售价
    private String type; //类型
    /**
     * The quantity is a String here, while count further down is an Integer.
     */
    private String number; //数量
    private String salesDepartId; //所属营业部门
    private String oriSalesNo; //改价的小票号码
    private String oriDetailId; //改价的detailid
    private String orderType; //销售退货 领导强制成交 等
    /**
     * This is an Integer wrapper, so it is null until set and callers that unbox it must handle
     * that.
     */
    private Integer recordFlag; //改价类型
    private String pickId; //领导的id
    private String securityCodeFlag; //查询证券码的标志
    private Integer count; //记录条数
    /**
     * Starts as false rather than null, so getUsedFlag returns a non-null value unless null is set
     * explicitly.
     */
    private Boolean usedFlag = false;  //该证券码是否在Z账单中使用过

    private String specialBottomCode; //特殊的底盖证券码
    private String checkBottomCode; //是否校验底盖证券码
    private String checkRegularExpression; //开始校验的前n位正则表达式

    private String brandId;  //商品的品牌Id
    private String verifyMode; //验证模式
    private String businessType; //业务类型

    /**
     * Has no default and stays null until set. No link to securityCode is kept by this class.
     */
    private String newSecurityCode;
    /**
     * Like newSecurityCode, this is an independent String slot that starts null.
     */
    private String newSeriesNumber;

    /**
     * The flag is held as the text "0" rather than a boolean, so callers compare strings.
     */
    private String useSrmFlag = "0"; //是否使用srm结算

    private String inputCode; //前N位校验的录入证券码

    /**
     * The accessors below read and write fields directly, with no checks or conversions.
     */
    public String getVerifyMode() {
        return verifyMode;
    }

    public void setVerifyMode(String verifyMode) {
        this.verifyMode = verifyMode;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getNewSecurityCode() {
        return newSecurityCode;
    }

    public void setNewSecurityCode(String newSecurityCode) {
        this.newSecurityCode = newSecurityCode;
    }

    public String getNewSeriesNumber() {
        return newSeriesNumber;
    }

    public void setNewSeriesNumber(String newSeriesNumber) {
        this.newSeriesNumber = newSeriesNumber;
    }

    public String getUseSrmFlag() {
        return useSrmFlag;
    }

    public void setUseSrmFlag(String useSrmFlag) {
        this.useSrmFlag = useSrmFlag;
    }

    public String getInputCode() {
        return inputCode;
    }

    public void setInputCode(String inputCode) {
        this.inputCode = inputCode;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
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

    /**
     * Can return null if setUsedFlag(null) was called, despite the false default.
     */
    public Boolean getUsedFlag() {
        return usedFlag;
    }

    public void setUsedFlag(Boolean usedFlag) {
        this.usedFlag = usedFlag;
    }

    /**
     * The Integer wrapper means this returns null when no count was set.
     */
    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getSecurityCodeFlag() {
        return securityCodeFlag;
    }

    public void setSecurityCodeFlag(String securityCodeFlag) {
        this.securityCodeFlag = securityCodeFlag;
    }

    public String getOriSalesNo() {
        return oriSalesNo;
    }

    public void setOriSalesNo(String oriSalesNo) {
        this.oriSalesNo = oriSalesNo;
    }

    public String getOriDetailId() {
        return oriDetailId;
    }

    public void setOriDetailId(String oriDetailId) {
        this.oriDetailId = oriDetailId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public Integer getRecordFlag() {
        return recordFlag;
    }

    public void setRecordFlag(Integer recordFlag) {
        this.recordFlag = recordFlag;
    }

    public String getPickId() {
        return pickId;
    }

    public void setPickId(String pickId) {
        this.pickId = pickId;
    }

    public String getSalesDepartId() {
        return salesDepartId;
    }

    public void setSalesDepartId(String salesDepartId) {
        this.salesDepartId = salesDepartId;
    }

    public String getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(String salesPrice) {
        this.salesPrice = salesPrice;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }

    public void setSeriesNumber(String seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSalesNo() {
        return salesNo;
    }

    public void setSalesNo(String salesNo) {
        this.salesNo = salesNo;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public String getSalesDetailId() {
        return salesDetailId;
    }

    public void setSalesDetailId(String salesDetailId) {
        this.salesDetailId = salesDetailId;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public String getCashierId() {
        return cashierId;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public String getGuidId() {
        return guidId;
    }

    public void setGuidId(String guidId) {
        this.guidId = guidId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getDealPrice() {
        return dealPrice;
    }

    public void setDealPrice(String dealPrice) {
        this.dealPrice = dealPrice;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
