/*
 * Builds and runs MySQL index DDL and reads index metadata through SHOW statements, using the
 * inherited jdbcTemplate and execute. Each public entry first passes table, index and column names
 * through DbQueryUtil.special and keeps only the left element of the returned triple. The metadata
 * queries share one tenant rewrite: when tenancy is enabled, the schema name is looked up, then
 * the SQL is rewritten either per tenant or against that schema. getIndexByFuzzyMatch chains
 * getAllTableNames, getIndexsByTable and getIndex, so one call issues many queries.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.colmap.MysqlShowTableMapper;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Triple;

/**
 * <pre>
 * 描述：处理Mysql库索引相关事务的操作实现类
 * </pre>
 */
public class MySQLIndexOperator extends BaseIndexOperator {
    /**
     * Matches the storage-engine clause in SHOW CREATE TABLE output, e.g. "ENGINE=InnoDB" or
     * "engine = InnoDB". \S+ stops at the next whitespace, so the table options after it are not
     * captured.
     */
    private static final Pattern PATTERN = Pattern.compile("ENGINE\\s*=\\s*\\S+", Pattern.CASE_INSENSITIVE);

    protected int BATCH_SIZE = 100;

    @Override
    public String getDbType() {
        return "mysql";
    }

    @Override
    public String createIndexSql(Index index) {
        return genIndexDDL(index);
    }

    @Override
    public void createIndex(Index index) throws SQLException {
        // The DDL is stored on the index before execution, so the caller can read the statement
        // from the index even if execute throws.
        String sql = genIndexDDL(index);
        index.setIndexDdl(sql);
        execute(sql);
    }

    /**
     * Mutates the passed index: its table and index names are replaced with their cleaned forms.
     * Example: type "UNIQUE", name idx_a, table t, columns [a, b] gives "CREATE UNIQUE  INDEX
     * idx_a ON t(a,b)". With no type it gives "CREATE INDEX idx_a ON t(a,b)".
     */
    private String genIndexDDL(Index index) {
        // 去掉特殊字符【保留名字】
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, index.getTableName(), null, null);
        index.setTableName(triple.getLeft());

        triple = DbQueryUtil.special(databaseCommonConfig, index.getIndexName(), null, null);
        index.setIndexName(triple.getLeft());

        StringBuffer ddl = new StringBuffer();
        ddl.append("CREATE");
        if(StringUtil.isNotEmpty(index.getIndexType())) {
            ddl.append(" ").append(index.getIndexType()).append(" ");
        }
        ddl.append(" INDEX");

        ddl.append(" ").append(index.getIndexName());
        ddl.append(" ON ").append(index.getTableName());
        ddl.append("(");
        // Each cleaned column is followed by a comma. The trailing comma is cut once the loop
        // ends.
        for (String column : index.getColumnList()) {
            triple = DbQueryUtil.special(databaseCommonConfig, column, null, null);
            ddl.append(triple.getLeft()).append(",");
        }

        // 去掉最后一个逗号
        ddl.setLength(ddl.length() - 1);

