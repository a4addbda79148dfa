/*
 * Holds the state of one promotion applied to one goods item. It records the promotion and the
 * index it belongs to, the prices before and after, how many gift units are due and how many were
 * already given, and which tickets can go with it. Every member is a plain field with a getter and
 * setter, so values change only when a caller sets them, and nothing is computed or validated
 * here. At construction the booleans start false and the point flag starts as "1", while the Long
 * prices, strings and collections start null until set.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

import java.util.List;
import java.util.Map;

/***
 * 商品与促销关联类
 */
public class GoodsPromotionRelationPojo extends DataEntity {

    /**
     * Fixed serial version, so serialized instances stay readable while the field layout is kept;
     * the static getter further down returns this same constant.
     */
    private static final long serialVersionUID = 1L;

    private String goodsId;
    private String indexId;
    private String promotionId;
    private String isSettle;
    /**
     * dealPrice, oriMoney and lastDealPrice are Long wrappers and are null until set, so unboxing
     * an unset one, as in long p = getDealPrice(), throws NullPointerException.
     */
    private Long dealPrice;
    private Long oriMoney;
    //上次商品成交价
    private Long lastDealPrice;
    private String isPromotionShare;

    //本次促销具体送几个
    private int sendNum;
    //本次已经送了的个数
    private int dbSendNum;

    //促销ID与可关联的券等信息
    private Map<String,List<String>> gpRelMap;
    //关联券的对象
    private List<GoodsTicketClassify> goodsTicketClassiList;

    /**
     * 针对单中送和小计送保存促销原因
     */
    private String functions;
    private String  promotionType;
    //是否有订单关联
    private boolean orderRelaFlag=false;
    /**
     * 是否可以重复参加
     */
    private boolean repeatJoinFlag=false;

     public String getPromotionType() {
        return promotionType;
    }

    public void setPromotionType(String promotionType) {
        this.promotionType = promotionType;
    }

    public String getFunctions() {
        return functions;
    }

    public void setFunctions(String functions) {
        this.functions = functions;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    /**
     * The backing field is declared further down with the initial value "1", so this returns "1"
     * until setPointCalculateFlag replaces it; where the field sits among the methods does not
     * change that.
     */
    public String getPointCalculateFlag() {
        return pointCalculateFlag;
    }

    public void setPointCalculateFlag(String pointCalculateFlag) {
        this.pointCalculateFlag = pointCalculateFlag;
    }

    //本次促销是否计算积分
    private String pointCalculateFlag="1";

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public int getSendNum() {
        return sendNum;
    }

    public void setSendNum(int sendNum) {
        this.sendNum = sendNum;
    }

    public int getDbSendNum() {
        return dbSendNum;
    }

    public void setDbSendNum(int dbSendNum) {
        this.dbSendNum = dbSendNum;
    }

    public Long getLastDealPrice() {
        return lastDealPrice;
    }

    public void setLastDealPrice(Long lastDealPrice) {
        this.lastDealPrice = lastDealPrice;
    }

    public Long getDealPrice() {
        return dealPrice;
    }

    public void setDealPrice(Long dealPrice) {
        this.dealPrice = dealPrice;
    }

    public String getIsPromotionShare() {
        return isPromotionShare;
    }

    public void setIsPromotionShare(String isPromotionShare) {
        this.isPromotionShare = isPromotionShare;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getIsSettle() {
        return isSettle;
    }

    public void setIsSettle(String isSettle) {
        this.isSettle = isSettle;
    }

    public boolean isOrderRelaFlag() {
        return orderRelaFlag;
    }

    public void setOrderRelaFlag(boolean orderRelaFlag) {
        this.orderRelaFlag = orderRelaFlag;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller that adds to it changes this
     * relation's state directly; null until setGpRelMap is called.
     */
    public Map<String, List<String>> getGpRelMap() {
        return gpRelMap;
    }

    public void setGpRelMap(Map<String, List<String>> gpRelMap) {
        this.gpRelMap = gpRelMap;
    }

    public boolean isRepeatJoinFlag() {
        return repeatJoinFlag;
    }

    public void setRepeatJoinFlag(boolean repeatJoinFlag) {
        this.repeatJoinFlag = repeatJoinFlag;
    }

    /**
     * Like gpRelMap, the list reference is shared with whoever set it, and null comes back when
     * nothing was set.
     */
    public List<GoodsTicketClassify> getGoodsTicketClassiList() {
        return goodsTicketClassiList;
    }

    public void setGoodsTicketClassiList(List<GoodsTicketClassify> goodsTicketClassiList) {
        this.goodsTicketClassiList = goodsTicketClassiList;
    }

    public Long getOriMoney() {
        return oriMoney;
    }

    public void setOriMoney(Long oriMoney) {
        this.oriMoney = oriMoney;
    }
}
