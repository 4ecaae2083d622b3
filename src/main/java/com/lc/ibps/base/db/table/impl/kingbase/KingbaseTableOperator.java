/*
 * Builds and runs Kingbase DDL for tables, columns, comments, primary keys, indexes and foreign
 * keys on top of BaseTableOperator. Before any SQL is built, each table name, column name and
 * comment passed in goes through DbQueryUtil.special with the shared databaseCommonConfig, and the
 * left value of the returned triple is used. Where a Table or Column object is given, that value
 * is written back into it, so callers see the changed names afterwards. Statements are assembled
 * as strings and run either together through batchUpdate or one at a time through execute. Index
 * statements come from the inherited indexOperator, and the three protected overrides define how
 * number, date and other default values are written.
 */
package com.lc.ibps.base.db.table.impl.kingbase;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.dialect.KingbaseDialect;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Kingbase的表相关操作
 *
 */
public class KingbaseTableOperator extends BaseTableOperator {

	@Override
	public String getDbType() {
		return "kingbase";
	}

	/**
	 * Builds one CREATE TABLE statement plus separate COMMENT ON statements, runs them in a single
	 * batch, then creates single-column indexes; the comment statements are queued in partSqls so
	 * they follow the CREATE and the table exists when they run.
	 */
	public void createTable(Table table) throws SQLException {
		// 列相关属性的拼接
		// 对每个字段
		// 是否主键=》是主键，则记录主键字段；
		// 否则=》设置默认值
		// 有注释则生成字段注释语句
		// 组合出sql.
		List<Column> columnList = table.getColumnList();
		StringBuilder sqlBuilder = new StringBuilder();
		// Collects primary-key column names separated by commas, e.g. ID then CODE gives
		// "ID,CODE", for one composite PK_<table> constraint.
		StringBuilder pkColumn = new StringBuilder();
		Triple<String, String, Object> triple=DbQueryUtil.special(databaseCommonConfig, table.getName(),null,null);
		table.setName(triple.getLeft());
		triple=DbQueryUtil.special(databaseCommonConfig, table.getComment(),null,null);
		table.setComment(triple.getLeft());
		List<String> sqls = new ArrayList<String>();
		List<String> partSqls = new ArrayList<String>();
		if(table.getComment() != null && table.getComment().length() > 0){
			partSqls.add(StringUtil.build("COMMENT ON TABLE ",table.getName(), " IS ","'",table.getComment(),
					"'\n"));
		}
		sqlBuilder.append("CREATE TABLE ").append(table.getName()).append(" (\n");
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			triple=DbQueryUtil.special(databaseCommonConfig, column.getName(),null,null);
			column.setName(triple.getLeft());
			triple=DbQueryUtil.special(databaseCommonConfig, column.getComment(),null,null);
			column.setComment(triple.getLeft());
			sqlBuilder.append("    ").append(column.getName()).append("    ");
			sqlBuilder.append(getTableMeta().getColumnType(column));
			sqlBuilder.append(" ");
			// Primary-key columns get no default clause; every other column goes through
			// setDefaultValue.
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
				String comment = StringUtil.build("COMMENT ON COLUMN ", table.getName(), ".", column.getName(), " IS ", "'", column.getComment(),
						"'\n");
				partSqls.add(comment);
			}
			// A comma follows every column, so the key constraint can be appended directly; e.g.
			// columns ID (key) and NAME give "ID type ,    NAME type ...,    CONSTRAINT PK_T
			// PRIMARY KEY (ID)".
			sqlBuilder.append(",");
		}
		// Without a key, the trailing comma left by the last column is cut off instead.
		if (pkColumn.length() != 0) {
			sqlBuilder.append("    CONSTRAINT PK_").append(table.getName()).append(" PRIMARY KEY (").append(pkColumn).append(")");
		} else {
			// 去掉最后的“,”
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		}
		sqlBuilder.append("\n)");
		sqls.add(sqlBuilder.toString());
		sqls.addAll(partSqls);
		// One batch runs the CREATE first and then all comment statements in list order.
		batchUpdate(sqls.toArray(new String[sqls.size()]));
		// create index.
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			// Indexes are created only after the batch, once the table exists; key columns are
			// skipped, while foreign-key or index-flagged columns each get their own index.
			if (!"Y".equals(column.getIsPk()) && ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex()))) {
				createIndex(column);// 建立单字段索引
			}
		}
	}

	/**
	 * Number defaults go in unquoted inside parentheses, e.g. "0" becomes " DEFAULT (0)".
	 */
	@Override
	protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append(defaultValue);
		sqlBuilder.append(")");
	}

	/**
	 * The default is made into a quoted literal with inner quotes doubled and handed to
	 * KingbaseDialect to wrap with the date format, all inside DEFAULT ( ... ).
	 */
	@Override
	protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes) {
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append(new KingbaseDialect().getDateValueFormatString(StringUtil.build("'", quoteLiteral(defaultValue), "'"), format));
		sqlBuilder.append(")");
	}

	/**
	 * Other defaults are always single-quoted with embedded quotes doubled; the trailing space
	 * separates the clause from whatever is appended next.
	 */
	@Override
	protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append("'");
		sqlBuilder.append(quoteLiteral(defaultValue));
		sqlBuilder.append("'");
		sqlBuilder.append(") ");
	}

	/**
	 * Doubles each single quote for use inside a SQL string literal, e.g. O'Neil becomes O''Neil;
	 * null passes through as null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public void dropTable(String tableName) throws SQLException {
		Triple<String, String, Object> triple=DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName=triple.getLeft();
		// Dropping a table that the metadata lookup does not find does nothing and raises no
		// error.
		if (!getTableMeta().isTableExist(tableName)) {
			return;
		}
		String sql = StringUtil.build("DROP TABLE ", tableName);
		execute(sql);
	}

	/**
	 * Replaces the table comment with one statement run on its own, outside any batch.
	 */
	public void updateTableComment(String tableName, String comment) throws SQLException {
		Triple<String, String, Object> triple=DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName=triple.getLeft();
		triple=DbQueryUtil.special(databaseCommonConfig, comment,null,null);
		comment=triple.getLeft();
		StringBuilder sb = new StringBuilder();
		sb.append("COMMENT ON TABLE ").append(tableName).append(" IS '").append(comment).append("'");
		execute(sb.toString());
	}

	/**
	 * Runs the ADD, comment and optional index statements for one column as one batch.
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
	 * Returns the ALTER TABLE ADD statement, then a COMMENT ON COLUMN when the comment is
	 * non-empty, then a CREATE INDEX when the column is flagged for indexing. Unlike createTable,
	 * NOT NULL is added when isNull is "N", and setDefaultValue is called whatever the key flag.
	 */
	private List<String> getAddColumnSql(String tableName, Column column) {
		Triple<String, String, Object> triple=DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName=triple.getLeft();
		triple=DbQueryUtil.special(databaseCommonConfig, column.getName(),null,null);
		column.setName(triple.getLeft());
		triple=DbQueryUtil.special(databaseCommonConfig, column.getComment(),null,null);
		column.setComment(triple.getLeft());
		List<String> sqls = new ArrayList<String>();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ADD ");
		sqlBuilder.append(column.getName()).append(" ");
		sqlBuilder.append(getTableMeta().getColumnType(column));
		setDefaultValue(column, sqlBuilder);
		if ("N".equals(column.getIsNull())) {
			sqlBuilder.append(" NOT NULL ");
		}
		sqlBuilder.append("\n");
		sqls.add(sqlBuilder.toString());
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS ", "'", column.getComment(), "'"));
		}
		// 索引
		if ("Y".equals(column.getIsIndex())) {
			Index idx = createIndexObject(column);
			sqls.add(indexOperator.createIndexSql(idx));
		}

		return sqls;
	}

	/**
	 * Runs all the statements needed to change one column as a single batch.
	 */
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
	 * Produces statements in a fixed order: drop the key, rename, change type, adjust default or
	 * nullability, comment, re-add the key, then create or drop the index. The rename comes early
	 * because every later statement refers to the column by its new name.
	 */
	private List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		Triple<String, String, Object> triple=DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName=triple.getLeft();
		triple=DbQueryUtil.special(databaseCommonConfig, columnName,null,null);
		columnName=triple.getLeft();
		triple=DbQueryUtil.special(databaseCommonConfig, column.getName(),null,null);
		column.setName(triple.getLeft());
		triple=DbQueryUtil.special(databaseCommonConfig, column.getComment(),null,null);
		column.setComment(triple.getLeft());
		List<String> sqls = new ArrayList<String>();
		// 修改主键，删除原有主键
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" DROP CONSTRAINT ").append("PK_").append(tableName);
			sqls.add(sqlBuilder.toString());
		}

		// No rename is issued when the names differ only in letter case.
		if (!columnName.equalsIgnoreCase(column.getName())) {
			StringBuffer modifyName = new StringBuffer("ALTER TABLE ").append(tableName);
			modifyName.append(" RENAME COLUMN ").append(columnName).append(" TO ").append(column.getName());
			sqls.add(modifyName.toString());
		}

		// 第一步，修改列类型
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ALTER ").append(column.getName()).append(" TYPE ");
		// 此处将 NULL 和 NOT NULL 删掉了
		sqlBuilder.append(getTableMeta().getColumnType(column).replace("NULL", ""));
		sqls.add(sqlBuilder.toString());

		// 第二步，修改默认值
		StringBuilder defaultSqlBuilder = new StringBuilder();
		defaultSqlBuilder.append("ALTER TABLE ").append(tableName);
		defaultSqlBuilder.append(" ALTER ").append(column.getName());
		// Exactly one statement comes from this step: a given default is set as a quoted literal;
		// otherwise number and date columns drop their default, non-nullable other columns get SET
		// NOT NULL, and nullable other columns get SET DEFAULT NULL.
		if (StringUtil.isNotEmpty(column.getDefaultValue())) {
			defaultSqlBuilder.append(" SET DEFAULT '").append(quoteLiteral(column.getDefaultValue())).append("' ");
		} else if ("N".equals(column.getIsNull())) {
			if (column.getColumnType().equals("number") || column.getColumnType().equals("date")) {
				defaultSqlBuilder.append(" DROP DEFAULT ");
			} else {
				defaultSqlBuilder.append(" SET NOT NULL ");
			}
		} else {
			if (column.getColumnType().equals("number") || column.getColumnType().equals("date")) {
				// 数字、日期类型删除默认值
				defaultSqlBuilder.append(" DROP DEFAULT ");
			} else {
				defaultSqlBuilder.append(" SET DEFAULT NULL ");
			}
		}
		sqls.add(defaultSqlBuilder.toString());

		// 修改列注释
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(StringUtil.build("COMMENT ON COLUMN ", tableName, ".", column.getName(), " IS ", "'", column.getComment(), "'"));
		}
		// The key is re-added under the same PK_<table> name, on this single column only.
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			// 第三步 修改主键
			sqlBuilder.setLength(0);
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT ").append("PK_").append(tableName).append(" PRIMARY KEY (")
					.append(column.getName()).append(")");
			sqls.add(sqlBuilder.toString());
		}		
		// 处理索引,有索引，则建立相关索引 ，无索引，则删除索引
		
		if ("Y".equals(column.getIsIndexChange())) {
			sqlBuilder.setLength(0);
			if ("Y".equals(column.getIsIndex())) {
				sqlBuilder.append(indexOperator.createIndexSql(createIndexObject(column)));
			} else if ("N".equals(column.getIsFk())) {
				// 非外键则删除索引
				sqlBuilder.append(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
			}
			if (sqlBuilder.length() > 0) {
				sqls.add(sqlBuilder.toString());
			}
		}
		return sqls;
	}

	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		Triple<String, String, Object> triple=DbQueryUtil.special(databaseCommonConfig, pkTableName,null,null);
		pkTableName=triple.getLeft();
		triple=DbQueryUtil.special(databaseCommonConfig, fkTableName,null,null);
		fkTableName=triple.getLeft();
		triple=DbQueryUtil.special(databaseCommonConfig, pkField,null,null);
		pkField=triple.getLeft();
		triple=DbQueryUtil.special(databaseCommonConfig, fkField,null,null);
		fkField=triple.getLeft();
		// The constraint name drops the first W_ found anywhere in the table name, ignoring case,
		// e.g. W_ORDER gives fk_ORDER; with ON DELETE CASCADE, deleting a parent row also deletes
		// its child rows.
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");
		String sql = StringUtil.build(" ALTER TABLE ", fkTableName, " ADD CONSTRAINT fk_", shortTableName, " FOREIGN KEY (", fkField, ") REFERENCES ",
				pkTableName, " (", pkField, ") ON DELETE CASCADE");
		execute(sql);
	}

	/**
	 * keyName is the full constraint name, such as one built by addForeignKey; the extra spaces in
	 * the statement do not matter to SQL.
	 */
	public void dropForeignKey(String tableName, String keyName) {
		Triple<String, String, Object> triple=DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName=triple.getLeft();
		triple=DbQueryUtil.special(databaseCommonConfig, keyName,null,null);
		keyName=triple.getLeft();
		String sql = StringUtil.build("ALTER   TABLE   ", tableName, "   DROP   CONSTRAINT  ", keyName);
		execute(sql);
	}
}
