package com.dorrerio.obbebex.pojo.config;

import java.util.LinkedList;
import java.util.List;

/**
 * Gson target: field names are the JSON keys. Disabled, mode 0 and an empty view list by default.
 */
public class AutoTxnViewsConfig {

	boolean enable;
	int mode;
	List<UserActionDetail> viewId = new LinkedList<>();
	public boolean isEnable() {
		return enable;
	}
	public int getMode() {
		return mode;
	}
	public List<UserActionDetail> getViewId() {
		return viewId;
	}

}
