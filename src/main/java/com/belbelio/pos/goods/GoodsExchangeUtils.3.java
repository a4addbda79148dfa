package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.entity.GoodsExchangeDetail;
import com.belbelio.pos.goods.entity.GoodsSalesExchange;
import com.belbelio.pos.goods.entity.GoodsSalesExchangeDetail;
import com.belbelio.pos.goods.entity.MsGoodsTakeOutDetailRels;
import com.belbelio.pos.goods.entity.PrmRuleDispatchContent;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.goods.pojo.BottomCodeBatchGoodsRequest;
import com.belbelio.pos.goods.pojo.BottomCodeBatchRequest;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsSendGoodsOrderDef;
import com.belbelio.pos.sales.BrandCouponController;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsExchangeUtils {
	private static Logger LOG = LogManager.getLogger(GoodsExchangeUtils.class);
	/**
	 * Checks an exchange of items from one sale and posts it to the central service. It returns a
	 * JSON result string; every failed check returns an error result at once. salesInfoJson
	 * carries the codes typed for the original goods and may be empty, in which case salesInfo
	 * stays null.
	 */
	public static String submitExchangeDate(String salesInfoJson, String GoodsExchangeDetailString, String guideId, String memberId) {
        Connection connH2DB=null;
        Connection mysqlConn=null;
        String returnMsg = null;
        GoodsSales salesInfo=null;
        try {
            connH2DB=DataBaseHelper.getLocalH2DBConn();
            if(!StringUtils.isNullOrEmpty(salesInfoJson)) {
				salesInfo= JSON.parseObject(salesInfoJson,GoodsSales.class);
			}
            if(StringUtils.isNullOrEmpty(GoodsExchangeDetailString)){
                return JSON.toJSONString(JsonResultFactory.error("换货信息为空！"));
            }
            List<GoodsExchangeDetail> goodsExchangeDetailList = JSON.parseArray(GoodsExchangeDetailString, GoodsExchangeDetail.class);
            if (null == goodsExchangeDetailList || goodsExchangeDetailList.size() == 0) {
                return JSON.toJSONString(JsonResultFactory.error("换货信息为空"));
            }
            // All four maps are keyed by goods id and sum exNum over the whole request. The first
            // two use the original goods id, the last two the new goods id.
            Map<String, Long> goodsNumMap=new HashMap<>();//记录原商品被换的数量
            Map<String, Long> goodsDepositNumMap=new HashMap<>();//记录原商品寄存被换的数量
            Map<String, Long> salesGoodsNumMap=new HashMap<>();//记录新商品被换的数量
            Map<String, Long> salesGoodsDepositNumMap=new HashMap<>();//记录新商品寄存被换的数量
            long salesNumber=0L;
            Long newSalesNumber = 0L;
            List<GoodsSalesExchangeDetail> newGoodsSalesExchangeDetailList = new ArrayList();
            List<GoodsExchangeDetail> newGoodsExchangeDetailList = new ArrayList();
            Map<String,List<GoodsSalesDetailExtend>> salesExtendMap=new HashMap<>();
            for(GoodsExchangeDetail exchangeDetail:goodsExchangeDetailList){
                List<GoodsSalesExchangeDetail> salesExchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
                if(CommonUtils.isEmptyForList(salesExchangeDetails)){
                    continue;
                }
                // salesNumber is the quantity taken out of this original line. For example,
                // exchange lines of 2 and 1 give 3.
                salesNumber=0L;
                for (GoodsSalesExchangeDetail goodsSalesExchangeDetail :salesExchangeDetails) {
                    salesNumber+=goodsSalesExchangeDetail.getExNum();
                    // newSalesNumber is a scratch value reused for both new goods maps.
                    newSalesNumber = salesGoodsNumMap.get(goodsSalesExchangeDetail.getNewGoodsId());
                    if (null == newSalesNumber) {
                    	newSalesNumber = goodsSalesExchangeDetail.getExNum();
                    }else{
                    	newSalesNumber = newSalesNumber + goodsSalesExchangeDetail.getExNum();
                    }
                    salesGoodsNumMap.put(goodsSalesExchangeDetail.getNewGoodsId(), newSalesNumber);
                    if("deposit".equals(exchangeDetail.getType())){
                    	// 记录寄存中实际取货数量
                    	newSalesNumber = salesGoodsDepositNumMap.get(goodsSalesExchangeDetail.getNewGoodsId());
                    	if (null == newSalesNumber) {
                    		newSalesNumber = goodsSalesExchangeDetail.getExNum();
                    	}else{
                    		newSalesNumber = newSalesNumber + goodsSalesExchangeDetail.getExNum();
                    	}
                    	salesGoodsDepositNumMap.put(goodsSalesExchangeDetail.getNewGoodsId(), newSalesNumber);
                    } else {
                        // Codes for new goods are gathered only from non-deposit lines, keyed by
                        // new goods id and appended across lines.
                        Map<String, List<GoodsSalesDetailExtend>> goodsBaseSecurityList = exchangeDetail.getGoodsBaseSecurityList();
                        if (null != goodsBaseSecurityList && goodsBaseSecurityList.size()>0) {
                            List<GoodsSalesDetailExtend> goodsExtendList = goodsBaseSecurityList.get(goodsSalesExchangeDetail.getNewGoodsId());
                            if (CommonUtils.isNotEmptyForList(goodsExtendList)) {
                                List<GoodsSalesDetailExtend> allGoodsExtendList = salesExtendMap.get(goodsSalesExchangeDetail.getNewGoodsId());
                                if (null == allGoodsExtendList) {
                                    allGoodsExtendList = new ArrayList<>();
                                }
                                allGoodsExtendList.addAll(goodsExtendList);
                                salesExtendMap.put(goodsSalesExchangeDetail.getNewGoodsId(), allGoodsExtendList);
                            }
                        }
                    }
                    newGoodsSalesExchangeDetailList.add(goodsSalesExchangeDetail);
                }
                
                Long goodsNum =  goodsNumMap.get(exchangeDetail.getGoodsId());
                if (null == goodsNum) {
                	goodsNum = salesNumber;
                }else {
                	goodsNum = goodsNum + salesNumber;
                }
                goodsNumMap.put(exchangeDetail.getGoodsId(), goodsNum);
                // 记录寄存中实际取货数量
                if (null != goodsNum && goodsNum > 0) {
					if("deposit".equals(exchangeDetail.getType())) {
						goodsNum = goodsDepositNumMap.get(exchangeDetail.getGoodsId());
						if (null == goodsNum) {
							goodsNum = salesNumber;
						}else {
							goodsNum = goodsNum + salesNumber;
						}
						goodsDepositNumMap.put(exchangeDetail.getGoodsId(), goodsNum);
					}
				}
                newGoodsExchangeDetailList.add(exchangeDetail);
            }

            // Every line is taken to belong to the sale of the first line. The same number is used
            // for every later query and for the exchange record.
            String salesId =goodsExchangeDetailList.get(0).getSalesNo();
            User currentUser = (User) Global.getContext("currentUser");
            // 记录需要校验的防伪码
            Map<String, List<GoodsSalesDetailExtend>> checkValidMap = new HashMap<>();
            // 判断是否需要防伪码
			String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
			// The refund mode defaults to nocheck and is compared ignoring case. Original goods
			// codes are checked only in other modes and only when security.code.flag is "true".
			String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());
			// 需要防伪码，并且售后退货需要防伪码
            if("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)){
	            List<String> goodsIdsList = new ArrayList<>();
	            for(GoodsExchangeDetail goodsItem:newGoodsExchangeDetailList){
	            	// Items whose flag is still neither "1" nor "2" after this call get it from
	            	// the goods base below.
	            	GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
	    			// 如果检查了防伪码，则不需要单独获取是否需要当前商品的防伪码
	  				if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag()) ) {
	  					goodsIdsList.add(goodsItem.getGoodsId());
	  				}
	            }
	            // 如果存在未获取防伪码标识属性，则重新获取
	            if(CommonUtils.isNotEmptyForList(goodsIdsList)) {
					String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
					// The ids are spliced into the SQL text, so single quotes are doubled first.
					// The office id is bound as a parameter.
					String goodsIdsStr = CommonUtils.listToStrSplitByDot(escapeSqlLiterals(goodsIdsList));
					goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsStr);
					List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB,
                            GoodsBase.class, goodsQuerySql, new Object[]{currentUser.getOfficeId()});
					for (GoodsBase goodsBase : goodsBaseList) {
						for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
							if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())
									&& goodsBase.getId().equals(goodsItem.getGoodsId())) {
								goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
							}
						}
					}
				}
            	// The MySQL connection is opened at most once, shared by all later steps and
            	// closed in finally.
            	if(null==mysqlConn){
					mysqlConn = DataBaseHelper.getMysqlConn();
				}
            	// 检查是否有品牌券支付
				List<GoodsSalesPay> goodsSalesPayList = BrandCouponController.queryPayBySalesNoAndPayWay(salesId,connH2DB,mysqlConn);
				// An empty pay list is refused, and so is any payment of type brand_coupon.
				if(CommonUtils.isEmptyForList(goodsSalesPayList)){
					return JSON.toJSONString(JsonResultFactory.error("销售支付信息不存在！"));
				}else{
					long count =  goodsSalesPayList.stream().filter(it->"brand_coupon".equals(it.getPayWay())).count();
					if(count>0){
						return JSON.toJSONString(JsonResultFactory.error("该单据使用了品牌券，不允许换货！"));
					}
				}
				List<String> goodsIdList = new ArrayList<>();
				List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
				// extendMap holds the original sale's codes keyed by goods id. The call also fills
				// totalRefundExtendList, which the loops below use to tell a code that was already
				// returned apart from one that was never on the sale. A null map means the else
				// branch below checks only what was entered.
				Map<String, List<GoodsSalesDetailExtend>> extendMap = GoodsSalesDetailExtendUtils.selectGoodsSalesDetailExtendList(connH2DB, mysqlConn, salesId,"refund",totalRefundExtendList);
				if (null != extendMap) {
					boolean isValid = false;
					boolean checkStrongFlag = true;
					// In noStrong mode, codes that differ from the original sale are not reported.
					// The entries still have to be complete and of the right count.
					if (BottomCodeRefundTypeEnum.noStrong.name().equalsIgnoreCase(refundNeedBottomCode)) {
						checkStrongFlag = false;
					}
					StringBuilder builderInfo = new StringBuilder();
					StringBuilder builderDepositInfo = new StringBuilder();
					StringBuilder builder = new StringBuilder();
					StringBuilder refundBuilder = new StringBuilder();
					int total = 0;
					for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
						// Lines with a ticket id are left out of every code check.
						if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
							// 是否需要防伪码校验
							if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
								String goodsId=goodsItem.getGoodsId();
								// Each original goods id is checked once, because goodsNumMap
								// holds the total for the id.
								if(goodsIdList.contains(goodsId)){
									continue;
								} else {
									goodsIdList.add(goodsId);
								}
								List<GoodsSalesDetailExtend> oriExtendList = extendMap.get(goodsId);
								if (CommonUtils.isNotEmptyForList(oriExtendList)){
									// 如果没有寄存，则按照正常判断
									if (goodsDepositNumMap.isEmpty()) {
										// 如果没有录入序列号或防伪码，则不允许换货
										if (null == salesInfo.getGoodsSalesDetailSecurityList() || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
											builderInfo.append(goodsItem.getGoodsName() + ",");
										} else {
											List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
											if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
												builderInfo.append(goodsItem.getGoodsName() + ",");
											} else {
												Long goodsNum = goodsNumMap.get(goodsId);
												// 如果序列号和防伪码不完整，不允许换货
												if (null != goodsNum && goodsNum.intValue() != goodsSalesDetailExtendList.size()) {
													builderInfo.append(goodsItem.getGoodsName() + ",");
												} else {
													// Under flag "1" an entry needs both series number
													// and security code. Under flag "2" only the
													// security code is required, so an entry with a code
													// but no series number passes.
													for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
														if (StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
															if ("1".equals(goodsItem.getSecurityCodeFlag())) {
																builderInfo.append(goodsItem.getGoodsName() + ",");
																break;
															} else if ("2".equals(goodsItem.getSecurityCodeFlag()) && StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
																builderInfo.append(goodsItem.getGoodsName() + ",");
																break;
															}
														}
														// Each entered code is matched against unused codes
														// of the original sale, and the first hit is marked
														// used. One original code can therefore back at most
														// one entry, even if the same code is typed twice.
														isValid = false;
														for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
															if (!detailExtend.getUsedFlag() && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
																// 使用原单的pickId
																salesDetailExtend.setPickId(detailExtend.getPickId());
																isValid = true;
																detailExtend.setUsedFlag(true);
																break;
															}
														}
														// A code that matches no unused original code is
														// only reported in strong mode. It goes to the
														// "already returned" list if it appears in
														// totalRefundExtendList, and to the mismatch list
														// otherwise.
														if (!isValid && checkStrongFlag) {
															if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
																for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
																	if (goodsId.equals(detailExtend.getGoodsId()) && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
																		isValid = true;
																		break;
																	}
																}
															}
															if (isValid) {
																refundBuilder.append("\n原商品[" + goodsItem.getGoodsName() + "]的" + salesDetailExtend.getSecurityCode() + ",");
															} else {
																builder.append("\n原商品[" + goodsItem.getGoodsName() + "]的" + salesDetailExtend.getSecurityCode() + ",");
															}
														}
													}
												}
											}
										}
									}
									/*
									* 已提+寄存时只能录入已提的序列号或防伪码
									* */
									else {
										Long goodsNum = goodsNumMap.get(goodsId);
										if(null==goodsNum || goodsNum<0) {
											goodsNum = 0L;
										}
										Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
										// 未提数量
										if(null==goodsDepositNum || goodsDepositNum<0) {
											goodsDepositNum = 0L;
										}
										// Only the picked-up part needs codes. For example, 3
										// exchanged with 1 from deposit gives 2; at 0 or below,
										// the entered codes for this goods are dropped.
										Long pickNumber = goodsNum-goodsDepositNum;
										if(pickNumber>0){
											// 如果没有录入序列号或防伪码，则不允许换货
											if (null == salesInfo.getGoodsSalesDetailSecurityList() || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
												if ("1".equals(goodsItem.getSecurityCodeFlag())) {
													builderDepositInfo.append("\n原商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为0,本次换货需录入的数量为"+pickNumber+";");
												}else {
													builderDepositInfo.append("\n原商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为0,本次换货需录入的数量为"+pickNumber+";");
												}
											} else {
												List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
												if (null == goodsSalesDetailExtendList|| goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
													if ("1".equals(goodsItem.getSecurityCodeFlag())) {
														builderDepositInfo.append("\n原商品[" + goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为0,本次换货需录入的数量为"+pickNumber+";");
													}else {
														builderDepositInfo.append("\n原商品[" + goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为0,本次换货需录入的数量为"+pickNumber+";");
													}
												} else {
													total=0;
													List<GoodsSalesDetailExtend> newDetailExtendList =  new ArrayList();
													for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
														// newDetailExtendList keeps the complete entries,
														// while total also counts partly filled ones under
														// flag "1". So a difference between the two means
														// some entries are half filled.
														if ("1".equals(goodsItem.getSecurityCodeFlag())) {
															if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) && !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
		            											newDetailExtendList.add(detailExtend);
		            											total++;
		            										} else if(!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) || !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) { 
		            											total++;
		            										}
														} else if ("2".equals(goodsItem.getSecurityCodeFlag())){
															if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
		            											newDetailExtendList.add(detailExtend);
		            											total++;
		            										}
														}
													}
		            								// Exactly pickNumber complete entries are required.
		            								// More entries than needed fails as well as fewer.
		            								if(pickNumber.intValue()!=newDetailExtendList.size()) {
		            									if ("1".equals(goodsItem.getSecurityCodeFlag())) {
		            										// 序列号+防伪码录入完整数量不一致
		            										builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次换货需录入的数量为"+pickNumber+";");
		            									}else {
		            										// 序列号或防伪码录入数量不一致
		            										builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次换货需录入的数量为"+pickNumber+";");
		            									}
												    } else {
		            									if (total != newDetailExtendList.size()) {
		            										// 序列号或防伪码录入数量不一致
		            										builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写数量为" + total + ",本次换货需录入的数量为"+pickNumber+";");
		            									}
														for (GoodsSalesDetailExtend salesDetailExtend : newDetailExtendList) {
															isValid = false;
															for (GoodsSalesDetailExtend detailExtend : oriExtendList) {
																if (!detailExtend.getUsedFlag() && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
																	salesDetailExtend.setPickId(detailExtend.getPickId());
																	isValid = true;
																	detailExtend.setUsedFlag(true);
																	break;
																}
															}
															if (!isValid && checkStrongFlag) {
																if (CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
																	for (GoodsSalesDetailExtend detailExtend : totalRefundExtendList) {
																		if (goodsId.equals(detailExtend.getGoodsId()) && GoodsSalesDetailExtendUtils.compareSecurityCode(detailExtend.getGoodsId(), salesDetailExtend.getSecurityCode(), detailExtend.getSecurityCode())) {
																			isValid = true;
																			break;
																		}
																	}
																}
																if (isValid) {
																	refundBuilder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】\n");
																} else {
																	builder.append(goodsItem.getGoodsName() + "【" + salesDetailExtend.getSecurityCode() + "】\n");
																}
															}
														}
														// Only the complete entries are kept on salesInfo.
														// They are the ones later assigned to exchange
														// lines.
														salesInfo.getGoodsSalesDetailSecurityList().put(goodsId,newDetailExtendList);
		            								}
												}
											}
										}else {
											salesInfo.getGoodsSalesDetailSecurityList().remove(goodsId);
										}
									} 
								}  else {
									// 有寄存且无需出库时不校验
									if (!goodsDepositNumMap.isEmpty()) {
										Long goodsNum = goodsNumMap.get(goodsId);
										if(null==goodsNum || goodsNum<0) {
											goodsNum = 0L;
										}
										Long goodsDepositNum = goodsDepositNumMap.get(goodsId);
										if(null==goodsDepositNum || goodsDepositNum<0) {
											goodsDepositNum = 0L;
										}
										Long pickNumber = goodsNum-goodsDepositNum;
										if(pickNumber<=0) {
											continue;
										}
									}
									// 如果没有录入序列号或防伪码，则不允许换货
									if (null == salesInfo.getGoodsSalesDetailSecurityList() || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
										builderInfo.append(goodsItem.getGoodsName() + ",");
									} else {
										List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
										if (null == goodsSalesDetailExtendList|| goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
											builderInfo.append(goodsItem.getGoodsName() + ",");
										} else {
											total=0;
											List<GoodsSalesDetailExtend> newDetailExtendList =  new ArrayList();
											for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
												if ("1".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
	            									newDetailExtendList.add(salesDetailExtend);
	            									total++;
	            								} else if("1".equals(goodsItem.getSecurityCodeFlag()) && (!StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) || !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) ) { 
	            									total++;
	            								} else if("2".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
	            									newDetailExtendList.add(salesDetailExtend);
	            									total++;
	            								}
											}
											// With no complete entry at all, the count checks are
											// skipped. An empty list is then stored and nothing is
											// queued for validation.
											if(CommonUtils.isNotEmptyForList(newDetailExtendList)) {
												Long goodsNum1 = goodsNumMap.get(goodsId);
												Long goodsDepositNum1 = goodsDepositNumMap.get(goodsId);
												if(null != goodsDepositNum1) {
													// With deposits, complete entries plus the deposit
													// quantity must equal the total. For example, 3
													// total with 1 deposited needs 2 entries.
													if(null != goodsNum1 && goodsNum1.intValue() != newDetailExtendList.size()+goodsDepositNum1.intValue()) {
														if ("1".equals(goodsItem.getSecurityCodeFlag())) {
															// 序列号+防伪码录入完整数量不一致
															builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次换货需录入的数量为"+(goodsNum1.longValue()-goodsDepositNum1.longValue())+";");
														}else {
															// 序列号或防伪码录入数量不一致
															builderDepositInfo.append("\n商品["+ goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次换货需录入的数量为"+(goodsNum1.longValue()-goodsDepositNum1.longValue())+";");
														}
														continue;
													} else if (total != newDetailExtendList.size()) {
														// 序列号或防伪码录入数量不一致
														builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写数量为" + total + ",本次换货需录入的数量为"+(goodsNum1.longValue()-goodsDepositNum1.longValue())+";");
														continue;
													}
												}else {
													if(null != goodsNum1 && goodsNum1.intValue() != newDetailExtendList.size()) {
														if ("1".equals(goodsItem.getSecurityCodeFlag())) {
															// 序列号+防伪码录入完整数量不一致
															builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次换货数量为"+goodsNum1+";");
														}else {
															// 序列号或防伪码录入数量不一致
															builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次换货数量为"+goodsNum1+";");
														}
														continue;
													} else if (total != newDetailExtendList.size()) {
														// 序列号或防伪码录入数量不一致
														builderDepositInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写数量为" + total + ",本次换货数量为"+goodsNum1+";");
														continue;
													}
												}
											} 
											// Codes that pass are stored on salesInfo and queued
											// in checkValidMap for the optional remote batch
											// check.
											salesInfo.getGoodsSalesDetailSecurityList().put(goodsId,newDetailExtendList);
											if(!newDetailExtendList.isEmpty()) {
												List<GoodsSalesDetailExtend> checkList = checkValidMap.get(goodsId);
												if(null==checkList) {
													checkList = new ArrayList<>();
												}
												checkList.addAll(newDetailExtendList);
												checkValidMap.put(goodsId, checkList);
											}
										}
									}
								}
							}
						}
					}
					// Errors are reported in a fixed order: incomplete, then count mismatch, then
					// already returned, then mismatch with the original sale. Only the first
					// non-empty one is returned. The trailing comma or semicolon is cut from the
					// first two; the last two are returned as built.
					if (builderInfo.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码填写不完整：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
					}
					if (builderDepositInfo.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码填写异常：\n" + builderDepositInfo.substring(0, builderDepositInfo.length() - 1)));
					}
					if (refundBuilder.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码已被退回：\n" + refundBuilder));
					}
					if (builder.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码和原单不一致：\n" + builder));
					}
				}else {
					// 原单没有防伪码记录时，只校验录入的序列号和防伪码
					StringBuilder builder = new StringBuilder();
					StringBuilder builderInfo = new StringBuilder();
					for (GoodsExchangeDetail goodsItem : newGoodsExchangeDetailList) {
						if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
							// 是否需要防伪码校验
							if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
								String goodsId=goodsItem.getGoodsId();
								if(goodsIdList.contains(goodsId)){
									continue;
								} else {
									goodsIdList.add(goodsId);
								}
								if (null == salesInfo.getGoodsSalesDetailSecurityList() || salesInfo.getGoodsSalesDetailSecurityList().isEmpty() || salesInfo.getGoodsSalesDetailSecurityList().size() < 1) {
									builder.append(goodsItem.getGoodsName() + ",");
								} else {
									List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(goodsId);
									if (null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1) {
										builder.append(goodsItem.getGoodsName() + ",");
									} else {
										List<GoodsSalesDetailExtend> newDetailExtendList =  new ArrayList();
										for (GoodsSalesDetailExtend salesDetailExtend : goodsSalesDetailExtendList) {
											if ("1".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSeriesNumber())) {
            									newDetailExtendList.add(salesDetailExtend);
            								} else if("2".equals(goodsItem.getSecurityCodeFlag()) && !StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
            									newDetailExtendList.add(salesDetailExtend);
            								}
										}
										if(CommonUtils.isNotEmptyForList(newDetailExtendList)) {
											Long goodsNum1 = goodsNumMap.get(goodsId);
											Long goodsDepositNum1 = goodsDepositNumMap.get(goodsId);
											if(null != goodsDepositNum1) {
												if(null != goodsNum1 && goodsNum1.intValue() != newDetailExtendList.size()+goodsDepositNum1.intValue()) {
													if ("1".equals(goodsItem.getSecurityCodeFlag())) {
														// 序列号+防伪码录入完整数量不一致
														builderInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次换货需退回的数量为"+(goodsNum1.longValue()-goodsDepositNum1.longValue())+";");
													}else {
														// 序列号或防伪码录入数量不一致
														builderInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次换货需退回的数量为"+(goodsNum1.longValue()-goodsDepositNum1.longValue())+";");
													}
													continue;
												}
											} else if (null != goodsNum1 && goodsNum1.intValue() != newDetailExtendList.size()) {
												if ("1".equals(goodsItem.getSecurityCodeFlag())) {
													// 序列号+防伪码录入完整数量不一致
													builderInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]序列号和防伪码填写完整数量为" + newDetailExtendList.size() + ",本次换货数量为"+goodsNum1+";");
												}else {
													// 序列号或防伪码录入数量不一致
													builderInfo.append("\n原商品["+ goodsItem.getGoodsName() + "]识别序列号或防伪码填写数量为" + newDetailExtendList.size() + ",本次换货数量为"+goodsNum1+";");
												}
												continue;
											}
										}
										salesInfo.getGoodsSalesDetailSecurityList().put(goodsId,newDetailExtendList);
										if(!newDetailExtendList.isEmpty()) {
											List<GoodsSalesDetailExtend> checkList = checkValidMap.get(goodsId);
											if(null==checkList) {
												checkList = new ArrayList<>();
											}
											checkList.addAll(newDetailExtendList);
											checkValidMap.put(goodsId, checkList);
										}
									}
								}
							}
						}
					}
					if (builder.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方原商品的序列号或防伪码填写不完整：\n" + builder.substring(0, builder.length() - 1)));
					}
					if (builderInfo.length() > 0) {
						return JSON.toJSONString(JsonResultFactory.error("下方退回商品的识别序列号或防伪码填写异常：\n" + builderInfo.substring(0, builderInfo.length() - 1)));
					}
				}
				// 检查原商品的序列号和防伪码是否重复
				if(null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size()>0) {
					Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = new HashMap<>();
					// 找出有需要序列号和防伪码的商品
					for(GoodsExchangeDetail goodsItem:newGoodsExchangeDetailList){
						if (StringUtils.isNullOrEmpty(goodsItem.getTicketId())) {
							// 是否需要防伪码校验
							if ("1".equals(goodsItem.getSecurityCodeFlag()) || "2".equals(goodsItem.getSecurityCodeFlag())) {
								List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(goodsItem.getGoodsId());
								if (CommonUtils.isNotEmptyForList(goodsSalesDetailExtendList)) {
									goodsSalesDetailExtendList.forEach(v->{
										// Check settings are copied from the line onto each entry
										// before duplicates are searched. The special code affects
										// the exemption, and the remote batch check also receives
										// these entries.
										v.setCheckBottomCode(goodsItem.getCheckBottomCode());
										v.setSpecialBottomCode(goodsItem.getSpecialBottomCode());
										v.setCheckRegularExpression(goodsItem.getCheckRegularExpression());
									});
									allDetailExtendMap.put(goodsItem.getGoodsId(), goodsSalesDetailExtendList);
								}
							}
						}
					}
					if(allDetailExtendMap.size()>0) {
						StringBuilder builder = new StringBuilder();
						List<String> bottomCodeList = new ArrayList<>();
						for (List<GoodsSalesDetailExtend> extendInfo : allDetailExtendMap.values()) {
							for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
								if(StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
									continue;
								}
								// 特殊防伪码不需要检测
								if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())&&salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
	                            	continue;
	                            }
								if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
									builder.append(salesDetailExtend.getGoodsName()+"【"+salesDetailExtend.getSecurityCode()+"】\n");
								} else {
									bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
								}	
							}
						}
						if (builder.length() > 0) {
							return JSON.toJSONString(JsonResultFactory.error("下方原商品的识别序列号或防伪码重复:\n" + builder));
						}
					}
				}
			} 
            // 需要防伪码时检查换货商品
            if("true".equals(securityCodeFlag)){
            	List<String> goodsIdsList = new ArrayList<>();
            	for(GoodsSalesExchangeDetail goodsItem:newGoodsSalesExchangeDetailList){
            		GoodsBottomCodeUtils.setBottomCodeByDetail(goodsItem);
	    			// 如果检查了防伪码，则不需要单独获取是否需要当前商品的防伪码
	  				if(!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag()) ) {
	  					goodsIdsList.add(goodsItem.getNewGoodsId());
	  				}
	            }
	            // 如果存在未获取防伪码标识属性，则重新获取
	            if(CommonUtils.isNotEmptyForList(goodsIdsList)) {
					String goodsQuerySql = DataBaseHelper.getSql("goodsbase.query.byGoodsIds");
					String goodsIdsStr = CommonUtils.listToStrSplitByDot(escapeSqlLiterals(goodsIdsList));
					goodsQuerySql = goodsQuerySql.replace("{0}", goodsIdsStr);
					List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(connH2DB,
                            GoodsBase.class, goodsQuerySql, new Object[]{currentUser.getOfficeId()});
					for (GoodsBase goodsBase : goodsBaseList) {
						for (GoodsSalesExchangeDetail goodsItem : newGoodsSalesExchangeDetailList) {
							if (!"1".equals(goodsItem.getSecurityCodeFlag()) && !"2".equals(goodsItem.getSecurityCodeFlag())
									&& goodsBase.getId().equals(goodsItem.getNewGoodsId())) {
								goodsItem.setSecurityCodeFlag(goodsBase.getExField10());
							}
						}
					}
				}
				// 每个商品都需要录入序列号和防伪码
				Long exchangeNumber = 0L;
				Long depositNumber = 0L;
				Long duePickNumber = 0L;
				int total = 0;
				StringBuilder pickBuilder = new StringBuilder();
				Set<String> goodsIdSet=new HashSet<>();
				for(GoodsExchangeDetail exchangeDetail:newGoodsExchangeDetailList) {
					List<GoodsSalesExchangeDetail> salesExchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
					// Only lines with a non-empty exchange list, as judged by isEmptyForList,
					// reached newGoodsExchangeDetailList. So this list can be iterated without a
					// check.
					for (GoodsSalesExchangeDetail goodsSalesExchangeDetail :salesExchangeDetails) {
						String goodsId=goodsSalesExchangeDetail.getNewGoodsId();
						// 是否需要防伪码校验
						if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag()) || "2".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
							// Each new goods id is checked once, because the counts in the maps
							// are totals per id.
							if(goodsIdSet.contains(goodsId)){
								continue;
							}
							goodsIdSet.add(goodsId);
							exchangeNumber = salesGoodsNumMap.get(goodsId);
							if(null==exchangeNumber) {
								exchangeNumber=0L;
							}
							depositNumber = salesGoodsDepositNumMap.get(goodsId);
							if(null==depositNumber) {
								depositNumber=0L;
							}
							// Units issued from stock need codes; units covered by deposit do not.
							// For example, 4 exchanged with 1 via deposit needs 3 entries.
							duePickNumber=exchangeNumber-depositNumber;
							if(duePickNumber>0) {
								total=0;
								// salesExtendMap holds only codes typed on non-deposit lines.
								if(null != salesExtendMap && !salesExtendMap.isEmpty() && salesExtendMap.size()>=1){
									List<GoodsSalesDetailExtend> goodsSalesDetailExtendList = salesExtendMap.get(goodsId);
									if(null == goodsSalesDetailExtendList || goodsSalesDetailExtendList.isEmpty() || goodsSalesDetailExtendList.size() < 1){
										if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
											pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写完整数量为0,小于本次换货需出库数量"+duePickNumber+";");
										}else {
											pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]识别序列号或防伪码填写数量为0,小于本次换货需出库数量"+duePickNumber+";");
										}
									} else {
										List<GoodsSalesDetailExtend> newDetailExtendList =  new ArrayList();
										for (GoodsSalesDetailExtend detailExtend : goodsSalesDetailExtendList) {
											if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
												if (!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) && !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
											    	newDetailExtendList.add(detailExtend);
											    	total++;
											    } else if(!StringUtils.isNullOrEmpty(detailExtend.getSeriesNumber()) || !StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) { 
											    	total++;
											    }
											} else if ("2".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())){
												if (!StringUtils.isNullOrEmpty(detailExtend.getSecurityCode())) {
											    	newDetailExtendList.add(detailExtend);
											    	total++;
											    }
											}
										}
										// 序列号+防伪码录入完整数量
										if(duePickNumber>newDetailExtendList.size()) {
											// 序列号+防伪码录入完整数量不足
											if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+"，小于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}else {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+"，小于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}
										} else if(duePickNumber<newDetailExtendList.size()) {
											// 序列号+防伪码录入完整数量超出
											if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写完整数量为"+newDetailExtendList.size()+"，大于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}else {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]识别序列号或防伪码填写数量为"+newDetailExtendList.size()+"，大于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}
										} else if(total != newDetailExtendList.size()) {
											// 序列号或防伪码录入数量不足或超出
											if(duePickNumber>total) {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写数量为"+total+"，小于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}else {
												pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写数量为"+total+"，大于本次换货需出库数量"+duePickNumber+"，请重新填写;");
											}
										} else {
											salesExtendMap.put(goodsId,newDetailExtendList);
										}
									}
									
								} else {
									if ("1".equals(goodsSalesExchangeDetail.getSecurityCodeFlag())) {
										pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]序列号和防伪码填写完整数量为0,小于本次换货需出库数量"+duePickNumber+";");
									}else {
										pickBuilder.append("\n换货商品["+ goodsSalesExchangeDetail.getName() + "]识别序列号或防伪码填写数量为0,小于本次换货需出库数量"+duePickNumber+";");
									}
								}
								
							} else {
								// The codes of goods that need none here are removed. They then
								// skip the duplicate and used checks and are never assigned to a
								// line.
								if(null != salesExtendMap && salesExtendMap.containsKey(goodsId)){
									salesExtendMap.remove(goodsId);
								}
							}
						} else {
							if(null != salesExtendMap && salesExtendMap.containsKey(goodsId)){
								salesExtendMap.remove(goodsId);
							}
						}
					}
				}
				if (pickBuilder.length() > 0) {
					return JSON.toJSONString(JsonResultFactory.error("下方换货商品的序列号或防伪码填写异常:\n" + pickBuilder.substring(0, pickBuilder.length() - 1)));
				}
				if(null != salesExtendMap && !salesExtendMap.isEmpty() && salesExtendMap.size()>0) {
					Map<String, List<GoodsSalesDetailExtend>> allDetailExtendMap = salesExtendMap;
					if(allDetailExtendMap.size()>0) {
						StringBuilder builder = new StringBuilder();
						List<String> bottomCodeList = new ArrayList<>();
						List<String> extendGoodsIdList = new ArrayList<>();
						for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : allDetailExtendMap.entrySet()) {
							List<GoodsSalesDetailExtend> extendInfo = entry.getValue();
							// Rule settings for the goods overwrite each entry's check settings
							// before the duplicate search. The special code then decides which
							// codes are exempt.
							PrmRuleDispatchContent dispatchContent = Global.getPrmRuleDispatchContentByGoodsId(entry.getKey());
							if(null!=dispatchContent) {
								for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
									salesDetailExtend.setCheckBottomCode(dispatchContent.getCheckBottomCode());
									salesDetailExtend.setSpecialBottomCode(dispatchContent.getSpecialBottomCode());
									salesDetailExtend.setCheckRegularExpression(dispatchContent.getCheckRegularExpression());
								}
							}
							for (GoodsSalesDetailExtend salesDetailExtend : extendInfo) {
								if(StringUtils.isNullOrEmpty(salesDetailExtend.getSecurityCode())) {
									continue;
								}
								// 特殊防伪码不需要检测
								if(!StringUtils.isNullOrEmpty(salesDetailExtend.getSpecialBottomCode())&&salesDetailExtend.getSpecialBottomCode().equalsIgnoreCase(salesDetailExtend.getSecurityCode())) {
	                            	continue;
	                            }
								if(bottomCodeList.contains(salesDetailExtend.getSecurityCode().toLowerCase())) {
									builder.append(salesDetailExtend.getGoodsName()+"【"+salesDetailExtend.getSecurityCode()+"】\n");
								} else {
									bottomCodeList.add(salesDetailExtend.getSecurityCode().toLowerCase());
									if (!extendGoodsIdList.contains(salesDetailExtend.getGoodsId())) {
										extendGoodsIdList.add(salesDetailExtend.getGoodsId());
									}
									// Each unique code is queued under the entry's own goods id,
									// not the map key.
									List<GoodsSalesDetailExtend> checkList = checkValidMap.get(salesDetailExtend.getGoodsId());
									if(null==checkList) {
										checkList = new ArrayList<>();
									}
									checkList.add(salesDetailExtend);
									checkValidMap.put(salesDetailExtend.getGoodsId(), checkList);
								}	
							}
						}
						if (builder.length() > 0) {
							return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码重复:\n" + builder));
						}
						if (null == mysqlConn) {
							mysqlConn = DataBaseHelper.getMysqlConn();
						}
						
						// 检测防伪码是否被使用
						Map<String, List<GoodsSalesDetailExtend>> usedMap = GoodsSalesDetailExtendUtils.checkRepeatBottomCode(connH2DB, mysqlConn,extendGoodsIdList,bottomCodeList);
						if(null != usedMap) {
							builder = new StringBuilder();
							for (Map.Entry<String, List<GoodsSalesDetailExtend>> entry : usedMap.entrySet()) {
								List<String> securityCodeList = salesExtendMap.get(entry.getKey()).stream().filter(v->!StringUtils.isNullOrEmpty(v.getSecurityCode())&&!v.getSecurityCode().equalsIgnoreCase(v.getSpecialBottomCode())).map(GoodsSalesDetailExtend::getSecurityCode).map(String::toLowerCase).collect(Collectors.toList());
								List<String> newSecurityCodeList = new ArrayList<>();
								for (GoodsSalesDetailExtend detailExtend : entry.getValue()) {
									if (!securityCodeList.contains(detailExtend.getSecurityCode().toLowerCase())) {
										continue;
									}
									newSecurityCodeList.add(detailExtend.getSecurityCode());
								}
								if(!newSecurityCodeList.isEmpty()) {
									// The display name comes from the first exchange line for that
									// new goods id, and stays empty if none matches.
									String goodsName = "";
									for(GoodsSalesExchangeDetail goodsItem:newGoodsSalesExchangeDetailList){
										if(entry.getKey().equals(goodsItem.getNewGoodsId())){
											goodsName = goodsItem.getName();
											break;
										}
									}
									for (String securityCode : newSecurityCodeList) {
										builder.append(goodsName+"【"+securityCode+"】\n");
									}
								}
							}
							if (builder.length() > 0) {
								return JSON.toJSONString(JsonResultFactory.error("下方换货商品的识别序列号或防伪码已被使用:\n" + builder));
							}
						}
					}
				}
			}
			// checkValidMap holds both the original goods codes and the new goods codes that
			// passed. The remote batch check runs only when security.code.confirm is "true", and
			// its exception message becomes the error text.
			if(!checkValidMap.isEmpty()) {
				// 检查防伪码
				List<BottomCodeBatchGoodsRequest> batchGoodsList = new ArrayList<>();
				for(Map.Entry<String, List<GoodsSalesDetailExtend>> entry:checkValidMap.entrySet()) {
					if(CommonUtils.isNotEmptyForList(entry.getValue())) {
						BottomCodeBatchGoodsRequest batchGoodsRequest=new BottomCodeBatchGoodsRequest();
						batchGoodsRequest.setGoodsId(entry.getKey());
						batchGoodsRequest.setSeriesSecurityList(entry.getValue());
						batchGoodsList.add(batchGoodsRequest);
					}
				}
				String securityCodeConfirm = Global.getPosProperties("security.code.confirm", "false");
				if(!batchGoodsList.isEmpty() && "true".equals(securityCodeConfirm)) {
					BottomCodeBatchRequest batchRequest=new BottomCodeBatchRequest();
					batchRequest.setShopId(currentUser.getOfficeId());
					batchRequest.setGoodsList(batchGoodsList);
					try {
						GoodsSalesDetailExtendUtils.checkBatchValidBottomCodeByPos(batchRequest);
					} catch (Exception exception) {
						return JSON.toJSONString(JsonResultFactory.error(exception.getMessage()));
					}
				}
			}
			for (GoodsExchangeDetail exchangeDetail : newGoodsExchangeDetailList) {
				List<GoodsSalesExchangeDetail> salesExchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
				if(CommonUtils.isEmptyForList(salesExchangeDetails)){
					continue;
				}
				for (GoodsSalesExchangeDetail goodsSalesExchangeDetail :salesExchangeDetails) {
					GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB,
							goodsSalesExchangeDetail.getNewGoodsId());
					// Stock is checked only when negative stock is turned off and the goods has an
					// inventory record. The exchange is refused only if negativeSalesLimitByKind
					// returns true, and the stock figure is shown unless the shop stock switch is
					// "0".
					if (Global.getPosProperties("negative.stock.flag").equals("false") && null!=goodInvCtrl
							&& goodInvCtrl.getQuantity() < goodsSalesExchangeDetail.getExNum()) {
						boolean invCtrlFlag=GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB,null,goodsSalesExchangeDetail.getKindId(), goodsSalesExchangeDetail.getNewGoodsId());
						if(invCtrlFlag) {
						    if(!"0".equals(currentUser.getShopStockSwitch())) {
								return JSON.toJSONString(JsonResultFactory.error("商品(" + goodsSalesExchangeDetail.getBarCode() + ")\n" + "库存不足,当前库存数量："+goodInvCtrl.getQuantity()));
						    }else {
							    return JSON.toJSONString(JsonResultFactory.error("商品(" + goodsSalesExchangeDetail.getBarCode() + ")\n" + "库存不足"));
						    }
						}
					}
				}
			}
            if (null == mysqlConn) {
                mysqlConn = DataBaseHelper.getMysqlConn();
            }
            salesNumber=0L;
            long remainingNumber=0L;
            BigDecimal returnCount=BigDecimal.ZERO;
            for (GoodsExchangeDetail exchangeDetail: newGoodsExchangeDetailList){
                List<GoodsSalesExchangeDetail> salesExchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
                if(CommonUtils.isEmptyForList(salesExchangeDetails)){
                    continue;
                }
                salesNumber=0L;
                for (GoodsSalesExchangeDetail goodsSalesExchangeDetail :salesExchangeDetails) {
                    salesNumber+=goodsSalesExchangeDetail.getExNum();
                }
                // A line's sold quantity is summed over every request entry with the same id,
                // including entries skipped earlier for having no exchange lines. The method
                // reference compiles only because GoodsExchangeDetail is a GoodsSalesDetail.
                Long detailSalesNumber = goodsExchangeDetailList.stream().filter(item->item.getId().equals(exchangeDetail.getId()))
                        .mapToLong(GoodsSalesDetail::getSalesNumber).sum();
                // The remaining quantity must cover what was already returned, checked first
                // against H2 and then against MySQL. For example, 5 sold and 2 exchanged now
                // leaves 3: an earlier return of 2 passes, a return of 4 is refused.
                remainingNumber=detailSalesNumber-salesNumber;
                returnCount=(BigDecimal) DataBaseHelper.queryOneColumn(connH2DB,"GoodSalesDetailsReturnNum.queryReturn.new",new Object[]{exchangeDetail.getSalesNo(), exchangeDetail.getId()});
                if(remainingNumber<0||remainingNumber<returnCount.longValue()){
                    return JSON.toJSONString(JsonResultFactory.error("商品(" + exchangeDetail.getBarCode() + ")"+"本次换货数量大于剩余可换货数量"));
                }

                returnCount=(BigDecimal) DataBaseHelper.queryOneColumn(mysqlConn,"GoodSalesDetailsReturnNum.queryReturn.new",new Object[]{exchangeDetail.getSalesNo(), exchangeDetail.getId()});
                if(remainingNumber<returnCount.longValue()){
                    return JSON.toJSONString(JsonResultFactory.error("商品(" + exchangeDetail.getBarCode() + ")"+"本次换货数量大于剩余可换货数量"));
                }
                if("deposit".equals(exchangeDetail.getType())){
                    GoodsSalesDepositDetail hasDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDepositDetail.class, "DepositGoodsalesDetail.queryById", new Object[]{exchangeDetail.getId()});
                    if(null!=hasDeposit){
                        // Deposit stock left on the line is its sales number minus the picked
                        // number, if that is set. For example, 5 deposited with 2 picked leaves 3,
                        // so an exchange of 4 is refused.
                        Long depositNum = hasDeposit.getSalesNumber() ;
                        if( null!=hasDeposit.getPickNumber()){
                            depositNum -= hasDeposit.getPickNumber();
                        }
                        if(salesNumber>depositNum){
                            return JSON.toJSONString(JsonResultFactory.error("商品(" + exchangeDetail.getBarCode() + ")"+"本次换货数量大于寄存剩余可换货数量，请重新进入换货页面"));
                        }
                    }
                }
            }
            
		    // The sale is read from H2 first and from MySQL only when the network check passes.
		    GoodsSales goodsSales = DataBaseHelper.queryOne(connH2DB,
                    GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesId});
		    if(null==goodsSales && Global.networkCheck()) {
				goodsSales = DataBaseHelper.queryOne(mysqlConn,
						GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[]{salesId});
			}
		    if(null==goodsSales) {
			    return JSON.toJSONString(JsonResultFactory.error("获取不到销售单信息！"));
		    }
		
		    // 检查是否有支付失败或未完成的送货上门订单、寄存取货订单
		    List<MsSendGoodsOrderDef> msSendGoodsOrderDefList = DataBaseHelper.queryAll(mysqlConn,
				    MsSendGoodsOrderDef.class, "takeoutAndMsSendGoodsOrderDef.queryBySalesId", new Object[]{salesId,salesId});
			if(null!=msSendGoodsOrderDefList && !msSendGoodsOrderDefList.isEmpty()){
				// Any payment-failed order is reported before status is looked at, so that message
				// takes priority. After that, any order not in status cancel or over blocks the
				// exchange.
				for(MsSendGoodsOrderDef msSendGoodsOrderDef:msSendGoodsOrderDefList){
				    if("0".equals(msSendGoodsOrderDef.getExField1())){
					    return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的销售送货上门订单，不允许换货！"));
				    }
				}
				for(MsSendGoodsOrderDef msSendGoodsOrderDef:msSendGoodsOrderDefList){
					if(!"cancel".equals(msSendGoodsOrderDef.getStatus())&&!"over".equals(msSendGoodsOrderDef.getStatus())) {
						return JSON.toJSONString(JsonResultFactory.error("该单为送货上门订单，请派送完成或取消后再换货!"));
					}
				}
			}
			GoodsSalesDeposit GoodsSalesDeposit1 = DataBaseHelper.queryOne(mysqlConn,
					GoodsSalesDeposit.class,"GoodsSalesDepositBySaleNo.query",new Object[]{salesId});
		    // The deposit pick-up order checks run only when the sale has a deposit record.
		    if(null!=GoodsSalesDeposit1){
			    // 支付失败的寄存取货送货上门订单
			    List<MsGoodsTakeOutDetailRels> goodsSalesDetailList = DataBaseHelper.queryAll(mysqlConn,
					    MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.notPay.selectBySalesId", new Object[]{salesId});
			    if(CommonUtils.isNotEmptyForList(goodsSalesDetailList)){
				    return JSON.toJSONString(JsonResultFactory.error("该单为支付失败的寄存取货送货上门订单，不允许换货！"));
			    }
			    // 寄存取货送货上门订单
			    goodsSalesDetailList = DataBaseHelper.queryAll(mysqlConn,
					    MsGoodsTakeOutDetailRels.class, "msGoodsTakeOutDetailRels.picking.selectBySalesId", new Object[]{salesId});
			    if(CommonUtils.isNotEmptyForList(goodsSalesDetailList)){
				    return JSON.toJSONString(JsonResultFactory.error("该单为寄存取货送货上门订单，请派送完成或在APP/小程序上取消后再换货！"));
			    }
		    }
		
		    GoodsSalesExchange goodsSalesExchange=new GoodsSalesExchange();
            goodsSalesExchange.setExchageNo(PosUtils.uuid());
            goodsSalesExchange.setId(goodsSalesExchange.getExchageNo());
            goodsSalesExchange.setSalesType("5");
            goodsSalesExchange.setSalesNo(goodsExchangeDetailList.get(0).getSalesNo());
            goodsSalesExchange.setCasherId(currentUser.getId());
            goodsSalesExchange.setGuidId(guideId);
            String officeId = (String) Global.getContext("pos.shopId");
            goodsSalesExchange.setShopId(officeId);
            goodsSalesExchange.setMachineId(Global.getMachineId());
            goodsSalesExchange.setMemberId(memberId);
            goodsSalesExchange.setCreateDate(Global.getCurrentDateTime());
            goodsSalesExchange.setUpdateDate(Global.getCurrentDateTime());
            if(null!=goodsSales){
                goodsSalesExchange.setSuperMemberId(goodsSales.getSuperMemberId());
                goodsSalesExchange.setSuperMemberEntityId(goodsSales.getExField7());
            }
            List<GoodsSalesExchangeDetail> exchangeDetailList = new ArrayList<>();
            Set<String> typeSet=new HashSet<>();
            Long totalPrice=new Long(0L);
            for(GoodsExchangeDetail exchangeDetail:newGoodsExchangeDetailList){
                List<GoodsSalesExchangeDetail> exchangeDetails = exchangeDetail.getGoodsSalesExchangeDetailList();
                for (GoodsSalesExchangeDetail detail : exchangeDetails) {
                    detail.setSalesPrice(exchangeDetail.getSalesPrice());
                    detail.setExchangeId(goodsSalesExchange.getExchageNo());
                    detail.setOldGoodsId(exchangeDetail.getGoodsId());
                    detail.setSalesDetailId(exchangeDetail.getId());
                    detail.setSalesId(exchangeDetail.getSalesNo());
                    detail.setExchangeDate(Global.getCurrentDateTime());
                    detail.setExchangeDepartId(officeId);
                    detail.setDealPrice(exchangeDetail.getDealPrice());
                    detail.setMachineId(Global.getMachineId());
                    detail.setGuidId(guideId);
                    detail.setCasherId(currentUser.getId());
                    detail.setMemberId(memberId);
                    detail.setCreateDate(Global.getCurrentDateTime());
                    detail.setUpdateDate(Global.getCurrentDateTime());
                    detail.setType(exchangeDetail.getType());
                    // The total is the sum of exNum times the deal price copied from the original
                    // line, kept as a Long. For example, 2 units at 1500 add 3000.
                    totalPrice=totalPrice+detail.getExNum()*detail.getDealPrice();
                    typeSet.add(exchangeDetail.getType());
                    // Both code lists are cleared for every line. They are refilled only for
                    // non-deposit lines while security codes are on.
                    detail.setOldGoodsExtendList(null);
                    detail.setNewGoodsExtendList(null);
                    // 非寄存且需要防伪码时，分配原商品和换货商品的防伪码
                    if(!"deposit".equals(exchangeDetail.getType()) && "true".equals(securityCodeFlag)){
	                    // Original codes go to this line only under the same conditions that
	                    // checked them. The first exNum entries not yet marked used are taken and
	                    // marked, so two lines of the same goods get different codes.
	                    if(!BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode) && ("1".equals(exchangeDetail.getSecurityCodeFlag()) || "2".equals(exchangeDetail.getSecurityCodeFlag()))) {
		                    if (null != salesInfo.getGoodsSalesDetailSecurityList() && !salesInfo.getGoodsSalesDetailSecurityList().isEmpty() && salesInfo.getGoodsSalesDetailSecurityList().size()>0
				                    && salesInfo.getGoodsSalesDetailSecurityList().containsKey(exchangeDetail.getGoodsId())) {
			                    List<GoodsSalesDetailExtend> oldGoodsExtendList=new ArrayList<>();
			                    List<GoodsSalesDetailExtend> allGoodsExtendList = (List) salesInfo.getGoodsSalesDetailSecurityList().get(exchangeDetail.getGoodsId());
			                    int count=0;
			                    for (GoodsSalesDetailExtend detailExtend : allGoodsExtendList) {
                                    // If fewer unused entries remain than exNum, the list is
                                    // simply shorter; nothing is reported here.
                                    if (count == detail.getExNum()) {
                                        break;
                                    }
                                    if (detailExtend.getUsedFlag()) {
                                        continue;
                                    }
                                    detailExtend.setUsedFlag(true);
                                    GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
                                    // The copy is taken after the flag is set, so it carries
                                    // usedFlag true.
                                    BeanUtils.copyProperties(newExtend, detailExtend);
                                    oldGoodsExtendList.add(newExtend);
                                    count++;
                                }
			                    detail.setOldGoodsExtendList(oldGoodsExtendList);
		                    }
	                    }
		                // New goods codes are assigned whatever the refund mode. They come from
		                // salesExtendMap, which after the checks holds only complete entries.
		                if(("1".equals(detail.getSecurityCodeFlag()) || "2".equals(detail.getSecurityCodeFlag()))) {
                            if (null != salesExtendMap && !salesExtendMap.isEmpty() && salesExtendMap.size() > 0
                                    && salesExtendMap.containsKey(detail.getNewGoodsId())) {
                                List<GoodsSalesDetailExtend> newGoodsExtendList = new ArrayList<>();
                                List<GoodsSalesDetailExtend> allGoodsExtendList = salesExtendMap.get(detail.getNewGoodsId());
                                int count = 0;
                                for (GoodsSalesDetailExtend detailExtend : allGoodsExtendList) {
                                    if (count == detail.getExNum()) {
                                        break;
                                    }
                                    if (detailExtend.getUsedFlag()) {
                                        continue;
                                    }
                                    detailExtend.setUsedFlag(true);
                                    GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
                                    BeanUtils.copyProperties(newExtend, detailExtend);
                                    newGoodsExtendList.add(newExtend);
                                    count++;
                                }
                                detail.setNewGoodsExtendList(newGoodsExtendList);
                            }
                        }
                    }
                }
                exchangeDetailList.addAll(exchangeDetails);
            }
            goodsSalesExchange.setTotalAmount(totalPrice);
            // Picked-up and deposit lines cannot be mixed. This is tested only after the lines are
            // built, and a null type counts as a type of its own.
            if(typeSet.size()>1){
                LOG.error("typeSet================================>>{}",JSON.toJSONString(typeSet));
                return JSON.toJSONString(JsonResultFactory.error("请全部选择已提或者全部选择寄存的商品进行换货"));
            }
            if (null == exchangeDetailList || exchangeDetailList.size() == 0) {
                return JSON.toJSONString(JsonResultFactory.error("没有需要换货信息"));
            } else {
                Map<String,Object> map=new HashMap<>();
                map.put("exchangeNo",goodsSalesExchange.getExchageNo());
                returnMsg=JSON.toJSONString(JsonResultFactory.success("换货成功", map));
                goodsSalesExchange.setExchangeDetailList(exchangeDetailList);
                //检查机器是否正在结班
                String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
    			// Any answer other than CHECK_SUCCESS is returned to the caller unchanged.
    			if(!sRet.equals("CHECK_SUCCESS")) {
    				return sRet;
    			}
    			LOG.error("换货传递的参数=======>>>{}",JSON.toJSONString(goodsSalesExchange));
    			// The cycleId context value must be set. If it is missing, the exception lands in
    			// the catch below.
    			goodsSalesExchange.setCycleId(Global.getContext("cycleId").toString());
    			String result = HttpClientUtils.postMethod("saveGoodsSalesExchange", goodsSalesExchange);
    			LOG.error("换货返回的参数=======>>>{}",result);
    			BodyContext<String> pkg = JSON.parseObject(result, new TypeReference<BodyContext<String>>(){});
    			// 无论总部返回结果如何，都处理本地库存
				dealPosStock(goodsSalesExchange, officeId, connH2DB);
    			if("0000".equals(pkg.getPackageHead().getReturnCode())) {
    				connH2DB.commit();
    				return JSON.toJSONString(JsonResultFactory.success(pkg.getPackageHead().getReturnMsg(), map));
    			} else  {
    				return JSON.toJSONString(JsonResultFactory.error("换货失败："+pkg.getPackageHead().getReturnMsg()));
    			}
            }
            
        }catch (Exception e){
            LOG.error("换货失败：",e);
            returnMsg=JSON.toJSONString(JsonResultFactory.error("换货失败：数据远程保存失败，请检查网络连接！"));
        }finally {
            // Both connections are closed on every path, early returns included.
            DataBaseHelper.closeWithoutException(connH2DB);
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
        return returnMsg;
    }

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, for example a'b
	 * becomes a''b. Nulls are kept, and order and size are unchanged.
	 */
	private static List<String> escapeSqlLiterals(List<String> values) {
		List<String> result = new ArrayList<>(values.size());
		for (String value : values) {
			result.add(value == null ? null : value.replace("'", "''"));
		}
		return result;
	}

	}
