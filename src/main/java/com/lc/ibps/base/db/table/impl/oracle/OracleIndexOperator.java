/*
 * Reads Oracle indexes from the USER_ data dictionary views, one row per indexed column, and
 * merges them into Index objects carrying their DDL from DBMS_METADATA. getIndexSql and
 * getIndexArgs are the points that subclasses override to read another catalog, as the Dameng
 * operator does. After each lookup, dedicatePKIndex compares each index's columns with its table's
 * primary-key columns to flag primary-key indexes.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.google.common.collect.Lists;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.colmap.PostgreIndexMapper;
import com.lc.ibps.base.framework.table.model.Index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Oracle 索引操作：USER_INDEXES / USER_IND_COLUMNS。
 */
public class OracleIndexOperator extends BaseIndexOperator {
	/**
	 * 批量查询主键字段时每批的表数量。
	 */
	private static final int BATCH_SIZE = 100;

	/**
	 * 索引查询的列，每个索引字段一行（PostgreIndexMapper 读取这些列）。
	 */
	protected static final String SQL_INDEX_COLUMNS = "SELECT IDX.TABLE_NAME,IDX.TABLE_TYPE,IDX.INDEX_NAME,IDX.INDEX_TYPE,"
			+ "IDX.UNIQUENESS,IDX.STATUS,IDC.COLUMN_NAME,";

	@Override
	public String getDbType() {
		return "oracle";
	}

	/**
	 * 索引查询，条件以 AND 接在其后。
	 */
	protected String getIndexSql() {
		// WHERE 1=1 lets every condition start with AND.
		return SQL_INDEX_COLUMNS + "DBMS_METADATA.GET_DDL('INDEX',IDX.INDEX_NAME) AS DDL "
				+ "FROM USER_INDEXES IDX JOIN USER_IND_COLUMNS IDC ON IDX.INDEX_NAME=IDC.INDEX_NAME WHERE 1=1";
	}

	/**
	 * 索引查询的参数：getIndexSql 中的参数在前，其后为条件的参数 args。
	 */
	protected Object[] getIndexArgs(Object[] args) {
		// By default the index SQL has no parameters of its own, so only the condition arguments
		// are passed.
		return args;
	}

	@Override
	public String dropIndexSql(String tableName, String indexName) {
		return StringUtil.build("DROP INDEX ", indexName);
	}

	@Override
	public void rebuildIndex(String tableName, String indexName) {
		// The table name is not used; only the cleaned index name goes into the statement.
		execute(StringUtil.build("ALTER INDEX ", specialName(indexName), " REBUILD"));
	}

	@Override
	public Index getIndex(String tableName, String indexName) {
		// The table name is upper-cased on both sides, but INDEX_NAME is compared raw with the
		// upper-cased argument, so an index stored in mixed case is not found.
		List<Index> indexes = getIndexes(" AND UPPER(IDX.TABLE_NAME)=UPPER(?) AND IDX.INDEX_NAME=UPPER(?)", specialName(tableName), specialName(indexName));
		return indexes.isEmpty() ? null : indexes.get(0);
	}

	@Override
	public List<Index> getIndexByFuzzyMatch(String indexName) {
		// Contains match on the upper-cased pattern, e.g. "idx" gives LIKE '%IDX%'.
		return getIndexes(" AND IDX.INDEX_NAME LIKE UPPER(?)", StringUtil.build("%", specialName(indexName), "%"));
	}

	@Override
	public List<Index> getIndexsByTable(String tableName) {
		return getIndexes(" AND UPPER(IDX.TABLE_NAME)=UPPER(?)", specialName(tableName));
	}

	/**
	 * 查询索引：每行一个字段，按表名与索引名合并为一个索引，并标记主键索引。
	 */
	private List<Index> getIndexes(String condition, Object... args) {
		// Ordering by COLUMN_POSITION keeps each merged column list in index order.
		String sql = StringUtil.build(getIndexSql(), condition, " ORDER BY IDX.TABLE_NAME,IDX.INDEX_NAME,IDC.COLUMN_POSITION");
		List<Index> indexes = queryIndexes(sql, new PostgreIndexMapper(), getIndexArgs(args));
		dedicatePKIndex(indexes);
		return indexes;
	}

	/**
	 * 字段与表主键字段相同（不计顺序）的索引为主键索引。
	 */
	private void dedicatePKIndex(List<Index> indexes) {
		// Each table is looked up only once, however many indexes it has.
		List<String> tableNames = indexes.stream().map(Index::getTableName).distinct().collect(Collectors.toList());
		Map<String, List<String>> pkColumns = new HashMap<>();
		// Tables are sent to getPKColumns in groups of BATCH_SIZE, e.g. 250 tables make three
		// calls of 100, 100 and 50.
		for (List<String> names : Lists.partition(tableNames, BATCH_SIZE)) {
			pkColumns.putAll(getTableMeta().getPKColumns(names));
		}
		for (Index index : indexes) {
			List<String> pk = pkColumns.get(index.getTableName());
			// Column order is ignored but the count must match, e.g. with primary key (ID, TENANT)
			// an index on (TENANT, ID) is flagged while an index on (ID) is not; a table without
			// primary-key columns flags nothing.
			index.setPkIndex(pk != null && pk.size() == index.getColumnList().size() && index.getColumnList().containsAll(pk));
		}
	}
}
