package com.dorrerio.obbebex.service;

/**
 * What the capture side hands requests to.
 */
public interface NvServerAPI {
	boolean addRequest(NvRequest request);
}
