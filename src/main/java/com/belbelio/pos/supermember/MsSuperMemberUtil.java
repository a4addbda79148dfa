package com.belbelio.pos.supermember;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Builds JSON result strings for listing super member grades and checking repeat sign-ups, and
 * holds the payment type keys.
 */
public class MsSuperMemberUtil {
    public static final String MEMBERPAY = "memberpay";
    public static final String CARDPAY = "card_pay";
    public static final String CASH = "cash";
    private static Logger LOG = LogManager.getLogger(MsSuperMemberUtil.class);

    /**
     * 获取超级会员
     */
    public static String queryMsSupperMember() {
        Connection connMysql = null;

        try {
            String retMsg = Global.checkMachineDate();
            // Global.checkMachineDate returns "true" or an error message. Any other value is sent
            // back as the error, before a connection is opened.
            if (!"true".equals(retMsg)) {
                return JSON.toJSONString(JsonResultFactory.error(retMsg, null));
            }

            connMysql = DataBaseHelper.getMysqlConn();
            User currentUser = (User) Global.getContext("currentUser");
            //获取超级会员等级

            List<MsSuperMemberGrade> msSuperMemberGradeList = DataBaseHelper.queryAll(connMysql, MsSuperMemberGrade.class, "MsSuperMemberGrade.query", new Object[]{currentUser.getOfficeId()});

            if (msSuperMemberGradeList != null && msSuperMemberGradeList.size() > 0) {

                String sqlSpecial = DataBaseHelper.getSql("MsSuperMemberGrade.queryOfficeSpecial.byIds");

                // Null ids are dropped and the rest quoted and joined, so grade ids a and b give
                // 'a','b'. The next line wraps this as ('a','b') in place of {0} in the SQL text.
                String gradeIds = msSuperMemberGradeList.stream().map(MsSuperMemberGrade::getId).filter(Objects::nonNull).map(id -> "'".concat(id).concat("'")).collect(Collectors.joining(","));

                sqlSpecial = sqlSpecial.replace("{0}", '(' + gradeIds + ')');

                List<MsSuperMemberGrade> specialGradeList = DataBaseHelper.queryAll(connMysql, MsSuperMemberGrade.class, sqlSpecial, new Object[]{currentUser.getOfficeId()});

                String superGradeId = "";

                for (int i = 0; i < msSuperMemberGradeList.size(); i++) {

                    MsSuperMemberGrade msSuperMemberGrade = msSuperMemberGradeList.get(i);

                    String validTime = "";

                    if ("month".equals(msSuperMemberGrade.getValidateUnit())) {
                        validTime = "个月";
                    }

                    if ("day".equals(msSuperMemberGrade.getValidateUnit())) {
                        validTime = "天";
                    }

                    if ("year".equals(msSuperMemberGrade.getValidateUnit())) {
                        validTime = "年";
                    }

                    // The count and unit are joined for display, so count 3 with unit "month"
                    // gives "3个月". An unknown unit leaves only the count.
                    msSuperMemberGrade.setValidTime(msSuperMemberGrade.getValidateCount() + validTime);

                    superGradeId += "'" + msSuperMemberGrade.getId() + "',";


                    // A grade's price is replaced only when a special row has the same id and a
                    // non-null special price. Otherwise the ordinary grade price stays.
                    MsSuperMemberGrade specialGrade = specialGradeList.stream().filter(item -> msSuperMemberGrade.getId().equals(item.getId())).findFirst().orElse(null);

                    if (specialGrade != null && specialGrade.getGradeSpecialPrice() != null) {
                        msSuperMemberGrade.setGradePrice(specialGrade.getGradeSpecialPrice());
                    }
                }

                if (!StringUtils.isNullOrEmpty(superGradeId)) {
                    // The loop leaves a trailing comma, so "'a','b'," becomes "('a','b')" here
                    // before it replaces {0} in the reward query.
                    superGradeId = "(" + superGradeId.substring(0, superGradeId.length() - 1) + ")";

                    String sql = DataBaseHelper.getSql("supermember.rewardInfo.query");
                    sql = sql.replace("{0}", superGradeId);

                    List<MsSuperMemberReward> msSuperMemberRewardList = DataBaseHelper.queryAll(connMysql, MsSuperMemberReward.class, sql, new Object[]{});

                    if (msSuperMemberRewardList != null && msSuperMemberRewardList.size() > 0) {
                        for (int i = 0; i < msSuperMemberGradeList.size(); i++) {
                            for (MsSuperMemberReward item : msSuperMemberRewardList) {

                                // A reward is attached to each grade whose id equals its entityId.
                                // A reward that matches no grade is left out of the result.
                                if (msSuperMemberGradeList.get(i).getId().equals(item.getEntityId())) {
                                    msSuperMemberGradeList.get(i).getRewardList().add(item);
                                }
                            }
                        }

                    }
                }

                return JSON.toJSONString(JsonResultFactory.success("获取超级会员数据成功", msSuperMemberGradeList));
            } else {
                return JSON.toJSONString(JsonResultFactory.error("暂无超级会员数据"));
            }

        } catch (Exception e) {
            LOG.error("获取超级会员数据失败：", e);
            try {
                DbUtils.close(connMysql);
                return JSON.toJSONString(JsonResultFactory.error("获取超级会员数据失败:" + e.getMessage()));
            } catch (SQLException e1) {
                LOG.error("关闭数据库连接失败：", e1);
                return JSON.toJSONString(JsonResultFactory.error("获取超级会员数据失败"));
            }
        } finally {
            // This runs on every path, including early returns, so the connection is always
            // closed.
            try {
                DbUtils.close(connMysql);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 效验超级会员是否重复办理
     */
    public static String ValidMsSuperMemberInstance(String memberId) {
        Connection mysqlConn = null;

        try {
            if (mysqlConn == null) {
                mysqlConn = DataBaseHelper.getMysqlConn();
            }
            // The repeat check runs only when pos.supermember.notduplicate is "true". With the
            // default "false", every member passes.
            if ("true".equals(Global.getPosProperties("pos.supermember.notduplicate", "false"))) {
                List<MsSuperMemberInstance> instanceValid = DataBaseHelper.queryAll(mysqlConn, MsSuperMemberInstance.class, "msSuperMemberInstanceValid.query", new Object[]{memberId});

                // A null or empty result means the member has no existing instance.
                if (instanceValid == null || instanceValid.isEmpty()) {
                    return JSON.toJSONString(JsonResultFactory.success("超级会员重复校验成功"));
                }

                return JSON.toJSONString(JsonResultFactory.error("该会员已经办理过超级会员,请勿重复办理！"));
            } else {
                return JSON.toJSONString(JsonResultFactory.success("超级会员重复校验成功"));

            }
        } catch (Exception e) {
            LOG.error("超级会员重复校验失败：", e);
            try {
                mysqlConn.rollback();
                return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
            } catch (SQLException e1) {
                LOG.error("关闭数据库连接失败：", e1);
                return JSON.toJSONString(JsonResultFactory.error("超级会员重复校验失败"));
            }
        } finally {
            try {
                mysqlConn.rollback();
                DbUtils.close(mysqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }
}
