/*
 * Static helpers for service cards. They count the days between two timestamps, write a full
 * before-and-after log row for each card operation, and write the refund bill (a header plus one
 * line) when a card is returned. Both writers read the current user from the Global context and
 * read the time once, so every row of one call carries the same user and time. They only insert
 * through the caller's connection and never commit or close it, so transaction control stays with
 * the caller.
 */
package com.belbelio.pos.service;

import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.login.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务卡公共方法：有效天数、服务卡全量日志、退服务卡单据
 */
public class ServiceUtils {

    /**
     * The pattern is used only for parsing. The time part must be present, or LocalDate.parse
     * throws DateTimeParseException.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 两个时间（yyyy-MM-dd HH:mm:ss）之间相差的天数，只按日期计算，
     * 例如 2024-01-10 10:00:00 到 2024-02-09 23:59:59 为 30 天
     */
    public static long getBetweenDays(String startTime, String endTime) {
        // The time of day is parsed and then dropped, so days are counted by calendar date:
        // 2024-01-10 23:59:59 to 2024-01-11 00:00:00 gives 1. A start later than the end gives a
        // negative count.
        LocalDate startDate = LocalDate.parse(startTime, DATE_TIME_FORMAT);
        LocalDate endDate = LocalDate.parse(endTime, DATE_TIME_FORMAT);
        return ChronoUnit.DAYS.between(startDate, endDate);
    }

