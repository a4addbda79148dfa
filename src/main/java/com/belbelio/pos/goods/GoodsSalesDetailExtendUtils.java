/*
 * Checks the security codes and series numbers a till enters for refunds, deposit returns,
 * exchanges and sales, and answers with JSON result strings. The three return checks settle each
 * goods' code flag, then compare the entered codes with the original sale's codes. Those codes
 * come from selectGoodsSalesDetailExtendList, which merges MySQL and local H2 records. Errors are
 * gathered in StringBuilders and reported in a fixed order. Codes that pass the local checks go in
 * a BottomCodeBatchRequest to checkBatchValidBottomCodeByPos, whose ArmException marks a weak
 * failure that callers turn into a success tagged WEAK. The sales checks look for duplicates
 * inside the order and, through checkRepeatBottomCode, for codes still held by earlier sales.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.entity.BottomCodeValidityConfig;
import com.belbelio.pos.goods.entity.PrmRuleDispatchContent;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.goods.enums.BottomCodeVerifyModeEnum;
import com.belbelio.pos.goods.enums.RuleDispatchVerifyModeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;
import com.belbelio.pos.goods.entity.GoodsExchangeDetail;
import com.belbelio.pos.goods.entity.GoodsSalesExchangeDetail;
import com.belbelio.common.utils.PosUtils;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import com.belbelio.pos.goods.entity.BmLogisticsCode;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;

public class GoodsSalesDetailExtendUtils {
    private static Logger LOG = LogManager.getLogger(GoodsSalesDetailExtendUtils.class);
    /**
     * Key of the system parameter holding the tenant id that checkValidBottomCode compares with a
     * dispatch rule's tenant; that method reads the same key from its own string literal, together
     * with a default.
     */
    public static final String HESHENGYUAN_TENANT_ID = "heshengyuan.tenant.id";

    private static String[] splitArr = null;

    /**
     * 校验退货
     *
     * @param salesInfoJson        销售单JSON
     * @param salesDetaisListJson  销售明细JSON
     * @param refundGoodsType      退货商品数量类型，FULL：按寄存总数量计算
     * @return 校验结果JSON
     */
    public static String checkRefundSalesBottomCode(String salesInfoJson, String salesDetaisListJson, String refundGoodsType) {
        // Both connections start null so the finally block can close whatever the run opened. The
        // H2 connection is opened once the code check is switched on; the MySQL one is opened only
        // when the sale carries a sales number.
        Connection conn = null;
        Connection mySqlConn = null;		//mysql连接
        // Stays empty unless a non-Arm exception is caught. It then becomes the message of the
        // error result built after the finally block, so an exception with a null message gives an
        // error with no text.
        String errorMsg = "";
        try {
            //销售单JSON 是否有效
            if (salesInfoJson == null || salesInfoJson.isEmpty()) {
                // A null or empty sale JSON returns an error before anything is parsed. The detail
                // JSON is tested the same way, and a detail array that parses to zero lines also
                // returns the "no goods to return" error.
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退货的商品！"));
            }
            // Besides header data, salesInfo carries getGoodsSalesDetailSecurityList, a map from
            // goods id to the code entries typed at the till. The branches below read that map and
            // put filtered lists back into it, and the duplicate check near the end reads those
            // replaced lists rather than the raw input.
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            //销售明细JSON 是否有效
            if (salesDetaisListJson == null || salesDetaisListJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退货的商品明细！"));
            }
            // Each parsed line is one returned goods line. Several lines may share a goods id;
            // their return quantities are summed per goods id below and their codes live under
            // that one goods id in the sale's code map.
            List<GoodsSalesDetail> refundsalesItemList = JSON.parseArray(salesDetaisListJson, GoodsSalesDetail.class);
            if (refundsalesItemList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退货的商品！"));
            }
            // The check runs only when security.code.flag is the text true and
            // refund.need.bottom.code is not nocheck, compared ignoring case. Otherwise control
            // goes straight to the success result at the end. The same refund.need.bottom.code
            // value later chooses between strong and noStrong matching.
            String securityCodeFlag = Global.getPosProperties("security.code.flag","false");//退货防伪码校验标识
            //退货是否需要录入串码校验
            String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
            if("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)){
                // The current user's office id is the first bind parameter of the goods-table
                // lookup and the shop id of the remote batch request.
                User currentUser = (User) Global.getContext("currentUser");
                conn = DataBaseHelper.getLocalH2DBConn();
                //需要退货的数量
                Map<String , Long> goodsNumMap = new HashMap<>();
                // goodsNumMap sums return quantities per goods id. goodsDepositNumMap sums, per
                // goods id, the deposit units found on the lines; those units are subtracted from
                // the codes needed for this return.
                Map<String , Long> goodsDepositNumMap = new HashMap<>();
                List<String> goodsIdsList = new ArrayList<>();
                for (GoodsSalesDetail goodsItem : refundsalesItemList) {
                    // Runs before the flag is read, so the flag tests that follow see any value
                    // this call sets on the line.
                    GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
                    // The line's useSysConfigFlag is set to the inverse of this result and is
                    // later copied into the batch goods requests built from the line.
                    boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(goodsItem.getGoodsId(), goodsItem.getSecurityCodeFlag());
                    goodsItem.setUseSysConfigFlag(!goodsCheckFlag);
                    //防伪码标识为未设置的，需要后台查询
                    if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())){
                        // Flags 1 and 2 mark goods that need codes: 1 wants both a security code
                        // and a series number, 2 wants a security code. Lines with any other flag,
                        // including null, queue their goods id for the local goods-table lookup.
                        goodsIdsList.add(goodsItem.getGoodsId());
                    }
                    // Running return total per goods. Example: two lines of goods A returning 2
                    // and 3 leave 5 in the map. A null return number on the first line of a goods
                    // stores null; on a later line it is skipped and the total stays.
                    Long goodsNum = goodsNumMap.get(goodsItem.getGoodsId());
                    if (null == goodsNum){
                        goodsNum = goodsItem.getSalesReturnNo();
                    }else if (null != goodsItem.getSalesReturnNo()){
                        goodsNum += goodsItem.getSalesReturnNo();
                    }
                    goodsNumMap.put(goodsItem.getGoodsId() , goodsNum);
                    //寄存
                    if (null != goodsNum && goodsNum > 0 && null != goodsItem.getDepositPojo()){
                        // Entered only when the goods' running total is positive and the line
                        // carries deposit data. FULL counts the whole deposit number, any other
                        // type the deposit return number; Math.abs makes a stored -4 count as 4
                        // units.
                        Long depositReturnTotal = 0L;
                        if ("FULL".equals(refundGoodsType)){
                            if (String.valueOf(goodsItem.getDepositPojo().getDepositNumber()) != null) {
                                depositReturnTotal += Math.abs(goodsItem.getDepositPojo().getDepositNumber());
                            }
                        }else{
                            if (String.valueOf(goodsItem.getDepositPojo().getDepositReturnNo()) != null) {
                                depositReturnTotal += Math.abs(goodsItem.getDepositPojo().getDepositReturnNo());
                            }
                        }
                        // Only positive deposit totals are stored, so a goods missing from
                        // goodsDepositNumMap had no deposit units on any of its lines seen so far.
                        // An empty map means the whole return has no deposit units.
                        if (depositReturnTotal > 0){
                            Long goodsDepositNum = goodsDepositNumMap.get(goodsItem.getGoodsId());
                            if (null == goodsDepositNum){
                                goodsDepositNum = depositReturnTotal;
                            }else{
                                goodsDepositNum += depositReturnTotal;
                            }
                            goodsDepositNumMap.put(goodsItem.getGoodsId() , goodsDepositNum);
                        }
                    }
                }
                //有寄存的退货
                if (!goodsDepositNumMap.isEmpty()){
                    //去掉寄存的商品
                    List<GoodsSalesDetail> reduceDetailList = new ArrayList<>();
                    // With deposits present, a line stays when its goods' return total exceeds its
                    // deposit total. Example: returning 5 with 2 in deposit gives 3, the line
                    // stays and 3 codes are needed; returning 5 with 5 in deposit gives 0 and the
                    // line is dropped. The test uses per-goods totals, so all lines of one goods
                    // stay or go together.
                    for (GoodsSalesDetail goodsItem : refundsalesItemList) {
                        Long goodsNum = goodsNumMap.get(goodsItem.getGoodsId());
                        if (null == goodsNum || goodsNum < 0){
                            goodsNum = 0L;
                        }
                        Long goodsDepositNum = goodsDepositNumMap.get(goodsItem.getGoodsId());
                        if (null == goodsDepositNum || goodsDepositNum < 0){
                            goodsDepositNum = 0L;
                        }
                        Long pickNumber = goodsNum - goodsDepositNum;
                        if (pickNumber > 0){
                            reduceDetailList.add(goodsItem);
                        }
                    }
                    refundsalesItemList = reduceDetailList;
                }
                // The goods table is queried only when lines remain and at least one line had a
                // flag other than 1 or 2.
                if (CommonUtils.isNotEmptyForList(refundsalesItemList) && CommonUtils.isNotEmptyForList(goodsIdsList)){
                    String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
                    // The SQL text holds {0} where the goods-id list goes. Counting the ? marks
                    // before {0} tells where the id values belong among the bind parameters.
                    // Example: office_id = ? and id in ({0}) with two ids gives a count of 1 and
                    // the parameters office, id1, id2; if {0} came before the office ?, the count
                    // is 0 and the ids go first.
                    int inIndex = goodsQuerySql.indexOf("{0}");
                    int paramsBefore = inIndex < 0 ? 0 : (int) goodsQuerySql.substring(0, inIndex).chars().filter(c -> c == '?').count();
                    // One ? per id joined by commas, so three ids give ?,?,? and the ids are bound
                    // as parameters instead of being written into the SQL text.
                    String goodsIdsPlaceholders = String.join(",", Collections.nCopies(goodsIdsList.size(), "?"));
                    goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsPlaceholders);
                    List<Object> queryParams = new ArrayList<>();
                    queryParams.add(currentUser.getOfficeId());
                    if (inIndex >= 0) {
                        // Math.min caps the insert position at the list size, which is 1 here, so
                        // a template with several ? marks before {0} still inserts right after the
                        // office id instead of throwing. When the template has no {0}, the ids are
                        // not added at all.
                        queryParams.addAll(Math.min(paramsBefore, queryParams.size()), goodsIdsList);
                    }
                    List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, goodsQuerySql , queryParams.toArray());
                    // For each goods row returned, lines of that goods whose flag is still neither
                    // 1 nor 2 take the row's exField10 as their flag. Lines whose goods was not
                    // found keep their old flag and fall out of the filter that follows.
                    for (GoodsBase goodsBase : goodsBaseList) {
                        for (GoodsSalesDetail goodsItem : refundsalesItemList) {
                            if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())
                                    && goodsBase.getId().equals(goodsItem.getGoodsId())){
                                goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
                            }
                        }
                    }
                }
                //筛选需要校验串码的退货商品
                List<GoodsSalesDetail> newRefundItemList = new ArrayList<>();
                // Keeps lines flagged 1 or 2 whose return number is positive; these are the lines
                // whose codes are checked from here on.
                for (GoodsSalesDetail goodsItem : refundsalesItemList) {
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())){
                        if (null != goodsItem.getSalesReturnNo() && goodsItem.getSalesReturnNo() > 0) {
                            newRefundItemList.add(goodsItem);
                        }
                    }
                }
                //销售品需校验串码
                if (!newRefundItemList.isEmpty()) {
                    // goodsList gathers the per-goods requests for the remote batch check. Three
                    // paths follow: with a sales number and unused original codes found, entered
                    // codes are matched against the original; with a sales number but no original
                    // codes, counts and completeness are checked locally; without a sales number,
                    // only completeness is checked. Each path can add requests.
                    List<BottomCodeBatchGoodsRequest> goodsList = new ArrayList<>();
                    // Makes each goods id be handled once in the loops below. The entered codes
                    // are keyed by goods id, so one pass covers the codes of all lines of that
                    // goods.
                    List<String> goodsIdList = new ArrayList<>();
                    //查询原销售单串码
                    if (!StringUtils.isNullOrEmpty(salesInfo.getSalesNo())){
                        if (null == conn){
                            conn = DataBaseHelper.getLocalH2DBConn();
                        }
                        if (null == mySqlConn) {
                            // MySQL holds the server copy of the original sale's codes;
                            // selectGoodsSalesDetailExtendList merges it with the local H2 copy.
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        // Reused per goods in the branch without original codes to count entries
                        // that have at least the required part filled.
                        int total = 0;
                        List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
                        //需要退货的商品的串码
                        Map<String, List<GoodsSalesDetailExtend>> extendMap = selectGoodsSalesDetailExtendList(conn, mySqlConn, salesInfo.getSalesNo() , "refund" , totalRefundExtendList);
                        // extendMap is null when the merge leaves no unused sales-side entries;
                        // that case runs the local-only branch further down. The refund type keeps
                        // sales, pickup and untyped entries, while totalRefundExtendList receives
                        // the sale's deposit and refund records for the already-returned test.
                        if (null != extendMap) {
                            boolean checkStrongFlag = true;
                            //不需要强校验
                            if (BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)) {
                                // Only noStrong turns strong matching off; any other enabled
                                // setting keeps it on.
                                checkStrongFlag = false;
                            }
                            // notExistsList holds entered codes with no unused match in the
                            // original. notExistsMap gives the line that supplies barcode, brand
                            // and config flag when those codes are sent to the remote check.
                            List<GoodsSalesDetailExtend> notExistsList = new ArrayList<>();
                            Map<String , GoodsSalesDetail> notExistsMap = new HashMap<>();
                            // builderInfo collects names of goods whose entries are missing, too
                            // few or incomplete, each followed by a comma that is cut off when the
                            // error is built.
                            StringBuilder builderInfo = new StringBuilder();
                            // builderDepositInfo collects count-mismatch messages from the deposit
                            // path, each starting with a newline and ending with a semicolon; the
                            // last character is cut off when reported.
                            StringBuilder builderDepositInfo = new StringBuilder();
                            // builder lists entered codes that differ from the original while the
                            // original still has unused codes of that goods.
                            StringBuilder builder = new StringBuilder();
                            // refundBuilder and refundDepositBuilder list codes already taken back
                            // by an earlier refund or by a deposit, told apart by the order type
                            // of the matching record.
                            StringBuilder refundBuilder = new StringBuilder();
                            StringBuilder refundDepositBuilder = new StringBuilder();
                            for (GoodsSalesDetail goodsItem : newRefundItemList) {
                                //非特卖票
                                if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                                    // Lines carrying a ticket id get no code check here, nor in
                                    // the duplicate check at the end.
                                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                                        String goodsId = goodsItem.getGoodsId();
                                        //存在相同商品
                                        if (goodsIdList.contains(goodsId)){
                                            // Later lines of an already handled goods are skipped;
                                            // their quantities are already part of goodsNumMap.
                                            continue;
                                        }else{
                                            goodsIdList.add(goodsId);
                                        }
                                        // Unused original entries of this goods. When the list is
                                        // empty, the goods is handled as having no original codes
                                        // and its complete entries go to the remote check.
                                        List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
                                        if (CommonUtils.isNotEmptyForList(oriExtendList)) {
                                            //无寄存情况
                                            if (goodsDepositNumMap.isEmpty()){
                                                // No deposit units anywhere in the return: the till
                                                // must supply exactly one entry per returned unit,
                                                // so returning 3 units with 2 entries puts the goods
                                                // name in builderInfo.
                                                if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                                                        && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1) {
                                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                                    if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                                            && goodsSalesDetailExtendList.size() >= 1) {
                                                        Long goodsNum = goodsNumMap.get(goodsId);
                                                        // intValue compares the summed return quantity with
                                                        // the entry count; a null total skips the count
                                                        // test.
                                                        if (null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()) {
                                                            builderInfo.append(goodsItem.getGoodsName()+",");
                                                            continue;
                                                        }
                                                        for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                                            // For flag 1 an entry missing either part marks the
                                                            // goods incomplete; for flag 2 only a missing
                                                            // security code does. break leaves this goods'
                                                            // entries, and the name in builderInfo makes the
                                                            // method return that error before any remote step.
                                                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                                    break;
                                                                } else if ("2".equals(goodsItem.getSecurityCodeFlag()) && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                                    break;
                                                                }
                                                            }
                                                            boolean isValid = false;
                                                            // Each entered code takes the first unused original
                                                            // entry that compareSecurityCode accepts and marks
                                                            // it used, so one original entry answers at most one
                                                            // entered code. Example: original X and Y with
                                                            // entered X, X match X once and leave the second X
                                                            // unmatched.
                                                            for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                                if (detailExtend.getUsedFlag()) {
                                                                    continue;
                                                                }
                                                                //正常有效
                                                                if (compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(),
                                                                        detailExtend.getSecurityCode())) {
                                                                    isValid = true;
                                                                    detailExtend.setUsedFlag(true);
                                                                    break;
                                                                }
                                                            }
                                                            if (!isValid) {
                                                                //判断已退回的串码
                                                                if (CommonUtils.isNotEmptyForList(totalRefundExtendList) && checkStrongFlag) {
                                                                    // In strong mode an unmatched code is looked up
                                                                    // among the sale's earlier deposit and refund
                                                                    // records of the same goods. A hit is reported as
                                                                    // already returned and flagged valid only so that it
                                                                    // is not queued for the remote check.
                                                                    for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                                        if (goodsId.equals(detailExtend.getGoodsId()) && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(),
                                                                                detailExtend.getSecurityCode())) {
                                                                            isValid = true;
                                                                            // The record's order type picks the message: deposit
                                                                            // records go to refundDepositBuilder, any other type
                                                                            // to refundBuilder.
                                                                            if ("deposit".equals(detailExtend.getOrderType())) {
                                                                                refundDepositBuilder.append("\n商品[" + goodsItem.getGoodsName() + "]的" + salesDetailExtend.getSecurityCode() + ",");
                                                                            } else {
                                                                                refundBuilder.append("\n商品[" + goodsItem.getGoodsName() + "]的" + salesDetailExtend.getSecurityCode() + ",");
                                                                            }
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            if (isValid) {
                                                                continue;
                                                            }

                                                            // Goods name and id are stamped on the entry so
                                                            // notExistsList can be grouped by goods and shown by
                                                            // name.
                                                            salesDetailExtend.setGoodsName(goodsItem.getGoodsName());
                                                            salesDetailExtend.setGoodsId(goodsItem.getGoodsId());
                                                            // Strong mode queues even entries equal to the
                                                            // special bottom code, since they still have to
                                                            // match the original; weak mode drops those entries
                                                            // just below.
                                                            if (checkStrongFlag) {
                                                                notExistsList.add(salesDetailExtend);
                                                                notExistsMap.put(goodsItem.getGoodsId(), goodsItem);
                                                                continue;
                                                            }
                                                            //特殊串码，跳过
                                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) &&
                                                                    salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                                // An entry whose security code equals its own
                                                                // special bottom code, ignoring case, is accepted
                                                                // without any remote check in weak mode.
                                                                continue;
                                                            }
                                                            notExistsList.add(salesDetailExtend);
                                                            notExistsMap.put(goodsItem.getGoodsId(), goodsItem);
                                                        }
                                                    } else {
                                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                                    }
                                                } else {
                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                }
                                            }else{
                                                // Deposit path: missing or negative totals count as
                                                // 0. Lines reaching here passed the deposit filter,
                                                // so the goods' return total exceeds its deposit
                                                // total or the goods has no deposit units.
                                                Long goodsNum = goodsNumMap.get(goodsId);
                                                if (null == goodsNum || goodsNum < 0){
                                                    goodsNum = 0L;
                                                }
                                                Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                                if (null == goodsDepositNum || goodsDepositNum < 0){
                                                    goodsDepositNum = 0L;
                                                }
                                                if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                                                        && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1) {
                                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                                    if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                                            && goodsSalesDetailExtendList.size() >= 1) {
                                                        // Keeps only complete entries: both parts for flag
                                                        // 1, the security code for flag 2. Incomplete
                                                        // entries are dropped here rather than reported by
                                                        // name.
                                                        List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                                        for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
                                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                                if (StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) || StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                                    continue;
                                                                }
                                                                newDetailExtendList.add(detailExtend);
                                                            } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                                                if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                                    continue;
                                                                }
                                                                newDetailExtendList.add(detailExtend);
                                                            } else {
                                                                continue;
                                                            }
                                                        }
                                                        // Complete entries plus deposit units must equal the
                                                        // return total. Example: returning 5 with 2 in
                                                        // deposit needs 3 complete entries; with 2 entries
                                                        // the message says 2 filled and 3 needed.
                                                        if (goodsNum.intValue() != (newDetailExtendList.size() + goodsDepositNum.intValue())) {
                                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                                builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                            } else {
                                                                builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                            }
                                                            continue;
                                                        } else {
                                                            // Matching and the already-returned test work as in
                                                            // the no-deposit path, except that the
                                                            // already-returned text is built as name【code】 with
                                                            // one code per line.
                                                            for (GoodsSalesDetailExtend salesDetailExtend : newDetailExtendList) {
                                                                boolean isValid = false;
                                                                for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                                    if (detailExtend.getUsedFlag()) {
                                                                        continue;
                                                                    }
                                                                    if (compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(),
                                                                            detailExtend.getSecurityCode())) {
                                                                        isValid = true;
                                                                        detailExtend.setUsedFlag(true);
                                                                        break;
                                                                    }
                                                                }
                                                                if (!isValid) {
                                                                    if (CommonUtils.isNotEmptyForList(totalRefundExtendList) && checkStrongFlag) {
                                                                        for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                                            if (goodsId.equals(detailExtend.getGoodsId()) && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(),
                                                                                    detailExtend.getSecurityCode())) {
                                                                                isValid = true;
                                                                                if ("deposit".equals(detailExtend.getOrderType())) {
                                                                                    refundDepositBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】\n");
                                                                                } else {
                                                                                    refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】\n");
                                                                                }
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                if (isValid) {
                                                                    continue;
                                                                }
                                                                salesDetailExtend.setGoodsName(goodsItem.getGoodsName());
                                                                salesDetailExtend.setGoodsId(goodsItem.getGoodsId());
                                                                if (checkStrongFlag) {
                                                                    notExistsList.add(salesDetailExtend);
                                                                    notExistsMap.put(goodsItem.getGoodsId(), goodsItem);
                                                                    continue;
                                                                }
                                                                //特殊串码，跳过
                                                                if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) &&
                                                                        salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                                    continue;
                                                                }
                                                                notExistsList.add(salesDetailExtend);
                                                                notExistsMap.put(goodsItem.getGoodsId(), goodsItem);
                                                            }
                                                            // The goods' entry list is replaced by its complete
                                                            // entries, so the duplicate check below sees just
                                                            // those.
                                                            salesInfo.getGoodsSalesDetailSecurityList().put(goodsId,newDetailExtendList);
                                                        }
                                                    }else {
                                                        // No entries at all for this goods: the message
                                                        // reports 0 filled against the units still needing
                                                        // codes, return total minus deposit units.
                                                        if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                            builderDepositInfo.append("\n商品[" +goodsItem.getGoodsName()+ "]序列号和防伪码填写完整数量为0,本次退货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                        }else{
                                                            builderDepositInfo.append("\n商品[" +goodsItem.getGoodsName()+ "]识别序列号或防伪码填写数量为0,本次退货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                        }
                                                    }
                                                }else{
                                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                        builderDepositInfo.append("\n商品[" +goodsItem.getGoodsName()+ "]序列号和防伪码填写完整数量为0,本次退货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                    }else{
                                                        builderDepositInfo.append("\n商品[" +goodsItem.getGoodsName()+ "]识别序列号或防伪码填写数量为0,本次退货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                    }
                                                }
                                            }
                                        }else{
                                            //原单无串码
                                            if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1) {
                                                // Original has no unused codes for this goods.
                                                // Entries split into complete ones
                                                // (newDetailExtendList) and complete ones not equal
                                                // to their special bottom code (newExtendList); the
                                                // latter are sent for remote validation.
                                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                                if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1) {
                                                    List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                                    List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                                    for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                                        if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                                                continue;
                                                            }
                                                            newDetailExtendList.add(salesDetailExtend);
                                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                                continue;
                                                            }
                                                            newExtendList.add(salesDetailExtend);
                                                        } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                                continue;
                                                            }
                                                            newDetailExtendList.add(salesDetailExtend);
                                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                                continue;
                                                            }
                                                            newExtendList.add(salesDetailExtend);
                                                        } else {
                                                            continue;
                                                        }
                                                    }
                                                    if (CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                                                        Long goodsNum = goodsNumMap.get(goodsId);
                                                        Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                                        // With deposit units the rule is return total equals
                                                        // complete entries plus deposit units; without,
                                                        // return total equals complete entries. Example:
                                                        // returning 4 with 1 in deposit and 2 complete
                                                        // entries fails, reporting 3 needed.
                                                        if (null != goodsDepositNum && goodsDepositNum > 0){
                                                            if (null != goodsNum && goodsNum.intValue() != (newDetailExtendList.size() + goodsDepositNum.intValue())) {
                                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                                    builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                                } else {
                                                                    builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                                }
                                                                continue;
                                                            }
                                                        }else if (null != goodsNum && goodsNum.intValue() != newDetailExtendList.size()) {
                                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                                builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退货数量为" + goodsNum + ";");
                                                            } else {
                                                                builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退货数量为" + goodsNum + ";");
                                                            }
                                                            continue;
                                                        }
                                                    }else{
                                                        // No complete entry: the name is queued as
                                                        // incomplete, the list is still replaced below, and
                                                        // the method returns the incomplete error before the
                                                        // remote step.
                                                        builderInfo.append(goodsItem.getGoodsName()+",");
                                                    }
                                                    salesInfo.getGoodsSalesDetailSecurityList().put(goodsId,newDetailExtendList);
                                                    // A request is added only when some complete,
                                                    // non-special codes remain for this goods.
                                                    if (CommonUtils.isNotEmptyForList(newExtendList)){
                                                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                                        goodsRequest.setGoodsId(goodsId);
                                                        goodsRequest.setSeriesSecurityList(newExtendList);
                                                        goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                                        goodsRequest.setBarCode(goodsItem.getBarCode());
                                                        goodsRequest.setBrandId(goodsItem.getBrandId());
                                                        goodsList.add(goodsRequest);
                                                    }
                                                } else {
                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                }
                                            } else {
                                                builderInfo.append(goodsItem.getGoodsName() + ",");
                                            }

                                        }
                                    }
                                }
                            }
                            // Errors are reported in this order: incomplete entries, count
                            // mismatches, already-returned codes, then codes differing from the
                            // original. The first non-empty group decides the result and the
                            // remote check is not reached.
                            if (builderInfo.length() > 0) {
                                return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                            }
                            if (builderDepositInfo.length() > 0){
                                return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写异常：\n" + builderDepositInfo.substring(0, builderDepositInfo.length() - 1)));
                            }
                            if (refundBuilder.length() > 0 || refundDepositBuilder.length() > 0){
                                // Both kinds of already-returned codes are shown together when
                                // both occurred.
                                if (refundBuilder.length() > 0 && refundDepositBuilder.length() > 0){
                                    return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被退货退回：\n" + refundBuilder + "\n下方商品识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                                }else if (refundBuilder.length() > 0){
                                    return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被退货退回：\n" + refundBuilder));
                                }else{
                                    return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                                }
                            }
                            if (CommonUtils.isNotEmptyForList(notExistsList)) {
                                //强校验
                                if (checkStrongFlag) {
                                    // In strong mode an unmatched code is reported only while the
                                    // original still has unused entries for that goods. Example:
                                    // original X, Y and entered X, Z leave Y unused, so Z is
                                    // reported. If the goods' original entries were all consumed,
                                    // the extra code is not reported here.
                                    for (GoodsSalesDetailExtend detailExtend : notExistsList) {
                                        List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(detailExtend.getGoodsId());
                                        long count = oriExtendList.stream().filter(v -> !v.getUsedFlag()).count();
                                        if (count > 0) {
                                            builder.append(detailExtend.getGoodsName() + "【" + detailExtend.getSecurityCode() + "】\n");
                                        }
                                    }
                                }
                                //若无提示，则直接判断远程
                                if (builder.length() == 0) {
                                    // Reached when nothing was reported: the unmatched codes are
                                    // grouped by goods id and each group becomes a batch request
                                    // carrying its line's barcode, brand and config flag.
                                    Map<String, List<GoodsSalesDetailExtend>> notExtendMap = notExistsList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
                                    for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : notExtendMap.entrySet()) {
                                        GoodsSalesDetail salesDetail = notExistsMap.get(entry.getKey());
                                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                        goodsRequest.setGoodsId(entry.getKey());
                                        goodsRequest.setSeriesSecurityList(entry.getValue());
                                        goodsRequest.setUseSysConfigFlag(salesDetail.getUseSysConfigFlag());
                                        goodsRequest.setBarCode(salesDetail.getBarCode());
                                        goodsRequest.setBrandId(salesDetail.getBrandId());
                                        goodsList.add(goodsRequest);
                                    }
                                }
                            }

                            // Any reported mismatch returns here, so none of the unmatched codes
                            // reach the remote check.
                            if (builder.length() > 0) {
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码和原单不一致：\n" + builder));
                            }
                        }else{
                            // Sale with no unused original codes at all: counts and completeness
                            // are checked locally and complete non-special codes go to the remote
                            // check. In this branch builder lists incomplete goods and builderInfo
                            // holds the count messages.
                            StringBuilder builderInfo = new StringBuilder();
                            StringBuilder builder = new StringBuilder();
                            for (GoodsSalesDetail goodsItem : newRefundItemList) {
                                //非特卖票
                                if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                                        String goodsId = goodsItem.getGoodsId();
                                        //存在相同商品
                                        if (goodsIdList.contains(goodsId)){
                                            continue;
                                        }else{
                                            goodsIdList.add(goodsId);
                                        }
                                        if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                                                && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1) {
                                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                            if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                                    && goodsSalesDetailExtendList.size() >= 1) {
                                                // total counts entries having the required part,
                                                // including flag 1 entries with only one part;
                                                // newDetailExtendList holds complete entries.
                                                // Example for flag 1: (code, serial), (code, empty)
                                                // and (empty, empty) give total 2 and one complete
                                                // entry.
                                                total = 0;
                                                List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                                List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                                for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                                    if ("1".equals(goodsItem.getSecurityCodeFlag())
                                                            && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                                        newDetailExtendList.add(salesDetailExtend);
                                                        total ++;
                                                        if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) &&
                                                                salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                            continue;
                                                        }
                                                        newExtendList.add(salesDetailExtend);
                                                    } else if ("1".equals(goodsItem.getSecurityCodeFlag())
                                                            && (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber()))){
                                                        //只填写了其中一项
                                                        total ++;
                                                    }else if("2".equals(goodsItem.getSecurityCodeFlag())
                                                            && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                        newDetailExtendList.add(salesDetailExtend);
                                                        total ++;
                                                        if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) &&
                                                                salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                            continue;
                                                        }
                                                        newExtendList.add(salesDetailExtend);
                                                    }
                                                }
                                                if (CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                                                    Long goodsNum = goodsNumMap.get(goodsId);
                                                    Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                                    // With deposit units, complete entries plus deposit
                                                    // must equal the return total. When that holds but
                                                    // total differs from the complete count, some flag 1
                                                    // entry has only one part, and the message reports
                                                    // total as the filled count.
                                                    if (null != goodsDepositNum){
                                                        if (null != goodsNum && goodsNum.intValue() != (newDetailExtendList.size() + goodsDepositNum.intValue())) {
                                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                                builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                            } else {
                                                                builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                            }
                                                            continue;
                                                        }else if (total != newDetailExtendList.size()) {
                                                            builderInfo.append("\n商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写数量为"+total+",本次退货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                            continue;
                                                        }
                                                    }else if (null != goodsNum && goodsNum.intValue() != newDetailExtendList.size()) {
                                                        if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                            builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退货数量为" + goodsNum + ";");
                                                        } else {
                                                            builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退货数量为" + goodsNum + ";");
                                                        }
                                                        continue;
                                                    }
                                                } else {
                                                    // No complete entry: the goods is listed as
                                                    // incomplete while its list is still replaced.
                                                    builder.append(goodsItem.getGoodsName() + ",");
                                                }
                                                salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                                if (CommonUtils.isNotEmptyForList(newExtendList)) {
                                                    BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                                    goodsRequest.setGoodsId(goodsId);
                                                    goodsRequest.setSeriesSecurityList(newExtendList);
                                                    goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                                    goodsRequest.setBarCode(goodsItem.getBarCode());
                                                    goodsRequest.setBrandId(goodsItem.getBrandId());
                                                    goodsList.add(goodsRequest);
                                                }
                                            }else{
                                                builder.append(goodsItem.getGoodsName()+ ",");
                                            }
                                        }else{
                                            builder.append(goodsItem.getGoodsName()+ ",");
                                        }
                                    }
                                }
                            }

                            // Incomplete goods are reported before count mismatches in this branch
                            // too.
                            if (builder.length() > 0) {
                                return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builder.substring(0, builder.length() - 1)));
                            }

                            if (builderInfo.length() > 0) {
                                return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写异常：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                            }
                        }
                    }else{
                        // No sales number: only completeness and counts are checked, and deposit
                        // units play no part in the count.
                        StringBuilder builderInfo = new StringBuilder();
                        for (GoodsSalesDetail goodsItem : newRefundItemList) {
                            //非特卖票
                            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                                if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                                    String goodsId = goodsItem.getGoodsId();
                                    //存在相同商品
                                    if (goodsIdList.contains(goodsId)){
                                        continue;
                                    }else{
                                        goodsIdList.add(goodsId);
                                    }
                                    if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                                            && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1) {
                                        List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                        if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                                && goodsSalesDetailExtendList.size() >= 1) {
                                            Long goodsNum = goodsNumMap.get(goodsId);
                                            // The entry count must equal the whole return total
                                            // here. Example: returning 2 units with one entry
                                            // lists the goods as incomplete.
                                            if (null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()) {
                                                builderInfo.append(goodsItem.getGoodsName() + ",");
                                                continue;
                                            }
                                            for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                                if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                                        break;
                                                    } else if ("2".equals(goodsItem.getSecurityCodeFlag()) && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                                        break;
                                                    }
                                                }
                                                // Entries equal to their special bottom code are
                                                // accepted but not sent for remote validation.
                                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) &&
                                                        salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                    continue;
                                                }
                                                newExtendList.add(salesDetailExtend);
                                            }
                                            if (CommonUtils.isNotEmptyForList(newExtendList)) {
                                                BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                                goodsRequest.setGoodsId(goodsId);
                                                goodsRequest.setSeriesSecurityList(newExtendList);
                                                goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                                goodsRequest.setBarCode(goodsItem.getBarCode());
                                                goodsRequest.setBrandId(goodsItem.getBrandId());
                                                goodsList.add(goodsRequest);
                                            }
                                        }else{
                                            builderInfo.append(goodsItem.getGoodsName()+ ",");
                                        }
                                    }else{
                                        builderInfo.append(goodsItem.getGoodsName()+ ",");
                                    }
                                }
                            }
                        }

                        if (builderInfo.length() > 0) {
                            return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                        }
                    }
                    //串码重复校验
                    if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                            && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                        // Duplicate check across the returned goods: the code lists left by the
                        // branches above are gathered per goods id for the lines still needing
                        // codes.
                        Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                        for (GoodsSalesDetail goodsItem : newRefundItemList) {
                            //非特卖票
                            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                                if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
                                    if (CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)) {
                                        // For flag 2 goods with a dispatch rule, each entry takes
                                        // the rule's check flag, special bottom code and
                                        // expression. A non-empty bottom_code_validity config then
                                        // sets check flag 1 and its verify mode, or flag 0 when
                                        // the mode is NOCHECK; without such a config the flag is 0
                                        // and the mode NOCHECK. Flag 1 entries keep their
                                        // settings.
                                        if ("2".equals(goodsItem.getSecurityCodeFlag())){
                                            PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(goodsItem.getGoodsId());
                                            if (null != dispatchContent){
                                                BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(),"bottom_code_validity");
                                                goodsSalesDetailExtendList.forEach(v -> {
                                                    v.setCheckBottomCode(dispatchContent.getCheckBottomCode());
                                                    v.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
                                                    v.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
                                                    if (null != validityConfig && !StringUtils.isNullOrEmpty(validityConfig.getConfigValue())){
                                                        v.setCheckBottomCode("1");
                                                        v.setVerifyMode(validityConfig.getConfigValue());
                                                        if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())){
                                                            v.setCheckBottomCode("0");
                                                        }
                                                    }else{
                                                        v.setCheckBottomCode("0");
                                                        v.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
                                                    }
                                                });
                                            }
                                        }
                                        allDetailExtendMap.put(goodsItem.getGoodsId(),goodsSalesDetailExtendList);
                                    }
                                }
                            }
                        }
                        if (allDetailExtendMap.size() > 0){
                            StringBuilder builder = new StringBuilder();
                            List<String> bottomCodeList = new ArrayList<>();
                            // Each non-empty, non-special code is compared with codes seen earlier
                            // in any goods exactly as typed, so case matters here. From the second
                            // occurrence on, name【code】 lines are collected and returned as a
                            // duplicate error.
                            for (List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()) {
                                for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
                                    if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                        //特殊码不验证
                                        if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) &&
                                                salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                            continue;
                                        }
                                        if (bottomCodeList.contains(salesDetailExtend.getSecurityCode())){
                                            builder.append(salesDetailExtend.getGoodsName()+"【"+ salesDetailExtend.getSecurityCode() +"】\n");
                                        }else{
                                            bottomCodeList.add(salesDetailExtend.getSecurityCode());
                                        }
                                    }
                                }
                            }
                            if (builder.length() > 0){
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n" + builder));
                            }
                        }
                    }
                    if (CommonUtils.isNotEmptyForList(goodsList)) {
                        //批量校验商品防伪码
                        BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                        // shopId is the office id and refundFlag is true for this return flow. A
                        // failure comes back as an exception: ArmException means a weak failure
                        // and is handled by the first catch below.
                        batchRequest.setGoodsList(goodsList);
                        batchRequest.setShopId(currentUser.getOfficeId());
                        batchRequest.setRefundFlag(true);
                        checkBatchValidBottomCodeByPos(batchRequest);
                    }
                }
            }
            // Reached when the check is switched off, when no line needs codes, or when the local
            // and remote steps raised nothing.
            return JSON.toJSONString(JsonResultFactory.success("校验退货罐底码成功"));
        } catch (ArmException e){
            // A weak failure from the server becomes a success result built from the server's
            // message and WEAK.
            return JSON.toJSONString(JsonResultFactory.success(e.getMessage() , RuleDispatchVerifyModeEnum.WEAK.name()));
        }catch (Exception e) {
            // Any other failure, including a hard remote refusal or a failed query, is logged and
            // returned as an error with its message.
            errorMsg = e.getMessage();
            LOG.error("校验退货罐底码失败！", e);
        } finally {
            // Closing runs on each exit, including the early returns inside the try.
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error(errorMsg));
    }


    /**
     * pos校验返回防伪码是否规则填写完整和查询原单数据
     */
    public static String checkDepositSalesBottomCode(String salesInfoJson, String salesDetaisListJson){
        // Deposit return check: same shape as the refund check, but quantities come from each
        // line's depositNumber and no deposit offset is applied. Connections start null so the
        // finally block closes what was opened.
        Connection conn = null;
        Connection mySqlConn = null;
        // Becomes the error text after a non-Arm exception; stays empty otherwise.
        String errorMsg = "";
        try{
            if(salesInfoJson == null || salesInfoJson.isEmpty()){
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退回的商品！"));
            }
            // A null or empty sale JSON returns an error before parsing, and the same holds for
            // the detail JSON or an empty detail array.
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);

            if(salesDetaisListJson == null || salesDetaisListJson.isEmpty()){
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退回的商品明细！"));
            }
            List<GoodsSalesDetail> refundsalesItemList = JSON.parseArray(salesDetaisListJson, GoodsSalesDetail.class);
            if(refundsalesItemList.size() <= 0){
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退回的商品！"));
            }
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
            // Same two switches as the refund check; when off, the method returns success at once
            // without opening any connection.
            if("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)){
                User currentUser = (User) Global.getContext("currentUser");
                conn = DataBaseHelper.getLocalH2DBConn();
                // goodsNumMap sums deposit numbers per goods id and stores a goods only while its
                // running total is positive.
                Map<String, Long> goodsNumMap = new HashMap<>();
                List<String> goodsIdsList = new ArrayList<>();
                List<GoodsSalesDetail> newRefundItemList = new ArrayList<>();
                for(GoodsSalesDetail goodsItem : refundsalesItemList){
                    GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
                    //获取商品标识是以商品为主还是以参数为主
                    boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(goodsItem.getGoodsId(), goodsItem.getSecurityCodeFlag());
                    goodsItem.setUseSysConfigFlag(!goodsCheckFlag);
                    if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())){
                        goodsIdsList.add(goodsItem.getGoodsId());

                    }
                    // Example: lines of goods A depositing 2 and 1 leave 3. A null first value
                    // leaves goodsNum null and nothing is stored for that line; a null later value
                    // is skipped.
                    Long goodsNum = goodsNumMap.get(goodsItem.getGoodsId());
                    if(null == goodsNum){
                        goodsNum = goodsItem.getDepositNumber();
                    }else{
                        if(null != goodsItem.getDepositNumber()){
                            goodsNum = goodsNum + goodsItem.getDepositNumber();
                        }
                    }
                    if(null != goodsNum && goodsNum > 0){
                        goodsNumMap.put(goodsItem.getGoodsId(), goodsNum);
                    }
                }
                if(CommonUtils.isNotEmptyForList(goodsIdsList)){
                    String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
                    // The id placeholders are placed as in the refund check: ? marks before {0}
                    // are counted, here with a loop, to find where the goods ids go among the bind
                    // parameters.
                    int goodsIdsIndex = goodsQuerySql.indexOf("{0}");
                    int paramsBeforeIds = 0;
                    for(int i = 0; i < goodsIdsIndex; i++){
                        if(goodsQuerySql.charAt(i) == '?'){
                            paramsBeforeIds++;
                        }
                    }
                    String goodsIdsPlaceholders = String.join(",", Collections.nCopies(goodsIdsList.size(), "?"));
                    goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsPlaceholders);
                    List<Object> goodsQueryParams = new ArrayList<>();
                    goodsQueryParams.add(currentUser.getOfficeId());
                    if(goodsIdsIndex >= 0){
                        goodsQueryParams.addAll(Math.min(paramsBeforeIds, goodsQueryParams.size()), goodsIdsList);
                    }
                    // Unresolved lines take exField10 from the local goods row as their flag;
                    // lines whose goods is missing keep their flag and drop out below.
                    List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, goodsQuerySql, goodsQueryParams.toArray());
                    for(GoodsBase goodsBase : goodsBaseList){
                        for(GoodsSalesDetail goodsItem : refundsalesItemList){
                            if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())){
                                if(goodsBase.getId().equals(goodsItem.getGoodsId())){
                                    goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
                                }
                            }
                        }
                    }
                }
                // Only lines flagged 1 or 2 with a positive deposit number need codes.
                for(GoodsSalesDetail goodsItem : refundsalesItemList){
                    if("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())){
                        if(null != goodsItem.getDepositNumber() && goodsItem.getDepositNumber() > 0){
                            newRefundItemList.add(goodsItem);
                        }
                    }
                }
                // No line needs codes, so success returns at once.
                if(newRefundItemList.isEmpty()){
                    return JSON.toJSONString(JsonResultFactory.success("校验退回防伪码成功"));
                }
                /*
                   1.条码填写完整时，判断返回的原单校验整单是否防伪码一致，不一致时向后台发送数组校验
                   2.原单防伪码和条码有一个没填写完整时，直接向后台发送数组校验
                */
                List<BottomCodeBatchGoodsRequest> goodsList = new ArrayList<>();
                List<String> goodsIdList = new ArrayList<>();
                // With a sales number the entries are matched against the original sale; without
                // one, only completeness and counts are checked and codes go to the remote check.
                if(!StringUtils.isNullOrEmpty(salesInfo.getSalesNo())){
                    if(null == mySqlConn){
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }
                    int total  = 0;
                    List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
                    // 查询原单信息
                    Map<String, List<GoodsSalesDetailExtend>> extendMap = selectGoodsSalesDetailExtendList(conn, mySqlConn, salesInfo.getSalesNo(), "deposit", totalRefundExtendList);
                    // The deposit type makes selectGoodsSalesDetailExtendList keep just unused
                    // records typed sales, so pickup and untyped records of the original are not
                    // matched here. A null map leads to the local-only branch.
                    if(null != extendMap){
                        boolean checkStrongFlag = true;
                        // Only noStrong turns strong matching off.
                        if(BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)){
                            checkStrongFlag = false;
                        }
                        List<GoodsSalesDetailExtend> notExistsList = new ArrayList<>();
                        Map<String, GoodsSalesDetail> notExistsMap = new HashMap<>();
                        // builderInfo gets incomplete goods names and builderDepositInfo count
                        // messages; the three builders after them carry their own labels.
                        StringBuilder builderInfo = new StringBuilder();
                        StringBuilder builderDepositInfo = new StringBuilder();
                        StringBuilder builder = new StringBuilder();// 识别序列号或防伪码和原单不一致
                        StringBuilder refundBuilder = new StringBuilder();// 识别序列号或防伪码已被退货退回
                        StringBuilder refundDepositBuilder = new StringBuilder();// 识别序列号或防伪码已被寄存退回
                        for(GoodsSalesDetail goodsItem : newRefundItemList){
                            // 券号为空和防伪码验证商品
                            if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())
                                    && ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                                String goodsId = goodsItem.getGoodsId();
                                // Each goods id is handled once; its entries cover all its lines.
                                if(goodsIdList.contains(goodsId)){
                                    continue;
                                }
                                goodsIdList.add(goodsId);
                                List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
                                // Original has unused codes for this goods: the entry count must
                                // equal the deposit total exactly. Example: depositing 3 units
                                // with 2 entries lists the goods as incomplete.
                                if(CommonUtils.isNotEmptyForList(oriExtendList)){
                                    if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1){
                                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                        if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1){
                                            //判断退货数量数量是否对应
                                            Long goodsNum = goodsNumMap.get(goodsId);
                                            // A null deposit total skips the count test, which
                                            // happens when the goods' lines had no positive
                                            // deposit number.
                                            if(null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()){
                                                builderInfo.append(goodsItem.getGoodsName() + ",");
                                                continue;
                                            }
                                            // 验证商品名称和防伪码
                                            for(GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList){
                                                // 验证序列号和防伪码是否为空
                                                if((StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                                    // Flag 1 needs both parts, flag 2 the security code.
                                                    // A gap lists the goods and stops its loop, and that
                                                    // error is returned before any remote step.
                                                    if("1".equals(goodsItem.getSecurityCodeFlag())){
                                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                                        break;
                                                    }else if("2".equals(goodsItem.getSecurityCodeFlag())){
                                                        if(StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                                            break;
                                                        }
                                                    }
                                                }
                                                // 和原单明细比对
                                                boolean isValid = false;
                                                // The first unused original entry accepted by
                                                // compareSecurityCode is consumed, so each original
                                                // entry answers one entered code at most.
                                                for(GoodsSalesDetailExtend detailExtend : oriExtendList){
                                                    if(!detailExtend.getUsedFlag() && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())){
                                                        isValid = true;
                                                        detailExtend.setUsedFlag(true);
                                                        break;
                                                    }
                                                }
                                                // Unmatched in strong mode: a hit among the sale's
                                                // deposit and refund records of the same goods is
                                                // reported as already returned instead of being
                                                // queued.
                                                if(!isValid){
                                                    // 判断当前串号或防伪码是否已被退回
                                                    if(CommonUtils.isNotEmptyForList(totalRefundExtendList) && checkStrongFlag){
                                                        // 防伪码或序列号已被退货
                                                        for(GoodsSalesDetailExtend detailExtend : totalRefundExtendList){
                                                            if(goodsId.equals(detailExtend.getGoodsId())){
                                                                if(compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())){
                                                                    isValid = true;
                                                                    if("deposit".equals(detailExtend.getOrderType())){
                                                                        refundDepositBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                                    }else{
                                                                        refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if(isValid){
                                                        continue;
                                                    }
                                                    salesDetailExtend.setGoodsName(goodsItem.getGoodsName());
                                                    salesDetailExtend.setGoodsId(goodsItem.getGoodsId());
                                                    // Strong mode queues unmatched entries, special
                                                    // codes included; weak mode drops entries equal to
                                                    // their own special bottom code.
                                                    if(checkStrongFlag){
                                                        notExistsList.add(salesDetailExtend);
                                                        notExistsMap.put(goodsItem.getGoodsId(), goodsItem);
                                                    }else{
                                                        if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                            continue;
                                                        }
                                                        notExistsList.add(salesDetailExtend);
                                                        notExistsMap.put(goodsItem.getGoodsId(), goodsItem);
                                                    }
                                                }
                                            }
                                        }else{
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                        }
                                    }else{
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                    }
                                }else{
                                    // Original has no unused codes for this goods: complete
                                    // entries must number the deposit total, and the complete
                                    // non-special ones go to the remote check.
                                    if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1){
                                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                        if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1){
                                            List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                            List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                            // 验证商品识别序列号和防伪码完整情况,同时获取不存在串号或序列号
                                            for(GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList){
                                                if("1".equals(goodsItem.getSecurityCodeFlag())
                                                        && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())
                                                        && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                                    newDetailExtendList.add(salesDetailExtend);
                                                    if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                        continue;
                                                    }
                                                    newExtendList.add(salesDetailExtend);
                                                }else if("2".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                                    newDetailExtendList.add(salesDetailExtend);
                                                    if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                        continue;
                                                    }
                                                    newExtendList.add(salesDetailExtend);
                                                }
                                            }
                                            //判断填写的疑有效数量和寄存数量是否一致
                                            if(CommonUtils.isNotEmptyForList(newDetailExtendList)){
                                                //判断退货数量数量是否对应
                                                Long goodsNum = goodsNumMap.get(goodsId);
                                                // Example: depositing 2 units with one complete
                                                // entry reports 1 filled against 2 deposited, and no
                                                // request is built for this goods.
                                                if(null != goodsNum && goodsNum.intValue() != newDetailExtendList.size()){
                                                    if("1".equals(goodsItem.getSecurityCodeFlag())){
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次寄存数量为" + goodsNum + ";");
                                                    }else{
                                                        builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次寄存数量为" + goodsNum + ";");
                                                    }
                                                    continue;
                                                }
                                            }else{
                                                // No complete entry: the goods is listed as
                                                // incomplete while its list is still replaced.
                                                builderInfo.append(goodsItem.getGoodsName() + ",");
                                            }
                                            salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                            if(CommonUtils.isNotEmptyForList(newExtendList)){
                                                BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                                goodsRequest.setGoodsId(goodsId);
                                                goodsRequest.setSeriesSecurityList(newExtendList);
                                                goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                                goodsRequest.setBarCode(goodsItem.getBarCode());
                                                goodsRequest.setBrandId(goodsItem.getBrandId());
                                                goodsList.add(goodsRequest);
                                            }
                                        }else{
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                        }
                                    }else{
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                    }
                                }
                            }
                        }
                        // Errors are reported as in the refund check: incomplete entries, count
                        // messages, already-returned codes, then codes differing from the
                        // original.
                        if(builderInfo.length() > 0){
                            // 防伪码填写不完整
                            return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                        }
                        if(builderDepositInfo.length() > 0){
                            return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写异常：\n" + builderDepositInfo.substring(0, builderDepositInfo.length() - 1)));
                        }
                        // 判断防伪码是否存在退货或退回
                        if(refundBuilder.length() > 0 || refundDepositBuilder.length() > 0){
                            if(refundBuilder.length() > 0 && refundDepositBuilder.length() > 0){
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被退货退回：\n" + refundBuilder + "\n下方商品识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                            }else if(refundBuilder.length() > 0){
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被退货退回：\n" + refundBuilder));
                            }else{
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被寄存退回：\n" + refundDepositBuilder));
                            }
                        }
                        if(CommonUtils.isNotEmptyForList(notExistsList)){
                            if(checkStrongFlag){
                                for(GoodsSalesDetailExtend detailExtend : notExistsList){
                                    // An unmatched code is reported as differing only while its
                                    // goods still has unused original entries. If any code is
                                    // reported, no remote request is built and this error is
                                    // returned.
                                    List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(detailExtend.getGoodsId());
                                    long count = oriExtendList.stream().filter(v -> !v.getUsedFlag()).count();
                                    if(count > 0){
                                        builder.append(detailExtend.getGoodsName() + "【" + detailExtend.getSecurityCode() + "】" + "\n");
                                    }
                                }
                            }
                            // Nothing reported: unmatched codes are grouped by goods id into
                            // requests carrying the line's barcode, brand and config flag.
                            if(builder.length() == 0){
                                // 发送限制退货请求报文
                                Map<String, List<GoodsSalesDetailExtend>>  notExtendMap = notExistsList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
                                for(Map.Entry<String, List<GoodsSalesDetailExtend>> entry : notExtendMap.entrySet()){
                                    GoodsSalesDetail salesDetail = notExistsMap.get(entry.getKey());
                                    BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                    goodsRequest.setGoodsId(entry.getKey());
                                    goodsRequest.setSeriesSecurityList(entry.getValue());
                                    goodsRequest.setUseSysConfigFlag(salesDetail.getUseSysConfigFlag());
                                    goodsRequest.setBarCode(salesDetail.getBarCode());
                                    goodsRequest.setBrandId(salesDetail.getBrandId());
                                    goodsList.add(goodsRequest);
                                }
                            }
                        }
                        if(builder.length() > 0){
                            return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码和原单不一致：\n" + builder));
                        }
                    }else{
                        // 发送限制退货请求报文
                        StringBuilder builderInfo = new StringBuilder();
                        // Sale with no unused original codes at all: builder lists incomplete
                        // goods and builderInfo count messages.
                        StringBuilder builder = new StringBuilder();// 识别序列号或防伪码填写不完整
                        for(GoodsSalesDetail goodsItem : newRefundItemList){
                            // 券号为空和防伪码验证商品
                            if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())
                                    && ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                                String goodsId = goodsItem.getGoodsId();
                                if(goodsIdList.contains(goodsId)){
                                    continue;
                                }
                                goodsIdList.add(goodsId);
                                if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1){
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                    if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1){
                                        // total is reset per goods and counts flag 1 entries with
                                        // one part filled too; the count test below compares only
                                        // complete entries with the deposit total.
                                        total = 0;
                                        List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                        List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                        // 验证商品识别序列号和防伪码完整情况,同时获取不存在串号或序列号
                                        for(GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList){
                                            if("1".equals(goodsItem.getSecurityCodeFlag())
                                                    && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())
                                                    && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                                newDetailExtendList.add(salesDetailExtend);
                                                total += 1;
                                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                    continue;
                                                }
                                                newExtendList.add(salesDetailExtend);
                                            }else if("1".equals(goodsItem.getSecurityCodeFlag())
                                                    && (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber()))){
                                                total += 1;
                                                // 未填完整不做处理
                                            }else if("2".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                                newDetailExtendList.add(salesDetailExtend);
                                                total += 1;
                                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                    continue;
                                                }
                                                newExtendList.add(salesDetailExtend);
                                            }
                                        }
                                        //判断填写的疑有效数量和寄存数量是否一致
                                        if(CommonUtils.isNotEmptyForList(newDetailExtendList)){
                                            //判断退货数量数量是否对应
                                            Long goodsNum = goodsNumMap.get(goodsId);
                                            // Complete entries must equal the deposit total; a
                                            // mismatch skips the replacement and the remote
                                            // request for this goods.
                                            if(null != goodsNum && goodsNum.intValue() != newDetailExtendList.size()){
                                                if("1".equals(goodsItem.getSecurityCodeFlag())){
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次寄存数量为" + goodsNum + ";");
                                                }else{
                                                    builderInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次寄存数量为" + goodsNum + ";");
                                                }
                                                continue;
                                            }
                                        }else{
                                            builder.append(goodsItem.getGoodsName() + ",");
                                        }
                                        salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                        if(CommonUtils.isNotEmptyForList(newExtendList)){
                                            BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                            goodsRequest.setGoodsId(goodsId);
                                            goodsRequest.setSeriesSecurityList(newExtendList);
                                            goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                            goodsRequest.setBarCode(goodsItem.getBarCode());
                                            goodsRequest.setBrandId(goodsItem.getBrandId());
                                            goodsList.add(goodsRequest);
                                        }
                                    }else{
                                        builder.append(goodsItem.getGoodsName() + ",");
                                    }
                                }else{
                                    builder.append(goodsItem.getGoodsName() + ",");
                                }
                            }
                        }
                        if(builder.length() > 0){
                            // 防伪码填写不完整
                            return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builder.substring(0, builder.length() - 1)));
                        }
                        if(builderInfo.length() > 0){
                            return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写异常：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                        }
                    }
                }else{
                    // 无原单号时只校验填写完整情况
                    StringBuilder builderInfo = new StringBuilder();
                    // Without a sales number the entry count must equal the deposit total, and
                    // each entry is then checked for completeness.
                    for(GoodsSalesDetail goodsItem : newRefundItemList){
                        // 券号为空和防伪码验证商品
                        if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())
                                && ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                            String goodsId = goodsItem.getGoodsId();
                            if(goodsIdList.contains(goodsId)){
                                continue;
                            }
                            goodsIdList.add(goodsId);
                            if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1){
                                List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty() && goodsSalesDetailExtendList.size() >= 1){
                                    //判断退货数量数量是否对应
                                    Long goodsNum = goodsNumMap.get(goodsId);
                                    if(null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()){
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                        continue;
                                    }
                                    for(GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList){
                                        // A complete entry is accepted and sent on unless it
                                        // equals its special bottom code.
                                        if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                            if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                                continue;
                                            }
                                            newExtendList.add(salesDetailExtend);
                                            continue;
                                        }
                                        // An incomplete flag 1 entry fails the goods. For flag 2 a
                                        // missing security code fails it, while a security code
                                        // without series number is accepted and sent on unless
                                        // special.
                                        if("1".equals(goodsItem.getSecurityCodeFlag())){
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                            break;
                                        }
                                        if("2".equals(goodsItem.getSecurityCodeFlag()) && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                            break;
                                        }
                                        if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                            continue;
                                        }
                                        newExtendList.add(salesDetailExtend);
                                    }
                                    if(CommonUtils.isNotEmptyForList(newExtendList)){
                                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                        goodsRequest.setGoodsId(goodsId);
                                        goodsRequest.setSeriesSecurityList(newExtendList);
                                        goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                        goodsRequest.setBarCode(goodsItem.getBarCode());
                                        goodsRequest.setBrandId(goodsItem.getBrandId());
                                        goodsList.add(goodsRequest);
                                    }
                                }else{
                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                }
                            }else{
                                builderInfo.append(goodsItem.getGoodsName() + ",");
                            }
                        }
                    }
                    if(builderInfo.length() > 0){
                        // 防伪码填写不完整
                        return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                    }
                }

                if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() > 0){
                    // Duplicate check as in the refund check: flag 2 goods take settings from
                    // their dispatch rule and validity config before codes are compared across
                    // goods.
                    Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                    for(GoodsSalesDetail goodsItem : newRefundItemList){
                        // 券号为空和防伪码验证商品
                        if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())
                                && ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
                            if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)){
                                if("2".equals(goodsItem.getSecurityCodeFlag())){
                                    PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(goodsItem.getGoodsId());
                                    if(null != dispatchContent){
                                        BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
                                        goodsSalesDetailExtendList.forEach(v -> {
                                            v.setCheckBottomCode(dispatchContent.getCheckBottomCode());
                                            v.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
                                            v.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
                                            if(null != validityConfig && !StringUtils.isNullOrEmpty(validityConfig.getConfigValue())){
                                                v.setCheckBottomCode("1");
                                                v.setVerifyMode(validityConfig.getConfigValue());
                                                if(BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())){
                                                    v.setCheckBottomCode("0");
                                                }
                                            }else{
                                                v.setCheckBottomCode("0");
                                                v.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
                                            }
                                        });
                                    }
                                }
                                allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
                            }
                        }
                    }
                    if(allDetailExtendMap.size() > 0){
                        StringBuilder builder = new StringBuilder();
                        List<String> bottomCodeList = new ArrayList<>();
                        for(List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()){
                            for(GoodsSalesDetailExtend salesDetailExtend : extendInfo){
                                // A code counts when non-empty and not equal to the entry's
                                // special bottom code ignoring case; the comparison with earlier
                                // codes is exact.
                                if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) && (StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode()))){
                                    if(bottomCodeList.contains(salesDetailExtend.getSecurityCode())){
                                        builder.append(salesDetailExtend.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                        continue;
                                    }
                                    bottomCodeList.add(salesDetailExtend.getSecurityCode());
                                }
                            }
                        }
                        if(builder.length() > 0){
                            return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n" + builder));
                        }
                    }
                }
                if(CommonUtils.isNotEmptyForList(goodsList)){
                    BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                    batchRequest.setGoodsList(goodsList);
                    batchRequest.setShopId(currentUser.getOfficeId());
                    // refundFlag true marks the batch as a return check.
                    batchRequest.setRefundFlag(true);
                    checkBatchValidBottomCodeByPos(batchRequest);
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("校验退回防伪码成功"));
        } catch (ArmException e){
            // A weak server failure becomes a success result built from the message and WEAK.
            return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), RuleDispatchVerifyModeEnum.WEAK.name()));
        }catch (Exception e){
            errorMsg = e.getMessage();
            LOG.error("校验退回防伪码失败！", e);
        }finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error(errorMsg));
    }



    /**
     * 功能描述: 校验退回商品的防伪码
     */
    public static String checkExchangeRefundSalesBottomCode(String salesInfoJson, String goodsExchangeDetailListJson) {
        // Exchange return check. Quantities come from the exchange lines' sub-details,
        // deposit-type details reduce how many codes are needed, and a matched entry takes the
        // pick id of the original entry it matched.
        Connection conn = null;
        Connection mySqlConn = null;
        String errorMsg = "";
        try {
            if (salesInfoJson == null || salesInfoJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退回的商品！"));
            }
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (goodsExchangeDetailListJson == null || goodsExchangeDetailListJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退回的商品明细！"));
            }
            List<GoodsExchangeDetail> goodsExchangeDetailList = JSON.parseArray(goodsExchangeDetailListJson, GoodsExchangeDetail.class);
            // A null or empty exchange list returns an error before any setting is read.
            if(null == goodsExchangeDetailList || goodsExchangeDetailList.isEmpty()) {
            	return JSON.toJSONString(JsonResultFactory.error("换货信息为空"));
            }
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            String refundNeedBottomCode  = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
            // Same two switches as the other return checks; when off, success returns at once.
            if ("true".equals(securityCodeFlag)
                    && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {
            	conn = DataBaseHelper.getLocalH2DBConn();
            	List<GoodsExchangeDetail> newGoodsExchangeDetailList = new ArrayList<>();
                // Total of the current exchange detail's sub-details, recomputed for each detail.
                Long salesNumber = 0L; //退货数量
                Map<String,Long> goodsNumMap = new HashMap<>();
                Map<String,Long> goodsDepositNumMap = new HashMap<>();
            	for (GoodsExchangeDetail exchangeDetail:goodsExchangeDetailList){
                    List<GoodsSalesExchangeDetail> salesExchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
                    if(CommonUtils.isEmptyForList(salesExchangeDetails)){
                        continue;
                    }
                    // Reset per detail, then set to the sum of that detail's exNum values.
                    salesNumber = 0L;
                    for(GoodsSalesExchangeDetail goodsSalesExchangeDetail: salesExchangeDetails){
                        salesNumber += goodsSalesExchangeDetail.getExNum();
                    }

                    // Per goods total of exchanged units. Example: goods A with a normal detail of
                    // 3 and a deposit-type detail of 2 gives 5.
                    Long goodsNum = goodsNumMap.get(exchangeDetail.getGoodsId());
                    if (null == goodsNum){
                        goodsNum = salesNumber;
                    }else {
                        goodsNum +=salesNumber;
                    }
                    goodsNumMap.put(exchangeDetail.getGoodsId(),goodsNum);

                    // Deposit-type details also add their units to goodsDepositNumMap, so the
                    // example stores 2 there; the condition tests the overall total, and goodsNum
                    // is reused for the running deposit total.
                    if(null!=goodsNum && goodsNum>0 && "deposit".equals(exchangeDetail.getType())){
                        goodsNum = goodsDepositNumMap.get(exchangeDetail.getGoodsId());
                        if (null == goodsNum){
                            goodsNum = salesNumber;
                        }else {
                            goodsNum +=salesNumber;
                        }
                        goodsDepositNumMap.put(exchangeDetail.getGoodsId(),goodsNum);
                    }
                    // Details without sub-details were skipped above and are not kept.
                    newGoodsExchangeDetailList.add(exchangeDetail);
                }

                if(!goodsDepositNumMap.isEmpty()){
                    List<GoodsExchangeDetail> exchangeDetailList = new ArrayList<>();
                	// A detail stays only when its goods' total exceeds its deposit total; with 5
                	// and 2 the goods stays and needs 3 codes.
                	for (GoodsExchangeDetail exchangeDetail:newGoodsExchangeDetailList){
                        Long goodsNum = goodsNumMap.get(exchangeDetail.getGoodsId());
                        if(null ==goodsNum || goodsNum<0 ){
                            goodsNum = 0L;
                        }
                        Long goodsDepositNum = goodsDepositNumMap.get(exchangeDetail.getGoodsId());
                        if(null ==goodsDepositNum || goodsDepositNum<0){
                            goodsDepositNum = 0L;
                        }
                        Long pickNumber = goodsNum - goodsDepositNum;
                        if(pickNumber>0){
                            exchangeDetailList.add(exchangeDetail);
                        }

                    }
                    newGoodsExchangeDetailList = exchangeDetailList;
                }
                if(CommonUtils.isNotEmptyForList(newGoodsExchangeDetailList)){
                    // The original sales number is read from the first exchange detail as parsed
                    // and drives the lookup of original codes.
                    String salesId= goodsExchangeDetailList.get(0).getSalesNo();
                    User currentUser = (User)Global.getContext("currentUser");
                    List<String> goodsIdsList = new ArrayList<>();
                    for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
                        // Runs before the flag test, so the test sees any value this call sets on
                        // the detail.
                        GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
                        if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())) {
                            goodsIdsList.add(goodsItem.getGoodsId());
                        }
                    }
                    if(CommonUtils.isNotEmptyForList(goodsIdsList)) {
                        String goodsQuerySql =   DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
                        // Here the ids become part of the SQL text: escapeSqlLiterals doubles each
                        // single quote, CommonUtils.listToStrSplitByDot turns the list into the
                        // text that replaces {0}, and the office id is the only bind parameter.
                        String goodsIdsStr = CommonUtils.listToStrSplitByDot(escapeSqlLiterals(goodsIdsList));
                        goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsStr);
                        List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, goodsQuerySql,
                                new Object[]{currentUser.getOfficeId()});
                        // Unresolved details take exField10 from the matching local goods row as
                        // their flag.
                        for(GoodsBase  goodsBase : goodsBaseList) {
                            for (GoodsExchangeDetail goodsItem: newGoodsExchangeDetailList) {
                                if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())
                                        && goodsBase.getId().equals(goodsItem.getGoodsId())) {
                                    goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
                                }
                            }
                        }
                    }
                    //查询退货
                    if (null == mySqlConn) {
                        // MySQL is opened whether or not the sales number is empty, since
                        // selectGoodsSalesDetailExtendList queries both databases.
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }

                    List<BottomCodeBatchGoodsRequest> goodsList = new ArrayList<>();
                    List<String> goodsIdList = new ArrayList<>();
                    List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
                    // Refund type: unused sales, pickup and untyped entries of the original
                    // grouped by goods; totalRefundExtendList gets the sale's deposit and refund
                    // records.
                    Map<String, List<GoodsSalesDetailExtend>> extendMap = selectGoodsSalesDetailExtendList(conn,mySqlConn, salesId, "refund", totalRefundExtendList);
                    if (null != extendMap) {
                        boolean checkStrongFlag = true;
                        if (BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)) {
                            checkStrongFlag = false;
                        }
                        // builderInfo gets incomplete goods names, builderDepositInfo count
                        // messages, builder codes absent from the original, refundBuilder codes
                        // already returned; this method does not split returned codes by record
                        // type.
                        StringBuilder builderInfo = new StringBuilder();
                        StringBuilder builderDepositInfo = new StringBuilder();
                        StringBuilder builder = new StringBuilder();
                        StringBuilder refundBuilder = new StringBuilder();
                        int total = 0;
                        for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
                            // Only ticket-less details flagged 1 or 2 are checked, each goods id
                            // once.
                            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && ("1".equals(goodsItem.getSecurityCodeFlag())
                                    || "2".equals(goodsItem.getSecurityCodeFlag()))) {
                                String goodsId = goodsItem.getGoodsId();
                                if (goodsIdList.contains(goodsId)) {
                                    continue;
                                }
                                goodsIdList.add(goodsId);
                                List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
                                if (CommonUtils.isNotEmptyForList(oriExtendList)) {
                                    // No deposit units in the whole exchange: the goods needs an
                                    // entry list whose size equals its exchange total.
                                    if(goodsDepositNumMap.isEmpty()){

                                        if (null == salesInfo.getGoodsSalesDetailSecurityList()
                                                || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                            continue;
                                        }
                                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                        if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                            continue;
                                        }
                                        Long goodsNum = goodsNumMap.get(goodsId);
                                        if(null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()){
                                            builderInfo.append(goodsItem.getGoodsName() + ",");
                                            continue;
                                        }

                                        // Collects, in weak mode, unmatched entries other than
                                        // special codes, for one request of this goods.
                                        List<GoodsSalesDetailExtend> unmatchedExtendList = new ArrayList<>();
                                        for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                            // Only entries missing a security code or a series
                                            // number enter this block. For flag "1" any gap stops
                                            // this goods' loop. For flag "2" only a missing
                                            // security code stops it. The break ends only this
                                            // goods' loop, and the name left in builderInfo makes
                                            // the method return an error below.
                                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())
                                                    || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                    break;
                                                } else if ("2".equals(goodsItem.getSecurityCodeFlag())
                                                        && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                    break;
                                                }
                                            }

                                            boolean isValid = false;
                                            for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                if (!detailExtend.getUsedFlag()
                                                        && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                    // The matched entry takes the original's pick id, so
                                                    // it carries the same pick id as the record it
                                                    // matched.
                                                    salesDetailExtend.setPickId(detailExtend.getPickId());
                                                    isValid = true;
                                                    detailExtend.setUsedFlag(true);
                                                    break;
                                                }
                                            }

                                            // Strong mode: an unmatched code found among earlier
                                            // deposit or refund records is reported as already
                                            // returned, any other unmatched code as differing from
                                            // the original; neither is sent on. This does not
                                            // depend on unused original entries remaining.
                                            if (!isValid && checkStrongFlag) {
                                                // 总的退回列表，判断是不是已退回了
                                                if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                                                    for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                        if (goodsId.equals(detailExtend.getGoodsId()) && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                            isValid = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (isValid) {
                                                    refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                    continue;
                                                }
                                                builder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                            }
                                            else if (!isValid){
                                                // Weak mode: unmatched entries equal to their
                                                // special bottom code are dropped and the rest
                                                // queued for the remote check.
                                                if (StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                                        || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                    unmatchedExtendList.add(salesDetailExtend);
                                                }
                                            }
                                        }
                                        if (!unmatchedExtendList.isEmpty()) {
                                            BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                            goodsRequest.setGoodsId(goodsId);
                                            goodsRequest.setSeriesSecurityList(unmatchedExtendList);
                                            goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                            goodsRequest.setBarCode(goodsItem.getBarCode());
                                            goodsRequest.setBrandId(goodsItem.getBrandId());
                                            goodsList.add(goodsRequest);
                                        }
                                    }else {
                                        // Some deposit units exist in the exchange: this goods
                                        // needs codes for its total minus its deposit units, e.g.
                                        // 5 minus 2 gives 3.
                                        Long goodsNum = goodsNumMap.get(goodsId);
                                        if(null ==goodsNum || goodsNum<0 ){
                                            goodsNum = 0L;
                                        }
                                        Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                        if(null ==goodsDepositNum || goodsDepositNum<0){
                                            goodsDepositNum = 0L;
                                        }
                                        Long pickNumber = goodsNum - goodsDepositNum;
                                        if(pickNumber >0){

                                            // No entries at all: the message reports 0 filled
                                            // against the units needing codes.
                                            if (null == salesInfo.getGoodsSalesDetailSecurityList()
                                                    || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为0,本次换货需录入的数量为"+pickNumber+";");
                                                } else {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为0,本次换货需录入的数量为"+pickNumber+";");
                                                }
                                                continue;
                                            }
                                            List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                            if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为0,本次换货需录入的数量为"+pickNumber+";");
                                                } else {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为0,本次换货需录入的数量为"+pickNumber+";");
                                                }
                                                continue;
                                            }
                                            // total counts entries having the required part,
                                            // including flag 1 entries with one part;
                                            // newDetailExtendList holds complete entries and
                                            // newExtendList those also not equal to the special
                                            // bottom code.
                                            total =0;
                                            List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                            List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                            for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber())
                                                            && !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                        newDetailExtendList.add(detailExtend);
                                                        total++;
                                                        if (!StringUtils.isNullOrEmpty(detailExtend.getSpecialBottomCode())
                                                                && detailExtend.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                                            continue;
                                                        }
                                                        newExtendList.add(detailExtend);
                                                    } else if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber())
                                                            || !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                        total++;
                                                    }
                                                } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                                    if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                        newDetailExtendList.add(detailExtend);
                                                        total++;
                                                        if (!StringUtils.isNullOrEmpty(detailExtend.getSpecialBottomCode())
                                                                && detailExtend.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                                            continue;
                                                        }
                                                        newExtendList.add(detailExtend);
                                                    }
                                                }

                                            }
                                            // Complete entries must equal the units needing codes;
                                            // a mismatch skips matching for this goods.
                                            if(pickNumber.intValue()!=newDetailExtendList.size()){
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+",本次换货需录入的数量为"+pickNumber+";");
                                                } else {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+",本次换货需录入的数量为"+pickNumber+";");
                                                }
                                                continue;
                                            }
                                            // A flag 1 entry with only one part adds a message but
                                            // matching still runs; the message makes the method
                                            // return an error later.
                                            if(total != newDetailExtendList.size()){
                                                builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写数量为"+total+",本次换货需录入的数量为"+pickNumber+";");
                                            }

                                            // Matching consumes original entries and copies the
                                            // pick id as in the no-deposit path.
                                            for (GoodsSalesDetailExtend salesDetailExtend : newDetailExtendList) {
                                                boolean isValid = false;
                                                for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                    if (!detailExtend.getUsedFlag()
                                                            && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                        salesDetailExtend.setPickId(detailExtend.getPickId());
                                                        isValid = true;
                                                        detailExtend.setUsedFlag(true);
                                                        break;
                                                    }
                                                }

                                                if (!isValid && checkStrongFlag) {
                                                    // 总的退回列表，判断是不是已退回了
                                                    if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
                                                        for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                            if (goodsId.equals(detailExtend.getGoodsId()) && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
                                                                isValid = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (isValid) {
                                                        refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                        continue;
                                                    }
                                                    builder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                                }
                                                else if (!isValid){
                                                    // In weak mode an unmatched entry adds a request
                                                    // carrying the goods' whole newExtendList, so one
                                                    // request is added per unmatched entry.
                                                    if (!newExtendList.isEmpty()) {
                                                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                                        goodsRequest.setGoodsId(goodsId);
                                                        goodsRequest.setSeriesSecurityList(newExtendList);
                                                        goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                                        goodsRequest.setBarCode(goodsItem.getBarCode());
                                                        goodsRequest.setBrandId(goodsItem.getBrandId());
                                                        goodsList.add(goodsRequest);
                                                    }
                                                }
                                            }
                                            // 重新赋值，后续直接根据此列表的数据作为提交的数据
                                            salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);

                                        }else {
                                            // Units needing codes is 0 or less: the goods' entries
                                            // are removed from the map, so the duplicate check
                                            // ignores them.
                                            salesInfo.getGoodsSalesDetailSecurityList().remove(goodsId);
                                        }
                                    }
                                } else {
                                    // Original has no unused codes for this goods: counts and
                                    // completeness are checked locally and complete non-special
                                    // codes go to the remote check.
                                    if (null == salesInfo.getGoodsSalesDetailSecurityList()
                                            || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                        continue;
                                    }
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                    if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                        continue;
                                    }
                                    total = 0;
                                    List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                    List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                    for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
                                        if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                            if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())
                                                    && !StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber())) {
                                                newDetailExtendList.add(detailExtend);
                                                total++;
                                                if (!StringUtils.isNullOrEmpty(detailExtend.getSpecialBottomCode())
                                                        && detailExtend.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                                    continue;
                                                }
                                                newExtendList.add(detailExtend);
                                            } else if ("1".equals(goodsItem.getSecurityCodeFlag())
                                                    && (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())
                                                    || !StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()))) {
                                                total++;
                                            }
                                        } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                            if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                                newDetailExtendList.add(detailExtend);
                                                total++;
                                                if (!StringUtils.isNullOrEmpty(detailExtend.getSpecialBottomCode())
                                                        && detailExtend.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                                    continue;
                                                }
                                                newExtendList.add(detailExtend);
                                            }
                                        }

                                        
                                    }
                                    if (CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                                        Long goodsNum = goodsNumMap.get(goodsId);
                                        Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                        // With deposit units, complete entries plus deposit units
                                        // must equal the total, then total must equal the complete
                                        // count; without deposit units, the complete count must
                                        // equal the total, then the same total test applies.
                                        if (null != goodsDepositNum) {
                                            if(null != goodsNum &&  goodsNum.intValue() != newDetailExtendList.size() + goodsDepositNum.intValue()){
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+",本次换货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                } else {
                                                    builderDepositInfo.append("\n商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+",本次换货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                }
                                                continue;
                                            }
                                            if(total != newDetailExtendList.size()){
                                                builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写数量为"+total+",本次换货需录入的数量为"+(goodsNum-goodsDepositNum)+";");
                                                continue;
                                            }

                                        }else {
                                            if(null != goodsNum &&  goodsNum.intValue() != newDetailExtendList.size()){
                                                if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+",本次换货数量为"+goodsNum+";");
                                                } else {
                                                    builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+",本次换货数量为"+goodsNum+";");
                                                }
                                                continue;
                                            }
                                            if(total!= newDetailExtendList.size()){
                                                builderDepositInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写数量为"+total+",本次换货数量为"+goodsNum+";");
                                                continue;
                                            }
                                        }
                                    }
                                    // 重新赋值，后续直接根据此列表的数据作为提交的数据
                                    salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                    if (!newExtendList.isEmpty()) {
                                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                        goodsRequest.setGoodsId(goodsId);
                                        goodsRequest.setSeriesSecurityList(newExtendList);
                                        goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                        goodsRequest.setBarCode(goodsItem.getBarCode());
                                        goodsRequest.setBrandId(goodsItem.getBrandId());
                                        goodsList.add(goodsRequest);
                                    }
                                }
                            }
                        }
                        // Reported in order: incomplete entries, count messages, already-returned
                        // codes, then codes differing from the original.
                        if (builderInfo.length() > 0) {
                            return JSON.toJSONString(
                                    JsonResultFactory.error("下方原商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                        }
                        if(builderDepositInfo.length() >0){
                            return JSON.toJSONString(
                                    JsonResultFactory.error("下方原商品的序列号或防伪码填写异常：\n" + builderDepositInfo.substring(0, builderDepositInfo.length() - 1)));
                        }
                        if (refundBuilder.length() > 0) {
                            return JSON.toJSONString(
                                    JsonResultFactory.error("下方原商品识别序列号或防伪码已被退回：\n" + refundBuilder));
                        }
                        if (builder.length() > 0) {
                            return JSON
                                    .toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码和原单不一致：\n" + builder));
                        }
                    } else {
                        // Sale with no unused original codes: builder lists goods without entries
                        // and builderInfo count messages; no partial-entry count is kept here.
                        StringBuilder builderInfo = new StringBuilder();
                        StringBuilder builder = new StringBuilder();
                        for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
                            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && ("1".equals(goodsItem.getSecurityCodeFlag())
                                    || "2".equals(goodsItem.getSecurityCodeFlag()))) {
                                String goodsId = goodsItem.getGoodsId();
                                if (goodsIdList.contains(goodsId)) {
                                    continue;
                                }
                                goodsIdList.add(goodsId);
                                // A missing map or an empty list for this goods lists it as
                                // incomplete.
                                if (null == salesInfo.getGoodsSalesDetailSecurityList()
                                        || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
                                    builder.append(goodsItem.getGoodsName() + ",");
                                    continue;
                                }
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
                                    builder.append(goodsItem.getGoodsName() + ",");
                                    continue;
                                }
                                List<GoodsSalesDetailExtend> newExtendList = new ArrayList<>();
                                List<GoodsSalesDetailExtend> newDetailExtendList = new ArrayList<>();
                                for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
                                    if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                        if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())
                                                && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
                                            newDetailExtendList.add(salesDetailExtend);
                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                                    && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                continue;
                                            }
                                            newExtendList.add(salesDetailExtend);
                                        }
                                    } else if ("2".equals(goodsItem.getSecurityCodeFlag())) {
                                        if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                            newDetailExtendList.add(salesDetailExtend);
                                            if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                                    && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                                continue;
                                            }
                                            newExtendList.add(salesDetailExtend);
                                        }
                                    }
                                }
                                // Count rule: total equals complete entries plus deposit units
                                // when the goods has deposit units, otherwise total equals
                                // complete entries.
                                if (CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                                    Long goodsNum = goodsNumMap.get(goodsId);
                                    Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
                                    if (null != goodsDepositNum) {
                                        if(null != goodsNum &&  goodsNum.intValue() != newDetailExtendList.size() + goodsDepositNum.intValue()){
                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                builderInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+",本次换货需退回的数量为"+(goodsNum-goodsDepositNum)+";");
                                            } else {
                                                builderInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+",本次换货需退回的数量为"+(goodsNum-goodsDepositNum)+";");
                                            }
                                            continue;
                                        }

                                    }else {
                                        if(null != goodsNum &&  goodsNum.intValue() != newDetailExtendList.size()){
                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                builderInfo.append("\n原商品["+goodsItem.getGoodsName()+"]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+",本次换货数量为"+goodsNum+";");
                                            } else {
                                                builderInfo.append("\n原商品["+goodsItem.getGoodsName()+"]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+",本次换货数量为"+goodsNum+";");
                                            }
                                            continue;
                                        }
                                    }
                                }
                                // 重新赋值，后续直接根据此列表的数据作为提交的数据
                                salesInfo.getGoodsSalesDetailSecurityList().put(goodsId, newDetailExtendList);
                                if (!newExtendList.isEmpty()) {
                                    BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                                    goodsRequest.setGoodsId(goodsId);
                                    goodsRequest.setSeriesSecurityList(newExtendList);
                                    goodsRequest.setUseSysConfigFlag(goodsItem.getUseSysConfigFlag());
                                    goodsRequest.setBarCode(goodsItem.getBarCode());
                                    goodsRequest.setBrandId(goodsItem.getBrandId());
                                    goodsList.add(goodsRequest);
                                }
                            }

                        }
                        if (builder.length() > 0) {
                            return JSON.toJSONString(
                                    JsonResultFactory.error("下方原商品的序列号或防伪码填写不完整：\n" + builder.substring(0, builder.length() - 1)));
                        }
                        if (builderInfo.length() > 0) {
                            return JSON.toJSONString(
                                    JsonResultFactory.error("下方退回商品的序列号或防伪码填写异常：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                        }
                    }

                    // 循环判断有没有重复的防伪码
                    if (null!= salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                            && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                        Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                        // Before the duplicate test each entry takes the check flag, special
                        // bottom code and expression from its exchange detail.
                        for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
                            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId()) && ("1".equals(goodsItem.getSecurityCodeFlag())
                                    || "2".equals(goodsItem.getSecurityCodeFlag()))) {
                                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList()
                                        .get(goodsItem.getGoodsId());
                                if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)) {
                                    goodsSalesDetailExtendList.forEach(v -> {
                                        v.setCheckBottomCode(goodsItem.getCheckBottomCode());
                                        v.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
                                        v.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
                                    });
                                    allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
                                }
                            }
                        }

                        if (allDetailExtendMap.size()>0) {
                            StringBuilder builder = new StringBuilder();
                            List<String> bottomCodeList = new ArrayList<>();
                            for (List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()) {
                                for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
                                    if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                        if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                                && salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                            continue;
                                        }
                                        // Codes are compared lowercased, so X1 and x1 count as the
                                        // same code.
                                        if (bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
                                            builder.append(salesDetailExtend.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】" + "\n");
                                        } else {
                                            bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
                                        }
                                    }

                                }
                            }
                            if (builder.length() > 0) {
                                return JSON.toJSONString(
                                        JsonResultFactory.error("下方原商品的识别序列号或防伪码重复:\n" + builder));
                            }
                        }
                    }
                    // The batch carries refundFlag true and the office id as shop.
                    if(CommonUtils.isNotEmptyForList(goodsList)) {
                        BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                        batchRequest.setGoodsList(goodsList);
                        batchRequest.setShopId(currentUser.getOfficeId());
                        batchRequest.setRefundFlag(true);
                        checkBatchValidBottomCodeByPos(batchRequest);
                    } 

                }
            }
            return JSON.toJSONString(JsonResultFactory.success("校验退回防伪码成功"));
        } catch (ArmException e) {
            // A weak server failure becomes a success result built from the message and WEAK.
            return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), RuleDispatchVerifyModeEnum.WEAK.name()));
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("校验退回防伪码失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error(errorMsg));
    }

    /**
     * Doubles each single quote so a value can sit inside a quoted SQL literal, e.g. O'Neil
     * becomes O''Neil. Null entries stay null and a new list is returned.
     */
    private static List<String> escapeSqlLiterals(List<String> values) {
        List<String> result = new ArrayList<>(values.size());
        for (String value : values) {
            result.add(value == null ? null : value.replace("'", "''"));
        }
        return result;
    }



    /**
     * 查询商品查询序列号或防伪码列表
     *
     * @param conn                  H2数据库连接
     * @param mysqlConn             MySql数据库连接
     * @param salesId               销售单据ID
     * @param orderType             单据类型
     * @param totalRefundExtendList 收集保证金或退货明细的列表，可为空
     * @return 结果
     */
    public static Map<String, List<GoodsSalesDetailExtend>> selectGoodsSalesDetailExtendList(Connection conn,
                                                                                             Connection mysqlConn, String salesId, String orderType, List<GoodsSalesDetailExtend> totalRefundExtendList)
            throws Exception {
        // The MySQL statement gets the sales id for all four parameters and the H2 statement for
        // both of its two.
        List<GoodsSalesDetailExtend> detailExtendList = DataBaseHelper.queryAll(mysqlConn,
                GoodsSalesDetailExtend.class, "goodsSalesDetailExtend.select.mysql",
                new Object[]{salesId, salesId, salesId, salesId});
        List<GoodsSalesDetailExtend> newDetailExtendList = DataBaseHelper.queryAll(conn, GoodsSalesDetailExtend.class,
                "goodsSalesDetailExtend.select.h2", new Object[]{salesId, salesId});
        // null is returned when both sources are empty or nothing unused survives; callers read
        // null as no original codes.
        if (CommonUtils.isNotEmptyForList(detailExtendList) || CommonUtils.isNotEmptyForList(newDetailExtendList)) {
            // idSet drops records seen twice by id. MySQL records are taken first, so a record
            // present in both sources keeps its MySQL form.
            Set<String> idSet = new HashSet<>();
            Map<String, String> extendSecurityCodeMap = new HashMap<>();
            List<GoodsSalesDetailExtend> totalExtendList = new ArrayList<>();
            if (CommonUtils.isNotEmptyForList(detailExtendList)) {
                for (GoodsSalesDetailExtend detailExtend : detailExtendList) {
                    // Records without a security code are ignored in both sources.
                    if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                        continue;
                    }
                    if (idSet.contains(detailExtend.getId())) {
                        continue;
                    }
                    totalExtendList.add(detailExtend);
                    idSet.add(detailExtend.getId());
                    extendSecurityCodeMap.put(detailExtend.getId(), detailExtend.getSecurityCode());
                    // Deposit and refund records also go to the caller's list when one was passed;
                    // null skips this.
                    if (null != totalRefundExtendList && ("deposit".equals(detailExtend.getOrderType())
                            || "refund".equals(detailExtend.getOrderType()))) {
                        totalRefundExtendList.add(detailExtend);
                    }
                }
            }
            if (CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                for (GoodsSalesDetailExtend detailExtend : newDetailExtendList) {
                    if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                        continue;
                    }
                    // For an id already taken from MySQL, the H2 copy's code is set to the MySQL
                    // code when they differ ignoring case; the H2 copy is not added.
                    if (idSet.contains(detailExtend.getId())) {
                        String securityCode = extendSecurityCodeMap.get(detailExtend.getId());
                        if (!StringUtils.isNullOrEmpty(securityCode)
                                && !detailExtend.getSecurityCode().equalsIgnoreCase(securityCode)) {
                            detailExtend.setSecurityCode(securityCode);
                        }
                        continue;
                    }
                    totalExtendList.add(detailExtend);
                    idSet.add(detailExtend.getId());
                    if (null != totalRefundExtendList && ("deposit".equals(detailExtend.getOrderType())
                            || "refund".equals(detailExtend.getOrderType()))) {
                        totalRefundExtendList.add(detailExtend);
                    }
                }
            }
            // filterRefundedList keeps the sales, pickup and untyped records and marks those
            // offset by a deposit or refund as used.
            totalExtendList = filterRefundedList(totalExtendList);
            List<GoodsSalesDetailExtend> returnExtendList = new ArrayList<>();
            // Non-deposit callers get each unused kept record; the deposit caller gets unused
            // records typed sales.
            if (!"deposit".equals(orderType)) {
                returnExtendList = totalExtendList.stream().filter(v -> !v.getUsedFlag())
                        .collect(Collectors.toList());
            } else {
                returnExtendList = totalExtendList.stream().filter(v -> !v.getUsedFlag())
                        .filter(v -> "sales".equals(v.getOrderType())).collect(Collectors.toList());
            }
            if (CommonUtils.isNotEmptyForList(returnExtendList)) {
                return returnExtendList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
            }
        }
        return null;
    }

    /**
     * 检查是否重复二维码
     *
     * @param conn           H2数据库连接
     * @param mySqlConn      MySql数据库连接
     * @param goodsIdList    商品ID列表
     * @param bottomCodeList 需要检测二维码值
     * @return 结果
     * @throws Exception
     */
    public static Map<String, List<GoodsSalesDetailExtend>> checkRepeatBottomCode(Connection conn, Connection mySqlConn,
                                                                                  List<String> goodsIdList, List<String> bottomCodeList) throws Exception {
        // Null means nothing to report: no goods ids, no codes, or check.repeat.bottom.code not
        // true.
        if (CommonUtils.isEmptyForList(goodsIdList)) {
            return null;
        }
        if (CommonUtils.isEmptyForList(bottomCodeList)) {
            return null;
        }
        String checkRepeatBottomCode = Global.getPosProperties("check.repeat.bottom.code", "false");
        if (!"true".equals(checkRepeatBottomCode)) {
            return null;
        }
        // 先查询已用的
        String batchQueryMySql = DataBaseHelper.getSql("goodsSalesDetailExtend.selectAll.mysql");
        // {0} and {2} get the goods-id IN condition and {1} and {3} the code list, both built by
        // PosUtils; the query runs with no bind parameters.
        batchQueryMySql = batchQueryMySql.replace("{0}", PosUtils.buildInCondByList(goodsIdList));
        batchQueryMySql = batchQueryMySql.replace("{1}", PosUtils.specialCharacterConvert(bottomCodeList));
        batchQueryMySql = batchQueryMySql.replace("{2}", PosUtils.buildInCondByList(goodsIdList));
        batchQueryMySql = batchQueryMySql.replace("{3}", PosUtils.specialCharacterConvert(bottomCodeList));
        List<GoodsSalesDetailExtend> usedList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class,
                batchQueryMySql, new Object[0]);
        // The H2 statement has one goods placeholder and one code placeholder.
        String batchQueryH2Sql = DataBaseHelper.getSql("goodsSalesDetailExtend.selectAll.h2");
        batchQueryH2Sql = batchQueryH2Sql.replace("{0}", PosUtils.buildInCondByList(goodsIdList));
        batchQueryH2Sql = batchQueryH2Sql.replace("{1}", PosUtils.specialCharacterConvert(bottomCodeList));
        List<GoodsSalesDetailExtend> usedPosList = DataBaseHelper.queryAll(conn, GoodsSalesDetailExtend.class,
                batchQueryH2Sql, new Object[0]);
        // Records from both sources merge by id, MySQL first, skipping empty codes.
        Set<String> idSet = new HashSet<>();
        List<GoodsSalesDetailExtend> totalExtendList = new ArrayList<>();
        if (CommonUtils.isNotEmptyForList(usedList)) {
            for (GoodsSalesDetailExtend detailExtend : usedList) {
                if (idSet.contains(detailExtend.getId())) {
                    continue;
                }
                if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                    continue;
                }
                totalExtendList.add(detailExtend);
                idSet.add(detailExtend.getId());
            }
        }
        if (CommonUtils.isNotEmptyForList(usedPosList)) {
            for (GoodsSalesDetailExtend detailExtend : usedPosList) {
                if (idSet.contains(detailExtend.getId())) {
                    continue;
                }
                if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                    continue;
                }
                totalExtendList.add(detailExtend);
                idSet.add(detailExtend.getId());
            }
        }
        Set<String> securityCodeSet = new HashSet<>();
        Map<String, Map<String, Integer>> extendMap = new LinkedHashMap<>();
        List<GoodsSalesDetailExtend> returnExtendList = new ArrayList<>();
        // 处理重复加减的数据
        for (GoodsSalesDetailExtend detailExtend : totalExtendList) {
            // Net tally per goods and lowercased code: a preset record flag is kept; otherwise
            // sales and pickup count +1, deposit and refund -1, and a record without order type
            // +1. Example: sale, refund, sale of X gives 1, so X is still in use; sale then refund
            // gives 0.
            Map<String, Integer> map = extendMap.get(detailExtend.getGoodsId());
            if (null == map) {
                map = new LinkedHashMap<>();
            }
            Integer count = map.get(detailExtend.getSecurityCode().toLowerCase());
            if (null == count) {
                count = 0;
            }
            if (null == detailExtend.getRecordFlag()) {
                if (!StringUtils.isNullOrEmpty(detailExtend.getOrderType())) {
                    if ("sales".equals(detailExtend.getOrderType()) || "pickup".equals(detailExtend.getOrderType())) {
                        detailExtend.setRecordFlag(1);
                    } else if ("deposit".equals(detailExtend.getOrderType())
                            || "refund".equals(detailExtend.getOrderType())) {
                        detailExtend.setRecordFlag(-1);
                    }
                } else {
                    detailExtend.setRecordFlag(1);
                }
            }
            map.put(detailExtend.getSecurityCode().toLowerCase(), count + detailExtend.getRecordFlag());
            extendMap.put(detailExtend.getGoodsId(), map);
        }
        // 获取已被用过的二维码
        for (GoodsSalesDetailExtend detailExtend : usedList) {
            // MySQL sales and pickup records whose code nets above zero are returned;
            // securityCodeSet keeps one record per lowercased code from this source.
            if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                continue;
            }
            if ("pickup".equals(detailExtend.getOrderType()) || "sales".equals(detailExtend.getOrderType())) {
                if (!securityCodeSet.isEmpty()
                        && securityCodeSet.contains(detailExtend.getSecurityCode().toLowerCase())) {
                    continue;
                }
                Map<String, Integer> map = extendMap.get(detailExtend.getGoodsId());
                if (null != map) {
                    Integer count = map.get(detailExtend.getSecurityCode().toLowerCase());
                    if (null != count && count > 0) {
                        returnExtendList.add(detailExtend);
                        securityCodeSet.add(detailExtend.getSecurityCode().toLowerCase());
                    }
                }
            }
        }
        // H2 sales records are added the same way and skipped when MySQL already supplied the
        // code; H2 hits are not added to securityCodeSet.
        for (GoodsSalesDetailExtend detailExtend : usedPosList) {
            if (StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                continue;
            }
            if ("sales".equals(detailExtend.getOrderType())) {
                if (!securityCodeSet.isEmpty()
                        && securityCodeSet.contains(detailExtend.getSecurityCode().toLowerCase())) {
                    continue;
                }
                Map<String, Integer> map = extendMap.get(detailExtend.getGoodsId());
                if (null != map) {
                    Integer count = map.get(detailExtend.getSecurityCode().toLowerCase());
                    if (null != count && count > 0) {
                        returnExtendList.add(detailExtend);
                    }
                }
            }
        }
        if (CommonUtils.isNotEmptyForList(returnExtendList)) {
            return returnExtendList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
        }
        return null;
    }

    /**
     * 销售单之前做防伪码校验
     *
     * @param salesInfoJson         销售信息
     * @param salesGoodsListJson    销售商品
     * @param depositGoodsListJson  保证金商品
     * @return 结果
     */
    public static String checkSalesRepeatBottomCode(String salesInfoJson, String salesGoodsListJson,
                                                    String depositGoodsListJson) {
        // Pre-sale duplicate check: codes are tested within the order, then against earlier sales
        // through checkRepeatBottomCode, then validated remotely.
        Connection mySqlConn = null;
        Connection conn = null;
        // Set by the outer catch; the final error prefixes it with the failure text.
        String errorMsg = null;
        try {
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (StringUtils.isNullOrEmpty(salesGoodsListJson) && StringUtils.isNullOrEmpty(depositGoodsListJson)) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            List<GoodsSalesDetail> salesGoodsList = null;
            // Sales lines are used when given; otherwise deposit lines are converted, keeping
            // those with a positive pick-in number.
            if (!StringUtils.isNullOrEmpty(salesGoodsListJson)) {
                salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
            } else {
                salesGoodsList = changeDepositGoodsToSalesGoods(depositGoodsListJson);
            }
            if (null == salesGoodsList || salesGoodsList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }

            if (null != salesInfo.getGoodsSalesDetailSecurityList()
                    && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                    && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                for (GoodsSalesDetail goodsItem : salesGoodsList) {
                    // Fills allDetailExtendMap, read below as goods id to code entries.
                    GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem, salesInfo, allDetailExtendMap);
                }
                if (allDetailExtendMap.size() > 0) {
                    List<BottomCodeBatchGoodsRequest> goodsList = new ArrayList<>();
                    StringBuilder builder = new StringBuilder();
                    List<String> bottomCodeList = new ArrayList<>();
                    List<String> extendGoodsIdList = new ArrayList<>();
                    for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : allDetailExtendMap.entrySet()) {
                        List<GoodsSalesDetailExtend> extendInfo = entry.getValue();
                        List<GoodsSalesDetailExtend> seriesSecurityList = new ArrayList<>();
                        for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
                            // Empty codes and entries equal to their special bottom code are left
                            // out; others are compared lowercased with earlier codes of the order.
                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                continue;
                            }
                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
                                if (bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
                                    builder.append(salesDetailExtend.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】\n");
                                    continue;
                                }
                                // The first occurrence is remembered and its goods id noted for
                                // the repeat lookup.
                                bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
                                if (!extendGoodsIdList.contains(salesDetailExtend.getGoodsId())) {
                                    extendGoodsIdList.add(salesDetailExtend.getGoodsId());
                                }
                                seriesSecurityList.add(salesDetailExtend);
                            }
                        }
                        if (!seriesSecurityList.isEmpty()) {
                            BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                            goodsRequest.setGoodsId(entry.getKey());
                            goodsRequest.setSeriesSecurityList(seriesSecurityList);
                            // Barcode and brand come from the first sales line of the goods; a
                            // goods with no line keeps them unset.
                            GoodsSalesDetail goodsSalesDetail = salesGoodsList.stream()
                                    .filter(it -> entry.getKey().equals(it.getGoodsId())).findFirst().orElse(null);
                            if (null != goodsSalesDetail) {
                                goodsRequest.setBarCode(goodsSalesDetail.getBarCode());
                                goodsRequest.setBrandId(goodsSalesDetail.getBrandId());
                            }
                            goodsList.add(goodsRequest);
                        }
                    }
                    if (builder.length() > 0) {
                        return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n" + builder));
                    }
                    // Connections open only after the in-order duplicate test passed.
                    conn = DataBaseHelper.getLocalH2DBConn();
                    mySqlConn = DataBaseHelper.getMysqlConn();
                    Map<String, List<GoodsSalesDetailExtend>> usedMap = checkRepeatBottomCode(conn, mySqlConn,
                            extendGoodsIdList, bottomCodeList);
                    if (null != usedMap) {
                        builder = new StringBuilder();
                        for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : usedMap.entrySet()) {
                            // Only codes of this order in use elsewhere are reported: the goods'
                            // own non-special codes, lowercased, filter the records
                            // checkRepeatBottomCode returned.
                            List<String> securityCodeList = salesInfo.getGoodsSalesDetailSecurityList().get(entry.getKey()).stream().filter(v -> !StringUtils.isNullOrEmpty(v.getSecurityCode()) && !v.getSecurityCode().equalsIgnoreCase(v.getSpecialBottomCode())).map(GoodsSalesDetailExtend::getSecurityCode).map(String::toLowerCase).collect(Collectors.toList());
                            List<String> newSecurityCodeList = new ArrayList<>();
                            for (GoodsSalesDetailExtend detailExtend : entry.getValue()) {
                                if (securityCodeList.contains(detailExtend.getSecurityCode().toLowerCase())) {
                                    newSecurityCodeList.add(detailExtend.getSecurityCode());
                                }
                            }
                            if (!newSecurityCodeList.isEmpty()) {
                                String goodsName = "";
                                // The first line of the goods gives the name; it stays empty when
                                // no line matches.
                                for (GoodsSalesDetail goodsItem : salesGoodsList) {
                                    if (entry.getKey().equals(goodsItem.getGoodsId())) {
                                        goodsName = goodsItem.getGoodsName();
                                        break;
                                    }
                                }
                                for (String securityCode : newSecurityCodeList) {
                                    builder.append(goodsName + "【" + securityCode + "】\n");
                                }
                            }
                        }
                        if (builder.length() > 0) {
                            return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被使用:\n" + builder));
                        }
                    }
                    if (CommonUtils.isNotEmptyForList(goodsList)) {
                        User currentUser = (User) Global.getContext("currentUser");
                        // No refundFlag is set on this sales batch.
                        BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                        batchRequest.setGoodsList(goodsList);
                        batchRequest.setShopId(currentUser.getOfficeId());
                        try {
                            // A weak failure returns success tagged WEAK; other failures return
                            // the message as an error.
                            checkBatchValidBottomCodeByPos(batchRequest);
                        } catch (ArmException exception) {
                            LOG.error("防伪码校验失败，是否继续！", exception);
                            return JSON.toJSONString(
                                    JsonResultFactory.success(exception.getMessage(), BottomCodeVerifyModeEnum.WEAK.name()));
                        } catch (Exception exception) {
                            LOG.error("防伪码校验失败！", exception);
                            return JSON.toJSONString(JsonResultFactory.error(exception.getMessage()));
                        }
                    }
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功"));
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("防伪码校验失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        // Prefixes the caught message with the failure text.
        return JSON.toJSONString(JsonResultFactory.error("防伪码校验失败:" + errorMsg));
    }



    /**
     * Repeat check for an existing sale by id, run when both security.code.flag and
     * check.repeat.bottom.code are true: its code records from MySQL and H2 merge by id and are
     * looked up with checkRepeatBottomCode.
     */
    public static String checkReSalesRepeatBottomCode(String salesId) {
        Connection mySqlConn = null;
        Connection conn = null;
        String errorMsg = null;
        try {
            String checkRepeatBottomCode = Global.getPosProperties("check.repeat.bottom.code", "false");
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            if ("true".equals(securityCodeFlag) && "true".equals(checkRepeatBottomCode)) {
                conn = DataBaseHelper.getLocalH2DBConn();
                mySqlConn = DataBaseHelper.getMysqlConn();
                // The same statement key is run on both databases.
                List<GoodsSalesDetailExtend> detailExtendList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class, "goodsSalesDetailExtend.selectSales", new Object[]{salesId});
                List<GoodsSalesDetailExtend> newDetailExtendList = DataBaseHelper.queryAll(conn, GoodsSalesDetailExtend.class, "goodsSalesDetailExtend.selectSales", new Object[]{salesId});
                if (CommonUtils.isNotEmptyForList(detailExtendList) || CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                    Set<String> idSet = new HashSet<>();
                    List<String> bottomCodeList = new ArrayList<>();
                    List<String> extendGoodsIdList = new ArrayList<>();
                    List<GoodsSalesDetailExtend> totalExtendList = new ArrayList<>();
                    if (CommonUtils.isNotEmptyForList(detailExtendList)) {
                        for (GoodsSalesDetailExtend detailExtend : detailExtendList) {
                            if (idSet.contains(detailExtend.getId())) {
                                continue;
                            }
                            if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                totalExtendList.add(detailExtend);
                                idSet.add(detailExtend.getId());
                                // Each kept record takes its goods' dispatch rule settings and
                                // validity mode; records equal to the rule's special bottom code
                                // stay in totalExtendList but are left out of the lookup lists.
                                PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(detailExtend.getGoodsId());
                                if (null != dispatchContent) {
                                    BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
                                    detailExtend.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
                                    detailExtend.setCheckBottomCode(dispatchContent.getCheckBottomCode());
                                    detailExtend.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
                                    if (null != validityConfig && !StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
                                        detailExtend.setCheckBottomCode("1");
                                        detailExtend.setVerifyMode(validityConfig.getConfigValue());
                                        if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
                                            detailExtend.setCheckBottomCode("0");
                                        }
                                    } else {
                                        detailExtend.setCheckBottomCode("0");
                                        detailExtend.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
                                    }
                                    if (!StringUtils.isNullOrEmpty(dispatchContent.getSpecialBottomCode()) && dispatchContent.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                        continue;
                                    }
                                }
                                bottomCodeList.add(detailExtend.getSecurityCode());
                                if (!extendGoodsIdList.contains(detailExtend.getGoodsId())) {
                                    extendGoodsIdList.add(detailExtend.getGoodsId());
                                }
                            }
                        }
                    }
                    if (CommonUtils.isNotEmptyForList(newDetailExtendList)) {
                        for (GoodsSalesDetailExtend detailExtend : newDetailExtendList) {
                            // H2 records are taken only for ids not seen in MySQL.
                            if (idSet.contains(detailExtend.getId())) {
                                continue;
                            }
                            if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
                                totalExtendList.add(detailExtend);
                                idSet.add(detailExtend.getId());
                                PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(detailExtend.getGoodsId());
                                if (null != dispatchContent) {
                                    BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
                                    detailExtend.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
                                    detailExtend.setCheckBottomCode(dispatchContent.getCheckBottomCode());
                                    detailExtend.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
                                    if (null != validityConfig && !StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
                                        detailExtend.setCheckBottomCode("1");
                                        detailExtend.setVerifyMode(validityConfig.getConfigValue());
                                        if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
                                            detailExtend.setCheckBottomCode("0");
                                        }
                                    } else {
                                        detailExtend.setCheckBottomCode("0");
                                        detailExtend.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
                                    }
                                    if (!StringUtils.isNullOrEmpty(dispatchContent.getSpecialBottomCode()) && dispatchContent.getSpecialBottomCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                                        continue;
                                    }
                                }
                                bottomCodeList.add(detailExtend.getSecurityCode());
                                if (!extendGoodsIdList.contains(detailExtend.getGoodsId())) {
                                    extendGoodsIdList.add(detailExtend.getGoodsId());
                                }
                            }
                        }
                    }
                    Map<String, List<GoodsSalesDetailExtend>> usedMap = checkRepeatBottomCode(conn, mySqlConn, extendGoodsIdList, bottomCodeList);
                    if (null != usedMap) {
                        StringBuilder builder = new StringBuilder();
                        for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : usedMap.entrySet()) {
                            // Codes of this goods in the sale, lowercased and without special
                            // codes, filter the returned records.
                            List<String> securityCodeList = totalExtendList.stream().filter(v -> entry.getKey().equals(v.getGoodsId())).filter(v -> !StringUtils.isNullOrEmpty(v.getSecurityCode()) && !v.getSecurityCode().equalsIgnoreCase(v.getSpecialBottomCode())).map(GoodsSalesDetailExtend::getSecurityCode).map(String::toLowerCase).collect(Collectors.toList());
                            List<String> newSecurityCodeList = new ArrayList<>();
                            for (GoodsSalesDetailExtend detailExtend : entry.getValue()) {
                                if (securityCodeList.contains(detailExtend.getSecurityCode().toLowerCase())) {
                                    newSecurityCodeList.add(detailExtend.getSecurityCode());
                                }
                            }
                            if (!newSecurityCodeList.isEmpty()) {
                                String goodsName = "";
                                // The first record of the goods gives the name shown.
                                for (GoodsSalesDetailExtend goodsItem : totalExtendList) {
                                    if (entry.getKey().equals(goodsItem.getGoodsId())) {
                                        goodsName = goodsItem.getGoodsName();
                                        break;
                                    }
                                }
                                for (String securityCode : newSecurityCodeList) {
                                    builder.append(goodsName + "【" + securityCode + "】" + '\n');
                                }
                            }
                        }
                        if (builder.length() > 0) {
                            // The error tells the cashier payment cannot go on and lists each used
                            // code.
                            return JSON.toJSONString(JsonResultFactory.error("无法支付，下方商品识别序列号或防伪码已被使用:" + '\n' + builder));
                        }
                    }
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功"));
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("防伪码校验失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("防伪码校验失败:" + errorMsg));
    }

    /**
     * Returns false for a null or empty code. Both codes are lowercased and trimmed, so 'AB1 '
     * matches 'ab1'. When both or neither start with http they are compared directly; otherwise
     * the one starting with http goes through GoodsLogisticsCodeUtils.checkSplitSecurityCode with
     * the goods id and the result is compared with the other.
     */
    public static boolean compareSecurityCode(String goodsId, String currentSecurityCode, String oriSecurityCode) {
        if (StringUtils.isNullOrEmpty(oriSecurityCode) || StringUtils.isNullOrEmpty(currentSecurityCode)) {
            return false;
        }
        currentSecurityCode = currentSecurityCode.toLowerCase().trim();
        oriSecurityCode = oriSecurityCode.toLowerCase().trim();
        // startsWith runs after lowercasing, so a code beginning HTTP is treated as starting with
        // http.
        if (oriSecurityCode.startsWith("http") && currentSecurityCode.startsWith("http")) {
            return oriSecurityCode.equalsIgnoreCase(currentSecurityCode);
        }
        if (!oriSecurityCode.startsWith("http") && !currentSecurityCode.startsWith("http")) {
            return oriSecurityCode.equalsIgnoreCase(currentSecurityCode);
        }
        if (oriSecurityCode.startsWith("http")) {
            oriSecurityCode = GoodsLogisticsCodeUtils.checkSplitSecurityCode(null, goodsId, oriSecurityCode);
            return oriSecurityCode.equalsIgnoreCase(currentSecurityCode);
        }
        currentSecurityCode = GoodsLogisticsCodeUtils.checkSplitSecurityCode(null, goodsId, currentSecurityCode);
        return oriSecurityCode.equalsIgnoreCase(currentSecurityCode);
    }

    // Keeps the sales/pickup entries and marks those offset by a matching deposit or refund as used.
    private static List<GoodsSalesDetailExtend> filterRefundedList(List<GoodsSalesDetailExtend> detailExtendList) {
        // Null or empty input comes back unchanged.
        if (CommonUtils.isNotEmptyForList(detailExtendList)) {
            List<GoodsSalesDetailExtend> salesExtendList = detailExtendList.stream().filter(v -> StringUtils.isNullOrEmpty(v.getOrderType()) || "sales".equals(v.getOrderType()) || "pickup".equals(v.getOrderType())).collect(Collectors.toList());
            for (GoodsSalesDetailExtend salesDetailExtend : salesExtendList) {
                // Each sales-side record pairs with at most one unused deposit or refund record of
                // the same goods and code ignoring case, the first in list order; both are then
                // marked used so neither pairs again.
                for (GoodsSalesDetailExtend detailExtend : detailExtendList) {
                    if (!detailExtend.getUsedFlag() && ("deposit".equals(detailExtend.getOrderType()) || "refund".equals(detailExtend.getOrderType()))) {
                        // A deposit offsets a sales or untyped record but not a pickup.
                        if ((StringUtils.isNullOrEmpty(salesDetailExtend.getOrderType()) || "sales".equals(salesDetailExtend.getOrderType())) && "deposit".equals(detailExtend.getOrderType()) && salesDetailExtend.getGoodsId().equals(detailExtend.getGoodsId()) && salesDetailExtend.getSecurityCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                            detailExtend.setUsedFlag(true);
                            salesDetailExtend.setUsedFlag(true);
                            break;
                        }
                        if ("refund".equals(detailExtend.getOrderType()) && salesDetailExtend.getGoodsId().equals(detailExtend.getGoodsId()) && salesDetailExtend.getSecurityCode().equalsIgnoreCase(detailExtend.getSecurityCode())) {
                            // A refund offsets when both pick ids are empty or both are set and
                            // equal. Example: pickup X with pick P1 and refund X with P1 pair;
                            // with P2 they do not.
                            if (StringUtils.isNullOrEmpty(salesDetailExtend.getPickId()) && StringUtils.isNullOrEmpty(detailExtend.getPickId())) {
                                detailExtend.setUsedFlag(true);
                                salesDetailExtend.setUsedFlag(true);
                                break;
                            } else if (!StringUtils.isNullOrEmpty(salesDetailExtend.getPickId()) && !StringUtils.isNullOrEmpty(detailExtend.getPickId()) && salesDetailExtend.getPickId().equals(detailExtend.getPickId())) {
                                detailExtend.setUsedFlag(true);
                                salesDetailExtend.setUsedFlag(true);
                                break;
                            }
                        } else {
                            continue;
                        }
                    }
                }
            }
            return salesExtendList;
        }
        return detailExtendList;
    }

    /**
     * Single-code check. checkType 2 to 5 use the return rules with refundFlag true, other
     * non-zero types the sales rules with the validity config, and type 0 reaches only the
     * logistics lookup. Accepted codes may answer with a map carrying useSrmFlag, inputCode and
     * newSeriesNumber.
     */
    public static String checkValidBottomCode(String goodsId, String bottomCode, String checkType) {
        String errorMsg = "";
        // Set before any remote call so the catch blocks know whether to answer from the logistics
        // lookup.
        boolean isSelectBmLogisticsCode = false;
        PrmRuleDispatchContent dispatchContent = null;
        try {
            boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(goodsId, "0");
            if (goodsCheckFlag) {
                dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(goodsId);
                if (null != dispatchContent) {
                    // When the tenant-id parameter equals the rule's tenant, the logistics lookup
                    // decides the answer on paths that return nothing earlier and in both catch
                    // blocks.
                    String heShengYuanTenantId = Global.getSystemParam("heshengyuan.tenant.id", "306000");
                    if (!StringUtils.isNullOrEmpty(heShengYuanTenantId) && heShengYuanTenantId.equals(dispatchContent.getTenantId())) {
                        isSelectBmLogisticsCode = true;
                    }
                    // Return types: a special bottom code succeeds at once; the expression check
                    // applies to type 2; rule check flag 1 calls the server with refundFlag true.
                    // A code passing none of these falls through.
                    if ("2".equals(checkType) || "3".equals(checkType) || "4".equals(checkType) || "5".equals(checkType)) {
                        if (!StringUtils.isNullOrEmpty(dispatchContent.getSpecialBottomCode()) && dispatchContent.getSpecialBottomCode().equalsIgnoreCase(bottomCode)) {
                            Map<String, String> map = new HashMap<>();
                            map.put("useSrmFlag", "1");
                            map.put("inputCode", bottomCode);
                            map.put("newSeriesNumber", bottomCode);
                            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功", map));
                        } else if (!StringUtils.isNullOrEmpty(dispatchContent.getCheckRegularExpression()) && "2".equals(checkType) && !bottomCode.matches(dispatchContent.getCheckRegularExpression())) {
                            return JSON.toJSONString(JsonResultFactory.error("识别序列号或防伪码不符合校验规则:" + bottomCode + "。"));
                        } else if ("1".equals(dispatchContent.getCheckBottomCode())) {
                            Map<String, String> map = checkValidBottomCodeByPos(goodsId, bottomCode, true);
                            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功", map));
                        }
                    } else if (!"0".equals(checkType)) {
                        // Other non-zero types first apply the bottom_code_validity config to the
                        // rule object: a non-empty value sets check flag 1 and that verify mode,
                        // NOCHECK sets flag 0; no config sets flag 0 and NOCHECK.
                        BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(), "bottom_code_validity");
                        if (null != validityConfig && !StringUtils.isNullOrEmpty(validityConfig.getConfigValue())) {
                            dispatchContent.setCheckBottomCode("1");
                            dispatchContent.setVerifyMode(validityConfig.getConfigValue());
                            if (BottomCodeVerifyModeEnum.NOCHECK.name().equals(validityConfig.getConfigValue())) {
                                dispatchContent.setCheckBottomCode("0");
                            }
                        } else {
                            dispatchContent.setCheckBottomCode("0");
                            dispatchContent.setVerifyMode(BottomCodeVerifyModeEnum.NOCHECK.name());
                        }
                        if (!StringUtils.isNullOrEmpty(dispatchContent.getSpecialBottomCode()) && dispatchContent.getSpecialBottomCode().equalsIgnoreCase(bottomCode)) {
                            Map<String, String> map = new HashMap<>();
                            map.put("useSrmFlag", "1");
                            map.put("inputCode", bottomCode);
                            map.put("newSeriesNumber", bottomCode);
                            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功", map));
                        } else if (("1".equals(dispatchContent.getCheckBottomCode())) || !StringUtils.isNullOrEmpty(dispatchContent.getCheckRegularExpression())) {
                            if (!StringUtils.isNullOrEmpty(dispatchContent.getCheckRegularExpression()) && !bottomCode.matches(dispatchContent.getCheckRegularExpression())) {
                                return JSON.toJSONString(JsonResultFactory.error("识别序列号或防伪码不符合校验规则:" + bottomCode + "。"));
                            } else if ("1".equals(dispatchContent.getCheckBottomCode())) {
                                Map<String, String> map = checkValidBottomCodeByPos(goodsId, bottomCode, false);
                                return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功", map));
                            }
                        }
                    }
                    // A found logistics record gives its logistics code as newSeriesNumber and,
                    // when its select type is not 1 and it has a security code, the input as
                    // newSecurityCode; no record echoes the input as series number.
                    if (isSelectBmLogisticsCode) {
                        BmLogisticsCode bmLogisticsCode = GoodsLogisticsCodeUtils.queryMaterialGoodsLogisticsCode(dispatchContent.getTenantId(), "0", bottomCode);
                        Map<String, String> map = new HashMap<>();
                        map.put("useSrmFlag", "1");
                        if (null != bmLogisticsCode) {
                            map.put("inputCode", bottomCode);
                            map.put("newSeriesNumber", bmLogisticsCode.getLogisticsCode());
                            if (!"1".equals(bmLogisticsCode.getSelectType()) && !StringUtils.isNullOrEmpty(bmLogisticsCode.getSecurityCode())) {
                                map.put("newSecurityCode", bottomCode);
                            }
                        } else {
                            map.put("inputCode", bottomCode);
                            map.put("newSeriesNumber", bottomCode);
                        }
                        return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功", map));
                    }
                }
            } else if (!"0".equals(checkType)) {
                // No rule for the goods: a non-zero type calls the server only when the brand
                // check in GoodsBaseUtils passes, and its result map is not used.
                boolean refundFlag = false;
                if ("2".equals(checkType) || "3".equals(checkType) || "4".equals(checkType) || "5".equals(checkType)) {
                    refundFlag = true;
                }
                boolean isYiLiBrand = GoodsBaseUtils.yiLiBrandChecked(goodsId, null);
                if (isYiLiBrand) {
                    checkValidBottomCodeByPos(goodsId, bottomCode, refundFlag);
                }
            }
            return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功"));
        } catch (ArmException e) {
            // Weak server failure: success with WEAK in the data, plus the logistics fields in
            // logistics mode.
            if (isSelectBmLogisticsCode) {
                BmLogisticsCode bmLogisticsCode = GoodsLogisticsCodeUtils.queryMaterialGoodsLogisticsCode(dispatchContent.getTenantId(), "0", bottomCode);
                Map<String, String> map = new HashMap<>();
                map.put("useSrmFlag", "1");
                if (null != bmLogisticsCode) {
                    map.put("inputCode", bottomCode);
                    map.put("newSeriesNumber", bmLogisticsCode.getLogisticsCode());
                    if (!"1".equals(bmLogisticsCode.getSelectType()) && !StringUtils.isNullOrEmpty(bmLogisticsCode.getSecurityCode())) {
                        map.put("newSecurityCode", bottomCode);
                    }
                } else {
                    map.put("inputCode", bottomCode);
                    map.put("newSeriesNumber", bottomCode);
                }
                map.put("verifyMode", RuleDispatchVerifyModeEnum.WEAK.name());
                return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), map));
            }
            Map<String, String> map = new HashMap<>();
            map.put("verifyMode", RuleDispatchVerifyModeEnum.WEAK.name());
            return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), map));
        } catch (Exception e) {
            // Hard failure: error result with errorMsg in the data, plus the logistics fields in
            // logistics mode.
            errorMsg = e.getMessage();
            LOG.error("防伪码校验失败！", e);
            if (isSelectBmLogisticsCode) {
                BmLogisticsCode bmLogisticsCode = GoodsLogisticsCodeUtils.queryMaterialGoodsLogisticsCode(dispatchContent.getTenantId(), "0", bottomCode);
                Map<String, String> map = new HashMap<>();
                map.put("useSrmFlag", "1");
                if (null != bmLogisticsCode) {
                    map.put("inputCode", bottomCode);
                    map.put("newSeriesNumber", bmLogisticsCode.getLogisticsCode());
                    if (!"1".equals(bmLogisticsCode.getSelectType()) && !StringUtils.isNullOrEmpty(bmLogisticsCode.getSecurityCode())) {
                        map.put("newSecurityCode", bottomCode);
                    }
                } else {
                    map.put("inputCode", bottomCode);
                    map.put("newSeriesNumber", bottomCode);
                }
                map.put("errorMsg", errorMsg);
                return JSON.toJSONString(JsonResultFactory.error(errorMsg, map));
            }
            Map<String, String> map = new HashMap<>();
            map.put("errorMsg", errorMsg);
            return JSON.toJSONString(JsonResultFactory.error(errorMsg, map));
        }
    }


	
	/**
	 * 校验当前商品防伪码有效性
	 * @param goodsId
	 * @param bottomCode
	 * @param refundFlag 是否销售退货标志
	 * @throws Exception
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, String> checkValidBottomCodeByPos(String goodsId,String bottomCode,boolean refundFlag) throws Exception{
		try {
			// Timeouts default to 5 and 10 and are replaced by numeric values from
			// pos.http.config.
			int socketTimeout = 5;
			int connectTimeout = 10;
			String socketTimeoutString = Global.getPosConfigEnv("pos.http.config","checkCode.http.request.socketTimeout",null);
			String connectTimeoutString = Global.getPosConfigEnv("pos.http.config","checkCode.http.request.connectTimeout",null);
			if(!StringUtils.isNullOrEmpty(socketTimeoutString) && StringUtils.isNumber(socketTimeoutString)){
				socketTimeout = Integer.parseInt(socketTimeoutString);
			}
			if(!StringUtils.isNullOrEmpty(connectTimeoutString) && StringUtils.isNumber(connectTimeoutString)){
				connectTimeout = Integer.parseInt(connectTimeoutString);
			}
			User currentUser = (User)Global.getContext("currentUser");
			// Request body: goods id, code, shop (office) id and refundFlag.
			Map<String, Object> map = new HashMap<>();
			map.put("goodsId",goodsId);
			map.put("securityCode",bottomCode);
			map.put("shopId",currentUser.getOfficeId());
			map.put("refundFlag",refundFlag);
			String resultInter = HttpClientUtils.postMethod("checkValidBottomCode",map,socketTimeout, connectTimeout);
			LOG.error("防伪码有效性校验:socketTimeout="+socketTimeout+",connectTimeout="+connectTimeout);
			LOG.error("防伪码有效性校验:"+resultInter);
			BodyContext<Map<String, String>> pkg =  JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {});
			// A return code other than 0000 fails with the head's message.
			if(!"0000".equals(pkg.getPackageHead().getReturnCode())){
				throw  new Exception(pkg.getPackageHead().getReturnMsg());
			}
			Map<String, String> result = pkg.getPackageBody();
			// A body with successFlag false fails: ArmException when its verifyMode is WEAK, plain
			// Exception otherwise; callers tell weak from hard failure by the exception type.
			if(null!=result&&"false".equals(result.get("successFlag"))){
				if(BottomCodeVerifyModeEnum.WEAK.name().equals(result.get("verifyMode"))) {
					throw new ArmException(result.get("message"));
				}
				throw new Exception(result.get("message"));
			}
			// The body map goes back to checkValidBottomCode as success data and can be null.
			return result;
		} catch (ArmException e) {
			// ArmException is rethrown as ArmException; anything else is logged and rethrown as a
			// plain Exception carrying only the message.
			throw new ArmException(e.getMessage());
		}catch (Exception e) {
			LOG.error("校验防伪码有效性失败：",e);
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 批量校验商品防伪码有效性
	 * @param batchRequest
	 * @throws Exception
	 */
	public static void checkBatchValidBottomCodeByPos(BottomCodeBatchRequest batchRequest) throws Exception {
		List<BottomCodeBatchGoodsRequest> goodsList = batchRequest.getGoodsList();
		// Returns quietly when there is nothing to send.
		if(CommonUtils.isEmptyForList(goodsList)) {
			return;
		}
		List<BottomCodeBatchGoodsRequest> batchGoodsList = new ArrayList<>();
		// Entries without a security code are removed from each request's list, and requests left
		// empty are dropped.
		for(BottomCodeBatchGoodsRequest goodsRequest:goodsList) {
			List<GoodsSalesDetailExtend> seriesSecurityList = goodsRequest.getSeriesSecurityList();
			if(CommonUtils.isNotEmptyForList(seriesSecurityList)) {
				seriesSecurityList = seriesSecurityList.stream().filter(v -> !StringUtils.isNullOrEmpty(v.getSecurityCode())).collect(Collectors.toList());
				if(CommonUtils.isNotEmptyForList(seriesSecurityList)) {
					goodsRequest.setSeriesSecurityList(seriesSecurityList);
					batchGoodsList.add(goodsRequest);
				}
			}
		}
		if(CommonUtils.isEmptyForList(batchGoodsList)) {
			return;
		}
		List<BottomCodeBatchGoodsRequest> newGoodsList = new ArrayList<>();
		List<String> bottomCodeList = new ArrayList<>();
		for(BottomCodeBatchGoodsRequest goodsRequest:batchGoodsList) {
			// Fills newGoodsList with the requests to send and bottomCodeList with codes that make
			// the method fail with a rule-violation message listing them comma-joined.
			GoodsBottomCodeUtils.setBottomCodeByDetail(goodsRequest, newGoodsList,bottomCodeList);
		}
		if(CommonUtils.isNotEmptyForList(bottomCodeList)) {
			throw new Exception("下方识别序列号或防伪码不符合校验规则:\n"+bottomCodeList.stream().collect(Collectors.joining(",")));
		}
		if(CommonUtils.isEmptyForList(newGoodsList)) {
			return;
		}
		// The caller's request object now carries the filtered list.
		batchRequest.setGoodsList(newGoodsList);
		try {
			LOG.error("校验防伪码有效性失败：batchRequest={}",JSON.toJSONString(batchRequest));
			// Response rules match the single check: 0000 required, successFlag false gives
			// ArmException for WEAK and Exception otherwise; success returns nothing.
			String resultInter = HttpClientUtils.postMethod("checkBatchValidBottomCodeByPos",batchRequest);
			BodyContext<Map<String, String>> pkg =  JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {});
			LOG.error("校验防伪码有效性失败：pkg={}",JSON.toJSONString(pkg));
			if(!"0000".equals(pkg.getPackageHead().getReturnCode())){
				throw  new Exception(pkg.getPackageHead().getReturnMsg());
			}
			Map<String, String> result = pkg.getPackageBody();
			if(null!=result&&"false".equals(result.get("successFlag"))){
				if(BottomCodeVerifyModeEnum.WEAK.name().equals(result.get("verifyMode"))) {
					throw new ArmException(result.get("message"));
				}
				throw new Exception(result.get("message"));
			}
		} catch (ArmException e) {
			throw new ArmException(e.getMessage());
		}catch (Exception e) {
			LOG.error("校验防伪码有效性失败：",e);
			throw new Exception(e.getMessage());
		}
	}
	
	/**
     * 防伪码校验
     * @param salesInfoJson
     * @param salesGoodsListJson
     * @param depositGoodsListJson
     * @return
     */
	public static String checkSalesValidBottomCode(String salesInfoJson,String salesGoodsListJson,String depositGoodsListJson) {
		// Sales check without the repeat lookup: in-order duplicates, then remote batch
		// validation; no database connection is opened.
		String errorMsg = null;
		try {
			//销售单基本信息
			GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
			if(StringUtils.isNullOrEmpty(salesGoodsListJson) && StringUtils.isNullOrEmpty(depositGoodsListJson)){
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			List<GoodsSalesDetail> salesGoodsList = null;
			if(!StringUtils.isNullOrEmpty(salesGoodsListJson)){
				salesGoodsList = JSON.parseArray(salesGoodsListJson,GoodsSalesDetail.class);			}else{
				salesGoodsList = changeDepositGoodsToSalesGoods(depositGoodsListJson);
			}
			if(null==salesGoodsList||salesGoodsList.size()<=0){
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
            if(null!=salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()&&salesInfo.getGoodsSalesDetailSecurityList().size()>0){
				//设置商品防伪码信息（包括商品的识别序列号）
				Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
				// Lines grouped by goods id supply the barcode and brand of the first line of each
				// goods.
				Map<String,List<GoodsSalesDetail>> salesGoodsMap = salesGoodsList.stream().collect(Collectors.groupingBy(GoodsSalesDetail::getGoodsId));
				for(GoodsSalesDetail goodsItem:salesGoodsList){
					GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem, salesInfo,allDetailExtendMap);
				}
				//识别序列号或防伪码重复性校验
				if(allDetailExtendMap.size()>0){
					List<BottomCodeBatchGoodsRequest> goodsList = new ArrayList<>();
					StringBuilder builder = new StringBuilder();
					List<String> bottomCodeList = new ArrayList<>();//防伪码
					List<String> extendGoodsIdList = new ArrayList<>();//包含识别序列号的商品
					for(Map.Entry<String, List<GoodsSalesDetailExtend>> entry:allDetailExtendMap.entrySet()){
						List<GoodsSalesDetailExtend> extendInfo = entry.getValue();
						List<GoodsSalesDetailExtend> seriesSecurityList = new ArrayList<GoodsSalesDetailExtend>();
						for(GoodsSalesDetailExtend salesDetailExtend : extendInfo){//拿到每一个商品的防伪码明细列表
							//防伪码不为空 并且 防伪码和特殊码不一致
                            if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                // Empty codes and entries equal to their special bottom code are
                                // skipped; others are compared lowercased across the order.
                                if(StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())
                                        ||(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) &&
                                        !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode()))){
								if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())){
									builder.append(salesDetailExtend.getGoodsName()+"【"+salesDetailExtend.getSecurityCode()+"】\n");
								}else{
									bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
									if(!extendGoodsIdList.contains(salesDetailExtend.getGoodsId())){
										extendGoodsIdList.add(salesDetailExtend.getGoodsId());
									}
									seriesSecurityList.add(salesDetailExtend);
								}
							}
						  }
						}
						if(!seriesSecurityList.isEmpty()){
							BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
							goodsRequest.setGoodsId(entry.getKey());
							goodsRequest.setSeriesSecurityList(seriesSecurityList);
							if(salesGoodsMap.containsKey(entry.getKey())) {
								List<GoodsSalesDetail> details = salesGoodsMap.get(entry.getKey());
								if(CommonUtils.isNotEmptyForList(details)) {
									goodsRequest.setBarCode(details.get(0).getBarCode());
									goodsRequest.setBrandId(details.get(0).getBrandId());
								}
							}
							goodsList.add(goodsRequest);						
						}
					}
					if(builder.length()>0) {
						return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n"+builder));
					}
					if(CommonUtils.isNotEmptyForList(goodsList)) {
						//通过pos进行校验
						User currentUser = (User)Global.getContext("currentUser");
						BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
						batchRequest.setGoodsList(goodsList);
						batchRequest.setShopId(currentUser.getOfficeId());
						try {
							// A weak failure returns success tagged WEAK; other failures return an
							// error with the message.
							checkBatchValidBottomCodeByPos(batchRequest);
						} catch (ArmException e) {//符合弱校验规则
							return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), RuleDispatchVerifyModeEnum.WEAK.name()));
						}catch(Exception exception) {
							LOG.error("防伪码校验失败！",exception);
							return JSON.toJSONString(JsonResultFactory.error(exception.getMessage()));
						}
					}
				}
			}
			return JSON.toJSONString(JsonResultFactory.success("防伪码校验成功"));
		} catch (Exception e) {
			// Any other failure, including JSON parse errors, becomes an error prefixed with the
			// failure text.
			errorMsg = e.getMessage();
			LOG.error("防伪码校验失败！",e);
			return JSON.toJSONString(JsonResultFactory.error("防伪码校验失败:"+errorMsg));
		}
	}
	
	/**
	 * 定金商品转换为销售商品
	 * @param depositGoodsListJson
	 * @return
	 * @throws Exception
	 */
	private static List<GoodsSalesDetail> changeDepositGoodsToSalesGoods(String depositGoodsListJson) throws Exception{
		// Returns null when the JSON holds no deposit lines. Lines with a missing or non-positive
		// pick-in number are skipped, so the list can also come back empty. Example: pick-in 2 and
		// 0 give one sales line with sales number 2.
		List<GoodsSalesDetail> salesGoodsList = null;
		List<GoodsSalesDepositDetail> depositDetailList = JSON.parseArray(depositGoodsListJson, GoodsSalesDepositDetail.class);
		if(CommonUtils.isNotEmptyForList(depositDetailList)) {
			salesGoodsList = new ArrayList<>();
			for(GoodsSalesDepositDetail depositDetail : depositDetailList) {
				if(null!=depositDetail.getPickInNumber() && depositDetail.getPickInNumber()>0) {
					GoodsSalesDetail salesDetail = new GoodsSalesDetail();
					salesDetail.setGoodsId(depositDetail.getGoodsId());
					salesDetail.setGoodsCode(depositDetail.getGoodsCode());
					salesDetail.setBarCode(depositDetail.getBarCode());
					salesDetail.setGoodsName(depositDetail.getGoodsName());
					salesDetail.setSalesId(depositDetail.getSalesId());
					salesDetail.setSalesNo(depositDetail.getSalesNo());
					salesDetail.setSalesPrice(depositDetail.getSalesPrice());
					salesDetail.setDealPrice(depositDetail.getDealPrice());
					// Code settings (flag, special code, check flag, expression) are carried over
					// with the identity and price fields.
					salesDetail.setSecurityCodeFlag(depositDetail.getSecurityCodeFlag());
					salesDetail.setUseSrmFlag(depositDetail.getUseSrmFlag());
					salesDetail.setSalesNumber(depositDetail.getPickInNumber());
					salesDetail.setTicketId(depositDetail.getTicketId());
					salesDetail.setBrandId(depositDetail.getBrandId());
					salesDetail.setKindId(depositDetail.getKindId());
					salesDetail.setSpecialBottomCode(depositDetail.getSpecialBottomCode());
					salesDetail.setCheckBottomCode(depositDetail.getCheckBottomCode());
					salesDetail.setCheckRegularExpression(depositDetail.getCheckRegularExpression());
					salesGoodsList.add(salesDetail);
				}
			}
		}
		return salesGoodsList;
	}
}
