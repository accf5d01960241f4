package com.dorrerio.obbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrerio.obbebex.app.NvHttpFilters;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.obbebex.api.rum.NvOKHttpInterceptor;
import com.obbebex.api.rum.ObbeBex;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's HTTP calls through OkHttp 2, OkHttp 3 and Apache HttpClient reach the
 * stand-in as op=xhrdata records, and the Apache calls are counted on op=monStats.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

	static final String CONFIG = "{\"monConfig\":{\"correlationIdHeader\":\"X-Corr-Id\",\"ndHeader\":\"X-Nd\",\"captureHeader\":true,"
			+ "\"mode\":\"blacklist\",\"domainList\":[\"localhost\"]},\"deviceStats\":{\"queueFlushTime\":1500}}";
	/**
	 * Every path is answered with this body; assertRecord requires the recorded byte count (field
	 * 4) to be larger than its length.
	 */
	static final String BODY = "{\"ok\":true}";

	Host host;
	HttpServer web;
	String base;

	/** Starts the session and the app's own web server: /missing answers 404, any other path 200; /slow after 2 s. */
	void start() throws Exception {
		host = new Host(CONFIG);
		host.startSession();
		// Port 0 lets the system pick a free port; base is built from the bound port below.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", ex -> {
			// The leading slash is cut off, so "/two" gives "two", which becomes the X-Corr-Id
			// value "corr-two" that assertRecord expects in field 11 and in the headers JSON.
			String path = ex.getRequestURI().getPath().substring(1);
			if (path.equals("slow"))
				sleep(2000);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.getResponseHeaders().add("X-Corr-Id", "corr-" + path);
			ex.getResponseHeaders().add("X-Nd", "fp42_a_5_7");
			// Only "missing" gets 404. BODY is ASCII, so its char length equals the byte count
			// sent.
			ex.sendResponseHeaders(path.equals("missing") ? 404 : 200, BODY.length());
			ex.getResponseBody().write(BODY.getBytes());
			ex.close();
		});
		web.start();
		base = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Both fields stay null in the whitelist test, and web stays null in the apacheRawCall tests,
	 * so each is checked before stopping.
	 */
	@After
	public void stop() {
		if (web != null)
			web.stop(0);
		if (host != null)
			host.stop();
	}

	/** Checks the xhrdata record of a 200 GET of this path: url|ts|status|method|bytes|time|json|ff1|exc|flow path|{-1}|correlation id. */
	void assertRecord(String path) throws Exception {
		// The limit of -1 keeps trailing empty fields, so indexes up to 11 exist even when later
		// fields are blank. The text "%2F" + path + "|" matches the record whose encoded URL ends
		// in that path, e.g. "%2Ftwo|".
		String[] f = host.await("xhrdata", "%2F" + path + "|").body().trim().split("\\|", -1);
		assertTrue(f[0], URLDecoder.decode(f[0], "UTF-8").equalsIgnoreCase(base + path));
		assertEquals("200", f[2]);
		assertEquals("GET", f[3]);
		assertTrue(f[4], Long.parseLong(f[4]) > BODY.length());
		assertTrue(f[5], Long.parseLong(f[5]) >= 0);
		String json = URLDecoder.decode(f[6], "UTF-8");
		// With captureHeader on, the decoded JSON must list the response headers, including the
		// correlation id value.
		assertTrue(json, json.contains("\"headers\": [") && json.contains(": corr-" + path + "\""));
		// The X-Nd value "fp42_a_5_7" must show up as "fp42" in field 9.
		assertEquals("fp42", f[9]);
		assertEquals("corr-" + path, f[11]);
	}

	String okHttp3Get(String url) throws Exception {
		// OkHttp 3 is hooked by adding NvOKHttpInterceptor to each client, while OkHttp 2 and
		// Apache clients are registered through ObbeBex.captureHttpRequest.
		okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder().addInterceptor(new NvOKHttpInterceptor()).build();
		return client.newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().string();
	}

	@Test
	public void okHttp2ClientCallIsRecorded() throws Exception {
		start();
		com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
		// The client must be registered before its call, or the call is not seen.
		ObbeBex.captureHttpRequest(client);
		assertEquals(BODY, client.newCall(new com.squareup.okhttp.Request.Builder().url(base + "two").build()).execute().body().string());
		assertRecord("two");
	}

	@Test
	public void okHttp3ClientCallIsRecorded() throws Exception {
		start();
		assertEquals(BODY, okHttp3Get(base + "three"));
		assertRecord("three");
	}

	@Test
	public void apacheClientCallIsRecordedAndCounted() throws Exception {
		start();
		DefaultHttpClient client = new DefaultHttpClient();
		ObbeBex.captureHttpRequest(client);
		// The call outlasts a report interval, so its request and its response are reported apart.
		assertEquals(BODY, EntityUtils.toString(client.execute(new HttpGet(base + "slow")).getEntity()));
		assertRecord("slow");
		// NvMonStat's timer (deviceStats.queueFlushTime) reports "requests|responses" counted since its last report.
		host.waitFor(() -> counted(0) == 1 && counted(1) == 1);
	}

	/**
	 * Sums one field over every monStats report. A call reported apart as "1|0" and then "0|1"
	 * still sums to 1 request and 1 response.
	 */
	int counted(int field) {
		return host.server.beacons("monStats").stream().mapToInt(b -> Integer.parseInt(b.body().split("\\|")[field])).sum();
	}

	@Test
	public void notFoundSendsAjaxError() throws Exception {
		start();
		// The 404 answer's body is read but ignored; only the beacons matter here.
		okHttp3Get(base + "missing");
		assertTrue(host.await("xhrdata", "%2Fmissing|").body().contains("|404|GET|"));
		String event = host.await("el", "AjaxError").body();
		assertTrue(event, event.contains("404") && event.contains("missing"));
	}

	@Test
	public void blacklistedDomainIsDropped() throws Exception {
		start();
		// The URL differs from base only in its host name, so only the localhost blacklist entry
		// keeps this call out.
		okHttp3Get("http://localhost:" + web.getAddress().getPort() + "/blocked");
		okHttp3Get(base + "kept");
		assertRecord("kept");
		assertTrue(host.server.beacons("xhrdata").stream().noneMatch(b -> b.body().contains("blocked")));
	}

	@Test
	public void whitelistKeepsOnlyListedHostsAndPaths() {
		// A whitelist config is set straight into the config manager with no session, and the
		// filter is called directly: 1 keeps a call, 0 drops it.
		ObbeBexConfigManager.getInstance().setNvConfig(new Gson().fromJson(
				"{\"monConfig\":{\"mode\":\"whitelist\",\"domainList\":[\"api.example\",\"cdn.example/img\"]}}", ObbeBexConfig.class));
		assertEquals(1, NvHttpFilters.checkFilterData("api.example", "v1/items"));
		// The entry "cdn.example/img" keeps that host only for paths under img, so js/a.js is
		// dropped.
		assertEquals(1, NvHttpFilters.checkFilterData("cdn.example", "img/a.png"));
		assertEquals(0, NvHttpFilters.checkFilterData("cdn.example", "js/a.js"));
		assertEquals(0, NvHttpFilters.checkFilterData("other.example", ""));
	}

	@Test
	public void apacheCallAfterFilteredOneIsRecorded() throws Exception {
		start();
		DefaultHttpClient client = new DefaultHttpClient();
		ObbeBex.captureHttpRequest(client);
		// A filtered call on the same client comes first; the next call through that client must
		// still be recorded.
		EntityUtils.toString(client.execute(new HttpGet("http://localhost:" + web.getAddress().getPort() + "/listed")).getEntity());
		EntityUtils.toString(client.execute(new HttpGet(base + "second-kept")).getEntity());
		assertRecord("second-kept");
		assertTrue(host.server.beacons("xhrdata").stream().noneMatch(b -> b.body().contains("listed")));
	}

	/** A call to a filtered host, made while another call waits for its answer, leaves that call recorded. */
	@Test
	public void apacheCallOverlappedByFilteredOneIsRecorded() throws Exception {
		start();
		DefaultHttpClient slow = new DefaultHttpClient(), other = new DefaultHttpClient();
		ObbeBex.captureHttpRequest(slow);
		ObbeBex.captureHttpRequest(other);
		// The slow call runs on its own thread, and the 500 ms sleep leaves it waiting for its
		// answer while the filtered call is made.
		Thread call = new Thread(() -> {
			try {
				EntityUtils.toString(slow.execute(new HttpGet(base + "slow")).getEntity());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		call.start();
		sleep(500);
		EntityUtils.toString(other.execute(new HttpGet("http://localhost:" + web.getAddress().getPort() + "/listed")).getEntity());
		// The slow call must finish before its record is awaited.
		call.join();
		assertRecord("slow");
	}

	/**
	 * Starts a session that captures responses, answers one Apache GET of this path with these
	 * header lines and body from a raw socket, and returns the record's decoded JSON.
	 */
	String apacheRawCall(String path, String headers, String body) throws Exception {
		// captureResponse adds the body to the record; the empty domainList means no call is
		// filtered.
		host = new Host("{\"monConfig\":{\"captureResponse\":true,\"captureHeader\":true,\"mode\":\"blacklist\",\"domainList\":[]}}");
		host.startSession();
		// A raw socket on loopback with a backlog of 1 serves the single call; try-with-resources
		// closes it once the call returns.
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The com.sun server would send the header name as "Content-type".
			new Thread(() -> {
				try (Socket s = raw.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Consumes the request up to the blank line that ends its headers, so the
					// answer is written only after the whole request was read.
					while (!in.readLine().isEmpty())
						;
					// Content-Length counts bytes rather than chars, so non-ASCII bodies still get
					// the right length.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + headers + "Content-Length: " + body.getBytes().length + "\r\n\r\n" + body).getBytes());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).start();
			DefaultHttpClient client = new DefaultHttpClient();
			ObbeBex.captureHttpRequest(client);
			assertEquals(body, EntityUtils.toString(client.execute(new HttpGet("http://127.0.0.1:" + raw.getLocalPort() + "/" + path)).getEntity()));
		}
		// Field 6 holds the URL-encoded JSON of headers and response text.
		return URLDecoder.decode(host.await("xhrdata", "%2F" + path + "|").body().split("\\|")[6], "UTF-8");
	}

	@Test
	public void apacheResponseIsCapturedAndStillReadByTheApp() throws Exception {
		String json = apacheRawCall("stock", "Content-Type: application/json\r\n", "{\"stock\":12}");
		// Inside the record's JSON, the body's quotes appear escaped in responseText.
		assertTrue(json, json.contains("\"responseText\": \"{\\\"stock\\\":12}\""));
	}

	@Test
	public void responseWithLowerCaseTypeNameAndCharsetIsCaptured() throws Exception {
		String json = apacheRawCall("price", "content-type: application/json; charset=utf-8\r\n", "{\"price\":3}");
		assertTrue(json, json.contains("\"responseText\": \"{\\\"price\\\":3}\""));
	}

	@Test
	public void recordStaysJsonWithBackslashesNewlinesAndQuotedHeaders() throws Exception {
		// A pretty-printed body holding escapes, and an ETag, whose value is quoted.
		String body = "{\n  \"note\": \"say \\\"hi\\\"\",\n  \"dir\": \"C:\\\\tmp\"\n}";
		// The record is parsed as JSON, so the escapes in body and headers must leave it valid.
		JsonObject json = JsonParser.parseString(apacheRawCall("notes", "Content-Type: application/json\r\nETag: \"v1\"\r\n", body)).getAsJsonObject();
		assertEquals(body, json.get("responseText").getAsString());
		// The ETag header must keep its quotes, as the entry "ETag: \"v1\"".
		assertTrue(json.toString(), json.getAsJsonArray("headers").contains(new JsonPrimitive("ETag: \"v1\"")));
	}
}
