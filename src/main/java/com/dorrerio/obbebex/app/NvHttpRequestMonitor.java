/*
 * Builds one HttpRequestInfo for each finished Apache HttpClient call and hands it to
 * ObbeBex.addHttpRequest. The url, method, start time, elapsed timer, correlation header and flow
 * path instance are read from attributes stored in the call's HttpContext. Headers and payloads
 * come from that call's HttpResponseData, and the status line from the response itself.
 */
package com.dorrerio.obbebex.app;

import com.obbebex.api.rum.HttpRequestInfo;
import com.obbebex.api.rum.ObbeBex;

import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * Shared by the Apache HttpClient interceptors. The response interceptor hands what both gathered
 * for a call to getHttpRequestInfo, which records the call.
 */
class NvHttpRequestMonitor {

	private static NvHttpRequestMonitor instance = null;

	ObbeBexConfigManager nvcm = ObbeBexConfigManager.getInstance();

	/**
	 * What the interceptors read from one call; each call carries its own in its context.
	 */
	static class HttpResponseData {
		String queryString;
		String url;
		String contentType;
		String responseText;
		String postData;
		String timing;
		String[] headers;

		void setQueryString(String queryString) {
			this.queryString = queryString;
		}

		void setUrl(String url) {
			this.url = url;
		}

		void setContentType(String contentType) {
			this.contentType = contentType;
		}

		void setResponseText(String responseText) {
			this.responseText = responseText;
		}

		void setPostData(String postData) {
			this.postData = postData;
		}

		void setTiming(String timing) {
			this.timing = timing;
		}

		void setHeaders(String[] headers) {
			this.headers = headers;
		}
	}

	/**
	 * Creates the shared monitor lazily; synchronized, so interceptor threads that race here all
	 * get the same instance.
	 */
	static synchronized NvHttpRequestMonitor getInstance() {
		if (instance == null)
			instance = new NvHttpRequestMonitor();
		return instance;
	}

	/**
	 * Each context attribute is cast to its expected type, so a value stored under one of these
	 * keys with another type fails with ClassCastException.
	 */
	void getHttpRequestInfo(HttpContext context, HttpResponse response, HttpResponseData data) {
		HttpRequestInfo item = new HttpRequestInfo();
		item.setUrl((String) context.getAttribute("url"));
		item.setStatuscode(response.getStatusLine().getStatusCode());
		item.setStatusText(response.getStatusLine().getReasonPhrase());
		item.setMethod((String) context.getAttribute("methodtype"));
		item.setStartTime((Long) context.getAttribute("startTime"));
		item.setResponsetime((Long) context.getAttribute("timer"));
		item.setCorrelationId((String) context.getAttribute("correlationHeader"));
		item.setFlowPathInstance((String) context.getAttribute("flowPathInstance"));
		long headerLength = 0;
		if (data.headers != null) {
			item.setResponseHeaders(Arrays.asList(data.headers));
			for (String h : data.headers)
				headerLength += h.length();
		}
		// Bytes transferred is the entity's content length plus the summed header line lengths:
		// content length 500 with headers "A: b" (4) and "Content-Type: x" (15) gives 519, and
		// with no entity only the 19 header characters count.
		item.setBytetransferred((response.getEntity() != null ? response.getEntity().getContentLength() : 0) + headerLength);
		item.setResponsePayload(data.responseText);
		item.setRequestPayload(data.postData);
		ObbeBex.addHttpRequest(item);
	}
}
