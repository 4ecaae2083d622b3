/*
 * Creates, drops, rebuilds and looks up Kingbase indexes, converting every table, index and column
 * name through DbQueryUtil.special before it reaches SQL. Lookups fill the four placeholders of
 * the catalog query sqlIdx with schema and name filters, and map the rows with
 * KingbaseIndexMapper. mergeIndex then folds the per-column rows into one Index per table and
 * index name. dedicatePKIndex marks an index as the primary-key index when its columns match the
 * table's primary-key columns from getTableMeta(). When tenancy is enabled, the schema comes from
 * the current tenant.
 */
package com.lc.ibps.base.db.table.impl.kingbase;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.KingbaseIndexMapper;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Triple;

public class KingbaseIndexOperator extends BaseIndexOperator {
	/**
	 * How many table names go into one getPKColumns call in getTablesPKColsByNames; for example,
	 * 250 tables are fetched in batches of 100, 100 and 50.
	 */
	protected int BATCH_SIZE = 100;
	@Override
	public String getDbType() {
		return "kingbase";
	}
	
	/**
	 * Falls back to the SQL function current_schema() unquoted. Only when tenancy is on, the
	 * tenant's schema name is non-blank and needQuot is true does it return that name as a
	 * single-quoted literal for direct embedding.
	 */
	private String getSchema(boolean needQuot) {
		String schemaName = "current_schema()";
		if (TenantUtil.isTenantEnabled()) {
			String tenantId = TenantContext.getCurrentTenantId();
			String realSchemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
			if (StringUtil.isNotBlank(realSchemaName) && needQuot)
				schemaName = StringUtil.build("'", realSchemaName, "'");
		}
		return schemaName;
	}
	
	/**
	 * Placeholders in order: the schema expression for the table subquery, an extra table filter,
	 * the schema expression for the index subquery, and an extra index filter. UNNEST(indkey)
	 * yields one row per indexed column, which sys_attribute turns into a column name. relkind
	 * 'r'/'p' selects tables and 'i'/'I' selects indexes, and objsubid 0 picks the object-level
	 * description.
	 */
	private final String sqlIdx = "SELECT tq.SCHEMA_NAME,\n" + 
			"        tq.TABLE_NAME,\n" + 
			"        tq.INDEX_NAME,\n" + 
			"        tp.ATTNAME COLUMN_NAME,\n" + 
			"        tp.ATTNUM,\n" + 
			"        tq.AMNAME,\n" + 
			"        tq.INDISUNIQUE,\n" + 
			"        tq.INDISPRIMARY,\n" + 
			"        tz.DESCRIPTION\n" + 
			" FROM  sys_attribute tp INNER join\n" + 
			"       (\n" + 
			"        SELECT td.nspname schema_name,\n" + 
			"        tc.relname table_name,\n" + 
			"        td.relname index_name,\n" + 
			"        UNNEST(indkey) attnum,\n" + 
			"        tc.oid taboid ,\n" + 
			"        td.oid indexoid,\n" + 
			"        tm.description,\n" + 
			"        td.amname,\n" + 
			"        ti.indisunique,\n" + 
			"        ti.indisprimary\n" + 
			"        FROM sys_index ti \n" + 
			"        INNER JOIN (SELECT tc.oid,\n" + 
			"                           nspname ,\n" + 
			"                           relname\n" + 
			"                      FROM sys_class tc  \n" + 
			"                      INNER JOIN sys_namespace  tn ON ( tc.relnamespace = tn.oid) \n" + 
			"                      WHERE tc.relkind IN ('r','p')\n" + 
			"                     AND nspname = %s\n" + 
			"                    %s\n" + 
			"                            ) tc  ON ( ti.indrelid = tc. oid )\n" + 
			"          INNER JOIN (SELECT tc.oid,\n" + 
			"                           nspname ,\n" + 
			"                           relname ,\n" + 
			"                           tc.relam,\n" + 
			"                           ta.amname\n" + 
			"                      FROM sys_class tc  \n" + 
			"                      INNER JOIN sys_namespace  tn ON ( tc.relnamespace = tn.oid) \n" + 
			"                      LEFT JOIN  sys_am  ta ON (tc.relam = ta.oid)\n" + 
			"                      WHERE tc.relkind IN ('i','I') \n" + 
			"                      AND nspname = %s\n" + 
			"                      %s\n" + 
			"                            ) td\n" + 
			"        ON   (ti.indexrelid = td.oid)\n" + 
			"        LEFT JOIN  sys_description tm\n" + 
			"        ON (td.oid = tm.objoid)\n" + 
			") tq\n" + 
			"        ON (tp.attrelid =tq.taboid AND tp.attnum = tq.attnum )\n" + 
			"        LEFT JOIN sys_description tz ON (  tz.objoid =tq.indexoid AND tz.objsubid = 0::oid )";

	@Override
	public String createIndexSql(Index index) {
		return genIndexDDL(index);
	}
	
