package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.service.ServiceCardDef;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * 
 * 优惠券信息
 *
 */

public class GoodsTicketService {
	
	
	private static Logger LOG = LogManager.getLogger(GoodsTicketService.class);
	
	/**
	 * 退单时，查看赠送优惠券是否已经使用
	 * @param salesId
	 * @return
	 */
	public static String checkSendTicketBySalesId(String salesId) throws SQLException {
		
		// When the network check fails the check is skipped and success is returned, so a refund
		// offline never blocks on sent tickets.
		if(!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.success("网络异常，不校验"));
		}
		
		Connection mysqlConn = null;
		Connection conn = null;
		Map<String, Object> map = new HashMap<>();
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			conn = DataBaseHelper.getLocalH2DBConn();
			boolean normalGoodsTicketFlag = false;
			boolean giftGoodsTicketFlag = false;
			List<GoodsTicket> goodsSendTicketList = DataBaseHelper.queryAll(mysqlConn, GoodsTicket.class, "GoodTicketBySaleNo.query", new Object[] {salesId});
			// With no sent tickets the reply carries only the message, without the flag map.
			if(CommonUtils.isEmptyForList(goodsSendTicketList)) {
				map.put("normalGoodsTicketFlag", normalGoodsTicketFlag);
				map.put("giftGoodsTicketFlag", giftGoodsTicketFlag);
				return JSON.toJSONString(JsonResultFactory.success("无销售赠券"));
			}
			//普通券是否有校验
			List<GoodsTicket> normalGoodsTickets = goodsSendTicketList.stream().filter(it->!"giftCoupons".equals(it.getClassifyMode())).collect(Collectors.toList());
			// Normal tickets are those whose classify mode is not "giftCoupons", null included.
			// The flag is set only when this setting is "true" (any case) and at least one such
			// ticket exists. The setting defaults to "false".
			String flag = Global.getPosConfigEnv("arm-pos.properties", "pos.refund.sendTicketValidate", "false");
			if ("true".equalsIgnoreCase(flag) && normalGoodsTickets.size() > 0) {
				normalGoodsTicketFlag = true;
			}
			
