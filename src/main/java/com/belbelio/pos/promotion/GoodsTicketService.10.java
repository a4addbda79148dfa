package com.belbelio.pos.promotion;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSendTicketRelsUtils;
import com.belbelio.pos.goods.enums.TicketSendBusinessEnum;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.service.MsCardTypeDef;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 优惠券服务类
 **/
public class GoodsTicketService {

	private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

    /**
     * 促销赠券
     *
     * @param mySqlconn
     * @param connH2DB
     * @param salesNo
     * @param memberId
     * @param gpRelations
     * @return 已赠送的优惠券
     */
    public static List<GoodsTicket> sendTicketsByPromotion(Connection mySqlconn,
            Connection connH2DB, String salesNo,
            String memberId, String salesdepartId,
            List<GoodsPromotionRelationPojo> gpRelations, Long realPay,boolean isOnlinePay,List<GoodsSalesDetail> salesGoodsList,
            String ticketSource) throws SQLException {

        // Never null. Missing member id, sale number, relations or member, or member type 4, all
        // yield an empty list.
        List<GoodsTicket> sendTicketList = new ArrayList<>();

        try {
            //没有会员ID不能送券
            if (StringUtils.isNullOrEmpty(memberId)) {
                return sendTicketList;
            }
            //没有单号不能送券
            if (StringUtils.isNullOrEmpty(salesNo)) {
                return sendTicketList;
            }
            if (CollectionUtils.isEmpty(gpRelations)) {
                return sendTicketList;
            }

            //根据会员ID查询所属门店
            MsMemberDef msMember = MsMemberUtils.getMemberByIdWithCache(memberId);
            if (null == msMember) {
                //会员不存在
                return sendTicketList;
            }

            //类型为4的会员不送券
            if("4".equals(msMember.getTypeId())){
                return sendTicketList;
            }

            // Tickets belong to the member's own store when one is recorded. Otherwise they belong
            // to the store where the sale took place.
            String belongDepartId = msMember.getExField9();
            if(StringUtils.isNullOrEmpty(belongDepartId)){
            	belongDepartId = salesdepartId;
            }

            List<GoodsTicket> goodsTicketUses = new ArrayList<>();
            //遍历每一个促销关系
            for (GoodsPromotionRelationPojo relation : gpRelations) {
                //非结算后活动不处理
                if (!"S".equals(relation.getIsSettle())) {
                    continue;
                }

                String promotionId = relation.getPromotionId();
                if (StringUtils.isNullOrEmpty(promotionId)) {
                    continue;
                }

                //赠优惠券
                List<GoodsTicketRel> ticketRelList = queryPromTicketRelWithCache(mySqlconn, promotionId, "S");
                // A promotion with no ticket rels still leaves its relation unchanged, without a
                // convertSave call.
                if (null == ticketRelList || ticketRelList.isEmpty()) {
                    continue;
                }

                //转成map提高查询效率
                List<String> ticketClassifyIdListS = ticketRelList.stream()
                        .filter(rel -> (!"P".equals(rel.getPackageOrTicket())))
                        .map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());
                Map<String, GoodsTicketClassify> ticketClassMapS = queryTicketClassMapWithCache(mySqlconn, ticketClassifyIdListS);

                // Only relations whose configured send count has not been turned into a multiplier
                // get one here. The multiplier is the configured count divided by the tickets in
                // one set, rounded up. Example: sendNum 5 with rels worth 2 tickets gives 3 sets,
                // so 6 tickets are issued. The result is written back onto the relation, so a
                // second pass skips this block.
                if (relation.getDbSendNum() == 0 && relation.getSendNum() > 0) {//未转入系统，说明没有送券数量，需要根据配置的送券数量来计算
                    int dbNum = 1;
                    int ticketNum = 0;
                    for (GoodsTicketRel rel : ticketRelList) {
                        if("P".equals(rel.getPackageOrTicket())){
                            //查询出所有的子券
                            List<GoodsTicketRel> ticketList = queryPackageTicketRDetailCache(mySqlconn, rel.getTicketClassId());
                            // A package counts as the sum of its sub-ticket numbers times the
                            // package number. Example: sub-tickets 2 and 1 with package number 2
                            // count as 6.
                            int packageTicketNum = ticketList.stream().mapToInt(GoodsTicketRel::getNumber).sum();
                            ticketNum += packageTicketNum * rel.getNumber().intValue();
                        }else {
                            ticketNum += rel.getNumber().intValue();
                        }
                    }
                    // With no countable tickets the multiplier stays at 1, which also avoids
                    // dividing by zero.
                    if(ticketNum > 0){
                        dbNum = BigDecimal.valueOf(relation.getSendNum())
                                .divide(BigDecimal.valueOf(ticketNum), 0, RoundingMode.UP)
                                .setScale(0, RoundingMode.UP).intValue();
                    }

                    if(dbNum < 1){
                        dbNum = 1;
                    }

                    relation.setDbSendNum(dbNum);
                }

                List<GoodsTicket> relTicketList = new ArrayList<>();
                for (GoodsTicketRel rel : ticketRelList) {

                    if ("P".equals(rel.getPackageOrTicket())) {//券包再送优惠券

                        List<GoodsTicketRel> ticketList = queryPackageTicketRDetailCache(mySqlconn, rel.getTicketClassId());
                        if (null == ticketList) {
                            continue;
                        }
                        // All-or-nothing flag for a package. One sub-ticket that is not checked,
                        // is expired, or is already used on this sale withholds every ticket built
                        // for the package.
                        boolean effFlag = true;
                        List<GoodsTicket> subSendTicketList = new ArrayList<>();
                        List<String> ticketClassifyIdListP = ticketList.stream().map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());

                        //有一张子券未生效，整个券包都不赠
                        Map<String, GoodsTicketClassify> ticketClassMapP = queryTicketClassMapWithCache(mySqlconn, ticketClassifyIdListP);

                        for (GoodsTicketRel ticketItem : ticketList) {
                            GoodsTicketClassify ticketClassInfo = ticketClassMapP.get(ticketItem.getTicketClassId());
                            if (null == ticketClassInfo) { //券包子券，券不存在，跳过
                                LOG.error("券包送券，券定义不存在:{}", rel.getTicketClassId());
                                continue;
                            }

                            //确认是否有状态问题
                            if (!"checked".equals(ticketClassInfo.getStatus())) {
                                effFlag = false;
                            }

                            //有效期，如果是小票后生效，那么不关心有效期
                            //券包子券有内部有效期
                            if(null != ticketItem.getStartTime()){
                            	// The sub-ticket's own validity window overrides the class
                            	// definition, but only where the sub-ticket sets one.
                            	ticketClassInfo.setStartTime(ticketItem.getStartTime());
                            }
                            if(null != ticketItem.getEndTime()){
                            	ticketClassInfo.setEndTime(ticketItem.getEndTime());
                            }
                            // Tickets of the aftershopping mode are not checked for expiry here.
                            // Other modes are dropped once the sub-ticket's own end time has
                            // passed.
                            if(!"aftershopping".equals(ticketClassInfo.getEffMode()) && null != ticketItem.getEndTime()){
                            	if(ticketItem.getEndTime().before(Global.getCurrentDateTime())){
	                            	effFlag = false;
	                            	LOG.error("该优惠券已经失效！");
                            	}
                            }
                            //本单已使用该类券则不再赠送
                            if("1".equals(ticketClassInfo.getSendWhenUse())){

                                //本单使用的优惠券只查询一次
                                if(goodsTicketUses.size() == 0){
                                    String ticketIds = "";
                                    List<Object> ticketIdParams = new ArrayList<>();
                                    if(salesGoodsList != null && !salesGoodsList.isEmpty()){
                                        for (GoodsSalesDetail goodsItem : salesGoodsList) {
                                            if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                                                continue;
                                            }
                                            // Builds one placeholder per used ticket id, then
                                            // trims the trailing comma. Example: two ids give
                                            // "(?,?)", which replaces {0}. The ids themselves are
                                            // passed as bound parameters.
                                            ticketIds += "?,";
                                            ticketIdParams.add(goodsItem.getTicketId());
                                        }
                                    }

                                    if(!StringUtils.isNullOrEmpty(ticketIds)){
                                        ticketIds = "("+ticketIds.substring(0,ticketIds.length()-1)+")";
                                        String sql = DataBaseHelper.getSql("GoodsTicket.classId.queryList");
                                        sql = sql.replace("{0}",ticketIds);
                                        goodsTicketUses = DataBaseHelper.queryAll(mySqlconn,GoodsTicket.class,sql,ticketIdParams.toArray());
                                    }
                                }
                                boolean isUseTicket = false;
                                for (GoodsTicket goodsTicketUseItem : goodsTicketUses) {
                                    if(ticketClassInfo.getId().equals(goodsTicketUseItem.getClassId())){
                                        isUseTicket = true;
                                        break;
                                    }
                                }
                                if(isUseTicket){
                                    effFlag = false;
                                    // Leaves the sub-ticket loop early. Because effFlag is false,
                                    // nothing from this package is added.
                                    break;
                                }
                            }

                            //根据买的总金额计算券面额
                            if("1".equals(ticketClassInfo.getMoneyMode())){

                            	//优惠券的金额实际是与促销活动挂钩的
                                if(null != relation.getDealPrice()){
                                    ticketClassInfo.setMoney(relation.getDealPrice().toString());
                                }else{
                                    ticketClassInfo.setMoney(realPay.toString());
                                }
                            }

                            if (null != ticketClassInfo && null != rel.getNumber() && rel.getNumber() > 0) {
                                //赠送数量,券包内部赠送数量*券赠送数量
                                int sendNum = rel.getNumber() * ticketItem.getNumber();

                            	//按促销的送券倍数放大
                            	if(relation.getDbSendNum() > 1){
                                    sendNum =  sendNum * relation.getDbSendNum();
                                }

                                for (int i = 0; i < sendNum; i++) {

                                	GoodsTicket ticket = buildGoodsTicket(ticketClassInfo,memberId,salesNo,salesdepartId,belongDepartId,ticketSource);
                                	ticket.setPromotionId(promotionId);
                                    subSendTicketList.add(ticket);
                                }

                                // Marks the relation as sent. Only relations still marked "S" are
                                // processed, so a repeated call does not issue them again.
                                relation.setIsSettle("SD");
                            }
                        }

                        // Package tickets are added only after every sub-ticket has passed, so a
                        // partly valid package sends nothing.
                        if (effFlag) {
                            sendTicketList.addAll(subSendTicketList);
                            relTicketList.addAll(subSendTicketList);
                        }
                    } else {
                        GoodsTicketClassify ticketClassInfo = ticketClassMapS.get(rel.getTicketClassId());
                        if (null == ticketClassInfo) {//券定义条目不存在
                            LOG.error("券定义不存在:{}", rel.getTicketClassId());
                            continue;
                        }
                        //确认是否有状态问题
                        if (!"checked".equals(ticketClassInfo.getStatus())) {
                            // An unchecked class is skipped for this rel only. Other rels of the
                            // same promotion are still sent.
                            continue;
                        }

                        //本单已使用该类券则不再赠送
                        if("1".equals(ticketClassInfo.getSendWhenUse())){

                            //本单使用的优惠券只查询一次
                            if(goodsTicketUses.size() == 0){
                                String ticketIds = "";
                                List<Object> ticketIdParams = new ArrayList<>();
                                if(salesGoodsList != null && !salesGoodsList.isEmpty()){
                                    for (GoodsSalesDetail goodsItem : salesGoodsList) {
                                        if(StringUtils.isNullOrEmpty(goodsItem.getTicketId())){
                                            continue;
                                        }
                                        ticketIds += "?,";
                                        ticketIdParams.add(goodsItem.getTicketId());
                                    }
                                }

                                if(!StringUtils.isNullOrEmpty(ticketIds)){
                                    ticketIds = "("+ticketIds.substring(0,ticketIds.length()-1)+")";
                                    String sql = DataBaseHelper.getSql("GoodsTicket.classId.queryList");
                                    sql = sql.replace("{0}",ticketIds);
                                    goodsTicketUses = DataBaseHelper.queryAll(mySqlconn,GoodsTicket.class,sql,ticketIdParams.toArray());
                                }
                            }
                            boolean isUseTicket = false;
                            for (GoodsTicket goodsTicketUseItem : goodsTicketUses) {
                                if(ticketClassInfo.getId().equals(goodsTicketUseItem.getClassId())){
                                    isUseTicket = true;
                                    break;
                                }
                            }
                            if(isUseTicket){
                                // Already used on this sale, so this class is not given again.
                                continue;
                            }
                        }

                        //计算
                        if("1".equals(ticketClassInfo.getMoneyMode())){

                        	//优惠券的金额实际是与促销活动挂钩的
                            if(null != relation.getDealPrice()){
                                ticketClassInfo.setMoney(relation.getDealPrice().toString());
                            }else{
                                ticketClassInfo.setMoney(realPay.toString());
                            }
                        }

                        //普通券
                        if (null != ticketClassInfo && null != rel.getNumber() && rel.getNumber() > 0) {
                            //赠送数量
                            int sendNum = rel.getNumber();

                            //按促销的送券倍数放大
                            if(relation.getDbSendNum() > 1){
                                // Example: rel number 2 with multiplier 3 gives 6 tickets. A
                                // multiplier of 0 or 1 leaves the rel number as it is.
                                sendNum =  rel.getNumber() * relation.getDbSendNum();
                            }

                            for (int i = 0; i < sendNum; i++) {
                                GoodsTicket ticket = buildGoodsTicket(ticketClassInfo,memberId,salesNo,salesdepartId,belongDepartId,ticketSource);
                                ticket.setPromotionId(promotionId);
                                sendTicketList.add(ticket);
                                relTicketList.add(ticket);
                            }

                            relation.setIsSettle("SD");
                        }
                    }
                }

