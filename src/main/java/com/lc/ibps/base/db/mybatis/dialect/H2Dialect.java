/*
 * Uses FORMATDATETIME and PARSEDATETIME, which take Java patterns, so the format passes through
 * without translation.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.db.mybatis.Dialect;

/**
 * H2 方言：LIMIT/OFFSET 分页，FORMATDATETIME/PARSEDATETIME 日期转换（直接使用 Java 日期格式）。
 */
public class H2Dialect extends Dialect {

	@Override
	public String getDateFieldFormatString(String field, String format) {
		return function("FORMATDATETIME", field, format);
	}

	@Override
	public String getDateValueFormatString(String value, String format) {
		return function("PARSEDATETIME", value, format);
	}

	@Override
	protected String toDbFormat(String format) {
		// Because translation is skipped, formatToken is never reached here: yyyy-MM-dd stays
		// yyyy-MM-dd.
		return format;
	}
}
