/*
 * Applies a single-value converter to each comma-separated item and returns the results as a list.
 */
package com.lc.ibps.base.db.functions;

import java.util.ArrayList;
import java.util.List;

/**
 * 多值转换：按逗号拆分后逐个转换；模糊多值再加上模糊匹配符，实际值不加。
 */
public class MultipleQueryValueFunction implements QueryValueFunction {

	private final QueryValueFunction single;
	private final String prefix;
	private final String suffix;

	public MultipleQueryValueFunction(QueryValueFunction single, String prefix, String suffix) {
		this.single = single;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public MultipleQueryValueFunction(QueryValueFunction single) {
		// With empty affixes, execute and executeOfRealValue return the same list.
		this(single, "", "");
	}

	@Override
	public Object execute(String paramValue, String datefmt) {
		return values(paramValue, datefmt, true);
	}

	@Override
	public Object executeOfRealValue(String paramValue, String datefmt) {
		return values(paramValue, datefmt, false);
	}

	private List<Object> values(String paramValue, String datefmt, boolean like) {
		List<Object> values = new ArrayList<>();
		// paramValue must be non-null. String.split drops trailing empty items, so "a,b," gives
		// two values, while "a,,b" passes an empty string to the converter.
		for (String value : paramValue.split(",")) {
			Object converted = single.execute(value.trim(), datefmt);
			// With prefix and suffix "%", the input "x, y" becomes [%x%, %y%] from execute and [x,
			// y] as the real value. Adding affixes turns the converted value into a String.
			values.add(like && !(prefix + suffix).isEmpty() ? prefix + converted + suffix : converted);
		}
		return values;
	}
}
