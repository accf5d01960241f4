package com.dorrerio.obbebex.service;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads CPU figures that the kernel publishes under /sys.
 */
class CPUInformation {

	/**
	 * Current frequency of CPU 0 in kHz, from cpufreq's scaling_cur_freq.
	 */
	long getCPUFrequencyCurrent() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"));
		try {
			return Long.parseLong(reader.readLine().trim());
		} finally {
			reader.close();
		}
	}
}
