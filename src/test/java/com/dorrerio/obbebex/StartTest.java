package com.dorrerio.obbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorrerio.obbebex.app.NvApplication;
import com.dorrerio.obbebex.app.NvAssets;
import com.dorrerio.obbebex.app.NvCapture;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.pojo.config.NvMetadata;
import com.dorrerio.obbebex.stubs.StandInServer;
import com.obbebex.api.rum.ObbeBex;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * ObbeBex.start against the stand-in server, then pause, resume, stop and the
 * getters; and the session rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Host host;

	@After
	public void tearDown() {
		// apiKey is static, so the wrong key set by one test would otherwise carry into later
		// tests.
		Host.AppActivity.apiKey = Host.KEY;
		host.stop();
	}

	@Test
	public void startAuthenticatesLoadsConfigAndOpensSession() throws Exception {
		host = new Host("{\"pagedump_mode\":1}");
		host.startSession();

		// The first accountAuth body is the API key followed by a newline.
		assertEquals(Host.KEY + "\n", host.server.beacons("accountAuth").get(0).body());
		assertEquals(1, host.server.beacons("config").size());
		assertEquals(1, ObbeBexConfigManager.getInstance().getConfig().getPagedump_mode());
		String etag = host.app.getSharedPreferences("nvTrackerSharedPreference", Context.MODE_PRIVATE).getString("configMD5", "");
		assertEquals("\"" + host.server.configMd5() + "\"", etag);

		StandInServer.Beacon info = host.server.beacons("sessionInfo").get(0);
		// The first sessionInfo goes out before a session exists, so its zero-padded sid is all
		// zeros.
		assertEquals("000000000000000000000", info.param("s"));
		String[] d = info.param("d").split("\\|");
		assertEquals("Android", d[5]);
		assertEquals("1", d[1]); // screen 320x470 is id 1 in NVMetaData.json
		assertEquals("1", d[20]); // geo id of "United States"
		assertEquals("ObbeBexSample", d[22]);
		assertTrue(info.body().contains("\"API\":\"35\""));

		String sid = ObbeBex.getSid();
		assertFalse(sid.equals("0"));
		// Each el beacon starts with the current sid and a pipe.
		assertTrue(host.await("el", "AppStart").body().startsWith(sid + "|"));
		assertTrue(ObbeBexConfigManager.getInstance().getNvControl().isRumEnabled());
		// The ids the server gave the posted device are kept for later session info.
		assertTrue(NvApplication.getApp().getDeviceModelId() > 0);
	}

	@Test
	public void wrongKeyIsRefusedAndNothingIsSent() throws Exception {
		// With a wrong key, authentication fails and RUM stays disabled.
		Host.AppActivity.apiKey = "not-the-key";
		host = new Host("{}");
		host.start(Host.AppActivity.class);
		// Waits for the auth request first; the event is added after it and must not be sent.
		host.waitFor(() -> !host.server.beacons("accountAuth").isEmpty());
		ObbeBex.addNvEvent("Checkout", new HashMap<String, Object>());
		host.settle();
		assertFalse(ObbeBexConfigManager.getInstance().getNvControl().isRumEnabled());
		assertEquals(1, host.server.beacons().size());
		assertEquals("0", ObbeBex.getSid());
	}

	@Test
	public void pauseResumeStopAndGetters() throws Exception {
		host = new Host("{\"pagedump_mode\":2}");
		Activity act = host.startSession();
		assertEquals(NvApplication.getpageInstance(), ObbeBex.getPageInstance());
		assertEquals(NvApplication.getApp().getPageId(), ObbeBex.getPageId());
		assertTrue(ObbeBex.getConfig(), ObbeBex.getConfig().contains("\"pagedump_mode\":2"));

		ObbeBex.pause();
		ObbeBex.addNvEvent("WhilePaused", props());
		ObbeBex.resume();
		ObbeBex.addNvEvent("AfterResume", props());
		host.await("el", "AfterResume");
		// Checked only after AfterResume arrived; an event added while paused is never sent.
		assertNull(find("WhilePaused"));

		String firstSid = ObbeBex.getSid();
		host.settle(); // answers still on their way would give the old sid back
		ObbeBex.stop();
		assertNull(NvCapture.getActivityMonitor());
		assertEquals("0", ObbeBex.getSid());

		// Started again, the library authenticates anew and opens a new session.
		ObbeBex.start(act, Host.KEY);
		// Robolectric does not run the service the restarted library asks for, so the recorded
		// intent is handed to the existing service by hand.
		host.service.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		// A second accountAuth plus a sid other than "0" show the restart authenticated and opened
		// a session.
		host.waitFor(() -> host.server.beacons("accountAuth").size() == 2 && !ObbeBex.getSid().equals("0"));
		assertFalse(firstSid.equals(ObbeBex.getSid()));
		ObbeBex.addNvEvent("AfterRestart", props());
		assertTrue(host.await("el", "AfterRestart").body().startsWith(ObbeBex.getSid() + "|"));
	}

	@Test
	public void changedEtagReloadsConfigAndSameEtagDoesNot() throws Exception {
		host = new Host("{\"pagedump_mode\":1}");
		host.startSession();
		ObbeBex.addNvEvent("SameConfig", props());
		host.await("el", "SameConfig");
		assertEquals(1, host.server.beacons("config").size());

		// An Etag sent in lower case is the same Etag.
		SharedPreferences prefs = host.app.getSharedPreferences("nvTrackerSharedPreference", Context.MODE_PRIVATE);
		// Lowercasing the stored Etag must still match the server's, so the config count stays at
		// 1.
		prefs.edit().putString("configMD5", prefs.getString("configMD5", "").toLowerCase()).commit();
		ObbeBex.addNvEvent("LowerCaseEtag", props());
		host.await("el", "LowerCaseEtag");
		host.settle();
		assertEquals(1, host.server.beacons("config").size());

		host.server.setConfig("{\"pagedump_mode\":2}");
		ObbeBex.addNvEvent("ConfigChanged", props());
		host.waitFor(() -> ObbeBexConfigManager.getInstance().getConfig().getPagedump_mode() == 2);
		assertEquals(2, host.server.beacons("config").size());
	}

	@Test
	public void newSidFromServerRestartsPageInstances() throws Exception {
		host = new Host("{}");
		host.startSession();
		// Two more activities after the first raise the page instance from 1 to 3.
		Robolectric.buildActivity(Host.AppActivity.class).setup();
		Robolectric.buildActivity(Host.AppActivity.class).setup();
		host.idle();
		assertEquals(3, NvApplication.getpageInstance());

		String oldSid = ObbeBex.getSid();
		host.server.expireSession(oldSid);
		ObbeBex.addNvEvent("AfterExpiry", props());
		host.waitFor(() -> !ObbeBex.getSid().equals(oldSid));
		// A new sid restarts page instances at 1 and resets the snapshot instance to -1.
		assertEquals(1, NvApplication.getpageInstance());
		assertEquals(-1, NvApplication.getApp().getSnapShotInstance());
		host.waitFor(() -> host.server.beacons("sessionInfo").size() == 2);
	}

	/** A city with no line of its own takes its country's blank-city line. */
	@Test
	public void locationIdOfUnlistedCityIsItsCountrysBlankCityLine() throws Exception {
		host = new Host("{}");
		NvMetadata md = new NvMetadata(NvAssets.getMetaData());
		assertEquals(132, md.getLocationId(host.app, -1, "India", "Pune"));
	}

	private static Map<String, Object> props() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("k", "v");
		return m;
	}

	/**
	 * Looks up without waiting and returns null when no el beacon holds the text, so a test can
	 * assert an event was never sent.
	 */
	private StandInServer.Beacon find(String text) {
		for (StandInServer.Beacon b : host.server.beacons("el"))
			if (b.body().contains(text))
				return b;
		return null;
	}
}
