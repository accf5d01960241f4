/*
 * Holds process-wide session, page, device and screen state for the library, mostly in static
 * fields read and written through getters and setters, so every instance shares it. onCreate
 * registers the instance as both app and origApp and resets the session counters. A configuration
 * change with a tracked activity saves a page dump and records an orientation change, and
 * termination stops capture. A few values (keys, connection type, OS version, carrier, application
 * ids) are instance fields and belong only to the object that set them, normally the one getApp()
 * returns.
 */
package com.dorrerio.obbebex.app;

import android.app.Application;
import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;

import com.dorrerio.obbebex.service.NvRequest;

import java.math.BigInteger;

public class NvApplication extends Application {

	/**
	 * Set to 0 by _init until a session id is assigned.
	 */
	private static BigInteger sessId;
	/**
	 * -1 until a page is set; the auto-transaction view filter compares its entries' page ids with
	 * it.
	 */
	private static int pageId;
	private static int pageInstance;
	private static int snapShotInstance;
	/**
	 * Both set to this in onCreate; null before it runs.
	 */
	private static NvApplication app;
	private static Application origApp;
	private static int lastPageDumpId;
	private static int channelId;
	private static long lastPageDumpTS;

	private static String platform;

	private String apiKey;
	private String authKey;
	/**
	 * -1 after _init until assigned.
	 */
	public static BigInteger lts;
	private static int screenWidth;
	private static int screenHeight;
	private static int webViewLeft;
	private static int webViewTop;
	private static int webViewHeight;
	private static int webViewWidth;
	/**
	 * These ids and times start at -1 and keep it until their setters run.
	 */
	private static long epochtime = -1;
	private static int browserid = -1;
	private static int  geoId= -1;
	private static int  locationId= -1;	
	private static int  accesstype= -1;
	private static boolean sendConfig = true;	
	private static long viewloadtime = -1;
    private static  String actName;	
	private static int storeId = -1;
	private static String associateId = "";
	private static int terminalId = -1;	
	/**
	 * Read and written only through the static accessors below.
	 */
	private static boolean isSessionActive = false;
	private static boolean createSessionOnResume = false;

	/**
	 * Instance fields, unlike most others here.
	 */
	private int connectionTypeId = -1;
	private String mobileOSVersion = "";
	private int mobileCarrierId = -1;
	/**
	 * Static though their setters are instance methods, so a set on any instance changes the
	 * shared value.
	 */
	private static int deviceManufactureId = -1;
	private static int deviceModelId = -1;
	private int applicationId = -1;
	private int  applicationVersionId = -1;
	
	/**
	 * Static references, so the last WebView and View passed in stay reachable from any code in
	 * the process.
	 */
	private static WebView webView = null;
	private static View	view;	
	/**
	 * Public and also reachable through accessors; _init resets it to 0.
	 */
	public static int lastPageInstance;
	public static int nvCounter =0;
	public static long pageStartTime = -1;
	private static long appStartTimeInMsec = System.currentTimeMillis(); //App start time in millisecond
	/**
	 * -1 until set.
	 */
	private static long timeTakenInAppStart = -1;
	/**
	 * Callers must pair each increment with a decrement for the depth to come back to 0.
	 */
	static int methInstrumentationDepth = 0;
	
	/**
	 * Static, shared by all instances although its accessors are instance methods.
	 */
	private static int transactionCounter = 0;

	public static int getWebViewTop() {
		return webViewTop;
	}

	public static void setWebViewTop(int webViewTop) {
		NvApplication.webViewTop = webViewTop;
	}

	public static boolean isSessionActive() {

		return isSessionActive;
	}
	
	public static void setSessionActive(boolean isSessionActive) {

		NvApplication.isSessionActive = isSessionActive;
	}
	
	public static boolean isCreateSessionOnResume() {
		return createSessionOnResume;
	}
	
	public static void setCreateSessionOnResume(boolean createSessionOnResume) {
		NvApplication.createSessionOnResume=createSessionOnResume;
	}
	
	public static int getWebViewLeft() {
		return webViewLeft;
	}
	
