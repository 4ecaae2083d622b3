/*
 * Index operations for DB2. All lookups run one catalog query that returns a row per index column.
 * Each row is mapped by PostgreIndexMapper, marked as primary from UNIQUERULE, and passed to
 * queryIndexes. Name arguments go through specialName and are upper-cased. The schema expression
 * and its arguments come from DB2TableMeta.
 */
package com.lc.ibps.base.db.table.impl.db2;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.colmap.PostgreIndexMapper;
import com.lc.ibps.base.framework.table.model.Index;

import java.util.List;

/**
 * DB2 索引操作：SYSCAT.INDEXES 关联 SYSCAT.INDEXCOLUSE，按当前 schema 过滤。
 */
public class DB2IndexOperator extends BaseIndexOperator {

	/**
	 * 索引字段，每个字段一行（PostgreIndexMapper 读取这些列），%s 为 schema。
	 * UNIQUERULE：D 普通索引，U 唯一索引，P 主键索引。
	 */
	private static final String SQL_INDEX = "SELECT I.TABNAME TABLE_NAME, 'TABLE' TABLE_TYPE, I.INDNAME INDEX_NAME, I.INDEXTYPE INDEX_TYPE,"
			+ " CASE I.UNIQUERULE WHEN 'D' THEN 'NONUNIQUE' ELSE 'UNIQUE' END UNIQUENESS, I.UNIQUERULE,"
			+ " CAST(NULL AS VARCHAR(1)) STATUS, C.COLNAME COLUMN_NAME, CAST(NULL AS VARCHAR(1)) DDL"
			+ " FROM SYSCAT.INDEXES I JOIN SYSCAT.INDEXCOLUSE C ON C.INDSCHEMA = I.INDSCHEMA AND C.INDNAME = I.INDNAME"
			+ " WHERE I.TABSCHEMA = %s";

	@Override
	public String getDbType() {
		return "db2";
	}

	/**
	 * DROP INDEX 只需索引名
	 */
	@Override
	public String dropIndexSql(String tableName, String indexName) {
		return StringUtil.build("DROP INDEX ", indexName);
	}

	/**
	 * DB2 只能重组表的全部索引
	 */
	@Override
	public void rebuildIndex(String tableName, String indexName) {
		// Reorganizes the whole table, so indexName is not used. The table name is built into the
		// ADMIN_CMD text through DB2TableMeta.literal instead of being bound as a parameter.
		execute(StringUtil.build("CALL SYSPROC.ADMIN_CMD('REORG INDEXES ALL FOR TABLE ", DB2TableMeta.literal(specialName(tableName)), "')"));
	}

	@Override
	public Index getIndex(String tableName, String indexName) {
		List<Index> indexes = getIndexes(" AND I.TABNAME = ? AND I.INDNAME = ?", upper(tableName), upper(indexName));
		// Gives the first result, or null when nothing matches.
		return indexes.isEmpty() ? null : indexes.get(0);
	}

	@Override
	public List<Index> getIndexByFuzzyMatch(String indexName) {
		return getIndexes(" AND I.INDNAME LIKE ?", StringUtil.build("%", upper(indexName), "%"));
	}

	@Override
	public List<Index> getIndexsByTable(String tableName) {
		return getIndexes(" AND I.TABNAME = ?", upper(tableName));
	}

	/**
	 * 查询索引：每行一个字段，按表名与索引名合并；主键索引取自 UNIQUERULE。
	 */
	private List<Index> getIndexes(String condition, Object... args) {
		// The condition goes before ORDER BY. Sorting by table, index and COLSEQ keeps each
		// index's columns in key order.
		String sql = StringUtil.build(String.format(SQL_INDEX, DB2TableMeta.getSchema()), condition, " ORDER BY I.TABNAME, I.INDNAME, C.COLSEQ");
		PostgreIndexMapper mapper = new PostgreIndexMapper();
		return queryIndexes(sql, (rs, rowNum) -> {
			Index row = mapper.mapRow(rs, rowNum);
			// Set after mapping, because PostgreIndexMapper does not set the primary-key flag.
			row.setPkIndex("P".equals(rs.getString("UNIQUERULE")));
			return row;
		}, DB2TableMeta.withSchema(args));
	}

	private String upper(String name) {
		return specialName(name).toUpperCase();
	}
}
