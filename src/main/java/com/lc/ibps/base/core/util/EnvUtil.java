/*
 * Forwards a typed property lookup with a default to AppUtil.
 */
package com.lc.ibps.base.core.util;

/**
 * 环境配置读取。
 */
public class EnvUtil {

	public static <T> T getProperty(String key, Class<T> type, T def) {
		return AppUtil.getProperty(key, type, def);
	}
}
