package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.GoodsDepositLimit;
import com.belbelio.pos.deposit.GoodsDepositLimitByCode;
import com.belbelio.pos.deposit.GoodsSalesDepositDetail;
import com.belbelio.pos.goods.entity.GoodsSalesPromotionAcctBook;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockInfoRequest;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.goods.entity.PreSalesOrderDetailExtendInfo;
import com.belbelio.pos.goods.entity.PreSalesOrderPromotionRels;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsShopLoyaltyRuleAstrict;
import com.belbelio.pos.promotion.GoodsBrand;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsKind;
import com.belbelio.pos.promotion.GoodsPromotionBase;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsSalesPromotionDetail;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.service.SysParam;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Converts a paid pre-sale order into a sales order plus a deposit order, writing locally to H2
 * and centrally to MySQL, and returns a JSON result.
 */
public class PreSalesOrderUtils {
	
	private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

	/**
	 * 活动提前享预售单转销售单（含寄存）
	 * @param tranId 请求流水号，用于防止重复提交
	 * @param salesInfoJson 预售单信息
	 * @param salesGoodsListJson 预售商品明细
	 * @param partDepositFlag 是否部分寄存
	 * @return 结果 JSON
	 */
	@SuppressWarnings("unchecked")
	public static String preActivitySalesDeposit(String tranId, String salesInfoJson, String salesGoodsListJson, boolean partDepositFlag) {
		// Both connections stay open and uncommitted until the end. Every early return leaves all
		// writes uncommitted, and finally closes both connections.
		Connection connH2DB = null;
		Connection mySqlConn = null;
		String errorMsg = "";
		Double curPoints = 0.0; //本次消费总积分

		try {

			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			// Any result other than "CHECK_SUCCESS" is returned to the caller as-is.
			String shiftCheckResult = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);

			if (!shiftCheckResult.equals("CHECK_SUCCESS")) {
				return shiftCheckResult;
			}
			User currentUser = (User) Global.getContext("currentUser");
			String date = Global.getCurDateTime();

			// Cleared so that the isSendTicket value returned in the result belongs to this call
			// only.
			Global.putContex("isSendTicket", "");

			// The sequence number is taken before the input checks, so an early return still uses
			// up one number.
			String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);

			if(StringUtils.isNullOrEmpty(salesInfoJson)) {
				return JSON.toJSONString(JsonResultFactory.error("预售单不存在！"));
			}

			GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
			// 处理前端传递的备注信息
			CommonUtils.salesRemarksReplaceAll(salesInfo);
			String preSalesId = salesInfo.getId();
			//转换前台传递回来的商品信息
			if(StringUtils.isNullOrEmpty(salesGoodsListJson)){
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
			if(salesGoodsList.size()<=0){
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}

			CommonUtils.goodsSalesDetailAddSerialNumber(salesGoodsList);

			for (GoodsSalesDetail salesDetail : salesGoodsList) {
				if (!StringUtils.isNullOrEmpty(salesDetail.getTicketId())) {
					salesDetail.setTicketFlag(true);
				}
			}

			// A member held in the global context is used only when its id matches. Otherwise H2
			// is tried, then MySQL. exField31 = "1" blocks the sale.
			if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
				MsMemberDef msMember = (MsMemberDef) Global.getContext("MEMBERINFO", null);
				if (msMember == null || !msMember.getId().equals(salesInfo.getMemberId())) {
					msMember = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
					if (msMember == null) {
						msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
					}
				}
				if (msMember != null) {
					if ("1".equals(msMember.getExField31())) {
						return JSON.toJSONString(JsonResultFactory.error("当前会员禁止商品销售，请联系管理员处理。"));
					}
				}
			}

