/*
 * Carries one sales order header: identifiers, the linked cashier, guide, member and outlet,
 * monetary totals, status flags, delivery choice and member points. It is a plain bean whose
 * accessors only read or overwrite fields, so no method computes one amount from another; whoever
 * fills it must keep the totals consistent. Money is held in nullable Long fields, while the two
 * point counts are primitive ints that default to zero. The sale date is written by fastjson in a
 * fixed text pattern, and the remarks accessors replace the ones inherited from the entity base
 * class.
 */
package com.belbelio.pos.deposit;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;

import java.util.Date;

/**
 * 商品销售单Entity
 */
public class GoodsSalesDeposit extends DataEntity{

    /**
     * Fixed so the serialization version check does not depend on a compiler-computed default when
     * fields change.
     */
    private static final long serialVersionUID = 1L;
    private String id;                       //id
    private String salesNo;                  //单据号
    private String externalSaleNo;          //外部销售单号
    private Date salesDate;               //销售日期
    private String salesdepartId;           //销售营业点Id
    private String salesType;               //销售类型
    private String payStatus;          //支付状态
    private String memberId;                //会员
    private String memberStatus;            //会员状态
    /**
     * Plain text holding another order's number; nothing here checks that such an order exists.
     */
    private String oriSalesNo;                //原销售单号
    private String cashierId;            //收银员id
    private String guideId;           //导购员id
    private String machineId;               //机器编号
    private String cycleId;                 //营业日期id
    /**
     * The amount fields from here to profit are nullable Long; null is distinct from zero and must
     * be handled before any arithmetic.
     */
    private Long duePay;                     //应付款
    private Long realPay;                    //实际应付款
    private Long discount;                 //优惠
    private Long receivedMoney;            //已收款
    private Long returnChange;             //找零
    private Long gainsLoss;               //盈亏
    private Long profit;                  //利润
    private String salesStatus;             //销售单状态
    private String salesChannelId;          //渠道销售来源
    private String salesFlag;               //销售标记
    private String msName;                  //招商名称
    private String msMobile;                //招商手机
    /**
     * A String flag rather than a boolean, so callers decide by comparing its text.
     */
    private String adjust;                  //用于判断正常销售单号还是调整销售单号
    private String memberNo;                //会员卡号
    private String guideName;//导购员名
    private String shopCode;//店铺code
    private String shopName;//店铺名称
    private String cashierName;//收银员名字
    /**
     * These delivery fields are stored as free codes; the class does not check that desShopType
     * and desShopValue belong together.
     */
    private String pickType;    //取货方式
    private String desShopType; // 配送方式类型
    private String desShopValue; // 配送方式代码
    /**
     * Primitive int, so it reads 0 when never set and cannot express an unknown value, unlike the
     * Long amounts.
     */
    private int remainPointAmount;         //    剩余积分
    private int usedPointAmount;
    private String depositShopName;         // 发货门店名称
    /**
     * The only extension slot declared in this class; the class assigns it no meaning.
     */
    private String exField9;
    /**
     * Backs the overridden getRemarks and setRemarks, so calls on this type read and write this
     * field instead of running the inherited versions.
     */
    private String remarks;                   // 备注

    public String getMemberStatus() {
		return memberStatus;
	}

