/*
 * Helpers for emptiness checks, number checks and property copying on arbitrary objects.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.NumberUtil;

/**
 * 对象工具。
 */
public class BeanUtils {

	/**
	 * null、空字符串、空集合、空Map、长度为0的数组为空，其他对象不为空。
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			// Only the length is checked, so " " is not empty.
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Array.getLength accepts any array type, so primitive arrays such as new int[0] count as
		// empty too.
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * 数字或数字字符串。
	 */
	public static boolean isNumber(Object o) {
		if (o instanceof Number) {
			return true;
		}
		// Other objects are judged by their toString text; for example, a StringBuilder holding
		// "12.5" counts as a number.
		return o != null && NumberUtil.isNumber(o.toString());
	}

	/**
	 * 复制属性，目标在前，源在后。
	 */
	public static void copyProperties(Object dest, Object orig) {
		// Hutool takes the source first, so the arguments are swapped here. Calling Hutool with
		// this method's order would copy in the wrong direction.
		BeanUtil.copyProperties(orig, dest);
	}
}
