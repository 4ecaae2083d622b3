/*
 * Reads MySQL table, column and primary-key metadata from INFORMATION_SCHEMA and maps the
 * platform's column types to MySQL column types. Each query template carries one %s, which
 * formatSql fills with the schema expression from getSchema; that is DATABASE() or a quoted tenant
 * schema name. Table names pass through DbQueryUtil.special before use and are mostly bound as ?
 * parameters. Batch lookups build an IN list of placeholders, run a table query, then a column
 * query, and attach each table's column list by case-insensitive name match. getTableModelByName
 * can also add tenant table filters and dialect-based pagination.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.support.SQLHelp;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.MapRowMapper;
import com.lc.ibps.base.db.table.colmap.MySQLColumnMap;
import com.lc.ibps.base.db.table.colmap.MysqlPKMap;
import com.lc.ibps.base.db.table.colmap.MysqlPKMapper;
import com.lc.ibps.base.db.table.colmap.MysqlTableMap;
import com.lc.ibps.base.db.table.colmap.MysqlTableMapper;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;

public class MySQLTableMeta extends BaseTableMeta {
	// 列的关联表信息
	private final String SQL_GET_COLUMNS_CONSTRAINTS = "SELECT TABLE_NAME,COLUMN_NAME,REFERENCED_TABLE_NAME "
			+ " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE "
			+ " WHERE TABLE_SCHEMA=%s and TABLE_NAME=?";

	/**
	 * Batch form with no table filter, so the caller must append its own "AND TABLE_NAME IN (...)"
	 * clause before running it.
	 */
	private final String SQL_GET_COLUMNS_CONSTRAINTS_BATCH = "SELECT TABLE_NAME,COLUMN_NAME,REFERENCED_TABLE_NAME "
			+ " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE "
			+ " WHERE TABLE_SCHEMA=%s ";

	/**
	 * Column aliases LENGTH, PRECISIONS and SCALE rename the INFORMATION_SCHEMA columns for
	 * MySQLColumnMap; %s is the schema and ? is one table name.
	 */
	private final String SQL_GET_COLUMNS = "SELECT TABLE_NAME,COLUMN_NAME,IS_NULLABLE,DATA_TYPE,"
			+ "CHARACTER_MAXIMUM_LENGTH LENGTH, NUMERIC_PRECISION PRECISIONS,"
			+ "NUMERIC_SCALE SCALE,COLUMN_KEY,COLUMN_COMMENT,COLUMN_DEFAULT "
			+ "FROM  INFORMATION_SCHEMA.COLUMNS "
			+ " WHERE TABLE_SCHEMA=%s AND TABLE_NAME=? ";

	/**
	 * Batch column query; like the constraints batch, it lacks a table filter until the caller
	 * appends an IN list.
	 */
	private final String SQL_GET_COLUMNS_BATCH = "SELECT TABLE_NAME,COLUMN_NAME,IS_NULLABLE,DATA_TYPE,"
			+ "CHARACTER_MAXIMUM_LENGTH LENGTH, NUMERIC_PRECISION PRECISIONS,"
			+ "NUMERIC_SCALE SCALE,COLUMN_KEY,COLUMN_COMMENT,COLUMN_DEFAULT "
			+ " FROM  INFORMATION_SCHEMA.COLUMNS "
			+ " WHERE TABLE_SCHEMA=%s ";

	/**
	 * Single-table comment lookup that getTableModel reads with queryForMap, so it must return at
	 * most one row per schema and name.
	 */
	private final String sqlComment = "select  table_name,table_comment " 
							+ " from information_schema.tables "
							+ " where table_schema=%s and table_name=? ";


	/**
	 * Only 'BASE TABLE' rows qualify, so views are left out of every listing built on this query.
	 */
	private final String sqlAllTable = "select  table_name,table_comment " 
										+ " from information_schema.tables "
										+ " where table_type='BASE TABLE' AND table_schema=%s";

	@Override
	public String getDbType() {
		return "mysql";
	}

	/**
	 * 通過schema信息來格式化sql。
	 * @param sql
	 * @param args
	 * @return
	 */
	private String formatSql(String sql,String... args ){
		// The schema always takes the first format slot, so with no extra args a template's single
		// %s becomes, say, 'tenant_a' or DATABASE().
		String schemaName=getSchema(true);
		int len=1;
		if(BeanUtils.isNotEmpty(args)){
			len=len+args.length;
		}
		Object []destArgs=new Object[len];
		destArgs[0]=schemaName;
		// With no varargs, Java passes an empty array, so the copy moves nothing and the array
		// holds only the schema.
		System.arraycopy(args, 0, destArgs, 1, args.length);
		return String.format(sql, destArgs);
	}

	private static String escapeLiteral(String value) {
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again;
		// for example o'k becomes o''k before it is spliced into a LIKE literal.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	@Override
	public boolean isEmpty() {
		// The table list is used only to test for emptiness, so any base table in the schema makes
		// this return false.
		List<Map<String,String>> list=this.jdbcTemplate.query(formatSql(sqlAllTable), new MysqlTableMap());
		return BeanUtils.isEmpty(list);
	}

	@Override
	public Table getTableByName(String tableName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(
				this.databaseCommonConfig, tableName, null, null);
		// Every public entry point swaps the given name for the left value of the special() triple
		// before querying.
		tableName = triple.getLeft();

		Table model = this.getTableModel(tableName);
		List<Column> columnList = this.getColumnsByTableName(tableName);
		model.setColumnList(columnList);
		return model;
	}


	public Map<String,String> getTablesByName(String tableName) { 
		StringBuilder sqlBuilder = new StringBuilder(formatSql(this.sqlAllTable));
		if (StringUtil.isNotBlank(tableName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(
					this.databaseCommonConfig, tableName, null, null);
			tableName = triple.getLeft();
			// The name is inlined between % wildcards rather than bound, so escapeLiteral keeps it
			// inside the quoted literal; "user" matches any table name containing it.
			sqlBuilder.append(" AND TABLE_NAME LIKE '%").append(escapeLiteral(tableName))
					.append("%'");
		}
 
		List<Map<String,String>> list=this.jdbcTemplate.query(sqlBuilder.toString(), new MysqlTableMap());
		// A LinkedHashMap keeps the query's row order; a later row with the same name overwrites
		// an earlier comment.
		Map<String,String> map=new LinkedHashMap<String,String>();
		for(int i=0;i<list.size();i++)
		{
			Map<String,String> tmp=list.get(i);
			String name=tmp.get("name");
			//SQL中表示连接需要处理一下
			String comments=tmp.get("comments");
 			// Comments go through TableUtil.getComments together with the table name; the list
 			// overload below stores them unchanged.
 			comments = TableUtil.getComments(comments, name);
			map.put(name, comments);
		}
		return map; 
	}

	public Map<String,String> getTablesByName(List<String> names) {
		// SQL注入处理
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		for (String name : names) {
			Triple<String, String, Object> triple = DbQueryUtil.special(
					databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			sb.append("?,");
			params.add(name.toLowerCase());
		}
		// Drops the trailing comma, so three names give "?,?,?"; this relies on at least one name
		// being present.
		sb.deleteCharAt(sb.length() - 1);

		// Both sides are lowercased, with lower(table_name) in SQL and toLowerCase on the
		// parameters, so matching ignores case.
		String sql = StringUtil.build(formatSql(this.sqlAllTable) ," and  lower(table_name) in (",sb.toString(),")");

		List<Map<String,String>> list=this.jdbcTemplate.query(sql, new MysqlTableMap(), params.toArray());
		Map<String,String> map=new LinkedHashMap<String,String>();
		for(int i=0;i<list.size();i++)
		{
			Map<String,String> tmp= list.get(i);
			String name=tmp.get("name");
			String comments=tmp.get("comments");
 			map.put(name, comments);
		}
		return map;
	}

	public List<Table> findTablesByName(List<String> names) {
		// SQL注入处理
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		for (String name : names) {
			Triple<String, String, Object> triple = DbQueryUtil.special(
					databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			sb.append("?,");
			params.add(name.toLowerCase());
		}
		sb.deleteCharAt(sb.length() - 1);

		String sql = StringUtil.build(formatSql(this.sqlAllTable) ," and  lower(table_name) in (",sb.toString(),")");

		// Tables come back with MysqlTableMapper, and columns are then fetched in a single batch
		// instead of one query per table.
		List<Table> tableModels =this.jdbcTemplate.query(sql, new MysqlTableMapper(), params.toArray());

		// 获取所有的列,遍历获取

		Map<String, List<Column>> tableColumnsMap = this.getColumnsByTableName(names);
		for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table model : tableModels) {
				// Column lists are matched case-insensitively, because the column map's keys come
				// from each column's table name, not from the requested names.
				if (model.getName().equalsIgnoreCase(entry.getKey()))
					model.setColumnList(entry.getValue());
			}
		}
		return tableModels;
	}

	private Table getTableModel(final String tableName) {

		Triple<String, String, Object> triple = DbQueryUtil.special(
				this.databaseCommonConfig, tableName, null, null);
		String tmpTableName = triple.getLeft();
		String sql = formatSql(this.sqlComment);
		Table tableModel = new DefaultTable();
		tableModel.setName(tmpTableName);
		String comment = tmpTableName;
		try {
			// queryForMap expects exactly one row, so a missing table surfaces as
			// EmptyResultDataAccessException.
			Map<String, Object> tableMap = this.jdbcTemplate.queryForMap(sql, tmpTableName);
			if (BeanUtils.isNotEmpty(tableMap)) {
				String tableComment = MapUtil
						.getString(tableMap, "table_comment");
				if (StringUtil.isNotBlank(tableComment)) {
					comment = tableComment;
				}
			}
		} catch (DataAccessException e) {
			// Only an empty result is tolerated, in which case the comment falls back to the table
			// name; any other data access failure is rethrown.
			if (!ExceptionUtil.isCausedBy(e,
					EmptyResultDataAccessException.class)) {
				throw e;
			}
		}
		// A blank table_comment also leaves the comment as the table name.
		tableModel.setComment(comment);

		if (BeanUtils.isEmpty(tableModel)) {
			tableModel = new DefaultTable();
		}
		return tableModel;
	}
 
	@Override
	public List<Column> getColumnsByTableName(String tableName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(
				this.databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		// 关联表
		String constraintsSql = formatSql(this.SQL_GET_COLUMNS_CONSTRAINTS);
		// Constraints are read first because MySQLColumnMap receives them at construction and uses
		// them while mapping the column rows.
		List<Map> constraintsMaps = this.jdbcTemplate.query(constraintsSql, new MapRowMapper(), tableName);
		String columnsSql = formatSql(this.SQL_GET_COLUMNS);
		List<Column> list = this.jdbcTemplate.query(columnsSql,new MySQLColumnMap(constraintsMaps), tableName);
		for (Column model : list) {
			// Each column is stamped with the name after special() was applied, which is the name
			// that was queried.
			model.setTableName(tableName);
		}
		return list;
	}

	private Map<String, List<Column>> getColumnsByTableName(List<String> tableNames) {
		String constraintsSql = formatSql(SQL_GET_COLUMNS_CONSTRAINTS_BATCH);
		String sql = formatSql(this.SQL_GET_COLUMNS_BATCH);
		Map<String, List<Column>> map = new HashMap<String, List<Column>>();
		// Returning early on an empty list prevents the deleteCharAt below from running on an
		// empty buffer.
		if (BeanUtils.isEmpty(tableNames)) {
			return map;
		}
		// 处理SQL
		StringBuffer buf = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		for (String str : tableNames) {
			Triple<String, String, Object> triple = DbQueryUtil.special(
					this.databaseCommonConfig, str, null, null);
			str = triple.getLeft();
			buf.append("?,");
			// Names are bound as given, not lowercased as in the table queries; the same parameter
			// array serves both statements.
			params.add(str);
		}
		buf.deleteCharAt(buf.length() - 1);
		constraintsSql = StringUtil.build(constraintsSql, " AND TABLE_NAME IN (",
				buf.toString(), ") ");
		sql = StringUtil.build(sql, " AND TABLE_NAME IN (", buf.toString(), ") ");

		List<Map> constraintsMaps = this.jdbcTemplate.query(constraintsSql, new MapRowMapper(), params.toArray());
		List<Column> columns = this.jdbcTemplate.query(sql,new MySQLColumnMap(constraintsMaps), params.toArray());
		// Columns are grouped by their own table name in row order, so each list follows the order
		// returned by the column query.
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
	
	public List<Table> getTableModelByName(boolean needColumn,String tableName,Page page) {
		StringBuilder sqlBuilder = new StringBuilder(formatSql(this.sqlAllTable));
		String sql = null;
		if (StringUtil.isNotBlank(tableName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(
					this.databaseCommonConfig, tableName, null,null);
			tableName = triple.getLeft();
			sqlBuilder.append(" AND TABLE_NAME LIKE '%").append(escapeLiteral(tableName))
					.append("%'");
		}
		
		// Tenant filtering applies only when tenancy is on, the caller is not a portal user and
		// the data source is not tenant-specific.
		if(TenantUtil.isTenantEnabled() && !TenantContext.isPortalUser() && !TenantContext.isTenantDatasource()){
			// 查询所有的表都需要租户隔离
			Map<String, Object> tenant=(Map)TenantContext.getTenant();
			//如果租户为表隔离方式，那么在表查询是进行如下处理。
			String schemaType=TenantUtil.TenantSchemaUtil.getSchemaType(tenant.get("id").toString(), TenantUtil.getProviderId());
			//表隔离在这里解决。
			if("table".equalsIgnoreCase(schemaType)){
				//这里只需要查询出 业务表信息。             
			    sqlBuilder.append(" AND ( TABLE_NAME LIKE 'ibps_%' OR TABLE_NAME LIKE 'act_%' OR TABLE_NAME LIKE 'demo_%'");
			    // Under table-level isolation, only names with the fixed ibps_, act_ or demo_
			    // prefixes, the configured business.table.profix prefix, or the tenant code are
			    // listed.
			    sqlBuilder.append(" OR TABLE_NAME LIKE '").append(AppUtil.getProperty("business.table.profix",String.class)).append("%'");
			    sqlBuilder.append(" OR TABLE_NAME LIKE '").append(escapeLiteral(String.valueOf(tenant.get("code")))).append("_%')");
			}
		}

		PageResult pageResult=null;
		if(BeanUtils.isNotEmpty(page)){
			//只处理分页
			if(BeanUtils.isEmpty(this.dialect)){
				try{
					this.dialect = DatabaseFactory.getDialect(getDbType());
				}catch(Exception ex){
					throw new BaseException(ex);
				}
			}
			// The total is counted on the filtered SQL before the limit is added, so PageResult
			// reflects every matching table.
			int count=SQLHelp.getCount(sqlBuilder.toString(),this.dialect,this.jdbcTemplate);
			pageResult=new PageResult(page.getPageNo(),page.getPageSize(),count);
			// Dialects with offset support skip to page.getStartIndex(); the others get offset 0,
			// so only the first pageSize rows are returned.
			if (this.dialect.supportsLimitOffset()) {
				sql = this.dialect.getLimitString(sqlBuilder.toString(),page.getStartIndex(),page.getPageSize());
			} else {
				sql = this.dialect.getLimitString(sqlBuilder.toString(), 0, page.getPageSize());
			}
		}else{
			sql=sqlBuilder.toString();
		}
		List<Table> tables =this.jdbcTemplate.query(sql, new MysqlTableMapper());
		
		// 获取所有的列,遍历获取
		if(needColumn){
			List<String> tableNames=new ArrayList<String>();
			for (Table model : tables) {
				tableNames.add(model.getName());
			}
			Map<String, List<Column>> tableColumnsMap = this.getColumnsByTableName(tableNames);
			for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
				for (Table model : tables) {
					if (model.getName().equalsIgnoreCase(entry.getKey()))
						model.setColumnList(entry.getValue());
				}
			}
		}
 		// A paged call returns a PageList that carries the PageResult; an unpaged call returns the
 		// plain list.
 		if(BeanUtils.isNotEmpty(pageResult)){
 			return new PageList<Table>(tables,pageResult);
		}else{
			return tables;
		}
		
	}

	@Override
	public List<Table> getTableModelByName(String tableName) {
		// Without a page, this lists every matching table and loads all of their columns.
		return getTableModelByName(true, tableName, null);
	}

	@Override
	public String getColumnType(Column column) {
		return this.getColumnType(column.getColumnType(),column.getCharLen(),column.getIntLen(),column.getDecimalLen());
	}

	/**
	 * 将IBPS的类型转换为MySQL类型
	 * 
	 * @param columnType
	 * @param charLen
	 * @param intLen
	 * @param decimalLen
	 * @return
	 */
	public String getColumnType(String columnType, int charLen, int intLen, int decimalLen) {
		if ("varchar".equals(columnType)) {
			// For example, charLen 50 gives VARCHAR(50).
			return StringUtil.build("VARCHAR(", charLen, ')');
		} else if ("number".equals(columnType)) {
			// Precision is the sum of integer and decimal digits, so intLen 10 with decimalLen 2
			// gives DECIMAL(12,2).
			return StringUtil.build("DECIMAL(", intLen + decimalLen, ",",
					decimalLen, ")");
		} else if ("date".equals(columnType)) {
			return "DATETIME(3)";
		} else if ("int".equals(columnType)) {
			return StringUtil.build("BIGINT(" ,intLen ,")");
		} else if ("clob".equals(columnType)) {
			return "LONGTEXT";
		}
		// An unrecognised type, or a null one, yields an empty string rather than an exception.
		return "";
	}

	@Override
	public boolean isTableExist(String tableName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(
				this.databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		String schema=getSchema(true);
		String sql = StringUtil.build("select count(1) from information_schema.TABLES t where t.TABLE_SCHEMA=",
				schema," and table_name = ?");
		// The name is lowercased before binding, and a null count is treated as 0, so the method
		// returns true only when at least one row matches.
		Integer rtn = this.jdbcTemplate.queryForObject(sql.toString(), Integer.class, tableName.toLowerCase());
		rtn = Objects.isNull(rtn) ? 0 : rtn;
		return rtn > 0;
	}
	
	/**
	 * 获取tableSchema 的字符串
	 * 默认返回 DATABASE()；
	 * 启用租户、取到租户schema名且需要带引号时返回
	 * 'schema_name'
	 * @param needQuot
	 * @return
	 */
	private String getSchema(boolean needQuot){
		// Without tenancy, or when no real schema name resolves, the schema stays the MySQL
		// DATABASE() function, meaning the connection's current schema.
		String schemaName="DATABASE()";
		if(TenantUtil.isTenantEnabled()){
			String tenantId=TenantContext.getCurrentTenantId();
			String realSchemaName=TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
			if(StringUtil.isNotBlank(realSchemaName) && needQuot){
				// Quoting turns the name into an SQL string literal; for example, schema t1
				// becomes 't1' inside TABLE_SCHEMA='t1'.
				schemaName=StringUtil.build("'", realSchemaName, "'");
			}
		}
		return schemaName;
	}

	
	@Override
	public List<String> getPKColumns(String tableName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(
				this.databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		String schema=getSchema(true);
		// Joining on constraint name, schema and table, and keeping only PRIMARY KEY constraints,
		// returns every column of a composite key, one row per column.
		String sql = StringUtil.build("SELECT k.column_name ",
				 		"FROM information_schema.table_constraints t ",
				 		"JOIN information_schema.key_column_usage k ",
				 		"USING(constraint_name,table_schema,table_name) ",
				 		"WHERE t.constraint_type='PRIMARY KEY' ",
				 		"AND t.table_schema=",schema," ",
				 		"AND t.table_name=?");
		return this.jdbcTemplate.query(sql,new MysqlPKMapper(), tableName);
	}

	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		StringBuffer sb = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		for (String name : tableNames) {
			Triple<String, String, Object> triple = DbQueryUtil.special(
					this.databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			sb.append("?,");
			params.add(name.toLowerCase());
		}
		// As in the other batch methods, this assumes a non-empty list so that a trailing comma
		// exists to remove.
		sb.deleteCharAt(sb.length() - 1);
		String schema=getSchema(true);
		String sql = StringUtil.build("SELECT t.table_name,k.column_name ",
				 		"FROM information_schema.table_constraints t ",
				 		"JOIN information_schema.key_column_usage k ",
				 		"USING(constraint_name,table_schema,table_name) ",
				 		"WHERE t.constraint_type='PRIMARY KEY' ",
				 		"AND t.table_schema=",schema," ",
				 		"AND lower(t.table_name) in (",sb.toString(),")");
		Map<String, List<String>> columnsMap=new HashMap<String, List<String>>();
	    List<Map<String,String>> maps=this.jdbcTemplate.query(sql,new MysqlPKMap(), params.toArray());
	    for(Map<String,String> map:maps){
	    	// Rows are grouped under the table name read from the "name" key, and column names are
	    	// appended in the order the rows arrive.
	    	if(columnsMap.containsKey(map.get("name"))){
	    		columnsMap.get(map.get("name")).add(map.get("column"));
	    	}else{
	    		List<String> cols=new ArrayList<String>();
	    		cols.add(map.get("column"));
	    		columnsMap.put(map.get("name"), cols);
	    	}
	    }
		return columnsMap;
	}


}
