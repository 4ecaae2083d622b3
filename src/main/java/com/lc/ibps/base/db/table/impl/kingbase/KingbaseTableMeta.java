/*
 * Reads table, column, index, comment and primary-key metadata from a Kingbase database's
 * INFORMATION_SCHEMA and SYS_ catalog views and maps the rows into Table and Column models. Every
 * query is scoped to one schema: formatSql and getSchema put either current_schema() or, with
 * tenancy on, the tenant's quoted schema name into the first %s of each SQL template, while table
 * names are mostly bound as parameters. Methods that take table names first pass each one through
 * DbQueryUtil.special and keep its left value. Column loading runs the index query first and hands
 * those rows to KingbaseColumnMap; the list variants batch this with IN lists and then attach
 * column lists to tables by case-insensitive name.
 */
package com.lc.ibps.base.db.table.impl.kingbase;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.support.SQLHelp;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.KingbaseColumnMap;
import com.lc.ibps.base.db.table.colmap.KingbasePKColumnMapper;
import com.lc.ibps.base.db.table.colmap.KingbasePkMapper;
import com.lc.ibps.base.db.table.colmap.KingbaseTableMap;
import com.lc.ibps.base.db.table.colmap.KingbaseTableMapper;
import com.lc.ibps.base.db.table.colmap.MapRowMapper;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.table.utils.TableUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Kingbase implementation of BaseTableMeta; it uses the inherited jdbcTemplate,
 * databaseCommonConfig and dialect fields, and the dialect is filled in lazily the first time a
 * paged listing runs.
 */
public class KingbaseTableMeta extends BaseTableMeta {

