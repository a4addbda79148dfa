package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesTicketRecycleRecordUtils;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.shop.ShopService;
import com.belbelio.pos.supermember.MsSuperMemberUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsTicketService {

    private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

    /**
     * 按券类生成指定数量的券并保存
     * @param conn             数据库连接
     * @param ticketClass      本次赠送或生成的券的类，里面包含所有券需要的属性信息
     * @param memberId         会员ID
     * @param salesNo          销售单
     * @param sendDepartId     券的发送地
     * @param belongDepartId   券使用范围
     * @param source           券的来源方式
     * @param num              本次要生成的券的数量
     * @param memberDef        会员信息，为空时按会员ID查询
     * @param shop             门店信息，为空时按券的发送地或当前登录用户所属门店查询
     * @return 生成的第一张券，失败时返回null
     */
    public static GoodsTicket goodsTicket(Connection conn, GoodsTicketClassify ticketClass, String memberId, String salesNo,
                                          String sendDepartId, String belongDepartId, String source, int num,
                                          MsMemberDef memberDef, Shop shop) {
        GoodsTicket ticket = new GoodsTicket();
        User currentUser = (User)Global.getContext("currentUser");
        // A negative num throws here, outside the try, so the exception reaches the caller instead
        // of returning null; num of 0 saves an empty batch and returns a ticket whose id and no
        // are empty.
        Object[][] goodsTicketParam = new Object[num][];
        String firstId = "";
        String firstNo = "";
        String date = Global.getCurDateTime();
        // A missing current user fails here, before the try, so the caller gets the exception.
        String createBy = currentUser.getId();
        //有效期防呆，生效日期改成小于当前日期的，会改成当前日期
        if(null != ticketClass.getStartTime() && ticketClass.getStartTime().getTime() < Global.getCurrentDateTime().getTime()){
            ticketClass.setStartTime(Global.getCurrentDateTime());
        }
        try {
            //产生优惠券
            String exchangeSalesNo = null;
            // Only exchange-sourced tickets carry an exchange sales number; the same number goes
            // on every row and on the returned ticket.
            if("exchange".equals(source)){
                exchangeSalesNo = PosUtils.getSequence(10);
            }
            boolean flag = YouZanGoodsTicketService.hcToYzFlag();
            // Member and shop are looked up only when syncing is on, because only the sync call
            // below uses them.
            if(flag){
                if(null == memberDef && !StringUtils.isNullOrEmpty(memberId)){
                    if(null != conn){
                        try {
                            // A failed local lookup is only logged, so the remote lookup below
                            // still runs.
                            memberDef =  DataBaseHelper.queryOne(conn, MsMemberDef.class,"memberById.query",new Object[]{memberId});
                        } catch (SQLException e) {
                            LOG.error("查询会员失败：",e);
                        }
                    }
                    if(null == memberDef){
                        memberDef = YouZanGoodsTicketService.getMemberById(memberId);
                    }

                }
                if(null == shop){
                    if(!StringUtils.isNullOrEmpty(sendDepartId)){
                        shop = ShopService.getShopById(sendDepartId);
                    }else if(!StringUtils.isNullOrEmpty(currentUser.getOfficeId())){
                        shop = ShopService.getShopById(currentUser.getOfficeId());
                    }

                }

            }
            for (int i = 0; i < num; i++) {
                List<Object>  goodsTicket = new ArrayList<Object>();
                // This runs once per ticket, so for the aftershopping mode the start and end times
                // are worked out again each time and can replace the start time clamped above.
                setTicketClassTime(ticketClass);
                //本地产生ticketNo供异步同步优惠券至优赞平台用到
                String ticketNo = "20" + SnowIdUtils.uniqueLong();
                String ticketId = YouZanGoodsTicketService.sendTicketSynToYouZan(ticketClass, date, memberId, sendDepartId, ticketNo, memberDef, shop);
                // If the sync gives no id, the local number is used as the id as well.
                if(StringUtils.isNullOrEmpty(ticketId)){
                    ticketId = ticketNo;
                }
                if(i == 0){
                    firstNo = ticketNo;
                    firstId = ticketId;
                }

                // Defaults are filled in after the first sync call, so that call gets the caller's
                // sendDepartId as passed; the rows and later calls get the office id.
                if(StringUtils.isNullOrEmpty(sendDepartId)){
                    sendDepartId = currentUser.getOfficeId();
                }
                if(StringUtils.isNullOrEmpty(belongDepartId)){
                    belongDepartId = sendDepartId;
                }
                // The order of these values must match the placeholders of goodsTicket.insert;
                // adding or moving one shifts every later column.
                goodsTicket.add( ticketId);
                goodsTicket.add( ticketClass.getId());
                goodsTicket.add( memberId);
                goodsTicket.add( "01");
                goodsTicket.add( date);
                goodsTicket.add( ticketClass.getName());
                goodsTicket.add( ticketClass.getIsDigital());
                goodsTicket.add( ticketNo);
                goodsTicket.add( ticketClass.getMoney());
                goodsTicket.add( ticketClass.getType());
                goodsTicket.add( ticketClass.getInfo());
                goodsTicket.add( ticketClass.getGoodsId());
                goodsTicket.add( ticketClass.getFullMoney());
                goodsTicket.add( ticketClass.getFullNum());
                //游客券不能打印
                if(StringUtils.isNullOrEmpty(memberId)){
                    // A ticket with no member is saved with print "1", whatever the template says.
                    goodsTicket.add( "1");
                }else{
                    goodsTicket.add( ticketClass.getPrint());
                }
                goodsTicket.add( ticketClass.getSendFlag());
                goodsTicket.add( ticketClass.getSendFullMoney());
                goodsTicket.add( ticketClass.getSendFullNum());
                goodsTicket.add( ticketClass.getSendType());
                goodsTicket.add( ticketClass.getSendRuleId());
                goodsTicket.add( ticketClass.getUseRuleId());
                goodsTicket.add( ticketClass.getStartTime());
                goodsTicket.add( ticketClass.getEndTime());
                goodsTicket.add( source);
                goodsTicket.add( createBy);
                goodsTicket.add( date);
                goodsTicket.add( createBy);
                goodsTicket.add( date);
                goodsTicket.add( "");
                goodsTicket.add( ticketClass.getChannel());
                goodsTicket.add( null);
                goodsTicket.add( salesNo);
                goodsTicket.add( sendDepartId);
                goodsTicket.add( belongDepartId);
                goodsTicket.add(ticketClass.getClassifyMode());
                goodsTicket.add( 0);
                if(null == ticketClass.getDiscountRatio()){
                    goodsTicket.add(null);
                }else{
                    // The discount ratio is saved as a double, so precision beyond double is lost
                    // in the row.
                    goodsTicket.add(ticketClass.getDiscountRatio().doubleValue());
                }
                goodsTicket.add(exchangeSalesNo);
                goodsTicket.add(null);
                goodsTicket.add(null);
                goodsTicketParam[i] = goodsTicket.toArray();
            }
            DataBaseHelper.batchSave(conn, "goodsTicket.insert", goodsTicketParam);
            // The member refresh flag is set only after the batch save succeeds.
            Global.MEMBER_FLUSH = true;
            ticket.setId(firstId);
            ticket.setClassId( ticketClass.getId());
            ticket.setMemberId( memberId);
            ticket.setStatus( "01");
            ticket.setReceiveTime(Global.getCurrentDateTime());
            ticket.setName( ticketClass.getName());
            ticket.setIsDigital( ticketClass.getIsDigital());
            ticket.setNo( firstNo);
            ticket.setMoney(ticketClass.getMoney());
            ticket.setType(ticketClass.getType());
            ticket.setInfo(ticketClass.getInfo());
            ticket.setGoodsId( ticketClass.getGoodsId());
            ticket.setFullMoney( ticketClass.getFullMoney());
            ticket.setFullNum( ticketClass.getFullNum());
            //游客券不能打印
            if(StringUtils.isNullOrEmpty(memberId)){
                ticket.setPrint( "1");
            }else{
                ticket.setPrint( ticketClass.getPrint());
            }
            ticket.setSendFlag( ticketClass.getSendFlag());
            ticket.setSendFullMoney( ticketClass.getSendFullMoney());
            ticket.setSendFullNum( ticketClass.getSendFullNum());
            ticket.setSendType( ticketClass.getSendType());
            ticket.setSendRuleId( ticketClass.getSendRuleId());
            ticket.setUseRuleId( ticketClass.getUseRuleId());
            ticket.setStartTime( ticketClass.getStartTime());
            ticket.setEndTime( ticketClass.getEndTime());
            ticket.setSource( source);
            ticket.setCreateBy( createBy);
            ticket.setCreateDate(Global.getCurrentDateTime());
            ticket.setUpdateBy( createBy);
            ticket.setUpdateDate(Global.getCurrentDateTime());
            ticket.setRemarks( "");
            ticket.setChannel(ticketClass.getChannel());
            ticket.setPromotionId( null);
            ticket.setSendSalesId(salesNo);
            ticket.setDelFlag("0");
            ticket.setExField6(exchangeSalesNo);
            // The returned ticket stands for the first one made; times come from the clock now,
            // not from the saved date string.
            return ticket;
        } catch (SQLException e) {
            LOG.error("优惠券生成失败！", e);
            return null;
        } catch (Exception e) {
            LOG.error("优惠券生成失败！", e);
            return null;
        }
    }


    /**
     * 设置券的生效与失效时间
     * @param ticketClass
     */
    public static void setTicketClassTime(GoodsTicketClassify ticketClass){

        //自购生效方式，且生效时间单位，生效时长不为空的，才能设置券生效与失效时间
        if("aftershopping".equals(ticketClass.getEffMode()) && !StringUtils.isNullOrEmpty(ticketClass.getEffUnit())
                && !StringUtils.isNullOrEmpty(ticketClass.getEffCount())){
            //设置日期类型
            String effType = ticketClass.getEffUnit();
            // Other unit values are passed on to addDate unchanged.
            if("0".equals(ticketClass.getEffUnit())){
                effType = "day";
            }else if("1".equals(ticketClass.getEffUnit())){
                effType = "month";
            }else if("2".equals(ticketClass.getEffUnit())){
                effType = "year";
            }
            // ExField2 is the number of days before the ticket starts; "0" means it starts now,
            // and a non-numeric value throws NumberFormatException.
            if("0".equals(ticketClass.getExField2())){
                ticketClass.setStartTime(Global.getCurrentDateTime());  //设置当前时间为生效时间
            }else{
                //设置生效开始日期
                String startTime = MsSuperMemberUtil.addDate("day", Global.getCurDate(), Integer.valueOf(ticketClass.getExField2()));
                startTime = MsSuperMemberUtil.addDate("day", startTime, Integer.valueOf(0));
                startTime = startTime + " 00:00:00";
                ticketClass.setStartTime(Global.famatString2Date(startTime));
            }

            // The end is start plus effCount units, minus one day, at 23:59:59; with unit "0" and
            // count 3, a ticket starting on day D ends on day D+2 at 23:59:59.
            String endDate = MsSuperMemberUtil.addDate(effType, Global.getDate(ticketClass.getStartTime()), Integer.valueOf(ticketClass.getEffCount()));
            endDate = MsSuperMemberUtil.addDate("day", endDate, Integer.valueOf(-1));
            endDate = endDate + " 23:59:59";

            ticketClass.setEndTime(Global.famatString2Date(endDate));
        }
    }


    /**
     * 根据优惠券模板 内容，生成一个空的优惠券的
     * @param ticketClass
     * @return
     */
    public static GoodsTicket buildGoodsTicket(GoodsTicketClassify ticketClass, String memberId, String salesNo,
                                               String sendDepartId, String belongDepartId, String source){
        // The ticket is only built, not saved, and is given no sync call.
        GoodsTicket ticket = new GoodsTicket();
        //设置实效时间到优惠券模板
        setTicketClassTime(ticketClass);
        //券的编号暂时直接用券的id
        String ticketId = "20" + SnowIdUtils.uniqueLong();
        User currentUser = (User)Global.getContext("currentUser");
        String createBy = currentUser.getId();
        ticket.setId( ticketId);
        ticket.setClassId( ticketClass.getId());
        ticket.setMemberId( memberId);
        ticket.setStatus( "01");
        ticket.setReceiveTime(Global.getCurrentDateTime());
        ticket.setName( ticketClass.getName());
        ticket.setIsDigital( ticketClass.getIsDigital());
        ticket.setNo( ticketId);
        ticket.setMoney(ticketClass.getMoney());
        ticket.setType(ticketClass.getType());
        ticket.setInfo(ticketClass.getInfo());
        ticket.setGoodsId( ticketClass.getGoodsId());
        ticket.setFullMoney( ticketClass.getFullMoney());
        ticket.setFullNum( ticketClass.getFullNum());
        ticket.setExField2(CommonUtils.bigDecimalToString(ticketClass.getDiscountRatio()) );
        // An empty classify mode becomes "goods".
        if(StringUtils.isNullOrEmpty(ticketClass.getClassifyMode())){
            ticket.setClassifyMode("goods");
        }else{
            ticket.setClassifyMode(ticketClass.getClassifyMode());
        }
        //游客券不能打印
        if(StringUtils.isNullOrEmpty(memberId)){
            ticket.setPrint( "1");
        }else{
            ticket.setPrint( ticketClass.getPrint());
        }
        ticket.setSendFlag( ticketClass.getSendFlag());
        ticket.setSendFullMoney( ticketClass.getSendFullMoney());
        ticket.setSendFullNum( ticketClass.getSendFullNum());
        ticket.setSendType( ticketClass.getSendType());
        ticket.setSendRuleId( ticketClass.getSendRuleId());
        ticket.setUseRuleId( ticketClass.getUseRuleId());
        //有效期防呆，生效日期改成小于当前日期的，会改成当前日期
        if(null != ticketClass.getStartTime() && ticketClass.getStartTime().getTime() < Global.getCurrentDateTime().getTime()){
            ticketClass.setStartTime(Global.getCurrentDateTime());
        }
        ticket.setStartTime( ticketClass.getStartTime());
        ticket.setEndTime( ticketClass.getEndTime());
        ticket.setSource( source);
        ticket.setCreateBy( createBy);
        ticket.setCreateDate(Global.getCurrentDateTime());
        ticket.setUpdateBy( createBy);
        ticket.setUpdateDate(Global.getCurrentDateTime());
        ticket.setRemarks( "");
        ticket.setSendDepartId(sendDepartId);
        ticket.setBelongDepartId(belongDepartId);
        ticket.setChannel(ticketClass.getChannel());
        ticket.setPromotionId( null);
        ticket.setDelFlag("0");
        ticket.setDiscountRatio(ticketClass.getDiscountRatio());
        //券的扣款方式也要保存
        ticket.setMoneyMode(ticketClass.getMoneyMode());
        //券模板批次号也要保存
        ticket.setTicketClassNo(ticketClass.getNo());
        return ticket;
    }


    //查询商品信息
    public static GoodsBase queryGoodsInfoById(String goodsId) throws SQLException {
        Connection myH2conn = null;
        Connection mysqlConn = null;
        GoodsBase GoodsBaseInfo = null;
        try {
            //1、查询GoodsBaseInfo信息
            myH2conn =DataBaseHelper.getLocalH2DBConn();
            GoodsBaseInfo = DataBaseHelper.queryOne(myH2conn, GoodsBase.class, "GoodsQueryInfoById.query", new Object[] { goodsId });
            if (GoodsBaseInfo == null) {
                mysqlConn =DataBaseHelper.getMysqlConn();
                GoodsBaseInfo = DataBaseHelper.queryOne(mysqlConn, GoodsBase.class, "GoodsQueryInfoById.query", new Object[] { goodsId });

            }
        } catch (SQLException e) {
            LOG.error("查询商品信息失败：", e);
            throw e;
        }finally {
            try {
                //关闭数据库
                DbUtils.close(myH2conn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
               
            }
            try {
                DbUtils.close(mysqlConn);
            } catch (Exception e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return GoodsBaseInfo;

    }

    /**
     *根据销售单号，退货类别  校验使用的券
     * @param {Object} salesId
     * @param {Object} refundSalesType
     */
    public static String validateSendTicketBySalesId(String salesId, String refundSalesType) throws SQLException {
        // Returns a JSON result; with no network it reports success without any check.
        Connection mysqlConn = null;
        Connection conn = null;
        List<GoodsTicket> ticketList = null;
        GoodsSales goodsSales;
        if(!Global.networkCheck()){
            return JSON.toJSONString(JsonResultFactory.success("网络异常，不校验"));
        }
        Map<String, Object> map = new HashMap<>();
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            // The leading "%" is used by the ".query" lookups so that a partial sales number
            // matches its end.
            String salesNo = "%" + salesId;
            //1、先查询本地数据看有没有单据明细
            conn = DataBaseHelper.getLocalH2DBConn();
            User currentUser = (User) Global.getContext("currentUser");
            goodsSales = null;
            // The lookup order is: local full number, local partial number, online full number,
            // online partial number, then the number in any store if that is allowed. Full-number
            // lookups run only for numbers of 10 or more characters. A null salesId fails here.
            if(salesId.length() >= 10){
                //单号不少于10位时按完整单号查询
                goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[] { salesId, currentUser.getOfficeId() });
            }

            if(null == goodsSales){
                goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesBySaleNo.query", new Object[] { salesNo, currentUser.getOfficeId() });
            }
            if(null == goodsSales){
                //本地没有查询到的，再查询线上数据
                if(salesId.length() >= 10){
                    //单号不少于10位时按完整单号查询
                    goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[] { salesId, currentUser.getOfficeId() });
                }

                if(null == goodsSales){
                    goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "GoodsSalesBySaleNo.query", new Object[] { salesNo, currentUser.getOfficeId() });
                }

            }
            if (goodsSales == null) {
                //系统函数中存在允许跨门店退商品的功能开关，则查询售单不走单据所在门店
                boolean isDiffPosRefund = Global.getFuncConfig() != null && Boolean.TRUE.equals(Global.getFuncConfig().get("isAllowDiffPosRefundGoods"));
                // An exchange always searches across stores, even when the switch is off.
                if ("goodsExchange".equals(refundSalesType)){
                    //整笔退货如果关闭了跨门店退货功能，但需满足异店换货功能
                    isDiffPosRefund = true;
                }
                if (isDiffPosRefund) {
                    goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "goodsSalesByNo.query", new Object[] { salesId});
                }
            }
            if (goodsSales == null) {
                return JSON.toJSONString(JsonResultFactory.error("没有查询到该单据销售信息"+salesId));
            }
            // Only tickets with status "02" sent by this sale are counted.
            ticketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodsTicketBySendSalseId.query", new Object[] { goodsSales.getSalesNo(), "02" });
            // Pre-activity sales with an external number also count the tickets sent under that
            // number.
            if(!StringUtils.isNullOrEmpty(goodsSales.getExternalSaleNo()) && "preActivitySales".equals(goodsSales.getExField18())){
                //外部单号不为空的订单，则把外部订单的单号赠送的券也查询出来退掉
                if(CommonUtils.isEmptyForList(ticketList)){
                    ticketList = new ArrayList<>();
                }
                List<GoodsTicket> goodsTickets = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodsTicketBySendSalseId.query", new Object[] { goodsSales.getExternalSaleNo(), "02" });
                if(CommonUtils.isNotEmptyForList(goodsTickets)){
                    ticketList.addAll(goodsTickets); //合并外部单号赠送的券
                }

            }
            if (null != ticketList && !ticketList.isEmpty()) {
                // -------------- 是否使用常规优惠券计算 --------------
                int deductionCount = 0;
                int discountCount = 0;
                long recycleValue = 0;
                BigDecimal ticketMoney = BigDecimal.ZERO;
                // 礼品券ID
                List<String> ticketIds = new ArrayList<>();
                // Gift coupons are recycled; other tickets are counted by how they were used.
                for (GoodsTicket item : ticketList) {
                    if ("giftCoupons".equals(item.getClassifyMode())){
                        if ("1".equals(item.getRecycleEnabled()) && null != item.getRecycleValue()){
                            // Each gift coupon overwrites recycleValue, so the last one with
                            // recycling on sets the value for all of them.
                            recycleValue = item.getRecycleValue();
                        }
                        ticketIds.add(item.getId());
                    } else{
                        if (StringUtils.isNullOrEmpty(item.getDeductionTicketUseType())){
                            if("4".equals(item.getMoneyMode())){
                                //根据扣款方式进行统计
                                discountCount ++;
                            }else if(!StringUtils.isNullOrEmpty(item.getMoney())){
                                // A money value that is not numeric throws NumberFormatException,
                                // which is not caught here.
                                ticketMoney = ticketMoney.add(new BigDecimal(item.getMoney()));
                            }
                        } else {
                            deductionCount ++;
                        }
                    }
                }

                // 使用了常规优惠券
                boolean normalTicketUsedFlag = false;
                if (discountCount > 0 || deductionCount > 0 || BigDecimal.ZERO.compareTo(ticketMoney) < 0){
                    normalTicketUsedFlag = true;
                }
                // 回收礼品券
                GoodsSalesTicketRecycleRecordUtils.recycledGiftCoupons(conn, mysqlConn, ticketIds, salesId);
                if(ticketIds.size()>0){
                    map.put("giftCount",ticketIds.size());
                    // For example, recycleValue 50000 with 3 coupons gives 50000 * 3 / 10000 =
                    // 15.00, rounded half up to 2 places.
                    map.put("giftCouponsAmount", new BigDecimal(recycleValue).multiply(new BigDecimal(ticketIds.size())).divide(new BigDecimal("10000"),2,RoundingMode.HALF_UP));
                }
                map.put("normalTicketUsedFlag",normalTicketUsedFlag);
                map.put("ticketsNum", ticketList.size());
                map.put("deductionCount", deductionCount);
                map.put("discountCount", discountCount);
                // Rounding mode 4 is HALF_UP; the sum is turned from stored units into an amount
                // with 2 decimals.
                map.put("ticketsMoney", ticketMoney.divide(new BigDecimal(Global.getMoneyScale()), 2, 4).doubleValue());

            }
            // When no tickets are found the map is empty, but the result is still success.
            return JSON.toJSONString(JsonResultFactory.success("查询销售赠送券已使用成功", map));
        } catch (ArmException e) {
            // Business errors become an error result; SQL errors are logged and thrown again.
            LOG.error("查询销售赠送券已使用失败：", e.getMessage());
            return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
        } catch (SQLException e) {
            LOG.error("查询销售赠送券已使用失败：", e);
           throw e;
        } finally {
            DataBaseHelper.closeWithoutException(conn);
            try {
                DbUtils.close(mysqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }

        }
    }


}