	@Override
	public void createIndex(Index index) throws SQLException {
		// The generated DDL is stored on the index before execution, so the caller has it even if
		// execute throws.
		String sql = genIndexDDL(index);
		index.setIndexDdl(sql);
		execute(sql);
	}

	/**
	 * Mutates the passed index, replacing its table and index names with their converted forms.
	 * For example, type UNIQUE, name idx_a, table t and columns a, b give "CREATE  UNIQUE INDEX
	 * IDX_A ON t(a,b)", shown with the names already converted.
	 */
	private String genIndexDDL(Index index) {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE ");
		if(StringUtil.isNotEmpty(index.getIndexType())){
			sql.append(" ").append(index.getIndexType()).append(" ");
		}
		Triple<String, String, Object> triple = DbQueryUtil
				.special(this.databaseCommonConfig, index.getTableName(), null, null);
		index.setTableName(triple.getLeft());
		triple = DbQueryUtil
				.special(this.databaseCommonConfig, index.getIndexName(), null, null);
		index.setIndexName(triple.getLeft());
		sql.append("INDEX ");
		sql.append(index.getIndexName().toUpperCase());
		sql.append(" ON ");
		sql.append(index.getTableName());
		sql.append("(");
		for(String field : index.getColumnList()){
			triple = DbQueryUtil
					.special(this.databaseCommonConfig, field, null, null);
			sql.append(triple.getLeft());
			sql.append(",");
		}
		// Removes the comma after the last column, which assumes the column list is non-empty.
		sql.setLength(sql.length() - 1);
		sql.append(")");
		return sql.toString();
	}

	@Override
	public String dropIndexSql(String tableName, String indexName) {
		// The table name is not part of Kingbase's DROP INDEX, and the index name is upper-cased.
		return StringUtil.build("DROP INDEX ", indexName.toUpperCase());
	}

