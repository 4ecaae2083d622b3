package com.lc.ibps.base.db.table.impl.h2;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

	private String special(String value) {
		return DbQueryUtil.special(databaseCommonConfig, value, null, null).getLeft();
	}

	@Override
	public String createIndexSql(Index index) {
		index.setTableName(special(index.getTableName()));
		index.setIndexName(special(index.getIndexName()));
		StringBuilder sql = new StringBuilder("CREATE ");
		// 索引类型（如 UNIQUE）位于 CREATE 与 INDEX 之间
		if (StringUtil.isNotEmpty(index.getIndexType())) {
			sql.append(index.getIndexType()).append(" ");
		}
		sql.append("INDEX ").append(index.getIndexName()).append(" ON ").append(index.getTableName()).append("(");
		for (String column : index.getColumnList()) {
			sql.append(special(column)).append(",");
		}
		sql.setLength(sql.length() - 1);
		return sql.append(")").toString();
	}

	@Override
	public void createIndex(Index index) {
		String sql = createIndexSql(index);
		index.setIndexDdl(sql);
		execute(sql);
	}

	/**
	 * H2 的索引名在 schema 内唯一，删除时不需表名。
	 */
	@Override
	public String dropIndexSql(String tableName, String indexName) {
		return StringUtil.build("DROP INDEX ", indexName);
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		execute(dropIndexSql(special(tableName), special(indexName)));
	}

	/**
	 * H2 没有重建索引的语句：删除后按原定义重建。主键、外键、唯一约束生成的索引不能单独删除，保持不变。
	 */
	@Override
	public void rebuildIndex(String tableName, String indexName) {
		Index index = getIndex(tableName, indexName);
		if (index != null && StringUtil.isNotEmpty(index.getIndexDdl())) {
			execute(dropIndexSql(index.getTableName(), index.getIndexName()));
			execute(index.getIndexDdl());
		}
	}

	@Override
	public Index getIndex(String tableName, String indexName) {
		List<Index> indexes = getIndexes(" AND UPPER(I.TABLE_NAME)=UPPER(?) AND UPPER(I.INDEX_NAME)=UPPER(?)", special(tableName), special(indexName));
		return indexes.isEmpty() ? null : indexes.get(0);
	}

	@Override
	public List<Index> getIndexByFuzzyMatch(String indexName) {
		return getIndexes(" AND UPPER(I.INDEX_NAME) LIKE ?", StringUtil.build("%", special(indexName).toUpperCase(), "%"));
	}

	@Override
	public List<Index> getIndexsByTable(String tableName) {
		return getIndexes(" AND UPPER(I.TABLE_NAME)=UPPER(?)", special(tableName));
	}

	/**
	 * 按条件查索引，同表同名索引的多行字段按顺序合并为一个索引。
	 */
	private List<Index> getIndexes(String where, Object... args) {
		String sql = StringUtil.build(String.format(SQL_INDEX, H2TableMeta.getSchema()), where,
				" ORDER BY I.TABLE_NAME, I.INDEX_NAME, C.ORDINAL_POSITION");
		Map<String, Index> indexes = new LinkedHashMap<>();
		// 用户建的索引（约束生成的没有单独的建索引语句）
		List<Index> created = new ArrayList<>();
		for (Map<String, Object> row : jdbcTemplate.queryForList(sql, args)) {
			String tableName = (String) row.get("TABLE_NAME");
			String indexName = (String) row.get("INDEX_NAME");
			Index index = indexes.get(tableName + "." + indexName);
			if (index == null) {
				String type = (String) row.get("INDEX_TYPE_NAME");
				index = new DefaultIndex();
				index.setTableName(tableName);
				index.setIndexName(indexName);
				index.setTableType("TABLE");
				index.setPkIndex("PRIMARY KEY".equals(type));
				index.setUnique(index.isPkIndex() || "UNIQUE INDEX".equals(type));
				index.setIndexType("UNIQUE INDEX".equals(type) ? "UNIQUE" : null);
				index.setIndexComment((String) row.get("REMARKS"));
				indexes.put(tableName + "." + indexName, index);
				if (!Boolean.TRUE.equals(row.get("IS_GENERATED"))) {
					created.add(index);
				}
			}
			index.getColumnList().add((String) row.get("COLUMN_NAME"));
		}
		for (Index index : created) {
			index.setIndexDdl(createIndexSql(index));
		}
		return new ArrayList<>(indexes.values());
	}
}
