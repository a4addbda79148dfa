/*
 * Carries one promotion or coupon choice for a sale, extending GoodsPromotionBase with a ticket
 * id, ticket class, selection state, a related quantity, a qualifying amount and goods to add
 * automatically. Several accessors override base-class ones, so code holding this object as a
 * GoodsPromotionBase reads and writes the fields declared here. All state sits in plain fields
 * with no checks.
 */
package com.belbelio.pos.promotion;

import java.util.List;

/**
 * 商品促销
 * 
 */
public class PromotionSelectPojo extends GoodsPromotionBase {

    private static final long serialVersionUID = 1L;

    private String ticketId;
    //优惠券分类ID
    private String ticketClassId;
    //是否允许重复使用
    private boolean repeatJoinFlag;
    //是否允许手动勾选
    private boolean selectAbleFlag;
    //优惠券优先级ID
    private String priorityId;
    //sql返回用,是否原价
    private boolean normalPriceFlag;
    /**
     * Package-private, so classes in this package can read and write it directly as well as
     * through the accessors; it starts false.
     */
    boolean realChecked=false;
    /**
     * Kept apart from realChecked; the two flags are set independently and nothing here keeps them
     * in step.
     */
    boolean checked=false;

    /**
     * Under JavaBeans naming, getDNum and setDNum give the property name DNum rather than dNum,
     * which matters to any tool that maps properties by name.
     */
    private Long dNum; // 使用关联数量
    /**
     * Boxed Long, so it is null until set, unlike the boolean flags, which start false.
     */
    private Long promMoney; // 满足条件的金额
    private String  salesdepartId; // 业务类型
    // 自动加购商品信息
    private List<String> goodsInproList;

    private String functions;
    private String sendType;

    @Override
    public String getSendType() {
        return sendType;
    }

    @Override
    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    @Override
    public String getFunctions() {
        return functions;
    }

    @Override
    public void setFunctions(String functions) {
        this.functions = functions;
    }

    public String getTicketClassId() {
        return ticketClassId;
    }

    public void setTicketClassId(String ticketClassId) {
        this.ticketClassId = ticketClassId;
    }

    public boolean isSelectAbleFlag() {
        return selectAbleFlag;
    }

    public void setSelectAbleFlag(boolean selectAbleFlag) {
        this.selectAbleFlag = selectAbleFlag;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * A primitive, so the flag reads false until set, never null.
     */
    @Override
    public boolean isRepeatJoinFlag() {
        return repeatJoinFlag;
    }

    @Override
    public void setRepeatJoinFlag(boolean repeatJoinFlag) {
        this.repeatJoinFlag = repeatJoinFlag;
    }

    @Override
    public String getPriorityId() {
        return priorityId;
    }

    @Override
    public void setPriorityId(String priorityId) {
        this.priorityId = priorityId;
    }

    @Override
    public boolean isNormalPriceFlag() {
        return normalPriceFlag;
    }

    @Override
    public void setNormalPriceFlag(boolean normalPriceFlag) {
        this.normalPriceFlag = normalPriceFlag;
    }

    public boolean isRealChecked() {
        return realChecked;
    }

    public void setRealChecked(boolean realChecked) {
        this.realChecked = realChecked;
    }

    public Long getDNum() {
        return dNum;
    }

    public void setDNum(Long dNum) {
        this.dNum = dNum;
    }

    public String getSalesdepartId() {
        return salesdepartId;
    }

    public void setSalesdepartId(String salesdepartId) {
        this.salesdepartId = salesdepartId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this object;
     * it is null until set.
     */
    public List<String> getGoodsInproList() {
        return goodsInproList;
    }

    public void setGoodsInproList(List<String> goodsInproList) {
        this.goodsInproList = goodsInproList;
    }

    public Long getPromMoney() {
        return promMoney;
    }

    public void setPromMoney(Long promMoney) {
        this.promMoney = promMoney;
    }
}
