package com.belbelio.pos.supermember;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @description: (超级会员util)
 **/
public class MsSuperMemberUtil {


    private static Logger LOG = LogManager.getLogger(MsSuperMemberUtil.class);

    /**
     * 超级会员检查可办理的超级会员实例
     * @param superMemberSalesType sale办理超级会员 manualRenew手动续费
     * @param memberId 会员id
     * @return 检查结果的JSON
     */
    public static String checkSuperMemberBuy(String superMemberSalesType, String memberId) {
        Connection connMysql = null;
        try {
            connMysql = DataBaseHelper.getMysqlConn();
            MsMemberDef msMember = DataBaseHelper.queryOne(connMysql, MsMemberDef.class, "msmemberById.query", new Object[]{memberId});
            if (null == msMember) {
                return JSON.toJSONString(JsonResultFactory.error("会员信息不存在！"));
            }
            //处理返回的数据
            Map<String, Object> map = new HashMap<>();
            List<MsSuperMemberInstance> instanceValid;
            if ("sale".equals(superMemberSalesType)) {
                // The duplicate check runs only when the POS property is exactly "true". If it is
                // missing it defaults to "false", so repeat sales are allowed.
                boolean isOpenFlag = "true".equals(Global.getPosProperties("pos.supermember.notduplicate", "false"));
                if (isOpenFlag) {
                    //新会员办理超级会员查超级会员表是否存在该记录,如存在且有效 不允许办理
                    instanceValid = DataBaseHelper.queryAll(connMysql, MsSuperMemberInstance.class, "msSuperMemberInstanceValid.query", new Object[]{memberId});
                    // A null or empty result means the member has no valid instance, so the sale
                    // goes ahead.
                    if (instanceValid != null && !instanceValid.isEmpty()) {
                            return JSON.toJSONString(JsonResultFactory.error("该会员已经办理过超级会员,请勿重复办理！"));
                    }
                }
            }

            // Any type other than "sale" or "manualRenew" skips both checks and returns success.
            if ("manualRenew".equals(superMemberSalesType)) {
                String ret = verifyBuySuperMember(msMember, connMysql);
                // Only "Y" permits renewal. Any other returned string becomes the error message.
                if (!"Y".equals(ret)) {
                    return JSON.toJSONString(JsonResultFactory.error(ret));
                }
            }
            map.put("msMember", msMember);
            return JSON.toJSONString(JsonResultFactory.success("检查会员是否已经办理过超级会员成功", map));

        } catch (Exception e) {
            LOG.error("检查会员是否已经办理过超级会员失败：", e);
            try {
                DbUtils.close(connMysql);
                return JSON.toJSONString(JsonResultFactory.error("检查会员是否已经办理过超级会员失败:" + e.getMessage()));
            } catch (SQLException e1) {
                LOG.error("关闭数据库连接失败：", e1);
                return JSON.toJSONString(JsonResultFactory.error("检查会员是否已经办理过超级会员失败"));
            }
        }finally {
            try {
                DbUtils.close(connMysql);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 插入超级会员权益赠送错误日志信息
     */
    public static void superSendFailLog(Connection connMysql,Map<String,String> superMemberMap,String errorLog) {
        try {
            User currentUser = (User) Global.getContext("currentUser");
            String id = SnowIdUtils.uniqueLong();
            List<Object> failLog = new ArrayList<Object>();
            // The order of these values must match the placeholders of msSuperSendFailLog.insert.
            failLog.add(id);
            failLog.add(superMemberMap.get("salesNo"));
            failLog.add(superMemberMap.get("memberId"));
            failLog.add(superMemberMap.get("superMemberInstanceId"));
            failLog.add("1");
            // Error text is cut to 256 characters. For example, a 300-character message keeps
            // characters 0 to 255.
            if (errorLog.length() > 256) {
                failLog.add(errorLog.substring(0, 256));
            } else {
                failLog.add(errorLog);
            }
            failLog.add(superMemberMap.get("type"));
            failLog.add(superMemberMap.get("sendServiceCardFlag"));
            failLog.add(superMemberMap.get("sendCardEffectFlag"));
            failLog.add("0");
            // A missing current user throws here. The catch below swallows it, and no row is
            // saved.
            failLog.add(currentUser.getId());
            failLog.add(currentUser.getId());
            DataBaseHelper.save(connMysql, "msSuperSendFailLog.insert", failLog.toArray());
        } catch (Exception e) {
            // The map is logged so the failed record's data can still be recovered.
            LOG.error("保存超级会员权益赠送失败日志异常:{}", superMemberMap);
            LOG.error("保存超级会员权益赠送失败日志异常:", e);
        }
    }
}
