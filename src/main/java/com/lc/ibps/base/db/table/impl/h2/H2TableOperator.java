package com.lc.ibps.base.db.table.impl.h2;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * H2 表操作：注释用 COMMENT ON，改字段用 ALTER COLUMN（字段定义整体替换类型、默认值与是否为空）。
 */
public class H2TableOperator extends BaseTableOperator {

	@Override
	public String getDbType() {
		return "h2";
	}

	private String special(String value) {
		return DbQueryUtil.special(databaseCommonConfig, value, null, null).getLeft();
	}

	private static String literal(String value) {
		return value.replace("'", "''");
	}

	@Override
	public void createTable(Table table) throws SQLException {
		table.setName(special(table.getName()));
		table.setComment(special(table.getComment()));
		List<Column> columnList = table.getColumnList();
		List<String> commentSqls = new ArrayList<>();
		if (StringUtil.isNotEmpty(table.getComment())) {
			commentSqls.add(StringUtil.build("COMMENT ON TABLE ", table.getName(), " IS '", literal(table.getComment()), "'"));
		}
		StringBuilder sqlBuilder = new StringBuilder("CREATE TABLE ").append(table.getName()).append(" (\n");
		StringBuilder pkColumn = new StringBuilder();
		for (Column column : columnList) {
			column.setName(special(column.getName()));
			column.setComment(special(column.getComment()));
			sqlBuilder.append("    ").append(column.getName()).append(" ").append(getTableMeta().getColumnType(column));
			// 主键字段不设默认值，组成 PK_表名 约束
			if ("Y".equals(column.getIsPk())) {
				pkColumn.append(pkColumn.length() == 0 ? "" : ",").append(column.getName());
			} else {
				setDefaultValue(column, sqlBuilder);
			}
			sqlBuilder.append(",\n");
			addCommentSql(commentSqls, table.getName(), column);
		}
		if (pkColumn.length() > 0) {
			sqlBuilder.append("    CONSTRAINT PK_").append(table.getName()).append(" PRIMARY KEY (").append(pkColumn).append(")");
		} else {
			sqlBuilder.setLength(sqlBuilder.length() - 2);
		}
		sqlBuilder.append("\n)");
		List<String> sqls = new ArrayList<>();
		sqls.add(sqlBuilder.toString());
		sqls.addAll(commentSqls);
		batchUpdate(sqls);
		// 建表后为外键、索引字段建索引
		for (Column column : columnList) {
			if (!"Y".equals(column.getIsPk()) && ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex()))) {
				createIndex(column);
			}
		}
	}

	/**
	 * 字段有注释时加入注释语句。
	 */
	private void addCommentSql(List<String> sqls, String tableName, Column column) {
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS '", literal(column.getComment()), "'"));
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
		execute(StringUtil.build("COMMENT ON TABLE ", special(tableName), " IS '", literal(special(comment)), "'"));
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
		StringBuilder sqlBuilder = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD COLUMN ")
				.append(column.getName()).append(" ").append(getTableMeta().getColumnType(column));
		setDefaultValue(column, sqlBuilder);
		List<String> sqls = new ArrayList<>();
		sqls.add(sqlBuilder.toString());
		addCommentSql(sqls, tableName, column);
		if ("Y".equals(column.getIsIndex())) {
			column.setTableName(tableName);
			sqls.add(indexOperator.createIndexSql(createIndexObject(column)));
		}
		return sqls;
	}

	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		batchUpdate(getUpdateColumnSql(tableName, columnName, column));
	}

	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (int i = 0; i < columns.size(); i++) {
			sqls.addAll(getUpdateColumnSql(tableName, columnNames.get(i), columns.get(i)));
		}
		batchUpdate(sqls);
	}

	/**
	 * 依次：删旧主键、改名、改定义（类型、默认值、是否为空）、注释、加主键、增删索引。
	 */
	private List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		tableName = special(tableName);
		columnName = special(columnName);
		column.setName(special(column.getName()));
		column.setComment(special(column.getComment()));
		List<String> sqls = new ArrayList<>();
		boolean pkChange = "Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange());
		// 表原有主键时先删除
		if (pkChange && !getTableMeta().getPKColumns(tableName).isEmpty()) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " DROP PRIMARY KEY"));
		}
		if (!columnName.equalsIgnoreCase(column.getName())) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " ALTER COLUMN ", columnName, " RENAME TO ", column.getName()));
		}
		StringBuilder sqlBuilder = new StringBuilder("ALTER TABLE ").append(tableName).append(" ALTER COLUMN ")
				.append(column.getName()).append(" ").append(getTableMeta().getColumnType(column));
		// 主键字段不设默认值且不能为空
		if ("Y".equals(column.getIsPk())) {
			sqlBuilder.append(" NOT NULL");
		} else {
			setDefaultValue(column, sqlBuilder);
		}
		sqls.add(sqlBuilder.toString());
		addCommentSql(sqls, tableName, column);
		if (pkChange) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " ADD CONSTRAINT PK_", tableName, " PRIMARY KEY (", column.getName(), ")"));
		}
		// 索引变更：设为索引则建，取消索引且非外键则删
		if ("Y".equals(column.getIsIndexChange())) {
			column.setTableName(tableName);
			if ("Y".equals(column.getIsIndex())) {
				sqls.add(indexOperator.createIndexSql(createIndexObject(column)));
			} else if ("N".equals(column.getIsFk())) {
				sqls.add(indexOperator.dropIndexSql(tableName, createIndexName(column)));
			}
		}
		return sqls;
	}

	@Override
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		fkTableName = special(fkTableName);
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");
		execute(StringUtil.build("ALTER TABLE ", fkTableName, " ADD CONSTRAINT fk_", shortTableName, " FOREIGN KEY (", special(fkField),
				") REFERENCES ", special(pkTableName), " (", special(pkField), ") ON DELETE CASCADE"));
	}

	@Override
	public void dropForeignKey(String tableName, String keyName) {
		execute(StringUtil.build("ALTER TABLE ", special(tableName), " DROP CONSTRAINT ", special(keyName)));
	}
}
