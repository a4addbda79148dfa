/*
 * Records a discount value together with the office, guide, machine, member, cashier, sale and
 * sale line it belongs to, plus a synchronisation status; every member is a plain getter or
 * setter.
 */
package com.belbelio.pos.goods;

/**
 * Unlike GoodsBase it does not extend DataEntity, and unlike GoodsDeptSpecials it does not
 * implement Serializable.
 */
public class GoodsDiscussPriceLog {

    private String id;
    private String officeId;//公司id
    private String guideId;//导购id
    private String machineId;//机器id
    private String memberId;//会员id
    private String cashierId;//收银员id
    private String salesId;//销售id
    /**
     * salesId and salesDetailId are set independently; nothing checks that the detail belongs to
     * the sale.
     */
    private String salesDetailId;//销售详情id
    private String goodsDiscussId;
    /**
     * A boxed Long, so an unset discount reads as null rather than 0.
     */
    private Long disValue;//折扣值
    /**
     * Any String is accepted; no allowed values are defined or checked here.
     */
    private String taskSynStatus;//同步状态
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public String getOfficeId() {
        return officeId;
    }

    public void setOfficeId(String officeId) {
        this.officeId = officeId;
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

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getCashierId() {
        return cashierId;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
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
    
    public String getGoodsDiscussId() {
        return goodsDiscussId;
    }

    public void setGoodsDiscussId(String goodsDiscussId) {
        this.goodsDiscussId = goodsDiscussId;
    }
    
    public Long getDisValue() {
        return disValue;
    }

    public void setDisValue(Long disValue) {
        this.disValue = disValue;
    }
    
    public String getTaskSynStatus() {
        return taskSynStatus;
    }

    public void setTaskSynStatus(String taskSynStatus) {
        this.taskSynStatus = taskSynStatus;
    }
}
