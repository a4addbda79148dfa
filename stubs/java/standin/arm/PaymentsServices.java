/*
 * Services of the back office stand-in for the area "payments": the scan payments TLpay and MYpay
 * hand to the back office (scanpay, query, refund, each with the pay map as the JSON string "param"),
 * which passes them on to the payment gateway (standin.PayGateway, the billing service, keyed by the
 * sale's reqsn) and answers in the form those callers read: trxstatus "0000" once the buyer has paid
 * (or the refund is done), "2000" while the payment waits for the buyer; trxid the gateway's order
 * code (of the refund for a refund), chnltrxid the channel's transaction number. Also registers the
 * gateway's own services, which this listener serves under /paygate.
 */
package standin.arm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.ArmHttpServer;
import standin.PayGateway;

public class PaymentsServices {

	public static void register(ArmHttpServer server) {
		PayGateway.register(server);
		server.register("scanpay", request -> {
			JSONObject pay = param(request);
			return payReply(PayGateway.pay(request.db(), pay.getString("reqsn"), pay.getString("reqsn"), pay.getString("trxamt"),
					pay.getString("authcode"), pay.getString("payWay"), null));
		});
		server.register("query", request -> {
			JSONObject pay = param(request);
			return payReply(PayGateway.order(request.db(), pay.getString("reqsn"), pay.getString("oldtrxid")));
		});
		server.register("refund", request -> {
			JSONObject pay = param(request);
			Map<String, Object> refund = PayGateway.refund(request.db(), pay.getString("reqsn"), pay.getString("oldtrxid"), null,
					pay.getString("trxamt"));
			Map<String, String> reply = new LinkedHashMap<>();
			reply.put("reqsn", (String) refund.get("request_sn"));
			reply.put("trxid", (String) refund.get("refund_code"));
			reply.put("trxamt", String.valueOf(refund.get("refund_amount")));
			reply.put("trxstatus", "0000");
			reply.put("errmsg", "退款成功");
			return reply;
		});
	}

	private static JSONObject param(ArmHttpServer.Request request) throws ArmHttpServer.Failure {
		JSONObject pay = null == request.param("param") ? null : JSON.parseObject(request.param("param"));
		if (null == pay) {
			throw new ArmHttpServer.Failure("参数错误");
		}
		return pay;
	}

	private static Map<String, String> payReply(Map<String, Object> order) {
		boolean paid = "1".equals(order.get("pay_status"));
		Map<String, String> reply = new LinkedHashMap<>();
		reply.put("reqsn", (String) order.get("request_sn"));
		reply.put("trxid", (String) order.get("pay_order_code"));
		reply.put("chnltrxid", (String) order.get("trxid"));
		reply.put("trxamt", String.valueOf(order.get("order_amount")));
		reply.put("fintime", (String) order.get("pay_time"));
		reply.put("payStatus", (String) order.get("pay_status"));
		reply.put("trxstatus", paid ? "0000" : "2000");
		reply.put("errmsg", paid ? "交易成功" : "交易处理中,请查询交易结果");
		return reply;
	}
}
