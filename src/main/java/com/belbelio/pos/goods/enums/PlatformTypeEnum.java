/*
 * Maps each group-buying platform, identified by a two-digit key, to its ticket and sale source
 * codes, pay-way code, display label and the four endpoint paths for coupon prepare, verify,
 * cancel and query calls. Callers resolve a constant from a key or a sale source through the
 * static lookups. The key-based field lookups fall back to DOU_GROUP's values when no key matches,
 * while getByKey and getBySaleSource return null instead. The isX helpers call equals on the
 * constant's key, so a null argument gives false.
 */
package com.belbelio.pos.goods.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * 平台类型
 */
public enum PlatformTypeEnum {
    /**
     * 类型:01=抖音,02=美团,03=快手
     * 抖音 (douGroup,douVerify,dou_grp_pay,)
     * 美团 (meiTuanGroup,meiTuanVerify,mei_grp_pay,)
     * 快手 (kwaiGroup,kwaiVerify,kwai_grp_pay,)
     */
    DOU_GROUP("01", "douGroup", "douVerify", "dou_grp_pay", "抖音", "douVerifyPrepare", "douVerify", "douVerifyCancel", "douVerifyQuery"),
    /**
     * Its prepare endpoint has the same value as the other two constants' prepare endpoints; its
     * other three endpoints are the meituan/ paths that the MEI_API_ constants repeat.
     */
    MEI_TUAN_GROUP("02", "meiTuanGroup", "meiTuanVerify", "mei_grp_pay", "美团", "douVerifyPrepare", "meituan/consume", "meituan/reverseConsume", "meituan/getconsumed"),
    KWAI_GROUP("03", "kwaiGroup", "kwaiVerify", "kwai_grp_pay", "快手", "douVerifyPrepare", "kwaiVerify", "douVerifyCancel", "douVerifyQuery");

    /**
     * These are separate literals holding the same strings as MEI_TUAN_GROUP's endpoints, so
     * changing one does not change the other.
     */
    public final static String MEI_API_PREPARE = "douVerifyPrepare";
    public final static String MEI_API_VERIFY = "meituan/consume";
    public final static String MEI_API_CANCEL = "meituan/reverseConsume";
    public final static String MEI_API_QUERY = "meituan/getconsumed";

    public final static String DOU_API_PREPARE = "douVerifyPrepare";
    public final static String DOU_API_VERIFY = "douVerify";
    public final static String DOU_API_CANCEL = "douVerifyCancel";
    public final static String DOU_API_QUERY = "douVerifyQuery";

    /**
     * Prepare, cancel and query have the same values as the DOU_API_ constants; only verify
     * differs.
     */
    public final static String KWAI_API_PREPARE = "douVerifyPrepare";
    public final static String KWAI_API_VERIFY = "kwaiVerify";
    public final static String KWAI_API_CANCEL = "douVerifyCancel";
    public final static String KWAI_API_QUERY = "douVerifyQuery";
    private final String key;
    private final String ticketSource;
    private final String saleSource;
    private final String payWay;
    private final String desc;
    private final String prepareApi;
    private final String verifyApi;
    private final String cancelApi;
    private final String queryApi;

    /**
     * The constants' arguments must follow this order: key, ticket source, sale source, pay way,
     * label, then prepare, verify, cancel, query.
     */
    PlatformTypeEnum(String key, String ticketSource, String saleSource, String payWay, String desc, String prepareApi, String verifyApi, String cancelApi, String queryApi) {
        this.key = key;
        this.ticketSource = ticketSource;
        this.desc = desc;
        this.payWay = payWay;
        this.saleSource = saleSource;
        this.prepareApi = prepareApi;
        this.verifyApi = verifyApi;
        this.cancelApi = cancelApi;
        this.queryApi = queryApi;
    }

    public static PlatformTypeEnum getByKey(String key) {
        return getOpByKey(key).orElse(null);
    }

    /**
     * Scans the constants in order. A null key gives an empty Optional because equals is called on
     * each constant's key.
     */
    public static Optional<PlatformTypeEnum> getOpByKey(String key) {
        return Arrays.stream(PlatformTypeEnum.values()).filter(item -> item.getKey().equals(key)).findFirst();
    }

    /**
     * Compares the saleSource field, so "kwaiVerify" gives KWAI_GROUP. An unknown or null source
     * returns null.
     */
    public static PlatformTypeEnum getBySaleSource(String source) {
        return Arrays.stream(PlatformTypeEnum.values()).filter(item -> item.getSaleSource().equals(source)).findFirst().orElse(null);
    }

    /**
     * An unknown or null key falls back to DOU_GROUP. For example, key "04" matches nothing, so
     * "douGroup" is returned; the three methods below use the same fallback.
     */
    public static String getTicketSourceByKey(String key) {
        return getOpByKey(key).map(PlatformTypeEnum::getTicketSource).orElse(DOU_GROUP.ticketSource);
    }

    public static String getDescByKey(String key) {
        return getOpByKey(key).map(PlatformTypeEnum::getDesc).orElse(DOU_GROUP.desc);
    }

    public static String getPayWayByKey(String key) {
        return getOpByKey(key).map(PlatformTypeEnum::getPayWay).orElse(DOU_GROUP.payWay);
    }

    public static String getSaleSourceByKey(String key) {
        return getOpByKey(key).map(PlatformTypeEnum::getSaleSource).orElse(DOU_GROUP.saleSource);
    }

    public static boolean isDouYin(String platformType) {
        return DOU_GROUP.getKey().equals(platformType);
    }

    public static boolean isMeiTuan(String platformType) {
        return MEI_TUAN_GROUP.getKey().equals(platformType);
    }

    public static boolean isKuaiShou(String platformType) {
        return KWAI_GROUP.getKey().equals(platformType);
    }

    public boolean isDouYin() {
        return DOU_GROUP.getKey().equals(getKey());
    }

    public boolean isMeiTuan() {
        return MEI_TUAN_GROUP.getKey().equals(getKey());
    }

    public boolean isKuaiShou() {
        return KWAI_GROUP.getKey().equals(getKey());
    }

    public String getKey() {
        return key;
    }

    public String getTicketSource() {
        return ticketSource;
    }

    public String getSaleSource() {
        return saleSource;
    }

    public String getPayWay() {
        return payWay;
    }

    public String getDesc() {
        return desc;
    }

    public String getPrepareApi() {
        return prepareApi;
    }

    public String getVerifyApi() {
        return verifyApi;
    }

    public String getCancelApi() {
        return cancelApi;
    }

    public String getQueryApi() {
        return queryApi;
    }
}
