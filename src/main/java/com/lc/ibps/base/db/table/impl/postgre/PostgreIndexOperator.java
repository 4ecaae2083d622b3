/*
 * Builds and runs PostgreSQL index statements (create, drop, reindex) and reads index metadata
 * from the system catalogs. Each table, index and column name first goes through
 * DbQueryUtil.special, and its left value is what gets used. Lookups add a WHERE clause to
 * INDEX_SQL; getIndexesBySql then narrows the query to the current or tenant schema and orders the
 * rows. mergeIndex folds the one-row-per-column results into one Index per table and name.
 * dedicatePKIndex marks the indexes whose columns match the table's primary key columns, as read
 * through getTableMeta.
 */
package com.lc.ibps.base.db.table.impl.postgre;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.colmap.PostgreIndexMapper;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Triple;

public class PostgreIndexOperator extends BaseIndexOperator {
    /**
     * 批量查询主键字段时每批的表数量。
     */
    protected int BATCH_SIZE = 100;

    /**
     * 索引及其字段（每行一个字段），标签同 PostgreIndexMapper；调用方追加 WHERE，getIndexesBySql 再追加 schema 条件与排序。
     */
    private static final String INDEX_SQL = "SELECT T.RELNAME AS TABLE_NAME,'TABLE' AS TABLE_TYPE,I.RELNAME AS INDEX_NAME,AM.AMNAME AS INDEX_TYPE,"
            + "CASE WHEN X.INDISUNIQUE THEN 'UNIQUE' ELSE 'NONUNIQUE' END AS UNIQUENESS,CASE WHEN X.INDISVALID THEN 'VALID' ELSE 'UNUSABLE' END AS STATUS,"
            + "A.ATTNAME AS COLUMN_NAME,PG_GET_INDEXDEF(X.INDEXRELID) AS DDL FROM PG_INDEX X JOIN PG_CLASS I ON I.OID=X.INDEXRELID "
            + "JOIN PG_CLASS T ON T.OID=X.INDRELID JOIN PG_AM AM ON AM.OID=I.RELAM JOIN PG_ATTRIBUTE A ON A.ATTRELID=T.OID AND A.ATTNUM=ANY(X.INDKEY) ";

    @Override
    public String getDbType() {
        return "postgres";
    }

    @Override
    public String createIndexSql(Index index) {
        return genIndexDDL(index);
    }

    @Override
    public void createIndex(Index index) throws SQLException {
        String sql = genIndexDDL(index);
        // The generated statement is stored on the index before it runs, so the caller holds the
        // exact DDL that was executed.
        index.setIndexDdl(sql);
        execute(sql);
    }

    private String genIndexDDL(Index index) {
        // The Index passed in is changed: its table and index names are replaced by the processed
        // names. Example: type UNIQUE, name idx_a, table t, columns a and b give "CREATE  UNIQUE
        // INDEX idx_a ON t(a,b)".
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE ");

        if (StringUtil.isNotEmpty(index.getIndexType())) {
            sql.append(" ").append(index.getIndexType()).append(" ");
        }

        //处理表名
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, index.getTableName(), null, null);
        index.setTableName(triple.getLeft());

        //处理索引名
        triple = DbQueryUtil.special(databaseCommonConfig, index.getIndexName(), null, null);
        index.setIndexName(triple.getLeft());

