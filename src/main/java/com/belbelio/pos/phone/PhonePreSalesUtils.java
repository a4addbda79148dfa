/*
 * Reads, lists, cancels and creates phone pre-sale orders, and turns a pre-sale into a finished
 * local sale when the goods are picked up. submitPhonePreSales writes the pre-sale header and
 * lines to MySQL, drawing sale and line numbers from sequences on the local H2 database. The two
 * query methods and cancelPhoneSales read or update those MySQL rows. phoneSalesPickUp copies the
 * order into H2 sales tables, deducts stock, handles promotions, tickets, member card and points,
 * and then marks the MySQL pre-sale as done. Every public method takes the cashier from the Global
 * context entry "currentUser", opens its own connections, closes them in finally, and returns a
 * JsonResultFactory result as a JSON string.
 */
package com.belbelio.pos.phone;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;
import com.belbelio.common.config.SysOfficeConfig;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.common.utils.PosUtils;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.SequeneceHelper;
import com.belbelio.pos.card.MsCardDef;
import com.belbelio.pos.goods.GoodsBaseUtils;
import com.belbelio.pos.goods.GoodsInvCtrl;
import com.belbelio.pos.goods.GoodsInvCtrlUtils;
import com.belbelio.pos.goods.GoodsSales;
import com.belbelio.pos.goods.GoodsSalesDetail;
import com.belbelio.pos.goods.GoodsSalesPayDetail;
import com.belbelio.pos.goods.GoodsShiftCycleUtils;
import com.belbelio.pos.login.ShopPos;
import com.belbelio.pos.login.User;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;
import com.belbelio.pos.o2o.PreGoodsSales;
import com.belbelio.pos.o2o.PreGoodsSalesDetail;
import com.belbelio.pos.promotion.GoodsPromotionRelationPojo;
import com.belbelio.pos.promotion.GoodsSalesController;
import com.belbelio.pos.promotion.GoodsSalesPromotion;
import com.belbelio.pos.promotion.GoodsTicket;
import com.belbelio.pos.promotion.GoodsTicketRel;
import com.belbelio.pos.promotion.GoodsTicketService;
import com.belbelio.pos.promotion.GoodsTicketSynPrmUtils;
import com.belbelio.pos.promotion.YouZanGoodsTicketService;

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
 * Stateless helper: every member is static, and the only field besides the two key constants is
 * the logger.
 */
public class PhonePreSalesUtils {

	private static Logger LOG = LogManager.getLogger(PhonePreSalesUtils.class);
	
	/**
	 * Key for member card payment. It is used both as the whole payWay value for a single payment
	 * and as a key inside the combination-pay JSON object.
	 */
	public final static String MEMBERPAY = "memberpay";
	/**
	 * Key for card payment inside the combination-pay JSON object; its value there is a JSON array
	 * of MsCardDef entries whose useMoney values are summed.
	 */
	public final static String CARDPAY = "card_pay";
	/**
	 * 根据电话销售单号查询单据详情
	 * @param salesNo 预售单号
	 * @return
	 */
	public static String queryGoodsSalesDetailByPhoneSalesNO(String salesNo,String salesDepartId) {
		// Starts as null so the finally block can close it safely even when opening the connection
		// throws.
		Connection conn = null;
		try {
			conn = DataBaseHelper.getMysqlConn();
			PreGoodsSales preGoodsSales = null;
			// The cashier's shop type picks the lookup. For shop type "7" the order is matched by
			// number and the current user's id, and salesDepartId is ignored. For every other type
			// it is matched by number and salesDepartId.
			User currentUser = (User) Global.getContext("currentUser");
			if("7".equals(currentUser.getShopType())) {
				preGoodsSales = DataBaseHelper.queryOne(conn, PreGoodsSales.class, "PreGoodsSalesByPhoneShopSalesNo.query", new Object[] { salesNo,currentUser.getId() });
			}else {
			    preGoodsSales = DataBaseHelper.queryOne(conn, PreGoodsSales.class, "PreGoodsSalesByPhoneSaleNo.query", new Object[] { salesNo,salesDepartId });
			}
			// A missing header returns an error before any detail query runs.
			if(preGoodsSales == null)
				return JSON.toJSONString(JsonResultFactory.error("未查询到电话提货单据"));
			// Lines are looked up by the order number alone, whichever branch found the header.
			List<PreGoodsSalesDetail> preGoodsSalesDetailList = DataBaseHelper.queryAll(conn, PreGoodsSalesDetail.class, "PreGoodsalesDetails.query", new Object[] { salesNo });
			if(preGoodsSalesDetailList == null || preGoodsSalesDetailList.isEmpty()) {
				return JSON.toJSONString(JsonResultFactory.error("未查询到电话提货单据明细"));
			}else {
                // The test is on the header status, so for a given order either every line or no
                // line is changed.
                for (PreGoodsSalesDetail detail : preGoodsSalesDetailList) {
                    if("1".equals(preGoodsSales.getSalesStatus())) {//已提货的商品
                        // With header status "1" (picked up, per the inline note), each line
                        // reports its whole sold quantity as its picked-up quantity.
                        detail.setOtoSalesNumber(detail.getSalesNumber());
                    }
                }
			}
			// The keys "goodssales" and "goodssalesDetail" become the field names of the success
			// payload.
			Map<String, Object> map = new HashMap<>();
			map.put("goodssales", preGoodsSales);
			map.put("goodssalesDetail", preGoodsSalesDetailList);
			return JSON.toJSONString(JsonResultFactory.success("查询销售单据成功", map));
		} catch (SQLException e) {
			// Only SQLException is caught here; the method then falls through to the generic error
			// after finally has closed the connection.
			LOG.error("查询电话销售单据详情失败：", e);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("查询电话销售单据详情失败"));
	}
	
