/*
 * Pushes local coupon events (issue, use, cancel, expiry, recall) to a remote coupon platform and
 * looks coupons up there by redemption code. Each push builds a YouZanGoodsTicketClassifyParamDto
 * from a ticket or ticket class and swaps the internal member id for the member's number. It then
 * hands the DTO to ticketSynToYouZan, which posts it to an endpoint named after the caller and
 * unpacks the BodyContext reply. The issue, status-update and recall entry points return early
 * unless the hc.to.yz.flag system parameter is true. Member lookups use MySQL when
 * Global.networkCheck() passes and the local H2 database otherwise. Store codes come from the
 * currentUser entry of the Global context. Remote failures are logged, and the push methods never
 * report them to their caller.
 */
package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.shop.ShopService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * @desc:有赞优惠券管理
 */
public class YouZanGoodsTicketService {

    private static Logger LOG           = LogManager.getLogger(YouZanGoodsTicketService.class);
    
    /**
     * Read by hcToYzFlag with default "false", so sync stays off unless this parameter is set.
     */
    private static String HC_TO_YZ_FLAG = "hc.to.yz.flag";      //优惠劵是否同步有赞参数
    
    /**
     * 优惠券批量同步
     * @param list
     */
    public static void sendTicketSynToYouZan(List<GoodsTicket> list, String currentDate, String sendDepartId) {
        long st = System.currentTimeMillis();
        
        boolean flag = hcToYzFlag();
        
        if(!flag) {
            return;
        }
        
        if(CommonUtils.isEmptyForList(list)) {
            return;
        }
        
        // With no sending department given, the current user's office is used, which needs
        // currentUser in the Global context.
        if(StringUtils.isNullOrEmpty(sendDepartId)) {
            User currentUser = (User) Global.getContext("currentUser");
            sendDepartId = currentUser.getOfficeId();
        }
        
        // The shop is resolved once, from the local store, and its code is reused for every ticket
        // in the batch. The single-ticket path calls getShopById instead.
        Shop shop = ShopService.getShopByIdLocal(sendDepartId);
        
        // Deduplicating ids lets one IN query load every member of the batch. For example, five
        // tickets held by two members produce a two-id list.
        Set<String> mbrIds = list.stream().map(GoodsTicket::getMemberId).collect(Collectors.toSet());
        
        List<MsMemberDef> memberDefList  = getMemberByIds(new ArrayList<>(mbrIds));
        
        for(GoodsTicket goodsTicket : list) {
            
            YouZanGoodsTicketClassifyParamDto dto = new YouZanGoodsTicketClassifyParamDto();

            String moneyMode = goodsTicket.getMoneyMode();
            
            // Tickets without a member are skipped without logging, unlike members that cannot be
            // found, which are logged below.
            if(StringUtils.isNullOrEmpty(goodsTicket.getMemberId())) {
                continue;
            }

            // Mode "0" is a fixed-amount coupon: money/100, truncated by longValue, so "2550"
            // gives 25. Mode "4" is a discount: ratio×100, so 0.85 gives 85. Any other mode is
            // sent as type 1 with denomination 0.
            if("0".equals(moneyMode)) {
                dto.setDenomination(new BigDecimal(goodsTicket.getMoney()).divide(new BigDecimal("100")).longValue());
                dto.setCouponType(1);
            } else if("4".equals(moneyMode)) {
                dto.setDenomination(goodsTicket.getDiscountRatio().multiply(new BigDecimal("100")).longValue());
                dto.setCouponType(2);
            } else {
                dto.setDenomination(0L);
                dto.setCouponType(1);
            }
            dto.setSentAt(CommonUtils.stringToDate(currentDate));
            dto.setValidStartTime(goodsTicket.getStartTime());
            dto.setValidEndTime(goodsTicket.getEndTime());
            dto.setOutActivityId(goodsTicket.getClassId());
            dto.setOutOpenId(goodsTicket.getMemberId());
            
            // Linear search of the preloaded list. If the bulk query failed and returned null, no
            // ticket finds its member, and each one is logged and skipped.
            MsMemberDef memberDef = null == memberDefList ? null : memberDefList.stream().filter(mbr -> mbr.getId().equals(goodsTicket.getMemberId()))
                    .findFirst().orElse(null);
            
            
            if(null == memberDef) {
                LOG.error("同步有赞，查询会员信息失败。未同步:" + goodsTicket.getNo() + "," + goodsTicket.getMemberId());
                continue;
            }
            // The remote side is addressed by member number, not by internal member id.
            dto.setOutOpenId(memberDef.getNo());
            dto.setOutCouponNo(goodsTicket.getNo());
            dto.setOutStoreId(shop.getCode());
            
            // A failed post is logged inside ticketSynToYouZan, and the loop carries on with the
            // next ticket.
            ticketSynToYouZan(dto,"sendTicketSynToYouZan");
        }
        
        // The count is the whole input list, skipped tickets included.
        LOG.error("优惠券批量同步有赞，数量:" + list.size() + ",耗时（毫秒）：" + (System.currentTimeMillis() - st));
    }

