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

public class GoodsSalesDetailExtendUtils {
    private static Logger LOG = LogManager.getLogger(GoodsSalesDetailExtendUtils.class);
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
        // Connections are opened only when code checking is enabled. The MySQL connection is
        // opened only when the sales order has a number.
        Connection conn = null;
        Connection mySqlConn = null;		//mysql连接
        String errorMsg = "";
        try {
            //销售单JSON 是否有效
            if (salesInfoJson == null || salesInfoJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退货的商品！"));
            }
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            //销售明细JSON 是否有效
            if (salesDetaisListJson == null || salesDetaisListJson.isEmpty()) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退货的商品明细！"));
            }
            List<GoodsSalesDetail> refundsalesItemList = JSON.parseArray(salesDetaisListJson, GoodsSalesDetail.class);
            if (refundsalesItemList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有需要退货的商品！"));
            }
            // Both settings must allow it before any code check runs. With the defaults ("false"
            // and nocheck) the method returns success without opening a connection. The nocheck
            // comparison ignores case.
            String securityCodeFlag = Global.getPosProperties("security.code.flag","false");//退货防伪码校验标识
            //退货是否需要录入串码校验
            String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
            if("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)){
                User currentUser = (User) Global.getContext("currentUser");
                conn = DataBaseHelper.getLocalH2DBConn();
                //需要退货的数量
                Map<String , Long> goodsNumMap = new HashMap<>();
                Map<String , Long> goodsDepositNumMap = new HashMap<>();
                List<String> goodsIdsList = new ArrayList<>();
                for (GoodsSalesDetail goodsItem : refundsalesItemList) {
                    GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
                    boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(goodsItem.getGoodsId(), goodsItem.getSecurityCodeFlag());
                    // Stored inverted and later copied into each batch request, so the remote
                    // check knows whether system settings apply.
                    goodsItem.setUseSysConfigFlag(!goodsCheckFlag);
                    //防伪码标识为未设置的，需要后台查询
                    if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())){
                        // Only flags "1" and "2" mark a goods as code-checked. Any other value is
                        // resolved from the goods base before filtering. From the checks below,
                        // "1" needs both serial number and security code, while "2" needs only the
                        // security code.
                        goodsIdsList.add(goodsItem.getGoodsId());
                    }
                    // Return quantities are summed per goods id across all lines. Later checks
                    // compare entered codes against this sum, not against a single line's
                    // quantity.
                    Long goodsNum = goodsNumMap.get(goodsItem.getGoodsId());
                    if (null == goodsNum){
                        goodsNum = goodsItem.getSalesReturnNo();
                    }else{
                        goodsNum += goodsItem.getSalesReturnNo();
                    }
                    goodsNumMap.put(goodsItem.getGoodsId() , goodsNum);
                    //寄存
                    if (null != goodsNum && goodsNum > 0 && null != goodsItem.getDepositPojo()){
                        // Deposit is only considered once the running return sum for the goods is
                        // positive. FULL takes the deposit total; any other type takes the deposit
                        // return number. Either value is made non-negative with Math.abs.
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
                        // Only positive deposit amounts are recorded. An empty goodsDepositNumMap
                        // therefore means no line in the whole refund has a deposit.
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
                    // Drops every line whose summed return quantity does not exceed its deposited
                    // quantity. Such goods are fully covered by the deposit and need no codes.
                    // Example: return 3 with deposit 3 gives 0 and the line is dropped; return 5
                    // with deposit 2 gives 3 and the line stays. Negative or missing values count
                    // as 0.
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
                if (CommonUtils.isNotEmptyForList(refundsalesItemList) && CommonUtils.isNotEmptyForList(goodsIdsList)){
                    String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
                    int inIndex = goodsQuerySql.indexOf("{0}");
                    // Counts the '?' markers that come before "{0}", so the goods ids can be bound
                    // at the matching position. If one '?' comes before "{0}", the ids go after
                    // the office id. If "{0}" comes first, they go before it. When the SQL has no
                    // "{0}", the ids are not bound at all.
                    int paramsBefore = inIndex < 0 ? 0 : (int) goodsQuerySql.substring(0, inIndex).chars().filter(c -> c == '?').count();
                    // One '?' per goods id joined by commas: three ids give "?,?,?". Duplicate ids
                    // in goodsIdsList each get their own marker and value.
                    String goodsIdsPlaceholders = String.join(",", Collections.nCopies(goodsIdsList.size(), "?"));
                    goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsPlaceholders);
                    List<Object> queryParams = new ArrayList<>();
                    queryParams.add(currentUser.getOfficeId());
                    if (inIndex >= 0) {
                        // The index is capped at the list size because only the office id is bound
                        // ahead of the ids. A template with two or more '?' before "{0}" therefore
                        // still appends the ids at the end rather than failing.
                        queryParams.addAll(Math.min(paramsBefore, queryParams.size()), goodsIdsList);
                    }
                    // The goods base lookup is scoped to the current user's office id.
                    List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, goodsQuerySql , queryParams.toArray());
                    for (GoodsBase goodsBase : goodsBaseList) {
                        for (GoodsSalesDetail goodsItem : refundsalesItemList) {
                            // Only flags that are still unset are overwritten, so a flag already
                            // on the line takes priority over the goods base value.
                            if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())
                                    && goodsBase.getId().equals(goodsItem.getGoodsId())){
                                goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
                            }
                        }
                    }
                }
                //筛选需要校验串码的退货商品
                List<GoodsSalesDetail> newRefundItemList = new ArrayList<>();
                for (GoodsSalesDetail goodsItem : refundsalesItemList) {
                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())){
                        // Lines with a null or non-positive return quantity need no codes.
                        if (null != goodsItem.getSalesReturnNo() && goodsItem.getSalesReturnNo() > 0) {
                            newRefundItemList.add(goodsItem);
                        }
                    }
                }
                //销售品需校验串码
                if (!newRefundItemList.isEmpty()) {
                    // Without a sales number there is no original order to compare against. The
                    // else branch further down only checks that codes are filled in, then sends
                    // them to the batch check.
                    List<BottomCodeBatchGoodsRequest> goodsList = new ArrayList<>();
                    List<String> goodsIdList = new ArrayList<>();
                    //查询原销售单串码
                    if (!StringUtils.isNullOrEmpty(salesInfo.getSalesNo())){
                        if (null == conn){
                            conn = DataBaseHelper.getLocalH2DBConn();
                        }
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        int total = 0;
                        List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
                        //需要退货的商品的串码
                        Map<String, List<GoodsSalesDetailExtend>> extendMap = selectGoodsSalesDetailExtendList(conn, mySqlConn, salesInfo.getSalesNo() , "refund" , totalRefundExtendList);
                        // A null result leads to the branch that checks entered codes only against
                        // return and deposit quantities, without comparing them to original codes.
                        if (null != extendMap) {
                            boolean checkStrongFlag = true;
                            //不需要强校验
                            if (BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)) {
                                // noStrong skips the already-refunded lookup and the
                                // unused-original test. Special codes are then exempt, and every
                                // unmatched code goes straight to the remote batch check.
                                checkStrongFlag = false;
                            }
                            List<GoodsSalesDetailExtend> notExistsList = new ArrayList<>();
                            Map<String , GoodsSalesDetail> notExistsMap = new HashMap<>();
                            StringBuilder builderInfo = new StringBuilder();
                            StringBuilder builderDepositInfo = new StringBuilder();
                            StringBuilder builder = new StringBuilder();
                            StringBuilder refundBuilder = new StringBuilder();
                            StringBuilder refundDepositBuilder = new StringBuilder();
                            // Lines that carry a ticket id are skipped and never code-checked.
                            for (GoodsSalesDetail goodsItem : newRefundItemList) {
                                //非特卖票
                                if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                                    if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                                        // Entered codes are keyed by goods id and the quantities
                                        // are summed per goods id. Each goods is therefore checked
                                        // once, even when it appears on several lines.
                                        String goodsId = goodsItem.getGoodsId();
                                        //存在相同商品
                                        if (goodsIdList.contains(goodsId)){
                                            continue;
                                        }else{
                                            goodsIdList.add(goodsId);
                                        }
                                        List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
                                        if (CommonUtils.isNotEmptyForList(oriExtendList)) {
                                            //无寄存情况
                                            if (goodsDepositNumMap.isEmpty()){
                                                if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()
                                                        && salesInfo.getGoodsSalesDetailSecurityList().size() >= 1) {
                                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                                                    if (null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()
                                                            && goodsSalesDetailExtendList.size() >= 1) {
                                                        Long goodsNum = goodsNumMap.get(goodsId);
                                                        // Without deposit, the number of entries entered for
                                                        // the goods must equal its summed return quantity,
                                                        // whether or not the entries are complete.
                                                        // Completeness is checked by the loop below.
                                                        // Example: return 2 with three entries is reported
                                                        // right away.
                                                        if (null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()) {
                                                            builderInfo.append(goodsItem.getGoodsName()+",");
                                                            continue;
                                                        }
                                                        // For flag "1" an entry missing either field is
                                                        // incomplete. For flag "2" only a missing security
                                                        // code counts. The first incomplete entry reports
                                                        // the goods once and stops its loop, and entries
                                                        // matched before it keep their used flag.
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
                                                            boolean isValid = false;
                                                            for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
                                                                // An original code that has already matched one
                                                                // entered code is skipped. Two entered codes
                                                                // therefore can never claim the same original code.
                                                                // The flag is set on the objects held in extendMap,
                                                                // and the strong check further down counts on it.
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
                                                            // A code that matches no unused original is looked
                                                            // up among codes already returned for this goods. A
                                                            // match there is reported as already returned
                                                            // instead of as a mismatch.
                                                            if (!isValid) {
                                                                //判断已退回的串码
                                                                if (CommonUtils.isNotEmptyForList(totalRefundExtendList) && checkStrongFlag) {
                                                                    for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
                                                                        if (goodsId.equals(detailExtend.getGoodsId()) && compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(),
                                                                                detailExtend.getSecurityCode())) {
                                                                            isValid = true;
                                                                            // An order type of "deposit" means the code came
                                                                            // back through a deposit. Every other order type is
                                                                            // reported as returned by refund.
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

                                                            salesDetailExtend.setGoodsName(goodsItem.getGoodsName());
                                                            salesDetailExtend.setGoodsId(goodsItem.getGoodsId());
                                                            // Under strong checking, an unmatched code is
                                                            // collected even when it equals the special code.
                                                            // The special-code exemption only applies in the
                                                            // non-strong mode.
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
                                                    } else {
                                                        builderInfo.append(goodsItem.getGoodsName() + ",");
                                                    }
                                                } else {
                                                    builderInfo.append(goodsItem.getGoodsName() + ",");
                                                }
                                            }else{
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
                                                        // With deposit, the complete entries plus the
                                                        // deposited quantity must equal the summed return
                                                        // quantity. Example: return 5 with 2 deposited
                                                        // requires exactly 3 complete entries; 2 or 4
                                                        // entries are reported. Incomplete entries were
                                                        // already dropped, so they do not count toward the
                                                        // total.
                                                        if (goodsNum.intValue() != (newDetailExtendList.size() + goodsDepositNum.intValue())) {
                                                            if ("1".equals(goodsItem.getSecurityCodeFlag())) {
                                                                builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次退货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                            } else {
                                                                builderDepositInfo.append("\n商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次退货需录入的数量为" + (goodsNum - goodsDepositNum) + ";");
                                                            }
                                                            continue;
                                                        } else {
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
                                                            // Replaces the entered list with only the complete
                                                            // entries. The duplicate check further down then
                                                            // sees the filtered list.
                                                            salesInfo.getGoodsSalesDetailSecurityList().put(goodsId,newDetailExtendList);
                                                        }
                                                    }else {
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
                                                            // A special code still counts toward the entered
                                                            // quantity but is not sent for remote checking.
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
                                                        builderInfo.append(goodsItem.getGoodsName()+",");
                                                    }
                                                    // The original order has no codes for this goods, so
                                                    // nothing can be compared locally. Complete entries
                                                    // are kept, and those that are not special codes are
                                                    // sent to the remote batch check.
                                                    salesInfo.getGoodsSalesDetailSecurityList().put(goodsId,newDetailExtendList);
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
                            // The order of reports is fixed: incomplete entries, then quantity
                            // mismatches, then codes already returned, then mismatches with the
                            // original. substring removes the last separator, which is a trailing
                            // comma here and a trailing ';' below.
                            if (builderInfo.length() > 0) {
                                return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                            }
                            if (builderDepositInfo.length() > 0){
                                return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写异常：\n" + builderDepositInfo.substring(0, builderDepositInfo.length() - 1)));
                            }
                            if (refundBuilder.length() > 0 || refundDepositBuilder.length() > 0){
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
                                    for (GoodsSalesDetailExtend detailExtend : notExistsList) {
                                        List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(detailExtend.getGoodsId());
                                        // Every entry here belongs to a goods whose original code
                                        // list was non-empty, because entries are only added on
                                        // that path, so the list cannot be null. A mismatch is
                                        // reported only while some original code of that goods is
                                        // still unused. Once all originals were matched, the
                                        // leftover entered codes get no local error and go on to
                                        // the remote batch check.
                                        long count = oriExtendList.stream().filter(v -> !v.getUsedFlag()).count();
                                        if (count > 0) {
                                            builder.append(detailExtend.getGoodsName() + "【" + detailExtend.getSecurityCode() + "】\n");
                                        }
                                    }
                                }
                                //若无提示，则直接判断远程
                                if (builder.length() == 0) {
                                    // Unmatched codes are grouped per goods id, one batch request
                                    // per goods. notExistsMap supplies the line that provides
                                    // barcode, brand and system flag.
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

                            // A mismatch with the original ends the check before any remote
                            // request is made.
                            if (builder.length() > 0) {
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码和原单不一致：\n" + builder));
                            }
                        }else{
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
                                                // total is reset for each goods. It counts every
                                                // entry with at least one field filled, while
                                                // newDetailExtendList holds only complete entries.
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
                                                    // Here any recorded deposit, which is always
                                                    // positive, switches to the deposit comparison.
                                                    // Without a deposit, complete entries must equal the
                                                    // return quantity.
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
                                                    builder.append(goodsItem.getGoodsName() + ",");
                                                }
                                                // The entered list is replaced with the complete
                                                // entries even when some were incomplete. The
                                                // completeness error is returned after the loop.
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

                            if (builder.length() > 0) {
                                return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写不完整：\n" + builder.substring(0, builder.length() - 1)));
                            }

                            if (builderInfo.length() > 0) {
                                return JSON.toJSONString(JsonResultFactory.error("下方商品的序列号或防伪码填写异常：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
                            }
                        }
                    }else{
                        // No sales number: the entry count must equal the return quantity and
                        // every entry must be complete. Then the codes that are not special go to
                        // the batch check.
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
                        // Duplicate check across all checked goods in this refund. It runs after
                        // the per-goods checks, so it sees the filtered lists stored above.
                        Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                        for (GoodsSalesDetail goodsItem : newRefundItemList) {
                            //非特卖票
                            if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
                                if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
                                    List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
                                    if (CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)) {
                                        // Only flag "2" goods with rule dispatch content get their
                                        // verify settings filled in. The special code set here
                                        // replaces any earlier value before the duplicate check
                                        // reads it.
                                        if ("2".equals(goodsItem.getSecurityCodeFlag())){
                                            PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(goodsItem.getGoodsId());
                                            if (null != dispatchContent){
                                                BottomCodeValidityConfig validityConfig = Global.getBottomCodeValidityConfigByBrandMerchantId(dispatchContent.getBrandMerchantId(),"bottom_code_validity");
                                                goodsSalesDetailExtendList.forEach(v -> {
                                                    v.setCheckBottomCode(dispatchContent.getCheckBottomCode());
                                                    v.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
                                                    v.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
                                                    // A non-empty validity config turns checking on with
                                                    // that mode, except NOCHECK, which turns it off. A
                                                    // missing config turns checking off and sets the
                                                    // mode to NOCHECK.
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
                            for (List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()) {
                                for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
                                    if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())){
                                        //特殊码不验证
                                        if (!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) &&
                                                salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())){
                                            // Special codes may repeat. The special comparison
                                            // ignores case, but the duplicate test uses exact
                                            // string equality.
                                            continue;
                                        }
                                        // The first occurrence is recorded. Each later occurrence
                                        // is reported once per repeat, so a code entered three
                                        // times appears twice.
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
                    // The batch check runs only after every local check passed. Its return value
                    // is not read; an ArmException from it ends in the catch below.
                    if (CommonUtils.isNotEmptyForList(goodsList)) {
                        //批量校验商品防伪码
                        BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                        batchRequest.setGoodsList(goodsList);
                        batchRequest.setShopId(currentUser.getOfficeId());
                        batchRequest.setRefundFlag(true);
                        checkBatchValidBottomCodeByPos(batchRequest);
                    }
                }
            }
            // Also returned when checking is disabled or no returned line needs codes.
            return JSON.toJSONString(JsonResultFactory.success("校验退货罐底码成功"));
        } catch (ArmException e){
            // ArmException yields a success result carrying the message and the WEAK mode name,
            // not an error.
            return JSON.toJSONString(JsonResultFactory.success(e.getMessage() , RuleDispatchVerifyModeEnum.WEAK.name()));
        }catch (Exception e) {
            // Any other exception is logged and turned into an error result with its message. The
            // message may be null.
            errorMsg = e.getMessage();
            LOG.error("校验退货罐底码失败！", e);
        } finally {
            // Both connections are closed on every path, including the early returns. Either may
            // still be null when checking was skipped.
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error(errorMsg));
    }
}
