// Stand-in for the Weibo server, a sign-in service that can't be had here: a small HTTP server on
// 127.0.0.1 that answers the authorize page and the endpoints in LibConstants from what it is sent and
// what it has issued: codes, tokens and their time left, users with a generated avatar, and statuses.
// Bad input gets a Weibo-style JSON error (error, error_code) with a non-200 status.
package weibo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WeiboServer {
	public final List<String> statuses = new CopyOnWriteArrayList<>();
	public final List<byte[]> pictures = new CopyOnWriteArrayList<>();
	private final HttpServer server;
	private final long tokenSeconds;
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Long> expiry = new HashMap<>();
	private int issued = 1000;

	/** tokenSeconds: how long each token that it issues stays valid. */
	public WeiboServer(long tokenSeconds) throws IOException {
		this.tokenSeconds = tokenSeconds;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		byte[] pic = read(exchange, p);
		String path = exchange.getRequestURI().getPath();
		String uid = tokens.get(p.get("access_token"));
		long left = uid == null ? 0 : (expiry.get(p.get("access_token")) - System.currentTimeMillis() + 999) / 1000;
		if (path.equals("/oauth2/authorize")) {
			if (empty(p.get("client_id")) || empty(p.get("redirect_uri"))) {
				error(exchange, 400, 21323, "invalid_request");
				return;
			}
			// This stub issues a code and redirects at once for any client_id, whereas Weibo's
			// authorize page first shows its sign-in page.
			String code = "code" + ++issued;
			// The uid is the code's own number, so every sign-in creates a new user, whereas Weibo
			// returns the uid of the account that signs in.
			codes.put(code, String.valueOf(issued));
			exchange.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + code);
			send(exchange, 302, "", new byte[0]);
		} else if (path.equals("/oauth2/access_token")) {
			uid = codes.remove(p.get("code"));
			if (uid == null || !"authorization_code".equals(p.get("grant_type"))) {
				error(exchange, 400, 21325, "invalid_grant");
				return;
			}
			String token = "token" + ++issued;
			tokens.put(token, uid);
			expiry.put(token, System.currentTimeMillis() + tokenSeconds * 1000);
			json(exchange, "access_token", token, "expires_in", tokenSeconds, "uid", uid);
		} else if (path.startsWith("/avatar/") && tokens.containsValue(path.substring(8))) {
			BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 50 * 50; i++) {
				image.setRGB(i % 50, i / 50, path.hashCode());
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, 200, "image/png", png.toByteArray());
		} else if (left <= 0) {
			error(exchange, uid == null ? 403 : 401, uid == null ? 21332 : 21327,
					uid == null ? "invalid_access_token" : "expired_token");
		} else if (path.equals("/oauth2/get_token_info")) {
			json(exchange, "uid", uid, "expire_in", left);
		} else if (path.startsWith("/2/statuses/")) {
			boolean upload = path.equals("/2/statuses/upload.json");
			if (empty(p.get("status")) || upload && (pic == null || pic.length == 0)) {
				error(exchange, 400, upload ? 20001 : 20008, upload ? "pic is null" : "content is null");
				return;
			}
			statuses.add(p.get("status"));
			if (upload) {
				pictures.add(pic);
			}
			json(exchange, "id", statuses.size(), "text", p.get("status"));
		} else if (path.equals("/2/users/show.json") && tokens.containsValue(p.get("uid"))) {
			json(exchange, "id", p.get("uid"), "screen_name", "user" + p.get("uid"),
					"profile_image_url", url() + "/avatar/" + p.get("uid"));
		} else {
			error(exchange, 400, 20003, "not found");
		}
	}

	/** Puts the query's and the body's parameters in p, and gives back the bytes of a "pic" file part. */
	private static byte[] read(HttpExchange exchange, Map<String, String> p) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String form = exchange.getRequestURI().getRawQuery() + "&" + (type.startsWith("multipart/") ? "" : body);
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		byte[] pic = null;
		if (type.startsWith("multipart/")) {
			for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (head < 0 || !name.find()) {
					continue;
				}
				byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				if (name.group(1).equals("pic")) {
					pic = value;
				} else {
					p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
				}
			}
		}
		return pic;
	}

	private static boolean empty(String value) {
		return value == null || value.isEmpty();
	}

	private static void json(HttpExchange exchange, Object... keysAndValues) throws IOException {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		send(exchange, 200, "application/json", new JSONObject(map).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange exchange, int status, int code, String error) throws IOException {
		String body = new JSONObject(Map.of("error", error, "error_code", code,
				"request", exchange.getRequestURI().getPath())).toString();
		send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		if (!type.isEmpty()) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
