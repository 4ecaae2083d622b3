/*
 * Returns the request string unchanged and ignores the date format.
 */
package com.lc.ibps.base.db.functions;

/**
 * 默认值转换：原样返回。
 */
public class DefaultQueryValueFunction implements QueryValueFunction {

	@Override
	public Object execute(String paramValue, String datefmt) {
		return paramValue;
	}
}
