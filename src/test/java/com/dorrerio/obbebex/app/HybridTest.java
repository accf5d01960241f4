package com.dorrerio.obbebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dorrerio.obbebex.Host;
import com.dorrerio.obbebex.service.NvBackGroundService;
import com.dorrerio.obbebex.stubs.StandInServer;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.obbebex.api.rum.ObbeBex;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Hybrid apps: the page's script calling the NBridge interface of a WebView, and
 * JavaScript calling ReactNativeModule's methods.
 */
@RunWith(RobolectricTestRunner.class)
public class HybridTest {

	/** An app whose first activity holds a WebView. */
	public static class WebActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			WebView web = new WebView(this);
			web.setId(android.R.id.content + 1);
			layout.addView(web, new LinearLayout.LayoutParams(300, 400));
			setContentView(layout);
			ObbeBex.start(this, Host.KEY);
		}
	}

	private Host host;

	@After
	public void stop() {
		if (host != null)
			host.stop();
	}

	private StandInServer.Beacon awaitSid(String op, String sid) {
		host.waitFor(() -> host.server.beacons(op).stream().anyMatch(b -> sid.equals(b.param("s"))));
		return host.server.beacons(op).stream().filter(b -> sid.equals(b.param("s"))).findFirst().get();
	}

	/** Waits until the service has no request left, so no answer with the old sid is on its way. */
	private void awaitIdleService() throws Exception {
		Field f = NvBackGroundService.class.getDeclaredField("nvrq");
		f.setAccessible(true);
		Collection<?> queue = (Collection<?>) f.get(host.service);
		host.waitFor(queue::isEmpty);
	}

	@Test
	public void pageScriptUsesTheWebViewBridge() throws Exception {
		host = new Host("{\"pagedump_mode\":1,\"webHandling\":{\"enable\":true,\"nvTag\":\"'https://cdn.example/nv.js'\"}}");
		Activity act = host.start(WebActivity.class);
		host.waitFor(() -> host.server.beacons("el").stream().anyMatch(b -> b.body().contains("AppStart")));
		// The config arrived after the activity started; the user leaves the app and comes back.
		host.controller.pause().stop().restart().resume(); // restart() also starts it
		host.idle();
		WebView web = act.findViewById(android.R.id.content + 1);
		WebViewBridge bridge = (WebViewBridge) shadowOf(web).getJavascriptInterface("NBridge");
		assertNotNull(bridge);

		// A page finishes loading: the nvTag script is injected.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.loadUrl("https://shop.example/");
		host.idle();
		assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("s.src ='https://cdn.example/nv.js'"));
		// A link tapped on the page loads in the WebView.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/cart"));

		// The script reads the app's session.
		awaitIdleService();
		JSONObject p = new JSONObject(bridge.getNativeAppParam());
		assertEquals(ObbeBex.getSid(), p.getString("sid"));
		assertEquals(ObbeBex.getPageInstance() + "", p.getString("pageInstance"));
		assertEquals(NvApplication.lts.toString(), p.getString("lts"));

		// The script holds the gate while it sends its own timing, then hands over a new session.
		assertTrue(bridge.canSendTimingReq());
		bridge.getAppParam("{\"sid\":\"000000000000000004242\",\"PI\":\"5\",\"lts\":\"40\",\"snapshotInstance\":\"3\"}");
		assertEquals("4242", bridge.getSessionId());
		assertEquals("5", bridge.getPageInstance());
		StandInServer.Beacon info = awaitSid("sessionInfo", "000000000000000004242");
		assertEquals("5", info.param("pi"));
		assertEquals("40", info.param("lts"));
		StandInServer.Beacon dump = awaitSid("pagedump", "000000000000000004242");
		assertEquals("5", dump.param("pi"));
		assertEquals("1|1", dump.param("d"));

		// The script sets the page and then starts a session of its own.
		bridge.setPageId(12);
		bridge.setPageInstance(6);
		bridge.setSnapShotInstance(2);
		assertEquals("12", bridge.getPageId());
		assertEquals(6, ObbeBex.getPageInstance());
		assertEquals("2", bridge.getSnapShotInstance());
		bridge.setSessionId("4343");
		assertEquals("4343", bridge.getSessionId());
		StandInServer.Beacon newSession = awaitSid("sessionInfo", "000000000000000004343");
		assertEquals("1", newSession.param("pi"));
		assertEquals("0", newSession.param("pid"));
	}

	@Test
	public void appParamRules() {
		NvApplication app = NvApplication.getApp();
		app.setSessId(BigInteger.valueOf(77));
		NvApplication.setpageInstance(2);
		NvApplication.lts = BigInteger.valueOf(30);
		NvActivityLifeCycleMonitor.act = null;
		WebViewBridge bridge = new WebViewBridge(app, null, null);

		// Same page: the script's snapshot instance is taken; lts only moves forward.
		bridge.getAppParam("{\"sid\":\"000000000000000000077\",\"PI\":\"2\",\"lts\":\"20\",\"snapshotInstance\":\"3\"}");
		assertEquals(3, app.getSnapShotInstance());
		assertEquals(BigInteger.valueOf(30), NvApplication.lts);

		// Another page of the same session: its instance is taken and the snapshot starts again.
		bridge.getAppParam("{\"sid\":\"000000000000000000077\",\"PI\":\"4\",\"lts\":\"35\",\"snapshotInstance\":\"3\"}");
		assertEquals(4, NvApplication.getpageInstance());
		assertEquals(0, app.getSnapShotInstance());
		assertEquals(BigInteger.valueOf(35), NvApplication.lts);
		assertEquals("77", bridge.getSessionId());
	}

	@Test
	public void reactNativeModuleRecordsAndAnswers() throws Exception {
		String config = "{\"pagedump_mode\":1,\"actList\":[{\"activityName\":\"app/checkout\",\"pageId\":7}]}";
		host = new Host(config);
		ReactNativeModule module = new ReactNativeModule(new ReactApplicationContext(host.app));
		// JavaScript asks before the first config has come (a process-fresh module): it is answered
		// then, once, as a bridge callback allows.
		Field cfg = ReactNativeModule.class.getDeclaredField("config");
		cfg.setAccessible(true);
		cfg.set(null, null);
		List<String> configs = new ArrayList<String>();
		module.getConfiguration(args -> configs.add((String) args[0]));
		host.startSession();
		assertEquals(1, configs.size());
		assertTrue(configs.get(0), configs.get(0).contains("\"pageId\":7"));

		List<ReadableMap> infos = new ArrayList<ReadableMap>();
		module.getSessionInfo(args -> infos.add((ReadableMap) args[0]));
		assertEquals(ObbeBex.getSid(), infos.get(0).getString("SID"));
		assertEquals(ObbeBex.getPageInstance(), (int) infos.get(0).getDouble("PI"));
		assertEquals(NvApplication.lts.toString(), infos.get(0).getString("LTS"));

		module.addNvEvent("AddToCart", JavaOnlyMap.of("sku", "A1", "qty", 2));
		host.await("el", "AddToCart|{\"qty\":2.0,\"sku\":\"A1\"}");
		module.setLoginId("abc");
		host.await("el", "LoginID|{\"LoginID\":\"3.Y2Jh\"}");

		module.startTransaction("Checkout", JavaOnlyMap.of("step", "cart"));
		module.endTransaction("Checkout", JavaOnlyMap.of("result", "ok"));
		module.pageNavStart("app/checkout", "Checkout");
		module.pageNavEnd("app/checkout", "Checkout");
		host.await("usertiming", "|Checkout|0|");
		assertEquals("7", host.await("el", "app/checkout").param("pid"));

		// The server's config changes: the next answer's Etag brings it, JavaScript asking again gets
		// it, and the callback already answered is not invoked again.
		host.server.setConfig(config.replace("\"pagedump_mode\":1", "\"pagedump_mode\":2"));
		module.setOrderTotal("42.50");
		host.await("el", "OrderTotal|{\"OrderTotal\":\"42.50\"}");
		List<String> latest = new ArrayList<String>();
		host.waitFor(() -> {
			module.getConfiguration(args -> latest.add((String) args[0]));
			return latest.get(latest.size() - 1).contains("\"pagedump_mode\":2");
		});
		assertEquals(1, configs.size());
	}
}