        ddl.append(")");
        return ddl.toString();
    }

    @Override
    public String dropIndexSql(String tableName, String indexName) {
        // Names are used as given here. dropIndex cleans them before calling this, but direct
        // callers of this method get no cleaning.
        return StringUtil.build("ALTER TABLE ", tableName, " drop index ", indexName);
    }

    @Override
    public void dropIndex(String tableName, String indexName) {
        // 去掉特殊字符【保留名字】
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
        tableName = triple.getLeft();

        triple = DbQueryUtil.special(databaseCommonConfig, indexName, null, null);
        indexName = triple.getLeft();

        String sql = dropIndexSql(tableName, indexName);
        execute(sql);
    }

    /**
     * Rebuilds the whole table rather than a single index. It reads the table's DDL, extracts its
     * ENGINE clause and reissues it as "ALTER TABLE t ENGINE=InnoDB", which makes MySQL rebuild
     * the table together with all its indexes.
     */
    public void rebuildIndex(String tableName, String indexName) {
        // 去掉特殊字符【保留名字】
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
        tableName = triple.getLeft();

        triple = DbQueryUtil.special(databaseCommonConfig, indexName, null, null);
        indexName = triple.getLeft();

        String sql = StringUtil.build("SHOW CREATE TABLE ", tableName);
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                // The ignore flag is set only around the schema-name lookup. The finally block
                // resets it even when the lookup throws.
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } finally {
                TenantContext.clearIgnoreOne();
            }
            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            // The "table" schema type rewrites the SQL by tenant id. Otherwise a non-blank schema
            // name rewrites it against that schema. A blank name leaves the SQL unchanged.
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }
        List<String> ddls = jdbcTemplate.query(sql, new MysqlShowTableMapper());
        // Expects SHOW CREATE TABLE to yield at least one mapped row. An empty list makes get(0)
        // throw IndexOutOfBoundsException.
        String ddl = ddls.get(0);
        Matcher matcher = PATTERN.matcher(ddl);
        // If the DDL carries no ENGINE clause, no ALTER is executed.
        if (matcher.find()) {
            String str = matcher.group();
            execute(StringUtil.build("ALTER TABLE ", tableName, " ", str));
        }
    }

    /**
     * Loads every index of every table before filtering, so the cost grows with the whole schema.
     * Matching is a case-sensitive substring test on the cleaned name: "idx" matches both
     * "idx_user" and "uk_idx_name".
     */
    public List<Index> getIndexByFuzzyMatch(String indexName) throws SQLException {
        // 去掉特殊字符【保留名字】
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, indexName, null, null);
        indexName = triple.getLeft();

        List<String> allTableNames = getAllTableNames();
        List<Index> allIndexs = new ArrayList<Index>();
        for (String tableName : allTableNames) {
            allIndexs.addAll(getIndexsByTable(tableName));
        }
        List<Index> indexs = new ArrayList<Index>();
        for (Index index : allIndexs) {
            if (index.getIndexName().contains(indexName)) {
                indexs.add(index);

            }
        }
        return indexs;
    }

    /**
     * SHOW INDEX returns one row per column of each index. Rows are therefore grouped by Key_name
     * in first-seen order, and each distinct name triggers one more query through getIndex.
     * Example: PRIMARY on id plus idx_ab on (a, b) gives 3 rows and 2 indexes.
     */
    public List<Index> getIndexsByTable(String tableName) throws SQLException {
        // 去掉特殊字符【保留名字】
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
        tableName = triple.getLeft();

        String sql = "show index from ?tableName;";
        // "?tableName" is a text token swapped in by String.replace, not a JDBC bind parameter.
        // The cleaned name goes straight into the SQL.
        sql = sql.replace("?tableName", tableName);

        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } finally {
                TenantContext.clearIgnoreOne();
            }
            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql);
        List<String> indexNames = new ArrayList<String>();
        List<Index> indexs = new ArrayList<Index>();
        for (Map<String, Object> row : rows) {
            String indexName = StringUtil.build(row.get("Key_name"), "");
            if (!indexNames.contains(indexName)) {
                indexNames.add(indexName);
                // getIndex cleans the table name again, although it is already cleaned here.
                indexs.add(getIndex(tableName, indexName));
            }
        }
        return indexs;
    }

    /**
     * Returns null when no rows match the name. Otherwise the header fields come from the first
     * row only, and every row adds its Column_name in the order the rows are returned.
     */
    public Index getIndex(String tableName, String indexName) throws SQLException {
        // 去掉特殊字符【保留名字】
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
        tableName = triple.getLeft();

        triple = DbQueryUtil.special(databaseCommonConfig, indexName, null, null);
        indexName = triple.getLeft();

        // Both names are inserted by text replacement. The index name sits inside single quotes as
        // a string literal compared against key_name.
        String sql = "show index from ?tableName where key_name='?indexName';";
        sql = sql.replace("?tableName", tableName);
        sql = sql.replace("?indexName", indexName);
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } finally {
                TenantContext.clearIgnoreOne();
            }
            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql);
        Index index = null;
        List<String> columnList = new ArrayList<String>();
        for (Map<String, Object> row : rows) {
            if (index == null) {
                index = new DefaultIndex();
                // MySQL always names a primary key PRIMARY. The comparison uses the cleaned
                // requested name and is case-sensitive.
                index.setPkIndex("PRIMARY".equals(indexName));
                index.setIndexComment(StringUtil.build(row.get("Comment"), ""));
                index.setIndexName(StringUtil.build(row.get("Key_name"), ""));
                index.setIndexType(StringUtil.build(row.get("Index_type"), ""));
                index.setTableName(tableName);
                // Non_unique is 0 for unique indexes. So "0" becomes true, and "1" becomes false.
                index.setUnique("0".equals(StringUtil.build(row.get("Non_unique"), "")));

            }
            columnList.add(StringUtil.build(row.get("Column_name"), ""));
        }
        // If no rows match, index is still null and is returned as such.
        if (index != null) {
            index.setColumnList(columnList);
        }
        return index;
    }

    /**
     * SHOW TABLES returns a single column whose label depends on the database name. Every value of
     * every row is therefore collected, rather than being read by a fixed key.
     */
    private List<String> getAllTableNames() {
        List<String> tableNames = new ArrayList<String>();
        String sql = "show tables;";
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } finally {
                TenantContext.clearIgnoreOne();
            }
            String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql);
            }
        }
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql);
        for (Map<String, Object> row : rows) {
            for (Object object : row.values()) {
                // String concatenation converts each value to text, so a null value would be added
                // as the string "null".
                tableNames.add(object + "");
            }
        }
        return tableNames;
    }

}
