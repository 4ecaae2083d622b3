package com.lc.ibps.base.db.table.impl.sqlserver;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.colmap.SqlServerIndexMapper;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

	@Override
	public String createIndexSql(Index index) {
		return genIndexDDL(index);
	}

	@Override
	public void createIndex(Index index) {
		String sql = genIndexDDL(index);
		index.setIndexDdl(sql);
		execute(sql);
	}

	/**
	 * CREATE [UNIQUE] [CLUSTERED|NONCLUSTERED] INDEX 索引名 ON 表名(字段...)；处理后的表名、索引名写回索引。
	 */
	private String genIndexDDL(Index index) {
		index.setTableName(special(index.getTableName()));
		index.setIndexName(special(index.getIndexName()));
		String columns = index.getColumnList().stream().map(this::special).collect(Collectors.joining(","));
		String type = StringUtil.isNotEmpty(index.getIndexType()) ? index.getIndexType() + " " : "";
		return StringUtil.build("CREATE ", index.isUnique() ? "UNIQUE " : "", type, "INDEX ", index.getIndexName(), " ON ",
				index.getTableName(), "(", columns, ")");
	}

	@Override
	public String dropIndexSql(String tableName, String indexName) {
		return StringUtil.build("DROP INDEX ", indexName, " ON ", tableName);
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		execute(dropIndexSql(special(tableName), special(indexName)));
	}

	@Override
	public void rebuildIndex(String tableName, String indexName) {
		execute(StringUtil.build("ALTER INDEX ", special(indexName), " ON ", special(tableName), " REBUILD"));
	}

	@Override
	public Index getIndex(String tableName, String indexName) {
		List<Index> indexes = getIndexes(" AND o.name=? AND i.name=?", special(tableName), special(indexName));
		return indexes.isEmpty() ? null : indexes.get(0);
	}

	@Override
	public List<Index> getIndexByFuzzyMatch(String indexName) {
		return getIndexes(" AND i.name LIKE ?", StringUtil.build("%", special(indexName), "%"));
	}

	@Override
	public List<Index> getIndexsByTable(String tableName) {
		return getIndexes(" AND o.name=?", special(tableName));
	}

	/**
	 * 查询索引：每行一个字段，按表名与索引名合并为一个索引，字段按键序。
	 */
	private List<Index> getIndexes(String condition, Object... args) {
		String sql = StringUtil.build(String.format(SQL_INDEX, SQLServerTableMeta.getSchema()), condition,
				" ORDER BY o.name, i.name, ic.key_ordinal");
		Map<String, Index> merged = new LinkedHashMap<>();
		for (Index row : jdbcTemplate.query(sql, new SqlServerIndexMapper(), args)) {
			Index index = merged.putIfAbsent(StringUtil.build(row.getTableName(), ".", row.getIndexName()), row);
			if (index != null) {
				index.getColumnList().add(row.getColumnList().get(0));
			}
		}
		return new ArrayList<>(merged.values());
	}

	private String special(String name) {
		return DbQueryUtil.special(databaseCommonConfig, name, null, null).getLeft();
	}
}
