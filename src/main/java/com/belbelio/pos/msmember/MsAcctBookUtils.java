/*
 * Handles member stored-value cards at the point of sale: finding usable cards, checking cart
 * changes, spreading a card payment over goods, and writing consumption and refund records.
 * queryMsAcctBookInfos and refundMsAcctBookGoodsInfos read cards over a MySQL connection they open
 * and close themselves, and return JSON built with JsonResultFactory. calGoodsAcctBook,
 * cancelGoodsAcctBook and validateMsAcctGoodsChange only recompute or check JSON state passed in.
 * calMemberCardList sorts the cards, caps what each may pay and then calls allocationMemberPay
 * repeatedly to attach per-goods pay details. dealMsAcctBookBalanceConsume and
 * dealMsAcctBookBalanceRefund use caller-supplied MySQL and H2 connections, build every parameter
 * row in memory, then run four batch writes, and rely on the logged-in user and cycle id held in
 * the Global context.
 */
package com.belbelio.pos.msmember;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesPayDetail;
import com.belbelio.pos.login.User;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.PromotionUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 商品储值卡工具类
 *
 */
public class MsAcctBookUtils {

    /**
     * Shared logger; several validation failures are logged at error level just before their
     * message is returned.
     */
    private static Logger LOG = LogManager.getLogger(MsAcctBookUtils.class);

