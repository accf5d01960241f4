/*
 * Reports the internal storage of the data partition in megabytes through StatFs. Each call
 * queries the file system afresh; getInternalStorageSpace and getInternalFreeSpace also store
 * their results in the static total and free fields, which therefore hold the last values read.
 */
package com.dorrerio.obbebex.service;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class ROMInformation {

	public static long total = 0;
	public static long free = 0;
	public static long busy = -1;
	private static final String className = ROMInformation.class
			.getSimpleName();

	/**
	 * @return total internal storage in MB
	 */
	public static long getInternalStorageSpace() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Dividing by 1048576 (2^20) converts bytes to whole MB, truncating. Example: 1,000,000
		// blocks of 4096 bytes are 4,096,000,000 bytes, giving 3906. The operands are long, so the
		// product does not overflow int.
		ROMInformation.total = (totalBlocks * blockSize) / 1048576;
		return total;
	}

	/**
	 * @return free internal storage in MB
	 */
	public static long getInternalFreeSpace() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		// getAvailableBlocks counts blocks usable by applications, which can be fewer than all
		// free blocks.
		long freeBlocks = stat.getAvailableBlocks();
		ROMInformation.free = (freeBlocks * blockSize) / 1048576;
		
		return free;
	}

	/**
	 * @return used internal storage in MB
	 */
	public static long getInternalUsedSpace() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long blockCount = stat.getBlockCount();
		long freeBlocks = stat.getAvailableBlocks();

		// Each term is truncated to MB before subtracting, so the result can be one more than the
		// truncated byte difference; total and free are not updated here.
		return (blockCount * blockSize) / 1048576
				- (freeBlocks * blockSize) / 1048576;
	}
}
