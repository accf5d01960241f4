package com.dorrerio.obbebex.pojo.config;

/**
 * Gson target: field names are the JSON keys. Both intervals are in milliseconds and default to
 * 60000; the service's timer period is their highest common factor.
 */
public class NvDeviceStats {

	boolean enable;
	long queueFlushTime = 60000;
	long resourcesTime = 60000;
	public boolean getEnable() {
		return enable;
	}
	public long getQueueFlushTime() {
		return queueFlushTime;
	}
	public long getResourcesTime() {
		return resourcesTime;
	}

}
