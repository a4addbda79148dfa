/*
 * Services of the back office stand-in for the area "deposits": the member's deposited goods a shop
 * may hand out (queryMsDepositGoodsInfoBYGoodsIdOfficeIdApp, findGoodsSalesDepositBySalesId), the
 * pick of deposited goods in any shop (depositPickingUp) and its log (findDepositPickLog,
 * findDepositPickLogDetail, findDepositPickLogPrintDetail), the SMS code a pick asks for
 * (sendCaptcha, verifyCaptcha; the code is kept in sys_sms_captcha, no SMS is sent), the stock the
 * pre-sale orders hold (changeGoodsInvStock) and the notices of a pre-sale order
 * (preOrderSubmitNotice, preOrderCancelNotice). Answered from the ARM database (schema/deposits.sql).
 */
package standin.arm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;

import standin.ArmHttpServer;

public class DepositsServices {

	private static final QueryRunner RUNNER = new QueryRunner(true);
	private static final AtomicInteger SEQUENCE = new AtomicInteger();

	// A member's paid deposit lines not yet picked whole, with their goods.
	private static final String DEPOSIT_LINES = "select d.sales_no, d.salesdepart_id, d.des_shop_type, d.des_shop_value, d.sales_date, "
			+ "dd.id, dd.goods_id, dd.sales_number, ifnull(dd.pick_number, 0) as pick_number, dd.sales_price, dd.deal_price, "
			+ "b.code as goods_code, b.bar_code, b.name as goods_name, b.unit, k.code as kind_code, t.code as brand_code "
			+ "from goods_sales_deposit_detail dd join goods_sales_deposit d on d.id = dd.sales_id "
			+ "left join goods_base b on b.id = dd.goods_id left join goods_kind k on k.id = b.kind_id left join goods_brand t on t.id = b.brand_id "
			+ "where d.member_id = ? and d.pay_status = '1' and d.del_flag = '0' and dd.del_flag = '0' "
			+ "and dd.sales_number > ifnull(dd.pick_number, 0) ";

	public static void register(ArmHttpServer server) {
		server.register("queryMsDepositGoodsInfoBYGoodsIdOfficeIdApp", DepositsServices::queryDepositGoods);
		server.register("findGoodsSalesDepositBySalesId", DepositsServices::findGoodsDeposit);
		server.register("depositPickingUp", DepositsServices::pickingUp);
		server.register("findDepositPickLog", DepositsServices::pickLog);
		server.register("findDepositPickLogDetail", DepositsServices::pickLogDetail);
		server.register("findDepositPickLogPrintDetail", DepositsServices::pickLogPrintDetail);
		server.register("sendCaptcha", DepositsServices::sendCaptcha);
		server.register("verifyCaptcha", DepositsServices::verifyCaptcha);
		server.register("changeGoodsInvStock", DepositsServices::changeGoodsInvStock);
		server.register("preOrderSubmitNotice", DepositsServices::preOrderNotice);
		server.register("preOrderCancelNotice", DepositsServices::preOrderNotice);
	}

