/*
 * Rewrites queries for SQL Server 2005 paging and date conversion. getLimitString uses TOP for a
 * plain first page and otherwise numbers rows with ROW_NUMBER() and filters a derived table by row
 * range. The helpers outerIndex, splitOuter and isOuter find keywords and commas only outside
 * parentheses and quoted strings, so subqueries are left untouched. replaceSorts rebuilds the
 * ORDER BY that goes inside OVER.
 */
package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.db.mybatis.Dialect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Server 2005 方言：TOP / ROW_NUMBER() 分页，CONVERT 日期转换（2005 没有 FORMAT 与 OFFSET）。
 */
public class SQLServer2005Dialect extends Dialect {

	private static final Pattern SELECT = Pattern.compile("^\\s*select(\\s+distinct)?", Pattern.CASE_INSENSITIVE);

	private static final Pattern ORDER_BY = Pattern.compile("\\border\\s+by\\b", Pattern.CASE_INSENSITIVE);

	private static final Pattern FROM = Pattern.compile("\\bfrom\\b", Pattern.CASE_INSENSITIVE);

	private static final Pattern COMBINED = Pattern.compile("\\b(union|except|intersect)\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * 列的表限定符“表.”。
	 */
	private static final Pattern QUALIFIER = Pattern.compile("^([\\w\"\\[\\]]+\\.)+(?=[\\w\"\\[\\]]+$)");

	/**
	 * 选择列表项“表达式 [AS] 别名”。
	 */
	private static final Pattern ALIASED = Pattern.compile("\\s*(.*?[\\w)'\"\\]])(?:\\s+as)?\\s+([\\w\"\\[\\]]+)\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * 排序项“列 [ASC|DESC]”。
	 */
	private static final Pattern SORT = Pattern.compile("\\s*(\\S+)(\\s+(?:asc|desc)|)\\s*", Pattern.CASE_INSENSITIVE);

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
	 * 行号写在原查询选择列表的末尾，限定名与未选出的列仍可用，ORDER BY 中选择列表的别名在 OVER 中换成其表达式；
	 * SELECT DISTINCT、不以 SELECT 开头的查询与最外层合并多个 SELECT（UNION、EXCEPT、INTERSECT，首页也是）的查询整体作子查询，
	 * ORDER BY 项换成输出列名：重复选择列表某项表达式的用其别名，否则去掉表限定符。
	 */
	@Override
	public String getLimitString(String sql, int offset, int limit) {
		Matcher select = SELECT.matcher(sql);
		boolean found = select.find();
		// Only a top-level UNION, EXCEPT or INTERSECT counts; one inside a subquery does not force
		// wrapping.
		boolean combined = outerIndex(COMBINED, sql, false) >= 0;
		if (offset == 0 && found && !combined) {
			// Example: offset 0 and limit 10 turn select distinct x from t into select distinct
			// TOP (10) x from t.
			return select.group() + " TOP (" + limit + ")" + sql.substring(select.end());
		}
		// The last top-level ORDER BY belongs to the query itself. Without one, ORDER BY (SELECT
		// 0) supplies the ordering that ROW_NUMBER() requires.
		int index = outerIndex(ORDER_BY, sql, true);
		String orderBy = index < 0 ? "ORDER BY (SELECT 0)" : sql.substring(index);
		String inner = index < 0 ? sql : sql.substring(0, index);
		String rest = found ? inner.substring(select.end()) : "";
		int from = outerIndex(FROM, rest, false);
		String selectList = from < 0 ? rest : rest.substring(0, from);
		boolean wrapped = !found || select.group(1) != null || combined;
		// Example: select a.id, a.name n from t a order by n desc with offset 10 yields OVER
		// (order by a.name desc), because a select-list alias cannot be used inside OVER in the
		// same SELECT.
		String over = "ROW_NUMBER() OVER (" + replaceSorts(orderBy, selectList, wrapped) + ") tmp_row_number ";
		String numbered = wrapped ? "SELECT tmp_page.*, " + over + "FROM (" + inner + ") tmp_page"
				: select.group() + selectList + ", " + over + rest.substring(selectList.length());
		// The 1L and the long cast keep the bounds from overflowing int. Offset 10 with limit 10
		// gives BETWEEN 11 AND 20.
		return "SELECT * FROM (" + numbered + ") tmp_paged WHERE tmp_row_number BETWEEN " + (offset + 1L) + " AND " + ((long) offset + limit)
				+ " ORDER BY tmp_row_number";
	}

	/**
	 * 子查询中不允许 ORDER BY，统计前去掉。
	 */
	@Override
	public String getCountString(String sql) {
		int index = outerIndex(ORDER_BY, sql, true);
		return super.getCountString(index < 0 ? sql : sql.substring(0, index));
	}

	@Override
	public String getDateFieldFormatString(String field, String format) {
		// A format that is a prefix of the style 121 layout is cut to its own length: yyyy-MM-dd
		// gives CONVERT(varchar(10),f,121). An unlisted format gets the full 23-character style
		// 121 text.
		boolean known = CANONICAL.startsWith(format) || STYLES.containsKey(format);
		return "CONVERT(varchar(" + (known ? format.length() : CANONICAL.length()) + ")," + field + "," + style(format) + ")";
	}

	@Override
	public String getDateValueFormatString(String value, String format) {
		return "CONVERT(datetime," + value + "," + style(format) + ")";
	}

	private int style(String format) {
		// Prefixes of the canonical layout are checked first, and unlisted formats also default to
		// 121.
		return CANONICAL.startsWith(format) ? 121 : STYLES.getOrDefault(format, 121);
	}

	/**
	 * ORDER BY 项改写，保留 ASC/DESC：原处编号时选择列表的别名换成该项的表达式；
	 * 包装时重复某项表达式的换成其别名，其余去掉表限定符。
	 */
	private String replaceSorts(String orderBy, String selectList, boolean wrapped) {
		Map<String, String> names = new HashMap<>();
		for (String item : splitOuter(selectList)) {
			Matcher aliased = ALIASED.matcher(item);
			if (aliased.matches()) {
				// When numbering in place, the map goes from alias to expression. When wrapping,
				// it goes from the lowercased expression to its alias, since only output column
				// names are visible outside the derived table.
				names.put((wrapped ? aliased.group(1) : aliased.group(2)).toLowerCase(), wrapped ? aliased.group(2) : aliased.group(1));
			}
		}
		Matcher keyword = ORDER_BY.matcher(orderBy);
		keyword.lookingAt();
		List<String> items = new ArrayList<>();
		for (String item : splitOuter(orderBy.substring(keyword.end()))) {
			Matcher sort = SORT.matcher(item);
			String name = sort.matches() ? names.getOrDefault(sort.group(1).toLowerCase(),
					wrapped ? QUALIFIER.matcher(sort.group(1)).replaceFirst("") : null) : null;
			items.add(name == null ? item : " " + name + sort.group(2));
		}
		return orderBy.substring(0, keyword.end()) + String.join(",", items);
	}

	/**
	 * 按最外层的逗号拆分。
	 */
	private List<String> splitOuter(String sql) {
		List<String> items = new ArrayList<>();
		int start = 0;
		// Each comma is tested with isOuter, so the comma in coalesce(a, b) does not split an
		// item.
		for (int comma = sql.indexOf(','); comma >= 0; comma = sql.indexOf(',', comma + 1)) {
			if (isOuter(sql, comma)) {
				items.add(sql.substring(start, comma));
				start = comma + 1;
			}
		}
		items.add(sql.substring(start));
		return items;
	}

	/**
	 * 最外层第一个或最后一个匹配的位置，没有为 -1。
	 */
	private int outerIndex(Pattern pattern, String sql, boolean last) {
		int index = -1;
		Matcher matcher = pattern.matcher(sql);
		// With last false the loop stops at the first top-level match. With last true it scans
		// every match and keeps the final one.
		while ((last || index < 0) && matcher.find()) {
			if (isOuter(sql, matcher.start())) {
				index = matcher.start();
			}
		}
		return index;
	}

	/**
	 * 位置 index 在最外层：不在括号内，也不在字符串内。
	 */
	private boolean isOuter(String sql, int index) {
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < index; i++) {
			char c = sql.charAt(i);
			// Each quote toggles the flag, so a doubled quote inside a literal toggles twice and
			// the scan stays quoted; parentheses inside strings are ignored.
			quoted ^= c == '\'';
			depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
		}
		return depth == 0 && !quoted;
	}
}
