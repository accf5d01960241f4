/*
 * Feeds the capture pipeline. Custom events are wrapped in an NvRequest carrying the current
 * session, page and page instance, then queued on NvCapture's activity monitor. User actions and
 * screenshots are delegated to NvUserAction and NvPageDump, and view ids are added to or removed
 * from the monitor's blackout list. navPageHandling resolves the page id, logs PageStart and
 * captures the screen.
 */
package com.obbebex.api.rum;

import android.app.Activity;
import android.view.View;

import com.dorrerio.obbebex.app.NvActivityLifeCycleMonitor;
import com.dorrerio.obbebex.app.NvApplication;
import com.dorrerio.obbebex.app.ObbeBexConfigManager;
import com.dorrerio.obbebex.app.NvCapture;
import com.dorrerio.obbebex.app.NvPageDump;
import com.dorrerio.obbebex.app.NvUserAction;
import com.dorrerio.obbebex.pojo.config.NvActivityConfig;
import com.dorrerio.obbebex.service.NvRequest;

import java.util.Iterator;
import java.util.Map;

public class NvAPIRum {
	protected void addNvEvent(String evName, Map<String, Object> map) {

		NvRequest nvreq = new NvRequest();
		NvRequest.ReqData.EventRequest req = new NvRequest.ReqData.EventRequest();
		nvreq.setReqCode(NvRequest.REQCODE.APIEVENT);
		nvreq.setReqData(req);


		req.setEvName(evName);
		req.setSessionId(NvApplication.getApp().getSessId());
		req.setPageId(NvApplication.getApp().getPageId());
		req.setTimestamp(System.currentTimeMillis());
		req.setPageInstance(NvApplication.getApp().getpageInstance());
		req.setProp(map);

		NvCapture.getActivityMonitor().addRequest(nvreq);
	}

	protected void addUserAction(Activity activity, View view, String actionCategory, String actionValue) {
		NvUserAction nv = new NvUserAction();
		nv.logUserAction(activity, view, actionCategory, actionValue);
	}

	protected void captureScreen(Activity activity, String pageName) {
		NvPageDump nv = new NvPageDump();
		nv.savePageDump(activity, pageName, true);
	}

	protected void navPageHandling(long viewLoadTime,  String actName, String pageName) {
		NvApplication app = NvApplication.getApp();
		// Reset first so an activity matching no configured entry ends up with page id -1.
		app.setPageId(-1);

		boolean isHybridActivity = false;
		for (Iterator<NvActivityConfig> iterator = ObbeBexConfigManager.getInstance().getConfig().getActList().iterator(); iterator.hasNext();) {
            
            NvActivityConfig act = iterator.next();
            // Matching by suffix does not stop at the first non-webview match, so a later matching
            // entry overwrites an earlier page id. A webview match breaks out but keeps any id
            // already set.
            if(actName.endsWith(act.getActivityName())) {
                if (act.isWebviewActivity()) {
                    isHybridActivity = true;
                    break;
                }
                app.setPageId(act.getPageId());
            }
        }
		// Webview activities keep the current page instance instead of starting a new one.
		if(!isHybridActivity) {
            app.incrementPageInstance();
        }
		app.setSnapShotInstance(-1);
		NvApplication.getApp().setActName(actName);
		NvApplication.getApp().setViewloadtime(viewLoadTime);
		NvUserAction nv = new NvUserAction();
		nv.logEventRequest("PageStart");
		// Uses the activity held statically by NvActivityLifeCycleMonitor rather than one passed
		// in.
		captureScreen(NvActivityLifeCycleMonitor.act, pageName);
	}
	
	public void markSensitive (int viewid) {
		NvCapture.getActivityMonitor().addToBlackoutList(viewid);
	}
	
	public void unmarkSensitive (int viewid) {
		NvCapture.getActivityMonitor().removeFromBlackoutList(viewid);
	}
}
