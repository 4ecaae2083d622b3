/*
 * Builds DB2 DDL on top of StatementTableOperator. Primary-key columns get NOT NULL appended, and
 * a trailing " NULL " left by the base default-value step is cut. A column change becomes a list
 * of ALTER TABLE statements. After each column update the table is reorganized through
 * SYSPROC.ADMIN_CMD, and a batch update goes one column at a time so that every change is followed
 * by its own reorganization.
 */
package com.lc.ibps.base.db.table.impl.db2;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.StatementTableOperator;
import com.lc.ibps.base.framework.table.model.Column;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DB2 表操作：注释用 COMMENT ON，主键约束名为 PK_表名，改字段用 ALTER COLUMN，改后重组表。
 */
public class DB2TableOperator extends StatementTableOperator {

	/**
	 * The leading and trailing spaces matter: setDefaultValue and getUpdateColumnSql detect this
	 * text with endsWith and cut it by its exact length.
	 */
	private static final String NOT_NULL = " NOT NULL ";

	@Override
	public String getDbType() {
		return "db2";
	}

	/**
	 * 外键约束名以 FK_ 开头。
	 */
	@Override
	protected String foreignKeyPrefix() {
		return "FK_";
	}

	/**
	 * 主键字段须为 NOT NULL。
	 */
	@Override
	protected String columnDefinition(Column column) {
		// Only the exact value "Y" marks a primary key; any other value, null included, leaves the
		// base definition unchanged.
		return "Y".equals(column.getIsPk()) ? super.columnDefinition(column) + NOT_NULL : super.columnDefinition(column);
	}

	/**
	 * 建表语句写在一行。
	 */
	@Override
	protected String createTableSql(String tableName, List<String> items) {
		return createTableSql(tableName, items, "", "");
	}

	/**
	 * DB2 的字段定义不接受单独的 NULL（可空为默认），只保留 NOT NULL。
	 */
	@Override
	protected void setDefaultValue(Column column, StringBuilder sqlBuilder) {
		super.setDefaultValue(column, sqlBuilder);
		if (!sqlBuilder.toString().endsWith(NOT_NULL)) {
			// Cuts the last six characters (the length of " NULL ") whenever the builder does not
			// end with NOT_NULL, so it relies on the base method having ended the text with " NULL
			// " in that case.
			sqlBuilder.setLength(sqlBuilder.length() - " NULL ".length());
		}
	}

	/**
	 * 改字段后重组表：改类型、改可空会使表处于待重组状态。
	 */
	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		super.updateColumn(tableName, columnName, column);
		// Runs after every statement of the base update. The table name is cleaned by special and
		// escaped by DB2TableMeta.literal because it sits inside the quoted command string passed
		// to ADMIN_CMD.
		execute(StringUtil.build("CALL SYSPROC.ADMIN_CMD('REORG TABLE ", DB2TableMeta.literal(special(tableName)), "')"));
	}

	/**
	 * 逐个字段修改并重组：DB2 在重组前最多允许三次需重组的修改。
	 */
	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		// Walks both lists by the same index, so columnNames must hold at least as many entries as
		// columns; each updateColumn call ends with its own REORG.
		for (int i = 0; i < columns.size(); i++) {
			updateColumn(tableName, columnNames.get(i), columns.get(i));
		}
	}

	/**
	 * 删旧主键、改名、改类型，非主键字段再改默认值与可空。
	 */
	@Override
	protected List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		List<String> sqls = new ArrayList<>();
		// The old primary key is dropped before any rename or type change so that those statements
		// do not touch a column still bound by the constraint.
		addDropPrimaryKeySql(sqls, tableName, column);
		if (!columnName.equalsIgnoreCase(column.getName())) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " RENAME COLUMN ", columnName, " TO ", column.getName()));
		}
		String alterColumn = StringUtil.build("ALTER TABLE ", tableName, " ALTER COLUMN ", column.getName());
		// SET DATA TYPE is issued on every update, even when the type is unchanged.
		sqls.add(StringUtil.build(alterColumn, " SET DATA TYPE ", getTableMeta().getColumnType(column)));
		// A column becoming a primary key only gets SET NOT NULL; a column that stays a primary
		// key gets no default or nullability change at all.
		if (isPkChange(column)) {
			sqls.add(StringUtil.build(alterColumn, " SET NOT NULL"));
		} else if (!"Y".equals(column.getIsPk())) {
			// 默认值与可空：取 setDefaultValue 的结果拆为 SET DEFAULT 与 SET/DROP NOT NULL，没有默认值时保留原默认值
			StringBuilder defaultValue = new StringBuilder();
			setDefaultValue(column, defaultValue);
			boolean notNull = defaultValue.toString().endsWith(NOT_NULL);
			if (notNull) {
				// Example: if the builder holds " DEFAULT 0 NOT NULL ", notNull is true and
				// cutting NOT_NULL leaves " DEFAULT 0", which gives "ALTER TABLE T ALTER COLUMN C
				// SET DEFAULT 0". A nullable column with no default leaves a blank builder, so no
				// SET DEFAULT is added and the old default stays.
				defaultValue.setLength(defaultValue.length() - NOT_NULL.length());
			}
			if (StringUtil.isNotBlank(defaultValue.toString())) {
				// Only trailing whitespace is removed; the leading space is kept so that " SET"
				// and " DEFAULT ..." join into "SET DEFAULT ...".
				sqls.add(StringUtil.build(alterColumn, " SET", defaultValue.toString().replaceAll("\\s+$", "")));
			}
			// Nullability is changed only when the column asks for it through isUpdateNull;
			// otherwise the current NULL / NOT NULL setting is left as is.
			if (column.isUpdateNull()) {
				sqls.add(StringUtil.build(alterColumn, notNull ? " SET NOT NULL" : " DROP NOT NULL"));
			}
		}
		return sqls;
	}
}