        sql.append("INDEX ");
        sql.append(index.getIndexName());
        sql.append(" ON ");
        sql.append(index.getTableName());
        sql.append("(");
        for (String field : index.getColumnList()) {
            //处理字段名
            triple = DbQueryUtil.special(databaseCommonConfig, field, null, null);
            sql.append(triple.getLeft());
            sql.append(",");
        }
        // Drops the comma written after the last column.
        sql.setLength(sql.length() - 1);
        sql.append(")");
        return sql.toString();
    }

    @Override
    public String dropIndexSql(String tableName, String indexName) {
        // PostgreSQL's DROP INDEX takes only the index name, so tableName is not part of the
        // statement.
        return StringUtil.build("DROP INDEX ", indexName);
    }

    @Override
    public void dropIndex(String tableName, String indexName) {
        //处理表名
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
        tableName = triple.getLeft();

        //处理索引名
        triple = DbQueryUtil.special(databaseCommonConfig, indexName, null, null);
        indexName = triple.getLeft();

        String sql = dropIndexSql(tableName, indexName);
        execute(sql);
    }

    public Index getIndex(String tableName, String indexName) {
        //处理表名
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
        tableName = triple.getLeft();

        //处理索引名
        triple = DbQueryUtil.special(databaseCommonConfig, indexName, null, null);
        indexName = triple.getLeft();

        // LOWER(?) lowercases the argument so it can match catalog names, which PostgreSQL stores
        // in lowercase for unquoted identifiers.
        String sql = StringUtil.build(INDEX_SQL, "WHERE I.RELNAME=LOWER(?)");

        List<Index> indexes = getIndexesBySql(sql, indexName);
        List<Index> indexList = mergeIndex(indexes);

        if (indexList.size() > 0) {
            // Index names are unique within a schema, and the schema filter leaves at most one
            // merged index, so the first entry is the match.
            return dedicatePKIndex(indexList.get(0));
        } else {
            return null;
        }
    }

    private List<Index> getIndexesBySql(String sql, Object... args) {
        OperatorParamter[] paramters = new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType", getDbType());

        String schemaName = null;
        if (TenantUtil.isTenantEnabled()) {
			String tenantId = TenantContext.getCurrentTenantId();
			try{
				// The ignore flag covers only the schema-name lookup. The finally block clears it
				// even if the lookup throws, so it does not carry over into later calls.
				TenantContext.ignoreOne(true);
				schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId,
						TenantUtil.getProviderId());
			}finally {
				TenantContext.clearIgnoreOne();
			}

			String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId,
					TenantUtil.getProviderId());
			// For the "table" schema type, the SQL is rewritten by createTenantSql. Otherwise it
			// is rewritten by schema name, and only when that name is non-blank. schemaName is
			// resolved in both cases, so the schema condition below can use the tenant schema in
			// table mode too.
			if("table".equalsIgnoreCase(schemaType)){
				sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
			}else{
				if (StringUtil.isNotBlank(schemaName)) {
					sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(
							schemaName, sql, paramters);
				}
			}
		}

        // 只查当前 schema（租户有 schema 时为租户的 schema）的索引，字段按其在索引中的顺序
        boolean tenantSchema = StringUtil.isNotBlank(schemaName);
        // This is appended after the caller's WHERE clause, so it can begin with AND. Ordering by
        // the column's position in INDKEY keeps the columns in key order, which mergeIndex relies
        // on when it appends them.
        sql = StringUtil.build(sql, " AND T.RELNAMESPACE = (SELECT OID FROM PG_NAMESPACE WHERE NSPNAME = ",
                tenantSchema ? "?" : "CURRENT_SCHEMA()", ") ORDER BY T.RELNAME, I.RELNAME, ARRAY_POSITION(X.INDKEY::INT2[], A.ATTNUM)");
        // When a tenant schema is known, its name is added as the last argument to fill the "?"
        // placeholder. For example, getIndex for idx_a in schema s1 binds ["idx_a", "s1"].
        List<Index> indexes = jdbcTemplate.query(sql, new PostgreIndexMapper(),
                tenantSchema ? ArrayUtils.add(args, schemaName) : args);
        return indexes;
    }

    /**
     * Each row carries a single column in position 0. The first row for a table and name pair is
     * kept, and later rows append their column to it. Rows (t, idx, a) and (t, idx, b) become one
     * index with columns [a, b].
     */
    private List<Index> mergeIndex(List<Index> indexes) {
        List<Index> indexList = new ArrayList<Index>();
        for (Index index : indexes) {
            boolean found = false;
            for (Index index1 : indexList) {
                if (index.getIndexName().equals(index1.getIndexName()) && index.getTableName().equals(index1.getTableName())) {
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
     * Distinct table names are collected first, so each table's primary key columns are fetched
     * only once, in batches, before every index is marked.
     */
    private List<Index> dedicatePKIndex(List<Index> indexList) throws SQLException {
        List<String> tableNames = new ArrayList<String>();
        for (Index index : indexList) {
            if (!tableNames.contains(index.getTableName())) {
                tableNames.add(index.getTableName());
            }
        }
        //根据表名取到主键字段集合
        Map<String, List<String>> tablePKColsMaps = getTablesPKColsByNames(tableNames);
        for (Index index : indexList) {
            // A table missing from the map yields null here, so isListEqual returns false and its
            // indexes are marked as non-primary-key.
            if (isListEqual(index.getColumnList(), tablePKColsMaps.get(index.getTableName()))) {
                index.setPkIndex(true);
            } else {
                index.setPkIndex(false);
            }
        }
        return indexList;
    }

    private Map<String, List<String>> getTablesPKColsByNames(List<String> tableNames) throws SQLException {
        Map<String, List<String>> tableMaps = new HashMap<String, List<String>>();
        List<String> names = new ArrayList<String>();
        // The counter runs from 1, so i % BATCH_SIZE fires after each full batch and i == size
        // flushes the remainder. With 250 names the calls take 100, 100 and 50 tables. An empty
        // list makes no call and returns an empty map.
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
     * Unlike the list version, this one catches SQLException and prints it. In that case the index
     * is returned with its pkIndex flag left as it was.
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
     * The comparison ignores order: same size and list1 containing every element of list2. [a, b]
     * against [b, a] is true; two nulls are equal, and one null is not.
     */
    private boolean isListEqual(List<String> list1, List<String> list2) {
        if (list1 == null && list2 == null) {
            return true;
        }
        if (list1 == null || list2 == null) {
            return false;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        if (list1.containsAll(list2)) {
            return true;
        }
        return false;
    }

    public void rebuildIndex(String tableName, String indexName) {
        //处理表名
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
        tableName = triple.getLeft();

        //处理索引名
        triple = DbQueryUtil.special(databaseCommonConfig, indexName, null, null);
        indexName = triple.getLeft();
        // REINDEX INDEX rebuilds only the named index. The processed table name is not used in the
        // statement.
        String sql = StringUtil.build("REINDEX INDEX ", indexName);
        execute(sql);
    }

    public List<Index> getIndexByFuzzyMatch(String indexName) throws SQLException {
        //处理索引名
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, indexName, null, null);
        indexName = triple.getLeft();

        String sql = StringUtil.build(INDEX_SQL, "WHERE I.RELNAME LIKE LOWER(?)");
        // The name is wrapped in % signs for a substring match. When nothing matches, the method
        // returns null rather than an empty list. Results here are not marked for primary keys.
        List<Index> indexes = getIndexesBySql(sql, "%" + indexName + "%");
        List<Index> indexList = mergeIndex(indexes);
        if (indexList.size() > 0) {
            return indexList;
        } else {
            return null;
        }
    }

    public List<Index> getIndexsByTable(String tableName) throws SQLException {
        //处理表名
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
        tableName = triple.getLeft();
        // Unlike the fuzzy lookup, this one returns an empty list when the table has no indexes,
        // and it marks each index found as primary-key or not.
        String sql = StringUtil.build(INDEX_SQL, "WHERE T.RELNAME=LOWER(?)");
        List<Index> indexes = getIndexesBySql(sql, tableName);
        List<Index> indexList = mergeIndex(indexes);
        dedicatePKIndex(indexList);
        return indexList;
    }

}
