package com.dorrerio.obbebex.pojo.config;

/**
 * Gson target: field names are the JSON keys.
 */
public class NvActivityConfig {

	String activityName;
	int pageId;
	boolean webviewActivity;
	public String getActivityName() {
		return activityName;
	}
	public int getPageId() {
		return pageId;
	}
	public boolean isWebviewActivity() {
		return webviewActivity;
	}

}
