package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 提货券Service
 *
 */
public class GoodsTicketService {

	private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

	/**
	 * 使用超级会员兑换券
	 *
	 * @param memberId         会员ID
	 * @param ticketNo         券号
	 * @param msSuperMemberId  超级会员ID
	 * @param totalPriceObject 订单金额
	 * @return 结果的json串
	 */
	public static String useTicketsBySuper(Object totalPriceObject, String ticketNo, String memberId,
			String msSuperMemberId) {
		String json;
		Connection mySqlconn = null;
		Connection h2DBConn = null;
		try {
			// 0.01 定义变量
			GoodsTicket ticket = null;// 提货券
			long totalPrice = 0;// 订单总金额
			if (null != totalPriceObject) {
				// The amount must be an integer string in the same unit as fullMoney; "100" gives
				// 100, while "12.5" throws and ends in the generic error below.
				totalPrice = Long.valueOf(String.valueOf(totalPriceObject));
			}
			mySqlconn = DataBaseHelper.getMysqlConn();
			h2DBConn = DataBaseHelper.getLocalH2DBConn();
			// 1.判断券是否存在
			if (StringUtils.isNullOrEmpty(ticketNo)) {
				return json = JSON.toJSONString(JsonResultFactory.error("没获取到券码，请重新输入！", null));
			}
			if (StringUtils.isNullOrEmpty(memberId)) {
				return json = JSON.toJSONString(JsonResultFactory.error("没获取到会员，请重新输入！", null));
			}
			if (StringUtils.isNullOrEmpty(msSuperMemberId)) {
				return json = JSON.toJSONString(JsonResultFactory.error("没获取到需购买的超级会员，请重新输入！", null));
			}
			GoodsTicketClassify ticketClass = null;// 提货券类型
			List<GoodsTicketClassify> goodsTicketClassifyList = null;
			List<GoodsTicket> goodsTicketList = null;
			if (null == ticket) {
				ticket = queryTicketInfoByNo(mySqlconn, ticketNo);// 从MySql查询券
			}
			if (null == ticket) {
				return json = JSON.toJSONString(JsonResultFactory.error("该券码不正确,请输入正确券码！", null));
			}

			if (StringUtils.isNullOrEmpty(ticket.getMemberId())) {// 券未绑定会员则不能使用
				return json = JSON.toJSONString(JsonResultFactory.error("会员信息为空，如果未注册会员，请先注册再使用优惠券！", null));
			}

			// 2.判断券是否可用
			if (!"super".equals(ticket.getClassifyMode())) {// 判断是否为超级会员卡
				return json = JSON.toJSONString(JsonResultFactory.error("不支持使用非超级会员卡券！", null));
			}
			// A null end time means no expiry; an end time equal to now is still accepted.
			if ((null != ticket.getEndTime()) && ticket.getEndTime().before(Global.getCurrentDateTime())) {// 判断券有效期是否过期
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券已过期，不能使用！", null));
			} else if ("00".equals(ticket.getStatus())) {// 判断券状态是否为初始状态
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券状态为初始状态，不能使用！", null));
			} else if ("02".equals(ticket.getStatus())) {// 判断券状态是否为已使用
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券已使用过！", null));
			} else if ("03".equals(ticket.getStatus())) {// 判断券状态是否为已失效
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券状态已失效！", null));
			} else if ("1".equals(ticket.getChannel())) {// 判断券渠道是否为线上
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券只能在线上使用！", null));
			} else if (!StringUtils.isNullOrEmpty(ticket.getMemberId()) && (StringUtils.isNullOrEmpty(memberId) // 判断券绑定的会员是否为当前会员
					|| !memberId.equals(ticket.getMemberId()))) {
				return json = JSON.toJSONString(JsonResultFactory.error("该券已绑定会员，请输入正确会员信息或点击【会员同步】按钮刷新会员信息后再使用！", null));
			}

			if (null == ticketClass) {
				ticketClass = queryTicketClassInfoByIdCache(mySqlconn, ticket.getClassId());// 查询券类型
			}
			if (null == ticketClass) {
				return json = JSON.toJSONString(JsonResultFactory.error("券类型定义数据异常，为空！", null));
			} else if (!"aftershopping".equals(ticketClass.getEffMode()) && (null != ticket.getStartTime())
					&& !ticket.getStartTime().before(Global.getCurrentDateTime())) {
				return json = JSON.toJSONString(JsonResultFactory.error("该优惠券未在使用期内，不能使用！", null));
			}
			if (!"0".equals(ticketClass.getMoneyMode())) {// 是否为固定金额模式
				return json = JSON.toJSONString(JsonResultFactory.error("超级会员卡券只支持固定金额模式", null));
			} else if ((null != ticketClass.getFullMoney())
					&& (new BigDecimal(totalPrice).compareTo(ticketClass.getFullMoney()) < 0)) { // 判断金额是否满足
				return json = JSON.toJSONString(JsonResultFactory.error("金额不满足！", null));
			}
			// The class's share rule id is copied onto the ticket so it travels back in the
			// success JSON.
			ticket.setShareRuleId(ticketClass.getShareRuleId());
			User currentUser = (User) Global.getContext("currentUser");
			// Mode "3" limits use to the listed shops and mode "2" to the shop that issued the
			// ticket; an empty or other mode applies no shop limit.
			if (!StringUtils.isNullOrEmpty(ticketClass.getUseDepartMode())) {
				if ("3".equals(ticketClass.getUseDepartMode())
						&& !StringUtils.isNullOrEmpty(ticketClass.getAppointUseDepart())
						&& !PromotionUtils.isContains(ticketClass.getAppointUseDepart(), currentUser.getOfficeId())) {
					return json = JSON.toJSONString(JsonResultFactory.error("该优惠券仅限指定门店使用！", null));
				} else if ("2".equals(ticketClass.getUseDepartMode()) && !StringUtils.isNullOrEmpty(ticket.getSendDepartId())
						&& !ticket.getSendDepartId().equals(currentUser.getOfficeId())) {
					// The shop is looked up only to name it in the message; if it is not found the
					// name stays empty.
					Shop shop = DataBaseHelper.queryOne(mySqlconn, Shop.class, "sysoffice.query.byId",
							new Object[] { ticket.getSendDepartId() });
					String shopName = "";
					if (null != shop)
						shopName = shop.getName();
					return json = JSON.toJSONString(JsonResultFactory.error("该优惠券仅限原赠送门店 (" + shopName + ")使用！", null));
				}
			}
			String useRuleIdNoTicket = getUseRuleIdNoTicket(ticketClass.getUseRuleId());
			// 判断是否符合使用条件
            Map<String, Object> param = PromotionUtils.bulidPromotionRuleParam(memberId, null, msSuperMemberId,
					new HashMap<String, Object>());
            if (!checkInRules(useRuleIdNoTicket, param, null, memberId)) {
				return json = JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件！", null));
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("goodsTicket", ticket);
			if (null != mySqlconn)
				mySqlconn.commit();
			return json = JSON.toJSONString(JsonResultFactory.success("使用优惠券成功", map));
		} catch (SQLException e) {
			try {
				if (mySqlconn != null) {
					mySqlconn.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("使用优惠券失败！rollback", e2);
			}
			LOG.error("连接远程服务器失败,使用优惠券失败！", e);
		} catch (Exception e1) {
			try {
				if (mySqlconn != null) {
					mySqlconn.rollback();
				}
			} catch (SQLException e2) {
				LOG.error("使用优惠券失败！rollback", e2);
			}
			LOG.error("使用优惠券失败！", e1);
		} finally {
			try {
				// Either connection may still be null if opening failed; DbUtils.close ignores
				// null, and each close has its own guard so one failure does not skip the other.
				DbUtils.close(mySqlconn);
			} catch (Exception e1) {
				LOG.error("关闭数据库连接失败：", e1);
			}
			try {
				DbUtils.close(h2DBConn);
			} catch (Exception e1) {
				LOG.error("关闭数据库连接失败：", e1);
			}
		}
		// Reached only when an exception was caught; every check above returns its own message, so
		// this generic reply hides the logged cause.
		return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
	}

}
