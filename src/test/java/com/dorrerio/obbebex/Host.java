package com.dorrerio.obbebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorrerio.obbebex.app.AutoTransactionApi;
import com.dorrerio.obbebex.app.NvActivityLifeCycleMonitor;
import com.dorrerio.obbebex.app.NvApplication;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;
import com.dorrerio.obbebex.service.NvBackGroundService;
import com.dorrerio.obbebex.stubs.StandInServer;
import com.obbebex.api.rum.ObbeBex;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for the library under Robolectric: the stand-in server on the manifest's
 * auth URL, the app's first activity, the background service and its binding.
 */
public class Host {

	public static final String KEY = "demo-api-key";

	/**
	 * The app's first activity: a button, a text field, and ObbeBex.start in onCreate.
	 */
	public static class AppActivity extends Activity {
		public static String apiKey = KEY;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			Button button = new Button(this);
			button.setId(android.R.id.button1);
			button.setText("Buy");
			EditText edit = new EditText(this);
			edit.setId(android.R.id.edit);
			layout.addView(button, new LinearLayout.LayoutParams(400, 200));
			layout.addView(edit, new LinearLayout.LayoutParams(400, 200));
			setContentView(layout);
			ObbeBex.start(this, apiKey);
		}
	}

	public final StandInServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<? extends Activity> controller;
	public NvBackGroundService service;

	public Host(String configJson) throws Exception {
		if (System.getProperty("hostlog") != null)
			org.robolectric.shadows.ShadowLog.stream = System.out;
		resetLibrary();
		server = new StandInServer(KEY, configJson);
		server.start(0);
		// The app's nvAuthUrl setting points the library at the stand-in's port on this machine.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("nvAuthUrl", server.getAuthUrl());
	}

	/**
	 * Creates the activity (which starts the library), the service the library asked for, and
	 * hands the service's binder to the activity's bindService; then shows the activity.
	 */
	public Activity start(Class<? extends Activity> activityClass) {
		controller = Robolectric.buildActivity(activityClass).create();
		service = Robolectric.buildService(NvBackGroundService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NvBackGroundService.class), service.onBind(null));
		controller.start().resume().visible();
		idle();
		return controller.get();
	}

	/**
	 * Starts the app and waits until the session is set up (AppStart sent).
	 */
	public Activity startSession() {
		Activity act = start(AppActivity.class);
		waitFor(() -> server.beacons("el").stream().anyMatch(b -> b.body().contains("AppStart")));
		return act;
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper (where the library's HTTP answers are handled) until cond holds.
	 */
	public void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; the stand-in received " + server.beacons());
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Waits for the first beacon of this op whose body contains text.
	 */
	public StandInServer.Beacon await(String op, String text) {
		waitFor(() -> find(op, text) != null);
		return find(op, text);
	}

	private StandInServer.Beacon find(String op, String text) {
		List<StandInServer.Beacon> list = server.beacons(op);
		for (StandInServer.Beacon b : list)
			if (b.body().contains(text))
				return b;
		return null;
	}

	/**
	 * Runs the main looper until the stand-in has received nothing new for half a second, so no
	 * answer is still on its way.
	 */
	public void settle() {
		int seen = -1;
		long quietSince = 0;
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			int n = server.beacons().size();
			if (n != seen) {
				seen = n;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 500)
				return;
		}
	}

	/**
	 * Lets the answers on their way land first: a late one would carry this session into the next
	 * test.
	 */
	public void stop() {
		settle();
		ObbeBex.stop();
		if (service != null)
			service.onDestroy();
		server.stop();
	}

	/**
	 * The library keeps its state in statics, which outlive a Robolectric test: start each test
	 * from a process-fresh state.
	 */
	static void resetLibrary() throws Exception {
		setStatic(ObbeBex.class, "init", false);
		NvApplication.setEpochtime(-1);
		NvApplication.setSendConfig(true);
		ObbeBexConfigManager.getInstance().setNvConfig(new ObbeBexConfig());
		ObbeBexConfigManager.getInstance().getNvControl().setAccountAuthenticated(false);
		setStatic(NvActivityLifeCycleMonitor.class, "mService", null);
		setStatic(NvActivityLifeCycleMonitor.class, "act", null);
		setStatic(Class.forName("com.dorrerio.obbebex.app.HttpRequestStat"), "instance", null);
		AutoTransactionApi.clearTimer();
		setStatic(AutoTransactionApi.class, "transactionStarted", false);
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
