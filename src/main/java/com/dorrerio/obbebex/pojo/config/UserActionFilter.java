package com.dorrerio.obbebex.pojo.config;

import java.util.regex.Pattern;

public class UserActionFilter {

	String id;
	String id_regex;
	int pageid;
	String[] UserActionevents = null;
	public enum EventType{
		CLICK
	}
	
	// Compiled from id_regex, which Gson sets without the setter; kept out of the config's JSON.
	transient Pattern pattern = null;
	
	 /**
	  * The event list starts as the single entry "CLICK" and is replaced wholesale by
	  * setUserActionevents.
	  */
	 public UserActionFilter(){
		UserActionevents = new String[1];
		UserActionevents[0] =  EventType.CLICK.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId_regex() {
		return id_regex;
	}

	/**
	 * An invalid or null regex leaves no pattern, so the filter matches no view.
	 */
	public void setId_regex(String id_regex) {
		this.id_regex = id_regex;
		try{
			pattern = Pattern.compile(id_regex);
		}catch(Exception e){
			pattern = null;
			System.out.println("Invalid id_regex - " + id_regex);
		}

	}

	public int getPageid() {
		return pageid;
	}

	public void setPageid(int pageid) {
		this.pageid = pageid;
	}

	public String[] getUserActionevents() {
		return UserActionevents;
	}

	public void setUserActionevents(String[] userActionevents) {
		this.UserActionevents = userActionevents;
	}
	
	public Pattern getPattern(){
		if (pattern == null && id_regex != null)
			setId_regex(id_regex);
		return this.pattern;
	}
}
