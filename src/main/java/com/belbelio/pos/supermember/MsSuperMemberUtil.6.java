package com.belbelio.pos.supermember;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import com.belbelio.pos.service.ServiceCardDef;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class MsSuperMemberUtil {


    private static Logger LOG = LogManager.getLogger(MsSuperMemberUtil.class);


    /**
     * 超级会员退卡
     *
     * @param guideId
     * @param memberId
     * @param buyId             开通超级会员实例buyId
     * @param realPayMoney      实退金额
     */
    public static String refundSuperMember(String guideId, String memberId, String buyId,
                                           String realPayMoney, String payWay, String remarks, String goodsTicketJson) {

        // Both connections are committed only at the end of the success path and rolled back on
        // any exception. The HTTP calls made along the way are not undone by a rollback.
        Connection conn = null;
        Connection connH2DB = null;
        try {

            // buyId keys the instance lookup and every later update, so it is required; memberId
            // is not checked here.
            if (StringUtils.isNullOrEmpty(buyId)) {
                return JSON.toJSONString(JsonResultFactory.error("参数错误"));
            }
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            // A failed shift-cycle check returns that check's own string unchanged, not a
            // JsonResultFactory error.
            String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
            if (!sRet.equals("CHECK_SUCCESS")) {
                return sRet;
            }
            conn = DataBaseHelper.getMysqlConn();
            GoodsTicket goodsTicket = null;
            if (!StringUtils.isNullOrEmpty(goodsTicketJson)) {
                goodsTicket = JSON.parseObject(goodsTicketJson, GoodsTicket.class);
            }
            // 校验超级(年费)会员记录是否存在
            MsSuperMemberInstance msSuperMemberInstance = DataBaseHelper.queryOne(conn, MsSuperMemberInstance.class,
                    "msSuperMemberInstanceById.query", new Object[]{buyId});
            if (msSuperMemberInstance == null) {
                return JSON.toJSONString(JsonResultFactory.error("超级会员记录不存在"));
            }
            // Only "effective" or "ineffective" instances can be refunded; any other status is
            // rejected before anything is written.
            if (!"effective".equals(msSuperMemberInstance.getInstanceStatus())
                    && !"ineffective".equals(msSuperMemberInstance.getInstanceStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("超级会员状态不正确，请确认是否已退卡"));
            }
            // An empty amount is treated as zero. The refund is still recorded, and tickets and
            // service cards are still reversed.
            if (StringUtils.isNullOrEmpty(realPayMoney)) {
                realPayMoney = "0";
            }
            User currentUser = (User) Global.getContext("currentUser");
            // id keys the new refund instance. payRefundSalesNo links that instance, the negative
            // payment record and the ticket status sync.
            String id = PosUtils.getSequence(8);
            String payRefundSalesNo = PosUtils.getSequence(8);
            // 退卡实例记录
            List<Object> insertInstanceList = new ArrayList<Object>();
            Date now = new Date();

            // Positional parameters for "msSuperMemberInstance.insert". Their order must match the
            // statement's columns. The list is finished after the apportion block, and index 7
            // (the negated refund amount) is read again for the mall sync near the end, so adding
            // or removing an element before it shifts that read.
            insertInstanceList.add(id);
            insertInstanceList.add(payRefundSalesNo);
            insertInstanceList.add(memberId);
            insertInstanceList.add(null);
            insertInstanceList.add(msSuperMemberInstance.getId());
            insertInstanceList.add(null);
            insertInstanceList.add(guideId);
            // The amount is stored negated, so the refund row offsets the purchase.
            insertInstanceList.add(-SybUtil.stringToLong(realPayMoney));
            insertInstanceList.add(now);
            insertInstanceList.add(msSuperMemberInstance.getEffectiveDate());
            insertInstanceList.add(now);
            insertInstanceList.add(currentUser.getOfficeId());
            insertInstanceList.add(0);
            // Ticket money is negated as well; a missing value is written as 0.
            if (msSuperMemberInstance.getTicketMoney() != null) {
                insertInstanceList.add(msSuperMemberInstance.getTicketMoney().longValue() * -1L);
            } else {
                insertInstanceList.add(0);
            }


            if (!"0".equals(realPayMoney)) {
            }
            // 查询券分账
            MsSuperMemberInstanceTicketApportion msSuperMemberInstanceTicketApportion = DataBaseHelper.queryOne(conn,
                    MsSuperMemberInstanceTicketApportion.class, "MsSuperMemberInstanceTicketApportionByIntanceId.query",
                    new Object[]{memberId, msSuperMemberInstance.getId()});
            // An apportion reversal row is written only when the purchase had one.
            if (msSuperMemberInstanceTicketApportion != null) {
                List<Object> apportionList = new ArrayList<Object>();
                // 如果是自定义价格，使用改变比例计算分账
                BigDecimal oriPrice = BigDecimal.ZERO;
                BigDecimal rePrice = BigDecimal.ZERO;
                BigDecimal diffRatio = BigDecimal.ONE;
                LOG.error("goodsTicket,{}", goodsTicket);
                // Without a goods ticket, the split amounts are scaled by refund/original price.
                // For example, a price of 1000 with a refund of 300 gives diffRatio 0.30, and a
                // refund of 0 gives 0. With a goods ticket, diffRatio stays 1, so the original
                // split is reversed in full.
                if (goodsTicket == null) {
                    // 按实退金额与原价的比例修改原分账金额
                    if (msSuperMemberInstance.getPrice() != null) {
                        oriPrice = new BigDecimal(msSuperMemberInstance.getPrice().longValue());
                    }
                    if (!StringUtils.isNullOrEmpty(realPayMoney)) {
                        rePrice = new BigDecimal(realPayMoney);
                    }

                    if (oriPrice != rePrice) {
                        // The refund is capped at the original price, so the ratio never exceeds
                        // 1. For example, a price of 1000 with a refund of 1200 gives 1.00.
                        if (rePrice.compareTo(oriPrice) > 0) {
                            rePrice = oriPrice;
                        }
                        if (rePrice.compareTo(BigDecimal.ZERO) == 0) {
                            diffRatio = BigDecimal.ZERO;
                        } else {
                            // The result is truncated to two places, not rounded. For example,
                            // 333/1000 gives 0.33 and 2/3 gives 0.66.
                            diffRatio = rePrice.divide(oriPrice, 2, BigDecimal.ROUND_DOWN);
                        }
                    }
                } else {
                    //回退主动出券，把原来券的状态回退
                    GoodsTicketService.refundTicket(msSuperMemberInstanceTicketApportion.getTicketId(), conn);
                    // 把新出券的券号置为无效
                    GoodsTicket reGoodsTicket = DataBaseHelper.queryOne(conn, GoodsTicket.class,
                            "SuperGoodsTicket.query", new Object[]{msSuperMemberInstance.getId()});
                    // The status is set on the object before it is handed to the sync call, so the
                    // sync sends "01".
                    if (null != reGoodsTicket) {
                        reGoodsTicket.setStatus("01");
                        // 有赞同步更新
                        YouZanGoodsTicketService.updateTicketStatusSynToYouZan(reGoodsTicket, memberId,payRefundSalesNo);
                    }
                    // 推送促销处理退券
                    GoodsTicketSynPrmUtils.addTicket(msSuperMemberInstanceTicketApportion.getTicketId());
                }
                // Positional parameters for the apportion insert, in statement column order. Each
                // amount is the original negated and then scaled. For example, a discount of 50 at
                // ratio 0.30 is stored as -15.00. Amounts that are null on the original row stay
                // null.
                apportionList.add(PosUtils.getSequence(8));
                apportionList.add(id);
                apportionList.add(memberId);
                apportionList.add(msSuperMemberInstanceTicketApportion.getTicketId());
                BigDecimal discountMoney = msSuperMemberInstanceTicketApportion.getDiscountMoney() != null
                        ? msSuperMemberInstanceTicketApportion.getDiscountMoney().negate() : null;
                if (discountMoney != null && diffRatio != null) {
                    discountMoney = discountMoney.multiply(diffRatio);
                }
                apportionList.add(discountMoney);
                apportionList.add(msSuperMemberInstanceTicketApportion.getBrandId());
                apportionList.add(msSuperMemberInstanceTicketApportion.getBrandRadio());
                BigDecimal brandMoney = null;
                if (diffRatio != null && msSuperMemberInstanceTicketApportion.getBrandMoney() != null) {
                    brandMoney = msSuperMemberInstanceTicketApportion.getBrandMoney().negate().multiply(diffRatio);
                }
                apportionList.add(brandMoney);
                apportionList.add(msSuperMemberInstanceTicketApportion.getProviderId());
                apportionList.add(msSuperMemberInstanceTicketApportion.getProviderRadio());
                BigDecimal providerMoney = null;
                if (diffRatio != null && msSuperMemberInstanceTicketApportion.getProviderMoney() != null) {
                    providerMoney = msSuperMemberInstanceTicketApportion.getProviderMoney().negate().multiply(diffRatio);
                }
                apportionList.add(providerMoney);
                apportionList.add(msSuperMemberInstanceTicketApportion.getCompanyRadio());
                BigDecimal companyMoney = null;
                if (diffRatio != null && msSuperMemberInstanceTicketApportion.getCompanyMoney() != null) {
                    companyMoney = msSuperMemberInstanceTicketApportion.getCompanyMoney().negate().multiply(diffRatio);
                }
                apportionList.add(companyMoney);
                apportionList.add(currentUser.getId());
                apportionList.add(now);
                apportionList.add(currentUser.getId());
                apportionList.add(now);
                apportionList.add(remarks);
                apportionList.add("0");
                DataBaseHelper.save(conn, "MsSuperMemberInstanceTicketApportion.insert", apportionList.toArray());
            }

            // The remaining instance columns are appended here, after the apportion row has been
            // written.
            insertInstanceList.add("refund");
            insertInstanceList.add("refund");
            insertInstanceList.add(null);
            insertInstanceList.add(msSuperMemberInstance.getSuperGradeId());
            insertInstanceList.add(msSuperMemberInstance.getGradeName());
            String groadPrice = "0";
            if (!StringUtils.isNullOrEmpty(msSuperMemberInstance.getGradePrice())) {
                // GradePrice is stored as text and must parse as a long. A non-numeric value
                // throws, which lands in the general handler and rolls everything back.
                groadPrice = String.valueOf(Long.parseLong(msSuperMemberInstance.getGradePrice()) * -1);
            }
            insertInstanceList.add(groadPrice);
            insertInstanceList.add(msSuperMemberInstance.getConsumeLimit());
            insertInstanceList.add(msSuperMemberInstance.getOutLimitScale());
            insertInstanceList.add(msSuperMemberInstance.getActiveMode());
            insertInstanceList.add("pos");
            insertInstanceList.add(msSuperMemberInstance.getBuyStartDate());
            insertInstanceList.add(msSuperMemberInstance.getBuyEndDate());
            insertInstanceList.add(msSuperMemberInstance.getValidateUnit());
            insertInstanceList.add(msSuperMemberInstance.getValidateCount());
            insertInstanceList.add(msSuperMemberInstance.getAccountMode());
            insertInstanceList.add(msSuperMemberInstance.getAccountModeStep());
            insertInstanceList.add(msSuperMemberInstance.getIsComeOn());
            insertInstanceList.add(msSuperMemberInstance.getIsBreak());
            insertInstanceList.add(msSuperMemberInstance.getDescription());
            insertInstanceList.add(msSuperMemberInstance.getAccountDay());
            insertInstanceList.add(currentUser.getId());
            insertInstanceList.add(now);
            insertInstanceList.add(currentUser.getId());
            insertInstanceList.add(now);
            insertInstanceList.add(remarks);
            insertInstanceList.add("0");

            // The refund row is inserted before the original instance is updated; buyId, the last
            // parameter, selects the original.
            DataBaseHelper.save(conn, "msSuperMemberInstance.insert", insertInstanceList.toArray());
            // 源实例更改失效日期和类型
            List<Object> insertInstanceListOri = new ArrayList<Object>();
            insertInstanceListOri.add(msSuperMemberInstance.getEffectiveDate());
            insertInstanceListOri.add(msSuperMemberInstance.getInvalidateDate());
            insertInstanceListOri.add("refund");
            insertInstanceListOri.add(currentUser.getId());
            insertInstanceListOri.add(Global.getCurDateTime());
            insertInstanceListOri.add(buyId);

            DataBaseHelper.save(conn, "msSuperMemberInstance.update", insertInstanceListOri.toArray());

            // 更新该实例的账期日期
            DataBaseHelper.update(conn, "MsSupermemberAccountListAfter.update", buyId, now);
            // order_head增加会员卡费支付信息
            GoodsSales salesInfo = new GoodsSales();

            // The payment is recorded with negative real pay under payRefundSalesNo, through both
            // connections.
            salesInfo.setRealPay(-SybUtil.stringToLong(realPayMoney));
            salesInfo.setMemberId(memberId);
            GoodsBaseUtils.saveGoodsSalesPay(connH2DB, conn, salesInfo, payRefundSalesNo, false, payWay,
                    "supermember", "", "", "", "", "");

            // 查询该会员当前的下一个账期
            MsSuperMemberAccountList nextSuperMemberAccountList = DataBaseHelper.queryOne(conn, MsSuperMemberAccountList.class,
                    "MsSuperMemberAcctlistByMemberIdNext.query", new Object[]{memberId, msSuperMemberInstance.getInvalidateDate()});
            // 如果有下一个会员记录，判断是否即刻生效激活，如有，则置为该实例的有效期，否则不动
            boolean isNextInstanceActive = false;
            MsSuperMemberInstance nextInstanceHasAccout = null;
            // A following period exists after the refunded instance's invalidate date. It is
            // pulled forward only if it activates "immediately" and has not started yet. Otherwise
            // later instances keep their dates.
            if (nextSuperMemberAccountList != null) {
                nextInstanceHasAccout = DataBaseHelper.queryOne(conn, MsSuperMemberInstance.class,
                        "msSuperMemberInstanceById.query", new Object[]{nextSuperMemberAccountList.getBuyId()});
                if (nextInstanceHasAccout != null && "immediately".equals(nextInstanceHasAccout.getActiveMode())
                        && now.before(nextInstanceHasAccout.getEffectiveDate())) {
                    isNextInstanceActive = true;
                    // The new start is the later of the refunded instance's effective date and
                    // now. A refunded card that had not started yet hands its start date on; one
                    // already running hands on the current time.
                    Date newEffectiveDate = msSuperMemberInstance.getEffectiveDate();
                    if (now.after(newEffectiveDate)) {
                        newEffectiveDate = now;
                    }
                    DataBaseHelper.update(conn, "MsSupermemberAccountListAfter.update", nextInstanceHasAccout.getId(), now);
                    // 设置新的账期日期
                    nextInstanceHasAccout.setEffectiveDate(newEffectiveDate);
                    // The invalidate date is cleared so EnableMsSuperMemberInstance computes it
                    // from the new start. A null result returns an error before anything is
                    // committed.
                    nextInstanceHasAccout.setInvalidateDate(null);
                    // 计算失效日期
                    String validTime = EnableMsSuperMemberInstance(conn, nextInstanceHasAccout);
                    if (validTime == null) {
                        return JSON.toJSONString(JsonResultFactory.error("计算超级会员账期出错"));
                    }
                    List<MsSuperMemberInstance> instanceList = DataBaseHelper.queryAll(conn, MsSuperMemberInstance.class,
                            "MsSuperMemberlist.queryByEffectiveDate", new Object[]{memberId, msSuperMemberInstance.getInvalidateDate()});
                    if (CommonUtils.isNotEmptyForList(instanceList)) {
                        Date lastInvalidateDate = nextInstanceHasAccout.getInvalidateDate();
                        for (MsSuperMemberInstance instance : instanceList) {
                            // Later instances are chained: each starts at 00:00 on the day after
                            // the previous one ends. Instances that are not "immediately", or have
                            // already started, are skipped and do not advance the chain.
                            if (lastInvalidateDate != null && "immediately".equals(instance.getActiveMode())
                                    && now.before(instance.getEffectiveDate())) {
                                DataBaseHelper.update(conn, "MsSupermemberAccountListAfter.update", instance.getId(), now);
                                // 设置新的账期日期
                                LocalDateTime localDate = DateUtils.dateToLocalDateTime(lastInvalidateDate).toLocalDate().plusDays(1).atTime(LocalTime.MIN);
                                instance.setEffectiveDate(DateUtils.localDateTimeToDate(localDate));
                                instance.setInvalidateDate(null);
                                // 计算失效日期
                                validTime = EnableMsSuperMemberInstance(conn, instance);
                                if (validTime == null) {
                                    return JSON.toJSONString(JsonResultFactory.error("计算超级会员账期出错"));
                                }
                                lastInvalidateDate = instance.getInvalidateDate();
                            }
                        }
                    }

                }
            }
            // 更新会员信息和等级
            String superMemberId = null;
            String superMemberStatus = null;
            String superInstanceId = null;
            Long dealPrice = null;
            String gradePrice = "";
            String saleType = "";
            MsMemberDef msMember = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.queryLock",
                    new Object[]{memberId});
            // The member's super-member fields are changed only when ExField14 holds this buyId.
            // Otherwise the member row is left as is and only the instance, tickets and service
            // cards are reversed.
            if (msMember != null && buyId.equals(msMember.getExField14())) {
                // 设置会员信息,如果下一个实例有效的话就置为下一个实例信息
                if (isNextInstanceActive && nextInstanceHasAccout != null) {
                    superMemberId = nextInstanceHasAccout.getSuperGradeId();
                    superMemberStatus = "effective";
                    superInstanceId = nextInstanceHasAccout.getId();
                    dealPrice = nextInstanceHasAccout.getPrice();
                    gradePrice = nextInstanceHasAccout.getGradePrice();
                    saleType = nextInstanceHasAccout.getSaleType();
                } else {
                    // 查询超级(年费)会员记录，看是否有首次使用激活且未开卡的实例
                    MsSuperMemberInstance nextInstanceFirstuse = DataBaseHelper.queryOne(conn, MsSuperMemberInstance.class,
                            "MsSuperMemberInstanceByMemberIdNext.query", new Object[]{memberId});
                    if (nextInstanceFirstuse != null && "firstuse".equals(nextInstanceFirstuse.getActiveMode())
                            && "ineffective".equals(nextInstanceFirstuse.getInstanceStatus())) {
                        superMemberId = nextInstanceFirstuse.getSuperGradeId();
                        superMemberStatus = "ineffective";
                        superInstanceId = nextInstanceFirstuse.getId();
                        dealPrice = nextInstanceFirstuse.getPrice();
                        gradePrice = nextInstanceFirstuse.getGradePrice();
                        saleType = nextInstanceFirstuse.getSaleType();
                    }
                }

                // The order superMemberId, status, instance id, level id, memberId must match
                // "msMemberDef.update.forsuper.level".
                List<Object> msMemberDefList = new ArrayList<Object>();
                msMemberDefList.add(superMemberId);
                msMemberDefList.add(superMemberStatus);
                msMemberDefList.add(superInstanceId);
                // With multi-price enabled, the level comes from the newly effective instance if
                // it has one. Otherwise it is recalculated remotely. A missing levelId falls back
                // to the current level, but a failed call aborts the whole refund.
                if ("true".equals(Global.getSystemParam("ms.suppermember.multi.price", "false"))) {
                    if ("effective".equals(superMemberStatus)
                            && !StringUtils.isNullOrEmpty(nextInstanceHasAccout.getMemberLevelId())) {
                        msMemberDefList.add(nextInstanceHasAccout.getMemberLevelId());
                    } else {
                        // 重新计算等级
                        Map<String, String> paramsMap = new HashMap<String, String>();
                        paramsMap.put("memberId", memberId);
                        String responseString = HttpClientUtils.getMethod("recalMemberLevel", paramsMap);
                        BodyContext<Map<String, String>> resultContext = JSON.parseObject(responseString,
                                new TypeReference<BodyContext<Map<String, String>>>() {
                                }, new Feature[0]);
                        if (null != resultContext && null != resultContext.getPackageHead()
                                && "0000".equals(resultContext.getPackageHead().getReturnCode())
                                && null != resultContext.getPackageBody()) {
                            Map<String, String> serviceMap = resultContext.getPackageBody();
                            if (serviceMap != null && !StringUtils.isNullOrEmpty(serviceMap.get("levelId"))) {
                                msMemberDefList.add(serviceMap.get("levelId"));
                            } else {
                                msMemberDefList.add(msMember.getLevelId());
                            }
                        } else {
                            if (null != resultContext && null != resultContext.getPackageHead()
                                    && !StringUtils.isNullOrEmpty(resultContext.getPackageHead().getReturnMsg())) {
                                LOG.error("计算会员等级失败：" + resultContext.getPackageHead().getReturnMsg());
                            }
                            return JSON.toJSONString(JsonResultFactory.error("退卡修改会员信息失败，请联系管理员"));
                        }
                    }
                } else {
                    msMemberDefList.add(msMember.getLevelId());
                }

                msMemberDefList.add(memberId);
                // 更新会员信息
                DataBaseHelper.save(conn, "msMemberDef.update.forsuper.level", msMemberDefList.toArray());
                DataBaseHelper.save(connH2DB, "msMemberDef.update.forsuper.level", msMemberDefList.toArray());
                // 如果开启等级同步有赞
                if (Global.getSystemParam("hc.to.yz.flag", "false").equals("true")) {
                    Map<String, String> erpSynYzMap = new HashMap<String, String>();
                    erpSynYzMap.put("levelId", msMember.getLevelId());
                    erpSynYzMap.put("memberId", memberId);
                    String returnStr = HttpClientUtils.postMethod("posUpdateMemberLevelSynYZ", erpSynYzMap);
                    BodyContext<Map<String, String>> pkg = JSON.parseObject(returnStr, new TypeReference<BodyContext<Map<String, String>>>() {
                    }, new Feature[0]);
                    if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                        LOG.error("POS 购买超级会员变更会员等级同步有赞失败1：" + pkg.getPackageHead().getReturnMsg());
                    }
                }
                Global.MEMBER_FLUSH = true;
                // 如果有开卡，则赠卡也生效
                if (!StringUtils.isNullOrEmpty(superInstanceId)
                        && "effective".equals(superMemberStatus)) {
                    // 调用赠送超级会员权益
                    Map<String, String> paramIn = new HashMap<String, String>();
                    try {
                        paramIn.put("memberId", memberId);
                        paramIn.put("salesNo", superInstanceId);
                        paramIn.put("superMemberId", superMemberId);
                        paramIn.put("superMemberInstanceId", superInstanceId);
                        paramIn.put("operId", currentUser.getId());
                        paramIn.put("cashierId", currentUser.getId());
                        paramIn.put("departId", currentUser.getOfficeId());
                        paramIn.put("guideId", guideId);
                        paramIn.put("salesChannelId", "POS");
                        paramIn.put("machineId", Global.getMachineId());
                        paramIn.put("cycleId", String.valueOf(Global.getContext("cycleId")));
                        paramIn.put("type", saleType);

                        paramIn.put("oriInsId", buyId);
                        paramIn.put("realPay", gradePrice);
                        paramIn.put("duePay", String.valueOf(dealPrice));
                        paramIn.put("createDate", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
                        paramIn.put("payTime", DateUtils.datetoStr(now, "yyyy-MM-dd HH:mm:ss"));
                        paramIn.put("sendServiceCardFlag", "0");
                        paramIn.put("sendCardEffectFlag", "1");

                        String resultInter = HttpClientUtils.postMethod("dealSuperMemberReward", paramIn);
                        BodyContext<Map<String, String>> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {
                        }, new Feature[0]);
                        LOG.error("pkg:{}" + JSON.toJSONString(pkg));
                        if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                            LOG.error("赠送超级会员权益失败：" + pkg.getPackageHead().getReturnMsg());
                        }
                    } catch (Exception e) {
                        LOG.error("赠送超级会员权益失败,{}", e);
                        superSendFailLog(conn, paramIn, e.getMessage());
                    }

                }
            }

            // 更新优惠券
            List<GoodsTicket> goodsTicketList = GoodsTicketService.queryMemberSendTickets(memberId, buyId);
            if (CommonUtils.isNotEmptyForList(goodsTicketList)) {
                for (GoodsTicket goodsTicket1 : goodsTicketList) {
                    goodsTicket1.setStatus("03");
                    // 有赞同步更新
                    YouZanGoodsTicketService.updateTicketStatusSynToYouZan(goodsTicket1, memberId, null);
                }
            }
            LOG.error("删除优惠券，memberId：{}，buyId：{}，开始时间：{}", memberId,buyId, Global.getCurDateTime());
            // Tickets issued under this buyId are bulk-updated here, after each one was marked
            // "03" for sync above.
            DataBaseHelper.update(conn, "GoodsTicket.refundSuper.Update", currentUser.getId(),
                    Global.getCurDateTime(), "超级会员退卡", "1", memberId, buyId);
            LOG.error("删除优惠券，memberId：{}，buyId：{}，结束时间：{}", memberId,buyId, Global.getCurDateTime());
            // 更新服务卡
            List<ServiceCardDef> serviceList = DataBaseHelper.queryAll(conn, ServiceCardDef.class,
                    "ServiceListDetail.query", new Object[]{buyId});
            if (serviceList != null && serviceList.size() > 0) {
                for (ServiceCardDef serviceCardDef : serviceList) {
                    // Each service card tied to this buyId is refunded with a zero amount, as
                    // cash.
                    refundServiceCard(conn, connH2DB, guideId, serviceCardDef.getServiceNo(), 0L, "cash",
                            "超级会员退卡", null, null);
                }
            }
            DataBaseHelper.update(conn, "ServiceCard.refundSuper.Update", currentUser.getId(),
                    Global.getCurDateTime(), memberId, buyId);

            // 同步小程序
            try {
                // Each external sync below has its own try block. A failure is only logged and
                // does not prevent the commit.
                Map<String, String> paramIn = new HashMap<String, String>();
                paramIn.put("no", msMember.getNo());
                String resultInter = HttpClientUtils.postMethod("synSuperMemberToPtmini", paramIn);
                BodyContext<Map<String, String>> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {
                }, new Feature[0]);
                if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                    LOG.error("反向同步小程序失败：" + pkg.getPackageHead().getReturnMsg());
                }
            } catch (Exception e) {
                LOG.error("反向同步小程序失败,{}", e);
            }
            // 同步APP删除该超级会员卡
            try {
                if (Global.getSystemParam("super.member.synAPP.flag", "false").equals("true")) {
                    Map<String, String> synParamIn = new HashMap<String, String>();
                    synParamIn.put("type", "delete");
                    synParamIn.put("superMemberInstanceId", msSuperMemberInstance.getId());
                    String synResultInter = HttpClientUtils.postMethod("synSuperMemberInfoToApp", synParamIn);
                    BodyContext<Map<String, String>> synPkg = JSON.parseObject(synResultInter,
                            new TypeReference<BodyContext<Map<String, String>>>() {
                            }, new Feature[0]);
                    if (!"0000".equals(synPkg.getPackageHead().getReturnCode())) {
                        LOG.error("开卡同步有赞商城失败：" + synPkg.getPackageHead().getReturnMsg());
                    }
                }
            } catch (Exception e) {
                LOG.error("反向同步小程序失败,{}", e);
            }

            // 如果开关开着的话，同步退卡超级会员信息到有赞商城
            try {
                if (Global.getSystemParam("hc.to.yz.flag", "true").equals("true")) {
                    Map<String, String> synAppParamIn = new HashMap<String, String>();
                    synAppParamIn.put("id", id);
                    synAppParamIn.put("oriId", msSuperMemberInstance.getId());
                    synAppParamIn.put("officeId", currentUser.getOfficeId());
                    synAppParamIn.put("memberId", memberId);
                    synAppParamIn.put("price", String.valueOf(insertInstanceList.get(7)));
                    String synResult = HttpClientUtils.postMethod("synRefundSuperInfoToYouZan", synAppParamIn);
                    BodyContext<Map<String, String>> pkg = JSON.parseObject(synResult,
                            new TypeReference<BodyContext<Map<String, String>>>() {
                            }, new Feature[0]);
                    if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                        LOG.error("反向同步有赞商城失败：" + pkg.getPackageHead().getReturnMsg());
                    }
                }
            } catch (Exception e) {
                LOG.error("反向同步有赞商城失败,{}", e);
            }
            Map<String, String> retMap = new HashMap<String, String>();
            retMap.put("memberId", memberId);
            retMap.put("superMemberId", superMemberId);
            retMap.put("superMemberStatus", superMemberStatus);
            retMap.put("superInstanceId", superInstanceId);
            retMap.put("salesNo", payRefundSalesNo);
            // 提交后向促销推送券数据
            conn.commit();
            GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(conn);
            connH2DB.commit();
            return JSON.toJSONString(JsonResultFactory.success("超级会员退卡成功", retMap));
        } catch (SQLException e1) {
            String errorMsg = e1.getMessage();
            LOG.error("超级会员退卡失败！", e1);
            DataBaseHelper.rollbackWithoutException(connH2DB);
            DataBaseHelper.rollbackWithoutException(conn);

            return JSON.toJSONString(JsonResultFactory.error(errorMsg));
        } catch (Exception e) {
            LOG.error("超级会员退卡失败：", e);
            DataBaseHelper.rollbackWithoutException(connH2DB);
            DataBaseHelper.rollbackWithoutException(conn);
            return JSON.toJSONString(JsonResultFactory.error("超级会员退卡失败"));
        } finally {
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(conn);
        }
    }

}
