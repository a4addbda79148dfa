/*
 * Services of the back office stand-in for the area "o2o": the mall's side of an O2O order. The
 * ship call of a YouZan order (pickPreGoodsSales) and the ask whether the mall has shipped it
 * (selectPickPreGoodsSales) answer {"success":"1"} when it is shipped ("0" when not), from the
 * order's online shipping status (pre_goods_sales.ex_field2); the courier data a shop sends for an
 * order the mall delivers (synSendOrderToBkShop) goes to its delivery record (goods_sales_delivery).
 * Answered from the ARM database (schema/o2o.sql).
 */
package standin.arm;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;

import standin.ArmHttpServer;

public class O2oServices {

	private static final QueryRunner RUNNER = new QueryRunner(true);

	public static void register(ArmHttpServer server) {
		server.register("pickPreGoodsSales", O2oServices::pickPreGoodsSales);
		server.register("selectPickPreGoodsSales", O2oServices::selectPickPreGoodsSales);
		server.register("synSendOrderToBkShop", O2oServices::synSendOrderToBkShop);
	}

	/** Ships the order at the mall; an order already shipped is refused. */
	private static Object pickPreGoodsSales(ArmHttpServer.Request request) throws Exception {
		String preSalesId = request.param("preSalesId");
		if ("1".equals(shipped(request, preSalesId))) {
			throw new ArmHttpServer.Failure("订单已发货：" + preSalesId);
		}
		RUNNER.update(request.db(), "update pre_goods_sales set ex_field2 = '1' where id = ?", preSalesId);
		return success("1");
	}

	private static Object selectPickPreGoodsSales(ArmHttpServer.Request request) throws Exception {
		return success("1".equals(shipped(request, request.param("preSalesId"))) ? "1" : "0");
	}

	/** Keeps the courier of an order on its delivery record; an order the mall does not deliver is refused. */
	private static Object synSendOrderToBkShop(ArmHttpServer.Request request) throws Exception {
		String orderNo = request.param("OrderNo");
		int rows = RUNNER.update(request.db(), "update goods_sales_delivery set express_no = ?, express_code = ?, express_name = ?, "
				+ "send_status = '1', send_date = now(), update_date = now() where external_sale_no = ? and del_flag = '0'",
				request.param("ExpressNo"), request.param("ExpressCode"), request.param("ExpressName"), orderNo);
		if (rows <= 0) {
			throw new ArmHttpServer.Failure("订单没有物流配送记录：" + orderNo);
		}
		Map<String, String> reply = new HashMap<>();
		reply.put("OrderNo", orderNo);
		reply.put("ExpressNo", request.param("ExpressNo"));
		return reply;
	}

	/** The order's online shipping status ("" when it has none); a Failure when there is no such order. */
	private static String shipped(ArmHttpServer.Request request, String preSalesId) throws Exception {
		String status = RUNNER.query(request.db(), "select ifnull(ex_field2, '') from pre_goods_sales where id = ? and del_flag = '0'",
				new ScalarHandler<String>(), preSalesId);
		if (null == status) {
			throw new ArmHttpServer.Failure("订单不存在：" + preSalesId);
		}
		return status;
	}

	private static Map<String, Object> success(String success) {
		Map<String, Object> reply = new HashMap<>();
		reply.put("success", success);
		return reply;
	}
}
