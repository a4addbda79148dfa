/*
 * Holds one points-exchange rule as a plain data carrier with no logic of its own. Stored settings
 * (validity window, price and points cost, exchange limits, member levels, card type, linked
 * goods) sit next to per-member runtime values: used quantities, text forms of the limits and
 * quantities, and an expiry reason. Each accessor only stores or returns its field, so every limit
 * and time window is checked wherever callers compare these values. The two Date getters carry
 * fastjson formats. clone gives a separate object whose fields can be reassigned without changing
 * the source.
 */
package com.belbelio.pos.msmember;

import com.alibaba.fastjson.annotation.JSONField;
import com.belbelio.common.model.DataEntity;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.promotion.GoodsTicketClassify;
import com.belbelio.pos.service.MsCardTypeDef;

import java.util.Date;

/**
 * 积分兑换
 *
 */
public class MsPointsExchangeDef extends DataEntity implements Cloneable {


    /**
     * Fixed serial version, so serialized instances stay compatible across edits to this class
     * until the number is changed.
     */
    private static final long serialVersionUID = 1L;

    private String id;//主键id
    private String name;//规则名称
    private String entityId;//应用实体id
    private String entityType;//应用实体类型
    private String entitySubType;//实体子实体
    private String shopIds;//适用门店
    private Date effTime;//有效开始时间
    private Date expireTime;//失效截止时间
    private String ruleTime;//有效时间段
    /**
     * Long and may be null when unset, unlike points, which is an int and reads 0 when never set.
     */
    private Long price;//兑换金额
    private int points;//积分对价
    private String exchangeChannel;//兑换渠道
    /**
     * These three limits are primitive longs, so an unset limit reads as 0 rather than null;
     * maxNumStr, maxExchangeStr and maxMsSumStr are separate text fields that nothing here keeps
     * in step with them.
     */
    private long maxNum;//每次最大兑换次数
    private long maxExchange;//单次兑换最大数
    private long maxMsSum;//累计兑换最大数
    private String ismustBirthday;//限制会员生日
    private String memberLevel;//会员等级
    private String status;//状态
    private String ext1;//备用字段1
    private String ext2;//备用字段2
    private String ext3;//备用字段3
    private String ext4;//备用字段4
    private String ext5;//备用字段5

    /**
     * Stored as a String code; nothing in this class checks it against the listed values.
     */
    private String ruleType;//条件类型0:指定时间段 1：指定生日 2：周期生日 3：每年
    private String isEff;//是否生效

    /**
     * With the accessor pair isExchange() and setExchange(), the JavaBeans property name is
     * "exchange", so serializers and property mappers see that name rather than "isExchange".
     */
    private boolean isExchange;

    private String manageMode;//经营模式

    private String relationId;//商品与会员卡层次类别，存存的对应的goods_category中的id

    /**
     * goodsBase, msCardTypeDef and goodsTicketClassify are object references, so copies made by
     * clone point at the same instances.
     */
    private GoodsBase goodsBase;//商品
    private String guideNo;



    private MsCardTypeDef msCardTypeDef;//会员卡类型

    /**
     * startTime and endTime are kept as raw strings with no parsing or ordering check here;
     * whatever format the writer used is what readers get back.
     */
    private String startTime;//有效时间段 -开始

    private String endTime;//有效时间段 -结束



    private int salesNumber;//销售次数

    private String barCode;//产品code
    private GoodsTicketClassify goodsTicketClassify;//商品分类

    /**
     * 会员此积分体系，已使用数量
     */
    private Double hasUseNum;//已用点数

    private String memberType;

    private int superPoints;//超级会员积分

    private String superMemberLevel;//超级会员积分等级

    /**
     * Through isUseSuperMemberPoints() and setUseSuperMemberPoints(), the bean property is named
     * "useSuperMemberPoints".
     */
    private boolean isUseSuperMemberPoints;

    //库存
    private Long quantity;


    //库存该会员已使用量
    private Long memberUsedQuantity =0L;

    //库存已使用总量
    private Long allUsedQuantity =0L;

