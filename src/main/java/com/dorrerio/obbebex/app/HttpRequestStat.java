package com.dorrerio.obbebex.app;

/**
 * Counts the Apache HttpClient requests and responses seen by the interceptors since the last
 * report.
 */
class HttpRequestStat {

	private static HttpRequestStat instance = null;

	boolean dataUpdated = false;
	private int requestCount = 0;
	private int responseCount = 0;

	static synchronized HttpRequestStat getInstance() {
		if (instance == null)
			instance = new HttpRequestStat();
		return instance;
	}

	synchronized void incrementRequestCountInstance() {
		requestCount++;
	}

	synchronized void incrementResponseCountInstance() {
		responseCount++;
		dataUpdated = true;
	}

	/**
	 * "requests|responses" counted since the last call, which starts the counts again.
	 */
	synchronized String takeStats() {
		String stats = requestCount + "|" + responseCount;
		requestCount = 0;
		responseCount = 0;
		return stats;
	}
}
