/*
 * Services of the back office stand-in that the ticket classes call: the brand coupons a member
 * holds in a brand's coupon system, which the back office relays (/brandCoupon/..., from
 * BrandCouponController), the sync of tickets to the YouZan mall (YouZanGoodsTicketService) and to
 * the partner system (GoodsTicketSynPrmUtils). The outside systems are kept as tables of the ARM
 * database (brand_coupon, yz_ticket_sync, prm_ticket_sync in stubs/arm/schema/tickets.sql).
 */
package standin.arm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;

import standin.ArmHttpServer;

public class TicketsServices {

	private static final QueryRunner RUNNER = new QueryRunner();

	private static final String[] YOUZAN_SYNCS = { "sendTicketSynToYouZan", "cancelTicketSynToYouZan", "failureYouZanTicket",
			"goBackCancelYouZanTicket", "recallYouZanTicket" };

	public static void register(ArmHttpServer server) {
		server.register("/brandCoupon/queryAllocateShoppingCoupons", TicketsServices::queryAllocateShoppingCoupons);
		server.register("/brandCoupon/couponFreeze", TicketsServices::couponFreeze);
		server.register("/brandCoupon/couponUnfreeze", TicketsServices::couponUnfreeze);
		for (String service : YOUZAN_SYNCS) {
			server.register(service, request -> youZanSync(service, request));
		}
		server.register("queryTicketByYouZanCouponNo", TicketsServices::queryTicketByYouZanCouponNo);
		server.register("ticketSynToPrm", TicketsServices::ticketSynToPrm);
	}

	/**
	 * Passes the partner system's tickets the POS sends on to it (the table prm_ticket_sync); a
	 * ticket the back office lacks is refused.
	 */
	private static Object ticketSynToPrm(ArmHttpServer.Request request) throws Exception {
		for (Object ticketId : (JSONArray) request.body()) {
			if (query(request.db(), "select id from goods_ticket where id = ?", ticketId).isEmpty()) {
				throw new ArmHttpServer.Failure("优惠券不存在：" + ticketId);
			}
		}
		for (Object ticketId : (JSONArray) request.body()) {
			RUNNER.update(request.db(), "insert into prm_ticket_sync (ticket_id, create_date) values (?, now())", ticketId);
		}
		return null;
	}

