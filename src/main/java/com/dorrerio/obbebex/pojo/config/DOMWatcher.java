package com.dorrerio.obbebex.pojo.config;

import java.util.LinkedList;
import java.util.List;

/**
 * Gson target: field names are the JSON keys. Disabled with an empty entry list by default.
 */
public class DOMWatcher {

	boolean enable;
	List<DOMWatcherEntry> domWList = new LinkedList<>();
	public boolean getEnable() {
		return enable;
	}
	public List<DOMWatcherEntry> getDomWList() {
		return domWList;
	}

}
