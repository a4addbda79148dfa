package com.belbelio.pos.promotion;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.pos.goods.GoodsBase;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.h2.util.StringUtils;

public class GoodsSalesController {

    /**
     * Checks the chosen promotion against member, shop and company limits in that order. Returns
     * null when nothing is exceeded. Otherwise it returns every exceeded line, joined by "\n",
     * with the first line having no leading newline. totalNum accumulates each row's remaining
     * quantity across all three levels.
     */
    public static String validatePromotionGiftLimt(String limitErrorType,List<GoodsSalesItemPojo> selectGoodsList,List<PromotionSelectPojo> promtionList,GoodsSalesInfoPojo salesInfo,PromotionSelectPojo chooseitem,AtomicInteger totalNum) throws Exception {
        //对选择的赠品优惠 进行赠品限购验证: 会员 / 门店 / 公司
        String limitErrorMsg=null;
        // Nothing is checked unless containsCharFlag accepts "A" among the comma-separated
        // functions, in which case null is returned.
        if(containsCharFlag(chooseitem.getFunctions(),",","A")){
            String limitGoods =null;
            Map<String,String> prmGoodsCodeMap = new HashMap<>();
            if("10".equals(chooseitem.getPromotionType()) || "25".equals(chooseitem.getPromotionType())){
                //优惠单品优惠 或多品优惠
                List<GoodsSalesItemPojo> checkGoodsList = new ArrayList<>();
                for(GoodsSalesItemPojo checkLimitItem : selectGoodsList){
                    if(PromotionUtils.isContains(chooseitem.getGoodsId(),checkLimitItem.getGoodsId())){
                        checkGoodsList.add(checkLimitItem);
                    }
                }
                if(!checkGoodsList.isEmpty()){
                    limitGoods = getCheckLimitGoodsIds(checkGoodsList);
                }
                //多品价
                if("25".equals(chooseitem.getPromotionType())){
                    // Maps prmGoodsCode to goodsId. When two selected items share a code, the
                    // later item's goodsId wins.
                    prmGoodsCodeMap = checkGoodsList.stream().collect(Collectors.toMap(GoodsSalesItemPojo::getPrmGoodsCode, GoodsSalesItemPojo::getGoodsId,(oldValue, newValue) -> newValue));
                }
            }else if("11".equals(chooseitem.getPromotionType()) || "12".equals(chooseitem.getPromotionType())){
                //统一特价 或者 组合特价
                if(!StringUtils.isNullOrEmpty(chooseitem.getDetailGoodsId())){
                    limitGoods = chooseitem.getDetailGoodsId();
                }
            }
            // If no selected goods matched, or no detail goods are set, limitGoods stays null and
            // all three checks are skipped.
            if(!StringUtils.isNullOrEmpty(limitGoods)){
                //会员限购
                if(!StringUtils.isNullOrEmpty(salesInfo.getMemberId())){
                    List<GoodsPromotionGift> memberLimitList = null;
                    //多品优惠
                    if("25".equals(chooseitem.getPromotionType())){
                        // Type "25" limits are looked up by prmGoodsCode rather than goods id. The
                        // loop below rewrites each row's goods id so that the selected item and
                        // the sold records can be matched.
                        memberLimitList = getMemberGiftLimit(chooseitem.getId(),String.join(",",prmGoodsCodeMap.keySet()));
                        //这里把key替换成实际的goodsId...为了计算限购数量
                        for(GoodsPromotionGift giftLimit : memberLimitList){
                            String goodsId = prmGoodsCodeMap.get(giftLimit.getGoodsId());
                            // A code with no entry in prmGoodsCodeMap keeps its original goods id.
                            if(!StringUtils.isNullOrEmpty(goodsId)){
                                giftLimit.setGoodsId(goodsId);
                            }
                        }
                    }
                    else{
                        memberLimitList = getMemberGiftLimit(chooseitem.getId(),limitGoods);
                    }
                    // An empty or null member limit list adds no messages and nothing to totalNum.
                    if(null!=memberLimitList && !memberLimitList.isEmpty()){
                        for(GoodsPromotionGift limit : memberLimitList){
                            String barCode = null;
                            String goodsName = null;
                            int leftNum =0;
                            //选择的数量
                            int salesNum = 1;
                            if("effect".equals(limit.getStatus())){
                                Long balanceNum = (long)0;
                                //根据会员id,优惠id,商品id查询已经销售出去的数量
                                List<GoodsSalesPromotion> list=queryMemberPromotionGiftLimit(salesInfo.getMemberId(),chooseitem.getId(),limit.getGoodsId(),salesInfo.getPreSalesId());
                                if(null!=list && !list.isEmpty()){
                                    Map<String,GoodsSalesPromotion> mapNum=new HashMap<>();
                                    for(GoodsSalesPromotion item : list){
                                        //每个赠品的都加起来
                                        mapNum.put(item.getSalesId(),item);
                                    }
                                    // Only one record per sales id survives in mapNum, because a
                                    // later put with the same key replaces the earlier one. For
                                    // example, rows (S1,2), (S1,3) and (S2,1) count as 3 + 1 = 4,
                                    // not 6.
                                    for(String salesId : mapNum.keySet()){
                                        balanceNum = balanceNum +mapNum.get(salesId).getSalesNumber();
                                    }
                                }
                                // The remaining member quota is the gift maximum minus the sold
                                // quantity, floored at zero. For example, a maximum of 5 with 7
                                // already sold gives 0, not -2.
                                leftNum = limit.getGiftMaxnum().intValue() - balanceNum.intValue();
                                if(leftNum<0){
                                    leftNum = 0;
                                }
                            }
                            //根据商品id查找选择的数量
                            if("10".equals(chooseitem.getPromotionType()) || "25".equals(chooseitem.getPromotionType())){
                                //优惠单品优惠,多品优惠 选择的数量 循环
                                GoodsSalesItemPojo goodsSalesItem = getLimitGoodsItem(limit.getGoodsId(),selectGoodsList);
                                salesNum = goodsSalesItem.getSalesNumber();
                                //限制的多品优惠,要取实际选择的商品名称,条码进行提示信息构建
                                barCode =  goodsSalesItem.getBarCode();
                                goodsName = goodsSalesItem.getGoodsName();
                            }else{
                                //优惠 统一价 或组合优惠
                                String[] tempIds = chooseitem.getDetailGoodsId().split("\\,");
                                String[] amount = chooseitem.getDetailNumber().split("\\,");
                                Map<String,String> goodsAmounts = getGoodsAmount(tempIds,amount);
                                if(!StringUtils.isNullOrEmpty(goodsAmounts.get(limit.getGoodsId()))){
                                    salesNum = Integer.valueOf(goodsAmounts.get(limit.getGoodsId()));
                                    if(null != chooseitem.getDNum()){
                                        // The detail amount is scaled by getDNum and truncated by
                                        // the int cast. For example, 2 × 1.5 gives 3, and 2 × 0.4
                                        // gives 0.
                                        salesNum = (int)(salesNum*chooseitem.getDNum());
                                    }
                                    GoodsBase goodsBase = GoodsTicketService.queryGoodsInfoById(limit.getGoodsId());
                                    if(null != goodsBase){
                                        barCode = goodsBase.getBarCode();
                                        goodsName = goodsBase.getName();
                                    }
                                }
                            }
                            //选择的数量已经超出剩余的数量
                            if((leftNum-salesNum)<0){
                                    //判断是否是第一次
                                    if(StringUtils.isNullOrEmpty(limitErrorMsg)){
                                        if("10".equals(chooseitem.getPromotionType()) || "25".equals(chooseitem.getPromotionType())){
                                            limitErrorMsg = "优惠价商品(" +goodsName +")["+barCode + "]超出会员可购买数量 :当前剩余可购买"+leftNum+",此次购买:"+salesNum+",可购买总数:"+limit.getGiftMaxnum();
                                        }else{
                                            limitErrorMsg = "赠品(" +goodsName +")["+barCode + "]超出会员可赠送数量 :当前剩余可赠送 :"+leftNum+",此次赠送:"+salesNum+",可赠送总数:"+limit.getGiftMaxnum();
                                        }

                                    }else{
                                        if("10".equals(chooseitem.getPromotionType()) || "25".equals(chooseitem.getPromotionType())){
                                            limitErrorMsg = limitErrorMsg +"\n优惠价商品(" +goodsName +")["+barCode + "]超出会员可购买数量 :当前剩余可购买 :"+leftNum+",此次购买:"+salesNum+"可购买总数:"+limit.getGiftMaxnum();
                                        }else{
                                            limitErrorMsg = limitErrorMsg +"\n赠品(" +goodsName +")["+barCode + "]超出会员可赠送数量 :当前剩余可赠送 :"+leftNum+",此次赠送:"+salesNum+"可赠送总数:"+limit.getGiftMaxnum();
                                        }

                                    }
                            }
                            // Adds this row's remaining quantity to the caller's shared counter.
                            totalNum.set(totalNum.addAndGet(leftNum));
                        }
                    }
                }
                //门店限购
                List<GoodsPromotionGift> limitList = getShopLimit(salesInfo.getSalesdepartId(),chooseitem.getId(),limitGoods);
                boolean effectFlag=true;
                if(null!=limitList && !limitList.isEmpty()) {
                    //有有效的限购商品时,才查询已经销售出去的数量
                    long effectCount = limitList.stream().map(GoodsPromotionGift::getStatus).filter(given -> "effect".equals(given)).count();
                    List<GoodsSalesPromotion> goodsSalesPromotions = new ArrayList<>();
                    // The sold-records query runs only if at least one row is effective. Otherwise
                    // the list stays empty and every row keeps leftNum 0.
                    if(effectCount > 0) {
                        goodsSalesPromotions = queryShopPromotionGiftLimit(salesInfo.getSalesdepartId(), chooseitem.getId(), limitGoods, salesInfo.getPreSalesId());

                    }
                    for (GoodsPromotionGift limit : limitList) {
                        String barCode = null;
                        String goodsName = null;
                        int leftNum = 0;
                        //选择的数量
                        int salesNum = 1;
                        // A row whose status is not "effect" keeps leftNum at 0. Any selected
                        // quantity of 1 or more is therefore reported as over the limit for that
                        // row.
                        if ("effect".equals(limit.getStatus())) {
                            //获取某个限购赠品 - 的已经销售出去的数量
                            int giftMaxnumBalance = goodsSalesPromotions.stream()
                                    .filter(item -> item.getGoodsId().equals(limit.getGoodsId()))
                                    .map(GoodsSalesPromotion::getSalesNumber)
                                    .reduce(Long::sum)
                                    .orElse(0L)
                                    .intValue();

                            //计算余额时，用总数-现有累加的数
                            leftNum = limit.getGiftMaxnum().intValue() - giftMaxnumBalance;

                            if (leftNum <= 0) {
                                leftNum = 0;
                            } else {
                                // effectFlag turns false as soon as any effective shop row still
                                // has quota left. A row that is exactly used up counts as
                                // exhausted, because of the <= test.
                                effectFlag = false;
                            }
                        }
                        // Only type "10" takes the quantity from the selected item in the shop and
                        // company checks. Type "25" falls through to the detail-goods path here,
                        // unlike in the member check.
                        if ("10".equals(chooseitem.getPromotionType())) {
                            //优惠单品优惠 选择的数量 循环
                            GoodsSalesItemPojo goodsSalesItem = getLimitGoodsItem(limit.getGoodsId(), selectGoodsList);
                            salesNum = goodsSalesItem.getSalesNumber();
                            //取实际选择的商品名称,条码进行提示信息构建
                            barCode = goodsSalesItem.getBarCode();
                            goodsName = goodsSalesItem.getGoodsName();
                        } else {
                            //优惠 统一价 或组合优惠
                            String[] tempIds = chooseitem.getDetailGoodsId().split("\\,");
                            String[] amount = chooseitem.getDetailNumber().split("\\,");
                            Map<String, String> goodsAmounts = getGoodsAmount(tempIds, amount);
                            if (!StringUtils.isNullOrEmpty(goodsAmounts.get(limit.getGoodsId()))) {
                                salesNum = Integer.valueOf(goodsAmounts.get(limit.getGoodsId()));
                                if (null != chooseitem.getDNum()) {
                                    salesNum = (int) (salesNum * chooseitem.getDNum());
                                }
                                GoodsBase goodsBase = GoodsTicketService.queryGoodsInfoById(limit.getGoodsId());
                                if (null != goodsBase) {
                                    barCode = goodsBase.getBarCode();
                                    goodsName = goodsBase.getName();
                                }
                            }
                        }
                        if ((leftNum - salesNum) < 0) {
                            // The first message starts the text. Later ones are appended after a
                            // newline, so the messages from all three levels end up in one string.
                            if (StringUtils.isNullOrEmpty(limitErrorMsg)) {
                                if ("10".equals(chooseitem.getPromotionType())) {
                                    limitErrorMsg = "优惠价商品(" + goodsName + ")[" + barCode + "]超出门店可购买数量 :当前剩余可购买" + leftNum + ",此次购买:" + salesNum + ",可购买总数:" + limit.getGiftMaxnum();
                                } else {
                                    limitErrorMsg = "赠品(" + goodsName + ")[" + barCode + "]超出门店可赠送数量 :当前剩余可赠送 :" + leftNum + ",此次赠送:" + salesNum + ",可赠送总数:" + limit.getGiftMaxnum();
                                }

                            } else {
                                if ("10".equals(chooseitem.getPromotionType())) {
                                    limitErrorMsg = limitErrorMsg + "\n优惠价商品(" + goodsName + ")[" + barCode + "]超出门店可购买数量 :当前剩余可购买 :" + leftNum + ",此次购买:" + salesNum + "可购买总数:" + limit.getGiftMaxnum();
                                } else {
                                    limitErrorMsg = limitErrorMsg + "\n赠品(" + goodsName + ")[" + barCode + "]超出门店可赠送数量 :当前剩余可赠送 :" + leftNum + ",此次赠送:" + salesNum + "可赠送总数:" + limit.getGiftMaxnum();
                                }

                            }

                        }
                        totalNum.set(totalNum.addAndGet(leftNum));
                    }
                }
                if(!effectFlag){
                    //门店有仍有剩余数量的有效限购商品
                    limitErrorType="1";
                }

                //公司限购
                List<GoodsPromotionGift> companylimitList = getCompanyLimit(chooseitem.getId(),limitGoods);
                if(null!=companylimitList && !companylimitList.isEmpty()){
                    //有有效的限购商品时,才查询已经销售出去的数量
                    long effectCount=companylimitList.stream().map(GoodsPromotionGift::getStatus).filter(given -> "effect".equals(given)).count();
                    List<GoodsSalesPromotion> goodsSalesPromotions = new ArrayList<>();
                    if(effectCount > 0){

                        // The company sold quantity is queried with the sales department id, while
                        // the company limit rows themselves are fetched without one.
                        goodsSalesPromotions = queryCompanyPromotionGiftLimit(salesInfo.getSalesdepartId(),chooseitem.getId(),limitGoods,salesInfo.getPreSalesId());
                    }
                    for(GoodsPromotionGift limit : companylimitList){
                        String barCode = null;
                        String goodsName = null;
                        int leftNum =0;
                        //选择的数量
                        int salesNum = 1;
                        if("effect".equals(limit.getStatus())){
                            //获取某个限购赠品 - 的已经销售的数量（已经销售出去的数量）
                            int giftMaxnumBalance = goodsSalesPromotions.stream()
                                                .filter(item->item.getGoodsId().equals(limit.getGoodsId()))
                                                .map(GoodsSalesPromotion::getSalesNumber)
                                                .reduce(Long::sum)
                                                .orElse(0L)
                                                .intValue();
                            //计算余额时，用总数-现有累加的数
                            leftNum = limit.getGiftMaxnum().intValue() - giftMaxnumBalance;
                            if(leftNum<0){
                                leftNum = 0;
                            }
                        }
                        if("10".equals(chooseitem.getPromotionType())){
                            //优惠单品优惠 选择的数量 循环
                            GoodsSalesItemPojo goodsSalesItem = getLimitGoodsItem(limit.getGoodsId(),selectGoodsList);
                            salesNum = goodsSalesItem.getSalesNumber();
                            //取实际选择的商品名称,条码进行提示信息构建
                            barCode =  goodsSalesItem.getBarCode();
                            goodsName = goodsSalesItem.getGoodsName();
                        }else{
                            //优惠 统一价 或组合优惠
                            String[] tempIds = chooseitem.getDetailGoodsId().split("\\,");
                            String[] amount = chooseitem.getDetailNumber().split("\\,");
                            Map<String,String> goodsAmounts = getGoodsAmount(tempIds,amount);
                            if(!StringUtils.isNullOrEmpty(goodsAmounts.get(limit.getGoodsId()))){
                                salesNum = Integer.valueOf(goodsAmounts.get(limit.getGoodsId()));
                                if(null != chooseitem.getDNum()){
                                    salesNum = (int)(salesNum*chooseitem.getDNum());
                                }
                                GoodsBase goodsBase = GoodsTicketService.queryGoodsInfoById(limit.getGoodsId());
                                if(null != goodsBase){
                                    barCode = goodsBase.getBarCode();
                                    goodsName = goodsBase.getName();
                                }
                            }
                        }

                        //选择的数量已经超出剩余的数量
                        if((leftNum-salesNum)<0){
                                //判断是否是第一次
                                if(StringUtils.isNullOrEmpty(limitErrorMsg)){
                                    if("10".equals(chooseitem.getPromotionType())){
                                        limitErrorMsg = "优惠价商品(" +goodsName +")["+barCode + "]超出公司可购买数量 :当前剩余可购买"+leftNum+",此次购买:"+salesNum+",可购买总数:"+limit.getGiftMaxnum();
                                    }else{
                                        limitErrorMsg = "赠品(" +goodsName +")["+barCode + "]超出公司可赠送数量 :当前剩余可赠送 :"+leftNum+",此次赠送:"+salesNum+",可赠送总数:"+limit.getGiftMaxnum();
                                    }

                                }else{
                                    if("10".equals(chooseitem.getPromotionType())){
                                        limitErrorMsg = limitErrorMsg +"\n优惠价商品(" +goodsName +")["+barCode + "]超出公司可购买数量 :当前剩余可购买 :"+leftNum+",此次购买:"+salesNum+"可购买总数:"+limit.getGiftMaxnum();
                                    }else{
                                        limitErrorMsg = limitErrorMsg +"\n赠品(" +goodsName +")["+barCode + "]超出公司可赠送数量 :当前剩余可赠送 :"+leftNum+",此次赠送:"+salesNum+"可赠送总数:"+limit.getGiftMaxnum();
                                    }

                                }
                        }
                        totalNum.set(totalNum.addAndGet(leftNum));
                    }
                }
            }
        }
        return limitErrorMsg;
    }

