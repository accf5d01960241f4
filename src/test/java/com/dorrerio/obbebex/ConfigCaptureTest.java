package com.dorrerio.obbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorrerio.obbebex.app.AutoTransactionApi;
import com.dorrerio.obbebex.app.NvApplication;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;
import com.dorrerio.obbebex.service.AndroidCrashService;
import com.google.gson.Gson;
import com.obbebex.api.rum.NvAction;
import com.obbebex.api.rum.NvOKHttpInterceptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Capture switched on by the config the stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigCaptureTest {

	Host host;
	final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(appHandler);
		if (host != null)
			host.stop();
	}

	/** Custom metrics: the second run of digits in the EditText (match index 1) on pause; index 2, another page's metric and an invalid pattern give nothing. */
	@Test
	public void customMetricOnPause() throws Exception {
		host = new Host("{\"cmList\":[" + metric(6, 0, -1).replace("\\\\d+", "(") + "," + metric(8, 2, -1) + "," + metric(9, 0, 99) + "," + metric(7, 1, -1) + "]}");
		Activity act = host.startSession();
		((EditText) act.findViewById(android.R.id.edit)).setText("order 12 of 34");
		host.controller.pause();
		host.await("el", "|customMetrics|7|34|0.0||");
		assertEquals(1, host.server.beacons("el").stream().filter(b -> b.body().contains("customMetrics")).count());
	}

	static String metric(int id, int groupIndex, int pageId) {
		return "{\"cmID\":" + id + ",\"type\":\"number\",\"viewId\":\"android:id/edit\",\"valueMatchPattern\":\"\\\\d+\",\"groupIndex\":" + groupIndex + ",\"pageId\":" + pageId + "}";
	}

	/** Auto transactions: a tap on the button opens Host$AppActivity_button1; the tick after a layout change ends it. */
	@Test
	public void autoTransactionOnTap() throws Exception {
		host = new Host("{\"autoTxn\":{\"enable\":true,\"mode\":0,\"viewId\":[]}}");
		Activity act = host.startSession();
		Button button = act.findViewById(android.R.id.button1);
		int[] xy = new int[2];
		button.getLocationOnScreen(xy);
		long t = SystemClock.uptimeMillis();
		act.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + 10, xy[1] + 10, 0));
		act.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[0] + 10, xy[1] + 10, 0));
		host.idle();
		Thread.sleep(1500);
		assertNotNull(NvAction.getActivePageNavigationTxn()); // open until something follows the tap
		relayout(act);
		host.waitFor(() -> NvAction.getActivePageNavigationTxn() == null);
		// The timing records go out in one batch when a record of the next page arrives.
		host.controller.pause();
		Robolectric.buildActivity(Host.AppActivity.class).setup();
		String body = host.await("usertiming", "|Host$AppActivity_button1|").body();
		// Type 0 (transaction), a duration, and the data "{}" the tick ends it with.
		assertTrue(body, body.matches("(?s).*\\|Host\\$AppActivity_button1\\|0\\|\\d+\\|%7B%7D\\|.*"));
	}

	static final String AUTO_TXN = "{\"autoTxn\":{\"enable\":true,\"mode\":0,\"viewId\":[]},\"monConfig\":{\"ndHeader\":\"X-Nd\"}}";

	/** Taps the button; down is the press's time on the gesture clock. */
	static void tap(Activity act, long down) {
		int[] xy = new int[2];
		act.findViewById(android.R.id.button1).getLocationOnScreen(xy);
		act.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0] + 10, xy[1] + 10, 0));
		act.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, xy[0] + 10, xy[1] + 10, 0));
	}

	/** A layout change: the page hides its text field, laid out on the next frame. */
	static void relayout(Activity act) {
		act.findViewById(android.R.id.edit).setVisibility(View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void get(String url) throws IOException {
		new okhttp3.OkHttpClient.Builder().addInterceptor(new NvOKHttpInterceptor()).build().newCall(new okhttp3.Request.Builder().url(url).build()).execute().close();
	}

	/** Auto transactions: a second tap while the first one's transaction is open ends that one; both reach op=usertiming. */
	@Test
	public void autoTransactionEndedByNextTap() throws Exception {
		host = new Host(AUTO_TXN);
		Activity act = host.startSession();
		long t = SystemClock.uptimeMillis();
		tap(act, t);
		tap(act, t + 1000);
		relayout(act);
		host.waitFor(() -> NvAction.getActivePageNavigationTxn() == null);
		host.controller.pause();
		Robolectric.buildActivity(Host.AppActivity.class).setup();
		String line = String.format("%021d|", NvApplication.getApp().getSessId()) + ".*\\|Host\\$AppActivity_button1\\|0\\|.*";
		host.waitFor(() -> host.server.beacons("usertiming").stream().flatMap(b -> Arrays.stream(b.body().split("\n"))).filter(l -> l.matches(line)).count() == 2);
	}

	/** Auto transactions: a layout change while the transaction's request is in flight leaves it open; the tick after the response ends it. */
	@Test
	public void autoTransactionWaitsForItsRequest() throws Exception {
		host = new Host(AUTO_TXN);
		Activity act = host.startSession();
		tap(act, SystemClock.uptimeMillis());
		try (ServerSocket web = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread call = new Thread(() -> {
				try {
					get("http://127.0.0.1:" + web.getLocalPort() + "/cart");
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			call.start();
			try (Socket s = web.accept()) {
				relayout(act);
				Thread.sleep(1500);
				assertNotNull(NvAction.getActivePageNavigationTxn());
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
				call.join();
			}
		}
		host.waitFor(() -> NvAction.getActivePageNavigationTxn() == null);
	}

	/** Auto transactions: a request of the transaction that fails still lets the tick end it. */
	@Test
	public void autoTransactionEndsAfterFailedRequest() throws Exception {
		host = new Host(AUTO_TXN);
		Activity act = host.startSession();
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		tap(act, SystemClock.uptimeMillis());
		try {
			get("http://127.0.0.1:" + closed.getLocalPort() + "/cart");
		} catch (IOException expected) {
		}
		host.waitFor(() -> NvAction.getActivePageNavigationTxn() == null);
	}

	/** The auto transaction filter: mode 0 keeps only listed views (all when none is listed), mode 1 drops the listed ones (all when none is listed). */
	@Test
	public void autoTransactionViewFilter() throws Exception {
		String listed = "[{\"ID\":\"android:id/button1\",\"pageId\":-1},{\"ID\":\"android:id/edit\",\"pageId\":5}]";
		setConfig("{\"autoTxn\":{\"mode\":0,\"viewId\":" + listed + "}}");
		assertTrue(AutoTransactionApi.checkUAFilter("android:id/button1", "A"));
		assertFalse(AutoTransactionApi.checkUAFilter("android:id/edit", "A"));
		setConfig("{\"autoTxn\":{\"mode\":1,\"viewId\":" + listed + "}}");
		assertFalse(AutoTransactionApi.checkUAFilter("android:id/button1", "A"));
		assertTrue(AutoTransactionApi.checkUAFilter("android:id/edit", "A"));
		setConfig("{\"autoTxn\":{\"mode\":0}}");
		assertTrue(AutoTransactionApi.checkUAFilter("android:id/edit", "A"));
		setConfig("{\"autoTxn\":{\"mode\":1}}");
		assertFalse(AutoTransactionApi.checkUAFilter("android:id/edit", "A"));
	}

	static void setConfig(String json) {
		ObbeBexConfigManager.getInstance().setNvConfig(new Gson().fromJson(json, ObbeBexConfig.class));
	}

	/** Device stats: every second the service's timer samples the device; the RESOURCES record (9) carries the battery level. */
	@Test
	public void deviceStatsOnTimer() throws Exception {
		String config = "{\"deviceStats\":{\"enable\":true,\"queueFlushTime\":1000,\"resourcesTime\":1000}}";
		host = new Host(config);
		// The service reads its intervals when it is built, before it fetches the config: here the
		// config is in force already, as one applied by an earlier session of this process is.
		setConfig(config);
		host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 77));
		host.startSession();
		String body = host.await("useraction", "|9|").body();
		assertTrue(body, body.contains(",77.0,") && body.contains("[\"Battarylevel,RAMavailable,RAMTotal,RAMUsed,ROMavailable,ROMTotal,ROMUsed,CPUFrequency,NetworkRecivedbytes,NetworkTransmitBytes,WifiSignalStrength,WifiLinkSpeed,CPUusedPercentage\", \""));
	}

	/** Crash reports: an uncaught exception is posted on op=crash through AndroidCrashService, and the app's own handler still gets it. */
	@Test
	public void crashReport() throws Exception {
		Throwable[] seen = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((th, ex) -> seen[0] = ex);
		host = new Host("{\"crashConfig\":{\"flag\":true}}");
		host.startSession();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		crashing.start();
		crashing.join();
		assertEquals("boom", seen[0].getMessage());
		Intent started;
		do
			started = shadowOf(host.app).getNextStartedService();
		while (!started.getComponent().getClassName().equals(AndroidCrashService.class.getName()));
		Robolectric.buildIntentService(AndroidCrashService.class, started).handleIntent();
		host.await("crash", "|worker|java.lang.IllegalStateException|boom|java.lang.IllegalStateException: boom");
	}
}
