package com.dorrerio.obbebex.app;

import com.dorrerio.obbebex.pojo.config.HttpRequestMonitorConfig;
import com.dorrerio.obbebex.pojo.config.ObbeBexConfig;

/**
 * Decides from the config's HTTP monitor filter whether a call is recorded.
 */
public class NvHttpFilters {

	/**
	 * Returns 1 to record the call and 0 to drop it. An entry matches a host equal to it, or a
	 * "host/path" that starts with it. In whitelist mode only matching calls are recorded, unless
	 * the list is empty; in blacklist mode matching calls are dropped.
	 */
	public static int checkFilterData(String host, String path) {
		HttpRequestMonitorConfig mon = ObbeBexConfigManager.getInstance().getConfig().getMonConfig();
		boolean matched = false;
		for (String entry : mon.getDomainList()) {
			if (entry.equals(host) || (host + "/" + path).startsWith(entry)) {
				matched = true;
				break;
			}
		}
		if (ObbeBexConfig.HTTPMONITOR_MODE_BLACKLIST.equals(mon.getMode()))
			return matched ? 0 : 1;
		return (matched || mon.getDomainList().isEmpty()) ? 1 : 0;
	}
}