    /**
     *  优惠券单笔同步给有赞
     * @param ticketClass
     * @param currentDate
     * @param memberId
     * @param sendDepartId
     * @param ticketId
     */
    public static String sendTicketSynToYouZan(GoodsTicketClassify ticketClass, String currentDate, String memberId,
            String sendDepartId, String ticketId,MsMemberDef memberDef,Shop shop) {
        // Delegates with a null connection, so a member not passed in is looked up only through
        // getMemberById.
        return sendTicketSynToYouZan(ticketClass,currentDate,memberId,sendDepartId,ticketId,null,memberDef,shop);
    }
    
     /**
     * 优惠券单笔同步给有赞
     * @param ticketClass
     * @param currentDate
     * @param memberId
     * @param sendDepartId
     * @param ticketId
     * @param mysqlConn
     */
    public static String sendTicketSynToYouZan(GoodsTicketClassify ticketClass, String currentDate, String memberId,
            String sendDepartId, String ticketId,Connection mysqlConn,MsMemberDef memberDef,Shop shop) {
        boolean flag = hcToYzFlag();
        
        if(!flag) {
            return null;
        }
        
        String moneyMode = ticketClass.getMoneyMode();
        
        YouZanGoodsTicketClassifyParamDto dto = new YouZanGoodsTicketClassifyParamDto();

        // Same mode mapping as the batch path, but money and ratio come from the ticket class
        // rather than the ticket.
        if("0".equals(moneyMode)) {
            dto.setDenomination(new BigDecimal(ticketClass.getMoney()).divide(new BigDecimal("100")).longValue());
            dto.setCouponType(1);
        } else if("4".equals(moneyMode)) {
            dto.setDenomination(ticketClass.getDiscountRatio().multiply(new BigDecimal("100")).longValue());
            dto.setCouponType(2);
        } else {
            dto.setDenomination(0L);
            dto.setCouponType(1);
        }
        dto.setSentAt(CommonUtils.stringToDate(currentDate));
        dto.setValidStartTime(ticketClass.getStartTime());
        dto.setValidEndTime(ticketClass.getEndTime());
        dto.setOutActivityId(ticketClass.getId());
        dto.setOutOpenId(memberId);
        
        // Member resolution order: the memberDef argument, then a query on the caller's mysqlConn,
        // then getMemberById on its own connection. If all three fail, the raw memberId stays as
        // the open id.
        if(null == memberDef && !StringUtils.isNullOrEmpty(memberId)) {
            if(null != mysqlConn) {
                try {
                    // A SQLException here is only logged; the null result falls through to
                    // getMemberById below.
                    memberDef = DataBaseHelper.queryOne(mysqlConn,MsMemberDef.class,"memberById.query", new Object[] {memberId});
                } catch(SQLException e) {
                    LOG.error("查询会员失败：",e);
                }
            }
            
            if(null == memberDef) {
                memberDef = getMemberById(memberId);
            }
            
            if(null != memberDef) {
                dto.setOutOpenId(memberDef.getNo());
            }
        } else if(null != memberDef) {
            dto.setOutOpenId(memberDef.getNo());
        }
        
        dto.setOutCouponNo(ticketId);
        
        if(StringUtils.isNullOrEmpty(sendDepartId)) {
            User currentUser = (User) Global.getContext("currentUser");
            sendDepartId = currentUser.getOfficeId();
        }
        
        // A passed-in shop saves a lookup; otherwise the shop is fetched by department id.
        if(null == shop) {
            shop = ShopService.getShopById(sendDepartId);
        }
        dto.setOutStoreId(shop.getCode());
        
        // The post's result is discarded, and null is returned whatever the outcome.
        ticketSynToYouZan(dto,"sendTicketSynToYouZan");
        return null;
    }
    
