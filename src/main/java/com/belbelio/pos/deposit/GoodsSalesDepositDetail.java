/*
 * Holds the data of one goods line on a deposit sales order: goods identifiers and codes, tag,
 * pay, deal and member prices, sale, pick, return and deposit quantities, promotion, ticket and
 * manual-discount settings, and security-code verification settings. There is no logic here. Every
 * instance field has a getter and a setter, and each accessor only returns or assigns its field.
 * Seven fields are also public, so callers can write them directly. Wrapper fields such as the
 * Long prices and counts stay null until set, primitive long and boolean fields start at 0 and
 * false, and useSrmFlag starts as "0".
 */
package com.belbelio.pos.deposit;

import com.belbelio.common.model.DataEntity;

/**
 * 销售单详情 Entity
 */
public class GoodsSalesDepositDetail extends DataEntity {
	/**
	 * Java serialization checks this constant if the class is serializable through DataEntity.
	 * Keeping it fixed lets stored instances still load after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	private String id;// 主键ID

	private String salesNo;// 销售单号

	private String salesId;// 销售单ID

    /**
     * Read through getOriSalesNo but written only through setOraSalesNo.
     */
    private String oriSalesNo;
    /**
     * goods_brand.id 商品品牌ID
     */
    private String brandId;
    /**
     * goods_goods.id 商品信息ID
     */
    private String goodsId;
	// 条码
	private String barCode;

    /**
     * goods_goods.goods_code 商品简码
     */
    private String goodsCode;

    /**
     * kindCode and brandCode are stored apart from kindId and brandId. Setting an ID never fills
     * the matching code, so callers must set both.
     */
    private String kindCode;
    private String brandCode;

    /**
     * 商品标识（1：正常商品 2：积分 3：礼券 4：储值 5：换购 6：称重商品 7：赠品）
     */
    private String goodsStatus;
    /**
     * goods_goods.kind_id 商品种类ID
     */
    private String kindId;
    private String modalId;

    /**
     * 商品标牌价
     */
	private Long salesPrice;
    /**
     * 商品标牌支付价
     */
    private Long payPrice;
    /**
     * 商品成交价
     */
	private Long dealPrice;
    /**
     * 商品销售数量
     */
	private Long salesNumber;
    /**
     * 客户自提数量
     */
	private Long pickNumber;
	// 导购员ID
	private String guideId;
	// 是否促销
	private String ispromotion;
	// 生产批次号
	private String productionBarchNo;
    /**
     * 商品退货数量
     */
    private Long salesReturnNo;
    /**
     * 商品退量统计（数量）
     */
    private long returnToltalNum;
    /**
     * 毛利额
     */
    private Long goodProfit;
    /**
     * 商品抵扣金额
     */
	private Long goodsDeduct1;
	/**
	 * goodsDeduct2 to goodsDeduct4, like goodsDeduct1, are independent nullable Long amounts. No
	 * sum of them is computed anywhere in this class.
	 */
	private Long goodsDeduct2;
	private Long goodsDeduct3;
	private Long goodsDeduct4;

    /**
     * goods_goods.goods_name 商品名称
     */
	private String goodsName;
    /**
     * goods_goods.full_title 商品全称
     */
    private String goodsFullName;
    /**
     * 销售状态
     */
	private String salesStatus;
	// 券ID
	private String ticketId;

	// 促销ID
	private String promotionId;
    /**
     * goods_goods.unit主要单位（商品单位是在商品信息中的，外键关联得到）
     */
	private String unit;
    /**
     * 会员价5定价是否用本店标签
     */
    private boolean specialMsPriceFlag;

    /**
     * goods_goods表中 会员价格1（会员价1）
     */
    private Long memberPrice;
    /**
     * goods_goods表中 会员价格2
     */
    private Long memberPrice2;
    /**
     * goods_goods表中 会员价格3
     */
    private Long memberPrice3;
    /**
     * goods_goods表中 会员价格4
     */
    private Long memberPrice4;
    /**
     * goods_goods表中 会员价格5
     */
    private Long memberPrice5;

