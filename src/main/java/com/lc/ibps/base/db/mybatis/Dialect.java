package com.lc.ibps.base.db.mybatis;

import com.lc.ibps.base.framework.table.IDialect;

/**
 * 数据库方言：分页、计数与日期转换的SQL。
 * <p>
 * 默认实现为 LIMIT/OFFSET 分页与 Oracle 风格的 TO_CHAR/TO_DATE 日期转换，各数据库按需覆盖。
 */
public abstract class Dialect implements IDialect {

	/**
	 * 是否支持带起始行的分页。
	 */
	public boolean supportsLimitOffset() {
		return true;
	}

	/**
	 * 分页SQL。
	 *
	 * @param sql    原SQL
	 * @param offset 起始行，从0开始
	 * @param limit  每页条数
	 */
	public String getLimitString(String sql, int offset, int limit) {
		// For example, ("select * from t", 20, 10) gives "select * from t LIMIT 10 OFFSET 20".
		return sql + " LIMIT " + limit + " OFFSET " + offset;
	}

	/**
	 * 统计总数的SQL。别名前不加 AS（Oracle 不接受）。
	 */
	public String getCountString(String sql) {
		// The derived table needs an alias. For example, "select a from t" gives "select count(1)
		// from (select a from t) tmp_count".
		return "select count(1) from (" + sql + ") tmp_count";
	}

	/**
	 * 日期字段转字符串。
	 *
	 * @param field  字段或表达式
	 * @param format Java 日期格式，如 yyyy-MM-dd HH:mm:ss
	 */
	public String getDateFieldFormatString(String field, String format) {
		return function("TO_CHAR", field, format);
	}

	/**
	 * 字符串转日期。
	 *
	 * @param value  值的SQL表达式（原样写入）
	 * @param format Java 日期格式，如 yyyy-MM-dd HH:mm:ss
	 */
	public String getDateValueFormatString(String value, String format) {
		return function("TO_DATE", value, format);
	}

	/**
	 * 生成 name(arg,'数据库格式')。
	 */
	protected String function(String name, String arg, String format) {
		// For example, ("TO_CHAR", "f", "yyyy-MM-dd") gives TO_CHAR(f,'YYYY-MM-DD').
		return name + "(" + arg + ",'" + toDbFormat(format) + "')";
	}

	/**
	 * 把 Java 日期格式逐段（连续相同字母）翻译为数据库格式，其他字符原样保留。
	 */
	protected String toDbFormat(String format) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < format.length()) {
			char c = format.charAt(i);
			int j = i;
			// Collects one run of the same character. "yyyy-MM-dd" splits into yyyy, -, MM, -, dd.
			while (j < format.length() && format.charAt(j) == c) {
				j++;
			}
			// Letter runs are translated; other runs such as "-", ":" or spaces are copied
			// unchanged.
			sb.append(Character.isLetter(c) ? formatToken(c, j - i) : format.substring(i, j));
			i = j;
		}
		return sb.toString();
	}

	/**
	 * 一段 Java 格式字母对应的数据库格式（Oracle 风格：YYYY MM DD HH24 MI SS FF3）。
	 *
	 * @param letter Java 格式字母
	 * @param count  字母重复次数
	 */
	protected String formatToken(char letter, int count) {
		switch (letter) {
		case 'y':
			// Any count other than 2 gives a four-digit year, so "y" and "yyy" also give YYYY.
			return count == 2 ? "YY" : "YYYY";
		case 'M':
			// Case matters: M is month and m is minute.
			return "MM";
		case 'd':
			return "DD";
		case 'H':
			return "HH24";
		case 'h':
			return "HH12";
		case 'm':
			return "MI";
		case 's':
			return "SS";
		case 'S':
			// The count is kept: SSS gives FF3 and S gives FF1.
			return "FF" + count;
		default:
			// Unmapped letters are copied unchanged with the same count.
			return String.valueOf(letter).repeat(count);
		}
	}
}
