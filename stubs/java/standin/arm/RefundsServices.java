/*
 * Services of the back office stand-in for the area "refunds": the cash back (返利) a refund of a super
 * member's goods takes back (super/refundCash for a refund of a sale, super/noSaleRefundCash for a
 * refund without one; asked first, then booked with isSearchCash false), and the exchange orders of
 * goods at the same price with the shop's stock they move (saveGoodsSalesExchange, searchExchangeGoodsOrder,
 * getExchangeDetailList).
 * Answered from the ARM database (schema/refunds.sql).
 */
package standin.arm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

import standin.ArmHttpServer;

public class RefundsServices {

	private static final QueryRunner RUNNER = new QueryRunner(true);
	private static final AtomicInteger SEQUENCE = new AtomicInteger();

	// The columns of an exchange line as the POS reads them, with the goods swapped.
	private static final String EXCHANGE_LINES = "select d.*, o.name as old_goods_name, o.bar_code as old_goods_bar_code, n.name as new_goods_name, "
			+ "n.bar_code as new_goods_bar_code, n.name, n.bar_code, n.unit, n.brand_id, n.kind_id, s.sales_date as old_order_time "
			+ "from goods_sales_exchange_detail d left join goods_base o on o.id = d.old_goods_id left join goods_base n on n.id = d.new_goods_id "
			+ "left join goods_sales s on s.id = d.sales_id where d.del_flag = '0' ";

	public static void register(ArmHttpServer server) {
		server.register("super/refundCash", request -> refundCash(request, false));
		server.register("super/noSaleRefundCash", request -> refundCash(request, true));
		server.register("saveGoodsSalesExchange", RefundsServices::saveExchange);
		server.register("searchExchangeGoodsOrder", RefundsServices::searchExchange);
		server.register("getExchangeDetailList", RefundsServices::exchangeDetails);
	}

