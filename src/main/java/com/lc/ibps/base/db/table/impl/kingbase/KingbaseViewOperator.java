/*
 * Reads and creates database views for the Kingbase dialect by running SQL against
 * INFORMATION_SCHEMA and the SYS_ catalog tables. Each view listing starts from the same
 * schema-filtered query, whose schema comes from getSchema: the session's current schema, or the
 * tenant's quoted schema name when tenancy is enabled. Paged lookups pass their SQL to the
 * inherited getForList helpers. getViewsByName and getViewTableModel then fill each returned Table
 * with its columns, fetched in one batched query by getColumnsByTableName. getType and setType map
 * Kingbase type names onto the framework's number, date, varchar and clob column types.
 */
package com.lc.ibps.base.db.table.impl.kingbase;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.base.BaseViewOperator;
import com.lc.ibps.base.db.table.colmap.KingbaseColumnMap;
import com.lc.ibps.base.db.table.colmap.KingbaseViewTableMapper;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;

public class KingbaseViewOperator extends BaseViewOperator implements IViewOperator {
    /**
     * The %s placeholder is filled with the result of getSchema(true), so callers append further
     * conditions starting with AND.
     */
    private static final String sqlAllView = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA=%s";
    /**
     * Column metadata is joined with SYS_CLASS to find the view, with SYS_DESCRIPTION for the
     * column comment, and with SYS_CONSTRAINT for the constraint type. Columns are matched by
     * ordinal position against objsubid and the conkey array. The trailing spaces let
     * getColumnsByTableName append its AND TABLE_NAME IN clause directly.
     */
    private static final String SQL_GET_COLUMNS_BATCH = "SELECT S.CONTYPE,COL.COLUMN_NAME, COL.TABLE_NAME,COL.UDT_NAME, D.DESCRIPTION, COL.IS_NULLABLE,COL.CHARACTER_MAXIMUM_LENGTH LENGTH,COL.NUMERIC_PRECISION PRECISIONS,COL.NUMERIC_SCALE SCALE FROM INFORMATION_SCHEMA.COLUMNS COL LEFT JOIN SYS_CLASS C ON C.RELNAME = COL.TABLE_NAME AND C.RELNAMESPACE = (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME = COL.TABLE_SCHEMA) LEFT JOIN SYS_DESCRIPTION D ON D.OBJOID = C.OID AND D.OBJSUBID = COL.ORDINAL_POSITION LEFT JOIN SYS_CONSTRAINT S ON C.OID = S.CONRELID AND COL.ORDINAL_POSITION=ANY(conkey::int[]) WHERE COL.TABLE_SCHEMA=%s  ";
    private static final String DB_TYPE="kingbase";

    @Override
    public String getDbType() {
        return DB_TYPE;
    }

    private String getSchema(boolean needQuot){
        // The default is the SQL function call, which is pasted unquoted into the query so the
        // database resolves it to the session's schema.
        String schemaName = "current_schema()";
        if(TenantUtil.isTenantEnabled()){
            String tenantId = TenantContext.getCurrentTenantId();
            String realSchemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            // The schema is wrapped in single quotes only when needQuot is set, so it can stand as
            // a string literal in TABLE_SCHEMA=%s. For example, a real schema t1 becomes 't1'. A
            // blank tenant schema keeps the current_schema() default.
            if(StringUtil.isNotBlank(realSchemaName) && needQuot){
                schemaName = StringUtil.build("'", realSchemaName, "'");
            }
        }
        return schemaName;
    }

    @Override
    public void createOrRep(String viewName, String sql) throws Exception {
        // The view name is replaced by the left element of the triple returned by
        // DbQueryUtil.special before it is placed in the DDL.
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
        viewName = triple.getLeft();

        // The caller's SELECT is wrapped in parentheses, and OR REPLACE overwrites an existing
        // view of the same name instead of failing.
        String viewSql = StringUtil.build(
                "CREATE OR REPLACE VIEW ",
                viewName,
                " as (",
                sql,
                ")");
        this.execute(viewSql);
    }
    @Override
    public List<String> getViews(String viewName) throws SQLException {
        StringBuilder sql = new StringBuilder(String.format(sqlAllView, getSchema(true)));
        // Views whose names start with pathman are always excluded from the listing.
        sql.append(" AND TABLE_NAME NOT LIKE 'pathman%'");
        List<Object> args = new ArrayList<Object>();
        if (StringUtil.isNotBlank(viewName)) {
            Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
            viewName = triple.getLeft();
            // The name filter is bound as a parameter with wildcards on both sides. For example,
            // order becomes %order% and matches any view name containing it.
            sql.append(" AND TABLE_NAME LIKE ?");
            args.add("%" + viewName + "%");
        }

        List<String> list = new ArrayList<String>();
        // This overload is unpaged and queries jdbcTemplate directly, reading each name from the
        // TABLE_NAME key of the row map.
        List<Map<String, Object>> results = jdbcTemplate.queryForList(sql.toString(), args.toArray());
        for (Map<String, Object> line : results) {
            list.add(line.get("TABLE_NAME").toString());
        }
        return list;
    }

