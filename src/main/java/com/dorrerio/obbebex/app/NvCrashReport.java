package com.dorrerio.obbebex.app;

import android.content.Intent;

import com.dorrerio.obbebex.service.AndroidCrashService;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports uncaught exceptions: the crash data is posted through AndroidCrashService, then the
 * exception goes on to the handler the app had before.
 */
public class NvCrashReport implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	private NvCrashReport(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	/**
	 * true installs the report handler once; false removes it again, giving back the app's own.
	 */
	public static void init(boolean enable) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (enable && !(current instanceof NvCrashReport))
			Thread.setDefaultUncaughtExceptionHandler(new NvCrashReport(current));
		else if (!enable && current instanceof NvCrashReport)
			Thread.setDefaultUncaughtExceptionHandler(((NvCrashReport) current).previous);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			NvApplication app = NvApplication.getApp();
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			String url = ObbeBexConfigManager.getInstance().getConfig().getBeacon_url() + "?s=" + String.format("%021d", app.getSessId())
					+ "&op=crash&pi=" + NvApplication.getpageInstance() + "&pid=" + app.getPageId() + "&lts=" + NvApplication.lts;
			String postData = System.currentTimeMillis() + "|" + thread.getName() + "|" + ex.getClass().getName() + "|" + ex.getMessage() + "|" + trace;
			Intent intent = new Intent(NvApplication.getOrigApp(), AndroidCrashService.class);
			intent.putExtra("url", url);
			intent.putExtra("postData", postData);
			NvApplication.getOrigApp().startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}
}