			//精品券是否有校验
			List<GoodsTicket> giftGoodsTickets = goodsSendTicketList.stream().filter(it->"giftCoupons".equals(it.getClassifyMode())).collect(Collectors.toList());
			// Same rule for gift coupons, driven by a separate setting.
			String giftCouponsCountFlag = Global.getPosConfigEnv("arm-pos.properties", "pos.refund.sendGiftTicketValidate", "false");
			if ("true".equalsIgnoreCase(giftCouponsCountFlag) && giftGoodsTickets.size() > 0) {
				giftGoodsTicketFlag = true;
			}
			map.put("normalGoodsTicketFlag", normalGoodsTicketFlag);
			map.put("giftGoodsTicketFlag", giftGoodsTicketFlag);
			return JSON.toJSONString(JsonResultFactory.success("查询销售赠送券已使用成功", map));
		} catch (SQLException e) {
			LOG.error("查询销售赠送券已使用失败：", e);
			// The error is logged and rethrown; both connections are still closed in finally.
			throw e;
		} finally {
			DataBaseHelper.closeWithoutException(conn);
			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
	}
	
	/**
	 * 重支付校验电子券是否已经被使用
	 * @param serviceCardListJson
	 * @return
	 */
	public static String validateUseTicketStatusByRepeatPayServiceCard(String serviceCardListJson) {
		
		if(!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.success("网络异常，不校验"));
		}
		
		Connection mysqlConn = null;
	
			// Input is checked before any connection is opened, so these early returns leave
			// nothing to close.
			if (StringUtils.isNullOrEmpty(serviceCardListJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			List<ServiceCardDef> serviceCardDefList = JSON.parseArray(serviceCardListJson, ServiceCardDef.class);
			if(serviceCardDefList.size() <= 0) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			// Lines without a ticket id are skipped. The first failing ticket ends the whole check
			// with its message, and success is returned only when every ticket passes.
			for (ServiceCardDef detail : serviceCardDefList) {
				String memberId = detail.getMemberId();
				String cardName = detail.getCardName();
				if (StringUtils.isNullOrEmpty(detail.getTicketId())) {
					continue;
				}
				String ticketMessage = null;
				// 查询优惠券信息
				GoodsTicket ticketInfo = queryTicketInfoById(mysqlConn, detail.getTicketId());
				if (null == ticketInfo) {
					ticketMessage = "优惠券信息不存在，不能使用券";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
				// The owner check runs only when the card carries a member id; a blank member id
				// accepts any owner.
				if (!StringUtils.isNullOrEmpty(memberId) && !memberId.equals(ticketInfo.getMemberId())) {
					ticketMessage = "优惠券(" + ticketInfo.getNo() +")，用户没有此优惠券或者优惠券已赠送给好友";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
				// 优惠券状态（00:初始；02：已使用；03：已失效；04：赠送中）
				if ("00".equals(ticketInfo.getStatus())) {
					ticketMessage = "优惠券(" + cardName + ")状态为初始状态，不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				} else if ("02".equals(ticketInfo.getStatus())) {
					// A used ticket ("02") passes only when ExField9 equals this line's service
					// sales number, meaning the same order is being paid again. If either value is
					// blank it counts as used. Statuses other than 00, 02, 03 and 04 pass.
					if(StringUtils.isNullOrEmpty(ticketInfo.getExField9()) || StringUtils.isNullOrEmpty(detail.getServiceSalesNo())) {
						ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用";
						return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
					} else {
						if(!detail.getServiceSalesNo().equals(ticketInfo.getExField9())) {
							ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用,用券单号(" + ticketInfo.getExField9() + ")";
							return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
						}
					}
				}else if("03".equals(ticketInfo.getStatus())){
					ticketMessage = "优惠券(" + cardName + ")已失效，不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}else if("04".equals(ticketInfo.getStatus())) {
					ticketMessage = "优惠券(" + ticketInfo.getNo() + ")，赠送中的优惠券不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
			}
		} catch (Exception e) {
			// Any failure, including a lookup error, is reported to the caller with the generic
			// in-progress message.
			LOG.error("订单正在处理中，请稍后再试：", e);
			return JSON.toJSONString(JsonResultFactory.error("订单正在处理中，请稍后再试！"));
		} finally {
			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}

		return JSON.toJSONString(JsonResultFactory.success("重支付校验用券状态成功"));
	}
	
	/**
	 * 重支付校验电子券是否已经被使用
	 * @param salesGoodsListJson
	 * @return
	 */
	public static String validateUseTicketStatusByRepeatPay(String salesGoodsListJson) throws SQLException {
		
		if(!Global.networkCheck()) {
			return JSON.toJSONString(JsonResultFactory.success("网络异常，不校验"));
		}
		
		Connection mysqlConn = null;
		Connection conn = null;
			if (StringUtils.isNullOrEmpty(salesGoodsListJson)) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
			List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
			if(salesGoodsList.size() <= 0) {
				return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
			}
		try {
			mysqlConn = DataBaseHelper.getMysqlConn();
			conn = DataBaseHelper.getLocalH2DBConn();
			
			// Only the first line's sale id is used for the owner and reuse checks.
			String salesId = salesGoodsList.stream().map(GoodsSalesDetail::getSalesId).distinct().findFirst().orElse(null);
			String memberId = null;
			if(!StringUtils.isNullOrEmpty(salesId)) {
				// The sale is looked up locally first, then remotely by id plus the date taken
				// from the id, and finally remotely by id alone. If none is found the member id
				// stays null, which turns off the owner check below.
				GoodsSales goodsSales = DataBaseHelper.queryOne(conn, GoodsSales.class, "goodsSales.queryById", new Object[] { salesId });
				if(null == goodsSales) {
					String creatDate = CommonUtils.getSubstringDate(salesId);
					if(!StringUtils.isNullOrEmpty(creatDate)) {
						goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "goodsSales.queryByIdAndCreatDate", new Object[] { salesId, creatDate, creatDate });
					}
					if(goodsSales == null) {
						goodsSales = DataBaseHelper.queryOne(mysqlConn, GoodsSales.class, "goodsSales.queryById", new Object[] { salesId });
					}
				}
				if(null != goodsSales) {
					memberId = goodsSales.getMemberId();
				}
			}
			
			for (GoodsSalesDetail detail : salesGoodsList) {
				if (StringUtils.isNullOrEmpty(detail.getTicketId())) {
					continue;
				}
				String ticketMessage = null;
				// 查询优惠券信息
				GoodsTicket ticketInfo = queryTicketInfoById(mysqlConn, detail.getTicketId());
				if (null == ticketInfo) {
					ticketMessage = "优惠券信息不存在，不能使用券";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
				
				if (!StringUtils.isNullOrEmpty(memberId) && !memberId.equals(ticketInfo.getMemberId())) {
					ticketMessage = "优惠券(" + ticketInfo.getNo() +")，用户没有此优惠券或者优惠券已赠送给好友";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
				// 优惠券状态（00:初始；02：已使用；03：已失效；04：赠送中）
				if ("00".equals(ticketInfo.getStatus())) {
					ticketMessage = "优惠券(" + detail.getGoodsName() + ")状态为初始状态，不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				} else if ("02".equals(ticketInfo.getStatus())) {
					// Here a used ticket passes only when it was used by this same sale id.
					if(StringUtils.isNullOrEmpty(ticketInfo.getExField9()) || StringUtils.isNullOrEmpty(salesId)) {
						ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用";
						return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
					} else {
						if(!salesId.equals(ticketInfo.getExField9())) {
							ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用,用券单号(" + ticketInfo.getExField9() + ")";
							return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
						}
					}
				}else if("03".equals(ticketInfo.getStatus())){
					ticketMessage = "优惠券(" + detail.getGoodsName() + ")已失效，不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}else if("04".equals(ticketInfo.getStatus())) {
					ticketMessage = "优惠券(" + ticketInfo.getNo() + ")，赠送中的优惠券不能使用";
					return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
				}
			}
		} catch (Exception e) {
			LOG.error("订单正在处理中，请稍后再试：", e);
			return JSON.toJSONString(JsonResultFactory.error("订单正在处理中，请稍后再试！"));
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
			try {
				DbUtils.close(mysqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}

		return JSON.toJSONString(JsonResultFactory.success("重支付校验用券状态成功"));
	}

	
	/**
	 * Applies changed ticket amounts to the promotion relations in place and returns the
	 * relations. Only the first editable ticket whose money differs from its original amount can
	 * hand the whole ticket list to a relation with no tickets. Otherwise matching ticket ids in
	 * each relation take the new amount, and the relation's deal price is set to it.
	 */
	public static String changeTickListMoney(String ticketListJStr, String goodsPromotionRelationJson) {
		// 优惠券集合
		List<GoodsTicketClassify> ticketList = JSON.parseArray(ticketListJStr, GoodsTicketClassify.class);
		if(null == ticketList || ticketList.isEmpty()) {
			return JSON.toJSONString(JsonResultFactory.success("券信息为空"));
		}
		List<GoodsPromotionRelationPojo> gpRelations = JSON.parseArray(goodsPromotionRelationJson, GoodsPromotionRelationPojo.class);
		if(null == gpRelations || gpRelations.isEmpty()) {
			return JSON.toJSONString(JsonResultFactory.success("券促销关联信息为空"));
		}
		//赋值优惠券优惠后金额
		for(GoodsTicketClassify classItem : ticketList) {
			// Only "0" marks a ticket whose amount may be changed.
			if(!"0".equals(classItem.getMoneyChange())) {//该券不让修改
				continue;
			}
			boolean changeFlag = false;
			if(!classItem.getMoney().equals(classItem.getOriMoney())) {//修改了金额
				// 设置营销关联信息
				if(null != gpRelations && !gpRelations.isEmpty()) {
					//赋值商品促销关联信息
					Iterator<GoodsPromotionRelationPojo> iterator = gpRelations.iterator();
					while(iterator.hasNext()) {
						GoodsPromotionRelationPojo relation = iterator.next();
						if(null == relation.getGoodsTicketClassiList() || relation.getGoodsTicketClassiList().isEmpty()) {//优惠券为空
							relation.setGoodsTicketClassiList(ticketList);
							changeFlag = true;
							break;
						} else {//修改优惠券信息
							for(GoodsTicketClassify relaClassItem : relation.getGoodsTicketClassiList()) {
								if(relaClassItem.getId().equals(classItem.getId())) {
									relaClassItem.setMoney(classItem.getMoney());
									// The amount must parse as a whole number: "500" gives 500L,
									// while "5.00" throws NumberFormatException.
									relation.setDealPrice(Long.valueOf(classItem.getMoney()));
								}
							}
						}
						if(changeFlag) {
							break;
						}
					}
				}
			} 
			// Once a relation has taken the whole ticket list, no further tickets are applied.
			if(changeFlag) {
				break;
			}
		}
		Map<String, Object> map = new HashMap<>();
		map.put("goodsPromotionRelation", gpRelations);
		return JSON.toJSONString(JsonResultFactory.success("优惠券修改金额信息成功", map));
	}
	
	/**
	 * 发券短信
	 * @param sendSalesId
	 * @param memberId
	 * @param busiType 业务类型（regist：注册发券）
	 * @return
	 */
	public static String sendTicketSms(String sendSalesId, String memberId, String busiType) {
		Connection myqldbConn = null;
		try {
			if(StringUtils.isNullOrEmpty(sendSalesId) || StringUtils.isNullOrEmpty(memberId)) {
				LOG.error("发券短信:发券单号或会员号不能为空");
				return JSON.toJSONString(JsonResultFactory.error("发券单号或会员号不能为空！"));
			}
			if(!Global.networkCheck()) {
				LOG.error("发券短信:当前网络状态异常，请检查网络！" + sendSalesId);
	      		return JSON.toJSONString(JsonResultFactory.error("当前网络状态异常，请检查网络！"));
	      	}
			myqldbConn = DataBaseHelper.getMysqlConn();
			if(myqldbConn == null) {
				LOG.error("发券短信:获取远程数据连接失败！" + sendSalesId);
				return JSON.toJSONString(JsonResultFactory.error("获取远程数据连接失败"));
			}
			List<GoodsTicket> goodsTickets = null;
			// Registration looks tickets up by send number and status "01". Other business types
			// use member, send number and statuses "01" and "04".
			if ("regist".equals(busiType)) {
				goodsTickets = DataBaseHelper.queryAll(myqldbConn, GoodsTicket.class, "MemberSendTickets.regist.query", new Object[] {sendSalesId, "01"});
			} else {
				goodsTickets = DataBaseHelper.queryAll(myqldbConn, GoodsTicket.class, "MemberSendTickets.query", new Object[] {memberId, sendSalesId, "01", "04"});
			}
			// ticket订单通知
			if (goodsTickets != null && !goodsTickets.isEmpty()) {
				// The notice is sent only when tickets were found; the commit follows either way.
				CommonUtils.posNotice4Ticket("member.voucher.notification", "send", goodsTickets);
			}
			myqldbConn.commit();
		} catch (Exception e) {
			try {
				myqldbConn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			LOG.error("发券短信失败", e);
			return JSON.toJSONString(JsonResultFactory.error("发券短信失败"));
		} finally {
			try {
				DbUtils.close(myqldbConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.success("发券短信成功"));
	}
}
