/*
 * A stand-in for the monitoring server (auth, config and beacon endpoints) used by the example and
 * the tests, written from the library's calls: NvBackGroundService (processAccountLogin,
 * processAuthResponse, processConfigReq, processCallBack, processSessionInfoRequest,
 * updateMetadata), NvResponse and NvHttpClient. Every answer is computed from the request.
 */
package com.dorrerio.obbebex.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves POST /auth?op=accountAuth, GET /config and /beacon?s=..&op=.. on 127.0.0.1 and an
 * ephemeral port. Every request to these three paths is kept as a {@link Beacon} (auth as op
 * "accountAuth", config as op "config") and printed on one line to System.out.
 */
public class StandInServer {

	/** Sids handed out by every instance in this JVM, so two servers never give the same one. */
	private static long lastSid = 0;

	private final String apiKey;
	private final long startMillis = System.currentTimeMillis();
	private final List<Beacon> received = new ArrayList<Beacon>();

	// Ids the server assigns to names posted in sessionInfo; the same name gets the same id.
	private final Map<String, Integer> appIds = new HashMap<String, Integer>();
	private final Map<String, Integer> appVersionIds = new HashMap<String, Integer>();
	private final Map<String, Integer> manufacturerIds = new HashMap<String, Integer>();
	private final Map<String, Integer> modelIds = new HashMap<String, Integer>();
	/** sid -> {geoId, location_id, accesstype} as posted in that session's sessionInfo. */
	private final Map<String, int[]> sessionPlaces = new HashMap<String, int[]>();

	/** Sessions the server has ended: a beacon of one gets a new sid. */
	private final Set<BigInteger> expired = new HashSet<BigInteger>();

	private JsonObject config;
	private HttpServer server;
	private ExecutorService executor;

	public StandInServer(String apiKey, String configJson) {
		this.apiKey = apiKey;
		setConfig(configJson);
	}

