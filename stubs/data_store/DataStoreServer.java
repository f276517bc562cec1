/*
 * Stand-in for the data_store server's bind_proxy.php, which can't be had here: a small JDK HTTP server on
 * 127.0.0.1. Start it with `java stubs/data_store/DataStoreServer.java PORT [BALANCES]`. It takes the form that
 * Dlg_BindProxy posts, records which agent (ProxyName) each number (BindPhone) is bound to, and answers
 * with ReturnCode, ReturnMesg, that number's coupon balance eMoney (from BALANCES, by default
 * stubs/data_store/balances.properties; 0 for a number not in it) and BindPhone. A request without ProxyName or
 * BindPhone gets ReturnCode 1.
 */
package data_store;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DataStoreServer {

	private static final Map<String, String> proxies = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/data_store/balances.properties");
		System.out.println("data_store stand-in on http://127.0.0.1:" + args[0] + "/data_store/");
	}

	public static HttpServer start(int port, String balancesFile) throws IOException {
		Properties balances = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(balancesFile), StandardCharsets.UTF_8)) {
			balances.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/data_store/bind_proxy.php", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = bind(parse(form), balances).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static String bind(Map<String, String> fields, Properties balances) {
		String proxyName = fields.getOrDefault("ProxyName", "").trim();
		String phone = fields.getOrDefault("BindPhone", "").trim();
		if (proxyName.isEmpty() || phone.isEmpty())
			return reply("1", "缺少参数：" + (proxyName.isEmpty() ? "ProxyName" : "BindPhone"), 0, phone);
		String before = proxies.put(phone, proxyName);
		String mesg = before == null || before.equals(proxyName) ? "绑定成功，代理商：" + proxyName
				: "已从代理商 " + before + " 改绑到 " + proxyName;
		return reply("0", mesg, Double.parseDouble(balances.getProperty(phone, "0")), phone);
	}

	private static String reply(String code, String mesg, double eMoney, String phone) {
		return "{\"ReturnCode\":\"" + code + "\",\"ReturnMesg\":" + quote(mesg) + ",\"eMoney\":" + eMoney
				+ ",\"BindPhone\":" + quote(phone) + "}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