    // 1.获取表的基础字段信息
    private final String SQL_GET_COLUMNS = "SELECT S.CONTYPE,COL.COLUMN_NAME,COL.TABLE_NAME, COL.UDT_NAME, D.DESCRIPTION, COL.IS_NULLABLE,"
    		+ "COL.CHARACTER_MAXIMUM_LENGTH LENGTH,COL.NUMERIC_PRECISION PRECISIONS,COL.NUMERIC_SCALE SCALE "
    		+ "FROM INFORMATION_SCHEMA.COLUMNS COL "
    		+ "LEFT JOIN SYS_CLASS C ON C.RELNAME = COL.TABLE_NAME AND C.RELNAMESPACE = (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME = COL.TABLE_SCHEMA) "
    		+ "LEFT JOIN SYS_DESCRIPTION D ON D.OBJOID = C.OID AND D.OBJSUBID = COL.ORDINAL_POSITION "
    		+ "LEFT JOIN SYS_CONSTRAINT S ON C.OID = S.CONRELID AND COL.ORDINAL_POSITION=ANY(conkey::int[]) "
    		+ "WHERE COL.TABLE_SCHEMA=%s AND COL.TABLE_NAME=? ";
    /**
     * Same projection as SQL_GET_COLUMNS but without the table-name condition, so callers append
     * their own UPPER(TABLE_NAME) IN list. CONTYPE comes from any constraint whose conkey contains
     * the column's ordinal position and is null when no constraint matches.
     */
    private final String SQL_GET_COLUMNS_BATCH = "SELECT S.CONTYPE,COL.COLUMN_NAME, COL.TABLE_NAME,COL.UDT_NAME, D.DESCRIPTION, "
    		+ "COL.IS_NULLABLE,COL.CHARACTER_MAXIMUM_LENGTH LENGTH,COL.NUMERIC_PRECISION PRECISIONS,COL.NUMERIC_SCALE SCALE "
    		+ "FROM INFORMATION_SCHEMA.COLUMNS COL "
    		+ "LEFT JOIN SYS_CLASS C ON C.RELNAME = COL.TABLE_NAME AND C.RELNAMESPACE = (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME = COL.TABLE_SCHEMA) "
    		+ "LEFT JOIN SYS_DESCRIPTION D ON D.OBJOID = C.OID AND D.OBJSUBID = COL.ORDINAL_POSITION "
    		+ "LEFT JOIN SYS_CONSTRAINT S ON C.OID = S.CONRELID AND COL.ORDINAL_POSITION=ANY(conkey::int[]) "
    		+ "WHERE COL.TABLE_SCHEMA=%s ";
    /**
     * Takes two %s slots, the schema and then the IN contents, so callers supply either a single
     * "?" or a list of placeholders. The S.CONTYPE = 'p' condition keeps only columns that are
     * part of a primary-key constraint.
     */
    private final String SQL_GET_PK_COLUMNS = "SELECT COL.TABLE_NAME,COL.COLUMN_NAME,S.CONTYPE FROM INFORMATION_SCHEMA.COLUMNS COL "
    		+ "LEFT JOIN SYS_CLASS C ON C.RELNAME = COL.TABLE_NAME AND C.RELNAMESPACE = (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME = COL.TABLE_SCHEMA) "
    		+ "LEFT JOIN SYS_DESCRIPTION D ON D.OBJOID = C.OID AND D.OBJSUBID = COL.ORDINAL_POSITION "
    		+ "LEFT JOIN SYS_CONSTRAINT S ON C.OID = S.CONRELID AND COL.ORDINAL_POSITION=ANY(conkey::int[]) "
		+ "WHERE S.CONTYPE = 'p' "
    		+ "AND COL.TABLE_SCHEMA=%s AND UPPER(COL.TABLE_NAME) in (%s) ";
    // 2.获取表的备注信息
    private final String sqlComment = "SELECT TABLE_NAME,D.DESCRIPTION TABLE_COMMENT FROM INFORMATION_SCHEMA.TABLES TBL "
    		+ " LEFT JOIN SYS_CLASS C ON C.RELNAME = TBL.TABLE_NAME AND C.RELNAMESPACE = (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME = TBL.TABLE_SCHEMA) LEFT JOIN SYS_DESCRIPTION D ON D.OBJOID = C.OID "
    		+ " WHERE D.OBJSUBID = 0 AND TABLE_SCHEMA=%s AND TABLE_NAME=? ";
    // 3.获取所有表的名字和备注
    private final String sqlAllTable = "SELECT TABLE_NAME,D.DESCRIPTION TABLE_COMMENT FROM INFORMATION_SCHEMA.TABLES TBL "
    		+ " LEFT JOIN SYS_CLASS C ON C.RELNAME = TBL.TABLE_NAME AND C.RELNAMESPACE = (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME = TBL.TABLE_SCHEMA) LEFT JOIN SYS_DESCRIPTION D ON D.OBJOID = C.OID AND D.OBJSUBID = 0 "
    		+ " WHERE TABLE_TYPE='BASE TABLE' AND TABLE_SCHEMA=%s";
    // 4.获取表的索引及其字段信息（参数：模式名、表名过滤条件、模式名）
    private final String sqlAllIdx = "SELECT tq.SCHEMA_NAME,\n" +
      "        tq.TABLE_NAME,\n" +
      "        tq.INDEX_NAME,\n" +
      "        tp.ATTNAME COLUMN_NAME,\n" +
      "        tp.ATTNUM,\n" +
      "        tq.AMNAME,\n" +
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
      "        td.amname\n" +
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
      "                            ) td\n" +
      "        ON   (ti.indexrelid = td.oid)\n" +
      "        LEFT JOIN  sys_description tm\n" +
      "        ON (td.oid = tm.objoid)\n" +
      ") tq\n" +
      "        ON (tp.attrelid =tq.taboid AND tp.attnum = tq.attnum )\n" +
      "        LEFT JOIN sys_description tz ON (  tz.objoid =tq.indexoid AND tz.objsubid = 0::oid )";
    /**
     * Passed to DatabaseFactory.getDialect when a paged listing needs a dialect.
     */
    @Override
    public String getDbType() {
        return "kingbase";
    }

    /**
     * Fills the template's first %s with the schema expression and any later %s slots with args in
     * order; for example formatSql(sqlComment) produces "TABLE_SCHEMA=current_schema()" when
     * tenancy is off.
     */
    private String formatSql(String sql, String... args){
        String schemaName = getSchema(true);
        int len = 1;
        if(BeanUtils.isNotEmpty(args)){
            len += args.length;
        }
        // Slot 0 always holds the schema, so the array is one longer than the extra arguments.
        Object[] destArgs = new Object[len];
        destArgs[0] = schemaName;
        System.arraycopy(args, 0, destArgs, 1, args.length);
        return String.format(sql, destArgs);
    }

    /**
     * Builds the JDBC placeholder list for an IN clause; 3 gives "?,?,?" and 0 gives an empty
     * string.
     */
    private String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    @Override
	public boolean isEmpty() {
        // True when the current schema has no rows of TABLE_TYPE 'BASE TABLE'; views are not
        // counted.
        List<Map<String, String>> list = this.jdbcTemplate.query(formatSql(sqlAllTable), new KingbaseTableMap());
		return BeanUtils.isEmpty(list);
	}