	public void setMemberStatus(String memberStatus) {
		this.memberStatus = memberStatus;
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

    /**
     * fastjson uses this pattern when it writes salesDate, giving a four-digit year, a 24-hour
     * hour, minutes and seconds rather than a numeric timestamp.
     */
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    public Date getSalesDate() {
        return salesDate;
    }

    public void setSalesDate(Date salesDate) {
        this.salesDate = salesDate;
    }

    public String getSalesdepartId() {
        return salesdepartId;
    }

    public void setSalesdepartId(String salesdepartId) {
        this.salesdepartId = salesdepartId;
    }

    public String getSalesType() {
        return salesType;
    }

    public void setSalesType(String salesType) {
        this.salesType = salesType;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getOriSalesNo() {
        return oriSalesNo;
    }

    public void setOriSalesNo(String oriSalesNo) {
        this.oriSalesNo = oriSalesNo;
    }

    public String getCashierId() {
        return cashierId;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public String getGuideId() {
        return guideId;
    }

    public void setGuideId(String guideId) {
        this.guideId = guideId;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getCycleId() {
        return cycleId;
    }

    public void setCycleId(String cycleId) {
        this.cycleId = cycleId;
    }

    public Long getDuePay() {
        return duePay;
    }

    public void setDuePay(Long duePay) {
        this.duePay = duePay;
    }

    public Long getRealPay() {
        return realPay;
    }

    public void setRealPay(Long realPay) {
        this.realPay = realPay;
    }

    public Long getDiscount() {
        return discount;
    }

    public void setDiscount(Long discount) {
        this.discount = discount;
    }

    public Long getReceivedMoney() {
        return receivedMoney;
    }

    public void setReceivedMoney(Long receivedMoney) {
        this.receivedMoney = receivedMoney;
    }

    public Long getReturnChange() {
        return returnChange;
    }

    public void setReturnChange(Long returnChange) {
        this.returnChange = returnChange;
    }

    public Long getGainsLoss() {
        return gainsLoss;
    }

    public void setGainsLoss(Long gainsLoss) {
        this.gainsLoss = gainsLoss;
    }

    public Long getProfit() {
        return profit;
    }

    public void setProfit(Long profit) {
        this.profit = profit;
    }

    public String getMsMobile() {
        return msMobile;
    }

    public void setMsMobile(String msMobile) {
        this.msMobile = msMobile;
    }

    public String getMsName() {
        return msName;
    }

    public void setMsName(String msName) {
        this.msName = msName;
    }

    public String getExternalSaleNo() {
        return externalSaleNo;
    }

    public void setExternalSaleNo(String externalSaleNo) {
        this.externalSaleNo = externalSaleNo;
    }
    public String getSalesStatus() {
        return salesStatus;
    }

    public void setSalesStatus(String salesStatus) {
        this.salesStatus = salesStatus;
    }

    public String getSalesChannelId() {
        return salesChannelId;
    }

    public void setSalesChannelId(String salesChannelId) {
        this.salesChannelId = salesChannelId;
    }

    /**
     * Never returns null; an unset count comes back as 0.
     */
    public int getRemainPointAmount() {
        return remainPointAmount;
    }

    public void setRemainPointAmount(int remainPointAmount) {
        this.remainPointAmount = remainPointAmount;
    }

    public int getUsedPointAmount() {
        return usedPointAmount;
    }

    public void setUsedPointAmount(int usedPointAmount) {
        this.usedPointAmount = usedPointAmount;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }
    /**
     * Returns only this class's field, so code expecting the inherited remarks value sees this one
     * instead.
     */
    @Override
	public String getRemarks() {
		return remarks;
	}

	/**
	 * Writes only this class's field and does not call the inherited setter, so any base class
	 * state for remarks stays as it was.
	 */
	@Override
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getGuideName() {
		return guideName;
	}

	public void setGuideName(String guideName) {
		this.guideName = guideName;
	}

	public String getShopCode() {
		return shopCode;
	}

	public void setShopCode(String shopCode) {
		this.shopCode = shopCode;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getCashierName() {
		return cashierName;
	}

	public void setCashierName(String cashierName) {
		this.cashierName = cashierName;
	}

	public String getSalesFlag() {
		return salesFlag;
	}

	public void setSalesFlag(String salesFlag) {
		this.salesFlag = salesFlag;
	}

	public String getPickType() {
		return pickType;
	}

	public void setPickType(String pickType) {
		this.pickType = pickType;
	}

	public String getDesShopType() {
		return desShopType;
	}

	public void setDesShopType(String desShopType) {
		this.desShopType = desShopType;
	}

	public String getDesShopValue() {
		return desShopValue;
	}

	public void setDesShopValue(String desShopValue) {
		this.desShopValue = desShopValue;
	}

	public String getDepositShopName() {
		return depositShopName;
	}

	public void setDepositShopName(String depositShopName) {
		this.depositShopName = depositShopName;
	}

	public String getExField9() {
		return exField9;
	}

	public void setExField9(String exField9) {
		this.exField9 = exField9;
	}

	/**
	 * Returns the raw text flag; telling normal orders from adjustment orders is left to the
	 * caller.
	 */
	public String getAdjust() {
		return adjust;
	}

	public void setAdjust(String adjust) {
		this.adjust = adjust;
	}
}