    /**
     * checkSalesId, checked and ticket are plain text values with no rule attached here.
     */
    private String checkSalesId;
    /**
     * Primitive long, so it reads 0 before being set, whereas Long counts such as salesNumber read
     * null.
     */
    private long quantity;
    private String checked;// check字段
    private String ticket;
    // 是否使用券
    public boolean ticketFlag;
    // 促销单商品分摊比例
    private String promotionShare;

    // 提货数
    private Long pickInNumber;
    // 累计预售数
    private Long hasDepositNum;
    // 页面预售数
    private Long depositNumber;

    /**
     * Stored apart from ispromotion. Nothing here keeps the two in step.
     */
    private String inPromotion;

    /**
     * Stored apart from guideId. Setting one never fills the other.
     */
    private String guideName;

    // 判断是否有分摊的券
    private boolean inTicketFlag;

    // 商品正常售价
    private String normalPrice;

    // goods_goods. auto_discount 可否打折
    private String autoDiscount;

    // 原交易价格
    private String oriDealPrice;

	// 整单折扣
    public String manualDiscount;

	// 手输优惠标志
    public String proFlag;
	// 手输价格率标志
    public String disFlag;
	// 手输价格率值
    public long disValue;


	// 颗粒退款
	public long depositMoney;
	/**
	 * Public and primitive, so it starts at 0. Nothing derives it from dealPrice or salesNumber:
	 * after setDealPrice(500L) and setSalesNumber(3L) it still reads 0 until set.
	 */
	public long totalDealPrice;
    /**
     * 销售单货品表中 管理方式 1、共享库存 2、指定库存
     */
	private String manageMode;

    /**
     * sett_coupon 指定供应商code
     */
	private String exField2;

    /**
     * sett_coupon 商户code
     */
	private String exField3;

    /**
     * sett_coupon 归属商户code
     */
	private String exField4;

	// 是否超级赚钱任务专用商品标识
	private String isSuperSales;

	// 超级赚钱任务价
	private Long superSalesPrice;

	// 税控审批用赠品数量
	private Long giftNumber;

	// 赠品预售数量
	private Long giftDepositNumber;

	// 待提货数量
	private Long pickingNumber;

	// 已经产生积分的预售数量
    private Long depositingNumber;

    // 辅助商品安全编码校验重复使用
    private Integer exField19;

    // 最小库存数
    private String exField20;
    /**
     * Separate from useSrmFlag even though both concern SRM. Setting one does not change the
     * other.
     */
    private String securityCodeFlag;// 预售安全编码校验是否需要调用srm

    /**
     * 导入自提单 关联相对应的自提单ID
     */
    private String pickId;
    
    /**
     * 导入预售商品 特殊商品编码
     */
    private String specialBottomCode;
    /**
     * 需要扫码校验过的底层商品编码
     */
    private String checkBottomCode;
    /**
     * 扫码规则2，数据集合
     */
    private String checkRegularExpression;
    
    /**
     * 是否启用赠送券规则
     */
    private String exField5;
    
    /**
     * 验证模式
     * 1:扫码   2：定制校验逻辑
     */
    private String verifyMode;
    
    /**
     * 是否调用SRM校验
     * 0：不调用    1：调用 
     */
    private String useSrmFlag = "0";

    /**
     * Returns "0" on a new instance. It can be null only after setUseSrmFlag(null).
     */
    public String getUseSrmFlag() {
		return useSrmFlag;
	}

	public void setUseSrmFlag(String useSrmFlag) {
		this.useSrmFlag = useSrmFlag;
	}

	public String getVerifyMode() {
		return verifyMode;
	}

	public void setVerifyMode(String verifyMode) {
		this.verifyMode = verifyMode;
	}

	/**
	 * exField5 is text, so callers compare values as strings rather than as booleans.
	 */
	public String getExField5() {
		return exField5;
	}

