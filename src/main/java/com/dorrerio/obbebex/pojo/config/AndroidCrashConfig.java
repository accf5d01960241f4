package com.dorrerio.obbebex.pojo.config;

/**
 * Gson target: field names are the JSON keys.
 */
public class AndroidCrashConfig {

	boolean flag;
	public boolean getFlag() {
		return flag;
	}

}
