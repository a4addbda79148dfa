/*
 * Holds one share detail of a promotion on a sales line. It names the sale number and department,
 * the line, promotion, ticket and goods, and holds the prices and quantity, the share detail it
 * points to, the shared amount and the gift share settings. It repeats several fields of
 * GoodsSalesPromotion at detail level and adds the sale number, department, ticket and a stored
 * ratio amount. Accessors only store and return, and no amount is derived inside the class.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;

/**
 * 销售明细促销分摊明细Entity
 * 
 */
public class GoodsSalesPromotionDetail extends DataEntity {

    private static final long serialVersionUID = 1L;
    private String salesId;// '销售ID',
	private String salesNo;//'销售编号',
	private String salesdepartId;//'销售部门ID',
    private String type;
    private String salesDetailId;//'销售明细ID',
    private String promotionId;//'促销ID',
    private String ticketId;//'券ID',
    private String goodsId;//'商品ID',
    /**
     * Prices and quantity are Long wrappers and start null, so unboxing an unset one in arithmetic
     * throws NullPointerException.
     */
    private Long salesPrice;//'前单价',
    private Long dealPrice;//'成交单价',
    private Long salesNumber;//'促销商品的总数量',
    /**
     * goodsShareRatioMoney is stored, not computed from goodsShareRatio; setting the ratio later
     * does not update it, so callers must keep the two in step themselves.
     */
    private Long goodsShareRatioMoney;//'货款分担赠品的比例%XX时的金额',
    private String shareDetailId;//'促销分摊明细ID',
    private Long shareMoney;//'分摊金额,可以为负数',
    private String giftShareType;//HW-本单赠品货款均摊,AW-本单赠品货款金额分摊
    private BigDecimal goodsShareRatio; //收银机-赠品分担的货款的比例(百分比)
    private BigDecimal giftShareRatio; //收银机-货款分担的赠品的比例(百分比)

 	/**
 	 * Only delegates to the parent, so every field declared here starts null.
 	 */
 	public GoodsSalesPromotionDetail() {
        super();
    }
    public Long getGoodsShareRatioMoney() {
		return goodsShareRatioMoney;
	}

	public void setGoodsShareRatioMoney(Long goodsShareRatioMoney) {
		this.goodsShareRatioMoney = goodsShareRatioMoney;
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

   public String getSalesdepartId() {
		return salesdepartId;
	}

	public void setSalesdepartId(String salesdepartId) {
		this.salesdepartId = salesdepartId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSalesDetailId() {
        return salesDetailId;
    }

    public void setSalesDetailId(String salesDetailId) {
        this.salesDetailId = salesDetailId;
    }


    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }


    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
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


    public Long getSalesNumber() {
        return salesNumber;
    }

    public void setSalesNumber(Long salesNumber) {
        this.salesNumber = salesNumber;
    }


    public String getShareDetailId() {
        return shareDetailId;
    }

    public void setShareDetailId(String shareDetailId) {
        this.shareDetailId = shareDetailId;
    }


    public Long getShareMoney() {
        return shareMoney;
    }

    public void setShareMoney(Long shareMoney) {
        this.shareMoney = shareMoney;
    }


	public String getTicketId() {
		return ticketId;
	}
	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}
	public String getGiftShareType() {
		return giftShareType;
	}
	public void setGiftShareType(String giftShareType) {
		this.giftShareType = giftShareType;
	}
	/**
	 * The ratios are BigDecimal, so compare them with compareTo: 30 and 30.00 are equal under
	 * compareTo but not under equals, because equals also compares scale.
	 */
	public BigDecimal getGoodsShareRatio() {
		return goodsShareRatio;
	}
	public void setGoodsShareRatio(BigDecimal goodsShareRatio) {
		this.goodsShareRatio = goodsShareRatio;
	}
	public BigDecimal getGiftShareRatio() {
		return giftShareRatio;
	}
	public void setGiftShareRatio(BigDecimal giftShareRatio) {
		this.giftShareRatio = giftShareRatio;
	}
	}
