package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsSalesController  {
    
	
    private static Logger LOG = LogManager.getLogger(GoodsSalesController.class);
    
    
    /**
     * 拼接限购检查用的商品ID，以逗号分隔
     */
    private static String getCheckLimitGoodsIds(List<GoodsSalesItemPojo> goodIds) {
        // Items with empty ids are left out, and ids "A" and "B" give "A,B". Returns null for a
        // null or empty list, or when no item has an id.
        String temps = "";
        String  goodsIds  =null;
        if(null!=goodIds && !goodIds.isEmpty()) {
            for (GoodsSalesItemPojo tempValues : goodIds) {
                if(!StringUtils.isNullOrEmpty(tempValues.getGoodsId())) {
                    temps = temps +tempValues.getGoodsId()+",";
                }
            }
            if(!StringUtils.isNullOrEmpty(temps)) {
                goodsIds = temps.substring(0, temps.length()-1);
            }
            return goodsIds;
        }
        return goodsIds;
    }
    /**
     * 通过商品ID获取未参与促销的商品，同一商品的销售数量合并到第一条上
     */
    private  static GoodsSalesItemPojo getLimitGoodsItem(String goodsId, List<GoodsSalesItemPojo> selectGoodsList) {
        // Items with inPromotion "1" are skipped. The first matching item is returned, and later
        // matches add their sales number to it, which changes that list element. For example,
        // numbers 2 and 3 leave 5 on the first. goodsId must not be null.
        GoodsSalesItemPojo pojo = null;       
        for (GoodsSalesItemPojo tempValues : selectGoodsList) {
            if("1".equals(tempValues.inPromotion)) {
                continue;
            }
           if(goodsId.equals(tempValues.getGoodsId())) {
               if (null == pojo) {
                   pojo = tempValues;
               } else {
                   if (!StringUtils.isNullOrEmpty(pojo.getGoodsId()) && pojo.getGoodsId().equals(tempValues.getGoodsId())) {
                       pojo.setSalesNumber(pojo.getSalesNumber() + tempValues.getSalesNumber());
                   }
               }
           }
        }
        return pojo;
    }  
    
    /**
     * 获取所选的优惠
     */
    private static PromotionSelectPojo getChoosedPromotionItem(List<PromotionSelectPojo> promotionList,
                                                               String choosePromotionId) {
        // Returns the first promotion whose id matches, or null if none does. Every id in the list
        // must be non-null.
        PromotionSelectPojo chooseitem = null;
        for(PromotionSelectPojo item:promotionList) {
            if(item.getId().equals(choosePromotionId)) {
                chooseitem = item;
                break;
            }
        }
        return chooseitem;
    }
    
    /**
     * 是否有电子券
     */
    private static boolean isDigiTicket(String promFunctions) {
        boolean flag = false;
        // True when the character "7" appears anywhere in the string. Null gives false.
        if (null!=promFunctions && promFunctions.contains("7")) {
            flag = true;
        }
        return flag;
    }

    /**
     * Returns null when points may be used. Example: 50 points at ratio 0.01 is 0.5, which is
     * below one unit, so it is rejected.
     */
    private static String checkPointPromotion(GoodsSalesInfoPojo salesInfo,
    		Double pointRatio) {
        // 积分优惠检测
        if (null == salesInfo.getMemberId()) {
            return "不是会员，不能使用积分兑换";
        } else if (0 == salesInfo.getRemainPointAmount()) {
            return "会员积分为0!";
        } else if ((salesInfo.getRemainPointAmount() * pointRatio) < 1) {
            return "会员积分数小于兑换单位!";
        }
        return null;
    }
    
    /**
     * 检测商品优惠劵是否已处于可参加活动的情况
     */
    private static String checkTicketPromotion(GoodsSalesInfoPojo salesInfo,
            String choosePromtionId, PromotionSelectPojo chooseitem) {
            // Returns null when the promotion can be used, otherwise a message giving the reason.
            if (null == salesInfo.getMemberId()) {
                return "不是会员，不能使用或者赠送电子券";
            }
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.success("网络异常，不能进行促销发券操作"));
            }
            GoodsTicketRel relaCond = new GoodsTicketRel();
            relaCond.setPromotionId(choosePromtionId);
            relaCond.setTicketType("S");
            Connection mySqlconn = null;
            try {                
                mySqlconn = DataBaseHelper.getMysqlConn();
                // Send relations ("S") are checked first. If any of them gives a usable id, the
                // method returns before the member's use relations ("U") are looked at.
                List<GoodsTicketRel> relaList = GoodsTicketService.queryTicketRel(mySqlconn,relaCond);
                //判断优惠券(包)是否有效
                if (null != relaList && !relaList.isEmpty()) {
                    // This class map covers single tickets only. Packages ("P") are resolved
                    // through their own detail lists inside the loop.
                    List<String> ticketClassifyIdListS = relaList.stream()
                            .filter(rel->!"P".equals(rel.getPackageOrTicket()))
                            .map(GoodsTicketRel::getTicketClassId)
                            .collect(Collectors.toList());
                    Map<String, GoodsTicketClassify> ticketClassMapS = GoodsTicketService.queryTicketClassMapWithCache(mySqlconn,
                            ticketClassifyIdListS);
                    StringBuilder ticketClassIds = new StringBuilder("");
                    for (GoodsTicketRel rela : relaList) {
                        if ("P".equals(rela.getPackageOrTicket())) {
                            GoodsTicketPackage goodsTicketPackage = GoodsTicketService.queryTicketPackageInfoByIdCache(mySqlconn,rela.getTicketClassId());
                            if (null == goodsTicketPackage || "2".equals(goodsTicketPackage.getStatus())) {
                                return "优惠券包：含有失效状态的优惠券包，不支持促销赠券";
                            }
                            // A package passes only if every ticket in it has a known class with
                            // status "checked". A class missing from the map ends the loop and
                            // rejects the package with the expired message. An empty package
                            // passes.
                            int packageTicketNum = 0;
                            boolean allTicketsValid = false;
                              //判断优惠券包中优惠券是否有效
                            List<GoodsTicketRel>  ticketList =  GoodsTicketService.queryPackageTicketRDetailCache(mySqlconn,rela.getTicketClassId());
                            List<String> ticketClassifyIdListP = ticketList.stream()
                                    .map(GoodsTicketRel::getTicketClassId)
                                    .collect(Collectors.toList());
                            Map<String, GoodsTicketClassify> ticketClassMapP = GoodsTicketService.queryTicketClassMapWithCache(
                                    mySqlconn, ticketClassifyIdListP);
                            if (ticketList != null) {
                                    allTicketsValid = true;
                                for (GoodsTicketRel ticketItem : ticketList) {
                                    GoodsTicketClassify ticketClass = ticketClassMapP.get(ticketItem.getTicketClassId());
                                    if (null != ticketClass) {
                                        if (!"checked".equals(ticketClass.getStatus())) {
                                            allTicketsValid = false;
                                            return "优惠券：含有失效状态的优惠券，不支持促销赠券";
                                        } else if (!"aftershopping".equals(ticketClass.getEffMode())
                                            && null != ticketClass.getEndTime() && ticketItem.getEndTime()
                                                    .before(Global.getCurrentDateTime())) {
                                            allTicketsValid = false;
                                            return "优惠券：使用时间已经过期，不支持促销赠券";
                                        }
                                    } else {
                                        allTicketsValid = false;
                                        break;
                                    }
                                }
                            }
                            if (allTicketsValid) {
                                // An id is added only if the built string does not already contain
                                // it, so repeated relations give one entry.
                                if (ticketClassIds.indexOf(rela.getTicketClassId()) < 0) {
                                        ticketClassIds = ticketClassIds.append(rela.getTicketClassId());
                                        ticketClassIds = ticketClassIds.append(",");
                                }
                            } else {
                                return "优惠券：使用时间已经过期，不支持促销用券";
                            }
                        }else {
                            GoodsTicketClassify ticketClass = ticketClassMapS.get(rela.getTicketClassId());
                            if (null == ticketClass) {
                                    return "赠送的优惠券已失效，定义不存在，不支持促销赠券";
                            } else if (!"checked".equals(ticketClass.getStatus())) {
                                    return "赠送的优惠券已失效，状态不正确，不支持促销赠券";
                            } else if (null != ticketClass.getEndTime()
                                       && ticketClass.getEndTime().before(Global.getCurrentDateTime())) {
                                    return "赠送的优惠券已失效，已经过期，不支持促销赠券";
                            } else {
                                if (ticketClassIds.indexOf(rela.getTicketClassId()) < 0) {
                                    ticketClassIds = ticketClassIds.append(rela.getTicketClassId()) ;
                                    ticketClassIds = ticketClassIds.append(",");
                                }
                            }
                        }
                    }
                    // This drops the trailing comma, so "A,B," becomes "A,B". A null return means
                    // the promotion may proceed.
                    if (!StringUtils.isNullOrEmpty(ticketClassIds.toString())) {
                        String ticketClassId = ticketClassIds.deleteCharAt(ticketClassIds.length()-1).toString();
                        chooseitem.setTicketClassId(ticketClassId);
                        return null;
                    }
                }

                // 检测会员使用优惠券
                List<GoodsTicket> ticketList = new ArrayList<GoodsTicket>();
                GoodsTicketRel useCond = new GoodsTicketRel();
                useCond.setPromotionId(choosePromtionId);
                useCond.setTicketType("U");
                List<GoodsTicketRel> useList = GoodsTicketService.queryTicketRel(mySqlconn,useCond);
                if (null != useList && !useList.isEmpty()) {
                    for(GoodsTicketRel use:useList) {
                        // For each used class, only the member's digital tickets with status "01"
                        // are collected.
                        GoodsTicket cond = new GoodsTicket();
                        cond.setMemberId(salesInfo.getMemberId());
                        cond.setIsDigital("1");
                        cond.setStatus("01");
                        cond.setClassId(use.getTicketClassId());
                        List<GoodsTicket> tickets = GoodsTicketService.queryMemberTickets(mySqlconn,cond);
                        if (null != tickets && !tickets.isEmpty()) {
                            ticketList.addAll(tickets);
                        }
                    }
                }
                // Every send relation above either returns a message or adds an id and then
                // returns, so relaList is always empty here. The check rejects only when the
                // member also holds no matching ticket.
                if ((null == relaList || relaList.isEmpty())
                        && (null == ticketList || ticketList.isEmpty())) {
                    return "当前会员无此促销使用的券，无法参与促销";
                }
                if (null != ticketList && !ticketList.isEmpty()) {
                    // At most dNum tickets are taken. When the promotion sets no dNum, one ticket
                    // is taken.
                    Long dNum = 1L;
                    if (null != chooseitem.getDNum()) {
                        dNum = chooseitem.getDNum();
                    }
                    StringBuilder ticketIds = new StringBuilder("");
                    // useNum starts at 1, so if it is still 1 after the loop, no ticket was inside
                    // its start and end window. Example: dNum 2 and three valid tickets give
                    // "t1,t2" and leave useNum at 3.
                    long useNum = 1;
                    for (GoodsTicket tItem : ticketList) {
                        if (((null != tItem.getStartTime() && Global.getCurrentDateTime().before(tItem.getStartTime())) ||
                                null != tItem.getEndTime() && Global.getCurrentDateTime().after(tItem.getEndTime()))) {
                            continue;
                        }
                        if (useNum <= dNum) {
                            ticketIds = ticketIds.append(tItem.getId());
                            ticketIds = ticketIds.append(",");
                            useNum++;
                        } else {
                            break;
                        }
                    }
                    if (useNum == 1) {
                        return ticketList.get(0).getName() + "优惠券：使用时间已经过期，不支持促销用券";
                    } else {
                        if (null != ticketIds.toString()) {
                            String ticketId = ticketIds.deleteCharAt(ticketIds.length()-1).toString();
                            chooseitem.setTicketId(ticketId);
                        }
                    }
                } else {
                    return "该会员没有领取满足条件电子券，不能参与用券促销";
                }
            } catch (Exception e) {
                LOG.error("促销赠券校验失败：", e);
            } finally {
                // This runs on every return path above, so the connection is closed even after an
                // early rejection.
                try {
                    DbUtils.close(mySqlconn);
                } catch (Exception e) {
                    LOG.error("关闭数据库连接失败：", e);
                }
            }
            return null;
        }
    
  
    /**
     * 将选中的优惠按带券、积分抵扣、其它的顺序放入暂存列表，未选中的优惠放入未选中列表
     */
    private static void sortPromotionList(List<PromotionSelectPojo> promotionList,List<PromotionSelectPojo> promotionNotSelectList, List<PromotionSelectPojo> promotionSelectListTemp) throws SQLException {
            List<PromotionSelectPojo> tempList1 = new ArrayList<PromotionSelectPojo>();
            List<PromotionSelectPojo> tempList2 = new ArrayList<PromotionSelectPojo>();
            List<PromotionSelectPojo> tempList3 = new ArrayList<PromotionSelectPojo>();
            for (PromotionSelectPojo proItem : promotionList) {
            	// Every promotion is reset to not selectable. Only checked ones get setPromDetail
            	// and are sorted into a bucket.
            	proItem.setSelectAbleFlag(false);
            	//如果优惠选中，根据优惠类别进行相应的分类，主要针对于优惠券和积分抵扣
            	if(proItem.isRealChecked()) {
            		setPromDetail(proItem);
            		
            		if(containsCharFlag(proItem.getFunctions(),",","1")){//带有券
            			tempList1.add(proItem);
            		}else if("10".equals(proItem.getPromotionType()) || 
            				"25".equals(proItem.getPromotionType()) || 
            						"14".equals(proItem.getPromotionType()) || 
            								"15".equals(proItem.getPromotionType())){//带有积分抵扣
            			tempList2.add(proItem);
            		}else {//其它
            			tempList3.add(proItem);
            		}
            	}else if(!proItem.isRealChecked()) {
            		promotionNotSelectList.add(proItem);
            	}
            }
            // Results are appended to the caller's list without clearing it. Ticket promotions
            // come first, then point deductions, then the rest.
            promotionSelectListTemp.addAll(tempList1);
            promotionSelectListTemp.addAll(tempList2);
            promotionSelectListTemp.addAll(tempList3);
    }
}
