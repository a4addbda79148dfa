/*
 * Keeps an in-memory map from goods barcode to joint new-customer activity, filled from the remote
 * "getMemberJointData" endpoint. It uses that map to decide whether a member buying an item should
 * get a purchase prompt, to request a mini-program QR code for an activity, and to send a
 * purchase-tip notice. storeMemberJointData must succeed at least once before
 * checkGoodsMemberJoint or pullStoreMemberJointData can see any activity; until then the check
 * answers "不需要提醒". Platform brand codes are turned into brand types through a dictionary map that
 * is loaded on first use and then reused. Each remote call goes through HttpClientUtils.postMethod
 * and counts a head return code of "0000" as success, and every public method returns a JSON
 * string built by JsonResultFactory.
 */
package com.belbelio.pos.memberjoint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysDict;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.memberjoint.dto.MemberJointActivityDto;
import com.belbelio.pos.memberjoint.dto.MemberJointActivityGoodsDto;
import com.belbelio.pos.memberjoint.dto.MemberJointRecordDto;
import com.belbelio.pos.msmember.MsMemberDef;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 联合推广工具类
 */
public class MsMemberJointUtils {
    
    private static Logger LOG = LogManager.getLogger(MsMemberJointUtils.class);
    
    /**
     * 商品条码 -> 新客活动
     */
    private static Map<String, MemberJointActivityDto> MEMBER_JOINT_DATA = null;
    
    /**
     * 平台品牌值 -> 品牌类型前缀; null until getBrandType first loads it from the dictionary table, after
     * which the shown code never reloads it.
     */
    private static Map<String, String> PLATFORM_BRAND_MAP = null;
    
