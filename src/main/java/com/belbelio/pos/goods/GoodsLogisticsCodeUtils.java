/*
 * Resolves a scanned logistics code (a URL-like string) to a goods record, and trims logistics
 * codes down to their bottom code, using brand rules cached from MySQL. initSrmBrandConfig must
 * run first because it fills srmBrandConfigMap and srmBrandConfigList. Until it does,
 * queryBarCodeByLogisticsCode returns null and substrSecurityCode returns its input. A brand rule
 * matches when one of its comma-separated itemValue fragments occurs in the scanned text; that
 * rule's ext4 script runs in Nashorn to extract the code. The extracted code is looked up in MySQL
 * by serial number or by the hash of a security code, with a remote HTTP lookup as fallback when
 * the tenant's function_list enables material_goods.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.ArmSecurityUtils;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.dto.GoodsLogisticsCodeDto;
import com.belbelio.pos.goods.entity.BmLogisticsCode;
import com.belbelio.pos.goods.entity.PrmRuleDispatchContent;
import com.belbelio.pos.goods.entity.SrmBrandConfig;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * @Description: 根据物流码查询商品信息
 */
public class GoodsLogisticsCodeUtils {

    private static Logger LOG = LogManager.getLogger(GoodsLogisticsCodeUtils.class);

    /**
     * 云码扫码配置信息
     */
    private static List<SrmBrandConfig> srmBrandConfigList = null;
    /**
     * 所有的物流码配置配置信息
     */
    public static Map<String, List<SrmBrandConfig>> srmBrandConfigMap = null;

    // 物流码截取内容
    private static String BOTTOM_CODE_SPLIT = null;

