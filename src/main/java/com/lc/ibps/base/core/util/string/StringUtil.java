/*
 * String checks that tolerate null, plus concatenation of any parts.
 */
package com.lc.ibps.base.core.util.string;

/**
 * 字符串工具。
 */
public class StringUtil {

	/**
	 * 依次拼接各部分，null 拼为 "null"。
	 */
	public static String build(Object... parts) {
		StringBuilder builder = new StringBuilder();
		for (Object part : parts) {
			builder.append(part);
		}
		return builder.toString();
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isBlank(String str) {
		// trim removes only characters up to U+0020, so a string holding only an ideographic space
		// is not blank.
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