    /**
     * 存储接口返回的新客数据
     */
    public static void storeMemberJointData(String shopId) {
        // Any exception is only logged. If it happens before a new map is assigned, the previous
        // map stays in use; if it happens after, the map is left partly filled.
        try {
            Map<String, String> methodMap = new HashMap<String, String>();
            methodMap.put("shopId", shopId);
            // Posts the shop id to "getMemberJointData"; the reply is a BodyContext envelope whose
            // body is a list of raw maps, one per activity.
            String resultStr = HttpClientUtils.postMethod("getMemberJointData", methodMap);
            
            BodyContext<List<Map<String, Object>>> pkg =
                JSON.parseObject(resultStr,
                    new TypeReference<BodyContext<List<Map<String, Object>>>>() {});
            // A return code other than "0000" is logged and leaves MEMBER_JOINT_DATA untouched.
            if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                LOG.error("获取联合新客活动数据失败：{}", pkg.getPackageHead().getReturnMsg());
            } else {
                LOG.error("获取联合新客活动数据：{}", resultStr);
                List<Map<String, Object>> list = pkg.getPackageBody();
                
                // An empty or null body also keeps the old map, so an empty reply does not clear
                // activities that are already cached.
                if (CommonUtils.isNotEmptyForList(list)) {
                    // A fresh map replaces the old one only when the body has entries, so barcodes
                    // missing from the new reply are dropped.
                    MEMBER_JOINT_DATA = new HashMap<String, MemberJointActivityDto>();
                    for (Map<String, Object> dto : list) {
                        // Each raw map is serialized again and bound to the DTO, which lets
                        // fastjson map field names and convert value types.
                        MemberJointActivityDto activityDto =
                            JSON.parseObject(JSON.toJSONString(dto), MemberJointActivityDto.class);
                        
                        List<MemberJointActivityGoodsDto> goodsSkuList = activityDto.getGoodsSkuList();
                        
                        // startDate and endDate are display strings built from the epoch times;
                        // jointMemberActivityTips later joins them into activity_time.
                        if (null != activityDto.getStartTime()) {
                            String startDate = Global.getDateTime(activityDto.getStartTime());
                            activityDto.setStartDate(startDate);
                        }
                        
                        if (null != activityDto.getEndTime()) {
                            String endDate = Global.getDateTime(activityDto.getEndTime());
                            activityDto.setEndDate(endDate);
                        }
                        
                        // One activity can cover many SKUs, and every SKU with a non-empty barcode
                        // points to the same DTO instance.
                        for (MemberJointActivityGoodsDto goodsDto : goodsSkuList) {
                            if (!StringUtils.isNullOrEmpty(goodsDto.getBarCode())) {
                                
                                MemberJointActivityDto lastActivityDto = MEMBER_JOINT_DATA.get(goodsDto.getBarCode());
                                
                                if (null == lastActivityDto) {
                                    MEMBER_JOINT_DATA.put(goodsDto.getBarCode(), activityDto);
                                } else {
                                    // 同一条码保留开始时间最晚的活动
                                    if (null != lastActivityDto.getStartTime() && null != activityDto.getStartTime()) {
                                        // Example: barcode A already maps to an activity starting
                                        // at 100 and the next activity starts at 200, so 200
                                        // replaces it. With equal start times, the activity seen
                                        // first is kept.
                                        if (lastActivityDto.getStartTime() < activityDto.getStartTime()) {
                                            MEMBER_JOINT_DATA.put(goodsDto.getBarCode(), activityDto);
                                        }
                                    } else {
                                        // If either start time is null, the activity seen later in
                                        // the list wins.
                                        MEMBER_JOINT_DATA.put(goodsDto.getBarCode(), activityDto);
                                    }
                                }
                            }
                        }                        
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("解析联合新客活动数据失败：{}", e);
        }
    }
    
    /**
     * 拉取新客信息
     */
    public static String pullStoreMemberJointData() {
        // Serializes whatever the map holds, so before a successful load this is a success result
        // with null data. Disabling circular-reference detection writes a DTO shared by several
        // barcodes out in full under each key instead of as a $ref reference.
        return JSON.toJSONString(JsonResultFactory.success("新客数据", MEMBER_JOINT_DATA),
            new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect});
    }
    
    /**
     * Returns the cached activity for a barcode only when it can drive a prompt. It returns null
     * if the cache is unloaded or empty, if the barcode is unknown, if the rule number is empty,
     * or if the buy-tips type is empty or "0".
     */
    private static MemberJointActivityDto checkGoodsMemberJointCondition(Connection mysqlConn, String barCode)
        throws Exception {
        if (null == MEMBER_JOINT_DATA || MEMBER_JOINT_DATA.isEmpty()) {
            return null;
        } else {
            MemberJointActivityDto activityDto = MEMBER_JOINT_DATA.get(barCode);
            if (null == activityDto) {
                return null;
            }
            
            if(StringUtils.isNullOrEmpty(activityDto.getRuleNo()) || StringUtils.isNullOrEmpty(activityDto.getBuyTipsType()) 
                    || "0".equals(activityDto.getBuyTipsType())){
                return null;
            }
            
            return activityDto;
        }
    }
    
    /**
     * Decides whether to prompt a member for the item's activity: barcode to activity, platform
     * brand to brand type, then a brand-specific participation query. Only when no record
     * disqualifies the member does it return "需要提醒" with the activity DTO as data. A brand type
     * outside the listed groups falls through to "不需要提醒".
     */
    public static String checkGoodsMemberJoint(String memberId, String goodsSalesDetailJson) {
        Connection mysqlConn = null;
        try {
            if (StringUtils.isNullOrEmpty(memberId)) {
                return JSON.toJSONString(JsonResultFactory.error("会员信息未传入！"));
            }
            if (StringUtils.isNullOrEmpty(goodsSalesDetailJson)) {
                return JSON.toJSONString(JsonResultFactory.error("商品信息未传入！"));
            }
            GoodsSalesDetail goodsSalesDetail =
                JSON.parseObject(goodsSalesDetailJson, GoodsSalesDetail.class);
            if (null == goodsSalesDetail) {
                return JSON.toJSONString(JsonResultFactory.error("商品信息未传入！"));
            }
            // The connection is opened only after the inputs are checked; the finally block closes
            // it.
            mysqlConn = DataBaseHelper.getMysqlConn();
            MemberJointActivityDto activityDto =
                checkGoodsMemberJointCondition(mysqlConn, goodsSalesDetail.getBarCode());
            if (null != activityDto) {
                String platformBrand = activityDto.getBrandType();
                // When the dictionary has no entry for the platform brand, brandType is the
                // platform brand string itself.
                String brandType = getBrandType(mysqlConn, platformBrand);
                
                if ("yiliv1".equals(brandType) || "feihev1".equals(brandType)) {
                    // For these two brand types, any positive count from selectCountOne suppresses
                    // the prompt, whatever the record's refund state.
                    Long count = DataBaseHelper.queryOneColumn(mysqlConn, "msMemberJointRecord.selectCountOne",
                        new Object[] {brandType, platformBrand, memberId});
                    if (count > 0) {
                        return JSON.toJSONString(JsonResultFactory.success("不需要提醒", null));
                    } else {
                        return JSON.toJSONString(JsonResultFactory.success("需要提醒", activityDto));
                    }
                } else if ("meisu".equals(brandType)) {
                    // The same rule as above, using the selectCountTwo query.
                    Long count = DataBaseHelper.queryOneColumn(mysqlConn, "msMemberJointRecord.selectCountTwo",
                        new Object[] {brandType, platformBrand, memberId});
                    if (count > 0) {
                        return JSON.toJSONString(JsonResultFactory.success("不需要提醒", null));
                    } else {
                        return JSON.toJSONString(JsonResultFactory.success("需要提醒", activityDto));
                    }
                } else if ("daneng".equals(brandType) || "feihe".equals(brandType)) {
                    // The member's records come back as rows, and only those whose refund status
                    // is "0" count as participation.
                    List<MemberJointRecordDto> recordDtoList = DataBaseHelper.queryAll(mysqlConn,
                        MemberJointRecordDto.class, "msMemberJointRecord.selectCountThree",
                        new Object[] {brandType, platformBrand, memberId, brandType, platformBrand, memberId});
                    
                    if (CommonUtils.isNotEmptyForList(recordDtoList)) {
                        
                        int salesCount = 0;
                        
                        for (MemberJointRecordDto preGoodsSales : recordDtoList) {
                            // Example: two records with statuses "1" and "2" leave salesCount at
                            // 0, so the member is still prompted.
                            if ("0".equals(preGoodsSales.getRefundStatus())) {
                                salesCount += 1;
                            } 
                        }
                        
                        if (0 < salesCount) {
                            LOG.error("会员已参与过此活动,会员ID:{},规则ID:{}", memberId, activityDto.getRuleNo());
                            return JSON.toJSONString(JsonResultFactory.success("不需要提醒", null));
                        }
                    }
                    return JSON.toJSONString(JsonResultFactory.success("需要提醒", activityDto));
                } else if ("huishi".equals(brandType)) {
                    List<MemberJointRecordDto> recordDtoList =
                        DataBaseHelper.queryAll(mysqlConn, MemberJointRecordDto.class,
                            "msMemberJointRecord.selectCountFour",
                            new Object[] {brandType, platformBrand, memberId, brandType, platformBrand, memberId});
                    
                    if (CommonUtils.isNotEmptyForList(recordDtoList)) {
                        int preCount = 0;
                        int salesCount = 0;
                        
                        // For huishi, status "0" and status "1" both suppress the prompt; any
                        // other status is ignored. Example: statuses "2","2" give a prompt.
                        for (MemberJointRecordDto preGoodsSales : recordDtoList) {
                            if ("0".equals(preGoodsSales.getRefundStatus())) {
                                preCount += 1;
                            }
                            if ("1".equals(preGoodsSales.getRefundStatus())) {
                                salesCount += 1;
                            }
                        }
                        
                        if (0 < preCount) {
                            LOG.error("会员已参与过此活动,会员ID:{},规则ID:{}", memberId, activityDto.getRuleNo());
                            return JSON.toJSONString(JsonResultFactory.success("不需要提醒", null));
                        }
                        
                        if (0 < salesCount) {
                            LOG.error("会员已参与过此活动,会员ID:{},规则ID:{}", memberId, activityDto.getRuleNo());
                            return JSON.toJSONString(JsonResultFactory.success("不需要提醒", null));
                        }
                    }
                    return JSON.toJSONString(JsonResultFactory.success("需要提醒", activityDto));
                } else if ("jbat".equals(brandType) || "haipu".equals(brandType) || "yingjia".equals(brandType)) {
                    // selectCountFive gets brand type and member id only, without the platform
                    // brand, so a record for any platform of the same brand type can suppress the
                    // prompt.
                    List<MemberJointRecordDto> recordDtoList =
                        DataBaseHelper.queryAll(mysqlConn, MemberJointRecordDto.class,
                            "msMemberJointRecord.selectCountFive", new Object[] {brandType, memberId, brandType, memberId});
                    
                    if (CommonUtils.isNotEmptyForList(recordDtoList)) {
                        int preCount = 0;
                        
                        for (MemberJointRecordDto preGoodsSales : recordDtoList) {
                            // As for daneng/feihe, only refund status "0" counts here.
                            if ("0".equals(preGoodsSales.getRefundStatus())) {
                                preCount += 1;
                            }
                        }
                        
                        if (0 < preCount) {
                            LOG.error("会员已参与过此活动,会员ID:{},规则ID:{}", memberId, activityDto.getRuleNo());
                            return JSON.toJSONString(JsonResultFactory.success("不需要提醒", null));
                        }
                    }
                    return JSON.toJSONString(JsonResultFactory.success("需要提醒", activityDto));
                }
            }
        } catch (Exception e) {
            // A failure in the query or parsing is logged, and the method falls through to the
            // "不需要提醒" result below.
            LOG.error("校验商品是否需要提醒新客活动", e);
        } finally {
            // Runs on every return from the try block, including the early error returns made
            // while mysqlConn is still null.
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
        // Reached when there is no usable activity, when the brand type matches no branch, or
        // after an exception.
        return JSON.toJSONString(JsonResultFactory.success("不需要提醒", null));
    }
    
    /**
     * On the first call it loads every dictionary row with no query arguments, maps each row's
     * value to the part of its type before "_platform_brand", and caches the map. An empty
     * dictionary gives an empty map that is cached too. An unmapped platform brand falls back to
     * itself.
     */
    private static String getBrandType(Connection mysqlConn, String platformBrand) throws Exception {
        if (null == PLATFORM_BRAND_MAP) {
            Map<String, String> brandMap = new HashMap<String, String>();
            List<SysDict> dictList = DataBaseHelper.queryAll(mysqlConn, SysDict.class, "sysDict.queryListByCondition", new Object[]{});
            if(CommonUtils.isNotEmptyForList(dictList)){
                for(SysDict dict : dictList){
                   // Example: type "feihe_platform_brand" splits to ["feihe"], so its value maps
                   // to "feihe". A type without that suffix maps to the whole type string.
                   String[]  key = dict.getType().split("_platform_brand");                    
                    brandMap.put(dict.getValue(), key[0]);
                }
            }
            PLATFORM_BRAND_MAP = brandMap;
        }
        
        String brandType = PLATFORM_BRAND_MAP.get(platformBrand);
        
        if (null == brandType) {
            brandType = platformBrand;
        }
        
        return brandType;
    }
    
    /**
     * 生成新客活动二维码
     */
    public static String getMemberJointQrcode(String memberJointActivityJson, String guideNo, String guideId) {
        // Timing starts before validation; the elapsed time is logged only when the remote call
        // succeeds.
        long startTime = System.currentTimeMillis();
        
        if (StringUtils.isNullOrEmpty(memberJointActivityJson)) {
            return JSON.toJSONString(JsonResultFactory.error("活动信息未传入！"));
        }
        MemberJointActivityDto activityDto =
            JSON.parseObject(memberJointActivityJson, MemberJointActivityDto.class);
        if (null == activityDto) {
            return JSON.toJSONString(JsonResultFactory.error("活动信息未传入！"));
        }
        try {
            Map<String, String> paramIn = new HashMap<String, String>();
            // Concatenating with "" turns a null goods id into the text "null" rather than a null
            // entry.
            paramIn.put("goodsId", activityDto.getGoodsId() + "");
            paramIn.put("guideNo", guideNo);
            paramIn.put("guideId", guideId);
            paramIn.put("channelId", activityDto.getChannelId());
            // The endpoint receives the goods, guide and channel ids; on success its body map is
            // passed back to the caller unchanged as the result data.
            String resultInter = HttpClientUtils.postMethod("getMemberJointQrcode", paramIn);
            
            BodyContext<Map<String, String>> pkg =
                JSON.parseObject(resultInter, new TypeReference<BodyContext<Map<String, String>>>() {});
            // A return code other than "0000" is logged with its message and turned into an error
            // result.
            if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                LOG.error("获取小程序二维码：" + pkg.getPackageHead().getReturnMsg());
                return JSON.toJSONString(JsonResultFactory.error("调用ERP接口生成小程序新客活动二维码失败"));
            } else {
                
                long endTime = System.currentTimeMillis();
                // Milliseconds to seconds as a float; for example, 1500 ms logs as 1.5.
                float excTime = (float)(endTime - startTime) / 1000;
                LOG.error("调用ERP接口生成小程序新客活动二维码 耗时" + excTime + "秒");
                
                return JSON.toJSONString(
                    JsonResultFactory.success("调用ERP接口生成小程序新客活动二维码成功", pkg.getPackageBody()));
            }
        } catch (Exception e) {
            LOG.error("调用ERP接口生成小程序新客活动二维码失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("调用ERP接口生成小程序新客活动二维码失败"));
        }
    }
    
    /**
     * 发送新客活动购买提醒消息通知
     */
    public static String jointMemberActivityTips(String memberDefJson, String goodsSalesDetailJson) {
        // Inputs are checked in order (member JSON, goods JSON, then the activity inside the goods
        // detail), and each missing piece returns its own error before any remote call.
        if (StringUtils.isNullOrEmpty(memberDefJson)) {
            return JSON.toJSONString(JsonResultFactory.error("会员信息未传入！"));
        }
        MsMemberDef msMemberDef = JSON.parseObject(memberDefJson, MsMemberDef.class);
        if (null == msMemberDef) {
            return JSON.toJSONString(JsonResultFactory.error("会员信息未传入！"));
        }
        
        if (StringUtils.isNullOrEmpty(goodsSalesDetailJson)) {
            return JSON.toJSONString(JsonResultFactory.error("商品信息未传入！"));
        }
        
        GoodsSalesDetail goodsSalesDetail =
            JSON.parseObject(goodsSalesDetailJson, GoodsSalesDetail.class);
        
        if (null == goodsSalesDetail) {
            return JSON.toJSONString(JsonResultFactory.error("商品信息未传入！"));
        }
        
        // The activity comes from the posted goods detail, not from the barcode cache, so the
        // goods detail JSON must carry the activity object.
        MemberJointActivityDto activityDto = goodsSalesDetail.getActivityDto();
        if (null == activityDto) {
            return JSON.toJSONString(JsonResultFactory.error("活动信息未传入！"));
        }
        
        try {
            /**
             * 消息通知
             */
            Map<String, String> noticeParams = new HashMap<String, String>();
            noticeParams.put("activity_name", activityDto.getGoodsName()); // 活动名称
            // String concatenation puts the text "null" in place of a missing start or end date.
            noticeParams.put("activity_time", activityDto.getStartDate() + "-" + activityDto.getEndDate()); // 活动期限
            noticeParams.put("member_no", msMemberDef.getNo()); // 会员卡号
            noticeParams.put("member_mobile", msMemberDef.getMobile()); // 手机号
            noticeParams.put("member_name", msMemberDef.getName()); // 姓名
            
            // Fixed values that mark this as a personal notice of the POS purchase-tip kind.
            noticeParams.put("noticeType", "PERSONAL"); // PERSONAL:个人
            noticeParams.put("noticeBusinessType", "POS_BUY_TIPS"); // POS购买提醒
            
            // 发送通知
            Map<String, Object> sendParams = new HashMap<String, Object>();
            // The guide fields come from the goods detail and the image and tips type come from
            // the activity; the tips type is the value that checkGoodsMemberJoint requires to be
            // non-empty and not "0".
            sendParams.put("goods_id", activityDto.getGoodsId()); // 商品id
            sendParams.put("share_guide_no", goodsSalesDetail.getGuideNo()); // 导购编号
            sendParams.put("sales_man_id", goodsSalesDetail.getGuideId()); // 导购id
            sendParams.put("image_url", activityDto.getMainImgUrl()); // 商品主图
            sendParams.put("tips_type", activityDto.getBuyTipsType()); // 购买提醒类型
            
            // The result of posNoticeMessage is returned to the caller.
            return posNoticeMessage("member.activty.notification", msMemberDef.getId(), msMemberDef.getMobile(), noticeParams,
                sendParams);
        } catch (Exception e) {
            // Any exception while building the parameters is logged and reported as a failed send.
            LOG.error("消息通知发送失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("消息通知发送失败"));
        }
    }
    
    /**
     * 新客活动消息通知发送请求
     */
    private static String posNoticeMessage(String noticeCode, String memberId, String mobile,
        Map<String, String> noticeParams, Map<String, Object> sendParams) {
        // 校验请求参数
        if (StringUtils.isNullOrEmpty(noticeCode) || StringUtils.isNullOrEmpty(memberId)) {
            // Only the notice code and member id are required; an empty mobile is still sent.
            return JSON.toJSONString(JsonResultFactory.error("消息通知请求参数缺失!"));
        }
        
        Map<String, Object> methodMap = new HashMap<String, Object>();
        methodMap.put("noticeCode", noticeCode);// 通知模板编码
        // Mobile and member id go as single strings under the list-named keys.
        methodMap.put("mobileList", mobile);
        methodMap.put("noticeReceiverList", memberId);
        methodMap.put("noticeParams", noticeParams);
        methodMap.put("sendParams", sendParams);
        
        LOG.info("sendNoticeMessage --" + noticeCode);
        String result;
        try {
            // Posts the whole parameter map to "sendNoticeMessage"; only the head return code is
            // read from the reply.
            result = HttpClientUtils.postMethod("sendNoticeMessage", methodMap);
            
            BodyContext<Map<String, String>> pkg =
                JSON.parseObject(result, new TypeReference<BodyContext<Map<String, String>>>() {});
            // equals is called on the return code, so a null code throws and ends in the catch
            // with the same failure result.
            if (pkg.getPackageHead().getReturnCode().equals("0000")) {
                return JSON.toJSONString(JsonResultFactory.success("消息通知发送成功"));
            } else {
                return JSON.toJSONString(JsonResultFactory.error("消息通知发送失败"));
            }
        } catch (Exception e) {
            LOG.error("消息通知发送失败,", e);
            return JSON.toJSONString(JsonResultFactory.error("消息通知发送失败"));
        }
    }
}
