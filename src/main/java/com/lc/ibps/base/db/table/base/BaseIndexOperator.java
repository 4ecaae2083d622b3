/*
 * Shared index logic for the per-database operators. Names pass through DbQueryUtil.special before
 * they reach SQL, and the CREATE INDEX text is put together here. DDL goes through TenantSqlUtil,
 * so it is rewritten for the tenant and runs on the tenant's data source when one is configured.
 * Query rows, one per indexed column, are folded back into one Index per table and index name.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.model.Index;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowMapper;

/**
 * 索引操作基类
 *
 */
public abstract class BaseIndexOperator extends BaseDbType implements IIndexOperator {

	/**
	 * 获取表元数据
	 *
	 * @return
	 */
	protected ITableMeta getTableMeta() {
		return AppUtil.getBean(ITableMeta.class);
	}

	/**
	 * 执行操作（租户下改写SQL，并在租户的数据源上执行）
	 *
	 * @param sql
	 */
	protected void execute(String sql) {
		TenantSqlUtil.execute(jdbcTemplate, sql, getDbType());
	}

	/**
	 * 名称去特殊字符（DbQueryUtil.special）。
	 */
	protected String specialName(String name) {
		return DbQueryUtil.special(databaseCommonConfig, name, null, null).getLeft();
	}

	/**
	 * CREATE [索引类型] INDEX 索引名 ON 表名(字段...)。
	 */
	@Override
	public String createIndexSql(Index index) {
		return createIndexSql(index, index.getIndexType());
	}

	/**
	 * CREATE [type] INDEX 索引名 ON 表名(字段...)，type（如 UNIQUE）为空时不写；处理后的表名、索引名写回索引。
	 */
	protected String createIndexSql(Index index, String type) {
		index.setTableName(specialName(index.getTableName()));
		index.setIndexName(specialName(index.getIndexName()));
		// Columns are joined in list order, which becomes the key order of the index.
		String columns = index.getColumnList().stream().map(this::specialName).collect(Collectors.joining(","));
		return StringUtil.build("CREATE ", StringUtil.isEmpty(type) ? "" : type + " ", "INDEX ", index.getIndexName(), " ON ",
				index.getTableName(), "(", columns, ")");
	}

	/**
	 * 建索引，建索引语句记入索引。
	 */
	@Override
	public void createIndex(Index index) throws SQLException {
		String sql = createIndexSql(index);
		// The DDL is stored on the index before execution, so it is set even if execution throws.
		index.setIndexDdl(sql);
		execute(sql);
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		execute(dropIndexSql(specialName(tableName), specialName(indexName)));
	}

	/**
	 * 查询索引：每行一个字段，同表同名的行按顺序合并为一个索引（取第一行，追加其后各行的字段）。
	 */
	protected List<Index> queryIndexes(String sql, RowMapper<Index> rowMapper, Object... args) {
		Map<String, Index> merged = new LinkedHashMap<>();
		for (Index row : jdbcTemplate.query(sql, rowMapper, args)) {
			// The key is the table name plus the index name. For example, rows (T1, IDX_A, [C1])
			// and (T1, IDX_A, [C2]) merge into one index with columns [C1, C2], and the first
			// row's other fields are kept.
			Index index = merged.putIfAbsent(StringUtil.build(row.getTableName(), ".", row.getIndexName()), row);
			if (index != null) {
				index.getColumnList().addAll(row.getColumnList());
			}
		}
		// LinkedHashMap keeps the indexes in the order their first row appeared.
		return new ArrayList<>(merged.values());
	}
}
