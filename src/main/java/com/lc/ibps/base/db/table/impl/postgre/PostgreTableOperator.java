/*
 * Generates and runs PostgreSQL DDL for table, column, comment, index and foreign-key changes on
 * top of the shared base table operator. Every incoming table name, column name and comment is
 * first passed through DbQueryUtil.special, and only the left element of the result is kept. Each
 * change builds its statements as strings, doubling single quotes inside literals with
 * quoteLiteral. The statements then go through batchUpdate or execute. Metadata lookups through
 * queryForObject are rewritten for the current tenant when tenancy is enabled.
 */
package com.lc.ibps.base.db.table.impl.postgre;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

public class PostgreTableOperator extends BaseTableOperator {

	@Override
	public String getDbType() {
		// Passed as the dbType parameter to the tenant SQL rewriters in queryForObject.
		return "postgres";
	}
	
	@Override
    protected <T> T  queryForObject(String sql, Class<T> requiredType){
		// 启用租户时，将SQL转换到租户下执行
		OperatorParamter[] paramters = new OperatorParamter[1];
		// The single dbType parameter lets the tenant rewriters produce SQL for this dialect.
		paramters[0] = new OperatorParamter("dbType", getDbType());
		if (TenantUtil.isTenantEnabled()) {
			String tenantId = TenantContext.getCurrentTenantId();
			String schemaName = null;
			try {
				// 忽略一次数据源切换
				TenantContext.ignoreOne(true);
				// The finally block clears the ignore flag even when the schema lookup throws, so
				// the flag never carries over to a later data-source switch.
				schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
			} finally {
				// 清除一次数据源切换
				TenantContext.clearIgnoreOne();
			}
			
			String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
			// A "table" schema type takes precedence and rewrites through the tenant id; only
			// otherwise is a non-blank schema name used, and with neither the SQL runs unchanged.
			if("table".equalsIgnoreCase(schemaType)){
				sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
			} else if (StringUtil.isNotBlank(schemaName)) {
				sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
			}
		}
		return jdbcTemplate.queryForObject(sql, requiredType);
	}

	/**
	 * Runs the CREATE TABLE and every comment statement in one batch before any index is created,
	 * because the indexes need the table to exist.
	 */
	public void createTable(Table table) throws SQLException {
		List<Column> columnList = table.getColumnList();

		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder pkColumn = new StringBuilder();
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, table.getName(), null, null);
		table.setName(triple.getLeft());
		triple = DbQueryUtil.special(databaseCommonConfig, table.getComment(), null, null);
		table.setComment(triple.getLeft());
		// sqls holds the CREATE TABLE first; partSqls collects the COMMENT ON statements, which
		// are appended after it so they run once the table exists.
		List<String> sqls = new ArrayList<>();// 标准
		List<String> partSqls = new ArrayList<String>();// 补充部分
		if (table.getComment() != null && table.getComment().length() > 0)
			partSqls.add(StringUtil.build("COMMENT ON TABLE ", table.getName(), " IS '", quoteLiteral(table.getComment()), "'\n"));

