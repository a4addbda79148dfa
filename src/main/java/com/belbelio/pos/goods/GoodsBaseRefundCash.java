/*
 * Works out how much of a member's rebate must be taken back when goods are returned at the point
 * of sale, and sends the finished return to a remote service to be saved. refundCash asks the
 * service, through getRemoteRefundCash, how much rebate the return reverses. It compares that with
 * the member's balance plus gift balance from the account book and answers with a JSON result
 * whose code and message tell the caller whether the return may go on. postRemoteRefundCash saves
 * the return, either directly through saveRemoteRefundCash or, after an online payment, through
 * onlinePaySuccessSaveRefundCash, which rebuilds the request from stored sales rows and records
 * the outcome in a pay-status table. Both remote calls treat return code 0000 as success.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.entity.GoodsCashBackDetail;
import com.belbelio.pos.goods.pojo.RefundCashPojo;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsAcctBookDef;
import com.belbelio.pos.msmember.MsMemberDef;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class GoodsBaseRefundCash {

	private static Logger LOG = LogManager.getLogger(GoodsBaseRefundCash.class);

	/**
	 * Returns a JSON result for a pending return. It gives success with "0" and the data map when
	 * no rebate needs taking back or the balance covers it, a confirmation or recharge prompt when
	 * the balance falls short, or an error otherwise. Each call opens its own MySQL connection and
	 * closes it in finally.
	 */
	public static String refundCash(String reqInfo, String details, String refundType) {
		Connection mysqlConn = null;
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			String posCashRefundMode= Global.getPosProperties("pos.cash.refund.mode","1");
			// A non-numeric setting makes parseInt throw, and the generic handler then answers
			// "获取返利失败！"; values parsed above 1 are replaced by "1".
			if (Integer.parseInt(posCashRefundMode) >1) {
				posCashRefundMode = "1";
			}
			// Comma-separated list, checked below only for the entry "salesRebate" in mode "1".
			String rechargeCashFromSRType= Global.getPosProperties("pos.recharge.membertype",null);
			long start = System.currentTimeMillis();
			RefundCashPojo cashPojo = getRemoteRefundCash(mysqlConn, reqInfo, details,refundType);
			// getRemoteRefundCash returns null when the sale has no super member id, or for a
			// NOSALES return whose member lacks ExField14; both count as nothing to take back.
			if (null == cashPojo) {
				return JSON.toJSONString(JsonResultFactory.success("0", null));
			}

			LOG.error("耗时：{}毫秒",System.currentTimeMillis()-start);
			MsAcctBookDef bookDef = cashPojo.getMsAcctBookDef();
			Map<String, Object> map = new HashMap<String, Object>();
			// Parsed afresh because getRemoteRefundCash changed its own copies (negative
			// quantities, cleared rebate fields, new ids for NOSALES); these keep the values the
			// caller sent.
			GoodsSales salesInfo = JSON.parseObject(reqInfo, GoodsSales.class);
			List<GoodsSalesDetail> refundsalesItemList= JSON.parseArray(details, GoodsSalesDetail.class);
			
			BigDecimal dealTotalPrice = refundsalesItemList.stream().map(it -> {
				BigDecimal calcPrice = new BigDecimal(it.getDealPrice().longValue()).multiply(new BigDecimal(it.getSalesReturnNo().longValue()));
				return calcPrice;
			}).reduce(BigDecimal.ZERO, BigDecimal::add);
			
			//计算明细交易金额
			refundsalesItemList.forEach(it->{
				// Must be filled before calcRealRebate, which sorts lines by this value; it is
				// computed per line in long arithmetic, apart from the BigDecimal sum above.
				it.setDealTotalPrice(it.getDealPrice()*it.getSalesReturnNo());
			});
			map.put("salesInfo", salesInfo);
			map.put("salesDetais", refundsalesItemList);
			map.put("posCashRefundMode",posCashRefundMode);
			map.put("msAcctBookDef",bookDef);
			map.put("cashMoney",cashPojo.getCashMoney());
			if (null == cashPojo.getCashMoney() || cashPojo.getCashMoney().compareTo(BigDecimal.ZERO)==0) {
				return JSON.toJSONString(JsonResultFactory.success("0", map));
			}
			if(null == bookDef) {
				return JSON.toJSONString(JsonResultFactory.success("0", map));
			}
			// The spendable amount is cash balance plus gift balance, and subtract is what would
			// remain after taking the rebate back, e.g. 1000 − |1500| = −500. When the total is
			// already negative, the rebate amount itself is used instead.
			BigDecimal totalAmount = (new BigDecimal(bookDef.getBalance().longValue())).add(new BigDecimal(bookDef.getGiftBalance().longValue()));
			BigDecimal subtract = totalAmount.subtract(cashPojo.getCashMoney().abs());
			if (totalAmount.longValue() < 0) {
				subtract = cashPojo.getCashMoney();
			}
			// A rebate not above the balance, e.g. 800 against 1000, leaves no shortfall, so the
			// caller gets "0" with the map.
			if (cashPojo.getCashMoney().compareTo(totalAmount) <= 0) {
				return JSON.toJSONString(JsonResultFactory.success("0", map));
			}

			// Both amounts are divided by 10000 to two places for the messages, e.g. 125000
			// becomes 12.50.
			BigDecimal currentUserCashMoney = totalAmount.divide(new BigDecimal(10000),2,RoundingMode.HALF_UP);
			BigDecimal subCashMoney = cashPojo.getCashMoney().divide(new BigDecimal(10000),2,RoundingMode.HALF_UP);
			// Mode "0" only asks for confirmation; its message says the uncovered part becomes
			// negative rebate.
			if (posCashRefundMode.equals("0")) {
				return JSON.toJSONString(JsonResultFactory.success("当前剩余返利总金额"+currentUserCashMoney+"元，需要退返利金额："+subCashMoney+"元，退货返利不足扣减，不足扣减部分扣减为负返利，是否继续退货?", map));
			}
			if (posCashRefundMode.equals("1")) {
				// Mode "1" returns an error unless "salesRebate" is in the configured member-type
				// list; in that case it answers "2" with a recharge prompt as the data, not the
				// map.
				if (StringUtils.isNullOrEmpty(rechargeCashFromSRType) || !Arrays.asList(rechargeCashFromSRType.split(",")).contains("salesRebate")) {
					return JSON.toJSONString(JsonResultFactory.error("当前剩余返利总金额"+currentUserCashMoney+"元，需要退返利金额："+subCashMoney+"元，退货返利不足扣减，不允许退货！"));
				}
				return JSON.toJSONString(JsonResultFactory.success("2", "当前剩余返利总金额"+currentUserCashMoney+"元，需要退返利金额："+subCashMoney+"元，退货返利不足扣减，请充值返利！"));

			}
			if (posCashRefundMode.equals("2")) {
				// 退货商品金额
				if (dealTotalPrice.compareTo( subtract.abs()) < 0) {
					return JSON.toJSONString(JsonResultFactory.error("当前剩余返利总金额"+currentUserCashMoney+"元，需要退返利金额："+subCashMoney+"元，退货返利不足扣减部分从退款中扣减，退货商品金额小于退返利金额不允许退货！"));
				}
				calcRealRebate(dealTotalPrice, subtract, refundsalesItemList, salesInfo,0);
				calcRealRebate(dealTotalPrice, totalAmount, refundsalesItemList, salesInfo,1);
				return JSON.toJSONString(JsonResultFactory.success("1", map));
			}
			if (posCashRefundMode.equals("3")) {
				if (dealTotalPrice.compareTo( subtract.abs()) >=0) {
					calcRealRebate(dealTotalPrice, subtract, refundsalesItemList, salesInfo,0);
					calcRealRebate(dealTotalPrice, totalAmount, refundsalesItemList, salesInfo,1);
					return JSON.toJSONString(JsonResultFactory.success("1", map));
				}
				refundsalesItemList.forEach(it -> {
					it.setRealRebateDiscountAmount(new BigDecimal(it.getDealPrice().longValue()));//按行记录实际使用返利金额
				});
				salesInfo.setRealRebateDiscountAmount(dealTotalPrice);//销售单记录实际使用返利金额
				calcRemainingCashShareMoney(cashPojo, refundsalesItemList);
				return JSON.toJSONString(JsonResultFactory.success("退货返利不足扣减部分从退款中扣减,当前退款不够扣减，不足扣减部分扣减为负返利，是否继续退货?", map));
			}
			// Any other mode, e.g. a negative number, gives this parameter error.
			return JSON.toJSONString(JsonResultFactory.error("POS退货返利不足扣减处理方式参数错误"));

		} catch (ArmException e) {
			return JSON.toJSONString(JsonResultFactory.error(e.getMessage()));
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return JSON.toJSONString(JsonResultFactory.error("获取返利失败！"));
		} finally {
			DataBaseHelper.closeWithoutException(mysqlConn);
		}
	}

	/**
	 * For each return line, finds the first cash-back row whose detail id equals the line id and
	 * stores |rebateAmount| − deal price as the line's remaining share, e.g. rebate −800 on a line
	 * priced 500 gives 300. Lines with no match, and all lines when the cash-back list is empty,
	 * are left unchanged.
	 */
	private static void calcRemainingCashShareMoney(RefundCashPojo cashPojo,List<GoodsSalesDetail> refundsalesItemList) {
		List<GoodsCashBackDetail> backDetails = cashPojo.getSaveCashBackDetail();
		if (CommonUtils.isNotEmptyForList(backDetails)) {
			for (GoodsSalesDetail salesDetail : refundsalesItemList) {
				for (GoodsCashBackDetail backDetail : backDetails) {
					if (salesDetail.getId().equals(backDetail.getDetailId())) {
						salesDetail.setRemainingCashShareMoney(backDetail.getRebateAmount().abs().subtract(new BigDecimal(salesDetail.getDealPrice().longValue())));//按行记录剩余返利分摊金额
						break;
					}
				}
			}
		}
	}

	/**
	 * Sends the return to be saved and drops the success flag, so a failure shows only in the log.
	 */
	public static void saveRemoteRefundCash(Connection mysqlConn,String reqInfo, String details,String salesNo,String refundType) {
		postRemoteRefundCash(mysqlConn, reqInfo, details, salesNo, refundType);
	}

	/**
	 * Returns true without any request when the sale has no member id, when a NOSALES member has
	 * no ExField14, or when any other return has no ExField7. refundType PART, FULL and NOSALES
	 * set wholeRefund to "2", "1" and "0"; any other value, null included, leaves it as parsed and
	 * uses super/refundCash.
	 */
	private static boolean postRemoteRefundCash(Connection mysqlConn,String reqInfo, String details,String salesNo,String refundType) {
		// Every failure, including a return code other than 0000, is logged and gives false; the
		// method always returns normally.
		try {
			String serviceApi="super/refundCash";
			GoodsSales salesInfo = JSON.parseObject(reqInfo, GoodsSales.class);
			if(null == salesInfo || StringUtils.isNullOrEmpty(salesInfo.getMemberId())){
				return true;
			}
			if ("PART".equalsIgnoreCase(refundType)) {
				salesInfo.setWholeRefund("2");
			}else if ("FULL".equalsIgnoreCase(refundType)) {
				salesInfo.setWholeRefund("1");
			}else if ("NOSALES".equalsIgnoreCase(refundType)) {
				salesInfo.setWholeRefund("0");
				serviceApi="super/noSaleRefundCash";
			}
			List<GoodsSalesDetail> refundsalesItemList= JSON.parseArray(details, GoodsSalesDetail.class);
			// Captured before the NOSALES branch overwrites the id, so salesId in the request is
			// still the id that came in.
			String salesId = salesInfo.getId();
			salesInfo.setSalesNo(salesNo);
			salesInfo.setSalesType("2");
			Map<String, Object> methodMap = new HashMap<String, Object>();
			if("NOSALES".equalsIgnoreCase(refundType)){
				// A NOSALES return has no earlier sale, so the new sales number serves as sale id
				// and each line takes its detailId as id.
				salesInfo.setId(salesNo);
				refundsalesItemList.forEach(it->{
					it.setSalesNo(salesNo);
					it.setSalesId(salesNo);
					it.setId(it.getDetailId());
					it.setSalesNumber(-Math.abs(it.getSalesReturnNo().longValue()));
				});
				MsMemberDef msMember = DataBaseHelper.queryOne(mysqlConn, MsMemberDef.class, "msmember.query.id", new Object[] { salesInfo.getMemberId() });
				if(null == msMember || StringUtils.isNullOrEmpty(msMember.getExField14())){
					return true;
				}
				salesInfo.setExField7(msMember.getExField14());
				methodMap.put("superMemberInstanceId", msMember.getExField14());
			}else{
				// Links the new return to the sale it reverses: the incoming id becomes
				// oriSalesNo, each line's id becomes oriDetailId, and quantities become negative.
				salesInfo.setOriSalesNo(salesId);
				refundsalesItemList.forEach(it -> {
					it.setOriDetailId(it.getId());
					it.setSalesId(salesNo);
					it.setSalesNo(salesNo);
					it.setOraSalesNo(salesId);
					it.setSalesNumber(-Math.abs(it.getSalesReturnNo().longValue()));
				});
				if(StringUtils.isNullOrEmpty(salesInfo.getExField7())){
					return true;
				}
				methodMap.put("superMemberInstanceId", salesInfo.getExField7());
			}
			methodMap.put("salesId", salesId);
			// This save request sends isSearchCash false; the query in getRemoteRefundCash does
			// not send the key.
			methodMap.put("isSearchCash", false);
			methodMap.put("memberId", salesInfo.getMemberId());
			methodMap.put("refundGoodsSales", salesInfo);
			methodMap.put("refundDetailList", refundsalesItemList);
			String result = HttpClientUtils.postMethod(serviceApi, JSON.toJSONString(methodMap));
			BodyContext<RefundCashPojo> context = JSON.parseObject(result,
					new TypeReference<BodyContext<RefundCashPojo>>() {
					});
			String returnCode = context.getPackageHead().getReturnCode();
			if (!"0000".equals(returnCode)) {
				LOG.error("保存返利失败：{}",context.getPackageHead().getReturnMsg());
				return false;
			}
			return true;

		} catch (Exception e) {
			LOG.error("保存返利失败：", e);
			return false;
		}

	}

	/**
	 * Values must follow the placeholder order of the msRefundRebatePayStatus.insert statement:
	 * id, sales id, member id, user id, date, user id again, date again, then null. A failed
	 * insert is only logged.
	 */
	public static void insertMsRefundRebatePayStatus(Connection mysqlConn,String id,String date,
													 String salesId, String memberId,String userId){
		List<Object> list=new ArrayList<>();
		list.add(id);
		list.add(salesId);
		list.add(memberId);
		list.add(userId);
		list.add(date);
		list.add(userId);
		list.add(date);
		list.add(null);
		try {
			DataBaseHelper.save(mysqlConn,"msRefundRebatePayStatus.insert",list.toArray());
		}catch(Exception e) {
			LOG.error("保存销售返利在线支付状态记录表失败：", e);
		}
	}

	/**
	 * Gives null both when no row matches and when the query throws.
	 */
	public static MsRefundRebatePayStatus getMsRefundRebatePayStatusBySalesId(Connection mysqlConn,String salesId){
		try {
			return DataBaseHelper.queryOne(mysqlConn,MsRefundRebatePayStatus.class,"msRefundRebatePayStatus.queryBySalesId", new Object[] { salesId });
		}catch(Exception e) {
			LOG.error("查询销售返利在线支付状态记录表失败：", e);
		}
		return null;
	}

	/**
	 * Writes the status, the current user's id and the current time to the row for the entity's
	 * sales id. It needs a User under "currentUser" in the global context; without one the call
	 * throws and the error is only logged.
	 */
	public static void updateMsRefundRebatePayStatus(Connection mysqlConn,MsRefundRebatePayStatus entity){
		try {
			User user = (User) Global.getContext("currentUser");
			DataBaseHelper.update(mysqlConn,"msRefundRebatePayStatus.updateStatus",entity.getStatus(),user.getId(),Global.getCurDateTime(),entity.getSalesId());
		}catch(Exception e) {
			LOG.error("更新销售返利在线支付状态记录表失败：", e);
		}
	}

	/**
	 * Saves the rebate side of a return once its online payment has succeeded. Each lookup tries
	 * the H2 connection first and falls back to MySQL. Only return sales (type "2") that have a
	 * member, a super member and an existing pay-status row are sent.
	 */
	public static void onlinePaySuccessSaveRefundCash(Connection mysqlConn,Connection h2Conn,String salesId){
		MsRefundRebatePayStatus entity = null;
		try {
			GoodsSales salesInfo = DataBaseHelper.queryOne(h2Conn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[] { salesId });
			if (null == salesInfo) {
				salesInfo = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[] { salesId });
			}
			if (null == salesInfo || !"2".equals(salesInfo.getSalesType())) {
				return;
			}
			if (!StringUtils.isNullOrEmpty(salesInfo.getOriSalesNo())) {
				GoodsSales oriSalesInfo = DataBaseHelper.queryOne(h2Conn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[] { salesInfo.getOriSalesNo() });
				if (null == oriSalesInfo) {
					oriSalesInfo = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "goodsSalesBySalesNo.queryOne", new Object[] { salesInfo.getOriSalesNo() });
				}
				// The original sale's ExField7 is needed because postRemoteRefundCash, called with
				// a null refund type, skips the request when it is empty. If the original sale is
				// not found, this throws before entity is set, so no status is written.
				salesInfo.setExField7(oriSalesInfo.getExField7());
			}
			if (StringUtils.isNullOrEmpty(salesInfo.getMemberId()) || StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
				return;
			}
			entity = getMsRefundRebatePayStatusBySalesId(mysqlConn,salesId);
			if(null == entity){
				return;
			}
			List<GoodsSalesDetail> refundsalesItemList = DataBaseHelper.queryAll(h2Conn, GoodsSalesDetail.class, "goodsalesdetails.query", new Object[] { salesId });
			if (CommonUtils.isEmptyForList(refundsalesItemList)) {
				refundsalesItemList = DataBaseHelper.queryAll(mysqlConn, GoodsSalesDetail.class, "goodsalesdetails.query", new Object[] { salesId });
			}
			if (CommonUtils.isEmptyForList(refundsalesItemList)) {
				throw new ArmException("退货返利，销售单明细查询失败："+salesId);
			}
			// Puts ids back in the shape the caller sent before saving: the sale id becomes the
			// original sale number and each line's id its original detail id, with its own id kept
			// as detailId. postRemoteRefundCash then copies them into oriSalesNo and oriDetailId.
			salesInfo.setId(salesInfo.getOriSalesNo());
			refundsalesItemList.forEach(it->{
				it.setDetailId(it.getId());
				it.setId(it.getOriDetailId());
			});
			if (!postRemoteRefundCash(mysqlConn,JSON.toJSONString(salesInfo),JSON.toJSONString(refundsalesItemList),salesId,null)) {
				throw new ArmException("保存返利失败："+salesId);
			}
			// Status "1" once the save call succeeds; the catch below sets "2" when it fails or
			// anything here throws.
			entity.setStatus("1");
			updateMsRefundRebatePayStatus(mysqlConn,entity);
		} catch (Exception e) {
			if(null != entity){
				entity.setStatus("2");
				updateMsRefundRebatePayStatus(mysqlConn,entity);
			}
			LOG.error("保存返利失败：", e);
		}

	}

	/**
	 * Queries the remote service for the rebate to take back without saving anything, and attaches
	 * the member's account book. It throws ArmException when either input is empty or the service
	 * answers with a code other than 0000, and returns null when the sale has no super member id.
	 */
	private static RefundCashPojo getRemoteRefundCash(Connection mysqlConn, String reqInfo, String details,String refundType) throws Exception {
		String salesNo;
		if (StringUtils.isNullOrEmpty(reqInfo)) {
			throw new ArmException("当前没有需要退货的商品！");
		}
		if (StringUtils.isNullOrEmpty(details)) {
			throw new ArmException("当前没有需要退货的商品明细！");
		}
		GoodsSales salesInfo = JSON.parseObject(reqInfo, GoodsSales.class);
		if (StringUtils.isNullOrEmpty(salesInfo.getSuperMemberId())) {
			return null;
		}
		
		List<GoodsSalesDetail> refundsalesItemList = JSON.parseArray(details, GoodsSalesDetail.class);
		// Same shaping as the save request: negative quantities, original detail ids kept, and any
		// earlier rebate amount cleared so it is not sent back.
		refundsalesItemList.forEach(it -> {
			it.setSalesNumber(-Math.abs(it.getSalesReturnNo().longValue()));
			it.setOriDetailId(it.getId());
			it.setRealRebateDiscountAmount(null);//按行记录实际使用返利金额
		});

		// Looked up with "2" and the member id; a null book makes refundCash answer "0" without
		// comparing.
		MsAcctBookDef msAcctBook = DataBaseHelper.queryOne(mysqlConn, MsAcctBookDef.class, "MsAcctBookByAcctId.queryNotLock",
				new Object[] { "2", salesInfo.getMemberId() });
		salesNo = salesInfo.getId();
		salesInfo.setOriSalesNo(salesNo);
		salesInfo.setSalesType("2");
		salesInfo.setRealRebateDiscountAmount(null);//使用返利金额
		String serviceApi="super/refundCash";
		if ("PART".equalsIgnoreCase(refundType)) {
			salesInfo.setWholeRefund("2");
		}else if ("FULL".equalsIgnoreCase(refundType)) {
			salesInfo.setWholeRefund("1");
		}else if ("NOSALES".equalsIgnoreCase(refundType)) {
			// Without an earlier sale, the request uses salesId "N/A" and numbers the lines R0, R1
			// and so on in list order; a member without ExField14 ends the query with null.
			salesInfo.setWholeRefund(null);
			salesNo="N/A";
			salesInfo.setId(salesNo);
			int index = 0;
			for (GoodsSalesDetail detail : refundsalesItemList) {
				detail.setId("R"+index++);
			}
			serviceApi="super/noSaleRefundCash";
			MsMemberDef msMember = DataBaseHelper.queryOne(mysqlConn, MsMemberDef.class, "msmember.query.id", new Object[] { salesInfo.getMemberId() });
			if(null == msMember || StringUtils.isNullOrEmpty(msMember.getExField14())){
				return null;
			}
			salesInfo.setExField7(msMember.getExField14());
		}
		Map<String, Object> methodMap = new HashMap<String, Object>();
		methodMap.put("salesId", salesNo);
		methodMap.put("memberId", salesInfo.getMemberId());
		methodMap.put("superMemberInstanceId", salesInfo.getExField7());
		methodMap.put("refundGoodsSales", salesInfo);
		methodMap.put("refundDetailList", refundsalesItemList);
		String result = HttpClientUtils.postMethod(serviceApi, JSON.toJSONString(methodMap));
		BodyContext<RefundCashPojo> context = JSON.parseObject(result,
				new TypeReference<BodyContext<RefundCashPojo>>() {
				});
		String returnCode = context.getPackageHead().getReturnCode();
		if (!"0000".equals(returnCode)) {
			LOG.error("保存返利失败：{}", result);
			throw new ArmException("获取返利失败！");
		}
		RefundCashPojo cashPojo = new RefundCashPojo();
		// The body is re-serialized and parsed so its generic content becomes a RefundCashPojo;
		// without a body, an empty pojo is returned that still carries the account book.
		if (null != context.getPackageBody()) {
			cashPojo = JSON.parseObject(JSON.toJSONString(context.getPackageBody()), RefundCashPojo.class);
		}
		cashPojo.setMsAcctBookDef(msAcctBook);
		return cashPojo;
	}


	/**
	 * Spreads |subtract| over the return lines in proportion to each line's deal total and stores
	 * a per-unit amount on each line: realRebateDiscountAmount for type 0, remainingCashShareMoney
	 * for type 1. It then stores |subtract| on the sale. Lines are visited in ascending deal total
	 * without reordering the list. A zero order total with several lines, or a zero quantity,
	 * makes the division throw.
	 */
	private static void calcRealRebate(BigDecimal dealTotalPrice, BigDecimal subtract, List<GoodsSalesDetail> refundsalesItemList, GoodsSales salesInfo, int type) {
		// Atomic holders give the lambda a counter and a running sum it can change.
		AtomicInteger size =  new AtomicInteger(refundsalesItemList.size());
		AtomicReference<BigDecimal> accumulatePrice = new AtomicReference<BigDecimal>(new BigDecimal(0));
		refundsalesItemList.stream().sorted(Comparator.comparing(GoodsSalesDetail::getDealTotalPrice)).forEach(it->{//按成交金额比例分摊返利，最后一行取剩余金额
			if (size.get() == 1) {
				BigDecimal divide = subtract.abs().subtract(accumulatePrice.get()).divide(new BigDecimal(it.getSalesReturnNo().longValue()),0, BigDecimal.ROUND_HALF_UP);
				if (type == 0) {
					it.setRealRebateDiscountAmount(divide);//按行记录实际使用返利金额
				}else {
					it.setRemainingCashShareMoney(divide);
				}
				return;
			}
			// Per-unit share = |subtract| × line total ÷ (order total × quantity), rounded half up
			// to a whole number.
			BigDecimal realRebatePrice = subtract.abs().multiply(new BigDecimal(it.getDealTotalPrice().longValue())).divide(dealTotalPrice.multiply(new BigDecimal(it.getSalesReturnNo().longValue())), 0, BigDecimal.ROUND_HALF_UP);
			// Rounds the share to a multiple of 100, e.g. 231 becomes 200 and 250 becomes 300.
			realRebatePrice = realRebatePrice.divide(new BigDecimal("100"),0,BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100"));
			if (type == 0) {
				it.setRealRebateDiscountAmount(realRebatePrice);//按行记录实际使用返利金额
			}else {
				it.setRemainingCashShareMoney(realRebatePrice);
			}
			// Adds per-unit share times quantity, e.g. 200×1, so the last line can take the
			// remainder.
			accumulatePrice.accumulateAndGet(realRebatePrice.multiply(new BigDecimal(it.getSalesReturnNo().longValue())), BigDecimal::add);
			size.getAndDecrement();
		});

		if (type == 0) {
			salesInfo.setRealRebateDiscountAmount(subtract.abs());//销售单记录实际使用返利金额
		}else {
			salesInfo.setRemainingCashShareMoney(subtract.abs());
		}
	}
}
