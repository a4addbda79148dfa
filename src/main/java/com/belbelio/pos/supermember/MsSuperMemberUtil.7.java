package com.belbelio.pos.supermember;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.service.MsCardTypeDef;
import com.belbelio.pos.service.ServiceCardDef;
import com.belbelio.pos.service.ServiceCardWholeLogConstant;
import com.belbelio.pos.service.ServiceUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class MsSuperMemberUtil {

	private static Logger LOG = LogManager.getLogger(MsSuperMemberUtil.class);

	/**
	 * 服务卡退卡：状态置为已退，写整体日志和服务卡日志；积分兑换时另写一条支付记录
	 */
	public static void refundServiceCard(Connection conn, Connection connH2DB, String guideId, String serviceNo, long realPayMoney, String payWay, String remarks, String type, Double points){
		try{
			if(serviceNo==null||serviceNo.equals("")){
				LOG.error("参数错误");
				return;
			}
			User currentUser = (User) com.belbelio.common.config.Global.getContext("currentUser");
			ServiceCardDef serviceCardDef = (ServiceCardDef) DataBaseHelper.queryOne(conn, ServiceCardDef.class, "ServiceCardByNo.queryForUpdate", new Object[]{serviceNo});
			if(serviceCardDef==null){
				LOG.error("查询服务卡失败,请确认服务卡已购买！");
				return;
			}
			// A snapshot taken before the status changes, so the whole log can record the card
			// both before and after the refund.
			ServiceCardDef oldServiceCard = new ServiceCardDef();
			BeanUtils.copyProperties(oldServiceCard, serviceCardDef);

			MsCardTypeDef msCardTypeDef = (MsCardTypeDef) DataBaseHelper.queryOne(conn, MsCardTypeDef.class, "MsCardTypeDef.queryById", new Object[]{serviceCardDef.getMemberCardTypeId()});
			if(msCardTypeDef==null){
				LOG.error("服务卡定义不存在!");
				return;
			}

			String date = com.belbelio.common.config.Global.getCurDateTime();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// This parse runs only to confirm the time matches yyyy-MM-dd HH:mm:ss. A
			// ParseException here ends the refund before anything is written.
			simpleDateFormat.parse(date);
			//生成销售支付记录
			String paySeq = null;
			MsMemberDef msMemberDef = (MsMemberDef)DataBaseHelper.queryOne(conn, MsMemberDef.class, "msmemberById.query", new Object[]{serviceCardDef.getMemberId()});
			if(null==msMemberDef){
				LOG.error("会员信息不存在");
				return;
			}
			// Only point exchanges write a sales pay record, on the H2 connection. In every other
			// case paySeq stays null in the service card log.
			if(!StringUtils.isNullOrEmpty(type) && "servicePointExchange".equals(type)){
				paySeq = SequeneceHelper.getSequenece("PAY_SEQ", "P", connH2DB);
				List<Object> salePayArgsList = new ArrayList<>();
				// These argument positions must follow the placeholder order of
				// salesPay.insertWithOfficeInfo. The same sequence fills the first three.
				salePayArgsList.add(paySeq);
				salePayArgsList.add(paySeq);
				salePayArgsList.add(paySeq);
				salePayArgsList.add("cash");//payway
				salePayArgsList.add("1");//status
				salePayArgsList.add("0");//deleted
				salePayArgsList.add(date);//processDate
				salePayArgsList.add(null);//payTimes
				salePayArgsList.add(currentUser.getId());//processById
				salePayArgsList.add(type);//type
				if(null==points){
					salePayArgsList.add(null);//amount
				}else{
					//以负数形式插入
					long newPoints = 0 - Math.abs(points.longValue());
					salePayArgsList.add(newPoints);//amount
				}
				salePayArgsList.add(msMemberDef.getId());//accountId
				salePayArgsList.add(null);//costAmount
				salePayArgsList.add(msMemberDef.getId());//partnerId
				// 写入当前周期
				salePayArgsList.add(Global.getContext("cycleId"));
				salePayArgsList.add(currentUser.getId());//createdById
				salePayArgsList.add(date);//createdDate
				salePayArgsList.add(currentUser.getId());//updatedById
				salePayArgsList.add(date);//updatedDate
				if(null==points){
					salePayArgsList.add(remarks);//remarks
				}else{
					// The remark ends with the absolute point count, so remark "兑换" with 120
					// points becomes "兑换120".
					salePayArgsList.add(remarks + Math.abs(points.longValue()));//remarks
				}
				salePayArgsList.add("0");//cancelled
				salePayArgsList.add(currentUser.getCompanyId());
				salePayArgsList.add(currentUser.getOfficeId());
				salePayArgsList.add(com.belbelio.common.config.Global.getMachineId());

				DataBaseHelper.save(connH2DB, "salesPay.insertWithOfficeInfo", salePayArgsList.toArray());
			}

			// The status must be set before saveWholeLog so that the log sees the new state
			// against oldServiceCard.
			serviceCardDef.setStatus("00");// 已退款
			Map<String, Object> wholeLogParamMap = new HashMap();
			wholeLogParamMap.put("guideId", guideId);
			wholeLogParamMap.put("rechargeAmount", 0L);
			ServiceUtils.saveWholeLog(conn, wholeLogParamMap, serviceCardDef,oldServiceCard ,
					ServiceCardWholeLogConstant.RETURN_OPER_TYPE,
					new BigDecimal(0),
					new BigDecimal(0),
					serviceCardDef.getServiceSalesNo());
			List<Object> serviceLogParamList = new ArrayList<Object>();
			serviceLogParamList.add(PosUtils.getSequence(8));//流水id
			serviceLogParamList.add(serviceCardDef.getMemberId());//会员id
			serviceLogParamList.add(serviceCardDef.getId());//服务卡id
			serviceLogParamList.add(currentUser.getOfficeId());//柜组id
			serviceLogParamList.add(guideId);//导购id
			serviceLogParamList.add(serviceCardDef.getTotalAmountBalance());//储值金额
			serviceLogParamList.add(0);//赠送金额
			serviceLogParamList.add(0);//销售积分
			serviceLogParamList.add("R");
			serviceLogParamList.add(0);//消费金额
			serviceLogParamList.add(payWay);//支付方式
			serviceLogParamList.add(paySeq);//支付流水号
			serviceLogParamList.add(null);
			serviceLogParamList.add(currentUser.getId());//创建人
			serviceLogParamList.add(date);//创建时间
			serviceLogParamList.add(currentUser.getId());//修改人
			serviceLogParamList.add(date);//修改时间
			serviceLogParamList.add(remarks);//备注
			serviceLogParamList.add("0");
			serviceLogParamList.add(null);//extField1
			serviceLogParamList.add(null);//extField2
			serviceLogParamList.add(null);//extField3
			serviceLogParamList.add(null);//extField4
			serviceLogParamList.add(null);//extField5
			DataBaseHelper.save(conn, "ServiceCardLog.insert", serviceLogParamList.toArray());

		}catch(Exception e){
			LOG.error("服务退卡失败：", e);
		}
	}

	public static String querySuperMemberReward(String memberId, String buyId) {
		Connection connMysql = null;
		try {
			connMysql = DataBaseHelper.getMysqlConn();
			// A null count fails the Long cast, which ends in the error result.
			long allCount = (Long) DataBaseHelper.queryOneColumn(connMysql, "goodsTicket.super.allCount", new Object[] {memberId, buyId});
			return JSON.toJSONString(JsonResultFactory.success("查询超级会员权益信息成功", allCount));
		} catch (Exception e) {
			LOG.error("查询超级会员权益信息失败：", e);
			try {
				DbUtils.close(connMysql);
			} catch (SQLException e1) {
				LOG.error("查询超级会员权益信息失败：", e1);
			}
		} finally {
			try {
				DbUtils.close(connMysql);
			} catch (SQLException e) {
				LOG.error("查询超级会员权益信息失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("查询超级会员权益信息失败"));
	}

	public static String queryRenewSuperMemberInfo(String memberId) {
		// Both an empty id and an unknown member give a success result that carries a message, not
		// an error.
		if (StringUtils.isNullOrEmpty(memberId)) {
			return JSON.toJSONString(JsonResultFactory.success("会员信息为空，不能查询续费信息"));
		}
		Connection connMysql = null;
		Map<String, Object> retMap = new HashMap<>();
		try {
			connMysql = DataBaseHelper.getMysqlConn();
			MsMemberDef retMember = DataBaseHelper.queryOne(connMysql, MsMemberDef.class, "memberById.query", new Object[] {memberId});
			if (retMember == null) {
				return JSON.toJSONString(JsonResultFactory.success("会员信息为空，不能查询续费信息"));
			}
			//校验会员信息
			String ret = verifyBuySuperMember(retMember, connMysql);
			// "Y" means every check passed. Any other value is the message returned to the caller
			// as the error.
			if ("Y".equals(ret)) {
				//符合条件查询会员的原始超级会员信息
				MsSuperMemberInstance msSuperMemberGrade = DataBaseHelper.queryOne(connMysql, MsSuperMemberInstance.class,
						"msSuperMemberInstanceById.query", new Object[]{retMember.getExField14()});
				List<MsSuperMemberGrade> gradeDefList = new ArrayList<>();
				User currentUser = (User) Global.getContext("currentUser");
				// 获取手动续费配置信息
				List<MsSuperMemberGrade> manualList = DataBaseHelper.queryAll(connMysql, MsSuperMemberGrade.class, "manualList.query",
						new Object[]{retMember.getExField12(), currentUser.getOfficeId()});
				if (CommonUtils.isNotEmptyForList(manualList)) {
					Date nowDate = new Date();
					// Null ids are dropped so the number of placeholders matches the number of
					// bound arguments.
					List<String> manualIdList = manualList.stream().map(MsSuperMemberGrade::getId).filter(Objects::nonNull)
							.collect(Collectors.toList());
					String manualIds = placeholders(manualIdList.size());
					String gradeByIdsSQL = DataBaseHelper.getSql("msSuperMemberGradeByIds.all.query");
					gradeByIdsSQL = gradeByIdsSQL.replace("{0}", manualIds);
					Map<String, MsSuperMemberGrade> newGradeDefMap = DataBaseHelper.queryAll(connMysql, MsSuperMemberGrade.class, gradeByIdsSQL, manualIdList.toArray()).stream()
							.collect(Collectors.toMap(MsSuperMemberGrade::getId, v -> v, (v1, v2) -> v1));
					for (MsSuperMemberGrade config : manualList) {
						if (StringUtils.isNullOrEmpty(config.getId())) {
							continue;
						}
						MsSuperMemberGrade newGradeDef = newGradeDefMap.get(config.getId());
						// A grade is offered only when its status is "yes" and now lies within
						// buyStartDate..buyEndDate, both ends included. The price comes from the
						// manual config, not from the grade.
						if (newGradeDef != null && "yes".equals(newGradeDef.getStatus())
								&& (!nowDate.before(newGradeDef.getBuyStartDate()) && !nowDate.after(newGradeDef.getBuyEndDate()))) {
							newGradeDef.setGradePrice(config.getGradePrice());
							gradeDefList.add(newGradeDef);
						}
					}
				}
				if (CommonUtils.isNotEmptyForList(gradeDefList)) {
					// The renewal rewards are looked up by the member's current grade alone, so
					// one placeholder is enough.
					String EntityId = "(?)";
					String even = "('renewal')";
					String sql = DataBaseHelper.getSql("renewRewardList.query");
					sql = sql.replace("{0}", EntityId);
					sql = sql.replace("{1}", even);
					List<MsSuperMemberReward> renewRewardList = DataBaseHelper.queryAll(connMysql, MsSuperMemberReward.class, sql, new Object[]{retMember.getExField12()});
					if (CommonUtils.isNotEmptyForList(renewRewardList)) {
						for (MsSuperMemberGrade gradeList : gradeDefList) {
							// Each grade gets its own deep copy of the renewal rewards, because
							// line 248 appends grade-specific rewards. A shared list would carry
							// one grade's rewards into every other grade.
							List<MsSuperMemberReward> addRewardList = (List<MsSuperMemberReward>) PosUtils.deepClone(renewRewardList);
							gradeList.setRewardList(addRewardList);
						}
					}
					String sql1 = DataBaseHelper.getSql("renewRewardList.query");
					List<String> gradeIdList = gradeDefList.stream().map(MsSuperMemberGrade::getId).filter(Objects::nonNull)
							.collect(Collectors.toList());
					String idList = placeholders(gradeIdList.size());
					sql1 = sql1.replace("{0}", '(' + idList + ')');
					sql1 = sql1.replace("{1}", "('shop','exclusive')");
					List<MsSuperMemberReward> gradeRewardList = DataBaseHelper.queryAll(connMysql, MsSuperMemberReward.class, sql1, gradeIdList.toArray());
					if (CommonUtils.isNotEmptyForList(gradeRewardList)) {
						for (MsSuperMemberReward renewItem : gradeRewardList) {
							for (MsSuperMemberGrade gradeList : gradeDefList) {
								// Shop and exclusive rewards are added only to the grade whose id
								// matches their entityId.
								if (gradeList.getId().equals(renewItem.getEntityId())) {
									gradeList.getRewardList().add(renewItem);
								}
							}
						}
					}
					retMap.put("superMemberList", gradeDefList);
					retMap.put("msMemberSuperInfo", msSuperMemberGrade);
					return JSON.toJSONString(JsonResultFactory.success("查询超级会员信息成功", retMap));
				} else {
					return JSON.toJSONString(JsonResultFactory.error("当前会员没有可以续费的超级会员卡"));
				}
			} else {
				LOG.error("查询超级会员续费信息失败：{}", ret);
				return JSON.toJSONString(JsonResultFactory.error(ret));
			}
		} catch (Exception e) {
			try {
				DbUtils.close(connMysql);
			} catch (SQLException e1) {
				LOG.error("查询超级会员续费信息失败：", e1);
			}
		} finally {
			try {
				DbUtils.close(connMysql);
			} catch (SQLException e) {
				LOG.error("查询超级会员续费信息失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.success("查询超级会员信息成功", retMap));
	}

	/**
	 * Builds a comma-separated list of placeholders, for example 3 gives "?,?,?" and 0 gives "".
	 */
	private static String placeholders(int count) {
		List<String> marks = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			marks.add("?");
		}
		return String.join(",", marks);
	}

	/**
	 * Returns "Y", or a message naming the first check that failed.
	 */
	public static String verifyBuySuperMember(MsMemberDef retMember, Connection conn) throws SQLException {
		try {
			boolean isSuper = StringUtils.isNullOrEmpty(retMember.getExField12())
					|| StringUtils.isNullOrEmpty(retMember.getExField14())
					|| !"effective".equals(retMember.getExField13());
			if (isSuper) {
				return "非正在生效的超级会员不可续费";
			}

			//校验超级会员等级是否配置了续费
			if (StringUtils.isNullOrEmpty(retMember.getExField12())) {
				return "超级会员等级卡信息不存在";
			}
			MsSuperMemberGrade gradeDef = DataBaseHelper.queryOne(conn, MsSuperMemberGrade.class,
					"msSuperMemberGradeById.all.query", new Object[]{retMember.getExField12()});
			if (null == gradeDef) {
				return "超级会员等级卡信息不存在";
			}
			if (!"yes".equals(gradeDef.getIsComeOn())) {
				return "当前卡未配置续费";
			}
			//存在未生效卡不允许续卡
			List<MsSuperMemberInstance> curList = DataBaseHelper.queryAll(conn, MsSuperMemberInstance.class, "MsSuperMemberInstanceList.query",
					new Object[]{retMember.getId(), "ineffective"});
			if (CommonUtils.isNotEmptyForList(curList)) {
				return "存在未生效卡不允许续费";
			}
			List<MsSuperMemberInstance> oriList = DataBaseHelper.queryAll(conn, MsSuperMemberInstance.class,
					"MsSuperMemberInstanceListByOrgInstanceId.query", new Object[]{retMember.getExField14(), "manualRenew"});
			if (CommonUtils.isNotEmptyForList(oriList)) {
				return "当前卡已续卡，不可再续卡";
			}
		} catch (Exception e) {
			LOG.error("查询超级会员续费校验失败：", e);
		}
		return "Y";
	}
}
