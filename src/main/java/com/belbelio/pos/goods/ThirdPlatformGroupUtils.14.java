package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.SnowIdUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.exception.ArmException;
import com.belbelio.pos.goods.dto.VerifyResultDto;
import com.belbelio.pos.goods.entity.GrpExtErrorMsg;
import com.belbelio.pos.goods.entity.GrpExtProdExchange;
import com.belbelio.pos.goods.service.GrpExtExchangeService;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.service.MsCardTypeDef;
import com.belbelio.pos.service.ServiceCardDef;
import com.belbelio.pos.service.ServiceCardWholeLogConstant;
import com.belbelio.pos.service.ServiceUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * 第三方团购平台工具类
 */
public class ThirdPlatformGroupUtils {
	private static Logger LOG = LogManager.getLogger(ThirdPlatformGroupUtils.class);

	/**
	 * 服务卡退卡
	 *
	 * @param serviceNo    服务卡号
	 * @param realPayMoney 退款总金额
	 * @param payWay       支付方式
	 * @param remarks      备注
	 * @param guideId      导购员id
	 */
	private static String refundServiceCard(Connection conn, Connection connH2DB, String serviceNo, long realPayMoney, String payWay, String remarks, String guideId) throws Exception {
		// Returns null for a blank card number, a missing card, a missing card type or a missing
		// member. On success it returns the new sales number.
		if (serviceNo == null || serviceNo.equals("")) {
			LOG.error("参数错误");
			return null;
		}
		User currentUser = (User) Global.getContext("currentUser");
		//----根据服务卡号查询服务卡定义
		ServiceCardDef serviceCardDef = DataBaseHelper.queryOne(conn, ServiceCardDef.class, "ServiceCardByNo.queryForUpdate", new Object[]{serviceNo});
		if (serviceCardDef == null) {
			LOG.error("查询服务卡失败,请确认服务卡已购买！");
			return null;
		}
		// Snapshot taken before the status change, so the whole log can record old and new states.
		ServiceCardDef oldServiceCard = new ServiceCardDef();
		BeanUtils.copyProperties(oldServiceCard, serviceCardDef);
		MsCardTypeDef msCardTypeDef = DataBaseHelper.queryOne(conn, MsCardTypeDef.class, "MsCardTypeDef.queryById", new Object[]{serviceCardDef.getMemberCardTypeId()});
		if (msCardTypeDef == null) {
			LOG.error("服务卡定义不存在!");
			return null;
		}
		String date = Global.getCurDateTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The parsed value is discarded; this only throws if the current time string does not
		// match the pattern.
		format.parse(date);
		MsMemberDef msMemberDef = DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.query", new Object[]{serviceCardDef.getMemberId()});
		if (null == msMemberDef) {
			LOG.error("会员信息不存在");
			return null;
		}
		String paySeq = null;
		/********  写销售单   ********/
		GoodsSales salesInfo = new GoodsSales();
		salesInfo.setRealPay(realPayMoney);
		salesInfo.setMemberId(serviceCardDef.getMemberId());
		// One sales number serves as both sale fields of the pay record, the refund bill and the
		// return value.
		String serviceSalesNo = PosUtils.getSequence(8);
		salesInfo.setSuperMemberId(msMemberDef.getExField12());
		/*******************写销售支付记录*****************************/
		String logId = PosUtils.getSequence(8);
		List<Object> salePayArgsList = new ArrayList<>();
		// The same pay sequence is stored in the H2 pay record and in the service card log.
		paySeq = "P" + SnowIdUtils.uniqueLong();
		salePayArgsList.add(paySeq);
		salePayArgsList.add(serviceSalesNo);
		salePayArgsList.add(serviceSalesNo);
		salePayArgsList.add(payWay);
		salePayArgsList.add("1");
		salePayArgsList.add(realPayMoney);
		salePayArgsList.add(date);
		salePayArgsList.add(null);
		salePayArgsList.add(currentUser.getId());
		salePayArgsList.add("service");
		salePayArgsList.add(null);
		salePayArgsList.add(msMemberDef.getId());
		salePayArgsList.add(null);
		salePayArgsList.add(msMemberDef.getId());
		salePayArgsList.add(Global.getContext("cycleId"));
		salePayArgsList.add(currentUser.getId());
		salePayArgsList.add(date);
		salePayArgsList.add(currentUser.getId());
		salePayArgsList.add(date);
		salePayArgsList.add(remarks);
		salePayArgsList.add("0");
		salePayArgsList.add(currentUser.getCompanyId());
		salePayArgsList.add(currentUser.getOfficeId());
		salePayArgsList.add(Global.getMachineId());
		salePayArgsList.add("POS");
		// The pay record goes to H2, while the card logs and the refund bill go through conn.
		DataBaseHelper.save(connH2DB, "salesPay.insertGrpExchange", salePayArgsList.toArray());
		//----写服务卡全量日志
		Map<String, Object> wholeLogParamMap = new HashMap<>();
		wholeLogParamMap.put("guideId", guideId);
		wholeLogParamMap.put("rechargeAmount", realPayMoney);
		// Set before the whole log is written, so the log shows the card as "00" against the old
		// snapshot.
		serviceCardDef.setStatus("00");
		ServiceUtils.saveWholeLog(conn, wholeLogParamMap, serviceCardDef, oldServiceCard, ServiceCardWholeLogConstant.RETURN_OPER_TYPE, new BigDecimal(serviceCardDef.getTotalAmountBalance()), new BigDecimal(serviceCardDef.getGiftAmountBalance()), serviceCardDef.getServiceSalesNo());
		//---生成退服务卡单据
		ServiceUtils.saveRefundServiceBill(conn, connH2DB, serviceCardDef, msCardTypeDef, -1 * realPayMoney, BigDecimal.valueOf(-1 * realPayMoney), serviceSalesNo, salesInfo, serviceCardDef.getId(), logId, remarks, guideId);
		//---写服务卡日志
		List<Object> serviceLogParamList = new ArrayList<>();
		serviceLogParamList.add(logId);
		serviceLogParamList.add(serviceCardDef.getMemberId());
		serviceLogParamList.add(serviceCardDef.getId());
		serviceLogParamList.add(currentUser.getOfficeId());
		serviceLogParamList.add(guideId);
		serviceLogParamList.add(serviceCardDef.getTotalAmountBalance());
		serviceLogParamList.add(realPayMoney);
		serviceLogParamList.add(realPayMoney);
		serviceLogParamList.add("R");
		serviceLogParamList.add(0);
		serviceLogParamList.add(payWay);
		serviceLogParamList.add(paySeq);
		serviceLogParamList.add(null);
		serviceLogParamList.add(currentUser.getId());
		serviceLogParamList.add(date);
		serviceLogParamList.add(currentUser.getId());
		serviceLogParamList.add(date);
		serviceLogParamList.add(remarks);
		serviceLogParamList.add("0");
		serviceLogParamList.add(null);
		serviceLogParamList.add(null);
		serviceLogParamList.add(null);
		serviceLogParamList.add(null);
		serviceLogParamList.add(null);
		DataBaseHelper.save(conn, "ServiceCardLog.insert", serviceLogParamList.toArray());
		return serviceSalesNo;

	}