	@Override
	public void dropIndex(String tableName, String indexName) {
		Triple<String, String, Object> triple = DbQueryUtil
				.special(this.databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil
				.special(this.databaseCommonConfig, indexName, null, null);
		indexName = triple.getLeft();
		String sql = dropIndexSql(tableName, indexName);
		execute(sql);
	}

	/**
	 * Embeds the tenant schema literal from getSchema(true) and both names as quoted literals,
	 * doubling single quotes. Both filters compare UPPER(relname), so the match ignores case.
	 * Returns the first merged index with its primary-key flag set, or null when nothing matches.
	 */
	public Index getIndex(String tableName, String indexName) {
		Triple<String, String, Object> triple = DbQueryUtil
				.special(this.databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil
				.special(this.databaseCommonConfig, indexName, null, null);
		indexName = triple.getLeft();
		String schema = getSchema(true);
		String tblNameAnd = StringUtil.build("AND UPPER(relname) = '",
				tableName.toUpperCase().replace("'", "''"), "'");
		String idxNameAnd = StringUtil.build("AND UPPER(relname) = '",
				indexName.toUpperCase().replace("'", "''"), "'");
		String sql = String.format(sqlIdx, schema, tblNameAnd, schema,
				idxNameAnd);
		List<Index> indexes = getIndexesBySql(sql);
		List<Index> indexList = mergeIndex(indexes);
		if (indexList.size() > 0) {
			return dedicatePKIndex(indexList.get(0));
		}
		return null;
	}


	/**
	 * args are bind values for any ? placeholders; getIndex passes none because its values are
	 * already inlined.
	 */
	private List<Index> getIndexesBySql(String sql, Object... args) {
		return jdbcTemplate.query(sql, new KingbaseIndexMapper(), args);
	}

	/**
	 * 合并同表同名索引的多个字段合并
	 */
	private List<Index> mergeIndex(List<Index> indexes) {
		List<Index> indexList = new ArrayList<>();
		for (Index index : indexes) {
			boolean found = false;
			for (Index index1 : indexList) {
				if (index.getIndexName().equals(index1.getIndexName())
						&& index.getTableName().equals(index1.getTableName())) {
					index1.getColumnList().add(index.getColumnList().get(0));
					found = true;
					break;
				}
			}
			if (!found) {
				indexList.add(index);
			}
		}
		return indexList;
	}

	/**
	 * Collects the distinct table names first, so the primary-key columns are fetched once per
	 * table in batches. A table absent from the returned map yields null, so its indexes are
	 * flagged false unless their column list is also null.
	 */
	private List<Index> dedicatePKIndex(List<Index> indexList) throws SQLException {
		List<String> tableNames = new ArrayList<>();
		for (Index index : indexList) {
			if (!tableNames.contains(index.getTableName()))
				tableNames.add(index.getTableName());
		}
		Map<String, List<String>> tablePKColsMaps = getTablesPKColsByNames(tableNames);
		for (Index index : indexList) {
			if (isListEqual(index.getColumnList(), tablePKColsMaps.get(index.getTableName()))) {
				index.setPkIndex(true);
			} else {
				index.setPkIndex(false);
			}
		}
		return indexList;
	}

	private Map<String, List<String>> getTablesPKColsByNames(List<String> tableNames) throws SQLException {
		Map<String, List<String>> tableMaps = new HashMap<>();
		List<String> names = new ArrayList<>();
		// Counting from 1 makes i % BATCH_SIZE fire after each full batch, while i == size flushes
		// the remainder; an empty list triggers no query and returns an empty map.
		for (int i = 1; i <= tableNames.size(); i++) {
			names.add(tableNames.get(i - 1));
			if (i % BATCH_SIZE == 0 || i == tableNames.size()) {
				Map<String, List<String>> map = getPKColumns(names);
				tableMaps.putAll(map);
				names.clear();
			}
		}
		return tableMaps;
	}

	private Map<String, List<String>> getPKColumns(List<String> tableNames) throws SQLException {
		return getTableMeta().getPKColumns(tableNames);
	}

	private List<String> getPKColumns(String tableName) throws SQLException {
		return getTableMeta().getPKColumns(tableName);
	}

	/**
	 * Single-index variant. On SQLException it prints the stack trace and returns the index with
	 * its primary-key flag left as it was.
	 */
	private Index dedicatePKIndex(Index index) {
		try {
			List<String> pkCols = getPKColumns(index.getTableName());
			if (isListEqual(index.getColumnList(), pkCols)) {
				index.setPkIndex(true);
			} else {
				index.setPkIndex(false);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return index;
	}

	/**
	 * Order-insensitive comparison by equal size plus containsAll, so [a,b] against [b,a] is true;
	 * two nulls are equal, and exactly one null is not.
	 */
	private boolean isListEqual(List<String> list1, List<String> list2) {
		if (list1 == null && list2 == null)
			return true;
		else if (list1 != null && list2 != null) {
			if (list1.size() != list2.size())
				return false;
			else if (list1.containsAll(list2))
				return true;
			else
				return false;
		}
		return false;
	}
	/**
	 * Unlike dropIndex, the converted index name is used without upper-casing.
	 */
	public void rebuildIndex(String tableName, String indexName) {
		Triple<String, String, Object> triple = DbQueryUtil
				.special(this.databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		triple = DbQueryUtil
				.special(this.databaseCommonConfig, indexName, null, null);
		indexName = triple.getLeft();
		String sql = StringUtil.build("ALTER INDEX ", indexName, " REBUILD");
		execute(sql);

	}

	@SuppressWarnings("unused")
	public List<Index> getIndexByFuzzyMatch(String indexName)
			throws SQLException {
		/**
		 * 转换索引名称
		 */
		Triple<String, String, Object> triple = DbQueryUtil
				.special(this.databaseCommonConfig, indexName, null, null);
		indexName = triple.getLeft();
		// 参数依次为 schema、schema（都只在租户 schema 时有）、索引名
		String schemaSql = BaseTableMeta.schemaSql("current_schema()");
		// With the shared schema fragment, the bind array is schemaArg, then schemaArg again, then
		// the pattern, matching the placeholder order in the formatted SQL.
		Object[] schemaArg = BaseTableMeta.schemaArgs(UnaryOperator.identity());
		String sql = String.format(sqlIdx, schemaSql, "", schemaSql, "AND UPPER(relname) LIKE ?");
		// The pattern wraps the upper-cased name, so "ab" becomes "%AB%" and matches any index
		// containing it in any table. Primary-key flags are not set here.
		List<Index> indexes = getIndexesBySql(sql, ArrayUtils.add(ArrayUtils.addAll(schemaArg, schemaArg), StringUtil.build("%", indexName.toUpperCase(), "%")));
		List<Index> indexList = mergeIndex(indexes);
		if (indexList.size() > 0) {
			return indexList;
		}
		// Returns null rather than an empty list when nothing matches, unlike getIndexsByTable.
		return null;
	}

	public List<Index> getIndexsByTable(String tableName) throws SQLException {
		Triple<String, String, Object> triple = DbQueryUtil
				.special(this.databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		// 参数依次为 schema（只在租户 schema 时有）、表名、schema
		String schemaSql = BaseTableMeta.schemaSql("current_schema()");
		Object[] schemaArg = BaseTableMeta.schemaArgs(UnaryOperator.identity());
		String sql = String.format(sqlIdx, schemaSql, "AND UPPER(relname) = ?", schemaSql, "");
		// The bind order is schemaArg, the upper-cased table name, then schemaArg, matching the
		// table-filter placeholder between the two schema fragments.
		List<Index> indexes = getIndexesBySql(sql, ArrayUtils.addAll(ArrayUtils.add(schemaArg, tableName.toUpperCase()), schemaArg));
		List<Index> indexList = mergeIndex(indexes);
		dedicatePKIndex(indexList);
		// May return an empty list, never null, with every index's primary-key flag set.
		return indexList;
	}

}
