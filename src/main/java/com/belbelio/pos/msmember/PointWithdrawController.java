/*
 * Lists a member's sales orders whose points can be withdrawn, and carries out one withdrawal by
 * turning an order's points into money at the configured ratio. A submit checks the shift cycle,
 * the order and the member's points. It then writes the point ledger, the withdrawal record and
 * the point deduction in MySQL, and pay rows in the local H2 database. Withdraw type "1" also adds
 * the money to the member's card balance. Both connections are committed at the end, or both
 * rolled back on any exception, and only then is a notice sent.
 */
package com.belbelio.pos.msmember;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.vo.GoodsSalesPointWithdrawRecordVo;
import com.belbelio.pos.msmember.vo.PointWithdrawVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * @FileName PointWithdrawController.java
 * @Description 积分提现相关
 */
public class PointWithdrawController {

    private static Logger LOG = LogManager.getLogger(PointWithdrawController.class);

    /**
    * @MethodName: pointWithdrawList
    * @return String: 返回参数
    * @Description: 根据会员ID查询积分提现可提现销售单列表
    * */
    public static String pointWithdrawList(String json) {

        if (StringUtils.isNullOrEmpty(json)) {
            return JSON.toJSONString(JsonResultFactory.error("参数不能为空"));
        }
        // 1.查询积分提现比例
        String exchangeRatio = Global.getSystemParam("point.withdraw.exchange.ratio", null);
        // Request values are read as strings; withdrawStatus becomes an empty string when absent
        // and is passed twice, as the last two query parameters.
        Map<String, String> map = JSON.parseObject(json, Map.class);
        String withdrawStatus = "";
        if (map.containsKey("withdrawStatus")) {
            withdrawStatus = map.get("withdrawStatus");
        }
        // The current user comes from global context and its office id scopes the query; a missing
        // user throws and ends in the generic error below.
        User currentUser = (User) Global.getContext("currentUser");
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();

            List<PointWithdrawVo> list = DataBaseHelper.queryAll(mysqlConn, PointWithdrawVo.class,
                    "pointWithdraw.queryList",
                    new Object[]{currentUser.getOfficeId(), map.get("beginTime"), map.get("endTime"), map.get("memberId"),
                            withdrawStatus, withdrawStatus});
            // The ratio is validated only when there are rows and it is configured; without it the
            // rows are returned with no exchange money filled in.
            if (CommonUtils.isNotEmptyForList(list) && !StringUtils.isNullOrEmpty(exchangeRatio)) {
                int ratio;
                try {
                    ratio = Integer.parseInt(exchangeRatio);
                } catch (Exception e) {
                    return JSON.toJSONString(JsonResultFactory.error("积分提现换算比例必须为数字"));
                }
                if (ratio <= 0) {
                    return JSON.toJSONString(JsonResultFactory.error("积分提现换算比例只能填写正整数"));
                }
                list.forEach(it -> {
                    if (null != it.getNumber()) {
                        // Money is points divided by the ratio, truncated to 2 decimals, e.g. 1999
                        // points at ratio 300 gives 6.663… and so 6.66; rows with null points keep
                        // no exchange money.
                        it.setExchangeMoney(it.getNumber().divide(new BigDecimal(exchangeRatio), 2, BigDecimal.ROUND_DOWN));
                    }
                });
            }
            return JSON.toJSONString(JsonResultFactory.success("查询成功", list));
        } catch (Exception e) {
            LOG.error("积分提现列表查询失败：", e);
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("积分提现列表查询失败"));
    }

    /**
    * @MethodName: pointWithdrawSubmit
    * @return String:
    * @Description: 积分提现
    * */
    public static String pointWithdrawSubmit(String json) {
        if (StringUtils.isNullOrEmpty(json)) {
            return JSON.toJSONString(JsonResultFactory.error("参数不能为空"));
        }
        PointWithdrawVo vo = JSON.parseObject(json, PointWithdrawVo.class);
        if (StringUtils.isNullOrEmpty(vo.getSalesId())) {
            return JSON.toJSONString(JsonResultFactory.error("销售单号为空"));
        }
        // A pay way is required only for withdraw type "0", and this check runs before the
        // withdraw type itself is checked for emptiness.
        if (StringUtils.isNullOrEmpty(vo.getPayWay()) && "0".equals(vo.getWithdrawType())) {
            return JSON.toJSONString(JsonResultFactory.error("支付方式为空"));
        }
        if (StringUtils.isNullOrEmpty(vo.getWithdrawType())) {
            return JSON.toJSONString(JsonResultFactory.error("提现类型为空"));
        }
        // Any other type without a pay way falls back to "cash", which also decides whether
        // clacGainloss rounds.
        if (StringUtils.isNullOrEmpty(vo.getPayWay())) {
            vo.setPayWay("cash");
        }
        // 1.查询积分提现比例
        String exchangeRatio = Global.getSystemParam("point.withdraw.exchange.ratio", null);
        Connection mysqlConn = null;
        Connection h2Conn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            h2Conn = DataBaseHelper.getLocalH2DBConn();
            // Any result other than "CHECK_SUCCESS" is returned to the caller as is, and the
            // connections are closed without a commit.
            String sRet = GoodsShiftCycleUtils.checkShiftCycle(h2Conn);
            if (!sRet.equals("CHECK_SUCCESS")) {
                return sRet;
            }
            // The order is looked up by sales id plus the create date sent by the client, and its
            // stored points and status are what count.
            PointWithdrawVo withdrawVo = DataBaseHelper.queryOne(
                    mysqlConn,
                    PointWithdrawVo.class,
                    "pointWithdraw.queryBySalesId",
                    new Object[]{vo.getSalesId(), vo.getCreateDate()});
            if (withdrawVo == null) {
                return JSON.toJSONString(JsonResultFactory.error("提现销售单不存在"));
            }
            if ("1".equals(withdrawVo.getWithdrawStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("当前销售单已提现"));
            }
            // 查询会员
            MsMemberDef msMember = DataBaseHelper.queryOne(mysqlConn, MsMemberDef.class, "memberById.query", new Object[]{vo.getMemberId()});
            if (msMember == null) {
                return JSON.toJSONString(JsonResultFactory.error("会员信息不存在！"));
            }
            // Remaining points are compared as a double against the order's points; null order
            // points throw and end as a failed withdrawal with rollback.
            if (msMember.getRemainPointAmount() < withdrawVo.getNumber().doubleValue()) {
                return JSON.toJSONString(JsonResultFactory.error("会员积分不足，不能提现！"));
            }
            // 2.按销售单积分与换算比例计算提现金额
            int ratio;
            try {
                ratio = Integer.parseInt(exchangeRatio);
            } catch (Exception e) {
                return JSON.toJSONString(JsonResultFactory.error("积分提现换算比例必须为数字"));
            }
            if (ratio <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("积分提现换算比例只能填写正整数"));
            }
            // The points to deduct are always taken from the stored order, never from the request.
            vo.setNumber(withdrawVo.getNumber());
            // The truncated amount is the default. The rounded amount from clacGainloss is used
            // only when the client's exchange money equals it numerically. E.g. 1237 points at
            // ratio 100 gives 12.37; for cash with precision type 2 that rounds to 12.4. A client
            // value of 12.4 (or 12.40) selects 12.4, and anything else keeps 12.37.
            BigDecimal exchangeMoney = withdrawVo.getNumber().divide(new BigDecimal(ratio), 2, BigDecimal.ROUND_DOWN);
            BigDecimal adjustedMoney = new BigDecimal(clacGainloss(exchangeMoney.toString(), vo.getPayWay()));
            if (vo.getExchangeMoney() != null && vo.getExchangeMoney().compareTo(adjustedMoney) == 0) {
                exchangeMoney = adjustedMoney;
            }
            vo.setExchangeMoney(exchangeMoney);
            // 提现时间
            String date = Global.getCurDateTime();
            vo.setWithdrawDate(DateUtils.strToDate(date, "yyyy-MM-dd HH:mm:ss"));
            User currentUser = (User) Global.getContext("currentUser");
            // 3.插入回收商品积分流水表,消耗积分
            insertLoyaltyPointRecord(vo, currentUser, msMember, mysqlConn);
            // 4.插入积分提现记录表
            insertPointWithdrawRecord(vo, exchangeRatio, currentUser, mysqlConn);
            // 5.更新会员表中的积分
            DataBaseHelper.update(mysqlConn, "updateMemeberPoints.update", vo.getNumber().negate(), vo.getMemberId());
            // A negative "pointWithdraw" pay row is always written. For type "1" a positive
            // "recharge" row follows, and its id replaces paySeq.
            String paySeq = insertGoodsSalesPay(vo, currentUser, h2Conn, false);
            if ("1".equals(vo.getWithdrawType())) {
                paySeq = insertGoodsSalesPay(vo, currentUser, h2Conn, true);
            }

            inertMemberCardLog(vo, msMember, currentUser, paySeq, h2Conn, mysqlConn);
            // MySQL is committed before H2; both were opened by the helper and are committed only
            // here, after every write succeeded.
            if (null != mysqlConn) {
                mysqlConn.commit();
            }
            if (null != h2Conn) {
                h2Conn.commit();
            }
            // The response fields are filled after the commit; sendNoticeMsg swallows its own
            // failures, so a failed notice still yields success.
            vo.setShopCode(currentUser.getShopCode());
            vo.setShopName(currentUser.getShopName());
            vo.setMemberNo(msMember.getNo());
            vo.setMemberName(msMember.getName());
            vo.setPoints(vo.getNumber());
            vo.setWithdrawMoney(vo.getExchangeMoney());
            vo.setCreateDate(DateUtils.strToDate(date, "yyyy-MM-dd HH:mm:ss"));
            vo.setMobile(msMember.getMobile());
            sendNoticeMsg(vo);
        } catch (Exception e) {
            // Any exception from the checks or writes rolls back both databases and puts the
            // exception message into the error response.
            DataBaseHelper.rollbackWithoutException(mysqlConn);
            DataBaseHelper.rollbackWithoutException(h2Conn);
            LOG.error("提现失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("提现失败:" + e.getMessage()));
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
            DataBaseHelper.closeWithoutException(h2Conn);
        }
        return JSON.toJSONString(JsonResultFactory.success("积分提现成功！", vo));
    }

    /*
     * @Description 支付金额精确度
     */
    public static String clacGainloss(String money, String payWay){
        // Rounding applies only to cash, unless pos.gainloss.allpay is "true"; otherwise the
        // amount is returned unchanged.
        try {
            boolean gainlossAllpay = "true".equals(Global.getPosProperties("pos.gainloss.allpay", "false"));
            String precisionType = Global.getPosProperties("syn.posarm.precisiontype", "2");
            BigDecimal exchangeMoney = new BigDecimal(money);
            if (!gainlossAllpay && !"cash".equals(payWay)) {
                return exchangeMoney.toString();
            }
            // Precision types: "1" leaves the amount unchanged, "2" rounds half-up to 1 decimal
            // and "3" truncates to a multiple of 0.5 (12.37 / 0.5 = 24.74, down to 24, so 12.0).
            // "4" truncates to 1 decimal, "5" rounds half-up to an integer and "6" truncates to an
            // integer. Any unlisted value leaves the amount unchanged.
            switch (precisionType) {
                case "1" :
                    break;
                case "2" :
                    exchangeMoney = exchangeMoney.setScale(1, RoundingMode.HALF_UP);
                    break;
                case "3" :
                    exchangeMoney = exchangeMoney.divide(new BigDecimal("0.5"), 0, BigDecimal.ROUND_DOWN).multiply(new BigDecimal("0.5"));
                    break;
                case "4" :
                    exchangeMoney = exchangeMoney.setScale(1, BigDecimal.ROUND_DOWN);
                    break;
                case "5" :
                    exchangeMoney = exchangeMoney.setScale(0, RoundingMode.HALF_UP);
                    break;
                case "6" :
                    exchangeMoney = exchangeMoney.setScale(0, BigDecimal.ROUND_DOWN);
                    break;
            }
            return exchangeMoney.toString();
        } catch (Exception e) {
            // A parse or config failure is logged and the input string is returned untouched.
            LOG.error("POS支付金额损溢计算失败：{}", e);
        }
        return money;
    }

    /**
     * Posts the "pointsWithdraw" notice to the member's mobile with money, points, shop name and
     * withdrawal date. Success means a package head with return code "0000". Every outcome,
     * including exceptions such as a null amount, is only logged and never thrown.
     */
    private static void sendNoticeMsg(PointWithdrawVo vo) {
        try {
            Map<String, String> param = new HashMap<>();
            param.put("money", vo.getWithdrawMoney().toString());
            param.put("points", vo.getPoints().toString());
            param.put("shopName", vo.getShopName());
            param.put("withdrawDate", DateUtils.datetoStr(vo.getWithdrawDate(), DateUtils.DATA_TIME_PATTERN));
            Map<String, Object> methodMap = new HashMap<>();
            methodMap.put("noticeCode", "pointsWithdraw");
            methodMap.put("mobileList", vo.getMobile());
            methodMap.put("params", param);
            // 发送提现短信
            String result = HttpClientUtils.postMethod("sendNotice", methodMap);
            TypeReference<BodyContext<Map<String, String>>> ref =
                    new TypeReference<BodyContext<Map<String, String>>>(){ };
            BodyContext<Map<String, String>> pkg = JSON.parseObject(result, ref);
            if (pkg.getPackageHead() != null && pkg.getPackageHead().getReturnCode().equals("0000")) {
                LOG.info("积分提现发送短信成功，提现订单号：{}, 单号：{}", vo.getSalesId(), vo.getId());
            } else {
                LOG.info("积分提现发送短信失败，提现订单号：{}, 单号：{}", vo.getSalesId(), vo.getId());
            }

        } catch (Exception e) {
            LOG.info("积分提现发送短信失败，提现订单号：{}, 单号：{}...", vo.getSalesId(), vo.getId());
        }
    }

    /**
     * Returns all withdrawal records for one member; unlike the list query, failures here are not
     * logged, only reported with their message.
     */
    public static String queryWithdrawRecord(String memberId) {
        if (StringUtils.isNullOrEmpty(memberId)) {
            return JSON.toJSONString(JsonResultFactory.error("会员不能为空"));
        }
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            List<GoodsSalesPointWithdrawRecordVo> list = DataBaseHelper.queryAll(
                    mysqlConn,
                    GoodsSalesPointWithdrawRecordVo.class,
                    "pointWithdrawRecord.queryList",
                    new Object[]{memberId});

            return JSON.toJSONString(JsonResultFactory.success(list));
        } catch (Exception e) {
            return JSON.toJSONString(JsonResultFactory.error("查询提现记录失败:" + e.getMessage()));
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    /**
     * Only type "1" reaches past the first check. It credits the withdrawn money to the member's
     * card as a recharge of oper type "7" with no gift amount. The new balances are written to
     * both MySQL and H2 before the card log is inserted.
     */
    private static void inertMemberCardLog(PointWithdrawVo vo, MsMemberDef msMember, User currentUser, String paySeq, Connection h2Conn, Connection mysqlConn) throws SQLException {
        if (!"1".equals(vo.getWithdrawType())) {
            return;
        }
        //更新充值信息
        long rechargeBalance = msMember.getBalance();//充值金额
        // A null exchange balance counts as zero, so the before balance is just the recharge
        // balance.
        long giftBalance = msMember.getExchangeBalance() == null ? 0L : msMember.getExchangeBalance().longValue();//赠送金额
        //充值操作记录更新
        MsMemberRecharge msMemberRecharge = new MsMemberRecharge();
        msMemberRecharge.setOfficeId(currentUser.getOfficeId());
        msMemberRecharge.setMemberId(vo.getMemberId());
        msMemberRecharge.setMemberNo(msMember.getNo());
        // Card amounts are longs scaled by 10000, e.g. 12.37 becomes 123700.
        msMemberRecharge.setRechargeAmount(vo.getExchangeMoney().multiply(new BigDecimal(10000)).longValue());
        msMemberRecharge.setGiftAmount(0L);
        msMemberRecharge.setOperType("7");
        msMemberRecharge.setPayType("cash");
        // The recharge's pay sequence is the withdrawal record id that insertPointWithdrawRecord
        // stored on vo.
        msMemberRecharge.setPaySeq(vo.getId());//交易流水
        msMemberRecharge.setGuideId(vo.getWithdrawGuideId());
        msMemberRecharge.setChannel("POS_recharge");
        msMemberRecharge.setRemarks(vo.getInfo());
        msMemberRecharge.setBeforeBalance(rechargeBalance + giftBalance);
        // The after balance is the before balance plus the recharge, e.g. 50000 + 0 + 123700 =
        // 173700.
        msMemberRecharge.setAfterBalance(rechargeBalance + giftBalance + msMemberRecharge.getRechargeAmount() + msMemberRecharge.getGiftAmount());
        long totalRechargeAmount = msMember.getTotalRechargeAmount();//总充值金额
        long totalGiftAmount = msMember.getTotalGiftAmount();//总赠送金额
        //会员充值金额与赠送金额更新 重新汇总卡余额
        List<Object> list = new ArrayList<>();
        list.add(rechargeBalance + msMemberRecharge.getRechargeAmount());
        list.add(giftBalance + msMemberRecharge.getGiftAmount());
        list.add(totalRechargeAmount + msMemberRecharge.getRechargeAmount());
        list.add(totalGiftAmount + msMemberRecharge.getGiftAmount());
        list.add(currentUser.getId());
        list.add(vo.getWithdrawDate());
        list.add(msMember.getId());
        list.add(msMember.getNo());

        // 更新会员
        DataBaseHelper.update(mysqlConn, "msMemberRecharge.update", list.toArray());
        DataBaseHelper.update(h2Conn, "msMemberRecharge.update", list.toArray());
        MsMemberUtils.insertMemberCardLog(h2Conn, mysqlConn, msMemberRecharge, currentUser, msMember.getId(), msMember.getNo(), "", rechargeBalance, giftBalance,
                msMemberRecharge.getRefundLogId(), msMemberRecharge.getGiftTicketId(), false);
    }

    /**
     * Builds positional arguments for one H2 pay row and returns its generated "P"-prefixed id.
     * The withdrawal id fills two columns, and the flag chooses between a withdrawal row and a
     * card recharge row.
     */
    private static String insertGoodsSalesPay(PointWithdrawVo vo, User currentUser, Connection h2Conn, boolean memberCard) throws SQLException {
        List<Object> salePayArgsList = new ArrayList<>();
        String id = "P" + SnowIdUtils.uniqueLong();
        salePayArgsList.add(id);
        salePayArgsList.add(vo.getId());
        salePayArgsList.add(vo.getId());
        //支付方式
        if ("1".equals(vo.getWithdrawType())) {
            salePayArgsList.add("cash");
        } else {
            salePayArgsList.add(vo.getPayWay());
        }
        salePayArgsList.add("1");
        // The amount is scaled by 10000 and kept as a BigDecimal. It is positive for the card
        // recharge and negative for the withdrawal payout, e.g. 12.37 gives 123700.00 or
        // -123700.00.
        if (memberCard) {
            salePayArgsList.add(vo.getExchangeMoney().multiply(new BigDecimal(10000)));
        } else {
            salePayArgsList.add(vo.getExchangeMoney().multiply(new BigDecimal(10000)).negate());
        }
        salePayArgsList.add(vo.getWithdrawDate());
        salePayArgsList.add(null);
        salePayArgsList.add(currentUser.getId());
        if (memberCard) {
            salePayArgsList.add("recharge");
        } else {
            salePayArgsList.add("pointWithdraw");
        }
        salePayArgsList.add(null);
        salePayArgsList.add(vo.getMemberId());
        salePayArgsList.add(null);
        salePayArgsList.add(vo.getMemberId());
        // The shift cycle id comes from global context, as set up elsewhere; the shift check in
        // the caller precedes this.
        salePayArgsList.add(Global.getContext("cycleId"));
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add(vo.getWithdrawDate());
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add(vo.getWithdrawDate());
        if (memberCard || "1".equals(vo.getWithdrawType())) {
            salePayArgsList.add("积分提现存入会员卡");
        } else {
            salePayArgsList.add("积分提现");
        }
        salePayArgsList.add("0");
        salePayArgsList.add(currentUser.getCompanyId());
        salePayArgsList.add(currentUser.getOfficeId());
        salePayArgsList.add(Global.getMachineId());
        // Only the withdrawal row records the withdraw type; the recharge row leaves that column
        // null.
        if (memberCard) {
            salePayArgsList.add(null);
        } else {
            salePayArgsList.add(vo.getWithdrawType());
        }
        DataBaseHelper.save(h2Conn, "salesPay.insertPointWithdrawOfficeInfo", salePayArgsList.toArray());
        return id;
    }

    /**
     * Writes the MySQL withdrawal record with a "T"-prefixed id and stores that id on vo so later
     * steps can link to it. The ratio is saved as the configured string.
     */
    private static void insertPointWithdrawRecord(PointWithdrawVo vo, String exchangeRatio, User currentUser, Connection mysqlConn) throws SQLException {
        List<Object> list = new ArrayList<>();
        String id = "T" + SnowIdUtils.uniqueLong();
        vo.setId(id);
        list.add(id);
        list.add(vo.getSalesId());
        list.add(vo.getCreateDate());
        list.add(currentUser.getOfficeId());
        list.add(vo.getSalesdepartId());
        list.add(vo.getRealPay());
        list.add(vo.getMemberId());
        list.add(vo.getNumber());
        list.add(vo.getExchangeMoney());
        list.add(exchangeRatio);
        list.add(vo.getWithdrawType());
        list.add(vo.getPayWay());
        list.add(vo.getWithdrawGuideId());
        list.add(vo.getInfo());
        list.add(currentUser.getId());
        list.add(vo.getWithdrawDate());
        list.add(currentUser.getId());
        list.add(vo.getWithdrawDate());
        list.add(null);
        DataBaseHelper.save(mysqlConn, "pointWithdraw.insert", list.toArray());
    }

    /**
    * @MethodName: insertLoyaltyPointRecord
    * @param vo: 入参
    * @param currentUser: 入参
    * @param retMember: 入参
    * @param mysqlConn: mysql数据库
    * @Description: 插入回收商品积分流水表
    * */
    private static void insertLoyaltyPointRecord(PointWithdrawVo vo, User currentUser, MsMemberDef retMember, Connection mysqlConn) throws SQLException {
        // Writes a point ledger row of the "pointWithdraw" type with the order points negated in
        // two columns. The remaining-point value is the member's balance read before the deduction
        // at the caller's update.
        List<Object> list = new ArrayList<>();
        list.add(SnowIdUtils.uniqueLong());
        list.add(vo.getMemberId());
        list.add(vo.getNumber().negate());
        list.add("pointWithdraw");
        list.add("提现金额" + vo.getExchangeMoney());
        list.add(currentUser.getOfficeId());
        list.add(vo.getSalesId());
        list.add(null);
        list.add(vo.getNumber().negate());
        list.add(vo.getWithdrawDate());
        list.add(currentUser.getId());
        list.add(vo.getWithdrawDate());
        list.add(currentUser.getId());
        list.add(retMember.getRemainPointAmount());
        DataBaseHelper.save(mysqlConn, "msMemberRechangePoint.insert", list.toArray());
    }
}
