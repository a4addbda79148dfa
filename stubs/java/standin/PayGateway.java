/*
 * Stand-in for the payment gateway, a billing service outside the program (GateWayPay calls it at
 * the setting arm-shop.pay.param / pos.pay.gateway.url, which the data points at this machine:
 * http://127.0.0.1:18080/paygate, served by the back office stand-in's listener; the back office's
 * scanpay, query and refund services that TLpay and MYpay call hand their payments on to it). It
 * keeps its orders and refunds in the tables pay_gateway_order and pay_gateway_refund of the stand-in
 * database (stubs/arm/schema/payments.sql).
 *
 * A payment stays unpaid (payStatus "2", waiting for the buyer) unless a test's own call, setPaid,
 * has the buyer pay it (payStatus "1"; before or after the payment is submitted). A paid order can
 * be refunded up to what is left of it; a refund is done at once (refundStatus "1").
 */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;

public class PayGateway {

	private static final QueryRunner RUNNER = new QueryRunner();

	private static final String ORDER = "select request_sn, order_id, order_amount, refund_amount, pay_status, pay_order_code, trxid, "
			+ "date_format(pay_date, '%Y%m%d%H%i%s') as pay_time from pay_gateway_order ";

	/** Registers the gateway's services, as GateWayPay names them. */
	public static void register(ArmHttpServer server) {
		server.register("/payment/sync", request -> payReply(pay(request.db(), request.param("requestSn"), request.param("orderId"),
				request.param("orderAmount"), request.param("authCode"), request.param("payWay"), request.param("orderTime"))));
		server.register("/query", PayGateway::query);
		server.register("/refund", request -> refundReply(refund(request.db(), request.param("requestSn"), request.param("payOrderCode"),
				request.param("originalRequestSn"), request.param("refundAmount"))));
	}

	/** The buyer pays the order of this request number (a test's own call). */
	public static String setPaid(String requestSn) throws Exception {
		try (Connection db = DriverManager.getConnection(System.getProperty("arm.db.url", "jdbc:mysql://127.0.0.1:3306/arm?useUnicode=true&characterEncoding=utf8&useSSL=false"),
				System.getProperty("arm.db.user", "arm"), System.getProperty("arm.db.password", "arm"))) {
			RUNNER.update(db, "insert into pay_gateway_order (request_sn, pay_status, pay_order_code, trxid, create_date, pay_date) "
					+ "values (?, '1', concat('GW', ?), concat('4200', ?), now(), now()) "
					+ "on duplicate key update pay_status = '1', trxid = concat('4200', request_sn), pay_date = now()",
					requestSn, requestSn, requestSn);
		}
		return requestSn + " paid";
	}

	/**
	 * Submits the payment of an order: the order of this request number, created unpaid the first
	 * time (or filled in when the buyer has paid ahead), with the order time the request carries.
	 */
	public static Map<String, Object> pay(Connection db, String requestSn, String orderId, String amount, String authCode, String payWay,
			String orderTime) throws Exception {
		if (empty(requestSn)) {
			throw new ArmHttpServer.Failure("请求流水号不能为空");
		}
		long fen = fen(amount);
		if (fen <= 0) {
			throw new ArmHttpServer.Failure("订单金额错误：" + amount);
		}
		Map<String, Object> order = find(db, "request_sn", requestSn);
		if (null == order) {
			RUNNER.update(db, "insert into pay_gateway_order (request_sn, order_id, pay_way, auth_code, order_amount, order_time, pay_status, "
					+ "pay_order_code, create_date) values (?, ?, ?, ?, ?, ?, '2', concat('GW', ?), now())", requestSn, orderId, payWay, authCode, fen,
					orderTime, requestSn);
		} else if (null == order.get("order_amount")) {
			RUNNER.update(db, "update pay_gateway_order set order_id = ?, pay_way = ?, auth_code = ?, order_amount = ?, order_time = ? "
					+ "where request_sn = ?", orderId, payWay, authCode, fen, orderTime, requestSn);
		} else if (fen != ((Number) order.get("order_amount")).longValue()) {
			throw new ArmHttpServer.Failure("订单金额与原订单不一致");
		}
		return find(db, "request_sn", requestSn);
	}

