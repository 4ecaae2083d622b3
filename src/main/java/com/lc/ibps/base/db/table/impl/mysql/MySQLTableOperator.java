/*
 * Builds MySQL DDL text for creating and dropping tables, changing table comments, adding or
 * changing columns, and adding primary keys, indexes and foreign keys. The statements run through
 * the inherited execute and batchUpdate methods. Nearly every table name, column name and comment
 * is first passed through DbQueryUtil.special with databaseCommonConfig, and the left element of
 * the result replaces the original. Several methods write the converted values back into the Table
 * or Column objects they were given. queryForObject is the one read path, and it rewrites its SQL
 * for the current tenant when tenant mode is on.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.util.optional.Pair;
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
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLTableOperator extends BaseTableOperator {
	private static Logger logger = LoggerFactory.getLogger(MySQLTableOperator.class);

	@Override
	public String getDbType() {
		// This string is also sent as the "dbType" parameter to the tenant SQL rewriting in
		// queryForObject.
		return "mysql";
	}

	@Override
	protected <T> T queryForObject(String sql, Class<T> requiredType) {
		OperatorParamter[] paramters = new OperatorParamter[1];
		paramters[0] = new OperatorParamter("dbType", getDbType());

		if (TenantUtil.isTenantEnabled()) {
			String tenantId = TenantContext.getCurrentTenantId();
			String schemaName = null;
			try {
				// The ignore flag is set only around the schema-name lookup and cleared in
				// finally, so it does not stay set if the lookup throws.
				TenantContext.ignoreOne(true);
				schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
			} finally {
				TenantContext.clearIgnoreOne();
			}
			String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());

			// Tenancy of type "table" rewrites the SQL by tenant id. Otherwise the SQL is
			// rewritten only when a real schema name was found, and a blank name leaves it
			// unchanged.
			if ("table".equalsIgnoreCase(schemaType)) {
				sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
			} else if (StringUtil.isNotBlank(schemaName)) {
				sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
			}
		}

		return jdbcTemplate.queryForObject(sql, requiredType);
	}

	@Override
	public void createTable(Table table) throws SQLException {
		List<Column> columnList = table.getColumnList();
		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder pkColumnBuilder = new StringBuilder();
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, table.getName(), null, null);
		// The converted name and comment are stored back on the Table, so the caller sees the
		// converted values after this call.
		table.setName(triple.getLeft());
		triple = DbQueryUtil.special(databaseCommonConfig, table.getComment(), null, null);
		table.setComment(triple.getLeft());
		sqlBuilder.append("CREATE TABLE ").append(table.getName()).append(" (\n");

		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			triple = DbQueryUtil.special(databaseCommonConfig, column.getName(), null, null);
			column.setName(triple.getLeft());
			triple = DbQueryUtil.special(databaseCommonConfig, column.getComment(), null, null);
			column.setComment(triple.getLeft());
			sqlBuilder.append(column.getName()).append(" ");
			// 获取列类型.
			sqlBuilder.append(getTableMeta().getColumnType(column));
			sqlBuilder.append(" ");

			// Only non-key columns get a default clause. Key columns are collected into a
			// comma-separated list instead, so columns id and code give "id,code".
			if (!"Y".equals(column.getIsPk())) {
				// 设置列的默认值
				setDefaultValue(column, sqlBuilder);
			} else {
				if (pkColumnBuilder.length() <= 0) {
					pkColumnBuilder.append(column.getName());
				} else {
					pkColumnBuilder.append(",").append(column.getName());
				}
			}

			if (StringUtil.isNotEmpty(column.getComment())) {
				sqlBuilder.append(" COMMENT '").append(column.getComment()).append("'");
			}

			// Every column definition ends with a comma. Either the PRIMARY KEY clause follows it,
			// or the last comma is trimmed when there is no key.
			sqlBuilder.append(",");
		}
		if (pkColumnBuilder.length() > 0) {
			sqlBuilder.append(" PRIMARY KEY (").append(pkColumnBuilder.toString()).append(")");
		} else {
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		}
		sqlBuilder.append("\n)");
		if (StringUtil.isNotEmpty(table.getComment())) {
			sqlBuilder.append(" COMMENT='").append(table.getComment()).append("'");
		}

		// utf8_bin collation makes string comparisons in this table binary and therefore
		// case-sensitive.
		sqlBuilder.append(" COLLATE utf8_bin ");
		sqlBuilder.append(";");

		execute(sqlBuilder.toString());
		// Indexes are created only after CREATE TABLE has run, because they need the table to
		// exist. Key columns are skipped, and columns flagged as foreign key or index each get an
		// index.
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			if ("Y".equals(column.getIsPk()))
				continue;

			if ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex())) {
				this.createIndex(column);
			}
		}

	}

	/**
	 * Gives a current_timestamp default only to non-nullable date or datetime columns. Any other
	 * column leaves the builder untouched.
	 */
	@Override
	protected void handlerException(Column column, StringBuilder sqlBuilder) {
		// 不为空的也设置一个默认值
		if ("N".equalsIgnoreCase(column.getIsNull())
				&& ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType()))) {
			setDateDefaultValue(sqlBuilder, "current_timestamp", column.getFormat(), false);
		}
	}

	@Override
	public void dropTable(final String tableName) throws SQLException {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		String tName = triple.getLeft();

		// A missing table returns quietly, so dropping the same table twice raises no error.
		if (!getTableMeta().isTableExist(tName)) {
			return;
		}

		String sql = StringUtil.build("drop table ", tName);

		execute(sql);
	}

	@Override
	public void updateTableComment(String tableName, String comment) throws SQLException {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, comment, null, null);
		comment = triple.getLeft();

		StringBuilder sqlBuilder = new StringBuilder();
		// Produces text such as "ALTER TABLE t COMMENT 'note';" followed by a newline.
		sqlBuilder.append("ALTER TABLE ").append(tableName).append(" COMMENT '").append(comment).append("';\n");
		execute(sqlBuilder.toString());

	}

	@Override
	public void addColumn(String tableName, Column column) throws SQLException {
		// A single column is wrapped in a list so that single and batch adds share one path.
		List<Column> columns = new ArrayList<Column>();
		columns.add(column);
		this.addColumnBatch(tableName, columns);
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		for (Column column : columns) {
			// Each column yields an ADD statement and, when needed, an index statement placed
			// right after it. This order means the index is built after its column exists.
			Pair<String, String> pair = getAddColumnSql(tableName, column);
			sqls.add(pair.getFirst());
			if(StringUtil.isNotBlank(pair.getSecond())) {
				sqls.add(pair.getSecond());
			}
		}
		
		
		batchUpdate(sqls);
	}

	/**
	 * Produces "ALTER TABLE t ADD (c type default NOT NULL COMMENT '...');". The default is
	 * applied whatever the key flag, and only the index flag (not the foreign-key flag) produces
	 * index SQL.
	 */
	private Pair<String, String> getAddColumnSql(String tableName, Column column){
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, column.getName(), null, null);
		column.setName(triple.getLeft());
		triple = DbQueryUtil.special(databaseCommonConfig, column.getComment(), null, null);
		column.setComment(triple.getLeft());

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ADD (");
		sqlBuilder.append(column.getName()).append(" ");
		sqlBuilder.append(this.getTableMeta().getColumnType(column));
		
		
		setDefaultValue(column, sqlBuilder);

		if ("N".equals(column.getIsNull())) {
			sqlBuilder.append(" NOT NULL ");
		}
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqlBuilder.append(" COMMENT '").append(column.getComment()).append("'");
		}

		sqlBuilder.append(");");
		
		String idxSql = null;
		if ("Y".equals(column.getIsIndex())) {
			Index idx = this.createIndexObject(column);
			idxSql = this.indexOperator.createIndexSql(idx);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("add column sql==========>{}", sqlBuilder.toString());
		}

		return Pair.of(sqlBuilder.toString(), idxSql);
	}
	
	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		updateColumnBatch(tableName, Collections.singletonList(columnName), Collections.singletonList(column));
	}

	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<String>();
		// i walks columnNames in step with columns. Each position pairs an old column name with
		// its new definition, so columnNames must be at least as long as columns.
		int i = 0;
		for (Column column : columns) {
			// The per-column order is CHANGE, then ADD PRIMARY KEY, then the index change. This
			// lets the key be re-added after CHANGE has dropped the old one. Blank statements are
			// left out of the batch.
			String updateColumnSql = getUpdateColumnSql(tableName, columnNames.get(i), column);
			String addPkSql = getAddPkSql(tableName, columnNames.get(i), column);
			String indexSql = getUpdateIndexSql(column);
			if(StringUtil.isNotBlank(updateColumnSql)) {
				sqls.add(updateColumnSql);
			}
			if(StringUtil.isNotBlank(addPkSql)) {
				sqls.add(addPkSql);
			}
			if(StringUtil.isNotBlank(indexSql)) {
				sqls.add(indexSql);
			}
			i++;
		}
		batchUpdate(sqls.toArray(new String[] {}));
	}
	
	private String getUpdateColumnSql(String tableName, String columnName, Column column) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, columnName, null, null);
		columnName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, column.getName(), null, null);
		column.setName(triple.getLeft());
		triple = DbQueryUtil.special(databaseCommonConfig, column.getComment(), null, null);
		column.setComment(triple.getLeft());

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		
		// 这里是修改主键！去掉原来表的主键
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			// The trailing comma joins the key drop and the CHANGE clause into one ALTER
			// statement.
			sqlBuilder.append(" DROP PRIMARY KEY,");
		}
		
		
		// CHANGE renames the old column and sets its type in one clause, for example "ALTER TABLE
		// t CHANGE a b int".
		sqlBuilder.append(" CHANGE ").append(columnName).append(" ").append(column.getName());
		sqlBuilder.append(" ").append(this.getTableMeta().getColumnType(column));

		// The default is added only when the key flag is exactly "N". A null flag gets no default
		// here, whereas createTable gives a default to anything other than "Y".
		if ("N".equals(column.getIsPk())) {
			setDefaultValue(column, sqlBuilder);
		}
		if ("N".equals(column.getIsNull())) {
			sqlBuilder.append(" NOT NULL ");
		}
		if (column.getComment() != null && column.getComment().length() > 0) {
			sqlBuilder.append(" COMMENT '").append(column.getComment()).append("'");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("update column sql==========>{}", sqlBuilder.toString());
		}

		
		return sqlBuilder.toString();
	}
	
	/**
	 * Returns an empty string unless both the key and key-changed flags are "Y". It reads
	 * column.getName(), which getUpdateColumnSql has already converted earlier in the same loop.
	 */
	private String getAddPkSql(String tableName, String columnName, Column column) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, columnName, null, null);
		columnName = triple.getLeft();

		StringBuilder sqlBuilder = new StringBuilder();
		// 这里是修改主键！修改后的表添加主键
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" ADD PRIMARY KEY (").append(column.getName()).append(")");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("update column sql==========>{}", sqlBuilder.toString());
		}
		
		return sqlBuilder.toString();
	}
	
	/**
	 * Acts only when the index-changed flag is "Y". A flag of "Y" creates the index. Otherwise the
	 * index is dropped only when the foreign-key flag is exactly "N", so a column still marked as
	 * a foreign key keeps it.
	 */
	private String getUpdateIndexSql(Column column) {
		StringBuilder sqlBuilder = new StringBuilder();
		if ("Y".equals(column.getIsIndexChange())) {
			if ("Y".equals(column.getIsIndex())) {
				sqlBuilder.append(this.indexOperator.createIndexSql(createIndexObject(column)));
			} else if ("N".equals(column.getIsFk())) {
				sqlBuilder.append(this.indexOperator.dropIndexSql(column.getTableName(), this.createIndexName(column)));
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("update column sql==========>{}", sqlBuilder.toString());
		}
		
		return sqlBuilder.toString();
	}
	
	@Override
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, pkTableName, null, null);
		pkTableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, fkTableName, null, null);
		fkTableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, pkField, null, null);
		pkField = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, fkField, null, null);
		fkField = triple.getLeft();

		// Removes the first "W_" anywhere in the name, ignoring case, so "w_order" gives the
		// constraint name fk_order.
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");

		// ON DELETE CASCADE makes MySQL delete child rows when their parent row is deleted.
		String sql = StringUtil.build("ALTER TABLE ", fkTableName, " ADD CONSTRAINT fk_", shortTableName, " FOREIGN KEY (", fkField, ") REFERENCES ", pkTableName, " (", pkField, ") ON DELETE CASCADE");

		execute(sql);
	}
	
	@Override
	public void dropForeignKey(String tableName, String keyName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, keyName, null, null);
		keyName = triple.getLeft();

		// keyName is used directly as the constraint name. For keys made by addForeignKey, that
		// name is "fk_" followed by the shortened table name.
		String sql = StringUtil.build("ALTER TABLE ", tableName, " DROP FOREIGN KEY ", keyName);

		execute(sql);
	}

}