	/**
	 * The member's usable coupons of the brand whose threshold (amount_at) the goods reach. The
	 * coupon amount is decrease_money (discount type 2) or the part of the goods amount the rate
	 * takes off (discount_rate 850 = 8.5 折, at most discount_fee when that is set), never more than
	 * the goods amount; it is shared over the goods lines by their amounts, the last line taking
	 * what rounding leaves.
	 */
	private static Object queryAllocateShoppingCoupons(ArmHttpServer.Request request) throws Exception {
		JSONObject body = (JSONObject) request.body();
		JSONArray goodsList = body.getJSONArray("goodsList");
		long total = 0;
		for (int i = 0; i < goodsList.size(); i++) {
			total += goodsList.getJSONObject(i).getLongValue("goodsActualAmountAfterDiscount");
		}
		List<Map<String, Object>> coupons = query(request.db(), "select * from brand_coupon where member_code = ? and brand_type = ?"
				+ " and status = '0' and start_time <= now() and end_time >= now() order by end_time, id_value",
				body.getString("memberCode"), body.getString("brandType"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Map<String, Object>> availableList = new ArrayList<>();
		for (Map<String, Object> coupon : coupons) {
			long amountAt = number(coupon.get("amount_at"));
			if (total <= 0 || total < amountAt) {
				continue;
			}
			long amount;
			if ("2".equals(coupon.get("discount_type"))) {
				amount = number(coupon.get("decrease_money"));
			} else {
				amount = total * (1000 - number(coupon.get("discount_rate"))) / 1000;
				long fee = number(coupon.get("discount_fee"));
				if (fee > 0 && amount > fee) {
					amount = fee;
				}
			}
			amount = Math.min(amount, total);
			List<Map<String, Object>> allocations = new ArrayList<>();
			long shared = 0;
			for (int i = 0; i < goodsList.size(); i++) {
				JSONObject goods = goodsList.getJSONObject(i);
				long share = i == goodsList.size() - 1 ? amount - shared
						: amount * goods.getLongValue("goodsActualAmountAfterDiscount") / total;
				shared += share;
				Map<String, Object> allocation = new HashMap<>();
				allocation.put("identification", goods.getString("identification"));
				allocation.put("materialBarCode", goods.getString("goodsCode"));
				allocation.put("goodsId", goods.getString("goodsId"));
				allocation.put("allocatedDiscountAmount", share);
				allocations.add(allocation);
			}
			Map<String, Object> rule = new HashMap<>();
			rule.put("amountAt", String.valueOf(amountAt));
			rule.put("discountType", coupon.get("discount_type"));
			rule.put("decreaseMoney", coupon.get("decrease_money"));
			rule.put("discountRate", coupon.get("discount_rate"));
			rule.put("discountFee", coupon.get("discount_fee"));
			Map<String, Object> available = new HashMap<>();
			available.put("idValue", coupon.get("id_value"));
			available.put("couponCode", coupon.get("coupon_code"));
			available.put("couponName", coupon.get("coupon_name"));
			available.put("couponType", coupon.get("coupon_type"));
			available.put("couponQuota", coupon.get("coupon_quota"));
			available.put("couponAmount", amount);
			available.put("startTime", format.format(coupon.get("start_time")));
			available.put("endTime", format.format(coupon.get("end_time")));
			available.put("instruction", coupon.get("instruction"));
			available.put("couponRule", rule);
			available.put("allocationDetails", allocations);
			availableList.add(available);
		}
		Map<String, Object> reply = new HashMap<>();
		reply.put("availableList", availableList);
		return reply;
	}

	/**
	 * Freezes the member's coupons (idValue) for the sale (consumerId): one status per coupon, 0
	 * when frozen (or already frozen for this sale), 1 with the failReason otherwise.
	 */
	private static Object couponFreeze(ArmHttpServer.Request request) throws Exception {
		JSONObject body = (JSONObject) request.body();
		String consumerId = body.getString("consumerId");
		JSONArray reply = new JSONArray();
		for (Object idValue : body.getJSONArray("idValue")) {
			List<Map<String, Object>> coupons = query(request.db(),
					"select * from brand_coupon where id_value = ? and member_code = ?", idValue, body.getString("memberCode"));
			String failReason = null;
			if (coupons.isEmpty()) {
				failReason = "品牌券不存在";
			} else if ("1".equals(coupons.get(0).get("status")) && consumerId.equals(coupons.get(0).get("consumer_id"))) {
				failReason = null;
			} else if (!"0".equals(coupons.get(0).get("status"))) {
				failReason = "品牌券已使用或已冻结";
			} else {
				RUNNER.update(request.db(), "update brand_coupon set status = '1', consumer_id = ?, update_date = now() where id_value = ?",
						consumerId, idValue);
			}
			reply.add(status(idValue, failReason));
		}
		return reply;
	}

	/**
	 * Gives back the coupons (resourceIds: coupon codes) the sale (consumerId) froze: one status
	 * per code, 0 when given back, 1 with the failReason when the sale holds no such coupon.
	 */
	private static Object couponUnfreeze(ArmHttpServer.Request request) throws Exception {
		JSONObject body = (JSONObject) request.body();
		String consumerId = body.getString("consumerId");
		JSONArray reply = new JSONArray();
		for (Object couponCode : body.getJSONArray("resourceIds")) {
			int count = RUNNER.update(request.db(), "update brand_coupon set status = '0', consumer_id = null, update_date = now()"
					+ " where coupon_code = ? and member_code = ? and status = '1' and consumer_id = ?",
					couponCode, body.getString("memberCode"), consumerId);
			reply.add(status(couponCode, count > 0 ? null : "品牌券未被该单冻结"));
		}
		return reply;
	}

	/**
	 * Records a ticket sync to YouZan. A ticket sent there gets the redemption code "YZ" + its
	 * number, which queryTicketByYouZanCouponNo turns back into the number.
	 */
	private static Object youZanSync(String service, ArmHttpServer.Request request) throws Exception {
		JSONObject body = (JSONObject) request.body();
		String outCouponNo = body.getString("outCouponNo");
		RUNNER.update(request.db(), "insert into yz_ticket_sync (service, coupon_no, out_coupon_no, out_activity_id, out_open_id,"
				+ " out_store_id, out_order_no, coupon_type, denomination, create_date) values (?, ?, ?, ?, ?, ?, ?, ?, ?, now())",
				service, "sendTicketSynToYouZan".equals(service) ? "YZ" + outCouponNo : null, outCouponNo,
				body.getString("outActivityId"), body.getString("outOpenId"), body.getString("outStoreId"),
				body.getString("outOrderNo"), body.getInteger("couponType"), body.getLong("denomination"));
		return null;
	}

	/** The ticket number of a YouZan redemption code. */
	private static Object queryTicketByYouZanCouponNo(ArmHttpServer.Request request) throws Exception {
		List<Map<String, Object>> rows = query(request.db(), "select out_coupon_no from yz_ticket_sync where coupon_no = ?"
				+ " and service = 'sendTicketSynToYouZan' order by id desc limit 1", request.param("couponNo"));
		if (rows.isEmpty()) {
			throw new ArmHttpServer.Failure("核销码不存在");
		}
		Map<String, Object> reply = new HashMap<>();
		reply.put("couponNo", request.param("couponNo"));
		reply.put("outCouponNo", rows.get(0).get("out_coupon_no"));
		return reply;
	}

	private static Map<String, Object> status(Object id, String failReason) {
		Map<String, Object> status = new HashMap<>();
		status.put("idValue", id);
		status.put("status", null == failReason ? 0 : 1);
		if (null != failReason) {
			status.put("failReason", failReason);
		}
		return status;
	}

	private static List<Map<String, Object>> query(Connection db, String sql, Object... params) throws Exception {
		return RUNNER.query(db, sql, new MapListHandler(), params);
	}

	private static long number(Object value) {
		return null == value ? 0L : ((Number) value).longValue();
	}
}
