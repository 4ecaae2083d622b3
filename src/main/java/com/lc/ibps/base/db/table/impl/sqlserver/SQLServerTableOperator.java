/*
 * Turns column and comment changes into SQL Server statements and runs them one at a time.
 * Statements that need values are registered with bind, which stores their arguments in binds
 * under the exact String object. execute looks that object up and runs the statement with those
 * arguments, or runs it plainly when none are registered. A statement therefore has to reach
 * execute as the same object that bind returned, and two statements with equal text keep separate
 * arguments.
 */
package com.lc.ibps.base.db.table.impl.sqlserver;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.StatementTableOperator;
import com.lc.ibps.base.framework.table.model.Column;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLServer 表操作：注释为扩展属性 MS_Description，默认值为默认约束。
 * <p>
 * 语句按顺序逐条执行：其中有 T-SQL 变量，须各自成批；batchUpdate 会把非 CREATE/ALTER 语句合成一批放到最后。
 * 查目录的语句中的名字、说明与租户 schema 为参数，随语句登记（bind），执行该语句时取出。
 */
public class SQLServerTableOperator extends StatementTableOperator {

	/**
	 * 登记过的语句（按对象）与其 ? 的参数。
	 */
	private final Map<String, Object[]> binds = Collections.synchronizedMap(new IdentityHashMap<>());

	@Override
	public String getDbType() {
		return "mssql";
	}

	/**
	 * 逐条执行；未执行到的语句的登记也去掉。
	 */
	@Override
	protected void executeSqls(List<String> sqls) {
		try {
			for (String sql : sqls) {
				execute(sql);
			}
		} finally {
			sqls.forEach(binds::remove);
		}
	}

	/**
	 * 登记过参数的语句带参数执行。
	 */
	@Override
	protected void execute(String sql) {
		// remove both reads the arguments and clears the entry, so each registration is used only
		// once.
		Object[] args = binds.remove(sql);
		if (args == null) {
			super.execute(sql);
		} else {
			execute(sql, args);
		}
	}

	/**
	 * 登记语句的参数（当前 schema 为 ? 时租户 schema 在前），返回语句本身。
	 */
	private String bind(String sql, Object... args) {
		// args may contain null: for a table comment, columnName is null and @c is set to NULL.
		binds.put(sql, SQLServerTableMeta.withSchema(args));
		return sql;
	}

	/**
	 * 取当前 schema 到变量 @s（扩展属性的存储过程须给出 schema，且参数不能是表达式）。
	 */
	private static String declareSchema() {
		// When getSchema is ?, it becomes the first ? of the statement, which is why withSchema
		// puts the schema value first.
		return StringUtil.build("DECLARE @s SYSNAME SET @s=", SQLServerTableMeta.getSchema());
	}

	/**
	 * 设置表（columnName 为 null）或字段的说明：已有则更新，否则新增。
	 */
	@Override
	protected String commentSql(String tableName, String columnName, String comment) {
		// A table comment targets the table level with NULL for the column level, while a column
		// comment adds 'COLUMN',@c.
		String target = columnName == null ? "'SCHEMA',@s,'TABLE',@t,NULL,NULL" : "'SCHEMA',@s,'TABLE',@t,'COLUMN',@c";
		// The three ? marks after the schema bind @t, @c and @v from tableName, columnName and
		// comment, in that order.
		return bind(StringUtil.build(declareSchema(), " DECLARE @t SYSNAME SET @t=? DECLARE @c SYSNAME SET @c=? DECLARE @v NVARCHAR(4000) SET @v=?",
				" IF EXISTS(SELECT 1 FROM fn_listextendedproperty('MS_Description',", target, ")) EXEC sp_updateextendedproperty 'MS_Description',@v,",
				target, " ELSE EXEC sp_addextendedproperty 'MS_Description',@v,", target), tableName, columnName, comment);
	}