    /**
     * limitGoods must be non-null. Single quotes are doubled before the commas are turned into
     * quote-separated items. For example, A1,B'2 becomes goods_id in ('A1','B''2'). The result
     * replaces {0} in the stored query text.
     */
    public static List<GoodsPromotionGift> getCompanyLimit(String promotionId, String limitGoods) throws SQLException {
        String limitSql = DataBaseHelper.getSql("goodsPromotionGiftCompanyLimit.query");
        StringBuffer limitBuffer = new StringBuffer("goods_id in (");
        //转义单引号,防止SQL注入
        limitGoods=limitGoods.replace("'","''");
        if(limitGoods.indexOf(",")>0){
            limitGoods=limitGoods.replace(",","\',\'");
        }
        limitBuffer.append("'");
        limitBuffer.append(limitGoods);
        limitBuffer.append("'");
        String limitTemp = limitBuffer.toString();
        String companyLimitGoodsIdsSql = limitTemp+")";
        limitSql = limitSql.replace("{0}",companyLimitGoodsIdsSql);
        // The department argument is null here, whereas getShopLimit passes the sales department.
        List<GoodsPromotionGift> companylimitList = GoodsPromotionBaseService.goodsPromotionLimitQuery(promotionId,null,limitSql);
        return companylimitList;
    }