	public void setExField5(String exField5) {
		this.exField5 = exField5;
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

    public String getPickId() {
        return pickId;
    }

    public void setPickId(String pickId) {
        this.pickId = pickId;
    }


	public String getSecurityCodeFlag() {
		return securityCodeFlag;
	}

	public void setSecurityCodeFlag(String securityCodeFlag) {
		this.securityCodeFlag = securityCodeFlag;
	}

	/**
	 * exField19 is an Integer, so it is null until set; unboxing it to int before then throws
	 * NullPointerException.
	 */
	public Integer getExField19() {
		return exField19;
	}

	public void setExField19(Integer exField19) {
		this.exField19 = exField19;
	}

	public String getExField20() {
		return exField20;
	}

	public void setExField20(String exField20) {
		this.exField20 = exField20;
	}

	public Long getDepositingNumber() {
		return depositingNumber;
	}

	public void setDepositingNumber(Long depositingNumber) {
		this.depositingNumber = depositingNumber;
	}

	public Long getPickingNumber() {
		return pickingNumber;
	}

	public void setPickingNumber(Long pickingNumber) {
		this.pickingNumber = pickingNumber;
	}

	/**
	 * giftDepositNumber and giftNumber are independent counts. Neither is included in salesNumber
	 * or depositNumber by this class.
	 */
	public Long getGiftDepositNumber() {
		return giftDepositNumber;
	}

	public void setGiftDepositNumber(Long giftDepositNumber) {
		this.giftDepositNumber = giftDepositNumber;
	}

	public Long getGiftNumber() {
		return giftNumber;
	}

	public void setGiftNumber(Long giftNumber) {
		this.giftNumber = giftNumber;
	}

	public Long getSuperSalesPrice() {
		return superSalesPrice;
	}

	public void setSuperSalesPrice(Long superSalesPrice) {
		this.superSalesPrice = superSalesPrice;
	}

	public String getIsSuperSales() {
		return isSuperSales;
	}

	public void setIsSuperSales(String isSuperSales) {
		this.isSuperSales = isSuperSales;
	}

	public String getManageMode() {
		return manageMode;
	}

	public void setManageMode(String manageMode) {
		this.manageMode = manageMode;
	}

	/**
	 * Mirrors the public field, so the value may also have been changed without this setter.
	 */
	public long getTotalDealPrice() {
		return totalDealPrice;
	}

	public void setTotalDealPrice(long totalDealPrice) {
		this.totalDealPrice = totalDealPrice;
	}

	/**
	 * Public long field starting at 0. It has no link to any price or quantity field here.
	 */
	public long getDepositMoney() {
		return depositMoney;
	}

	public void setDepositMoney(long depositMoney) {
		this.depositMoney = depositMoney;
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

	public String getGoodsFullName() {
		return goodsFullName;
	}

	public void setGoodsFullName(String goodsFullName) {
		this.goodsFullName = goodsFullName;
	}

	/**
	 * Public String that reads null until assigned. A numeric discount must be parsed by the
	 * caller.
	 */
	public String getManualDiscount() {
		return manualDiscount;
	}

	public void setManualDiscount(String manualDiscount) {
		this.manualDiscount = manualDiscount;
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

    public String getOriSalesNo() {
        return oriSalesNo;
    }

    /**
     * Stores into oriSalesNo, the field that getOriSalesNo returns, so callers must use this name
     * to set it.
     */
    public void setOraSalesNo(String oriSalesNo) {
        this.oriSalesNo = oriSalesNo;
    }

	public String getSalesId() {
		return salesId;
	}

	public void setSalesId(String salesId) {
		this.salesId = salesId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * The price fields are nullable Long values. Writing long p = getSalesPrice() on an unset line
	 * throws NullPointerException, so callers check for null first.
	 */
	public Long getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Long salesPrice) {
		this.salesPrice = salesPrice;
	}

    public Long getPayPrice() {
        return payPrice;
    }

    public void setPayPrice(Long payPrice) {
        this.payPrice = payPrice;
    }

	/**
	 * dealPrice is independent of salesPrice and payPrice. Setting one never recalculates another.
	 */
	public Long getDealPrice() {
		return dealPrice;
	}

	public void setDealPrice(Long dealPrice) {
		this.dealPrice = dealPrice;
	}

	/**
	 * Null until set, not 0. A sum over lines must treat a missing count explicitly.
	 */
	public Long getSalesNumber() {
		return salesNumber;
	}

	public void setSalesNumber(Long salesNumber) {
		this.salesNumber = salesNumber;
	}

	public String getGuideId() {
		return guideId;
	}

	public void setGuideId(String guideId) {
		this.guideId = guideId;
	}

	public String getIspromotion() {
		return ispromotion;
	}

	public void setIspromotion(String ispromotion) {
		this.ispromotion = ispromotion;
	}

	public String getProductionBarchNo() {
		return productionBarchNo;
	}

	public void setProductionBarchNo(String productionBarchNo) {
		this.productionBarchNo = productionBarchNo;
	}

	/**
	 * Nullable Long, kept separately from the primitive returnToltalNum. Updating one does not
	 * touch the other.
	 */
	public Long getSalesReturnNo() {
		return salesReturnNo;
	}

	public void setSalesReturnNo(Long salesReturnNo) {
		this.salesReturnNo = salesReturnNo;
	}

	public Long getGoodProfit() {
		return goodProfit;
	}

	public void setGoodProfit(Long goodProfit) {
		this.goodProfit = goodProfit;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public Long getGoodsDeduct1() {
		return goodsDeduct1;
	}

	public void setGoodsDeduct1(Long goodsDeduct1) {
		this.goodsDeduct1 = goodsDeduct1;
	}

	public Long getGoodsDeduct2() {
		return goodsDeduct2;
	}

	public void setGoodsDeduct2(Long goodsDeduct2) {
		this.goodsDeduct2 = goodsDeduct2;
	}

	public Long getGoodsDeduct3() {
		return goodsDeduct3;
	}

	public void setGoodsDeduct3(Long goodsDeduct3) {
		this.goodsDeduct3 = goodsDeduct3;
	}

	public Long getGoodsDeduct4() {
		return goodsDeduct4;
	}

	public void setGoodsDeduct4(Long goodsDeduct4) {
		this.goodsDeduct4 = goodsDeduct4;
	}

	public String getSalesStatus() {
		return salesStatus;
	}

	public void setSalesStatus(String salesStatus) {
		this.salesStatus = salesStatus;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	/**
	 * Returns 0 on a new instance because the field is a primitive long.
	 */
	public long getReturnToltalNum() {
		return returnToltalNum;
	}

	public void setReturnToltalNum(long returnToltalNum) {
		this.returnToltalNum = returnToltalNum;
	}

	/**
	 * memberPrice to memberPrice5 are five independent nullable values. Choosing which one applies
	 * happens outside this class.
	 */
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

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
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

    /**
     * Stores into kindId, the field that getKindId returns.
     */
    public void setGoodsKindId(String kindId) {
        this.kindId = kindId;
    }

	public String getModalId() {
		return modalId;
	}

	public void setModalId(String modalId) {
		this.modalId = modalId;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	/**
	 * goodsStatus is text, so status codes are compared as strings such as "1", not as numbers.
	 */
	public String getGoodsStatus() {
		return goodsStatus;
	}

	public void setGoodsStatus(String goodsStatus) {
		this.goodsStatus = goodsStatus;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getPromotionShare() {
		return promotionShare;
	}

	public void setPromotionShare(String promotionShare) {
		this.promotionShare = promotionShare;
	}

	public String getCheckSalesId() {
		return checkSalesId;
	}

	public void setCheckSalesId(String checkSalesId) {
		this.checkSalesId = checkSalesId;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public String getChecked() {
		return checked;
	}

	public void setChecked(String checked) {
		this.checked = checked;
	}


	public String getInPromotion() {
		return inPromotion;
	}

	public void setInPromotion(String inPromotion) {
		this.inPromotion = inPromotion;
	}

	/**
	 * normalPrice and oriDealPrice are Strings, unlike the Long price fields. Arithmetic on them
	 * needs parsing first.
	 */
	public String getNormalPrice() {
		return normalPrice;
	}

	public void setNormalPrice(String normalPrice) {
		this.normalPrice = normalPrice;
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

	public String getAutoDiscount() {
		return autoDiscount;
	}

	public void setAutoDiscount(String autoDiscount) {
		this.autoDiscount = autoDiscount;
	}

	public String getOriDealPrice() {
		return oriDealPrice;
	}

	public void setOriDealPrice(String oriDealPrice) {
		this.oriDealPrice = oriDealPrice;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}


	/**
	 * isTicketFlag and getTicketFlag both return the same public field, so either name reads the
	 * value whichever way it was set.
	 */
	public boolean isTicketFlag() {
		return ticketFlag;
	}

	public boolean getTicketFlag() {
		return ticketFlag;
	}

	/**
	 * getInTicketFlag and isInTicketFlag return the same field. It is false until
	 * setInTicketFlag(true).
	 */
	public boolean getInTicketFlag() {
		return inTicketFlag;
	}

	public void setTicketFlag(boolean ticketFlag) {
		this.ticketFlag = ticketFlag;
	}

	public boolean isInTicketFlag() {
		return inTicketFlag;
	}

	public void setInTicketFlag(boolean inTicketFlag) {
		this.inTicketFlag = inTicketFlag;
	}

    /**
     * False on a new instance until set.
     */
    public boolean isSpecialMsPriceFlag() {
        return specialMsPriceFlag;
    }

    public void setSpecialMsPriceFlag(boolean specialMsPriceFlag) {
        this.specialMsPriceFlag = specialMsPriceFlag;
    }

	public String getDisFlag() {
		return disFlag;
	}

	public void setDisFlag(String disFlag) {
		this.disFlag = disFlag;
	}

	/**
	 * disValue is a primitive long starting at 0, while disFlag and proFlag are public Strings
	 * starting null. Nothing here ties the value to its flag.
	 */
	public long getDisValue() {
		return disValue;
	}

	public void setDisValue(long disValue) {
		this.disValue = disValue;
	}

	public String getProFlag() {
		return proFlag;
	}

	public void setProFlag(String proFlag) {
		this.proFlag = proFlag;
	}

	// 提货数
	public Long getPickNumber() {
		// pickNumber, pickInNumber and pickingNumber are three separate nullable counts. Changing
		// one never adjusts the others.
		return pickNumber;
	}

	public void setPickNumber(Long pickNumber) {
		this.pickNumber = pickNumber;
	}

	public Long getPickInNumber() {
		return pickInNumber;
	}

	public void setPickInNumber(Long pickInNumber) {
		this.pickInNumber = pickInNumber;
	}

	/**
	 * hasDepositNum and depositNumber are kept apart: setting depositNumber to 2 leaves
	 * hasDepositNum unchanged. Any accumulation happens in the caller.
	 */
	public Long getHasDepositNum() {
		return hasDepositNum;
	}

	public void setHasDepositNum(Long hasDepositNum) {
		this.hasDepositNum = hasDepositNum;
	}

	/**
	 * Returns null until set. depositingNumber and giftDepositNumber are likewise separate values.
	 */
	public Long getDepositNumber() {
		return depositNumber;
	}

	public void setDepositNumber(Long depositNumber) {
		this.depositNumber = depositNumber;
	}

	/**
	 * Returns whatever was stored. Nothing here looks the name up from guideId.
	 */
	public String getGuideName() {
		return guideName;
	}

	public void setGuideName(String guideName) {
		this.guideName = guideName;
	}
}
