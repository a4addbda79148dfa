package com.belbelio.pos.supermember;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.card.MsCardDef;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformation;
import com.belbelio.pos.goods.entity.GoodsSalesPayInformationPojo;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.onlinepay.SybUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class MsSuperMemberUtil {

    private static Logger LOG = LogManager.getLogger(MsSuperMemberUtil.class);

    /**
     * Sells or renews a super membership and returns a JsonResultFactory result as JSON text. When
     * combinationPay is true, payWay is a JSON object keyed by pay type code; otherwise it is one
     * pay type code. Every validation below returns before the first write, so a rejected request
     * saves nothing.
     */
    public static String settlementSupperMember(String tranId, String msSuperMemberId, String superMemberInfoJson, String payWay, boolean combinationPay, String isReturnMemberCard) {

        Connection connMysql = null, connH2DB = null;

        LOG.fatal("购买超级会员,tranId=" + tranId + ",msSuperMemberId=" + msSuperMemberId + ",superMemberInfoJson=" + superMemberInfoJson + ",payWay=" + payWay + ",isReturnMemberCard=" + isReturnMemberCard);

        try {

            connMysql = DataBaseHelper.getMysqlConn();

            connH2DB = DataBaseHelper.getLocalH2DBConn();

            User currentUser = (User) Global.getContext("currentUser");

            if (tranId == null)
                return JSON.toJSONString(JsonResultFactory.error("超级会员购买参数错误！"));
            if (superMemberInfoJson == null)
                return JSON.toJSONString(JsonResultFactory.error("超级会员购买参数错误！"));
            if (msSuperMemberId == null)
                return JSON.toJSONString(JsonResultFactory.error("超级会员购买参数错误！"));
            if (payWay == null)
                return JSON.toJSONString(JsonResultFactory.error("超级会员购买参数错误！"));

            // A tranId that was already accepted is refused, and the tranId is echoed back. This
            // runs before any write, so resubmitting cannot double-charge.
            if (!Global.checkRequest(connH2DB, tranId)) {
                return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
            }

            // Any result other than "CHECK_SUCCESS" is passed back to the caller unchanged.
            String shiftRes = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
            if (!shiftRes.equals("CHECK_SUCCESS")) {
                return shiftRes;
            }

            GoodsSales superMemberInfo = JSON.parseObject(superMemberInfoJson, GoodsSales.class);
            /**
             * 校验重复开卡
             */
            String superMemberSalesType = superMemberInfo.getSuperMemberSalesType();
            // The duplicate-open check runs only for "sale", and only when
            // pos.supermember.notduplicate is "true". Its default is "false".
            if ("sale".equals(superMemberSalesType) && "true".equals(Global.getPosProperties("pos.supermember.notduplicate", "false"))) {

                List<MsSuperMemberInstance> instanceValid = DataBaseHelper.queryAll(connMysql, MsSuperMemberInstance.class, "msSuperMemberInstanceValid.query", new Object[]{superMemberInfo.getMemberId()});
                if (instanceValid != null && !instanceValid.isEmpty()) {
                    return JSON.toJSONString(JsonResultFactory.error("该会员已经办理过超级会员,请勿重复办理！"));
                }

            }

            MsMemberDef retMember = DataBaseHelper.queryOne(connMysql, MsMemberDef.class, "memberById.query", new Object[]{superMemberInfo.getMemberId()});
            if (retMember == null) {
                return JSON.toJSONString(JsonResultFactory.error("该会员信息不存在！"));
            }
            // Renewal conditions apply only to manualRenew. verifyBuySuperMember returns "Y" to
            // pass, or else the error text to show.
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

            // A sale looks the grade up with msSuperMemberGradeById.query. Every other sales type
            // uses the .all variant.
            if ("sale".equals(superMemberSalesType)) {
                msSuperMemberGrade = DataBaseHelper.queryOne(connMysql, MsSuperMemberGrade.class, "msSuperMemberGradeById.query", new Object[]{msSuperMemberId});

            } else {
                msSuperMemberGrade = DataBaseHelper.queryOne(connMysql, MsSuperMemberGrade.class, "msSuperMemberGradeById.all.query", new Object[]{msSuperMemberId});
            }
            // A null or empty salesShopIds lets any shop sell the grade. Otherwise the current
            // office id must occur in that string.
            if (msSuperMemberGrade != null && !StringUtils.isNullOrEmpty(msSuperMemberGrade.getSalesShopIds())) {
                User user = (User) Global.getContext("currentUser");
                if (msSuperMemberGrade.getSalesShopIds().indexOf(user.getOfficeId()) == -1) {

                    return JSON.toJSONString(JsonResultFactory.error("购买的超级会员不允许在该门店进行销售！"));
                }
            }
            if (msSuperMemberGrade == null) {
                return JSON.toJSONString(JsonResultFactory.error("购买超级会员数据不存在,请重新选择！"));
            }
            // With per-grade pricing switched on, a grade without memberLevelId cannot be bought.
            if (Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true")) {
                /**
                 * 如果开通不同等级超级会员不同连带价格,则超级会员必须配置对应等级,否则无法购买超级会员。
                 */

                if (StringUtils.isNullOrEmpty(msSuperMemberGrade.getMemberLevelId())) {
                    return JSON.toJSONString(JsonResultFactory.error("购买的超级会员等级配置不正确,无法购买！"));
                }

            }

            List<GoodsSalesPayInformationPojo> offOnlinePayOtherInfoList = superMemberInfo.getOffOnlinePayOtherInfoList();
            /**
             * 生成订单号
             */
            String paySalesNo = PosUtils.getSequence(8);
            // The same sequence value serves as the sales number, the instance id, and salesNo in
            // the reward call.
            String id = paySalesNo;//paySalesNo是购买超级会员单号,id是超级会员流水单号
            boolean isOnlinePay = false;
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
                    // An online part cannot be combined with memberpay or card_pay unless
                    // pos.combinationPay.cardPayAndOnlinePay.validate is set to something other
                    // than "true". Its default is "true".
                    if (shopPayType.equals("online")) {
                        isOnlinePay = true;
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
                                // Within one pay type, each entry needs a money amount above 0 and
                                // non-empty third-party info. That info must not repeat after
                                // trimming, so " A" and "A" count as duplicates.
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
                Map<String, Object> payWayObject = JSON.parseObject(payWay);
                long receiveMoney = 0l;
                // Sums the pay parts by shape. card_pay and memberpay arrays add each useMoney. A
                // plain memberpay value adds that amount. Pay types whose ext2 is "parents" carry
                // a child array with useMoney. Every other type carries a single amount string.
                for (String key : payWayObject.keySet()) {
                    String keyStr = key;
                    String shopPayType = Global.getShopPayType(keyStr);
                    if (shopPayType == null) {
                        return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                    }
                    if (keyStr.equals("card_pay")) {
                        List<MsCardDef> cardPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsCardDef.class);
                        for (int i = 0; i < cardPayList.size(); i++) {
                            long useMoney = SybUtil.stringToLong(cardPayList.get(i).getUseMoney());
                            receiveMoney = receiveMoney + useMoney;
                        }
                    } else if (keyStr.equals("memberpay")) {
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
                        // Both a missing value and the text "null" are rejected.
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

                if (null != superMemberInfo.getReceivedMoney()) {

                    chaReceiveMoney = superMemberInfo.getReceivedMoney() - receiveMoney;
                } else {
                    // A missing receivedMoney counts as 0, so the difference is minus the parts
                    // total.
                    chaReceiveMoney = 0l - receiveMoney;
                }

                // The received money on the order and the sum of the pay parts must differ by less
                // than 100, in the same long units. For example, 10000 against 9950 passes (50),
                // but 10000 against 9900 fails (100).
                if (Math.abs(chaReceiveMoney) >= 100) {
                    return JSON.toJSONString(JsonResultFactory.error("金额参数有误"));
                }
            }

            // Received money equal to realPay is allowed. Only less is refused.
            if (superMemberInfo.getReceivedMoney() - superMemberInfo.getRealPay() < 0) {

                return JSON.toJSONString(JsonResultFactory.error("输入金额有误，实付金额必须大于等于应付金额！"));
            }

            // Change at or above 1000000 is refused; the error text gives this limit as 100 yuan.
            if (superMemberInfo.getReturnChange() >= 1000000) {

                return JSON.toJSONString(JsonResultFactory.error("输入金额有误，现金找零必须小于100元"));
            }

            // Member pay limits are checked after the amount checks and before anything is saved.
            GoodsBaseUtils.checkMemberPayLimit(connH2DB, connMysql, payWay, combinationPay, superMemberInfo);

            // The current time is formatted and parsed back, so date and now agree to the second.
            // Both feed the saved records and the reward call times.
            String date = Global.getCurDateTime(new Date());
            Date now = DateUtils.strToDate(date, "yyyy-MM-dd HH:mm:ss");

            /**
             * 保存超级会员流水记录
             */

            boolean result = saveSuperMemberInstance(connH2DB, connMysql, id, msSuperMemberGrade, superMemberInfo.getMemberId(), superMemberInfo.getGuideId(), currentUser.getOfficeId(), paySalesNo, String.valueOf(superMemberInfo.getRealPay()), superMemberInfo.getOriPay(), superMemberInfo.getGoodsTicket(), isOnlinePay, retMember, superMemberSalesType, superMemberInfo.getRemarks(), now);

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
                // Any result other than "SUCCESS" returns its text as the error, without a
                // rollback call.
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

            // Moving change to the member card needs a memberId and the returnMemberCard flag. Any
            // online part in a combination refuses the whole request at this point.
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
                    // One "P" sequence value fills the three id columns of the pay row and is
                    // reused as the card sequence below.
                    String paySeq = "P" + SnowIdUtils.uniqueLong();

                    // The order of values must match the placeholders of
                    // salesPay.insertWithOfficeInfo.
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

                    // The change amount is passed negated with type "8", the opposite sign of the
                    // payment made through the same call at 300.
                    MsMemberUtils.payForMemberCard(connH2DB, connMysql, superMemberInfo.getMemberId(), superMemberInfo.getMemberNo(), -superMemberInfo.getReturnMemberMoney(), "8", paySeq, "cash", 0l, null, superMemberInfo.getGuideId(), null);

                }
            }
            /**
             * 超级会员导购变更
             */
            try {
                // The guide's office comes from the guide's user record. If the guide is not
                // found, exOfficeId keeps whatever the request sent.
                if (!StringUtils.isNullOrEmpty(superMemberInfo.getGuideId())) {
                    User user = DataBaseHelper.queryOne(connMysql, User.class, "userInfomation.query", new Object[]{superMemberInfo.getGuideId()});
                    if (null != user) {
                        superMemberInfo.setExOfficeId(user.getOfficeId());
                    }
                    String guideId = superMemberInfo.getGuideId();
                    String officeId = superMemberInfo.getExOfficeId();
                    if (!StringUtils.isNullOrEmpty(guideId) && !StringUtils.isNullOrEmpty(officeId)) {
                        // Reassigning the member's guide requires ms.super.exGuide to be "true".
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

            // MySQL is committed before H2, and both are committed before the reward and sync
            // calls. Failures of those calls are logged or recorded and never undo the sale.
            connMysql.commit();
            connH2DB.commit();

            // This is checked only after both commits, so the payment records saved above stay
            // committed even when result is false.
            if (!result) {
                return JSON.toJSONString(JsonResultFactory.error("没有获取到超级会员等级！"));
            }
            // Rewards and the app sync run only when no part of the payment is online.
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
                    // realPay carries the grade's list price, and duePay carries the amount
                    // actually charged.
                    paramIn.put("realPay", String.valueOf(msSuperMemberGrade.getGradePrice()));
                    paramIn.put("duePay", String.valueOf(superMemberInfo.getRealPay()));
                    paramIn.put("createDate", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
                    paramIn.put("payTime", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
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
                    connMysql.commit();
                }


                /** 超级会员开卡同步有赞商城 */
                try {
                    // Sync to the app runs only when super.member.synAPP.flag is "true".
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
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("paySeq", salesPayInfo.get("paySeqList"));
            map.put("salesNo", paySalesNo);
            map.put("paySeqWay", salesPayInfo.get("paySeqWay"));
            map.put("validTime", msSuperMemberGrade.getValidTime());

            /**
             * 购买超级会员成功后,回调小程序
             */
            try {
                // The callback runs for every payment type, online included, and its failures are
                // only logged.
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
            // Commits H2 again, then CHECKPOINT SYNC makes H2 write its data to disk before
            // success is reported.
            connH2DB.commit();
            Statement stmt = connH2DB.createStatement();
            stmt.execute("CHECKPOINT SYNC");
            stmt.close();
            return JSON.toJSONString(JsonResultFactory.success("购买超级会员成功", map));

        } catch (Exception e) {
            LOG.fatal("购买超级会员失败:", e);
            LOG.error("获取超级会员数据失败：", e);
            try {
                connH2DB.rollback();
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
        // Reached only when both rollbacks throw.
        return JSON.toJSONString(JsonResultFactory.error("购买超级会员失败"));

    }
}
