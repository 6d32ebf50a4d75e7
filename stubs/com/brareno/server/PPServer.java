// Stand-in for the PP platform server that PPCore talks to: a small HTTP server on 127.0.0.1
// (JDK's com.sun.net.httpserver). It answers PPCore's composite requests from the apps, products
// and members in pp-server.properties beside it, and from the sign-ins and T store purchases
// registered while it runs.
package com.brareno.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class PPServer {
	private final Properties data = new Properties();
	private final HttpServer server;
	/** Access token to the member, named by the SNS token it first signed in with. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** "member/app/product" of each registered purchase. */
	private final Set<String> purchases = new HashSet<String>();

	/** Starts the server on 127.0.0.1 at port (0 for any free one). */
	public static PPServer start(int port) throws IOException {
		return new PPServer(port);
	}

	private PPServer(int port) throws IOException {
		data.load(new InputStreamReader(PPServer.class.getResourceAsStream("pp-server.properties"),
				StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/composite", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Each query parameter is one item: its id, and its API path with that call's query. */
	private synchronized void answer(HttpExchange exchange) throws IOException {
		String query = "POST".equals(exchange.getRequestMethod())
				? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: exchange.getRequestURI().getRawQuery();
		int status = 200;
		StringBuilder reply = new StringBuilder("{");
		try {
			for (Map.Entry<String, String> item : parse(query).entrySet()) {
				String call = item.getValue();
				int q = call.indexOf('?');
				if (reply.length() > 1) {
					reply.append(',');
				}
				reply.append(quote(item.getKey())).append(':')
						.append(call(call.substring(0, q), parse(call.substring(q + 1))));
			}
			reply.append('}');
		} catch (Refusal e) {
			status = e.status;
			reply = new StringBuilder(json("error", e.getMessage()));
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String call(String path, Map<String, String> p) throws Refusal {
		String app = p.get("app_id");
		if (path.equals("member/externlogin")) {
			String token = p.get("token");
			if (token == null || token.isEmpty()) {
				throw new Refusal(401, "no SNS token");
			}
			String member = "true".equals(p.get("connect")) ? member(p) : token;
			String accessToken = UUID.randomUUID().toString();
			sessions.put(accessToken, member);
			return json("access_token", accessToken, "nickname",
					data.getProperty("member." + member + ".nickname", p.get("sns") + " member"));
		} else if (path.equals("app/info")) {
			return json("app_id", app, "app_title", need("app." + app + ".title"));
		} else if (path.equals("product/get")) {
			return product(app, p.get("product_id"), "APP");
		} else if (path.equals("vaproduct/get")) {
			return product(app, p.get("product_id"), "VA");
		} else if (path.equals("product/purchasable")) {
			return "{\"purchasable\":" + !purchases.contains(member(p) + "/" + app + "/" + p.get("productId")) + "}";
		} else if (path.equals("inapp/member/payinfo")) {
			return json("quota_member", data.getProperty("member." + member(p) + ".quota", "N"),
					"quota_app", data.getProperty("app." + app + ".quota", "N"));
		} else if (path.equals("tstore/register")) {
			String tid = p.get("tid");
			if (tid == null || tid.isEmpty()) {
				throw new Refusal(400, "no transaction id");
			}
			product(app, p.get("product_id"), p.get("product_type"));
			purchases.add(member(p) + "/" + app + "/" + p.get("product_id"));
			return json("tid", tid);
		}
		throw new Refusal(404, "no API " + path);
	}

	private String member(Map<String, String> p) throws Refusal {
		String member = sessions.get(p.get("access_token"));
		if (member == null) {
			throw new Refusal(401, "not signed in");
		}
		return member;
	}

	/** A product line: type,in-app id,name. */
	private String product(String app, String productId, String type) throws Refusal {
		String[] product = need("product." + app + "." + productId).split(",", 3);
		if (!product[0].equals(type)) {
			throw new Refusal(404, "no " + type + " product " + productId);
		}
		return json("product_id", productId, "product_type", type, "inapp_id", product[1], "product_name", product[2]);
	}

	private String need(String key) throws Refusal {
		String value = data.getProperty(key);
		if (value == null) {
			throw new Refusal(404, "no " + key);
		}
		return value;
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String json(String... keysAndValues) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
		}
		return sb.append('}').toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
