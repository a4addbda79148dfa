package com.belbelio.pos.supermember;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.promotion.GoodsTicket;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 超级会员工具类
 */
public class MsSuperMemberUtil {

    private static Logger LOG = LogManager.getLogger(MsSuperMemberUtil.class);

    /**
     * Builds the billing-period rows for one purchase, then puts effectiveDate, invalidateDate and
     * accountList into res and returns that same res. Each row has 17 columns in a fixed order.
     */
    private static JSONObject pCreateMsSuperMemberAccountList(MsSuperMemberInstance instance, JSONObject res) throws Exception {

        long countAccount = 1;
        if (!instance.getAccountMode().equals("single")) {
            // Integer division already truncates, so a validateCount of 10 with a step of 3 gives
            // 3 full periods. Non-single modes need a non-null, non-zero step here; the fallback
            // to 1 further down only matters for single mode.
            countAccount =  (long)Math.floor(instance.getValidateCount() / instance.getAccountModeStep());
        }
        User currentUser = (User) Global.getContext("currentUser");
        // Only byday can leave remainder days. A remainder adds one shorter tail period, so 10
        // days with a step of 3 gives 3 periods plus a 1-day tail.
        long days = getCanLastAccountDays(instance);
        // Throws NumberFormatException if the count is outside int range.
        int tempCountAccount = Integer.parseInt(String.valueOf(countAccount));
        if (days != 0) {
            tempCountAccount = tempCountAccount + 1;
        }
        Object[][] accountList = new Object[tempCountAccount][];

        Date dateTime = new Date();
        Calendar ca = new GregorianCalendar();
        ca.setTime(dateTime);
        boolean has = false;
        // Starts as now and is replaced by the instance's effective date when one is set.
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

        // Today's day of month, not the start date's day, decides how the first bymonth period
        // ends.
        Integer currOfMonthDay = Integer.parseInt(Global.getCurDD());
        int step = 1;
        if (instance.getAccountModeStep() != null && instance.getAccountModeStep() != 0l) {
            step = instance.getAccountModeStep().intValue();
        }

        // Periods are chained: each start is the previous period's exclusive end, so there are no
        // gaps or overlaps.
        for (int i = 0; i < countAccount; i++) {

            // The first period starts at midnight of the effective date.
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

                        // If today is before the billing day, the first period ends on the billing
                        // day of the start month and is shorter than a full step. For example, a
                        // start on the 5th with an accountDay of 20 ends on the 20th. Otherwise it
                        // ends on the billing day `step` months later.
                        if (currOfMonthDay < accountDay) {
                            // The offsets rely on the yyyy-MM-dd prefix written by sdf: 0-4 is the
                            // year and 5-7 is the month.
                            String year = accountStartDate.substring(0, 4);
                            String month = accountStartDate.substring(5, 7);
                            accountEndDate = year + "-" + month + "-" + accountDay;

                        } else {
                            accountEndDate = addDate("month", accountStartDate, step);
                            LOG.error("accountEndDate = {}", accountEndDate);

                            String accountEndDateStrY = accountEndDate.substring(0, 4);
                            String accountEndDateMonth = accountEndDate.substring(5, 7);
                            // Pads the day to two digits so the string keeps the yyyy-MM-dd shape.
                            accountEndDate = accountEndDateStrY + "-" + accountEndDateMonth + "-" + (accountDay < 10 ? "0" + accountDay : accountDay);
                        }

                    } else {
                        accountEndDate = addDate("month", accountStartDate, step);
                    }
                } else {
                    accountEndDate = addDate("month", accountStartDate, step);
                }

            }

            if ("byday".equals(instance.getAccountMode())) {
                accountEndDate = addDate("day", accountStartDate, step);
            }

            if ("byyear".equals(instance.getAccountMode())) {
                accountEndDate = addDate("year", accountStartDate, step);
            }

            if ("single".equals(instance.getAccountMode())) {
                // Single mode makes exactly one period of validateCount days.
                accountEndDate = addDate("day", accountStartDate, instance.getValidateCount().intValue());
            }


            // The period id is the start date's yyyy-MM-dd part.
            accountId = accountStartDate.substring(0, 10);
            LOG.error("accountId = {}", accountId);
            // accountEndDate stays exclusive and seeds the next start. The stored end is the day
            // before it, at 23:59:59. For example, a start on the 1st with a 3-day step has an
            // exclusive end on the 4th and a stored end on the 3rd at 23:59:59.
            accountEndDateTemp = addDate("day", accountEndDate, -1) + " 23:59:59";
            // The last regular period sets invalidateDate unless a tail period overwrites it
            // below.
            if (i == countAccount - 1) {
                invalidateDate = accountEndDateTemp;
            }

            // Columns 7 and 8 both start at the consume limit and column 9 starts at 0. The tail
            // row below must keep the same column order.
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


        if (days != 0) {
            int j = (int) countAccount;
            // Needs at least one full period. When validateCount is below the step, j is 0 and
            // this index fails.
            Object accountStartDateTemp = accountList[j - 1][6];
            //原始倒数第二个账户的账期结束日期往后推一天，作为最后一个账户的账期起始日期
            accountStartDateTemp = addDate("day", accountStartDateTemp.toString(), 1);
            accountEndDateTemp = addDate("day", accountStartDateTemp.toString(), (int) days);
            accountEndDateTemp = addDate("day", accountEndDateTemp, -1) + " 23:59:59";

            invalidateDate = accountEndDateTemp;
            // Prorated with integer division first: a limit of 100, a step of 3 and 1 day give 33.
            long lastConsumeLimit = getCanLastAccountConsumeLimit(instance, days);

            accountList[j] = new Object[17];
            accountList[j][0] = PosUtils.getSequence(8);
            accountList[j][1] = instance.getSuperGradeId();
            accountList[j][2] = instance.getId();
            accountList[j][3] = instance.getMemberId();
            // The tail row keeps the id of the last regular period, not its own start date.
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
        JSONObject restmp = new JSONObject();
        restmp.put("effectiveDate", effectiveDateStr);
        restmp.put("invalidateDate", invalidateDate);
        restmp.put("accountList", accountList);
        res.putAll(restmp);
        return res;
    }

    /**
     * Remainder days exist only in byday mode; every other mode returns 0.
     */
    private static long getCanLastAccountDays(MsSuperMemberInstance instance) {

        if (instance.getAccountMode().equals("byday")) {
            long days = instance.getValidateCount() % instance.getAccountModeStep();
            return days;
        }
        return 0;
    }

    private static long getCanLastAccountConsumeLimit(MsSuperMemberInstance instance, long days) {

        if (instance.getAccountMode() == "bymonth") {
            return instance.getConsumeLimit();
        }

        long re = (instance.getConsumeLimit() / instance.getAccountModeStep()) * days;
        return re;
    }


    /**
     * Adds n years, months or days to the date part only, and any time is dropped. A null type
     * adds days, and an unknown type returns the date unchanged. An unparseable string returns
     * null. Adding a month to the 31st clamps to the last day of a shorter month.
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
        Connection connMysql = null;
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            User currentUser = (User) Global.getContext("currentUser");

            // An empty condition becomes "ALL", which fills all three condition slots of the
            // query.
            if (memberCondition == null || "".equals(memberCondition)) {
                memberCondition = "ALL";
            }

            List<MsSuperMemberInstance> msSuperMemberInstanceList = DataBaseHelper.queryAll(connMysql, MsSuperMemberInstance.class,
                    "MsSuperMemberInstanceByOfficeId.query", new Object[]{currentUser.getOfficeId(), memberCondition, memberCondition, memberCondition, startDate, endDate});

            if (msSuperMemberInstanceList != null && msSuperMemberInstanceList.size() > 0) {
                for (int i = 0; i < msSuperMemberInstanceList.size(); i++) {
                    String validTime = "";
                    // An unknown unit leaves the count without a label.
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
                // The finally block closes again. DbUtils.close ignores null, and closing an
                // already closed JDBC connection has no effect.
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
        // Reached only after an exception, because the try block returns on success.
        return JSON.toJSONString(JsonResultFactory.error("获取超级会购买员数据失败"));
    }


    public static String querySuperMemberInfo(String msMemberCond, String memberId) {
        Connection connMysql = null;
        Connection H2DBconn = null;
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            H2DBconn = DataBaseHelper.getLocalH2DBConn();
            List<MsMemberDef> existMemberList = null;
            // Looks up by id first, then falls back to matching the same value against the three
            // number/mobile slots.
            if (!StringUtils.isNullOrEmpty(memberId)) {

                existMemberList = DataBaseHelper.queryAll(connMysql, MsMemberDef.class, "memberById.query", new Object[]{memberId});
            }

            if (null == existMemberList || existMemberList.isEmpty()) {
                existMemberList = DataBaseHelper.queryAll(connMysql, MsMemberDef.class, "msmemberByNoOrMobileNo.query", new Object[]{msMemberCond, msMemberCond, msMemberCond});
            }

            // Only the first match is used.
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
            if (isCutover) {
                //查不到支付金额时取售价
                payMoney = msSuperMemberInstance.getPrice();
            } else {
                payMoney = payMoneyD.longValue();
            }
            //退卡金额计算方式：1 原支付金额；2 生效中的按剩余账期天数折算
            long moneyScale = Global.getMoneyScale();
            Map<String, Object> refundInfo = new HashMap<String, Object>();
            // Amounts are integer minor units divided by moneyScale and truncated to two decimals:
            // 12345 with a scale of 100 gives 123.45. Both keys start at the full amount as a
            // float, and mode 2 overrides them.
            refundInfo.put("oriPayMoney", (float) Math.floor(Double.valueOf(payMoney) / moneyScale * 100.0) / 100.0F);
            refundInfo.put("refundPayMoney", (float) Math.floor(Double.valueOf(payMoney) / moneyScale * 100.0) / 100.0F);

            // The default "1" refunds the full original payment.
            String refundmoneyType = Global.getPosProperties("pos.supermember.refundmoney", "1");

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
                Double refundPayD = Double.valueOf(payMoney) / moneyScale;
                // In mode 2 the values are stored as double, not float.
                refundInfo.put("oriPayMoney", Math.floor(refundPayD * 100.0) / 100.0);
                if (startDate != null && endDate != null) {
                    // If now is not after the start, the refund stays at the full payment.
                    if (nowDate.after(startDate)) {
                        // Inclusive day counts, with partial days truncated by the millisecond
                        // division. With 30 days between start and end and 10 days left, allTimes
                        // is 31, leftTimes is 11, and the refund is payMoney*11/31. Multiplying
                        // before dividing keeps the long result from losing precision early.
                        long allTimes = 1 + ((endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000));
                        long leftTimes = 1 + ((endDate.getTime() - nowDate.getTime()) / (24 * 60 * 60 * 1000));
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
}
