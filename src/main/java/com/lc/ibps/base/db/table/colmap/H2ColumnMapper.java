/*
 * Gives the H2 column labels to the base column mapper and overrides two steps. Large-object types
 * become clob, and string default values are unquoted from SQL literals.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.framework.table.model.Column;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * H2 字段映射：INFORMATION_SCHEMA.COLUMNS，标签 TABLE_NAME、COLUMN_NAME、DATA_TYPE、LENGTH、PRECISIONS、SCALE、
 * COLUMN_DEFAULT、IS_NULLABLE（YES/NO）、COLUMN_COMMENT 及计数 IS_PK、IS_FK、IS_IDX。
 */
public class H2ColumnMapper extends AbstractColumnMap {

	public H2ColumnMapper() {
		super("COLUMN_NAME", "DATA_TYPE", "PRECISIONS", "COLUMN_DEFAULT", "IS_NULLABLE", "COLUMN_COMMENT");
	}

	/**
	 * H2 2.x 的大字段类型名为 CHARACTER LARGE OBJECT、BINARY LARGE OBJECT，是 clob。
	 */
	@Override
	protected void fixType(String dbtype, long length, Column column) {
		// Upper-casing first catches both large-object type names in any letter case; a null type
		// leaves the column as it was.
		if (dbtype != null && dbtype.toUpperCase().endsWith("LARGE OBJECT")) {
			column.setColumnType("clob");
			column.setCharLen(0);
		}
	}

	/**
	 * 字符串默认值存为 SQL 字面量（'a''b'），还原为值。
	 */
	@Override
	protected String getDefaultValue(ResultSet rs, String label) throws SQLException {
		return unquote(rs.getString(label));
	}
}
