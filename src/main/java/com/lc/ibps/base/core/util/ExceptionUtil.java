/*
 * Searches an exception's cause chain for given types.
 */
package com.lc.ibps.base.core.util;

/**
 * 异常工具。
 */
public class ExceptionUtil {

	/**
	 * 异常本身或其原因链中是否有指定类型的异常。
	 */
	@SafeVarargs
	public static boolean isCausedBy(Throwable ex, Class<? extends Throwable>... types) {
		// Checks ex itself first, then each cause in turn. isInstance also matches subclasses.
		for (Throwable t = ex; t != null; t = t.getCause()) {
			for (Class<? extends Throwable> type : types) {
				if (type.isInstance(t)) {
					return true;
				}
			}
		}
		return false;
	}
}