    /**
     * Deducts the chosen amounts from a member's cards and records the movement. It returns null
     * on success or a user-facing message on failure. Card and member rows are read from
     * mysqlConn; pay header rows go to connH2DB and log, balance and pay detail rows go to
     * mysqlConn. The method neither commits nor closes either connection.
     */
    public static String dealMsAcctBookBalanceConsume(Connection connH2DB, Connection mysqlConn, String memberId,
                                                      String salesNo, List<MsAcctBookUse> msAcctBookList, String channelId) throws SQLException {
        String errorMsg = null;
        MsMemberDef msMember = DataBaseHelper.queryOne(mysqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{memberId});
        if (null == msMember) {
            errorMsg = "会员信息不存在";
            LOG.error(errorMsg);
            return errorMsg;
        }
        // Pre-pass: keeps only cards with a non-zero goodsMoney and counts their goods lines
        // flagged isAcctBookUse. The pay-detail array is sized from this count before the main
        // loop fills it, so the main loop must pick goods by exactly the same test, or rows stay
        // empty or the index runs past the end.
        List<MsAcctBookUse> realMsAcctBookList = new ArrayList<MsAcctBookUse>();
        int goodsListSize = 0;
        for (MsAcctBookUse acctItem : msAcctBookList) {
            if (null == acctItem.getGoodsMoney() || 0 == acctItem.getGoodsMoney()) {
                continue;
            }
            realMsAcctBookList.add(acctItem);
            if (null == acctItem.getMsAcctBookGoodsList() || acctItem.getMsAcctBookGoodsList().isEmpty()) {
                continue;
            }
            for (GoodsSalesDetail payGoodsDetail : acctItem.getMsAcctBookGoodsList()) {
                if (payGoodsDetail.isAcctBookUse()) {
                    goodsListSize++;
                }
            }

        }
        // This return happens before the try block, so MEMBER_FLUSH is not set on this path, nor
        // when the member is missing.
        if (realMsAcctBookList.isEmpty()) {
            errorMsg = "没有消费金额的储值卡记录";
            return errorMsg;
        }
        int acctSize = realMsAcctBookList.size();
        // One log row, one balance-update row and one pay-header row per selected card, plus one
        // detail row per flagged goods line. The widths 23, 6, 27 and 29 are the number of
        // parameters filled per row below; a new column needs the width and the assignments
        // changed together.
        Object[][] rechargeLogInsertArrArray = new Object[acctSize][23];
        Object[][] rechargeUpdateArrArray = new Object[acctSize][6];
        Object[][] salePayArgsListArray = new Object[acctSize][27];
        Object[][] salePayDetailArgsListArray = new Object[goodsListSize][29];
        // ii indexes the per-card arrays; jj indexes the detail array, which runs on across all
        // cards.
        int ii = 0;
        int jj = 0;
        String date;
        try {
            for (MsAcctBookUse acctItem : realMsAcctBookList) {
                // Reads the card by def id and member id with the statement named queryLock. A
                // missing card returns at once, before any batch write, so nothing is written for
                // the cards already handled in earlier iterations either.
                MsAcctBookDef msAcctBook = DataBaseHelper.queryOne(mysqlConn, MsAcctBookDef.class,
                        "MsAcctBookById.queryLock", new Object[]{acctItem.getDefId(), memberId});
                if (msAcctBook == null) {
                    errorMsg = "服务器未查询到会员储值卡信息，请确认会员是否正确：" + msMember.getNo();
                    LOG.error(errorMsg);
                    return errorMsg;
                }

                // Usable total is cash balance plus gift balance; the amount consumed from this
                // card may not exceed it.
                Long totalBalance = msAcctBook.getBalance() + msAcctBook.getGiftBalance();

                if (totalBalance - acctItem.getGoodsMoney() < 0) {
                    // Stored amounts are scaled integers, so the message divides by
                    // Global.getMoneyScale() and prints two decimals.
                    errorMsg = "会员储值卡卡余额不够\n 当前余额：" + String.format("%.2f", ((double) totalBalance / Global.getMoneyScale())) + "元.";
                    LOG.error(errorMsg);
                    return errorMsg;
                }

                // The timestamp and current user are read per card, so rows of different cards can
                // carry slightly different times.
                date = Global.getCurDateTime();
                User currentUser = (User) Global.getContext("currentUser");

                // The last four characters of the user id are appended to the second-based
                // sequence to form the log record id; ids of four characters or fewer are used
                // whole.
                String posId = currentUser.getId();
                if (posId.length() > 4) {
                    posId = posId.substring(posId.length() - 4);
                }

                //会员储值使用记录参数
                String rechargeSeq = PosUtils.getSecondSequence(4) + posId;
                rechargeLogInsertArrArray[ii][0] = rechargeSeq;
                rechargeLogInsertArrArray[ii][1] = memberId;
                rechargeLogInsertArrArray[ii][2] = msMember.getNo();
                rechargeLogInsertArrArray[ii][3] = currentUser.getOfficeId();
                rechargeLogInsertArrArray[ii][4] = totalBalance;
                // Columns 4 to 6 are total before, signed change and total after; consumption
                // writes a negative change and log type "3", while the refund path writes a
                // positive change and type "B".
                rechargeLogInsertArrArray[ii][5] = -1 * acctItem.getGoodsMoney();
                rechargeLogInsertArrArray[ii][6] = totalBalance - acctItem.getGoodsMoney();
                rechargeLogInsertArrArray[ii][7] = "3";
                rechargeLogInsertArrArray[ii][8] = "memberpay";
                rechargeLogInsertArrArray[ii][9] = salesNo;
                rechargeLogInsertArrArray[ii][10] = null;
                rechargeLogInsertArrArray[ii][11] = acctItem.getDefId();
                // The consumed amount is split between cash and gift in proportion to the card's
                // current cash share, with integer division rounding down. Example: balance 8000,
                // gift 2000, goodsMoney 5000 gives 5000*8000/10000 = 4000 cash before the
                // truncation below, so 1000 comes from gift, leaving balance 4000 and gift 1000.
                Long useBalance = acctItem.getGoodsMoney() * msAcctBook.getBalance() / (msAcctBook.getBalance() + msAcctBook.getGiftBalance());
                // Divides by the money scale to two decimals rounding down, multiplies back and
                // rounds to a whole number, so any part of useBalance finer than one hundredth of
                // the scale is dropped; that dropped part lands on the gift side through
                // goodsMoney - useBalance.
                BigDecimal dealUseBalance = new BigDecimal(useBalance).divide(new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_DOWN);
                dealUseBalance = dealUseBalance.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0, BigDecimal.ROUND_HALF_UP);
                useBalance = dealUseBalance.longValue();
                Long afterUseBalance = msAcctBook.getBalance() - useBalance;
                // The gift deduction is whatever goodsMoney the cash part does not cover, so the
                // two deductions always sum to goodsMoney.
                Long afterUseGiftBalance = msAcctBook.getGiftBalance() - (acctItem.getGoodsMoney() - useBalance);

                // Columns 12 to 17 repeat before, change and after separately for cash and for
                // gift, and column 18 repeats the gift change.
                rechargeLogInsertArrArray[ii][12] = msAcctBook.getBalance();
                rechargeLogInsertArrArray[ii][13] = -1 * useBalance;
                rechargeLogInsertArrArray[ii][14] = afterUseBalance;
                rechargeLogInsertArrArray[ii][15] = msAcctBook.getGiftBalance();
                rechargeLogInsertArrArray[ii][16] = -1 * (acctItem.getGoodsMoney() - useBalance);
                rechargeLogInsertArrArray[ii][17] = afterUseGiftBalance;
                rechargeLogInsertArrArray[ii][18] = -1 * (acctItem.getGoodsMoney() - useBalance);
                rechargeLogInsertArrArray[ii][19] = currentUser.getId();
                rechargeLogInsertArrArray[ii][20] = date;
                rechargeLogInsertArrArray[ii][21] = null;
                rechargeLogInsertArrArray[ii][22] = "0";
                //会员储值更新金额参数
                rechargeUpdateArrArray[ii][0] = afterUseBalance;
                rechargeUpdateArrArray[ii][1] = afterUseGiftBalance;
                rechargeUpdateArrArray[ii][2] = currentUser.getId();
                rechargeUpdateArrArray[ii][3] = date;
                rechargeUpdateArrArray[ii][4] = acctItem.getDefId();
                rechargeUpdateArrArray[ii][5] = memberId;
                //储值付款记录参数
                String paySeq = SequeneceHelper.getSequenece("PAY_SEQ", "P", connH2DB);
                salePayArgsListArray[ii][0] = paySeq;
                salePayArgsListArray[ii][1] = salesNo;
                salePayArgsListArray[ii][2] = salesNo;
                salePayArgsListArray[ii][3] = "memberpay";
                salePayArgsListArray[ii][4] = "1";
                salePayArgsListArray[ii][5] = acctItem.getGoodsMoney();
                salePayArgsListArray[ii][6] = date;
                salePayArgsListArray[ii][7] = null;
                salePayArgsListArray[ii][8] = currentUser.getId();
                String info1 = "sales";
                salePayArgsListArray[ii][9] = info1;
                salePayArgsListArray[ii][10] = "card";
                salePayArgsListArray[ii][11] = memberId;
                salePayArgsListArray[ii][12] = acctItem.getDefId();
                salePayArgsListArray[ii][13] = memberId;
                // The cash-register cycle id comes from the Global context, as in the detail rows
                // below.
                salePayArgsListArray[ii][14] = Global.getContext("cycleId");
                salePayArgsListArray[ii][15] = currentUser.getId();
                salePayArgsListArray[ii][16] = date;
                salePayArgsListArray[ii][17] = currentUser.getId();
                salePayArgsListArray[ii][18] = date;
                salePayArgsListArray[ii][19] = null;
                salePayArgsListArray[ii][20] = "0";
                // Columns 21 and 22 store the cash and gift parts of this card's payment, which
                // add up to column 5.
                salePayArgsListArray[ii][21] = useBalance;
                salePayArgsListArray[ii][22] = acctItem.getGoodsMoney() - useBalance;
                salePayArgsListArray[ii][23] = currentUser.getCompanyId();//company_id
                salePayArgsListArray[ii][24] = currentUser.getOfficeId();//office_id
                salePayArgsListArray[ii][25] = Global.getMachineId();//machine_id
                salePayArgsListArray[ii][26] = null;//ex_field4

                // ii advances before the goods check, so a card with no goods list still gets its
                // log, update and header rows.
                ii++;
                if (null == acctItem.getMsAcctBookGoodsList() || acctItem.getMsAcctBookGoodsList().isEmpty()) {
                    continue;
                }
                // totalMoney is the deal-price value of this card's flagged goods and serves as
                // the denominator of the per-line split.
                Long totalMoney = 0L;
                List<GoodsSalesDetail> newGoodsDetailList = new ArrayList<GoodsSalesDetail>();
                for (GoodsSalesDetail payGoodsDetail : acctItem.getMsAcctBookGoodsList()) {
                    if (payGoodsDetail.isAcctBookUse()) {
                        totalMoney += (payGoodsDetail.getDealPrice() * payGoodsDetail.getSalesNumber());
                        newGoodsDetailList.add(payGoodsDetail);
                    }
                }
                Long calGoodsBalance = 0L;
                Long calGoodsGiftBalance = 0L;
                Long payMoney = 0L;
                for (int i = 0; i < newGoodsDetailList.size(); i++) {
                    GoodsSalesDetail payGoodsDetail = newGoodsDetailList.get(i);
                    payMoney = payGoodsDetail.getDealPrice() * payGoodsDetail.getSalesNumber();
                    Long shareItemBalance = 0L;
                    Long shareItemGiftBalance = 0L;
                    // Every detail row draws its own id from the same PAY_SEQ sequence, with
                    // prefix PD.
                    String payDetailSeq = SequeneceHelper.getSequenece("PAY_SEQ", "PD", connH2DB);
                    salePayDetailArgsListArray[jj][0] = payDetailSeq;
                    salePayDetailArgsListArray[jj][1] = paySeq;
                    salePayDetailArgsListArray[jj][2] = salesNo;
                    salePayDetailArgsListArray[jj][3] = salesNo;
                    salePayDetailArgsListArray[jj][4] = payGoodsDetail.getGoodsId();
                    salePayDetailArgsListArray[jj][5] = payGoodsDetail.getSalesNumber();
                    salePayDetailArgsListArray[jj][6] = "memberpay";
                    salePayDetailArgsListArray[jj][7] = "1";
                    if (i == newGoodsDetailList.size() - 1) {
                        shareItemBalance = useBalance - calGoodsBalance;
                        shareItemGiftBalance = acctItem.getGoodsMoney() - useBalance - calGoodsGiftBalance;
                    } else {
                        shareItemBalance = useBalance * payMoney / totalMoney;
                        BigDecimal dealShareItemBalance = new BigDecimal(shareItemBalance).divide(
                                new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_DOWN);
                        dealShareItemBalance = dealShareItemBalance.multiply(
                                new BigDecimal(Global.getMoneyScale())).setScale(0, BigDecimal.ROUND_HALF_UP);
                        shareItemBalance = dealShareItemBalance.longValue();
                        shareItemGiftBalance = payMoney - shareItemBalance;
                    }
                    calGoodsBalance += shareItemBalance;
                    calGoodsGiftBalance += shareItemGiftBalance;
                    // Column 8 is the line's deal-price value; columns 9 and 10 are the cash and
                    // gift shares computed above.
                    salePayDetailArgsListArray[jj][8] = payMoney;
                    salePayDetailArgsListArray[jj][9] = shareItemBalance;
                    salePayDetailArgsListArray[jj][10] = shareItemGiftBalance;
                    salePayDetailArgsListArray[jj][11] = date;
                    salePayDetailArgsListArray[jj][12] = null;
                    salePayDetailArgsListArray[jj][13] = currentUser.getId();
                    salePayDetailArgsListArray[jj][14] = acctItem.getDefId();
                    // Column 15 links the detail to the cart line id; the refund path leaves it
                    // null.
                    salePayDetailArgsListArray[jj][15] = payGoodsDetail.getId();
                    salePayDetailArgsListArray[jj][16] = null;
                    salePayDetailArgsListArray[jj][17] = null;
                    salePayDetailArgsListArray[jj][18] = Global.getContext("cycleId");
                    salePayDetailArgsListArray[jj][19] = currentUser.getId();
                    salePayDetailArgsListArray[jj][20] = date;
                    salePayDetailArgsListArray[jj][21] = currentUser.getId();
                    salePayDetailArgsListArray[jj][22] = date;
                    salePayDetailArgsListArray[jj][23] = null;
                    salePayDetailArgsListArray[jj][24] = "0";
                    salePayDetailArgsListArray[jj][25] = currentUser.getCompanyId();
                    salePayDetailArgsListArray[jj][26] = currentUser.getOfficeId();
                    salePayDetailArgsListArray[jj][27] = Global.getMachineId();
                    salePayDetailArgsListArray[jj][28] = memberId;
                    jj++;
                }

            }
            // The four batch writes run only after every card has been checked and every row
            // built, so a failed check above writes nothing; only the pay headers go to H2.
            DataBaseHelper.batchSave(mysqlConn, "msAcctBookConsumeLog.Insert", rechargeLogInsertArrArray);
            DataBaseHelper.batchSave(mysqlConn, "msAcctBookDefByIdOfConsume.update", rechargeUpdateArrArray);
            DataBaseHelper.batchSave(connH2DB, "salesPay.ex_field4.insert", salePayArgsListArray);
            DataBaseHelper.batchSave(mysqlConn, "salesPayDetail.insert", salePayDetailArgsListArray);
        } catch (Exception e) {
            LOG.error("会员储值卡卡处理失败", e);
            errorMsg = "会员储值卡卡处理失败";
        } finally {
            // Set in finally, so it is raised on success, on the generic failure and on the early
            // returns inside the try block.
            Global.MEMBER_FLUSH = true;
        }
        return errorMsg;
    }


    /**
     * 校验购物车商品变动后，会员储值卡的使用额度是否改变
     *
     * @param mode
     * @param msAcctBookListJStr
     * @param salesItemListJStr
     * @return
     */
    public static String validateMsAcctGoodsChange(String mode, String msAcctBookListJStr,
                                                   String salesItemListJStr) {
        // flag becomes the changeFlag of the result: false when no card list is given, true when
        // the cart list is empty.
        boolean flag = false;
        List<MsAcctBookUse> msAcctBookList = JSON.parseArray(msAcctBookListJStr, MsAcctBookUse.class);
        if (null == msAcctBookList || msAcctBookList.isEmpty()) {
            flag = false;
        } else {
            List<GoodsSalesDetail> goodsSalesDetailList = JSON.parseArray(salesItemListJStr, GoodsSalesDetail.class);
            if (null == goodsSalesDetailList || goodsSalesDetailList.isEmpty()) {
                flag = true;
            }
            // Cards are reordered DDL, BDL, KDL, GDL, as in queryMsAcctBookInfos, so lines are
            // matched to cards in the same priority; cards of any other type drop out of the
            // check.
            msAcctBookList = sortMsAcctBookList(msAcctBookList);
            for (MsAcctBookUse useItem : msAcctBookList) {
                if (!useItem.isAcctBookUse()) {
                    continue;
                }
                // Phase one: a card in use whose saved goods list is not empty counts as changed
                // when no current cart line falls within its scope any more.
                List<GoodsSalesDetail> oldAcctBookGoodsList = useItem.getMsAcctBookGoodsList();
                if (!oldAcctBookGoodsList.isEmpty()) {
                    boolean deleteFlag = true;
                    for (GoodsSalesDetail detail : goodsSalesDetailList) {
                        if (isUseFull(useItem, detail)) {
                            deleteFlag = false;
                            break;
                        }
                    }
                    LOG.error("deleteFlag is:{}", deleteFlag);
                    if (deleteFlag) {
                        flag = true;
                    }
                }
            }
            // Phase two, only when nothing changed yet: every card in use or still holding saved
            // goods checks the cart lines within its scope. A line that agrees with the saved
            // state is removed from the working list so a later card cannot claim it; the first
            // disagreement ends the search.
            if (!flag) {
                for (MsAcctBookUse useItem : msAcctBookList) {
                    List<GoodsSalesDetail> oldAcctBookGoodsList = useItem.getMsAcctBookGoodsList();
                    if (!useItem.isAcctBookUse() && CollectionUtils.isEmpty(oldAcctBookGoodsList)) {
                        continue;
                    }
                    for (Iterator<GoodsSalesDetail> it = goodsSalesDetailList.iterator(); it.hasNext(); ) {
                        GoodsSalesDetail goodsItem = it.next();
                        if (!isUseFull(useItem, goodsItem)) {
                            continue;
                        }
                        if (isChangeFlag(oldAcctBookGoodsList, goodsItem)) {
                            flag = true;
                            break;
                        } else {
                            it.remove();
                        }

                    }
                    if (flag) {
                        break;
                    }
                }
            }
        }

        // The result is always a success result; the outcome of the check is only in changeFlag.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("changeFlag", flag);
        return JSON.toJSONString(JsonResultFactory.success("校验储值卡使用额度成功", map));
    }

    /**
     * Counterpart of the consume path that returns refunded amounts to the cards: log type "B",
     * positive balance changes, negative pay header and detail amounts. Cards are selected by
     * non-zero refundGoodsMoney, and the cash/gift split follows the original payment totals that
     * refundMsAcctBookGoodsInfos puts on each MsAcctBookUse. Returns null on success or a message.
     */
    public static String dealMsAcctBookBalanceRefund(Connection connH2DB, Connection mysqlConn, String memberId,
                                                     String salesNo, List<MsAcctBookUse> msAcctBookList, String channelId) throws SQLException {
        String errorMsg = null;
        MsMemberDef msMember = DataBaseHelper.queryOne(mysqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{memberId});
        if (null == msMember) {
            errorMsg = "会员信息不存在";
            LOG.error(errorMsg);
            return errorMsg;
        }
        List<MsAcctBookUse> realMsAcctBookList = new ArrayList<MsAcctBookUse>();
        int goodsListSize = 0;
        for (MsAcctBookUse acctItem : msAcctBookList) {
            if (null == acctItem.getRefundGoodsMoney() || 0 == acctItem.getRefundGoodsMoney()) {
                continue;
            }
            realMsAcctBookList.add(acctItem);
            if (null == acctItem.getMsAcctBookGoodsList() || acctItem.getMsAcctBookGoodsList().isEmpty()) {
                continue;
            }
            // Unlike the consume path, every goods line of a selected card is counted, because the
            // detail loop below writes a row for each of them.
            goodsListSize += acctItem.getMsAcctBookGoodsList().size();

        }
        if (realMsAcctBookList.isEmpty()) {
            errorMsg = "没有消费金额的储值卡记录";
            return errorMsg;
        }
        int acctSize = realMsAcctBookList.size();
        Object[][] rechargeLogInsertArrArray = new Object[acctSize][23];
        Object[][] rechargeUpdateArrArray = new Object[acctSize][6];
        Object[][] salePayArgsListArray = new Object[acctSize][27];
        Object[][] salePayDetailArgsListArray = new Object[goodsListSize][29];
        int ii = 0;
        int jj = 0;
        String date;
        try {
            for (MsAcctBookUse acctItem : realMsAcctBookList) {
                MsAcctBookDef msAcctBook = DataBaseHelper.queryOne(mysqlConn, MsAcctBookDef.class,
                        "MsAcctBookById.queryLock", new Object[]{acctItem.getDefId(), memberId});
                if (msAcctBook == null) {
                    errorMsg = "服务器未查询到会员储值卡信息，请确认会员是否正确：" + msMember.getNo();
                    LOG.error(errorMsg);
                    return errorMsg;
                }
                // 原销售单的信用卡订单状态为3时跳过，不更新会员卡日志、额度和支付信息
                CreditOrder creditOrder = DataBaseHelper.queryOne(mysqlConn, CreditOrder.class,
                        "creditOrderBySalesId.query", new Object[]{salesNo});
                // On this path the method returns errorMsg, still null, before any row is built,
                // so no card gets rows and the caller receives the success value; MEMBER_FLUSH is
                // still set by finally.
                if (creditOrder != null && "3".equals(creditOrder.getStatus())) {
                    LOG.error("tcls 服务支付明细 暂时保留方便定位问题 已还款的信用卡支付订单整单退货 不更新会员卡日志、会员卡额度、支付信息 creditOrder:" + JSON.toJSONString(creditOrder));
                    return errorMsg;
                }

                // There is no balance check on this path; the total only grows.
                Long totalBalance = msAcctBook.getBalance() + msAcctBook.getGiftBalance();

                date = Global.getCurDateTime();
                User currentUser = (User) Global.getContext("currentUser");

                String posId = currentUser.getId();
                if (posId.length() > 4) {
                    posId = posId.substring(posId.length() - 4);
                }

                //会员储值使用记录参数
                String rechargeSeq = PosUtils.getSecondSequence(4) + posId;
                rechargeLogInsertArrArray[ii][0] = rechargeSeq;
                rechargeLogInsertArrArray[ii][1] = memberId;
                rechargeLogInsertArrArray[ii][2] = msMember.getNo();
                rechargeLogInsertArrArray[ii][3] = currentUser.getOfficeId();
                rechargeLogInsertArrArray[ii][4] = totalBalance;
                rechargeLogInsertArrArray[ii][5] = acctItem.getRefundGoodsMoney();
                rechargeLogInsertArrArray[ii][6] = totalBalance + acctItem.getRefundGoodsMoney();
                rechargeLogInsertArrArray[ii][7] = "B";
                rechargeLogInsertArrArray[ii][8] = "memberpay";
                rechargeLogInsertArrArray[ii][9] = salesNo;
                rechargeLogInsertArrArray[ii][10] = null;
                rechargeLogInsertArrArray[ii][11] = acctItem.getDefId();
                // The refunded cash part follows the cash share of the original payment. Example:
                // refund 3000, lastUseBalance 6000, lastUseTotalBalance 9000 gives 3000*6000/9000
                // = 2000 cash before the same truncation as in consume, and 1000 gift.
                Long refundBalance = acctItem.getRefundGoodsMoney() * acctItem.getLastUseBalance() / acctItem.getLastUseTotalBalance();
                BigDecimal dealRefundBalance = new BigDecimal(refundBalance).divide(new BigDecimal(Global.getMoneyScale()), 2,
                        BigDecimal.ROUND_DOWN);
                dealRefundBalance = dealRefundBalance.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0, BigDecimal.ROUND_HALF_UP);
                refundBalance = dealRefundBalance.longValue();
                // Cash and gift each grow, and together they grow by exactly refundGoodsMoney.
                Long afterUseBalance = msAcctBook.getBalance() + refundBalance;
                Long afterUseGiftBalance = msAcctBook.getGiftBalance() + (acctItem.getRefundGoodsMoney() - refundBalance);

                rechargeLogInsertArrArray[ii][12] = msAcctBook.getBalance();
                rechargeLogInsertArrArray[ii][13] = refundBalance;
                rechargeLogInsertArrArray[ii][14] = afterUseBalance;
                rechargeLogInsertArrArray[ii][15] = msAcctBook.getGiftBalance();
                rechargeLogInsertArrArray[ii][16] = acctItem.getRefundGoodsMoney() - refundBalance;
                rechargeLogInsertArrArray[ii][17] = afterUseGiftBalance;
                rechargeLogInsertArrArray[ii][18] = acctItem.getRefundGoodsMoney() - refundBalance;
                rechargeLogInsertArrArray[ii][19] = currentUser.getId();
                rechargeLogInsertArrArray[ii][20] = date;
                rechargeLogInsertArrArray[ii][21] = null;
                rechargeLogInsertArrArray[ii][22] = "0";
                //会员储值更新金额参数
                rechargeUpdateArrArray[ii][0] = afterUseBalance;
                rechargeUpdateArrArray[ii][1] = afterUseGiftBalance;
                rechargeUpdateArrArray[ii][2] = currentUser.getId();
                rechargeUpdateArrArray[ii][3] = date;
                rechargeUpdateArrArray[ii][4] = acctItem.getDefId();
                rechargeUpdateArrArray[ii][5] = memberId;
                //储值付款记录参数
                String paySeq = SequeneceHelper.getSequenece("PAY_SEQ", "P", connH2DB);
                salePayArgsListArray[ii][0] = paySeq;
                salePayArgsListArray[ii][1] = salesNo;
                salePayArgsListArray[ii][2] = salesNo;
                salePayArgsListArray[ii][3] = "memberpay";
                salePayArgsListArray[ii][4] = "1";
                // The header amount is negative, while columns 21 and 22 hold the positive cash
                // and gift parts.
                salePayArgsListArray[ii][5] = -1 * acctItem.getRefundGoodsMoney();
                salePayArgsListArray[ii][6] = date;
                salePayArgsListArray[ii][7] = null;
                salePayArgsListArray[ii][8] = currentUser.getId();
                String info1 = "sales";
                salePayArgsListArray[ii][9] = info1;
                salePayArgsListArray[ii][10] = "card";
                salePayArgsListArray[ii][11] = memberId;
                salePayArgsListArray[ii][12] = acctItem.getDefId();
                salePayArgsListArray[ii][13] = memberId;
                salePayArgsListArray[ii][14] = Global.getContext("cycleId");
                salePayArgsListArray[ii][15] = currentUser.getId();
                salePayArgsListArray[ii][16] = date;
                salePayArgsListArray[ii][17] = currentUser.getId();//local_creator
                salePayArgsListArray[ii][18] = date;//local_created
                salePayArgsListArray[ii][19] = null;
                salePayArgsListArray[ii][20] = "0";
                salePayArgsListArray[ii][21] = refundBalance;
                salePayArgsListArray[ii][22] = acctItem.getRefundGoodsMoney()
                        - refundBalance;
                salePayArgsListArray[ii][23] = currentUser.getCompanyId();//company_id
                salePayArgsListArray[ii][24] = currentUser.getOfficeId();//office_id
                salePayArgsListArray[ii][25] = Global.getMachineId();//machine_id
                salePayArgsListArray[ii][26] = null;//ex_field4

                ii++;
                if (null == acctItem.getMsAcctBookGoodsList() || acctItem.getMsAcctBookGoodsList().isEmpty()) {
                    continue;
                }
                Long totalMoney = 0L;
                for (GoodsSalesDetail payGoodsDetail : acctItem.getMsAcctBookGoodsList()) {
                    totalMoney += (payGoodsDetail.getDealPrice() * payGoodsDetail.getSalesNumber());
                }

                Long calGoodsBalance = 0L;
                Long calGoodsGiftBalance = 0L;
                // A non-last line gets cash and gift shares proportional to its deal-price value,
                // each truncated separately; the last line takes the remainders of both, so the
                // rows sum to refundGoodsMoney. Example: cash 2000, gift 1000, lines worth 3000
                // and 1000: first 1500 cash and 750 gift, last 500 and 250.
                for (int i = 0; i < acctItem.getMsAcctBookGoodsList().size(); i++) {
                    Long shareItemBalance = 0L;
                    Long shareItemGiftBalance = 0L;
                    String payDetailSeq = SequeneceHelper.getSequenece("PAY_SEQ", "PD", connH2DB);
                    salePayDetailArgsListArray[jj][0] = payDetailSeq;
                    salePayDetailArgsListArray[jj][1] = paySeq;
                    salePayDetailArgsListArray[jj][2] = salesNo;
                    salePayDetailArgsListArray[jj][3] = salesNo;
                    salePayDetailArgsListArray[jj][4] = acctItem.getMsAcctBookGoodsList().get(i).getGoodsId();
                    // Column 5 carries the returned quantity rather than the sold quantity.
                    salePayDetailArgsListArray[jj][5] = acctItem.getMsAcctBookGoodsList().get(i).getSalesReturnNo();
                    salePayDetailArgsListArray[jj][6] = "memberpay";
                    salePayDetailArgsListArray[jj][7] = "1";
                    if (i == acctItem.getMsAcctBookGoodsList().size() - 1) {
                        shareItemBalance = refundBalance - calGoodsBalance;
                        shareItemGiftBalance = acctItem.getRefundGoodsMoney() - refundBalance - calGoodsGiftBalance;
                    } else {
                        shareItemBalance = refundBalance
                                * acctItem.getMsAcctBookGoodsList().get(i).getDealPrice()
                                * acctItem.getMsAcctBookGoodsList().get(i).getSalesNumber()
                                / totalMoney;
                        BigDecimal dealShareItemBalance = new BigDecimal(shareItemBalance).divide(
                                new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_DOWN);
                        dealShareItemBalance = dealShareItemBalance.multiply(
                                new BigDecimal(Global.getMoneyScale())).setScale(0, BigDecimal.ROUND_HALF_UP);
                        shareItemBalance = dealShareItemBalance.longValue();
                        shareItemGiftBalance = (acctItem.getRefundGoodsMoney() - refundBalance)
                                * acctItem.getMsAcctBookGoodsList().get(i).getDealPrice()
                                * acctItem.getMsAcctBookGoodsList().get(i).getSalesNumber()
                                / totalMoney;
                        BigDecimal dealShareItemGiftBalance = new BigDecimal(shareItemGiftBalance).divide(
                                new BigDecimal(Global.getMoneyScale()), 2, BigDecimal.ROUND_DOWN);
                        dealShareItemGiftBalance = dealShareItemGiftBalance.multiply(
                                new BigDecimal(Global.getMoneyScale())).setScale(0, BigDecimal.ROUND_HALF_UP);
                        shareItemGiftBalance = dealShareItemGiftBalance.longValue();
                    }
                    calGoodsBalance += shareItemBalance;
                    calGoodsGiftBalance += shareItemGiftBalance;

                    // Detail amounts are written negative, and column 8 is the sum of the two
                    // shares rather than the deal-price value used on the consume path.
                    salePayDetailArgsListArray[jj][8] = -1 * (shareItemBalance + shareItemGiftBalance);
                    salePayDetailArgsListArray[jj][9] = -1 * shareItemBalance;
                    salePayDetailArgsListArray[jj][10] = -1 * shareItemGiftBalance;
                    salePayDetailArgsListArray[jj][11] = date;
                    salePayDetailArgsListArray[jj][12] = null;
                    salePayDetailArgsListArray[jj][13] = currentUser.getId();
                    salePayDetailArgsListArray[jj][14] = acctItem.getDefId();
                    // No cart line id is recorded for refund details.
                    salePayDetailArgsListArray[jj][15] = null;
                    salePayDetailArgsListArray[jj][16] = null;
                    salePayDetailArgsListArray[jj][17] = null;
                    salePayDetailArgsListArray[jj][18] = Global.getContext("cycleId");
                    salePayDetailArgsListArray[jj][19] = currentUser.getId();
                    salePayDetailArgsListArray[jj][20] = date;
                    salePayDetailArgsListArray[jj][21] = currentUser.getId();
                    salePayDetailArgsListArray[jj][22] = date;
                    salePayDetailArgsListArray[jj][23] = null;
                    salePayDetailArgsListArray[jj][24] = "0";
                    salePayDetailArgsListArray[jj][25] = currentUser.getCompanyId();
                    salePayDetailArgsListArray[jj][26] = currentUser.getOfficeId();
                    salePayDetailArgsListArray[jj][27] = Global.getMachineId();
                    salePayDetailArgsListArray[jj][28] = memberId;
                    jj++;
                }

            }
            DataBaseHelper.batchSave(mysqlConn, "msAcctBookConsumeLog.Insert", rechargeLogInsertArrArray);
            DataBaseHelper.batchSave(mysqlConn, "msAcctBookDefByIdOfConsume.update", rechargeUpdateArrArray);
            DataBaseHelper.batchSave(connH2DB, "salesPay.ex_field4.insert", salePayArgsListArray);
            DataBaseHelper.batchSave(mysqlConn, "salesPayDetail.insert", salePayDetailArgsListArray);

        } catch (Exception e) {
            LOG.error("会员储值卡卡处理失败", e);
            errorMsg = "会员储值卡卡处理失败";
        } finally {
            Global.MEMBER_FLUSH = true;
        }
        return errorMsg;
    }

    /**
     * Builds the refund view for a return: reads the card pay details of the original sale, groups
     * them by card, and for each card sums what was originally paid and the value of the returned
     * cart lines. Precondition failures come back as success results carrying a message, not as
     * errors.
     */
    public static String refundMsAcctBookGoodsInfos(String memberId,
                                                    String salesId, String salesItemListJStr) throws SQLException {
        Connection mysqlConn = null;
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.success("网络异常，不能查询储值卡信息"));
        }
        if (StringUtils.isNullOrEmpty(memberId)) {
            return JSON.toJSONString(JsonResultFactory.success("会员信息为空，不能查询储值卡信息"));
        }
        List<GoodsSalesDetail> goodsSalesDetailList = JSON.parseArray(salesItemListJStr, GoodsSalesDetail.class);
        if (null == goodsSalesDetailList || goodsSalesDetailList.isEmpty()) {
            return JSON.toJSONString(JsonResultFactory.success("购物车商品信息为空，不能查询储值卡信息"));
        } else {
            List<MsAcctBookUse> msAcctBookList = new ArrayList<MsAcctBookUse>();
            Long totalGoodsMoney = 0L;
            //查询会员专项储值卡使用
            try {
                // The connection is opened only after the argument checks, and the finally block
                // closes it on every path that reaches here.
                mysqlConn = DataBaseHelper.getMysqlConn();
                // 根据原销售单号 查询 销售支付明细
                List<GoodsSalesPayDetail> msAcctGoodsList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPayDetail.class,
                        "salesPayDetail.query", new Object[]{salesId});
                if (msAcctGoodsList == null || msAcctGoodsList.isEmpty()) {
                    return JSON.toJSONString(JsonResultFactory.success("不存在储值卡支付商品信息"));
                }
                // 按储值卡分组支付明细
                Map<String, List<GoodsSalesPayDetail>> acctMap = new HashMap<String, List<GoodsSalesPayDetail>>();
                for (GoodsSalesPayDetail payDetail : msAcctGoodsList) {
                    if (acctMap.containsKey(payDetail.getInfo1())) {
                        acctMap.get(payDetail.getInfo1()).add(payDetail);
                    } else {
                        List<GoodsSalesPayDetail> newList = new ArrayList<GoodsSalesPayDetail>();
                        newList.add(payDetail);
                        acctMap.put(payDetail.getInfo1(), newList);
                    }
                }
                MsAcctBookUse msAcctBook;
                for (String key : acctMap.keySet()) {
                    // A key with no matching card row is skipped.
                    msAcctBook = DataBaseHelper.queryOne(mysqlConn, MsAcctBookUse.class, "msAcctBookUseByDefId.query", new Object[]{key});
                    if (null != msAcctBook) {

                        // 计算 本单已退货的储值卡支付金额
                        Long returnedMoney = getMsAcctReturnedMoney(salesId, mysqlConn, msAcctBook);

                        List<GoodsSalesDetail> goodsList = new ArrayList<GoodsSalesDetail>();
                        Long goodsMoney = 0L;
                        Long goodsNumber = 0L;
                        Long lastUseTotalBalance = 0L;
                        Long lastUseBalance = 0L;
                        Long lastUseGiftBalance = 0L;
                        // Sums the original cash, gift and total paid for the card. For each
                        // detail row every returned cart line with the same goods id adds
                        // dealPrice*salesReturnNo to the refund value and its quantity, so a line
                        // is added once per matching detail row.
                        for (GoodsSalesPayDetail payDetail : acctMap.get(key)) {
                            lastUseTotalBalance = lastUseTotalBalance + payDetail.getPayMoney();// 会员卡支付的总金额 （含赠送金） 作为 最终的最大退货金额 的依据
                            lastUseBalance = lastUseBalance + payDetail.getBalance();
                            lastUseGiftBalance = lastUseGiftBalance + payDetail.getGiftBalance();

                            for (GoodsSalesDetail detail : goodsSalesDetailList) {
                                if (payDetail.getGoodsId().equals(detail.getGoodsId())) {
                                    goodsMoney = goodsMoney + detail.getDealPrice() * detail.getSalesReturnNo();
                                    goodsNumber = goodsNumber + detail.getSalesReturnNo();
                                    goodsList.add(detail);
                                }
                            }
                        }
                        msAcctBook.setLastUseTotalBalance(lastUseTotalBalance);
                        // With negative return amounts such as those written by
                        // dealMsAcctBookBalanceRefund, adding returnedMoney reduces what is left
                        // to refund.
                        msAcctBook.setLeftReturnBalance(lastUseTotalBalance + returnedMoney);// 最终可退总金额
                        msAcctBook.setLastUseBalance(lastUseBalance);
                        msAcctBook.setLastUseGiftBalance(lastUseGiftBalance);
                        msAcctBook.setRefundGoodsMoney(goodsMoney);
                        msAcctBook.setRefundGoodsNumber(goodsNumber);
                        msAcctBook.setTotalBalance(msAcctBook.getBalance() + msAcctBook.getGiftBalance());
                        msAcctBook.setMsAcctBookGoodsList(goodsList);
                        // totalGoodsMoney counts every card found, including those left out of the
                        // returned list for a zero refund value.
                        totalGoodsMoney = totalGoodsMoney + msAcctBook.getRefundGoodsMoney();
                        //将退货金额大于0的储值卡记录进行返回
                        if (msAcctBook.getRefundGoodsMoney() > 0) {
                            msAcctBookList.add(msAcctBook);
                        }
                    }
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("msAcctBookList", msAcctBookList);
                map.put("totalGoodsMoney", totalGoodsMoney);
                return JSON.toJSONString(JsonResultFactory.success("获取会员储值卡信息成功", map));
            } catch (Exception e) {
                LOG.error("获取会员储值卡信息失败：", e);
                // Failures are logged and rethrown, unlike queryMsAcctBookInfos, which turns them
                // into an error result.
                throw e;
            } finally {
                try {
                    DbUtils.close(mysqlConn);
                } catch (SQLException e) {
                    LOG.error("关闭数据库连接失败：", e);
                }
            }
        }
    }

    /**
     * 计算 会员卡在本单退货记录中的支付金额合计
     *
     * @param salesId
     * @param mysqlConn
     * @param msAcctBook
     * @return
     * @throws SQLException
     */
    private static Long getMsAcctReturnedMoney(String salesId, Connection mysqlConn, MsAcctBookUse msAcctBook) throws SQLException {
        // Finds return documents whose original sales number is salesId, builds an "sales_id in
        // (...)" clause from them with DepositSalesUtils.buildInCondByList, substitutes it for {0}
        // in the named SQL and sums payMoney of the rows found for this card's def id. Returns 0
        // when there are no return documents or no rows.
        Long returnedMoney = 0L;
        // 获取本单是否部分退货 ，若是部分退货，退货记录 关联的 原流水id 是本单的流水id
        List<GoodsSales> oriGoodsSalesList = DataBaseHelper.queryAll(mysqlConn, GoodsSales.class, "GoodsSalesByOriSalesNo", new Object[]{salesId});
        if (null != oriGoodsSalesList && !oriGoodsSalesList.isEmpty()) {
            String salesIds = DepositSalesUtils.buildInCondByList(oriGoodsSalesList);
            String sql = DataBaseHelper.getSql("salesPayDetailList.query");
            StringBuffer buffer = new StringBuffer("sales_id in (");
            buffer.append(salesIds);
            String temp = buffer.toString();
            String salesIdsSql = temp + ")";
            sql = sql.replace("{0}", salesIdsSql);
            List<GoodsSalesPayDetail> goodsSalesPayDetailList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesPayDetail.class, sql, new Object[]{msAcctBook.getDefId()});
            if (null != goodsSalesPayDetailList && !goodsSalesPayDetailList.isEmpty()) {
                for (GoodsSalesPayDetail item : goodsSalesPayDetailList) {
                    returnedMoney += item.getPayMoney();
                }
            }
        }
        return returnedMoney;
    }

    /**
     * Finds which of the member's cards may pay for which cart lines. Every rejection here is an
     * error result, and any failure inside the try block becomes a generic error.
     */
    public static String queryMsAcctBookInfos(String memberId, String mode,
                                              String salesItemListJStr) throws SQLException {
        Connection mysqlConn = null;
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.error("网络异常，不能使用储值卡"));
        }
        if (StringUtils.isNullOrEmpty(memberId)) {
            return JSON.toJSONString(JsonResultFactory.error("会员信息为空，不能使用储值卡"));
        }
        List<GoodsSalesDetail> goodsSalesDetailList = JSON.parseArray(
                salesItemListJStr, GoodsSalesDetail.class);
        if (null == goodsSalesDetailList || goodsSalesDetailList.isEmpty()) {
            return JSON.toJSONString(JsonResultFactory.error("购物车商品信息为空，不能使用储值卡"));
        } else {
            // A single promoted line or a line with a coupon ticket rejects the whole cart.
            for (GoodsSalesDetail item : goodsSalesDetailList) {
                if (item.isInPromotion() || "1".equals(item.getIspromotion())) {
                    return JSON.toJSONString(JsonResultFactory.error("购物车商品已经参与促销，不能再使用储值卡支付"));
                } else if (!StringUtils.isNullOrEmpty(item.getTicketId())) {
                    return JSON.toJSONString(JsonResultFactory.error("购物车商品已经使用优惠券，不能再使用储值卡支付"));
                }
            }
            // Mode "S" selects service cards; any other mode selects goods cards.
            String type = "GOODS";
            if ("S".equals(mode)) {
                type = "SERVICE";
            }
            User currentUser = (User) Global.getContext("currentUser");
            //查询会员专项储值卡使用
            try {
                mysqlConn = DataBaseHelper.getMysqlConn();
                List<MsAcctBookUse> dealMsAcctBookList = new ArrayList<MsAcctBookUse>();
                List<MsAcctBookUse> msAcctBookList = DataBaseHelper.queryAll(mysqlConn,
                        MsAcctBookUse.class, "msAcctBookUseByMemberId.query", new Object[]{type, memberId});
                if (msAcctBookList == null || msAcctBookList.isEmpty()) {
                    return JSON.toJSONString(JsonResultFactory.error("该会员没有购买储值卡！"));
                }
                Long totalGoodsMoney = 0L;
                // Sorting puts single-goods cards first, then brand, kind and whole-store cards
                // and drops other types. Because each matched cart line is removed from the shared
                // list below, a line goes to the first card in this order that accepts it.
                msAcctBookList = sortMsAcctBookList(msAcctBookList);
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date now = new Date();
                for (MsAcctBookUse useItem : msAcctBookList) {
                    String departId = currentUser.getOfficeId();
                    // Office mode "2" needs the current office in the card's office config; mode
                    // "3" needs it to equal the card's own office; other modes pass.
                    if ("2".equals(useItem.getUseOfficeMode()) && !PromotionUtils.isContains(useItem.getOfficeIdConfig(), departId)) {
                        continue;
                    }

                    if ("3".equals(useItem.getUseOfficeMode()) && !departId.equals(useItem.getOfficeIdDef())) {
                        continue;
                    }

                    // Times are parsed as yyyy-MM-dd HH:mm:ss; a card is skipped before its start
                    // or after its end, and an unparsable time falls to the catch block.
                    if (!StringUtils.isNullOrEmpty(useItem.getUseStartTime())) {
                        Date useStartTime = df.parse(useItem.getUseStartTime());
                        if (useStartTime.getTime() > now.getTime()) {
                            continue;
                        }
                    }
                    if (!StringUtils.isNullOrEmpty(useItem.getUseEndTime())) {
                        Date useEndTime = df.parse(useItem.getUseEndTime());
                        if (now.getTime() > useEndTime.getTime()) {
                            continue;
                        }
                    }

                    // Null balances become zero so the total below can be formed.
                    if (null == useItem.getBalance()) {
                        useItem.setBalance(0L);
                    }
                    if (null == useItem.getGiftBalance()) {
                        useItem.setGiftBalance(0L);
                    }
                    String usePriceMode = useItem.getUsePriceMode();
                    Long goodsNumber = 0L;
                    Long goodsMoney = 0L;
                    List<GoodsSalesDetail> acctGoodsList = new ArrayList<GoodsSalesDetail>();
                    // With price mode "deal" a line counts at its deal price; with "origin" it
                    // counts at its sales price and its dealPrice is overwritten with the sales
                    // price, which later splits then use. Any other mode adds no money but still
                    // takes the line and its quantity.
                    for (Iterator<GoodsSalesDetail> it = goodsSalesDetailList.iterator(); it.hasNext(); ) {
                        GoodsSalesDetail goodsItem = it.next();
                        if (isUseFull(useItem, goodsItem)) {
                            if ("deal".equals(usePriceMode)) {
                                goodsMoney += (goodsItem.getSalesNumber() * goodsItem.getDealPrice());
                            } else if ("origin".equals(usePriceMode)) {
                                goodsMoney += (goodsItem.getSalesNumber() * goodsItem.getSalesPrice());
                                goodsItem.setDealPrice(goodsItem.getSalesPrice());
                            }
                            acctGoodsList.add(goodsItem);
                            goodsNumber += goodsItem.getSalesNumber();
                            it.remove();
                        }
                    }
                    useItem.setGoodsMoney(goodsMoney);
                    useItem.setGoodsNumber(goodsNumber);
                    useItem.setTotalBalance(useItem.getBalance() + useItem.getGiftBalance());
                    useItem.setMsAcctBookGoodsList(acctGoodsList);
                    totalGoodsMoney += useItem.getGoodsMoney();
                    // A card that passes the filters is returned even when no cart line matched,
                    // with goodsMoney 0.
                    dealMsAcctBookList.add(useItem);
                }
                // The list is never null here; it is empty only when every card was filtered out.
                if (dealMsAcctBookList == null || dealMsAcctBookList.isEmpty()) {
                    return JSON.toJSONString(JsonResultFactory.error("没有满足使用条件的储值卡"));
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("msAcctBookList", dealMsAcctBookList);
                map.put("totalGoodsMoney", totalGoodsMoney);
                return JSON.toJSONString(JsonResultFactory.success("获取会员储值卡信息成功", map));
            } catch (Exception e) {
                LOG.error("获取会员储值卡信息失败：", e);
                return JSON.toJSONString(JsonResultFactory.error("获取会员储值卡信息失败"));
            } finally {
                try {
                    DbUtils.close(mysqlConn);
                } catch (SQLException e) {
                    LOG.error("关闭数据库连接失败：", e);
                }
            }
        }
    }

    /**
     * Orders cards DDL, then BDL, KDL, GDL, keeping input order inside each group; cards of any
     * other entity type are left out of the result.
     */
    private static List<MsAcctBookUse> sortMsAcctBookList(List<MsAcctBookUse> msAcctBookList) {
        List<MsAcctBookUse> list = new ArrayList<MsAcctBookUse>();
        List<MsAcctBookUse> list1 = new ArrayList<MsAcctBookUse>();
        List<MsAcctBookUse> list2 = new ArrayList<MsAcctBookUse>();
        List<MsAcctBookUse> list3 = new ArrayList<MsAcctBookUse>();
        List<MsAcctBookUse> list4 = new ArrayList<MsAcctBookUse>();

        for (MsAcctBookUse item : msAcctBookList) {
            if ("BDL".equals(item.getEntityType())) {
                list1.add(item);
            } else if ("KDL".equals(item.getEntityType())) {
                list2.add(item);
            } else if ("GDL".equals(item.getEntityType())) {
                list3.add(item);
            } else if ("DDL".equals(item.getEntityType())) {
                list4.add(item);
            }
        }
        list.addAll(list4);
        list.addAll(list1);
        list.addAll(list2);
        list.addAll(list3);
        return list;
    }

    /**
     * Clears every card's usage: flags off, balances and amounts set to zero, each goods line
     * unflagged, and a total of 0. Only the JSON passed in is changed; nothing is read from or
     * written to a database.
     */
    public static String cancelGoodsAcctBook(String msAcctBookListJStr) {
        List<MsAcctBookUse> msAcctBookList = JSON.parseArray(msAcctBookListJStr, MsAcctBookUse.class);
        if (null == msAcctBookList || msAcctBookList.isEmpty()) {
            return JSON.toJSONString(JsonResultFactory.success("储值卡信息为空，无法计算金额"));
        }
        for (MsAcctBookUse cancelItem : msAcctBookList) {
            cancelItem.setAcctBookUse(false);
            cancelItem.setTotalBalance(0L);
            cancelItem.setGiftBalance(0L);
            cancelItem.setBalance(0L);
            cancelItem.setGoodsMoney(0L);
            cancelItem.setGoodsNumber(0L);
            if (null == cancelItem.getMsAcctBookGoodsList() || cancelItem.getMsAcctBookGoodsList().isEmpty()) {
                continue;
            }
            for (GoodsSalesDetail detail : cancelItem.getMsAcctBookGoodsList()) {
                detail.setAcctBookUse(false);
            }
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("msAcctBookList", msAcctBookList);
        map.put("totalGoodsMoney", 0L);
        return JSON.toJSONString(JsonResultFactory.success("计算会员储值卡商品信息成功", map));
    }

    /**
     * Recomputes one card's usage after its lines were ticked or unticked, and copies the result
     * onto the matching card in the full list.
     */
    public static String calGoodsAcctBook(Boolean bool, String mode, String calMsAcctBooktemJStr,
                                          String msAcctBookListJStr) {
        MsAcctBookUse calMsAcctBookItem = JSON.parseObject(calMsAcctBooktemJStr, MsAcctBookUse.class);
        if (null == calMsAcctBookItem || null == calMsAcctBookItem.getMsAcctBookGoodsList()
                || calMsAcctBookItem.getMsAcctBookGoodsList().isEmpty()) {
            return JSON.toJSONString(JsonResultFactory.success("商品信息为空，无法计算金额"));
        }
        List<MsAcctBookUse> msAcctBookList = JSON.parseArray(msAcctBookListJStr, MsAcctBookUse.class);
        if (null == msAcctBookList || msAcctBookList.isEmpty()) {
            return JSON.toJSONString(JsonResultFactory.success("储值卡信息为空，无法计算金额"));
        }
        // A null bool keeps each line's current flag; true or false sets every line of the card to
        // that value.
        if (null != bool) {
            for (GoodsSalesDetail setItem : calMsAcctBookItem.getMsAcctBookGoodsList()) {
                if (bool) {
                    setItem.setAcctBookUse(true);
                } else {
                    setItem.setAcctBookUse(false);
                }
            }

        }
        Long totalGoodsMoney = 0L;
        Long goodsNumber = 0L;
        Long goodsMoney = 0L;
        boolean useFlag = false;
        // Flagged lines always add their quantity; money is added at deal price for "deal", at
        // sales price for "origin" and not at all otherwise. The card counts as used when at least
        // one line is flagged.
        for (GoodsSalesDetail goodsItem : calMsAcctBookItem.getMsAcctBookGoodsList()) {
            if (goodsItem.isAcctBookUse()) {
                goodsNumber += goodsItem.getSalesNumber();
                if ("deal".equals(calMsAcctBookItem.getUsePriceMode())) {
                    goodsMoney += (goodsItem.getSalesNumber() * goodsItem.getDealPrice());
                } else if ("origin".equals(calMsAcctBookItem.getUsePriceMode())) {
                    goodsMoney += (goodsItem.getSalesNumber() * goodsItem.getSalesPrice());
                }
                useFlag = true;
            }
        }
        calMsAcctBookItem.setAcctBookUse(useFlag);
        calMsAcctBookItem.setGoodsMoney(goodsMoney);
        calMsAcctBookItem.setGoodsNumber(goodsNumber);
        // Cards are matched by acctId, and the total sums goodsMoney over every card in the list,
        // updated or not.
        for (MsAcctBookUse msAcctItem : msAcctBookList) {
            if (calMsAcctBookItem.getAcctId().equals(msAcctItem.getAcctId())) {
                msAcctItem.setGoodsMoney(calMsAcctBookItem.getGoodsMoney());
                msAcctItem.setGoodsNumber(calMsAcctBookItem.getGoodsNumber());
                msAcctItem.setAcctBookUse(calMsAcctBookItem.isAcctBookUse());
            }
            totalGoodsMoney += msAcctItem.getGoodsMoney();
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("msAcctBookList", msAcctBookList);
        map.put("msAcctBookItem", calMsAcctBookItem);
        map.put("totalGoodsMoney", totalGoodsMoney);
        return JSON.toJSONString(JsonResultFactory.success("计算会员储值卡商品信息成功", map));
    }

    /**
     * Scope test shared by lookup and validation: DDL matches the goods id, BDL the brand id and
     * KDL the kind id against the card's goods list via PromotionUtils.isContains; GDL matches
     * every line and any other type none.
     */
    private static boolean isUseFull(MsAcctBookUse useItem, GoodsSalesDetail goodsItem) {
        boolean flag = false;
        String entityType = useItem.getEntityType();
        if ("DDL".equals(entityType) && (PromotionUtils.isContains(useItem.getGoodsList(), goodsItem.getGoodsId()))) {
            flag = true;
        } else if ("BDL".equals(entityType) && (PromotionUtils.isContains(useItem.getGoodsList(), goodsItem.getBrandId()))) {
            flag = true;
        } else if ("KDL".equals(entityType) && (PromotionUtils.isContains(useItem.getGoodsList(), goodsItem.getKindId()))) {
            flag = true;
        } else if ("GDL".equals(entityType)) {
            flag = true;
        }
        return flag;
    }

    /**
     * A cart line counts as changed when there is no saved list, when its goods id is absent from
     * the saved list, or when a saved entry with the same goods id is flagged in use and its sales
     * number compares unequal. Saved entries not flagged in use never signal a change by quantity.
     */
    private static boolean isChangeFlag(List<GoodsSalesDetail> oldAcctBookGoodsList, GoodsSalesDetail goodsItem) {
        boolean flag = false;
        if (null == oldAcctBookGoodsList || oldAcctBookGoodsList.isEmpty()) {
            flag = true;
        } else {
            boolean newFlag = true;
            for (GoodsSalesDetail oldGoodsItem : oldAcctBookGoodsList) {
                if (oldGoodsItem.getGoodsId().equals(goodsItem.getGoodsId())) {
                    newFlag = false;
                    if (oldGoodsItem.isAcctBookUse()) {
                        if (oldGoodsItem.getSalesNumber() != goodsItem.getSalesNumber()) {
                            flag = true;
                            break;
                        }
                    }
                }
            }
            if (newFlag) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 计算会员储值卡在各商品上的支付分摊
     *
     * @param msAcctBookListStr
     * @param salesGoodsListJson
     * @param payMoney
     * @param totalAllMoney
     * @param freightMoney
     * @param paidMoney
     * @return
     */
    public static String calMemberCardList(String msAcctBookListStr, String salesGoodsListJson, String payMoney, String totalAllMoney, String freightMoney, String paidMoney) {
        // Amounts arrive as strings and are converted with SybUtil.stringToLong. With a positive
        // payMoney the method prepares per-line payable amounts, caps each card and allocates the
        // payment; otherwise it only recomputes line amounts and the amount still open to point
        // exchange.
        List<GoodsSalesDetail> salesGoodsList = new ArrayList<>();
        if (!StringUtils.isNullOrEmpty(salesGoodsListJson)) {
            salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
        }
        Long payFreightMoney = SybUtil.stringToLong(freightMoney);
        // Freight alone is enough to continue; without freight an empty cart is an error.
        if (payFreightMoney <= 0 && (null == salesGoodsList || salesGoodsList.isEmpty())) {
            return JSON.toJSONString(JsonResultFactory.error("商品信息为空，无法计算金额"));
        }
        List<MsAcctBookDef> memberPayList = JSON.parseArray(msAcctBookListStr, MsAcctBookDef.class);
        if (null == memberPayList || memberPayList.isEmpty()) {
            return JSON.toJSONString(JsonResultFactory.success("储值卡信息为空，无法计算金额"));
        }
        List<GoodsSalesPayDetail> freightPayDetailList = new ArrayList<>();
        //是否配置了积分抵运费
        boolean freightUseFlag = false;
        // Freight counts as point-payable only when the pos.memberpoint.pay property is "true" and
        // the local H2 point-exchange configuration has a SPECIAL freight entry; this flag is read
        // only in the branch without payment.
        if (payFreightMoney > 0) {
            Connection connH2DB = null;
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("网络异常，不能使用储值卡"));
            }
            try {
                String posMemberPointPay = Global.getPosProperties("pos.memberpoint.pay", "false");
                if ("true".equals(posMemberPointPay)) {
                    connH2DB = DataBaseHelper.getLocalH2DBConn();
                    List<PointExCfg> list = DataBaseHelper.queryAll(connH2DB, PointExCfg.class, "pointExCfg.queryList", new Object[]{"SPECIAL", "freight", "freight"});
                    if (list.size() > 0) {
                        freightUseFlag = true;
                    }
                }
            } catch (Exception e) {
                LOG.error("获取积分抵现信息失败：", e);
                return JSON.toJSONString(JsonResultFactory.error("获取积分抵现信息失败"));
            } finally {
                try {
                    DbUtils.close(connH2DB);
                } catch (SQLException e) {
                    LOG.error("关闭数据库连接失败：", e);
                }
            }
        }
        Long payTotalMoney = SybUtil.stringToLong(payMoney);
        Long totalGoodsMoney = 0L;
        Long remainOrderExchangeAmount = 0L;
        try {
            if (null != payTotalMoney && payTotalMoney > 0) {
                Long totalSalesMoney = 0L;
                if (!StringUtils.isNullOrEmpty(totalAllMoney)) {
                    totalSalesMoney = SybUtil.stringToLong(totalAllMoney);
                }

                // payAmount is the sales total plus paidMoney and payFreightAmount adds freight;
                // these are the bases for thresholds and percentage caps below.
                Long payAmount = totalSalesMoney;
                if (!StringUtils.isNullOrEmpty(paidMoney)) {
                    payAmount = payAmount + SybUtil.stringToLong(paidMoney);
                }
                Long payFreightAmount = payAmount;
                if (payFreightMoney > 0) {
                    payFreightAmount += payFreightMoney;
                }

                // Cards are ordered by scope and end time, and allocation draws from the first
                // eligible card in this order.
                memberPayList = sortMsAcctBookPayList(memberPayList);
                long goodsMoney = 0;

                //批量分摊原始单品的品牌券使用的信息
                long brandCouponShareMoney = 0;// 用来判断是否可以直接使用传的支付金额

                List<GoodsSalesDetail> newSalesGoodsList = new ArrayList<>();
                if (CommonUtils.isNotEmptyForList(salesGoodsList)){
                    // Each line's brand-coupon pay details are summed and kept, then its pay
                    // details are cleared so allocation starts empty. A line with positive deal
                    // price gets goodsMoney = dealPrice*salesNumber less its ticket, promotion and
                    // brand-coupon shares. Example: deal 5000, quantity 2, ticket share 1000,
                    // coupon 500 gives 8500.
                    for (GoodsSalesDetail goodsItem : salesGoodsList) {
                        goodsItem.setBrandCouponShareMoney(null);
                        if (CommonUtils.isNotEmptyForList(goodsItem.getGoodsSalesPayDetailList())) {
                            long moeny = goodsItem.getGoodsSalesPayDetailList().stream().filter(it -> "brand_coupon".equals(it.getPayWay()))
                                    .map(GoodsSalesPayDetail::getPayMoney).filter(Objects::nonNull).reduce(Long::sum)
                                    .orElse(0L);
                            goodsItem.setBrandCouponShareMoney(moeny);
                            brandCouponShareMoney += moeny;
                        }
                        //置空原始支付
                        goodsItem.setGoodsSalesPayDetailList(null);
                        if (null != goodsItem && null != goodsItem.getDealPrice() && goodsItem.getDealPrice() > 0) {
                            goodsMoney = goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                            if (goodsItem.isInTicketFlag() && null != goodsItem.getShareTicketMoney()) {
                                goodsMoney -= goodsItem.getShareTicketMoney();
                            }
                            if (goodsItem.isInPromotion() && null != goodsItem.getSharePromMoney()) {
                                goodsMoney -= goodsItem.getSharePromMoney();
                            }
                            //扣减品牌券分摊金额
                            if (null != goodsItem.getBrandCouponShareMoney()) {
                                goodsMoney -= goodsItem.getBrandCouponShareMoney();
                            }
                            goodsItem.setGoodsMoney(goodsMoney);
                            goodsItem.setGoodsTotalMoney(goodsMoney);
                        }
                        newSalesGoodsList.add(goodsItem);
                    }
                }
                // Raises line amounts proportionally when their undiscounted sum is below
                // payAmount; see shareGainsLossToGoodsSalesDetail.
                if (!StringUtils.isNullOrEmpty(totalAllMoney)) {
                    // 按应付总额调整各商品金额
                    shareGainsLossToGoodsSalesDetail(newSalesGoodsList, payAmount);
                }
                //重点：计算储值卡可用余额的额度
                Double limitValue = null;
                Long singleLimitValue = null;
                BigDecimal rate = BigDecimal.ZERO;
                boolean isMemberPay = false;
                // Per-card cap: totalBalance becomes what the card may pay, and beforeTotalBalance
                // keeps a copy so the used amount can be read back after allocation.
                for (MsAcctBookDef acctBookDef : memberPayList) {
                    isMemberPay = false;
                    singleLimitValue = null;
                    // A card without positive balance keeps its incoming totalBalance, which is
                    // copied into beforeTotalBalance.
                    if (null == acctBookDef || null == acctBookDef.getBalance() || acctBookDef.getBalance() <= 0) {
                        if (null != acctBookDef) {
                            acctBookDef.setBeforeTotalBalance(acctBookDef.getTotalBalance());
                        }
                        continue;
                    }
                    if (null == acctBookDef.getRefundExchangeBalance()) {
                        acctBookDef.setRefundExchangeBalance(0L);
                    }
                    Long totalLimitSalesMoney = 0L;
                    // The usable amount starts as balance less the absolute refund-exchange
                    // balance.
                    acctBookDef.setTotalBalance(acctBookDef.getBalance() - Math.abs(acctBookDef.getRefundExchangeBalance()));
                    //只有余额则可以直接使用，无需计算名下商品金额
                    if (StringUtils.isNullOrEmpty(acctBookDef.getId())) {
                        isMemberPay = true;
                        //设置了储值卡单笔满金额
                        if (null != acctBookDef.getSingleFullMoney() && acctBookDef.getSingleFullMoney() > payFreightAmount) {
                            acctBookDef.setTotalBalance(0L);
                            acctBookDef.setBeforeTotalBalance(0L);
                            continue;
                        }
                        totalLimitSalesMoney = payFreightAmount;
                    } else {
                        //设置了储值卡单笔满金额
                        if (null != acctBookDef.getSingleFullMoney() && acctBookDef.getSingleFullMoney() > payAmount) {
                            acctBookDef.setTotalBalance(0L);
                            acctBookDef.setBeforeTotalBalance(0L);
                            continue;
                        }
                        // Scoped cards sum goodsTotalMoney of lines whose goods, brand or kind id
                        // occurs in the card's goods list string, tested as a substring of the raw
                        // string; any other type uses payAmount.
                        if ("KDL".equals(acctBookDef.getEntityType()) || "DDL".equals(acctBookDef.getEntityType())
                                || "BDL".equals(acctBookDef.getEntityType())) {
                            for (GoodsSalesDetail goodsItem : newSalesGoodsList) {
                                //适用商品
                                if ("DDL".equals(acctBookDef.getEntityType()) && !StringUtils.isNullOrEmpty(acctBookDef.getGoodsList())
                                        && !StringUtils.isNullOrEmpty(goodsItem.getGoodsId()) && acctBookDef.getGoodsList().contains(goodsItem.getGoodsId())) {
                                    //累加商品总金额
                                    totalLimitSalesMoney += goodsItem.getGoodsTotalMoney();
                                }
                                //适用品牌
                                if ("BDL".equals(acctBookDef.getEntityType()) && !StringUtils.isNullOrEmpty(acctBookDef.getGoodsList())
                                        && !StringUtils.isNullOrEmpty(goodsItem.getBrandId()) && acctBookDef.getGoodsList().contains(goodsItem.getBrandId())) {
                                    //累加商品总金额
                                    totalLimitSalesMoney += goodsItem.getGoodsTotalMoney();
                                }
                                //适用商品类别
                                if ("KDL".equals(acctBookDef.getEntityType()) && !StringUtils.isNullOrEmpty(acctBookDef.getGoodsList())
                                        && !StringUtils.isNullOrEmpty(goodsItem.getKindId()) && acctBookDef.getGoodsList().contains(goodsItem.getKindId())) {
                                    //累加商品总金额
                                    totalLimitSalesMoney += goodsItem.getGoodsTotalMoney();
                                }
                            }
                        } else {//全场限制都能用
                            totalLimitSalesMoney = payAmount;
                        }
                    }
                    //设置了使用满金额(商品金额)
                    if (null != acctBookDef.getEntityLimitFullMoney() && acctBookDef.getEntityLimitFullMoney() > totalLimitSalesMoney) {
                        acctBookDef.setTotalBalance(0L);
                        acctBookDef.setBeforeTotalBalance(0L);
                        continue;
                    }
                    // A missing singleLimitValue counts as 0, which under type "1" caps a card
                    // with positive usable amount at 0 and under type "2" skips the single-limit
                    // part.
                    if (null != acctBookDef.getSingleLimitValue()) {
                        limitValue = acctBookDef.getSingleLimitValue().doubleValue();
                    } else {
                        limitValue = 0D;
                    }

                    // Type "1" caps at the fixed limit rounded down to a multiple of 100, only
                    // when the limit is below the usable amount. Example: limit 5050 and usable
                    // 8000 give floor(5050/100)*100 = 5000.
                    if ("1".equals(acctBookDef.getSingleLimitType())) {//固定金额限制,当limit_value设置储值使用额限制金额，大于设置值则设置余额为限制金额
                        if (limitValue < acctBookDef.getTotalBalance()) {
                            rate = new BigDecimal(limitValue).divide(
                                    new BigDecimal(100), 0, BigDecimal.ROUND_DOWN);
                            singleLimitValue = rate.multiply(new BigDecimal(100)).longValue();
                            acctBookDef.setTotalBalance(singleLimitValue);
                        }
                    } else if ("2".equals(acctBookDef.getSingleLimitType())) {//百分比限制,取单笔比例与商品比例中较小的限制值
                        String minLimitValue = null;//最小限制值（单品）
                        // 单笔限制比例
                        if (null != limitValue && 0D != limitValue) {
                            if (isMemberPay) {
                                rate = new BigDecimal(limitValue).multiply(new BigDecimal(payFreightAmount));
                            } else {
                                rate = new BigDecimal(limitValue).multiply(new BigDecimal(payAmount));
                            }
                            rate = rate.add(new BigDecimal(0.1));
                            rate = rate.divide(new BigDecimal(10000), 0, BigDecimal.ROUND_DOWN);
                            singleLimitValue = rate.multiply(new BigDecimal(100)).longValue();

                            if (singleLimitValue > acctBookDef.getTotalBalance()) {
                                singleLimitValue = acctBookDef.getTotalBalance();
                            }
                            if (singleLimitValue > totalSalesMoney) {
                                singleLimitValue = totalSalesMoney;
                            }
                            minLimitValue = String.valueOf(singleLimitValue);
                        }
                        if (null != acctBookDef.getEntityLimitRate() && 0 != acctBookDef.getEntityLimitRate().longValue()) {
                            //按适用商品金额计算储值卡可支付金额
                            rate = acctBookDef.getEntityLimitRate().multiply(new BigDecimal(totalLimitSalesMoney));
                            rate = rate.add(new BigDecimal(0.1));
                            rate = rate.divide(new BigDecimal(10000), 0, BigDecimal.ROUND_DOWN);
                            // Without a single-limit result the entity result is taken directly;
                            // otherwise it replaces the single result only when lower.
                            if (minLimitValue == null) {
                                singleLimitValue = rate.multiply(new BigDecimal(100)).longValue();
                            } else {
                                if (rate.multiply(new BigDecimal(100)).longValue()
                                        < new BigDecimal(minLimitValue).longValue()) {
                                    singleLimitValue = rate.multiply(new BigDecimal(100)).longValue();
                                }
                            }

                            if (singleLimitValue > acctBookDef.getTotalBalance()) {
                                singleLimitValue = acctBookDef.getTotalBalance();
                            }
                            if (singleLimitValue > totalSalesMoney) {
                                singleLimitValue = totalSalesMoney;
                            }
                        }
                        // singleLimitValue stays null when neither percentage applies, leaving the
                        // usable amount unchanged.
                        if (singleLimitValue != null) {
                            acctBookDef.setTotalBalance(singleLimitValue);
                        }
                    }
                    // Recorded after all caps, so beforeTotalBalance minus totalBalance after
                    // allocation is what the card paid.
                    acctBookDef.setBeforeTotalBalance(acctBookDef.getTotalBalance());
                }
                //备注：因一次循环只分摊一次，因此需要全额分摊
                while (payTotalMoney > 0) {
                    payTotalMoney = allocationMemberPay(payTotalMoney, memberPayList, newSalesGoodsList);
                }
                // 设置使用金额
                for (MsAcctBookDef acctBookDef : memberPayList) {
                    // useMoney is what allocation took from the card; for an id-less card freight
                    // is added when payMoney equals sales total plus freight less the brand-coupon
                    // sum.
                    if(acctBookDef != null
                            && StringUtils.isNullOrEmpty(acctBookDef.getId())
                            && (SybUtil.stringToLong(payMoney) == (SybUtil.stringToLong(totalAllMoney) + SybUtil.stringToLong(freightMoney)) - brandCouponShareMoney)){
                        acctBookDef.setUseMoney(acctBookDef.getBeforeTotalBalance() - //总钱
                                acctBookDef.getTotalBalance() + payFreightMoney + "");// 支付的钱 + 运费
                    }else{
                        acctBookDef.setUseMoney(acctBookDef.getBeforeTotalBalance() - //总钱
                                acctBookDef.getTotalBalance() + "");//支付的钱
                    }
                    // totalGoodsMoney is the sum of useMoney over all cards.
                    totalGoodsMoney += Long.valueOf(acctBookDef.getUseMoney());
                }


                //将运费的储值卡支付信息从商品中提出
                for (GoodsSalesDetail goodsItem : newSalesGoodsList) {
                    if ("logistics_goods".equals(goodsItem.getGoodsId())) {
                        freightPayDetailList = goodsItem.getGoodsSalesPayDetailList();
                        break;
                    }
                }
                // Computed after allocation, so card payments already attached to a line reduce
                // its exchangeable amount.
                remainOrderExchangeAmount = remainOrderExchangeAmount(newSalesGoodsList);

            } else {
                // Without a payment, lines are recomputed without the brand-coupon deduction and
                // without scaling, and freight joins the exchangeable amount when points may cover
                // it.
                long goodsMoney = 0;
                if (CommonUtils.isNotEmptyForList(salesGoodsList)) {
                    for (GoodsSalesDetail goodsItem : salesGoodsList) {
                        goodsItem.setGoodsSalesPayDetailList(null);
                        if (null != goodsItem && null != goodsItem.getDealPrice()
                                && goodsItem.getDealPrice() > 0) {
                            goodsMoney = goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                            if (goodsItem.isInTicketFlag() && null != goodsItem.getShareTicketMoney()) {
                                goodsMoney -= goodsItem.getShareTicketMoney();
                            }
                            if (goodsItem.isInPromotion() && null != goodsItem.getSharePromMoney()) {
                                goodsMoney -= goodsItem.getSharePromMoney();
                            }
                            goodsItem.setGoodsMoney(goodsMoney);
                            goodsItem.setGoodsTotalMoney(goodsMoney);
                        }
                    }
                }
                remainOrderExchangeAmount = remainOrderExchangeAmount(salesGoodsList);
                //积分可抵运费时，运费计入剩余可抵现金额
                if (freightUseFlag && payFreightMoney > 0) {
                    remainOrderExchangeAmount += payFreightMoney;
                }
            }
        } catch (Exception e) {
            // Any failure during the computation yields an error result and none of the partly
            // computed data.
            LOG.error("计算会员专项储值卡商品信息失败", e);
            return JSON.toJSONString(JsonResultFactory.error("计算会员专项储值卡商品信息失败"));
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // salesGoodsList holds the same line objects as the allocation list, so the returned lines
        // carry the attached pay details and reduced goodsMoney.
        map.put("selectedMemberPayList", memberPayList);
        map.put("totalGoodsMoney", totalGoodsMoney);
        map.put("salesGoodsList", salesGoodsList);
        map.put("remainOrderExchangeAmount", remainOrderExchangeAmount);
        //存放运费使用的储值卡支付信息
        map.put("freightPayDetailList", freightPayDetailList);
        return JSON.toJSONString(JsonResultFactory.success("计算会员专项储值卡商品信息成功", map));
    }

    /**
     * 商品成交金额合计小于给定总额时，按比例放大各商品金额，使合计与给定总额相等，余数计入最后一个商品
     *
     * @param goodsSalesDetailList 参与分摊的商品
     * @param totalMoney           给定总额
     */
    public static void shareGainsLossToGoodsSalesDetail(List<GoodsSalesDetail> goodsSalesDetailList,
                                                        Long totalMoney) {

        if (CollectionUtils.isEmpty(goodsSalesDetailList)) {
            return;
        }
        // Each line's amount is recomputed after ticket, promotion and brand-coupon shares, but
        // detailTotalMoney sums the undiscounted dealPrice*salesNumber of every line with a deal
        // price; only lines with positive deal price are scaled.
        long goodsMoney = 0;
        long detailTotalMoney = 0;
        List<GoodsSalesDetail> newSalesDetailList = new ArrayList<>();
        for (GoodsSalesDetail goodsItem : goodsSalesDetailList) {
            if (null != goodsItem && null != goodsItem.getDealPrice()) {
                goodsMoney = goodsItem.getDealPrice() * goodsItem.getSalesNumber();
                detailTotalMoney += goodsMoney;
                if (goodsItem.getDealPrice() > 0) {
                    if (goodsItem.isInTicketFlag() && null != goodsItem.getShareTicketMoney()) {
                        goodsMoney -= goodsItem.getShareTicketMoney();
                    }
                    if (goodsItem.isInPromotion() && null != goodsItem.getSharePromMoney()) {
                        goodsMoney -= goodsItem.getSharePromMoney();
                    }

                    //扣减品牌券分摊金额
                    if (null != goodsItem.getBrandCouponShareMoney()) {
                        goodsMoney -= goodsItem.getBrandCouponShareMoney();
                    }

                    goodsItem.setGoodsMoney(goodsMoney);
                    goodsItem.setGoodsTotalMoney(goodsMoney);
                    newSalesDetailList.add(goodsItem);
                }
            }
        }
        // Nothing is scaled for a null or zero total, when the undiscounted sum already reaches
        // the total, or when no line has a positive deal price; line amounts are still recomputed
        // in those cases.
        if (null == totalMoney || 0 == totalMoney) {
            return;
        }
        long allTotalMoney = Math.abs(totalMoney);
        int count = newSalesDetailList.size();
        if (detailTotalMoney >= allTotalMoney || count <= 0) {
            return;
        }
        BigDecimal transit = BigDecimal.ZERO;
        long gitAmount = 0L;
        BigDecimal rate = new BigDecimal(allTotalMoney).divide(
                new BigDecimal(detailTotalMoney), 10, RoundingMode.HALF_UP);
        for (int i = 0; i < count; i++) {
            GoodsSalesDetail goodsItem = newSalesDetailList.get(i);
            if (i < count - 1) {
                transit = rate.multiply(new BigDecimal(goodsItem.getGoodsMoney()));
                transit = transit.divide(new BigDecimal(Global.getMoneyScale()),
                        2, BigDecimal.ROUND_DOWN);
                gitAmount = transit.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0,
                        RoundingMode.HALF_UP).longValue();
                if (gitAmount < goodsItem.getGoodsMoney()) {
                    gitAmount = goodsItem.getGoodsMoney();
                }
                if (gitAmount > allTotalMoney) {
                    gitAmount = allTotalMoney;
                }
                allTotalMoney -= gitAmount;
                goodsItem.setGoodsMoney(gitAmount);
                goodsItem.setGoodsTotalMoney(gitAmount);
            } else {
                goodsItem.setGoodsMoney(allTotalMoney);
                goodsItem.setGoodsTotalMoney(allTotalMoney);
            }
        }
    }

    /**
     * Sums, over lines flagged for point deduction, goodsTotalMoney (counted only for a positive
     * deal price) less every payment already attached to the line. Example: total 5000 with a card
     * payment of 3000 leaves 2000.
     */
    public static long remainOrderExchangeAmount(List<GoodsSalesDetail> goodsSalesDetailList) {
        long remainOrderExchangeAmount = 0L;
        long pointGoodsMoney = 0;
        for (GoodsSalesDetail goodsItem : goodsSalesDetailList) {
            if (goodsItem.isPointDeductionCfg()) {
                pointGoodsMoney = 0;
                if (null != goodsItem && null != goodsItem.getDealPrice() && goodsItem.getDealPrice() > 0) {
                    pointGoodsMoney = goodsItem.getGoodsTotalMoney();
                }
                if (null != goodsItem.getGoodsSalesPayDetailList() && !goodsItem.getGoodsSalesPayDetailList().isEmpty()) {
                    for (GoodsSalesPayDetail goodsSalesPayDetail : goodsItem.getGoodsSalesPayDetailList()) {
                        pointGoodsMoney -= goodsSalesPayDetail.getPayMoney();
                    }

                }

                remainOrderExchangeAmount += pointGoodsMoney;
            }
        }
        return remainOrderExchangeAmount;
    }

    /**
     * 分摊一次会员储值卡支付金额
     *
     * @param payTotalMoney   剩余待分摊的储值卡支付金额
     * @param memberPayList   会员储值卡列表
     * @param salesGoodsList  销售商品
     * @return 本次分摊后剩余待分摊的金额
     */
    private static long allocationMemberPay(Long payTotalMoney, List<MsAcctBookDef> memberPayList, List<GoodsSalesDetail> salesGoodsList) {
        // One allocation step: takes the first card in list order that still has at least 100
        // usable and covers at least one line, and moves money from it to a single line;
        // everything else waits for the next call.
        List<MsAcctBookDef> newMemberPayList = new ArrayList<>();
        for (MsAcctBookDef acctBookDef : memberPayList) {
            if (null == acctBookDef || acctBookDef.getTotalBalance() < 100L) { // 可用额度小于100的储值卡不参与分摊
            } else {
                newMemberPayList.add(acctBookDef);
            }
        }
        if (newMemberPayList.size() == 0) {
            return 0;
        }
        List<GoodsSalesDetail> newSalesGoodsList = new ArrayList<>();
        for (GoodsSalesDetail goodsItem : salesGoodsList) {
            if (null == goodsItem || goodsItem.getGoodsMoney() <= 0) {// 应支付金额 不大于0 ，则过滤

            } else {
                // acctNum and acctTotalMoney are reset each round and then count how many cards
                // cover the line and their combined usable amount, which the line sort uses.
                goodsItem.setAcctNum(0);
                goodsItem.setAcctTotalMoney(0L);
                newSalesGoodsList.add(goodsItem);
            }
        }
        if (newSalesGoodsList.size() == 0) {
            return 0;
        }

        Long goodsMoney = 0L;
        Map<MsAcctBookDef, List<GoodsSalesDetail>> acctBookMap = new HashMap<MsAcctBookDef, List<GoodsSalesDetail>>();
        List<GoodsSalesDetail> useGoodsList = null;
        List<String> ids = null;
        for (MsAcctBookDef acctBookDef : newMemberPayList) {
            useGoodsList = new ArrayList<GoodsSalesDetail>();
            ids = null;
            String goodsList = acctBookDef.getGoodsList();
            if (!StringUtils.isNullOrEmpty(goodsList)) {
                String[] idList = goodsList.split(",");
                if (idList.length > 0) {
                    ids = Arrays.asList(idList);
                }
            }
            for (GoodsSalesDetail goodsItem : newSalesGoodsList) {
                // Empty type, GDL and ALL cover every line; DDL, BDL and KDL need the goods, brand
                // or kind id in the comma-split goods list.
                if (StringUtils.isNullOrEmpty(acctBookDef.getEntityType())) {
                    useGoodsList.add(goodsItem);
                    goodsItem.setAcctNum(goodsItem.getAcctNum() + 1);
                    goodsItem.setAcctTotalMoney(goodsItem.getAcctTotalMoney() + acctBookDef.getTotalBalance());
                } else if ("DDL".equals(acctBookDef.getEntityType())) {
                    if (null != ids && ids.contains(goodsItem.getGoodsId())) {
                        useGoodsList.add(goodsItem);
                        goodsItem.setAcctNum(goodsItem.getAcctNum() + 1);
                        goodsItem.setAcctTotalMoney(goodsItem.getAcctTotalMoney() + acctBookDef.getTotalBalance());
                    }
                } else if ("BDL".equals(acctBookDef.getEntityType())) {
                    if (null != ids && !StringUtils.isNullOrEmpty(goodsItem.getBrandId()) && ids.contains(goodsItem.getBrandId())) {
                        useGoodsList.add(goodsItem);
                        goodsItem.setAcctNum(goodsItem.getAcctNum() + 1);
                        goodsItem.setAcctTotalMoney(goodsItem.getAcctTotalMoney() + acctBookDef.getTotalBalance());
                    }
                } else if ("KDL".equals(acctBookDef.getEntityType())) {
                    if (null != ids && !StringUtils.isNullOrEmpty(goodsItem.getKindId()) && ids.contains(goodsItem.getKindId())) {
                        useGoodsList.add(goodsItem);
                        goodsItem.setAcctNum(goodsItem.getAcctNum() + 1);
                        goodsItem.setAcctTotalMoney(goodsItem.getAcctTotalMoney() + acctBookDef.getTotalBalance());
                    }
                } else if ("GDL".equals(acctBookDef.getEntityType())) {
                    useGoodsList.add(goodsItem);
                    goodsItem.setAcctNum(goodsItem.getAcctNum() + 1);
                    goodsItem.setAcctTotalMoney(goodsItem.getAcctTotalMoney() + acctBookDef.getTotalBalance());
                } else if ("ALL".equals(acctBookDef.getEntityType())) {
                    useGoodsList.add(goodsItem);
                    goodsItem.setAcctNum(goodsItem.getAcctNum() + 1);
                    goodsItem.setAcctTotalMoney(goodsItem.getAcctTotalMoney() + acctBookDef.getTotalBalance());
                }
            }
            if (null != useGoodsList && useGoodsList.size() > 0) {
                acctBookMap.put(acctBookDef, useGoodsList);
            }
        }

        if (acctBookMap.size() == 0) {
            return 0;
        }

        long gitAmount = 0L;
        BigDecimal rate = BigDecimal.ZERO;
        BigDecimal transit = BigDecimal.ZERO;
        long giftBalance = 0L;
        long balance = 0L;
        for (MsAcctBookDef acctBookDef : newMemberPayList) {
            useGoodsList = acctBookMap.get(acctBookDef);
            if (null == useGoodsList || useGoodsList.size() <= 0) {// 没有可用商品则跳过
                continue;
            }
            // Lines sort by fewest covering cards, then smallest combined card amount, then
            // smallest amount due, so the card serves the line with the fewest alternatives first.
            sortSalesGoodsList(useGoodsList);
            GoodsSalesDetail goodsItem = useGoodsList.get(0);
            // The amount taken is the least of what the line still owes, what the card can give
            // and what remains to allocate; it is subtracted from both the card and the line.
            goodsMoney = goodsItem.getGoodsMoney();
            if (acctBookDef.getTotalBalance() < goodsItem.getGoodsMoney()) {
                goodsMoney = acctBookDef.getTotalBalance();
            }
            if (payTotalMoney < goodsMoney) {// 剩余待分摊金额不足
                goodsMoney = payTotalMoney;
            }
            acctBookDef.setTotalBalance(acctBookDef.getTotalBalance() - goodsMoney);
            goodsItem.setGoodsMoney(goodsItem.getGoodsMoney() - goodsMoney);

            // Gift and cash bases each lose the absolute refund-exchange balance and are floored
            // at zero.
            giftBalance = acctBookDef.getGiftBalance() == null ? 0L : acctBookDef.getGiftBalance();
            giftBalance -= Math.abs(acctBookDef.getRefundExchangeBalance());
            if (giftBalance < 0) {
                giftBalance = 0L;
            }
            balance = acctBookDef.getBalance();
            balance -= Math.abs(acctBookDef.getRefundExchangeBalance());
            if (balance < 0) {
                balance = 0L;
            }
            //按赠送金与余额的比例计算本次支付中的赠送金部分
            if (giftBalance == 0) {
                gitAmount = 0L;
            } else if (balance == 0) {
                gitAmount = goodsMoney;
            } else {
                rate = new BigDecimal(giftBalance).divide(
                        new BigDecimal(balance), 10, RoundingMode.HALF_UP);
                transit = rate.multiply(new BigDecimal(goodsMoney));
                transit = transit.divide(new BigDecimal(Global.getMoneyScale()),
                        2, BigDecimal.ROUND_DOWN);
                gitAmount = transit.multiply(new BigDecimal(Global.getMoneyScale())).setScale(0,
                        RoundingMode.HALF_UP).longValue();
                if (gitAmount > giftBalance) {
                    gitAmount = giftBalance;
                }
                if (gitAmount > goodsMoney) {
                    gitAmount = goodsMoney;
                }
            }
            payTotalMoney = payTotalMoney - goodsMoney;
            //记录支付明细信息
            GoodsSalesPayDetail payDetail = new GoodsSalesPayDetail();
            payDetail.setPayMoney(goodsMoney);
            payDetail.setInfo1(acctBookDef.getId());
            payDetail.setPayWay("memberpay");
            payDetail.setGoodsId(goodsItem.getGoodsId());
            payDetail.setInfo2(goodsItem.getId());
            payDetail.setGiftBalance(gitAmount);
            payDetail.setBalance(goodsMoney - gitAmount);
            List<GoodsSalesPayDetail> payDetailList = goodsItem.getGoodsSalesPayDetailList();
            if (null == payDetailList) {
                payDetailList = new ArrayList<>();
            }
            payDetailList.add(payDetail);
            goodsItem.setGoodsSalesPayDetailList(payDetailList);
            // Only one card pays per call, so later cards are reached in later rounds.
            break;
        }
        return payTotalMoney;
    }

    /**
     * Groups cards by entity type in the order DDL, BDL, KDL, GDL, ALL, empty type; within each
     * type cards with an end time come before those without, and each group is sorted by
     * sortMsAcctBookDefList. Cards of any other type are left out.
     */
    private static List<MsAcctBookDef> sortMsAcctBookPayList(List<MsAcctBookDef> msAcctBookList) {
        List<MsAcctBookDef> sorted = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> ddlWithEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> bdlWithEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> kdlWithEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> gdlWithEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> untypedWithEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> allWithEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> ddlNoEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> bdlNoEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> kdlNoEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> gdlNoEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> untypedNoEnd = new ArrayList<MsAcctBookDef>();
        List<MsAcctBookDef> allNoEnd = new ArrayList<MsAcctBookDef>();
        for (MsAcctBookDef item : msAcctBookList) {
            if (StringUtils.isNullOrEmpty(item.getEntityType())) {
                if (StringUtils.isNullOrEmpty(item.getUseEndtime())) {
                    untypedNoEnd.add(item);
                } else {
                    untypedWithEnd.add(item);
                }
            } else if ("DDL".equals(item.getEntityType())) {
                if (StringUtils.isNullOrEmpty(item.getUseEndtime())) {
                    ddlNoEnd.add(item);
                } else {
                    ddlWithEnd.add(item);
                }
            } else if ("BDL".equals(item.getEntityType())) {
                if (StringUtils.isNullOrEmpty(item.getUseEndtime())) {
                    bdlNoEnd.add(item);
                } else {
                    bdlWithEnd.add(item);
                }
            } else if ("KDL".equals(item.getEntityType())) {
                if (StringUtils.isNullOrEmpty(item.getUseEndtime())) {
                    kdlNoEnd.add(item);
                } else {
                    kdlWithEnd.add(item);
                }
            } else if ("GDL".equals(item.getEntityType())) {
                if (StringUtils.isNullOrEmpty(item.getUseEndtime())) {
                    gdlNoEnd.add(item);
                } else {
                    gdlWithEnd.add(item);
                }
            } else if ("ALL".equals(item.getEntityType())) {
                if (StringUtils.isNullOrEmpty(item.getUseEndtime())) {
                    allNoEnd.add(item);
                } else {
                    allWithEnd.add(item);
                }
            }
        }
        if (ddlWithEnd.size() > 1) {
            sortMsAcctBookDefList(ddlWithEnd);
        }
        sorted.addAll(ddlWithEnd);
        if (ddlNoEnd.size() > 1) {
            sortMsAcctBookDefList(ddlNoEnd);
        }
        sorted.addAll(ddlNoEnd);
        if (bdlWithEnd.size() > 1) {
            sortMsAcctBookDefList(bdlWithEnd);
        }
        sorted.addAll(bdlWithEnd);
        if (bdlNoEnd.size() > 1) {
            sortMsAcctBookDefList(bdlNoEnd);
        }
        sorted.addAll(bdlNoEnd);
        if (kdlWithEnd.size() > 1) {
            sortMsAcctBookDefList(kdlWithEnd);
        }
        sorted.addAll(kdlWithEnd);
        if (kdlNoEnd.size() > 1) {
            sortMsAcctBookDefList(kdlNoEnd);
        }
        sorted.addAll(kdlNoEnd);
        if (gdlWithEnd.size() > 1) {
            sortMsAcctBookDefList(gdlWithEnd);
        }
        sorted.addAll(gdlWithEnd);
        if (gdlNoEnd.size() > 1) {
            sortMsAcctBookDefList(gdlNoEnd);
        }
        sorted.addAll(gdlNoEnd);
        if (allWithEnd.size() > 1) {
            sortMsAcctBookDefList(allWithEnd);
        }
        sorted.addAll(allWithEnd);
        if (allNoEnd.size() > 1) {
            sortMsAcctBookDefList(allNoEnd);
        }
        sorted.addAll(allNoEnd);
        if (untypedWithEnd.size() > 1) {
            sortMsAcctBookDefList(untypedWithEnd);
        }
        sorted.addAll(untypedWithEnd);
        if (untypedNoEnd.size() > 1) {
            sortMsAcctBookDefList(untypedNoEnd);
        }
        sorted.addAll(untypedNoEnd);
        return sorted;
    }

    /**
     * Orders by end time compared as strings, earliest first, then by cash balance ascending; a
     * card without end time sorts before one with it, and two without compare by balance only.
     */
    private static void sortMsAcctBookDefList(List<MsAcctBookDef> list) {
        if (null == list || list.size() <= 1) {
            return;
        }
        Collections.sort(list, new Comparator<MsAcctBookDef>() {
            @Override
            public int compare(MsAcctBookDef u1, MsAcctBookDef u2) {

                if (StringUtils.isNullOrEmpty(u1.getUseEndtime()) && StringUtils.isNullOrEmpty(u2.getUseEndtime())) {
                    long diff = u1.getBalance() - u2.getBalance();
                    if (diff > 0) {
                        return 1;
                    } else if (diff < 0) {
                        return -1;
                    }
                    return 0;
                } else if (StringUtils.isNullOrEmpty(u1.getUseEndtime())) {
                    return -1;
                } else if (StringUtils.isNullOrEmpty(u2.getUseEndtime())) {
                    return 1;
                }
                int diffTime = u1.getUseEndtime().compareTo(u2.getUseEndtime());
                if (diffTime > 0) {
                    return 1;
                } else if (diffTime < 0) {
                    return -1;
                }
                long diff = u1.getBalance() - u2.getBalance();
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Ascending by acctNum, then acctTotalMoney, then goodsMoney, using the values set in the
     * current allocation round.
     */
    private static void sortSalesGoodsList(List<GoodsSalesDetail> list) {
        if (null == list || list.size() <= 1) {
            return;
        }
        Collections.sort(list, new Comparator<GoodsSalesDetail>() {
            @Override
            public int compare(GoodsSalesDetail u1, GoodsSalesDetail u2) {
                long diff = u1.getAcctNum() - u2.getAcctNum();
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                }
                diff = u1.getAcctTotalMoney() - u2.getAcctTotalMoney();
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                }
                diff = u1.getGoodsMoney() - u2.getGoodsMoney();
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                }

                return 0;
            }
        });
    }

    /**
     * Reports whether freight may be paid with points, by the same property and H2 configuration
     * check used in calMemberCardList; the flag is the result data, and a query failure gives an
     * error result.
     */
    public static String selectPointPayFreight() {
        Connection connH2DB = null;
        if (!Global.networkCheck()) {
            return JSON.toJSONString(JsonResultFactory.error("网络异常，不能使用储值卡"));
        }
        boolean flag = false;
        try {
            String posMemberPointPay = Global.getPosProperties("pos.memberpoint.pay", "false");
            if ("true".equals(posMemberPointPay)) {
                connH2DB = DataBaseHelper.getLocalH2DBConn();
                List<PointExCfg> list = DataBaseHelper.queryAll(connH2DB, PointExCfg.class, "pointExCfg.queryList", new Object[]{"SPECIAL", "freight", "freight"});
                if (list.size() > 0) {
                    flag = true;
                }
            }
        } catch (Exception e) {
            LOG.error("获取是否积分抵扣运费标记失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("获取是否积分抵扣运费标记失败"));
        } finally {
            // Closes the H2 connection on every path, including when it was never opened.
            DataBaseHelper.closeWithoutException(connH2DB);
        }
        return JSON.toJSONString(JsonResultFactory.success("获取是否积分抵扣运费标记成功", flag));
    }

}
