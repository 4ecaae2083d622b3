package com.lc.ibps.base.db.table.impl.db2;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DB2 表操作：注释用 COMMENT ON，主键约束名为 PK_表名，改字段用 ALTER COLUMN，改后重组表。
 */
public class DB2TableOperator extends BaseTableOperator {

	private static final String NOT_NULL = " NOT NULL ";

	@Override
	public String getDbType() {
		return "db2";
	}

	@Override
	public void createTable(Table table) throws SQLException {
		table.setName(special(table.getName()));
		table.setComment(special(table.getComment()));
		List<String> sqls = new ArrayList<>();
		if (StringUtil.isNotEmpty(table.getComment())) {
			sqls.add(StringUtil.build("COMMENT ON TABLE ", table.getName(), " IS '", quote(table.getComment()), "'"));
		}
		List<String> pkColumns = new ArrayList<>();
		StringBuilder sqlBuilder = new StringBuilder("CREATE TABLE ").append(table.getName()).append(" (");
		for (Column column : table.getColumnList()) {
			column.setName(special(column.getName()));
			column.setComment(special(column.getComment()));
			sqlBuilder.append(column.getName()).append(" ").append(getTableMeta().getColumnType(column));
			if ("Y".equals(column.getIsPk())) {
				// 主键字段须为 NOT NULL
				sqlBuilder.append(NOT_NULL);
				pkColumns.add(column.getName());
			} else {
				setDefaultValue(column, sqlBuilder);
			}
			sqlBuilder.append(",");
			addColumnComment(sqls, table.getName(), column);
		}
		if (pkColumns.isEmpty()) {
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		} else {
			sqlBuilder.append("CONSTRAINT PK_").append(table.getName()).append(" PRIMARY KEY (").append(String.join(",", pkColumns)).append(")");
		}
		sqls.add(0, sqlBuilder.append(")").toString());
		batchUpdate(sqls);
		for (Column column : table.getColumnList()) {
			if (!"Y".equals(column.getIsPk()) && ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex()))) {
				createIndex(column);
			}
		}
	}

	/**
	 * DB2 的字段定义不接受单独的 NULL（可空为默认），只保留 NOT NULL。
	 */
	@Override
	protected void setDefaultValue(Column column, StringBuilder sqlBuilder) {
		super.setDefaultValue(column, sqlBuilder);
		if (!sqlBuilder.toString().endsWith(NOT_NULL)) {
			sqlBuilder.setLength(sqlBuilder.length() - " NULL ".length());
		}
	}

	@Override
	public void dropTable(String tableName) throws SQLException {
		tableName = special(tableName);
		if (getTableMeta().isTableExist(tableName)) {
			execute(StringUtil.build("DROP TABLE ", tableName));
		}
	}

	@Override
	public void updateTableComment(String tableName, String comment) throws SQLException {
		execute(StringUtil.build("COMMENT ON TABLE ", special(tableName), " IS '", quote(special(comment)), "'"));
	}

	@Override
	public void addColumn(String tableName, Column column) throws SQLException {
		batchUpdate(getAddColumnSql(tableName, column));
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (Column column : columns) {
			sqls.addAll(getAddColumnSql(tableName, column));
		}
		batchUpdate(sqls);
	}

	private List<String> getAddColumnSql(String tableName, Column column) {
		tableName = special(tableName);
		column.setName(special(column.getName()));
		column.setComment(special(column.getComment()));
		List<String> sqls = new ArrayList<>();
		StringBuilder sqlBuilder = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(column.getName())
				.append(" ").append(getTableMeta().getColumnType(column));
		setDefaultValue(column, sqlBuilder);
		sqls.add(sqlBuilder.toString());
		addColumnComment(sqls, tableName, column);
		if ("Y".equals(column.getIsIndex())) {
			sqls.add(indexOperator.createIndexSql(createIndexObject(column)));
		}
		return sqls;
	}

	/**
	 * 改字段后重组表：改类型、改可空会使表处于待重组状态。
	 */
	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		batchUpdate(getUpdateColumnSql(tableName, columnName, column));
		execute(StringUtil.build("CALL SYSPROC.ADMIN_CMD('REORG TABLE ", quote(special(tableName)), "')"));
	}

	/**
	 * 逐个字段修改并重组：DB2 在重组前最多允许三次需重组的修改。
	 */
	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		for (int i = 0; i < columns.size(); i++) {
			updateColumn(tableName, columnNames.get(i), columns.get(i));
		}
	}

	private List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		tableName = special(tableName);
		columnName = special(columnName);
		column.setName(special(column.getName()));
		column.setComment(special(column.getComment()));
		List<String> sqls = new ArrayList<>();
		boolean pkChange = "Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange());
		if (pkChange && !getTableMeta().getPKColumns(tableName).isEmpty()) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " DROP PRIMARY KEY"));
		}
		if (!columnName.equalsIgnoreCase(column.getName())) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " RENAME COLUMN ", columnName, " TO ", column.getName()));
		}
		String alterColumn = StringUtil.build("ALTER TABLE ", tableName, " ALTER COLUMN ", column.getName());
		sqls.add(StringUtil.build(alterColumn, " SET DATA TYPE ", getTableMeta().getColumnType(column)));
		if (pkChange) {
			sqls.add(StringUtil.build(alterColumn, " SET NOT NULL"));
		} else if (!"Y".equals(column.getIsPk())) {
			// 默认值与可空：取 setDefaultValue 的结果拆为 SET DEFAULT 与 SET/DROP NOT NULL，没有默认值时保留原默认值
			StringBuilder defaultValue = new StringBuilder();
			setDefaultValue(column, defaultValue);
			boolean notNull = defaultValue.toString().endsWith(NOT_NULL);
			if (notNull) {
				defaultValue.setLength(defaultValue.length() - NOT_NULL.length());
			}
			if (StringUtil.isNotBlank(defaultValue.toString())) {
				sqls.add(StringUtil.build(alterColumn, " SET", defaultValue.toString().replaceAll("\\s+$", "")));
			}
			if (column.isUpdateNull()) {
				sqls.add(StringUtil.build(alterColumn, notNull ? " SET NOT NULL" : " DROP NOT NULL"));
			}
		}
		addColumnComment(sqls, tableName, column);
		if (pkChange) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " ADD CONSTRAINT PK_", tableName, " PRIMARY KEY (", column.getName(), ")"));
		}
		if ("Y".equals(column.getIsIndexChange())) {
			if ("Y".equals(column.getIsIndex())) {
				sqls.add(indexOperator.createIndexSql(createIndexObject(column)));
			} else if ("N".equals(column.getIsFk())) {
				sqls.add(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
			}
		}
		return sqls;
	}

	private void addColumnComment(List<String> sqls, String tableName, Column column) {
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS '", quote(column.getComment()), "'"));
		}
	}

	@Override
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		fkTableName = special(fkTableName);
		execute(StringUtil.build("ALTER TABLE ", fkTableName, " ADD CONSTRAINT FK_", fkTableName.replaceFirst("(?im)W_", ""), " FOREIGN KEY (",
				special(fkField), ") REFERENCES ", special(pkTableName), " (", special(pkField), ") ON DELETE CASCADE"));
	}

	@Override
	public void dropForeignKey(String tableName, String keyName) {
		execute(StringUtil.build("ALTER TABLE ", special(tableName), " DROP CONSTRAINT ", special(keyName)));
	}

	private String special(String value) {
		return DbQueryUtil.special(databaseCommonConfig, value, null, null).getLeft();
	}

	/**
	 * 单引号加倍，放在 SQL 字符串常量中
	 */
	private static String quote(String value) {
		return value.replace("'", "''");
	}
}