    //限购数量
    private String maxNumStr;
    //限购数量
    private String maxExchangeStr;
    //限购数量
    private String maxMsSumStr;
    /**
     * Starts null, unlike memberUsedQuantity and allUsedQuantity, which start at 0L; unboxing this
     * before a setter runs throws NullPointerException, while those two can be added to at once.
     */
    private Long memberUsedCount;
    /**
     * quantityStr and allQuantityStr are text fields stored apart from quantity and
     * allUsedQuantity; no method here derives one from the other.
     */
    private String quantityStr;
    private String allQuantityStr;

    private String expireReason;

    //商品当前用户退积分认领数量
    private Long memberReturnCount;//实体不存在
    //商品当前用户退积分认领剩余数量
    private String memberRemainStr;//实体不存在

    //当前商品总数量
    private Long goodsQuantity;

    public Long getGoodsQuantity() {
        return goodsQuantity;
    }

    public void setGoodsQuantity(Long goodsQuantity) {
        this.goodsQuantity = goodsQuantity;
    }

    /**
     * Returns super.clone() cast to this type; implementing Cloneable lets Object.clone go ahead,
     * and if CloneNotSupportedException is still raised the stack trace is printed and null is
     * returned. Where the copy comes from Object.clone it is shallow: goodsBase, msCardTypeDef,
     * goodsTicketClassify, effTime and expireTime stay shared, so mutating one of those objects
     * (effTime.setTime, say) shows in both, while assigning a new value to a field of the copy
     * leaves the source alone.
     */
    @Override
    public Object clone() {
        MsPointsExchangeDef o = null;
        try {
            o = (MsPointsExchangeDef) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    public String getManageMode() {
        return manageMode;
    }

    public void setManageMode(String manageMode) {
        this.manageMode = manageMode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getShopIds() {
        return shopIds;
    }

    public void setShopIds(String shopIds) {
        this.shopIds = shopIds;
    }

    /**
     * fastjson writes this Date as text in the pattern yyyy-MM-dd HH:mm:ss, with a 24-hour clock
     * and seconds, instead of its default form; the value held in the field is unaffected.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getEffTime() {
        return effTime;
    }

    public void setEffTime(Date effTime) {
        this.effTime = effTime;
    }
    /**
     * Same pattern as effTime, so both ends of the validity window serialize alike.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    public Date getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public String getRuleTime() {
        return ruleTime;
    }

    public void setRuleTime(String ruleTime) {
        this.ruleTime = ruleTime;
    }

    public Long getPrice() {
        return price;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getExchangeChannel() {
        return exchangeChannel;
    }

    public void setExchangeChannel(String exchangeChannel) {
        this.exchangeChannel = exchangeChannel;
    }

    /**
     * Returns 0 when never set, since the field is a primitive long.
     */
    public long getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(long maxNum) {
        this.maxNum = maxNum;
    }

    /**
     * Returns 0 when never set; a caller reading 0 cannot tell "unset" from an explicit 0 here.
     */
    public long getMaxExchange() {
        return maxExchange;
    }

    public void setMaxExchange(long maxExchange) {
        this.maxExchange = maxExchange;
    }

    public String getIsmustBirthday() {
        return ismustBirthday;
    }

    public void setIsmustBirthday(String ismustBirthday) {
        this.ismustBirthday = ismustBirthday;
    }

    public String getMemberLevel() {
        return memberLevel;
    }

    public void setMemberLevel(String memberLevel) {
        this.memberLevel = memberLevel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public String getExt3() {
        return ext3;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }

    public String getExt4() {
        return ext4;
    }

    public void setExt4(String ext4) {
        this.ext4 = ext4;
    }

    public String getExt5() {
        return ext5;
    }

    public void setExt5(String ext5) {
        this.ext5 = ext5;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }


    public String getIsEff() {
        return isEff;
    }

    public void setIsEff(String isEff) {
        this.isEff = isEff;
    }

    /**
     * Getter for the "exchange" bean property; reads false until setExchange(true) is called.
     */
    public boolean isExchange() {
        return isExchange;
    }

    /**
     * The parameter name differs from the field, so the plain assignment targets the field without
     * "this.".
     */
    public void setExchange(boolean exchange) {
        isExchange = exchange;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public GoodsBase getGoodsBase() {
        return goodsBase;
    }

    public void setGoodsBase(GoodsBase goodsBase) {
        this.goodsBase = goodsBase;
    }


    public MsCardTypeDef getMsCardTypeDef() {
        return msCardTypeDef;
    }

    public void setMsCardTypeDef(MsCardTypeDef msCardTypeDef) {
        this.msCardTypeDef = msCardTypeDef;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getSalesNumber() {
        return salesNumber;
    }

    public void setSalesNumber(int salesNumber) {
        this.salesNumber = salesNumber;
    }

    /**
     * Primitive long as well, so an unset cumulative limit reads as 0.
     */
    public long getMaxMsSum() {
        return maxMsSum;
    }

    public void setMaxMsSum(long maxMsSum) {
        this.maxMsSum = maxMsSum;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public Double getHasUseNum() {
        return hasUseNum;
    }

    public void setHasUseNum(Double hasUseNum) {
        this.hasUseNum = hasUseNum;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public int getSuperPoints() {
        return superPoints;
    }

    public void setSuperPoints(int superPoints) {
        this.superPoints = superPoints;
    }

    public String getSuperMemberLevel() {
        return superMemberLevel;
    }

    public void setSuperMemberLevel(String superMemberLevel) {
        this.superMemberLevel = superMemberLevel;
    }

    public boolean isUseSuperMemberPoints() {
        return isUseSuperMemberPoints;
    }

    public void setUseSuperMemberPoints(boolean useSuperMemberPoints) {
        isUseSuperMemberPoints = useSuperMemberPoints;
    }

    /**
     * May return null, because quantity has no default, unlike the two used-quantity fields.
     */
    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns 0 until set, and null if a caller passes null to the setter.
     */
    public Long getMemberUsedQuantity() {
        return memberUsedQuantity;
    }

    public void setMemberUsedQuantity(Long memberUsedQuantity) {
        this.memberUsedQuantity = memberUsedQuantity;
    }

    public Long getAllUsedQuantity() {
        return allUsedQuantity;
    }

    public void setAllUsedQuantity(Long allUsedQuantity) {
        this.allUsedQuantity = allUsedQuantity;
    }

    public String getMaxNumStr() {
        return maxNumStr;
    }

    public void setMaxNumStr(String maxNumStr) {
        this.maxNumStr = maxNumStr;
    }

    public String getMaxExchangeStr() {
        return maxExchangeStr;
    }

    public void setMaxExchangeStr(String maxExchangeStr) {
        this.maxExchangeStr = maxExchangeStr;
    }

    public String getMaxMsSumStr() {
        return maxMsSumStr;
    }

    public void setMaxMsSumStr(String maxMsSumStr) {
        this.maxMsSumStr = maxMsSumStr;
    }

    public Long getMemberUsedCount() {
        return memberUsedCount;
    }

    public void setMemberUsedCount(Long memberUsedCount) {
        this.memberUsedCount = memberUsedCount;
    }

    public String getQuantityStr() {
        return quantityStr;
    }

    public void setQuantityStr(String quantityStr) {
        this.quantityStr = quantityStr;
    }

    public String getAllQuantityStr() {
        return allQuantityStr;
    }

    public void setAllQuantityStr(String allQuantityStr) {
        this.allQuantityStr = allQuantityStr;
    }

    public String getExpireReason() {
        return expireReason;
    }

    public void setExpireReason(String expireReason) {
        this.expireReason = expireReason;
    }

    public Long getMemberReturnCount() {
        return memberReturnCount;
    }

    public void setMemberReturnCount(Long memberReturnCount) {
        this.memberReturnCount = memberReturnCount;
    }

    public String getMemberRemainStr() {
        return memberRemainStr;
    }

    public void setMemberRemainStr(String memberRemainStr) {
        this.memberRemainStr = memberRemainStr;
    }

    public String getGuideNo() {
        return guideNo;
    }

    public void setGuideNo(String guideNo) {
        this.guideNo = guideNo;
    }

    public String getEntitySubType() {
        return entitySubType;
    }

    public void setEntitySubType(String entitySubType) {
        this.entitySubType = entitySubType;
    }
}
