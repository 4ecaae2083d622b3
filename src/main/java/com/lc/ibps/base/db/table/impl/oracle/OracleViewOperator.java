/*
 * Provides Oracle view operations: creating or replacing a view, listing view names from
 * USER_VIEWS with an optional uppercased name-prefix filter, and building Table models with their
 * columns. Each name first passes through DbQueryUtil.special with the inherited
 * databaseCommonConfig, and only the left element of the returned triple is used. The
 * model-building methods collect the view names, fetch all their columns in one batch query, group
 * the columns by table name, and attach each group to the Table whose name matches ignoring case.
 * The unpaged queries are rewritten for the current tenant's schema before they run on the
 * inherited jdbcTemplate.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.base.BaseViewOperator;
import com.lc.ibps.base.db.table.colmap.OracleColumnMap;
import com.lc.ibps.base.db.table.colmap.OracleViewNameMapper;
import com.lc.ibps.base.db.table.colmap.OracleViewTableMapper;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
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

/**
 * Oracle对数据库视图的操作
 *
 */
public class OracleViewOperator extends BaseViewOperator implements IViewOperator {
	/**
	 * 获取数据库中的所有视图.
	 */
	private static final String sqlAllView="SELECT USER_VIEWS.VIEW_NAME FROM USER_VIEWS";

	/**
	 * sql to get the columns of tables, with primary key, foreign key and index flags
	 */
	private static final String SQL_GET_COLUMNS_BATCH = "SELECT  " +
			"\tA.TABLE_NAME TABLE_NAME,  " +
			"\tA.COLUMN_NAME NAME,  " +
			"\tA.DATA_TYPE TYPENAME,  " +
			"\tA.DATA_LENGTH LENGTH,   " +
			"\tA.DATA_PRECISION PRECISION,  " +
			"\tA.DATA_SCALE SCALE,  " +
			"\tA.DATA_DEFAULT,  " +
			"\tA.NULLABLE,   " +
			"\tDECODE(B.COMMENTS,NULL,A.COLUMN_NAME,B.COMMENTS) DESCRIPTION,  " +
			"\t(  SELECT  COUNT(*)  FROM     " +
			"\t    USER_CONSTRAINTS CONS,     " +
			"\t   USER_CONS_COLUMNS CONS_C         WHERE      " +
			"\t   CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME     " +
			"\t   AND CONS.CONSTRAINT_TYPE='P'     " +
			"\t   AND CONS.TABLE_NAME=B.TABLE_NAME      " +
			"\t  AND CONS_C.COLUMN_NAME=A.COLUMN_NAME   " +
			"\t ) AS IS_PK,  " +
			"\t(  SELECT  COUNT(*) FROM     " +
			"\t    USER_CONSTRAINTS CONS,     " +
			"\t   USER_CONS_COLUMNS CONS_C      " +
			"\t  WHERE      " +
			"\t   CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME     " +
			"\t   AND CONS.CONSTRAINT_TYPE='R'     " +
			"\t   AND CONS.TABLE_NAME=B.TABLE_NAME      " +
			"\t  AND CONS_C.COLUMN_NAME=A.COLUMN_NAME   " +
			"\t ) AS IS_FK,  " +
			"    (  SELECT COUNT(*)       FROM " +
			"\t       USER_IND_COLUMNS, " +
			"\t       USER_INDEXES       WHERE " +
			"\t      USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME     " +
			"\t  AND USER_IND_COLUMNS.TABLE_NAME=B.TABLE_NAME        AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME      " +
			") AS IS_IDX" +
			" FROM  " +
			"\tUSER_TAB_COLUMNS A,  " +
			"\tUSER_COL_COMMENTS B   WHERE   " +
			"\tA.COLUMN_NAME=B.COLUMN_NAME  " +
			"\tAND A.TABLE_NAME = B.TABLE_NAME ";

	private static final String DB_TYPE="oracle";

	@Override
	public String getDbType() {
		return DB_TYPE;
	}
	/**
	 * 创建或者替换一个视图
	 */
	@Override
	public void createOrRep(String viewName, String sql) throws Exception {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
		viewName = triple.getLeft();
		// For example, if the normalized name is v_user, the statement is "CREATE OR REPLACE VIEW
		// V_USER as (select ...)". The caller's SQL is wrapped in parentheses unchanged.
		String viewSql = StringUtil.build("CREATE OR REPLACE ", "VIEW ", viewName.toUpperCase(), " as (", sql, ")");
		execute(viewSql);
	}

