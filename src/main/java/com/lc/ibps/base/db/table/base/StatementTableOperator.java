/*
 * Builds DDL text from Table and Column models and runs it, mostly as lists handed to executeSqls,
 * so a table's statements and comments go out together. Each public entry point first passes
 * table, column and comment names through special. The processed column names and comments are
 * written back onto the Column objects passed in. Primary keys use the constraint name PK_ plus
 * the table name both at creation and when a key is added later. Indexes are either created after
 * the table exists or added as extra statements in the same list.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 按语句列表改表的操作基类：名称先去特殊字符，建表、删表、表注释、加字段、改字段及外键在此拼出语句并执行，
 * 各库给出改字段的语句，与标准写法不同处（注释、加字段子句、字段定义等）各自覆盖。语句默认经 batchUpdate 执行。
 */
public abstract class StatementTableOperator extends BaseTableOperator {

	/**
	 * 表（columnName 为 null）或字段的注释语句，默认 COMMENT ON；名称已去特殊字符。
	 */
	protected String commentSql(String tableName, String columnName, String comment) {
		// For example, table ORDERS, column NAME and comment it's give COMMENT ON COLUMN
		// ORDERS.NAME IS 'it''s'.
		return columnName == null ? StringUtil.build("COMMENT ON TABLE ", tableName, " IS '", BaseTableMeta.literal(comment), "'")
				: StringUtil.build("COMMENT ON COLUMN ", tableName, ".", columnName, " IS '", BaseTableMeta.literal(comment), "'");
	}

	/**
	 * 加字段语句中表名与字段名之间的子句。
	 */
	protected String addColumnClause() {
		return " ADD COLUMN ";
	}

	/**
	 * 改字段的语句，其后由 updateColumnSql 加注释、主键与索引变更；表名、原字段名与字段已去特殊字符。
	 */
	protected abstract List<String> getUpdateColumnSql(String tableName, String columnName, Column column);

	/**
	 * 名称去特殊字符（DbQueryUtil.special）。
	 */
	protected String special(String value) {
		return DbQueryUtil.special(databaseCommonConfig, value, null, null).getLeft();
	}

	/**
	 * 字段名与注释去特殊字符。
	 */
	private void specialColumn(Column column) {
		column.setName(special(column.getName()));
		column.setComment(special(column.getComment()));
	}

	/**
	 * 设为主键（主键且主键有变更）。
	 */
	protected static boolean isPkChange(Column column) {
		return "Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange());
	}

	/**
	 * 执行带参数的语句（租户下改写SQL，并在租户的数据源上执行），args 为SQL中 ? 的参数。
	 */
	protected void execute(String sql, Object[] args) {
		TenantSqlUtil.execute(jdbcTemplate, sql, getDbType(), args);
	}

	/**
	 * 执行一组语句。
	 */
	protected void executeSqls(List<String> sqls) {
		// Every list-based operation in this class goes through here; the single statements go
		// through execute.
		batchUpdate(sqls);
	}

	/**
	 * 建索引前定字段的表名；默认用字段上的表名。
	 */
	protected void setIndexTable(Column column, String tableName) {
	}

