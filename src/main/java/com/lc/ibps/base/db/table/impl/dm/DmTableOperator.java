/*
 * Generates and runs DDL for the "dm" database type: creating and dropping tables, setting table
 * and column comments, adding and altering columns, and adding or dropping foreign keys. Before
 * any SQL is built, each table name, column name and comment goes through DbQueryUtil.special, and
 * the left value of the result replaces the input. Single quotes in comments and text defaults are
 * doubled before they are embedded in SQL. The single-column and batch variants use the same
 * private builders, which return statement lists that run through one batchUpdate. setDefaultValue
 * picks the number, date or text default form by column type.
 */
package com.lc.ibps.base.db.table.impl.dm;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.dialect.DMDialect;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 达梦 表操作。
 */
public class DmTableOperator extends BaseTableOperator {
	/**
	 * Used only for the debug trace in setDefaultValue.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DmTableOperator.class);
	
	@Override
	public String getDbType() {
		return "dm";
	}

	/**
	 * Mutates the table and its columns in place, replacing names and comments with their
	 * normalized values. It then runs CREATE TABLE and all COMMENT ON statements as one batch, and
	 * creates indexes afterwards.
	 */
	public void createTable(Table table) throws SQLException {
		List<Column> columnList = table.getColumnList();

		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder pkColumn = new StringBuilder();
		// The table name is normalized before any SQL text uses it, so the COMMENT statements
		// refer to the same name as CREATE TABLE.
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, table.getName(), null, null);
		table.setName(triple.getLeft());
		triple = DbQueryUtil.special(databaseCommonConfig, table.getComment(), null, null);
		table.setComment(triple.getLeft());
		List<String> sqls = new ArrayList<String>();
		// Collects COMMENT ON statements, which can only run after the table exists.
		List<String> partSqls = new ArrayList<String>();

		// 表注释
		if (table.getComment() != null && table.getComment().length() > 0) {
			// Example: a comment It's becomes IS 'It''s'.
			StringBuilder commentSql = new StringBuilder("COMMENT ON TABLE ").append(table.getName())
					.append(" IS '").append(escapeQuotes(table.getComment())).append("'");

			partSqls.add(commentSql.toString());
		}

		sqlBuilder.append("CREATE TABLE ").append(table.getName()).append(" (");
		// 创建字段
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			triple = DbQueryUtil.special(databaseCommonConfig, column.getName(), null, null);
			column.setName(triple.getLeft());
			triple = DbQueryUtil.special(databaseCommonConfig, column.getComment(), null, null);
			column.setComment(triple.getLeft());

			// Each column definition is its name, its type from the table meta and, for non-key
			// columns, a default and nullability clause, followed by a comma.
			sqlBuilder.append("    ").append(column.getName()).append("    ");

			sqlBuilder.append(getTableMeta().getColumnType(column));
			sqlBuilder.append(" ");

			// 构建主键或者索引
			if ("Y".equals(column.getIsPk())) {
				if (pkColumn.length() == 0) {
					pkColumn.append(column.getName());
				} else {
					pkColumn.append(",").append(column.getName());
				}
			} else {
				setDefaultValue(column, sqlBuilder);
			}

