/*
 * One watched element for DOMWatcher: its name, a selector whose kind is given by sType (only ID
 * exists) and the page ids it applies to.
 */
package com.dorrerio.obbebex.pojo.config;

import java.util.LinkedList;
import java.util.List;

/**
 * Gson target: field names are the JSON keys.
 */
public class DOMWatcherEntry {

	List<Integer> pageIdList = new LinkedList<>();
	String name;
	String sel;
	public enum DOMWSType{
		ID
	}
	DOMWSType sType;
	public List<Integer> getPageIdList() {
		return pageIdList;
	}
	public String getName() {
		return name;
	}
	public String getSel() {
		return sel;
	}
	public DOMWSType getsType() {
		return sType;
	}

}
