/*
 * Reads table, column and primary-key metadata for the current schema from a DM database's
 * dictionary views, and turns abstract column types into DM DDL types. Most lookups first pass the
 * table name through DbQueryUtil.special, keep the left value of the returned triple, upper-case
 * it, and then format one of the SQL templates with that name and the schema string from
 * CurrentSchemaUtil.getSchema(true). The inherited jdbcTemplate runs the query, and a row mapper
 * turns the rows into maps, Table or Column objects. Batch methods fetch all columns in one query,
 * group them by table name, and attach each group to a Table by case-insensitive name match. The
 * paged listing also adds tenant prefix filters and sets up the inherited dialect field on its
 * first paged call.
 */
package com.lc.ibps.base.db.table.impl.dm;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.support.SQLHelp;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.DmColumnMap;
import com.lc.ibps.base.db.table.colmap.OraclePKMap;
import com.lc.ibps.base.db.table.colmap.OraclePKMapper;
import com.lc.ibps.base.db.table.colmap.OracleTableMap;
import com.lc.ibps.base.db.table.colmap.OracleTableMapper;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * DM的表信息管理
 *
 */
public class DmTableMeta extends BaseTableMeta{

	/**
	 * Two placeholders, filled in this order: the upper-cased table name, then the schema. The
	 * schema goes in without surrounding quotes, so the string from getSchema must already be a
	 * complete SQL value.
	 */
	private static final String sqlPk="select  column_name  from user_constraints c,user_cons_columns col  where c.constraint_name=col.constraint_name and c.constraint_type='P' and upper(c.table_name)='%s' and c.owner=%s";

	/**
	 * DECODE puts the table name in place of a null comment, so a matching row always carries a
	 * non-null comments value. The placeholders are the upper-cased table name, then the schema.
	 */
	private static final String sqlTableComment = "select  TABLE_NAME,DECODE(COMMENTS,null,TABLE_NAME,comments) comments  from all_tab_comments  where table_type='TABLE' AND upper(table_name) ='%s' and owner=%s";