    /**
     * 优惠券状态更新接口
     * @param goodsTicket
     * @param memberId
     * @param salesId
     */
    public static void updateTicketStatusSynToYouZan(GoodsTicket goodsTicket, String memberId , String salesId) {
        
        // Passes a null memberDef, so whichever status handler runs looks the member up itself.
        updateTicketStatusSynToYouZan(goodsTicket,memberId,salesId,null);
    }
    
    /**
     * 优惠券状态更新接口
     * @param goodsTicket
     * @param memberId
     * @param salesId
     */
    public static void updateTicketStatusSynToYouZan(GoodsTicket goodsTicket, String memberId , String salesId,MsMemberDef memberDef) {
        boolean flag = hcToYzFlag();
        
        if(!flag) {
            return ;
        }
        
        // Tickets without a member are never synced. The three handlers below do not check the
        // flag themselves, so this method is where the flag gate applies. Statuses other than 01,
        // 02 and 03 send nothing.
        if(StringUtils.isNullOrEmpty(memberId)) {return ;}
        
        //01 已使用  
        if("01".equals(goodsTicket.getStatus())) {
            
            goBackCancelYouZanTicket(goodsTicket,memberId,salesId,memberDef);
        } 
        //02 取消
        else if("02".equals(goodsTicket.getStatus())){
            
            cancelTicketSynToYouZan(goodsTicket,memberId,salesId,memberDef);
        } 
        //03 已失效
        else if("03".equals(goodsTicket.getStatus())){
            
            failureYouZanTicket(goodsTicket,memberId,memberDef);
        }
    }
    
    /**
     * 使用后优惠券取消
     * @param goodsTicket
     * @param memberId
     * @param salesId
     */
    public static void cancelTicketSynToYouZan(GoodsTicket goodsTicket, String memberId , String salesId,MsMemberDef memberDef) {
        
        // The class is fetched with the ticket's own id, and its moneyMode is used here only to
        // choose couponType.
        GoodsTicketClassify ticketClassify = GoodsTicketService.getTicketClassById(goodsTicket.getId());
        
        String moneyMode = ticketClassify.getMoneyMode();
        
        YouZanGoodsTicketClassifyParamDto dto = new YouZanGoodsTicketClassifyParamDto();

        if("0".equals(moneyMode)) {
            dto.setCouponType(1);
        } else {
            dto.setCouponType(2);
        }
        
        dto.setVerifyAt(goodsTicket.getUsedTime());
        dto.setOutOpenId(memberId);
        
        if(!StringUtils.isNullOrEmpty(memberId)) {
            if(null == memberDef) {
                memberDef = getMemberById(memberId);
            }
            if(null != memberDef) {
                dto.setOutOpenId(memberDef.getNo());
            }
        }
        
        // money/100 at scale 2, HALF_UP, e.g. "1234" gives 12.34. If money is blank, no
        // preferential value is sent.
        if(!StringUtils.isNullOrEmpty(goodsTicket.getMoney())) {
            dto.setPreferentialValue(new BigDecimal(goodsTicket.getMoney()).divide(new java.math.BigDecimal(100)).setScale(2, RoundingMode.HALF_UP));
        }
        
        dto.setFailFast("true");
        
        dto.setOutActivityId(goodsTicket.getClassId());
        
        // The store code comes from the logged-in user's shop, not from a department argument.
        User currentUser = (User) Global.getContext("currentUser");
        
        dto.setOutStoreId(currentUser.getShopCode());
        dto.setOutCouponNo(goodsTicket.getNo());
        dto.setOutOrderNo(salesId);
        
        ticketSynToYouZan(dto,"cancelTicketSynToYouZan");
    }
    
