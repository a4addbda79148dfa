/*
 * Runs the POS side of paid super membership: listing grades for sale, settling a purchase,
 * writing the membership instance and its consume-limit account periods, charging those limits at
 * checkout, refunding a membership and moving later ones forward, and checking renewal
 * eligibility. Public entry points open their own MySQL and local H2 connections, answer with a
 * JSON string from JsonResultFactory and close the connections in finally. Helpers that take a
 * Connection leave commit and rollback to their caller. Period rows come from
 * EnableMsSuperMemberInstance, reached from purchase, first use at checkout and refund. Global
 * supplies the current user and cycle id and holds the MEMBER_FLUSH flag, raised whenever member
 * super fields change.
 */
package com.belbelio.pos.supermember;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.card.MsCardDef;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformation;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformationPojo;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.onlinepay.SybUtil;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.belbelio.pos.goods.GoodsSalesDetail;
import java.math.BigDecimal;
import com.alibaba.fastjson.parser.Feature;
import com.belbelio.pos.promotion.GoodsPromotionShare;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.service.ServiceCardDef;
import java.time.LocalDateTime;
import java.time.LocalTime;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.service.MsCardTypeDef;
import com.belbelio.pos.service.ServiceCardWholeLogConstant;
import com.belbelio.pos.service.ServiceUtils;
import org.apache.commons.beanutils.BeanUtils;

public class MsSuperMemberUtil {
    /**
     * Pay-way keys for member-card balance, gift card and cash; settlement compares payWay against
     * the same literals written inline, so changing a constant here does not change those checks.
     */
    public static final String MEMBERPAY = "memberpay";
    public static final String CARDPAY = "card_pay";
    public static final String CASH = "cash";
    private static Logger LOG = LogManager.getLogger(MsSuperMemberUtil.class);

