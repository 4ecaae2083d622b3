/*
 * Gives the SQL Server labels to the base column mapper and overrides two steps. Types with length
 * -1 (MAX) become clob. A default-constraint definition is reduced to its bare value.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.framework.table.model.Column;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SQLServer 字段映射：标签 TABLE_NAME、NAME、TYPENAME、LENGTH（字符数，MAX 为 -1）、PRECISIONS、SCALE、
 * DEFAULTVALUE（sys.default_constraints.definition）、NULLABLE（Y/N）、DESCRIPTION 及计数 IS_PK、IS_FK、IS_IDX。
 */
public class SqlServerColumnMapper extends AbstractColumnMap {

	public SqlServerColumnMapper() {
		super("NAME", "TYPENAME", "PRECISIONS", "DEFAULTVALUE", "NULLABLE", "DESCRIPTION");
	}

	/**
	 * (N)VARCHAR(MAX)、VARBINARY(MAX)、XML 的长度（字符数）为 -1，是大字段。
	 */
	@Override
	protected void fixType(String dbtype, long length, Column column) {
		if (length < 0) {
			column.setColumnType("clob");
		}
	}

	/**
	 * 默认值定义去掉外层括号与字符串引号，如 ((0)) 为 0，(N'a''b') 为 a'b，(getdate()) 为 getdate()。
	 */
	@Override
	protected String getDefaultValue(ResultSet rs, String label) throws SQLException {
		String value = rs.getString(label);
		if (value == null) {
			return null;
		}
		value = value.trim();
		// Removes one outer pair at a time, and only while the first '(' closes at the very end.
		// E.g. ((0)) becomes (0) and then 0, while (1)+(2) stays whole.
		while (value.startsWith("(") && closingParen(value) == value.length() - 1) {
			value = value.substring(1, value.length() - 1).trim();
		}
		// (?s) lets the dot span line breaks; cutting after the first quote skips an optional N
		// prefix.
		if (value.matches("(?s)N?'.*'")) {
			value = value.substring(value.indexOf('\'') + 1, value.length() - 1).replace("''", "'");
		}
		return value;
	}

	/**
	 * 与首个左括号配对的右括号位置，字符串内的括号不计。
	 */
	private static int closingParen(String value) {
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'') {
				// A doubled quote inside a string flips the state twice, so the state is
				// unchanged.
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')' && --depth == 0) {
				return i;
			}
		}
		// Returns -1 when the parentheses never balance, which ends the unwrapping loop.
		return -1;
	}
}
