/*
 * Holds one HTTP request's details (URL, method, status, timing, bytes, headers, payloads,
 * correlation id) in mutable fields with getters and setters. A static helper picks the leading
 * field out of an underscore-separated flow path instance string. A new instance starts as a GET
 * with status 200, status text OK and a start time stamped at construction.
 */
package com.obbebex.api.rum;

import java.util.List;

public class HttpRequestInfo {
	String url;
	int    statuscode;
	String correlationId;
	String statusText = "OK";

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStatuscode() {
		return statuscode;
	}

	public void setStatuscode(int statuscode) {
		this.statuscode = statuscode;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public long getBytetransferred() {
		return bytetransferred;
	}

	public void setBytetransferred(long bytetransferred) {
		this.bytetransferred = bytetransferred;
	}

	public long getResponsetime() {
		return responsetime;
	}

	public void setResponsetime(long responsetime) {
		this.responsetime = responsetime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getFlowPathInstance() {
		return flowPathInstance;
	}

	public void setFlowPathInstance(String flowPathInstance) {
		this.flowPathInstance = flowPathInstance;
	}

	public int getExceptionCount() {
		return exceptionCount;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public void setExceptionCount(int exceptionCount) {
		this.exceptionCount = exceptionCount;
	}

	public List<String> getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(List<String> responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public String getRequestPayload() {
		return requestPayload;
	}

	public void setRequestPayload(String requestPayload) {
		this.requestPayload = requestPayload;
	}

	public String getResponsePayload() {
		return responsePayload;
	}

	public void setResponsePayload(String responsePayload) {
		this.responsePayload = responsePayload;
	}

	String method;
	long bytetransferred=0;
	/**
	 * Stays -1 until a caller sets it.
	 */
	long responsetime=-1;
	/**
	 * The constructor overwrites this -1, since field initializers run before the constructor
	 * body.
	 */
	long startTime=-1;
	String flowPathInstance = "-1";
	int exceptionCount = 0;
	List<String> responseHeaders;
	String requestPayload = null;
	String responsePayload  = null;
	
	/**
	 * The start time is taken here, so it reflects when the object was created, not when setters
	 * run later.
	 */
	public HttpRequestInfo() {
		statuscode = 200;
		method = "GET";
		startTime = System.currentTimeMillis();
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	// Returns the first "_"-separated field, or "" for null, malformed or excluded values
	public static String processingFlowPathInstance(String str) {
		String[] list;
		int sessid=-1;
		int pid=-1;

		try{
			if(str == null){
				return "";
			}

			// Needs at least four fields: index 3 is read as sessid and index 2 as pid. For
			// example, "abc_x_9_0" gives sessid 0 and pid 9 and returns "", while "abc_x_5_7"
			// returns "abc".
			list = str.split("_");

			sessid = Integer.parseInt(list[3]);
			pid = Integer.parseInt(list[2]);
			if(sessid == 0 && (pid == 9 || pid == 10)) return "";

			return list[0];
		}catch(Exception e)

		{
			// A missing field (ArrayIndexOutOfBoundsException) or a non-numeric one
			// (NumberFormatException) ends up here.
			e.printStackTrace();
			return "";
		}
	}

}