	/**
	 * 字段有注释时加入注释语句。
	 */
	private void addColumnComment(List<String> sqls, String tableName, Column column) {
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(commentSql(tableName, column.getName(), column.getComment()));
		}
	}

	/**
	 * 建表：字段定义与主键约束 PK_表名 组成建表语句，其后为表与字段的注释；建表后为非主键的外键、索引字段建索引。
	 */
	@Override
	public void createTable(Table table) throws SQLException {
		table.setName(special(table.getName()));
		table.setComment(special(table.getComment()));
		List<String> commentSqls = new ArrayList<>();
		// Comment statements are collected separately and appended after CREATE TABLE, because
		// they refer to the table.
		if (StringUtil.isNotEmpty(table.getComment())) {
			commentSqls.add(commentSql(table.getName(), null, table.getComment()));
		}
		List<String> items = new ArrayList<>();
		List<String> pkColumns = new ArrayList<>();
		for (Column column : table.getColumnList()) {
			specialColumn(column);
			items.add(columnDefinition(column));
			if ("Y".equals(column.getIsPk())) {
				pkColumns.add(column.getName());
			}
			addColumnComment(commentSqls, table.getName(), column);
		}
		if (!pkColumns.isEmpty()) {
			items.add(StringUtil.build("CONSTRAINT PK_", table.getName(), " PRIMARY KEY (", String.join(",", pkColumns), ")"));
		}
		List<String> sqls = new ArrayList<>();
		sqls.add(createTableSql(table.getName(), items));
		sqls.addAll(commentSqls);
		// Indexes are created only after the batch has run, so the table exists before its indexes
		// are built.
		executeSqls(sqls);
		for (Column column : table.getColumnList()) {
			// Primary key columns are skipped. For example, a column with isPk Y and isIndex Y
			// gets no separate index.
			if (!"Y".equals(column.getIsPk()) && ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex()))) {
				createIndex(column);
			}
		}
	}

	/**
	 * 建表时的字段定义：名称、类型，非主键字段再加默认值与是否为空。
	 */
	protected String columnDefinition(Column column) {
		StringBuilder sqlBuilder = new StringBuilder(column.getName()).append(" ").append(getTableMeta().getColumnType(column));
		if (!"Y".equals(column.getIsPk())) {
			// For a primary key column, only the name and type are written.
			setDefaultValue(column, sqlBuilder);
		}
		return sqlBuilder.toString();
	}

	/**
	 * 建表语句，items 为字段定义与主键约束；默认每项一行，缩进四格。
	 */
	protected String createTableSql(String tableName, List<String> items) {
		return createTableSql(tableName, items, "\n", "    ");
	}

	/**
	 * 建表语句：items 各项前加 indent，以逗号与 lineBreak 分隔，括号内首尾也有 lineBreak。
	 */
	protected static String createTableSql(String tableName, List<String> items, String lineBreak, String indent) {
		StringBuilder sqlBuilder = new StringBuilder("CREATE TABLE ").append(tableName).append(" (").append(lineBreak);
		for (String item : items) {
			sqlBuilder.append(indent).append(item).append(",").append(lineBreak);
		}
		// Cuts the trailing comma and the last lineBreak. For example, items [A, B] with the
		// defaults give CREATE TABLE T (, a newline, four spaces and A, then a comma, a newline,
		// four spaces and B, then a newline and ).
		sqlBuilder.setLength(sqlBuilder.length() - 1 - lineBreak.length());
		return sqlBuilder.append(lineBreak).append(")").toString();
	}

	@Override
	public void dropTable(String tableName) throws SQLException {
		tableName = special(tableName);
		// The table is dropped only when the metadata reports that it exists, so dropping a
		// missing table does nothing.
		if (getTableMeta().isTableExist(tableName)) {
			execute(StringUtil.build("DROP TABLE ", tableName));
		}
	}

	@Override
	public void updateTableComment(String tableName, String comment) throws SQLException {
		execute(commentSql(special(tableName), null, special(comment)));
	}

	@Override
	public void addColumn(String tableName, Column column) throws SQLException {
		executeSqls(getAddColumnSql(tableName, column));
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (Column column : columns) {
			sqls.addAll(getAddColumnSql(tableName, column));
		}
		executeSqls(sqls);
	}

	/**
	 * 加字段（类型、默认值与是否为空）、注释，字段为索引时建索引。
	 */
	private List<String> getAddColumnSql(String tableName, Column column) {
		tableName = special(tableName);
		specialColumn(column);
		StringBuilder sqlBuilder = new StringBuilder("ALTER TABLE ").append(tableName).append(addColumnClause())
				.append(column.getName()).append(" ").append(getTableMeta().getColumnType(column));
		setDefaultValue(column, sqlBuilder);
		List<String> sqls = new ArrayList<>();
		sqls.add(sqlBuilder.toString());
		addColumnComment(sqls, tableName, column);
		if ("Y".equals(column.getIsIndex())) {
			// setIndexTable must run before the index SQL is built, since it is the hook that
			// fixes the column's table name.
			setIndexTable(column, tableName);
			// The index is added as SQL to the same list, so it runs in the same batch as the
			// ALTER TABLE.
			sqls.add(indexOperator.createIndexSql(createIndexObject(column)));
		}
		return sqls;
	}

	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		executeSqls(updateColumnSql(tableName, columnName, column));
	}

	/**
	 * columnNames 为各字段按位置对应的原字段名。
	 */
	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<>();
		// columnNames and columns are paired by position. A columnNames list shorter than columns
		// throws IndexOutOfBoundsException.
		for (int i = 0; i < columns.size(); i++) {
			sqls.addAll(updateColumnSql(tableName, columnNames.get(i), columns.get(i)));
		}
		executeSqls(sqls);
	}

	/**
	 * 各库改字段的语句，再加注释、设为主键时按建表时的约束名 PK_表名 加主键、索引变更。
	 */
	private List<String> updateColumnSql(String tableName, String columnName, Column column) {
		tableName = special(tableName);
		specialColumn(column);
		// The original column name is processed separately from the new name on the Column, so a
		// rename passes both to the subclass.
		List<String> sqls = getUpdateColumnSql(tableName, special(columnName), column);
		addColumnComment(sqls, tableName, column);
		if (isPkChange(column)) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " ADD CONSTRAINT PK_", tableName, " PRIMARY KEY (", column.getName(), ")"));
		}
		addIndexChangeSql(sqls, tableName, column);
		return sqls;
	}

	/**
	 * 设为主键且表已有主键时，先删除原主键。
	 */
	protected void addDropPrimaryKeySql(List<String> sqls, String tableName, Column column) {
		if (isPkChange(column) && !getTableMeta().getPKColumns(tableName).isEmpty()) {
			// updateColumnSql does not call this. Any drop it produces must be in the list before
			// the ADD CONSTRAINT that updateColumnSql appends.
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " DROP PRIMARY KEY"));
		}
	}

	/**
	 * 索引变更：设为索引则建，取消索引且非外键则删。
	 */
	protected void addIndexChangeSql(List<String> sqls, String tableName, Column column) {
		if ("Y".equals(column.getIsIndexChange())) {
			setIndexTable(column, tableName);
			if ("Y".equals(column.getIsIndex())) {
				sqls.add(indexOperator.createIndexSql(createIndexObject(column)));
			} else if ("N".equals(column.getIsFk())) {
				// The drop uses the column's table name, which setIndexTable may have just set.
				sqls.add(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
			}
		}
	}

	/**
	 * 外键约束名的前缀。
	 */
	protected String foreignKeyPrefix() {
		return "fk_";
	}

	@Override
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		fkTableName = special(fkTableName);
		// Removes the first W_ anywhere in the name, ignoring case. For example, W_ORDER_ITEM
		// gives the constraint fk_ORDER_ITEM.
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");
		// With ON DELETE CASCADE, deleting a referenced row also deletes the rows that reference
		// it.
		execute(StringUtil.build("ALTER TABLE ", fkTableName, " ADD CONSTRAINT ", foreignKeyPrefix(), shortTableName, " FOREIGN KEY (",
				special(fkField), ") REFERENCES ", special(pkTableName), " (", special(pkField), ") ON DELETE CASCADE"));
	}

	@Override
	public void dropForeignKey(String tableName, String keyName) {
		execute(StringUtil.build("ALTER TABLE ", special(tableName), " DROP CONSTRAINT ", special(keyName)));
	}
}