	/**
     * 根据表名获取表结构
     *
     * @param tableName
     * @return
     */
    @Override
    public Table getTableByName(String tableName) {
    	// The name is normalised first, so both the comment lookup and the column lookup use the
    	// same resolved name.
    	Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null,null);
    	tableName = triple.getLeft();
        Table model = getTableModel(tableName);

        List<Column> columnList = getColumnsByTableName(tableName);
        model.setColumnList(columnList);

        return model;
    }
    
    /**
     * 列出所有表
     * @param tableName
     * @return
     */
    public Map<String, String> getTablesByName(String tableName) {
        // Starts from every base table in the schema; the optional name filter is appended as a
        // bound LIKE parameter.
        StringBuilder sqlBuilder = new StringBuilder(formatSql(sqlAllTable));
        List<Object> args = new ArrayList<Object>();
        if(StringUtil.isNotBlank(tableName)){
        	Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null,null);
        	tableName = triple.getLeft();
            // Substring match on both sides, so "order" finds "sys_order_item"; the match is
            // case-sensitive because TABLE_NAME is compared as stored.
            sqlBuilder.append(" AND TABLE_NAME LIKE ?");
            args.add("%" + tableName + "%");
        }
        List<Map<String, String>> list = this.jdbcTemplate.query(sqlBuilder.toString(), new KingbaseTableMap(), args.toArray());

		Map<String, String> map = new LinkedHashMap<String, String>();

		// LinkedHashMap keeps the query's row order; keys "name" and "comments" are the ones
		// KingbaseTableMap produces, and each comment is passed through TableUtil.getComments
		// together with the table name.
		for (int i = 0; i < list.size(); i++) {
            Map<String, String> tmp = list.get(i);
			String name = tmp.get("name");
			String comments = tmp.get("comments");
			comments = TableUtil.getComments(comments, name);
			map.put(name, comments);

		}
		return map;
	}
    
    /**
     * 列出表
     * @param names
     * @return
     */
    public Map<String, String> getTablesByName(List<String> names) {

		List<Object> args = new ArrayList<Object>();
		for(String name:names){
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null,null);
			name = triple.getLeft();
			args.add(name.toUpperCase());
		}
		// Upper-cased arguments are compared with UPPER(table_name). An empty list yields "in ()".
		String sql = StringUtil.build(formatSql(sqlAllTable)," and  UPPER(table_name) in (", placeholders(args.size()), ")");
		// Unlike the single-name variant, comments are stored exactly as returned and are not run
		// through TableUtil.getComments.
		List<Map<String, String>> list = this.jdbcTemplate.query(sql, new KingbaseTableMap(), args.toArray());

		Map<String, String> map = new LinkedHashMap<String, String>();
		
		for (int i = 0; i < list.size(); i++) {
            Map<String, String> tmp = list.get(i);
			String name = tmp.get("name");
			String comments = tmp.get("comments");
			map.put(name, comments);
		}
		
		return map;
	}

    /**
     * 按表名列表列出表，并加载字段
     * @param names
     * @return
     */
    public List<Table> findTablesByName(List<String> names) {

		// Each name becomes an upper-case bind value for the IN list; the column batch below
		// normalises the original names again by itself.
		List<Object> args = new ArrayList<Object>();
		for(String name:names){
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null,null);
			name = triple.getLeft();
			args.add(name.toUpperCase());
		}
		// Same upper-case arguments against UPPER(table_name) as in getTablesByName(List).
		String sql = StringUtil.build(formatSql(sqlAllTable)," and  UPPER(table_name) in (", placeholders(args.size()), ")");
          // KingbaseTableMapper builds the Table models directly; columns are added in a second
          // pass.
          List<Table> models = this.jdbcTemplate.query(sql, new KingbaseTableMapper(), args.toArray());
		
		//加载字段
		Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(names);
		// Columns are attached by a case-insensitive name match, so a table with no column rows
		// keeps whatever column list DefaultTable starts with.
		for(Map.Entry<String, List<Column>> entry :tableColumnsMap.entrySet()){
			for(Table model: models){
                if(model.getName().equalsIgnoreCase(entry.getKey())){
                	model.setColumnList(entry.getValue());
                }
			}
		}
		return models;
	}

    /**
     * 通过表获取表的模型
     *
     * @param tableName
     * @return
     */
    private Table getTableModel(String tableName) {
    	// Looks up the table comment; when none exists, the comment falls back to the table name
    	// itself.
    	Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null,null);
    	tableName = triple.getLeft();
        String sql = formatSql(sqlComment);
        Table tableModel = new DefaultTable();
        tableModel.setName(tableName);
        String comment = tableName;
        try {
			// queryForMap expects exactly one row; a table without a description row at OBJSUBID 0
			// returns no row, and that case is absorbed below.
			Map<String, Object> tableMap = jdbcTemplate.queryForMap(sql, tableName);
			if (BeanUtils.isNotEmpty(tableMap)) {
				String tableComment =MapUtil.getString(tableMap, "TABLE_COMMENT");
				if(StringUtil.isNotBlank(tableComment)) comment = tableComment;
			}
        } catch (DataAccessException e){
        	// Only an empty result is tolerated; any other data access failure, including several
        	// rows, is rethrown.
        	if(!ExceptionUtil.isCausedBy(e, EmptyResultDataAccessException.class)) {
        		throw e;
        	}
        }
        // A blank TABLE_COMMENT also leaves the table name as the comment, so the comment is never
        // null here.
        tableModel.setComment(comment);
        if(BeanUtils.isEmpty(tableModel)){
            tableModel = new DefaultTable();
        }
        return tableModel;
    }

    /**
     * 根据表名获取其字段结构
     *
     * @param tableName
     * @return
     */
    @Override
    public List<Column> getColumnsByTableName(String tableName) {
        // Index rows are fetched first because KingbaseColumnMap receives them when it builds each
        // Column.
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null,null);
    	tableName = triple.getLeft();
    	String schemaName = getSchema(true);
		// Fills sqlAllIdx's middle %s; that template takes the schema, this extra relname
		// condition, and the schema again for the index-side subquery.
		String tblNameAnd = "AND UPPER(relname) = ?";
		String idxSql = String.format(sqlAllIdx,schemaName,tblNameAnd, schemaName );
		List<Map> idxMaps = this.jdbcTemplate.query(idxSql,
				new MapRowMapper(), tableName.toUpperCase());
        String sql =  formatSql(SQL_GET_COLUMNS);
		// The column query matches TABLE_NAME exactly as given, whereas the index query above
		// compares upper-cased names.
		List<Column> list = this.jdbcTemplate.query(sql,new KingbaseColumnMap(idxMaps), tableName);
		// Every returned column is stamped with the resolved table name, whatever
		// KingbaseColumnMap set.
		for (Column model : list) {
			model.setTableName(tableName);
		}
        return list;
    }

    /**
     * Batch form that loads columns for many tables with two queries and groups them into a map
     * keyed by table name.
     */
    private Map<String, List<Column>> getColumnsByTableName(List<String> tableNames) {
    	String sql = formatSql(SQL_GET_COLUMNS_BATCH);
		Map<String, List<Column>> map = new HashMap<String, List<Column>>();
		List<Object> args = new ArrayList<Object>();
		// An empty or null input returns an empty map without touching the database.
		if (BeanUtils.isEmpty(tableNames)) {
			return map;
		}
		for (String str : tableNames) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, str, null,null);
			str = triple.getLeft();
			args.add(str.toUpperCase());
		}
		// The same placeholder string serves both the column query and the index query, so one
		// args array binds both.
		String inList = placeholders(args.size());
		
		sql = StringUtil.build(sql, " AND UPPER(TABLE_NAME) IN (", inList, ") ");
        String schemaName = getSchema(true);
		String tblNameAnd = StringUtil.build("AND UPPER(relname) IN (",inList,")");
		String idxSql = String.format(sqlAllIdx, schemaName,tblNameAnd,schemaName);
		List<Map> idxMaps = this.jdbcTemplate.query(idxSql,
				new MapRowMapper(), args.toArray());
		// Here the table name on each Column comes from KingbaseColumnMap, and grouping uses it;
		// keys therefore keep the database's casing, which is why callers match them
		// case-insensitively.
		List<Column> columns = this.jdbcTemplate.query(sql, new KingbaseColumnMap(idxMaps), args.toArray());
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

    /**
     * Lists base tables, optionally filtered by name, restricted by tenant rules and paged, and
     * optionally loads their columns. With a page it returns a PageList carrying the total count;
     * otherwise it returns a plain list.
     */
    public List<Table> getTableModelByName(boolean needColumn, String tableName, Page page) {
        StringBuilder sqlBuilder = new StringBuilder(formatSql(sqlAllTable));
        String sql = null;
        if(StringUtil.isNotBlank(tableName)){
        	Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null,null);
        	tableName = triple.getLeft();
            // The name goes into the SQL text as a literal, with single quotes doubled so "o'x"
            // becomes 'o''x'.
            sqlBuilder.append(" AND TABLE_NAME LIKE '%").append(tableName.replace("'", "''")).append("%'");
        }
		// Tenant mode, outside portal users and tenant data sources, lists only tables with these
		// fixed prefixes, the business prefix or the tenant code prefix, e.g. code "t1" matches "t1_order".
		if (TenantUtil.isTenantEnabled() && !TenantContext.isPortalUser() && !TenantContext.isTenantDatasource()) {
	        // Opens a parenthesised OR group that the tenant-code clause below closes, so the
	        // prefix alternatives combine as one condition.
	        sqlBuilder.append(" AND ( TABLE_NAME LIKE 'ibps_%' OR TABLE_NAME LIKE 'act_%' OR TABLE_NAME LIKE 'demo_%'");
	        //业务表前缀
	        sqlBuilder.append(" OR TABLE_NAME LIKE '").append(AppUtil.getProperty("business.table.profix",String.class)).append("%'");
			/** 获取租户信息 */
			Map<String, Object> tenant = (Map<String, Object>) TenantContext.getTenant();
			// Uses the tenant map's "code" entry; the "_%" pattern is literal SQL LIKE, where "_"
			// itself matches any single character.
			sqlBuilder.append(" OR TABLE_NAME LIKE '").append(tenant.get("code")).append("_%')");
        }
		// Applied in every mode, so tables whose names start with "pathman" never appear in the
		// listing.
		sqlBuilder.append( " AND TABLE_NAME NOT LIKE 'pathman%'");
        PageResult pageResult = null;
        // The count comes from the full, unpaged SQL so the total reflects every matching table,
        // not just the current page.
        if(BeanUtils.isNotEmpty(page)) {

            // The dialect is resolved once from getDbType() and kept in the inherited field;
            // lookup failures are wrapped in BaseException.
            if(BeanUtils.isEmpty(this.dialect)){
                try {
                    dialect = DatabaseFactory.getDialect(getDbType());
                } catch (Exception e) {
                    throw new BaseException(e);
                }
            }

            int count = SQLHelp.getCount(sqlBuilder.toString(), this.dialect, jdbcTemplate);
            pageResult = new PageResult(page.getPageNo(), page.getPageSize(), count);

            // When the dialect cannot use an offset, the limit string starts at 0 and takes only
            // page-size rows.
            if (dialect.supportsLimitOffset()) {
                sql = dialect.getLimitString(sqlBuilder.toString(), page.getStartIndex(), page.getPageSize());
            } else {
                sql = dialect.getLimitString(sqlBuilder.toString(), 0, page.getPageSize());
            }
        }else{
            sql = sqlBuilder.toString();
        }
        // Built without bind parameters, since every filter above was written into the SQL text.
        List<Table> tables = jdbcTemplate.query(sql, new KingbaseTableMapper());

		// Column loading reuses the batch query for the names on this page only, then matches them
		// back case-insensitively.
		if (needColumn) { // 加载表字段
            List<String> tableNames = new ArrayList<>();
            for (Table model : tables){
                tableNames.add(model.getName());
            }
			Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);

			for(Map.Entry<String, List<Column>> entry :tableColumnsMap.entrySet()){
				for(Table model: tables){
                    if(model.getName().equalsIgnoreCase(entry.getKey())){
                        model.setColumnList(entry.getValue());
                    }
				}
			}
		}

		// The PageList wraps the same table list together with the page numbers and total count.
		if (BeanUtils.isNotEmpty(pageResult)) {
			return new PageList<Table>(tables, pageResult);
		}

		return tables;
    }

    /**
     * Unpaged listing that always loads columns.
     */
    @Override
    public List<Table> getTableModelByName(String tableName) {
        return getTableModelByName(true, tableName, null);
    }

    /**
     * 获取字段的类型包含长度
     *
     * @param column
     * @return
     */
    @Override
    public String getColumnType(Column column) {
        // Maps the model's generic type and lengths to Kingbase DDL; see the four-argument
        // overload.
        return getColumnType(column.getColumnType(), column.getCharLen(),column.getIntLen(),column.getDecimalLen());
    }

    /**
     * 获取字段的类型包含长度
     *
     * @param columnType
     * @param charLen    实体的字段长度
     * @return
     */
    public String getColumnType(String columnType, int charLen, int intLen, int decimalLen) {

        // Only the five generic names below are recognised, compared case-sensitively; for example
        // "number" with intLen 10 and decimalLen 2 gives DECIMAL(12,2), since precision is the sum
        // of the two lengths.
        if ("varchar".equals(columnType)) {
            return StringUtil.build("VARCHAR(",charLen,')');
        }
		if ("number".equals(columnType)) {
			return StringUtil.build("DECIMAL(",intLen + decimalLen,",",decimalLen,")");
		}
		if ("date".equals(columnType)) {
			return "TIMESTAMP(3)";
		}
		if ("int".equals(columnType)) {
			return "BIGINT";
		}
		if ("clob".equals(columnType)) {
			return "TEXT";
		}
        // Any other type name yields an empty string rather than an error.
        return "";
    }

    /**
     * 根据表名判断表是否存在
     *
     * @param tableName
     * @return
     */
    @Override
    public boolean isTableExist(String tableName) {
        // Existence is checked in the resolved schema, with the name lower-cased before the exact
        // TABLE_NAME comparison.
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null,null);
    	tableName = triple.getLeft();
        String schema = getSchema(true);
        StringBuilder sql = new StringBuilder();
        // The schema is either current_schema() or an already-quoted literal, so it is appended to
        // the SQL as is, without a bind parameter.
        sql.append("SELECT COUNT(1) FROM INFORMATION_SCHEMA.TABLES T WHERE T.TABLE_SCHEMA=").append(schema).append(" AND T.TABLE_NAME = ?");
        Integer rtn = jdbcTemplate.queryForObject(sql.toString(), Integer.class, tableName.toLowerCase());
        // Guards the auto-unboxing in the comparison below in case queryForObject returns null.
        rtn = Objects.isNull(rtn) ? 0 : rtn;
        return rtn > 0;
    }

    /**
     * Outside tenant mode, or when the tenant's real schema name is blank or needQuot is false,
     * the function call current_schema() is returned and the database evaluates it. Otherwise the
     * name is wrapped in single quotes, for example 'tenant_a', ready to drop into a WHERE clause.
     */
    private String getSchema(boolean needQuot ) {
        String schemaName = "current_schema()";
        if (TenantUtil.isTenantEnabled()) {
        	String tenantId = TenantContext.getCurrentTenantId();
        	String realSchemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
        	if(StringUtil.isNotBlank(realSchemaName) && needQuot ) schemaName =  StringUtil.build("'", realSchemaName,"'");
        }
        return schemaName;
    }


    /**
     * Returns the primary-key column names of one table, as mapped by KingbasePkMapper.
     */
    @Override
    public List<String> getPKColumns(String tableName) {
        Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null,null);
    	tableName = triple.getLeft();
    	String schema = getSchema(true);
    	// A single "?" fills the IN list, and the upper-cased name is bound to it.
    	String sql = String.format(SQL_GET_PK_COLUMNS,schema,"?");
        return jdbcTemplate.query(sql, new KingbasePkMapper(), tableName.toUpperCase());
    }

	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		// Names are normalised and upper-cased to match the query's UPPER(COL.TABLE_NAME) IN list.
		List<Object> args = new ArrayList<Object>();
		for(String name:tableNames){
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null,null);
			name = triple.getLeft();
			args.add(name.toUpperCase());
		}
        String schema = getSchema(true);
		String sql = String.format(SQL_GET_PK_COLUMNS,schema,placeholders(args.size()));
		Map<String, List<String>> columnsMap = new HashMap<String, List<String>>();
		List<Map<String, String>> maps = this.jdbcTemplate.query(sql, new KingbasePKColumnMapper(), args.toArray());
        // Groups the rows into table name → key columns using the mapper's "name" and "column"
        // entries; columns keep the order in which the rows arrive.
        for (Map<String, String> map : maps) {
			if (columnsMap.containsKey(map.get("name"))) {
				columnsMap.get(map.get("name")).add(map.get("column"));
			} else {
				List<String> cols = new ArrayList<String>();
				cols.add(map.get("column"));
				columnsMap.put(map.get("name"), cols);
			}
		}

		return columnsMap;
	}

}