                // Called once per settle-after relation that has ticket rels, even when
                // relTicketList is empty.
                GoodsSendTicketRelsUtils.convertSave(mySqlconn,connH2DB,relTicketList,salesGoodsList,relation,salesNo,salesdepartId,isOnlinePay);
            }

            if(!sendTicketList.isEmpty()){

                // Every relation's tickets are inserted in one batch after the loop. Tickets
                // already built are returned even when this insert fails.
                batchInsertByAutoGenarateTickets(mySqlconn, sendTicketList, salesNo,salesdepartId,isOnlinePay);
            }
        } catch (SQLException e) {
            LOG.error("促销赠券失败", e);
        } catch (Exception ex) {
            LOG.error("促销赠券失败", ex);
        }

        return sendTicketList;
    }
    /**
     * 促销赠券
     * 说明：促销赠券(服务销售)
     *
     * @param mySqlconn
     * @param salesNo
     * @param memberId
     * @param gpRelations
     */
    public static void sendTicketsByServicePromotion(Connection mySqlconn,
                                              String salesNo,
                                              String memberId,String salesdepartId,
                                              List<ServiceSalesPromotion> gpRelations,Long realPay,boolean isOnlinePay,
                                              List<MsCardTypeDef> salesServiceList) throws SQLException {

        // Service-sale variant. Every relation is processed without a settle flag. Face value in
        // money mode 1 always comes from realPay, and the source is fixed as "promotion". Errors
        // are only logged.
        try {
            List<GoodsTicket> sendTicketList = new ArrayList<>();
            //没有会员ID不能送券
            if (StringUtils.isNullOrEmpty(memberId)) {
                return;
            }
            //没有单号不能送券
            if (StringUtils.isNullOrEmpty(salesNo)) {
                return;
            }
            // An empty or null relation list returns before the member is looked up.
            if (null == gpRelations || gpRelations.isEmpty()) {
                return;
            }

            //根据会员ID查询所属门店
            MsMemberDef msMember = MsMemberUtils.getMemberByIdWithCache(memberId);
            if (null == msMember) {
                //会员不存在
                return;
            }

            //类型为4的会员不送券
            if("4".equals(msMember.getTypeId())){
                return;
            }

            // Same store rule as goods promotions: the member's store first, otherwise the selling
            // store.
            String belongDepartId = msMember.getExField9();
            if(StringUtils.isNullOrEmpty(belongDepartId)){
            	belongDepartId = salesdepartId;
            }

            List<GoodsTicket> goodsTicketUses = new ArrayList<>();
            //遍历每一个促销关系
            for (ServiceSalesPromotion relation : gpRelations) {

                String promotionId = relation.getPromotionId();
                if (StringUtils.isNullOrEmpty(promotionId)) {
                    continue;
                }

                //赠优惠券
                List<GoodsTicketRel> ticketRelList = queryPromTicketRelWithCache(mySqlconn, promotionId, "S");
                if (null == ticketRelList || ticketRelList.isEmpty()) {
                    continue;
                }

                //转成map提高查询效率
                List<String> ticketClassifyIdListS = ticketRelList.stream()
                        .filter(rel -> (!"P".equals(rel.getPackageOrTicket())))
                        .map(GoodsTicketRel::getTicketClassId).collect(Collectors.toList());
                Map<String, GoodsTicketClassify> ticketClassMapS = queryTicketClassMapWithCache(mySqlconn, ticketClassifyIdListS);

                for (GoodsTicketRel rel : ticketRelList) {

                    GoodsTicketClassify ticketClassInfo = ticketClassMapS.get(rel.getTicketClassId());
                    if (null == ticketClassInfo) {//券定义条目不存在
                        LOG.error("券定义不存在:{}", rel.getTicketClassId());
                        continue;
                    }

                    //根据买的总金额计算券面额，每次都是最新的
                    if("1".equals(ticketClassInfo.getMoneyMode())){
                        // Each call overwrites the face value with this sale's realPay.
                        ticketClassInfo.setMoney(realPay.toString());
                    }

                    //普通券
                    if (null != ticketClassInfo && null != rel.getNumber() && rel.getNumber() > 0) {
                        //赠送数量
                        int sendNum = rel.getNumber();

                        //按促销的送券倍数放大
                        if(relation.getDbSendNum() > 1){
                            // The multiplier is applied only above 1. Otherwise the rel number is
                            // sent as it is.
                            sendNum =  rel.getNumber() * relation.getDbSendNum();
                        }

                        for (int i = 0; i < sendNum; i++) {
                            GoodsTicket ticket = buildGoodsTicket(ticketClassInfo,memberId,salesNo,salesdepartId,belongDepartId,"promotion");
                            ticket.setPromotionId(promotionId);
                            sendTicketList.add(ticket);
                        }
                    }
                }
            }

            if(!sendTicketList.isEmpty()){

                // One batch insert covers all relations, and nothing is returned to the caller.
                batchInsertByAutoGenarateTickets(mySqlconn,sendTicketList, salesNo,salesdepartId,isOnlinePay);
            }
        } catch (Exception ex) {
            LOG.error("促销赠券失败", ex);
        }
    }

    /**
     * 商品赠券(POS业务)
     */
    public static List<GoodsTicket> sendTicketsByGoods(Connection mySqlconn, Connection connH2DB, String salesNo,
                                                       String memberId, List<GoodsSalesDetail> salesGoodsList,
                                                       String departId, boolean isOnlinePay) {
        // POS entry point. The extra flag is passed as false, and POS is given as the sending
        // business.
        return sendTicketsByGoods(mySqlconn, connH2DB, salesNo, memberId, salesGoodsList, departId, isOnlinePay, false,
                TicketSendBusinessEnum.POS);
    }

}