    /**
     * 写服务卡全量日志：记录操作前后的卡状态、余额、成交价，以及本次变动的数量和按比例分摊的成交价
     *
     * @param paramMap         guideId 导购，rechargeAmount 充值/退款金额（可无）
     * @param serviceCardDef   操作后的服务卡
     * @param oldServiceCard   操作前的服务卡
     * @param operType         操作类型，见 ServiceCardWholeLogConstant
     * @param changeAmount     本次变动的总数量（含赠送）
     * @param changeGiftAmount 本次变动的赠送数量
     * @param serviceSalesNo   服务卡销售单号
     */
    public static void saveWholeLog(Connection conn, Map<String, Object> paramMap, ServiceCardDef serviceCardDef, ServiceCardDef oldServiceCard,
                                    String operType, BigDecimal changeAmount, BigDecimal changeGiftAmount, String serviceSalesNo) throws SQLException {
        // If this is null, the getOfficeId and getId calls below throw NullPointerException.
        User currentUser = (User) Global.getContext("currentUser");
        // Read once, so the created and modified times of the row are identical.
        String date = Global.getCurDateTime();

        // 成交价按总数量（含赠送）分摊，及按非赠送数量分摊
        long transactionPrice = null == serviceCardDef.getTransactionPrice() ? 0L : serviceCardDef.getTransactionPrice();
        // A blank total or gift amount counts as 0 through toBigDecimal. Text that is not a number
        // throws NumberFormatException.
        BigDecimal totalAmount = toBigDecimal(serviceCardDef.getTotalAmount());
        BigDecimal noneGiftAmount = totalAmount.subtract(toBigDecimal(serviceCardDef.getGiftAmount()));
        // Example: transaction price 1000, total 10, gift 2, change 3 of which 1 is a gift. The
        // share by total is 1000*3/10 = 300.00, and the share by non-gift amount is
        // 1000*(3-1)/(10-2) = 250.00.
        BigDecimal changeDealPriceByTotalPrice = shareDealPrice(transactionPrice, changeAmount, totalAmount);
        // A card holding only gifts has a non-gift base of 0, so this share comes out as 0.
        BigDecimal changeDealPriceByNoneGiftPrice = shareDealPrice(transactionPrice, changeAmount.subtract(changeGiftAmount), noneGiftAmount);

        // The order of this list is the parameter order of ServiceCardWholeLog.insert. Adding,
        // removing or moving an entry shifts every later column.
        List<Object> wholeLogParamList = new ArrayList<>();
        wholeLogParamList.add(PosUtils.getSequence(8));//流水id
        wholeLogParamList.add(serviceCardDef.getId());//服务卡id
        wholeLogParamList.add(serviceCardDef.getServiceNo());//服务卡号
        wholeLogParamList.add(operType);//操作类型
        wholeLogParamList.add(ServiceCardWholeLogConstant.POS_CHANNEL);//渠道
        wholeLogParamList.add(serviceSalesNo);//服务卡销售单号
        wholeLogParamList.add(paramMap.get("guideId"));//导购id
        // Map.get returns null for a missing key, so a call without a recharge amount writes null
        // here.
        wholeLogParamList.add(paramMap.get("rechargeAmount"));//充值/退款金额
        // toPlainString keeps exponent notation such as 1E+1 out of the stored text.
        wholeLogParamList.add(changeAmount.toPlainString());//变动数量
        wholeLogParamList.add(changeGiftAmount.toPlainString());//变动赠送数量
        wholeLogParamList.add(changeDealPriceByTotalPrice);//按总数量分摊的变动成交价
        wholeLogParamList.add(changeDealPriceByNoneGiftPrice);//按非赠送数量分摊的变动成交价
        // oldServiceCard must be a separate object holding the state before the change. Passing
        // the updated card here records identical before and after values.
        wholeLogParamList.add(oldServiceCard.getMemberId());//操作前会员
        wholeLogParamList.add(serviceCardDef.getMemberId());//操作后会员
        wholeLogParamList.add(oldServiceCard.getStatus());//操作前状态
        wholeLogParamList.add(serviceCardDef.getStatus());//操作后状态
        wholeLogParamList.add(oldServiceCard.getTotalAmountBalance());//操作前总余额
        wholeLogParamList.add(serviceCardDef.getTotalAmountBalance());//操作后总余额
        wholeLogParamList.add(oldServiceCard.getAmountBalance());//操作前余额
        wholeLogParamList.add(serviceCardDef.getAmountBalance());//操作后余额
        wholeLogParamList.add(oldServiceCard.getGiftAmountBalance());//操作前赠送余额
        wholeLogParamList.add(serviceCardDef.getGiftAmountBalance());//操作后赠送余额
        wholeLogParamList.add(oldServiceCard.getTransactionPrice());//操作前成交价
        wholeLogParamList.add(serviceCardDef.getTransactionPrice());//操作后成交价
        wholeLogParamList.add(currentUser.getOfficeId());//门店
        wholeLogParamList.add(Global.getMachineId());//机器号
        wholeLogParamList.add(currentUser.getId());//创建人
        wholeLogParamList.add(date);//创建时间
        wholeLogParamList.add(currentUser.getId());//修改人
        wholeLogParamList.add(date);//修改时间
        wholeLogParamList.add("0");//删除标记
        DataBaseHelper.save(conn, "ServiceCardWholeLog.insert", wholeLogParamList.toArray());
    }

