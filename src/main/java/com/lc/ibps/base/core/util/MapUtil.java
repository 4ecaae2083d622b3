/*
 * Reads a map value as text, giving null for a missing key or a null value.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

/**
 * Map 工具。
 */
public class MapUtil {

	public static String getString(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}
}
