/*
 * Stand-in for the back office's (ARM) HTTP API. The back office is a server that commands other
 * machines (it sends the POS commands such as reboot and repair), so it is not rebuilt here: this
 * small server answers the services the POS calls through HttpClientUtils, from the ARM database
 * (MariaDB on loopback, stubs/arm/arm-db.sh; system properties arm.db.url, arm.db.user and
 * arm.db.password override the defaults below).
 *
 * How an area adds its services: write stubs/java/standin/arm/<Area>Services.java (Area is one of
 * AREAS, capitalised: DepositsServices, O2oServices ...) with a method
 *     public static void register(ArmHttpServer server) { server.register("findDepositPickLog", handler); }
 * start() calls it. The name is the service exactly as the caller passes it to HttpClientUtils
 * ("/refund" of GateWayPay and "refund" of MYpay are two services). A handler gets the Request:
 * param(name) is a query parameter or a field of the posted packageBody, body() the packageBody,
 * db() a connection to the ARM database (auto-commit on; use DataBaseHelper on it and answer from
 * the rows). What it returns is sent as the packageBody of the envelope
 * {"packageHead":{"returnCode":"0000","returnMsg":"..."},"packageBody":...}; throw Failure for a
 * business failure (returnCode "1111" with its message); return raw(reply) for a service that
 * answers in another form. An unknown service answers HTTP 404, any other exception HTTP 500.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.httpclient.BodyContext;
import com.belbelio.common.httpclient.PackageHead;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArmHttpServer {

	private static final String[] AREAS = { "start", "login", "shift", "sync", "promotions", "services", "tickets",
			"deposits", "o2o", "refunds", "members", "platforms", "payments", "printing" };

	private static final String DB_URL = System.getProperty("arm.db.url",
			"jdbc:mysql://127.0.0.1:3306/arm?useUnicode=true&characterEncoding=utf8&useSSL=false");
	private static final String DB_USER = System.getProperty("arm.db.user", "arm");
	private static final String DB_PASSWORD = System.getProperty("arm.db.password", "arm");

	public interface Handler {
		Object handle(Request request) throws Exception;
	}

	/** A business failure: answered with returnCode "1111" and this message. */
	public static class Failure extends Exception {
		private static final long serialVersionUID = 1L;

		public Failure(String message) {
			super(message);
		}
	}

	private static class Raw {
		private final Object reply;

		private Raw(Object reply) {
			this.reply = reply;
		}
	}

	private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
	private HttpServer server;
	private ExecutorService executor;

	public static void main(String[] args) throws Exception {
		ArmHttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.err.println("ARM HTTP stand-in on 127.0.0.1:" + server.server.getAddress().getPort() + ", services "
				+ server.handlers.keySet());
	}

	/** Registers the services of every area class that exists and starts listening on 127.0.0.1:port. */
	public static ArmHttpServer start(int port) throws Exception {
		ArmHttpServer arm = new ArmHttpServer();
		for (String area : AREAS) {
			Class<?> type;
			try {
				type = Class.forName("standin.arm." + Character.toUpperCase(area.charAt(0)) + area.substring(1) + "Services");
			} catch (ClassNotFoundException e) {
				continue;
			}
			type.getMethod("register", ArmHttpServer.class).invoke(null, arm);
		}
		arm.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		arm.server.createContext("/", arm::serve);
		arm.executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "arm-http");
			thread.setDaemon(true);
			return thread;
		});
		arm.server.setExecutor(arm.executor);
		arm.server.start();
		return arm;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public void register(String service, Handler handler) {
		handlers.put(service, handler);
	}

	/** A reply sent as it is, without the envelope. */
	public static Object raw(Object reply) {
		return new Raw(reply);
	}

	private void serve(HttpExchange exchange) {
		Request request = null;
		int status = 200;
		String reply;
		try {
			request = new Request(exchange);
			Handler handler = find(request);
			if (null == handler) {
				status = 404;
				reply = "no such service: " + request.service;
			} else {
				BodyContext<Object> envelope = new BodyContext<Object>();
				envelope.setPackageHead(new PackageHead());
				try {
					Object answer = handler.handle(request);
					envelope.setResultCode(BodyContext.SUCCESSRET);
					envelope.setResultMsg("成功");
					envelope.setPackageBody(answer);
				} catch (Failure e) {
					envelope.setResultCode(BodyContext.FAILRET);
					envelope.setResultMsg(e.getMessage());
				}
				Object body = envelope.getPackageBody();
				reply = JSON.toJSONString(body instanceof Raw ? ((Raw) body).reply : envelope);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = String.valueOf(e);
		} finally {
			if (null != request) {
				request.close();
			}
		}
		System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " "
				+ (reply.length() > 300 ? reply.substring(0, 300) + "..." : reply));
		try {
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	/**
	 * The handler of the request's service, the name also tried with a leading slash added or
	 * dropped. Without a service name (postArmMethod sends none) the path names it, less as many
	 * leading segments of the base URL as it takes.
	 */
	private Handler find(Request request) {
		if (null != request.service) {
			return lookup(request.service);
		}
		String path = request.exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
		request.service = path;
		for (;;) {
			Handler handler = lookup(path);
			int slash = path.indexOf('/');
			if (null != handler || slash < 0) {
				return handler;
			}
			path = path.substring(slash + 1);
		}
	}

	private Handler lookup(String service) {
		Handler handler = handlers.get(service);
		if (null == handler) {
			handler = handlers.get(service.startsWith("/") ? service.substring(1) : "/" + service);
		}
		return handler;
	}

	/** A request: its service name, query parameters, posted JSON, and a connection to the ARM database. */
	public static class Request {
		private final HttpExchange exchange;
		private final Map<String, String> query = new HashMap<>();
		private final Object body;
		private String service;
		private Connection db;

		private Request(HttpExchange exchange) throws Exception {
			this.exchange = exchange;
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (null != rawQuery) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
								URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			Object posted = null;
			String text = read(exchange.getRequestBody()).trim();
			if (!text.isEmpty()) {
				posted = JSON.parse(text);
			}
			// The envelope of postMethod carries the service and the body; postArmMethod posts a plain map.
			if (posted instanceof JSONObject && ((JSONObject) posted).containsKey("packageHead")) {
				JSONObject head = ((JSONObject) posted).getJSONObject("packageHead");
				service = null == head ? null : head.getString("serviceApi");
				posted = ((JSONObject) posted).get("packageBody");
				// A caller that passes a JSON string as postParam gets it posted as a string.
				if (posted instanceof String && ((String) posted).trim().matches("(?s)[\\[{].*")) {
					posted = JSON.parse((String) posted);
				}
			}
			body = posted;
			String header = exchange.getRequestHeaders().getFirst("serviceapi");
			if (null != header) {
				service = header;
			}
		}

		private static String read(InputStream in) throws Exception {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}

		/** A query parameter, else the field of the posted body as a string. */
		public String param(String name) {
			if (query.containsKey(name)) {
				return query.get(name);
			}
			return body instanceof JSONObject ? ((JSONObject) body).getString(name) : null;
		}

		/** The posted packageBody (JSONObject, JSONArray or a plain value), or null. */
		public Object body() {
			return body;
		}

		/** A connection to the ARM database, auto-commit on, closed after the reply. */
		public Connection db() throws SQLException {
			if (null == db) {
				db = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
			}
			return db;
		}

		private void close() {
			try {
				if (null != db) {
					db.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