	/** The order of a request number, else of a gateway order code. */
	public static Map<String, Object> order(Connection db, String requestSn, String payOrderCode) throws Exception {
		Map<String, Object> order = empty(requestSn) ? null : find(db, "request_sn", requestSn);
		if (null == order && !empty(payOrderCode)) {
			order = find(db, "pay_order_code", payOrderCode);
		}
		if (null == order || null == order.get("order_amount")) {
			throw new ArmHttpServer.Failure("订单不存在");
		}
		return order;
	}

	/**
	 * Refunds part or all of a paid order (by its gateway order code, else its request number); a
	 * refund request number already done answers that refund again.
	 */
	public static Map<String, Object> refund(Connection db, String requestSn, String payOrderCode, String originalRequestSn, String amount)
			throws Exception {
		if (empty(requestSn)) {
			throw new ArmHttpServer.Failure("请求流水号不能为空");
		}
		Map<String, Object> refund = refund(db, requestSn);
		if (null != refund) {
			return refund;
		}
		Map<String, Object> order = empty(payOrderCode) ? null : find(db, "pay_order_code", payOrderCode);
		if (null == order && !empty(originalRequestSn)) {
			order = find(db, "request_sn", originalRequestSn);
		}
		if (null == order || null == order.get("order_amount")) {
			throw new ArmHttpServer.Failure("原支付订单不存在");
		}
		if (!"1".equals(order.get("pay_status"))) {
			throw new ArmHttpServer.Failure("原支付订单未支付");
		}
		long fen = fen(amount);
		long left = ((Number) order.get("order_amount")).longValue() - ((Number) order.get("refund_amount")).longValue();
		if (fen <= 0 || fen > left) {
			throw new ArmHttpServer.Failure("退款金额错误：可退" + left + "分");
		}
		RUNNER.update(db, "insert into pay_gateway_refund (request_sn, pay_request_sn, refund_amount, refund_status, refund_code, create_date) "
				+ "values (?, ?, ?, '1', concat('RF', ?), now())", requestSn, order.get("request_sn"), fen, requestSn);
		RUNNER.update(db, "update pay_gateway_order set refund_amount = refund_amount + ? where request_sn = ?", fen, order.get("request_sn"));
		return refund(db, requestSn);
	}

	/** A refund, by its request number. */
	public static Map<String, Object> refund(Connection db, String requestSn) throws Exception {
		return RUNNER.query(db, "select r.request_sn, r.refund_amount, r.refund_status, r.refund_code, o.trxid, o.pay_order_code "
				+ "from pay_gateway_refund r join pay_gateway_order o on o.request_sn = r.pay_request_sn where r.request_sn = ?",
				new MapHandler(), requestSn);
	}

	private static Object query(ArmHttpServer.Request request) throws Exception {
		if ("REFUND".equals(request.param("queryType"))) {
			Map<String, Object> refund = refund(request.db(), request.param("requestSn"));
			if (null == refund) {
				throw new ArmHttpServer.Failure("退款订单不存在");
			}
			return refundReply(refund);
		}
		return payReply(order(request.db(), request.param("requestSn"), request.param("tranId")));
	}

	private static Map<String, String> payReply(Map<String, Object> order) {
		Map<String, String> reply = new LinkedHashMap<>();
		reply.put("requestSn", (String) order.get("request_sn"));
		reply.put("orderId", (String) order.get("order_id"));
		reply.put("orderAmount", String.valueOf(order.get("order_amount")));
		reply.put("payOrderCode", (String) order.get("pay_order_code"));
		reply.put("trxid", (String) order.get("trxid"));
		reply.put("payStatus", (String) order.get("pay_status"));
		reply.put("payTime", (String) order.get("pay_time"));
		return reply;
	}

	private static Map<String, String> refundReply(Map<String, Object> refund) {
		Map<String, String> reply = new LinkedHashMap<>();
		reply.put("requestSn", (String) refund.get("request_sn"));
		reply.put("payOrderCode", (String) refund.get("pay_order_code"));
		reply.put("trxid", (String) refund.get("trxid"));
		reply.put("refundCode", (String) refund.get("refund_code"));
		reply.put("refundAmount", String.valueOf(refund.get("refund_amount")));
		reply.put("refundStatus", (String) refund.get("refund_status"));
		return reply;
	}

	private static Map<String, Object> find(Connection db, String column, String value) throws Exception {
		return RUNNER.query(db, ORDER + "where " + column + " = ?", new MapHandler(), value);
	}

	private static long fen(String amount) {
		try {
			return Long.parseLong(amount.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static boolean empty(String text) {
		return null == text || text.trim().isEmpty();
	}
}
