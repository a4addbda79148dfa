package com.belbelio.pos.deposit;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesDetailExtend;
import com.belbelio.pos.goods.GoodsSalesDetailExtendUtils;
import com.belbelio.pos.goods.entity.MsGoodsTakeOutDetailRels;
import com.belbelio.pos.goods.enums.BottomCodeVerifyModeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.service.SysParam;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class DepositSalesUtils {
    private static Logger LOG = LogManager.getLogger(DepositSalesUtils.class);

    /**
     * 提货操作
     * @param salesInfoJson 销售单主单（原单）
     * @param salesGoodsListJson 销售商品明细
     * @param wholeFlag "1" 表示全部提货
     * @return String
     */
    public static String Deposit2PickUp(String salesInfoJson,String salesGoodsListJson,String wholeFlag){
        String errorMsg = "";
        Connection mySqlConn = null;
        Connection connH2DB = null;
        /**
         * 当前用户
         */
        User currentUser = (User) Global.getContext("currentUser");
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            mySqlConn = DataBaseHelper.getMysqlConn();
            // 检查销售单主单是否为空
            if(StringUtils.isNullOrEmpty(salesInfoJson)){
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            // 检查商品列表是否为空
            if(StringUtils.isNullOrEmpty(salesGoodsListJson)){
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            }
            // 检查销售单号是否为空
            if(null == salesInfo.getSalesNo()){
                return JSON.toJSONString(JsonResultFactory.error("寄存单号为空！"));
            }

            // 寄存信息
            GoodsSalesDeposit depositInfo = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDeposit.class,
                    "GoodsSalesDepositBySaleNo.query", new Object[] { salesInfo.getSalesNo() });
            if(depositInfo == null)
                return JSON.toJSONString(JsonResultFactory.error("未查询到寄存单据"));
            // SalesFlag=OK 的寄存记录代表寄存商品已提取完成
            if("OK".equals(depositInfo.getSalesFlag())){
                return JSON.toJSONString(JsonResultFactory.error("寄存商品已提取完！"));
            }

            boolean isMysqlSales = false;
            GoodsSales salesInfoPayStatus = DataBaseHelper.queryOne(connH2DB, GoodsSales.class, "goodsSalesBySalesNo.queryOne", 
                    new Object[]{salesInfo.getSalesNo()});
            if(null==salesInfoPayStatus){
            	String creatDate = CommonUtils.getSubstringDate(salesInfo .getSalesNo() );
            	if(!StringUtils.isNullOrEmpty(creatDate)){
            		salesInfoPayStatus = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesBySalesNoAndCreatDate.queryOne", 
    	        		new Object[]{salesInfo.getSalesNo(),creatDate,creatDate});
            	}
            	if(salesInfoPayStatus==null)
            	 salesInfoPayStatus = DataBaseHelper.queryOne(mySqlConn, GoodsSales.class, "goodsSalesBySalesNo.queryOne",new Object[]{
 	                    salesInfo.getSalesNo()});
                isMysqlSales = true;
            }
            
            if(null != salesInfoPayStatus && !"1".equals(salesInfoPayStatus.getPayStatus())){
               return JSON.toJSONString(JsonResultFactory.error("寄存商品支付未成功，不能取货！"));
            }

            List<GoodsSalesDepositDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson,
                    GoodsSalesDepositDetail.class);
            // 判断当前提货商品数量是否为空
            if (salesGoodsList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择提货商品！"));
            }

            // 中包装倍数限制检查
            String mediumUnitMultipleLimitInfo = mediumUnitMultipleLimit(salesGoodsList, "3", salesInfo.getSalesNo());
            if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
                return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
            }
            // 判断是否有提取中数量（明细ID拼入SQL前转义引号和反斜杠）
            String salesDetailIds = salesGoodsList.stream().filter(v -> null != v.getPickInNumber() && v.getPickInNumber() > 0).map(detail -> "'".concat(detail.getId().replace("\\", "\\\\").replace("'", "''")).concat("'")).collect(Collectors.joining(","));
            if (!StringUtils.isNullOrEmpty(salesDetailIds)) {
                 String goodsSalesDepositDetailSql = DataBaseHelper.getSql("goodsSalesDepositDetail.picking.selectBySalesId");
                 goodsSalesDepositDetailSql = goodsSalesDepositDetailSql.replace("{0}",salesDetailIds);
                 List<MsGoodsTakeOutDetailRels> goodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, MsGoodsTakeOutDetailRels.class, goodsSalesDepositDetailSql, new Object[] { salesInfo.getSalesNo() });
                 if(CommonUtils.isNotEmptyForList(goodsSalesDetailList)){
                     // 有提货中数量
                     StringBuilder builder = new StringBuilder();
                     for (GoodsSalesDepositDetail goodsItem : salesGoodsList) {
                         for (MsGoodsTakeOutDetailRels msGoodsTakeOutDetailRels : goodsSalesDetailList) {
                             if(goodsItem.getId().equals(msGoodsTakeOutDetailRels.getSalesDetailId())){
                                 builder.append(goodsItem.getGoodsName()+"、");
                             }
                         }
                     }
                     if(builder.length()>0){
                         return JSON.toJSONString(JsonResultFactory.error(builder.substring(0,builder.length()-1) + "商品有提取中数量，不允许取货"));
                     }
                 }
            }
            // 本次提货总数量
            long pickInNum = 0L;

            String date = Global.getCurDateTime();
            Long pickAmount = 0L;
            List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<>();// 品类余额限制
            List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<>();// 品牌余额限制
            Map<String, Long> brandLimitMap = new HashMap<>();
            // 品类余额限制
            Map<String, Long> kindLimitMap = new HashMap<>();
            List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<>();// 更新余额

            // 统计提货商品数量用来检查库存
            Map<String, Long> goodsCountMap = new HashMap<>(); // 商品数量记录表
            Map<String, String> goodsForBl = new HashMap<>();
            // 提货列表
            List<GoodsSalesDepositDetail> pickDetailList = new ArrayList<>();
            for(GoodsSalesDepositDetail gsdd : salesGoodsList){
            	if (goodsCountMap.get(gsdd.getGoodsId()) == null) {
    				goodsCountMap.put(gsdd.getGoodsId(), gsdd.getPickInNumber());
    				goodsForBl.put(gsdd.getGoodsId(), "false");
                } else {
                    goodsCountMap.put(gsdd.getGoodsId(), goodsCountMap.get(gsdd.getGoodsId()) + gsdd.getPickInNumber());
                }
            	// 提货数不为0时，加入提货列表
            	if(null != gsdd.getPickInNumber() && 0L < gsdd.getPickInNumber()){
            		pickDetailList.add(gsdd);
            	}
            }
            /***** 防伪码提取 ********/
            String securityCodeFlag  = Global.getPosProperties("security.code.flag", "false");
            if("true".equals(securityCodeFlag)){
            	List<String> goodsIdsList = new ArrayList<>();
                for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                    // 设置防伪码信息
                    GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
                    if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())){
                    	goodsIdsList.add(goodsItem.getGoodsId());
                    }
                }
            	if(CommonUtils.isNotEmptyForList(goodsIdsList)){
            		String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
            		List<String> quotedGoodsIds = goodsIdsList.stream().map(id -> null == id ? null : id.replace("'", "''")).collect(Collectors.toList());
            		String goodsIdsStr = CommonUtils.listToStrSplitByDot(quotedGoodsIds);
            		goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsStr);
            		List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB, GoodsBase.class, goodsQuerySql, new Object[]{currentUser.getOfficeId()});
            		for (GoodsBase goodsBase : goodsBaseList) {
            			for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
            				if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag()) && 
            						goodsBase.getId().equals(goodsItem.getGoodsId())){
            					goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
            				}
            			}
    				}
            	}
            /******************防伪码提取  end  ******************************/
            
            /***************防伪码 校验 ***********************/
            // 判断防伪码是否设置正确
            List<String> goodIdList = new ArrayList<>();
            StringBuilder builderInfo = new StringBuilder();
            for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
            	if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId()))
            		continue;
                if(("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                	String goodsId = goodsItem.getGoodsId();
                	if(goodIdList.contains(goodsId))
                		continue;
                	goodIdList.add(goodsId);
                	// 销售单中是否有防伪码记录
                    if(salesInfo.getGoodsSalesDetailSecurityList() == null || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1){
                    	builderInfo.append(goodsItem.getGoodsName()+",");
                    }else{
                        List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
                        if(goodsSalesDetailExtendList == null || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1){
                        	builderInfo.append(goodsItem.getGoodsName()+",");
                        } else{
                        	// 数量一致性
                        	Long goodsNum = goodsCountMap.get(goodsId);
                            if(goodsNum != null && goodsNum.intValue() != goodsSalesDetailExtendList.size()){
                            	builderInfo.append(goodsItem.getGoodsName()+",");
                            	continue;
                            }
                            // 判断防伪码是否为空的标识
                            for(GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList){
                                if(StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())){
                                	if("1".equals(goodsItem.getSecurityCodeFlag())){
                                		builderInfo.append(goodsItem.getGoodsName()+",");
                                    	break;
                                	}else if("2".equals(goodsItem.getSecurityCodeFlag()) && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
                                		builderInfo.append(goodsItem.getGoodsName()+",");
                                    	break;
                                	}
                                }
                            }
                        }
                    }
                }
            }
            if(builderInfo.length()>0){
            	return JSON.toJSONString(JsonResultFactory.error("下方商品的识别序列号或防伪码填写不完整：\n"+builderInfo.substring(0,builderInfo.length()-1)));
            }

            // 判断防伪码是否重复
            if (null!=salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
                // 提货商品防伪码 map 集合
                Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
                for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                	if(!StringUtils.isNullOrEmpty(goodsItem.getTicketId()))
                		continue;
                    if(("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag()))){
                    	
                    	List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
	                    if(CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)){
	                    	for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
	                    		// 带上商品的防伪码校验规则
	                    		salesDetailExtend.setCheckBottomCode(goodsItem.getCheckBottomCode());
	                    		salesDetailExtend.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
	                    		salesDetailExtend.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
							}
	                    	allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
	                    }
                    }
                }
                
                if(allDetailExtendMap.size()>0){
                    StringBuilder builder = new StringBuilder();
                    List<String> bottomCodeList = new ArrayList<>();
                    // 商品的ID列表
                    List<String> extendGoodsIdList = new ArrayList<>();
                    // 商品批量list
                    List<BottomCodeBatchGoodsRequest> batchGoodsList = new ArrayList<>();
                    // 判断销售防伪码与其他防伪码是否重复
                    for (Map.Entry<String,List<GoodsSalesDetailExtend>> entry : allDetailExtendMap.entrySet()) {
                        List<GoodsSalesDetailExtend> extendInfo = entry.getValue();
                        // 商品防伪码表本商品集合（销售单）
                        List<GoodsSalesDetailExtend> seriesSecurityList = new ArrayList<>();
                        for(GoodsSalesDetailExtend salesDetailExtend : extendInfo){

                            if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) &&
                            		(StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode()) || !salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode()))){
                               if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())){
                                   builder.append(salesDetailExtend.getGoodsName()+"【"+salesDetailExtend.getSecurityCode()+"】\n");
                               }else{
                                   bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
                                   if(!extendGoodsIdList.contains(salesDetailExtend.getGoodsId()))
                                       extendGoodsIdList.add(salesDetailExtend.getGoodsId());
                                   // 添加到商品批量request中
                                   seriesSecurityList.add(salesDetailExtend);
                               }
                            }
                        }
                        // 批量商品列表
                        if (!seriesSecurityList.isEmpty()) {
                            BottomCodeBatchGoodsRequest batchGoodsRequest = new BottomCodeBatchGoodsRequest();
                            batchGoodsRequest.setGoodsId(entry.getKey());
                            batchGoodsRequest.setSeriesSecurityList(seriesSecurityList);
                            batchGoodsList.add(batchGoodsRequest);
                        }
                    }
                    if(builder.length()>0){
                        return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码重复:\n"+builder));
                    }else{
                        // 验证防伪码是否被使用
                        Map<String, List<GoodsSalesDetailExtend>> usedMap = GoodsSalesDetailExtendUtils.checkRepeatBottomCode(connH2DB,mySqlConn,extendGoodsIdList,bottomCodeList);
                        if(null != usedMap){
                            builder = new StringBuilder();
                            for (Map.Entry<String,List<GoodsSalesDetailExtend>> entry : usedMap.entrySet()) {
                                // 对应商品的销售单中的防伪码信息
                                List<String> securityCodeList = salesInfo.getGoodsSalesDetailSecurityList().get(entry.getKey()).stream().filter(v -> !StringUtils.isNullOrEmpty(v.getSecurityCode()) && !v.getSecurityCode().equalsIgnoreCase(v.getSpecialBottomCode())).map(GoodsSalesDetailExtend::getSecurityCode).map(String::toLowerCase).collect(Collectors.toList());
                                List<String> newSecurityCodeList = new ArrayList<>();
                                for (GoodsSalesDetailExtend detailExtend : entry.getValue()) {
                                    if(securityCodeList.contains(detailExtend.getSecurityCode().toLowerCase())){
                                        newSecurityCodeList.add(detailExtend.getSecurityCode().toLowerCase());
                                    }
                                }
                                if(!newSecurityCodeList.isEmpty()){
                                	String goodsName = "";
                                	for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                                		if (entry.getKey().equals(goodsItem.getGoodsId())) {
											goodsName = goodsItem.getGoodsName();
											break;
										}
									}
                                	for (String securityCode : newSecurityCodeList) {
                                		builder.append(goodsName + "【" + securityCode + "】\n");
									}
                                }
                            }
                            if(builder.length()>0){
                                return JSON.toJSONString(JsonResultFactory.error("下方商品识别序列号或防伪码已被使用:\n"+builder));
                            }
                        }

                        // 验证批量商品防伪码是否正确
                        if (!batchGoodsList.isEmpty() && (null == salesInfo.getVerifyBottonCodeFlag() || salesInfo.getVerifyBottonCodeFlag())) {
                            // 批量验证request数据
                            BottomCodeBatchRequest batchRequest = new BottomCodeBatchRequest();
                            batchRequest.setShopId(currentUser.getOfficeId());
                            batchRequest.setGoodsList(batchGoodsList);
                            try {
                                GoodsSalesDetailExtendUtils.checkBatchValidBottomCodeByPos(batchRequest);
                            } catch (ArmException e) {
                                return JSON.toJSONString(JsonResultFactory.success(e.getMessage(), BottomCodeVerifyModeEnum.WEAK.name()));
                            } catch (Exception e) {
                                return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
                            }
                        }
                    }
                }
                
            }
            }else {
            	if (null!=salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size() > 0) {
            		// 未开启防伪码时清空防伪码信息
            		salesInfo.setGoodsSalesDetailSecurityList(null);
            	}
            }

            StringBuilder numberBuilder = new StringBuilder();
            // 检查提货商品库存（同一商品只检查一次）
            for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
            	if("true".equals(goodsForBl.get(goodsItem.getGoodsId())))
            		continue;
            	goodsForBl.put(goodsItem.getGoodsId(), "true");
            	
                GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
                
                // negative.deposit.flag 为 false 时不允许负库存提货，进行库存判断
                if(Global.getPosProperties("negative.deposit.flag").equals("false")) {
                	if( null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode())) {
                		if(goodInvCtrl.getQuantity() < goodsCountMap.get(goodsItem.getGoodsId())) {
                			// 判断品类表中是否需要限制销售
                			boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB,goodsItem.getKindCode(),goodsItem.getKindId(),goodsItem.getGoodsId());
                			if(invCtrlFlag){
                            	if(!"0".equals(currentUser.getShopStockSwitch())){
                            		numberBuilder.append(goodsItem.getBarCode()+"("+goodsItem.getGoodsName()+")"+",当前库存数量："+goodInvCtrl.getQuantity()+",");
                            	}else{
                            		numberBuilder.append(goodsItem.getBarCode()+"("+goodsItem.getGoodsName()+")"+",");
                            	}
                            }
                		}
                	}
                }
            }
            if(numberBuilder.length()>0){
                return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足："+numberBuilder.substring(0,numberBuilder.length()-1)));
            }

            // 迭代提货商品，根据原销售单记录和当前提货数量 更新原销售单提货数量记录，记录提货信息
            for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                // 判断商品提取数量是否正确
                if(null == goodsItem.getPickNumber()){
                	goodsItem.setPickNumber(0L);
                }
                if(null == goodsItem.getPickingNumber()){
                	goodsItem.setPickingNumber(0L);
                }
                
                // 已提货数量
                Long pickedNum = getGoodsPickNum(mySqlConn , salesInfo.getSalesNo(), goodsItem.getId());
                // 当前提货数量 > 销售数量 - 已提货数量
                if(goodsItem.getPickInNumber() > (goodsItem.getSalesNumber()-pickedNum)){
                	return JSON.toJSONString(JsonResultFactory.error(goodsItem.getGoodsName() + "当前提货数(" +goodsItem.getPickInNumber()+ ")超出寄存未提货数(" + (goodsItem.getSalesNumber()-pickedNum) +")"));
                }
                // 根据原单判断是否提货超量
                if(null != salesInfoPayStatus){
                	GoodsSalesDetail oriGoodsSalesDetail = DataBaseHelper.queryOne(mySqlConn, GoodsSalesDetail.class, "goodsSalesDetail.query.idAndSalesId", new Object[]{salesInfo.getSalesNo(),goodsItem.getId()});
                	if(null == oriGoodsSalesDetail){
                		oriGoodsSalesDetail = DataBaseHelper.queryOne(connH2DB, GoodsSalesDetail.class, "goodsSalesDetail.query.idAndSalesId", new Object[]{salesInfo.getSalesNo(),goodsItem.getId()});
                	}
                    if(null != oriGoodsSalesDetail && oriGoodsSalesDetail.getSalesNumber() < (goodsItem.getPickInNumber() + pickedNum)){
                    	return JSON.toJSONString(JsonResultFactory.error(goodsItem.getGoodsName() + "提货总数量(" +(goodsItem.getPickInNumber()+pickedNum)+ ")大于商品销售数量("+oriGoodsSalesDetail.getSalesNumber()+")"));
                    }
                }
                // 更新商品总数量
                pickInNum += goodsItem.getPickInNumber();
                
                // 更新提货数量
                Long pickNum = goodsItem.getPickNumber() + goodsItem.getPickInNumber();

                int iResult = 0;
                iResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDetail.update", pickNum,
                                                                                            currentUser.getId(),
                                                                                            Global.getCurDateTime(),
                                                                                            goodsItem.getId(),
                                                                                            goodsItem.getSalesNo());

                if (iResult <= 0) {
                    return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的寄存商品记录"));
                }

                // 品牌品类余额限制
                GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn,GoodsDepositLimit.class,"goodsDepositLimit.query",new Object[] {depositInfo.getSalesdepartId()});
                // 更新提货金额
                pickAmount += goodsItem.getPickInNumber() * goodsItem.getDealPrice();
                // 更新门店商品库存
                GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB,goodsItem.getGoodsId(),currentUser.getOfficeId(),goodsItem.getPickInNumber());

                List<Object> pickDetailsList = new ArrayList<>();
                // 提货记录表ID
                String pickkId = PosUtils.getPosCodeRandom(8);
                pickDetailsList.add(pickkId);// 提货记录表ID
                pickDetailsList.add(salesInfo.getSalesNo());// 寄存单据号
                pickDetailsList.add(null);
                pickDetailsList.add(currentUser.getOfficeId());// 门店ID
                pickDetailsList.add(salesInfo.getGuideId());// 导购员
                pickDetailsList.add(date);
                pickDetailsList.add(goodsItem.getId());// 寄存明细ID
                pickDetailsList.add(null);
                pickDetailsList.add(goodsItem.getGoodsId());

                if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
                    return JSON.toJSONString(JsonResultFactory.error("提货商品有修改变更，请重新登录POS"));
                }
                pickDetailsList.add(goodsItem.getPickInNumber());// 提货数量
                pickDetailsList.add(goodsItem.getSalesPrice());// 零售价
                pickDetailsList.add(goodsItem.getDealPrice());// 成交价
                pickDetailsList.add("0");
                pickDetailsList.add(null);
                pickDetailsList.add(currentUser.getId());
                pickDetailsList.add(date);
                pickDetailsList.add(currentUser.getId());
                pickDetailsList.add(date);
                pickDetailsList.add(null);
                pickDetailsList.add("0");
                pickDetailsList.add(null);
                pickDetailsList.add(null);
                pickDetailsList.add("POS");// 数据修改标识
                pickDetailsList.add("DEPOSIT_PICK");// 数据业务类型
                DataBaseHelper.save(mySqlConn , "goodssalesdepositpick.insert",pickDetailsList.toArray());
                goodsItem.setPickId(pickkId);
                
                // 品类品牌余额限制
                if (goodsDepositLimit != null) {
                    List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn,GoodsDepositLimitByCode.class,"goodsDepositLimitByCode.query",new Object[] {currentUser.getOfficeId()});
                    int kindCodeLength = 0;
                    if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
                        for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {

                            if ("1".equals(item.getType())) {
                                limitByBrands.add(item);
                            } else {
                                limitByKinds.add(item);
                            }
                        }
                    }

                    SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class,"sysParamItemValue.query",
                                                                          new Object[] {"pos.depositKindLimit.level" });
                    String kindCodeStr = param.getItemValue();
                    kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
                    kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
                    long currentMoney = goodsItem.getPickInNumber() * goodsItem.getDealPrice() * -1;

                    // 更新品牌限制的map
                    String brandCode = null;
                    if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) {
                        GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class,
                                                                                 "goodsBrandCode.query",
                                                                                  new Object[] { goodsItem.getGoodsId() });
                        if (null == brandInfo) {
                            throw new Exception("未找到商品的品牌信息");
                        }
                        brandCode = brandInfo.getCode();
                    } else {
                        brandCode = goodsItem.getBrandCode();
                    }
                    if (brandLimitMap.get(brandCode) != null) {
                        long beforeMoney = brandLimitMap.get(brandCode);
                        brandLimitMap.put(brandCode, currentMoney + beforeMoney);
                    } else {
                        brandLimitMap.put(brandCode, currentMoney);
                    }

                    // 更新品类限制的map
                    String kindCode = null;
                    if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) {
                        GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class,
                                                                               "goodsKindCode.query",
                                                                               new Object[] { goodsItem.getGoodsId() });
                        if (null == KindInfo) {
                            throw new Exception("未找到商品的品类信息");
                        }
                        kindCode = KindInfo.getCode();
                    } else {
                        kindCode = goodsItem.getKindCode();
                    }
                    if (kindCode.length() >= kindCodeLength) {
                        kindCode = kindCode.substring(0, kindCodeLength);
                        if (kindLimitMap.get(kindCode) != null) {
                            long beforeMoney = kindLimitMap.get(kindCode);
                            kindLimitMap.put(kindCode, currentMoney + beforeMoney);
                        } else {
                            kindLimitMap.put(kindCode, currentMoney);
                        }
                    }
                }
            }
            if (pickInNum <= 0L) {
                return JSON.toJSONString(JsonResultFactory.error("提货数量必须大于0"));
            }

            if (null == mySqlConn) {
                mySqlConn = DataBaseHelper.getMysqlConn();
            }

            String salesStatus = "0";// 部分已提货
            String salesFlag = "PART";// 部分已提货标识
            if ("1".equals(wholeFlag)) {
                salesStatus = "1";// 全部已提货
                salesFlag = "WHOLE";// 全部已提货
            }
            int iResult = 0;
            iResult = DataBaseHelper.update(mySqlConn,"GoodsSalesDeposit.update",salesStatus,
                    salesFlag,currentUser.getId(),Global.getCurDateTime(),salesInfo.getSalesNo());
            if (iResult <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的寄存记录"));
            }  
           
            /***** 防伪码 （插入操作） ******/
            if("true".equals(securityCodeFlag) && null!=salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty()) {
            	 // 集合存放（需要更新的销售单明细防伪码列表）
            	 Map<String, List<GoodsSalesDetailExtend>> goodsExtendMap = new HashMap<>(); 
                 // 分配本次提货使用的防伪码
                 for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                     //是否需要使用防伪码标识
         			if("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())){
         				// 本次提货数量
         				long codeNum = goodsItem.getPickInNumber();
                        String detailId = goodsItem.getId();
                        String goodsId = goodsItem.getGoodsId();
         				// 防伪码list 更新集合
         				List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = new ArrayList<>();
         				if(codeNum > 0 && !StringUtils.isNullOrEmpty(goodsId)){
         					List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
        					if(null != goodsSalesDetailExtendList && !goodsSalesDetailExtendList.isEmpty()){
        						long aleardNum = 0;
        						for (GoodsSalesDetailExtend goodsSalesDetailExtend : goodsSalesDetailExtendList) {
        							if(aleardNum == codeNum){
    									break;
    								}
    								if(goodsId.equals(goodsSalesDetailExtend.getGoodsId()) && !goodsSalesDetailExtend.getUsedFlag()){
    									// 更新防伪码使用标志
    									goodsSalesDetailExtend.setUsedFlag(true);
    									// 寄存明细ID
    									goodsSalesDetailExtend.setSalesDetailId(detailId);
    									goodsSalesDetailExtend.setOrderType("pickup");
    									goodsSalesDetailExtend.setRecordFlag(1);
                                        goodsSalesDetailExtend.setPickId(goodsItem.getPickId());
    									goodsSalesDetailExtendListData.add(goodsSalesDetailExtend);
    									aleardNum ++;
    								}
        							
    								if(aleardNum > 0){
    									// 将更新list放入map 
    		         					goodsExtendMap.put(detailId, goodsSalesDetailExtendListData);
    								}
								}
        					} 
         				}
         			}		
				}
                 
                 if(!goodsExtendMap.isEmpty()){
                	List<GoodsSalesDetailExtend> totalExtendList = new ArrayList<>();
                 	for(Map.Entry<String, List<GoodsSalesDetailExtend>> entry : goodsExtendMap.entrySet()){
                 		for (GoodsSalesDepositDetail goodsItem : pickDetailList) {
                 			if(entry.getKey().equals(goodsItem.getId())){
                 				// 防伪码list
                 				List<GoodsSalesDetailExtend> goodsSalesDetailExtendListData = entry.getValue();
                         		if(null != goodsSalesDetailExtendListData && !goodsSalesDetailExtendListData.isEmpty()){
                         			// 调用存储防伪码方法
                        			try {
                        				saveSecurityCode(connH2DB, mySqlConn, goodsItem.getId(), salesInfo.getSalesNo(), goodsItem.getGoodsId(),
                        						goodsItem.getSalesPrice().toString(), goodsItem.getDealPrice().toString(), goodsItem.getGuideId(),
                        						Global.getMachineId(), currentUser.getId(), "securitycode", date, currentUser.getOfficeId(), "0",goodsSalesDetailExtendListData,depositInfo.getMemberId());
                        				totalExtendList.addAll(goodsSalesDetailExtendListData);
									} catch (Exception e) {
										LOG.debug("提货插入防伪码错误：",e);
									}
                         		}
                 			}
                 		}
                 	}
                 	// 保存提货防伪码记录
                 	if(!totalExtendList.isEmpty()){
	                	saveGoodsDepositPickExtendInfo(mySqlConn, salesInfo.getSalesNo(), "pickup", date, totalExtendList);
	                }
                 }
            }
            /**************插入防伪码  end  ***************/

            subGoodsDepositLinit(mySqlConn,depositInfo.getSalesdepartId(),-1*pickAmount);

            // 更新品牌品类余额
            if(limitByBrands != null && limitByBrands.size() != 0){
            for (GoodsDepositLimitByCode item : limitByBrands) {
                for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
                    if (item.getLimitCode().equals(entry.getKey())) {
                        long banlanceMoney = item.getBanlanceMoney();
                        long hasDepositMoney = item.getHasDepositeMoney();
                        long currentMoney = entry.getValue();
                        GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                        BeanUtils.copyProperties(tempItem, item);
                        tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                        tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                        updateLimitByCode.add(tempItem);
                    }
                 }
              }
           }
            if(limitByKinds != null && limitByKinds.size() != 0){
            for (GoodsDepositLimitByCode item : limitByKinds) {
                for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
                    if (item.getLimitCode().equals(entry.getKey())) {
                        long banlanceMoney = item.getBanlanceMoney();
                        long hasDepositMoney = item.getHasDepositeMoney();
                        long currentMoney = entry.getValue();
                        GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
                        BeanUtils.copyProperties(tempItem, item);
                        tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
                        tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
                        updateLimitByCode.add(tempItem);
                    }
                 }
              }
            }
            if (updateLimitByCode != null || updateLimitByCode.size() != 0) {
                subGoodsDepositLimitByCode(mySqlConn,updateLimitByCode);
            }

            connH2DB.commit();
            if (null != mySqlConn) {
            	mySqlConn = DataBaseHelper.mysqlConfirmCommit(mySqlConn);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("salesNo", salesInfo.getSalesNo());
            map.put("salesDate", date);
            return JSON.toJSONString(JsonResultFactory.success("提货成功", map));
        } catch (SQLException e) {
            errorMsg = e.getMessage();
            LOG.error("保存销售单据失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
            	LOG.error("数据库回滚失败！", e1);
            }
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LOG.error("保存提货单据失败！", e);
            try {
                if (null != mySqlConn) {
                    mySqlConn.rollback();
                }
            } catch (SQLException e1) {
            	LOG.error("数据库回滚失败！",e1);
            }
        } finally {
            // 关闭数据库连接
            try {
                DbUtils.close(mySqlConn);
            } catch (SQLException e2) {
            	LOG.error("关闭数据库连接失败：",e2);
            }
            try {
                DbUtils.close(connH2DB);
            } catch (SQLException e2) {
            	LOG.error("关闭数据库连接失败：",e2);
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("保存提货单据失败:" + errorMsg));
    }
}
