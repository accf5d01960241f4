package com.dorrerio.obbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorrerio.obbebex.stubs.StandInServer;
import com.obbebex.api.rum.ObbeBex;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the library captures by itself once ObbeBex.start has run.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	/** A later page of the app: a button that counts its clicks, two text fields. */
	public static class Page extends Activity {
		/**
		 * Static, so the count is shared by every Page instance and survives between tests; the
		 * test that counts clicks resets it first.
		 */
		static int clicks;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			Button button = new Button(this);
			button.setId(android.R.id.button1);
			button.setText("Buy");
			// The listener counts real clicks, so a test can compare what the view received with
			// what the library recorded.
			button.setOnClickListener(v -> clicks++);
			// 400 by 200 pixels, so the touch helpers' offset of 100, 100 from the button's corner
			// always lands inside it.
			layout.addView(button, new LinearLayout.LayoutParams(400, 200));
			EditText edit = new EditText(this);
			edit.setId(android.R.id.edit);
			EditText other = new EditText(this);
			other.setId(android.R.id.text1);
			layout.addView(edit);
			layout.addView(other);
			setContentView(layout);
		}
	}

	/**
	 * newActivityStartsPage expects the page opened by nextPage to carry page id 7 from this
	 * entry.
	 */
	static final String PAGES = "\"actList\":[{\"activityName\":\"$Page\",\"pageId\":7}]";

	Host host;
	Activity act;

	void start(String config) throws Exception {
		// Wraps the fragment into an object: start("") gives "{}", and
		// start("\"pagedump_mode\":1") gives {"pagedump_mode":1}.
		host = new Host("{" + config + "}");
		act = host.startSession();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Opens a new page: its first record flushes the batches of the page before. */
	ActivityController<Page> nextPage() {
		// Creates, starts, resumes and shows the page, in that order, so the library sees a
		// complete page start.
		return Robolectric.buildActivity(Page.class).create().start().resume().visible();
	}

	/** Every record line received on this op. */
	List<String> records(String op) {
		// One beacon body can hold several records, one per line, so every body is split before
		// lines are matched.
		List<String> lines = new ArrayList<>();
		for (StandInServer.Beacon b : host.server.beacons(op))
			for (String l : b.body().split("\n"))
				lines.add(l);
		return lines;
	}

	/** Event types (field 5) of the user action records on the button, in order. */
	List<String> buttonActions() {
		List<String> types = new ArrayList<>();
		for (String l : records("useraction"))
			if (l.contains("|android:id/button1|-4|Buy|Button|"))
				types.add(l.split("\\|")[5]);
		return types;
	}

	void touch(int action, long down, long at) {
		View b = act.findViewById(android.R.id.button1);
		// Screen coordinates of the button's corner; the event is placed 100 pixels right of and
		// below it.
		int[] l = new int[2];
		b.getLocationOnScreen(l);
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state; callers
		// pass their own times, so a gesture's timing is set by these values.
		act.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, at, action, l[0] + 100, l[1] + 100, 0));
	}

	void advance(long ms) {
		// Runs every main looper task due within ms and moves Robolectric's clock forward by the
		// same amount.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void tap() {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t);
		// The up comes 50 ms after the down on the event clock.
		touch(MotionEvent.ACTION_UP, t, t + 50);
		// Lets delayed work posted by this gesture run, so the next gesture is not read as part of
		// it.
		advance(1000);
	}

	void longPress() {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t);
		// Advances the looper by 800 ms while the finger is down, matching the 800 ms between the
		// down and up event times; this is recorded as type 3.
		advance(800);
		touch(MotionEvent.ACTION_UP, t, t + 800);
		advance(1000);
	}

	/** Two taps 100 ms apart on the gesture clock, pauseMs apart in real time. */
	void doubleTap(long pauseMs) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t);
		touch(MotionEvent.ACTION_UP, t, t + 50);
		// Real time passes here but looper time does not, while the event times stay 100 ms apart:
		// the first up is at t+50 and the second down at t+150.
		Thread.sleep(pauseMs);
		touch(MotionEvent.ACTION_DOWN, t + 150, t + 150);
		touch(MotionEvent.ACTION_UP, t + 150, t + 200);
		advance(1000);
	}

	@Test
	public void lifecycleEventsGiveMarks() throws Exception {
		start(PAGES);
		// The first Page runs its whole lifecycle down to destroy; the second nextPage then
		// carries those marks out.
		nextPage().pause().stop().destroy();
		nextPage();
		host.await("usertiming", "_Act_DESTROY");
		List<String> marks = new ArrayList<>();
		for (String l : records("usertiming"))
			if (l.contains("CaptureTest%24Page"))
				marks.add(l.split("\\|")[5] + "|" + l.split("\\|")[6]);
		// Only the first six marks are compared: the six lifecycle steps in order, each with 1 in
		// field 6.
		assertEquals("[_Act_CREATE|1, _Act_START|1, _Act_RESUME|1, _Act_PAUSE|1, _Act_STOP|1, _Act_DESTROY|1]", marks.subList(0, 6).toString());
	}

	@Test
	public void newActivityStartsPage() throws Exception {
		start(PAGES);
		nextPage();
		StandInServer.Beacon b = host.await("el", "CaptureTest$Page");
		// The page id 7 from PAGES and page instance 2 appear both as the body's |7|2| pair and as
		// the pid and pi parameters.
		assertTrue(b.body(), b.body().contains("|7|2|") && b.body().contains("PageStart"));
		assertEquals("2", b.param("pi"));
		assertEquals("7", b.param("pid"));
	}

	@Test
	public void touchesGiveUserActions() throws Exception {
		start("\"pagedump_mode\":1");
		tap();
		// Waits for a page dump under pagedump_mode 1 before the next gestures.
		host.await("pagedump", "");
		longPress();
		doubleTap(0);
		nextPage();
		// Awaiting the double tap record (4) makes sure the flushed batch has arrived before the
		// list is read.
		host.await("useraction", "|4|android:id/button1|");
		// Click, long press and double tap, in the order performed.
		assertEquals("[2, 3, 4]", buttonActions().toString());
	}

	@Test
	public void uaFilterDropsListedEventOnListedView() throws Exception {
		// With this entry the tap's click is dropped and the long press kept, leaving only 3.
		start("\"ua\":{\"filter\":[{\"id\":\"android:id/button1\",\"pageid\":-1}]}");
		tap();
		longPress();
		nextPage();
		host.await("useraction", "|3|android:id/button1|");
		assertEquals("[3]", buttonActions().toString());
	}

	/** A check box without a resource id, tapped while an id filter applies: recorded as UnKnown, of type CheckBox. */
	@Test
	public void uaFilterKeepsTapOnCheckBoxWithoutId() throws Exception {
		start("\"ua\":{\"filter\":[{\"id\":\"android:id/button1\",\"pageid\":-1}]}");
		CheckBox box = new CheckBox(act);
		box.setText("Gift");
		((ViewGroup) act.findViewById(android.R.id.button1).getParent()).addView(box, new LinearLayout.LayoutParams(400, 200));
		// Lets the box be laid out so getLocationOnScreen returns its real place.
		host.idle();
		int[] l = new int[2];
		box.getLocationOnScreen(l);
		long t = SystemClock.uptimeMillis();
		act.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, l[0] + 100, l[1] + 100, 0));
		act.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, l[0] + 100, l[1] + 100, 0));
		nextPage();
		// The id filter does not drop it: the record has "UnKnown" in the id place, "Gift" as its
		// label and CheckBox as its type, with click code 2.
		host.await("useraction", "|2|UnKnown|-4|Gift|CheckBox|");
	}

	@Test
	public void uaRegexFilterDropsListedEventOnMatchingView() throws Exception {
		// "button1$" matches the end of android:id/button1, so this gives the same result as the
		// plain id filter.
		start("\"ua\":{\"filter\":[{\"id_regex\":\"button1$\",\"pageid\":-1}]}");
		tap();
		longPress();
		nextPage();
		host.await("useraction", "|3|android:id/button1|");
		assertEquals("[3]", buttonActions().toString());
	}

	@Test
	public void doubleTapReplacesClickOnlyWithin500ms() throws Exception {
		start("");
		// Trace: with a 600 ms real pause the first tap stays a click (2) and the second tap still
		// gives 4; with no pause the pair gives only 4, so the list is [2, 4, 4].
		doubleTap(600);
		doubleTap(0);
		nextPage();
		host.await("useraction", "|4|android:id/button1|");
		assertEquals("[2, 4, 4]", buttonActions().toString());
	}

	/**
	 * Dark pixels in the row of the button's lower edge. Robolectric's default (legacy) canvas
	 * draws a rectangle as its outline, so a blacked-out view shows as a dark frame.
	 */
	int darkOnButtonEdge(byte[] jpeg) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
		View b = act.findViewById(android.R.id.button1);
		int[] l = new int[2];
		// Window coordinates, because the dump covers the window: pageDumpGzippedInMode2 checks
		// that its width equals the decor view's.
		b.getLocationInWindow(l);
		int dark = 0;
		for (int x = 0; x < img.getWidth(); x++)
			if ((img.getRGB(x, l[1] + b.getHeight()) & 0xff) < 0x80)
				dark++;
		return dark;
	}

	@Test
	public void screenshotsBlackOutSensitiveViews() throws Exception {
		start("\"pagedump_mode\":1");
		ObbeBex.markSensitive(android.R.id.button1);
		// The two captures bracket the unmark call; the assertions expect the first dump blacked
		// out and the second not.
		ObbeBex.captureScreen(act, "marked");
		ObbeBex.unmarkSensitive(android.R.id.button1);
		ObbeBex.captureScreen(act, "unmarked");
		host.waitFor(() -> host.server.beacons("pagedump").size() == 2);
		List<StandInServer.Beacon> dumps = host.server.beacons("pagedump");
		// The d parameter pairs the mode with a second field that runs 0, then 1, over the two
		// captures.
		assertEquals("1|0", dumps.get(0).param("d"));
		assertEquals("1|1", dumps.get(1).param("d"));
		// More than 200 dark pixels on a row crossing a 400-pixel-wide button shows the outline
		// drawn over the blacked-out view.
		assertTrue(darkOnButtonEdge(dumps.get(0).body) > 200);
		assertEquals(0, darkOnButtonEdge(dumps.get(1).body));
	}

	@Test
	public void pageDumpNoneWhileDisabled() throws Exception {
		start("");
		ObbeBex.captureScreen(act, "off");
		nextPage();
		// Waiting for the next page's record, then idling, gives any dump time to arrive before
		// the check that none did.
		host.await("el", "CaptureTest$Page");
		host.idle();
		assertTrue(host.server.beacons("pagedump").isEmpty());
	}

	@Test
	public void pageDumpGzippedInMode2() throws Exception {
		start("\"pagedump_mode\":2");
		ObbeBex.captureScreen(act, "zipped");
		StandInServer.Beacon b = host.await("pagedump", "");
		assertEquals("2|0", b.param("d"));
		// In mode 2 the body is gzip data and must be inflated before it decodes as an image.
		BufferedImage img = ImageIO.read(new GZIPInputStream(new ByteArrayInputStream(b.body)));
		assertEquals(act.getWindow().getDecorView().getWidth(), img.getWidth());
	}

	@Test
	public void orientationChangeGivesDumpAndUserAction() throws Exception {
		start("\"pagedump_mode\":1");
		RuntimeEnvironment.setQualifiers("+land");
		// Changing the qualifiers alone does not notify anything; the app's callback is what the
		// library sees.
		host.app.onConfigurationChanged(host.app.getResources().getConfiguration());
		host.await("pagedump", "");
		nextPage();
		// Orientation records use type 7 with null element fields, zero geometry and LANDSCAPE as
		// the value.
		host.await("useraction", "|7|null|-1|null|null||0|0|0|0|LANDSCAPE|");
	}

	@Test
	public void leavingFieldSendsChange() throws Exception {
		start(PAGES);
		Page page = nextPage().get();
		EditText edit = page.findViewById(android.R.id.edit);
		assertTrue(edit.requestFocus());
		edit.setText("hello");
		// Moving focus to the other field is what ends the edit; the recorded change (6) carries
		// the text "hello".
		assertTrue(page.findViewById(android.R.id.text1).requestFocus());
		nextPage();
		host.await("useraction", "|6|android:id/edit|-1|hello|EditText|");
	}

	@Test
	public void screenLeftAndReturnedToRecordsTapAndEditOnce() throws Exception {
		start(PAGES);
		ActivityController<Page> a = nextPage();
		a.pause();
		ActivityController<Page> b = nextPage();
		a.stop();
		b.pause();
		// Page a goes behind page b and then returns to the front, while b is torn down.
		a.restart().resume();
		b.stop().destroy();
		// Later gestures must target the page that came back, not the session's first activity.
		act = a.get();
		// Static count, reset so only this test's tap is counted.
		Page.clicks = 0;
		tap();
		EditText edit = act.findViewById(android.R.id.edit);
		assertTrue(edit.requestFocus());
		edit.setText("name");
		assertTrue(act.findViewById(android.R.id.text1).requestFocus());
		nextPage();
		host.await("useraction", "|6|android:id/edit|-1|name|EditText|");
		// Lets any late work finish, so a duplicate record would already be counted.
		host.settle();
		assertEquals(1, Page.clicks);
		// One click reached the listener and exactly one CLICK record was sent; returning to the
		// page does not double it.
		assertEquals("[2]", buttonActions().toString());
		// The field change is also recorded exactly once.
		assertEquals(1, records("useraction").stream().filter(l -> l.contains("|6|android:id/edit|-1|name|")).count());
	}
}