	// 字段查询SQL
	private static final String SQL_GET_COLUMNS = ""
			+ "SELECT"
			+ "        A.TABLE_NAME TABLE_NAME                                        "
			+ "        ,        A.COLUMN_NAME NAME                                             "
			+ "        ,        A.DATA_TYPE TYPENAME                                           "
			+ "        ,        A.DATA_LENGTH LENGTH                                           "
			+ "        ,        A.DATA_PRECISION PRECISION                                     "
			+ "        ,        A.DATA_SCALE SCALE                                             "
			+ "        ,        A.DATA_DEFAULT                                                 "
			+ "        ,        A.NULLABLE                                                     "
			+ "        ,        DECODE(B.COMMENTS, NULL, A.COLUMN_NAME, B.COMMENTS) DESCRIPTION"
			+ "        ,        (                "
			+ "                SELECT                        "
			+ "                        COUNT(*)                "
			+ "                FROM                        "
			+ "                        USER_CONSTRAINTS CONS,                        "
			+ "                        USER_CONS_COLUMNS CONS_C                "
			+ "                WHERE                        "
			+ "                        CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME                    AND CONS.CONSTRAINT_TYPE='P'                    "
			+ "                    AND CONS.TABLE_NAME     =B.TABLE_NAME                    "
			+ "                    AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME                    "
			+ "                    AND CONS.OWNER          =%s        "
			+ ") AS IS_PK                "
			+ ",        (                "
			+ "                SELECT                        "
			+ "                        COUNT(*)                "
			+ "                FROM                        "
			+ "                        USER_CONSTRAINTS CONS,                        "
			+ "                        USER_CONS_COLUMNS CONS_C                "
			+ "                WHERE                        "
			+ "                        CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME                    AND CONS.CONSTRAINT_TYPE='R'                    "
			+ "                    AND CONS.TABLE_NAME     =B.TABLE_NAME                    "
			+ "                    AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME                    "
			+ "                    AND CONS.OWNER          =%s        "
			+ ") AS IS_FK                "
			+ ",        (                "
			+ "                SELECT                        "
			+ "                        COUNT(*)                "
			+ "                FROM                        "
			+ "                        USER_IND_COLUMNS,                        "
			+ "                        USER_INDEXES                "
			+ "                WHERE                        "
			+ "                        USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME                    AND USER_IND_COLUMNS.TABLE_NAME =B.TABLE_NAME                    "
			+ "                    AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME                    "
			+ "                    AND USER_INDEXES.TABLE_OWNER    =%s        "
			+ ") AS IS_IDX  "
			+ "FROM         "
			+ "        ALL_TAB_COLUMNS A,        "
			+ "        ALL_COL_COMMENTS B "
			+ "WHERE         "
			+ "        A.COLUMN_NAME      =B.COLUMN_NAME    "
			+ "AND A.OWNER            = B.SCHEMA_NAME    "
			+ "AND A.TABLE_NAME       = B.TABLE_NAME    "
			+ "AND upper(A.TABLE_NAME)='%s'    "
			+ "AND A.OWNER            =%s "
			+ "ORDER BY        "
			+ "A.COLUMN_ID";
	// 字段查询SQL
	private static final String SQL_GET_COLUMNS_CASE = ""
			+ "SELECT"
			+ "        A.TABLE_NAME TABLE_NAME                                        "
			+ "        ,        A.COLUMN_NAME NAME                                             "
			+ "        ,        A.DATA_TYPE TYPENAME                                           "
			+ "        ,        A.DATA_LENGTH LENGTH                                           "
			+ "        ,        A.DATA_PRECISION PRECISION                                     "
			+ "        ,        A.DATA_SCALE SCALE                                             "
			+ "        ,        A.DATA_DEFAULT                                                 "
			+ "        ,        A.NULLABLE                                                     "
			+ "        ,        DECODE(B.COMMENTS, NULL, A.COLUMN_NAME, B.COMMENTS) DESCRIPTION"
			+ "        ,        CASE WHEN EXISTS ("
			+ "                SELECT                        "
			+ "                        1                "
			+ "                FROM                        "
			+ "                        USER_CONSTRAINTS CONS,                        "
			+ "                        USER_CONS_COLUMNS CONS_C                "
			+ "                WHERE                        "
			+ "                        CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME                    AND CONS.CONSTRAINT_TYPE='P'                    "
			+ "                    AND CONS.TABLE_NAME     =B.TABLE_NAME                    "
			+ "                    AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME                    "
			+ "                    AND CONS.OWNER          =%s        "
			+ ") THEN 1 ELSE 0 END AS IS_PK"
			+ ",        CASE WHEN EXISTS ("
			+ "                SELECT                        "
			+ "                        1                "
			+ "                FROM                        "
			+ "                        USER_CONSTRAINTS CONS,                        "
			+ "                        USER_CONS_COLUMNS CONS_C                "
			+ "                WHERE                        "
			+ "                        CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME                    AND CONS.CONSTRAINT_TYPE='R'                    "
			+ "                    AND CONS.TABLE_NAME     =B.TABLE_NAME                    "
			+ "                    AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME                    "
			+ "                    AND CONS.OWNER          =%s        "
			+ ") THEN 1 ELSE 0 END AS IS_FK"
			+ ",        CASE WHEN EXISTS ("
			+ "                SELECT                        "
			+ "                        1                "
			+ "                FROM                        "
			+ "                        USER_IND_COLUMNS,                        "
			+ "                        USER_INDEXES                "
			+ "                WHERE                        "
			+ "                        USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME                    AND USER_IND_COLUMNS.TABLE_NAME =B.TABLE_NAME                    "
			+ "                    AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME                    "
			+ "                    AND USER_INDEXES.TABLE_OWNER    =%s        "
			+ ") THEN 1 ELSE 0 END AS IS_IDX  "
			+ "FROM         "
			+ "        ALL_TAB_COLUMNS A,        "
			+ "        ALL_COL_COMMENTS B "
			+ "WHERE         "
			+ "        A.COLUMN_NAME      =B.COLUMN_NAME    "
			+ "AND A.OWNER            = B.SCHEMA_NAME    "
			+ "AND A.TABLE_NAME       = B.TABLE_NAME    "
			+ "AND upper(A.TABLE_NAME)='%s'    "
			+ "AND A.OWNER            =%s "
			+ "ORDER BY        "
			+ "A.COLUMN_ID";
	// 批量字段查询SQL
	private static final String SQL_GET_COLUMNS_BATCH = ""
			+ "SELECT"
			+ "        A.TABLE_NAME TABLE_NAME                                        "
			+ "        ,        A.COLUMN_NAME NAME                                             "
			+ "        ,        A.DATA_TYPE TYPENAME                                           "
			+ "        ,        A.DATA_LENGTH LENGTH                                           "
			+ "        ,        A.DATA_PRECISION PRECISION                                     "
			+ "        ,        A.DATA_SCALE SCALE                                             "
			+ "        ,        A.DATA_DEFAULT                                                 "
			+ "        ,        A.NULLABLE                                                     "
			+ "        ,        DECODE(B.COMMENTS, NULL, A.COLUMN_NAME, B.COMMENTS) DESCRIPTION"
			+ "        ,        (                "
			+ "                SELECT  "
			+ "COUNT(*)                "
			+ "                FROM                        "
			+ "                        USER_CONSTRAINTS CONS,                        "
			+ "                        USER_CONS_COLUMNS CONS_C                "
			+ "                WHERE                        "
			+ "                        CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME                    AND CONS.CONSTRAINT_TYPE='P'                    "
			+ "                    AND CONS.TABLE_NAME     =B.TABLE_NAME                    "
			+ "                    AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME                    "
			+ "                    AND CONS.OWNER          =%s        "
			+ ") AS IS_PK                "
			+ ",        (                "
			+ "                SELECT "
			+ "COUNT(*)                "
			+ "                FROM                        "
			+ "                        USER_CONSTRAINTS CONS,                        "
			+ "                        USER_CONS_COLUMNS CONS_C                "
			+ "                WHERE                        "
			+ "                        CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME                    AND CONS.CONSTRAINT_TYPE='R'                    "
			+ "                    AND CONS.TABLE_NAME     =B.TABLE_NAME                    "
			+ "                    AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME                    "
			+ "                    AND CONS.OWNER          =%s        "
			+ ") AS IS_FK                "
			+ ",        (                "
			+ "                SELECT  "
			+ "COUNT(*)                "
			+ "                FROM                        "
			+ "                        USER_IND_COLUMNS,                        "
			+ "                        USER_INDEXES                "
			+ "                WHERE                        "
			+ "                        USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME                    AND USER_IND_COLUMNS.TABLE_NAME =B.TABLE_NAME                    "
			+ "                    AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME                    "
			+ "                    AND USER_INDEXES.TABLE_OWNER    =%s        "
			+ ") AS IS_IDX  "
			+ "FROM        "
			+ "        ALL_TAB_COLUMNS A,        "
			+ "        ALL_COL_COMMENTS B "
			+ "WHERE "
			+ "   A.COLUMN_NAME          =B.COLUMN_NAME    "
			+ "AND A.OWNER            = B.SCHEMA_NAME    "
			+ "AND A.TABLE_NAME       = B.TABLE_NAME    "
			+ "AND A.OWNER            =%s";
	// 批量字段查询SQL
	private static final String SQL_GET_COLUMNS_BATCH_CASE = ""
			+ "SELECT"
			+ "        A.TABLE_NAME TABLE_NAME                                        "
			+ "        ,        A.COLUMN_NAME NAME                                             "
			+ "        ,        A.DATA_TYPE TYPENAME                                           "
			+ "        ,        A.DATA_LENGTH LENGTH                                           "
			+ "        ,        A.DATA_PRECISION PRECISION                                     "
			+ "        ,        A.DATA_SCALE SCALE                                             "
			+ "        ,        A.DATA_DEFAULT                                                 "
			+ "        ,        A.NULLABLE                                                     "
			+ "        ,        DECODE(B.COMMENTS, NULL, A.COLUMN_NAME, B.COMMENTS) DESCRIPTION"
			+ "        ,        CASE WHEN EXISTS ("
			+ "                SELECT  "
			+ "1                "
			+ "                FROM                        "
			+ "                        USER_CONSTRAINTS CONS,                        "
			+ "                        USER_CONS_COLUMNS CONS_C                "
			+ "                WHERE                        "
			+ "                        CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME                    AND CONS.CONSTRAINT_TYPE='P'                    "
			+ "                    AND CONS.TABLE_NAME     =B.TABLE_NAME                    "
			+ "                    AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME                    "
			+ "                    AND CONS.OWNER          =%s        "
			+ ") THEN 1 ELSE 0 END AS IS_PK"
			+ ",        CASE WHEN EXISTS ("
			+ "                SELECT 1               "
			+ " FROM                        "
			+ "                        USER_CONSTRAINTS CONS,                        "
			+ "                        USER_CONS_COLUMNS CONS_C                "
			+ "                WHERE                        "
			+ "                        CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME                    AND CONS.CONSTRAINT_TYPE='R'                    "
			+ "                    AND CONS.TABLE_NAME     =B.TABLE_NAME                    "
			+ "                    AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME                    "
			+ "                    AND CONS.OWNER          =%s        "
			+ ") THEN 1 ELSE 0 END AS IS_FK"
			+ ",        CASE WHEN EXISTS ("
			+ "                SELECT  "
			+ "1                "
			+ "                FROM                        "
			+ "                        USER_IND_COLUMNS,                        "
			+ "                        USER_INDEXES                "
			+ "                WHERE                        "
			+ "                        USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME                    AND USER_IND_COLUMNS.TABLE_NAME =B.TABLE_NAME                    "
			+ "                    AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME                    "
			+ "                    AND USER_INDEXES.TABLE_OWNER    =%s        "
			+ ") THEN 1 ELSE 0 END AS IS_IDX  "
			+ "FROM        "
			+ "        ALL_TAB_COLUMNS A,        "
			+ "        ALL_COL_COMMENTS B "
			+ "WHERE "
			+ "   A.COLUMN_NAME          =B.COLUMN_NAME    "
			+ "AND A.OWNER            = B.SCHEMA_NAME    "
			+ "AND A.TABLE_NAME       = B.TABLE_NAME    "
			+ "AND A.OWNER            =%s";
	
