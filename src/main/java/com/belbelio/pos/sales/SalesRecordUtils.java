/*
 * Turns a JSON payload of grant-permission records into rows for one batch insert, and returns the
 * outcome as a JSON result string. The payload is parsed and checked, then each record becomes a
 * 15-column row. The store, creator and updater in each row come from the "currentUser" context
 * object. The rows are saved through batchSave and committed on the same connection, which the
 * finally block closes on every exit.
 */
package com.belbelio.pos.sales;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.User;
import com.belbelio.pos.sales.entity.SalesGrantPermissionsRecord;
import com.belbelio.pos.sales.pojo.SalesGrantPermissionsRecordPojo;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 销售业务操作记录
 */
public class SalesRecordUtils {

    private static Logger LOG = LogManager.getLogger(SalesRecordUtils.class);

    /**
     * 新增授权记录
     */
    public static String addSalesGrantPermissionsRecord(String salesGrantPermissionsRecord) {
        Connection mySqlConn = null;

        try {
            // The connection is opened before the payload is parsed, so the early validation
            // returns still pass through the finally block that closes it.
            mySqlConn = DataBaseHelper.getMysqlConn();
            SalesGrantPermissionsRecordPojo permissionsRecordPojo = JSON.parseObject(salesGrantPermissionsRecord, SalesGrantPermissionsRecordPojo.class);
            if (null == permissionsRecordPojo) {
                return JSON.toJSONString(JsonResultFactory.error("授权数据不能为空"));
            }

            List<SalesGrantPermissionsRecord> recordList = permissionsRecordPojo.getRecordList();
            if (CommonUtils.isEmptyForList(recordList)) {
                return JSON.toJSONString(JsonResultFactory.error("授权记录不能为空"));
            }


            // If there is no current user, building the first row throws; the catch block takes
            // that and the generic failure result is returned.
            User currentUser = (User) Global.getContext("currentUser");
            // This time is read once, so every row in the batch gets the same creation and update
            // time.
            Date nowDate = Global.getCurrentDateTime();
            // Each call gets one prefix, and each row appends its index, so a prefix GR123 yields
            // GR1230, GR1231 and so on.
            String certificationSeq = "GR" + SnowIdUtils.uniqueLong();
            int index = 0;
            // Each row's 15 positions follow the parameter order passed to batchSave.
            Object[][] recordListArray = new Object[recordList.size()][15];
            for (SalesGrantPermissionsRecord record : recordList) {
                recordListArray[index][0] = certificationSeq + index;//授权记录ID
                recordListArray[index][1] = permissionsRecordPojo.getBusinessType();//业务类型
                recordListArray[index][2] = permissionsRecordPojo.getBusinessNo();//业务编号
                recordListArray[index][3] = record.getGrantDate();//授权日期
                recordListArray[index][4] = currentUser.getOfficeId();//所属门店
                recordListArray[index][5] = record.getGrantType();//授权类别
                recordListArray[index][6] = record.getGrantWay();//授权方式
                // An account grant with no grant user ID falls back to the logged-in user's ID and
                // mobile; every other case copies the record's own values, even empty ones.
                if ("account".equals(record.getGrantWay()) && StringUtils.isNullOrEmpty(record.getGrantUserId())) {
                    recordListArray[index][7] = currentUser.getId();//授权人ID
                    recordListArray[index][8] = currentUser.getMobile();//授权人电话
                } else {//授权人为记录中的账号和手机号
                    recordListArray[index][7] = record.getGrantUserId();//授权人ID
                    recordListArray[index][8] = record.getGrantMobile();//授权人电话
                }

                recordListArray[index][9] = currentUser.getId();//创建人
                recordListArray[index][10] = nowDate;//创建时间
                recordListArray[index][11] = currentUser.getId();//更新人
                recordListArray[index][12] = nowDate;//更新时间
                recordListArray[index][13] = null;//备注信息
                recordListArray[index][14] = "0";//删除标记
                index++;
            }
            DataBaseHelper.batchSave(mySqlConn, "salesGrantPermissionsRecord.insert", recordListArray);
            mySqlConn.commit();

            return JSON.toJSONString(JsonResultFactory.success("保存业务授权记录成功!"));
        } catch (Exception e) {
            // Any failure, including a parse error, is only logged here and then falls through to
            // the error result below.
            LOG.error("保存业务授权记录失败！", e);
        } finally {
            DataBaseHelper.closeWithoutException(mySqlConn);
        }

        return JSON.toJSONString(JsonResultFactory.error("保存业务授权记录失败!"));
    }
}
