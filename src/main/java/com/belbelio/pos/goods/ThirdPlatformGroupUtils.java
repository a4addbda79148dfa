/*
 * Verifies third-party group-buying vouchers at the POS and turns each one into local records:
 * issued tickets, a goods sale with an optional deposit, or sold service cards. douVerify works in
 * a fixed order. It validates the request, builds exchange records, commits them with status "1",
 * calls the platform's verify API, then runs verifyTicket, verifyGoods or verifyServiceCard for
 * each confirmed certificate and marks its record "2". retryCommon, batchRetryVerify and
 * groupCancelVerify settle records left at "1", and douCancelVerify reverses a "2" record. Work
 * uses a local H2 connection and a MySQL connection, with the current user read from Global
 * context.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.GrpExtErrorMsg;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.goods.service.GrpExtErrorMsgService;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.dto.VerifyResultDto;
import com.belbelio.pos.goods.entity.GrpExtProdDef;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.goods.enums.BottomCodeVerifyModeEnum;
import com.belbelio.pos.goods.enums.GroupVerifyTypeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.goods.pojo.dou.CombinationPackageGroupDef;
import com.belbelio.pos.goods.pojo.dou.DouVerifyDepositShop;
import com.belbelio.pos.goods.pojo.dou.DouVerifyPrepareCertificate;
import com.belbelio.pos.goods.pojo.dou.DouVerifyRequest;
import com.belbelio.pos.goods.pojo.dou.DouVerifyRqItem;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.service.CombinationPackageDetailDef;
import com.belbelio.pos.service.ServiceCardDef;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.StringJoiner;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.GoodsDepositLimit;
import com.belbelio.pos.deposit.GoodsDepositLimitByCode;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.exchange.pojo.CheckExchangeSalesPojo;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.service.SysParam;
import java.math.RoundingMode;
import org.apache.commons.beanutils.BeanUtils;
import com.belbelio.pos.goods.entity.GrpExtProdDefDetail;
import com.belbelio.pos.promotion.GoodsTicketClassify;
import com.belbelio.pos.promotion.GoodsTicketRel;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import java.util.Comparator;
import java.util.function.Function;
import org.apache.commons.compress.utils.Lists;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.service.CombinationPackageDef;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import com.belbelio.pos.goods.enums.TicketSendBusinessEnum;
import com.belbelio.pos.service.MsCardTypeDef;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.service.ServiceCardGoodsReal;
import com.belbelio.pos.service.ServiceCardNotice;
import com.belbelio.pos.service.ServiceCardWholeLogConstant;
import com.belbelio.pos.service.ServiceGoodsGroupReal;
import com.belbelio.pos.service.ServiceGoodsReal;
import com.belbelio.pos.service.ServiceUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import com.belbelio.common.model.Page;
import com.belbelio.pos.goods.pojo.dou.VerifyCond;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import java.util.Arrays;
import com.belbelio.pos.goods.service.GrpExtExchangeService;

public class ThirdPlatformGroupUtils {

    private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);

    /**
     * Asks the platform's prepare API what a voucher code would redeem. It then adds local stock
     * quantities and bottom-code data to the returned items and returns them inside a JSON success
     * result. Every path returns a JSON string. Any exception, including a stock query failure, is
     * logged and replaced by the generic failure message at the end. The MySQL connection opened
     * here is used only for the error-message lookup and is closed in finally on every path.
     */
    public static String verifyPrepare(String verifyCode,String platformType){
        // Checked before any connection is opened, so an offline POS gets an immediate error
        // without touching either database.
        if(!Global.networkCheck()){
            return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
        }

        Connection mySqlConn = null;
        try {
            // MySQL is needed only when the API head reports a failure, to map the returned code
            // to a configured message. It is still opened up front and closed in finally.
            mySqlConn = DataBaseHelper.getMysqlConn();
            // The platform key from the caller picks both the description used to prefix messages
            // and the prepare endpoint name handed to HttpClientUtils.
            PlatformTypeEnum platform = PlatformTypeEnum.getByKey(platformType);
            String desc = platform.getDesc();
            String serviceApi = platform.getPrepareApi();


            if (StringUtils.isBlank(verifyCode)) {
                return JSON.toJSONString(JsonResultFactory.error(desc+"团购券码不能为空！"));
            }

            // The map is created with capacity 1 and grows as the four parameters are added: the
            // code, the store, the channel and a fixed version tag.
            Map<String, String> paramIn = new HashMap<>(1);
            paramIn.put("verifyCode", verifyCode);

            // The office id comes from the logged-in user in Global context, so the prepare call
            // is scoped to the store running this POS rather than to anything in the request.
            User currentUser = (User) Global.getContext("currentUser");
            String officeId = currentUser.getOfficeId();
            paramIn.put("officeId",officeId);
            paramIn.put("channel",platform.getKey());
            paramIn.put("version","V1");

            String resultInter = HttpClientUtils.postMethod(serviceApi, paramIn);
            BodyContext<JSONObject> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<JSONObject>>() {});

            // There are two failure levels. The package head carries the call-level code, where
            // anything other than "0000" counts as failure. The body then carries its own status,
            // where any nonzero value counts as failure.
            String returnCode = pkg.getPackageHead().getReturnCode();
            String returnMsg = pkg.getPackageHead().getReturnMsg();
            if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                LOG.error("调用"+desc+"验券准备接口失败："+returnCode,returnMsg);
                // The raw code and message are matched against the configured error table for this
                // platform. The lookup result travels as the error's data, so the client can show
                // a mapped explanation next to the raw message.
                GrpExtErrorMsg extErrorMsg = GrpExtErrorMsgService.getByPlatformTypeAndCode(mySqlConn, platformType, returnCode, returnMsg);
                return JSON.toJSONString(JsonResultFactory.error(returnMsg,extErrorMsg));
            }

            JSONObject jsonObject = pkg.getPackageBody();

            // A nonzero status returns the body's failReason as the message and its errorMsg field
            // parsed into GrpExtErrorMsg. If status is missing, unboxing throws and the generic
            // failure message is returned instead.
            Integer status = jsonObject.getInteger("status");
            if(status!=0){
                GrpExtErrorMsg errorMsg = JSON.parseObject(jsonObject.getString("errorMsg"),GrpExtErrorMsg.class);
                return JSON.toJSONString(JsonResultFactory.error(jsonObject.getString("failReason"),errorMsg));
            }

            // rsItemList is changed in place by the two fill steps below. The array returned to
            // the caller therefore already carries quantity fields and bottom-code data on its
            // nested nodes.
            JSONArray jsonArray = jsonObject.getJSONArray("rsItemList");

            // fillGoodsInvCtrl rethrows SQLException from the H2 query. A stock lookup failure
            // therefore ends in the generic failure result rather than returning items without
            // quantities.
            fillGoodsInvCtrl(jsonArray);

            fillGoodsUseSrm(jsonArray);

            return JSON.toJSONString(JsonResultFactory.success("核销准备成功", jsonArray));
        } catch (Exception e) {
            LOG.error("核销准备失败", e);
        }finally {
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("核销准备失败"));
    }

    /**
     * Runs GoodsBottomCodeUtils.setBottomCodeByDetail on every item, but only when at least one
     * item yields a goods id. The id set only decides whether the loop runs and is not passed on.
     * Empty or null input returns at once.
     */
    private static void fillGoodsUseSrm(JSONArray jsonArray) {

        if(CommonUtils.isEmptyForList(jsonArray)){
            return;
        }

        Set<String> goodsIdSet = getGoodsIdSet(jsonArray);
        if(CollectionUtils.isEmpty(goodsIdSet)){
            return;
        }
        for (Object o : jsonArray) {
            JSONObject item = (JSONObject)o;
            GoodsBottomCodeUtils.setBottomCodeByDetail(item);
        }
    }

    /**
     * Collects distinct goods ids from the three item shapes the prepare API returns. Subtype "G"
     * keeps the id in detail.id. "GP" keeps one goodsId per subDetailList entry. "GC" keeps
     * combinationPackageGoodsId two levels down, in subDetailList[].optionalDetailList[]. Blank
     * ids and other subtypes add nothing. Fields are cast straight to JSONObject/JSONArray, so a
     * field of another type throws ClassCastException.
     */
    private static Set<String> getGoodsIdSet(JSONArray jsonArray) {
        Set<String> goodsIdSet = new HashSet<>();
        for (Object o : jsonArray) {
            JSONObject item = (JSONObject)o;

            Object entitySubType = item.get("entitySubType");
            Object detail = item.get("detail");
            Object subDetailList = item.get("subDetailList");

            // Single goods: the id sits on the detail object. An item marked "G" without a detail
            // contributes nothing.
            if("G".equals(entitySubType) && detail!= null){
                JSONObject detailObj = (JSONObject)detail;
                String goodsId = detailObj.getString("id");
                if(StringUtils.isNotBlank(goodsId)){
                    goodsIdSet.add(goodsId);
                }
            }

            // Package goods: each sub-detail line names one goods. The HashSet drops ids repeated
            // across lines or items.
            if("GP".equals(entitySubType) && subDetailList!= null){
                JSONArray subDetailListArray = (JSONArray)subDetailList;
                if(CommonUtils.isNotEmptyForList(subDetailListArray)){
                    for (Object subDetail : subDetailListArray) {
                        JSONObject subDetailObj = (JSONObject)subDetail;
                        String goodsId = subDetailObj.getString("goodsId");
                        if(StringUtils.isNotBlank(goodsId)){
                            goodsIdSet.add(goodsId);
                        }
                    }
                }
            }

            // Combination package: ids live in each group's optional detail list. Groups without
            // such a list are skipped.
            if ("GC".equals(entitySubType)) {
                JSONArray list = item.getJSONArray("subDetailList");
                if (null != list) {
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject json = (JSONObject) list.get(i);
                        JSONArray array = json.getJSONArray("optionalDetailList");
                        if (null != array) {
                            for (int j = 0; j < array.size(); j++) {
                                JSONObject subDetailObj = (JSONObject) array.get(j);
                                String goodsId = subDetailObj.getString("combinationPackageGoodsId");
                                if (StringUtils.isNotBlank(goodsId)) {
                                    goodsIdSet.add(goodsId);
                                }
                            }
                        }
                    }
                }
            }
        }
        return goodsIdSet;
    }

    /**
     * Writes a quantity field onto the same JSON nodes that getGoodsIdSet reads, using
     * goodsQuantityMap and 0 when an id has no stock row. For "G" and "GP" nodes the quantity is
     * set to 0 first, so a node with a blank id still ends with 0. "GC" nodes with a blank id get
     * no quantity field at all.
     */
    private static void fillQuantity(JSONArray jsonArray, Map<String, Long> goodsQuantityMap) {
        for (Object o : jsonArray) {
            JSONObject item = (JSONObject)o;

            Object entitySubType = item.get("entitySubType");
            Object detail = item.get("detail");
            Object subDetailList = item.get("subDetailList");

            if("G".equals(entitySubType) && detail!= null){
                JSONObject detailObj = (JSONObject)detail;
                // The reset overwrites any quantity already present, so a blank-id detail still
                // shows 0.
                detailObj.put("quantity", 0L);
                String goodsId = detailObj.getString("id");
                if(StringUtils.isNotBlank(goodsId)){
                    Long quantity = 0L;
                    // Ids with no stock row for this office default to 0. The map cannot hold null
                    // values because it is built with Collectors.toMap.
                    if(goodsQuantityMap.containsKey(goodsId)){
                        quantity = goodsQuantityMap.get(goodsId);
                    }
                    detailObj.put("quantity", quantity);
                }
            }

            if("GP".equals(entitySubType) && subDetailList!= null){
                JSONArray subDetailListArray = (JSONArray)subDetailList;
                if(CommonUtils.isNotEmptyForList(subDetailListArray)){
                    for (Object subDetail : subDetailListArray) {
                        JSONObject subDetailObj = (JSONObject)subDetail;
                        subDetailObj.put("quantity", 0L);
                        String goodsId = subDetailObj.getString("goodsId");
                        if(StringUtils.isNotBlank(goodsId)){
                            Long quantity = 0L;
                            if(goodsQuantityMap.containsKey(goodsId)){
                                quantity = goodsQuantityMap.get(goodsId);
                            }
                            subDetailObj.put("quantity", quantity);
                        }
                    }
                }
            }

            if ("GC".equals(entitySubType)) {
                JSONArray list = item.getJSONArray("subDetailList");
                if (null != list) {
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject json = (JSONObject) list.get(i);
                        JSONArray array = json.getJSONArray("optionalDetailList");
                        if (null != array) {
                            for (int j = 0; j < array.size(); j++) {
                                JSONObject subDetailObj = (JSONObject) array.get(j);
                                String goodsId = subDetailObj.getString("combinationPackageGoodsId");
                                if (StringUtils.isNotBlank(goodsId)) {
                                    Long quantity = 0L;
                                    if(goodsQuantityMap.containsKey(goodsId)){
                                        quantity = goodsQuantityMap.get(goodsId);
                                    }
                                    subDetailObj.put("quantity", quantity);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up local stock for every goods id in the prepare result and writes it back as quantity
     * through fillQuantity. The id list is inlined into a named SQL template in place of {0},
     * while the office id is a bound parameter. Empty input, or input with no ids, returns without
     * opening a connection. An SQLException is logged and rethrown, and the H2 connection is
     * closed on every path.
     */
    private static void fillGoodsInvCtrl(JSONArray jsonArray) throws SQLException {

        if(CommonUtils.isEmptyForList(jsonArray)){
            return;
        }

        Set<String> goodsIdSet = getGoodsIdSet(jsonArray);
        if(CollectionUtils.isEmpty(goodsIdSet)){
            return;
        }

        // each id becomes a quoted SQL literal, with embedded quotes doubled
        String goodsIdArray = "";
        // Ids are joined with commas. For example, the ids a and b'c become 'a','b''c'. The order
        // follows HashSet iteration and is not significant for an IN list.
        for (String goodsId : goodsIdSet) {
            if (StringUtils.isNotBlank(goodsIdArray)) {
                goodsIdArray += ",";
            }
            goodsIdArray += ("'" + goodsId.replace("'", "''") + "'");
        }

        List<GoodsInvCtrl> goodsInvCtrlList = null;
        User currentUser = (User) Global.getContext("currentUser");
        Connection conn = null;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            String sql = DataBaseHelper.getSql("GoodsInvCtrlQuantity.query");
            // The template's {0} receives the whole parenthesised list, for example ('a','b''c').
            sql = sql.replace("{0}", "(" + goodsIdArray + ")");
            goodsInvCtrlList = DataBaseHelper.queryAll(conn, GoodsInvCtrl.class, sql, new Object[]{currentUser.getOfficeId()});

            if (CommonUtils.isNotEmptyForList(goodsInvCtrlList)) {
                // Collectors.toMap throws IllegalStateException on a repeated goods id and
                // NullPointerException on a null quantity. The query must therefore return one row
                // per goods, each with a value.
                Map<String, Long> goodsQuantityMap = goodsInvCtrlList.stream().collect(Collectors.toMap(GoodsInvCtrl::getGoodsId,GoodsInvCtrl::getQuantity));
                // When no stock rows come back, fillQuantity is skipped entirely. Items then carry
                // no quantity field at all rather than 0.
                fillQuantity(jsonArray,goodsQuantityMap);
            }

        } catch (SQLException e) {
            LOG.error("查询商品库存信息失败：",e);
            throw e;
        } finally {
            try {
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：",e);
            }
        }

    }


    /**
     * 美团、抖音、快手 团购券 核销
     *
     * @param verifyDataJSON 核销请求数据
     * @return 核销结果 JSON
     */
    public static String douVerify(String verifyDataJSON) {
        // Redeems exactly one verify item. It validates the request, checks duplicates and the
        // per-member limit, builds exchange records per certificate through the preVerify*
        // methods, and commits them with status "1". It then calls the platform's verify API and
        // runs the matching verify* method for each certificate the platform confirmed. Every
        // checked failure returns a JSON error. Thrown exceptions roll back both connections and
        // are reported with their message.
        Connection connH2DB = null;
        Connection mySqlConn = null;
        // Holds the caught exception's message, so the single failure return at the end can
        // include it after finally has closed the connections.
        String errorMsg = "";
        try {
            // 进行非空校验以及数据有效性校验
            if(!Global.networkCheck()){
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能核销优惠券！"));
            }
            // A blank payload is refused before parsing. Malformed JSON instead throws inside
            // parseObject and ends in the generic failure with the parser's message.
            if (StringUtils.isBlank(verifyDataJSON)) {
                return JSON.toJSONString (JsonResultFactory.error("校验数据不存在！"));
            }
            DouVerifyRequest verifyData = JSON.parseObject(verifyDataJSON, DouVerifyRequest.class);
            // 门店Id
            String officeId = verifyData.getOfficeId();
            // 会员Id
            String memberId = verifyData.getMemberId();
            // 导购员Id
            String guiderId = verifyData.getGuiderId();
            // 核销请求数据项列表
            List<DouVerifyRqItem> verifyItems = verifyData.getVerifyItems();
            // 团购平台类型
            String platformType = verifyData.getPlatformType();
            // The platform is resolved before the field checks, so every later message can start
            // with its description.
            PlatformTypeEnum platform = PlatformTypeEnum.getByKey(platformType);
            String desc = platform.getDesc();
            if (StringUtils.isBlank(officeId)) {
                return JSON.toJSONString(JsonResultFactory.error("门店Id为空！"));
            }
            if (StringUtils.isBlank(memberId)) {
                return JSON.toJSONString(JsonResultFactory.error("会员Id为空！"));
            }
            if (CollectionUtils.isEmpty(verifyItems)) {
                return JSON.toJSONString(JsonResultFactory.error("核销信息为空！"));
            }
            // Only one verify item is supported. More than one is refused as a cart order, and the
            // whole verification runs in the else branch.
            if(verifyItems.size( ) > 1){
                return JSON.toJSONString(JsonResultFactory.error("当前不支持购物车订单！"));
            } else {
                // The member is read through MsMemberUtils' cache. It is passed to every
                // preVerify* and verify* call as the owner of the records, tickets and cards
                // created.
                MsMemberDef msMemberDef = MsMemberUtils.getMemberByIdWithCache(memberId);
                DouVerifyRqItem verifyItem = verifyItems.get(0);
                // verifyCount is how many redemptions this request asks for. certificates is the
                // list from the prepare step, used from index 0 upward.
                int verifyCount = verifyItem.getVerifyCount();
                List<DouVerifyPrepareCertificate> certificates = verifyItem.getCertificates();
                if(CommonUtils.isEmptyForList(certificates)){
                    return JSON.toJSONString (JsonResultFactory.error(desc+"团购券验券信息不存在"));
                }
                //提货券的核销逻辑
                if(null!=verifyItem.getGrouponType()&& verifyItem.getGrouponType()==7){
                    if(verifyCount!=verifyItem.getPickupTicketBuyNumber()){
                        return JSON.toJSONString (JsonResultFactory.error("提货券核销数量必须等于可核销数量"));
                    }
                }else{
                    // 验证核销数量
                    if(verifyCount > certificates.size()){
                        return JSON.toJSONString(JsonResultFactory.error("请勿重复核销，核销结果正在确认中，请稍后重试。"));
                    }
                }
                // 核销数量
                if (null == verifyItem.getNumber()){
                    verifyItem.setNumber(1);
                }
                // 获取当前登录人员
                User currentUser = (User) Global.getContext("currentUser");
                String date = Global.getCurDateTime();
                // Both connections are opened only after the cheap validation above, so rejected
                // requests never touch a database.
                connH2DB = DataBaseHelper.getLocalH2DBConn();
                mySqlConn = DataBaseHelper.getMysqlConn();

                // The shift-cycle check must return the literal CHECK_SUCCESS. Anything else is
                // passed back to the caller unchanged as the whole response.
                String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
                if(!sRet.equals("CHECK_SUCCESS")){
                    return sRet;
                }


                // The configured group-buy product is looked up by the id the client sent. A
                // missing row means the configuration is gone or disabled, and the request stops
                // before anything is written.
                GrpExtProdDef grpExtProdDef = DataBaseHelper.queryOne(mySqlConn, GrpExtProdDef.class, "grpExtProd.queryById", verifyItem.getExtProdDefId());
                if(grpExtProdDef == null){
                    return JSON.toJSONString(JsonResultFactory.error(desc + "商品配置异常，该配置不存在或已经失效"));
                }
                //判断商品对应的促销品id
                fillGoodsIdForPrm(connH2DB, mySqlConn, Collections.singletonList(grpExtProdDef));

                // exSql and otherExchangeList are reused later when results are reloaded. Each
                // platform chooses its own duplicate-lookup SQL, keyed by the identifier it uses
                // for certificates.
                String exSql;
                List<GrpExtProdExchange> otherExchangeList;

                    // 美团核销是否判断不可超过100张
                    if (platform.isMeiTuan()) {
                        // The limit of 100 certificates per request applies only on this platform.
                        if (verifyCount > 100) {
                            return JSON.toJSONString(JsonResultFactory.error("验券数量, 不可多于100个"));
                        }

                        // Encrypted codes are de-duplicated, and the same quoted IN list fills
                        // both {0} and {1} of the template.
                        List<String> preCertificateIdList = certificates.stream().map(DouVerifyPrepareCertificate::getEncryptedCode).distinct().collect(Collectors.toList());
                        // 判断签名券码核销数量：本次核销的数量 + 已经核销的数量
                        exSql = DataBaseHelper.getSql("grpExtExchange.query.extCertificateIds");
                        exSql = exSql.replace("{0}", PosUtils.buildInCondByList(preCertificateIdList)).replace("{1}", PosUtils.buildInCondByList(preCertificateIdList));

                    } else if (platform.isDouYin()) {
                        // On the isDouYin platform, existing records are found by pre-certificate
                        // id. The list is not de-duplicated here.
                        List<String> preCertificateIdList = certificates.stream().map(DouVerifyPrepareCertificate::getPreCertificateId).collect(Collectors.toList());
                        exSql = DataBaseHelper.getSql("grpExtExchange.query.precertificateIds");
                        exSql = exSql.replace("{0}", PosUtils.buildInCondByList(preCertificateIdList));
                    } else if (platform.isKuaiShou()) {
                        // On the isKuaiShou platform, existing records are found by encrypted
                        // code.
                        List<String> extEncryptedCodeList = certificates.stream().map(DouVerifyPrepareCertificate::getEncryptedCode).collect(Collectors.toList());
                        exSql = DataBaseHelper.getSql("grpExtExchange.query.extEncryptedCodes");
                        exSql = exSql.replace("{0}", PosUtils.buildInCondByList(extEncryptedCodeList));
                    } else {
                        // Any other platform key aborts with ArmException, which leads to a
                        // rollback and a failure response.
                        throw new ArmException("团购平台类型异常");
                    }
                    // The rows returned are existing exchange records for the same certificates.
                    // Which statuses count as existing is decided by the stored SQL.
                    otherExchangeList = DataBaseHelper.queryAll(mySqlConn, GrpExtProdExchange.class, exSql);
                    if (CommonUtils.isNotEmptyForList(otherExchangeList)) {
                        // The first record's timesCount is taken as the number of redemptions
                        // allowed for these certificates.
                        Integer timesCount = otherExchangeList.get(0).getTimesCount();

                        // Without a times count, any earlier record blocks the request, and the
                        // message lists every found exchange id joined by commas.
                        if(null == timesCount){
                            String exchangeIds = otherExchangeList.stream().map(GrpExtProdExchange::getId).collect(Collectors.joining(","));
                            return JSON.toJSONString(JsonResultFactory.error("请勿重复核销，核销单号：[" + exchangeIds +"],"
                                    + "请查看核销单据状态，如果失败请重试或者取消核销单据后再进行核销"));
                        }

                        // For multi-use certificates, existing records plus this request may not
                        // exceed timesCount. For example, timesCount 5 with 3 records and
                        // verifyCount 3 gives 5 < 6 and is refused. The ids are joined with no
                        // separator in this message.
                        if(timesCount < (otherExchangeList.size() + verifyCount)){
                            String collect = otherExchangeList.stream().map(it -> it.getId()).collect(Collectors.joining());
                            return JSON.toJSONString(JsonResultFactory.error("请勿重复核销，核销结果正在确认中，请稍后重试，核销单号：" + collect));
                        }

                        // Even within the limit, a certificate whose serial number already appears
                        // on an earlier record counts as a repeat and refuses the request.
                        List<Integer> collect = otherExchangeList.stream().map(GrpExtProdExchange::getSerialNumber).filter(Objects::nonNull).collect(Collectors.toList());

                        long count = certificates.stream().filter( it-> collect.contains(it.getSerialNumber())).count();
                        if(count>0){
                            String exchangeIds = otherExchangeList.stream().map(GrpExtProdExchange::getId).collect(Collectors.joining(","));
                            return JSON.toJSONString(JsonResultFactory.error("请勿重复核销，核销单号：[" + exchangeIds +"],"
                                    + "请查看核销单据状态，如果失败请重试或者取消核销单据后再进行核销。"));
                        }

                    }
                // An ExField2 greater than 0 turns on a per-member cap for this product. ExField1
                // may hold a times-card multiplier.
                if (null != grpExtProdDef.getExField2() && grpExtProdDef.getExField2() > 0) {
                    // 已核销数量
                    BigDecimal bigDecimal = (BigDecimal)DataBaseHelper.queryOneColumn(mySqlConn, "grpExtProdExchange.useLimitCount",
                            platformType, grpExtProdDef.getId(), memberId);
                    // The sum of what this member already redeemed for this platform and product
                    // comes back as BigDecimal. A null result means 0.
                    long useCount = 0;
                    if (null != bigDecimal) {
                        useCount = bigDecimal.longValue();
                    }

                    int count = 1;

                    // A non-numeric ExField1 is logged and the multiplier stays 1, so the cap
                    // falls back to ExField2 alone.
                    try{
                        if(StringUtils.isNotEmpty(grpExtProdDef.getExField1())){
                            count = Integer.parseInt(grpExtProdDef.getExField1());
                        }

                    }catch (Exception e){
                        LOG.error("次卡次数转换失败：{}", grpExtProdDef.getId());
                    }

                    // Remaining = ExField2 × multiplier − used. For example, ExField2 2, ExField1
                    // "3" and 4 used leave 2, so verifyCount 3 is refused with the message built
                    // below. The product is cast to long before the subtraction.
                    long remainCount = (long) grpExtProdDef.getExField2() * count - useCount;

                    StringJoiner joiner = new StringJoiner("");
                    joiner.add("当前会员限制核销数量：" + grpExtProdDef.getExField2());

                    // The times-card wording is added only for the product type code listed for
                    // each platform. The limit check itself applies to every product type.
                    if(PlatformTypeEnum.isMeiTuan(platformType) && "3".equals(grpExtProdDef.getExtProductType())){
                        joiner.add("，次卡数量：" + count).add("，次卡总核销数量：" + grpExtProdDef.getExField2() * count);
                    }else if(PlatformTypeEnum.isDouYin(platformType) && "15".equals(grpExtProdDef.getExtProductType())){
                        joiner.add("，次卡数量：" + count).add("，次卡总核销数量：" + grpExtProdDef.getExField2() * count);
                    }else if(PlatformTypeEnum.isKuaiShou(platformType) && "21".equals(grpExtProdDef.getExtProductType())){
                        joiner.add("，次卡数量：" + count).add("，次卡总核销数量：" + grpExtProdDef.getExField2() * count);
                    }

                    // A negative remainder is shown as 0 in the message but compared as it is, so
                    // it always refuses.
                    joiner.add("，剩余可核销数量：" + (remainCount < 0 ? 0 : remainCount)).add("，当前核销数量：" + verifyCount);

                    if(remainCount < verifyCount){
                        return JSON.toJSONString(JsonResultFactory.error(joiner.toString()));
                    }
                }
                // These lists are filled from the verify* results after the platform confirms, and
                // all end up in the success response.
                List<GoodsTicket> sendTicketList = new ArrayList<>();
                List<ServiceCardDef> serviceCardDefList = new ArrayList<>();
                List<GrpExtProdExchange> exchangeList = new ArrayList<>();
                List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();

                // otherContext carries per-request counters keyed "T_<ticket class id>" and
                // "S_<card type id>". Member limits therefore also count certificates handled
                // earlier in this same loop.
                Map<String, Integer> otherContext = new HashMap<>();
                //提货券时，多次核销一次只验一次券码
                int count=verifyCount;
                // Groupon type 7 on the isDouYin platform processes only the first certificate,
                // however many pickups were requested.
                if (PlatformTypeEnum.isDouYin(platformType) && null!= verifyItem.getGrouponType()&& verifyItem.getGrouponType()==7){
                    count=1;
                }

                // depositMap collects, per goods id, how many units the client asked to leave on
                // deposit. Lines naming the same goods are summed.
                Map<String, Integer> depositMap = new HashMap<>();
                // Deposits are only collected for goods products. Ticket and service-card products
                // leave the map empty.
                if("G".equals(grpExtProdDef.getEntityType())) {
                    if ("G".equals(grpExtProdDef.getEntitySubType())) {
                        // Single goods: detail lines are keyed by their id, and the allowed
                        // deposit is goodsCount × verifyCount × product number, with number
                        // defaulting to 1.
                        List<CombinationPackageDetailDef> detailList = verifyData.getVerifyItems().get(0).getDetailList();
                        for (CombinationPackageDetailDef detailDef : detailList) {
                            if (detailDef.getDepositNumber() != null && detailDef.getDepositNumber() > 0) {
                                Integer number = grpExtProdDef.getNumber();
                                if(null == number){
                                	number = 1;
                                }
                                //设置的寄存数量*次卡数量*核销数量
                                if (detailDef.getGoodsCount()*verifyCount*number < detailDef.getDepositNumber()) {
                                    throw new ArmException("寄存数量大于核销商品数量："+detailDef.getName());
                                }
                                if (depositMap.containsKey(detailDef.getId())) {
                                    depositMap.put(detailDef.getId(), detailDef.getDepositNumber() + depositMap.get(detailDef.getId()));
                                } else {
                                    depositMap.put(detailDef.getId(), detailDef.getDepositNumber());
                                }
                            }
                        }
                    } else if ("GP".equals(grpExtProdDef.getEntitySubType())) {
                        // Package goods: lines are keyed by goodsId, and the limit is goodsCount ×
                        // verifyCount, without the product number.
                        List<CombinationPackageDetailDef> detailList = verifyData.getVerifyItems().get(0).getDetailList();
                        for (CombinationPackageDetailDef detailDef : detailList) {
                            if (detailDef.getDepositNumber() != null && detailDef.getDepositNumber() > 0) {
                                if (detailDef.getGoodsCount()*verifyCount  < detailDef.getDepositNumber()) {
                                    throw new ArmException("寄存数量大于核销商品数量："+detailDef.getName());
                                }
                                if (depositMap.containsKey(detailDef.getGoodsId())) {
                                    depositMap.put(detailDef.getGoodsId(), detailDef.getDepositNumber() + depositMap.get(detailDef.getGoodsId()));
                                } else {
                                    depositMap.put(detailDef.getGoodsId(), detailDef.getDepositNumber());
                                }
                            }
                        }
                    } else if ("GC".equals(grpExtProdDef.getEntitySubType())) {
                        //套餐分组只有可选商品才可以寄存
                        List<CombinationPackageGroupDef> groupDefList = verifyData.getVerifyItems().get(0).getGroupDefList();
                        for(CombinationPackageGroupDef groupDef :groupDefList){
                            //这里只对可选商品进行操作
                            if(CommonUtils.isEmptyForList(groupDef.getOptionalDetailList())){
                                continue;
                            }
                            for (CombinationPackageDetailDef detailDef : groupDef.getOptionalDetailList()) {
                                if (detailDef.getDepositNumber() != null && detailDef.getDepositNumber() > 0) {
                                    // Combination packages: lines are keyed by
                                    // combinationPackageGoodsId, and the limit is exchangeNumber ×
                                    // number × verifyCount per optional line. Groups without
                                    // optional lines are skipped.
                                    if (detailDef.getExchangeNumber() * detailDef.getNumber() * verifyCount < detailDef.getDepositNumber()) {
                                        throw new ArmException("寄存数量大于核销商品数量，套餐分组名称："+groupDef.getName()+"，商品名称："+detailDef.getGoodsName());
                                    }
                                    if (depositMap.containsKey(detailDef.getCombinationPackageGoodsId())) {
                                        depositMap.put(detailDef.getCombinationPackageGoodsId(), detailDef.getDepositNumber() + depositMap.get(detailDef.getCombinationPackageGoodsId()));
                                    } else {
                                        depositMap.put(detailDef.getCombinationPackageGoodsId(), detailDef.getDepositNumber());
                                    }
                                }
                            }
                        }
                    }
                }
                // copyDepositMap keeps the full deposit totals. depositMap itself is decremented
                // by preVerifyGoods as certificates consume it, while the stock and limit checks
                // need the undiminished amounts.
                Map<String,Integer> copyDepositMap = new HashMap<>();
                grpExtProdDef.setDepositType(verifyData.getDepositType());
                // A blank deposit type stores "0" and means no deposit. A non-blank type requires
                // at least one deposit quantity to have been chosen.
                if(StringUtils.isBlank(verifyData.getDepositType())){
                    grpExtProdDef.setDepositType("0");
                }else{
                    if(depositMap.isEmpty()){
                        throw new ArmException("请选择寄存数量");
                    }
                }
                if(!depositMap.isEmpty()) {
                    for (String key : depositMap.keySet()) {
                        copyDepositMap.put(key, depositMap.get(key));
                    }
                    // Destination shop types "1" and "3" store the chosen shops' keys, and type
                    // "2" stores their ids, joined by commas. Other types keep no value.
                    grpExtProdDef.setDesShopType(verifyData.getDesShopType());
                    if(CommonUtils.isNotEmptyForList(verifyData.getDesShopValue())){
                        if("1".equals(verifyData.getDesShopType())||"3".equals(verifyData.getDesShopType())){
                            grpExtProdDef.setDesShopValue(verifyData.getDesShopValue().stream().map(DouVerifyDepositShop::getKey).collect(Collectors.joining(",")));
                        }else if("2".equals(verifyData.getDesShopType())){
                            grpExtProdDef.setDesShopValue(verifyData.getDesShopValue().stream().map(DouVerifyDepositShop::getId).collect(Collectors.joining(",")));
                        }
                    }
                }
                //防伪码校验，若条码为查询不到，我们需要提醒但可继续核销
                List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = new ArrayList<>();
                // Each detail line that has security codes becomes one batch request item, keyed
                // by the first code's goods id. Every code is also kept in
                // goodsSalesDetailExtendList so it can be handed to exchange details later.
                List<BottomCodeBatchGoodsRequest> goodsCheckList = new ArrayList<>();
                if("G".equals(grpExtProdDef.getEntitySubType())) {
                    List<CombinationPackageDetailDef> detailList = verifyData.getVerifyItems().get(0).getDetailList();
                    for (CombinationPackageDetailDef detailDef : detailList) {
                        if (CommonUtils.isEmptyForList(detailDef.getGoodsSalesDetailSecurityList())) {
                            continue;
                        }
                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                        goodsRequest.setGoodsId(detailDef.getGoodsSalesDetailSecurityList().get(0).getGoodsId());
                        goodsRequest.setSeriesSecurityList(detailDef.getGoodsSalesDetailSecurityList());
                        goodsCheckList.add(goodsRequest);
                        goodsSalesDetailExtendList.addAll(detailDef.getGoodsSalesDetailSecurityList());
                    }
                }else if("GP".equals(grpExtProdDef.getEntitySubType())) {
                    List<CombinationPackageDetailDef> detailList = verifyData.getVerifyItems().get(0).getDetailList();
                    for (CombinationPackageDetailDef detailDef : detailList) {
                        if (CommonUtils.isEmptyForList(detailDef.getGoodsSalesDetailSecurityList())) {
                            continue;
                        }
                        BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                        goodsRequest.setGoodsId(detailDef.getGoodsSalesDetailSecurityList().get(0).getGoodsId());
                        goodsRequest.setSeriesSecurityList(detailDef.getGoodsSalesDetailSecurityList());
                        goodsCheckList.add(goodsRequest);
                        goodsSalesDetailExtendList.addAll(detailDef.getGoodsSalesDetailSecurityList());
                    }
                }else if("GC".equals(grpExtProdDef.getEntitySubType())) {
                    //套餐分组只有可选商品才可以寄存
                    List<CombinationPackageGroupDef> groupDefList = verifyData.getVerifyItems().get(0).getGroupDefList();
                    for (CombinationPackageGroupDef groupDef : groupDefList) {
                        //这里只对可选商品进行操作
                        if (CommonUtils.isEmptyForList(groupDef.getOptionalDetailList())) {
                            continue;
                        }
                        for(CombinationPackageDetailDef detailDef:groupDef.getOptionalDetailList()){
                            if (CommonUtils.isEmptyForList(detailDef.getGoodsSalesDetailSecurityList())) {
                                continue;
                            }
                            BottomCodeBatchGoodsRequest goodsRequest = new BottomCodeBatchGoodsRequest();
                            goodsRequest.setGoodsId(detailDef.getGoodsSalesDetailSecurityList().get(0).getGoodsId());
                            goodsRequest.setSeriesSecurityList(detailDef.getGoodsSalesDetailSecurityList());
                            goodsCheckList.add(goodsRequest);
                            goodsSalesDetailExtendList.addAll(detailDef.getGoodsSalesDetailSecurityList());
                        }
                    }
                }

                // Before the batch check, codes whose special bottom code equals the security code
                // are dropped from each request item. The full list kept above is not filtered, so
                // those codes are still assigned to details.
                if(CommonUtils.isNotEmptyForList(goodsCheckList)) {
                    BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                    //特殊底码与防伪码相同的记录不参与校验
                    for(BottomCodeBatchGoodsRequest key :goodsCheckList){
                        if(CommonUtils.isEmptyForList(key.getSeriesSecurityList())){
                            continue;
                        }
                        List<GoodsSalesDetailExtend> tempExtendList = new ArrayList<>();
                        for( GoodsSalesDetailExtend temp : key.getSeriesSecurityList()){
                            if (StringUtils.isNotBlank(temp.getSpecialBottomCode()) && temp.getSpecialBottomCode().equals(temp.getSecurityCode())) {
                                continue;
                            }
                            tempExtendList.add(temp);
                        }
                        key.setSeriesSecurityList(tempExtendList);
                    }
                    batchRequest.setGoodsList(goodsCheckList);
                    batchRequest.setShopId(currentUser.getOfficeId());
                    try {
                        // A null flag counts as true. Only an explicit false skips the batch
                        // check.
                        if ((null == verifyData.getIsVerifyBottonCodeFlag()) || verifyData.getIsVerifyBottonCodeFlag()) {
                            GoodsSalesDetailExtendUtils.checkBatchValidBottomCodeByPos(batchRequest);
                        }
                    } catch (ArmException e) {
                        // A failed bottom-code check stops before anything is saved. It returns a
                        // success-shaped result carrying the message and the WEAK mode name. A
                        // later call with isVerifyBottonCodeFlag false gets past this check.
                        return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), BottomCodeVerifyModeEnum.WEAK.name()));
                    }
                }

                // The collected codes are grouped by goods id. Each list is used from the front as
                // exchange details claim codes in the loop below.
                Map<String, List<GoodsSalesDetailExtend>> goodsSalesDetailExtendMap = new HashMap<>();
                if(CollectionUtils.isNotEmpty(goodsSalesDetailExtendList)){
                    for(GoodsSalesDetailExtend key :goodsSalesDetailExtendList){
                        if(goodsSalesDetailExtendMap.get(key.getGoodsId()) == null){
                            List<GoodsSalesDetailExtend> temp = new ArrayList<>();
                            temp.add(key);
                            goodsSalesDetailExtendMap.put(key.getGoodsId(),temp);
                        }else{
                            List<GoodsSalesDetailExtend> temp = goodsSalesDetailExtendMap.get(key.getGoodsId());
                            temp.add(key);
                            goodsSalesDetailExtendMap.put(key.getGoodsId(),temp);
                        }
                    }
                }


                // One pass per certificate, in list order. Each pass builds exchange records
                // without contacting the platform yet.
                for (int i = 0; i < count; i++) {
                    DouVerifyPrepareCertificate certificate =certificates.get(i);
                    // Each certificate must carry a pay amount. makeExchange scales it through
                    // longMul100.
                    if(certificate.getPayAmount() == null){
                        throw new Exception(desc+"团购券实付金额不能为空");
                    }
                    // 预核销
                    VerifyResult result = null;
                    // The product's entity type picks the builder: "T" for tickets, "G" for goods,
                    // "S" for service cards. preVerifyGoods also receives count to size its stock
                    // check, and it consumes depositMap across passes.
                    switch (grpExtProdDef.getEntityType()) {
                        case "T":
                            result = preVerifyTicket( mySqlConn, officeId, msMemberDef, verifyItem, grpExtProdDef, certificate, otherContext);
                            break;
                        case "G":
                            result = preVerifyGoods( connH2DB,  mySqlConn, officeId, msMemberDef, verifyItem, grpExtProdDef, certificate, count, depositMap,copyDepositMap);
                            break;
                        case "S":
                            result = preVerifyServiceCard( connH2DB,  mySqlConn, officeId, msMemberDef, verifyItem, grpExtProdDef, certificate, otherContext);
                            break;
                        default:
                            throw new Exception(desc+"商品配置异常，该配置的实体类型不支持:" + grpExtProdDef.getEntityType());
                    }
                    if (result != null) {
                        // A result without exchange records is treated as a system error and
                        // aborts the whole request.
                        if (!CommonUtils.isNotEmptyForList(result.exchangeList)) {
                            throw new Exception("核销失败，系统异常");
                        }
                        //订单id
                        for(GrpExtProdExchange exchange: result.exchangeList){
                            exchange.setOrderId(certificate.getOrderId());
                        }
                        exchangeList.addAll(result.exchangeList);
                        //添加防伪码
                        //此处当全部核销,应每个核销记录明细都带上防伪码
                        if (CommonUtils.isNotEmptyForList(result.exchangeDetailList)) {
                            for (GrpExtProdExchangeDetail detail : result.exchangeDetailList) {
                                // Security-code allocation: codeCount = ExField1 (times
                                // pickupTicketBuyNumber when present) minus the ExField2 deposit
                                // units. That many codes go into ExField3 and the rest are kept.
                                // For example, with 5 codes, ExField1 "2" and ExField2 "0", codes
                                // 1–2 go to this detail and 3 remain for later certificates.
                                int codeCount = 0;
                                if(StringUtils.isNotBlank(detail.getExField1())) {
                                    //处理提货券需要乘上核销商品的可核销数量，导致当可核销数量比1大的时候商品核销数量也会变
                                    codeCount = verifyItem.getPickupTicketBuyNumber() != null ? Integer.parseInt(detail.getExField1()) * verifyItem.getPickupTicketBuyNumber().intValue() : Integer.parseInt(detail.getExField1());
                                }
                                int depositNumber=0;
                                if(StringUtils.isNotBlank(detail.getExField2())){
                                    depositNumber=Integer.parseInt(detail.getExField2());
                                }
                                codeCount = codeCount - depositNumber;
                                StringBuffer code = new StringBuffer();
                                if(codeCount > 0 && CollectionUtils.isNotEmpty(goodsSalesDetailExtendMap.get(detail.getEntityDefId()))){
                                    int index = 1;
                                    List<GoodsSalesDetailExtend> temp = new ArrayList<>();
                                    for(GoodsSalesDetailExtend extend : goodsSalesDetailExtendMap.get(detail.getEntityDefId())){
                                        if(index <= codeCount){
                                            code.append("," + extend.getSecurityCode());
                                        }else{
                                            temp.add(extend);
                                        }
                                        index++;
                                    }
                                    // substring(1) drops the leading comma added before each code.
                                    detail.setExField3(code.substring(1,code.length()));
                                    goodsSalesDetailExtendMap.put(detail.getEntityDefId(),temp);
                                }

                            }
                        }
                        if (CommonUtils.isNotEmptyForList(result.exchangeDetailList)) {
                            exchangeDetailList.addAll(result.exchangeDetailList);
                        }
                        //第一次核销时才验证寄存
                        if(i==0&&CommonUtils.isNotEmptyForList(result.goodsWithPriceList)&&StringUtils.isNotBlank(verifyData.getDepositType())&&!copyDepositMap.isEmpty()&&"G".equals(grpExtProdDef.getEntityType())){
                            checkedDeposit(mySqlConn,connH2DB,result.goodsWithPriceList,verifyData.getDepositType(),copyDepositMap,count,true);
                        }

                    }
                }
                //绑定导购员到核销记录
                if (StringUtils.isNotBlank(guiderId)) {
                    // The guider id is stored in ExField1 of every record. makeGoodsSales and
                    // makeServiceCard later read it as the guide on the documents they create.
                    for (GrpExtProdExchange grpExtProdExchange : exchangeList) {
                        grpExtProdExchange.setExField1(guiderId);
                    }
                }

                if (CommonUtils.isNotEmptyForList(exchangeList)) {
                    // 批量保存核销记录
                    batchInsertExchange(mySqlConn, exchangeList);
                }
                if (CommonUtils.isNotEmptyForList(exchangeDetailList)) {
                    // 批量保存核销详情
                    batchInsertExchangeDetail(mySqlConn, exchangeDetailList);
                    // Cleared after the insert, so the success response's exchangeDetailList
                    // carries nothing from this pre-verify stage.
                    exchangeDetailList.clear();
                }
                // Committed before the platform call, so the status "1" records survive even if
                // the call or a later step fails. retryCommon and groupCancelVerify act only on
                // such records.
                mySqlConn.commit();
                // synTicket2PrmAfterCommit is called right after each commit of mySqlConn in this
                // method.
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
                //调用核销接口
                String serviceApi = platform.getVerifyApi();

                // resultDto is filled before the call so that both failure branches and the
                // success path return the same summary: ids, count, product name, entity type and
                // operator.
                String exchangeIdJoin = exchangeList.stream().map(GrpExtProdExchange::getId).filter(Objects::nonNull).distinct().collect(Collectors.joining(","));
                VerifyResultDto resultDto = new VerifyResultDto();
                resultDto.setExchangeList(exchangeList);
                resultDto.setExchangeIdJoin(exchangeIdJoin);
                resultDto.setPlatformName(platform.getDesc());
                resultDto.setVerifyCount(verifyCount);
                resultDto.setExtProductName(grpExtProdDef.getExtProductName());
                // The verify date shown is the creation time of the first record, formatted with
                // DateUtils.DATA_TIME_PATTERN.
                resultDto.setVerifyDate(DateUtils.datetoStr(exchangeList.get(0).getCreateDate(), DateUtils.DATA_TIME_PATTERN));
                resultDto.setEntityTypeName(GroupVerifyTypeEnum.getDesc(grpExtProdDef.getEntityType()));
                resultDto.setVerifyBy(String.format("【%s】%s", currentUser.getNo(), currentUser.getName()));
                resultDto.setEntityType(grpExtProdDef.getEntityType());

                // The whole original request object is posted. The response body is re-parsed into
                // DouVerifyRqItem to read the per-certificate results.
                String resultDouVerify = HttpClientUtils.postMethod(serviceApi, verifyData);
                BodyContext<JSONObject> pkg = JSON.parseObject(resultDouVerify, new TypeReference<BodyContext<JSONObject>>() {});
                DouVerifyRqItem verifyRsItem = JSON.parseObject(JSON.toJSONString(pkg.getPackageBody()), DouVerifyRqItem.class);
                // A failing head code is split by the mapped error's status. Status "0" marks the
                // records failed (fail2), using the unified message when one is configured. Any
                // other status marks them as waiting for confirmation (fail3) and reports status
                // "1" for a later retry. Both branches commit and return an error.
                if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                    LOG.error("核销失败，请求参数：{}，返回结果：{}", JSON.toJSONString(verifyData), resultDouVerify);
                    String returnMsg = pkg.getPackageHead().getReturnMsg();
                    String returnCode = pkg.getPackageHead().getReturnCode();
                    GrpExtErrorMsg extErrorMsg = GrpExtErrorMsgService.getByPlatformTypeAndCode(mySqlConn, platformType,returnCode, returnMsg);
                    resultDto.setErrorMsg(extErrorMsg);
                    if ("0".equals(extErrorMsg.getStatus())) {
                        LOG.error("调用" + desc + "验券接口失败：{}，错误码：{}", returnMsg, returnCode);
                        // 核销记录核销失败
                        //使用统一提示信息
                        if(StringUtils.isNotBlank(extErrorMsg.getUnifiedMessage())){
                            returnMsg = extErrorMsg.getUnifiedMessage();
                        }
                        for(GrpExtProdExchange grpExtProdExchange : exchangeList){
                            DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail2", returnCode, returnMsg,
                                    currentUser.getId(), date, grpExtProdExchange.getId());
                        }

                        mySqlConn.commit();
                        resultDto.setStatus(extErrorMsg.getStatus());
                        resultDto.setFailReason(returnMsg);
                        return JSON.toJSONString(JsonResultFactory.error(returnMsg, resultDto));
                    }
                    // This branch leaves the records open, so retryCommon can later query the
                    // platform for their real state.
                    LOG.error("调用" + desc + "验券接口失败，核销结果待确认，请查看团购核销记录重试确认核销结果：{}，错误码：{}", returnMsg, returnCode);
                    resultDto.setStatus("1");
                    resultDto.setFailReason(returnMsg);
                    for(GrpExtProdExchange grpExtProdExchange : exchangeList){
                        DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail3",
                                returnCode, returnMsg,
                                currentUser.getId(), date, grpExtProdExchange.getId());
                    }
                    mySqlConn.commit();
                    return JSON.toJSONString(JsonResultFactory.error(returnMsg, resultDto));
                }
                //获取接口返回数据
                List<DouVerifyPrepareCertificate> rsCertificates = verifyRsItem.getCertificates();
                //循环验证结果更新本地
                if (CommonUtils.isNotEmptyForList(exchangeList)) {
                    //美团验券时还需要重新从数据库中获取最新数据
                    if(PlatformTypeEnum.isMeiTuan(platformType)){
                        // On the isMeiTuan platform, the records are reloaded by id and replace
                        // the in-memory objects before results are matched.
                        List<String> list = exchangeList.stream().map(GrpExtProdExchange::getId).collect(Collectors.toList());
                        exSql = DataBaseHelper.getSql("grpExtExchange.query.byIds");
                        exSql = exSql.replace("{0}", PosUtils.buildInCondByList(list));
                        exchangeList = DataBaseHelper.queryAll(mySqlConn, GrpExtProdExchange.class, exSql);
                    }
                    List<GoodsTicket> tempTicketList = new ArrayList<>();
                    for (GrpExtProdExchange exchange : exchangeList) {
                        DouVerifyPrepareCertificate rsCertificate = null;
                        // Results are matched to records by exchangeId, which makeExchange wrote
                        // onto each certificate before the request was posted.
                        rsCertificate = rsCertificates.stream().filter(rsItem -> exchange.getId().equals(rsItem.getExchangeId())).findFirst().orElse(null);
                        int updateResult = 0;
                        if (rsCertificate != null) {
                            // A result code of 0 takes the success branch. Platform ids, deal ids
                            // and order id are copied, status becomes "2", and the pay amount is
                            // replaced when the platform returned one.
                            if (Long.valueOf(0).equals(rsCertificate.getResult())) {
                                exchange.setExtVerifyId(rsCertificate.getVerifyId());
                                exchange.setExtCertificateId(rsCertificate.getCertificateId());
                                exchange.setStatus("2");
                                exchange.setExField3(rsCertificate.getDealId());
                                exchange.setExField2(rsCertificate.getGroupDealId());
                                exchange.setOrderId(rsCertificate.getOrderId());
                                //以接口返回值为准
                                if(null != rsCertificate.getExtPayAmount()) {
                                    exchange.setExtPayAmount(rsCertificate.getExtPayAmount());
                                }
                                // The verify* method for the record's entity type creates the
                                // business documents. Its new detail rows are inserted and
                                // existing ones updated before the record itself is marked
                                // successful.
                                VerifyResult result = null;
                                // 根据类型，进行销售、抵扣券兑换、增值服务开卡等
                                if ("T".equals(exchange.getEntityType())) {
                                    result = verifyTicket( connH2DB, mySqlConn, msMemberDef, exchange);
                                }
                                if ("G".equals(exchange.getEntityType())) {
                                    result = verifyGoods(connH2DB, mySqlConn, msMemberDef,  exchange);
                                }
                                if ("S".equals(exchange.getEntityType())) {
                                    result = verifyServiceCard( connH2DB, mySqlConn, msMemberDef, exchange);
                                }
                                if (result != null) {
                                    if (CommonUtils.isNotEmptyForList(result.exchangeDetailList)) {
                                        batchInsertExchangeDetail(mySqlConn, result.exchangeDetailList);
                                    }
                                    if (CommonUtils.isNotEmptyForList(result.updateExchangeDetailList)) {
                                        batchUpdateExchangeDetail(mySqlConn, result.updateExchangeDetailList);
                                    }

                                    if (CommonUtils.isNotEmptyForList(result.sendTicketList)) {
                                        sendTicketList.addAll(result.sendTicketList);
                                    }
                                    if (CommonUtils.isNotEmptyForList(result.serviceCardDefList)) {
                                        serviceCardDefList.addAll(result.serviceCardDefList);
                                    }
                                }
                                // 核销成功
                                updateResult = DataBaseHelper.update(mySqlConn, "grpExtExchange.update.success",
                                        exchange.getBillId(), exchange.getExtVerifyId(), exchange.getExtCertificateId(),
                                        exchange.getExField2(), exchange.getExField3(),
                                        currentUser.getId(), date, exchange.getOrderId(), exchange.getExtPayAmount(), exchange.getId());
                                // The success update writes bill id, platform ids,
                                // ExField2/ExField3, order id and pay amount. Zero affected rows
                                // is only logged.
                                if (updateResult <= 0) {
                                    LOG.error("更新核销记录失败！");
                                }
                            }else {//失败
                                // A per-certificate failure marks the record "5" with the
                                // platform's message and a fixed error code. That message also
                                // becomes the response's failReason and error message.
                                exchange.setStatus("5");
                                exchange.setRemarks(rsCertificate.getResultMsg());
                                DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail", "5", "20231102144449",
                                        rsCertificate.getResultMsg(), currentUser.getId(), date, exchange.getId());
                                resultDto.setStatus("0");
                                resultDto.setFailReason(rsCertificate.getResultMsg());
                                GrpExtErrorMsg extErrorMsg = new GrpExtErrorMsg();
                                extErrorMsg.setCode("20231102144449");
                                extErrorMsg.setMessage(resultDto.getFailReason());
                                extErrorMsg.setUnifiedMessage(resultDto.getFailReason());
                                resultDto.setErrorMsg(extErrorMsg);
                            }
                        } else {//没有返回记录也是失败
							// A missing result counts as a failure in the response, but the stored
							// status is "1", so the record stays open for retry. The in-memory
							// status is left unchanged.
							String msg = "接口没有返回匹配的核销记录";
                            exchange.setRemarks(msg);
                            updateResult = DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail", "1", "20231102144449",
                                    msg, currentUser.getId(), date, exchange.getId());
							resultDto.setStatus("0");
                            resultDto.setFailReason(msg);
							GrpExtErrorMsg extErrorMsg = new GrpExtErrorMsg();
							extErrorMsg.setCode("20231102144449");
							extErrorMsg.setMessage(resultDto.getFailReason());
							extErrorMsg.setUnifiedMessage(resultDto.getFailReason());
							resultDto.setErrorMsg(extErrorMsg);
                            if (updateResult <= 0) {
                                LOG.error("更新核销记录失败！");
                            }
                        }
                    }
                }
                // MySQL is committed before H2. The sales and payment rows written to H2 by
                // verifyGoods and makeGoodsTicket are committed only after that.
                mySqlConn.commit();
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
                connH2DB.commit();

                //成功后同步数量到促销品
                for(GrpExtProdExchange exchange : exchangeList){
                    // groupProdCountToPrm runs after both commits and only for records that ended
                    // "2". Its failures are only logged.
                    if("2".equals(exchange.getStatus())){
                        groupProdCountToPrm(mySqlConn, exchange.getId());
                    }
                }

                // If every record ended "5", the response is an error with the last failure
                // reason. Records left at "1" by a missing result do not count here. For example,
                // one "5" and one "1" still returns success.
                int failCount = 0;
                for(GrpExtProdExchange exchange : exchangeList) {
                    if("5".equals(exchange.getStatus())){
                        failCount ++;
                    }
                }
                if(failCount == exchangeList.size()){
                    return JSON.toJSONString(JsonResultFactory.error(resultDto.getFailReason(), resultDto));
                }

                // hasSucc tells the caller whether at least one certificate was fully redeemed,
                // because a success response can still contain failed or pending records.
                Boolean hasSucc = false;
                for(GrpExtProdExchange exchange : exchangeList) {
                    if("2".equals(exchange.getStatus())){
                        hasSucc = true;
                        break;
                    }
                }

                Global.MEMBER_FLUSH = true;
                resultDto.setExchangeList(exchangeList);
                resultDto.setExchangeDetailList(exchangeDetailList);
                resultDto.setSendTicketList(sendTicketList);
                resultDto.setServiceCardDefList(serviceCardDefList);
                resultDto.setHasSucc(hasSucc);
                return JSON.toJSONString(JsonResultFactory.success(desc + "团购券核销成功！", resultDto));
            }
        } catch (SQLException e) {
            // Both catches do the same: keep the message, roll back H2 then MySQL without
            // throwing, and fall through to the failure return after finally closes the
            // connections. Records committed before the platform call are not touched by this
            // rollback.
            errorMsg = e.getMessage();
            DataBaseHelper.rollbackWithoutException(connH2DB);
            DataBaseHelper.rollbackWithoutException(mySqlConn);
        } catch (Exception e) {
            errorMsg = e.getMessage();
            DataBaseHelper.rollbackWithoutException(connH2DB);
            DataBaseHelper.rollbackWithoutException(mySqlConn);
        } finally {
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        return JSON.toJSONString(JsonResultFactory.error("团购券核销失败:" + errorMsg));
    }



    /**
     * One priced goods line, produced by countGoodsDealPrice and read by makeGoodsSales,
     * makeGoodsSalesDeposit and checkedDeposit. Prices are per unit and salesNumber is the unit
     * count. checkedDeposit overwrites salesNumber with the deposit quantity, but only on its own
     * copies.
     */
    private static class GoodsWithPrice {
        /**
         * 商品详细信息
         */
        protected GoodsDetailValue goodsDetailValue;
        /**
         * 展示的折扣
         */
        protected Long disValue;
        /**
         * 销售价
         */
        protected Long salesPrice;
        /**
         * 支付价
         */
        protected Long payPrice;
        /**
         * 成交价
         */
        protected Long dealPrice;

        //销售数量
        protected Long salesNumber;

        //货号
        protected String goodsId;
    }

    /**
     * 校验寄存限额
     *
     * @param mySqlConn     mySql链接
     * @param connH2DB      H2链接
     * @param withPriceList 商品详情和价格列表
     * @param depositType   寄存类型
     * @param depositMap    寄存商品及寄存数量
     * @param count         数量倍数
     * @param isChecked     是否校验（true表示校验）,仅仅用来控制部分错误是否抛出
     * @return 寄存金额, 更新限额信息
     * @throws Exception 执行异常
     */
    private static CheckExchangeSalesPojo checkedDeposit(Connection mySqlConn, Connection connH2DB, List<GoodsWithPrice> withPriceList, String depositType, Map<String, Integer> depositMap, Integer count, boolean isChecked) throws Exception {
        // Checks a deposit against the store's total limit and the per-brand and per-kind limits,
        // and returns the amounts to deduct. Only deposit types "1" and "2" are handled; others
        // return null. With isChecked false, the over-limit and zero-limit errors are skipped so
        // makeGoodsSalesDeposit can reuse the figures. Missing brand or kind data still throws.
        User currentUser = (User) Global.getContext("currentUser");
        //仅处理寄存类型1和2
        if (!"2".equals(depositType) && !"1".equals(depositType)) {
            return null;
        }
        CheckExchangeSalesPojo salesPojo = new CheckExchangeSalesPojo();
        // The store-wide limit row and the code-based limit rows are both read for the current
        // user's office.
        GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{currentUser.getOfficeId()});
        List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn, GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[]{currentUser.getOfficeId()});
        //品类和品牌分类
        List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<>();
        List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<>();
        //品类编码需要寄存的长度
        int kindCodeLength = 0;

        if (CommonUtils.isNotEmptyForList(goodsDepositLimitByCodeList)) {
            for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
                // Type "1" rows are brand limits. Every other type is treated as a kind limit.
                if ("1".equals(item.getType())) {
                    limitByBrands.add(item);
                } else {
                    limitByKinds.add(item);
                }
            }
        }
        boolean checkDepositLimit = false;//是否校验寄存限额
        //门店寄存限额校验
        if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
            // The store-total check runs only when a store limit row with a maximum exists.
            // Without one, depositAmount stays 0, but the brand and kind checks still run.
            checkDepositLimit = true;
            //最大限额为0 并且需要校验错误
            if (goodsDepositLimit.getMaxMoney() == 0L && isChecked) {
                throw new ArmException("门店寄存最大限额为0，不支持寄存");
            }
            //已寄存金额<0, 从寄存明细统计一次
            if (goodsDepositLimit.getHasDepositeMoney() < 0L) {
                // A negative stored total is recomputed from the deposit details and clamped at 0.
                // The balance is then rederived as max − deposited, also clamped at 0. For
                // example, max 10000 with 12000 recomputed gives balance 0.
                BigDecimal bigDecimal = (BigDecimal) DataBaseHelper.queryOneColumn(mySqlConn, "goodsDepositLimit.selectAllByOfficeId", new Object[]{currentUser.getOfficeId()});
                // The sum comes back as BigDecimal and is rounded half-up to a whole long.
                Long hasDepositeMoney = bigDecimal.setScale(0, RoundingMode.HALF_UP).longValue();
                if (hasDepositeMoney < 0L) {
                    hasDepositeMoney = 0L;
                }
                goodsDepositLimit.setHasDepositeMoney(hasDepositeMoney);
                Long banlanceMoney = goodsDepositLimit.getMaxMoney() - hasDepositeMoney;
                if (banlanceMoney < 0) {
                    banlanceMoney = 0L;
                }
                goodsDepositLimit.setBanlanceMoney(banlanceMoney);
            }
            //余额<0时, 置为0
            if (goodsDepositLimit.getBanlanceMoney() < 0L) {
                goodsDepositLimit.setBanlanceMoney(0L);
            }
        }
        Long depositAmount = 0L;
        List<GoodsWithPrice> goodsWithPriceList = new ArrayList<>();
        // The loop works on copies, so later changes to salesNumber leave the caller's objects
        // with their unit counts.
        for (GoodsWithPrice goodsWithPrice : withPriceList) {
            GoodsWithPrice withPrice = new GoodsWithPrice();
            withPrice.disValue = goodsWithPrice.disValue;
            withPrice.salesPrice = goodsWithPrice.salesPrice;
            withPrice.payPrice = goodsWithPrice.payPrice;
            withPrice.dealPrice = goodsWithPrice.dealPrice;
            withPrice.salesNumber = goodsWithPrice.salesNumber;
            withPrice.goodsId = goodsWithPrice.goodsId;
            withPrice.goodsDetailValue = goodsWithPrice.goodsDetailValue;
            goodsWithPriceList.add(withPrice);
            //后续还需要对预存品类校验

            if (checkDepositLimit && depositMap.containsKey(goodsWithPrice.goodsId)) {
                long salesNumber = depositMap.get(goodsWithPrice.goodsId).longValue();
                //成交价为负不计入
                if (goodsWithPrice.dealPrice >= 0L) {
                    depositAmount = depositAmount + (salesNumber * goodsWithPrice.dealPrice);
                }
                //超过100分时，就抛出超额异常
                if ((depositAmount - goodsDepositLimit.getBanlanceMoney()) > 100L && isChecked) {
                    // The remaining balance is shown divided by Global.getMoneyScale() and rounded
                    // half-up to two decimals.
                    throw new ArmException("已超出门店寄存最大限额，剩余可寄存金额为:" + new BigDecimal(goodsDepositLimit.getBanlanceMoney()).divide(new BigDecimal(Global.getMoneyScale()), 2, RoundingMode.HALF_UP) + "元");
                }
            }
        }

        //寄存品牌和品类限额
        Map<String, Long> brandLimitMap = new HashMap<>();
        Map<String, Long> kindLimitMap = new HashMap<>();

        //首先查询出品类编码默认的限制长度, 需要寄存的品类编码长度为长度*2
        SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query", new Object[]{"pos.depositKindLimit.level"});
        String kindCodeStr = param.getItemValue();
        kindCodeStr = StringUtils.isBlank(kindCodeStr) ? "1" : kindCodeStr;
        kindCodeLength = Integer.parseInt(kindCodeStr) * 2;


        //需要更新的品牌品类限额
        List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<>();
        //根据商品编码, 查询所有的品牌品类, 减少sql查询
        String goodsIds = depositMap.keySet().stream().map(id -> id.replace("'", "''")).collect(Collectors.joining("','", "'", "'"));
        String sql = DataBaseHelper.getSql("goodsBrand.queryByGoodsIds");
        sql = sql.replace("{0}", goodsIds);
        List<GoodsBrand> goodsBrandList = DataBaseHelper.queryAll(connH2DB, GoodsBrand.class, sql, new Object[]{});
        sql = DataBaseHelper.getSql("goodsKind.queryByGoodsIds");
        sql = sql.replace("{0}", goodsIds);
        List<GoodsKind> goodsKindList = DataBaseHelper.queryAll(connH2DB, GoodsKind.class, sql, new Object[]{});

        List<GoodsSalesDepositDetail> salesGoodsList = new ArrayList<>();
        for (GoodsWithPrice goodsItem : goodsWithPriceList) {
            //不适用的商品不校验
            if (!depositMap.containsKey(goodsItem.goodsId)) {
                continue;
            }

            goodsItem.dealPrice = goodsItem.dealPrice;
            GoodsDetailValue detailValue = goodsItem.goodsDetailValue;

            GoodsSalesDepositDetail depositDetail = new GoodsSalesDepositDetail();
            // For the unit check, the sales number is units × count and the depositing number is
            // the per-certificate units.
            depositDetail.setSalesNumber(goodsItem.salesNumber * count);
            depositDetail.setDepositingNumber(goodsItem.salesNumber);
            depositDetail.setGoodsId(goodsItem.goodsId);
            salesGoodsList.add(depositDetail);

            //以寄存数量计算寄存金额
            goodsItem.salesNumber = depositMap.get(goodsItem.goodsId).longValue();
            //成交价为负不计入
            if (goodsItem.dealPrice >= 0L) {
                //寄存品牌和品类限额
                //当前商品的寄存金额
                long currentMoney = goodsItem.salesNumber * goodsItem.dealPrice;
                // From here salesNumber holds the deposit quantity, so brand and kind money is
                // deposit quantity × deal price. Goods with a negative deal price are left out. A
                // goods with no brand row throws whatever isChecked is.
                GoodsBrand goodsBrand = goodsBrandList.stream().filter(it -> goodsItem.goodsId.equals(it.getGoodsId())).findFirst().orElse(null);
                if (null == goodsBrand) {
                    throw new ArmException("未找到商品的品牌信息");
                }
                String brandCode = goodsBrand.getCode();
                if (brandLimitMap.containsKey(brandCode)) {
                    long money = brandLimitMap.get(brandCode) + currentMoney;
                    brandLimitMap.put(brandCode, money);
                } else {
                    brandLimitMap.put(brandCode, currentMoney);
                }
                GoodsKind goodsKind = goodsKindList.stream().filter(it -> goodsItem.goodsId.equals(it.getGoodsId())).findFirst().orElse(null);
                if (null == goodsKind) {
                    throw new ArmException("未找到商品的品类信息");
                }
                String kindCode = goodsKind.getCode();
                // Kind codes shorter than the configured length are not added to any kind total,
                // but the prefix ban below still applies to them.
                if (kindCode.length() >= kindCodeLength) {
                    kindCode = kindCode.substring(0, kindCodeLength);

                    if (kindLimitMap.containsKey(kindCode)) {
                        long money = kindLimitMap.get(kindCode) + currentMoney;
                        kindLimitMap.put(kindCode, money);
                    } else {
                        kindLimitMap.put(kindCode, currentMoney);
                    }
                }

                //品类编码以配置中的禁止寄存品类开头时不支持寄存
                String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
                if (StringUtils.isNotBlank(limitByKind)) {
                    String[] kindCodeList = limitByKind.split(",");
                    for (String code : kindCodeList) {
                        if (goodsKind.getCode().indexOf(code, 0) == 0 && isChecked) {
                            throw new ArmException(detailValue.getBarCode() + "(" + detailValue.getName() + ")不支持寄存");
                        }
                    }
                }
            }
        }
        if (isChecked) {
            // DepositSalesUtils.mediumUnitMultipleLimit returns a message when the quantities
            // break its unit rule. A non-blank message aborts the deposit.
            String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(salesGoodsList, depositType, null);
            if (StringUtils.isNotBlank(mediumUnitMultipleLimitInfo)) {
                throw new ArmException(mediumUnitMultipleLimitInfo);
            }
        }

        // Each brand limit row that has money in this request is checked with the same 100
        // tolerance. It produces a copy with its balance lowered and its deposited total raised by
        // that money. makeGoodsSalesDeposit persists these copies.
        if (CommonUtils.isNotEmptyForList(limitByBrands)) {
            for (GoodsDepositLimitByCode item : limitByBrands) {
                //品牌限额
                if (!brandLimitMap.containsKey(item.getLimitCode())) {
                    continue;
                }
                long banlanceMoney = item.getBanlanceMoney();
                long hasDepositMoney = item.getHasDepositeMoney();

                long currentMoney = brandLimitMap.get(item.getLimitCode());

                GoodsBrand goodsBrand = goodsBrandList.stream().filter(it -> item.getLimitCode().equals(it.getCode())).findFirst().orElse(null);
                if (null == goodsBrand) {
                    throw new ArmException("未找到商品的品牌信息.");
                }
                //最大限额为0 并且需要校验错误
                if (null != item.getMaxMoney() && item.getMaxMoney() == 0L && isChecked) {
                    throw new ArmException(goodsBrand.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存");
                }
                if (currentMoney - banlanceMoney > 100L && isChecked) {
                    throw new ArmException("已超出 " + goodsBrand.getBrandName() + "品牌 的寄存最大限额，剩余可寄存金额为:" + new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale()), 2, RoundingMode.HALF_UP) + "元");
                }
                //更新一下寄存品牌
                GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                // BeanUtils.copyProperties takes the destination first, so item is copied into
                // tempItem and the queried row stays unchanged.
                BeanUtils.copyProperties(tempItem, item);
                tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                updateLimitByCode.add(tempItem);
            }
        }

        if (CommonUtils.isNotEmptyForList(limitByKinds)) {
            for (GoodsDepositLimitByCode item : limitByKinds) {
                //品类限额
                if (!kindLimitMap.containsKey(item.getLimitCode())) {
                    continue;
                }
                long banlanceMoney = item.getBanlanceMoney();
                long hasDepositMoney = item.getHasDepositeMoney();

                long currentMoney = kindLimitMap.get(item.getLimitCode());

                // Kind rows are matched by prefix, because the kindLimitMap keys are truncated
                // codes and the goods kinds keep full codes.
                GoodsKind goodsKind = goodsKindList.stream().filter(it -> it.getCode().startsWith(item.getLimitCode())).findFirst().orElse(null);
                if (null == goodsKind) {
                    throw new ArmException("未找到商品的品类信息.");
                }
                //最大限额为0 并且需要校验错误
                if (null != item.getMaxMoney() && item.getMaxMoney() == 0L && isChecked) {
                    throw new ArmException(goodsKind.getKindName() + "品类 的寄存最大限额为0，不支持寄存");
                }
                if (currentMoney - banlanceMoney > 100L && isChecked) {
                    throw new ArmException("已超出 " + goodsKind.getKindName() + "品类 的寄存最大限额，剩余可寄存金额为:" + new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale()), 2, RoundingMode.HALF_UP) + "元");
                }
                //更新一下寄存品类
                GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                BeanUtils.copyProperties(tempItem, item);
                tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                updateLimitByCode.add(tempItem);
            }
        }

        // depositAmount stays 0 when there is no store limit, since it is summed only under
        // checkDepositLimit.
        salesPojo.setGoodsDepositLimit(goodsDepositLimit);
        salesPojo.setUpdateLimitByCode(updateLimitByCode);
        salesPojo.setDepositAmount(depositAmount);
        return salesPojo;
    }



    /**
     * Checks a ticket ("T") or ticket package ("TP") product and builds one exchange record
     * without issuing anything. Each class must exist and be "checked", and must not be expired
     * unless its effect mode is "aftershopping". It must not use money mode "1". The member must
     * stay within memberSendNum, counting tickets already sent plus those counted earlier in this
     * request through otherContext.
     */
    private static VerifyResult preVerifyTicket(Connection mySqlConn, String officeId, MsMemberDef msMemberDef, DouVerifyRqItem verifyItem, GrpExtProdDef grpExtProdDef, DouVerifyPrepareCertificate certificate, Map<String, Integer> otherContext) throws Exception {
        List<GrpExtProdExchange> exchangeList = new ArrayList<>();
        GrpExtProdExchange exchange = makeExchange(msMemberDef, null, grpExtProdDef, certificate);
        exchangeList.add(exchange);
        String belongDepartId = msMemberDef.getExField9();
        if (StringUtils.isBlank(belongDepartId)) {
            belongDepartId = officeId;
        }
        String desc = PlatformTypeEnum
                .getDescByKey(grpExtProdDef.getPlatformType());
        if ("T".equals(grpExtProdDef.getEntitySubType())) {
            GoodsTicketClassify ticketClassInfo = GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, grpExtProdDef.getEntityDefId());
            if (null == ticketClassInfo) {
                // For products sourced from headquarters, a missing class is reported as not
                // distributed or not mapped; otherwise it is reported as missing.
                if (grpExtProdDef.isFromPrm()) {
                    throw new Exception("总部券定义未下发给当前合伙人或者券虚拟商品未映射");
                }
                throw new Exception("券定义不存在");
            }
            if (!"checked".equals(ticketClassInfo.getStatus())) {
                if (grpExtProdDef.isFromPrm()) {
                    throw new Exception("总部券定义已失效或者未下发给当前合伙人");
                }
                throw new Exception("券已经失效:[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            if (!"aftershopping".equals(ticketClassInfo.getEffMode())
                    && null != ticketClassInfo.getEndTime()
                    && ticketClassInfo.getEndTime().before(Global.getCurrentDateTime())) {
                throw new Exception("券已经过期[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            if ("1".equals(ticketClassInfo.getMoneyMode())) {
                throw new Exception("金额模式为[成交价]的优惠券不支持核销：[" +
                        ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            int sendNum = 1;

            String source = YouZanGoodsTicketService.getSource();

            // A limit of 0 or less means no limit. For example, with limit 3 and 2 already sent,
            // the first certificate gives 2+1=3 and passes. A second certificate in the same
            // request gives 2+2=4 and throws.
            if(ticketClassInfo.getMemberSendNum() > 0) {

                String currActionKey = "T_"+ticketClassInfo.getId();

                Integer sendNumInCurrAction = otherContext.get(currActionKey);

                if(sendNumInCurrAction == null) {
                    sendNumInCurrAction = 0;
                }
                sendNumInCurrAction += sendNum;

                // The same source value is bound twice in the count query.
                long sendTicketCountMem = (long) DataBaseHelper.queryOneColumn(mySqlConn, "sendTicketCount.member.query", new Object[]{ticketClassInfo.getId(), msMemberDef.getId(), source, source});

                if(sendTicketCountMem + sendNumInCurrAction > ticketClassInfo.getMemberSendNum()) {
                    throw new Exception("优惠券【(" + ticketClassInfo.getNo() + ")" + ticketClassInfo.getName() + "】超过会员领取上限数:" + ticketClassInfo.getMemberSendNum() + "，已发放：" + sendTicketCountMem);
                }

                otherContext.put(currActionKey, sendNumInCurrAction);
            }

        } else if ("TP".equals(grpExtProdDef.getEntitySubType())) {
            List<GoodsTicketRel> ticketRelList = GoodsTicketService.queryPackageTicketRDetailCache(mySqlConn, grpExtProdDef.getEntityDefId());
            if (CommonUtils.isEmptyForList(ticketRelList)) {
                throw new Exception("券包不存在或者已失效");
            }
            boolean effFlag = true;

            List<String> ticketClassifyIdListP = ticketRelList.stream().map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());
            Map<String, GoodsTicketClassify> ticketClassMapP = GoodsTicketService.queryTicketClassMapWithCache(mySqlConn, ticketClassifyIdListP);

            // For a package, every contained class is checked. Start and end times from the
            // package relation replace the class's own times before the expiry test.
            for (GoodsTicketRel ticketItem : ticketRelList) {
                GoodsTicketClassify ticketClassInfo =  ticketClassMapP.get(ticketItem.getTicketClassId());
                if (null == ticketClassInfo) {
                    throw new Exception("优惠券不存在[" + ticketItem.getTicketClassId() + "]");
                }
                if (!"checked".equals(ticketClassInfo.getStatus())) {
                    effFlag = false;
                }
                if (null != ticketItem.getStartTime()) {
                    ticketClassInfo.setStartTime(ticketItem.getStartTime());
                }
                if (null != ticketItem.getEndTime()) {
                    ticketClassInfo.setEndTime(ticketItem.getEndTime());
                }

                if (!"aftershopping".equals(ticketClassInfo.getEffMode())
                        && null != ticketItem.getEndTime()
                        && ticketItem.getEndTime().before(Global.getCurrentDateTime())) {
                    effFlag = false;
                }

                if (!effFlag) {
                    throw new Exception("优惠券已经失效或者过期：[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
                }

                if ("1".equals(ticketClassInfo.getMoneyMode())) {
                    throw new Exception("金额模式为[成交价]的优惠券不支持核销：[" +
                            ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
                }
                // For packages, the per-member count grows by the relation's number of tickets
                // rather than by 1.
                int sendNum = ticketItem.getNumber();

                String source = YouZanGoodsTicketService.getSource();

                if(ticketClassInfo.getMemberSendNum() > 0) {

                    String currActionKey = "T_"+ticketClassInfo.getId();

                    Integer sendNumInCurrAction = otherContext.get(currActionKey);

                    if(sendNumInCurrAction == null) {
                        sendNumInCurrAction = 0;
                    }
                    sendNumInCurrAction += sendNum;

                    long sendTicketCountMem = (long) DataBaseHelper.queryOneColumn(mySqlConn, "sendTicketCount.member.query", new Object[]{ticketClassInfo.getId(), msMemberDef.getId(), source, source});

                    if(sendTicketCountMem + sendNumInCurrAction > ticketClassInfo.getMemberSendNum()) {
                        throw new Exception("优惠券【(" + ticketClassInfo.getNo() + ")" + ticketClassInfo.getName() + "】超过会员领取上限数:" + ticketClassInfo.getMemberSendNum() + "，已发放：" + sendTicketCountMem);
                    }

                    otherContext.put(currActionKey, sendNumInCurrAction);
                }
            }
        } else {
            throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + grpExtProdDef.getEntitySubType());
        }

        VerifyResult result = new VerifyResult();
        result.exchangeList = exchangeList;
        return result;
    }

    /**
     * Issues tickets for a confirmed ticket exchange: one ticket for "T", or number tickets per
     * class for "TP". Each ticket gets an exchange detail linking its class and ticket id, and the
     * exchange gets a source code and name. An H2 payment row is written, the tickets are inserted
     * under the exchange id and queued for sync, and the record is saved. The checks repeat
     * preVerifyTicket except the member limit.
     */
    private static VerifyResult verifyTicket(Connection connH2DB, Connection mySqlConn, MsMemberDef msMemberDef, GrpExtProdExchange exchange) throws Exception {
        List<GoodsTicket> sendTicketList = new ArrayList<>();
        List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();
        String belongDepartId = msMemberDef.getExField9();
        String officeId = exchange.getVerifyOfficeId();
        if (StringUtils.isBlank(belongDepartId)) {
            belongDepartId = exchange.getVerifyOfficeId();
        }
        // The ticket source and the description both come from the record's platform key.
        String ticketSource = PlatformTypeEnum.getTicketSourceByKey(exchange.getPlatformType());
        String desc = PlatformTypeEnum
                .getDescByKey(exchange.getPlatformType());

        // The product definition is reloaded for its isFromPrm flag, which picks the wording of
        // the errors below.
        GrpExtProdDef grpExtProdDef = DataBaseHelper.queryOne(mySqlConn, GrpExtProdDef.class, "grpExtProd.queryById", new Object[]{exchange.getProdDefId()});

        fillGoodsIdForPrm(connH2DB, mySqlConn, Collections.singletonList(grpExtProdDef));

        if ("T".equals(exchange.getEntitySubType())) {
            GoodsTicketClassify ticketClassInfo = GoodsTicketService.queryTicketClassInfoByIdCache(mySqlConn, exchange.getEntityDefId());
            if (null == ticketClassInfo) {
                if (grpExtProdDef.isFromPrm()) {
                    throw new Exception("总部券定义未下发给当前合伙人或者券虚拟商品未映射");
                }
                throw new Exception("券定义不存在");
            }
            if (!"checked".equals(ticketClassInfo.getStatus())) {
                if (grpExtProdDef.isFromPrm()) {
                    throw new Exception("总部券定义已失效或者未下发给当前合伙人");
                }
                throw new Exception("券已经失效:[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            if (!"aftershopping".equals(ticketClassInfo.getEffMode())
                    && null != ticketClassInfo.getEndTime()
                    && ticketClassInfo.getEndTime().before(Global.getCurrentDateTime())) {
                throw new Exception("券已经过期:[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            if ("1".equals(ticketClassInfo.getMoneyMode())) {
                throw new Exception("金额模式为[成交价]的优惠券不支持核销：[" +
                        ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
            }
            int sendNum = 1;
            for (int i = 0; i < sendNum; i++) {
                GoodsTicket ticket = GoodsTicketService.buildGoodsTicket(
                        ticketClassInfo,
                        msMemberDef.getId(), null, officeId, belongDepartId,
                        ticketSource);

                // A single ticket carries the whole real pay amount, as a string, in ExField10.
                if(null != exchange.getExtRealPayAmount()) {
                    ticket.setExField10(String.valueOf(exchange.getExtRealPayAmount()));
                }

                // 生成兑换券流水
                GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, null,
                        ticketClassInfo.getId(), ticket.getId());
                exchangeDetailList.add(exchangeDetail);
                sendTicketList.add(ticket);
            }
            exchange.setExchangeSourceCode(ticketClassInfo.getNo());
            exchange.setExchangeSourceName(ticketClassInfo.getName());

        } else if ("TP".equals(exchange.getEntitySubType())) {
            List<GoodsTicketRel> ticketRelList = GoodsTicketService.queryPackageTicketRDetailCache(mySqlConn, exchange.getEntityDefId());
            if (CommonUtils.isEmptyForList(ticketRelList)) {
                throw new Exception("券包不存在或者已失效：" + exchange.getEntityDefId());
            }
            exchange.setExchangeSourceCode(ticketRelList.get(0).getTikcetPackageCode());
            exchange.setExchangeSourceName(ticketRelList.get(0).getTikcetPackageName());

            boolean effFlag = true;

            List<String> ticketClassifyIdListP = ticketRelList.stream().map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());
            Map<String, GoodsTicketClassify> ticketClassMapP = GoodsTicketService.queryTicketClassMapWithCache(mySqlConn, ticketClassifyIdListP);

            // When the product has per-line details and the record has a real pay amount, the real
            // pay is split across package lines by rate. Lines are sorted by rate in ascending
            // order first.
            List<GrpExtProdDefDetail> grpExtProdDefDetails = DataBaseHelper.queryAll(mySqlConn, GrpExtProdDefDetail.class, "grpExtProdDetail.queryByProdDefId", new Object[] { exchange.getProdDefId() });
            boolean isExistProdDefDetail = false;
            Map<String, GrpExtProdDefDetail> goodsTicketPackageDetailIdMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(grpExtProdDefDetails) && exchange.getExtRealPayAmount() != null) {
                isExistProdDefDetail = true;
                // key代表优惠券套餐明细Id
                goodsTicketPackageDetailIdMap = grpExtProdDefDetails
                        .stream()
                        .collect(Collectors.toMap(GrpExtProdDefDetail::getEntityId, Function.identity()));

                for (GoodsTicketRel goodsTicketRel : ticketRelList) {
                    GrpExtProdDefDetail grpExtProdDefDetail = goodsTicketPackageDetailIdMap.get(goodsTicketRel.getTicketDetailId());
                    if (Objects.nonNull(grpExtProdDefDetail)) {
                        goodsTicketRel.setTicketRage(grpExtProdDefDetail.getRage());
                    }
                }
                // 根据上述计算的费率进行排序
                ticketRelList.sort(Comparator.comparing(GoodsTicketRel::getTicketRage));
            }

            int count = 1;
            BigDecimal sum = BigDecimal.ZERO;
            for (GoodsTicketRel ticketItem : ticketRelList) {
                GoodsTicketClassify ticketClassInfo =  ticketClassMapP.get(ticketItem.getTicketClassId());
                if (null == ticketClassInfo) {
                    throw new Exception("优惠券不存在：" + ticketItem.getTicketClassId());
                }
                if (!"checked".equals(ticketClassInfo.getStatus())) {
                    effFlag = false;
                }
                if (null != ticketItem.getStartTime()) {
                    ticketClassInfo.setStartTime(ticketItem.getStartTime());
                }
                if (null != ticketItem.getEndTime()) {
                    ticketClassInfo.setEndTime(ticketItem.getEndTime());
                }

                if (!"aftershopping".equals(ticketClassInfo.getEffMode())
                        && null != ticketItem.getEndTime()
                        && ticketItem.getEndTime().before(Global.getCurrentDateTime())) {
                    effFlag = false;
                }
                if (!effFlag) {
                    throw new Exception("优惠券已经失效或者过期：[" + ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
                }
                if ("1".equals(ticketClassInfo.getMoneyMode())) {
                    throw new Exception("金额模式为[成交价]的优惠券不支持核销：[" +
                            ticketClassInfo.getNo() + "]" + ticketClassInfo.getName());
                }
                int sendNum = ticketItem.getNumber();
                List<GoodsTicket> result = Lists.newArrayList();
                for (int i = 0; i < sendNum; i++) {
                    GoodsTicket ticket = GoodsTicketService.buildGoodsTicket(ticketClassInfo,
                            msMemberDef.getId(), "", officeId, belongDepartId, ticketSource);
                    GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, null,
                            ticketClassInfo.getId(), ticket.getId());
                    exchangeDetailList.add(exchangeDetail);
                    result.add(ticket);
                }
                if (isExistProdDefDetail) {
                    GrpExtProdDefDetail grpExtProdDefDetail = goodsTicketPackageDetailIdMap.get(ticketItem.getTicketDetailId());
                    if (Objects.nonNull(grpExtProdDefDetail)) {
                        // 当前核销凭证的实际支付金额乘比例
                        BigDecimal realAmount = grpExtProdDefDetail.getRage()
                                .multiply(new BigDecimal(exchange.getExtRealPayAmount().longValue()))
                                .multiply(new BigDecimal("0.0001"))
                                .setScale(2, RoundingMode.HALF_UP);
                        // A line's share is rate × realPay × 0.0001, rounded to 2 places. The line
                        // reached when count equals the list size instead takes realPay × 0.0001
                        // minus the earlier shares, so the parts add up. For example, realPay
                        // 10000 with rates 0.3 and 0.7 gives 0.30, then 1.00 − 0.30 = 0.70. count
                        // advances only for lines with a matching detail.
                        if (count == ticketRelList.size()) {
                            // 最后一张券 总的实际支付金额减之前的累计金额
                            realAmount = new BigDecimal(exchange.getExtRealPayAmount().longValue())
                                    .multiply(new BigDecimal("0.0001")).subtract(sum).setScale(2, RoundingMode.HALF_UP);
                        }
                        sum = sum.add(realAmount);
                        count++;

                        // Within a line, the amount is split over its tickets in equal ratios
                        // rounded to 4 places, and the last ticket takes the remainder. Stored
                        // values are multiplied back by 10000. For example, 0.70 over 3 tickets
                        // uses ratio 0.3333: two tickets get 0.23 and the last gets 0.70 − 0.46 =
                        // 0.24.
                        if (result.size() == 1) {
                            result.get(0).setExField10(realAmount.multiply(new BigDecimal("10000")).toString());
                        } else {
                            // 比率均分
                            BigDecimal realRage = BigDecimal.ONE.divide(new BigDecimal(result.size()), 4, RoundingMode.HALF_UP);
                            for (int i = 0; i < result.size(); i++) {
                                GoodsTicket ticket = result.get(i);
                                BigDecimal singleTicketAmount = realRage.multiply(realAmount).setScale(2, RoundingMode.HALF_UP);
                                if (i == result.size() - 1) {
                                    // 最后一张票减去之前的
                                    singleTicketAmount = realAmount.subtract(new BigDecimal(result.size() - 1 ).multiply(singleTicketAmount)).setScale(2, RoundingMode.HALF_UP);
                                }
                                ticket.setExField10(singleTicketAmount.multiply(new BigDecimal("10000")).toString());
                            }
                        }
                    }
                }
                sendTicketList.addAll(result);
            }
        } else {
            throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + exchange.getEntitySubType());
        }

        if (CommonUtils.isNotEmptyForList(sendTicketList)) {
            // The H2 payment row uses type "1", a positive amount. douCancelVerify writes the
            // reverse row with type "2".
            makeGoodsTicket(connH2DB, msMemberDef, exchange, "1");

            GoodsTicketService.batchInsertByAutoGenarateTickets(mySqlConn, sendTicketList, exchange.getId(), exchange.getVerifyOfficeId(), false);

            GoodsTicketSynPrmUtils.addTicket(sendTicketList);

        }
        // The record is saved here, after the source code and name were set in both branches.
        GrpExtProdExchangeRecordUtils.save(mySqlConn, exchange);

        VerifyResult result = new VerifyResult();
        result.exchangeDetailList = exchangeDetailList;
        result.sendTicketList = sendTicketList;
        return result;
    }



    // 保存团购券
    private static void makeGoodsTicket(Connection connH2DB, MsMemberDef msMemberDef, GrpExtProdExchange exchange, String type) throws SQLException {
        // Writes one H2 payment row for a ticket redemption or its reversal. The amount is the
        // record's real pay, kept positive for type "1" and negated for type "2". Both POS_SN and
        // INVOICE_NO get the exchange id. The argument order must match the
        // salesPay.insertGrpExchange statement, as the trailing column notes show.
        Long money = exchange.getExtRealPayAmount();
        if ("2".equals(type)) {
            money = exchange.getExtRealPayAmount() * -1;
        }
        String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());

        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern(DateUtils.DATA_TIME_PATTERN));
        User user = (User)Global.getContext("currentUser");
        // Payment ids are "P" followed by a SnowIdUtils id.
        String paySeq = "P" + SnowIdUtils.uniqueLong();

        // 团购核销支付记录
        List<Object> salePayArgsList = new ArrayList<>();
        salePayArgsList.add(paySeq);                                              //PAY_SEQ
        salePayArgsList.add(exchange.getId());                                    //POS_SN
        salePayArgsList.add(exchange.getId());                                    //INVOICE_NO
        salePayArgsList.add(PlatformTypeEnum.getPayWayByKey(exchange.getPlatformType()));           //PAY WAY
        salePayArgsList.add("1");                                            //PAY_MODE
        salePayArgsList.add(money);                                               //PAY_AMOUNT
        salePayArgsList.add(now);                                                 //PAY_DATE
        salePayArgsList.add(null);                                                //FEE_CODE
        salePayArgsList.add(user.getId());                                        //PAY_CASHIER
        salePayArgsList.add("ticket");                                            //PAY_CODE
        salePayArgsList.add(null);                                                //PAY_PHONE
        salePayArgsList.add(msMemberDef.getId());                                 //MEMBER_ID
        salePayArgsList.add(null);                                                //PAY_TICKET
        salePayArgsList.add(msMemberDef.getId());                                 //TICKET_SN
        salePayArgsList.add(Global.getContext("cycleId"));                                  //CYCLE_ID
        salePayArgsList.add(user.getId());             //CREATE_BY
        salePayArgsList.add(now);                                 //CREATE_DATE
        salePayArgsList.add(user.getId());             //UPDATE_BY
        salePayArgsList.add(now);                                 //UPDATE_DATE
        salePayArgsList.add(desc + "团购核销");                //REMARKS
        salePayArgsList.add("0");                                                 //DEL_FLAG
        salePayArgsList.add(user.getCompanyId());      //COMPANY_ID
        salePayArgsList.add(user.getOfficeId());       //OFFICE_ID
        salePayArgsList.add(Global.getMachineId());                                       // MACHINE_ID
        salePayArgsList.add("POS");                                               // DATA_SOURCE
        DataBaseHelper.save(connH2DB, "salesPay.insertGrpExchange", salePayArgsList.toArray());
    }

    // 核销前准备：构建核销记录和明细，扣减关联赠品数量（会修改depositMap），并校验商品状态和库存
    private static VerifyResult preVerifyGoods(Connection connH2DB, Connection mySqlConn, String officeId,
                                               MsMemberDef msMemberDef, DouVerifyRqItem verifyItem,
                                               GrpExtProdDef grpExtProdDef, DouVerifyPrepareCertificate certificate,
                                               Integer size, Map<String, Integer> depositMap,
                                               Map<String, Integer> copyDepositMap) throws Exception {

        // Besides depositMap, this method also changes the goods objects: their counts are
        // multiplied by pickupTicketBuyNumber before pricing. Store specials from
        // convertSpecialPrice are applied before the status and stock checks. size is the number
        // of certificates processed in the request, used only in the stock requirement.
        VerifyResult result = new VerifyResult();
        User currentUser = (User) Global.getContext("currentUser");

        List<GrpExtProdExchange> exchangeList = new ArrayList<>();
        GrpExtProdExchange exchange = makeExchange(msMemberDef, null, grpExtProdDef, certificate);
        if(!depositMap.isEmpty()){
            exchange.setDepositType(grpExtProdDef.getDepositType());
            exchange.setDesShopType(grpExtProdDef.getDesShopType());
            exchange.setDesShopValue(grpExtProdDef.getDesShopValue());
        }
        // For platform "01" with groupon type 7, the record's timesCount and every goods count are
        // scaled by pickupTicketBuyNumber. ExField1 keeps the unscaled count.
        int pickupTicketBuyNumber = 1;
        if ("01".equals(grpExtProdDef.getPlatformType()) && Objects.nonNull(verifyItem.getGrouponType()) && verifyItem.getGrouponType() == 7) {
            if (Objects.nonNull(verifyItem.getPickupTicketBuyNumber())) {
                exchange.setTimesCount(verifyItem.getPickupTicketBuyNumber());
                pickupTicketBuyNumber = verifyItem.getPickupTicketBuyNumber();
            }

        }
        exchangeList.add(exchange);
        String desc = PlatformTypeEnum.getDescByKey(grpExtProdDef.getPlatformType());

        // 这边把集中不同类型的数据全部映射成GoodsDetailValue
        List<GoodsDetailValue> goodsDetailValueList = new ArrayList<>();
        // Single goods: the count is the request's number, defaulting to 1.
        if ("G".equals(grpExtProdDef.getEntitySubType())) {
            GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{grpExtProdDef.getEntityDefId()});
            if (null == goodsDetail) {
                throw new Exception("没有找到可兑换的商品，请确认或联系总部");
            }
            Integer goodsCount = Optional.ofNullable(verifyItem.getNumber()).orElse(1);
            goodsDetail.setGoodsCount(goodsCount);
            // 设置商品数量
            goodsDetailValueList.add(goodsDetail);
        } else if ("GP".equals(grpExtProdDef.getEntitySubType())) {
            // Package goods: every package line must have a local goods row. Missing barcodes are
            // collected and reported together.
            List<GoodsPackageDetail> goodsPackageDetails = DataBaseHelper.queryAll(mySqlConn, GoodsPackageDetail.class, "goodsPackageDetailById.query", new Object[]{grpExtProdDef.getEntityDefId()});
            if (CommonUtils.isEmptyForList(goodsPackageDetails)) {
                throw new Exception("包商品不存在或者已失效，请确认或联系总部");
            }
            List<String> goodsIds = goodsPackageDetails.stream().map(GoodsPackageDetail::getGoodsId).collect(Collectors.toList());
            String sql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds");
            sql = sql.replace("{0}", PosUtils.buildInCondByList(goodsIds));
            List<GoodsDetailValue> goodsDetails = DataBaseHelper.queryAll(connH2DB, GoodsDetailValue.class, sql, new Object[0]);

            StringJoiner joiner = new StringJoiner(",");
            for (GoodsPackageDetail detail : goodsPackageDetails) {
                GoodsDetailValue goods = goodsDetails.stream().filter(item -> item.getGoodsId().equals(detail.getGoodsId())).findFirst().orElse(null);
                if (goods == null) {
                    joiner.add(detail.getBarCode());
                    continue;
                }
                // Package line counts are stored as strings and parsed here, so a non-numeric
                // count throws NumberFormatException.
                int goodsCount = Integer.parseInt(detail.getGoodsCount());
                goods.setGoodsCount(goodsCount);
                goods.setGoodsPackageId(detail.getPackageId());
            }
            // 有商品信息不存在
            if (StringUtils.isNotEmpty(joiner.toString())) {
                throw new Exception("包商品内商品信息不存在，商品条码：" + joiner);
            }
            goodsDetailValueList.addAll(goodsDetails);
        } else if ("GC".equals(grpExtProdDef.getEntitySubType())) {
            // Combination package: checkedCombinationDetailDef validates the client's choices and
            // returns goods id → units. The local lookup must then return exactly one row per id.
            CombinationPackageDef combinationPackageDef = getCombinationPackageDef(connH2DB, mySqlConn, grpExtProdDef.getEntityDefId(), currentUser, desc);
            // 校验组合商品数量
            Map<String, Integer> idMap = checkedCombinationDetailDef(verifyItem, combinationPackageDef.getGroupDefList());
            String sql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds");
            sql = sql.replace("{0}", PosUtils.buildInCondByList(new ArrayList<>(idMap.keySet())));
            List<GoodsDetailValue> goodsDetails = DataBaseHelper.queryAll(connH2DB, GoodsDetailValue.class, sql, new Object[0]);
            if (goodsDetails.size() != idMap.size()) {
                throw new Exception("本地商品和远程商品不一致，请同步商品信息");
            }
            goodsDetails.forEach(it -> it.setGoodsCount(idMap.get(it.getGoodsId())));
            goodsDetailValueList.addAll(goodsDetails);
        } else {
            throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + grpExtProdDef.getEntitySubType());
        }
        List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();
        for (GoodsDetailValue salesDetail : goodsDetailValueList) {
            // 构建核销详细记录
            GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, null, salesDetail.getGoodsId(), null);
            // There is one exchange detail per goods. ExField1 stores the unscaled count, and
            // ExField2 below stores the deposit units given to this certificate.
            exchangeDetail.setExField1(salesDetail.getGoodsCount() + "");
            salesDetail.setGoodsCount(salesDetail.getGoodsCount() * pickupTicketBuyNumber);
            exchangeDetailList.add(exchangeDetail);
            //计算关联商品
            //如果该商品是关联关系的赠品组,那么需要排除关联赠送策略后的粒度
            if (depositMap.containsKey(salesDetail.getGoodsId())) {
                //核销了多少，就赠送多少赠品
                int depositNumber = Optional.ofNullable(depositMap.get(salesDetail.getGoodsId())).orElse(0);
                if(depositNumber <=0){
                    continue;
                }
                // The deposit is spread over certificates. For example, with depositMap {g:3} and
                // goods count 2, the first certificate takes 2 and leaves 1. The second takes the
                // last 1 and the entry is removed. A third certificate gets no ExField2.
                int i = depositNumber - salesDetail.getGoodsCount();
                if(i < 0){
                    exchangeDetail.setExField2(depositNumber + "");
                    //赠品已赠送完毕
                    depositMap.remove(salesDetail.getGoodsId());
                }else{
                    exchangeDetail.setExField2(salesDetail.getGoodsCount() + "");
                    depositMap.put(salesDetail.getGoodsId(),i);
                    if(i ==0){
                        //刚好相等
                        depositMap.remove(salesDetail.getGoodsId());
                    }
                }
            }

        }
        result.exchangeDetailList = exchangeDetailList;

        // Store special prices and statuses are applied before pricing, so countGoodsDealPrice and
        // the status check use the store's values.
        convertSpecialPrice(connH2DB, goodsDetailValueList, officeId);
        // 计算处理后的价格
        result.goodsWithPriceList = countGoodsDealPrice(goodsDetailValueList, exchange);
        // 校验商品状态和库存
        StringJoiner joinerStatus = new StringJoiner("\n");
        StringJoiner joinerInv = new StringJoiner("\n");
        // Status and stock problems are collected for every goods and thrown together, with status
        // problems reported first.
        for (GoodsDetailValue goodsDetailValue : goodsDetailValueList) {
            String limitStatus = Global.getPosProperties("pos.goods.limitstatus", "");
            if (GoodsSalesController.containsCharFlag(limitStatus, ",", goodsDetailValue.getStatus())) {
                joinerStatus.add("[" + goodsDetailValue.getBarCode() + "]" + goodsDetailValue.getName());
                continue;
            }
            // Stock is checked only when negative stock is disabled. Required = goodsCount × size
            // − deposit units, and the check is skipped when everything is deposited. For example,
            // count 2, size 3 and deposit 1 need 5, so stock 4 fails unless
            // negativeSalesLimitByKind returns false for the goods.
            Integer depositNumber = Optional.ofNullable(copyDepositMap.get(goodsDetailValue.getGoodsId())).orElse(0);
            GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsDetailValue.getGoodsId());
            //如果不能为负库存则报库存不足异常
            if (Global.getPosProperties("negative.stock.flag").equals("false")) {
                if (null != goodInvCtrl) {
                    if (goodInvCtrl.getQuantity() < (long) goodsDetailValue.getGoodsCount() * size - depositNumber && goodsDetailValue.getGoodsCount() * size != depositNumber) {
                        boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(
                                connH2DB, goodsDetailValue.getKindCode(), goodsDetailValue.getKindId(), goodsDetailValue.getGoodsId());
                        if (invCtrlFlag) {
                            // The current quantity is shown unless the user's shop stock switch is
                            // "0".
                            if(!"0".equals(currentUser.getShopStockSwitch())){
                                joinerInv.add("[" + goodsDetailValue.getBarCode() + "]" + goodsDetailValue.getName()
                                        + "库存不足,当前库存数量：" + goodInvCtrl.getQuantity());
                            }else{
                                joinerInv.add("[" + goodsDetailValue.getBarCode() + "]" + goodsDetailValue.getName()
                                        + "库存不足");
                            }
                        }
                    }
                }
            }
        }
        // 有的商品状态不支持销售
        if (StringUtils.isNotEmpty(joinerStatus.toString())) {
            throw new Exception("商品状态不支持销售：" + joinerStatus);
        }
        // 有库存不足的商品
        if (StringUtils.isNotEmpty(joinerInv.toString())) {
            throw new Exception(joinerInv.toString());
        }

        result.exchangeList = exchangeList;
        return result;
    }

	/**
	 * Creates the goods sale for a confirmed goods exchange. Goods and counts are rebuilt from the
	 * stored details: ExField1 units, ExField2 deposit, ExField3 security codes. They are then
	 * priced and the H2 sale is written through makeGoodsSales. Details are linked or created, the
	 * record is saved, and deposit rows and automatic tickets follow. updateExchangeDetailList is
	 * returned when details existed, exchangeDetailList when new ones were made.
	 */
	private static VerifyResult verifyGoods(Connection connH2DB, Connection mySqlConn, MsMemberDef msMemberDef, GrpExtProdExchange exchange) throws Exception {
		String officeId = exchange.getVerifyOfficeId();
		String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());
		VerifyResult result = new VerifyResult();
		List<GoodsDetailValue> goodsDetailValueList = new ArrayList<>();
		Map<String, Integer> depositMap = new HashMap<>();
		GrpExtProdDef grpExtProdDef = DataBaseHelper.queryOne(mySqlConn, GrpExtProdDef.class,
				"grpExtProd.queryById", new Object[] {exchange.getProdDefId() });
		fillGoodsIdForPrm(connH2DB, mySqlConn, Collections.singletonList(grpExtProdDef));
		int pickupTicketBuyNumber; // 兑换份数倍数
		// 产品类型 28 且平台 01 时，取兑换记录上的次数，否则按 1 份
		if ("28".equals(grpExtProdDef.getExtProductType()) && "01".equals(grpExtProdDef.getPlatformType())
				&& null != exchange.getTimesCount()) {
			pickupTicketBuyNumber = exchange.getTimesCount();
		} else {
			pickupTicketBuyNumber = 1;
		}
		List<GrpExtProdExchangeDetail> exchangeDetailList = DataBaseHelper.queryAll(mySqlConn, GrpExtProdExchangeDetail.class,
				"grpExtProdExchangeDetail.queryByExchangeId", new Object[] {exchange.getId() });
		if ("G".equals(exchange.getEntitySubType())) {
			// 单品
			GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[] { exchange.getEntityDefId() });
			if (null == goodsDetail) {
				throw new Exception("没有找到可兑换的商品，请确认或联系总部");
			}
			exchange.setExchangeSourceCode(goodsDetail.getCode());
			exchange.setExchangeSourceName(goodsDetail.getName());
			// For single goods the count is 1, unless the product sets a number, in which case it
			// is number × pickupTicketBuyNumber. getNumber's return value is not used here, only
			// its changes to depositMap and the security codes.
			goodsDetail.setGoodsCount(1);
			if (null != grpExtProdDef.getNumber()) {
				//如果配置了活动数量，以活动数量为准
				goodsDetail.setGoodsCount(grpExtProdDef.getNumber());
				goodsDetail.setGoodsCount(goodsDetail.getGoodsCount() * pickupTicketBuyNumber);
			}
			getNumber(exchangeDetailList, goodsDetail, depositMap);
			goodsDetailValueList.add(goodsDetail);
		} else if ("GP".equals(exchange.getEntitySubType())) {
			// 包商品
			List<GoodsPackageDetail> goodsPackageDetails = DataBaseHelper.queryAll(mySqlConn, GoodsPackageDetail.class, "goodsPackageDetailById.query", new Object[] { exchange.getEntityDefId() });
			if (CommonUtils.isEmptyForList(goodsPackageDetails)) {
				throw new Exception("包商品不存在或者已失效，请确认或联系总部");
			}
			exchange.setExchangeSourceCode(goodsPackageDetails.get(0).getPackageBarCode());
			exchange.setExchangeSourceName(goodsPackageDetails.get(0).getPackageName());
			List<String> goodsIds = goodsPackageDetails.stream().map(GoodsPackageDetail::getGoodsId).collect(Collectors.toList());
			String sql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds");
			sql = sql.replace("{0}", PosUtils.buildInCondByList(goodsIds));
			List<GoodsDetailValue> goodsDetails = DataBaseHelper.queryAll(connH2DB, GoodsDetailValue.class, sql, new Object[0]);
			CommonUtils.goodsSalesDetailAddSerialNumber(goodsDetails);
			for (GoodsPackageDetail detail : goodsPackageDetails) {
				GoodsDetailValue goods = goodsDetails.stream().filter(item -> item.getGoodsId().equals(detail.getGoodsId())).findFirst().orElse(null);
				if (goods == null) {
					throw new Exception("包商品内商品信息不存在，商品条码：" + detail.getBarCode());
				}
				goods.setGoodsCount(Integer.parseInt(detail.getGoodsCount()) * pickupTicketBuyNumber);
				getNumber(exchangeDetailList, goods, depositMap);
				goods.setGoodsPackageId(detail.getPackageId());
			}
			goodsDetailValueList.addAll(goodsDetails);
		} else if ("GC".equals(exchange.getEntitySubType())) {
			// 组合包
			CombinationPackageDef packageDef = DataBaseHelper.queryOne(mySqlConn, CombinationPackageDef.class, "combinationPackageDef.queryById", new Object[] { exchange.getEntityDefId() });
			// Units per goods come from ExField1 of the stored details, scaled by
			// pickupTicketBuyNumber. The local lookup must match the stored ids one for one.
			exchange.setExchangeSourceCode(packageDef.getCode());
			exchange.setExchangeSourceName(packageDef.getName());
			Map<String, Integer> idMap = new HashMap<>();
			for (GrpExtProdExchangeDetail detail : exchangeDetailList) {
				if (null == detail.getExField1()) {
					continue;
				}
				idMap.put(detail.getEntityDefId(), Integer.parseInt(detail.getExField1()));
			}
			String sql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds");
			sql = sql.replace("{0}", PosUtils.buildInCondByList(new ArrayList<>(idMap.keySet())));
			List<GoodsDetailValue> goodsDetails = DataBaseHelper.queryAll(connH2DB, GoodsDetailValue.class, sql, new Object[0]);
			if (goodsDetails.size() != idMap.size()) {
				throw new Exception("本地商品和远程商品不一致，请同步商品信息");
			}
			goodsDetails.forEach(it -> it.setGoodsCount(idMap.get(it.getGoodsId()) * pickupTicketBuyNumber));
			for (GoodsDetailValue goodsDetail : goodsDetails) {
				getNumber(exchangeDetailList, goodsDetail, depositMap);
			}
			goodsDetailValueList.addAll(goodsDetails);
		} else {
			throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + exchange.getEntitySubType());
		}
		// 转换特殊价格
		convertSpecialPrice(connH2DB, goodsDetailValueList, officeId);
		// 计算商品实际成交价
		List<GoodsWithPrice> goodsWithPriceList = countGoodsDealPrice(goodsDetailValueList, exchange);
		// 生成销售单
		String date = Global.getCurDateTime();
		// salesNo is generated on the H2 connection and becomes the record's bill id, which the
		// detail links below also use.
		String salesNo = makeGoodsSales(connH2DB, msMemberDef, exchange, goodsWithPriceList, depositMap, date);
		// 查询生成的销售单明细
		List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class,
				"goodsalesdetails.query", new Object[] { salesNo });
		exchange.setBillId(salesNo);
		// 如果已经存在明细，则关联销售单明细
		if (CollectionUtils.isNotEmpty(exchangeDetailList)) {
			// Details saved during pre-verify are linked to sale lines by goods id. When there are
			// none, a new detail is made per sale line.
			for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
				GrpExtProdExchangeDetail detail = exchangeDetailList.stream().filter(it -> it.getEntityDefId().equals(salesDetail.getGoodsId())).findFirst().orElse(null);
				if (null == detail) {
					continue;
				}
				detail.setBillDetailId(salesDetail.getId());
			}
			result.updateExchangeDetailList = exchangeDetailList;

		} else {
			// 新增兑换记录明细信息
			exchangeDetailList = new ArrayList<>();
			for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
				GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, salesDetail.getId(), salesDetail.getGoodsId(), null);
				exchangeDetailList.add(exchangeDetail);
				result.exchangeDetailList = exchangeDetailList;
			}
		}
		// 保存兑换记录
		GrpExtProdExchangeRecordUtils.save(mySqlConn, exchange);
		// 生成商品扣减记录
		makeGoodsSalesDeposit(mySqlConn, connH2DB, msMemberDef, exchange, goodsWithPriceList, depositMap, date, goodsSalesDetailList);
		// Automatic tickets run last and swallow their own errors, so a failure there does not
		// undo the sale.
		sendTicketsByGoods(connH2DB, mySqlConn, salesNo, goodsSalesDetailList, msMemberDef.getId(),exchange);
		return result;
	}

	/**
	 * 校验商品行是否能自动赠券处理
	 * @param goodsSalesDetailList
	 * @param connH2DB
	 */
	private static void sendTicketsByGoods(Connection connH2DB,Connection mySqlConn, String salesNo,
										   List<GoodsSalesDetail> goodsSalesDetailList,String  memberId, GrpExtProdExchange exchange) {
		// Sends goods-triggered tickets for the new sale unless the system parameter
		// goods:ticket:auto:sendflag is not "true". The tickets are grouped by class into one
		// representative per class with ticketNumber set and attached to the exchange. Their
		// remarks are then updated. Every exception is logged and swallowed.
		String value = Global.getSystemParam("goods:ticket:auto:sendflag", "true");
		if (!value.equals("true")) {
			return;
		}
		LOG.error("团购券兑换商品，自动发券校验，销售单号：{}", Global.getPosProperties("group.purchase.goods.auto.send.ticket", "false"));
		String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());
		User currentUser = (User) Global.getContext("currentUser");
		LOG.error("团购券兑换商品，自动发券校验，销售单号：{}", salesNo);
		try {
			// A null MySQL connection is replaced by a fresh one.
			if (null == mySqlConn) {
				mySqlConn = DataBaseHelper.getMysqlConn();
			}
			// The business defaults to DOU; platform "02" uses MEI and "03" uses KWAI.
			TicketSendBusinessEnum businessEnum = TicketSendBusinessEnum.DOU;
			if ("02".equals(exchange.getPlatformType())) {
				businessEnum = TicketSendBusinessEnum.MEI;
			} else if ("03".equals(exchange.getPlatformType())){
				businessEnum = TicketSendBusinessEnum.KWAI;
			}
			List<GoodsTicket> ticketList = GoodsTicketService.sendTicketsByGoods(
					mySqlConn, connH2DB, salesNo, memberId, goodsSalesDetailList, currentUser.getOfficeId(),false,false,businessEnum);
			if (CommonUtils.isEmptyForList(ticketList)) {
				return;
			}
			//按券类合并，记录张数
			List<GoodsTicket> mergeTicketList = new ArrayList<>();
			exchange.setTicketList(mergeTicketList);
			Map<String, List<GoodsTicket>> ticketMap = ticketList.stream().collect(Collectors.groupingBy(GoodsTicket::getClassId));
			for (Map.Entry<String, List<GoodsTicket>> entry : ticketMap.entrySet()) {
				GoodsTicket ticket = entry.getValue().get(0);
				ticket.setTicketNumber(entry.getValue().size());
				mergeTicketList.add(ticket);
			}
			String remarks = desc + "团购核销";
			String sql = DataBaseHelper.getSql("goodsTicket.updateRemarks");
			sql = sql.replace("{0}", PosUtils.buildInCondByList(ticketList.stream().map(GoodsTicket::getId).collect(Collectors.toList())));
			DataBaseHelper.update(mySqlConn, sql, remarks);
		} catch (Exception e) {
			LOG.error("团购券兑换商品，自动赠券失败！", e);
		}
	}

	/**
	 * 生成商品扣减记录
	 * @param goodsWithPriceList
	 * @throws Exception
	 */
	private static void makeGoodsSalesDeposit(Connection mySqlConn, Connection connH2DB, MsMemberDef msMemberDef, GrpExtProdExchange exchange,
			List<GoodsWithPrice> goodsWithPriceList, Map<String, Integer> depositMap, String date, List<GoodsSalesDetail> goodsSalesDetailList)
			throws Exception {
		// Writes the deposit header and detail rows in MySQL for a sale with deposit type "1" or
		// "2". The store and brand/kind limits are first deducted using checkedDeposit, called
		// with isChecked false and multiplier 1. payAmount counts only deposited units at deal
		// price, while discount and goods count cover every line. Type "2" stores adjust "DEPOSIT"
		// and a null goods count.
		if (!"1".equals(exchange.getDepositType()) && !"2".equals(exchange.getDepositType())) {
			return;
		}
		long payAmount = 0; // 也是成交金额
		long allDiscount = 0;
		Long allGoodsCount = 0L; // 总数量，扣减类型为 2 时不填
		String adjust = null;
		for (GoodsWithPrice goodsWithPrice : goodsWithPriceList) {
			allDiscount += goodsWithPrice.disValue * goodsWithPrice.salesNumber;
			allGoodsCount += goodsWithPrice.salesNumber;
			Integer depositNumber = depositMap.get(goodsWithPrice.goodsId);
			if (null == depositNumber || depositNumber <= 0) {
				continue;
			}
			// For example, a deal price of 500 with 2 deposited units adds 1000.
			payAmount += goodsWithPrice.dealPrice * depositNumber;
		}
		if ("2".equals(exchange.getDepositType())) {
			adjust = "DEPOSIT";
			allGoodsCount = null;
		}
		User currentUser = (User) Global.getContext("currentUser");
		CheckExchangeSalesPojo salesPojo = checkedDeposit(mySqlConn, connH2DB, goodsWithPriceList, exchange.getDepositType(), depositMap, 1, false);
		// checkedDeposit returns null only for other deposit types, which the early return already
		// excludes.
		if (null == salesPojo) {
			throw new ArmException("扣减库存失败");
		}
		// 扣减额度
		GoodsDepositLimit goodsDepositLimit = salesPojo.getGoodsDepositLimit();
		List<GoodsDepositLimitByCode> updateLimitByCode = salesPojo.getUpdateLimitByCode();
		// The store total is deducted only when a store limit with a maximum exists, which is also
		// the only case where checkedDeposit summed depositAmount.
		if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
			DepositSalesUtils.subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), salesPojo.getDepositAmount());
		}
		if (CommonUtils.isNotEmptyForList(updateLimitByCode)) {
			DepositSalesUtils.subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
		}
		// 保存数据
		List<Object> depositArgsList = new ArrayList<>();
		depositArgsList.add(exchange.getBillId()); // 1.单据号
		depositArgsList.add(exchange.getBillId()); // 2.
		depositArgsList.add(null); // 3.
		depositArgsList.add(null); // 4.
		depositArgsList.add(date); // 5.操作时间
		depositArgsList.add(currentUser.getOfficeId()); // 6.归属门店
		depositArgsList.add("1"); // 7.
		depositArgsList.add(msMemberDef.getId()); // 8.会员编号
		depositArgsList.add(msMemberDef.getSuperMemberId()); // 9.上级会员编号
		depositArgsList.add(null); // 10.
		depositArgsList.add(currentUser.getId()); // 11.收银员编号
		depositArgsList.add(exchange.getExField1()); // 12.
		depositArgsList.add(Global.getMachineId()); // 13.机器号
		depositArgsList.add(payAmount); // 14.
		depositArgsList.add(payAmount); // 15.
		depositArgsList.add(allDiscount); // 16.折扣金额
		depositArgsList.add(payAmount); // 17.
		depositArgsList.add("0"); // 18.
		depositArgsList.add("0"); // 19.
		depositArgsList.add(null); // 20.
		depositArgsList.add(Global.getContext("cycleId")); // 21.轮次编号
		depositArgsList.add("0"); // 22.
		depositArgsList.add("1"); // 23.
		depositArgsList.add("DEPOSIT"); // 24.
		depositArgsList.add(adjust); // 25.扣减类型为 2 时给 DEPOSIT，否则为 null
		depositArgsList.add(allGoodsCount); // 26.总数量
		depositArgsList.add(null); // 27.
		depositArgsList.add(currentUser.getId()); // 28.创建者
		depositArgsList.add(date); // 29.创建时间
		depositArgsList.add(currentUser.getId()); // 30.更新者
		depositArgsList.add(date); // 31.更新时间
		String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());
		depositArgsList.add(desc + "团购核销"); // 32.备注
		depositArgsList.add("0"); // 33.
		depositArgsList.add("0"); // 34.
		depositArgsList.add(exchange.getDesShopType()); // 35.指定门店类型
		if ("2".equals(exchange.getDesShopType()) || "1".equals(exchange.getDesShopType()) || "3".equals(exchange.getDesShopType())) {
			depositArgsList.add(exchange.getDesShopValue()); // 36.指定门店值
		} else {
			depositArgsList.add(null); // 36.指定门店值
		}
		depositArgsList.add(date); // 37.
		depositArgsList.add(exchange.getBillId()); // 38.销售单号
		depositArgsList.add("POS"); // 39.
		DataBaseHelper.save(mySqlConn, "goodsdeposit.insert", depositArgsList.toArray());
		
		// One detail row per sale line whose goods has a deposit quantity. The row reuses the sale
		// detail's id and its prices.
		for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
			Integer depositNumber = depositMap.get(salesDetail.getGoodsId());
			if (null == depositNumber || depositNumber <= 0) {
				continue;
			}
			List<Object> depositDetailArgsList = new ArrayList<>();
			depositDetailArgsList.add(salesDetail.getId()); // 1.ID
			depositDetailArgsList.add(salesDetail.getSalesId()); // 2.
			depositDetailArgsList.add(salesDetail.getSalesId()); // 3.
			depositDetailArgsList.add(salesDetail.getOriSalesNo()); // 4.
			depositDetailArgsList.add(salesDetail.getOriDetailId()); // 5.
			depositDetailArgsList.add(salesDetail.getBarCode()); // 6.条形码
			depositDetailArgsList.add(salesDetail.getGoodsId()); // 7.商品编号
			depositDetailArgsList.add(salesDetail.getBelongGuiderId()); // 8.归属导购员id
			depositDetailArgsList.add(salesDetail.getDevelopGuiderId()); // 9.开发导购员id
			depositDetailArgsList.add(null); // 10.
			depositDetailArgsList.add(null); // 11.
			depositDetailArgsList.add(salesDetail.getSalesPrice()); // 12.售价
			depositDetailArgsList.add(salesDetail.getPayPrice()); // 13.
			depositDetailArgsList.add(salesDetail.getDealPrice()); // 14.实际售价
			depositDetailArgsList.add(depositNumber); // 15.扣减数量
			depositDetailArgsList.add(salesDetail.getGuideId()); // 16.导购员ID
			depositDetailArgsList.add(null); // 17.
			depositDetailArgsList.add(null); // 18.
			depositDetailArgsList.add(null); // 19.
			depositDetailArgsList.add(salesDetail.getIspromotion()); // 20.是否促销商品
			depositDetailArgsList.add(salesDetail.getProductionBarchNo()); // 21.生产批次号
			depositDetailArgsList.add(salesDetail.getSalesReturnNo()); // 22.销退编号
			depositDetailArgsList.add("0"); // 23.
			depositDetailArgsList.add(salesDetail.getSalesStatus()); // 24.显示状态
			depositDetailArgsList.add(salesDetail.getTicketId()); // 25.购物券编号
			depositDetailArgsList.add(salesDetail.getProFlag()); // 26.商品类型
			depositDetailArgsList.add(salesDetail.getDisFlag()); // 27.折扣标记
			depositDetailArgsList.add(Long.valueOf(salesDetail.getDisValue())); // 28.折扣值
			depositDetailArgsList.add(currentUser.getId()); // 29.创建人
			depositDetailArgsList.add(date); // 30.创建时间
			depositDetailArgsList.add(currentUser.getId()); // 31.更新者
			depositDetailArgsList.add(date); // 32.更新时间
			depositDetailArgsList.add(salesDetail.getRemarks()); // 33.备注
			depositDetailArgsList.add("0"); // 34.
			depositDetailArgsList.add(depositNumber + ""); // 35.
			DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", depositDetailArgsList.toArray());
		}
	}




    /**
     * Finds the stored exchange detail for a goods and returns its ExField1 units. A positive
     * ExField2 is put into depositMap, and ExField3 becomes the goods' security codes. Returns
     * null when there are no stored details. Throws when the goods has no detail or its units are
     * not positive. Non-numeric fields throw NumberFormatException.
     */
    private static Integer getNumber(List<GrpExtProdExchangeDetail> exchangeDetailList, GoodsDetailValue goodsDetail, Map<String, Integer> depositMap) throws Exception {
        if (CommonUtils.isEmptyForList(exchangeDetailList)) {
            return null;
        }
        GrpExtProdExchangeDetail detail = exchangeDetailList.stream()
                .filter(it -> it.getEntityDefId().equals(goodsDetail.getGoodsId()))
                .findFirst().orElse(null);
        if (null == detail) {
            throw new Exception("商品不存在");
        }
        // 判断多次核销与定金核销
        int number = 0;
        if (StringUtils.isNotBlank(detail.getExField1()) && Integer.parseInt(detail.getExField1()) > 0) {
            number = Integer.parseInt(detail.getExField1());
        }
        if (StringUtils.isNotBlank(detail.getExField2()) && Integer.parseInt(detail.getExField2()) > 0) {
            depositMap.put(goodsDetail.getGoodsId(), Integer.parseInt(detail.getExField2()));
        }
        if (number <= 0) {
            throw new Exception("商品数量不正确.");
        }
        goodsDetail.setSecurityCodes(detail.getExField3());
        return number;
    }

    /**
     * Checks a service card ("S") or service package ("SP") product and builds one exchange
     * record. For packages it also builds exchange details with each card type's count in
     * ExField1. Every card type is checked against the member limit and the total sale limit. The
     * member limit also counts cards from earlier certificates in this request through
     * otherContext.
     */
    private static VerifyResult preVerifyServiceCard(Connection connH2DB, Connection mySqlConn, String officeId, MsMemberDef msMemberDef, DouVerifyRqItem verifyItem, GrpExtProdDef grpExtProdDef, DouVerifyPrepareCertificate certificate, Map<String, Integer> otherContext) throws Exception {
        VerifyResult result = new VerifyResult();
        User currentUser = (User) Global.getContext("currentUser");
        List<GrpExtProdExchange> exchangeList = new ArrayList<>();
        GrpExtProdExchange exchange = makeExchange(msMemberDef, null, grpExtProdDef, certificate);
        exchangeList.add(exchange);
        String desc = PlatformTypeEnum.getDescByKey(grpExtProdDef.getPlatformType());
        // 获取服务卡信息
        List<MsCardTypeDef> msCardTypeList = new ArrayList<>();
        if ("S".equals(grpExtProdDef.getEntitySubType())) {
            MsCardTypeDef msCardTypeDef = DataBaseHelper.queryOne(mySqlConn, MsCardTypeDef.class, "MsCardTypeDef.queryById.notDel", new Object[]{grpExtProdDef.getEntityDefId()});
            commonMsCardTypeDefChecked(msCardTypeDef, currentUser, desc);
            // A single-card product always sells one card.
            msCardTypeDef.setSalesNumber(1);
            msCardTypeList.add(msCardTypeDef);
        } else if ("SP".equals(grpExtProdDef.getEntitySubType())) {
            CombinationPackageDef combinationPackageDef = getCombinationPackageDef(connH2DB, mySqlConn, grpExtProdDef.getEntityDefId(), currentUser, desc);
            List<CombinationPackageDetailDef> detailList = combinationPackageDef.getDetailDefList();
            List<String> serviceIdList = new ArrayList<>();
            if (CommonUtils.isNotEmptyForList(detailList)) {
                for (CombinationPackageDetailDef detail : detailList) {
                    serviceIdList.add(detail.getCombinationPackageGoodsId());
                    // Any package line of type "goods" refuses the whole package.
                    if ("goods".equals(detail.getType())) {
                        throw new Exception("服务套餐不支持核销，请确认或者联系总部！服务套餐：[" + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
                    }
                }
            }
            Map<String, Integer> idMap = new HashMap<>();
            if (CommonUtils.isNotEmptyForList(combinationPackageDef.getGroupDefList())) {
                // When the package has groups, detailList is replaced by the chosen optional
                // lines. Ids added from detailDefList remain in the query list.
                idMap = checkedCombinationDetailDef(verifyItem, combinationPackageDef.getGroupDefList());
                detailList = new ArrayList<>();
                for (CombinationPackageGroupDef groupDef : combinationPackageDef.getGroupDefList()) {
                    if (CommonUtils.isNotEmptyForList(groupDef.getOptionalDetailList())) {
                        for (CombinationPackageDetailDef detail : groupDef.getOptionalDetailList()) {
                            if (!idMap.containsKey(detail.getCombinationPackageGoodsId())) {
                                continue;
                            }
                            if ("goods".equals(detail.getType())) {
                                throw new Exception("服务套餐不支持核销，请确认或者联系总部！服务套餐：[" + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
                            }
                            detailList.add(detail);
                        }
                    }
                }
                serviceIdList.addAll(idMap.keySet());
            }
            String serviceSql = DataBaseHelper.getSql("MsCardTypeDef.queryByIdList.notDel");
            serviceSql = serviceSql.replace("{0}", PosUtils.buildInCondByList(serviceIdList));
            List<MsCardTypeDef> serviceDefList = DataBaseHelper.queryAll(mySqlConn, MsCardTypeDef.class, serviceSql, new Object[]{});
            StringJoiner joiner = new StringJoiner(",");
            // Every card type is checked and all messages are joined, so the user sees every
            // problem at once.
            for (MsCardTypeDef msCardTypeDef : serviceDefList) {
                try {
                    commonMsCardTypeDefChecked(msCardTypeDef, currentUser, desc);
                } catch (Exception e) {
                    joiner.add(e.getMessage());
                }
            }
            if (StringUtils.isNotEmpty(joiner.toString())) {
                throw new Exception(joiner.toString());
            }
            // 设置每个服务的核销数量
            for (CombinationPackageDetailDef detail : detailList) {
                MsCardTypeDef msCardTypeDef = serviceDefList.stream()
                        .filter(item -> item.getId().equals(detail.getCombinationPackageGoodsId()))
                        .findFirst().orElse(null);
                // Each line's count defaults to its number and is replaced by the chosen count
                // from idMap.
                msCardTypeDef.setSalesNumber(detail.getNumber());
                if (idMap.containsKey(detail.getCombinationPackageGoodsId())) {
                    msCardTypeDef.setSalesNumber(idMap.get(detail.getCombinationPackageGoodsId()));
                }
                // 设置项目核销时，用来保存套餐信息
                msCardTypeDef.setPackId(detail.getCombinationPackageDefId());
            }
            msCardTypeList.addAll(serviceDefList);
            List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();
            for (MsCardTypeDef msCardTypeDef : msCardTypeList) {
                GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, null, msCardTypeDef.getId(), null);
                exchangeDetail.setExField1(msCardTypeDef.getSalesNumber() + "");
                exchangeDetailList.add(exchangeDetail);
            }
            result.exchangeDetailList = exchangeDetailList;
        } else {
            throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + grpExtProdDef.getEntitySubType());
        }
        if (CommonUtils.isEmptyForList(msCardTypeList)) {
            throw new Exception("未找到可核销的服务");
        }
        for (MsCardTypeDef msCardTypeDef : msCardTypeList) {
            // Member limit: cards held (minus returned ones when the rollback flag is "1") plus
            // those counted in this request may not exceed the limit. For example, limit 2 with 1
            // held and 1 more counted gives 2 and passes. Another in the same request gives 3 and
            // throws, showing 1 remaining.
            if (null != msCardTypeDef.getLimitMemberCount() && msCardTypeDef.getLimitMemberCount() > 0L) { // 会员限购数量
                long memberServiceCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "ServiceCardDefCountByMemberId.query", new Object[]{msCardTypeDef.getId(), msMemberDef.getId()});
                // 是否回退
                if ("1".equals(msCardTypeDef.getReturnLimitRollbackFlag())) {
                    long memberServiceReturnCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "ServiceCardDefReturnCountByMemberId.query", new Object[]{msCardTypeDef.getId(), msMemberDef.getId()});
                    memberServiceCount = memberServiceCount - memberServiceReturnCount;
                }
                String currActionKey = "S_" + msCardTypeDef.getId();
                Integer sendNumInCurrAction = otherContext.get(currActionKey);
                if (sendNumInCurrAction == null) {
                    sendNumInCurrAction = 0;
                }
                sendNumInCurrAction += msCardTypeDef.getSalesNumber();
                // 判断购买数量是否超限
                if ((memberServiceCount) + sendNumInCurrAction > msCardTypeDef.getLimitMemberCount()) {
                    long balanceCount = msCardTypeDef.getLimitMemberCount() - memberServiceCount;
                    if (balanceCount < 0L) {
                        balanceCount = 0L;
                    }
                    throw new Exception(msCardTypeDef.getCardName() + "当前会员可购买张数只剩下" + balanceCount + "张");
                }
                otherContext.put(currActionKey, sendNumInCurrAction);
            }

            if (null != msCardTypeDef.getLimitSaleCount() && msCardTypeDef.getLimitSaleCount() > 0L) { //服务卡可售卖张数
                // Sale limit: cards sold so far (minus returns when flagged) plus cardNumber may
                // not exceed limitSaleCount. This count is not carried in otherContext.
                long serviceCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "ServiceCardDefCountByCardTypeId.query", new Object[]{msCardTypeDef.getId()});
                if ("1".equals(msCardTypeDef.getReturnLimitRollbackFlag())) {
                    long memberServiceReturnCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "ServiceCardDefReturnCountByCardTypeId.query", new Object[]{msCardTypeDef.getId()});
                    serviceCount = serviceCount - memberServiceReturnCount;
                }

                // 判断购买数量是否超限
                if ((serviceCount) + msCardTypeDef.getCardNumber() > msCardTypeDef.getLimitSaleCount()) {
                    long balanceCount = msCardTypeDef.getLimitSaleCount() - serviceCount;
                    if (balanceCount < 0L) {
                        balanceCount = 0L;
                    }
                    throw new Exception(msCardTypeDef.getCardName() + "当前服务卡可购买张数只剩下" + balanceCount + "张");
                }
            }
        }
        result.exchangeList = exchangeList;
        return result;
    }

    /**
     * Sells the service cards for a confirmed service exchange. It reloads the card type or
     * package, rebuilds counts from stored details, prices them with countCardDealPrice and writes
     * the sale through makeServiceCard. It then replaces the exchange details with one per created
     * card and saves the record.
     */
    private static VerifyResult verifyServiceCard(Connection connH2DB, Connection mySqlConn, MsMemberDef msMemberDef, GrpExtProdExchange exchange) throws Exception {
        User currentUser = (User) Global.getContext("currentUser");
        List<GrpExtProdExchangeDetail> exchangeDetailList = new ArrayList<>();
        String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());
        // 获取服务卡信息
        List<MsCardTypeDef> msCardTypeList = new ArrayList<>();
        if ("S".equals(exchange.getEntitySubType())) {
            MsCardTypeDef msCardTypeDef = DataBaseHelper.queryOne(mySqlConn, MsCardTypeDef.class, "MsCardTypeDef.queryById.notDel", new Object[]{exchange.getEntityDefId()});
            commonMsCardTypeDefChecked(msCardTypeDef, currentUser, desc);
            msCardTypeDef.setSalesNumber(1);
            msCardTypeList.add(msCardTypeDef);
            exchange.setExchangeSourceCode(msCardTypeDef.getId());
            exchange.setExchangeSourceName(msCardTypeDef.getCardName());
        } else if ("SP".equals(exchange.getEntitySubType())) {
            CombinationPackageDef combinationPackageDef = getCombinationPackageDef(connH2DB, mySqlConn, exchange.getEntityDefId(), currentUser, desc);
            exchange.setExchangeSourceCode(combinationPackageDef.getCode());
            exchange.setExchangeSourceName(combinationPackageDef.getName());
            List<CombinationPackageDetailDef> detailList = combinationPackageDef.getDetailDefList();
            List<String> serviceIdList = new ArrayList<>();
            if (CommonUtils.isNotEmptyForList(detailList)) {
                for (CombinationPackageDetailDef detail : detailList) {
                    serviceIdList.add(detail.getCombinationPackageGoodsId());
                    if ("goods".equals(detail.getType())) {
                        throw new Exception("服务套餐不支持核销，请确认或者联系总部！服务套餐：[" + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
                    }
                }
            }
            Map<String, Integer> idMap = new HashMap<>();
            if (CommonUtils.isNotEmptyForList(combinationPackageDef.getGroupDefList())) {
                // Stored details are read for their chosen counts and then deleted, because new
                // details are built from the cards actually created.
                List<GrpExtProdExchangeDetail> exchangeDetails = DataBaseHelper.queryAll(mySqlConn, GrpExtProdExchangeDetail.class, "grpExtProdExchangeDetail.queryByExchangeId", new Object[]{exchange.getId()});
                for (GrpExtProdExchangeDetail detail : exchangeDetails) {
                    if (null == detail.getExField1()) {
                        continue;
                    }
                    idMap.put(detail.getEntityDefId(), Integer.parseInt(detail.getExField1()));
                }
                serviceIdList.addAll(idMap.keySet());
                DataBaseHelper.delete(mySqlConn, "grpExtProdExchangeDetail.delByExchangeId", new Object[]{exchange.getId()});
                // Only optional lines whose goods id was stored are kept. Fixed lines from
                // detailDefList stay only in the id list.
                detailList = combinationPackageDef.getGroupDefList().stream()
                        .flatMap(it -> it.getOptionalDetailList().stream())
                        .filter(it -> idMap.containsKey(it.getCombinationPackageGoodsId()))
                        .collect(Collectors.toList());
            }
            String serviceSql = DataBaseHelper.getSql("MsCardTypeDef.queryByIdList.notDel");
            serviceSql = serviceSql.replace("{0}", PosUtils.buildInCondByList(serviceIdList));
            List<MsCardTypeDef> serviceDefList = DataBaseHelper.queryAll(mySqlConn, MsCardTypeDef.class, serviceSql, new Object[]{});
            StringJoiner joiner = new StringJoiner(",");
            for (MsCardTypeDef msCardTypeDef : serviceDefList) {
                try {
                    commonMsCardTypeDefChecked(msCardTypeDef, currentUser, desc);
                } catch (Exception e) {
                    joiner.add(e.getMessage());
                }
            }
            if (StringUtils.isNotEmpty(joiner.toString())) {
                throw new Exception(joiner.toString());
            }
            // 设置每个服务的核销数量
            for (CombinationPackageDetailDef detail : detailList) {
                MsCardTypeDef msCardTypeDef = serviceDefList.stream()
                        .filter(item -> item.getId().equals(detail.getCombinationPackageGoodsId()))
                        .findFirst().orElse(null);
                msCardTypeDef.setSalesNumber(detail.getNumber());
                if (idMap.containsKey(detail.getCombinationPackageGoodsId())) {
                    msCardTypeDef.setSalesNumber(idMap.get(detail.getCombinationPackageGoodsId()));
                }
                // 设置项目核销时，用来保存套餐信息
                msCardTypeDef.setPackId(detail.getCombinationPackageDefId());
            }
            msCardTypeList.addAll(serviceDefList);
        } else {
            throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + exchange.getEntitySubType());
        }
        if (CommonUtils.isEmptyForList(msCardTypeList)) {
            throw new Exception("未找到可核销的服务");
        }
        // 计算成交价信息
        List<CardWithPrice> cardWithPriceList = countCardDealPrice(msCardTypeList, exchange);
        String serviceSalesNo = makeServiceCard(mySqlConn, connH2DB, msMemberDef, exchange, cardWithPriceList);
        exchange.setBillId(serviceSalesNo);
        // 服务核销完,需要把项目核销信息补充进去
        List<ServiceCardDef> serviceList = DataBaseHelper.queryAll(mySqlConn, ServiceCardDef.class, "ServiceListDetailWithMbr.query", new Object[]{serviceSalesNo});
        // Cards are read back by sales number, so each gets a detail linking its sale detail, card
        // type and card id.
        for (ServiceCardDef serviceCardDef : serviceList) {
            GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, serviceCardDef.getSalesDetailId(), serviceCardDef.getMemberCardTypeId(), serviceCardDef.getId());
            exchangeDetailList.add(exchangeDetail);
        }
        //  删除原有的明细
        DataBaseHelper.delete(mySqlConn, "grpExtProdExchangeDetail.delByExchangeId", new Object[]{exchange.getId()});
        //  保存最终信息
        GrpExtProdExchangeRecordUtils.save(mySqlConn, exchange);
        VerifyResult result = new VerifyResult();
        result.exchangeDetailList = exchangeDetailList;
        result.serviceCardDefList = serviceList;
        return result;
    }



    /**
     * Effective and expiry times as strings in yyyy-MM-dd HH:mm:ss form. Either may be null when
     * the card's rules give none.
     */
    private static class EffEntity {

        public final String effTime;

        public final String expireTime;

        public EffEntity(String effTime, String expireTime) {
            this.effTime = effTime;
            this.expireTime = expireTime;
        }
    }

    /**
     * 服务卡信息
     */
    private static class CardWithPrice {
        /**
         * 服务卡信息
         */
        protected MsCardTypeDef msCardType;

        /**
         * 服务卡类型id
         */
        protected String cardTypeDefId;

        /**
         * 优惠金额
         */
        protected Long disValue;

        /**
         * 原价
         */
        protected Long salesPrice;

        /**
         * Set equal to dealPrice by countCardDealPrice and written to a price column of the sales
         * detail.
         */
        protected Long payPrice;

        /**
         * 成交金额
         */
        protected Long dealPrice;

        /**
         * 该服务卡类型购买张数
         */
        protected Long salesNumber;
    }

    /**
     * Writes a complete service-card sale in MySQL: the sales header, then per card type its
     * cards, notices, whole logs, one sales detail and box goods lines. After that come the H2
     * payment, the payment details and the group logs for box goods. Returns the service sales
     * number. Stored exchange details are deleted first, and member limits are checked again per
     * card type.
     */
    private static String makeServiceCard(Connection mysqlConn, Connection h2DbConn, MsMemberDef msMember, GrpExtProdExchange exchange,
                                          List<CardWithPrice> cardWithPriceList) throws Exception {
        // Header money: receivable is real pay plus all discounts, while received and paid are
        // real pay. For example, pay 8000 with a 2000 discount on 1 card gives receivable 10000.
        long payAmount = exchange.getExtRealPayAmount();
        long allDiscount = 0L;
        for (CardWithPrice cardWithPrice : cardWithPriceList) {
            allDiscount += cardWithPrice.disValue * cardWithPrice.salesNumber;
        }
        String date = Global.getCurDateTime();
        // 生成销售单
        String serviceSalesNo = PosUtils.getSequence(8);
        User currentUser = (User) Global.getContext("currentUser");
        String superMemberId = StringUtils.isBlank(msMember.getSuperMemberId()) ? msMember.getExField12() : msMember.getSuperMemberId();
        // 插入的服务卡商品信息
        List<Object[]> cardGoodsList = new ArrayList<>();
        // 插入的服务卡信息
        List<Object[]> cardParamList = new ArrayList<>();
        // 如果兑换单已经生成过商品或服务卡销售，先删除涉及到的明细
        DataBaseHelper.delete(mysqlConn, "grpExtProdExchangeDetail.delByExchangeId", new Object[]{exchange.getId()});
        List<String> serviceSalesIdList = new ArrayList<>();
        // 1 服务卡销售单
        Object[] serviceSalesParam = new Object[36];
        serviceSalesParam[0] = serviceSalesNo;
        serviceSalesParam[1] = serviceSalesNo;
        serviceSalesParam[2] = Global.getCurDateTime();
        serviceSalesParam[3] = currentUser.getOfficeId();
        serviceSalesParam[4] = "1";
        serviceSalesParam[5] = msMember.getId();
        // 上级会员
        serviceSalesParam[6] = superMemberId;
        serviceSalesParam[7] = null;
        serviceSalesParam[8] = currentUser.getId();
        if (StringUtils.isNotBlank(exchange.getExField1())) {
            serviceSalesParam[9] = exchange.getExField1();
        } else {
            serviceSalesParam[9] = null;
        }
        serviceSalesParam[10] = Global.getMachineId();
        // 应收金额 不减优惠价
        serviceSalesParam[11] = payAmount + allDiscount;
        serviceSalesParam[12] = payAmount;
        // 实收金额 为实际支付金额
        serviceSalesParam[13] = payAmount;
        serviceSalesParam[14] = 0;
        serviceSalesParam[15] = null;
        serviceSalesParam[16] = null;
        serviceSalesParam[17] = Global.getContext("cycleId");
        serviceSalesParam[18] = "1";
        serviceSalesParam[19] = "OK";
        serviceSalesParam[20] = "POS";
        serviceSalesParam[21] = null;
        serviceSalesParam[22] = null;
        serviceSalesParam[23] = null;
        serviceSalesParam[24] = currentUser.getId();
        serviceSalesParam[25] = Global.getCurDateTime();
        serviceSalesParam[26] = currentUser.getId();
        serviceSalesParam[27] = Global.getCurDateTime();
        String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());
        serviceSalesParam[28] = desc + "\u56e2\u8d2d\u6838\u9500";
        serviceSalesParam[29] = "0";
        serviceSalesParam[30] = allDiscount;
        serviceSalesParam[31] = "1";
        // 销售渠道
        serviceSalesParam[32] = PlatformTypeEnum.getSaleSourceByKey(exchange.getPlatformType());
        serviceSalesParam[33] = currentUser.getCompanyId();
        serviceSalesParam[34] = null;
        serviceSalesParam[35] = 0L;
        DataBaseHelper.save(mysqlConn, "serviceSales.insert", serviceSalesParam);
        // 储存并返回成功的卡
        List<ServiceCardDef> serviceCardDefAllList = new ArrayList<>();
        // 2 服务卡销售明细
        for (CardWithPrice cardWithPrice : cardWithPriceList) {
            MsCardTypeDef msCardTypeDef = cardWithPrice.msCardType;
            // A card type whose salesNumber is 0 still sells one card.
            int count = msCardTypeDef.getSalesNumber();
            if (count == 0) {
                count = 1;
            }
            String salesDetailId = PosUtils.getSequence(8);
            // 判断服务卡售卖是否超过限购
            // 如果买完了会员限购的数量，不允许出售
            if (null != msCardTypeDef.getLimitMemberCount() && msCardTypeDef.getLimitMemberCount() > 0) {
                // 查询该会员，该服务卡已经购买的数量
                long memberServiceCount = (Long) DataBaseHelper.queryOneColumn(mysqlConn, "ServiceCardDefCountByMemberId.query",
                        new Object[]{msCardTypeDef.getId(), msMember.getId()});
                // 判断退单是否允许回滚限购数量
                if ("1".equals(msCardTypeDef.getReturnLimitRollbackFlag())) {
                    // 原服务卡变为状态为退单的数量
                    long memberServiceReturnCount = (Long) DataBaseHelper.queryOneColumn(mysqlConn, "ServiceCardDefReturnCountByMemberId.query",
                            new Object[]{msCardTypeDef.getId(), msMember.getId()});
                    memberServiceCount -= memberServiceReturnCount;
                }

                // The member limit is checked again at sale time against this card type's count.
                // For example, limit 3 with 2 held and count 2 throws, showing 1 remaining.
                if ((memberServiceCount + count) > msCardTypeDef.getLimitMemberCount()) {
                    long balanceCount = Long.valueOf(msCardTypeDef.getLimitMemberCount().longValue()) - memberServiceCount;
                    if (balanceCount < 0) {
                        balanceCount = 0;
                    }
                    throw new Exception(msCardTypeDef.getCardName() + "\u5f53\u524d\u4f1a\u5458\u53ef\u8d2d\u4e70\u5f20\u6570\u53ea\u5269\u4e0b" + balanceCount + "\u5f20");
                }
            }
            long amount = null != msCardTypeDef.getAmount() ? msCardTypeDef.getAmount().longValue() : 0L;
            long giftAmount = null != msCardTypeDef.getGiftAmount() ? msCardTypeDef.getGiftAmount().longValue() : 0L;
            // Card value = amount + gift amount, each defaulting to 0 when null.
            long totalAmount = amount + giftAmount;
            EffEntity effEntity = getServiceEffTime(msCardTypeDef);
            Object[][] serviceCardParm = new Object[count][];
            List<ServiceCardNotice> timeCardParam = new ArrayList<>();
            List<ServiceCardDef> serviceCardDefList = new ArrayList<>();
            String returnServiceNo = "";
            List<String> cardIdList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Object[] cardParam = new Object[45];
                cardParamList.add(cardParam);
                String service_id = PosUtils.getSequence(8);
                String serviceNo = SequeneceHelper.getServiceSequenece("serviceno", mysqlConn);
                if (i == 0) {
                    returnServiceNo = serviceNo;
                }
                cardParam[0] = service_id;
                cardParam[1] = msCardTypeDef.getId();
                cardParam[2] = serviceSalesNo;
                cardParam[3] = serviceNo;
                cardParam[4] = "";
                cardParam[5] = msCardTypeDef.getCardTypeNo();
                cardParam[6] = msCardTypeDef.getServiceType();
                cardParam[7] = msCardTypeDef.getCardName();
                cardParam[8] = msCardTypeDef.getCardScope();
                cardParam[9] = msCardTypeDef.getShopType();
                cardParam[10] = msCardTypeDef.getCardPayType();
                // 开卡门店
                cardParam[11] = currentUser.getOfficeId();
                cardParam[12] = Global.getMachineId();
                if (StringUtils.isNotBlank(exchange.getExField1())) {
                    cardParam[13] = exchange.getExField1();
                } else {
                    cardParam[13] = "";
                }
                cardParam[14] = msMember.getId();
                // Card status is "10" by default. It is "20" when the effect mode is "1", or mode
                // "3" with a start date still ahead.
                cardParam[15] = "10";
                if ("1".equals(msCardTypeDef.getEffMode())) {
                    cardParam[15] = "20";
                } else if ("3".equals(msCardTypeDef.getEffMode())) {
                    if (DateUtils.compareTo(new Date(), msCardTypeDef.getStartDate()) < 0) {
                        cardParam[15] = "20";
                    }
                }
                cardParam[16] = msCardTypeDef.getPrice();
                // 优惠价
                cardParam[17] = cardWithPrice.disValue;
                // 成交价格
                cardParam[18] = cardWithPrice.dealPrice;
                cardParam[19] = totalAmount;
                cardParam[20] = amount;
                cardParam[21] = giftAmount;
                cardParam[22] = totalAmount;
                cardParam[23] = amount;
                cardParam[24] = giftAmount;
                cardParam[25] = "";
                cardParam[26] = msCardTypeDef.getIsrefund();
                cardParam[27] = msCardTypeDef.getIsgift();
                cardParam[28] = effEntity.effTime;
                cardParam[29] = effEntity.expireTime;
                cardParam[30] = currentUser.getId();
                cardParam[31] = Global.getCurDateTime();
                cardParam[32] = currentUser.getId();
                cardParam[33] = Global.getCurDateTime();
                cardParam[34] = desc + "\u6838\u9500";
                // 计划次数
                cardParam[35] = "0";
                // 销售渠道
                cardParam[36] = PlatformTypeEnum.getSaleSourceByKey(exchange.getPlatformType());
                cardParam[37] = msMember.getId();
                // 上级会员
                cardParam[38] = null;
                cardParam[39] = "0";
                cardParam[40] = "false";
                cardParam[41] = salesDetailId;
                // 转赠状态
                cardParam[42] = "sales";
                cardParam[43] = null;
                cardParam[44] = null;
                serviceCardParm[i] = cardParam;
                ServiceCardNotice serviceCardNotice = new ServiceCardNotice();
                serviceCardNotice.setCardName(msCardTypeDef.getCardName());
                // Notice totals: "T" cards show the total as it is, "M" cards the total divided by
                // 10000 with integer division, and other types "--".
                if ("T".equals(msCardTypeDef.getCardPayType())) {
                    serviceCardNotice.setTotalAmount(totalAmount + "\u6b21");
                } else if ("M".equals(msCardTypeDef.getCardPayType())) {
                    serviceCardNotice.setTotalAmount(totalAmount / 10000 + "\u6b21");
                } else {
                    serviceCardNotice.setTotalAmount("--");
                }
                serviceCardNotice.setOfficeId(currentUser.getOfficeId());
                serviceCardNotice.setBuyCardTime(Global.getCurDateTime());
                serviceCardNotice.setMemberId(msMember.getId());
                ServiceCardDef tempServiceCardDef = new ServiceCardDef();
                tempServiceCardDef.setId(service_id);
                tempServiceCardDef.setTransactionPrice(cardWithPrice.dealPrice.longValue());
                if (StringUtils.isNotBlank(exchange.getExField1())) {
                    tempServiceCardDef.setGuideId(exchange.getExField1());
                } else {
                    tempServiceCardDef.setGuideId("");
                }
                tempServiceCardDef.setMemberId(msMember.getId());
                tempServiceCardDef.setAmountBalance(new BigDecimal(amount).toString());
                tempServiceCardDef.setStatus(cardParam[15].toString());
                tempServiceCardDef.setTotalAmountBalance(new BigDecimal(totalAmount).toString());
                tempServiceCardDef.setTotalAmount(Long.valueOf(totalAmount).toString());
                tempServiceCardDef.setAmount(new BigDecimal(amount).toString());
                tempServiceCardDef.setGiftAmount(new BigDecimal(giftAmount).toString());
                tempServiceCardDef.setGiftAmountBalance(new BigDecimal(giftAmount).toString());
                tempServiceCardDef.setCardPayType(msCardTypeDef.getCardPayType());
                if (effEntity.expireTime != null) {
                    tempServiceCardDef.setExpireTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(effEntity.expireTime));
                }
                if (effEntity.effTime != null) {
                    tempServiceCardDef.setEffTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(effEntity.effTime));
                }
                serviceCardDefList.add(tempServiceCardDef);
                serviceCardDefAllList.add(tempServiceCardDef);
                // Validity days appear in the notice only for effect mode "0" with an expiry;
                // otherwise "--".
                if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode())
                        && null != effEntity.expireTime) {
                    serviceCardNotice.setInDate(ServiceUtils.getBetweenDays(effEntity.effTime, effEntity.expireTime) + "\u5929");
                } else {
                    serviceCardNotice.setInDate("--");
                }
                timeCardParam.add(serviceCardNotice);

                cardIdList.add(service_id);
                LOG.error(JSON.toJSONString(serviceCardNotice));

            }
            // 服务卡明细插入
            DataBaseHelper.batchSave(mysqlConn, "ServiceCardDef.insert", serviceCardParm);

            // 将核销而生的服务卡数据推送到公众号
            if (null != timeCardParam && !timeCardParam.isEmpty()) {
                try {
                    // A failed notice call is logged and does not stop the sale.
                    String results = HttpClientUtils.postMethod("serviceCardHandleNotice", timeCardParam);
                    LOG.error("\u8c03\u5fae\u4fe1\u670d\u52a1\u5361\u5151\u6362\u901a\u77e5\u63a5\u53e3\u53cd\u9988:{}", results);
                } catch (Exception e) {
                    LOG.error("\u8c03\u5fae\u4fe1\u670d\u52a1\u5361\u5151\u6362\u901a\u77e5\u63a5\u53e3\u53cd\u9988", e);
                }
            }

            // Each card gets a whole-log entry against an all-zero previous state, recording its
            // total and gift amounts under the sales number.
            for (ServiceCardDef cardDefItem : serviceCardDefList) {
                ServiceCardDef oldServiceCardDef = new ServiceCardDef();
                oldServiceCardDef.setAmountBalance("0");
                oldServiceCardDef.setTotalAmountBalance("0");
                oldServiceCardDef.setGiftAmountBalance("0");
                oldServiceCardDef.setTransactionPrice(0L);
                oldServiceCardDef.setMemberId(cardDefItem.getMemberId());
                Map<String, Object> wholeLogParamMap = new HashMap<>();
                if (StringUtils.isNotBlank(exchange.getExField1())) {
                    wholeLogParamMap.put("guideId", exchange.getExField1());
                } else {
                    wholeLogParamMap.put("guideId", "");
                }
                ServiceUtils.saveWholeLog(mysqlConn, wholeLogParamMap, cardDefItem, oldServiceCardDef,
                        ServiceCardWholeLogConstant.GK_OPER_TYPE, new BigDecimal(cardDefItem.getTotalAmount()),
                        new BigDecimal(cardDefItem.getGiftAmount()), serviceSalesNo);
            }

            // 3 服务卡销售详情
            Object[] salesDetailsParam = new Object[30];
            salesDetailsParam[0] = salesDetailId;
            salesDetailsParam[1] = serviceSalesNo;
            // 会员价
            salesDetailsParam[2] = null;
            // 会员类型折扣
            salesDetailsParam[3] = null;
            salesDetailsParam[4] = currentUser.getCompanyId();
            salesDetailsParam[5] = msCardTypeDef.getId();
            salesDetailsParam[6] = currentUser.getOfficeId();
            salesDetailsParam[7] = Global.getMachineId();
            salesDetailsParam[8] = msMember.getId();
            // 营销单价
            salesDetailsParam[9] = msCardTypeDef.getPrice();
            // 营销折扣
            salesDetailsParam[10] = cardWithPrice.payPrice;
            // 营销价
            salesDetailsParam[11] = cardWithPrice.dealPrice;
            // 营销优惠
            salesDetailsParam[12] = cardWithPrice.disValue;
            salesDetailsParam[13] = count;
            // 售卖批号
            salesDetailsParam[14] = null;
            salesDetailsParam[15] = "0";
            if (StringUtils.isNotBlank(exchange.getExField1())) {
                salesDetailsParam[16] = exchange.getExField1();
            } else {
                salesDetailsParam[16] = null;
            }
            // 手动提成，百分比
            salesDetailsParam[17] = null;
            salesDetailsParam[18] = null;
            // The discount flag "ZZ" is set only when the card's discount is positive.
            if (cardWithPrice.disValue > 0) {
                salesDetailsParam[19] = "ZZ";
            } else {
                salesDetailsParam[19] = null;
            }
            // 整单优惠金额
            salesDetailsParam[20] = cardWithPrice.disValue;
            salesDetailsParam[21] = null;
            salesDetailsParam[22] = null;
            salesDetailsParam[23] = currentUser.getId();
            salesDetailsParam[24] = Global.getCurDateTime();
            salesDetailsParam[25] = currentUser.getId();
            salesDetailsParam[26] = Global.getCurDateTime();
            salesDetailsParam[27] = null;
            salesDetailsParam[28] = "0";
            salesDetailsParam[29] = null;
            DataBaseHelper.save(mysqlConn, "serviceSalesDetail.insert", salesDetailsParam);
            // 处理销售的为服务卡是套盒的逻辑，查询出套盒次卡商品明细，生成服务卡商品明细
            if ("box".equals(msCardTypeDef.getType()) && cardIdList.size() > 0) {
                // Box cards: every created card gets one goods line per box goods row found for
                // the current office.
                List<ServiceGoodsReal> serviceGoodsRealList = DataBaseHelper.queryAll(mysqlConn, ServiceGoodsReal.class,
                        "viewServiceBoxDetail.query", new Object[]{currentUser.getOfficeId(), msCardTypeDef.getId(), "box"});
                if (serviceGoodsRealList != null && serviceGoodsRealList.size() > 0) {
                    for (String cardId : cardIdList) {
                        for (ServiceGoodsReal serviceGoodsReal : serviceGoodsRealList) {
                            Object[] cardGoodsParam = new Object[18];
                            cardGoodsParam[0] = PosUtils.getSequence(8);
                            cardGoodsParam[1] = cardId;
                            cardGoodsParam[2] = serviceGoodsReal.getGoodsId();
                            cardGoodsParam[3] = serviceGoodsReal.getGoodsType();
                            cardGoodsParam[4] = serviceGoodsReal.getOnceAmount();
                            cardGoodsParam[5] = serviceGoodsReal.getTotalAmount();
                            cardGoodsParam[6] = serviceGoodsReal.getTotalAmount();
                            cardGoodsParam[7] = serviceGoodsReal.getTotalAmount();
                            cardGoodsParam[8] = currentUser.getId();
                            cardGoodsParam[9] = Global.getCurDateTime();
                            cardGoodsParam[10] = currentUser.getId();
                            cardGoodsParam[11] = Global.getCurDateTime();
                            cardGoodsParam[12] = "0";
                            cardGoodsParam[13] = "1";
                            cardGoodsParam[14] = serviceGoodsReal.getTotalAmount();
                            cardGoodsParam[15] = serviceGoodsReal.getTotalAmount();
                            cardGoodsParam[17] = 0;
                            cardGoodsParam[16] = serviceGoodsReal.getGroupId();
                            cardGoodsList.add(cardGoodsParam);
                        }
                    }
                }
            }
        }

        // 收款记录
        String paySeq = "P" + SnowIdUtils.uniqueLong();
        List<Object> salePayArgsList = new ArrayList<>();
        salePayArgsList.add(paySeq);
        // saleId
        salePayArgsList.add(serviceSalesNo);
        salePayArgsList.add(serviceSalesNo);
        // 付款方式
        salePayArgsList.add(PlatformTypeEnum.getPayWayByKey(exchange.getPlatformType()));
        // 付款状态 1-支付成功
        salePayArgsList.add("1");
        // 付款金额
        salePayArgsList.add(payAmount);
        salePayArgsList.add(date);
        salePayArgsList.add(null);
        salePayArgsList.add(currentUser.getId());
        // 商品类型 服务卡对应service
        salePayArgsList.add("service");
        // 销售明细单id
        salePayArgsList.add(null);
        salePayArgsList.add(msMember.getId());
        // 上级会员id
        salePayArgsList.add(null);
        salePayArgsList.add(msMember.getId());
        salePayArgsList.add(Global.getContext("cycleId"));
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add(date);
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add(date);
        salePayArgsList.add(desc + "\u56e2\u8d2d\u6838\u9500");
        salePayArgsList.add("0");
        salePayArgsList.add(currentUser.getCompanyId());
        salePayArgsList.add(currentUser.getOfficeId());
        salePayArgsList.add(Global.getMachineId());
        salePayArgsList.add("POS");
        DataBaseHelper.save(h2DbConn, "salesPay.insertGrpExchange", salePayArgsList.toArray());

        // 服务卡销售收款明细
        String servicePayId = (String) salePayArgsList.get(0);
        // The payment detail values are read back from the argument list by position: 0 id, 3 pay
        // way, 4 status, 5 amount, 6 date.
        String servicePayWay = (String) salePayArgsList.get(3);
        String servicePayStatus = (String) salePayArgsList.get(4);
        Long servicePayMoney = (Long) salePayArgsList.get(5);
        Long serviceBalancePayMoney = (Long) salePayArgsList.get(5);
        List<ServiceCardDef> serviceCardDefListTemp = new ArrayList<>();
        if (serviceCardDefAllList != null && serviceCardDefAllList.size() > 0) {
            for (ServiceCardDef cardDef : serviceCardDefAllList) {
                serviceCardDefListTemp.add(cardDef);
            }
        }
        if (salePayArgsList.get(5) != null) {
            serviceBalancePayMoney = (Long) salePayArgsList.get(5);
        }
        Long serviceGiftBalancePayMoney = 0L;
        String servicePayDate = (String) salePayArgsList.get(6);
        GoodsBaseUtils.saveServiceSalesPayDetail(mysqlConn, serviceCardDefListTemp, servicePayId, servicePayWay,
                servicePayStatus, servicePayMoney, serviceBalancePayMoney, serviceGiftBalancePayMoney,
                servicePayDate);

        if (!cardGoodsList.isEmpty() && cardGoodsList.size() > 0) {
            Object[][] cardGoodsListParam = new Object[cardGoodsList.size()][];
            for (int i = 0; i < cardGoodsList.size(); i++) {
                cardGoodsListParam[i] = cardGoodsList.get(i);
            }
            DataBaseHelper.batchSave(mysqlConn, "serviceCardGoods.insert", cardGoodsListParam);
            // 处理多选一商品服务卡允许同一group_id多次售卖的日志字段ServiceCardGroupGoodsDef
            for (int i = 0; i < cardParamList.size(); i++) {
                // For each created card, the distinct group ids of its goods are collected as a
                // quoted list, and their group definitions are copied into group logs. A null
                // group result throws.
                StringBuffer groupIdStr = new StringBuffer();
                List<ServiceCardGoodsReal> serviceGoodsRealList = DataBaseHelper.queryAll(mysqlConn, ServiceCardGoodsReal.class,
                        "ServiceCardGoodsReal.query", new Object[]{currentUser.getOfficeId(), cardParamList.get(i)[0]});
                if (Optional.ofNullable(serviceGoodsRealList).isPresent()) {
                    for (ServiceCardGoodsReal sggr : serviceGoodsRealList) {
                        // indexOf on the growing string keeps a group id from being added twice.
                        // The first branch adds a separating comma once the string is non-empty.
                        if (Optional.ofNullable(groupIdStr).isPresent() && Optional.ofNullable(sggr.getGroupId()).isPresent()
                                && groupIdStr.toString().length() > 0 && groupIdStr.toString().indexOf(sggr.getGroupId()) == -1) {
                            groupIdStr.append(",").append("'").append(sggr.getGroupId()).append("'");
                        } else if(Optional.ofNullable(sggr.getGroupId()).isPresent() &&
                                (groupIdStr.toString().indexOf(sggr.getGroupId()) == -1)){
                            groupIdStr.append("'").append(sggr.getGroupId()).append("'");
                        }
                    }
                    if (StringUtils.isNotBlank(groupIdStr.toString())) {
                            String querySQL = DataBaseHelper.getSql("getServiceGoodsGroupRealList.query");
                            querySQL = querySQL.replace("{0}", groupIdStr);
                            List<ServiceGoodsGroupReal> groupList = DataBaseHelper.queryAllbySql(mysqlConn, ServiceGoodsGroupReal.class, querySQL, new Object[]
                                    {});
                            if(Optional.ofNullable(groupList).isPresent()){
                                for (ServiceGoodsGroupReal sggr : groupList) {
                                    List<Object> serviceLogParamList = new ArrayList<>();
                                    serviceLogParamList.add(sggr.getId());
                                    serviceLogParamList.add(sggr.getGoodsGroupName());
                                    serviceLogParamList.add(cardParamList.get(i)[0]);
                                    serviceLogParamList.add(sggr.getTotalAmount());
                                    serviceLogParamList.add(sggr.getTotalAmount());
                                    serviceLogParamList.add(sggr.getOnceAmount());
                                    serviceLogParamList.add("0");
                                    serviceLogParamList.add(currentUser.getId());
                                    serviceLogParamList.add(currentUser.getId());
                                    DataBaseHelper.save(mysqlConn, "ServiceCardGroupGoodsDef.insert", serviceLogParamList.toArray());
                                }
                            }else{
                                throw new Exception("\u672a\u83b7\u53d6\u5230\u591a\u9009\u4e00\u5546\u54c1\u5173\u8054\u4fe1\u606f\uff0c\u8bf7\u6838\u5bf9\u670d\u52a1\u5957\u76d2\u4fe1\u606f");
                            }
                    }
                }
            }
        }
        return serviceSalesNo;
    }



    /**
     * Scales a platform amount by 100, with null becoming 0; for example, 12 becomes 1200.
     */
    private static Long longMul100(Long v) {
        if (v == null) {
            return 0L;
        }
        return v * 100L;
    }

    /**
     * 生成团购核销的销售单、销售明细和支付记录
     *
     * @param h2DbConn
     * @param msMember
     * @param exchange
     * @param goodsWithPriceList
     * @param depositMap
     * @param date
     * @return 销售单号
     * @throws Exception
     */
    private static String makeGoodsSales(Connection h2DbConn,  MsMemberDef msMember,
                                       GrpExtProdExchange exchange, List<GoodsWithPrice> goodsWithPriceList, Map<String, Integer> depositMap, String date) throws Exception {
        // All rows go to H2 in one pass: the header with totals, one detail per priced line with
        // its stock decrement and optional security-code rows, then a single payment for the real
        // pay amount. The argument lists are positional and must match their named statements.
        PlatformTypeEnum platformType = PlatformTypeEnum.getByKey(exchange.getPlatformType());
        long payAmount = exchange.getExtRealPayAmount();
        // allGoodsCount sums the unit counts, and allDiscount sums per-unit discount × units. For
        // example, lines of 2 and 1 units with discounts 100 and 0 give 3 and 200.
        long allDiscount = 0, allGoodsCount = 0;
        for (GoodsWithPrice goodsWithPrice : goodsWithPriceList) {
            allDiscount += goodsWithPrice.disValue * goodsWithPrice.salesNumber;
            allGoodsCount += goodsWithPrice.salesNumber;
        }
        String superMemberId = StringUtils.isBlank(msMember.getSuperMemberId()) ? msMember.getExField12() : msMember.getSuperMemberId();
        User currentUser = (User) Global.getContext("currentUser");
        List<Object> salesArgsList = new ArrayList<>();
        String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", h2DbConn);
        salesArgsList.add(salesNo);
        salesArgsList.add(salesNo);
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getOfficeId());
        salesArgsList.add("1");
        salesArgsList.add(msMember.getId());
        salesArgsList.add(superMemberId);
        salesArgsList.add(null);
        salesArgsList.add(currentUser.getId());
        if (StringUtils.isNotBlank(exchange.getExField1())) {
            salesArgsList.add(exchange.getExField1());
        } else {
            salesArgsList.add(null);
        }
        salesArgsList.add(Global.getMachineId());
        salesArgsList.add(payAmount);
        salesArgsList.add(payAmount);
        salesArgsList.add(allDiscount);
        salesArgsList.add(payAmount);
        salesArgsList.add("0");
        salesArgsList.add("0");
        salesArgsList.add(null);
        salesArgsList.add(Global.getContext("cycleId"));
        salesArgsList.add("1");
        salesArgsList.add("1");
        // Deposit type "1" marks the sale channel DEPOSIT, otherwise POS.
        if ("1".equals(exchange.getDepositType())) {
            salesArgsList.add("DEPOSIT");
        } else {
            salesArgsList.add("POS");
        }
        salesArgsList.add(null);
        salesArgsList.add(allGoodsCount);//购买数量 sales_number
        salesArgsList.add(null);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(platformType.getDesc() + "团购核销");
        salesArgsList.add("0");
        salesArgsList.add(null);//fast_status
        salesArgsList.add(null);//reject_remark
        salesArgsList.add(null);//pos_master_id
        salesArgsList.add(msMember.getSuperInstanceId());//sign_Store_Id 签约门店Id
        //exField5
        salesArgsList.add(PlatformTypeEnum.getSaleSourceByKey(exchange.getPlatformType()));
        if("meiTuanVerify".equals(platformType.getSaleSource())){
            salesArgsList.add("8");//banner_type
        }else if("douVerify".equals(platformType.getSaleSource())){
            salesArgsList.add("7");//banner_type
        }else if("kwaiVerify".equals(platformType.getSaleSource())){
            salesArgsList.add("9");//banner_type
        }
        salesArgsList.add(msMember.getLevelId());

        DataBaseHelper.save(h2DbConn, "goodssales.exField5.insert", salesArgsList.toArray());
        //增加销售记录.
        for (GoodsWithPrice goodsWithPrice : goodsWithPriceList) {
            GoodsDetailValue goodsDetail = goodsWithPrice.goodsDetailValue;
            List<Object> saleDetailsList = new ArrayList<Object>();
            String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", h2DbConn);
            saleDetailsList.add(detailId);
            saleDetailsList.add(salesNo);
            saleDetailsList.add(salesNo);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(goodsDetail.getBarCode());
            saleDetailsList.add(goodsDetail.getGoodsId());
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(goodsWithPrice.salesPrice);
            saleDetailsList.add(goodsWithPrice.payPrice);
            saleDetailsList.add(goodsWithPrice.dealPrice);
            saleDetailsList.add(goodsWithPrice.salesNumber);
            if (StringUtils.isNotBlank(exchange.getExField1())) {
                saleDetailsList.add(exchange.getExField1());
            } else {
                saleDetailsList.add(null);
            }
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(0);
            saleDetailsList.add("1");
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            if (goodsWithPrice.disValue > 0l) {
                saleDetailsList.add("ZZ"); //折扣类别
            }else {
                saleDetailsList.add(null); //折扣类别
            }
            saleDetailsList.add(goodsWithPrice.disValue);
            saleDetailsList.add(null);//是否有附属品
            saleDetailsList.add(goodsDetail.getGoodsPackageId());//来源于哪个组合商品
            saleDetailsList.add(currentUser.getId());
            saleDetailsList.add(date);
            saleDetailsList.add(currentUser.getId());
            saleDetailsList.add(date);
            saleDetailsList.add("");
            saleDetailsList.add("0");
            saleDetailsList.add(null);
            saleDetailsList.add(null);//smallType 卡相关类型(商品卡、礼券码)
            saleDetailsList.add(goodsDetail.getPurchasePrice());//采购价(取商品或库存价)exField1
            saleDetailsList.add(goodsDetail.getExField19());//deposit_corv
            saleDetailsList.add(goodsDetail.getExField20());//dep_validate_type
            //库存-----------------------------------
            if(!"1".equals(exchange.getDepositType())){
                //非定金核销情况下，先判断是否是定金商品
                long salesNumber = goodsWithPrice.salesNumber;
                // Deposited units are not taken from stock. For example, 5 units with 2 deposited
                // decrement 3. Deposit type "1" skips the stock update entirely.
                if (depositMap.containsKey(goodsDetail.getGoodsId())) {
                    salesNumber = salesNumber - depositMap.get(goodsDetail.getGoodsId());
                }
                if(salesNumber>0){
                    GoodsBaseUtils.updateGoodsInvCtrlQuantity(h2DbConn, goodsDetail.getGoodsId(),currentUser.getOfficeId(), salesNumber);
                }
            }
            //安全码
            List<GoodsSalesDetailExtend> goodsSalesDetailExtendListTem = new ArrayList<>();
            // Security codes come from getNumber's ExField3 as a comma list. One extend row per
            // code is written only when security.code.flag is "true".
            if (StringUtils.isNotBlank(goodsDetail.getSecurityCodes())) {
                String[] securityCodeArr = goodsDetail.getSecurityCodes().split(",");
                for (String securityCode : securityCodeArr) {
                    GoodsSalesDetailExtend goodsSalesDetailExtend = new GoodsSalesDetailExtend();
                    goodsSalesDetailExtend.setGoodsId(goodsDetail.getGoodsId());
                    goodsSalesDetailExtend.setSecurityCode(securityCode);
                    goodsSalesDetailExtendListTem.add(goodsSalesDetailExtend);
                }
            }

            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            if ("true".equals(securityCodeFlag)) {
                if (null != goodsSalesDetailExtendListTem && !goodsSalesDetailExtendListTem.isEmpty()) {
                    if (!goodsSalesDetailExtendListTem.isEmpty()) {
                        //sales_quantity
                        long invQuantity = 0;
                        GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(
                                h2DbConn, goodsDetail.getGoodsId());
                        if (null != goodInvCtrl) {
                            // Manage mode "2" treats stock as 999999. Each code then uses one unit
                            // and is flagged "1" once stock runs out. For example, stock 1 with
                            // two codes gives "0" then "1".
                            if ("2".equals(goodInvCtrl.getManageMode())) {
                                invQuantity = 999999;
                            } else {
                                invQuantity = goodInvCtrl.getQuantity();
                            }
                        }
                        for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendListTem) {
                            List<Object> saleDetailsExtendList = new ArrayList<Object>();
                            int count = 0;
                            String id = "E"
                                    + PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 3) + count;
                            saleDetailsExtendList.add(id);
                            saleDetailsExtendList.add(salesNo);
                            saleDetailsExtendList.add(detailId);
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add(goodsSalesDetailExtend
                                    .getSecurityCode());
                            //sales_office_id
                            saleDetailsExtendList.add(currentUser.getOfficeId());
                            //sales_user_id
                            saleDetailsExtendList.add(currentUser.getId());
                            if (StringUtils.isNotBlank(exchange.getExField1())) {
                                saleDetailsExtendList.add(exchange.getExField1());
                            } else {
                                saleDetailsExtendList.add(null);
                            }
                            saleDetailsExtendList.add(Global.getMachineId());
                            saleDetailsExtendList.add(goodsDetail.getGoodsId());
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add("securitycode");
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add(currentUser.getId());
                            saleDetailsExtendList.add(date);
                            saleDetailsExtendList.add(currentUser.getId());
                            saleDetailsExtendList.add(date);
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add("0");
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add(null);
                            saleDetailsExtendList.add("sales");

                            saleDetailsExtendList.add("1");
                            saleDetailsExtendList.add(null);
                            if (invQuantity >= 1) {
                                saleDetailsExtendList.add("0");
                            } else {
                                saleDetailsExtendList.add("1");
                            }
                            invQuantity -= 1;
                            saleDetailsExtendList.add(msMember.getId());
                            DataBaseHelper.save(h2DbConn, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
                            count++;
                        }
                    }
                }
            }

            // The detail row is saved after its security-code rows, both under the same detailId.
            DataBaseHelper.save(h2DbConn, "goodsalesdetails.insert", saleDetailsList.toArray());
            GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(h2DbConn, salesNo, detailId, goodsDetail.getGoodsId(), null, null, currentUser.getOfficeId(), null, date, "0");
        }
        //插入的支付信息
        String paySeq = "P" + SnowIdUtils.uniqueLong();
        List<Object> salePayArgsList = new ArrayList<Object>();
        salePayArgsList.add(paySeq);
        salePayArgsList.add(salesNo);
        salePayArgsList.add(salesNo);
        salePayArgsList.add(PlatformTypeEnum.getPayWayByKey(exchange.getPlatformType()));
        salePayArgsList.add("1");
        salePayArgsList.add(payAmount);//金额
        salePayArgsList.add(date);

        salePayArgsList.add(null);
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add("sales");
        salePayArgsList.add(null);
        salePayArgsList.add(msMember.getId());
        salePayArgsList.add(null);
        salePayArgsList.add(msMember.getId());
        salePayArgsList.add(Global.getContext("cycleId"));
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add(date);
        salePayArgsList.add(currentUser.getId());
        salePayArgsList.add(date);
        salePayArgsList.add(platformType.getDesc() + "团购核销");
        salePayArgsList.add("0");
        salePayArgsList.add(currentUser.getCompanyId());
        salePayArgsList.add(currentUser.getOfficeId());
        salePayArgsList.add(Global.getMachineId());
        //sales_channle_id
        salePayArgsList.add("POS");

        DataBaseHelper.save(h2DbConn, "salesPay.insertGrpExchange", salePayArgsList.toArray());
        return salesNo;
    }



    /**
     * 组装团购核销数据
     *
     * @param msMemberDef
     * @param salesNo
     * @param grpExtProdDef
     * @param certificate
     * @return
     */
    private static GrpExtProdExchange makeExchange(MsMemberDef msMemberDef, String salesNo, GrpExtProdDef grpExtProdDef,
                                                   DouVerifyPrepareCertificate certificate) {
        // Builds an unsaved exchange record from the product definition and one certificate, with
        // status "1" and the current user, machine and time. Platform amounts pass through
        // longMul100. salesNo is null from every caller here; the bill id is filled in later by
        // the verify* methods.
        GrpExtProdExchange exchange = new GrpExtProdExchange();
        User currentUser = (User) Global.getContext("currentUser");
        Date now = new Date();
        String id = SnowIdUtils.uniqueLong();
        exchange.setId(id);

        // Writing the new id back into the certificate is how douVerify later matches platform
        // results to records, because the certificate travels in the posted request.
        certificate.setExchangeId(id);
        //会员id
        exchange.setMemberId(msMemberDef.getId());
        //平台类型
        exchange.setPlatformType(grpExtProdDef.getPlatformType());
        //团购商品ID
        exchange.setProdDefId(grpExtProdDef.getId());
        //兑换实体
        exchange.setEntityType(grpExtProdDef.getEntityType());
        //兑换实体的子类型
        exchange.setEntitySubType(grpExtProdDef.getEntitySubType());
        //兑换的实体定义ID
        exchange.setEntityDefId(grpExtProdDef.getEntityDefId());
        //对应的销售间ID
        exchange.setBillId(salesNo);
        //预领码
        exchange.setExtPrecertificateId(certificate.getPreCertificateId());
        //密文编号
        exchange.setExtEncryptedCode(certificate.getEncryptedCode());
        //原价，单位分
        exchange.setExtOriginalAmount(longMul100(certificate.getOriginalAmount()));
        //市场价
        exchange.setExtListMarketAmount(longMul100(certificate.getListMarketAmount()));
        //交易金额（应付）
        exchange.setExtPayAmount(longMul100(certificate.getPayAmount()));
        //商家券
        exchange.setExtMerchantTicketAmount(longMul100(certificate.getMerchantTicketAmount()));
        //平台红包
        exchange.setExtPaymentDiscountAmount(longMul100(certificate.getPaymentDiscountAmount()));
        //平台立减
        exchange.setExtPlatformDiscountAmount(longMul100(certificate.getPlatformDiscountAmount()));
        //平台券
        exchange.setExtCouponPayAmount(longMul100(certificate.getCouponPayAmount()));
        //实款
        exchange.setExtRealPayAmount(longMul100(certificate.getRealPayAmount()));
        //状态：1、正常
        exchange.setStatus("1");
        //核销人ID
        exchange.setVerifyBy(currentUser.getId());
        //核销日期
        exchange.setVerifyDate(now);
        //核销人机构
        exchange.setVerifyOfficeId(currentUser.getOfficeId());
        //创建人ID
        exchange.setCreateBy(currentUser.getId());
        //创建日期
        exchange.setCreateDate(now);
        //更新人ID
        exchange.setUpdateBy(currentUser.getId());
        //更新日期
        exchange.setUpdateDate(now);
        //删除标识
        exchange.setDelFlag("0");
        //销售渠道
        exchange.setSalesChannelId("POS");
        //销售单来源
        exchange.setBillSource("");

        exchange.setOrderId(certificate.getOrderId());
        exchange.setSerialNumber(certificate.getSerialNumber());
        exchange.setTimesCount(certificate.getTimesCount());

        String machineId = Global.getMachineId();
        exchange.setMachineId(machineId);

        return exchange;

    }

    /**
     * Builds an unsaved detail for an exchange. detailId links the sale detail, entityDefId names
     * the goods, class or card type, and entityId the created ticket or card. ExField1 to ExField3
     * are left for callers to fill.
     */
    private static GrpExtProdExchangeDetail makeExchangeDetail(GrpExtProdExchange exchange, String detailId,
                                                               String entityDefId, String entityId) {
        GrpExtProdExchangeDetail detail = new GrpExtProdExchangeDetail();
        User currentUser = (User) Global.getContext("currentUser");
        Date now = new Date();
        String id = SnowIdUtils.uniqueLong();
        detail.setId(id);
        //对应团购核销ID
        detail.setExchangeId(exchange.getId());
        //会员id
        detail.setMemberId(exchange.getMemberId());
        //平台类型
        detail.setPlatformType(exchange.getPlatformType());
        //兑换实体
        detail.setEntityType(exchange.getEntityType());
        //兑换实体的子类型
        detail.setEntitySubType(exchange.getEntitySubType());
        //兑换的实体定义ID
        detail.setEntityDefId(entityDefId);
        //商品ID 生成的商品ID 非团购商品ID
        detail.setEntityId(entityId);
        //对应的销售间ID
        detail.setBillId(exchange.getBillId());
        //对应的销售间明细ID
        detail.setBillDetailId(detailId);
        //创建人ID
        detail.setCreateBy(currentUser.getId());
        //创建日期
        detail.setCreateDate(now);
        //更新人ID
        detail.setUpdateBy(currentUser.getId());
        //更新日期
        detail.setUpdateDate(now);
        //删除标识
        detail.setDelFlag("0");

        return detail;

    }


    /**
     * Inserts every exchange record in one batch. The columns are positional and must match
     * grpExtExchange.insert. The create, verify and update columns take the current user and time,
     * not the values on the objects.
     */
    private static void batchInsertExchange(Connection mySqlConn, List<GrpExtProdExchange> exchangeList) throws SQLException {
        User currentUser = (User) Global.getContext("currentUser");
        String date = Global.getCurDateTime();
        String createBy = currentUser.getId();
        Object[][] exchangeParam = new Object[exchangeList.size()][];
        String sqlKey = "grpExtExchange.insert";
        for (int i = 0; i < exchangeList.size(); i++) {
            GrpExtProdExchange exchange = exchangeList.get(i);
            exchangeParam[i] = new Object[38];
            exchangeParam[i][0] = exchange.getId();
            exchangeParam[i][1] = exchange.getMemberId();
            exchangeParam[i][2] = exchange.getPlatformType();
            exchangeParam[i][3] = exchange.getProdDefId();
            exchangeParam[i][4] = exchange.getEntityType();
            exchangeParam[i][5] = exchange.getEntitySubType();
            exchangeParam[i][6] = exchange.getEntityDefId();
            exchangeParam[i][7] = exchange.getBillId();
            exchangeParam[i][8] = exchange.getExtPrecertificateId();
            exchangeParam[i][9] = exchange.getExtEncryptedCode();
            exchangeParam[i][10] = exchange.getStatus();

            exchangeParam[i][11] = createBy;
            exchangeParam[i][12] = date;
            exchangeParam[i][13] = exchange.getVerifyOfficeId();
            exchangeParam[i][14] = createBy;
            exchangeParam[i][15] = date;
            exchangeParam[i][16] = createBy;
            exchangeParam[i][17] = date;
            exchangeParam[i][18] = exchange.getRemarks();
            exchangeParam[i][19] = "0";
            exchangeParam[i][20] = exchange.getMachineId();

            exchangeParam[i][21] = exchange.getSalesChannelId();
            exchangeParam[i][22] = exchange.getBillSource();
            exchangeParam[i][23] = exchange.getExtOriginalAmount();
            exchangeParam[i][24] = exchange.getExtListMarketAmount();
            exchangeParam[i][25] = exchange.getExtPayAmount();

            exchangeParam[i][26] = exchange.getExtMerchantTicketAmount();
            exchangeParam[i][27] = exchange.getExtPaymentDiscountAmount();
            exchangeParam[i][28] = exchange.getExtPlatformDiscountAmount();
            exchangeParam[i][29] = exchange.getExtCouponPayAmount();
            exchangeParam[i][30] = exchange.getExtRealPayAmount();

            exchangeParam[i][31] = exchange.getOrderId();
            exchangeParam[i][32] = exchange.getTimesCount();
            exchangeParam[i][33] = exchange.getSerialNumber();
            exchangeParam[i][34] = exchange.getExField1();
            exchangeParam[i][35] = exchange.getDepositType();

            exchangeParam[i][36] = exchange.getDesShopType();
            exchangeParam[i][37] = exchange.getDesShopValue();
        }

        DataBaseHelper.batchSave(mySqlConn, sqlKey, exchangeParam);
    }

    /**
     * Updates only the sale detail link of each detail, with one statement per row.
     */
    private static void batchUpdateExchangeDetail(Connection mySqlConn, List<GrpExtProdExchangeDetail> exchangeDetailList) throws SQLException {
        User currentUser = (User) Global.getContext("currentUser");
        String createBy = currentUser.getId();
        for (GrpExtProdExchangeDetail detail : exchangeDetailList) {
            DataBaseHelper.update(mySqlConn, "grpExtExchangeDetail.update", detail.getBillDetailId(), createBy, detail.getId());
        }
    }


	/**
	 * Batch insert of details in the 19-column order of grpExtExchangeDetail.insert. ExField1 to
	 * ExField3 carry units, deposit units and security codes.
	 */
	private static void batchInsertExchangeDetail(Connection mySqlConn, List<GrpExtProdExchangeDetail> exchangeDetailList) throws SQLException {
		User currentUser = (User)Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		String createBy = currentUser.getId();
		Object[][] exchangeParamDetail = new Object[exchangeDetailList.size()][];
		String sqlKey = "grpExtExchangeDetail.insert";
		for (int i = 0; i < exchangeDetailList.size(); i++) {
			GrpExtProdExchangeDetail exchangeDetail = exchangeDetailList.get(i);
			exchangeParamDetail[i] = new Object[19];
			exchangeParamDetail[i][0] = exchangeDetail.getId();
			exchangeParamDetail[i][1] = exchangeDetail.getExchangeId();
			exchangeParamDetail[i][2] = exchangeDetail.getMemberId();
			exchangeParamDetail[i][3] = exchangeDetail.getPlatformType();
			exchangeParamDetail[i][4] = exchangeDetail.getEntityType();
			exchangeParamDetail[i][5] = exchangeDetail.getEntitySubType();
			exchangeParamDetail[i][6] = exchangeDetail.getEntityDefId();
			exchangeParamDetail[i][7] = exchangeDetail.getEntityId();
			exchangeParamDetail[i][8] = exchangeDetail.getBillId();
			exchangeParamDetail[i][9] = exchangeDetail.getBillDetailId();
			exchangeParamDetail[i][10] = createBy;
			exchangeParamDetail[i][11] = date;
			exchangeParamDetail[i][12] = createBy;
			exchangeParamDetail[i][13] = date;
			exchangeParamDetail[i][14] = exchangeDetail.getRemarks();
			exchangeParamDetail[i][15] = "0";
			exchangeParamDetail[i][16] = exchangeDetail.getExField1();
			exchangeParamDetail[i][17] = exchangeDetail.getExField2();
			exchangeParamDetail[i][18] = exchangeDetail.getExField3();
		}
		DataBaseHelper.batchSave(mySqlConn, sqlKey, exchangeParamDetail);
	}

	/**
	 * Applies store-specific prices and status to each goods in place where a special row exists.
	 * Only non-null prices and a non-blank status replace the originals. A null officeId falls
	 * back to the user's office. The same list is also returned.
	 */
	private static List<GoodsDetailValue> convertSpecialPrice(Connection conn, List<GoodsDetailValue> goodsDetailValueList, String officeId) throws SQLException {
		User currentUser = (User)Global.getContext("currentUser");
		try {
			officeId = (officeId != null) ? officeId : currentUser.getOfficeId();
			String goodsIdArray = "";
			// goods ids are inlined into the SQL text, so quotes are doubled
			for (GoodsDetailValue salesOrderDetail : goodsDetailValueList)
				goodsIdArray = goodsIdArray + "'" + String.valueOf(salesOrderDetail.getGoodsId()).replace("'", "''") + "',";
			// Removes the trailing comma. With an empty list, substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			goodsIdArray = goodsIdArray.substring(0, goodsIdArray.length() - 1);
			String specialsSql = DataBaseHelper.getSql("GoodsDeptInfoSpecial.queryList");
			specialsSql = specialsSql.replace("{0}", goodsIdArray);
			List<GoodsDeptSpecials> goodsDeptSpecialsList = DataBaseHelper.queryAll(conn, GoodsDeptSpecials.class, specialsSql, new Object[] { officeId });
			for (GoodsDetailValue goodsDetailValue : goodsDetailValueList) {
				GoodsDeptSpecials goodsDeptSpecials = null;
				if (CommonUtils.isNotEmptyForList(goodsDeptSpecialsList))
					for (GoodsDeptSpecials deptSpecials : goodsDeptSpecialsList) {
						if (deptSpecials.getGoodsId().equals(goodsDetailValue.getGoodsId())) {
							goodsDeptSpecials = deptSpecials;
							break;
						}
					}
				if (goodsDeptSpecials != null) {
					if (null != goodsDeptSpecials.getSpecialSalesPrice())
						goodsDetailValue.setSalesPrice(goodsDeptSpecials.getSpecialSalesPrice());
					if (null != goodsDeptSpecials.getSpecialMsPrice())
						goodsDetailValue.setMemberPrice(goodsDeptSpecials.getSpecialMsPrice());
					if (null != goodsDeptSpecials.getSpecialPurchasePrice())
						goodsDetailValue.setPurchasePrice(goodsDeptSpecials.getSpecialPurchasePrice());
					if (StringUtils.isNotBlank(goodsDeptSpecials.getSpecialStatus()))
						goodsDetailValue.setStatus(goodsDeptSpecials.getSpecialStatus());
				}
			}
		} catch (SQLException e) {
			throw e;
		}
		return goodsDetailValueList;
	}



	// Splits the real paid amount over the goods in proportion to their sales price;
	// the last entry takes the remainder.
	private static List<GoodsWithPrice> countGoodsDealPrice(List<GoodsDetailValue> goodsDetailValueList, GrpExtProdExchange exchange) {
		// Goods are first sorted by count in descending order, which also reorders the caller's
		// list. Per-unit deal price = realPay × salesPrice ÷ Σ(salesPrice × count). For example,
		// realPay 1001 with A priced 100 ×2 and B priced 100 ×1 gives a total of 300. A gets 333
		// per unit (666), and B, being last, gets (1001 − 666) ÷ 1 = 335.
		List<GoodsWithPrice> goodsWithPriceList = new ArrayList<>();
		long payMoney = exchange.getExtRealPayAmount();
		long allMoney = 0L;
		goodsDetailValueList.sort((o1, o2) -> o2.getGoodsCount().intValue() - o1.getGoodsCount().intValue());
		for (GoodsDetailValue goodsDetailValue : goodsDetailValueList)
			allMoney += goodsDetailValue.getSalesPrice() * goodsDetailValue.getGoodsCount().intValue();
		long totalDealPrice = 0L;
		for (int i = 0; i < goodsDetailValueList.size(); i++) {
			GoodsDetailValue goodsDetailValue = goodsDetailValueList.get(i);
			long salePrice = goodsDetailValue.getSalesPrice();
			long count = goodsDetailValue.getGoodsCount().intValue();
			long dealPrice = 0L;
			if (allMoney > 0L) {
				dealPrice = payMoney * salePrice / allMoney;
			} else {
				// When every sales price is 0, pay is split by line count × this line's count.
				dealPrice = payMoney / (goodsDetailValueList.size() * count);
			} 
			if (i == goodsDetailValueList.size() - 1)
				dealPrice = (payMoney - totalDealPrice) / count;
			totalDealPrice += dealPrice * count;
			GoodsWithPrice goodsWithPrice = new GoodsWithPrice();
			goodsWithPrice.goodsDetailValue = goodsDetailValue;
			goodsWithPrice.goodsId = goodsDetailValue.getGoodsId();
			goodsWithPrice.salesPrice = goodsDetailValue.getSalesPrice();
			goodsWithPrice.dealPrice = dealPrice;
			goodsWithPrice.payPrice = dealPrice;
			goodsWithPrice.salesNumber = count;
			// Discount per unit is sales price minus deal price, never below 0.
			if (goodsWithPrice.salesPrice > goodsWithPrice.dealPrice) {
				goodsWithPrice.disValue = goodsWithPrice.salesPrice - goodsWithPrice.dealPrice;
			} else {
				goodsWithPrice.disValue = 0L;
			}
			goodsWithPriceList.add(goodsWithPrice);
		}
		return goodsWithPriceList;
	}

	// Splits the real paid amount over the card types in proportion to their price;
	// the last entry takes the remainder.
	private static List<CardWithPrice> countCardDealPrice(List<MsCardTypeDef> msCardTypeDefList, GrpExtProdExchange exchange) {
		// The same split as countGoodsDealPrice, using card price and salesNumber. For example,
		// realPay 9000 with card X priced 6000 ×1 and Y priced 3000 ×1 gives 6000 and then 3000.
		// The caller's list is re-sorted by count too.
		List<CardWithPrice> cardWithPriceList = new ArrayList<>();
		long payMoney = exchange.getExtRealPayAmount();
		long allMoney = 0L;
		msCardTypeDefList.sort((o1, o2) -> o2.getSalesNumber() - o1.getSalesNumber());
		for (MsCardTypeDef msCardTypeDef : msCardTypeDefList)
			allMoney += msCardTypeDef.getPrice() * msCardTypeDef.getSalesNumber();
		long totalDealPrice = 0L;
		for (int i = 0; i < msCardTypeDefList.size(); i++) {
			MsCardTypeDef msCardTypeDef = msCardTypeDefList.get(i);
			long salePrice = msCardTypeDef.getPrice();
			long count = msCardTypeDef.getSalesNumber();
			long dealPrice = 0L;
			if (allMoney > 0L) {
				dealPrice = payMoney * salePrice / allMoney;
			} else {
				dealPrice = payMoney / (msCardTypeDefList.size() * count);
			} 
			if (i == msCardTypeDefList.size() - 1)
				dealPrice = (payMoney - totalDealPrice) / count;
			totalDealPrice += dealPrice * count;
			CardWithPrice cardWithPrice = new CardWithPrice();
			cardWithPrice.msCardType = msCardTypeDef;
			cardWithPrice.cardTypeDefId = msCardTypeDef.getId();
			cardWithPrice.salesPrice = msCardTypeDef.getPrice();
			cardWithPrice.dealPrice = dealPrice;
			cardWithPrice.payPrice = dealPrice;
			cardWithPrice.salesNumber = count;
			if (cardWithPrice.salesPrice > cardWithPrice.dealPrice) {
				cardWithPrice.disValue = cardWithPrice.salesPrice - cardWithPrice.dealPrice;
			} else {
				cardWithPrice.disValue = 0L;
			}
			cardWithPriceList.add(cardWithPrice);
		}
		return cardWithPriceList;
	}

	// Effect mode "0": valid from now for the card's period; mode "3": fixed start and end dates.
	private static EffEntity getServiceEffTime(MsCardTypeDef msCardTypeDef) throws Exception {
		// In mode "0", "M" and "T" cards use periodUnit Y, M or D with periodDate, where "-1"
		// means no expiry. "NK", "JK", "YK" and "BNK" use fixed terms of 1 year and 3, 1 and 6
		// months. Year and month terms step back one day; day terms do not, so 7 days ends seven
		// days ahead at 23:59:59. A null mode throws, and other modes give null times.
		String effTime = null;
		String expireTime = null;
		if (null != msCardTypeDef.getEffMode()) {
			if ("0".equals(msCardTypeDef.getEffMode())) {
				effTime = Global.getCurDateTime();
				Date date = new Date();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(date);
				switch (msCardTypeDef.getCardPayType()) {
				case "M":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode()) && null != msCardTypeDef.getPeriodUnit() && null != msCardTypeDef.getPeriodDate() && !"-1".equals(msCardTypeDef.getPeriodDate())) {
						if ("Y".equals(msCardTypeDef.getPeriodUnit())) {
							// For year and month periods, one day is taken back, so a one-month period
							// started on the 10th ends on the 9th at 23:59:59.
							calendar.add(Calendar.YEAR, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							calendar.add(Calendar.DATE, -1);
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
						if ("M".equals(msCardTypeDef.getPeriodUnit())) {
							calendar.add(Calendar.MONTH, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							calendar.add(Calendar.DATE, -1);
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
						if ("D".equals(msCardTypeDef.getPeriodUnit())) {
							calendar.add(Calendar.DATE, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
					} 
					break;
				case "T":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode()) && null != msCardTypeDef.getPeriodUnit() && null != msCardTypeDef.getPeriodDate() && !"-1".equals(msCardTypeDef.getPeriodDate())) {
						if ("Y".equals(msCardTypeDef.getPeriodUnit())) {
							calendar.add(Calendar.YEAR, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							calendar.add(Calendar.DATE, -1);
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
						if ("M".equals(msCardTypeDef.getPeriodUnit())) {
							calendar.add(Calendar.MONTH, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							calendar.add(Calendar.DATE, -1);
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
						if ("D".equals(msCardTypeDef.getPeriodUnit())) {
							calendar.add(Calendar.DATE, Integer.parseInt(msCardTypeDef.getPeriodDate()));
							expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
						} 
					} 
					break;
				case "NK":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode())) {
						calendar.add(Calendar.YEAR, 1);
						calendar.add(Calendar.DATE, -1);
						expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
					} 
					break;
				case "JK":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode())) {
						calendar.add(Calendar.MONTH, 3);
						calendar.add(Calendar.DATE, -1);
						expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
					} 
					break;
				case "YK":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode())) {
						calendar.add(Calendar.MONTH, 1);
						calendar.add(Calendar.DATE, -1);
						expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
					} 
					break;
				case "BNK":
					if (null != msCardTypeDef.getEffMode() && "0".equals(msCardTypeDef.getEffMode())) {
						calendar.add(Calendar.MONTH, 6);
						calendar.add(Calendar.DATE, -1);
						expireTime = (new SimpleDateFormat("yyyy-MM-dd")).format(calendar.getTime()) + " 23:59:59";
					} 
					break;
				} 
			} 
			if ("3".equals(msCardTypeDef.getEffMode())) {
				effTime = DateUtils.datetoStr(msCardTypeDef.getStartDate(), DateUtils.DATA_TIME_PATTERN);
				expireTime = DateUtils.datetoStr(msCardTypeDef.getEndDate(), DateUtils.DATA_TIME_PATTERN);
			} 
			EffEntity effEntity = new EffEntity(effTime, expireTime);
			return effEntity;
		} 
		throw new Exception("当前兑换的服务卡生效模式有误,请检查");
	}



    /**
     * 查询团购券核销记录
     *
     * @return jsonresult
     */
    public static String queryVerifyByCond(String verifyCondJson) {
        // Returns up to 500 exchange records for the office that match the condition, with display
        // strings and a refundMark per record. The parameters are positional. Optional filters
        // pass "ALL", bound as often as the template tests them, and text filters become %…%
        // patterns.
        Connection connMysql = null;
        Connection h2Conn = null;
        try {

            // 0 网络状态检查
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，无法查询核销记录！"));
            }

            h2Conn = DataBaseHelper.getLocalH2DBConn();
            connMysql = DataBaseHelper.getMysqlConn();

            VerifyCond cond = JSON.parseObject(verifyCondJson, VerifyCond.class);

            if (StringUtils.isBlank(cond.getVerifyDateStart())) {
                return JSON.toJSONString(JsonResultFactory.error("验券开始时间必须"));
            }
            if (StringUtils.isBlank(cond.getVerifyDateEnd())) {
                return JSON.toJSONString(JsonResultFactory.error("验券结束时间必须"));
            }

            User currentUser = (User) Global.getContext("currentUser");
            List<Object> condList = new ArrayList<>();
            // The platform type is bound first and again in the refund-mark queries below.
            CollectionUtils.addAll(condList, cond.getPlatformType());
            String memberCond = "ALL";
            if (StringUtils.isNotBlank(cond.getMemberCond())) {
                memberCond = "%" + cond.getMemberCond() + "%";
            }
            CollectionUtils.addAll(condList, memberCond, memberCond, memberCond);

            String orderId = cond.getOrderId();
            if (StringUtils.isBlank(orderId)) {
                orderId = "ALL";
            }
            CollectionUtils.addAll(condList, orderId, orderId);
            CollectionUtils.addAll(condList, cond.getVerifyDateStart(), cond.getVerifyDateEnd());
            CollectionUtils.addAll(condList, currentUser.getOfficeId());
            String machineId = Global.getMachineId();
            // Restricting to this machine binds its id twice; otherwise "ALL" is bound twice.
            if (cond.getShowCurrentMachine()) {
                CollectionUtils.addAll(condList, machineId, machineId);
            } else {
                CollectionUtils.addAll(condList, "ALL", "ALL");
            }

            if (StringUtils.isBlank(cond.getVerifyStatus())) {
                cond.setVerifyStatus("ALL");
            }
            CollectionUtils.addAll(condList, cond.getVerifyStatus(), cond.getVerifyStatus());

            if (StringUtils.isBlank(cond.getExchangeSubType())) {
                cond.setExchangeSubType("ALL");
            }
            CollectionUtils.addAll(condList, cond.getExchangeSubType(), cond.getExchangeSubType());

            String entityDefCond = "ALL";
            if (StringUtils.isNotBlank(cond.getEntityDefCond())) {
                entityDefCond = "%" + cond.getEntityDefCond() + "%";
            }
            CollectionUtils.addAll(condList, entityDefCond, entityDefCond, entityDefCond);

            Map<String, Object> map = new HashMap<>();
            Page<GrpExtProdExchange> grpExtProdExchangePage = DataBaseHelper.findEntityPage(connMysql,
                    GrpExtProdExchange.class, "grpExtExchange.query.bycond", 0, 500, condList.toArray());
            if (CollectionUtils.isEmpty(grpExtProdExchangePage.getList())) {
                map.put("grpExtExchangeList", Collections.emptyList());
                map.put("count", 0);
            } else {
                /*先默认查询结果都支持撤销退，状态为2的除外*/
                grpExtProdExchangePage.getList().forEach(it -> {
                    it.setRefundMark("1");
                    if ("2".equals(it.getStatus())) {
                        it.setRefundMark("0");
                    }

                    if (StringUtils.isNotBlank(it.getMemberNo())) {
                        if (StringUtils.isNotBlank(it.getMemberName())) {
                            it.setMemberNoJoin("[".concat(it.getMemberNo()).concat("]".concat(it.getMemberName())));
                        } else {
                            it.setMemberNoJoin("[".concat(it.getMemberNo()).concat("]"));
                        }
                    }

                    if (StringUtils.isNotBlank(it.getVerifyNo())) {
                        it.setVerifyNoJoin("[".concat(it.getVerifyNo()).concat("]".concat(it.getVerifyByName())));
                    }

                    if (StringUtils.isNotBlank(it.getCancelNo())) {
                        it.setCancelNoJoin("[".concat(it.getCancelNo()).concat("]".concat(it.getCancelByName())));
                    }

                    if (StringUtils.isNotBlank(it.getAbolishByNo())) {
                        it.setAbolishNoJoin("[".concat(it.getAbolishByNo()).concat("]".concat(it.getAbolishByName())));
                    }
                });

                // 状态为2的记录按实体类型分组，再按类型重新判断是否可撤销退
                Map<String, List<String>> listMap = grpExtProdExchangePage.getList().stream()
                        .filter(it -> "2".equals(it.getStatus()))
                        .collect(Collectors.groupingBy(GrpExtProdExchange::getEntityType, Collectors.mapping(GrpExtProdExchange::getId,
                                Collectors.toList())));
                // For each entity type, the stored SQL recomputes refundMark for the status "2"
                // ids, and the result overwrites the default.
                for (String key : listMap.keySet()) {
                    List<String> v = listMap.get(key);
                    if (CommonUtils.isEmptyForList(v)) {
                        continue;
                    }

                    String idStr = v.stream().map(it -> "'".concat(it).concat("'")).collect(Collectors.joining(","));
                    List<GrpExtProdExchange> exchangeList = null;
                    String sql = null;
                    switch (key) {
                        case "G": {
                            sql = DataBaseHelper.getSql("grpExtRefundMarkGoods.query.byExchangeId");
                            sql = sql.replace("{0}", idStr);
                            exchangeList = DataBaseHelper.queryAll(connMysql, GrpExtProdExchange.class, sql, new Object[]{cond.getPlatformType(), cond.getVerifyDateStart(), cond.getVerifyDateEnd()});
                            if (CommonUtils.isNotEmptyForList(exchangeList)) {
                                // For goods, any sale whose original sales number is one of these
                                // bills sets refundMark "1" on that record. Sales are searched in
                                // both H2 and MySQL.
                                idStr = exchangeList.stream().map(GrpExtProdExchange::getBillId).filter(Objects::nonNull).distinct().map(it -> "'".concat(it).concat("'")).collect(Collectors.joining(","));
                                sql = DataBaseHelper.getSql("grpExtRefundMarkOriSalesNo.query.byExchangeId");
                                sql = sql.replace("{0}", idStr);
                                List<GoodsSales> goodsSales = new ArrayList<>();
                                goodsSales.addAll(DataBaseHelper.queryAll(h2Conn, GoodsSales.class, sql, new Object[]{cond.getVerifyDateStart()}));
                                goodsSales.addAll(DataBaseHelper.queryAll(connMysql, GoodsSales.class, sql, new Object[]{cond.getVerifyDateStart()}));

                                if (CommonUtils.isNotEmptyForList(goodsSales)) {
                                    List<String> collect = goodsSales.stream().filter(Objects::nonNull).map(GoodsSales::getOriSalesNo).distinct().collect(Collectors.toList());
                                    exchangeList.forEach(it -> {
                                        if (collect.contains(it.getBillId())) {
                                            it.setRefundMark("1");
                                        }
                                    });
                                }
                            }
                            break;
                        }
                        case "T": {
                            sql = DataBaseHelper.getSql("grpExtRefundMarkTicket.query.byExchangeId");
                            sql = sql.replace("{0}", idStr);
                            exchangeList = DataBaseHelper.queryAll(connMysql, GrpExtProdExchange.class, sql, new Object[]{cond.getPlatformType(), cond.getVerifyDateStart(), cond.getVerifyDateEnd()});
                            break;
                        }
                        case "S": {
                            sql = DataBaseHelper.getSql("grpExtRefundMarkService.query.byExchangeId");
                            sql = sql.replace("{0}", idStr);
                            exchangeList = DataBaseHelper.queryAll(connMysql, GrpExtProdExchange.class, sql, new Object[]{cond.getVerifyDateStart(), cond.getPlatformType(), cond.getVerifyDateStart(), cond.getVerifyDateEnd()});
                            break;
                        }
                        default:
                            break;
                    }

                    if (CommonUtils.isEmptyForList(exchangeList)) {
                        continue;
                    }
                    List<GrpExtProdExchange> finalExchangeList = exchangeList;
                    // Marks are copied back by id onto the page's records.
                    grpExtProdExchangePage.getList().forEach(it -> finalExchangeList.stream().filter(item -> item.getId().equals(it.getId())).findFirst().ifPresent(item -> it.setRefundMark(item.getRefundMark())));
                }

                map.put("grpExtExchangeList", grpExtProdExchangePage.getList());
                map.put("count", grpExtProdExchangePage.getCount());
            }

            return JSON.toJSONString(JsonResultFactory.success("查询团购券核销记录成功", map));
        } catch (Exception e) {
            LOG.error("查询团购券核销记录失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("查询团购券核销记录失败"));
        } finally {
            DataBaseHelper.closeWithoutException(h2Conn);
            DataBaseHelper.closeWithoutException(connMysql);
        }
    }

    /**
     * 取消验券，类型默认为"1"
     *
     * @param exchangeId 凭证id
     * @param guideId    导购id
     * @return jsonresult
     */
    public static String douCancelVerify(String exchangeId, String guideId) {
        return douCancelVerify(exchangeId, guideId, "1");
    }

	//日志输出器


    /**
     * 撤销或退货方法
     *
     * @param exchangeId 核销单号
     * @param guideId    导购员
     * @param type       操作类型：1=撤销；2=退货;
     * @return String            JSON格式操作结果
     */
    public static String douCancelVerify(String exchangeId, String guideId, String type) {
        // Reverses a redeemed (status "2") record by entity type: it voids tickets, returns
        // service cards, or writes a return for the goods sale. Type "1" cancels, marking the
        // record cancelled and calling the platform's cancel API. Type "2" is a return and leaves
        // the platform alone. Both connections commit together at the end, and exceptions roll
        // both back.
        Connection connH2DB = null;
        Connection mySqlConn = null;
        String errorMsg = "";
        // msg only changes the wording of messages; any type other than "1" reads as a return.
        String msg = type.equals("1") ? "撤销" : "退货";
        try {
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络，只有在联网的情况下才能优惠券" + msg + "！"));
            }
            if (StringUtils.isBlank(exchangeId)) {
                return JSON.toJSONString(JsonResultFactory.error("核销单号为空！"));
            }
            // 获取数据库连接
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();

            // 获取三方平台核销记录表的信息
            GrpExtProdExchange grpExtProdExchange = DataBaseHelper.queryOne(mySqlConn, GrpExtProdExchange.class, "grpExtExchange.query.byid", new Object[]{exchangeId});
            if (grpExtProdExchange == null) {
                return JSON.toJSONString(JsonResultFactory.error("核销单不存在！"));
            }

            MsMemberDef msMemberDef = MsMemberUtils.getMemberByIdWithCache(grpExtProdExchange.getMemberId());
            if (msMemberDef == null) {
                return JSON.toJSONString(JsonResultFactory.error("会员不存在！"));
            }
            if (!"2".equals(grpExtProdExchange.getStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("核销单状态不正确，不可撤销!"));
            }
            grpExtProdExchange.setRefundGuideId(guideId);
            String billId = grpExtProdExchange.getBillId();

            String resultInter;
            User currentUser = (User) Global.getContext("currentUser");
            String date = Global.getCurDateTime();
            String serviceNo;
            // 结帐周期的判断
            String checkResult = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
            if (!checkResult.equals("CHECK_SUCCESS")) {
                return checkResult;
            }

            // 1.设置销售类型：撤销为2，退货为3
            grpExtProdExchange.setSalesType("2");
            // Sales type is "2" for a cancel and "3" for a return, and is carried on the record
            // into the refund recorders.
            if ("2".equals(type)) {
                grpExtProdExchange.setSalesType("3");
            }
            String platformName = grpExtProdExchange.getPlatformType();
            String desc = PlatformTypeEnum.getDescByKey(platformName);
            // 如果是优惠券，则优惠券撤销
            if (grpExtProdExchange.getEntityType().equals("T")) {
                List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "ticket.query.grpExtExchangeID",
                        new Object[]{PlatformTypeEnum.getTicketSourceByKey(grpExtProdExchange.getPlatformType()), exchangeId});
                if (CommonUtils.isNotEmptyForList(goodsTicketList)) {
                    // Every ticket is checked before any is voided. One deleted, used ("02"), void
                    // ("03"), transferred or expired ticket refuses the whole reversal.
                    for (GoodsTicket goodsTicket : goodsTicketList) {
                        if ("1".equals(goodsTicket.getDelFlag())) {
                            return JSON.toJSONString(JsonResultFactory.error("[" + goodsTicket.getNo() + "]" + goodsTicket.getName() + "\n 优惠券已删除！"));
                        } else if ("02".equals(goodsTicket.getStatus())) {
                            return JSON.toJSONString(JsonResultFactory.error("[" + goodsTicket.getNo() + "]" + goodsTicket.getName() + "\n 优惠券已使用，不允许" + msg + "！"));
                        } else if ("03".equals(goodsTicket.getStatus())) {
                            return JSON.toJSONString(JsonResultFactory.error("[" + goodsTicket.getNo() + "]" + goodsTicket.getName() + "\n 优惠券已失效，不允许" + msg + "！"));
                        } else if (!grpExtProdExchange.getMemberId().equals(goodsTicket.getMemberId())) {// 拥有者不是核销单会员的，视为已转赠他人
                            return JSON.toJSONString(JsonResultFactory.error("[" + goodsTicket.getNo() + "]" + goodsTicket.getName() + "\n 优惠券已转赠他人，不允许" + msg + "！"));
                        } else if (null != goodsTicket.getEndTime() && goodsTicket.getEndTime().before(Global.getCurrentDateTime())) {
                            return JSON.toJSONString(JsonResultFactory.error("[" + goodsTicket.getNo() + "]" + goodsTicket.getName() + "\n 优惠券已过期，不允许" + msg + "！"));
                        }
                    }
                    // 优惠券作废
                    for (GoodsTicket goodsTicket : goodsTicketList) {
                        // Each ticket is set to "03", and the status is pushed through
                        // YouZanGoodsTicketService.
                        DataBaseHelper.update(mySqlConn, "GoodsTicket.update", "03", null, goodsTicket.getMemberId(), null, "1", goodsTicket.getExField9(), goodsTicket.getId());
                        goodsTicket.setStatus("03");
                        YouZanGoodsTicketService.updateTicketStatusSynToYouZan(goodsTicket, goodsTicket.getMemberId(), null);
                    }
                    GoodsTicketSynPrmUtils.addTicket(goodsTicketList);
                    // The reversing H2 payment (type "2") and a negative refund record follow.
                    makeGoodsTicket(connH2DB, msMemberDef, grpExtProdExchange, "2");
                    GrpExtProdExchangeRecordUtils.refund(mySqlConn, grpExtProdExchange, null, -1 * grpExtProdExchange.getExtRealPayAmount(),
                            -1 * grpExtProdExchange.getExtRealPayAmount());
                } else {
                    return JSON.toJSONString(JsonResultFactory.error("找不到优惠券信息！"));
                }
            } else if (grpExtProdExchange.getEntityType().equals("S")) {
                List<ServiceCardDef> serviceCardDefList = DataBaseHelper.queryAll(mySqlConn, ServiceCardDef.class, "ServiceListDetailWithMbr.query", new Object[]{billId});
                if (CommonUtils.isNotEmptyForList(serviceCardDefList)) {
                    for (ServiceCardDef serviceCardDef : serviceCardDefList) {
                        if ("1".equals(serviceCardDef.getDelFlag())) {
                            return JSON.toJSONString(JsonResultFactory.error("[" + serviceCardDef.getServiceNo() + "]" + serviceCardDef.getCardName() + "\n 服务卡已删除！"));
                        } else if ("00".equals(serviceCardDef.getStatus())) {
                            return JSON.toJSONString(JsonResultFactory.error("[" + serviceCardDef.getServiceNo() + "]" + serviceCardDef.getCardName() + "\n 服务卡已退！"));
                        } else if ("30".equals(serviceCardDef.getStatus())) {
                            return JSON.toJSONString(JsonResultFactory.error("[" + serviceCardDef.getServiceNo() + "]" + serviceCardDef.getCardName() + "\n 服务卡已失效，不允许" + msg + "！"));
                        } else if (null != serviceCardDef.getExpireTime() && serviceCardDef.getExpireTime().before(Global.getCurrentDateTime())) {
                            return JSON.toJSONString(JsonResultFactory.error("[" + serviceCardDef.getServiceNo() + "]" + serviceCardDef.getCardName() + "\n 服务卡已过期，不允许" + msg + "！"));
                        } else if (!grpExtProdExchange.getMemberId().equals(serviceCardDef.getMemberId())) {// 拥有者不是核销单会员的，视为已转让他人
                            return JSON.toJSONString(JsonResultFactory.error("[" + serviceCardDef.getServiceNo() + "]" + serviceCardDef.getCardName() + "\n 服务卡已转让给他人，不允许" + msg + "！"));
                        } else {
                            // A card with any usage log cannot be reversed.
                            Long useCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "ServiceCardLogCount.query", new Object[]{serviceCardDef.getMemberId(), serviceCardDef.getId()});
                            if (useCount > 0) {
                                return JSON.toJSONString(JsonResultFactory.error("[" + serviceCardDef.getServiceNo() + "]" + serviceCardDef.getCardName() + "\n 服务卡已使用过，不允许" + msg + "！"));
                            }
                        }
                        // Each card is returned with its negated transaction price, and a refund
                        // record is written per card.
                        serviceNo = refundServiceCard(mySqlConn, connH2DB, serviceCardDef.getServiceNo(), -1 * serviceCardDef.getTransactionPrice(),
                                PlatformTypeEnum.getPayWayByKey(grpExtProdExchange.getPlatformType()), desc + "核销" + msg, guideId);
                        GrpExtProdExchangeRecordUtils.refund(mySqlConn, grpExtProdExchange, serviceNo, -1 * serviceCardDef.getTransactionPrice(), -1 * serviceCardDef.getTransactionPrice());
                    }
                    DataBaseHelper.update(mySqlConn, "ServiceCard.refundSuper.Update", currentUser.getId(), Global.getCurDateTime(), msMemberDef.getId(), billId);
                } else {
                    return JSON.toJSONString(JsonResultFactory.error("找不到服务卡信息！"));
                }
            }
            // Goods: tickets sent with the sale are voided first, which may refuse the reversal
            // when configured. A return sale is written after that.
            if ("G".equals(grpExtProdExchange.getEntityType())) {
                // 商品销售单的撤销、退货处理
                refundSalesRefundTicket(mySqlConn, connH2DB, billId, msMemberDef.getId(), type, grpExtProdExchange.getPlatformType());
                refundGoodsSale(mySqlConn, connH2DB, grpExtProdExchange, billId, msMemberDef, guideId, msg);
            }
            // 2.撤销时更新核销单状态
            if ("1".equals(type)) {
                int updateResult = DataBaseHelper.update(mySqlConn, "grpExtExchange.update.cancel", currentUser.getId(), currentUser.getOfficeId(), date,
                        currentUser.getId(), exchangeId);
                if (updateResult <= 0) {
                    LOG.error("更新核销记录失败！");
                }
                // 3.请求平台的验券撤销接口
                String platformType = grpExtProdExchange.getPlatformType();
                PlatformTypeEnum platform = PlatformTypeEnum.getByKey(platformType);
                String serviceApi = platform.getCancelApi();
                // The parameters are verifyId, certificate id, product id and channel. On the
                // isMeiTuan platform, verifyId is replaced by ExField3 and the office id is added.
                Map<String, String> PARAM_IN = new HashMap<>();
                PARAM_IN.put("verifyId", grpExtProdExchange.getExtVerifyId());
                if (PlatformTypeEnum.isMeiTuan(platformType)) {
                    PARAM_IN.put("officeId", currentUser.getOfficeId());
                    PARAM_IN.put("verifyId", grpExtProdExchange.getExField3());
                }
                PARAM_IN.put("certificateId", grpExtProdExchange.getExtCertificateId()); // 券码
                PARAM_IN.put("prodDefId", grpExtProdExchange.getProdDefId()); // 商品ID
                PARAM_IN.put("channel", platformType); // 平台名称
                resultInter = HttpClientUtils.postMethod(serviceApi, PARAM_IN);
                BodyContext<JSONObject> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<JSONObject>>() {
                });
                // A platform failure returns an error before the commit below is reached.
                if (!"0000".equals(pkg.getPackageHead().getReturnCode())) { // 失败
                    LOG.error("调用" + desc + "验券撤销接口失败：" + pkg.getPackageHead().getReturnMsg());
                    return JSON.toJSONString(JsonResultFactory.error(pkg.getPackageHead().getReturnMsg()));
                }
            }
            // 导购员不为空时更新退货导购员
            if (StringUtils.isNotEmpty(guideId)) {
                DataBaseHelper.update(mySqlConn, "grpExtExchange.update.refundGuideId", guideId, currentUser.getId(), date, exchangeId);
            }

            // 4.提交事务
            mySqlConn.commit();
            GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
            connH2DB.commit();
            // groupProdCountToPrm runs only for cancels.
            if ("1".equals(type)) { // 仅撤销时同步
                groupProdCountToPrm(mySqlConn, exchangeId);
            }
            Global.MEMBER_FLUSH = true;
            Map<String, Object> retMap = new HashMap<>();
            return JSON.toJSONString(JsonResultFactory.success(desc + "团购券核销" + msg + "成功！", retMap));
        } catch (SQLException e) {
            errorMsg = e.getMessage();
            LOG.error("团购券核销撤销失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
            try {
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("团购券核销撤销失败：", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
            try {
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }

        return JSON.toJSONString(JsonResultFactory.error("团购券撤销失败:" + errorMsg));
    }




    /**
     * @discription: 团购退货核销赠送优惠券
     */
    private static void refundSalesRefundTicket(Connection mySqlConn, Connection connH2DB, String salesId, String memberId, String type, String platformType) throws SQLException {
        // Voids tickets sent with a goods sale when it is reversed. Two config flags can refuse
        // the reversal if any non-gift or gift ("giftCoupons" class mode) ticket is already used
        // ("02"). After that, only the member's tickets in "01" or "04" are set to "03", recalled
        // through YouZanGoodsTicketService with errors logged, and batch-updated.
        List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "GoodTicketBySaleNo.query", new Object[]{salesId});
        if (CommonUtils.isEmptyForList(goodsSendTicketList)) {
            return;
        }
        User currentUser = (User) Global.getContext("currentUser");
        List<GoodsTicket> normalGoodsTickets = goodsSendTicketList.stream().filter(it -> !"giftCoupons".equals(it.getClassifyMode())).collect(Collectors.toList());
        long normalCount = normalGoodsTickets.stream().filter(it -> "02".equals(it.getStatus())).count();
        String flag = Global.getPosConfigEnv("arm-pos.properties", "pos.refund.sendTicketValidate", "false");
        if ("true".equalsIgnoreCase(flag) && normalCount > 0) {
            throw new ArmException(String.format("团购核销商品赠送优惠券（不含礼品卡）：%d张，已使用：%d张，不允许%s", goodsSendTicketList.size(), normalCount, "1".equals(type) ? "撤销" : "退货"));
        }
        //过滤出礼品卡的数量
        List<GoodsTicket> giftGoodsTickets = goodsSendTicketList.stream().filter(it -> "giftCoupons".equals(it.getClassifyMode())).collect(Collectors.toList());
        //过滤出已使用的
        long giftCouponsUsedCount = giftGoodsTickets.stream().filter(it -> "02".equals(it.getStatus())).count();
        String giftCouponsCountFlag = Global.getPosConfigEnv("arm-pos.properties", "pos.refund.sendGiftTicketValidate", "false");
        if ("true".equalsIgnoreCase(giftCouponsCountFlag) && giftCouponsUsedCount > 0) {
            throw new ArmException(String.format("团购核销商品赠送礼品卡：%d张，已使用：%d张，不允许%s", giftGoodsTickets.size(), giftCouponsUsedCount, "1".equals(type) ? "撤销" : "退货"));
        }
        goodsSendTicketList = goodsSendTicketList.stream().filter(it -> memberId.equals(it.getMemberId())).filter(it -> Arrays.asList("01", "04").contains(it.getStatus())).collect(Collectors.toList());
        if (CommonUtils.isEmptyForList(goodsSendTicketList)) {
            return;
        }
        String desc = PlatformTypeEnum.getDescByKey(platformType);
        String typeName = "1".equals(type) ? "团购撤销" : "团购退货";
        int ticketSize = goodsSendTicketList.size();
        // Rows are filled by column index to match salesRefundSendTicket.update: status, null,
        // user, time, remark, flag "1", id.
        Object[][] ticketUpdateArray = new Object[ticketSize][7];
        int ii = 0;
        for (GoodsTicket ticket : goodsSendTicketList) {
            ticket.setStatus("03");
            ticketUpdateArray[ii][0] = "03";
            ticketUpdateArray[ii][1] = null;
            ticketUpdateArray[ii][5] = "1";
            ticketUpdateArray[ii][2] = currentUser.getId();
            ticketUpdateArray[ii][3] = Global.getCurDateTime();
            ticketUpdateArray[ii][4] = desc + typeName;
            ticketUpdateArray[ii][6] = ticket.getId();
            ii++;
        }
        try {
            for (GoodsTicket ticket : goodsSendTicketList) {
                YouZanGoodsTicketService.recallYouZanTicket(ticket, memberId);
            }
        } catch (Exception e) {
            LOG.error("有赞回收自动发券", e);
        }
        GoodsTicketSynPrmUtils.addTicket(goodsSendTicketList);
        DataBaseHelper.batchSave(mySqlConn, "salesRefundSendTicket.update", ticketUpdateArray);
    }


    /**
     * @discription: 三方退货保存退货单
     */
    private static String refundGoodsSale(Connection mySqlConn, Connection connH2DB, GrpExtProdExchange exchange, String salesId, MsMemberDef msMember, String guideId, String msg) throws Exception {
        // Writes a return sale in H2 that mirrors the original: header, details and payments are
        // negated, stock is adjusted back, and security-code rows are marked "refund". It is
        // refused when a return already exists or a deposit is not yet picked up. Returns the new
        // sales number after writing a negative refund record.
        PlatformTypeEnum platformType = PlatformTypeEnum.getByKey(exchange.getPlatformType());
        // A date taken from the sales number, when present, narrows the MySQL lookups.
        String dateString = CommonUtils.getSubstringDate(salesId);
        List<GoodsSales> otherRefundSalesListLocal = DataBaseHelper.queryAll(connH2DB, GoodsSales.class, "goodssalesOriInfo.query.bySalesNo", new Object[]{salesId});
        if (CommonUtils.isEmptyForList(otherRefundSalesListLocal)) {
            otherRefundSalesListLocal = DataBaseHelper.queryAll(mySqlConn, GoodsSales.class, "goodssalesOriInfo.query.bySalesNo", new Object[]{salesId});
        }
        if (CommonUtils.isNotEmptyForList(otherRefundSalesListLocal)) {
            throw new ArmException("当前单据已退货不允许" + msg + "！");
        }
        GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{salesId});
        if (null != goodsSalesDeposit) {
            // A deposit on the sale must be in sales status "1" before the goods can be returned.
            if (!"1".equals(goodsSalesDeposit.getSalesStatus())) {
                throw new ArmException("该单还有寄存未提货商品，请先完成提货");
            }
        }
        GoodsSales goodsSales;
        if (StringUtils.isNotEmpty(dateString)) {
            goodsSales = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesById.query.data.mysql", new Object[]{salesId, dateString, dateString});
        } else {
            goodsSales = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesById.query.data", new Object[]{salesId});
        }
        if (null == goodsSales) {
            throw new ArmException("单据未生成，请稍后再试");
        }
        List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class, "goodsSalesDetail.queryBySalesId", new Object[]{salesId});
        if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
            if (StringUtils.isNotEmpty(dateString)) {
                goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "goodsSalesDetail.queryBySalesIdAndDate", new Object[]{salesId, dateString, dateString});
            } else {
                goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "goodsSalesDetail.queryBySalesId", new Object[]{salesId});
            }
        }
        if (CommonUtils.isEmptyForList(goodsSalesDetailList)) {
            throw new ArmException("单据明细未生成，请稍后再试");
        }
        List<GoodsSalesPay> goodsSalesPay = DataBaseHelper.queryAll(connH2DB, GoodsSalesPay.class, "salesPayBySalesNo.query", new Object[]{salesId});
        if (CommonUtils.isEmptyForList(goodsSalesPay)) {
            if (StringUtils.isNotEmpty(dateString)) {
                goodsSalesPay = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "salesPayBySalesNo.query.mysql", new Object[]{salesId, dateString, dateString});
            } else {
                goodsSalesPay = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "salesPayBySalesNo.query", new Object[]{salesId});
            }
        }
        if (CommonUtils.isEmptyForList(goodsSalesPay)) {
            throw new ArmException("支付数据未生成，请稍后再试");
        }
        User currentUser = (User) Global.getContext("currentUser");
        List<Object> salesArgsList = new ArrayList<>();
        String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);
        String date = Global.getCurDateTime();
        salesArgsList.add(salesNo);
        salesArgsList.add(salesNo);
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getOfficeId());
        //退货
        salesArgsList.add("2");
        salesArgsList.add(goodsSales.getMemberId());
        //大会员
        salesArgsList.add(goodsSales.getSuperMemberId());
        //退货原单
        salesArgsList.add(salesId);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(guideId);
        //机器号
        salesArgsList.add(Global.getMachineId());

        // The header money fields are negated copies of the original's.
        salesArgsList.add(-goodsSales.getDuePay());
        salesArgsList.add(-goodsSales.getRealPay());
        salesArgsList.add(-goodsSales.getDiscount());
        salesArgsList.add(-goodsSales.getReceivedMoney());
        //未审核
        salesArgsList.add("0");
        //未完成
        salesArgsList.add("0");
        //配送地址
        salesArgsList.add(null);
        salesArgsList.add(Global.getContext("cycleId"));
        //塞入线上提醒已发货
        salesArgsList.add("1");
        //是否打印小票 已打印 1 退货不打小票
        salesArgsList.add("1");
        //销售渠道
        salesArgsList.add(goodsSales.getSalesChannelId());
        salesArgsList.add(null);
        //商品数
        salesArgsList.add(goodsSales.getGoodsAmount());

        salesArgsList.add(null);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(currentUser.getId());
        salesArgsList.add(date);
        salesArgsList.add(platformType.getDesc() + "团购核销" + msg);

        salesArgsList.add("0");
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(null);
        salesArgsList.add(platformType.getSaleSource());
        if ("meiTuanVerify".equals(platformType.getSaleSource())) {
            salesArgsList.add("8");
        } else if ("douVerify".equals(platformType.getSaleSource())) {
            salesArgsList.add("7");
        } else if ("kwaiVerify".equals(platformType.getSaleSource())) {
            salesArgsList.add("9");
        }
        salesArgsList.add(goodsSales.getExField6());
        DataBaseHelper.save(connH2DB, "goodssales.exField5.insert", salesArgsList.toArray());

        List<GoodsSalesDetailExtend> newDetailExtendList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class, "goodsSalesDetailExtend.selectOriAll", new Object[]{salesId});

        List<GoodsSalesDetailExtend> newDetailExtendPickList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class, "goodsSalesDetailExtend.selectPick", new Object[]{salesId});

        Map<String, List<GoodsSalesDetailExtend>> goodsSalesDetailExtendPickMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(newDetailExtendPickList)) {
            for (GoodsSalesDetailExtend key : newDetailExtendPickList) {
                if (goodsSalesDetailExtendPickMap.get(key.getSecurityCode()) == null) {
                    List<GoodsSalesDetailExtend> temp = new ArrayList<>();
                    temp.add(key);
                    goodsSalesDetailExtendPickMap.put(key.getSecurityCode(), temp);
                } else {
                    List<GoodsSalesDetailExtend> temp = goodsSalesDetailExtendPickMap.get(key.getSecurityCode());
                    temp.add(key);
                    goodsSalesDetailExtendPickMap.put(key.getSecurityCode(), temp);
                }
            }
        }

        Map<String, List<GoodsSalesDetailExtend>> goodsSalesDetailExtendMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(newDetailExtendList)) {
            for (GoodsSalesDetailExtend key : newDetailExtendList) {
                if (goodsSalesDetailExtendMap.get(key.getSalesDetailId()) == null) {
                    List<GoodsSalesDetailExtend> temp = new ArrayList<>();
                    temp.add(key);
                    goodsSalesDetailExtendMap.put(key.getSalesDetailId(), temp);
                } else {
                    List<GoodsSalesDetailExtend> temp = goodsSalesDetailExtendMap.get(key.getSalesDetailId());
                    temp.add(key);
                    goodsSalesDetailExtendMap.put(key.getSalesDetailId(), temp);
                }
            }
        }

        for (GoodsSalesDetail goodsDetail : goodsSalesDetailList) {
            List<Object> saleDetailsList = new ArrayList<>();
            String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", connH2DB);
            //明细id
            saleDetailsList.add(detailId);
            //退货销售单id
            saleDetailsList.add(salesNo);
            saleDetailsList.add(salesNo);
            //退货原单id及原单销售明细id
            saleDetailsList.add(goodsDetail.getSalesId());
            saleDetailsList.add(goodsDetail.getId());
            //重录条码
            saleDetailsList.add(goodsDetail.getBarCode());
            saleDetailsList.add(goodsDetail.getGoodsId());
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(goodsDetail.getSalesPrice());
            saleDetailsList.add(goodsDetail.getPayPrice());
            saleDetailsList.add(goodsDetail.getDealPrice());
            saleDetailsList.add(-goodsDetail.getSalesNumber());
            //导购
            saleDetailsList.add(guideId);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            //商品辅营类型
            saleDetailsList.add(null);
            //商品搭配金额 关联 商品辅营
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            //折上折金额
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(0);
            saleDetailsList.add("1");
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            //是否线上超卖核销
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(goodsDetail.getGoodsPackageId());
            saleDetailsList.add(currentUser.getId());
            saleDetailsList.add(date);
            saleDetailsList.add(currentUser.getId());
            saleDetailsList.add(date);
            saleDetailsList.add("");
            //是否赠品
            saleDetailsList.add("0");
            //生效日期
            saleDetailsList.add(null);
            saleDetailsList.add(null);
            saleDetailsList.add(goodsDetail.getPurchasePrice());
            saleDetailsList.add(goodsDetail.getExField19());
            saleDetailsList.add(goodsDetail.getExField20());

            //退货库存
            GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, goodsDetail.getGoodsId(), currentUser.getOfficeId(), -goodsDetail.getSalesNumber());


            DataBaseHelper.save(connH2DB, "goodsalesdetails.insert", saleDetailsList.toArray());

            GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(connH2DB, salesNo, detailId, goodsDetail.getGoodsId(), null, null, currentUser.getOfficeId(), null, date, "0");


            List<GoodsSalesDetailExtend> goodsSalesDetailExtendListTem = goodsSalesDetailExtendMap.get(goodsDetail.getId());

            // 是否开启退货扣减防伪码关联信息
            String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
            if ("true".equals(securityCodeFlag) && null != goodsSalesDetailExtendListTem && !goodsSalesDetailExtendListTem.isEmpty()) {
                if (goodsSalesDetailExtendListTem != null && !goodsSalesDetailExtendListTem.isEmpty()) {
                    long invQuantity = 0;
                    for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendListTem) {
                        //扣除原始的数据
                        int count = 0;
                        List<Object> saleDetailsExtendList = new ArrayList<>();
                        String id = "E" + PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 3) + count;
                        //明细扩展id
                        saleDetailsExtendList.add(id);
                        //销售单id
                        saleDetailsExtendList.add(salesNo);
                        //销售明细id
                        saleDetailsExtendList.add(detailId);
                        //序列号
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSeriesNumber());
                        //商品防伪码
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSecurityCode());

                        //门店id
                        saleDetailsExtendList.add(currentUser.getOfficeId());
                        //操作员、导购
                        saleDetailsExtendList.add(currentUser.getId());
                        saleDetailsExtendList.add(guideId);
                        saleDetailsExtendList.add(Global.getMachineId());
                        //关联sku
                        saleDetailsExtendList.add(goodsDetail.getGoodsId());
                        //绑定客户
                        saleDetailsExtendList.add(null);
                        // 商品防伪码规则
                        saleDetailsExtendList.add(null);
                        // 解码方式
                        saleDetailsExtendList.add("securitycode");
                        //展示状态
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(currentUser.getId());
                        saleDetailsExtendList.add(date);
                        saleDetailsExtendList.add(currentUser.getId());
                        saleDetailsExtendList.add(date);

                        saleDetailsExtendList.add(null);
                        //状态
                        saleDetailsExtendList.add("0");
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesId());
                        saleDetailsExtendList.add(goodsSalesDetailExtend.getSalesDetailId());
                        saleDetailsExtendList.add("refund");
                        //已退货成功
                        saleDetailsExtendList.add("-1");
                        // The original pick id, if the code was picked, is kept on the refund row.
                        if (goodsSalesDetailExtendPickMap.get(goodsSalesDetailExtend.getSecurityCode()) != null) {
                            saleDetailsExtendList.add(goodsSalesDetailExtendPickMap.get(goodsSalesDetailExtend.getSecurityCode()).get(0).getPickId());
                        } else {
                            saleDetailsExtendList.add(null);
                        }
                        saleDetailsExtendList.add(null);
                        saleDetailsExtendList.add(goodsSales.getMemberId());
                        DataBaseHelper.save(connH2DB, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());

                        count++;
                    }
                }
            }
        }

        for (GoodsSalesPay salesPay : goodsSalesPay) {
            String paySeq = "P" + SnowIdUtils.uniqueLong();
            List<Object> salePayArgsList = new ArrayList<>();
            //支付Id
            salePayArgsList.add(paySeq);
            //销售id
            salePayArgsList.add(salesNo);
            // 关联销售id
            salePayArgsList.add(salesNo);
            //支付类型
            salePayArgsList.add(salesPay.getPayWay());
            // 0:销售明细，1:线上支付
            salePayArgsList.add("1");
            //付款金额
            salePayArgsList.add(-salesPay.getPayMoney());
            //支付时间
            salePayArgsList.add(date);

            salePayArgsList.add(null);
            salePayArgsList.add(currentUser.getId());
            //支付来源 sales销售付款，，service服务（美容），lessonmanage课程管理
            salePayArgsList.add("sales");
            //线下支付扫码返回序号
            salePayArgsList.add(null);
            salePayArgsList.add(msMember.getId());
            //服务计划 tb_service_plan id
            salePayArgsList.add(null);
            salePayArgsList.add(salesPay.getMemberId());
            salePayArgsList.add(Global.getContext("cycleId"));
            salePayArgsList.add(currentUser.getId());
            salePayArgsList.add(date);
            salePayArgsList.add(currentUser.getId());
            salePayArgsList.add(date);
            salePayArgsList.add(platformType.getDesc() + "团购核销" + msg);
            salePayArgsList.add("0");
            salePayArgsList.add(currentUser.getCompanyId());
            salePayArgsList.add(currentUser.getOfficeId());
            salePayArgsList.add(Global.getMachineId());
            salePayArgsList.add("POS");
            DataBaseHelper.save(connH2DB, "salesPay.insertGrpExchange", salePayArgsList.toArray());
        }
        // 记录支付和退款金额
        GrpExtProdExchangeRecordUtils.refund(mySqlConn, exchange, salesNo, exchange.getExtRealPayAmount() * -1, exchange.getExtRealPayAmount() * -1);
        return salesNo;
    }


	/**
	 * 服务卡退卡
	 *
	 * @param serviceNo    服务卡号
	 * @param realPayMoney 退款总金额
	 * @param payWay       支付方式
	 * @param remarks      备注
	 * @param guideId      导购员id
	 */
	private static String refundServiceCard(Connection conn, Connection connH2DB, String serviceNo, long realPayMoney, String payWay, String remarks, String guideId) throws Exception {
		// Returns one service card. It writes an H2 payment row, a whole log with status "00", the
		// refund bill through ServiceUtils and a card log of type "R", all using the given amount.
		// Returns the new service sales number, or null after logging when the number, card, card
		// type or member is missing.
		if (serviceNo == null || serviceNo.equals("")) {
			LOG.error("参数错误");
			return null;
		}
		User currentUser = (User) Global.getContext("currentUser");
		//----根据服务卡号查询服务卡定义
		ServiceCardDef serviceCardDef = DataBaseHelper.queryOne(conn, ServiceCardDef.class, "ServiceCardByNo.queryForUpdate", new Object[]{serviceNo});
		if (serviceCardDef == null) {
			LOG.error("查询服务卡失败,请确认服务卡已购买！");
			return null;
		}
		ServiceCardDef oldServiceCard = new ServiceCardDef();
		BeanUtils.copyProperties(oldServiceCard, serviceCardDef);
		MsCardTypeDef msCardTypeDef = DataBaseHelper.queryOne(conn, MsCardTypeDef.class, "MsCardTypeDef.queryById", new Object[]{serviceCardDef.getMemberCardTypeId()});
		if (msCardTypeDef == null) {
			LOG.error("服务卡定义不存在!");
			return null;
		}
		String date = Global.getCurDateTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.parse(date);
		MsMemberDef msMemberDef = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.query", new Object[]{serviceCardDef.getMemberId()});
		if (null == msMemberDef) {
			LOG.error("会员信息不存在");
			return null;
		}
		String paySeq = null;
		/********  写销售单   ********/
		GoodsSales salesInfo = new GoodsSales();
		salesInfo.setRealPay(realPayMoney);
		salesInfo.setMemberId(serviceCardDef.getMemberId());
		String serviceSalesNo = PosUtils.getSequence(8);
		salesInfo.setSuperMemberId(msMemberDef.getExField12());
		/*******************写销售支付记录*****************************/
		String logId = PosUtils.getSequence(8);
		List<Object> salePayArgsList = new ArrayList<>();
		paySeq = "P" + SnowIdUtils.uniqueLong();
		salePayArgsList.add(paySeq);
		salePayArgsList.add(serviceSalesNo);
		salePayArgsList.add(serviceSalesNo);
		salePayArgsList.add(payWay);
		salePayArgsList.add("1");
		salePayArgsList.add(realPayMoney);
		salePayArgsList.add(date);
		salePayArgsList.add(null);
		salePayArgsList.add(currentUser.getId());
		salePayArgsList.add("service");
		salePayArgsList.add(null);
		salePayArgsList.add(msMemberDef.getId());
		salePayArgsList.add(null);
		salePayArgsList.add(msMemberDef.getId());
		salePayArgsList.add(Global.getContext("cycleId"));
		salePayArgsList.add(currentUser.getId());
		salePayArgsList.add(date);
		salePayArgsList.add(currentUser.getId());
		salePayArgsList.add(date);
		salePayArgsList.add(remarks);
		salePayArgsList.add("0");
		salePayArgsList.add(currentUser.getCompanyId());
		salePayArgsList.add(currentUser.getOfficeId());
		salePayArgsList.add(Global.getMachineId());
		salePayArgsList.add("POS");
		DataBaseHelper.save(connH2DB, "salesPay.insertGrpExchange", salePayArgsList.toArray());
		//----写服务卡全量日志
		Map<String, Object> wholeLogParamMap = new HashMap<>();
		wholeLogParamMap.put("guideId", guideId);
		wholeLogParamMap.put("rechargeAmount", realPayMoney);
		serviceCardDef.setStatus("00");
		ServiceUtils.saveWholeLog(conn, wholeLogParamMap, serviceCardDef, oldServiceCard, ServiceCardWholeLogConstant.RETURN_OPER_TYPE, new BigDecimal(serviceCardDef.getTotalAmountBalance()), new BigDecimal(serviceCardDef.getGiftAmountBalance()), serviceCardDef.getServiceSalesNo());
		//---生成退服务卡单据
		ServiceUtils.saveRefundServiceBill(conn, connH2DB, serviceCardDef, msCardTypeDef, -1 * realPayMoney, BigDecimal.valueOf(-1 * realPayMoney), serviceSalesNo, salesInfo, serviceCardDef.getId(), logId, remarks, guideId);
		//---写服务卡日志
		List<Object> serviceLogParamList = new ArrayList<>();
		serviceLogParamList.add(logId);
		serviceLogParamList.add(serviceCardDef.getMemberId());
		serviceLogParamList.add(serviceCardDef.getId());
		serviceLogParamList.add(currentUser.getOfficeId());
		serviceLogParamList.add(guideId);
		serviceLogParamList.add(serviceCardDef.getTotalAmountBalance());
		serviceLogParamList.add(realPayMoney);
		serviceLogParamList.add(realPayMoney);
		serviceLogParamList.add("R");
		serviceLogParamList.add(0);
		serviceLogParamList.add(payWay);
		serviceLogParamList.add(paySeq);
		serviceLogParamList.add(null);
		serviceLogParamList.add(currentUser.getId());
		serviceLogParamList.add(date);
		serviceLogParamList.add(currentUser.getId());
		serviceLogParamList.add(date);
		serviceLogParamList.add(remarks);
		serviceLogParamList.add("0");
		serviceLogParamList.add(null);
		serviceLogParamList.add(null);
		serviceLogParamList.add(null);
		serviceLogParamList.add(null);
		serviceLogParamList.add(null);
		DataBaseHelper.save(conn, "ServiceCardLog.insert", serviceLogParamList.toArray());
		return serviceSalesNo;

	}

	//团购券校验取消
	public static String groupCancelVerify(String exchangeIds) {
		// Before cancelling, re-queries the platform once per id through batchRetryComm. If all
		// turn out redeemed, they are completed and a success saying they cannot be cancelled is
		// returned. On ArmException, records still at "1" are marked failed (fail4) and committed.
		if (StringUtils.isBlank(exchangeIds)) {
			return JSON.toJSONString(JsonResultFactory.error("团购券核销重试失败: 参数不能为空"));
		}
		User currentUser = (User) Global.getContext("currentUser");
		List<String> exchangeIdList = Arrays.asList(exchangeIds.split(","));
		VerifyResultDto resultDto = new VerifyResultDto();
		resultDto.setExchangeIdJoin(exchangeIds);
		Connection connH2DB = null;
		Connection mySqlConn = null;
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			//检查交接班
			String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
			if (!sRet.equals("CHECK_SUCCESS")) {
				return sRet;
			}
			batchRetryComm(mySqlConn, connH2DB, 1, resultDto);
			resultDto.setHasSucc(true);
			return JSON.toJSONString(JsonResultFactory.success("查询到该记录在团购平台已核销成功，无法取消该记录己更新为“核销成功”", resultDto));
		} catch (ArmException e) {
			LOG.error("取消核销失败，核销单号：{}，错误原因：{}", exchangeIds, e.getMessage());
			try {
				List<GrpExtProdExchange> list = GrpExtExchangeService.queryByIds(mySqlConn, exchangeIds);
				if (CommonUtils.isEmpty(list)) {
					return JSON.toJSONString(JsonResultFactory.error("取消失败: 核销数据不存在"));
				}
				for (GrpExtProdExchange exchange : list) {
					if (!"1".equals(exchange.getStatus())) {
						continue;
					}
					// The stored fail reason is cut to 500 characters.
					String returnMsg = Optional.ofNullable(exchange.getFailReason()).orElse("");
					if (returnMsg.length() > 500) {
						returnMsg = returnMsg.substring(0, 500);
					}
					DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail4", exchange.getFailCode(), returnMsg, currentUser.getId(), Global.getCurDateTime(), currentUser.getId(), Global.getCurDateTime(), currentUser.getOfficeId(), exchange.getId());
				}
				mySqlConn.commit();
				return JSON.toJSONString(JsonResultFactory.success("取消成功"));
			} catch (Exception e1) {
				DataBaseHelper.rollbackWithoutException(mySqlConn);
				LOG.error("取消核销失败，核销单号：{}，错误原因：{}", exchangeIds, e);
				return JSON.toJSONString(JsonResultFactory.error("获取结果失败，请稍后重试"));
			}
		} catch (Exception e) {
			DataBaseHelper.rollbackWithoutException(mySqlConn);
			LOG.error("取消核销失败，核销单号：{}，错误原因：{}", exchangeIds, e);
			return JSON.toJSONString(JsonResultFactory.error("获取结果失败，请稍后重试!"));
		} finally {
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
	}

	//批量重试核销场景
	public static String batchRetryVerify(String exchangeIds, Integer count) {
		// Retries each comma-separated id up to count times, committing both connections after
		// each success. The count defaults to group.verify.auto.retry.count, or 3. An ArmException
		// returns its message with the result; other exceptions roll back.
		Connection connH2DB = null;
		Connection mySqlConn = null;
		String errorMsg = null;
		List<String> exchangeIdList = new ArrayList<>();
		boolean flag = false;
		if (null == count) {
			count = Integer.valueOf(Global.getPosProperties("group.verify.auto.retry.count", "3"));
		}
		if (StringUtils.isBlank(exchangeIds)) {
			return JSON.toJSONString(JsonResultFactory.error("团购券核销重试失败: 参数不能为空"));
		}
		exchangeIdList = Arrays.asList(exchangeIds.split(","));
		VerifyResultDto resultDto = new VerifyResultDto();
		resultDto.setExchangeIdJoin(exchangeIds);
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			batchRetryComm(mySqlConn, connH2DB, count, resultDto);
			resultDto.setHasSucc(true);
			return JSON.toJSONString(JsonResultFactory.success("团购券核销成功", resultDto));
		} catch (ArmException e) {
			LOG.error("批量重试失败，核销单号：{}，错误原因：{}", exchangeIds, e.getMessage());
			return JSON.toJSONString(JsonResultFactory.error(e.getMessage(), resultDto));
		} catch (Exception e) {
			LOG.error("批量重试失败，核销单号：{}，错误原因：{}", exchangeIds, e);
			errorMsg = e.getMessage();
			DataBaseHelper.rollbackWithoutException(connH2DB);
			DataBaseHelper.rollbackWithoutException(mySqlConn);
		} finally {
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.error(errorMsg));
	}

	/**
	 * For each id, calls retryCommon up to count times and stops early on success or when the
	 * mapped error status is "0". Any id that never succeeds makes the call throw ArmException
	 * with status "1". On full success the records are reloaded and tickets or cards are attached.
	 */
	private static void batchRetryComm(Connection mySqlConn, Connection connH2DB, int count, VerifyResultDto resultDto) throws SQLException {
		List<String> exchangeIdList = Arrays.asList(resultDto.getExchangeIdJoin().split(","));
		boolean retrySuccess = true;
		for (String exchangeId : exchangeIdList) {
			boolean flag = true;
			for (int i = 0; i < count; i++) {
				try {
					retryCommon(connH2DB, mySqlConn, exchangeId, resultDto);
					connH2DB.commit();
					mySqlConn.commit();
					flag = true;
					break;
				} catch (Exception e) {
					flag = false;
					GrpExtErrorMsg grpExtErrorMsg = resultDto.getErrorMsg();
					// A status "0" error means further attempts for this id are skipped.
					if (null != grpExtErrorMsg && "0".equals(grpExtErrorMsg.getStatus())) {
						break;
					}
				}
			}
			if (!flag && retrySuccess) {
				retrySuccess = false;
			}
		}
		resultDto.setVerifyCount(exchangeIdList.size());
		// A count of 0 runs no attempts and is reported as failure.
		if (count == 0) {
			resultDto.setStatus("1");
			throw new ArmException("团购券核销重试失败");
		}
		if (!retrySuccess) {
			resultDto.setStatus("1");
			throw new ArmException("团购券核销重试失败");
		}
		//说明都核销成功了
		List<GrpExtProdExchange> exchangeList = GrpExtExchangeService.queryByIds(mySqlConn, resultDto.getExchangeIdJoin());
		if (CommonUtils.isEmpty(exchangeList)) {
			resultDto.setStatus("1");
			throw new ArmException("团购券核销重试失败: 核销数据不存在");
		}
		// 使用库中查到的核销单号拼入SQL，并转义反斜杠和单引号
		String exchangeIdJoins = exchangeList.stream()
				.map(exchange -> String.valueOf(exchange.getId()))
				.map(id -> id.replace("\\", "\\\\").replace("'", "''"))
				.collect(Collectors.joining("','", "'", "'"));
		resultDto.setExchangeList(exchangeList);
		resultDto.setVerifyCount(exchangeList.size());
		// The entity type of the first record decides what is attached.
		String entityType = exchangeList.get(0).getEntityType();
		if ("T".equalsIgnoreCase(entityType)) {
			String exSql = DataBaseHelper.getSql("goodsTicket.byVerifyExchangeIds");
			exSql = exSql.replace("{0}", exchangeIdJoins);
			List<GoodsTicket> list = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, exSql);
			resultDto.setSendTicketList(list);
		} else if ("S".equalsIgnoreCase(entityType)) {
			String exSql = DataBaseHelper.getSql("serviceCardDef.byVerifyExchangeIds");
			exSql = exSql.replace("{0}", exchangeIdJoins);
			List<ServiceCardDef> list = DataBaseHelper.queryAll(mySqlConn, ServiceCardDef.class, exSql);
			resultDto.setServiceCardDefList(list);
		}
		resultDto.setEntityType(entityType);
	}

	/**
	 * A single retry after the shift check, committing MySQL then H2. Failures roll back and
	 * return the message in failReason.
	 */
	public static String douRetryVerify(String exchangeId) {
		Connection connH2DB = null;
		Connection mySqlConn = null;
		VerifyResultDto resultDto = new VerifyResultDto();
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			//检查交接班
			String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
			if (!sRet.equals("CHECK_SUCCESS")) {
				return sRet;
			}
			retryCommon(connH2DB, mySqlConn, exchangeId, resultDto);
			mySqlConn.commit();
			connH2DB.commit();
			return JSON.toJSONString(JsonResultFactory.success("团购券核销撤销成功！", resultDto));
		} catch (Exception e) {
			resultDto.setFailReason(e.getMessage());
			DataBaseHelper.rollbackWithoutException(connH2DB);
			DataBaseHelper.rollbackWithoutException(mySqlConn);
		} finally {
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.error("团购券核销重试失败", resultDto));
	}



    /**
     * 验证结果
     */

    /**
     * 重试/刷新方法
     */
    public static void retryCommon(Connection connH2DB, Connection mySqlConn, String exchangeId, VerifyResultDto resultDto) throws Exception {

        // Settles a pending record by asking the platform's query API for the certificate state.
        // Records at "2" return at once, and anything other than "1" is refused. A failing API
        // head records fail2 (mapped status "0") or fail3, commits and throws. When the state
        // shows redemption, the matching verify* runs and the record is marked successful;
        // otherwise it is marked failed.
        if (!Global.networkCheck()) {
            throw new ArmException("当前网络状态异常，请检查网络！");
        }
        if (StringUtils.isBlank(exchangeId)) {
            throw new ArmException("核销单号为空！");
        }
        GrpExtProdExchange exchange = DataBaseHelper.queryOne(mySqlConn, GrpExtProdExchange.class,
                "grpExtExchange.query.byid", new Object[]{exchangeId});

        if (exchange == null) {
            throw new ArmException("核销单不存在！");
        }
        MsMemberDef msMemberDef = MsMemberUtils.getMemberByIdWithCache(exchange.getMemberId());
        if (msMemberDef == null) {
            throw new ArmException("会员不存在！");
        }
        if ("2".equals(exchange.getStatus())) {
            return;
        }
        if (!"1".equals(exchange.getStatus())) {
            throw new ArmException("核销单状态不正确，不支持重试!");
        }

        String date = Global.getCurDateTime();
        User currentUser = (User) Global.getContext("currentUser");

        String encryptedCode = exchange.getExtEncryptedCode();
        // 三方平台类型
        String platformType = exchange.getPlatformType();
        PlatformTypeEnum platform = PlatformTypeEnum.getByKey(platformType);
        String desc = platform.getDesc();
        // 券状态查询接口
        String serviceApi = platform.getQueryApi();

        // 调用电子券状态查询接口
        Map<String, String> paramIn = new HashMap<>(1);

        paramIn.put("encryptedCode", encryptedCode);
        // The serial number is sent only when the record has one.
        if (null != exchange.getSerialNumber()) {
            paramIn.put("serialNumber", exchange.getSerialNumber() + "");
        }
        // 美团接口参数
        if (PlatformTypeEnum.isMeiTuan(platformType)){
            paramIn.put("officeId", currentUser.getOfficeId());
            paramIn.put("encryptedCode", exchange.getExtEncryptedCode());
        }

        paramIn.put("prodDefId", exchange.getProdDefId());
        paramIn.put("exchangeId", exchangeId);
        paramIn.put("channel", platformType);

        String resultInter = HttpClientUtils.postMethod(serviceApi, paramIn);

        BodyContext<JSONObject> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<JSONObject>>() {
        });

        // 接口返回码
        String returnCode = pkg.getPackageHead().getReturnCode();
        // 接口处理失败
        if (!"0000".equals(returnCode)) {
            LOG.error("重试失败，请求参数：{}，返回结果：{}", JSON.toJSONString(paramIn), resultInter);
            String returnMsg = pkg.getPackageHead().getReturnMsg();
            GrpExtErrorMsg extErrorMsg = GrpExtErrorMsgService.getByPlatformTypeAndCode(mySqlConn, platformType,
                    returnCode, returnMsg);
            resultDto.setErrorMsg(extErrorMsg);

            // 可结束流程的错误码
            if ("0".equals(extErrorMsg.getStatus())) {
                LOG.error("调用" + desc + "优惠券状态查询接口失败：{}，错误码：{}，核销单号：{}", returnMsg, returnCode,
                        exchange.getId());
                // returnMsg使用统一消息代码
                if (StringUtils.isNotBlank(extErrorMsg.getUnifiedMessage())) {
                    returnMsg = extErrorMsg.getUnifiedMessage();
                }
                DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail2", returnCode, returnMsg, currentUser.getId(), date, exchange.getId());
                mySqlConn.commit();
                // The return code is parsed as a Long for the exception, so it must be numeric.
                throw new ArmException(Long.valueOf(returnCode), returnMsg);
            }

            DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail3", returnCode, returnMsg, currentUser.getId(), date, exchange.getId());
            mySqlConn.commit();
            LOG.error("调用" + desc + "优惠券状态查询接口失败：{}，错误码：{}", returnMsg, returnCode);
            throw new ArmException(returnMsg);
        }

        JSONObject body = pkg.getPackageBody();
        String rsStatus = body.getString("status");
        String verifyId = body.getString("verifyId");
        String certificateId = body.getString("certificateId");

        // 券已核销，或本单已核销但尚未生成单据：补全核销
        if ("2".equals(rsStatus)
                || (null != exchange.getTimesCount() && StringUtils.isNotBlank(exchange.getExtVerifyId())
                && exchange.getExtVerifyId().equals(verifyId)
                && "1".equals(rsStatus) && StringUtils.isEmpty(exchange.getBillId()))) {

            // The second case covers multi-use certificates: a recorded verify id equal to the
            // returned one, status "1" and no bill yet.
            String orderId = body.getString("orderId");

            // Both ids are required before any document is created.
            if (StringUtils.isEmpty(verifyId) || StringUtils.isEmpty(certificateId)) {
                LOG.error("调用" + desc + "优惠券状态查询接口失败，verifyId或certificateId为空");
                throw new ArmException(
                        "调用" + desc + "优惠券状态查询接口失败，verifyId或certificateId为空");
            }

            // Ids already on the record are kept; returned ones only fill blanks.
            if (StringUtils.isBlank(exchange.getExtVerifyId())) {
                exchange.setExtVerifyId(verifyId);
            }
            if (StringUtils.isBlank(exchange.getExtCertificateId())) {
                exchange.setExtCertificateId(certificateId);
            }
            exchange.setStatus("2");

            // 核销返回的订单编号
            if (StringUtils.isNotBlank(orderId)) {
                exchange.setOrderId(orderId);
            }

            // 填充skuId和productId
            if (StringUtils.isBlank(exchange.getExField3()) || StringUtils.isBlank(exchange.getExField2())) {
                // ExField2 takes the product's external product id and ExField3 its SKU id.
                GrpExtProdDef grpExtProdDef = DataBaseHelper.queryOne(mySqlConn, GrpExtProdDef.class,
                        "grpExtProd.queryById", new Object[]{exchange.getProdDefId()});

                fillGoodsIdForPrm(connH2DB, mySqlConn, Collections.singletonList(grpExtProdDef));
                if (null != grpExtProdDef) {
                    exchange.setExField2(grpExtProdDef.getExtProductId());
                    exchange.setExField3(grpExtProdDef.getExtSkuId());
                }
            }

            // 执行核销
            // 券
            VerifyResult result = null;
            if ("T".equals(exchange.getEntityType())) {
                result = verifyTicket(connH2DB, mySqlConn, msMemberDef, exchange);
            }
            // 商品
            if ("G".equals(exchange.getEntityType())) {
                result = verifyGoods(connH2DB, mySqlConn, msMemberDef, exchange);
            }
            // 服务卡
            if ("S".equals(exchange.getEntityType())) {
                result = verifyServiceCard(connH2DB, mySqlConn, msMemberDef, exchange);
            }

            // 保存团购券核销信息
            if (result != null) {
                List<GrpExtProdExchangeDetail> exchangeDetailList = result.exchangeDetailList;
                if (CommonUtils.isNotEmptyForList(exchangeDetailList)) {
                    batchInsertExchangeDetail(mySqlConn, exchangeDetailList);
                }
                if (CommonUtils.isNotEmptyForList(result.updateExchangeDetailList)) {
                    batchUpdateExchangeDetail(mySqlConn, result.updateExchangeDetailList);
                }
            }

            // 保存消费信息
            int updateResult = DataBaseHelper.update(mySqlConn, "grpExtExchange.update.success",
                    exchange.getBillId(), exchange.getExtVerifyId(), exchange.getExtCertificateId(),
                    exchange.getExField2(), exchange.getExField3(), currentUser.getId(), date, exchange.getOrderId(),
                    exchange.getExtPayAmount(), exchange.getId());
            if (updateResult <= 0) {
                LOG.error("更新核销记录失败！");
            }

        } else {
            // 团购券状态不符合核销条件：记为失败
            DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail2", "0", "团购券状态:" + rsStatus,
                    currentUser.getId(), date, exchange.getId());
        }
    }

    /**
     * 删除核销单
     *
     * @param exchangeId
     *            核销单号
     */
    public static String douDelVerify(String exchangeId) {

        // Soft-deletes a failed (status "5") record and its details, only on the machine that
        // created it. H2 is committed too, although nothing is written there.
        Connection connH2DB = null;
        Connection mySqlConn = null;

        String errorMsg = "";
        try {
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
            }
            if (StringUtils.isBlank(exchangeId)) {
                return JSON.toJSONString(JsonResultFactory.error("核销单号为空！"));
            }
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            GrpExtProdExchange grpExtProdExchange = DataBaseHelper.queryOne(mySqlConn,
                    GrpExtProdExchange.class, "grpExtExchange.query.byid", new Object[]{exchangeId});
            if (grpExtProdExchange == null) {
                return JSON.toJSONString(JsonResultFactory.error("核销单不存在！"));
            }
            MsMemberDef msMemberDef = MsMemberUtils.getMemberByIdWithCache(grpExtProdExchange.getMemberId());
            if (msMemberDef == null) {
                return JSON.toJSONString(JsonResultFactory.error("会员不存在！"));
            }

            // Machine ids must match exactly.
            if (!Global.getMachineId().equals(grpExtProdExchange.getMachineId())) {
                return JSON.toJSONString(JsonResultFactory.error("只能删除本机受理的核销单"));
            }

            if (!"5".equals(grpExtProdExchange.getStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("核销单状态不正确，不支持删除!"));
            }
            User currentUser = (User) Global.getContext("currentUser");

            String date = Global.getCurDateTime();

            // 三方平台类型
            String desc = PlatformTypeEnum.getDescByKey(grpExtProdExchange.getPlatformType());

            // 将核销单及其明细标记为删除
            DataBaseHelper.update(mySqlConn, "grpExtExchange.update.delete", date, currentUser.getId(), grpExtProdExchange.getId());
            DataBaseHelper.update(mySqlConn, "grpExtExchangeDetail.update.delete", date, currentUser.getId(), grpExtProdExchange.getId());

            mySqlConn.commit();
            connH2DB.commit();

            Map<String, Object> retMap = new HashMap<>();

            return JSON.toJSONString(JsonResultFactory.success(desc + "团购券核销撤销成功！", retMap));
        } catch (SQLException e) {
            errorMsg = e.getMessage();
            LOG.error("团购券核销删除失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
            try {
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("团购券核销删除失败：", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
            try {
                if (null != connH2DB) {
                    connH2DB.rollback();
                }
            } catch (SQLException e1) {
                LOG.error("数据库回滚失败！", e1);
            }
        } finally {
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }

        return JSON.toJSONString(JsonResultFactory.error("团购券核销删除失败:" + errorMsg));
    }



    /**
     * 删除业务数据:销售单/服务卡单据
     * @param connH2DB
     * @param mySqlConn
     * @param grpExtProdExchange 核销单
     * @param currentUser 当前用户
     * @param date 当前日期
     * @throws SQLException
     */
    private static void deleteBusinessData(Connection connH2DB, Connection mySqlConn, GrpExtProdExchange grpExtProdExchange, User currentUser, String date) throws SQLException {
        //票券不做删除处理
        if ("T".equals(grpExtProdExchange.getEntityType())) {

        }
        //删除当前核销记录下所有销售单据信息
        if ("G".equals(grpExtProdExchange.getEntityType()) && StringUtils.isNotBlank(grpExtProdExchange.getBillId())) {
            // Goods ("G") records: the H2 sale, its details and its payments are deleted by sales
            // number with the user and time. Ticket records are left alone, and nothing runs
            // without a bill id.
            String salesNo = grpExtProdExchange.getBillId();
            DataBaseHelper.update(connH2DB, "goodsSales.del", currentUser.getId(), date, salesNo);
            DataBaseHelper.update(connH2DB, "goodsSalesDetail.del", currentUser.getId(), date, salesNo);
            DataBaseHelper.update(connH2DB, "goodsSalesPay.del", currentUser.getId(), date, salesNo);
        }
        //删除当前核销记录下所有服务卡单据信息
        if ("S".equals(grpExtProdExchange.getEntityType()) && StringUtils.isNotBlank(grpExtProdExchange.getBillId())) {
            // Service ("S") records: cards, sale and details are deleted in MySQL and payments in
            // H2. The box goods of the sale's cards follow, using a quoted id list inlined into
            // two templates.
            String salesNo = grpExtProdExchange.getBillId();
            DataBaseHelper.update(mySqlConn, "ServiceCardDef.del", currentUser.getId(), date, salesNo);
            DataBaseHelper.update(connH2DB, "goodsSalesPay.del", currentUser.getId(), date, salesNo);
            DataBaseHelper.update(mySqlConn, "serviceSales.del", currentUser.getId(), date, salesNo);
            DataBaseHelper.update(mySqlConn, "serviceSalesDetail.del", currentUser.getId(), date, salesNo);
            List<ServiceCardDef> serviceCardDefList = DataBaseHelper.queryAll(mySqlConn,ServiceCardDef.class,"serviceBoxQuery.queryByServiceSalesNo", new Object[]{salesNo});
            // With no box cards there is nothing more to remove.
            if(serviceCardDefList == null || serviceCardDefList.size() == 0){
                return;
            }
            String cardId = "";
            for(ServiceCardDef serviceCardDef : serviceCardDefList){
                cardId += "'" +  serviceCardDef.getId() + "',";
            }
            cardId = cardId.substring(0,cardId.length() - 1);
            String serviceGoodsSalesSQL = DataBaseHelper.getSql("serviceGoodsSales.cancle");
            serviceGoodsSalesSQL = serviceGoodsSalesSQL.replace("{0}", cardId);
            DataBaseHelper.update(mySqlConn, serviceGoodsSalesSQL);

            String serviceCardGoodsDefSQL = DataBaseHelper.getSql("serviceCardGooodsDef.del");
            serviceCardGoodsDefSQL = serviceCardGoodsDefSQL.replace("{0}", cardId);
            DataBaseHelper.update(mySqlConn, serviceCardGoodsDefSQL);

        }
    }

    /**
     * 核销详情查询
     * @param exchangeId 核销记录ID
     * @return 核销详情查询,商品和票券，服务卡
     */
    public static String douVerifyDetail(String exchangeId) {
        // Returns what a record produced: tickets by ticket source and exchange id, service cards
        // by bill, or goods sale lines by bill. Goods lines come from H2, then MySQL when H2 has
        // none. Other types return only the entity type.
        Connection mySqlConn = null;
        Connection connH2DB = null;
        try {
            //结果集
            Map<String, Object> retMap;
            //检查网络
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，无法查询核销记录！"));
            }
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            //核销记录
            GrpExtProdExchange grpExtProdExchange = DataBaseHelper.queryOne(mySqlConn, GrpExtProdExchange.class, "grpExtExchange.query.byid", new Object[]{exchangeId});
            if(grpExtProdExchange == null ) {
                return JSON.toJSONString(JsonResultFactory.error("核销单不存在！"));
            }
            //销售单号
            String billId = grpExtProdExchange.getBillId();

            retMap = new HashMap<>();
            retMap.put("entityType", grpExtProdExchange.getEntityType());
            if(grpExtProdExchange.getEntityType().equals("T")) {
                List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, "ticket.query.grpExtExchangeID", new Object[] { PlatformTypeEnum.getTicketSourceByKey(grpExtProdExchange.getPlatformType()), exchangeId });
                retMap.put("goodsTicketList", goodsTicketList);
            }else if(grpExtProdExchange.getEntityType().equals("S")) {
                List<ServiceCardDef> serviceCardDefList = DataBaseHelper.queryAll(mySqlConn, ServiceCardDef.class, "ServiceListDetailWithMbr.query", new Object[] { billId });
                retMap.put("serviceCardDefList", serviceCardDefList);
            }else if(grpExtProdExchange.getEntityType().equals("G")) {
                //先查本地库，没有再查远程库
                List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class, "GoodSalesDetailsBySaleList.query", new Object[] { billId, billId });
                if(CollectionUtils.isEmpty(goodsSalesDetailList)) {
                    goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetail.class, "GoodSalesDetailsBySaleList.query", new Object[] { billId, billId });
                }
                retMap.put("goodsSalesDetailList", goodsSalesDetailList);
            }

            return JSON.toJSONString(JsonResultFactory.success("兑换资源详情查询成功！", retMap));
        } catch (Exception e) {
            LOG.error("兑换资源详情查询失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("兑换资源详情查询失败"));
        } finally {
            DataBaseHelper.closeWithoutException(mySqlConn);
            DataBaseHelper.closeWithoutException(connH2DB);
        }
    }

    /**
     * Loads a combination package from MySQL. With groups, each group's optional list holds its
     * detail lines by group id; otherwise every detail becomes the fixed list. Returns null when
     * the package row is missing. Headquarters-sourced goods packages then get local goods ids.
     */
    private static CombinationPackageDef getGoodsCombinationPackageById(Connection connH2DB, Connection mySqlConn, String id) throws SQLException {
        CombinationPackageDef packageDef = DataBaseHelper.queryOne(mySqlConn, CombinationPackageDef.class, "combinationPackageDef.queryById", new Object[]{id});
        if (packageDef == null) {
            return null;
        }

        List<CombinationPackageGroupDef> groupDefList = DataBaseHelper.queryAll(mySqlConn, CombinationPackageGroupDef.class, "combinationPackageGroupDef.queryByCombinationId", new Object[]{id});
        List<CombinationPackageDetailDef> detailList = DataBaseHelper.queryAll(mySqlConn, CombinationPackageDetailDef.class,"combinationPackageDetailDef.queryByPackId", new Object[]{id});
        if (CollectionUtils.isNotEmpty(groupDefList)) {
            for (CombinationPackageGroupDef item : groupDefList) {
                List<CombinationPackageDetailDef> list = detailList.stream().filter(it -> it.getCombinationPackageGroupDefId().equals(item.getId())).collect(Collectors.toList());

                item.setOptionalDetailList(list);
            }

            packageDef.setGroupDefList(groupDefList);
        } else {
            packageDef.setDetailDefList(detailList);
        }

        fillGoodsInfoForPrm(connH2DB, mySqlConn, packageDef);

        return packageDef;
    }

    /**
     * 获取套餐对象
     * @param entityDefId 套餐ID
     * @param currentUser 当前用户
     * @param desc 描述
     * @return 套餐对象
     * @throws Exception 异常处理
     */
    private static CombinationPackageDef getCombinationPackageDef(Connection connH2DB, Connection mySqlConn, String entityDefId, User currentUser, String desc) throws Exception {
        // Loads a package and checks it can be sold here. Scope "B" needs the user's shop type in
        // the scope string, and "Z" needs the office id. Status must be "effect", and the start
        // date must have passed. contains is a substring test on the scope string.
        CombinationPackageDef combinationPackageDef = getGoodsCombinationPackageById(connH2DB, mySqlConn, entityDefId);
        if (null == combinationPackageDef) {
            throw new Exception("没有找到可兑换的套餐，请确认或联系总部");
        }

        String typeName = "1".equals(combinationPackageDef.getCombinationType()) ? "商品" : "服务";

        if ("B".equals(combinationPackageDef.getSalesShopScopeType())
                && (StringUtils.isBlank(combinationPackageDef.getSalesShopScope()) || !combinationPackageDef.getSalesShopScope().contains(currentUser.getShopType()))) {
            throw new Exception(" 该" + desc + "券在本门店不支持核销，请确认或者联系总部！门店类型不支持，" + typeName + "套餐：["
                    + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
        }
        if ("Z".equals(combinationPackageDef.getSalesShopScopeType())
                && (StringUtils.isBlank(combinationPackageDef.getSalesShopScope()) || !combinationPackageDef.getSalesShopScope().contains(currentUser.getOfficeId()))) {
            throw new Exception(" 该" + desc + "券在本门店不支持核销，请确认或者联系总部！" + typeName + "套餐：["
                    + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
        }

        if (!"effect".equals(combinationPackageDef.getStatus())) {
            throw new Exception(typeName + "套餐已失效，请确认或者联系总部！" + typeName + "套餐：["
                    + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
        }

        if (null != combinationPackageDef.getSalesStartDate() && combinationPackageDef.getSalesStartDate().after(Global.getCurrentDateTime())) {
            throw new Exception(typeName + "套餐未到销售时间，请确认或者联系总部！" + typeName + "套餐：["
                    + combinationPackageDef.getCode() + "]" + combinationPackageDef.getName());
        }

        return combinationPackageDef;
    }

    /**
     * 核销商品明细验证
     * @param verifyItem 前端传递过来的核销明细
     * @param groupDefList 商品套餐明细
     * @return 商品ID和对应核销数量
     * @throws Exception 异常处理
     */
    private static Map<String, Integer> checkedCombinationDetailDef(DouVerifyRqItem verifyItem, List<CombinationPackageGroupDef> groupDefList) throws Exception {
        // Compares the client's group choices with the package's groups and returns goods id →
        // units. Group counts must match, and every group and line must be present. A group with
        // singleRepeatFlag "0" allows at most 1 per line. Each group's chosen total must equal
        // optionalNumber when that is set. For example, A chosen 1 (number 2) plus B chosen 1
        // (number 1) gives A→2, B→1.
        if (CommonUtils.isEmptyForList(groupDefList)) {
            throw new Exception("没有找到可兑换的套餐，请确认或联系总部.");
        }

        if (CommonUtils.isEmptyForList(verifyItem.getGroupDefList())) {
            throw new Exception("没有找到可兑换的套餐，请确认或联系总部..");
        }

        if (groupDefList.size() != verifyItem.getGroupDefList().size()) {
            throw new Exception("核销的套餐已更改，请重新查询再核销");
        }

        Map<String, Integer> idMap = new HashMap<>();

        for (CombinationPackageGroupDef groupDef : groupDefList) {
            CombinationPackageGroupDef def = verifyItem.getGroupDefList().stream().filter(it -> it.getId().equals(groupDef.getId())).findFirst().orElse(null);
            if (def == null) {
                throw new Exception("分组【" + groupDef.getName() + "】不在列表中");
            }

            int count = 0;

            for (CombinationPackageDetailDef detailDef : groupDef.getOptionalDetailList()) {
                CombinationPackageDetailDef oredElse = def.getOptionalDetailList().stream().filter(it -> it.getId().equals(detailDef.getId())).findFirst().orElse(null);
                if (oredElse == null) {
                    throw new Exception("分组【" + groupDef.getName() + "】，商品不存在：" + detailDef.getCombinationPackageGoodsId());
                }

                // Lines with no or zero exchange number are skipped.
                if (oredElse.getExchangeNumber() != null && oredElse.getExchangeNumber().intValue() > 0) {
                    if ("0".equals(groupDef.getSingleRepeatFlag()) && oredElse.getExchangeNumber().intValue() > 1) {
                        throw new Exception("分组【" + groupDef.getName() + "】，商品不能重复选：" + detailDef.getGoodsName());
                    }

                    count += oredElse.getExchangeNumber().intValue();

                    Integer number = idMap.get(detailDef.getCombinationPackageGoodsId());
                    if (number == null) {
                        number = 0;
                    }

                    number = number.intValue() + oredElse.getExchangeNumber().intValue() * oredElse.getNumber().intValue();

                    idMap.put(detailDef.getCombinationPackageGoodsId(), number);
                }
            }

            // The total compared is the sum of exchange numbers, not units.
            if (groupDef.getOptionalNumber() != null && groupDef.getOptionalNumber().intValue() != count) {
                throw new Exception("分组【" + groupDef.getName() + "】，商品可兑换数量：" + groupDef.getOptionalNumber() + "，当前兑换数量：" + count);
            }
        }

        return idMap;
    }

    /**
     * 服务卡通用校验：是否存在、删除、门店范围、状态及有效期
     * @param msCardTypeDef 服务卡类型
     * @param currentUser 当前用户
     * @param desc 描述
     * @throws Exception 校验不通过
     */
    private static void commonMsCardTypeDefChecked(MsCardTypeDef msCardTypeDef, User currentUser, String desc) throws Exception {
        // Throws a descriptive exception when the card type is missing, deleted, outside the store
        // scope, not status "1", not yet on sale, or past expiry. Scope "B" tests shop type and
        // "Z" tests office id, both as substring tests on shopType.
        if (null == msCardTypeDef) {
            throw new Exception("没有找到可兑换的服务卡，请确认或联系总部");
        }

        if ("1".equals(msCardTypeDef.getDelFlag())) {
            throw new Exception("服务卡已删除，请确认或联系总部，服务卡ID:["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName());
        }

        if ("B".equals(msCardTypeDef.getCardScope())
                && (StringUtils.isBlank(msCardTypeDef.getShopType()) || !msCardTypeDef.getShopType().contains(currentUser.getShopType()))) {
            throw new Exception("该" + desc + "券在本门店不支持核销，请确认或者联系总部！门店类型不支持，服务卡：["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName());
        }
        if ("Z".equals(msCardTypeDef.getCardScope())
                && (StringUtils.isBlank(msCardTypeDef.getShopType()) || !msCardTypeDef.getShopType().contains(currentUser.getOfficeId()))) {
            throw new Exception(" 该" + desc + "券在本门店不支持核销，请确认或者联系总部！服务卡：["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName() + "不支持在当前门店销售");
        }

        if (!"1".equals(msCardTypeDef.getStatus())) {
            throw new Exception(" 服务卡已失效，请确认或者联系总部！服务卡：["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName());
        }

        if (null != msCardTypeDef.getEffDate() && msCardTypeDef.getEffDate().after(Global.getCurrentDateTime())) {
            throw new Exception(" 服务卡未到售卡时间，请确认或者联系总部！服务卡：["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName());
        }

        if (null != msCardTypeDef.getExpireDate() && msCardTypeDef.getExpireDate().before(Global.getCurrentDateTime())) {
            throw new Exception(" 服务卡已过期，请确认或者联系总部！服务卡：["
                    + msCardTypeDef.getId() + "]" + msCardTypeDef.getCardName());
        }
    }




    /**
     * Carries results from the preVerify* and verify* builders to their callers. Only the fields a
     * builder sets are non-null; for example, preVerifyTicket sets only exchangeList.
     */
    private static class VerifyResult {
        /** 核销API数据 */
        protected List<GrpExtProdExchange> exchangeList;
        /** 核销API详情数据 */
        protected List<GrpExtProdExchangeDetail> exchangeDetailList;
        /** 更新核销API详情数据 */
        protected List<GrpExtProdExchangeDetail> updateExchangeDetailList;
        /** 生成票券 */
        protected List<GoodsTicket> sendTicketList;
        /** 生成服务卡 */
        protected List<ServiceCardDef> serviceCardDefList;
        /** 应收信息 */
        protected List<GoodsWithPrice> goodsWithPriceList;
    }


    /**
     * For partner-system stores, replaces entityDefId on headquarters-managed single-goods
     * products with the local goods id found by headquarters code. Codes are quoted, with quotes
     * doubled, into the template. Any unmapped code throws ArmException listing them all. Null
     * definitions are skipped.
     */
    private static void fillGoodsIdForPrm(Connection connLocal, Connection connRemote, List<GrpExtProdDef> prodDefList)
            throws SQLException {
        if (CollectionUtils.isEmpty(prodDefList)) {
            return;
        }
        // 判断合作伙伴POS系统生效
        boolean isPartnerSystemFlag = GoodsTicketSynPrmUtils.getPartnerSystemFlag(connRemote);
        if (!isPartnerSystemFlag) {
            return;
        }
        // 筛选需要转换数据
        List<GrpExtProdDef> needCvtDataList = new ArrayList<>();
        for (GrpExtProdDef prodDef : prodDefList) {
            if (prodDef == null) {
                continue;
            }
            if ("G".equals(prodDef.getEntityType()) && "G".equals(prodDef.getEntitySubType())
                    && "prm".equals(prodDef.getManageSource())) {
                needCvtDataList.add(prodDef);
            }
        }
        if (CollectionUtils.isEmpty(needCvtDataList)) {
            return;
        }
        // 查询总部商品信息
        List<String> prmGoodsCodeList = needCvtDataList.stream().map(e -> e.getPrmEntityDefCode()).distinct()
                .collect(Collectors.toList());
        String allPrmGoodsCodesStr = prmGoodsCodeList.stream()
                .map(e -> "'" + String.valueOf(e).replace("'", "''") + "'").collect(Collectors.joining(","));
        String sql = DataBaseHelper.getSql("query.goodsInfo.byPrmGoodsCodes");
        sql = sql.replace("{0}", allPrmGoodsCodesStr);
        List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connLocal, GoodsBase.class, sql);
        // When a code has several rows, the first row is kept.
        Map<String, GoodsBase> goodsBaseMap = goodsBaseList.stream().collect(
                Collectors.toMap(GoodsBase::getPrmGoodsCode, Function.identity(), (k1,k2)->k1));
        Set<String> notMappingSet = new HashSet<>();
        for (GrpExtProdDef prodDef : needCvtDataList) {
            GoodsBase goodsBase = goodsBaseMap.get(prodDef.getPrmEntityDefCode());
            if (goodsBase != null) {
                prodDef.setEntityDefId(goodsBase.getId());
            } else {
                notMappingSet.add(prodDef.getPrmEntityDefCode());
            }
        }
        if (CollectionUtils.isNotEmpty(notMappingSet)) {
            String msg = "商品无法进行团购核销，总部商品停止供货或者未关联， "
                    + "总部商品编码:" + String.join(",", notMappingSet);
            throw new ArmException(msg);
        }
    }

    /**
     * Applies the same mapping to a headquarters-managed goods package (combination type "1").
     * Every fixed and optional line gets the local goods id, code, barcode and name, and unmapped
     * codes throw. The partner flag is queried only when there are lines to map.
     */
    private static void fillGoodsInfoForPrm(Connection connLocal, Connection connRemote,
            CombinationPackageDef packageDef) throws SQLException {
        if (packageDef == null) {
            return;
        }
        // 数据处理前置条件
        if (!"1".equals(packageDef.getCombinationType())) {
            return;
        }
        if (!"prm".equals(packageDef.getManageSource())) {
            return;
        }
        // 商品明细
        List<CombinationPackageDetailDef> allGoodsDetailList = new ArrayList<>();
        List<CombinationPackageDetailDef> detailDefList = packageDef.getDetailDefList();
        if (CollectionUtils.isNotEmpty(detailDefList)) {
            allGoodsDetailList.addAll(detailDefList);
        }
        List<CombinationPackageGroupDef> groupDefList = packageDef.getGroupDefList();
        if (CollectionUtils.isNotEmpty(groupDefList)) {
            for (CombinationPackageGroupDef groupDef : groupDefList) {
                List<CombinationPackageDetailDef> optionalDetailList = groupDef.getOptionalDetailList();
                if (CollectionUtils.isNotEmpty(optionalDetailList)) {
                    allGoodsDetailList.addAll(optionalDetailList);
                }
            }
        }
        if (CollectionUtils.isEmpty(allGoodsDetailList)) {
            return;
        }
        // 判断合作伙伴POS系统生效
        boolean isPartnerSystemFlag = GoodsTicketSynPrmUtils.getPartnerSystemFlag(connRemote);
        if (!isPartnerSystemFlag) {
            return;
        }
        // 查询总部商品信息
        List<String> prmGoodsCodeList = allGoodsDetailList.stream().map(e -> e.getPrmGoodsCode()).distinct().collect(Collectors.toList());
        String allPrmGoodsCodesStr = prmGoodsCodeList.stream()
                .map(e -> "'" + String.valueOf(e).replace("'", "''") + "'").collect(Collectors.joining(","));
        String sql = DataBaseHelper.getSql("query.goodsInfo.byPrmGoodsCodes");
        sql = sql.replace("{0}", allPrmGoodsCodesStr);
        List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connLocal, GoodsBase.class, sql);
        Map<String, GoodsBase> goodsBaseMap = goodsBaseList.stream().collect(
                Collectors.toMap(GoodsBase::getPrmGoodsCode, Function.identity(), (k1,k2)->k1));
        Set<String> notMappingSet = new HashSet<>();
        for (CombinationPackageDetailDef detail : allGoodsDetailList) {
            GoodsBase goodsBase = goodsBaseMap.get(detail.getPrmGoodsCode());
            if (goodsBase != null) {
                detail.setCombinationPackageGoodsId(goodsBase.getId());
                detail.setGoodsId(goodsBase.getId());
                detail.setGoodsCode(goodsBase.getCode());
                detail.setBarCode(goodsBase.getBarCode());
                detail.setGoodsBarCode(goodsBase.getBarCode());
                detail.setGoodsName(goodsBase.getName());
            } else {
                notMappingSet.add(detail.getPrmGoodsCode());
            }
        }
        if (CollectionUtils.isNotEmpty(notMappingSet)) {
            String msg = "商品无法进行团购核销，总部商品停止供货或者未关联， "
                    + "总部商品编码:" + String.join(",", notMappingSet);
            throw new ArmException(msg);
        }
        return;
    }

    /**
     * 团购商品核销数量同步到PRM
     *
     * @param mysqlConn
     * @param exchangeId
     */
    public static void groupProdCountToPrm(Connection mysqlConn, String exchangeId) {
        // Posts the exchange id to groupProdCountToPrm for partner-system stores. A failed return
        // or an exception is only logged, so callers never fail because of it.
        if (StringUtils.isBlank(exchangeId)) {
            return;
        }
        // 判断合作伙伴POS系统生效
        boolean isPartnerSystemFlag = GoodsTicketSynPrmUtils.getPartnerSystemFlag(mysqlConn);
        if (!isPartnerSystemFlag) {
            return;
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put("exchangeId", exchangeId);
            String resultStr = HttpClientUtils.postMethod("groupProdCountToPrm", params);
            BodyContext<?> pkg = JSON.parseObject(resultStr, BodyContext.class);
            if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                LOG.error("团购核销数量同步PRM失败：{}", pkg.getPackageHead().getReturnMsg());
            } else {
                LOG.info("团购核销数量同步PRM成功：{}", exchangeId);
            }
        } catch (Exception e) {
            LOG.error("团购核销数量同步PRM失败：{}", e);
        }
        return;
    }
}
