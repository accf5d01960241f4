package com.dorrerio.obbebex.pojo.config;

/**
 * Gson target: field names are the JSON keys.
 */
public class WebViewHandling {

	boolean enable;
	String nvTag;
	public boolean isEnable() {
		return enable;
	}
	public String getNvTag() {
		return nvTag;
	}

}