			// 重新计算寄存商品数量
			List<GoodsSalesDepositDetail> depositDetailList = new ArrayList<>();
			// The same JSON is parsed a second time so that deposit totals can be summed without
			// changing the objects in salesGoodsList. The first entry for each goods id is kept
			// and accumulates the rest. For example, two lines of one goods with depositNumber 2
			// and 3 become one entry with depositNumber 5 and salesNumber 5. Lines with a negative
			// deal price are left out.
			List<GoodsSalesDepositDetail> allSalesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDepositDetail.class);
			Map<String, GoodsSalesDepositDetail> depositDetailMap = new HashMap<>();
			for (GoodsSalesDepositDetail item : allSalesGoodsList) {
				if (item.getDealPrice() < 0) {
					continue;
				}
				if (item.getDepositNumber() != null && item.getDepositNumber() > 0) {
					GoodsSalesDepositDetail goodsDeposit = depositDetailMap.get(item.getGoodsId());
					if (goodsDeposit == null) {
						goodsDeposit = item;
						depositDetailMap.put(item.getGoodsId(), goodsDeposit);
					} else {
						goodsDeposit.setDepositNumber(goodsDeposit.getDepositNumber() + item.getDepositNumber());
					}
					goodsDeposit.setSalesNumber(goodsDeposit.getDepositNumber());
				}
			}
			depositDetailList.addAll(depositDetailMap.values());

			// Sorts lines by line total (deal price × sales number) ascending, e.g. 3 × 500 = 1500
			// comes before 1 × 2000 = 2000. This runs before the deep copy and before new detail
			// ids are issued, so both follow this order.
			salesGoodsList.sort((first, second) -> (int) (first.getDealPrice() * first.getSalesNumber() - second.getDealPrice() * second.getSalesNumber()));

			// A snapshot taken before ids are replaced in the detail loop. The copy still carries
			// the pre-sale detail ids and is what sendTicketsByGoods receives.
			List<GoodsSalesDetail> copySalesGoodsList = (List<GoodsSalesDetail>) PosUtils.deepClone(salesGoodsList);
			List<GoodsSalesDetailExtend> salesDetailExtendList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class, "preSalesOrderDetailExt.queryBySalesId", new Object[]{preSalesId});
			List<PreSalesOrderDetailExtendInfo> salesDetailExtendInfoList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetailExtendInfo.class, "preSalesOrderDetailExtInfo.queryBySalesId", new Object[]{preSalesId});
			List<PreSalesOrderPromotionRels> goodsPromotionRels = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderPromotionRels.class, "preSalesOrderPromRels.queryBySalesId", new Object[]{preSalesId});
			List<GoodsSalesPromotionDetail> goodsPromotionDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotionDetail.class, "preSalesOrderPromDetail.queryBySalesId", new Object[]{preSalesId});
			List<GoodsSalesPromotion> goodsSalesPromotionList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "preSalesOrderProm.queryBySalesId", new Object[]{preSalesId});

			// Only null is checked here. An id with no member record is refused just below.
			if (null == salesInfo.getMemberId()) { // 必须会员参与才能核销
				return JSON.toJSONString(JsonResultFactory.error("只支持会员参与寄存业务！"));
			}

			MsMemberDef msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query",  new Object[]{salesInfo.getMemberId()});

			if (msMember == null) {
				return JSON.toJSONString(JsonResultFactory.error("会员信息不存在。"));
			}

			// 查询预售单的促销信息
			List<GoodsPromotionRelationPojo> GoodsPromotionRelationList = new ArrayList<>();
			for (GoodsSalesPromotion goodsSalesPromotion : goodsSalesPromotionList) {
				GoodsPromotionRelationPojo gpr = new GoodsPromotionRelationPojo();
				gpr.setPromotionId(goodsSalesPromotion.getPromotionId());
				gpr.setDealPrice(goodsSalesPromotion.getDealPrice());
				gpr.setIsSettle(goodsSalesPromotion.getSettleFlag());
				if (goodsSalesPromotion.getSalesNumber() != null) {
					gpr.setSendNum(goodsSalesPromotion.getSalesNumber().intValue());
				} else {
					gpr.setSendNum(0);
				}

				gpr.setOriMoney(goodsSalesPromotion.getSalesPrice());
				gpr.setIsPromotionShare(goodsSalesPromotion.getPromotionShare());
				// 指定了明细的促销关联到对应商品
				String preSalesDetailId = goodsSalesPromotion.getSalesDetailId();
				if (!StringUtils.isNullOrEmpty(preSalesDetailId)) {
					// The pre-sale detail id is matched here, which only works because ids are not
					// yet replaced with SD_SEQ values.
					salesGoodsList.stream().filter(item -> item.getId().equals(preSalesDetailId)).findFirst().ifPresent(dt -> {
						gpr.setGoodsId(dt.getGoodsId());
						gpr.setIndexId(preSalesDetailId);
					});
				}
				Map<String, List<String>> gpRelMap = gpr.getGpRelMap();
				if (gpRelMap == null) {
					gpRelMap = new HashMap<>();
					gpr.setGpRelMap(gpRelMap);
				}
				List<String> detailIds = goodsPromotionRels.stream().filter(item -> goodsSalesPromotion.getPromotionId().equals(item.getPromotionId())).map(PreSalesOrderPromotionRels::getSalesDetailId).collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(detailIds)) {
					gpRelMap.put(goodsSalesPromotion.getPromotionId(), detailIds);
				}
				GoodsPromotionRelationList.add(gpr);
			}

			// 查询支付信息
			List<GoodsSalesPay> salesPayList = DataBaseHelper.queryAll(connH2DB, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query",  new Object[]{preSalesId});

			if (CollectionUtils.isEmpty(salesPayList)) {
				String dateString = CommonUtils.getSubstringDate(preSalesId);
				if (!StringUtils.isNullOrEmpty(dateString)) {
					salesPayList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query.mysql",  new Object[]{preSalesId, dateString, dateString});
				}
				if (CollectionUtils.isEmpty(salesPayList)) {
					salesPayList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query",  new Object[]{preSalesId});
				}
			}

			List<GoodsSalesPayDetail> payDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPayDetail.class, "preSalesOrderPayDetail.queryBySalesId",  new Object[]{preSalesId});
			// 促销校验
			if (CommonUtils.isNotEmptyForList(GoodsPromotionRelationList)) {
				// Distinct, non-null promotion ids are checked for expiry. The RuntimeException
				// message is returned to the caller.
				List<String> collect = GoodsPromotionRelationList.stream().map(GoodsPromotionRelationPojo::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
				try {
					GoodsSalesController.checkedPromEndDate(collect);
				} catch (RuntimeException e) {
					LOG.error("促销校验失败：{}", e);
					return JSON.toJSONString(JsonResultFactory.error("促销校验失败，".concat(e.getMessage())));
				}
			}
			// relationList stays null when there are no promotions. Every promotion row adds one
			// relation entry, so it is never null where promotions are inserted.
			List<GoodsPromotionRelationPojo> relationList = null;
			if (null != GoodsPromotionRelationList && !GoodsPromotionRelationList.isEmpty()) {
				relationList = (List<GoodsPromotionRelationPojo>) PosUtils.deepClone(GoodsPromotionRelationList);
			}

			if (partDepositFlag) {
				// 校验寄存数量是否合理
				Map<String, Long> sameGoodsMap = new HashMap<>();
				for (GoodsSalesDetail salesDetail : salesGoodsList) {
					String goodsId = salesDetail.getGoodsId();
					if (sameGoodsMap.get(goodsId) != null) {
						Long number = sameGoodsMap.get(goodsId);
						number += salesDetail.getSalesNumber();
						sameGoodsMap.put(goodsId, number);
					} else {
						sameGoodsMap.put(goodsId, salesDetail.getSalesNumber());
					}
				}

				StringBuilder numberBuilder = new StringBuilder();
				List<String> depositGoodsIdList = new ArrayList<>();
				for (GoodsSalesDepositDetail depositDetail : depositDetailList) {
					String goodsId = depositDetail.getGoodsId();
					depositGoodsIdList.add(goodsId);
					// When the deposit quantity is within the total, only the remainder (total −
					// deposit) must be in stock.
					if (sameGoodsMap.get(goodsId) < depositDetail.getDepositNumber()) {
						GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query",
								new Object[] { goodsId });
						String goodsInfo = goodsDetail.getName();
						return JSON.toJSONString(JsonResultFactory.error(goodsInfo + "寄存数量不合理，最多寄存：" + sameGoodsMap.get(goodsId)));
					} else {
						long remainingSalesNumber = sameGoodsMap.get(goodsId) - depositDetail.getDepositNumber();
						if (remainingSalesNumber > 0) { // 未寄存的部分需校验库存
							GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query",
									new Object[] { goodsId });
							GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
							// A stock shortage is only reported when negative stock is disallowed,
							// the goods has an inventory record, its manage mode is not "2", stock
							// is below the quantity needed and the kind-based limit applies. Each
							// shortage is collected so that all of them are reported together.
							if (Global.getPosProperties("negative.stock.flag").equals("false")) {
								if (null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode()) && goodInvCtrl.getQuantity() < remainingSalesNumber) {
									boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(),
											goodsDetail.getKindId(), goodsId);
									if (invCtrlFlag) {
										// When the shop stock switch is anything but "0", the
										// message also shows the current quantity.
										if (!"0".equals(currentUser.getShopStockSwitch())) {
											numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
											continue;
										}
										numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),");
									}
								}
							}
						}
					}
				}

				if (numberBuilder.length() > 0) { // 如果存在负库存，返回库存不足提示
					// Drops the trailing comma left by the last entry.
					return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
				}

				// Goods with no deposit at all are checked against their full sales quantity.
				for (Map.Entry<String, Long> entry : sameGoodsMap.entrySet()) {
					if (!depositGoodsIdList.contains(entry.getKey())) {
						String goodsId = entry.getKey();
						// 未寄存的商品按销售校验库存
						long remainingSalesNumber = entry.getValue();
						GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query",
								new Object[] { goodsId });
						GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
						if (Global.getPosProperties("negative.stock.flag").equals("false")) {
							if (null != goodInvCtrl && !"2".equals(goodInvCtrl.getManageMode()) && goodInvCtrl.getQuantity() < remainingSalesNumber) {
								boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(),
										goodsDetail.getKindId(), goodsId);
								if (invCtrlFlag) {
									if (!"0".equals(currentUser.getShopStockSwitch())) {
										numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),当前库存数量：" + goodInvCtrl.getQuantity() + ",");
										continue;
									}
									numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + "),");
								}
							}
						}
					}
				}

				if (numberBuilder.length() > 0) { // 如果存在负库存，返回库存不足提示
					return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
				}

				// 校验中大量单位的操作是否合理
				String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList, "2", salesInfo.getId());
				if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
					return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
				}
			}

			// 检验寄存的门店限额
			GoodsDepositLimit goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query",
					new Object[] { currentUser.getOfficeId() });

			// 校验商品品类、品牌
			List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn,
					GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[] { currentUser.getOfficeId() });
			List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<>();
			List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<>();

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
			boolean checkDepositLimit = false;
			if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
				checkDepositLimit = true;
				// A store max money of 0 refuses every deposit. A null max money turns the store
				// total check off.
				if (goodsDepositLimit.getMaxMoney() == 0) {
					return JSON.toJSONString(JsonResultFactory.error("门店寄存最大限额为0，不支持寄存"));
				}
			}
			Long depositAmount = 0L;
			Map<String, Long> brandLimitMap = new HashMap<>();
			Map<String, Long> kindLimitMap = new HashMap<>();
			SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query", new Object[] { "pos.depositKindLimit.level" });
			String kindCodeStr = param.getItemValue();
			kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
			// The parameter gives the number of two-character levels. For example, "2" keeps the
			// first 4 characters of a kind code. An empty value means 1 level, i.e. 2 characters.
			// Kind codes shorter than this are left out of the kind totals.
			kindCodeLength = Integer.parseInt(kindCodeStr) * 2; // 以两位为单位，分为几级
			List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<>();

			if (!partDepositFlag) {
				for (GoodsSalesDetail goodsItem : salesGoodsList) {
					if (checkDepositLimit) {
						// 校验寄存门店的最大限额
						if (goodsItem.getDealPrice() >= 0) {
							// depositAmount only grows when a store limit is being checked.
							// Otherwise it stays 0 and nothing is subtracted from the store limit
							// at the end.
							depositAmount += goodsItem.getSalesNumber() * goodsItem.getDealPrice();
						}
						// The limit allows up to 100 money units over the remaining balance. With
						// a balance of 10000, an amount of 10100 passes and 10101 is refused. The
						// balance shown is divided by Global.getMoneyScale() and rounded half-up
						// to 2 decimals.
						if (depositAmount - goodsDepositLimit.getBanlanceMoney() > 100) { // 超出最大限额
							return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:"
									+ new BigDecimal(goodsDepositLimit.getBanlanceMoney()).divide(new BigDecimal(Global.getMoneyScale()))
									.setScale(2, BigDecimal.ROUND_HALF_UP) + "元"));
						}
					}
					// Brand and kind totals are only gathered when the store has a deposit limit
					// record, even one with no max money.
					if (goodsDepositLimit != null) {
						// 校验品牌品类最大限额
						if (goodsItem.getDealPrice() < 0) {
							continue;
						}
						// 校验品牌最大限额
						long currentMoney = goodsItem.getSalesNumber() * goodsItem.getDealPrice();
						String brandCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getBrandCode())) { // 没有brandCode从goodsBrand中获得brandCode
							GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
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

						// 校验品类最大限额
						String kindCode = null;
						if (StringUtils.isNullOrEmpty(goodsItem.getKindCode())) { // 没有KindCode从goodsKind中获得KindCode
							GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
									new Object[] { goodsItem.getGoodsId() });
							if (null == KindInfo) {
								throw new Exception("未找到商品的品类信息");
							}
							kindCode = KindInfo.getCode();
						} else {
							kindCode = goodsItem.getKindCode();
						}
						// Skipping here still leaves the brand total for this line counted above.
						if (kindCode.length() < kindCodeLength) {
							continue;
						}
						kindCode = kindCode.substring(0, kindCodeLength);
						if (kindLimitMap.get(kindCode) != null) {
							long beforeMoney = kindLimitMap.get(kindCode);
							kindLimitMap.put(kindCode, currentMoney + beforeMoney);
						} else {
							kindLimitMap.put(kindCode, currentMoney);
						}
					}
				}

				// 校验品牌最大限额
				if (limitByBrands != null && limitByBrands.size() != 0) {
					for (GoodsDepositLimitByCode item : limitByBrands) {
						for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
							if (item.getLimitCode().equals(entry.getKey())) {
								long banlanceMoney = item.getBanlanceMoney();
								long hasDepositMoney = item.getHasDepositeMoney();
								long currentMoney = entry.getValue();
								// A max money of 0 on a matching brand or kind refuses the sale,
								// whatever the amount.
								if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
									GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存"));
								}
								if (currentMoney - banlanceMoney > 100) { // 超出最大限额
									GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error("已超出 " + BrandInfo.getBrandName() + "品牌" + " 的寄存最大限额，剩余可寄存金额为:"
											+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)
											+ "元"));
								}
								// The limit row is copied rather than changed in place. The new
								// balance and deposited money are applied in one pass at the end,
								// through subGoodsDepositLimitByCode.
								GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
								BeanUtils.copyProperties(tempItem, item);
								tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
								tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
								updateLimitByCode.add(tempItem);
							}
						}
					}
				}

				// 校验品类最大限额
				if (limitByKinds != null && limitByKinds.size() != 0) {
					for (GoodsDepositLimitByCode item : limitByKinds) {
						for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
							if (item.getLimitCode().equals(entry.getKey())) {
								long banlanceMoney = item.getBanlanceMoney();
								long hasDepositMoney = item.getHasDepositeMoney();
								long currentMoney = entry.getValue();
								if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
									GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存"));
								}
								if (currentMoney - banlanceMoney > 100) { // 超出最大限额
									GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error("已超出 " + KindInfo.getKindName() + "品类 的寄存最大限额，剩余可寄存金额为:"
											+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)
											+ "元"));
								}
								GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
								BeanUtils.copyProperties(tempItem, item);
								tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
								tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
								updateLimitByCode.add(tempItem);
							}
						}
					}
				}

				// 校验中大量单位的操作是否合理
				List<GoodsSalesDepositDetail> goodsDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDepositDetail.class, "preSalesOrderDetailsBySalesId.query", new Object[]{preSalesId});
				// Full deposit checks units against the details stored on the pre-sale order, not
				// the request lines.
				String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(goodsDetailList, "1", salesInfo.getId());
				if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
					return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
				}
			}
			/*********************************************salesInfo数据处理**************************************************/
			List<Object> salesArgsList = new ArrayList<Object>();
			salesInfo.setSalesdepartId(currentUser.getOfficeId()); //设置当前的门店/仓库id
			if (Global.networkCheck()) {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
			}
			salesArgsList.add(salesNo);
			salesArgsList.add(salesNo);
			salesArgsList.add(preSalesId);                     //外部单号
			salesArgsList.add(salesInfo.getExField10());

			salesArgsList.add(date);                           //交易时间
			salesArgsList.add(currentUser.getOfficeId());            //门店
			salesArgsList.add(salesInfo.getSalesType());        //销售类型
			salesArgsList.add(salesInfo.getMemberId());         //会员id

			//设置上级会员编号
			String superMemberStatus = msMember.getExField13();
			String superMemberId = msMember.getExField12();
			if (StringUtils.isNullOrEmpty(superMemberStatus) || !superMemberStatus.equalsIgnoreCase("effective") || StringUtils.isNullOrEmpty(superMemberId)) {
				superMemberId = "";
			}
			salesArgsList.add(superMemberId); // super_member_id
			salesArgsList.add(null);

			salesArgsList.add(currentUser.getId());            //收银员id
			salesArgsList.add(salesInfo.getGuideId());			//导购员
			salesArgsList.add(Global.getMachineId());               //机器号
			salesArgsList.add(salesInfo.getDuePay());                   //应付总金额
			salesArgsList.add(salesInfo.getRealPay());                   //实付总金额
			salesArgsList.add(salesInfo.getDiscount());                //总折扣
			salesArgsList.add(salesInfo.getRealPay());
			salesArgsList.add(0L);
			salesArgsList.add(salesInfo.getGainsLoss());
			salesArgsList.add(null);
			salesArgsList.add(Global.getContext("cycleId"));
			salesArgsList.add("1");
			salesArgsList.add(salesInfo.getPayStatus());
			if (partDepositFlag) {
				salesArgsList.add("POS");
			} else {
				salesArgsList.add("DEPOSIT");
			}

			salesArgsList.add(salesInfo.getAdjust());              //调整金额

			salesArgsList.add(salesInfo.getGoodsAmount());             //商品总价
			salesArgsList.add(salesInfo.getExField1());
			salesArgsList.add(currentUser.getId());
			salesArgsList.add(date);
			salesArgsList.add(currentUser.getId());
			salesArgsList.add(date);
			salesArgsList.add(salesInfo.getRemarks());                 //备注
			salesArgsList.add("0");
			salesArgsList.add(salesInfo.getExField8());
			salesArgsList.add(salesInfo.getExField9());
			salesArgsList.add(salesInfo.getExField3());
			salesArgsList.add(salesInfo.getExField7());
			salesArgsList.add(salesInfo.getExField11());
			salesArgsList.add("preActivitySales"); 	// 订单来源
			salesArgsList.add(null);
			salesArgsList.add(null);
			if (StringUtils.isNullOrEmpty(salesInfo.getExField4())) {
				salesArgsList.add(null);
			} else {
				salesArgsList.add(salesInfo.getExField4());
			}
			salesArgsList.add(null);
			salesArgsList.add(msMember.getLevelId()); // 会员级别id

			//保存本地销售单
			DataBaseHelper.save(connH2DB, "goodssales.exField11.insert", salesArgsList.toArray());

			if (null == mySqlConn) {
				mySqlConn = DataBaseHelper.getMysqlConn();
			}
			// Position 21 held "1" for the H2 sales row. The MySQL deposit row gets "0" in that
			// slot. Position 22 is written again with the same pay status.
			salesArgsList.set(21, "0");
			salesArgsList.set(22, salesInfo.getPayStatus());
			List<Object> depositArgsList = new ArrayList<>();
			// This is the same list object as salesArgsList, not a copy, so every set, add and
			// remove below also changes salesArgsList. Position 9 is never touched, so the later
			// salesArgsList.get(9) still reads the super-member slot. The H2 insert already took
			// its own array through toArray, so these changes do not reach that row.
			depositArgsList = salesArgsList;
			if (partDepositFlag) {
				// For a partial deposit the row starts with due pay (13), real pay (14), the
				// second real-pay slot (16) at 0 and goods amount (25) at null.
				// GoodsSalesDepositDealPrice.update at the end of the partial-deposit block fills
				// in the deposited amount.
				depositArgsList.set(13, 0);
				depositArgsList.set(14, 0);
				depositArgsList.set(16, 0);
				depositArgsList.set(25, null);
			}
			depositArgsList.add(salesInfo.getPickType()); // 提货类型
			// 处理目的店铺类型，目的店铺
			String desShopType = salesInfo.getDesShopType();
			depositArgsList.add(desShopType);
			// The destination shop value is kept only for destination types "1", "2" and "3".
			if ("2".equals(desShopType) || "1".equals(desShopType) || "3".equals(desShopType)) {
				depositArgsList.add(salesInfo.getDesShopValue());
			} else {
				depositArgsList.add(null);
			}
			// 寄存单不需要销售单下标 33 到 43 的字段
			depositArgsList.remove(43);
			depositArgsList.remove(42);
			depositArgsList.remove(41);
			depositArgsList.remove(40);
			depositArgsList.remove(39);
			depositArgsList.remove(38);
			depositArgsList.remove(37);
			depositArgsList.remove(36);
			depositArgsList.remove(35);
			depositArgsList.remove(34);
			depositArgsList.remove(33);
			depositArgsList.add(date);
			depositArgsList.add(salesNo);
			depositArgsList.add("POS");	// 寄存销售方式
			DataBaseHelper.save(mySqlConn, "goodsdeposit.insert", depositArgsList.toArray());
			/*********************************************salesInfo数据处理**************************************************/

			/**************************************************销售明细**************************************************/
			Long allDetailMoney = 0L;
			Long superPriceTotal = 0L;
			Map<String, String> detailIdMap = new HashMap<>();
			// Each line keeps its pre-sale id in detailId and indexId and takes a new SD_SEQ id.
			// detailIdMap (old → new) is the only link that pay details, promotions, promotion
			// relations, ticket shares and extend rows use to point at the new detail rows, so it
			// must be filled before any of them is written.
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				String preDetailId = goodsItem.getId();
				String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", connH2DB);
				goodsItem.setDetailId(preDetailId);
				goodsItem.setIndexId(preDetailId);
				goodsItem.setId(detailId);
				goodsItem.setSalesNo(salesNo);
				goodsItem.setSalesId(salesNo);
				detailIdMap.put(preDetailId, detailId);
			}
			Map<String, String> paySeqMap = new HashMap<>();
			// Pay rows get fresh "P" + snowflake ids. The old pay id goes into exField8 and the
			// pre-sale id into exField9. paySeqMap lets the pay details below be re-pointed to the
			// new ids.
			for (GoodsSalesPay goodsSalesPay : salesPayList) {
				String paySeq = "P" + SnowIdUtils.uniqueLong();
				paySeqMap.put(goodsSalesPay.getId(), paySeq);
				goodsSalesPay.setExField8(goodsSalesPay.getId());
				goodsSalesPay.setExField9(preSalesId);
				goodsSalesPay.setId(paySeq);
				goodsSalesPay.setSaleId(salesNo);
			}
			for (GoodsSalesPayDetail goodsSalesPayDetail : payDetailList) {
				goodsSalesPayDetail.setSaleId(salesNo);
				goodsSalesPayDetail.setSaleNo(salesNo);
				// A pay detail whose old pay id has no match in paySeqMap ends up with a null pay
				// id, and the whole request is refused.
				goodsSalesPayDetail.setPayId(paySeqMap.get(goodsSalesPayDetail.getPayId()));
				goodsSalesPayDetail.setInfo2(detailIdMap.get(goodsSalesPayDetail.getInfo2()));
				if (StringUtils.isNullOrEmpty(goodsSalesPayDetail.getPayId())) {
					LOG.error("预售支付详情没有找到匹配的支付记录。");
					return JSON.toJSONString(JsonResultFactory.error("支付信息异常"));
				}
			}
			// 处理积分限额
			String usePosPointLimit = "false";
			String itemKey = "use.pos.point.limit";
			SysParam multiParam = DataBaseHelper.queryOne(connH2DB, SysParam.class, "sysParamItemValue.queryOne", new Object[] { itemKey });
			if (null != multiParam) {
				usePosPointLimit = multiParam.getItemValue();
			}
			List<GoodsPromotionRelationPojo> autoPromotionList = new ArrayList<GoodsPromotionRelationPojo>();
			List<MsShopLoyaltyRuleAstrict> ruleAstrictList = null;
			// Point limits apply only when exField4 is neither "1" nor "10" and
			// use.pos.point.limit is not "false". The rule list is cached in the global context
			// after the first load, with H2 tried before MySQL.
			if ((StringUtils.isNullOrEmpty(salesInfo.getExField4()) || !("1".equals(salesInfo.getExField4()) || "10".equals(salesInfo.getExField4())))
					&& !"false".equals(usePosPointLimit)) {
				if (null != Global.getContext("loyaltyRuleAstrict", null)) {
					ruleAstrictList = (List<MsShopLoyaltyRuleAstrict>) Global.getContext("loyaltyRuleAstrict");
				} else { // 内存中没有时查询数据库，并放入内存
					ruleAstrictList = DataBaseHelper.queryAll(connH2DB, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query", new Object[] {});
					if (CommonUtils.isEmptyForList(ruleAstrictList)) {
						ruleAstrictList = DataBaseHelper.queryAll(mySqlConn, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query",
								new Object[] {});
					}
					if (null == ruleAstrictList) {
						ruleAstrictList = new ArrayList<MsShopLoyaltyRuleAstrict>();
					}
					Global.putContex("loyaltyRuleAstrict", ruleAstrictList);
				}

				List<String> promotionIds = new ArrayList<String>();
				if (CommonUtils.isNotEmptyForList(relationList)) {
					for (GoodsPromotionRelationPojo relationPojo : relationList) {
						if (!StringUtils.isNullOrEmpty(relationPojo.getPromotionId())) {
							if (!promotionIds.contains(relationPojo.getPromotionId())) {
								promotionIds.add(relationPojo.getPromotionId());
							}
						}
					}
				}

				if (CommonUtils.isNotEmptyForList(autoPromotionList)) { // 这个是空的
					for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
						if (!StringUtils.isNullOrEmpty(autoPromotion.getPromotionId())) {
							if (!promotionIds.contains(autoPromotion.getPromotionId())) {
								promotionIds.add(autoPromotion.getPromotionId());
							}
						}
					}
				}

				if (promotionIds.size() > 0) {
					for (String promotionId : promotionIds) {
						GoodsPromotionBase base = DataBaseHelper.queryOne(connH2DB, GoodsPromotionBase.class, "GoodsPromotionBase.query",
								new Object[] { promotionId });
						if (null != base) {
							if (CommonUtils.isNotEmptyForList(relationList)) {
								for (GoodsPromotionRelationPojo relationPojo : relationList) {
									if (promotionId.equals(relationPojo.getPromotionId())) {
										// The point flag is set on the deep copy relationList, not
										// on GoodsPromotionRelationList, so the list passed to
										// sendTicketsByPromotion is unchanged.
										relationPojo.setPointCalculateFlag(base.getPointCalculateFlag());
									}
								}
							}
							if (CommonUtils.isNotEmptyForList(autoPromotionList)) {
								for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
									if (promotionId.equals(autoPromotion.getPromotionId())) {
										autoPromotion.setPointCalculateFlag(base.getPointCalculateFlag());
									}
								}
							}
						}
					}

				}
			}

			List<GoodsSalesPromotionDetail> promotionDetailList = new ArrayList<>();

			Map<String, com.belbelio.pos.promotion.GoodsTicket> ticketClassMap = null;
			if (!"false".equals(usePosPointLimit) && CommonUtils.isNotEmptyForList(goodsPromotionDetailList)) { // 开启了限额以及使用了优惠券
				// Ticket ids are quoted one by one and joined with commas for the batch query.
				// Nulls are filtered out first, since quoteSqlLiteral cannot take null.
				String ticketIds = salesGoodsList.stream().map(GoodsSalesDetail::getTicketId).filter(Objects::nonNull).map(PreSalesOrderUtils::quoteSqlLiteral)
						.collect(Collectors.joining(","));
				if (!StringUtils.isNullOrEmpty(ticketIds)) {
					ticketClassMap = GoodsTicketService.batchQueryTicketClassById(mySqlConn, ticketIds);
					for (GoodsSalesPromotionDetail promotionDetail : goodsPromotionDetailList) {
						GoodsSalesPromotionDetail ticketShareDetail = new GoodsSalesPromotionDetail();
						ticketShareDetail.setShareMoney(promotionDetail.getShareMoney());
						ticketShareDetail.setSalesDetailId(detailIdMap.get(promotionDetail.getSalesDetailId()));
						ticketShareDetail.setTicketId(promotionDetail.getTicketId());
						promotionDetailList.add(ticketShareDetail);
					}
				}
			}
			List<GoodsSalesDepositDetail> detailList = new ArrayList<>(); // 统一保存寄存明细
			for (GoodsSalesDetail goodsItem : salesGoodsList) { // 遍历销售商品明细
				// Logistics lines are neither written as details nor counted in allDetailMoney.
				if("logistics_goods".equals(goodsItem.getGoodsId())){ // 跳过物流商品,直接进行下一次遍历
					continue;
				}

				allDetailMoney = allDetailMoney + goodsItem.getDealPrice()* goodsItem.getSalesNumber();

				List<Object> saleDetailsList = new ArrayList<Object>();
				/* 设置各个字段的信息 */
				String detailId = goodsItem.getId();
				saleDetailsList.add(detailId);    //id
				saleDetailsList.add(salesNo);  //sales_no
				saleDetailsList.add(salesNo);  //sales_id
				saleDetailsList.add(null);
				saleDetailsList.add(null);
				saleDetailsList.add(goodsItem.getBarCode()); //bar_code

				saleDetailsList.add(goodsItem.getGoodsId());  //goods_id

				// 商品id为空时视为商品信息已变更
				if (null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")) {
					return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
				}
				saleDetailsList.add(salesInfo.getBelongGuiderId());   // belong_guider_id
				saleDetailsList.add(salesInfo.getDevelopGuiderId());  // develop_guider_id

				if (null != goodsItem.getSuperSalesPrice()) {
					saleDetailsList.add("true");
					superPriceTotal = superPriceTotal + goodsItem.getDealPrice()*goodsItem.getSalesNumber();
				} else {
					saleDetailsList.add(null);
				}
				saleDetailsList.add(goodsItem.getSuperSalesPrice());//super_sales_price
				saleDetailsList.add(goodsItem.getSalesPrice()); //sales_price
				saleDetailsList.add(goodsItem.getPayPrice());  //pay_price
				saleDetailsList.add(goodsItem.getDealPrice());   //deal_price

				saleDetailsList.add(goodsItem.getSalesNumber());  //sales_number

				saleDetailsList.add(goodsItem.getGuideId());  //guide_id
				saleDetailsList.add(goodsItem.getExField2());
				saleDetailsList.add(goodsItem.getExField3());

				// No points are recorded without a member or when exField4 is "1" or "10". Those
				// lines add nothing to curPoints.
				if(StringUtils.isNullOrEmpty(salesInfo.getMemberId())){
					saleDetailsList.add(null);                // 会员积分
				}else if(!StringUtils.isNullOrEmpty(salesInfo.getExField4()) && ("1".equals(salesInfo.getExField4()) || "10".equals(salesInfo.getExField4()))){
					saleDetailsList.add(null);
				} else {
					// Points stay 0 when the limit mode is on and there is no network. With the
					// limit mode off, points are deal price × quantity × the member rate,
					// truncated to long.
					long points = 0L;
					if ("false".equals(usePosPointLimit)){
						//本次消费积分
						if (null == mySqlConn && Global.networkCheck()) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						points = (long) (goodsItem.getDealPrice()*goodsItem.getSalesNumber() * GoodsBaseUtils.calPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), connH2DB, mySqlConn, superMemberId));
					} else if(Global.networkCheck()){
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						points = (long) GoodsBaseUtils.calMemberPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), connH2DB, mySqlConn, detailId,
								payDetailList, relationList, ruleAstrictList, autoPromotionList, goodsItem.getIndexId(), ticketClassMap, promotionDetailList, superMemberId);
					}else {
						LOG.error("没有网络，不计算积分");
					}
					curPoints += points;
					saleDetailsList.add(points);   // 会员积分
				}

				saleDetailsList.add(goodsItem.getExField5());
				saleDetailsList.add(goodsItem.getIspromotion());                  //是否有关联的促销

				String promotionFlag = goodsItem.getPromotionFlag();
				// "1" and "0" become "TRUE" and "FALSE". Any other value is written unchanged.
				if (("1").equals(promotionFlag)) {
					promotionFlag = "TRUE";
				} else if (("0").equals(promotionFlag)) {
					promotionFlag = "FALSE";
				}
				saleDetailsList.add(promotionFlag);

				saleDetailsList.add(null);
				saleDetailsList.add(null);
				saleDetailsList.add(0);
				saleDetailsList.add("1");
				saleDetailsList.add(goodsItem.getTicketId());
				saleDetailsList.add(goodsItem.getProFlag());
				saleDetailsList.add(goodsItem.getDisFlag());   //dis_flag
				saleDetailsList.add(Long.valueOf(goodsItem.getDisValue())); //dis_value
				saleDetailsList.add(goodsItem.getExField6());
				saleDetailsList.add(goodsItem.getExField7());
				saleDetailsList.add(currentUser.getId());
				saleDetailsList.add(date);
				saleDetailsList.add(currentUser.getId());
				saleDetailsList.add(date);
				saleDetailsList.add(goodsItem.getRemarks());                 //备注
				saleDetailsList.add("0");
				saleDetailsList.add(null);
				saleDetailsList.add(goodsItem.getExField14());
				saleDetailsList.add(goodsItem.getPurchasePrice());
				saleDetailsList.add(goodsItem.getExField16());
				saleDetailsList.add(goodsItem.getExField17());
				saleDetailsList.add(goodsItem.getExField15());


				if(!StringUtils.isNullOrEmpty(goodsItem.getDetailId())){
					saleDetailsList.add(goodsItem.getDetailId());
				}else{
					saleDetailsList.add(null);
				}

				saleDetailsList.add(goodsItem.getExField19());
				saleDetailsList.add(goodsItem.getExField20());

				//插入数据至数据库
				//sales_detail
				DataBaseHelper.save(connH2DB, "goodsalesdetailsZDis.insert", saleDetailsList.toArray());

				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}

				if (partDepositFlag) {
					GoodsSalesDepositDetail item = new GoodsSalesDepositDetail();
					item.setId(detailId);
					item.setSalesId(salesNo);
					item.setSalesNo(salesNo);
					item.setBarCode(goodsItem.getBarCode());
					item.setGoodsId(goodsItem.getGoodsId());
					item.setIsSuperSales(salesArgsList.get(9) + "");
					item.setSalesPrice(goodsItem.getSalesPrice());
					item.setPayPrice(goodsItem.getPayPrice());
					item.setDealPrice(goodsItem.getDealPrice());
					item.setSalesNumber(goodsItem.getSalesNumber());
					item.setGuideId(goodsItem.getGuideId());
					item.setExField2(null);
					item.setExField3(null);
					if (StringUtils.isNullOrEmpty(goodsItem.getExField4())) {
						item.setExField4(null);
					} else {
						item.setExField4(goodsItem.getExField4());
					}

					String isSuperSalesStr = "";

					// Position 9 of saleDetailsList is the super-sale flag ("true" or null) and
					// position 20 is ispromotion. They are read here, before any removal, because
					// this branch leaves the loop through the continue below.
					if (saleDetailsList.get(9) == null) {
						isSuperSalesStr = null;
					}else {
						isSuperSalesStr = saleDetailsList.get(9) + "";
					}

					String isPromotionStr = "";
					if (saleDetailsList.get(20) == null) {
						isPromotionStr = null;
					}else {
						isPromotionStr = saleDetailsList.get(20) + "";
					}

					item.setIsSuperSales(isSuperSalesStr);
					item.setIspromotion(isPromotionStr);

					if (null == goodsItem.getTicketId() && goodsItem.getDealPrice() >= 0) {
						item.setTicketId(goodsItem.getTicketId());
					} else {
						item.setTicketId(null);
					}
					String discountType = null;
					// && binds tighter than ||, so the type is "C" when promotionShare is "1", or
					// when isAutoDisFlag is true whatever promotionShare holds.
					if (null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare()) || GoodsBaseUtils.isAutoDisFlag(goodsItem)) {
						discountType = "C"; // 后台的折扣类型
					}

					item.setProFlag(discountType);
					item.setDisFlag(goodsItem.getManualDiscount());
					item.setDisValue(goodsItem.getDisValue());

					detailList.add(item);
					// Partial-deposit lines are saved as deposit rows after the loop, from the
					// merged deposit totals.
					continue;
				}
				// 寄存明细复用销售明细参数，去掉寄存表没有的字段
				List<Object> depositDetailsList = saleDetailsList;
				depositDetailsList.remove(46);
				depositDetailsList.remove(45);
				depositDetailsList.remove(44);
				depositDetailsList.remove(43);
				depositDetailsList.remove(42);
				depositDetailsList.remove(41);
				depositDetailsList.remove(40);
				depositDetailsList.remove(39);
				depositDetailsList.remove(38);
				depositDetailsList.remove(31);
				depositDetailsList.remove(30);
				depositDetailsList.remove(19);
				depositDetailsList.remove(21);
				// Positions 16 and 17 (exField2 and exField3) are cleared for the deposit row, to
				// match the nulls the partial-deposit path writes there.
				depositDetailsList.set(16, null);
				depositDetailsList.set(17, null);
				LOG.error("all deposit detail is :{}", JSON.toJSONString(depositDetailsList));
				if (null == goodsItem.getTicketId() && goodsItem.getDealPrice() >= 0) {
					depositDetailsList.add(goodsItem.getSalesNumber() + "");
					// 保存寄存明细
					DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", depositDetailsList.toArray());
				} else {
					// The slot at position 14 (sales number) becomes 0 for lines with a ticket or
					// a negative deal price. The quantity still goes into the trailing string
					// column. Because the two names point to the same list, changing
					// saleDetailsList here changes depositDetailsList too.
					saleDetailsList.remove(14);
					saleDetailsList.add(14, 0L);
					depositDetailsList.add(goodsItem.getSalesNumber() + "");
					DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", depositDetailsList.toArray());
				}
			}

			if (partDepositFlag) {
				Long updateDealPrice = 0L;
				// 处理部分寄存明细
				List<GoodsSalesDepositDetail> partDepositDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, false);
				// 处理需要更新库存的寄存明细
				List<GoodsSalesDepositDetail> updateStockDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, true);

				for (GoodsSalesDepositDetail item : partDepositDetail) {
					// 保存寄存明细
					List<Object> list = new ArrayList<>();
					list.add(item.getId());
					list.add(item.getSalesId());
					list.add(item.getSalesNo());
					list.add(null);
					list.add(null);
					list.add(item.getBarCode());
					list.add(item.getGoodsId());
					list.add(null);
					list.add(null);
					list.add(item.getIsSuperSales());
					list.add(item.getSuperSalesPrice());
					list.add(item.getSalesPrice());
					list.add(item.getPayPrice());
					list.add(item.getDealPrice());
					// Position 14 carries the deposit number, not the sales number, and the same
					// value is repeated as a string in the last column.
					list.add(item.getDepositNumber());
					list.add(item.getGuideId());
					list.add(item.getExField2());
					list.add(item.getExField3());
					list.add(item.getExField4());
					list.add(item.getIspromotion());
					list.add(null);
					list.add(null);
					list.add(0);
					list.add(1);
					list.add(item.getTicketId());
					list.add(item.getProFlag());
					list.add(item.getDisFlag());
					list.add(Long.valueOf(item.getDisValue()));
					list.add(currentUser.getId());
					list.add(date);
					list.add(currentUser.getId());
					list.add(date);
					list.add(null);
					list.add("0");
					list.add(item.getDepositNumber() + "");
					LOG.error("销售时部分寄存的明细 :{}", JSON.toJSONString(list));
					DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", list.toArray());
					// 处理门店总限额
					Long currentMoney = item.getDealPrice() * item.getDepositNumber();
					updateDealPrice += currentMoney;
					// 校验品牌最大限额
					String brandCode = null;
					if (StringUtils.isNullOrEmpty(item.getBrandCode())) { // 没有brandCode从goodsBrand中获得brandCode
						GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query",
								new Object[] { item.getGoodsId() });
						if (null == brandInfo) {
							throw new Exception("未找到商品的品牌信息");
						}
						brandCode = brandInfo.getCode();
					} else {
						brandCode = item.getBrandCode();
					}

					if (brandLimitMap.get(brandCode) != null) {
						long beforeMoney = brandLimitMap.get(brandCode);
						brandLimitMap.put(brandCode, currentMoney + beforeMoney);
					} else {
						brandLimitMap.put(brandCode, currentMoney);
					}

					// 校验品类最大限额
					String kindCode = null;
					if (StringUtils.isNullOrEmpty(item.getKindCode())) { // 没有KindCode从goodsKind中获得KindCode
						GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query",
								new Object[] { item.getGoodsId() });
						if (null == KindInfo) {
							throw new Exception("未找到商品的品类信息");
						}
						kindCode = KindInfo.getCode();
					} else {
						kindCode = item.getKindCode();
					}
					// The deposit row is already saved and the brand total already added when a
					// short kind code skips the kind total.
					if (kindCode.length() < kindCodeLength) {
						continue;
					}
					kindCode = kindCode.substring(0, kindCodeLength);
					if (kindLimitMap.get(kindCode) != null) {
						long beforeMoney = kindLimitMap.get(kindCode);
						kindLimitMap.put(kindCode, currentMoney + beforeMoney);
					} else {
						kindLimitMap.put(kindCode, currentMoney);
					}
				}
				int updateResult = 0;

				// The deposit header was inserted with zero amounts in partial mode. Here it
				// receives the summed deal price × deposit number. No row updated counts as a
				// failure.
				updateResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDealPrice.update", updateDealPrice, updateDealPrice, updateDealPrice, "DEPOSIT", "DEPOSIT", salesNo);

				if (updateResult <= 0) {
					LOG.error("部分寄存更新 寄存单的寄存金额失败");
					return JSON.toJSONString(JsonResultFactory.error("部分寄存更新 寄存单的寄存金额和状态失败"));
				}

				// 校验门店最大限额
				if (checkDepositLimit) {
					// In partial mode the store limit is checked against the total actually
					// deposited, after the deposit rows are written but before anything is
					// committed.
					depositAmount = updateDealPrice;
					if (depositAmount - goodsDepositLimit.getBanlanceMoney() > 100) { // 超出最大限额
						return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:"
								+ new BigDecimal(goodsDepositLimit.getBanlanceMoney()).divide(new BigDecimal(Global.getMoneyScale()))
										.setScale(2, BigDecimal.ROUND_HALF_UP) + "元"));
					}
				}
				// 校验品牌最大限额
				if (limitByBrands != null && limitByBrands.size() != 0) {
					for (GoodsDepositLimitByCode item : limitByBrands) {
						for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
							if (item.getLimitCode().equals(entry.getKey())) {
								long banlanceMoney = item.getBanlanceMoney();
								long hasDepositMoney = item.getHasDepositeMoney();
								long currentMoney = entry.getValue();
								if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
									GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存"));
								}
								if (currentMoney - banlanceMoney > 100) { // 超出最大限额
									GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error("已超出 " + BrandInfo.getBrandName() + "品牌" + " 的寄存最大限额，剩余可寄存金额为:"
											+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)
											+ "元"));
								}
								GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
								BeanUtils.copyProperties(tempItem, item);
								tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
								tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
								updateLimitByCode.add(tempItem);
							}
						}
					}
				}

				// 校验品类最大限额
				if (limitByKinds != null && limitByKinds.size() != 0) {
					for (GoodsDepositLimitByCode item : limitByKinds) {
						for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
							if (item.getLimitCode().equals(entry.getKey())) {
								long banlanceMoney = item.getBanlanceMoney();
								long hasDepositMoney = item.getHasDepositeMoney();
								long currentMoney = entry.getValue();
								if (null != item.getMaxMoney() && item.getMaxMoney() == 0) {
									GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存"));
								}
								if (currentMoney - banlanceMoney > 100) { // 超出最大限额
									GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query",
											new Object[] { item.getLimitCode() });
									return JSON.toJSONString(JsonResultFactory.error("已超出 " + KindInfo.getKindName() + "品类 的寄存最大限额，剩余可寄存金额为:"
											+ new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)
											+ "元"));
								}
								GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
								BeanUtils.copyProperties(tempItem, item);
								tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
								tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
								updateLimitByCode.add(tempItem);
							}
						}
					}
				}

				// 更新门店库存
				if (updateStockDetail.size() > 0) { // 存在需要更新库存的商品
					for (GoodsSalesDepositDetail item : updateStockDetail) {
						GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, item.getGoodsId(), currentUser.getOfficeId(), item.getSalesNumber());
					}
				}
			}
			// 促销赠券
			List<com.belbelio.pos.promotion.GoodsTicket> promotionSendTicketList = new ArrayList<com.belbelio.pos.promotion.GoodsTicket>();
			if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
				if (GoodsPromotionRelationList != null && !GoodsPromotionRelationList.isEmpty()) {
					try {
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						// A promotion ticket failure is only logged. The sale continues without
						// those tickets.
						List<GoodsTicket> sendTicketList = GoodsTicketService.sendTicketsByPromotion(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(),
								currentUser.getOfficeId(), GoodsPromotionRelationList, salesInfo.getRealPay(), false, salesGoodsList);
						if (CommonUtils.isNotEmptyForList(sendTicketList)) {
							promotionSendTicketList.addAll(sendTicketList);
						}
						GoodsTicketSynPrmUtils.addTicket(sendTicketList);
					} catch (Exception e) {
						LOG.error("赠券失败！", e);
					}
				}
			}
			// 促销赠送储值卡
			List<GoodsSalesPromotionAcctBook> promotionAcctBookList = sendAcctBookByPromtion(mySqlConn, relationList);
			// 插入促销
			if (CollectionUtils.isNotEmpty(goodsSalesPromotionList)) {
				for (GoodsSalesPromotion goodsSalesPromotion : goodsSalesPromotionList) {
					List<Object> goodsPromotionArgList = new ArrayList<Object>();

					// Promotion row ids are the machine id plus a 5-digit sequence.
					String seqId = Global.getMachineId() + PosUtils.getSequence(5);
					goodsPromotionArgList.add(seqId);
					goodsPromotionArgList.add(salesNo);
					goodsPromotionArgList.add(goodsSalesPromotion.getPromotionShare());
					String preSalesDetailId = goodsSalesPromotion.getSalesDetailId();
					if (!StringUtils.isNullOrEmpty(preSalesDetailId)) {
						goodsPromotionArgList.add(detailIdMap.get(preSalesDetailId));
					} else {
						goodsPromotionArgList.add(null);
					}
					goodsPromotionArgList.add(goodsSalesPromotion.getPromotionId());
					goodsPromotionArgList.add(goodsSalesPromotion.getSalesPrice());
					goodsPromotionArgList.add(goodsSalesPromotion.getDealPrice());
					// Settle flag "S" is stored as "SD". For "C" the sent count comes from the
					// relation copy, and the sales number is used when no relation matches.
					if ("S".equals(goodsSalesPromotion.getSettleFlag())) {
						goodsPromotionArgList.add("SD");
					} else {
						goodsPromotionArgList.add(goodsSalesPromotion.getSettleFlag());
					}
					if ("C".equals(goodsSalesPromotion.getSettleFlag())) {
						GoodsPromotionRelationPojo rela = relationList.stream()
								.filter(item -> item.getPromotionId().equals(goodsSalesPromotion.getPromotionId())).findFirst().orElse(null);
						if (rela != null) {
							goodsPromotionArgList.add(rela.getSendNum());
						} else {
							goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());
						}
					} else {
						goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());
					}
					goodsPromotionArgList.add(goodsSalesPromotion.getMemberId());
					goodsPromotionArgList.add(currentUser.getId());
					goodsPromotionArgList.add(Global.getCurDateTime());
					goodsPromotionArgList.add(currentUser.getId());
					goodsPromotionArgList.add(Global.getCurDateTime());
					goodsPromotionArgList.add(goodsSalesPromotion.getRemarks());
					goodsPromotionArgList.add("0");

					CommonUtils.logPromotionAndTicket("GoodsSaleSPromotion.insert", goodsPromotionArgList);
					DataBaseHelper.save(connH2DB, "GoodsSaleSPromotion.insert", goodsPromotionArgList.toArray());
				}
			}
			// 插入促销商品
			if (CollectionUtils.isNotEmpty(goodsPromotionRels)) {
				for (PreSalesOrderPromotionRels goodsPromotionRel : goodsPromotionRels) {
					List<Object> goodsPromotionRelsArgList = new ArrayList<Object>();
					String seqId = Global.getMachineId() + PosUtils.getSequence(5);
					goodsPromotionRelsArgList.add(seqId);
					goodsPromotionRelsArgList.add(salesNo);
					goodsPromotionRelsArgList.add(salesNo);
					goodsPromotionRelsArgList.add(currentUser.getOfficeId());
					String preSalesDetailId = goodsPromotionRel.getSalesDetailId();
					goodsPromotionRelsArgList.add(detailIdMap.get(preSalesDetailId));
					goodsPromotionRelsArgList.add(goodsPromotionRel.getPromotionId());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getGoodsId());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getSalesPrice());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getPayPrice());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getDealPrice());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getSalesNumber());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getInstockPrice());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getGoodsProfit());
					goodsPromotionRelsArgList.add(goodsPromotionRel.getProviderId());
					goodsPromotionRelsArgList.add(Global.getCurDateTime());
					goodsPromotionRelsArgList.add(currentUser.getId());
					goodsPromotionRelsArgList.add(Global.getCurDateTime());
					goodsPromotionRelsArgList.add(currentUser.getId());
					goodsPromotionRelsArgList.add(Global.getCurDateTime());
					goodsPromotionRelsArgList.add("0");
					goodsPromotionRelsArgList.add(goodsPromotionRel.getExField1());

					CommonUtils.logPromotionAndTicket("GoodsSaleSPromotionRels.insert", goodsPromotionRelsArgList);
					DataBaseHelper.save(connH2DB, "GoodsSaleSPromotionRels.insert", goodsPromotionRelsArgList.toArray());
				}
			}
			if (CollectionUtils.isNotEmpty(goodsPromotionDetailList)) {
				List<Object[]> ticketRecordList = new ArrayList<Object[]>();
				for (GoodsSalesPromotionDetail salesPromDetail : goodsPromotionDetailList) {
					Object[] recordParam = new Object[19];
					// 自行生成 id
					String seqId = Global.getMachineId() + SnowIdUtils.uniqueLong();
					recordParam[0] = seqId;
					recordParam[1] = salesNo;
					recordParam[2] = salesNo;
					recordParam[3] = currentUser.getOfficeId();
					recordParam[4] = "ticket";
					recordParam[5] = detailIdMap.get(salesPromDetail.getSalesDetailId());
					recordParam[6] = null;
					recordParam[7] = salesPromDetail.getTicketId();
					recordParam[8] = salesPromDetail.getGoodsId();
					recordParam[9] = salesPromDetail.getSalesPrice();
					recordParam[10] = salesPromDetail.getDealPrice();
					recordParam[11] = salesPromDetail.getSalesNumber();
					recordParam[12] = detailIdMap.get(salesPromDetail.getShareDetailId());
					recordParam[13] = salesPromDetail.getShareMoney();
					recordParam[14] = currentUser.getId();
					recordParam[15] = Global.getCurDateTime();
					recordParam[16] = currentUser.getId();
					recordParam[17] = Global.getCurDateTime();
					recordParam[18] = "0";
					ticketRecordList.add(recordParam);
				}
				if (CollectionUtils.isNotEmpty(ticketRecordList)) {
					try {
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						// Unlike ticket sending, a failure in ticket share calculation ends the
						// request without committing.
						GoodsBaseUtils.insertTicketShareRelation(mySqlConn, salesGoodsList, ticketRecordList, null);
					} catch (Exception e) {
						LOG.error("处理券分摊计算失败！", e);
						return JSON.toJSONString(JsonResultFactory.error("处理券分摊计算失败"));
					}
				}
			}
			if (CollectionUtils.isNotEmpty(salesDetailExtendInfoList)) {
				for(PreSalesOrderDetailExtendInfo extendInfo : salesDetailExtendInfoList) {
					List<Object> saleDetailsExtendInfoList = new ArrayList<Object>();
					String id = SequeneceHelper.getSequenece("SD_SEQ", "E", connH2DB);
					saleDetailsExtendInfoList.add(id);
					saleDetailsExtendInfoList.add(salesNo);
					String detailId = detailIdMap.get(extendInfo.getSalesDetailId());
					saleDetailsExtendInfoList.add(detailId);
					saleDetailsExtendInfoList.add(extendInfo.getGoodsId());
					saleDetailsExtendInfoList.add(extendInfo.getGuideId());
					saleDetailsExtendInfoList.add(extendInfo.getPickGuideId());
					saleDetailsExtendInfoList.add(extendInfo.getPerformanceBelongOfficeId());
					saleDetailsExtendInfoList.add(extendInfo.getPerformanceBelongGuideId());
					saleDetailsExtendInfoList.add(currentUser.getId());
					saleDetailsExtendInfoList.add(date);
					saleDetailsExtendInfoList.add(currentUser.getId());
					saleDetailsExtendInfoList.add(date);
					saleDetailsExtendInfoList.add(null);
					saleDetailsExtendInfoList.add('0');
					saleDetailsExtendInfoList.add(extendInfo.getExField5());
					saleDetailsExtendInfoList.add(extendInfo.getExField6());
					DataBaseHelper.save(connH2DB, "goodsSalesDetailExtendInfo.insert", saleDetailsExtendInfoList.toArray());
				}
			}
			if (CollectionUtils.isNotEmpty(salesDetailExtendList)){
				Map<String,Long> invQuantityMap = new HashMap<>();
				for(GoodsSalesDetailExtend extend : salesDetailExtendList) {
					List<Object> saleDetailsExtendList = new ArrayList<Object>();
					String id = "E" + PosUtils.getPosRandom(8);
					saleDetailsExtendList.add(id);
					saleDetailsExtendList.add(salesNo);
					String detailId = detailIdMap.get(extend.getSalesDetailId());
					saleDetailsExtendList.add(detailId);
					saleDetailsExtendList.add(extend.getSeriesNumber());
					saleDetailsExtendList.add(extend.getSecurityCode());
					saleDetailsExtendList.add(extend.getSalesDepartId());
					saleDetailsExtendList.add(extend.getCashierId());
					saleDetailsExtendList.add(extend.getGuidId());
					saleDetailsExtendList.add(Global.getMachineId());
					saleDetailsExtendList.add(extend.getGoodsId());
					saleDetailsExtendList.add(extend.getSalesPrice());
					saleDetailsExtendList.add(extend.getDealPrice());
					saleDetailsExtendList.add(extend.getType());
					saleDetailsExtendList.add(extend.getNumber());
					saleDetailsExtendList.add(currentUser.getId());
					saleDetailsExtendList.add(date);
					saleDetailsExtendList.add(currentUser.getId());
					saleDetailsExtendList.add(date);
					saleDetailsExtendList.add("");
					saleDetailsExtendList.add(extend.getDelFlag());
					saleDetailsExtendList.add(extend.getOriSalesNo());
					saleDetailsExtendList.add(extend.getOriDetailId());
					if(StringUtils.isNullOrEmpty(extend.getOrderType())) {
						saleDetailsExtendList.add("sales");
					}else {
						saleDetailsExtendList.add(extend.getOrderType());
					}
					if(null == extend.getRecordFlag()) {
						saleDetailsExtendList.add(1);
					}else {
						saleDetailsExtendList.add(extend.getRecordFlag());
					}
					saleDetailsExtendList.add(extend.getPickId());
					// 兑换码处理库存情况
					if("securitycode".equals(extend.getType()) && (StringUtils.isNullOrEmpty(extend.getOrderType()) || "sales".equals(extend.getOrderType()))) {
						long invQuantity = 0;
						if(!invQuantityMap.containsKey(extend.getGoodsId())) {
							GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, extend.getGoodsId());
							if(null != goodInvCtrl) {
								if("2".equals(goodInvCtrl.getManageMode())) { // 存在无限库存的情况
									invQuantity = 999999;
								}else{
									invQuantity = goodInvCtrl.getQuantity();
								}
							}
						}else {
							invQuantity = invQuantityMap.get(extend.getGoodsId());
						}
						if(invQuantity >= 1) {
							saleDetailsExtendList.add("0");
						}else {
							saleDetailsExtendList.add("1");
						}
						invQuantity -= 1;
						invQuantityMap.put(extend.getGoodsId(), invQuantity);
					}else {
						saleDetailsExtendList.add(null);
					}
					saleDetailsExtendList.add(salesInfo.getMemberId());
					DataBaseHelper.save(connH2DB, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
				}
			}

			// 记录支付流水对应的支付方式，随结果返回
			Map<String, String> paySeqWay = new HashMap<String, String>();

			if (CollectionUtils.isNotEmpty(salesPayList)) {
				for (GoodsSalesPay salesPay : salesPayList) {
					List<Object> goodsPayArgsList = new ArrayList<Object>();
					goodsPayArgsList.add(salesPay.getId());//id
					goodsPayArgsList.add(salesNo);//salesID
					goodsPayArgsList.add(salesNo);//salesNO
					goodsPayArgsList.add(salesPay.getCompanyId());
					goodsPayArgsList.add(salesPay.getSalesdepartId());
					goodsPayArgsList.add(Global.getMachineId());
					goodsPayArgsList.add(salesPay.getMemberId());
					goodsPayArgsList.add(salesPay.getPayWay());
					goodsPayArgsList.add(Long.valueOf(salesPay.getPayMoney()));
					goodsPayArgsList.add(date);
					goodsPayArgsList.add(salesPay.getPayNo());
					goodsPayArgsList.add(salesPay.getPayStatus());
					goodsPayArgsList.add(salesPay.getPayMessage());
					goodsPayArgsList.add(salesPay.getCashier());
					goodsPayArgsList.add("preActivitySales");
					goodsPayArgsList.add(salesPay.getInfo2());
					goodsPayArgsList.add(salesPay.getInfo3());
					goodsPayArgsList.add(salesPay.getInfo4());
					goodsPayArgsList.add(salesPay.getExField1());
					goodsPayArgsList.add(salesPay.getExField2());
					goodsPayArgsList.add(salesPay.getExField3());
					goodsPayArgsList.add(salesPay.getExField4());
					goodsPayArgsList.add(salesPay.getExField5());
					goodsPayArgsList.add(salesPay.getExField6());
					goodsPayArgsList.add(salesPay.getExField7());
					goodsPayArgsList.add(salesPay.getExField8());
					goodsPayArgsList.add(salesPay.getExField9());
					goodsPayArgsList.add(salesPay.getExField10());
					goodsPayArgsList.add(Global.getContext("cycleId"));
					goodsPayArgsList.add(currentUser.getId());
					goodsPayArgsList.add(date);
					goodsPayArgsList.add(currentUser.getId());
					goodsPayArgsList.add(date);
					goodsPayArgsList.add(salesPay.getRemarks());
					goodsPayArgsList.add("0");
					goodsPayArgsList.add(salesPay.getSalesPayId());
					//插入本地
					DataBaseHelper.save(connH2DB, "salesPay.all.insert", goodsPayArgsList.toArray());

					paySeqWay.put(salesPay.getId(), salesPay.getPayWay());
				}

			}
			if(CollectionUtils.isNotEmpty(payDetailList)) {
				// Each pay detail row has 30 positions, all written to MySQL in one batch.
				Object[][] salePayDetailArgsListArray = new Object[payDetailList.size()][30];
				int n = 0;
				for(GoodsSalesPayDetail payDetail : payDetailList) {
					String paySeqsParent = SequeneceHelper.getSequenece("PAY_SEQ", "PD", connH2DB);
					salePayDetailArgsListArray[n][0] = paySeqsParent;//paySeq
					salePayDetailArgsListArray[n][1] = payDetail.getPayId();//salesPayID
					salePayDetailArgsListArray[n][2] = salesNo;//salesID
					salePayDetailArgsListArray[n][3] = salesNo;
					salePayDetailArgsListArray[n][4] = currentUser.getCompanyId();//company_id
					salePayDetailArgsListArray[n][5] = currentUser.getOfficeId();
					salePayDetailArgsListArray[n][6] = Global.getMachineId();
					salePayDetailArgsListArray[n][7] = salesInfo.getMemberId();
					salePayDetailArgsListArray[n][8] = payDetail.getGoodsId();
					salePayDetailArgsListArray[n][9] = payDetail.getSalesNumber();
					salePayDetailArgsListArray[n][10] = payDetail.getPayWay();
					salePayDetailArgsListArray[n][11] = payDetail.getPayStatus();
					salePayDetailArgsListArray[n][12] = payDetail.getPayMoney();
					salePayDetailArgsListArray[n][13] = payDetail.getBalance();
					salePayDetailArgsListArray[n][14] = payDetail.getGiftBalance();
					salePayDetailArgsListArray[n][15] = date;
					salePayDetailArgsListArray[n][16] = payDetail.getPayNo();
					salePayDetailArgsListArray[n][17] = currentUser.getId();					
					salePayDetailArgsListArray[n][18] = payDetail.getInfo1();
					salePayDetailArgsListArray[n][19] = payDetail.getInfo2();
					salePayDetailArgsListArray[n][20] = payDetail.getInfo3();
					salePayDetailArgsListArray[n][21] = payDetail.getInfo4();					
					salePayDetailArgsListArray[n][22] = Global.getContext("cycleId");
					salePayDetailArgsListArray[n][23] = currentUser.getId();
					salePayDetailArgsListArray[n][24] = date;
					salePayDetailArgsListArray[n][25] = currentUser.getId();
					salePayDetailArgsListArray[n][26] = date;
					salePayDetailArgsListArray[n][27] = payDetail.getRemarks();
					salePayDetailArgsListArray[n][28] = 0;
					salePayDetailArgsListArray[n][29] = payDetail.getExField1();
										
					n++;
				}				
				DataBaseHelper.batchSave(mySqlConn,"salesPayDetail.ext.insert", salePayDetailArgsListArray);				
			}

			Map<String, Object> map = new HashMap<String, Object>();

			// Sending tickets by goods defaults to on and is skipped when exField10, trimmed, is
			// "exchange". A failure is logged and does not stop the sale.
			if(Global.getSystemParam("goods:ticket:auto:sendflag", "true").equals("true")){
				List<GoodsTicket> sendTicketList = null;
				try{
					if (null == mySqlConn) {
						mySqlConn = DataBaseHelper.getMysqlConn();
					}
					if(StringUtils.isNullOrEmpty(salesInfo.getExField10()) || !salesInfo.getExField10().trim().equals("exchange")){
						sendTicketList = GoodsTicketService.sendTicketsByGoods(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(), copySalesGoodsList, currentUser.getOfficeId(), false);
						GoodsTicketSynPrmUtils.addTicket(sendTicketList);
					}
					if(null != sendTicketList){
						map.put("sendTicketList", sendTicketList);
					}
				}catch(Exception e){
					LOG.error("商品自动赠券失败！", e);
				}
			}

			List<GoodsSalesPromotionAcctBook> allAcctBookList = GoodsBaseUtils.dealGoodsSalesPromotionAcctBook(salesNo, salesInfo.getMemberId(),
					relationList, promotionAcctBookList, salesGoodsList);
			if (allAcctBookList.size() > 0) {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				GoodsBaseUtils.rechargeForPromotion(connH2DB, mySqlConn, allAcctBookList, false, date, currentUser, salesInfo.getMemberId(),
						salesInfo.getMemberNo(), salesNo, salesInfo.getGuideId(), null, "P");
			}

			// Store limit consumption is applied only after every check has passed, using
			// depositAmount, which is 0 when no store limit was checked.
			DepositSalesUtils.subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), depositAmount); // 处理门店限额
			if (CommonUtils.isNotEmptyForList(updateLimitByCode)) {
				DepositSalesUtils.subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);// 处理品牌品类限额
			}
			salesInfo.setRemainPointAmount(BigDecimal.valueOf(msMember.getRemainPointAmount()).longValue());
			salesInfo.setMsMobile(msMember.getMobile());
			salesInfo.setMsName(msMember.getName());
			salesInfo.setMemberNo(msMember.getNo());
			salesInfo.setId(salesNo);
			salesInfo.setSalesNo(salesNo);
			salesInfo.setExternalSaleNo(preSalesId);
			salesInfo.setReceivedMoney(salesInfo.getRealPay());
			salesInfo.setReturnChange(0L);

			// Marks the pre-sale order as converted to this sales number. Zero rows updated ends
			// the request without committing.
			int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrder.preActTransSales.update", date, salesNo, currentUser.getId(), date, preSalesId);
			if (updateCount == 0) {
				return JSON.toJSONString(JsonResultFactory.error("更新活动提前享订单状态失败，请检查数据是否正确"));
			}
			if (curPoints != 0&&!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) { // 更新本地会员积分
				// Points are summed in units of 1/10000. For example, 123456 becomes 12.3456,
				// which gives 12 with "01" (floor), 12 with "02" (round) and 13 with "03" (ceil).
				// Any other value, including the default "20", keeps the fraction.
				double curNewPoints = curPoints / Double.valueOf(10000);
				String precisionType = Global.getSystemParam("ms.loyalt.ponit.precision", "20");
				switch (precisionType) {
					case "01":
						curNewPoints = Math.floor(curNewPoints);
						break;
					case "02":
						curNewPoints = Math.round(curNewPoints);
						break;
					case "03":
						curNewPoints = Math.ceil(curNewPoints);
						break;
				}
				DataBaseHelper.update(connH2DB, "updateMemeberPoints.update", curNewPoints, salesInfo.getMemberId());
				Global.MEMBER_FLUSH = true;
			}

			// The duplicate-request check comes after all writes but before either commit. A
			// repeated tranId therefore returns an error and nothing is committed.
			if (!Global.checkRequest(connH2DB, tranId)) {
				return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
			}
			PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
			stockRequest.setSalesType("pre_activity");
			stockRequest.setShopId(salesInfo.getSalesdepartId());
			List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
				infoRequest.setGoodsId(goodsItem.getGoodsId());
				// A negative quantity, so the stock change decreases inventory for every line,
				// deposited or not.
				infoRequest.setSalesNumber(-goodsItem.getSalesNumber());
				goodsList.add(infoRequest);
			}
			stockRequest.setGoodsList(goodsList);
			changeGoodsInvStock(stockRequest);

			String printPickDateStr = null;
			boolean newDepositFlag = false;
			Date printPickDate = null;
			if (null != goodsDepositLimit && goodsDepositLimit.getMaxTimeLimit() != null) { // 计算寄存截止日期
				if (newDepositFlag) {
					printPickDate = Global.getCurrentDateTime();
				} else {
					printPickDate = salesInfo.getSalesDate();
				}
				// The pick deadline is the base date plus maxTimeLimit calendar days, formatted
				// yyyy-MM-dd. For example, a limit of 30 adds 30 days. There is no deadline
				// without a limit record or time limit.
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(printPickDate);
				calendar.add(Calendar.DATE, goodsDepositLimit.getMaxTimeLimit());
				printPickDate = calendar.getTime();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				printPickDateStr = format.format(printPickDate);
			}

			map.put("promotionSendTicketList", promotionSendTicketList);
			/** 前台打票取 paySeq和salesNo */
			map.put("paySeq", Collections.emptyList());
			map.put("salesNo", salesNo);
			map.put("salesDate", date);
			map.put("paySeqWay", paySeqWay);
			map.put("isSendTicket", Global.getContext("isSendTicket", ""));
			/** 返回给前台的销售对象*/
			map.put("salesInfo",salesInfo);
			/** 返回给前台的销售明细对象 */
			map.put("salesGoodsList", salesGoodsList);
			/** 返回给前台的寄存对象 */
			map.put("depositDetailList", depositDetailList);
			/**  返回给前台寄存截止日期  **/
			map.put("printPickDate", printPickDateStr);

			// Commit order is MySQL first, then the ticket sync that needs the committed MySQL
			// data, then H2. Every earlier return leaves both connections uncommitted.
			if(mySqlConn != null){
				mySqlConn.commit();
				GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
			}

			//操作本地数据库H2
			connH2DB.commit();

			fillGwdPrintPrice(salesGoodsList);

			return JSON.toJSONString(JsonResultFactory.success("保存销售单据成功！", map));
		} catch (SQLException e) {
			LOG.fatal("寄存购买商品失败:", e);
			errorMsg = e.getMessage();
			LOG.error("保存销售单据失败！", e);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e1) {
				LOG.error("数据库回滚失败！", e1);
			}
		} catch (Exception e) {
			LOG.fatal("寄存购买商品失败:", e);
			errorMsg = e.getMessage();
			LOG.error("保存销售单据失败！", e);
			try {
				if (null != mySqlConn) {
					mySqlConn.rollback();
				}
				if (null != connH2DB) {
					connH2DB.rollback();
				}
			} catch (SQLException e1) {
				LOG.error("数据库回滚失败！", e1);
			}
		} finally {
			// Runs on every outcome, so member data is refreshed even after a failed or refused
			// sale.
			Global.MEMBER_FLUSH = true;
			try {
				DbUtils.close(connH2DB);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(mySqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		// Reached only when an exception was caught and both connections were rolled back.
		return JSON.toJSONString(JsonResultFactory.error("保存销售单据失败:"+errorMsg));
	}

	/**
	 * Wraps a value in single quotes, doubling backslashes and single quotes. For example, a'b
	 * becomes 'a''b'.
	 */
	private static String quoteSqlLiteral(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}

}
