/*
 * Stores how one promotion applied to one sales line. It links the sale, line, promotion and
 * member, and holds the shared amount, prices and quantity, a settle flag, and three text fields
 * for related goods, ticket and gift-ticket data. It also keeps how gift value is split against
 * goods value, through a share type and two percentage ratios. All members are plain fields with
 * accessors, and no method computes or checks anything.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.math.BigDecimal;

/**
 * 销售明细促销记录表Entity
 */
public class GoodsSalesPromotion extends DataEntity {

    private static final long serialVersionUID = 1L;
    private String salesId;// '销售ID',
    private String salesDetailId;//'销售明细ID',
    private String promotionId;//'促销ID',
    private String memberId;//'会员ID',
    private Long shareMoney;//'分摊金额,可以为负数',
    private String promotionShare; //'分摊分录id',
    private String settleFlag; //结算标识
    private String type;
	/**
	 * salesPrice, dealPrice and salesNumber are Long wrappers that start null; check them before
	 * unboxing in arithmetic such as dealPrice times salesNumber.
	 */
	private Long salesPrice;
	private Long dealPrice;
    private Long salesNumber;

	/**
	 * goodsPromRels, goodsTicketRels and goodsSendTicketList are Strings rather than lists, so
	 * structured data must be encoded into text before setting and decoded after getting; nothing
	 * in this class does either.
	 */
	private String goodsPromRels;
	/**
	 * 开券
	 */
	private String goodsTicketRels;
	/**
	 * 买赠
	 */
	private String goodsSendTicketList;

	public String getGoodsSendTicketList() {
		return goodsSendTicketList;
	}

	public void setGoodsSendTicketList(String goodsSendTicketList) {
		this.goodsSendTicketList = goodsSendTicketList;
	}

	/**
	 * The share type is a free String; the listed codes are not enforced, so any value, including
	 * null, is stored.
	 */
	private String giftShareType;//HW-本单赠品货款均摊,AW-本单赠品货款金额分摊
	/**
	 * Both ratios are BigDecimal percentages, so applying one to a Long amount needs conversion
	 * and division by 100; for example a ratio of 30 on an amount of 1000 gives 1000 × 30 / 100 =
	 * 300.
	 */
	private BigDecimal goodsShareRatio; //收银机-赠品分担的货款的比例(百分比)
	private BigDecimal giftShareRatio; //收银机-货款分担的赠品的比例(百分比)

	private String goodsId;

    private String indexId;

     public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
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

	public String getPromotionShare() {
		return promotionShare;
	}

	public void setPromotionShare(String promotionShare) {
		this.promotionShare = promotionShare;
	}

	public String getSettleFlag() {
		return settleFlag;
	}

	public void setSettleFlag(String settleFlag) {
		this.settleFlag = settleFlag;
	}

	/**
	 * Only delegates to the parent, leaving every field declared here null until set.
	 */
	public GoodsSalesPromotion() {
        super();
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


    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }


    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }


    public Long getShareMoney() {
        return shareMoney;
    }

    public void setShareMoney(Long shareMoney) {
        this.shareMoney = shareMoney;
    }
    public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGoodsPromRels() {
		return goodsPromRels;
	}

	public void setGoodsPromRels(String goodsPromRels) {
		this.goodsPromRels = goodsPromRels;
	}

	public String getGoodsTicketRels() {
		return goodsTicketRels;
	}

	public void setGoodsTicketRels(String goodsTicketRels) {
		this.goodsTicketRels = goodsTicketRels;
	}

	public String getGiftShareType() {
		return giftShareType;
	}

	public void setGiftShareType(String giftShareType) {
		this.giftShareType = giftShareType;
	}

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

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
}
