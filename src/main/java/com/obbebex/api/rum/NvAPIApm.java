package com.obbebex.api.rum;

import com.dorrerio.obbebex.app.NVRequestInterceptor;
import com.dorrerio.obbebex.app.NVResponseInterceptor;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;

/**
 * Application performance calls: timed actions and Apache HttpClient capture.
 */
public class NvAPIApm {

	/**
	 * Installs the request and response interceptors that record each call of this client.
	 */
	void captureHttpRequest(HttpClient client) {
		((AbstractHttpClient) client).addRequestInterceptor(new NVRequestInterceptor());
		((AbstractHttpClient) client).addResponseInterceptor(new NVResponseInterceptor());
	}

	NvAction startAction(String name, String actionType) {
		return NvAction.startAction(name, actionType, System.currentTimeMillis());
	}

	public NvAction startTransaction(String name, String data) {
		return NvAction.startTransaction(name, data);
	}
}
