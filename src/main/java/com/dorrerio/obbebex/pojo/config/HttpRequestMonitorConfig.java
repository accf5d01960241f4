package com.dorrerio.obbebex.pojo.config;

import java.util.LinkedList;
import java.util.List;

/**
 * Gson target: field names are the JSON keys. Mode defaults to ObbeBexConfig.HTTPMONITOR_MODE
 * (whitelist) and the domain list starts empty.
 */
public class HttpRequestMonitorConfig {

	String correlationIdHeader;
	String ndHeader;
	boolean captureResponse;
	boolean capturePostData;
	boolean captureHeader;
	String mode = ObbeBexConfig.HTTPMONITOR_MODE;
	List<String> domainList = new LinkedList<>();
	public String getCorrelationIdHeader() {
		return correlationIdHeader;
	}
	public String getNdHeader() {
		return ndHeader;
	}
	public boolean isCaptureResponse() {
		return captureResponse;
	}
	public boolean isCapturePostData() {
		return capturePostData;
	}
	public boolean isCaptureHeader() {
		return captureHeader;
	}
	public String getMode() {
		return mode;
	}
	public List<String> getDomainList() {
		return domainList;
	}

}
