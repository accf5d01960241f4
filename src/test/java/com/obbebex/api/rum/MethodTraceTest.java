package com.obbebex.api.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrerio.obbebex.Host;
import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Method trace lines go out on op=methodTiming, a full 4 KB buffer on the next tick of
 * ObbeBex's 5 s timer, a partly filled one once the ticks add up to 60 s.
 */
@RunWith(RobolectricTestRunner.class)
public class MethodTraceTest {

	Host host;

	@After
	public void tearDown() {
		if (host != null)
			host.stop();
	}

	/** The body's lines for this method id, each checked against the trace line form. */
	static String[] lines(String body, int id) {
		String thread = Pattern.quote(Thread.currentThread().getName());
		StringBuilder kept = new StringBuilder();
		for (String line : body.split("\n"))
			if (line.contains("|" + id + "|")) {
				assertTrue(line, line.matches("(0 |1)\\|" + id + "\\|\\d+\\|" + thread));
				kept.append(line).append('\n');
			}
		return kept.toString().split("\n");
	}

	@Test
	public void fullBufferIsSent() throws Exception {
		host = new Host("{}");
		host.startSession();
		for (int i = 0; i < 250; i++) {
			ObbeBex.methodStartApi(41);
			ObbeBex.methodEndApi(41);
		}
		String body = host.await("methodTiming", "|41|").body();
		int bytes = body.getBytes().length;
		assertTrue("" + bytes, bytes >= 4096 && bytes < 4096 + 100);
		String[] sent = lines(body, 41);
		assertTrue(sent[0].startsWith("0 |41|") && sent[1].startsWith("1|41|"));
	}

	@Test
	public void partBufferIsSentAfterAMinute() throws Exception {
		host = new Host("{}");
		host.startSession();
		ObbeBex.methodStartApi(42);
		ObbeBex.methodEndApi(42);
		// Eleven 5 s ticks have passed without a full buffer: the next one sends what is held.
		ObbeBex.lastQueueFlushTime = 55000;
		assertEquals(2, lines(host.await("methodTiming", "|42|").body(), 42).length);
	}

	@Test
	public void bufferIsHandedOverAt4096Bytes() {
		if (ObbeBex.dispatchTimer != null) {
			// No dispatcher may take the handed-over buffer while it is looked at.
			ObbeBex.dispatchTimer.cancel();
			ObbeBex.dispatchTimer = null;
		}
		ObbeBex.usedBuffer.clear();
		ObbeBex.dataCollection = new StringBuffer();
		StringBuffer filling = ObbeBex.dataCollection;
		// Bytes are counted, not chars: "é" is two bytes.
		ObbeBex.dataWriteToBuffer(new String(new char[4092]).replace('\0', 'x') + "é\n");
		assertEquals(4095, filling.toString().getBytes().length);
		assertEquals(0, ObbeBex.usedBuffer.size());
		ObbeBex.dataWriteToBuffer("\n");
		assertEquals(1, ObbeBex.usedBuffer.size());
		assertEquals(4096, ObbeBex.usedBuffer.get(0).toString().getBytes().length);
		assertNotSame(filling, ObbeBex.dataCollection);
		assertEquals(0, ObbeBex.dataCollection.length());
		ObbeBex.usedBuffer.clear();
	}

	@Test
	public void threadRecordsAgainOnceNestingPastMaxDepthUnwinds() throws Exception {
		host = new Host("{}");
		host.startSession();
		ObbeBex.threadDepth = new ConcurrentHashMap<String, Integer>();
		int max = ObbeBexConfig.maxInstrumentationStackDepth;
		for (int i = 0; i <= max; i++)
			ObbeBex.methodStartApi(43);
		// The innermost start went past the maximum and was not recorded; its end is not either.
		assertNull(ObbeBex.methodEndApi(43));
		for (int i = 0; i < max; i++)
			assertNotNull(ObbeBex.methodEndApi(43));
		assertNotNull(ObbeBex.methodStartApi(44));
	}

	@Test
	public void serverConfigWithInstrumentationOffStopsTracing() throws Exception {
		host = new Host("{\"instrumentationFlag\":0}");
		host.startSession();
		assertNull(ObbeBex.methodStartApi(45));
	}

	@Test
	public void endHookBeforeAnyConfigWasLoadedDoesNotThrow() {
		// As in a new process whose first hook is an end.
		ObbeBex.nvcm = null;
		ObbeBex.nvconfig = null;
		ObbeBex.methodEndApi(48);
	}

	@Test
	public void bufferQueuedBehindABeaconInFlightKeepsItsLines() throws Exception {
		host = new Host("{}");
		host.startSession();
		// This beacon's answer waits for the main looper, so the flushed buffer queues behind it.
		ObbeBex.sendData(new StringBuffer("0 |46|0|main\n"));
		ObbeBex.methodStartApi(47);
		ObbeBex.methodEndApi(47);
		ObbeBex.lastQueueFlushTime = 55000;
		for (int i = 0; i < 1000 && ObbeBex.lastQueueFlushTime != 0; i++)
			Thread.sleep(20);
		assertEquals(2, lines(host.await("methodTiming", "|47|").body(), 47).length);
	}
}