		sqlBuilder.append("CREATE TABLE ").append(table.getName()).append(" (\n");
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);

			triple = DbQueryUtil.special(databaseCommonConfig, column.getName(), null, null);
			column.setName(triple.getLeft());
			triple = DbQueryUtil.special(databaseCommonConfig, column.getComment(), null, null);
			column.setComment(triple.getLeft());

			sqlBuilder.append("    ").append(column.getName()).append("    ");

			sqlBuilder.append(getTableMeta().getColumnType(column));
			// 必须要有一个空格
			sqlBuilder.append(" ");

			// 构造主键
			if ("Y".equals(column.getIsPk())) {
				if (pkColumn.length() == 0)
					pkColumn.append(column.getName());
				else
					pkColumn.append(",").append(column.getName());
			} else {
				// 构造默认值
				setDefaultValue(column, sqlBuilder);

			}
			if (column.getComment() != null && column.getComment().length() > 0) {
				String comment = StringUtil.build("COMMENT ON COLUMN ", table.getName(), ".", column.getName(), " IS '",
						quoteLiteral(column.getComment()), "'\n");
				partSqls.add(comment);
			}
			// Every column ends with a comma, which either precedes the PK constraint or is
			// trimmed off below when there is no key.
			sqlBuilder.append(",");
		}
		if (pkColumn.length() != 0)
			sqlBuilder.append("    CONSTRAINT PK_").append(table.getName()).append(" PRIMARY KEY (").append(pkColumn).append(")");
		else
			sqlBuilder.setLength(sqlBuilder.length() - 1);// 去除结尾逗号
		sqlBuilder.append("\n)");

		sqls.add(sqlBuilder.toString());// 建表基本语句

		sqls.addAll(partSqls);
		batchUpdate(sqls.toArray(new String[sqls.size()]));
		// 增加索引
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			if ("Y".equals(column.getIsPk())) {
				continue;
			}

			if ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex())) {
				createIndex(column);
			}
		}

	}


	@Override
	protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		// 注意：此处不判断Null
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append(defaultValue);
		sqlBuilder.append(")");
	}

	@Override
	protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes) {
		sqlBuilder.append(" DEFAULT (");
		// The quoted, escaped literal is wrapped by the dialect's date conversion for the given
		// format, e.g. '2020-01-01' plus a pattern.
		sqlBuilder.append(dialect.getDateValueFormatString(StringUtil.build("'", quoteLiteral(defaultValue), "'"), format));
		sqlBuilder.append(")");
	}

	@Override
	protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append("'");
		sqlBuilder.append(quoteLiteral(defaultValue));
		sqlBuilder.append("'");
		sqlBuilder.append(") ");
	}

	/**
	 * Doubles each single quote so the text stays inside a '...' SQL literal, e.g. O'Brien becomes
	 * O''Brien; null stays null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public void dropTable(String tableName) throws SQLException {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		// Returns quietly when the table is absent, so dropping a missing table is not an error.
		if (!(getTableMeta().isTableExist(tableName))) {
			return;
		}
		String sql = StringUtil.build("drop table ", tableName);
		this.execute(sql);
	}


	public void updateTableComment(String tableName, String comment) throws SQLException {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, comment, null, null);
		comment = triple.getLeft();
		StringBuilder sb = new StringBuilder();
		sb.append("COMMENT ON TABLE ").append(tableName).append(" IS '").append(quoteLiteral(comment)).append("'");
		execute(sb.toString());
	}

	/**
	 * Runs the ALTER ADD, the optional comment and the optional index as one batch.
	 */
	public void addColumn(String tableName, Column column) throws SQLException {
		List<String> sqls = getAddColumnSql(tableName, column);
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		for (Column column : columns) {
			sqls.addAll(getAddColumnSql(tableName, column));
		}
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	/**
	 * Statement order is ADD column, then COMMENT, then CREATE INDEX, since both later statements
	 * refer to the new column. Unlike createTable, only isIndex triggers an index here, not isFk.
	 */
	private List<String> getAddColumnSql(String tableName, Column column) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, column.getName(), null, null);
		column.setName(triple.getLeft());
		triple = DbQueryUtil.special(databaseCommonConfig, column.getComment(), null, null);
		column.setComment(triple.getLeft());

		List<String> sqls = new ArrayList<String>();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ADD ");

		sqlBuilder.append(column.getName()).append(" ");
		sqlBuilder.append(getTableMeta().getColumnType(column));

		// 加默认值
		setDefaultValue(column, sqlBuilder);

		// NOT NULL follows the DEFAULT clause; the default value must fit the column's type.
		if ("N".equals(column.getIsNull())) {
			sqlBuilder.append(" NOT NULL ");
		}
		sqlBuilder.append("\n");
		sqls.add(sqlBuilder.toString());
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS '", quoteLiteral(column.getComment()), "'"));
		}
		if ("Y".equals(column.getIsIndex())) {
			Index idx = createIndexObject(column);
			sqls.add(indexOperator.createIndexSql(idx));
		}
		return sqls;
	}

	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		List<String> sqls = getUpdateColumnSql(tableName, columnName, column);
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		int i = 0;
		for (Column column : columns) {
			sqls.addAll(getUpdateColumnSql(tableName, columnNames.get(i++), column));
		}
		batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	/**
	 * Statement order matters. The PK is dropped before the rename and type change and re-added at
	 * the end. The rename runs first, so the later statements can use the new name.
	 */
	private List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, columnName, null, null);
		columnName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, column.getName(), null, null);
		column.setName(triple.getLeft());
		triple = DbQueryUtil.special(databaseCommonConfig, column.getComment(), null, null);
		column.setComment(triple.getLeft());

		List<String> sqls = new ArrayList<String>();

		// 主键删除
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" DROP CONSTRAINT ").append("PK_").append(tableName);

			sqls.add(sqlBuilder.toString());
		}
		// 修改列名
		if (!columnName.equalsIgnoreCase(column.getName())) {
			StringBuffer modifyName = new StringBuffer("ALTER TABLE ").append(tableName);
			modifyName.append(" RENAME COLUMN ").append(columnName).append(" TO ").append(column.getName());
			sqls.add(modifyName.toString());
		}

		// 表中字段信息
		StringBuilder sqlBuilder = new StringBuilder();
		// 修改列类型
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ALTER ").append(column.getName()).append(" TYPE ");
		// Every "NULL" text is removed from the type definition, so the TYPE clause carries no
		// nullability words.
		sqlBuilder.append(getTableMeta().getColumnType(column).replace("NULL", ""));
		sqls.add(sqlBuilder.toString());
		// 修改列默认值
		StringBuilder defaultSqlBuilder = new StringBuilder();
		defaultSqlBuilder.append("ALTER TABLE ").append(tableName);
		defaultSqlBuilder.append(" ALTER ").append(column.getName());
		// A non-empty default is always set as a quoted string literal. With no default, number
		// and date columns only drop their default. Other types get SET NOT NULL or SET DEFAULT
		// NULL depending on isNull. In this branch columnType must be non-null.
		if (StringUtil.isNotEmpty(column.getDefaultValue())) {
			defaultSqlBuilder.append(" SET DEFAULT '").append(quoteLiteral(column.getDefaultValue())).append("' ");
		} else {
			if ("N".equals(column.getIsNull())) {
				if (!(column.getColumnType().equals("number") || column.getColumnType().equals("date"))) {
					defaultSqlBuilder.append(" SET NOT NULL ");
				} else {
					defaultSqlBuilder.append(" DROP DEFAULT ");
				}
			} else {
				if (!(column.getColumnType().equals("number") || column.getColumnType().equals("date"))) {
					defaultSqlBuilder.append(" SET DEFAULT NULL ");
				} else {
					defaultSqlBuilder.append(" DROP DEFAULT ");
				}
			}
		}
		sqls.add(defaultSqlBuilder.toString());

		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS '", quoteLiteral(column.getComment()), "'"));
		}
		// 主键增加
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			// The builder from the type change was already added to the list, so it is cleared and
			// reused for the new PK constraint.
			sqlBuilder.setLength(0);
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT ").append("PK_").append(tableName).append(" PRIMARY KEY (").append(column.getName()).append(")");

			sqls.add(sqlBuilder.toString());
		}
		// 如果索引发生变更
		if ("Y".equals(column.getIsIndexChange())) {
			sqlBuilder.setLength(0);
			// 如果设置为true，将设置索引，如果设置为false，将删除索引
			if ("Y".equals(column.getIsIndex())) {
				sqlBuilder.append(indexOperator.createIndexSql(createIndexObject(column)));
			} else if ("N".equals(column.getIsFk())) {
				sqlBuilder.append(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
			}
			if (sqlBuilder.length() > 0) {
				sqls.add(sqlBuilder.toString());
			}
		}
		return sqls;
	}

	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, pkTableName, null, null);
		pkTableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, fkTableName, null, null);
		fkTableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, pkField, null, null);
		pkField = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, fkField, null, null);
		fkField = triple.getLeft();
		// Case-insensitively removes the first W_ to form the constraint name, e.g. W_ORDER gives
		// fk_ORDER. The FK deletes child rows with their parent.
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");
		String sql = StringUtil.build(" ALTER TABLE ", fkTableName, " ADD CONSTRAINT fk_", shortTableName, " FOREIGN KEY (", fkField, ") REFERENCES ", pkTableName, " (", pkField, ") ON DELETE CASCADE");
		execute(sql);
	}

	public void dropForeignKey(String tableName, String keyName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, keyName, null, null);
		keyName = triple.getLeft();
		// keyName is used as the constraint name exactly as given after special, with no fk_
		// prefix added.
		String sql = StringUtil.build("ALTER   TABLE   ", tableName, "   DROP   CONSTRAINT  ", keyName);
		execute(sql);
	}

}
