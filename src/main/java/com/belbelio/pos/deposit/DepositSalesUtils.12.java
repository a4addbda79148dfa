package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.pojo.BusinessGroupPojo;
import com.belbelio.pos.deposit.pojo.BusinessGroupShopPojo;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.login.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class DepositSalesUtils {

    private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

    public static String getNowMinTime () {
        try {
            String minDate = getDepositMinTime ();
            Map<String, Object> map = new HashMap<String, Object>();
            // With no limit configured, minTime is left out of the map instead of being set to
            // null.
            if (!StringUtils.isNullOrEmpty (minDate)) {
                map.put("minTime",minDate);
            }
            return  JSON.toJSONString (JsonResultFactory.success ("销售单寄存时间限制获取成功", map)) ;
        } catch (Exception e) {
            LOG.error ("销售单寄存时间限制获取失败",e);
            return JSON.toJSONString (JsonResultFactory.error ("销售单寄存时间限制获取失败"));
        }

    }

    public static String getDepositMinTime(){
        String limitDateNum = Global.getPosProperties ("pos.depositSales.dateNum", "");
        Date currentDate = null;
        if (!StringUtils.isNullOrEmpty (limitDateNum)) {
            // "0" limits deposits to today. A number N goes back N days from now. An empty setting
            // means no limit and returns null.
            if("0".equals (limitDateNum)){
                currentDate = Global.formatString2Date (Global.getCurDateTime (), "yyyy-MM-dd");
            } else {
                Calendar rightNow = Calendar.getInstance ();
                // A non-numeric setting throws here. getNowMinTime turns that into an error
                // result.
                int tempDay = Integer.parseInt (limitDateNum);
                rightNow.add (Calendar.DATE, - tempDay);
                currentDate = new java.sql.Date (rightNow.getTimeInMillis ());
            }
        }

        if (null != currentDate) {
            SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd");
            String minDate = format.format(currentDate);
            return minDate;
        }
        return null;
    }

    public static String getDepositNowMinTime(){
        try {
            // This defaults to 7 days, unlike the deposit limit, which has no default. "0" gives
            // today's date.
            String limitDateNum = Global.getPosProperties ("pos.deposit.takeOut.dateNum", "7");
            Date currentDate = null;
            if (!StringUtils.isNullOrEmpty (limitDateNum)) {
                Calendar rightNow = Calendar.getInstance ();
                int tempDay = Integer.parseInt (limitDateNum);
                rightNow.add (Calendar.DATE, -tempDay);
                currentDate = new java.sql.Date (rightNow.getTimeInMillis ());
            }
            Map<String, Object> map = new HashMap<String, Object>();
            if (null != currentDate) {
                SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd");
                String minDate = format.format(currentDate);
                map.put("minTime",minDate);
            }
            return JSON.toJSONString (JsonResultFactory.success ("销售单提取时间限制获取成功", map));
        } catch (Exception e) {
            e.printStackTrace ();
            return JSON.toJSONString (JsonResultFactory.error ("销售单提取时间限制获取失败"));
        }
    }


    /**
     * 更新寄存单支付状态
     *
     * @param salesNo      寄存单号
     */
    public static String updateDepositPayStatus(String salesNo, Connection myqldbConn) {
        try {
            // The caller owns the connection and its transaction, so it is not closed here.
            // Failures come back as an error result, not an exception, so the caller must check
            // the result.
            DataBaseHelper.update (myqldbConn,"goodssalesdeposit.updateDepositPayStatus", salesNo);
            return JSON.toJSONString (JsonResultFactory.success ("更新状态成功"));
        } catch (Exception e) {
            LOG.error ("寄存单支付状态修改失败", e);
            return JSON.toJSONString (JsonResultFactory.error ("寄存单支付状态修改失败"));
        }

    }

    /**
     * 校验寄存取货信用账本余额
     */
    public static String queryDepositCreditBookMoney(String memberId,
                                                     String salesGoodsListJson){
        Connection myqldbConn = null;
        String retInf = "";
        try {
            myqldbConn = DataBaseHelper.getMysqlConn ();
            List<GoodsSalesDepositDetail> salesGoodsList = JSON.parseArray (salesGoodsListJson, GoodsSalesDepositDetail.class);
            Long currentPickMoney = 0L;
            //计算当前提取商品所需扣除信用账本金额
            for (GoodsSalesDepositDetail detail : salesGoodsList){
                Long pickInNumber = detail.getPickInNumber ();
                // A missing pick count counts as zero, so that line adds nothing to the total.
                if (null == pickInNumber) pickInNumber = 0L;
                currentPickMoney = currentPickMoney + (pickInNumber*detail.getDealPrice ());
            }

            //获取所有寄存单不能提取的金额
            BigDecimal noPickDecimal = (BigDecimal) DataBaseHelper.queryOneColumn (myqldbConn, "DepositGoodsalesPick.noPick", memberId);
            LOG.error ("noPick:{}", noPickDecimal);
            // With nothing unpickable there is nothing to check. Returning inside try still closes
            // the connection in finally.
            if (null == noPickDecimal || 0 == noPickDecimal.longValue ()) {
                return JSON.toJSONString (JsonResultFactory.success ());
            }
            Long noPick = noPickDecimal.longValue ();
            //查询信用账本已用金额
            BigDecimal creditBookUsedMoneyObj = (BigDecimal) DataBaseHelper.queryOneColumn (myqldbConn, "query.creditBook.usedMoney", memberId);
            LOG.error ("creditBookUsedMoneyObj:{}", creditBookUsedMoneyObj);
            // With no credit-book debt, any pickup passes.
            if (null == creditBookUsedMoneyObj || creditBookUsedMoneyObj.longValue () == 0L) {
                return JSON.toJSONString (JsonResultFactory.success ());
            }
            Long creditBookUsedMoney = creditBookUsedMoneyObj.longValue ();
            // Pickup is allowed as long as the value still held after this pickup covers the
            // credit-book debt.
            if ((noPick - currentPickMoney) >= creditBookUsedMoney) {
                return JSON.toJSONString (JsonResultFactory.success ());
            }
            // Amounts are stored in units of 1/10000 yuan. For example, used 40000, noPick 50000
            // and current pick 20000 gives 30000 < 40000, so the message shows 4.0 owed and 1.0 to
            // recharge.
            BigDecimal usedMoney = new BigDecimal (creditBookUsedMoney).divide (new BigDecimal (10000), 2, RoundingMode.HALF_UP);
            // This difference is always negative here because the check above failed, so abs()
            // turns it into the shortfall.
            BigDecimal needRetMoney = new BigDecimal ((noPick - creditBookUsedMoney - currentPickMoney)).divide (new BigDecimal (10000), 2, RoundingMode.HALF_UP);
            retInf= "当前会员信用账本欠款" + usedMoney.doubleValue () + "元,需充值" + needRetMoney.abs ().doubleValue () +  "元才能完成提货";

            return JSON.toJSONString (JsonResultFactory.error (retInf));
        } catch (Exception e) {
            LOG.error ("寄存取货校验信用账本额度失败",e);
            return JSON.toJSONString (JsonResultFactory.error ("寄存取货校验信用账本额度失败!请联系管理员"));
        } finally {
            if (null != myqldbConn) {
                try {
                    DbUtils.close (myqldbConn);
                } catch (Exception e) {
                    e.printStackTrace ();
                }
            }
        }

    }

    /**
     * 查询此销售单上一次提货的商品信息
     */
    public static String queryLastPickSalesDetailBySalesNo(String salesNo) {
        Connection conn = null;
        try {
            // This is checked before a connection is opened. DbUtils.close in finally ignores a
            // null connection.
            if (null == salesNo) {
                return JSON.toJSONString (JsonResultFactory.error ("寄存单号为空"));
            }
            conn = DataBaseHelper.getMysqlConn ();
            Map<String, Object> map = new HashMap<String, Object> ();
            // The sales number is passed twice to fill both placeholders of the query.
            List<GoodsSalesDepositPick> goodsSalesDepositPickList = DataBaseHelper.queryAll (conn, GoodsSalesDepositPick.class, "DepositGoodsalesPick.queryLast", salesNo, salesNo);
            if (goodsSalesDepositPickList != null && !goodsSalesDepositPickList.isEmpty ()) {
                map.put ("goodsSalesPick", goodsSalesDepositPickList);
            } else {
                // An empty list is sent instead of nothing, so the result always carries a
                // goodsSalesPick array.
                map.put ("goodsSalesPick", new ArrayList<>());
            }
            return JSON.toJSONString (JsonResultFactory.success ("查询最近一次提货详情成功", map));
        } catch (Exception e) {
            LOG.error ("查询最近一次提货详情失败：", e);
            return JSON.toJSONString (JsonResultFactory.error ("查询最近一次提货详情失败"));
        } finally {
            try {
                DbUtils.close (conn);
            } catch (SQLException e) {
                LOG.error ("关闭数据库连接失败：", e);
            }
        }
    }
    /**
     * 寄存取货指定门店分组查询
     */
    public static String selectPickShopGroupList(){
        Connection myqldbConn = null;
        try {
            // Groups are only queried online, so the offline case fails before a connection is
            // opened.
            if (!Global.networkCheck ()) {
                return JSON.toJSONString (JsonResultFactory.error ("网络异常，请检查网络，获取寄存取货指定门店分组需要在联网下查询！"));
            }
            myqldbConn = DataBaseHelper.getMysqlConn ();
            List<BusinessGroupPojo> groupList = DataBaseHelper.queryAll (myqldbConn, BusinessGroupPojo.class, "sysBusinessGroup.query");
            if (CommonUtils.isNotEmptyForList (groupList)) {
                //获取当前门店所在分组
                User currentUser = (User) Global.getContext ("currentUser");
                List<BusinessGroupShopPojo> groupShopList = DataBaseHelper.queryAll (myqldbConn, BusinessGroupShopPojo.class, "sysBusinessGroupShop.queryGroup", currentUser.getOfficeId ());
                for (BusinessGroupPojo groupPojo : groupList) {
                    for (BusinessGroupShopPojo groupShopPojo : groupShopList) {
                        // A group is preselected when the current shop belongs to it. One match is
                        // enough, so the scan stops there.
                        if (groupPojo.getId ().equals (groupShopPojo.getGroupId ())) {
                            groupPojo.setDefaultSelect (true);
                            break;
                        }
                    }
                }
            }
            // History groups are loaded even when the group list is empty.
            List<BusinessGroupPojo> groupHistoryList = DataBaseHelper.queryAll (myqldbConn, BusinessGroupPojo.class, "sysBusinessGroup.queryHistory");
            Map<String, Object> map = new HashMap<String, Object> ();
            map.put ("groupList",groupList);
            map.put ("groupHistoryList",groupHistoryList);
            return JSON.toJSONString (JsonResultFactory.success ("获取寄存取货指定门店分组成功",map));
        } catch (Exception e) {
            LOG.error ("获取寄存取货指定门店分组失败",e);
            return JSON.toJSONString (JsonResultFactory.error ("获取寄存取货指定门店分组失败!"));
        } finally {
            DataBaseHelper.closeWithoutException (myqldbConn);
        }
    }

    /**
     * Exceptions are thrown to the caller, which owns the connection and decides on commit or
     * rollback.
     */
    private static void saveGoodsDepositPickExtendInfo(Connection mysqlConn, String salesId, String orderType,String date, List<GoodsSalesDetailExtend> detailExtendList) throws Exception{
        User currentUser = (User) Global.getContext ("currentUser");
        List<Object> goodsDepositPickExtend =new ArrayList<>();
        // The header id links every detail row below through column 1.
        String id = "GD"+ PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 3);
        // The order of these ten values must match the placeholders of
        // goodsDepositPickExtend.insert.
        goodsDepositPickExtend.add(id);
        goodsDepositPickExtend.add(salesId);
        goodsDepositPickExtend.add(orderType);
        goodsDepositPickExtend.add("0");
        goodsDepositPickExtend.add(currentUser.getId());
        goodsDepositPickExtend.add(date);
        goodsDepositPickExtend.add(currentUser.getId());
        goodsDepositPickExtend.add(date);
        goodsDepositPickExtend.add(null);
        goodsDepositPickExtend.add("0");
        DataBaseHelper.save(mysqlConn,"goodsDepositPickExtend.insert",goodsDepositPickExtend.toArray());
        int extendSize = detailExtendList.size();
        // Each row has 13 values in the column order of goodsDepositPickExtendDetail.insert.
        Object[][] goodsDepositPickExtendArray =new Object[extendSize][13];
        int ii = 0;
        for (GoodsSalesDetailExtend depositDetail : detailExtendList) {
            // The loop index is appended so ids generated within the same millisecond stay
            // distinct within one batch.
            String detailId = "DE"+ PosUtils.getPosRandom("yyyyMMddHHmmssSSS", 2)+ii;
            goodsDepositPickExtendArray[ii][0]=detailId;
            goodsDepositPickExtendArray[ii][1]=id;
            goodsDepositPickExtendArray[ii][2]=salesId;
            goodsDepositPickExtendArray[ii][3]=depositDetail.getSalesDetailId();
            goodsDepositPickExtendArray[ii][4]=depositDetail.getId();
            goodsDepositPickExtendArray[ii][5]=depositDetail.getGoodsId();
            goodsDepositPickExtendArray[ii][6]=depositDetail.getPickId();
            goodsDepositPickExtendArray[ii][7]=currentUser.getId();
            goodsDepositPickExtendArray[ii][8]=date;
            goodsDepositPickExtendArray[ii][9]=currentUser.getId();
            goodsDepositPickExtendArray[ii][10]=date;
            goodsDepositPickExtendArray[ii][11]=null;
            goodsDepositPickExtendArray[ii][12]="0";
            ii++;
        }
        DataBaseHelper.batchSave(mysqlConn,"goodsDepositPickExtendDetail.insert",goodsDepositPickExtendArray);
    }


}
