package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsTicketService {

    private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

    private static final Map<String, List<GoodsTicketRel>> promTicketRelMap = new HashMap<>();  //促销券与券种表关联关系

    public static final Map<String, GoodsTicketClassify> tickClassMap = new HashMap<>();       //券定义表
    public static final Map<String, GoodsTicketPackage> tickPackageMap = new HashMap<>();      //券包信息

    private static final Map<String, List<GoodsTicketRel>> packTicketRelMap = new HashMap<>(); //券包关联券信息

    /**
     * 功能描述: 用券短信
     *
     * @param ticketIds
     * @param memberId
     * @param busiType
     * @return
     */
    public static String useTicketSms(String ticketIds, String memberId, String busiType) {
        Connection myqldbConn = null;
        try {
            if (StringUtils.isNullOrEmpty(ticketIds)) {
                LOG.error("用券短信:券号不能为空");
                return JSON.toJSONString(JsonResultFactory.error("券号不能为空！"));
            }
            if (!Global.networkCheck()) {
                LOG.error("用券短信:当前网络状态异常，请检查网络！" + ticketIds);
                return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
            }
            myqldbConn = DataBaseHelper.getMysqlConn();
            //连接远程服务器失败
            if (myqldbConn == null) {
                LOG.error("用券短信:获取远程数据连接失败！" + ticketIds);
                return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
            }
            String ticketIdsCond = "";
            String[] ticketIdsArray = ticketIds.split(",");
            if (ticketIdsArray == null) {
                LOG.error("用券短信:券号不能为空");
                return JSON.toJSONString(JsonResultFactory.error("券号不能为空！"));
            }
            for (int i = 0; i < ticketIdsArray.length; i++) {
                if (!StringUtils.isNullOrEmpty(ticketIdsArray[i])) {
                    // 转义券号中的引号和反斜杠，防止拼接SQL被注入
                    ticketIdsCond += "'" + ticketIdsArray[i].replace("\\", "\\\\").replace("'", "''") + "',";
                }
            }
            ticketIdsCond = "(" + ticketIdsCond.substring(0, ticketIdsCond.length() - 1) + ")";
            String sql = DataBaseHelper.getSql("MemberUseTickets.query");
            sql = sql.replace("{0}", ticketIdsCond);
            List<GoodsTicket> goodsTickets = DataBaseHelper.queryAll(myqldbConn, GoodsTicket.class, sql, new Object[]{memberId, "02"});
            if (goodsTickets != null && !goodsTickets.isEmpty()) {
                CommonUtils.posNotice4Ticket("member.use.notification", "use", goodsTickets);
            }
            myqldbConn.commit();
            return JSON.toJSONString(JsonResultFactory.success("用券短信成功"));
        } catch (Exception e) {
            try {
                myqldbConn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            LOG.error("用券短信失败", e);
            return JSON.toJSONString(JsonResultFactory.error("用券短信失败"));
        } finally {
            try {
                DbUtils.close(myqldbConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 功能描述: 券短信，按通知类型发券短信或用券短信
     *
     * @param memberId
     * @param busiType
     * @param noticeType
     * @param dataParams
     * @return
     */
    public static String memberTicket(String memberId, String busiType, String noticeType, String dataParams) {
        if ("send".equals(noticeType)) {
            return GoodsTicketService.sendTicketSms(dataParams, memberId, busiType);
        } else if ("use".equals(noticeType)) {
            return GoodsTicketService.useTicketSms(dataParams, memberId, busiType);
        }
        LOG.error("券短信入参错误");
        return JSON.toJSONString(JsonResultFactory.error("券短信入参错误！"));

    }

    /**
     * 更新优惠券记录表
     *
     * @param ticket 券记录对象
     * @param conn   连接
     * @throws SQLException SQL异常
     */
    public static void updateTicket(GoodsTicket ticket, Connection conn) throws SQLException {
        DataBaseHelper.update(conn, "GoodsTicket.updateTicket",
                ticket.getStatus(),
                ticket.getUsedTime(),
                ticket.getMemberId(),
                ticket.getMoney(),
                ticket.getExField9(),
                ticket.getId());
    }

    /**
     * 功能描述: 根据ticketId去券定义中查询对应的券信息
     *
     * @param ticketId
     * @return
     */
    public static GoodsTicketClassify getTicketClassById(String ticketId) {
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            GoodsTicketClassify ticketClass = DataBaseHelper.queryOne(mysqlConn, GoodsTicketClassify.class, "query.goodsTicketClassifyByTicketId", new Object[]{ticketId});
            return ticketClass;
        } catch (Exception e) {
            LOG.error("查询券定义失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    /**
     * 功能描述: 根据指定券id查询券信息，不使用缓存
     *
     * @param ticketIds
     * @return
     */
    public static List<GoodsTicket> findGoodsTicketByIds(String ticketIds) {
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            String sql = DataBaseHelper.getSql("findGoodsTicketById.query");
            sql = sql.replace("{0}", ticketIds);
            List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, sql);
            return goodsTicketList;
        } catch (Exception e) {
            LOG.error("查询优惠券失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }


    public static List<GoodsTicket> queryMemberSendTickets(String memberId, String sendSalesId) {
        Connection mysqlConn = null;
        try {
            mysqlConn = DataBaseHelper.getMysqlConn();
            List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "MemberSendTickets.query", new Object[]{memberId, sendSalesId, "01", "04"});
            return goodsSendTicketList;
        } catch (Exception e) {
            LOG.error("查询优惠券失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

    /**
     * 功能描述: 查询促销券的券种关联关系表,带缓存
     *
     * @param promotionId
     * @return
     */
    public static List<GoodsTicketRel> queryPromTicketRelWithCache(Connection mySqlconn, String promotionId, String ticketType) {
        try {
            String cacheKey = promotionId + "##" + ticketType;
            List<GoodsTicketRel> ticketRelList = promTicketRelMap.get(cacheKey);
            if (CollectionUtils.isNotEmpty(ticketRelList)) {
                Long cachedTime = ticketRelList.get(0).getObjectCreateTime();
                if ((System.currentTimeMillis() - cachedTime) <= (2 * 60 * 1000)) {
                    return ticketRelList;
                } else {
                    promTicketRelMap.remove(cacheKey);
                }
            }
            ticketRelList = DataBaseHelper.queryAll(mySqlconn, GoodsTicketRel.class, "GoodsTicketRela.query", promotionId, "S");
            promTicketRelMap.put(cacheKey, ticketRelList);
            return ticketRelList;
        } catch (SQLException e) {
            LOG.error("查询促销券关系失败：", e);
        } catch (Exception e) {
            LOG.error("查询促销券关系失败：", e);
        }
        return Collections.emptyList();
    }

    /**
     * 功能描述: 查询促销券的券种关联关系表,带缓存
     *
     * @param promotionId
     * @param ticketClassId
     * @param ticketType
     * @return
     */
    public static List<GoodsTicketRel> queryPromTicketRelWithCache(Connection mySqlconn, String promotionId, String ticketClassId, String ticketType) {
        return queryPromTicketRelWithCache(mySqlconn, promotionId, ticketType).stream().filter(rela -> rela.getTicketClassId().equals(ticketClassId)).collect(Collectors.toList());
    }

    /**
     * 查询券名称信息
     *
     * @param mySqlconn
     * @param idList
     * @return
     */
    public static Map<String, GoodsTicketClassify> queryTicketClassMapWithCache(Connection mySqlconn, List<String> idList) {
        return queryTicketClassListWithCache(mySqlconn, idList).stream().collect(Collectors.toMap(GoodsTicketClassify::getId, v -> v));
    }

    /**
     * 优先缓存获取，通过id获取券定义信息
     *
     * @param mySqlconn
     * @param ticketClassId
     * @return
     */
    public static GoodsTicketClassify queryTicketClassInfoByIdCache(Connection mySqlconn, String ticketClassId) {
        return queryTicketClassListWithCache(mySqlconn, Arrays.asList(ticketClassId)).stream().findFirst().orElse(null);
    }

    /**
     * 查询券定义对象列表,优先缓存获取
     *
     * @param mySqlconn
     * @param idList
     * @return
     */
    private static List<GoodsTicketClassify> queryTicketClassListWithCache(Connection mySqlconn, List<String> idList) {
        if (CollectionUtils.isEmpty(idList)) {
            return Collections.emptyList();
        }
        List<GoodsTicketClassify> goodsTicketClassifyList = new ArrayList<>();
        List<String> notInCacheIds = new ArrayList<>();
        // 优先获取缓存中的券定义信息
        for (String id : idList) {
            GoodsTicketClassify classify = getTicketClassFromCache(id);
            if (classify == null) {
                notInCacheIds.add(id);
            } else {
                goodsTicketClassifyList.add(classify);
            }
        }
        // 将缓存中未查到的券定义信息列表重新查询出来，并更新缓存
        if (CollectionUtils.isNotEmpty(notInCacheIds)) {
            String ticketClassIds = CommonUtils.listToStrSplitByDot(notInCacheIds);
            List<GoodsTicketClassify> classifyList = GoodsTicketService.batchQueryTicketClassInfoById(mySqlconn, ticketClassIds);
            if (CollectionUtils.isNotEmpty(classifyList)) {
                for (GoodsTicketClassify classify : classifyList) {
                    tickClassMap.put(classify.getId(), classify);
                }
                goodsTicketClassifyList.addAll(classifyList);
            }
        }
        return goodsTicketClassifyList;
    }

    /**
     * 从缓存中获取一个券定义信息
     *
     * @param ticketClassId
     * @return
     */
    private static GoodsTicketClassify getTicketClassFromCache(String ticketClassId) {
        GoodsTicketClassify classify = tickClassMap.get(ticketClassId);
        if (classify == null) {
            return null;
        }
        //超过2分钟删除券定义信息缓存
        if ((System.currentTimeMillis() - classify.getObjectCreateTime()) > (2 * 60 * 1000)) {
            tickClassMap.remove(ticketClassId);
            return null;
        }
        return (GoodsTicketClassify) PosUtils.deepClone(classify);
    }

    /**
     * 从缓存中获取一个券包信息
     *
     * @param packId
     * @return
     */
    private static GoodsTicketPackage getTicketPackageFromCache(String packId) {
        GoodsTicketPackage pack = tickPackageMap.get(packId);
        if (pack == null) {
            return null;
        }
        //超过2分钟删除券包信息缓存
        if ((System.currentTimeMillis() - pack.getObjectCreateTime()) > (2 * 60 * 1000)) {
            tickPackageMap.remove(packId);
            return null;
        }
        return pack;
    }

    /**
     * 优先缓存获取，通过id获取券包信息
     *
     * @param mySqlConn
     * @param packId
     * @return
     */
    public static GoodsTicketPackage queryTicketPackageInfoByIdCache(Connection mySqlConn, String packId) {
        try {
            GoodsTicketPackage goodsTicketPackage = getTicketPackageFromCache(packId);
            if (goodsTicketPackage != null) {
                return goodsTicketPackage;
            }
            goodsTicketPackage = DataBaseHelper.queryOne(mySqlConn, GoodsTicketPackage.class, "GoodsTicketPackageById.query", new Object[]{packId});
            tickPackageMap.put(packId, goodsTicketPackage);
            return goodsTicketPackage;
        } catch (SQLException e) {
            LOG.error("查询券包信息失败：", e);
        } catch (Exception e) {
            LOG.error("查询券包信息失败：", e);
        }
        return null;
    }

    /**
     * 从缓存中，查询券包详情
     *
     * @param packId
     * @return
     */
    private static List<GoodsTicketRel> queryPackageTicketRDetailFromCache(String packId) {
        List<GoodsTicketRel> goodsTicketRels = packTicketRelMap.get(packId);
        if (CollectionUtils.isEmpty(goodsTicketRels)) {
            return Collections.emptyList();
        }
        //超过2分钟删除券包关联券信息缓存
        if ((System.currentTimeMillis() - goodsTicketRels.get(0).getObjectCreateTime()) > (2 * 60 * 1000)) {
            packTicketRelMap.remove(packId);
            return Collections.emptyList();
        }
        return goodsTicketRels;
    }


    /**
     * 功能描述: 优先缓存，查询券包中的对应的券信息
     *
     * @param packageId
     * @return
     */
    public static List<GoodsTicketRel> queryPackageTicketRDetailCache(Connection mySqlconn, String packageId) {
        try {
            if (StringUtils.isNullOrEmpty(packageId)) {
                return Collections.emptyList();
            }
            List<GoodsTicketRel> ticketRelList = queryPackageTicketRDetailFromCache(packageId);
            if (CollectionUtils.isEmpty(ticketRelList)) {
                ticketRelList = DataBaseHelper.queryAll(mySqlconn, GoodsTicketRel.class, "GoodsPackageTicketdetail.query", new Object[]{packageId});
                packTicketRelMap.put(packageId, ticketRelList);
            }
            return ticketRelList;
        } catch (SQLException e) {
            LOG.error("连接远程服务器失败,赠券失败！", e);
        } catch (Exception e1) {
            LOG.error("查询券码促销关联信息失败！", e1);
        }
        return Collections.emptyList();
    }

    /**
     * 功能描述:根据券id批量查询券码信息，按券id映射
     *
     * @param ticketIds
     * @return
     */
    public static Map<String, GoodsTicket> batchQueryTicketClassById(Connection mySqlConn, String ticketIds) {
        if (null == ticketIds) {
            return null;
        }
        try {
            String sql = DataBaseHelper.getSql("queryGoodsTicketByIds.queryClass");
            sql = sql.replace("{0}", ticketIds);
            List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, sql);
            if (goodsTicketList == null) {
                return null;
            } else {
                return goodsTicketList.stream().collect(Collectors.toMap(GoodsTicket::getId, e1 -> e1));
            }
        } catch (SQLException e) {
            LOG.error("查询券码信息失败：", e);
            return null;
        }
    }

}