    /**
     * 根据扫描的物流码查询商品信息
     */
    public static GoodsLogisticsCodeDto queryBarCodeByLogisticsCode(String queryCondtion) {

        // 输入的不是物流码
        if (!Global.checkStartsWithHttp(queryCondtion)) {
            // Only input accepted by Global.checkStartsWithHttp is treated as a logistics code;
            // anything else yields null.
            return null;
        }

        // The property holds comma-separated tenant ids that filter the cached brand rules below;
        // when it is unset, no scan is resolved.
        String tenant = Global.getPosProperties("scan.logistics.code.sales.tenant");
        if (StringUtils.isNullOrEmpty(tenant)) {
            return null;
        }

        // srmBrandConfigList stays null until initSrmBrandConfig has loaded at least one
        // logistics_code_split row, so before that every scan returns null.
        if (CommonUtils.isEmpty(srmBrandConfigList)) {
            return null;
        }

        Connection mysqlConn = null;
        Connection h2SqlConn = null;
        try {

            // Tenant ids are compared as exact strings after splitting, e.g. "a,b" gives ["a","b"]
            // and is checked against each rule's brandTenantId.
            List<String> tenantIdList = Arrays.asList(tenant.split(","));
            List<SrmBrandConfig> collect = srmBrandConfigList.stream().filter(it -> tenantIdList.contains(it.getBrandTenantId())).collect(Collectors.toList());
            if (CommonUtils.isEmpty(collect)) {
                return null;
            }
            SrmBrandConfig brandConfig = null;

            for (SrmBrandConfig config : collect) {
                long count = Arrays.stream(config.getItemValue().split(",")).filter(queryCondtion::contains).count();
                if (count > 0) {
                    brandConfig = config;
                    break;
                }
            }
            // A matching rule without an ext4 script cannot extract a code, so the scan is left
            // unresolved.
            if (brandConfig == null || StringUtils.isNullOrEmpty(brandConfig.getExt4())) {
                return null;
            }
            // 调用配置的js方法截取物流码
            ScriptEngineManager manager = new ScriptEngineManager();
            // A new engine is built on each call, so the ext4 script is evaluated fresh every
            // time. If no Nashorn engine exists, getEngineByName returns null, and the failure at
            // eval is caught below and ends in null.
            ScriptEngine engine = manager.getEngineByName("nashorn");
            engine.eval(brandConfig.getExt4());
            Invocable invocable = (Invocable) engine;
            // The script must define getLogisticsCode(itemValue, scan); it receives the whole
            // comma-separated itemValue, not only the fragment that matched.
            Object result = invocable.invokeFunction("getLogisticsCode", brandConfig.getItemValue(), queryCondtion);
            if (null == result) {
                LOG.error("根据序列号或防伪码查找商品失败，当前扫描的物流码信息：{}", queryCondtion);
                return null;
            }
            // 获取到的物流码
            String logisticsCode = String.valueOf(result);
            // A result equal to the input means the script extracted nothing, so the lookup stops
            // here.
            if (queryCondtion.equals(logisticsCode)) {
                return null;
            }

            String tenantId = brandConfig.getBrandTenantId();

            // 从缓存的SRM品牌配置信息中判断是否启用物料码查询接口
            boolean selectMaterialGoodsFlag = false;
            // The remote material-goods lookup is enabled when a function_list row for this tenant
            // has an itemValue containing material_goods. queryMaterialGoodsLogisticsCode repeats
            // the same check.
            if (null != srmBrandConfigMap && !srmBrandConfigMap.isEmpty()) {
                List<SrmBrandConfig> materialGoodsList = srmBrandConfigMap.get("function_list");
                if (CommonUtils.isNotEmpty(materialGoodsList)) {
                    for (SrmBrandConfig config : materialGoodsList) {
                        if (tenantId.equals(config.getBrandTenantId())) {
                            if (!StringUtils.isNullOrEmpty(config.getItemValue()) && config.getItemValue().contains("material_goods")) {
                                selectMaterialGoodsFlag = true;
                                break;
                            }
                        }
                    }
                }
            }

            // 获取数据库连接
            mysqlConn = DataBaseHelper.getMysqlConn();
            // Both connections are opened only after all checks that need no database, and the
            // finally block closes them on every return path.
            h2SqlConn = DataBaseHelper.getLocalH2DBConn();

            // 如果输入的是经过加密的防伪码，就用加密后的防伪码去对比查找
            boolean selectSecurityCodeFlag = queryCondtion.contains("sc=");
            BmLogisticsCode bmLogisticsCode = null;
            if (!selectSecurityCodeFlag) {
                bmLogisticsCode = DataBaseHelper
                        .queryOne(mysqlConn, BmLogisticsCode.class, "bmLogisticsCode.queryByLogisticsCodeAndTenantId", new Object[]{tenantId, logisticsCode});
                if (bmLogisticsCode == null && selectMaterialGoodsFlag) {
                    // Remote fallback with type 1 (serial number); it is used only when the local
                    // table has no row and material_goods is enabled.
                    bmLogisticsCode = selectMaterialGoodsLogisticsCode(tenantId, "1", logisticsCode);
                }
                if (bmLogisticsCode == null) {
                    LOG.error("根据品牌和序列号没有找到商品信息，品牌ID：{}，序列号：{}", tenantId, logisticsCode);
                    return null;
                }
            } else {
                // 防伪码
                String securityCode = ArmSecurityUtils.sha256(logisticsCode).toLowerCase();
                bmLogisticsCode = DataBaseHelper
                        .queryOne(mysqlConn, BmLogisticsCode.class, "bmLogisticsCode.queryBySecurityCodeAndTenantId", new Object[]{tenantId, securityCode});

                if (bmLogisticsCode == null && selectMaterialGoodsFlag) {
                    // The remote query gets the hashed value, the same form the local query used.
                    bmLogisticsCode = selectMaterialGoodsLogisticsCode(tenantId, "2", securityCode);
                }
                if (bmLogisticsCode == null) {
                    LOG.error("根据品牌和防伪码没有找到商品信息，品牌ID：{}，防伪码：{}，加密后防伪码：{}", tenantId, logisticsCode, securityCode);
                    return null;
                }
            }

            // The goods barcode stored with the logistics record is resolved to a goods record
            // using both the H2 and MySQL connections.
            GoodsBase goodsBase = GoodsCommonQueryUtils.queryOneGoods(h2SqlConn, mysqlConn, bmLogisticsCode.getGoodsBarCode(), "goodsBase.queryByBarCode");
            if (goodsBase == null) {
                LOG.error("商品信息不存在，商品条码：{}，物流码信息：{}", bmLogisticsCode.getGoodsBarCode(), queryCondtion);
                return null;
            }

            // 返回结果
            GoodsLogisticsCodeDto dto = new GoodsLogisticsCodeDto();
            dto.setGoodsId(goodsBase.getId());
            dto.setBarCode(goodsBase.getBarCode());
            dto.setLogisticsCode(logisticsCode);
            dto.setNewSeriesNumber(bmLogisticsCode.getLogisticsCode());
            dto.setInputCode(logisticsCode);

            if (selectSecurityCodeFlag) {
                dto.setLogisticsCode(bmLogisticsCode.getLogisticsCode());
                dto.setNewSecurityCode(logisticsCode);
            }

            return dto;

        } catch (Exception e) {
            // Every failure, including script errors and a missing engine, is logged and reported
            // as no match.
            LOG.error("根据物流码查询商品条码失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
            DataBaseHelper.closeWithoutException(h2SqlConn);
        }

    }

    /**
     * 初始化云码配置
     */
    public static void initSrmBrandConfig() {
        Connection mysqlConn = null;
        try {
            // The category list is written into the SQL text instead of being bound, so the
            // template is fetched by key and edited before it runs.
            String itemKey = DataBaseHelper.getSql("srmBrandConfig.queryByCategory");

            // Builds the quoted list for the {0} placeholder. With the quotes added below, {0}
            // becomes 'logistics_code_split','function_list'.
            String join = String.join("','", "logistics_code_split", "function_list");
            String exSql = itemKey.replace("{0}", "'".concat(join).concat("'"));

            mysqlConn = DataBaseHelper.getMysqlConn();
            List<SrmBrandConfig> list = DataBaseHelper
                    .queryAll(mysqlConn, SrmBrandConfig.class, exSql, new Object[0]);
            // 根据itemKey进行分组放在Map中
            if (CommonUtils.isEmpty(list)) {
                // With no rows, both caches keep their previous values (null on first start), so
                // the lookups stay disabled.
                return;
            }

            // Rows are grouped by itemKey. Only the logistics_code_split group becomes
            // srmBrandConfigList; the function_list group is read later through srmBrandConfigMap.
            // If there are no logistics_code_split rows, the list becomes null.
            srmBrandConfigMap = list.stream().collect(Collectors.groupingBy(SrmBrandConfig::getItemKey));
            srmBrandConfigList = srmBrandConfigMap.get("logistics_code_split");

        } catch (Exception e) {
            // On failure the caches are left as they were.
            LOG.error("初始化物流码截取信息失败：", e);
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }

    }

    /**
     * 截取商品物流码
     *
     * @param tenantId         租户id
     * @param goodsId          商品id
     * @param securityCode     加密后的防伪码
     * @param specialBottomCode 特殊处理的物流码
     * @return 截取结果的JSON
     */
    public static String splitSecurityCode(String tenantId, String goodsId, String securityCode, String specialBottomCode, String salesId, String type) {
        // Empty input still produces a success JSON carrying the same empty value.
        if (StringUtils.isNullOrEmpty(securityCode)) {
            // 防伪码为空
            return JSON.toJSONString(JsonResultFactory.success("截取物流码成功", securityCode));
        }

        // If the brand script throws, the assignment never completes, so the untrimmed code goes
        // on to the bottom-code step.
        try {
            securityCode = substrSecurityCode(tenantId, goodsId, securityCode);
        } catch (Exception e) {
            LOG.error("截取物流码失败：{}", securityCode, e);
        }

        // 从/后面开始截取物流码，否则按配置的脚本截取
        int lastSlashIndex = securityCode.lastIndexOf("/");
        if (lastSlashIndex > -1 && checkBottomCodeSplit(securityCode)) {
            securityCode = securityCode.substring(lastSlashIndex + 1);
        } else {
            securityCode = getBottomCode(securityCode);
        }

        return JSON.toJSONString(JsonResultFactory.success("截取物流码成功", securityCode));
    }

    /**
     * 截取商品物流码
     *
     * @param tenantId     租户id
     * @param goodsId      商品id
     * @param securityCode 加密后的防伪码
     * @return 截取后的物流码
     */
    public static String checkSplitSecurityCode(String tenantId, String goodsId, String securityCode) {
        // Applies the same trimming as splitSecurityCode but returns the bare string; null or
        // empty input is returned unchanged.
        if (!StringUtils.isNullOrEmpty(securityCode)) {
            try {
                securityCode = substrSecurityCode(tenantId, goodsId, securityCode);
            } catch (Exception e) {
                LOG.error("截取物流码失败：{}", securityCode, e);
            }

            int lastSlashIndex = securityCode.lastIndexOf("/");
            if (lastSlashIndex > -1 && checkBottomCodeSplit(securityCode)) {
                securityCode = securityCode.substring(lastSlashIndex + 1);
            } else {
                securityCode = getBottomCode(securityCode);
            }
        }

        return securityCode;
    }


    /**
     * 通过配置的脚本截取物流码底码
     *
     * @param securityCode 防伪码
     * @return 截取后的物流码，截取失败时返回原值
     */
    public static String getBottomCode(String securityCode) {
        // Input containing none of http, / or = is taken to be a bare code and returned as is,
        // without loading the rule script.
        if (StringUtils.isNullOrEmpty(securityCode) || (!securityCode.contains("http") && !securityCode.contains("/") && !securityCode.contains("="))) {
            return securityCode;
        }

        // An empty script disables trimming. The script is empty when it is not configured, when
        // the load failed, or while offline before the first load.
        String bottomCodeSplitContent = getBottomCodeSplit();
        if (StringUtils.isNullOrEmpty(bottomCodeSplitContent)) {
            return securityCode;
        }
        try {
            // The script receives a lowercased copy in a map under the key securityCode. Every
            // fallback path returns the caller's original casing.
            String newSecurityCode = securityCode.toLowerCase();
            Map<String, String> bottomCodeMap = new HashMap<>();
            bottomCodeMap.put("securityCode", newSecurityCode);

            // 调用配置的js方法截取物流码
            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("nashorn");
            engine.eval(bottomCodeSplitContent);
            Invocable invocable = (Invocable) engine;
            // The rule script must define getBottomCode(map); a null result means it found nothing
            // to trim.
            Object result = invocable.invokeFunction("getBottomCode", bottomCodeMap);
            if (null == result) {
                return securityCode;
            } else {
                return String.valueOf(result);
            }
        } catch (Exception e) {
            // Script errors fall back to the untrimmed input.
            LOG.error("截取物流码失败：{}", securityCode);
            return securityCode;
        }
    }


    /**
     * 获取新零售防伪码配置内容（物流码截取）
     *
     * @return 物流码截取脚本内容
     */
    private static String getBottomCodeSplit() {
        // BOTTOM_CODE_SPLIT is a lazy cache. Null means not loaded yet, and an empty string
        // records a load that found nothing or failed, so after the first attempt that reaches the
        // database no further query is made.
        if (null == BOTTOM_CODE_SPLIT) {
            // When the network check fails the cache stays null, so a later call tries the load
            // again.
            if (!Global.networkCheck()) {
                return null;
            }

            Connection mysqlConn = null;
            try {
                mysqlConn = DataBaseHelper.getMysqlConn();
                String bottomCodeSplitContent = (String) DataBaseHelper
                        .queryOneColumn(mysqlConn, "GetRuleContent.query", new Object[]{"bottom_code_split"});
                if (StringUtils.isNullOrEmpty(bottomCodeSplitContent)) {
                    BOTTOM_CODE_SPLIT = "";
                } else {
                    BOTTOM_CODE_SPLIT = bottomCodeSplitContent;
                }
            } catch (Exception e) {
                LOG.error("获取物流码截取失败", e);
                BOTTOM_CODE_SPLIT = "";
            } finally {
                DataBaseHelper.closeWithoutException(mysqlConn);
            }
        }
        return BOTTOM_CODE_SPLIT;
    }

    /**
     * 检查是否需要进行物流码截取
     *
     * @param securityCode 防伪码
     * @return 验证结果
     */
    private static boolean checkBottomCodeSplit(String securityCode) {
        if (StringUtils.isNullOrEmpty(securityCode)) {
            return false;
        }
        // The parameter is a comma-separated list of substrings; scan.brand.example is substituted
        // when the returned value is empty.
        String itemValue = Global.getSystemParam("bottom.code.split.list", "scan.brand.example");
        if (StringUtils.isNullOrEmpty(itemValue)) {
            itemValue = "scan.brand.example";
        }
        boolean isMatch = false;
        String[] strs = itemValue.split(",");
        if (null != strs && strs.length > 0) {
            for (String str : strs) {
                if (securityCode.contains(str)) {
                    isMatch = true;
                    break;
                }
            }
        }
        return isMatch;
    }

    /**
     * 截取物流码
     *
     * @param securityCode 加密后的防伪码
     * @return 截取后的物流码
     */
    private static String substrSecurityCode(String tenantId, String goodsId, String securityCode) throws Exception {
        if (StringUtils.isNullOrEmpty(securityCode)) {
            return securityCode;
        }

        // Without a tenant id, the tenant is taken from the goods' dispatch content, but only when
        // Global.checkGoodsBottomCodeFlag accepts the goods id with "0".
        if (StringUtils.isNullOrEmpty(tenantId)) {

            if (StringUtils.isNullOrEmpty(goodsId)) {
                return securityCode;
            }

            boolean goodsCheckFlag = Global.checkGoodsBottomCodeFlag(goodsId, "0");

            if (goodsCheckFlag) {
                PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(goodsId);
                if (null != dispatchContent) {
                    tenantId = dispatchContent.getTenantId();
                }
            }
        }

        // If no tenant could be found, the code is returned untouched.
        if (StringUtils.isNullOrEmpty(tenantId)) {
            return securityCode;
        }

        // Uses the same rule selection and ext4 script as queryBarCodeByLogisticsCode, but limited
        // to one tenant and returning the input on any miss instead of null. Script exceptions
        // propagate to the two public callers, which log them.
        if (CommonUtils.isNotEmptyForList(srmBrandConfigList)) {

            String brandTenantId = tenantId;
            List<SrmBrandConfig> collect = srmBrandConfigList.stream().filter(it -> brandTenantId.equals(it.getBrandTenantId())).collect(Collectors.toList());
            if (CommonUtils.isEmpty(collect)) {
                return securityCode;
            }
            SrmBrandConfig brandConfig = null;

            for (SrmBrandConfig config : collect) {
                long count = Arrays.stream(config.getItemValue().split(",")).filter(securityCode::contains).count();
                if (count > 0) {
                    brandConfig = config;
                    break;
                }
            }

            if (brandConfig == null || StringUtils.isNullOrEmpty(brandConfig.getExt4())) {
                return securityCode;
            }

            // 调用配置的js方法截取物流码
            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("nashorn");
            engine.eval(brandConfig.getExt4());
            Invocable invocable = (Invocable) engine;
            Object result = invocable.invokeFunction("getLogisticsCode", brandConfig.getItemValue(), securityCode);
            if (null == result) {
                LOG.error("根据物流码找商品失败，当前扫描的物流码信息：{}", securityCode);
                return securityCode;
            }

            // 获取到的物流码
            String logisticsCode = String.valueOf(result);
            // Unlike queryBarCodeByLogisticsCode, a result equal to the input is returned as it
            // is.
            return logisticsCode;
        }

        return securityCode;
    }

    /**
     * 通过ERP接口去查询SRM物料的物流码信息
     *
     * @param brandTenantId 品牌ID
     * @param selectType 查询条件 0：未知  1：序列号 2：防伪码
     * @param selectCode 查询的条码信息
     * @return BmLogisticsCode
     */
    private static BmLogisticsCode selectMaterialGoodsLogisticsCode(String brandTenantId, String selectType, String selectCode) throws Exception {

        // The three values form the request parameters for the remote lookup; the selectType
        // values follow the 0/1/2 meaning in the method comment.
        Map<String, Object> params = new HashMap<>();
        params.put("brandTenantId", brandTenantId);
        params.put("selectType", selectType);
        params.put("selectCode", selectCode);

        String returnStr = HttpClientUtils.postMethod("/selectMaterialGoodsLogisticsCode", params);

        BodyContext<JSONObject> pkg = JSON.parseObject(returnStr, new TypeReference<BodyContext<JSONObject>>() {});

        // 调用SRM接口查询返回值不成功
        if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
            // Any return code other than 0000 is treated as failure and gives null.
            LOG.error("调用ERP接口去查询SRM物料的物流码信息失败，返回结果：{}", pkg.getPackageHead().getReturnMsg());
            return null;
        }

        JSONObject jsonObject = pkg.getPackageBody();
        // 查询结果如果不存在
        if (null == jsonObject) {
            LOG.error("调用ERP接口去查询SRM物料的物流码信息失败，返回结果为null，查询类型：{}，查询码：{}", selectType, selectCode);
            return null;
        }

        //返回结果不存在
        BmLogisticsCode logisticsCode = null;
        // The record is read from the body's bmLogisticsCode key, and an absent key gives null. A
        // record with an empty logisticsCode is also rejected, so a non-null result always carries
        // a code.
        if (jsonObject.containsKey("bmLogisticsCode")) {
            logisticsCode = jsonObject.getObject("bmLogisticsCode", BmLogisticsCode.class);
        }
        if (null != logisticsCode && StringUtils.isNullOrEmpty(logisticsCode.getLogisticsCode())) {
            LOG.error("调用ERP接口去查询SRM物料的物流码信息失败，返回结果为空对象，查询类型：{}，查询码：{}", selectType, selectCode);
            return null;
        }
        return logisticsCode;
    }

