package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.entity.GrpExtErrorMsg;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.goods.service.GrpExtErrorMsgService;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThirdPlatformGroupUtils {

    private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);

    /**
     * Builds the JSON reply for a group-buy voucher pre-check. Every path returns an error or
     * success JSON string and none throws; any exception after the network check becomes the
     * generic failure at the end.
     */
    public static String verifyPrepare(String verifyCode,String platformType){
        if(!Global.networkCheck()){
            return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
        }

        Connection mySqlConn = null;
        try {
            // This connection is used only to look up the error mapping when the service rejects
            // the call. It is still opened first and closed in finally on every path.
            mySqlConn = DataBaseHelper.getMysqlConn();
            PlatformTypeEnum platform = PlatformTypeEnum.getByKey(platformType);
            String desc = platform.getDesc();
            String serviceApi = platform.getPrepareApi();


            if (StringUtils.isBlank(verifyCode)) {
                return JSON.toJSONString(JsonResultFactory.error(desc+"团购券码不能为空！"));
            }

            Map<String, String> paramIn = new HashMap<>(1);
            paramIn.put("verifyCode", verifyCode);

            User currentUser = (User) Global.getContext("currentUser");
            String officeId = currentUser.getOfficeId();
            paramIn.put("officeId",officeId);
            paramIn.put("channel",platform.getKey());
            paramIn.put("version","V1");

            String resultInter = HttpClientUtils.postMethod(serviceApi, paramIn);
            BodyContext<JSONObject> pkg = JSON.parseObject(resultInter, new TypeReference<BodyContext<JSONObject>>() {});

            String returnCode = pkg.getPackageHead().getReturnCode();
            String returnMsg = pkg.getPackageHead().getReturnMsg();
            // A non-"0000" head code means the service call itself failed. A non-zero body status
            // further down means the voucher was refused.
            if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                LOG.error("调用"+desc+"验券准备接口失败："+returnCode,returnMsg);
                GrpExtErrorMsg extErrorMsg = GrpExtErrorMsgService.getByPlatformTypeAndCode(mySqlConn, platformType, returnCode, returnMsg);
                return JSON.toJSONString(JsonResultFactory.error(returnMsg,extErrorMsg));
            }

            JSONObject jsonObject = pkg.getPackageBody();

            Integer status = jsonObject.getInteger("status");
            if(status!=0){
                GrpExtErrorMsg errorMsg = JSON.parseObject(jsonObject.getString("errorMsg"),GrpExtErrorMsg.class);
                return JSON.toJSONString(JsonResultFactory.error(jsonObject.getString("failReason"),errorMsg));
            }

            JSONArray jsonArray = jsonObject.getJSONArray("rsItemList");

            // Stock is filled before bottom codes, so both write into the same item objects
            // returned to the caller.
            fillGoodsInvCtrl(jsonArray);

            fillGoodsUseSrm(jsonArray);

            return JSON.toJSONString(JsonResultFactory.success("核销准备成功", jsonArray));
        } catch (Exception e) {
            LOG.error("核销准备失败", e);
        }finally {
            DataBaseHelper.closeWithoutException(mySqlConn);
        }
        // Reached only after an exception was caught above.
        return JSON.toJSONString(JsonResultFactory.error("核销准备失败"));
    }

    /**
     * The id set only acts as a gate here. If no item carries a goods id, no item gets bottom
     * codes.
     */
    private static void fillGoodsUseSrm(JSONArray jsonArray) {

        if(CommonUtils.isEmptyForList(jsonArray)){
            return;
        }

        Set<String> goodsIdSet = getGoodsIdSet(jsonArray);
        if(CollectionUtils.isEmpty(goodsIdSet)){
            return;
        }
        for (Object o : jsonArray) {
            JSONObject item = (JSONObject)o;
            GoodsBottomCodeUtils.setBottomCodeByDetail(item);
        }
    }

    /**
     * Collects goods ids from three item shapes. "G" uses detail.id, "GP" uses
     * subDetailList[].goodsId and "GC" uses
     * subDetailList[].optionalDetailList[].combinationPackageGoodsId. Blank ids are skipped, and
     * the set drops repeats shared across items.
     */
    private static Set<String> getGoodsIdSet(JSONArray jsonArray) {
        Set<String> goodsIdSet = new HashSet<>();
        for (Object o : jsonArray) {
            JSONObject item = (JSONObject)o;

            Object entitySubType = item.get("entitySubType");
            Object detail = item.get("detail");
            Object subDetailList = item.get("subDetailList");

            if("G".equals(entitySubType) && detail!= null){
                JSONObject detailObj = (JSONObject)detail;
                String goodsId = detailObj.getString("id");
                if(StringUtils.isNotBlank(goodsId)){
                    goodsIdSet.add(goodsId);
                }
            }

            if("GP".equals(entitySubType) && subDetailList!= null){
                JSONArray subDetailListArray = (JSONArray)subDetailList;
                if(CommonUtils.isNotEmptyForList(subDetailListArray)){
                    for (Object subDetail : subDetailListArray) {
                        JSONObject subDetailObj = (JSONObject)subDetail;
                        String goodsId = subDetailObj.getString("goodsId");
                        if(StringUtils.isNotBlank(goodsId)){
                            goodsIdSet.add(goodsId);
                        }
                    }
                }
            }

            if ("GC".equals(entitySubType)) {
                JSONArray list = item.getJSONArray("subDetailList");
                if (null != list) {
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject json = (JSONObject) list.get(i);
                        JSONArray array = json.getJSONArray("optionalDetailList");
                        if (null != array) {
                            for (int j = 0; j < array.size(); j++) {
                                JSONObject subDetailObj = (JSONObject) array.get(j);
                                String goodsId = subDetailObj.getString("combinationPackageGoodsId");
                                if (StringUtils.isNotBlank(goodsId)) {
                                    goodsIdSet.add(goodsId);
                                }
                            }
                        }
                    }
                }
            }
        }
        return goodsIdSet;
    }

    /**
     * Walks the same three shapes as getGoodsIdSet. Ids absent from the map get quantity 0.
     */
    private static void fillQuantity(JSONArray jsonArray, Map<String, Long> goodsQuantityMap) {
        for (Object o : jsonArray) {
            JSONObject item = (JSONObject)o;

            Object entitySubType = item.get("entitySubType");
            Object detail = item.get("detail");
            Object subDetailList = item.get("subDetailList");

            if("G".equals(entitySubType) && detail!= null){
                JSONObject detailObj = (JSONObject)detail;
                // Reset first, so a "G" detail with a blank id still ends with quantity 0.
                detailObj.put("quantity", 0L);
                String goodsId = detailObj.getString("id");
                if(StringUtils.isNotBlank(goodsId)){
                    Long quantity = 0L;
                    if(goodsQuantityMap.containsKey(goodsId)){
                        quantity = goodsQuantityMap.get(goodsId);
                    }
                    detailObj.put("quantity", quantity);
                }
            }

            if("GP".equals(entitySubType) && subDetailList!= null){
                JSONArray subDetailListArray = (JSONArray)subDetailList;
                if(CommonUtils.isNotEmptyForList(subDetailListArray)){
                    for (Object subDetail : subDetailListArray) {
                        JSONObject subDetailObj = (JSONObject)subDetail;
                        // Reset first for the same reason. "GC" options below have no reset, so a
                        // blank-id option gets no quantity field.
                        subDetailObj.put("quantity", 0L);
                        String goodsId = subDetailObj.getString("goodsId");
                        if(StringUtils.isNotBlank(goodsId)){
                            Long quantity = 0L;
                            if(goodsQuantityMap.containsKey(goodsId)){
                                quantity = goodsQuantityMap.get(goodsId);
                            }
                            subDetailObj.put("quantity", quantity);
                        }
                    }
                }
            }

            if ("GC".equals(entitySubType)) {
                JSONArray list = item.getJSONArray("subDetailList");
                if (null != list) {
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject json = (JSONObject) list.get(i);
                        JSONArray array = json.getJSONArray("optionalDetailList");
                        if (null != array) {
                            for (int j = 0; j < array.size(); j++) {
                                JSONObject subDetailObj = (JSONObject) array.get(j);
                                String goodsId = subDetailObj.getString("combinationPackageGoodsId");
                                if (StringUtils.isNotBlank(goodsId)) {
                                    Long quantity = 0L;
                                    if(goodsQuantityMap.containsKey(goodsId)){
                                        quantity = goodsQuantityMap.get(goodsId);
                                    }
                                    subDetailObj.put("quantity", quantity);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes local stock quantities into the items. If the query returns no rows, fillQuantity is
     * skipped and no item gets a quantity field.
     */
    private static void fillGoodsInvCtrl(JSONArray jsonArray) throws SQLException {

        if(CommonUtils.isEmptyForList(jsonArray)){
            return;
        }

        Set<String> goodsIdSet = getGoodsIdSet(jsonArray);
        if(CollectionUtils.isEmpty(goodsIdSet)){
            return;
        }

        // each id becomes a quoted SQL literal, with embedded quotes doubled
        String goodsIdArray = "";
        for (String goodsId : goodsIdSet) {
            if (StringUtils.isNotBlank(goodsIdArray)) {
                goodsIdArray += ",";
            }
            goodsIdArray += ("'" + goodsId.replace("'", "''") + "'");
        }

        List<GoodsInvCtrl> goodsInvCtrlList = null;
        User currentUser = (User) Global.getContext("currentUser");
        Connection conn = null;
        try {
            conn = DataBaseHelper.getLocalH2DBConn();
            String sql = DataBaseHelper.getSql("GoodsInvCtrlQuantity.query");
            // With ids A1 and B2 the placeholder becomes ('A1','B2'). HashSet iteration order
            // decides the order of ids in the SQL. The office id is the only bound parameter.
            sql = sql.replace("{0}", "(" + goodsIdArray + ")");
            goodsInvCtrlList = DataBaseHelper.queryAll(conn, GoodsInvCtrl.class, sql, new Object[]{currentUser.getOfficeId()});

            if (CommonUtils.isNotEmptyForList(goodsInvCtrlList)) {
                // A goods id repeated in the result makes toMap throw IllegalStateException. That
                // exception is not an SQLException, so it passes the catch below and ends in the
                // caller's generic failure.
                Map<String, Long> goodsQuantityMap = goodsInvCtrlList.stream().collect(Collectors.toMap(GoodsInvCtrl::getGoodsId,GoodsInvCtrl::getQuantity));
                fillQuantity(jsonArray,goodsQuantityMap);
            }

        } catch (SQLException e) {
            LOG.error("查询商品库存信息失败：",e);
            // Rethrown after logging, so verifyPrepare returns its generic failure instead of
            // unfilled items.
            throw e;
        } finally {
            try {
                // A close failure is only logged, so it never replaces the query outcome.
                DbUtils.close(conn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：",e);
            }
        }

    }

}
