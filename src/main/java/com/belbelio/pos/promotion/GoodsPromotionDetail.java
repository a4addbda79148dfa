/*
 * Describes one detail line of a sales promotion: its promotion and rule, goods, quantity, price,
 * unit, extra money, discount and maximum discount, functions, priority, ticket flag, point ratio,
 * a limit number, a member-kick flag, rejected promotions and a type. It is a DataEntity with
 * private fields and plain getter and setter pairs, and it has no logic of its own.
 */
package com.belbelio.pos.promotion;

import com.belbelio.common.model.DataEntity;

/***
 * 信息描述：销售促销详情 <br>
 *
 */
public class GoodsPromotionDetail extends DataEntity {

    /**
     * Fixed serialization version; changing it breaks reading instances serialized before.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键ID
     **/
    private String id;

    /**
     * 促销编号
     **/

    private String code;

    /**
     * 促销Id
     **/
    private String promotionId;

    /**
     * 规则Id
     **/
    private String rulesId;

    /**
     * 商品Id
     **/
    private String goodsId;

    /**
     * 数量
     **/
    private String number;

    /**
     * 价格
     **/
    private String promotionPrice;

    /**
     * 单位
     **/
    private String unit;

    /**
     * 加价
     **/
    private Long extraMoney;

    /**
     * 折扣
     **/
    private Float discount;

    /**
     * 最高折扣
     **/
    private Float maxDiscount;

    /**
     * 功能
     **/
    private String functions;

    /**
     * 优先Id
     **/
    private String priorityId;

    /**
     * 是否送券
     **/
    private String isticket;
    /**
     * 积分比例
     */
    private Double pointRatio;

    /**
     * A primitive int, unlike the boxed numeric fields, so an unset limit reads as 0 rather than
     * null.
     */
    private int limitNum;

    /**
     * 会员踢单品促销标识
     */
    private String memberKickWholeFlag;

    /**
     * 不可参与的促销关系
     */
    private String rejectPromotions;

    /**
     * 类型
     */
    private String PromotionType;

    /**
     * The field is spelled PromotionType with a capital P, while its getter and setter keep the
     * promotionType bean naming.
     */
    public String getPromotionType() {
        return PromotionType;
    }

    /**
     * Assigns without this because the capitalized field name differs from the lowercase
     * parameter, so nothing is shadowed.
     */
    public void setPromotionType(String promotionType) {
        PromotionType = promotionType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getRulesId() {
        return rulesId;
    }

    public void setRulesId(String rulesId) {
        this.rulesId = rulesId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    /**
     * The quantity is kept as text, as is promotionPrice, so numeric use needs parsing first, and
     * a non-numeric value only fails there.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPromotionPrice() {
        return promotionPrice;
    }

    public void setPromotionPrice(String promotionPrice) {
        this.promotionPrice = promotionPrice;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Boxed Long, so missing extra money returns null rather than zero.
     */
    public Long getExtraMoney() {
        return extraMoney;
    }

    public void setExtraMoney(Long extraMoney) {
        this.extraMoney = extraMoney;
    }

    public Float getMaxDiscount() {
        return maxDiscount;
    }

    /**
     * The discount and maxDiscount fields are boxed Float and may be null. Float also holds fewer
     * exact decimal digits than the Double used for pointRatio.
     */
    public Float getDiscount() {
        return discount;
    }

    public void setDiscount(Float discount) {
        this.discount = discount;
    }

    public void setMaxDiscount(Float maxDiscount) {
        this.maxDiscount = maxDiscount;
    }

    public String getFunctions() {
        return functions;
    }

    /**
     * Stored as a single string; this class neither splits nor validates the codes it holds.
     */
    public void setFunctions(String functions) {
        this.functions = functions;
    }

    public String getPriorityId() {
        return priorityId;
    }

    public void setPriorityId(String priorityId) {
        this.priorityId = priorityId;
    }

    public String getIsticket() {
        return isticket;
    }

    public void setIsticket(String isticket) {
        this.isticket = isticket;
    }

    public Double getPointRatio() {
        return pointRatio;
    }

    public void setPointRatio(Double pointRatio) {
        this.pointRatio = pointRatio;
    }

    public int getLimitNum() {
        return limitNum;
    }

    public void setLimitNum(int limitNum) {
        this.limitNum = limitNum;
    }

    public String getRejectPromotions() {
        return rejectPromotions;
    }

    /**
     * Kept as one string; any list of promotion ids inside it is not parsed here.
     */
    public void setRejectPromotions(String rejectPromotions) {
        this.rejectPromotions = rejectPromotions;
    }

    public String getMemberKickWholeFlag() {
        return memberKickWholeFlag;
    }

    public void setMemberKickWholeFlag(String memberKickWholeFlag) {
        this.memberKickWholeFlag = memberKickWholeFlag;
    }
}
