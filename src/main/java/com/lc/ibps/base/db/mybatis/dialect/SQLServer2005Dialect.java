package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.db.mybatis.Dialect;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * SQL Server 2005 方言：TOP / ROW_NUMBER() 分页，CONVERT 日期转换（2005 没有 FORMAT 与 OFFSET）。
 */
public class SQLServer2005Dialect extends Dialect {

	private static final Pattern SELECT = Pattern.compile("^\\s*select(\\s+distinct)?", Pattern.CASE_INSENSITIVE);

	private static final Pattern ORDER_BY = Pattern.compile("\\border\\s+by\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * 样式 121 的格式；它的前缀用 varchar(前缀长度) 截取。
	 */
	private static final String CANONICAL = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * 其他 Java 格式对应的 CONVERT 样式。
	 */
	private static final Map<String, Integer> STYLES = Map.of("HH:mm:ss", 108, "yyyyMMdd", 112, "yyyy/MM/dd", 111);

	/**
	 * 首页用 TOP；其他页用 ROW_NUMBER() 包装，原 ORDER BY 移入 OVER 并按行号排序，结果多出一列 tmp_row_number。
	 * 行号写在原查询的选择列表中，ORDER BY 中的别名与未选出的列仍可用；SELECT DISTINCT 或不以 SELECT 开头的查询
	 * 整体作子查询，须按输出列名排序。
	 */
	@Override
	public String getLimitString(String sql, int offset, int limit) {
		Matcher select = SELECT.matcher(sql);
		boolean found = select.find();
		if (offset == 0 && found) {
			return select.group() + " TOP (" + limit + ")" + sql.substring(select.end());
		}
		int index = orderByIndex(sql);
		String orderBy = index < 0 ? "ORDER BY (SELECT 0)" : sql.substring(index);
		String inner = index < 0 ? sql : sql.substring(0, index);
		String rowNumber = "ROW_NUMBER() OVER (" + orderBy + ") tmp_row_number";
		String numbered = found && select.group(1) == null ? select.group() + " " + rowNumber + "," + inner.substring(select.end())
				: "SELECT tmp_page.*, " + rowNumber + " FROM (" + inner + ") tmp_page";
		return "SELECT * FROM (" + numbered + ") tmp_paged WHERE tmp_row_number BETWEEN " + (offset + 1L) + " AND " + ((long) offset + limit)
				+ " ORDER BY tmp_row_number";
	}

	/**
	 * 子查询中不允许 ORDER BY，统计前去掉。
	 */
	@Override
	public String getCountString(String sql) {
		int index = orderByIndex(sql);
		return super.getCountString(index < 0 ? sql : sql.substring(0, index));
	}

	@Override
	public String getDateFieldFormatString(String field, String format) {
		boolean known = CANONICAL.startsWith(format) || STYLES.containsKey(format);
		return "CONVERT(varchar(" + (known ? format.length() : CANONICAL.length()) + ")," + field + "," + style(format) + ")";
	}

	@Override
	public String getDateValueFormatString(String value, String format) {
		return "CONVERT(datetime," + value + "," + style(format) + ")";
	}

	private int style(String format) {
		return CANONICAL.startsWith(format) ? 121 : STYLES.getOrDefault(format, 121);
	}

	/**
	 * 最外层（不在括号内）最后一个 ORDER BY 的位置，没有为 -1。
	 */
	private int orderByIndex(String sql) {
		int index = -1;
		Matcher matcher = ORDER_BY.matcher(sql);
		while (matcher.find()) {
			String before = sql.substring(0, matcher.start());
			if (StringUtils.countMatches(before, '(') == StringUtils.countMatches(before, ')')) {
				index = matcher.start();
			}
		}
		return index;
	}
}
