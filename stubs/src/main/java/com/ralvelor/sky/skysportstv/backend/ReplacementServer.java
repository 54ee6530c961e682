// Stand-in for the app's backend service: a small HTTP server that serves only 127.0.0.1.
// It answers the configuration, channel, listing, sign-in, user, blacklist, stream, purchase,
// content page, status, thumbnail, live playlist, DRM and scrubbing requests, all computed from the
// data files in backend/ (class path), the request and the clock. Accounts, login codes, session
// tokens and purchases live in memory for the life of the server.
package com.ralvelor.sky.skysportstv.backend;

import com.appstore.billing.StoreBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacementServer {
	private static final String TAG = "ReplacementServer";

	/** Lifetime of a stream URL handed out by the stream set-up. */
	private static final long STREAM_LIFETIME_MS = 2 * 60 * 60 * 1000L;
	private static final long DAY_MS = 24 * 60 * 60 * 1000L;
	private static final int SEGMENT_SECONDS = 6;
	/** The app intercepts this address at the end of sign-up; it is never fetched. */
	private static final String SIGNUP_END_URL = "https://sstv.mobile-tv.brand.example/skytvservice/mobile/iphone/subscription/recommendbuy?territory=UK";

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final String baseUrl;

	private final JSONArray channels;
	private final JSONObject rota;
	private final JSONObject products;
	private final Set<String> blacklist = new HashSet<String>();
	/** Accounts by lower-case email; purchases and sign-ups change them in memory. */
	private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** Login code to email, until the code is exchanged. */
	private final Map<String, String> codes = new HashMap<String, String>();
	/** Session token to email. */
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Set<String> acceptedOrders = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();

	private volatile boolean serviceDown;
	private volatile boolean authFailing;

	private ReplacementServer(int port) throws IOException {
		try {
			channels = new JSONArray(resource("channels.json"));
			rota = new JSONObject(resource("rota.json"));
			products = new JSONObject(resource("products.json"));
			JSONArray ids = new JSONArray(resource("blacklist.json"));
			for (int i = 0; i < ids.length(); i++)
				blacklist.add(ids.getString(i));
			JSONArray list = new JSONArray(resource("accounts.json"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject account = list.getJSONObject(i);
				accounts.put(account.getString("email").toLowerCase(Locale.US), account);
			}
		} catch (JSONException e) {
			throw new IOException("bad data file: " + e.getMessage(), e);
		}

		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Starts a server on 127.0.0.1; port 0 takes a free port.
	 */
	public static ReplacementServer start(int port) throws IOException {
		ReplacementServer replacementServer = new ReplacementServer(port);
		replacementServer.server.start();
		return replacementServer;
	}

	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** While set, every service/ endpoint answers 503 (the status page reports it). */
	public void setServiceDown(boolean down) {
		serviceDown = down;
	}

	/** While set, the login code exchange answers 500. */
	public void setAuthFailing(boolean failing) {
		authFailing = failing;
	}

	public static void main(String[] args) throws IOException {
		ReplacementServer replacementServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
		System.out.println(replacementServer.baseUrl());
	}

	private static String resource(String name) throws IOException {
		InputStream in = ReplacementServer.class.getResourceAsStream("/backend/" + name);
		if (in == null)
			return null;
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			route(exchange, exchange.getRequestURI().getPath().substring(1), query(exchange.getRequestURI().getRawQuery()));
		} catch (Exception e) {
			System.err.println(TAG + ": " + exchange.getRequestURI() + " failed: " + e);
			if (exchange.getResponseCode() == -1)
				sendStatus(exchange, 500);
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
		if (path.equals("config")) {
			JSONObject config = new JSONObject();
			config.put("contentHost", baseUrl + "content/");
			config.put("streamServiceHost", baseUrl + "service/");
			config.put("loginHost", baseUrl + "login/signin/skysportstv");
			sendJson(exchange, 200, config);
		} else if (path.equals("service/android/service/status"))
			sendHtml(exchange, 200, statusPage());
		else if (path.startsWith("service/")) {
			if (serviceDown)
				sendStatus(exchange, 503);
			else
				service(exchange, path.substring("service/".length()), query);
		} else if (path.startsWith("login/"))
			login(exchange, path.substring("login/".length()));
		else if (path.startsWith("live/") && path.endsWith(".m3u8"))
			playlist(exchange, path.substring("live/".length(), path.length() - ".m3u8".length()), query);
		else if (path.startsWith("content/android/html/") && path.endsWith(".html")) {
			String name = path.substring("content/android/html/".length());
			String page = name.matches("[a-z_]+\\.html") ? resource("html/" + name) : null;
			if (page == null)
				sendStatus(exchange, 404);
			else
				sendHtml(exchange, 200, page);
		} else if (path.startsWith("thumbs/") && path.endsWith(".png"))
			thumbnail(exchange, path.substring("thumbs/".length(), path.length() - ".png".length()));
		else if (path.equals("drm/provision")) {
			String request = query.get("signedRequest");
			if (request != null && request.startsWith("provision-request:"))
				send(exchange, 200, "text/plain", ("provisioned:" + request).getBytes(StandardCharsets.UTF_8));
			else
				sendStatus(exchange, 400);
		} else if (path.equals("drm/license"))
			sendStatus(exchange, 403); // a licence server's stand-in always refuses
		else if (path.equals("scrub/sprite.png"))
			sprite(exchange, query);
		else if (path.equals("scrub/thumbs.vtt"))
			thumbnailTrack(exchange, query);
		else
			sendStatus(exchange, 404);
	}

	private void service(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
		if (path.equals("all/channels")) {
			if (exchange.getRequestHeaders().getFirst("x-version") == null) {
				sendStatus(exchange, 400);
				return;
			}
			JSONArray result = new JSONArray();
			for (int i = 0; i < channels.length(); i++) {
				JSONObject channel = channels.getJSONObject(i);
				JSONObject thumbnail = new JSONObject();
				thumbnail.put("androidImage", baseUrl + "thumbs/" + channel.get("id") + ".png");
				JSONObject info = new JSONObject();
				info.put("id", String.valueOf(channel.get("id")));
				info.put("name", channel.get("name"));
				info.put("thumbnail", thumbnail);
				result.put(new JSONObject().put("channel", info));
			}
			sendJson(exchange, 200, result);
		} else if (path.equals("listings")) {
			long now = System.currentTimeMillis();
			JSONObject result = new JSONObject();
			String ids = query.get("channels");
			if (ids != null)
				for (String id : ids.split(","))
					if (!id.trim().isEmpty())
						result.put(id.trim(), listing(id.trim(), now));
			sendJson(exchange, 200, result);
		} else if (path.equals("auth/token")) {
			if (authFailing) {
				sendStatus(exchange, 500);
				return;
			}
			String code = form(exchange).get("code");
			synchronized (this) {
				String email = code == null ? null : codes.remove(code);
				if (email == null) {
					sendStatus(exchange, 401);
					return;
				}
				String token = randomHex(16);
				tokens.put(token, email);
				sendJson(exchange, 200, userInfo(token));
			}
		} else if (path.equals("user")) {
			String token = exchange.getRequestHeaders().getFirst("x-token");
			synchronized (this) {
				if (account(token) == null)
					sendStatus(exchange, 401);
				else
					sendJson(exchange, 200, userInfo(token));
			}
		} else if (path.equals("device/blacklist"))
			sendJson(exchange, 200, new JSONObject().put("blacklisted", blacklist.contains(query.get("deviceId"))));
		else if (path.startsWith("channel/") && path.endsWith("/stream"))
			stream(exchange, path.substring("channel/".length(), path.length() - "/stream".length()));
		else if (path.equals("purchase"))
			purchase(exchange);
		else
			sendStatus(exchange, 404);
	}

	/**
	 * The programme on air at now and the ones that follow up to now + 24 h. Each channel's rota
	 * starts over at every midnight UTC; a programme still running at midnight is cut there.
	 */
	private JSONArray listing(String channelId, long now) throws JSONException {
		JSONArray result = new JSONArray();
		JSONArray programmes = rota.optJSONArray(channelId);
		if (programmes == null || programmes.length() == 0)
			return result;
		for (long midnight = now - Math.floorMod(now, DAY_MS); midnight < now + DAY_MS; midnight += DAY_MS) {
			long start = midnight;
			for (int i = 0; start < midnight + DAY_MS; i++) {
				JSONObject programme = programmes.getJSONObject(i % programmes.length());
				long minutes = Math.max(1, programme.getLong("duration"));
				long end = Math.min(start + minutes * 60000L, midnight + DAY_MS);
				if (end > now && start < now + DAY_MS) {
					JSONObject entry = new JSONObject();
					entry.put("id", channelId + "-" + start);
					entry.put("name", programme.get("name"));
					entry.put("description", programme.get("description"));
					entry.put("start", start);
					entry.put("duration", (end - start) / 60000L);
					result.put(entry);
				}
				start = end;
			}
		}
		return result;
	}

	private void stream(HttpExchange exchange, String channelId) throws IOException, JSONException {
		String token = exchange.getRequestHeaders().getFirst("x-token");
		synchronized (this) {
			JSONObject account = account(token);
			if (account == null)
				sendStatus(exchange, 401);
			else if (channel(channelId) == null)
				sendStatus(exchange, 404);
			else if (!entitledChannels(account).contains(Integer.valueOf(channelId)))
				sendStatus(exchange, 403);
			else {
				long expires = System.currentTimeMillis() + STREAM_LIFETIME_MS;
				String url = baseUrl + "live/" + channelId + ".m3u8?token=" + token + "&expires=" + expires;
				sendJson(exchange, 200, new JSONObject().put("url", url));
			}
		}
	}

	/**
	 * A live playlist that moves with the clock: the media sequence is the number of whole
	 * segments since the epoch, and the last three segments are listed. An audio-only channel
	 * answers a master playlist whose one variant (no RESOLUTION: no video) is its media playlist.
	 */
	private void playlist(HttpExchange exchange, String channelId, Map<String, String> query) throws IOException {
		long now = System.currentTimeMillis();
		if (channel(channelId) == null) {
			sendStatus(exchange, 404);
			return;
		}
		long expires = number(query.get("expires"));
		synchronized (this) {
			JSONObject account = account(query.get("token"));
			if (account == null || expires <= now || !entitledChannels(account).contains(Integer.valueOf(channelId))) {
				sendStatus(exchange, 403);
				return;
			}
		}
		if (channel(channelId).optBoolean("audioOnly") && query.get("variant") == null) {
			String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\n" + channelId
					+ ".m3u8?variant=audio&token=" + query.get("token") + "&expires=" + expires + "\n";
			send(exchange, 200, "application/vnd.apple.mpegurl", master.getBytes(StandardCharsets.UTF_8));
			return;
		}
		long sequence = now / (SEGMENT_SECONDS * 1000L);
		StringBuilder sb = new StringBuilder();
		sb.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
		sb.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
		for (long s = sequence; s < sequence + 3; s++)
			sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(channelId).append('-').append(s).append(".ts\n");
		send(exchange, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Accepts a purchase of a product this service sells, for a signed-in account, once per order
	 * id, when the store confirms that its purchase token was paid; the product is added to the
	 * account, so its entitlements follow. Anything else is 406.
	 */
	private void purchase(HttpExchange exchange) throws IOException, JSONException {
		String token = exchange.getRequestHeaders().getFirst("x-token");
		Map<String, String> form = form(exchange);
		String sku = form.get("sku");
		String orderId = form.get("orderId");
		synchronized (this) {
			JSONObject account = account(token);
			if (account == null || sku == null || !products.has(sku) || orderId == null || orderId.isEmpty()
					|| acceptedOrders.contains(orderId) || !StoreBillingService.isPurchasePaid(sku, form.get("purchaseToken"))) {
				sendStatus(exchange, 406);
				return;
			}
			acceptedOrders.add(orderId);
			JSONArray owned = account.getJSONArray("products");
			boolean owns = false;
			for (int i = 0; i < owned.length(); i++)
				owns |= sku.equals(owned.getString(i));
			if (!owns)
				owned.put(sku);
			sendJson(exchange, 200, userInfo(token));
		}
	}

	private void login(HttpExchange exchange, String path) throws IOException, JSONException {
		if (path.equals("signin/skysportstv"))
			sendHtml(exchange, 200, formPage("Sign in", "login/submit", null));
		else if (path.equals("signup/skysportstv"))
			sendHtml(exchange, 200, formPage("Sign up", "login/register", null));
		else if (path.equals("submit")) {
			Map<String, String> form = form(exchange);
			String username = form.get("username");
			synchronized (this) {
				JSONObject account = username == null ? null : accounts.get(username.trim().toLowerCase(Locale.US));
				if (account == null || !account.getString("password").equals(form.get("password"))) {
					sendHtml(exchange, 200, formPage("Sign in", "login/submit", "Unknown email or wrong password."));
					return;
				}
				String code = randomHex(12);
				codes.put(code, account.getString("email"));
				redirect(exchange, "skymobiletv://auth?code=" + code);
			}
		} else if (path.equals("register")) {
			Map<String, String> form = form(exchange);
			String username = form.get("username") == null ? "" : form.get("username").trim();
			String password = form.get("password") == null ? "" : form.get("password");
			synchronized (this) {
				if (username.isEmpty() || password.isEmpty() || accounts.containsKey(username.toLowerCase(Locale.US))) {
					sendHtml(exchange, 200, formPage("Sign up", "login/register", "Choose another email and a password."));
					return;
				}
				JSONObject account = new JSONObject();
				account.put("email", username);
				account.put("password", password);
				account.put("clientType", "LIMA_PACKS");
				account.put("products", new JSONArray());
				accounts.put(username.toLowerCase(Locale.US), account);
			}
			redirect(exchange, SIGNUP_END_URL);
		} else
			sendStatus(exchange, 404);
	}

	private String formPage(String title, String action, String error) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n"
				+ "<h1>" + title + "</h1>\n"
				+ (error == null ? "" : "<p class=\"error\">" + error + "</p>\n")
				+ "<form method=\"post\" action=\"" + baseUrl + action + "\">\n"
				+ "<p><label>Email <input type=\"email\" name=\"username\"></label></p>\n"
				+ "<p><label>Password <input type=\"password\" name=\"password\"></label></p>\n"
				+ "<p><input type=\"submit\" value=\"" + title + "\"></p>\n"
				+ "</form>\n</body></html>\n";
	}

	private String statusPage() {
		String service = serviceDown ? "down" : "up";
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Service status</title></head><body>\n"
				+ "<h1>Service status</h1>\n<ul>\n"
				+ "<li>Channels: " + service + "</li>\n"
				+ "<li>Listings: " + service + "</li>\n"
				+ "<li>Streaming: " + service + "</li>\n"
				+ "<li>Sign-in: " + (serviceDown || authFailing ? "down" : "up") + "</li>\n"
				+ "</ul>\n<p>Server time: " + httpDate(System.currentTimeMillis()) + "</p>\n</body></html>\n";
	}

	/** The account of a session token, or null. Callers hold the lock. */
	private JSONObject account(String token) {
		String email = token == null ? null : tokens.get(token);
		return email == null ? null : accounts.get(email.toLowerCase(Locale.US));
	}

	private JSONObject channel(String id) {
		for (int i = 0; i < channels.length(); i++)
			if (String.valueOf(channels.optJSONObject(i).opt("id")).equals(id))
				return channels.optJSONObject(i);
		return null;
	}

	/**
	 * Channels of the account's products, plus every channel for an active mobile partner
	 * customer whose activation succeeded.
	 */
	private List<Integer> entitledChannels(JSONObject account) {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		JSONArray owned = account.optJSONArray("products");
		for (int i = 0; i < owned.length(); i++) {
			JSONArray entitled = products.optJSONArray(owned.optString(i));
			if (entitled != null)
				for (int j = 0; j < entitled.length(); j++)
					ids.add(entitled.optInt(j));
		}
		if (account.optBoolean("vodafoneActive") && account.optInt("vodafoneActivation", 200) == 200)
			for (int i = 0; i < channels.length(); i++)
				ids.add(channels.optJSONObject(i).optInt("id"));
		return new ArrayList<Integer>(ids);
	}

	/** Callers hold the lock. */
	private JSONObject userInfo(String token) throws JSONException {
		JSONObject account = account(token);
		JSONArray owned = account.getJSONArray("products");
		JSONObject info = new JSONObject();
		info.put("token", token);
		info.put("email", account.get("email"));
		info.put("clientType", account.get("clientType"));
		info.put("subscribedProducts", new JSONArray(owned.toString()));
		info.put("vodafoneActive", account.optBoolean("vodafoneActive"));
		info.put("googleActive", owned.length() > 0);
		info.put("showRenewButton", account.optBoolean("showRenewButton"));
		info.put("entitledChannels", new JSONArray(entitledChannels(account)));
		if (account.has("vodafoneActivation"))
			info.put("vodafoneActivation", account.get("vodafoneActivation"));
		return info;
	}

	private void thumbnail(HttpExchange exchange, String channelId) throws IOException {
		if (channel(channelId) == null) {
			sendStatus(exchange, 404);
			return;
		}
		BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour(Integer.parseInt(channelId)));
		g.fillRect(0, 0, 160, 90);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
		FontMetrics metrics = g.getFontMetrics();
		g.drawString(channelId, (160 - metrics.stringWidth(channelId)) / 2, (90 + metrics.getAscent() - metrics.getDescent()) / 2);
		g.dispose();
		send(exchange, 200, "image/png", png(image));
	}

	/**
	 * A sprite sheet page of cols x lines tiles of WxH; tile k is filled with the colour of
	 * page * cols * lines + k.
	 */
	private void sprite(HttpExchange exchange, Map<String, String> query) throws IOException {
		int[] grid = grid(query);
		long page = number(query.get("page"));
		if (grid == null || page < 0) {
			sendStatus(exchange, 400);
			return;
		}
		int cols = grid[0], lines = grid[1], w = grid[2], h = grid[3];
		BufferedImage image = new BufferedImage(cols * w, lines * h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int k = 0; k < cols * lines; k++) {
			g.setColor(colour(page * cols * lines + k));
			g.fillRect((k % cols) * w, (k / cols) * h, w, h);
		}
		g.dispose();
		send(exchange, 200, "image/png", png(image));
	}

	/**
	 * A WebVTT thumbnail track: one cue per interval up to the duration, pointing at its tile of
	 * the sprite pages above.
	 */
	private void thumbnailTrack(HttpExchange exchange, Map<String, String> query) throws IOException {
		int[] grid = grid(query);
		long interval = number(query.get("interval"));
		long duration = number(query.get("duration"));
		if (grid == null || interval <= 0 || duration < 0) {
			sendStatus(exchange, 400);
			return;
		}
		int cols = grid[0], lines = grid[1], w = grid[2], h = grid[3];
		StringBuilder sb = new StringBuilder("WEBVTT\n");
		for (long k = 0; k * interval < duration; k++) {
			int tile = (int) (k % (cols * lines));
			sb.append('\n').append(cueTime(k * interval)).append(" --> ").append(cueTime((k + 1) * interval)).append('\n');
			sb.append("sprite.png?cols=").append(cols).append("&lines=").append(lines).append("&tile=").append(w).append('x').append(h)
					.append("&page=").append(k / (cols * lines))
					.append("#xywh=").append((tile % cols) * w).append(',').append((tile / cols) * h).append(',').append(w).append(',').append(h).append('\n');
		}
		send(exchange, 200, "text/vtt", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** cols, lines, tile width and height from the query; null when one is missing or not positive, or the sheet is over 4096 pixels. */
	private static int[] grid(Map<String, String> query) {
		String tile = query.get("tile");
		int x = tile == null ? -1 : tile.indexOf('x');
		if (x < 0)
			return null;
		long[] n = { number(query.get("cols")), number(query.get("lines")), number(tile.substring(0, x)), number(tile.substring(x + 1)) };
		if (n[0] <= 0 || n[1] <= 0 || n[2] <= 0 || n[3] <= 0 || n[0] * n[2] > 4096 || n[1] * n[3] > 4096)
			return null;
		return new int[] { (int) n[0], (int) n[1], (int) n[2], (int) n[3] };
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String cueTime(long ms) {
		return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	private static Color colour(long n) {
		return Color.getHSBColor((float) ((n * 0.618034) % 1.0), 0.65f, 0.8f);
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static String httpDate(long ms) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(ms));
	}

	/** Query parameters; a '+' stays a '+'. */
	private static Map<String, String> query(String rawQuery) {
		return decode(rawQuery == null ? "" : rawQuery.replace("+", "%2B"));
	}

	/** The x-www-form-urlencoded body. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> decode(String text) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		sendStatus(exchange, 302);
	}

	private void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
		send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendStatus(HttpExchange exchange, int status) throws IOException {
		send(exchange, status, null, new byte[0]);
	}

	/** Every answer carries a Date header (RFC 1123, GMT). */
	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			exchange.getResponseBody().write(body);
	}
}
