/*
 * Lists, pages and creates views in a DM database schema, and loads each view's columns. Every
 * lookup formats the current schema into the all-views query, passes the view name through
 * DbQueryUtil.special, and upper-cases it before adding a name filter. getViewsByName and
 * getViewTableModel then fetch the columns of all matched views in one batch query through
 * getColumnsByTableName. They attach those columns to each Table by a case-insensitive name match.
 * The inherited jdbcTemplate and databaseCommonConfig are shared by all queries, and the config
 * decides which column SQL variant runs.
 */
package com.lc.ibps.base.db.table.impl.dm;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.base.BaseViewOperator;
import com.lc.ibps.base.db.table.colmap.DmColumnMap;
import com.lc.ibps.base.db.table.colmap.OracleViewNameMapper;
import com.lc.ibps.base.db.table.colmap.OracleViewTableMapper;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 对象功能:达梦数据库视图查询类
 */
public class DmViewOperator extends BaseViewOperator implements IViewOperator {
	/**
	 * 查找所有视图
	 */
	private final static String sqlAllView = "SELECT ALL_VIEWS.VIEW_NAME FROM ALL_VIEWS WHERE OWNER=%s ";

	@Override
	public String getDbType() {
		return DB_TYPE;
	}
	
	public void createOrRep(String viewName, String sql) throws Exception {
		// Only the left element of the triple is used, as the name to create.
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
		viewName = triple.getLeft();

		// The name is upper-cased and the select is wrapped in parentheses. For example, if
		// special leaves "v_user" unchanged and sql is "select * from t", this yields "CREATE OR
		// REPLACE VIEW V_USER as (select * from t)". Because of OR REPLACE, an existing view with
		// that name is overwritten rather than raising an error.
		String viewSql = StringUtil.build("CREATE OR REPLACE VIEW ", viewName.toUpperCase(), " as (", sql,
				")");
		execute(viewSql);
	}
	
	public List<String> getViews(String viewName) throws SQLException {
		// The schema text is inserted as-is after OWNER=, so getSchema must return a complete SQL
		// value; a blank viewName returns every view of that owner.
		String sql = String.format(sqlAllView, CurrentSchemaUtil.getSchema(true));
		if (StringUtil.isNotBlank(viewName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = triple.getLeft();
			// This is a prefix match: "emp" becomes LIKE 'EMP%'. The SQL LIKE rules still apply,
			// so an underscore in the name matches any single character.
			sql = StringUtil.build(sql, " AND ALL_VIEWS.VIEW_NAME LIKE ", "'", viewName.toUpperCase(), "%'");
		}
		// Returns the plain VIEW_NAME strings with no paging; the next overload builds the same
		// query but pages it.
		return jdbcTemplate.queryForList(sql,String.class);
	}

	public List<String> getViews(String viewName, Page page) throws SQLException,Exception {
		String sql = String.format(sqlAllView, CurrentSchemaUtil.getSchema(true));
		if (StringUtil.isNotBlank(viewName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = triple.getLeft();
			sql = StringUtil.build(sql, " AND ALL_VIEWS.VIEW_NAME LIKE ", "'", viewName.toUpperCase(), "%'");
		}
		// The page object and DB_TYPE are handed to the inherited paging helper, which returns
		// only the requested page of names.
		return getForList(sql, page,String.class, DB_TYPE);
	}

	public List<Table> getViewsByName(String viewName,Page page) throws Exception {
		String sql = String.format(sqlAllView, CurrentSchemaUtil.getSchema(true));
		if (StringUtil.isNotBlank(viewName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = triple.getLeft();
			sql = StringUtil.build(sql, " AND ALL_VIEWS.VIEW_NAME LIKE ", "'", viewName.toUpperCase(), "%'");
		}
		// Only the current page of views is mapped into Table objects, so the column query below
		// covers just those names rather than the whole schema.
		List<Table> tableModels =  getForList(sql,page,new OracleViewTableMapper(),DB_TYPE);
		List<String>  tableNames =new ArrayList<String>();
		for (Table table : tableModels) {
			tableNames.add(table.getName());
		}
		// One batch query fetches the columns for every view on the page. An empty page returns an
		// empty map without running that query.
		Map<String ,List<Column>> tableColumnsMap =getColumnsByTableName(tableNames);
		// The loop is views times map entries, and names are compared ignoring case. A view with
		// no column rows keeps whatever column list its mapper left.
		for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table table : tableModels) {
				if (table.getName().equalsIgnoreCase(entry.getKey())) {
					table.setColumnList(entry.getValue());
				}
			}
		}
		return tableModels;
	}
	
	@Override
	protected Table getViewTableModel(String viewName) throws Exception {
		// The same all-views query is used here, but the page is a fresh DefaultPage and the call
		// skips tenant handling.
		String sql = String.format(sqlAllView, CurrentSchemaUtil.getSchema(true));
		if (StringUtil.isNotBlank(viewName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = triple.getLeft();
			// There is no trailing %, so LIKE 'NAME' acts as an exact name match apart from LIKE
			// wildcards; a blank name leaves the query unfiltered.
			sql = StringUtil.build(sql, " AND VIEW_NAME LIKE '", viewName.toUpperCase(), "'");
		}
		List<Table> tableModels =  getForListWithoutTenant(sql,new DefaultPage(),new OracleViewNameMapper(),DB_TYPE);
		List<String>  tableNames =new ArrayList<String>();
		for (Table table : tableModels) {
			tableNames.add(table.getName());
		}
		Map<String ,List<Column>> tableColumnsMap =getColumnsByTableName(tableNames);
		for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table table : tableModels) {
				if (table.getName().equalsIgnoreCase(entry.getKey())) {
					table.setColumnList(entry.getValue());
				}
			}
		}
		// Only the first matching view is returned. When nothing matches, an empty DefaultTable is
		// returned instead of null, so callers get no columns rather than an exception.
		return tableModels!=null && tableModels.size()>0 ? tableModels.get(0) : new DefaultTable();
	}

