package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.dto.VerifyResultDto;
import com.belbelio.pos.goods.entity.GrpExtErrorMsg;
import com.belbelio.pos.goods.entity.GrpExtProdDef;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.goods.service.GrpExtErrorMsgService;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.service.ServiceCardDef;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 第三方团购平台
 *
 */
public class ThirdPlatformGroupUtils {

    private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);

    /**
     * 验证结果
     */
    private static class VerifyResult {
        protected List<GrpExtProdExchange> exchangeList;
        protected List<GrpExtProdExchangeDetail> exchangeDetailList;
        protected List<GrpExtProdExchangeDetail> updateExchangeDetailList;
        protected List<GoodsTicket> sendTicketList;
        protected List<ServiceCardDef> serviceCardDefList;
        protected List<GoodsWithPrice> goodsWithPriceList;
    }

    /**
     * 重试/刷新方法
     */
    public static void retryCommon(Connection connH2DB, Connection mySqlConn, String exchangeId, VerifyResultDto resultDto) throws Exception {

        // Retries or refreshes one exchange by asking the platform for the coupon state and then
        // completing or failing the local record.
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
        // Status "2" is already complete and makes the retry a no-op. Only status "1" may be
        // retried. The member lookup above runs first, so a missing member fails even a completed
        // exchange.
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
                // Commit before throwing so that the failure record survives whatever the caller
                // does with the exception.
                mySqlConn.commit();
                // Long.valueOf needs a numeric return code; a non-numeric one raises
                // NumberFormatException instead of this ArmException.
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

            String orderId = body.getString("orderId");

            // Both ids are required before the exchange is marked complete.
            if (StringUtils.isEmpty(verifyId) || StringUtils.isEmpty(certificateId)) {
                LOG.error("调用" + desc + "优惠券状态查询接口失败，verifyId或certificateId为空");
                throw new ArmException(
                        "调用" + desc + "优惠券状态查询接口失败，verifyId或certificateId为空");
            }

            // Ids already stored locally are kept; platform values only fill blanks.
            if (StringUtils.isBlank(exchange.getExtVerifyId())) {
                exchange.setExtVerifyId(verifyId);
            }
            if (StringUtils.isBlank(exchange.getExtCertificateId())) {
                exchange.setExtCertificateId(certificateId);
            }
            // This status is set in memory only; the success update below writes the record.
            exchange.setStatus("2");

            // 核销返回的订单编号
            if (StringUtils.isNotBlank(orderId)) {
                exchange.setOrderId(orderId);
            }

            // 填充skuId和productId
            if (StringUtils.isBlank(exchange.getExField3()) || StringUtils.isBlank(exchange.getExField2())) {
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
            // Only entity types "T", "G" and "S" produce a result. Any other type writes no detail
            // rows but still runs the success update.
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
                // New detail rows are inserted and existing ones are updated in separate batches.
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
            // A zero row count is only logged and not thrown, so the retry still returns normally.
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

        // Never throws. Every outcome is returned as a JSON result string, and both connections
        // are closed in finally, including after the early returns.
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

            // Only an exchange accepted on this machine and in status "5" can be deleted.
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

            // MySQL commits before H2.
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

        // Reached only after an exception was caught, because every path through the try block
        // returns.
        return JSON.toJSONString(JsonResultFactory.error("团购券核销删除失败:" + errorMsg));
    }

}