    /**
     * Builds the same goods_id in (...) clause as getCompanyLimit, but passes salesDepartId so
     * that the rows are limited to that shop.
     */
    public static List<GoodsPromotionGift> getShopLimit(String salesDepartId, String promotionId,String limitGoods) throws SQLException {
        String sql = DataBaseHelper.getSql("goodsPromotionGiftLimit.query");
        StringBuffer buffer = new StringBuffer("goods_id in (");
        //转义单引号,防止SQL注入
        limitGoods=limitGoods.replace("'","''");
        if(limitGoods.indexOf(",")>0){
            limitGoods=limitGoods.replace(",","\',\'");
        }
        buffer.append("'");
        buffer.append(limitGoods);
        buffer.append("'");
        String temp = buffer.toString();
        String limitGoodsIdsSql = temp+")";
        sql = sql.replace("{0}",limitGoodsIdsSql);
        List<GoodsPromotionGift> limitList = GoodsPromotionBaseService.goodsPromotionLimitQuery(promotionId,salesDepartId,sql);
        return limitList;
    }

    /**
     * This is the member-level counterpart of getShopLimit. It also uses no department, and the
     * quoting rules are the same.
     */
    private static List<GoodsPromotionGift> getMemberGiftLimit(String promotionId,String limitGoods) throws SQLException {
        String sql = DataBaseHelper.getSql("goodsPromotionGiftMemberLimit.query");
        StringBuffer buffer = new StringBuffer("goods_id in (");
        //转义单引号,防止SQL注入
        limitGoods=limitGoods.replace("'","''");
        if(limitGoods.indexOf(",")>0){
            limitGoods=limitGoods.replace(",","\',\'");
        }
        buffer.append("'");
        buffer.append(limitGoods);
        buffer.append("'");
        String temp = buffer.toString();
        String limitGoodsIdsSql = temp+")";
        sql = sql.replace("{0}",limitGoodsIdsSql);
        List<GoodsPromotionGift> limitList = GoodsPromotionBaseService.goodsPromotionLimitQuery(promotionId,null,sql);
        return limitList;
    }