	/**
	 * 批量查询表字段，按表名分组
	 * @param tableNames 表名列表
	 * @return 表名到字段列表的映射
	 */
	private Map<String ,List<Column>> getColumnsByTableName(List<String> tableNames) {
		// The same schema value fills all four %s slots. Three go into the PK, FK and index
		// subqueries, and the last one goes into the final A.OWNER filter.
		String schema = CurrentSchemaUtil.getSchema(true);
		
		// The CASE variant yields 0 or 1 through EXISTS, while the other variant returns COUNT(*)
		// values that can exceed 1. Both variants expose the same column aliases to DmColumnMap.
		String columnsSql = databaseCommonConfig.isTableMetaCaseWhenEnabled() ? SQL_GET_COLUMNS_BATCH_CASE : SQL_GET_COLUMNS_BATCH;
		String sql = String.format(columnsSql, schema, schema, schema, schema);
		Map<String ,List<Column>> map = new HashMap<String, List<Column>>();
		// Returning early on an empty list prevents deleteCharAt below from running on an empty
		// buffer and stops an empty IN () list from reaching the database.
		if (BeanUtils.isEmpty(tableNames)) {
			return map;
		}
		StringBuffer buf = new StringBuffer();
		for(String str : tableNames){
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, str, null, null);
			str = triple.getLeft();
			// Each name is normalised the same way as in the view lookups, upper-cased and quoted.
			// For example, ["v_a","v_b"] builds 'V_A','V_B', with a trailing comma.
			buf.append("'").append(str.toUpperCase()).append("',");
		}
		// Drops the trailing comma left by the loop, giving 'V_A','V_B'.
		buf.deleteCharAt(buf.length() - 1);
		// The clause starts with a space because both column queries end right after A.OWNER=%s
		// with no trailing whitespace.
		sql = StringUtil.build(sql, " AND upper(A.TABLE_NAME) IN (", buf.toString(), ") ");
		List<Column> columns = jdbcTemplate.query(sql, new DmColumnMap());
		// Groups the rows by the table name exactly as the database returned it, so within each
		// table the columns keep the query's row order. The HashMap itself gives no order of
		// tables.
		for (Column column :columns) {
			String tableName = column.getTableName();
			if (map.containsKey(tableName)) {
				map.get(tableName).add(column);
				continue;
			}
			List<Column> cols = new ArrayList<Column>();
			cols.add(column);
			map.put(tableName, cols);
		}
		return map;
	}

	@Override
	public String getType(String type) {
		// Type must not be null, because toLowerCase dereferences it.
		type = type.toLowerCase();
		// The checks run in this order and use substring tests. "NUMBER(10)" gives number,
		// "DATETIME" gives date, and "VARCHAR2" gives varchar. Any type matching none of them,
		// such as "TIMESTAMP" or "CLOB", also falls through to varchar.
		if (type.indexOf("number") > -1) {
			return "number";
		}
		if (type.indexOf("date") > -1) {
			return "date";
		}
		if (type.indexOf("char") > -1) {
			return "varchar";
		}
		return "varchar";
	}

	@Override
	public void setType(String dbtype, int length, int precision, int scale, Column columnModel) {
		
	}
	
	/**
	 * This is the default column metadata query. It joins the column list with column comments on
	 * owner, table and column name. DESCRIPTION falls back to the column name when there is no
	 * comment. IS_PK, IS_FK and IS_IDX are counts of primary-key constraints, foreign-key
	 * constraints and index entries that include the column. The four %s placeholders are filled
	 * in order by getColumnsByTableName.
	 */
	private static final String SQL_GET_COLUMNS_BATCH = new StringBuilder("SELECT ")
			.append("\n       A.TABLE_NAME TABLE_NAME                                        ")
			.append("\n       ,A.COLUMN_NAME NAME                                             ")
			.append("\n       ,A.DATA_TYPE TYPENAME                                           ")
			.append("\n       ,A.DATA_LENGTH LENGTH                                           ")
			.append("\n       ,A.DATA_PRECISION PRECISION                                     ")
			.append("\n       ,A.DATA_SCALE SCALE                                             ")
			.append("\n       ,A.DATA_DEFAULT                                                 ")
			.append("\n       ,A.NULLABLE                                                     ")
			.append("\n       ,DECODE(B.COMMENTS, NULL, A.COLUMN_NAME, B.COMMENTS) DESCRIPTION")
			.append("\n       ,(                                                               ")
			.append("\n               SELECT  COUNT(*)                                            ")
			.append("\n               FROM                                                        ")
			.append("\n                       USER_CONSTRAINTS CONS,                              ")
			.append("\n                       USER_CONS_COLUMNS CONS_C                            ")
			.append("\n               WHERE                                                       ")
			.append("\n                       CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME         ")
			.append("\n                   AND CONS.CONSTRAINT_TYPE='P'                            ")
			.append("\n                   AND CONS.TABLE_NAME     =B.TABLE_NAME                   ")
			.append("\n                   AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME                  ")
			.append("\n                   AND CONS.OWNER          =%s                             ")
			.append("\n       ) AS IS_PK                                 ")
			.append("\n       ,(                                         ")
			.append("\n               SELECT COUNT(*)                    ")
			.append("\n               FROM                               ")
			.append("\n                       USER_CONSTRAINTS CONS,     ")
			.append("\n                       USER_CONS_COLUMNS CONS_C   ")
			.append("\n               WHERE                              ")
			.append("\n                       CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME    ")
			.append("\n                   AND CONS.CONSTRAINT_TYPE='R'                       ")
			.append("\n                   AND CONS.TABLE_NAME     =B.TABLE_NAME              ")
			.append("\n                   AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME             ")
			.append("\n                   AND CONS.OWNER          =%s                        ")
			.append("\n       ) AS IS_FK                                       ")
			.append("\n       ,(                                               ")
			.append("\n               SELECT  COUNT(*)                         ")
			.append("\n               FROM                                     ")
			.append("\n                       USER_IND_COLUMNS,                ")
			.append("\n                       USER_INDEXES                     ")
			.append("\n               WHERE                                    ")
			.append("\n                       USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME ")
			.append("\n                   AND USER_IND_COLUMNS.TABLE_NAME =B.TABLE_NAME             ")
			.append("\n                   AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME            ")
			.append("\n                   AND USER_INDEXES.TABLE_OWNER    =%s                       ")
			.append("\n       ) AS IS_IDX")
			.append("\n FROM  ")
			.append("\n       ALL_TAB_COLUMNS A,")
			.append("\n       ALL_COL_COMMENTS B")
			.append("\n WHERE ")
			.append("\n       A.COLUMN_NAME =B.COLUMN_NAME   ")
			.append("\n AND		A.OWNER=B.SCHEMA_NAME   ")
			.append("\n AND		A.TABLE_NAME=B.TABLE_NAME   ")
			.append("\n AND		A.OWNER=%s")
			.toString();
	
	/**
	 * This variant selects the same columns as the query above but turns each key or index check
	 * into a 0 or 1 flag with CASE WHEN EXISTS. It is chosen when databaseCommonConfig enables
	 * table-meta CASE WHEN. It keeps the same four %s placeholders in the same order.
	 */
	private static final String SQL_GET_COLUMNS_BATCH_CASE = new StringBuilder("SELECT ")
			.append("\n       A.TABLE_NAME TABLE_NAME                                        ")
			.append("\n       ,A.COLUMN_NAME NAME                                             ")
			.append("\n       ,A.DATA_TYPE TYPENAME                                           ")
			.append("\n       ,A.DATA_LENGTH LENGTH                                           ")
			.append("\n       ,A.DATA_PRECISION PRECISION                                     ")
			.append("\n       ,A.DATA_SCALE SCALE                                             ")
			.append("\n       ,A.DATA_DEFAULT                                                 ")
			.append("\n       ,A.NULLABLE                                                     ")
			.append("\n       ,DECODE(B.COMMENTS, NULL, A.COLUMN_NAME, B.COMMENTS) DESCRIPTION")
			.append("\n       ,CASE WHEN EXISTS (                                               ")
			.append("\n               SELECT  1 ")
			.append("\n               FROM                                                        ")
			.append("\n                       USER_CONSTRAINTS CONS,                              ")
			.append("\n                       USER_CONS_COLUMNS CONS_C                            ")
			.append("\n               WHERE                                                       ")
			.append("\n                       CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME         ")
			.append("\n                   AND CONS.CONSTRAINT_TYPE='P'                            ")
			.append("\n                   AND CONS.TABLE_NAME     =B.TABLE_NAME                   ")
			.append("\n                   AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME                  ")
			.append("\n                   AND CONS.OWNER          =%s                             ")
			.append("\n       ) THEN 1 ELSE 0 END AS IS_PK                                 ")
			.append("\n       ,CASE WHEN EXISTS (                                         ")
			.append("\n               SELECT 1                    ")
			.append("\n               FROM                               ")
			.append("\n                       USER_CONSTRAINTS CONS,     ")
			.append("\n                       USER_CONS_COLUMNS CONS_C   ")
			.append("\n               WHERE                              ")
			.append("\n                       CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME    ")
			.append("\n                   AND CONS.CONSTRAINT_TYPE='R'                       ")
			.append("\n                   AND CONS.TABLE_NAME     =B.TABLE_NAME              ")
			.append("\n                   AND CONS_C.COLUMN_NAME  =A.COLUMN_NAME             ")
			.append("\n                   AND CONS.OWNER          =%s                        ")
			.append("\n       ) THEN 1 ELSE 0 END AS IS_FK                                       ")
			.append("\n       ,CASE WHEN EXISTS (                                               ")
			.append("\n               SELECT  1                         ")
			.append("\n               FROM                                     ")
			.append("\n                       USER_IND_COLUMNS,                ")
			.append("\n                       USER_INDEXES                     ")
			.append("\n               WHERE                                    ")
			.append("\n                       USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME ")
			.append("\n                   AND USER_IND_COLUMNS.TABLE_NAME =B.TABLE_NAME             ")
			.append("\n                   AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME            ")
			.append("\n                   AND USER_INDEXES.TABLE_OWNER    =%s                       ")
			.append("\n       ) THEN 1 ELSE 0 END AS IS_IDX")
			.append("\n FROM  ")
			.append("\n       ALL_TAB_COLUMNS A,")
			.append("\n       ALL_COL_COMMENTS B")
			.append("\n WHERE ")
			.append("\n       A.COLUMN_NAME =B.COLUMN_NAME   ")
			.append("\n AND		A.OWNER=B.SCHEMA_NAME   ")
			.append("\n AND		A.TABLE_NAME=B.TABLE_NAME   ")
			.append("\n AND		A.OWNER=%s")
			.toString();
	
	
	/**
	 * This value is returned by getDbType and passed to getForList and getForListWithoutTenant on
	 * every paged lookup.
	 */
	private static final String DB_TYPE = "dm";


}