	/**
	 * The deposited goods of a member (mobile, number or card) the shop may hand out, narrowed by goods
	 * (code, bar code or name), brand codes and kind code prefixes (comma lists).
	 */
	private static Object queryDepositGoods(ArmHttpServer.Request request) throws Exception {
		Connection db = request.db();
		String officeId = request.param("officeId");
		Map<String, Object> member = member(db, request.param("memberPhoneOrNo"));
		List<Map<String, Object>> lines = shopLines(db, officeId, (String) member.get("id"));
		String goodsInfo = request.param("goodsInfo");
		List<String> brands = list(request.param("brandsCondtion"));
		List<String> kinds = list(request.param("kindsCondtion"));
		List<Map<String, Object>> goods = new ArrayList<>();
		for (Map<String, Object> line : lines) {
			if (!empty(goodsInfo) && !goodsInfo.equals(line.get("goodsCode")) && !goodsInfo.equals(line.get("barCode"))
					&& !String.valueOf(line.get("goodsName")).contains(goodsInfo)) {
				continue;
			}
			if (!brands.isEmpty() && !brands.contains(line.get("brandCode"))) {
				continue;
			}
			if (!kinds.isEmpty() && kinds.stream().noneMatch(k -> String.valueOf(line.get("kindCode")).startsWith(k))) {
				continue;
			}
			goods.add(line);
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("memberId", member.get("id"));
		body.put("memberName", member.get("name"));
		body.put("memberMobile", member.get("mobile"));
		body.put("depositGoodsList", goods);
		return body;
	}

	/** Per goods id (comma list), what the member has deposited, picked and may still pick in the shop. */
	private static Object findGoodsDeposit(ArmHttpServer.Request request) throws Exception {
		Connection db = request.db();
		List<Map<String, Object>> lines = shopLines(db, request.param("officeId"), request.param("memberId"));
		List<Map<String, Object>> goods = new ArrayList<>();
		for (String goodsId : list(request.param("goodsIds"))) {
			long deposited = 0;
			long picked = 0;
			for (Map<String, Object> line : lines) {
				if (goodsId.equals(line.get("goodsId"))) {
					deposited += number(line.get("salesNumber"));
					picked += number(line.get("pickNumber"));
				}
			}
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("goodsId", goodsId);
			item.put("depositNumber", deposited);
			item.put("pickNumber", picked);
			item.put("remainNumber", deposited - picked);
			goods.add(item);
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("goodsList", goods);
		return body;
	}

	/**
	 * Hands out deposited goods of the member in the shop of pickShopCode: a take-out (取货单) with one
	 * line and one deposit pick per deposit line, the lines' picked quantities, the deposits' status
	 * and the limit of the deposits' shops, all in one transaction.
	 */
	private static Object pickingUp(ArmHttpServer.Request request) throws Exception {
		Connection db = request.db();
		Map<String, Object> member = member(db, request.param("memberMobile"));
		Map<String, Object> shop = RUNNER.query(db, "select id, name, shop_type from sys_shop where code = ? and del_flag = '0'", new MapHandler(),
				request.param("pickShopCode"));
		if (null == shop) {
			throw new ArmHttpServer.Failure("取货门店不存在：" + request.param("pickShopCode"));
		}
		String shopId = (String) shop.get("id");
		Map<String, Object> guide = RUNNER.query(db, "select id from sys_user where no = ? and del_flag = '0'", new MapHandler(),
				request.param("guideNo"));
		String guideId = null == guide ? null : (String) guide.get("id");
		JSONObject posted = (JSONObject) request.body();
		JSONArray goodsList = null == posted ? null : posted.getJSONArray("goodsBaseList");
		Map<String, Map<String, Object>> pickable = new HashMap<>();
		for (Map<String, Object> line : shopLines(db, shopId, (String) member.get("id"))) {
			pickable.put((String) line.get("id"), line);
		}
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String takeOutId = "TO" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", SEQUENCE.incrementAndGet() % 1000);
		String userId = "arm";
		db.setAutoCommit(false);
		try {
			long total = 0;
			long totalMoney = 0;
			Map<String, Long> released = new HashMap<>();
			for (int i = 0; null != goodsList && i < goodsList.size(); i++) {
				JSONObject item = goodsList.getJSONObject(i);
				long number = null == item.getLong("pickInNumber") ? 0 : item.getLong("pickInNumber");
				if (number <= 0) {
					continue;
				}
				Map<String, Object> line = pickable.get(item.getString("id"));
				if (null == line) {
					throw new ArmHttpServer.Failure(item.getString("goodsName") + "不是该会员在本门店可提的寄存商品");
				}
				long left = number(line.get("salesNumber")) - number(line.get("pickNumber"));
				if (number > left) {
					throw new ArmHttpServer.Failure(line.get("goodsName") + "当前提货数(" + number + ")超出寄存未提货数(" + left + ")");
				}
				long dealPrice = number(line.get("dealPrice"));
				String salesNo = (String) line.get("salesNo");
				RUNNER.update(db, "insert into ms_goods_take_out_detail_rels (id, take_out_id, sales_id, sales_detail_id, goods_id, goods_number, "
						+ "sales_price, deal_price, pick_number, picking_number, cancel_number, create_date, update_date, del_flag) "
						+ "values (?,?,?,?,?,?,?,?,?,0,0,?,?,'0')", takeOutId + "-" + i, takeOutId, salesNo, line.get("id"), line.get("goodsId"),
						number, line.get("salesPrice"), dealPrice, number, now, now);
				RUNNER.update(db, "insert into goods_sales_deposit_pick (id, sales_id, shop_id, guide_id, pick_date, sales_detail_id, goods_id, "
						+ "pick_number, sales_price, deal_price, stock_flag, create_by, create_date, update_by, update_date, del_flag, data_source, "
						+ "business_type, take_out_id) values (?,?,?,?,?,?,?,?,?,?,'0',?,?,?,?,'0',?,'DEPOSIT_PICK',?)", takeOutId + "P" + i,
						salesNo, shopId, guideId, now, line.get("id"), line.get("goodsId"), number, line.get("salesPrice"), dealPrice, userId, now,
						userId, now, request.param("channel"), takeOutId);
				RUNNER.update(db, "update goods_sales_deposit_detail set pick_number = ifnull(pick_number, 0) + ?, update_date = ? where id = ?",
						number, now, line.get("id"));
				RUNNER.update(db, "update goods_sales_deposit d set sales_status = case when exists (select 1 from goods_sales_deposit_detail dd "
						+ "where dd.sales_id = d.id and dd.del_flag = '0' and dd.sales_number > ifnull(dd.pick_number, 0)) then '0' else '1' end, "
						+ "sales_flag = case when exists (select 1 from goods_sales_deposit_detail dd where dd.sales_id = d.id and dd.del_flag = '0' "
						+ "and dd.sales_number > ifnull(dd.pick_number, 0)) then 'PART' else 'WHOLE' end, update_date = ? where d.id = ?", now, salesNo);
				released.merge((String) line.get("salesdepartId"), number * dealPrice, Long::sum);
				total += number;
				totalMoney += number * dealPrice;
				left -= number;
				line.put("pickNumber", number(line.get("salesNumber")) - left);
			}
			if (total <= 0) {
				throw new ArmHttpServer.Failure("提货数量必须大于0");
			}
			RUNNER.update(db, "insert into ms_goods_take_out (id, shop_id, member_id, channel, order_type, pick_shop_id, pick_time, goods_number, "
					+ "total_deal_pay, status, guide_id, create_by, create_date, update_by, update_date, del_flag) "
					+ "values (?,?,?,?,'deposit',?,?,?,?,'finish',?,?,?,?,?,'0')", takeOutId, shopId, member.get("id"), request.param("channel"), shopId,
					now, total, totalMoney, guideId, userId, now, userId, now);
			for (Map.Entry<String, Long> entry : released.entrySet()) {
				RUNNER.update(db, "update goods_deposit_limit set has_deposite_money = greatest(ifnull(has_deposite_money, 0) - ?, 0), "
						+ "banlance_money = ifnull(max_money, 0) - greatest(ifnull(has_deposite_money, 0), 0), update_date = ? "
						+ "where office_id = ? and del_flag = '0'", entry.getValue(), now, entry.getKey());
			}
			db.commit();
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("takeOutId", takeOutId);
			body.put("pickDate", now);
			body.put("pickNumber", total);
			body.put("pickMoney", totalMoney);
			return body;
		} catch (Exception e) {
			db.rollback();
			throw e;
		}
	}

	/** The take-outs handed out in the shop, narrowed by member, take-out id, goods and pick dates. */
	private static Object pickLog(ArmHttpServer.Request request) throws Exception {
		String member = request.param("memberPhoneOrNo");
		String takeOutId = request.param("takeOutId");
		String goods = request.param("goodsInfo");
		String start = request.param("pickDateStart");
		String end = request.param("pickDateEnd");
		List<Map<String, Object>> rows = rows(request.db(), "select o.id as take_out_id, o.pick_time, o.goods_number, o.total_deal_pay, o.channel, "
				+ "m.name as member_name, m.mobile as member_mobile, m.no as member_no, g.name as guide_name from ms_goods_take_out o "
				+ "left join ms_member_def m on m.id = o.member_id left join sys_user g on g.id = o.guide_id "
				+ "where o.pick_shop_id = ? and o.order_type = 'deposit' and o.del_flag = '0' and (? = '' or m.mobile = ? or m.no = ?) "
				+ "and (? = '' or o.id = ?) and (? = '' or exists (select 1 from ms_goods_take_out_detail_rels r join goods_base b on b.id = r.goods_id "
				+ "where r.take_out_id = o.id and (b.code = ? or b.bar_code = ? or b.name like concat('%', ?, '%')))) "
				+ "and (? = '' or o.pick_time >= ?) and (? = '' or date(o.pick_time) <= date(?)) order by o.pick_time desc, o.id",
				request.param("officeId"), text(member), text(member), text(member), text(takeOutId), text(takeOutId), text(goods), text(goods),
				text(goods), text(goods), text(start), text(start), text(end), text(end));
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("pickLogList", rows);
		return body;
	}

	/** The lines of a take-out of the shop (on the pick date when one is given). */
	private static Object pickLogDetail(ArmHttpServer.Request request) throws Exception {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("pickLogDetailList", takeOutLines(request));
		return body;
	}

	/** A take-out to print: its head (shop, member, guide, totals) and its lines. */
	private static Object pickLogPrintDetail(ArmHttpServer.Request request) throws Exception {
		List<Map<String, Object>> lines = takeOutLines(request);
		Map<String, Object> head = RUNNER.query(request.db(), "select o.id as take_out_id, o.pick_time, o.goods_number, o.total_deal_pay, "
				+ "s.code as shop_code, s.name as shop_name, m.name as member_name, m.mobile as member_mobile, m.no as member_no, "
				+ "g.name as guide_name from ms_goods_take_out o left join sys_shop s on s.id = o.pick_shop_id "
				+ "left join ms_member_def m on m.id = o.member_id left join sys_user g on g.id = o.guide_id where o.id = ? and o.pick_shop_id = ?",
				new MapHandler(), request.param("takeOutId"), request.param("officeId"));
		if (null == head || lines.isEmpty()) {
			throw new ArmHttpServer.Failure("取货记录不存在：" + request.param("takeOutId"));
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("pickInfo", camel(head));
		body.put("pickGoodsList", lines);
		return body;
	}

	/** Keeps a new 6-digit code for the mobile (no SMS is sent) and answers that it was sent. */
	private static Object sendCaptcha(ArmHttpServer.Request request) throws Exception {
		String mobile = request.param("mobile");
		if (empty(mobile)) {
			throw new ArmHttpServer.Failure("手机号为空");
		}
		String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
		RUNNER.update(request.db(), "insert into sys_sms_captcha (mobile, code, used, create_date) values (?, ?, '0', now())", mobile, code);
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("mobile", mobile);
		return body;
	}

	/** Checks the code against the newest unused code of the mobile of the last 10 minutes, and uses it. */
	private static Object verifyCaptcha(ArmHttpServer.Request request) throws Exception {
		Connection db = request.db();
		Map<String, Object> row = RUNNER.query(db, "select id, code from sys_sms_captcha where mobile = ? and used = '0' "
				+ "and create_date >= date_sub(now(), interval 10 minute) order by id desc limit 1", new MapHandler(), request.param("mobile"));
		if (null == row || !String.valueOf(row.get("code")).equals(request.param("code"))) {
			throw new ArmHttpServer.Failure("验证码错误或已失效");
		}
		RUNNER.update(db, "update sys_sms_captcha set used = '1' where id = ?", row.get("id"));
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("mobile", request.param("mobile"));
		return body;
	}

	/**
	 * Adds each goods' salesNumber to what the shop's pre-sale orders of the type hold (a paid order
	 * holds, a pick or a sale gives back with a negative number); answers the new holdings.
	 */
	private static Object changeGoodsInvStock(ArmHttpServer.Request request) throws Exception {
		JSONObject posted = (JSONObject) request.body();
		if (null == posted || empty(posted.getString("shopId")) || null == posted.getJSONArray("goodsList")) {
			throw new ArmHttpServer.Failure("门店或商品为空");
		}
		Connection db = request.db();
		String shopId = posted.getString("shopId");
		String salesType = posted.getString("salesType");
		List<Map<String, Object>> goods = new ArrayList<>();
		JSONArray list = posted.getJSONArray("goodsList");
		for (int i = 0; i < list.size(); i++) {
			JSONObject item = list.getJSONObject(i);
			RUNNER.update(db, "insert into pre_sales_goods_stock (id, shop_id, sales_type, goods_id, reserved_number, update_date) "
					+ "values (concat(?, '-', ?, '-', ?), ?, ?, ?, ?, now()) on duplicate key update reserved_number = reserved_number + values(reserved_number), "
					+ "update_date = now()", shopId, salesType, item.getString("goodsId"), shopId, salesType, item.getString("goodsId"),
					item.getLongValue("salesNumber"));
			goods.addAll(rows(db, "select goods_id, reserved_number from pre_sales_goods_stock where shop_id = ? and sales_type = ? and goods_id = ?",
					shopId, salesType, item.getString("goodsId")));
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("goodsList", goods);
		return body;
	}

	/** The member is told about the order (submitted/paid or cancelled): answers the order's state. */
	private static Object preOrderNotice(ArmHttpServer.Request request) throws Exception {
		Map<String, Object> order = RUNNER.query(request.db(), "select o.id as pre_sales_id, o.pay_status, o.sales_flag, o.refund_status, "
				+ "m.mobile as member_mobile from pre_sales_order o left join ms_member_def m on m.id = o.member_id where o.id = ? and o.del_flag = '0'",
				new MapHandler(), request.param("preSalesId"));
		if (null == order) {
			throw new ArmHttpServer.Failure("预售单不存在：" + request.param("preSalesId"));
		}
		return camel(order);
	}

	// ---------------------------------------------------------------- helpers

	/** The member of a mobile, number or card; a Failure when there is none. */
	private static Map<String, Object> member(Connection db, String key) throws Exception {
		Map<String, Object> member = empty(key) ? null : RUNNER.query(db, "select id, no, name, mobile from ms_member_def "
				+ "where (mobile = ? or no = ? or card_id = ?) and del_flag = '0' order by id limit 1", new MapHandler(), key, key, key);
		if (null == member) {
			throw new ArmHttpServer.Failure("会员不存在：" + key);
		}
		return member;
	}

	/** The member's deposit lines the shop may hand out, by the deposit's pick shop type (des_shop_type). */
	private static List<Map<String, Object>> shopLines(Connection db, String officeId, String memberId) throws SQLException {
		Map<String, Object> shop = RUNNER.query(db, "select shop_type from sys_shop where id = ?", new MapHandler(), officeId);
		String shopType = null == shop ? null : (String) shop.get("shop_type");
		List<String> groups = new ArrayList<>();
		for (Map<String, Object> row : RUNNER.query(db, "select group_id from sys_business_group_shop where shop_id = ? and del_flag = '0'",
				new MapListHandler(), officeId)) {
			groups.add((String) row.get("group_id"));
		}
		List<Map<String, Object>> lines = new ArrayList<>();
		for (Map<String, Object> line : rows(db, DEPOSIT_LINES + "order by d.sales_date, dd.id", memberId)) {
			String type = (String) line.get("desShopType");
			List<String> values = list((String) line.get("desShopValue"));
			boolean allowed;
			if (empty(type) || "0".equals(type)) {
				allowed = String.valueOf(officeId).equals(line.get("salesdepartId"));
			} else if ("1".equals(type)) {
				allowed = values.contains(shopType);
			} else if ("2".equals(type)) {
				allowed = values.contains(officeId);
			} else if ("3".equals(type)) {
				allowed = values.stream().anyMatch(groups::contains);
			} else {
				allowed = true;
			}
			if (allowed) {
				lines.add(line);
			}
		}
		return lines;
	}

	private static List<Map<String, Object>> takeOutLines(ArmHttpServer.Request request) throws Exception {
		String pickDate = request.param("pickDate");
		return rows(request.db(), "select r.take_out_id, r.sales_id as sales_no, r.sales_detail_id, r.goods_id, r.goods_number as pick_number, "
				+ "r.sales_price, r.deal_price, r.goods_number * r.deal_price as pick_money, o.pick_time, b.code as goods_code, b.bar_code, "
				+ "b.name as goods_name, b.unit from ms_goods_take_out_detail_rels r join ms_goods_take_out o on o.id = r.take_out_id "
				+ "left join goods_base b on b.id = r.goods_id where r.take_out_id = ? and o.pick_shop_id = ? and r.del_flag = '0' "
				+ "and (? = '' or date(o.pick_time) = date(?)) order by r.id", request.param("takeOutId"), request.param("officeId"),
				text(pickDate), text(pickDate));
	}

	private static List<Map<String, Object>> rows(Connection db, String sql, Object... params) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : RUNNER.query(db, sql, new MapListHandler(), params)) {
			rows.add(camel(row));
		}
		return rows;
	}

	/** The row with its column labels in camel case (sales_no to salesNo). */
	private static Map<String, Object> camel(Map<String, Object> row) {
		Map<String, Object> camel = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			StringBuilder name = new StringBuilder();
			boolean upper = false;
			for (char c : entry.getKey().toLowerCase().toCharArray()) {
				if ('_' == c) {
					upper = true;
				} else {
					name.append(upper ? Character.toUpperCase(c) : c);
					upper = false;
				}
			}
			camel.put(name.toString(), entry.getValue());
		}
		return camel;
	}

	private static List<String> list(String commaList) {
		List<String> list = new ArrayList<>();
		if (!empty(commaList)) {
			for (String item : Arrays.asList(commaList.split(","))) {
				if (!item.trim().isEmpty()) {
					list.add(item.trim());
				}
			}
		}
		return list;
	}

	private static long number(Object value) {
		return null == value ? 0L : ((Number) value).longValue();
	}

	private static String text(String value) {
		return null == value ? "" : value;
	}

	private static boolean empty(String value) {
		return null == value || value.trim().isEmpty();
	}
}
