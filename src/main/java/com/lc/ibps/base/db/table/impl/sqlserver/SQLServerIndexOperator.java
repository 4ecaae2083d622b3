/*
 * Creates, drops, rebuilds and reads SQL Server indexes. Every read goes through getIndexes, which
 * appends a condition to SQL_INDEX, keeps it to the current schema, and orders the rows so that
 * queryIndexes can build indexes from the per-column rows. When the schema is a ?, it comes before
 * the condition's placeholders in the SQL, and withSchema puts its value first to match.
 */
package com.lc.ibps.base.db.table.impl.sqlserver;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.colmap.SqlServerIndexMapper;
import com.lc.ibps.base.framework.table.model.Index;

import java.util.List;

/**
 * SQLServer 索引操作：sys.indexes / sys.index_columns，主键索引取自 is_primary_key。
 */
public class SQLServerIndexOperator extends BaseIndexOperator {

	/**
	 * 索引，每个键字段一行（SqlServerIndexMapper 读取这些列；堆与包含列除外），%s 为 schema。
	 */
	private static final String SQL_INDEX = "SELECT i.name AS INDEX_NAME, i.type AS INDEX_TYPE, o.name AS TABLE_NAME,"
			+ " o.type AS TABLE_TYPE, i.is_unique AS IS_UNIQUE, i.is_primary_key AS IS_PK_INDEX, c.name AS COLUMN_NAME,"
			+ " i.is_disabled AS IS_DISABLED FROM sys.indexes i JOIN sys.objects o ON o.object_id=i.object_id"
			+ " JOIN sys.index_columns ic ON ic.object_id=i.object_id AND ic.index_id=i.index_id AND ic.is_included_column=0"
			+ " JOIN sys.columns c ON c.object_id=ic.object_id AND c.column_id=ic.column_id"
			+ " WHERE i.type>0 AND o.is_ms_shipped=0 AND SCHEMA_NAME(o.schema_id)=%s";

	@Override
	public String getDbType() {
		return "mssql";
	}

	/**
	 * CREATE [UNIQUE] [CLUSTERED|NONCLUSTERED] INDEX 索引名 ON 表名(字段...)。
	 */
	@Override
	public String createIndexSql(Index index) {
		String type = index.getIndexType();
		// A unique index with type NONCLUSTERED gives "UNIQUE NONCLUSTERED", a unique index with
		// no type gives "UNIQUE", and a non-unique index passes its type as it is.
		return createIndexSql(index, index.isUnique() ? StringUtil.build("UNIQUE", StringUtil.isEmpty(type) ? "" : " " + type) : type);
	}

	@Override
	public String dropIndexSql(String tableName, String indexName) {
		return StringUtil.build("DROP INDEX ", indexName, " ON ", tableName);
	}

	@Override
	public void rebuildIndex(String tableName, String indexName) {
		// Both names pass through specialName before they are put into the statement.
		execute(StringUtil.build("ALTER INDEX ", specialName(indexName), " ON ", specialName(tableName), " REBUILD"));
	}

	@Override
	public Index getIndex(String tableName, String indexName) {
		List<Index> indexes = getIndexes(" AND o.name=? AND i.name=?", specialName(tableName), specialName(indexName));
		// Returns null when no row matches; otherwise it returns the first index built.
		return indexes.isEmpty() ? null : indexes.get(0);
	}

	@Override
	public List<Index> getIndexByFuzzyMatch(String indexName) {
		// Contains match on the processed name, wrapped in %.
		return getIndexes(" AND i.name LIKE ?", StringUtil.build("%", specialName(indexName), "%"));
	}

	@Override
	public List<Index> getIndexsByTable(String tableName) {
		return getIndexes(" AND o.name=?", specialName(tableName));
	}

	/**
	 * 查询索引：每行一个字段，按表名与索引名合并为一个索引，字段按键序。
	 */
	private List<Index> getIndexes(String condition, Object... args) {
		String sql = StringUtil.build(String.format(SQL_INDEX, SQLServerTableMeta.getSchema()), condition,
				" ORDER BY o.name, i.name, ic.key_ordinal");
		return queryIndexes(sql, new SqlServerIndexMapper(), SQLServerTableMeta.withSchema(args));
	}
}