	@Override
	public List<String> getViews(String viewName) throws SQLException {
		String sql = sqlAllView;
		List<Object> args = new ArrayList<Object>();
		// A blank name lists every view. Otherwise the search is a prefix match: "emp" becomes the
		// argument "EMP%", which also matches EMP_VIEW. Uppercasing fits the way Oracle stores
		// unquoted names in USER_VIEWS.
		if(StringUtil.isNotBlank(viewName)){
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = triple.getLeft();
			sql = StringUtil.build(sql," WHERE USER_VIEWS.VIEW_NAME LIKE ?");
			args.add(viewName.toUpperCase() + "%");
		}
		OperatorParamter[] paramters = new OperatorParamter[1];
		paramters[0] = new OperatorParamter("dbType", getDbType());
		// The dbType parameter lets the tenant utility rewrite the SQL so that it targets the
		// current tenant's schema before it runs.
		sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);
		return jdbcTemplate.queryForList(sql,String.class, args.toArray());
	}

	@Override
	public List<String> getViews(String viewName, Page page) throws SQLException,Exception {
		String sql = sqlAllView;
		List<Object> args = new ArrayList<Object>();
		if(StringUtil.isNotBlank(viewName)){
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = triple.getLeft();
			sql = StringUtil.build(sql, " WHERE USER_VIEWS.VIEW_NAME LIKE ?");
			args.add(viewName.toUpperCase() + "%");
		}
		// Paging and any tenant handling are left to the base class getForList, which receives the
		// Oracle db type and the optional prefix argument.
		return super.getForList(sql, page,String.class, DB_TYPE, args.toArray());
	}
	/**
	 * @param viewName			视图名称
	 *
	 */
	@Override
	public List<Table> getViewsByName(String viewName, Page page) throws Exception {
		String sql = sqlAllView;
		List<Object> args = new ArrayList<Object>();
		if(StringUtil.isNotBlank(viewName)){
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = triple.getLeft();
			sql = StringUtil.build(sql, " WHERE USER_VIEWS.VIEW_NAME LIKE ?");
			args.add(viewName.toUpperCase() + "%");
		}
		// OracleViewTableMapper turns each row into a Table. The columns for the whole page are
		// then fetched in a single batch instead of one query per view.
		List<Table> tableModels = getForList(sql, page,new OracleViewTableMapper(), DB_TYPE, args.toArray());
		List<String> tableNames = new ArrayList<String>();
		for(Table table:tableModels){
			tableNames.add(table.getName());
		}
		Map<String,List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);
		// Column lists are matched to views ignoring case, so the map keys and the view names do
		// not need to share case. A view with no returned columns keeps its column list unset.
		for(Map.Entry<String,List<Column>> entry:tableColumnsMap.entrySet()){
			for(Table table:tableModels){
				if(table.getName().equalsIgnoreCase(entry.getKey())){
					table.setColumnList(entry.getValue());
				}
			}
		}
		return tableModels;
	}

	@Override
	protected Table getViewTableModel(String viewName) throws Exception {
		String sql = sqlAllView;
		List<Object> args = new ArrayList<Object>();
		if(StringUtil.isNotBlank(viewName)){
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = triple.getLeft();
			// Unlike the listing methods, no trailing % is appended here, so the pattern is the
			// full uppercased name. The query also bypasses the tenant rewrite through
			// getForListWithoutTenant.
			sql = StringUtil.build(sql, " where VIEW_NAME LIKE ?");
			args.add(viewName.toUpperCase());
		}
		List<Table> tableModels = getForListWithoutTenant(sql, new DefaultPage(), new OracleViewNameMapper(), DB_TYPE, args.toArray());
		List<String> tableNames = new ArrayList<String>();
		for(Table table:tableModels){
			tableNames.add(table.getName());
		}
		Map<String,List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);
		for(Map.Entry<String,List<Column>> entry:tableColumnsMap.entrySet()){
			for(Table table:tableModels){
				if(table.getName().equalsIgnoreCase(entry.getKey())){
					table.setColumnList(entry.getValue());
				}
			}
		}
		// Returns the first matching view, or an empty DefaultTable when nothing matched, so
		// callers never get null from this method.
		return tableModels!=null && tableModels.size()>0?tableModels.get(0):new DefaultTable();
	}
	/**
	 * 根据表名批量获取字段
	 */
	private Map<String,List<Column>> getColumnsByTableName(List<String> tableNames){
		String sql= SQL_GET_COLUMNS_BATCH ;
		Map<String,List<Column>> map=new HashMap<String, List<Column>>();
		// This early return for an empty list also protects the deleteCharAt below. With at least
		// one name, the buffer always ends with a comma.
		if(BeanUtils.isEmpty(tableNames)){
			return map;
		}
		StringBuffer buf=new StringBuffer();
		for(String name:tableNames){
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			// Each name is normalized, uppercased and single-quoted. For example, V_A and v_b give
			// the fragment 'V_A','V_B' after the trailing comma is dropped.
			buf.append("'").append(name.toUpperCase()).append("',");
		}
		buf.deleteCharAt(buf.length()-1);
		// The IN clause is appended after the join conditions, so only columns of the requested
		// tables come back. Each row carries the IS_PK, IS_FK and IS_IDX counts computed in
		// SQL_GET_COLUMNS_BATCH.
		sql=StringUtil.build(sql, " AND upper(A.TABLE_NAME) IN (",buf.toString(),") ");

		OperatorParamter[] paramters = new OperatorParamter[1];
		paramters[0] = new OperatorParamter("dbType", getDbType());
		sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql, paramters);

		List<Column> columns = jdbcTemplate.query(sql,new OracleColumnMap());
		// Columns are grouped by the table name that OracleColumnMap reads from each row. A list
		// is created the first time a name appears, and the columns keep their query order.
		for(Column column:columns){
			String tableName=column.getTableName();
			if(map.containsKey(tableName)){
				map.get(tableName).add(column);
			}else{
				List<Column> cols=new ArrayList<Column>();
				cols.add(column);
				map.put(tableName, cols);
			}
		}
		return map;
	}

	@Override
	public String getType(String type) {
		// Matching is by substring on the lowercased name, checked in the order number, date,
		// char. For example, NUMBER(10,2) maps to number, DATE maps to date, and VARCHAR2 maps to
		// varchar. A type that matches none of these, such as TIMESTAMP, also falls back to
		// varchar.
		type = type.toLowerCase();
		if(type.indexOf("number")> -1) return "number";
		else if(type.indexOf("date")> -1) return "date";
		else if(type.indexOf("char")> -1) return "varchar";
		else return "varchar";
	}
	
	@Override
	public void setType(String dbtype, int length, int precision, int scale, Column columnModel) {
	}
}
