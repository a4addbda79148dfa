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
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockInfoRequest;
import com.belbelio.pos.goods.entity.PreSalesGoodsStockRequest;
import com.belbelio.pos.goods.entity.PreSalesOrder;
import com.belbelio.pos.goods.entity.PreSalesOrderDetail;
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
import com.belbelio.pos.promotion.GoodsTicketPojo;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.service.SysParam;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class PreSalesOrderUtils {
	private static Logger LOG = LogManager.getLogger(PreSalesOrderUtils.class);

	/**
	 * count 3 gives "?,?,?". count 0 gives "", so callers only use it with non-empty lists.
	 */
	private static String buildPlaceholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

	/**
	 * Doubles backslashes and single quotes, then wraps the value in single quotes. A null value
	 * throws NullPointerException from replace.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * Turns a paid pre-sale order into a POS sale, and into a deposit order when lines carry
	 * depositing quantities. Every rejection is returned as error JSON. Both connections are
	 * committed only on the success path at the end.
	 */
	private static String preActivitySalesOrDeposit(String tranId, Connection connH2DB, Connection mySqlConn, String salesInfoJson, String salesGoodsListJson) throws Exception {

		Double curPoints = 0.0;

		String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
		if (!sRet.equals("CHECK_SUCCESS")) {
			return sRet;
		}

		// 获取用户信息
		User currentUser = (User) Global.getContext("currentUser");
		String date = Global.getCurDateTime();
		// Cleared so a value left by an earlier sale is not returned in isSendTicket.
		Global.putContex("isSendTicket", "");

		// 生成销售单号
		String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);

		if (StringUtils.isNullOrEmpty(salesInfoJson)) {
			return JSON.toJSONString(JsonResultFactory.error("预售单不存在！"));
		}

		GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);

		if (StringUtils.isNullOrEmpty(salesGoodsListJson)) {
			return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
		}
		CommonUtils.salesRemarksReplaceAll(salesInfo);
		String preSalesId = salesInfo.getId();

		List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
		if (salesGoodsList.size() <= 0) {
			return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
		}
		for (GoodsSalesDetail salesDetail : salesGoodsList) {
			if (!StringUtils.isNullOrEmpty(salesDetail.getTicketId())) {
				salesDetail.setTicketFlag(true);
			}
		}
		// 查询会员

		MsMemberDef msMember = null;
		if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
			// The cached member is used only when its id matches the request. Otherwise H2 is
			// tried first, then MySQL.
			msMember = (MsMemberDef) Global.getContext("MEMBERINFO", null);
			//查询H2数据库,如果没有再查mysql
			if (msMember == null || !msMember.getId().equals(salesInfo.getMemberId())) {
				msMember = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
				if (msMember == null) {
					msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
				}
			}
			// A member whose exField31 is "1" cannot make sales.
			if (msMember != null && "1".equals(msMember.getExField31())) {
				return JSON.toJSONString(JsonResultFactory.error("当前会员禁止商品销售，请联系管理员处理。"));
			}

		}
		// Only a null member id is rejected here. An empty id still goes on to the lookup below
		// and fails if no member is found.
		if (null == salesInfo.getMemberId()) {
			return JSON.toJSONString(JsonResultFactory.error("只支持会员参与该业务！"));
		}
		if (msMember == null) {
			msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[]{salesInfo.getMemberId()});
		}
		if (msMember == null) {
			return JSON.toJSONString(JsonResultFactory.error("会员信息不存在。"));
		}
		// 判断交易是否防重操作
		if (!Global.checkRequest(connH2DB, tranId)) {
			return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
		}

		// 校验预售单是否存在
		PreSalesOrder preSalesOrder = DataBaseHelper.queryOne(mySqlConn, PreSalesOrder.class, "preSalesOrder.selectOneForUpdate", new Object[]{preSalesId});
		if (null == preSalesOrder) {
			LOG.error("不存在预售单号：" + preSalesId);
			return JSON.toJSONString(JsonResultFactory.error("没找到对应预售单！"));
		}
		PreSalesActivity preSalesActivity = null;
		if (!StringUtils.isNullOrEmpty(preSalesOrder.getPreActivityId())) {
			//活动信息
			preSalesActivity = DataBaseHelper.queryOne(mySqlConn, PreSalesActivity.class, "preSalesActivity.queryId", new Object[]{preSalesOrder.getPreActivityId()});
		}

		//商品信息
		List<PreSalesOrderDetail> currentDetailList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetail.class, "preSalesOrderDetail.selectList", new Object[]{salesInfo.getId()});
		if (CommonUtils.isEmptyForList(currentDetailList)) {
			return JSON.toJSONString(JsonResultFactory.error("预售单商品信息丢失。"));
		}
		// Rejects orders already issued ("OK"), cancelled ("CANCEL"), or not paid (pay status
		// other than "1").
		if ("OK".equals(preSalesOrder.getSalesFlag())) {
			return JSON.toJSONString(JsonResultFactory.error("预售单已经出单！"));
		}
		if ("CANCEL".equals(preSalesOrder.getSalesFlag())) {
			return JSON.toJSONString(JsonResultFactory.error("预售单已经取消！"));
		}
		if (!"1".equals(preSalesOrder.getPayStatus())) {
			return JSON.toJSONString(JsonResultFactory.error("预售单未支付！"));
		}
		List<GoodsSalesDepositDetail> depositDetailList = new ArrayList<>();
		List<GoodsSalesDepositDetail> allSalesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDepositDetail.class);
		Map<String, GoodsSalesDepositDetail> depositDetailMap = new HashMap<>();
		// Parsed again from the same JSON, so merging and overwriting numbers here never touches
		// salesGoodsList. Pick number comes from the stored pre-sale detail. Deposit number is
		// then replaced by the requested depositing number.
		for (GoodsSalesDepositDetail item : allSalesGoodsList) {
			//不修改数据源，在副本上做操作。
			for (PreSalesOrderDetail preSalesOrderDetail : currentDetailList) {
				if (preSalesOrderDetail.getId().equals(item.getId())) {
					item.setDepositNumber(preSalesOrderDetail.getDepositNumber());
					item.setPickNumber(preSalesOrderDetail.getPickNumber());
				}
			}
			// Null or negative pick and depositing numbers are treated as 0, so the additions
			// below cannot fail on null.
			if (null == item.getPickNumber()) {
				item.setPickNumber(0l);
			}
			if (item.getPickNumber() < 0) {
				item.setPickNumber(0l);
			}
			if (null == item.getDepositingNumber()) {
				item.setDepositingNumber(0l);
			}
			if (item.getDepositingNumber() < 0) {
				item.setDepositingNumber(0l);
			}
			item.setDepositNumber(item.getDepositingNumber());
			//只处理需要寄存的明细
			if (item.getDealPrice() < 0 || (item.getDepositingNumber() == null || item.getDepositingNumber() <= 0)) {
				continue;
			}
			// Checked per line, before merging: stored pick plus requested deposit must not exceed
			// that line's sales number. Example: sold 5, picked 2, depositing 4 is rejected.
			if (item.getPickNumber() + item.getDepositingNumber() > item.getSalesNumber()) {
				return JSON.toJSONString(JsonResultFactory.error("预售商品的销售数量小于总提货加寄存数量，请检查数据是否正确"));
			}
			// Merges by goods id. The first line object becomes the map value and accumulates, so
			// its depositing, deposit and sales numbers all end up as the goods total. Example:
			// two lines of one goods depositing 2 and 3 give one entry with all three numbers at
			// 5.
			GoodsSalesDepositDetail goodsDeposit = depositDetailMap.get(item.getGoodsId());
			if (goodsDeposit == null) {
				goodsDeposit = item;
				depositDetailMap.put(item.getGoodsId(), goodsDeposit);
			} else {
				goodsDeposit.setDepositingNumber(goodsDeposit.getDepositingNumber() + item.getDepositingNumber());
				goodsDeposit.setDepositNumber(goodsDeposit.getDepositingNumber());
			}
			goodsDeposit.setSalesNumber(goodsDeposit.getDepositingNumber());
		}

		depositDetailList.addAll(depositDetailMap.values());
		if (CommonUtils.isNotEmptyForList(depositDetailList)) {
			// Any deposit line requires the shop deposit menu flag to be "true".
			if (!"true".equals(Global.MENUDEPOSIT)) {
				return JSON.toJSONString(JsonResultFactory.error("当前门店未开通商品寄存功能"));
			}
			// Pick type is forced to "0" whenever something is deposited.
			salesInfo.setPickType("0");//强制提货方式
			//寄存商品领取门店类型必选
			if (StringUtils.isNullOrEmpty(salesInfo.getDesShopType())) {
				return JSON.toJSONString(JsonResultFactory.error("商品寄存取货门店类型必选"));
			}
			// Shop type "1", "2" or "3" needs a shop value. Any other type means no restriction
			// and clears the value.
			if ("1".equals(salesInfo.getDesShopType())) {//指定门店类型
				if (StringUtils.isNullOrEmpty(salesInfo.getDesShopValue())) {
					return JSON.toJSONString(JsonResultFactory.error("商品寄存指定门店类型，门店类型必选"));
				}
			} else if ("2".equals(salesInfo.getDesShopType())) {//指定门店
				if (StringUtils.isNullOrEmpty(salesInfo.getDesShopValue())) {
					return JSON.toJSONString(JsonResultFactory.error("商品寄存指定门店，门店必选"));
				}
			} else if ("3".equals(salesInfo.getDesShopType())) {//指定门店分组
				if (StringUtils.isNullOrEmpty(salesInfo.getDesShopValue())) {
					return JSON.toJSONString(JsonResultFactory.error("商品寄存指定门店分组，门店分组必选"));
				}
			} else {//不限制提货门店
				salesInfo.setDesShopValue(null);
			}

			//校验寄存商品的品类限制
			List<String> goodsIds = depositDetailList.stream().map(GoodsSalesDepositDetail::getGoodsId).collect(Collectors.toList());
			String sql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds");
			sql = sql.replace("{0}", buildPlaceholders(goodsIds.size()));
			List<GoodsDetailValue> goodsDetails = DataBaseHelper.queryAll(connH2DB, GoodsDetailValue.class, sql, goodsIds.toArray());
			StringBuilder builder = new StringBuilder();
			//不能寄存的品类
			String limitByKind = Global.getPosProperties("pos.deposit.limitByKind", "");
			for (GoodsDetailValue detailValue : goodsDetails) {
				//按品类编码前缀判断
				if (!StringUtils.isNullOrEmpty(limitByKind)) {
					String[] kindCodeList = limitByKind.split(",");
					for (String code : kindCodeList) {
						// Matches by prefix. Example: with "01,0203" configured, kind "010501" is
						// blocked. Configured codes are not trimmed.
						if (detailValue.getKindCode().indexOf(code, 0) == 0) {
							builder.append("【" + detailValue.getBarCode() + "】" + detailValue.getName() + ",");
							break;
						}
					}
				}
			}
			if (builder.length() > 0) {
				return JSON.toJSONString(JsonResultFactory.error("配置了品类寄存限制，下列商品不支持寄存：" + builder.substring(0, builder.length() - 1)));
			}
		}
		// 有寄存明细时按部分寄存处理
		boolean partDepositFlag = false;
		if (CommonUtils.isNotEmptyForList(depositDetailList)) {
			partDepositFlag = true;
		}

		//按成交金额从小到大排序
		salesGoodsList.sort((o19, o21) -> (int) ((o19.getDealPrice() * o19.getSalesNumber()) - (o21.getDealPrice() * o21.getSalesNumber())));

		//深拷贝商品明细，用于按商品赠券
		List<GoodsSalesDetail> copySalesGoodsList = (List<GoodsSalesDetail>) PosUtils.deepClone(salesGoodsList);


		// 查询序列号对照关系
		List<GoodsSalesDetailExtend> salesDetailExtendList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesDetailExtend.class, "preSalesOrderDetailExt.queryBySalesId", new Object[]{preSalesId});
		// 查询明细扩展信息
		List<PreSalesOrderDetailExtendInfo> salesDetailExtendInfoList = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderDetailExtendInfo.class, "preSalesOrderDetailExtInfo.queryBySalesId", new Object[]{preSalesId});
		// 查询优惠信息
		List<PreSalesOrderPromotionRels> goodsPromotionRels = DataBaseHelper.queryAll(mySqlConn, PreSalesOrderPromotionRels.class, "preSalesOrderPromRels.queryBySalesId", new Object[]{preSalesId});
		List<GoodsSalesPromotionDetail> goodsPromotionDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotionDetail.class, "preSalesOrderPromDetail.queryBySalesId", new Object[]{preSalesId});

		List<GoodsSalesPromotion> goodsSalesPromotionList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "preSalesOrderProm.queryBySalesId", new Object[]{preSalesId});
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
			//设置商品id，来源于商品明细
			String preSalesDetailId = goodsSalesPromotion.getSalesDetailId();
			if (!StringUtils.isNullOrEmpty(preSalesDetailId)) {
				// Runs before the line ids are renamed, so item ids here are still pre-sale detail
				// ids and can match getSalesDetailId().
				salesGoodsList.stream().filter(item -> item.getId().equals(preSalesDetailId)).findFirst().ifPresent(dt -> {
					gpr.setGoodsId(dt.getGoodsId());
					gpr.setIndexId(preSalesDetailId);
				});
			}
			Map<String, List<String>> gpRelMap = gpr.getGpRelMap();
			if (null == gpRelMap) {
				gpRelMap = new HashMap<>();
				gpr.setGpRelMap(gpRelMap);
			}
			List<String> detailIds = goodsPromotionRels.stream().filter(item -> goodsSalesPromotion.getPromotionId().equals(item.getPromotionId())).map(PreSalesOrderPromotionRels::getSalesDetailId).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(detailIds)) {
				gpRelMap.put(goodsSalesPromotion.getPromotionId(), detailIds);
			}
			GoodsPromotionRelationList.add(gpr);
		}


		//先查本地，没有再查mysql
		List<GoodsSalesPay> salesPayList = DataBaseHelper.queryAll(connH2DB, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query", new Object[]{preSalesId});
		if (CollectionUtils.isEmpty(salesPayList)) {
			String dateString = CommonUtils.getSubstringDate(preSalesId);
			if (!StringUtils.isNullOrEmpty(dateString)) {
				salesPayList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query.mysql", new Object[]{preSalesId, dateString, dateString});
			}
			if (CollectionUtils.isEmpty(salesPayList)) {
				salesPayList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPay.class, "goodsSalesPayBySalesNo.query", new Object[]{preSalesId});
			}
		}
		List<GoodsSalesPayDetail> payDetailList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPayDetail.class, "preSalesOrderPayDetail.queryBySalesId", new Object[]{preSalesId});
		// Any promotion in use that fails the end date check rejects the sale with the exception
		// message.
		if (CommonUtils.isNotEmptyForList(GoodsPromotionRelationList)) {
			List<String> collect = GoodsPromotionRelationList.stream().map(GoodsPromotionRelationPojo::getPromotionId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
			try {
				GoodsSalesController.checkedPromEndDate(collect);
			} catch (RuntimeException e) {
				LOG.error("促销校验失败：{}", e);
				return JSON.toJSONString(JsonResultFactory.error("促销校验失败，".concat(e.getMessage())));
			}
		}
		List<GoodsPromotionRelationPojo> relationList = null;
		if (null != GoodsPromotionRelationList && !GoodsPromotionRelationList.isEmpty()) {
			// Deep clone: point calculation sets pointCalculateFlag on these copies. The original
			// GoodsPromotionRelationList, without those flags, goes to sendTicketsByPromotion.
			relationList = (List<GoodsPromotionRelationPojo>) PosUtils.deepClone(GoodsPromotionRelationList);
		}
		GoodsDepositLimit goodsDepositLimit = null;
		boolean checkDepositLimit = false;
		List<GoodsDepositLimitByCode> limitByKinds = new ArrayList<>();
		List<GoodsDepositLimitByCode> limitByBrands = new ArrayList<>();
		//处理存定金商品信息
		for (GoodsSalesDetail salesDetail : salesGoodsList) {
			for (PreSalesOrderDetail preSalesOrderDetail : currentDetailList) {
				if (preSalesOrderDetail.getId().equals(salesDetail.getId())) {
					salesDetail.setDepositNumber(preSalesOrderDetail.getDepositNumber());
					salesDetail.setPickNumber(preSalesOrderDetail.getPickNumber());
				}
			}
			if (null == salesDetail.getPickNumber()) {
				salesDetail.setPickNumber(0l);
			}
			if (salesDetail.getPickNumber() < 0) {
				salesDetail.setPickNumber(0l);
			}
			if (null == salesDetail.getDepositingNumber()) {
				salesDetail.setDepositingNumber(0l);
			}
			if (salesDetail.getDepositingNumber() < 0) {
				salesDetail.setDepositingNumber(0l);
			}
			if (null == salesDetail.getDepositNumber()) {
				salesDetail.setDepositNumber(0l);
			}
			if (salesDetail.getDepositNumber() < 0) {
				salesDetail.setDepositNumber(0l);
			}
		}
		if (partDepositFlag) {
			//校验库存是否充足
			Map<String, Long> sameGoodsMap = new HashMap<>();
			Map<String, Long> sameGoodsPickMap = new HashMap<>();
			for (GoodsSalesDetail salesDetail : salesGoodsList) {
				String goodsId = salesDetail.getGoodsId();
				if (sameGoodsMap.get(goodsId) != null) {
					Long number = sameGoodsMap.get(goodsId);
					number += salesDetail.getSalesNumber();
					// 通过键值将number值相加之后更新到原Map对象当中
					sameGoodsMap.put(goodsId, number);
				} else {
					//统计同品的总销售数量
					sameGoodsMap.put(goodsId, salesDetail.getSalesNumber());
				}
				//统计同品的总提货
				if (sameGoodsPickMap.get(goodsId) != null) {
					Long number = sameGoodsPickMap.get(goodsId);
					number += salesDetail.getPickNumber();
					// 通过键值将number值相加之后更新到原Map对象当中
					sameGoodsPickMap.put(goodsId, number);
				} else {
					sameGoodsPickMap.put(goodsId, salesDetail.getPickNumber());
				}
			}
			StringBuilder numberBuilder = new StringBuilder();
			List<String> depositGoodsIdList = new ArrayList<>();
			for (GoodsSalesDepositDetail depositDetail : depositDetailList) {
				String goodsId = depositDetail.getGoodsId();
				depositGoodsIdList.add(goodsId);
				//寄存数量不能超过同品销售总数
				if (sameGoodsMap.get(goodsId) < depositDetail.getDepositingNumber()) {
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{goodsId});
					return JSON.toJSONString(JsonResultFactory.error(goodsDetail.getName() + "寄存数量不合理，最多寄存：" + sameGoodsMap.get(goodsId)));
				}
				// Stock needed = total sold - depositing - already picked. Example: 10 sold, 4
				// depositing, 3 picked means 3 units must be in stock. Zero or negative needs are
				// not checked.
				long remainingSalesNumber = sameGoodsMap.get(goodsId) - depositDetail.getDepositingNumber();
				Long pickNumber = sameGoodsPickMap.get(goodsId);
				if (null != pickNumber && pickNumber > 0) {
					//减去提货中的数量
					remainingSalesNumber -= pickNumber;
				}

				if (remainingSalesNumber > 0) {
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{goodsId});
					GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);
					if (Global.getPosProperties("negative.stock.flag").equals("false")) {
						if (null != goodInvCtrl) {
							if (!"2".equals(goodInvCtrl.getManageMode())) {  //不是不管控门店
								if (goodInvCtrl.getQuantity() < remainingSalesNumber) {
									// 判断品类是否需要限库存
									boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(), goodsDetail.getKindId(), goodsId);
									if (invCtrlFlag) {
										// 开关开启时提示当前库存数量
										if (!"0".equals(currentUser.getShopStockSwitch())) {
											numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + ")"
													+ ",当前库存数量：" + goodInvCtrl.getQuantity() + ",");
										} else {
											numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + ")"
													+ ",");
										}
									}
								}
							}
						}
					}
				}
			}
			if (numberBuilder.length() > 0) {
				return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
			}
			// 除了寄存商品外，其它商品数量为合并后商品数量，进行判定
			for (Map.Entry<String, Long> entry : sameGoodsMap.entrySet()) {
				if (!depositGoodsIdList.contains(entry.getKey())) {
					String goodsId = entry.getKey();
					// Goods with nothing to deposit need their total sold quantity minus what was
					// already picked.
					long remainingSalesNumber = entry.getValue();
					Long pickNumber = sameGoodsPickMap.get(goodsId);
					if (null != pickNumber && pickNumber > 0) {
						//减去提货中的数量
						remainingSalesNumber -= pickNumber;
					}
					GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[]{goodsId});
					GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsId);

					if (Global.getPosProperties("negative.stock.flag").equals("false")) {
						if (null != goodInvCtrl) {
							if (!"2".equals(goodInvCtrl.getManageMode())) {  //不是不管控门店
								if (goodInvCtrl.getQuantity() < remainingSalesNumber) {
									// 判断品类是否需要限库存
									boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsDetail.getKindCode(), goodsDetail.getKindId(), goodsId);
									if (invCtrlFlag) {
										// 开关开启时提示当前库存数量
										if (!"0".equals(currentUser.getShopStockSwitch())) {
											numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + ")"
													+ ",当前库存数量：" + goodInvCtrl.getQuantity() + ",");
										} else {
											numberBuilder.append(goodsDetail.getBarCode() + "(" + goodsDetail.getName() + ")"
													+ ",");
										}
									}
								}
							}
						}
					}
				}
			}
			if (numberBuilder.length() > 0) {
				return JSON.toJSONString(JsonResultFactory.error("如下商品库存不足：" + numberBuilder.substring(0, numberBuilder.length() - 1)));
			}

			//中包装单位倍数限制
			String mediumUnitMultipleLimitInfo = DepositSalesUtils.mediumUnitMultipleLimit(depositDetailList, "2", salesInfo.getId());
			if (!StringUtils.isNullOrEmpty(mediumUnitMultipleLimitInfo)) {
				return JSON.toJSONString(JsonResultFactory.error(mediumUnitMultipleLimitInfo));
			}
			//门店寄存限额
			goodsDepositLimit = DataBaseHelper.queryOne(mySqlConn, GoodsDepositLimit.class, "goodsDepositLimit.query", new Object[]{currentUser.getOfficeId()});
			//品牌、品类寄存限额
			List<GoodsDepositLimitByCode> goodsDepositLimitByCodeList = DataBaseHelper.queryAll(mySqlConn, GoodsDepositLimitByCode.class, "goodsDepositLimitByCode.query", new Object[]{currentUser.getOfficeId()});
			if (goodsDepositLimitByCodeList != null && goodsDepositLimitByCodeList.size() != 0) {
				for (GoodsDepositLimitByCode item : goodsDepositLimitByCodeList) {
					if ("1".equals(item.getType())) {
						limitByBrands.add(item);
					} else {
						limitByKinds.add(item);
					}
				}
			}
			if (goodsDepositLimit != null && null != (goodsDepositLimit.getMaxMoney())) {
				checkDepositLimit = true;
				// A shop max of 0 forbids deposits outright. A null max means the shop limit is
				// not checked.
				if (goodsDepositLimit.getMaxMoney().longValue() == 0L) {
					return JSON.toJSONString(JsonResultFactory.error("门店寄存最大限额为0，不支持寄存"));
				}
			}
		} else {
			//校验商品信息
			Map<String, List<GoodsSalesDetail>> sumGoodsList = salesGoodsList.stream().filter(v -> !("logistics_goods".equals(v.getGoodsId()))).collect(Collectors.groupingBy(GoodsSalesDetail::getGoodsId));
			Map<String, Long> goodsStockCheckMap = new HashMap<String, Long>();
			for (Map.Entry<String, List<GoodsSalesDetail>> entry : sumGoodsList.entrySet()) {
				GoodsSalesDetail goodsItem = entry.getValue().get(0);
				long count = entry.getValue().stream().mapToLong(GoodsSalesDetail::getSalesNumber).sum();

				GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
				//是否启用负库存限购
				if (Global.getPosProperties("negative.stock.flag").equals("false")) {
					if (null != goodInvCtrl) {
						//判断商品门店是否是负库存销售
						if (!"2".equals(goodInvCtrl.getManageMode())) {
							if (goodInvCtrl.getQuantity() < count) {
								// 判断品类是否需要限库存
								boolean invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsItem.getKindCode(), goodsItem.getKindId(), goodsItem.getGoodsId());
								if (invCtrlFlag) {
									goodsStockCheckMap.put(goodsItem.getBarCode() + "(" + goodsItem.getGoodsName() + ")", goodInvCtrl.getQuantity());
								}
							}
						}
					}
				}
			}
			if (!goodsStockCheckMap.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				if (!"0".equals(currentUser.getShopStockSwitch())) {
					goodsStockCheckMap.forEach((goodsName, quantity) -> {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(goodsName + "库存不足,当前库存数量：" + quantity);
					});
					return JSON.toJSONString(JsonResultFactory.error(sb.toString()));
				} else {
					goodsStockCheckMap.forEach((goodsName, quantity) -> {
						if (sb.length() > 0) {
							sb.append("、");
						}
						sb.append(goodsName);
					});
					return JSON.toJSONString(JsonResultFactory.error("[" + sb.toString() + "]库存不足。"));
				}
			}
		}



		Long depositAmount = 0l;//寄存金额
		Map<String, Long> brandLimitMap = new HashMap<>(); //品牌下寄存累计金额表
		Map<String, Long> kindLimitMap = new HashMap<>(); //品类下寄存累计金额表
		//品类编码截取长度 = 层级 * 2
		SysParam param = DataBaseHelper.queryOne(mySqlConn, SysParam.class, "sysParamItemValue.query", new Object[]{"pos.depositKindLimit.level"});
		String kindCodeStr = param.getItemValue();
		kindCodeStr = StringUtils.isNullOrEmpty(kindCodeStr) ? "1" : kindCodeStr;
		// Kind codes are cut to level * 2 characters. Level "2" gives 4, so code "010305"
		// accumulates under "0103". An empty value means level 1, that is 2 characters. The
		// parameter query must return a row, since param is read directly.
		int kindCodeLength = Integer.parseInt(kindCodeStr) * 2;
		List<GoodsDepositLimitByCode> updateLimitByCode = new ArrayList<>();

		// ----------保存销售单-------------
		List<Object> salesArgsList = new ArrayList<Object>();
		salesInfo.setSalesdepartId(currentUser.getOfficeId());

		if (Global.networkCheck() && null == mySqlConn) {
			mySqlConn = DataBaseHelper.getMysqlConn();
		}

		salesArgsList.add(salesNo);        // ID(salesNo)
		salesArgsList.add(salesNo);        // 登记单号
		salesArgsList.add(preSalesId); // 外部订单号
		salesArgsList.add(salesInfo.getExField10());
		salesArgsList.add(date);        // 开单日期
		salesArgsList.add(currentUser.getOfficeId());        // 门店
		salesArgsList.add(salesInfo.getSalesType());        // 销售类型
		salesArgsList.add(salesInfo.getMemberId());        // MemberId 会员id
		String superMemberStatus = msMember.getExField13();   //超级会员状态
		String superMemberId = msMember.getExField12(); //关联超级会员卡号
		// The super member card is kept only when exField13 equals "effective", ignoring case, and
		// exField12 is non-empty. Otherwise an empty string is stored.
		if (StringUtils.isNullOrEmpty(superMemberStatus) || !superMemberStatus.equalsIgnoreCase("effective") || StringUtils.isNullOrEmpty(superMemberId)) {
			superMemberId = "";
		}
		salesArgsList.add(superMemberId);            // 关联超级会员卡号
		salesArgsList.add(null);
		salesArgsList.add(currentUser.getId());        // 收银员
		salesArgsList.add(salesInfo.getGuideId());        // 导购员
		salesArgsList.add(Global.getMachineId());                // 机器id
		salesArgsList.add(salesInfo.getDuePay());        // 应收金额
		salesArgsList.add(salesInfo.getRealPay());        // 实收金额
		salesArgsList.add(salesInfo.getDiscount());        // 折扣
		salesArgsList.add(salesInfo.getRealPay());
		salesArgsList.add(0L);    // 定金
		salesArgsList.add(salesInfo.getGainsLoss());
		salesArgsList.add(null);
		salesArgsList.add(Global.getContext("cycleId"));        // 班次周期
		salesArgsList.add("1");

		salesArgsList.add(salesInfo.getPayStatus());    // 支付状态
		salesArgsList.add("POS");    // 来源
		salesArgsList.add(salesInfo.getAdjust());// 调整

		salesArgsList.add(salesInfo.getGoodsAmount());// 商品总金额
		salesArgsList.add(salesInfo.getExField1());// 扩展字段1
		salesArgsList.add(currentUser.getId());   //创建人
		salesArgsList.add(date);   //创建时间
		salesArgsList.add(currentUser.getId());   //更新人
		salesArgsList.add(date);   //更新时间
		salesArgsList.add(salesInfo.getRemarks());   //备注
		salesArgsList.add("0");   //删除标志
		salesArgsList.add(salesInfo.getExField8());
		salesArgsList.add(salesInfo.getExField9());
		salesArgsList.add(salesInfo.getExField3());
		salesArgsList.add(salesInfo.getExField7());
		salesArgsList.add(salesInfo.getExField11());
		salesArgsList.add("preActivitySales");//此单据销售类型
		salesArgsList.add(null);
		salesArgsList.add(null);
		if (StringUtils.isNullOrEmpty(salesInfo.getExField4())) {
			salesArgsList.add(null);
		} else {
			salesArgsList.add(salesInfo.getExField4());
		}
		salesArgsList.add(null);
		salesArgsList.add(msMember.getLevelId());   //会员级别id
		DataBaseHelper.save(connH2DB, "goodssales.exField11.insert", salesArgsList.toArray());


		// 部分寄存时写入寄存单
		if (partDepositFlag) {
			if (null == mySqlConn) {
				mySqlConn = DataBaseHelper.getMysqlConn();
			}
			// Indexes are positions in the goodssales argument list built above: 13 due pay, 14
			// and 16 real pay, 21 the "1" flag, 22 pay status, 23 source, 24 adjust, 25 goods
			// amount. The deposit row zeroes the money slots and puts DEPOSIT in the source and
			// adjust slots.
			salesArgsList.set(21, "0");
			salesArgsList.set(22, salesInfo.getPayStatus());
			List<Object> depositArgsList = new ArrayList<>();
			// depositArgsList is the same list object as salesArgsList, not a copy. Every set, add
			// and remove below also changes salesArgsList. The goodssales row was already written
			// above, so only later reads of salesArgsList see the deposit values.
			depositArgsList = salesArgsList;
			depositArgsList.set(13, 0);
			depositArgsList.set(14, 0);
			depositArgsList.set(16, 0);
			depositArgsList.set(23, "DEPOSIT");
			depositArgsList.set(24, "DEPOSIT");
			depositArgsList.set(25, null);

			//部分存定金加寄存取货门店信息
			//提货方式
			depositArgsList.add(salesInfo.getPickType());
			String desShopType = salesInfo.getDesShopType();
			//指定门店类型
			depositArgsList.add(desShopType);
			//寄存取货门店类型 门店
			if ("2".equals(desShopType) || "1".equals(desShopType) || "3".equals(desShopType)) {
				//门店值
				depositArgsList.add(salesInfo.getDesShopValue());
			} else {
				depositArgsList.add(null);
			}
			//去掉寄存单不需要的字段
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
			depositArgsList.add("POS");
			DataBaseHelper.save(mySqlConn, "goodsdeposit.insert", depositArgsList.toArray());
		}


		Long allDetailMoney = 0l;//商品总金额
		Long superPriceTotal = 0l;

		//预售详情ID和销售业务详情ID  关联表
		Map<String, String> detailIdMap = new HashMap<>();
		// Renames each line from its pre-sale detail id to a new SD_SEQ id and keeps the pre-sale
		// id in detailId and indexId. detailIdMap maps pre-sale id to new id. Every later insert
		// uses it to repoint promotions, relations, ticket shares, pay details and extension rows.
		// An id with no matching line maps to null.
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			String preDetailId = goodsItem.getId();
			//商品销售id
			String detailId = SequeneceHelper.getSequenece("SD_SEQ", "D", connH2DB);
			goodsItem.setDetailId(preDetailId);
			goodsItem.setIndexId(preDetailId);
			goodsItem.setId(detailId);
			goodsItem.setSalesNo(salesNo);
			goodsItem.setSalesId(salesNo);
			detailIdMap.put(preDetailId, detailId);
		}
		//原收款id和新收款id的关联表
		Map<String, String> paySeqMap = new HashMap<>();
		// Each payment gets a new id, "P" plus a snowflake number. The old id is kept in exField8
		// and the pre-sale id in exField9. paySeqMap lets the pay details below point at the new
		// id.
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
			goodsSalesPayDetail.setPayId(paySeqMap.get(goodsSalesPayDetail.getPayId()));
			//为了分摊
			goodsSalesPayDetail.setInfo2(detailIdMap.get(goodsSalesPayDetail.getInfo2()));
			// A pay detail whose payId was not among the loaded payments maps to null and rejects
			// the sale. This return comes after the goodssales and goodsdeposit inserts and before
			// any commit in this method.
			if (StringUtils.isNullOrEmpty(goodsSalesPayDetail.getPayId())) {
				LOG.error("预售支付详情没有找到匹配的支付记录。");
				return JSON.toJSONString(JsonResultFactory.error("支付信息异常"));
			}
		}
		String usePosPointLimit = "false";
		// 判断是否启动pos积分限制配置
		String itemKey = "use.pos.point.limit";
		//查询数据信息
		SysParam multiParam = DataBaseHelper.queryOne(connH2DB, SysParam.class, "sysParamItemValue.queryOne", new Object[]{itemKey});
		if (null != multiParam) {
			usePosPointLimit = multiParam.getItemValue();
		}
		List<GoodsPromotionRelationPojo> autoPromotionList = new ArrayList<>();
		List<MsShopLoyaltyRuleAstrict> ruleAstrictList = null;
		// 线上订单不按积分规则计算
		if ((StringUtils.isNullOrEmpty(salesInfo.getExField4())) || (!"1".equals(salesInfo.getExField4()) && !"10".equals(salesInfo.getExField4()))) {
			if (!"false".equals(usePosPointLimit)) {
				// Rules are cached in the global context. An empty list is cached too, so later
				// sales do not query again.
				if (null != Global.getContext("loyaltyRuleAstrict", null)) {
					ruleAstrictList = (List<MsShopLoyaltyRuleAstrict>) Global.getContext("loyaltyRuleAstrict");
				} else {
					// 先查本地积分规则，没有再查mysql
					ruleAstrictList = DataBaseHelper.queryAll(connH2DB, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query", new Object[0]);
					if (CommonUtils.isEmptyForList(ruleAstrictList)) {
						ruleAstrictList = DataBaseHelper.queryAll(mySqlConn, MsShopLoyaltyRuleAstrict.class, "msShopLoyaltyRuleAstrict.query", new Object[0]);
					}
					if (null == ruleAstrictList) {
						ruleAstrictList = new ArrayList<>();
					}
					Global.putContex("loyaltyRuleAstrict", ruleAstrictList);
				}
				List<String> promotionIds = new ArrayList<>(); // 去重
				if (CommonUtils.isNotEmptyForList(relationList)) {
					for (GoodsPromotionRelationPojo relationPojo : relationList) {
						if (!StringUtils.isNullOrEmpty(relationPojo.getPromotionId()) && !promotionIds.contains(relationPojo.getPromotionId())) {
							promotionIds.add(relationPojo.getPromotionId());
						}
					}
				}
				if (CommonUtils.isNotEmptyForList(autoPromotionList)) {
					for (GoodsPromotionRelationPojo autoPromotion : autoPromotionList) {
						if (!StringUtils.isNullOrEmpty(autoPromotion.getPromotionId()) && !promotionIds.contains(autoPromotion.getPromotionId())) {
							promotionIds.add(autoPromotion.getPromotionId());
						}
					}
				}
				if (promotionIds.size() > 0) {
					// 逐个从本地查询促销
					for (String promotionId : promotionIds) {
						GoodsPromotionBase base = DataBaseHelper.queryOne(connH2DB, GoodsPromotionBase.class, "GoodsPromotionBase.query", new Object[]{promotionId});
						// 找到对应的promotionId，将参与规则计算的标志设置到列表中去
						if (null != base) {
							if (CommonUtils.isNotEmptyForList(relationList)) {
								for (GoodsPromotionRelationPojo relationPojo : relationList) {
									if (promotionId.equals(relationPojo.getPromotionId())) {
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
		}

		// 查询分摊优惠明细
		List<GoodsSalesPromotionDetail> promotionDetailList = new ArrayList<GoodsSalesPromotionDetail>();
		Map<String, GoodsTicket> ticketClassMap = null;
		if (!"false".equals(usePosPointLimit)) {
			if (CommonUtils.isNotEmptyForList(goodsPromotionDetailList)) {
				// 商品列表中使用的劵list获取
				String ticketIds = salesGoodsList.stream().map(GoodsSalesDetail::getTicketId).filter(Objects::nonNull).map(PreSalesOrderUtils::quoteLiteral).collect(Collectors.joining(","));
				//券不能为 null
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
		}

		// ----------保存销售详情-------------
		List<GoodsSalesDepositDetail> detailList = new ArrayList<>();
		for (GoodsSalesDetail goodsItem : salesGoodsList) {
			if ("logistics_goods".equals(goodsItem.getGoodsId())) {
				continue;
			}
			//单价*数量
			allDetailMoney += (goodsItem.getDealPrice() * goodsItem.getSalesNumber());
			List<Object> saleDetailsList = new ArrayList<Object>();
			String detailId = goodsItem.getId();
			saleDetailsList.add(detailId); // 明细id
			saleDetailsList.add(salesNo); // 销售单id
			saleDetailsList.add(salesNo); // 登记单号
			saleDetailsList.add(null);

			saleDetailsList.add(null);
			saleDetailsList.add(goodsItem.getBarCode()); // 商品条码

			saleDetailsList.add(goodsItem.getGoodsId()); // 商品id

			// A line with an empty goods id rejects the sale, even though earlier lines may
			// already have been inserted.
			if (!(null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals(""))) {
				// 归属导购和开发导购
				saleDetailsList.add(salesInfo.getBelongGuiderId());
				saleDetailsList.add(salesInfo.getDevelopGuiderId());

				if (null != goodsItem.getSuperSalesPrice()) {
					saleDetailsList.add("true");
					superPriceTotal += goodsItem.getDealPrice() * goodsItem.getSalesNumber();
				} else {
					saleDetailsList.add(null);
				}
				saleDetailsList.add(goodsItem.getSuperSalesPrice());
				saleDetailsList.add(goodsItem.getSalesPrice()); // 售价
				saleDetailsList.add(goodsItem.getPayPrice()); // 折扣价
				saleDetailsList.add(goodsItem.getDealPrice()); // 成交价
				saleDetailsList.add(goodsItem.getSalesNumber()); // 销售数量
				saleDetailsList.add(goodsItem.getGuideId()); // 导购员
				saleDetailsList.add(goodsItem.getExField2()); // 扩展字段2
				saleDetailsList.add(goodsItem.getExField3()); // 扩展字段3
				if (StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
					saleDetailsList.add(null);
				} else {
					// 线上订单不计算积分
					if (!StringUtils.isNullOrEmpty(salesInfo.getExField4()) && ("1".equals(salesInfo.getExField4()) || "10".equals(salesInfo.getExField4()))) {
						saleDetailsList.add(null);
					} else {
						long points = 0;
						// With the limit off, points = deal price × quantity × calPoints
						// multiplier, truncated to long. Example: 1999 × 2 × 1.5 = 5997. With the
						// limit on, points come from calMemberPoints only when the network is up.
						// Otherwise 0 is written and an error is logged.
						if ("false".equals(usePosPointLimit)) {
							// 计算积分
							if (null == mySqlConn && Global.networkCheck()) {
								mySqlConn = DataBaseHelper.getMysqlConn();
							}
							// 成交价 * 数量 * 积分倍数
							points = (long) (goodsItem.getDealPrice() * goodsItem.getSalesNumber() * GoodsBaseUtils.calPoints(salesInfo.getMemberId(),
									goodsItem.getGoodsId(), connH2DB, mySqlConn, superMemberId));
						} else {
							if (Global.networkCheck()) {
								if (null == mySqlConn) {
									mySqlConn = DataBaseHelper.getMysqlConn();
								}
								points = (long) GoodsBaseUtils.calMemberPoints(salesInfo.getMemberId(), goodsItem.getGoodsId(), connH2DB, mySqlConn, detailId, payDetailList,
										relationList, ruleAstrictList, autoPromotionList, goodsItem.getIndexId(), ticketClassMap, promotionDetailList, superMemberId);
							} else {
								LOG.error("没有网络，不计算积分");
							}
						}
						curPoints += points;//当前总积分
						saleDetailsList.add(points);
					}
				}
				saleDetailsList.add(goodsItem.getExField5()); // 扩展字段5
				saleDetailsList.add(goodsItem.getIspromotion());
				String promotionFlag = goodsItem.getPromotionFlag();
				// "1" is stored as "TRUE" and "0" as "FALSE". Any other value is stored as it is.
				if ("1".equals(promotionFlag)) {
					promotionFlag = "TRUE";
				} else if ("0".equals(promotionFlag)) {
					promotionFlag = "FALSE";
				}
				saleDetailsList.add(promotionFlag);

				saleDetailsList.add(null);
				saleDetailsList.add(null);
				saleDetailsList.add(0);
				saleDetailsList.add("1");
				saleDetailsList.add(goodsItem.getTicketId());
				saleDetailsList.add(goodsItem.getProFlag());
				saleDetailsList.add(goodsItem.getDisFlag());
				saleDetailsList.add(Long.valueOf(goodsItem.getDisValue()));
				saleDetailsList.add(goodsItem.getExField6()); // 扩展字段6
				saleDetailsList.add(goodsItem.getExField7()); // 扩展字段7
				saleDetailsList.add(currentUser.getId());   //创建人
				saleDetailsList.add(date);   //创建时间
				saleDetailsList.add(currentUser.getId());   //更新人
				saleDetailsList.add(date);   //更新时间
				saleDetailsList.add(goodsItem.getRemarks());   //备注
				saleDetailsList.add("0");   //删除标志
				saleDetailsList.add(null);
				saleDetailsList.add(goodsItem.getExField14());
				saleDetailsList.add(goodsItem.getPurchasePrice());
				saleDetailsList.add(goodsItem.getExField16());
				saleDetailsList.add(goodsItem.getExField17());
				saleDetailsList.add(goodsItem.getExField15());
				if (!StringUtils.isNullOrEmpty(goodsItem.getDetailId())) {
					saleDetailsList.add(goodsItem.getDetailId());  //来源详情id
				} else {
					saleDetailsList.add(null);
				}
				saleDetailsList.add(goodsItem.getExField19());
				saleDetailsList.add(goodsItem.getExField20());
				DataBaseHelper.save(connH2DB, "goodsalesdetailsZDis.insert", saleDetailsList.toArray());

				//部分存定金这里会用到明细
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
					// Index 9 of saleDetailsList is the super-price flag ("true" or null). Index
					// 20 is ispromotion. null stays null instead of becoming the text "null".
					if (saleDetailsList.get(9) == null) {
						isSuperSalesStr = null;
					} else {
						isSuperSalesStr = saleDetailsList.get(9) + "";
					}
					String isPromotionStr = "";
					if (saleDetailsList.get(20) == null) {
						isPromotionStr = null;
					} else {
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
					// Discount type "C" marks a line with shared promotion ("1") or an automatic
					// discount.
					if (null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare()) || GoodsBaseUtils.isAutoDisFlag(goodsItem)) {
						discountType = "C";
					}
					item.setProFlag(discountType);
					item.setDisFlag(goodsItem.getManualDiscount());
					item.setDisValue(goodsItem.getDisValue());
					detailList.add(item);
				}

			} else {
				return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
			}
		}

		if (partDepositFlag) {
			Long updateDealPrice = 0l;
			List<GoodsSalesDepositDetail> partDepositDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, false);
			List<GoodsSalesDepositDetail> updateStockDetail = DepositSalesUtils.createPartDepositDetail(depositDetailList, detailList, true);

			for (GoodsSalesDepositDetail item : partDepositDetail) {
				//保存寄存明细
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
				list.add(item.getProFlag()); //自动折扣标志
				list.add(item.getDisFlag());//手工折扣标志
				list.add(Long.valueOf(item.getDisValue()));  //手工折扣值
				list.add(currentUser.getId());   //创建人
				list.add(date);   //创建时间
				list.add(currentUser.getId());   //更新人
				list.add(date);   //更新时间
				list.add(null);   //备注
				list.add("0");   //删除标志
				list.add(item.getDepositNumber() + "");
				LOG.error("销售时部分寄存的明细 :{}", JSON.toJSONString(list));
				DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", list.toArray());
				// Deposit value = deal price × deposit number. Example: 1500 × 4 = 6000, added to
				// the brand and kind totals.
				Long currentMoney = item.getDealPrice() * item.getDepositNumber();
				updateDealPrice = updateDealPrice + currentMoney;

				// 按品牌累计寄存金额
				String brandCode = null;
				// A goods with no brand or kind found throws an Exception instead of returning an
				// error JSON.
				if (StringUtils.isNullOrEmpty(item.getBrandCode())) {
					GoodsBrand brandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandCode.query", new Object[]{item.getGoodsId()});
					if (null != brandInfo) {
						brandCode = brandInfo.getCode();
					} else {
						throw new Exception("未找到商品的品牌信息");
					}
				} else {
					brandCode = item.getBrandCode();
				}
				if (brandLimitMap.get(brandCode) != null) {
					long beforeMoney = brandLimitMap.get(brandCode);
					brandLimitMap.put(brandCode, currentMoney + beforeMoney);
				} else {
					brandLimitMap.put(brandCode, currentMoney);
				}

				//处理品类相关
				String kindCode = null;
				if (StringUtils.isNullOrEmpty(item.getKindCode())) {
					GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindCode.query", new Object[]{item.getGoodsId()});
					if (null != KindInfo) {
						kindCode = KindInfo.getCode();
					} else {
						throw new Exception("未找到商品的品类信息");
					}
				} else {
					kindCode = item.getKindCode();
				}
				// Kind codes shorter than kindCodeLength are not added to kindLimitMap, so no kind
				// limit is checked for those goods.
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
			int updateResult = 0;
			updateResult = DataBaseHelper.update(mySqlConn, "GoodsSalesDepositDealPrice.update",
					updateDealPrice, updateDealPrice, updateDealPrice,
					"DEPOSIT", "DEPOSIT",
					salesNo);
			// The deposit order row must exist under salesNo, otherwise the sale is rejected.
			if (updateResult <= 0) {
				LOG.error("部分寄存更新 寄存单的寄存金额失败");
				return JSON.toJSONString(JsonResultFactory.error("部分寄存更新 寄存单的寄存金额和状态失败"));
			}

			//门店限额 如果有
			if (checkDepositLimit) {
				depositAmount = updateDealPrice;

				// Passes while the deposit amount exceeds the remaining shop balance by at most
				// 100 stored money units. Example: balance 5000 with deposit 5100 passes, 5101 is
				// rejected. The balance is shown divided by Global.getMoneyScale(), rounded
				// half-up to two decimals. goodsDepositLimit is non-null here because
				// checkDepositLimit is only set when it was loaded.
				if (depositAmount - goodsDepositLimit.getBanlanceMoney() > 100) {
					return JSON.toJSONString(JsonResultFactory.error("已超出门店寄存最大限额，剩余可寄存金额为:" + (new BigDecimal(goodsDepositLimit.getBanlanceMoney()).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)) + "元"));
				}
			}

			//品牌限额
			if (limitByBrands != null && limitByBrands.size() != 0) {
				for (GoodsDepositLimitByCode item : limitByBrands) {
					for (Map.Entry<String, Long> entry : brandLimitMap.entrySet()) {
						if (item.getLimitCode().equals(entry.getKey())) {
							long banlanceMoney = item.getBanlanceMoney();
							long hasDepositMoney = item.getHasDepositeMoney();
							long currentMoney = entry.getValue();
							// A max of 0 forbids deposits for that brand. Like the balance check,
							// it applies only to brands present in this sale.
							if (null != item.getMaxMoney() && item.getMaxMoney().longValue() == 0L) {
								GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query", new Object[]{item.getLimitCode()});
								return JSON.toJSONString(JsonResultFactory.error(BrandInfo.getBrandName() + "品牌 的寄存最大限额为0，不支持寄存"));
							}
							// Same 100-unit tolerance as the shop limit. It is checked only for
							// brands that appear in this sale's deposit lines.
							if (currentMoney - banlanceMoney > 100) {
								GoodsBrand BrandInfo = DataBaseHelper.queryOne(connH2DB, GoodsBrand.class, "goodsBrandInfoByCode.query", new Object[]{item.getLimitCode()});
								return JSON.toJSONString(JsonResultFactory.error("已超出 " + BrandInfo.getBrandName() + "品牌 的寄存最大限额，剩余可寄存金额为:" + (new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)) + "元"));
							}

							GoodsDepositLimitByCode tempItem = new GoodsDepositLimitByCode();
							// commons-beanutils copyProperties takes the destination first. The
							// copy carries the new balances, so the loaded limit rows stay as
							// read. Example: balance 10000, deposited 2000, current 3000 gives
							// balance 7000 and deposited 5000. These copies are applied only at
							// the end by subGoodsDepositLimitByCode.
							BeanUtils.copyProperties(tempItem, item);
							tempItem.setBanlanceMoney(banlanceMoney - currentMoney);
							tempItem.setHasDepositeMoney(hasDepositMoney + currentMoney);
							updateLimitByCode.add(tempItem);
						}
					}
				}
			}
			//品类限额 同上
			if (limitByKinds != null && limitByKinds.size() != 0) {
				for (GoodsDepositLimitByCode item : limitByKinds) {
					for (Map.Entry<String, Long> entry : kindLimitMap.entrySet()) {
						if (item.getLimitCode().equals(entry.getKey())) {
							long banlanceMoney = item.getBanlanceMoney();
							long hasDepositMoney = item.getHasDepositeMoney();
							long currentMoney = entry.getValue();
							if (null != item.getMaxMoney() && item.getMaxMoney().longValue() == 0L) {
								GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query", new Object[]{item.getLimitCode()});
								return JSON.toJSONString(JsonResultFactory.error(KindInfo.getKindName() + "品类 的寄存最大限额为0，不支持寄存"));
							}
							if (currentMoney - banlanceMoney > 100) {
								GoodsKind KindInfo = DataBaseHelper.queryOne(connH2DB, GoodsKind.class, "goodsKindInfoByCode.query", new Object[]{item.getLimitCode()});
								return JSON.toJSONString(JsonResultFactory.error("已超出 " + KindInfo.getKindName() + "品类 的寄存最大限额，剩余可寄存金额为:" + (new BigDecimal(banlanceMoney).divide(new BigDecimal(Global.getMoneyScale())).setScale(2, BigDecimal.ROUND_HALF_UP)) + "元"));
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
			//需要更新库存表
			if (updateStockDetail.size() > 0) {
				for (GoodsSalesDepositDetail item : updateStockDetail) {
					GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, item.getGoodsId(), currentUser.getOfficeId(), item.getSalesNumber());
				}
			}
		}
		boolean flag = true;
		if (null != preSalesActivity) {
			// Promotion tickets are not sent when the activity's send ticket mode is "pre_sales".
			// With no activity they are sent.
			flag = !"pre_sales".equals(preSalesActivity.getSendTicketMode());
		}
		List<GoodsTicket> promotionSendTicketList = new ArrayList<>();
		//---------- 促销送劵 ---------
		if (!StringUtils.isNullOrEmpty(salesInfo.getMemberId()) && (GoodsPromotionRelationList != null && !GoodsPromotionRelationList.isEmpty()) && flag) {
			// Failures here are only logged, and the sale goes on without promotion tickets.
			try {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				// 按促销发券
				List<GoodsTicket> sendTicketList = GoodsTicketService.sendTicketsByPromotion(mySqlConn,
						connH2DB, salesNo, salesInfo.getMemberId(), currentUser.getOfficeId(), GoodsPromotionRelationList,
						salesInfo.getRealPay(), false, salesGoodsList);
				if (CommonUtils.isNotEmptyForList(sendTicketList)) {
					promotionSendTicketList.addAll(sendTicketList);
				}

				GoodsTicketSynPrmUtils.addTicket(sendTicketList);
			} catch (Exception e) {
				LOG.error("赠券失败！", e);
			}
		}

		// 校验提前享赠券的使用
		List<String> usedTicketIds = salesGoodsList.stream().map(it -> it.getTicketId()).filter(Objects::nonNull).distinct().collect(Collectors.toList());
		if (!usedTicketIds.isEmpty()) {
			String sql = DataBaseHelper.getSql("queryGoodsTicketByIds.query");
			sql = sql.replace("{0}", buildPlaceholders(usedTicketIds.size()));
			List<GoodsTicket> goodsTicketList = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, sql, usedTicketIds.toArray());
			if (CommonUtils.isNotEmptyForList(goodsTicketList)) {
				List<String> preTicketIds = goodsTicketList.stream().filter(it -> "pre_promotion".equals(it.getSource())).map(it -> it.getId()).collect(Collectors.toList());
				if (!preTicketIds.isEmpty()) {
					sql = DataBaseHelper.getSql("GoodsTicket.useTicketChecked");
					sql = sql.replace("{0}", buildPlaceholders(preTicketIds.size()));
					List<GoodsTicket> goodsTickets = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, sql, preTicketIds.toArray());
					if (null == goodsTickets) {
						goodsTickets = new ArrayList<>();
					}
					StringJoiner joiner = new StringJoiner(",");
					for (GoodsTicket goodsTicket : goodsTicketList) {
						if (!"pre_promotion".equals(goodsTicket.getSource())) {
							continue;
						}
						long count = goodsTickets.stream().filter(it -> it.getId().equals(goodsTicket.getId())).count();
						if (count <= 0) {
							joiner.add(goodsTicket.getSendSalesId());
						}
					}
					if (!StringUtils.isNullOrEmpty(joiner.toString())) {
						return JSON.toJSONString(JsonResultFactory.error("出单失败，使用的优惠券，对应的赠券提前享订单未出单：" + joiner.toString()));
					}
				}
			}
		}

		// 促销充值记录
		List<GoodsSalesPromotionAcctBook> promotionAcctBookList = sendAcctBookByPromtion(mySqlConn, relationList);

		// ------------保存促销-----------------
		if (CollectionUtils.isNotEmpty(goodsSalesPromotionList)) {
			for (GoodsSalesPromotion goodsSalesPromotion : goodsSalesPromotionList) {
				List<Object> goodsPromotionArgList = new ArrayList<>();
				String seqId = Global.getMachineId() + PosUtils.getSequence(5);
				goodsPromotionArgList.add(seqId);       // ID
				goodsPromotionArgList.add(salesNo);      //销售单ID
				goodsPromotionArgList.add(goodsSalesPromotion.getPromotionShare());       // 优惠分摊标记
				String preSalesDetailId = goodsSalesPromotion.getSalesDetailId();
				if (!StringUtils.isNullOrEmpty(preSalesDetailId)) {
					goodsPromotionArgList.add(detailIdMap.get(preSalesDetailId));
				} else {
					goodsPromotionArgList.add(null);
				}
				goodsPromotionArgList.add(goodsSalesPromotion.getPromotionId());      // 促销标识
				goodsPromotionArgList.add(goodsSalesPromotion.getSalesPrice());     // 销售价
				goodsPromotionArgList.add(goodsSalesPromotion.getDealPrice());     // 成交价
				// Settle flag "S" is stored as "SD". For "C", the send number comes from
				// relationList, which is non-null here because a non-empty goodsSalesPromotionList
				// always produced a cloned relation list.
				if ("S".equals(goodsSalesPromotion.getSettleFlag())) {
					goodsPromotionArgList.add("SD");
				} else {
					goodsPromotionArgList.add(goodsSalesPromotion.getSettleFlag());         // 促销结算标记
				}
				if ("C".equals(goodsSalesPromotion.getSettleFlag())) {
					GoodsPromotionRelationPojo rela = relationList.stream().filter(item -> item.getPromotionId().equals(goodsSalesPromotion.getPromotionId())).findFirst().orElse(null);
					if (rela != null) {
						goodsPromotionArgList.add(rela.getSendNum());
					} else {
						goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());
					}
				} else {
					goodsPromotionArgList.add(goodsSalesPromotion.getSalesNumber());        // 促销数量
				}
				goodsPromotionArgList.add(goodsSalesPromotion.getMemberId()); // 关联会员id
				goodsPromotionArgList.add(currentUser.getId());          // 创建人
				goodsPromotionArgList.add(Global.getCurDateTime());        // 创建时间
				goodsPromotionArgList.add(currentUser.getId());          // 更新人
				goodsPromotionArgList.add(Global.getCurDateTime());        // 更新时间
				goodsPromotionArgList.add(goodsSalesPromotion.getRemarks());                    // 备注信息
				goodsPromotionArgList.add("0");    // 删除标志

				CommonUtils.logPromotionAndTicket("GoodsSaleSPromotion.insert", goodsPromotionArgList);
				DataBaseHelper.save(connH2DB, "GoodsSaleSPromotion.insert", goodsPromotionArgList.toArray());
			}
		}

		// ------------保存促销关联-----------------
		if (CollectionUtils.isNotEmpty(goodsPromotionRels)) {
			for (PreSalesOrderPromotionRels goodsPromotionRel : goodsPromotionRels) {
				List<Object> goodsPromotionRelsArgList = new ArrayList<>();
				String seqId = Global.getMachineId() + PosUtils.getSequence(5);
				goodsPromotionRelsArgList.add(seqId);       // ID
				goodsPromotionRelsArgList.add(salesNo);           // 销售单ID
				goodsPromotionRelsArgList.add(salesNo);           // 登记单号

				goodsPromotionRelsArgList.add(currentUser.getOfficeId());          // 门店
				String preSalesDetailId = goodsPromotionRel.getSalesDetailId();
				goodsPromotionRelsArgList.add(detailIdMap.get(preSalesDetailId));          // 销售明细ID
				goodsPromotionRelsArgList.add(goodsPromotionRel.getPromotionId());      // 促销标识
				goodsPromotionRelsArgList.add(goodsPromotionRel.getGoodsId());            // 商品id
				goodsPromotionRelsArgList.add(goodsPromotionRel.getSalesPrice());     // 销售价
				goodsPromotionRelsArgList.add(goodsPromotionRel.getPayPrice());
				goodsPromotionRelsArgList.add(goodsPromotionRel.getDealPrice());    // 成交价
				goodsPromotionRelsArgList.add(goodsPromotionRel.getSalesNumber());        // 促销数量
				goodsPromotionRelsArgList.add(goodsPromotionRel.getInstockPrice());           // 成本金额
				goodsPromotionRelsArgList.add(goodsPromotionRel.getGoodsProfit());     // 商品毛利
				goodsPromotionRelsArgList.add(goodsPromotionRel.getProviderId());                 // 供应商编号

				goodsPromotionRelsArgList.add(Global.getCurDateTime());
				goodsPromotionRelsArgList.add(currentUser.getId());          // 创建人

				goodsPromotionRelsArgList.add(Global.getCurDateTime());        // 创建时间
				goodsPromotionRelsArgList.add(currentUser.getId());          // 更新人
				goodsPromotionRelsArgList.add(Global.getCurDateTime());        // 更新时间

				goodsPromotionRelsArgList.add("0");                // 删除标志
				goodsPromotionRelsArgList.add(goodsPromotionRel.getExField1());
				CommonUtils.logPromotionAndTicket("GoodsSaleSPromotionRels.insert", goodsPromotionRelsArgList);
				DataBaseHelper.save(connH2DB, "GoodsSaleSPromotionRels.insert", goodsPromotionRelsArgList.toArray());
			}
		}

		//每笔销售的优惠券分摊
		if (CollectionUtils.isNotEmpty(goodsPromotionDetailList)) {
			List<Object[]> ticketRecordList = new ArrayList<Object[]>();
			for (GoodsSalesPromotionDetail salesPromDetail : goodsPromotionDetailList) {
				// The 19 values follow the column order of the ticket share insert.
				Object[] recordParam = new Object[19];
				String seqId = Global.getMachineId() + SnowIdUtils.uniqueLong();
				recordParam[0] = seqId;                   // ID 主键
				recordParam[1] = salesNo;                   // 登记单号
				recordParam[2] = salesNo;
				recordParam[3] = currentUser.getOfficeId();
				recordParam[4] = "ticket";
				recordParam[5] = detailIdMap.get(salesPromDetail.getSalesDetailId());       // 销售明细ID
				recordParam[6] = null;
				recordParam[7] = salesPromDetail.getTicketId();       // 券ID
				recordParam[8] = salesPromDetail.getGoodsId();
				recordParam[9] = salesPromDetail.getSalesPrice();
				recordParam[10] = salesPromDetail.getDealPrice();
				recordParam[11] = salesPromDetail.getSalesNumber();
				recordParam[12] = detailIdMap.get(salesPromDetail.getShareDetailId());
				recordParam[13] = salesPromDetail.getShareMoney();
				recordParam[14] = currentUser.getId();   //创建人
				recordParam[15] = Global.getCurDateTime();   //创建时间
				recordParam[16] = currentUser.getId();   //更新人
				recordParam[17] = Global.getCurDateTime();   //更新时间
				recordParam[18] = "0";   //删除标志

				ticketRecordList.add(recordParam);
			}

			if (CollectionUtils.isNotEmpty(ticketRecordList)) {
				try {
					if (null == mySqlConn) {
						mySqlConn = DataBaseHelper.getMysqlConn();
					}
					GoodsBaseUtils.insertTicketShareRelation(mySqlConn, salesGoodsList, ticketRecordList, null);
				} catch (Exception e) {
					LOG.error("处理券分摊计算失败！", e);
					return JSON.toJSONString(JsonResultFactory.error("处理券分摊计算失败"));
				}
			}
		}


		// ---------------保存销售详情自定义扩展表---------------
		if (CollectionUtils.isNotEmpty(salesDetailExtendInfoList)) {
			for (PreSalesOrderDetailExtendInfo extendInfo : salesDetailExtendInfoList) {
				List<Object> saleDetailsExtendInfoList = new ArrayList<Object>();
				String id = SequeneceHelper.getSequenece("SD_SEQ", "E", connH2DB);
				saleDetailsExtendInfoList.add(id);    // ID
				saleDetailsExtendInfoList.add(salesNo); // 销售单号
				String detailId = detailIdMap.get(extendInfo.getSalesDetailId());
				saleDetailsExtendInfoList.add(detailId); // 销售明细ID
				saleDetailsExtendInfoList.add(extendInfo.getGoodsId());    // 商品ID
				saleDetailsExtendInfoList.add(extendInfo.getGuideId());    // 销售员
				saleDetailsExtendInfoList.add(extendInfo.getPickGuideId());    // 提货员
				saleDetailsExtendInfoList.add(extendInfo.getPerformanceBelongOfficeId());
				saleDetailsExtendInfoList.add(extendInfo.getPerformanceBelongGuideId());
				saleDetailsExtendInfoList.add(currentUser.getId());
				saleDetailsExtendInfoList.add(date);
				saleDetailsExtendInfoList.add(currentUser.getId());
				saleDetailsExtendInfoList.add(date);
				saleDetailsExtendInfoList.add(null);   // 备注信息
				saleDetailsExtendInfoList.add('0');   // 删除标志
				saleDetailsExtendInfoList.add(extendInfo.getExField5());   // 扩展字段
				saleDetailsExtendInfoList.add(extendInfo.getExField6());   // 扩展字段
				DataBaseHelper.save(connH2DB, "goodsSalesDetailExtendInfo.insert", saleDetailsExtendInfoList.toArray());
			}
		}

		//----------保存销售详情扩展表--------------
		if (CollectionUtils.isNotEmpty(salesDetailExtendList)) {
			// 按商品记录剩余库存，用于打印标记
			Map<String, Long> invQuantityMap = new HashMap<>();
			for (GoodsSalesDetailExtend extend : salesDetailExtendList) {
				List<Object> saleDetailsExtendList = new ArrayList<Object>();
				String id = "E" + PosUtils.getPosRandom(8);
				saleDetailsExtendList.add(id);    // ID
				saleDetailsExtendList.add(salesNo);           // 销售单id
				String detailId = detailIdMap.get(extend.getSalesDetailId());
				saleDetailsExtendList.add(detailId);           // 详情id

				saleDetailsExtendList.add(extend.getSeriesNumber());  // 系列编号
				saleDetailsExtendList.add(extend.getSecurityCode()); // SN

				saleDetailsExtendList.add(extend.getSalesDepartId()); // 门店
				saleDetailsExtendList.add(extend.getCashierId());  // 收款员
				saleDetailsExtendList.add(extend.getGuidId());  // 销售人

				saleDetailsExtendList.add(Global.getMachineId());         // 机器id

				saleDetailsExtendList.add(extend.getGoodsId()); // 商品Id

				saleDetailsExtendList.add(extend.getSalesPrice());   // 销售售价
				saleDetailsExtendList.add(extend.getDealPrice());    // 成交价

				saleDetailsExtendList.add(extend.getType());  // 扩展属性
				saleDetailsExtendList.add(extend.getNumber());    // 销售数量
				saleDetailsExtendList.add(currentUser.getId());           // 创建人
				saleDetailsExtendList.add(date);      // 创建时间
				saleDetailsExtendList.add(currentUser.getId());           // 更新人
				saleDetailsExtendList.add(date);      //更新时间
				saleDetailsExtendList.add("");    // 备注信息
				saleDetailsExtendList.add(extend.getDelFlag());                // 删除标志
				saleDetailsExtendList.add(extend.getOriSalesNo()); // 原始单据号
				saleDetailsExtendList.add(extend.getOriDetailId());   // 原始明细ID
				if (StringUtils.isNullOrEmpty(extend.getOrderType())) {
					saleDetailsExtendList.add("sales");
				} else {
					saleDetailsExtendList.add(extend.getOrderType());// 单据分类 默认销售
				}
				if (null == extend.getRecordFlag()) {
					saleDetailsExtendList.add(1);
				} else {
					saleDetailsExtendList.add(extend.getRecordFlag());
				}

				//提货号
				saleDetailsExtendList.add(extend.getPickId());
				// 销售的序列号：库存充足记"0"，不足记"1"，每条占用一件库存
				if ("securitycode".equals(extend.getType()) && (StringUtils.isNullOrEmpty(extend.getOrderType()) || "sales".equals(extend.getOrderType()))) {
					long invQuantity = 0L;
					if (!invQuantityMap.containsKey(extend.getGoodsId())) {
						GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, extend.getGoodsId());
						if (null != goodInvCtrl) {
							if ("2".equals(goodInvCtrl.getManageMode())) {   // 不管库存
								invQuantity = 999999L;
							} else {
								invQuantity = goodInvCtrl.getQuantity();
							}
						}
					} else {
						invQuantity = invQuantityMap.get(extend.getGoodsId());
					}
					if (invQuantity >= 1) {
						saleDetailsExtendList.add("0");
					} else {
						saleDetailsExtendList.add("1");
					}
					invQuantity -= 1;
					invQuantityMap.put(extend.getGoodsId(), invQuantity);
				} else {
					saleDetailsExtendList.add(null);
				}
				saleDetailsExtendList.add(salesInfo.getMemberId());
				DataBaseHelper.save(connH2DB, "goodsSalesDetailExtend.insert", saleDetailsExtendList.toArray());
			}
		}

		// ---------------保存支付记录---------------
		Map<String, String> paySeqWay = new HashMap<>();
		if (CollectionUtils.isNotEmpty(salesPayList)) {
			for (GoodsSalesPay salesPay : salesPayList) {
				List<Object> goodsPayArgsList = new ArrayList<Object>();
				goodsPayArgsList.add(salesPay.getId());            //ID
				goodsPayArgsList.add(salesNo);                //单据号
				goodsPayArgsList.add(salesNo);                //登记单号

				goodsPayArgsList.add(salesPay.getCompanyId());                // 商户号
				goodsPayArgsList.add(salesPay.getSalesdepartId());            // 门店
				goodsPayArgsList.add(Global.getMachineId());        // 设备id
				goodsPayArgsList.add(salesPay.getMemberId());            // 会员id

				goodsPayArgsList.add(salesPay.getPayWay());                    // 支付方式
				goodsPayArgsList.add(Long.valueOf(salesPay.getPayMoney()));                // 支付金额
				goodsPayArgsList.add(date);                                    // 支付时间
				goodsPayArgsList.add(salesPay.getPayNo());            //  第三方支付交易号
				goodsPayArgsList.add(salesPay.getPayStatus());            //  支付状态
				goodsPayArgsList.add(salesPay.getPayMessage());            //  支付返回信息
				goodsPayArgsList.add(salesPay.getCashier());                //收款员id
				goodsPayArgsList.add("preActivitySales"); //销售类型
				goodsPayArgsList.add(salesPay.getInfo2());            //支付扩展信息2
				goodsPayArgsList.add(salesPay.getInfo3());            //支付扩展信息3
				goodsPayArgsList.add(salesPay.getInfo4());            //支付扩展信息4
				goodsPayArgsList.add(salesPay.getExField1());                    // 扩展字段1
				goodsPayArgsList.add(salesPay.getExField2());                    // 扩展字段2
				goodsPayArgsList.add(salesPay.getExField3());                    // 扩展字段3
				goodsPayArgsList.add(salesPay.getExField4());                    // 扩展字段4
				goodsPayArgsList.add(salesPay.getExField5());                    // 扩展字段5
				goodsPayArgsList.add(salesPay.getExField6());                    // 扩展字段6
				goodsPayArgsList.add(salesPay.getExField7());                    // 扩展字段7
				goodsPayArgsList.add(salesPay.getExField8());            //  扩展字段8
				goodsPayArgsList.add(salesPay.getExField9());            //  扩展字段9
				goodsPayArgsList.add(salesPay.getExField10());            //  扩展字段10

				goodsPayArgsList.add(Global.getContext("cycleId"));    // 班次周期
				goodsPayArgsList.add(currentUser.getId());    // 创建人
				goodsPayArgsList.add(date);   // 创建时间
				goodsPayArgsList.add(currentUser.getId());    // 更新人
				goodsPayArgsList.add(date);   // 更新时间
				goodsPayArgsList.add(salesPay.getRemarks());    // 备注信息
				goodsPayArgsList.add("0");  //删除标志 0：正常 1：删除
				goodsPayArgsList.add(salesPay.getSalesPayId());
				DataBaseHelper.save(connH2DB, "salesPay.all.insert", goodsPayArgsList.toArray());
				paySeqWay.put(salesPay.getId(), salesPay.getPayWay());
			}
		}

		// ---------------保存支付的分摊记录---------------
		if (CollectionUtils.isNotEmpty(payDetailList)) {
			// One row of 30 values per pay detail. n is the row index.
			Object[][] salePayDetailArgsListArray = new Object[payDetailList.size()][30];
			int n = 0;
			for (GoodsSalesPayDetail payDetail : payDetailList) {
				String paySeqsParent = SequeneceHelper.getSequenece("PAY_SEQ", "PD", connH2DB);
				salePayDetailArgsListArray[n][0] = paySeqsParent;            // ID

				salePayDetailArgsListArray[n][1] = payDetail.getPayId();            // 支付ID
				salePayDetailArgsListArray[n][2] = salesNo;            //单据号
				salePayDetailArgsListArray[n][3] = salesNo;            //登记单号
				salePayDetailArgsListArray[n][4] = currentUser.getCompanyId();                // 商户号
				salePayDetailArgsListArray[n][5] = currentUser.getOfficeId();            // 门店
				salePayDetailArgsListArray[n][6] = Global.getMachineId();        // 设备id
				salePayDetailArgsListArray[n][7] = salesInfo.getMemberId();            // 会员id
				salePayDetailArgsListArray[n][8] = payDetail.getGoodsId();
				salePayDetailArgsListArray[n][9] = payDetail.getSalesNumber();
				salePayDetailArgsListArray[n][10] = payDetail.getPayWay();                    // 支付方式
				salePayDetailArgsListArray[n][11] = payDetail.getPayStatus();
				salePayDetailArgsListArray[n][12] = payDetail.getPayMoney();                // 支付金额
				salePayDetailArgsListArray[n][13] = payDetail.getBalance();
				salePayDetailArgsListArray[n][14] = payDetail.getGiftBalance();
				salePayDetailArgsListArray[n][15] = date;                                    // 支付时间
				salePayDetailArgsListArray[n][16] = payDetail.getPayNo();            //  第三方支付交易号
				salePayDetailArgsListArray[n][17] = currentUser.getId();                //收款员id
				salePayDetailArgsListArray[n][18] = payDetail.getInfo1();                //其他信息1
				salePayDetailArgsListArray[n][19] = payDetail.getInfo2();                //其他信息2
				salePayDetailArgsListArray[n][20] = payDetail.getInfo3();                //其他信息3
				salePayDetailArgsListArray[n][21] = payDetail.getInfo4();   //  其他信息4
				salePayDetailArgsListArray[n][22] = Global.getContext("cycleId");    // 班次周期
				salePayDetailArgsListArray[n][23] = currentUser.getId();    // 创建人
				salePayDetailArgsListArray[n][24] = date;   // 创建时间
				salePayDetailArgsListArray[n][25] = currentUser.getId();    // 更新人
				salePayDetailArgsListArray[n][26] = date;   // 更新时间
				salePayDetailArgsListArray[n][27] = payDetail.getRemarks();    // 备注信息
				salePayDetailArgsListArray[n][28] = 0;  //删除标志 0：正常 1：删除

				salePayDetailArgsListArray[n][29] = payDetail.getExField1();    //扩展字段1
				n++;
			}
			DataBaseHelper.batchSave(mySqlConn, "salesPayDetail.ext.insert", salePayDetailArgsListArray);
		}

		Map<String, Object> map = new HashMap<String, Object>();
		if (Global.getSystemParam("goods:ticket:auto:sendflag", "true").equals("true")) {
			// ---------------根据商品信息赠券-------------
			List<GoodsTicket> sendTicketList = null;
			try {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				// 线上平台交换货品，不发放优惠券
				if (StringUtils.isNullOrEmpty(salesInfo.getExField10()) || !salesInfo.getExField10().trim().equals("exchange")) {
					sendTicketList = GoodsTicketService.sendTicketsByGoods(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(), copySalesGoodsList, currentUser.getOfficeId(), false);
					GoodsTicketSynPrmUtils.addTicket(sendTicketList);
				}
				if (null != sendTicketList) {
					map.put("sendTicketList", sendTicketList);
				}
			} catch (Exception e) {
				LOG.error("商品自动赠券失败！", e);
			}
		}

		// ---------------保存充值记录---------------
		List<GoodsSalesPromotionAcctBook> allAcctBookList = GoodsBaseUtils.dealGoodsSalesPromotionAcctBook(salesNo, salesInfo.getMemberId(), relationList, promotionAcctBookList, salesGoodsList);
		if (allAcctBookList.size() > 0) {
			if (null == mySqlConn) {
				mySqlConn = DataBaseHelper.getMysqlConn();
			}
			GoodsBaseUtils.rechargeForPromotion(connH2DB, mySqlConn, allAcctBookList, false,
					date, currentUser, salesInfo.getMemberId(), salesInfo.getMemberNo(), salesNo,
					salesInfo.getGuideId(), null, "P");
		}

		if (partDepositFlag) {
			//扣减门店寄存限额, 寄存品牌品类限额
			DepositSalesUtils.subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), depositAmount);
			// Limits are reduced only after all other writes. depositAmount stays 0 when the shop
			// limit was not checked.
			if (CommonUtils.isNotEmptyForList(updateLimitByCode)) {
				DepositSalesUtils.subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
			}
		}

		// The response's salesInfo is switched to the new sales number and filled with member
		// data. The pre-sale id is kept as the external sale number.
		salesInfo.setRemainPointAmount(BigDecimal.valueOf(msMember.getRemainPointAmount()).longValue());
		salesInfo.setMsMobile(msMember.getMobile());
		salesInfo.setMsName(msMember.getName());
		salesInfo.setMemberNo(msMember.getNo());
		salesInfo.setId(salesNo);
		salesInfo.setSalesNo(salesNo);
		salesInfo.setExternalSaleNo(preSalesId);
		salesInfo.setReceivedMoney(salesInfo.getRealPay());
		salesInfo.setReturnChange(0L);

		// 更新提前享订单销售状态
		int updateCount = DataBaseHelper.update(mySqlConn, "preSalesOrder.preActTransSales.update", date, salesNo, currentUser.getId(), date, preSalesId);

		// The pre-sale order row must be updated, otherwise the sale is rejected.
		if (updateCount == 0) {
			return JSON.toJSONString(JsonResultFactory.error("更新活动提前享订单状态失败，请检查数据是否正确"));
		}
		//修改预售存定金数量
		for (PreSalesOrderDetail salesOrderDetail : currentDetailList) {
			Long depositingNumber = 0l;
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				// After renaming, getDetailId() holds the pre-sale detail id, so it matches the
				// stored detail. Stored details with no line in the request are written with 0.
				if (salesOrderDetail.getId().equals(goodsItem.getDetailId())) {
					depositingNumber = goodsItem.getDepositingNumber();
				}
			}
			if (null == depositingNumber) {
				depositingNumber = 0l;
			}
			DataBaseHelper.update(mySqlConn, "preSalesOrderDetail.updateDepositNumber", depositingNumber, currentUser.getId(), date, salesOrderDetail.getId());
		}
		// Uses the original detail list and a date moved back by Global.addDateTime(date, -2).
		pickRefundAll(connH2DB, mySqlConn, preSalesOrder, salesInfo.getGuideId(), "salesRefund", currentDetailList, Global.addDateTime(date, -2));
		if (curPoints != 0 && !StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
			// Points are accumulated in stored units and divided by 10000. Example: 123456 becomes
			// 12.3456. "01" floors to 12, "02" rounds to 12, "03" ceils to 13, and any other
			// value, including the default "20", keeps 12.3456.
			double curNewPoints = curPoints / Double.valueOf(10000);
			//线上积分精度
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
				default:
					break;
			}
			DataBaseHelper.update(connH2DB, "updateMemeberPoints.update", curNewPoints, salesInfo.getMemberId());
			Global.MEMBER_FLUSH = true;
		}


		// 更新商品库存
		if (StringUtils.isNullOrEmpty(preSalesOrder.getSalesPickType()) || "4".equals(preSalesOrder.getSalesPickType())) {
			List<PreSalesGoodsStockInfoRequest> goodsList = new ArrayList<>();
			for (GoodsSalesDetail goodsItem : salesGoodsList) {
				// 待出货 = 商品数量 - 已提货 - 寄存数量
				if (goodsItem.getSalesNumber() - goodsItem.getPickNumber() - goodsItem.getDepositNumber() > 0) {
					PreSalesGoodsStockInfoRequest infoRequest = new PreSalesGoodsStockInfoRequest();
					infoRequest.setGoodsId(goodsItem.getGoodsId());
					infoRequest.setSalesNumber(-(goodsItem.getSalesNumber() - goodsItem.getPickNumber() - goodsItem.getDepositNumber()));
					goodsList.add(infoRequest);
				}
			}
			if (CommonUtils.isNotEmptyForList(goodsList)) {
				PreSalesGoodsStockRequest stockRequest = new PreSalesGoodsStockRequest();
				stockRequest.setSalesType("pre_activity");
				stockRequest.setShopId(salesInfo.getSalesdepartId());
				stockRequest.setGoodsList(goodsList);
				changeGoodsInvStock(stockRequest);
			}
		}
		// 计算寄存提货截止日期
		String printPickDateStr = null;
		boolean newDepositFlag = false;
		Date printPickDate = null;
		// The deposit limit is loaded only in the deposit branch. newDepositFlag is false here, so
		// the base is the sales date from the request, plus getMaxTimeLimit() calendar days,
		// formatted yyyy-MM-dd.
		if (null != goodsDepositLimit && goodsDepositLimit.getMaxTimeLimit() != null) {
			if (newDepositFlag) {
				printPickDate = Global.getCurrentDateTime();
			} else {
				printPickDate = salesInfo.getSalesDate();
			}
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(printPickDate);
			calendar.add(Calendar.DATE, goodsDepositLimit.getMaxTimeLimit());
			printPickDate = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			printPickDateStr = format.format(printPickDate);
		}

		// 按序列号排序
		CommonUtils.sortGoodsSalesDetailBySerialNumber(salesGoodsList);

		salesGoodsList.forEach(it -> {
			try {
				if (CommonUtils.isNotEmptyForList(it.getTicketPojoList())) {
					// Tickets are ordered by exField19 ascending. A failure only leaves that line
					// unsorted.
					it.getTicketPojoList().sort(Comparator.comparingInt(GoodsTicketPojo::getExField19));
				}
			} catch (Exception e) {
				LOG.error("优惠券排序失败：", e);
			}
		});
		CommonUtils.sortDepositDetailBySerialNumber(depositDetailList);

		// 返回赠券信息和交易流水号
		map.put("promotionSendTicketList", promotionSendTicketList);
		map.put("paySeq", Collections.EMPTY_LIST);//暂不返回支付记录
		map.put("salesNo", salesNo);
		map.put("salesDate", date);
		map.put("paySeqWay", paySeqWay);
		map.put("isSendTicket", Global.getContext("isSendTicket", ""));

		map.put("salesInfo", salesInfo);
		map.put("salesGoodsList", salesGoodsList);
		map.put("depositDetailList", depositDetailList);
		map.put("printPickDate", printPickDateStr);

		// MySQL is committed first and the ticket sync runs after that commit. Then H2 is
		// committed. fillGwdPrintPrice runs after both commits and changes only the returned
		// lines.
		if (null != mySqlConn) {
			mySqlConn.commit();
			GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
		}
		connH2DB.commit();
		fillGwdPrintPrice(salesGoodsList);
		return JSON.toJSONString(JsonResultFactory.success("保存销售单据成功！", map));
	}
}