    /**
     * Reports an expired ticket. It sends only store, coupon number, member and activity, with no
     * order number or amounts.
     */
    public static void failureYouZanTicket(GoodsTicket goodsTicket , String memberId,MsMemberDef memberDef) {
        YouZanGoodsTicketClassifyParamDto dto = new YouZanGoodsTicketClassifyParamDto();
        
        User currentUser = (User) Global.getContext("currentUser");
        
        dto.setOutStoreId(currentUser.getShopCode());
        
        dto.setOutCouponNo(goodsTicket.getNo());
        dto.setOutOpenId(memberId);
        dto.setOutActivityId(goodsTicket.getClassId());
        
        if(!StringUtils.isNullOrEmpty(memberId)) {
            if(null == memberDef) {
                memberDef = getMemberById(memberId);
            }
            if(null != memberDef) {
                dto.setOutOpenId(memberDef.getNo());
            }
        }
        
        ticketSynToYouZan(dto,"failureYouZanTicket");
    }
    
    /**
     * 卡券退货优惠券核销
     * @param goodsTicket
     * @param memberId
     * @param salesId
     */
    public static void goBackCancelYouZanTicket(GoodsTicket goodsTicket, String memberId , String salesId,MsMemberDef memberDef) {
        // Posts store, coupon number, member, sales id as order number and activity to the
        // goBackCancelYouZanTicket endpoint.
        YouZanGoodsTicketClassifyParamDto dto = new YouZanGoodsTicketClassifyParamDto();
        
        User currentUser = (User) Global.getContext("currentUser");
        
        dto.setOutStoreId(currentUser.getShopCode());
        
        dto.setOutCouponNo(goodsTicket.getNo());
        dto.setOutOpenId(memberId);
        
        if(!StringUtils.isNullOrEmpty(memberId)) {
            if(null == memberDef) {
                memberDef = getMemberById(memberId);
            }
            if(null != memberDef) {
                dto.setOutOpenId(memberDef.getNo());
            }
        }
        
        dto.setOutOrderNo(salesId);
        dto.setOutActivityId(goodsTicket.getClassId());
        
        ticketSynToYouZan(dto,"goBackCancelYouZanTicket");
    }
    
    /**
     * 根据有赞核销码查询优惠券
     * @param outCouponNo
     */
    public static String queryTicketByYouZanCouponNo(String outCouponNo) {
        // Rejects a blank code before any remote call. This method does not check the sync flag.
        if(StringUtils.isNullOrEmpty(outCouponNo)) {
            return JSON.toJSONString(JsonResultFactory.error("核销码不能为空！",null));
        }

        try {
            YouZanGoodsTicketClassifyParamDto dto = new YouZanGoodsTicketClassifyParamDto();

            dto.setCouponNo(outCouponNo);
            User currentUser = (User) Global.getContext("currentUser");
            
            dto.setOutStoreId(currentUser.getShopCode());
            
            // Returns the remote body as JSON, or null when the platform reports an error or the
            // call throws.
            String json =  ticketSynToYouZan(dto,"queryTicketByYouZanCouponNo");
            
            YouZanGoodsTicketClassifyParamDto paramDto = JSON.parseObject(json,YouZanGoodsTicketClassifyParamDto.class);
            
            // A null parse result is still reported as success, with null data.
            if(null == paramDto) {
                return JSON.toJSONString(JsonResultFactory.success("查询成功！",null));
            }
            return JSON.toJSONString(JsonResultFactory.success("查询成功！",paramDto.getOutCouponNo()));
        }catch(Exception e) {
            LOG.error("根据有赞核销码查询优惠券失败：{}",e);
            return JSON.toJSONString(JsonResultFactory.error("根据有赞核销码查询优惠券失败！",null));
        }
        
    }
    
    /**
     * 优惠券撤回同步给有赞
     * @param goodsTicket
     * @param memberId
     */
    public static void recallYouZanTicket(GoodsTicket goodsTicket,String memberId) {
        
        // Unlike the status handlers, recall takes no preloaded member and always queries
        // getMemberById.
        boolean flag = hcToYzFlag();
        
        if(!flag) {
            return;
        }
        
        if(StringUtils.isNullOrEmpty(memberId)) {return ;}
        
        YouZanGoodsTicketClassifyParamDto dto = new YouZanGoodsTicketClassifyParamDto();
        dto.setOutCouponNo(goodsTicket.getNo());
        
        User currentUser = (User) Global.getContext("currentUser");
        
        dto.setOutStoreId(currentUser.getShopCode());
        
        dto.setOutOpenId(memberId);
        dto.setOutActivityId(goodsTicket.getClassId());
        
        MsMemberDef member = getMemberById(memberId);
        
        if(null != member) {
            dto.setOutOpenId(member.getNo());
        }
        
        ticketSynToYouZan(dto,"recallYouZanTicket");
    }
    
