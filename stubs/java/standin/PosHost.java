/*
 * Stand-in for the POS front end (a desktop shell that is not in this repository). It starts the
 * back end the way the front end does - Global.initGlobalCfg with the settings file and the app
 * folder - prints the reply, then reads lines "Class.method arg1 arg2 ..." from standard input,
 * calls that public static method of the program and prints what it returns.
 * Arguments are strings ('single quotes' keep spaces, null is null) converted to the parameter types.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belbelio.common.config.Global;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class PosHost {

	private static final Pattern TOKEN = Pattern.compile("'([^']*)'|(\\S+)");

	public static void main(String[] args) throws Exception {
		String appDir = new File(args.length > 0 ? args[0] : "target/pos-app").getAbsolutePath();
		String settings = new String(Files.readAllBytes(Paths.get(args.length > 1 ? args[1] : "stubs/settings.json")),
				StandardCharsets.UTF_8);
		new File(appDir).mkdirs();
		System.out.println("Global.initGlobalCfg -> " + Global.initGlobalCfg(settings, appDir));
		Map<String, String> classes = indexClasses();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			List<String> words = new ArrayList<>();
			Matcher m = TOKEN.matcher(line);
			while (m.find()) {
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			try {
				String reply = String.valueOf(call(classes, words));
				System.out.println(words.get(0) + " -> " + reply);
				if ("LoginControl.posRegister".equals(words.get(0)) && reply.contains("\"success\":true")) {
					// the front end keeps the registration and starts the back end again with it
					JSONObject registration = JSON.parseObject(reply).getJSONObject("data");
					Global.putContextMap(registration.toJSONString());
					JSONObject restart = JSON.parseObject(settings);
					restart.put("posRegister", registration);
					System.out.println("Global.initGlobalCfg -> " + Global.initGlobalCfg(restart.toJSONString(), appDir));
				}
				if (null != Global.getContext("currentUser") && null == Global.getContext("forbidLoginFlag")) {
					// once a cashier is logged in, the front end's sync loop first asks the back
					// office whether the service has expired: what follows runs behind that check
					Global.getLoginFlag();
				}
			} catch (Throwable e) {
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				System.out.println(words.get(0) + " -> EXCEPTION " + cause);
			}
		}
		System.exit(0);
	}

	private static Object call(Map<String, String> classes, List<String> words) throws Exception {
		String target = words.get(0);
		int dot = target.lastIndexOf('.');
		String className = target.substring(0, dot);
		Class<?> type = Class.forName(classes.getOrDefault(className, className));
		List<String> args = words.subList(1, words.size());
		Method chosen = null;
		for (Method method : type.getMethods()) {
			if (method.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())
					&& method.getParameterCount() == args.size()
					// of two overloads with as many parameters, the one taking only strings
					&& (null == chosen || Stream.of(method.getParameterTypes()).allMatch(String.class::equals))) {
				chosen = method;
			}
		}
		if (null == chosen) {
			throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
		}
		Object[] values = new Object[args.size()];
		Class<?>[] params = chosen.getParameterTypes();
		for (int i = 0; i < values.length; i++) {
			values[i] = convert(args.get(i), params[i], chosen.getGenericParameterTypes()[i]);
		}
		Object result = chosen.invoke(null, values);
		return result instanceof String || result == null ? result : JSON.toJSONString(result);
	}

	private static Object convert(String value, Class<?> type, Type generic) {
		if ("null".equals(value)) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(value);
		}
		if (type == BigDecimal.class) {
			return new BigDecimal(value);
		}
		return type == String.class || type == Object.class ? value : JSON.parseObject(value, generic);
	}

	/** Simple class name to full name, for the classes of the program's own folder. */
	private static Map<String, String> indexClasses() throws Exception {
		Map<String, String> index = new HashMap<>();
		Path root = Paths.get(Global.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		if (Files.isDirectory(root)) {
			try (Stream<Path> files = Files.walk(root)) {
				files.map(p -> root.relativize(p).toString()).filter(p -> p.endsWith(".class") && !p.contains("$"))
						.forEach(p -> {
							String name = p.substring(0, p.length() - 6).replace(File.separatorChar, '.');
							index.putIfAbsent(name.substring(name.lastIndexOf('.') + 1), name);
						});
			}
		}
		return index;
	}
}
