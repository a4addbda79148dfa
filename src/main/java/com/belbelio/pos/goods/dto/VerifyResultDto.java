/*
 * Collects the outcome of one verification call. It holds four result lists, the exchange records,
 * exchange detail records, tickets to send and service card definitions. Alongside them are
 * descriptive strings, a count, a success flag, a status, a fail reason and an error message
 * object. The four lists start as empty ArrayLists, so a fresh instance can be filled through the
 * getters without any setter call. equals and hashCode cover all sixteen fields, so two results
 * match only when every list and every scalar matches.
 */
package com.belbelio.pos.goods.dto;

import com.belbelio.pos.goods.entity.GrpExtErrorMsg;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.service.ServiceCardDef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VerifyResultDto implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each list starts empty instead of null, so getters return a usable list until a setter
     * stores null or another list.
     */
    private List<GrpExtProdExchange> exchangeList = new ArrayList<>();
    private List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();
    private List<GoodsTicket> sendTicketList = new ArrayList<>();
    private List<ServiceCardDef> serviceCardDefList = new ArrayList<>();
    /**
     * 三方健值串接
     */
    private String exchangeIdJoin;
    /**
     * 三方平台
     */
    private String platformName;
    /**
     * 核销数量
     */
    private Integer verifyCount;

    /**
     * 三方商品名称
     */
    private String extProductName;

    /**
     * 核销时间
     */
    private String verifyDate;

    /**
     * 实体类型名称
     */
    private String entityTypeName;
    /**
     * 核销人
     */
    private String verifyBy;
    /**
     * 核销状态
     */
    private String status;
    /**
     * 失败原因
     */
    private String failReason;
    /**
     * 是否有核销成功的
     */
    private Boolean hasSucc;

    /**
     * 实体类型
     */
    private String entityType;

    /**
     * Compared and hashed through GrpExtErrorMsg's own equals and hashCode.
     */
    private GrpExtErrorMsg errorMsg;

    /**
     * Returns the stored list itself, not a copy. Adding to it changes this object and therefore
     * its equals result and its hash.
     */
    public List<GrpExtProdExchange> getExchangeList() {
        return exchangeList;
    }

    public List<GrpExtProdExchangeDetail> getExchangeDetailList() {
        return exchangeDetailList;
    }

    public List<GoodsTicket> getSendTicketList() {
        return sendTicketList;
    }

    public List<ServiceCardDef> getServiceCardDefList() {
        return serviceCardDefList;
    }

    public String getExchangeIdJoin() {
        return exchangeIdJoin;
    }

    public String getPlatformName() {
        return platformName;
    }

    /**
     * An Integer rather than an int, so null means no count was set, which differs from 0 in
     * equals.
     */
    public Integer getVerifyCount() {
        return verifyCount;
    }

    public String getExtProductName() {
        return extProductName;
    }

    public String getVerifyDate() {
        return verifyDate;
    }

    public String getEntityTypeName() {
        return entityTypeName;
    }

    public String getVerifyBy() {
        return verifyBy;
    }

    public String getStatus() {
        return status;
    }

    public String getFailReason() {
        return failReason;
    }

    /**
     * A Boolean, so null, false and true are three distinct states. A caller that unboxes it with
     * a null value throws NullPointerException.
     */
    public Boolean getHasSucc() {
        return hasSucc;
    }

    public String getEntityType() {
        return entityType;
    }

    public GrpExtErrorMsg getErrorMsg() {
        return errorMsg;
    }

    /**
     * Stores the given reference as is. A null here replaces the initial empty list, and later
     * callers of the getter then receive null.
     */
    public void setExchangeList(List<GrpExtProdExchange> exchangeList) {
        this.exchangeList = exchangeList;
    }

    public void setExchangeDetailList(List<GrpExtProdExchangeDetail> exchangeDetailList) {
        this.exchangeDetailList = exchangeDetailList;
    }

    public void setSendTicketList(List<GoodsTicket> sendTicketList) {
        this.sendTicketList = sendTicketList;
    }

    public void setServiceCardDefList(List<ServiceCardDef> serviceCardDefList) {
        this.serviceCardDefList = serviceCardDefList;
    }

    public void setExchangeIdJoin(String exchangeIdJoin) {
        this.exchangeIdJoin = exchangeIdJoin;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public void setVerifyCount(Integer verifyCount) {
        this.verifyCount = verifyCount;
    }

    public void setExtProductName(String extProductName) {
        this.extProductName = extProductName;
    }

    public void setVerifyDate(String verifyDate) {
        this.verifyDate = verifyDate;
    }

    public void setEntityTypeName(String entityTypeName) {
        this.entityTypeName = entityTypeName;
    }

    public void setVerifyBy(String verifyBy) {
        this.verifyBy = verifyBy;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setHasSucc(Boolean hasSucc) {
        this.hasSucc = hasSucc;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setErrorMsg(GrpExtErrorMsg errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof VerifyResultDto)) return false;
        final VerifyResultDto other = (VerifyResultDto) o;
        // Returns false when the other object's class overrides canEqual to reject this type,
        // which keeps the comparison symmetric across a class hierarchy.
        if (!other.canEqual((Object) this)) return false;
        // Lists are compared with List.equals, which needs the same size and pairwise equal
        // elements in the same order. Two lists holding the same records in a different order
        // therefore make the results unequal. Element equality depends on the equals of each
        // element type.
        final Object this$exchangeList = this.getExchangeList();
        final Object other$exchangeList = other.getExchangeList();
        if (this$exchangeList == null ? other$exchangeList != null : !this$exchangeList.equals(other$exchangeList))
            return false;
        final Object this$exchangeDetailList = this.getExchangeDetailList();
        final Object other$exchangeDetailList = other.getExchangeDetailList();
        if (this$exchangeDetailList == null ? other$exchangeDetailList != null : !this$exchangeDetailList.equals(other$exchangeDetailList))
            return false;
        final Object this$sendTicketList = this.getSendTicketList();
        final Object other$sendTicketList = other.getSendTicketList();
        if (this$sendTicketList == null ? other$sendTicketList != null : !this$sendTicketList.equals(other$sendTicketList))
            return false;
        final Object this$serviceCardDefList = this.getServiceCardDefList();
        final Object other$serviceCardDefList = other.getServiceCardDefList();
        if (this$serviceCardDefList == null ? other$serviceCardDefList != null : !this$serviceCardDefList.equals(other$serviceCardDefList))
            return false;
        final Object this$exchangeIdJoin = this.getExchangeIdJoin();
        final Object other$exchangeIdJoin = other.getExchangeIdJoin();
        if (this$exchangeIdJoin == null ? other$exchangeIdJoin != null : !this$exchangeIdJoin.equals(other$exchangeIdJoin))
            return false;
        final Object this$platformName = this.getPlatformName();
        final Object other$platformName = other.getPlatformName();
        if (this$platformName == null ? other$platformName != null : !this$platformName.equals(other$platformName))
            return false;
        final Object this$verifyCount = this.getVerifyCount();
        final Object other$verifyCount = other.getVerifyCount();
        if (this$verifyCount == null ? other$verifyCount != null : !this$verifyCount.equals(other$verifyCount))
            return false;
        final Object this$extProductName = this.getExtProductName();
        final Object other$extProductName = other.getExtProductName();
        if (this$extProductName == null ? other$extProductName != null : !this$extProductName.equals(other$extProductName))
            return false;
        final Object this$verifyDate = this.getVerifyDate();
        final Object other$verifyDate = other.getVerifyDate();
        if (this$verifyDate == null ? other$verifyDate != null : !this$verifyDate.equals(other$verifyDate))
            return false;
        final Object this$entityTypeName = this.getEntityTypeName();
        final Object other$entityTypeName = other.getEntityTypeName();
        if (this$entityTypeName == null ? other$entityTypeName != null : !this$entityTypeName.equals(other$entityTypeName))
            return false;
        final Object this$verifyBy = this.getVerifyBy();
        final Object other$verifyBy = other.getVerifyBy();
        if (this$verifyBy == null ? other$verifyBy != null : !this$verifyBy.equals(other$verifyBy)) return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$failReason = this.getFailReason();
        final Object other$failReason = other.getFailReason();
        if (this$failReason == null ? other$failReason != null : !this$failReason.equals(other$failReason))
            return false;
        final Object this$hasSucc = this.getHasSucc();
        final Object other$hasSucc = other.getHasSucc();
        // Boolean.equals separates null from false, so an unset flag does not match an explicit
        // false.
        if (this$hasSucc == null ? other$hasSucc != null : !this$hasSucc.equals(other$hasSucc)) return false;
        final Object this$entityType = this.getEntityType();
        final Object other$entityType = other.getEntityType();
        if (this$entityType == null ? other$entityType != null : !this$entityType.equals(other$entityType))
            return false;
        final Object this$errorMsg = this.getErrorMsg();
        final Object other$errorMsg = other.getErrorMsg();
        // This is the last field, so reaching the next line means all sixteen fields matched,
        // whether null on both sides or equal.
        if (this$errorMsg == null ? other$errorMsg != null : !this$errorMsg.equals(other$errorMsg)) return false;
        return true;
    }

    /**
     * A subclass with extra state should override this along with equals and hashCode.
     */
    protected boolean canEqual(Object other) {
        return other instanceof VerifyResultDto;
    }

    @Override
    public int hashCode() {
        // Uses the same scheme as the field comparisons: result*59 plus each field's hash in
        // declaration order, with 43 for null. An empty ArrayList hashes to 1, so a fresh instance
        // starts at 1*59+1 = 60, and the next empty list gives 60*59+1 = 3541.
        final int PRIME = 59;
        int result = 1;
        final Object $exchangeList = this.getExchangeList();
        result = result * PRIME + ($exchangeList == null ? 43 : $exchangeList.hashCode());
        final Object $exchangeDetailList = this.getExchangeDetailList();
        result = result * PRIME + ($exchangeDetailList == null ? 43 : $exchangeDetailList.hashCode());
        final Object $sendTicketList = this.getSendTicketList();
        result = result * PRIME + ($sendTicketList == null ? 43 : $sendTicketList.hashCode());
        final Object $serviceCardDefList = this.getServiceCardDefList();
        result = result * PRIME + ($serviceCardDefList == null ? 43 : $serviceCardDefList.hashCode());
        final Object $exchangeIdJoin = this.getExchangeIdJoin();
        result = result * PRIME + ($exchangeIdJoin == null ? 43 : $exchangeIdJoin.hashCode());
        final Object $platformName = this.getPlatformName();
        result = result * PRIME + ($platformName == null ? 43 : $platformName.hashCode());
        final Object $verifyCount = this.getVerifyCount();
        // Integer hashes to its own value, so a count of 0 adds 0 and a null count adds 43.
        result = result * PRIME + ($verifyCount == null ? 43 : $verifyCount.hashCode());
        final Object $extProductName = this.getExtProductName();
        result = result * PRIME + ($extProductName == null ? 43 : $extProductName.hashCode());
        final Object $verifyDate = this.getVerifyDate();
        result = result * PRIME + ($verifyDate == null ? 43 : $verifyDate.hashCode());
        final Object $entityTypeName = this.getEntityTypeName();
        result = result * PRIME + ($entityTypeName == null ? 43 : $entityTypeName.hashCode());
        final Object $verifyBy = this.getVerifyBy();
        result = result * PRIME + ($verifyBy == null ? 43 : $verifyBy.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $failReason = this.getFailReason();
        result = result * PRIME + ($failReason == null ? 43 : $failReason.hashCode());
        final Object $hasSucc = this.getHasSucc();
        result = result * PRIME + ($hasSucc == null ? 43 : $hasSucc.hashCode());
        final Object $entityType = this.getEntityType();
        result = result * PRIME + ($entityType == null ? 43 : $entityType.hashCode());
        final Object $errorMsg = this.getErrorMsg();
        result = result * PRIME + ($errorMsg == null ? 43 : $errorMsg.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists print through their own toString, so every element's toString appears and the
        // output grows with the list sizes. A null field prints as "null".
        return "VerifyResultDto(exchangeList=" + this.getExchangeList() + ", exchangeDetailList=" + this.getExchangeDetailList() + ", sendTicketList=" + this.getSendTicketList() + ", serviceCardDefList=" + this.getServiceCardDefList() + ", exchangeIdJoin=" + this.getExchangeIdJoin() + ", platformName=" + this.getPlatformName() + ", verifyCount=" + this.getVerifyCount() + ", extProductName=" + this.getExtProductName() + ", verifyDate=" + this.getVerifyDate() + ", entityTypeName=" + this.getEntityTypeName() + ", verifyBy=" + this.getVerifyBy() + ", status=" + this.getStatus() + ", failReason=" + this.getFailReason() + ", hasSucc=" + this.getHasSucc() + ", entityType=" + this.getEntityType() + ", errorMsg=" + this.getErrorMsg() + ")";
    }
}
