/*
 * Emits DATE_FORMAT and STR_TO_DATE and maps each run of Java pattern letters to a MySQL %
 * specifier.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.db.mybatis.Dialect;

/**
 * MySQL 方言：LIMIT/OFFSET 分页，DATE_FORMAT/STR_TO_DATE 日期转换。
 */
public class MySQLDialect extends Dialect {

	@Override
	public String getDateFieldFormatString(String field, String format) {
		return function("DATE_FORMAT", field, format);
	}

	@Override
	public String getDateValueFormatString(String value, String format) {
		return function("STR_TO_DATE", value, format);
	}

	/**
	 * MySQL 的格式符：%Y %y %m %d %H %h %i %s %f。
	 */
	@Override
	protected String formatToken(char letter, int count) {
		// Run length matters only for y: yy gives %y and any other count gives %Y. So yyyy-MM-dd
		// HH:mm:ss becomes %Y-%m-%d %H:%i:%s.
		switch (letter) {
		case 'y':
			return count == 2 ? "%y" : "%Y";
		case 'M':
			return "%m";
		case 'd':
			return "%d";
		case 'H':
			return "%H";
		case 'h':
			return "%h";
		case 'm':
			return "%i";
		case 's':
			return "%s";
		case 'S':
			return "%f";
		default:
			// Other letters fall back to the base mapping, which repeats unknown letters
			// unchanged.
			return super.formatToken(letter, count);
		}
	}
}
