/*
 * Holds the settings for capturing user actions: whether capture is enabled (true by default),
 * clubThreshold (15 by default), the event type, whose only value is CLICK, and the list of
 * UserActionFilter entries, all read and written through plain getters and setters.
 */
package com.dorrerio.obbebex.pojo.config;

import java.util.List;

public class UserActionConfig {

	boolean enabled = true;
	int clubThreshold = 15;
	public enum EventType{
		CLICK
	}
	EventType type;
	List<UserActionFilter> filter;
	public boolean isEnable() {
		return enabled;
	}
	public void setEnable(boolean enabled) {
		this.enabled = enabled;
	}
	public int getClubThreshold() {
		return clubThreshold;
	}
	public void setClubThreshold(int clubThreshold) {
		this.clubThreshold = clubThreshold;
	}
	public EventType getType() {
		return type;
	}
	public void setType(EventType type) {
		this.type = type;
	}
	public List<UserActionFilter> getFilter() {
		return filter;
	}
	public void setFilter(List<UserActionFilter> filter) {
		this.filter = filter;
	}

}