	/**
	 *查询电话提货单据
	 * @param searchSalesNo
	 * @param officeId
	 * @param salesStatus
	 * @param beginTime
	 * @param endTime
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	public static String queryPhoneGoodsSalesInfo(String searchSalesNo,String officeId, String salesStatus, String beginTime,
			String endTime, int pageNo, int pageSize) {
		Connection conn = null;
		try {
			conn = DataBaseHelper.getMysqlConn();
			// The channel filter is applied only to the two list queries without a search number.
			String channel = "PHONE";
			List<PreGoodsSales> preGoodsSalesList = null;
			User currentUser = (User) Global.getContext("currentUser");
			// An empty or null status sets the flag to "ALL", which is sent next to salesStatus.
			// For example, salesStatus "" gives all="ALL", and salesStatus "1" gives all="".
			String all = "";
			if(null == salesStatus || "".equals(salesStatus)) {
				all = "ALL";
			}
			// Without a search number, the page is filtered by channel, owner (user id for shop
			// type "7", otherwise officeId), status and time range. With one, the number is passed
			// twice plus the owner, and status and dates are not sent.
			if (StringUtils.isNullOrEmpty(searchSalesNo)) {
				if("7".equals(currentUser.getShopType())) {
					preGoodsSalesList = DataBaseHelper.findPage(conn, PreGoodsSales.class, "PreGoodsSalesByPhoneShop.query", pageNo, pageSize, channel,currentUser.getId(),
							salesStatus,all,beginTime,endTime);
				}else {
					preGoodsSalesList = DataBaseHelper.findPage(conn, PreGoodsSales.class, "PreGoodsSalesPhone.query", pageNo, pageSize, channel, officeId,
							salesStatus,all, beginTime, endTime);
				}
				
			} else {
				if("7".equals(currentUser.getShopType())) {
					preGoodsSalesList = DataBaseHelper.findPage(conn, PreGoodsSales.class, "PreGoodsSalesByPhoneShopSearch.query", pageNo, pageSize, searchSalesNo,searchSalesNo,currentUser.getId());
				}else {
					preGoodsSalesList = DataBaseHelper.findPage(conn, PreGoodsSales.class, "PreGoodsSalesByPhoneSearch.query", pageNo, pageSize, searchSalesNo,searchSalesNo, officeId);
				}
			}
			Map<String, Object> map = new HashMap<>();
			// Guide number and name are filled in with one user query per row. Rows with a null
			// guideId, or whose user is not found, keep those fields unset.
			if(null != preGoodsSalesList) {
				for (PreGoodsSales pre : preGoodsSalesList) {
					if(null != pre.getGuideId()){
						User user = DataBaseHelper.queryOne(conn, User.class, "userInfomation.query", new Object[] { pre.getGuideId() });
						if(null != user){
							pre.setGuideNo(user.getNo());
							pre.setGuideName(user.getName());
						}
					}
				}
			}
			// A null page result is stored as-is, so callers can get a null "goodssales" list
			// inside a success response.
			map.put("goodssales", preGoodsSalesList);
			return JSON.toJSONString(JsonResultFactory.success("查询电话提货单据成功", map));
		} catch (SQLException e) {
			LOG.error("查询电话提货单据详情失败：", e);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("查询电话提货单据失败"));
	}

	/**
	 * 取消电话销售订单
	 * @param salesNo
	 * @return
	 */
	public static String cancelPhoneSales(String salesNo) {
		Connection mySqlConn = null;
		try {
			mySqlConn = DataBaseHelper.getMysqlConn();
			User currentUser = (User) Global.getContext("currentUser");
			// Only shop type "7" may cancel. Other cashiers get an error before any row is read or
			// changed.
			if(!"7".equals(currentUser.getShopType())) {
				return JSON.toJSONString(JsonResultFactory.error("只支持电话销售门店取消电销订单"));
			}
			// Uses the same number-plus-current-user lookup as the shop type "7" detail query.
			PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class, "PreGoodsSalesByPhoneShopSalesNo.query", new Object[] { salesNo,currentUser.getId() });
			if(preGoodsSales == null) {
				return JSON.toJSONString(JsonResultFactory.error("未查询到电话提货单据"));
			}
			// Either field alone is enough to block the cancel: status "1" or flag "OK" is
			// reported as already picked up.
			if("1".equals(preGoodsSales.getSalesStatus()) || "OK".equals(preGoodsSales.getSalesFlag())) {
				return JSON.toJSONString(JsonResultFactory.error("商品已经提货，无法取消"));
			}
			// Status "3" or flag "CANCEL" means the order is already cancelled, so nothing is
			// written.
			if("3".equals(preGoodsSales.getSalesStatus()) || "CANCEL".equals(preGoodsSales.getSalesFlag())) {
				return JSON.toJSONString(JsonResultFactory.error("已经取消"));
			}
			int iResult = 0;
			// Same update statement that phoneSalesPickUp uses. Here the sales number is null, the
			// status "3" and the flag "CANCEL", keyed by the header id; pickup passes its new
			// local sale number, "1" and "OK".
			iResult = DataBaseHelper.update(mySqlConn, "PreGoodsSalesPhone.update", null, "3", "CANCEL", currentUser.getId(), Global.getCurDateTime(), preGoodsSales.getId());
			// Zero updated rows returns an error before the commit.
			if (iResult <= 0) {
				return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的电销订单"));
			}
			// Lines are fetched by header id here, while the detail query fetches them by order
			// number.
			List<PreGoodsSalesDetail> preGoodsSalesDetailList = DataBaseHelper.queryAll(mySqlConn, PreGoodsSalesDetail.class, "preGoodssalesDetailBySalesId.query", new Object[] { preGoodsSales.getId() });
			
			if(null != preGoodsSalesDetailList && preGoodsSalesDetailList.size() > 0) {
				if (null == mySqlConn) {
					mySqlConn = DataBaseHelper.getMysqlConn();
				}
				for (PreGoodsSalesDetail preGoodsSalesDetail : preGoodsSalesDetailList) {
					// Only lines that carry a ticket id touch the ticket service. For each one,
					// the ticket is reloaded to copy its number, then given status "01", the
					// current time, and this order number in exField9.
					if(!StringUtils.isNullOrEmpty(preGoodsSalesDetail.getTicketId())) {
						//处理服务券
						try {
							/**
							 * 服务端券修改
							 */
							GoodsTicket ticketInfo = GoodsTicketService.queryTicketInfoById(mySqlConn, preGoodsSalesDetail.getTicketId());
							GoodsTicket cond = new GoodsTicket();
							cond.setId(preGoodsSalesDetail.getTicketId());
							cond.setStatus("01");
							cond.setUsedTime(Global.getCurrentDateTime());
							cond.setNo(ticketInfo.getNo());
							cond.setExField9(salesNo);
							// The same condition object goes first to the YouZanGoodsTicketService
							// sync, then to consumeTicket on the MySQL connection, then to the
							// promotion binding sync.
							YouZanGoodsTicketService.updateTicketStatusSynToYouZan(cond, preGoodsSales.getMemberId(),salesNo);
							GoodsTicketService.consumeTicket(cond,preGoodsSales.getMemberId(), mySqlConn);
							//同步至中台券促销绑定关系
							GoodsTicketSynPrmUtils.addTicket(cond);
						} catch(SQLException e1) {
							// A ticket failure is only logged: the loop goes on and the
							// cancellation is still committed.
							LOG.error("修改服务器券状态失败！", e1);
						}
					}
				}
			}
			// A single commit covers the header update and every ticket change made through this
			// connection.
			if (mySqlConn != null) {
				mySqlConn.commit();
			}
			return JSON.toJSONString(JsonResultFactory.success("电销订单取消成功"));
		} catch (SQLException e) {
			LOG.error("电销订单取消失败：", e);
		} finally {
			try {
				DbUtils.close(mySqlConn);
			} catch (SQLException e) {
				LOG.error("关闭数据库连接失败：", e);
			}
		}
		return JSON.toJSONString(JsonResultFactory.error("电销订单取消失败"));
	}
	
    /**
     * Turns a phone pre-sale into a local sale. It checks the shift, input amounts, payment types,
     * item counts and duplicate requests. It then writes the sale header and lines to H2 and
     * deducts stock per line. Next it handles promotions, tickets, member card payment and points,
     * marks the pre-sale "1"/"OK" in MySQL, and commits both databases. Any early return happens
     * before the commits.
     */
    public static String phoneSalesPickUp(String tranId, String salesInfoJson, String salesGoodsListJson, String goodsPromotionRelationJson,
            String goodsTicketRelationJson, String payWay, Boolean combinationPay, String tmpSalesId, String isReturnMemberCard) {
        // Both start as null so the catch and finally blocks can test them before rolling back or
        // closing.
        Connection connH2DB = null, mySqlConn = null;
        String errorMsg ="";
        try {
            connH2DB = DataBaseHelper.getLocalH2DBConn();
            
            //检查是否交班周期发生改变，若是，则提醒前台需要退出重新登录
            String shiftCycleCheckResult = GoodsShiftCycleUtils.checkShiftCycle(connH2DB);
            // Any result other than "CHECK_SUCCESS" is returned to the caller unchanged. It is
            // checked before anything else is read.
            if(!shiftCycleCheckResult.equals("CHECK_SUCCESS")) {
            	//将检查的结果信息返回前台
            	return shiftCycleCheckResult;
            }

            User currentUser = (User) Global.getContext("currentUser");
            if (StringUtils.isNullOrEmpty(salesInfoJson))
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            // Both the header JSON and the goods list JSON must be non-empty; the header is parsed
            // between the two checks.
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (StringUtils.isNullOrEmpty(salesGoodsListJson))
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            
            // The property is in whole units and is scaled before the comparison. For example,
            // with a property of 5000, realPay must not exceed 5000 times Global.getMoneyScale(),
            // and the message shows 5000.
            if (Global.getPosProperties("pos.sales.max.money") != null && !Global.getPosProperties("pos.sales.max.money").equals("")) {
                long maxMoney = Long.parseLong(Global.getPosProperties("pos.sales.max.money"));
                if (salesInfo.getRealPay() > (maxMoney * Global.getMoneyScale())) {// 实付金额
                    return JSON.toJSONString(JsonResultFactory.error("单笔销售单总金额不能超过" + maxMoney));
                }
            }
            // In this method the incoming salesNo is the pre-sale number, not the new sale number;
            // it is copied into phonePreSalesId below.
            if (null == salesInfo.getSalesNo()) {
                return JSON.toJSONString(JsonResultFactory.error("电话预售单号为空"));
            }
            if (null == salesInfo.getGuideId()) {
                return JSON.toJSONString(JsonResultFactory.error("电话导购员信息为空"));
            }
            
            mySqlConn = DataBaseHelper.getMysqlConn();
            String phonePreSalesId = salesInfo.getSalesNo();
            // The pre-sale is looked up by channel "PHONE" and that number. If it is not found,
            // the MySQL connection is rolled back before the error is returned.
            PreGoodsSales preGoodsSales = DataBaseHelper.queryOne(mySqlConn, PreGoodsSales.class, "preGoodsSalesById.queryLock", new Object[] { "PHONE",phonePreSalesId });
            if (null == preGoodsSales) {
                mySqlConn.rollback();
                return JSON.toJSONString(JsonResultFactory.error("服务器未查询到电话销售单信息，请确认单号是否正确："+phonePreSalesId));
            } 
            // Status "1" or flag "OK" means the order was already picked up, so it is refused.
            if("OK".equals(preGoodsSales.getSalesFlag()) || "1".equals(preGoodsSales.getSalesStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("该电话销售单已经处理,请刷新界面查看"));
            }
            
            if("CANCEL".equals(preGoodsSales.getSalesFlag()) || "3".equals(preGoodsSales.getSalesStatus())) {
                return JSON.toJSONString(JsonResultFactory.error("该电话销售单已经取消,请刷新界面查看"));
            }
            
            // Promotion relations come from the promotion rows stored with the pre-sale, in the
            // order the helper sorts them. They are used for every line below.
            List<GoodsPromotionRelationPojo> goodsPromotionRelationList = queryPreGoodsSalesPromotionBySalesId(phonePreSalesId, mySqlConn);
            
            // Resets the shared context entry "isSendTicket" to an empty string at the start of
            // each pickup.
            Global.putContex("isSendTicket", "");
            // The new local sale number comes from the "SN_SEQ" sequence with prefix "S".
            // submitPhonePreSales uses the same sequence with prefix "P".
            String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "S", connH2DB);
            String date = Global.getCurDateTime();

            boolean isOnlinePay = false;
            String onlineName = "";
            // In combination mode, payWay is a JSON object keyed by pay type. Its amounts are
            // summed into receiveMoney and compared with receivedMoney.
            if (combinationPay) {
                String keyStr = "";
                Map<String, Object> payWayObject = JSON.parseObject(payWay);
                long receiveMoney = 0;
                Iterator<String> payKeyIterator = payWayObject.keySet().iterator();
                while (payKeyIterator.hasNext()) {
                    String payKey = payKeyIterator.next();
                    keyStr = payKey;
                    SysOfficeConfig sysOfficeConfigShopPayType = Global.getShopPayTypeData(keyStr);
                    String shopPayType = Global.getShopPayType(keyStr);
                    // A pay type with no synced shop pay type stops the pickup with an error.
                    if(shopPayType == null) {
                    	return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                    }
                    // An online key records its name and sets isOnlinePay. When the validate
                    // property (default "true") is "true", an order that also has member card or
                    // card payment is rejected here. Otherwise the online type is still rejected
                    // after the loop.
                    if (shopPayType.equals("online")) {
                        onlineName = sysOfficeConfigShopPayType.getItemName();
                        isOnlinePay = true;
                        if (null != payWayObject.get(MEMBERPAY) && "true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                            return JSON.toJSONString(JsonResultFactory.error("会员卡支付不能与在线支付组合支付,请选择其他支付方式"));
                        }
                        if (null != payWayObject.get(CARDPAY) && "true".equals(Global.getPosProperties("pos.combinationPay.cardPayAndOnlinePay.validate", "true"))) {
                            return JSON.toJSONString(JsonResultFactory.error("礼金卡支付不能与在线支付组合支付,请选择其他支付方式"));
                        }
                    }
                    // Card payment is an array whose useMoney strings are summed. continue skips
                    // the generic string amount parsing used for other keys.
                    if (keyStr.equals(CARDPAY)) {
                        List<MsCardDef> cardPayList = JSON.parseArray(payWayObject.get(keyStr).toString(), MsCardDef.class);
                        for (int i = 0; i < cardPayList.size(); i++) {
                            long useMoney = Long.parseLong(cardPayList.get(i).getUseMoney());
                            receiveMoney += useMoney;
                        }
                        continue;
                    }
                    //叶子支付方式, 使用总值
                    if("parents".equals(sysOfficeConfigShopPayType.getExt2())) {
                        JSONArray childPayListArr = JSON.parseArray(payWayObject.get(keyStr).toString());
                        for (int i = 0; i < childPayListArr.size(); i++) {
                            JSONObject object = (JSONObject) childPayListArr.get(i);
                            Long useMoney = object.getLong("useMoney");
                            receiveMoney += useMoney;
                        }
                        continue;
                    }
                    // Any other key holds a plain string amount. Cash is reduced by the change
                    // only when it exceeds the change. For example, cash "10000" with change 2000
                    // counts 8000, while cash "2000" with change 2000 counts in full.
                    long value = Long.parseLong((String) payWayObject.get(keyStr));
                    if (keyStr.equals("cash") && value - salesInfo.getReturnChange() > 0) {
                        value -= Math.abs(salesInfo.getReturnChange());
                    }
                    receiveMoney += value;
                }
                // A null receivedMoney is treated as 0, so the difference is minus the sum.
                long chaReceiveMoney = 0;
                if (null != salesInfo.getReceivedMoney()) {
                    chaReceiveMoney = salesInfo.getReceivedMoney() - receiveMoney;
                } else {
                    chaReceiveMoney = 0 - receiveMoney;
                }
                // A gap of 100 or more units in either direction is rejected. For example,
                // received 10000 against a sum of 9950 (gap 50) passes, and against 9900 (gap 100)
                // fails.
                if (Math.abs(chaReceiveMoney) >= 100) {
                    return JSON.toJSONString(JsonResultFactory.error("金额参数有误"));
                }
            } else {
                // For a single payment, payWay is itself the pay type key.
                String shopPayType = Global.getShopPayType(payWay);
                if(shopPayType == null) {
                	return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                }
                if (shopPayType.equals("online")) {
                    SysOfficeConfig sysOfficeConfigShopPayType = Global.getShopPayTypeData(payWay);
                    isOnlinePay = true;
                    onlineName = sysOfficeConfigShopPayType.getItemName();
                }
            }
            // Online payment of any kind, single or combined, ends the pickup here. After this
            // point isOnlinePay is false.
            if (isOnlinePay) {
                return JSON.toJSONString(JsonResultFactory.error("取货暂不支持线上支付方式：" + onlineName));
            }

            // The amount received must cover realPay. For example, 9000 received for a realPay of
            // 9500 is refused.
            if (salesInfo.getReceivedMoney() - salesInfo.getRealPay() < 0) {
                return JSON.toJSONString(JsonResultFactory.error("输入金额有误，实付金额必须大于等于应付金额！"));
            }

            // The change limit is 1000000 in stored units, which the message reports as 100 yuan.
            if (salesInfo.getReturnChange() >= 100 * 10000) {
                return JSON.toJSONString(JsonResultFactory.error("输入金额有误，找零必须小于100元"));
            }
            // The goods list is numbered by CommonUtils before any totals are taken; an empty list
            // returns an error.
            List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
            if (salesGoodsList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            } else {
                CommonUtils.goodsSalesDetailAddSerialNumber(salesGoodsList);
            }
            long goodsCountNum = 0;
            long goodsMainWayCountNum = 0;
            long duePay = 0;
            // Lines with mainWay "3" (joint-operation lines, per the inline note) are counted
            // apart from the others. Every line adds number × dealPrice to duePay. For example,
            // 2×1500 plus 1×3000 gives 6000.
            for (GoodsSalesDetail goodsItem : salesGoodsList) {
                if ("3".equals(goodsItem.getMainWay()))
                    goodsMainWayCountNum += goodsItem.getSalesNumber();// 联营明细
                else
                    goodsCountNum += goodsItem.getSalesNumber();
                duePay += goodsItem.getSalesNumber() * goodsItem.getDealPrice();

            }
            // The computed duePay replaces whatever the client sent and is written to the header
            // below.
            salesInfo.setDuePay(duePay);
            // Only the count of lines without mainWay "3" is checked against pos.sales.max.num;
            // the mainWay "3" count has its own limit next.
            if (Global.getPosProperties("pos.sales.max.num") != null && !Global.getPosProperties("pos.sales.max.num").equals("")) {
                long maxNum = Long.parseLong(Global.getPosProperties("pos.sales.max.num"));
                if (goodsCountNum > maxNum) {
                    return JSON.toJSONString(JsonResultFactory.error("单笔销售单商品数量不能超过" + maxNum));
                }
            }
            if (Global.getPosProperties("pos.mainwaysales.max.num") != null && !Global.getPosProperties("pos.mainwaysales.max.num").equals("")) {
                long maxMainWayNum = Long.parseLong(Global.getPosProperties("pos.mainwaysales.max.num"));
                if (goodsMainWayCountNum > maxMainWayNum) {
                    return JSON.toJSONString(JsonResultFactory.error("单笔销售单联营商品数量不能超过" + maxMainWayNum));
                }
            }
            
            List<Object> salesArgsList = new ArrayList<Object>();
            // 重复请求校验
            if (!Global.checkRequest(connH2DB, tranId)) {
                return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
            }
            // Runs against both connections before the header is built; anything it throws ends in
            // the generic catch, which rolls back both connections.
            GoodsBaseUtils.checkMemberPayLimit(connH2DB, mySqlConn, payWay, combinationPay, salesInfo);
            
            // Positional parameters for "goodssales.insert". Their order must match the
            // statement's placeholders, which the inline column notes name. The third value links
            // the sale to the pre-sale number.
            salesArgsList.add(salesNo);// gsd.sale_id
            salesArgsList.add(salesNo);// gsd.daily_sale_no
            salesArgsList.add(phonePreSalesId);
            salesArgsList.add(salesInfo.getExField10());//同步中台订单号
            salesArgsList.add(date);// gsd.sale_time
            salesArgsList.add(currentUser.getOfficeId());// gsd.department_id
            // isMember
            if (null != salesInfo.getMemberId() && !salesInfo.getMemberId().equals("")) {
                salesArgsList.add("1");// gsd.isMember
            } else {
                salesArgsList.add("0");// gsd.isMember
            }
            salesArgsList.add(salesInfo.getMemberId());// gsd.memberId
            salesArgsList.add(salesInfo.getSuperMemberId());// gsd.superMemberId
            salesArgsList.add(null);// gsd.sale_order_id
            salesArgsList.add(currentUser.getId());// gsd.cashier_id
            salesArgsList.add(salesInfo.getGuideId());
            salesArgsList.add(Global.getMachineId());// gsd.machine_id
            salesArgsList.add(salesInfo.getDuePay());// gsd.due_pay
            salesArgsList.add(salesInfo.getRealPay());// gsd.real_pay
            salesArgsList.add(salesInfo.getDiscount());// gsd.discount
            salesArgsList.add(salesInfo.getReceivedMoney());// gsd.received_money
            salesArgsList.add(salesInfo.getReturnChange());// gsd.return_change
            salesArgsList.add(salesInfo.getGainsLoss());// gsd.gainsLoss
            salesArgsList.add(null);// gsd.result_id
            salesArgsList.add(Global.getContext("cycleId"));// 交班周期
            salesArgsList.add("1"); //isShow

            // Since online types have already returned, isOnlinePay is false on every path that
            // reaches here, so isUpload is written as "1".
            if (!combinationPay) {
                String shopPayType = Global.getShopPayType(payWay);
                if(shopPayType == null) {
                	return JSON.toJSONString(JsonResultFactory.error("支付方式没有属性没有同步，请尝试重启POS解决！"));
                }
                //添加线上or离线标志
                if (shopPayType.equals("offOnline")) {
                    isOnlinePay = false;
                } else if (shopPayType.equals("online")) {
                    isOnlinePay = true;
                }
                if (!isOnlinePay) {
                    salesArgsList.add("1");//gsd.isUpload
                }else {
                    salesArgsList.add("0");//gsd.isUpload
                }
            }else {
                if (!isOnlinePay) {
                    salesArgsList.add("1");//gsd.isUpload
                } else {
                    salesArgsList.add("0");// gsd.isUpload
                }
            }
            salesArgsList.add("PHONE");// gsd.channel_type
            salesArgsList.add(salesInfo.getAdjust());// gsd.adjust
            salesArgsList.add(goodsCountNum);// gsd.sale_count
            salesArgsList.add(null); // gsd.ecode
            salesArgsList.add(currentUser.getId());// gsd.update_by
            salesArgsList.add(date);// gsd.update_date
            salesArgsList.add(currentUser.getId());// gsd.create_by
            salesArgsList.add(date);// gsd.create_date
            salesArgsList.add(salesInfo.getRemarks()+salesInfo.getMsMobile());// gsd.remarks
            salesArgsList.add("0");//ticket_need_syn
            salesArgsList.add(null);
            salesArgsList.add(null);
            salesArgsList.add(null);
            salesArgsList.add(salesInfo.getSuperInstanceId());
            // The member's level id is the last header value. The cached "MEMBERINFO" context
            // entry is used when its id matches; otherwise H2 is queried first and then MySQL.
            // Exactly one value is appended on every branch, so the parameter count stays fixed.
            String levelId = null;
            if(!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                MsMemberDef msMember = (MsMemberDef)Global.getContext("MEMBERINFO",null);
                if(msMember == null || !msMember.getId().equals(salesInfo.getMemberId())) {
                    msMember = DataBaseHelper.queryOne(connH2DB, MsMemberDef.class, "msmemberById.query", new Object[] { salesInfo.getMemberId() });
                     if(msMember == null) {
                         msMember = DataBaseHelper.queryOne(mySqlConn, MsMemberDef.class, "msmemberById.query", new Object[] { salesInfo.getMemberId() });
                     }
                }
                if(msMember != null) {
                    levelId = msMember.getLevelId();
                    salesArgsList.add(levelId);
                }else {
                    salesArgsList.add(null);
                }
            }else {
                salesArgsList.add(null);
            }
            // The header is written to H2 before the lines. Nothing is committed until every line
            // and payment step has succeeded.
            DataBaseHelper.save(connH2DB, "goodssales.insert", salesArgsList.toArray());
            
            // Each quantity must be positive. A new line id from "SD_SEQ" is assigned, and the
            // pre-sale line id is kept in detailId.
            for(GoodsSalesDetail goodsItem: salesGoodsList) {
                if(goodsItem.getSalesNumber() <= 0){
                    return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() +"(" + goodsItem.getGoodsName() + ")\n购买数量必须大于0"));
                }
                //保留原明细ID，并分配新的销售明细ID
                String detailId = SequeneceHelper.getSequenece("SD_SEQ","D", connH2DB);
                goodsItem.setDetailId(goodsItem.getId());
                goodsItem.setId(detailId);
            }
            // 添加销售单支付方式信息
            List<GoodsSalesPayDetail> payDetailList = GoodsBaseUtils.calGoodsSalesPayDetail(salesGoodsList, payWay, combinationPay, salesInfo,null,null);
            List<GoodsTicket> promotionSendTicketList = new ArrayList<GoodsTicket>();
            
            // Fills each line's purchase price, which is written below as the cost price column.
            GoodsSalesController.setPurchasePrice(salesGoodsList);
            for(GoodsSalesDetail goodsItem:salesGoodsList){
                List<Object> saleDetailsList = new ArrayList<Object>();
                // The new id assigned in the earlier loop becomes the sale line id here and is
                // also used by the promotion, ticket and guide records for this line.
                String detailId = goodsItem.getId();
                saleDetailsList.add( detailId);
                saleDetailsList.add(salesNo);
                saleDetailsList.add(salesNo);
                saleDetailsList.add(null);
                saleDetailsList.add(null);
                saleDetailsList.add(goodsItem.getBarCode());
                saleDetailsList.add(goodsItem.getGoodsId());
                // The goods id check runs after the id was added to the row, but before anything
                // for this line is saved.
                if(null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")){
                    return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
                }
                saleDetailsList.add(salesInfo.getBelongGuiderId());
                saleDetailsList.add(salesInfo.getDevelopGuiderId());
                saleDetailsList.add(null);
                saleDetailsList.add(goodsItem.getSuperSalesPrice());
                saleDetailsList.add(goodsItem.getSalesPrice());
                saleDetailsList.add(goodsItem.getPayPrice());
                saleDetailsList.add(goodsItem.getDealPrice());
                saleDetailsList.add(goodsItem.getSalesNumber());
                if(goodsItem.getSalesNumber() <= 0){
                    return JSON.toJSONString(JsonResultFactory.error("商品销售数量必须大于0"));
                }
                // When pos.shop.container is "false" (its default) and the header has a guide, the
                // line's guide is overwritten. The row always stores the header guide, but the
                // extension record below uses the line guide.
                if("false".equals(Global.getPosProperties("pos.shop.container","false")) && !StringUtils.isNullOrEmpty(salesInfo.getGuideId())) {
                    goodsItem.setGuideId(salesInfo.getGuideId());
                }
                saleDetailsList.add(salesInfo.getGuideId());
                saleDetailsList.add(goodsItem.getExField2());
                saleDetailsList.add(goodsItem.getExField3());
                saleDetailsList.add(null);
                saleDetailsList.add(null);
                saleDetailsList.add(goodsItem.getIspromotion());
                saleDetailsList.add(goodsItem.isInPromotion());
                saleDetailsList.add(null);
                saleDetailsList.add(null);
                saleDetailsList.add(0); //SD_defeat_back_num
                saleDetailsList.add("1"); //isShow
                saleDetailsList.add(goodsItem.getTicketId());
                String discountType = null;
                // A promotionShare of "1" marks the line with manual type "C". The check uses the
                // value as received, before the later promotion match may set it.
                if(null != goodsItem.getPromotionShare() && "1".equals(goodsItem.getPromotionShare())) {
                    discountType = "C";
                }
                saleDetailsList.add(discountType);// gsd.manual_type = 'C';手动调价标识
                saleDetailsList.add(goodsItem.getManualDiscount());
                saleDetailsList.add(goodsItem.getDisValue());
                saleDetailsList.add(null);
                if(!StringUtils.isNullOrEmpty(goodsItem.getGoodsPackageId())) {
                    saleDetailsList.add(goodsItem.getGoodsPackageId());
                }else {
                    saleDetailsList.add(null);
                }
                saleDetailsList.add(currentUser.getId());
                saleDetailsList.add(date);
                saleDetailsList.add(currentUser.getId());
                saleDetailsList.add(date);
                saleDetailsList.add(null); // remarks
                saleDetailsList.add("0");
                saleDetailsList.add(null);
                boolean invCtrlFlag = false;
                //商品营销抵扣金额
                long shareMoney = 0;
                // sumPromMoney depends on the ticket and promotion flags. With neither it is null.
                // With both it is the sum when both shares exist (300+200 gives 500), otherwise
                // whichever share is non-null. With one flag it is that share alone.
                if(!goodsItem.isInTicketFlag() && !goodsItem.isInPromotion()) {
                    saleDetailsList.add(null);// sumPromMoney
                }else if(goodsItem.isInTicketFlag() && goodsItem.isInPromotion()) {//同时为服务券和活动
                    if(null != goodsItem.getShareTicketMoney() && null !=goodsItem.getSharePromMoney()) {
                        shareMoney = goodsItem.getShareTicketMoney()+goodsItem.getSharePromMoney();
                        saleDetailsList.add(shareMoney);// sumPromMoney
                    }else if(null!=goodsItem.getShareTicketMoney()) {
                        saleDetailsList.add(goodsItem.getShareTicketMoney());// sumPromMoney
                    }else {
                        saleDetailsList.add(goodsItem.getSharePromMoney());// sumPromMoney
                    }
                }else if(goodsItem.isInTicketFlag()) { // 只服务券成立
                    saleDetailsList.add(goodsItem.getShareTicketMoney());// 抵扣金额为服务券抵扣的金额
                }else {  // 只活动成立
                    saleDetailsList.add(goodsItem.getSharePromMoney());
                }
                //cost price
                saleDetailsList.add(goodsItem.getPurchasePrice());
                saleDetailsList.add(goodsItem.getExField19()); //D_vip_price  vip价格
                saleDetailsList.add(goodsItem.getExField20()); //d_vip_type vip价格类型
                /* ================扣除库存===================== */
                GoodsInvCtrl goodInvCtrl = GoodsInvCtrlUtils.queryGoodsInvCtrl(connH2DB, goodsItem.getGoodsId());
                if (Global.getPosProperties("negative.stock.flag").equals("false") && null != goodInvCtrl) {
                    if (goodInvCtrl.getQuantity() < goodsItem.getSalesNumber()) {
                        invCtrlFlag = GoodsInvCtrlUtils.negativeSalesLimitByKind(connH2DB, goodsItem.getKindCode(), goodsItem.getKindId(), goodsItem.getGoodsId());
                        if (invCtrlFlag) {
                            if(!"0".equals(currentUser.getShopStockSwitch())){
                                return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() +"(" + goodsItem.getGoodsName() + ")\n" + "库存不足,当前库存数量：" + goodInvCtrl.getQuantity()));
                            }else{
                                return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() +"(" + goodsItem.getGoodsName() + ")\n库存不足"));
                            }
                        }
                    }
                }
                
                // Stock is deducted for every line that was not blocked, inside the same H2
                // transaction.
                GoodsBaseUtils.updateGoodsInvCtrlQuantity(connH2DB, goodsItem.getGoodsId(), currentUser.getOfficeId(), goodsItem.getSalesNumber());
                // 特殊促销字段，在后面处理使用
                if(resumePromtionFlag(goodsItem,goodsPromotionRelationList)){
                    goodsItem.setPromotionShare("1");
                }
                // For a member sale, promotion tickets are issued once for each line, each time
                // with the whole goods list and realPay. The results build up in
                // promotionSendTicketList, and any exception is only logged.
                if(!StringUtils.isNullOrEmpty(salesInfo.getMemberId())) {
                    try {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        List<GoodsTicket> sendTicketList = GoodsTicketService.sendTicketsByPromotion(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(),currentUser.getOfficeId(),goodsPromotionRelationList,salesInfo.getRealPay(), isOnlinePay,salesGoodsList);
                        if (CommonUtils.isNotEmptyForList(sendTicketList)){
                            promotionSendTicketList.addAll(sendTicketList);
                        }
                        //同步至中台券促销绑定关系
                        GoodsTicketSynPrmUtils.addTicket(sendTicketList);
                    } catch (Exception e) {
                        LOG.error("赠券失败！",e);
                    }
                }
                //商品关联促销活动
                GoodsBaseUtils.processPromotionRecord("1",connH2DB, goodsPromotionRelationList, goodsItem, salesInfo.getMemberId(), detailId, salesNo,null,null,null);
                //商品赋服务券
                GoodsBaseUtils.dealGoodsPromotionRels(connH2DB, goodsPromotionRelationList, goodsItem, salesNo, detailId, null, salesInfo.getMemberId(), salesGoodsList, null, null);
                // A ticket used on the line is marked "02" (used). Its money is abs(dealPrice ×
                // number), for example 1500×2 gives "3000". A SQLException returns an error before
                // this line's row is saved.
                if(null != goodsItem.getTicketId()) {
					try {
						if (null == mySqlConn) {
							mySqlConn = DataBaseHelper.getMysqlConn();
						}
						/**
						 * 服务端券修改
						 */
						GoodsTicket ticketInfo = GoodsTicketService.queryTicketInfoById(mySqlConn, goodsItem.getTicketId());
						GoodsTicket cond = new GoodsTicket();
						cond.setId(goodsItem.getTicketId());
						cond.setStatus("02"); // 修改已经使用
						cond.setUsedTime(Global.getCurrentDateTime());
						cond.setClassId(ticketInfo.getClassId());
						cond.setNo(ticketInfo.getNo());
						cond.setExField9(salesNo); // 单号
						if (null != goodsItem.getDealPrice() && null != goodsItem.getSalesNumber()) {
							// 抵扣金额
							cond.setMoney(String.valueOf(Math.abs(goodsItem.getDealPrice() * goodsItem.getSalesNumber())));
						}
						YouZanGoodsTicketService.updateTicketStatusSynToYouZan(cond, salesInfo.getMemberId(),salesNo);
						GoodsTicketService.consumeTicket(cond,salesInfo.getMemberId(), mySqlConn);
						//同步至中台券促销绑定关系
						GoodsTicketSynPrmUtils.addTicket(cond);
					} catch (SQLException e1) {
						LOG.error("修改服务器券状态失败！", e1);
						return JSON.toJSONString(JsonResultFactory.error("连接远程服务器失败，不能使用券"));
					}
				}
                
                // The line row is saved only after the ticket step succeeds, followed by its guide
                // extension record.
                DataBaseHelper.save(connH2DB, "goodsalesdetails.insert", saleDetailsList.toArray());
                //保存导购员关联信息
                GoodsBaseUtils.saveGoodsSalesDetailExtendInfo(connH2DB, salesNo, detailId, goodsItem.getGoodsId(), goodsItem.getGuideId(), null, currentUser.getOfficeId(), goodsItem.getGuideId(), date, "0");
            }

            Map<String, Object> paramObject = new HashMap<String, Object>();
            // 会员卡单一支付，扣减会员卡余额
            if (!combinationPay && MEMBERPAY.equals(payWay)) {
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                Map<String, Object> memberPayResult = MsMemberUtils.payForMemberCard(connH2DB, mySqlConn, salesInfo.getMemberId(), salesInfo.getMemberNo(),
                        salesInfo.getRealPay(), "3", salesNo, MEMBERPAY, 0L, null, salesInfo.getGuideId(), null);
                String result = memberPayResult.get("result").toString();
                if (!result.equals("SUCCESS")) {
                    return JSON.toJSONString(JsonResultFactory.error(result));
                }
                paramObject.put("realBalance", memberPayResult.get("realBalance"));
                paramObject.put("giftBalance", memberPayResult.get("giftBalance"));
            }
            if (combinationPay) {
                Map<String, Object> payWayObject = JSON.parseObject(payWay);
                for (Object key : payWayObject.keySet()) {
                    String keyStr = (String) key;
                    if ((CARDPAY.equals(keyStr) || MEMBERPAY.equals(keyStr)) && null == mySqlConn) {
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }
                }
            }
            paramObject.put("payDetailList", payDetailList);

            // The payment record receives paramObject as JSON, holding payDetailList and, for
            // member card payment, the balances. It returns the pay sequence data used in the
            // response.
            Map<String, Object> goodsSalesPayInfo = GoodsBaseUtils.saveGoodsSalesPayParam(connH2DB, mySqlConn, salesInfo, salesNo, combinationPay, payWay, "sales", "", "", "", "", JSON.toJSONString(paramObject), "");

            // 如果会员使用积分抵扣现金，销售完成后扣减积分
            if (null != salesInfo.getMemberId() && null != salesInfo.getUsedPointAmount() && 0L != salesInfo.getUsedPointAmount()) {
                if (null == mySqlConn) {
                    mySqlConn = DataBaseHelper.getMysqlConn();
                }
                String result = MsMemberUtils.rechargeMemberPointAPI(mySqlConn, salesNo, PosUtils.getSequence(8), salesInfo.getMemberId(), salesInfo.getMemberNo(), salesInfo.getUsedPointAmount(),
                        "促销积分抵现");
                JSONObject jasonObject = JSONObject.parseObject(result);
                String flag = (String) jasonObject.get("result");
                if (!flag.equals("success")) {
                    return JSON.toJSONString(JsonResultFactory.error(result));
                }
            }
            Map<String, Object> map = new HashMap<String, Object>();

            if (!isOnlinePay) {
                int iResult = 0;
                // Marks the pre-sale as picked up: it stores the new local sale number, status "1"
                // and flag "OK". No updated row means an error before any commit.
                iResult = DataBaseHelper.update(mySqlConn, "PreGoodsSalesPhone.update", salesNo, "1", "OK", currentUser.getId(), Global.getCurDateTime(), phonePreSalesId);
                if (iResult <= 0) {
                    return JSON.toJSONString(JsonResultFactory.error("未找到需要更新的电话预售记录"));
                }
                //声明服务器券返回信息
                List<GoodsTicket> sendTicketList = null;
                try {
                    if (null == mySqlConn) {
                        mySqlConn = DataBaseHelper.getMysqlConn();
                    }
                    //商品赠送服务券
                    sendTicketList = GoodsTicketService.sendTicketsByGoods(mySqlConn, connH2DB, salesNo, salesInfo.getMemberId(), salesGoodsList, currentUser.getOfficeId(),isOnlinePay);
                    //同步至中台券促销绑定关系
                    GoodsTicketSynPrmUtils.addTicket(sendTicketList);
                    if (null != sendTicketList) {
                        map.put("sendTicketList", sendTicketList);
                    }
                } catch(Exception e) {
                    LOG.error("赠券失败！", e);
                }
            }
            // H2 is committed first, then MySQL, then synTicket2PrmAfterCommit runs on the
            // committed MySQL connection. H2 is committed once more after the response map is
            // filled.
            connH2DB.commit();
            if (mySqlConn != null) {
                mySqlConn.commit();
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
            }
            map.put("promotionSendTicketList", promotionSendTicketList);
            map.put("paySeq", goodsSalesPayInfo.get("paySeqList"));// 支付信息
            map.put("salesNo", salesNo);
            map.put("salesDate", date);
            map.put("paySeqWay", goodsSalesPayInfo.get("paySeqWay"));
            connH2DB.commit();
            return JSON.toJSONString(JsonResultFactory.success("保存销售单据成功！", map));
        } catch (SQLException e) {
            // Both catch blocks keep the message, roll back MySQL and then H2, and fall through to
            // the error below, which appends the message.
            errorMsg =e.getMessage();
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
            errorMsg =e.getMessage();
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
            try {
                // Both connections are closed on every exit path, including the early returns.
                DbUtils.close(connH2DB);
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("保存销售单据失败:"+errorMsg));
    }
    
    /**
     * Returns true when some relation matches the line. A relation matches when its goodsId equals
     * the line's (or it has no goodsId) and its dealPrice equals the line's (or either price is
     * null). For example, G1 at 1500 matches G1 at 1500 but not at 1400. A null or empty list
     * gives false.
     */
    private static boolean resumePromtionFlag(GoodsSalesDetail item,List<GoodsPromotionRelationPojo> relationList){
        if(null ==relationList || relationList.isEmpty()) return false;
        for(GoodsPromotionRelationPojo relation:relationList){
            boolean flag = true;
            if(!StringUtils.isNullOrEmpty(relation.getGoodsId())){
                if(!relation.getGoodsId().equals(item.getGoodsId())){
                    flag = false;
                }
            }
            if(null!=relation.getDealPrice() && null!=item.getDealPrice()){
                if(relation.getDealPrice().longValue() != item.getDealPrice().longValue()){
                    flag = false;
                }
            }
            if(flag){  // 当前商品在里面，并且金额相等
               return true;
            }
        }
        return false;
    }

    /**
     * Builds promotion relations from the promotion rows of the pre-sale whose number is passed
     * in. It then orders them: repeat-join relations first, then non-"S" relations, then "S"
     * relations, each group keeping its query order. With no rows it returns an empty list, never
     * null.
     */
    private static List<GoodsPromotionRelationPojo> queryPreGoodsSalesPromotionBySalesId(String salesId,Connection mySqlConn) throws SQLException {
        try {
            List<GoodsSalesPromotion> GoodsSalesPromotionList = DataBaseHelper.queryAll(mySqlConn, GoodsSalesPromotion.class, "preGoodsSaleSPromotion.query", new Object[] { salesId });
            List<GoodsPromotionRelationPojo> goodsPromotionRelationList = new ArrayList<GoodsPromotionRelationPojo>();
            if (GoodsSalesPromotionList != null && GoodsSalesPromotionList.size() > 0) {
                for (GoodsSalesPromotion item : GoodsSalesPromotionList) {
                    GoodsPromotionRelationPojo pojo = new GoodsPromotionRelationPojo();
                    String detailId = item.getSalesDetailId();
                    // The goods id comes from the pre-sale line that the promotion row points to.
                    // If the row has no line id or the line is gone, goodsId stays unset, so
                    // resumePromtionFlag treats the relation as matching any goods.
                    if (!StringUtils.isNullOrEmpty(detailId)) {
                        PreGoodsSalesDetail preDetail = DataBaseHelper.queryOne(mySqlConn, PreGoodsSalesDetail.class, "preGoodssalesDetailbyid.query", new Object[] {detailId });
                        if (null != preDetail) {
                            pojo.setGoodsId(preDetail.getGoodsId());
                        }
                    }
                    pojo.setPromotionId(item.getPromotionId());
                    pojo.setIsSettle(item.getSettleFlag());
                    pojo.setDealPrice(item.getDealPrice());
                    // 指定金额赠券
                    if ("S".equals(item.getSettleFlag()) && null != item.getSalesNumber()) {
                        GoodsTicketRel tcketRel = new GoodsTicketRel();
                        tcketRel.setPromotionId(item.getPromotionId());
                        tcketRel.setTicketType("S");
                        List<GoodsTicketRel> tcketRelInfos = GoodsTicketService.queryTicketRel(mySqlConn, tcketRel);
                        if (null != tcketRelInfos && !tcketRelInfos.isEmpty()) {
                            int dbNum = 1;
                            int ticketNum = 0;
                            for (GoodsTicketRel rel : tcketRelInfos) {
                                ticketNum += rel.getNumber().intValue();
                            }
                            dbNum = item.getSalesNumber().intValue() / ticketNum;
                            pojo.setDbSendNum(dbNum);
                        }
                        pojo.setSendNum(item.getSalesNumber().intValue());
                    } else {
                        // Relations that are not "S" carry the promotionShare flag instead of send
                        // counts.
                        pojo.setIsPromotionShare(item.getPromotionShare());
                    }
                    goodsPromotionRelationList.add(pojo);
                }
            }
            List<GoodsPromotionRelationPojo> list = new ArrayList<GoodsPromotionRelationPojo>();
            if (null != goodsPromotionRelationList && !goodsPromotionRelationList.isEmpty()) {
                List<GoodsPromotionRelationPojo> list1 = new ArrayList<GoodsPromotionRelationPojo>();
                List<GoodsPromotionRelationPojo> list2 = new ArrayList<GoodsPromotionRelationPojo>();
                List<GoodsPromotionRelationPojo> list3 = new ArrayList<GoodsPromotionRelationPojo>();
                for (GoodsPromotionRelationPojo gItem : goodsPromotionRelationList) {
                    if (gItem.isRepeatJoinFlag()) {
                        list1.add(gItem);
                        continue;
                    }
                    if ("S".equals(gItem.getIsSettle())) {
                        list3.add(gItem);
                        continue;
                    }
                    list2.add(gItem);
                }
                if (!list1.isEmpty()) {
                    list.addAll(list1);
                }
                if (!list2.isEmpty()) {
                    list.addAll(list2);
                }
                if (!list3.isEmpty()) {
                    list.addAll(list3);
                }
            }
            return list;
        } catch (SQLException e) {
            // SQL errors are passed to phoneSalesPickUp, whose catch rolls back both connections.
            throw e;
        }
    }
    
    /**
     * 保存电话销售信息
     * @param tranId
     * @param salesInfoJson
     * @param salesGoodsListJson
     * @param goodsPromotionRelationJson
     * @param goodsTicketRelationJson
     * @param payWay
     * @param combinationPay
     * @param tmpSalesId
     * @param isReturnMemberCard
     * @return
     */
    public static String submitPhonePreSales(String tranId, String salesInfoJson, String salesGoodsListJson, String goodsPromotionRelationJson,
            String goodsTicketRelationJson, String payWay, Boolean combinationPay, String tmpSalesId, String isReturnMemberCard) {
        Connection connH2DB = null, mySqlConn = null;
        String errorMsg ="";
        try {
            // 先获取远程连接，再获取本地连接
            mySqlConn = DataBaseHelper.getMysqlConn();
            connH2DB = DataBaseHelper.getLocalH2DBConn();

            User currentUser = (User) Global.getContext("currentUser");
            if (StringUtils.isNullOrEmpty(salesInfoJson))
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            GoodsSales salesInfo = JSON.parseObject(salesInfoJson, GoodsSales.class);
            if (StringUtils.isNullOrEmpty(salesGoodsListJson))
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            
            // A member and a sales department are required. The department is written into the
            // header, and the detail query filters by it for shops other than type "7".
            if(null == salesInfo.getMemberId())
                return JSON.toJSONString(JsonResultFactory.error("会员信息不能为空！"));
            
            if(null == salesInfo.getSalesdepartId())
                return JSON.toJSONString(JsonResultFactory.error("请选择销售门店！"));
            
            // Same scaled limit check as the pickup: the property is in whole units and is
            // multiplied by Global.getMoneyScale().
            if (Global.getPosProperties("pos.sales.max.money") != null && !Global.getPosProperties("pos.sales.max.money").equals("")) {
                long maxMoney = Long.parseLong(Global.getPosProperties("pos.sales.max.money"));
                if (salesInfo.getRealPay() > (maxMoney * Global.getMoneyScale())) {// 实付金额
                    return JSON.toJSONString(JsonResultFactory.error("单笔销售单总金额不能超过" + maxMoney));
                }
            }
            // 重复请求校验
            if (!Global.checkRequest(connH2DB, tranId)) {
                return JSON.toJSONString(JsonResultFactory.error("重复请求：请不要重复提交，单号已经受理成功", tranId));
            }
            GoodsBaseUtils.checkMemberPayLimit(connH2DB, mySqlConn, payWay, combinationPay, salesInfo);
            // The pre-sale number uses the "SN_SEQ" sequence with prefix "P"; it is later stored
            // in the pickup sale's link column.
            String salesNo = SequeneceHelper.getSequenece("SN_SEQ", "P", connH2DB);
            String date = Global.getCurDateTime();
            List<Object> salesArgsList = new ArrayList<Object>();
            salesArgsList.add(salesNo);// gsd.sale_id
            salesArgsList.add(salesNo);// gsd.daily_sale_no
            // The number is copied back into salesInfo so the notice text below can show it.
            salesInfo.setSalesNo(salesNo);
            salesArgsList.add(salesInfo.getExternalSaleNo());
            salesArgsList.add(date);// gsd.sale_time
            salesArgsList.add(salesInfo.getSalesdepartId()); // sales department;
            // isMember
            salesArgsList.add("1");// gsd.isMember
            salesArgsList.add(salesInfo.getMemberId());// gsd.memberId
            salesArgsList.add(null);// gsd.superMemberId
            salesArgsList.add(currentUser.getId());// gsd.cashier_id
            salesArgsList.add(currentUser.getId());
            salesArgsList.add(Global.getMachineId());// gsd.machine_id
            salesArgsList.add(salesInfo.getDuePay());// gsd.due_pay
            salesArgsList.add(salesInfo.getRealPay());// gsd.real_pay
            salesArgsList.add(salesInfo.getDiscount());// gsd.discount
            salesArgsList.add(salesInfo.getReceivedMoney());// gsd.received_money
            salesArgsList.add(salesInfo.getReturnChange());// gsd.return_change
            salesArgsList.add(salesInfo.getGainsLoss());// gsd.gainsLoss
            salesArgsList.add(null);// gsd.result_id
            salesArgsList.add(Global.getContext("cycleId"));// 交班周期
            // The three flags mark the pre-sale as not shown, not uploaded and not picked up.
            // Pickup later sets status "1" and flag "OK", and cancel sets "3" and "CANCEL".
            salesArgsList.add("0"); //销售单是不显示的
            salesArgsList.add("0"); //销售单不上传
            salesArgsList.add("0"); //未提货
            salesArgsList.add("PHONE");// gsd.channel_type
            salesArgsList.add(null);// gsd.adjust
            salesArgsList.add(currentUser.getId());// gsd.update_by
            salesArgsList.add(date);// gsd.update_date
            salesArgsList.add(currentUser.getId());// gsd.create_by
            salesArgsList.add(date);// gsd.create_date
            salesArgsList.add(salesInfo.getRemarks());// gsd.remarks
            salesArgsList.add("0");//ticket_need_syn
            // The header is inserted before the goods list is parsed, in the same uncommitted
            // MySQL transaction as the lines.
            DataBaseHelper.save(mySqlConn, "pregoodssales.insert", salesArgsList.toArray());
            List<GoodsSalesDetail> salesGoodsList = JSON.parseArray(salesGoodsListJson, GoodsSalesDetail.class);
            if (salesGoodsList.size() <= 0) {
                return JSON.toJSONString(JsonResultFactory.error("当前没有选择的商品！"));
            } else {
                CommonUtils.goodsSalesDetailAddSerialNumber(salesGoodsList);
            }
            // Unlike the pickup, the promotion relations here come from the client JSON rather
            // than from stored rows.
            List<GoodsPromotionRelationPojo> GoodsPromotionRelationList = JSON.parseArray(goodsPromotionRelationJson, GoodsPromotionRelationPojo.class);
            for(GoodsSalesDetail goodsItem: salesGoodsList) {
                if(goodsItem.getSalesNumber() <= 0){
                    return JSON.toJSONString(JsonResultFactory.error(goodsItem.getBarCode() +"(" + goodsItem.getGoodsName() + ")\n购买数量必须大于0"));
                }
                List<Object> saleDetailsList = new ArrayList<Object>();
                // Line ids come from the H2 "SD_SEQ" sequence with prefix "D", shared with the
                // pickup.
                String detailId = SequeneceHelper.getSequenece("SD_SEQ","D", connH2DB);
                saleDetailsList.add( detailId);
                saleDetailsList.add(salesNo);
                saleDetailsList.add(salesNo);
                saleDetailsList.add(null);
                saleDetailsList.add(null);
                saleDetailsList.add(goodsItem.getBarCode());
                saleDetailsList.add(goodsItem.getGoodsId());
                if(null == goodsItem.getGoodsId() || goodsItem.getGoodsId().equals("")){
                    return JSON.toJSONString(JsonResultFactory.error("销售商品有修改变更，请重新登录POS"));
                }
                saleDetailsList.add(goodsItem.getSalesPrice()); //D_SALES_PRICE 
                saleDetailsList.add(goodsItem.getPayPrice());  //D_PAY_PRICE
                saleDetailsList.add(goodsItem.getDealPrice());  //D_DEAL_PRICE
                saleDetailsList.add(goodsItem.getSalesNumber()); //D_SALES_NUM
                if(goodsItem.getSalesNumber() <= 0){
                    return JSON.toJSONString(JsonResultFactory.error("商品销售数量必须大于0"));
                }
                saleDetailsList.add(goodsItem.getGuideId()); //D_guider_id
                saleDetailsList.add(null); //D_promotion_id
                saleDetailsList.add(null);  //D_promotion_type
                saleDetailsList.add(null); //D_promotion_num
                // D_is_promotion keeps "1" as sent; otherwise it is "SP" when spFlag is set, else
                // null.
                if("1".equals(goodsItem.getIspromotion())) {
                    saleDetailsList.add(goodsItem.getIspromotion()); //D_is_promotion
                }else if(goodsItem.isSpFlag() == true) {
                    saleDetailsList.add("SP");//D_is_promotion
                }else{
                    saleDetailsList.add(null);//D_is_promotion
                }
                saleDetailsList.add(null);  //D_is_return
                saleDetailsList.add(null); // D_is_combine
                saleDetailsList.add(0); //SD_defeat_back_num
                saleDetailsList.add("1"); //isShow
                saleDetailsList.add(goodsItem.getTicketId());  //ticket_id
                saleDetailsList.add(null); //ticketDiscountType
                saleDetailsList.add(null); //ticketDiscountMoney
                saleDetailsList.add(null); //服务券数量
                saleDetailsList.add(currentUser.getId());
                saleDetailsList.add(date);
                saleDetailsList.add(currentUser.getId());
                saleDetailsList.add(date);
                saleDetailsList.add(null); // remarks
                saleDetailsList.add("0");
                saleDetailsList.add(goodsItem.getExField19());
                saleDetailsList.add(goodsItem.getExField20());
                // Each line is inserted before its promotion record and ticket step, so a ticket
                // rejection rolls back this line together with the earlier ones.
                DataBaseHelper.save(mySqlConn, "pregoodsalesdetails.insert", saleDetailsList.toArray());
                //商品关联促销活动
                GoodsBaseUtils.processPromotionRecord("2",mySqlConn, GoodsPromotionRelationList, goodsItem, salesInfo.getMemberId(), detailId, salesNo,null,null,null);
                if(null != goodsItem.getTicketId()) {
                    try {
                        if (null == mySqlConn) {
                            mySqlConn = DataBaseHelper.getMysqlConn();
                        }
                        String ticketMessage = null;
                        /**
                         * 服务端券修改 
                         */
                        GoodsTicket ticketInfo = GoodsTicketService.queryTicketInfoById(mySqlConn, goodsItem.getTicketId());
                        // The ticket must exist and must not have status "00" (initial), "02"
                        // (used) or "03" (expired). Each rejection rolls back MySQL, undoing the
                        // header and earlier lines, before returning. Any other status goes on to
                        // be consumed.
                        if (null == ticketInfo) {
                            ticketMessage = "优惠券信息不存在，不能使用券";
                            mySqlConn.rollback();
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        }
                        if ("00".equals(ticketInfo.getStatus())) {
                            ticketMessage = "优惠券(" + ticketInfo.getNo() + ")状态为初始状态，不能使用";
                            mySqlConn.rollback();
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        } else if ("02".equals(ticketInfo.getStatus())) {
                            ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已使用";
                            mySqlConn.rollback();
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        } else if ("03".equals(ticketInfo.getStatus())) {
                            ticketMessage = "优惠券(" + ticketInfo.getNo() + ")已失效，不能使用";
                            mySqlConn.rollback();
                            return JSON.toJSONString(JsonResultFactory.error(ticketMessage));
                        }
                        GoodsTicket cond = new GoodsTicket();
                        cond.setId(goodsItem.getTicketId());
                        cond.setStatus("02"); // 修改已经使用
                        cond.setUsedTime(Global.getCurrentDateTime());
                        cond.setClassId(ticketInfo.getClassId());
                        cond.setNo(ticketInfo.getNo());
                        cond.setExField9(salesNo); // 单号
                        // The ticket's money is the line total as a positive number, for example
                        // dealPrice 1500 × number 2 gives "3000".
                        if (null != goodsItem.getDealPrice() && null != goodsItem.getSalesNumber()) {
                            // 抵扣金额
                            cond.setMoney(String.valueOf(Math.abs(goodsItem.getDealPrice() * goodsItem.getSalesNumber())));
                        }
                        YouZanGoodsTicketService.updateTicketStatusSynToYouZan(cond, salesInfo.getMemberId(),salesNo);
                        GoodsTicketService.consumeTicket(cond,salesInfo.getMemberId(), mySqlConn);
                        //同步至中台券促销绑定关系
                        GoodsTicketSynPrmUtils.addTicket(cond);
                    } catch (SQLException e1) {
                        LOG.error("修改服务器券状态失败！", e1);
                        return JSON.toJSONString(JsonResultFactory.error("连接远程服务器失败，不能使用券"));
                    }
                }
            }
            // A notice is queued only when the department has a POS record and the system
            // parameter contains "DXDD". The row holds that POS's device code, the "COMMAND"
            // action, and the message behind a "NOTICMSG::" prefix.
            ShopPos shoPos= DataBaseHelper.queryOne(mySqlConn, ShopPos.class, "SysShopPosByShopId.query", new Object[] {
                    salesInfo.getSalesdepartId()});
			String sysnERPChangeNoticePOS = (String) DataBaseHelper.queryOneColumn(mySqlConn, "sysParamService.query", new Object[] {});
			if (null != shoPos && sysnERPChangeNoticePOS != null && sysnERPChangeNoticePOS.contains("DXDD")) {
                String noticeMsg = "您有一笔新的电销订单【"+salesInfo.getSalesNo()+"】，请在开票收银机【电销订单】功能中查看详情。";
                List<Object> noticeList = new ArrayList<Object>();
                noticeList.add(shoPos.getCode());// DEVICE_CODE;
                noticeList.add("COMMAND");// ACTION_NAME;
                noticeList.add("NOTICMSG::" + noticeMsg);// ACTION_PARAM;
                noticeList.add(date);// CREATE_DATE;
                noticeList.add("COMMAND");// ATTR_01;
                noticeList.add("10"); // ATTR_02;
                DataBaseHelper.save(mySqlConn, "SynArmToPos.insert", noticeList.toArray());
			}
            // MySQL, which holds the pre-sale, is committed and ticket-synced first; H2, which
            // only supplied sequence numbers and the request check, is committed after it.
            if (mySqlConn != null) {
                mySqlConn.commit();
                GoodsTicketSynPrmUtils.synTicket2PrmAfterCommit(mySqlConn);
            }
            connH2DB.commit();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("salesNo", salesNo);
            return JSON.toJSONString(JsonResultFactory.success("保存电话销售单据成功！", map));
        } catch (SQLException e) {
            // Both catch blocks roll back MySQL and then H2, and fall through to the error below,
            // which appends the message.
            errorMsg =e.getMessage();
            LOG.error("保存电话销售单据失败！", e);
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
            errorMsg =e.getMessage();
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
            try {
                DbUtils.close(connH2DB);
                DbUtils.close(mySqlConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
        return JSON.toJSONString(JsonResultFactory.error("保存销售单据失败:"+errorMsg));
    }
}
