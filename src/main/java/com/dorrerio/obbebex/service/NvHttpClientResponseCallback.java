package com.dorrerio.obbebex.service;

/**
 * Called on the main thread with the response of one NvHttpClient call.
 */
interface NvHttpClientResponseCallback {
	void handleResponse(NvBackGroundService service, HttpResponseWrapper respWrapper);
}
