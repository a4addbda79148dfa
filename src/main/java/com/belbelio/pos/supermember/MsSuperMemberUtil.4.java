package com.belbelio.pos.supermember;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.belbelio.common.config.Global;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.HttpClientUtils;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.DateUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.onlinepay.SybUtil;
import com.belbelio.pos.promotion.GoodsPromotionShare;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class MsSuperMemberUtil {
	/* 日志记录器 */
	private static Logger LOG = LogManager.getLogger(MsSuperMemberUtil.class);

	/*
	 * 保存超级会员实例表
	 */
	private static boolean saveSuperMemberInstance(Connection connH2DB, Connection connMysql, String id,
			MsSuperMemberGrade grade, String memberId, String guideId, String officeId, String paySalesNo, String price,
			long oriPay, GoodsTicket goodsTicket, boolean isOnlinePay, MsMemberDef retMember,
			String superMemberSalesType, String remarks, Date now) throws Exception {
		String salesType = StringUtils.isNullOrEmpty(superMemberSalesType) ? "sale" : superMemberSalesType;
		Boolean result = true;

		Date accountStartDate = null;
		Date effectiveDate = null;
		String discountMoney = "0";
		// Discount is the list price minus the price paid. For example, a grade price of 9900 and
		// a price of "8800" give "1100". A manual renewal measures it from oriPay instead.
		// Long.valueOf throws if price is null or not numeric.
		if (!"manualRenew".equals(superMemberSalesType))
			discountMoney = String.valueOf(grade.getGradePrice().longValue() - Long.valueOf(price).longValue());
		else {
			discountMoney = String.valueOf(oriPay - Long.valueOf(price).longValue());
		}
		// 查询超级会员实例表
		List<MsSuperMemberInstance> instance_list = (List<MsSuperMemberInstance>) DataBaseHelper.queryAll(connMysql,
				MsSuperMemberInstance.class, "msSuperMemberInstanceEffective.query", new Object[] { memberId });
		String activeMode = grade.getActiveMode();
		// Only "immediately" grades are chained after an already effective instance. In every
		// other case effectiveDate stays null here.
		if (null != instance_list && instance_list.isEmpty() == false && activeMode != null
				&& activeMode.equals("immediately")) {
			// 已有生效的超级会员，新实例从其失效日期的次日开始生效
			MsSuperMemberInstance latestInstance = (MsSuperMemberInstance) instance_list.get(0);

			accountStartDate = latestInstance.getInvalidateDate();
			// Formatting to "yyyy-MM-dd" and parsing back drops the time of day, so the new
			// instance starts at midnight of the day after the latest one ends.
			String tempAccountStartDate = new SimpleDateFormat("yyyy-MM-dd").format(Long.valueOf(accountStartDate.getTime()));
			tempAccountStartDate = MsSuperMemberUtil.addDate("day", tempAccountStartDate, 1);
			SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");
			accountStartDate = dfs.parse(tempAccountStartDate);
			effectiveDate = accountStartDate;
			LOG.info("您有已生效的超级会员，效期：【" + latestInstance.getInvalidateDate());
		}

		// 添加进入超级会员实例表
		MsSuperMemberInstance insertInstance = new MsSuperMemberInstance();
		// The value order must match the placeholders of "msSuperMemberInstance.insert".
		// insertInstance mirrors the same values so activation can work from the object without
		// re-reading the row.
		List<Object> insertInstanceList = new ArrayList<Object>();
		insertInstanceList.add(id);
		insertInstance.setId(id);
		insertInstanceList.add(paySalesNo);
		insertInstance.setPaySalesNo(paySalesNo);
		insertInstanceList.add(memberId);
		insertInstance.setMemberId(memberId);

		// The member level id is stored only in multi-price mode. Otherwise the slot is null.
		if (Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true")) {
			insertInstanceList.add(grade.getMemberLevelId());
		} else {
			insertInstanceList.add(null);
		}
		insertInstanceList.add(null);
		insertInstanceList.add(retMember.getExField14());
		insertInstanceList.add(guideId);
		insertInstance.setGuideId(guideId);
		insertInstanceList.add(price);
		insertInstance.setPrice(SybUtil.stringToLong(price));
		insertInstanceList.add(now); // 购买日期
		insertInstance.setPayDate(now);

		insertInstanceList.add(effectiveDate);
		insertInstance.setEffectiveDate(effectiveDate);
		// 失效日期，生效后更新
		insertInstance.setInvalidateDate(null);

		insertInstanceList.add(null); // 结算业务日期
		insertInstanceList.add(officeId);
		insertInstance.setOfficeId(officeId);
		insertInstanceList.add(discountMoney);
		insertInstance.setDiscountMoney(SybUtil.stringToLong(discountMoney));
		// Stays 0 when there is no ticket or the ticket money is empty.
		Long ticketMoney = Long.valueOf(0L);
		// currentUser is dereferenced further down even when there is no ticket, so the context
		// must hold a user before this method is called.
		User currentUser = (User) Global.getContext("currentUser");
		if (goodsTicket != null) {
			if (!StringUtils.isNullOrEmpty(goodsTicket.getMoney()))
				ticketMoney = Long.valueOf(goodsTicket.getMoney());
			// The value order must match "MsSuperMemberInstanceTicketApportion.insert".
			List<Object> apportionList = new ArrayList<Object>();
			apportionList.add(PosUtils.getSequence(8));
			apportionList.add(id);
			apportionList.add(memberId);
			apportionList.add(goodsTicket.getId());
			apportionList.add(ticketMoney);
			GoodsPromotionShare goodsPromotionShare = (GoodsPromotionShare) DataBaseHelper.queryOne(connMysql,
					GoodsPromotionShare.class, "GoodsPromotionShareByTicketNo.query", new Object[] { goodsTicket.getNo() });
			LOG.error("goodsPromotionShare" + JSON.toJSONString(goodsPromotionShare));
			if (goodsPromotionShare != null) {
				apportionList.add(goodsPromotionShare.getBrandId());
				Double brandMoney = null;
				Double brandRadio = null;
				if (goodsPromotionShare.getMoney5() != null) {
					// For type "33" the money fields are ratios in ten-thousandths. For example,
					// money5 of 2500 gives 0.25, and on a ticket of 1000 that is 250.0. For type
					// "2" the field is a fixed amount and the ratio stays null. Any other type
					// leaves both null.
					if ("33".equals(goodsPromotionShare.getType())) {
						brandRadio = Double.valueOf(goodsPromotionShare.getMoney5().longValue()) / 10000.0D;
						brandMoney = brandRadio * Double.valueOf(ticketMoney.longValue());
					} else if ("2".equals(goodsPromotionShare.getType())) {
						brandMoney = Double.valueOf(goodsPromotionShare.getMoney5().longValue());
					}
				}
				apportionList.add(brandRadio);
				apportionList.add(brandMoney);
				Double providerMoney = null;
				Double providerRadio = null;
				if (goodsPromotionShare.getMoney1() != null) {
					if ("33".equals(goodsPromotionShare.getType())) {
						providerRadio = Double.valueOf(goodsPromotionShare.getMoney1().longValue()) / 10000.0D;
						providerMoney = providerRadio * Double.valueOf(ticketMoney.longValue());
					} else if ("2".equals(goodsPromotionShare.getType())) {
						providerMoney = Double.valueOf(goodsPromotionShare.getMoney1().longValue());
					}
				}
				apportionList.add(goodsPromotionShare.getProviderId());
				apportionList.add(providerRadio);
				apportionList.add(providerMoney);
				Double companyMoney = null;
				Double companyRadio = null;
				if (goodsPromotionShare.getMoney2() != null) {
					if ("33".equals(goodsPromotionShare.getType())) {
						companyRadio = Double.valueOf(goodsPromotionShare.getMoney2().longValue()) / 10000.0D;
						companyMoney = companyRadio * Double.valueOf(ticketMoney.longValue());
					} else if ("2".equals(goodsPromotionShare.getType())) {
						companyMoney = Double.valueOf(goodsPromotionShare.getMoney2().longValue());
					}
				}
				apportionList.add(companyRadio);
				apportionList.add(companyMoney);
			} else {
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
				apportionList.add(null);
			}
			apportionList.add(currentUser.getId());
			apportionList.add(now);
			apportionList.add(currentUser.getId());
			apportionList.add(now);
			apportionList.add(remarks);

			if (isOnlinePay) {
				apportionList.add("1");
			} else {
				apportionList.add("0");
			}

			DataBaseHelper.save(connMysql, "MsSuperMemberInstanceTicketApportion.insert", apportionList.toArray());
			// Only offline payment marks the ticket used ("02") right away and pushes that status
			// to YouZan. Online payment leaves the ticket status unchanged here.
			if (!isOnlinePay) {
				DataBaseHelper.update(connMysql, "GoodsTicket.status.update", new Object[] { "02", currentUser.getId(), null,
						id, goodsTicket.getId() });

				// The ticket is read back by the new instance id to get the row as it now stands
				// in the database.
				GoodsTicket reGoodsTicket = (GoodsTicket) DataBaseHelper.queryOne(connMysql, GoodsTicket.class,
						"SuperGoodsTicket.query", new Object[] { id });
				if (null != reGoodsTicket) {
					reGoodsTicket.setStatus("02");
					YouZanGoodsTicketService.updateTicketStatusSynToYouZan(reGoodsTicket, memberId, paySalesNo);
				}

			}
		}
		insertInstanceList.add(ticketMoney);
		insertInstance.setTicketMoney(ticketMoney);

		insertInstanceList.add(salesType);
		insertInstance.setSaleType(salesType);
		// Online payment waits in "paywaiting". Offline payment starts "ineffective" until
		// activation below.
		if (isOnlinePay) {
			insertInstanceList.add("paywaiting"); // 实例状态
		} else {
			insertInstanceList.add("ineffective");
		}
		insertInstanceList.add(null); // 会员销售单号
		// 超级会员等级ID
		insertInstanceList.add(grade.getId());
		insertInstance.setSuperGradeId(grade.getId());
		// 超级会员等级名称
		insertInstanceList.add(grade.getGradeName());
		insertInstance.setGradeName(grade.getGradeName());
		// 超级会员等级售价
		insertInstanceList.add(grade.getGradePrice());
		insertInstance.setGradePrice(String.valueOf(grade.getGradePrice()));
		// 超级会员等级消费限制
		insertInstanceList.add(grade.getConsumeLimit());
		insertInstance.setConsumeLimit(grade.getConsumeLimit());
		// 超级会员等级越界比例
		insertInstanceList.add(grade.getOutLimitScale());
		insertInstance.setOutLimitScale(grade.getOutLimitScale());
		// 超级会员等级生效方式
		insertInstanceList.add(activeMode);
		insertInstance.setActiveMode(activeMode);
		// 超级会员等级购买渠道
		insertInstanceList.add("pos");
		insertInstance.setBuyChannel("pos");
		// 超级会员等级购买开始时间
		insertInstanceList.add(grade.getBuyStartDate());
		insertInstance.setBuyStartDate(grade.getBuyStartDate());
		// 超级会员等级购买结束时间
		insertInstanceList.add(grade.getBuyEndDate());
		insertInstance.setBuyEndDate(grade.getBuyEndDate());
		// 超级会员有效期单位
		insertInstanceList.add(grade.getValidateUnit());
		insertInstance.setValidateUnit(grade.getValidateUnit());
		// 超级会员有效期数量
		insertInstanceList.add(grade.getValidateCount());
		insertInstance.setValidateCount(grade.getValidateCount());
		// 超级会员账期模式
		insertInstanceList.add(grade.getAccountMode());
		insertInstance.setAccountMode(grade.getAccountMode());
		// 超级会员账期步长
		insertInstanceList.add(grade.getAccountModeStep());
		insertInstance.setAccountModeStep(grade.getAccountModeStep());
		// 超级会员是否允许变动
		insertInstanceList.add(grade.getIsComeOn());
		insertInstance.setIsComeOn(grade.getIsComeOn());
		// 超级会员是否允许中断
		insertInstanceList.add(grade.getIsBreak());
		insertInstance.setIsBreak(grade.getIsBreak());
		// 超级会员等级描述
		insertInstanceList.add(grade.getDescription());
		insertInstance.setDescription(grade.getDescription());
		// 超级会员账期结算日
		insertInstanceList.add(grade.getAccountDay());
		insertInstance.setAccountDay(grade.getAccountDay());
		insertInstanceList.add(currentUser.getId());
		insertInstanceList.add(now);
		insertInstanceList.add(currentUser.getId());
		insertInstanceList.add(now);
		insertInstanceList.add(remarks);
		insertInstanceList.add("0"); // 是否标记删除

		LOG.fatal("购买超级会员，id=" + id);
		DataBaseHelper.save(connMysql, "msSuperMemberInstance.insert", insertInstanceList.toArray());

		// 非在线支付：直接更新会员的超级等级，立即生效时生成账期列表
		if (!isOnlinePay) {
			// The member record is switched to this instance only when the member had no effective
			// instance. Otherwise the new one is queued behind the current one.
			MsSuperMemberInstance currentInstance = null;
			if ((null == instance_list) || (instance_list.size() == 0)) {

				currentInstance = insertInstance;

				List<Object> msMemberDefList = new ArrayList<Object>();
				// 更新会员超级等级Id，属性，超级实例Id
				msMemberDefList.add(currentInstance.getSuperGradeId());
				if ("immediately".equals(activeMode)) {
					msMemberDefList.add("effective");
				} else {
					msMemberDefList.add("ineffective");
				}
				msMemberDefList.add(currentInstance.getId());

				if (Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true")) {

					// A failed level-rule call is only logged, and the member level is still
					// changed below. retMember.getLevelId() must not be null here.
					if (!retMember.getLevelId().equals(grade.getMemberLevelId())) {
						try {
							// 规则实例化
							String resultStr;
							Map<String, String> levelParam = new HashMap<String, String>();
							levelParam.put("oldLevel", retMember.getLevelId());
							levelParam.put("newLevel", grade.getMemberLevelId());
							levelParam.put("reason", "购买超级会员时,级别修改");
							levelParam.put("type", "0");
							levelParam.put("memberId", retMember.getId());

							resultStr = HttpClientUtils.postMethod("dealMsLevelRuleInstance", levelParam);
							BodyContext<Map<String, String>> pkg = (BodyContext<Map<String, String>>) JSON.parseObject(resultStr,
									new TypeReference<BodyContext<Map<String, String>>>() {
									}, new Feature[0]);
							if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
								LOG.error("规则实例化失败：" + pkg.getPackageHead().getReturnMsg());
							}
						} catch (Exception e) {
							LOG.error("规则实例化失败,{}", e);
						}
					}

					msMemberDefList.add(grade.getMemberLevelId());
					msMemberDefList.add(memberId);
					// 新版超级会员
					DataBaseHelper.save(connMysql, "msMemberDef.update.forsuper.level", msMemberDefList.toArray());
					DataBaseHelper.save(connH2DB, "msMemberDef.update.forsuper.level", msMemberDefList.toArray());

					// A failed YouZan sync is only logged and does not undo the local update.
					if (Global.getSystemParam("hc.to.yz.flag", "false").equals("true")) {

						Map<String, String> erpSynYzMap = new HashMap<>();
						erpSynYzMap.put("levelId", grade.getMemberLevelId());
						erpSynYzMap.put("memberId", currentInstance.getMemberId());
						String returnStr = HttpClientUtils.postMethod("posUpdateMemberLevelSynYZ", erpSynYzMap);
						BodyContext<Map<String, String>> pkg = (BodyContext<Map<String, String>>) JSON.parseObject(returnStr,
								new TypeReference<BodyContext<Map<String, String>>>() {
								}, new Feature[0]);
						if (!"0000".equals(pkg.getPackageHead().getReturnCode())) {
							LOG.error("POS 购买超级会员变更会员等级同步有赞失败2：" + pkg.getPackageHead().getReturnMsg());
						}
					}

					// Raised after the member rows change.
					Global.MEMBER_FLUSH = true;
				} else {
					msMemberDefList.add(memberId);
					// 旧版超级会员
					DataBaseHelper.save(connMysql, "msMemberDef.update.forsuper", msMemberDefList.toArray());
					DataBaseHelper.save(connH2DB, "msMemberDef.update.forsuper", msMemberDefList.toArray());
					Global.MEMBER_FLUSH = true;
				}
			}

			String validTime = null;
			// Only "immediately" grades are activated here. Other modes, and all online payments,
			// keep result true without an account list. A null from activation means no periods
			// were generated, and the method then returns false.
			if ("immediately".equals(activeMode)) {
				validTime = EnableMsSuperMemberInstance(connMysql, insertInstance);
				if (validTime == null) {
					result = false;
				} else {
					result = true;
					grade.setValidTime(validTime);
				}
			}
		}
		return result.booleanValue();
	}

	/**
	 * 激活超级会员实例，生成超级会员账期列表
	 * 
	 * @return 有效期（生效日期~失效日期），未生成账期时为 null
	 */
	public static String EnableMsSuperMemberInstance(Connection connMysql, MsSuperMemberInstance instance)
			throws Exception {
		String result = null;
		JSONObject obj = new JSONObject();
		// obj is filled in as an out-parameter with accountList, effectiveDate and invalidateDate.
		// The returned object is only checked for null.
		JSONObject objReturn = pVvalideMsSuperMemberAccountList(instance, obj);
		// Null means the unit and account-mode combination is not one that is handled.
		if (null == objReturn) {
			return null;
		}

		Object[][] accountList = (Object[][]) obj.get("accountList");
		// Without account rows the instance is not marked effective and null is returned.
		if (accountList != null && accountList.length > 0) {
			DataBaseHelper.batchSave(connMysql, "MsSuperMemberAccountList.insert", accountList);

			LOG.error("effectiveDate:{},invalidateDate:{}", obj.get("effectiveDate"), obj.get("invalidateDate"));
			// 更新超级会员实例状态为生效
			String effectiveDate = obj.getString("effectiveDate");
			String invalidateDate = obj.getString("invalidateDate");

			// 设置当前操作用户
			User currentUser = (User) Global.getContext("currentUser");
			List<Object> insertInstanceList = new ArrayList<Object>();
			insertInstanceList.add(effectiveDate);
			insertInstanceList.add(invalidateDate);
			insertInstanceList.add("effective");
			insertInstanceList.add(currentUser.getId());
			insertInstanceList.add(Global.getCurDateTime());
			// The value order must match the placeholders of "msSuperMemberInstance.update".
			insertInstanceList.add(instance.getId());

			// Returned as "effective~invalidate", for example "2024-01-01 00:00:00~2024-12-31
			// 23:59:59" (format per DATA_TIME_PATTERN).
			result = effectiveDate + "~" + invalidateDate;
			DataBaseHelper.save(connMysql, "msSuperMemberInstance.update", insertInstanceList.toArray());
			// The in-memory instance carries the new end date back to the caller. The string must
			// parse with DATA_TIME_PATTERN.
			instance.setInvalidateDate(DateUtils.strToDate(invalidateDate, DateUtils.DATA_TIME_PATTERN));
		} else {
			result = null;
		}
		return result;

	}

	/**
	 * 校验有效期与账期配置，并生成超级会员账期列表
	 */
	private static JSONObject pVvalideMsSuperMemberAccountList(MsSuperMemberInstance instance, JSONObject res)
			throws Exception {
		// Each unit allows one account mode. "month" needs "bymonth", and "year" needs "byyear";
		// both default the step to 1. "day" accepts "byday" or "single", and the step is required.
		// Any other unit, or "day" with another mode, returns null rather than throwing.
		if (instance.getValidateCount() == null) {
			throw new Exception("超级会员有效期数量不能为空,请确认配置！");
		}
		if ("month".equals(instance.getValidateUnit())) {
			if (!"bymonth".equals(instance.getAccountMode())) {
				throw new Exception("超级会员有效期单位为月份,账期模式只能是按月,请确认配置！");
			} else {
				if (instance.getAccountModeStep() != null) {
					instance.getAccountModeStep();
				} else {
					instance.setAccountModeStep(Long.valueOf(1L));
				}
				return pCreateMsSuperMemberAccountList(instance, res);
			}
		} else if ("day".equals(instance.getValidateUnit())) {
			if ("bymonth".equals(instance.getAccountMode())) {
				throw new Exception("超级会员有效期单位为天数,账期模式只能按天或单账期,请确认配置！");
			} else if (("byday".equals(instance.getAccountMode())) || ("single".equals(instance.getAccountMode()))) {
				if (instance.getAccountModeStep() == null) {
					throw new Exception("超级会员按天账期模式,账期步长不能为空！");
				}
				return pCreateMsSuperMemberAccountList(instance, res);
			}
		} else if ("year".equals(instance.getValidateUnit())) {
			if (!"byyear".equals(instance.getAccountMode())) {
				throw new Exception("超级会员有效期单位为年份,账期模式只能是按年,请确认配置！");
			} else {
				if (instance.getAccountModeStep() != null) {
					instance.getAccountModeStep();
				} else {
					instance.setAccountModeStep(Long.valueOf(1L));
				}
				return pCreateMsSuperMemberAccountList(instance, res);
			}
		}
		return null;
	}

}