	/** Binds 127.0.0.1 on the given port; 0 takes a free one. */
	public synchronized void start(int port) throws IOException {
		if (server != null)
			throw new IllegalStateException("already started");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newFixedThreadPool(2, r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		executor.shutdownNow();
		server = null;
		executor = null;
	}

	public synchronized int getPort() {
		if (server == null)
			throw new IllegalStateException("not started");
		return server.getAddress().getPort();
	}

	private String base() {
		return "http://127.0.0.1:" + getPort();
	}

	public String getAuthUrl() {
		return base() + "/auth";
	}

	/** Sets the config to serve; beacon_url and config_url are overwritten to point here. */
	public synchronized void setConfig(String configJson) {
		JsonElement e = JsonParser.parseString(configJson == null ? "{}" : configJson);
		if (!e.isJsonObject())
			throw new IllegalArgumentException("config is not a JSON object: " + configJson);
		config = e.getAsJsonObject();
	}

	/** The config text as served: compact, so the library's line-joining reader gets it unchanged. */
	public synchronized String servedConfig() {
		JsonObject served = config.deepCopy();
		served.addProperty("beacon_url", base() + "/beacon");
		served.addProperty("config_url", base() + "/config");
		return served.toString();
	}

	/** Upper-case hex MD5 of the served config text, without quotes. */
	public String configMd5() {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(servedConfig().getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public synchronized List<Beacon> beacons() {
		return new ArrayList<Beacon>(received);
	}

	public synchronized List<Beacon> beacons(String op) {
		List<Beacon> l = new ArrayList<Beacon>();
		for (Beacon b : received)
			if (b.op.equals(op))
				l.add(b);
		return l;
	}

	/** Ends a session on the server's side, as when it times out. */
	public synchronized void expireSession(String sid) {
		expired.add(new BigInteger(sid));
	}

	/** Waits until a request with this op has arrived and returns the first one, or null on timeout. */
	public synchronized Beacon await(String op, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (Beacon b : received)
				if (b.op.equals(op))
					return b;
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	private synchronized void keep(Beacon b) {
		received.add(b);
		notifyAll();
	}

	private void handle(HttpExchange ex) {
		try {
			byte[] body = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			if (query == null)
				query = "";
			String op;
			if (path.equals("/auth"))
				op = "accountAuth";
			else if (path.equals("/config"))
				op = "config";
			else if (path.equals("/beacon"))
				op = Beacon.param(query, "op");
			else
				op = null;
			String text = new String(body, StandardCharsets.UTF_8);
			if (text.length() > 200)
				text = text.substring(0, 200);
			System.out.println("[stand-in] " + (op == null ? ex.getRequestMethod() + " " + path : op) + " " + query + " "
					+ text.replace("\r", "\\r").replace("\n", "\\n"));

			if (op == null) {
				send(ex, path.equals("/beacon") ? 400 : 404, "text/plain",
						path.equals("/beacon") ? "missing op" : "not found: " + path, null);
				return;
			}
			Beacon beacon = new Beacon(op, query, body);
			keep(beacon);
			if (path.equals("/auth"))
				send(ex, 200, "application/json", auth(beacon), null);
			else if (path.equals("/config")) {
				String served;
				String md5;
				synchronized (this) {
					served = servedConfig();
					md5 = configMd5();
				}
				send(ex, 200, "application/json", served, "\"" + md5 + "\"");
			} else {
				String answer = beacon(beacon);
				if (answer == null)
					send(ex, 400, "text/plain", "bad s: " + beacon.param("s"), null);
				else
					send(ex, 200, "application/json", answer, null);
			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			try {
				send(ex, 500, "text/plain", "stand-in error: " + t, null);
			} catch (Throwable ignored) {
				// headers were already sent or the connection is gone
			}
		} finally {
			ex.close();
		}
	}

	private String auth(Beacon b) {
		JsonObject o = new JsonObject();
		if (apiKey != null && apiKey.equals(b.body().trim())) {
			o.addProperty("code", "SUCCESS");
			o.addProperty("config_url", base() + "/config");
		} else {
			o.addProperty("code", "UNAUTHENTICATED_REQUEST");
			o.addProperty("errString", "unknown API key");
		}
		return o.toString();
	}

	/** The answer to a beacon, or null when s is not a number. */
	private synchronized String beacon(Beacon b) {
		String s = b.param("s");
		BigInteger sid = null;
		if (s != null && !s.isEmpty()) {
			try {
				sid = new BigInteger(s);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// Absent or zero starts a new session; 1 means "none" to the library, so it never goes back.
		if (sid == null || sid.signum() <= 0 || sid.equals(BigInteger.ONE) || expired.contains(sid))
			sid = BigInteger.valueOf(newSid());
		String sidText = sid.toString();

		JsonObject o = new JsonObject();
		o.addProperty("code", "SUCCESS");
		o.addProperty("SID", sidText);
		o.addProperty("lts", Long.toString((System.currentTimeMillis() - startMillis) / 1000));
		o.addProperty("ETAG", configMd5());
		if (b.op.equals("sessionInfo"))
			o.add("update", sessionUpdate(b, sidText));
		int[] place = sessionPlaces.get(sidText);
		o.addProperty("geoId", place == null ? -1 : place[0]);
		o.addProperty("location_id", place == null ? -1 : place[1]);
		o.addProperty("accesstype", place == null ? -1 : place[2]);
		return o.toString();
	}

	private static synchronized long newSid() {
		lastSid = Math.max(lastSid + 1, System.currentTimeMillis());
		return lastSid;
	}

	/**
	 * Reads d: 14 browser fields, then applicationid|applicationversionid|manufacturerid|modelid|
	 * carrierid|contypeid|geoid|locationid|applicationName|applicationVersion|deviceManufacturer|
	 * deviceModel|channelId|json. Names get ids from this server; geo, location and access type are
	 * kept for the session.
	 */
	private JsonObject sessionUpdate(Beacon b, String sid) {
		JsonObject update = new JsonObject();
		JsonObject app = new JsonObject();
		JsonObject device = new JsonObject();
		update.add("app", app);
		update.add("device", device);
		String d = b.param("d");
		String[] f = d == null ? new String[0] : d.split("\\|", 28);
		sessionPlaces.put(sid, new int[] { number(f, 20), number(f, 21), number(f, 2) });
		if (f.length < 26)
			return update;
		String appName = f[22];
		String appVersion = f[23];
		String manufacturer = f[24];
		String model = f[25];

		int appId = id(appIds, appName);
		int versionId = id(appVersionIds, appId + "|" + appVersion);
		JsonObject versions = new JsonObject();
		versions.addProperty(Integer.toString(versionId), appVersion);
		JsonObject appEntry = new JsonObject();
		appEntry.addProperty("name", appName);
		appEntry.add("versions", versions);
		app.add(Integer.toString(appId), appEntry);

		JsonObject makers = new JsonObject();
		makers.addProperty(Integer.toString(id(manufacturerIds, manufacturer)), manufacturer);
		JsonObject modelEntry = new JsonObject();
		modelEntry.add("versions", makers);
		device.add(Integer.toString(id(modelIds, model)), modelEntry);
		return update;
	}

	private static int id(Map<String, Integer> ids, String name) {
		Integer i = ids.get(name);
		if (i == null) {
			i = ids.size() + 1;
			ids.put(name, i);
		}
		return i;
	}

	private static int number(String[] f, int i) {
		if (i >= f.length)
			return -1;
		try {
			return Integer.parseInt(f[i].trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void send(HttpExchange ex, int code, String type, String text, String etag) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		if (etag != null)
			ex.getResponseHeaders().set("Etag", etag);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}

	/** One request as received: the op, the raw query and the body bytes. */
	public static class Beacon {
		public final String op;
		public final String query;
		public final byte[] body;

		public Beacon(String op, String query, byte[] body) {
			this.op = op;
			this.query = query;
			this.body = body;
		}

		public String body() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The URL-decoded value of the first query parameter with this name, or null. */
		public String param(String name) {
			return param(query, name);
		}

		static String param(String query, String name) {
			if (query == null)
				return null;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				if (decode(k).equals(name))
					return eq < 0 ? "" : decode(pair.substring(eq + 1));
			}
			return null;
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return s;
			}
		}

		@Override
		public String toString() {
			return op + " " + query;
		}
	}
}
