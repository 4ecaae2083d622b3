/*
 * Column mapper for MySQL and MariaDB. The base reads columns by the given labels. This class sets
 * the key flags from COLUMN_KEY and from the constraint rows passed in, and it cleans up default
 * values so MariaDB's quoted literals match MySQL's plain values.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.framework.table.model.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * MySQL 字段映射（INFORMATION_SCHEMA.COLUMNS）。
 */
@SuppressWarnings("rawtypes")
public class MySQLColumnMap extends AbstractColumnMap {

	/**
	 * KEY_COLUMN_USAGE 的行（TABLE_NAME、COLUMN_NAME、REFERENCED_TABLE_NAME），可为 null
	 */
	private final List<Map> constraints;

	public MySQLColumnMap(List<Map> constraints) {
		super("COLUMN_NAME", "DATA_TYPE", "PRECISIONS", "COLUMN_DEFAULT", "IS_NULLABLE", "COLUMN_COMMENT");
		this.constraints = constraints;
	}

	/**
	 * COLUMN_KEY 为 PRI 是主键，非空（PRI、UNI、MUL）即有索引；引用了其他表的约束列是外键
	 * （主键、唯一约束的 REFERENCED_TABLE_NAME 为 null）。
	 */
	@Override
	protected void setKeys(ResultSet rs, Column column) throws SQLException {
		String key = rs.getString("COLUMN_KEY");
		column.setIsPk(flag("PRI".equalsIgnoreCase(key)));
		// Any non-empty key counts as indexed; e.g. COLUMN_KEY MUL gives PK off and index on, and
		// PRI gives both on.
		column.setIsIndex(flag(key != null && !key.isEmpty()));
		column.setIsFk(flag(hasRow(constraints, column, "REFERENCED_TABLE_NAME")));
	}

	/**
	 * MariaDB 把字符串默认值存为带引号的字面量（'a''b'），没有默认值的可空列存为 NULL；
	 * 还原为值，与 MySQL 一致。
	 */
	@Override
	protected String getDefaultValue(ResultSet rs, String label) throws SQLException {
		String value = super.getDefaultValue(rs, label);
		// Checked before unquoting, because the bare NULL marks a column with no default.
		return "NULL".equals(value) ? null : unquote(value);
	}

}
