/*
 * Only the two-string execute is abstract. The Map overloads read the date format from the
 * "datefmt" entry, and the real-value variant falls back to execute unless it is overridden.
 */
package com.lc.ibps.base.db.functions;

import java.util.Map;

/**
 * 查询参数值转换：按查询类型把请求中的字符串转为比较用的值。
 * 参数 Map 中的键为 "datefmt" 与 "isSame"。
 */
@FunctionalInterface
public interface QueryValueFunction {

	Object execute(String paramValue, String datefmt);

	default Object execute(String paramValue, Map<String, Object> param) {
		// The map must be non-null, and its datefmt entry, if present, must be a String, or the
		// cast fails.
		return execute(paramValue, (String) param.get("datefmt"));
	}

	/**
	 * 实际值：不加模糊匹配符等修饰。
	 */
	default Object executeOfRealValue(String paramValue, String datefmt) {
		return execute(paramValue, datefmt);
	}

	default Object executeOfRealValue(String paramValue, Map<String, Object> param) {
		return executeOfRealValue(paramValue, (String) param.get("datefmt"));
	}
}