    /**
     * The caller's method name is passed to HttpClientUtils.postMethod as the url. It returns the
     * reply's package body as JSON on success, or null on any failure.
     */
    private static String ticketSynToYouZan(YouZanGoodsTicketClassifyParamDto dto, String url) {
        try {
            String resultStr =  HttpClientUtils.postMethod(url, dto);
            BodyContext pkg =  JSON.parseObject(resultStr,BodyContext.class);
            // "0000" is the success code. Any other code logs returnMsg and yields null.
            if(!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                LOG.error("优惠券同步到有赞失败：{}",pkg.getPackageHead().getReturnMsg());
                return null;
            }
            return JSON.toJSONString(pkg.getPackageBody());
        }catch(Exception e) {
            // Parse errors, missing reply parts and network errors all end here as a log line and
            // a null result.
            LOG.error("优惠券同步到有赞失败：{}",e);
        }
        return null;
    }
    
    /**
     * 查询会员
     * @param memberId
     * @return
     */
    public static MsMemberDef getMemberById(String memberId) {
        // Both variables are kept so that finally can close whichever connection the branch
        // opened.
        Connection conn = null, mysqlConn = null;
        try {
            MsMemberDef msMemberDef = null;
            // Online, the member is read from MySQL; offline, from the local H2 database. Both use
            // the named query "memberById.query".
            if (Global.networkCheck()) {
                mysqlConn = DataBaseHelper.getMysqlConn();
                msMemberDef = DataBaseHelper.queryOne(mysqlConn, MsMemberDef.class, "memberById.query",
                        new Object[] { memberId });
            } else {
                conn = DataBaseHelper.getLocalH2DBConn();
                msMemberDef = DataBaseHelper.queryOne(conn, MsMemberDef.class, "memberById.query",
                        new Object[] { memberId });
            }
            return msMemberDef;
        } catch (Exception e) {
            LOG.error("查询会员失败失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }
    
     /**
      * Loads all members for a list of ids in one query. It fills the "{0}" placeholder of the
      * named SQL "memberByIds.query" with an IN list built from the ids and runs it with no bind
      * parameters. It returns null on any exception.
      */
     public static List<MsMemberDef> getMemberByIds(List<String> memberIdList) {
        Connection mysqlConn = null, conn = null;
        try {
            List<MsMemberDef> memberDefList = null;
            if (Global.networkCheck()) {
                mysqlConn = DataBaseHelper.getMysqlConn();
                String sql = DataBaseHelper.getSql("memberByIds.query");

                sql = sql.replace("{0}", PosUtils.buildInCondByList(memberIdList));

                memberDefList = DataBaseHelper.queryAll(mysqlConn, MsMemberDef.class, sql, new Object[0]);
            } else {
                conn = DataBaseHelper.getLocalH2DBConn();
                String sql = DataBaseHelper.getSql("memberByIds.query");

                sql = sql.replace("{0}", PosUtils.buildInCondByList(memberIdList));

                memberDefList = DataBaseHelper.queryAll(conn, MsMemberDef.class, sql, new Object[0]);
            }
            return memberDefList;
        } catch (Exception e) {
            LOG.error("查询会员失败失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
            DataBaseHelper.closeWithoutException(conn);
        }
    }
    
    public static boolean hcToYzFlag() {
        // Boolean.valueOf is true only for "true", in any letter case. A missing parameter reads
        // as "false".
        return Boolean.valueOf(Global.getSystemParam(HC_TO_YZ_FLAG,"false"));
    }

    /**
     * Reports "YouZan" as the coupon source while sync is on, and "ALL" otherwise.
     */
    public static String getSource() {
        
        boolean hcToYzFlag = hcToYzFlag();
        if(hcToYzFlag) {
            return "YouZan";
        }
        return "ALL";
    }
}
