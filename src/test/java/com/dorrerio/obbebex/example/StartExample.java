package com.dorrerio.obbebex.example;

import com.dorrerio.obbebex.Host;
import com.dorrerio.obbebex.stubs.StandInServer;
import com.obbebex.api.rum.ObbeBex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start as an app runs it: its first activity calls ObbeBex.start(this, key); Robolectric
 * is the Android host and the stand-in server in stubs/ is the monitoring server. Prints what the
 * stand-in received. -Dkey=... starts with another API key (a wrong key is refused).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		Host.AppActivity.apiKey = System.getProperty("key", Host.KEY);
		Host host = new Host("{\"pagedump_mode\":1,\"actList\":[{\"activityName\":\"AppActivity\",\"pageId\":3}]}");
		host.start(Host.AppActivity.class);
		host.waitFor(() -> !host.server.beacons("accountAuth").isEmpty());
		if (Host.AppActivity.apiKey.equals(Host.KEY))
			host.await("el", "AppStart");
		// Give the library a moment to send anything else it would.
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			host.idle();
			Thread.sleep(50);
		}
		System.out.println("==== The stand-in server received:");
		for (StandInServer.Beacon b : host.server.beacons())
			System.out.println(b.op + "  " + b.query + "\n    " + b.body().replace("\n", "\n    "));
		System.out.println("==== sid " + ObbeBex.getSid() + ", page " + ObbeBex.getPageId() + ", instance " + ObbeBex.getPageInstance());
		host.stop();
	}
}
