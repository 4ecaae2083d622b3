/*
 * Thin wrappers over System.currentTimeMillis; diff returns fractional seconds, so 1500 and 4000
 * give 2.5.
 */
package com.lc.ibps.base.framework.id;

/**
 * 系统时钟。
 */
public class SystemClock {

	/** 当前毫秒时间戳 */
	public static long now() {
		return System.currentTimeMillis();
	}

	/** 两个毫秒时间戳相差的秒数（绝对值） */
	public static double diff(long a, long b) {
		return Math.abs(a - b) / 1000.0;
	}
}