    /**
     * 根据查询结果查询商品信息
     *
     * @param brandTenantId 品牌id
     * @param selectType 查询条件， 0：未知  1：序列号 2：防伪码
     * @param selectCode 查询的条码信息
     * @return BmLogisticsCode
     */
    public static BmLogisticsCode queryMaterialGoodsLogisticsCode(String brandTenantId, String selectType, String selectCode) {
        // Both the tenant and the code are required; without either, nothing is queried.
        if (StringUtils.isNullOrEmpty(brandTenantId) || StringUtils.isNullOrEmpty(selectCode)) {
            return null;
        }
        // A missing select type is treated as 0, which tries the code as a serial number first and
        // then as a security code.
        if (StringUtils.isNullOrEmpty(selectType)) {
            selectType = "0";
        }

        Connection mysqlConn = null;
        try {
            // 判断是否有SRM物料信息的接口查询
            boolean selectMaterialGoodsFlag = false;
            if (null != srmBrandConfigMap && !srmBrandConfigMap.isEmpty()) {
                List<SrmBrandConfig> materialGoodsList = srmBrandConfigMap.get("function_list");
                if (CommonUtils.isNotEmpty(materialGoodsList)) {
                    for (SrmBrandConfig config : materialGoodsList) {
                        if (brandTenantId.equals(config.getBrandTenantId())) {
                            if (!StringUtils.isNullOrEmpty(config.getItemValue()) && config.getItemValue().contains("material_goods")) {
                                selectMaterialGoodsFlag = true;
                                break;
                            }
                        }
                    }
                }
            }

            // 获取数据库连接，去查询商品信息
            mysqlConn = DataBaseHelper.getMysqlConn();

            // 如果输入的是经过加密的防伪码，就用加密后的防伪码去对比查找
            BmLogisticsCode bmLogisticsCode = null;

            // Type 0 tags a local hit with selectType 1 or 2 depending on which query found it.
            // The remote fallback is sent type 0 with the raw code, and its result keeps whatever
            // selectType the reply carried.
            if ("0".equals(selectType)) {
                bmLogisticsCode = DataBaseHelper
                        .queryOne(mysqlConn, BmLogisticsCode.class, "bmLogisticsCode.queryByLogisticsCodeAndTenantId", new Object[]{brandTenantId, selectCode});
                if (null == bmLogisticsCode) {
                    String securityCode = ArmSecurityUtils.sha256(selectCode).toLowerCase();
                    bmLogisticsCode = DataBaseHelper
                            .queryOne(mysqlConn, BmLogisticsCode.class, "bmLogisticsCode.queryBySecurityCodeAndTenantId", new Object[]{brandTenantId, securityCode});
                    if (null != bmLogisticsCode) {
                        bmLogisticsCode.setSelectType("2");
                    }
                } else {
                    bmLogisticsCode.setSelectType("1");
                }

                if (bmLogisticsCode == null && selectMaterialGoodsFlag) {
                    bmLogisticsCode = selectMaterialGoodsLogisticsCode(brandTenantId, "0", selectCode);
                }

                if (bmLogisticsCode == null) {
                    LOG.error("根据品牌和序列号或防伪码没有找到商品信息，品牌ID：{}，序列号：{}", brandTenantId, selectCode);
                    return null;
                }

                // 返回结果
                return bmLogisticsCode;
            } else if ("1".equals(selectType)) {
                // Type 1 expects the raw serial number, and a hit from either the local or the
                // remote lookup is tagged 1.
                bmLogisticsCode = DataBaseHelper
                        .queryOne(mysqlConn, BmLogisticsCode.class, "bmLogisticsCode.queryByLogisticsCodeAndTenantId", new Object[]{brandTenantId, selectCode});
                if (bmLogisticsCode == null && selectMaterialGoodsFlag) {
                    bmLogisticsCode = selectMaterialGoodsLogisticsCode(brandTenantId, "1", selectCode);
                }
                if (bmLogisticsCode == null) {
                    LOG.error("根据品牌和序列号没有找到商品信息，品牌ID：{}，序列号：{}", brandTenantId, selectCode);
                    return null;
                }

                // 返回结果
                bmLogisticsCode.setSelectType("1");
                return bmLogisticsCode;
            } else if ("2".equals(selectType)) {
                // Type 2 expects an already hashed security code and queries it exactly as given.
                bmLogisticsCode = DataBaseHelper
                        .queryOne(mysqlConn, BmLogisticsCode.class, "bmLogisticsCode.queryBySecurityCodeAndTenantId", new Object[]{brandTenantId, selectCode});
                if (bmLogisticsCode == null && selectMaterialGoodsFlag) {
                    bmLogisticsCode = selectMaterialGoodsLogisticsCode(brandTenantId, "2", selectCode);
                }
                if (bmLogisticsCode == null) {
                    LOG.error("根据品牌和防伪码没有找到商品信息，品牌ID：{}，加密后防伪码：{}", brandTenantId, selectCode);
                    return null;
                }

                // 返回结果
                bmLogisticsCode.setSelectType("2");
                return bmLogisticsCode;

            } else {
                // 防伪码
                String securityCode = ArmSecurityUtils.sha256(selectCode).toLowerCase();
                // Any other type value treats selectCode as a plain security code: it is converted
                // first, and both the local and remote lookups use the converted value.
                bmLogisticsCode = DataBaseHelper
                        .queryOne(mysqlConn, BmLogisticsCode.class, "bmLogisticsCode.queryBySecurityCodeAndTenantId", new Object[]{brandTenantId, securityCode});
                if (bmLogisticsCode == null && selectMaterialGoodsFlag) {
                    bmLogisticsCode = selectMaterialGoodsLogisticsCode(brandTenantId, "2", securityCode);
                }

                if (bmLogisticsCode != null) {
                    // 返回结果
                    bmLogisticsCode.setSelectType("2");
                    return bmLogisticsCode;
                }

                LOG.error("根据品牌和防伪码没有找到商品信息，品牌ID：{}，防伪码：{}，加密后防伪码：{}", brandTenantId, selectCode, securityCode);

                return null;
            }

        } catch (Exception e) {
            // Errors, including a failed remote call, are logged and give null; the connection is
            // closed in finally.
            LOG.error("根据物流码查询商品条码失败：", e);
            return null;
        } finally {
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }

}