    @Override
    public List<String> getViews(String viewName, Page page) throws SQLException, Exception {
    	StringBuilder sql = new StringBuilder(String.format(sqlAllView, getSchema(true)));
        sql.append(" AND TABLE_NAME NOT LIKE 'pathman%'");
        List<Object> args = new ArrayList<Object>();
        if (StringUtil.isNotBlank(viewName)) {
            Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
            viewName = triple.getLeft();
            sql.append(" AND TABLE_NAME LIKE ?");
            args.add("%" + viewName + "%");
        }
        // Paging and the final query are left to the inherited getForList, which maps each row to
        // a String.
        return super.getForList(sql.toString(), page, String.class, DB_TYPE, args.toArray());
    }

    @Override
    public List<Table> getViewsByName(String viewName, Page page) throws Exception {
    	StringBuilder sql = new StringBuilder(String.format(sqlAllView, getSchema(true)));
        sql.append(" AND TABLE_NAME NOT LIKE 'pathman%'");
        List<Object> args = new ArrayList<Object>();
        if (StringUtil.isNotBlank(viewName)) {
            Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
            viewName = triple.getLeft();
            sql.append(" AND TABLE_NAME LIKE ?");
            args.add("%" + viewName + "%");
        }
        // 获取视图信息
        List<Table> tableModels = this.getForList(sql.toString(), page, new KingbaseViewTableMapper(), DB_TYPE, args.toArray());
        List<String> tableNames = new ArrayList<String>();
        for (Table table : tableModels) {
            tableNames.add(table.getName());
        }

        // 根据视图名批量获取该会话下视图字段信息
        Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);
        for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
            for (Table table : tableModels) {
                // Matching ignores case, so a column map key differing only in letter case from
                // the view name still attaches. Views with no columns returned keep their existing
                // column list.
                if (table.getName().equalsIgnoreCase(entry.getKey())) {
                    table.setColumnList(entry.getValue());
                }
            }
        }
        return tableModels;
    }

    @Override
    protected Table getViewTableModel(String viewName) throws Exception {
    	StringBuilder sql = new StringBuilder(String.format(sqlAllView, getSchema(true)));
        sql.append(" AND TABLE_NAME NOT LIKE 'pathman%'");
        List<Object> args = new ArrayList<Object>();
        if (StringUtil.isNotBlank(viewName)) {
            Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
            viewName = triple.getLeft();
            // Unlike the listing methods, this one filters by exact name, so at most the views
            // with exactly that name come back.
            sql.append(" AND TABLE_NAME = ?");
            args.add(viewName);
        }
        // 获取视图信息
        List<Table> tableModels = getForListWithoutTenant(sql.toString(), new DefaultPage(), new KingbaseViewTableMapper(), DB_TYPE, args.toArray());
        List<String> tableNames = new ArrayList<String>();
        for (Table table : tableModels) {
            tableNames.add(table.getName());
        }

        // 根据视图名批量获取该会话下视图字段信息
        Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);
        for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
            for (Table table : tableModels) {
                if (table.getName().equalsIgnoreCase(entry.getKey())) {
                    table.setColumnList(entry.getValue());
                }
            }
        }
        // When nothing matches, an empty DefaultTable is returned instead of null, so callers must
        // check its contents rather than testing for null.
        return tableModels != null && tableModels.size() > 0 ? tableModels.get(0) : new DefaultTable();
    }

    private Map<String, List<Column>> getColumnsByTableName(List<String> tableNames) {
        StringBuilder sql = new StringBuilder(String.format(SQL_GET_COLUMNS_BATCH, getSchema(true)));
        Map<String, List<Column>> map = new HashMap<String, List<Column>>();
        // An empty or null name list returns an empty map before any SQL is run.
        if (BeanUtils.isEmpty(tableNames)) {
            return map;
        }
        StringBuffer buf = new StringBuffer();
        for (String name : tableNames) {
            Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null, null);
            name = triple.getLeft();
            // Each name is quoted and followed by a comma, and the last comma is then removed. For
            // example, v1 and v2 become 'v1','v2'.
            buf.append("'" + name + "',");
        }
        buf.deleteCharAt(buf.length() - 1);
        sql.append(" AND TABLE_NAME IN (").append(buf.toString()).append(") ");
        // A single query fetches the columns of every requested view; KingbaseColumnMap turns each
        // row into a Column.
        List<Column> columns = jdbcTemplate.query(sql.toString(), new KingbaseColumnMap(null));

        // Columns are grouped by the table name the database returns. Keys therefore follow the
        // database's spelling, which is why callers compare them ignoring case.
        for (Column column : columns) {
            String tableName = column.getTableName();
            if (map.containsKey(tableName)) {
                map.get(tableName).add(column);
            } else {
                List<Column> cols = new ArrayList<Column>();
                cols.add(column);
                map.put(tableName, cols);
            }
        }
        return map;
    }
    
    @Override
    public String getType(String type) {

        // type must be non-null. The checks run in order on the lowercased name, so the first
        // substring found decides. For example, INT4 contains int and gives number. Anything
        // unmatched falls back to varchar.
        type = type.toLowerCase();
        if (type.indexOf("number") > -1 || type.indexOf("int") > -1) {
            return "number";
        } else if (type.indexOf("decimal") > -1) {
            return "number";
        } else if (type.indexOf("date") > -1) {
            return "date";
        } else if (type.indexOf("char") > -1) {
            return "varchar";
        }
        return "varchar";
    }

    @Override
    public void setType(String dbtype, int length, int precision, int scale, Column columnModel) {
        // A blank type returns early and leaves columnModel unchanged; so does any type matched by
        // none of the branches below.
        if (StringUtil.isBlank(dbtype))
            return;
        dbtype = dbtype.toLowerCase();
        // Exact integer names get fixed digit counts with no decimals. For example, bigint gets 19
        // digits and smallint gets 5.
        if ("bigint".equals(dbtype)) {
            columnModel.setColumnType("number");
            columnModel.setIntLen(19);
            columnModel.setDecimalLen(0);
            return;
        } else if ("int".equals(dbtype)) {
            columnModel.setColumnType("number");
            columnModel.setIntLen(10);
            columnModel.setDecimalLen(0);
            return;
        } else if ("mediumint".equals(dbtype)) {
            columnModel.setColumnType("number");
            columnModel.setIntLen(7);
            columnModel.setDecimalLen(0);
            return;
        } else if ("smallint".equals(dbtype)) {
            columnModel.setColumnType("number");
            columnModel.setIntLen(5);
            columnModel.setDecimalLen(0);
            return;
        } else if ("tinyint".equals(dbtype)) {
            columnModel.setColumnType("number");
            columnModel.setIntLen(3);
            columnModel.setDecimalLen(0);
            return;
        } else if ("decimal".equals(dbtype)) {
            columnModel.setColumnType("number");
            // The digits before the point are the precision minus the scale. For example,
            // precision 10 and scale 2 give intLen 8 and decimalLen 2.
            columnModel.setIntLen(precision - scale);
            columnModel.setDecimalLen(scale);
            return;
        } else if ("double".equals(dbtype)) {
            columnModel.setColumnType("number");
            columnModel.setIntLen(18);
            columnModel.setDecimalLen(4);
            return;
        } else if ("float".equals(dbtype)) {
            columnModel.setColumnType("number");
            columnModel.setIntLen(8);
            columnModel.setDecimalLen(4);
            return;
        } else if ("varchar".equals(dbtype)) {
            columnModel.setColumnType("varchar");
            // Only the character types copy the length argument. The numeric branches ignore it,
            // and only decimal uses precision and scale.
            columnModel.setCharLen(length);
            return;
        } else if ("char".equals(dbtype)) {
            columnModel.setColumnType("varchar");
            columnModel.setCharLen(length);
            return;
        }  if (dbtype.startsWith("date")) {
            columnModel.setColumnType("date");
            return;
        } else if (dbtype.startsWith("time")) {
            columnModel.setColumnType("date");
            return;
        } else if (dbtype.endsWith("text")) {
            // The text, blob and clob families all map to clob with a fixed character length of
            // 65535, whatever length was passed in.
            columnModel.setColumnType("clob");
            columnModel.setCharLen(65535);
            return;
        } else if (dbtype.endsWith("blob")) {
            columnModel.setColumnType("clob");
            columnModel.setCharLen(65535);
            return;
        } else if (dbtype.endsWith("clob")) {
            columnModel.setColumnType("clob");
            columnModel.setCharLen(65535);
            return;
        }
    }
}
