/*
 * Copies a map into the logging MDC.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志工具。
 */
public class LogUtil {

	/**
	 * 将键值放入日志上下文（MDC）。
	 */
	public static void setMDC(Map<String, String> map) {
		// Adds keys without clearing earlier ones on this thread.
		map.forEach(MDC::put);
	}
}