	//团购券校验取消
	public static String groupCancelVerify(String exchangeIds) {
		if (StringUtils.isBlank(exchangeIds)) {
			return JSON.toJSONString(JsonResultFactory.error("团购券核销重试失败: 参数不能为空"));
		}
		User currentUser = (User) Global.getContext("currentUser");
		List<String> exchangeIdList = Arrays.asList(exchangeIds.split(","));
		VerifyResultDto resultDto = new VerifyResultDto();
		resultDto.setExchangeIdJoin(exchangeIds);
		Connection connH2DB = null;
		Connection mySqlConn = null;
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			//检查交接班
			String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
			// Any shift-check result other than CHECK_SUCCESS is returned to the caller as is.
			if (!sRet.equals("CHECK_SUCCESS")) {
				return sRet;
			}
			// Makes one retry attempt. If it succeeds, the coupon was already redeemed on the
			// platform, so the cancel is answered as a success saying it cannot be cancelled.
			batchRetryComm(mySqlConn, connH2DB, 1, resultDto);
			resultDto.setHasSucc(true);
			return JSON.toJSONString(JsonResultFactory.success("查询到该记录在团购平台已核销成功，无法取消该记录己更新为“核销成功”", resultDto));
		} catch (ArmException e) {
			LOG.error("取消核销失败，核销单号：{}，错误原因：{}", exchangeIds, e.getMessage());
			try {
				List<GrpExtProdExchange> list = GrpExtExchangeService.queryByIds(mySqlConn, exchangeIds);
				if (CommonUtils.isEmpty(list)) {
					return JSON.toJSONString(JsonResultFactory.error("取消失败: 核销数据不存在"));
				}
				for (GrpExtProdExchange exchange : list) {
					// Only rows with status "1" are updated; all other rows are left unchanged.
					if (!"1".equals(exchange.getStatus())) {
						continue;
					}
					String returnMsg = Optional.ofNullable(exchange.getFailReason()).orElse("");
					// The fail reason is cut to its first 500 characters before it is stored.
					if (returnMsg.length() > 500) {
						returnMsg = returnMsg.substring(0, 500);
					}
					DataBaseHelper.update(mySqlConn, "grpExtExchange.update.fail4", exchange.getFailCode(), returnMsg, currentUser.getId(), Global.getCurDateTime(), currentUser.getId(), Global.getCurDateTime(), currentUser.getOfficeId(), exchange.getId());
				}
				// Only the MySQL updates are committed here; nothing is written to H2 on this
				// path.
				mySqlConn.commit();
				return JSON.toJSONString(JsonResultFactory.success("取消成功"));
			} catch (Exception e1) {
				DataBaseHelper.rollbackWithoutException(mySqlConn);
				LOG.error("取消核销失败，核销单号：{}，错误原因：{}", exchangeIds, e);
				return JSON.toJSONString(JsonResultFactory.error("获取结果失败，请稍后重试"));
			}
		} catch (Exception e) {
			DataBaseHelper.rollbackWithoutException(mySqlConn);
			LOG.error("取消核销失败，核销单号：{}，错误原因：{}", exchangeIds, e);
			return JSON.toJSONString(JsonResultFactory.error("获取结果失败，请稍后重试!"));
		} finally {
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
	}

