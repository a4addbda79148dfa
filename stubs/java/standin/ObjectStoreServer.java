/*
 * Stand-in for the object stores the POS uploads files to and downloads them from (Aliyun OSS and
 * Huawei OBS, through their client packages: CommonUtils.uploadFileOss, uploadHckjFileOss,
 * downloadFileOss). A small HTTP server on 127.0.0.1 that keeps the bytes of each object in
 * memory: PUT stores them, GET and HEAD return them (404 NoSuchKey when there is none), DELETE
 * removes them. The bucket is the first label of the Host header (virtual-hosted style, the
 * clients' default for a named endpoint) or, for an IP address or localhost, the first segment of
 * the path (path style). Signatures are not checked.
 * Where it is: the system parameter oss.endpoint (sys_param, stubs/arm/data/printing.sql) points
 * the clients at http://127.0.0.1:18090; uploadHckjFileOss has its endpoint in the code, whose
 * host stubs/printing.sh points at this machine (/etc/hosts), so the same store also listens on
 * port 80 where it can. PrintingServices.register starts it with the ARM HTTP stand-in;
 * main runs it alone (ports as arguments, default 18090 80).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStoreServer {

	private static ObjectStoreServer running;

	private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int[] ports = new int[args.length > 0 ? args.length : 2];
		for (int i = 0; i < ports.length; i++) {
			ports[i] = args.length > 0 ? Integer.parseInt(args[i]) : (i == 0 ? 18090 : 80);
		}
		start(ports);
	}

	/** Starts the store once per JVM on the ports that can be bound (127.0.0.1); later calls return it. */
	public static synchronized ObjectStoreServer start(int... ports) {
		if (null != running) {
			return running;
		}
		ObjectStoreServer store = new ObjectStoreServer();
		for (int port : ports) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				server.createContext("/", store::serve);
				server.start();
				store.servers.add(server);
				System.err.println("Object store stand-in on 127.0.0.1:" + port);
			} catch (Exception e) {
				System.err.println("Object store stand-in: port " + port + " not bound: " + e);
			}
		}
		running = store;
		return store;
	}

	private void serve(HttpExchange exchange) {
		int status;
		byte[] reply = new byte[0];
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = null == host ? "" : host.replaceAll(":\\d+$", "");
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
			path = path.startsWith("/") ? path.substring(1) : path;
			String bucket;
			String key;
			if (host.matches("[0-9.]+|localhost") || !host.contains(".")) {
				int slash = path.indexOf('/');
				bucket = slash < 0 ? path : path.substring(0, slash);
				key = slash < 0 ? "" : path.substring(slash + 1);
			} else {
				bucket = host.substring(0, host.indexOf('.'));
				key = path;
			}
			String name = bucket + "/" + key;
			String method = exchange.getRequestMethod();
			byte[] body = read(exchange.getRequestBody());
			// A request without a key gets an empty 200 whatever its method. OSS and OBS would
			// list, create or delete the bucket instead.
			if (key.isEmpty()) {
				status = 200;
			} else if ("PUT".equals(method)) {
				objects.put(name, body);
				exchange.getResponseHeaders().set("ETag", etag(body));
				status = 200;
			} else if ("DELETE".equals(method)) {
				objects.remove(name);
				status = 204;
			} else if (objects.containsKey(name)) {
				byte[] object = objects.get(name);
				exchange.getResponseHeaders().set("ETag", etag(object));
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				// This is the time of this reply. OSS and OBS give the time the object was last
				// written.
				exchange.getResponseHeaders().set("Last-Modified", httpDate());
				reply = object;
				status = 200;
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/xml");
				reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
						+ "<Message>The specified key does not exist.</Message><Key>" + key + "</Key></Error>")
								.getBytes(StandardCharsets.UTF_8);
				status = 404;
			}
			System.err.println("object store: " + method + " " + name + " -> " + status);
			exchange.getResponseHeaders().set("Date", httpDate());
			exchange.getResponseHeaders().set("x-oss-request-id", "standin");
			exchange.getResponseHeaders().set("x-obs-request-id", "standin");
			boolean head = "HEAD".equals(method);
			if (head) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.length));
			}
			exchange.sendResponseHeaders(status, head || status == 204 || reply.length == 0 ? -1 : reply.length);
			if (!head && reply.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static String etag(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder("\"");
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			hex.append(String.format("%02X", b));
		}
		return hex.append('"').toString();
	}

	private static String httpDate() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}
}
