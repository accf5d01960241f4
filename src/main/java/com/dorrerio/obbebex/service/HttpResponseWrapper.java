/*
 * Carries one HTTP response as three independent values (status code, body text and header map);
 * each setter stores its argument by reference and each getter hands it back unchanged, with no
 * checks.
 */
package com.dorrerio.obbebex.service;

import java.util.List;
import java.util.Map;

/**
 * What NvHttpClient read back: status code, body text and response headers.
 */
class HttpResponseWrapper {
	private int code;
	private String responseString;
	private Map<String, List<String>> headers;

	void setCode(int code) {
		this.code = code;
	}

	int getCode() {
		return code;
	}

	void setResponseString(String responseString) {
		this.responseString = responseString;
	}

	String getResponseString() {
		return responseString;
	}

	void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	Map<String, List<String>> getHeaders() {
		return headers;
	}
}
