package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.entity.GrpExtProdDef;
import com.belbelio.pos.goods.pojo.dou.CombinationPackageGroupDef;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.service.CombinationPackageDef;
import com.belbelio.pos.service.CombinationPackageDetailDef;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps PRM goods codes on group-buy entries to local goods records, and reports redeemed group-buy
 * counts to PRM.
 */
public class ThirdPlatformGroupUtils {
    private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);

    private static void fillGoodsIdForPrm(Connection connLocal, Connection connRemote, List<GrpExtProdDef> prodDefList)
            throws SQLException {
        if (CollectionUtils.isEmpty(prodDefList)) {
            return;
        }
        // 判断合作伙伴POS系统生效
        boolean isPartnerSystemFlag = GoodsTicketSynPrmUtils.getPartnerSystemFlag(connRemote);
        if (!isPartnerSystemFlag) {
            return;
        }
        // 筛选需要转换数据
        List<GrpExtProdDef> needCvtDataList = new ArrayList<>();
        for (GrpExtProdDef prodDef : prodDefList) {
            if (prodDef == null) {
                continue;
            }
            // Only entries of type G, subtype G and managed by prm are converted; all others keep
            // their ids unchanged.
            if ("G".equals(prodDef.getEntityType()) && "G".equals(prodDef.getEntitySubType())
                    && "prm".equals(prodDef.getManageSource())) {
                needCvtDataList.add(prodDef);
            }
        }
        if (CollectionUtils.isEmpty(needCvtDataList)) {
            return;
        }
        // 查询总部商品信息
        List<String> prmGoodsCodeList = needCvtDataList.stream().map(e -> e.getPrmEntityDefCode()).distinct()
                .collect(Collectors.toList());
        // Each code is wrapped in single quotes with inner quotes doubled before being inlined
        // into the {0} placeholder, e.g. O'K becomes 'O''K'. A null code becomes the text 'null'.
        String allPrmGoodsCodesStr = prmGoodsCodeList.stream()
                .map(e -> "'" + String.valueOf(e).replace("'", "''") + "'").collect(Collectors.joining(","));
        String sql = DataBaseHelper.getSql("query.goodsInfo.byPrmGoodsCodes");
        sql = sql.replace("{0}", allPrmGoodsCodesStr);
        List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connLocal, GoodsBase.class, sql);
        // If two local goods share a PRM code, the first row returned wins. Without the merge
        // function, toMap would throw IllegalStateException.
        Map<String, GoodsBase> goodsBaseMap = goodsBaseList.stream().collect(
                Collectors.toMap(GoodsBase::getPrmGoodsCode, Function.identity(), (k1,k2)->k1));
        Set<String> notMappingSet = new HashSet<>();
        for (GrpExtProdDef prodDef : needCvtDataList) {
            GoodsBase goodsBase = goodsBaseMap.get(prodDef.getPrmEntityDefCode());
            if (goodsBase != null) {
                prodDef.setEntityDefId(goodsBase.getId());
            } else {
                notMappingSet.add(prodDef.getPrmEntityDefCode());
            }
        }
        // Every unmatched code is gathered before throwing so the message lists them all. Entries
        // that did match keep the ids already set on them.
        if (CollectionUtils.isNotEmpty(notMappingSet)) {
            String msg = "商品无法进行团购核销，总部商品停止供货或者未关联， "
                    + "总部商品编码:" + String.join(",", notMappingSet);
            throw new ArmException(msg);
        }
    }

    private static void fillGoodsInfoForPrm(Connection connLocal, Connection connRemote,
            CombinationPackageDef packageDef) throws SQLException {
        if (packageDef == null) {
            return;
        }
        // 数据处理前置条件
        if (!"1".equals(packageDef.getCombinationType())) {
            return;
        }
        if (!"prm".equals(packageDef.getManageSource())) {
            return;
        }
        // 商品明细
        List<CombinationPackageDetailDef> allGoodsDetailList = new ArrayList<>();
        List<CombinationPackageDetailDef> detailDefList = packageDef.getDetailDefList();
        if (CollectionUtils.isNotEmpty(detailDefList)) {
            allGoodsDetailList.addAll(detailDefList);
        }
        List<CombinationPackageGroupDef> groupDefList = packageDef.getGroupDefList();
        if (CollectionUtils.isNotEmpty(groupDefList)) {
            for (CombinationPackageGroupDef groupDef : groupDefList) {
                List<CombinationPackageDetailDef> optionalDetailList = groupDef.getOptionalDetailList();
                if (CollectionUtils.isNotEmpty(optionalDetailList)) {
                    allGoodsDetailList.addAll(optionalDetailList);
                }
            }
        }
        if (CollectionUtils.isEmpty(allGoodsDetailList)) {
            return;
        }
        // 判断合作伙伴POS系统生效
        boolean isPartnerSystemFlag = GoodsTicketSynPrmUtils.getPartnerSystemFlag(connRemote);
        if (!isPartnerSystemFlag) {
            return;
        }
        // 查询总部商品信息
        List<String> prmGoodsCodeList = allGoodsDetailList.stream().map(e -> e.getPrmGoodsCode()).distinct().collect(Collectors.toList());
        // Same quoting as in fillGoodsIdForPrm: inner quotes are doubled and each code is wrapped
        // in single quotes, e.g. A'1 becomes 'A''1'.
        String allPrmGoodsCodesStr = prmGoodsCodeList.stream()
                .map(e -> "'" + String.valueOf(e).replace("'", "''") + "'").collect(Collectors.joining(","));
        String sql = DataBaseHelper.getSql("query.goodsInfo.byPrmGoodsCodes");
        sql = sql.replace("{0}", allPrmGoodsCodesStr);
        List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connLocal, GoodsBase.class, sql);
        // Duplicate PRM codes keep the first row; without the merge function, toMap would throw on
        // them.
        Map<String, GoodsBase> goodsBaseMap = goodsBaseList.stream().collect(
                Collectors.toMap(GoodsBase::getPrmGoodsCode, Function.identity(), (k1,k2)->k1));
        Set<String> notMappingSet = new HashSet<>();
        for (CombinationPackageDetailDef detail : allGoodsDetailList) {
            GoodsBase goodsBase = goodsBaseMap.get(detail.getPrmGoodsCode());
            if (goodsBase != null) {
                // The same local goods id goes into both id fields, and the barcode goes into both
                // barcode fields.
                detail.setCombinationPackageGoodsId(goodsBase.getId());
                detail.setGoodsId(goodsBase.getId());
                detail.setGoodsCode(goodsBase.getCode());
                detail.setBarCode(goodsBase.getBarCode());
                detail.setGoodsBarCode(goodsBase.getBarCode());
                detail.setGoodsName(goodsBase.getName());
            } else {
                notMappingSet.add(detail.getPrmGoodsCode());
            }
        }
        // Details that matched stay filled even when the exception is thrown for the unmatched
        // ones.
        if (CollectionUtils.isNotEmpty(notMappingSet)) {
            String msg = "商品无法进行团购核销，总部商品停止供货或者未关联， "
                    + "总部商品编码:" + String.join(",", notMappingSet);
            throw new ArmException(msg);
        }
        return;
    }

    /**
     * 团购商品核销数量同步到PRM
     *
     * @param mysqlConn
     * @param exchangeId
     */
    public static void groupProdCountToPrm(Connection mysqlConn, String exchangeId) {
        // A blank exchange id returns before the partner flag is read or any request is sent.
        if (StringUtils.isBlank(exchangeId)) {
            return;
        }
        // 判断合作伙伴POS系统生效
        boolean isPartnerSystemFlag = GoodsTicketSynPrmUtils.getPartnerSystemFlag(mysqlConn);
        if (!isPartnerSystemFlag) {
            return;
        }
        // Failures are only logged, never rethrown, so the caller carries on whether or not the
        // sync succeeds.
        try {
            Map<String, String> params = new HashMap<>();
            params.put("exchangeId", exchangeId);
            String resultStr = HttpClientUtils.postMethod("groupProdCountToPrm", params);
            BodyContext<?> pkg = JSON.parseObject(resultStr, BodyContext.class);
            // 0000 is the only return code treated as success.
            if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
                LOG.error("团购核销数量同步PRM失败：{}", pkg.getPackageHead().getReturnMsg());
            } else {
                LOG.info("团购核销数量同步PRM成功：{}", exchangeId);
            }
        } catch (Exception e) {
            LOG.error("团购核销数量同步PRM失败：{}", e);
        }
        return;
    }

}