	//批量重试核销场景
	public static String batchRetryVerify(String exchangeIds, Integer count) {
		Connection connH2DB = null;
		Connection mySqlConn = null;
		String errorMsg = null;
		List<String> exchangeIdList = new ArrayList<>();
		boolean flag = false;
		if (null == count) {
			// A null count falls back to the group.verify.auto.retry.count property, or 3 when
			// that property is unset.
			count = Integer.valueOf(Global.getPosProperties("group.verify.auto.retry.count", "3"));
		}
		if (StringUtils.isBlank(exchangeIds)) {
			return JSON.toJSONString(JsonResultFactory.error("团购券核销重试失败: 参数不能为空"));
		}
		exchangeIdList = Arrays.asList(exchangeIds.split(","));
		VerifyResultDto resultDto = new VerifyResultDto();
		resultDto.setExchangeIdJoin(exchangeIds);
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			batchRetryComm(mySqlConn, connH2DB, count, resultDto);
			resultDto.setHasSucc(true);
			return JSON.toJSONString(JsonResultFactory.success("团购券核销成功", resultDto));
		} catch (ArmException e) {
			LOG.error("批量重试失败，核销单号：{}，错误原因：{}", exchangeIds, e.getMessage());
			// No rollback happens here, because ids that succeeded were already committed inside
			// batchRetryComm.
			return JSON.toJSONString(JsonResultFactory.error(e.getMessage(), resultDto));
		} catch (Exception e) {
			LOG.error("批量重试失败，核销单号：{}，错误原因：{}", exchangeIds, e);
			errorMsg = e.getMessage();
			DataBaseHelper.rollbackWithoutException(connH2DB);
			DataBaseHelper.rollbackWithoutException(mySqlConn);
		} finally {
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.error(errorMsg));
	}

	/**
	 * Retries each id up to count times. Every id that succeeds is committed on both connections
	 * at once, so ids that succeeded stay committed even when a later id fails and the method
	 * throws.
	 */
	private static void batchRetryComm(Connection mySqlConn, Connection connH2DB, int count, VerifyResultDto resultDto) throws SQLException {
		List<String> exchangeIdList = Arrays.asList(resultDto.getExchangeIdJoin().split(","));
		boolean retrySuccess = true;
		for (String exchangeId : exchangeIdList) {
			boolean flag = true;
			for (int i = 0; i < count; i++) {
				try {
					retryCommon(connH2DB, mySqlConn, exchangeId, resultDto);
					connH2DB.commit();
					mySqlConn.commit();
					flag = true;
					break;
				} catch (Exception e) {
					flag = false;
					GrpExtErrorMsg grpExtErrorMsg = resultDto.getErrorMsg();
					// When the recorded error has status "0", the remaining attempts for this id
					// are skipped and it counts as failed.
					if (null != grpExtErrorMsg && "0".equals(grpExtErrorMsg.getStatus())) {
						break;
					}
				}
			}
			if (!flag && retrySuccess) {
				retrySuccess = false;
			}
		}
		resultDto.setVerifyCount(exchangeIdList.size());
		// With count 0 the retry loop never runs and every flag stays true, so only this check
		// stops the batch from being reported as a success.
		if (count == 0) {
			resultDto.setStatus("1");
			throw new ArmException("团购券核销重试失败");
		}
		if (!retrySuccess) {
			resultDto.setStatus("1");
			throw new ArmException("团购券核销重试失败");
		}
		//说明都核销成功了
		List<GrpExtProdExchange> exchangeList = GrpExtExchangeService.queryByIds(mySqlConn, resultDto.getExchangeIdJoin());
		if (CommonUtils.isEmpty(exchangeList)) {
			resultDto.setStatus("1");
			throw new ArmException("团购券核销重试失败: 核销数据不存在");
		}
		// 使用库中查到的核销单号拼入SQL，并转义反斜杠和单引号
		String exchangeIdJoins = exchangeList.stream()
				.map(exchange -> String.valueOf(exchange.getId()))
				.map(id -> id.replace("\\", "\\\\").replace("'", "''"))
				.collect(Collectors.joining("','", "'", "'"));
		resultDto.setExchangeList(exchangeList);
		resultDto.setVerifyCount(exchangeList.size());
		// The first row's entity type decides the lookup for the whole batch. "T" loads tickets
		// and "S" loads service cards; any other type sets neither list.
		String entityType = exchangeList.get(0).getEntityType();
		if ("T".equalsIgnoreCase(entityType)) {
			String exSql = DataBaseHelper.getSql("goodsTicket.byVerifyExchangeIds");
			exSql = exSql.replace("{0}", exchangeIdJoins);
			List<GoodsTicket> list = DataBaseHelper.queryAll(mySqlConn, GoodsTicket.class, exSql);
			resultDto.setSendTicketList(list);
		} else if ("S".equalsIgnoreCase(entityType)) {
			String exSql = DataBaseHelper.getSql("serviceCardDef.byVerifyExchangeIds");
			exSql = exSql.replace("{0}", exchangeIdJoins);
			List<ServiceCardDef> list = DataBaseHelper.queryAll(mySqlConn, ServiceCardDef.class, exSql);
			resultDto.setServiceCardDefList(list);
		}
		resultDto.setEntityType(entityType);
	}

	public static String douRetryVerify(String exchangeId) {
		Connection connH2DB = null;
		Connection mySqlConn = null;
		VerifyResultDto resultDto = new VerifyResultDto();
		try {
			connH2DB = DataBaseHelper.getLocalH2DBConn();
			mySqlConn = DataBaseHelper.getMysqlConn();
			//检查交接班
			String sRet = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
			if (!sRet.equals("CHECK_SUCCESS")) {
				return sRet;
			}
			retryCommon(connH2DB, mySqlConn, exchangeId, resultDto);
			// MySQL is committed before H2 here, which is the reverse of the order used in
			// batchRetryComm.
			mySqlConn.commit();
			connH2DB.commit();
			return JSON.toJSONString(JsonResultFactory.success("团购券核销撤销成功！", resultDto));
		} catch (Exception e) {
			// The exception message is returned to the caller in the result as the fail reason.
			resultDto.setFailReason(e.getMessage());
			DataBaseHelper.rollbackWithoutException(connH2DB);
			DataBaseHelper.rollbackWithoutException(mySqlConn);
		} finally {
			DataBaseHelper.closeWithoutException(connH2DB);
			DataBaseHelper.closeWithoutException(mySqlConn);
		}
		return JSON.toJSONString(JsonResultFactory.error("团购券核销重试失败", resultDto));
	}


}
