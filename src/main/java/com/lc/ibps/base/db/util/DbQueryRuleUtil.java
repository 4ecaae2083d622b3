/*
 * Builds two lookup tables once, at class load, keyed by the same operation string. One gives the
 * comparison operator and the other the function that converts the raw text value. Each value type
 * is combined with each comparison suffix and with MV; string rules exist only in multi-value
 * forms. The getters return the shared static maps themselves.
 */
package com.lc.ibps.base.db.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.base.query.QueryOperation;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.functions.MultipleQueryValueFunction;
import com.lc.ibps.base.db.functions.QueryValueFunction;

import cn.hutool.core.date.DateUtil;

/**
 * 查询类型规则：类型对应的比较符与值转换。
 * 前缀表示值类型，后缀 LS 小于、L 小于等于、GT 大于、G 大于等于、MV 多值（IN 或模糊）。
 */
public class DbQueryRuleUtil {

	private static final Map<String, QueryOP> QUERY_OPERATION_RULES = new HashMap<>();
	private static final Map<String, QueryValueFunction> QUERY_VALUE_RULES = new HashMap<>();

	static {
		// Each parser trims first, so " 12 " parses; non-numeric text throws NumberFormatException
		// when a value is converted.
		Map<String, QueryValueFunction> types = new HashMap<>();
		types.put("L", (v, f) -> Long.valueOf(v.trim()));
		types.put("N", (v, f) -> Integer.valueOf(v.trim()));
		types.put("DB", (v, f) -> Double.valueOf(v.trim()));
		types.put("BD", (v, f) -> new BigDecimal(v.trim()));
		types.put("FT", (v, f) -> Float.valueOf(v.trim()));
		types.put("SN", (v, f) -> Short.valueOf(v.trim()));
		// Uses the supplied format f when it is not blank, otherwise hutool's own format
		// detection.
		types.put("D", (v, f) -> StringUtil.isBlank(f) ? DateUtil.parse(v.trim()) : DateUtil.parse(v.trim(), f));
		Map<String, QueryOP> ops = new HashMap<>();
		ops.put("LS", QueryOP.LESS);
		ops.put("L", QueryOP.LESS_EQUAL);
		ops.put("GT", QueryOP.GREAT);
		ops.put("G", QueryOP.GREAT_EQUAL);
		types.forEach((type, function) -> {
			// Example: type "N" with suffix "GT" forms "NGT", which maps to GREAT with Integer
			// parsing. Every combined name must be a QueryOperation constant, otherwise valueOf
			// throws and class initialisation fails.
			ops.forEach((suffix, op) -> rule(type + suffix, op, function));
			// Wraps the single-value parser so that each part of a multi-value input is converted;
			// the operator is IN.
			rule(type + "MV", QueryOP.IN, new MultipleQueryValueFunction(function));
		});
		// Strings pass through unconverted.
		QueryValueFunction string = (v, f) -> v;
		rule(QueryOperation.SMV.operation(), QueryOP.IN, new MultipleQueryValueFunction(string));
		// The two strings given to the wrapper are "%" on both sides for LIKE, only the first for
		// LEFT_LIKE and only the second for RIGHT_LIKE.
		rule(QueryOperation.SLMV.operation(), QueryOP.LIKE, new MultipleQueryValueFunction(string, "%", "%"));
		rule(QueryOperation.SLLMV.operation(), QueryOP.LEFT_LIKE, new MultipleQueryValueFunction(string, "%", ""));
		rule(QueryOperation.SLRMV.operation(), QueryOP.RIGHT_LIKE, new MultipleQueryValueFunction(string, "", "%"));
	}

	private static void rule(String name, QueryOP op, QueryValueFunction function) {
		// Keys are the enum's operation() text, not the constant name, so lookups must use that
		// text; a repeated key overwrites the earlier rule.
		String operation = QueryOperation.valueOf(name).operation();
		QUERY_OPERATION_RULES.put(operation, op);
		QUERY_VALUE_RULES.put(operation, function);
	}

	public static Map<String, QueryOP> getQueryOperationRules() {
		// Returns the live map, so any write by a caller changes the rules for everyone.
		return QUERY_OPERATION_RULES;
	}

	public static Map<String, QueryValueFunction> getQueryValueRules() {
		return QUERY_VALUE_RULES;
	}
}
