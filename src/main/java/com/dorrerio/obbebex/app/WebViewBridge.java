/*
 * Exposes methods to JavaScript running in a WebView so the page and the native app share one set
 * of tracking state, all kept on NvApplication: session id, page id, page instance, snapshot
 * instance and lts. The page reads that state through getNativeAppParam and the getters, and
 * pushes its own through getAppParam and the setters. getAppParam is the main sync path. When the
 * page reports a different session or page instance, it overwrites native state, notifies the
 * background service, restarts the snapshot count and saves a page dump. A new session also queues
 * a session info request.
 */
package com.dorrerio.obbebex.app;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorrerio.obbebex.service.NvBackGroundService;
import com.dorrerio.obbebex.service.NvRequest;
import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;

import org.json.JSONException;

public class WebViewBridge {

	Context mContext;
	WebView webView;
	NvBackGroundService mService;
	private static final String TAG = "WebViewBridge";

	/**
	 * The service may be null, and getAppParam checks it before calling onPageInstanceChange;
	 * canSendTimingReq and the lts branch instead look the service up again through
	 * NvActivityLifeCycleMonitor.
	 */
	WebViewBridge(Context context, WebView wb, NvBackGroundService service) {

		webView = wb;
		mContext = context;
		mService = service;
	}


	/*
	 *  print message print the message 
	 */
	@JavascriptInterface
	public void printMessage(String message){
		System.out.println(message);
		Log.i(TAG,message);
	}

	/*
	 *  getNativeAppParam send the app param to the javascript 
	 */

	@JavascriptInterface
	public String getNativeAppParam(){
		// Builds a flat string map and serializes it with Gson, so every value, numbers included,
		// reaches JavaScript as a string, e.g. "webViewTop":"210". Any exception is logged and
		// null is returned to the page.
		try{
			HashMap<String,String> appParam = new HashMap<String, String>();
			appParam.put("sid",NvApplication.getApp().getSessId()+"");
			appParam.put("pageInstance",NvApplication.getApp().getpageInstance()+"");
			appParam.put("snapshotInstance", NvApplication.getApp().getSnapShotInstance()+""); 
			appParam.put("lts", NvApplication.lts + "");

			int[] webViewLoc = new int[2];
			webView.getLocationOnScreen(webViewLoc);
			appParam.put("webViewLeft", webViewLoc[0] + "");
			appParam.put("webViewTop", webViewLoc[1]+ "");
			appParam.put("webViewHeight", webView.getHeight()+ "");
			appParam.put("webViewWidth", webView.getWidth()+ "");

			return new Gson().toJson(appParam);
		}catch(Exception ex){	
			Log.e(TAG, "getNativeAppParam failed", ex);
		}

		return null;	 
	}


	@JavascriptInterface
	public boolean canSendTimingReq(){
		// Returns true while no background service is registered, so the page may send timing
		// requests before the service exists; after that the service decides.
		NvBackGroundService bgService =	NvActivityLifeCycleMonitor.getService();
		if(bgService == null){
			//it will be  happening only in begining
			Log.e(TAG," it will be  happening only in begining in canSendTimingREquest");
			return true;
		}
		return bgService.canSendTimingReq();
	}

