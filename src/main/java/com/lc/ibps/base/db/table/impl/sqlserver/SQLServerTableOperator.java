package com.lc.ibps.base.db.table.impl.sqlserver;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLServer 表操作：注释为扩展属性 MS_Description，默认值为默认约束。
 * <p>
 * 语句按顺序逐条执行：其中有 T-SQL 变量，须各自成批；batchUpdate 会把非 CREATE/ALTER 语句合成一批放到最后。
 */
public class SQLServerTableOperator extends BaseTableOperator {

	@Override
	public String getDbType() {
		return "mssql";
	}

	private String special(String value) {
		return DbQueryUtil.special(databaseCommonConfig, value, null, null).getLeft();
	}

	private void executeAll(List<String> sqls) {
		for (String sql : sqls) {
			execute(sql);
		}
	}

	/**
	 * 取当前 schema 到变量 @s（扩展属性的存储过程须给出 schema，且参数不能是表达式）。
	 */
	private static String declareSchema() {
		return StringUtil.build("DECLARE @s SYSNAME SET @s=", SQLServerTableMeta.getSchema());
	}

	/**
	 * 设置表（columnName 为 null）或字段的说明：已有则更新，否则新增。
	 */
	private static String commentSql(String tableName, String columnName, String comment) {
		String target = StringUtil.build("'SCHEMA',@s,'TABLE',N'", SQLServerTableMeta.literal(tableName), "',",
				columnName == null ? "NULL,NULL" : StringUtil.build("'COLUMN',N'", SQLServerTableMeta.literal(columnName), "'"));
		String args = StringUtil.build("'MS_Description',N'", SQLServerTableMeta.literal(comment), "',", target);
		return StringUtil.build(declareSchema(), " IF EXISTS(SELECT 1 FROM fn_listextendedproperty('MS_Description',", target,
				")) EXEC sp_updateextendedproperty ", args, " ELSE EXEC sp_addextendedproperty ", args);
	}

