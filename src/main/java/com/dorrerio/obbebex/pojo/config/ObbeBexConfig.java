/*
 * Holds the agent's settings: server URLs, page dump mode, log level, per-activity entries, custom
 * metrics and blacklisted ids. It also holds nested configs for user actions, HTTP monitoring,
 * crashes, errors, device stats, auto transactions and WebView handling. The constructor gives
 * every list and nested config a fresh default, so getters return non-null objects unless a setter
 * replaces them with null. URL fields start null.
 */
package com.dorrerio.obbebex.pojo.config;

import java.util.LinkedList;
import java.util.List;

public class ObbeBexConfig {

	/**
	 * Set to 2 by the constructor; it is public and has no accessors, so callers read and write it
	 * directly.
	 */
	public int instrumentationFlag;

	String ver = "1.1";

	String beacon_url=null;
	String config_url=null;
	String site_domain=null;

	String pagedump_url=null;

	List<NvActivityConfig> actList;

	UserActionConfig ua;

	DOMWatcher domW = new DOMWatcher();

	/**
	 * Neither field is set by the constructor, so both start at 0, the same value as
	 * PAGEDUMP_DISABLE for pagedump_mode.
	 */
	int pagedump_mode;
	int log_level;
	public  static final int PAGEDUMP_DISABLE = 0;
	public  static final int PAGEDUMP_NORMAL = 1;
	public  static final int PAGEDUMP_COMPRESSED = 2;

	/**
	 * The constructor turns the location pop-up off and the backlog queue on; isEnabledBacklog and
	 * setEnabledBacklog work on enableBackLogQueue.
	 */
	boolean enableLocationPopUp,enableBackLogQueue;
	
	public static final String DOMAIN = "google.com";

	/**
	 * HTTPMONITOR_MODE holds the same value as HTTPMONITOR_MODE_WHITELIST.
	 */
	public static final String HTTPMONITOR_MODE = "whitelist";

	public static final String HTTPMONITOR_MODE_WHITELIST = "whitelist";

	public static final String HTTPMONITOR_MODE_BLACKLIST = "blacklist";

	
	HttpRequestMonitorConfig monConfig;
	ErrorTracing ErrorTracing;
	AndroidCrashConfig crashConfig;

	boolean autoEnabled; 

	List<CustomMetric> cmList;
	AutoTxnViewsConfig autoTxn;   

	public NvDeviceStats getDeviceStats() {
		return deviceStats;
	}

	public void setDeviceStats(NvDeviceStats deviceStats) {
		this.deviceStats = deviceStats;
	}

	/**
	 * Declared after its accessors, which Java allows; the constructor assigns it.
	 */
	NvDeviceStats deviceStats; 

	WebViewHandling webHandling;
	
	/**
	 * Static and mutable, so every instance sees one shared value, and replacing the config object
	 * does not reset it.
	 */
	public static int maxInstrumentationStackDepth = 100;

	public static String CAV_RUM_SERVICE_AUTH_URL = "";
	
	/**
	 * Each call builds its own lists and nested objects, so two configs share no mutable state
	 * except the static fields.
	 */
	public ObbeBexConfig(){
		actList = new LinkedList<NvActivityConfig>();
		cmList = new LinkedList<CustomMetric>();
		blIdList = new LinkedList<NvBlackListId>();
		ua = new UserActionConfig();
		monConfig = new HttpRequestMonitorConfig();
		crashConfig = new AndroidCrashConfig();
		webHandling = new WebViewHandling();
		deviceStats = new NvDeviceStats();
		autoTxn = new AutoTxnViewsConfig();
		ErrorTracing = new ErrorTracing();
		enableLocationPopUp = false;
		enableBackLogQueue = true;
		instrumentationFlag = 2;
	}

	public UserActionConfig getUa() {
		return ua;
	}

	public void setUa(UserActionConfig ua) {
		this.ua = ua;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getBeacon_url() {
		return beacon_url;
	}

	public void setBeacon_url(String beacon_url) {
		this.beacon_url = beacon_url;
	}

	public DOMWatcher getDomW() {
		return domW;
	}

	public void setDomW(DOMWatcher domW) {
		this.domW = domW;
	}

	public String getSite_domain() {
		return site_domain;
	}

	public void setSite_domain(String site_domain) {
		this.site_domain = site_domain;
	}

	public String getPagedump_url() {
		return pagedump_url;
	}

	public void setPagedump_url(String pagedump_url) {
		this.pagedump_url = pagedump_url;
	}

	public int getPagedump_mode() {
		return pagedump_mode;
	}

	public void setPagedump_mode(int pagedump_mode) {
		this.pagedump_mode = pagedump_mode;
	}
	public int getLog_level() {
		return log_level;
	}

	public void setLog_level(int log_level) {
		this.log_level = log_level;
	}

	public List<CustomMetric> getCmList() {
		return cmList;
	}

	public void setCmList(List<CustomMetric> cmList) {
		this.cmList = cmList;
	}

	public List<NvBlackListId> getBlIdList() {
		return blIdList;
	}

	public void setBlIdList(List<NvBlackListId> blIdList) {
		this.blIdList = blIdList;
	}

	public List<NvActivityConfig> getActList() {
		return actList;
	}

	public void setActList(List<NvActivityConfig> actList) {
		this.actList = actList;
	}

	/**
	 * Declared after its accessors and assigned in the constructor as an empty LinkedList.
	 */
	List<NvBlackListId> blIdList;

	public HttpRequestMonitorConfig getMonConfig() {
		return monConfig;
	}

	public AndroidCrashConfig getCrashConfig() {
		return crashConfig;
	}

	public void setCrashConfig(AndroidCrashConfig crashConfig) {
		this.crashConfig = crashConfig;
	}

	public void setMonConfig(HttpRequestMonitorConfig monConfig) {
		this.monConfig = monConfig;
	}

	/**
	 * The error config field is named ErrorTracing, the same as its type; these two accessors read
	 * and replace it.
	 */
	public ErrorTracing getErrorConfig() {
		return ErrorTracing;
	}

	public void setErrorConfig(ErrorTracing errorConfig) {
		this.ErrorTracing = errorConfig;
	}

	public String getConfig_url() {
		return config_url;
	}

	public void setConfig_url(String config_url) {
		this.config_url = config_url;
	}

	public boolean isAutoEnabled() {
		return autoEnabled;
	}

	public void setAutoEnabled(boolean autoEnabled) {
		this.autoEnabled = autoEnabled;
	}

	public AutoTxnViewsConfig getAutoTxn() {
		return autoTxn;
	}

	public void setAutoTxn(AutoTxnViewsConfig autoTxn) {
		this.autoTxn = autoTxn;
	}

	public WebViewHandling getWebHandling() {
		return webHandling;
	}

	public void setWebHandling(WebViewHandling webHandling) {
		this.webHandling = webHandling;
	}

	public boolean isEnableLocationPopUp() {
		return enableLocationPopUp;
	}

	public void setEnableLocationPopUp(boolean enableLocationPopUp) {
		this.enableLocationPopUp = enableLocationPopUp;
	}
	
	public boolean isEnabledBacklog(){
		return enableBackLogQueue;
	}
	public void setEnabledBacklog(boolean backlog){
		this.enableBackLogQueue = backlog;
	}
}