			// 字段注释
			if (column.getComment() != null && column.getComment().length() > 0) {
				StringBuilder comment = new StringBuilder("COMMENT ON COLUMN ").append(table.getName()).append(".")
						.append(column.getName()).append(" IS '").append(escapeQuotes(column.getComment())).append("'");
				partSqls.add(comment.toString());
			}
			sqlBuilder.append(",");
		}

		// Every column left a trailing comma. With key columns, the constraint clause follows that
		// comma; without them, the comma is cut off before the closing parenthesis.
		if (pkColumn.length() != 0) {
			appendConstraintSql(table, sqlBuilder, pkColumn.toString());
		} else {
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		}

		sqlBuilder.append(")");
		sqls.add(sqlBuilder.toString());
		sqls.addAll(partSqls);
		// The list order places CREATE TABLE ahead of every comment statement in the batch.
		batchUpdate(sqls.toArray(new String[sqls.size()]));
		// 创建索引
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			if (!"Y".equals(column.getIsPk()) && ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex()))) {
				createIndex(column);
			}
		}
	}

	/**
	 * Number defaults go in unquoted, e.g. 5 gives " DEFAULT (5)".
	 */
	@Override
	protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append(defaultValue);
		sqlBuilder.append(")");
	}

	/**
	 * The default is escaped and quoted, then wrapped by the dialect's date conversion using the
	 * column's format. The quotes flag is not read here.
	 */
	@Override
	protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes) {
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append(new DMDialect().getDateValueFormatString(StringUtil.build("'", escapeQuotes(defaultValue), "'"), format));
		sqlBuilder.append(")");
	}

	/**
	 * Text defaults are quoted and escaped, e.g. O'Neil gives " DEFAULT ('O''Neil') ".
	 */
	@Override
	protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append("'");
		sqlBuilder.append(escapeQuotes(defaultValue));
		sqlBuilder.append("'");
		sqlBuilder.append(") ");
	}

	/**
	 * Doubling single quotes keeps the value a single SQL string literal. Null is returned
	 * unchanged.
	 */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Drops the table only if the count query finds it under the current schema. If the count is
	 * zero, it returns without error.
	 */
	public void dropTable(String tableName) throws SQLException {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		// The table name is concatenated first, then String.format fills %s with the schema. The
		// name is compared through upper().
		String selSql = "select count(*) from all_tab_comments where table_type='TABLE' and OWNER=%s and table_name= upper('";
		selSql = StringUtil.build(selSql, tableName, "')");
		selSql = String.format(selSql, CurrentSchemaUtil.getSchema(true));
		int rtn = queryForObject(selSql, Integer.class);
		if (rtn <= 0) {
			return;
		}
		String sql = StringUtil.build("drop table ", tableName);
		execute(sql);
	}

	/**
	 * Sets the table comment with a single statement.
	 */
	public void updateTableComment(String tableName, String comment) throws SQLException {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, comment, null, null);
		comment = triple.getLeft();

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("COMMENT ON TABLE ").append(tableName).append(" IS ").append("'").append(escapeQuotes(comment)).append("'\n");

		execute(sqlBuilder.toString());
	}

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
	 * Builds ALTER TABLE ADD with type, default and nullability, then an optional comment and
	 * index statement. Unlike createTable, only the index flag creates an index here, and key
	 * columns still go through setDefaultValue.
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
		setDefaultValue(column, sqlBuilder);
		sqls.add(sqlBuilder.toString());

		if (StringUtil.isNotBlank(column.getComment())) {
			String commentSql = StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS ","'", escapeQuotes(column.getComment()),"'");
			sqls.add(commentSql);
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
	 * Statement order is: drop the key constraint, rename, modify, comment, re-add the key, then
	 * change the index. The key is dropped before MODIFY and re-added after it, so the modify runs
	 * while no primary key constraint is on the table.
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
		// 应先删除约束
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			StringBuilder sqlBuilder = new StringBuilder();
			// PK_<table> is the same constraint name that appendConstraintSql gives the key in
			// createTable.
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" DROP CONSTRAINT PK_").append(tableName);
			sqls.add(sqlBuilder.toString());
		}

		// Renames only when the names differ ignoring case; "name" to "NAME" emits no rename.
		if (!columnName.equalsIgnoreCase(column.getName())) {
			StringBuffer modifyName = new StringBuffer("ALTER TABLE ").append(tableName);
			modifyName.append(" RENAME COLUMN ").append(columnName).append(" TO ").append(column.getName());
			sqls.add(modifyName.toString());
		}

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		// Uses the new name, because any rename is earlier in the list.
		sqlBuilder.append(" MODIFY(").append(column.getName()).append(" ");
		sqlBuilder.append(getTableMeta().getColumnType(column));
		
		// Requires isPk to be exactly "N"; a null isPk gets no default clause here, whereas
		// createTable adds one for anything other than "Y".
		if ("N".equals(column.getIsPk())) {
			setDefaultValue(column, sqlBuilder);
		}
		sqlBuilder.append(")");
		sqls.add(sqlBuilder.toString());
		
		// update comment
		if (StringUtil.isNotEmpty(column.getComment())) {
			String commentSql = StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS", "'",
					escapeQuotes(column.getComment()), "'");
			sqls.add(commentSql);
		}
		
		// The re-added key covers only this column.
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			sqlBuilder.setLength(0); // 清空原有的sql
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT PK_").append(tableName);
			sqlBuilder.append(" PRIMARY KEY (").append(column.getName()).append(")");
			sqls.add(sqlBuilder.toString());
		}

		// 修改索引。
		if ("Y".equals(column.getIsIndexChange())) {
			sqlBuilder.setLength(0); // 清空原有的sql	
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

	/**
	 * A blank default is passed to handlerException. Otherwise "number" or "int" columns get an
	 * unquoted default, "date" or "datetime" columns get the dialect date form, and any other type
	 * gets a quoted text default.
	 */
	@Override
	protected void setDefaultValue(Column column, StringBuilder sqlBuilder) {
		String columnName = column.getName();
		String defaultValue = column.getDefaultValue();
		
		if (logger.isDebugEnabled()) {
			logger.debug("column {} is null {} default value is \"{}\" format value is \"{}\".", columnName,
					column.getIsNull(), defaultValue, column.getFormat());
		}
		
		if (StringUtil.isBlank(defaultValue)) {
			// 处理默认值
			handlerException(column, sqlBuilder);
		} else {
			if ("number".equals(column.getColumnType()) || "int".equals(column.getColumnType())) {
				setNumberDefaultValue(sqlBuilder, defaultValue);
			} else if ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType())) {
				setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
			} else {
				setOtherDefaultValue(sqlBuilder, defaultValue);
			}
		}
		
		// Nullability is written only when isUpdateNull is true. isNull "N" gives NOT NULL, and
		// any other value gives NULL.
		if (column.isUpdateNull()) {
			if ("N".equals(column.getIsNull())) {
				sqlBuilder.append(" NOT NULL ");
			} else {
				sqlBuilder.append(" NULL ");
			}
		}
	}

	/**
	 * Adds a foreign key with ON DELETE CASCADE. The constraint name is fk_ plus the foreign-key
	 * table name with its first "W_" removed, ignoring case. Example: W_ORDER_ITEM gives
	 * fk_ORDER_ITEM; the match is not tied to the start, so AW_B gives fk_AB.
	 */
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, pkTableName, null, null);
		pkTableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, fkTableName, null, null);
		fkTableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, pkField, null, null);
		pkField = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, fkField, null, null);
		fkField = triple.getLeft();

		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");

		// ALTER TABLE rtu_threed_table ADD CONSTRAINT fk_threed_table FOREIGN KEY
		// (table_id) REFERENCES rtu_table (table_id) ON DELETE CASCADE
		String sql = StringUtil.build(" ALTER TABLE ", fkTableName, " ADD CONSTRAINT fk_", shortTableName,
				" FOREIGN KEY (", fkField, ") REFERENCES ", pkTableName, " (", pkField, ") ON DELETE CASCADE");
		execute(sql);
	}

	/**
	 * Drops the named constraint from the table after normalizing both names.
	 */
	public void dropForeignKey(String tableName, String keyName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, keyName, null, null);
		keyName = triple.getLeft();

		// ALTER TABLE 要删除的外键表
		// DROP CONSTRAINT 外键名
		String sql = StringUtil.build("ALTER   TABLE   ", tableName, "   DROP   CONSTRAINT  ", keyName);
		execute(sql);

	}

	/**
	 * Appended after the last column's comma. Example: table T with keys ID,CODE adds " CONSTRAINT
	 * PK_T NOT CLUSTER PRIMARY KEY (ID,CODE)".
	 */
	protected void appendConstraintSql(Table table, StringBuilder sqlBuilder, String pkColumn) {
		sqlBuilder.append(" CONSTRAINT PK_").append(table.getName()).append(" NOT CLUSTER PRIMARY KEY (").append(pkColumn)
				.append(")");

	}

}