	public static void setWebViewLeft(int webViewLeft) {
		NvApplication.webViewLeft = webViewLeft;
	}
	
	public static int getWebViewHeight() {
		return webViewHeight;
	}
	
	public static void setWebViewHeight(int webViewHeight) {
		NvApplication.webViewHeight = webViewHeight;
	}
	
	public static void setStoreId(int storeId) {
		NvApplication.storeId = storeId;
	}
	
	public static int getStoreId() {
		return storeId;
	}
	
	public static void setAssociateId(String associateId) {
		NvApplication.associateId = associateId;
	}
	
	public static String getAssociateId() {
		return associateId;
	}

	public static void setTerminalId(int terminalId) {
		NvApplication.terminalId = terminalId;
	}
	
	public static int getTerminalId() {
		return terminalId;
	}

	public static int getWebViewWidth() {
		return webViewWidth;
	}
	
	public static void setWebViewWidth(int webViewWidth) {
		NvApplication.webViewWidth = webViewWidth;
	}
	
	@Override
	public void onCreate() {
		System.out.println("Create function called");
		super.onCreate();
		// The statics are set after super.onCreate and before _init, so getApp() returns this
		// object once onCreate has run.
		setApp(this);
		setOrigApp(this);
		_init(this);
		
	}

	@Override
	public void onTerminate() {
		NvCapture.stopCapture(this);
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Runs only when an activity is tracked; the page dump is saved before the orientation
		// change is recorded.
		if (NvActivityLifeCycleMonitor.act != null) {
			new NvPageDump().savePageDump(NvActivityLifeCycleMonitor.act, null,
					true);
			(new NvUserAction()).orientationChange(NvRequest.ReqData.UAEVENTTYPE.ORIENTATIONCHANGE);
		}
	}

	/**
	 * Resets only the session and page counters; all other fields keep their declared initial
	 * values.
	 */
	public void _init(Application app) {
		sessId = new BigInteger("0");
		lts = new BigInteger("-1");
		pageId = -1;
		pageInstance = 0;
		snapShotInstance = -1; // incremented before use, so snapshot Id starts from 0
		channelId = 0;
		lastPageInstance = 0;
	}

	public BigInteger getSessId() {
		return sessId;
	}

