/*
 * Handles member lookups and the movement of member-card money and points at the till. A lookup
 * tries the cache first, then the local H2 database, then the server database when
 * Global.networkCheck() passes; baby birthdays and purchase counts come only from the server. The
 * card and point writers take connections owned by the caller, read the member, and write the new
 * balances and a log row. They then set Global.MEMBER_FLUSH, so the next cached lookup empties
 * MEMBER_CACHE first. Amounts are long integers in money-scale units, shown as yuan after dividing
 * by Global.getMoneyScale().
 */
package com.belbelio.pos.msmember;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.login.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 会员工具类：会员查询、会员卡（零钱）收付、会员积分扣减
 */
public class MsMemberUtils {

    private static Logger LOG = LogManager.getLogger(MsMemberUtils.class);

    /**
     * 会员信息缓存，Global.MEMBER_FLUSH 为 true 时清空
     */
    private static final Map<String, MsMemberDef> MEMBER_CACHE = new ConcurrentHashMap<String, MsMemberDef>();

    /**
     * 查询本公司（根机构）的logo，存入全局变量 companyRootLogo
     * @return logo地址，查询失败时为null
     */
    public static String getCompanyRootLogo() {
        Connection mysqlConn = null;
        try {
            // The logo is looked up by the company of the operator stored under "currentUser".
            // With no operator, nothing is queried and the context is left unchanged.
            User currentUser = (User) Global.getContext("currentUser");
            if (null == currentUser) {
                return null;
            }
            mysqlConn = DataBaseHelper.getMysqlConn();
            String logo = DataBaseHelper.queryOneColumn(mysqlConn, "companyRootLogo.query", new Object[]{currentUser.getCompanyId()});
            // Whatever the query returns is stored, replacing any earlier value under
            // "companyRootLogo".
            Global.putContex("companyRootLogo", logo);
            return logo;
        } catch (Exception e) {
            LOG.error("查询公司logo失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    /**
     * 按会员ID查询会员，先查缓存，再查本地库，本地没有时查服务器
     * @param memberId 会员ID
     * @return 会员信息，不存在或查询失败时为null
     */
    public static MsMemberDef getMemberByIdWithCache(String memberId) {
        // A null or empty ID returns null before any cache or database work.
        if (StringUtils.isNullOrEmpty(memberId)) {
            return null;
        }
        //会员信息有变动时清空缓存
        if (Global.MEMBER_FLUSH) {
            // Writers only set Global.MEMBER_FLUSH, and the whole cache is dropped here on the
            // next lookup, after which the flag is reset to false.
            MEMBER_CACHE.clear();
            Global.MEMBER_FLUSH = false;
        }
        // Only hits are cached, so an ID found nowhere is queried again on every call.
        MsMemberDef msMember = MEMBER_CACHE.get(memberId);
        if (null != msMember) {
            return msMember;
        }
        Connection connH2DB = null;
        Connection mysqlConn = null;
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            msMember = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query", new Object[]{memberId});
            // The server is tried only after a local miss and only when the network check passes,
            // so offline an ID missing locally yields null.
            if (null == msMember && Global.networkCheck()) {
                mysqlConn = DataBaseHelper.getMysqlConn();
                msMember = DataBaseHelper.queryOne(mysqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{memberId});
            }
            if (null != msMember) {
                MEMBER_CACHE.put(memberId, msMember);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, and the method returns whatever was found before
            // the failure.
            LOG.error("查询会员信息失败：" + memberId, e);
        } finally {
            // Both connections are closed in finally, and mysqlConn is opened only on the server
            // path.
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
        return msMember;
    }

    /**
     * 查询会员及其宝宝信息，并标记会员生日、宝宝生日（当天、本周、本月）
     * @param memberId 会员ID
     * @param useCache 是否使用会员缓存
     * @return 会员信息，不存在时为null
     */
    public static MsMemberDef queryMsMemberBaBy(String memberId, boolean useCache) {
        if (StringUtils.isNullOrEmpty(memberId)) {
            return null;
        }
        MsMemberDef msMember = null;
        // With useCache false, the member is always read again from the server, and only when
        // online.
        if (useCache) {
            msMember = getMemberByIdWithCache(memberId);
        }
        //宝宝信息在服务器上，断网时只标记会员生日
        Connection mysqlConn = null;
        try {
            // Offline, no baby list is loaded, and a member not already found stays null.
            if (Global.networkCheck()) {
                mysqlConn = DataBaseHelper.getMysqlConn();
                // A cache miss here falls back to the server query alone and skips the local
                // database.
                if (null == msMember) {
                    msMember = DataBaseHelper.queryOne(mysqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{memberId});
                }
                if (null != msMember) {
                    // The babies are read on the same server connection, and the list replaces the
                    // member's babylist. When the member came from the cache, the cached object
                    // itself now carries this list.
                    List<MsMemberBaby> babyList = DataBaseHelper.queryAll(mysqlConn, MsMemberBaby.class, "msMemberBaby.queryByMemberId", new Object[]{memberId});
                    Date today = new Date();
                    for (MsMemberBaby baby : babyList) {
                        // parseDate returns null for short or unparsable birthdays, and those
                        // babies keep their flags as loaded.
                        Date babyBirth = parseDate(baby.getBabyBirth());
                        if (null == babyBirth) {
                            continue;
                        }
                        // The day and month flags compare month and day only, so the birth year
                        // never matters, while the week flag uses isBirthdayInWeek.
                        baby.setDay(isSameMonthDay(babyBirth, today));
                        baby.setWeek(isBirthdayInWeek(babyBirth, today));
                        baby.setMonth(isSameMonth(babyBirth, today));
                    }
                    msMember.setBabylist(babyList);
                }
            }
        } catch (Exception e) {
            LOG.error("查询会员宝宝信息失败：" + memberId, e);
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
        // The member's own birthday flag is set outside the try, so it is set even when the server
        // part was skipped or failed.
        if (null != msMember && null != msMember.getBirthday()) {
            msMember.setMemberBirthDay(isSameMonthDay(msMember.getBirthday(), new Date()));
        }
        return msMember;
    }

    /**
     * 查询会员累计消费次数
     * @param memberId 会员ID
     * @param preSalesId 当前支付的预售单ID，不计入次数，可为空
     * @return 消费次数，断网或查询失败时为空字符串
     */
    public static String queryMemberConsumeCnt(String memberId, String preSalesId) {
        // Returns an empty string, not "0", when offline or on error, so callers can tell a failed
        // lookup from a member with no purchases.
        if (!Global.networkCheck()) {
            LOG.error("网络异常，不能查询会员消费次数：" + memberId);
            return "";
        }
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            // preSalesId is passed twice to fill two placeholders of the named statement.
            Number count = DataBaseHelper.queryOneColumn(mysqlConn, "memberConsumeCnt.query", new Object[]{memberId, preSalesId, preSalesId});
            // A null count is reported as "0".
            return String.valueOf(null == count ? 0 : count.longValue());
        } catch (Exception e) {
            LOG.error("查询会员消费次数失败：" + memberId, e);
            return "";
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    /**
     * 判断会员是否首次购买该品牌商品
     * @param memberId 会员ID
     * @param brandId 品牌ID
     * @return 没有购买过该品牌商品时为true，断网或查询失败时为false
     */
    public static boolean isBrandFistBuySales(String memberId, String brandId) {
        // Offline or on error the answer is false, so callers treat the purchase as not being the
        // brand's first.
        if (!Global.networkCheck()) {
            LOG.error("网络异常，不能查询会员品牌购买记录：" + memberId);
            return false;
        }
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            Number count = DataBaseHelper.queryOneColumn(mysqlConn, "memberBrandSalesCount.query", new Object[]{memberId, brandId});
            // A null count is read as no purchases, which gives true.
            return null == count || count.longValue() == 0;
        } catch (Exception e) {
            LOG.error("查询会员品牌购买记录失败：" + memberId + "," + brandId, e);
            return false;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    /**
     * 会员卡（零钱）收付款。
     * 消费（金额为正）按储值金与赠送金的比例扣减；退款（operType为B）退回储值金，其中giftMoney退回赠送金；
     * 其他类型（如8零钱转存，金额为负）只变动储值金。
     * @param conn 本地库连接
     * @param mySqlConn 服务器库连接
     * @param memberId 会员ID
     * @param memberNo 会员号
     * @param money 扣减金额，负数为存入
     * @param operType 操作类型：3消费，8零钱转存，B退款
     * @param paySeq 结算号（销售单号、支付流水号）
     * @param payType 支付方式
     * @param giftMoney 退款时退回赠送金的金额
     * @param oriSalesNo 原单号，可为空
     * @param guideId 导购员ID
     * @param msMember 已锁定查询的会员信息，为空时按memberId锁定查询
     * @return result为SUCCESS时成功，否则为失败原因；realBalance、giftBalance为本次收付中储值金、赠送金的金额
     */
    public static Map<String, Object> payForMemberCard(Connection conn, Connection mySqlConn, String memberId, String memberNo, long money,
                                                       String operType, String paySeq, String payType, long giftMoney, String oriSalesNo,
                                                       String guideId, MsMemberDef msMember) throws SQLException {
        // Every return carries a "result" entry, and only the success path writes anything.
        Map<String, Object> map = new HashMap<String, Object>();
        if (StringUtils.isNullOrEmpty(memberId)) {
            map.put("result", "会员信息为空，不能使用会员卡支付");
            return map;
        }
        //锁定会员，取最新余额
        if (null == msMember) {
            // When msMember is passed in, its balances are used as given and no read happens here.
            msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.queryLock", new Object[]{memberId});
        }
        if (null == msMember) {
            map.put("result", "服务器未查询到会员信息，请确认会员是否正确：" + memberNo);
            return map;
        }
        long balance = msMember.getBalance();
        // A null exchange balance counts as zero gift money.
        long giftBalance = null == msMember.getExchangeBalance() ? 0L : msMember.getExchangeBalance();
        long realPart;
        long giftPart;
        // For a refund the caller chooses the split: giftMoney goes to the gift balance and the
        // rest of money to the stored value, with no check that funds suffice. Both parts are
        // subtracted below, so negative amounts raise the balances.
        if ("B".equals(operType)) {
            giftPart = giftMoney;
            realPart = money - giftMoney;
        } else if (money > 0) {
            // A payment equal to the combined balance is enough. Anything larger is rejected
            // before any write, and the message shows the total in yuan.
            if (balance + giftBalance < money) {
                map.put("result", "会员卡余额不足\n 当前余额：" + String.format("%.2f", ((double) (balance + giftBalance) / Global.getMoneyScale())) + "元.");
                return map;
            }
            //按储值金与赠送金的比例扣减，储值金部分去掉分以下的金额
            realPart = money * balance / (balance + giftBalance);
            // The real part is turned into currency units, cut down to two decimals, then scaled
            // back, so anything below a hundredth of a unit moves into giftPart.
            BigDecimal dealRealPart = new BigDecimal(realPart).divide(new BigDecimal(Global.getMoneyScale()), 2, RoundingMode.DOWN);
            realPart = dealRealPart.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0, RoundingMode.HALF_UP).longValue();
            giftPart = money - realPart;
            // Truncation can push giftPart above the gift balance; with giftBalance 0, for
            // example, any dropped fraction would leave giftPart positive. The cap then moves the
            // excess back onto realPart, and the sufficiency check above keeps that within
            // balance.
            if (giftPart > giftBalance) {
                giftPart = giftBalance;
                realPart = money - giftPart;
            }
        } else {
            // Any other non-positive amount, such as a type 8 deposit with negative money, goes
            // wholly to the stored value with no balance check.
            realPart = money;
            giftPart = 0L;
        }
        long afterBalance = balance - realPart;
        long afterGiftBalance = giftBalance - giftPart;
        long totalRechargeAmount = msMember.getTotalRechargeAmount();
        // Only type 8 changes the total recharged amount. A deposit of -500 gives realPart -500,
        // which raises both the balance and the total by 500.
        if ("8".equals(operType)) {
            totalRechargeAmount = totalRechargeAmount - realPart;
        }
        User currentUser = (User) Global.getContext("currentUser");
        String date = Global.getCurDateTime();
        // The parameter order must match the placeholders of msMemberRecharge.update. The same
        // array is applied first to the server and then to the local database, and neither write
        // is committed or rolled back here.
        List<Object> list = new ArrayList<>();
        list.add(afterBalance);
        list.add(afterGiftBalance);
        list.add(totalRechargeAmount);
        list.add(msMember.getTotalGiftAmount());
        list.add(currentUser.getId());
        list.add(date);
        list.add(msMember.getId());
        list.add(msMember.getNo());
        DataBaseHelper.update(mySqlConn, "msMemberRecharge.update", list.toArray());
        DataBaseHelper.update(conn, "msMemberRecharge.update", list.toArray());

        //会员卡变动日志
        MsMemberRecharge msMemberRecharge = new MsMemberRecharge();
        msMemberRecharge.setOfficeId(currentUser.getOfficeId());
        msMemberRecharge.setMemberId(memberId);
        msMemberRecharge.setMemberNo(msMember.getNo());
        // The log records the negated parts, so a payment logs negative amounts and the after
        // balance equals the before balance plus these amounts.
        msMemberRecharge.setRechargeAmount(-realPart);
        msMemberRecharge.setGiftAmount(-giftPart);
        msMemberRecharge.setOperType(operType);
        msMemberRecharge.setPayType(payType);
        msMemberRecharge.setPaySeq(paySeq);
        msMemberRecharge.setGuideId(guideId);
        msMemberRecharge.setChannel("POS");
        msMemberRecharge.setRemarks(oriSalesNo);
        // The log's before and after balances are stored-value plus gift totals.
        msMemberRecharge.setBeforeBalance(balance + giftBalance);
        msMemberRecharge.setAfterBalance(afterBalance + afterGiftBalance);
        // saveLocal is false, so the card log row is written to the server only.
        insertMemberCardLog(conn, mySqlConn, msMemberRecharge, currentUser, memberId, msMember.getNo(), msMember.getCardId(), balance, giftBalance,
                null, null, false);
        // Marks the cache stale, and the next getMemberByIdWithCache call clears it.
        Global.MEMBER_FLUSH = true;

        map.put("result", "SUCCESS");
        // realBalance and giftBalance hold the amounts moved by this call, not the balances left
        // afterwards.
        map.put("realBalance", realPart);
        map.put("giftBalance", giftPart);
        return map;
    }

    /**
     * 校验会员授信账户的可用额度
     * @param conn 本地库连接
     * @param mySqlConn 服务器库连接
     * @param memberId 会员ID
     * @param memberNo 会员号
     * @param useMoney 使用金额
     * @param acctBookDefId 账户ID
     * @param acctBookDef 已查询的账户信息，为空时按acctBookDefId查询
     * @return result为SUCCESS时额度足够，否则为失败原因
     */
    public static Map<String, Object> checkMemberCardAccountBalance(Connection conn, Connection mySqlConn, String memberId, String memberNo,
                                                                    long useMoney, String acctBookDefId, MsAcctBookDef acctBookDef) throws SQLException {
        Map<String, Object> map = new HashMap<String, Object>();
        if (null == acctBookDef) {
            // When no account is passed in, it is read on the server connection with the queryLock
            // statement, by account ID and member ID.
            acctBookDef = DataBaseHelper.queryOne(mySqlConn, MsAcctBookDef.class, "MsAcctBookById.queryLock", new Object[]{acctBookDefId, memberId});
        }
        if (null == acctBookDef) {
            map.put("result", "服务器未查询到会员授信账户，请确认会员是否正确：" + memberNo);
            return map;
        }
        // A null available credit counts as zero, so any positive use is rejected, while using
        // exactly the available credit passes.
        long availableCredit = null == acctBookDef.getAvailableCredit() ? 0L : acctBookDef.getAvailableCredit();
        if (availableCredit < useMoney) {
            map.put("result", "会员授信账户可用额度不足\n 当前可用额度：" + String.format("%.2f", ((double) availableCredit / Global.getMoneyScale())) + "元.");
            return map;
        }
        // This method only checks; it does not reserve or deduct any credit.
        map.put("result", "SUCCESS");
        return map;
    }

    /**
     * 写会员卡变动日志
     * @param h2Conn 本地库连接
     * @param mysqlConn 服务器库连接
     * @param msMemberRecharge 变动信息：变动金额、变动前后余额、操作类型、支付方式、结算号等
     * @param currentUser 操作员
     * @param memberId 会员ID
     * @param memberNo 会员号
     * @param cardId 会员卡
     * @param beforeRechargeBalance 变动前储值金
     * @param beforeGiftBalance 变动前赠送金
     * @param refundLogId 被退货记录ID
     * @param giftTicketId 赠券ID
     * @param saveLocal 是否同时写入本地库
     */
    public static void insertMemberCardLog(Connection h2Conn, Connection mysqlConn, MsMemberRecharge msMemberRecharge, User currentUser,
                                           String memberId, String memberNo, String cardId, long beforeRechargeBalance, long beforeGiftBalance,
                                           String refundLogId, String giftTicketId, boolean saveLocal) throws SQLException {
        String date = Global.getCurDateTime();
        List<Object> list = new ArrayList<>();
        // Each log row gets a new ID from SnowIdUtils.uniqueLong() with an "L" prefix.
        list.add("L" + SnowIdUtils.uniqueLong());
        list.add(memberId);
        list.add(memberNo);
        list.add(cardId);
        list.add(msMemberRecharge.getOfficeId());
        list.add(msMemberRecharge.getBeforeBalance());
        list.add(msMemberRecharge.getRechargeAmount());
        list.add(msMemberRecharge.getGiftAmount());
        list.add(msMemberRecharge.getAfterBalance());
        // The separate stored-value and gift before/after pairs are found by adding the signed
        // amounts. For example, before 2000 with rechargeAmount -666 logs an after value of 1334.
        list.add(beforeRechargeBalance);
        list.add(beforeRechargeBalance + msMemberRecharge.getRechargeAmount());
        list.add(beforeGiftBalance);
        list.add(beforeGiftBalance + msMemberRecharge.getGiftAmount());
        list.add(msMemberRecharge.getOperType());
        list.add(msMemberRecharge.getPayType());
        list.add(msMemberRecharge.getPaySeq());
        list.add(msMemberRecharge.getGuideId());
        list.add(msMemberRecharge.getChannel());
        list.add(refundLogId);
        list.add(giftTicketId);
        // The operator ID and the time are each written twice, in the order the insert statement
        // expects.
        list.add(currentUser.getId());
        list.add(date);
        list.add(currentUser.getId());
        list.add(date);
        list.add(msMemberRecharge.getRemarks());
        list.add("0");
        // The server insert always runs, and the local copy is written only when saveLocal is
        // true. Neither is committed here.
        DataBaseHelper.save(mysqlConn, "msMemberCardLog.insert", list.toArray());
        if (saveLocal) {
            DataBaseHelper.save(h2Conn, "msMemberCardLog.insert", list.toArray());
        }
    }

    /**
     * 扣减会员积分（积分抵现）
     * @param mySqlConn 服务器库连接
     * @param salesNo 销售单号
     * @param recordId 积分流水号
     * @param memberId 会员ID
     * @param memberNo 会员号
     * @param points 扣减的积分
     * @param info 说明
     * @return json：result为success时成功，否则为fail，msg为失败原因
     */
    public static String rechargeMemberPointAPI(Connection mySqlConn, String salesNo, String recordId, String memberId, String memberNo,
                                                long points, String info) throws SQLException {
        Map<String, Object> map = new HashMap<String, Object>();
        // The member is read on the server connection before the point check, and the local
        // database is not touched.
        MsMemberDef msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.queryLock", new Object[]{memberId});
        if (null == msMember) {
            map.put("result", "fail");
            map.put("msg", "服务器未查询到会员信息，请确认会员是否正确：" + memberNo);
            return JSON.toJSONString(map);
        }
        // Holding exactly the requested points passes. Fewer points returns fail with the current
        // total and writes nothing.
        if (msMember.getRemainPointAmount() < points) {
            map.put("result", "fail");
            map.put("msg", "会员积分不足，当前积分：" + msMember.getRemainPointAmount());
            return JSON.toJSONString(map);
        }
        User currentUser = (User) Global.getContext("currentUser");
        String date = Global.getCurDateTime();
        // The parameter order must match msMemberRechangePoint.insert. The change is logged as
        // -points, and the points held before the change come last.
        List<Object> list = new ArrayList<>();
        list.add(recordId);
        list.add(memberId);
        list.add(-points);
        list.add("pointPay");
        list.add(info);
        list.add(currentUser.getOfficeId());
        list.add(salesNo);
        list.add(null);
        list.add(-points);
        list.add(date);
        list.add(currentUser.getId());
        list.add(date);
        list.add(currentUser.getId());
        list.add(msMember.getRemainPointAmount());
        DataBaseHelper.save(mySqlConn, "msMemberRechangePoint.insert", list.toArray());
        // The point balance is then changed by -points. Both writes use the caller's connection
        // and are not committed here.
        DataBaseHelper.update(mySqlConn, "updateMemeberPoints.update", -points, memberId);
        Global.MEMBER_FLUSH = true;
        // The JSON uses lowercase "success" and "fail", unlike the "SUCCESS" used by the card
        // methods.
        map.put("result", "success");
        return JSON.toJSONString(map);
    }

    private static Date parseDate(String value) {
        // Needs at least ten characters and parses only the first ten as yyyy-MM-dd, so a trailing
        // time part is ignored; anything unparsable gives null.
        if (StringUtils.isNullOrEmpty(value) || value.length() < 10) {
            return null;
        }
        try {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between threads.
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }

    private static boolean isSameMonthDay(Date birth, Date today) {
        Calendar b = Calendar.getInstance();
        b.setTime(birth);
        Calendar t = Calendar.getInstance();
        t.setTime(today);
        // The year is ignored, so a birthday from any year matches the same calendar day.
        return b.get(Calendar.MONTH) == t.get(Calendar.MONTH) && b.get(Calendar.DAY_OF_MONTH) == t.get(Calendar.DAY_OF_MONTH);
    }

    private static boolean isSameMonth(Date birth, Date today) {
        Calendar b = Calendar.getInstance();
        b.setTime(birth);
        Calendar t = Calendar.getInstance();
        t.setTime(today);
        // Compares the month only, with the year ignored.
        return b.get(Calendar.MONTH) == t.get(Calendar.MONTH);
    }

    /**
     * 生日（去年、今年、明年的）是否在本周（周一至周日）内
     */
    private static boolean isBirthdayInWeek(Date birth, Date today) {
        Calendar start = Calendar.getInstance();
        // With Monday as the first day, setting DAY_OF_WEEK to Monday moves a Sunday back to the
        // Monday before it rather than forward.
        start.setFirstDayOfWeek(Calendar.MONDAY);
        start.setTime(today);
        start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        // end is the next Monday at midnight, so the window includes start and excludes end.
        end.add(Calendar.DAY_OF_MONTH, 7);
        Calendar b = Calendar.getInstance();
        b.setTime(birth);
        // The birth month and day are tried in the year before, the year of, and the year after
        // the week start, so a week crossing the new year still matches. For example, a week
        // starting in late December finds an early-January birthday through i = 1.
        for (int i = -1; i <= 1; i++) {
            Calendar d = (Calendar) start.clone();
            d.set(Calendar.YEAR, start.get(Calendar.YEAR) + i);
            d.set(Calendar.MONTH, b.get(Calendar.MONTH));
            d.set(Calendar.DAY_OF_MONTH, b.get(Calendar.DAY_OF_MONTH));
            if (!d.before(start) && d.before(end)) {
                return true;
            }
        }
        return false;
    }
}