	@SuppressWarnings("unchecked")
	@JavascriptInterface
	public void getAppParam(String jsonAppParam){
		// Values are read as String and parsed below with BigInteger or Integer.parseInt, so the
		// page must send them as JSON strings.
		HashMap<String,String> appParam = new Gson().fromJson(jsonAppParam, HashMap.class);
		boolean isPageNew = false;
		try {
			// session id coming from javascript is zero padded to 21 digits
			int diff = 21 - NvApplication.getApp().getSessId().toString().length();
			String sessionId ="";
			for (int i = 0; i < diff; i++) {
				sessionId = sessionId + "0";
			}
			// A differing sid means a new session: take PI if sent, notify the service, restart
			// snapshot instance at 0, then queue session info and save a page dump.
			if(appParam.get("sid") != null && !(sessionId + NvApplication.getApp().getSessId().toString()).equals(appParam.get("sid"))){
				isPageNew = true;
				NvApplication.getApp().setSessId(new BigInteger(appParam.get("sid")));
				if(appParam.get("PI") != null){
					NvApplication.getApp().setpageInstance(Integer.parseInt(appParam.get("PI")));
				}
				if(mService != null){
					mService.onPageInstanceChange();
				}
				NvApplication.getApp().setSnapShotInstance(0);

				// compareTo(...) != 1 keeps lts from moving backwards: the incoming value replaces
				// it only when equal or greater, e.g. local 500 with incoming 480 keeps 500.
				if (appParam.get("lts") != null && NvApplication.lts.compareTo(new BigInteger(appParam.get("lts"))) != 1){
					NvApplication.lts = new BigInteger(appParam.get("lts"));
				}

				NvSessionInfo info = new NvSessionInfo(NvActivityLifeCycleMonitor.act.getBaseContext());
				NvRequest sessInfoReq = info.sendSessionInfoNow();
				NvCapture.getActivityMonitor().addRequest(sessInfoReq);

				NvPageDump pagedump = new NvPageDump();
				pagedump.savePageDump(NvActivityLifeCycleMonitor.act, null , true);
			} else if(appParam.get("PI") != null && NvApplication.getApp().getpageInstance() != Integer.parseInt(appParam.get("PI"))){
				isPageNew = true;
				NvApplication.getApp().setpageInstance(Integer.parseInt(appParam.get("PI")));
				
				if(mService != null){
					mService.onPageInstanceChange();
				}
				if(appParam.get("sid") != null){
					NvApplication.getApp().setSessId(new BigInteger(appParam.get("sid")));
				}
				NvApplication.getApp().setSnapShotInstance(0);

				if (appParam.get("lts") != null && NvApplication.lts.compareTo(new BigInteger(appParam.get("lts"))) != 1){
					NvApplication.lts = new BigInteger(appParam.get("lts"));
				}
				
				NvPageDump pagedump = new NvPageDump();
				pagedump.savePageDump(NvActivityLifeCycleMonitor.act, null , true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		if(appParam.get("lts") != null){
			if(NvApplication.lts.compareTo(new BigInteger(appParam.get("lts"))) != 1){
				NvApplication.lts = new BigInteger(appParam.get("lts"));
			}
			int newSnapShotInstance;

			// A new page already reset snapshot instance to 0, so the page's snapshotInstance is
			// applied only when no page change was detected.
			if(!isPageNew && appParam.get("snapshotInstance") != null){
				newSnapShotInstance = Integer.parseInt(appParam.get("snapshotInstance"));
				NvApplication.getApp().setSnapShotInstance(newSnapShotInstance);				
			}

			NvBackGroundService bgService =  NvActivityLifeCycleMonitor.getService();
			if(bgService!=null){
				bgService.enableSesssionInfoReq();
			}else{
				Log.e(TAG, "service can't be send");
			}
		}
	}


	/*
	 *  show toast message (testing) purpose
	 */
	@JavascriptInterface
	public void showToast(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}

	/*
	 * returns session id.
	 */
	@JavascriptInterface
	public String getSessionId() {
		return (NvApplication.getApp().getSessId()).toString() ;
	}

	/*
	 * returns page instance.
	 */
	@JavascriptInterface
	public String getPageInstance() {
		return Integer.toString(NvApplication.getApp().getpageInstance()) ;
	}

	/*
	 * returns page id
	 */
	@JavascriptInterface
	public String getPageId() {
		return  Integer.toString(NvApplication.getApp().getPageId());
	}

	/*
	 * returns snapshot instance
	 */
	@JavascriptInterface
	public String getSnapShotInstance() {
		return Integer.toString(NvApplication.getApp().getSnapShotInstance());
	}

	/*
	 * set the session id.
	 */
	@JavascriptInterface
	public void setSessionId(String sesionId) {
		// sesionId must be a decimal integer string; it is parsed before any state is touched.
		BigInteger rsid= new BigInteger(sesionId);
		int n = NvApplication.getApp().getSessId().compareTo(rsid);
		// for new Session 
		if (n != 0)
		{
			NvApplication app = NvApplication.getApp();
			app.setSessId(rsid);
			app.setPageId(0);
			NvApplication.setpageInstance(1);
			app.setSnapShotInstance(-1);
			NvSessionInfo meta = null;
			try {
				meta = new NvSessionInfo(this.mContext);
				meta.sendSessionInfo();	
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * set the page id.
	 */
	@JavascriptInterface
	public void setPageId(int pageId) {
		NvApplication.getApp().setPageId(pageId);
	}

	/*
	 * set the page instance.
	 */
	@JavascriptInterface
	public void setPageInstance(int pageInstance) {
		NvApplication.getApp().setpageInstance(pageInstance);
	}

	/*
	 * set the snapshot instance.
	 */
	@JavascriptInterface
	public void setSnapShotInstance(int SnapShotInstance) {
		NvApplication.getApp().setSnapShotInstance(SnapShotInstance);
	}
}