	@Override
	protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		// N 前缀保留 Unicode 字符
		sqlBuilder.append(" DEFAULT N'").append(SQLServerTableMeta.literal(defaultValue)).append("' ");
	}

	@Override
	protected String addColumnClause() {
		return " ADD ";
	}

	/**
	 * 主键字段不写可空性（即为 NOT NULL）。
	 */
	@Override
	protected String columnDefinition(Column column) {
		StringBuilder sqlBuilder = new StringBuilder(column.getName()).append("    ").append(getTableMeta().getColumnType(column)).append(" ");
		if (!"Y".equals(column.getIsPk())) {
			setDefaultValue(column, sqlBuilder);
		}
		return sqlBuilder.toString();
	}

	/**
	 * 依次：去主键、去索引、去默认约束、改名、改类型与可空、加默认约束（其后说明、加主键、建索引）
	 * （字段有约束或索引时不能改类型）。
	 */
	@Override
	protected List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		String name = column.getName();
		List<String> sqls = new ArrayList<>();
		if (isPkChange(column)) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " DROP CONSTRAINT PK_", tableName));
		}
		// Only an index being switched off is dropped here, and only when isFk is "N"; creating an
		// index waits for addIndexChangeSql.
		if ("Y".equals(column.getIsIndexChange()) && !"Y".equals(column.getIsIndex()) && "N".equals(column.getIsFk())) {
			sqls.add(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
		}
		// 默认约束名由库生成，须查出后删除
		sqls.add(bind(StringUtil.build(declareSchema(), " DECLARE @id INT SET @id=OBJECT_ID(QUOTENAME(@s)+N'.'+?) DECLARE @df SYSNAME",
				" SELECT @df=name FROM sys.default_constraints WHERE parent_object_id=@id AND parent_column_id=COLUMNPROPERTY(@id,?,'ColumnId')",
				" IF @df IS NOT NULL EXEC('ALTER TABLE '+@s+'.", tableName, " DROP CONSTRAINT '+@df)"), tableName, columnName));
		// The default-constraint lookup just added binds the old column name, because the rename
		// comes after it.
		if (!columnName.equalsIgnoreCase(name)) {
			// literal escapes quotes inside the N'...' strings; sp_rename takes the old name as
			// table.column and the new name on its own.
			sqls.add(StringUtil.build("EXEC sp_rename N'", SQLServerTableMeta.literal(tableName + "." + columnName), "',N'",
					SQLServerTableMeta.literal(name), "','COLUMN'"));
		}
		// 不写可空性时会变为可空；主键字段须非空
		boolean nullable = "Y".equalsIgnoreCase(column.getIsNull()) && !"Y".equals(column.getIsPk());
		// The column is addressed by its new name, since any rename has already run. An isNull of
		// "y" on a non-key column gives NULL, and a key column always gets NOT NULL.
		sqls.add(StringUtil.build("ALTER TABLE ", tableName, " ALTER COLUMN ", name, " ", getTableMeta().getColumnType(column),
				nullable ? " NULL" : " NOT NULL"));
		String defaultValue = column.getDefaultValue();
		// A blank default leaves the column with no default constraint, since the old one was
		// dropped earlier.
		if (StringUtil.isNotBlank(defaultValue)) {
			StringBuilder sqlBuilder = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD");
			String columnType = column.getColumnType();
			if ("number".equals(columnType) || "int".equals(columnType)) {
				setNumberDefaultValue(sqlBuilder, defaultValue);
			} else if ("date".equals(columnType) || "datetime".equals(columnType)) {
				// datetime is handled like date, using the column's format.
				setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
			} else {
				setOtherDefaultValue(sqlBuilder, defaultValue);
			}
			// SQL Server adds a column default as ALTER TABLE ... ADD DEFAULT value FOR column.
			sqls.add(sqlBuilder.append(" FOR ").append(name).toString());
		}
		return sqls;
	}

	/**
	 * 改字段的最后只建索引：取消索引时已在改类型前删除。
	 */
	@Override
	protected void addIndexChangeSql(List<String> sqls, String tableName, Column column) {
		if ("Y".equals(column.getIsIndexChange()) && "Y".equals(column.getIsIndex())) {
			sqls.add(indexOperator.createIndexSql(createIndexObject(column)));
		}
	}
}
