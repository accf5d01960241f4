package com.obbebex.api.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorrerio.obbebex.Host;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;

import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The API calls an app makes after ObbeBex.start, checked on what the stand-in
 * server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

	/**
	 * Rebuilt for every test in setUp and stopped in tearDown.
	 */
	Host host;
	/**
	 * The activity startSession returns; apiUserAction looks up its button.
	 */
	Activity act;

	@Before
	public void setUp() throws Exception {
		// Page ids: AppActivity 3, Cart 6, shop/Cart 7. pageNavigation depends on two entries
		// matching the same url.
		host = new Host("{\"pagedump_mode\":1,\"actList\":[{\"activityName\":\"AppActivity\",\"pageId\":3},"
				+ "{\"activityName\":\"Cart\",\"pageId\":6},{\"activityName\":\"shop/Cart\",\"pageId\":7}]}");
		// The service takes clubThreshold from the config it finds when it is created (one applied
		// earlier in the process); one record a batch sends user actions and timings at once.
		ObbeBexConfigManager.getInstance().getConfig().getUa().setClubThreshold(1);
		act = host.startSession();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The one record of this op whose body contains text, as a line. */
	String record(String op, String text) {
		// host.await blocks until a beacon of this op matches the text; the first body line
		// holding the text is returned.
		for (String line : host.await(op, text).body().split("\n"))
			if (line.contains(text))
				return line;
		// Reached when the body matched but no single line holds the text, for example when the
		// text spans a newline.
		throw new AssertionError(text);
	}

	String head() {
		// Session id 42, page 3 and instance 1 give "42|3|1|".
		return ObbeBex.getSid() + "|" + ObbeBex.getPageId() + "|" + ObbeBex.getPageInstance() + "|";
	}

	@Test
	public void customEvents() {
		// Taken before the call, so the record's prefix must match the page state at that moment.
		String head = head();
		ObbeBex.addNvEvent("AddToCart", Collections.<String, Object>singletonMap("item", "shoe"));
		assertTrue(record("el", "|AddToCart|").matches(Pattern.quote(head) + "\\d+\\|AddToCart\\|\\{\"item\":\"shoe\"\\}"));
		StringBuffer login = new StringBuffer("abc");
		ObbeBex.setLoginId("user", login);
		// The login value is not sent as given; the test pins its exact encoded form.
		assertTrue(record("el", "|LoginID|").endsWith("|LoginID|{\"user\":\"3.Y2Jh\"}"));
		ObbeBex.setOrderTotal("12.50");
		assertTrue(record("el", "|OrderTotal|").endsWith("|OrderTotal|{\"OrderTotal\":\"12.50\"}"));
		ObbeBex.setStoreInfo(12, "A7", 3);
		// The second and third arguments trade places: 12, "A7", 3 is sent as 12|3|A7.
		assertTrue(record("el", "|StoreInfo|").endsWith("|StoreInfo|{\"StoreInfo\":\"12|3|A7\"}"));

		HttpRequestInfo call = new HttpRequestInfo();
		call.setUrl("http://shop.test/api/items");
		call.setMethod("GET");
		call.setStatuscode(200);
		ObbeBex.addHttpRequest(call);
		String d = host.await("xhrdata", "shop.test").param("d");
		// HTTP records end with the store values set above.
		assertTrue(d, d.endsWith("|12|3"));
	}

	@Test
	public void pageNavigation() throws Exception {
		int instance = ObbeBex.getPageInstance();
		ObbeBex.pageNavStart("app://shop/Cart", "cart");
		// The sleep makes field 7 of the page start record, the elapsed time, at least 40.
		Thread.sleep(40);
		ObbeBex.pageNavEnd("app://shop/Cart", "cart");
		// "Cart" and "shop/Cart" both end the url: the last entry wins.
		assertEquals(7, ObbeBex.getPageId());
		assertEquals(instance + 1, ObbeBex.getPageInstance());
		String pageStart = record("el", "app://shop/Cart");
		assertTrue(pageStart, pageStart.startsWith(ObbeBex.getSid() + "|7|" + (instance + 1) + "|"));
		long elapsed = Long.parseLong(pageStart.split("\\|")[7]);
		assertTrue(pageStart, elapsed >= 40 && elapsed < 10000);
		// With pagedump_mode 1, a page dump also goes out, tagged with the new page id.
		host.waitFor(() -> host.server.beacons("pagedump").stream().anyMatch(b -> "7".equals(b.param("pid"))));
	}

	@Test
	public void pageNavigationUnmatched() {
		ObbeBex.pageNavStart("app://shop/Cart", "cart");
		ObbeBex.pageNavEnd("app://shop/Pay", "pay");
		// An end whose url differs from the start matches no page, so the page id becomes -1.
		assertEquals(-1, ObbeBex.getPageId());
		assertTrue(record("el", "app://shop/Pay").endsWith("|app://shop/Pay|-1|-1\"}"));
	}

	@Test
	public void transactionsAndMarks() throws Exception {
		NvAction txn = ObbeBex.startTransaction("checkout", "payment");
		// The transaction stays the active navigation transaction until it ends.
		assertSame(txn, NvAction.getActivePageNavigationTxn());
		Thread.sleep(50);
		txn.endTransaction("{\"items\":2}");
		assertNull(NvAction.getActivePageNavigationTxn());
		// sid|page id|page instance|channel|time|name|type|duration|data|FF1|FFS1
		String[] f = record("usertiming", "|checkout|").split("\\|", -1);
		assertEquals(ObbeBex.getPageInstance() + "", f[2]);
		assertEquals(NvAction.ActionType.TRANSACTION.ordinal() + "", f[6]);
		assertTrue(f[7], Long.parseLong(f[7]) >= 50);
		// The data field is URL-encoded, so {"items":2} arrives as %7B%22items%22%3A2%7D.
		assertEquals("%7B%22items%22%3A2%7D", f[8]);

		ObbeBex.setMark("cartShown");
		assertTrue(record("usertiming", "|cartShown|").contains("|cartShown|" + NvAction.ActionType.MARK.ordinal() + "|0|"));

		NvAction timing = ObbeBex.captureTimingRequest("search", "{}");
		Thread.sleep(20);
		timing.endTransaction("{}");
		String[] s = record("usertiming", "|search|").split("\\|", -1);
		assertEquals(NvAction.ActionType.ACTION.ordinal() + "", s[6]);
		assertTrue(s[7], Long.parseLong(s[7]) >= 20);
	}

	@Test
	public void openTransactionEndsWhenTheActivityPauses() {
		ObbeBex.startTransaction("browse", "{}");
		// Pausing the activity ends the open transaction and sends its record.
		host.controller.pause();
		assertNull(NvAction.getActivePageNavigationTxn());
		assertTrue(record("usertiming", "|browse|").contains("|browse|0|"));
	}

	@Test
	public void apiUserAction() {
		ObbeBex.addUserAction(act, act.findViewById(android.R.id.button1), "promo", "spring");
		// ...|event type|id|id type|element name|element type|sub type|x|y|w|h|value|...
		String ua = record("useraction", "promo:spring");
		// The value field joins the last two arguments as "promo:spring"; 400 and 200 are the
		// width and height.
		assertTrue(ua, ua.contains("|8|android:id/button1|-1|Buy|Button||0|0|400|200|promo:spring|"));
	}
}
