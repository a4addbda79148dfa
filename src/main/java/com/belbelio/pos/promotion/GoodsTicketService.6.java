package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.login.User;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * Checks for promotion tickets; results are returned as JSON strings built by JsonResultFactory.
 */
public class GoodsTicketService {
	private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);

	/**
	 * 校验运费券能否使用
	 * 
	 * @param freightPriceObject     运费金额
	 * @param ticketNo               券码
	 * @param memberId               会员ID
	 * @param freightTicketsListJson 已使用的运费券列表（JSON）
	 * @return 结果JSON
	 */
	public static String useTicketsByFreight(Object freightPriceObject, String ticketNo, String memberId,
			String freightTicketsListJson) {
		Connection mySqlconn = null;
		Connection h2DBConn = null;
		try {
			long freightPrice = 0;
			if (null != freightPriceObject) {
				// A null price counts as 0. Text that is not a whole number makes Long.valueOf
				// throw, and the caller then gets the generic failure result at the end.
				freightPrice = Long.valueOf(String.valueOf(freightPriceObject));
			}
			mySqlconn = DataBaseHelper.getMysqlConn();
			h2DBConn = DataBaseHelper.getLocalH2DBConn();
			if (StringUtils.isNullOrEmpty(ticketNo)) {
				return JSON.toJSONString(JsonResultFactory.error("没获取到券码，请重新输入！", null));
			}
			if (StringUtils.isNullOrEmpty(memberId)) {
				return JSON.toJSONString(JsonResultFactory.error("没获取到会员，请重新输入！", null));
			}
			List<GoodsTicket> freightTicketsList = new ArrayList<>();
			if (!StringUtils.isNullOrEmpty(freightTicketsListJson)) {
				freightTicketsList = JSON.parseArray(freightTicketsListJson, GoodsTicket.class);
			}
			GoodsTicket ticket = null;
			GoodsTicketClassify ticketClass = null;
			if (null == ticket) {
				ticket = queryTicketInfoByNo(mySqlconn, ticketNo);
			}
			// 校验券逻辑
			if (null == ticket) {
				return JSON.toJSONString(JsonResultFactory.error("该券码不正确,请输入正确券码！", null));
			}
			if (StringUtils.isNullOrEmpty(ticket.getMemberId())) {
				return JSON.toJSONString(JsonResultFactory.error("会员信息为空，如果未注册会员，请先注册再使用优惠券！", null));
			}
			if (!"freight".equals(ticket.getClassifyMode())) {
				return JSON.toJSONString(JsonResultFactory.error("不支持使用非运费券！", null));
			}
			// A ticket without an end time never expires. The expiry check runs before the status
			// checks, so an expired ticket reports expiry whatever its status.
			if (null != ticket.getEndTime() && ticket.getEndTime().before(Global.getCurrentDateTime())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券已过期，不能使用！", null));
			}
			if ("00".equals(ticket.getStatus())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券状态为初始状态，不能使用！", null));
			}
			if ("02".equals(ticket.getStatus())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券已使用过！", null));
			}
			if ("03".equals(ticket.getStatus())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券状态已失效！", null));
			}
			if ("1".equals(ticket.getChannel())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券只能在线上使用！", null));
			}
			if (!StringUtils.isNullOrEmpty(ticket.getMemberId())) {
				// 优惠券有会员信息需要校验
				if (StringUtils.isNullOrEmpty(memberId) || !memberId.equals(ticket.getMemberId())) {
					return JSON
							.toJSONString(JsonResultFactory.error("该券已绑定会员，请输入正确会员信息或点击【会员同步】按钮刷新会员信息后再使用！", null));
				}
			}
			if (null == ticketClass) {
				ticketClass = queryTicketClassInfoByIdCache(mySqlconn, ticket.getClassId());
			}
			if (null == ticketClass) {
				return JSON.toJSONString(JsonResultFactory.error("券类型定义数据异常，为空！", null));
			}
			// 非购物后生效的券需已到开始时间
			if (!"aftershopping".equals(ticketClass.getEffMode()) && null != ticket.getStartTime()
					&& !ticket.getStartTime().before(Global.getCurrentDateTime())) {
				return JSON.toJSONString(JsonResultFactory.error("该优惠券未在使用期内，不能使用！", null));
			}
			User currentUser = (User) Global.getContext("currentUser");
			// 适用门店：全部门店（传空） 2--仅原赠送门店 3--仅指定门店
			if (!StringUtils.isNullOrEmpty(ticketClass.getUseDepartMode())) {
				if ("3".equals(ticketClass.getUseDepartMode())
						&& !StringUtils.isNullOrEmpty(ticketClass.getAppointUseDepart())) {
					// If there is no current user in the context, this throws, and the caller gets
					// the generic failure result.
					if (!PromotionUtils.isContains(ticketClass.getAppointUseDepart(), currentUser.getOfficeId())) {
						return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限指定门店使用！", null));
					}
				}
				if ("2".equals(ticketClass.getUseDepartMode()) && !StringUtils.isNullOrEmpty(ticket.getSendDepartId())) {
					if (!ticket.getSendDepartId().equals(currentUser.getOfficeId())) {
						Shop shop = DataBaseHelper.queryOne(mySqlconn, Shop.class, "sysoffice.query.byId",
								new Object[] { ticket.getSendDepartId() });
						// If the issuing shop is not found, the message shows an empty name.
						String shopName = "";
						if (null != shop) {
							shopName = shop.getName();
						}
						return JSON.toJSONString(JsonResultFactory.error("该优惠券仅限原赠送门店 (" + shopName + ")使用！", null));
					}
				}
			}
			// 配置的不能跟其他券一起使用的规则校验
			if (null != freightTicketsList && !freightTicketsList.isEmpty()) {
				// 免邮券不能和其他券一起使用
				if ("-1".equals(ticketClass.getMoneyMode())) {
					return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件:免邮券只能使用一张，且不能和其他券一起使用！"));
				}
				// Unless use-increase is "1", a second ticket of the same class is refused.
				if (!"1".equals(ticketClass.getUseIncrease())) {
					for (GoodsTicket freightTicket : freightTicketsList) {
						if (freightTicket.getClassId().equals(ticket.getClassId())) {
							return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件:该运费券配置了不能同时使用多张！"));
						}
					}
				}
				for (GoodsTicket freightTicket : freightTicketsList) {
					// 免邮券只能使用一张，且不能和其他券一起使用
					if ("-1".equals(freightTicket.getMoneyMode())) {
						return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件:免邮券只能使用一张，且不能和其他券一起使用！"));
					}
					// Each ticket already applied lowers the remaining freight by its money. For
					// example, freight 10 with applied tickets worth 6 and 5 leaves -1, so the
					// check below rejects the new ticket.
					freightPrice = freightPrice - Long.valueOf(freightTicket.getMoney());
				}
				// 运费被其他运费券抵扣了
				if (freightPrice <= 0) {
					return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件:运费金额已被其他运费券抵扣！"));
				}
			}
			Map<String, Object> map = new HashMap<>();
			map.put("goodsTicket", ticket);
			if (null != mySqlconn) {
				mySqlconn.commit();
			}
			return JSON.toJSONString(JsonResultFactory.success("使用优惠券成功", map));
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
				DbUtils.close(mySqlconn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(h2DBConn);
			} catch (Exception e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		// This is reached only after an exception was caught and logged. Every validation outcome
		// returns earlier.
		return JSON.toJSONString(JsonResultFactory.error("该券不满足使用条件"));
	}

	/**
	 * 判断商品是否参与了自动促销
	 * 
	 * @param item 销售商品
	 * @return 是否自动促销
	 */
	public static boolean isAutoDisFlag(GoodsSalesItemPojo item) {
		// This is true only when some auto-promotion flag is set and a promotion id is present. A
		// null item gives false.
		if (null != item
				&& ((item.isAutoPackageDis() || item.isAutoDiscount()) || "1".equals(item.getPromotionShare()))
				&& !StringUtils.isNullOrEmpty(item.getAutoDisPromId())) {
			return true;
		}
		return false;
	}

}
