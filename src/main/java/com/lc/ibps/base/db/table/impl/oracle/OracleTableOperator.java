/*
 * Builds Oracle DDL strings and runs them to create and drop tables, set table and column
 * comments, add and alter columns, and add or drop foreign keys. Each public method first passes
 * table names, column names and comments through DbQueryUtil.special and keeps only the left
 * element of the returned triple. It then hands the statements to the inherited batchUpdate or
 * execute. The single and batch column methods share one private SQL builder, so a batch runs
 * every column's statements in one batchUpdate call. setDefaultValue picks a default-value setter
 * by column type and is used by the create, add and update paths.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.dialect.OracleDialect;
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
 * Oracle operator built on BaseTableOperator, which supplies databaseCommonConfig, indexOperator,
 * getTableMeta, batchUpdate, execute and queryForObject as used below.
 */
public class OracleTableOperator extends BaseTableOperator {
	private static final Logger logger = LoggerFactory.getLogger(OracleTableOperator.class);

	@Override
	public String getDbType() {
		return "oracle";
	}

	/**
	 * 创建表
	 *
	 * @param table
	 * @throws SQLException
	 */
	public void createTable(Table table) throws SQLException {
		List<Column> columnList = table.getColumnList();
		//创建表的DDL语句
		StringBuilder sqlBuilder = new StringBuilder();
		//主键语句
		StringBuilder pkColumn = new StringBuilder();
		// 转换表名和表描述
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, table.getName(), null, null);
		// The converted name and comment are written back into the Table, so the caller's object
		// holds the converted values after this call.
		table.setName(triple.getLeft());
		triple = DbQueryUtil.special(databaseCommonConfig, table.getComment(), null, null);
		table.setComment(triple.getLeft());
		// 拼接所有需要执行的语句
		List<String> sqls = new ArrayList<String>();
		// 拼接注释语句
		List<String> partSqls = new ArrayList<String>();
		// 表描述
		if (table.getComment() != null && table.getComment().length() > 0) {
			// Comment statements go into a separate list so they run after CREATE TABLE, because
			// COMMENT ON needs the table to exist.
			StringBuilder commentSql = new StringBuilder("COMMENT ON TABLE ").append(table.getName()).append(" IS '").append(escapeLiteral(table.getComment())).append("'");
			partSqls.add(commentSql.toString());
		}
		sqlBuilder.append("CREATE TABLE ").append(table.getName()).append(" (");
		Column column = null;
		for (int i = 0; i < columnList.size(); i++) {
			column = columnList.get(i);
			// 转换字段名和字段注释
			triple = DbQueryUtil.special(databaseCommonConfig, column.getName(), null, null);
			// Column names and comments are also written back into the caller's Column objects.
			column.setName(triple.getLeft());
			triple = DbQueryUtil.special(databaseCommonConfig, column.getComment(), null, null);
			column.setComment(triple.getLeft());
			sqlBuilder.append("    ").append(column.getName()).append("    ");
			sqlBuilder.append(getTableMeta().getColumnType(column));
			sqlBuilder.append(" ");
			// Primary-key columns are gathered into a comma list, e.g. ID then CODE gives
			// "ID,CODE". They skip setDefaultValue, so they get no DEFAULT and no NULL or NOT NULL
			// clause.
			if ("Y".equals(column.getIsPk())) {
				if (pkColumn.length() == 0) {
					pkColumn.append(column.getName());
				} else {
					pkColumn.append(",").append(column.getName());
				}
			} else {
				setDefaultValue(column, sqlBuilder);
			}
			if (column.getComment() != null && column.getComment().length() > 0) {
				StringBuilder comment = new StringBuilder("COMMENT ON COLUMN ").append(table.getName()).append(".").append(column.getName()).append(" IS '").append(escapeLiteral(column.getComment())).append("'");
				partSqls.add(comment.toString());
			}
			// Every column definition ends with a comma, so the clause chosen below must deal with
			// the trailing one.
			sqlBuilder.append(",");
		}
		// With a key, the CONSTRAINT clause follows the last comma, giving e.g. "..., CONSTRAINT
		// PK_T PRIMARY KEY (ID))". Without a key, the trailing comma is cut off.
		if (pkColumn.length() != 0) {
			appendConstraintSql(table, sqlBuilder, pkColumn.toString());
		} else {
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		}
		sqlBuilder.append(")");
		sqls.add(sqlBuilder.toString());
		// The CREATE statement is placed first, and the comment statements follow it in the same
		// batch.
		sqls.addAll(partSqls);
		// 执行表创建
		this.batchUpdate(sqls.toArray(new String[sqls.size()]));
		// Indexes are made only after the batch has created the table, and only for non-key
		// columns flagged as foreign key or index.
		for (int i = 0; i < columnList.size(); i++) {
			column = columnList.get(i);
			if (!"Y".equals(column.getIsPk()) && ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex()))) {
				createIndex(column);
			}
		}
	}

	/**
	 * The key constraint is named PK_ plus the table name, and getUpdateColumnSql drops and
	 * re-adds it by that same name.
	 */
	protected void appendConstraintSql(Table table, StringBuilder sqlBuilder, String pkColumn) {
		sqlBuilder.append(" CONSTRAINT PK_").append(table.getName()).append(" PRIMARY KEY (").append(pkColumn).append(")");
	}

	@Override
	protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		// 默认值是数值
		sqlBuilder.append(" DEFAULT (");
		// Numeric defaults are appended unquoted inside parentheses.
		sqlBuilder.append(defaultValue);
		sqlBuilder.append(")");
	}

	@Override
	protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes) {
		sqlBuilder.append(" DEFAULT (");
		// The value is quoted and escaped, then handed with the column format to OracleDialect for
		// a date expression. The quotes argument is not read here.
		sqlBuilder.append(new OracleDialect().getDateValueFormatString(StringUtil.build("'", escapeLiteral(defaultValue), "'"), format));
		sqlBuilder.append(")");
	}

	@Override
	protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		// 默认值是字符
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append("'");
		sqlBuilder.append(escapeLiteral(defaultValue));
		sqlBuilder.append("'");
		// Ends with a trailing space, unlike the number and date variants.
		sqlBuilder.append(") ");
	}

	private static String escapeLiteral(String value) {
		// Doubles each single quote so the value fits inside a quoted SQL literal, e.g. O'Brien
		// becomes O''Brien. Null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 删除表
	 *
	 * @param tableName
	 */
	public void dropTable(String tableName) throws SQLException {
		// 表名，需要转换
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		// The count covers only the current user's tables and compares against the upper-cased
		// name.
		String selSql = StringUtil.build("select count(*) amount from user_tables where table_name = upper('", escapeLiteral(tableName), "')");
		int rtn = queryForObject(selSql, Integer.class);
		// A missing table returns quietly instead of letting DROP TABLE fail.
		if (rtn <= 0) {
			return;
		}
		String sql = StringUtil.build("drop table ", tableName);
		execute(sql);
	}

	/**
	 * 更新表注释
	 *
	 * @param tableName
	 * @param comment
	 * @throws SQLException
	 */
	public void updateTableComment(String tableName, String comment) throws SQLException {
		// 转换表名
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, comment, null, null);
		comment = triple.getLeft();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("COMMENT ON TABLE ").append(tableName).append(" IS '").append(escapeLiteral(comment)).append("'\n");
		execute(sqlBuilder.toString());
	}

	/**
	 * 添加字段
	 *
	 * @param tableName
	 * @param column
	 */
	public void addColumn(String tableName, Column column) throws SQLException {
		List<String> sqls = getAddColumnSql(tableName, column);
		this.batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	@Override
	public void addColumnBatch(final String tableName, final List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		// Statements for all columns go into one list, so the whole batch is sent in a single
		// batchUpdate.
		for (Column column : columns) {
			sqls.addAll(getAddColumnSql(tableName, column));
		}
		this.batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	private List<String> getAddColumnSql(final String tableName, final Column column) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		String table = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, column.getName(), null, null);
		column.setName(triple.getLeft());
		triple = DbQueryUtil.special(databaseCommonConfig, column.getComment(), null, null);
		column.setComment(triple.getLeft());
		List<String> sqls = new ArrayList<String>();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(table);
		sqlBuilder.append(" ADD ");
		sqlBuilder.append(column.getName()).append(" ");
		sqlBuilder.append(getTableMeta().getColumnType(column));
		// Unlike createTable, the default and null clause is applied here whether or not the
		// column is flagged as a key.
		setDefaultValue(column, sqlBuilder);
		sqls.add(sqlBuilder.toString());
		if (StringUtil.isNotBlank(column.getComment())) {
			String commentSql = StringUtil.build("COMMENT ON COLUMN ", table, ".", column.getName(), " IS '", escapeLiteral(column.getComment()), "'");
			sqls.add(commentSql);
		}
		// 创建索引
		if ("Y".equals(column.getIsIndex())) {
			Index idx = createIndexObject(column);
			sqls.add(indexOperator.createIndexSql(idx));
		}
		return sqls;
	}

	/**
	 * 编辑字段
	 *
	 * @param tableName
	 * @param columnName
	 * @param column
	 * @throws SQLException
	 */
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		List<String> sqls = getUpdateColumnSql(tableName, columnName, column);
		this.batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	@Override
	public void updateColumnBatch(final String tableName, final List<String> columnNames, final List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		int i = 0;
		for (Column column : columns) {
			// columnNames is read in step with columns, so it needs at least as many entries,
			// holding the current name of each column.
			sqls.addAll(getUpdateColumnSql(tableName, columnNames.get(i++), column));
		}
		this.batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	private List<String> getUpdateColumnSql(final String tableName, String columnName, final Column column) {
		// 转换表名
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		String table = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, columnName, null, null);
		columnName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, column.getName(), null, null);
		column.setName(triple.getLeft());
		triple = DbQueryUtil.special(databaseCommonConfig, column.getComment(), null, null);
		column.setComment(triple.getLeft());
		List<String> sqls = new ArrayList<String>();
		// When a key change is flagged, the old PK_ constraint is dropped first so the column can
		// be altered. It is re-added after MODIFY.
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("ALTER TABLE ").append(table).append(" DROP CONSTRAINT PK_").append(table);
			sqls.add(sqlBuilder.toString());
		}
		// 字段改名
		if (!columnName.equalsIgnoreCase(column.getName())) {
			StringBuffer modifyName = new StringBuffer("ALTER TABLE ").append(table);
			modifyName.append(" RENAME COLUMN ").append(columnName).append(" TO ").append(column.getName());
			sqls.add(modifyName.toString());
		}
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(table);
		sqlBuilder.append(" MODIFY(").append(column.getName()).append(" ");
		sqlBuilder.append(getTableMeta().getColumnType(column));
		// Default and null clauses are added only when isPk is exactly "N". A null isPk skips
		// them.
		if ("N".equals(column.getIsPk())) {
			setDefaultValue(column, sqlBuilder);
		}
		sqlBuilder.append(")");
		sqls.add(sqlBuilder.toString());
		if (StringUtil.isNotEmpty(column.getComment())) {
			String commentSql = StringUtil.build("COMMENT ON COLUMN ", table, ".", column.getName(), " IS'", escapeLiteral(column.getComment()), "'");
			sqls.add(commentSql);
		}
		// The re-added constraint covers only this column.
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			sqlBuilder.setLength(0);
			sqlBuilder.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT PK_").append(table).append(" PRIMARY KEY (").append(column.getName()).append(")");
			sqls.add(sqlBuilder.toString());
		}
		// Index work happens only when an index change is flagged. The index is created when
		// isIndex is "Y", and dropped when it is not and isFk is "N", using the column's own table
		// name. Any other case adds no statement.
		if ("Y".equals(column.getIsIndexChange())) {
			sqlBuilder.setLength(0);
			if ("Y".equals(column.getIsIndex())) {
				sqlBuilder.append(indexOperator.createIndexSql(createIndexObject(column)));
			} else if ("N".equals(column.getIsFk())) {
				sqlBuilder.append(indexOperator.dropIndexSql(column.getTableName(), this.createIndexName(column)));
			}
			if (sqlBuilder.length() > 0) {
				sqls.add(sqlBuilder.toString());
			}
		}
		return sqls;
	}

	/**
	 * 处理默认值
	 *
	 * @param column
	 * @param sqlBuilder
	 */
	@Override
	protected void setDefaultValue(Column column, StringBuilder sqlBuilder) {
		String columnName = column.getName();
		String defaultValue = column.getDefaultValue();
		if (logger.isDebugEnabled()) {
			logger.debug("column {} is null {} default value is \"{}\" format value is \"{}\".", columnName, column.getIsNull(), defaultValue, column.getFormat());
		}
		// A blank default goes to handlerException. Otherwise number and int take the raw value,
		// date and datetime take a dialect date expression, and every other type takes a quoted
		// string.
		if (StringUtil.isBlank(defaultValue)) {
			handlerException(column, sqlBuilder);
		} else if ("number".equals(column.getColumnType()) || "int".equals(column.getColumnType())) {
			setNumberDefaultValue(sqlBuilder, defaultValue);
		} else if ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType())) {
			setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
		} else {
			setOtherDefaultValue(sqlBuilder, defaultValue);
		}
		// 更新字段是否为空
		if (column.isUpdateNull()) {
			// 是否不为空
			if ("N".equals(column.getIsNull())) {
				sqlBuilder.append(" NOT NULL ");
				// 是否空
			} else {
				sqlBuilder.append(" NULL ");
			}
		}
	}

	/**
	 * 添加外键
	 *
	 * @param pkTableName
	 * @param fkTableName
	 * @param pkField
	 * @param fkField
	 */
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		// 转换表名
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, pkTableName, null, null);
		pkTableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, fkTableName, null, null);
		fkTableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, pkField, null, null);
		pkField = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, fkField, null, null);
		fkField = triple.getLeft();
		// Drops the first "W_" in any letter case to form the constraint name, e.g. table w_order
		// gives fk_order.
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");
		// ON DELETE CASCADE removes child rows when the referenced row in the key table is
		// deleted.
		String sql = StringUtil.build(" ALTER TABLE ", fkTableName, " ADD CONSTRAINT fk_", shortTableName, " FOREIGN KEY (", fkField, ") REFERENCES ", pkTableName, " (", pkField, ") ON DELETE CASCADE");
		execute(sql);
	}

	/**
	 * 删除外键
	 *
	 * @param tableName
	 * @param keyName
	 */
	public void dropForeignKey(String tableName, String keyName) {
		// 转换表名
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, keyName, null, null);
		keyName = triple.getLeft();
		// The constraint name goes through the same conversion as the table name before the drop.
		String sql = StringUtil.build("ALTER   TABLE   ", tableName, "   DROP   CONSTRAINT  ", keyName);
		execute(sql);
	}

}
