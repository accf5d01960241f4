package com.dorrerio.obbebex.pojo.config;

/**
 * Gson target: field names are the JSON keys.
 */
public class UserActionDetail {

	String ID;
	int pageId;
	public String getID() {
		return ID;
	}
	public int getPageId() {
		return pageId;
	}

}
