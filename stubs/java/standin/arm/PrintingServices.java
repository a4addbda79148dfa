/*
 * Services of the back office stand-in for the area "printing": the POP posters the back office
 * has imported (getPopDataPage, tables of stubs/arm/schema/printing.sql) and the notices of the
 * tickets a member is sent or uses (sendNotice4Ticket: to the mobiles of the tickets' members, no
 * SMS is sent). The SMS codes (sendCaptcha, verifyCaptcha) and the member notices (sendNotice) the
 * area's CommonUtils calls are answered by DepositsServices and MembersServices. Answered from the
 * ARM database. The object store stand-in (standin.ObjectStoreServer) that CommonUtils uploads to
 * is started here, with the ARM HTTP stand-in.
 */
package standin.arm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

import standin.ArmHttpServer;
import standin.ArmHttpServer.Failure;
import standin.ArmHttpServer.Request;
import standin.ObjectStoreServer;

public class PrintingServices {

	private static final QueryRunner RUNNER = new QueryRunner();

	public static void register(ArmHttpServer server) {
		server.register("getPopDataPage", PrintingServices::popDataPage);
		server.register("sendNotice4Ticket", PrintingServices::sendNotice4Ticket);
		ObjectStoreServer.start(18090, 80);
	}

	/**
	 * A page (pageNo from 1, pageSize) of the posters of an import (importNo), of the goods whose
	 * name or bar code holds nameOrNo and goodsName, for every shop or the shop officeId; each
	 * with its offers in order.
	 */
	private static Object popDataPage(Request request) throws Exception {
		int pageNo = Math.max(number(request.param("pageNo"), 1), 1);
		int pageSize = number(request.param("pageSize"), 10);
		pageSize = pageSize > 0 ? pageSize : 10;
		StringBuilder where = new StringBuilder(" from pop_data p where p.del_flag = '0'");
		List<Object> args = new ArrayList<>();
		if (!empty(request.param("importNo"))) {
			where.append(" and p.import_no = ?");
			args.add(request.param("importNo"));
		}
		for (String term : new String[] { request.param("nameOrNo"), request.param("goodsName") }) {
			if (!empty(term)) {
				where.append(" and (p.goods_name like ? or p.bar_code like ?)");
				args.add("%" + term + "%");
				args.add("%" + term + "%");
			}
		}
		if (!empty(request.param("officeId"))) {
			where.append(" and (p.office_id is null or p.office_id = ?)");
			args.add(request.param("officeId"));
		}
		Connection db = request.db();
		Number count = RUNNER.query(db, "select count(1)" + where, new ScalarHandler<Number>(), args.toArray());
		List<Object> pageArgs = new ArrayList<>(args);
		pageArgs.add(pageSize);
		pageArgs.add((pageNo - 1) * pageSize);
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> row : RUNNER.query(db, "select p.id, p.import_no, p.goods_name, p.bar_code, p.pop_info, "
				+ "p.pop_effective_date, p.style, p.copies" + where + " order by p.import_no, p.id limit ? offset ?",
				new MapListHandler(), pageArgs.toArray())) {
			Map<String, Object> pop = new LinkedHashMap<>();
			pop.put("id", row.get("id"));
			pop.put("importNo", row.get("import_no"));
			pop.put("goodsName", row.get("goods_name"));
			pop.put("barCode", row.get("bar_code"));
			pop.put("popInfo", row.get("pop_info"));
			pop.put("popEffectiveDate", row.get("pop_effective_date"));
			pop.put("style", row.get("style"));
			pop.put("copies", row.get("copies"));
			List<Map<String, Object>> details = new ArrayList<>();
			for (Map<String, Object> line : RUNNER.query(db, "select id, pop_requirement, pop_content, remarks, sort "
					+ "from pop_data_detail where pop_data_id = ? order by sort, id", new MapListHandler(), row.get("id"))) {
				Map<String, Object> detail = new LinkedHashMap<>();
				detail.put("id", line.get("id"));
				detail.put("popRequirement", line.get("pop_requirement"));
				detail.put("popContent", line.get("pop_content"));
				detail.put("remarks", line.get("remarks"));
				detail.put("sort", line.get("sort"));
				details.add(detail);
			}
			pop.put("popDataDetailList", details);
			list.add(pop);
		}
		Map<String, Object> page = new LinkedHashMap<>();
		page.put("pageNo", pageNo);
		page.put("pageSize", pageSize);
		page.put("count", null == count ? 0L : count.longValue());
		page.put("list", list);
		return page;
	}

	/**
	 * The notice (noticeCode) of tickets sent or used (dealTicketType; goodsTickets, the tickets as
	 * a JSON string) to the mobiles of their members; fails when no ticket has a member with one.
	 */
	private static Object sendNotice4Ticket(Request request) throws Exception {
		String noticeCode = request.param("noticeCode");
		String tickets = request.param("goodsTickets");
		if (empty(noticeCode) || empty(tickets)) {
			throw new Failure("通知模板编码或优惠券为空");
		}
		List<String> mobiles = new ArrayList<>();
		JSONArray list = JSON.parseArray(tickets);
		for (int i = 0; i < list.size(); i++) {
			JSONObject ticket = list.getJSONObject(i);
			String mobile = RUNNER.query(request.db(), "select mobile from ms_member_def where id = ? and del_flag = '0'",
					new ScalarHandler<String>(), ticket.getString("memberId"));
			if (!empty(mobile) && !mobiles.contains(mobile)) {
				mobiles.add(mobile);
			}
		}
		if (mobiles.isEmpty()) {
			throw new Failure("优惠券没有会员手机号");
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("noticeCode", noticeCode);
		reply.put("dealTicketType", request.param("dealTicketType"));
		reply.put("mobileList", String.join(",", mobiles));
		reply.put("sendCount", String.valueOf(list.size()));
		return reply;
	}

	private static int number(String value, int otherwise) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	private static boolean empty(String value) {
		return null == value || value.trim().isEmpty();
	}
}
