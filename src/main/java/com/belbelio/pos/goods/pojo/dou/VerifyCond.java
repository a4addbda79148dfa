package com.belbelio.pos.goods.pojo.dou;

import lombok.Data;

/**
 * Unlike the request classes, this is not Serializable; the verify date range is held as plain
 * strings, unparsed.
 */
@Data
public class VerifyCond {
    private String platformType; // 平台来源
    private String memberCond; // 联系方式/昵称/手机号
    private String entityDefCond; // 商品名称/厂商码/条码 关键字搜素
    private String certificateId; // 取票码
    private String orderId; // 平台订单号
    private String verifyDateStart; // 核销日期 起始
    private String verifyDateEnd; // 核销日期 结束

    /**
     * 是否仅查看当前授权机构核销记录
     */
    private Boolean showCurrentMachine;

    /** 核销状态 */
    private String verifyStatus;

    /**
     * 如果是团购:'pg'
     * 如果是单品:'ep'
     * 核销记录显示所有，只是 名称不一样
     */
    private String exchangeSubType;

}
