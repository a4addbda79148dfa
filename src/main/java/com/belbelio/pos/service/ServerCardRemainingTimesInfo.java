/*
 * Records, for one service card type, which sale limits a purchase exceeded and builds the message
 * to show. Callers report each overrun through serviceCardOverSaleRemaining or
 * memberOverSaleRemaining, then call checkIsServiceOverLimitFlag to choose the limit and set
 * errorMsg. Lombok's @Data supplies the accessors.
 */
package com.belbelio.pos.service;

import lombok.Data;

/**
 * @Description 用来记录服务卡卡种内部批次的剩余张数
 */
@Data
public class ServerCardRemainingTimesInfo {
    // 卡种id
    private String id;
    private String cardName;
    /* 服务卡毛可售卖的张数  */
    private Long serviceCardRemaining;
    private boolean overServiceCardSaleRemainingFlag;
    // 服务卡会员限购剩余张数
    private Long memberRemaining;
    private boolean overMemberRemainingFlag;
    //服务限购标志 true:限购 false:不限购
    private boolean serviceOverLimitFlag;
    private String errorMsg;

    /**
     * @param card                 超过限购的服务卡
     * @param serviceCardRemaining 剩余可售卖张数
     * @description 超过服务卡本身限购的处理
     */
    public void serviceCardOverSaleRemaining(MsCardTypeDef card, long serviceCardRemaining) {
        // Only the first report fills id and cardName, so later reports naming another card keep
        // the first card's identity.
        if (this.id == null) {
            this.id = card.getId();
            this.cardName = card.getCardName();
        }
        setOverServiceCardSaleRemainingFlag(true);
        setServiceCardRemaining(serviceCardRemaining);
    }

    /**
     * @param card      超过会员限购的服务卡
     * @param memberRemaining 服务卡会员限购剩余张数
     * @description 超过会员限购的处理
     */
    public void memberOverSaleRemaining(MsCardTypeDef card, long memberRemaining) {
        if (this.id == null) {
            this.id = card.getId();
            this.cardName = card.getCardName();
        }
        setOverMemberRemainingFlag(true);
        setMemberRemaining(memberRemaining);
    }

    /**
     * @description 判定超限谁先发生 true:限购 false:不限购
     */
    public void checkIsServiceOverLimitFlag() {
        this.serviceOverLimitFlag = false;
        if (this.overServiceCardSaleRemainingFlag && this.overMemberRemainingFlag) {
            // When both limits are exceeded, the smaller remaining count decides: service 2 and
            // member 5 give true and the service-card message, while equal counts give false and
            // the member message.
            this.serviceOverLimitFlag = serviceCardRemaining < memberRemaining;
        } else if (this.overServiceCardSaleRemainingFlag) {
            this.serviceOverLimitFlag = true;
        }

        // errorMsg is rewritten on every call, even when neither overrun was reported, in which
        // case the member message is chosen.
        if (this.serviceOverLimitFlag) {
            this.errorMsg = String.format("【%s】当前服务卡可购买张数只剩下【%d】张", this.cardName, serviceCardRemaining);
        } else {
            this.errorMsg = String.format("【%s】已超过会员最大允许购买的张数【%d张】限制", this.cardName, memberRemaining);
        }
    }
}
