/*
 * Static helpers called from OGNL expressions. They cover emptiness, number and equality tests,
 * text replacement that qualifies TENANT_ID_ and ORDER BY columns with a table alias, and date
 * conversion strings produced by the dialect for a given database type.
 */
package com.lc.ibps.base.db.ognl;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;

import java.util.Objects;

/**
 *
 * <pre>
 * 描述：供OGNL表达式调用的工具方法。
 * </pre>
 * 
 */
public class IbpsOgnl {

	public static boolean isEmpty(Object o) {
		return BeanUtils.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	public static boolean isNotEmpty(Long o) {
		return !isEmpty(o);
	}

	public static boolean isNumber(Object o) {
		return BeanUtils.isNumber(o);
	}

	public static boolean equals(Object o1, Object o2) {
		return Objects.equals(o1, o2);
	}

	public static boolean notEquals(Object o1, Object o2) {
		return !equals(o1, o2);
	}

	@SuppressWarnings("deprecation")
	public static String repTatentIdAddPrefix(String sql, String prefix) {
		// The pattern is a regular expression whose parentheses only group, so every TENANT_ID_
		// occurrence is replaced: with prefix t, TENANT_ID_ = ? becomes t.TENANT_ID_ = ?. Empty
		// SQL is returned as is.
		return StringUtil.isEmpty(sql) ? sql : repSql(sql, "(TENANT_ID_)", prefix + ".TENANT_ID_");
	}

	public static String repSql(String sql, String origin, String target) {
		return sql.replaceAll(origin, target);
	}

	/**
	 * Each comma-separated item is trimmed and prefixed, and the trailing comma is then removed:
	 * prefix t with NAME_ asc, ID_ desc gives t.NAME_ asc,t.ID_ desc.
	 */
	public static String OrderByAddPrefix(String sql, String prefix) {
		String[] orderBy = sql.split(",");
		StringBuilder newOrderBy = new StringBuilder("");
		for (String string : orderBy) {
			newOrderBy.append(prefix).append(".").append(string.trim()).append(",");
		}
		if (newOrderBy.length() > 0) {
			int index = newOrderBy.lastIndexOf(",");
			newOrderBy.replace(index, index + 1, "");
		}
		return newOrderBy.toString();
	}

	/**
	 * 日期字段转字符串
	 * @param field
	 * @param dbType
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public static String dateFieldFormat(String field, String dbType, String format) throws Exception {
		Dialect dialect = DatabaseFactory.getDialect(dbType);
		return dialect.getDateFieldFormatString(field, format);
	}

	/**
	 * 字符串转日期
	 * @param value
	 * @param dbType
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public static String dateValueFormat(String value, String dbType, String format) throws Exception {
		Dialect dialect = DatabaseFactory.getDialect(dbType);
		return dialect.getDateValueFormatString(value, format);
	}
}