	/**
	 * The only placeholder is the schema. The template ends inside the WHERE clause, so callers
	 * can append further filters that start with AND.
	 */
	private static final String sqlAllTables = "select  TABLE_NAME,DECODE(COMMENTS,null,TABLE_NAME,comments) comments  from all_tab_comments where table_type='TABLE' and OWNER=%s";

	@Override
	public String getDbType() {
		// This key is also passed to DatabaseFactory.getDialect when the paged listing builds its
		// dialect.
		return "dm";
	}
	
	@Override
	public boolean isEmpty() {
		// It loads the full table list for the schema and checks whether it is empty, without
		// running a COUNT query. A schema with no objects of type TABLE counts as empty.
		String sql = String.format(sqlAllTables,CurrentSchemaUtil.getSchema(true));
		List<Map<String, String>> list = jdbcTemplate.query(sql, new OracleTableMap());
		return BeanUtils.isEmpty(list);
	}

	/**
	 * A blank name returns every table in the schema. Otherwise it does a case-insensitive
	 * substring match. The LinkedHashMap keeps the rows in query order and maps each name to its
	 * comment, or to the name itself when there is no comment. Each row is read through the
	 * lower-case keys name and comments.
	 */
	public Map<String, String> getTablesByName(String tableName) {
		String sql = String.format(sqlAllTables,CurrentSchemaUtil.getSchema(true));
		if (StringUtil.isNotBlank(tableName)) {
			// 处理一下特殊字符。
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
			tableName = triple.getLeft();
			// For example, input "user" appends " and  upper(table_name) like '%USER%'", which
			// matches IBPS_USER as well as USER_LOG.
			sql = StringUtil.build(sql, " and  upper(table_name) like '%", tableName.toUpperCase(), "%'");
		}
		List<Map<String, String>> list = jdbcTemplate.query(sql, new OracleTableMap());
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> tmp = list.get(i);
			// 名称标识
			String name = tmp.get("name");
			// 注释，如果没有注释，则等于表名
			String comments = tmp.get("comments");
			map.put(name, comments);
		}
		return map;
	}

	/**
	 * Exact-match lookup for several names. Each mapped row is read through the upper-case keys
	 * NAME and COMMENTS. The result keeps the query's row order.
	 */
	public Map<String, String> getTablesByName(List<String> names) {
		StringBuffer sb = new StringBuffer();
		for (String name : names) {
			sb.append("'");
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			sb.append(name.toUpperCase());
			sb.append("',");
		}
		// Removes the trailing comma, so ["a","b"] becomes 'A','B'. An empty list leaves the
		// buffer empty, and deleteCharAt(-1) then throws StringIndexOutOfBoundsException, so
		// callers must pass at least one name.
		sb.deleteCharAt(sb.length() - 1);
		String sql = String.format(sqlAllTables,CurrentSchemaUtil.getSchema(true));
		sql = StringUtil.build(sql, " and  upper(table_name) in (", sb.toString().toUpperCase(), ")");
		List<?> list = jdbcTemplate.query(sql, new OracleTableMap());
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < list.size(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> tmp = (Map<String, String>) list.get(i);
			// 名称标识
			String name = tmp.get("NAME");
			// 注释，如果没有注释，则等于表名
			String comments = tmp.get("COMMENTS");
			map.put(name, comments);
		}
		return map;
	}

	@Override
	public Table getTableByName(String tableName) {
		// 处理一下特殊字符。
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		// The model's name is stored upper-cased. getTable and getColumnsByTableName each clean
		// the name again before they use it.
		tableName = tableName.toUpperCase();
		Table model = getTable(tableName);
		List<Column> columnList = getColumnsByTableName(tableName);
		// The column list comes from a separate query ordered by COLUMN_ID. It is set even when
		// the table does not exist, and in that case it is the empty list returned by
		// jdbcTemplate.query.
		model.setColumnList(columnList);
		return model;
	}

	/**
	 * Builds one IN query for the tables and one batch query for all their columns. Each column
	 * group is attached to the table whose name equals the group key when case is ignored. Tables
	 * with no column rows are left untouched. An empty list fails at deleteCharAt in the same way
	 * as in getTablesByName.
	 */
	public List<Table> findTablesByName(List<String> names){
		StringBuffer sb=new StringBuffer();
		for (String name : names) {
			sb.append("'");
			// 处理一下特殊字符。
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			sb.append(name.toUpperCase());
			sb.append("',");
		}
		sb.deleteCharAt(sb.length()-1);
		String sql = String.format(sqlAllTables,CurrentSchemaUtil.getSchema(true));
		sql = StringUtil.build(sql, " and  upper(table_name) in (", sb.toString().toUpperCase(), ")");
		List<Table> tableModels = jdbcTemplate.query(sql, new OracleTableMapper());
		// Passes the raw names, because the batch method does its own special-character handling
		// and upper-casing.
		Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(names);
		for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table model : tableModels) {
				if (model.getName().equalsIgnoreCase(entry.getKey())) {
					model.setColumnList(entry.getValue());
				}
			}
		}
		return tableModels;
	}

	/**
	 * 获取主键ID
	 * 
	 * @param tableName
	 *            String 表名
	 * @return String 主键
	 */
	@SuppressWarnings("unused")
	private String getPkColumn(String tableName) {
		// 处理特殊SQL字符。
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		tableName = tableName.toUpperCase();
		String sql = String.format(sqlPk, tableName,CurrentSchemaUtil.getSchema(true));
		// queryForObject needs exactly one row. A table with no primary key, or with a composite
		// key, makes Spring throw rather than reach the null check.
		Object rtn = jdbcTemplate.queryForObject(sql, new OraclePKMapper());
		if (rtn == null) {
			return "";
		}
		// The mapped value is returned through toString, and the null check returns an empty
		// string.
		return rtn.toString();
	}

	/**
	 * Returns one entry per primary-key column, in the order the database returns them. A table
	 * without a primary key gives an empty list.
	 */
	private List<String> getPkColumns(String tableName) {
		// 处理特殊SQL字符。
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		tableName = tableName.toUpperCase();
		String sql = String.format(sqlPk, tableName,CurrentSchemaUtil.getSchema(true));
		return jdbcTemplate.query(sql, new OraclePKMapper());
	}

	/**
	 * 根据表名获取表模型数据
	 * 
	 * @param tableName 表名
	 * @return 表模型
	 */
	private Table getTable(String tableName) {
		// 处理特殊SQL字符。
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		// The template expects the name first and the schema second. The model itself keeps the
		// name as passed in, after cleaning.
		String sql = String.format(sqlTableComment,tableName.toUpperCase(),CurrentSchemaUtil.getSchema(true));
		Table tableModel = new DefaultTable();
		tableModel.setName(tableName);
		// The table name is the default comment. It stays in place when the table is missing or
		// its comment is blank.
		String comment = tableName;
		try {
			// Spring's queryForMap throws when no row matches. The catch below turns that case
			// into a model with the default comment, so a missing table still produces a Table
			// instead of an error.
			Map<String, Object> tableMap = jdbcTemplate.queryForMap(sql);
			// 如果表存在 则查询出表描述
			if (BeanUtils.isNotEmpty(tableMap)) {
				String tableComment = MapUtil.getString(tableMap, "comments");
				if (StringUtil.isNotBlank(tableComment)) {
					comment = tableComment;
				}
			}
		}catch (DataAccessException e) {
			// Only an empty result is absorbed, as judged by ExceptionUtil.isCausedBy. Every other
			// DataAccessException, including one for more than one row, reaches the caller.
			if (!ExceptionUtil.isCausedBy(e, EmptyResultDataAccessException.class)) {
				throw e;
			}
		}
		tableModel.setComment(comment);
		if (BeanUtils.isEmpty(tableModel)) {
			tableModel = new DefaultTable();
		}
		return tableModel;
	}

	@Override
	public List<Column> getColumnsByTableName(String tableName) {
		// 处理特殊SQL字符。
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		String schema = CurrentSchemaUtil.getSchema(true);
		// The config flag picks the template. The CASE variant reports IS_PK, IS_FK and IS_IDX as
		// 0 or 1 through EXISTS. The plain variant reports COUNT(*), so a column that appears in
		// two indexes gets IS_IDX 2.
		String columnsSql=databaseCommonConfig.isTableMetaCaseWhenEnabled()?SQL_GET_COLUMNS_CASE:SQL_GET_COLUMNS;
		// Both templates take five placeholders in this order: the PK owner, the FK owner, the
		// index owner, the table name and the column owner. That gives schema three times, then
		// the upper-cased name, then schema. Rows come back ordered by COLUMN_ID, and DESCRIPTION
		// falls back to the column name.
		String sql = String.format(columnsSql,schema, schema, schema, tableName.toUpperCase(),schema);
		return jdbcTemplate.query(sql, new DmColumnMap());
	}
	

	/**
	 * Keys are table names as the database returns them in TABLE_NAME, not the names passed in, so
	 * callers match keys with equalsIgnoreCase. The batch templates have no ORDER BY, so the
	 * column order inside each list is whatever order the database returns.
	 */
	private Map<String, List<Column>> getColumnsByTableName(List<String> tableNames) {
		String schema = CurrentSchemaUtil.getSchema(true);
		String columnsSql=databaseCommonConfig.isTableMetaCaseWhenEnabled()?SQL_GET_COLUMNS_BATCH_CASE:SQL_GET_COLUMNS_BATCH;
		// The batch templates have four placeholders, all of them owner filters, and no table-name
		// filter. The IN clause appended below supplies that filter.
		String sql = String.format(columnsSql,schema, schema, schema,schema);
		Map<String, List<Column>> map = new HashMap<String, List<Column>>();
		if (BeanUtils.isEmpty(tableNames)) {
			// An empty list returns an empty map before any query runs. That is why callers can
			// pass the names from an empty table listing.
			return map;
		}
		StringBuffer buf = new StringBuffer();
		for (String str : tableNames) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, str, null, null);
			str = triple.getLeft();
			buf.append("'").append(str.toUpperCase()).append("',");
		}
		buf.deleteCharAt(buf.length() - 1);

		// For example, ["ibps_user","act_ru"] gives " AND upper(A.TABLE_NAME) IN
		// ('IBPS_USER','ACT_RU') ".
		sql = StringUtil.build(sql, " AND upper(A.TABLE_NAME) IN (", buf.toString(), ") ");

		List<Column> columnModels = jdbcTemplate.query(sql, new DmColumnMap());
		for (Column columnModel : columnModels) {
			String tableName = columnModel.getTableName();
			// Groups the flat result by table. The first column of a table creates its list, and
			// each later column of that table is appended in row order.
			if (map.containsKey(tableName)) {
				map.get(tableName).add(columnModel);
			} else {
				List<Column> cols = new ArrayList<>();
				cols.add(columnModel);
				map.put(tableName, cols);
			}
		}
		return map;
	}
	
	/**
	 * Lists the schema's tables with an optional substring filter, a tenant prefix filter and
	 * paging, and can attach columns to each table. When a page is given, the result is a PageList
	 * that carries the page totals.
	 */
	@SuppressWarnings("unchecked")
	public List<Table> getTableModelByName(boolean needColumn, String tableName, Page page) {
		String sql = String.format(sqlAllTables, CurrentSchemaUtil.getSchema(true));
		
		if (StringUtil.isNotBlank(tableName)) {
			// 处理一下特殊字符。
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
			tableName = triple.getLeft();
			sql = StringUtil.build(sql, " AND  upper(table_name) LIKE '%", tableName.toUpperCase(), "%'");
		}
		// The tenant filter applies only when tenancy is enabled, the user is not a portal user,
		// the current datasource is not a tenant datasource, and the tenant's schema type is
		// table. The tenant map must hold non-null id and code values, or toString throws
		// NullPointerException.
		if (TenantUtil.isTenantEnabled() && !TenantContext.isPortalUser() && !TenantContext.isTenantDatasource()) {
			// 获取数据隔离为表时，查询租户表
			StringBuilder sqlBuilder = new StringBuilder(sql);
			Map<String, Object> tenant = (Map<String, Object>) TenantContext.getTenant();
			String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenant.get("id").toString(), TenantUtil.getProviderId());
			if ("table".equalsIgnoreCase(schemaType)) {
				// 只查询以 ibps_、act_、demo_ 或租户标识开头的表
				sqlBuilder.append(" AND ( upper(table_name) LIKE 'IBPS_%' OR upper(table_name) LIKE 'ACT_%' OR upper(table_name) LIKE 'DEMO_%'");
				// For tenant code "t01", this appends " OR upper(table_name) LIKE 'T01_%')", which
				// closes the bracket opened on the previous line. In LIKE, _ matches any single
				// character, so 'IBPS_%' also matches names such as IBPSX.
				sqlBuilder.append(" OR upper(table_name) LIKE '").append(tenant.get("code").toString().toUpperCase()).append("_%')");
				sql = sqlBuilder.toString();
				sqlBuilder.setLength(0);
			}
		}
		// 分页逻辑
		PageResult pageResult = null;
		if (BeanUtils.isNotEmpty(page)) {
			// The dialect is created on first use from the "dm" key and then kept in the inherited
			// field for later calls. Any failure is wrapped in BaseException.
			if (BeanUtils.isEmpty(dialect)) {
                try {
                    dialect = DatabaseFactory.getDialect(getDbType());
                } catch (Exception e) {
                    throw new BaseException(e);
                }
            }

			// 数量统计
			int count = SQLHelp.getCount(sql, dialect, jdbcTemplate);
			pageResult = new PageResult(page.getPageNo(), page.getPageSize(), count);

			 // With offset support, the window starts at page.getStartIndex(). Otherwise the limit
			 // string gets offset 0 and only the page size.
			 if (dialect.supportsLimitOffset()) {
				 sql = dialect.getLimitString(sql, page.getStartIndex(), page.getPageSize());
			 }else{
				 sql = dialect.getLimitString(sql, 0 , page.getPageSize());
			 }
			
		}

		// The listing query returns at most one page when paging applies, and the column query
		// below is limited to those tables.
		List<Table> tableModels = jdbcTemplate.query(sql, new OracleTableMapper());

		// Column lists come from one batch query over the returned names. Tables with no column
		// rows keep whatever column list the mapper gave them.
		if (needColumn) {
			List<String> tableNames=new ArrayList<String>();
			for (Table model : tableModels) {
				tableNames.add(model.getName());
			}
			Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);
			for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
				for (Table model : tableModels) {
					if (model.getName().equalsIgnoreCase(entry.getKey())) {
						model.setColumnList(entry.getValue());
					}
				}
			}
		}
		
		// 设置分页信息
		if (BeanUtils.isNotEmpty(pageResult)) {
			// Wrapping in PageList keeps the List return type while carrying page number, size and
			// total count for callers that check for it.
			return new PageList<Table>(tableModels, pageResult);
		}
		return tableModels;
	}

	@Override
	public List<Table> getTableModelByName(String tableName) {
		// Always includes columns and never pages, so the result is a plain list of every table
		// matching the filter.
		return getTableModelByName(true, tableName, null);
	}

	@Override
	public List<String> getPKColumns(String tableName) {
		// 处理一下特殊字符。
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		// Unlike sqlPk, this query does not filter by schema. It only requires the constraint and
		// its columns to share an owner, and it compares the table name case-insensitively with
		// UPPER on both sides.
		String sql = StringUtil.build("SELECT cols.column_name", " FROM USER_CONSTRAINTS CONS, USER_CONS_COLUMNS COLS",
				" WHERE UPPER(cols.table_name) = UPPER('", tableName, "')", " AND cons.constraint_type = 'P'",
				" AND cons.constraint_name = cols.constraint_name", " AND CONS.OWNER = COLS.OWNER");
		return jdbcTemplate.query(sql, new OraclePKMapper());
	}
	
	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		// Each cleaned name is quoted as-is, and the whole list is upper-cased once when the SQL
		// is built. An empty list fails at deleteCharAt.
		StringBuffer sb = new StringBuffer();
		for (String name : tableNames) {
			sb.append("'");
			// 处理一下特殊字符。
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			sb.append(name);
			sb.append("',");
		}
		sb.deleteCharAt(sb.length() - 1);
		String sql = StringUtil.build("SELECT cols.table_name,cols.column_name",
				" FROM USER_CONSTRAINTS CONS, USER_CONS_COLUMNS COLS", " WHERE UPPER(cols.table_name) in (",
				sb.toString().toUpperCase(), ")", " AND cons.constraint_type = 'P'",
				" AND cons.constraint_name = cols.constraint_name", " AND CONS.OWNER = COLS.OWNER");
		Map<String, List<String>> columnsMap = new HashMap<String, List<String>>();
		// Each row carries the keys name (the table) and column, as the grouping below reads them.
		// Tables without a primary key do not appear in the map, and composite keys collect their
		// columns in row order.
		List<Map<String, String>> maps = jdbcTemplate.query(sql, new OraclePKMap());
		for (Map<String, String> map : maps) {
			if (columnsMap.containsKey(map.get("name"))) {
				columnsMap.get(map.get("name")).add(map.get("column"));
			} else {
				List<String> cols = new ArrayList<>();
				cols.add(map.get("column"));
				columnsMap.put(map.get("name"), cols);
			}
		}
		return columnsMap;
	}

	@Override
	public boolean isTableExist(String tableName) {
		// 处理一下特殊字符。
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		StringBuffer sql = new StringBuffer();
		// user_tables only covers tables owned by the connected user, so this check does not use
		// the schema from CurrentSchemaUtil.
		sql.append("select COUNT(1) from user_tables t where upper(t.TABLE_NAME)='").append(tableName.toUpperCase())
				.append("'");
		String sqlStr = sql.toString();
		if (StringUtil.isNotBlank(sqlStr)) {
			Integer rtn = jdbcTemplate.queryForObject(sqlStr, Integer.class);
			// A null count is treated as 0, so the method returns false.
			rtn = Optional.ofNullable(rtn).orElse(0);
			return rtn > 0;
		}
		return false;
	}

	@Override
	public String getColumnType(Column column) {
		// Delegates with the column's abstract type and its three length settings.
		return getColumnType(column.getColumnType(), column.getCharLen(), column.getIntLen(), column.getDecimalLen());
	}
	
	/**
	 * The type match is exact and case-sensitive. For example, varchar with charLen 50 gives
	 * VARCHAR2(50); number with intLen 10 and decimalLen 2 gives NUMBER(12,2); int with intLen 8
	 * gives NUMBER(8); date gives TIMESTAMP(3); clob gives CLOB.
	 */
	protected String getColumnType(String columnType,int charLen,int intLen,int decimalLen) {
		if ("varchar".equals(columnType)) {
			return StringUtil.build("VARCHAR2(", charLen, ')');
		} else if ("number".equals(columnType)) {
			return StringUtil.build("NUMBER(", (intLen + decimalLen), ",", decimalLen, ")");
		} else if ("date".equals(columnType)) {
			return "TIMESTAMP(3)";
		} else if ("int".equals(columnType)) {
			return StringUtil.build("NUMBER(", (intLen), ")");
		} else if ("clob".equals(columnType)) {
			return "CLOB";
		}
		// Any other value, including null or an upper-case "VARCHAR", falls back to VARCHAR2(200).
		return "VARCHAR2(200)";
	}

}