	/**
	 * The cash back the refunded lines take back: per unit what the member got for the line of the sale
	 * (without a sale, for the goods in its last sale with cash back), times the units returned. With
	 * isSearchCash false the amounts are booked as a refund's cash back.
	 */
	private static Object refundCash(ArmHttpServer.Request request, boolean noSale) throws Exception {
		Connection db = request.db();
		JSONObject body = (JSONObject) request.body();
		String salesId = body.getString("salesId");
		String memberId = body.getString("memberId");
		JSONObject refund = body.getJSONObject("refundGoodsSales");
		JSONArray lines = body.getJSONArray("refundDetailList");
		BigDecimal cashMoney = BigDecimal.ZERO;
		List<Map<String, Object>> backDetails = new ArrayList<>();
		for (int i = 0; null != lines && i < lines.size(); i++) {
			JSONObject line = lines.getJSONObject(i);
			long units = Math.abs(null != line.getLong("salesNumber") ? line.getLong("salesNumber") : number(line.getLong("salesReturnNo")));
			List<Map<String, Object>> got;
			if (noSale) {
				got = RUNNER.query(db, "select d.rebate_amount, d.sales_number from goods_cash_back_detail d join goods_cash_back c on c.id = d.cash_back_id "
						+ "where c.member_id = ? and d.goods_id = ? and c.sales_type = '1' and c.del_flag = '0' and d.del_flag = '0' "
						+ "order by c.create_date desc limit 1", new MapListHandler(), memberId, line.getString("goodsId"));
			} else {
				got = RUNNER.query(db, "select d.rebate_amount, d.sales_number from goods_cash_back_detail d join goods_cash_back c on c.id = d.cash_back_id "
						+ "where c.sales_id = ? and d.detail_id = ? and c.sales_type = '1' and c.del_flag = '0' and d.del_flag = '0'",
						new MapListHandler(), salesId, line.getString("oriDetailId"));
			}
			if (got.isEmpty() || units == 0 || number(got.get(0).get("sales_number")) == 0) {
				continue;
			}
			long amount = number(got.get(0).get("rebate_amount")) * units / number(got.get(0).get("sales_number"));
			cashMoney = cashMoney.add(BigDecimal.valueOf(amount));
			Map<String, Object> back = new LinkedHashMap<>();
			back.put("detailId", noSale ? line.getString("id") : line.getString("oriDetailId"));
			back.put("goodsId", line.getString("goodsId"));
			back.put("salesNumber", -units);
			back.put("dealPrice", line.getLong("dealPrice"));
			back.put("rebateAmount", -amount);
			backDetails.add(back);
		}
		if (Boolean.FALSE.equals(body.getBoolean("isSearchCash")) && !backDetails.isEmpty()) {
			String refundNo = null == refund ? null : refund.getString("salesNo");
			String id = "CB" + refundNo + "-" + SEQUENCE.incrementAndGet();
			RUNNER.update(db, "insert into goods_cash_back (id, sales_id, ori_sales_id, sales_type, member_id, instance_id, total_rebate_amount, "
					+ "create_date, del_flag) values (?,?,?,'2',?,?,?,now(),'0')", id, refundNo, noSale ? null : salesId, memberId,
					body.getString("superMemberInstanceId"), cashMoney.negate().longValue());
			int n = 0;
			for (Map<String, Object> back : backDetails) {
				RUNNER.update(db, "insert into goods_cash_back_detail (id, cash_back_id, sales_id, detail_id, goods_id, sales_number, deal_price, "
						+ "rebate_amount, del_flag) values (?,?,?,?,?,?,?,?,'0')", id + "-" + n++, id, refundNo, back.get("detailId"),
						back.get("goodsId"), back.get("salesNumber"), back.get("dealPrice"), back.get("rebateAmount"));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("cashMoney", cashMoney);
		answer.put("saveCashBackDetail", backDetails);
		return answer;
	}

	/**
	 * Books an exchange order and its lines; a line may swap at most the units of the sale's line not yet
	 * refunded or swapped. The shop's stock takes back the goods handed back and gives out the new goods
	 * (deposited goods never left it).
	 */
	private static Object saveExchange(ArmHttpServer.Request request) throws Exception {
		Connection db = request.db();
		JSONObject exchange = (JSONObject) request.body();
		JSONArray lines = exchange.getJSONArray("exchangeDetailList");
		if (null == lines || lines.isEmpty()) {
			throw new ArmHttpServer.Failure("换货明细为空");
		}
		db.setAutoCommit(false);
		try {
			long number = 0;
			for (int i = 0; i < lines.size(); i++) {
				JSONObject line = lines.getJSONObject(i);
				Long sold = RUNNER.query(db, "select sales_number from goods_sales_detail where id = ? and sales_id = ? and del_flag = '0'",
						new ScalarHandler<Long>(), line.getString("salesDetailId"), line.getString("salesId"));
				if (null == sold) {
					throw new ArmHttpServer.Failure("销售单明细不存在：" + line.getString("salesDetailId"));
				}
				long used = number(RUNNER.query(db, "select coalesce(sum(ex_num), 0) from goods_sales_exchange_detail where sales_detail_id = ? "
						+ "and del_flag = '0'", new ScalarHandler<Object>(), line.getString("salesDetailId")))
						+ number(RUNNER.query(db, "select coalesce(sum(abs(sales_number)), 0) from goods_sales_detail where ori_detail_id = ? "
								+ "and del_flag = '0'", new ScalarHandler<Object>(), line.getString("salesDetailId")));
				long exNum = number(line.getLong("exNum"));
				if (exNum <= 0 || exNum > sold - used) {
					throw new ArmHttpServer.Failure("换货数量(" + exNum + ")超出可换货数量(" + (sold - used) + ")");
				}
				number += exNum;
				if (!"deposit".equals(line.getString("type"))) {
					RUNNER.update(db, "update goods_inv_ctrl set quantity = quantity + ? where goods_id = ? and office_id = ?", exNum,
							line.getString("oldGoodsId"), line.getString("exchangeDepartId"));
					RUNNER.update(db, "update goods_inv_ctrl set quantity = quantity - ? where goods_id = ? and office_id = ?", exNum,
							line.getString("newGoodsId"), line.getString("exchangeDepartId"));
				}
				RUNNER.update(db, "insert into goods_sales_exchange_detail (id, exchange_id, sales_id, sales_detail_id, new_goods_id, old_goods_id, "
						+ "exchange_date, exchange_depart_id, ex_num, machine_id, guid_id, casher_id, member_id, deal_price, sales_price, type, "
						+ "create_date, update_date, del_flag) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),now(),'0')",
						exchange.getString("id") + "-" + i, exchange.getString("id"), line.getString("salesId"), line.getString("salesDetailId"),
						line.getString("newGoodsId"), line.getString("oldGoodsId"), date(line.get("exchangeDate")), line.getString("exchangeDepartId"),
						exNum, line.getString("machineId"), line.getString("guidId"), line.getString("casherId"), line.getString("memberId"),
						line.getLong("dealPrice"), line.getLong("salesPrice"), line.getString("type"));
			}
			RUNNER.update(db, "insert into goods_sales_exchange (id, exchage_no, sales_type, sales_no, shop_id, total_amount, ex_num, depart_id, "
					+ "machine_id, guid_id, casher_id, member_id, status, cycle_id, super_member_entity_id, super_member_id, create_by, create_date, "
					+ "update_by, update_date, del_flag) values (?,?,?,?,?,?,?,?,?,?,?,?,'1',?,?,?,?,?,?,?,'0')", exchange.getString("id"),
					exchange.getString("exchageNo"), exchange.getString("salesType"), exchange.getString("salesNo"), exchange.getString("shopId"),
					exchange.getLong("totalAmount"), String.valueOf(number), exchange.getString("shopId"), exchange.getString("machineId"),
					exchange.getString("guidId"), exchange.getString("casherId"), exchange.getString("memberId"), exchange.getString("cycleId"),
					exchange.getString("superMemberEntityId"), exchange.getString("superMemberId"), exchange.getString("casherId"),
					date(exchange.get("createDate")), exchange.getString("casherId"), date(exchange.get("updateDate")));
			db.commit();
		} catch (Exception e) {
			db.rollback();
			throw e;
		}
		return exchange.getString("exchageNo");
	}

	/**
	 * The exchange orders of the shop by exchange no, sales no or member (mobile or number), or else made
	 * between startDate and endDate, pageSize a page (pageNo from 1).
	 */
	private static Object searchExchange(ArmHttpServer.Request request) throws Exception {
		String shopId = request.param("shopId");
		String exchangeNo = text(request.param("exchageNo"));
		String salesNo = text(request.param("salesNo"));
		String member = text(request.param("memberId"));
		String sql = "select e.* from goods_sales_exchange e left join ms_member_def m on m.id = e.member_id where e.shop_id = ? and e.del_flag = '0' ";
		if (!exchangeNo.isEmpty() || !salesNo.isEmpty() || !member.isEmpty()) {
			return rows(request.db(), sql + "and (? = '' or e.exchage_no = ?) and (? = '' or e.sales_no = ?) "
					+ "and (? = '' or m.mobile = ? or m.no = ?) order by e.create_date desc, e.id", shopId, exchangeNo, exchangeNo, salesNo, salesNo,
					member, member, member);
		}
		int pageSize = null == request.param("pageSize") ? 0 : Integer.parseInt(request.param("pageSize"));
		int pageNo = null == request.param("pageNo") ? 1 : Integer.parseInt(request.param("pageNo"));
		return rows(request.db(), sql + "and date(e.create_date) >= date(?) and date(e.create_date) <= date(?) order by e.create_date desc, e.id "
				+ "limit ? offset ?", shopId, request.param("startDate"), request.param("endDate"), pageSize > 0 ? pageSize : Integer.MAX_VALUE,
				pageSize > 0 ? (Math.max(pageNo, 1) - 1) * pageSize : 0);
	}

	/** The lines of the exchange orders of a sale or of one exchange order. */
	private static Object exchangeDetails(ArmHttpServer.Request request) throws Exception {
		String salesNo = text(request.param("salesNo"));
		String exchangeId = text(request.param("exchangeId"));
		return rows(request.db(), EXCHANGE_LINES + "and (? = '' or d.sales_id = ?) and (? = '' or d.exchange_id = ?) order by d.exchange_date, d.id",
				salesNo, salesNo, exchangeId, exchangeId);
	}

	// ---------------------------------------------------------------- helpers

	private static List<Map<String, Object>> rows(Connection db, String sql, Object... params) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : RUNNER.query(db, sql, new MapListHandler(), params)) {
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
			rows.add(camel);
		}
		return rows;
	}

	/** A date the POS posted as milliseconds or as text. */
	private static Object date(Object value) {
		return value instanceof Number ? new Timestamp(((Number) value).longValue()) : value;
	}

	private static long number(Object value) {
		return null == value ? 0L : ((Number) value).longValue();
	}

	private static String text(String value) {
		return null == value ? "" : value.trim();
	}
}