    /**
     * 生成退服务卡单据（单头和一条明细），金额以负数记入
     *
     * @param refundMoney     退款金额
     * @param refundDealPrice 退卡成交价
     * @param serviceSalesNo  退卡单号
     * @param salesInfo       退卡销售信息（会员、上级会员、实付）
     * @param serviceCardId   服务卡id
     * @param logId           服务卡日志id
     */
    public static void saveRefundServiceBill(Connection conn, Connection connH2DB, ServiceCardDef serviceCardDef, MsCardTypeDef msCardTypeDef,
                                             long refundMoney, BigDecimal refundDealPrice, String serviceSalesNo, GoodsSales salesInfo,
                                             String serviceCardId, String logId, String remarks, String guideId) throws SQLException {
        User currentUser = (User) Global.getContext("currentUser");
        String date = Global.getCurDateTime();

        // As with the log row, the order must match the parameters of serviceSales.refund.insert.
        List<Object> salesParamList = new ArrayList<>();
        // The refund number serves as both the header id and the bill number, and the detail row
        // below refers to it.
        salesParamList.add(serviceSalesNo);//id
        salesParamList.add(serviceSalesNo);//单号
        salesParamList.add(date);//销售时间
        salesParamList.add(currentUser.getOfficeId());//门店
        salesParamList.add("R");//单据类型：退卡
        salesParamList.add(salesInfo.getMemberId());//会员
        salesParamList.add(salesInfo.getSuperMemberId());//上级会员
        // Links the refund to the bill that originally sold the card.
        salesParamList.add(serviceCardDef.getServiceSalesNo());//原购卡单号
        salesParamList.add(currentUser.getId());//收银员
        salesParamList.add(guideId);//导购
        salesParamList.add(Global.getMachineId());//机器号
        // The amount is negated so the refund offsets the sale: refundMoney 5000 is stored as
        // -5000. refundMoney is a long, so the caller supplies it already in its smallest unit.
        salesParamList.add(-refundMoney);//应收金额
        // Taken from salesInfo unchanged; any sign it should have is the caller's to set.
        salesParamList.add(salesInfo.getRealPay());//实收金额
        salesParamList.add(Global.getContext("cycleId"));//班次
        salesParamList.add(logId);//服务卡日志id
        salesParamList.add(currentUser.getCompanyId());//机构
        salesParamList.add(currentUser.getId());//创建人
        salesParamList.add(date);//创建时间
        salesParamList.add(currentUser.getId());//修改人
        salesParamList.add(date);//修改时间
        salesParamList.add(remarks);//备注
        salesParamList.add("0");//删除标记
        // The header is inserted before its detail, on the same connection.
        DataBaseHelper.save(conn, "serviceSales.refund.insert", salesParamList.toArray());

        // Exactly one detail row is written, with quantity -1 and the negated deal price, so the
        // bill takes back one card.
        List<Object> detailParamList = new ArrayList<>();
        // The detail gets its own fresh sequence id, while the bill number written next ties it to
        // the header.
        detailParamList.add(PosUtils.getSequence(8));//id
        detailParamList.add(serviceSalesNo);//单号
        detailParamList.add(serviceCardId);//服务卡id
        detailParamList.add(msCardTypeDef.getId());//服务卡类型
        detailParamList.add(currentUser.getOfficeId());//门店
        detailParamList.add(serviceCardDef.getMemberId());//会员
        detailParamList.add(guideId);//导购
        detailParamList.add(msCardTypeDef.getPrice());//销售单价
        detailParamList.add(refundDealPrice.negate());//成交价
        detailParamList.add(-1);//数量
        detailParamList.add(currentUser.getId());//创建人
        detailParamList.add(date);//创建时间
        detailParamList.add(currentUser.getId());//修改人
        detailParamList.add(date);//修改时间
        detailParamList.add(remarks);//备注
        detailParamList.add("0");//删除标记
        DataBaseHelper.save(conn, "serviceSalesDetail.refund.insert", detailParamList.toArray());
    }

    /**
     * Blank covers null, empty and whitespace-only text, all of which are read as 0.
     */
    private static BigDecimal toBigDecimal(String value) {
        return StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value);
    }

    /**
     * 成交价 * 变动数量 / 基数，基数为 0 时为 0
     */
    private static BigDecimal shareDealPrice(long transactionPrice, BigDecimal changeAmount, BigDecimal baseAmount) {
        // Dividing by a zero base would throw ArithmeticException, so that case is answered with
        // 0.
        if (baseAmount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Rounded to scale 2 with HALF_UP: price 100, change 1, base 3 gives 33.333…, stored as
        // 33.33; price 200 with the same change and base gives 66.67.
        return BigDecimal.valueOf(transactionPrice).multiply(changeAmount).divide(baseAmount, 2, RoundingMode.HALF_UP);
    }
}
