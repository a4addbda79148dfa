package com.belbelio.pos.goods;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.deposit.DepositSalesUtils;
import com.belbelio.pos.deposit.GoodsDepositLimit;
import com.belbelio.pos.deposit.GoodsDepositLimitByCode;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.exchange.pojo.CheckExchangeSalesPojo;
import com.belbelio.pos.goods.entity.GrpExtProdDef;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.entity.GrpExtProdExchangeDetail;
import com.belbelio.pos.goods.enums.PlatformTypeEnum;
import com.belbelio.pos.goods.enums.TicketSendBusinessEnum;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.promotion.GoodsDetailValue;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.service.CombinationPackageDef;
import com.belbelio.pos.service.ServiceCardDef;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThirdPlatformGroupUtils {
	private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);
	/**
	 * Pricing for one goods line, built by countGoodsDealPrice and consumed when writing the sale
	 * and deposit records.
	 */
	private static class GoodsWithPrice {
		protected GoodsDetailValue goodsDetailValue;
		protected String goodsId;
		protected Long disValue;
		protected Long salesPrice;
		protected Long payPrice;
		protected Long dealPrice;
		protected Long salesNumber;
	}
	/**
	 * Collected output of verifyGoods. Only the exchange detail lists are filled here.
	 */
	private static class VerifyResult {
		protected List<GrpExtProdExchange> exchangeList;
		protected List<GrpExtProdExchangeDetail> exchangeDetailList;
		protected List<GrpExtProdExchangeDetail> updateExchangeDetailList;
		protected List<GoodsTicket> sendTicketList;
		protected List<ServiceCardDef> serviceCardDefList;
		protected List<GoodsWithPrice> goodsWithPriceList;
	}
	/**
	 * Builds a sales bill for a group-purchase exchange, saves the exchange, and writes deposit
	 * rows and automatic tickets. A single goods, a goods package or a combination package is
	 * resolved into goods lines first. Any other entity sub type throws.
	 */
	private static VerifyResult verifyGoods(Connection connH2DB, Connection mySqlConn, MsMemberDef msMemberDef, GrpExtProdExchange exchange) throws Exception {
		String officeId = exchange.getVerifyOfficeId();
		String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());
		VerifyResult result = new VerifyResult();
		List<GoodsDetailValue> goodsDetailValueList = new ArrayList<>();
		Map<String, Integer> depositMap = new HashMap<>();
		GrpExtProdDef grpExtProdDef = DataBaseHelper.queryOne(mySqlConn, GrpExtProdDef.class,
				"grpExtProd.queryById", new Object[] {exchange.getProdDefId() });
		fillGoodsIdForPrm(connH2DB, mySqlConn, Collections.singletonList(grpExtProdDef));
		// Multiplier for the number of exchanged portions. Every goods count below is scaled by
		// it. For example, an activity number of 2 with a times count of 3 gives 6 units.
		int pickupTicketBuyNumber; // 兑换份数倍数
		// 产品类型 28 且平台 01 时，取兑换记录上的次数，否则按 1 份
		if ("28".equals(grpExtProdDef.getExtProductType()) && "01".equals(grpExtProdDef.getPlatformType())
				&& null != exchange.getTimesCount()) {
			pickupTicketBuyNumber = exchange.getTimesCount();
		} else {
			pickupTicketBuyNumber = 1;
		}
		List<GrpExtProdExchangeDetail> exchangeDetailList = DataBaseHelper.queryAll(mySqlConn, GrpExtProdExchangeDetail.class,
				"grpExtProdExchangeDetail.queryByExchangeId", new Object[] {exchange.getId() });
		if ("G".equals(exchange.getEntitySubType())) {
			// 单品
			GoodsDetailValue goodsDetail = DataBaseHelper.queryOne(connH2DB, GoodsDetailValue.class, "GoodsDetailInfo.query", new Object[] { exchange.getEntityDefId() });
			if (null == goodsDetail) {
				throw new Exception("没有找到可兑换的商品，请确认或联系总部");
			}
			exchange.setExchangeSourceCode(goodsDetail.getCode());
			exchange.setExchangeSourceName(goodsDetail.getName());
			goodsDetail.setGoodsCount(1);
			if (null != grpExtProdDef.getNumber()) {
				//如果配置了活动数量，以活动数量为准
				goodsDetail.setGoodsCount(grpExtProdDef.getNumber());
				// This applies only when an activity number is configured. Without one, the count
				// stays 1 and the multiplier is not applied.
				goodsDetail.setGoodsCount(goodsDetail.getGoodsCount() * pickupTicketBuyNumber);
			}
			// getNumber runs after the final count is set, so depositMap sees the scaled count.
			getNumber(exchangeDetailList, goodsDetail, depositMap);
			goodsDetailValueList.add(goodsDetail);
		} else if ("GP".equals(exchange.getEntitySubType())) {
			// 包商品
			List<GoodsPackageDetail> goodsPackageDetails = DataBaseHelper.queryAll(mySqlConn, GoodsPackageDetail.class, "goodsPackageDetailById.query", new Object[] { exchange.getEntityDefId() });
			if (CommonUtils.isEmptyForList(goodsPackageDetails)) {
				throw new Exception("包商品不存在或者已失效，请确认或联系总部");
			}
			// The package code and name are taken from the first detail row. The empty check above
			// guarantees it exists.
			exchange.setExchangeSourceCode(goodsPackageDetails.get(0).getPackageBarCode());
			exchange.setExchangeSourceName(goodsPackageDetails.get(0).getPackageName());
			List<String> goodsIds = goodsPackageDetails.stream().map(GoodsPackageDetail::getGoodsId).collect(Collectors.toList());
			String sql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds");
			sql = sql.replace("{0}", PosUtils.buildInCondByList(goodsIds));
			List<GoodsDetailValue> goodsDetails = DataBaseHelper.queryAll(connH2DB, GoodsDetailValue.class, sql, new Object[0]);
			CommonUtils.goodsSalesDetailAddSerialNumber(goodsDetails);
			for (GoodsPackageDetail detail : goodsPackageDetails) {
				// The first local goods with the same id receives this package detail's count.
				GoodsDetailValue goods = goodsDetails.stream().filter(item -> item.getGoodsId().equals(detail.getGoodsId())).findFirst().orElse(null);
				if (goods == null) {
					throw new Exception("包商品内商品信息不存在，商品条码：" + detail.getBarCode());
				}
				// The package detail holds its count as text, so a non-numeric value throws
				// NumberFormatException here.
				goods.setGoodsCount(Integer.parseInt(detail.getGoodsCount()) * pickupTicketBuyNumber);
				getNumber(exchangeDetailList, goods, depositMap);
				goods.setGoodsPackageId(detail.getPackageId());
			}
			goodsDetailValueList.addAll(goodsDetails);
		} else if ("GC".equals(exchange.getEntitySubType())) {
			// 组合包
			CombinationPackageDef packageDef = DataBaseHelper.queryOne(mySqlConn, CombinationPackageDef.class, "combinationPackageDef.queryById", new Object[] { exchange.getEntityDefId() });
			exchange.setExchangeSourceCode(packageDef.getCode());
			exchange.setExchangeSourceName(packageDef.getName());
			Map<String, Integer> idMap = new HashMap<>();
			// Details with a null exField1 are skipped. If a goods id repeats, the later detail's
			// quantity replaces the earlier one.
			for (GrpExtProdExchangeDetail detail : exchangeDetailList) {
				if (null == detail.getExField1()) {
					continue;
				}
				idMap.put(detail.getEntityDefId(), Integer.parseInt(detail.getExField1()));
			}
			String sql = DataBaseHelper.getSql("GoodsDetailInfo.query.byIds");
			sql = sql.replace("{0}", PosUtils.buildInCondByList(new ArrayList<>(idMap.keySet())));
			List<GoodsDetailValue> goodsDetails = DataBaseHelper.queryAll(connH2DB, GoodsDetailValue.class, sql, new Object[0]);
			// This compares distinct configured goods ids against rows found locally. Any id that
			// is missing locally stops the exchange before a sale is created.
			if (goodsDetails.size() != idMap.size()) {
				throw new Exception("本地商品和远程商品不一致，请同步商品信息");
			}
			// Each returned goods id must be a key of idMap. Its configured quantity is multiplied
			// by the portion multiplier, so exField1 of "2" with a multiplier of 3 gives 6.
			goodsDetails.forEach(it -> it.setGoodsCount(idMap.get(it.getGoodsId()) * pickupTicketBuyNumber));
			for (GoodsDetailValue goodsDetail : goodsDetails) {
				getNumber(exchangeDetailList, goodsDetail, depositMap);
			}
			goodsDetailValueList.addAll(goodsDetails);
		} else {
			throw new Exception(desc + "商品配置异常，该配置的实体子类型不支持:" + exchange.getEntitySubType());
		}
		// 转换特殊价格
		convertSpecialPrice(connH2DB, goodsDetailValueList, officeId);
		// 计算商品实际成交价
		List<GoodsWithPrice> goodsWithPriceList = countGoodsDealPrice(goodsDetailValueList, exchange);
		// 生成销售单
		String date = Global.getCurDateTime();
		// makeGoodsSales must run after the prices are computed, and its sales number must be set
		// as the bill id before the exchange is saved. makeGoodsSalesDeposit reads that bill id
		// into the deposit rows.
		String salesNo = makeGoodsSales(connH2DB, msMemberDef, exchange, goodsWithPriceList, depositMap, date);
		// 查询生成的销售单明细
		List<GoodsSalesDetail> goodsSalesDetailList = DataBaseHelper.queryAll(connH2DB, GoodsSalesDetail.class,
				"goodsalesdetails.query", new Object[] { salesNo });
		exchange.setBillId(salesNo);
		// 如果已经存在明细，则关联销售单明细
		if (CollectionUtils.isNotEmpty(exchangeDetailList)) {
			for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
				GrpExtProdExchangeDetail detail = exchangeDetailList.stream().filter(it -> it.getEntityDefId().equals(salesDetail.getGoodsId())).findFirst().orElse(null);
				if (null == detail) {
					continue;
				}
				detail.setBillDetailId(salesDetail.getId());
			}
			result.updateExchangeDetailList = exchangeDetailList;

		} else {
			// 新增兑换记录明细信息
			exchangeDetailList = new ArrayList<>();
			for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
				GrpExtProdExchangeDetail exchangeDetail = makeExchangeDetail(exchange, salesDetail.getId(), salesDetail.getGoodsId(), null);
				exchangeDetailList.add(exchangeDetail);
				// This is only set inside the loop, so exchangeDetailList in the result stays null
				// when the sale has no lines.
				result.exchangeDetailList = exchangeDetailList;
			}
		}
		// 保存兑换记录
		GrpExtProdExchangeRecordUtils.save(mySqlConn, exchange);
		// 生成商品扣减记录
		makeGoodsSalesDeposit(mySqlConn, connH2DB, msMemberDef, exchange, goodsWithPriceList, depositMap, date, goodsSalesDetailList);
		// This runs last, after the exchange and deposit rows are written. Its own failures are
		// logged and not thrown.
		sendTicketsByGoods(connH2DB, mySqlConn, salesNo, goodsSalesDetailList, msMemberDef.getId(),exchange);
		return result;
	}

	/**
	 * 校验商品行是否能自动赠券处理
	 * @param goodsSalesDetailList
	 * @param connH2DB
	 */
	private static void sendTicketsByGoods(Connection connH2DB,Connection mySqlConn, String salesNo,
										   List<GoodsSalesDetail> goodsSalesDetailList,String  memberId, GrpExtProdExchange exchange) {
		// Automatic tickets are sent only when the parameter is exactly "true". Any other value
		// skips sending.
		String value = Global.getSystemParam("goods:ticket:auto:sendflag", "true");
		if (!value.equals("true")) {
			return;
		}
		LOG.error("团购券兑换商品，自动发券校验，销售单号：{}", Global.getPosProperties("group.purchase.goods.auto.send.ticket", "false"));
		String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());
		User currentUser = (User) Global.getContext("currentUser");
		LOG.error("团购券兑换商品，自动发券校验，销售单号：{}", salesNo);
		try {
			if (null == mySqlConn) {
				mySqlConn = DataBaseHelper.getMysqlConn();
			}
			// Platform "02" maps to MEI and "03" to KWAI. Every other platform type falls back to
			// DOU.
			TicketSendBusinessEnum businessEnum = TicketSendBusinessEnum.DOU;
			if ("02".equals(exchange.getPlatformType())) {
				businessEnum = TicketSendBusinessEnum.MEI;
			} else if ("03".equals(exchange.getPlatformType())){
				businessEnum = TicketSendBusinessEnum.KWAI;
			}
			List<GoodsTicket> ticketList = GoodsTicketService.sendTicketsByGoods(
					mySqlConn, connH2DB, salesNo, memberId, goodsSalesDetailList, currentUser.getOfficeId(),false,false,businessEnum);
			if (CommonUtils.isEmptyForList(ticketList)) {
				return;
			}
			//按券类合并，记录张数
			List<GoodsTicket> mergeTicketList = new ArrayList<>();
			// The list is attached before it is filled. Entries added below are visible through
			// the exchange because it is the same list instance.
			exchange.setTicketList(mergeTicketList);
			// The first ticket of each class is kept, with ticketNumber set to the group size.
			// Three tickets of one class become one entry with ticketNumber 3.
			Map<String, List<GoodsTicket>> ticketMap = ticketList.stream().collect(Collectors.groupingBy(GoodsTicket::getClassId));
			for (Map.Entry<String, List<GoodsTicket>> entry : ticketMap.entrySet()) {
				GoodsTicket ticket = entry.getValue().get(0);
				ticket.setTicketNumber(entry.getValue().size());
				mergeTicketList.add(ticket);
			}
			String remarks = desc + "团购核销";
			String sql = DataBaseHelper.getSql("goodsTicket.updateRemarks");
			// The remark is written to every sent ticket id, not only to the merged entries.
			sql = sql.replace("{0}", PosUtils.buildInCondByList(ticketList.stream().map(GoodsTicket::getId).collect(Collectors.toList())));
			DataBaseHelper.update(mySqlConn, sql, remarks);
		} catch (Exception e) {
			LOG.error("团购券兑换商品，自动赠券失败！", e);
		}
	}

	/**
	 * 生成商品扣减记录
	 * @param goodsWithPriceList
	 * @throws Exception
	 */
	private static void makeGoodsSalesDeposit(Connection mySqlConn, Connection connH2DB, MsMemberDef msMemberDef, GrpExtProdExchange exchange,
			List<GoodsWithPrice> goodsWithPriceList, Map<String, Integer> depositMap, String date, List<GoodsSalesDetail> goodsSalesDetailList)
			throws Exception {
		// Only deposit types "1" and "2" create deposit records. Any other type returns without
		// touching limits or tables.
		if (!"1".equals(exchange.getDepositType()) && !"2".equals(exchange.getDepositType())) {
			return;
		}
		long payAmount = 0; // 也是成交金额
		long allDiscount = 0;
		Long allGoodsCount = 0L; // 总数量，扣减类型为 2 时不填
		String adjust = null;
		for (GoodsWithPrice goodsWithPrice : goodsWithPriceList) {
			// The discount is summed over all goods, but the pay amount below only counts goods
			// with a positive deposit number.
			allDiscount += goodsWithPrice.disValue * goodsWithPrice.salesNumber;
			allGoodsCount += goodsWithPrice.salesNumber;
			Integer depositNumber = depositMap.get(goodsWithPrice.goodsId);
			if (null == depositNumber || depositNumber <= 0) {
				continue;
			}
			// For example, a deal price of 500 with a deposit number of 2 adds 1000.
			payAmount += goodsWithPrice.dealPrice * depositNumber;
		}
		// For deposit type 2, the adjust flag is set and the total count is written as null.
		if ("2".equals(exchange.getDepositType())) {
			adjust = "DEPOSIT";
			allGoodsCount = null;
		}
		User currentUser = (User) Global.getContext("currentUser");
		// Limits are reduced only after this check returns a result. A null result aborts with an
		// exception before anything is inserted.
		CheckExchangeSalesPojo salesPojo = checkedDeposit(mySqlConn, connH2DB, goodsWithPriceList, exchange.getDepositType(), depositMap, 1, false);
		if (null == salesPojo) {
			throw new ArmException("扣减库存失败");
		}
		// 扣减额度
		GoodsDepositLimit goodsDepositLimit = salesPojo.getGoodsDepositLimit();
		List<GoodsDepositLimitByCode> updateLimitByCode = salesPojo.getUpdateLimitByCode();
		// The office-wide limit is reduced only when a maximum money value is configured.
		if (goodsDepositLimit != null && null != goodsDepositLimit.getMaxMoney()) {
			DepositSalesUtils.subGoodsDepositLinit(mySqlConn, currentUser.getOfficeId(), salesPojo.getDepositAmount());
		}
		if (CommonUtils.isNotEmptyForList(updateLimitByCode)) {
			DepositSalesUtils.subGoodsDepositLimitByCode(mySqlConn, updateLimitByCode);
		}
		// 保存数据
		List<Object> depositArgsList = new ArrayList<>();
		depositArgsList.add(exchange.getBillId()); // 1.单据号
		depositArgsList.add(exchange.getBillId()); // 2.
		depositArgsList.add(null); // 3.
		depositArgsList.add(null); // 4.
		depositArgsList.add(date); // 5.操作时间
		depositArgsList.add(currentUser.getOfficeId()); // 6.归属门店
		depositArgsList.add("1"); // 7.
		depositArgsList.add(msMemberDef.getId()); // 8.会员编号
		depositArgsList.add(msMemberDef.getSuperMemberId()); // 9.上级会员编号
		depositArgsList.add(null); // 10.
		depositArgsList.add(currentUser.getId()); // 11.收银员编号
		depositArgsList.add(exchange.getExField1()); // 12.
		depositArgsList.add(Global.getMachineId()); // 13.机器号
		depositArgsList.add(payAmount); // 14.
		depositArgsList.add(payAmount); // 15.
		depositArgsList.add(allDiscount); // 16.折扣金额
		depositArgsList.add(payAmount); // 17.
		depositArgsList.add("0"); // 18.
		depositArgsList.add("0"); // 19.
		depositArgsList.add(null); // 20.
		depositArgsList.add(Global.getContext("cycleId")); // 21.轮次编号
		depositArgsList.add("0"); // 22.
		depositArgsList.add("1"); // 23.
		depositArgsList.add("DEPOSIT"); // 24.
		depositArgsList.add(adjust); // 25.扣减类型为 2 时给 DEPOSIT，否则为 null
		depositArgsList.add(allGoodsCount); // 26.总数量
		depositArgsList.add(null); // 27.
		depositArgsList.add(currentUser.getId()); // 28.创建者
		depositArgsList.add(date); // 29.创建时间
		depositArgsList.add(currentUser.getId()); // 30.更新者
		depositArgsList.add(date); // 31.更新时间
		String desc = PlatformTypeEnum.getDescByKey(exchange.getPlatformType());
		depositArgsList.add(desc + "团购核销"); // 32.备注
		depositArgsList.add("0"); // 33.
		depositArgsList.add("0"); // 34.
		depositArgsList.add(exchange.getDesShopType()); // 35.指定门店类型
		// A shop value is stored only for shop types "1", "2" and "3". Otherwise the column gets
		// null.
		if ("2".equals(exchange.getDesShopType()) || "1".equals(exchange.getDesShopType()) || "3".equals(exchange.getDesShopType())) {
			depositArgsList.add(exchange.getDesShopValue()); // 36.指定门店值
		} else {
			depositArgsList.add(null); // 36.指定门店值
		}
		depositArgsList.add(date); // 37.
		depositArgsList.add(exchange.getBillId()); // 38.销售单号
		depositArgsList.add("POS"); // 39.
		DataBaseHelper.save(mySqlConn, "goodsdeposit.insert", depositArgsList.toArray());
		
		// One detail row is written per sales line whose goods has a positive deposit number.
		// Others are skipped.
		for (GoodsSalesDetail salesDetail : goodsSalesDetailList) {
			Integer depositNumber = depositMap.get(salesDetail.getGoodsId());
			if (null == depositNumber || depositNumber <= 0) {
				continue;
			}
			List<Object> depositDetailArgsList = new ArrayList<>();
			depositDetailArgsList.add(salesDetail.getId()); // 1.ID
			depositDetailArgsList.add(salesDetail.getSalesId()); // 2.
			depositDetailArgsList.add(salesDetail.getSalesId()); // 3.
			depositDetailArgsList.add(salesDetail.getOriSalesNo()); // 4.
			depositDetailArgsList.add(salesDetail.getOriDetailId()); // 5.
			depositDetailArgsList.add(salesDetail.getBarCode()); // 6.条形码
			depositDetailArgsList.add(salesDetail.getGoodsId()); // 7.商品编号
			depositDetailArgsList.add(salesDetail.getBelongGuiderId()); // 8.归属导购员id
			depositDetailArgsList.add(salesDetail.getDevelopGuiderId()); // 9.开发导购员id
			depositDetailArgsList.add(null); // 10.
			depositDetailArgsList.add(null); // 11.
			depositDetailArgsList.add(salesDetail.getSalesPrice()); // 12.售价
			depositDetailArgsList.add(salesDetail.getPayPrice()); // 13.
			depositDetailArgsList.add(salesDetail.getDealPrice()); // 14.实际售价
			depositDetailArgsList.add(depositNumber); // 15.扣减数量
			depositDetailArgsList.add(salesDetail.getGuideId()); // 16.导购员ID
			depositDetailArgsList.add(null); // 17.
			depositDetailArgsList.add(null); // 18.
			depositDetailArgsList.add(null); // 19.
			depositDetailArgsList.add(salesDetail.getIspromotion()); // 20.是否促销商品
			depositDetailArgsList.add(salesDetail.getProductionBarchNo()); // 21.生产批次号
			depositDetailArgsList.add(salesDetail.getSalesReturnNo()); // 22.销退编号
			depositDetailArgsList.add("0"); // 23.
			depositDetailArgsList.add(salesDetail.getSalesStatus()); // 24.显示状态
			depositDetailArgsList.add(salesDetail.getTicketId()); // 25.购物券编号
			depositDetailArgsList.add(salesDetail.getProFlag()); // 26.商品类型
			depositDetailArgsList.add(salesDetail.getDisFlag()); // 27.折扣标记
			depositDetailArgsList.add(Long.valueOf(salesDetail.getDisValue())); // 28.折扣值
			depositDetailArgsList.add(currentUser.getId()); // 29.创建人
			depositDetailArgsList.add(date); // 30.创建时间
			depositDetailArgsList.add(currentUser.getId()); // 31.更新者
			depositDetailArgsList.add(date); // 32.更新时间
			depositDetailArgsList.add(salesDetail.getRemarks()); // 33.备注
			depositDetailArgsList.add("0"); // 34.
			// The deposit number is written again as text.
			depositDetailArgsList.add(depositNumber + ""); // 35.
			DataBaseHelper.save(mySqlConn, "goodsdepositdetails.insert", depositDetailArgsList.toArray());
		}
	}
}
