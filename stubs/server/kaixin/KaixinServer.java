package kaixin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Kaixin game server (login server and purchase verification), which is not rebuilt
 * here. Tests start it on loopback with a free port.
 * POST /server  k, s, plat          -> {"code":0,"kxid":N,"products":["sku,price,crystals",..]}, else {"code":1}
 * POST /verify  signature, response -> {"ret":1} for a signed purchase of a catalogue product, else {"ret":0}
 */
public class KaixinServer {
	public static final List<String> CATALOGUE = Arrays.asList("crystal_60,0.99,60", "crystal_330,4.99,330");

	private final HttpServer server;
	private final Map<String, Integer> kaixinIds = new HashMap<>();

	private KaixinServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/server", handler(this::login));
		server.createContext("/verify", handler(this::verify));
	}

	public static KaixinServer start() throws IOException {
		KaixinServer kaixin = new KaixinServer();
		kaixin.server.start();
		return kaixin;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String login(Map<String, String> form) throws Exception {
		String k = form.get("k");
		if(k == null || k.isEmpty() || form.get("s") == null || form.get("s").isEmpty())
			return "{\"code\":1}";
		int kxid = kaixinIds.computeIfAbsent(k, key -> 1000 + kaixinIds.size());
		return new JSONObject().put("code", 0).put("kxid", kxid).put("products", new JSONArray(CATALOGUE)).toString();
	}

	private String verify(Map<String, String> form) {
		String signature = form.get("signature");
		boolean valid;
		try {
			String sku = new JSONObject(form.get("response")).getString("productId");
			valid = signature != null && !signature.isEmpty()
					&& CATALOGUE.stream().anyMatch(p -> p.startsWith(sku + ","));
		} catch(Exception e) {
			valid = false;
		}
		return valid ? "{\"ret\":1}" : "{\"ret\":0}";
	}

	private interface Endpoint {
		String answer(Map<String, String> form) throws Exception;
	}

	private static HttpHandler handler(Endpoint endpoint) {
		return (HttpExchange exchange) -> {
			byte[] body;
			int status = 200;
			try {
				Map<String, String> form = new HashMap<>();
				String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for(String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					if(eq > 0)
						form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
								URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
				body = endpoint.answer(form).getBytes(StandardCharsets.UTF_8);
			} catch(Exception e) {
				status = 500;
				body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(status, body.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		};
	}
}