    /**
     * This builds the same clause as the inline builders but appends the closing parenthesis
     * itself, so callers must not add another one.
     */
    private static String buildLimitGoodsIdsSql(String limitGoods) {
        StringBuffer buffer = new StringBuffer("goods_id in (");
        //转义单引号,防止SQL注入
        limitGoods=limitGoods.replace("'","''");
        if(limitGoods.indexOf(",")>0){
            limitGoods=limitGoods.replace(",","\',\'");
        }
        buffer.append("'");
        buffer.append(limitGoods);
        buffer.append("')");
        return buffer.toString();
    }

    /**
     * Blank or null ids are dropped and duplicates removed. Each id is single-quoted with embedded
     * quotes doubled, so p1, p1 and o'k give 'p1','o''k'. An input with no usable ids yields an
     * empty string.
     */
    private static String buildPromotionIdsInSql(Collection<String> promotionIds) {
        return promotionIds.stream()
                .filter(id -> !StringUtils.isNullOrEmpty(id))
                .distinct()
                .map(id -> "'" + id.replace("'", "''") + "'")
                .collect(Collectors.joining(","));
    }

    /**
     * 批量查询门店赠品限购，按 promotionId 分组。
     */
    public static Map<String,List<GoodsPromotionGift>> getShopLimitsBatch(String salesDepartId, Collection<String> promotionIds, String limitGoods) throws SQLException {
        String promotionIdsIn = buildPromotionIdsInSql(promotionIds);
        // With no usable promotion ids, this returns an empty map without querying.
        if(StringUtils.isNullOrEmpty(promotionIdsIn)){
            return Collections.emptyMap();
        }
        String sql = DataBaseHelper.getSql("goodsPromotionGiftLimitBatch.query");
        // {0} receives the promotion id list and {1} the full goods_id clause, including its
        // parentheses.
        sql = sql.replace("{0}",promotionIdsIn).replace("{1}",buildLimitGoodsIdsSql(limitGoods));
        List<GoodsPromotionGift> limitList = GoodsPromotionBaseService.goodsPromotionLimitBatchQuery(salesDepartId,sql);
        if(limitList==null || limitList.isEmpty()){
            return Collections.emptyMap();
        }
        // Every row needs a promotion id, because groupingBy throws on a null key. Promotions that
        // have no rows are absent from the map.
        return limitList.stream().collect(Collectors.groupingBy(GoodsPromotionGift::getPromotionId));
    }

}
