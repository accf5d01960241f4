/*
 * Keeps one static activity monitor: init creates and registers it only when none exists, and
 * stopCapture unregisters and clears it, so a later init registers a fresh one.
 */
package com.dorrerio.obbebex.app;

import android.app.Activity;
import android.app.Application;

/**
 * Starts and stops the automatic capture: one activity monitor registered with the Application.
 */
public class NvCapture {

	private static NvActivityLifeCycleMonitor activityMonitor = null;

	public static void init(Activity activity, Application app) {
		if (activityMonitor == null) {
			activityMonitor = new NvActivityLifeCycleMonitor();
			app.registerActivityLifecycleCallbacks(activityMonitor);
		}
	}

	public static void stopCapture(Application app) {
		if (activityMonitor != null) {
			app.unregisterActivityLifecycleCallbacks(activityMonitor);
			activityMonitor = null;
		}
	}

	/**
	 * Null before init and after stopCapture; NvMonStat checks for that, while NvPageDump calls it
	 * directly.
	 */
	public static NvActivityLifeCycleMonitor getActivityMonitor() {
		return activityMonitor;
	}
}
