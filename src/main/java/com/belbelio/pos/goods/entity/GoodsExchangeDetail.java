/*
 * Holds one goods line from a receipt, adding exchange counters, a temporary code, a keyed map of
 * extension entries and a list of exchange detail records to the inherited sales detail fields.
 * Every member is a plain getter or setter with no checks or derived values, so callers must keep
 * any relation between the counters.
 */
package com.belbelio.pos.goods.entity;

import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;

import java.util.List;
import java.util.Map;

/**
 * 小票的商品
 */
public class GoodsExchangeDetail extends GoodsSalesDetail {
    /**
     * The counters are primitive long, so a count that was never set reads as 0, not null.
     */
    private long allowExchangeNum;
    private long currentExchangeNum;
    private long currentExchangeAmount;
    private String type;

    private String tempCode;

    private long nowAllowExchangeNum;

    /**
     * Returns the stored map itself, not a copy, so changes to it change this object; it stays
     * null until the setter runs.
     */
    public Map<String, List<GoodsSalesDetailExtend>> getGoodsBaseSecurityList() {
        return goodsBaseSecurityList;
    }

    public void setGoodsBaseSecurityList(Map<String, List<GoodsSalesDetailExtend>> goodsBaseSecurityList) {
        this.goodsBaseSecurityList = goodsBaseSecurityList;
    }

    private Map<String,List<GoodsSalesDetailExtend>> goodsBaseSecurityList;


    public long getNowAllowExchangeNum() {
        return nowAllowExchangeNum;
    }

    public void setNowAllowExchangeNum(long nowAllowExchangeNum) {
        this.nowAllowExchangeNum = nowAllowExchangeNum;
    }

    /**
     * Starts null, and the getter does not create an empty list.
     */
    private List<GoodsSalesExchangeDetail> goodsSalesExchangeDetailList;

    public List<GoodsSalesExchangeDetail> getGoodsSalesExchangeDetailList() {
        return goodsSalesExchangeDetailList;
    }

    public void setGoodsSalesExchangeDetailList(List<GoodsSalesExchangeDetail> goodsSalesExchangeDetailList) {
        this.goodsSalesExchangeDetailList = goodsSalesExchangeDetailList;
    }

    public long getCurrentExchangeAmount() {
        return currentExchangeAmount;
    }

    public void setCurrentExchangeAmount(long currentExchangeAmount) {
        this.currentExchangeAmount = currentExchangeAmount;
    }

    public long getAllowExchangeNum() {
        return allowExchangeNum;
    }

    public void setAllowExchangeNum(long allowExchangeNum) {
        this.allowExchangeNum = allowExchangeNum;
    }

    public long getCurrentExchangeNum() {
        return currentExchangeNum;
    }

    public void setCurrentExchangeNum(long currentExchangeNum) {
        this.currentExchangeNum = currentExchangeNum;
    }

    public String getTempCode() {
        return tempCode;
    }

    public void setTempCode(String tempCode) {
        this.tempCode = tempCode;
    }

    /**
     * Because these accessors override the parent's, any call, even through a GoodsSalesDetail
     * reference, reads and writes this class's own type field.
     */
    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }
}