	@Override
	protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		// N 前缀保留 Unicode 字符
		sqlBuilder.append(" DEFAULT N'").append(SQLServerTableMeta.literal(defaultValue)).append("' ");
	}

	@Override
	public void createTable(Table table) throws SQLException {
		List<Column> columnList = table.getColumnList();
		table.setName(special(table.getName()));
		table.setComment(special(table.getComment()));
		List<String> sqls = new ArrayList<>();
		List<String> commentSqls = new ArrayList<>();
		if (StringUtil.isNotEmpty(table.getComment())) {
			commentSqls.add(commentSql(table.getName(), null, table.getComment()));
		}
		StringBuilder sqlBuilder = new StringBuilder("CREATE TABLE ").append(table.getName()).append(" (\n");
		StringBuilder pkColumn = new StringBuilder();
		for (Column column : columnList) {
			column.setName(special(column.getName()));
			column.setComment(special(column.getComment()));
			sqlBuilder.append("    ").append(column.getName()).append("    ").append(getTableMeta().getColumnType(column)).append(" ");
			if ("Y".equals(column.getIsPk())) {
				pkColumn.append(pkColumn.length() == 0 ? "" : ",").append(column.getName());
			} else {
				setDefaultValue(column, sqlBuilder);
			}
			if (StringUtil.isNotEmpty(column.getComment())) {
				commentSqls.add(commentSql(table.getName(), column.getName(), column.getComment()));
			}
			sqlBuilder.append(",\n");
		}
		if (pkColumn.length() != 0) {
			// 主键字段未写可空性时即为 NOT NULL
			sqlBuilder.append("    CONSTRAINT PK_").append(table.getName()).append(" PRIMARY KEY (").append(pkColumn).append(")");
		} else {
			sqlBuilder.setLength(sqlBuilder.length() - 2);
		}
		sqls.add(sqlBuilder.append("\n)").toString());
		sqls.addAll(commentSqls);
		executeAll(sqls);
		for (Column column : columnList) {
			if (!"Y".equals(column.getIsPk()) && ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex()))) {
				createIndex(column);
			}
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
		execute(commentSql(special(tableName), null, special(comment)));
	}

	@Override
	public void addColumn(String tableName, Column column) throws SQLException {
		executeAll(getAddColumnSql(tableName, column));
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (Column column : columns) {
			sqls.addAll(getAddColumnSql(tableName, column));
		}
		executeAll(sqls);
	}

	private List<String> getAddColumnSql(String tableName, Column column) {
		tableName = special(tableName);
		column.setName(special(column.getName()));
		column.setComment(special(column.getComment()));
		List<String> sqls = new ArrayList<>();
		StringBuilder sqlBuilder = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD ").append(column.getName())
				.append(" ").append(getTableMeta().getColumnType(column));
		setDefaultValue(column, sqlBuilder);
		sqls.add(sqlBuilder.toString());
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(commentSql(tableName, column.getName(), column.getComment()));
		}
		if ("Y".equals(column.getIsIndex())) {
			sqls.add(indexOperator.createIndexSql(createIndexObject(column)));
		}
		return sqls;
	}

	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		executeAll(getUpdateColumnSql(tableName, columnName, column));
	}

	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<>();
		for (int i = 0; i < columns.size(); i++) {
			sqls.addAll(getUpdateColumnSql(tableName, columnNames.get(i), columns.get(i)));
		}
		executeAll(sqls);
	}

	/**
	 * 依次：去主键、去索引、去默认约束、改名、改类型与可空、加默认约束、说明、加主键、建索引
	 * （字段有约束或索引时不能改类型）。
	 */
	private List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		tableName = special(tableName);
		columnName = special(columnName);
		column.setName(special(column.getName()));
		column.setComment(special(column.getComment()));
		String name = column.getName();
		boolean pkChange = "Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange());
		boolean indexChange = "Y".equals(column.getIsIndexChange());
		List<String> sqls = new ArrayList<>();
		if (pkChange) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " DROP CONSTRAINT PK_", tableName));
		}
		if (indexChange && !"Y".equals(column.getIsIndex()) && "N".equals(column.getIsFk())) {
			sqls.add(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
		}
		// 默认约束名由库生成，须查出后删除
		String objectId = StringUtil.build("OBJECT_ID(QUOTENAME(@s)+N'.", SQLServerTableMeta.literal(tableName), "')");
		sqls.add(StringUtil.build(declareSchema(), " DECLARE @df SYSNAME SELECT @df=name FROM sys.default_constraints WHERE parent_object_id=",
				objectId, " AND parent_column_id=COLUMNPROPERTY(", objectId, ",N'", SQLServerTableMeta.literal(columnName),
				"','ColumnId') IF @df IS NOT NULL EXEC('ALTER TABLE '+@s+'.", tableName, " DROP CONSTRAINT '+@df)"));
		if (!columnName.equalsIgnoreCase(name)) {
			sqls.add(StringUtil.build("EXEC sp_rename N'", SQLServerTableMeta.literal(tableName + "." + columnName), "',N'",
					SQLServerTableMeta.literal(name), "','COLUMN'"));
		}
		// 不写可空性时会变为可空；主键字段须非空
		boolean nullable = "Y".equalsIgnoreCase(column.getIsNull()) && !"Y".equals(column.getIsPk());
		sqls.add(StringUtil.build("ALTER TABLE ", tableName, " ALTER COLUMN ", name, " ", getTableMeta().getColumnType(column),
				nullable ? " NULL" : " NOT NULL"));
		String defaultValue = column.getDefaultValue();
		if (StringUtil.isNotBlank(defaultValue)) {
			StringBuilder sqlBuilder = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD");
			String columnType = column.getColumnType();
			if ("number".equals(columnType) || "int".equals(columnType)) {
				setNumberDefaultValue(sqlBuilder, defaultValue);
			} else if ("date".equals(columnType) || "datetime".equals(columnType)) {
				setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
			} else {
				setOtherDefaultValue(sqlBuilder, defaultValue);
			}
			sqls.add(sqlBuilder.append(" FOR ").append(name).toString());
		}
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(commentSql(tableName, name, column.getComment()));
		}
		if (pkChange) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " ADD CONSTRAINT PK_", tableName, " PRIMARY KEY (", name, ")"));
		}
		if (indexChange && "Y".equals(column.getIsIndex())) {
			sqls.add(indexOperator.createIndexSql(createIndexObject(column)));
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
