/*
 * Parses values with TO_TIMESTAMP, keeps the inherited TO_CHAR for fields, and maps any run of S
 * to MS.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.db.mybatis.Dialect;

/**
 * PostgreSQL 方言：LIMIT/OFFSET 分页，TO_CHAR/TO_TIMESTAMP 日期转换（TO_DATE 会丢掉时间）。
 */
public class PostgreSQLDialect extends Dialect {

	@Override
	public String getDateValueFormatString(String value, String format) {
		return function("TO_TIMESTAMP", value, format);
	}

	/**
	 * 毫秒为 MS，其余同 Oracle 风格。
	 */
	@Override
	protected String formatToken(char letter, int count) {
		// For example, HH:mm:ss.SSS becomes HH24:MI:SS.MS.
		return letter == 'S' ? "MS" : super.formatToken(letter, count);
	}
}
