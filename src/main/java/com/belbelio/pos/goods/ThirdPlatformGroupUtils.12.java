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
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import com.belbelio.pos.service.ServiceCardDef;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cancels or returns verified group-buy exchanges from third-party platforms across the MySQL and
 * local H2 databases.
 */
public class ThirdPlatformGroupUtils {
	//日志输出器
	private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);


    /**
     * 撤销或退货方法
     *
     * @param exchangeId 核销单号
     * @param guideId    导购员
     * @param type       操作类型：1=撤销；2=退货;
     * @return String            JSON格式操作结果
     */
    public static String douCancelVerify(String exchangeId, String guideId, String type) {
        // Both start as null so the catch and finally blocks can tell which connections were
        // opened.
        Connection connH2DB = null;
        Connection mySqlConn = null;
        String errorMsg = "";
        // Any type other than "1" is treated as a return in messages. A null type throws here,
        // outside the try.
        String msg = type.equals("1") ? "撤销" : "退货";
        try {
            // The platform cancel API needs the network, so the check comes before any database
            // work.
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
            // Only exchanges in status "2" can be cancelled or returned.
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
            // A failed shift-cycle check returns its own result string unchanged as the response.
            if (!checkResult.equals("CHECK_SUCCESS")) {
                return checkResult;
            }

            // 1.设置销售类型：撤销为2，退货为3
            grpExtProdExchange.setSalesType("2");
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
                    // Every ticket is checked before any ticket is voided. One deleted, used,
                    // invalid, transferred or expired ticket rejects the whole exchange before any
                    // ticket is written.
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
                        DataBaseHelper.update(mySqlConn, "GoodsTicket.update", "03", null, goodsTicket.getMemberId(), null, "1", goodsTicket.getExField9(), goodsTicket.getId());
                        // The in-memory status must match the row before the YouZan sync and
                        // addTicket read it.
                        goodsTicket.setStatus("03");
                        YouZanGoodsTicketService.updateTicketStatusSynToYouZan(goodsTicket, goodsTicket.getMemberId(), null);
                    }
                    // Tickets passed here reach the promotion side only through
                    // synTicket2PrmAfterCommit, which runs after the MySQL commit.
                    GoodsTicketSynPrmUtils.addTicket(goodsTicketList);
                    makeGoodsTicket(connH2DB, msMemberDef, grpExtProdExchange, "2");
                    // Refund amounts are recorded as negatives, e.g. a paid amount of 30 is
                    // recorded as -30.
                    GrpExtProdExchangeRecordUtils.refund(mySqlConn, grpExtProdExchange, null, -1 * grpExtProdExchange.getExtRealPayAmount(),
                            -1 * grpExtProdExchange.getExtRealPayAmount());
                } else {
                    return JSON.toJSONString(JsonResultFactory.error("找不到优惠券信息！"));
                }
            } else if (grpExtProdExchange.getEntityType().equals("S")) {
                List<ServiceCardDef> serviceCardDefList = DataBaseHelper.queryAll(mySqlConn, ServiceCardDef.class, "ServiceListDetailWithMbr.query", new Object[]{billId});
                if (CommonUtils.isNotEmptyForList(serviceCardDefList)) {
                    // Each card is checked and refunded in the same pass. A later card failing its
                    // checks returns after earlier cards were refunded on the connection, and that
                    // return skips the commit.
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
                            Long useCount = (Long) DataBaseHelper.queryOneColumn(mySqlConn, "ServiceCardLogCount.query", new Object[]{serviceCardDef.getMemberId(), serviceCardDef.getId()});
                            // Any usage log for the card blocks the refund.
                            if (useCount > 0) {
                                return JSON.toJSONString(JsonResultFactory.error("[" + serviceCardDef.getServiceNo() + "]" + serviceCardDef.getCardName() + "\n 服务卡已使用过，不允许" + msg + "！"));
                            }
                        }
                        // The refund uses the negated card price, e.g. 99 becomes -99. It returns
                        // the service number that links the refund record.
                        serviceNo = refundServiceCard(mySqlConn, connH2DB, serviceCardDef.getServiceNo(), -1 * serviceCardDef.getTransactionPrice(),
                                PlatformTypeEnum.getPayWayByKey(grpExtProdExchange.getPlatformType()), desc + "核销" + msg, guideId);
                        GrpExtProdExchangeRecordUtils.refund(mySqlConn, grpExtProdExchange, serviceNo, -1 * serviceCardDef.getTransactionPrice(), -1 * serviceCardDef.getTransactionPrice());
                    }
                    // After every card is refunded, one bulk update marks the bill's cards for
                    // this member.
                    DataBaseHelper.update(mySqlConn, "ServiceCard.refundSuper.Update", currentUser.getId(), Global.getCurDateTime(), msMemberDef.getId(), billId);
                } else {
                    return JSON.toJSONString(JsonResultFactory.error("找不到服务卡信息！"));
                }
            }
            // This is a separate if, not an else-if. Entity type "G" matches neither "T" nor "S",
            // so only one branch runs.
            if ("G".equals(grpExtProdExchange.getEntityType())) {
                // 商品销售单的撤销、退货处理
                refundSalesRefundTicket(mySqlConn, connH2DB, billId, msMemberDef.getId(), type, grpExtProdExchange.getPlatformType());
                refundGoodsSale(mySqlConn, connH2DB, grpExtProdExchange, billId, msMemberDef, guideId, msg);
            }
            // 2.撤销时更新核销单状态
            if ("1".equals(type)) {
                int updateResult = DataBaseHelper.update(mySqlConn, "grpExtExchange.update.cancel", currentUser.getId(), currentUser.getOfficeId(), date,
                        currentUser.getId(), exchangeId);
                // A failed status update is only logged. Processing continues to the platform
                // call.
                if (updateResult <= 0) {
                    LOG.error("更新核销记录失败！");
                }
                // 3.请求平台的验券撤销接口
                String platformType = grpExtProdExchange.getPlatformType();
                PlatformTypeEnum platform = PlatformTypeEnum.getByKey(platformType);
                String serviceApi = platform.getCancelApi();
                Map<String, String> PARAM_IN = new HashMap<>();
                PARAM_IN.put("verifyId", grpExtProdExchange.getExtVerifyId());
                // Meituan sends exField3 as verifyId, replacing extVerifyId put above, and also
                // needs the office id.
                if (PlatformTypeEnum.isMeiTuan(platformType)) {
                    PARAM_IN.put("officeId", currentUser.getOfficeId());
                    PARAM_IN.put("verifyId", grpExtProdExchange.getExField3());
                }
                PARAM_IN.put("certificateId", grpExtProdExchange.getExtCertificateId()); // 券码
                PARAM_IN.put("prodDefId", grpExtProdExchange.getProdDefId()); // 商品ID
                PARAM_IN.put("channel", platformType); // 平台名称
                // The platform cancel call runs before either local commit. A non-"0000" reply
                // returns early with nothing committed. A successful reply followed by a failed
                // commit leaves the platform side already cancelled.
                resultInter = HttpClientUtils.postMethod(serviceApi, PARAM_IN);
                BodyContext<JSONObject> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<JSONObject>>() {
                });
                // "0000" is the success code. Any other code fails the request and returns the
                // platform's message.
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
            if ("1".equals(type)) { // 仅撤销时同步
                // Product counts are pushed only on cancel and only after both commits, so they
                // read committed data.
                groupProdCountToPrm(mySqlConn, exchangeId);
            }
            Global.MEMBER_FLUSH = true;
            Map<String, Object> retMap = new HashMap<>();
            return JSON.toJSONString(JsonResultFactory.success(desc + "团购券核销" + msg + "成功！", retMap));
        } catch (SQLException e) {
            // Both catch blocks roll back both connections. Each rollback has its own try so one
            // failure does not skip the other.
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
                // DbUtils.close does nothing for a null connection, so early failures before
                // connecting are handled.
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

        // This line is reached only after an exception was caught. errorMsg holds its message.
        return JSON.toJSONString(JsonResultFactory.error("团购券撤销失败:" + errorMsg));
    }

}
