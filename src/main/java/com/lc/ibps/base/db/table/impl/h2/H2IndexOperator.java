/*
 * Reads and rebuilds H2 indexes from INFORMATION_SCHEMA, where each indexed column is its own row.
 * getIndexes builds the query from an optional condition, maps each row to an Index, and lets
 * queryIndexes merge the rows. It then attaches a CREATE INDEX statement only to indexes that H2
 * did not generate for a constraint, and rebuildIndex acts only when such a statement is present.
 */
package com.lc.ibps.base.db.table.impl.h2;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.table.model.Index;

import java.util.ArrayList;
import java.util.List;

/**
 * H2 索引操作：INFORMATION_SCHEMA.INDEXES 与 INDEX_COLUMNS（每个索引字段一行）。
 */
public class H2IndexOperator extends BaseIndexOperator {

	/** 索引及字段，%s 为 schema */
	private static final String SQL_INDEX = "SELECT I.TABLE_NAME, I.INDEX_NAME, I.INDEX_TYPE_NAME, I.IS_GENERATED, I.REMARKS, C.COLUMN_NAME"
			+ " FROM INFORMATION_SCHEMA.INDEXES I JOIN INFORMATION_SCHEMA.INDEX_COLUMNS C ON C.INDEX_SCHEMA=I.INDEX_SCHEMA"
			+ " AND C.INDEX_NAME=I.INDEX_NAME AND C.TABLE_NAME=I.TABLE_NAME WHERE I.TABLE_SCHEMA=%s";

	@Override
	public String getDbType() {
		return "h2";
	}

	/**
	 * H2 的索引名在 schema 内唯一，删除时不需表名。
	 */
	@Override
	public String dropIndexSql(String tableName, String indexName) {
		return StringUtil.build("DROP INDEX ", indexName);
	}

	/**
	 * H2 没有重建索引的语句：删除后按原定义重建。主键、外键、唯一约束生成的索引不能单独删除，保持不变。
	 */
	@Override
	public void rebuildIndex(String tableName, String indexName) {
		Index index = getIndex(tableName, indexName);
		// A missing index, or one without DDL (a constraint's index), is left untouched and
		// nothing is executed.
		if (index != null && StringUtil.isNotEmpty(index.getIndexDdl())) {
			// The drop uses the table and index names as stored in the catalog, not the caller's
			// arguments.
			execute(dropIndexSql(index.getTableName(), index.getIndexName()));
			execute(index.getIndexDdl());
		}
	}

	@Override
	public Index getIndex(String tableName, String indexName) {
		// Both names are cleaned by specialName and compared upper-cased on both sides; the first
		// merged index is returned, or null when there is none.
		List<Index> indexes = getIndexes(" AND UPPER(I.TABLE_NAME)=UPPER(?) AND UPPER(I.INDEX_NAME)=UPPER(?)", specialName(tableName), specialName(indexName));
		return indexes.isEmpty() ? null : indexes.get(0);
	}

	@Override
	public List<Index> getIndexByFuzzyMatch(String indexName) {
		// Contains match on the upper-cased name, e.g. "idx" becomes "%IDX%".
		return getIndexes(" AND UPPER(I.INDEX_NAME) LIKE ?", StringUtil.build("%", specialName(indexName).toUpperCase(), "%"));
	}

	@Override
	public List<Index> getIndexsByTable(String tableName) {
		return getIndexes(" AND UPPER(I.TABLE_NAME)=UPPER(?)", specialName(tableName));
	}

	/**
	 * 按条件查索引（每个字段一行，由 queryIndexes 合并）；用户建的索引带建索引语句。
	 */
	private List<Index> getIndexes(String where, Object... args) {
		// The schema placeholder (if any) comes before the where arguments, which withSchema
		// preserves; ordering by ORDINAL_POSITION keeps the merged column list in index order.
		String sql = StringUtil.build(String.format(SQL_INDEX, H2TableMeta.getSchema()), where,
				" ORDER BY I.TABLE_NAME, I.INDEX_NAME, C.ORDINAL_POSITION");
		// 用户建的索引的行（约束生成的索引没有单独的建索引语句）
		List<Index> created = new ArrayList<>();
		List<Index> indexes = queryIndexes(sql, (rs, rowNum) -> {
			String type = rs.getString("INDEX_TYPE_NAME");
			Index index = new DefaultIndex();
			index.setTableName(rs.getString("TABLE_NAME"));
			index.setIndexName(rs.getString("INDEX_NAME"));
			index.setTableType("TABLE");
			index.setPkIndex("PRIMARY KEY".equals(type));
			// A primary-key index counts as unique, but only a plain unique index gets the index
			// type "UNIQUE".
			index.setUnique(index.isPkIndex() || "UNIQUE INDEX".equals(type));
			index.setIndexType("UNIQUE INDEX".equals(type) ? "UNIQUE" : null);
			index.setIndexComment(rs.getString("REMARKS"));
			index.getColumnList().add(rs.getString("COLUMN_NAME"));
			// IS_GENERATED is true for indexes created by a constraint, which have no stand-alone
			// CREATE INDEX statement.
			if (!rs.getBoolean("IS_GENERATED")) {
				created.add(index);
			}
			return index;
		}, H2TableMeta.withSchema(args));
		for (Index index : indexes) {
			// List.contains compares with equals, so how DefaultIndex defines equality decides
			// which merged indexes receive a DDL.
			if (created.contains(index)) {
				index.setIndexDdl(createIndexSql(index));
			}
		}
		return indexes;
	}
}