	/**
	 * Writes the static field, so the new id is seen through every instance.
	 */
	public void setSessId(BigInteger sessId) {
		NvApplication.sessId = sessId;
	}

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		NvApplication.pageId = pageId;
	}

	public static int getpageInstance() {
		return pageInstance;
	}

	public static void setpageInstance(int pageInstance) {
		NvApplication.pageInstance = pageInstance;
	}

	public int getLastPageDumpId() {
		return lastPageDumpId;
	}

	public void setLastPageDumpId(int lastPageDumpId) {
		NvApplication.lastPageDumpId = lastPageDumpId;
	}

	public long getLastPageDumpTS() {
		return lastPageDumpTS;
	}

	public void setLastPageDumpTS(long lastPageDumpTS) {
		NvApplication.lastPageDumpTS = lastPageDumpTS;
	}

	public static int getChannelId() {
		return channelId;
	}

	public static void setChannelId(int channelId) {
		NvApplication.channelId = channelId;
	}

	/**
	 * pageInstance starts at 0 after _init, so the first call gives 1.
	 */
	public void incrementPageInstance() {
		pageInstance++;
	}

	public int getSnapShotInstance() {
		return snapShotInstance;
	}

	public  void incrementSnapShotInstance() {
		snapShotInstance++;
	}

	public void setSnapShotInstance(int snapShotInstance) {
		NvApplication.snapShotInstance = snapShotInstance;
	}

	/**
	 * Null until onCreate has run.
	 */
	public static NvApplication getApp() {
		return app;
	}

	public static Application getOrigApp() {
		return origApp;
	}

	public void setApp(NvApplication app) {
		NvApplication.app = app;
	}

	public void setOrigApp(Application app) {
		NvApplication.origApp = app;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		NvApplication.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		NvApplication.screenHeight = screenHeight;
	}

	public static long getEpochtime() {
		return epochtime;
	}

	public static void setEpochtime(long epochtime) {
		NvApplication.epochtime = epochtime;
	}
	
	public static long getViewloadtime() {
		return viewloadtime ;
	}

	public static void setViewloadtime(long val) {
		viewloadtime = val;
	}
	
	public static String getActName() {
		return actName;
	}

	public static void setActName(String name) {
		actName = name;
	}	
	
	public WebView getWebView() {
		return webView;
	}
	
	public void setWebView(WebView view) {
		NvApplication.webView = view;
	}	

	public static View getView() {
		return NvApplication.view;
	}
	
	public static void setView(View v) {
		NvApplication.view = v;
	}
	
	
	public static boolean isSendConfig() {
		return sendConfig;
	}
	
	public static void setSendConfig(boolean sendConfig) {
		NvApplication.sendConfig=sendConfig;
	}
	
	public int getConnectionTypeId() {
		return connectionTypeId;
	}

	public void setConnectionTypeId(int connectionTypeId) {
		this.connectionTypeId = connectionTypeId;
	}

	public String getMobileOSVersion() {
		return mobileOSVersion;
	}

	public void setMobileOSVersion(String mobileOSVersion) {
		this.mobileOSVersion = mobileOSVersion;
	}

	public int getMobileCarrierId() {
		return mobileCarrierId;
	}

	public void setMobileCarrierId(int mobileCarrierId) {
		this.mobileCarrierId = mobileCarrierId;
	}
	
	public static String getPlatform() {
		return platform;
	}

	public static void setPlatform(String plate) {
		platform = plate;
	}

	public int getDeviceManufactureId() {
		return deviceManufactureId;
	}
	
	public void setDeviceManufactureId(int id) {
		deviceManufactureId = id;
	}

	public int getDeviceModelId() {
		return deviceModelId;
	}
	
	public void setDeviceModelId(int id) {
		deviceModelId = id;
	}

	public int getApplicationId() {
		return applicationId;
	}
	
	public void setApplicationId(int id) {
		applicationId = id;
	}

	public int getApplicationVersionId() {
		return applicationVersionId;
	}

	public void setApplicationVersionId(int id) {
		applicationVersionId = id;
	}

	public int getBrowserid() {
		return browserid;
	}
	public void setBrowserid(int val) {
		browserid = val;
	}
	
	public int getGeoId() {
		return geoId;
	}
	public void setGeoId(int val) {
		geoId = val;
	}
	
	public int getLocationId() {
		return locationId;
	}
	public void setLocationId(int val) {
		locationId = val;
	}
	
	public int getAccesstype() {
		return accesstype;
	}
	
	public void setAccesstype(int val) {
		accesstype = val;
	}
	
	public int getTransactionCounter() {
		return transactionCounter;
	}
	
	public void setTransactionCounter(int val) {
		transactionCounter  = val;
	}
	
	public static int getMethInstrumentationDepth() {
		return methInstrumentationDepth;
	}
	
	public static void incrementMethInstrumentationDepth() {
		methInstrumentationDepth++;
	}
		
	public static void decrementMethInstrumentationDepth() {
		methInstrumentationDepth--;
	}
		
	public static int getLastPageInstance() {
		return lastPageInstance;
	}
	
	public static void setLastPageInstance(int val) {
		lastPageInstance = val;
	}
	public static long getPageStartTime() {
		return pageStartTime;
	}

	public static void setPageStartTime(long pageStartTime) {
		NvApplication.pageStartTime = pageStartTime;
	}
	/**
	 * Holds the class-load time unless the setter replaces it.
	 */
	public static long getAppStartTimeInMsec() {
		return appStartTimeInMsec;
	}
	public static void setAppStartTimeInMsec(long timeInMsec) {
		NvApplication.appStartTimeInMsec = timeInMsec;
	}

	public static long getTimeTakenInAppStart() {
		return timeTakenInAppStart;
	}
	public static void setTimeTakenInAppStart(long timeTakenInAppStart) {
		NvApplication.timeTakenInAppStart = timeTakenInAppStart;
	}
}
