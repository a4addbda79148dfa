package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.deposit.GoodsSalesDeposit;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.entity.GoodsExchangeDetail;
import com.belbelio.pos.goods.entity.GoodsSalesDetailYbe;
import com.belbelio.pos.goods.entity.GoodsSalesYbeTask;
import com.belbelio.pos.goods.enums.BottomCodeRefundTypeEnum;
import com.belbelio.pos.goods.utils.GoodsBottomCodeUtils;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsExchangeUtils {
    private static Logger LOG = LogManager.getLogger(GoodsExchangeUtils.class);

    /**
     * Builds the exchange view of a past sale as a JSON string. On success the data holds
     * goodssales, exchangeDetailList and depositFlag. Any failure returns an error result instead
     * of throwing.
     */
    public static String queryExchangeGoodsSalesDetailBySalesNo(String salesNo, String salesDepartId) {
        Connection mysqlConn = null;
        Connection conn = null;
        try {
            // Checked before any connection is opened, since every path reads the MySQL database.
            if (!Global.networkCheck()) {
                return JSON.toJSONString(JsonResultFactory.error("网络异常，不能进行换货操作"));
            }

            // salesId keeps the number as entered. salesNo gains a leading "%" and is used only by
            // the ".query" lookups.
            String salesId = salesNo;
            salesNo = "%" + salesNo;
            mysqlConn = DataBaseHelper.getMysqlConn();
            conn = DataBaseHelper.getLocalH2DBConn();
            // Lookup order: exact number on MySQL, exact number on H2 (only for inputs of 10+
            // characters), then the "%"-prefixed value on H2, then on MySQL. The error is returned
            // only after all four miss.
            GoodsSales goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[]{salesId, salesDepartId});
            if (null == goodsSales) {
                if (salesId.length() >= 10) {
                    goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesBySaleNo.queryMysql", new Object[]{salesId, salesDepartId});
                }
                if (null == goodsSales) {
                    goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "GoodsSalesBySaleNo.query", new Object[]{salesNo, salesDepartId});
                }
                if (null == goodsSales) {
                    goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "GoodsSalesBySaleNo.query", new Object[]{salesNo, salesDepartId});
                    if (null == goodsSales) {
                        return JSON.toJSONString(JsonResultFactory.error("销售单号不存在！"));
                    }
                }
            }
            // Only sales whose flag is "OK" may be exchanged.
            if (!"OK".equals(goodsSales.getSalesFlag())) {
                return JSON.toJSONString(JsonResultFactory.error("销售单据在后台还未处理完，不支持换货：" + salesId));
            }
            if ("WEB".equals(goodsSales.getSalesChannelId())) {
                return JSON.toJSONString(JsonResultFactory.error("线上销售单不支持在POS端发起换货！"));
            }
            // Later queries use the stored sales number, not the input, which may have matched by
            // prefix pattern.
            GoodsSalesDeposit goodsSalesDeposit = DataBaseHelper.queryOne(mysqlConn, GoodsSalesDeposit.class, "GoodsSalesDepositBySaleNo.query", new Object[]{goodsSales.getSalesNo()});
            if ("DEPOSIT".equals(goodsSales.getSalesChannelId()) && null == goodsSalesDeposit) {
                return JSON.toJSONString(JsonResultFactory.error("寄存单据不存在！"));
            }
            String depositReturnAndExchangeFuncOpernFlag = Global.getSystemParam("pos.depositReturnAndExchangeFunc.isopen", "false");
            String posDepositReturnAndExchangeFuncOpernFlag = Global.getPosProperties("pos.depositToRetAndExch.flag", "false");
            // When either flag is unset or "false", a sale with a deposit record must have deposit
            // status "1" before exchange.
            if (("false".equals(depositReturnAndExchangeFuncOpernFlag) || "false".equals(posDepositReturnAndExchangeFuncOpernFlag)) &&
            	null != goodsSalesDeposit &&
                !"1".equals(goodsSalesDeposit.getSalesStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("寄存单据商品未提货完，请先完成提货！"));
            }

            List<GoodsSalesDetail> goodsSalesDetailList = null;
            goodsSalesDetailList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class,
                    "GoodSalesDetailsBySaleNo.query.new", new Object[]{goodsSales.getSalesNo()});
			List<GoodsSalesDetail> goodsSalesDetailListLocal = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class,
					"GoodSalesDetailsBySaleNo.query.new", new Object[] { goodsSales.getSalesNo() });
			// Remote details take priority. Local H2 details are used only when MySQL returns null
			// or nothing.
			if (goodsSalesDetailList == null || goodsSalesDetailList.isEmpty()) {
				goodsSalesDetailList = goodsSalesDetailListLocal;
			}

			if (null == goodsSalesDetailList || goodsSalesDetailList.size() == 0) {
				return JSON.toJSONString(JsonResultFactory.error("销售单据明细不存在！"));
			}

			// 查询明细的退货数量（本地与远程）
			List<GoodsSalesDetail> goodsSalesDetailReturnListLocal = DataBaseHelper.queryAll(conn, GoodsSalesDetail.class,
					"GoodSalesDetailsReturnNum.query.new", new Object[] { goodsSales.getSalesNo() });
			List<GoodsSalesDetail> goodsSalesDetailReturnListMysql = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class,
					"GoodSalesDetailsReturnNum.query.new", new Object[] { goodsSales.getSalesNo() });
        	// Keyed by detailId. Local rows are put first and MySQL rows only fill missing keys,
        	// so the local return count wins on a duplicate.
        	Map<String, GoodsSalesDetail>  detailMap = new HashMap<String, GoodsSalesDetail>();
			if (null != goodsSalesDetailReturnListLocal && !goodsSalesDetailReturnListLocal.isEmpty()) {
				for (GoodsSalesDetail item : goodsSalesDetailReturnListLocal) {
					detailMap.put(item.getDetailId(), item);
				}
			}
			if (null != goodsSalesDetailReturnListMysql && !goodsSalesDetailReturnListMysql.isEmpty()) {
				for (GoodsSalesDetail item : goodsSalesDetailReturnListMysql) {
					if (!detailMap.containsKey(item.getDetailId())) {
						detailMap.put(item.getDetailId(), item);
					}
				}
			}
			// 合并退货数量
			for (GoodsSalesDetail item : goodsSalesDetailList) {
				if (StringUtils.isNullOrEmpty(item.getOriDealPrice())) {
					item.setOriDealPrice(String.valueOf(item.getDealPrice()));
				}
				if (!detailMap.isEmpty()) {
					Iterator<GoodsSalesDetail> iterator = detailMap.values().iterator();
					while(iterator.hasNext()) {
						GoodsSalesDetail itemLocal = iterator.next();
						if (item.getId().equals(itemLocal.getId())){
							item.setReturnToltalNum(item.getReturnToltalNum() + itemLocal.getReturnToltalNum());
						}
					}
				}
			}


            List<GoodsExchangeDetail> exchangeDetails = new ArrayList<GoodsExchangeDetail>();

            // Maps sales detail id to its merged return total. A missing id counts as 0, so the
            // allowed quantity = sold - returned, e.g. 5 - 2 = 3.
            Map<String, Long> returnNumMap = new HashMap<>();
            if (null != goodsSalesDetailList && goodsSalesDetailList.size() > 0) {
                for (GoodsSalesDetail detail : goodsSalesDetailList) {
                    returnNumMap.put(detail.getId(), detail.getReturnToltalNum());
                }
            }

            for (GoodsSalesDetail saleDetail : goodsSalesDetailList) {
                GoodsExchangeDetail exchangeDetail = new GoodsExchangeDetail();
                try {
                    BeanUtils.copyProperties(exchangeDetail, saleDetail);
                    // payPrice keeps the original dealPrice before the repricing below overwrites
                    // dealPrice.
                    exchangeDetail.setPayPrice(saleDetail.getDealPrice());
                    // 已退货数量
                    Long alreadyUseNumLong = returnNumMap.get(saleDetail.getId());
                    if (null == alreadyUseNumLong) {
                        alreadyUseNumLong = Long.valueOf(0);
                    }
                    exchangeDetail.setAllowExchangeNum(saleDetail.getSalesNumber() - alreadyUseNumLong);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return JSON.toJSONString(JsonResultFactory.error("远程数据查询失败，请检查网络"));
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    return JSON.toJSONString(JsonResultFactory.error("远程数据查询失败，请检查网络"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return JSON.toJSONString(JsonResultFactory.error("远程数据查询失败，请检查网络"));
                }
                // Each row gets a fresh 32-character hex key with the dashes stripped, distinct
                // from every other row.
                exchangeDetail.setTempCode(UUID.randomUUID().toString().replace("-", ""));
                exchangeDetails.add(exchangeDetail);
            }
			// 查询医保销售信息
			GoodsSalesYbeTask goodsSalesYbeTask = DataBaseHelper.queryOne(mysqlConn, GoodsSalesYbeTask.class,
					"goodsSalesYbeTask.queryBySalesId", new Object[]{goodsSales.getSalesNo()});
			// With a medical insurance task in status OK, the promotion repricing below is
			// skipped. Rows with no insurance detail or with a negative price are dropped, and the
			// others are priced as the insured total per unit. An empty insurance list leaves all
			// rows unchanged.
			if (null != goodsSalesYbeTask && "OK".equals(goodsSalesYbeTask.getSalesStatus())) {
				List<GoodsSalesDetailYbe> detailYbeList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetailYbe.class,
						"goodsSalesDetailYbeTask.queryBySalesId", new Object[]{goodsSales.getSalesNo()});
				if(CollectionUtils.isNotEmpty(detailYbeList)){
					for (Iterator<GoodsExchangeDetail> goodsSalesDetails = exchangeDetails.iterator();goodsSalesDetails.hasNext();){
						GoodsExchangeDetail goodsSalesDetailItem = goodsSalesDetails.next();
						GoodsSalesDetailYbe detailYbeItem = detailYbeList.stream().filter(item->
										item.getSalesDetailId().equals(goodsSalesDetailItem.getId())).
								findFirst().orElse(null);
						if(null != detailYbeItem && goodsSalesDetailItem.getDealPrice() >= 0) {
							goodsSalesDetailItem.setDealPrice(detailYbeItem.getDealTotalAmount() / detailYbeItem.getSalesNumber());
						}else{
							goodsSalesDetails.remove();
						}
					}
				}
			}else{
				// If there are no promotion details, no row is repriced and negative-price rows
				// stay in the list.
				List<GoodsSalesPromotionDetail> goodsSalesPromotionDetailList = DataBaseHelper
						.queryAll(mysqlConn, GoodsSalesPromotionDetail.class, "GoodsSalesPromotionDetail.query", new Object[] { goodsSales.getSalesNo() });
				if ( null != goodsSalesPromotionDetailList && !goodsSalesPromotionDetailList.isEmpty()) {
					for (Iterator<GoodsExchangeDetail> goodsSalesDetails = exchangeDetails.iterator();goodsSalesDetails.hasNext();){
						GoodsExchangeDetail goodsSalesDetailItem = goodsSalesDetails.next();
						// Removing the row doesn't end this iteration. A negative price fails the
						// promotion test and falls into the else branch, which changes only the
						// removed object.
						if (goodsSalesDetailItem.getDealPrice() < 0) {
							goodsSalesDetails.remove();
						}
						// 促销明细按促销规则的分摊比例重算成交价
						if (!StringUtils.isNullOrEmpty(goodsSalesDetailItem.getIspromotion()) && goodsSalesDetailItem.getDealPrice() >= 0) {
							// 查询该明细的促销销售信息
							List<GoodsSalesPromotion> goodsSalesPromotionList = DataBaseHelper.queryAll(mysqlConn,
									GoodsSalesPromotion.class, "goodsSalesPromotionBySalesId.query",
									new Object[] { goodsSales.getSalesNo(), goodsSalesDetailItem.getId() });
							if (null != goodsSalesPromotionList && !goodsSalesPromotionList.isEmpty()) {
								GoodsPromotionBase base = DataBaseHelper.queryOne(mysqlConn, GoodsPromotionBase.class,
										"GoodsPromotionBase.query", new Object[] {goodsSalesPromotionList.get(0).getPromotionId()});
								// When neither ratio is set, the gift ratio defaults to 1, so the
								// whole discount is applied.
								if (null != base) {
									if (null == base.getGiftShareRatio()
											&& null == base.getGoodsShareRatio()) {
										base.setGiftShareRatio(BigDecimal.ONE);
									}

									// A positive gift ratio gives salesPrice - round((salesPrice -
									// dealPrice) * ratio) - ticketShare / salesNumber. E.g.
									// salesPrice 1000, dealPrice 600, ratio 0.5, tickets 300 over
									// 3 units: 1000 - 200 - 100 = 700. A zero ratio restores
									// salesPrice, a negative ratio leaves dealPrice unchanged, and
									// only the first promotion record's base is used.
									if (null != base.getGiftShareRatio()
											&& base.getGiftShareRatio().compareTo(BigDecimal.ZERO) > 0) {
										// 赠品的单子折扣=原销售的单价-赠品的总支付折扣金额
										Long disMoney = goodsSalesDetailItem.getSalesPrice()
												- goodsSalesDetailItem.getDealPrice();
										// 赠品的单子折扣显示金额需要再扣一下其他促销抵扣的价钱
										BigDecimal giftShareMoney = new BigDecimal(disMoney)
												.multiply(base.getGiftShareRatio());
										Long dealPrice = goodsSalesDetailItem.getSalesPrice()
												- (giftShareMoney.setScale(0, BigDecimal.ROUND_HALF_UP)
														.longValue());
										// 扣除该明细的券类分摊金额
										Long shareMoney = 0l;
										for (GoodsSalesPromotionDetail promotionDetail : goodsSalesPromotionDetailList) {
											if (goodsSalesDetailItem.getId()
													.equals(promotionDetail.getSalesDetailId())) {
												if ("ticket".equals(promotionDetail.getType())) {
													shareMoney += Math.abs(
															promotionDetail.getShareMoney().longValue());
												}
											}
										}
										dealPrice = dealPrice
												- (shareMoney / goodsSalesDetailItem.getSalesNumber());
										goodsSalesDetailItem.setDealPrice(dealPrice);
									}else if (null != base.getGiftShareRatio()
											&& base.getGiftShareRatio().compareTo(BigDecimal.ZERO) == 0) {
										goodsSalesDetailItem.setDealPrice(goodsSalesDetailItem.getSalesPrice());
									}

								}

							}
						} else {
							// 明细行价格=成交总价-匹配明细的券、促销及赠品分摊金额，再折回单价
							Long shareMoney = 0l;
							for (GoodsSalesPromotionDetail promotionDetail : goodsSalesPromotionDetailList) {
								if (goodsSalesDetailItem.getId().equals(promotionDetail.getSalesDetailId())) {
									if ("ticket".equals(promotionDetail.getType())
											|| "prom".equals(promotionDetail.getType())) {
										shareMoney += Math.abs(promotionDetail.getShareMoney().longValue());
									}
									// Gift shares keep their stored sign and are scaled by the
									// goods share ratio. Ticket and prom shares are added as
									// absolute values.
									if ("gift".equals(promotionDetail.getType())) {
										GoodsPromotionBase base = DataBaseHelper.queryOne(mysqlConn,
												GoodsPromotionBase.class, "GoodsPromotionBase.query",
												new Object[] { promotionDetail.getPromotionId() });
										if (null != base && null != base.getGoodsShareRatio()) {
											BigDecimal goodsShareMoney = new BigDecimal(promotionDetail.getShareMoney().longValue())
													.multiply(base.getGoodsShareRatio());
											shareMoney += goodsShareMoney.setScale(0, BigDecimal.ROUND_HALF_UP)
													.longValue();
										}
									}

								}

							}
							// Repack the line total minus the summed shares into a unit price.
							// Long division truncates and the result is floored at 0; e.g. price
							// 500, qty 3, share 250 gives (1500-250)/3 = 416. A sales number of 0
							// throws ArithmeticException, which the outer catch reports as a query
							// failure.
							Long dealPrice = ((goodsSalesDetailItem.getDealPrice()
									* goodsSalesDetailItem.getSalesNumber()) - shareMoney)
											/ goodsSalesDetailItem.getSalesNumber();
							if (dealPrice < 0)
								dealPrice = 0l;
							goodsSalesDetailItem.setDealPrice(dealPrice);
						}
					}
				}
			}

            // The split into deposit and pick rows happens only when both flags are "true" and a
            // deposit record exists. If the deposit detail query returns null, the result list
            // ends up empty.
            if ((null != goodsSalesDeposit) && ("true".equals(depositReturnAndExchangeFuncOpernFlag)) &&
                    ("true".equals(posDepositReturnAndExchangeFuncOpernFlag))) {
                List<GoodsExchangeDetail> newExchangeDetails = new ArrayList<>();
                if (null != exchangeDetails) {
                    //获取寄存流水列表
                    List<GoodsSalesDepositDetail> GoodsSalesDepositDetailList = DataBaseHelper.queryAll(mysqlConn,
                            GoodsSalesDepositDetail.class, "DepositGoodsalesDetails.query",
                            new Object[]{goodsSales.getSalesNo()});
                    if (null != GoodsSalesDepositDetailList) {
                        for (GoodsExchangeDetail exchangeDetail : exchangeDetails) {
                            int sameFlag = 0;
                            for (GoodsSalesDepositDetail detail : GoodsSalesDepositDetailList) {
                                //对于相同的明细ID
                                if (exchangeDetail.getId().equals(detail.getId())) {
                                    Long pickNumber = detail.getPickNumber();
                                    Long depositNumber = detail.getSalesNumber();
                                    pickNumber = (pickNumber == null) ? Long.valueOf(0) : pickNumber;
                                    depositNumber = (depositNumber == null) ? Long.valueOf(0) : depositNumber;
                                    // Still-deposited quantity = deposited - picked, with nulls as
                                    // 0. E.g. sold 5, picked 2: the deposit row allows 3 and the
                                    // pick row allows 5 - 3 = 2. Only the first matching deposit
                                    // detail is used.
                                    Long balanceDepositNumber = depositNumber - pickNumber;
                                    //拿寄存部分商品数量行
                                    GoodsExchangeDetail newExchangeDetail = new GoodsExchangeDetail();
                                    BeanUtils.copyProperties(newExchangeDetail, exchangeDetail);
                                    newExchangeDetail.setAllowExchangeNum(balanceDepositNumber);
                                    newExchangeDetail.setSalesNumber(balanceDepositNumber);
                                    newExchangeDetail.setType("deposit");
                                    newExchangeDetail.setTempCode(UUID.randomUUID().toString().replace("-", ""));
                                    newExchangeDetails.add(newExchangeDetail);
                                    //拿提货部分商品数量行
                                    GoodsExchangeDetail newExchangeDetail2 = new GoodsExchangeDetail();
                                    BeanUtils.copyProperties(newExchangeDetail2, exchangeDetail);
                                    newExchangeDetail2.setAllowExchangeNum(exchangeDetail.getAllowExchangeNum() - balanceDepositNumber);
                                    newExchangeDetail2.setSalesNumber(exchangeDetail.getSalesNumber() - balanceDepositNumber);
                                    newExchangeDetail2.setType("pick");
                                    newExchangeDetail2.setTempCode(UUID.randomUUID().toString().replace("-", ""));
                                    newExchangeDetails.add(newExchangeDetail2);
                                    sameFlag = 1;
                                    break;
                                }
                            }
                            //明细没有寄存记录时按提货处理
                            if (sameFlag == 0) {
                                exchangeDetail.setType("pick");
                                exchangeDetail.setTempCode(UUID.randomUUID().toString().replace("-", ""));
                                newExchangeDetails.add(exchangeDetail);
                            }
                        }
                    }
                }
                exchangeDetails = newExchangeDetails;
            }
			String securityCodeFlag = Global.getPosProperties("security.code.flag", "false");
			String refundNeedBottomCode = Global.getPosProperties("refund.need.bottom.code", BottomCodeRefundTypeEnum.nocheck.name());

			// Bottom and security codes are attached only when the security flag is "true" and the
			// refund mode isn't nocheck, compared case-insensitively.
			if("true".equals(securityCodeFlag) && !BottomCodeRefundTypeEnum.nocheck.name().equalsIgnoreCase(refundNeedBottomCode)) {
				// 为每个明细设置底码
				for (GoodsExchangeDetail salesDetail : exchangeDetails ) {
					GoodsBottomCodeUtils.setBottomCodeByDetail(salesDetail);
				}
				// 查询原销售单所有商品的防伪码，设置为退货的防伪码
				List<GoodsSalesDetailExtend> totalRefundExtendList = new ArrayList<>();
				// Besides the returned map, this call fills totalRefundExtendList, which is
				// grouped by goods id below. A null map leaves every row's security lists
				// untouched.
				Map<String, List<GoodsSalesDetailExtend>> goodsExtendMap = GoodsSalesDetailExtendUtils.selectGoodsSalesDetailExtendList(conn, mysqlConn, goodsSales.getSalesNo(), "refund", totalRefundExtendList);
				if(null != goodsExtendMap) {
					// 根据商品ID分组退货的防伪码
					Map<String, List<GoodsSalesDetailExtend>> goodsExtendRefundMap = new HashMap<>();
					if(CommonUtils.isNotEmptyForList(totalRefundExtendList)) {
						 goodsExtendRefundMap = totalRefundExtendList.stream().collect(Collectors.groupingBy(GoodsSalesDetailExtend::getGoodsId));
					}
					Set<String> goodsIds = new HashSet<>();
					// 循环商品明细
					for (GoodsExchangeDetail salesDetail : exchangeDetails ) {
						// 如果有商品对应的可退商品的防伪信息
						if(goodsExtendMap.containsKey(salesDetail.getGoodsId())){
							// 同一商品再次出现时，使用防伪码列表的副本
							if(goodsIds.contains(salesDetail.getGoodsId())){
								// 同一个商品，把退货的商品防伪码添加进去，创建的新数据，避免关联
								List<GoodsSalesDetailExtend> newList = new ArrayList<>();
								for(GoodsSalesDetailExtend detailExtend : goodsExtendMap.get(salesDetail.getGoodsId())) {
									GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
									BeanUtils.copyProperties(newExtend, detailExtend);
									newList.add(newExtend);
								}
								salesDetail.setGoodsSalesDetailSecurityList(newList);
								if(goodsExtendRefundMap.containsKey(salesDetail.getGoodsId())) {
									List<GoodsSalesDetailExtend> newRefundList = new ArrayList<>();
									for(GoodsSalesDetailExtend detailExtend : goodsExtendRefundMap.get(salesDetail.getGoodsId())) {
										GoodsSalesDetailExtend newExtend = new GoodsSalesDetailExtend();
										BeanUtils.copyProperties(newExtend, detailExtend);
										newRefundList.add(newExtend);
									}
									salesDetail.setRefundSecurityList(newRefundList);
								}else {
									salesDetail.setRefundSecurityList(null);
								}
							}else {
								goodsIds.add(salesDetail.getGoodsId());
								salesDetail.setGoodsSalesDetailSecurityList(goodsExtendMap.get(salesDetail.getGoodsId()));
								salesDetail.setRefundSecurityList(goodsExtendRefundMap.get(salesDetail.getGoodsId()));
							}
						}else {
							// 没有商品对应的可退商品的防伪信息
							salesDetail.setGoodsSalesDetailSecurityList(null);
							salesDetail.setRefundSecurityList(null);
						}
					}
				}
			}

            Map<String, Object> map = new HashMap<>();
			map.put("goodssales", goodsSales);
			map.put("exchangeDetailList", exchangeDetails);
			// depositFlag is true only when both flags are "true" and a deposit record was found.
			if (("true".equals(depositReturnAndExchangeFuncOpernFlag)) &&
					("true".equals(posDepositReturnAndExchangeFuncOpernFlag))) {
				map.put("depositFlag", (goodsSalesDeposit != null));
			} else {
				map.put("depositFlag", false);
			}
            return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
        } catch (Exception e) {
            LOG.error("查询退货销售单据详情失败：", e);
            DataBaseHelper.closeWithoutException(mysqlConn);
            return JSON.toJSONString(JsonResultFactory.error("远程数据查询失败，请检查网络"));
        } finally {
            // Both connections are closed on every return path, including the early error returns.
            DataBaseHelper.closeWithoutException(conn);
            DataBaseHelper.closeWithoutException(mysqlConn);
        }
    }
}