    /**
     * 获取超级会员
     */
    public static String queryMsSupperMember() {
        // Loads the grades on sale for the current user's office and enriches each one in place.
        // An office-specific special price replaces gradePrice when present, validTime gets
        // display text such as 12个月, and reward rows whose entityId equals the grade id are
        // appended to its reward list. The connection is only read from and is closed in finally.
        // An empty grade list gives an error result, not an empty success.
        Connection connMysql = null;

        try {
            // The machine-date check returns the literal string true when the clock is acceptable;
            // any other value is itself the message returned, and no database connection is opened
            // in that case.
            String retMsg = Global.checkMachineDate();
            if (!"true".equals(retMsg)) {
                return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
            }

            connMysql = DataBaseHelper.getMysqlConn();
            User currentUser = (User) Global.getContext("currentUser");
            //获取超级会员等级

            List<MsSuperMemberGrade> msSuperMemberGradeList = DataBaseHelper.queryAll(connMysql, MsSuperMemberGrade.class, "MsSuperMemberGrade.query", new Object[]{currentUser.getOfficeId()});

            if (msSuperMemberGradeList != null && msSuperMemberGradeList.size() > 0) {

                String sqlSpecial = DataBaseHelper.getSql("MsSuperMemberGrade.queryOfficeSpecial.byIds");

                // Grade ids are quoted and joined into the SQL text that replaces {0}, so ids A
                // and B become ('A','B'). Null ids are dropped before quoting, and the office id
                // stays a bound parameter.
                String gradeIds = msSuperMemberGradeList.stream().map(MsSuperMemberGrade::getId).filter(Objects::nonNull).map(id -> "'".concat(id).concat("'")).collect(Collectors.joining(","));

                sqlSpecial = sqlSpecial.replace("{0}", '(' + gradeIds + ')');

                List<MsSuperMemberGrade> specialGradeList = DataBaseHelper.queryAll(connMysql, MsSuperMemberGrade.class, sqlSpecial, new Object[]{currentUser.getOfficeId()});

                // A second quoted id list for the reward query is built inside the loop; each pass
                // appends 'id', and the trailing comma is cut afterwards, so grades A and B give
                // ('A','B').
                String superGradeId = "";

                for (int i = 0; i < msSuperMemberGradeList.size(); i++) {

                    MsSuperMemberGrade msSuperMemberGrade = msSuperMemberGradeList.get(i);

                    String validTime = "";

                    // Unit codes month, day and year map to a Chinese suffix after validateCount;
                    // an unknown unit leaves the suffix empty, so count 30 with unit day reads 30天
                    // and with an unknown unit just 30.
                    if ("month".equals(msSuperMemberGrade.getValidateUnit())) {
                        validTime = "个月";
                    }

                    if ("day".equals(msSuperMemberGrade.getValidateUnit())) {
                        validTime = "天";
                    }

                    if ("year".equals(msSuperMemberGrade.getValidateUnit())) {
                        validTime = "年";
                    }

                    msSuperMemberGrade.setValidTime(msSuperMemberGrade.getValidateCount() + validTime);

                    superGradeId += "'" + msSuperMemberGrade.getId() + "',";


                    // Only the first special-price row with the same id is used, and only when its
                    // special price is non-null; otherwise the grade keeps its configured price.
                    MsSuperMemberGrade specialGrade = specialGradeList.stream().filter(item -> msSuperMemberGrade.getId().equals(item.getId())).findFirst().orElse(null);

                    if (specialGrade != null && specialGrade.getGradeSpecialPrice() != null) {
                        msSuperMemberGrade.setGradePrice(specialGrade.getGradeSpecialPrice());
                    }
                }

                if (!StringUtils.isNullOrEmpty(superGradeId)) {
                    superGradeId = "(" + superGradeId.substring(0, superGradeId.length() - 1) + ")";

                    String sql = DataBaseHelper.getSql("supermember.rewardInfo.query");
                    sql = sql.replace("{0}", superGradeId);

                    // Rewards for all listed grades come from one query with the id list written
                    // into the SQL and no bound parameters. The nested loop below attaches a
                    // reward wherever its entityId equals a grade id, so a reward matching no
                    // grade is not attached.
                    List<MsSuperMemberReward> msSuperMemberRewardList = DataBaseHelper.queryAll(connMysql, MsSuperMemberReward.class, sql, new Object[]{});

                    if (msSuperMemberRewardList != null && msSuperMemberRewardList.size() > 0) {
                        for (int i = 0; i < msSuperMemberGradeList.size(); i++) {
                            for (MsSuperMemberReward item : msSuperMemberRewardList) {

                                if (msSuperMemberGradeList.get(i).getId().equals(item.getEntityId())) {
                                    msSuperMemberGradeList.get(i).getRewardList().add(item);
                                }
                            }
                        }

                    }
                }

                // The success payload is the enriched grade list itself, carrying the validTime
                // text, the adjusted price and the attached rewards.
                return JSON.toJSONString(JsonResultFactory.success("获取超级会员数据成功", msSuperMemberGradeList));
            } else {
                return JSON.toJSONString(JsonResultFactory.error("暂无超级会员数据"));
            }

        } catch (Exception e) {
            // On failure the connection is closed here and again in finally; DbUtils.close ignores
            // a null connection, and closing an already closed JDBC connection has no effect.
            LOG.error("获取超级会员数据失败：", e);
            try {
                DbUtils.close(connMysql);
                return JSON.toJSONString(JsonResultFactory.error("获取超级会员数据失败:" + e.getMessage()));
            } catch (SQLException e1) {
                LOG.error("关闭数据库连接失败：", e1);
                return JSON.toJSONString(JsonResultFactory.error("获取超级会员数据失败"));
            }
        } finally {
            try {
                DbUtils.close(connMysql);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 效验超级会员是否重复办理
     */
    public static String ValidMsSuperMemberInstance(String memberId) {
        // Duplicate-purchase gate. Only when pos property pos.supermember.notduplicate is true
        // does it read msSuperMemberInstanceValid.query for the member, and any row makes it fail;
        // with the property off it always answers success. settlementSupperMember and
        // checkSuperMemberBuy apply the same rule for sale purchases.
        Connection mysqlConn = null;

        try {
            if (mysqlConn == null) {
                mysqlConn = DataBaseHelper.getMysqlConn();
            }
            if ("true".equals(Global.getPosProperties("pos.supermember.notduplicate", "false"))) {
                List<MsSuperMemberInstance> instanceValid = DataBaseHelper.queryAll(mysqlConn, MsSuperMemberInstance.class, "msSuperMemberInstanceValid.query", new Object[]{memberId});

                if (instanceValid == null || instanceValid.isEmpty()) {
                    return JSON.toJSONString(JsonResultFactory.success("超级会员重复校验成功"));
                }

                return JSON.toJSONString(JsonResultFactory.error("该会员已经办理过超级会员,请勿重复办理！"));
            } else {
                return JSON.toJSONString(JsonResultFactory.success("超级会员重复校验成功"));

            }
        } catch (Exception e) {
            LOG.error("超级会员重复校验失败：", e);
            try {
                mysqlConn.rollback();
                return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
            } catch (SQLException e1) {
                LOG.error("关闭数据库连接失败：", e1);
                return JSON.toJSONString(JsonResultFactory.error("超级会员重复校验失败"));
            }
        } finally {
            // The connection is only read from, yet it is rolled back before closing, so no open
            // transaction goes back with it.
            try {
                mysqlConn.rollback();
                DbUtils.close(mysqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }



    /**
     * Settles a purchase, manual renewal or other sale type of a super membership. The steps run
     * in a fixed order: parameter and duplicate-request checks, shift check, eligibility and grade
     * checks, payment validation, then the writes (instance, member-card charge, pay records,
     * change credited to the balance, guide reassignment). MySQL and then H2 are committed, and
     * only after that come the remote reward grant, app sync and mini-program callback. An
     * exception before the commits rolls both connections back; remote failures after them are
     * only logged.
     */
    public static String settlementSupperMember(String tranId, String msSuperMemberId, String superMemberInfoJson, String payWay, boolean combinationPay, String isReturnMemberCard) {

        Connection connMysql = null, connH2DB = null;

        // Request parameters are logged at FATAL, a level that passes any configured threshold
        // except OFF, so every purchase attempt leaves a trace.
        LOG.fatal("购买超级会员,tranId=" + tranId + ",msSuperMemberId=" + msSuperMemberId + ",superMemberInfoJson=" + superMemberInfoJson + ",payWay=" + payWay + ",isReturnMemberCard=" + isReturnMemberCard);

        try {

            connMysql = DataBaseHelper.getMysqlConn();

            connH2DB = DataBaseHelper.getLocalH2DBConn();

            User currentUser = (User) Global.getContext("currentUser");

            // Any missing argument gets the same generic parameter error before any data is read.
            if (tranId == null)
                return JSON.toJSONString(JsonResultFactory.error("超级会员购买参数错误！"));
            if (superMemberInfoJson == null)
                return JSON.toJSONString(JsonResultFactory.error("超级会员购买参数错误！"));
            if (msSuperMemberId == null)
                return JSON.toJSONString(JsonResultFactory.error("超级会员购买参数错误！"));
            if (payWay == null)
                return JSON.toJSONString(JsonResultFactory.error("超级会员购买参数错误！"));

            // tranId guards against a resubmitted request. When the H2 check reports it as already
            // accepted, the purchase is refused and the tranId is echoed back in the result.
            if (!Global.checkRequest(connH2DB, tranId)) {
                return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
            }

            // The shift-cycle check returns CHECK_SUCCESS when a shift is open; any other value is
            // already a complete response and is returned unchanged.
            String shiftRes = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
            if (!shiftRes.equals("CHECK_SUCCESS")) {
                return shiftRes;
            }

            // The body JSON is bound to GoodsSales. Its superMemberSalesType picks the flow: sale
            // for a new purchase with the duplicate gate, manualRenew for a renewal checked by
            // verifyBuySuperMember, and any other value skips both checks.
            GoodsSales superMemberInfo = JSON.parseObject(superMemberInfoJson, GoodsSales.class);
            /**
             * 校验重复开卡
             */
            String superMemberSalesType = superMemberInfo.getSuperMemberSalesType();
            if ("sale".equals(superMemberSalesType) && "true".equals(Global.getPosProperties("pos.supermember.notduplicate", "false"))) {

                List<MsSuperMemberInstance> instanceValid = DataBaseHelper.queryAll(connMysql, MsSuperMemberInstance.class, "msSuperMemberInstanceValid.query", new Object[]{superMemberInfo.getMemberId()});
                if (instanceValid != null && !instanceValid.isEmpty()) {
                    return JSON.toJSONString(JsonResultFactory.error("该会员已经办理过超级会员,请勿重复办理！"));
                }

            }

            // The member must exist in MySQL; its ExField14 is later stored on the new instance
            // and sent as oriInsId to the reward service.
            MsMemberDef retMember = DataBaseHelper.queryOne(connMysql, MsMemberDef.class, "memberById.query", new Object[]{superMemberInfo.getMemberId()});
            if (retMember == null) {
                return JSON.toJSONString(JsonResultFactory.error("该会员信息不存在！"));
            }
            if ("manualRenew".equals(superMemberSalesType)) {
                /**
                 * 校验超级会员续费条件
                 */
                String ret = verifyBuySuperMember(retMember, connMysql);
                if (!"Y".equals(ret)) {
                    return JSON.toJSONString(JsonResultFactory.error(ret));
                }
            }
            MsSuperMemberGrade msSuperMemberGrade = new MsSuperMemberGrade();

            // New purchases read the grade with msSuperMemberGradeById.query and every other sale
            // type with msSuperMemberGradeById.all.query; which grades each statement admits is
            // decided in its SQL.
            if ("sale".equals(superMemberSalesType)) {
                msSuperMemberGrade = DataBaseHelper.queryOne(connMysql, MsSuperMemberGrade.class, "msSuperMemberGradeById.query", new Object[]{msSuperMemberId});

            } else {
                msSuperMemberGrade = DataBaseHelper.queryOne(connMysql, MsSuperMemberGrade.class, "msSuperMemberGradeById.all.query", new Object[]{msSuperMemberId});
            }
            // The shop restriction is a plain indexOf of the current office id in the stored
            // salesShopIds text, and an empty list means the grade may be sold in any store. This
            // test guards against a null grade itself, because the null check comes after it.
            if (msSuperMemberGrade != null && !StringUtils.isNullOrEmpty(msSuperMemberGrade.getSalesShopIds())) {
                User user = (User) Global.getContext("currentUser");
                if (msSuperMemberGrade.getSalesShopIds().indexOf(user.getOfficeId()) == -1) {

                    return JSON.toJSONString(JsonResultFactory.error("购买的超级会员不允许在该门店进行销售！"));
                }
            }
            if (msSuperMemberGrade == null) {
                return JSON.toJSONString(JsonResultFactory.error("购买超级会员数据不存在,请重新选择！"));
            }
            // In multi-price mode (system parameter ms.suppermember.multi.price) each grade must
            // point at a member level, because saveSuperMemberInstance writes that level to the
            // instance and to the member row.
            if (Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true")) {
                /**
                 * 如果开通不同等级超级会员不同连带价格,则超级会员必须配置对应等级,否则无法购买超级会员。
                 */

                if (StringUtils.isNullOrEmpty(msSuperMemberGrade.getMemberLevelId())) {
                    return JSON.toJSONString(JsonResultFactory.error("购买的超级会员等级配置不正确,无法购买！"));
                }

            }

            // Third-party payment details sent with the body; they are checked only in combination
            // payment, against the pay types present in payWay.
            List<GoodsSalesPayInformationPojo> offOnlinePayOtherInfoList = superMemberInfo.getOffOnlinePayOtherInfoList();
            /**
             * 生成订单号
             */
            String paySalesNo = PosUtils.getSequence(8);
            String id = paySalesNo;//paySalesNo是购买超级会员单号,id是超级会员流水单号
            boolean isOnlinePay = false;
            // In combination payment payWay is a JSON object keyed by pay-type code. Each code
            // needs synchronized shop config, whose ext1 equal to online marks online pay. An
            // online type may not be combined with memberpay or card_pay.
            if (combinationPay) {
                /**
                 * 组合支付购买会员
                 */
                Map<String, Object> payWayObject = JSON.parseObject(payWay);
                for (String key : payWayObject.keySet()) {
                    String keyStr = key;
                    SysOfficeConfig config = Global.getShopPayTypeData(keyStr);
                    String shopPayType = null;
                    if (null != config) {
                        shopPayType = config.getExt1();
                    }
                    if (shopPayType == null) {
                        return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                    }
                    if (shopPayType.equals("online")) {
                        isOnlinePay = true;
                        // Both combination rules read
                        // pos.combinationPay.cardPayAndOnlinePay.validate with a default of true,
                        // so they apply unless the property is set to another value.
                        if (null != payWayObject.get("memberpay") && "true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                            return JSON.toJSONString(JsonResultFactory.error("会员卡支付不能与在线支付组合支付,请选择其他支付方式"));
                        }
                        if (null != payWayObject.get("card_pay") && "true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                            return JSON.toJSONString(JsonResultFactory.error("礼金卡支付不能与在线支付组合支付,请选择其他支付方式"));
                        }
                    }
                    if (CommonUtils.isNotEmptyForList(offOnlinePayOtherInfoList)) {
                        // 只校验与该支付方式匹配的第一条第三方支付信息
                        for (GoodsSalesPayInformationPojo informationPojo : offOnlinePayOtherInfoList) {
                            if (keyStr.equals(informationPojo.getType())) {
                                // For the matching pay type, every entry needs a positive payMoney
                                // and a non-empty payInformation, and the trimmed payInformation
                                // values must be distinct, so ' T1' and 'T1' count as a duplicate.
                                Set<String> payInformationSet = new HashSet<>();
                                List<GoodsSalesPayInformation> payList = informationPojo.getPayList();
                                for (GoodsSalesPayInformation information : payList) {
                                    if (null == information.getPayMoney()) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额为空，请修改"));
                                    } else if (information.getPayMoney() <= 0) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付金额小于等于0，请修改"));
                                    }

                                    if (StringUtils.isNullOrEmpty(information.getPayInformation())) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息为空，请填写"));
                                    }
                                    if (payInformationSet.contains(information.getPayInformation().trim())) {
                                        return JSON.toJSONString(JsonResultFactory.error(config.getItemName() + "支付第三方信息重复"));
                                    }
                                    payInformationSet.add(information.getPayInformation().trim());
                                }
                                break;
                            }
                        }
                    }
                }
            } else {

                /**
                 * 单一支付方式
                 */
                String shopPayType = Global.getShopPayType(payWay);
                if (shopPayType == null) {
                    return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                }
                if (shopPayType.equals("online")) {

                    isOnlinePay = true;
                }
            }
            /**
             *  组合支付金额校验
             */
            if (combinationPay) {
                // Adds up the amounts every pay type in payWay claims, in the same unit as
                // receivedMoney. A null value or the text null for a plain-amount type aborts with
                // a parameter error.
                Map<String, Object> payWayObject = JSON.parseObject(payWay);
                long receiveMoney = 0l;
                for (String key : payWayObject.keySet()) {
                    String keyStr = key;
                    String shopPayType = Global.getShopPayType(keyStr);
                    if (shopPayType == null) {
                        return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                    }
                    // card_pay holds a JSON array of cards; each useMoney is converted with
                    // SybUtil.stringToLong and added.
                    if (keyStr.equals("card_pay")) {
                        List<MsCardDef> cardPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsCardDef.class);
                        for (int i = 0; i < cardPayList.size(); i++) {
                            long useMoney = SybUtil.stringToLong(cardPayList.get(i).getUseMoney());
                            receiveMoney = receiveMoney + useMoney;
                        }
                    } else if (keyStr.equals("memberpay")) {
                        // memberpay arrives either as an array of account books or as a single
                        // amount, and a leading [ decides which.
                        String payStr = payWayObject.get(keyStr).toString().trim();
                        if (payStr.startsWith("[")) {
                            List<MsAcctBookDef> memberPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsAcctBookDef.class);
                            for (int i = 0; i < memberPayList.size(); i++) {
                                long useMoney = SybUtil.stringToLong(memberPayList.get(i).getUseMoney());
                                receiveMoney = receiveMoney + useMoney;
                            }
                        } else {
                            receiveMoney = receiveMoney + SybUtil.stringToLong(payStr);
                        }
                    } else if ("parents".equals(Global.getShopPayTypeData(keyStr).getExt2())) {
                        JSONArray childPayListArr = JSON.parseArray(payWayObject.get(keyStr).toString());
                        for (int i = 0; i < childPayListArr.size(); i++) {
                            JSONObject object = (JSONObject) childPayListArr.get(i);
                            Long useMoney = object.getLong("useMoney");
                            receiveMoney = receiveMoney + useMoney;

                        }
                    } else {
                        // Any other type must be a plain amount string that is present and is not
                        // the text null.
                        if (null != payWayObject.get(keyStr) && !payWayObject.get(keyStr).equals("null")) {
                            long value = SybUtil.stringToLong((String) payWayObject.get(keyStr));
                            receiveMoney = receiveMoney + value;
                        } else {
                            return JSON.toJSONString(JsonResultFactory.error("参数有误,请重新进入结算界面发起支付"));
                        }
                    }
                }
                /**
                 * 校验差异金额
                 */
                long chaReceiveMoney = 0l;

                // The summed parts must match receivedMoney to within 99 units either way:
                // receivedMoney 10000 with parts totalling 9950 passes (difference 50), parts
                // totalling 9900 fail (difference 100). A missing receivedMoney counts as 0.
                if (null != superMemberInfo.getReceivedMoney()) {

                    chaReceiveMoney = superMemberInfo.getReceivedMoney() - receiveMoney;
                } else {
                    chaReceiveMoney = 0l - receiveMoney;
                }

                if (Math.abs(chaReceiveMoney) >= 100) {
                    return JSON.toJSONString(JsonResultFactory.error("金额参数有误"));
                }
            }

            // For every payment mode, single payment included, the received amount must cover
            // realPay; realPay 29900 with receivedMoney 29800 is refused.
            if (superMemberInfo.getReceivedMoney() - superMemberInfo.getRealPay() < 0) {

                return JSON.toJSONString(JsonResultFactory.error("输入金额有误，实付金额必须大于等于应付金额！"));
            }

            // returnChange must stay below 1000000 in the body's money unit, whatever the payment
            // mix.
            if (superMemberInfo.getReturnChange() >= 1000000) {

                return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金找零必须小于100元"));
            }

            // The member payment limit check runs before anything is written for this sale, so an
            // exception it raises reaches the outer catch with no rows written yet.
            GoodsBaseUtils.checkMemberPayLimit(connH2DB, connMysql, payWay, combinationPay, superMemberInfo);

            // The current time is formatted and parsed back at second precision, so the instance,
            // the change pay record and the reward request carry the same timestamp.
            String date = Global.getCurDateTime(new Date());
            Date now = DateUtils.strToDate(date, "yyyy-MM-dd HH:mm:ss");

            /**
             * 保存超级会员流水记录
             */

            boolean result = saveSuperMemberInstance(connH2DB, connMysql, id, msSuperMemberGrade, superMemberInfo.getMemberId(), superMemberInfo.getGuideId(), currentUser.getOfficeId(), paySalesNo, String.valueOf(superMemberInfo.getRealPay()), superMemberInfo.getOriPay(), superMemberInfo.getGoodsTicket(), isOnlinePay, retMember, superMemberSalesType, superMemberInfo.getRemarks(), now);

            // saveSuperMemberInstance, called just above, has already inserted the instance. Its
            // boolean result is false only when immediate activation produced no periods, and it
            // is inspected only after both commits.
            Map<String, Object> paramObject = new HashMap<>();
            /**
             * 会员卡支付
             */
            if (!combinationPay && "memberpay".equals(payWay)) {
                if (null == connMysql) {
                    connMysql = DataBaseHelper.getMysqlConn();
                }
                String memberId = superMemberInfo.getMemberId();
                Map<String, Object> map = MsMemberUtils.payForMemberCard(connH2DB, connMysql, memberId, superMemberInfo.getMemberNo(), superMemberInfo.getRealPay(), "3", paySalesNo, "memberpay", 0l, null, superMemberInfo.getGuideId(), null);
                String message = map.get("result").toString();
                if (!message.equals("SUCCESS")) {
                    return JSON.toJSONString(JsonResultFactory.error(message));
                } else {
                    paramObject.put("realBalance", map.get("realBalance"));
                    paramObject.put("giftBalance", map.get("giftBalance"));
                }
            }

            /**
             * 保存支付记录
             */
            Map<String, Object> salesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(connH2DB, connMysql, superMemberInfo, paySalesNo, combinationPay, payWay, "supermember", "", "", "", "", JSON.toJSONString(paramObject), isReturnMemberCard);

            // Change credited to the member's balance is allowed only when a member is attached,
            // the body asks for it and cash is among the pay types. Any online type in a
            // combination stops the request with an error instead.
            if (!StringUtils.isNullOrEmpty(superMemberInfo.getMemberId()) && superMemberInfo.isReturnMemberCard()) {
                /**
                 * 会员零钱转存,转到会员
                 */
                boolean isReturnMemberMoney = false;
                if (combinationPay) {

                    Map<String, Object> payWayObject = JSON.parseObject(payWay);
                    for (String key : payWayObject.keySet()) {
                        String keyStr = key;

                        String shopPayType = Global.getShopPayType(keyStr);
                        if (shopPayType == null) {
                            return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                        }

                        if (shopPayType.equals("online")) {
                            return JSON.toJSONString(JsonResultFactory.error("在线支付 暂不支持零钱转存!"));
                        }
                        // Only the cash key enables the credit; other offline types in the
                        // combination are accepted but do not trigger it.
                        if ("cash".equals(keyStr)) {
                            isReturnMemberMoney = true;
                        }

                    }
                } else {
                    if ("cash".equals(payWay)) {
                        isReturnMemberMoney = true;
                    }
                }

                if (isReturnMemberMoney) {
                    // The credit is first written on H2 as a cash pay record of type recharge,
                    // whose 24 arguments follow the order of salesPay.insertWithOfficeInfo and
                    // reuse one P-prefixed id three times. It is then applied with
                    // payForMemberCard using the negated returnMemberMoney and type code 8. A
                    // non-SUCCESS result is thrown so the outer catch rolls both connections back.
                    String paySeq = "P" + SnowIdUtils.uniqueLong();

                    List<Object> salePayArgsList = new ArrayList<Object>();
                    salePayArgsList.add(paySeq);
                    salePayArgsList.add(paySeq);
                    salePayArgsList.add(paySeq);
                    salePayArgsList.add("cash");
                    salePayArgsList.add("1");
                    salePayArgsList.add(superMemberInfo.getReturnMemberMoney());
                    salePayArgsList.add(date);
                    salePayArgsList.add("");
                    salePayArgsList.add(currentUser.getId());
                    salePayArgsList.add("recharge");
                    salePayArgsList.add("");
                    salePayArgsList.add(superMemberInfo.getMemberId());
                    salePayArgsList.add(paySalesNo);
                    salePayArgsList.add(superMemberInfo.getMemberId());
                    salePayArgsList.add(Global.getContext("cycleId"));
                    salePayArgsList.add(currentUser.getId());
                    salePayArgsList.add(date);
                    salePayArgsList.add(currentUser.getId());
                    salePayArgsList.add(date);
                    salePayArgsList.add("超级会员零钱转存");
                    salePayArgsList.add("0");
                    salePayArgsList.add(currentUser.getCompanyId());
                    salePayArgsList.add(currentUser.getOfficeId());
                    salePayArgsList.add(Global.getMachineId());
                    DataBaseHelper.save(connH2DB, "salesPay.insertWithOfficeInfo", salePayArgsList.toArray());

                    Map<String, Object> returnMap = MsMemberUtils.payForMemberCard(connH2DB, connMysql, superMemberInfo.getMemberId(), superMemberInfo.getMemberNo(), -superMemberInfo.getReturnMemberMoney(), "8", paySeq, "cash", 0l, null, superMemberInfo.getGuideId(), null);
                    String returnMessage = String.valueOf(returnMap.get("result"));
                    if (!"SUCCESS".equals(returnMessage)) {
                        throw new Exception(returnMessage);
                    }

                }
            }
            /**
             * 超级会员导购变更
             */
            try {
                // Guide reassignment runs in its own try block, so any exception is logged and the
                // purchase carries on. The member's guide and office are changed only when system
                // parameter ms.super.exGuide is true and the member can be read.
                if (!StringUtils.isNullOrEmpty(superMemberInfo.getGuideId())) {
                    User user = DataBaseHelper.queryOne(connMysql, User.class, "userInfomation.query", new Object[]{superMemberInfo.getGuideId()});
                    if (null != user) {
                        // The guide's own office becomes exOfficeId; when no user is found,
                        // exOfficeId keeps whatever the body sent.
                        superMemberInfo.setExOfficeId(user.getOfficeId());
                    }
                    String guideId = superMemberInfo.getGuideId();
                    String officeId = superMemberInfo.getExOfficeId();
                    if (!StringUtils.isNullOrEmpty(guideId) && !StringUtils.isNullOrEmpty(officeId)) {
                        if (Global.getSystemParam("ms.super.exGuide", "false").equals("true")) {
                            /**
                             *获取会员信息
                             */
                            String memberId = superMemberInfo.getMemberId();
                            MsMemberDef msMember = DataBaseHelper.queryOne(connMysql, MsMemberDef.class, "msmemberById.query", new Object[]{memberId});
                            if (null == msMember) {
                                LOG.error("查不到会员信息,memberId=" + memberId);
                            } else {
                                List<Object> updateMemberArr = new ArrayList<>();
                                updateMemberArr.add(officeId);
                                updateMemberArr.add(guideId);
                                updateMemberArr.add("manualGuide");
                                updateMemberArr.add(Global.getCurDateTime());
                                updateMemberArr.add(currentUser.getId());
                                updateMemberArr.add(memberId);
                                DataBaseHelper.update(connMysql, "msMemberExGuide.update", updateMemberArr.toArray());
                                /**
                                 * 同步导购变更
                                 */
                                if (Global.getSystemParam("hc.to.yz.flag", "false").equals("true")) {
                                    Map<String, String> erpSynYzMap = new HashMap<String, String>();
                                    erpSynYzMap.put("officeId", officeId);
                                    erpSynYzMap.put("guideId", guideId);
                                    erpSynYzMap.put("memberId", memberId);
                                    String returnStr = HttpClientUtils.postMethod("posOpenSuperMemberChangeGuideSynYZ", erpSynYzMap);
                                    BodyContext<Map<String, String>> pkg = JSON.parseObject(returnStr, new TypeReference<BodyContext<Map<String, String>>>() {
                                    });
                                    if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                                        LOG.error("POS 购买超级会员变更归属导购同步POS失败：" + pkg.getPackageHead().getReturnMsg());
                                    }
                                }
                            }
                        } else {
                            LOG.error("未开启分配归属导购参数,key:" + "ms.super.exGuide:", Global.getSystemParam("ms.super.exGuide", ""));
                        }
                    }

                }
            } catch (Exception e) {
                LOG.error("导购变更失败,{}", e);
            }

            // MySQL is committed before H2, as two separate commits. Everything after this point
            // (rewards, app sync, callback) works on committed data and only logs its failures.
            connMysql.commit();
            connH2DB.commit();

            // A false result from saveSuperMemberInstance is reported here, after the instance and
            // payment are already committed.
            if (!result) {
                return JSON.toJSONString(JsonResultFactory.error("没有获取到超级会员等级！"));
            }
            // Rewards and the app sync are skipped for online payment, where the instance was
            // saved as paywaiting and has no periods yet.
            if (!isOnlinePay) {
                /**
                 * 赠送超级会员权益
                 */
                Map<String, String> paramIn = new HashMap<String, String>();
                try {
                    paramIn.put("memberId", superMemberInfo.getMemberId());
                    paramIn.put("salesNo", id);
                    paramIn.put("superMemberId", msSuperMemberId);
                    paramIn.put("superMemberInstanceId", id);
                    paramIn.put("operId", currentUser.getId());
                    paramIn.put("cashierId", currentUser.getId());
                    paramIn.put("departId", currentUser.getOfficeId());
                    paramIn.put("guideId", superMemberInfo.getGuideId());
                    paramIn.put("salesChannelId", "POS");
                    paramIn.put("machineId", Global.getMachineId());
                    paramIn.put("cycleId", String.valueOf(Global.getContext("cycleId")));
                    paramIn.put("type", superMemberSalesType);
                    paramIn.put("oriInsId", retMember.getExField14());//原超级会员卡
                    paramIn.put("realPay", String.valueOf(msSuperMemberGrade.getGradePrice()));
                    paramIn.put("duePay", String.valueOf(superMemberInfo.getRealPay()));
                    paramIn.put("createDate", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
                    paramIn.put("payTime", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
                    // The reward service receives the sale and instance ids (the same value),
                    // operator, store, guide, cycle, sale type, the previous instance id from
                    // ExField14, the grade price as realPay and the body's realPay as duePay. A
                    // reply code other than 0000 is only logged.
                    String resultInter = HttpClientUtils.postMethod("dealSuperMemberReward", paramIn);
                    BodyContext<Map<String, String>> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {
                    });
                    if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                        LOG.error("赠送超级会员权益失败：" + pkg.getPackageHead().getReturnMsg());
                    }
                } catch (Exception e) {
                    LOG.error("赠送超级会员权益失败,{}", e);
                    /**
                     * 记录权益发放失败日志
                     */
                    superSendFailLog(connMysql, paramIn, e.getMessage());
                    // When the reward call throws, superSendFailLog writes a failure row, which is
                    // committed on its own because the purchase was committed above.
                    connMysql.commit();
                }


                /** 超级会员开卡同步有赞商城 */
                try {
                    // Only with super.member.synAPP.flag true is the new instance posted to
                    // synSuperMemberInfoToApp with type add.
                    if (Global.getSystemParam("super.member.synAPP.flag", "false").equals("true")) {
                        Map<String, String> synParamIn = new HashMap<String, String>();
                        synParamIn.put("type", "add");
                        synParamIn.put("superMemberInstanceId", id);
                        String synResultInter = HttpClientUtils.postMethod("synSuperMemberInfoToApp", synParamIn);
                        BodyContext<Map<String, String>> synPkg = JSON.parseObject(synResultInter, new TypeReference<BodyContext<Map<String, String>>>() {
                        });
                        if (!"0000".equals(synPkg.getPackageHead().getReturnCode())) {
                            LOG.error("开卡同步有赞商城失败：" + synPkg.getPackageHead().getReturnMsg());
                        }
                    }
                } catch (Exception e) {
                    LOG.error("开卡同步有赞商城失败,{}", e);
                }
            }
            // Response data: the pay sequence list and pay way from the pay records, the sale
            // number, and the validity text that immediate activation put on the grade.
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("paySeq", salesPayInfo.get("paySeqList"));
            map.put("salesNo", paySalesNo);
            map.put("paySeqWay", salesPayInfo.get("paySeqWay"));
            map.put("validTime", msSuperMemberGrade.getValidTime());

            /**
             * 购买超级会员成功后,回调小程序
             */
            try {
                // The mini-program callback goes out for every purchase, online or not, keyed by
                // member number; failures are logged only.
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("no", superMemberInfo.getMemberNo());
                String resultMap = HttpClientUtils.postMethod("openSuperMember", paramMap);
                BodyContext<Map<String, String>> pkg = JSON.parseObject(resultMap, new TypeReference<BodyContext<Map<String, String>>>() {
                });
                if (pkg.getPackageHead() == null || !pkg.getPackageHead().getReturnCode().equals("0000")) {
                    LOG.error("回调小程序失败:{}", pkg.getPackageHead().getReturnMsg());
                }
            } catch (Exception e) {
                LOG.error("回调小程序失败,{}", e);
            }


            map.put("salesDate", date);
            // H2 is committed again, and CHECKPOINT SYNC asks H2 to flush its data to disk before
            // success is reported.
            connH2DB.commit();
            Statement stmt = connH2DB.createStatement();
            stmt.execute("CHECKPOINT SYNC");
            stmt.close();
            return JSON.toJSONString(JsonResultFactory.success("购买超级会员成功", map));

        } catch (Exception e) {
            // Any exception before the commits lands here. MySQL is rolled back without throwing,
            // H2 is rolled back, and the exception message becomes the error text; the second try
            // only runs when the H2 rollback throws.
            LOG.fatal("购买超级会员失败:", e);
            LOG.error("获取超级会员数据失败：", e);
            try {
                DataBaseHelper.rollbackWithoutException(connMysql);
                if (connH2DB != null) {
                    connH2DB.rollback();
                }
                return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
            } catch (SQLException e1) {
                LOG.error("关闭数据库连接失败：", e1);
            }
            try {
                connMysql.rollback();
                return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
            } catch (SQLException e1) {
                LOG.error("关闭数据库连接失败：", e1);
            }
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(connMysql);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        // Reached only when both rollback attempts threw SQLException.
        return JSON.toJSONString(JsonResultFactory.error("购买超级会员失败"));

    }


	/**
	 * 校验超级会员使用额度
	 */
	public static String validateSuperMemberBalance(String memberId, String superInstanceId, String salesItemListJStr)
			throws SQLException {
		// Pre-checkout quota check. Without network it answers success and skips the check.
		// superPriceTotal sums dealPrice × salesNumber over lines that carry a superSalesPrice, so
		// 5000 × 2 plus 3000 × 1 gives 13000. The quota is the current account period's remainder,
		// or the instance consumeLimit when no period is found. The answer is a success result
		// unless the instance is missing or a SQLException is rethrown; an outLimit entry in the
		// data is what signals overspend.
		Connection mysqlConn = null;
		// 校验网络
		if (!Global.networkCheck()) {
			// 返回值
			return JSON.toJSONString(JsonResultFactory.success("网络异常，不校验"));
		}
		List<GoodsSalesDetail> goodsSalesDetailList = JSON.parseArray(salesItemListJStr, GoodsSalesDetail.class);
		// 累计超级会员价商品的销售金额
		Long superPriceTotal = 0L;
		// 超级会员余额
		Long superBalanceTotal = 0L;
		// 统计超级会员价商品
		if (null != goodsSalesDetailList && !goodsSalesDetailList.isEmpty()) {
			for (GoodsSalesDetail goods : goodsSalesDetailList) {
				if (null != goods.getSuperSalesPrice()) {
					// 累计加入超级会员价的实际销售金额
					superPriceTotal += goods.getDealPrice() * goods.getSalesNumber();
				}
			}
		}
		// A basket with no super-price lines, or whose lines total 0, needs no instance lookup and
		// answers success at once.
		if (superPriceTotal == 0) {
			// 返回值
			return JSON.toJSONString(JsonResultFactory.success("本单没有消费超级会员额度，不校验"));
		}
		try {
			Map<String, Object> map = new HashMap<>();
			// 获取数据库连接
			mysqlConn = DataBaseHelper.getMysqlConn();
			// The instance must exist; its consumeLimit and outLimitScale drive the check.
			MsSuperMemberInstance instance = DataBaseHelper.queryOne(mysqlConn, MsSuperMemberInstance.class,
					"msSuperMemberInstanceById.query", new Object[] { superInstanceId });
			if (instance == null) {
				return JSON.toJSONString(JsonResultFactory.error("该会员没有购买超级会员！"));
			}
			List<MsSuperMemberAccountList> accountList = DataBaseHelper.queryAll(mysqlConn,
					MsSuperMemberAccountList.class, "MsSuperMemberAccountList.query", new Object[] { memberId,
							Global.getCurDateTime(), Global.getCurDateTime() });
			// 有账期时取账期剩余额度
			if (null != accountList && !accountList.isEmpty()) {
				superBalanceTotal = accountList.get(0).getRemainderConsumeLimit();
			} else {
				// 没有账期时取超级会员的限额
				superBalanceTotal = instance.getConsumeLimit();
			}
			// outLimit starts as the quota and is widened by outLimitScale: quota 10000 with scale
			// 1.2 gives 12000, fractions dropped by longValue. A basket of 12100 then exceeds it
			// by 100 and outLimit 12000 is reported in display units, while 12099 passes with no
			// outLimit entry. A zero quota always reports outLimit 0.
			Long outLimit = superBalanceTotal;
			// Amounts returned to the client are divided by Global.getMoneyScale() and rounded
			// down to two decimals.
			map.put("superPriceTotal",
					new BigDecimal(superPriceTotal).divide(new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_DOWN));
			// 可用额度为0
			if (outLimit == 0) {
				map.put("outLimit", outLimit);
			} else {
				// Without outLimitScale the limit is the quota itself.
				if (null != instance.getOutLimitScale()) {
					BigDecimal outLimitTemp = new BigDecimal(superBalanceTotal).multiply(instance.getOutLimitScale());
					outLimit = outLimitTemp.longValue();
				}
				// 当前销售金额超出可享受优惠超级会员的上限
				if (superPriceTotal - outLimit >= 100) {
					map.put("outLimit", new BigDecimal(outLimit).divide(new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_DOWN));
				}
			}
			return JSON.toJSONString(JsonResultFactory.success("校验超级会员使用额度成功", map));
		} catch (SQLException e) {
			LOG.error("校验超级会员使用额度失败：", e);
			// SQL failures are logged and rethrown to the caller instead of being turned into an
			// error result.
			throw e;
		} finally {
			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}

	/**
	 * 处理超级会员账期以及余额
	 */
	public static String dealSuperMemberAccountPeriodAndBalance(Connection mysqlConn, String superInstanceId,
			String memberId, Long superPriceTotal, String salesNo, boolean isOnlinePay, String matterType)
			throws Exception {
		// Charges a sale's super-price total against the member's current account period, on the
		// caller's connection and without committing. It returns null on success or when nothing
		// needs charging, and a message otherwise. When no period is found, the instance is
		// treated as used for the first time: it is activated, the member's super status is set to
		// effective, and rewards are requested.
		String errorMsg = null;
		// 购买超级会员实例
		MsSuperMemberInstance instance = DataBaseHelper.queryOne(mysqlConn, MsSuperMemberInstance.class,
				"msSuperMemberInstanceById.query", new Object[] { superInstanceId });
		// 超级会员为空
		if (instance == null) {
			errorMsg = "该会员没有购买超级会员！";
			return errorMsg;
		}
		// 购买超级会员无效
		if (!"effective".equals(instance.getInstanceStatus())
				&& !"ineffective".equals(instance.getInstanceStatus())) {
			// Only effective or ineffective instances may be charged; any other status, such as
			// refund, returns this message.
			errorMsg = "请确认超级会员是否已退卡！";
			return errorMsg;
		}
		// In multi-price mode the method stops after the status check, so nothing is activated or
		// charged.
		if (Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true")) {
			return null;
		}
		// 判断支付方式
		if (isOnlinePay) {
			// Online payment likewise returns before activation or charging.
			return null;
		}
		MsSuperMemberAccountList account = null;
		List<MsSuperMemberAccountList> accountList = DataBaseHelper.queryAll(mysqlConn, MsSuperMemberAccountList.class,
				"MsSuperMemberAccountList.query",
				new Object[] { memberId, Global.getCurDateTime(), Global.getCurDateTime() });
		// 超级会员余额
		Long superBalanceTotal = 0L;
		// 首次购买
		boolean isFirstBuy = false;
		// 超级会员账期为空，视为初次购买权益
		if (null != accountList && !accountList.isEmpty()) {
			// The first row is taken as the current period; the query receives the current time
			// twice, and what counts as current is decided in its SQL.
			account = accountList.get(0);
			superBalanceTotal = account.getRemainderConsumeLimit();
		} else {
			// 没有账期时取超级会员的限额
			superBalanceTotal = instance.getConsumeLimit();
			isFirstBuy = true;
		}
		// First use: EnableMsSuperMemberInstance writes the periods and marks the instance
		// effective, the period list is read again so the new period can be charged below, and
		// MEMBER_FLUSH flags the member for reload. superBalanceTotal keeps the instance
		// consumeLimit read above.
		if (isFirstBuy) {
			EnableMsSuperMemberInstance(mysqlConn, instance);
			// 重新查询
			List<MsSuperMemberAccountList> accountList2 = DataBaseHelper.queryAll(mysqlConn,
					MsSuperMemberAccountList.class, "MsSuperMemberAccountList.query",
					new Object[] { memberId, Global.getCurDateTime(), Global.getCurDateTime() });
			// After activation, the period that this second query finds, if any, is the one
			// charged below.
			if (null != accountList2 && !accountList2.isEmpty()) {
				account = accountList2.get(0);
			}
			DataBaseHelper.update(mysqlConn, "MsSupermember.update.status", "effective", memberId);
			// 标记会员信息需刷新
			Global.MEMBER_FLUSH = true;
			// 发起赠送超级会员权益请求
			Map<String, String> paramIn = new HashMap<>();
			// The reward request is built from the instance: its grade id, guide, gradePrice as
			// realPay and price as duePay, with the instance id also used as the sale number.
			try {
				User currentUser = (User) Global.getContext("currentUser");
				String date = Global.getCurDateTime(new Date());
				Date now = DateUtils.strToDate(date, "yyyy-MM-dd HH:mm:ss");
				paramIn.put("memberId", memberId);
				paramIn.put("salesNo", superInstanceId);// 销售单号可为实例id
				paramIn.put("superMemberId", instance.getSuperGradeId());
				paramIn.put("superMemberInstanceId", superInstanceId);
				paramIn.put("operId", currentUser.getId());
				paramIn.put("cashierId", currentUser.getId());
				paramIn.put("departId", currentUser.getOfficeId());
				paramIn.put("guideId", instance.getGuideId());
				paramIn.put("salesChannelId", "POS");
				paramIn.put("machineId", Global.getMachineId());
				paramIn.put("cycleId", String.valueOf(Global.getContext("cycleId")));
				paramIn.put("type", "sale");// 购买
				paramIn.put("oriInsId", "");// 升级的原实例id
				paramIn.put("realPay", instance.getGradePrice());
				paramIn.put("duePay", String.valueOf(instance.getPrice()));
				paramIn.put("createDate", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
				paramIn.put("payTime", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
				//首次购买的不发不生效卡权益
				paramIn.put("sendServiceCardFlag", "0");
				// The two flags are sent with the request, and superSendFailLog stores both with
				// any failure so the request can be traced.
				paramIn.put("sendCardEffectFlag", "1");
				String resultInter = HttpClientUtils.postMethod("dealSuperMemberReward", paramIn);
				BodyContext<Map<String, String>> pkg = JSON.parseObject(resultInter,
						new TypeReference<BodyContext<Map<String, String>>>() {
						});
				if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
					LOG.error("赠送超级会员权益失败：" + pkg.getPackageHead().getReturnMsg());
				}
			} catch (Exception e) {
				LOG.error("赠送超级会员权益失败,{}", e);
				// 保存赠送失败的日志
				superSendFailLog(mysqlConn, paramIn, e.getMessage());
			}
		}
		// 校验账期消费额度
		if (superPriceTotal != 0) {
			// Limit check before charging: outLimit = balance × outLimitScale when a scale is set.
			// With balance 10000 and scale 1.5, a total of 14950 passes because 14950 − 15000 is
			// below 100, and 15100 is refused.
			Long outLimit = superBalanceTotal;
			if (null != instance.getOutLimitScale()) {
				BigDecimal outLimitTemp = new BigDecimal(superBalanceTotal).multiply(instance.getOutLimitScale());
				outLimit = outLimitTemp.longValue();
			}
			//超级会员金额明显超出可用余额
			if (superPriceTotal - outLimit >= 100) {
				// The message divides by the money scale with long division, so fractional yuan
				// are dropped from both figures.
				errorMsg = "当前消费额度为:" + superPriceTotal / Global.getMoneyScale() + "元,超出超级会员使用上限额度 : "
						+ superBalanceTotal / Global.getMoneyScale() + "元";
				return errorMsg;
			}
			// 处理超级会员账期
			if (null == account) {
				// When no period is found even after any activation, this message is returned, and
				// the activation rows already written are left to the caller's commit or rollback.
				errorMsg = "超级会员账期为空！";
				return errorMsg;
			} else {
				// 已使用额度
				Long overConsumeLimit = 0L;
				// 累加已使用额度
				if (null != account.getOverConsumeLimit()) {
					// The used amount accumulates and the remainder is floored at zero. Remainder
					// 10000 with a total of 3000 gives remainder 7000; with the 1.5 scale above, a
					// total of 14950 leaves remainder 0 while the used amount still grows by
					// 14950.
					overConsumeLimit = account.getOverConsumeLimit() + superPriceTotal;
				} else {
					overConsumeLimit = superPriceTotal;
				}
				// 剩余额度
				Long remainderConsumeLimit = account.getRemainderConsumeLimit() - superPriceTotal;
				if (remainderConsumeLimit < 0) {
					remainderConsumeLimit = 0L;
				}
				// 更新超级会员账期
				DataBaseHelper.update(mysqlConn, "MsSupermemberAccountList.update", remainderConsumeLimit,
						overConsumeLimit, account.getId());
				String date = Global.getCurDateTime();
				User currentUser = (User) Global.getContext("currentUser");
				// 超级会员日志
				List<Object> accountLog = new ArrayList<>();
				// The log row records the balance before and after (floored at zero), the
				// matterType and the sale number, in the order of MsSuperMemberAccountLog.insert.
				accountLog.add(PosUtils.getSequence(8));
				accountLog.add(memberId);
				accountLog.add(account.getId());
				accountLog.add(superBalanceTotal);
				Long afterConsumeLimit = superBalanceTotal - superPriceTotal;
				if (afterConsumeLimit < 0) {
					afterConsumeLimit = 0L;
				}
				accountLog.add(afterConsumeLimit);
				accountLog.add(matterType);
				accountLog.add(salesNo);
				accountLog.add(null);
				accountLog.add(currentUser.getId());
				accountLog.add(date);
				accountLog.add(currentUser.getId());
				accountLog.add(date);
				accountLog.add(null);
				accountLog.add(0);
				DataBaseHelper.save(mysqlConn, "MsSuperMemberAccountLog.insert", accountLog.toArray());
			}
		}
		return errorMsg;
	}

	/**
	 * 获取会员未生效的超级会员
	 */
	public static MsMemberDef getMsSuperMemberInstance(Connection conn, Connection mySqlconn, String memberId,
			String superMemberId) {
		// 会员账户为空，直接返回null
		if (StringUtils.isNullOrEmpty(memberId)) {
			// Finds a member whose super membership is bought but not yet active. It returns the
			// member only when ExField12 is set and both ExField13 and the instance named by
			// ExField14 read ineffective. It returns null without querying when memberId is empty,
			// a superMemberId is supplied, multi-price mode is on, or pos.supermemberyh.code.qry
			// is configured (local arm-pos.mbr-chk.properties first, then global properties).
			return null;
		}
		// superMemberId不为空，直接返回null
		if (!StringUtils.isNullOrEmpty(superMemberId)) {
			return null;
		}
		if (Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true")) {
			return null;
		}
		// 读取pos.supermemberyh.code.qry配置
		String supermemberyh = Global.getPosConfigEnv("arm-pos.mbr-chk.properties", "pos.supermemberyh.code.qry", "");
		// 本地策略的配置为空
		if (StringUtils.isNullOrEmpty(supermemberyh)) {
			// 获取全局配置
			supermemberyh = Global.getPosProperties("pos.supermemberyh.code.qry");
		}
		// 配置不为空
		if (!StringUtils.isNullOrEmpty(supermemberyh)) {
			return null;
		}
		// 查询超级会员实例未启用
		boolean isNew = false;
		// The member row is read through conn and the instance through mySqlconn. A MySQL
		// connection is opened only when mySqlconn is null, and only a connection opened here is
		// closed here. Any exception is logged and yields null.
		try {
			MsMemberDef msMember = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.query",
					new Object[] { memberId });
			if (null != msMember && !StringUtils.isNullOrEmpty(msMember.getExField12())
					&& "ineffective".equals(msMember.getExField13())) {
				if (null == mySqlconn) {
					mySqlconn = DataBaseHelper.getMysqlConn();
					isNew = true;
				}
				MsSuperMemberInstance instance = DataBaseHelper.queryOne(mySqlconn, MsSuperMemberInstance.class,
						"msSuperMemberInstanceById.query", new Object[] { msMember.getExField14() });
				if (null != instance && "ineffective".equals(instance.getInstanceStatus())) {
					// A hit also raises MEMBER_FLUSH so the member data is reloaded.
					Global.MEMBER_FLUSH = true;
					if (isNew) {
						DataBaseHelper.closeWithoutException(mySqlconn);
					}
					return msMember;
				}
			}
		} catch (Exception e) {
			LOG.error("获取会员未生效的超级会员信息", e);
		}
		// A connection opened here is also closed on the miss and exception paths.
		if (isNew) {
			DataBaseHelper.closeWithoutException(mySqlconn);
		}
		return null;
	}

	/**
	 * 处理超级会员差异退货的账期余额
	 */
	public static String AddSuperMemberBalanceByRefund(Connection mysqlConn, String superInstanceId, String memberId,
			Long superPriceTotal, String salesNo, String matterType) throws Exception {
		// Gives quota back to the current account period after a return. remainder −
		// superPriceTotal is written, capped at the period consumeLimit, and the used amount is
		// recomputed as consumeLimit − remainder. So a total of −3000 on remainder 7000 with limit
		// 10000 restores 10000 and sets used to 0. A zero total or no current period changes
		// nothing; the result is always null and commit is left to the caller.
		String errorMsg = null;
		if (superPriceTotal == 0) {
			return errorMsg;
		}
		MsSuperMemberAccountList account = null;
		List<MsSuperMemberAccountList> accountList = DataBaseHelper.queryAll(mysqlConn, MsSuperMemberAccountList.class,
				"MsSuperMemberAccountList.query",
				new Object[] { memberId, Global.getCurDateTime(), Global.getCurDateTime() });
		// 超级会员余额
		Long superBalanceTotal = 0L;
		// 有账期时回补额度
		if (null != accountList && !accountList.isEmpty()) {
			account = accountList.get(0);
			superBalanceTotal = account.getRemainderConsumeLimit();
			// 剩余额度
			Long remainderConsumeLimit = account.getRemainderConsumeLimit() - superPriceTotal;
			if (remainderConsumeLimit > account.getConsumeLimit()) {
				// 差异退货 剩余额度超过总额的 取总额限制
				remainderConsumeLimit = account.getConsumeLimit();
			}
			// 已使用额度
			Long overConsumeLimit = account.getConsumeLimit() - remainderConsumeLimit;
			// 更新超级会员账期
			DataBaseHelper.update(mysqlConn, "MsSupermemberAccountList.update", remainderConsumeLimit, overConsumeLimit,
					account.getId());
			String date = Global.getCurDateTime();
			User currentUser = (User) Global.getContext("currentUser");
			// 超级会员日志
			List<Object> accountLog = new ArrayList<>();
			accountLog.add(PosUtils.getSequence(8));
			accountLog.add(memberId);
			accountLog.add(account.getId());
			accountLog.add(superBalanceTotal);
			// The log's after-balance uses the same cap, so it matches the remainder just written.
			Long afterConsumeLimit = superBalanceTotal - superPriceTotal;
			if (afterConsumeLimit > account.getConsumeLimit()) {
				afterConsumeLimit = account.getConsumeLimit();
			}
			accountLog.add(afterConsumeLimit);
			accountLog.add(matterType);
			accountLog.add(salesNo);
			accountLog.add(null);
			accountLog.add(currentUser.getId());
			accountLog.add(date);
			accountLog.add(currentUser.getId());
			accountLog.add(date);
			accountLog.add(null);
			accountLog.add(0);
			DataBaseHelper.save(mysqlConn, "MsSuperMemberAccountLog.insert", accountLog.toArray());
		}
		return errorMsg;
	}

	/* 日志记录器 */

	/*
	 * 保存超级会员实例表
	 */
	private static boolean saveSuperMemberInstance(Connection connH2DB, Connection connMysql, String id,
			MsSuperMemberGrade grade, String memberId, String guideId, String officeId, String paySalesNo, String price,
			long oriPay, GoodsTicket goodsTicket, boolean isOnlinePay, MsMemberDef retMember,
			String superMemberSalesType, String remarks, Date now) throws Exception {
		// Inserts the instance row for a purchase and mirrors the same values onto insertInstance,
		// the object that activation later reads. A blank sale type is stored as sale.
		// discountMoney is grade price minus paid price for non-renewals and oriPay minus paid
		// price for manualRenew; grade 39900 paid 29900 stores 10000. Returns false only when
		// immediate activation produced no periods.
		String salesType = StringUtils.isNullOrEmpty(superMemberSalesType) ? "sale" : superMemberSalesType;
		Boolean result = true;

		Date accountStartDate = null;
		Date effectiveDate = null;
		String discountMoney = "0";
		if (!"manualRenew".equals(superMemberSalesType))
			discountMoney = String.valueOf(grade.getGradePrice().longValue() - Long.valueOf(price).longValue());
		else {
			discountMoney = String.valueOf(oriPay - Long.valueOf(price).longValue());
		}
		// 查询超级会员实例表
		List<MsSuperMemberInstance> instance_list = DataBaseHelper.queryAll(connMysql,
				MsSuperMemberInstance.class, "msSuperMemberInstanceEffective.query", new Object[] { memberId });
		String activeMode = grade.getActiveMode();
		// Chaining: when the member already has an effective instance and this grade activates
		// immediately, the new instance starts at midnight of the day after the first listed
		// instance's invalidate date. An instance ending on the 10th at 23:59:59 makes the new one
		// start on the 11th at 00:00. Otherwise effectiveDate stays null and activation starts
		// from now.
		if (null != instance_list && instance_list.isEmpty() == false && activeMode != null
				&& activeMode.equals("immediately")) {
			// 已有生效的超级会员，新实例从其失效日期的次日开始生效
			MsSuperMemberInstance latestInstance = instance_list.get(0);

			accountStartDate = latestInstance.getInvalidateDate();
			// Cutting to yyyy-MM-dd, adding a day with addDate and parsing back drops the time of
			// day.
			String tempAccountStartDate = new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(accountStartDate.getTime()));
			tempAccountStartDate = MsSuperMemberUtil.addDate("day", tempAccountStartDate, 1);
			SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");
			accountStartDate = dfs.parse(tempAccountStartDate);
			effectiveDate = accountStartDate;
			LOG.info("您有已生效的超级会员，效期：【" + latestInstance.getInvalidateDate());
		}

		// 添加进入超级会员实例表
		MsSuperMemberInstance insertInstance = new MsSuperMemberInstance();
		// insertInstanceList must follow the column order of msSuperMemberInstance.insert exactly;
		// refundSuperMember builds a row for the same statement and reads its position 7, the
		// price, back.
		List<Object> insertInstanceList = new ArrayList<Object>();
		insertInstanceList.add(id);
		insertInstance.setId(id);
		insertInstanceList.add(paySalesNo);
		insertInstance.setPaySalesNo(paySalesNo);
		insertInstanceList.add(memberId);
		insertInstance.setMemberId(memberId);

		// Only multi-price mode stores the grade's member level on the instance.
		if (Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true")) {
			insertInstanceList.add(grade.getMemberLevelId());
		} else {
			insertInstanceList.add(null);
		}
		insertInstanceList.add(null);
		// The member's current instance id from ExField14 goes into the row; verifyBuySuperMember
		// later looks for manualRenew rows by this original instance id.
		insertInstanceList.add(retMember.getExField14());
		insertInstanceList.add(guideId);
		insertInstance.setGuideId(guideId);
		insertInstanceList.add(price);
		insertInstance.setPrice(SybUtil.stringToLong(price));
		insertInstanceList.add(now); // 购买日期
		insertInstance.setPayDate(now);

		insertInstanceList.add(effectiveDate);
		insertInstance.setEffectiveDate(effectiveDate);
		// 失效日期，生效后更新
		insertInstance.setInvalidateDate(null);

		insertInstanceList.add(null); // 结算业务日期
		insertInstanceList.add(officeId);
		insertInstance.setOfficeId(officeId);
		insertInstanceList.add(discountMoney);
		insertInstance.setDiscountMoney(SybUtil.stringToLong(discountMoney));
		// ticketMoney is 0 unless a coupon with a non-empty money text is applied.
		Long ticketMoney = Long.valueOf(0L);
		User currentUser = (User) Global.getContext("currentUser");
		// A coupon used for the purchase gets an apportion row splitting its value between brand,
		// provider and company, taken from the GoodsPromotionShare found by coupon number. Without
		// a share row all eight split values are null.
		if (goodsTicket != null) {
			if (!StringUtils.isNullOrEmpty(goodsTicket.getMoney()))
				ticketMoney = Long.valueOf(goodsTicket.getMoney());
			List<Object> apportionList = new ArrayList<Object>();
			apportionList.add(PosUtils.getSequence(8));
			apportionList.add(id);
			apportionList.add(memberId);
			apportionList.add(goodsTicket.getId());
			apportionList.add(ticketMoney);
			GoodsPromotionShare goodsPromotionShare = DataBaseHelper.queryOne(connMysql,
					GoodsPromotionShare.class, "GoodsPromotionShareByTicketNo.query", new Object[] { goodsTicket.getNo() });
			LOG.error("goodsPromotionShare" + JSON.toJSONString(goodsPromotionShare));
			if (goodsPromotionShare != null) {
				apportionList.add(goodsPromotionShare.getBrandId());
				Double brandMoney = null;
				Double brandRadio = null;
				// For share type 33 the stored figure divided by 10000 is a ratio applied to the
				// coupon money: money5 2500 on coupon money 1000 gives ratio 0.25 and brand money
				// 250. For type 2 the figure itself is the amount, and any other type leaves both
				// null. Provider and company follow the same rule with money1 and money2.
				if (goodsPromotionShare.getMoney5() != null) {
					if ("33".equals(goodsPromotionShare.getType())) {
						brandRadio = Double.valueOf(goodsPromotionShare.getMoney5().longValue()) / 10000.0D;
						brandMoney = brandRadio * Double.valueOf(ticketMoney.longValue());
					} else if ("2".equals(goodsPromotionShare.getType())) {
						brandMoney = Double.valueOf(goodsPromotionShare.getMoney5().longValue());
					}
				}
				apportionList.add(brandRadio);
				apportionList.add(brandMoney);
				Double providerMoney = null;
				Double providerRadio = null;
				if (goodsPromotionShare.getMoney1() != null) {
					if ("33".equals(goodsPromotionShare.getType())) {
						providerRadio = Double.valueOf(goodsPromotionShare.getMoney1().longValue()) / 10000.0D;
						providerMoney = providerRadio * Double.valueOf(ticketMoney.longValue());
					} else if ("2".equals(goodsPromotionShare.getType())) {
						providerMoney = Double.valueOf(goodsPromotionShare.getMoney1().longValue());
					}
				}
				apportionList.add(goodsPromotionShare.getProviderId());
				apportionList.add(providerRadio);
				apportionList.add(providerMoney);
				Double companyMoney = null;
				Double companyRadio = null;
				if (goodsPromotionShare.getMoney2() != null) {
					if ("33".equals(goodsPromotionShare.getType())) {
						companyRadio = Double.valueOf(goodsPromotionShare.getMoney2().longValue()) / 10000.0D;
						companyMoney = companyRadio * Double.valueOf(ticketMoney.longValue());
					} else if ("2".equals(goodsPromotionShare.getType())) {
						companyMoney = Double.valueOf(goodsPromotionShare.getMoney2().longValue());
					}
				}
				apportionList.add(companyRadio);
				apportionList.add(companyMoney);
			} else {
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
			}
			// Audit values follow: creating and updating user with the purchase timestamp, then
			// remarks.
			apportionList.add(currentUser.getId());
			apportionList.add(now);
			apportionList.add(currentUser.getId());
			apportionList.add(now);
			apportionList.add(remarks);

			// The last apportion value is 1 for online payment and 0 otherwise.
			if (isOnlinePay) {
				apportionList.add("1");
			} else {
				apportionList.add("0");
			}

			DataBaseHelper.save(connMysql, "MsSuperMemberInstanceTicketApportion.insert", apportionList.toArray());
			// With offline payment the coupon is marked 02 against this instance at once, then
			// re-read by instance id and pushed to the external mall's coupon sync. For online
			// payment the apportion row is written but the coupon status is left as it was.
			if (!isOnlinePay) {
				DataBaseHelper.update(connMysql, "GoodsTicket.status.update", new Object[] { "02", currentUser.getId(), null,
						id, goodsTicket.getId() });

				GoodsTicket reGoodsTicket = DataBaseHelper.queryOne(connMysql, GoodsTicket.class,
						"SuperGoodsTicket.query", new Object[] { id });
				if (null != reGoodsTicket) {
					reGoodsTicket.setStatus("02");
					YouZanGoodsTicketService.updateTicketStatusSynToYouZan(reGoodsTicket, memberId, paySalesNo);
				}

			}
		}
		// Coupon money goes into the instance row for online payment too.
		insertInstanceList.add(ticketMoney);
		insertInstance.setTicketMoney(ticketMoney);

		insertInstanceList.add(salesType);
		insertInstance.setSaleType(salesType);
		// Online purchases start as paywaiting and get no member update or activation here;
		// offline ones start as ineffective and may be activated below.
		if (isOnlinePay) {
			insertInstanceList.add("paywaiting"); // 实例状态
		} else {
			insertInstanceList.add("ineffective");
		}
		insertInstanceList.add(null); // 会员销售单号
		// 超级会员等级ID
		insertInstanceList.add(grade.getId());
		// The grade's settings are copied onto the instance, and activation reads unit, count,
		// mode, step, account day and limit from these copies.
		insertInstance.setSuperGradeId(grade.getId());
		// 超级会员等级名称
		insertInstanceList.add(grade.getGradeName());
		insertInstance.setGradeName(grade.getGradeName());
		// 超级会员等级售价
		insertInstanceList.add(grade.getGradePrice());
		insertInstance.setGradePrice(String.valueOf(grade.getGradePrice()));
		// 超级会员等级消费限制
		insertInstanceList.add(grade.getConsumeLimit());
		insertInstance.setConsumeLimit(grade.getConsumeLimit());
		// 超级会员等级越界比例
		insertInstanceList.add(grade.getOutLimitScale());
		insertInstance.setOutLimitScale(grade.getOutLimitScale());
		// 超级会员等级生效方式
		insertInstanceList.add(activeMode);
		insertInstance.setActiveMode(activeMode);
		// 超级会员等级购买渠道
		insertInstanceList.add("pos");
		insertInstance.setBuyChannel("pos");
		// 超级会员等级购买开始时间
		insertInstanceList.add(grade.getBuyStartDate());
		insertInstance.setBuyStartDate(grade.getBuyStartDate());
		// 超级会员等级购买结束时间
		insertInstanceList.add(grade.getBuyEndDate());
		insertInstance.setBuyEndDate(grade.getBuyEndDate());
		// 超级会员有效期单位
		insertInstanceList.add(grade.getValidateUnit());
		insertInstance.setValidateUnit(grade.getValidateUnit());
		// 超级会员有效期数量
		insertInstanceList.add(grade.getValidateCount());
		insertInstance.setValidateCount(grade.getValidateCount());
		// 超级会员账期模式
		insertInstanceList.add(grade.getAccountMode());
		insertInstance.setAccountMode(grade.getAccountMode());
		// 超级会员账期步长
		insertInstanceList.add(grade.getAccountModeStep());
		insertInstance.setAccountModeStep(grade.getAccountModeStep());
		// 超级会员是否允许变动
		insertInstanceList.add(grade.getIsComeOn());
		insertInstance.setIsComeOn(grade.getIsComeOn());
		// 超级会员是否允许中断
		insertInstanceList.add(grade.getIsBreak());
		insertInstance.setIsBreak(grade.getIsBreak());
		// 超级会员等级描述
		insertInstanceList.add(grade.getDescription());
		insertInstance.setDescription(grade.getDescription());
		// 超级会员账期结算日
		insertInstanceList.add(grade.getAccountDay());
		insertInstance.setAccountDay(grade.getAccountDay());
		// Audit values and remarks close the row; the final 0 is the delete flag.
		insertInstanceList.add(currentUser.getId());
		insertInstanceList.add(now);
		insertInstanceList.add(currentUser.getId());
		insertInstanceList.add(now);
		insertInstanceList.add(remarks);
		insertInstanceList.add("0"); // 是否标记删除

		LOG.fatal("购买超级会员，id=" + id);
		// The instance is written on MySQL only; the member update below writes both MySQL and H2.
		DataBaseHelper.save(connMysql, "msSuperMemberInstance.insert", insertInstanceList.toArray());

		// 非在线支付：直接更新会员的超级等级，立即生效时生成账期列表
		if (!isOnlinePay) {
			MsSuperMemberInstance currentInstance = null;
			// Only a member without an effective instance has the member row switched to the new
			// instance (grade id, status, instance id); a chained purchase leaves the member row
			// pointing at the instance still running. The status is effective for immediate
			// activation and ineffective otherwise.
			if ((null == instance_list) || (instance_list.size() == 0)) {

				currentInstance = insertInstance;

				List<Object> msMemberDefList = new ArrayList<Object>();
				// 更新会员超级等级Id，属性，超级实例Id
				msMemberDefList.add(currentInstance.getSuperGradeId());
				if ("immediately".equals(activeMode)) {
					msMemberDefList.add("effective");
				} else {
					msMemberDefList.add("ineffective");
				}
				msMemberDefList.add(currentInstance.getId());

				if (Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true")) {

					// When the grade's member level differs from the member's,
					// dealMsLevelRuleInstance is asked to record the level change with type 0; its
					// failure is only logged and the level is still written.
					if (!retMember.getLevelId().equals(grade.getMemberLevelId())) {
						try {
							// 规则实例化
							String resultStr;
							Map<String, String> levelParam = new HashMap<String, String>();
							levelParam.put("oldLevel", retMember.getLevelId());
							levelParam.put("newLevel", grade.getMemberLevelId());
							levelParam.put("reason", "购买超级会员时,级别修改");
							levelParam.put("type", "0");
							levelParam.put("memberId", retMember.getId());

							resultStr = HttpClientUtils.postMethod("dealMsLevelRuleInstance", levelParam);
							BodyContext<Map<String, String>> pkg = JSON.parseObject(resultStr,
									new TypeReference<BodyContext<Map<String, String>>>() {
									}, new Feature[0]);
							if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
								LOG.error("规则实例化失败：" + pkg.getPackageHead().getReturnMsg());
							}
						} catch (Exception e) {
							LOG.error("规则实例化失败,{}", e);
						}
					}

					msMemberDefList.add(grade.getMemberLevelId());
					msMemberDefList.add(memberId);
					// 新版超级会员
					DataBaseHelper.save(connMysql, "msMemberDef.update.forsuper.level", msMemberDefList.toArray());
					// The same argument array updates MySQL and the local H2 copy, so the POS sees
					// the new super fields, and MEMBER_FLUSH is raised as well.
					DataBaseHelper.save(connH2DB, "msMemberDef.update.forsuper.level", msMemberDefList.toArray());

					// With hc.to.yz.flag on, the level change is posted to
					// posUpdateMemberLevelSynYZ. An exception from this call propagates to the
					// settlement's rollback, whereas a reply code other than 0000 is only logged.
					if (Global.getSystemParam("hc.to.yz.flag", "false").equals("true")) {

						Map<String, String> erpSynYzMap = new HashMap<>();
						erpSynYzMap.put("levelId", grade.getMemberLevelId());
						erpSynYzMap.put("memberId", currentInstance.getMemberId());
						String returnStr = HttpClientUtils.postMethod("posUpdateMemberLevelSynYZ", erpSynYzMap);
						BodyContext<Map<String, String>> pkg = JSON.parseObject(returnStr,
								new TypeReference<BodyContext<Map<String, String>>>() {
								}, new Feature[0]);
						if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
							LOG.error("POS 购买超级会员变更会员等级同步有赞失败2：" + pkg.getPackageHead().getReturnMsg());
						}
					}

					Global.MEMBER_FLUSH = true;
				} else {
					// Without multi-price, the update uses msMemberDef.update.forsuper and leaves
					// the level untouched.
					msMemberDefList.add(memberId);
					// 旧版超级会员
					DataBaseHelper.save(connMysql, "msMemberDef.update.forsuper", msMemberDefList.toArray());
					DataBaseHelper.save(connH2DB, "msMemberDef.update.forsuper", msMemberDefList.toArray());
					Global.MEMBER_FLUSH = true;
				}
			}

			String validTime = null;
			// Immediate activation writes periods now, also for a chained instance whose
			// effectiveDate may lie in the future; the returned start~end text is put on the grade
			// for the settlement response. Other activation modes wait for
			// dealSuperMemberAccountPeriodAndBalance to activate the instance on first use.
			if ("immediately".equals(activeMode)) {
				validTime = EnableMsSuperMemberInstance(connMysql, insertInstance);
				if (validTime == null) {
					result = false;
				} else {
					result = true;
					grade.setValidTime(validTime);
				}
			}
		}
		return result.booleanValue();
	}

	/**
	 * 激活超级会员实例，生成超级会员账期列表
	 * 
	 * @return 有效期（生效日期~失效日期），未生成账期时为 null
	 */
	public static String EnableMsSuperMemberInstance(Connection connMysql, MsSuperMemberInstance instance)
			throws Exception {
		// Activates an instance: builds its period rows, batch-inserts them, then updates the
		// instance with the effective date, invalidate date and status effective. The invalidate
		// date is also set on the passed object, which refundSuperMember relies on when moving
		// following instances. Returns effectiveDate~invalidateDate, or null with nothing written
		// when the unit and mode give no periods.
		String result = null;
		JSONObject obj = new JSONObject();
		JSONObject objReturn = pVvalideMsSuperMemberAccountList(instance, obj);
		if (null == objReturn) {
			return null;
		}

		// The period rows come back through obj, filled by pCreateMsSuperMemberAccountList; the
		// returned object is only tested for null.
		Object[][] accountList = (Object[][]) obj.get("accountList");
		if (accountList != null && accountList.length > 0) {
			// Rows are inserted in one batch on the caller's connection, and nothing is committed
			// here.
			DataBaseHelper.batchSave(connMysql, "MsSuperMemberAccountList.insert", accountList);

			LOG.error("effectiveDate:{},invalidateDate:{}", obj.get("effectiveDate"), obj.get("invalidateDate"));
			// 更新超级会员实例状态为生效
			String effectiveDate = obj.getString("effectiveDate");
			String invalidateDate = obj.getString("invalidateDate");

			// 设置当前操作用户
			User currentUser = (User) Global.getContext("currentUser");
			List<Object> insertInstanceList = new ArrayList<Object>();
			insertInstanceList.add(effectiveDate);
			insertInstanceList.add(invalidateDate);
			insertInstanceList.add("effective");
			insertInstanceList.add(currentUser.getId());
			insertInstanceList.add(Global.getCurDateTime());
			insertInstanceList.add(instance.getId());

			result = effectiveDate + "~" + invalidateDate;
			DataBaseHelper.save(connMysql, "msSuperMemberInstance.update", insertInstanceList.toArray());
			// invalidateDate has the form yyyy-MM-dd 23:59:59 and is parsed with
			// DateUtils.DATA_TIME_PATTERN.
			instance.setInvalidateDate(DateUtils.strToDate(invalidateDate, DateUtils.DATA_TIME_PATTERN));
		} else {
			result = null;
		}
		return result;

	}

	/**
	 * 校验有效期与账期配置，并生成超级会员账期列表
	 */
	private static JSONObject pVvalideMsSuperMemberAccountList(MsSuperMemberInstance instance, JSONObject res)
			throws Exception {
		// Checks that unit and account mode fit before any period is built: month needs bymonth
		// and year needs byyear, both defaulting a missing step to 1, while day accepts byday or
		// single and needs a step. A missing count or a mismatched pair throws with a message. An
		// unknown unit, or day with a mode other than bymonth, byday or single, returns null.
		if (instance.getValidateCount() == null) {
			throw new Exception("超级会员有效期数量不能为空,请确认配置！");
		}
		if ("month".equals(instance.getValidateUnit())) {
			if (!"bymonth".equals(instance.getAccountMode())) {
				throw new Exception("超级会员有效期单位为月份,账期模式只能是按月,请确认配置！");
			} else {
				if (instance.getAccountModeStep() != null) {
					instance.getAccountModeStep();
				} else {
					instance.setAccountModeStep(Long.valueOf(1L));
				}
				return pCreateMsSuperMemberAccountList(instance, res);
			}
		} else if ("day".equals(instance.getValidateUnit())) {
			if ("bymonth".equals(instance.getAccountMode())) {
				throw new Exception("超级会员有效期单位为天数,账期模式只能按天或单账期,请确认配置！");
			} else if (("byday".equals(instance.getAccountMode())) || ("single".equals(instance.getAccountMode()))) {
				// byday and single both need a step; single then ignores it and uses validateCount
				// as the length of its one period.
				if (instance.getAccountModeStep() == null) {
					throw new Exception("超级会员按天账期模式,账期步长不能为空！");
				}
				return pCreateMsSuperMemberAccountList(instance, res);
			}
		} else if ("year".equals(instance.getValidateUnit())) {
			if (!"byyear".equals(instance.getAccountMode())) {
				throw new Exception("超级会员有效期单位为年份,账期模式只能是按年,请确认配置！");
			} else {
				if (instance.getAccountModeStep() != null) {
					instance.getAccountModeStep();
				} else {
					instance.setAccountModeStep(Long.valueOf(1L));
				}
				return pCreateMsSuperMemberAccountList(instance, res);
			}
		}
		return null;
	}



    /**
     * Builds the period rows and the instance's date range. countAccount is validateCount ÷ step,
     * or 1 for single, and byday adds one shorter period for the remainder. Month unit, count 12,
     * step 1 gives 12 monthly periods; byday count 10, step 3 gives three 3-day periods plus one
     * 1-day period. Each stored end is the day before the next start at 23:59:59, and the last end
     * becomes invalidateDate.
     */
    private static JSONObject pCreateMsSuperMemberAccountList(MsSuperMemberInstance instance, JSONObject res) throws Exception {

        long countAccount = 1;
        if (!instance.getAccountMode().equals("single")) {
            countAccount =  (long)Math.floor(instance.getValidateCount() / instance.getAccountModeStep());
        }
        User currentUser = (User) Global.getContext("currentUser");
        // days is computed before the array is sized, because the remainder period needs its own
        // slot.
        long days = getCanLastAccountDays(instance);
        int tempCountAccount = Integer.parseInt(String.valueOf(countAccount));
        if (days != 0) {
            tempCountAccount = tempCountAccount + 1;
        }
        Object[][] accountList = new Object[tempCountAccount][];

        // The start is now unless the instance already has an effectiveDate, as after chaining or
        // refund re-chaining. effectiveDateStr, stored on every row and on the instance, keeps the
        // time of day.
        Date dateTime = new Date();
        Calendar ca = new GregorianCalendar();
        ca.setTime(dateTime);
        boolean has = false;
        Date effectiveDate = ca.getTime();


        if (instance.getEffectiveDate() != null) {
            has=true;
            effectiveDate = instance.getEffectiveDate();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String effectiveDateStr = sdf.format(effectiveDate);
        String accountId = null;
        String accountStartDate = null;
        String accountEndDate = null;
        String accountEndDateTemp = null;
        String invalidateDate = null;


        Integer accountDay = instance.getAccountDay();

        // The bymonth cut-over compares today's day of month from Global.getCurDD(), not the day
        // of the start date.
        Integer currOfMonthDay = Integer.parseInt(Global.getCurDD());
        // A null or zero step falls back to 1 for the date arithmetic.
        int step = 1;
        if (instance.getAccountModeStep() != null && instance.getAccountModeStep() != 0l) {
            step = instance.getAccountModeStep().intValue();
        }

        for (int i = 0; i < countAccount; i++) {

            // The first period starts at midnight of the effective date; each later one starts at
            // the previous raw end date, which has no time part.
            if (i == 0) {
                Calendar cad = new GregorianCalendar();
                cad.setTime(effectiveDate);
                cad.set(cad.SECOND, 0);
                cad.set(cad.MINUTE, 0);
                cad.set(cad.HOUR_OF_DAY, 0);
                cad.set(cad.MILLISECOND, 0);

                accountStartDate = sdf.format(cad.getTime());
            } else {
                accountStartDate = accountEndDate;
            }

            if ("bymonth".equals(instance.getAccountMode())) {
                if (null != accountDay) {

                    if (i == 0) {

                        // With an account day, the first monthly period ends on that day. If today
                        // is the 5th and accountDay is 20, it ends on the 20th of the start month;
                        // if today is the 25th and the step is 1, it ends on the 20th of the
                        // following month.
                        if (currOfMonthDay < accountDay) {
                            String year = accountStartDate.substring(0, 4);
                            String month = accountStartDate.substring(5, 7);
                            // accountDay is zero-padded to two digits, so 5 becomes 05 in the date
                            // text.
                            accountEndDate = year + "-" + month + "-" + (accountDay < 10 ? "0" + accountDay : accountDay);

                        } else {
                            // addDate returns a date-only yyyy-MM-dd string, so the substrings
                            // read the year at 0–4 and the month at 5–7.
                            accountEndDate = addDate("month", accountStartDate, step);
                            LOG.error("accountEndDate = {}", accountEndDate);

                            String accountEndDateStrY = accountEndDate.substring(0, 4);
                            String accountEndDateMonth = accountEndDate.substring(5, 7);
                            accountEndDate = accountEndDateStrY + "-" + accountEndDateMonth + "-" + (accountDay < 10 ? "0" + accountDay : accountDay);
                        }

                    } else {
                        // Later ends are step months after the previous end, so the account day
                        // carries over from the first end.
                        accountEndDate = addDate("month", accountStartDate, step);
                    }
                } else {
                    // Without an account day, each monthly period ends step months after its
                    // start.
                    accountEndDate = addDate("month", accountStartDate, step);
                }

            }

            // byday and byyear add step days or step years per period.
            if ("byday".equals(instance.getAccountMode())) {
                accountEndDate = addDate("day", accountStartDate, step);
            }

            if ("byyear".equals(instance.getAccountMode())) {
                accountEndDate = addDate("year", accountStartDate, step);
            }

            // single makes one period of validateCount days from the effective date.
            if ("single".equals(instance.getAccountMode())) {
                accountEndDate = addDate("day", accountStartDate, instance.getValidateCount().intValue());
            }


            // accountId is the start date text without the time.
            accountId = accountStartDate.substring(0, 10);
            LOG.error("accountId = {}", accountId);
            // The stored end is one day before the raw end, at 23:59:59. A period starting on the
            // 1st with a one-month step stores the last day of that month at 23:59:59, and the
            // next one starts on the 1st of the following month.
            accountEndDateTemp = addDate("day", accountEndDate, -1) + " 23:59:59";
            // Without a remainder period, the last regular period's end is the instance's
            // invalidate date.
            if (i == countAccount - 1) {
                invalidateDate = accountEndDateTemp;
            }

            // Seventeen values in the order of MsSuperMemberAccountList.insert; positions 7 and 8
            // both receive the full consumeLimit and position 9 receives 0.
            accountList[i] = new Object[17];
            accountList[i][0] = PosUtils.getSequence(8);
            accountList[i][1] = instance.getSuperGradeId();
            accountList[i][2] = instance.getId();
            accountList[i][3] = instance.getMemberId();
            accountList[i][4] = accountId;
            accountList[i][5] = accountStartDate;
            accountList[i][6] = accountEndDateTemp;
            accountList[i][7] = instance.getConsumeLimit();
            accountList[i][8] = instance.getConsumeLimit();
            accountList[i][9] = 0;
            accountList[i][10] = effectiveDateStr;
            accountList[i][11] = currentUser.getId();
            accountList[i][12] = Global.getCurDateTime();
            accountList[i][13] = currentUser.getId();
            accountList[i][14] = Global.getCurDateTime();
            accountList[i][15] = null;
            accountList[i][16] = 0;

        }


        // Remainder period: it starts the day after the last regular period's stored end, lasts
        // days days and ends at 23:59:59, and its end replaces invalidateDate. With count 10 and
        // step 3 starting on day 1, the regular periods end on days 3, 6 and 9 and the extra one
        // covers day 10 only.
        if (days != 0) {
            int j = (int) countAccount;
            // Position 6 holds text like yyyy-MM-dd 23:59:59; addDate reads only its date part.
            Object accountStartDateTemp = accountList[j - 1][6];
            //原始倒数第二个账户的账期结束日期往后推一天，作为最后一个账户的账期起始日期
            accountStartDateTemp = addDate("day", accountStartDateTemp.toString(), 1);
            // End of the remainder period: start plus days, then back one day at 23:59:59, so days
            // = 1 gives a period ending on its own start date.
            accountEndDateTemp = addDate("day", accountStartDateTemp.toString(), (int) days);
            accountEndDateTemp = addDate("day", accountEndDateTemp, -1) + " 23:59:59";

            invalidateDate = accountEndDateTemp;
            // The remainder period's limit comes from getCanLastAccountConsumeLimit, and its row
            // reuses the accountId of the last regular period.
            long lastConsumeLimit = getCanLastAccountConsumeLimit(instance, days);

            accountList[j] = new Object[17];
            accountList[j][0] = PosUtils.getSequence(8);
            accountList[j][1] = instance.getSuperGradeId();
            accountList[j][2] = instance.getId();
            accountList[j][3] = instance.getMemberId();
            accountList[j][4] = accountId;
            accountList[j][5] = accountStartDateTemp;
            accountList[j][6] = accountEndDateTemp;
            accountList[j][7] = lastConsumeLimit;
            accountList[j][8] = lastConsumeLimit;
            accountList[j][9] = 0;
            accountList[j][10] = effectiveDateStr;
            accountList[j][11] = currentUser.getId();
            accountList[j][12] = Global.getCurDateTime();
            accountList[j][13] = currentUser.getId();
            accountList[j][14] = Global.getCurDateTime();
            accountList[j][15] = null;
            accountList[j][16] = 0;

        }
        // The results are copied into res, which the caller passed in and reads the period rows
        // from.
        JSONObject restmp = new JSONObject();
        restmp.put("effectiveDate", effectiveDateStr);
        restmp.put("invalidateDate", invalidateDate);
        restmp.put("accountList", accountList);
        res.putAll(restmp);
        return res;
    }

    /**
     * Only byday leaves a remainder: validateCount modulo step, so 10 % 3 gives 1. Every other
     * mode returns 0 and no extra period is built.
     */
    private static long getCanLastAccountDays(MsSuperMemberInstance instance) {

        if (instance.getAccountMode().equals("byday")) {
            long days = instance.getValidateCount() % instance.getAccountModeStep();
            return days;
        }
        return 0;
    }

    /**
     * Prorates the limit by days: consumeLimit ÷ step in long division, times days, so limit
     * 10000, step 3 and one day give 3333 × 1 = 3333. It is reached only for byday, so the first
     * branch does not apply in practice.
     */
    private static long getCanLastAccountConsumeLimit(MsSuperMemberInstance instance, long days) {

        if (instance.getAccountMode() == "bymonth") {
            return instance.getConsumeLimit();
        }

        long re = (instance.getConsumeLimit() / instance.getAccountModeStep()) * days;
        return re;
    }


    /**
     * Shifts a yyyy-MM-dd date by n years, months or days and returns yyyy-MM-dd.
     * DateFormat.parse(String) need not consume the whole text, so a value with a trailing time
     * also parses and the time is dropped. A null type means days, any other unknown type returns
     * the date unchanged, and an unparsable input returns null.
     */
    public static String addDate(String type, String s, int n) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cd = Calendar.getInstance();

            cd.setTime(sdf.parse(s));
            if (type != null) {
                if ("year".equals(type)) {
                    cd.add(Calendar.YEAR, n);
                }
                if ("month".equals(type)) {
                    // Calendar.add clamps to the month's last day, so the 31st plus one month in a
                    // 30-day month gives the 30th.
                    cd.add(Calendar.MONTH, n);
                }
                if ("day".equals(type)) {
                    cd.add(Calendar.DATE, n);
                }
            } else {
                cd.add(Calendar.DATE, n);
            }
            String res = sdf.format(cd.getTime());
            return res;
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * 根据门店Id获取该门店超级会员列表
     */
    public static String querySuperMemberByOfficeId(String memberCondition, String startDate, String endDate) {
        // Lists instances sold by the current office. An empty condition becomes ALL, and that
        // value fills three placeholders followed by the start and end dates. validTime text is
        // derived as in queryMsSupperMember; an empty list is still a success, and only an
        // exception gives the error result.
        Connection connMysql = null;
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            User currentUser = (User) Global.getContext("currentUser");

            if (memberCondition == null || "".equals(memberCondition)) {
                memberCondition = "ALL";
            }

            List<MsSuperMemberInstance> msSuperMemberInstanceList = DataBaseHelper.queryAll(connMysql, MsSuperMemberInstance.class,
                    "MsSuperMemberInstanceByOfficeId.query", new Object[]{currentUser.getOfficeId(), memberCondition, memberCondition, memberCondition, startDate, endDate});

            if (msSuperMemberInstanceList != null && msSuperMemberInstanceList.size() > 0) {
                for (int i = 0; i < msSuperMemberInstanceList.size(); i++) {
                    String validTime = "";
                    if ("month".equals(msSuperMemberInstanceList.get(i).getValidateUnit())) {
                        validTime = "个月";
                    }
                    if ("day".equals(msSuperMemberInstanceList.get(i).getValidateUnit())) {
                        validTime = "天";
                    }
                    if ("year".equals(msSuperMemberInstanceList.get(i).getValidateUnit())) {
                        validTime = "年";
                    }

                    msSuperMemberInstanceList.get(i).setValidTime(msSuperMemberInstanceList.get(i).getValidateCount() + validTime);
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("获取超级会员购买数据成功", msSuperMemberInstanceList));


        } catch (Exception e) {
            LOG.error("获取超级会员购买数据失败：", e);
            try {
                DbUtils.close(connMysql);
            } catch (SQLException e1) {
                LOG.error("关闭数据库连接失败：", e1);
            }

        } finally {
            try {
                DbUtils.close(connMysql);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("获取超级会购买员数据失败"));
    }


    /**
     * Finds the member by id first and, when that finds nothing or the id is blank, by the
     * condition text bound to three placeholders of msmemberByNoOrMobileNo.query; the first row
     * found is used. It returns the member and its super-member info rows, or an error for an
     * unknown member. An H2 connection is opened and closed, but every query runs on MySQL.
     */
    public static String querySuperMemberInfo(String msMemberCond, String memberId) {
        Connection connMysql = null;
        Connection H2DBconn = null;
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            H2DBconn = DataBaseHelper.getLocalH2DBConn();
            List<MsMemberDef> existMemberList = null;
            if (!StringUtils.isNullOrEmpty(memberId)) {

                existMemberList = DataBaseHelper.queryAll(connMysql, MsMemberDef.class, "memberById.query", new Object[]{memberId});
            }

            if (null == existMemberList || existMemberList.isEmpty()) {
                existMemberList = DataBaseHelper.queryAll(connMysql, MsMemberDef.class, "msmemberByNoOrMobileNo.query", new Object[]{msMemberCond, msMemberCond, msMemberCond});
            }

            if (existMemberList == null || existMemberList.isEmpty() || existMemberList.get(0) == null) {
                return JSON.toJSONString(JsonResultFactory.error("会员不存在"));
            }

            List<MsSuperMemberInfo> msSuperMemberInfoList = DataBaseHelper.queryAll(connMysql, MsSuperMemberInfo.class, "MsSuperMemberInfo.query", new Object[]{existMemberList.get(0).getId()});

            Map<String, Object> retMap = new HashMap<String, Object>();
            retMap.put("msMember", existMemberList.get(0));
            retMap.put("msMemberSuperInfo", msSuperMemberInfoList);
            return JSON.toJSONString(JsonResultFactory.success("查询超级会员信息成功", retMap));
        } catch (Exception e) {
            LOG.error("查询超级会员信息失败：", e);
            try {
                DbUtils.close(connMysql);
                DbUtils.close(H2DBconn);
            } catch (SQLException e1) {
                LOG.error("查询超级会员信息失败：", e1);
            }
        } finally {
            try {
                DbUtils.close(connMysql);
                DbUtils.close(H2DBconn);
            } catch (SQLException e) {
                LOG.error("查询超级会员信息失败：", e);
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("查询超级会员信息失败"));
    }

    /**
     * Returns all account periods for a member and instance as a success list; any exception gives
     * the error result.
     */
    public static String querySuperMemberAcctList(String memberId, String buyId) {
        Connection connMysql = null;
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            List<MsSuperMemberAccountList> accountList = DataBaseHelper.queryAll(connMysql, MsSuperMemberAccountList.class, "MsSuperMemberAccountList.all.query", new Object[]{memberId, buyId});
            return JSON.toJSONString(JsonResultFactory.success("查询超级会员账期信息成功", accountList));
        } catch (Exception e) {
            LOG.error("查询超级会员账期信息失败：", e);
            try {
                DbUtils.close(connMysql);
            } catch (SQLException e1) {
                LOG.error("查询超级会员账期信息失败：", e1);
            }
        } finally {
            try {
                DbUtils.close(connMysql);
            } catch (SQLException e) {
                LOG.error("查询超级会员账期信息失败：", e);
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("查询超级会员账期信息失败"));
    }

    /**
     * 获取退卡金额
     */
    public static String refundSuperMemberPayMoney(String memberId, String buyId, String paySalesNo) {

        // Works out the refund offer for an instance. The paid total is read from pay records by
        // sale number: the date-bounded statement when a date can be cut from paySalesNo, the
        // general statement when that fails or finds nothing, and the instance price when both
        // find nothing. oriPayMoney and refundPayMoney both start as that total in display units.
        // Only pos.supermember.refundmoney = 2 on an effective instance prorates the refund by the
        // days left.
        Connection conn = null;
        try {
            conn = DataBaseHelper.getMysqlConn();
            if (StringUtils.isNullOrEmpty(buyId)) {
                return JSON.toJSONString(JsonResultFactory.error("参数错误"));
            }
            //获取超级会员购买记录
            MsSuperMemberInstance msSuperMemberInstance = DataBaseHelper.queryOne(conn, MsSuperMemberInstance.class, "msSuperMemberInstanceById.query", new Object[]{buyId});
            if (msSuperMemberInstance == null) {
                return JSON.toJSONString(JsonResultFactory.error("超级会员记录不存在"));
            }
            BigDecimal payMoneyD = BigDecimal.ZERO;
            //根据新老数据用不同的sql
            String dateString = CommonUtils.getSubstringDate(paySalesNo);
            boolean isSelectSum = false;
            boolean isCutover = false;
            if (StringUtils.isNullOrEmpty(dateString)) {
                isSelectSum = true;
            } else {
                payMoneyD = (BigDecimal) DataBaseHelper.queryOneColumn(conn, "salesPayAllMoney.queryBySalesNo.mysql", new Object[]{paySalesNo, dateString, dateString});
                if (null == payMoneyD) {
                    isSelectSum = true;
                }
            }
            if (isSelectSum) {
                payMoneyD = (BigDecimal) DataBaseHelper.queryOneColumn(conn, "salesPayAllMoney.queryBySalesNo", new Object[]{paySalesNo});
                if (null == payMoneyD) {
                    isCutover = true;
                }
            }
            long payMoney = 0;
            // With no pay record found, the instance price is used as the paid total.
            if (isCutover) {
                //查不到支付金额时取售价
                payMoney = msSuperMemberInstance.getPrice();
            } else {
                payMoney = payMoneyD.longValue();
            }
            //退卡金额计算方式：1 原支付金额；2 生效中的按剩余账期天数折算
            long moneyScale = Global.getMoneyScale();
            Map<String, Object> refundInfo = new HashMap<String, Object>();
            // Display amount: payMoney ÷ moneyScale, floored to two decimals and returned as a
            // float.
            refundInfo.put("oriPayMoney", (float) Math.floor(Double.valueOf(payMoney) / moneyScale * 100.0) / 100.0F);
            refundInfo.put("refundPayMoney", (float) Math.floor(Double.valueOf(payMoney) / moneyScale * 100.0) / 100.0F);

            String refundmoneyType = Global.getPosProperties("pos.supermember.refundmoney", "1");

            // Proration reads the start from MsSuperMemberStartDateById.query and the end from
            // MsSuperMemberEndDateById.query; if either is missing, the full amount is offered.
            if ("2".equals(refundmoneyType) && "effective".equals(msSuperMemberInstance.getInstanceStatus())) {
                //获取账期起始日期
                Date startDate = null;
                MsSuperMemberAccountList msSuperMemberAccountListStart = DataBaseHelper.queryOne(conn,
                        MsSuperMemberAccountList.class, "MsSuperMemberStartDateById.query",
                        new Object[]{memberId, buyId});
                if (null != msSuperMemberAccountListStart) {
                    startDate = msSuperMemberAccountListStart.getAccountStartDate();
                }

                //获取账期结束日期
                Date endDate = null;
                MsSuperMemberAccountList msSuperMemberAccountListEnd = DataBaseHelper.queryOne(conn,
                        MsSuperMemberAccountList.class, "MsSuperMemberEndDateById.query",
                        new Object[]{memberId, buyId});
                if (null != msSuperMemberAccountListEnd) {
                    endDate = msSuperMemberAccountListEnd.getAccountEndDate();
                }
                Date nowDate = new Date();
                // In this mode oriPayMoney is recomputed as a double, with the same two-decimal
                // floor.
                Double refundPayD = Double.valueOf(payMoney) / moneyScale;
                refundInfo.put("oriPayMoney", Math.floor(refundPayD * 100.0) / 100.0);
                if (startDate != null && endDate != null) {
                    if (nowDate.after(startDate)) {
                        // Days are counted inclusively in whole 24-hour steps. A period from day 0
                        // at 00:00 to day 364 at 23:59:59 gives allTimes 365; 265 days and a few
                        // hours after the start, leftTimes is 1 + 99 = 100, so a paid 36500
                        // prorates to 36500 × 100 ÷ 365 = 10000. Before the start date the full
                        // amount stays.
                        long allTimes = 1 + ((endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000));
                        long leftTimes = 1 + ((endDate.getTime() - nowDate.getTime()) / (24 * 60 * 60 * 1000));
                        // leftTimes is capped at allTimes, and a non-positive allTimes makes the
                        // refund 0.
                        if (leftTimes > allTimes) {
                            leftTimes = allTimes;
                        }
                        if (allTimes <= 0) {
                            payMoney = 0;
                        } else {
                            payMoney = payMoney * leftTimes / allTimes;
                        }
                        refundPayD = Double.valueOf(payMoney) / moneyScale;
                    }
                }
                refundInfo.put("refundPayMoney", Math.floor(refundPayD * 100.0) / 100.0);
            }
            //尚未到生效时间或未生效时，附带已发放的优惠券
            if (("effective".equals(msSuperMemberInstance.getInstanceStatus()) && msSuperMemberInstance.getEffectiveDate().after(Global.getCurrentDateTime()))
                    || "ineffective".equals(msSuperMemberInstance.getInstanceStatus())) {
                //优惠卷是否存在
                GoodsTicket goodsTicket = DataBaseHelper.queryOne(conn, GoodsTicket.class, "GoodsTicketByInstanceId.query", new Object[]{buyId, memberId});
                // The coupon from GoodsTicketByInstanceId.query is added only for an ineffective
                // instance or an effective one whose effectiveDate is still ahead.
                if (goodsTicket != null) {
                    refundInfo.put("goodsTicket", goodsTicket);
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("查询超级会员退卡金额成功", refundInfo));
        } catch (Exception e) {
            LOG.error("查询超级会员退卡金额失败：", e);
            try {
                DbUtils.close(conn);
            } catch (SQLException e1) {
                LOG.error("关闭数据库连接失败：", e1);
            }
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("查询超级会员退卡金额失败"));
    }





    /**
     * 超级会员退卡
     *
     * @param guideId
     * @param memberId
     * @param buyId             开通超级会员实例buyId
     * @param realPayMoney      实退金额
     */
    public static String refundSuperMember(String guideId, String memberId, String buyId,
                                           String realPayMoney, String payWay, String remarks, String goodsTicketJson) {

        // Refunds an instance in one MySQL and one H2 transaction. It inserts a mirror instance
        // row with negated amounts and type and status refund, reverses the coupon apportion,
        // marks the original refunded and closes its periods, and writes a negative pay record. It
        // then moves any following immediate instance to start now, points the member at that
        // instance, at a waiting first-use one or at none, and voids coupons and service cards.
        // MySQL is committed before H2; remote syncs run before the commits and only log their
        // failures.
        Connection conn = null;
        Connection connH2DB = null;
        try {

            if (StringUtils.isNullOrEmpty(buyId)) {
                return JSON.toJSONString(JsonResultFactory.error("参数错误"));
            }
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            // The shift check runs on H2 before MySQL is opened; any result other than
            // CHECK_SUCCESS is returned as is.
            String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
            if (!sRet.equals("CHECK_SUCCESS")) {
                return sRet;
            }
            conn = DataBaseHelper.getMysqlConn();
            GoodsTicket goodsTicket = null;
            // A coupon JSON from the client switches the apportion reversal to restoring the
            // purchase coupon.
            if (!StringUtils.isNullOrEmpty(goodsTicketJson)) {
                goodsTicket = JSON.parseObject(goodsTicketJson, GoodsTicket.class);
            }
            // 校验超级(年费)会员记录是否存在
            MsSuperMemberInstance msSuperMemberInstance = DataBaseHelper.queryOne(conn, MsSuperMemberInstance.class,
                    "msSuperMemberInstanceById.query", new Object[]{buyId});
            if (msSuperMemberInstance == null) {
                return JSON.toJSONString(JsonResultFactory.error("超级会员记录不存在"));
            }
            // Only effective or ineffective instances can be refunded; a second refund of the same
            // instance stops here, since the original is marked refund below.
            if (!"effective".equals(msSuperMemberInstance.getInstanceStatus())
                    && !"ineffective".equals(msSuperMemberInstance.getInstanceStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("超级会员状态不正确，请确认是否已退卡"));
            }
            // A blank refund amount is treated as 0, which gives a zero-value pay record.
            if (StringUtils.isNullOrEmpty(realPayMoney)) {
                realPayMoney = "0";
            }
            User currentUser = (User) Global.getContext("currentUser");
            // id is the refund instance's id and payRefundSalesNo the refund sale number, both new
            // sequence values.
            String id = PosUtils.getSequence(8);
            String payRefundSalesNo = PosUtils.getSequence(8);
            // 退卡实例记录
            List<Object> insertInstanceList = new ArrayList<Object>();
            Date now = new Date();

            // Positions follow msSuperMemberInstance.insert as in saveSuperMemberInstance, with
            // the original instance id at position 4. Position 7 is the negated refund amount, so
            // 15000 becomes −15000, and it is read back for the mall sync.
            insertInstanceList.add(id);
            insertInstanceList.add(payRefundSalesNo);
            insertInstanceList.add(memberId);
            insertInstanceList.add(null);
            insertInstanceList.add(msSuperMemberInstance.getId());
            insertInstanceList.add(null);
            insertInstanceList.add(guideId);
            insertInstanceList.add(-SybUtil.stringToLong(realPayMoney));
            insertInstanceList.add(now);
            insertInstanceList.add(msSuperMemberInstance.getEffectiveDate());
            insertInstanceList.add(now);
            insertInstanceList.add(currentUser.getOfficeId());
            insertInstanceList.add(0);
            // Coupon money is negated, or 0 when the original had none.
            if (msSuperMemberInstance.getTicketMoney() != null) {
                insertInstanceList.add(msSuperMemberInstance.getTicketMoney().longValue() * -1L);
            } else {
                insertInstanceList.add(0);
            }


            if (!"0".equals(realPayMoney)) {
            }
            // 查询券分账
            MsSuperMemberInstanceTicketApportion msSuperMemberInstanceTicketApportion = DataBaseHelper.queryOne(conn,
                    MsSuperMemberInstanceTicketApportion.class, "MsSuperMemberInstanceTicketApportionByIntanceId.query",
                    new Object[]{memberId, msSuperMemberInstance.getId()});
            // Without an apportion row for the original instance, nothing about the purchase
            // coupon is reversed here; coupons issued by the instance are still voided further
            // down.
            if (msSuperMemberInstanceTicketApportion != null) {
                List<Object> apportionList = new ArrayList<Object>();
                // 如果是自定义价格，使用改变比例计算分账
                BigDecimal oriPrice = BigDecimal.ZERO;
                BigDecimal rePrice = BigDecimal.ZERO;
                BigDecimal diffRatio = BigDecimal.ONE;
                LOG.error("goodsTicket,{}", goodsTicket);
                // Without a coupon JSON only the ratio changes. With one, the purchase coupon is
                // restored through GoodsTicketService.refundTicket, the coupon issued to this
                // instance is reset to 01 and synced to the mall, and
                // GoodsTicketSynPrmUtils.addTicket reports the restored coupon.
                if (goodsTicket == null) {
                    // 按实退金额与原价的比例修改原分账金额
                    if (msSuperMemberInstance.getPrice() != null) {
                        oriPrice = new BigDecimal(msSuperMemberInstance.getPrice().longValue());
                    }
                    if (!StringUtils.isNullOrEmpty(realPayMoney)) {
                        rePrice = new BigDecimal(realPayMoney);
                    }

                    if (oriPrice != rePrice) {
                        if (rePrice.compareTo(oriPrice) > 0) {
                            rePrice = oriPrice;
                        }
                        if (rePrice.compareTo(BigDecimal.ZERO) == 0) {
                            diffRatio = BigDecimal.ZERO;
                        } else {
                            diffRatio = rePrice.divide(oriPrice, 2, BigDecimal.ROUND_DOWN);
                        }
                    }
                } else {
                    //回退主动出券，把原来券的状态回退
                    GoodsTicketService.refundTicket(msSuperMemberInstanceTicketApportion.getTicketId(), conn);
                    // 把新出券的券号置为无效
                    GoodsTicket reGoodsTicket = DataBaseHelper.queryOne(conn, GoodsTicket.class,
                            "SuperGoodsTicket.query", new Object[]{msSuperMemberInstance.getId()});
                    if (null != reGoodsTicket) {
                        reGoodsTicket.setStatus("01");
                        // 有赞同步更新
                        YouZanGoodsTicketService.updateTicketStatusSynToYouZan(reGoodsTicket, memberId,payRefundSalesNo);
                    }
                    // 推送促销处理退券
                    GoodsTicketSynPrmUtils.addTicket(msSuperMemberInstanceTicketApportion.getTicketId());
                }
                // The reversal apportion row is tied to the new refund instance id and carries
                // each original amount negated and multiplied by diffRatio, so brand money 250
                // with ratio 0.50 becomes −125; the ratios are copied unchanged.
                apportionList.add(PosUtils.getSequence(8));
                apportionList.add(id);
                apportionList.add(memberId);
                apportionList.add(msSuperMemberInstanceTicketApportion.getTicketId());
                // A null original amount stays null instead of becoming 0.
                BigDecimal discountMoney = msSuperMemberInstanceTicketApportion.getDiscountMoney() != null
                        ? msSuperMemberInstanceTicketApportion.getDiscountMoney().negate() : null;
                if (discountMoney != null && diffRatio != null) {
                    discountMoney = discountMoney.multiply(diffRatio);
                }
                apportionList.add(discountMoney);
                apportionList.add(msSuperMemberInstanceTicketApportion.getBrandId());
                apportionList.add(msSuperMemberInstanceTicketApportion.getBrandRadio());
                BigDecimal brandMoney = null;
                if (diffRatio != null && msSuperMemberInstanceTicketApportion.getBrandMoney() != null) {
                    brandMoney = msSuperMemberInstanceTicketApportion.getBrandMoney().negate().multiply(diffRatio);
                }
                apportionList.add(brandMoney);
                apportionList.add(msSuperMemberInstanceTicketApportion.getProviderId());
                apportionList.add(msSuperMemberInstanceTicketApportion.getProviderRadio());
                BigDecimal providerMoney = null;
                if (diffRatio != null && msSuperMemberInstanceTicketApportion.getProviderMoney() != null) {
                    providerMoney = msSuperMemberInstanceTicketApportion.getProviderMoney().negate().multiply(diffRatio);
                }
                apportionList.add(providerMoney);
                apportionList.add(msSuperMemberInstanceTicketApportion.getCompanyRadio());
                BigDecimal companyMoney = null;
                if (diffRatio != null && msSuperMemberInstanceTicketApportion.getCompanyMoney() != null) {
                    companyMoney = msSuperMemberInstanceTicketApportion.getCompanyMoney().negate().multiply(diffRatio);
                }
                apportionList.add(companyMoney);
                apportionList.add(currentUser.getId());
                apportionList.add(now);
                apportionList.add(currentUser.getId());
                apportionList.add(now);
                apportionList.add(remarks);
                apportionList.add("0");
                DataBaseHelper.save(conn, "MsSuperMemberInstanceTicketApportion.insert", apportionList.toArray());
            }

            // Both the sale type and the status positions get refund, matching where
            // saveSuperMemberInstance writes salesType and status.
            insertInstanceList.add("refund");
            insertInstanceList.add("refund");
            insertInstanceList.add(null);
            insertInstanceList.add(msSuperMemberInstance.getSuperGradeId());
            insertInstanceList.add(msSuperMemberInstance.getGradeName());
            // The grade price is stored as a negated long, so 39900 becomes −39900; an empty price
            // stores 0.
            String groadPrice = "0";
            if (!StringUtils.isNullOrEmpty(msSuperMemberInstance.getGradePrice())) {
                groadPrice = String.valueOf(Long.parseLong(msSuperMemberInstance.getGradePrice()) * -1);
            }
            insertInstanceList.add(groadPrice);
            insertInstanceList.add(msSuperMemberInstance.getConsumeLimit());
            insertInstanceList.add(msSuperMemberInstance.getOutLimitScale());
            insertInstanceList.add(msSuperMemberInstance.getActiveMode());
            insertInstanceList.add("pos");
            insertInstanceList.add(msSuperMemberInstance.getBuyStartDate());
            insertInstanceList.add(msSuperMemberInstance.getBuyEndDate());
            insertInstanceList.add(msSuperMemberInstance.getValidateUnit());
            insertInstanceList.add(msSuperMemberInstance.getValidateCount());
            insertInstanceList.add(msSuperMemberInstance.getAccountMode());
            insertInstanceList.add(msSuperMemberInstance.getAccountModeStep());
            insertInstanceList.add(msSuperMemberInstance.getIsComeOn());
            insertInstanceList.add(msSuperMemberInstance.getIsBreak());
            insertInstanceList.add(msSuperMemberInstance.getDescription());
            insertInstanceList.add(msSuperMemberInstance.getAccountDay());
            insertInstanceList.add(currentUser.getId());
            insertInstanceList.add(now);
            insertInstanceList.add(currentUser.getId());
            insertInstanceList.add(now);
            insertInstanceList.add(remarks);
            insertInstanceList.add("0");

            // The refund row is inserted after the apportion reversal, both on the MySQL
            // transaction.
            DataBaseHelper.save(conn, "msSuperMemberInstance.insert", insertInstanceList.toArray());
            // 源实例更改失效日期和类型
            List<Object> insertInstanceListOri = new ArrayList<Object>();
            // The original keeps its dates but its status becomes refund, and
            // MsSupermemberAccountListAfter.update then closes its periods as of now.
            insertInstanceListOri.add(msSuperMemberInstance.getEffectiveDate());
            insertInstanceListOri.add(msSuperMemberInstance.getInvalidateDate());
            insertInstanceListOri.add("refund");
            insertInstanceListOri.add(currentUser.getId());
            insertInstanceListOri.add(Global.getCurDateTime());
            insertInstanceListOri.add(buyId);

            DataBaseHelper.save(conn, "msSuperMemberInstance.update", insertInstanceListOri.toArray());

            // 更新该实例的账期日期
            DataBaseHelper.update(conn, "MsSupermemberAccountListAfter.update", buyId, now);
            // order_head增加会员卡费支付信息
            GoodsSales salesInfo = new GoodsSales();

            // The refund pay record carries only the negated amount and member id, under the new
            // refund sale number and the given payWay.
            salesInfo.setRealPay(-SybUtil.stringToLong(realPayMoney));
            salesInfo.setMemberId(memberId);
            GoodsBaseUtils.saveGoodsSalesPay(connH2DB, conn, salesInfo, payRefundSalesNo, false, payWay,
                    "supermember", "", "", "", "", "");

            // 查询该会员当前的下一个账期
            MsSuperMemberAccountList nextSuperMemberAccountList = DataBaseHelper.queryOne(conn, MsSuperMemberAccountList.class,
                    "MsSuperMemberAcctlistByMemberIdNext.query", new Object[]{memberId, msSuperMemberInstance.getInvalidateDate()});
            // 如果有下一个会员记录，判断是否即刻生效激活，如有，则置为该实例的有效期，否则不动
            boolean isNextInstanceActive = false;
            MsSuperMemberInstance nextInstanceHasAccout = null;
            // Re-chaining: the first period after the original's invalidate date identifies the
            // next instance. If that one activates immediately and has not started, its periods
            // are closed and rebuilt from the later of now and the original's effective date.
            // Every further immediate instance then restarts at midnight after the previous one's
            // new invalidate date. So a refund on day 40 of an instance running to day 365, with
            // the next planned from day 366, makes the next one start on day 40.
            if (nextSuperMemberAccountList != null) {
                nextInstanceHasAccout = DataBaseHelper.queryOne(conn, MsSuperMemberInstance.class,
                        "msSuperMemberInstanceById.query", new Object[]{nextSuperMemberAccountList.getBuyId()});
                // Only an immediate instance whose effective date is still ahead of now is moved;
                // one already running is left as it is.
                if (nextInstanceHasAccout != null && "immediately".equals(nextInstanceHasAccout.getActiveMode())
                        && now.before(nextInstanceHasAccout.getEffectiveDate())) {
                    isNextInstanceActive = true;
                    // newEffectiveDate is the original's effective date while now is before it,
                    // and now otherwise.
                    Date newEffectiveDate = msSuperMemberInstance.getEffectiveDate();
                    if (now.after(newEffectiveDate)) {
                        newEffectiveDate = now;
                    }
                    DataBaseHelper.update(conn, "MsSupermemberAccountListAfter.update", nextInstanceHasAccout.getId(), now);
                    // 设置新的账期日期
                    nextInstanceHasAccout.setEffectiveDate(newEffectiveDate);
                    // Clearing invalidateDate lets activation compute a fresh one.
                    nextInstanceHasAccout.setInvalidateDate(null);
                    // 计算失效日期
                    String validTime = EnableMsSuperMemberInstance(conn, nextInstanceHasAccout);
                    if (validTime == null) {
                        // A failed re-activation returns an error before any commit.
                        return JSON.toJSONString(JsonResultFactory.error("计算超级会员账期出错"));
                    }
                    List<MsSuperMemberInstance> instanceList = DataBaseHelper.queryAll(conn, MsSuperMemberInstance.class,
                            "MsSuperMemberlist.queryByEffectiveDate", new Object[]{memberId, msSuperMemberInstance.getInvalidateDate()});
                    if (CommonUtils.isNotEmptyForList(instanceList)) {
                        Date lastInvalidateDate = nextInstanceHasAccout.getInvalidateDate();
                        for (MsSuperMemberInstance instance : instanceList) {
                            // Only immediate instances still in the future are moved; each one's
                            // new invalidateDate, set on the object by
                            // EnableMsSuperMemberInstance, becomes the anchor for the next one.
                            if (lastInvalidateDate != null && "immediately".equals(instance.getActiveMode())
                                    && now.before(instance.getEffectiveDate())) {
                                DataBaseHelper.update(conn, "MsSupermemberAccountListAfter.update", instance.getId(), now);
                                // 设置新的账期日期
                                LocalDateTime localDate = DateUtils.dateToLocalDateTime(lastInvalidateDate).toLocalDate().plusDays(1).atTime(LocalTime.MIN);
                                // The new start is midnight of the day after the previous new
                                // invalidate date, so an end on the 9th at 23:59:59 gives a start
                                // on the 10th at 00:00.
                                instance.setEffectiveDate(DateUtils.localDateTimeToDate(localDate));
                                instance.setInvalidateDate(null);
                                // 计算失效日期
                                validTime = EnableMsSuperMemberInstance(conn, instance);
                                if (validTime == null) {
                                    return JSON.toJSONString(JsonResultFactory.error("计算超级会员账期出错"));
                                }
                                lastInvalidateDate = instance.getInvalidateDate();
                            }
                        }
                    }

                }
            }
            // 更新会员信息和等级
            String superMemberId = null;
            String superMemberStatus = null;
            String superInstanceId = null;
            Long dealPrice = null;
            String gradePrice = "";
            String saleType = "";
            // The member row is read with msmemberById.queryLock and updated only when it still
            // points at the refunded instance; otherwise its super fields are left alone.
            MsMemberDef msMember = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.queryLock",
                    new Object[]{memberId});
            if (msMember != null && buyId.equals(msMember.getExField14())) {
                // 设置会员信息,如果下一个实例有效的话就置为下一个实例信息
                if (isNextInstanceActive && nextInstanceHasAccout != null) {
                    // Member fields take the re-chained instance as effective, else a first-use
                    // instance still ineffective, else all three stay null, which empties the
                    // member's super fields.
                    superMemberId = nextInstanceHasAccout.getSuperGradeId();
                    superMemberStatus = "effective";
                    superInstanceId = nextInstanceHasAccout.getId();
                    dealPrice = nextInstanceHasAccout.getPrice();
                    gradePrice = nextInstanceHasAccout.getGradePrice();
                    saleType = nextInstanceHasAccout.getSaleType();
                } else {
                    // 查询超级(年费)会员记录，看是否有首次使用激活且未开卡的实例
                    MsSuperMemberInstance nextInstanceFirstuse = DataBaseHelper.queryOne(conn, MsSuperMemberInstance.class,
                            "MsSuperMemberInstanceByMemberIdNext.query", new Object[]{memberId});
                    // A waiting first-use instance becomes the member's current one but stays
                    // ineffective until dealSuperMemberAccountPeriodAndBalance activates it at
                    // checkout.
                    if (nextInstanceFirstuse != null && "firstuse".equals(nextInstanceFirstuse.getActiveMode())
                            && "ineffective".equals(nextInstanceFirstuse.getInstanceStatus())) {
                        superMemberId = nextInstanceFirstuse.getSuperGradeId();
                        superMemberStatus = "ineffective";
                        superInstanceId = nextInstanceFirstuse.getId();
                        dealPrice = nextInstanceFirstuse.getPrice();
                        gradePrice = nextInstanceFirstuse.getGradePrice();
                        saleType = nextInstanceFirstuse.getSaleType();
                    }
                }

                List<Object> msMemberDefList = new ArrayList<Object>();
                msMemberDefList.add(superMemberId);
                msMemberDefList.add(superMemberStatus);
                msMemberDefList.add(superInstanceId);
                // Level column: in multi-price mode an effective re-chained instance supplies its
                // level. Otherwise recalMemberLevel is asked and its levelId used, falling back to
                // the current level when the reply holds none. A failed recalculation ends the
                // refund with an error before any commit. Without multi-price the current level is
                // kept.
                if ("true".equals(Global.getSystemParam("ms.suppermember.multi.price", "false"))) {
                    if ("effective".equals(superMemberStatus)
                            && !StringUtils.isNullOrEmpty(nextInstanceHasAccout.getMemberLevelId())) {
                        msMemberDefList.add(nextInstanceHasAccout.getMemberLevelId());
                    } else {
                        // 重新计算等级
                        Map<String, String> paramsMap = new HashMap<String, String>();
                        paramsMap.put("memberId", memberId);
                        // Level recalculation is a GET request carrying only memberId.
                        String responseString = HttpClientUtils.getMethod("recalMemberLevel", paramsMap);
                        BodyContext<Map<String, String>> resultContext = JSON.parseObject(responseString,
                                new TypeReference<BodyContext<Map<String, String>>>() {
                                }, new Feature[0]);
                        if (null != resultContext && null != resultContext.getPackageHead()
                                && "0000".equals(resultContext.getPackageHead().getReturnCode())
                                && null != resultContext.getPackageBody()) {
                            Map<String, String> serviceMap = resultContext.getPackageBody();
                            if (serviceMap != null && !StringUtils.isNullOrEmpty(serviceMap.get("levelId"))) {
                                msMemberDefList.add(serviceMap.get("levelId"));
                            } else {
                                msMemberDefList.add(msMember.getLevelId());
                            }
                        } else {
                            if (null != resultContext && null != resultContext.getPackageHead()
                                    && !StringUtils.isNullOrEmpty(resultContext.getPackageHead().getReturnMsg())) {
                                LOG.error("计算会员等级失败：" + resultContext.getPackageHead().getReturnMsg());
                            }
                            return JSON.toJSONString(JsonResultFactory.error("退卡修改会员信息失败，请联系管理员"));
                        }
                    }
                } else {
                    msMemberDefList.add(msMember.getLevelId());
                }

                msMemberDefList.add(memberId);
                // 更新会员信息
                DataBaseHelper.save(conn, "msMemberDef.update.forsuper.level", msMemberDefList.toArray());
                // Member fields are written to MySQL and H2 with the same arguments.
                DataBaseHelper.save(connH2DB, "msMemberDef.update.forsuper.level", msMemberDefList.toArray());
                // 如果开启等级同步有赞
                if (Global.getSystemParam("hc.to.yz.flag", "false").equals("true")) {
                    Map<String, String> erpSynYzMap = new HashMap<String, String>();
                    // Index 3 of the argument list is the level id chosen above.
                    erpSynYzMap.put("levelId", (String) msMemberDefList.get(3));
                    erpSynYzMap.put("memberId", memberId);
                    String returnStr = HttpClientUtils.postMethod("posUpdateMemberLevelSynYZ", erpSynYzMap);
                    BodyContext<Map<String, String>> pkg = JSON.parseObject(returnStr, new TypeReference<BodyContext<Map<String, String>>>() {
                    }, new Feature[0]);
                    if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                        LOG.error("POS 购买超级会员变更会员等级同步有赞失败1：" + pkg.getPackageHead().getReturnMsg());
                    }
                }
                // MEMBER_FLUSH is raised once both copies of the member row have changed.
                Global.MEMBER_FLUSH = true;
                // 如果有开卡，则赠卡也生效
                if (!StringUtils.isNullOrEmpty(superInstanceId)
                        && "effective".equals(superMemberStatus)) {
                    // 调用赠送超级会员权益
                    Map<String, String> paramIn = new HashMap<String, String>();
                    // Rewards are requested again only for a re-chained effective instance, with
                    // the refunded instance as oriInsId and the same two flags as first-use
                    // activation. An exception is written by superSendFailLog on the refund
                    // connection and commits with the refund.
                    try {
                        paramIn.put("memberId", memberId);
                        paramIn.put("salesNo", superInstanceId);
                        paramIn.put("superMemberId", superMemberId);
                        paramIn.put("superMemberInstanceId", superInstanceId);
                        paramIn.put("operId", currentUser.getId());
                        paramIn.put("cashierId", currentUser.getId());
                        paramIn.put("departId", currentUser.getOfficeId());
                        paramIn.put("guideId", guideId);
                        paramIn.put("salesChannelId", "POS");
                        paramIn.put("machineId", Global.getMachineId());
                        paramIn.put("cycleId", String.valueOf(Global.getContext("cycleId")));
                        paramIn.put("type", saleType);

                        paramIn.put("oriInsId", buyId);
                        paramIn.put("realPay", gradePrice);
                        paramIn.put("duePay", String.valueOf(dealPrice));
                        paramIn.put("createDate", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
                        paramIn.put("payTime", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
                        paramIn.put("sendServiceCardFlag", "0");
                        paramIn.put("sendCardEffectFlag", "1");

                        String resultInter = HttpClientUtils.postMethod("dealSuperMemberReward", paramIn);
                        BodyContext<Map<String, String>> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {
                        }, new Feature[0]);
                        LOG.error("pkg:{}" + JSON.toJSONString(pkg));
                        if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                            LOG.error("赠送超级会员权益失败：" + pkg.getPackageHead().getReturnMsg());
                        }
                    } catch (Exception e) {
                        LOG.error("赠送超级会员权益失败,{}", e);
                        superSendFailLog(conn, paramIn, e.getMessage());
                    }

                }
            }

            // 更新优惠券
            List<GoodsTicket> goodsTicketList = GoodsTicketService.queryMemberSendTickets(memberId, buyId);
            // Coupons issued for this instance are set to 03 in memory and synced to the mall;
            // GoodsTicket.refundSuper.Update then changes them in the database with the remark
            // 超级会员退卡.
            if (CommonUtils.isNotEmptyForList(goodsTicketList)) {
                for (GoodsTicket goodsTicket1 : goodsTicketList) {
                    goodsTicket1.setStatus("03");
                    // 有赞同步更新
                    YouZanGoodsTicketService.updateTicketStatusSynToYouZan(goodsTicket1, memberId, null);
                }
            }
            LOG.error("删除优惠券，memberId：{}，buyId：{}，开始时间：{}", memberId,buyId, Global.getCurDateTime());
            // The database update is bracketed by start and end log lines carrying the current
            // time.
            DataBaseHelper.update(conn, "GoodsTicket.refundSuper.Update", currentUser.getId(),
                    Global.getCurDateTime(), "超级会员退卡", "1", memberId, buyId);
            LOG.error("删除优惠券，memberId：{}，buyId：{}，结束时间：{}", memberId,buyId, Global.getCurDateTime());
            // 更新服务卡
            List<ServiceCardDef> serviceList = DataBaseHelper.queryAll(conn, ServiceCardDef.class,
                    "ServiceListDetail.query", new Object[]{buyId});
            // Each service card issued with the instance is refunded at amount 0 in cash.
            // refundServiceCard logs and swallows its own errors, so one failing card does not
            // stop the refund; ServiceCard.refundSuper.Update then updates the cards for this
            // member and instance in one statement.
            if (serviceList != null && serviceList.size() > 0) {
                for (ServiceCardDef serviceCardDef : serviceList) {
                    refundServiceCard(conn, connH2DB, guideId, serviceCardDef.getServiceNo(), 0L, "cash",
                            "超级会员退卡", null, null);
                }
            }
            DataBaseHelper.update(conn, "ServiceCard.refundSuper.Update", currentUser.getId(),
                    Global.getCurDateTime(), memberId, buyId);

            // 同步小程序
            try {
                // The remote syncs (mini-program, app delete, mall refund) each sit in their own
                // try block, so their failures are logged and the refund still commits.
                Map<String, String> paramIn = new HashMap<String, String>();
                paramIn.put("no", msMember.getNo());
                String resultInter = HttpClientUtils.postMethod("synSuperMemberToPtmini", paramIn);
                BodyContext<Map<String, String>> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {
                }, new Feature[0]);
                if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                    LOG.error("反向同步小程序失败：" + pkg.getPackageHead().getReturnMsg());
                }
            } catch (Exception e) {
                LOG.error("反向同步小程序失败,{}", e);
            }
            // 同步APP删除该超级会员卡
            try {
                // The app delete sync is gated by super.member.synAPP.flag, like the add sync at
                // purchase.
                if (Global.getSystemParam("super.member.synAPP.flag", "false").equals("true")) {
                    Map<String, String> synParamIn = new HashMap<String, String>();
                    synParamIn.put("type", "delete");
                    synParamIn.put("superMemberInstanceId", msSuperMemberInstance.getId());
                    String synResultInter = HttpClientUtils.postMethod("synSuperMemberInfoToApp", synParamIn);
                    BodyContext<Map<String, String>> synPkg = JSON.parseObject(synResultInter,
                            new TypeReference<BodyContext<Map<String, String>>>() {
                            }, new Feature[0]);
                    if (!"0000".equals(synPkg.getPackageHead().getReturnCode())) {
                        LOG.error("开卡同步有赞商城失败：" + synPkg.getPackageHead().getReturnMsg());
                    }
                }
            } catch (Exception e) {
                LOG.error("反向同步小程序失败,{}", e);
            }

            // 如果开关开着的话，同步退卡超级会员信息到有赞商城
            try {
                // This sync runs when hc.to.yz.flag is true or unset, since its default here is
                // true.
                if (Global.getSystemParam("hc.to.yz.flag", "true").equals("true")) {
                    Map<String, String> synAppParamIn = new HashMap<String, String>();
                    synAppParamIn.put("id", id);
                    synAppParamIn.put("oriId", msSuperMemberInstance.getId());
                    synAppParamIn.put("officeId", currentUser.getOfficeId());
                    synAppParamIn.put("memberId", memberId);
                    synAppParamIn.put("price", String.valueOf(insertInstanceList.get(7)));
                    String synResult = HttpClientUtils.postMethod("synRefundSuperInfoToYouZan", synAppParamIn);
                    BodyContext<Map<String, String>> pkg = JSON.parseObject(synResult,
                            new TypeReference<BodyContext<Map<String, String>>>() {
                            }, new Feature[0]);
                    if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                        LOG.error("反向同步有赞商城失败：" + pkg.getPackageHead().getReturnMsg());
                    }
                }
            } catch (Exception e) {
                LOG.error("反向同步有赞商城失败,{}", e);
            }
            // The caller receives the member's new super fields, all null when nothing replaced
            // the refunded instance, plus the refund sale number.
            Map<String, String> retMap = new HashMap<String, String>();
            retMap.put("memberId", memberId);
            retMap.put("superMemberId", superMemberId);
            retMap.put("superMemberStatus", superMemberStatus);
            retMap.put("superInstanceId", superInstanceId);
            retMap.put("salesNo", payRefundSalesNo);
            // 提交后向促销推送券数据
            conn.commit();
            // Coupon changes are pushed to the promotion side after the MySQL commit and before
            // the H2 commit.
            GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(conn);
            connH2DB.commit();
            return JSON.toJSONString(JsonResultFactory.success("超级会员退卡成功", retMap));
        } catch (SQLException e1) {
            String errorMsg = e1.getMessage();
            LOG.error("超级会员退卡失败！", e1);
            DataBaseHelper.rollbackWithoutException(connH2DB);
            DataBaseHelper.rollbackWithoutException(conn);

            return JSON.toJSONString(JsonResultFactory.error(errorMsg));
        } catch (Exception e) {
            LOG.error("超级会员退卡失败：", e);
            DataBaseHelper.rollbackWithoutException(connH2DB);
            DataBaseHelper.rollbackWithoutException(conn);
            return JSON.toJSONString(JsonResultFactory.error("超级会员退卡失败"));
        } finally {
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(conn);
        }
    }



	/**
	 * 服务卡退卡：状态置为已退，写整体日志和服务卡日志；积分兑换时另写一条支付记录
	 */
	public static void refundServiceCard(Connection conn, Connection connH2DB, String guideId, String serviceNo, long realPayMoney, String payWay, String remarks, String type, Double points){
		// Marks one service card refunded and logs it. The card is read through
		// ServiceCardByNo.queryForUpdate and copied to oldServiceCard before its status is set to
		// 00, so the whole log gets both the previous and the new state. For type
		// servicePointExchange an H2 pay record with negated points is written first. An empty
		// number or a missing card, card type or member only logs and returns, and every exception
		// is logged and swallowed, so callers never see a failure.
		try{
			if(serviceNo==null||serviceNo.equals("")){
				LOG.error("参数错误");
				return;
			}
			User currentUser = (User) com.belbelio.common.config.Global.getContext("currentUser");
			ServiceCardDef serviceCardDef = DataBaseHelper.queryOne(conn, ServiceCardDef.class, "ServiceCardByNo.queryForUpdate", new Object[]{serviceNo});
			if(serviceCardDef==null){
				LOG.error("查询服务卡失败,请确认服务卡已购买！");
				return;
			}
			ServiceCardDef oldServiceCard = new ServiceCardDef();
			// BeanUtils.copyProperties takes the destination first, so this copies the loaded card
			// into oldServiceCard.
			BeanUtils.copyProperties(oldServiceCard, serviceCardDef);

			MsCardTypeDef msCardTypeDef = DataBaseHelper.queryOne(conn, MsCardTypeDef.class, "MsCardTypeDef.queryById", new Object[]{serviceCardDef.getMemberCardTypeId()});
			if(msCardTypeDef==null){
				LOG.error("服务卡定义不存在!");
				return;
			}

			String date = com.belbelio.common.config.Global.getCurDateTime();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			simpleDateFormat.parse(date);
			//生成销售支付记录
			String paySeq = null;
			MsMemberDef msMemberDef = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.query", new Object[]{serviceCardDef.getMemberId()});
			if(null==msMemberDef){
				LOG.error("会员信息不存在");
				return;
			}
			if(!StringUtils.isNullOrEmpty(type) && "servicePointExchange".equals(type)){
				// The pay sequence comes from SequeneceHelper with key PAY_SEQ and prefix P on H2,
				// and also fills the card log's pay reference; other types leave it null.
				paySeq = SequeneceHelper.getSequenece("PAY_SEQ", "P", connH2DB);
				List<Object> salePayArgsList = new ArrayList<>();
				salePayArgsList.add(paySeq);
				salePayArgsList.add(paySeq);
				salePayArgsList.add(paySeq);
				salePayArgsList.add("cash");//payway
				salePayArgsList.add("1");//status
				salePayArgsList.add("0");//deleted
				salePayArgsList.add(date);//processDate
				salePayArgsList.add(null);//payTimes
				salePayArgsList.add(currentUser.getId());//processById
				salePayArgsList.add(type);//type
				if(null==points){
					salePayArgsList.add(null);//amount
				}else{
					//以负数形式插入
					long newPoints = 0 - Math.abs(points.longValue());
					// Points are stored as minus their truncated magnitude, so 150.7 becomes −150,
					// and the remark gets 150 appended.
					salePayArgsList.add(newPoints);//amount
				}
				salePayArgsList.add(msMemberDef.getId());//accountId
				salePayArgsList.add(null);//costAmount
				salePayArgsList.add(msMemberDef.getId());//partnerId
				// 写入当前周期
				salePayArgsList.add(Global.getContext("cycleId"));
				salePayArgsList.add(currentUser.getId());//createdById
				salePayArgsList.add(date);//createdDate
				salePayArgsList.add(currentUser.getId());//updatedById
				salePayArgsList.add(date);//updatedDate
				if(null==points){
					salePayArgsList.add(remarks);//remarks
				}else{
					salePayArgsList.add(remarks + Math.abs(points.longValue()));//remarks
				}
				salePayArgsList.add("0");//cancelled
				salePayArgsList.add(currentUser.getCompanyId());
				salePayArgsList.add(currentUser.getOfficeId());
				salePayArgsList.add(com.belbelio.common.config.Global.getMachineId());

				DataBaseHelper.save(connH2DB, "salesPay.insertWithOfficeInfo", salePayArgsList.toArray());
			}

			serviceCardDef.setStatus("00");// 已退款
			Map<String, Object> wholeLogParamMap = new HashMap();
			wholeLogParamMap.put("guideId", guideId);
			wholeLogParamMap.put("rechargeAmount", 0L);
			// The whole log receives RETURN_OPER_TYPE with zero amounts and the card's own sale
			// number.
			ServiceUtils.saveWholeLog(conn, wholeLogParamMap, serviceCardDef,oldServiceCard ,
					ServiceCardWholeLogConstant.RETURN_OPER_TYPE,
					new BigDecimal(0),
					new BigDecimal(0),
					serviceCardDef.getServiceSalesNo());
			// The card log records the card's total balance, zeros for the other amounts and the
			// code R, in the order of ServiceCardLog.insert.
			List<Object> serviceLogParamList = new ArrayList<Object>();
			serviceLogParamList.add(PosUtils.getSequence(8));//流水id
			serviceLogParamList.add(serviceCardDef.getMemberId());//会员id
			serviceLogParamList.add(serviceCardDef.getId());//服务卡id
			serviceLogParamList.add(currentUser.getOfficeId());//柜组id
			serviceLogParamList.add(guideId);//导购id
			serviceLogParamList.add(serviceCardDef.getTotalAmountBalance());//储值金额
			serviceLogParamList.add(0);//赠送金额
			serviceLogParamList.add(0);//销售积分
			serviceLogParamList.add("R");
			serviceLogParamList.add(0);//消费金额
			serviceLogParamList.add(payWay);//支付方式
			serviceLogParamList.add(paySeq);//支付流水号
			serviceLogParamList.add(null);
			serviceLogParamList.add(currentUser.getId());//创建人
			serviceLogParamList.add(date);//创建时间
			serviceLogParamList.add(currentUser.getId());//修改人
			serviceLogParamList.add(date);//修改时间
			serviceLogParamList.add(remarks);//备注
			serviceLogParamList.add("0");
			serviceLogParamList.add(null);//extField1
			serviceLogParamList.add(null);//extField2
			serviceLogParamList.add(null);//extField3
			serviceLogParamList.add(null);//extField4
			serviceLogParamList.add(null);//extField5
			DataBaseHelper.save(conn, "ServiceCardLog.insert", serviceLogParamList.toArray());

		}catch(Exception e){
			LOG.error("服务退卡失败：", e);
		}
	}

	public static String querySuperMemberReward(String memberId, String buyId) {
		// Counts coupons for the member and instance with goodsTicket.super.allCount and returns
		// the count as success data; any exception gives the error result.
		Connection connMysql = null;
		try {
			connMysql = DataBaseHelper.getMysqlConn();
			long allCount = (Long) DataBaseHelper.queryOneColumn(connMysql, "goodsTicket.super.allCount", new Object[] {memberId, buyId});
			return JSON.toJSONString(JsonResultFactory.success("查询超级会员权益信息成功", allCount));
		} catch (Exception e) {
			LOG.error("查询超级会员权益信息失败：", e);
			try {
				DbUtils.close(connMysql);
			} catch (SQLException e1) {
				LOG.error("查询超级会员权益信息失败：", e1);
			}
		} finally {
			try {
				DbUtils.close(connMysql);
			} catch (SQLException e) {
				LOG.error("查询超级会员权益信息失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("查询超级会员权益信息失败"));
	}

	public static String queryRenewSuperMemberInfo(String memberId) {
		// Lists renewal options for a member. A blank member id or an unknown member answers
		// success with a message, not an error, and verifyBuySuperMember must return Y. Manual
		// renewal configs for the member's grade (ExField12) and office are then matched to grade
		// definitions, and a grade is offered only if its status is yes and now lies within its
		// buy window, at the config's price.
		if (StringUtils.isNullOrEmpty(memberId)) {
			return JSON.toJSONString(JsonResultFactory.success("会员信息为空，不能查询续费信息"));
		}
		Connection connMysql = null;
		Map<String, Object> retMap = new HashMap<>();
		try {
			connMysql = DataBaseHelper.getMysqlConn();
			MsMemberDef retMember = DataBaseHelper.queryOne(connMysql, MsMemberDef.class, "memberById.query", new Object[] {memberId});
			if (retMember == null) {
				return JSON.toJSONString(JsonResultFactory.success("会员信息为空，不能查询续费信息"));
			}
			//校验会员信息
			String ret = verifyBuySuperMember(retMember, connMysql);
			if ("Y".equals(ret)) {
				//符合条件查询会员的原始超级会员信息
				MsSuperMemberInstance msSuperMemberGrade = DataBaseHelper.queryOne(connMysql, MsSuperMemberInstance.class,
						"msSuperMemberInstanceById.query", new Object[]{retMember.getExField14()});
				List<MsSuperMemberGrade> gradeDefList = new ArrayList<>();
				User currentUser = (User) Global.getContext("currentUser");
				// 获取手动续费配置信息
				List<MsSuperMemberGrade> manualList = DataBaseHelper.queryAll(connMysql, MsSuperMemberGrade.class, "manualList.query",
						new Object[]{retMember.getExField12(), currentUser.getOfficeId()});
				if (CommonUtils.isNotEmptyForList(manualList)) {
					Date nowDate = new Date();
					List<String> manualIdList = manualList.stream().map(MsSuperMemberGrade::getId).filter(Objects::nonNull)
							.collect(Collectors.toList());
					// placeholders builds one ? per id so the ids are bound rather than written
					// into the SQL; three ids give ?,?,?. No parentheses are added here, unlike in
					// the reward query below.
					String manualIds = placeholders(manualIdList.size());
					String gradeByIdsSQL = DataBaseHelper.getSql("msSuperMemberGradeByIds.all.query");
					gradeByIdsSQL = gradeByIdsSQL.replace("{0}", manualIds);
					// Grades are keyed by id, and the first one is kept when an id repeats.
					Map<String, MsSuperMemberGrade> newGradeDefMap = DataBaseHelper.queryAll(connMysql, MsSuperMemberGrade.class, gradeByIdsSQL, manualIdList.toArray()).stream()
							.collect(Collectors.toMap(MsSuperMemberGrade::getId, v -> v, (v1, v2) -> v1));
					for (MsSuperMemberGrade config : manualList) {
						if (StringUtils.isNullOrEmpty(config.getId())) {
							continue;
						}
						MsSuperMemberGrade newGradeDef = newGradeDefMap.get(config.getId());
						// The buy window includes both ends, so a grade whose buy end equals now
						// is still offered.
						if (newGradeDef != null && "yes".equals(newGradeDef.getStatus())
								&& (!nowDate.before(newGradeDef.getBuyStartDate()) && !nowDate.after(newGradeDef.getBuyEndDate()))) {
							// The price comes from the renewal config, not from the grade
							// definition.
							newGradeDef.setGradePrice(config.getGradePrice());
							gradeDefList.add(newGradeDef);
						}
					}
				}
				if (CommonUtils.isNotEmptyForList(gradeDefList)) {
					// The renewal rewards are those of the member's current grade, bound to the
					// single ? in (?), with event renewal.
					String EntityId = "(?)";
					String even = "('renewal')";
					String sql = DataBaseHelper.getSql("renewRewardList.query");
					sql = sql.replace("{0}", EntityId);
					sql = sql.replace("{1}", even);
					List<MsSuperMemberReward> renewRewardList = DataBaseHelper.queryAll(connMysql, MsSuperMemberReward.class, sql, new Object[]{retMember.getExField12()});
					if (CommonUtils.isNotEmptyForList(renewRewardList)) {
						for (MsSuperMemberGrade gradeList : gradeDefList) {
							// Each offered grade gets its own deep copy, so rewards appended to
							// one grade below do not appear on another.
							List<MsSuperMemberReward> addRewardList = (List<MsSuperMemberReward>) PosUtils.deepClone(renewRewardList);
							gradeList.setRewardList(addRewardList);
						}
					}
					String sql1 = DataBaseHelper.getSql("renewRewardList.query");
					List<String> gradeIdList = gradeDefList.stream().map(MsSuperMemberGrade::getId).filter(Objects::nonNull)
							.collect(Collectors.toList());
					String idList = placeholders(gradeIdList.size());
					sql1 = sql1.replace("{0}", '(' + idList + ')');
					sql1 = sql1.replace("{1}", "('shop','exclusive')");
					// Shop and exclusive rewards are matched to grades by entityId and appended
					// after the renewal copies.
					List<MsSuperMemberReward> gradeRewardList = DataBaseHelper.queryAll(connMysql, MsSuperMemberReward.class, sql1, gradeIdList.toArray());
					if (CommonUtils.isNotEmptyForList(gradeRewardList)) {
						for (MsSuperMemberReward renewItem : gradeRewardList) {
							for (MsSuperMemberGrade gradeList : gradeDefList) {
								if (gradeList.getId().equals(renewItem.getEntityId())) {
									gradeList.getRewardList().add(renewItem);
								}
							}
						}
					}
					// The response holds the offered grades and the member's current instance.
					retMap.put("superMemberList", gradeDefList);
					retMap.put("msMemberSuperInfo", msSuperMemberGrade);
					return JSON.toJSONString(JsonResultFactory.success("查询超级会员信息成功", retMap));
				} else {
					// When no grade qualifies, including when no config matched, an error result
					// is returned.
					return JSON.toJSONString(JsonResultFactory.error("当前会员没有可以续费的超级会员卡"));
				}
			} else {
				LOG.error("查询超级会员续费信息失败：{}", ret);
				return JSON.toJSONString(JsonResultFactory.error(ret));
			}
		} catch (Exception e) {
			LOG.error("查询超级会员续费信息失败：", e);
			try {
				DbUtils.close(connMysql);
			} catch (SQLException e1) {
				LOG.error("查询超级会员续费信息失败：", e1);
			}
		} finally {
			try {
				DbUtils.close(connMysql);
			} catch (SQLException e) {
				LOG.error("查询超级会员续费信息失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("查询超级会员续费信息失败"));
	}

	/**
	 * Returns count question marks joined by commas: 3 gives ?,?,? and 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		List<String> marks = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			marks.add("?");
		}
		return String.join(",", marks);
	}

	/**
	 * Renewal gate returning Y or a message. The member must hold an effective super membership
	 * (ExField12 grade, ExField14 instance, ExField13 effective), and the grade must have isComeOn
	 * yes. The member may have no ineffective instance waiting, and no manualRenew instance may
	 * already reference the current instance. Any exception becomes a generic failure message
	 * instead of propagating.
	 */
	public static String verifyBuySuperMember(MsMemberDef retMember, Connection conn) throws SQLException {
		try {
			boolean isSuper = StringUtils.isNullOrEmpty(retMember.getExField12())
					|| StringUtils.isNullOrEmpty(retMember.getExField14())
					|| !"effective".equals(retMember.getExField13());
			if (isSuper) {
				return "非正在生效的超级会员不可续费";
			}

			//校验超级会员等级是否配置了续费
			if (StringUtils.isNullOrEmpty(retMember.getExField12())) {
				return "超级会员等级卡信息不存在";
			}
			MsSuperMemberGrade gradeDef = DataBaseHelper.queryOne(conn, MsSuperMemberGrade.class,
					"msSuperMemberGradeById.all.query", new Object[]{retMember.getExField12()});
			if (null == gradeDef) {
				return "超级会员等级卡信息不存在";
			}
			if (!"yes".equals(gradeDef.getIsComeOn())) {
				return "当前卡未配置续费";
			}
			//存在未生效卡不允许续卡
			List<MsSuperMemberInstance> curList = DataBaseHelper.queryAll(conn, MsSuperMemberInstance.class, "MsSuperMemberInstanceList.query",
					new Object[]{retMember.getId(), "ineffective"});
			// A waiting ineffective instance, such as a first-use one not yet activated, blocks
			// renewal.
			if (CommonUtils.isNotEmptyForList(curList)) {
				return "存在未生效卡不允许续费";
			}
			List<MsSuperMemberInstance> oriList = DataBaseHelper.queryAll(conn, MsSuperMemberInstance.class,
					"MsSuperMemberInstanceListByOrgInstanceId.query", new Object[]{retMember.getExField14(), "manualRenew"});
			if (CommonUtils.isNotEmptyForList(oriList)) {
				return "当前卡已续卡，不可再续卡";
			}
		} catch (Exception e) {
			LOG.error("查询超级会员续费校验失败：", e);
			return "超级会员续费校验失败";
		}
		return "Y";
	}




    /**
     * 超级会员检查可办理的超级会员实例
     * @param superMemberSalesType sale办理超级会员 manualRenew手动续费
     * @param memberId 会员id
     * @return 检查结果的JSON
     */
    public static String checkSuperMemberBuy(String superMemberSalesType, String memberId) {
        // Pre-purchase check with the same rules that settlementSupperMember applies again: sale
        // runs the duplicate gate when pos.supermember.notduplicate is true, manualRenew runs
        // verifyBuySuperMember, and other types only need the member to exist. On success the
        // member row is returned under msMember.
        Connection connMysql = null;
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            MsMemberDef msMember = DataBaseHelper.queryOne(connMysql, MsMemberDef.class, "msmemberById.query", new Object[]{memberId});
            if (null == msMember) {
                return JSON.toJSONString(JsonResultFactory.error("会员信息不存在！"));
            }
            //处理返回的数据
            Map<String, Object> map = new HashMap<>();
            List<MsSuperMemberInstance> instanceValid;
            if ("sale".equals(superMemberSalesType)) {
                boolean isOpenFlag = "true".equals(Global.getPosProperties("pos.supermember.notduplicate", "false"));
                if (isOpenFlag) {
                    //新会员办理超级会员查超级会员表是否存在该记录,如存在且有效 不允许办理
                    instanceValid = DataBaseHelper.queryAll(connMysql, MsSuperMemberInstance.class, "msSuperMemberInstanceValid.query", new Object[]{memberId});
                    if (instanceValid != null && !instanceValid.isEmpty()) {
                            return JSON.toJSONString(JsonResultFactory.error("该会员已经办理过超级会员,请勿重复办理！"));
                    }
                }
            }

            if ("manualRenew".equals(superMemberSalesType)) {
                String ret = verifyBuySuperMember(msMember, connMysql);
                if (!"Y".equals(ret)) {
                    return JSON.toJSONString(JsonResultFactory.error(ret));
                }
            }
            map.put("msMember", msMember);
            return JSON.toJSONString(JsonResultFactory.success("检查会员是否已经办理过超级会员成功", map));

        } catch (Exception e) {
            LOG.error("检查会员是否已经办理过超级会员失败：", e);
            try {
                DbUtils.close(connMysql);
                return JSON.toJSONString(JsonResultFactory.error("检查会员是否已经办理过超级会员失败:" + e.getMessage()));
            } catch (SQLException e1) {
                LOG.error("关闭数据库连接失败：", e1);
                return JSON.toJSONString(JsonResultFactory.error("检查会员是否已经办理过超级会员失败"));
            }
        }finally {
            try {
                DbUtils.close(connMysql);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 插入超级会员权益赠送错误日志信息
     */
    public static void superSendFailLog(Connection connMysql,Map<String,String> superMemberMap,String errorLog) {
        // Stores a failed reward request from the parameter map: sale number, member, instance,
        // status 1, the error text cut to 256 characters, sale type and the two flags, which are
        // null when the map lacks them as in settlement. It writes on the caller's connection
        // without committing, and its own failures are only logged.
        try {
            User currentUser = (User) Global.getContext("currentUser");
            String id = SnowIdUtils.uniqueLong();
            List<Object> failLog = new ArrayList<Object>();
            failLog.add(id);
            failLog.add(superMemberMap.get("salesNo"));
            failLog.add(superMemberMap.get("memberId"));
            failLog.add(superMemberMap.get("superMemberInstanceId"));
            failLog.add("1");
            // A 300-character error text is stored as its first 256 characters.
            if (errorLog.length() > 256) {
                failLog.add(errorLog.substring(0, 256));
            } else {
                failLog.add(errorLog);
            }
            failLog.add(superMemberMap.get("type"));
            failLog.add(superMemberMap.get("sendServiceCardFlag"));
            failLog.add(superMemberMap.get("sendCardEffectFlag"));
            failLog.add("0");
            failLog.add(currentUser.getId());
            failLog.add(currentUser.getId());
            DataBaseHelper.save(connMysql, "msSuperSendFailLog.insert", failLog.toArray());
        } catch (Exception e) {
            LOG.error("保存超级会员权益赠送失败日志异常:{}", superMemberMap);
            LOG.error("保存超级会员权益赠送失败日志异常:", e);
        }
    }
}
